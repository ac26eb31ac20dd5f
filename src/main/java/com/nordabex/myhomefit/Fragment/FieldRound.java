/*
 * Shows a round display by choosing one of two layouts and giving the view to FieldRound_Helper,
 * which does the display work. newInstance stores the layout choice as an id. onCreateView uses
 * fragment_field_round_1 only for the BIG layout on a hometrainer with four buttons in landscape,
 * and fragment_field_round_2 otherwise. The helper is built with the context from onAttach and the
 * active user, hometrainer and target. onResume and onPause forward to that helper, so they rely
 * on onCreateView having run first.
 */
package com.nordabex.myhomefit.Fragment;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

import com.nordabex.myhomefit.Fields.AktivSettings;
import com.nordabex.myhomefit.Fields.Hometrainer;
import com.nordabex.myhomefit.Fields.LayoutTyp;
import com.nordabex.myhomefit.Fields.SportTarget;
import com.nordabex.myhomefit.Fields.User;
import com.nordabex.myhomefit.R;
import com.nordabex.myhomefit.Utility.Utils;

public class FieldRound extends Fragment {

	private static final String ARG_LAYOUT = "ARG_LAYOUT";
	
	private Context context;
    private LayoutTyp layout_selection;

    private FieldRound_Helper fieldRound_helper;

    public FieldRound() {
    }

	public static FieldRound newInstance(LayoutTyp layout) {

		FieldRound fragment = new FieldRound();
		Bundle args = new Bundle();
		// The enum is stored by id and turned back into an enum with LayoutTyp.fromId; a missing
		// entry reads as 0.
		args.putInt(ARG_LAYOUT, layout.id());
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState)	{

		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
							 Bundle savedInstanceState) {

		View view;

        // Without arguments, layout_selection keeps its current value, and unless that is BIG the
        // second layout is used.
        if (getArguments() != null) {
			int valuelayout = getArguments().getInt(ARG_LAYOUT, 0);
            layout_selection = LayoutTyp.fromId(valuelayout);
        }

		User aktivUser = AktivSettings.getInstance().getAktivUser();
		Hometrainer aktivHometrainer = AktivSettings.getInstance().getAktivHometrainer();
		SportTarget zielSportTarget = AktivSettings.getInstance().getZielSportTarget();

		if(layout_selection == LayoutTyp.BIG) {

			// Only BIG layouts check the hometrainer's buttons and the screen orientation.
			boolean is4ButtonsAndLandscape = aktivHometrainer.has4Buttons() && Utils.isLandscape(context);

			if (is4ButtonsAndLandscape) {

				view = inflater.inflate(R.layout.fragment_field_round_1, container, false);
			}
			else {

				view = inflater.inflate(R.layout.fragment_field_round_2, container, false);
			}
		}
		else {

			view = inflater.inflate(R.layout.fragment_field_round_2, container, false);
		}

		// A new helper is created for each new view, so it always works on the view just inflated.
		fieldRound_helper = new FieldRound_Helper(context, aktivUser, aktivHometrainer, zielSportTarget, layout_selection, view);

        return view;
	}

	@Override
	public void onAttach(@NonNull Context context)	{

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

		fieldRound_helper.onResume();
	}

	@Override
	public void onPause()
	{
		super.onPause();

		fieldRound_helper.onPause();
	}

	@Override
    public void onDestroy() {
		super.onDestroy();

		// Drops the context and the helper after destruction.
		this.context = null;
        layout_selection = null;

		fieldRound_helper = null;
    }

    @Override
	public void onLowMemory() {
		super.onLowMemory();

	}
}
