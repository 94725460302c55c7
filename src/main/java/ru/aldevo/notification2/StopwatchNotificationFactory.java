/*
 * Builds the stopwatch notification from a StopwatchState for TimerManager. The collapsed and
 * expanded RemoteViews both show a chronometer derived from the elapsed time, and a tap opens
 * HandleApiCalls with the SHOW_STOPWATCH action. The expanded view also has one or two buttons,
 * whose icons and service actions depend on the active side and on whether the stopwatch runs.
 * Every button and the delete swipe send a PendingIntent to StopwatchService, built by
 * createActionIntent. The notification channel is created before the builder uses its id.
 */
package ru.aldevo.notification2;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.SystemClock;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.widget.RemoteViews;

import ru.aldevo.HandleApiCalls;
import ru.aldevo.aldevoII.R;
import ru.aldevo.model.NotificationSettings;
import ru.aldevo.model.StopwatchState;
import ru.aldevo.model.TimerManager;
import ru.aldevo.stopwatch.StopwatchService;
import ru.aldevo.util.AppUtils;

public class StopwatchNotificationFactory implements TimerManager.NotificationFactory {
    @Override
    public Notification create(Context context, NotificationSettings settings, StopwatchState timerState) {
        Intent notifyIntent = new Intent(context, HandleApiCalls.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK).setAction("ru.aldevo.aldevoII.action.SHOW_STOPWATCH").putExtra("ru.aldevo.aldevoII.extra.EVENT_LABEL", R.string.label_notification);
        // FLAG_ONE_SHOT lets the content intent fire once. FLAG_UPDATE_CURRENT replaces the extras
        // of an existing matching pending intent.
        PendingIntent pendingContentIntent = PendingIntent.getActivity(context, 0, notifyIntent, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT);
        StopwatchState.Side side = timerState.getSide();
        // Side NONE gives a single-button layout, and any other side shows two buttons.
        boolean withButtons = side != StopwatchState.Side.NONE;
        boolean isRunning = timerState.isRunning();
        String pkgName = context.getPackageName();
        // The chronometer counts from base on the elapsedRealtime clock, so subtracting elapsed
        // shows the accumulated time. With elapsed 90000 ms, the display starts at 01:30.
        long base = SystemClock.elapsedRealtime() - timerState.getElapsed();
        RemoteViews collapsedContent = new RemoteViews(pkgName, R.layout.stopwatch_notif_collapsed);
        // When isRunning is false, the display stays frozen at the time derived from base.
        collapsedContent.setChronometer(R.id.swn_collapsed_chronometer, base, null, isRunning);
        collapsedContent.setOnClickPendingIntent(R.id.swn_collapsed_hitspace, pendingContentIntent);
        collapsedContent.setImageViewResource(R.id.notification_icon, R.drawable.stat_notify_stopwatch);

        RemoteViews expandedContent = new RemoteViews(pkgName, R.layout.stopwatch_notif_expanded);
        expandedContent.setChronometer(R.id.swn_expanded_chronometer, base, null, isRunning);
        expandedContent.setOnClickPendingIntent(R.id.swn_expanded_hitspace, pendingContentIntent);
        expandedContent.setImageViewResource(R.id.notification_icon, R.drawable.stat_notify_stopwatch);
        // All four actions target StopwatchService. resetIntent is attached as the delete intent
        // below, and the others go on the buttons.
        PendingIntent leftActionIntent = createActionIntent(context, "ru.aldevo.aldevoII.action.START_STOPWATCH");
        PendingIntent rightActionIntent = createActionIntent(context, "ru.aldevo.aldevoII.action.STOP_STOPWATCH");
        PendingIntent resetIntent = createActionIntent(context, "ru.aldevo.aldevoII.action.RESET_STOPWATCH");
        PendingIntent swapIntent = createActionIntent(context, "ru.aldevo.aldevoII.action.CHANGE_STOPWATCH");
        int rightImg;
        if (withButtons) {
            // the active side gets stop, the other side switches sides
            boolean isLeftActive = side == StopwatchState.Side.LEFT;
            int leftImg;
            if (isLeftActive) {
                leftImg = isRunning ? R.drawable.ic_stop_24dp : R.drawable.ic_start_24dp;
                rightImg = isRunning ? R.drawable.ic_start_24dp : R.drawable.ic_stop_24dp;
                // Left active and running: left shows stop and sends STOP, and right shows start
                // and sends CHANGE. Left active and paused: left shows start and sends CHANGE, and
                // right shows stop and sends STOP.
                bindButton(expandedContent, R.id.swn_left_button, leftImg, isRunning ? rightActionIntent : swapIntent);
                bindButton(expandedContent, R.id.swn_right_button, rightImg, isRunning ? swapIntent : rightActionIntent);
            } else {
                leftImg = isRunning ? R.drawable.ic_start_24dp : R.drawable.ic_stop_24dp;
                rightImg = isRunning ? R.drawable.ic_stop_24dp : R.drawable.ic_start_24dp;
                // Right active and running: left shows start and sends CHANGE, and right shows
                // stop and sends STOP. Right active and paused: left shows stop and sends STOP,
                // and right shows start and sends CHANGE.
                bindButton(expandedContent, R.id.swn_left_button, leftImg, isRunning ? swapIntent : rightActionIntent);
                bindButton(expandedContent, R.id.swn_right_button, rightImg, isRunning ? rightActionIntent : swapIntent);
            }
        } else {
            // INVISIBLE keeps the right button's space in the layout. The left button sends STOP
            // while running and START otherwise.
            expandedContent.setViewVisibility(R.id.swn_right_button, View.INVISIBLE);
            bindButton(expandedContent, R.id.swn_left_button, isRunning ? R.drawable.ic_stop_24dp : R.drawable.ic_start_24dp, isRunning ? rightActionIntent : leftActionIntent);
        }
        String channelId = settings.getChannelId();
        // Called with the same id the builder uses, so the channel exists before the notification
        // refers to it.
        AppUtils.createNotificationChannel(context, channelId, "channelName", "channelName");
        // The notification is ongoing only while running and auto-cancels only when paused.
        // Dismissing it sends RESET to the service.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context).setOnlyAlertOnce(true).setOngoing(isRunning).setContent(collapsedContent).setAutoCancel(timerState.isPaused()).setPriority(NotificationCompat.PRIORITY_MAX).setSmallIcon(R.drawable.stat_notify_stopwatch).setLargeIcon(BitmapFactory.decodeResource(context.getResources(),R.drawable.bl_diary_button_lala)).setContentTitle(context.getString(R.string.diary_feeding)).setDeleteIntent(resetIntent).setColor(ContextCompat.getColor(context, R.color.notification_default_background)).setChannelId(channelId);

        Notification notification = builder.build();
        // The expanded layout is attached after build() through bigContentView, since the builder
        // carries only the collapsed layout.
        notification.bigContentView = expandedContent;
        return notification;
    }

    private PendingIntent createActionIntent(Context context, String action) {
        Intent intent = new Intent(context, StopwatchService.class);
        intent.setAction(action);
        intent.putExtra("ru.aldevo.aldevoII.extra.EVENT_LABEL", R.string.label_notification);
        // Every action sent from the notification carries stopwatch_notify_others set to true.
        intent.putExtra("stopwatch_notify_others", true);
        return AppUtils.createServicePendingIntent(context, intent);
    }

    /**
     * Below the JELLY_BEAN check no icon is set, so the button shows only its empty text.
     */
    private static void setCompoundDrawables(RemoteViews contentView, int childViewId, int resId) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            contentView.setTextViewCompoundDrawablesRelative(childViewId, resId, 0, 0, 0);
        }
    }

    private void bindButton(RemoteViews contentView, int buttonId, int resId, PendingIntent intent) {
        // Buttons are text views that show only a start-edge icon, so their text is cleared.
        contentView.setTextViewText(buttonId, "");
        setCompoundDrawables(contentView, buttonId, resId);
        contentView.setOnClickPendingIntent(buttonId, intent);
    }
}
