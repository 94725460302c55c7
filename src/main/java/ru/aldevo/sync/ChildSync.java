/*
 * Uploads local child records that the server has not yet confirmed and stores the server's reply
 * in the local database. sync stores the context, then getUnsyncedChildren loads the children rows
 * whose date_edit is null, and uploadChild sends each one as query parameters to reg_baby.php. A
 * non-empty JSON reply goes to markChildSynced, which writes id_server and date_edit onto the row
 * and so takes it out of the next sync's selection. Each helper opens and closes its own database
 * connection.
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
import java.util.ArrayList;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONObject;

import ru.aldevo.database.BabyDatabase;
import ru.aldevo.model.Note;
import ru.aldevo.util.AppUtils;

public class ChildSync {
    private Context context;

    // Children not yet confirmed by the server have no date_edit
    private ArrayList<Note> getUnsyncedChildren() {
        ArrayList<Note> list = new ArrayList<Note>();
        BabyDatabase dbHelper = new BabyDatabase(context);
        dbHelper.open();
        SQLiteDatabase db = dbHelper.db;
        Cursor cursor = null;
        String sql;
        try {
            sql = "select * from " + "children" + " " + "where date_edit is null";
            cursor = db.rawQuery(sql, null);
            if (cursor != null && cursor.moveToFirst()) {
                do {
                    Note item = new Note();
                    item.setId(cursor.getInt(cursor.getColumnIndex("id")));
                    item.setName(cursor.getString(cursor.getColumnIndex("name")));
                    item.setBirthday(cursor.getString(cursor.getColumnIndex("birthday")));
                    item.setSex(cursor.getInt(cursor.getColumnIndex("sex")));
                    item.setPhoto(cursor.getString(cursor.getColumnIndex("photo")));
                    item.setDateEdit(cursor.getString(cursor.getColumnIndex("date_edit")));
                    item.setIdServer(cursor.getInt(cursor.getColumnIndex("id_server")));
                    item.setMain(cursor.getInt(cursor.getColumnIndex("is_main")));
                    item.setDel(cursor.getInt(cursor.getColumnIndex("del")));
                    list.add(item);
                } while (cursor.moveToNext());
            }
        } catch (SQLiteException e) {
            // On a query error the list holds only the rows read so far, possibly none, and sync
            // uploads just those.
            Log.e(getClass().getSimpleName(), "Could not execute the query");
        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
            // Closing here releases the connection before any network upload starts.
            db.close();
            dbHelper.close();
        }
        return list;
    }

    private void markChildSynced(String id, String id_server, String date_edit) {
        ContentValues values=new ContentValues();
        BabyDatabase dbHelper=new BabyDatabase(context);
        dbHelper.open();
        SQLiteDatabase database=dbHelper.db;
        try {
            values.put("id_server", id_server);
            values.put("date_edit", date_edit);

            // The row updated is the one whose local id equals the id field of the reply, and if
            // no row matches, nothing changes.
            database.update("children", values, "id=?", new String[]{id});
            values.clear();
        } catch (SQLiteException e) {
            Log.e(getClass().getSimpleName(), "Could not create or Open the database");
        } finally {
            database.close();
            dbHelper.close();
        }
    }

    private void uploadChild(Note item) {
        String param="account="+AppUtils.getAccount(context);
        param=param+"&code="+AppUtils.getAndroidId(context);

        // Only name goes through urlEncode, and the other fields are appended exactly as they were
        // read from the row.
        param = param + "&id=" + item.getId();
        param = param + "&name=" + AppUtils.urlEncode(item.getName());
        param = param + "&birthday=" + item.getBirthday();
        param = param + "&sex=" + item.getSex();
        param = param + "&del=" + item.getDel();
        param = param + "&id_server=" + item.getIdServer();
        // Spaces in fields that bypassed encoding are escaped here. For example, a birthday
        // "2020-01-05 10:00" becomes "2020-01-05%2010:00".
        param=param.replace(" ","%20");

        try {
            URL url = new URL(AppUtils.getApiUrl(context)+"reg_baby.php?" + param);
            HttpsURLConnection conn = (HttpsURLConnection) url.openConnection();
            conn.setConnectTimeout(AppUtils.shortDelay);
            conn.setDoOutput(true);

            OutputStreamWriter writer=new OutputStreamWriter(conn.getOutputStream());
            writer.flush();

            BufferedReader in=new BufferedReader(new InputStreamReader(conn.getInputStream()));
            StringBuilder sb=new StringBuilder();
            String line=null;

            while ((line=in.readLine())!=null){
                sb.append(line);
                System.out.println(line);
            }
            writer.close();
            in.close();
            String jsonStr=sb.toString();
            // An empty reply leaves date_edit null, so the child is selected and sent again on the
            // next sync.
            if(!jsonStr.equals("")) {
                JSONObject json = new JSONObject(jsonStr);
                String id=json.getString("id");
                String id_server=json.getString("id_server");
                String date_edit=json.getString("date_edit");
                this.markChildSynced(id,id_server,date_edit);
            }
        } catch (Exception e){
            // Any failure for one child, whether from the network or a missing key in the reply,
            // is printed, and the loop moves on to the next child.
            e.printStackTrace();
        }
    }
    /**
     * Must run off the main thread, because each upload performs network I/O synchronously. It
     * also sets the context that every helper reads.
     */
    public void sync (Context c) {
        context=c;
        ArrayList<Note> items=getUnsyncedChildren();
        for (int i=0;i<items.size();i++){
            uploadChild(items.get(i));
        }
    }
}
