package com.github.mikephil.charting.d;

import android.graphics.Color;

import com.github.mikephil.charting.c.g;
import com.github.mikephil.charting.g.b.e_2;

import java.util.List;

/**
 * Stand-in for the chart library's line data set: its entries, label, colour and line width.
 */
public class k implements e_2 {
    private final List<i> entries;
    private final String label;
    private int color = Color.BLACK;
    private float lineWidth = 1f;

    public k(List<i> entries, String label) {
        this.entries = entries;
        this.label = label;
    }

    /** The axis the set is drawn against; there is only the left one. */
    public void a(g.a_2 dependency) {
    }

    /** Line colour. */
    public void c(int color) {
        this.color = color;
    }

    /** Circle colour; no circles are drawn. */
    public void d(int color) {
    }

    /** Line width in dp. */
    public void b(float width) {
        lineWidth = width;
    }

    /** Cubic lines; lines are drawn straight. */
    public void b(boolean enabled) {
    }

    /** Filled area; the area is not filled. */
    public void a(boolean enabled) {
    }

    /** Fill alpha. */
    public void k(int alpha) {
    }

    /** Fill colour. */
    public void j(int color) {
    }

    /** Highlight colour; nothing is highlighted. */
    public void a(int color) {
    }

    /** Circle holes. */
    public void c(boolean enabled) {
    }

    @Override
    public List<i> getEntries() {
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
