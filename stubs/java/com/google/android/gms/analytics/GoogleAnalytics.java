package com.google.android.gms.analytics;

import android.content.Context;

/**
 * Stand-in for the analytics service; its trackers record nothing.
 */
public class GoogleAnalytics {
    private static final GoogleAnalytics instance = new GoogleAnalytics();

    public static GoogleAnalytics getInstance(Context context) {
        return instance;
    }

    public Tracker newTracker(int configResId) {
        return new Tracker();
    }
}
