// Stand-in for MPAndroidChart (not served here): a labelled list of entries that keeps its x/y range,
// finds entries by x, and holds the colour and axis it is drawn with.
package com.github.mikephil.charting.data;

import android.graphics.Color;

import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.interfaces.datasets.IDataSet;

import java.util.ArrayList;
import java.util.List;

public abstract class DataSet<T extends Entry> implements IDataSet<T> {

    public enum Rounding { UP, DOWN, CLOSEST }

    protected final List<T> mEntries;
    private String mLabel;
    private final List<Integer> mColors = new ArrayList<>();
    private YAxis.AxisDependency mAxisDependency = YAxis.AxisDependency.LEFT;
    private boolean mDrawValues = true;
    private boolean mHighlightEnabled = true;
    private int mHighLightColor = Color.rgb(255, 187, 115);

    protected float mXMin, mXMax, mYMin, mYMax;

    public DataSet(List<T> entries, String label) {
        mEntries = entries == null ? new ArrayList<T>() : entries;
        mLabel = label;
        mColors.add(Color.rgb(140, 234, 255));
        calcMinMax();
    }

    public void calcMinMax() {
        mXMin = mYMin = Float.MAX_VALUE;
        mXMax = mYMax = -Float.MAX_VALUE;
        for (T e : mEntries) {
            calcMinMax(e);
        }
    }

    private void calcMinMax(T e) {
        mXMin = Math.min(mXMin, e.getX());
        mXMax = Math.max(mXMax, e.getX());
        mYMin = Math.min(mYMin, e.getY());
        mYMax = Math.max(mYMax, e.getY());
    }

    public List<T> getEntries() { return mEntries; }

    @Override public int getEntryCount() { return mEntries.size(); }

    @Override public T getEntryForIndex(int index) { return mEntries.get(index); }

    @Override
    public boolean addEntry(T e) {
        if (e == null) return false;
        mEntries.add(e);
        calcMinMax(e);
        return true;
    }

    @Override
    public T removeFirst() {
        if (mEntries.isEmpty()) return null;
        T e = mEntries.remove(0);
        calcMinMax();
        return e;
    }

    /** Index of the entry whose x is nearest to xValue (UP/DOWN: the next one at or above/below); -1 if empty. */
    @Override
    public int getEntryIndex(float xValue, float closestToY, Rounding rounding) {
        // This linear scan checks every entry, so unlike MPAndroidChart's binary search it does
        // not need the entries sorted by x.
        int best = -1;
        float bestDist = Float.MAX_VALUE;
        for (int i = 0; i < mEntries.size(); i++) {
            T e = mEntries.get(i);
            float d = e.getX() - xValue;
            if (rounding == Rounding.UP && d < 0) continue;
            if (rounding == Rounding.DOWN && d > 0) continue;
            float dist = Math.abs(d);
            if (dist < bestDist || (dist == bestDist && best >= 0 && !Float.isNaN(closestToY)
                    && Math.abs(e.getY() - closestToY) < Math.abs(mEntries.get(best).getY() - closestToY))) {
                best = i;
                bestDist = dist;
            }
        }
        return best;
    }

    @Override public String getLabel() { return mLabel; }

    public void setLabel(String label) { mLabel = label; }

    @Override public float getXMin() { return mXMin; }

    @Override public float getXMax() { return mXMax; }

    @Override public float getYMin() { return mYMin; }

    @Override public float getYMax() { return mYMax; }

    public void setColor(int color) {
        mColors.clear();
        mColors.add(color);
    }

    @Override public int getColor() { return mColors.get(0); }

    @Override public YAxis.AxisDependency getAxisDependency() { return mAxisDependency; }

    @Override public void setAxisDependency(YAxis.AxisDependency dependency) { mAxisDependency = dependency; }

    @Override public void setDrawValues(boolean enabled) { mDrawValues = enabled; }

    public boolean isDrawValuesEnabled() { return mDrawValues; }

    @Override public void setHighlightEnabled(boolean enabled) { mHighlightEnabled = enabled; }

    @Override public boolean isHighlightEnabled() { return mHighlightEnabled; }

    public void setHighLightColor(int color) { mHighLightColor = color; }

    public int getHighLightColor() { return mHighLightColor; }
}
