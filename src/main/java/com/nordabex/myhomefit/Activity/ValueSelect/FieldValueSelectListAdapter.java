/*
 * Displays the option rows built by FieldValueSelectActivity. Each row shows the item's name and
 * description, plus a preview of its variant driven by a FieldValues_Helper. The adapter keeps the
 * caller's list itself rather than a copy, which the activity relies on to map a click position
 * back to an item.
 */
package com.nordabex.myhomefit.Activity.ValueSelect;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;

import com.nordabex.myhomefit.Fields.LayoutTyp;
import com.nordabex.myhomefit.Fragment.FieldValues_Helper;
import com.nordabex.myhomefit.R;

import java.util.ArrayList;

public class FieldValueSelectListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private ArrayList<FieldValueSelectListItem> dataSet;
    Context context;

    //Constructor
    FieldValueSelectListAdapter(Context contex, ArrayList<FieldValueSelectListItem> data) {
        this.dataSet = data;
        this.context = contex;
    }

    /**
     * Item type 1 maps to view type 1; every other type, including 2, maps to -1, and
     * onCreateViewHolder inflates a row only for view type 1.
     */
    @Override
    public int getItemViewType(int position) {
        int type;
        switch (dataSet.get(position).getType()) {
            case 1:
                type = 1;
                break;
            case 2:
                type = -1;
                break;
            default:
                type = -1;
        }
        return type;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        if (viewType == 1) {
            View lay = LayoutInflater.from(parent.getContext()).inflate(R.layout.listitem_fieldvalueselect, parent, false);
            return new FieldValueSelectListAdapter.ViewHolder_1(lay);
        } else {
            return null;
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {

        FieldValueSelectListItem object = dataSet.get(position);
        if (object == null) {
            return;
        }

        // The context is cast to FieldValueSelectActivity, so the adapter must be created by that
        // activity. A new helper is built on every bind and renders the variant in the BIG layout
        // into this row, calling initField before onResume.
        if (object.getType() == 1) {

            FieldValueSelectListAdapter.ViewHolder_1 holder_1 = (FieldValueSelectListAdapter.ViewHolder_1) holder;
            // Keeps this holder out of the recycled pool, so its view stays tied to the helper
            // created for it during binding.
            holder_1.setIsRecyclable(false);

            holder_1.name.setText(object.getName());
            holder_1.description.setText(object.getDescription());

            FieldValues_Helper fieldValues_helper = new FieldValues_Helper((FieldValueSelectActivity)context, object.getFieldValues_variant(), LayoutTyp.BIG, true, holder_1.itemView);
            fieldValues_helper.initField();
            fieldValues_helper.onResume();

        }
    }

    @Override
    public int getItemCount() {
        return dataSet.size();
    }

    /**
     * Looks up the row views once when the holder is created; the adapter itself only sets name
     * and description, while the value views are in the row the helper receives.
     */
    public static class ViewHolder_1 extends RecyclerView.ViewHolder {
        LinearLayout listitem_fieldvalue;
        AppCompatTextView name;
        AppCompatTextView description;
        ConstraintLayout linearLayoutImgValue;
        AppCompatTextView txtValue;
        AppCompatTextView txtInfoValue;
        AppCompatImageView imgValue_Signal;
        FieldValues_Helper fieldValues_helper;

        ViewHolder_1(View itemView) {
            super(itemView);
            listitem_fieldvalue = itemView.findViewById(R.id.listitem_fieldvalue);
            name = itemView.findViewById(R.id.name);
            description = itemView.findViewById(R.id.description);

            linearLayoutImgValue = itemView.findViewById(R.id.linearLayoutImgValue);
            txtValue = itemView.findViewById(R.id.txtValue);
            txtInfoValue = itemView.findViewById(R.id.txtInfoValue);
            imgValue_Signal = itemView.findViewById(R.id.imgValue_Signal);

        }

        public void setFieldValues_helper(FieldValues_Helper pFieldValues_helper) {
            this.fieldValues_helper = pFieldValues_helper;
        }
    }

}
