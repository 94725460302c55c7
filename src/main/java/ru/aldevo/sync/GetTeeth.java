/*
 * Downloads tooth records for the current account and merges them into the local teeth table,
 * keyed by the server's record id. sync opens the database and keeps it in the shared db field
 * that every private helper reads. It requests only records edited after the newest local
 * date_edit. Each record's server child id is mapped to a local child id, and the record is
 * upserted, all inside one transaction. The helpers depend on sync having set db first.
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

public class GetTeeth {

	SQLiteDatabase db;	
	BabyDatabase helper;
	private Context context;
	String logTag = "GetTeeth";
	
	/**
	 * Tells saveTooth whether to update or insert; any failure leaves the result false, so the
	 * record is then inserted.
	 */
	private Boolean hasTooth(String id_server) {
		Boolean result = false;
		Cursor cursor = null;
		try {
			String sql = "select id from teeth where id_server = ?";
			cursor = db.rawQuery(sql,new String[] { id_server });
			if(cursor!=null && cursor.moveToFirst())
				result = cursor.moveToFirst();
		} catch (SQLiteException e) {
			Log.e(getClass().getSimpleName(), "Could not create or Open the database");
		} catch (Throwable e) {
			// other errors are ignored, the current result is returned
		} finally {
			if (cursor!=null && !cursor.isClosed())
				cursor.close();
		}	
	    return result;
	}
	
	/**
	 * Same pattern as the rates query: the newest date_edit with spaces written as %20 for the
	 * URL, the fixed fallback value for an empty table, and an empty string on any error.
	 */
	private String lastEditDate() {
		Cursor cursor = null;
		try {
			String sql = "select replace(coalesce(max(date_edit),'2016-01-01'),' ','%20') date_edit from " + "teeth";
		    cursor = db.rawQuery(sql,null);
		    if(cursor!=null && cursor.moveToFirst()) 
		    	return cursor.getString(cursor.getColumnIndex("date_edit"));
		    else 
		    	return "";
		} catch (SQLiteException e) {
			Log.e(getClass().getSimpleName(), "Could not open query");
			return "";
		} catch (Throwable e) {
			return "";
		} finally {
			if (cursor!=null && !cursor.isClosed())
				cursor.close();
		}
	}
	
	/**
	 * Skips records without a local child, which is the case whenever findChildId could not match
	 * the server child id. The server's id_tooth goes into the local id column and the record's
	 * server id into id_server, so an update also rewrites id with the incoming id_tooth.
	 */
	private void saveTooth (String    id_tooth,
				  String    date,
				  String    description,
				  String    del,
				  String    date_edit,
				  String    id_children,
				  String    id_server) {
		if ( AppUtils.firstNonNull(id_children,"").equals("") ) 
			return;
		
		try {
    	ContentValues initialValues = new ContentValues();
        initialValues.put("id", id_tooth);
        initialValues.put("date", date);
        initialValues.put("description", description);
        initialValues.put("del", del);
        initialValues.put("date_edit", date_edit);
        initialValues.put("id_children", id_children);
        initialValues.put("id_server", id_server);
        
        if ( hasTooth(id_server) ) {
        	db.update("teeth", initialValues, "id_server=?", new String[] { id_server });
        	Log.d(this.logTag,"update tooth id_server=" + id_server);
        } else { 
        	db.insert("teeth", null, initialValues);
        	Log.d(this.logTag,"insert tooth id_server=" + id_server);
        }			        
        initialValues.clear();
    } catch (SQLiteException e) {
		Log.e(getClass().getSimpleName(), "Could not create or Open the database");
	} 				    

	}	
	
	/**
	 * Maps a server child id to the local children.id; an unknown id or any error gives an empty
	 * string, which makes saveTooth skip the record.
	 */
	private String findChildId(String id_children) {
		Cursor cursor = null;
		try {
	        String sql = "select id from children where id_server=?";
		    cursor = db.rawQuery(sql,new String[] { id_children });
		    if(cursor!=null && cursor.moveToFirst()) 
		    	return cursor.getString(cursor.getColumnIndex("id"));
		    else 
		    	return "";
		} catch (SQLiteException e) {
			Log.e(getClass().getSimpleName(), "Could not open query");
		} catch (Throwable e) {
			// other errors are ignored, an empty id is returned
		} finally {
			if (cursor!=null && !cursor.isClosed())
				cursor.close();
		}
		return "";
	}
	
	
	public void sync(Context context) {
		int START_DELAY = AppUtils.shortDelay;
		this.context = context;
		helper = new BabyDatabase(this.context);
		helper.open();
		db = helper.db;
		String account = AppUtils.getAccount(this.context);
		String code = AppUtils.getAndroidId(this.context);
		
		String postdata = "account=" + account + "&code=" + code+ 
					  "&last_edit=" + lastEditDate();
		// One transaction covers the whole response: any exception before
		// setTransactionSuccessful, such as a timeout, malformed JSON or a missing key, rolls back
		// every tooth saved in this run.
		db.beginTransaction();
		try {
		   
			String endPoint = AppUtils.getApiUrl(this.context) + "get_teeth.php?" + postdata;
			URL url = new URL(endPoint);
			HttpsURLConnection conn = (HttpsURLConnection) url.openConnection();
			conn.setConnectTimeout(START_DELAY);
			conn.setDoOutput(true);
			OutputStreamWriter wr = new OutputStreamWriter(conn.getOutputStream());
			wr.flush();
			BufferedReader reader = new BufferedReader(new InputStreamReader(conn.getInputStream()));
			StringBuffer str_buffer = new StringBuffer();
			String line = null;
		    // readLine drops line breaks, so the body is joined into one string that must parse as
		    // a JSON array.
		    while ((line = reader.readLine()) != null) {
		    	str_buffer.append(line);
		    	System.out.println(line);
		    }
		    wr.close();
			reader.close();
		    
		    String response = str_buffer.toString();
		    
			// An empty body counts as no changes and still commits the empty transaction.
			if(!response.equals("")) {
				JSONArray arrJson = new JSONArray(response);
				for(int i=0; i<arrJson.length(); i++){
					JSONObject objJson = arrJson.getJSONObject(i);
			    	
			    	// The record's server child id is looked up locally; its own id becomes
			    	// id_server for the upsert.
			    	String id_children = findChildId(objJson.getString("id_children"));
					String id_tooth = objJson.getString("id_tooth");
					String date = objJson.getString("date");
					String description = objJson.getString("description");
					String del = objJson.getString("del");
					String date_edit = objJson.getString("date_edit");
					String id = objJson.getString("id");
					saveTooth(id_tooth, date, description, del, date_edit, id_children, id);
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
