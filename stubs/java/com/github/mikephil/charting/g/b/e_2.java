package com.github.mikephil.charting.g.b;

import com.github.mikephil.charting.d.i;

import java.util.List;

/**
 * Stand-in for the chart library's line data set interface.
 */
public interface e_2 {
    List<i> getEntries();

    String getLabel();

    int getColor();

    float getLineWidth();
}
