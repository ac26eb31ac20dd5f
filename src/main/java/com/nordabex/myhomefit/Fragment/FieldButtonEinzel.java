/*
 * Shows one field button: newInstance stores the button type, info type and two top/bottom flags
 * in the arguments Bundle, and onCreateView reads them back and inflates the layout. It then hands
 * them, together with the active home trainer, to a FieldButtonEinzel_Helper that builds the
 * field. From then on the helper follows the fragment's resume and pause calls.
 */
package com.nordabex.myhomefit.Fragment;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.nordabex.myhomefit.Fields.AktivSettings;
import com.nordabex.myhomefit.Fields.ButtonInfoType;
import com.nordabex.myhomefit.Fields.ButtonType;
import com.nordabex.myhomefit.Fields.Hometrainer;
import com.nordabex.myhomefit.R;

public class  FieldButtonEinzel extends Fragment {
    private static final String ARG_BUTTON_TYPE = "ARG_BUTTON_TYPE";
    private static final String ARG_BUTTON_INFO_TYPE = "ARG_BUTTON_INFO_TYPE";
    private static final String ARG_BLACK_TOP = "ARG_BLACK_TOP";
    private static final String ARG_BLACK_BOTTOM = "ARG_BLACK_BOTTOM";

    /**
     * These defaults stay in effect when the fragment has no arguments, for example when it is
     * built through the empty constructor instead of newInstance.
     */
    private ButtonType button_type = ButtonType.EMPTY;
    private ButtonInfoType button_info_type = ButtonInfoType.INVISIBLE;
    private boolean black_top, black_bottom;

    /**
     * Set in onAttach and cleared in onDestroy; it is passed to the helper when the view is
     * created.
     */
    private Context context;
    private FieldButtonEinzel_Helper fieldButtonEinzel_helper;

    public FieldButtonEinzel() {
        // Required empty public constructor
    }

    /**
     * The enums are stored through id() because the Bundle only holds plain values; onCreateView
     * turns the ints back with fromId.
     */
    public static FieldButtonEinzel newInstance(ButtonType button_type, ButtonInfoType button_info_type, boolean black_top, boolean black_bottom) {
        FieldButtonEinzel fragment = new FieldButtonEinzel();
        Bundle args = new Bundle();
        args.putInt(ARG_BUTTON_TYPE, button_type.id());
        args.putInt(ARG_BUTTON_INFO_TYPE, button_info_type.id());
        args.putBoolean(ARG_BLACK_TOP, black_top);
        args.putBoolean(ARG_BLACK_BOTTOM, black_bottom);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (getArguments() != null) {
            button_type = ButtonType.fromId(getArguments().getInt(ARG_BUTTON_TYPE));
            button_info_type = ButtonInfoType.fromId(getArguments().getInt(ARG_BUTTON_INFO_TYPE));
            black_top = getArguments().getBoolean(ARG_BLACK_TOP);
            black_bottom = getArguments().getBoolean(ARG_BLACK_BOTTOM);
        }
        Hometrainer hometrainer = AktivSettings.getInstance().getAktivHometrainer();
        View view = inflater.inflate(R.layout.fragment_field_button_einzel, container, false);
        // The fifth flag is always passed as true, while the top and bottom flags come from the
        // arguments.
        fieldButtonEinzel_helper = new FieldButtonEinzel_Helper(context, button_type, button_info_type, black_top, true, black_bottom, view, hometrainer);
        fieldButtonEinzel_helper.initField();

        return view;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        this.context = context;
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    @Override
    public void onResume() {
        super.onResume();
        // The helper is created in onCreateView, which Android runs before onResume, so it is set
        // by the time it is used here.
        fieldButtonEinzel_helper.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
        fieldButtonEinzel_helper.onPause();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Drops the references to the context and helper so the destroyed fragment does not keep
        // them alive.
        context = null;
        fieldButtonEinzel_helper = null;
    }
}
