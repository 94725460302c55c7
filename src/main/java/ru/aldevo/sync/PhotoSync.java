package ru.aldevo.sync;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;

import org.json.JSONObject;

import java.io.File;

import okhttp3.OkHttpClient;
import okhttp3.RequestBody;
import ru.aldevo.MainActivity;
import ru.aldevo.database.BabyDatabase;
import ru.aldevo.util.AppUtils;

/**
 * Sends the diary's photos that wait for upload (no server id yet, of a child that has one) with
 * their date, description and main flag, and the uploaded ones changed since (date_edit null: a
 * new main flag or a deletion) to reg_photo; keeps the server id and date_edit each reply gives,
 * and then goes on with the main screen's sync: the diary's upload after an account change, the
 * full sync otherwise.
 */
public class PhotoSync extends AsyncTask<Void, Void, Void> {
    private final MainActivity mainActivity;
    private final boolean isPostsLoading;

    /**
     * isFirstLoading is the main screen's own flag: its sync steps show their dialog from it.
     */
    public PhotoSync(MainActivity mainActivity, boolean isFirstLoading, boolean isPostsLoading) {
        this.mainActivity = mainActivity;
        this.isPostsLoading = isPostsLoading;
    }

    public void upload() {
        executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    @Override
    protected Void doInBackground(Void... params) {
        BabyDatabase dbHelper = new BabyDatabase(mainActivity);
        dbHelper.open();
        SQLiteDatabase database = dbHelper.db;
        Cursor cursor = database.rawQuery("select p.id, p.path, coalesce(p.data,'') as data, coalesce(p.description,'') as description, "
                + "p.is_main, p.del, p.id_server, c.id_server as id_children from photos p join children c on c.id=p.id_children "
                + "where c.id_server is not null and ((p.del=0 and p.id_server is null and p.path is not null) "
                + "or (p.id_server is not null and p.date_edit is null))", null);
        while (cursor.moveToNext()) {
            boolean uploaded = !cursor.isNull(cursor.getColumnIndex("id_server"));
            File file = new File(AppUtils.firstNonNull(cursor.getString(cursor.getColumnIndex("path")), ""));
            if (!uploaded && !file.isFile()) {
                continue;
            }
            String url = AppUtils.getApiUrl(mainActivity) + (uploaded ? "reg_photo.php" : "images/diary_photos/upload_file.php")
                    + "?account=" + AppUtils.urlEncode(AppUtils.getAccount(mainActivity)) + "&id=" + cursor.getString(0)
                    + "&id_children=" + cursor.getString(cursor.getColumnIndex("id_children"))
                    + "&date=" + cursor.getString(cursor.getColumnIndex("data"))
                    + "&description=" + AppUtils.urlEncode(cursor.getString(cursor.getColumnIndex("description")))
                    + "&is_main=" + cursor.getString(cursor.getColumnIndex("is_main"))
                    + (uploaded ? "&id_server=" + cursor.getString(cursor.getColumnIndex("id_server"))
                    + "&del=" + cursor.getString(cursor.getColumnIndex("del")) : "");
            try {
                JSONObject reply = new JSONObject(HttpFetcher.fetch(new OkHttpClient(), url, uploaded
                        ? RequestBody.create(null, new byte[0]) : FileUploadRequests.buildUploadRequest("new.jpg", "jpg", url, file)));
                ContentValues values = new ContentValues();
                values.put("id_server", reply.getString("id_server"));
                values.put("date_edit", reply.getString("date_edit"));
                database.update("photos", values, "id=?", new String[]{reply.getString("id")});
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        cursor.close();
        dbHelper.close();
        return null;
    }

    @Override
    protected void onPostExecute(Void result) {
        if (isPostsLoading) {
            mainActivity.uploadDiary();
        } else {
            mainActivity.runFullSync();
        }
    }
}
