package com.crashlytics.android.answers;

/**
 * Stand-in for the event-reporting kit; it records nothing.
 */
public class Answers {
    private static final Answers instance = new Answers();

    public static Answers getInstance() {
        return instance;
    }

    public void logCustom(CustomEvent event) {
    }
}
