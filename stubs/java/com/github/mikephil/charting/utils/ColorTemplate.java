package com.github.mikephil.charting.utils;

import android.graphics.Color;

/**
 * Stand-in for the chart library's colour templates.
 */
public class ColorTemplate {
    public static final int[] VORDIPLOM_COLORS = {Color.rgb(192, 255, 140), Color.rgb(255, 247, 140), Color.rgb(255, 208, 140),
            Color.rgb(140, 234, 255), Color.rgb(255, 140, 157)};
    /**
     * This holds only the first two of the library's five colours.
     */
    public static final int[] LIBERTY_COLORS = {Color.rgb(207, 248, 246), Color.rgb(148, 212, 212)};

    /** Holo blue. */
    public static int getHoloBlue() {
        return Color.rgb(51, 181, 229);
    }
}
