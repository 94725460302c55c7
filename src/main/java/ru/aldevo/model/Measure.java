package ru.aldevo.model;

/**
 * Plain holder for one measure. id and unit have setters but no getters in this class.
 */
public class Measure {
    private String label;
    private int id;
    private int count;
    private String unit;
    private String note;

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public void setId(int id) {
        this.id = id;
    }

    public int getCount() {
        return count;
    }

    public void setUnit(String unit) {
        this.unit = unit;
    }

    public void setCount(int count) {
        this.count = count;
    }

    public String getNote() {
        return note;
    }

    public void setNote(String note) {
        this.note = note;
    }
}
