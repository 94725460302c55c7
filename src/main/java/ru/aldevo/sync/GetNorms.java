/*
 * Downloads changed norm groups and norms from the server and mirrors them into the local
 * norms_groups and norms tables. syncNorms is the only public entry point: it opens the database
 * and stores the context and database handle in fields, and every private helper reads those
 * fields. fetchNorms sends the newest local date_edit of each table as a cutoff and returns the
 * raw JSON. syncNorms then deletes or upserts groups first and norms second, all in one
 * transaction. A response that cannot be parsed leaves both tables unchanged.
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

public class GetNorms {

    /**
     * Set by syncNorms from the helper's db. Every query, insert, update and delete helper reads
     * it, so none of them may run before syncNorms has assigned it.
     */
    private SQLiteDatabase database;
    private BabyDatabase dbHelper;
    private String tag = "GetNorms";
    /**
     * Stored by syncNorms; fetchNorms reads it to build the API URL and the account and device
     * parameters.
     */
    private Context context;

    /**
     * True when norms_groups already holds a row with this id, which makes saveNormsGroup update
     * instead of insert. A query error is logged and yields false, so the caller then attempts an
     * insert.
     */
    private Boolean existsGroup(String item_id) {
        Cursor cursor = null;
        try {
            cursor = database.rawQuery("select id from norms_groups where id=?", new String[]{item_id});
            if (cursor != null)
                return cursor.moveToFirst();
        } catch (SQLiteException ex) {
            Log.e(getClass().getSimpleName(), "Could not open the query");
        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }
        return false;
    }

    /**
     * Returns the newest date_edit in norms_groups, sent as last_edit_groups. On an empty table
     * max() is null and coalesce substitutes a fixed starting date, so the request always carries
     * a date. A query error returns the empty string, which leaves the parameter blank in the URL.
     */
    private String getLastEditGroups() {
        String result = "";
        Cursor cursor = null;
        try {
            // spaces are encoded so the date can go straight into the request URL
            cursor = database.rawQuery("select " +
                    " replace(coalesce(max(date_edit),'2016-01-01'),' ','%20') date_edit" +
                    " from " + "norms_groups", null);
            if (cursor != null && cursor.moveToFirst())
                result = cursor.getString(cursor.getColumnIndex("date_edit"));
        } catch (SQLiteException ex) {
            Log.e(getClass().getSimpleName(), "Could not execute the query");
        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }
        return result;
    }

    /**
     * Upserts one norms row by id, with normExists choosing between update and insert. A SQLite
     * error is logged and swallowed here, so syncNorms does not see it and its transaction still
     * commits the other rows.
     */
    private void saveNorm(String id,
                          String id_groups,
                          int month,
                          String date_edit,
                          int version,
                          int sex,
                          Double rost_min,
                          Double rost_max,
                          Double ves_min,
                          Double ves_max,
                          Double head_min,
                          Double head_max,
                          Double body_min,
                          Double body_max) {
        ContentValues values = new ContentValues();
        try {
            values.put("id", id);
            values.put("id_groups", id_groups);
            values.put("month", month);
            values.put("date_edit", date_edit);
            values.put("version", version);
            values.put("sex", sex);
            values.put("rost_min", rost_min);
            values.put("rost_max", rost_max);
            values.put("ves_min", ves_min);
            values.put("ves_max", ves_max);
            values.put("head_min", head_min);
            values.put("head_max", head_max);
            values.put("body_min", body_min);
            values.put("body_max", body_max);

            if(normExists(id))
                database.update("norms", values, "id=?", new String[]{id});
            else
                database.insert("norms", null, values);

            values.clear();
        } catch (SQLiteException ex) {
            Log.e(getClass().getSimpleName(), "Could not execute the query");
        }
    }

    /**
     * Upserts one norms_groups row by id, using existsGroup to choose update or insert. As in
     * saveNorm, a SQLite error is logged and does not abort the surrounding transaction.
     */
    private void saveNormsGroup(String id,
                                String name,
                                String description,
                                String lang,
                                String date_edit,
                                int version) {
        ContentValues values = new ContentValues();
        try {
            values.put("id", id);
            values.put("name", name);
            values.put("description", description);
            values.put("lang", lang);
            values.put("date_edit", date_edit);
            // Only the group whose id is exactly the string "1" gets is_main = 1; every other id
            // gets 0. The id must be non-null, and syncNorms passes JSONObject.getString results,
            // which never are.
            values.put("is_main",id.equals("1")?1:0);
            values.put("version", version);

            if(existsGroup(id))
                database.update("norms_groups", values, "id=?", new String[]{id});
            else
                database.insert("norms_groups", null, values);

            values.clear();
        } catch (SQLiteException ex) {
            Log.e(getClass().getSimpleName(), "Could not execute the query");
        }
    }

    /**
     * True when a norms row with this id exists; a query error also yields false, so saveNorm then
     * inserts.
     */
    private Boolean normExists(String id) {
        Cursor cursor = null;
        try {
            cursor = database.rawQuery("select id from norms where id=?", new String[]{id});
            if (cursor != null)
                return cursor.moveToFirst();
        } catch (SQLiteException ex) {
            Log.e(getClass().getSimpleName(), "Could not open the query");
        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }
        return false;
    }

    /**
     * Same cutoff query as getLastEditGroups, but over norms, feeding last_edit_norms. The two
     * tables keep separate cutoffs, so editing a group does not move the norms cutoff.
     */
    private String getLastEditNorms() {
        String result = "";
        Cursor cursor = null;
        try {
            cursor = database.rawQuery("select " +
                    " replace(coalesce(max(date_edit),'2016-01-01'),' ','%20') date_edit" +
                    " from " + "norms", null);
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
     * Sends a GET request to get_norms.php with the account, device id, app variant, API version 3
     * and both cutoffs as query parameters, and returns the body as one string. Lines are joined
     * without separators. Any exception, whether network, HTTP status or malformed URL, is printed
     * and yields the empty string. syncNorms then fails to parse that empty string as JSON, so
     * nothing is written.
     */
    private String fetchNorms() {
        String result = "";

        StringBuilder sb = null;
        try {
            String storedUrl = AppUtils.getApiUrl(context) + "get_norms.php";
            String params = "account=" + AppUtils.getAccount(context);
            params += "&code=" + AppUtils.getAndroidId(context);
            params += "&version=" + AppUtils.getAppVariant();
            params += "&api_version=3";
            // Both cutoff queries run against the database field here, so it must already be open.
            params += "&last_edit_groups=" + getLastEditGroups();
            params += "&last_edit_norms=" + getLastEditNorms();

            String url = storedUrl + "?" + params;

            URL u = new URL(url);
            HttpsURLConnection httpRequestObj = (HttpsURLConnection) u.openConnection();

            httpRequestObj.setRequestMethod("GET");
            // The read timeout is 10 seconds. The connect timeout comes from AppUtils.shortDelay.
            httpRequestObj.setReadTimeout(10000);
            httpRequestObj.setConnectTimeout(AppUtils.shortDelay);
            httpRequestObj.connect();

            InputStream objInStream = httpRequestObj.getInputStream();
            sb = new StringBuilder();
            BufferedReader objBuff = new BufferedReader(new InputStreamReader(objInStream));
            String data = "";
            while ((data = objBuff.readLine()) != null) {
                sb.append(data);
            }
            objBuff.close();
            result = sb.toString();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Deletes by id. An id with no matching row deletes nothing and is not treated as an error.
     * Norms whose id_groups points at this group are not touched here.
     */
    private void deleteNormsGroup(String norm_group_id) {
        try {
            database.delete("norms_groups", "id=?", new String[]{norm_group_id});
            Log.d(tag, "delete " + "norms_groups");
        } catch (SQLiteException ex) {
            Log.e(getClass().getSimpleName(), "Could not execute the query");
        }
    }

    private void deleteNorm(String norm_id) {
        try {
            database.delete("norms", "id=?", new String[]{norm_id});
            Log.d(tag, "delete " + "norms");
        } catch (SQLiteException ex) {
            Log.e(getClass().getSimpleName(), "Could not execute the query");
        }
    }

    /**
     * Applies one download in a single transaction: all groups first, then all norms. The response
     * must be an object with the arrays norms_groups and norms. Each element whose del is "1" is
     * deleted by id, and any other element is upserted. A missing key or wrong type throws
     * JSONException, which skips setTransactionSuccessful, so every change from this run is rolled
     * back.
     */
    public void syncNorms(Context context) {
        this.context = context;
        dbHelper = new BabyDatabase(this.context);
        dbHelper.open();
        database = dbHelper.db;

        // The download finishes before the transaction begins, so no transaction is held open
        // while waiting on the network.
        String tmp = fetchNorms();

        database.beginTransaction();

        try {
            JSONObject jsObj = new JSONObject(tmp);

            JSONArray jNormsGroupsArray = jsObj.getJSONArray("norms_groups");
            for (int i = 0; i < jNormsGroupsArray.length(); i++) {
                JSONObject jObj = jNormsGroupsArray.getJSONObject(i);
                // del is compared as a string: "1" deletes the record, and any other value, such
                // as "0", saves it.
                if (jObj.getString("del").equals("1"))
                    deleteNormsGroup(jObj.getString("id"));
                else
                    saveNormsGroup(
                            jObj.getString("id"),
                            jObj.getString("name"),
                            jObj.getString("description"),
                            jObj.getString("lang"),
                            jObj.getString("date_edit"),
                            jObj.getInt("version"));
            }

            JSONArray jNormsArray = jsObj.getJSONArray("norms");
            for (int i = 0; i < jNormsArray.length(); i++) {
                JSONObject jObj = jNormsArray.getJSONObject(i);
                if (jObj.getString("del").equals("1"))
                    deleteNorm(jObj.getString("id"));
                else
                    saveNorm(
                            jObj.getString("id"),
                            jObj.getString("id_groups"),
                            jObj.getInt("month"),
                            jObj.getString("date_edit"),
                            jObj.getInt("version"),
                            jObj.getInt("sex_"),
                            jObj.getDouble("rost_min"),
                            jObj.getDouble("rost_max"),
                            jObj.getDouble("ves_min"),
                            jObj.getDouble("ves_max"),
                            jObj.getDouble("head_min"),
                            jObj.getDouble("head_max"),
                            jObj.getDouble("body_min"),
                            jObj.getDouble("body_max"));
            }

            database.setTransactionSuccessful();
        } catch (JSONException e) {
            e.printStackTrace();
        } finally {
            // endTransaction commits only if setTransactionSuccessful was reached; otherwise it
            // rolls back. It runs in finally so that the transaction is closed before the database
            // is.
            database.endTransaction();
        }
        database.close();
        dbHelper.close();
    }

}
