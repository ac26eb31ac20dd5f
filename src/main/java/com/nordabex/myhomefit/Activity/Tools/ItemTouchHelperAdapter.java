/*
 * Callbacks for moving an item between list positions and for dismissing the item at one position.
 */
package com.nordabex.myhomefit.Activity.Tools;

public interface ItemTouchHelperAdapter {

    boolean onItemMove(int fromPosition, int toPosition);

    void onItemDismiss(int position);
}
