/*
 * Runs the large training screen for the active user and trainer. onCreateView inflates one of
 * three layouts, chosen by how many control buttons the trainer has. onResume fills the layout's
 * frame containers with child fragments: start and stop, up and down buttons, value tiles, the
 * round field, a chart or program panel and a text strip. onPause removes them all again by tag.
 * Live state arrives over the EventBus on the main thread and flows through onEvent into updateUI,
 * which sets the status text and adds the finish panel. A vertical swipe on the time field fades
 * the containers and reports the direction to the hosting activity, a tap there opens a map-type
 * picker, and chained guide overlays show first-use hints.
 */
package com.nordabex.myhomefit.Fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.Toast;

import androidx.appcompat.widget.AppCompatTextView;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.nordabex.myhomefit.Activity.ProgramExtEditor.ProgramExtHelper;
import com.nordabex.myhomefit.Activity.Tools.MySwipeDetector;
import com.nordabex.myhomefit.Activity.Tools.SwipeInterface;
import com.nordabex.myhomefit.Activity.ValueSelect.FieldValueSelectActivity;
import com.nordabex.myhomefit.EventBus.EventBus_Constants;
import com.nordabex.myhomefit.EventBus.EventBus_Event;
import com.nordabex.myhomefit.Fields.AktivSettings;
import com.nordabex.myhomefit.Fields.AnzeigeTyp;
import com.nordabex.myhomefit.Fields.ButtonInfoType;
import com.nordabex.myhomefit.Fields.ButtonType;
import com.nordabex.myhomefit.Fields.Hometrainer;
import com.nordabex.myhomefit.Fields.LayoutTyp;
import com.nordabex.myhomefit.Fields.ProgramTyp;
import com.nordabex.myhomefit.Fields.SportData;
import com.nordabex.myhomefit.Fields.SportTarget;
import com.nordabex.myhomefit.Fields.SportTargetMode;
import com.nordabex.myhomefit.Fields.User;
import com.nordabex.myhomefit.R;
import com.nordabex.myhomefit.Utility.MyLog;
import com.nordabex.myhomefit.Utility.Utils;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import smartdevelop.ir.eram.showcaseviewlib.GuideView;
import smartdevelop.ir.eram.showcaseviewlib.config.DismissType;
import smartdevelop.ir.eram.showcaseviewlib.config.Gravity;

/**
 * Implements SwipeInterface so MySwipeDetector can report drags and finished swipes on the time
 * field back here, plus the click listener for the time field and the long-click listener for the
 * value tiles.
 */
