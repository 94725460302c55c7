/*
 * Exercises the feeding stopwatch from three entry points. These are the dialog on the screen the
 * hub's first button opens, the service's start and change actions, and intents handled by
 * HandleApiCalls. Each test checks the outcome through the StopwatchManager singleton, and each
 * begins by starting or driving the stopwatch itself before asserting on it.
 */
package ru.aldevo.diary;

import android.app.Activity;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.List;

import ru.aldevo.HandleApiCalls;
import ru.aldevo.aldevoII.R;
import ru.aldevo.model.StopwatchManager;
import ru.aldevo.model.StopwatchState;
import ru.aldevo.stopwatch.StopwatchService;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class StopwatchScreenTest extends DiaryTestCase {
    /**
     * The state of this instance is read after each action to see what the screen, service or
     * intent handler did.
     */
    private final StopwatchManager stopwatch = StopwatchManager.getInstance();

    @Test
    public void dialogButtonsStartSwitchAndStopTheFeedingAndPushIt() throws Exception {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString("additional_account", "papa@example.com").commit();
        android.content.ContentValues note = new android.content.ContentValues();
        note.put("id_children", childId);
        note.put("date", "2030-06-01 09:30");
        note.put("description", "Покормить");
        database.db.insert("notes", null, note);
        org.robolectric.android.controller.ActivityController<DiaryTestActivity> controller =
                Robolectric.buildActivity(DiaryTestActivity.class).setup();
        DiaryTestActivity screen = controller.get();
        // The list shows the one note inserted above for this child.
        assertEquals(1, ((android.widget.ListView) screen.findViewById(R.id.list)).getAdapter().getCount());
        screen.findViewById(R.id.btnAdd).performClick();
        // The left button starts the stopwatch on the left side, and the dialog's description
        // switches to the started text.
        dialog().findViewById(R.id.b_left).performClick();
        assertEquals(StopwatchState.Side.LEFT, stopwatch.getState().getSide());
        assertEquals(context.getString(R.string.swn_started), ((TextView) dialog().findViewById(R.id.tv_description)).getText().toString());
        dialog().findViewById(R.id.b_right).performClick();
        assertTrue(stopwatch.getState().isRunning());
        assertEquals(StopwatchState.Side.RIGHT, stopwatch.getState().getSide());
        // Pressing the side that is already running stops the stopwatch: right, then right again.
        dialog().findViewById(R.id.b_right).performClick();
        assertTrue(stopwatch.getState().isStopped());
        List<JSONObject> pushes = server.rows(account, "push_activity");
        // pushes is fetched once before waiting, so the wait only ends if that same list grows to
        // four entries.
        await(() -> pushes.size() == 4);
        assertEquals(4, pushes.size());
        // Leaving the screen closes its dialog.
        controller.pause().stop().destroy();
        assertFalse(dialog().isShowing());
    }

    @Test
    public void notificationButtonsDriveTheStopwatchThroughTheService() {
        Intent start = new Intent(context, StopwatchService.class).setAction("ru.aldevo.aldevoII.action.START_STOPWATCH")
                .putExtra("stopwatch_notify_others", true);
        // Each action goes to a freshly built service instance, with start ids 1 and 2.
        Robolectric.buildService(StopwatchService.class, start).create().startCommand(0, 1);
        assertTrue(stopwatch.getState().isRunning());
        // Copying start keeps its extras, including stopwatch_notify_others, and changes only the
        // action.
        Intent change = new Intent(start).setAction("ru.aldevo.aldevoII.action.CHANGE_STOPWATCH");
        Robolectric.buildService(StopwatchService.class, change).create().startCommand(0, 2);
        // A change right after start leaves the side LEFT with the stopwatch still running.
        assertEquals(StopwatchState.Side.LEFT, stopwatch.getState().getSide());
        assertTrue(stopwatch.getState().isRunning());
    }

    @Test
    public void stopwatchIntentsDriveItAndOpenTheScreen() {
        Activity handler = Robolectric.buildActivity(HandleApiCalls.class,
                new Intent("ru.aldevo.aldevoII.action.START_STOPWATCH")).setup().get();
        assertTrue(stopwatch.getState().isRunning());
        // The handler opens the stopwatch screen and then finishes itself.
        assertEquals(DiaryTestActivity.class.getName(), shadowOf(handler).getNextStartedActivity().getComponent().getClassName());
        assertTrue(handler.isFinishing());
        // A second handler built with the stop action stops the stopwatch.
        Robolectric.buildActivity(HandleApiCalls.class, new Intent("ru.aldevo.aldevoII.action.STOP_STOPWATCH")).setup();
        assertTrue(stopwatch.getState().isStopped());
    }
}
