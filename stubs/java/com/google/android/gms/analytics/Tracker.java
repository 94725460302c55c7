package com.google.android.gms.analytics;

/**
 * Stand-in for an analytics tracker; it records nothing.
 */
public class Tracker {
}
