package ru.aldevo.diary;

import android.app.Activity;
import android.content.Intent;
import android.widget.ListView;

import org.junit.Test;
import org.robolectric.Robolectric;

import ru.aldevo.aldevoII.R;
import ru.aldevo.images.ImageChooserActivity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

public class PhotosTest extends DiaryTestCase {

    @Test
    public void photoIsAddedMadeMainAndDeleted() {
        DiaryNotesActivity notes = Robolectric.buildActivity(DiaryNotesActivity.class).setup().get();
        notes.findViewById(R.id.circle_image).performClick();
        Intent open = shadowOf(notes).getNextStartedActivityForResult().intent;
        DiaryPhotosActivity photos = Robolectric.buildActivity(DiaryPhotosActivity.class, open).setup().get();
        photos.findViewById(R.id.btnAdd).performClick();
        Intent chooser = shadowOf(photos).getNextStartedActivityForResult().intent;
        assertEquals(ImageChooserActivity.class.getName(), chooser.getComponent().getClassName());
        assertEquals("2", chooser.getStringExtra("tip"));
        shadowOf(photos).receiveResult(chooser, Activity.RESULT_OK, new Intent().putExtra("file", "/sdcard/a.jpg")
                .putExtra("date", "2020-03-01").putExtra("description", "Первая улыбка").putExtra("is_main", 0));
        ListView list = (ListView) photos.findViewById(R.id.list);
        assertEquals(1, list.getAdapter().getCount());
        assertEquals("/sdcard/a.jpg", value("select path from photos where date_edit is null and id_children=?", childId));

        photos.onContextItemSelected(rowItem(R.id.main_item, list));
        assertEquals("1", value("select is_main from photos"));
        assertEquals(Activity.RESULT_OK, shadowOf(photos).getResultCode());
        photos.onContextItemSelected(rowItem(R.id.delete_item, list));
        press(dialog(), android.content.DialogInterface.BUTTON_POSITIVE);
        assertEquals(0, list.getAdapter().getCount());
    }
}
