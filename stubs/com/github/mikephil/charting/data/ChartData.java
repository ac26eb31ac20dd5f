// Stand-in for MPAndroidChart (not served here): the data sets of one chart, with their joint x/y range.
package com.github.mikephil.charting.data;

import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.interfaces.datasets.IDataSet;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public abstract class ChartData<T extends IDataSet<? extends Entry>> {

    protected List<T> mDataSets;

    public ChartData() {
        mDataSets = new ArrayList<>();
    }

    @SafeVarargs
    public ChartData(T... dataSets) {
        mDataSets = new ArrayList<>(Arrays.asList(dataSets));
    }

    public ChartData(List<T> dataSets) {
        mDataSets = dataSets == null ? new ArrayList<T>() : dataSets;
    }

    public List<T> getDataSets() { return mDataSets; }

    public int getDataSetCount() { return getDataSets().size(); }

    public T getDataSetByIndex(int index) {
        List<T> sets = getDataSets();
        return index < 0 || index >= sets.size() ? null : sets.get(index);
    }

    public T getDataSetByLabel(String label, boolean ignoreCase) {
        for (T set : getDataSets()) {
            if (ignoreCase ? label.equalsIgnoreCase(set.getLabel()) : label.equals(set.getLabel())) return set;
        }
        return null;
    }

    public int getIndexOfDataSet(IDataSet<? extends Entry> dataSet) {
        return getDataSets().indexOf(dataSet);
    }

    public void addDataSet(T dataSet) {
        if (dataSet != null) mDataSets.add(dataSet);
    }

    /** Adds the entry to the data set at that index. */
    @SuppressWarnings("unchecked")
    public void addEntry(Entry e, int dataSetIndex) {
        T set = getDataSetByIndex(dataSetIndex);
        if (set != null) ((IDataSet<Entry>) set).addEntry(e);
    }

    public int getEntryCount() {
        int count = 0;
        for (T set : getDataSets()) count += set.getEntryCount();
        return count;
    }

    /** First colour of each data set, in order. */
    public int[] getColors() {
        // MPAndroidChart returns every colour of every data set here, not one colour per set.
        List<T> sets = getDataSets();
        int[] colors = new int[sets.size()];
        for (int i = 0; i < colors.length; i++) colors[i] = sets.get(i).getColor();
        return colors;
    }

    public float getXMin() {
        float min = Float.MAX_VALUE;
        for (T set : getDataSets()) if (set.getEntryCount() > 0) min = Math.min(min, set.getXMin());
        return min;
    }

    public float getXMax() {
        float max = -Float.MAX_VALUE;
        for (T set : getDataSets()) if (set.getEntryCount() > 0) max = Math.max(max, set.getXMax());
        return max;
    }

    /**
     * Only sets on the given axis count, and null counts all of them. With no set on that axis the
     * result stays Float.MAX_VALUE, where MPAndroidChart falls back to the other axis's minimum.
     */
    public float getYMin(YAxis.AxisDependency axis) {
        float min = Float.MAX_VALUE;
        for (T set : getDataSets())
            if (set.getEntryCount() > 0 && (axis == null || set.getAxisDependency() == axis)) min = Math.min(min, set.getYMin());
        return min;
    }

    public float getYMax(YAxis.AxisDependency axis) {
        float max = -Float.MAX_VALUE;
        for (T set : getDataSets())
            if (set.getEntryCount() > 0 && (axis == null || set.getAxisDependency() == axis)) max = Math.max(max, set.getYMax());
        return max;
    }

    public void setDrawValues(boolean enabled) {
        for (T set : getDataSets()) set.setDrawValues(enabled);
    }

    public void setHighlightEnabled(boolean enabled) {
        for (T set : getDataSets()) set.setHighlightEnabled(enabled);
    }
}
