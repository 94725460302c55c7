/*
 * Pulls measurement records for the current account from the server and merges them into the local
 * rates table. sync opens the database and stores the helper and connection in the shared fields
 * that the private query methods read. It asks the server only for records edited after the newest
 * local date_edit. It then upserts each returned JSON object by its server id inside one
 * transaction. The private methods work only after sync has set db.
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

public class GetRates {

	private SQLiteDatabase db;
	
	private BabyDatabase helper;
	private String logTag = "GetRates";
	
	/**
	 * Tells saveRate whether a local row already carries this server id, so it can choose between
	 * update and insert; a query error is logged and yields false, which leads to an insert.
	 */
	private Boolean hasRate(String id_server) {
		Boolean result = false;
		Cursor cursor = null;
		try {
			String sql = "select id from rates where id_server = ?";
			cursor = db.rawQuery(sql,new String[] { id_server });
			if(cursor!=null && cursor.moveToFirst())
				result = cursor.moveToFirst();
		} catch (SQLiteException e) {
			Log.e(getClass().getSimpleName(), "Could not create or Open the database");
		} finally {
			if (cursor!=null && !cursor.isClosed())
				cursor.close();
		}	
	    return result;
	}
	
	/**
	 * Returns the newest local date_edit with spaces turned into %20 so it can sit in the URL
	 * query, falling back to the fixed start value when the table is empty; on a query error it
	 * returns an empty string, so the request goes out with an empty last_edit.
	 */
	private String lastEditDate() {
		Cursor cursor = null;
		String result = "";
		 try
		 {
		     cursor = db.rawQuery("select replace(coalesce(max(date_edit),'2016-01-01'),' ','%20') date_edit from " + "rates",null);
		     if(cursor!=null && cursor.moveToFirst()) 
		    	 result = cursor.getString(cursor.getColumnIndex("date_edit"));
		 } catch (SQLiteException e) {
			 Log.e(getClass().getSimpleName(), "Could not open query");
		 } finally {
				if (cursor!=null && !cursor.isClosed())
					cursor.close();
		 }
		 return result;
	}

	
	/**
	 * Upserts one record keyed by id_server; a record whose resolved child id is null or empty is
	 * skipped with no write at all.
	 */
	private void saveRate (String data, String rost, String ves, String head, String body, 
			String del, String date_edit, String id_children, String id_server) {
		
		if ( AppUtils.firstNonNull(id_children,"").equals("") ) 
			return;
		
			try {
		    	ContentValues initialValues = new ContentValues();
		        initialValues.put("data", data);
		        initialValues.put("rost", rost);
		        initialValues.put("ves", ves);
		        initialValues.put("head", head);
		        initialValues.put("body", body);
		        initialValues.put("del", del);
		        initialValues.put("date_edit", date_edit);
		        initialValues.put("id_children", id_children);
		        initialValues.put("id_server", id_server);

		        if ( hasRate(id_server) ) {
		        	db.update("rates", initialValues, "id_server=?", new String[] { id_server });
	        		Log.d(this.logTag,"update rates id_server=" + id_server + " and id_children=" + id_children);
		        } else { 
		        	db.insert("rates", null, initialValues);
		        	Log.d(this.logTag,"insert rates id_server=" + id_server);
		        }			        
		        initialValues.clear();
		    } catch (SQLiteException e) {
				Log.e(getClass().getSimpleName(), "Could not create or Open the database");
			} 				    
	}
	
	// ЗАГРУЗКА ЗАМЕРОВ С СЕРВЕРА В БД
	public void sync(Context context) {
				
		int START_DELAY = AppUtils.shortDelay;
		helper = new BabyDatabase(context);
		helper.open();
		db = helper.db;
		String account = AppUtils.getAccount(context);
		String code = AppUtils.getAndroidId(context);
		
		// last_edit is read before the transaction begins, so it reflects only rows already stored
		// by earlier runs.
		String postdata = "account=" + account + "&code=" + code+ 
				  "&last_edit=" + lastEditDate();
		// All rows from one response are written in one transaction: a network error, malformed
		// JSON or a missing key jumps to the catch, setTransactionSuccessful is never reached, and
		// endTransaction rolls back every row saved so far in this run.
		db.beginTransaction();
		try {
		   
			String endPoint = AppUtils.getApiUrl(context) + "get_rates.php?" + postdata;
			URL url = new URL(endPoint);
			HttpsURLConnection conn = (HttpsURLConnection) url.openConnection();
			// This timeout covers only opening the connection, not reading the response body.
			conn.setConnectTimeout(START_DELAY);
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
		    
		    String response = sb.toString();
		    
			// An empty body is treated as having no changes, and the empty transaction is still
			// marked successful.
			if(!response.equals("")) {
				JSONArray arrJson = new JSONArray(response);
				for(int i=0; i<arrJson.length(); i++){
					JSONObject objJson = arrJson.getJSONObject(i);
			    	
			    	// The server's child id is mapped to the local child id before saving, while
			    	// the record's own id is passed on as id_server.
			    	String id_children = helper.getChildIdByServerId(objJson.getString("id_children"));
					String id = objJson.getString("id");
					String data = objJson.getString("data");
					String rost = objJson.getString("rost");
					String ves = objJson.getString("ves");
					String head = objJson.getString("head");
					String body = objJson.getString("body");
					String del = objJson.getString("del");
					String date_edit = objJson.getString("date_edit");
					saveRate(data, rost, ves, head, body, del, date_edit, id_children, id);
		        }
			}
			
			db.setTransactionSuccessful();
		    
		} catch (Exception e) {
		    e.printStackTrace();
		} finally {
	      db.endTransaction();
	    }
	    db.close();
		helper.close();
	}

}
