package ru.aldevo.model;

/**
 * A row of the vaccination schedule, in the header's column order: age, name, plan, fact.
 */
public class DoctorRow {
    private final String title;
    private final String age;
    private final String datePlan;
    private final String dateFact;

    public DoctorRow(String title, String age, String datePlan, String dateFact) {
        this.title = title;
        this.age = age;
        this.datePlan = datePlan;
        this.dateFact = dateFact;
    }

    public String getFirstText() {
        return age;
    }

    public String getSecondText() {
        return title;
    }

    public String getThirdText() {
        return datePlan;
    }

    public String getFourthText() {
        return dateFact;
    }
}
