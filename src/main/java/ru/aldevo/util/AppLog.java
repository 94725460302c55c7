package ru.aldevo.util;

import android.util.Log;

/**
 * The app's log, written under one tag.
 */
public class AppLog {
    private static final String TAG = "aldevo";

    public static void info(String message) {
        Log.i(TAG, message);
    }
}
