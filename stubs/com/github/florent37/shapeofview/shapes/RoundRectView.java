// Stand-in for ShapeOfView (not served here): a FrameLayout whose content is clipped to a rectangle with
// four corner radii, with an optional border line.
package com.github.florent37.shapeofview.shapes;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class RoundRectView extends FrameLayout {

    private float mTopLeft, mTopRight, mBottomRight, mBottomLeft;
    private int mBorderColor = Color.TRANSPARENT;
    private final Path mPath = new Path();
    private final Paint mBorderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public RoundRectView(Context context) {
        this(context, null);
    }

    public RoundRectView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * Corner radii and the border colour given as XML attributes are not read, so only the setters
     * set them, whereas the library reads them from the layout.
     */
    public RoundRectView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setWillNotDraw(false);
        mBorderPaint.setStyle(Paint.Style.STROKE);
        // The border width is fixed at one density pixel; the library lets it be set.
        mBorderPaint.setStrokeWidth(getResources().getDisplayMetrics().density);
    }

    public void setTopLeftRadius(float r) { mTopLeft = r; invalidate(); }

    public void setTopRightRadius(float r) { mTopRight = r; invalidate(); }

    public void setBottomRightRadius(float r) { mBottomRight = r; invalidate(); }

    public void setBottomLeftRadius(float r) { mBottomLeft = r; invalidate(); }

    public void setBorderColor(int color) { mBorderColor = color; invalidate(); }

    public int getBorderColor() { return mBorderColor; }

    private Path shape() {
        mPath.reset();
        mPath.addRoundRect(new RectF(0, 0, getWidth(), getHeight()),
                new float[]{mTopLeft, mTopLeft, mTopRight, mTopRight, mBottomRight, mBottomRight, mBottomLeft, mBottomLeft},
                Path.Direction.CW);
        return mPath;
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        int save = canvas.save();
        canvas.clipPath(shape());
        super.dispatchDraw(canvas);
        canvas.restoreToCount(save);
        if (Color.alpha(mBorderColor) != 0) {
            mBorderPaint.setColor(mBorderColor);
            canvas.drawPath(shape(), mBorderPaint);
        }
    }
}
