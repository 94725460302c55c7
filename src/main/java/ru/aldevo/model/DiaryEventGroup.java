package ru.aldevo.model;

/**
 * A group of event templates; type is the group's version (0 for "all events").
 */
public class DiaryEventGroup {
    public String id;
    public String name;
    public String description;
    public int type;

    public DiaryEventGroup(String id, String name, String description, int type) {
        this.id = id;
        this.name = name;
        this.description = description;
        this.type = type;
    }
}
