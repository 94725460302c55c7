/*
 * Downloads new feedback entries from a remote HTTPS endpoint, stores them in local SQLite tables
 * and alerts the app about them. loadFeedback is the only public entry. It opens the database and
 * reads the admin and first-load flags from the default shared preferences. It then requests
 * entries newer than the latest stored date_edit and, inside one transaction, inserts each entry
 * into feedback and, for admins, creates or updates a feedback_users row. The fields message,
 * account, userId and isPayed are overwritten on every loop pass, so the helpers read the current
 * entry and the notification reads the last one. After a successful pass it broadcasts to in-app
 * receivers or posts a notification, then clears the first-load flag.
 */
package ru.aldevo.sync;

import android.app.Activity;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.graphics.BitmapFactory;
import android.media.RingtoneManager;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.URL;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONArray;
import org.json.JSONObject;

import ru.aldevo.aldevoII.R;
import ru.aldevo.database.BabyDatabase;
import ru.aldevo.feedback.FeedbackActivity;
import ru.aldevo.util.AppUtils;

/**
 * One instance carries the state of a loadFeedback run; context, database and the per-entry fields
 * are reassigned during each run.
 */
public class GetFeedback {

    private String TAG = "GetFeedback";
    private SQLiteDatabase database;
    private BabyDatabase dbHelper;
    private String message = "";
    private String account = "";
    /**
     * Set to the number of entries in the last non-empty response; it decides whether receivers
     * are notified and feeds the notification title and number.
     */
    private int feedbackCount = 0;
    private int userId = 0;
    private int isPayed = 0;
    /**
     * Both flags are filled from preferences in loadFeedback, so the helpers that unbox them must
     * only run after that.
     */
    private Boolean isAdmin;
    private Boolean isFirstLoading;
    private Context context;

