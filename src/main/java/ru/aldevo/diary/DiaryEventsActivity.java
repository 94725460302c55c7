/*
 * Builds one list from two queries, template rows first and then the child's own events, and shows
 * it in a ListView. Every change goes through saveAndSync: write the row with saveRow, reload the
 * whole list, then run EventSync on a new thread. A tap on a template that has no event row yet
 * creates that row. Changing the child reloads the list.
 */
package ru.aldevo.diary;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.database.Cursor;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

import ru.aldevo.adapter.DiaryEventsAdapter;
import ru.aldevo.aldevoII.R;
import ru.aldevo.model.DiaryEvent;
import ru.aldevo.sync.EventSync;
import ru.aldevo.util.AppUtils;

/**
 * The main child's events of one group ("-1" for all groups): the group's templates (kind 1),
 * checked when the child has done them, and the user's own events (kind 0). Tapping a row checks
 * or unchecks it; own events are added and deleted here. Nothing changes when read_only is set.
 */
public class DiaryEventsActivity extends DiaryBaseActivity implements AdapterView.OnItemClickListener {
    /**
     * The database keeps dates as yyyy-MM-dd. The dialog shows and parses dd.MM.yyyy.
     */
    private final SimpleDateFormat isoDateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
    private final SimpleDateFormat displayDateFormat = new SimpleDateFormat("dd.MM.yyyy", Locale.getDefault());
    private final ArrayList<DiaryEvent> events = new ArrayList<>();
    private String groupId;
    private boolean readOnly;
    private ListView listView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.diary_events);
        setupViews();
        // A missing id_group extra becomes "-1". The queries compare against that value to turn
        // the group filter off.
        groupId = AppUtils.firstNonNull(getIntent().getStringExtra("id_group"), "-1");
        readOnly = getIntent().getBooleanExtra("read_only", false);
        ((TextView) findViewById(R.id.tvTitle)).setText(getIntent().getStringExtra("name_group"));
        listView = (ListView) findViewById(R.id.list);
        listView.setOnItemClickListener(this);
        View addButton = findViewById(R.id.btnAdd);
        addButton.setOnClickListener(this);
        // Hidden when read_only is set. onItemClick, showAddDialog and showDeleteConfirmation also
        // return early in that case.
        addButton.setVisibility(readOnly ? View.GONE : View.VISIBLE);
        // Variant 2 gets the skin background on the root view.
        if (AppUtils.getAppVariant() == 2) {
            AppUtils.applySkinBackground(findViewById(R.id.rlRoot));
        }
        reload();
    }

    /**
     * Reads columns by name, so each query passed in has to supply id, date, action, description,
     * is_checked, id_group, id_template and month. The other DiaryEvent fields are filled with "",
     * 0 or null.
     */
    private DiaryEvent readEvent(Cursor c, int kind) {
        return new DiaryEvent(c.getInt(c.getColumnIndex("id")), c.getString(c.getColumnIndex("date")), "",
                c.getString(c.getColumnIndex("action")), c.getString(c.getColumnIndex("description")), 0,
                c.getInt(c.getColumnIndex("is_checked")), kind, null, c.getInt(c.getColumnIndex("id_group")),
                c.getInt(c.getColumnIndex("id_template")), 0, 0, c.getInt(c.getColumnIndex("month")));
    }

    private void reload() {
        events.clear();
        // Bound twice with the same groupId. When it equals '-1' the first test is true and every
        // group passes.
        String group = " and (?='-1' or t.id_group=?)";
        // The left join keeps every live template, even one the child has no event for. In that
        // case coalesce gives id 0 and is_checked 0. Parameters bind in text order, so the child
        // id goes to the join before the two group values.
        Cursor c = getDatabase().rawQuery("select coalesce(e.id,0) as id, e.date, t.action, e.description, "
                + "coalesce(e.is_checked,0) as is_checked, t.id_group, t.id as id_template, t.month from events_templates t "
                + "left join events e on e.id_template=t.id and e.del=0 and e.id_children=? where t.del=0" + group
                + " order by t.month, t.id", new String[]{getChildId(), groupId, groupId});
        while (c.moveToNext()) {
            events.add(readEvent(c, 1));
        }
        c.close();
        // Own events are the rows with id_template 0, sorted by date. They come after all template
        // rows.
        c = getDatabase().rawQuery("select t.* from events t where t.del=0 and t.id_template=0 and t.id_children=?"
                + group + " order by t.date, t.id", new String[]{getChildId(), groupId, groupId});
        while (c.moveToNext()) {
            events.add(readEvent(c, 0));
        }
        c.close();
        // A new adapter is set on each reload instead of notifying the old one.
        listView.setAdapter(new DiaryEventsAdapter(this, events));
    }

    /**
     * A null id adds a new row. A non-null id changes the row with that id.
     */
    private void saveAndSync(String id, ContentValues values) {
        saveRow("events", id, values);
        // The list is reloaded before the sync starts, so the local change shows at once.
        // EventSync then runs off the UI thread, with the activity as its context.
        reload();
        new Thread(new Runnable() {
            @Override
            public void run() {
                new EventSync().syncEvents(DiaryEventsActivity.this);
            }
        }).start();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        if (readOnly) {
            return;
        }
        DiaryEvent event = events.get(position);
        ContentValues values = new ContentValues();
        // Toggles: a value of 1 becomes 0, and anything else becomes 1.
        values.put("is_checked", event.isChecked == 1 ? 0 : 1);
        // An id of 0 comes from the coalesce in the template query and means the child has no
        // event row for this template. A new row copies the template's group, id and action and
        // takes today's date.
        if (event.id == 0) {
            values.put("id_group", event.idGroup);
            values.put("id_template", event.idTemplate);
            values.put("action", event.action);
            values.put("date", isoDateFormat.format(new Date()));
            saveAndSync(null, values);
        } else {
            // An existing row only gets its is_checked flipped.
            saveAndSync(Integer.toString(event.id), values);
        }
    }

    public void showAddDialog() {
        if (readOnly) {
            return;
        }
        View view = LayoutInflater.from(this).inflate(R.layout.dialog_event, null);
        final EditText dateEdit = (EditText) view.findViewById(R.id.edittext_date);
        final EditText actionEdit = (EditText) view.findViewById(R.id.edittext_action);
        final EditText descriptionEdit = (EditText) view.findViewById(R.id.edittext_description);
        bindDateField(dateEdit, displayDateFormat);
        // Starts at today, in display format.
        dateEdit.setText(displayDateFormat.format(new Date()));
        new AlertDialog.Builder(this).setView(view)
                .setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        ContentValues values = new ContentValues();
                        try {
                            values.put("date", isoDateFormat.format(displayDateFormat.parse(dateEdit.getText().toString())));
                        } catch (ParseException e) {
                            // A date that cannot be parsed is stored as an empty string.
                            values.put("date", "");
                        }
                        values.put("action", actionEdit.getText().toString());
                        values.put("description", descriptionEdit.getText().toString());
                        // "-1" (all groups) is stored as group 0. Any other groupId is parsed as
                        // an integer, and non-numeric text throws NumberFormatException.
                        values.put("id_group", groupId.equals("-1") ? 0 : Integer.parseInt(groupId));
                        // id_template 0 marks the row as the user's own event, which is what the
                        // second query in reload selects.
                        values.put("id_template", 0);
                        values.put("is_checked", 0);
                        saveAndSync(null, values);
                    }
                })
                .setNegativeButton(R.string.Cancel, null).show();
    }

    public void showDeleteConfirmation(final String id) {
        if (readOnly) {
            return;
        }
        askToDelete(new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                ContentValues values = new ContentValues();
                // A soft delete. Both queries in reload skip rows with del set, and the change is
                // still synced.
                values.put("del", 1);
                saveAndSync(id, values);
            }
        });
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.btnAdd) {
            showAddDialog();
        }
        // The base class still gets every click after the add button is handled here.
        super.onClick(v);
    }

    @Override
    protected void onChildChanged() {
        reload();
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
