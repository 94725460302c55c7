/*
 * The photo comes either from the camera through CameraImagePicker or from the gallery through
 * ImagePicker. Its thumbnail is shown with Picasso, and the chosen file path goes back with the
 * edited fields through setResult. The "tip" extra picks the mode: 1 and 4 hide the date, 4 also
 * hides both pick buttons and shows the OK button at once, 2 fills in today's date and shows the
 * main checkbox, and 3 loads an existing record's id, date, description and file. Each pick button
 * first checks a runtime permission. If it is missing, the request goes out and
 * onRequestPermissionsResult starts the pick again. Picker results reach onActivityResult, which
 * hands the data to the matching picker.
 */
package ru.aldevo.images;

import android.Manifest;
import android.app.DatePickerDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.InputType;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.franmontiel.localechanger.LocaleChanger;
import com.kbeanie.multipicker.api.CameraImagePicker;
import com.kbeanie.multipicker.api.ImagePicker;
import com.kbeanie.multipicker.api.callbacks.ImagePickerCallback;
import com.kbeanie.multipicker.api.entity.ChosenImage;
import com.kbeanie.multipicker.api.exceptions.PickerException;
import com.kbeanie.multipicker.utils.StreamHelper;
import com.squareup.picasso.Callback;
import com.squareup.picasso.MemoryPolicy;
import com.squareup.picasso.NetworkPolicy;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;

import java.io.File;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import ru.aldevo.aldevoII.R;
import ru.aldevo.util.AppUtils;

/**
 * Takes or picks one photo, lets the user edit date, description and main flag, and returns them
 * as the activity result. Picker results arrive through onImagesChosen and onError.
 */
public class ImageChooserActivity extends AppCompatActivity implements ImagePickerCallback {

    /**
     * Dates travel in and out as yyyy-MM-dd but are shown and typed as dd.MM.yyyy. Both formats
     * use the default locale.
     */
    final SimpleDateFormat isoDateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
    final SimpleDateFormat displayDateFormat = new SimpleDateFormat("dd.MM.yyyy", Locale.getDefault());
    /**
     * These codes are passed to the permission requests and matched again in
     * onRequestPermissionsResult.
     */
    private final int makePhotoRequest = 1;
    private final int choosePhotoRequest = 2;
    private final int pickerRequest = 3;
    private ImageView thumbView;
    private ProgressBar progressBar;
    private EditText descriptionEdit;
    private CheckBox mainCheckBox;
    /**
     * This stays "" unless tip 3 loads an existing record's id, and it is returned as "id".
     */
    private String recordId = "";
    private EditText dateEdit;
    /**
     * Returned as "file". It holds the camera output path after pickCamera, the original path
     * after a pick, or the record's file in tip 3.
     */
    private String filePath;
    private ImageButton okButton;
    /**
     * The thumbnail path from the picker, which is what thumbView shows.
     */
    private String pickerPath;
    private ImagePicker imagePicker;
    private CameraImagePicker cameraPicker;

    /**
     * Returns "" when no date can be found. file URIs give the modification time, content URIs
     * the last_modified column, both as dd.MM.yyyy.
     */
    private String getFileDate(Uri uri) {
        Cursor returnCursor = null;
        String strDate = "";
        // The scheme is told apart by string prefix, and any other scheme returns "".
        if (uri.toString().startsWith("file")) {
            File oFile = new File(uri.getPath());
            if (oFile.exists()) {
                Date lastModDate = new Date(oFile.lastModified());
                strDate = displayDateFormat.format(lastModDate);
            }
        } else if (uri.toString().startsWith("content")) {
            try {
                returnCursor = getContentResolver().query(uri, null, null, null, null);
                // verifyCursor can throw PickerException. It is caught below, so the method then
                // returns "".
                StreamHelper.verifyCursor(uri, returnCursor);
                if (returnCursor.moveToFirst()) {
                    // Not every provider has a last_modified column. Without it the date stays "".
                    if (returnCursor.getColumnIndex("last_modified") != -1) {
                        long lastModifiedDate = returnCursor.getLong(returnCursor.getColumnIndex("last_modified"));
                        // format(Object) takes the boxed long as milliseconds since the epoch.
                        strDate = displayDateFormat.format(lastModifiedDate);
                    }
                }
            } catch (PickerException e) {
            } finally {
                // The cursor is closed on every path, including after an exception.
                if (returnCursor != null)
                    returnCursor.close();
            }
        }
        return strDate;
    }

