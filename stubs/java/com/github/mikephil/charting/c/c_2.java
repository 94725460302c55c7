package com.github.mikephil.charting.c;

/**
 * Stand-in for the chart library's legend; the stand-in chart draws none.
 */
public class c_2 {
    public enum c_3 {
        LEFT_OF_CHART
    }

    /** Position. */
    public void a(c_3 position) {
    }

    /** Enabled. */
    public void c(boolean enabled) {
    }
}
