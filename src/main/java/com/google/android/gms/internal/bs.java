/*
 * Wraps a Bundle, replacing null with an empty one so ar never returns null.
 */
package com.google.android.gms.internal;

import android.os.Bundle;

public final class bs {
    private final Bundle bundle;

    public bs(Bundle bundle) {
        this.bundle = bundle == null ? new Bundle() : bundle;
    }

    public Bundle ar() {
        return this.bundle;
    }
}
