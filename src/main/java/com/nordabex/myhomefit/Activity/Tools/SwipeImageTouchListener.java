/*
 * Reports vertical drags on a view to an OnSwipeImageTouch listener, once a press starts inside
 * swipeView's visible rectangle, and decides the outcome on release. The release decision reads
 * swipeView's translationY, not the finger travel, so it uses whatever offset that view has by
 * then.
 */
package com.nordabex.myhomefit.Activity.Tools;

import android.graphics.Rect;
import android.view.MotionEvent;
import android.view.View;

public class SwipeImageTouchListener implements View.OnTouchListener {

    private OnSwipeImageTouch listener;
    private float startY;
    private boolean tracking = false;
    private View swipeView;

    public SwipeImageTouchListener(View v, OnSwipeImageTouch listener) {
        this.swipeView = v;
        this.listener = listener ;
    }

    @Override
    public boolean onTouch(View view, MotionEvent e) {
        switch (e.getAction()) {
            case MotionEvent.ACTION_DOWN: {
                Rect rect = new Rect();
                swipeView.getGlobalVisibleRect(rect);
                if (rect.contains((int) e.getX(), (int) e.getY())){
                    tracking = true;
                }
                // startY is recorded even when tracking stays false, and each move reports its
                // offset from this press point.
                startY = e.getY();
                // Consuming the down event makes the view send this listener the rest of the
                // gesture.
                return true;
            }

            case MotionEvent.ACTION_MOVE: {
                if(tracking){
                    if(listener != null){
                        listener.onSwipeImageTouchMove(e.getY()-startY);
                    }
                }
                return true;
            }

            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL: {
                tracking = false;

                // The threshold is a quarter of the touched view's height, e.g. 800 px gives 200,
                // so a translation of -250 swipes out and anything else swipes back.
                int minDistance = view.getHeight() / 4;
                float DistanceMoved = swipeView.getTranslationY();
                if (DistanceMoved < -minDistance) {
                    if (listener != null) {
                        listener.onSwipeImageTouchSwipeOut();
                    }
                } else if (DistanceMoved > minDistance) {
                    if (listener != null) {
                        listener.onSwipeImageTouchSwipeBack();
                    }
                } else {
                    if (listener != null) {
                        listener.onSwipeImageTouchSwipeBack();
                    }
                }

                // A translation within 5 px of zero counts as a tap; the swipe-back callback has
                // already run by then.
                if(DistanceMoved > -5 && DistanceMoved < 5){
                    view.performClick();
                }

                return true;
            }
        }

        return false;

    }
}
