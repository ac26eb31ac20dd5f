/*
 * Detects fling gestures through a GestureDetector and maps them to four swipe methods that do
 * nothing unless a subclass overrides them. Each touch event goes straight to the detector, and
 * onTouch returns its answer. The inner listener claims ACTION_DOWN so the rest of the gesture
 * keeps arriving. onFling then picks the dominant axis and checks distance and speed against
 * system-scaled limits from ViewConfiguration.
 */
package com.nordabex.myhomefit.Activity.Tools;

import android.content.Context;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

public class OnSwipeListener implements View.OnTouchListener {

    private GestureDetector gestureDetector;

    public OnSwipeListener(Context context) {
        gestureDetector = new GestureDetector(context, new OnSwipeGestureListener(context));
        // With long press off, holding a finger still does not end the gesture early, so a slow
        // start can still become a fling.
        gestureDetector.setIsLongpressEnabled(false);
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // On ACTION_DOWN this returns onDown's true, which is what keeps the view sending the rest
        // of the gesture here.
        return gestureDetector.onTouchEvent(event);
    }

    /**
     * Hooks for subclasses; each is called at most once per fling.
     */
    public void onSwipeUp() {
    }

    public void onSwipeDown() {
    }

    public void onSwipeLeft() {
    }

    public void onSwipeRight() {
    }

    private final class OnSwipeGestureListener extends GestureDetector.SimpleOnGestureListener {

        private final int minSwipeDelta, minSwipeVelocity, maxSwipeVelocity;

        private OnSwipeGestureListener(Context context) {
            ViewConfiguration vc = ViewConfiguration.get(context);
            // Paging touch slop sets the minimum travel, in pixels scaled for the screen, before a
            // fling counts as a swipe.
            minSwipeDelta = vc.getScaledPagingTouchSlop();
            minSwipeVelocity = vc.getScaledMinimumFlingVelocity();
            maxSwipeVelocity = vc.getScaledMaximumFlingVelocity();

        }

        @Override
        public boolean onSingleTapUp(MotionEvent e) {
            return super.onSingleTapUp(e);
        }

        @Override
        public boolean onDown(MotionEvent e) {
            return true;
        }


        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            boolean isSwipeProcessed;
            try {
                float diffY = e2.getY() - e1.getY();
                float diffX = e2.getX() - e1.getX();
                float absVelocityX = Math.abs(velocityX);
                float absVelocityY = Math.abs(velocityY);
                float absDiffX = Math.abs(diffX);
                float absDiffY = Math.abs(diffY);
                // The axis with more travel wins and ties go to vertical; for diffX -300 and diffY
                // 40 with a horizontal speed inside the limits, onSwipeLeft runs.
                if (absDiffX > absDiffY) {
                    if (absDiffX > minSwipeDelta
                            && absVelocityX > minSwipeVelocity
                            && absVelocityX < maxSwipeVelocity) {
                        if (diffX < 0)
                            OnSwipeListener.this.onSwipeLeft();
                        else
                            OnSwipeListener.this.onSwipeRight();
                    }
                } else {
                    if (absDiffY > minSwipeDelta
                            && absVelocityY > minSwipeVelocity
                            && absVelocityY < maxSwipeVelocity) {
                        if (diffY < 0)
                            OnSwipeListener.this.onSwipeUp();
                        else
                            OnSwipeListener.this.onSwipeDown();
                    }
                }
                // True even when no threshold was met; false comes only from an exception.
                isSwipeProcessed = true;
            } catch (Exception e) {
                e.printStackTrace();
                isSwipeProcessed = false;
            }
            return isSwipeProcessed;
        }
    }
}
