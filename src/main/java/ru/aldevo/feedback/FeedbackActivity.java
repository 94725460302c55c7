/*
 * Shows a feedback conversation stored in the local "feedback" table and lets the user send text
 * or image messages, delete them, and copy them. Each local change is written to the database
 * first and then passed to refresh, which starts a FeedbackSync thread, re-reads the table and
 * rebinds the list. A broadcast receiver on "ru.aldevo2.feedback" answers activity checks from the
 * messaging service, reloads when messages arrive, and uploads images once the sync reports a
 * server id. When AppUtils.isAdmin is set, the screen works on the single user named by the
 * "id_user" extra: it filters rows by that user, tags inserted rows with it, and resets that
 * user's unread count.
 */
package ru.aldevo.feedback;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.franmontiel.localechanger.LocaleChanger;

import hani.momanii.supernova_emoji_library.Actions.EmojIconActions;
import hani.momanii.supernova_emoji_library.Helper.EmojiconEditText;

import java.util.ArrayList;

import ru.aldevo.adapter.FeedbackAdapter;
import ru.aldevo.model.FeedbackItem;
import ru.aldevo.aldevoII.R;
import ru.aldevo.database.BabyDatabase;
import ru.aldevo.sync.FeedbackSync;
import ru.aldevo.sync.FileUploadTask;
import ru.aldevo.images.ImageChooserActivity;
import ru.aldevo.util.AppUtils;

public class FeedbackActivity extends AppCompatActivity implements View.OnClickListener  {

    /**
     * Both paths are relative to AppUtils.getApiUrl; the image path also gets account and id query
     * parameters.
     */
    private static String uploadFilePath= "images/feedback/upload_file.php";
    private static String reportUploadPath= "reports/upload_file.php";

    /**
     * Request code for the image chooser, checked again in onActivityResult.
     */
    public final int imageRequestCode=1;
    private BabyDatabase dbHelper;
    private SQLiteDatabase database;
    private ListView listView;
    private ProgressBar progressBar;
    private Context context;
    private ImageButton sendButton;
    private ImageButton attachButton;
    private ImageButton emojiButton;
    private EmojIconActions emojiPopup;
    private EmojiconEditText messageEdit;
    /**
     * Holds the rows from the last loadMessages call. Context-menu positions index into it
     * directly, so it must stay in step with the adapter built from it.
     */
    private ArrayList<FeedbackItem> messages= new ArrayList<>();
    final String tag = "FeedbackActivity";
    private Toolbar toolbar;
    /**
     * Taken from the "id_user" extra, defaulting to 0. In admin mode it filters the query and tags
     * inserted rows.
     */
    private int userId;
    private boolean isPayed;
    private String account;
    /**
     * Static, so it is shared by all instances. It is true from onCreate and onResume until
     * onPause, and the receiver reports it in answer to "check_active".
     */
    public static Boolean isActive = false;
    BroadcastReceiver syncReceiver;

    /**
     * The send button stays disabled from a send until the receiver gets "new_message" or
     * "receive_message", or until the offline check resets it.
     */
    private void setSendingState(boolean isSending) {

        if (isSending) {
            progressBar.setVisibility(View.VISIBLE);
            sendButton.setImageResource(R.drawable.bl_icon_chat_sending);
            sendButton.setEnabled(false);
        }
        else {
            progressBar.setVisibility(View.GONE);
            sendButton.setImageResource(R.drawable.bl_icon_chat_send);
            sendButton.setEnabled(true);
        }
    }

    /**
     * Writes only the text and image source. Rows from non-admin users set neither is_admin nor
     * id_user. An SQLiteException is logged, and the later refresh simply will not show the row.
     */
    private void insertMessage(String message,String image) {

        ContentValues contentValues = new ContentValues();

        try {
            contentValues.put("message", message);
            contentValues.put("src", image);
            if (AppUtils.isAdmin) {
                contentValues.put("is_admin", 1);
                contentValues.put("id_user",userId);
            }

            database.insert("feedback", null, contentValues);

            Log.d(tag, "insert new Message");

            contentValues.clear();
        }
        catch (SQLiteException e){
            Log.e(getClass().getSimpleName(), "Could not execute the query");
        }
    }

