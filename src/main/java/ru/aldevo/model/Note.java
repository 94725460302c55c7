package ru.aldevo.model;

/**
 * Plain holder. The int fields default to 0, and label and tag can be set but not read back in
 * this class.
 */
public class Note {
    private String label;
    private String tag;
    private String title;
    private String note;
    private int id;
    private int priority;
    private int count;
    private int rank;
    private int position;

    public int getId() {
        return id;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getTitle() {
        return title;
    }

    public void setNote(String note) {
        this.note = note;
    }


    public void setCount(int count) {
        this.count = count;
    }

    public String getNote() {
        return note;
    }

    public void setTag(String tag) {
        this.tag = tag;
    }


    public void setPriority(int priority) {
        this.priority = priority;
    }

    public int getCount() {
        return count;
    }

    /**
     * The parameter is named category but is stored as label.
     */
    public void setLabel(String category) {
        this.label = category;
    }


    public void setRank(int rank) {
        this.rank = rank;
    }


    public int getPriority() {
        return priority;
    }

    public void setPosition(int position) {
        this.position = position;
    }

    public int getRank() {
        return rank;
    }


    public int getPosition() {
        return position;
    }

}
