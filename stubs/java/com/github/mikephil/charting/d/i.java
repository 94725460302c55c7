package com.github.mikephil.charting.d;

/**
 * Stand-in for the chart library's entry: a value at an x index.
 */
public class i {
    private final float val;
    private final int xIndex;

    public i(float val, int xIndex) {
        this.val = val;
        this.xIndex = xIndex;
    }

    public float getVal() {
        return val;
    }

    public int getXIndex() {
        return xIndex;
    }
}
