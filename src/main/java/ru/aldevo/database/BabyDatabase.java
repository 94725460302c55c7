/*
 * Wraps a local SQLite file named "bldb" at schema version 14. open() builds the inner helper and
 * keeps a writable handle in the public db field; the helper's onUpgrade walks an older file
 * forward one version step at a time. createTablesIfMissing builds the whole schema when the posts
 * table is absent. The remaining methods each run one query on children, photos, posts or config,
 * logging SQLiteException instead of throwing it. open() must come first, since helper and db stay
 * null until it runs.
 */
package ru.aldevo.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

import ru.aldevo.model.ChildItem;
import ru.aldevo.aldevoII.R;
import ru.aldevo.util.AppUtils;

public class BabyDatabase {

    /**
     * Used to build the helper, read the downgrade message resource and get the API base URL for
     * photo paths.
     */
    private final Context context;
    /**
     * Null until open(), so every query method that calls getHelper() needs open() to have run
     * first.
     */
    private DatabaseOpenHelper helper;
    /**
     * Set by open(); the table-building methods and createTablesIfMissing use this handle
     * directly, while the query methods ask the helper for a handle on each call.
     */
    public SQLiteDatabase db;

    /**
     * Returns null before open().
     */
    private DatabaseOpenHelper getHelper() { return helper;}

    /**
     * An inner class rather than a static one, so onDowngrade can reach the outer context for its
     * toast.
     */
    private class DatabaseOpenHelper extends SQLiteOpenHelper {

        /**
         * open() passes a null factory, so cursors come from SQLite's default factory.
         */
        DatabaseOpenHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
            super(context, name, factory, version);
        }

        // На данный момент все таблицы создаются вручную

        @Override
        public void onCreate(SQLiteDatabase sqLiteDatabase) {
        }
        
