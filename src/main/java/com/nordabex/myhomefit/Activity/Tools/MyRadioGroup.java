/*
 * A LinearLayout that makes every Checkable descendant behave as one radio group, even when nested
 * inside other layouts. Each added child is scanned recursively. Every Checkable found goes into
 * one shared list and gets a click listener that checks it and unchecks all the others.
 */
package com.nordabex.myhomefit.Activity.Tools;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Checkable;
import android.widget.LinearLayout;

import java.util.ArrayList;

public class MyRadioGroup extends LinearLayout {

    /**
     * All Checkables found so far, in the order they were added; the click listener walks this
     * list so that only one stays checked.
     */
    private ArrayList<View> mCheckables = new ArrayList<>();

    public MyRadioGroup(Context context) {
        super(context);
    }

    public MyRadioGroup(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }
    public MyRadioGroup(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    @Override
    public void addView(View child, int index, ViewGroup.LayoutParams params){
        super.addView(child, index, params);
        parseChild(child);

    }

    /**
     * The search does not look inside a Checkable, and views added to a nested group after it was
     * scanned are not picked up. setOnClickListener replaces any click listener the Checkable
     * already had.
     */
    public void parseChild(View child) {
        if (child instanceof Checkable) {
            mCheckables.add(child);
            // Clickers setzen!
            child.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    for (int i = 0; i < mCheckables.size(); i++) {
                        Checkable checkable = (Checkable) mCheckables.get(i);
                        if (checkable == view) {
                            checkable.setChecked(true);
                        } else {
                            checkable.setChecked(false);
                        }
                    }
                }
            });
        } else if (child instanceof ViewGroup) {
            parseChildren((ViewGroup) child);
        }
    }

    public void parseChildren(ViewGroup vg) {
        for (int i = 0; i < vg.getChildCount(); i++) {
            View child = vg.getChildAt(i);
            parseChild(child);
        }
    }
}
