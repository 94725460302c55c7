/*
 * A plain holder for one diary event, filled in a single constructor call and read or changed
 * through its public fields.
 */
package ru.aldevo.model;

/**
 * A diary event: a template of its group (kind 1) or the user's own event (kind 0). idChildren is
 * the child's server id.
 */
public class DiaryEvent {
    public int id;
    public String date;
    public String time;
    public String action;
    public String description;
    public int del;
    public int isChecked;
    public int kind;
    public String dateEdit;
    public int idGroup;
    public int idTemplate;
    public int idChildren;
    public int idServer;
    public int month;

    public DiaryEvent(int id, String date, String time, String action, String description, int del,
                      int isChecked, int kind, String dateEdit, int idGroup, int idTemplate,
                      int idChildren, int idServer, int month) {
        // The fourteen values arrive in field order. Several of them are int or String, so passing
        // two of the same type in swapped order still compiles.
        this.id = id;
        this.date = date;
        this.time = time;
        this.action = action;
        this.description = description;
        this.del = del;
        this.isChecked = isChecked;
        this.kind = kind;
        this.dateEdit = dateEdit;
        this.idGroup = idGroup;
        this.idTemplate = idTemplate;
        this.idChildren = idChildren;
        this.idServer = idServer;
        this.month = month;
    }
}