public class FieldSportBig extends Fragment implements
        SwipeInterface, View.OnLongClickListener, View.OnClickListener {
    private Context context;
    private AppCompatTextView txt_sport_status;
    private SharedPreferences sharedPref;
    private View rootView;
    private User user;
    private Hometrainer hometrainer;
    /**
     * Replaced on every MSG_SPORTDATA event and set to null on RESULT_SPORT_DISCONNECTED. While it
     * is null, updateUI shows none of the aktiv or hint based texts.
     */
    private SportData sportData; // vom Hometrainer
    private int oldMapType;
    private boolean isOnline = false; // aktuelle Internetverbindung
    /**
     * Together with isOnline, decides in updateUI whether the no-internet text is shown.
     * removeMapsBackground sets it back to false on every pause.
     */
    private boolean needOnline = false; // brauche ich eine Internetverbindung?
    /**
     * When true, onResume skips all of its setup, including EventBus registration. Saved under
     * KEY_ADS_AKTIV in onSaveInstanceState.
     */
    private boolean ads_aktiv = false;
    /**
     * Reset to false on each resume, then set by the RESULT_EXTERNDISPLAY_AKTIV reply to the
     * request posted in onResume. It must be true for a tap to open the map picker, and it adds
     * the zoom entries to the picker.
     */
    private boolean externDisplayAktiv;
    /**
     * Set from MSG_EXTERNSTREETVIEWDISPLAY_AKTIV. While true, the picker keeps its plain map-type
     * list even with an external display active.
     */
    private boolean externStreetviewDisplayAktiv;
    /**
     * Bundle keys shared by newInstance arguments and onSaveInstanceState. KEY_BROADCAST is read
     * only from the arguments, and KEY_ADS_AKTIV is only written.
     */
    private static final String KEY_SHOWCOUNTDOWN = "KEY_SHOWCOUNTDOWN";
    private static final String KEY_FINISH = "KEY_FINISH";
    private static final String KEY_BROADCAST = "KEY_BROADCAST";
    private static final String KEY_ADS_AKTIV = "KEY_ADS_AKTIV";
    /**
     * Child-fragment tags. Each replaceFragmentAndVisible call registers a child under one of
     * these tags, and onPause removes children by the same tags. A new child slot therefore needs
     * a tag here and a matching removeFragment call.
     */
    private static final String TAG_FIELDROUND = "tag_fieldRound";
    private static final String TAG_FIELDFINISH = "tag_fieldFinish";
    private static final String TAG_FIELDCHART = "tag_fieldChart";
    private static final String TAG_FRAGMENTFIELDBTN_START = "tag_fragmentFieldBtn_START";
    private static final String TAG_FRAGMENTFIELDBTN_STOP = "tag_fragmentFieldBtn_STOP";
    private static final String TAG_FIELDBUTTONSVERTICAL_INCLINE = "tag_fieldButtonsVertical_Incline";
    private static final String TAG_FIELDBUTTONSVERTICALVALUE_INCLINE = "tag_fieldButtonsVerticalValue_Incline";
    private static final String TAG_FRAGMENTFIELDBTN_1 = "tag_fragmentFieldBtn_1";
    private static final String TAG_FRAGMENTFIELDBTN_2 = "tag_fragmentFieldBtn_2";
    private static final String TAG_FRAGMENTFIELDBTN_3 = "tag_fragmentFieldBtn_3";
    private static final String TAG_FRAGMENTFIELDBTN_4 = "tag_fragmentFieldBtn_4";
    private static final String TAG_FIELDBUTTONSVERTICALVALUE_LEVEL = "tag_fieldButtonsVerticalValue_Level";
    private static final String TAG_FIELDBUTTONSVERTICAL_LEVEL = "tag_fieldbuttonsvertical_level";
    private static final String TAG_FIELDBROADCAST = "TAG_FIELDBROADCAST";
    private static final String TAG_FIELDEXTPROGRAM = "tag_fieldExtProgram";
    private static final String TAG_FIELDFTPPROGRAM = "tag_fieldFtpProgram";
    private static final String TAG_FIELDTEXTHORIZONTAL = "tag_fieldTextHorizontal";
    // Row1
    private static final String TAG_FIELD_ROW1_1 = "tag_field_Row1_1";
    /**
     * Row tiles take their content from the trainer's big-screen value list by index: Row2_1 and
     * Row2_2 take 0 and 1, Row1_1 to Row1_4 take 2 to 5, and Row2_3 and Row2_4 take 6 and 7.
     * onLongClick passes the same index to the selector.
     */
    private static final String TAG_FIELD_ROW1_2 = "tag_field_Row1_2";
    private static final String TAG_FIELD_ROW1_3 = "tag_field_Row1_3";
    private static final String TAG_FIELD_ROW1_4 = "tag_field_Row1_4";
    // Row2
    private static final String TAG_FIELD_ROW2_1 = "tag_field_Row2_1";
    private static final String TAG_FIELD_ROW2_2 = "tag_field_Row2_2";
    private static final String TAG_FIELD_ROW2_3 = "tag_field_Row2_3";
    private static final String TAG_FIELD_ROW2_4 = "tag_field_Row2_4";

    /**
     * Set by SPORT_HRC_MESSEN_START and cleared by SPORT_HRC_MESSEN_STOP. While it is true,
     * updateUI skips every sport hint.
     */
    private boolean showCountdown = false; // anzeigen countdown
    /**
     * Comes from the arguments, the saved state or SPORT_HRC_MESSEN_STOP. When true, swipes are
     * rolled back, hints are suppressed, and updateUI adds the finish panel.
     */
    private boolean finsih = false;
    /**
     * Read only from the arguments. When true, the chart container gets the broadcast panel
     * instead of a chart or program, and swipes are rolled back.
     */
    private boolean broadcast; // anzeigen broadcast Maske
    /**
     * Containers for child fragments, looked up in onCreateView. The time field, chart and
     * text-strip containers and Row1_1 to Row2_2 are used without null checks in several places,
     * so every layout must provide them. The other containers are optional and are null-checked
     * before use.
     */
    private FrameLayout fragmentFieldTime;
    private FrameLayout fragmentFieldChart;
    private FrameLayout fragmentFieldButtonsIncLineValue;
    private FrameLayout fragmentFieldButtonsLevelValue;
    private FrameLayout fragmentFieldBtnStart;
    private FrameLayout fragmentFieldBtnStop;
    private FrameLayout fragmentFieldBtn_1;
    private FrameLayout fragmentFieldBtn_2;
    private FrameLayout fragmentFieldBtn_3;
    private FrameLayout fragmentFieldBtn_4;
    private FrameLayout fragmentFieldRow1_1;
    private FrameLayout fragmentFieldRow1_2;
    private FrameLayout fragmentFieldRow1_3;
    private FrameLayout fragmentFieldRow1_4;
    private FrameLayout fragmentFieldRow2_1;
    private FrameLayout fragmentFieldRow2_2;
    private FrameLayout fragmentFieldRow2_3;
    private FrameLayout fragmentFieldRow2_4;
    private FrameLayout fragmentFieldTextHorizontal;
    /**
     * Set when the device-maximum dialog is shown and reset only in onCreateView. The dialog
     * therefore appears at most once per created view, however many MSG_DEVICE_MAXIMUM events
     * arrive.
     */
    private boolean showDeviceMaximumAktiv;

    /**
     * Fetched from AktivSettings in onCreateView. Its mode picks the chart container's content and
     * allows or rejects downward swipes. onResume and onSwipeTop2Bottom dereference it directly,
     * so it must be set before the fragment resumes.
     */
    private SportTarget zielSportTarget;

    /**
     * Set by setOnFieldSportBig_Swipe and cleared in onDestroy. callbackSwipe skips the call while
     * it is null.
     */
    private OnFieldSportBig listener;
    /**
     * Created by the first completed swipe and never reset. Only the first completed swipe of this
     * fragment instance posts a callback; later swipes still fade the containers.
     */
    private Handler mSwipeHandler;
    /**
     * Runs after layout, posted from onCreateView, so the height is real. The swipe threshold is
     * 20% of the time field height: a 500 px field gives a 100 px threshold. The last argument, 2,
     * is passed to MySwipeDetector as it is.
     */
    private void setupSwipe(int height ){
        MyLog.info("ViewSize "+height);

        // add swipe detector 20%
        fragmentFieldTime.setOnTouchListener(new MySwipeDetector(this,(int)(height*0.2f),2));
        // The click listener is attached here, together with the touch listener, so taps on the
        // time field do nothing until this posted setup has run.
        fragmentFieldTime.setOnClickListener(this);
    }

    @Override
    public void onSwipeLeft2Right(View v) { }

    @Override
    public void onSwipeRight2Left(View v) { }

    /**
     * A completed upward swipe is rolled back while the screen is finished or broadcasting.
     * Otherwise every container fades to alpha 0 over 200 ms, and the activity is told fUp=true
     * once the fade ends.
     */
    @Override
    public void onSwipeBottom2Top(View v) {
        if (finsih || broadcast){
            MyLog.info("Abbruch da Finish==true oder broadcast==true");
            onSwipeMovingCancel(v);
            return;
        }
        if (fragmentFieldTime != null) fragmentFieldTime.animate().alpha(0).setDuration(200L);
        if (fragmentFieldButtonsIncLineValue != null) fragmentFieldButtonsIncLineValue.animate().alpha(0).setDuration(200L);
        if (fragmentFieldButtonsLevelValue != null) fragmentFieldButtonsLevelValue.animate().alpha(0).setDuration(200L);
        if (fragmentFieldBtnStart != null) fragmentFieldBtnStart.animate().alpha(0).setDuration(200L);
        if (fragmentFieldBtnStop != null) fragmentFieldBtnStop.animate().alpha(0).setDuration(200L);
        if (fragmentFieldBtn_1 != null) fragmentFieldBtn_1.animate().alpha(0).setDuration(200L);
        if (fragmentFieldBtn_2 != null) fragmentFieldBtn_2.animate().alpha(0).setDuration(200L);
        if (fragmentFieldBtn_3 != null) fragmentFieldBtn_3.animate().alpha(0).setDuration(200L);
        if (fragmentFieldBtn_4 != null) fragmentFieldBtn_4.animate().alpha(0).setDuration(200L);
        if (fragmentFieldRow1_1 != null) fragmentFieldRow1_1.animate().alpha(0).setDuration(200L);
        if (fragmentFieldRow1_2 != null) fragmentFieldRow1_2.animate().alpha(0).setDuration(200L);
        if (fragmentFieldRow1_3 != null) fragmentFieldRow1_3.animate().alpha(0).setDuration(200L);
        if (fragmentFieldRow1_4 != null) fragmentFieldRow1_4.animate().alpha(0).setDuration(200L);
        if (fragmentFieldRow2_1 != null) fragmentFieldRow2_1.animate().alpha(0).setDuration(200L);
        if (fragmentFieldRow2_2 != null) fragmentFieldRow2_2.animate().alpha(0).setDuration(200L);
        if (fragmentFieldRow2_3 != null) fragmentFieldRow2_3.animate().alpha(0).setDuration(200L);
        if (fragmentFieldRow2_4 != null) fragmentFieldRow2_4.animate().alpha(0).setDuration(200L);
        if (fragmentFieldTextHorizontal != null) fragmentFieldTextHorizontal.animate().alpha(0).setDuration(200L);
        if (fragmentFieldChart != null) fragmentFieldChart.animate().alpha(0).setDuration(200L);

        // The 200 ms delay matches the fade duration, so the activity is called only after the
        // containers are invisible.
        if (mSwipeHandler == null) {
            mSwipeHandler = new Handler();
            mSwipeHandler.postDelayed(() -> callbackSwipe(true), 200);
        }
    }

    /**
     * A downward swipe is accepted only when the target mode is Target_Maps; any other mode rolls
     * it back first. It then applies the same finish and broadcast rule as the upward swipe and
     * reports fUp=false.
     */
    @Override
    public void onSwipeTop2Bottom(View v) {
        if (zielSportTarget.getSportTargetMode() !=  SportTargetMode.Target_Maps){
            MyLog.info("Cancel (No Target_Maps)");
            onSwipeMovingCancel(v);
            return;
        }
        if (finsih || broadcast){
            MyLog.info("Abbruch da Finish==true oder broadcast==true");
            onSwipeMovingCancel(v);
            return;
        }
        if (fragmentFieldTime != null) fragmentFieldTime.animate().alpha(0).setDuration(200L);
        if (fragmentFieldButtonsIncLineValue != null) fragmentFieldButtonsIncLineValue.animate().alpha(0).setDuration(200L);
        if (fragmentFieldButtonsLevelValue != null) fragmentFieldButtonsLevelValue.animate().alpha(0).setDuration(200L);
        if (fragmentFieldBtnStart != null) fragmentFieldBtnStart.animate().alpha(0).setDuration(200L);
        if (fragmentFieldBtnStop != null) fragmentFieldBtnStop.animate().alpha(0).setDuration(200L);
        if (fragmentFieldBtn_1 != null) fragmentFieldBtn_1.animate().alpha(0).setDuration(200L);
        if (fragmentFieldBtn_2 != null) fragmentFieldBtn_2.animate().alpha(0).setDuration(200L);
        if (fragmentFieldBtn_3 != null) fragmentFieldBtn_3.animate().alpha(0).setDuration(200L);
        if (fragmentFieldBtn_4 != null) fragmentFieldBtn_4.animate().alpha(0).setDuration(200L);
        if (fragmentFieldRow1_1 != null) fragmentFieldRow1_1.animate().alpha(0).setDuration(200L);
        if (fragmentFieldRow1_2 != null) fragmentFieldRow1_2.animate().alpha(0).setDuration(200L);
        if (fragmentFieldRow1_3 != null) fragmentFieldRow1_3.animate().alpha(0).setDuration(200L);
        if (fragmentFieldRow1_4 != null) fragmentFieldRow1_4.animate().alpha(0).setDuration(200L);
        if (fragmentFieldRow2_1 != null) fragmentFieldRow2_1.animate().alpha(0).setDuration(200L);
        if (fragmentFieldRow2_2 != null) fragmentFieldRow2_2.animate().alpha(0).setDuration(200L);
        if (fragmentFieldRow2_3 != null) fragmentFieldRow2_3.animate().alpha(0).setDuration(200L);
        if (fragmentFieldRow2_4 != null) fragmentFieldRow2_4.animate().alpha(0).setDuration(200L);
        if (fragmentFieldTextHorizontal != null) fragmentFieldTextHorizontal.animate().alpha(0).setDuration(200L);
        if (fragmentFieldChart != null) fragmentFieldChart.animate().alpha(0).setDuration(200L);

        if (mSwipeHandler == null) {
            mSwipeHandler = new Handler();
            mSwipeHandler.postDelayed(() -> callbackSwipe(false), 200);
        }
    }

    /**
     * Follows the finger during a vertical drag. Only the time field moves by pos, while every
     * other container takes the alpha computed by the detector. Exceptions are logged rather than
     * thrown, so a drag during view teardown does not crash the screen.
     */
    @Override
    public void onSwipeMovingVertical(View v, boolean topDown,float pos,float alpha) {
        MyLog.info("pos: "+pos);

        try {
            if (fragmentFieldTime != null) fragmentFieldTime.setTranslationY(pos);
        }catch (Exception e){
            MyLog.error("");
        }
        try {
            if (fragmentFieldButtonsIncLineValue != null) fragmentFieldButtonsIncLineValue.setAlpha(alpha);
            if (fragmentFieldButtonsLevelValue != null) fragmentFieldButtonsLevelValue.setAlpha(alpha);
            if (fragmentFieldBtnStart != null) fragmentFieldBtnStart.setAlpha(alpha);
            if (fragmentFieldBtnStop != null) fragmentFieldBtnStop.setAlpha(alpha);
            if (fragmentFieldBtn_1 != null) fragmentFieldBtn_1.setAlpha(alpha);
            if (fragmentFieldBtn_2 != null) fragmentFieldBtn_2.setAlpha(alpha);
            if (fragmentFieldBtn_3 != null) fragmentFieldBtn_3.setAlpha(alpha);
            if (fragmentFieldBtn_4 != null) fragmentFieldBtn_4.setAlpha(alpha);
            if (fragmentFieldRow1_1 != null) fragmentFieldRow1_1.setAlpha(alpha);
            if (fragmentFieldRow1_2 != null) fragmentFieldRow1_2.setAlpha(alpha);
            if (fragmentFieldRow1_3 != null) fragmentFieldRow1_3.setAlpha(alpha);
            if (fragmentFieldRow1_4 != null) fragmentFieldRow1_4.setAlpha(alpha);
            if (fragmentFieldRow2_1 != null) fragmentFieldRow2_1.setAlpha(alpha);
            if (fragmentFieldRow2_2 != null) fragmentFieldRow2_2.setAlpha(alpha);
            if (fragmentFieldRow2_3 != null) fragmentFieldRow2_3.setAlpha(alpha);
            if (fragmentFieldRow2_4 != null) fragmentFieldRow2_4.setAlpha(alpha);
            if (fragmentFieldTextHorizontal != null) fragmentFieldTextHorizontal.setAlpha(alpha);
            if (fragmentFieldChart != null) fragmentFieldChart.setAlpha(alpha);
        }catch (Exception e) {
            MyLog.error(e.getLocalizedMessage());
        }
    }

    @Override
    public void onSwipeMovingHorizontal(View v,boolean leftRight,float pos, float alpha) { }

    /**
     * Restores the screen after an aborted or rejected swipe. During a drag the time field is only
     * translated, so MySwipeDetector moves it back, while every other container fades to alpha 1
     * over 200 ms.
     */
    @Override
    public void onSwipeMovingCancel(View v) {
        MySwipeDetector.animateSwipeViewUp(fragmentFieldTime,false); // moving back
        if (fragmentFieldButtonsIncLineValue != null) fragmentFieldButtonsIncLineValue.animate().alpha(1).setDuration(200L);
        if (fragmentFieldButtonsLevelValue != null) fragmentFieldButtonsLevelValue.animate().alpha(1).setDuration(200L);
        if (fragmentFieldBtnStart != null) fragmentFieldBtnStart.animate().alpha(1).setDuration(200L);
        if (fragmentFieldBtnStop != null) fragmentFieldBtnStop.animate().alpha(1).setDuration(200L);
        if (fragmentFieldBtn_1 != null) fragmentFieldBtn_1.animate().alpha(1).setDuration(200L);
        if (fragmentFieldBtn_2 != null) fragmentFieldBtn_2.animate().alpha(1).setDuration(200L);
        if (fragmentFieldBtn_3 != null) fragmentFieldBtn_3.animate().alpha(1).setDuration(200L);
        if (fragmentFieldBtn_4 != null) fragmentFieldBtn_4.animate().alpha(1).setDuration(200L);
        if (fragmentFieldRow1_1 != null) fragmentFieldRow1_1.animate().alpha(1).setDuration(200L);
        if (fragmentFieldRow1_2 != null) fragmentFieldRow1_2.animate().alpha(1).setDuration(200L);
        if (fragmentFieldRow1_3 != null) fragmentFieldRow1_3.animate().alpha(1).setDuration(200L);
        if (fragmentFieldRow1_4 != null) fragmentFieldRow1_4.animate().alpha(1).setDuration(200L);
        if (fragmentFieldRow2_1 != null) fragmentFieldRow2_1.animate().alpha(1).setDuration(200L);
        if (fragmentFieldRow2_2 != null) fragmentFieldRow2_2.animate().alpha(1).setDuration(200L);
        if (fragmentFieldRow2_3 != null) fragmentFieldRow2_3.animate().alpha(1).setDuration(200L);
        if (fragmentFieldRow2_4 != null) fragmentFieldRow2_4.animate().alpha(1).setDuration(200L);
        if (fragmentFieldTextHorizontal != null) fragmentFieldTextHorizontal.animate().alpha(1).setDuration(200L);
        if (fragmentFieldChart != null) fragmentFieldChart.animate().alpha(1).setDuration(200L);
    }

    /**
     * Only the time field is wired to this listener. The picker opens only for a Maps program
     * while an external display has reported itself active.
     */
    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.fragmentFieldTime) {
                MyLog.info("Settings");
                if (zielSportTarget != null && zielSportTarget.getProgram()!=null  && zielSportTarget.getProgram().getTyp() == ProgramTyp.Maps && externDisplayAktiv) {
                    Utils.clickAnimation(v);
                    picker_maptype();
                }
        }
    }

    /**
     * The activity must implement OnFieldSportBig; otherwise the cast throws ClassCastException.
     */
    public void setOnFieldSportBig_Swipe(Activity activity) {
        this.listener = (OnFieldSportBig) activity;
    }

    /**
     * Runs from the swipe handler after the fade. It does nothing if no listener was set or
     * onDestroy already cleared it.
     */
    private void callbackSwipe(boolean fUp){
        MyLog.info("");
        if (listener != null) listener.onFieldSportBig_Swipe(fUp);
    }

    public interface OnFieldSportBig {
        void onFieldSportBig_Swipe(boolean fUp);
    }

    /**
     * The flags go into the fragment arguments so they survive recreation. onCreateView reads them
     * back, and saved state overrides the countdown and finish flags.
     */
    public static FieldSportBig newInstance(boolean showcountdown, boolean finish, boolean broadcast) {
        FieldSportBig fragment = new FieldSportBig();
        Bundle args = new Bundle();
        args.putBoolean(KEY_SHOWCOUNTDOWN, showcountdown);
        args.putBoolean(KEY_FINISH, finish);
        args.putBoolean(KEY_BROADCAST, broadcast);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Kept for dialogs, preferences and guide views. onDestroy clears it, and picker_maptype and
     * the help chain need it to be set.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        this.context = context;
    }

    /**
     * Created once by useHelp, so the hint chain is scheduled only on the first resume of this
     * instance.
     */
    private Handler mHelpHandler;
    /**
     * The guide overlay currently shown, or null if none. destroyHelpView dismisses it in onPause,
     * and each guide listener clears it when dismissed.
     */
    private GuideView mGuideView;

    /**
     * Reads the user, trainer and target from AktivSettings again on every view creation.
     * Four-button trainers get the _4 layout, two-button trainers _2, and all others _0. If the
     * user or trainer is null, nothing is inflated and rootView is not updated, so the
     * findViewById calls below require both to be set.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        user = AktivSettings.getInstance().getAktivUser();
        hometrainer = AktivSettings.getInstance().getAktivHometrainer();
        zielSportTarget = AktivSettings.getInstance().getZielSportTarget();
        sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
        showDeviceMaximumAktiv = false;

        if (user == null) {
            MyLog.error("Kein User ausgewaehlt");
        }

        if (getArguments() != null) {
            showCountdown = getArguments().getBoolean(KEY_SHOWCOUNTDOWN);
            finsih = getArguments().getBoolean(KEY_FINISH);
            broadcast = getArguments().getBoolean(KEY_BROADCAST);
        }
        // Saved state overrides the arguments for countdown and finish, so a finish set by
        // SPORT_HRC_MESSEN_STOP survives recreation. broadcast always comes from the arguments.
        if (savedInstanceState != null) {
            showCountdown = savedInstanceState.getBoolean(KEY_SHOWCOUNTDOWN, showCountdown);
            finsih = savedInstanceState.getBoolean(KEY_FINISH, finsih);
        }

        if (hometrainer != null) {
            try {
                MyLog.info(hometrainer.toString());
            } catch (Exception e) {
                MyLog.error(e.getMessage());
            }
        }
        if (zielSportTarget !=null){
            oldMapType = zielSportTarget.getMapType();
        }


        if (user != null && hometrainer != null) {
            if (hometrainer.has4Buttons()) {
                MyLog.info("fragment_sport_big_4");
                rootView = inflater.inflate(R.layout.fragment_sport_big_4, container, false);
            } else {
                if (hometrainer.has2Buttons()) {
                    MyLog.info("fragment_sport_big_2");
                    rootView = inflater.inflate(R.layout.fragment_sport_big_2, container, false);
                } else {
                    MyLog.info("fragment_sport_big_0");
                    rootView = inflater.inflate(R.layout.fragment_sport_big_0, container, false);
                }
            }
        }
        // Row1_1 to Row2_2 are used without a null check, so every layout must contain them.
        // Row2_3 and Row2_4 are optional.
        fragmentFieldBtnStart = rootView.findViewById(R.id.fragmentFieldBtnStart);
        fragmentFieldBtnStop = rootView.findViewById(R.id.fragmentFieldBtnStop);
        fragmentFieldRow1_1 = rootView.findViewById(R.id.fragmentFieldRow1_1);
        fragmentFieldRow1_1.setOnLongClickListener(this);
        fragmentFieldRow1_2 = rootView.findViewById(R.id.fragmentFieldRow1_2);
        fragmentFieldRow1_2.setOnLongClickListener(this);
        fragmentFieldRow1_3 = rootView.findViewById(R.id.fragmentFieldRow1_3);
        fragmentFieldRow1_3.setOnLongClickListener(this);
        fragmentFieldRow1_4 = rootView.findViewById(R.id.fragmentFieldRow1_4);
        fragmentFieldRow1_4.setOnLongClickListener(this);
        fragmentFieldRow2_1 = rootView.findViewById(R.id.fragmentFieldRow2_1);
        fragmentFieldRow2_1.setOnLongClickListener(this);
        fragmentFieldRow2_2 = rootView.findViewById(R.id.fragmentFieldRow2_2);
        fragmentFieldRow2_2.setOnLongClickListener(this);
        fragmentFieldRow2_3 = rootView.findViewById(R.id.fragmentFieldRow2_3);
        if (fragmentFieldRow2_3 !=null) fragmentFieldRow2_3.setOnLongClickListener(this);
        fragmentFieldRow2_4 = rootView.findViewById(R.id.fragmentFieldRow2_4);
        if (fragmentFieldRow2_4 !=null) fragmentFieldRow2_4.setOnLongClickListener(this);
        fragmentFieldTime = rootView.findViewById(R.id.fragmentFieldTime);
        fragmentFieldChart = rootView.findViewById(R.id.fragmentFieldChart);
        fragmentFieldTextHorizontal = rootView.findViewById(R.id.fragmentFieldTextHorizontal);
        // Hidden here. onResume decides whether the text strip or, later, the finish panel makes
        // it visible.
        if (fragmentFieldTextHorizontal !=null) fragmentFieldTextHorizontal.setVisibility(View.GONE);
        fragmentFieldButtonsIncLineValue = rootView.findViewById(R.id.fragmentFieldButtonsIncLineValue);
        fragmentFieldButtonsLevelValue = rootView.findViewById(R.id.fragmentFieldButtonsLevelValue);
        fragmentFieldBtn_1 = rootView.findViewById(R.id.fragmentFieldBtn_1);
        fragmentFieldBtn_2 = rootView.findViewById(R.id.fragmentFieldBtn_2);
        fragmentFieldBtn_3 = rootView.findViewById(R.id.fragmentFieldBtn_3);
        fragmentFieldBtn_4 = rootView.findViewById(R.id.fragmentFieldBtn_4);
        txt_sport_status = rootView.findViewById(R.id.txt_sport_status);
        // Posted so setupSwipe runs after the layout pass, when getHeight returns the measured
        // height instead of 0.
        fragmentFieldTime.post(() -> setupSwipe(fragmentFieldTime.getHeight()));
        return rootView;
    }

    /**
     * Rebuilds every child fragment on each resume, the mirror of onPause, which removes them.
     * With ads_aktiv true the whole block is skipped, including EventBus registration.
     */
    @Override
    public void onResume() {
        super.onResume();
        if (ads_aktiv) {
            MyLog.info("after Interstitial");
        } else {
            MyLog.info("after Ads");
            EventBus.getDefault().register(this);
            externDisplayAktiv = false;
            externStreetviewDisplayAktiv = false;
            // Registration comes before this post so that the RESULT_EXTERNDISPLAY_AKTIV reply can
            // reach this fragment. Both flags were reset first, so without a reply the picker
            // stays disabled.
            EventBus.getDefault().post(new EventBus_Event(EventBus_Constants.Event.GET_EXTERNDISPLAY_AKTIV,true));

            //Button reset
            if (fragmentFieldBtn_1 != null) fragmentFieldBtn_1.setVisibility(View.GONE);
            // Every optional container starts hidden. replaceFragmentAndVisible makes a container
            // visible only when it puts a child into it, so slots this trainer does not use stay
            // GONE.
            if (fragmentFieldBtn_2 != null) fragmentFieldBtn_2.setVisibility(View.GONE);
            if (fragmentFieldBtn_3 != null) fragmentFieldBtn_3.setVisibility(View.GONE);
            if (fragmentFieldBtn_4 != null) fragmentFieldBtn_4.setVisibility(View.GONE);
            if (fragmentFieldButtonsIncLineValue != null) fragmentFieldButtonsIncLineValue.setVisibility(View.GONE);
            if (fragmentFieldButtonsLevelValue != null) fragmentFieldButtonsLevelValue.setVisibility(View.GONE);
            if (fragmentFieldTextHorizontal != null) fragmentFieldTextHorizontal.setVisibility(View.GONE);
            if (fragmentFieldChart != null) fragmentFieldChart.setVisibility(View.GONE);


            // Start and stop are added for every trainer. The calls return without effect if the
            // layout lacks these containers.
            replaceFragmentAndVisible(FieldButtonEinzel.newInstance(ButtonType.START, ButtonInfoType.INVISIBLE,false,false), TAG_FRAGMENTFIELDBTN_START, R.id.fragmentFieldBtnStart);
            replaceFragmentAndVisible(FieldButtonEinzel.newInstance(ButtonType.STOP, ButtonInfoType.INVISIBLE,false,false), TAG_FRAGMENTFIELDBTN_STOP, R.id.fragmentFieldBtnStop);

            if (user != null && hometrainer != null) {
                // zuerst alle 4 Buttons View
                if (hometrainer.has4Buttons()) {
                    // Four-button layout: Btn_1 is incline up, Btn_2 level up, Btn_3 incline down
                    // and Btn_4 level down. The value panels get index 1 for incline and 0 for
                    // level.
                    replaceFragmentAndVisible(FieldButtonEinzel.newInstance(ButtonType.INCLINE_UP, ButtonInfoType.INVISIBLE,false,false), TAG_FRAGMENTFIELDBTN_1, R.id.fragmentFieldBtn_1);
                    replaceFragmentAndVisible(FieldButtonEinzel.newInstance(ButtonType.LEVEL_UP,ButtonInfoType.INVISIBLE,false,false), TAG_FRAGMENTFIELDBTN_2, R.id.fragmentFieldBtn_2);
                    replaceFragmentAndVisible(FieldButtonEinzel.newInstance(ButtonType.INCLINE_DOWN, ButtonInfoType.INVISIBLE,false ,false), TAG_FRAGMENTFIELDBTN_3, R.id.fragmentFieldBtn_3);
                    replaceFragmentAndVisible(FieldButtonEinzel.newInstance(ButtonType.LEVEL_DOWN, ButtonInfoType.INVISIBLE,false,false), TAG_FRAGMENTFIELDBTN_4, R.id.fragmentFieldBtn_4);
                    replaceFragmentAndVisible(FieldButtonsVerticalValue.newInstance(1, LayoutTyp.BIG), TAG_FIELDBUTTONSVERTICALVALUE_INCLINE, R.id.fragmentFieldButtonsIncLineValue);
                    replaceFragmentAndVisible(FieldButtonsVerticalValue.newInstance(0, LayoutTyp.BIG), TAG_FIELDBUTTONSVERTICALVALUE_LEVEL, R.id.fragmentFieldButtonsLevelValue);
                } else {
                    // 2 Buttons Views / andere Zuordnung
                    if (hometrainer.has2Buttons()) {
                        // Two-button layout: down goes on Btn_1 and up on Btn_2. They control
                        // incline when the trainer has incline, otherwise level, and only the
                        // matching value panel is added.
                        if (hometrainer.hasIncline()) {
                            replaceFragmentAndVisible(FieldButtonEinzel.newInstance(ButtonType.INCLINE_DOWN, ButtonInfoType.INVISIBLE,false,false), TAG_FRAGMENTFIELDBTN_1, R.id.fragmentFieldBtn_1);
                            replaceFragmentAndVisible(FieldButtonEinzel.newInstance(ButtonType.INCLINE_UP, ButtonInfoType.INVISIBLE,false,false), TAG_FRAGMENTFIELDBTN_2, R.id.fragmentFieldBtn_2);
                            replaceFragmentAndVisible(FieldButtonsVerticalValue.newInstance(1, LayoutTyp.BIG), TAG_FIELDBUTTONSVERTICALVALUE_INCLINE, R.id.fragmentFieldButtonsIncLineValue);
                        } else {
                            replaceFragmentAndVisible(FieldButtonEinzel.newInstance(ButtonType.LEVEL_DOWN, ButtonInfoType.INVISIBLE,false,false), TAG_FRAGMENTFIELDBTN_1, R.id.fragmentFieldBtn_1);
                            replaceFragmentAndVisible(FieldButtonEinzel.newInstance(ButtonType.LEVEL_UP, ButtonInfoType.INVISIBLE,false,false), TAG_FRAGMENTFIELDBTN_2, R.id.fragmentFieldBtn_2);
                            replaceFragmentAndVisible(FieldButtonsVerticalValue.newInstance(0, LayoutTyp.BIG), TAG_FIELDBUTTONSVERTICALVALUE_LEVEL, R.id.fragmentFieldButtonsLevelValue);
                        }
                    }
                }
                // Puts a text-only field into Btn_1. ft.replace swaps out whatever button was
                // added there above, under the same tag.
                if (hometrainer.hasLevelOnlyShow()){
                        if (hometrainer.isLaufband()){
                            replaceFragmentAndVisible(FieldButtonEinzel.newInstance(ButtonType.ONLY_TEXTFIELD,ButtonInfoType.INVISIBLE,false,false),TAG_FRAGMENTFIELDBTN_1,R.id.fragmentFieldBtn_1);
                        }else{
                            replaceFragmentAndVisible(FieldButtonEinzel.newInstance(ButtonType.ONLY_TEXTFIELD, ButtonInfoType.INVISIBLE, false, false),TAG_FRAGMENTFIELDBTN_1, R.id.fragmentFieldBtn_1);
                        }
                }
            }
            // The round field occupies the time container, which is the swipe and tap target.
            replaceFragmentAndVisible(FieldRound.newInstance(LayoutTyp.BIG), TAG_FIELDROUND, R.id.fragmentFieldTime);
            // Buttons Ende
            replaceFragmentAndVisible(FieldValues.newInstance(hometrainer.getScreenBigValue().get(0), LayoutTyp.BIG, user), TAG_FIELD_ROW2_1, R.id.fragmentFieldRow2_1);
            // These calls need a non-null hometrainer whose big-screen value list has at least
            // eight entries. When a layout lacks Row2_3 or Row2_4, those values are simply not
            // shown.
            replaceFragmentAndVisible(FieldValues.newInstance(hometrainer.getScreenBigValue().get(1), LayoutTyp.BIG, user), TAG_FIELD_ROW2_2, R.id.fragmentFieldRow2_2);
            replaceFragmentAndVisible(FieldValues.newInstance(hometrainer.getScreenBigValue().get(2), LayoutTyp.BIG, user), TAG_FIELD_ROW1_1, R.id.fragmentFieldRow1_1);
            replaceFragmentAndVisible(FieldValues.newInstance(hometrainer.getScreenBigValue().get(3), LayoutTyp.BIG, user), TAG_FIELD_ROW1_2, R.id.fragmentFieldRow1_2);
            replaceFragmentAndVisible(FieldValues.newInstance(hometrainer.getScreenBigValue().get(4), LayoutTyp.BIG, user), TAG_FIELD_ROW1_3, R.id.fragmentFieldRow1_3);
            replaceFragmentAndVisible(FieldValues.newInstance(hometrainer.getScreenBigValue().get(5), LayoutTyp.BIG, user), TAG_FIELD_ROW1_4, R.id.fragmentFieldRow1_4);
            replaceFragmentAndVisible(FieldValues.newInstance(hometrainer.getScreenBigValue().get(6), LayoutTyp.BIG, user), TAG_FIELD_ROW2_3, R.id.fragmentFieldRow2_3);
            replaceFragmentAndVisible(FieldValues.newInstance(hometrainer.getScreenBigValue().get(7), LayoutTyp.BIG, user), TAG_FIELD_ROW2_4, R.id.fragmentFieldRow2_4);

            // The chart container holds one of four panels: broadcast, extended program, FTP
            // program or chart. Each tag lookup skips adding a panel when a child with that tag is
            // still attached.
            if (broadcast) {
                // Broadcast anzeigen
                FieldBroadcast fieldBroadcast = (FieldBroadcast) getChildFragmentManager().findFragmentByTag(TAG_FIELDBROADCAST);
                if (fieldBroadcast == null) {
                    MyLog.info("TAG_FIELDBROADCAST");
                    replaceFragmentAndVisible(FieldBroadcast.newInstance(),TAG_FIELDBROADCAST,R.id.fragmentFieldChart);
                }
            }else{
                // Chart / ExtProgramm / FTP anzeigen
                if (zielSportTarget.getSportTargetMode() == SportTargetMode.Target_Ext && !ProgramExtHelper.isBereichTyp_OnlyUndefiniert(zielSportTarget.getProgram().getProgramExtItems())) {
                    // Used only for Target_Ext when ProgramExtHelper.isBereichTyp_OnlyUndefiniert
                    // returns false for the program's items. Otherwise the code falls through to
                    // the FTP check and then the chart check.
                    FieldExtProgram fieldExtProgram = (FieldExtProgram) getChildFragmentManager().findFragmentByTag(TAG_FIELDEXTPROGRAM);
                    if (fieldExtProgram == null) {
                        MyLog.info(TAG_FIELDEXTPROGRAM);
                        replaceFragmentAndVisible(FieldExtProgram.newInstance(2),TAG_FIELDEXTPROGRAM,R.id.fragmentFieldChart);
                    }
                } else {
                    if (zielSportTarget.getSportTargetMode() == SportTargetMode.Target_FTP){
                        FieldFTPProgram fieldFTPProgram = (FieldFTPProgram) getChildFragmentManager().findFragmentByTag(TAG_FIELDFTPPROGRAM);
                        if (fieldFTPProgram == null) {
                            MyLog.info(TAG_FIELDFTPPROGRAM);
                            replaceFragmentAndVisible(FieldFTPProgram.newInstance(),TAG_FIELDFTPPROGRAM,R.id.fragmentFieldChart);
                        }
                    }else{
                        // The chart needs chart support on the trainer, plus an electric level, a
                        // treadmill, or a standard or maps program. Otherwise the container is
                        // hidden. FieldChart receives the target's current map type.
                        if (hometrainer.hasChartShow()) {
                            if (hometrainer.hasLevelElektrisch() || hometrainer.isLaufband() ||
                                    (zielSportTarget != null && zielSportTarget.getProgram().getTyp() == ProgramTyp.Std_Program) ||
                                    (zielSportTarget != null && zielSportTarget.getProgram().getTyp() == ProgramTyp.Maps)) {
                                FieldChart fragmentChart = (FieldChart) getChildFragmentManager().findFragmentByTag(TAG_FIELDCHART);
                                if (fragmentChart == null) {
                                    MyLog.info(TAG_FIELDCHART);
                                    replaceFragmentAndVisible(FieldChart.newInstance(false, zielSportTarget.getMapType(), 2),TAG_FIELDCHART,R.id.fragmentFieldChart);
                                }
                            } else {
                                fragmentFieldChart.setVisibility(View.GONE);
                            }
                        } else {
                            fragmentFieldChart.setVisibility(View.GONE);
                        }
                    }
                }
            }

            // The text strip is shown only when the trainer supports text and the program is not
            // manual. Its container is made visible before the child is added.
            if (hometrainer.hasTextShow() && zielSportTarget.getProgram().getTyp() != ProgramTyp.Manuell) {
                FieldTextHorizontal fieldTextHorizontal = (FieldTextHorizontal) getChildFragmentManager().findFragmentByTag(TAG_FIELDTEXTHORIZONTAL);
                if (fieldTextHorizontal == null) {
                    MyLog.info(TAG_FIELDTEXTHORIZONTAL);
                    fragmentFieldTextHorizontal.setVisibility(View.VISIBLE);
                    replaceFragmentAndVisible(FieldTextHorizontal.newInstance(2), TAG_FIELDTEXTHORIZONTAL, R.id.fragmentFieldTextHorizontal);
                }
            } else {
                fragmentFieldTextHorizontal.setVisibility(View.GONE);
            }
            // Schedules the first-use hint chain. It runs only once per instance because of the
            // mHelpHandler guard.
            useHelp();
        }
    }
    /**
     * Rebuilds the status line from scratch. It hides the line, then checks each rule in order,
     * and every match overwrites the text, so the last match wins. Example: aktiv 2 with
     * HINT_PRESS_START_APP ends with hint text 10, not the pause text. The no-internet text is
     * likewise overwritten by any later match. Sport rules need sportData, no countdown and no
     * finish.
     */
    private void updateUI() {
            if (txt_sport_status != null){
                txt_sport_status.setVisibility(View.INVISIBLE);

                if (needOnline && !isOnline) {
                    txt_sport_status.setVisibility(View.VISIBLE);
                    txt_sport_status.setText(getString(R.string.universaltext_no_internet));
                }

                if (sportData != null && !showCountdown && !finsih) {
                    if (sportData.getAktiv() == 2) {
                        txt_sport_status.setText(R.string.sport_activity_pause_aktiv);
                        txt_sport_status.setVisibility(View.VISIBLE);
                    }
                    if (sportData.getAktiv() == 0 && !finsih) {
                        if (hometrainer != null && hometrainer.hasNoFTMSResistance()) {
                            txt_sport_status.setText(R.string.sport_activity_hint_text_05);
                            txt_sport_status.setVisibility(View.VISIBLE);
                        }
                    }
                    // aktiv 1 with HINT_PRESS_START_FOR_ALL_DATA shows the same text as the aktiv
                    // 0 case for trainers without FTMS resistance.
                    if (sportData.getAktiv() == 1 && !finsih && sportData.getHint() == SportData.HINT_PRESS_START_FOR_ALL_DATA) {
                        txt_sport_status.setText(R.string.sport_activity_hint_text_05);
                        txt_sport_status.setVisibility(View.VISIBLE);
                    }
                    if (sportData.getHint() == SportData.HINT_STOP_FROM_DEVICE_PRESS_START_ON_DEVICE) {
                            txt_sport_status.setText(getString(R.string.sport_activity_hint_text_01));
                            txt_sport_status.setVisibility(View.VISIBLE);
                        }
                        if (sportData.getHint() == SportData.HINT_PRESS_START_ON_DEVICE) {
                            txt_sport_status.setText(getString(R.string.sport_activity_hint_text_02));
                            txt_sport_status.setVisibility(View.VISIBLE);
                        }
                        if (sportData.getHint() == SportData.HINT_WEITERSTART) {
                            txt_sport_status.setText(R.string.sport_activity_hint_text_03);
                            txt_sport_status.setVisibility(View.VISIBLE);
                        }
                        if (sportData.getHint() == SportData.HINT_START_ROWING) {
                            txt_sport_status.setText(R.string.sport_activity_hint_text_04);
                            txt_sport_status.setVisibility(View.VISIBLE);
                        }
                        if (sportData.getHint() == SportData.HINT_PRESS_START_APP) {
                            txt_sport_status.setText(R.string.sport_activity_hint_text_10);
                            txt_sport_status.setVisibility(View.VISIBLE);
                        }
                }
            }
        // The finish panel goes into the text-strip container. A failed lookup is logged and
        // treated as if no panel were present.
        FieldFinish fieldFinish = null;
        try{
            fieldFinish = (FieldFinish) getChildFragmentManager().findFragmentByTag(TAG_FIELDFINISH);
        }catch (Exception e){
            MyLog.warn(e.getMessage());
        }
        // Added only once, since an attached panel is found by tag. replaceFragmentAndVisible
        // makes the container visible even if onResume had set it to GONE.
        if (finsih && fieldFinish == null){
            replaceFragmentAndVisible(FieldFinish.newInstance(), TAG_FIELDFINISH, R.id.fragmentFieldTextHorizontal);
        }
    }

    /**
     * broadcast is not stored here because the arguments already hold it.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        outState.putBoolean(KEY_ADS_AKTIV, ads_aktiv);
        outState.putBoolean(KEY_SHOWCOUNTDOWN, showCountdown);
        outState.putBoolean(KEY_FINISH, finsih);
        super.onSaveInstanceState(outState);
    }

    /**
     * Tears down every child by tag with commitNow, so the next onResume starts from empty
     * containers. Tags with no child only log a warning. Unregistering comes last, after the help
     * overlay and all children are gone.
     */
    @Override
    public void onPause() {
        MyLog.info("");
        super.onPause();
        destroyHelpView();
        removeFragment(TAG_FRAGMENTFIELDBTN_START);
        removeFragment(TAG_FRAGMENTFIELDBTN_STOP);
        removeFragment(TAG_FRAGMENTFIELDBTN_1);
        removeFragment(TAG_FRAGMENTFIELDBTN_2);
        removeFragment(TAG_FRAGMENTFIELDBTN_3);
        removeFragment(TAG_FRAGMENTFIELDBTN_4);
        removeFragment(TAG_FIELDBUTTONSVERTICAL_LEVEL);
        removeFragment(TAG_FIELDBUTTONSVERTICALVALUE_LEVEL);
        removeFragment(TAG_FIELDBUTTONSVERTICAL_INCLINE);
        removeFragment(TAG_FIELDBUTTONSVERTICALVALUE_INCLINE);
        removeFragment(TAG_FIELDBROADCAST);
        removeFragment(TAG_FIELDEXTPROGRAM);
        removeFragment(TAG_FIELDFTPPROGRAM);
        removeFragment(TAG_FIELDTEXTHORIZONTAL);
        removeFragment(TAG_FIELDROUND);
        removeFragment(TAG_FIELDFINISH);
        removeFragment(TAG_FIELDCHART);
        removeFragment(TAG_FIELD_ROW1_1);
        removeFragment(TAG_FIELD_ROW1_2);
        removeFragment(TAG_FIELD_ROW1_3);
        removeFragment(TAG_FIELD_ROW1_4);
        removeFragment(TAG_FIELD_ROW2_1);
        removeFragment(TAG_FIELD_ROW2_2);
        removeFragment(TAG_FIELD_ROW2_3);
        removeFragment(TAG_FIELD_ROW2_4);
        removeMapsBackground();
        EventBus.getDefault().unregister(this);
    }

    /**
     * Detaches the click, touch and focus listeners set on the containers so the views no longer
     * reference this fragment.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (fragmentFieldTime != null) {
            fragmentFieldTime.setOnClickListener(null);
        }
        if (fragmentFieldTime !=null) fragmentFieldTime.setOnTouchListener(null);
        if (fragmentFieldTime != null) fragmentFieldTime.setOnFocusChangeListener(null);
        if (fragmentFieldChart != null) fragmentFieldChart.setOnFocusChangeListener(null);
        if (fragmentFieldRow1_1 != null) fragmentFieldRow1_1.setOnClickListener(null);
        if (fragmentFieldRow1_2 != null) fragmentFieldRow1_2.setOnClickListener(null);
        if (fragmentFieldRow1_3 != null) fragmentFieldRow1_3.setOnClickListener(null);
        if (fragmentFieldRow1_4 != null) fragmentFieldRow1_4.setOnClickListener(null);
        if (fragmentFieldRow2_1 != null) fragmentFieldRow2_1.setOnClickListener(null);
        if (fragmentFieldRow2_2 != null) fragmentFieldRow2_2.setOnClickListener(null);
        if (fragmentFieldBtn_1 != null) fragmentFieldBtn_1.setOnClickListener(null);
        if (fragmentFieldBtn_2 != null) fragmentFieldBtn_2.setOnClickListener(null);
        if (fragmentFieldBtn_3 != null) fragmentFieldBtn_3.setOnClickListener(null);
        if (fragmentFieldBtn_4 != null) fragmentFieldBtn_4.setOnClickListener(null);

    }

    /**
     * Drops the shared references. After this, picker_maptype shows its error toast, the help
     * methods return early, and callbackSwipe does nothing.
     */
    @Override
    public void onDestroy() {
        MyLog.info("");
        super.onDestroy();
        context = null;
        user = null;
        hometrainer = null;
        zielSportTarget = null;
        sharedPref = null;
        listener = null;
    }

    /**
     * Maps each row tile to its index in the big-screen value list, the same index onResume uses
     * to fill that tile. Always returns true, which consumes the long press.
     */
    @Override
    public boolean onLongClick(View v) {
        switch (v.getId()){
            case R.id.fragmentFieldRow1_1:
                MyLog.info("1_1");
                FieldValueSelectActivity.activityStart(getActivity(), LayoutTyp.BIG,2);
                break;
            case R.id.fragmentFieldRow1_2:
                MyLog.info("1_2");
                FieldValueSelectActivity.activityStart(getActivity(), LayoutTyp.BIG,3);
                break;
            case R.id.fragmentFieldRow1_3:
                MyLog.info("1_3");
                FieldValueSelectActivity.activityStart(getActivity(), LayoutTyp.BIG,4);
                break;
            case R.id.fragmentFieldRow1_4:
                MyLog.info("1_4");
                FieldValueSelectActivity.activityStart(getActivity(), LayoutTyp.BIG,5);
                break;
            case R.id.fragmentFieldRow2_1:
                MyLog.info("2_1");
                FieldValueSelectActivity.activityStart(getActivity(), LayoutTyp.BIG,0);
                break;
            case R.id.fragmentFieldRow2_2:
                MyLog.info("2_2");
                FieldValueSelectActivity.activityStart(getActivity(), LayoutTyp.BIG,1);
                break;
            case R.id.fragmentFieldRow2_3:
                MyLog.info("2_3");
                FieldValueSelectActivity.activityStart(getActivity(), LayoutTyp.BIG,6);
                break;
            case R.id.fragmentFieldRow2_4:
                MyLog.info("2_4");
                FieldValueSelectActivity.activityStart(getActivity(), LayoutTyp.BIG,7);
                break;
        }

        return true;
    }

    /**
     * Builds six entries and leaves out the current type. The ids are 1 normal, 2 3D, 3 satellite,
     * 4 terrain, 5 hybrid, 6 streetview and 7 without maps, matching what the click handler posts.
     * Example: current type 3 lists without maps, normal, 3D, terrain, hybrid and streetview. Any
     * other value gives the list for 7.
     */
    private void picker_maptype() {
        if (user == null || zielSportTarget == null) {
            Toast.makeText(context, this.getString(R.string.universaltext_error_ups), Toast.LENGTH_LONG).show();
            return;
        }
        // aktueller Maptyp wird nicht angeboten
        CharSequence[] items;
        switch (zielSportTarget.getMapType()) {
            case 1:
                items = new CharSequence[]{getString(R.string.universaltext_without_maps),getString(R.string.universaltext_3d),getString(R.string.universaltext_satellit),getString(R.string.universaltext_terrain),getString(R.string.universaltext_hybrid),getString(R.string.universaltext_streetview)};
                break;
            case 2:
                items = new CharSequence[]{getString(R.string.universaltext_without_maps),getString(R.string.universaltext_normal),getString(R.string.universaltext_satellit),getString(R.string.universaltext_terrain),getString(R.string.universaltext_hybrid),getString(R.string.universaltext_streetview)};
                break;
            case 3:
                items = new CharSequence[]{getString(R.string.universaltext_without_maps),getString(R.string.universaltext_normal),getString(R.string.universaltext_3d),getString(R.string.universaltext_terrain),getString(R.string.universaltext_hybrid),getString(R.string.universaltext_streetview)};
                break;
            case 4:
                items = new CharSequence[]{getString(R.string.universaltext_without_maps),getString(R.string.universaltext_normal),getString(R.string.universaltext_3d),getString(R.string.universaltext_satellit),getString(R.string.universaltext_hybrid),getString(R.string.universaltext_streetview)};
                break;
            case 5:
                items = new CharSequence[]{getString(R.string.universaltext_without_maps),getString(R.string.universaltext_normal),getString(R.string.universaltext_3d),getString(R.string.universaltext_satellit),getString(R.string.universaltext_terrain),getString(R.string.universaltext_streetview)};
                break;
            case 6:
                items = new CharSequence[]{getString(R.string.universaltext_without_maps),getString(R.string.universaltext_normal),getString(R.string.universaltext_3d),getString(R.string.universaltext_satellit),getString(R.string.universaltext_terrain),getString(R.string.universaltext_hybrid)};
                break;
            case 7:
                items = new CharSequence[]{getString(R.string.universaltext_normal),getString(R.string.universaltext_3d),getString(R.string.universaltext_satellit),getString(R.string.universaltext_terrain),getString(R.string.universaltext_hybrid),getString(R.string.universaltext_streetview)};
                break;
            default:
                items = new CharSequence[]{getString(R.string.universaltext_normal), getString(R.string.universaltext_3d), getString(R.string.universaltext_satellit), getString(R.string.universaltext_terrain), getString(R.string.universaltext_hybrid), getString(R.string.universaltext_streetview)};
                break;
        }

        // ExternDisplay
        CharSequence[] items1 = items.clone();
        // On an active external display without streetview, the zoom entries replace the first
        // entry. Example: for type 1 the list becomes zoom in, zoom out, 3D, satellite, terrain,
        // hybrid, streetview, so without maps is dropped, one longer than before.
        if (externDisplayAktiv && !externStreetviewDisplayAktiv) {
            items1 = new CharSequence[items.length+1];
            items1[0] = getString(R.string.universaltext_zoom_in);
            items1[1] = getString(R.string.universaltext_zoom_out);
            // Standard Maptypen ab dem zweiten Eintrag uebernehmen
            System.arraycopy(items, 1, items1, 2, items.length-1);
        }

        final CharSequence[] finalItems = items1;
        final AlertDialog.Builder builder = new AlertDialog.Builder(context);

        // Matches the chosen entry by its label rather than its position, so every list variant
        // maps to the same ids. Zoom entries post their own events and leave typ at -1, so no
        // map-type event follows.
        builder.setItems(items1, (dialog, which) -> {
            try {
                int typ = -1;
                if (finalItems[which].equals(getString(R.string.universaltext_zoom_in))) {
                    EventBus.getDefault().post(new EventBus_Event(EventBus_Constants.Event.MSG_TO_MAPS_ZOOM_INC));
                } else if (finalItems[which].equals(getString(R.string.universaltext_zoom_out))) {
                    EventBus.getDefault().post(new EventBus_Event(EventBus_Constants.Event.MSG_TO_MAPS_ZOOM_DEC));
                } else if (finalItems[which].equals(getString(R.string.universaltext_normal))) {
                    typ = 1;
                } else if (finalItems[which].equals(getString(R.string.universaltext_3d))) {
                    typ = 2;
                } else if (finalItems[which].equals(getString(R.string.universaltext_satellit))) {
                    typ = 3;
                } else if (finalItems[which].equals(getString(R.string.universaltext_terrain))) {
                    typ = 4;
                } else if (finalItems[which].equals(getString(R.string.universaltext_hybrid))) {
                    typ = 5;
                } else if (finalItems[which].equals(getString(R.string.universaltext_streetview))) {
                    typ = 6;
                } else if (finalItems[which].equals(getString(R.string.universaltext_without_maps))) {
                    typ = 7;
                }
                if (typ != -1) {
                    EventBus.getDefault().post(new EventBus_Event(EventBus_Constants.Event.SPORT_SET_MAP_TYPE, typ));
                }
            } catch (Exception e) {
                MyLog.error(e.getMessage());
            }
        });

        // The window is made non-focusable while it is shown, the activity's system UI visibility
        // is copied onto it, and focusability is then restored. This carries the activity's system
        // bar state over to the dialog.
        final AlertDialog dialog = builder.create();
        Window w = dialog.getWindow();
        if (w!=null) {
            w.setFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
        }
        dialog.show();
        try {
            dialog.getWindow().getDecorView().setSystemUiVisibility(this.getActivity().getWindow().getDecorView().getSystemUiVisibility());
        }catch (Exception e){
            MyLog.info(e.getLocalizedMessage());
        }
        dialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
    }

    /**
     * Runs on the main thread, so views are updated directly. Connect, status and reset events
     * only refresh the status line, while a disconnect first drops sportData so the hints
     * disappear.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(EventBus_Event event) {
        switch (event.index) {
            case  RESULT_SPORT_CONNECTED:
            case  RESULT_SPORT_CONNECT_STARTED:
            case RESULT_SPORT_CONNECT_STATUS:
            case RESULT_SPORT_RESET_DATA:
                MyLog.info("event: " + event.index);
                updateUI();
                break;
            case RESULT_SPORT_DISCONNECTED:
                MyLog.info("event: " + event.index);
                sportData = null;
                updateUI();
                break;
            case SPORT_HRC_MESSEN_START:
                MyLog.info("event: " + event.index);
                showCountdown = true;
                updateUI();
                break;
            case SPORT_HRC_MESSEN_STOP:
                MyLog.info("event: " + event.index);
                showCountdown = false;
                finsih = true;
                updateUI();
                break;
            // The answer to the GET_EXTERNDISPLAY_AKTIV request posted in onResume. It only stores
            // the flag, which the next tap on the time field reads.
            case RESULT_EXTERNDISPLAY_AKTIV:
                MyLog.info("event: " + event.index);
                externDisplayAktiv = event.data_boolean;
                break;
            case MSG_EXTERNSTREETVIEWDISPLAY_AKTIV:
                MyLog.info("event: " + event.index);
                externStreetviewDisplayAktiv = event.data_boolean;
                break;
            case MSG_SPORTDATA:
                sportData = event.sportData;
                updateUI();
                break;
            // Refreshes the status line, then shows the one-time dialog naming which device limit
            // was reached.
            case MSG_DEVICE_MAXIMUM:
                updateUI();
                show_Msg_DeviceMaximum(AnzeigeTyp.fromId(event.data_int_1));
                break;
        }
    }

    /**
     * Maps the display type to a label; any other type gets the undefined label. The flag is set
     * before the dialog is built, so events arriving while it is open are ignored. OK refreshes
     * the status line and does not reset the flag.
     */
    private void show_Msg_DeviceMaximum(AnzeigeTyp anzeigeTyp){
        if (showDeviceMaximumAktiv) return;

        String startText = "";
        switch (anzeigeTyp){
            case Time:
                startText = getString(R.string.universaltext_zeit);
                break;
            case Distance:
                startText = getString(R.string.universaltext_distance);
                break;
            case Calorie:
                startText = getString(R.string.universaltext_kalorien);
                break;
            case Stroke:
                startText = getString(R.string.universaltext_schlaege);
                break;
            default:
                startText = getString(R.string.universaltext_undefiniert);
                break;
        }

        String message = String.format(getString(R.string.fieldsportnormal_stop_device_maximum),startText );
        showDeviceMaximumAktiv = true;
        MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(context);
        builder.setIcon(R.mipmap.ic_launcher)
                .setTitle(context.getString(R.string.universaltext_info))
                .setMessage(message)
                .setNeutralButton(R.string.universaltext_ok, (dialog, id) -> {
                        MyLog.info("ok");
                        updateUI();
                })
                .show();
    }

    // private
    private void removeMapsBackground() {
        // Also clears needOnline, so after a pause the no-internet text stays hidden until
        // needOnline is set again. The chart tag was already removed in onPause, so this second
        // removal usually only logs the not-found warning.
        needOnline = false;
        removeFragment(TAG_FIELDCHART);
    }

    /**
     * Returns silently when the inflated layout has no such container, which is how the optional
     * slots are handled. replace drops any previous child in that container. commitNow makes the
     * child findable by tag immediately, which the tag checks in onResume and updateUI rely on.
     */
    private void replaceFragmentAndVisible(Fragment fragment, String tag, int containerViewId) {
        FrameLayout frameLayout = rootView.findViewById(containerViewId);
        if (frameLayout == null) return;
        frameLayout.setVisibility(View.VISIBLE);
        MyLog.info("RF Add: "+tag);
        FragmentTransaction ft;
        ft = getChildFragmentManager().beginTransaction();
        ft.replace(containerViewId, fragment, tag);
        ft.commitNow();
    }

    /**
     * Any exception from the fragment manager is logged, so one failed removal does not stop the
     * rest of the teardown in onPause.
     */
    private void removeFragment(String tag) {
        try {
            Fragment fragment = getChildFragmentManager().findFragmentByTag(tag);
            if (fragment != null) {
                MyLog.info("RF Remove: "+tag);
                getChildFragmentManager().beginTransaction().remove(fragment).commitNow();
            } else {
                MyLog.warn("RF Not found: "+tag);
            }
        }catch (Exception e){
            MyLog.error(e.getMessage());
            MyLog.info("RF Error: "+tag);
        }
    }

    // Hilfe ausfuehren
    private final Runnable mHelpRunnable = this::showHelp1;

    /**
     * Shows the first hint 400 ms after resume, when the children are attached. The chain runs
     * showHelp1, then showHelp2, then showHelp3, and each step passes straight to the next when
     * its preference flag is already set.
     */
    private void useHelp() {
        if (mHelpHandler == null) {
            mHelpHandler = new Handler();
            mHelpHandler.postDelayed(mHelpRunnable, 400);
        }
    }

    /**
     * Called in onPause so an open overlay does not outlive the child fragments it points at.
     */
    private void destroyHelpView() {
        if (mGuideView != null) {
            MyLog.info("Dismiss Hint");
            mGuideView.dismiss();
            mGuideView = null;
        }
    }

    /**
     * Each hint reappears on later first resumes until it is dismissed once. Dismissing stores the
     * flag and immediately opens the next hint. The focus listener repositions the overlay when
     * the target view's focus changes.
     */
    private void showHelp1() {
        if (sharedPref == null) return;
        boolean hintFieldSportBig1 = sharedPref.getBoolean("pref_key_help_fieldsportbig_1",false);
        if (hintFieldSportBig1){
            showHelp2();
            return;
        }
        if (fragmentFieldTime != null) {
            try {
                mGuideView = new GuideView.Builder(context)
                        .setTitle(getString(R.string.helptext_title_1))
                        .setContentText(context.getResources().getString(R.string.helptext_message_fieldsportbig_1))
                        .setGravity(Gravity.auto)
                        .setDismissType(DismissType.anywhere)
                        .setTargetView(fragmentFieldTime)
                        .setGuideListener(view -> {
                            if (sharedPref != null) sharedPref.edit().putBoolean("pref_key_help_fieldsportbig_1",true).apply();
                            mGuideView = null;
                            showHelp2();
                        })
                        .build();
                mGuideView.show();
                fragmentFieldTime.setOnFocusChangeListener((v, hasFocus) ->
                        { if (mGuideView != null) mGuideView.updateGuideViewLocation(); });

            } catch (Resources.NotFoundException e) {
                MyLog.error(e.getMessage());
            }
        }
    }

    /**
     * Second hint, targeting the first value tile. Like the first, dismissing it stores its
     * preference flag and moves on to the third hint.
     */
    private void showHelp2() {
        if (sharedPref == null) return;
        boolean hintFieldSportNormal2 = sharedPref.getBoolean("pref_key_help_fieldsportbig_2",false);
        if (hintFieldSportNormal2){
            showHelp3();
            return;
        }
        if (fragmentFieldRow1_1 != null) {
            try {
                mGuideView = new GuideView.Builder(context)
                        .setTitle(getString(R.string.helptext_title_1))
                        .setContentText(context.getResources().getString(R.string.helptext_message_fieldsportbig_2))
                        .setGravity(Gravity.auto)
                        .setDismissType(DismissType.anywhere)
                        .setTargetView(fragmentFieldRow1_1)
                        .setGuideListener(view -> {
                            if (sharedPref != null) sharedPref.edit().putBoolean("pref_key_help_fieldsportbig_2",true).apply();
                            mGuideView = null;
                            showHelp3();
                        })
                        .build();
                mGuideView.show();
                fragmentFieldRow1_1.setOnFocusChangeListener((v, hasFocus) ->
                        { if (mGuideView != null) mGuideView.updateGuideViewLocation(); });

            } catch (Resources.NotFoundException e) {
                MyLog.error(e.getMessage());
            }
        }
    }

    /**
     * Last hint, targeting the chart container. Dismissing it stores the flag and ends the chain.
     * It is shown even if the chart container is currently GONE.
     */
    private void showHelp3() {
        if (sharedPref == null) return;
        boolean hintFieldSportNormal3 = sharedPref.getBoolean("pref_key_help_fieldsportbig_3",false);
        if (hintFieldSportNormal3){
            return;
        }
        if (fragmentFieldChart != null) {
            try {
                mGuideView = new GuideView.Builder(context)
                        .setTitle(getString(R.string.helptext_title_1))
                        .setContentText(context.getResources().getString(R.string.helptext_message_fieldsportbig_3))
                        .setGravity(Gravity.auto)
                        .setDismissType(DismissType.anywhere)
                        .setTargetView(fragmentFieldChart)
                        .setGuideListener(view -> {
                            if (sharedPref != null) sharedPref.edit().putBoolean("pref_key_help_fieldsportbig_3",true).apply();
                            mGuideView = null;
                        })
                        .build();
                mGuideView.show();
                fragmentFieldChart.setOnFocusChangeListener((v, hasFocus) ->
                        { if (mGuideView != null) mGuideView.updateGuideViewLocation(); });

            } catch (Resources.NotFoundException e) {
                MyLog.error(e.getMessage());
            }
        }
    }
}
