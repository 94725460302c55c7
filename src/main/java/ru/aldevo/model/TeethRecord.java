package ru.aldevo.model;

/**
 * A recorded tooth; id is the tooth's number and period the child's age at its date.
 */
public class TeethRecord {
    public String id;
    public String date;
    public String description;
    public int del;
    public String dateEdit;
    public int idChildren;
    public int idServer;
    public String period;

    public TeethRecord(String id, String date, String description, int del, String dateEdit,
                       int idChildren, int idServer, String period) {
        this.id = id;
        this.date = date;
        this.description = description;
        this.del = del;
        this.dateEdit = dateEdit;
        this.idChildren = idChildren;
        this.idServer = idServer;
        this.period = period;
    }
}
