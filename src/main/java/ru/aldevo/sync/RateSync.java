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
import ru.aldevo.util.AppUtils;

/**
 * Pushes the growth measurements the server has not confirmed (date_edit null, deleted ones
 * included) and stores the server id and edit date it returns for each one.
 */
public class RateSync {
	private Context context;

	/**
	 * Each unsynced row as the query string reg_rate.php takes; id_children is the child's server
	 * id from the join.
	 */
	private ArrayList<String> loadUnsyncedRates() {
		ArrayList<String> list = new ArrayList<String>();
		BabyDatabase dbHelper = new BabyDatabase(context);
		dbHelper.open();
		SQLiteDatabase database = dbHelper.db;
		Cursor cursor = null;
		try {
			cursor = database.rawQuery("select r.id, coalesce(r.data,'') as data, r.rost, r.ves, r.head, r.body, r.del, " +
					"r.date_edit, coalesce(r.id_server,0) as id_server, c.id_server as id_children " +
					"from rates r join children c on c.id=r.id_children where r.date_edit is null", null);
			while (cursor.moveToNext()) {
				String query = "";
				for (String column : cursor.getColumnNames()) {
					query += "&" + column + "=" + cursor.getString(cursor.getColumnIndex(column));
				}
				list.add(query);
			}
		} catch (SQLiteException e) {
			Log.e(getClass().getSimpleName(), "Could not open the query");
		} finally {
			if (cursor != null && !cursor.isClosed()) {
				cursor.close();
			}
			database.close();
			dbHelper.close();
		}
		return list;
	}

	private void markSynced(String id, String idServer, String dateEdit) {
		ContentValues cv = new ContentValues();
		BabyDatabase dbHelper = new BabyDatabase(context);
		dbHelper.open();
		SQLiteDatabase database = dbHelper.db;
		try {
			cv.put("id_server", idServer);
			cv.put("date_edit", dateEdit);
			database.update("rates", cv, "id=?", new String[] { id });
		} catch (SQLiteException e) {
			Log.e(getClass().getSimpleName(), "Could not execute the query");
		} finally {
			database.close();
			dbHelper.close();
		}
	}

	/**
	 * An empty reply or any failure leaves date_edit null, so the row is sent again next time.
	 */
	private void uploadRate(String rate) {
		String query = "account=" + AppUtils.getAccount(context) + "&code=" + AppUtils.getAndroidId(context) + rate;
		query = query.replace(" ", "%20");
		try {
			URL url = new URL(AppUtils.getApiUrl(context) + "reg_rate.php?" + query);
			HttpsURLConnection connection = (HttpsURLConnection) url.openConnection();
			connection.setConnectTimeout(AppUtils.shortDelay);
			connection.setDoOutput(true);
			OutputStreamWriter wr = new OutputStreamWriter(connection.getOutputStream());
			wr.flush();
			BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream()));
			StringBuilder sb = new StringBuilder();
			String line;
			while ((line = reader.readLine()) != null) {
				sb.append(line);
			}
			wr.close();
			reader.close();
			String json = sb.toString();
			if (!json.equals("")) {
				JSONObject jo = new JSONObject(json);
				markSynced(jo.getString("id"), jo.getString("id_server"), jo.getString("date_edit"));
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Network I/O runs on the calling thread, so this must not be called on the main thread.
	 */
	public void syncRates(Context context) {
		this.context = context;
		for (String rate : loadUnsyncedRates()) {
			uploadRate(rate);
		}
	}
}
