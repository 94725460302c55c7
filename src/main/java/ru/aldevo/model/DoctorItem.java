/*
 * A plain holder for one vaccination entry. It keeps the plan data, the dates and two child ids
 * side by side in public fields.
 */
package ru.aldevo.model;

/**
 * A vaccination of the plan with the child's planned and actual dates.
 */
public class DoctorItem {
    public int id;
    public String name;
    public String tip;
    public String age;
    public int days;
    public String datePlan;
    public String dateFact;
    public int del;
    public String dateEdit;
    public String lang;
    public int idChildren;
    public int idChildrenServer;

    public DoctorItem(int id, String name, String tip, String age, int days, String datePlan,
                      String dateFact, int del, String dateEdit, String lang, int idChildren,
                      int idChildrenServer) {
        // The twelve values are stored unchanged in field order. idChildren and idChildrenServer
        // are adjacent ints, so swapping them compiles without error.
        this.id = id;
        this.name = name;
        this.tip = tip;
        this.age = age;
        this.days = days;
        this.datePlan = datePlan;
        this.dateFact = dateFact;
        this.del = del;
        this.dateEdit = dateEdit;
        this.lang = lang;
        this.idChildren = idChildren;
        this.idChildrenServer = idChildrenServer;
    }
}
