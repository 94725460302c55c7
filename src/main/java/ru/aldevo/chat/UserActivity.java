/*
 * Shows and edits the user's chat profile: nick, locality, birthday, two flags and the avatar.
 * onCreate starts GetUserInfo, and loadProfile puts its result into the views, marks the profile
 * as loaded and wires the birthday date picker. Tapping the avatar opens ImageChooserActivity.
 * UCrop then crops the chosen file to a square in the cache, and FileUploadTask uploads it before
 * the avatar is reloaded. Back and the Up arrow both call saveProfile, which converts the birthday
 * to the server format and sends every field with UserInfoRequest.
 */
package ru.aldevo.chat;

import android.app.DatePickerDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.franmontiel.localechanger.LocaleChanger;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;
import com.yalantis.ucrop.UCrop;

import java.io.File;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.Random;

import org.json.JSONException;
import org.json.JSONObject;

import ru.aldevo.aldevoII.R;
import ru.aldevo.images.ImageChooserActivity;
import ru.aldevo.sync.FileUploadTask;
import ru.aldevo.sync.UserInfoRequest;
import ru.aldevo.sync.GetUserInfo;
import ru.aldevo.util.AppUtils;

public class UserActivity extends AppCompatActivity {
    private static final String TAG = "UserActivity";
    /**
     * onActivityResult switches on these request codes: chooserRequestCode for the image chooser
     * and cropRequestCode for the crop result.
     */
    final int chooserRequestCode = 1;
    final int cropRequestCode = 69;
    /**
     * birthdayFormat is the text the user sees, for example 05.03.1990, and apiDateFormat is the
     * server form, 1990-03-05; load and save convert between the two.
     */
    final SimpleDateFormat birthdayFormat = new SimpleDateFormat("dd.MM.yyyy", Locale.getDefault());
    final SimpleDateFormat apiDateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
    private EditText nickEdit;
    private EditText localityEdit;
    private TextView birthdayView;
    private ImageView avatarView;
    private CheckBox onlyMyNotifyCheckBox;
    private CheckBox showChildrenNamesCheckBox;
    /**
     * Folder under the API url that holds upload_file.php and the avatar files, which are named
     * after the account.
     */
    private String avatarPath = "images/avatars/";

    /**
     * Kept so the upload callback can reach the activity for Picasso and AppUtils.
     */
    private Context context;

    /**
     * True once the profile has been read, so that an unread one is never saved over the stored
     * one.
     */
    private boolean profileLoaded = false;

