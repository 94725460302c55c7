package ru.aldevo.model;

/**
 * Plain holder. The int fields default to 0 and the strings to null.
 */
public class Summary {

    private String title;
    private String subtitle;
    private int width;
    private int height;
    private int depth;
    private int limit;
    private String note;

    public String getTitle() {
        return title;
    }

    public void setWidth(int width) {
        this.width = width;
    }


    public void setTitle(String title) {
        this.title = title;
    }

    public String getSubtitle() {
        return subtitle;
    }

    public void setHeight(int height) {
        this.height = height;
    }


    public void setSubtitle(String subtitle) {
        this.subtitle = subtitle;
    }

    public String getNote() {
        return note;
    }

    public void setDepth(int depth) {
        this.depth = depth;
    }


    public void setNote(String note) {
        this.note = note;
    }

    public int getWidth() {
        return width;
    }

    public void setLimit(int limit) {
        this.limit = limit;
    }


    public int getHeight() {
        return height;
    }

    public int getDepth() {
        return depth;
    }

    public int getLimit() {
        return limit;
    }

}
