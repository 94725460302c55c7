package com.github.mikephil.charting.d;

import com.github.mikephil.charting.g.b.e_2;

import java.util.List;

/**
 * Stand-in for the chart library's line data: the x labels and the data sets.
 */
public class j {
    private final List<String> xVals;
    private final List<e_2> dataSets;

    public j(List<String> xVals, List<e_2> dataSets) {
        this.xVals = xVals;
        this.dataSets = dataSets;
    }

    /** Value text size; values are not drawn on the lines. */
    public void a(float size) {
    }

    public List<String> getXVals() {
        return xVals;
    }

    public List<e_2> getDataSets() {
        return dataSets;
    }
}
