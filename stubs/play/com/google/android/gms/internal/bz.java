// Stand-in for Google Play services, which no registry reachable here serves: the room made of the
// rows of one match in a k. No member of it is called.
package com.google.android.gms.internal;

import com.google.android.gms.games.multiplayer.realtime.Room;

public final class bz implements Room {
	public bz(k holder, int row, int count) {
	}
}
