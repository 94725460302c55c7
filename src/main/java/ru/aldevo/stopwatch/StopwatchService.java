/*
 * Turns stopwatch action intents into calls on the shared StopwatchManager singleton, and posts a
 * matching notification through CategoryNotifier after each call. The action string picks the
 * operation. The "breast_side" extra chooses the side for a start, and the
 * "stopwatch_notify_others" extra decides whether the stopwatch activity is pushed afterwards. A
 * change action chains a stop and a start, so it posts two notifications. Every path returns
 * START_NOT_STICKY.
 */
package ru.aldevo.stopwatch;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import ru.aldevo.model.StopwatchManager;
import ru.aldevo.model.StopwatchState;
import ru.aldevo.aldevoII.R;
import ru.aldevo.notification.CategoryNotifier;
import ru.aldevo.util.AppUtils;

public final class StopwatchService extends Service {
    @Override
    public IBinder onBind(Intent intent) {
        // Returning null means clients cannot bind, so the service is driven only by intents sent
        // to onStartCommand.
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        final String action = intent.getAction();

        // An intent without an action does nothing and also skips the final notify step.
        if (action == null) {
            return START_NOT_STICKY;
        }

        // A missing extra becomes the empty string, so the string switch below never receives
        // null, which would throw.
        final String side = AppUtils.firstNonNull(intent.getStringExtra("breast_side"), "");
        final boolean notifyOthers = intent.getBooleanExtra("stopwatch_notify_others", false);

        switch(action) {
            case "ru.aldevo.aldevoII.action.START_STOPWATCH":
                final StopwatchState.Side breastSide;
                // Only exact lowercase "left" or "right" select a side; anything else, including
                // the empty default, starts with NONE.
                switch (side) {
                    case "left":
                        breastSide = StopwatchState.Side.LEFT;
                        break;
                    case "right":
                        breastSide = StopwatchState.Side.RIGHT;
                        break;
                    default:
                        breastSide = StopwatchState.Side.NONE;
                        break;
                }
                StopwatchManager.getInstance().switchSide(breastSide);
                CategoryNotifier.notifyStopwatch(R.string.action_start, R.string.label_notification);
                break;

            case "ru.aldevo.aldevoII.action.PAUSE_STOPWATCH":
                StopwatchManager.getInstance().pause();
                CategoryNotifier.notifyStopwatch(R.string.action_pause, R.string.label_notification);
                break;

            case "ru.aldevo.aldevoII.action.RESET_STOPWATCH":
                StopwatchManager.getInstance().reset();
                CategoryNotifier.notifyStopwatch(R.string.action_reset, R.string.label_notification);
                break;

            case "ru.aldevo.aldevoII.action.STOP_STOPWATCH":
                StopwatchManager.getInstance().stop();
                CategoryNotifier.notifyStopwatch(R.string.action_stop, R.string.label_notification);
                break;

            case "ru.aldevo.aldevoII.action.CHANGE_STOPWATCH":
                // Stop the running side, then start the opposite one
                final StopwatchState.Side newSide;
                // The side is read before stop() so that the next side is chosen from the side
                // that was running.
                final StopwatchState.Side currentSide = StopwatchManager.getInstance().getState().getSide();
                StopwatchManager.getInstance().stop();
                CategoryNotifier.notifyStopwatch(R.string.action_stop, R.string.label_notification);
                // With the flag set, the activity is pushed here after the stop and again at the
                // end after the new side starts.
                notifyOthers(notifyOthers);
                // LEFT goes to RIGHT, while RIGHT and NONE both go to LEFT.
                if (currentSide == StopwatchState.Side.LEFT) {
                    newSide = StopwatchState.Side.RIGHT;
                } else {
                    newSide = StopwatchState.Side.LEFT;
                }
                StopwatchManager.getInstance().switchSide(newSide);
                CategoryNotifier.notifyStopwatch(R.string.action_start, R.string.label_notification);
                break;

            default:
                // Unknown actions return here, so they neither notify nor push the activity.
                return START_NOT_STICKY;
        }

        notifyOthers(notifyOthers);
        return START_NOT_STICKY;
    }

    private void notifyOthers(boolean notify) {
        if (notify) {
            AppUtils.pushStopwatchActivity(StopwatchService.this);
        }
    }
}
