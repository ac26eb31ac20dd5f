// Stand-in for MPAndroidChart (not served here): one legend line (label, form, colour, size).
package com.github.mikephil.charting.components;

public class LegendEntry {
    public String label;
    public Legend.LegendForm form = Legend.LegendForm.SQUARE;
    public float formSize = Float.NaN;
    public int formColor;

    public LegendEntry() {
    }
}
