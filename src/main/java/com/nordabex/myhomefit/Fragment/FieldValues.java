/*
 * Fragment that shows one workout value, chosen by a FieldValues_Variant, in a chosen layout.
 * newInstance packs the variant id, layout id and user into the arguments, and onCreate turns the
 * two ids back into enums. onCreateView inflates the matching layout and hands the view to a
 * FieldValues_Helper, which then receives the fragment's resume and pause calls.
 */
package com.nordabex.myhomefit.Fragment;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.nordabex.myhomefit.Fields.LayoutTyp;
import com.nordabex.myhomefit.Fields.User;
import com.nordabex.myhomefit.R;
import com.nordabex.myhomefit.Utility.MyLog;

public class FieldValues extends Fragment {

    private static final String ARG_VARIANT = "ARG_VARIANT";
    private static final String ARG_LAYOUT = "ARG_LAYOUT";
    private static final String ARG_USER = "ARG_USER";

    private FieldValues_Variant variant;
    private LayoutTyp layout_selection;

    private FieldValues_Helper fieldValues_helper;

    public FieldValues() {

    }

    public static FieldValues newInstance(FieldValues_Variant pVariant, LayoutTyp pLayout_selection, User pUser) {

        FieldValues fragment = new FieldValues();
        Bundle args = new Bundle();
        // The enums are stored as their int ids and rebuilt with fromId, so the arguments hold
        // only primitives apart from the user.
        args.putInt(ARG_VARIANT, pVariant.intValue);
        args.putInt(ARG_LAYOUT, pLayout_selection.id());
        args.putSerializable(ARG_USER, pUser);
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(null);

        if (getArguments() != null) {
            // A missing variant id defaults to -1, which fromId maps to UNDEFINIERT.
            variant = FieldValues_Variant.fromId(getArguments().getInt(ARG_VARIANT, -1));
            layout_selection = LayoutTyp.fromId(getArguments().getInt(ARG_LAYOUT, 0));
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view;

        // SMALL and FLOAT share one layout; any other layout value, including null, falls back to
        // the normal layout.
        if (layout_selection == LayoutTyp.NORMAL) {
            view = inflater.inflate(R.layout.fragment_field_value_normal, container, false);
        } else if (layout_selection == LayoutTyp.SMALL) {
            view = inflater.inflate(R.layout.fragment_field_value_small_float, container, false);
        } else if (layout_selection == LayoutTyp.FLOAT) {
            view = inflater.inflate(R.layout.fragment_field_value_small_float, container, false);
        } else {
            view = inflater.inflate(R.layout.fragment_field_value_normal, container, false);
        }

        MyLog.info("");
        MyLog.info(variant.toString());

        // The helper is created with each new view, and onResume and onPause rely on onCreateView
        // having run first.
        fieldValues_helper = new FieldValues_Helper(getActivity(), this.variant, this.layout_selection, false, view);
        fieldValues_helper.initField();

        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();

        // The helper registers and redraws only while the fragment is resumed.
        this.fieldValues_helper.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
        this.fieldValues_helper.onPause();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // References are cleared, so the helper cannot be reached after destruction.
        this.variant = null;
        this.layout_selection = null;
        this.fieldValues_helper = null;
    }


}
