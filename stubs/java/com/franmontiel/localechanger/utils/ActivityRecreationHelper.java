package com.franmontiel.localechanger.utils;

import android.app.Activity;

import com.franmontiel.localechanger.LocaleChanger;

import java.util.Locale;
import java.util.WeakHashMap;

/**
 * Stand-in for the locale helper's activity recreation helper: an Activity created under another
 * locale than the current one is recreated when it resumes.
 */
public final class ActivityRecreationHelper {
    private static final WeakHashMap<Activity, Locale> created = new WeakHashMap<>();

    private ActivityRecreationHelper() {
    }

    /** onResume: recreates the Activity if the locale changed since it was first resumed. */
    public static void onResume(Activity activity) {
        Locale current = LocaleChanger.getLocale();
        Locale seen = created.get(activity);
        if (seen == null)
            created.put(activity, current);
        else if (current != null && !current.equals(seen)) {
            created.remove(activity);
            activity.recreate();
        }
    }

    /** onDestroy: forgets the Activity. */
    public static void onDestroy(Activity activity) {
        created.remove(activity);
    }

    /** Recreates the Activity now (force) so that it shows the current locale. */
    public static void recreate(Activity activity, boolean force) {
        created.remove(activity);
        if (force)
            activity.recreate();
    }
}
