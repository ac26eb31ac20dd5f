/*
 * Same row-gesture watcher as RecyclerTouchListener, but its receiver gets taps twice.
 * onSingleTapUp reports onItemClick at once with the innermost view under the finger.
 * onSingleTapConfirmed later reports onClick with the row view itself, once no second tap has
 * come. Flings and long presses are found from the row under the touch and reported with its
 * adapter position. All events reach the detector through onInterceptTouchEvent, which returns
 * false so the RecyclerView still scrolls.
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

public class RecyclerTouchListenerExt implements RecyclerView.OnItemTouchListener {

    /**
     * Raw pixel and pixel-per-second limits, not scaled for screen density.
     */
    private static final int SWIPE_THRESHOLD_VELOCITY = 200;
    private static final int SWIPE_MAX_OFF_PATH = 250;
    private static final int SWIPE_MIN_DISTANCE = 120;

    // Click listener with action handling
    private OnTouchActionListener mOnTouchActionListener;
    private GestureDetectorCompat mGestureDetector;

    public RecyclerTouchListenerExt(Context context, final RecyclerView recyclerView, OnTouchActionListener onTouchActionListener) {
        this.mOnTouchActionListener = onTouchActionListener;

        mGestureDetector = new GestureDetectorCompat(context, new GestureDetector.SimpleOnGestureListener() {

            @Override
            public boolean onSingleTapUp(final MotionEvent event) {
                View childViewGroup = recyclerView.findChildViewUnder(event.getX(), event.getY());
                if (childViewGroup != null && mOnTouchActionListener != null) {
                    List<View> views = new ArrayList<>();
                    if (childViewGroup instanceof ViewGroup)
                        getViewHierarchyUnderChild((ViewGroup) childViewGroup, event.getRawX(), event.getRawY(), views);
                    View view;
                    if (views.size() > 0)
                        view = views.get(0);
                    else
                        view = childViewGroup;
                    // The position may be NO_POSITION (-1) here, since no check is made.
                    mOnTouchActionListener.onItemClick(view, recyclerView.getChildAdapterPosition(childViewGroup));
                    return true;
                }
                return false;
            }


            @Override
            public void onLongPress(MotionEvent e) {
                MyLog.debug("");
                // A long press reports the row view itself, not the child under the finger.
                View view =  recyclerView.findChildViewUnder(e.getX(), e.getY());
                if (view == null){
                    MyLog.error("onLongPress no child");
                    return;
                }
                int position = recyclerView.getChildAdapterPosition(view);
                mOnTouchActionListener.onLongPress(view, position);
            }

            @Override
            public boolean onSingleTapConfirmed(MotionEvent e) {
                MyLog.debug("");
                View view =  recyclerView.findChildViewUnder(e.getX(), e.getY());
                if (view == null){
                    MyLog.error("onSingleTapConfirmed no child");
                    return false;
                }
                int position = recyclerView.getChildAdapterPosition(view);
                // Rows with NO_POSITION, such as items being removed, are not reported.
                if (position < 0){
                    return false;
                }

                mOnTouchActionListener.onClick(view, position);
                return false;
            }

            @Override  public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            MyLog.debug("onFling: " + e1.toString()+e2.toString());
                try {
                    // Flings drifting more than 250 pixels vertically are left as scrolls.
                    if (Math.abs(e1.getY() - e2.getY()) > SWIPE_MAX_OFF_PATH)
                        return false;

                    View view =  recyclerView.findChildViewUnder(e1.getX(), e1.getY());
                    if (view == null){
                        MyLog.error("onFling no child");
                        return false;
                    }
                    int position = recyclerView.getChildAdapterPosition(view);
                    // Start x minus end x over 120 with more than 200 px/s means left; for e1.x
                    // 100, e2.x 300 and velocityX 900 the else branch fires onRightSwipe.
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
                // Always false, so the fling never claims the touch stream.
                return false;
            }
        });
    }

    @Override
    public void onTouchEvent(final RecyclerView recyclerView, final MotionEvent e) {
    }

    @Override
    public void onRequestDisallowInterceptTouchEvent(final boolean disallowIntercept) {
    }

    @Override
    public boolean onInterceptTouchEvent(final RecyclerView recyclerView, final MotionEvent e) {
        // Feeds the detector; returning false lets RecyclerView and its children handle the event
        // as usual.
        mGestureDetector.onTouchEvent(e);
        return false;
    }

    /**
     * Collects each shown descendant whose screen bounds contain the point, edges included, at the
     * front of the list. A parent is found before its children, so index 0 holds the last hit in
     * depth-first order.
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
            if (child instanceof ViewGroup) {
                getViewHierarchyUnderChild((ViewGroup)child, rawX, rawY, views);
            }
        }
    }




    /**
     * onItemClick comes from onSingleTapUp with the innermost view; onClick, onLongPress and the
     * swipes come with the row view.
     */
    public interface OnTouchActionListener {
        void onItemClick(View view, int position);
        void onItemLongClick(View view, int position);
        void onClick(View view, int position);
        void onLongPress(View view, int position);
        void onLeftSwipe(View view, int position);
        void onRightSwipe(View view, int position);
    }

}
