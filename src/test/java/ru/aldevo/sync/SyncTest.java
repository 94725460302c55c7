/*
 * setUp starts the API server, registers a fresh account, inserts a main child and uploads it with
 * ChildSync, so that later rows can point at a child known to the server. roundTrip then inserts a
 * row for that child and runs the upload. It empties the diary and downloads the children before
 * the table, and finally checks that the row links back to the recreated child by name. Other
 * tests check content that comes only from the server, the account flags, feeding pushes and photo
 * uploads, and check that a stopped server changes nothing locally.
 */
package ru.aldevo.sync;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.preference.PreferenceManager;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import okhttp3.OkHttpClient;
import ru.aldevo.AppTestCase;
import ru.aldevo.database.BabyDatabase;
import ru.aldevo.model.StopwatchManager;
import ru.aldevo.model.StopwatchState;
import ru.aldevo.util.AppUtils;
import server.ApiServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * Each upload class sends what the diary holds and keeps the server's reply; each download class
 * fills its tables from what the server holds. Every test uses an account of its own.
 */
public class SyncTest extends AppTestCase {
    private final Context context = RuntimeEnvironment.getApplication();
    private final BabyDatabase database = new BabyDatabase(context);
    /**
     * Kept so tests can read what the server stored for an account through rows.
     */
    private ApiServer server;
    private String account;
    private String childId;

    @Before
    public void setUp() throws Exception {
        server = ApiServer.start();
        account = "user" + System.nanoTime() + "@example.com";
        AppUtils.saveAccount(context, account);
        database.open();
        database.createTablesIfMissing();
        ContentValues child = new ContentValues();
        child.put("name", "Аня");
        child.put("birthday", "2020-05-01");
        child.put("sex", 0);
        child.put("is_main", 1);
        // The local rowid of the child becomes the id_children of every row that roundTrip
        // inserts.
        childId = Long.toString(database.db.insert("children", null, child));
        // Uploading the child first gives it an id_server before any dependent row is sent.
        new ChildSync().sync(context);
    }

    @After
    public void closeDatabase() {
        database.close();
    }

    private String value(String sql, String... args) {
        // Every query opens a fresh BabyDatabase instance.
        Cursor cursor = new BabyDatabase(context) {{ open(); }}.db.rawQuery(sql, args);
        String result = cursor.moveToFirst() ? cursor.getString(0) : null;
        cursor.close();
        return result;
    }

    /** Uploads the row, empties the diary, and downloads it again with the child first. */
    private void roundTrip(String table, ContentValues row, Runnable upload, Runnable download) {
        row.put("id_children", childId);
        long id = database.db.insert(table, null, row);
        upload.run();
        // The row inserted above, found by rowid, must have a date_edit once the upload has stored
        // the server's reply.
        assertNotNull(value("select date_edit from " + table + " where rowid=?", Long.toString(id)));
        database.resetTables();
        // After the reset the child is downloaded again, possibly under a new local id. The join
        // by the name Аня therefore checks that the downloaded row was relinked to that child, not
        // compared with the old childId.
        new GetChildren().syncChildren(context);
        download.run();
        assertEquals("1", value("select count(*) from " + table + " t join children c on c.id=t.id_children where c.name='Аня'"));
    }

    @Test
    public void childIsUploadedAndDownloadedAsMain() throws Exception {
        assertEquals("Аня", server.rows(account, "children").get(0).optString("name"));
        database.resetTables();
        new GetChildren().syncChildren(context);
        assertEquals("1", value("select is_main from children where name='Аня' and birthday='2020-05-01'"));

        // Another device adds a child, then deletes the main one: the other child becomes main.
        call("reg_baby.php?account=" + account + "&name=" + AppUtils.urlEncode("Петя") + "&birthday=2021-01-01&sex=1&del=0");
        new GetChildren().syncChildren(context);
        call("reg_baby.php?account=" + account + "&id_server=" + value("select id_server from children where name='Аня'")
                + "&name=" + AppUtils.urlEncode("Аня") + "&birthday=2020-05-01&sex=0&del=1");
        new GetChildren().syncChildren(context);
        assertEquals("Петя", value("select name from children where is_main=1"));
    }

    @Test
    public void notesRoundTrip() throws Exception {
        ContentValues note = new ContentValues();
        note.put("date", "2020-06-01 10:00");
        note.put("description", "Первая улыбка");
        roundTrip("notes", note, () -> new NoteSync().syncNotes(context), () -> new GetNotes().syncNotes(context));
        assertEquals("Первая улыбка", value("select description from notes"));

        // A later note from another device without a reminder sets no alarm.
        call("reg_note.php?account=" + account + "&id_children=" + value("select id_server from children") + "&date=2030-06-01%2010:00&description=x&is_remind=0&del=0");
        new GetNotes().syncNotes(context);
        // Two notes: the one that made the round trip plus this one from the server.
        assertEquals("2", value("select count(*) from notes"));
        assertTrue(org.robolectric.Shadows.shadowOf((android.app.AlarmManager) context.getSystemService(Context.ALARM_SERVICE))
                .getScheduledAlarms().isEmpty());
    }

    @Test
    public void eventsRoundTrip() {
        ContentValues event = new ContentValues();
        event.put("date", "2020-06-02");
        event.put("action", "Педиатр");
        event.put("id_group", 1);
        roundTrip("events", event, () -> new EventSync().syncEvents(context), () -> new GetEvents().syncEvents(context));
        assertEquals("Педиатр", value("select action from events"));
    }

    @Test
    public void teethRoundTrip() {
        ContentValues tooth = new ContentValues();
        tooth.put("id", "7");
        tooth.put("date", "2020-12-01");
        roundTrip("teeth", tooth, () -> new TeethSync().sync(context), () -> new GetTeeth().sync(context));
        assertEquals("7", value("select id from teeth"));
    }

