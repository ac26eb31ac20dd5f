// Stand-in for MPAndroidChart (not served here): a bar data set; holds its bars, fills and highlight settings.
package com.github.mikephil.charting.data;

import com.github.mikephil.charting.utils.Fill;

import java.util.List;

public class BarDataSet extends DataSet<BarEntry> {

    private List<Fill> mFills;
    private int mHighLightAlpha = 120;

    public BarDataSet(List<BarEntry> entries, String label) {
        super(entries, label);
    }

    public void setFills(List<Fill> fills) { mFills = fills; }

    public List<Fill> getFills() { return mFills; }

    public void setHighLightAlpha(int alpha) { mHighLightAlpha = alpha; }

    public int getHighLightAlpha() { return mHighLightAlpha; }
}
