// Stand-in for MPAndroidChart (not served here): a plain chart view. It holds its data, axes, legend and
// description with their settings, works out the axis ranges from the data, draws the data sets as plain
// lines/bars/points, and reports a tap to the gesture listener and the nearest value to the value listener.
// No zoom or drag: the view window calls only keep the requested range.
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.github.mikephil.charting.components.Description;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.BarDataSet;
import com.github.mikephil.charting.data.ChartData;
import com.github.mikephil.charting.data.DataSet;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.highlight.Highlight;
import com.github.mikephil.charting.interfaces.datasets.IDataSet;
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;
import com.github.mikephil.charting.listener.ChartTouchListener;
import com.github.mikephil.charting.listener.OnChartGestureListener;
import com.github.mikephil.charting.listener.OnChartValueSelectedListener;

import java.util.List;

public abstract class Chart<T extends ChartData<? extends IDataSet<? extends Entry>>> extends View {

    protected T mData;
    private final XAxis mXAxis = new XAxis();
    private final YAxis mAxisLeft = new YAxis(YAxis.AxisDependency.LEFT);
    private final YAxis mAxisRight = new YAxis(YAxis.AxisDependency.RIGHT);
    private final Legend mLegend = new Legend();
    private Description mDescription = new Description();
    private String mNoDataText = "No chart data available.";
    private OnChartValueSelectedListener mSelectionListener;
    private OnChartGestureListener mGestureListener;
    private Highlight mHighlight;

    private boolean mTouchEnabled = true;
    private boolean mDragEnabled = true;
    private boolean mScaleXEnabled = true;
    private boolean mScaleYEnabled = true;
    private boolean mPinchZoom;
    private boolean mDoubleTapToZoom = true;
    private boolean mHighlightPerTap = true;
    private boolean mHighlightPerDrag = true;
    private boolean mDrawGridBackground;
    private int mGridBackgroundColor = Color.rgb(240, 240, 240);
    private int mBorderColor = Color.BLACK;
    private float mDragDeceleration = 0.9f;
    private float mMaxHighlightDistance = 500f;
    private float[] mViewPortOffsets;

    /** Visible x window: range limits and its lowest x. */
    private float mVisibleXRangeMin = 0f;
    private float mVisibleXRangeMax = Float.MAX_VALUE;
    private float mLowestVisibleX = Float.NaN;

    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public Chart(Context context) {
        super(context);
    }

