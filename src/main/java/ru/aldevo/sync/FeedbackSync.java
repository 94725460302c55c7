/*
 * Uploads feedback messages whose date_edit is null, one HTTPS request each. It then records the
 * server's reply in the feedback row, copies the text into feedback_users and broadcasts on
 * "ru.aldevo2.feedback". syncFeedback sets the shared context field, reads all pending rows with
 * the database closed again, and sends them in order. After a reply, markFeedbackSynced runs
 * before copyFeedbackToUsers, because the copy reads back the date_edit and id_user the first call
 * has just written. Items with an image path get a further "send_image" broadcast carrying the
 * local and server ids.
 */
package ru.aldevo.sync;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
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
import ru.aldevo.model.FeedbackItem;
import ru.aldevo.util.AppUtils;

/**
 * Uploads unsent feedback messages, stores the server's reply locally and tells the feedback
 * screen through "ru.aldevo2.feedback" broadcasts.
 */
public class FeedbackSync {
	private Context context = null;

	private ArrayList<FeedbackItem> getUnsentFeedback() {
		ArrayList<FeedbackItem> feedback = new ArrayList<FeedbackItem>();

		BabyDatabase databaseHelper = new BabyDatabase(context);
		databaseHelper.open();
		SQLiteDatabase database = databaseHelper.db;

		Cursor cursor = null;
		try {
			feedback.clear();
			// Only rows the server has not yet acknowledged are read; markFeedbackSynced fills
			// date_edit to take a row out of this set.
			cursor = database.rawQuery("select * from feedback f " +
					"where f.date_edit is null " +
					"order by f.date_edit desc", null);
			if (cursor != null) {
				if (cursor.moveToFirst()) {
					do {
						FeedbackItem item = new FeedbackItem(
								cursor.getInt(cursor.getColumnIndex("id")),
								cursor.getString(cursor.getColumnIndex("message")),
								cursor.getString(cursor.getColumnIndex("src")),
								cursor.getString(cursor.getColumnIndex("date_edit")),
								cursor.getInt(cursor.getColumnIndex("is_admin")),
								cursor.getInt(cursor.getColumnIndex("id_user")),
								cursor.getInt(cursor.getColumnIndex("del")));
						feedback.add(item);
					} while (cursor.moveToNext());
				}
			}
		} catch (SQLiteException e) {
			Log.e(this.getClass().getSimpleName(), "Could not open the query");
		} finally {
			if (cursor != null && !cursor.isClosed())
				cursor.close();
			database.close();
			databaseHelper.close();
		}

		return feedback;
	}

	/**
	 * Reads back the row markFeedbackSynced has just updated, so message and date_edit are copied
	 * into every feedback_users row with the server's id_user. If no feedback row has this id,
	 * nothing is written.
	 */
	private void copyFeedbackToUsers(String id) {
		BabyDatabase databaseHelper = new BabyDatabase(context);
		databaseHelper.open();
		SQLiteDatabase database = databaseHelper.db;
		String query = "select f.* from feedback f where f.id=?";

		try {
			Cursor feedbackCursor = database.rawQuery(query, new String[] { id });
			if (feedbackCursor != null) {
				if (feedbackCursor.moveToFirst()) {
					String message = feedbackCursor.getString(feedbackCursor.getColumnIndex("message"));
					String dateEdit = feedbackCursor.getString(feedbackCursor.getColumnIndex("date_edit"));
					String idUser = feedbackCursor.getString(feedbackCursor.getColumnIndex("id_user"));

					// message and date are bound so quotes in the text cannot break the statement
					query = "update feedback_users" +
							" set message=?," +
							"date_edit=? " +
							"where id_user=?";
					database.execSQL(query, new Object[] { message, dateEdit, idUser });
				}

				feedbackCursor.close();
			}
		} catch (SQLiteException e) {
			Log.e(this.getClass().getSimpleName(), "Could not execute the query");
		}
		databaseHelper.close();
	}