    @Test
    public void ratesRoundTrip() {
        ContentValues rate = new ContentValues();
        rate.put("data", "2020-07-01");
        rate.put("ves", 5.5);
        rate.put("rost", 60.0);
        roundTrip("rates", rate, () -> new RateSync().syncRates(context), () -> new GetRates().sync(context));
        assertEquals(5.5, Double.parseDouble(value("select ves from rates")), 0.001);
    }

    @Test
    public void vaccinationsPlanAndDatesRoundTrip() {
        new GetVaccinations().sync(context);
        // The plan comes from the server, so a Hepatitis entry exists only after this first
        // GetVaccinations run.
        String vaccination = value("select id from vaccinations where name like 'Hepatitis%'");
        ContentValues dates = new ContentValues();
        dates.put("id_vacc", vaccination);
        dates.put("date_plan", "2020-05-02");
        roundTrip("vaccinations_users", dates, () -> new VaccinationSync().sync(context), () -> new GetVaccinations().sync(context));
        assertEquals("2020-05-02", value("select date_plan from vaccinations_users where id_vacc=?", vaccination));
    }

    @Test
    public void uploadedPhotoIsDownloaded() throws Exception {
        File photo = File.createTempFile("photo", ".jpg");
        Files.write(photo.toPath(), new byte[]{1, 2, 3});
        String childServerId = value("select id_server from children");
        // Uploads a photo the way another device would, marked main and dated for the child's
        // server id.
        HttpFetcher.fetch(new OkHttpClient(), AppUtils.getApiUrl(context) + "images/diary_photos/upload_file.php?account="
                + account + "&id_children=" + childServerId + "&date=2020-08-01&is_main=1",
                FileUploadRequests.buildUploadRequest("new.jpg", "jpg", "", photo));
        new GetPhotos().sync(context);
        assertEquals("2020-08-01", value("select data from photos where is_main=1 and id_children=?", childId));
        // The main photo path must end in the photo's server id plus ".jpg" under
        // images/diary_photos.
        assertTrue(database.getMainPhotoPath(childId).endsWith("/images/diary_photos/" + value("select id_server from photos") + ".jpg"));
    }

    @Test
    public void serverContentFillsGroupsTemplatesAndNorms() {
        new GetEventsMy().sync(context);
        new GetNorms().syncNorms(context);
        assertEquals("First month", value("select name from events_groups"));
        assertEquals("Visit the paediatrician", value("select group_concat(action) from events_templates"));
        assertEquals("4", value("select count(*) from norms"));
        assertEquals("1", value("select is_main from norms_groups where id=1"));
    }

    @Test
    public void flagsComeFromTheServerAndAPurchaseIsReported() throws Exception {
        // This account gets admin and not moderator flags from the server.
        AppUtils.saveAccount(context, "admin@example.com");
        new PaymentSync().syncPayment(context);
        assertTrue(AppUtils.isAdmin);
        assertFalse(AppUtils.isModerator);

        AppUtils.saveAccount(context, account);
        AppUtils.saveUserSetting(context, "1");
        // Polls at most 100 times with 50 ms sleeps, about 5 s, until the server's flags row shows
        // is_payed2 as "1"; the ternary turns an empty list into null instead of failing on
        // get(0).
        for (int i = 0; i < 100 && !"1".equals(server.rows(account, "flags").isEmpty() ? null
                : server.rows(account, "flags").get(0).optString("is_payed2")); i++)
            Thread.sleep(50);
        // Reset first, so a true value afterwards can only come from this sync.
        AppUtils.isPayed = false;
        new PaymentSync().syncPayment(context);
        assertTrue(AppUtils.isPayed);
        // Syncing as the normal account clears the admin flag left over from the first sync.
        assertFalse(AppUtils.isAdmin);
    }

    @Test
    public void feedingIsPushedToTheAdditionalAccount() throws Exception {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString("additional_account", "father@example.com").commit();
        StopwatchManager.getInstance().switchSide(StopwatchState.Side.LEFT);
        AppUtils.pushStopwatchActivity(context);
        List<JSONObject> pushes = server.rows(account, "push_activity");
        // Waits up to about 5 s (100 × 50 ms) for the push row to appear.
        for (int i = 0; i < 100 && pushes.isEmpty(); i++)
            Thread.sleep(50);
        assertEquals("father@example.com", pushes.get(0).getString("add_account"));
        assertEquals("activity_start", pushes.get(0).getString("type"));
        assertEquals("left", pushes.get(0).getString("breast_side"));
    }

    @Test
    public void unreachableServerLeavesTheDiaryAsItWas() throws Exception {
        ContentValues note = new ContentValues();
        note.put("id_children", childId);
        note.put("description", "Не отправлена");
        // This note has no date_edit, so it has never been uploaded.
        database.db.insert("notes", null, note);
        new GetVaccinations().sync(context);
        String vaccinations = value("select count(*) from vaccinations");
        assertNotEquals("0", vaccinations);
        // The finally block restarts the server even if a sync throws, so the rest of the test
        // still has a server.
        ApiServer.stop();
        try {
            new NoteSync().syncNotes(context);
            new GetChildren().syncChildren(context);
            new GetVaccinations().sync(context);
        } finally {
            server = ApiServer.start();
        }
        // With the server down, the note stays unmarked, the child is kept and the vaccination
        // count is unchanged: failed downloads do not empty their tables.
        assertNull(value("select date_edit from notes"));
        assertEquals("1", value("select count(*) from children"));
        assertEquals(vaccinations, value("select count(*) from vaccinations"));
    }
}
