/*
 * Lists diary event groups and opens the events screen for a tapped group, passing the group's id,
 * its name and a read-only flag. onCreate wires the toolbar and list, loads groups from the
 * database, then updates a free-visit counter kept in default shared preferences. That counter
 * decides whether the events screen opens editable. The groups list is filled once by loadGroups
 * and is shared by the adapter and the click listener, so a row position is also an index into it.
 */
package ru.aldevo.diary;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.franmontiel.localechanger.LocaleChanger;

import java.util.ArrayList;

import ru.aldevo.adapter.DiaryGroupAdapter;
import ru.aldevo.aldevoII.R;
import ru.aldevo.database.BabyDatabase;
import ru.aldevo.model.DiaryEventGroup;
import ru.aldevo.util.AppUtils;

public class DiaryEventsGroupsActivity extends AppCompatActivity {
    private Context context;
    private SQLiteDatabase database;
    private boolean readOnly;
    private ArrayList<DiaryEventGroup> groups = new ArrayList<>();
    private ListView listView;
    private Toolbar toolbar;

    /**
     * Turns a tapped row into an intent. The position indexes groups directly because the adapter
     * was built from that same list, with the "all categories" entry at position 0.
     */
    public class GroupClickListener implements AdapterView.OnItemClickListener {
        @Override
        public void onItemClick(AdapterView<?> adapterView, View view, int pos, long id) {
            DiaryEventGroup group = DiaryEventsGroupsActivity.this.groups.get(pos);
            Intent activityChooseModel = new Intent(DiaryEventsGroupsActivity.this.getApplicationContext(), DiaryEventsActivity.class);
            activityChooseModel.putExtra("id_group", group.id);
            activityChooseModel.putExtra("name_group", group.name);
            // readOnly is read at click time, so it reflects the visit check done at the end of
            // onCreate, even though the list was built earlier.
            activityChooseModel.putExtra("read_only", DiaryEventsGroupsActivity.this.readOnly);
            DiaryEventsGroupsActivity.this.startActivity(activityChooseModel);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Stays true unless the counter is already exhausted, in which case the counter is left as
        // it is.
        boolean hasFreeVisits = true;
        super.onCreate(savedInstanceState);
        setContentView(R.layout.diary_events_groups);
        this.context = this;
        this.toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(this.toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        this.listView = (ListView) findViewById(R.id.list);
        this.listView.setOnItemClickListener(new GroupClickListener());
        if (AppUtils.getAppVariant() == 2) {
            RelativeLayout rlRoot = (RelativeLayout) findViewById(R.id.rlMain);
            AppUtils.applySkinBackground(rlRoot);
        }
        loadGroups();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        int visits = prefs.getInt("count_visit_events", -1);
        this.readOnly = false;
        // Unpaid version: -1 means the first visit, 0 means no free visits are left
        if (!AppUtils.isPayed) {
            // With a stored count of 3, the toast shows 3 and 2 is saved. A stored 1 saves 0, so
            // the next visit opens read-only. A missing key (-1) shows the dialog and starts the
            // counter at 19.
            switch (visits) {
                case -1:
                    showProDialog();
                    visits = 19;
                    break;
                case 0:
                    this.readOnly = true;
                    showToast(getString(R.string.events_editing_blocked));
                    hasFreeVisits = false;
                    break;
                default:
                    int visits2 = visits - 1;
                    showToast(getString(R.string.visit_left) + ": " + visits);
                    visits = visits2;
                    break;
            }
            if (hasFreeVisits) {
                saveVisitCount(visits);
            }
        }
    }

    public void showProDialog() {
        View v = LayoutInflater.from(this).inflate(R.layout.dialog_events_info, null);
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setView(v);
        final AlertDialog dialog = builder.create();
        ((TextView) v.findViewById(R.id.tv_message)).setText(getString(R.string.events_dialog_pro));
        ((Button) v.findViewById(R.id.btnOk)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    public void saveVisitCount(int count) {
        SharedPreferences.Editor ed = PreferenceManager.getDefaultSharedPreferences(this.context).edit();
        ed.putInt("count_visit_events", count);
        ed.apply();
    }

    public void showToast(String msg) {
        Toast t = Toast.makeText(getApplicationContext(), msg, Toast.LENGTH_SHORT);
        t.setGravity(Gravity.CENTER, 0, 0);
        t.show();
    }

    /**
     * Builds the group list: a synthetic first entry with id "-1" for all events, then the rows
     * not marked deleted, sorted by name. The database is closed and the adapter set in finally,
     * so even a failed query leaves the synthetic entry visible.
     */
    private void loadGroups() {
        BabyDatabase babyDatabase = new BabyDatabase(getApplicationContext());
        babyDatabase.open();
        this.database = babyDatabase.db;
        this.groups.add(new DiaryEventGroup("-1", getString(R.string.All_categories), getString(R.string.All_events_without_filter), 0));
        Cursor cursor = null;
        try {
            String where = "";
            // The fragment starts with "and" and ends with a space because it is spliced between
            // "where del=0 " and "order by name". For example, "where del=0 and version=2 order by
            // name".
            if (AppUtils.getAppVariant() == 2) {
                StringBuilder stringBuilder = new StringBuilder();
                stringBuilder.append(where);
                stringBuilder.append("and version");
                stringBuilder.append(AppUtils.showDataBeforeYear.booleanValue() ? " in(1,2)" : "=2");
                stringBuilder.append(" ");
                where = stringBuilder.toString();
            }
            StringBuilder queryBuilder = new StringBuilder();
            queryBuilder.append("select id, name, description, version from events_groups where del=0 ");
            queryBuilder.append(where);
            queryBuilder.append("order by name");
            cursor = this.database.rawQuery(queryBuilder.toString(), null);
            if (cursor != null && cursor.moveToFirst()) {
                do {
                    this.groups.add(new DiaryEventGroup(cursor.getString(cursor.getColumnIndex("id")), cursor.getString(cursor.getColumnIndex("name")), cursor.getString(cursor.getColumnIndex("description")), cursor.getInt(cursor.getColumnIndex("version"))));
                } while (cursor.moveToNext());
            }
        } catch (SQLiteException e) {
            Log.e(getClass().getSimpleName(), "Could not execute the query");
        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
            this.database.close();
            babyDatabase.close();
            updateAdapter();
        }
    }

    private void updateAdapter() {
        // groups always holds at least the synthetic entry after loadGroups, so the adapter is set
        // whenever this runs from there.
        if (this.groups.size() > 0) {
            this.listView.setAdapter(new DiaryGroupAdapter(this.context, this.groups));
        }
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // Wraps the base context so the activity uses the locale chosen through LocaleChanger
        // rather than the system one.
        super.attachBaseContext(LocaleChanger.configureBaseContext(newBase));
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Only the toolbar's up arrow is handled here; it closes the screen.
        if (item.getItemId() != android.R.id.home) {
            return super.onOptionsItemSelected(item);
        }
        finish();
        return true;
    }
}
