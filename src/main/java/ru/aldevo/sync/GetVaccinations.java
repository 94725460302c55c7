/*
 * Downloads vaccination definitions and per-child vaccination records from the server and merges
 * them into the local database. sync opens one database connection held in fields that the helpers
 * share, so the helpers work only between that open and the close in its finally block.
 * downloadVaccinations reads the newest local date_edit of both tables before building the
 * request. sync then applies the vaccinations array and the vaccinations_users array in that
 * order: rows flagged with del "1" are deleted, and the others are inserted or updated. Child ids
 * in the user records are translated from server ids to local ids before being stored.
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

public class GetVaccinations {
    /**
     * Tag for the debug logs of inserts, updates and deletes.
     */
    private String tag="GetVaccinations";
    /**
     * Set by sync and closed at its end, so a helper called outside sync would find it null or
     * closed.
     */
    private SQLiteDatabase database;
    private BabyDatabase dbHelper;
    private Context context;
    public void sync (Context c){
        context=c;
        dbHelper=new BabyDatabase(context);
        dbHelper.open();
        database=dbHelper.db;

        // The database must be open before this call, because the request includes the last edit
        // dates read from it.
        String jsonStr = downloadVaccinations();
        try {
            // A failed download returns "", which this constructor rejects with JSONException, so
            // nothing is applied and the finally block still closes the database.
            JSONObject json = new JSONObject(jsonStr);

            // No transaction wraps the loops, so if a later key or value is missing, the rows
            // already written stay in the database.
            JSONArray arr = json.getJSONArray("vaccinations");
            for (int i = 0; i < arr.length(); i++) {
                JSONObject item = arr.getJSONObject(i);
                String id = item.getString("id");
                if (item.getString("del").equals("1")) {
                    deleteVaccination(id);
                } else {
                    // getInt throws when days or version is not a number, which ends the whole
                    // run.
                    saveVaccination(id, item.getString("name"), item.getString("age"), item.getString("tip"),
                            item.getInt("days"), item.getString("lang"), item.getString("date_edit"), item.getInt("version"));
                }
            }
            JSONArray arr_users = json.getJSONArray("vaccinations_users");
            for (int i = 0; i < arr_users.length(); i++) {
                JSONObject item = arr_users.getJSONObject(i);
                String id_vacc = item.getString("id_vaccination");
                // The server sends its own child id; map it to the local one
                String id_children = findChildId(item.getString("id_children"));
                if (item.getString("del").equals("1")) {
                    deleteVaccinationUser(id_vacc, id_children);
                } else {
                    // Records whose vaccination id is empty, or whose child has no local row, are
                    // skipped.
                    if (!id_vacc.equals("") & !id_children.equals("")) {
                        saveVaccinationUser(id_vacc, id_children, item.getString("date_plan"), item.getString("date_fact"), item.getString("date_edit"));
                    }
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        } finally {
            database.close();
            dbHelper.close();
        }

    }
    /**
     * Returns the first local id whose id_server matches, or "" when none matches or the query
     * fails.
     */
    private String findChildId (String id_server){
        String id="";
        Cursor cr=null;
        try {
            cr = database.rawQuery("select id from children where id_server=?", new String[]{id_server});
            if (cr != null && cr.moveToFirst()) {
                int ind = cr.getColumnIndex("id");
                id = cr.getString(ind);
            }
        } catch (SQLiteException e) {
            Log.e(getClass().getSimpleName(), "Could not open query");
        } finally {
            if (cr != null && !cr.isClosed()) {
                cr.close();
            }
        }
        return  id;
    }
    // Latest local edit date with spaces already encoded for the request URL
    private String getLastVaccinationEdit() {
        String date = "";
        Cursor cr=null;
        try {
            // max over an empty table is null, so coalesce supplies 2016-01-01. A stored
            // "2017-03-02 10:15:00" comes back as "2017-03-02%2010:15:00".
            cr = database.rawQuery("select replace(coalesce(max(date_edit),'2016-01-01'),' ','%20') date_edit from " + "vaccinations", null);
            if (cr != null && cr.moveToFirst()) {
                int ind = cr.getColumnIndex("date_edit");
                date = cr.getString(ind);
            }
        } catch (SQLiteException e) {
            Log.e(getClass().getSimpleName(), "Could not execute the query");
        } finally {
            if (cr != null && !cr.isClosed()) {
                cr.close();
            }
        }

        return date;
    }


    private String downloadVaccinations(){
        String result = "";
        try{
            // Both last edit dates go into the query as last_edit and last_edit_user, alongside
            // the account, device code, app variant, country and locale.
            String req=AppUtils.getApiUrl(context)+"get_vaccinations.php?account=" + AppUtils.getAccount(context) + "&code=" + AppUtils.getAndroidId(context) + "&last_edit=" + getLastVaccinationEdit()+ "&version=" + AppUtils.getAppVariant()+"&country="+AppUtils.country+"&locale="+AppUtils.language+"&last_edit_user="+getLastVaccinationUserEdit();
            URL url = new URL(req);
            HttpsURLConnection urlConnection = (HttpsURLConnection) url.openConnection();
            urlConnection.setRequestMethod("GET");
            urlConnection.setReadTimeout(10000);
            urlConnection.setConnectTimeout(AppUtils.shortDelay);
            urlConnection.connect();

            InputStream in = urlConnection.getInputStream();

            StringBuffer sb = new StringBuffer();
            BufferedReader rd = new BufferedReader(new InputStreamReader(in));
            String line;

            while ((line = rd.readLine()) != null) {
                sb.append(line);
            }
            rd.close();
            // The body is returned without line breaks, since readLine drops them, and this does
            // not affect JSON parsing.
            return sb.toString();

        } catch (Exception e){
            e.printStackTrace();
        }
        // Reached only after an exception, so callers see "" for any network failure.
        return result;
    }

    /**
     * Inserts or updates by the server's id, which is stored as the local id so that later updates
     * and deletes from the server find the same row.
     */
    private void saveVaccination(String id, String name, String age, String tip,int days, String lang, String date_edit, int version){
        ContentValues values=new ContentValues();
        try {
            values.put("id", id);
            values.put("name", name);
            values.put("age", age);
            values.put("tip", tip);
            values.put("days", days);
            values.put("lang", lang);
            values.put("date_edit", date_edit);
            values.put("version", version);

            if (vaccinationExists(id)){
                database.update("vaccinations", values, "id=?", new String[]{id});
            } else {
                database.insert("vaccinations", null, values);
            }
            values.clear();
        } catch (SQLiteException e) {
            Log.e(getClass().getSimpleName(), "Could not execute the query");
        }
    }

    private String getLastVaccinationUserEdit() {
        String date = "";
        Cursor cr=null;
        try {
            cr = database.rawQuery("select replace(coalesce(max(date_edit),'2016-01-01'),' ','%20') date_edit from " + "vaccinations_users", null);
            if (cr != null && cr.moveToFirst()) {
                int ind = cr.getColumnIndex("date_edit");
                date = cr.getString(ind);
            }
        } catch (SQLiteException e) {
            Log.e(getClass().getSimpleName(), "Could not open query");
        } finally {
            if (cr != null && !cr.isClosed()) {
                cr.close();
            }
        }

        return date;
    }


    private void saveVaccinationUser(String id_vacc, String id_children, String date_plan, String date_fact, String date_edit){
        // An empty child id would store a row attached to no child, so the method returns without
        // writing.
        if (AppUtils.firstNonNull(id_children,"").equals("")){
            return;
        }
        try {
            ContentValues values = new ContentValues();
            values.put("id_vacc", id_vacc);
            values.put("id_children", id_children);
            // org.json's getString turns a JSON null into the text "null", which is mapped back to
            // SQL NULL here.
            values.put("date_plan", date_plan.equals("null")?null:date_plan);
            values.put("date_fact", date_fact.equals("null")?null:date_fact);
            values.put("date_edit", date_edit);
            // A record is identified by the pair of vaccination id and child id, not by its own id
            // column.
            if (hasVaccinationUser(id_vacc, id_children)) {
                Log.d(tag,"update id_vaccination="+id_vacc);
                database.update("vaccinations_users", values, "id_vacc=? and id_children=?", new String[]{id_vacc, id_children});
            } else {
                Log.d(tag,"insert id_vaccination="+id_vacc);
                database.insert("vaccinations_users", null, values);
            }
        values.clear();
    }catch (SQLiteException e) {
            Log.e(getClass().getSimpleName(), "Could not execute the query");
        }
    }

    /**
     * True when at least one row has this id. A query error also yields false, which makes
     * saveVaccination insert.
     */
    private Boolean vaccinationExists (String id){
        Boolean exists=false;
        Cursor cr=null;
        try {
            String sql="select id from " + "vaccinations" + " where id=?";
            cr = database.rawQuery(sql, new String[]{id});
            if (cr != null) {
                if (cr.moveToFirst()){
                    exists = cr.moveToFirst();
                }
            }

        } catch (SQLiteException e) {
            Log.e(getClass().getSimpleName(), "Could not open the query");
        } finally {
            if (cr != null && !cr.isClosed()) {
                cr.close();
            }
        }
        return exists;
    }
    /**
     * The same check keyed on the pair of vaccination id and child id, used by saveVaccinationUser
     * to choose between update and insert.
     */
    private Boolean hasVaccinationUser(String id, String id_child) {
        Boolean exists=false;
        Cursor cr=null;
        try {
            cr = database.rawQuery("select id from " + "vaccinations_users" + " where id_vacc=? and id_children=?", new String[]{id, id_child});
            if (cr != null) {
                if (cr.moveToFirst()) {
                    exists=cr.moveToFirst();
                }
            }
        } catch (SQLiteException e) {
            Log.e(getClass().getSimpleName(), "Could not open the query");
        }finally {
            if (cr != null && !cr.isClosed()) {
                cr.close();
            }
        }
        return exists;
    }
    private void deleteVaccination(String id) {
        try{
            // Deleting an id that is not stored removes zero rows and raises no error.
            database.delete("vaccinations","id=?",new String[]{id});
            Log.d(tag,"delete "+"vaccinations");
        }catch (SQLiteException e){
            Log.e(getClass().getSimpleName(), "Could not execute the query");
        }
    }
    private void deleteVaccinationUser(String id, String id_children) {
        try{
            // Removes the record for one pair of vaccination and child, while other children's
            // records for the same vaccination stay.
            database.delete("vaccinations_users","id_vacc=? and id_children=?",new String[]{id, id_children});
            Log.d(tag,"delete "+"vaccinations_users");
        }catch (SQLiteException e){
            Log.e(getClass().getSimpleName(), "Could not execute the query");
        }
    }

}
