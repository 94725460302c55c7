/*
 * Follows one note through the notes screen. It is added with a date and time, its reminder alarm
 * and the resulting notification are checked, and its sync to the server is confirmed. It is then
 * edited twice through the row context menu and finally deleted. The alarm is fired by passing the
 * saved intent of its PendingIntent straight to the receiver, so no time has to pass.
 */
package ru.aldevo.diary;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.ListView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlarmManager;

import ru.aldevo.aldevoII.R;
import ru.aldevo.alarm.AlarmManagerBroadcastReceiver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class NotesTest extends DiaryTestCase {

    @Test
    public void datedNoteIsSavedSyncedEditedAndDeletedAndItsReminderOpensTheNotes() throws Exception {
        DiaryNotesActivity notes = Robolectric.buildActivity(DiaryNotesActivity.class).setup().get();
        notes.findViewById(R.id.btnAdd).performClick();
        type(dialog(), R.id.edittext_date, "01.06.2030");
        type(dialog(), R.id.edittext_time, "09:30");
        type(dialog(), R.id.edittext_description, "Купить коляску");
        press(dialog(), DialogInterface.BUTTON_POSITIVE);
        ListView list = (ListView) notes.findViewById(R.id.list);
        assertEquals(1, list.getAdapter().getCount());
        // The date and time fields are joined into one value: 01.06.2030 and 09:30 give 2030-06-01
        // 09:30.
        assertEquals("2030-06-01 09:30", value("select date from notes"));

        AlarmManager alarms = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(alarms).getNextScheduledAlarm();
        assertNotNull(alarm);
        Intent fired = shadowOf(alarm.operation).getSavedIntent();
        new AlarmManagerBroadcastReceiver().onReceive(context, fired);
        // The reminder is expected under notification id 0, and its tap should open the notes
        // screen.
        Notification reminder = shadowOf((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(0);
        assertEquals("Купить коляску", shadowOf(reminder).getContentText().toString());
        assertEquals(DiaryNotesActivity.class.getName(),
                shadowOf(reminder.contentIntent).getSavedIntent().getComponent().getClassName());
        await(() -> server.rows(account, "notes").size() == 1);
        assertEquals("Купить коляску", server.rows(account, "notes").get(0).getString("description"));

        // rowItem targets row 0, the only note in the list.
        notes.onContextItemSelected(rowItem(R.id.edit_item, list));
        type(dialog(), R.id.edittext_description, "Купить санки");
        press(dialog(), DialogInterface.BUTTON_POSITIVE);
        assertEquals("Купить санки", value("select description from notes"));
        // The note's reminder, set again, fires with the latest text.
        notes.onContextItemSelected(rowItem(R.id.edit_item, list));
        type(dialog(), R.id.edittext_description, "Купить лыжи");
        press(dialog(), DialogInterface.BUTTON_POSITIVE);
        java.util.List<String> texts = new java.util.ArrayList<>();
        // Reading the message extra of every scheduled alarm lets the check pass wherever the
        // re-set alarm sits in the schedule.
        for (ShadowAlarmManager.ScheduledAlarm scheduled : shadowOf(alarms).getScheduledAlarms())
            texts.add(shadowOf(scheduled.operation).getSavedIntent().getStringExtra("message"));
        assertTrue(texts.contains("Купить лыжи"));
        notes.onContextItemSelected(rowItem(R.id.delete_item, list));
        press(dialog(), DialogInterface.BUTTON_POSITIVE);
        // After deletion the list may have no adapter, which counts as zero rows.
        assertEquals(0, list.getAdapter() == null ? 0 : list.getAdapter().getCount());
        // The note stays in the table with del 1.
        assertEquals("1", value("select del from notes"));
    }
}
