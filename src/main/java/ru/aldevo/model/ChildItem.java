package ru.aldevo.model;

/**
 * A child in the diary's child switcher: its local id and the name shown.
 */
public class ChildItem {
    private final String childId;
    private final String name;

    public ChildItem(String childId, String name) {
        this.childId = childId;
        this.name = name;
    }

    public String getChildId() {
        return childId;
    }

    @Override
    public String toString() {
        return name;
    }
}
