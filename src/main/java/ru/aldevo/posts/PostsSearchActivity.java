/*
 * Searches post content by text and lists the matches. The query field is set by the search view's
 * submit callback, and loadResults reads it to build a LIKE filter over the html column, limited
 * to tip 1, then passes the rows to showResults. Each result's is_pro flag is computed in SQL by
 * walking up its chain of parents, so a row counts as pro if it or any ancestor has is_pro set.
 * Tapping a result opens PostContentActivity, with tip "3" for pro rows when AppUtils.isPayed is
 * false.
 */
package ru.aldevo.posts;

import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.franmontiel.localechanger.LocaleChanger;

import java.util.ArrayList;

import ru.aldevo.adapter.PostsAdapter;
import ru.aldevo.aldevoII.R;
import ru.aldevo.database.BabyDatabase;
import ru.aldevo.model.Post;
import ru.aldevo.util.AppUtils;

public class PostsSearchActivity extends AppCompatActivity {
    /**
     * Replaced with a new list on each load; the click listener indexes it by list position.
     */
    private ArrayList<Post> results = new ArrayList<Post>();
    private ListView resultsList;
    private TextView emptyView;
    private SQLiteDatabase database;
    /**
     * Starts empty, so the first load from onCreate matches no rows and shows the empty hint.
     */
    private String query = "";
    private String tip;
    private Toolbar toolbar;
    Context activityContext;

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(LocaleChanger.configureBaseContext(newBase));
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.posts_search);

        activityContext=this;

        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowTitleEnabled(false);

        emptyView = (TextView) findViewById(R.id.tvPostsSearchEmpty);
        Intent intent = getIntent();
        tip = intent.getStringExtra("tip");
        resultsList = (ListView) findViewById(R.id.list);
        resultsList.setOnItemClickListener(new SearchItemClickListener());

        if (AppUtils.getAppVariant() == 2){
            RelativeLayout rlMain=(RelativeLayout) findViewById(R.id.rlMain);
            AppUtils.applySkinBackground(rlMain);
        }

        // With query still empty, this shows the initial hint rather than results.
        loadResults();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.search, menu);

        SearchManager searchManager = (SearchManager) getSystemService(Context.SEARCH_SERVICE);
        SearchView searchView = (SearchView) menu.findItem(R.id.action_search).getActionView();

        // Searchable info is attached only when the search service is available.
        if (null != searchManager) {
            searchView.setSearchableInfo(searchManager
                    .getSearchableInfo(getComponentName()));
        }
        searchView.setIconifiedByDefault(false);
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String s) {
                // Stores the submitted text and reruns the search; returning false leaves the
                // SearchView's default submit handling in place.
                query = s;
                loadResults();
                return false;
            }

            @Override
            public boolean onQueryTextChange(String s) {
                // Typing alone does not search; only a submit triggers loadResults.
                return false;
            }
        });
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    public class SearchItemClickListener implements
            AdapterView.OnItemClickListener {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position,
                                long id) {
            Post dataModel = results.get(position);

            Intent intent;
            String tipValue;

            // Pro rows open content with tip "3" for users without AppUtils.isPayed; every other
            // row keeps this activity's tip.
            if ((dataModel.isPro == 1) && !AppUtils.isPayed){
                intent = new Intent(getApplicationContext(),
                        PostContentActivity.class);
                intent.putExtra("post_id", dataModel.id);
                tipValue = "3";
            } else {
                if (dataModel.isHtml == 1) {
                    intent = new Intent(getApplicationContext(),
                            PostContentActivity.class);

                    intent.putExtra("post_id", dataModel.id);
                } else {
                    intent = new Intent(getApplicationContext(),
                            PostsSearchActivity.class);
                    intent.putExtra("parent_id", dataModel.id);
                }
                tipValue = tip;
            }
            intent.putExtra("tip", tipValue);
            startActivity(intent);
        }
    }

    /**
     * Opens and closes its own database on each call and assigns a fresh results list, so a later
     * search never mixes rows from an earlier one.
     */
    private void loadResults() {
        BabyDatabase babyDb = new BabyDatabase(
                getApplicationContext());
        babyDb.open();
        database = babyDb.db;
        results = new ArrayList<Post>();
        // An empty query uses the always-false condition 1<>1 and binds no arguments, so no rows
        // match. Otherwise spaces become % wildcards: "baby sleep" binds "%baby%sleep%", which
        // matches html containing both words in that order.
        String queryString = query.equals("") ? "and 1<>1" : "and html like ?";
        // The search text is bound as an argument instead of being spliced into the SQL
        String[] queryArgs = query.equals("") ? null
                : new String[]{"%" + query.replace(' ', '%') + "%"};
        Cursor cursor = null;
        try {
            // This local shadows the query field that holds the search text; here it is the where
            // clause, for example "tip = 1 and html like ? ".
            String query = "tip = 1 " + queryString + " ";

            // is_html is fixed at 1. The recursive CTE starts at the current row and follows
            // id_parent upward through its ancestors, and is_pro is 1 if any row on that chain has
            // is_pro=1; for example, a child with is_pro 0 under a parent with is_pro 1 reports 1.
            cursor = database
                    .rawQuery("SELECT id, name, id_parent, tip, 1 as is_html, CASE WHEN EXISTS(WITH RECURSIVE p(id,id_parent,is_pro) AS ("
                                    + "   SELECT id,id_parent,is_pro FROM posts WHERE id=posts_main.id "
                                    + "   UNION "
                                    + "   SELECT posts.id, posts.id_parent, posts.is_pro FROM posts JOIN p on posts.id=p.id_parent"
                                    + ") SELECT * from p where is_pro=1)"
                                    + " THEN 1 ELSE 0 END as is_pro FROM posts as posts_main WHERE "
                                    + query + "ORDER BY name",
                            queryArgs);

            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    do {
                        Post post = new Post(cursor.getString(cursor
                                .getColumnIndex("id")), cursor.getString(cursor
                                .getColumnIndex("name")), cursor.getInt(cursor
                                .getColumnIndex("is_html")), cursor.getInt(cursor
                                .getColumnIndex("is_pro")), cursor.getInt(cursor
                                .getColumnIndex("id_parent")), cursor.getInt(cursor
                                .getColumnIndex("tip")));
                        results.add(post);
                    } while (cursor.moveToNext());
                }
            }
        } catch (SQLiteException se) {
            // Errors are only logged; the finally block still shows whatever rows were added
            // before the failure.
            Log.e(getClass().getSimpleName(), "Could not execute the query");
        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
            database.close();
            babyDb.close();
            // Called on success or failure, so the list and the empty text always match results.
            showResults();
        }

    }

    private void showResults() {
        // Cleared first so an earlier message does not stay on screen when results exist.
        emptyView.setText("");

        if (results.size() > 0) {
            PostsAdapter adapter = new PostsAdapter(activityContext, results);
            resultsList.setAdapter(adapter);
        } else {
            // Detaching the adapter empties the list, and the message tells apart "no query yet"
            // from "a query with no matches".
            resultsList.setAdapter(null);
            emptyView.setText(query.equals("") ? getString(R.string.posts_search_empty)
                    : getString(R.string.search_not_found));
        }
    }
}
