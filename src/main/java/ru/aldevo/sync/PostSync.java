/*
 * Pulls posts changed since the stored last_post stamp from get_posts.php and mirrors them into
 * the local posts table, then continues the main screen's start-up. loadPosts runs PostLoadTask,
 * which fetches the JSON array, writes every post inside one transaction, clears each post's
 * cached images, and records the last element's date_edit as the next stamp. The constructor opens
 * the database, and onPostExecute closes it, so one instance serves one load. The flags set at
 * construction decide whether rows are inserted blindly, whether a progress dialog is shown, and
 * whether the token request follows.
 */
package ru.aldevo.sync;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.os.AsyncTask;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ru.aldevo.MainActivity;
import ru.aldevo.aldevoII.R;
import ru.aldevo.database.BabyDatabase;
import ru.aldevo.dialog.LoadingDialog;
import ru.aldevo.util.AppUtils;
import ru.aldevo.util.AssetHelper;

public class PostSync {

    private SQLiteDatabase db;
    private BabyDatabase helper;
    private Boolean firstLoad;
    private Boolean refreshOnFinish;
    private Boolean showProgress;
    private Context context;
    private String tag = "GetPosts";
    /**
     * Folder on external storage holding post image files by the name stored in the images table;
     * a first load wipes it whole.
     */
    private String imageDir = Environment.getExternalStorageDirectory() + File.separator
            + "data" + File.separator + "images";

    public PostSync(Context ctx, Boolean firstLoadPosts,
                    Boolean refresh, Boolean showLoadingProgress) {
        context = ctx;
        helper = new BabyDatabase(context);
        helper.open();
        db = helper.db;

        firstLoad = firstLoadPosts;
        refreshOnFinish = refresh;
        showProgress = showLoadingProgress;
    }

    /**
     * Removes the files listed for the post, then its images rows; a missing file is ignored since
     * the result of delete is not checked.
     */
    private void deleteImages(String id_posts) {
        Cursor cs = null;

        try {
            cs = db.rawQuery("select name from images where id_posts = ?", new String[]{id_posts});
            if (cs.moveToFirst()) {
                do {
                    String nameWithExtension = cs.getString(cs.getColumnIndex("name"));
                    File fd = new File(imageDir, nameWithExtension);
                    fd.delete();
                } while (cs.moveToNext());
            }
            db.delete("images", "id_posts=?", new String[]{id_posts});

        } catch (SQLiteException e) {
            Log.e(getClass().getSimpleName(), "Could not execute the query");
        } finally {
            if (cs != null && !cs.isClosed()) cs.close();
        }
    }

    private void savePost(String id, String name, String id_parent, String tip,
                          Integer num, Integer isPro, String html) {

        ContentValues cv = new ContentValues();

        try {
            cv.put("id", id);
            cv.put("name", name);
            // The JSON null for id_parent arrives from getString as the text "null", which is
            // stored as SQL NULL instead of being parsed.
            cv.put("id_parent", !id_parent.equals("null") ? Integer.parseInt(id_parent) : null);
            cv.put("tip", Integer.parseInt(tip));
            cv.put("num", num);
            cv.put("is_pro", isPro);
            cv.put("html", html);

            // A first load inserts without looking for an existing row; later loads update by id
            // when the row exists and insert otherwise.
            if (firstLoad) {
                db.insert("posts", null, cv);
                Log.d(tag, "insert " + name);
            } else {
                if (postExists(id)) {
                    db.update("posts", cv, "id=?", new String[]{id});
                    Log.d(tag, "update " + name);
                } else {
                    db.insert("posts", null, cv);
                    Log.d(tag, "insert " + name);
                }
            }
            cv.clear();

        } catch (SQLiteException e) {
            Log.e(getClass().getSimpleName(), "Could not execute the query");
        }
    }

    private String getLastPost() {
        Cursor cs = null;
        String lastPost = "";

        try {
            // Spaces become %20 so the stamp can go straight into the request URL, e.g. "a b"
            // becomes "a%20b"; with no config row the result stays "", asking for all posts.
            cs = db.rawQuery("select replace(last_post,' ','%20') last_post from config", null);
            if (cs.moveToFirst()) {
                lastPost = cs.getString(cs.getColumnIndex("last_post"));
            }

        } catch (SQLiteException e) {
            Log.e(getClass().getSimpleName(), "Could not execute the query");
        } finally {
            if (cs != null && !cs.isClosed()) cs.close();
        }
        return lastPost;
    }

    private void setLastPost(String date) {

        ContentValues values = new ContentValues();

        try {
            values.put("last_post", date);
            // A null where clause updates every config row.
            db.update("config", values, null, null);
            values.clear();

        } catch (SQLiteException e) {
            Log.e(getClass().getSimpleName(), "Could not execute the query");
        }
    }

    private Boolean postExists(String id_server) {
        Cursor cursor = null;
        Boolean result = false;

        try {
            cursor = db.rawQuery("select id from posts where id=?", new String[]{id_server});
            if (cursor != null && cursor.moveToFirst()) {
                result = cursor.moveToFirst();
            }
        } catch (SQLiteException e) {
            Log.e(getClass().getSimpleName(), "Could not execute the query");
        } finally {
            if (cursor != null && !cursor.isClosed()) cursor.close();
        }
        return result;
    }

