/*
 * Drives the doctor screen with one vaccination plan. Its planned and actual dates are edited
 * through the row's popup menu, and the test checks the stored and synced values and the planned
 * date in the schedule table on the pager's second tab. The same edit is then repeated after the
 * activity is recreated, and finally the vaccination is deleted for the main child only. The list
 * helper looks up the vaccination list fragment each time, since recreation replaces it.
 */
package ru.aldevo.diary;

import android.content.ContentValues;
import android.content.DialogInterface;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.widget.ListView;

import org.junit.Test;
import org.robolectric.Robolectric;

import ru.aldevo.aldevoII.R;
import ru.aldevo.fragments.VaccinationListFragment;
import ru.aldevo.tables.SortableDoctorTableView;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class DoctorTest extends DiaryTestCase {

    @Test
    public void vaccinationDatesAreEditedShownInTheScheduleAndDeleted() throws Exception {
        ContentValues plan = new ContentValues();
        plan.put("id", 3);
        plan.put("name", "Гепатит B (2)");
        plan.put("age", "1 мес.");
        plan.put("days", 30);
        plan.put("version", 2);
        // The test expects this plan, id 3, at row 0 of the list; the user rows it checks use
        // id_vacc 3.
        database.db.insert("vaccinations", null, plan);
        org.robolectric.android.controller.ActivityController<DiaryDoctorActivity> controller =
                Robolectric.buildActivity(DiaryDoctorActivity.class).setup();
        DiaryDoctorActivity doctor = controller.get();
        ListView list = list(doctor);
        popup(list, 0, R.id.ivMenu, R.id.edit_item);
        type(dialog(), R.id.edittext_date_plan, "14.02.2020");
        type(dialog(), R.id.edittext_date_fact, "16.02.2020");
        press(dialog(), DialogInterface.BUTTON_POSITIVE);
        // Dates are typed as dd.MM.yyyy and stored as yyyy-MM-dd, so 14.02.2020 becomes
        // 2020-02-14.
        assertEquals("2020-02-14", value("select date_plan from vaccinations_users where id_vacc=3 and id_children=?", childId));

        ((ViewPager) doctor.findViewById(R.id.viewpager)).setCurrentItem(1);
        // Idling lets the schedule tab build its table before it is searched.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        SortableDoctorTableView table = (SortableDoctorTableView) doctor.findViewById(R.id.tableView);
        assertTrue(shows(table, "14.02.2020"));
        assertTrue(shows(table, "1 мес."));
        // The server row appears apart from the dialog flow, so the test waits for it before
        // reading date_fact.
        await(() -> server.rows(account, "vaccinations_users").size() == 1);
        assertEquals("2020-02-16", server.rows(account, "vaccinations_users").get(0).getString("date_fact"));

        // After the screen is recreated on the schedule tab, as on a rotation, both tabs still
        // follow the edits.
        controller.recreate();
        // recreate replaces the activity and its fragments, so doctor and list are fetched again
        // rather than reused.
        doctor = controller.get();
        ((ViewPager) doctor.findViewById(R.id.viewpager)).setCurrentItem(0);
        list = list(doctor);
        popup(list, 0, R.id.ivMenu, R.id.edit_item);
        type(dialog(), R.id.edittext_date_plan, "20.02.2020");
        press(dialog(), DialogInterface.BUTTON_POSITIVE);
        ((ViewPager) doctor.findViewById(R.id.viewpager)).setCurrentItem(1);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertTrue(shows(doctor.findViewById(R.id.tableView), "20.02.2020"));

        // Deleting the vaccination leaves another child's record of it.
        ContentValues brothers = new ContentValues();
        brothers.put("id_vacc", 3);
        brothers.put("id_children", addChild("Петя", "2018-03-01", 0));
        database.db.insert("vaccinations_users", null, brothers);
        ((ViewPager) doctor.findViewById(R.id.viewpager)).setCurrentItem(0);
        // This list is the one fetched after recreation; row 0 is still the main child's
        // vaccination.
        popup(list, 0, R.id.ivMenu, R.id.delete_item);
        press(dialog(), DialogInterface.BUTTON_POSITIVE);
        // Deletion sets del to 1 on the main child's row instead of removing it, while the
        // brother's row keeps del 0.
        assertEquals("1", value("select del from vaccinations_users where id_children=?", childId));
        assertEquals("0", value("select del from vaccinations_users where id_children<>?", childId));
    }

    private static ListView list(DiaryDoctorActivity doctor) {
        for (Fragment fragment : doctor.getSupportFragmentManager().getFragments()) {
            if (fragment instanceof VaccinationListFragment)
                return ((VaccinationListFragment) fragment).getListView();
        }
        // Returns null when no VaccinationListFragment is attached.
        return null;
    }
}
