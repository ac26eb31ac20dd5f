/*
 * Turns raw touch events on a view into start, move, finish and click notifications for a
 * ScaleInterface. A down event stores the start point and reports start. Each move reports the
 * offset from that point to the horizontal and vertical callbacks with a direction flag. An up
 * event reports finished once if either offset exceeds MIN_DISTANCE, and performs a click when
 * both offsets stay under 50 pixels. downX and downY are shared by the three cases, so moves and
 * ups are always measured against the last down.
 */
package com.nordabex.myhomefit.Activity.Tools;

import android.view.MotionEvent;
import android.view.View;

import com.nordabex.myhomefit.Utility.MyLog;

public class MyScaleDetector implements View.OnTouchListener {

    private final ScaleInterface activity;
    /**
     * Pixel distance that a drag must exceed on either axis to count as finished.
     */
    private final int MIN_DISTANCE;
    private float downX, downY;

    public MyScaleDetector(ScaleInterface activity, int min_distance) {
        this.activity = activity;
        this.MIN_DISTANCE = min_distance;
    }

    private void onMovingVertical(View v, boolean down, float deltaX, float deltaY){
        activity.onScaleMovingVertical(v, down, deltaX, deltaY);
    }
    private void onMoveingHorizontal(View v , boolean down , float deltaX, float deltaY){
        activity.onScaleMovingHorizontal(v, down, deltaX, deltaY);
    }
    private void onScaleStart(View v){
        MyLog.info("onScaleStart!");
        activity.onScaleStart(v);
    }

    private void onScaleFinished(View v){
        MyLog.info("onScaleFinished!");
        activity.onScaleFinished(v);
    }
    @Override
    public boolean onTouch(View view, MotionEvent event) {
        // Return value of the listener: true for down, for move, and for an up with a vertical
        // swipe; false for other up events and for any other action.
        boolean merke = false;
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN: {
                downX = event.getX();
                downY = event.getY();
                merke = true;
                onScaleStart(view);
                break;

            }
            case MotionEvent.ACTION_UP: {
                float upX = event.getX();
                float upY = event.getY();

                // Here the deltas are start minus end, the opposite sign of the move case.
                float deltaX = downX - upX;
                float deltaY = downY - upY;

                // swipe horizontal?
                if (Math.abs(deltaX) > MIN_DISTANCE) {
                    onScaleFinished(view);
                } else {
                    MyLog.info("Swipe was only " + Math.abs(deltaX) + " long, need at least " + MIN_DISTANCE);
                }

                // swipe vertical?
                if (Math.abs(deltaY) > MIN_DISTANCE) {
                    // top or down
                    if (Math.abs(deltaX) <= MIN_DISTANCE) {
                        // Keeps a diagonal swipe past the threshold on both axes from reporting
                        // finished twice. E.g. with MIN_DISTANCE 100, deltaX 150 and deltaY 200,
                        // the horizontal branch reports it and this test fails.
                        onScaleFinished(view);
                    }
                    merke = true;
                } else {
                    MyLog.info("Scale was only " + Math.abs(deltaY) + " long, need at least " + MIN_DISTANCE);
                    // short touch without movement counts as a click
                    if (Math.abs(deltaX) < 50 && Math.abs(deltaY) < 50) {
                        // A click requires both offsets below 50, independent of MIN_DISTANCE.
                        // E.g. with MIN_DISTANCE 100, a 70-pixel move neither finishes nor clicks.
                        view.performClick();
                    }
                }
                break;
            }
            case MotionEvent.ACTION_MOVE: {
                // Move deltas are current minus start; an axis with zero offset reports nothing.
                float deltaX = event.getX() - downX;
                float deltaY = event.getY() - downY;
                if (deltaX < 0) {
                    onMoveingHorizontal(view,false, deltaX, deltaY);
                }
                if (deltaX > 0) {
                    // A positive deltaX (rightward movement) passes true.
                    onMoveingHorizontal(view,true,  deltaX, deltaY);
                }
                if (deltaY < 0) {
                    // A negative deltaY (upward movement) passes true, the reverse of the
                    // horizontal flag convention.
                    onMovingVertical(view,true, deltaX, deltaY);
                }
                if (deltaY > 0) {
                    onMovingVertical(view,false, deltaX, deltaY);
                }
                MyLog.info("StartY: " + downX + " StartY: " + downY + " Aktuellx: " + event.getX() + " Aktuelly: " + event.getY() +
                        " deltaX Up: " + deltaX + " deltaY: " + deltaY);
                merke = true;
                break;
            }
        }
        return merke;
    }

}
