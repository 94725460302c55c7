package io.fabric.sdk.android;

import android.content.Context;

/**
 * Stand-in for the crash-reporting host that starts the reporting kits; it records nothing.
 */
public final class Fabric {
    private Fabric() {
    }

    public static void with(Context context, Object... kits) {
    }
}
