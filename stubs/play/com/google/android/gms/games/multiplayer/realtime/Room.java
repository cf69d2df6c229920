// Stand-in for Google Play services, which no registry reachable here serves: a multiplayer room.
// No member of it is called.
package com.google.android.gms.games.multiplayer.realtime;

/**
 * Empty here; Google's Room has members such as getRoomId.
 */
public interface Room {
}
