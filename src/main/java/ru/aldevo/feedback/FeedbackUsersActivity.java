/*
 * Lists feedback user records from a local SQLite table and lets the user filter, add, open and
 * delete or restore them. onCreate opens the database, loads the saved filter, fills the list and
 * registers a broadcast receiver. refreshData reloads `users` from the table and rebuilds the
 * adapter. It runs again after each filter change, insert, delete or restore, resume, and
 * new_message broadcast. The static isResumed flag is true between create or resume and pause, and
 * the receiver reports it to broadcasters that ask. A row tap or the add dialog starts
 * FeedbackActivity with the admin flag, user id and account, and onDestroy releases the receiver
 * and database.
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
import android.support.design.widget.FloatingActionButton;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;

import com.franmontiel.localechanger.LocaleChanger;

import java.util.ArrayList;

import ru.aldevo.adapter.FeedbackUsersAdapter;
import ru.aldevo.aldevoII.R;
import ru.aldevo.database.BabyDatabase;
import ru.aldevo.model.FeedbackUser;
import ru.aldevo.sync.FeedbackDeleteRequest;
import ru.aldevo.util.AppUtils;

public class FeedbackUsersActivity extends AppCompatActivity implements View.OnClickListener {
    final String tag = "FeedbackUsersActivity";
    private Context context;
    /**
     * The del value that loadUsers filters on: 0 or 1 selects rows with that flag, -1 selects
     * every row. It is saved under feedback_filter_deleted.
     */
    private int filterDeleted;
    /**
     * List positions in the view index this list directly, so it must hold exactly the rows the
     * current adapter was built from.
     */
    private ArrayList<FeedbackUser> users = new ArrayList();
    private Toolbar toolbar;
    private FloatingActionButton fab;
    private ListView listView;
    private BabyDatabase dbHelper;
    private SQLiteDatabase database;
    BroadcastReceiver receiver;
    /**
     * Static, so it is shared by every instance. The receiver reads it to answer check_active
     * queries.
     */
    public static Boolean isResumed = Boolean.valueOf(false);
    /**
     * Listens for the ru.aldevo2.feedbackusers broadcast, where the status extra selects the
     * action. check_active writes isResumed into the result extras, and new_message reloads the
     * list. onDestroy unregisters it.
     */
    public void registerStatusReceiver() {
        this.receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String status = intent.getStringExtra("status");
                // Passing true creates an empty result bundle if the broadcast carries none, so
                // putBoolean below always has a target.
                Bundle extras = getResultExtras(true);
                // answers whether this screen is currently shown
                if (status.equals("check_active")) {
                    extras.putBoolean("active", FeedbackUsersActivity.isResumed.booleanValue());
                }
                if (status.equals("new_message")) {
                    FeedbackUsersActivity.this.refreshData();
                }
            }
        };
        registerReceiver(this.receiver, new IntentFilter("ru.aldevo2.feedbackusers"));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.feedback_users);
        this.listView = (ListView) findViewById(R.id.list);
        this.listView.setOnItemClickListener(new ItemClickListener());
        registerForContextMenu(this.listView);
        this.toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(this.toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        this.fab = (FloatingActionButton) findViewById(R.id.fab);
        this.fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                FeedbackUsersActivity.this.showAddDialog();
            }
        });
        // Kept in a shared static so openFeedback and the item click listener can pass it on to
        // FeedbackActivity. It is false when the extra is absent.
        AppUtils.isAdmin = getIntent().getBooleanExtra("is_admin", false);
        this.context = this;
        this.dbHelper = new BabyDatabase(this);
        // The helper must be opened before its db field is read. database stays usable until
        // onDestroy closes the helper.
        this.dbHelper.open();
        this.database = this.dbHelper.db;
        // Must run before refreshData, because loadUsers builds its where clause from
        // filterDeleted.
        loadFilter();
        refreshData();
        registerStatusReceiver();
          isResumed = Boolean.valueOf(true);
    }

    /**
     * loadUsers replaces the contents of users, so refreshList has to follow it or the adapter
     * would index stale rows.
     */
    public void refreshData() {
        loadUsers();
        refreshList();
    }

    private void saveIntPreference(String key, int value) {
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(this.context).edit();
        editor.putInt(key, value);
        editor.apply();
    }

    private void loadFilter() {
        this.filterDeleted = PreferenceManager.getDefaultSharedPreferences(this).getInt("feedback_filter_deleted", 0);
    }

    private void refreshList() {
        // An empty result removes the adapter instead of building one over an empty list.
        if (this.users.size() > 0) {
            // keep the scroll position across the adapter reset
            int index = this.listView.getFirstVisiblePosition();
            View child = this.listView.getChildAt(0);
            // child is null when no row is laid out yet. top then falls back to 0, which restores
            // to the row's top edge.
            final int top = child == null ? 0 : child.getTop();
            this.listView.setAdapter(new FeedbackUsersAdapter(this.context, this.users));
            ((FeedbackUsersAdapter) this.listView.getAdapter()).notifyDataSetChanged();
            final int i = index;
            // Posted so the position is applied after the list lays out the new adapter's rows.
            // For example, index 5 with top -20 puts row 5 twenty pixels above the list's top.
            this.listView.post(new Runnable() {
                @Override
                public void run() {
                    FeedbackUsersActivity.this.listView.setSelectionFromTop(i, top);
                }

            });
        } else {
            this.listView.setAdapter(null);
        }
    }

    /**
     * Refills users from feedback_users, newest date_edit first, filtered on del unless
     * filterDeleted is -1. Because the list is cleared first, a query error leaves it empty or
     * partly filled, and the error is only logged.
     */
    private void loadUsers() {
        Cursor cursor = null;
        String extra_where = "";
        // -1 shows records regardless of the deleted flag
        if (this.filterDeleted != -1) {
            // With filterDeleted 1 the query reads "where 1=1 and f.del=1 order by f.date_edit
            // desc". The 1=1 lets the optional clause always start with "and".
            extra_where = "and f.del=" + this.filterDeleted;
        }
        try {
            this.users.clear();
            cursor = this.database.rawQuery("select * from feedback_users f where 1=1 " + extra_where + " order by f.date_edit desc", null);
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    do {
                        // Columns are looked up by name, so each of these names must exist in
                        // feedback_users.
                        this.users.add(new FeedbackUser(cursor.getInt(cursor.getColumnIndex("id")), cursor.getInt(cursor.getColumnIndex("id_user")), cursor.getString(cursor.getColumnIndex("account")), cursor.getString(cursor.getColumnIndex("date_edit")), cursor.getString(cursor.getColumnIndex("message")), cursor.getInt(cursor.getColumnIndex("cnt")), cursor.getInt(cursor.getColumnIndex("del")), cursor.getInt(cursor.getColumnIndex("is_payed"))));
                    } while (cursor.moveToNext());
                }
            }
        } catch (SQLiteException e) {
            Log.e(getClass().getSimpleName(), "Could not execute the query");
        } finally {
            // Runs on both success and failure, so the cursor is closed either way.
            if (!(cursor == null || cursor.isClosed())) {
                cursor.close();
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_feedback_users, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == 16908332) {
            finish();
            return true;
        } else if (id == R.id.filter_actual) {
            this.filterDeleted = 0;
            saveIntPreference("feedback_filter_deleted", this.filterDeleted);
            refreshData();
            return true;
        } else if (id == R.id.filter_deleted) {
            this.filterDeleted = 1;
            saveIntPreference("feedback_filter_deleted", this.filterDeleted);
            refreshData();
            return true;
        } else if (id == R.id.filter_all) {
            this.filterDeleted = -1;
            saveIntPreference("feedback_filter_deleted", this.filterDeleted);
            refreshData();
            return true;
        } else {
            return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Sets only account and id_user on the new row. The reload afterwards shows the row if it
     * matches the current filter.
     */
    private void insertUser(String account, String id_user) {
        try {
            ContentValues values = new ContentValues();
            values.put("account", account);
            values.put("id_user", id_user);
            this.database.insert("feedback_users", null, values);
            values.clear();
            refreshData();
        } catch (SQLiteException e) {
            Log.e(getClass().getSimpleName(), "Could not execute the query");
        }
    }

    /**
     * Asks for an account and a user id. The dialog is not cancelable, so only its two buttons
     * close it.
     */
    private void showAddDialog() {
        View promptView = LayoutInflater.from(this).inflate(R.layout.dialog_feedback, null);
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
        alertDialogBuilder.setView(promptView);
        final EditText input_account = (EditText) promptView.findViewById(R.id.edittext_account);
        final EditText input_user = (EditText) promptView.findViewById(R.id.edittext_id_user);
        alertDialogBuilder.setCancelable(false).setPositiveButton(getString(R.string.OK), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                String account = input_account.getText().toString();
                String id_user = input_user.getText().toString();
                // The id is a user number; anything else adds and opens nothing.
                if (!id_user.matches("\\d{1,9}"))
                    return;
                // The regex allows at most nine digits, so the largest value, 999999999, stays
                // below Integer.MAX_VALUE (2147483647) and Integer.parseInt in openFeedback cannot
                // overflow.
                FeedbackUsersActivity.this.insertUser(account, id_user);
                // Opens the conversation with the typed values, not with the stored row.
                FeedbackUsersActivity.this.openFeedback(account, id_user);
            }
        }).setNegativeButton(getString(R.string.Cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
            }
        });
        alertDialogBuilder.create().show();
    }

    @Override
    public void onClick(View v) {
    }

    /**
     * Unlike a row tap, this passes no is_payed extra.
     */
    private void openFeedback(String account, String id_user) {
        Intent intent = new Intent(this, FeedbackActivity.class);
        intent.putExtra("is_admin", AppUtils.isAdmin);
        intent.putExtra("id_user", Integer.parseInt(id_user));
        intent.putExtra("account", account);
        startActivity(intent);
    }

    @Override
    protected void onDestroy() {
        // Releases what onCreate acquired: first the receiver, then the database helper.
        unregisterReceiver(this.receiver);
        this.dbHelper.close();
        super.onDestroy();
    }

    /**
     * position indexes users, the list the current adapter was built from.
     */
    public class ItemClickListener implements AdapterView.OnItemClickListener {
        @Override
        public void onItemClick(AdapterView<?> av, View v, int position, long arg3) {
            FeedbackUser user = (FeedbackUser) FeedbackUsersActivity.this.users.get(position);
            Intent intent = new Intent(FeedbackUsersActivity.this.getApplicationContext(), FeedbackActivity.class);
            intent.putExtra("is_admin", AppUtils.isAdmin);
            intent.putExtra("id_user", user.idUser);
            intent.putExtra("account", user.account);
            intent.putExtra("is_payed", user.isPayed);
            FeedbackUsersActivity.this.startActivity(intent);
        }
    }

    @Override
    protected void attachBaseContext(Context base) {
        // Wraps the base context so the activity uses the locale configured through LocaleChanger.
        super.attachBaseContext(LocaleChanger.configureBaseContext(base));
    }
    /**
     * del 1 asks for a delete, and any other value asks for a restore. On confirm it writes del to
     * the local row whose id column equals id_user, then sends the change for id_user_rest in the
     * background and reloads the list.
     */
    public void showDeleteRestoreDialog(final int id_user, final int id_user_rest, final int del) {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
        alertDialogBuilder.setTitle((del == 1) ? R.string.action_delete : R.string.action_restore).setMessage(del == 1 ? R.string.confirm_delete_record : R.string.confirm_restore_record).setIcon(R.drawable.ic_delete_black_24dp).setPositiveButton(del == 1  ? R.string.action_delete : R.string.action_restore, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                try {
                    ContentValues values = new ContentValues();
                    values.put("del", Integer.valueOf(del));
                    // Matches on the local id column, not on the id_user column.
                    FeedbackUsersActivity.this.database.update("feedback_users", values, "id=" + id_user, null);
                    Log.d("FeedbackUsersActivity", "delete/restore user");
                    // The request runs on its own thread, so the local update and the refresh do
                    // not wait for it.
                    FeedbackUsersActivity.this.runInBackground(id_user_rest,del);
                    FeedbackUsersActivity.this.refreshData();
                } catch (SQLiteException e) {
                    Log.e(getClass().getSimpleName(), "Could not execute the query");
                }
                dialog.dismiss();
            }
        }).setNegativeButton(R.string.Cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                dialog.dismiss();
            }
        });
        alertDialogBuilder.create().show();
    }
    /**
     * Starts a plain thread for each call and ignores the result. The request is given the
     * activity context.
     */
    private void runInBackground(final int id_user,final int del) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                new FeedbackDeleteRequest(id_user,del).send(FeedbackUsersActivity.this.context);
            }
        }).start();
    }
    @Override
    protected void onPause() {
        // Cleared before pausing, so check_active broadcasts report the screen as hidden.
        isResumed = Boolean.valueOf(false);
        super.onPause();
    }

    @Override
    protected void onResume() {
        isResumed = Boolean.valueOf(true);
        // Reloads on every return to the screen, so rows changed while it was hidden show up.
        refreshData();
        super.onResume();
    }
}
