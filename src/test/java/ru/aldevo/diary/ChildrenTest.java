/*
 * Drives DiaryNotesActivity and ChildrenActivity under Robolectric with the DiaryTestCase helpers.
 * The first test empties the children table. It follows the diary's jump to the children screen,
 * adds two children through dialogs, then renames and deletes one. Along the way it checks the
 * main flag, the list size and the result handed back to the diary, and waits for the rows to
 * reach the test server. The second test checks that choosing another child in the spinner makes
 * that child main.
 */
package ru.aldevo.diary;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.ListView;
import android.widget.Spinner;

import org.junit.Test;
import org.robolectric.Robolectric;

import ru.aldevo.aldevoII.R;
import ru.aldevo.children.ChildrenActivity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

public class ChildrenTest extends DiaryTestCase {

    @Test
    public void childIsAddedEditedAndDeletedWithOneChildAlwaysMain() throws Exception {
        // With no children left, opening the diary must start ChildrenActivity, which the next
        // started intent confirms.
        database.db.delete("children", null, null);
        Activity notes = Robolectric.buildActivity(DiaryNotesActivity.class).setup().get();
        Intent next = shadowOf(notes).getNextStartedActivity();
        assertEquals(ChildrenActivity.class.getName(), next.getComponent().getClassName());

        ChildrenActivity children = Robolectric.buildActivity(ChildrenActivity.class, next).setup().get();
        press(dialog(), DialogInterface.BUTTON_POSITIVE);
        type(dialogBefore(1), R.id.edittext_name, "Петя");
        press(dialogBefore(1), DialogInterface.BUTTON_POSITIVE);
        // Adds a second child through the add button after the first one is saved.
        children.findViewById(R.id.btnAdd).performClick();
        type(dialog(), R.id.edittext_name, "Маша");
        press(dialog(), DialogInterface.BUTTON_POSITIVE);
        // RESULT_OK is what the diary screen receives below.
        assertEquals(Activity.RESULT_OK, shadowOf(children).getResultCode());
        // The child added last holds the main mark.
        assertEquals("Маша", value("select name from children where is_main=1"));
        assertEquals(2, ((ListView) children.findViewById(R.id.list)).getAdapter().getCount());
        // Back on the diary screen, the child marked main is shown and the children screen stays closed.
        shadowOf(notes).receiveResult(next, Activity.RESULT_OK, null);
        org.junit.Assert.assertNull(shadowOf(notes).getNextStartedActivity());
        // The spinner's selected item must carry the same id as the main row.
        assertEquals(value("select id from children where is_main=1"),
                ((ru.aldevo.model.ChildItem) ((Spinner) notes.findViewById(R.id.spinner)).getSelectedItem()).getChildId());

        ListView list = (ListView) children.findViewById(R.id.list);
        // Row 1 is the second list entry, "Маша", which is renamed through its popup menu.
        popup(list, 1, R.id.ivMenu, R.id.edit_item);
        type(dialog(), R.id.edittext_name, "Мария");
        press(dialog(), DialogInterface.BUTTON_POSITIVE);
        popup(list, 1, R.id.ivMenu, R.id.delete_item);
        press(dialog(), DialogInterface.BUTTON_POSITIVE);
        // Deleting the main child moves the mark to the remaining one. The deleted row stays with
        // del=1.
        assertEquals("Петя", value("select name from children where is_main=1 and del=0"));
        assertEquals("Мария", value("select name from children where del=1"));
        // Waits until the test server holds both children and every local row has a date_edit
        // value.
        await(() -> server.rows(account, "children").size() == 2 && value("select count(*) from children where date_edit is null").equals("0"));
        assertEquals("0", value("select count(*) from children where date_edit is null"));
    }

    @Test
    public void spinnerSwitchesTheMainChild() {
        // With this row the spinner holds two children, as asserted below.
        String second = addChild("Петя", "2019-03-01", 0);
        DiaryNotesActivity notes = Robolectric.buildActivity(DiaryNotesActivity.class).setup().get();
        Spinner spinner = (Spinner) notes.findViewById(R.id.spinner);
        assertEquals(2, spinner.getCount());
        spinner.setSelection(1);
        // Idling the main looper lets the selection handler run before the main child is read.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals(second, database.getMainChildId());
        // getChildName gives the new child's birthday string here.
        assertEquals("2019-03-01", notes.getChildName());
    }
}
