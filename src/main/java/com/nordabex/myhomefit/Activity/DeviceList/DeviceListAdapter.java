/*
 * Supplies a RecyclerView with rows for Bluetooth devices taken from a list the caller passes in.
 * The adapter keeps a reference to that list rather than a copy, so changes to it show only after
 * the caller notifies the adapter. getItemViewType maps each item's type to a view type.
 * onCreateViewHolder inflates the single layout for view type 0. onBindViewHolder fills that row's
 * name, address and signal text from the item at the same position.
 */
package com.nordabex.myhomefit.Activity.DeviceList;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;

import com.nordabex.myhomefit.R;

import java.util.ArrayList;

public class DeviceListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private ArrayList<DeviceListItem> dataSet;

    DeviceListAdapter(ArrayList<DeviceListItem> data) {
        this.dataSet = data;
    }

    @Override
    public int getItemViewType(int position) {
        // Only type 0 has a layout. Every other type maps to -1, which onCreateViewHolder does not
        // inflate.
        if (dataSet.get(position).type == 0)
            return 0;
        else
            return -1;
    }

    // Create new views (invoked by the layout manager)
    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // create a new view
        View v;
        switch (viewType) {
            case 0:
                v = LayoutInflater.from(parent.getContext()).inflate(R.layout.devicelist_item_layout_1, parent, false);
                return new ViewHolder_1(v);
            default: return null;
        }
    }

    // Replace the contents of a view (invoked by the layout manager)
    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, final int position) {
        DeviceListItem deviceListItem = dataSet.get(position);
        if (deviceListItem != null) {
            switch (deviceListItem.type) {
                case 0:
                    // This cast relies on onCreateViewHolder having built a ViewHolder_1 for view
                    // type 0.
                    ViewHolder_1 vh1 = (ViewHolder_1) holder;
                    vh1.txtDeviceListitem_DeviceName.setText(deviceListItem.getDeviceName());
                    vh1.txtDeviceListitem_Adress.setText(deviceListItem.getAdress());
                    // An rssi of -1 marks a device with no live reading, such as a bonded one. The
                    // row then hides the signal label and shows "Bonded" instead of a number.
                    if (deviceListItem.getRssi() == -1) {
                        vh1.txtDeviceListitem_rssi_text.setVisibility(View.INVISIBLE);
                        vh1.txtDeviceListitem_rssi.setText("Bonded");
                    } else {
                        // Both branches set the label's visibility because holders are recycled. A
                        // row that last showed "Bonded" would otherwise keep its label hidden when
                        // it shows a real rssi.
                        vh1.txtDeviceListitem_rssi_text.setVisibility(View.VISIBLE);
                        vh1.txtDeviceListitem_rssi.setText(String.valueOf(deviceListItem.getRssi()));
                    }
                    break;
            }
        }
    }

    // Return the size of your dataset (invoked by the layout manager)
    @Override
    public int getItemCount() {
        return dataSet.size();
    }

    // Provide a reference to the views for each data item
    public static class ViewHolder_1 extends RecyclerView.ViewHolder   {
        ConstraintLayout clDeviceListitem;
        AppCompatTextView txtDeviceListitem_DeviceName;
        AppCompatTextView txtDeviceListitem_Adress;
        AppCompatTextView txtDeviceListitem_rssi_text;
        AppCompatTextView txtDeviceListitem_rssi;

        /**
         * Looks up each child view once when the holder is created, so binding a recycled row does
         * no further findViewById calls.
         */
        ViewHolder_1(View v) {
            super(v);
            clDeviceListitem = v.findViewById(R.id.clDeviceListitem);
            txtDeviceListitem_DeviceName = v.findViewById(R.id.txtDeviceListitem_DeviceName);
            txtDeviceListitem_Adress = v.findViewById(R.id.txtDeviceListitem_Adress);
            txtDeviceListitem_rssi_text = v.findViewById(R.id.txtDeviceListitem_rssi_text);
            txtDeviceListitem_rssi = v.findViewById(R.id.txtDeviceListitem_rssi);
        }
    }
}
