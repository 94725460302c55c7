/*
 * One set of growth measurements for a child on one date, held in public mutable fields. All
 * fields are set together by the single constructor. RatesAdapter parses date as "yyyy-MM-dd".
 */
package ru.aldevo.model;

public class Rate {
    public int id;
    public String date;
    public float height;
    public float weight;
    public float head;
    public float body;
    public int del;
    public String dateEdit;
    public int idChildren;
    public int idServer;
    public String ageLabel;

    /**
     * Height, weight, head and body are four floats in a row, so arguments given in the wrong
     * order still compile.
     */
    public Rate(int id, String date, float height, float weight, float head, float body, int del, String dateEdit, int idChildren, int idServer, String ageLabel) {
        this.id = id;
        this.date = date;
        this.height = height;
        this.weight = weight;
        this.head = head;
        this.body = body;
        this.del = del;
        this.dateEdit = dateEdit;
        this.idChildren = idChildren;
        this.idServer = idServer;
        this.ageLabel = ageLabel;
    }
}
