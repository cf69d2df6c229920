/*
 * Gives rows of a k data holder as bz Room objects, keyed by row and count. "external_match_id" is
 * the primary data marker column.
 */
package com.google.android.gms.internal;

import com.google.android.gms.games.multiplayer.realtime.Room;

public final class by extends m {
    public by(k dataHolder) {
        super(dataHolder);
    }

    protected Room b(int row, int count) {
        return new bz(this.O, row, count);
    }

    @Override
    protected String getPrimaryDataMarkerColumn() {
        return "external_match_id";
    }

    @Override
    protected Object a(int row, int count) {
        // Routes the untyped accessor through b, so every item built is a bz.
        return b(row, count);
    }
}
