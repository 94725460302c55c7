/*
 * Keeps the app's shared state in static fields (language, country, the user's paid, admin,
 * moderator and banned flags, delays) and reads and writes the user's settings in the default
 * shared preferences. loadUserFlags fills the flags from preferences, and saveUserSetting writes
 * the paid flag back, updates the field and sends it to the server, so a flag in memory is only as
 * current as the last of those calls. The remaining static helpers build intents, notifications,
 * dialogs and fonts for the screens and hold no state of their own.
 */
package ru.aldevo.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.view.View;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.ActivityOptionsCompat;
import android.widget.TextView;
import android.widget.Toast;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import ru.aldevo.aldevoII.R;
import ru.aldevo.images.SlideshowDialogActivity;
import ru.aldevo.manager.SkinManager;
import ru.aldevo.model.Config;
import ru.aldevo.model.StopwatchManager;
import ru.aldevo.model.StopwatchState;
import ru.aldevo.model.Theme;
import ru.aldevo.sync.ActivityPushRequest;
import ru.aldevo.sync.PayedStatusRequest;

/**
 * The account, the user's flags and settings, and the small helpers that the screens share.
 */
public class AppUtils {

    /**
     * The order matters: findLocaleByLanguage falls back to the first entry, so Russian is the
     * default.
     */
    public static final List<Locale> SUPPORTED_LOCALES = Arrays.asList(
            new Locale("ru"), new Locale("en"), new Locale("uk"));

    /**
     * This build's variant: 2 (R package aldevoII, skins under aldevo2). A variant-1 build changes
     * this value only.
     */
    private static int appVariant = 2;

    public static String language = "ru";
    public static String country = Locale.getDefault().getCountry();
    public static boolean isPayed = false;
    public static boolean isAdmin = false;
    public static boolean isModerator = false;
    public static boolean isBanned = false;
    public static Boolean showDataBeforeYear = false;
    /**
     * RateSync passes this to setConnectTimeout, which takes milliseconds, so 5000 is a
     * five-second connect limit.
     */
    public static int shortDelay = 5000;
    public static int longDelay = 15000;

    public static int getAppVariant() {
        return appVariant;
    }

    public static String getApiUrl(Context context) {
        return "https://service.example/api/";
    }

