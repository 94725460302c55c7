/*
 * Shows, adds, edits and soft-deletes diary notes for the main child, using the database and child
 * id provided by the inherited base activity. Every change goes through refreshAll, which starts a
 * background sync, reloads the notes table into the notes list and rebuilds the list adapter.
 * Notes are entered in a dialog with separate date and time fields. These are combined into a
 * "yyyy-MM-dd HH:mm" string for storage, and a reminder alarm is scheduled whenever the stored
 * date is not empty. Row context menus feed edit and delete, mapping the menu position back into
 * the same notes list.
 */
package ru.aldevo.diary;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.database.sqlite.SQLiteException;
import android.os.Bundle;
import android.text.InputType;
import android.util.Log;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TimePicker;
import android.widget.Toast;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import ru.aldevo.adapter.DiaryNotesAdapter;
import ru.aldevo.alarm.AlarmManagerBroadcastReceiver;
import ru.aldevo.aldevoII.R;
import ru.aldevo.model.DiaryNote;
import ru.aldevo.sync.NoteSync;
import ru.aldevo.util.AppUtils;

public class DiaryNotesActivity extends DiaryBaseActivity implements View.OnClickListener {
    private AlarmManagerBroadcastReceiver alarmReceiver;
    private ImageButton addButton;
    private Context context;
    final String tag = "DiaryNotesActivity";
    private ArrayList<DiaryNote> notes = new ArrayList<>();
    private ListView listView;

