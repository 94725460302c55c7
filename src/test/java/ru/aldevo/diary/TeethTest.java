/*
 * Tests the teeth screen. The first test records a tooth's date, checks that the child's age at
 * that date appears on the tooth and reaches the server, opens help, and then deletes the record
 * for the main child only. The second test shows that a user with no visits left gets no dialog
 * and no stored row from tapping a tooth.
 */
package ru.aldevo.diary;

import android.content.ContentValues;
import android.content.DialogInterface;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

import ru.aldevo.aldevoII.R;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

public class TeethTest extends DiaryTestCase {

    @Test
    public void toothIsRecordedWithTheChildsAgeAndHelpOpens() throws Exception {
        DiaryTeethActivity teeth = Robolectric.buildActivity(DiaryTeethActivity.class).setup().get();
        assertEquals(10, PreferenceManager.getDefaultSharedPreferences(context).getInt("count_visit_teeth", -1));
        // A dialog shown on opening the screen is closed first, so later dialog() calls return the
        // tooth dialog.
        dialog().findViewById(R.id.btnOk).performClick();
        View background = teeth.findViewById(R.id.ilBackground);
        // Tag i5 is tooth 5's clickable image; tag 5 is its age label.
        background.findViewWithTag("i5").performClick();
        assertEquals("Клык (верх, правый)", ((TextView) dialog().findViewById(R.id.tvName)).getText().toString());
        type(dialog(), R.id.edittext_date, "15.09.2020");
        press(dialog(), DialogInterface.BUTTON_POSITIVE);
        assertEquals("2020-09-15", value("select date from teeth where id=5"));
        TextView age = (TextView) background.findViewWithTag("5");
        assertEquals(View.VISIBLE, age.getVisibility());
        // Born 2020-01-15 and recorded 2020-09-15 gives 8 months.
        assertEquals("8 мес.", age.getText().toString().trim());
        await(() -> server.rows(account, "teeth").size() == 1);
        assertEquals("5", server.rows(account, "teeth").get(0).getString("id_tooth"));

        teeth.findViewById(R.id.ibHelp).performClick();
        assertNotNull(dialog().findViewById(R.id.btnOk));

        // Deleting the tooth leaves another child's record of it.
        ContentValues brothers = new ContentValues();
        brothers.put("id", 5);
        brothers.put("date", "2019-05-01");
        brothers.put("id_children", addChild("Петя", "2018-03-01", 0));
        database.db.insert("teeth", null, brothers);
        background.findViewWithTag("i5").performClick();
        // Neutral opens a second dialog whose positive button confirms the deletion.
        press(dialog(), DialogInterface.BUTTON_NEUTRAL);
        press(dialog(), DialogInterface.BUTTON_POSITIVE);
        // Only the main child's record is marked del 1; the brother's record of tooth 5 keeps 0.
        assertEquals("1", value("select del from teeth where id_children=?", childId));
        assertEquals("0", value("select del from teeth where id_children<>?", childId));
    }

    @Test
    public void unpaidUserOutOfVisitsCannotAddATooth() {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putInt("count_visit_teeth", 0).commit();
        DiaryTeethActivity teeth = Robolectric.buildActivity(DiaryTeethActivity.class).setup().get();
        // The dialog count before the tap shows that the tap adds none.
        int dialogs = ShadowAlertDialog.getShownDialogs().size();
        teeth.findViewById(R.id.ilBackground).findViewWithTag("i1").performClick();
        assertEquals(dialogs, ShadowAlertDialog.getShownDialogs().size());
        assertEquals("0", value("select count(*) from teeth"));
    }
}
