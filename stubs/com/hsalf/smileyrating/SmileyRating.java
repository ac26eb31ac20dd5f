// Stand-in for SmileyRating (not served here): a plain row of five rating faces (terrible .. great) with a
// title under each; a tap picks one (unless selection is disallowed) and tells the listener.
package com.hsalf.smileyrating;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.util.EnumMap;
import java.util.Map;

public class SmileyRating extends View {

    public enum Type { TERRIBLE, BAD, OKAY, GOOD, GREAT, NONE }

    public interface OnSmileySelectedListener {
        void onSmileySelected(Type type);
    }

    private static final Type[] FACES = {Type.TERRIBLE, Type.BAD, Type.OKAY, Type.GOOD, Type.GREAT};
    private static final int[] COLORS = {
            Color.rgb(220, 60, 50), Color.rgb(240, 140, 50), Color.rgb(240, 200, 60),
            Color.rgb(150, 200, 70), Color.rgb(60, 170, 80)};

    private final Map<Type, String> mTitles = new EnumMap<>(Type.class);
    private Type mSelected = Type.NONE;
    private boolean mDisallowSelection;
    private OnSmileySelectedListener mListener;
    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public SmileyRating(Context context) {
        super(context);
    }

    public SmileyRating(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SmileyRating(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /** Sets the title shown under a face; redraws at once if asked. */
    public void setTitle(Type type, String title, boolean redraw) {
        mTitles.put(type, title);
        if (redraw) invalidate();
    }

    public String getTitle(Type type) { return mTitles.get(type); }

    /** Selects a face (NONE clears); the animate flag has no effect on this plain view. */
    public void setRating(Type type, boolean animate) {
        mSelected = type == null ? Type.NONE : type;
        invalidate();
    }

    public Type getSelectedSmiley() { return mSelected; }

    public void resetSmiley() {
        mSelected = Type.NONE;
        invalidate();
    }

    public void disallowSelection(boolean disallow) { mDisallowSelection = disallow; }

    public void invalidate2() { invalidate(); }

    public void setSmileySelectedListener(OnSmileySelectedListener listener) { mListener = listener; }

    @Override
    protected void onDraw(Canvas canvas) {
        float cell = getWidth() / 5f;
        float radius = Math.min(cell, getHeight()) * 0.3f;
        float textSize = Math.max(12f, radius * 0.6f);
        mPaint.setTextAlign(Paint.Align.CENTER);
        for (int i = 0; i < FACES.length; i++) {
            float cx = cell * i + cell / 2f;
            mPaint.setColor(COLORS[i]);
            mPaint.setStyle(FACES[i] == mSelected ? Paint.Style.FILL : Paint.Style.STROKE);
            mPaint.setStrokeWidth(3f);
            // Each face is only a coloured circle, filled when selected, where the library draws
            // animated smiley faces.
            canvas.drawCircle(cx, radius + 4f, radius, mPaint);
            String title = mTitles.get(FACES[i]);
            if (title != null) {
                mPaint.setStyle(Paint.Style.FILL);
                mPaint.setColor(Color.DKGRAY);
                // a title wider than its fifth is drawn smaller, so that it fits
                mPaint.setTextSize(textSize);
                mPaint.setTextSize(Math.min(textSize, textSize * (cell - 4f) / mPaint.measureText(title)));
                canvas.drawText(title, cx, radius * 2 + 8f + textSize, mPaint);
            }
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (mDisallowSelection || !isEnabled()) return false;
        if (event.getActionMasked() == MotionEvent.ACTION_UP && getWidth() > 0) {
            // A face is chosen only on release, by which fifth of the width the finger lifted
            // over, with no sliding or animation as in the library.
            int i = Math.max(0, Math.min(4, (int) (event.getX() / (getWidth() / 5f))));
            mSelected = FACES[i];
            invalidate();
            performClick();
            if (mListener != null) mListener.onSmileySelected(mSelected);
        }
        return true;
    }

    @Override
    public boolean performClick() {
        return super.performClick();
    }
}
