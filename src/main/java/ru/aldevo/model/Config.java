package ru.aldevo.model;

import java.io.Serializable;

/**
 * A photo of the chat or the feedback, as the slideshow shows it. Serializable, so any field added
 * here must also be serializable.
 */
public class Config implements Serializable {
    private String date;
    private String id;
    private String message;
    private String image;
    /**
     * likes, hidden and topicId start at 0 or false. liked and answerCount start null, so
     * isLiked() and getAnswerCount() can return null and throw NullPointerException if unboxed.
     */
    private Integer likes = 0;
    private Boolean liked;
    private Boolean hidden = false;
    private Integer topicId = 0;
    private Integer answerCount;

    public String getId() {
        return id;
    }

    public void setLiked(Boolean liked) {
        this.liked = liked;
    }

    public void setLikes(Integer likes) {
        this.likes = likes;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getMessage() {
        return message;
    }

    public void setHidden(Boolean hidden) {
        this.hidden = hidden;
    }

    public void setAnswerCount(Integer answerCount) {
        this.answerCount = answerCount;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public String getImage() {
        return image;
    }

    public void setTopicId(Integer topicId) {
        this.topicId = topicId;
    }

    public void setImage(String image) {
        this.image = image;
    }

    public Integer getLikes() {
        return likes;
    }

    public void setDate(String date) {
        this.date = date;
    }

    public Boolean isLiked() {
        return liked;
    }

    public Boolean isHidden() {
        return hidden;
    }

    public Integer getAnswerCount() {
        return answerCount;
    }

    public Integer getTopicId() {
        return topicId;
    }
}
