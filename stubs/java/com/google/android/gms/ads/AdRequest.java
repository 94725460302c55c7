package com.google.android.gms.ads;

/**
 * Stand-in for an ad request; the ad stand-in never loads one.
 */
public class AdRequest {
    public static class Builder {
        public AdRequest build() {
            return new AdRequest();
        }
    }
}
