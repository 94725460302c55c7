package com.franmontiel.localechanger;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.preference.PreferenceManager;

import java.util.List;
import java.util.Locale;

/**
 * Stand-in for the locale helper library: keeps the chosen locale among the supported ones and
 * wraps each Activity's context in it.
 */
public final class LocaleChanger {
    private static Context appContext;
    private static List<Locale> supported;
    private static Locale current;

    private LocaleChanger() {
    }

    /** Initialises with the supported locales; the saved choice, else the system's, else the first. */
    public static void initialize(Context context, List<Locale> locales) {
        appContext = context.getApplicationContext();
        supported = locales;
        String saved = prefs().getString("locale_changer_language", null);
        Locale wanted = saved != null ? new Locale(saved) : Locale.getDefault();
        current = locales.get(0);
        for (Locale locale : locales) {
            if (locale.getLanguage().equals(wanted.getLanguage()))
                current = locale;
        }
        Locale.setDefault(current);
    }

    /** The current locale. */
    public static Locale getLocale() {
        return current;
    }

    /** Makes this locale current and keeps the choice. */
    public static void setLocale(Locale locale) {
        current = locale;
        Locale.setDefault(locale);
        prefs().edit().putString("locale_changer_language", locale.getLanguage()).apply();
    }

    /** Wraps an Activity's base context in the current locale. */
    public static Context configureBaseContext(Context base) {
        if (current == null)
            return base;
        Configuration configuration = new Configuration(base.getResources().getConfiguration());
        configuration.setLocale(current);
        return base.createConfigurationContext(configuration);
    }

    /** After a system configuration change the app keeps its own locale. */
    public static void onConfigurationChanged() {
        if (current != null)
            Locale.setDefault(current);
    }

    private static SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(appContext);
    }
}
