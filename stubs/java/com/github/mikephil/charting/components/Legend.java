package com.github.mikephil.charting.components;

/**
 * Stand-in for the chart library's legend; the stand-in chart draws none.
 */
public class Legend {
    public enum LegendPosition {
        LEFT_OF_CHART
    }

    /** Position. */
    public void setPosition(LegendPosition position) {
    }

    /** Enabled. */
    public void setEnabled(boolean enabled) {
    }
}
