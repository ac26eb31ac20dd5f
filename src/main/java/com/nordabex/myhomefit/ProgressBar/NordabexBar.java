/*
 * Draws a vertical bar that fills upward from its bottom edge in proportion to progress out of
 * max, shaded with a top-to-bottom gradient over a background fill and a stroked frame. Every
 * setter stores its value and calls invalidate(), which is overridden to rebuild all three paints
 * before requesting a redraw, so the constructor's setter calls are what create the paints onDraw
 * uses. onMeasure derives the bar's inset position and size from padding and stroke width, and
 * onDraw reads them. Configuration survives recreation through a Bundle that also wraps the
 * superclass state.
 */
package com.nordabex.myhomefit.ProgressBar;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Shader;
import android.os.Bundle;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.View;

import com.nordabex.myhomefit.R;
import com.nordabex.myhomefit.Utility.MyLog;

public class NordabexBar extends View {

    /**
     * Bundle key under which the superclass's own saved state is nested, so onRestoreInstanceState
     * can hand it back unchanged.
     */
    private static final String INSTANCE_STATE_SAVEDSTATE = "saved_state";
    private static final String INSTANCE_STATE_MAX = "max";
    private static final String INSTANCE_STATE_PROGRESS = "progress";
    private static final String INSTANCE_STATE_PROGRESSSTROKEWIDTH = "progress_stroke_width";
    private static final String INSTANCE_STATE_PROGRESSENDCOLOR = "progress_end_color";
    private static final String INSTANCE_STATE_PROGRESSBACKCOLOR = "progress_back_color";
    private static final String INSTANCE_STATE_PROGRESSFRAMECOLOR = "progress_frame_color";
    private static final String INSTANCE_STATE_PROGRESSSTROKEROUND = "progress_stroke_round";
    private static final String INSTANCE_STATE_PROGRESSSTARTCOLOR = "Progress_Start_Color";

    /**
     * Bar size and top-left offset in pixels, set only by onMeasure; before the first measure pass
     * they are 0 and onDraw draws at zero size.
     */
    private float mBarWidth = 0;
    private float mBarHeight = 0;

    private float mBarTop;
    private float mBarLeft;

    /**
     * Kept as fields and reset on each draw instead of being allocated per frame.
     */
    private Path mBarFramePath = new Path();
    private Path mBarBackgroundPath = new Path();
    private Path mBarProgressPath = new Path();

    /**
     * Replaced with new Paint objects by updateProgressPaint on every invalidate(), so anything
     * set on them outside that method, such as the gradient shader, has to be applied again in
     * onDraw.
     */
    private Paint mProgressColorPaint;
    private Paint mFrameColorPaint;
    private Paint mBackgroundColorPaint;

    private int mMax;
    private int mProgress;
    private float mProgressStrokeWidth;
    private int mProgressStartColor;
    private int mProgressEndColor;
    private int mProgressBackColor;
    private int mProgressFrameColor;
    private boolean mProgressStrokeRound;

    public NordabexBar(Context context) {
        this(context, null);
    }