    /**
     * Returns true when a row with this server id exists; a failed query is logged and reported as
     * false, so the caller would insert the entry.
     */
    private Boolean feedbackExists(String id_server) {
        Boolean exists = false;
        Log.d("checkFeedback", "id_server= " + id_server);

        Cursor cursor = null;
        try {
            cursor = database.rawQuery("select id from feedback where id_server = ?", new String[]{id_server});
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    exists = cursor.moveToFirst();
                }
            }
        } catch (SQLiteException e) {
            Log.e(getClass().getSimpleName(), "Could not open the query");
        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }

        return exists;
    }

    /**
     * max over an empty table is null, so coalesce supplies a fixed start date. Spaces become %20
     * because the value is pasted into the request URL, e.g. "2017-03-05 10:00:00" becomes
     * "2017-03-05%2010:00:00". On a query error an empty string is returned and last_edit is sent
     * empty.
     */
    private String getLastEditDate() {
        String date_edit = "";
        Cursor cursor = null;
        try {
            cursor = database.rawQuery("select replace(coalesce(max(date_edit),'2016-01-01'),' ','%20') date_edit from " + "feedback", null);
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    date_edit = cursor.getString(cursor.getColumnIndex("date_edit"));
                }
            }
        } catch (SQLiteException e) {
            Log.e(getClass().getSimpleName(), "Could not open query");
            return "";
        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }
        return date_edit;
    }

    /**
     * Keeps one feedback_users row per userId: it inserts the row if it is missing and then
     * overwrites it with the current entry. cnt is reset to 0 on first load; otherwise it grows by
     * one per entry, so three entries for the same user raise it by 3.
     */
    private void updateUserFeedback(String date_edit, int is_payed, int is_feedback_del) {
        String del = "0";
        Boolean flag;
        if (is_feedback_del == 1) {
            flag = true;
        } else {
            flag = false;
        }
        // del is 1 only on first load for an entry the server marks deleted; on later runs it is
        // always written as 0.
        if (isFirstLoading & flag) del = "1";
        try {
            if (!hasUserFeedback()) {
                ContentValues values = new ContentValues();
                values.put("account", account);
                values.put("id_user", userId);
                database.insert("feedback_users", null, values);
                values.clear();
            }
            // message and date_edit are bound as parameters; is_payed, del and userId are numbers
            // or fixed strings placed straight into the SQL.
            database.execSQL("update " + "feedback_users" + " set " +
                    "message" + "=?," +
                    "date_edit" + "=?," +
                    "is_payed" + "=" + is_payed + "," +
                    "cnt" + " = " + (isFirstLoading ? "0" : "cnt" + " + 1") + ", " +
                    "del" + " = " + del + " " +
                    "where " + "id_user" + "=" + userId, new Object[]{message, date_edit});

        } catch (SQLiteException e) {
            Log.e(getClass().getSimpleName(), "Could not execute the query");
        }
    }

    /**
     * apply() stores the value asynchronously and does not report failure.
     */
    private void savePreference(String key, Boolean value) {
        SharedPreferences.Editor p = PreferenceManager.getDefaultSharedPreferences(context).edit();
        p.putBoolean(key, value);
        p.apply();
    }

    /**
     * On first load the duplicate check is skipped and every entry is inserted; later runs skip
     * server ids already stored. message is taken from the field set by the loop just before this
     * call.
     */
    private void insertFeedback(String id_server, String date_edit, Integer is_admin, String src) {
        if (!isFirstLoading) {
            if (feedbackExists(id_server))
                return;
        }
        ContentValues values = new ContentValues();
        try {
            values.put("message", message);
            values.put("is_admin", is_admin);
            values.put("date_edit", date_edit);
            values.put("id_user", userId);
            values.put("src", src);
            values.put("id_server", id_server);
            database.insert("feedback", null, values);
            values.clear();
        } catch (SQLiteException e) {
            Log.e(getClass().getSimpleName(), "Could not create or Open the database");
        }
    }

    /**
     * Same lookup pattern as feedbackExists, keyed by the current userId; errors count as "no
     * row".
     */
    private Boolean hasUserFeedback() {
        Boolean exists = false;

        Cursor cursor = null;
        try {
            cursor = database.rawQuery("select id from " + "feedback_users" + " where " + "id_user" + " = " + userId, null);
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    exists = cursor.moveToFirst();
                }
            }
        } catch (SQLiteException e) {
            Log.e(getClass().getSimpleName(), "Could not open the query");
        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }

        return exists;
    }

    /**
     * Sends an ordered broadcast limited to this package asking whether a feedback screen is
     * active. Receivers answer by putting "active" into the result extras. The final receiver then
     * either tells the active screen to reload, or posts a notification and sets is_new_feedback
     * so the app can show the news later.
     */
    private void notifyFeedbackReceivers() {
        Intent intent = new Intent("ru.aldevo2.feedback");
        intent.setPackage(context.getPackageName());
        intent.putExtra("status", "check_active");
        intent.putExtra("account", account);

        context.sendOrderedBroadcast(intent, null, new BroadcastReceiver() {
                    @Override
                    public void onReceive(Context context, Intent intent) {

                        // getResultExtras(true) yields an empty bundle when no receiver set
                        // extras, so an unanswered broadcast reads as inactive.
                        Boolean isActive = getResultExtras(true).getBoolean("active", false);

                        if (isActive) {
                            Intent i = new Intent("ru.aldevo2.feedback");
                            i.setPackage(GetFeedback.this.context.getPackageName());
                            i.putExtra("status", "receive_message");
                            GetFeedback.this.context.sendBroadcast(i);
                        } else {
                            showNotification();
                            savePreference("is_new_feedback", true);
                        }
                    }
                },
                null, Activity.RESULT_OK, null, null);

        // Admins also poll the user list screen; if it is not active, nothing else is done for it.
        if (isAdmin) {
            Intent intentAdmin = new Intent("ru.aldevo2.feedbackusers");
            intentAdmin.setPackage(context.getPackageName());
            intentAdmin.putExtra("status", "check_active");

            context.sendOrderedBroadcast(intentAdmin, null, new BroadcastReceiver() {
                        @Override
                        public void onReceive(Context context, Intent intent) {

                            Boolean isActive = getResultExtras(true).getBoolean("active", false);

                            if (isActive) {
                                Intent i = new Intent("ru.aldevo2.feedbackusers");
                                i.setPackage(GetFeedback.this.context.getPackageName());
                                i.putExtra("status", "new_message");
                                GetFeedback.this.context.sendBroadcast(i);
                            }
                        }
                    },
                    null, Activity.RESULT_OK, null, null);
        }
    }

    /**
     * Nothing is shown during the first load, so the initial bulk download stays silent.
     */
    private void showNotification() {
        if (isFirstLoading) return;

        Intent intent = new Intent(context, FeedbackActivity.class);
        intent.putExtra("id_user", userId);
        intent.putExtra("account", account);
        intent.putExtra("is_payed", isPayed);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // The request code is userId, so each user gets a separate pending intent;
        // FLAG_UPDATE_CURRENT refreshes the extras when one already exists for that user.
        PendingIntent pendingIntent =
                PendingIntent.getActivity(context, userId, intent,
                        PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT
                );
        // An admin receiving exactly one entry sees that entry's account as the title; with two
        // entries, or an empty account, the generic Feedback string is used. Non-admins always see
        // the developers' message title.
        String title = isAdmin ? (feedbackCount == 1 && !account.equals("") ? account : context.getString(R.string.Feedback)) : context.getString(R.string.message_from_developers);


        // The same channel id is passed to the channel helper and to the builder, so the
        // notification is posted on the channel that was just set up.
        String CHANNEL_ID = "admin_receive_message";
        AppUtils.createNotificationChannel(context, CHANNEL_ID,
                context.getString(R.string.Feedback), context.getString(R.string.Feedback));
        Uri alertSound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        NotificationCompat.Builder notificationBuilder =
                new NotificationCompat.Builder(context)
                        .setStyle(new NotificationCompat.BigTextStyle().bigText(message))
                        .setSmallIcon(R.drawable.bl_small_icon)
                        .setLargeIcon(BitmapFactory.decodeResource(context.getResources(), R.mipmap.bl_logo))
                        .setContentTitle(title)
                        .setContentText(message)
                        .setNumber(feedbackCount + 0)
                        .setAutoCancel(true)
                        .setSound(alertSound)
                        .setChannelId(CHANNEL_ID)
                        .setContentIntent(pendingIntent);
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // The fixed id 0 makes each new notification replace the previous one instead of stacking.
        manager.notify(0, notificationBuilder.build());
    }

    /**
     * Does network I/O synchronously, so it must be called off the main thread.
     */
    public void loadFeedback(Context context) {
        this.context = context;

        dbHelper = new BabyDatabase(this.context);
        dbHelper.open();
        database = dbHelper.db;
        SharedPreferences s = PreferenceManager.getDefaultSharedPreferences(this.context);
        // The admin flag is stored as the string "1", not as a boolean.
        isAdmin = s.getString("is_admin", "0").equals("1");
        isFirstLoading = s.getBoolean("is_first_feedback_loading", true);

        // Parameters are joined into the query string without URL encoding; only the date's spaces
        // are escaped.
        String data = "account=" + AppUtils.getAccount(context) +
                "&code=" + AppUtils.getAndroidId(context) +
                "&version=" + AppUtils.getAppVariant() +
                "&last_edit=" + getLastEditDate();

        // All inserts share one transaction. Any exception, whether network, JSON parsing or a
        // missing key, skips setTransactionSuccessful, so endTransaction rolls back the whole run.
        database.beginTransaction();
        try {
            String urlString = AppUtils.getApiUrl(context) + "get_feedback.php" + "?" + data;
            URL url = new URL(urlString);
            HttpsURLConnection con = (HttpsURLConnection) url.openConnection();
            con.setConnectTimeout(AppUtils.shortDelay);
            // With doOutput set, HttpURLConnection sends a POST with an empty body; the parameters
            // still travel in the URL.
            con.setDoOutput(true);

            OutputStreamWriter wr = new OutputStreamWriter(con.getOutputStream());
            wr.flush();

            BufferedReader reader = new BufferedReader
                    (new InputStreamReader(con.getInputStream()));

            StringBuilder sb = new StringBuilder();
            String line = null;

            // Lines are joined without separators, which is harmless for JSON.
            while ((line = reader.readLine()) != null) {
                sb.append(line);
                System.out.println(line);
            }
            wr.close();
            reader.close();
            String json = sb.toString();
            // An empty response inserts nothing, yet the transaction still commits and the
            // first-load flag is still cleared.
            if (!json.equals("")) {
                JSONArray entries = new JSONArray(json);
                feedbackCount = entries.length();
                for (int index = 0; index < entries.length(); index++) {
                    JSONObject post = entries.getJSONObject(index);
                    message = post.getString("message");
                    account = post.getString("account");
                    userId = post.getInt("id_user");
                    // The JSON key for the paid status comes from AppUtils rather than a fixed
                    // name.
                    isPayed = post.getInt(AppUtils.getPayedPreferenceKey());
                    insertFeedback(post.getString("id"), post.getString("date_edit"), post.getInt("is_admin"), post.getString("src"));

                    if (isAdmin) {
                        updateUserFeedback(post.getString("date_edit"), isPayed, post.getInt("is_feedback_del"));
                    }
                }
            }

            database.setTransactionSuccessful();

            // Receivers are notified only after every entry was processed without an exception.
            if (feedbackCount > 0) {
                notifyFeedbackReceivers();
            }
            // The flag is cleared only after a run that got this far, so a failed first run keeps
            // first-load behaviour next time.
            if (isFirstLoading)
                savePreference("is_first_feedback_loading", false);

        } catch (Exception pe) {
            pe.printStackTrace();
        } finally {
            database.endTransaction();
        }
        // The database is closed after the transaction has ended, whether the run succeeded or
        // not.
        database.close();
        dbHelper.close();
    }
}
