// Stand-in for MPAndroidChart (not served here): a line data set; holds its entries and line/circle/fill settings.
package com.github.mikephil.charting.data;

import android.graphics.drawable.Drawable;

import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;

import java.util.List;

public class LineDataSet extends DataSet<Entry> implements ILineDataSet {

    public enum Mode { LINEAR, STEPPED, CUBIC_BEZIER, HORIZONTAL_BEZIER }

    private Mode mMode = Mode.LINEAR;
    /**
     * Default 1 here; MPAndroidChart starts line sets at 2.5 and converts a set width from dp,
     * while this stub stores the raw value.
     */
    private float mLineWidth = 1f;
    private boolean mDrawCircles = true;
    private boolean mDrawCircleHole = true;
    /**
     * MPAndroidChart defaults to radius 8 with hole 4 and ignores a radius below 1 or a hole below
     * 0.5; this stub keeps any value.
     */
    private float mCircleRadius = 4f;
    private float mCircleHoleRadius = 2f;
    private int mCircleColor;
    private int mCircleHoleColor;
    private boolean mDrawFilled;
    private int mFillColor;
    private int mFillAlpha = 85;
    private Drawable mFillDrawable;
    private boolean mDrawHighlightIndicators = true;
    private boolean mDrawHorizontalHighlightIndicator = true;

    public LineDataSet(List<Entry> entries, String label) {
        super(entries, label);
        mCircleColor = mFillColor = getColor();
    }

    public void setMode(Mode mode) { mMode = mode; }

    public Mode getMode() { return mMode; }

    public void setLineWidth(float width) { mLineWidth = width; }

    public float getLineWidth() { return mLineWidth; }

    public void setDrawCircles(boolean enabled) { mDrawCircles = enabled; }

    public boolean isDrawCirclesEnabled() { return mDrawCircles; }

    public void setDrawCircleHole(boolean enabled) { mDrawCircleHole = enabled; }

    public void setCircleRadius(float radius) { mCircleRadius = radius; }

    public float getCircleRadius() { return mCircleRadius; }

    public void setCircleHoleRadius(float radius) { mCircleHoleRadius = radius; }

    public void setCircleColor(int color) { mCircleColor = color; }

    public int getCircleColor() { return mCircleColor; }

    public void setCircleHoleColor(int color) { mCircleHoleColor = color; }

    @Override public void setDrawFilled(boolean filled) { mDrawFilled = filled; }

    @Override public boolean isDrawFilledEnabled() { return mDrawFilled; }

    public void setFillColor(int color) {
        mFillColor = color;
        mFillDrawable = null;
    }

    public int getFillColor() { return mFillColor; }

    public void setFillAlpha(int alpha) { mFillAlpha = alpha; }

    public int getFillAlpha() { return mFillAlpha; }

    public void setFillDrawable(Drawable drawable) { mFillDrawable = drawable; }

    public Drawable getFillDrawable() { return mFillDrawable; }

    public void setDrawHighlightIndicators(boolean enabled) {
        mDrawHighlightIndicators = enabled;
        mDrawHorizontalHighlightIndicator = enabled;
    }

    public void setDrawHorizontalHighlightIndicator(boolean enabled) { mDrawHorizontalHighlightIndicator = enabled; }
}
