/*
 * Callback that takes the row whose drag should start now.
 */
package com.nordabex.myhomefit.Activity.Maps.Helper;

import androidx.recyclerview.widget.RecyclerView;

public interface OnStartDragListener {

    void onStartDrag(RecyclerView.ViewHolder viewHolder);

}
