package com.github.mikephil.charting.components;

/**
 * Stand-in for the chart library's y axis; the stand-in chart draws no axis labels.
 */
public class YAxis {
    public enum AxisDependency {
        LEFT
    }

    public enum YAxisLabelPosition {
        INSIDE_CHART
    }

    /** Label position. */
    public void setPosition(YAxisLabelPosition position) {
    }

    /** Text colour. */
    public void setTextColor(int color) {
    }

    /** Draw grid lines. */
    public void setDrawGridLines(boolean enabled) {
    }
}
