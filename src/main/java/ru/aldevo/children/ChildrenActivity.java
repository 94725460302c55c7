/*
 * Shows the rows of the local "children" table that are not marked deleted, and lets the user add,
 * edit and soft-delete them through dialogs. onCreate opens the database helper, and the
 * SQLiteDatabase it exposes is shared by every method until onDestroy closes it. Each write
 * follows the same order: clear the main flag if the row is to become main, write the row, reload
 * the list through refreshChildren, then start a background sync. Before a row is saved as main,
 * every row is reset to is_main = 0; when the main row is deleted, the flag passes to the lowest
 * remaining id. If no rows are found on start, the add dialog opens at once.
 */
package ru.aldevo.children;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.InputType;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.RadioGroup;

import com.fonts.wrapper.FontContextWrapper;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;

import ru.aldevo.adapter.ChildrenAdapter;
import ru.aldevo.database.BabyDatabase;
import ru.aldevo.model.Note;
import ru.aldevo.aldevoII.R;
import ru.aldevo.sync.ChildSync;
import ru.aldevo.util.AppUtils;

/**
 * Implements View.OnClickListener so the add button can route its clicks to onClick.
 */
public class ChildrenActivity extends AppCompatActivity implements View.OnClickListener {

    ImageButton addButton;
    /**
     * Taken from dbHelper.db after open(), and used by every query and update here; it is not
     * usable once onDestroy has closed the helper.
     */
    SQLiteDatabase database;
    BabyDatabase dbHelper;
    /**
     * Set to this in onCreate; used to build the adapter and handed to ChildSync on the background
     * thread.
     */
    Context context;
    private Toolbar toolbar;
    private ListView listView;
    final String tag = "ChildrenActivity";
    /**
     * In-memory copy of the visible rows; loadChildren clears and refills it, and refreshAdapter
     * builds the list from it.
     */
    private ArrayList<Note> children = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.children);
        listView = (ListView) findViewById(R.id.list);
        registerForContextMenu(listView);

        addButton = (ImageButton) findViewById(R.id.btnAdd);
        addButton.setOnClickListener(this);

        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowTitleEnabled(false);

        if (AppUtils.getAppVariant() == 2) AppUtils.applySkinBackground(findViewById(R.id.rlRoot));

        context = this;

        dbHelper =  new BabyDatabase(this);
        // open() must run before dbHelper.db is read, or the database field would be left unset
        // for every later query.
        dbHelper.open();
        database = dbHelper.db;

        refreshChildren();
        // With an empty table, the add dialog is shown first and the attention layout is then
        // opened over it.
        if (children.size()==0) {
            showAddDialog();
            AppUtils.showDialogLayout(this, R.layout.dialog_add_baby_attention);
        }

    }

    @Override
    public void onClick(View v) {
        // Only the add button is handled; clicks from any other view fall through and do nothing.
        switch (v.getId()) {
            case R.id.btnAdd:
                showAddDialog();
                break;
        }
    }


    /**
     * The subquery picks the smallest id among rows with del = 0, e.g. live ids 5 and 8 give 5. If
     * no live row is left, the subquery yields NULL, no row matches and nothing changes. Errors
     * are only logged.
     */
    private void setFirstChildMain() {
        ContentValues values = new ContentValues();
        try {
            values.put("is_main", 1);
            database.update("children", values, "id=(select id from "+"children"+" where del = 0 order by id limit 1)", null);
        } catch (SQLiteException e) { Log.e(getClass().getSimpleName(), "Could not open query");}
    }


    /**
     * A new adapter is built on every call, and an empty list sets a null adapter.
     */
    private void refreshAdapter() {
        if (children.size() > 0) listView.setAdapter(new ChildrenAdapter(context, children)); else listView.setAdapter(null);
    }



    /**
     * Rebuilds the children list from all rows with del = 0 in id order, mapping each column by
     * name onto a Note. If a query error is logged partway, the list keeps only the rows read so
     * far; the cursor is closed in finally on every path.
     */
    private void loadChildren() {

        Cursor c_data = null;

        try {
            children.clear();
            c_data = database.rawQuery("select * from " + "children" + " " +
                    "where del = 0 " +
                    "order by id", null);
            if (c_data != null)
                if (c_data.moveToFirst()) {
                    do {
                        Note item = new Note();
                        item.setId(c_data.getInt(c_data.getColumnIndex("id")));
                        item.setName(c_data.getString(c_data.getColumnIndex("name")));
                        item.setBirthday(c_data.getString(c_data.getColumnIndex("birthday")));
                        item.setSex(c_data.getInt(c_data.getColumnIndex("sex")));
                        item.setPhoto(c_data.getString(c_data.getColumnIndex("photo")));
                        item.setDateEdit(c_data.getString(c_data.getColumnIndex("date_edit")));
                        item.setIdServer(c_data.getInt(c_data.getColumnIndex("id_server")));
                        item.setMain(c_data.getInt(c_data.getColumnIndex("is_main")));
                        item.setDel(c_data.getInt(c_data.getColumnIndex("del")));
                        children.add(item);
                    } while (c_data.moveToNext());
                }
        } catch (SQLiteException e) { Log.e(getClass().getSimpleName(), "Could not execute the query");} finally {
            if (c_data != null && !c_data.isClosed()) c_data.close();
        }
    }


    public void showAddDialog() {
        showChildDialog(null);
    }



    /**
     * The id is joined straight into the WHERE clause, and is_main is captured as a boolean before
     * the dialog is shown. Delete is soft: the row stays in the table with del = 1 and a null
     * date_edit, as updateChild also sets.
     */
    public void confirmDelete(final String id, int is_main) {

        final Boolean isMain = is_main == 1;

        AlertDialog alertDialog = new AlertDialog.Builder(this)

                .setTitle(R.string.action_delete_item)
                .setMessage(R.string.confirm_delete_record)
                .setIcon(R.drawable.ic_delete_black_24dp)
                .setPositiveButton(R.string.action_delete_item, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // The flag is cleared before the row is marked deleted; setFirstChildMain
                        // then runs after the delete and only looks at rows with del = 0, so the
                        // deleted row cannot be picked again.
                        if (isMain) clearMainFlag();
                        ContentValues values = new ContentValues();
                        try {
                            values.put("del", 1);
                            values.putNull("date_edit");
                            database.update("children", values, "id="+id, null);
                            Log.d(tag, "delete "+ "children");
                            if (isMain) {
                                setFirstChildMain();
                            }
                            // The list is reloaded before the sync starts, and the sync runs on
                            // its own thread, so the screen does not wait for it.
                            refreshChildren();
                            syncWithServer();
                        } catch (SQLiteException e) { Log.e(getClass().getSimpleName(), "Could not execute the query");}
                        dialog.dismiss();
                    }
                })
                .setNegativeButton(R.string.Cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                })
                .create();

        alertDialog.show();

    }


    /**
     * Leaves id, date_edit, id_server and del to the table's defaults. setResult runs after the
     * try block, so it is set whether or not the insert threw.
     */
    public void insertChild(String birthday, String name, int sex, int is_main) {
        if (is_main == 1) clearMainFlag();
        ContentValues values = new ContentValues();
        try {
            values.put("birthday", birthday);
            values.put("name", name);
            values.put("sex", sex);
            values.put("is_main", is_main);
            database.insert("children", null, values);
            Log.d(tag, "insert new "+ "children");
            values.clear();
            refreshChildren();
            syncWithServer();
        } catch (SQLiteException e) { Log.e(getClass().getSimpleName(), "Could not execute the query");}
        setResult(RESULT_OK);

    }


    /**
     * Same steps as insertChild, but date_edit is set to NULL, and here setResult is reached only
     * when no SQLiteException was thrown.
     */
    public void updateChild(String id, String birthday, String name, int sex, int is_main) {
        if (is_main == 1) clearMainFlag();
        ContentValues values = new ContentValues();
        try {
            values.put("birthday", birthday);
            values.put("name", name);
            values.put("sex", sex);
            values.put("is_main", is_main);
            values.putNull("date_edit");
            database.update("children", values, "id="+id, null);
            Log.d(tag, "update "+ "children");

            values.clear();
            refreshChildren();
            syncWithServer();

            setResult(RESULT_OK);
        } catch (SQLiteException e) { Log.e(getClass().getSimpleName(), "Could not execute the query");}

    }



    /**
     * A null child opens the dialog in add mode; a non-null child fills the fields and saves
     * through updateChild. Dates are shown as dd.MM.yyyy and stored as yyyy-MM-dd, e.g. a stored
     * "2019-03-07" appears as "07.03.2019".
     */
    public void showChildDialog(final Note child) {
        final LayoutInflater inflater = LayoutInflater.from(this);
        final View textEntryView = inflater.inflate(R.layout.dialog_baby, null);

        AlertDialog.Builder adb = new AlertDialog.Builder(this);
        adb.setView(textEntryView);
        final SimpleDateFormat sdf = new SimpleDateFormat("dd.MM.yyyy", Locale.getDefault());
        final SimpleDateFormat ssdf = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());

        final EditText birthdayText = (EditText) textEntryView.findViewById(R.id.edittext_birthday);
        final EditText nameText = (EditText) textEntryView.findViewById(R.id.edittext_name);
        final RadioGroup rgSex = (RadioGroup) textEntryView.findViewById(R.id.rgSex);
        final CheckBox isMain = (CheckBox) textEntryView.findViewById(R.id.cbMain);
        final Calendar calendar = Calendar.getInstance();

        // TYPE_NULL keeps the soft keyboard away, so the birthday is changed only through the date
        // picker.
        birthdayText.setInputType(InputType.TYPE_NULL);

        if (child==null) {
            birthdayText.setText(sdf.format(calendar.getTime()));
            isMain.setChecked(true);
        } else {
            try {
                // An empty stored birthday is shown as empty; if the stored text cannot be parsed,
                // the stack trace is printed and the field stays unfilled.
                birthdayText.setText(!child.getBirthday().equals("") ? sdf.format(ssdf.parse(child.getBirthday())) : "");
            } catch (ParseException e) { e.printStackTrace();}

            nameText.setText(child.getName());
            if (rgSex != null) switch (child.getSex()) { //0 - girl, 1 - boy
                case 0:
                    rgSex.check(R.id.rbGirl);
                    break;
                case 1:
                    rgSex.check(R.id.rbBoy);
                    break;
            }
            isMain.setChecked(child.getMain()==1);
        }

        // Because the box is disabled whenever it starts checked, a new child, which always starts
        // checked, is always saved as main, and an existing main row cannot be unset here.
        isMain.setEnabled(!isMain.isChecked()); // нельзя снять главный признак

        birthdayText.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // on below line we are getting
                // our day, month and year.
                Calendar c = Calendar.getInstance();
                // The picker always opens on today's date, not on the date already in the field.
                Integer mYear = c.get(Calendar.YEAR);
                Integer mMonth = c.get(Calendar.MONTH);
                Integer mDay = c.get(Calendar.DAY_OF_MONTH);
                DatePickerDialog datePickerDialog = new DatePickerDialog(

                        ChildrenActivity.this, new DatePickerDialog.OnDateSetListener() {
                    @Override
                    public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                        Calendar c1 = Calendar.getInstance();
                        // c1 keeps the current time of day, but only the date part is formatted
                        // into the field.
                        c1.set(year, monthOfYear, dayOfMonth);
                        birthdayText.setText(sdf.format(c1.getTime()));
                    }
                }, mYear, mMonth, mDay);
                datePickerDialog.getDatePicker().setCalendarViewShown(false);
                datePickerDialog.setTitle(R.string.set_date);
                datePickerDialog.show();
            }
        });


        // With setCancelable(false), the dialog can be closed only through its buttons, so back or
        // an outside tap does not dismiss it.
        adb.setCancelable(false).setPositiveButton(getString(R.string.OK), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                try {
                    String birthday  = "";
                    if (!birthdayText.getText().toString().equals("")) {
                        // Converts the shown date back to storage form; a ParseException skips the
                        // whole save, so nothing is written.
                        birthday = ssdf.format(sdf.parse(birthdayText.getText().toString()));
                    }
                    String name = nameText.getText().toString();
                    // If no radio button is checked, sex stays -1 and is stored as -1.
                    int sex = -1; //0 - girl, 1 - boy
                    int checkedId = rgSex.getCheckedRadioButtonId();
                    if (checkedId!=-1) {
                        switch (checkedId) {
                            case R.id.rbGirl:
                                sex = 0;
                                break;
                            case R.id.rbBoy:
                                sex = 1;
                                break;
                        }
                    }
                    int is_main = isMain.isChecked() ? 1 : 0;
                    if (child==null) {
                        insertChild(birthday, name, sex, is_main);
                    } else {
                        // The id goes in as a string because updateChild joins it into the WHERE
                        // clause.
                        updateChild(Integer.toString(child.getId()), birthday, name, sex, is_main);
                    }
                } catch (ParseException e) { e.printStackTrace();}
            }
        }).setNegativeButton(getString(R.string.Cancel), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
            }
        });

        AlertDialog alertDialog1 = adb.create();
        alertDialog1.show();

    }


    @Override
    protected void attachBaseContext(Context newBase) {
        // Every resource and view lookup of this activity goes through the context returned by
        // FontContextWrapper.wrap.
        super.attachBaseContext(FontContextWrapper.wrap(newBase));
    }


    /**
     * With no WHERE clause, this sets is_main = 0 on every row, including rows already marked
     * deleted.
     */
    public void clearMainFlag() {
        ContentValues values = new ContentValues();
        try {
            values.put("is_main", 0);
            database.update("children", values, null, null);
            values.clear();
        } catch (SQLiteException e) { Log.e(getClass().getSimpleName(), "Could not execute the query");}
    }


    /**
     * Called after each write, so both the list and the adapter reflect the table.
     */
    public void refreshChildren() {
        loadChildren();
        refreshAdapter();

    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar's up arrow closes the screen rather than opening a parent activity.
        if (item.getItemId()==android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }


    // запускает ChildSync в фоновом потоке
    public void syncWithServer() {
        // Each call starts a new thread; nothing waits for it or orders it against threads started
        // by earlier calls.
        new Thread(new Runnable() {

            @Override
            public void run() {
                ChildSync sync = new ChildSync();
                sync.sync(context);
            }
        }).start();


    }

    @Override
    protected void onDestroy() {
        // After this the database field must not be used by any code that still holds this
        // activity.
        dbHelper.close();
        super.onDestroy();
    }
}
