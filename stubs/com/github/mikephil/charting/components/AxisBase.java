// Stand-in for MPAndroidChart (not served here): an axis; keeps its drawing settings, formatter and limit
// lines, and its range: a value set by the caller, else the range of the chart's data.
package com.github.mikephil.charting.components;

import android.graphics.Color;

import com.github.mikephil.charting.formatter.IAxisValueFormatter;

import java.util.ArrayList;
import java.util.List;

public abstract class AxisBase extends ComponentBase {

    private boolean mDrawLabels = true;
    private boolean mDrawAxisLine = true;
    private boolean mDrawGridLines = true;
    private boolean mGridLinesBehindData = true;
    private int mGridColor = Color.GRAY;
    private float mGranularity = 1f;
    private boolean mGranularityEnabled;
    private int mLabelCount = 6;
    private boolean mForceLabels;
    private float mSpaceMin, mSpaceMax;
    private IAxisValueFormatter mFormatter;
    private final List<LimitLine> mLimitLines = new ArrayList<>();

    private boolean mCustomMin, mCustomMax;
    protected float mAxisMinimum = 0f;
    protected float mAxisMaximum = 0f;

    public void setDrawLabels(boolean enabled) { mDrawLabels = enabled; }

    public boolean isDrawLabelsEnabled() { return mDrawLabels; }

    public void setDrawAxisLine(boolean enabled) { mDrawAxisLine = enabled; }

    public boolean isDrawAxisLineEnabled() { return mDrawAxisLine; }

    public void setDrawGridLines(boolean enabled) { mDrawGridLines = enabled; }

    public boolean isDrawGridLinesEnabled() { return mDrawGridLines; }

    public void setDrawGridLinesBehindData(boolean behind) { mGridLinesBehindData = behind; }

    public void setGridColor(int color) { mGridColor = color; }

    public int getGridColor() { return mGridColor; }

    public void setGranularity(float granularity) {
        mGranularity = granularity;
        mGranularityEnabled = true;
    }

    public void setGranularityEnabled(boolean enabled) { mGranularityEnabled = enabled; }

    /**
     * Count is stored as given; MPAndroidChart clamps the label count to the range 2 to 25.
     */
    public void setLabelCount(int count, boolean force) {
        mLabelCount = count;
        mForceLabels = force;
    }

    public int getLabelCount() { return mLabelCount; }

    public void setSpaceMin(float space) { mSpaceMin = space; }

    public void setSpaceMax(float space) { mSpaceMax = space; }

    public void setValueFormatter(IAxisValueFormatter formatter) { mFormatter = formatter; }

    /** The label text of an axis value: the formatter's, else the value. */
    public String getFormattedLabel(float value) {
        // With no formatter this stub returns the plain float text, while MPAndroidChart falls
        // back to its default value formatter.
        return mFormatter != null ? mFormatter.getFormattedValue(value, this) : String.valueOf(value);
    }

    public void addLimitLine(LimitLine line) { mLimitLines.add(line); }

    public void removeAllLimitLines() { mLimitLines.clear(); }

    public List<LimitLine> getLimitLines() { return mLimitLines; }

    public void setAxisMinimum(float min) {
        mCustomMin = true;
        mAxisMinimum = min;
    }

    public void setAxisMaximum(float max) {
        mCustomMax = true;
        mAxisMaximum = max;
    }

    public void resetAxisMinimum() { mCustomMin = false; }

    public void resetAxisMaximum() { mCustomMax = false; }

    public float getAxisMinimum() { return mAxisMinimum; }

    public float getAxisMaximum() { return mAxisMaximum; }

    /** Takes the data range for each end the caller has not set. */
    public void calculate(float dataMin, float dataMax) {
        if (dataMin > dataMax) {            // no data
            dataMin = 0f;
            dataMax = 0f;
        }
        float min = mCustomMin ? mAxisMinimum : dataMin - mSpaceMin;
        float max = mCustomMax ? mAxisMaximum : dataMax + mSpaceMax;
        // A flat range is widened upward only, so data from 5 to 5 gives 5 to 6; MPAndroidChart
        // widens both ends by one, giving 4 to 6.
        if (max == min) max = min + 1f;
        mAxisMinimum = min;
        mAxisMaximum = max;
    }
}
