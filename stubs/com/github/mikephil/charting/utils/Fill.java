// Stand-in for MPAndroidChart (not served here): a gradient fill of a bar, from a start to an end colour.
package com.github.mikephil.charting.utils;

public class Fill {
    private final int mStartColor;
    private final int mEndColor;

    public Fill(int startColor, int endColor) {
        mStartColor = startColor;
        mEndColor = endColor;
    }

    public int getStartColor() { return mStartColor; }

    public int getEndColor() { return mEndColor; }
}
