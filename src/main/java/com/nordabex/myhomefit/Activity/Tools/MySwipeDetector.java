/*
 * Turns raw touch events on a view into swipe callbacks on a SwipeInterface receiver, and offers
 * static helpers that slide a view out of sight or back into place. onTouch records the start
 * point on ACTION_DOWN, reports the running offset and a fading alpha on each ACTION_MOVE, and on
 * ACTION_UP decides which swipes went past MIN_DISTANCE. The start point and alpha values are kept
 * in fields between events, so the deltas only mean something once an ACTION_DOWN has been seen
 * for the gesture. The animate helpers are static and use none of that state.
 */
package com.nordabex.myhomefit.Activity.Tools;

import android.animation.ObjectAnimator;
import android.view.MotionEvent;
import android.view.View;

import com.nordabex.myhomefit.Utility.MyLog;

public class MySwipeDetector implements View.OnTouchListener {

    /**
     * Receiver of every callback; all the private on… methods forward to it, so it must be set
     * before touches arrive.
     */
    private SwipeInterface activity;
    /**
     * Swipe threshold in the same pixel units as MotionEvent.getX/getY; it also scales the alpha
     * fade during movement.
     */
    private int MIN_DISTANCE;
    /**
     * Divides the fade so alpha reaches 0 only after MIN_DISTANCE times this value of travel.
     */
    private int ALPHA_FAKTOR;

    /**
     * Touch-down position; every later delta in the gesture is measured from it.
     */
    private float downX, downY;
    /**
     * Last computed fade values, between 0 and 1, reset to fully opaque on each touch-down.
     */
    private float alphaX, alphaY;

    public MySwipeDetector(SwipeInterface activity, int minSwipeDistance, int alphaFaktor) {
        this.activity = activity;
        this.MIN_DISTANCE = minSwipeDistance;
        this.ALPHA_FAKTOR = alphaFaktor;
    }


    private void onMovingVertical(View view, boolean up, float delta, float alpha) {

        activity.onSwipeMovingVertical(view, up, delta, alpha);
    }

    private void onMoveingHorizontal(View view, boolean right, float delta, float alpha) {

        activity.onSwipeMovingHorizontal(view, right, delta, alpha);
    }

private void onMoveingCancel(View view) {
    MyLog.info( "onMoveingCancel!");
    activity.onSwipeMovingCancel(view);
}

    private void onRightToLeftSwipe(View view) {
        MyLog.info( "onRightToLeftSwipe!");
        activity.onSwipeRight2Left(view);
    }

    private void onLeftToRightSwipe(View view) {
        MyLog.info( "onLeftToRightSwipe!");
        activity.onSwipeLeft2Right(view);
    }

    private void onTopToBottomSwipe(View view) {
        MyLog.info( "onTopToBottomSwipe!");
        activity.onSwipeTop2Bottom(view);
    }

    private void onBottomToTopSwipe(View view) {
        MyLog.info( "onBottomToTopSwipe!");
        activity.onSwipeBottom2Top(view);
    }

