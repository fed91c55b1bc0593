package io.fabric.sdk.android;

import android.content.Context;

/**
 * Stand-in for Fabric (crash reporting service, not served here): starting it with kits does
 * nothing.
 */
public final class Fabric {
    private Fabric() {
    }

    /**
     * Ignores its arguments and returns a new object per call, whereas Fabric's with starts the
     * kits and returns one shared instance.
     */
    public static Fabric with(Context context, Kit... kits) {
        return new Fabric();
    }
}
