/*
 * Pushes diary notes whose date_edit is still null to the server and stamps each accepted note
 * with the returned id_server and date_edit, which takes it out of the pending query. syncNotes is
 * the entry point: it sets the context field that every helper uses, loads all pending notes and
 * closes the database, then sends them one at a time on the calling thread. Each note costs one
 * blocking HTTPS request. A failed request leaves that note pending while the loop moves on.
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
import ru.aldevo.model.DiaryNote;
import ru.aldevo.util.AppUtils;

public class NoteSync {
	private Context context = null;

	private ArrayList<DiaryNote> getUnsentNotes() {
		ArrayList<DiaryNote> notes = new ArrayList<DiaryNote>();
		
		BabyDatabase databaseHelper = new BabyDatabase(context);
		databaseHelper.open();
		SQLiteDatabase database = databaseHelper.db;
		Cursor cursor = null;
		
		try {
			// The date is read through the alias dt, so a null date arrives as an empty string;
			// the inner join drops notes whose child row is missing.
			cursor = database.rawQuery("select n.*, coalesce(n.date,'') as dt, c.id_server as id_children_server from " +
					"notes n join children c on c.id=n.id_children " +
					"where n.date_edit is null", null);
			if (cursor != null) {
				if (cursor.moveToFirst()) {
					do {
						// The child's server id from the join is passed, not the local
						// id_children.
						DiaryNote item = new DiaryNote(
								cursor.getInt(cursor.getColumnIndex("id")),
								cursor.getString(cursor.getColumnIndex("dt")),
								cursor.getString(cursor.getColumnIndex("time")),
								cursor.getString(cursor.getColumnIndex("description")),
								cursor.getInt(cursor.getColumnIndex("del")),
								cursor.getInt(cursor.getColumnIndex("is_remind")),
								cursor.getString(cursor.getColumnIndex("date_edit")),
								cursor.getInt(cursor.getColumnIndex("id_children_server")),
								cursor.getInt(cursor.getColumnIndex("id_server"))
						); 
						notes.add(item);
					} while (cursor.moveToNext());
				}
			}
		} catch (SQLiteException e) {
			// A query error is only logged, and the notes read before it, often none, are
			// returned.
			Log.e(this.getClass().getSimpleName(), "Could not open the query");
		} finally {
			if (cursor != null && !cursor.isClosed())
				cursor.close();
			database.close();
			databaseHelper.close();
		}
		
		return notes;
	}
	
	private void markNoteSynced(String id, String idServer, String dateEdit) {
		ContentValues values = new ContentValues();
		
		BabyDatabase databaseHelper = new BabyDatabase(context);
		databaseHelper.open();
		SQLiteDatabase database = databaseHelper.db;

		try {
			values.put("id_server", idServer);
			values.put("date_edit", dateEdit);
			// Matches the local row by the id the server echoed; with no match nothing is changed
			// and no error is raised.
			database.update("notes", values, "id=?", new String[] { id });
			values.clear();
		} catch (SQLiteException e) {
			Log.e(this.getClass().getSimpleName(), "Could not execute the query");
		} finally {
			database.close();
			databaseHelper.close();
		}
	}
	
    private void sendNote(DiaryNote note) {
        HttpsURLConnection conn = null;
    	String params = "account=" + AppUtils.getAccount(context);
		params = params + "&code=" + AppUtils.getAndroidId(context);
		params = params + "&id=" + note.id;
		// Only the description is URL-encoded. The date and numeric values are appended raw, and
		// the replace below escapes just their spaces.
		params = params + "&description=" + AppUtils.urlEncode(note.description);
		params = params + "&date=" + note.date;
		params = params + "&del=" + note.del;
		params = params + "&is_remind=" + note.isRemind;
		params = params + "&date_edit=" + note.dateEdit;
		params = params + "&id_children=" + note.idChildren;
		params = params + "&id_server=" + note.idServer;
		params = params.replace(" ", "%20");
    	
		try {
    		String url = AppUtils.getApiUrl(context) + 
				"reg_note.php?" +
				params;
    		
            URL noteDataUrl = new URL(url);
            conn = (HttpsURLConnection)noteDataUrl.openConnection();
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
        		// An empty reply leaves the note pending. A missing id, id_server or date_edit
        		// throws before the update and ends in the catch.
        		markNoteSynced(results.getString("id"), results.getString("id_server"), results.getString("date_edit"));
        	}
            
    	}
    	catch (Exception ex) {
			ex.printStackTrace();
    	}
    }	
    
    public	void syncNotes(Context context) {
    	this.context = context;
    	
    	ArrayList<DiaryNote> notes = getUnsentNotes();
    	// Each failure is caught inside sendNote, so one bad note does not stop the rest.
    	for(int i = 0; i < notes.size(); i ++) {
    		sendNote(notes.get(i));
    	}
    }    
	
}
