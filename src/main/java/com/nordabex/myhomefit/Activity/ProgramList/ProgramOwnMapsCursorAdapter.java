/*
 * Binds rows of a track cursor to the listitem_program_maps views through
 * CursorRecyclerViewAdapter. For each row the cursor is turned into a ProgramOwnMapsListItem. The
 * row shows the name, notice, climb and drop relative to the base elevation, and the distance with
 * a metre unit from resources.
 */
package com.nordabex.myhomefit.Activity.ProgramList;

import android.content.Context;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.widget.AppCompatTextView;
import androidx.recyclerview.widget.RecyclerView;

import com.nordabex.myhomefit.Activity.Tools.CursorRecyclerViewAdapter;
import com.nordabex.myhomefit.R;
import com.nordabex.myhomefit.Utility.MyLog;

public class ProgramOwnMapsCursorAdapter extends CursorRecyclerViewAdapter<ProgramOwnMapsCursorAdapter.ViewHolder> {

    private final Context context;

    /**
     * The cursor is passed to the superclass. It must be non-null, because its count is logged
     * here.
     */
    public ProgramOwnMapsCursorAdapter(final Context context, final Cursor cursor) {
        super(context, cursor);
        this.context = context;
        MyLog.info(" Count: " + cursor.getCount());
    }

    @Override
    public ViewHolder onCreateViewHolder(final ViewGroup parent, final int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.listitem_program_maps, parent, false);
        return new ViewHolder(view);
    }

    /**
     * fromCursor reads the row the cursor is at when this is called. A new item object is built on
     * every bind.
     */
    @Override
    public void onBindViewHolder(final ViewHolder holder, final Cursor cursor) {
        final ProgramOwnMapsListItem item = ProgramOwnMapsListItem.fromCursor(cursor);

        holder.mName.setText(item.getName());
        holder.mNotice.setText(item.getNotice());

        // Both values are measured from the base elevation. For example, base 100, maximum 160 and
        // minimum 80 give 60 and -20, so the drop shows as a negative number when the minimum is
        // below the base.
        int nIncrease = item.getmIncrease() - item.getmBase();
        int nDecrease = item.getmDecrease() - item.getmBase();

        holder.mIncreaseValue.setText(String.valueOf(nIncrease));
        holder.mDecreaseValue.setText(String.valueOf(nDecrease));

        // The views named for duration show the distance in whole metres, with the unit text from
        // universaltext_m.
        holder.mDauerValue.setText(String.valueOf(item.getmDistanceInMeter()));
        holder.mDauerUnit.setText(context.getString(R.string.universaltext_m));
    }

    /**
     * Looks up all six text views. The shared layout must contain every one of these ids, because
     * binding sets text on all of them.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder {
        AppCompatTextView mName;
        AppCompatTextView mNotice;

        AppCompatTextView mIncreaseValue;
        AppCompatTextView mDecreaseValue;

        AppCompatTextView mDauerValue;
        AppCompatTextView mDauerUnit;

        public ViewHolder(final View itemView) {
            super(itemView);

            this.mName = itemView.findViewById(R.id.txtProgramMapsListitem_Name);
            this.mNotice = itemView.findViewById(R.id.txtProgramMapsListitem_notice);

            this.mIncreaseValue = itemView.findViewById(R.id.txtProgramMapsListitem_Increase_Value);
            this.mDecreaseValue = itemView.findViewById(R.id.txtProgramMapsListitem_Decrease_Value);

            this.mDauerValue = itemView.findViewById(R.id.txtProgramMapsListitem_Dauer_Value);
            this.mDauerUnit = itemView.findViewById(R.id.txtProgramMapsListitem_Dauer_Unit);

        }
    }

}
