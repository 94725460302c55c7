/*
 * Uploads teeth records that have no date_edit to the server's reg_tooth endpoint, one request per
 * record. The server's id and date_edit are then written back into each record. sync sets the
 * context, collects the pending records, then uploads them in order. Each database step opens and
 * closes its own helper. A record counts as sent once date_edit is set, so a record whose upload
 * fails stays pending for the next run.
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
import ru.aldevo.model.TeethRecord;
import ru.aldevo.util.AppUtils;

public class TeethSync {
	/**
	 * Set by sync and read by every other method, so sync must be the entry point.
	 */
	private Context context;
	
	private ArrayList<TeethRecord> loadUnsyncedTeeth() {
		ArrayList<TeethRecord> list = new ArrayList<TeethRecord>();
		
		BabyDatabase dbHelper = new BabyDatabase(context);
		dbHelper.open();
		SQLiteDatabase database = dbHelper.db;
		
		Cursor cursor = null;
		
		try {
			// A null date_edit marks a record as unsent. Deleted rows are included and carry their
			// del flag, so deletions reach the server too. A null date becomes an empty string,
			// and the child's server id is used in place of its local id.
			cursor = database.rawQuery("select n.*, coalesce(n.date,'') as dt, c.id_server as id_children_server from teeth n join children c on c.id=n.id_children where n.date_edit is null", null);
				
			if (cursor != null) {
				if (cursor.moveToFirst()) {
					do {
						TeethRecord t = new TeethRecord(cursor.getString(cursor.getColumnIndex("id")),
							cursor.getString(cursor.getColumnIndex("dt")),
							cursor.getString(cursor.getColumnIndex("description")),
							cursor.getInt(cursor.getColumnIndex("del")),
							cursor.getString(cursor.getColumnIndex("date_edit")),
							cursor.getInt(cursor.getColumnIndex("id_children_server")),
							cursor.getInt(cursor.getColumnIndex("id_server")),
							""
						);
						
						list.add(t);
					} while (cursor.moveToNext());
				}
			}
		} catch (SQLiteException e) {
			Log.e(getClass().getSimpleName(), "Could not open the query");
		}
		finally {
			if (cursor != null && !cursor.isClosed()) {
				cursor.close();
			}
			// Closed in finally so the database is released even when the query fails; the records
			// read so far are still returned.
			database.close();
			dbHelper.close();
		}
		
		return list;
	}
	
	/**
	 * Sets the server id and edit date on the local row; after this the row no longer matches the
	 * pending query.
	 */
	private void markSynced(String id, String id_server, String date_edit) {
		ContentValues cv = new ContentValues();

		BabyDatabase dbHelper = new BabyDatabase(context);
		dbHelper.open();
		SQLiteDatabase database = dbHelper.db;
		
		try {
			cv.put("id_server", id_server);
			cv.put("date_edit", date_edit);
			
			// The id comes from the server reply, so the server must return the local id for the
			// update to hit a row.
			database.update("teeth", cv, "id=?", new String[] { id });
			
			cv.clear();
		} catch (SQLiteException e) {
			Log.e(getClass().getSimpleName(), "Could not execute the query");
		}
		finally {
			database.close();
			dbHelper.close();
		}
	}
	
	private void uploadTooth(TeethRecord t) {
		String query = "account="+AppUtils.getAccount(context);
		query += "&code="+AppUtils.getAndroidId(context);
		query += "&id="+t.id;
		query += "&description="+AppUtils.urlEncode(t.description);
		query += "&date="+t.date;
		query += "&del="+t.del;
		query += "&date_edit="+t.dateEdit;
		query += "&id_children="+t.idChildren;
		query += "&id_server="+t.idServer;
		
		// Only spaces are escaped in the unencoded fields such as date and date_edit; description
		// was already URL-encoded.
		query = query.replace(" ", "%20");
		
		try {
			String route = "reg_tooth.php?";
			
			
			URL url = new URL(AppUtils.getApiUrl(context)+route+query);

			HttpsURLConnection connection = (HttpsURLConnection) url.openConnection();
			connection.setConnectTimeout(AppUtils.shortDelay);
			connection.setDoOutput(true);

			OutputStreamWriter wr = new OutputStreamWriter(connection.getOutputStream());
			wr.flush();

			BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream()));
			StringBuffer sb = new StringBuffer();
			String line;

			while ((line = reader.readLine()) != null) {
					sb.append(line);
					System.out.println(line);
			}
			wr.close();
			reader.close();

			String json = sb.toString();
			
			// An empty reply leaves the record pending. A reply missing any of the three keys
			// throws JSONException, which is caught below with the same result.
			if (!json.equals(""))
			{
				JSONObject jo = new JSONObject(json);

				markSynced(jo.getString("id"), jo.getString("id_server"), jo.getString("date_edit"));
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	public void sync(Context context) {
		this.context = context;
		ArrayList<TeethRecord> list = loadUnsyncedTeeth();
		
		// Each upload blocks on its network call in turn, so a slow server delays all later
		// records.
		for (int i = 0; i < list.size(); i++) {
			TeethRecord t = list.get(i);
			uploadTooth(t);
		}
	}
}