    /**
     * Builds a new adapter from the list on every call. An empty list clears the adapter so that
     * no stale rows remain visible.
     */
    private void showMessages() {

        if (messages.size()>0) {
            FeedbackAdapter adapter = new FeedbackAdapter(context,messages,account);
            listView.setAdapter(adapter);
        }
        else {
            listView.setAdapter(null);
        }

    }

    private void loadMessages() {

        Cursor cursor=null;
        // The trailing space keeps "order by" separate. For example, with userId 42 the query
        // reads "select * from feedback f where f.del = 0 and id_user=42 order by f.id".
        String whereUser= AppUtils.isAdmin ? "and id_user="+Integer.toString(userId)+" " : "";

        try {

            // Cleared before the query, so a failed query leaves the list empty rather than stale.
            messages.clear();

            cursor = database.rawQuery(
                    "select * from feedback f where f.del = 0 " + whereUser +
                            "order by f.id",null);

                if(cursor!=null) {

                    // moveToFirst is false for an empty result, which skips the loop and leaves
                    // the list empty.
                    if (cursor.moveToFirst() )
                    do {
                        FeedbackItem message = new FeedbackItem(
                                cursor.getInt(cursor.getColumnIndex("id")),
                                cursor.getString(cursor.getColumnIndex("message")),
                                cursor.getString(cursor.getColumnIndex("src")),
                                cursor.getString(cursor.getColumnIndex("date_edit")),
                                cursor.getInt(cursor.getColumnIndex("is_admin")),
                                cursor.getInt(cursor.getColumnIndex("id_user")),
                                cursor.getInt(cursor.getColumnIndex("del"))
                        );
                        messages.add(message);
                    }
                    while (cursor.moveToNext());
                }
        }
        catch (SQLiteException e){
            Log.e(getClass().getSimpleName(), "Could not execute the query");
        }
        finally {
            // Runs whether or not the query or reading threw, so the cursor is closed in every
            // case.
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }
    }

    /**
     * Checks connectivity first and shows an error toast when offline. Empty text is ignored
     * without showing the spinner.
     */
    private void sendMessage() {

        if (!AppUtils.isOnline(this)) {
            setSendingState(false);
            AppUtils.showToast(this, getString(R.string.connection_error));
            return;
        }

        String message = messageEdit.getText().toString();

        if (!message.equals("")) {
            // The text box is cleared before the insert, and the spinner stays on until the
            // receiver reports a new or received message.
            setSendingState(true);
            messageEdit.setText("");
            insertMessage(message,"");
            refresh(true);
        }
    }