    public Chart(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public Chart(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setData(T data) {
        mData = data;
        mHighlight = null;
        notifyDataSetChanged();
    }

    public T getData() { return mData; }

    public void clear() {
        mData = null;
        mHighlight = null;
        invalidate();
    }

    /** Works the axis ranges out again from the data. */
    public void notifyDataSetChanged() {
        if (mData != null) {
            mXAxis.calculate(mData.getXMin(), mData.getXMax());
            mAxisLeft.calculate(mData.getYMin(YAxis.AxisDependency.LEFT), mData.getYMax(YAxis.AxisDependency.LEFT));
            mAxisRight.calculate(mData.getYMin(YAxis.AxisDependency.RIGHT), mData.getYMax(YAxis.AxisDependency.RIGHT));
        }
        invalidate();
    }

    public XAxis getXAxis() { return mXAxis; }

    public YAxis getAxisLeft() { return mAxisLeft; }

    public YAxis getAxisRight() { return mAxisRight; }

    public YAxis getAxis(YAxis.AxisDependency axis) {
        return axis == YAxis.AxisDependency.LEFT ? mAxisLeft : mAxisRight;
    }

    public Legend getLegend() { return mLegend; }

    public Description getDescription() { return mDescription; }

    public void setDescription(Description description) { mDescription = description; }

    public void setNoDataText(String text) { mNoDataText = text; }

    public void setOnChartValueSelectedListener(OnChartValueSelectedListener l) { mSelectionListener = l; }

    public void setOnChartGestureListener(OnChartGestureListener l) { mGestureListener = l; }

    public void setTouchEnabled(boolean enabled) { mTouchEnabled = enabled; }

    public void setDragEnabled(boolean enabled) { mDragEnabled = enabled; }

    public void setScaleEnabled(boolean enabled) {
        mScaleXEnabled = enabled;
        mScaleYEnabled = enabled;
    }

    public void setScaleYEnabled(boolean enabled) { mScaleYEnabled = enabled; }

    public void setPinchZoom(boolean enabled) { mPinchZoom = enabled; }

    public void setDoubleTapToZoomEnabled(boolean enabled) { mDoubleTapToZoom = enabled; }

    public void setHighlightPerTapEnabled(boolean enabled) { mHighlightPerTap = enabled; }

    public void setHighlightPerDragEnabled(boolean enabled) { mHighlightPerDrag = enabled; }

    public void setDrawGridBackground(boolean enabled) { mDrawGridBackground = enabled; }

    public void setGridBackgroundColor(int color) { mGridBackgroundColor = color; }

    public void setBorderColor(int color) { mBorderColor = color; }

    public void setDragDecelerationFrictionCoef(float coef) { mDragDeceleration = coef; }

    public void setMaxHighlightDistance(float distance) { mMaxHighlightDistance = distance; }

    public void setHardwareAccelerationEnabled(boolean enabled) {
        setLayerType(enabled ? LAYER_TYPE_HARDWARE : LAYER_TYPE_SOFTWARE, null);
    }

    public void setViewPortOffsets(float left, float top, float right, float bottom) {
        mViewPortOffsets = new float[]{left, top, right, bottom};
        invalidate();
    }

    public float getXChartMax() { return mXAxis.getAxisMaximum(); }

    public float getXChartMin() { return mXAxis.getAxisMinimum(); }

    public float getXRange() { return getXChartMax() - getXChartMin(); }

    public void setVisibleXRangeMaximum(float range) {
        mVisibleXRangeMax = range;
        invalidate();
    }

    public void setVisibleXRangeMinimum(float range) {
        mVisibleXRangeMin = range;
        invalidate();
    }

    /** Lets the visible window start at x. */
    public void moveViewToX(float xValue) {
        mLowestVisibleX = xValue;
        invalidate();
    }

    public void moveViewToAnimated(float xValue, float yValue, YAxis.AxisDependency axis, long duration) {
        // Jumps at once: yValue, axis and duration are ignored, whereas the library scrolls there
        // with an animation lasting duration milliseconds.
        moveViewToX(xValue);
    }

    /** Centres the visible window on x; the scale factors are not used by this plain view. */
    public void zoomAndCenterAnimated(float scaleX, float scaleY, float xValue, float yValue,
                                      YAxis.AxisDependency axis, long duration) {
        // No animation here either: the move is immediate, and yValue, axis and duration are
        // dropped.
        moveViewToX(xValue - visibleRange() / 2f);
    }

    public void fitScreen() {
        mLowestVisibleX = Float.NaN;
        mVisibleXRangeMax = Float.MAX_VALUE;
        mVisibleXRangeMin = 0f;
        invalidate();
    }

    public Highlight[] getHighlighted() {
        return mHighlight == null ? null : new Highlight[]{mHighlight};
    }

    public void highlightValue(float x, int dataSetIndex) {
        highlightValue(x, dataSetIndex, true);
    }

    public void highlightValue(float x, int dataSetIndex, boolean callListener) {
        highlightValue(dataSetIndex < 0 ? null : new Highlight(x, dataSetIndex, -1), callListener);
    }

    /** Selects the value (null unselects) and, if asked, tells the value listener. */
    public void highlightValue(Highlight highlight, boolean callListener) {
        Entry e = highlight == null ? null : getEntryForHighlight(highlight);
        mHighlight = e == null ? null : highlight;
        if (callListener && mSelectionListener != null) {
            if (mHighlight == null) mSelectionListener.onNothingSelected();
            else mSelectionListener.onValueSelected(e, mHighlight);
        }
        invalidate();
    }

    private Entry getEntryForHighlight(Highlight h) {
        if (mData == null) return null;
        IDataSet<? extends Entry> set = mData.getDataSetByIndex(h.getDataSetIndex());
        if (set == null) return null;
        int i = set.getEntryIndex(h.getX(), h.getY(), DataSet.Rounding.CLOSEST);
        return i < 0 ? null : set.getEntryForIndex(i);
    }

    // ---- plain drawing ----

    private float visibleRange() {
        float range = Math.min(getXRange(), mVisibleXRangeMax);
        return Math.max(range, Math.min(mVisibleXRangeMin, getXRange()));
    }

    private float lowestVisibleX() {
        float low = Float.isNaN(mLowestVisibleX) ? getXChartMin() : mLowestVisibleX;
        return Math.max(getXChartMin(), Math.min(low, getXChartMax() - visibleRange()));
    }

    private float left() { return mViewPortOffsets != null ? mViewPortOffsets[0] : getPaddingLeft(); }

    private float top() { return mViewPortOffsets != null ? mViewPortOffsets[1] : getPaddingTop(); }

    private float right() { return getWidth() - (mViewPortOffsets != null ? mViewPortOffsets[2] : getPaddingRight()); }

    private float bottom() { return getHeight() - (mViewPortOffsets != null ? mViewPortOffsets[3] : getPaddingBottom()); }

    private float px(float x) {
        float range = visibleRange();
        return left() + (range <= 0 ? 0 : (x - lowestVisibleX()) / range * (right() - left()));
    }

    private float py(float y, YAxis axis) {
        float range = axis.getAxisMaximum() - axis.getAxisMinimum();
        return bottom() - (range <= 0 ? 0 : (y - axis.getAxisMinimum()) / range * (bottom() - top()));
    }

    private float xValueAt(float pixel) {
        return lowestVisibleX() + (pixel - left()) / Math.max(1f, right() - left()) * visibleRange();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        mPaint.setStyle(Paint.Style.FILL);
        if (mDrawGridBackground) {
            mPaint.setColor(mGridBackgroundColor);
            canvas.drawRect(left(), top(), right(), bottom(), mPaint);
        }
        // Data with no entries also shows the no-data text here, while the library shows that text
        // only when no data object is set.
        if (mData == null || mData.getEntryCount() == 0) {
            mPaint.setColor(Color.rgb(247, 189, 51));
            mPaint.setTextSize(30f);
            mPaint.setTextAlign(Paint.Align.CENTER);
            canvas.drawText(mNoDataText, getWidth() / 2f, getHeight() / 2f, mPaint);
            return;
        }
        if (mDescription.isEnabled() && !mDescription.getText().isEmpty()) {
            mPaint.setColor(mDescription.getTextColor());
            mPaint.setTextSize(mDescription.getTextSize() * 2);
            mPaint.setTextAlign(Paint.Align.RIGHT);
            canvas.drawText(mDescription.getText(), right(), bottom(), mPaint);
        }
        // Only the entries are drawn. The library draws axis lines, labels, grid lines, the legend
        // and value texts from the settings held here; none of them appear.
        float barWidth = getBarWidth();
        for (IDataSet<? extends Entry> set : mData.getDataSets()) {
            YAxis axis = getAxis(set.getAxisDependency());
            mPaint.setColor(set.getColor());
            float lastX = Float.NaN, lastY = Float.NaN;
            for (int i = 0; i < set.getEntryCount(); i++) {
                Entry e = set.getEntryForIndex(i);
                float x = px(e.getX()), y = py(e.getY(), axis);
                if (set instanceof BarDataSet) {
                    mPaint.setStyle(Paint.Style.FILL);
                    float half = (px(e.getX() + barWidth / 2f) - px(e.getX() - barWidth / 2f)) / 2f;
                    canvas.drawRect(x - half, y, x + half, py(Math.max(0f, axis.getAxisMinimum()), axis), mPaint);
                } else if (set instanceof ILineDataSet) {
                    mPaint.setStyle(Paint.Style.STROKE);
                    // The stroke is fixed at 3 px. The set's own line width, circles and fill,
                    // which the library draws, are not used.
                    mPaint.setStrokeWidth(3f);
                    if (!Float.isNaN(lastX)) canvas.drawLine(lastX, lastY, x, y, mPaint);
                } else {
                    mPaint.setStyle(Paint.Style.FILL);
                    canvas.drawCircle(x, y, 4f, mPaint);
                }
                lastX = x;
                lastY = y;
            }
        }
        if (mHighlight != null) {
            mPaint.setColor(Color.rgb(255, 187, 115));
            mPaint.setStrokeWidth(2f);
            canvas.drawLine(px(mHighlight.getX()), top(), px(mHighlight.getX()), bottom(), mPaint);
        }
    }

    /** Width of a bar in x units (only combined charts have bars). */
    protected float getBarWidth() { return 0.85f; }

    /** A tap tells the gesture listener and, if enabled, selects the value nearest to the tapped x. */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!mTouchEnabled) return false;
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
            if (mGestureListener != null) mGestureListener.onChartGestureStart(event, ChartTouchListener.ChartGesture.NONE);
            return true;
        }
        if (event.getActionMasked() == MotionEvent.ACTION_UP) {
            if (mGestureListener != null) mGestureListener.onChartSingleTapped(event);
            // A second tap on the value already highlighted selects it again, whereas the library
            // clears the highlight in that case.
            if (mHighlightPerTap && mData != null) highlightValue(nearestHighlight(xValueAt(event.getX())), true);
            if (mGestureListener != null) mGestureListener.onChartGestureEnd(event, ChartTouchListener.ChartGesture.SINGLE_TAP);
            performClick();
            return true;
        }
        return true;
    }

    @Override
    public boolean performClick() {
        return super.performClick();
    }

    /**
     * The entry with the nearest x is chosen however far the tap lies from it.
     * mMaxHighlightDistance is never read here, while the library ignores taps that are farther
     * than that distance from any value.
     */
    private Highlight nearestHighlight(float xValue) {
        List<? extends IDataSet<? extends Entry>> sets = mData.getDataSets();
        Highlight best = null;
        float bestDist = Float.MAX_VALUE;
        for (int s = 0; s < sets.size(); s++) {
            IDataSet<? extends Entry> set = sets.get(s);
            if (!set.isHighlightEnabled()) continue;
            int i = set.getEntryIndex(xValue, Float.NaN, DataSet.Rounding.CLOSEST);
            if (i < 0) continue;
            Entry e = set.getEntryForIndex(i);
            float dist = Math.abs(e.getX() - xValue);
            if (dist < bestDist) {
                bestDist = dist;
                best = new Highlight(e.getX(), e.getY(), s, -1);
            }
        }
        return best;
    }
}
