package ru.aldevo.model;

/**
 * The int fields default to 0 and the strings to null.
 */
public class Person {
    private String name;
    private String address;
    private String phone;
    private String email;
    private String notes;
    private int score;
    private int rating;
    private int level;
    private int duration;
    private int period;
    private int sequence;
    private int total;
    private int peak;
    private int minimum;
    private int maximum;
    private int mean;

    public String getName() {
        return name;
    }

    /**
     * Takes an Integer and unboxes it into an int field, so passing null throws
     * NullPointerException.
     */
    public void setTotal(Integer total) {
        this.total = total;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setScore(int score) {
        this.score = score;
    }


    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }


    public void setRating(int rating) {
        this.rating = rating;
    }

    public String getPhone() {
        return phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }


    public void setLevel(int level) {
        this.level = level;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }


    public void setPeriod(int period) {
        this.period = period;
    }

    public String getNotes() {
        return notes;
    }

    public void setNotes(String notes) {
        this.notes = notes;
    }


    public void setDuration(int duration) {
        this.duration = duration;
    }

    public int getScore() {
        return score;
    }


    public void setSequence(int sequence) {
        this.sequence = sequence;
    }

    public int getRating() {
        return rating;
    }


    public void setMinimum(int minimum) {
        this.minimum = minimum;
    }

    public int getLevel() {
        return level;
    }


    public void setMaximum(int maximum) {
        this.maximum = maximum;
    }

    public int getPeriod() {
        return period;
    }


    public void setMean(int mean) {
        this.mean = mean;
    }

    public int getDuration() {
        return duration;
    }


    public void setPeak(int peak) {
        this.peak = peak;
    }

    public int getSequence() {
        return sequence;
    }


    /**
     * Returns the int field boxed, so the result is never null.
     */
    public Integer getTotal() {
        return total;
    }

    public int getMinimum() {
        return minimum;
    }

    public int getMaximum() {
        return maximum;
    }


    public int getMean() {
        return mean;
    }

    public int getPeak() {
        return peak;
    }



}
