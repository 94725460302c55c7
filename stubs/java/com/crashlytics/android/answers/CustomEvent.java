package com.crashlytics.android.answers;

/**
 * Stand-in for a reported event; nothing is sent anywhere.
 */
public class CustomEvent {
    public CustomEvent(String name) {
    }

    public CustomEvent putCustomAttribute(String key, String value) {
        return this;
    }
}
