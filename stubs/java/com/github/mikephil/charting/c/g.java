package com.github.mikephil.charting.c;

/**
 * Stand-in for the chart library's y axis; the stand-in chart draws no axis labels.
 */
public class g {
    public enum a_2 {
        LEFT
    }

    public enum b_2 {
        INSIDE_CHART
    }

    /** Label position. */
    public void a(b_2 position) {
    }

    /** Text colour. */
    public void a(int color) {
    }

    /** Draw grid lines. */
    public void a(boolean enabled) {
    }
}
