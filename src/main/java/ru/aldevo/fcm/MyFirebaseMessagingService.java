/*
 * Handles incoming Firebase data messages by branching on the payload's "type" value. The branches
 * can start background syncs, post a local notification, send ordered broadcasts that ask open
 * screens whether they are showing, or start and stop the stopwatch service. onMessageReceived
 * chooses the action. showNotification builds the notification, picking its target activity and
 * channel from the type and fetching a sender avatar through downloadBitmap. For chat messages, a
 * notification is posted only when the chat screen does not report itself active; when it does,
 * that screen is told to refresh instead. Messages with an empty data map are ignored.
 */
package ru.aldevo.fcm;

import android.app.Activity;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.StrictMode;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.net.URL;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;

import ru.aldevo.MainActivity;
import ru.aldevo.aldevoII.R;
import ru.aldevo.chat.ChatActivity;
import ru.aldevo.diary.DiaryDoctorActivity;
import ru.aldevo.sync.GetFeedback;
import ru.aldevo.sync.PaymentSync;
import ru.aldevo.sync.PostSync;
import ru.aldevo.util.AppUtils;
import ru.aldevo.stopwatch.StopwatchService;

public class MyFirebaseMessagingService extends FirebaseMessagingService {

    private final String logTag= "MyFirebaseMsgService";
    /**
     * Path segment that joins the API base URL and the avatar file name from the payload, giving
     * base + "images/avatars/" + avatar.
     */
    private final String avatarPath="images/avatars/";

    /**
     * Builds and posts one notification for a message type. For "receive_chat", data must hold
     * "id_topic", "id" and "cnt" as integer strings, or Integer.parseInt throws
     * NumberFormatException and nothing is posted.
     */
    private void showNotification(String type,String message,String title,Map<String, String> data) {

        Intent intent;
        // The id serves as both the notification id and the PendingIntent request code. It stays 0
        // for every non-chat type, so a new non-chat notification replaces the previous one, while
        // each chat topic keeps its own slot.
        int id= 0;
        String description= getString(R.string.other_notifications_description);
        // Passed to setNumber as the badge count; it stays 0 for every non-chat type.
        int cnt=0;

        // Only "receive_chat" and "vaccinations" get their own screen. "vaccinations_tomorrow",
        // "birthday" and the rest open MainActivity.
        switch (type) {
            case "receive_chat":
                id =  Integer.parseInt(data.get("id_topic"));
                intent = new Intent(this, ChatActivity.class);
                intent.putExtra("id_topic",id);
                intent.putExtra("name_topic",data.get("name_topic"));
                intent.putExtra("last_id",Integer.parseInt(data.get("id")));
                // The description becomes both the name and the description of the notification
                // channel created below.
                description=getString(R.string.Chat);
                cnt= Integer.parseInt(data.get("cnt"));
                break;
            case "vaccinations":
                intent = new Intent(this, DiaryDoctorActivity.class);
                description=getString(R.string.vaccinations);
                break;
            default:
                intent = new Intent(this, MainActivity.class);
                break;
        }

        Bitmap icon = null;

        // The avatar download is a blocking network call, which is why the chat path calls
        // showNotification from a worker thread.
        if (data.get("avatar")!=null) {
            icon = downloadBitmap(AppUtils.getApiUrl(this)+avatarPath+data.get("avatar"));
        }

        // CLEAR_TOP makes an existing instance of the target activity come forward with the
        // activities above it cleared, instead of stacking a second copy.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // FLAG_UPDATE_CURRENT replaces the extras of a pending intent already stored under the
        // same request code, so a repeated topic id carries the newest "last_id". FLAG_ONE_SHOT
        // lets the intent fire only once.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, id, intent,
                PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT);

