/*
 * Plain holder for a chat sub-topic: its text fields, counters and flags. Setters fill it and
 * getters read it, with no checks or logic of its own. The id is kept as a String, while lastId
 * and userId are ints.
 */
package ru.aldevo.model;

/**
 * A chat sub-topic. The int fields default to 0 and the strings to null.
 */
public class Person {
    /**
     * Null until setId is called. The int fields start at 0.
     */
    private String id;
    private String nick;
    private String description;
    private String avatar;
    private String name;
    /**
     * unreadCount, notify, subscribers, viewsAll and countAll are stored exactly as given. Nothing
     * here keeps them in range or relates them to each other.
     */
    private int unreadCount;
    private int notify;
    private int lastId;
    private int subscribers;
    private int viewsAll;
    private int countAll;
    /**
     * Stored as a primitive int, although its setter and getter use Integer.
     */
    private int mine;
    private int v2;
    private int pro;
    private int userId;
    private int v1;

    public String getId() {
        return id;
    }

    /**
     * Unboxes into an int, so passing null throws NullPointerException.
     */
    public void setMine(Integer mine) {
        this.mine = mine;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setUnreadCount(int unreadCount) {
        this.unreadCount = unreadCount;
    }


    public String getNick() {
        return nick;
    }

    public void setNick(String nick) {
        this.nick = nick;
    }


    public void setNotify(int notify) {
        this.notify = notify;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }


    public void setLastId(int lastId) {
        this.lastId = lastId;
    }

    public String getAvatar() {
        return avatar;
    }

    public void setAvatar(String avatar) {
        this.avatar = avatar;
    }


    public void setViewsAll(int viewsAll) {
        this.viewsAll = viewsAll;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }


    public void setSubscribers(int subscribers) {
        this.subscribers = subscribers;
    }

    public int getUnreadCount() {
        return unreadCount;
    }


    public void setCountAll(int countAll) {
        this.countAll = countAll;
    }

    public int getNotify() {
        return notify;
    }


    public void setPro(int pro) {
        this.pro = pro;
    }

    public int getLastId() {
        return lastId;
    }


    public void setUserId(int userId) {
        this.userId = userId;
    }

    public int getViewsAll() {
        return viewsAll;
    }


    public void setV1(int v1) {
        this.v1 = v1;
    }

    public int getSubscribers() {
        return subscribers;
    }


    public void setV2(int v2) {
        this.v2 = v2;
    }

    public int getCountAll() {
        return countAll;
    }


    /**
     * Boxes the int field, so it never returns null. It returns 0 when setMine was never called.
     */
    public Integer getMine() {
        return mine;
    }

    public int getPro() {
        return pro;
    }

    public int getUserId() {
        return userId;
    }


    public int getV1() {
        return v1;
    }

    public int getV2() {
        return v2;
    }



}
