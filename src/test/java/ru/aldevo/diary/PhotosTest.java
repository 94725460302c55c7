/*
 * Covers the photo screens in four tests. The first adds a photo through the chooser, then makes
 * it main and deletes it. The second has the chooser start a camera capture and keep a gallery
 * file's modification date, and the third has a camera result arrive after the chooser was
 * recreated. The fourth syncs a photo from the main screen. The upload helper runs the main
 * screen's refresh and waits for its final step, so server rows can be read right after it.
 */
package ru.aldevo.diary;

import android.app.Activity;
import android.content.Intent;
import android.widget.ListView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import ru.aldevo.aldevoII.R;
import ru.aldevo.images.ImageChooserActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class PhotosTest extends DiaryTestCase {

    @Test
    public void photoIsAddedMadeMainAndDeleted() {
        DiaryNotesActivity notes = Robolectric.buildActivity(DiaryNotesActivity.class).setup().get();
        notes.findViewById(R.id.circle_image).performClick();
        // The notes screen opens the photos screen for a result, and that intent is reused to
        // build it.
        Intent open = shadowOf(notes).getNextStartedActivityForResult().intent;
        DiaryPhotosActivity photos = Robolectric.buildActivity(DiaryPhotosActivity.class, open).setup().get();
        photos.findViewById(R.id.btnAdd).performClick();
        Intent chooser = shadowOf(photos).getNextStartedActivityForResult().intent;
        assertEquals(ImageChooserActivity.class.getName(), chooser.getComponent().getClassName());
        // The chooser is requested with tip "2"; the chooser tests below build it with the same
        // extra.
        assertEquals("2", chooser.getStringExtra("tip"));
        // Hands the photos screen the result the chooser would return: file path, date,
        // description and is_main 0.
        shadowOf(photos).receiveResult(chooser, Activity.RESULT_OK, new Intent().putExtra("file", "/sdcard/a.jpg")
                .putExtra("date", "2020-03-01").putExtra("description", "Первая улыбка").putExtra("is_main", 0));
        ListView list = (ListView) photos.findViewById(R.id.list);
        assertEquals(1, list.getAdapter().getCount());
        // A newly added photo has no date_edit yet.
        assertEquals("/sdcard/a.jpg", value("select path from photos where date_edit is null and id_children=?", childId));

        photos.onContextItemSelected(rowItem(R.id.main_item, list));
        assertEquals("1", value("select is_main from photos"));
        // Making a photo main also sets RESULT_OK on the photos screen for the screen that opened
        // it.
        assertEquals(Activity.RESULT_OK, shadowOf(photos).getResultCode());
        photos.onContextItemSelected(rowItem(R.id.delete_item, list));
        press(dialog(), android.content.DialogInterface.BUTTON_POSITIVE);
        assertEquals(0, list.getAdapter().getCount());
    }

    @Test
    public void chooserTakesAPhotoAndKeepsAGalleryFilesDate() throws Exception {
        // Both permissions are granted before the camera button is pressed, so the capture intent
        // is started.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.CAMERA,
                android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ImageChooserActivity chooser = Robolectric.buildActivity(ImageChooserActivity.class, new Intent().putExtra("tip", "2")).setup().get();
        chooser.findViewById(R.id.btnMakePhoto).performClick();
        assertEquals(android.provider.MediaStore.ACTION_IMAGE_CAPTURE, shadowOf(chooser).getNextStartedActivityForResult().intent.getAction());

        java.io.File picked = java.io.File.createTempFile("walk", ".jpg");
        // The file's modification time is set to midnight of 2020-03-01 in the default time zone,
        // and the chooser must report that day as the photo's date.
        picked.setLastModified(new java.text.SimpleDateFormat("yyyy-MM-dd").parse("2020-03-01").getTime());
        chooser.findViewById(R.id.btnChoosePhoto).performClick();
        Intent gallery = shadowOf(chooser).getNextStartedActivityForResult().intent;
        shadowOf(chooser).receiveResult(gallery, Activity.RESULT_OK, new Intent().setData(android.net.Uri.fromFile(picked)));
        // btnOk becomes visible only once the chosen file has been handled, which happens after
        // receiveResult returns, hence the wait.
        await(() -> chooser.findViewById(R.id.btnOk).getVisibility() == android.view.View.VISIBLE);
        assertEquals(android.view.View.VISIBLE, chooser.findViewById(R.id.btnOk).getVisibility());
        chooser.findViewById(R.id.btnOk).performClick();
        assertEquals("2020-03-01", shadowOf(chooser).getResultIntent().getStringExtra("date"));
    }

    @Test
    public void cameraPhotoArrivesWhenTheChooserWasRecreatedMeanwhile() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.CAMERA,
                android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        org.robolectric.android.controller.ActivityController<ImageChooserActivity> controller =
                Robolectric.buildActivity(ImageChooserActivity.class, new Intent().putExtra("tip", "2")).setup();
        controller.get().findViewById(R.id.btnMakePhoto).performClick();
        // The camera app writes its photo while the system recreates the chooser behind it.
        String output = org.robolectric.util.ReflectionHelpers.getField(controller.get(), "filePath");
        // Desktop ImageIO, available on the JVM that runs Robolectric, writes a real 8x8 RGB JPEG
        // where the camera would.
        javax.imageio.ImageIO.write(new java.awt.image.BufferedImage(8, 8, java.awt.image.BufferedImage.TYPE_INT_RGB), "jpg", new java.io.File(output));
        controller.recreate();
        ImageChooserActivity chooser = controller.get();
        // The result goes to the new instance, which has to find the file at the path chosen by
        // the old one.
        deliverResult(chooser, 4222, Activity.RESULT_OK, new Intent());
        await(() -> chooser.findViewById(R.id.btnOk).getVisibility() == android.view.View.VISIBLE);
        assertEquals(android.view.View.VISIBLE, chooser.findViewById(R.id.btnOk).getVisibility());
    }

    /** The main screen's photo upload and the full sync after it, to its last step (which keeps the language). */
    private static void upload(ru.aldevo.MainActivity main) throws Exception {
        android.content.SharedPreferences preferences = android.preference.PreferenceManager.getDefaultSharedPreferences(main);
        // Removing last_locale first means its return marks the end of this refresh, not of an
        // earlier one.
        preferences.edit().remove("last_locale").commit();
        main.refreshAll();
        await(() -> preferences.contains("last_locale"));
    }

    @Test
    public void photosWaitForTheirChildsServerIdAndTheirChangesReachTheServer() throws Exception {
        android.preference.PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("is_privacy_accepted", true)
                .putBoolean("is_user_data_collection_accepted", true).commit();
        java.io.File file = java.io.File.createTempFile("photo", ".jpg");
        // Two bytes make the file non-empty.
        java.nio.file.Files.write(file.toPath(), new byte[]{1, 2});
        android.content.ContentValues photo = new android.content.ContentValues();
        photo.put("id_children", childId);
        photo.put("path", file.getPath());
        photo.put("is_main", 1);
        String id = Long.toString(database.db.insert("photos", null, photo));
        ru.aldevo.MainActivity main = Robolectric.buildActivity(ru.aldevo.MainActivity.class).setup().get();
        // Waiting for is_first_loading to turn false lets the first load finish before the server
        // is checked.
        await(() -> !android.preference.PreferenceManager.getDefaultSharedPreferences(context).getBoolean("is_first_loading", true));
        assertTrue(server.rows(account, "photos").isEmpty());

        upload(main);
        // The server row carries the child's id_server from the children table, not the local
        // childId.
        assertEquals(value("select id_server from children"), server.rows(account, "photos").get(0).getString("id_children"));
        DiaryPhotosActivity photos = Robolectric.buildActivity(DiaryPhotosActivity.class).setup().get();
        // Row 0 is the photo inserted above.
        photos.onContextItemSelected(rowItem(R.id.delete_item, (ListView) photos.findViewById(R.id.list)));
        press(dialog(), android.content.DialogInterface.BUTTON_POSITIVE);
        upload(main);
        // optString gives an empty string when del is absent, so the assertion fails rather than
        // throwing.
        assertEquals("1", server.rows(account, "photos").get(0).optString("del"));
    }
}
