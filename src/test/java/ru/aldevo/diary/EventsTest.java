/*
 * Tests the event groups list and the events screen it opens. Each test starts with one group, id
 * 1, holding two templates. openGroup builds the groups screen, checks that the all-categories
 * entry comes first, clicks a position and returns the intent that click started. The tests then
 * inspect that intent or build the events screen from it.
 */
package ru.aldevo.diary;

import android.app.Activity;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ListView;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;

import ru.aldevo.aldevoII.R;
import ru.aldevo.model.DiaryEvent;
import ru.aldevo.model.DiaryEventGroup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

public class EventsTest extends DiaryTestCase {

    @Before
    public void addTemplates() {
        ContentValues group = new ContentValues();
        group.put("id", 1);
        group.put("name", "Первый месяц");
        group.put("version", 2);
        database.db.insert("events_groups", null, group);
        // Templates 1 and 2 go to months 1 and 2 of group 1.
        for (int id = 1; id <= 2; id++) {
            ContentValues template = new ContentValues();
            template.put("id", id);
            template.put("id_group", 1);
            template.put("action", "Дело " + id);
            template.put("month", id);
            database.db.insert("events_templates", null, template);
        }
    }

    private Intent openGroup(int position) {
        Activity groups = Robolectric.buildActivity(DiaryEventsGroupsActivity.class).setup().get();
        ListView list = (ListView) groups.findViewById(R.id.list);
        // Position 0 is the all-categories entry, so the group inserted above sits at position 1.
        assertEquals(context.getString(R.string.All_categories), ((DiaryEventGroup) list.getAdapter().getItem(0)).name);
        list.performItemClick(null, position, position);
        return shadowOf(groups).getNextStartedActivity();
    }

    @Test
    public void groupsListAllFirstAndOpenTheirEvents() {
        Intent events = openGroup(1);
        assertEquals(DiaryEventsActivity.class.getName(), events.getComponent().getClassName());
        assertEquals("1", events.getStringExtra("id_group"));
        assertEquals("Первый месяц", events.getStringExtra("name_group"));
        // The default of true means a missing extra fails the check.
        assertFalse(events.getBooleanExtra("read_only", true));
        // The default of -1 makes a missing key fail rather than match.
        assertEquals(19, PreferenceManager.getDefaultSharedPreferences(context).getInt("count_visit_events", -1));
    }

    @Test
    public void templateIsCheckedOwnEventAddedAndDeleted() throws Exception {
        // Position 0 opens all categories, so both templates are listed.
        DiaryEventsActivity screen = Robolectric.buildActivity(DiaryEventsActivity.class, openGroup(0)).setup().get();
        ListView list = (ListView) screen.findViewById(R.id.list);
        assertEquals(2, list.getAdapter().getCount());
        list.performItemClick(null, 0, 0);
        // Clicking a template row sets isChecked to 1 on that item.
        assertEquals(1, ((DiaryEvent) list.getAdapter().getItem(0)).isChecked);

        screen.findViewById(R.id.btnAdd).performClick();
        type(dialog(), R.id.edittext_action, "Первая прогулка");
        press(dialog(), DialogInterface.BUTTON_POSITIVE);
        assertEquals(3, list.getAdapter().getCount());
        // Two server event rows are expected here, covering the checked template as well as the
        // added event.
        await(() -> server.rows(account, "events").size() == 2);
        assertEquals(2, server.rows(account, "events").size());

        // Row 2 is the event just added, listed after the two templates.
        popup(list, 2, R.id.ivMenu, R.id.delete_item);
        press(dialog(), DialogInterface.BUTTON_POSITIVE);
        assertEquals(2, list.getAdapter().getCount());
        // The deleted event stays in the table, marked with del 1.
        assertEquals("1", value("select del from events where action='Первая прогулка'"));
    }

    @Test
    public void readOnlyEventsCannotBeChanged() {
        // With the visit count at 0, the screen hides btnAdd and ignores row clicks, as asserted
        // below.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putInt("count_visit_events", 0).commit();
        Intent events = openGroup(1);
        DiaryEventsActivity screen = Robolectric.buildActivity(DiaryEventsActivity.class, events).setup().get();
        assertEquals(View.GONE, screen.findViewById(R.id.btnAdd).getVisibility());
        ((ListView) screen.findViewById(R.id.list)).performItemClick(null, 0, 0);
        // No event row was written, so the click did not check the template.
        assertEquals("0", value("select count(*) from events"));
    }
}
