/*
 * Shows a list of posts read from the posts table, chosen by one of three filters: rows flagged as
 * favorite, top-level rows of a given tip, or children of a given parent. onCreate copies the
 * intent extras into fields, wires the views and calls loadPosts. loadPosts queries the database,
 * refills the shared posts list and hands it to setupAdapter and updateTitle. Tapping a row opens
 * either post content or another instance of this activity one level deeper, passing tip and month
 * along. A content screen opened from the favorites list is started for a result, so an OK result
 * reloads the list.
 */
package ru.aldevo.posts;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.franmontiel.localechanger.LocaleChanger;

import java.util.ArrayList;

import ru.aldevo.MyApp;
import ru.aldevo.adapter.PostsAdapter;
import ru.aldevo.aldevoII.R;
import ru.aldevo.database.BabyDatabase;
import ru.aldevo.model.Post;
import ru.aldevo.util.AppUtils;

public class PostsActivity extends AppCompatActivity {
    private SQLiteDatabase database;
    private ListView listView;
    private String parentId;
    private String parentName;
    private String tip;
    private String month;
    final int requestCode = 1;
    private Boolean isFavorites;
    private TextView titleView;
    private TextView favoriteEmptyView;
    /**
     * Rebuilt by loadPosts and indexed by the click listener, so list positions map straight to
     * this list's order.
     */
    private ArrayList<Post> posts = new ArrayList<>();
    private ImageView monthImage;
    Context activityContext;

    //IsFavorites - избранное (1), посты (0)
    //IsHtml - запись содержит контент (1), запись ссылается на суб-посты (0)

    private Toolbar toolbar;
    /**
     * Resolves a drawable by its name at runtime; getIdentifier returns 0 when no resource with
     * that name exists.
     */
    public static int getDrawableId(Context context, String name) {

        return context.getResources().getIdentifier("drawable/" + name,
                null, context.getPackageName());
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // Wraps the base context with LocaleChanger so this activity's resources use the locale it
        // configures.
        super.attachBaseContext(LocaleChanger.configureBaseContext(newBase));
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Content screens are started with request code 1 only from the favorites list, so an OK
        // result there triggers a fresh read from the database.
        if (resultCode == RESULT_OK && requestCode == 1)
        {
            loadPosts();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.posts);

        MyApp.showInterstitialAd();

        activityContext = this;

        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowTitleEnabled(false);

        Intent intent = getIntent();
        parentId = intent.getStringExtra("parent_id");
        parentName = intent.getStringExtra("parent_name");
        tip = intent.getStringExtra("tip");
        // Defaults to false, and the click listener never sets this extra, so nested levels always
        // list children rather than favorites.
        isFavorites = intent.getBooleanExtra("is_favorites", false);

        titleView = (TextView) findViewById(R.id.tvTitleHeader);
        favoriteEmptyView = (TextView) findViewById(R.id.tvFavoriteEmpty);
        listView = (ListView) findViewById(R.id.list);
        listView.setOnItemClickListener(new PostItemClickListener());

        month = "";
        monthImage = (ImageView) findViewById(R.id.ivMonth);
        // The tip extra must be present, since equals on a missing extra would throw here; only
        // tip "2" shows the month image.
        monthImage.setVisibility(tip.equals("2") ? View.VISIBLE : View.GONE);
        if (tip.equals("2"))
        {
            month = intent.getStringExtra("month");
            // For example, month "03" resolves the drawable named bl_month_button_03.
            int drawableId = getDrawableId(activityContext, "bl_month_button_" + month);
            monthImage.setImageResource(drawableId);
        }



        if (AppUtils.getAppVariant() == 2){
            RelativeLayout rlMain=(RelativeLayout) findViewById(R.id.rlMain);
            AppUtils.applySkinBackground(rlMain);
        }

        loadPosts();
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    public class PostItemClickListener implements
            AdapterView.OnItemClickListener {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position,
                                long id) {
            // The position indexes posts directly because setupAdapter built the adapter from this
            // same list.
            Post dataModel = posts.get(position);

            Intent intent;

            //Если "платный пользователь" или пост "для всех"
            if ((AppUtils.isPayed) || (dataModel.isPro != 1)){
                if (dataModel.isHtml == 1) // html
                {
                    intent = new Intent(getApplicationContext(),
                            PostContentActivity.class);
                    intent.putExtra("month", month);

                    intent.putExtra("post_id", dataModel.id);
                    intent.putExtra("tip", tip);

                        // From the favorites list the content screen is started for a result with
                        // code 1, and the early return skips the plain startActivity below.
                        if (isFavorites) {
                        startActivityForResult(intent, 1);
                        return;
                    }
                } else // post
                {
                    // Rows without HTML content open another PostsActivity listing their children;
                    // is_favorites is not passed, so it defaults to false there.
                    intent = new Intent(getApplicationContext(),
                            PostsActivity.class);
                    intent.putExtra("month", month);
                    intent.putExtra("parent_id", dataModel.id);
                    intent.putExtra("parent_name", dataModel.name);
                    intent.putExtra("tip", tip);
                }
            }
            else {
                intent = new Intent(getApplicationContext(),
                        PostContentActivity.class);
                intent.putExtra("post_id", dataModel.id);
                intent.putExtra("tip", "3");
            }



            startActivity(intent);
        }
    }

