/*
 * Drives the feedback screens end to end against a local API server, using one diary database that
 * switches between a user and an admin account to act as separate devices. A user sends through
 * FeedbackActivity. signIn then empties the tables and swaps the account, so
 * GetFeedback.loadFeedback refills them with what the server holds for that device. The admin
 * answers, deletes or inspects the thread through FeedbackUsersActivity. Checks read the SQLite
 * tables through value, and read the started activities, popup menus, dialogs and notifications
 * through Robolectric shadows.
 */
package ru.aldevo.feedback;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.preference.PreferenceManager;
import android.widget.EditText;
import android.widget.ListView;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import ru.aldevo.AppTestCase;
import ru.aldevo.aldevoII.R;
import ru.aldevo.database.BabyDatabase;
import ru.aldevo.model.FeedbackUser;
import ru.aldevo.sync.GetFeedback;
import ru.aldevo.util.AppUtils;
import server.ApiServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class FeedbackTest extends AppTestCase {
    /**
     * The Robolectric application context; the database, the preferences and every sync call in
     * these tests share it.
     */
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * One database stands for every simulated device: signIn resets its tables instead of opening
     * another, so a query sees only the current device's rows.
     */
    private final BabyDatabase database = new BabyDatabase(context);
    private String account;

    @Before
    public void openDiary() throws Exception {
        ApiServer.start();
        database.open();
        database.createTablesIfMissing();
        // System.nanoTime gives every test its own address, for example "mother" followed by the
        // nanosecond count, so rowOf and the account-filtered queries match only this test's
        // thread.
        account = "mother" + System.nanoTime() + "@example.com";
    }

    /**
     * Returns the first column of the first row as a string, or null when the query yields no
     * rows, so it also works as an arrival probe inside await; a count(*) comes back as text such
     * as "2".
     */
    private String value(String sql, String... args) {
        Cursor cursor = database.db.rawQuery(sql, args);
        String result = cursor.moveToFirst() ? cursor.getString(0) : null;
        cursor.close();
        return result;
    }

    /** Another device: the same account or another, with a diary of its own. */
    private void signIn(String who, boolean admin) {
        // Empties the local diary so the next load shows only what the server holds for this
        // account, as on a freshly installed device.
        database.resetTables();
        AppUtils.saveAccount(context, who);
        // is_admin is stored as the text "1" or "0". commit writes synchronously, so loadUserFlags
        // on the next line reads this sign-in's values. The deletion test sets
        // is_first_feedback_loading back to true when it simulates a first load.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString("is_admin", admin ? "1" : "0")
                .putBoolean("is_first_feedback_loading", false).commit();
        AppUtils.loadUserFlags(context);
    }

    /** The row of this account's thread in the admins' list. */
    private int rowOf(ListView list) {
        // Scans the adapter item by item, casting each to FeedbackUser. It returns -1 when the
        // thread is not listed, so a missing thread never quietly selects another row.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (account.equals(((FeedbackUser) list.getAdapter().getItem(i)).account))
                return i;
        }
        return -1;
    }

    /**
     * Types into the message box and presses Send the way a user would; whatever sending involves
     * is left to the activity.
     */
    private static void send(Activity thread, String text) {
        ((EditText) thread.findViewById(R.id.eetMessage)).setText(text);
        thread.findViewById(R.id.btnSend).performClick();
    }

    /** The user writes in a new feedback thread and leaves it once the message has reached the server. */
    private void userWrites(String text) throws Exception {
        signIn(account, false);
        ActivityController<FeedbackActivity> thread = Robolectric.buildActivity(FeedbackActivity.class,
                new Intent().putExtra("account", account)).setup();
        send(thread.get(), text);
        // The test treats a non-null date_edit as the sign that the upload got the server's reply.
        // Destroying the screen before that point could leave the message unsent.
        await(() -> value("select date_edit from feedback") != null);
        assertNotNull(value("select date_edit from feedback"));
        // Ends the user's screen fully before signIn switches the shared database to the admin.
        thread.pause().stop().destroy();
    }

    @Test
    public void userWritesAdminAnswersAndTheAnswerArrivesAsANotification() throws Exception {
        userWrites("Не сохраняются \"зубки\"");

        signIn("admin@example.com", true);
        // The admin's load must bring the user's latest message into feedback_users under the
        // user's account.
        new GetFeedback().loadFeedback(context);
        assertEquals("Не сохраняются \"зубки\"", value("select message from feedback_users where account=?", account));
        ActivityController<FeedbackUsersActivity> users = Robolectric.buildActivity(FeedbackUsersActivity.class,
                new Intent().putExtra("is_admin", true)).setup();
        ListView list = (ListView) users.get().findViewById(R.id.list);
        // Clicking the thread's row starts the conversation screen; its intent is taken from the
        // shadow and built next, so the answer goes to this account's thread.
        list.performItemClick(null, rowOf(list), 0);
        ActivityController<FeedbackActivity> answer = Robolectric.buildActivity(FeedbackActivity.class,
                shadowOf(users.get()).getNextStartedActivity()).setup();
        send(answer.get(), "Исправим в следующей версии");
        // is_admin=1 tells the admin's reply apart from the user's own message in the same table.
        await(() -> value("select date_edit from feedback where is_admin=1") != null);
        answer.pause().stop().destroy();
        users.pause().stop().destroy();

        signIn(account, false);
        new GetFeedback().loadFeedback(context);
        // Runs work posted to the main looper during the load, such as posting the notification,
        // before the assertions look for it.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals("Исправим в следующей версии", value("select message from feedback where is_admin=1"));
        assertTrue(PreferenceManager.getDefaultSharedPreferences(context).getBoolean("is_new_feedback", false));
        // The notification is looked up under id 0, and its pending intent must open
        // FeedbackActivity.
        Notification note = shadowOf((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(0);
        assertEquals(FeedbackActivity.class.getName(), shadowOf(note.contentIntent).getSavedIntent().getComponent().getClassName());
    }

    @Test
    public void adminDeletesAThreadAndANewDeviceSeesItDeleted() throws Exception {
        userWrites("Спасибо за приложение");

        signIn("admin@example.com", true);
        new GetFeedback().loadFeedback(context);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        Activity users = Robolectric.buildActivity(FeedbackUsersActivity.class, new Intent().putExtra("is_admin", true)).setup().get();
        ListView list = (ListView) users.findViewById(R.id.list);
        // The delete action is reached through the row's own menu icon, so the test builds that
        // row's view and clicks its icon.
        list.getAdapter().getView(rowOf(list), null, list).findViewById(R.id.ivMenu).performClick();
        android.widget.PopupMenu menu = org.robolectric.shadows.ShadowPopupMenu.getLatestPopupMenu();
        // Calls the popup's listener directly with the delete item, then confirms the dialog that
        // follows with its positive button.
        shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().findItem(R.id.delete_item));
        ((android.app.AlertDialog) org.robolectric.shadows.ShadowAlertDialog.getLatestDialog())
                .getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals("1", value("select del from feedback_users where account=?", account));

        // The admin's new device learns that the thread is deleted.
        Thread.sleep(300);
        // Resetting the tables and setting is_first_feedback_loading to true makes the next load
        // act as a new device's first load. The thread must then come back from the server marked
        // del=1 rather than be missing.
        database.resetTables();
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("is_first_feedback_loading", true).commit();
        new GetFeedback().loadFeedback(context);
        assertEquals("1", value("select del from feedback_users where account=?", account));
    }

    /** A two-byte image picked in the chooser that the thread's image button opens. */
    private static java.io.File attach(Activity thread) throws Exception {
        // The image button starts a chooser for a result; the test answers that request itself
        // with RESULT_OK, a file path and a description.
        thread.findViewById(R.id.btnImg).performClick();
        Intent chooser = shadowOf(thread).getNextStartedActivityForResult().intent;
        java.io.File image = java.io.File.createTempFile("screen", ".jpg");
        // Two bytes {5, 5} let the server copy be recognised by its length of 2 alone.
        java.nio.file.Files.write(image.toPath(), new byte[]{5, 5});
        shadowOf(thread).receiveResult(chooser, Activity.RESULT_OK, new Intent().putExtra("file", image.getPath())
                .putExtra("description", "Снимок экрана"));
        return image;
    }

    @Test
    public void attachedImageIsSentAfterItsMessage() throws Exception {
        signIn(account, false);
        Activity thread = Robolectric.buildActivity(FeedbackActivity.class, new Intent().putExtra("account", account)).setup().get();
        attach(thread);
        // The uploaded image is stored under the message's id_server, so that id must exist before
        // its URL can be polled.
        await(() -> value("select id_server from feedback") != null);
        String idServer = value("select id_server from feedback");
        await(() -> {
            try {
                return call("images/feedback/" + idServer + ".jpg").length() == 2;
            } catch (java.io.IOException e) {
                // A file that is not there yet counts as "not yet", so the wait goes on instead of
                // failing.
                return false;
            }
        });
        assertEquals(2, call("images/feedback/" + idServer + ".jpg").length());
    }

    @Test
    public void adminsListShowsAPaidUsersMarkAndScreenshotAndAMessageOnceWhenItChangesLater() throws Exception {
        signIn(account, false);
        // The purchase has to reach the server's flags row, with the payed key equal to "1",
        // before the admin's list can show the mark.
        buyPro();
        java.util.List<org.json.JSONObject> flags = ApiServer.start().rows(account, "flags");
        await(() -> !flags.isEmpty() && "1".equals(flags.get(0).optString(AppUtils.getPayedPreferenceKey())));
        ActivityController<FeedbackActivity> controller = Robolectric.buildActivity(FeedbackActivity.class,
                new Intent().putExtra("account", account)).setup();
        Activity thread = controller.get();
        java.io.File image = attach(thread);
        send(thread, "А здесь без картинки");
        // Two rows with a server id mean that both the image message and the plain message were
        // accepted.
        await(() -> value("select count(*) from feedback where id_server is not null").equals("2"));
        String withImage = value("select id_server from feedback where message<>?", "А здесь без картинки");
        String plain = value("select id_server from feedback where message=?", "А здесь без картинки");
        await(() -> call("images/feedback/" + withImage + ".jpg").length() == 2);
        controller.pause().stop().destroy();

        signIn("admin@example.com", true);
        new GetFeedback().loadFeedback(context);
        // The plain message changes on the server after the admin has loaded it.
        ru.aldevo.sync.HttpFetcher.fetch(new okhttp3.OkHttpClient(), AppUtils.getApiUrl(context) + "images/feedback/upload_file.php?account="
                + account + "&id=" + plain, ru.aldevo.sync.FileUploadRequests.buildUploadRequest("late.jpg", "jpg", "", image));
        new GetFeedback().loadFeedback(context);
        assertEquals("1", value("select count(*) from feedback where message=?", "А здесь без картинки"));
        assertEquals(withImage + ".jpg", value("select src from feedback where id_server=?", withImage));

        Activity users = Robolectric.buildActivity(FeedbackUsersActivity.class, new Intent().putExtra("is_admin", true)).setup().get();
        ListView list = (ListView) users.findViewById(R.id.list);
        // ivPro is shown on this account's row because the server holds the account as paid.
        assertEquals(android.view.View.VISIBLE, list.getAdapter().getView(rowOf(list), null, list).findViewById(R.id.ivPro).getVisibility());

        // A thread added without a user number is neither added nor opened.
        int rows = list.getAdapter().getCount();
        while (shadowOf(users).getNextStartedActivity() != null) ;
        users.findViewById(R.id.fab).performClick();
        android.app.AlertDialog add = (android.app.AlertDialog) org.robolectric.shadows.ShadowAlertDialog.getLatestDialog();
        ((EditText) add.findViewById(R.id.edittext_account)).setText("father@example.com");
        add.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals(rows, list.getAdapter().getCount());
        assertNull(shadowOf(users).getNextStartedActivity());
    }
}
