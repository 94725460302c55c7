/*
 * Loads the child's live photos, newest data first, into ContentValues rows. It shows them through
 * an inline ArrayAdapter and a context menu for making a photo the main one or deleting it. Every
 * write goes straight to the photos table and is followed by setResult(RESULT_OK) and a full
 * reload. At most one photo per child keeps is_main set, because the flag is cleared before a new
 * main is written. A photo added through ImageChooserActivity comes back in onActivityResult.
 */
package ru.aldevo.diary;

import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;

import java.io.File;
import java.util.ArrayList;

import ru.aldevo.aldevoII.R;
import ru.aldevo.images.ImageChooserActivity;
import ru.aldevo.util.AppUtils;

/**
 * The main child's photos. A photo that is added through ImageChooserActivity, or changed, waits in
 * photos with no date_edit until the diary's photo upload sends it. The main photo is shown on
 * every diary screen, so any change returns RESULT_OK.
 */
public class DiaryPhotosActivity extends DiaryBaseActivity {
    /**
     * Identifies the ImageChooserActivity result in onActivityResult.
     */
    private final int addRequestCode = 1;
    private final ArrayList<ContentValues> photos = new ArrayList<>();
    private ListView listView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.diary_photos);
        setupViews();
        listView = (ListView) findViewById(R.id.list);
        registerForContextMenu(listView);
        findViewById(R.id.btnAdd).setOnClickListener(this);
        if (AppUtils.getAppVariant() == 2) {
            AppUtils.applySkinBackground(findViewById(R.id.rlRoot));
        }
        loadPhotos();
    }

    private void loadPhotos() {
        photos.clear();
        // Rows with del set are skipped, so a deleted photo drops out on the next load. Equal data
        // values fall back to the newest id first.
        Cursor cursor = getDatabase().rawQuery("select * from photos where del=0 and id_children=? order by data desc, id desc",
                new String[]{getChildId()});
        while (cursor.moveToNext()) {
            ContentValues photo = new ContentValues();
            // Every column is copied as a string, so numeric columns such as is_main come back as
            // text like "1".
            for (String column : cursor.getColumnNames()) {
                photo.put(column, cursor.getString(cursor.getColumnIndex(column)));
            }
            photos.add(photo);
        }
        cursor.close();
        listView.setAdapter(new ArrayAdapter<ContentValues>(this, R.layout.item_photo, photos) {
            @Override
            public View getView(int position, View view, ViewGroup parent) {
                if (view == null) {
                    view = LayoutInflater.from(getContext()).inflate(R.layout.item_photo, parent, false);
                }
                ContentValues photo = getItem(position);
                ((TextView) view.findViewById(R.id.textDate)).setText(AppUtils.firstNonNull(photo.getAsString("data"), ""));
                ((TextView) view.findViewById(R.id.textDescription)).setText(photo.getAsString("description"));
                // Compared as the string "1", because the row values were stored as strings.
                view.findViewById(R.id.ivMain).setVisibility("1".equals(photo.getAsString("is_main")) ? View.VISIBLE : View.GONE);
                // A null path becomes "". That is never a file, so the server image is used.
                String path = AppUtils.firstNonNull(photo.getAsString("path"), "");
                ImageView imageView = (ImageView) view.findViewById(R.id.imageViewThumb);
                // A local file, when present, is shown instead of the server copy.
                if (new File(path).isFile()) {
                    Picasso.with(getContext()).load(new File(path)).fit().centerInside().into(imageView);
                } else {
                    // The server image is addressed by the row's id_server under
                    // images/diary_photos/ at the API base URL.
                    Picasso.with(getContext()).load(AppUtils.getApiUrl(getContext()) + "images/diary_photos/"
                            + photo.getAsString("id_server") + ".jpg").fit().centerInside().into(imageView);
                }
                return view;
            }
        });
    }

    private void savePhoto(String date, String path, String description, int isMain) {
        // Clears the old main photo first, so the new row is the only one with is_main set.
        if (isMain == 1) {
            clearMainFlag();
        }
        ContentValues values = new ContentValues();
        values.put("data", date);
        values.put("path", path);
        values.put("description", description);
        values.put("id_children", getChildId());
        values.put("is_main", isMain);
        // Inserted directly rather than through saveRow, with no date_edit value.
        getDatabase().insert("photos", null, values);
        setResult(RESULT_OK);
        loadPhotos();
    }

    /**
     * Also nulls date_edit on each row it changes, so the old main photo is marked for sending as
     * well.
     */
    private void clearMainFlag() {
        ContentValues values = new ContentValues();
        values.put("is_main", 0);
        values.putNull("date_edit");
        getDatabase().update("photos", values, "id_children=? and is_main=1", new String[]{getChildId()});
    }

    /**
     * Clearing first and then setting leaves the chosen row as the only main photo, even if it
     * already was the main one.
     */
    private void setMainPhoto(String id) {
        clearMainFlag();
        ContentValues values = new ContentValues();
        values.put("is_main", 1);
        values.putNull("date_edit");
        getDatabase().update("photos", values, "id=?", new String[]{id});
        setResult(RESULT_OK);
        loadPhotos();
    }

    public void confirmDelete(final String id) {
        askToDelete(new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                ContentValues values = new ContentValues();
                values.put("del", 1);
                // A soft delete. Nulling date_edit marks the row for sending like any other
                // change.
                values.putNull("date_edit");
                getDatabase().update("photos", values, "id=?", new String[]{id});
                setResult(RESULT_OK);
                loadPhotos();
            }
        });
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.btnAdd) {
            // The "tip" extra is passed to the chooser as "2".
            startActivityForResult(new Intent(this, ImageChooserActivity.class).putExtra("tip", "2"), addRequestCode);
        }
        super.onClick(v);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A cancelled chooser, or one that returns no data, adds nothing.
        if (requestCode == addRequestCode && resultCode == RESULT_OK && data != null) {
            // A missing is_main extra counts as 0, so the photo is not made main.
            savePhoto(data.getStringExtra("date"), data.getStringExtra("file"), data.getStringExtra("description"),
                    data.getIntExtra("is_main", 0));
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onChildChanged() {
        loadPhotos();
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        getMenuInflater().inflate(R.menu.context_photo, menu);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The menu's position indexes photos directly. This holds because the adapter shows that
        // same list in the same order.
        ContentValues photo = photos.get(((AdapterView.AdapterContextMenuInfo) item.getMenuInfo()).position);
        if (item.getItemId() == R.id.main_item) {
            setMainPhoto(photo.getAsString("id"));
        } else if (item.getItemId() == R.id.delete_item) {
            confirmDelete(photo.getAsString("id"));
        }
        // Reports every item as handled, even one that matches neither id.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
