/*
 * Hooks a row gets when a drag or swipe starts on it and when it ends.
 */
package com.nordabex.myhomefit.Activity.Maps.Helper;

public interface ItemTouchHelperViewHolder {
    void onItemSelected();
    void onItemClear();
}
