// Stand-in for MPAndroidChart (not served here): a small set of distinct colours for data sets.
package com.github.mikephil.charting.utils;

import android.graphics.Color;

public class ColorTemplate {
    public static final int[] COLORFUL_COLORS = {
            Color.rgb(200, 40, 40), Color.rgb(40, 120, 200), Color.rgb(240, 170, 30),
            Color.rgb(60, 160, 80), Color.rgb(150, 70, 170)
    };
}
