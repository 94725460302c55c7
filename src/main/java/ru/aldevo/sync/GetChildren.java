/*
 * Pulls the account's children from the server, merges them into the local children table, then
 * makes sure one active child is flagged as main. syncChildren opens the database, asks for
 * records edited after the newest local date_edit, upserts each returned object by its server id,
 * and closes the database whether the request succeeds or fails. The private helpers all use the
 * shared database field, so they only work between the open and close in syncChildren. There is no
 * transaction: rows saved before a JSON or network error stay stored.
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

public class GetChildren {
    private BabyDatabase dbHelper;
    private SQLiteDatabase database;
    private String logTag = "GetChildren";

    /**
     * True when at least one local row carries this server id; a query error is logged and
     * reported as false, which leads saveChild to insert.
     */
    private Boolean childExists(int idServer) {
        Cursor cursor = null;
        Boolean result = false;
        try {
            cursor = database.rawQuery("select id from children where id_server = " + idServer, null);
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
        // With an empty table max() is null and the fixed fallback date is sent instead, so the
        // first sync asks for everything edited since then.
        String query = "select replace(coalesce(max(date_edit),'2016-01-01'),' ','%20') date_edit from " + "children";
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
     * Upserts one child keyed by id_server, so a record the server sends again overwrites the
     * earlier copy rather than adding a second row.
     */
    private void saveChild(String name, String birthday, String sex, String photo, String dateEdit, int idServer, int del) {
        ContentValues values = new ContentValues();
        try {
            // The JSON reader hands back a JSON null as the text "null"; name and birthday store
            // it as empty and sex as "-1".
            values.put("name", (name.equals("null")) ? "" : name);
            values.put("birthday", (birthday.equals("null")) ? "" : birthday);
            values.put("sex", (sex.equals("null")) ? "-1" : sex);
            values.put("photo", photo);
            values.put("date_edit", dateEdit);
            values.put("id_server", idServer);
            // Deletions arrive as del=1 and are stored, not removed.
            values.put("del", del);

            if (this.childExists(idServer)) {
                database.update("children", values, "id_server=" + idServer, null);
                Log.d(logTag, "update rates id_server=" + idServer);
            } else {
                database.insert("children", null, values);
                Log.d(logTag, "insert rates id_server=" + idServer);
            }
            values.clear();
        } catch (SQLiteException e) {
            Log.e(getClass().getSimpleName(), "Could not execute the query");
        }
    }

    /**
     * True when any row has del=0.
     */
    private Boolean hasActiveChildren() {
        Cursor cursor = null;
        Boolean result = false;
        try {
            cursor = database.rawQuery("select id from " + "children" + " where del=0", null);
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    result = cursor.moveToFirst();
                }
            }
        } catch (SQLiteException e) {
            Log.e(getClass().getSimpleName(), "Could not open the query");
        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }
        return result;
    }

    /**
     * True only when an active row has is_main=1; a main flag left on a deleted row does not
     * count.
     */
    private Boolean hasMainChild() {
        Cursor cursor = null;
        Boolean result = false;
        try {
            cursor = database.rawQuery("select id from " + "children" + " where is_main=1 and del=0", null);
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    result = cursor.moveToFirst();
                }
            }
        } catch (SQLiteException e) {
            Log.e(getClass().getSimpleName(), "Could not create or open the database");
        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }
        return result;
    }

    /**
     * Marks the non-deleted child with the lowest local id as main, and clears the flag a deleted
     * one may still hold. The caller first checks that no active main child exists.
     */
    private void markFirstAsMain() {
        ContentValues values = new ContentValues();
        try {
            // The flag is first cleared on every row, deleted or not, so at most one row ends up
            // main.
            values.put("is_main", 0);
            database.update("children", values, null, null);
            // put replaces the is_main entry, so the second update writes only is_main=1.
            values.put("is_main", 1);
            // If no active row exists the subquery yields null and no row matches.
            database.update("children", values, "id=(select id from " + "children" + " where del = 0 order by id limit 1)", null);
        } catch (SQLiteException e) {
            Log.e(getClass().getSimpleName(), "Could not open query");
        }
    }

    public void syncChildren(Context mContext) {
        dbHelper = new BabyDatabase(mContext);
        dbHelper.open();
        database = dbHelper.db;

        // last_edit limits the reply to changes made after the newest stored edit.
        String urlParameters = "account=" + AppUtils.getAccount(mContext) + "&code=" + AppUtils.getAndroidId(mContext)
                + "&last_edit=" + lastEditDate();

        try {
            String urlStr = AppUtils.getApiUrl(mContext) + "get_children.php?" + urlParameters;
            URL url = new URL(urlStr);

            HttpsURLConnection conn = (HttpsURLConnection) url.openConnection();

            conn.setConnectTimeout(AppUtils.shortDelay);
            // Nothing is written to the body; the parameters travel in the URL and the empty
            // writer is only flushed and closed.
            conn.setDoOutput(true);
            OutputStreamWriter wr = new OutputStreamWriter(conn.getOutputStream());
            wr.flush();

            BufferedReader reader = new BufferedReader(new InputStreamReader(conn.getInputStream()));

            StringBuilder sb = new StringBuilder();
            String line = null;

            // Lines are joined without separators, which leaves JSON content intact.
            while ((line = reader.readLine()) != null) {
                sb.append(line);
                System.out.println(line);
            }

            wr.close();
            reader.close();

            String json = sb.toString();
            // An empty reply means nothing to merge; the main-child check below still runs.
            if(!json.equals("")) {
                JSONArray jArray = new JSONArray(json);
                JSONObject jObj;
                for (int i = 0; i < jArray.length(); i++) {
                    jObj = jArray.getJSONObject(i);
                    // photo is always stored as empty here. getString or getInt throws if a key is
                    // missing, which ends the loop for the remaining objects.
                    saveChild(jObj.getString("name"), jObj.getString("birthday"), jObj.getString("sex"), "", jObj.getString("date_edit"), jObj.getInt("id"), jObj.getInt("del"));
                }
            }

            // Runs after all saves so newly arrived or newly deleted children are counted; for
            // example, if the only main child came back with del=1, the active child with the
            // lowest local id becomes main.
            if(this.hasActiveChildren() && !this.hasMainChild()){
                this.markFirstAsMain();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            // Runs whether the request succeeds or fails.
            database.close();
            dbHelper.close();
        }
    }
}
