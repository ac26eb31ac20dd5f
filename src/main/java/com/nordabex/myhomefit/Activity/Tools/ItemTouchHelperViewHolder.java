/*
 * Notifications a list view holder receives when its selection starts and when it is cleared.
 */
package com.nordabex.myhomefit.Activity.Tools;

public interface ItemTouchHelperViewHolder {

    void onItemSelected();

    void onItemClear();
}
