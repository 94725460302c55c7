package ru.aldevo.notification;

import java.util.ArrayList;
import java.util.Collection;

import ru.aldevo.aldevoII.R;

/**
 * Holds a collection of CategoryListeners and is responsible for notifying them of category events
 */
public final class CategoryNotifier {
    private static final Collection<CategoryListener> listeners = new ArrayList<>();

    public static void notifyStopwatch(int type, int value) {
        notifyListeners(R.string.category_stopwatch, type, value);
    }

    /**
     * Listeners are called in insertion order on the caller's thread; with none registered,
     * nothing happens.
     */
    public static void notifyListeners(int category, int type, int value) {
        for(CategoryListener listener : listeners) {
            listener.onCategoryChanged(category, type, value);
        }
    }
}
