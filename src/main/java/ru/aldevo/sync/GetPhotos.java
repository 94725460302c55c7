/*
 * Downloads the photo records changed on the server since the newest local edit date and upserts
 * them into the local photos table. sync opens the database and sets the shared db field, which
 * every private helper reads, so they work only while sync runs. Each record's server child id is
 * translated to a local child id, and records without a matching child are skipped. All writes
 * share one transaction, so a network or JSON failure rolls back every photo of that run.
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

public class GetPhotos {

    private String tag = "GetPhotos";
    /**
     * Set only by sync; the helpers below would hit a null db if called before it.
     */
    private SQLiteDatabase db;
    private BabyDatabase helper;

    private Boolean photoExists(String idServer) {
        Cursor cursor = null;
        Boolean result = false;

        try {
            cursor = db.rawQuery("select id from photos where id_server = ?", new String[]{idServer});
            // True when at least one local photo has this server id; a query error leaves it
            // false, so savePhoto inserts.
            if (cursor != null && cursor.moveToFirst()) {
                result = cursor.moveToFirst();
            }
        } catch (SQLiteException e) {
            Log.e(getClass().getSimpleName(), "Could not create or Open the database");
        } finally {
            if (cursor != null && !cursor.isClosed()) cursor.close();
        }
        return result;
    }

    private String getLastEditDate() {
        Cursor cursor = null;
        String result = "";

        try {
            // Newest local edit, or a fixed start date when the table is empty, with spaces turned
            // into %20 so it can go straight into the URL query.
            cursor = db.rawQuery("select replace(coalesce(max(date_edit),'2016-01-01'),' ','%20') date_edit from "
                    + "photos", null);
            if (cursor != null && cursor.moveToFirst()) {
                result = cursor.getString(cursor.getColumnIndex("date_edit"));
            }
        } catch (SQLiteException e) {
            Log.e(getClass().getSimpleName(), "Could not open query");
        } finally {
            if (cursor != null && !cursor.isClosed()) cursor.close();
        }
        return result;
    }

    private void savePhoto(String data, String description, String del, String date_edit,
                           String id_children, String id_server, String is_main) {

        // An empty child id, which getChildId returns when no local child matches, means the photo
        // is not stored.
        if (AppUtils.firstNonNull(id_children, "").equals("")) return;

        try {
            ContentValues cv = new ContentValues();
            // The "data" column receives the server's "date" field, as passed by sync.
            cv.put("data", data);
            cv.put("description", description);
            cv.put("del", del);
            cv.put("date_edit", date_edit);
            cv.put("id_children", id_children);
            cv.put("id_server", id_server);
            cv.put("is_main", is_main);

            // Keyed on id_server, so downloading the same photo again updates the row instead of
            // duplicating it.
            if (photoExists(id_server)) {
                db.update("photos", cv, "id_server=?", new String[]{id_server});
                Log.d(tag, "update photos id_server=" + id_server + " and id_children=" + id_children);
            } else {
                db.insert("photos", null, cv);
                Log.d(tag, "insert photos id_server=" + id_server);
            }
            cv.clear();

        } catch (SQLiteException e) {
            Log.e(getClass().getSimpleName(), "Could not create or Open the database");
        }
    }

    /**
     * Maps a server child id to the local children.id, or "" when no such child exists locally.
     */
    private String getChildId (String id_server) {
        Cursor cursor = null;
        String result = "";

        try {
            cursor = db.rawQuery("select id from children where id_server=?", new String[]{id_server});
            if (cursor != null && cursor.moveToFirst()) {
                result = cursor.getString(cursor.getColumnIndex("id"));
            }
        } catch (SQLiteException e) {
            Log.e(getClass().getSimpleName(), "Could not open query");
        } finally {
            if (cursor != null && !cursor.isClosed()) cursor.close();
        }
        return result;
    }

    public void sync(Context ctx) {
        helper = new BabyDatabase(ctx);
        helper.open();
        db = helper.db;

        String urlParameters = "account=" + AppUtils.getAccount(ctx) +
                "&code=" + AppUtils.getAndroidId(ctx) +
                "&last_edit=" + getLastEditDate();

        // The transaction must start before any upsert so that all of them commit or roll back
        // together.
        db.beginTransaction();

        try {
            URL url = new URL(AppUtils.getApiUrl(ctx) + "get_photos.php?" + urlParameters);
            HttpsURLConnection con = (HttpsURLConnection) url.openConnection();
            con.setConnectTimeout(AppUtils.shortDelay);
            // Opening the output stream with doOutput set turns the request into a POST with an
            // empty body; the parameters travel in the query string.
            con.setDoOutput(true);
            OutputStreamWriter wr = new OutputStreamWriter(con.getOutputStream());
            wr.flush();

            BufferedReader reader = new BufferedReader(new InputStreamReader(con.getInputStream()));
            StringBuilder sb = new StringBuilder();
            String line;

            // Lines are joined without separators, which is harmless for JSON.
            while ((line = reader.readLine()) != null) {
                sb.append(line);
                System.out.println(line);
            }

            wr.close();
            reader.close();

            String result = sb.toString();
            // An empty reply stores nothing but still marks the transaction successful.
            if (!result.equals("")) {
                JSONArray array = new JSONArray(result);
                for (int i = 0; i < array.length(); i++) {
                    JSONObject obj = array.getJSONObject(i);

                    // The server's child id is translated here because photos reference local
                    // child ids.
                    String id_children = getChildId(obj.getString("id_children"));

                    // The server's photo "id" becomes id_server, the key photoExists checks.
                    savePhoto(
                            obj.getString("date"),
                            obj.getString("description"),
                            obj.getString("del"),
                            obj.getString("date_edit"),
                            id_children,
                            obj.getString("id"),
                            obj.getString("is_main")
                    );
                }
            }
            // Reached only if every record parsed and saved; otherwise endTransaction discards the
            // writes.
            db.setTransactionSuccessful();

        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            db.endTransaction();
        }
        // Closed after endTransaction, because closing inside an open transaction would lose its
        // outcome.
        db.close();
        helper.close();
    }

}
