/*
 * Shows a fixed ArrayList of ProgramMapsListItem in a RecyclerView. Each row is inflated from
 * listitem_program_maps and bound with the item's name and notice only. The list is held by
 * reference, and getItemCount reads its current size on each call.
 */
package com.nordabex.myhomefit.Activity.ProgramList;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.widget.AppCompatTextView;
import androidx.recyclerview.widget.RecyclerView;

import com.nordabex.myhomefit.R;

import java.util.ArrayList;

public class ProgramMapsAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private ArrayList<ProgramMapsListItem> programMapsListItems;

    /**
     * Looks up the name, notice and duration value and unit text views once per inflated row, so
     * binding does not search the view tree again.
     */
    public static class MyViewHolder extends RecyclerView.ViewHolder {

        AppCompatTextView mName;
        AppCompatTextView mNotice;

        AppCompatTextView mDauerValue;
        AppCompatTextView mDauerUnit;

        AppCompatTextView mIncreaseValue;
        AppCompatTextView mDecreaseValue;

        MyViewHolder(View view) {
            super(view);
            this.mName = view.findViewById(R.id.txtProgramMapsListitem_Name);
            this.mNotice = view.findViewById(R.id.txtProgramMapsListitem_notice);

            this.mDauerValue = view.findViewById(R.id.txtProgramMapsListitem_Dauer_Value);
            this.mDauerUnit = view.findViewById(R.id.txtProgramMapsListitem_Dauer_Unit);
        }
    }

    /**
     * Keeps the given list itself, not a copy. Row positions are indexes into this list.
     */
    public ProgramMapsAdapter(ArrayList<ProgramMapsListItem> listItems) {
        this.programMapsListItems = listItems;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.listitem_program_maps, parent, false);
        return new ProgramMapsAdapter.MyViewHolder(itemView);
    }

    /**
     * The cast is valid because onCreateViewHolder only ever creates MyViewHolder. The duration
     * views keep whatever text the layout inflates with.
     */
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        ((MyViewHolder) holder).mName.setText(programMapsListItems.get(position).getName());
        ((MyViewHolder) holder).mNotice.setText(programMapsListItems.get(position).getNotice());
    }

    @Override
    public int getItemCount() {
        return this.programMapsListItems.size();
    }
}
