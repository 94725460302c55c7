/*
 * Plain holder for one chat message together with its author, filled through setters and read
 * through getters. Message fields are id, text, image, edit date, likes, liked flag and answer
 * count. Author fields are user id, name, account, locality, avatar, age, birthday and several
 * Integer flags, plus the author's children as a list of Measure. No setter checks, converts or
 * copies what it is given.
 */
package ru.aldevo.model;

import java.util.ArrayList;

/**
 * A chat message with its author, as the chat sends them. Every field is boxed or a reference and
 * starts null. Callers unboxing getBanned, getPayed or similar getters must check for null first.
 */
public class Profile {
    private String id;
    /**
     * likes and liked are separate. Setting one never updates the other.
     */
    private Integer likes;
    private Integer banned;
    private Integer answerCount;
    private Boolean liked;
    /**
     * Kept as raw text and never parsed, so any format given is returned unchanged.
     */
    private String dateEdit;
    private String account;
    private String locality;
    private String image;
    private String userName;
    private String userId;
    private String message;
    private String avatar;
    /**
     * mine, payed, online and banned are Integers, not booleans. This class only stores them, so
     * their values are whatever the caller sets.
     */
    private Integer mine;
    private Integer age;
    private Integer payed;
    private Integer online;
    /**
     * Held as an Integer, not a date string, unlike dateEdit.
     */
    private Integer birthday;
    /**
     * admin and moderator can be set but have no getters in this class.
     */
    private Integer admin;
    private Integer moderator;

    /**
     * getChildren returns the same list that was set, so changes made through it affect this
     * profile.
     */
    private ArrayList<Measure> children;

    public String getId() {
        return id;
    }

    /**
     * Accepts null, which isLiked then returns as is.
     */
    public void setLiked(Boolean liked) {
        this.liked = liked;
    }

    public void setLikes(Integer likes) {
        this.likes = likes;
    }

    public void setId(String id) {
        this.id = id;
    }

    /**
     * Stores the given list itself, and null is accepted.
     */
    public void setChildren(ArrayList<Measure> children) {
        this.children = children;
    }


    public String getUserId() {
        return userId;
    }

    public void setPayed(Integer payed) {
        this.payed = payed;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }


    public String getUserName() {
        return userName;
    }

    public void setMine(Integer mine) {
        this.mine = mine;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }


    public String getAccount() {
        return account;
    }

    /**
     * age is set independently of birthday. Nothing here derives one from the other.
     */
    public void setAge(Integer age) {
        this.age = age;
    }

    public void setAccount(String account) {
        this.account = account;
    }


    public String getLocality() {
        return locality;
    }

    public void setOnline(Integer online) {
        this.online = online;
    }

    public void setLocality(String locality) {
        this.locality = locality;
    }


    public ArrayList<Measure> getChildren() {
        return children;
    }

    public void setBirthday(Integer birthday) {
        this.birthday = birthday;
    }

    public void setMessage(String message) {
        this.message = message;
    }


    public String getMessage() {
        return message;
    }

    public void setAdmin(Integer admin) {
        this.admin = admin;
    }

    public void setDateEdit(String dateEdit) {
        this.dateEdit = dateEdit;
    }


    public String getDateEdit() {
        return dateEdit;
    }

    public void setBanned(Integer banned) {
        this.banned = banned;
    }

    public void setAvatar(String avatar) {
        this.avatar = avatar;
    }


    public String getAvatar() {
        return avatar;
    }

    public void setModerator(Integer moderator) {
        this.moderator = moderator;
    }

    public void setImage(String image) {
        this.image = image;
    }


    public String getImage() {
        return image;
    }

    public void setAnswerCount(Integer answerCount) {
        this.answerCount = answerCount;
    }


    /**
     * Null until setLikes is called.
     */
    public Integer getLikes() {
        return likes;
    }

    /**
     * Returns null both when setLiked was never called and when it was given null.
     */
    public Boolean isLiked() {
        return liked;
    }

    public Integer getPayed() {
        return payed;
    }

    public Integer getMine() {
        return mine;
    }


    public Integer getAge() {
        return age;
    }

    public Integer getOnline() {
        return online;
    }


    public Integer getBirthday() {
        return birthday;
    }

    public Integer getBanned() {
        return banned;
    }


    public Integer getAnswerCount() {
        return answerCount;
    }

}
