/*
 * Checks BabyDatabase against a Robolectric SQLite database. One test creates the tables twice and
 * reads the seeded config date. It then inserts children straight through the db handle, moves the
 * main mark between them and resets the tables. The other test writes a version 1 file with the
 * old tables, then opens it through BabyDatabase. It checks that posts gains a num column and that
 * the schema reports version 14.
 */
package ru.aldevo.database;

import android.content.ContentValues;
import android.database.Cursor;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import ru.aldevo.AppTestCase;

import static org.junit.Assert.assertEquals;

public class BabyDatabaseTest extends AppTestCase {

    /**
     * Inserts with the raw db handle, bypassing BabyDatabase, and returns the new row id. The
     * birthday's day digit is the name length, so "Аня" (3 characters) gets "2020-01-03".
     */
    private static long addChild(BabyDatabase database, String name) {
        ContentValues values = new ContentValues();
        values.put("name", name);
        values.put("birthday", "2020-01-0" + name.length());
        return database.db.insert("children", null, values);
    }

    @Test
    public void tablesAreMadeMainChildChosenAndDiaryReset() {
        BabyDatabase database = new BabyDatabase(RuntimeEnvironment.getApplication());
        database.open();
        database.createTablesIfMissing();
        // The second call runs on tables that already exist and must not throw.
        database.createTablesIfMissing();

        Cursor config = database.db.rawQuery("select last_post from config", null);
        config.moveToFirst();
        assertEquals("2016-01-01", config.getString(0));
        config.close();

        String first = Long.toString(addChild(database, "Аня"));
        String second = Long.toString(addChild(database, "Петя"));
        assertEquals(2, database.getChildren().size());
        // Rows added by the helper carry no main mark, so getMainChildId gives an empty string.
        assertEquals("", database.getMainChildId());
        database.setMainChild(second);
        // Marking second and then first checks that the mark moves, leaving only first as the main
        // child.
        database.setMainChild(first);
        assertEquals(first, database.getMainChildId());
        // Comes from the helper's birthday rule applied to "Аня".
        assertEquals("2020-01-03", database.getMainChildBirthday());

        database.resetTables();
        assertEquals(0, database.getChildren().size());
        database.close();
    }

    @Test
    public void firstVersionsDiaryIsUpgradedToTheCurrentTables() {
        // Opening a prepared "bldb" file before BabyDatabase does makes the open go through the
        // upgrade path.
        java.io.File file = RuntimeEnvironment.getApplication().getDatabasePath("bldb");
        file.getParentFile().mkdirs();
        android.database.sqlite.SQLiteDatabase old = android.database.sqlite.SQLiteDatabase.openOrCreateDatabase(file, null);
        old.execSQL("create table posts(id integer primary key,name text,id_parent integer,tip integer,html text," +
                "favorite integer default 0,del integer default 0);");
        old.execSQL("create table rates(id integer primary key autoincrement,data text,rost real,ves real,head real,body real," +
                "date_edit text,id_server integer,del integer default 0);");
        old.execSQL("create table photos(id integer primary key autoincrement,data text,path text,description text," +
                "date_edit text,id_server integer,del integer default 0);");
        old.execSQL("create table notes(id integer primary key autoincrement,date text,time text,description text," +
                "date_edit text,id_server integer,is_remind integer default 0,del integer default 0);");
        old.execSQL("create table norms(id integer primary key,month integer,ves_min real,ves_max real);");
        // Version 1 makes the open treat this file as the earliest schema.
        old.setVersion(1);
        old.close();

        BabyDatabase database = new BabyDatabase(RuntimeEnvironment.getApplication());
        database.open();
        ContentValues post = new ContentValues();
        post.put("id", 7);
        post.put("num", 3);
        // The version 1 posts table has no num column, so reading 3 back proves the upgrade added
        // it.
        database.db.insert("posts", null, post);
        Cursor cursor = database.db.rawQuery("select num from posts where id=7", null);
        cursor.moveToFirst();
        assertEquals(3, cursor.getInt(0));
        cursor.close();
        assertEquals(14, database.db.getVersion());
        database.close();
    }
}
