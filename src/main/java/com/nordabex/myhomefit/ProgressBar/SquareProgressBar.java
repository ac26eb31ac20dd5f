/*
 * Draws a rounded-rectangle track around the view's edge and strokes part of that outline,
 * starting at the top middle and running clockwise, in proportion to progressValue out of
 * progressMax. Stroke width and corner radius are kept in dp and converted to pixels on every
 * draw, and each setter changes them or the paints and then calls invalidate().
 * composeRoundedRectPath builds the outline that both the track and the progress segment come
 * from. Optional flags add a start marker at the top middle and hide the progress once it is full.
 */
package com.nordabex.myhomefit.ProgressBar;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PathMeasure;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import com.nordabex.myhomefit.Utility.Utils;

public class SquareProgressBar extends View {

    /**
     * Both start at 0 and no constructor sets progressMax, so callers set a maximum before showing
     * progress.
     */
    private float progressValue;
    private float progressMax;
    /**
     * Stored in dp and converted with Utils.convertDpToPx when the paints are set up and on every
     * onDraw.
     */
    private float widthInDp;
    private float roundedCornersRadiusInDp;
    private boolean startline;
    private boolean clearOnHundred;


    private Paint progressBarPaint;
    private Paint startLinePaint;
    private Paint backLinePaint;

    /**
     * All three constructors apply the same defaults: 5dp stroke, 30dp corners, no start line, and
     * progress kept when full.
     */
    public SquareProgressBar(Context context) {
        super(context);
        widthInDp = 5;
        roundedCornersRadiusInDp = 30;
        startline = false;
        clearOnHundred = false;
        initializePaints(context);
    }

