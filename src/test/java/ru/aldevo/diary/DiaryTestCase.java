/*
 * Shared setup and helpers for the diary screen tests. Before each test a server is started, a
 * fresh account is saved, the database is opened with its tables, and one main child is inserted
 * whose id subclasses use in queries and server rows. The static helpers act on the latest
 * Robolectric dialogs, context menus and popup menus. press and popup idle the main looper
 * afterwards, so work queued by a click runs before the caller asserts.
 */
package ru.aldevo.diary;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.widget.EditText;

import org.junit.Before;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import ru.aldevo.AppTestCase;
import ru.aldevo.database.BabyDatabase;
import ru.aldevo.util.AppUtils;
import server.ApiServer;

import static org.robolectric.Shadows.shadowOf;

/**
 * The diary's screens on a diary that has one main child, with the web API stand-in running.
 */
public abstract class DiaryTestCase extends AppTestCase {
    protected final Context context = RuntimeEnvironment.getApplication();
    protected final BabyDatabase database = new BabyDatabase(context);
    protected ApiServer server;
    /**
     * The address differs between tests through System.nanoTime, so server rows looked up by this
     * account come from the current test.
     */
    protected String account;
    protected String childId;

    @Before
    public void openDiary() throws Exception {
        server = ApiServer.start();
        account = "parent" + System.nanoTime() + "@example.com";
        AppUtils.saveAccount(context, account);
        database.open();
        database.createTablesIfMissing();
        // The main child, with is_main 1; tests add further children with 0.
        childId = addChild("Аня", "2020-01-15", 1);
    }

    protected String addChild(String name, String birthday, int main) {
        ContentValues child = new ContentValues();
        child.put("name", name);
        child.put("birthday", birthday);
        child.put("sex", 0);
        child.put("is_main", main);
        // insert returns the new row id, or -1 when the insert fails, so a failed insert yields
        // the id "-1" rather than an exception.
        return Long.toString(database.db.insert("children", null, child));
    }

    protected String value(String sql, String... args) {
        Cursor cursor = database.db.rawQuery(sql, args);
        // Only the first column of the first row is read, and an empty result gives null; for
        // example, a count(*) query gives "0", while a select on an empty table gives null.
        String result = cursor.moveToFirst() ? cursor.getString(0) : null;
        cursor.close();
        return result;
    }

    protected static AlertDialog dialog() {
        // This is the latest dialog of any kind, cast to AlertDialog, so a dialog of another type
        // here throws ClassCastException.
        return (AlertDialog) ShadowAlertDialog.getLatestDialog();
    }

    /** A dialog shown before the latest one: 1 is the one just before it. */
    protected static AlertDialog dialogBefore(int count) {
        java.util.List<android.app.Dialog> shown = ShadowAlertDialog.getShownDialogs();
        // The index is size-1-count: with three dialogs shown, count 1 picks index 1 and count 0
        // the latest, and a count equal to or above the size throws.
        return (AlertDialog) shown.get(shown.size() - 1 - count);
    }

    protected static void type(AlertDialog dialog, int id, String text) {
        ((EditText) dialog.findViewById(id)).setText(text);
    }

    protected static void press(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        // Idling runs what the click posted to the main looper before the caller checks its
        // effects.
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    /** A context menu item picked on the first row of a list. */
    protected static org.robolectric.fakes.RoboMenuItem rowItem(int id, final android.widget.ListView list) {
        return new org.robolectric.fakes.RoboMenuItem(id) {
            @Override
            public android.view.ContextMenu.ContextMenuInfo getMenuInfo() {
                // Position 0 and id 0, so handlers that read the menu info act on the first row.
                return new android.widget.AdapterView.AdapterContextMenuInfo(list, 0, 0);
            }
        };
    }

    /** Picks an item of the popup menu that a row's menu button opened. */
    protected static void popup(android.widget.ListView list, int position, int button, int item) {
        // This builds a fresh row view from the adapter rather than finding the one on screen, so
        // it works whether or not the list has been laid out.
        android.view.View row = list.getAdapter().getView(position, null, list);
        row.findViewById(button).performClick();
        android.widget.PopupMenu menu = org.robolectric.shadows.ShadowPopupMenu.getLatestPopupMenu();
        // The listener is called directly with the item looked up by id, as a tap on that item
        // would; an id missing from the menu passes null.
        shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().findItem(item));
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    /** Whether a view, or one inside it, shows this text. */
    protected static boolean shows(android.view.View view, String text) {
        // The text must match exactly, not as a substring, and children are searched depth first.
        if (view instanceof android.widget.TextView && ((android.widget.TextView) view).getText().toString().equals(text))
            return true;
        for (int i = 0; view instanceof android.view.ViewGroup && i < ((android.view.ViewGroup) view).getChildCount(); i++) {
            if (shows(((android.view.ViewGroup) view).getChildAt(i), text))
                return true;
        }
        return false;
    }

}
