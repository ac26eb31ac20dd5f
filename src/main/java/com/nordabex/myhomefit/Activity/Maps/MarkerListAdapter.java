package com.nordabex.myhomefit.Activity.Maps;

import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.core.view.MotionEventCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.nordabex.myhomefit.Activity.Tools.ItemTouchHelperAdapter;
import com.nordabex.myhomefit.Activity.Tools.OnStartDragListener;
import com.nordabex.myhomefit.R;
import com.google.android.gms.maps.model.Marker;

import java.util.ArrayList;

/**
 * Backs a list that can be reordered by dragging and shortened by swiping. It keeps the caller's
 * list itself, so moves and removals change that list.
 */
public class MarkerListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements ItemTouchHelperAdapter {
    private final OnStartDragListener mDragStartListener;

    private ArrayList<Marker> markers;


    public MarkerListAdapter(ArrayList<Marker> markers, OnStartDragListener dragStartListener) {
        mDragStartListener = dragStartListener;
        this.markers = markers;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.listitem_maps_trackpoint, parent, false);
        return new MyViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, int position) {
        // The number shown is the adapter position at bind time. It is not stored with the marker.
        String name = markers.get(position).getTitle() + " " + position;
        ((MyViewHolder) holder).txtmarkeritem_name.setText(name);

        // Start a drag whenever the handle view is touched
        ((MyViewHolder) holder).imgmarkeritem_mover.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Only the press starts a drag. Later events from the same gesture are ignored
                // here.
                if (MotionEventCompat.getActionMasked(event) == MotionEvent.ACTION_DOWN) {
                    mDragStartListener.onStartDrag((MyViewHolder) holder);
                }
                // Returning false leaves the event unconsumed, so other touch handling still
                // receives it.
                return false;
            }
        });

    }

    @Override
    public int getItemCount() {
        return markers.size();
    }

    @Override
    public boolean onItemMove(int fromPosition, int toPosition) {
        // Removing and reinserting moves the item, so the items in between shift by one as they
        // do in the view.
        markers.add(toPosition, markers.remove(fromPosition));
        notifyItemMoved(fromPosition, toPosition);
        return true;
    }

    @Override
    public void onItemDismiss(int position) {
        // The data is removed before notifying, so getItemCount already reports the smaller size.
        markers.remove(position);
        notifyItemRemoved(position);
    }

    /**
     * Provide a reference to the views for each data item
     * Complex data items may need more than one view per item, and
     * you provide access to all the views for a data item in a view holder
     */
    public static class MyViewHolder extends RecyclerView.ViewHolder {
        AppCompatImageView imgmarkeritem;
        AppCompatTextView  txtmarkeritem_name;
        AppCompatImageView imgmarkeritem_mover;

        MyViewHolder(View itemView) {
            super(itemView);
            imgmarkeritem = itemView.findViewById(R.id.imgmarkeritem);
            txtmarkeritem_name = itemView.findViewById(R.id.txtmarkeritem_name);
            imgmarkeritem_mover = itemView.findViewById(R.id.imgmarkeritem_mover);

        }
    }
}
