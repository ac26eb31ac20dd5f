/*
 * Callback asking a listener to start dragging the given RecyclerView row.
 */
package com.nordabex.myhomefit.Activity.Tools;

import androidx.recyclerview.widget.RecyclerView;

public interface OnStartDragListener {
    void onStartDrag(RecyclerView.ViewHolder viewHolder);
}
