package ru.aldevo.model;

/**
 * Mutable row data. date must be in yyyy-MM-dd form, because RatesAdapter parses it that way.
 */
public class Rate {
    public int id;
    public String date;
    /**
     * Weight is shown with no decimals in the list.
     */
    public float height;
    public float weight;
    public float head;
    public float body;
    public int index;
    public String note;
    public int ageYears;
    public int ageMonths;
    public String ageLabel;

    public Rate(int id, String date, float height, float weight, float head, float body, int index, String note, int ageYears, int ageMonths, String ageLabel) {
        this.id = id;
        this.date = date;
        this.height = height;
        this.weight = weight;
        this.head = head;
        this.body = body;
        this.index = index;
        this.note = note;
        this.ageYears = ageYears;
        this.ageMonths = ageMonths;
        this.ageLabel = ageLabel;
    }
}
