package ru.aldevo.database;

import android.content.ContentValues;
import android.database.Cursor;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import ru.aldevo.AppTestCase;

import static org.junit.Assert.assertEquals;

public class BabyDatabaseTest extends AppTestCase {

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
        database.createTablesIfMissing();

        Cursor config = database.db.rawQuery("select last_post from config", null);
        config.moveToFirst();
        assertEquals("2016-01-01", config.getString(0));
        config.close();

        String first = Long.toString(addChild(database, "Аня"));
        String second = Long.toString(addChild(database, "Петя"));
        assertEquals(2, database.getChildren().size());
        assertEquals("", database.getMainChildId());
        database.setMainChild(second);
        database.setMainChild(first);
        assertEquals(first, database.getMainChildId());
        assertEquals("2020-01-03", database.getMainChildBirthday());

        database.resetTables();
        assertEquals(0, database.getChildren().size());
        database.close();
    }
}
