/*
 * Exercises the account screens and services against ApiServer: sign-in and the diary it opens,
 * the settings' additional account and year flag, the skins gallery, the data-collection consent,
 * the purchase check and push messages. Before each test both consent flags are stored, the
 * Firebase user is signed out and setOwnedForTests is called with no arguments. Tests that need a
 * paid user call it with "premium" or use buyPro. Accounts carry System.nanoTime, so rows that
 * other tests leave on the shared ApiServer do not match them.
 */
package ru.aldevo.account;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import com.b.a.a.a.c_2;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.messaging.RemoteMessage;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.HashMap;
import java.util.Map;

import ru.aldevo.AppTestCase;
import ru.aldevo.MainActivity;
import ru.aldevo.aldevoII.R;
import ru.aldevo.diary.DiaryActivity;
import ru.aldevo.fcm.MyFirebaseMessagingService;
import ru.aldevo.intro.MyIntroActivity;
import ru.aldevo.model.StopwatchManager;
import ru.aldevo.posts.PostContentActivity;
import ru.aldevo.purchase.PayService;
import ru.aldevo.settings.SettingsAppActivity;
import ru.aldevo.signin.FirebaseSignInActivity;
import ru.aldevo.skinsgallery.SkinsGalleryActivity;
import ru.aldevo.util.AppUtils;
import server.ApiServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class AccountTest extends AppTestCase {
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Kept from the setup so that tests can read the rows stored on the server for an account.
     */
    private ApiServer server;

    @Before
    public void startServer() throws Exception {
        server = ApiServer.start();
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("is_privacy_accepted", true)
                .putBoolean("is_user_data_collection_accepted", true).commit();
        // Signing out stops a user signed in by an earlier test from taking the sign-in step's
        // place.
        FirebaseAuth.getInstance().signOut();
        c_2.setOwnedForTests();
    }

    @Test
    public void signingInWithAnotherAccountLoadsItsDiaryAndOpensIt() throws Exception {
        String account = "new" + System.nanoTime() + "@example.com";
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // While signed out, the diary button starts the sign-in screen for a result.
        main.findViewById(R.id.ib4).performClick();
        Intent open = shadowOf(main).getNextStartedActivityForResult().intent;
        FirebaseSignInActivity signIn = Robolectric.buildActivity(FirebaseSignInActivity.class, open).setup().get();
        signIn.findViewById(R.id.sign_in_button).performClick();
        // The provider's own sign-in screen is not run: its answer is handed back with email and
        // display_name extras, which the sign-in screen then shows and saves.
        Intent google = shadowOf(signIn).getNextStartedActivityForResult().intent;
        shadowOf(signIn).receiveResult(google, Activity.RESULT_OK, new Intent().putExtra("email", account).putExtra("display_name", "Мама Ани"));
        // idle runs the sign-in work that was posted to the main looper before the account is
        // read.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals(account, AppUtils.getAccount(context));
        assertEquals("Мама Ани", ((TextView) signIn.findViewById(R.id.text_name)).getText().toString());
        // A new account sets the account-changed flag; the main screen has to clear it before it
        // opens the diary.
        assertTrue(AppUtils.isAccountChangedPref(context));

        signIn.findViewById(R.id.exit_button).performClick();
        // The main screen is handed RESULT_CANCELED and is still expected to load the account,
        // clear the flag and start DiaryActivity.
        shadowOf(main).receiveResult(open, Activity.RESULT_CANCELED, null);
        await(() -> !AppUtils.isAccountChangedPref(context));
        assertFalse(AppUtils.isAccountChangedPref(context));
        assertEquals(DiaryActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());

        // A new start of the app: the sign-in service holds nothing in memory, and the diary opens at once.
        FirebaseAuth restarted = org.robolectric.util.ReflectionHelpers.callConstructor(FirebaseAuth.class);
        // Both FirebaseAuth's static instance and MyApp's auth field are replaced, so neither one
        // still holds the user from the first sign-in.
        org.robolectric.util.ReflectionHelpers.setStaticField(FirebaseAuth.class, "instance", restarted);
        org.robolectric.util.ReflectionHelpers.setStaticField(ru.aldevo.MyApp.class, "auth", restarted);
        MainActivity again = Robolectric.buildActivity(MainActivity.class).setup().get();
        again.findViewById(R.id.ib4).performClick();
        // The saved account alone is enough for ib4 to open the diary directly.
        assertEquals(DiaryActivity.class.getName(), shadowOf(again).getNextStartedActivity().getComponent().getClassName());

        // The first sign-in screen is still alive and signs out; after idle, no current user
        // remains.
        signIn.findViewById(R.id.sign_out_button).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertNull(FirebaseAuth.getInstance().getCurrentUser());
    }

    @Test
    public void settingsKeepTheAdditionalAccountAndReloadTheFlags() {
        SettingsAppActivity settings = Robolectric.buildActivity(SettingsAppActivity.class).setup().get();
        PreferenceFragment fragment = (PreferenceFragment) settings.getFragmentManager().findFragmentById(R.id.content_frame);
        // Variant 2 shows the main part, variant 1 the language part only.
        assertNull(fragment.findPreference("language"));
        android.preference.EditTextPreference additional = (android.preference.EditTextPreference) fragment.findPreference("additional_account");
        // As the preference does: the listener first, then the value is stored.
        assertTrue(additional.getOnPreferenceChangeListener().onPreferenceChange(additional, "papa@example.com"));
        additional.setText("papa@example.com");
        // The listener sets the new value as the summary and gives the settings screen RESULT_OK.
        assertEquals("papa@example.com", additional.getSummary());
        assertEquals(Activity.RESULT_OK, shadowOf(settings).getResultCode());
        assertEquals("papa@example.com", PreferenceManager.getDefaultSharedPreferences(context).getString("additional_account", ""));

        android.preference.CheckBoxPreference beforeYear = (android.preference.CheckBoxPreference)
                fragment.findPreference(context.getString(R.string.key_show_data_before_year));
        beforeYear.setChecked(true);
        // setChecked does not fire the click listener, so the listener is called by hand; it is
        // expected to copy the setting into AppUtils.showDataBeforeYear.
        beforeYear.getOnPreferenceClickListener().onPreferenceClick(beforeYear);
        assertTrue(AppUtils.showDataBeforeYear);
    }

    /** A tap on a view inside the skins list, as the finger gives it. */
    private static void tap(RecyclerView list, android.view.View target) {
        int[] at = new int[2];
        // Takes the target's centre in screen coordinates: a target at (100, 200) that is 40 by 20
        // gives (120, 210).
        target.getLocationOnScreen(at);
        float x = at[0] + target.getWidth() / 2f;
        float y = at[1] + target.getHeight() / 2f;
        int[] origin = new int[2];
        list.getLocationOnScreen(origin);
        // A DOWN followed by an UP at the same spot makes a click for the list item's touch
        // handling.
        for (int action : new int[]{android.view.MotionEvent.ACTION_DOWN, android.view.MotionEvent.ACTION_UP}) {
            // The event is first built with screen coordinates, then moved into the list's own
            // coordinates: with the list at (0, 80), the point (120, 210) becomes (120, 130).
            android.view.MotionEvent event = android.view.MotionEvent.obtain(0, 50, action, x, y, 0);
            event.setLocation(x - origin[0], y - origin[1]);
            list.dispatchTouchEvent(event);
        }
        // idle runs the click handling that the touch posted.
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    @Test
    public void skinsAreForPaidUsersWhoChooseOne() throws Exception {
        SkinsGalleryActivity gallery = Robolectric.buildActivity(SkinsGalleryActivity.class).setup().get();
        RecyclerView list = (RecyclerView) gallery.findViewById(R.id.recycler_view);
        // The gallery lists two skins.
        assertEquals(2, list.getAdapter().getItemCount());
        android.view.View check = list.getChildAt(0).findViewById(R.id.b_check);
        tap(list, check);
        // While unpaid, tapping a skin's check opens PostContentActivity instead of selecting the
        // skin.
        assertEquals(PostContentActivity.class.getName(), shadowOf(gallery).getNextStartedActivity().getComponent().getClassName());

        buyPro();
        tap(list, check);
        // Once paid, the same tap selects the skin: the gallery sets RESULT_OK and a skin name is
        // saved.
        assertEquals(Activity.RESULT_OK, shadowOf(gallery).getResultCode());
        assertFalse(AppUtils.getSkinName(context).isEmpty());
        // SkinManager must find a skin whose title is the saved name.
        ru.aldevo.manager.SkinManager.getInstance().setCurrentSkin(AppUtils.getSkinName(context));
        assertEquals(AppUtils.getSkinName(context), ru.aldevo.manager.SkinManager.getInstance().getCurrentSkin().getTitle());
    }

    @Test
    public void dataCollectionConsentIsKeptOnceAccepted() {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("is_user_data_collection_accepted", false).commit();
        Activity consent = Robolectric.buildActivity(ru.aldevo.privacy.UserDataCollectionActivity.class).setup().get();
        // Accepting with the box unchecked leaves the consent flag false.
        consent.findViewById(R.id.bAccept).performClick();
        assertFalse(AppUtils.isUserDataCollectionAccepted(context));
        // A new screen is built for the second attempt, and this time its box is checked first.
        consent = Robolectric.buildActivity(ru.aldevo.privacy.UserDataCollectionActivity.class).setup().get();
        ((android.widget.CheckBox) consent.findViewById(R.id.cbAccept)).setChecked(true);
        consent.findViewById(R.id.bAccept).performClick();
        assertTrue(AppUtils.isUserDataCollectionAccepted(context));
        assertEquals(Activity.RESULT_OK, shadowOf(consent).getResultCode());
    }

    @Test
    public void purchaseCheckReportsTheStoresAnswer() throws Exception {
        String account = "pay" + System.nanoTime() + "@example.com";
        AppUtils.saveAccount(context, account);
        // PayService checks the purchase for the fresh account; the flags row it sends to the
        // server is awaited and must leave the user unpaid.
        Robolectric.buildService(PayService.class).create().startCommand(0, 1);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        await(() -> !server.rows(account, "flags").isEmpty());
        assertFalse(AppUtils.isPayed);

        c_2.setOwnedForTests("premium");
        // With the premium product set, onStartJob receives a lambda returning job-check-payed as
        // its job parameters.
        Robolectric.buildService(ru.aldevo.MyJobService.class).create().get().onStartJob(() -> "job-check-payed");
        shadowOf(android.os.Looper.getMainLooper()).idle();
        // The wait is on the server side: the account's flags row must show is_payed2 as "1".
        await(() -> "1".equals(server.rows(account, "flags").get(0).optString("is_payed2")));
        assertTrue(AppUtils.isPayed);
        assertEquals("1", server.rows(account, "flags").get(0).optString("is_payed2"));
    }

    private static RemoteMessage push(String... pairs) {
        // Builds the data from alternating key and value arguments, so push("type", "birthday")
        // maps type to birthday; an odd count throws ArrayIndexOutOfBoundsException at the last
        // key.
        Map<String, String> data = new HashMap<>();
        for (int i = 0; i < pairs.length; i += 2)
            data.put(pairs[i], pairs[i + 1]);
        return new RemoteMessage("server", "1", data);
    }

    @Test
    public void pushMessagesSyncNotifyAndDriveTheStopwatchAndANewTokenIsRegistered() throws Exception {
        MyFirebaseMessagingService service = Robolectric.buildService(MyFirebaseMessagingService.class).create().get();
        service.onMessageReceived(push("type", "birthday", "message", "С днём рождения!"));
        android.app.NotificationManager notifications = (android.app.NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // A birthday push posts exactly one notification.
        assertEquals(1, shadowOf(notifications).size());

        service.onMessageReceived(push("type", "activity_start", "breast_side", "right"));
        // An activity_start push only starts a service; that service is built from the recorded
        // intent, and it is what starts the stopwatch.
        android.content.Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        Robolectric.buildService(ru.aldevo.stopwatch.StopwatchService.class, started).create().startCommand(0, 1);
        assertTrue(StopwatchManager.getInstance().getState().isRunning());
        // The stopwatch takes its side from breast_side, which is right here.
        assertEquals(ru.aldevo.model.StopwatchState.Side.RIGHT, StopwatchManager.getInstance().getState().getSide());

        String account = "token" + System.nanoTime() + "@example.com";
        AppUtils.saveAccount(context, account);
        // onTokenRefresh for a newly saved account must register the current instance-id token on
        // ApiServer.
        Robolectric.buildService(ru.aldevo.fcm.MyFirebaseInstanceIDService.class).create().get().onTokenRefresh();
        await(() -> !server.rows(account, "reg_device").isEmpty());
        assertEquals(com.google.firebase.iid.FirebaseInstanceId.getInstance().getToken(), server.rows(account, "reg_device").get(0).getString("token"));
    }
}