	/**
	 * Writes the server's id_user, date_edit and id_server into local row id.
	 */
	private void markFeedbackSynced(String id, String idUser, String dateEdit, String idServer) {
		ContentValues values = new ContentValues();

		BabyDatabase databaseHelper = new BabyDatabase(context);
		databaseHelper.open();
		SQLiteDatabase database = databaseHelper.db;

		Log.i("updateMessage", dateEdit);

		try {
			values.put("id_user", idUser);
			values.put("date_edit", dateEdit);
			values.put("id_server", idServer);
			database.update("feedback", values, "id=?", new String[] { id });
			values.clear();
		} catch (SQLiteException e) {
			Log.e(this.getClass().getSimpleName(), "Could not execute the query");
		} finally {
			database.close();
			databaseHelper.close();

			// The broadcast sits in finally, so the screen hears "new_message" even when the
			// update throws.
			Intent intent = new Intent("ru.aldevo2.feedback");
			intent.putExtra("status", "new_message");
			context.sendBroadcast(intent);
		}
	}

	private void sendFeedback(FeedbackItem item) {
		HttpsURLConnection conn = null;
		String params = "account=" + AppUtils.getAccount(context);
		params = params + "&code=" + AppUtils.getAndroidId(context);
		params = params + "&version=" + AppUtils.getAppVariant();
		params = params + "&id=" + item.id;
		params = params + "&is_admin=" + item.isAdmin;
		params = params + "&id_user=" + item.idUser;
		// Only the message is URL-encoded. The version value comes from AppUtils.getAppVariant
		// and, like the ids, is appended raw.
		params = params + "&message=" + AppUtils.urlEncode(item.message);
		params = params.replace(" ", "%20");

		try {
			String url = AppUtils.getApiUrl(context) +
					"reg_feedback.php?" +
					params;

			URL eventDataUrl = new URL(url);
			conn = (HttpsURLConnection) eventDataUrl.openConnection();
			conn.setConnectTimeout(AppUtils.shortDelay);
			conn.setDoOutput(true);
			OutputStreamWriter wr = new OutputStreamWriter(conn.getOutputStream());
			wr.flush();

			BufferedReader rd = new BufferedReader(new InputStreamReader(conn.getInputStream()));
			StringBuilder sb = new StringBuilder();
			String line = null;

			while ((line = rd.readLine()) != null) {
				sb.append(line);
				System.out.println(line);
			}

			wr.close();
			rd.close();

			String response = sb.toString();
			// An empty reply leaves the row pending and sends no broadcast.
			if (!response.equals("")) {
				JSONObject result = new JSONObject(response);
				markFeedbackSynced(
						result.getString("id"),
						result.getString("id_user"),
						result.getString("date_edit"),
						result.getString("id_server")
				);
				// The copy is keyed by the id the server returned, which has to match the local
				// row updated just above.
				copyFeedbackToUsers(result.getString("id"));

				// A null or empty imagePath sends no send_image broadcast.
				String src = AppUtils.firstNonNull(item.imagePath, "");
				if (!src.equals("")) {
					Intent intent = new Intent("ru.aldevo2.feedback");
					intent.putExtra("status", "send_image");
					intent.putExtra("id", result.getString("id"));
					intent.putExtra("id_server", result.getString("id_server"));
					intent.putExtra("src", item.imagePath);
					context.sendBroadcast(intent);
				}
			}
		} catch (Exception ex) {
			// Network, HTTP-status and JSON errors end here with only a stack trace. All reply
			// fields are read before markFeedbackSynced, so a bad reply leaves the row unmarked
			// for the next syncFeedback.
			ex.printStackTrace();
		}
	}

    public	void syncFeedback(Context context) {
    	this.context = context;
    	
    	ArrayList<FeedbackItem> feedback = getUnsentFeedback();
    	// Items are sent in list order on the calling thread; a failure for one is caught in
    	// sendFeedback and the loop continues.
    	for(int i = 0; i < feedback.size(); i ++) {
    		sendFeedback(feedback.get(i));
    	}
    }
}
