/*
 * Shows ANT+ devices in a RecyclerView, one row per AntDeviceListItem holding a display name and
 * an address string. getItemViewType maps each item's type to a view type, onCreateViewHolder
 * inflates the matching row layout into a ViewHolder_1, and onBindViewHolder copies the name and
 * address into that holder's two text views. The adapter keeps a reference to the list it was
 * given rather than a copy. Items the owner adds to that list show up once the view is refreshed
 * or a new adapter is swapped in.
 */
package com.nordabex.myhomefit.Activity.Ant;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.widget.AppCompatTextView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;

import com.nordabex.myhomefit.R;

import java.util.ArrayList;

public class AntDeviceListAdapter extends  RecyclerView.Adapter<RecyclerView.ViewHolder>{

    private ArrayList<AntDeviceListItem> dataSet;

    AntDeviceListAdapter(ArrayList<AntDeviceListItem> data) {
        this.dataSet = data;
    }


    @Override
    public int getItemViewType(int position) {
        // Only item type 0 has a row layout; any other type is reported as view type -1.
        switch (dataSet.get(position).type) {
            case 0:
                return 0;

            default:
                return -1;
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view;
        switch (viewType) {
            case 0:
                view =  LayoutInflater.from(parent.getContext()).inflate(R.layout.antdevicelist_item_layout_1, parent, false);
                return new AntDeviceListAdapter.ViewHolder_1(view);

            default:
                return null;
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int listPosition) {
        AntDeviceListItem object = dataSet.get(listPosition);
        // A null entry still counts in getItemCount, but nothing is bound to it, so its row keeps
        // whatever text it already had.
        if (object != null) {
            switch (object.type) {
                case 0:
                    AntDeviceListAdapter.ViewHolder_1 vh_1 = (AntDeviceListAdapter.ViewHolder_1) holder;
                    vh_1.txtAntDeviceListitem_DeviceName.setText(object.getDeviceName());
                    vh_1.txtAntDeviceListitem_Adress.setText(object.getAdress());
                    break;
            }
        }
    }

    @Override
    public int getItemCount() {
        return dataSet.size();
    }

    /**
     * Looks up the row's views once when the holder is created, so binding only has to set text.
     */
    public static class ViewHolder_1 extends RecyclerView.ViewHolder {
        ConstraintLayout clAntDeviceListitem;
        AppCompatTextView txtAntDeviceListitem_DeviceName;
        AppCompatTextView txtAntDeviceListitem_Adress;

        ViewHolder_1(View itemView) {
            super(itemView);
            clAntDeviceListitem= itemView.findViewById(R.id.clAntDeviceListitem);
            txtAntDeviceListitem_DeviceName= itemView.findViewById(R.id.txtAntDeviceListitem_DeviceName);
            txtAntDeviceListitem_Adress= itemView.findViewById(R.id.txtAntDeviceListitem_Adress);

        }
    }


}
