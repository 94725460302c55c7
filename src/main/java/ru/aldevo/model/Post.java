package ru.aldevo.model;

/**
 * A post of the articles tree; tip is its category.
 */
public class Post {
    public String id;
    public String name;
    public int isHtml;
    public int isPro;
    public int idParent;
    public int tip;

    public Post(String id, String name, int isHtml, int isPro, int idParent, int tip) {
        this.id = id;
        this.name = name;
        this.isHtml = isHtml;
        this.isPro = isPro;
        this.idParent = idParent;
        this.tip = tip;
    }
}