    public NordabexBar(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * Each attribute falls back to a default (max 100, progress 0, 4px stroke, red-to-green
     * gradient, light gray back, gray frame, round strokes). Every setter rebuilds the paints, and
     * setProgressStrokeRound runs last, so its rebuild sees every field already set.
     */
    public NordabexBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        TypedArray a = context.getTheme().obtainStyledAttributes(attrs, R.styleable.NordabexBar, defStyleAttr, 0);

        if (a != null) {
            try {
                // Indices into the R.styleable.NordabexBar attribute array
                setMax(a.getInt(R.styleable.NordabexBar_bar_max, 100));
                setProgress(a.getInt(R.styleable.NordabexBar_bar_progress, 0));
                setProgressStrokeWidth(a.getDimension(R.styleable.NordabexBar_bar_progress_stroke_width, 4.0f));
                setProgressStartColor(a.getColor(R.styleable.NordabexBar_bar_progress_start_color, Color.RED));
                setProgressEndColor(a.getColor(R.styleable.NordabexBar_bar_progress_end_color, Color.GREEN));
                setProgressBackColor(a.getColor(R.styleable.NordabexBar_bar_progress_back_color, Color.LTGRAY));
                setProgressFrameColor(a.getColor(R.styleable.NordabexBar_bar_progress_frame_color, Color.GRAY));
                setProgressStrokeRound(a.getBoolean(R.styleable.NordabexBar_bar_progress_stroke_round, true));
            } finally {
                // Recycling in finally releases the TypedArray even when a setter throws.
                a.recycle();
            }
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {

        float xImage = mBarWidth;
        float yImage = mBarHeight;

        // Filled height in pixels; mBarHeight is a float, so the division is not truncated. With a
        // 200px bar, max 100 and progress 25 it is 200 / 100 * 25 = 50, so the fill spans y 150 to
        // 200.
        float fProgress = mBarHeight / mMax * mProgress;

        // Moves the origin to the inset bar corner, so all paths below use coordinates from (0,0)
        // to (mBarWidth, mBarHeight).
        canvas.translate(mBarLeft, mBarTop);

        // After reset the path starts at the origin, so these lineTo calls trace the full
        // rectangle and end back at (0,0); the frame paint strokes centered on that edge.
        mBarFramePath.reset();
        mBarFramePath.lineTo(0, mBarHeight );
        mBarFramePath.lineTo(mBarWidth , mBarHeight);
        mBarFramePath.lineTo(mBarWidth , 0);
        mBarFramePath.lineTo(0, 0);
        canvas.drawPath(mBarFramePath, mFrameColorPaint);


        // The background is filled after the frame, so it covers the inner half of the frame
        // stroke and only the outer half stays visible.
        mBarBackgroundPath.reset();
        mBarBackgroundPath.lineTo(0, mBarHeight);
        mBarBackgroundPath.lineTo(mBarWidth, mBarHeight);
        mBarBackgroundPath.lineTo(mBarWidth, 0);
        mBarBackgroundPath.lineTo(0, 0);
        canvas.drawPath(mBarBackgroundPath, mBackgroundColorPaint);

        // Zero or negative progress draws no fill, leaving only the background and frame.
        if (mProgress > 0) {
            // The gradient spans the whole bar height, start color at the top and end color at the
            // bottom, so a partly filled bar shows only its lower part; CLAMP holds the end colors
            // outside that range.
            mProgressColorPaint.setShader(new LinearGradient(0,0, 0, mBarHeight,mProgressStartColor, mProgressEndColor, Shader.TileMode.CLAMP));

            mBarProgressPath.reset();
            mBarProgressPath.setFillType(Path.FillType.EVEN_ODD);
            // Region from y = mBarHeight - fProgress down to the bottom edge across the full
            // width; FILL_AND_STROKE also strokes its outline, so the fill reaches half a stroke
            // width past the bar edges, over the frame.
            mBarProgressPath.moveTo(0,mBarHeight-fProgress);
            mBarProgressPath.lineTo(0, yImage);
            mBarProgressPath.lineTo(mBarWidth, yImage);
            mBarProgressPath.lineTo(xImage, yImage-fProgress);
            mBarProgressPath.lineTo(0,yImage-fProgress);
            // A drawing exception is logged through MyLog instead of propagating out of onDraw.
            try {
                canvas.drawPath(mBarProgressPath, mProgressColorPaint);
            } catch (Exception ex) {
                MyLog.error(ex.getMessage());
            }
        }

    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

        // Minimum size plus padding; getDefaultSize uses it only for an UNSPECIFIED spec and
        // otherwise returns the spec size.
        int desiredHeight = getSuggestedMinimumHeight() + getPaddingTop() + getPaddingBottom();
        int desiredWidth = getSuggestedMinimumWidth() + getPaddingLeft() + getPaddingRight();

        int desiredWidthImage = 0;
        int desiredHeightImage = 0;

        int height = getDefaultSize(desiredHeight, heightMeasureSpec);
        int width = getDefaultSize(desiredWidth, widthMeasureSpec);

        // Insets by padding plus half the stroke so centered strokes stay inside the view: a
        // 100px-wide view with 8px side padding and a 4px stroke gives left 10 and width 100 - 4 -
        // 16 = 80. This geometry is computed only here, so a later stroke width change moves the
        // inset after the next measure pass.
        mBarTop = 0 + mProgressStrokeWidth / 2.0f + getPaddingTop();
        mBarLeft = 0 + mProgressStrokeWidth / 2.0f + getPaddingLeft();
        mBarWidth = width - mProgressStrokeWidth - getPaddingLeft() - getPaddingRight();
        mBarHeight = height - mProgressStrokeWidth - getPaddingTop() - getPaddingBottom();

        // Both image terms are 0, so adding 0.5 and truncating leaves the integer sizes unchanged.
        height = (int) (height + desiredHeightImage + 0.5f);
        width = (int) (width + desiredWidthImage + 0.5f);

        // The reported size is the spec-derived size, which already includes padding.
        setMeasuredDimension(width, height);
    }

    /**
     * Rebuilding the paints from the current fields before every redraw request is how each
     * setter's new value reaches onDraw.
     */
    @Override
    public void invalidate() {
        updateProgressPaint();
        super.invalidate();
    }

    @Override
    protected void onRestoreInstanceState(Parcelable state) {
        // Only a Bundle is unpacked as this view's saved state; any other state goes straight to
        // the superclass.
        if (state instanceof Bundle) {
            Bundle bundle = (Bundle) state;
            setMax(bundle.getInt(INSTANCE_STATE_MAX));
            setProgress(bundle.getInt(INSTANCE_STATE_PROGRESS));
            setProgressStrokeWidth(bundle.getFloat(INSTANCE_STATE_PROGRESSSTROKEWIDTH));
            setProgressStartColor(bundle.getInt(INSTANCE_STATE_PROGRESSSTARTCOLOR));
            setProgressEndColor(bundle.getInt(INSTANCE_STATE_PROGRESSENDCOLOR));
            setProgressBackColor(bundle.getInt(INSTANCE_STATE_PROGRESSBACKCOLOR));
            // The round flag is assigned without its setter; the setProgressFrameColor call after
            // it still calls invalidate(), which rebuilds the paints with the restored flag.
            mProgressStrokeRound = bundle.getBoolean(INSTANCE_STATE_PROGRESSSTROKEROUND);
            setProgressFrameColor(bundle.getInt(INSTANCE_STATE_PROGRESSFRAMECOLOR));
            // The nested superclass state is restored last, taken from the key it was saved under.
            super.onRestoreInstanceState(bundle.getParcelable(INSTANCE_STATE_SAVEDSTATE));
        } else {
            super.onRestoreInstanceState(state);
        }
    }

    @Override
    protected Parcelable onSaveInstanceState() {
        // Wraps the superclass state and every configurable field in one Bundle; the keys must
        // match those read in onRestoreInstanceState.
        Bundle bundle = new Bundle();
        bundle.putParcelable(INSTANCE_STATE_SAVEDSTATE, super.onSaveInstanceState());
        bundle.putInt(INSTANCE_STATE_MAX, mMax);
        bundle.putInt(INSTANCE_STATE_PROGRESS, mProgress);
        bundle.putFloat(INSTANCE_STATE_PROGRESSSTROKEWIDTH, mProgressStrokeWidth);
        bundle.putInt(INSTANCE_STATE_PROGRESSSTARTCOLOR, mProgressStartColor);
        bundle.putInt(INSTANCE_STATE_PROGRESSENDCOLOR, mProgressEndColor);
        bundle.putInt(INSTANCE_STATE_PROGRESSBACKCOLOR, mProgressBackColor);
        bundle.putBoolean(INSTANCE_STATE_PROGRESSSTROKEROUND, mProgressStrokeRound);
        bundle.putInt(INSTANCE_STATE_PROGRESSFRAMECOLOR, mProgressFrameColor);
        return bundle;
    }

    /**
     * Max and progress are stored as given, with no range check, and are combined only in onDraw
     * as a fraction of the bar height.
     */
    public void setMax(int max) {
        mMax = max;
        invalidate();
    }

    public void setProgress(int progress) {
        mProgress = progress;
        invalidate();
    }


    /**
     * Calls invalidate(), so the new cap and join take effect with the next redraw.
     */
    public void setProgressStrokeRound(boolean progressStrokeRound) {
        mProgressStrokeRound = progressStrokeRound;
        invalidate();
    }

    public void setProgressStrokeWidth(float progressStrokeWidth) {
        mProgressStrokeWidth = progressStrokeWidth;
        invalidate();
    }

    public void setProgressStartColor(int progressStartColor) {
        mProgressStartColor = progressStartColor;
        invalidate();
    }

    public void setProgressEndColor(int progressEndColor) {
        mProgressEndColor = progressEndColor;
        invalidate();
    }

    public void setProgressBackColor(int progressBackColor) {
        mProgressBackColor = progressBackColor;
        invalidate();
    }

    public void setProgressFrameColor(int progressFrameColor) {
        mProgressFrameColor = progressFrameColor;
        invalidate();
    }

    /**
     * Builds fresh progress, frame and background paints from the current fields on each call.
     * Round mode gives round caps and joins, otherwise square caps with mitered joins, and all
     * three take the progress stroke width.
     */
    private void updateProgressPaint() {
        mProgressColorPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        // This solid end color is replaced in onDraw by the gradient shader whenever progress is
        // drawn.
        mProgressColorPaint.setColor(mProgressEndColor);
        mProgressColorPaint.setStyle(Paint.Style.FILL_AND_STROKE);

        if (mProgressStrokeRound) {
            mProgressColorPaint.setStrokeCap(Paint.Cap.ROUND);
            mProgressColorPaint.setStrokeJoin(Paint.Join.ROUND);
        } else {
            mProgressColorPaint.setStrokeCap(Paint.Cap.SQUARE);
            mProgressColorPaint.setStrokeJoin(Paint.Join.MITER);
        }
        mProgressColorPaint.setStrokeWidth(mProgressStrokeWidth);

        // The frame paint only strokes, so it draws the rectangle outline traced in onDraw.
        mFrameColorPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mFrameColorPaint.setColor(mProgressFrameColor);
        mFrameColorPaint.setStyle(Paint.Style.STROKE);

        if (mProgressStrokeRound) {
            mFrameColorPaint.setStrokeCap(Paint.Cap.ROUND);
            mFrameColorPaint.setStrokeJoin(Paint.Join.ROUND);
        } else {
            mFrameColorPaint.setStrokeCap(Paint.Cap.SQUARE);
            mFrameColorPaint.setStrokeJoin(Paint.Join.MITER);
        }
        mFrameColorPaint.setStrokeWidth(mProgressStrokeWidth);

        // The background paint only fills; its cap, join and width settings follow the same round
        // flag as the other two.
        mBackgroundColorPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mBackgroundColorPaint.setColor(mProgressBackColor);
        mBackgroundColorPaint.setStyle(Paint.Style.FILL);


        if (mProgressStrokeRound) {
            mBackgroundColorPaint.setStrokeCap(Paint.Cap.ROUND);
            mBackgroundColorPaint.setStrokeJoin(Paint.Join.ROUND);
        } else {
            mBackgroundColorPaint.setStrokeCap(Paint.Cap.SQUARE);
            mBackgroundColorPaint.setStrokeJoin(Paint.Join.MITER);
        }
        mBackgroundColorPaint.setStrokeWidth(mProgressStrokeWidth);
    }

}
