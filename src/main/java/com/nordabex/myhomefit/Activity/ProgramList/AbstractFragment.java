/*
 * Base class for program-list fragments. It reads a column count from the fragment arguments and
 * requires the host activity to implement OnFragmentInteractionListener. It builds
 * smooth-scrolling linear, grid or staggered layout managers, and the grid and staggered ones use
 * that column count. The static helpers show a message on the UI thread as a Snackbar, or as a
 * Toast when no content view exists. performFabAction is a hook that the activity calls on the
 * current page.
 */
package com.nordabex.myhomefit.Activity.ProgramList;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.StaggeredGridLayoutManager;

import com.nordabex.myhomefit.Utility.MyLog;
import com.google.android.material.snackbar.Snackbar;

import eu.davidea.flexibleadapter.common.SmoothScrollGridLayoutManager;
import eu.davidea.flexibleadapter.common.SmoothScrollLinearLayoutManager;
import eu.davidea.flexibleadapter.common.SmoothScrollStaggeredLayoutManager;

public abstract class AbstractFragment extends Fragment {

    protected static final String ARG_COLUMN_COUNT = "column_count";

    /**
     * Used as the span count of the grid and staggered layout managers unless the fragment
     * arguments replace it.
     */
    protected int mColumnCount = 2;
    protected OnFragmentInteractionListener mListener;
    protected RecyclerView mRecyclerView;

    public AbstractFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            // Bundle.getInt returns 0 for a missing key, so arguments without ARG_COLUMN_COUNT set
            // the count to 0 instead of keeping 2.
            mColumnCount = getArguments().getInt(ARG_COLUMN_COUNT);
        }
    }


    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Attaching fails with a RuntimeException when the host is not a listener, so mListener is
        // non-null from attach until detach.
        if (activity instanceof OnFragmentInteractionListener) {
            mListener = (OnFragmentInteractionListener) activity;
        } else {
            throw new RuntimeException(activity + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Dropping the reference keeps the detached fragment from holding the old activity, so
        // code running after detach must check for null.
        mListener = null;
    }


    protected LinearLayoutManager createNewLinearLayoutManager() {
        return new SmoothScrollLinearLayoutManager(getActivity());
    }

    protected GridLayoutManager createNewGridLayoutManager() {
        return new SmoothScrollGridLayoutManager(getActivity(), mColumnCount);
    }

    protected StaggeredGridLayoutManager createNewStaggeredGridLayoutManager() {
        return new SmoothScrollStaggeredLayoutManager(getActivity(), mColumnCount);
    }

    public static void showToast(final Activity activity, final int textInt) {
        // Callable from any thread: the string resource is resolved on the UI thread, and a
        // failure such as a bad id is only logged, so no message appears.
        activity.runOnUiThread(() -> {
            try {
                showToast(activity, activity.getString(textInt));
            } catch (Exception e) {
                MyLog.error(e.getLocalizedMessage());
            }
        });
    }


    public static void showToast(final Activity activity , final String text) {
        activity.runOnUiThread(() -> {
            try {
                // The Snackbar is anchored to the window content root, and the Toast is used only
                // when that view cannot be found.
                final View constraintLayout = activity.findViewById(android.R.id.content);
                if (constraintLayout != null) {
                    Snackbar.make(activity, constraintLayout, text, Snackbar.LENGTH_LONG)
                            .setTextMaxLines(5)
                            .show();
                } else {
                    Toast.makeText(activity, text, Toast.LENGTH_LONG).show();
                }
            } catch (Exception e) {
                MyLog.error(e.getLocalizedMessage());
            }
        });
    }

    /**
     * Does nothing here. The hosting activity calls it after a ZWO import succeeds or fails, so a
     * subclass can override it to reload its list.
     */
    public void performFabAction() {}

}
