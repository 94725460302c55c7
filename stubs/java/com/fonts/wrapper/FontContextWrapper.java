package com.fonts.wrapper;

import android.content.Context;
import android.content.ContextWrapper;

/**
 * Stand-in for the font context wrapper library. The app's font already replaces the system serif
 * face (MyApp), so the wrapper hands the screens their context as it is.
 */
public class FontContextWrapper extends ContextWrapper {
    private FontContextWrapper(Context base) {
        super(base);
    }

    public static Context wrap(Context base) {
        return new FontContextWrapper(base);
    }
}
