package ru.aldevo.notification;

/**
 * Listener that is associated with a category and notified when category related events occur
 */
public interface CategoryListener {

    /**
     * Helper method called by the CategoryNotifier when it's category's event occurs
     * @param category The ID of the Category
     * @param type An integer value identifying the type of event that occurred
     * @param value An integer value passed by the originator of the event
     */
    void onCategoryChanged(int category, int type, int value);
}
