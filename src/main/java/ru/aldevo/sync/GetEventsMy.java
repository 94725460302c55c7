/*
 * Pulls changed event groups and event templates from the web API and mirrors them into the local
 * SQLite tables events_groups and events_templates. The sync method opens the database, and
 * downloadEvents sends the newest local date_edit of each table as the last_edit_groups and
 * last_edit_templates parameters. The JSON answer is then applied inside one transaction: an item
 * whose del is "1" is deleted by id, and any other item is upserted through an existence check
 * followed by update or insert. The private helpers all use the context and database fields that
 * sync sets, so they only work while a sync call is running.
 */
package ru.aldevo.sync;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.util.Log;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ru.aldevo.database.BabyDatabase;
import ru.aldevo.util.AppUtils;

public class GetEventsMy {

    /**
     * Set by sync before any helper runs; downloadEvents reads it for the account, device code and
     * API address.
     */
    private Context context;
    /**
     * Taken from the helper after open and shared by every query, insert, update and delete in
     * this class.
     */
    private SQLiteDatabase database;
    private BabyDatabase helper;
    /**
     * Used only by the debug logs of the two delete methods.
     */
    private String tag = "GetEventsMy";

    /**
     * True when events_groups already holds a row with this id. A SQL error is logged and yields
     * false, which makes saveGroup insert instead of update.
     */
    private Boolean groupExists(String id){
        Cursor cursor = null;
        Boolean found = false;

        String query = "select id from events_groups where id=?";
        try {
            cursor = database.rawQuery(query, new String[]{id});
            if (cursor != null){
                if(cursor.moveToFirst()){
                    // The cursor already has a row here, so repeating moveToFirst just returns
                    // true.
                    found = cursor.moveToFirst();
                }
            }
        } catch (SQLiteException e) {
            Log.e(getClass().getSimpleName(), "Could not open the query");
        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }
        return found;
    }

    // Latest edit date of the groups, with spaces encoded for the URL
    private String getLastEditGroups(){
        String lastEdit = "";
        Cursor cursor = null;
        // On an empty table max gives null and coalesce falls back to the fixed default date in
        // the query. Only spaces are replaced, so a stored value "A B" becomes "A%20B", and every
        // other character reaches the URL as stored.
        String query = "select replace(coalesce(max(date_edit),'2016-01-01'),' ','%20') date_edit from events_groups";
        try {
            cursor = database.rawQuery(query, null);
            if (cursor != null && cursor.moveToFirst()){
                // If the query fails the empty string is kept, and the URL parameter is sent with
                // no value.
                lastEdit = cursor.getString(cursor.getColumnIndex("date_edit"));
            }
        } catch (SQLiteException e) {
            Log.e(getClass().getSimpleName(), "Could not execute the query");
        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }
        return lastEdit;
    }

    /**
     * Upserts one template keyed by id. A SQL error is logged and this item is skipped, while sync
     * carries on and can still commit the others.
     */
    private void saveTemplate(String id, String id_group, String action,
                              int month, String date_edit, int version){
        ContentValues cv = new ContentValues();
        SQLiteDatabase db = null;
        try {
            cv.put("id", id);
            cv.put("id_group", id_group);
            cv.put("action", action);
            cv.put("month", month);
            cv.put("date_edit", date_edit);
            cv.put("version", version);
            db = database;
            // This lookup runs on the same connection inside the open transaction, so it sees rows
            // inserted earlier in this sync. An id repeated in one answer is therefore updated
            // rather than inserted twice.
            if(templateExists(id)){
                db.update("events_templates", cv, "id=?", new String[]{id});
            }
            else
            {
                db.insert("events_templates", null, cv);
            }
            cv.clear();
        } catch (SQLiteException e) {
            Log.e(getClass().getSimpleName(), "Could not execute the query");
        }
    }

    /**
     * Upserts one group keyed by id, in the same way as saveTemplate but checked against
     * events_groups.
     */
    private void saveGroup(String id, String name, String description,
                              String lang, String date_edit, int version){
        ContentValues cv = new ContentValues();
        SQLiteDatabase db = null;
        try {
            cv.put("id", id);
            cv.put("name", name);
            cv.put("description", description);
            cv.put("lang", lang);
            cv.put("date_edit", date_edit);
            cv.put("version", version);
            db = database;
            if(groupExists(id)){
                db.update("events_groups", cv, "id=?", new String[]{id});
            }
            else
            {
                db.insert("events_groups", null, cv);
            }
            cv.clear();
        } catch (SQLiteException e) {
            Log.e(getClass().getSimpleName(), "Could not execute the query");
        }
    }

    private Boolean templateExists(String id){
        Cursor cursor = null;
        Boolean found = false;

        String query = "select id from events_templates where id=?";
        try {
            cursor = database.rawQuery(query, new String[]{id});
            if (cursor != null){
                if(cursor.moveToFirst()){
                    found = cursor.moveToFirst();
                }
            }
        } catch (SQLiteException e) {
            Log.e(getClass().getSimpleName(), "Could not open the query");
        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }
        return found;
    }

