/*
 * Callback contract that receives a stopwatch state before and after one change.
 */
package ru.aldevo.callback;

import ru.aldevo.model.StopwatchState;

public interface StopwatchPairCallback {
    void handle(StopwatchState oldState, StopwatchState newState);
}
