// Stand-in for MPAndroidChart (not served here): a scatter data set (points with a shape and size).
package com.github.mikephil.charting.data;

import com.github.mikephil.charting.charts.ScatterChart;
import com.github.mikephil.charting.interfaces.datasets.IScatterDataSet;

import java.util.List;

public class ScatterDataSet extends DataSet<Entry> implements IScatterDataSet {

    private ScatterChart.ScatterShape mShape = ScatterChart.ScatterShape.SQUARE;
    private float mShapeSize = 15f;

    public ScatterDataSet(List<Entry> entries, String label) {
        super(entries, label);
    }

    public void setScatterShape(ScatterChart.ScatterShape shape) { mShape = shape; }

    public ScatterChart.ScatterShape getScatterShape() { return mShape; }

    public void setScatterShapeSize(float size) { mShapeSize = size; }

    @Override public float getScatterShapeSize() { return mShapeSize; }
}