    /**
     * Every key in this class lives in this one default preferences file, including the settings
     * screen's key read in loadUserFlags.
     */
    private static SharedPreferences prefs(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context);
    }

    /**
     * Gives an empty string when no account was saved; RateSync puts the result into its query
     * string without encoding it.
     */
    public static String getAccount(Context context) {
        return prefs(context).getString("account", "");
    }

    public static void saveAccount(Context context, String email) {
        prefs(context).edit().putString("account", email).apply();
    }

    /**
     * Whether the signed-in Google account is another than the saved one; a change is kept in
     * account_changed until the main screen's sync has loaded the new account's diary.
     */
    public static boolean isAccountChanged(Context context) {
        FirebaseUser user = FirebaseAuth.getInstance().getCurrentUser();
        // False when nobody is signed in; the account_changed flag is only ever set to true here,
        // so clearing it has to happen outside this class.
        boolean changed = user != null && !user.getEmail().equals(getAccount(context));
        if (changed)
            prefs(context).edit().putBoolean("account_changed", true).apply();
        return changed;
    }

    public static boolean isAccountChangedPref(Context context) {
        return prefs(context).getBoolean("account_changed", false);
    }

    public static String getAndroidId(Context context) {
        // firstNonNull turns a missing ANDROID_ID into an empty string, so callers that
        // concatenate it never get the text "null".
        return firstNonNull(Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID), "");
    }

    public static String urlEncode(String value) {
        try {
            // Form encoding in UTF-8, with null read as empty: "a b&c" becomes "a+b%26c", since
            // spaces turn into plus signs rather than %20.
            return URLEncoder.encode(firstNonNull(value, ""), "UTF-8");
        } catch (UnsupportedEncodingException e) {
            return value;
        }
    }

    /**
     * The billing key the store gave this app; it is not part of the source, and the billing client
     * gets none.
     */
    public static String getLicenseKey(Context context) {
        return "";
    }

    public static void showToast(Context context, String text) {
        Toast.makeText(context, text, Toast.LENGTH_SHORT).show();
    }

    public static <T> T firstNonNull(T first, T fallback) {
        return first != null ? first : fallback;
    }

    public static boolean isOnline(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A missing ConnectivityManager or no active network both count as offline; a connected
        // network does not mean the server can be reached.
        NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    public static boolean isPrivacyAccepted(Context context) {
        return prefs(context).getBoolean("is_privacy_accepted", false);
    }

    public static boolean isUserDataCollectionAccepted(Context context) {
        return prefs(context).getBoolean("is_user_data_collection_accepted", false);
    }

    public static String getPayedPreferenceKey() {
        // Each build variant keeps its paid status under its own key; with appVariant 2 this gives
        // is_payed2.
        return getAppVariant() == 1 ? "is_payed" : "is_payed2";
    }

    /**
     * Reloads the flags that PaymentSync stores as the strings "1" and "0".
     */
    public static void loadUserFlags(Context context) {
        SharedPreferences sp = prefs(context);
        // Only the exact string "1" counts as true, so a missing key (default "0") or any other
        // value reads as false.
        isPayed = "1".equals(sp.getString(getPayedPreferenceKey(), "0"));
        isAdmin = "1".equals(sp.getString("is_admin", "0"));
        isModerator = "1".equals(sp.getString("is_moderator", "0"));
        isBanned = "1".equals(sp.getString("is_banned", "0"));
        // Unlike the server flags above, this one is kept as a real boolean under the settings
        // screen's key.
        showDataBeforeYear = sp.getBoolean(context.getString(R.string.key_show_data_before_year), false);
    }

    /**
     * Keeps the paid status that the billing check reports and sends it to the server.
     */
    public static void saveUserSetting(Context context, String payed) {
        // The preference is written before the field and the request, so a later loadUserFlags
        // agrees with this call; a value other than "1" makes isPayed false but is still saved and
        // sent as given.
        prefs(context).edit().putString(getPayedPreferenceKey(), payed).apply();
        isPayed = "1".equals(payed);
        new PayedStatusRequest(payed).send(context);
    }

    /** The first check keeps the current language, so that a later change reaches the listeners. */
    public static void checkLocaleChange(Context context) {
        // The first call stores the current language and notifies nobody; each later call compares
        // that stored value with language, so stored "ru" and language "en" calls
        // notifyLocaleChanged.
        if (!prefs(context).contains("last_locale"))
            prefs(context).edit().putString("last_locale", language).apply();
        else if (!prefs(context).getString("last_locale", language).equals(language))
            SkinManager.getInstance().notifyLocaleChanged();
    }

    public static Locale findLocaleByLanguage(String languageCode) {
        for (Locale locale : SUPPORTED_LOCALES) {
            // Matches on the language code alone: "uk" gives the Ukrainian locale, while "de"
            // finds nothing and gives Russian.
            if (locale.getLanguage().equals(languageCode))
                return locale;
        }
        return SUPPORTED_LOCALES.get(0);
    }

    /**
     * The current skin's colour, kept in the theme's order field, as the view's background.
     */
    public static void applySkinBackground(View view) {
        Theme skin = SkinManager.getInstance().getCurrentSkin();
        if (view != null && skin != null && skin.getColor() != -1)
            view.setBackgroundColor(skin.getColor());
    }

    public static String getSkinName(Context context) {
        return prefs(context).getString("skin_name", "");
    }

    public static void saveSkinName(Context context, String title) {
        prefs(context).edit().putString("skin_name", title).apply();
    }

    public static int getSkinColor(Context context) {
        // Gives -1 when no colour was saved.
        return prefs(context).getInt("skin_color", -1);
    }

    public static void saveSkinColor(Context context, int color) {
        prefs(context).edit().putInt("skin_color", color).apply();
    }

    public static int getResourceId(Context context, String name) {
        // getIdentifier gives 0 when the package has no id of that name.
        return context.getResources().getIdentifier(name, "id", context.getPackageName());
    }

    public static int[] toIntArray(ArrayList<Integer> list) {
        int[] result = new int[list.size()];
        // Unboxes each element, so a null in the list throws a NullPointerException.
        for (int i = 0; i < result.length; i++)
            result[i] = list.get(i);
        return result;
    }

    public static void createNotificationChannel(Context context, String id, String name, String description) {
        // Channels exist only from Android 8.0 (API 26); on older systems this does nothing.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(id, name, NotificationManager.IMPORTANCE_DEFAULT);
            channel.setDescription(description);
            context.getSystemService(NotificationManager.class).createNotificationChannel(channel);
        }
    }

    /**
     * One pending intent per action, so the notification's buttons do not replace each other.
     */
    public static PendingIntent createServicePendingIntent(Context context, Intent intent) {
        // The action's hash is the request code, so two intents with the same action share one
        // pending intent, and FLAG_UPDATE_CURRENT replaces its extras with the newest ones.
        return PendingIntent.getService(context, intent.getAction().hashCode(), intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    public static void cancelNotification(Context context, int id) {
        ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).cancel(id);
    }

    public static void checkMainThread() {
        // Throws when called from any other thread; the opposite of RateSync.syncRates, which must
        // stay off the main thread.
        if (Looper.myLooper() != Looper.getMainLooper())
            throw new IllegalStateException("must be called on the main thread");
    }

    public static StopwatchState getSessionData() {
        return StopwatchManager.getInstance().getState();
    }

    /**
     * Pushes the stopwatch's current activity and side to the additional account.
     */
    public static void pushStopwatchActivity(Context context) {
        StopwatchState state = getSessionData();
        new ActivityPushRequest(state.getActivityName(), state.getSideName()).send(context);
    }

    public static void copyToClipboard(Context context, String text) {
        ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        // The text serves as both the clip's label and its content.
        clipboard.setPrimaryClip(ClipData.newPlainText(text, text));
    }

    public static boolean isSharedImageIntent(Intent intent) {
        // All four checks must pass: a shared image with no stream extra, or an intent of another
        // type, is rejected.
        return intent != null && Intent.ACTION_SEND.equals(intent.getAction()) && intent.getType() != null
                && intent.getType().startsWith("image/") && intent.getParcelableExtra(Intent.EXTRA_STREAM) != null;
    }

    /**
     * Opens the slideshow of these images at position, sharing the tapped view's transition; a
     * request code of -1 asks for no result.
     */
    public static void openSlideshow(Activity activity, View sharedView, String title, int position, boolean isMyPhotos,
                                     ArrayList<Config> images, int requestCode) {
        Bundle bundle = new Bundle();
        // The images travel as a Serializable inside a nested bundle, so the slideshow finds them
        // under "bundle" and then "images".
        bundle.putSerializable("images", images);
        Intent intent = new Intent(activity, SlideshowDialogActivity.class).putExtra("title", title)
                .putExtra("position", position).putExtra("is_my_photos", isMyPhotos).putExtra("bundle", bundle);
        // The shared element transition uses the image_transition name, which both the tapped view
        // and the slideshow's image need to carry.
        Bundle options = ActivityOptionsCompat.makeSceneTransitionAnimation(activity, sharedView,
                activity.getString(R.string.image_transition)).toBundle();
        ActivityCompat.startActivityForResult(activity, intent, requestCode, options);
    }

    /** Sets a font from the assets' fonts folder on the view. */
    public static void applyFont(Context context, TextView view, String fontFile) {
        // Each call builds a new Typeface from the asset; a file name such as "x.ttf" is looked up
        // as fonts/x.ttf.
        view.setTypeface(Typeface.createFromAsset(context.getAssets(), "fonts/" + fontFile));
    }

    public static void showDialogLayout(Activity activity, int layoutResId) {
        // A null listener on the OK button just dismisses the dialog.
        new AlertDialog.Builder(activity).setView(layoutResId).setPositiveButton(R.string.OK, null).show();
    }
}
