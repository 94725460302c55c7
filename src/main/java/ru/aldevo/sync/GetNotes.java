/*
 * Pulls notes changed since the newest local date_edit from the server, stores them in the notes
 * table and schedules reminder alarms for them. syncNotes sets the context, database and
 * isFirstLoading fields that the helpers rely on, builds the request, and parses a JSON array
 * inside one transaction. Each note's server child id is translated to a local children.id, and
 * notes with no local child are skipped. Rows are matched on id_server, and deleted notes are
 * stored with their del flag rather than removed. A preference flag suppresses alarms on the very
 * first download and is cleared once a run finishes without an exception.
 */
package ru.aldevo.sync;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.preference.PreferenceManager;
import android.util.Log;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.URL;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONArray;
import org.json.JSONObject;

import ru.aldevo.alarm.AlarmManagerBroadcastReceiver;
import ru.aldevo.database.BabyDatabase;
import ru.aldevo.util.AppUtils;

public class GetNotes {

    private SQLiteDatabase database;
    private BabyDatabase dbHelper;
    private String tag = "GetNotes";
    private Context context;
    /**
     * Read from the is_first_notes_loading preference at the start of syncNotes. While it is true,
     * saved notes get no alarms.
     */
    private Boolean isFirstLoading;

    /**
     * Matches on id_server, the server's note id, not the local primary key. A query error yields
     * false, so saveNote then inserts.
     */
    private Boolean noteExists(String id_server) {
        Cursor cursor = null;
        try {
            cursor = database.rawQuery("select id from " + "notes" +
                    " where " + "id_server" + " = ?", new String[]{id_server});
            if (cursor != null)
                return cursor.moveToFirst();
        } catch (SQLiteException ex) {
            Log.e(getClass().getSimpleName(), "Could not create or Open the database");
        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }
        return false;
    }

    /**
     * Newest date_edit in notes, sent as last_edit. An empty table falls back to a fixed starting
     * date, and a query error returns the empty string.
     */
    private String getLastEditNotes() {
        String result = "";
        Cursor cursor = null;
        try {
            // spaces are encoded so the date can go straight into the request URL
            cursor = database.rawQuery("select " +
                    " replace(coalesce(max(date_edit),'2016-01-01'),' ','%20') date_edit" +
                    " from " + "notes", null);
            if (cursor != null && cursor.moveToFirst())
                result = cursor.getString(cursor.getColumnIndex("date_edit"));
        } catch (SQLiteException ex) {
            Log.e(getClass().getSimpleName(), "Could not open query");
        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }
        return result;
    }

    /**
     * apply() writes the preference asynchronously, so a crash right afterwards could lose it.
     */
    private void savePreference(String key, Boolean value) {
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
        editor.putBoolean(key, value);
        editor.apply();
    }

    /**
     * Hands the reminder's date string, server note id and text to a new
     * AlarmManagerBroadcastReceiver, which does the scheduling.
     */
    private void scheduleAlarm(String date_remind, String notes_id, String notes_description){
        AlarmManagerBroadcastReceiver alarm = new AlarmManagerBroadcastReceiver();
        alarm.scheduleAlarm(context, date_remind, notes_id, notes_description);
    }

    /**
     * Upserts a note keyed by id_server, with id_children already converted to the local child id.
     * is_remind and del are stored as the strings received. A note marked deleted therefore stays
     * as a row with del set. SQLite errors are logged and swallowed, so the transaction goes on.
     */
    private void saveNote(String date,
                          String description,
                          String is_remind,
                          String del,
                          String date_edit,
                          String id_children,
                          String id_server) {
        try {
            ContentValues cv = new ContentValues();
            cv.put("date", date);
            cv.put("description", description);
            cv.put("is_remind", is_remind);
            cv.put("del", del);
            cv.put("date_edit", date_edit);
            cv.put("id_children", id_children);
            cv.put("id_server", id_server);

            if (noteExists(id_server)) {
                database.update("notes", cv, "id_server=?", new String[]{id_server});
                Log.d(tag, "update notes id_server=" + id_server + " and id_children=" + id_children);
            } else {
                database.insert("notes", null, cv);
                Log.d(tag, "insert notes id_server=" + id_server);
            }
            cv.clear();
        } catch (SQLiteException ex) {
            Log.e(getClass().getSimpleName(), "Could not create or Open the database");
        }
    }

