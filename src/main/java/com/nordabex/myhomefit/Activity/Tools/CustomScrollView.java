/*
 * Scroll view that can report when scrolling has come to rest: once started, a task samples the
 * vertical offset every 100 ms and calls the listener the first time two samples match.
 */
package com.nordabex.myhomefit.Activity.Tools;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ScrollView;

public class CustomScrollView extends ScrollView {
    private int initialPosition;
    /**
     * Poll interval in milliseconds passed to postDelayed.
     */
    private final int newCheck = 100;

    public interface OnScrollStoppedListener {
        void onScrollStopped();
    }
    private OnScrollStoppedListener onScrollStoppedListener;

    // Polls the scroll position until it stops changing, then notifies the listener
    private final Runnable scrollerTask = new Runnable() {
        public void run() {
            int newPosition = getScrollY();
            if (initialPosition - newPosition == 0) {
                if (onScrollStoppedListener != null) {
                    onScrollStoppedListener.onScrollStopped();
                }
            } else {
                // Record the new offset so the next poll compares against it.
                initialPosition = getScrollY();
                CustomScrollView.this.postDelayed(scrollerTask, newCheck);
            }
        }
    };

    public CustomScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean performClick() {
        super.performClick();
        // Always reports the click as handled, whatever the superclass returned.
        return true;
    }

    public void setOnScrollStoppedListener(OnScrollStoppedListener listener) {
        onScrollStoppedListener = listener;
    }

    /**
     * Nothing polls until a caller invokes this, and each call posts another polling task.
     */
    public void startScrollerTask() {
        initialPosition = getScrollY();
        CustomScrollView.this.postDelayed(scrollerTask, newCheck);
    }
}
