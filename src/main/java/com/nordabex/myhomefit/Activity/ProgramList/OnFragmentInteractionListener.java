package com.nordabex.myhomefit.Activity.ProgramList;

import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import eu.davidea.flexibleadapter.items.IFlexible;

/**
 * This interface must be implemented by activities that contain fragments of the program list
 */
public interface OnFragmentInteractionListener {
    /**
     * A fragment calls this so the activity can track the list and refresh layout currently shown.
     */
    void onFragmentChange(SwipeRefreshLayout swipeRefreshLayout, RecyclerView recyclerView, int what);
    void onClick(IFlexible flexible, int adapterPosition);
    void onPerformFragmentFabClick(int flat);
    /**
     * ProgramFTPActivity hides the progress bar on null and shows it for any other text.
     */
    void onShowProgressbar(String showText);
}