    private void initPicker(Intent data) {
        // The launching intent goes to the picker only when it carries an action, a MIME type and
        // extras. A plain launch skips it.
        if (data != null && data.getAction() != null && data.getType() != null && data.getExtras() != null) {
            if (imagePicker == null) {
                imagePicker = new ImagePicker(this);
                imagePicker.setImagePickerCallback(this);
            }
            imagePicker.submit(data);
        }
    }

    private void loadImage(ImageView image, final String path) {
        File imgFile = new File(path);
        RequestCreator request;
        // Local files load through a file Uri, and any other path is passed to Picasso as a
        // string.
        if (imgFile.isFile()) {
            request = Picasso.with(this).load(Uri.fromFile(imgFile));
        } else {
            request = Picasso.with(this).load(path);
        }
        request.fit();
        request.centerCrop();
        request.placeholder(R.drawable.progress_animation);
        // Remote paths bypass the memory cache and local files bypass the disk cache, so an image
        // that changed at the same path is read again.
        if (!imgFile.isFile()) {
            request.memoryPolicy(MemoryPolicy.NO_CACHE);
        } else {
            request.networkPolicy(NetworkPolicy.NO_CACHE);
        }
        request.into(image, new Callback() {
            @Override
            public void onSuccess() {
                Log.d("Picasso", "loaded successfully " + path);
            }

            @Override
            public void onError() {
                Log.d("Picasso", "loading error " + path);
            }
        });
    }

    /**
     * Returns true when storage write is granted. Otherwise it requests the permission and returns
     * false, and onRequestPermissionsResult retries with the same requestCode.
     */
    private boolean checkStoragePermission(int requestCode) {
        int write = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (write == PackageManager.PERMISSION_GRANTED) {
            Log.v("ICA", "Permission write storage is granted");
            return true;
        } else {
            Log.v("ICA", "Permission write storage is revoked");
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
            return false;
        }
    }