        /**
         * Each block runs when oldVersion < N <= newVersion, so one call applies every missing
         * step in ascending order; a file at version 3 opened at 14 runs the steps for 4 through
         * 14. SQLiteOpenHelper runs this inside a transaction, so a statement that throws rolls
         * back the whole upgrade and leaves the stored version unchanged.
         */
        @Override
        public void onUpgrade(SQLiteDatabase sqLiteDatabase, int oldVersion, int newVersion){
            // Adds the num column that getPostId filters on.
            if(oldVersion < 2 && newVersion >= 2)
                sqLiteDatabase.execSQL("alter table posts add column num integer default 0;");
            if(oldVersion < 3 && newVersion >= 3)
                sqLiteDatabase.execSQL("alter table posts add column is_pro integer default 0;");
            if(oldVersion < 4 && newVersion >= 4)
                sqLiteDatabase.execSQL("create table vaccinations(id integer primary key," +
                        "name text,tip text,age text default null,days integer default 0," +
                        "date_edit text default null,lang text,version integer default 1," +
                        "del integer default 0);");
            // Step 5 ties rates, photos and notes to a child through id_children, adds the
            // children table and replaces vaccinations. It also adds vaccinations_users, which
            // links a child to a vaccine by id_vacc.
            if(oldVersion < 5 && newVersion >= 5) {
                sqLiteDatabase.execSQL("alter table rates add column id_children integer;");
                sqLiteDatabase.execSQL("alter table photos add column id_children integer;");
                sqLiteDatabase.execSQL("alter table notes add column id_children integer;");
                sqLiteDatabase.execSQL("create table children(id integer primary key autoincrement," +
                        "name text default '',birthday text default ''," +
                        "photo text,date_edit text,id_server integer,sex integer default -1," +
                        "is_main integer default 0,del integer default 0);");
                // The drop must come before the create, because create table fails on an existing
                // name. Any vaccination rows stored since step 4 are lost.
                sqLiteDatabase.execSQL("drop table vaccinations;");
                sqLiteDatabase.execSQL("create table vaccinations(id integer primary key," +
                        "name text,tip text,age text default null,days integer default 0," +
                        "date_edit text default null,lang text,version integer default 1," +
                        "del integer default 0);");
                sqLiteDatabase.execSQL("create table vaccinations_users(id integer primary key autoincrement," +
                        "date_plan text default null," +
                        "date_fact text default null," +
                        "date_edit text default null," +
                        "id_children integer," +
                        "id_vacc integer," +
                        "del integer default 0);");
            }
            // Unlike most tables, teeth keys its rows by a text id and declares no primary key.
            if(oldVersion < 6 && newVersion >= 6) {
                sqLiteDatabase.execSQL("create table teeth(id text,date text default null," +
                        "description text,date_edit text,id_server integer," +
                        "id_children integer,del integer default 0);");
            }
            // Step 7 adds the feedback message table and the per-user feedback summary table.
            if(oldVersion < 7 && newVersion >= 7) {
                sqLiteDatabase.execSQL("create table feedback(id integer primary key autoincrement," +
                        "message text,src text,date_edit text default null,is_admin integer default 0," +
                        "id_user integer,id_server integer,del integer default 0);");
                sqLiteDatabase.execSQL("create table feedback_users(id integer primary key autoincrement," +
                        "id_user integer,account text,date_edit text default null," +
                        "message text,cnt integer default 0,is_payed integer default 0," +
                        "del integer default 0);");
            }
            // Step 8 adds event groups, per-group templates and per-child events. Events point
            // back through id_group and id_template.
            if(oldVersion < 8 && newVersion >= 8) {
                sqLiteDatabase.execSQL("create table events_groups(id integer primary key," +
                        "name text,description text,date_edit text default null,lang text," +
                        "version integer default 1,del integer default 0);");
                sqLiteDatabase.execSQL("create table events_templates(id integer primary key," +
                        "id_group integer,action text,date_edit text default null," +
                        "month integer default 0,version integer default 1,del integer default 0);");
                sqLiteDatabase.execSQL("create table events(id integer primary key autoincrement," +
                        "id_group integer,id_template integer default 0," +
                        "date text default null,time text default null," +
                        "action text,description text," +
                        "date_edit text default null,id_server integer,id_children integer," +
                        "is_checked integer default 1,month integer default 0,del integer default 0);");
            }
            // Rebuilds events_templates empty, with the same columns step 8 gave it.
            if(oldVersion < 9 && newVersion >= 9) {
                sqLiteDatabase.execSQL("drop table events_templates;");
                sqLiteDatabase.execSQL("create table events_templates(id integer primary key," +
                        "id_group integer,action text,date_edit text default null," +
                        "month integer default 0,version integer default 1,del integer default 0);");
            }
            // Rebuilds feedback_users empty, adds norms_groups and replaces norms with a
            // per-month, per-group, per-sex table of min/max ranges. The drop without "if exists"
            // requires norms to exist already, or it throws and aborts the upgrade.
            if(oldVersion < 10 && newVersion >= 10) {
                sqLiteDatabase.execSQL("drop table feedback_users;");
                sqLiteDatabase.execSQL("create table feedback_users(id integer primary key autoincrement," +
                        "id_user integer,account text,date_edit text default null," +
                        "message text,cnt integer default 0,is_payed integer default 0," +
                        "del integer default 0);");
                sqLiteDatabase.execSQL("create table norms_groups(id integer primary key," +
                        "name text,description text,date_edit text default null,lang text," +
                        "is_main integer default 0," +
                        "version integer default 1,del integer default 0);");
                sqLiteDatabase.execSQL("drop table norms;");
                sqLiteDatabase.execSQL("create table norms(id integer primary key," +
                        "month integer,id_groups integer,rost_min real,rost_max real," +
                        "ves_min real,ves_max real," +
                        "head_min real,head_max real," +
                        "body_min real,body_max real," +
                        "lang text,date_edit text default null," +
                        "version integer default 1,del integer default 0,sex integer default -1);");
            }
            // Adds the flag that getMainPhotoPath selects on.
            if(oldVersion < 11 && newVersion >= 11) {
                sqLiteDatabase.execSQL("alter table photos add column is_main integer default 0;");
            }
            // The steps below add columns that an earlier step's create may already have made.
            if(oldVersion < 12 && newVersion >= 12) {
                // For a file at version 3, step 4 already created vaccinations with version, so
                // addColumn finds the column and does nothing. For a file at version 11, whose
                // tables came from the create statements above, each of these calls also finds the
                // column present.
                addColumn(sqLiteDatabase, "norms_groups", "version integer default 1");
                addColumn(sqLiteDatabase, "norms", "version integer default 1");
                addColumn(sqLiteDatabase, "vaccinations", "version integer default 1");
                addColumn(sqLiteDatabase, "events_groups", "version integer default 1");
                addColumn(sqLiteDatabase, "events_templates", "version integer default 1");
                addColumn(sqLiteDatabase, "norms", "sex integer default -1");
            }
            if(oldVersion < 13 && newVersion >= 13) {
                // feedback only exists in a file that passed step 7, whose create already includes
                // src, so this adds the column only when that table lacks it.
                addColumn(sqLiteDatabase, "feedback", "src text");
            }
            if(oldVersion < 14 && newVersion >= 14) {
                // As with src, this adds id_server only when the feedback table lacks it.
                addColumn(sqLiteDatabase, "feedback", "id_server integer");
            }
        }

