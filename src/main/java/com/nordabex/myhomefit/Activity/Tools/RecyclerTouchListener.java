/*
 * Watches touches on a RecyclerView without taking them over, and reports taps, long presses and
 * horizontal flings on its rows to an OnTouchActionListener. onInterceptTouchEvent hands each
 * event to a GestureDetectorCompat and returns false, so scrolling and child views keep their
 * touches. The detector callbacks find the row under the touch. For taps and long presses,
 * getViewHierarchyUnderChild walks that row's descendants to pick the view under the finger.
 */
package com.nordabex.myhomefit.Activity.Tools;

import android.content.Context;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import androidx.core.view.GestureDetectorCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.nordabex.myhomefit.Utility.MyLog;

import java.util.ArrayList;
import java.util.List;

public class RecyclerTouchListener implements RecyclerView.OnItemTouchListener {

    /**
     * Fling limits in raw pixels and pixels per second, not scaled for screen density.
     */
    private static final int SWIPE_THRESHOLD_VELOCITY = 200;
    private static final int SWIPE_MAX_OFF_PATH = 250;
    private static final int SWIPE_MIN_DISTANCE = 120;

    /**
     * Receiver of row gestures; every position comes from getChildAdapterPosition on the row view.
     */
    public interface OnTouchActionListener {
        void onClick(View view, int position);
        void onLongPress(View view, int position);

        void onLeftSwipe(View view, int position);
        void onRightSwipe(View view, int position);
    }

    // Click listener with action handling
    private OnTouchActionListener mOnTouchActionListener;
    private GestureDetectorCompat mGestureDetector;

    public RecyclerTouchListener(Context context, final RecyclerView recyclerView, OnTouchActionListener onTouchActionListener) {
        this.mOnTouchActionListener = onTouchActionListener;

        mGestureDetector = new GestureDetectorCompat(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public void onLongPress(MotionEvent e) {
                MyLog.debug("");
                // The listener gets the innermost hit view (the row itself if none is hit) and a
                // position that may be NO_POSITION (-1).
                View childViewGroup = recyclerView.findChildViewUnder(e.getX(), e.getY());
                // Nothing is reported when the press is outside every row or no receiver is set.
                if (childViewGroup != null && mOnTouchActionListener != null) {
                    List<View> views = new ArrayList<>();
                    // Raw screen coordinates are used because the hierarchy walk compares against
                    // getLocationOnScreen.
                    if (childViewGroup instanceof ViewGroup)
                        getViewHierarchyUnderChild((ViewGroup) childViewGroup, e.getRawX(), e.getRawY(), views);
                    View view;
                    if (views.size() > 0)
                        view = views.get(0);
                    else
                        view = childViewGroup;
                    mOnTouchActionListener.onLongPress(view, recyclerView.getChildAdapterPosition(childViewGroup));
                }
            }

            @Override
            public boolean onSingleTapConfirmed(MotionEvent e) {
                MyLog.debug("");
                View childViewGroup = recyclerView.findChildViewUnder(e.getX(), e.getY());
                if (childViewGroup != null && mOnTouchActionListener != null) {
                    List<View> views = new ArrayList<>();
                    if (childViewGroup instanceof ViewGroup)
                        getViewHierarchyUnderChild((ViewGroup) childViewGroup, e.getRawX(), e.getRawY(), views);
                    View view;
                    if (views.size() > 0)
                        view = views.get(0);
                    else
                        view = childViewGroup;
                    mOnTouchActionListener.onClick(view, recyclerView.getChildAdapterPosition(childViewGroup));
                    // Returning true only when a row took the tap; the value does not affect
                    // RecyclerView, since interception is always refused.
                    return true;
                }
                return false;
            }


        @Override  public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            MyLog.debug("onFling: " + e1.toString()+e2.toString());
                try {
                    // More than 250 pixels of vertical drift means the fling is treated as a
                    // scroll and ignored.
                    if (Math.abs(e1.getY() - e2.getY()) > SWIPE_MAX_OFF_PATH)
                        return false;

                    // The row is taken from the fling's start point, so the row the finger started
                    // on is swiped even if it ends over another.
                    View view = recyclerView.findChildViewUnder(e1.getX(), e1.getY());
                    if (view == null) {
                        MyLog.error("onFling no child");
                        return false;
                    }
                    int position = recyclerView.getChildAdapterPosition(view);
                    // With e1.x 400, e2.x 250 and velocityX -800, the 150-pixel travel and speed
                    // both pass, so onLeftSwipe fires; 100 pixels would fire nothing.
                    if (e1.getX() - e2.getX() > SWIPE_MIN_DISTANCE && Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY) {
                        MyLog.debug("Left Swipe");
                        if (mOnTouchActionListener != null) {
                            mOnTouchActionListener.onLeftSwipe(view, position);
                        }
                    } else if (e2.getX() - e1.getX() > SWIPE_MIN_DISTANCE && Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY) {
                        MyLog.debug("Right Swipe");
                        if (mOnTouchActionListener != null) {
                            mOnTouchActionListener.onRightSwipe(view, position);
                        }
                    }

                } catch (Exception ex) {
                    // nothing
                }
                // Always false; the swipe callback is the only effect.
                return false;
            }
        });
    }

    /**
     * Never called, because onInterceptTouchEvent never returns true.
     */
    @Override
    public void onTouchEvent(final RecyclerView recyclerView, final MotionEvent e) {
    }

    @Override
    public void onRequestDisallowInterceptTouchEvent(final boolean disallowIntercept) {
    }

    @Override
    public boolean onInterceptTouchEvent(final RecyclerView recyclerView, final MotionEvent e) {
        // Every event passes through the detector here, which is the only way it sees the gesture.
        mGestureDetector.onTouchEvent(e);
        return false;
    }

    /**
     * Depth-first search that collects each shown descendant whose screen rectangle contains the
     * raw point, edges included. Each hit is inserted at index 0, so a view found later comes
     * before those found earlier. A parent is always found before its children, so the first entry
     * is the last hit in walk order, a deepest view in the last matching branch.
     */
    public void getViewHierarchyUnderChild(ViewGroup parent, float rawX, float rawY, List<View> views) {
        int[] location = new int[2];
        int rawLeft, rawTop, rawRight, rawBottom;
        for (int i = 0, count = parent.getChildCount(); i < count; i++) {
            View child = parent.getChildAt(i);
            child.getLocationOnScreen(location);
            rawLeft = location[0];
            rawRight = rawLeft + child.getWidth();
            rawTop = location[1];
            rawBottom = rawTop + child.getHeight();
            boolean isShown = child.isShown();
            if (isShown && rawX >= rawLeft && rawX <= rawRight && rawY >= rawTop && rawY <= rawBottom)
                views.add(0, child);
            // Recursion happens whether or not the child was hit.
            if (child instanceof ViewGroup) {
                getViewHierarchyUnderChild((ViewGroup)child, rawX, rawY, views);
            }
        }
    }
}
