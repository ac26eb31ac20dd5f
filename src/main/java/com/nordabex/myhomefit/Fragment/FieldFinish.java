/*
 * Shows one button that calls onFieldFinish on the host activity. The host is captured in onAttach
 * only if it implements OnFieldFinish, and it is cleared again in onDetach. A click while
 * detached, or under a host that does not implement the interface, therefore does nothing and
 * throws no error.
 */
package com.nordabex.myhomefit.Fragment;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.widget.AppCompatButton;
import androidx.fragment.app.Fragment;

import com.nordabex.myhomefit.R;
import com.nordabex.myhomefit.Utility.MyLog;

/**
 * End-of-workout panel that the sport fragments place once the workout is finished. Its button
 * ends the workout screen through the hosting activity.
 */
public class FieldFinish extends Fragment implements View.OnClickListener {

    /**
     * Implemented by the activity that hosts the sport fragment.
     */
    public interface OnFieldFinish {
        void onFieldFinish();
    }

    private OnFieldFinish listener;

    public static FieldFinish newInstance() {
        FieldFinish fragment = new FieldFinish();
        // An empty bundle still makes getArguments non-null for this fragment.
        fragment.setArguments(new Bundle());
        return fragment;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof OnFieldFinish) {
            listener = (OnFieldFinish) context;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_field_finish, container, false);
        AppCompatButton btnFieldFinish = rootView.findViewById(R.id.btnFieldFinish);
        btnFieldFinish.setOnClickListener(this);
        return rootView;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Clearing the field stops the fragment from holding the old activity after it is
        // detached.
        listener = null;
    }

    @Override
    public void onClick(View view) {
        // Matching the view id keeps the handler tied to this button, since the fragment itself is
        // the listener.
        if (view.getId() == R.id.btnFieldFinish) {
            MyLog.info("Finish");
            if (listener != null) listener.onFieldFinish();
        }
    }
}
