/*
 * Keeps locale listeners for SkinManager and calls each with the previous and the current
 * language. The previous one comes from the default SharedPreferences key last_locale, with
 * AppUtils.language as the fallback, so with nothing stored both arguments are equal.
 */
package ru.aldevo.manager;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.util.ArrayList;
import java.util.List;

import ru.aldevo.callback.StringPairCallback;
import ru.aldevo.util.AppUtils;

final class LocaleDispatcher {

    /**
     * Listeners are called in the order they were added; one added twice is called twice, and each
     * remove drops one copy.
     */
    private final List<StringPairCallback> listeners = new ArrayList<>();
    private Context context;

    LocaleDispatcher(Context context) {
        this.context = context;
    }

    void notifyListeners() {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        final String lastLocale = sp.getString("last_locale", AppUtils.language);
        for (final StringPairCallback listener : listeners) {
            listener.handle(lastLocale, AppUtils.language);
        }
    }

    void addListener(StringPairCallback listener) {
        listeners.add(listener);
    }

    void removeListener(StringPairCallback listener) {
        listeners.remove(listener);
    }
}