    /**
     * Opens its own BabyDatabase on each call and closes it in finally, so it can run again from
     * onActivityResult. Clearing posts first means a failed query leaves the list empty or partly
     * filled.
     */
    private void loadPosts() {
        BabyDatabase babyDb = new BabyDatabase(
                getApplicationContext());
        babyDb.open();
        database = babyDb.db;

        this.posts.clear();

        Cursor c = null;
        try {
            String query;
            String[] queryArgs;
            // The where clause is picked in priority order: favorites mode ignores parentId and
            // tip; otherwise a null parentId selects the top-level rows of this tip.
            if (this.isFavorites) {
                query = "favorite=1 ";
                queryArgs = null;
            } else if (this.parentId == null) {
                query = "id_parent is null and tip = ? ";
                queryArgs = new String[]{tip};
            } else {
                query = "id_parent = ? and tip = ? ";
                queryArgs = new String[]{this.parentId, tip};
            }

            // is_html is 1 only when html is non-null, not empty and not the text 'null'; rows are
            // ordered by num, then by name.
            c = database
                    .rawQuery(
                            "select id, name, id_parent, is_pro, tip, case when (html is not null and html<>'' and html<>'null') then 1 else 0 end as is_html from posts where "
                                    + query + "order by num, name", queryArgs);

            if (c != null) {
                if (c.moveToFirst()) {
                    do {
                        Post post = new Post(c.getString(c
                                .getColumnIndex("id")), c.getString(c
                                .getColumnIndex("name")), c.getInt(c
                                .getColumnIndex("is_html")), c.getInt(c
                                .getColumnIndex("is_pro")), c.getInt(c
                                .getColumnIndex("id_parent")), c.getInt(c
                                .getColumnIndex("tip")));
                        posts.add(post);
                    } while (c.moveToNext());
                }
            }
        } catch (SQLiteException se) {
            // Query errors go to BabyDatabase.onQueryFailed, and the finally block still runs, so
            // the adapter gets whatever rows were read before the failure.
            babyDb.onQueryFailed();
        } finally {
            if (c != null && !c.isClosed()) {
                c.close();
            }
            database.close();
            babyDb.close();
            // Runs on success and failure alike, so the list view always gets an adapter and the
            // title is updated.
            setupAdapter();
        }

    }

    private void setupAdapter() {
        PostsAdapter adapter = new PostsAdapter(activityContext, posts);
        listView.setAdapter(adapter);

        updateTitle();
    }

    /**
     * Only favorites mode shows the empty-state text; at top level (not favorites and parentName
     * null) the layout's own title is left as it is.
     */
    private void updateTitle() {
        if (isFavorites) {
            titleView.setText(getString(R.string.favorites));
            favoriteEmptyView.setVisibility(posts.size() == 0 ? View.VISIBLE
                    : View.GONE);
        } else if (parentName != null) {
            titleView.setText(parentName);

        }
    }
}