    /**
     * Gets the profile task's result. With a null result every field stays empty. A missing key
     * throws JSONException, and the fields after it are left unset.
     */
    private void loadProfile(JSONObject json) {
        Date birthDate = null;
        try {
            if (json != null) {
                loadAvatar(avatarView, json.getString("avatar"));
                nickEdit.setText(json.getString("nick"));
                localityEdit.setText(json.getString("locality"));

                // The flags arrive as strings, and only "1" checks a box.
                onlyMyNotifyCheckBox.setChecked(json.getString("is_only_my_notify").equals("1"));
                showChildrenNamesCheckBox.setChecked(json.getString("is_show_children_names").equals("1"));

                String dateText = "";
                // An empty birthday leaves the view blank, and the picker then opens on today; for
                // example, "1990-03-05" is shown as 05.03.1990.
                if (!json.getString("birthday").equals("")) {
                    birthDate = apiDateFormat.parse(json.getString("birthday"));
                    dateText = birthdayFormat.format(birthDate);
                }
                birthdayView.setText(dateText);
                // Set only after every key has been read, so a read that stops partway still
                // counts as not loaded and is never saved.
                profileLoaded = true;
            }
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (ParseException e) {
            e.printStackTrace();
        }

        // The picker always opens on the loaded birthday; a date picked later changes only the
        // text, not this starting value.
        final Date finalBirthDate = birthDate;
        birthdayView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Calendar calendar = Calendar.getInstance();
                if (finalBirthDate != null) {
                    calendar.setTime(finalBirthDate);
                }

                Integer year = calendar.get(Calendar.YEAR);
                Integer month = calendar.get(Calendar.MONTH);
                Integer day = calendar.get(Calendar.DAY_OF_MONTH);

                DatePickerDialog dialog = new DatePickerDialog(UserActivity.this, new DatePickerDialog.OnDateSetListener() {
                    @Override
                    public void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {
                        Calendar calendar = Calendar.getInstance();
                        // The picker's month is zero-based like Calendar.MONTH, so it is passed on
                        // without an offset.
                        calendar.set(year, month, dayOfMonth);

                        birthdayView.setText(birthdayFormat.format(calendar.getTime()));
                    }
                }, year, month, day);

                dialog.getDatePicker().setCalendarViewShown(false);
                dialog.setTitle(R.string.set_date);

                dialog.show();
            }
        });
    }

    private void loadAvatar(ImageView imageView, final String imageUrl) {
        if (imageUrl == null)
            return;

        // Random query parameter so a cached copy of the avatar is not reused
        int a = new Random().nextInt(10);
        Picasso.with(this).load(imageUrl + "?a=" + a).fit().centerCrop().into(imageView, new Callback() {
            @Override
            public void onSuccess() {

            }

            @Override
            public void onError() {

            }
        });

        // The click handler is set here, so the avatar opens the chooser only after loadAvatar has
        // run with a non-null url.
        imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(UserActivity.this, ImageChooserActivity.class);
                intent.putExtra("tip", "1");
                startActivityForResult(intent, chooserRequestCode);
            }
        });
    }

    /**
     * Runs on a new thread because the callers finish right after. Unparsable birthday text sends
     * an empty date. A profile that was never read is not sent.
     */
    private void saveProfile() {
        if (!profileLoaded)
            return;
        new Thread(new Runnable() {

            @Override
            public void run() {
                // Stays empty when the view is blank or its text fails to parse, and the empty
                // value is then sent as the birthday.
                String dateSQL = "";

                try {
                    if (!birthdayView.getText().toString().equals(""))
                    {
                        String dateText = birthdayView.getText().toString();
                        Date date = birthdayFormat.parse(dateText);
                        dateSQL = apiDateFormat.format(date);
                    }
                } catch (ParseException e) {
                    e.printStackTrace();
                }

                String nick = nickEdit.getText().toString();
                String locality = localityEdit.getText().toString();
                String onlyMyNotify = onlyMyNotifyCheckBox.isChecked() ? "1" : "0";
                String showChildrenNames = showChildrenNamesCheckBox.isChecked() ? "1" : "0";

                // The flags are sent as "1" or "0" strings, the same form that loadProfile reads
                // back.
                UserInfoRequest request = new UserInfoRequest(nick, dateSQL, locality, onlyMyNotify, showChildrenNames);
                request.send(UserActivity.this);
            }
        }).start();
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(LocaleChanger.configureBaseContext(base));
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A cancelled chooser or crop only writes a log line and changes nothing.
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                case chooserRequestCode:
                    // The chooser returns the picked image's path in the "file" extra.
                    String filePath = data.getStringExtra("file");
                    Uri sourceUri = Uri.fromFile(new File(filePath));
                    // The crop output is written to the cache as <account>.jpg, and the crop case
                    // below reads back that same path.
                    Uri destinationUri = Uri.fromFile(new File(this.getCacheDir(), AppUtils.getAccount(this) + ".jpg"));

                    UCrop.of(sourceUri, destinationUri)
                            .withAspectRatio(1, 1)
                            .withMaxResultSize(512, 512)
                            .start(this);

                    break;
                case cropRequestCode:
                    String file = Uri.fromFile(new File(this.getCacheDir(), AppUtils.getAccount(this) + ".jpg")).getPath();
                    if (!file.equals("")) {
                        // Uploads the cropped file to upload_file.php in the avatar folder, using
                        // the account-based file name on the server.
                        FileUploadTask uploadTask = new FileUploadTask(this, file, AppUtils.getApiUrl(this) + avatarPath + "upload_file.php", AppUtils.getAccount(this) + ".jpg") {
                            @Override
                            protected void onPostExecute(String result) {
                                super.onPostExecute(result);
                                // Only the literal "success" reloads the avatar. After a failed
                                // task, result is "" and the old image remains.
                                if (result.equals("success")) {
                                    // Drops Picasso's cached entry for the plain avatar url before
                                    // loading the new image.
                                    Picasso.with(context).invalidate(AppUtils.getApiUrl(context) + avatarPath + AppUtils.getAccount(context) + ".jpg");
                                    loadAvatar(avatarView, AppUtils.getApiUrl(context) + avatarPath + AppUtils.getAccount(context) + ".jpg");
                                }
                            }
                        };
                        uploadTask.execute();
                    }
                    break;
            }
        } else {
            Log.i("TAG", "Nothing happened");
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.chat_settings);

        this.context = this;

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowTitleEnabled(false);

        nickEdit = findViewById(R.id.etNick);
        localityEdit = findViewById(R.id.etLocality);
        avatarView = findViewById(R.id.ivAvatar);
        onlyMyNotifyCheckBox = findViewById(R.id.cbOnlyMyNotify);
        showChildrenNamesCheckBox = findViewById(R.id.cbShowChildrenNames);

        birthdayView = findViewById(R.id.etBirthday);

        // The profile is requested each time the screen is created, and saveProfile does nothing
        // until this result has been parsed.
        new GetUserInfo(this) {
            @Override
            protected void onPostExecute(JSONObject result) {
                loadProfile(result);
            }
        }.execute();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // The save runs on its own thread, so finish does not wait for the request to
            // complete.
            saveProfile();
            finish();
            return true;
        }

        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == android.R.id.home) {
            // The Up arrow saves and closes the screen the same way Back does.
            saveProfile();
            finish();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }
}
