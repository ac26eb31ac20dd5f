/*
 * Shows a horizontal text field: it inflates one fixed layout, hides its container, and gives that
 * container and the level text view, with the active hometrainer and target, to
 * FieldTextHorizontal_Helper. The fragment then passes onResume and onPause to the helper.
 * onAttach runs before onCreateView, so the stored context is set when the helper is built.
 * onDestroy clears both references.
 */
package com.nordabex.myhomefit.Fragment;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.appcompat.widget.AppCompatTextView;
import androidx.fragment.app.Fragment;

import com.nordabex.myhomefit.Fields.AktivSettings;
import com.nordabex.myhomefit.Fields.Hometrainer;
import com.nordabex.myhomefit.Fields.SportTarget;
import com.nordabex.myhomefit.R;
import com.nordabex.myhomefit.Utility.MyLog;

public class FieldTextHorizontal extends Fragment {
    private static final String ARG_LAYOUT = "ARG_LAYOUT";

    /**
     * The layout number is stored in the arguments under ARG_LAYOUT.
     */
    public static FieldTextHorizontal newInstance(int layout) {
        FieldTextHorizontal fragment = new FieldTextHorizontal();
        Bundle args = new Bundle();
        args.putInt(ARG_LAYOUT, layout);
        fragment.setArguments(args);
        return fragment;
    }

    private FieldTextHorizontal_Helper fieldTextHorizontal_helper;
    private Context context;

    public FieldTextHorizontal() {
        // Required empty public constructor
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        MyLog.info("");

        Hometrainer hometrainer = AktivSettings.getInstance().getAktivHometrainer();
        SportTarget zielSportTarget =AktivSettings.getInstance().getZielSportTarget();


        if (getArguments() != null) {
            getArguments().getInt(ARG_LAYOUT, 0);
        }
        View view = null;
        view = inflater.inflate(R.layout.fragment_field_text_horizontal_1, container, false);
        LinearLayout fieldTextHorizontal = view.findViewById(R.id.fieldTextHorizontal);
        // The container starts invisible; only the helper can make it visible.
        fieldTextHorizontal.setVisibility(View.INVISIBLE);
        AppCompatTextView txtLevel = view.findViewById(R.id.txtLevel);
        // The helper is created here and used in onResume and onPause, so those calls need
        // onCreateView to have run first.
        fieldTextHorizontal_helper = new FieldTextHorizontal_Helper(context, hometrainer, zielSportTarget,fieldTextHorizontal, txtLevel);
        return view;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        MyLog.info("");
        this.context = context;
    }

    @Override
    public void onResume() {
        super.onResume();
        MyLog.info("");
        fieldTextHorizontal_helper.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
        MyLog.info("");
        fieldTextHorizontal_helper.onPause();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // onDestroy runs after onPause, so the helper is no longer used when these references are
        // cleared.
        context=null;
        fieldTextHorizontal_helper=null;

    }
}
