package com.google.android.gms.ads;

import android.content.Context;

/**
 * Stand-in for the full-screen ad: an ad never loads, so it never shows.
 */
public class InterstitialAd {
    public InterstitialAd(Context context) {
    }

    public void setAdUnitId(String adUnitId) {
    }

    public void loadAd(AdRequest request) {
    }

    public boolean isLoaded() {
        return false;
    }

    public void show() {
    }
}
