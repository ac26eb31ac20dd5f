// Stand-in for ColorSeekBar (not served here): a plain slider over a colour bar. The position runs
// 0..maxPosition; the colour seeds come from an array resource; dragging moves the thumb and tells the
// listener (position, alpha position, colour at that position).
package com.rtugeek.android.colorseekbar;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

public class ColorSeekBar extends View {

    public interface OnColorChangeListener {
        void onColorChangeListener(int colorBarPosition, int alphaBarPosition, int color);
    }

    private int[] mColorSeeds = {Color.BLACK, Color.WHITE};
    private int mMaxPosition = 100;
    private int mPosition;
    private int mThumbColor = Color.DKGRAY;
    private OnColorChangeListener mListener;
    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public ColorSeekBar(Context context) {
        super(context);
    }

    public ColorSeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ColorSeekBar(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /** Reads the bar colours from an array resource (colours or colour references). */
    public void setColorSeeds(int arrayResId) {
        TypedArray a = getResources().obtainTypedArray(arrayResId);
        int[] colors = new int[a.length()];
        for (int i = 0; i < colors.length; i++) colors[i] = a.getColor(i, Color.BLACK);
        a.recycle();
        if (colors.length == 1) colors = new int[]{colors[0], colors[0]};
        if (colors.length > 0) mColorSeeds = colors;
        invalidate();
    }

    public void setMaxPosition(int max) {
        mMaxPosition = Math.max(1, max);
        mPosition = Math.min(mPosition, mMaxPosition);
        invalidate();
    }

    public int getMaxPosition() { return mMaxPosition; }

    public void setColorBarPosition(int position) {
        mPosition = Math.max(0, Math.min(mMaxPosition, position));
        invalidate();
        // The alpha position is always reported as 0 because this stub has no alpha bar, unlike
        // the library's ColorSeekBar, which passes the position of its own alpha bar.
        if (mListener != null) mListener.onColorChangeListener(mPosition, 0, getColor());
    }

    public int getColorBarPosition() { return mPosition; }

    /** Colour of the thumb. */
    public void setColor(int color) {
        mThumbColor = color;
        invalidate();
    }

    /** The bar colour at the current position. */
    public int getColor() {
        float f = mPosition / (float) mMaxPosition * (mColorSeeds.length - 1);
        int i = Math.min((int) f, mColorSeeds.length - 2);
        float t = f - i;
        int a = mColorSeeds[i], b = mColorSeeds[i + 1];
        return Color.rgb((int) (Color.red(a) + (Color.red(b) - Color.red(a)) * t),
                (int) (Color.green(a) + (Color.green(b) - Color.green(a)) * t),
                (int) (Color.blue(a) + (Color.blue(b) - Color.blue(a)) * t));
    }

    public void setOnColorChangeListener(OnColorChangeListener listener) { mListener = listener; }

    private float barLeft() { return getHeight() / 2f; }

    private float barRight() { return getWidth() - getHeight() / 2f; }

    @Override
    protected void onDraw(Canvas canvas) {
        float cy = getHeight() / 2f;
        mPaint.setShader(new LinearGradient(barLeft(), 0, barRight(), 0, mColorSeeds, null, Shader.TileMode.CLAMP));
        mPaint.setStyle(Paint.Style.FILL);
        canvas.drawRect(barLeft(), cy - getHeight() / 8f, barRight(), cy + getHeight() / 8f, mPaint);
        mPaint.setShader(null);
        mPaint.setColor(mThumbColor);
        float x = barLeft() + (barRight() - barLeft()) * mPosition / mMaxPosition;
        canvas.drawCircle(x, cy, getHeight() / 3f, mPaint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled()) return false;
        float width = Math.max(1f, barRight() - barLeft());
        int pos = Math.round((event.getX() - barLeft()) / width * mMaxPosition);
        if (pos != mPosition || event.getActionMasked() == MotionEvent.ACTION_DOWN) setColorBarPosition(pos);
        if (event.getActionMasked() == MotionEvent.ACTION_UP) performClick();
        return true;
    }

    @Override
    public boolean performClick() {
        return super.performClick();
    }
}