        // The channel id equals the message type, matching setChannelId below, so each type gets
        // its own channel. The channel has to exist before notify on Android 8 and later.
        AppUtils.createNotificationChannel(this,type,description,description);

        Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(message))
                .setSmallIcon(R.drawable.bl_small_icon)
                .setLargeIcon( icon == null ? BitmapFactory.decodeResource(this.getResources(), R.mipmap.bl_logo) : icon)
                .setNumber(cnt)
                .setContentTitle(title)
                .setContentText(message)
                .setAutoCancel(true)
                .setSound(defaultSoundUri)
                .setChannelId(type)
                .setContentIntent(pendingIntent);

        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        assert notificationManager != null;
        notificationManager.notify(id, notificationBuilder.build());
    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {

        // Held in an effectively final local so the anonymous Runnables below can pass the service
        // as a Context.
        Context context=this;
        AppUtils.loadUserFlags(this);

        // Check if message contains a data payload.
        if (remoteMessage.getData().size() > 0) {

            Map<String,String> data = remoteMessage.getData();
            Log.d(logTag, "Message data payload: " + data);

            String message = data.get("message");
            // A missing type becomes "", which matches none of the branches below, so such a
            // message is only logged.
            String type = AppUtils.firstNonNull(data.get("type"), "");
            // True for every non-empty type. Inside a matched branch the type is non-empty, so the
            // show_nofify checks there always pass.
            Boolean show_nofify = !type.equals("");

            Log.d(logTag, "From: " + remoteMessage.getFrom());
            Log.d(logTag, "Message: " + remoteMessage.getMessageId());

            if (type.equals("updateposts")) {
                new PostSync(this,false,false,false).loadPosts();
                if (show_nofify) {
                    showNotification(type,message,getString(R.string.new_message),data);
                }
            }

            if (type.equals("updateusers")) {
                // The payment sync runs on its own thread so that posting the notification does
                // not wait for it.
                Thread thread = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        new PaymentSync().syncPayment(context);
                    }
                });
                thread.start();
                if (show_nofify) {
                    showNotification(type, message,getString(R.string.new_message),data);
                }
            }

            // The birthday and vaccination types differ only in the title string passed to
            // showNotification.
            if (type.equals("birthday")) {
                if (show_nofify) showNotification(type,message,getString(R.string.congratulations),data);
            }

            if (type.equals("vaccinations")) {
                if (show_nofify) showNotification(type,message,getString(R.string.vaccinations_soon),data);
            }

            if (type.equals("vaccinations_tomorrow")) {
                if (show_nofify) showNotification(type,message,getString(R.string.vaccinations_tomorrow),data);
            }

            if (type.equals("admin_receive_message")) {
                // The feedback load runs on its own thread, and this type posts no notification.
                Thread thread = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        new GetFeedback().loadFeedback(context);
                    }
                });
                thread.start();
            }

            // Sends three ordered broadcasts: to the chat screen, the topic list and the subtopic
            // list. Any registered receiver may set "active" in the result extras. The receiver
            // passed here runs last and reads that value.
            if (type.equals("receive_chat")) {

                Intent activeIntent= new Intent("ru.aldevo2.chat");
                activeIntent.putExtra("status","check_active");
                // "id_topic" must be an integer string, or parseInt throws before any broadcast
                // goes out.
                activeIntent.putExtra("id_topic", Integer.parseInt(data.get("id_topic")));

                // No initial extras are supplied, so when nothing answers, getResultExtras(true)
                // returns an empty bundle and "active" defaults to false.
                sendOrderedBroadcast(activeIntent, null, new BroadcastReceiver()  {
                    @Override
                    public void onReceive(Context context, Intent intent) {
                        // Example: if no chat screen is open, active is false. When "is_notify" is
                        // "1", a notification titled with "name_topic" is posted; otherwise
                        // nothing happens.
                        Boolean active = Boolean.valueOf(getResultExtras(true).getBoolean("active",false));
                        if (active) {
                            Intent mIntent = new Intent("ru.aldevo2.chat");
                            mIntent.putExtra("status","receive_message");
                            MyFirebaseMessagingService.this.sendBroadcast(mIntent);
                        }
                        else
                        if (data.get("is_notify").equals("1")) {
                            // Off the main thread, since the notification downloads the avatar.
                            new Thread(new Runnable() {
                                @Override
                                public void run() {
                                    showNotification(type, message, data.get("name_topic"), data);
                                }
                            }).start();
                        }
                    }
                }, null, Activity.RESULT_OK ,null, null);

                // The topic and subtopic lists are only told to refresh when active; they never
                // cause a notification.
                Intent activeTopicsIntent= new Intent("ru.aldevo2.chat_topics");
                activeTopicsIntent.putExtra("status","check_active");
                sendOrderedBroadcast(activeTopicsIntent, null, new BroadcastReceiver()  {
                    @Override
                    public void onReceive(Context context, Intent intent) {
                        Boolean active = Boolean.valueOf(getResultExtras(true).getBoolean("active",false));
                        if (active) {
                            Intent mIntent = new Intent("ru.aldevo2.chat_topics");
                            mIntent.putExtra("status","receive_message");
                            MyFirebaseMessagingService.this.sendBroadcast(mIntent);
                        }
                    }
                }, null, Activity.RESULT_OK ,null, null);

                Intent activeSubTopicsIntent= new Intent("ru.aldevo2.chat_subtopics");
                activeSubTopicsIntent.putExtra("status","check_active");
                sendOrderedBroadcast(activeSubTopicsIntent, null, new BroadcastReceiver()  {
                    @Override
                    public void onReceive(Context context, Intent intent) {
                        Boolean active = Boolean.valueOf(getResultExtras(true).getBoolean("active",false));
                        if (active) {
                            Intent mIntent = new Intent("ru.aldevo2.chat_subtopics");
                            mIntent.putExtra("status","receive_message");
                            MyFirebaseMessagingService.this.sendBroadcast(mIntent);
                        }
                    }
                }, null, Activity.RESULT_OK ,null, null);
            }

            // Starts the stopwatch with the payload's "breast_side". It then asks the diary
            // activities screen whether it is open and, if so, sends it "new_activity".
            if (type.equals("activity_start")) {
                Log.d("StopwatchPushListener",type);
                Intent stopwatchService = new Intent(this, StopwatchService.class);
                stopwatchService.setAction("ru.aldevo.aldevoII.action.START_STOPWATCH");
                stopwatchService.putExtra("breast_side",data.get("breast_side"));
                startService(stopwatchService);
                Intent activeDiaryActivitiesIntent= new Intent("ru.aldevo.aldevoII.action.diary_activities");
                activeDiaryActivitiesIntent.putExtra("status","check_active");

                sendOrderedBroadcast(activeDiaryActivitiesIntent, null, new BroadcastReceiver()  {
                    @Override
                    public void onReceive(Context context, Intent intent) {
                        Boolean active = Boolean.valueOf(getResultExtras(true).getBoolean("active",false));
                        if (active) {
                            Intent mIntent = new Intent("ru.aldevo.aldevoII.action.diary_activities");
                            mIntent.putExtra("status","new_activity");
                            MyFirebaseMessagingService.this.sendBroadcast(mIntent);
                        }
                    }
                }, null, Activity.RESULT_OK ,null, null);
            }

            // Stops the stopwatch. No screen is informed and no notification is posted.
            if (type.equals("activity_stop")) {
                Log.d("StopwatchPushListener",type);
                Intent stopwatchService = new Intent(this, StopwatchService.class);
                stopwatchService.setAction("ru.aldevo.aldevoII.action.STOP_STOPWATCH");
                startService(stopwatchService);
            }
        }
    }

    /**
     * Downloads an image over HTTPS and decodes it. It returns null when any exception occurs,
     * including a malformed URL, and when the data cannot be decoded.
     */
    public Bitmap downloadBitmap(String url) {

        try {

            // Replaces the calling thread's StrictMode policy with one that permits everything, so
            // network access on that thread is not flagged.
            StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
            StrictMode.setThreadPolicy(policy);

            URL ulrn = new URL(url);

            // The cast requires an https URL. An http URL throws ClassCastException, which the
            // catch turns into a null return.
            HttpsURLConnection con = (HttpsURLConnection) ulrn.openConnection();
            con.setDoInput(true);
            con.connect();

            return BitmapFactory.decodeStream(con.getInputStream());
        }
        catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }
}