    /**
     * Shows the attach button only while the text box is empty, so a message carries either text
     * or an image.
     */
    private void setupTextWatcher() {

        TextWatcher textWatcher = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                String text= messageEdit.getText().toString();
                attachButton.setVisibility(text.equals("") ? View.VISIBLE : View.GONE);
            }
        };

        messageEdit.addTextChangedListener(textWatcher);
    }

    public void registerSyncReceiver() {

        syncReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                
                // Every broadcast must carry "status", since equals is called on the value read
                // from it.
                String status = intent.getStringExtra("status");
                Bundle resultExtras = getResultExtras(true);

                // In admin mode, "active" also requires the broadcast's "account" to equal this
                // screen's account. An admin viewing another user's thread therefore does not
                // count as active for this one.
                if (status.equals("check_active")) {
                    if (AppUtils.isAdmin) {
                        Boolean active = isActive;
                        String accountNow= intent.getStringExtra("account");
                        active= active && accountNow.equals(account);
                        resultExtras.putBoolean("active", active);
                    }
                    else {
                        resultExtras.putBoolean("active", isActive);
                    }
                }

                if (status.equals("new_message") || status.equals("receive_message")) {
                    setSendingState(false);
                    refresh(false);
                }

                // Sent with the server-side id of an image row; the local file is then uploaded
                // under that id.
                if (status.equals("send_image")) {
                    String image_id_server= intent.getStringExtra("id_server");
                    String imagePath = intent.getStringExtra("src");
                    uploadImage(image_id_server,imagePath);
                }
            }
        };

        IntentFilter intentFilter = new IntentFilter("ru.aldevo2.feedback");
        // Only senders that hold the app's own signature permission reach send_image.
        registerReceiver(syncReceiver, intentFilter, getPackageName() + ".permission.FEEDBACK", null);
    }

    /**
     * Deletes softly by setting del to 1 after confirmation. loadMessages keeps only rows with del
     * = 0, so the row disappears on refresh, and refresh(true) also starts a sync.
     */
    public void confirmDelete(final String id) {


        AlertDialog dialog = new AlertDialog.Builder(this)
                .setTitle(R.string.action_delete_item)
                .setMessage(R.string.confirm_delete_note)
                .setIcon(R.drawable.ic_delete_black_24dp)
                .setPositiveButton(R.string.action_delete_item, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {

                        ContentValues contentValues = new ContentValues();

                        try {
                            contentValues.put("del", 1);
                            database.update("feedback", contentValues, "id="+id, null);

                            Log.d(tag, "delete message");
                            refresh(true);
                        }
                        catch (SQLiteException e){
                            Log.e(getClass().getSimpleName(), "Could not execute the query");
                        }

                        dialog.dismiss();
                    }}
                )
                .setNegativeButton(R.string.Cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        dialog.dismiss();
                    }}
                )
                .create();
        dialog.show();
    }

    /**
     * The chooser receives "tip" and "file" and returns a "file" id and a "description" in its
     * result.
     */
    public void openImageChooser(String status,String image_id) {
        Intent intent = new Intent(this, ImageChooserActivity.class);
        intent.putExtra("tip",status);
        intent.putExtra("file",image_id);
        startActivityForResult(intent, imageRequestCode);
    }

    /**
     * The sync runs on its own thread while the reload reads the local table immediately, so the
     * reload shows local state. Synced changes appear when the receiver later triggers
     * refresh(false).
     */
    public void refresh(boolean syncUsers) {
        if (syncUsers) syncUsers();
        loadMessages();
        showMessages();
        if (AppUtils.isAdmin) resetUnreadCount();
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // Wraps the base context with LocaleChanger so this screen uses the locale chosen in the
        // app.
        super.attachBaseContext(LocaleChanger.configureBaseContext(newBase));
    }

    /**
     * Each call starts a new thread, so repeated refreshes can run several syncs at the same time.
     */
    public void syncUsers() {
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                new FeedbackSync().syncFeedback(context);
            }
        });
        thread.start();
    }

    public void uploadImage(String imageId,String imagePath) {

        // Example target: base + "images/feedback/upload_file.php?account=<account>&id=<imageId>",
        // uploaded under the file name "new.jpg".
        new FileUploadTask(this,imagePath,AppUtils.getApiUrl(context)+
                FeedbackActivity.uploadFilePath+"?account="+AppUtils.getAccount(context)+
                "&id="+imageId,"new.jpg").execute();
    }

    /**
     * Sets the unread count for this user's row in feedback_users to 0. Only refresh in admin mode
     * calls it.
     */
    public void resetUnreadCount() {

        ContentValues contentValues = new ContentValues();

        try {
            contentValues.put("cnt", 0);
            database.update("feedback_users", contentValues, "id_user="+Integer.toString(userId), null);

            contentValues.clear();
        }
        catch (SQLiteException e){
            Log.e(getClass().getSimpleName(), "Could not execute the query");
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Any result other than RESULT_OK only logs and inserts nothing.
        if (resultCode == RESULT_OK) {
            if (requestCode == imageRequestCode) {
                String image_id= data.getStringExtra("file");
                String image_message= data.getStringExtra("description");
                // An empty "file" means no image was chosen. Otherwise the description becomes the
                // message text and the id goes into src.
                if (!image_id.equals("")) {
                    insertMessage(image_message,image_id);
                    refresh(true);
                }
            }
        }
        else {
            Log.i("TAG", "Nothing happened");
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btnSmile:
                emojiPopup.ShowEmojIcon();
                break;
            case R.id.btnImg:
                openImageChooser("1","");
                break;
            case R.id.btnSend:
                sendMessage();
                break;
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {

        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
        // The position indexes the same list the adapter was built from, so it picks the
        // long-pressed row.
        FeedbackItem message = messages.get(info.position);

        switch (item.getItemId()) {

            case R.id.copy_item:
                AppUtils.copyToClipboard(this,message.message);
                return true;
            case R.id.delete_item:
                confirmDelete(Integer.toString(message.id));
                return true;
            default:
                // Unknown items are passed to the options-menu handler.
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setContentView(R.layout.feedback);
        context= this;

        dbHelper= new BabyDatabase(this);
        dbHelper.open();
        // This single handle is used by every query and update in the activity.
        database= dbHelper.db;

        listView= (ListView)findViewById(R.id.list);
        registerForContextMenu(listView);

        progressBar= (ProgressBar)findViewById(R.id.pbSend);

        sendButton = (ImageButton)findViewById(R.id.btnSend);
        sendButton.setOnClickListener(this);

        attachButton = (ImageButton)findViewById(R.id.btnImg);
        attachButton.setOnClickListener(this);

        emojiButton = (ImageButton)findViewById(R.id.btnSmile);
        emojiButton.setOnClickListener(this);

        messageEdit = (EmojiconEditText)findViewById(R.id.eetMessage);
        messageEdit.setUseSystemDefault(true);

        setupTextWatcher();

        RelativeLayout rootView= (RelativeLayout)findViewById(R.id.rlRoot);
        emojiPopup = new EmojIconActions(this, rootView, messageEdit,emojiButton,"#495C66", "#DCE1E2", "#E6EBEF");
        emojiPopup.setIconsIds(R.drawable.ic_action_keyboard, R.drawable.bl_icon_chat_smile);
        emojiPopup.setUseSystemEmoji(true);

        // Initializing Toolbar and setting it as the actionbar
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowTitleEnabled(false);

        Intent intent = getIntent();

        userId=intent.getIntExtra("id_user", 0);
        isPayed=intent.getIntExtra("is_payed", 0) ==1;
        account=intent.getStringExtra("account");

        // Opening the screen clears the "is_new_feedback" preference flag.
        SharedPreferences.Editor sharedPrefEditor = PreferenceManager.getDefaultSharedPreferences(this).edit();
        sharedPrefEditor.putBoolean("is_new_feedback", false);
        sharedPrefEditor.apply();

        // The header and the pro marker appear only for admins. The title reads as account
        // followed by the user id in parentheses, for example "name(42)".
        if (AppUtils.isAdmin) {
            if (account!=null && !account.equals("")) {
                TextView tvTitle= (TextView)findViewById(R.id.tvTitleHeader);
                tvTitle.setText(account+"("+userId+")");
            }

            if (isPayed) {
                View ivPro= findViewById(R.id.ivPro);
                ivPro.setVisibility(View.VISIBLE);
            }
        }

        // The first refresh runs before the receiver is registered, and isActive is set only after
        // both steps.
        refresh(true);

        registerSyncReceiver();
        isActive= true;
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.context_feedback, menu);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.menu_feedback, menu);

        if (!AppUtils.isAdmin) {
            menu.findItem(R.id.copy_id).setVisible(false);
            menu.findItem(R.id.copy_account).setVisible(false);
        }

        return true;
    }

    @Override
    protected void onDestroy() {
        // Pairs with the registration in onCreate. The receiver lives from creation to
        // destruction, not just while the screen is in the foreground.
        unregisterReceiver(syncReceiver);
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch(item.getItemId()) {

            case android.R.id.home:
                finish();
                return true;
            case R.id.send_report:
                // Uploads the local "bldb" database file to the report endpoint under the name
                // "<account>.sqlite" and shows a toast only when the response is "success".
                String tmpDir= context.getApplicationInfo().dataDir+"/databases/bldb";

                FileUploadTask fileUploadTask= new FileUploadTask(this,tmpDir,AppUtils.getApiUrl(this)+
                        FeedbackActivity.reportUploadPath,AppUtils.getAccount(this)+".sqlite") {
                    @Override
                    protected void onPostExecute(String response) {
                        super.onPostExecute(response);
                        Log.d("response", response);
                        if (response.equals("success")) {
                            AppUtils.showToast(FeedbackActivity.this, getString(R.string.Ready));
                        }
                    }
                };
                    fileUploadTask.execute();
                return true;
            // The copy items are hidden for non-admins in onCreateOptionsMenu. After copying, the
            // cases break and fall through to the superclass call.
            case R.id.copy_id:
                AppUtils.copyToClipboard(this,Integer.toString(userId));
                break;
            case R.id.copy_account:
                AppUtils.copyToClipboard(this,account);
                break;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        // Once paused, the receiver answers "check_active" with false, so a chat push then leads
        // to a notification.
        isActive= false;
        super.onPause();
    }

    @Override
    protected void onResume() {
        isActive= true;
        super.onResume();
    }
}
