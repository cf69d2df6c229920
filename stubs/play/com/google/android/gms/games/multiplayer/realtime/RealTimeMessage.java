// Stand-in for Google Play services, which no registry reachable here serves: the message that a
// real-time callback hands on. No member of it is called.
package com.google.android.gms.games.multiplayer.realtime;

/**
 * Empty here; Google's class carries the message data and sender.
 */
public class RealTimeMessage {
}