    private void deletePost(String id_server) {
        try {
            db.delete("posts", "id = ?", new String[]{id_server});
            Log.d(tag, "delete post id = " + id_server);

        } catch (SQLiteException e) {
            Log.e(getClass().getSimpleName(), "Could not execute the query");
        }
    }

    /**
     * Runs on the thread pool so it does not queue behind other AsyncTasks on the serial executor.
     */
    public void loadPosts() {
        PostLoadTask task = new PostLoadTask();
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    private class PostLoadTask extends AsyncTask<Void, Integer, Void> {
        LoadingDialog d;
        String response = "";

        @Override
        protected void onPreExecute() {
            if (showProgress) {
                d = new LoadingDialog(context);
                d.setTitle(context.getString(R.string.Check_new_posts) + "...");
                d.setCancelable(false);
                d.show();
            }
        }

        @Override
        protected Void doInBackground(Void... params) {
            String urlString = fetchPosts();

            // An empty string means the fetch failed or returned nothing, so no transaction is
            // opened and nothing changes.
            if (urlString.equals("")) return null;

            db.beginTransaction();

            try {
                if (firstLoad) {
                    // File deletion is outside the database transaction, so it stays even if the
                    // JSON later fails and the rows roll back.
                    AssetHelper.deleteRecursively(new File(imageDir));
                }

                JSONArray array = new JSONArray(urlString);
                String maxDate = "";

                for (int i = 0; i < array.length(); i++) {
                    // Sends a 1-based position and the total, shown as e.g. "3/10" for the third
                    // of ten posts.
                    publishProgress(i+1, array.length());

                    JSONObject obj = array.getJSONObject(i);
                    String id = obj.getString("id");
                    // Overwritten on each element, so the stamp saved is the date_edit of the last
                    // post in the array.
                    maxDate = obj.getString("date_edit");

                    if (!firstLoad) {
                        // Images are dropped for every received post, deleted or not, before its
                        // row is saved or removed.
                        deleteImages(id);
                    }
                    if (obj.getString("del").equals("1")) {
                        // On a first load a deleted post is simply skipped, as no local row is
                        // looked up.
                        if (!firstLoad)
                            deletePost(id);
                    } else {
                        savePost(id, obj.getString("name"), obj.getString("id_parent"),
                                obj.getString("tip"), obj.getInt("num"),
                                obj.getInt("is_pro"), obj.getString("html"));
                    }

                    //если обновился план "наш" в новом посте
                    if (id.equals("303")) {
                        // Raises a flag in the default preferences when the post with id "303"
                        // comes in, whether it was saved or deleted.
                        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
                        SharedPreferences.Editor ed = sp.edit();

                        ed.putBoolean("is_our_plans_edited", true);
                        ed.apply();
                    }
                }

                if (!maxDate.equals("")) {
                    setLastPost(maxDate);
                }

                // Reached only if no JSONException occurred; otherwise endTransaction rolls back
                // all posts and the stamp, so the next load asks again from the old stamp.
                db.setTransactionSuccessful();
            } catch (JSONException e) {
                e.printStackTrace();
            } finally {
                db.endTransaction();
            }
            return null;
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            super.onProgressUpdate(values);
            // d exists only when showProgress was true in onPreExecute, which this check mirrors.
            if (showProgress) d.setMessage(context.getString(R.string.Loading_posts) + " " + values[0] + "/" + values[1]);
        }

        @Override
        protected void onPostExecute(Void v) {
            super.onPostExecute(v);

            if (showProgress) {
                try {
                    d.dismiss();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            // Closes the handle opened in the constructor, whether the load succeeded or not.
            db.close();

            if (refreshOnFinish) {
                if (firstLoad) {
                    SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
                    SharedPreferences.Editor ed = sp.edit();

                    // Only a first load that goes on to refresh clears this flag.
                    ed.putBoolean("is_first_post_loading", false);
                    ed.apply();
                }
                ((MainActivity)context).requestTokenIfLoggedIn();
            }
        }

        private String fetchPosts() {
            try {
                // The request carries the saved stamp, the locale and the app variant, so the
                // server can return only posts edited after that stamp.
                String path = AppUtils.getApiUrl(context) + "get_posts.php?last_edit=" + getLastPost() +
                        "&locale=" + AppUtils.language + "&version=" + AppUtils.getAppVariant();
                URL url = new URL(path);

                HttpsURLConnection connection = (HttpsURLConnection) url.openConnection();
                connection.setRequestMethod("GET");
                connection.setReadTimeout(10000);
                connection.setConnectTimeout(AppUtils.shortDelay);
                connection.connect();

                InputStream inputStream = connection.getInputStream();
                StringBuffer buffer = new StringBuffer();
                BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream));
                String line;

                // Lines are joined without separators, which leaves the JSON text valid.
                while ((line = reader.readLine()) != null) {
                    buffer.append(line);
                }
                reader.close();
                response = buffer.toString();

            } catch (Exception e) {
                e.printStackTrace();
            }
            // On any exception the field keeps its initial "", which doInBackground treats as
            // nothing to load.
            return response;
        }
    }
}
