/*
 * Checks the article screens against a small posts table filled before each test: two top-level
 * type-1 sections, one of which holds two articles, a month section of type 2 and the type-3 Pro
 * page. Navigation is simulated by clicking a list row, taking the intent that the click started
 * and building the next activity from it. Favourites, purchase, FAQ links and search are then
 * checked through database values, view visibility and started intents.
 */
package ru.aldevo.posts;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.support.v7.widget.SearchView;
import android.view.Menu;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import ru.aldevo.AppTestCase;
import ru.aldevo.aldevoII.R;
import ru.aldevo.database.BabyDatabase;
import ru.aldevo.model.Post;
import ru.aldevo.purchase.PayContentActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class PostsTest extends AppTestCase {
    /**
     * Opened in addPosts before any test reads or writes through it.
     */
    private final BabyDatabase database = new BabyDatabase(RuntimeEnvironment.getApplication());

    /**
     * Inserts one row with the columns the screens read: a null id_parent makes a top-level post,
     * and tip selects the kind of screen. The clicks by position expect post 1 before post 5 and
     * post 2 before post 3.
     */
    private void post(String id, String name, String parent, int tip, int num, int pro, String html) {
        ContentValues values = new ContentValues();
        values.put("id", id);
        values.put("name", name);
        values.put("id_parent", parent);
        values.put("tip", tip);
        values.put("num", num);
        values.put("is_pro", pro);
        values.put("html", html);
        database.db.insert("posts", null, values);
    }

    @Before
    public void addPosts() {
        database.open();
        database.createTablesIfMissing();
        // A section without html opens as a nested list (a PostsActivity), not as an article.
        post("1", "Сон", null, 1, 1, 0, null);
        post("2", "Как уложить малыша", "1", 1, 1, 0, "<p>Вечерний ритуал</p>");
        // is_pro=1 makes this the article an unpaid user is sent past, to the Pro page with tip
        // "3".
        post("3", "Дневной сон", "1", 1, 2, 1, "<p>Сколько спит малыш днём</p>");
        post("5", "Питание", null, 1, 2, 0, "<p>Прикорм</p>");
        // Id 103 is the parent_id that the third month button must pass on.
        post("103", "Третий месяц", null, 2, 3, 0, null);
        post("301", "Pro-версия", null, 3, 0, 0, "<p>Pro</p>");
    }

    /**
     * Clicks the row at the given position and returns the intent that click started, or null if
     * none was started.
     */
    private static Intent click(Activity screen, int position) {
        ListView list = (ListView) screen.findViewById(R.id.list);
        list.performItemClick(null, position, position);
        return shadowOf(screen).getNextStartedActivity();
    }

    @Test
    public void listOpensNestedPostsArticlesAndTheProArticleForUnpaidUsers() {
        Activity top = Robolectric.buildActivity(PostsActivity.class, new Intent().putExtra("tip", "1")).setup().get();
        // Two rows: only posts 1 and 5 are top-level with tip 1, while posts 2 and 3 sit under
        // post 1.
        assertEquals(2, ((ListView) top.findViewById(R.id.list)).getAdapter().getCount());
        Intent nested = click(top, 0);
        assertEquals(PostsActivity.class.getName(), nested.getComponent().getClassName());
        Activity sleep = Robolectric.buildActivity(PostsActivity.class, nested).setup().get();
        assertEquals("Сон", ((TextView) sleep.findViewById(R.id.tvTitleHeader)).getText().toString());
        Intent article = click(sleep, 0);
        assertEquals("2", article.getStringExtra("post_id"));
        Intent pro = click(sleep, 1);
        assertEquals(PostContentActivity.class.getName(), pro.getComponent().getClassName());
        // Opening the paid article yields PostContentActivity with tip "3" instead of the article
        // itself.
        assertEquals("3", pro.getStringExtra("tip"));
    }

    @Test
    public void monthButtonsOpenThatMonthsPosts() {
        Activity months = Robolectric.buildActivity(PostsMonthActivity.class).setup().get();
        months.findViewById(R.id.btnMonth3).performClick();
        Intent month = shadowOf(months).getNextStartedActivity();
        assertEquals("103", month.getStringExtra("parent_id"));
        // The month is passed zero-padded: button 3 gives "03".
        assertEquals("03", month.getStringExtra("month"));
        assertEquals("2", month.getStringExtra("tip"));
    }

    @Test
    public void favouriteToggleReloadsTheFavouritesList() {
        PostContentActivity article = Robolectric.buildActivity(PostContentActivity.class,
                new Intent().putExtra("post_id", "2").putExtra("tip", "1")).setup().get();
        article.findViewById(R.id.btnFavorite).performClick();
        // The first click on the favourite button stores 1 in the post's favorite column.
        assertEquals("1", value("select favorite from posts where id=2"));

        Activity favorites = Robolectric.buildActivity(PostsActivity.class,
                new Intent().putExtra("tip", "1").putExtra("is_favorites", true)).setup().get();
        assertEquals(1, ((ListView) favorites.findViewById(R.id.list)).getAdapter().getCount());
        ((ListView) favorites.findViewById(R.id.list)).performItemClick(null, 0, 0);
        // The favourites list opens the article for a result, so it can reload when the article
        // returns.
        Intent open = shadowOf(favorites).getNextStartedActivityForResult().intent;
        article = Robolectric.buildActivity(PostContentActivity.class, open).setup().get();
        article.findViewById(R.id.btnFavorite).performClick();
        shadowOf(article).clickMenuItem(android.R.id.home);
        // Delivering the article's result code to the list, after the second click cleared the
        // favourite, must empty the list and show the empty label.
        shadowOf(favorites).receiveResult(open, shadowOf(article).getResultCode(), null);
        assertEquals(0, ((ListView) favorites.findViewById(R.id.list)).getAdapter().getCount());
        assertEquals(View.VISIBLE, favorites.findViewById(R.id.tvFavoriteEmpty).getVisibility());
    }

    @Test
    public void proArticleOffersThePurchaseWhichTheStoreRefuses() {
        // Tip 3 without a post_id opens the Pro page; post 301 is the only tip-3 row, so postId
        // must resolve to it.
        PostContentActivity pro = Robolectric.buildActivity(PostContentActivity.class, new Intent().putExtra("tip", "3")).setup().get();
        assertEquals(pro.getString(R.string.pro_version), ((TextView) pro.findViewById(R.id.tvTitleHeader)).getText().toString());
        assertEquals("301", pro.postId);
        pro.findViewById(R.id.btnBuyPro).performClick();
        Intent buy = shadowOf(pro).getNextStartedActivityForResult().intent;
        assertEquals(PayContentActivity.class.getName(), buy.getComponent().getClassName());
        Activity pay = Robolectric.buildActivity(PayContentActivity.class, buy).setup().get();
        // Lets the payment screen handle the store's answer. Under test the store refuses, so the
        // screen finishes, isPayed stays false and the buy button remains visible.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertTrue(pay.isFinishing());
        assertFalse(ru.aldevo.util.AppUtils.isPayed);
        assertEquals(View.VISIBLE, pro.findViewById(R.id.btnBuyPro).getVisibility());
    }

    @Test
    public void linksOnTheFaqPageOpenThePostsTheyName() {
        // A type-4 FAQ post whose link href is a bare post id.
        post("401", "Вопросы", null, 4, 0, 0, "<p><a href=\"2\">Сон</a></p>");
        PostContentActivity faq = Robolectric.buildActivity(PostContentActivity.class, new Intent().putExtra("tip", "4")).setup().get();
        android.webkit.WebView web = (android.webkit.WebView) faq.findViewById(R.id.webView);
        // Links resolve against the images folder on external storage, so the URL passed to the
        // client ends in the post id the link names.
        String base = "file://" + android.os.Environment.getExternalStorageDirectory() + "/data/images/";
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, base + "2");
        Intent link = shadowOf(faq).getNextStartedActivity();
        assertEquals("2", Robolectric.buildActivity(PostContentActivity.class, link).setup().get().postId);
        // A post that has not been downloaded yet opens too.
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, base + "999");
        link = shadowOf(faq).getNextStartedActivity();
        // Post 999 is absent from the table, yet the article screen still takes it as its postId.
        assertEquals("999", Robolectric.buildActivity(PostContentActivity.class, link).setup().get().postId);
    }

    @Test
    public void searchFindsPostsByTheirText() {
        ActivityController<PostsSearchActivity> controller = Robolectric.buildActivity(PostsSearchActivity.class,
                new Intent().putExtra("tip", "1")).setup();
        PostsSearchActivity search = controller.get();
        // Idles the main looper so the toolbar menu exists before the search item is looked up.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        Menu menu = ((android.support.v7.widget.Toolbar) search.findViewById(R.id.toolbar)).getMenu();
        SearchView view = (SearchView) menu.findItem(R.id.action_search).getActionView();
        // Submitting the query runs the search; this word occurs only in post 2's html.
        view.setQuery("ритуал", true);
        ListView list = (ListView) search.findViewById(R.id.list);
        assertEquals(1, list.getAdapter().getCount());
        assertEquals("Как уложить малыша", ((Post) list.getAdapter().getItem(0)).name);
        view.setQuery("динозавр", true);
        assertEquals(search.getString(R.string.search_not_found),
                ((TextView) search.findViewById(R.id.tvPostsSearchEmpty)).getText().toString());
    }

    private String value(String sql) {
        // Opens its own BabyDatabase through an instance initializer and expects the query to
        // return at least one row.
        android.database.Cursor cursor = new BabyDatabase(RuntimeEnvironment.getApplication()) {{ open(); }}.db.rawQuery(sql, null);
        cursor.moveToFirst();
        String result = cursor.getString(0);
        cursor.close();
        return result;
    }
}
