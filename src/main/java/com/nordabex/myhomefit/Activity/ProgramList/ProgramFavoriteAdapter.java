/*
 * Flexible adapter for program lists that keeps a second reference to any listener implementing
 * ProgramItemCallback. Favorite toggles can then be reported by position.
 */
package com.nordabex.myhomefit.Activity.ProgramList;

import com.nordabex.myhomefit.Utility.MyLog;

import eu.davidea.flexibleadapter.FlexibleAdapter;
import eu.davidea.flexibleadapter.items.IFlexible;
import eu.davidea.flexibleadapter.utils.LayoutUtils;

import java.util.List;

public class ProgramFavoriteAdapter extends FlexibleAdapter<IFlexible> {

    public ProgramFavoriteAdapter(List items, Object listeners, boolean stableIds) {
        super(items, listeners, stableIds);
        if (listeners != null) {
            // The listener is passed on again through the overridden addListener so that
            // programItemCallback is set.
            this.addListener(listeners);
        }
    }

    /**
     * Stays null unless a listener implementing ProgramItemCallback has been added, so callers
     * must check it before use.
     */
    public ProgramItemCallback programItemCallback;

    @Override
    public ProgramFavoriteAdapter addListener(Object listener) {
        super.addListener(listener);
        // A null listener is only logged and leaves the callback unchanged. The adapter returns
        // itself for chaining.
        if (listener == null) {
            MyLog.info("Invalid listener class: null");
        } else {
            MyLog.info("Adding listener class %s as:" + LayoutUtils.getClassName(listener));
            if (listener instanceof ProgramItemCallback) {
                MyLog.info("- OnItemClickListener");
                this.programItemCallback = (ProgramItemCallback) listener;
            }
        }
        return this;
    }


}
