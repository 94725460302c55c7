/*
 * Drives MainActivity through Robolectric against ApiServer, which is started before each test.
 * The tests cover the first-run chain of privacy, data-collection consent and intro, the main
 * buttons, the signed-in start-up sync, the intro's slides and a language change. Robolectric only
 * records the activities a screen starts, so those screens are built by hand and their results are
 * passed back through receiveResult. Background work is waited for with the inherited await.
 * Outcomes are read from the shared preferences, from the posts and norms tables through value(),
 * and from the rows ApiServer stores for an account.
 */
package ru.aldevo;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.Button;
import android.widget.CheckBox;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import ru.aldevo.aldevoII.R;
import ru.aldevo.database.BabyDatabase;
import ru.aldevo.diary.DiaryActivity;
import ru.aldevo.intro.MyIntroActivity;
import ru.aldevo.posts.PostContentActivity;
import ru.aldevo.posts.PostsActivity;
import ru.aldevo.privacy.PrivacyContentActivity;
import ru.aldevo.signin.FirebaseSignInActivity;
import ru.aldevo.util.AppUtils;
import server.ApiServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class MainActivityTest extends AppTestCase {
    private final Context context = RuntimeEnvironment.getApplication();

    @Before
    public void startServer() throws Exception {
        ApiServer.start();
    }

    /**
     * Opens a new BabyDatabase on the application and returns the first column of the first row as
     * text, or null when the query yields no rows, so counts come back as strings such as "0".
     */
    private static String value(String sql) {
        BabyDatabase database = new BabyDatabase(RuntimeEnvironment.getApplication());
        database.open();
        Cursor cursor = database.db.rawQuery(sql, null);
        String result = cursor.moveToFirst() ? cursor.getString(0) : null;
        cursor.close();
        return result;
    }

    /**
     * Stores both consent flags ahead of the activity, so a test starts past the consent steps
     * that the first test walks through; commit writes them synchronously before the screen is
     * built.
     */
    private void acceptConsent() {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("is_privacy_accepted", true)
                .putBoolean("is_user_data_collection_accepted", true).commit();
    }

    @Test
    public void firstRunAsksForConsentThenShowsTheIntroThenLoadsPosts() throws Exception {
        // setup runs create, start and resume; with no consent stored, the privacy screen must be
        // the next activity started for a result.
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        Intent privacy = shadowOf(main.get()).getNextStartedActivityForResult().intent;
        assertEquals(PrivacyContentActivity.class.getName(), privacy.getComponent().getClassName());
        Activity screen = Robolectric.buildActivity(PrivacyContentActivity.class, privacy).setup().get();
        ((CheckBox) screen.findViewById(R.id.cbAccept)).setChecked(true);
        screen.findViewById(R.id.bAccept).performClick();
        // The privacy screen's result code is read from its shadow and passed to the main screen
        // by hand, as the system would do when that screen finishes.
        shadowOf(main.get()).receiveResult(privacy, shadowOf(screen).getResultCode(), null);

        AlertDialog userData = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        Button accept = (Button) userData.findViewById(R.id.bAccept);
        // While its box is unchecked the dialog's button reads Exit; checking the box switches the
        // label to Continue, and only then is it clicked.
        assertEquals(context.getString(R.string.Exit), accept.getText().toString());
        ((CheckBox) userData.findViewById(R.id.cbAccept)).setChecked(true);
        assertEquals(context.getString(R.string.Continue), accept.getText().toString());
        accept.performClick();
        // The intro is started from a thread of its own.
        final Intent[] started = new Intent[1];
        // getNextStartedActivityForResult consumes the intent it returns, so the first non-null
        // one is kept in started[0] and later polls that return null do not lose it.
        await(() -> {
            org.robolectric.shadows.ShadowActivity.IntentForResult next = shadowOf(main.get()).getNextStartedActivityForResult();
            started[0] = next == null ? started[0] : next.intent;
            return started[0] != null;
        });
        Intent intro = started[0];
        assertEquals(MyIntroActivity.class.getName(), intro.getComponent().getClassName());
        Robolectric.buildActivity(MyIntroActivity.class, intro).setup();
        // The intro's RESULT_OK is delivered by hand; the wait below then needs rows in posts and
        // is_first_post_loading turned false.
        shadowOf(main.get()).receiveResult(intro, Activity.RESULT_OK, null);
        // The count arrives as text, and comparing it with "0" works because any non-zero count
        // starts with a digit 1 to 9: "10".compareTo("0") is 1.
        await(() -> value("select count(*) from posts").compareTo("0") > 0
                && !PreferenceManager.getDefaultSharedPreferences(context).getBoolean("is_first_post_loading", true));
        assertEquals("Как уложить малыша", value("select name from posts where id=2"));
    }

    @Test
    public void refusingPrivacyClosesTheApp() {
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        Intent privacy = shadowOf(main.get()).getNextStartedActivityForResult().intent;
        // A RESULT_CANCELED from the privacy screen must make the main screen finish.
        shadowOf(main.get()).receiveResult(privacy, Activity.RESULT_CANCELED, null);
        assertTrue(main.get().isFinishing());
    }

    @Test
    public void buttonsOpenTheirScreensAndSignInComesFirstForTheDiary() {
        acceptConsent();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.ib1).performClick();
        Intent posts = shadowOf(main).getNextStartedActivity();
        assertEquals(PostsActivity.class.getName(), posts.getComponent().getClassName());
        // Each section button passes its section as the string extra tip: ib1 gives "1" and ib8
        // gives "4".
        assertEquals("1", posts.getStringExtra("tip"));
        main.findViewById(R.id.ib8).performClick();
        assertEquals("4", shadowOf(main).getNextStartedActivity().getStringExtra("tip"));
        main.findViewById(R.id.ib4).performClick();
        // No account is saved in this test, so the diary button ib4 starts the sign-in screen for
        // a result instead of the diary.
        Intent signIn = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(FirebaseSignInActivity.class.getName(), signIn.getComponent().getClassName());
        main.findViewById(R.id.ib11).performClick();
        // ib11 starts a system chooser, which is checked only by its action.
        assertEquals(Intent.ACTION_CHOOSER, shadowOf(main).getNextStartedActivity().getAction());
    }

    @Test
    public void signedInStartUpRegistersTheDeviceAndRunsTheFullSync() throws Exception {
        acceptConsent();
        // System.nanoTime keeps the account unique, so rows that other tests left on ApiServer
        // cannot satisfy the wait.
        String account = "start" + System.nanoTime() + "@example.com";
        AppUtils.saveAccount(context, account);
        Robolectric.buildActivity(MainActivity.class).setup();
        // ApiServer.start() is called inside the condition to reach the server's rows; the wait
        // needs both a reg_device row for the account and is_first_loading turned false by the
        // sync.
        await(() -> !ApiServer.start().rows(account, "reg_device").isEmpty()
                && !PreferenceManager.getDefaultSharedPreferences(context).getBoolean("is_first_loading", true));
        assertFalse(PreferenceManager.getDefaultSharedPreferences(context).getBoolean("is_first_loading", true));
        // The token registered for this account must begin with push-.
        assertTrue(ApiServer.start().rows(account, "reg_device").get(0).getString("token").startsWith("push-"));
        // The full sync is expected to fill the norms table with four rows.
        assertEquals("4", value("select count(*) from norms"));

        // The start-up also checks the purchase, in the purchase service and in a scheduled job.
        java.util.List<Intent> services = shadowOf(RuntimeEnvironment.getApplication()).getAllStartedServices();
        assertTrue(services.stream().anyMatch(s -> s.getComponent().getClassName().equals(ru.aldevo.purchase.PayService.class.getName())));
        // findFirst().get() throws when no MyJobService intent was recorded, which fails the test
        // at this point.
        Intent job = services.stream().filter(s -> s.getComponent().getClassName().equals(MyJobService.class.getName())).findFirst().get();
        com.b.a.a.a.c_2.setOwnedForTests("premium");
        // After setOwnedForTests("premium"), the recorded job intent is run as a service command,
        // and AppUtils.isPayed is then expected to be true.
        Robolectric.buildService(MyJobService.class, job).create().startCommand(0, 1);
        // idle runs what the job posted to the main looper before the flag is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(AppUtils.isPayed);
    }

    @Test
    public void introShowsSevenSlidesOverTheMainButtonsNextTurnsThePageAndSkipReturns() {
        acceptConsent();
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        // A recreated main screen, as after a rotation, leaves only its own buttons to the intro.
        main.recreate();
        // The button's background is kept from the recreated screen so it can be compared after
        // the intro has been built.
        android.graphics.drawable.Drawable button = main.get().findViewById(R.id.ib1).getBackground();
        Activity intro = Robolectric.buildActivity(MyIntroActivity.class).setup().get();
        android.support.v4.view.ViewPager pager = (android.support.v4.view.ViewPager) intro.findViewById(R.id.view_pager);
        // The intro's pager holds seven pages.
        assertEquals(7, pager.getAdapter().getCount());
        android.view.ViewGroup slide = (android.view.ViewGroup) intro.findViewById(R.id.rl_main);
        // The intro's slide holds more than one child, while SkinManager's slide 1 still lists a
        // single view.
        assertTrue(slide.getChildCount() > 1);
        assertEquals(1, ru.aldevo.manager.SkinManager.getInstance().findSlide(1).getViews().size());
        // The main screen's button keeps its own background under the intro's copy of it.
        assertEquals(button, main.get().findViewById(R.id.ib1).getBackground());
        // Next shows the back arrow turned to point forward, and turns the page.
        android.widget.ImageButton next = (android.widget.ImageButton) intro.findViewById(R.id.next);
        assertEquals(R.drawable.ic_arrow_back_white_24dp, shadowOf(next.getDrawable()).getCreatedFromResId());
        assertEquals(180f, next.getRotation(), 0f);
        next.performClick();
        // One click of next moves the pager from page 0 to page 1.
        assertEquals(1, pager.getCurrentItem());
        intro.findViewById(R.id.skip).performClick();
        // Skip finishes the intro with RESULT_OK, the result the first test hands back to the main
        // screen.
        assertEquals(Activity.RESULT_OK, shadowOf(intro).getResultCode());
        assertTrue(intro.isFinishing());
    }

    @Test
    public void languageChangeEmptiesServerContentAndReloadsThePosts() throws Exception {
        acceptConsent();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The initial post load has to have written post 2 before that post is marked as a
        // favorite.
        await(() -> "Как уложить малыша".equals(value("select name from posts where id=2")));
        android.content.ContentValues favorite = new android.content.ContentValues();
        favorite.put("favorite", 1);
        // An anonymous BabyDatabase subclass opens itself in its initializer, so its db can be
        // used in the same expression; favorite is set to 1 on post 2.
        new BabyDatabase(context) {{ open(); }}.db.update("posts", favorite, "id=2", null);
        // The first check keeps the language in effect; then the language is changed, as the settings do.
        AppUtils.checkLocaleChange(main);
        // Swaps ru and en, and anything else becomes ru, so the second check always sees a
        // language that differs from the first.
        AppUtils.language = "ru".equals(AppUtils.language) ? "en" : "ru";
        AppUtils.checkLocaleChange(main);
        // The new language is recorded under last_locale.
        assertEquals(AppUtils.language, PreferenceManager.getDefaultSharedPreferences(context).getString("last_locale", ""));
        // Reloading after the change is expected to reset favorite on post 2 to 0, because the
        // server content is emptied and fetched again.
        await(() -> "0".equals(value("select favorite from posts where id=2")));
        assertEquals("0", value("select favorite from posts where id=2"));
    }
}