    /**
     * Translates a server child id to the local children.id. It returns the empty string when no
     * row matches or the query fails, and the caller treats that as "skip this note".
     */
    private String findChildId(String server_id) {
        String result = "";
        Cursor cursor = null;
        try {
            cursor = database.rawQuery("select id from " + "children" + " where " + "id_server" + "=?", new String[]{server_id});
            if (cursor != null && cursor.moveToFirst())
                result = cursor.getString(cursor.getColumnIndex("id"));
        } catch (SQLiteException ex) {
            Log.e(getClass().getSimpleName(), "Could not open query");
        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }
        return result;
    }

    /**
     * Entry point for the notes sync. The fields must be set first because every helper reads
     * them. The cutoff is read before beginTransaction, and the response is processed entirely
     * within the transaction.
     */
    public void syncNotes(Context context) {
        this.context = context;

        dbHelper = new BabyDatabase(this.context);
        dbHelper.open();
        database = dbHelper.db;

        // Defaults to true when the preference has never been written, so the first run after
        // install counts as the first loading.
        this.isFirstLoading = PreferenceManager.getDefaultSharedPreferences(this.context).getBoolean("is_first_notes_loading", true);

        String params = "account=" + AppUtils.getAccount(this.context);
        params += "&code=" + AppUtils.getAndroidId(this.context);
        params += "&last_edit=" + getLastEditNotes();

        // Unlike GetNorms, the request runs inside the open transaction. A network failure lands
        // in the catch below and commits nothing.
        database.beginTransaction();
        try {
            String url = AppUtils.getApiUrl(this.context) + "get_notes.php?" + params;

            URL obj = new URL(url);
            HttpsURLConnection conn = (HttpsURLConnection) obj.openConnection();
            conn.setConnectTimeout(AppUtils.shortDelay);
            conn.setDoOutput(true);

            // Opening the output stream without writing makes this a POST with an empty body; all
            // parameters stay in the URL.
            OutputStreamWriter wr = new OutputStreamWriter(conn.getOutputStream());
            wr.flush();
            BufferedReader reader = new BufferedReader(new InputStreamReader(conn.getInputStream()));
            StringBuilder sb = new StringBuilder();
            String line = null;
            while ((line = reader.readLine()) != null) {
                sb.append(line);
                System.out.println(line);
            }

            wr.close();
            reader.close();

            String result = sb.toString();

            // An empty body skips parsing but still reaches the flag update and the commit. So an
            // empty first response also ends first-loading mode, and later notes will schedule
            // alarms.
            if (!result.equals("")) {
                JSONArray array = new JSONArray(result);
                for (int i = 0; i < array.length(); i++) {
                    JSONObject jsObj = array.getJSONObject(i);

                    String localChildId = findChildId(jsObj.getString("id_children"));
                    localChildId = AppUtils.firstNonNull(localChildId,"");
                    // Example: a note whose id_children has no matching children.id_server locally
                    // gets "" here, so it is neither saved nor alarmed.
                    if (!localChildId.equals("")) {
                        saveNote(jsObj.getString("date"),
                                jsObj.getString("description"),
                                jsObj.getString("is_remind"),
                                jsObj.getString("del"),
                                jsObj.getString("date_edit"),
                                localChildId,
                                jsObj.getString("id"));

                        // Skipping alarms on the first load avoids scheduling reminders for every
                        // note in the initial download. Deleted notes and notes without a
                        // reminder get none.
                        if (!isFirstLoading && jsObj.getString("is_remind").equals("1") && jsObj.getString("del").equals("0"))
                            scheduleAlarm(jsObj.getString("date"),jsObj.getString("id"), jsObj.getString("description"));
                    }
                }
            }

            // Reached only when the request and the parsing succeed. After a network or JSON
            // failure the flag stays true, so the next run still suppresses alarms.
            if(isFirstLoading)
                savePreference("is_first_notes_loading",false);

            database.setTransactionSuccessful();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            database.endTransaction();
        }
        database.close();
        dbHelper.close();
    }
}
