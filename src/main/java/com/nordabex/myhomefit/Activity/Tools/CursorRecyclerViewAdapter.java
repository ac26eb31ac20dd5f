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

    /**
     * Die Zeilen-ID ist die Spalte _uid der Tabelle (Equipment, Event); ohne diese Spalte NO_ID.
     */
    @Override
    public long getItemId(int position) {
        if (mCursor == null || mCursor.isClosed() || !mCursor.moveToPosition(position))
            return RecyclerView.NO_ID;
        int column = mCursor.getColumnIndex("_uid");
        return column < 0 ? RecyclerView.NO_ID : mCursor.getLong(column);
    }

    public abstract void onBindViewHolder(VH viewHolder, Cursor cursor);

    @Override
    public void onBindViewHolder(VH viewHolder, int position) {
        if (mCursor.moveToPosition(position))
            onBindViewHolder(viewHolder, mCursor);
    }
}