    public SquareProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        widthInDp = 5;
        roundedCornersRadiusInDp = 30;
        startline = false;
        clearOnHundred = false;
        initializePaints(context);
    }

    public SquareProgressBar(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        widthInDp = 5;
        roundedCornersRadiusInDp = 30;
        startline = false;
        clearOnHundred = false;
        initializePaints(context);
    }

    /**
     * The progress and track paints share the dp stroke width with square caps, while the start
     * marker uses a fixed 1px stroke; default colors come from the platform's black, dark red and
     * white resources.
     */
    private void initializePaints(Context context) {
        progressBarPaint = new Paint();
        progressBarPaint.setColor(context.getResources().getColor(android.R.color.black));
        progressBarPaint.setStrokeWidth(Utils.convertDpToPx(widthInDp, getContext()));
        progressBarPaint.setAntiAlias(true);
        progressBarPaint.setStyle(Paint.Style.STROKE);
        progressBarPaint.setStrokeCap(Paint.Cap.SQUARE);

        startLinePaint = new Paint();
        startLinePaint.setColor(context.getResources().getColor(android.R.color.holo_red_dark));
        startLinePaint.setStrokeWidth(1);
        startLinePaint.setAntiAlias(true);
        startLinePaint.setStyle(Paint.Style.STROKE);
        startLinePaint.setStrokeCap(Paint.Cap.SQUARE);

        backLinePaint = new Paint();
        backLinePaint.setColor(context.getResources().getColor(android.R.color.white));
        backLinePaint.setStrokeWidth(Utils.convertDpToPx(widthInDp, getContext()));
        backLinePaint.setAntiAlias(true);
        backLinePaint.setStyle(Paint.Style.STROKE);
        backLinePaint.setStrokeCap(Paint.Cap.SQUARE);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        float strokeWidthPx = Utils.convertDpToPx(widthInDp, getContext());
        float cornerRadiusPx = Utils.convertDpToPx(roundedCornersRadiusInDp, getContext());
        int availableWidth = getWidth();
        int availableHeight = getHeight();
        float leftCompensation = strokeWidthPx / 2;
        // The outline covers the whole view, and composeRoundedRectPath insets it by half the
        // stroke so the stroke stays inside the bounds.
        Path pathPastThisLength = composeRoundedRectPath(new RectF(0, 0, availableWidth, availableHeight), strokeWidthPx, cornerRadiusPx, cornerRadiusPx, cornerRadiusPx, cornerRadiusPx);
        canvas.drawPath(pathPastThisLength, backLinePaint);

        if (isStartline()) {
            Path originPath = new Path();
            // The x value is half the stroke plus half of width minus stroke, which equals width /
            // 2: for 200px wide and a 10px stroke, 5 + 95 = 100. The marker spans the stroke's
            // depth at the top edge.
            originPath.moveTo(leftCompensation + (availableWidth - strokeWidthPx) / 2, 0);
            originPath.lineTo(leftCompensation + (availableWidth - strokeWidthPx) / 2, strokeWidthPx);

            canvas.drawPath(originPath, startLinePaint);
        }

        // Progress is drawn unless it is zero or negative, or clearOnHundred is set and progress
        // has reached the max.
        if (!(isClearOnHundred() && progressValue >= progressMax) && !(progressValue <= 0)) {
            // The clamp writes back to the field, so after a draw getProgressValue returns at most
            // progressMax.
            if (progressValue >= progressMax) {
                progressValue = progressMax;
            }

            // forceClosed measures the closing segment too, which bridges the stroke-wide gap the
            // path leaves at the top middle between its start and end.
            PathMeasure pm = new PathMeasure(pathPastThisLength, true);
            float percentage = 100f / progressMax * progressValue;
            // The length trimmed off the outline starts at four stroke widths and drops by one
            // stroke past 12.5, 37.5 and 62.5 percent, leaving one stroke above 62.5; on a square
            // view those percentages are where the outline reaches the top-right, bottom-right and
            // bottom-left corners.
            float subtractionCompensation = strokeWidthPx * 4;
            if (percentage > 12.5f) {
                subtractionCompensation -= strokeWidthPx;
            }
            if (percentage > 37.5f) {
                subtractionCompensation -= strokeWidthPx;
            }
            if (percentage > 62.5f) {
                subtractionCompensation -= strokeWidthPx;
            }
            // Example: an 800px outline, a 10px stroke and 50 of 100 trim 20px, so pathLength is
            // 780 and the segment drawn is 390px long from the top middle.
            float pathLength = pm.getLength() - subtractionCompensation;
            float lengthToDraw = pathLength / progressMax * progressValue;
            Path pathToDraw = new Path();
            // startWithMoveTo true makes the segment begin with its own moveTo, so pathToDraw
            // holds only that stretch of the outline.
            pm.getSegment(0, lengthToDraw, pathToDraw, true);

            canvas.drawPath(pathToDraw, progressBarPaint);

            // The marker is drawn again after the progress so it stays on top of the stroked
            // segment.
            if (isStartline()) {
                Path originPath = new Path();
                originPath.moveTo(leftCompensation + (availableWidth - strokeWidthPx) / 2, 0);
                originPath.lineTo(leftCompensation + (availableWidth - strokeWidthPx) / 2, strokeWidthPx);

                canvas.drawPath(originPath, startLinePaint);
            }
        }
    }


    /**
     * Builds a closed outline inset by half of cornerWidth on every side, so a stroke of that
     * width stays inside rectF. Each corner is a quadratic curve whose control point is the sharp
     * corner, and negative radii are clamped to 0. The start and end x use rectF.right / 2, which
     * is the middle only when rectF.left is 0, as onDraw passes.
     */
    public static Path composeRoundedRectPath(RectF rectF, float cornerWidth, float radiusTopLeft, float radiusTopRight, float radiusBottomRight, float radiusBottomLeft) {
        Path path = new Path();
        if (radiusTopLeft < 0)
            radiusTopLeft = 0;
        if (radiusTopRight < 0)
            radiusTopRight = 0;
        if (radiusBottomLeft < 0)
            radiusBottomLeft = 0;
        if (radiusBottomRight < 0)
            radiusBottomRight = 0;

        // Start at top middle
        path.moveTo(rectF.right / 2 + (cornerWidth / 2), rectF.top + (cornerWidth / 2));
        // Line to top-right corner
        path.lineTo(rectF.right - (cornerWidth / 2) - radiusTopRight, rectF.top + (cornerWidth / 2));
        // Top-right corner
        path.quadTo(rectF.right - (cornerWidth / 2), rectF.top + (cornerWidth / 2),
                rectF.right - (cornerWidth / 2), rectF.top + (cornerWidth / 2) + radiusTopRight);
        // Line to bottom-right corner
        path.lineTo(rectF.right - (cornerWidth / 2), rectF.bottom - (cornerWidth / 2) - radiusBottomRight);
        // Bottom-right corner
        path.quadTo(rectF.right - (cornerWidth / 2), rectF.bottom - (cornerWidth / 2),
                rectF.right - (cornerWidth / 2) - radiusBottomRight, rectF.bottom - (cornerWidth / 2));
        // Line to bottom-left corner
        path.lineTo(rectF.left + (cornerWidth / 2) + radiusBottomLeft, rectF.bottom - (cornerWidth / 2));
        // Bottom-left corner
        path.quadTo(rectF.left + (cornerWidth / 2), rectF.bottom - (cornerWidth / 2),
                rectF.left + (cornerWidth / 2), rectF.bottom - (cornerWidth / 2) - radiusBottomLeft);
        // Line to top-left corner
        path.lineTo(rectF.left + (cornerWidth / 2), rectF.top + (cornerWidth / 2) + radiusTopLeft);
        // Top-left corner
        path.quadTo(rectF.left + (cornerWidth / 2), rectF.top + (cornerWidth / 2),
                rectF.left + (cornerWidth / 2) + radiusTopLeft, rectF.top + (cornerWidth / 2));
        // Line back to top middle
        path.lineTo(rectF.right / 2 - (cornerWidth / 2), rectF.top + (cornerWidth / 2));

        // close() joins the end, half a stroke left of the middle, to the start, half a stroke
        // right of it.
        path.close();
        return path;
    }

    public float getProgressValue() {
        return progressValue;
    }

    /**
     * Values above progressMax are not rejected here; onDraw clamps them.
     */
    public void setProgressValue(float progressValue) {
        this.progressValue = progressValue;
        invalidate();
    }

    public float getProgressMax() {
        return progressMax;
    }

    public void setProgressMax(float progressMax) {
        this.progressMax = progressMax;
        invalidate();
    }

    public void setProgressColor(int color) {
        progressBarPaint.setColor(color);
        invalidate();
    }

    public void setBackLineColor(int color) {
        backLinePaint.setColor(color);
        invalidate();
    }

    /**
     * Ignored when percent is 0.1 or less or the view has no width yet. Example: 400px wide at 2.5
     * percent gives round(4 * 2.5) = 10px. The pixels are stored back as dp because onDraw
     * recomputes the outline from widthInDp, which keeps it in step with the paint widths.
     */
    public void setStrokeWidthInPercentFromParentWidth(float percent) {
        if (percent > 0.1f && getWidth() > 0) {
            int pixels = Math.round(getWidth() / 100f * percent);
            widthInDp = Utils.convertPxToDp(pixels, getContext());
            progressBarPaint.setStrokeWidth(pixels);
            backLinePaint.setStrokeWidth(pixels);
            invalidate();
        }
    }

    /**
     * Updates both stroked paints; the start marker keeps its 1px width.
     */
    public void setStrokeWidthInDp(float widthInDp) {
        this.widthInDp = widthInDp;
        progressBarPaint.setStrokeWidth(Utils.convertDpToPx(widthInDp, getContext()));
        backLinePaint.setStrokeWidth(Utils.convertDpToPx(this.widthInDp, getContext()));
        invalidate();
    }

    /**
     * Same guard and pixel rule as the stroke-width variant; only the dp radius is stored because
     * onDraw converts it on each draw.
     */
    public void setRoundedCornersRadiusInPercentFromParentWidth(float percent) {
        if (percent > 0.1f && getWidth() > 0) {
            int pixels = Math.round(getWidth() / 100f * percent);
            roundedCornersRadiusInDp = Utils.convertPxToDp(pixels, getContext());
            invalidate();
        }
    }

    public void setRoundedCornersRadiusInDp(float roundedCornersRadiusInDp) {
        this.roundedCornersRadiusInDp = roundedCornersRadiusInDp;
        invalidate();
    }

    public boolean isStartline() {
        return startline;
    }

    public void setStartline(boolean startline) {
        this.startline = startline;
        invalidate();
    }

    /**
     * When set, progress at or above the max hides the progress segment, leaving the track and any
     * start marker.
     */
    public void setClearOnHundred(boolean clearOnHundred) {
        this.clearOnHundred = clearOnHundred;
        invalidate();
    }

    public boolean isClearOnHundred() {
        return clearOnHundred;
    }
}