    public boolean onTouch(View v, MotionEvent event) {
        switch (event.getAction()) {

            // Returning true here claims the gesture, so the view keeps delivering MOVE and UP
            // events to this listener.
            case MotionEvent.ACTION_DOWN:
                downX = event.getX();
                downY = event.getY();
                alphaX = 1;
                alphaY = 1;
                return true;
            case MotionEvent.ACTION_UP:
                float upX = event.getX();
                float upY = event.getY();

                // Start minus end, so a positive deltaX means the finger moved left and a positive
                // deltaY means it moved up, the opposite sign to ACTION_MOVE.
                float deltaX = downX - upX;
                float deltaY = downY - upY;
                // swipe horizontal?
                if (Math.abs(deltaX) > MIN_DISTANCE) {
                    // swipe Breite ausreichend: Richtung bestimmen
                    if (deltaX < 0) {
                        this.onLeftToRightSwipe(v);
                    }
                    if (deltaX > 0) {
                        this.onRightToLeftSwipe(v);
                    }
                } else {
                    MyLog.info( "Swipe was only " + Math.abs(deltaX) + " long, need at least " + MIN_DISTANCE);
                }

                // swipe vertical?
                if (Math.abs(deltaY) > MIN_DISTANCE) {
                    // swipe Breite ausreichend: Richtung bestimmen
                    if (deltaY < 0) {
                        this.onTopToBottomSwipe(v);
                    }
                    if (deltaY > 0) {
                        this.onBottomToTopSwipe(v);
                    }
                    // A passing vertical swipe ends the gesture here, so neither the cancel
                    // callback nor the click below runs.
                    return true;
                } else {
                    MyLog.info( "Swipe was only " + Math.abs(deltaY) + " long, need at least " + MIN_DISTANCE);
                }

                // Reached whenever the vertical distance falls short, even if a horizontal swipe
                // has just fired; with MIN_DISTANCE 150, deltaX 200 and deltaY 10 the receiver
                // gets onSwipeRight2Left and then onSwipeMovingCancel.
                onMoveingCancel(v);

                // A release within 50 pixels of the start on both axes counts as a tap and is
                // passed on as a click.
                if(Math.abs(deltaX)< 50 && Math.abs(deltaY) < 50) {
                    v.performClick();
                }
                return false; // allow other events like Click to be processed

            case MotionEvent.ACTION_MOVE:
                float currentX = event.getX();
                float currentY = event.getY();

                    // End minus start here, so negative means left or up.
                    deltaX = currentX - downX;
                    if (deltaX < 0) {
                        // With MIN_DISTANCE 100, ALPHA_FAKTOR 2 and deltaX -50, alpha is 1 -
                        // 50/100/2 = 0.75; at 200 pixels of travel it reaches 0.
                        alphaX = 1 - Math.abs(deltaX / MIN_DISTANCE / ALPHA_FAKTOR) ;
                    } else {
                        alphaX = 1 - Math.abs(deltaX / MIN_DISTANCE / ALPHA_FAKTOR);
                    }
                    // Clamping keeps the reported alpha in the range 0 to 1.
                    if (alphaX >= 1) {
                        alphaX = 1;
                    }
                    if (alphaX < 0) {
                        alphaX = 0;
                    }


                    deltaY = currentY - downY;
                    if (deltaY < 0) {
                        alphaY = 1 - Math.abs(deltaY / MIN_DISTANCE / ALPHA_FAKTOR);
                    } else {
                        alphaY = 1 - Math.abs(deltaY / MIN_DISTANCE / ALPHA_FAKTOR);
                    }
                    if (alphaY >= 1) {
                        alphaY = 1;
                    }
                    if (alphaY < 0) {
                        alphaY = 0;
                    }

                    // Horizontal
                    if (deltaX < 0) {
                        MyLog.info( "deltaX Left: " + deltaX);
                        // right=false because deltaX is negative, meaning the finger is left of
                        // where it went down.
                        onMoveingHorizontal(v, false, deltaX, alphaX);
                    }
                    if (deltaX > 0) {
                        MyLog.info( "deltaX Right: " + deltaX);
                        onMoveingHorizontal(v, true, deltaX, alphaX);
                    }

                    // Vertical

                    if (deltaY < 0) {
                        MyLog.info( "Start: " + downY + " Aktuell: " + event.getY() + " DeltaY Up: " + deltaY + " alphaY: " + alphaY);
                        // up=true because deltaY is negative, meaning the finger is above where it
                        // went down.
                        onMovingVertical(v, true, deltaY, alphaY);
                    }
                    if (deltaY > 0) {
                        MyLog.info( "Start: " + downY + " Aktuell: " + event.getY() + " DeltaY Down: " + deltaY + " alphaY: " + alphaY);
                        onMovingVertical(v, false, deltaY, alphaY);
                    }
                    return true;

            // Every other action, such as ACTION_CANCEL, is left unhandled.
            default:
                return false;
        }

    }


    /**
     * With animateOut, translationY goes to minus (top + height), which puts the view's top edge
     * at minus its height, just above the parent's top edge; otherwise it returns to 0 from
     * wherever it is, over 200 ms.
     */
    public static void animateSwipeViewUp(View view, boolean animateOut) {
        if (view == null)
            return;

        ObjectAnimator swipe = ObjectAnimator.ofFloat(
                view,
                "translationY",
                new float[]{view.getTranslationY(), animateOut ? (-(view.getTop() + view.getHeight())) : 0});
        swipe.setDuration(200);
        swipe.start();
    }

    /**
     * With animateOut, translationX goes to minus (right + width), which leaves the view's right
     * edge at minus its width, past the parent's left edge; otherwise it slides back to 0.
     */
    public static void animateSwipeViewLeft(View view, boolean animateOut) {
        if (view == null)
            return;

        ObjectAnimator swipe = ObjectAnimator.ofFloat(
                view,
                "translationX",
                new float[]{view.getTranslationX(), animateOut ? (-(view.getRight() + view.getWidth())) : 0});
        swipe.setDuration(200);
        swipe.start();
    }

    /**
     * With animateOut, translationX moves the view right by its right edge plus its width;
     * otherwise it slides back to 0.
     */
    public static void animateSwipeViewRight(View view, boolean animateOut) {
        if (view == null)
            return;

        ObjectAnimator swipe = ObjectAnimator.ofFloat(
                view,
                "translationX",
                new float[]{view.getTranslationX(), animateOut ? (view.getRight() + view.getWidth()) : 0});
        swipe.setDuration(200);
        swipe.start();
    }

    /**
     * With animateOut, translationY moves the view down by its top plus its height; otherwise it
     * slides back to 0.
     */
    public static void animateSwipeViewDown(View view, boolean animateOut) {
        if (view == null)
            return;

        ObjectAnimator swipe = ObjectAnimator.ofFloat(
                view,
                "translationY",
                new float[]{view.getTranslationY(), animateOut ? (view.getTop() + view.getHeight()) : 0});
        swipe.setDuration(200);
        swipe.start();
    }


}
