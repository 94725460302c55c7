/*
 * Process-wide single entry point to the stopwatch. initialize must be called once with a context.
 * After that, each operation checks it is on the main thread, asks the current immutable
 * StopwatchState for the next state and passes it to TimerManager. TimerManager holds the state,
 * the listeners and the notification. Any call other than getInstance and initialize made before
 * initialize finds engine null and throws NullPointerException.
 */
package ru.aldevo.model;

import android.content.Context;

import ru.aldevo.callback.StopwatchPairCallback;
import ru.aldevo.util.AppUtils;

public final class StopwatchManager {
    private Context context;
    private NotificationSettings notificationSettings;
    private TimerManager engine;

    /**
     * Built when the class loads. Its fields stay null until initialize runs.
     */
    private static final StopwatchManager instance = new StopwatchManager();

    private StopwatchManager() {
    }

    public static StopwatchManager getInstance() {
        return instance;
    }

    public void initialize(Context context) {
        // A second initialize call throws, even with a different context.
        if (this.context != null) {
            throw new IllegalStateException("context has already been set");
        }

        // Keeps the application context, so no Activity passed in is held by the singleton.
        this.context = context.getApplicationContext();
        this.notificationSettings = new NotificationSettings();
        this.engine = new TimerManager(this.context, notificationSettings);
    }

    public StopwatchState switchSide(StopwatchState.Side side) {
        AppUtils.checkMainThread();
        // NONE takes the default branch and calls start(), which keeps the current side.
        switch (side) {
            case LEFT:
                // If the stopwatch is already running, startLeft returns the same state, so
                // tapping the other side while running doesn't switch sides.
                return engine.setState(getState().startLeft());
            case RIGHT:
                return engine.setState(getState().startRight());
            default:
                return start();
        }

    }

    public StopwatchState start() {
        AppUtils.checkMainThread();
        return engine.setState(getState().start());
    }

    public StopwatchState pause() {
        AppUtils.checkMainThread();
        return engine.setState(getState().pause());
    }

    public StopwatchState reset() {
        AppUtils.checkMainThread();
        return engine.setState(getState().reset());
    }

    public StopwatchState stop() {
        AppUtils.checkMainThread();
        return engine.setState(getState().stop());
    }

    public void setNotificationEnabled(boolean enabled) {
        AppUtils.checkMainThread();
        // The notification is refreshed only when the setting actually changes.
        if (notificationSettings.isEnabled() != enabled) {
            notificationSettings.setEnabled(enabled);
            engine.updateNotification();
        }
    }

    public void addListener(StopwatchPairCallback listener) {
        AppUtils.checkMainThread();
        engine.addListener(listener);
    }

    public void removeListener(StopwatchPairCallback listener) {
        AppUtils.checkMainThread();
        engine.removeListener(listener);
    }

    public StopwatchState getState() {
        AppUtils.checkMainThread();
        return engine.getState();
    }
}
