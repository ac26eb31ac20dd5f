// Stand-in for MPAndroidChart (not served here): a y axis (left or right) and where its labels go.
package com.github.mikephil.charting.components;

/**
 * Unlike MPAndroidChart, the inherited AxisBase calculate is kept, so the range gets no default
 * 10% space at the top and bottom.
 */
public class YAxis extends AxisBase {

    public enum AxisDependency { LEFT, RIGHT }

    public enum YAxisLabelPosition { OUTSIDE_CHART, INSIDE_CHART }

    private final AxisDependency mDependency;
    private YAxisLabelPosition mPosition = YAxisLabelPosition.OUTSIDE_CHART;
    private boolean mDrawTopYLabelEntry = true;
    private boolean mDrawZeroLine;

    public YAxis(AxisDependency dependency) {
        mDependency = dependency;
    }

    public AxisDependency getAxisDependency() { return mDependency; }

    public void setPosition(YAxisLabelPosition position) { mPosition = position; }

    public YAxisLabelPosition getLabelPosition() { return mPosition; }

    public void setDrawTopYLabelEntry(boolean enabled) { mDrawTopYLabelEntry = enabled; }

    public void setDrawZeroLine(boolean enabled) { mDrawZeroLine = enabled; }
}
