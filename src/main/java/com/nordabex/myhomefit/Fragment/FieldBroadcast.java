/*
 * Shows broadcast values by placing child value fragments into row containers in onResume and
 * removing them again in onPause. Which fields fill rows two, three and five depends on whether
 * the active hometrainer's isLaufband() holds. Between resume and pause the fragment is registered
 * on the default EventBus. Broadcast start, stop, data and manual-update events redraw a message
 * area, and an error event first stores the error that area shows. The message shows either the
 * error's help text or, when manual broadcast mode is on, a prompt whose tap switches that mode
 * off. User and hometrainer are read once, when the view is created.
 */
package com.nordabex.myhomefit.Fragment;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.nordabex.myhomefit.EventBus.EventBus_Event;
import com.nordabex.myhomefit.Fields.AktivSettings;
import com.nordabex.myhomefit.Fields.Hometrainer;
import com.nordabex.myhomefit.Fields.LayoutTyp;
import com.nordabex.myhomefit.Fields.User;
import com.nordabex.myhomefit.R;
import com.nordabex.myhomefit.Service.Helper.Broadcast_Error;
import com.nordabex.myhomefit.Utility.MyLog;
import com.google.android.material.card.MaterialCardView;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

////////////////////////////////////////////////////////////////////////////////////////////////////
public class FieldBroadcast extends Fragment implements View.OnClickListener {
    /**
     * The argument bundle stays empty; user and hometrainer come from AktivSettings in
     * onCreateView instead.
     */
    public static FieldBroadcast newInstance() {
        FieldBroadcast fragment = new FieldBroadcast();

        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    // Variable
    private Context context;
    /////////////////////////////////////////////
    private Broadcast_Error broadcast_error;
    /////////////////////////////////////////////
    private User user;
    /**
     * Both are set in onCreateView and set to null in onDestroy. onResume and updateUI dereference
     * hometrainer without a check, so an active hometrainer must exist when the view is created.
     */
    private Hometrainer hometrainer;
    /////////////////////////////////////////////
    private View rootView;
    /////////////////////////////////////////////
    private static final String TAG_FIELD_ROW1_1 = "tag_field_Row1_1";
    private static final String TAG_FIELD_ROW1_2 = "tag_field_Row1_2";
    private static final String TAG_FIELD_Row1_3 = "tag_field_Row1_3";
    private static final String TAG_FIELD_Row1_4 = "tag_field_Row1_4";
    private static final String TAG_FIELD_Row1_5 = "tag_field_Row1_5";
    //////////////////////////////////////////////////////////////////////////////////////////////
    private MaterialCardView fragmentFieldTextBackground;
    private AppCompatTextView fragmentFieldText;

    /**
     * These are the containers the child value fragments go into; replaceFragmentAndVisible looks
     * them up again by id, not through these fields.
     */
    private FrameLayout fragmentFieldRow1_1;
    private FrameLayout fragmentFieldRow1_2;
    private FrameLayout fragmentFieldRow1_3;
    private ConstraintLayout fragmentclFieldRow1_4;

    public FieldBroadcast() { }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        MyLog.info("");

        // The values are read once per view creation, so a change in AktivSettings shows only
        // after the view is rebuilt.
        user = AktivSettings.getInstance().getAktivUser();
        hometrainer = AktivSettings.getInstance().getAktivHometrainer();

        // rootView is kept because replaceFragmentAndVisible looks up containers in it during
        // onResume.
        rootView = inflater.inflate(R.layout.fragment_field_broadcast, container, false);

        fragmentFieldTextBackground = rootView.findViewById(R.id.fragmentFieldTextBackground);
        fragmentFieldText = rootView.findViewById(R.id.fragmentFieldText);
        fragmentFieldRow1_1 = rootView.findViewById(R.id.fragmentFieldRow1_1);
        fragmentFieldRow1_2 = rootView.findViewById(R.id.fragmentFieldRow1_2);
        fragmentFieldRow1_3 = rootView.findViewById(R.id.fragmentFieldRow1_3);
        fragmentclFieldRow1_4 = rootView.findViewById(R.id.fragmentclFieldRow1_4);

        fragmentclFieldRow1_4 = rootView.findViewById(R.id.fragmentclFieldRow1_4);

        return rootView;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        MyLog.info("");
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach( context );
        this.context = context;

        MyLog.info("");
    }

