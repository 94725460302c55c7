/*
 * A plain holder for one diary note, filled in one constructor call and then used through its
 * public fields.
 */
package ru.aldevo.model;

/**
 * A diary note; idChildren is the child's server id.
 */
public class DiaryNote {
    public int id;
    public String date;
    public String time;
    public String description;
    public int del;
    public int isRemind;
    public String dateEdit;
    public int idChildren;
    public int idServer;

    public DiaryNote(int id, String date, String time, String description, int del, int isRemind,
                     String dateEdit, int idChildren, int idServer) {
        // The nine values are taken in field order and stored unchanged.
        this.id = id;
        this.date = date;
        this.time = time;
        this.description = description;
        this.del = del;
        this.isRemind = isRemind;
        this.dateEdit = dateEdit;
        this.idChildren = idChildren;
        this.idServer = idServer;
    }
}
