package com.d.a;

import android.content.Context;

/**
 * Stand-in for an analytics helper that the main screen starts; it records nothing.
 */
public class e_2 {
    public e_2(Context context) {
    }

    public static void e() {
    }
}
