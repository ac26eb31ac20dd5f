/*
 * Receives item moves and swipe removals, as adapter positions, from a touch helper.
 */
package com.nordabex.myhomefit.Activity.Maps.Helper;

public interface ItemTouchHelperAdapter {

	boolean onItemMove(int fromPosition, int toPosition);
	void onItemDismiss(int position);

}
