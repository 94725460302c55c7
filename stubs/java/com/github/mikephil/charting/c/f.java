package com.github.mikephil.charting.c;

/**
 * Stand-in for the chart library's x axis; the stand-in chart draws no axis labels.
 */
public class f {
    public enum a_2 {
        BOTTOM_INSIDE
    }

    private float xOffset = 5f;

    /** Position. */
    public void a(a_2 position) {
    }

    /** Text size. */
    public void c(float size) {
    }

    /** Text colour. */
    public void a(int color) {
    }

    /** Draw the axis line. */
    public void b(boolean enabled) {
    }

    /** Draw grid lines. */
    public void a(boolean enabled) {
    }

    /** Y offset. */
    public void a(float offset) {
    }

    /** X offset. */
    public void b(float offset) {
        xOffset = offset;
    }

    /** The x offset. */
    public float k() {
        return xOffset;
    }
}
