/*
 * Downloads the account's events changed since the newest local edit and upserts them into the
 * events table inside one transaction. Each server event names its child by server id; findChildId
 * turns that into the local children id, and saveEvent drops events whose child has no local row,
 * so children need to be synced first for their events to be kept. A network or JSON error
 * anywhere rolls back every write of the run. Unlike GetChildren, the lookups bind their ids as
 * query arguments.
 */
package ru.aldevo.sync;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.util.Log;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.URL;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONArray;
import org.json.JSONObject;

import ru.aldevo.database.BabyDatabase;
import ru.aldevo.util.AppUtils;

public class GetEvents {
    private BabyDatabase dbHelper;
    private SQLiteDatabase database;
    private String logTag = "GetEvents";

    /**
     * Server ids are compared as strings bound to the placeholder; a query error is logged and
     * counts as not found.
     */
    private Boolean eventExists(String idServer) {
        Cursor cursor = null;
        Boolean result = false;
        try {
            cursor = database.rawQuery("select id from events where id_server = ?", new String[]{idServer});
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    result = cursor.moveToFirst();
                }
            }
        } catch (SQLiteException e) {
            Log.e(getClass().getSimpleName(), "Could not create or Open the database");
        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }
        return result;
    }

    // Latest edit date with spaces already escaped for the request URL
    private String lastEditDate() {
        Cursor cursor = null;
        String result = "";
        // With no events stored the fixed fallback date is used, so a first sync asks for all
        // events since then.
        String query = "select replace(coalesce(max(date_edit),'2016-01-01'),' ','%20') date_edit from " + "events";
        try {
            cursor = database.rawQuery(query, null);
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    result = cursor.getString(cursor.getColumnIndex("date_edit"));
                }
            }
        } catch (SQLiteException e) {
            Log.e(getClass().getSimpleName(), "Could not open query");
        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }
        return result;
    }

    /**
     * Returns the local children id for a server child id, or "" when no such child is stored or
     * the query fails.
     */
    private String findChildId(String idServer) {
        Cursor cursor = null;
        String result = "";
        String query = "select id from children where id_server=?";
        try {
            cursor = database.rawQuery(query, new String[]{idServer});
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    result = cursor.getString(cursor.getColumnIndex("id"));
                }
            }
        } catch (SQLiteException e) {
            Log.e(getClass().getSimpleName(), "Could not open query");
        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }

        return result;
    }

    /**
     * goupId is written to id_group; childId must already be the local id returned by findChildId.
     */
    private void saveEvent(String date, String action, String comment, int del,
                           int isComplete, String dateEdit, int goupId, int templateId, String childId, String mServerId) {

        String idChild = AppUtils.firstNonNull(childId, "");

        // Events of children unknown locally are skipped
        if(idChild.equals("")){
            return;
        }

        try {
            ContentValues values = new ContentValues();
            values.put("date", date);
            values.put("action", action);
            values.put("description", comment);
            values.put("del", del);
            values.put("is_checked", isComplete);
            values.put("date_edit", dateEdit);
            values.put("id_group", goupId);
            values.put("id_children", childId);
            values.put("id_template", templateId);
            values.put("id_server", mServerId);

            // Upsert keyed by the server event id, so a re-sent event replaces its row; deleted
            // events stay as rows with del=1.
            if (this.eventExists(mServerId)) {
                database.update("events", values, "id_server=?", new String[]{mServerId});
                Log.d(logTag, "update events id_server=" + mServerId +
                                " and id_children=" + childId
                );
            } else {
                database.insert("events", null, values);
                Log.d(logTag, "insert events id_server=" + mServerId);
            }

            values.clear();
        } catch (SQLiteException e) {
            Log.e(getClass().getSimpleName(), "Could not create or Open the database");
        }
    }

    public void syncEvents(Context mContext) {
        dbHelper = new BabyDatabase(mContext);
        dbHelper.open();
        database = dbHelper.db;
        // The date is read before the transaction starts, so it reflects only rows stored by
        // earlier runs.
        String urlParameters = "account=" + AppUtils.getAccount(mContext) + "&code=" + AppUtils.getAndroidId(mContext)
                + "&last_edit=" + lastEditDate();

        // Every save in the loop joins this transaction; without setTransactionSuccessful,
        // endTransaction rolls all of them back.
        database.beginTransaction();
        try {
            String urlStr = AppUtils.getApiUrl(mContext) + "get_events.php?" + urlParameters;
            URL url = new URL(urlStr);

            HttpsURLConnection conn = (HttpsURLConnection) url.openConnection();

            conn.setConnectTimeout(AppUtils.shortDelay);
            // Nothing is written to the body; the parameters travel in the URL.
            conn.setDoOutput(true);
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

            String json = sb.toString();

            if(!json.equals("")) {
                JSONArray jArray = new JSONArray(json);
                JSONObject jObj;
                String childId;
                for (int i = 0; i < jArray.length(); i++) {
                    jObj = jArray.getJSONObject(i);
                    // An empty result here makes saveEvent skip the event.
                    childId = this.findChildId(jObj.getString("id_children"));

                    saveEvent(
                            jObj.getString("date"), jObj.getString("action"),
                            jObj.getString("description"), jObj.getInt("del"),
                            jObj.getInt("is_checked"), jObj.getString("date_edit"),
                            jObj.getInt("id_group"), jObj.getInt("id_template"),
                            childId, jObj.getString("id")
                    );
                }
            }
            // Reached only if the request and every object parsed without throwing; a missing key
            // in one object discards the events saved before it as well.
            database.setTransactionSuccessful();

        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            // Commits or rolls back, and runs before the database is closed below.
            database.endTransaction();
        }

        database.close();
        dbHelper.close();
    }
}