        /**
         * Adds the column, given as "name type ...", unless the table already has it.
         */
        private void addColumn(SQLiteDatabase sqLiteDatabase, String table, String column) {
            // "limit 0" returns no rows, but the cursor still carries the table's column names, so
            // the check reads no data.
            Cursor cursor = sqLiteDatabase.rawQuery("select * from " + table + " limit 0", null);
            // The first word of the spec is the column name: "version integer default 1" gives
            // "version". An index of -1 means the table has no such column.
            boolean exists = cursor.getColumnIndex(column.split(" ")[0]) != -1;
            cursor.close();
            if (!exists)
                sqLiteDatabase.execSQL("alter table " + table + " add column " + column + ";");
        }

        /**
         * Only shows a message and changes no tables. Opening then goes on, and SQLiteOpenHelper
         * records version 14 in the file.
         */
        @Override
        public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            // Runs inside getWritableDatabase, so the toast shows on whatever thread called
            // open().
            AppUtils.showToast(context, context.getString(R.string.You_try_to_run_older_app_version));
        }
    }

    /**
     * Only stores the context; no file is touched until open().
     */
    public BabyDatabase(Context c) {
        context = c;
    }

    public void open() {
        // A new file gets an onCreate that makes nothing, so its tables come from
        // createTablesIfMissing. Raising the version number here without adding a matching
        // onUpgrade step only changes the stored number.
        helper = new DatabaseOpenHelper(context, "bldb", null, 14);
        // Creates, upgrades or downgrades the file as needed before returning the handle.
        db = helper.getWritableDatabase();
    }

    public void close() {
        // The null check lets close() be called before open(). The db field still holds its
        // reference afterwards.
        if(helper != null)
            helper.close();
    }

    /**
     * Builds every table in its current shape in one pass, then seeds config. It runs outside a
     * transaction, so a statement that throws leaves the tables made before it in place.
     */
    private void createTables() {
        db.execSQL("create table posts(id integer primary key, " +
                "name text,id_parent integer,tip integer,html text,favorite integer default 0," +
                "del integer default 0,num integer default 0,is_pro integer default 0);");
        // images and config declare no primary key. config is meant to hold a single row.
        db.execSQL("create table images(name text,id_posts integer);");
        db.execSQL("create table config(last_post text);");
        db.execSQL("create table rates(id integer primary key autoincrement," +
                "data text,rost real,ves real,head real,body real,date_edit text," +
                "id_server integer,id_children integer,del integer default 0);");
        db.execSQL("create table photos(id integer primary key autoincrement," +
                "data text,path text,description text,date_edit text," +
                "id_server integer,id_children integer,del integer default 0,is_main integer default 0);");
        db.execSQL("create table notes(id integer primary key autoincrement," +
                "date text default null,time text default null,description text," +
                "date_edit text,id_server integer,is_remind integer default 0," +
                "id_children integer,del integer default 0);");
        db.execSQL("create table vaccinations(id integer primary key," +
                "name text,tip text,age text default null,days integer default 0," +
                "date_edit text default null,lang text,version integer default 1," +
                "del integer default 0);");
        db.execSQL("create table vaccinations_users(id integer primary key autoincrement," +
                "date_plan text default null," +
                "date_fact text default null," +
                "date_edit text default null," +
                "id_children integer," +
                "id_vacc integer," +
                "del integer default 0);");
        db.execSQL("create table children(id integer primary key autoincrement," +
                "name text default '',birthday text default ''," +
                "photo text,date_edit text,id_server integer,sex integer default -1," +
                "is_main integer default 0,del integer default 0);");
        db.execSQL("create table teeth(id text,date text default null," +
                "description text,date_edit text,id_server integer," +
                "id_children integer,del integer default 0);");
        db.execSQL("create table feedback(id integer primary key autoincrement," +
                "message text,src text,date_edit text default null,is_admin integer default 0," +
                "id_user integer,id_server integer,del integer default 0);");
        db.execSQL("create table feedback_users(id integer primary key autoincrement," +
                "id_user integer,account text,date_edit text default null," +
                "message text,cnt integer default 0,is_payed integer default 0," +
                "del integer default 0);");
        db.execSQL("create table events_groups(id integer primary key," +
                "name text,description text,date_edit text default null,lang text," +
                "version integer default 1,del integer default 0);");
        db.execSQL("create table events_templates(id integer primary key," +
                "id_group integer,action text,date_edit text default null," +
                "month integer default 0,version integer default 1,del integer default 0);");
        db.execSQL("create table events(id integer primary key autoincrement," +
                "id_group integer,id_template integer default 0," +
                "date text default null,time text default null," +
                "action text,description text," +
                "date_edit text default null,id_server integer,id_children integer," +
                "is_checked integer default 1,month integer default 0,del integer default 0);");
        db.execSQL("create table norms_groups(id integer primary key," +
                "name text,description text,date_edit text default null,lang text," +
                "is_main integer default 0," +
                "version integer default 1,del integer default 0);");
        db.execSQL("create table norms(id integer primary key," +
                "month integer,id_groups integer,rost_min real,rost_max real," +
                "ves_min real,ves_max real," +
                "head_min real,head_max real," +
                "body_min real,body_max real," +
                "lang text,date_edit text default null," +
                "version integer default 1,del integer default 0,sex integer default -1);");
        // Seeds the one config row with the starting last_post date; resetLastPost writes the same
        // value back later.
        ContentValues values = new ContentValues();
        values.put("last_post", "2016-01-01");
        db.insert("config", null, values);
        values.clear();
    }

    /**
     * Drops ten per-user tables and keeps posts, images, config, vaccinations, events_groups,
     * events_templates and norms_groups. Each drop lacks "if exists", so a missing table throws
     * and leaves the earlier drops already done.
     */
    private void dropTables() {
        db.execSQL("drop table rates;");
        db.execSQL("drop table photos;");
        db.execSQL("drop table notes;");
        db.execSQL("drop table vaccinations_users;");
        db.execSQL("drop table children;");
        db.execSQL("drop table teeth;");
        db.execSQL("drop table feedback;");
        db.execSQL("drop table feedback_users;");
        db.execSQL("drop table events;");
        db.execSQL("drop table norms;");
    }

    /**
     * Recreates exactly the ten tables dropTables removed, empty, with the same column definitions
     * createTables uses.
     */
    private void recreateOldTables() {
        db.execSQL("create table rates(id integer primary key autoincrement," +
                "data text,rost real,ves real,head real,body real,date_edit text," +
                "id_server integer,id_children integer,del integer default 0);");
        db.execSQL("create table photos(id integer primary key autoincrement," +
                "data text,path text,description text,date_edit text," +
                "id_server integer,id_children integer,del integer default 0,is_main integer default 0);");
        db.execSQL("create table notes(id integer primary key autoincrement," +
                "date text default null,time text default null,description text," +
                "date_edit text,id_server integer,is_remind integer default 0," +
                "id_children integer,del integer default 0);");
        db.execSQL("create table vaccinations_users(id integer primary key autoincrement," +
                "date_plan text default null," +
                "date_fact text default null," +
                "date_edit text default null," +
                "id_children integer," +
                "id_vacc integer," +
                "del integer default 0);");
        db.execSQL("create table children(id integer primary key autoincrement," +
                "name text default '',birthday text default ''," +
                "photo text,date_edit text,id_server integer,sex integer default -1," +
                "is_main integer default 0,del integer default 0);");
        db.execSQL("create table teeth(id text,date text default null," +
                "description text,date_edit text,id_server integer," +
                "id_children integer,del integer default 0);");
        db.execSQL("create table feedback(id integer primary key autoincrement," +
                "message text,src text,date_edit text default null,is_admin integer default 0," +
                "id_user integer,id_server integer,del integer default 0);");
        db.execSQL("create table feedback_users(id integer primary key autoincrement," +
                "id_user integer,account text,date_edit text default null," +
                "message text,cnt integer default 0,is_payed integer default 0," +
                "del integer default 0);");
        db.execSQL("create table events(id integer primary key autoincrement," +
                "id_group integer,id_template integer default 0," +
                "date text default null,time text default null," +
                "action text,description text," +
                "date_edit text default null,id_server integer,id_children integer," +
                "is_checked integer default 1,month integer default 0,del integer default 0);");
        db.execSQL("create table norms(id integer primary key," +
                "month integer,id_groups integer,rost_min real,rost_max real," +
                "ves_min real,ves_max real," +
                "head_min real,head_max real," +
                "body_min real,body_max real," +
                "lang text,date_edit text default null," +
                "version integer default 1,del integer default 0,sex integer default -1);");
    }

    /**
     * The drops must run before the creates, since create table fails on a name that still exists.
     * Afterwards per-user rows are gone and the kept tables are untouched.
     */
    public void resetTables() {
        dropTables();
        recreateOldTables();
    }

    /**
     * Treats the posts table as the marker for the whole schema: if posts exists, no other table
     * is checked or created.
     */
    public void createTablesIfMissing() {
        // Before open(), db is null and nothing happens.
        if(db != null && db.isOpen()) {
            // The name is matched exactly against sqlite_master, so count is 0 or 1.
            Cursor c = db.rawQuery("select COUNT(*) from sqlite_master " +
                    "where type = ? and name = ?", new String[]{"table", "posts"});
            int count = 0;
            if(c.moveToFirst())
                count = c.getInt(0);
            else
                return;
            c.close();
            Log.i("count=", Integer.toString(count));
            // A count of 1 means the schema is assumed present and left alone.
            if(count == 0) {
                createTables();
            }
        }
    }

    /**
     * Deletes every row but keeps the table. A bad table name is logged, not thrown.
     */
    public void clearTable(String name) {
        SQLiteDatabase database = getHelper().getWritableDatabase();
        try {
            database.delete(name, null, null);
        } catch (SQLiteException e) {
            Log.e(this.getClass().getSimpleName(), "Could not execute the query");
        }
    }

    /**
     * Lists children not soft-deleted (del = 0). Returns an empty list when there are none or the
     * query fails.
     */
    public List<ChildItem> getChildren() {
        List<ChildItem> list = new ArrayList<>();
        SQLiteDatabase database = getHelper().getReadableDatabase();
        try {
            Cursor mCursor = database.rawQuery("SELECT  * FROM children WHERE DEL = 0", null);
            if (mCursor.moveToFirst()) {
                do {
                    // In the children schema, columns 0 and 1 are id and name; getString turns the
                    // integer id into its decimal text.
                    list.add(new ChildItem(mCursor.getString(0), mCursor.getString(1)));
                } while (mCursor.moveToNext());
            }
            mCursor.close();
        } catch (SQLiteException e) {
            Log.e(this.getClass().getSimpleName(), "Could not execute the query");
        }
        return list;
    }

    /**
     * Takes the first row flagged is_main=1 without filtering on del. Returns "" when no child is
     * main or the query fails.
     */
    public String getMainChildBirthday() {
        String birthday = "";
        SQLiteDatabase database = getHelper().getReadableDatabase();
        Cursor cursor = null;
        try {
            cursor = database.rawQuery("select birthday from children where is_main=1", null);
            if(cursor != null && cursor.moveToFirst()) {
                birthday = cursor.getString(cursor.getColumnIndex("birthday"));
            }
        } catch (SQLiteException e) {
            Log.e(this.getClass().getSimpleName(), "Could open the query");
        } finally {
            if(cursor != null && !cursor.isClosed())
                cursor.close();
        }

        return birthday;
    }

    /**
     * Returns -1, the same value the sex column defaults to, when no child is main or the query
     * fails.
     */
    public int getMainChildSex() {
        int sex = -1;
        SQLiteDatabase database = getHelper().getReadableDatabase();
        Cursor cursor = null;
        try {
            cursor = database.rawQuery("select sex from children where is_main=1", null);
            if(cursor != null && cursor.moveToFirst()) {
                sex = cursor.getInt(cursor.getColumnIndex("sex"));
            }
        } catch (SQLiteException e) {
            Log.e(this.getClass().getSimpleName(), "Could open the query");
        } finally {
            if(cursor != null && !cursor.isClosed())
                cursor.close();
        }

        return sex;
    }

    /**
     * Unlike the birthday and sex lookups, this one also skips soft-deleted children. The result
     * is the local id as text, or "" when none is found.
     */
    public String getMainChildId() {
        String id = "";
        SQLiteDatabase database = getHelper().getReadableDatabase();
        Cursor cursor = null;
        try {
            cursor = database.rawQuery("select id from children where is_main=1 and del=0", null);
            if(cursor != null && cursor.moveToFirst()) {
                id = cursor.getString(cursor.getColumnIndex("id"));
            }
        } catch (SQLiteException e) {
            Log.e(this.getClass().getSimpleName(), "Could not open query");
        } finally {
            if(cursor != null && !cursor.isClosed())
                cursor.close();
        }
        return id;
    }

    /**
     * Maps a server id to the local row id. Returns "" when no child has that id_server.
     */
    public String getChildIdByServerId(String serverID) {
        String id = "";
        SQLiteDatabase database = getHelper().getReadableDatabase();
        Cursor cursor = null;
        try {
            cursor = database.rawQuery("select id from children where id_server=?",
                    new String[]{String.valueOf(serverID)});
            if(cursor != null && cursor.moveToFirst()) {
                id = cursor.getString(cursor.getColumnIndex("id"));
            }
        } catch (SQLiteException e) {
            Log.e(this.getClass().getSimpleName(), "Could not open query");
        } finally {
            if(cursor != null && !cursor.isClosed())
                cursor.close();
        }

        return id;
    }

    /**
     * Runs two separate updates. If the first succeeds and the second fails, or if id matches no
     * row, no child is left marked as main.
     */
    public void setMainChild(String id) {
        SQLiteDatabase database = getHelper().getWritableDatabase();
        ContentValues values = new ContentValues();
        try {
            // Сбрасываем все признаки главных детей
            values.put("is_main", 0);
            // With a null where clause, the update clears the flag on every child, deleted ones
            // included.
            database.update("children", values, null, null);
            // и устанавливаем для указанного ребенка
            values.put("is_main", 1);
            database.update("children", values, "id=?", new String[]{String.valueOf(id)});
            values.clear();
        }
        catch(SQLiteException e) {
            Log.e(this.getClass().getSimpleName(), "Could not execute the query");
        }
    }

    /**
     * A query that fails on a file whose tables were never made makes them, so the next one can
     * run.
     */
    public void onQueryFailed() {
        // Does nothing when db is null or closed, or when posts already exists.
        createTablesIfMissing();
    }

    /**
     * Puts last_post back to the seed value createTables wrote, on every config row.
     */
    public void resetLastPost() {
        SQLiteDatabase database = getHelper().getWritableDatabase();
        ContentValues values = new ContentValues();
        try {
            values.put("last_post", "2016-01-01");
            database.update("config", values, null, null);
            values.clear();
        } catch (SQLiteException e) {
            Log.e(this.getClass().getSimpleName(), "Could not execute the query");
        }
    }

    /**
     * Builds the main photo's URL from its server id. For id_server 57 the result is the API base
     * + "/images/diary_photos/57.jpg". Returns "" when the child has no undeleted main photo.
     */
    public String getMainPhotoPath(String idChildren) {
        String photoPath = "";
        SQLiteDatabase database = getHelper().getReadableDatabase();
        Cursor mCursor = null;
        String query = "SELECT id_server FROM photos WHERE del = 0 and is_main=1 and id_children=?";
        try {
            mCursor = database.rawQuery(query, new String[]{String.valueOf(idChildren)});
            if (mCursor != null &&mCursor.moveToFirst()) {
                // A null id_server becomes the text "null" in the path.
                photoPath = AppUtils.getApiUrl(context)+"/images/diary_photos/"
                        +mCursor.getString(mCursor.getColumnIndex("id_server"))+".jpg";
            }
        } catch (SQLiteException e) {
            Log.e(this.getClass().getSimpleName(), "Could not open query");
        } finally {
            if(mCursor != null && !mCursor.isClosed())
                mCursor.close();
        }

        return photoPath;
    }

    /**
     * Finds a post with tip 2 that is not deleted and whose num equals hitNum. For hitNum 3 the
     * query ends "num=3". Returns "" when no such post exists.
     */
    public String getPostId(int hitNum) {
        String postId = "";
        SQLiteDatabase database = getHelper().getReadableDatabase();
        Cursor mCursor = null;
        // hitNum is an int, so it goes into the SQL text as a plain number.
        String query = "select id from posts where tip=2 and del=0 and num="+hitNum;
        try {
            mCursor = database.rawQuery(query, null);
            if(mCursor != null &&mCursor.moveToFirst()) {
                postId = mCursor.getString(mCursor.getColumnIndex("id"));
            }
        } catch (SQLiteException e) {
            Log.e(this.getClass().getSimpleName(), "Could not open query");
        } finally {
            if(mCursor != null && !mCursor.isClosed())
                mCursor.close();
        }
        return postId;
    }

}