    @Override
    public void onDetach() {
        super.onDetach();

        MyLog.info("");
    }

    @Override
    public void onResume() {
        super.onResume();

        MyLog.info("");

        // Row one always shows the play mode and the status row is always filled below. If
        // isLaufband() holds, row two shows incline and row three speed only when
        // isBroadcastSpeed() holds. Otherwise grade, level and watt go into rows two, three and
        // five.
        replaceFragmentAndVisible(FieldValues.newInstance( FieldValues_Variant.BROADCAST_SERVER_PLAYMODE, LayoutTyp.BIG, user), TAG_FIELD_ROW1_1, R.id.fragmentFieldRow1_1);

        if ( hometrainer.isLaufband() ) {
            replaceFragmentAndVisible(FieldValues.newInstance(FieldValues_Variant.BROADCAST_SERVER_INCLINE, LayoutTyp.BIG, user), TAG_FIELD_ROW1_2, R.id.fragmentFieldRow1_2);

            if (hometrainer.isBroadcastSpeed() ) {
                fragmentFieldRow1_3.setVisibility(View.VISIBLE);
                replaceFragmentAndVisible(FieldValues.newInstance( FieldValues_Variant.BROADCAST_SERVER_SPEED, LayoutTyp.BIG, user), TAG_FIELD_Row1_3, R.id.fragmentFieldRow1_3);
            } else {
                // Row three is hidden here because nothing is placed in it in this branch, and an
                // earlier onResume may have left it visible.
                fragmentFieldRow1_3.setVisibility(View.GONE);
            }
        } else {
            replaceFragmentAndVisible(FieldValues.newInstance( FieldValues_Variant.BROADCAST_SERVER_GRAD, LayoutTyp.BIG, user), TAG_FIELD_ROW1_2, R.id.fragmentFieldRow1_2);
            replaceFragmentAndVisible(FieldValues.newInstance( FieldValues_Variant.BROADCAST_SERVER_LEVEL, LayoutTyp.BIG, user), TAG_FIELD_Row1_3, R.id.fragmentFieldRow1_3);
            // If the layout has no FrameLayout with this id, replaceFragmentAndVisible returns
            // without adding the watt field.
            replaceFragmentAndVisible(FieldValues.newInstance( FieldValues_Variant.BROADCAST_SERVER_WATT, LayoutTyp.BIG, user), TAG_FIELD_Row1_5, R.id.fragmentFieldRow1_5);
        }

        // The status field uses the SMALL layout, unlike the BIG value fields above.
        replaceFragmentAndVisible(FieldValues.newInstance( FieldValues_Variant.BROADCAST_SERVER_STATUS, LayoutTyp.SMALL, user), TAG_FIELD_Row1_4, R.id.fragmentFieldRow1_4);

        // Registration comes after all child fragments are committed and is undone in onPause.
        // EventBus throws when an object registers twice, so these calls must stay paired.
        EventBus.getDefault().register(this);
    }

