package a.a.a.a;

import android.content.Context;

/**
 * Stand-in for the crash-reporting host that starts the reporting kits; it records nothing.
 */
public final class c_2 {
    private c_2() {
    }

    public static void a(Context context, Object... kits) {
    }
}
