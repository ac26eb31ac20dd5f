// Stand-in for MPAndroidChart (not served here): names the touch gestures a chart reports.
package com.github.mikephil.charting.listener;

public abstract class ChartTouchListener {
    public enum ChartGesture { NONE, SINGLE_TAP }
}
