/*
 * Application subclass that sets up app-wide services at startup and gives static access to
 * itself, Firebase auth and an interstitial ad. The constructor publishes the instance first, so
 * getInstance works during onCreate and in the static ad helpers. onCreate then configures the
 * locale, the typeface, the stopwatch and skin managers, analytics and crash reporting. getAuth
 * returns null until onCreate has run.
 */
package ru.aldevo;

import android.app.Application;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Typeface;

import com.franmontiel.localechanger.LocaleChanger;
import com.crashlytics.android.Crashlytics;
import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.CustomEvent;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.messaging.FirebaseMessaging;

import io.fabric.sdk.android.Fabric;

import ru.aldevo.aldevoII.R;
import ru.aldevo.manager.SkinManager;
import ru.aldevo.model.StopwatchManager;
import ru.aldevo.util.AppUtils;
import ru.aldevo.util.TypefaceOverride;

public class MyApp extends Application {
    private static MyApp instance;
    private static com.google.firebase.auth.FirebaseAuth auth;
    private static InterstitialAd interstitialAd;
    private Tracker tracker;

    public static MyApp getInstance() {
        return instance;
    }

    public static FirebaseAuth getAuth() {
        return auth;
    }

    public MyApp() {
        instance = this;
    }

    /**
     * Builds an ad and starts loading it only when none is held, so repeated calls reuse the
     * pending ad until it is shown.
     */
    public static void loadInterstitialAd() {
        if (interstitialAd == null) {
            interstitialAd = new InterstitialAd(MyApp.getInstance());
            interstitialAd.setAdUnitId(MyApp.getInstance().getString(R.string.fullscreen_ad_id));
            AdRequest adRequest = new AdRequest.Builder().build();
            interstitialAd.loadAd(adRequest);
        }
    }

    /**
     * Shows the ad only once it has loaded; a shown ad is replaced, so the next call loads anew.
     */
    public static void showInterstitialAd() {
        loadInterstitialAd();
        // When AppUtils.isPayed is true, the ad is still loaded but this method does not show it.
        if (AppUtils.isPayed == false && interstitialAd.isLoaded()) {
            interstitialAd.show();
            interstitialAd = null;
        }
    }

    /**
     * Synchronized so that threads racing on first use share one Tracker created from
     * R.xml.app_tracker.
     */
    public synchronized Tracker getTracker() {
        if (tracker == null) {
            tracker = GoogleAnalytics.getInstance(this).newTracker(R.xml.app_tracker);
        }
        return tracker;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Lets LocaleChanger reapply the chosen locale after a system configuration change.
        LocaleChanger.onConfigurationChanged();
    }

    @Override
    public void onCreate() {
        super.onCreate();
        final Context context = getApplicationContext();

        auth = FirebaseAuth.getInstance();

        // Initialized before getLocale so that the language stored in AppUtils comes from the
        // configured locale list.
        LocaleChanger.initialize(getApplicationContext(), AppUtils.SUPPORTED_LOCALES);
        AppUtils.language = LocaleChanger.getLocale().getLanguage();
        // Replaces the SERIF system typeface with the bundled Gabriela font.
        TypefaceOverride.overrideSystemTypeface("SERIF", Typeface.createFromAsset(getAssets(), "fonts/Gabriela-Regular.ttf"));

        StopwatchManager.getInstance().initialize(context);
        SkinManager.getInstance().init(context);

        if (AppUtils.getAppVariant() == 2)
            SkinManager.getInstance().setCurrentSkin(AppUtils.getSkinName(context));

        tracker = getTracker();

        net.danlew.android.joda.JodaTimeAndroid.init(this);
        // Fabric is started with Answers before Answers.getInstance is used to log the startup
        // event.
        Fabric.with(this, new Answers(), new Crashlytics());

        Answers.getInstance().logCustom(new CustomEvent("Application").putCustomAttribute("state", "started"));

        FirebaseMessaging.getInstance().setAutoInitEnabled(true);
    }
}
