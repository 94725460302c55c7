/*
 * Short-lived activity for stopwatch intents: it drives StopwatchManager, posts a notification
 * through CategoryNotifier, logs a localized message and then opens DiaryTestActivity. onCreate
 * compares the action with the seven stopwatch actions and hands any match to handleIntent. The
 * activity finishes itself afterwards whatever happened. String lookups use the locale chosen
 * through LocaleChanger because the base context is wrapped before creation.
 */
package ru.aldevo;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.franmontiel.localechanger.LocaleChanger;

import ru.aldevo.model.StopwatchManager;
import ru.aldevo.model.StopwatchState;
import ru.aldevo.aldevoII.R;
import ru.aldevo.diary.DiaryTestActivity;
import ru.aldevo.notification.CategoryNotifier;
import ru.aldevo.util.AppLog;

public class HandleApiCalls extends Activity {

    private Context context;

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(LocaleChanger.configureBaseContext(newBase));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        try {
            super.onCreate(savedInstanceState);
            // The application context is kept for building the DiaryTestActivity intent later.
            this.context = getApplicationContext();

            final Intent intent = getIntent();
            // A launch without an intent or an action does nothing; the finally block still closes
            // the activity.
            if (intent == null || intent.getAction() == null) {
                return;
            }

            final String action = intent.getAction();
            // The raw action is logged under the tag HandleApiCalls before filtering, so ignored
            // actions are logged too.
            Log.i("HandleApiCalls", action);
            switch (action) {
                case "ru.aldevo.aldevoII.action.START_STOPWATCH":
                case "ru.aldevo.aldevoII.action.PAUSE_STOPWATCH":
                case "ru.aldevo.aldevoII.action.LAP_STOPWATCH":
                case "ru.aldevo.aldevoII.action.SHOW_STOPWATCH":
                case "ru.aldevo.aldevoII.action.RESET_STOPWATCH":
                case "ru.aldevo.aldevoII.action.STOP_STOPWATCH":
                case "ru.aldevo.aldevoII.action.CHANGE_STOPWATCH":
                    handleIntent(intent);
                    break;
                default:
                    break;
            }
        } finally {
            // Runs on every path, including when handleIntent throws, so the activity always
            // finishes.
            finish();
        }
    }

    private void handleIntent(Intent intent) {
        String message = "";
        final String action = intent.getAction();
        // The extra holds a string resource id; without it, the label falls back to
        // R.string.label_intent.
        final int label = intent.getIntExtra("ru.aldevo.aldevoII.extra.EVENT_LABEL", R.string.label_intent);

        // Show only posts a notification: it makes no state change and logs no message.
        if ("ru.aldevo.aldevoII.action.SHOW_STOPWATCH".equals(action)) {
            CategoryNotifier.notifyStopwatch(R.string.action_show, label);
        } else {
            switch (action) {
                case "ru.aldevo.aldevoII.action.START_STOPWATCH":
                    StopwatchManager.getInstance().start();
                    CategoryNotifier.notifyStopwatch(R.string.action_start, label);
                    message = getString(R.string.swn_started);
                    break;
                case "ru.aldevo.aldevoII.action.PAUSE_STOPWATCH":
                    StopwatchManager.getInstance().pause();
                    CategoryNotifier.notifyStopwatch(R.string.action_pause, label);
                    message = getString(R.string.swn_paused);
                    break;
                case "ru.aldevo.aldevoII.action.RESET_STOPWATCH":
                    StopwatchManager.getInstance().reset();
                    CategoryNotifier.notifyStopwatch(R.string.action_reset, label);
                    message = getString(R.string.swn_reset);
                    break;
                case "ru.aldevo.aldevoII.action.STOP_STOPWATCH":
                    StopwatchManager.getInstance().stop();
                    CategoryNotifier.notifyStopwatch(R.string.action_stop, label);
                    message = getString(R.string.swn_stopped);
                    break;
                case "ru.aldevo.aldevoII.action.CHANGE_STOPWATCH":
                    // The side is read before stop so that the switch targets the opposite side;
                    // for example, LEFT leads to switchSide(RIGHT).
                    final StopwatchState.Side side = StopwatchManager.getInstance().getState().getSide();
                    StopwatchManager.getInstance().stop();
                    CategoryNotifier.notifyStopwatch(R.string.action_stop, label);
                    StopwatchManager.getInstance().switchSide((side == StopwatchState.Side.LEFT) ? StopwatchState.Side.RIGHT : StopwatchState.Side.LEFT);
                    CategoryNotifier.notifyStopwatch(R.string.action_start, label);
                    message = getString(R.string.swn_stopped);
                    break;
                case "ru.aldevo.aldevoII.action.LAP_STOPWATCH":
                    // Lap changes nothing, so message stays empty and an empty string is logged
                    // below.
                    break;
                default:
                    // Reached only from a caller other than onCreate, which passes only the listed
                    // actions.
                    throw new IllegalArgumentException("unknown stopwatch action: " + action);
            }
            AppLog.info(message);
        }
        // Every handled action, Show included, ends by opening DiaryTestActivity.
        Intent intentStartActivity = new Intent(this.context, DiaryTestActivity.class);
        startActivity(intentStartActivity);
    }
}
