package ru.aldevo.model;

/**
 * A growth norm for one age in months, with the child's measured value (0 when none).
 */
public class Norm {
    private final String age;
    private final float min;
    private final float max;
    private double value;

    public Norm(String age, float min, float max, double value) {
        this.age = age;
        this.min = min;
        this.max = max;
        this.value = value;
    }

    public String getAge() {
        return age;
    }

    public float getMin() {
        return min;
    }

    public float getMax() {
        return max;
    }

    public double getValue() {
        return value;
    }

    public void setValue(float value) {
        this.value = value;
    }
}
