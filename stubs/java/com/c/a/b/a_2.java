package com.c.a.b;

import android.app.Activity;

import java.util.Locale;
import java.util.WeakHashMap;

/**
 * Stand-in for the locale helper's activity recreation helper: an Activity created under another
 * locale than the current one is recreated when it resumes.
 */
public final class a_2 {
    private static final WeakHashMap<Activity, Locale> created = new WeakHashMap<>();

    private a_2() {
    }

    /** onResume: recreates the Activity if the locale changed since it was first resumed. */
    public static void a(Activity activity) {
        Locale current = com.c.a.c_2.a();
        Locale seen = created.get(activity);
        if (seen == null)
            created.put(activity, current);
        else if (current != null && !current.equals(seen)) {
            created.remove(activity);
            activity.recreate();
        }
    }

    /** onDestroy: forgets the Activity. */
    public static void b(Activity activity) {
        created.remove(activity);
    }

    /** Recreates the Activity now (force) so that it shows the current locale. */
    public static void a(Activity activity, boolean force) {
        created.remove(activity);
        if (force)
            activity.recreate();
    }
}
