package com.crashlytics.android;

/**
 * Stand-in for the crash-reporting kit; it records nothing.
 */
public class Crashlytics {
}
