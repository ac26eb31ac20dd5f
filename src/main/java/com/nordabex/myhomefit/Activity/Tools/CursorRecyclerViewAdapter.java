package com.nordabex.myhomefit.Activity.Tools;

import android.content.Context;
import android.database.Cursor;

import androidx.recyclerview.widget.RecyclerView;

/**
 * RecyclerView-Adapter über einem Cursor. Die Unterklasse bindet eine Zeile in
 * onBindViewHolder(VH, Cursor).
 */
public abstract class CursorRecyclerViewAdapter<VH extends RecyclerView.ViewHolder> extends RecyclerView.Adapter<VH> {

    private final Cursor mCursor;

    public CursorRecyclerViewAdapter(Context context, Cursor cursor) {
        mCursor = cursor;
    }

    @Override
    public int getItemCount() {
        if (mCursor == null || mCursor.isClosed())
            return 0;
        return mCursor.getCount();
    }

    public abstract void onBindViewHolder(VH viewHolder, Cursor cursor);

    @Override
    public void onBindViewHolder(VH viewHolder, int position) {
        if (mCursor.moveToPosition(position))
            onBindViewHolder(viewHolder, mCursor);
    }
}