    /**
     * Works like checkStoragePermission for the camera. pickCamera passes code 3.
     */
    private boolean checkCameraPermission(int requestCode) {
        int write = ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA);
        if (write == PackageManager.PERMISSION_GRANTED) {
            Log.v("ICA", "Permission camera storage is granted");
            return true;
        } else {
            Log.v("ICA", "Permission camera storage is revoked");
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA}, requestCode);
            return false;
        }
    }

    /**
     * The date is converted from display to ISO format, and an empty field sends "". If parsing
     * throws, nothing is returned and the screen stays open.
     */
    private void submitResult() {
        Intent returnIntent = new Intent();
        try {
            returnIntent.putExtra("id", recordId);
            returnIntent.putExtra("file", filePath);
            String date = "";
            String str = dateEdit.getText().toString();
            // For example, dd.MM.yyyy text is parsed and sent back as yyyy-MM-dd.
            if (!str.equals("")) {
                Date displayDate = displayDateFormat.parse(str);
                date = isoDateFormat.format(displayDate);
            }
            returnIntent.putExtra("date", date);
            returnIntent.putExtra("description", AppUtils.firstNonNull(descriptionEdit.getText().toString(), ""));
            // The flag goes back as 1 or 0, the same form as the incoming "is_main" extra.
            returnIntent.putExtra("is_main", mainCheckBox.isChecked() ? 1 : 0);
            setResult(RESULT_OK, returnIntent);
            super.finish();
        } catch (ParseException e) {
            e.printStackTrace();
        }
    }

    /**
     * The progress bar stays visible until onImageChosen or the error callback onError hides it.
     */
    public void pickImage() {
        progressBar.setVisibility(View.VISIBLE);
        // A new picker replaces any earlier one, and the 3111 branch of onActivityResult submits
        // the result to it.
        imagePicker = new ImagePicker(ImageChooserActivity.this);
        imagePicker.setFolderName("aldevo");
        imagePicker.setRequestId(1234);
        // The picker is told to cap the chosen image at 1024 by 768.
        imagePicker.ensureMaxSize(1024, 768);
        imagePicker.shouldGenerateThumbnails(true);
        imagePicker.shouldGenerateMetadata(true);
        imagePicker.setImagePickerCallback(this);

        Bundle extras = new Bundle();
        extras.putInt("android.intent.extras.CAMERA_FACING", 1);
        imagePicker.setCacheLocation(200);
        imagePicker.pickImage();
    }

    public void onImageChosen(final ChosenImage image) {
        // The original path becomes the returned file, and the thumbnail path is only for display.
        filePath = image.getOriginalPath();
        pickerPath = image.getThumbnailPath();
        Log.i("ICA", "Chosen Image: O - " + filePath);
        Log.i("ICA", "Chosen Image: T - " + pickerPath);

        progressBar.setVisibility(View.GONE);
        if (image != null) {
            // Got the result
            Log.i("ICA", "Chosen Image: Is not null");
            // The OK button appears only once an image has arrived, except in modes 3 and 4, where
            // onCreate shows it at once.
            loadImage(thumbView, pickerPath);
            okButton.setVisibility(View.VISIBLE);

        } else {
            Log.i("ICA", "Chosen Image: Is null");
        }
    }

    @Override
    public void onError(String s) {
        // The picker's message is shown as a long toast, and the spinner stops.
        Toast.makeText(this, s, Toast.LENGTH_LONG).show();
        progressBar.setVisibility(View.GONE);
    }

    @Override
    public void onImagesChosen(List<ChosenImage> list) {
        // Only the first chosen image is used.
        onImageChosen(list.get(0));
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(LocaleChanger.configureBaseContext(newBase));
    }

    public void pickCamera() {

        // The literal 3 matches case 3 in onRequestPermissionsResult, which calls pickCamera again
        // once the permission is granted.
        if (!checkCameraPermission(3)) return;

        progressBar.setVisibility(View.VISIBLE);
        cameraPicker = new CameraImagePicker(ImageChooserActivity.this);
        cameraPicker.setDebugglable(true);
        cameraPicker.setCacheLocation(200);
        cameraPicker.setImagePickerCallback(this);
        cameraPicker.shouldGenerateThumbnails(true);
        cameraPicker.shouldGenerateMetadata(true);
        // The camera's output path is kept in filePath. If the activity is recreated it is saved,
        // and onActivityResult can rebuild the picker with it.
        filePath = cameraPicker.pickImage();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The spinner is hidden for every result, including a cancelled pick.
        progressBar.setVisibility(View.GONE);
        if (resultCode == RESULT_OK) {

            if (requestCode == 3111) {
                if (imagePicker == null) {
                    imagePicker = new ImagePicker(ImageChooserActivity.this);
                    imagePicker.setImagePickerCallback(this);
                }
                imagePicker.submit(data);

                // When the gallery item's modification date can be read, it fills the date field.
                // An empty result leaves the field as it was.
                if (data != null && data.getData() != null) {
                    String date = getFileDate(data.getData());
                    if (!date.equals("")) {
                        dateEdit.setText(date);
                    }
                }
            } else if (requestCode == 4222) {
                // The picker is null here when the activity was recreated while the camera was
                // open. It is rebuilt with the saved output path so submit can find the photo.
                if (cameraPicker == null) {
                    cameraPicker = new CameraImagePicker(ImageChooserActivity.this);
                    cameraPicker.setImagePickerCallback(this);
                    cameraPicker.reinitialize(filePath);
                }
                cameraPicker.submit(data);
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.i("ICA", "Activity Created");
        setContentView(R.layout.image_chooser);
        Toolbar myToolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(myToolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        Intent intent = getIntent();
        // The launching intent can itself carry an image for the picker to process.
        initPicker(intent);
        Button btnMakePhoto = (Button) findViewById(R.id.btnMakePhoto);
        btnMakePhoto.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Storage is checked first, then pickCamera checks the camera. If storage is
                // missing, code 1 makes onRequestPermissionsResult call pickCamera after the
                // grant.
                if (checkStoragePermission(makePhotoRequest)) {
                    pickCamera();
                }
            }
        });
        Button btnChoosePhoto = (Button) findViewById(R.id.btnChoosePhoto);
        btnChoosePhoto.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (checkStoragePermission(choosePhotoRequest)) {
                    pickImage();
                }
            }
        });
        okButton = (ImageButton) findViewById(R.id.btnOk);
        okButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                submitResult();
            }
        });
        TextView titleHeader = (TextView) findViewById(R.id.tvTitleHeader);
        Calendar calendar = Calendar.getInstance();
        String tip = intent.getStringExtra("tip");
        dateEdit = (EditText) findViewById(R.id.edittext_date);
        descriptionEdit = (EditText) findViewById(R.id.edittext_description);
        thumbView = (ImageView) findViewById(R.id.imageViewThumb);
        progressBar = (ProgressBar) findViewById(R.id.progressBar);
        // The spinner starts hidden. Only mode 4 shows it here.
        progressBar.setVisibility(View.GONE);
        int isMain = intent.getIntExtra("is_main", 0);
        mainCheckBox = (CheckBox) findViewById(R.id.cbMain);
        // The checkbox is hidden by default and shown only in modes 2 and 3.
        mainCheckBox.setVisibility(View.GONE);
        // An image that is already main is locked as checked, so this screen cannot unset it.
        if (isMain == 1) {
            mainCheckBox.setEnabled(false);
            mainCheckBox.setChecked(true);
        }
        RelativeLayout relativeLayout = (RelativeLayout) findViewById(R.id.rlRoot);
        if (AppUtils.getAppVariant() == 2) {
            AppUtils.applySkinBackground(relativeLayout);
        }
        if ((tip.equals("1") || tip.equals("4"))) {
            dateEdit.setVisibility(View.GONE);
            if (tip.equals("4")) {
                okButton.setVisibility(View.VISIBLE);
                // Mode 4 hides both pick buttons, shows OK and the spinner, and adds "..." to the
                // publication title.
                progressBar.setVisibility(View.VISIBLE);
                btnMakePhoto.setVisibility(View.GONE);
                btnChoosePhoto.setVisibility(View.GONE);
                titleHeader.setText(getString(R.string.publication) + "...");
            }
        } else {
            // TYPE_NULL keeps the soft keyboard away, so a tap on the field only opens the date
            // picker.
            dateEdit.setInputType(InputType.TYPE_NULL);
            dateEdit.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Calendar cal = Calendar.getInstance();
                    // The picker dialog opens on today's date.
                    Integer year = cal.get(Calendar.YEAR);
                    Integer month = cal.get(Calendar.MONTH);
                    Integer day = cal.get(Calendar.DAY_OF_MONTH);

                    DatePickerDialog dialog = new DatePickerDialog(ImageChooserActivity.this,
                            new DatePickerDialog.OnDateSetListener() {
                                @Override
                                public void onDateSet(DatePicker view, int year, int month, int day) {
                                    Calendar c = Calendar.getInstance();
                                    // DatePicker gives a 0-based month, the same as Calendar.set
                                    // expects.
                                    c.set(year, month, day);
                                    dateEdit.setText(displayDateFormat.format(c.getTime()));
                                }
                            }, year, month, day);

                    // Only the spinner controls are shown, without the calendar grid.
                    dialog.getDatePicker().setCalendarViewShown(false);
                    dialog.setTitle(R.string.set_date);
                    dialog.show();
                }
            });
            if (tip.equals("2")) {
                // Mode 2 starts with today's date filled in.
                dateEdit.setText(displayDateFormat.format(calendar.getTime()));
                mainCheckBox.setVisibility(View.VISIBLE);
            }
            if (tip.equals("3")) {
                recordId = intent.getStringExtra("id");
                try {

                    String dateStr = intent.getStringExtra("date");
                    if (dateStr != null) {
                        // The stored yyyy-MM-dd date is shown as dd.MM.yyyy. A date that fails to
                        // parse is logged and the field stays empty.
                        Date date = isoDateFormat.parse(dateStr);
                        String strDate = displayDateFormat.format(date);
                        dateEdit.setText(strDate);
                    }
                } catch (ParseException e) {
                    e.printStackTrace();
                }
                descriptionEdit.setText(intent.getStringExtra("description"));
                filePath = intent.getStringExtra("file");
                // The record's file can be a local path or a URL, and loadImage handles either.
                loadImage(thumbView, filePath);
                okButton.setVisibility(View.VISIBLE);
                mainCheckBox.setVisibility(View.VISIBLE);
            }
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.i("ICA", "Activity Destroyed");
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Finishing without setResult returns RESULT_CANCELED to the caller.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Codes 1 and 3 both go to pickCamera, and code 2 goes to pickImage. A denied permission
        // does nothing.
        switch (requestCode) {
            case 1: {
                // After storage is granted, pickCamera still checks the camera and may request it
                // with code 3.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    Log.v("ICA", "Permission: " + permissions[0] + " was " + grantResults[0]);
                    pickCamera();
                }
                break;
            }
            case 2: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    Log.v("ICA", "Permission: " + permissions[0] + " was " + grantResults[0]);
                    pickImage();
                }
                break;
            }
            case 3: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    Log.v("ICA", "Permission: " + permissions[0] + " was " + grantResults[0]);
                    pickCamera();
                }
                break;
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        // pickerPath and the camera's output path survive recreation, for example while the
        // camera or gallery app is in front.
        if (savedInstanceState != null && savedInstanceState.containsKey("picker_path")) {
            pickerPath = savedInstanceState.getString("picker_path");
            filePath = savedInstanceState.getString("file_path");
        }
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Both paths are saved even when null, so a restore then sets them back to null.
        outState.putString("picker_path", pickerPath);
        outState.putString("file_path", filePath);
        super.onSaveInstanceState(outState);
    }
}
