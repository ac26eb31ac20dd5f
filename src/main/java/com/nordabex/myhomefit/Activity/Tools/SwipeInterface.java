/*
 * Callbacks for swipe gestures on a view: four completed directions, progress along each axis, and
 * cancellation of a move.
 */
package com.nordabex.myhomefit.Activity.Tools;

import android.view.View;

public interface SwipeInterface {
    void onSwipeLeft2Right(View v);
    void onSwipeRight2Left(View v);
    void onSwipeMovingHorizontal(View v, boolean mode, float pixel, float total);
    void onSwipeMovingVertical(View v, boolean mode, float pixel, float total);
    void onSwipeBottom2Top(View v);
    void onSwipeTop2Bottom(View v);
    void onSwipeMovingCancel(View v);
}
