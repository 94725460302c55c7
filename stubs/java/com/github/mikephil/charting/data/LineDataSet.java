package com.github.mikephil.charting.data;

import android.graphics.Color;

import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;

import java.util.List;

/**
 * Stand-in for the chart library's line data set: its entries, label, colour and line width.
 */
public class LineDataSet implements ILineDataSet {
    private final List<Entry> entries;
    private final String label;
    private int color = Color.BLACK;
    private float lineWidth = 1f;

    public LineDataSet(List<Entry> entries, String label) {
        this.entries = entries;
        this.label = label;
    }

    /** The axis the set is drawn against; there is only the left one. */
    public void setAxisDependency(YAxis.AxisDependency dependency) {
    }

    /** Line colour. */
    public void setColor(int color) {
        this.color = color;
    }

    /** Circle colour; no circles are drawn. */
    public void setCircleColor(int color) {
    }

    /** Line width in dp. */
    public void setLineWidth(float width) {
        lineWidth = width;
    }

    /** Cubic lines; lines are drawn straight. */
    public void setDrawCubic(boolean enabled) {
    }

    /** Filled area; the area is not filled. */
    public void setDrawFilled(boolean enabled) {
    }

    /** Fill alpha. */
    public void setFillAlpha(int alpha) {
    }

    /** Fill colour. */
    public void setFillColor(int color) {
    }

    /** Highlight colour; nothing is highlighted. */
    public void setHighLightColor(int color) {
    }

    /** Circle holes. */
    public void setDrawCircleHole(boolean enabled) {
    }

    @Override
    public List<Entry> getEntries() {
        return entries;
    }

    @Override
    public String getLabel() {
        return label;
    }

    @Override
    public int getColor() {
        return color;
    }

    @Override
    public float getLineWidth() {
        return lineWidth;
    }
}
