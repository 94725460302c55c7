/*
 * Exercises the StopwatchManager singleton used to time feeds, moving Robolectric's system clock
 * by hand so elapsed times are exact. The tests cover pausing, switching sides and stopping;
 * restoring a running state after the manager is re-initialized; and how the stopwatch
 * notification responds to setNotificationEnabled.
 */
package ru.aldevo.model;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.os.SystemClock;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSystemClock;

import java.time.Duration;

import ru.aldevo.AppTestCase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class StopwatchManagerTest extends AppTestCase {
    /**
     * Every test drives the same instance returned by getInstance.
     */
    private final StopwatchManager manager = StopwatchManager.getInstance();

    @Test
    public void feedingRunsPausesSwitchesSidesAndStops() {
        // Switching the side of a stopwatch that is not running starts it on that side.
        manager.switchSide(StopwatchState.Side.LEFT);
        ShadowSystemClock.advanceBy(Duration.ofSeconds(5));
        StopwatchState paused = manager.pause();
        assertTrue(paused.isPaused());
        // A 5 s clock advance becomes 5000 ms.
        assertEquals(5000, paused.getElapsed());

        // A side cannot change while running, but a paused stopwatch resumes on the other side.
        StopwatchState right = manager.switchSide(StopwatchState.Side.RIGHT);
        assertEquals(StopwatchState.Side.RIGHT, right.getSide());
        // While running, a request for the other side returns the same state unchanged.
        assertEquals(right, manager.switchSide(StopwatchState.Side.LEFT));
        ShadowSystemClock.advanceBy(Duration.ofSeconds(2));
        // The 5000 ms from before the pause plus 2000 ms after resuming gives 7000, so pausing
        // keeps the time already counted.
        assertEquals(7000, manager.getState().getElapsed());

        StopwatchState stopped = manager.stop();
        assertTrue(stopped.isStopped());
        assertEquals(0, stopped.getElapsed());
    }

    @Test
    public void runningStateIsKeptAcrossARestart() throws Exception {
        manager.switchSide(StopwatchState.Side.RIGHT);
        // Clearing the context field and calling initialize again makes the manager rebuild its
        // state from what it stored, as after a process restart.
        clear(manager, "context");
        manager.initialize(RuntimeEnvironment.getApplication());

        StopwatchState state = manager.getState();
        assertTrue(state.isRunning());
        assertEquals(StopwatchState.Side.RIGHT, state.getSide());
    }

    @Test
    public void notificationIsOngoingOnlyWhileTheAppIsInTheBackground() {
        NotificationManager notifications = (NotificationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.NOTIFICATION_SERVICE);
        int id = new NotificationSettings().getNotificationId();

        manager.switchSide(StopwatchState.Side.LEFT);
        Notification notification = shadowOf(notifications).getNotification(id);
        // The ongoing bit is tested with a mask because flags holds several bits.
        assertTrue((notification.flags & Notification.FLAG_ONGOING_EVENT) != 0);

        manager.setNotificationEnabled(true);
        assertNull(shadowOf(notifications).getNotification(id));
        manager.setNotificationEnabled(false);
        manager.stop();
        assertNull(shadowOf(notifications).getNotification(id));
    }
}
