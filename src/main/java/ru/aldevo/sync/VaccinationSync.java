/*
 * Uploads the user's vaccination entries that have a planned or actual date but no date_edit to
 * the server's reg_vaccination endpoint. Each entry is then stamped with the date_edit the server
 * returns. Pending rows come from joining the vaccination catalogue, the user's entries and the
 * children table, and only non-deleted catalogue entries count. sync sets the context, loads the
 * pending list and uploads the entries one at a time, and each database step opens and closes its
 * own helper. An entry whose upload fails stays pending.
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
import ru.aldevo.model.DoctorItem;
import ru.aldevo.util.AppUtils;

public class VaccinationSync {
	/**
	 * Set by sync and read by every other method, so sync must be called first.
	 */
	private Context context;
	
	private ArrayList<DoctorItem> loadUnsyncedVaccinations() {
		ArrayList<DoctorItem> list = new ArrayList<DoctorItem>();
		
		BabyDatabase dbHelper = new BabyDatabase(context);
		dbHelper.open();
		SQLiteDatabase database = dbHelper.db;
		
		Cursor cursor = null;
		
		try {
			
			// An entry is pending when date_edit is null and date_plan or date_fact is non-empty.
			// For example, a date_plan with a null date_fact qualifies, while both null or empty
			// does not. vu.* supplies id_vacc, id_children, the dates and date_edit.
			cursor = database.rawQuery(
					"select v.name, v.tip, v.age, v.days, v.lang, vu.*, c.id_server as id_children_server from "+
							"vaccinations v join "+
							"vaccinations_users vu on v.id=vu.id_vacc join "+
							"children c on c.id=vu.id_children "+
							"where v.del=0 and vu.date_edit is null and "+
							"((coalesce(vu.date_plan,'')<>'') or (coalesce(vu.date_fact,'')<>''))",
					null);
			
			
			if (cursor != null) {
				if (cursor.moveToFirst()) {
					do {
						DoctorItem m = new DoctorItem(
							/*id_vacc*/                cursor.getInt(cursor.getColumnIndex("id_vacc")),
							/*name*/                   cursor.getString(cursor.getColumnIndex("name")),
							/*tip*/                    cursor.getString(cursor.getColumnIndex("tip")),
							/*age*/                    cursor.getString(cursor.getColumnIndex("age")),
							/*days*/                   cursor.getInt(cursor.getColumnIndex("days")),
							/*date_plan*/              cursor.getString(cursor.getColumnIndex("date_plan")),
							/*date_fact*/              cursor.getString(cursor.getColumnIndex("date_fact")),
							/*del*/                    cursor.getInt(cursor.getColumnIndex("del")),
							/*date_edit*/              cursor.getString(cursor.getColumnIndex("date_edit")),
							/*lang*/                   cursor.getString(cursor.getColumnIndex("lang")),
							cursor.getInt(cursor.getColumnIndex("id_children")),
							cursor.getInt(cursor.getColumnIndex("id_children_server"))
						);
						
						list.add(m);
					} while (cursor.moveToNext());
					
				}
			}
		} catch (SQLiteException e) {
			Log.e(getClass().getSimpleName(), "Could not execute the query");
		} finally {
			if (cursor != null && !cursor.isClosed()) {
				cursor.close();
			}
			
			// Closed in finally so the database is released even when the query fails.
			database.close();
			dbHelper.close();
		}
		
		return list;
	}
	
	/**
	 * Entries are keyed by the pair of vaccination id and local child id, both read from the
	 * server reply, so the reply must echo the id_children that was sent.
	 */
	private void markSynced(String id_vacc, String id_children, String date_edit) {
		ContentValues cv = new ContentValues();
		
		BabyDatabase dbHelper = new BabyDatabase(context);
		dbHelper.open();
		SQLiteDatabase database = dbHelper.db;
		
		try {
			cv.put("date_edit", date_edit);
			
			// Only date_edit changes; once it is set, the entry drops out of the pending query.
			database.update("vaccinations_users", cv, "id_vacc=? and id_children=?", new String[] { id_vacc, id_children });
			
			cv.clear();
		} catch (SQLiteException e) {
			Log.e(getClass().getSimpleName(), "Could not create or Open the database");
		} finally {
			database.close();
			dbHelper.close();
		}
	}
	
	private void uploadVaccination(DoctorItem m) {
		// Both the local and the server child id are sent; the local one comes back in the reply
		// for markSynced. A null date is appended as the text null.
		String query = "account=" + AppUtils.getAccount(context);
		query += "&code=" + AppUtils.getAndroidId(context);
		query += "&id_vaccination=" + m.id;
		query += "&id_children="+m.idChildren;
		query += "&id_children_server="+m.idChildrenServer;
		query += "&date_plan=" + m.datePlan;
		query += "&date_fact=" + m.dateFact;
		query += "&del=" + m.del;
		query += "&date_edit=" + m.dateEdit;
		
		// Spaces become %20; no other character of the unencoded values is escaped.
		query = query.replace(" ", "%20");
		
		try {
			String route = "reg_vaccination.php?";
			
			URL url = new URL(AppUtils.getApiUrl(context) + route + query);
			
			HttpsURLConnection connection = (HttpsURLConnection) url.openConnection();
			connection.setConnectTimeout(AppUtils.shortDelay);
			// doOutput turns the request into a POST, but the body stays empty.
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
			
			// An empty reply or a missing key (JSONException, caught below) leaves the entry
			// pending for the next sync.
			if (!json.equals(""))
			{
				JSONObject jo = new JSONObject(json);
				
				markSynced(jo.getString("id_vaccination"), jo.getString("id_children"), jo.getString("date_edit"));
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	public void sync(Context context) {
		this.context = context;
		ArrayList<DoctorItem> list = loadUnsyncedVaccinations();
		
		// Uploads run one after another and each blocks on the network, so this must run off the
		// main thread.
		for (int i = 0; i < list.size(); i++) {
			DoctorItem m = list.get(i);
			uploadVaccination(m);
		}
	}
}
