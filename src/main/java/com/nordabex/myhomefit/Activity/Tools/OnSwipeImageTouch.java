/*
 * Callbacks for an image swiped back, swiped out, or moved vertically.
 */
package com.nordabex.myhomefit.Activity.Tools;

public interface OnSwipeImageTouch {
    public void onSwipeImageTouchSwipeBack();
    public void onSwipeImageTouchSwipeOut();
    public void onSwipeImageTouchMove(float deltaY);
}