    // Latest edit date of the templates, with spaces encoded for the URL
    private String getLastEditTemplates(){
        String lastEdit = "";
        Cursor cursor = null;
        // Same fallback and space encoding as getLastEditGroups, applied to events_templates.
        String query = "select replace(coalesce(max(date_edit),'2016-01-01'),' ','%20') date_edit from events_templates";
        try {
            cursor = database.rawQuery(query, null);
            if (cursor != null && cursor.moveToFirst()){
                lastEdit = cursor.getString(cursor.getColumnIndex("date_edit"));
            }
        } catch (SQLiteException e) {
            Log.e(getClass().getSimpleName(), "Could not open query");
        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }
        return lastEdit;
    }

    /**
     * Returns the raw response body, or an empty string if anything fails. An empty string makes
     * the JSONObject constructor in sync throw JSONException, so nothing from this round gets
     * applied.
     */
    private String downloadEvents(){
        String webAnswer = "";
        try {
            java.net.URL url = new URL(AppUtils.getApiUrl(context) + "get_events_my.php?"
                    + "account=" + AppUtils.getAccount(context)
                    + "&code=" + AppUtils.getAndroidId(context)
                    + "&locale=" + AppUtils.language
                    + "&version=" + AppUtils.getAppVariant()
                    + "&last_edit_groups=" + getLastEditGroups()
                    + "&last_edit_templates=" + getLastEditTemplates()
            );
            // The cast needs an https address; an http address would throw ClassCastException
            // here, which the catch below handles like any other failure.
            HttpsURLConnection urlConnection = (HttpsURLConnection) url.openConnection();
            urlConnection.setRequestMethod("GET");
            // The read timeout is 10 seconds; the connect timeout comes from AppUtils.shortDelay.
            urlConnection.setReadTimeout(10000);
            urlConnection.setConnectTimeout(AppUtils.shortDelay);
            urlConnection.connect();
            InputStream inputStream = urlConnection.getInputStream();
            StringBuilder sbs = new StringBuilder();
            BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream));
            String line;
            // readLine drops line breaks, so the lines are joined without them. This is harmless
            // for JSON, which does not rely on newlines between tokens.
            while((line = reader.readLine()) != null) {
                sbs.append(line);
            }
            reader.close();
            webAnswer = sbs.toString();
            return webAnswer;

        } catch (Exception e) {
            e.printStackTrace();
        }
        return webAnswer;
    }

    /**
     * Removes only the group row; templates are not touched here. An unknown id deletes zero rows
     * and raises no error.
     */
    private void deleteGroup(String id) {
        SQLiteDatabase db = null;
        try {
            db = database;
            db.delete("events_groups", "id=?", new String[]{id});
            Log.d(tag, "delete events_groups");
        } catch (SQLiteException e) {
            Log.e(getClass().getSimpleName(), "Could not execute the query");
        }
    }

    private void deleteTemplate(String id) {
        SQLiteDatabase db = null;
        try {
            db = database;
            db.delete("events_templates", "id=?", new String[]{id});
            Log.d(tag, "delete events_templates");
        } catch (SQLiteException e) {
            Log.e(getClass().getSimpleName(), "Could not execute the query");
        }
    }

    /**
     * Opens a new helper on each call and closes it at the end, so sync can be called repeatedly
     * with any Context.
     */
    public void sync(Context ctx){

        String webAnswer = "";
        context = ctx;

        helper = new BabyDatabase(context);
        helper.open();
        database = helper.db;

        webAnswer = downloadEvents();

        // All changes from one answer are committed together. A missing key or wrong type in any
        // item throws JSONException, which skips setTransactionSuccessful, so endTransaction rolls
        // back every change, including items already applied.
        database.beginTransaction();
            try {
                JSONObject dataJsonObj = new JSONObject(webAnswer);
                JSONArray events_groups = dataJsonObj.getJSONArray("events_groups");
                // Groups are applied before templates.
                for (int i = 0; i < events_groups.length(); i++) {
                    JSONObject events_groups_item = events_groups.getJSONObject(i);
                    String del = events_groups_item.getString("del");
                    // del is compared as a string, so only the exact value "1" deletes the item,
                    // and any other value, such as "0", upserts it.
                    if(del.equals("1")) {
                        deleteGroup(events_groups_item.getString("id"));
                    }
                    else{
                         saveGroup(events_groups_item.getString("id"),
                            events_groups_item.getString("name"),
                            events_groups_item.getString("description"),
                            events_groups_item.getString("lang"),
                            events_groups_item.getString("date_edit"),
                            events_groups_item.getInt("version"));
                    }
                 }
                JSONArray events_templates = dataJsonObj.getJSONArray("events_templates");
                for (int i = 0; i < events_templates.length(); i++) {
                    JSONObject events_templates_item = events_templates.getJSONObject(i);
                    String del = events_templates_item.getString("del");
                    if(del.equals("1")) {
                        deleteTemplate(events_templates_item.getString("id"));
                    }
                    else{
                        saveTemplate(events_templates_item.getString("id"),
                                events_templates_item.getString("id_groups"),
                                events_templates_item.getString("action"),
                                events_templates_item.getInt("month"),
                                events_templates_item.getString("date_edit"),
                                events_templates_item.getInt("version"));
                    }
                }
                // This point is reached only after both arrays were applied without a
                // JSONException.
                database.setTransactionSuccessful();
            } catch (JSONException e) {
                e.printStackTrace();
            } finally {
                database.endTransaction();
            }
        // Runs after the transaction has ended either way, closing the connection that the helpers
        // used.
        database.close();
        helper.close();

    }
}
