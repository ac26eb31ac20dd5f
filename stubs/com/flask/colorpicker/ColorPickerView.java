// Stand-in for the colour picker (com.flask.colorpicker, not served here): a plain colour wheel. It draws
// `density` hue sectors round a centre swatch of the current colour; a tap on a sector picks that hue at the
// current lightness.
package com.flask.colorpicker;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * Only CIRCLE is defined here; the library's enum also offers FLOWER.
 */
public class ColorPickerView extends View {

    public enum WHEEL_TYPE { CIRCLE }

    private int mDensity = 10;
    private float mHue;
    private float mSaturation = 1f;
    private float mLightness = 1f;
    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public ColorPickerView(Context context) {
        super(context);
    }

    public ColorPickerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setDensity(int density) {
        mDensity = Math.max(2, density);
        invalidate();
    }

    public void setColor(int color) {
        float[] hsv = new float[3];
        Color.colorToHSV(color, hsv);
        mHue = hsv[0];
        mSaturation = hsv[1];
        mLightness = hsv[2];
        invalidate();
    }

    public void setLightness(float lightness) {
        mLightness = Math.max(0f, Math.min(1f, lightness));
        invalidate();
    }

    public float getLightness() { return mLightness; }

    public int getSelectedColor() {
        return Color.HSVToColor(new float[]{mHue, mSaturation, mLightness});
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int w = MeasureSpec.getSize(widthMeasureSpec);
        setMeasuredDimension(w, w);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float size = Math.min(getWidth(), getHeight());
        RectF box = new RectF(0, 0, size, size);
        float sweep = 360f / mDensity;
        mPaint.setStyle(Paint.Style.FILL);
        for (int i = 0; i < mDensity; i++) {
            mPaint.setColor(Color.HSVToColor(new float[]{i * sweep, 1f, mLightness}));
            canvas.drawArc(box, i * sweep, sweep, true, mPaint);
        }
        mPaint.setColor(getSelectedColor());
        canvas.drawCircle(size / 2, size / 2, size / 5, mPaint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getActionMasked() == MotionEvent.ACTION_UP) {
            float c = Math.min(getWidth(), getHeight()) / 2f;
            double angle = Math.toDegrees(Math.atan2(event.getY() - c, event.getX() - c));
            if (angle < 0) angle += 360;
            float sweep = 360f / mDensity;
            // A tap sets only the hue and snaps it to the start of its sector, so with density 10
            // a tap at 47° gives hue 36. It also forces full saturation, whereas the library's
            // wheel picks saturation by the tap's distance from the centre.
            mHue = (int) (angle / sweep) * sweep;
            mSaturation = 1f;
            invalidate();
            performClick();
        }
        return true;
    }

    @Override
    public boolean performClick() {
        return super.performClick();
    }
}