    /**
     * Deletion is soft: del is set to 1 and date_edit cleared, and loadNotes skips rows with del
     * other than 0. The id is put straight into the where clause, so it must be a plain number
     * string.
     */
    public void confirmDelete(final String id) {
        new AlertDialog.Builder(this).setTitle(R.string.action_delete_item).setMessage(R.string.confirm_delete_note).setIcon(R.drawable.ic_delete_black_24dp).setPositiveButton(R.string.action_delete_item, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int whichButton) {
                ContentValues dv = new ContentValues();
                try {
                    dv.put("del", Integer.valueOf(1));
                    dv.putNull("date_edit");
                    DiaryNotesActivity.this.getDatabase().update("notes", dv, "id=" + id, null);
                    Log.d("DiaryNotesActivity", "delete note");
                    // Reloads the list so the deleted note disappears; if the update throws, the
                    // list is left unchanged.
                    DiaryNotesActivity.this.refreshAll();
                } catch (SQLiteException se) {
                    Log.e(getClass().getSimpleName(), "Could not execute the query");
                }
                dialog.dismiss();
            }
        }).setNegativeButton(R.string.Cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int whichButton) {
                dialog.dismiss();
            }
        }).create().show();
    }

    /**
     * Inserts a new note for the current child. An empty date means the note has no reminder. New
     * notes pass "0" as the reminder id because the inserted row's id is not read back.
     */
    public void setChild(String date, String note) {
        ContentValues cv = new ContentValues();
        try {
            cv.put("date", date);
            cv.put("description", note);
            cv.put("id_children", getChildId());
            getDatabase().insert("notes", null, cv);
            Log.d("DiaryNotesActivity", "insert new note");
            cv.clear();
            refreshAll();
            if (!date.equals("")) {
                scheduleReminder(date, "0", note);
            }
        } catch (SQLiteException se) {
            Log.e(getClass().getSimpleName(), "Could not execute the query");
        }
    }

    /**
     * Updates an existing note only if it belongs to the current child, clears date_edit as delete
     * does, and reschedules the reminder under the note's own id when a date is set.
     */
    public void updateNote(String noteId, String date, String note) {
        ContentValues cv = new ContentValues();
        try {
            cv.put("date", date);
            cv.put("description", note);
            cv.putNull("date_edit");
            getDatabase().update("notes", cv, "id=" + noteId + " and id_children=" + getChildId(), null);
            Log.d("DiaryNotesActivity", "update note");
            cv.clear();
            refreshAll();
            if (!date.equals("")) {
                scheduleReminder(date, noteId, note);
            }
        } catch (SQLiteException se) {
            Log.e(getClass().getSimpleName(), "Could not execute the query");
        }
    }

    /**
     * Opens one dialog for both adding (n is null) and editing. The date and time fields have
     * InputType.TYPE_NULL, so they can be filled only through the pickers opened by tapping them.
     * A stored date in "yyyy-MM-dd HH:mm" is split into "dd.MM.yyyy" and "HH:mm" parts for
     * display. A note with an empty date shows both fields blank.
     */
    public void showNoteDialog(final DiaryNote n) {
        View dv = LayoutInflater.from(this).inflate(R.layout.dialog_note, null);
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setView(dv);
        final SimpleDateFormat dbFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault());
        final SimpleDateFormat inputFormat = new SimpleDateFormat("dd.MM.yyyy HH:mm", Locale.getDefault());
        final SimpleDateFormat onlyDateFormat = new SimpleDateFormat("dd.MM.yyyy", Locale.getDefault());
        final SimpleDateFormat onlyTimeFormat = new SimpleDateFormat("HH:mm", Locale.getDefault());
        final EditText dateText = (EditText) dv.findViewById(R.id.edittext_date);
        final EditText timeText = (EditText) dv.findViewById(R.id.edittext_time);
        final EditText noteText = (EditText) dv.findViewById(R.id.edittext_description);
        Date date = null;
        dateText.setInputType(InputType.TYPE_NULL);
        timeText.setInputType(InputType.TYPE_NULL);
        Calendar.getInstance();
        if (n != null) {
            String dateString = "";
            String timeString = "";
            try {
                if (!n.date.equals("")) {
                    date = dbFormat.parse(n.date);
                    dateString = onlyDateFormat.format(date);
                    timeString = onlyTimeFormat.format(date);
                }
                dateText.setText(dateString);
                timeText.setText(timeString);
            } catch (ParseException e) {
                e.printStackTrace();
            }
            noteText.setText(n.description);
        }
        // A final copy is needed for the click listener below. It stays null for new notes and for
        // stored dates that failed to parse.
        final Date finalDate = date;
        dateText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Seeds the picker with the note's stored date, or with today when there is none.
                // Fields 1, 2 and 5 are Calendar.YEAR, MONTH and DAY_OF_MONTH.
                Calendar cal = Calendar.getInstance();
                if (finalDate != null) {
                    cal.setTime(finalDate);
                }
                Integer year = Integer.valueOf(cal.get(1));
                Integer month = Integer.valueOf(cal.get(2));
                Integer day = Integer.valueOf(cal.get(5));
                DatePickerDialog dialog = new DatePickerDialog(DiaryNotesActivity.this, new DatePickerDialog.OnDateSetListener() {
                    @Override
                    public void onDateSet(DatePicker view, int selyear, int selmonth, int selday) {
                        Calendar myCalendar = Calendar.getInstance();
                        // The picker's month is zero-based, the same as Calendar.set, so it is
                        // passed through without adjustment.
                        myCalendar.set(selyear, selmonth, selday);
                        dateText.setText(onlyDateFormat.format(myCalendar.getTime()));
                    }
                }, year.intValue(), month.intValue(), day.intValue());
                dialog.getDatePicker().setCalendarViewShown(false);
                dialog.setTitle(R.string.set_date);
                dialog.show();
            }
        });
        timeText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Unlike the date picker, the time picker always starts at the current time
                // (Calendar.HOUR_OF_DAY and MINUTE), not at the note's stored time. It uses
                // 24-hour mode to match the "HH:mm" format.
                Calendar cal = Calendar.getInstance();
                Integer hour = Integer.valueOf(cal.get(11));
                Integer min = Integer.valueOf(cal.get(12));
                TimePickerDialog dialog = new TimePickerDialog(DiaryNotesActivity.this, new TimePickerDialog.OnTimeSetListener() {
                    @Override
                    public void onTimeSet(TimePicker view, int selhour, int selmin) {
                        Calendar myCalendar = Calendar.getInstance();
                        myCalendar.set(11, selhour);
                        myCalendar.set(12, selmin);
                        timeText.setText(onlyTimeFormat.format(myCalendar.getTime()));
                    }
                }, hour.intValue(), min.intValue(), true);
                dialog.setTitle(R.string.set_time);
                dialog.show();
            }
        });
        // The dialog is not cancelable, so it closes only through OK or Cancel.
        builder.setCancelable(false).setPositiveButton(getString(R.string.OK), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                try {
                    String dateToDb = "";
                    String dateStr = dateText.getText().toString();
                    String time = timeText.getText().toString();
                    // An empty date saves an empty date string, and any chosen time is dropped.
                    // For example, date filled and time left blank gives "dd.MM.yyyy 12:00", which
                    // is reparsed and stored as "yyyy-MM-dd 12:00".
                    if (!dateStr.equals("")) {
                        // Without a time the note defaults to noon
                        String dateAndTimeStr = dateStr + " " + (time.equals("") ? "12:00" : time);
                        dateToDb = dbFormat.format(inputFormat.parse(dateAndTimeStr));
                    }
                    String note = noteText.getText().toString();
                    if (n == null) {
                        DiaryNotesActivity.this.setChild(dateToDb, note);
                    } else {
                        DiaryNotesActivity.this.updateNote(Integer.toString(n.id), dateToDb, note);
                    }
                } catch (ParseException e) {
                    e.printStackTrace();
                }
            }
        }).setNegativeButton(getString(R.string.Cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
            }
        });
        builder.create().show();
    }

    /**
     * Hands the reminder to the alarm receiver created in onCreate, passing the stored "yyyy-MM-dd
     * HH:mm" string, the note id and the text.
     */
    public void scheduleReminder(String dateStr, String noteId, String descr) {
        Context context = getApplicationContext();
        if (this.alarmReceiver != null) {
            this.alarmReceiver.scheduleAlarm(context, dateStr, noteId, descr);
        } else {
            Toast.makeText(context, "Alarm is null", Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    protected void onChildChanged() {
        refreshAll();
    }

    /**
     * Opens the note dialog empty, so OK inserts a new note.
     */
    public void populateChildSpinner() {
        showNoteDialog(null);
    }

    /**
     * Runs the sync on a separate thread, so it does not block the UI. Nothing waits for it to
     * finish.
     */
    public void syncNotes() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                new NoteSync().syncNotes(DiaryNotesActivity.this.context);
            }
        }).start();
    }

    /**
     * The sync is only started here, and the reload runs at once on the UI thread. The list shows
     * the local table as it is now, not the synced result.
     */
    public void refreshAll() {
        syncNotes();
        loadNotes();
        updateAdapter();
    }

    private void updateAdapter() {
        if (this.notes.size() > 0) {
            this.listView.setAdapter(new DiaryNotesAdapter(this.context, this.notes));
            return;
        }
        // Clearing the adapter makes the list empty after the last note is deleted; otherwise the
        // old rows would stay on screen.
        this.listView.setAdapter(null);
    }

    /**
     * Rebuilds notes from scratch. The join keeps only notes whose child is the main, non-deleted
     * child, and it supplies that child's server id as id_children_server. Rows are sorted newest
     * date first and then by descending id. Notes stored with an empty date sort after all dated
     * ones, since an empty string is the lowest text value.
     */
    private void loadNotes() {
        Cursor cursor = null;
        try {
            this.notes.clear();
            cursor = getDatabase().rawQuery("select n.*, c.id_server as id_children_server from notes n join children c on c.is_main=1 and c.del=0 and c.id=n.id_children where n.del = 0 order by n.date desc, n.id desc", null);
            if (cursor != null && cursor.moveToFirst()) {
                do {
                    this.notes.add(new DiaryNote(cursor.getInt(cursor.getColumnIndex("id")), cursor.getString(cursor.getColumnIndex("date")), cursor.getString(cursor.getColumnIndex("time")), cursor.getString(cursor.getColumnIndex("description")), cursor.getInt(cursor.getColumnIndex("del")), cursor.getInt(cursor.getColumnIndex("is_remind")), cursor.getString(cursor.getColumnIndex("date_edit")), cursor.getInt(cursor.getColumnIndex("id_children_server")), cursor.getInt(cursor.getColumnIndex("id_server"))));
                } while (cursor.moveToNext());
            }
        } catch (SQLiteException e) {
            Log.e(getClass().getSimpleName(), "Could not execute the query");
        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }
    }

    @Override
    public void onClick(View v) {
        // The add button opens a new-note dialog, and the click is still passed to the base
        // activity, as every other click is.
        if (v.getId() == R.id.btnAdd) {
            populateChildSpinner();
        }
        super.onClick(v);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The context menu position indexes notes directly, because the adapter was built from
        // that list.
        DiaryNote ds = this.notes.get(((AdapterView.AdapterContextMenuInfo) item.getMenuInfo()).position);
        switch (item.getItemId()) {
            case R.id.delete_item:
                confirmDelete(Integer.toString(ds.id));
                return true;
            case R.id.edit_item:
                showNoteDialog(ds);
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.diary_notes);
        // listView must be assigned and context set before refreshAll, because updateAdapter and
        // syncNotes use them.
        setupViews();
        this.listView = (ListView) findViewById(R.id.list);
        registerForContextMenu(this.listView);
        this.addButton = (ImageButton) findViewById(R.id.btnAdd);
        this.addButton.setOnClickListener(this);
        this.alarmReceiver = new AlarmManagerBroadcastReceiver();
        this.context = this;
        refreshAll();
        RelativeLayout rlRoot = (RelativeLayout) findViewById(R.id.rlRoot);
        if (AppUtils.getAppVariant() == 2) {
            AppUtils.applySkinBackground(rlRoot);
        }
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        getMenuInflater().inflate(R.menu.context_diary, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() != android.R.id.home) {
            return super.onOptionsItemSelected(item);
        }
        finish();
        return true;
    }
}