    private void updateUI() {
        // Within this class broadcast_error is written only by RESULT_SERVICE_BROADCAST_ERROR
        // events. Once it is set, the error text wins over the manual-mode prompt, and the click
        // listener is dropped so tapping the error does nothing.
        if ( broadcast_error != null ) {
            fragmentFieldTextBackground.setVisibility(View.VISIBLE);
            fragmentFieldText.setOnClickListener(null);
            fragmentFieldText.setVisibility(View.VISIBLE);
            fragmentFieldText.setText(Broadcast_Error.getHelpText(context, broadcast_error));
        } else {
            // The prompt appears only when the device has an electric level or an incline and
            // manual broadcast mode is on; tapping it reaches onClick.
            if ((hometrainer.hasLevelElektrisch() || hometrainer.hasIncline()) && hometrainer.isBroadcastManuell() ) {
                fragmentFieldTextBackground.setVisibility(View.VISIBLE);
                fragmentFieldText.setVisibility(View.VISIBLE);
                fragmentFieldText.setText(context.getString(R.string.broadcast_automatic_ractivate));
                fragmentFieldText.setOnClickListener(this);
            } else {
                // With no error and no prompt, both the card and its text are removed from the
                // layout.
                fragmentFieldTextBackground.setVisibility(View.GONE);
                fragmentFieldText.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        MyLog.info("");

        // Unregistering first stops events from calling updateUI while the child fragments are
        // being torn down.
        EventBus.getDefault().unregister(this);

        // All five tags are removed even if one was never placed on this resume; a missing tag
        // only logs a warning.
        removeFragment(TAG_FIELD_ROW1_1);
        removeFragment(TAG_FIELD_ROW1_2);
        removeFragment(TAG_FIELD_Row1_3);
        removeFragment(TAG_FIELD_Row1_4);
        removeFragment(TAG_FIELD_Row1_5);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        MyLog.info("");

        // Dropping the listener releases the view's reference back to this fragment once the view
        // is gone.
        fragmentFieldText.setOnClickListener(null);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        MyLog.info("");

        // These references are cleared for good here; a new onCreateView reads them again.
        user = null;
        hometrainer = null;
        fragmentFieldText = null;
        fragmentFieldTextBackground = null;
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();

        MyLog.info("");
    }

    // Receive Message No Sticky /////////////////////////////////////////////////////////////////
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(EventBus_Event eventbus_event) {
        // Each of the five handled events ends in updateUI; only the error event changes state
        // first, and any other index is ignored.
        switch (eventbus_event.index) {
            case SERVICE_BROADCAST_FTMS_STARTED:
                updateUI();
                break;
            case SERVICE_BROADCAST_FTMS_STOP:
                updateUI();
                break;
            case RESULT_SERVICE_BROADCAST_ERROR:
                // The error is stored before the redraw so updateUI shows its help text.
                broadcast_error = eventbus_event.broadcast_error;
                updateUI();
                break;
            case BROADCAST_MANUALLY_UPDATE:
                updateUI();
                break;

            case MSG_BROADCAST_FTMS_RECEIVE_DATA:
                updateUI();
                break;
        }
    }

    /////////////////////////////////////////////////
    private void removeFragment(String TAG ) {
        // commitNow removes the child at once, so the container is empty before the next onResume.
        // Any exception is logged and swallowed so the remaining removals still run.
        try {
            Fragment fragment = getChildFragmentManager().findFragmentByTag(TAG);
            if ( fragment != null ) {
                MyLog.info("RF Remove: " + TAG);
                getChildFragmentManager().beginTransaction().remove(fragment).commitNow();
            } else {
                MyLog.warn("RF Not found: "  + TAG);
            }
        } catch (Exception e) {
            MyLog.error( e.getMessage());
            MyLog.info("RF Error: " + TAG);
        }
    }

    /**
     * res_fl must name a FrameLayout in rootView, otherwise the method returns without any change.
     * replace swaps out whatever child that container holds, and commitNow applies the change
     * before returning.
     */
    private void replaceFragmentAndVisible(Fragment fragment, String TAG, int res_fl) {

        FrameLayout frameLayout = rootView.findViewById( res_fl );
        if ( frameLayout == null ) return;
        //////////////////////////////
        frameLayout.setVisibility(View.VISIBLE);
        MyLog.info( "RF Add: "  + TAG );
        //////////////////////////////
        FragmentTransaction fragmentTransaction = getChildFragmentManager().beginTransaction();
        fragmentTransaction.replace(  res_fl, fragment, TAG );
        fragmentTransaction.commitNow();
    }

    @Override
    public void onClick(View view) {
        // Only a tap on the prompt text turns manual mode off; updateUI then redraws the message
        // from the new state for any click.
        if ( view.getId() == R.id.fragmentFieldText ) {
            hometrainer.setBroadcastManuell( false);
        }
        updateUI();
    }
}
