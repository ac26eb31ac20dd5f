// Stand-in for MPAndroidChart (not served here): the chart legend; keeps its entries and layout settings.
package com.github.mikephil.charting.components;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class Legend extends ComponentBase {

    public enum LegendForm { NONE, SQUARE, CIRCLE, LINE }

    public enum LegendHorizontalAlignment { LEFT, CENTER, RIGHT }

    public enum LegendVerticalAlignment { TOP, CENTER, BOTTOM }

    public enum LegendOrientation { HORIZONTAL, VERTICAL }

    private final List<LegendEntry> mCustom = new ArrayList<>();
    private LegendForm mForm = LegendForm.SQUARE;
    private float mFormSize = 8f;
    private LegendHorizontalAlignment mHorizontal = LegendHorizontalAlignment.LEFT;
    private LegendVerticalAlignment mVertical = LegendVerticalAlignment.BOTTOM;
    private LegendOrientation mOrientation = LegendOrientation.HORIZONTAL;
    private boolean mDrawInside;
    private boolean mWordWrap;
    private float mXEntrySpace = 6f;
    private float mYEntrySpace = 0f;

    public void setCustom(LegendEntry[] entries) {
        setCustom(Arrays.asList(entries));
    }

    public void setCustom(List<LegendEntry> entries) {
        mCustom.clear();
        mCustom.addAll(entries);
    }

    /**
     * Returns only the entries passed to setCustom, and is empty until then; MPAndroidChart builds
     * the legend from the chart's data sets unless custom entries are set.
     */
    public List<LegendEntry> getEntries() { return mCustom; }

    public void setForm(LegendForm form) { mForm = form; }

    public LegendForm getForm() { return mForm; }

    public void setFormSize(float size) { mFormSize = size; }

    public float getFormSize() { return mFormSize; }

    public void setHorizontalAlignment(LegendHorizontalAlignment a) { mHorizontal = a; }

    public void setVerticalAlignment(LegendVerticalAlignment a) { mVertical = a; }

    public void setOrientation(LegendOrientation o) { mOrientation = o; }

    public void setDrawInside(boolean inside) { mDrawInside = inside; }

    public void setWordWrapEnabled(boolean enabled) { mWordWrap = enabled; }

    public void setXEntrySpace(float space) { mXEntrySpace = space; }

    public void setYEntrySpace(float space) { mYEntrySpace = space; }
}
