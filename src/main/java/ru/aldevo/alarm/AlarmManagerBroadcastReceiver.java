/*
 * Schedules one-time reminder broadcasts and turns each one that arrives into a notification.
 * scheduleAlarm builds an intent aimed back at this same receiver, carrying the reminder text, and
 * gives it to AlarmManager for a wall-clock time. When it fires, onReceive holds a partial wake
 * lock while it reads the text and makes sure the notification channel exists. It then posts a
 * notification that opens DiaryNotesActivity. The "onetime" and "message" extras are the only link
 * between the two halves.
 */
package ru.aldevo.alarm;

import android.app.AlarmManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.PowerManager;
import android.support.v4.app.NotificationCompat;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import ru.aldevo.aldevoII.R;
import ru.aldevo.diary.DiaryNotesActivity;
import ru.aldevo.util.AppUtils;

public class AlarmManagerBroadcastReceiver extends BroadcastReceiver {
    public void scheduleAlarm(Context context, String string, String id, String text) {
        // The time string must look like "2021-05-01 09:30", read in the default time zone. A null
        // string throws NullPointerException at the equals check below.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault());
        Calendar calendar = Calendar.getInstance();

        try {
            // An empty string, or one that fails to parse, leaves the calendar at the current
            // moment, so the alarm is set for now.
            if (!string.equals("")) {
                Date d = sdf.parse(string);
                calendar.setTime(d);
            }
        } catch (ParseException e) {
            e.printStackTrace();
        }

        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        Intent i = new Intent(context, AlarmManagerBroadcastReceiver.class);
        // onReceive reads the message only when this flag is present and true.
        i.putExtra("onetime", Boolean.TRUE);
        i.putExtra("message", text);
        // The id must be an integer string. Using it as the request code gives each id its own
        // PendingIntent, and scheduling the same id again replaces its earlier alarm and text.
        PendingIntent pi = PendingIntent.getBroadcast(context, Integer.parseInt(id), i, PendingIntent.FLAG_UPDATE_CURRENT);
        // RTC_WAKEUP wakes the device at a wall-clock time. The system may deliver a plain set()
        // alarm later than asked.
        am.set(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), pi);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        PowerManager.WakeLock wl = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "YOUR TAG");
        // Keeps the CPU awake while the notification is built. It is released as the last step.
        wl.acquire();

        String channelId = "diary_notes";

        Bundle bundle = intent.getExtras();
        StringBuilder msgStr = new StringBuilder();

        // Without extras or without the flag, the text stays empty, but a notification is still
        // posted.
        if (bundle != null && bundle.getBoolean("onetime", Boolean.FALSE)) {
            msgStr.append(bundle.getString("message"));
        }

        Intent activityIntent = new Intent(context, DiaryNotesActivity.class);
        activityIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

        // Request code 0 with FLAG_ONE_SHOT makes a tap intent that can be sent only once.
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, activityIntent, PendingIntent.FLAG_ONE_SHOT);
        // The channel is created on every receive, before the builder sets this channel id on the
        // notification.
        AppUtils.createNotificationChannel(context, channelId, context.getString(R.string.diary_notes), context.getString(R.string.diary_notes));

        Uri ringUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(context)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(msgStr))
                .setSmallIcon(R.drawable.bl_small_icon)
                .setLargeIcon(BitmapFactory.decodeResource(context.getResources(), R.mipmap.bl_logo))
                .setContentTitle(context.getString(R.string.reminder))
                .setContentText(msgStr)
                .setAutoCancel(true)
                .setChannelId(channelId)
                .setSound(ringUri)
                .setContentIntent(pendingIntent);

        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Every reminder uses notification id 0, so a new reminder replaces one that is still
        // showing.
        notificationManager.notify(0, notificationBuilder.build());

        wl.release();
    }
}
