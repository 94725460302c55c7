/*
 * Immutable stopwatch snapshot. Each transition returns a new state, the same state, or a shared
 * reset or stopped constant. Time is counted with SystemClock.elapsedRealtime, which keeps
 * counting through deep sleep and ignores wall-clock changes. While running, elapsed time is
 * accumulated plus time since startTime. Pausing folds that time into accumulated.
 */
package ru.aldevo.model;

import android.net.Uri;
import android.os.SystemClock;

public final class StopwatchState {
    public static final Uri contentUri = Uri.parse("content://ru.aldevo.aldevoII/stopwatch");

    private final Status status;
    private final long startTime;
    private final long accumulated;
    private final StopwatchState.Side side;

    /**
     * Both constants drop accumulated time and side. Long.MIN_VALUE marks a state with no start
     * time.
     */
    private static final StopwatchState resetState = new StopwatchState(Status.RESET, Long.MIN_VALUE, 0, Side.NONE);
    private static final StopwatchState stoppedState = new StopwatchState(Status.STOPPED, Long.MIN_VALUE, 0, Side.NONE);

    /**
     * Package-private, so only classes in ru.aldevo.model can build states.
     */
    StopwatchState(Status status, long startTime, long accumulated, Side side) {
        this.status = status;
        this.side = side;
        this.startTime = startTime;
        this.accumulated = accumulated;
    }

    private static long now() {
        return SystemClock.elapsedRealtime();
    }

    public Status getStatus() {
        return status;
    }

    /**
     * PAUSED and RESET return an empty string.
     */
    public String getActivityName() {
        String result = "";
        switch (status) {
            case STOPPED:
                result = "activity_stop";
                break;
            case RUNNING:
                result = "activity_start";
                break;
        }
        return result;
    }

    public long getStartTime() {
        return startTime;
    }

    public StopwatchState.Side getSide() {
        return side;
    }

    /**
     * Every Side value has a case, so the result is never empty.
     */
    public String getSideName() {
        String icon = "";
        switch (getSide()) {
            case LEFT:
                icon = "left";
                break;
            case RIGHT:
                icon = "right";
                break;
            case NONE:
                icon = "none";
                break;
        }

        return icon;
    }

    public boolean isReset() {
        return status == Status.RESET;
    }

    public boolean isPaused() {
        return status == Status.PAUSED;
    }

    public boolean isRunning() {
        return status == Status.RUNNING;
    }

    public boolean isStopped() {
        return status == Status.STOPPED;
    }

    /**
     * Example: accumulated 5000 and startTime 10000, read at 12500, gives 5000 + 2500 = 7500.
     * Math.max stops the added time going below 0.
     */
    public long getElapsed() {
        if (status != Status.RUNNING) {
            return accumulated;
        }

        long time = now() - startTime;
        return accumulated + Math.max(0, time);
    }

    public long getAccumulated() {
        return accumulated;
    }

    /**
     * Starting from PAUSED keeps the accumulated time. Starting from RESET or STOPPED starts from
     * 0 with side NONE.
     */
    StopwatchState start() {
        if (status == Status.RUNNING) {
            return this;
        }

        return new StopwatchState(Status.RUNNING, now(), this.getElapsed(), this.getSide());
    }


    StopwatchState startLeft() {
        if (status == Status.RUNNING) {
            return this;
        }

        // The side is set only when leaving a non-running state. The accumulated time carries over
        // as in start.
        return new StopwatchState(Status.RUNNING, now(), this.getElapsed(), Side.LEFT);
    }

    StopwatchState startRight() {
        if (status == Status.RUNNING) {
            return this;
        }

        return new StopwatchState(Status.RUNNING, now(), this.getElapsed(), Side.RIGHT);
    }

    /**
     * Only a running state can pause. Any other status is returned unchanged.
     */
    StopwatchState pause() {
        if (status != Status.RUNNING) {
            return this;
        }

        return new StopwatchState(Status.PAUSED, Long.MIN_VALUE, this.getElapsed(), this.getSide());
    }

    /**
     * No status check, so reset and stop work from any state and return the shared constants.
     */
    StopwatchState reset() {
        return resetState;
    }

    StopwatchState stop() {
        return stoppedState;
    }


    public enum Status {
        STOPPED,
        RUNNING,
        PAUSED,
        RESET
    }

    public enum Side {
        NONE,
        LEFT,
        RIGHT
    }
}
