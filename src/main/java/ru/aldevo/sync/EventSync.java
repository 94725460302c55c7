/*
 * Uploads diary events whose date_edit is still null, one HTTPS request per event, and writes the
 * server's id_server and date_edit back into each accepted row so the pending query no longer
 * selects it. syncEvents sets the context field that every helper reads, so it has to be called
 * first. It loads all pending events and closes the database before any request starts. Each
 * helper opens and closes its own BabyDatabase, so no connection stays open during a request. A
 * failed request only prints a stack trace and leaves the event pending for the next call.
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
import ru.aldevo.model.DiaryEvent;
import ru.aldevo.util.AppUtils;

public class EventSync {
	private Context context = null;

	private ArrayList<DiaryEvent> getUnsentEvents() {
		ArrayList<DiaryEvent> events = new ArrayList<DiaryEvent>();
		
		BabyDatabase databaseHelper = new BabyDatabase(context);
		databaseHelper.open();
		SQLiteDatabase database = databaseHelper.db;
		Cursor cursor = null;
		
		try {
			// The inner join leaves out events whose id_children has no children row, and supplies
			// the child's id_server as id_children_server.
			cursor = database.rawQuery(
					"select e.*, coalesce(e.action,'') as action, " +
							"coalesce(e.date,'') as date, " +
							"c.id_server as id_children_server from " +
					"events e join children c on c.id=e.id_children " +
					"where e.date_edit is null", null);
			if (cursor != null) {
				if (cursor.moveToFirst()) {
					do {
						// id_server comes from the event's own column in e.*, while
						// id_children_server is the child's server id, not the local id_children.
						DiaryEvent item = new DiaryEvent(
								cursor.getInt(cursor.getColumnIndex("id")),
								cursor.getString(cursor.getColumnIndex("date")),
								cursor.getString(cursor.getColumnIndex("time")),
								cursor.getString(cursor.getColumnIndex("action")),
								cursor.getString(cursor.getColumnIndex("description")),
								cursor.getInt(cursor.getColumnIndex("del")),
								cursor.getInt(cursor.getColumnIndex("is_checked")),
								0,
								cursor.getString(cursor.getColumnIndex("date_edit")),
								cursor.getInt(cursor.getColumnIndex("id_group")),
								cursor.getInt(cursor.getColumnIndex("id_template")),
								cursor.getInt(cursor.getColumnIndex("id_children_server")),
								cursor.getInt(cursor.getColumnIndex("id_server")),
								0
						); 
						events.add(item);
					} while (cursor.moveToNext());
				}
			}
		} catch (SQLiteException e) {
			// On a query error the rows read before the failure, often none, are still returned.
			Log.e(this.getClass().getSimpleName(), "Could not open the query");
		} finally {
			if (cursor != null && !cursor.isClosed())
				cursor.close();
			database.close();
			databaseHelper.close();
		}
		
		return events;
	}
	
	private void markEventSynced(String id, String idServer, String dateEdit) {
		ContentValues values = new ContentValues();
		
		BabyDatabase databaseHelper = new BabyDatabase(context);
		databaseHelper.open();
		SQLiteDatabase database = databaseHelper.db;

		try {
			values.put("id_server", idServer);
			values.put("date_edit", dateEdit);
			// The row is chosen by the id the server sent back; if none matches, nothing changes
			// and no error is raised.
			database.update("events", values, "id=?", new String[] { id });
			values.clear();
		} catch (SQLiteException e) {
			Log.e(this.getClass().getSimpleName(), "Could not execute the query");
		} finally {
			database.close();
			databaseHelper.close();
		}
	}
	
    private void sendEvent(DiaryEvent event) {
        HttpsURLConnection conn = null;
    	String params = "account=" + AppUtils.getAccount(context);
		params = params + "&code=" + AppUtils.getAndroidId(context);
		params = params + "&id=" + event.id;
		// Only action and description are URL-encoded. Date and the numeric fields are appended
		// raw, and the replace below escapes just their spaces.
		params = params + "&action=" + AppUtils.urlEncode(event.action);
		params = params + "&description=" + AppUtils.urlEncode(event.description);
		params = params + "&date=" + event.date;
		params = params + "&del=" + event.del;
		params = params + "&is_checked=" + event.isChecked;
		params = params + "&id_group=" + event.idGroup;
		params = params + "&id_template=" + event.idTemplate;
		params = params + "&id_children=" + event.idChildren;
		params = params + "&id_server=" + event.idServer;
		params = params.replace(" ", "%20");
    	
		try {
    		String url = AppUtils.getApiUrl(context) + 
				"reg_event.php?" +
				params;
    		
            URL eventDataUrl = new URL(url);
            conn = (HttpsURLConnection)eventDataUrl.openConnection();
            conn.setConnectTimeout(AppUtils.shortDelay);
			conn.setDoOutput(true);
			OutputStreamWriter wr = new OutputStreamWriter(conn.getOutputStream());
			wr.flush();

            BufferedReader rd = new BufferedReader(new InputStreamReader(conn.getInputStream()));
            StringBuilder sb = new StringBuilder();
            String line = null;

            while ((line = rd.readLine()) != null) 
            {
                sb.append(line);
                System.out.println(line);
            }

            wr.close();
            rd.close();
            
            String response = sb.toString();
        	if (!response.equals("")) {
        		JSONObject results = new JSONObject(response);
        		// An empty reply skips this and leaves the event pending; a missing key throws
        		// JSONException before the update runs.
        		markEventSynced(results.getString("id"), results.getString("id_server"), results.getString("date_edit"));
        	}
            
    	}
    	catch (Exception ex) {
			ex.printStackTrace();
    	}
    }	
    
    public	void syncEvents(Context context) {
    	this.context = context;
    	
    	ArrayList<DiaryEvent> events = getUnsentEvents();
    	// Events are sent one after another on the calling thread. Each failure is caught inside
    	// sendEvent, so the loop goes on.
    	for(int i = 0; i < events.size(); i ++) {
    		sendEvent(events.get(i));
    	}
    }
}
