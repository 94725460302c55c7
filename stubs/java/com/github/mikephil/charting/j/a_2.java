package com.github.mikephil.charting.j;

import android.graphics.Color;

/**
 * Stand-in for the chart library's colour templates.
 */
public class a_2 {
    public static final int[] c = {Color.rgb(192, 255, 140), Color.rgb(255, 247, 140), Color.rgb(255, 208, 140),
            Color.rgb(140, 234, 255), Color.rgb(255, 140, 157)};
    public static final int[] d = {Color.rgb(207, 248, 246), Color.rgb(148, 212, 212)};

    /** Holo blue. */
    public static int a() {
        return Color.rgb(51, 181, 229);
    }
}
