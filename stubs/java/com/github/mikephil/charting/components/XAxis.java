package com.github.mikephil.charting.components;

/**
 * Stand-in for the chart library's x axis; the stand-in chart draws no axis labels.
 */
public class XAxis {
    public enum XAxisPosition {
        BOTTOM_INSIDE
    }

    private float xOffset = 5f;

    /** Position. */
    public void setPosition(XAxisPosition position) {
    }

    /** Text size. */
    public void setTextSize(float size) {
    }

    /** Text colour. */
    public void setTextColor(int color) {
    }

    /** Draw the axis line. */
    public void setDrawAxisLine(boolean enabled) {
    }

    /** Draw grid lines. */
    public void setDrawGridLines(boolean enabled) {
    }

    /** Y offset. */
    public void setYOffset(float offset) {
    }

    /** X offset. */
    public void setXOffset(float offset) {
        xOffset = offset;
    }

    /** The x offset. */
    public float getXOffset() {
        return xOffset;
    }
}
