/*
 * Plain holder for a chat topic: id, name, description and counters. Setters store values as given
 * and getters return them, with no checks or logic. The id is kept as a String, while all counters
 * are ints.
 */
package ru.aldevo.model;

/**
 * A chat topic. The int fields default to 0 and the strings to null.
 */
public class Summary {

    private String id;
    private String name;
    /**
     * unreadCount, notify, viewsAll and subscribers are set independently. Nothing here keeps them
     * in range or relates them to each other.
     */
    private int unreadCount;
    private int notify;
    private int viewsAll;
    private int subscribers;
    private String description;

    public String getId() {
        return id;
    }

    public void setUnreadCount(int unreadCount) {
        this.unreadCount = unreadCount;
    }


    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    /**
     * Stored unchanged. Its values are whatever the caller sets.
     */
    public void setNotify(int notify) {
        this.notify = notify;
    }


    public void setName(String name) {
        this.name = name;
    }

    public String getDescription() {
        return description;
    }

    public void setViewsAll(int viewsAll) {
        this.viewsAll = viewsAll;
    }


    public void setDescription(String description) {
        this.description = description;
    }

    public int getUnreadCount() {
        return unreadCount;
    }

    public void setSubscribers(int subscribers) {
        this.subscribers = subscribers;
    }


    public int getNotify() {
        return notify;
    }

    public int getViewsAll() {
        return viewsAll;
    }

    public int getSubscribers() {
        return subscribers;
    }

}
