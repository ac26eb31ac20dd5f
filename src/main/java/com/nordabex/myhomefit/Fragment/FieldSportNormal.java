/*
 * Builds and runs the workout screen in its normal layout as a fragment that fills its frame
 * layouts with child fragments. On every resume it registers with EventBus and places these child
 * fragments: start and stop buttons, incline or level buttons chosen by the hometrainer's
 * capabilities, six value fields, the round field, an optional text strip, the map overview and a
 * chart. onPause removes them all and unregisters again. Vertical swipes on the time frame fade
 * the other frames and, after 200 ms, tell the host activity through OnFieldSportNormal. EventBus
 * events update the status text and the countdown and finish flags, and a finish flag shows
 * FieldFinish. A chain of up to four GuideView hints runs once per preference key.
 */
package com.nordabex.myhomefit.Fragment;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.Space;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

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
import com.nordabex.myhomefit.Fields.User;
import com.nordabex.myhomefit.R;
import com.nordabex.myhomefit.Utility.MyLog;
import com.nordabex.myhomefit.Utility.Utils;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;

import java.util.Locale;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import smartdevelop.ir.eram.showcaseviewlib.GuideView;
import smartdevelop.ir.eram.showcaseviewlib.config.DismissType;
import smartdevelop.ir.eram.showcaseviewlib.config.Gravity;

/**
 * Fragment that implements the swipe callbacks from MySwipeDetector, the long-click handler for
 * the six value frames, and the click handler for the time frame. Its view references are filled
 * in onCreateView, and its child fragments live only between onResume and onPause.
 */
public class FieldSportNormal extends Fragment implements SwipeInterface, View.OnLongClickListener, View.OnClickListener {

    /**
     * Child-fragment tags. replaceFragmentAndVisible adds each child under one of these tags, and
     * removeFragment looks it up by the same tag in onPause. A tag therefore identifies the
     * fragment, not the frame it sits in.
     */
    private final static String TAG_FIELDROUND = "tag_fieldRound";
    private final static String TAG_FIELDFINISH = "tag_fieldFinish";
    private final static String TAG_FIELDCHART = "tag_fieldChart";
    private final static String TAG_FIELD_ROW1_1 = "tag_field_Row1_1";
    private final static String TAG_FIELD_ROW1_2 = "tag_field_Row1_2";
    private final static String TAG_FIELD_ROW1_3 = "tag_field_Row1_3";
    private final static String TAG_FIELD_ROW1_4 = "tag_field_Row1_4";
    private final static String TAG_FIELD_ROW2_1 = "tag_field_Row2_1";
    private final static String TAG_FIELD_ROW2_2 = "tag_field_Row2_2";
    private final static String TAG_FIELDTEXTHORIZONTAL = "tag_fieldTextHorizontal";
    private final static String TAG_FIELDMAPSOVERVIEW = "tag_fieldmapsoverview";
    private final static String TAG_FIELDBUTTONSVERTICALVALUE_INCLINE = "tag_fieldButtonsVerticalValue_Incline";
    private final static String TAG_FIELDBUTTONSVERTICALVALUE_LEVEL = "tag_fieldButtonsVerticalValue_Level";
    private final static String TAG_FRAGMENTFIELDBTN_1 = "tag_fragmentFieldBtn_1";
    private final static String TAG_FRAGMENTFIELDBTN_2 = "tag_fragmentFieldBtn_2";
    private final static String TAG_FRAGMENTFIELDBTN_3 = "tag_fragmentFieldBtn_3";
    private final static String TAG_FRAGMENTFIELDBTN_4 = "tag_fragmentFieldBtn_4";
    private final static String TAG_FRAGMENTFIELDBTN_START = "tag_fragmentFieldBtn_START";
    private final static String TAG_FRAGMENTFIELDBTN_STOP = "tag_fragmentFieldBtn_STOP";
    private final static String TAG_FIELDBUTTONSVERTICAL_INCLINE = "tag_fieldButtonsVertical_Incline";
    private final static String TAG_FIELDBUTTONSVERTICAL_LEVEL = "tag_fieldbuttonsvertical_level";
    private final static String TAG_FIELDEXTPROGRAM = "tag_fieldExtProgram";

    /**
     * Bundle keys for the three flags written in onSaveInstanceState and read back in
     * onCreateView.
     */
    private final static String KEY_ADS_AKTIV = "KEY_ADS_AKTIV";
    private final static String KEY_SHOWCOUNTDOWN = "KEY_SHOWCOUNTDOWN";
    private final static String KEY_FINISH = "KEY_FINISH";

    /**
     * While true, onResume and initMapsBackground return early and build nothing. The flag is only
     * ever assigned from saved state.
     */
    private boolean ads_aktiv = false;
    private Context context;
    private View rootView;

    private OnFieldSportNormal listener;
    private Handler mSwipeHandler;
    private SharedPreferences sharedPref;
    private GuideView mGuideView;
    private FrameLayout fragmentFieldBtnStart;
    private FrameLayout fragmentFieldBtnStop;

    private FrameLayout fragmentFieldRow1_1;
    private FrameLayout fragmentFieldRow1_2;
    private FrameLayout fragmentFieldRow1_3;
    private FrameLayout fragmentFieldRow1_4;
    private FrameLayout fragmentFieldRow2_1;
    private FrameLayout fragmentFieldRow2_2;
    private FrameLayout fragmentFieldTime;
    private FrameLayout fragmentFieldChart;
    private FrameLayout fragmentFieldTextHorizontal;
    private FrameLayout fragmentFieldMapsOverview;
    private FrameLayout fragmentFieldButtonsIncLineValue;
    private FrameLayout fragmentFieldButtonsLevelValue;

    private FrameLayout fragmentFieldBtn_1;
    private FrameLayout fragmentFieldBtn_2;
    private FrameLayout fragmentFieldBtn_3;
    private FrameLayout fragmentFieldBtn_4;

    private AppCompatTextView txt_sport_status;

    private User user;
    private Hometrainer hometrainer;
    private SportData sportData;
    private SportTarget zielSportTarget;
    /**
     * While true, updateUI shows no sport-data hints. It is set by SPORT_HRC_MESSEN_START, cleared
     * by SPORT_HRC_MESSEN_STOP, or restored from arguments or saved state.
     */
    private boolean showCountdown = false;
    /**
     * Finish flag. Once true, swipes are cancelled instead of passed on, data hints are
     * suppressed, and updateUI adds FieldFinish. It comes from arguments or saved state, or is set
     * by SPORT_HRC_MESSEN_STOP.
     */
    private boolean finsih = false;
    /**
     * Set from MSG_TO_STREETVIEW_NO_PICTURE. When it is true and the map type is 6, updateUI shows
     * the distance message.
     */
    private boolean noStreetviewPicture;
    private int oldMapType;
    /**
     * Guards the device-maximum dialog so that only one is shown. onCreateView resets it to false.
     */
    private boolean showDeviceMaximumAktiv;

    private AppCompatImageView buttonContainer_background;

    private Handler mHelpHandler;
    /**
     * Delayed entry point of the help chain. useHelp posts it once, 200 ms after the map
     * background is set up.
     */
    private final Runnable mHelpRunnable = this::showHelp1;

    /**
     * Completes a downward swipe. When finished it rolls back like a cancelled swipe. Otherwise it
     * fades every frame, the background and the map overview to transparent over 200 ms, then
     * tells the listener up=false. The 200 ms post delay matches the fade duration, so the
     * listener fires once the fade is done.
     */
    @Override
    public void onSwipeTop2Bottom(View v) {
        // After finish the gesture is refused and the partly moved views are restored through
        // onSwipeMovingCancel.
        if (finsih) {
            MyLog.info("Abbruch da Finish==true");
            onSwipeMovingCancel(v);
        } else {
            if (fragmentFieldTime != null) {
                fragmentFieldTime.animate().alpha(0.0f).setDuration(200);
            }
            if (buttonContainer_background != null) {
                buttonContainer_background.animate().alpha(0.0f).setDuration(200);
            }
            if (fragmentFieldMapsOverview != null) {
                fragmentFieldMapsOverview.animate().alpha(0.0f).setDuration(200);
            }
            if (fragmentFieldBtnStart != null) {
                fragmentFieldBtnStart.animate().alpha(0.0f).setDuration(200);
            }
            if (fragmentFieldBtnStop != null) {
                fragmentFieldBtnStop.animate().alpha(0.0f).setDuration(200);
            }
            if (fragmentFieldButtonsIncLineValue != null) {
                fragmentFieldButtonsIncLineValue.animate().alpha(0.0f).setDuration(200);
            }
            if (fragmentFieldButtonsLevelValue != null) {
                fragmentFieldButtonsLevelValue.animate().alpha(0.0f).setDuration(200);
            }
            if (fragmentFieldBtn_1 != null) {
                fragmentFieldBtn_1.animate().alpha(0.0f).setDuration(200);
            }
            if (fragmentFieldBtn_2 != null) {
                fragmentFieldBtn_2.animate().alpha(0.0f).setDuration(200);
            }
            if (fragmentFieldBtn_3 != null) {
                fragmentFieldBtn_3.animate().alpha(0.0f).setDuration(200);
            }
            if (fragmentFieldBtn_4 != null) {
                fragmentFieldBtn_4.animate().alpha(0.0f).setDuration(200);
            }
            if (fragmentFieldRow1_1 != null) {
                fragmentFieldRow1_1.animate().alpha(0.0f).setDuration(200);
            }
            if (fragmentFieldRow1_2 != null) {
                fragmentFieldRow1_2.animate().alpha(0.0f).setDuration(200);
            }
            if (fragmentFieldRow1_3 != null) {
                fragmentFieldRow1_3.animate().alpha(0.0f).setDuration(200);
            }
            if (fragmentFieldRow1_4 != null) {
                fragmentFieldRow1_4.animate().alpha(0.0f).setDuration(200);
            }
            if (fragmentFieldRow2_1 != null) {
                fragmentFieldRow2_1.animate().alpha(0.0f).setDuration(200);
            }
            if (fragmentFieldRow2_2 != null) {
                fragmentFieldRow2_2.animate().alpha(0.0f).setDuration(200);
            }
            if (fragmentFieldTextHorizontal != null) {
                fragmentFieldTextHorizontal.animate().alpha(0.0f).setDuration(200);
            }
            if (fragmentFieldChart != null) {
                fragmentFieldChart.animate().alpha(0.0f).setDuration(200);
            }

            // The handler is created and the callback posted only while mSwipeHandler is null.
            // Nothing here sets it back to null, so one instance delivers at most one swipe
            // callback.
            if (mSwipeHandler == null) {
                mSwipeHandler = new Handler();
                mSwipeHandler.postDelayed(this::callbackSwipeDown, 200);
            }
        }
    }

    @Override
    public void onSwipeLeft2Right(View v) {
    }

    @Override
    public void onSwipeRight2Left(View v) {
    }

    /**
     * Completes an upward swipe the same way as a downward one, but reports up=true. Its fade list
     * leaves out the map overview and the button background, so those stay visible.
     */
    @Override
    public void onSwipeBottom2Top(View v) {
        if (finsih) {
            MyLog.info("Abbruch da Finish==true");
            onSwipeMovingCancel(v);
        } else {
            if (fragmentFieldTime != null) {
                fragmentFieldTime.animate().alpha(0.0f).setDuration(200);
            }
            if (fragmentFieldButtonsIncLineValue != null) {
                fragmentFieldButtonsIncLineValue.animate().alpha(0.0f).setDuration(200);
            }
            if (fragmentFieldButtonsLevelValue != null) {
                fragmentFieldButtonsLevelValue.animate().alpha(0.0f).setDuration(200);
            }
            if (fragmentFieldBtnStart != null) {
                fragmentFieldBtnStart.animate().alpha(0.0f).setDuration(200);
            }
            if (fragmentFieldBtnStop != null) {
                fragmentFieldBtnStop.animate().alpha(0.0f).setDuration(200);
            }
            if (fragmentFieldBtn_1 != null) {
                fragmentFieldBtn_1.animate().alpha(0.0f).setDuration(200);
            }
            if (fragmentFieldBtn_2 != null) {
                fragmentFieldBtn_2.animate().alpha(0.0f).setDuration(200);
            }
            if (fragmentFieldBtn_3 != null) {
                fragmentFieldBtn_3.animate().alpha(0.0f).setDuration(200);
            }
            if (fragmentFieldBtn_4 != null) {
                fragmentFieldBtn_4.animate().alpha(0.0f).setDuration(200);
            }
            if (fragmentFieldRow1_1 != null) {
                fragmentFieldRow1_1.animate().alpha(0.0f).setDuration(200);
            }
            if (fragmentFieldRow1_2 != null) {
                fragmentFieldRow1_2.animate().alpha(0.0f).setDuration(200);
            }
            if (fragmentFieldRow1_3 != null) {
                fragmentFieldRow1_3.animate().alpha(0.0f).setDuration(200);
            }
            if (fragmentFieldRow1_4 != null) {
                fragmentFieldRow1_4.animate().alpha(0.0f).setDuration(200);
            }
            if (fragmentFieldRow2_1 != null) {
                fragmentFieldRow2_1.animate().alpha(0.0f).setDuration(200);
            }
            if (fragmentFieldRow2_2 != null) {
                fragmentFieldRow2_2.animate().alpha(0.0f).setDuration(200);
            }
            if (fragmentFieldTextHorizontal != null) {
                fragmentFieldTextHorizontal.animate().alpha(0.0f).setDuration(200);
            }
            if (fragmentFieldChart != null) {
                fragmentFieldChart.animate().alpha(0.0f).setDuration(200);
            }

            // Same once-per-instance rule as the downward swipe: the callback is posted only while
            // mSwipeHandler is null.
            if (mSwipeHandler == null) {
                mSwipeHandler = new Handler();
                mSwipeHandler.postDelayed(this::callbackSwipeUp, 200);
            }
        }
    }

    /**
     * Follows the finger during a vertical drag. Only the time frame moves, by y, while every
     * other frame takes the alpha computed by MySwipeDetector. Any exception is swallowed, so a
     * drag cannot crash the screen.
     */
    @Override
    public void onSwipeMovingVertical(View v, boolean animated_view_up, float y, float alpha) {
        MyLog.info("pos: " + y + " alpha: " + alpha);

        try {
            if (fragmentFieldTime != null) {
                fragmentFieldTime.setTranslationY(y);
            }
            if (buttonContainer_background != null) {
                buttonContainer_background.setAlpha(alpha);
            }
            if (fragmentFieldMapsOverview != null) {
                fragmentFieldMapsOverview.setAlpha(alpha);
            }
            if (fragmentFieldBtnStart != null) {
                fragmentFieldBtnStart.setAlpha(alpha);
            }
            if (fragmentFieldBtnStop != null) {
                fragmentFieldBtnStop.setAlpha(alpha);
            }
            if (fragmentFieldButtonsIncLineValue != null) {
                fragmentFieldButtonsIncLineValue.setAlpha(alpha);
            }
            if (fragmentFieldButtonsLevelValue != null) {
                fragmentFieldButtonsLevelValue.setAlpha(alpha);
            }
            if (fragmentFieldBtn_1 != null) {
                fragmentFieldBtn_1.setAlpha(alpha);
            }
            if (fragmentFieldBtn_2 != null) {
                fragmentFieldBtn_2.setAlpha(alpha);
            }
            if (fragmentFieldBtn_3 != null) {
                fragmentFieldBtn_3.setAlpha(alpha);
            }
            if (fragmentFieldBtn_4 != null) {
                fragmentFieldBtn_4.setAlpha(alpha);
            }
            if (fragmentFieldRow1_1 != null) {
                fragmentFieldRow1_1.setAlpha(alpha);
            }
            if (fragmentFieldRow1_2 != null) {
                fragmentFieldRow1_2.setAlpha(alpha);
            }
            if (fragmentFieldRow1_3 != null) {
                fragmentFieldRow1_3.setAlpha(alpha);
            }
            if (fragmentFieldRow1_4 != null) {
                fragmentFieldRow1_4.setAlpha(alpha);
            }
            if (fragmentFieldRow2_1 != null) {
                fragmentFieldRow2_1.setAlpha(alpha);
            }
            if (fragmentFieldRow2_2 != null) {
                fragmentFieldRow2_2.setAlpha(alpha);
            }
            if (fragmentFieldTextHorizontal != null) {
                fragmentFieldTextHorizontal.setAlpha(alpha);
            }
            if (fragmentFieldChart != null) {
                fragmentFieldChart.setAlpha(alpha);
            }
        } catch (Exception e) {
            MyLog.error("");
        }
    }

    /**
     * Undoes a partial or refused swipe. It hands the time frame to MySwipeDetector's animation
     * and fades every frame changed by the drag or fade methods back to full opacity over 200 ms.
     */
    @Override
    public void onSwipeMovingCancel(View v) {
        MySwipeDetector.animateSwipeViewUp(fragmentFieldTime, false);
        if (fragmentFieldMapsOverview != null) {
            fragmentFieldMapsOverview.animate().alpha(1.0f).setDuration(200);
        }
        if (buttonContainer_background != null) {
            buttonContainer_background.animate().alpha(1.0f).setDuration(200);
        }
        if (fragmentFieldButtonsIncLineValue != null) {
            fragmentFieldButtonsIncLineValue.animate().alpha(1.0f).setDuration(200);
        }
        if (fragmentFieldButtonsLevelValue != null) {
            fragmentFieldButtonsLevelValue.animate().alpha(1.0f).setDuration(200);
        }
        if (fragmentFieldBtnStart != null) {
            fragmentFieldBtnStart.animate().alpha(1.0f).setDuration(200);
        }
        if (fragmentFieldBtnStop != null) {
            fragmentFieldBtnStop.animate().alpha(1.0f).setDuration(200);
        }
        if (fragmentFieldBtn_1 != null) {
            fragmentFieldBtn_1.animate().alpha(1.0f).setDuration(200);
        }
        if (fragmentFieldBtn_2 != null) {
            fragmentFieldBtn_2.animate().alpha(1.0f).setDuration(200);
        }
        if (fragmentFieldBtn_3 != null) {
            fragmentFieldBtn_3.animate().alpha(1.0f).setDuration(200);
        }
        if (fragmentFieldBtn_4 != null) {
            fragmentFieldBtn_4.animate().alpha(1.0f).setDuration(200);
        }
        if (fragmentFieldRow1_1 != null) {
            fragmentFieldRow1_1.animate().alpha(1.0f).setDuration(200);
        }
        if (fragmentFieldRow1_2 != null) {
            fragmentFieldRow1_2.animate().alpha(1.0f).setDuration(200);
        }
        if (fragmentFieldRow1_3 != null) {
            fragmentFieldRow1_3.animate().alpha(1.0f).setDuration(200);
        }
        if (fragmentFieldRow1_4 != null) {
            fragmentFieldRow1_4.animate().alpha(1.0f).setDuration(200);
        }
        if (fragmentFieldRow2_1 != null) {
            fragmentFieldRow2_1.animate().alpha(1.0f).setDuration(200);
        }
        if (fragmentFieldRow2_2 != null) {
            fragmentFieldRow2_2.animate().alpha(1.0f).setDuration(200);
        }
        if (fragmentFieldTextHorizontal != null) {
            fragmentFieldTextHorizontal.animate().alpha(1.0f).setDuration(200);
        }
        if (fragmentFieldChart != null) {
            fragmentFieldChart.animate().alpha(1.0f).setDuration(200);
        }
    }

    @Override
    public void onSwipeMovingHorizontal(View v, boolean animated_view_left, float x, float alpha) {
    }

    /**
     * Handles the click listener that setupSwipe puts on the time frame. The map type picker opens
     * only when a target with a program exists and that program's type is Maps. Each link in that
     * chain is null-checked.
     */
    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.fragmentFieldTime: {
                MyLog.info("Settings");
                if (zielSportTarget != null) {
                    if (zielSportTarget.getProgram() != null) {
                        if (zielSportTarget.getProgram().getTyp() == ProgramTyp.Maps) {
                            Utils.clickAnimation(view);
                            picker_maptype();
                        }
                    }
                }
                break;
            }
        }
    }

    /**
     * Host callback for a completed vertical swipe: up is true for a bottom-to-top swipe and false
     * for top-to-bottom.
     */
    public interface OnFieldSportNormal {
        void onFieldSportNormal_Swipe(boolean up);
    }

    /**
     * The cast throws ClassCastException if the activity does not implement OnFieldSportNormal.
     * Without this call the listener stays null and swipe callbacks are dropped.
     */
    public void setOnFieldSportNormal_Swipe(Activity activity) {
        listener = (OnFieldSportNormal) activity;
    }

    private void callbackSwipeUp() {
        MyLog.info("");
        if (listener != null) {
            listener.onFieldSportNormal_Swipe(true);
        }
    }

    private void callbackSwipeDown() {
        MyLog.info("");
        if (listener != null) {
            listener.onFieldSportNormal_Swipe(false);
        }
    }

    /**
     * Stores the two flags as fragment arguments. The keys "showCountdown" and "finsih" must stay
     * identical to the ones onCreateView reads back with getBoolean.
     */
    public static FieldSportNormal newInstance(boolean showCountdown, boolean finish) {
        FieldSportNormal fragment = new FieldSportNormal();
        Bundle args = new Bundle();
        args.putSerializable("showCountdown", showCountdown);
        args.putSerializable("finsih", finish);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Loads the active user, hometrainer and target from AktivSettings, restores the flags,
     * inflates the layout and caches every frame. No child fragments are added here; onResume does
     * that. Saved state takes precedence over the arguments, so flags changed by events survive a
     * recreation.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        this.user = AktivSettings.getInstance().getAktivUser();
        this.hometrainer = AktivSettings.getInstance().getAktivHometrainer();
        this.zielSportTarget = AktivSettings.getInstance().getZielSportTarget();
        // context is set in onAttach, which runs before onCreateView, so it is already available
        // for the preferences lookup.
        sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
        showDeviceMaximumAktiv = false;

        if (savedInstanceState != null) {
            ads_aktiv = savedInstanceState.getBoolean(KEY_ADS_AKTIV);
            showCountdown = savedInstanceState.getBoolean(KEY_SHOWCOUNTDOWN);
            finsih = savedInstanceState.getBoolean(KEY_FINISH);
        } else if (getArguments() != null) {
            showCountdown = getArguments().getBoolean("showCountdown");
            finsih = getArguments().getBoolean("finsih");
        }

        // hometrainer and zielSportTarget are dereferenced without a check, so AktivSettings must
        // hold both before this fragment's view is created.
        MyLog.info(hometrainer.toString());
        oldMapType = zielSportTarget.getMapType();

        rootView = inflater.inflate(R.layout.fragment_sport_normal, container, false);

        fragmentFieldBtnStart = rootView.findViewById(R.id.fragmentFieldBtnStart);
        fragmentFieldBtnStop = rootView.findViewById(R.id.fragmentFieldBtnStop);

        // Only the six value frames get the long-click listener. onLongClick turns each one into a
        // slot index for the value selection screen.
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

        fragmentFieldTime = rootView.findViewById(R.id.fragmentFieldTime);
        fragmentFieldChart = rootView.findViewById(R.id.fragmentFieldChart);
        fragmentFieldTextHorizontal = rootView.findViewById(R.id.fragmentFieldTextHorizontal);
        if (fragmentFieldTextHorizontal != null) {
            fragmentFieldTextHorizontal.setVisibility(View.GONE);
        }

        buttonContainer_background = rootView.findViewById(R.id.buttonContainer_background);
        fragmentFieldMapsOverview = rootView.findViewById(R.id.fragmentFieldMapsOverview);

        fragmentFieldButtonsIncLineValue = rootView.findViewById(R.id.fragmentFieldButtonsIncLineValue);
        fragmentFieldButtonsLevelValue = rootView.findViewById(R.id.fragmentFieldButtonsLevelValue);
        fragmentFieldBtn_1 = rootView.findViewById(R.id.fragmentFieldBtn_1);
        fragmentFieldBtn_2 = rootView.findViewById(R.id.fragmentFieldBtn_2);
        fragmentFieldBtn_3 = rootView.findViewById(R.id.fragmentFieldBtn_3);
        fragmentFieldBtn_4 = rootView.findViewById(R.id.fragmentFieldBtn_4);

        txt_sport_status = rootView.findViewById(R.id.txt_sport_status);

        // Posted so the height is read after the frame has been laid out. Read directly here it
        // would still be 0, and so would the swipe threshold.
        fragmentFieldTime.post(() -> setupSwipe(fragmentFieldTime.getHeight()));

        return rootView;
    }

    /**
     * Installs the swipe detector and the click listener on the time frame. The threshold is 20%
     * of the frame height: a 400 px frame needs an 80 px vertical move to count as a swipe.
     */
    private void setupSwipe(int viewSize) {
        // swipe threshold: 20% of the view height
        float swipeDetectThreshold = viewSize * 0.2f;
        MyLog.info("ViewSize " + viewSize);
        fragmentFieldTime.setOnTouchListener(new MySwipeDetector(FieldSportNormal.this, (int) swipeDetectThreshold, 2));
        fragmentFieldTime.setOnClickListener(FieldSportNormal.this);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        this.context = context;
    }

    /**
     * Rebuilds the whole screen on each resume, because onPause removes all child fragments. It
     * first hides every optional frame, then fills frames through replaceFragmentAndVisible, which
     * makes visible only the frames it fills. The trainer capabilities decide which button frames
     * appear. Finally it sets up the map and chart background, which also starts the help chain.
     */
    @Override
    public void onResume() {
        super.onResume();

        if (ads_aktiv) {
            MyLog.info("after Interstitial");
            return;
        }
        MyLog.info("after Ads");
        // The subscription is paired with the unregister in onPause. It sits after the early
        // return, so nothing is registered while ads_aktiv is true.
        EventBus.getDefault().register(this);

        fragmentFieldBtn_1.setVisibility(View.GONE);
        fragmentFieldBtn_2.setVisibility(View.GONE);
        fragmentFieldBtn_3.setVisibility(View.GONE);
        fragmentFieldBtn_4.setVisibility(View.GONE);
        fragmentFieldButtonsIncLineValue.setVisibility(View.GONE);
        fragmentFieldButtonsLevelValue.setVisibility(View.GONE);
        fragmentFieldTextHorizontal.setVisibility(View.GONE);
        fragmentFieldChart.setVisibility(View.GONE);

        replaceFragmentAndVisible(FieldButtonEinzel.newInstance(ButtonType.START, ButtonInfoType.INVISIBLE, false, false), TAG_FRAGMENTFIELDBTN_START, R.id.fragmentFieldBtnStart);
        replaceFragmentAndVisible(FieldButtonEinzel.newInstance(ButtonType.STOP, ButtonInfoType.INVISIBLE, false, false), TAG_FRAGMENTFIELDBTN_STOP, R.id.fragmentFieldBtnStop);

        // Button layout. With four buttons, level up and down go into frames 1 and 2 and incline
        // up and down into frames 3 and 4, plus both value columns. With two buttons, only the
        // incline or only the level pair and its value column is added.
        if (user != null) {
            if (hometrainer != null) {
                if (hometrainer.has4Buttons()) {
                    replaceFragmentAndVisible(FieldButtonEinzel.newInstance(ButtonType.INCLINE_UP, ButtonInfoType.INCLINE_VALUE, false, true), TAG_FRAGMENTFIELDBTN_1, R.id.fragmentFieldBtn_3);
                    replaceFragmentAndVisible(FieldButtonEinzel.newInstance(ButtonType.INCLINE_DOWN, ButtonInfoType.INVISIBLE, true, false), TAG_FRAGMENTFIELDBTN_3, R.id.fragmentFieldBtn_4);
                    replaceFragmentAndVisible(FieldButtonEinzel.newInstance(ButtonType.LEVEL_UP, ButtonInfoType.LEVEL_VALUE, false, true), TAG_FRAGMENTFIELDBTN_2, R.id.fragmentFieldBtn_1);
                    replaceFragmentAndVisible(FieldButtonEinzel.newInstance(ButtonType.LEVEL_DOWN, ButtonInfoType.INVISIBLE, true, false), TAG_FRAGMENTFIELDBTN_4, R.id.fragmentFieldBtn_2);
                    replaceFragmentAndVisible(FieldButtonsVerticalValue.newInstance(1, LayoutTyp.NORMAL), TAG_FIELDBUTTONSVERTICALVALUE_INCLINE, R.id.fragmentFieldButtonsIncLineValue);
                    replaceFragmentAndVisible(FieldButtonsVerticalValue.newInstance(0, LayoutTyp.NORMAL), TAG_FIELDBUTTONSVERTICALVALUE_LEVEL, R.id.fragmentFieldButtonsLevelValue);
                } else if (hometrainer.has2Buttons()) {
                    if (hometrainer.hasIncline()) {
                        replaceFragmentAndVisible(FieldButtonEinzel.newInstance(ButtonType.INCLINE_UP, ButtonInfoType.INCLINE_VALUE, false, true), TAG_FRAGMENTFIELDBTN_1, R.id.fragmentFieldBtn_3);
                        replaceFragmentAndVisible(FieldButtonEinzel.newInstance(ButtonType.INCLINE_DOWN, ButtonInfoType.INVISIBLE, true, false), TAG_FRAGMENTFIELDBTN_2, R.id.fragmentFieldBtn_4);
                        replaceFragmentAndVisible(FieldButtonsVerticalValue.newInstance(1, LayoutTyp.NORMAL), TAG_FIELDBUTTONSVERTICALVALUE_INCLINE, R.id.fragmentFieldButtonsIncLineValue);
                    } else {
                        replaceFragmentAndVisible(FieldButtonEinzel.newInstance(ButtonType.LEVEL_UP, ButtonInfoType.LEVEL_VALUE, false, true), TAG_FRAGMENTFIELDBTN_1, R.id.fragmentFieldBtn_1);
                        replaceFragmentAndVisible(FieldButtonEinzel.newInstance(ButtonType.LEVEL_DOWN, ButtonInfoType.INVISIBLE, true, false), TAG_FRAGMENTFIELDBTN_2, R.id.fragmentFieldBtn_2);
                        replaceFragmentAndVisible(FieldButtonsVerticalValue.newInstance(0, LayoutTyp.NORMAL), TAG_FIELDBUTTONSVERTICALVALUE_LEVEL, R.id.fragmentFieldButtonsLevelValue);
                    }
                }
                // A trainer that only shows its level gets a text-only field in frame 2. A
                // treadmill (isLaufband) shows the speed value there instead of the level value.
                if (hometrainer.hasLevelOnlyShow()) {
                    if (hometrainer.isLaufband()) {
                        replaceFragmentAndVisible(FieldButtonEinzel.newInstance(ButtonType.ONLY_TEXTFIELD, ButtonInfoType.SPEED_VALUE, false, false), TAG_FRAGMENTFIELDBTN_1, R.id.fragmentFieldBtn_2);
                    } else {
                        replaceFragmentAndVisible(FieldButtonEinzel.newInstance(ButtonType.ONLY_TEXTFIELD, ButtonInfoType.LEVEL_VALUE, false, false), TAG_FRAGMENTFIELDBTN_1, R.id.fragmentFieldBtn_2);
                    }
                }
            }
        }

        // The six value frames take entries 0 to 5 of getScreenNormalValue in this order: 0 and 1
        // go to row 2, and 2 to 5 go to row 1, left to right. The list must have at least six
        // entries. onLongClick passes the same indices, so Row1_1 opens slot 2.
        replaceFragmentAndVisible(FieldRound.newInstance(LayoutTyp.NORMAL), TAG_FIELDROUND, R.id.fragmentFieldTime);
        replaceFragmentAndVisible(FieldValues.newInstance(hometrainer.getScreenNormalValue().get(0), LayoutTyp.NORMAL, user), TAG_FIELD_ROW2_1, R.id.fragmentFieldRow2_1);
        replaceFragmentAndVisible(FieldValues.newInstance(hometrainer.getScreenNormalValue().get(1), LayoutTyp.NORMAL, user), TAG_FIELD_ROW2_2, R.id.fragmentFieldRow2_2);
        replaceFragmentAndVisible(FieldValues.newInstance(hometrainer.getScreenNormalValue().get(2), LayoutTyp.NORMAL, user), TAG_FIELD_ROW1_1, R.id.fragmentFieldRow1_1);
        replaceFragmentAndVisible(FieldValues.newInstance(hometrainer.getScreenNormalValue().get(3), LayoutTyp.NORMAL, user), TAG_FIELD_ROW1_2, R.id.fragmentFieldRow1_2);
        replaceFragmentAndVisible(FieldValues.newInstance(hometrainer.getScreenNormalValue().get(4), LayoutTyp.NORMAL, user), TAG_FIELD_ROW1_3, R.id.fragmentFieldRow1_3);
        replaceFragmentAndVisible(FieldValues.newInstance(hometrainer.getScreenNormalValue().get(5), LayoutTyp.NORMAL, user), TAG_FIELD_ROW1_4, R.id.fragmentFieldRow1_4);

        // The text strip appears only for trainers with text display and programs other than
        // Manuell. Here getProgram() is dereferenced without a null check. If a text fragment
        // already exists under its tag, nothing new is added.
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

        initMapsBackground();
    }

    /**
     * Adds the map overview and the chart below the other frames, then schedules the help hints.
     * Each fragment is added only when a lookup by tag finds nothing. The chart receives the
     * target's current map type.
     */
    private void initMapsBackground () {
        MyLog.info("");
        if (ads_aktiv) {
            return;
        }
        MyLog.info("Start replace Maps Fragment");
        MyLog.info("Is Map");
        FieldMapsOverview fieldMapsOverview = (FieldMapsOverview) getChildFragmentManager().findFragmentByTag(TAG_FIELDMAPSOVERVIEW);
        if (fieldMapsOverview == null) {
            MyLog.info(TAG_FIELDMAPSOVERVIEW);
            replaceFragmentAndVisible(FieldMapsOverview.newInstance(), TAG_FIELDMAPSOVERVIEW, R.id.fragmentFieldMapsOverview);
        }

        FieldChart fieldChartMaps_2 = (FieldChart) getChildFragmentManager().findFragmentByTag("fieldChart");
        if (fieldChartMaps_2 == null) {
            MyLog.info("fieldChartMaps_2-Maps");
            replaceFragmentAndVisible(FieldChart.newInstance(false, zielSportTarget.getMapType(), 0), TAG_FIELDCHART, R.id.fragmentFieldChart);
        }
        useHelp();
    }

    /**
     * Recomputes the single status line. It starts hidden, and every matching rule then sets text
     * and shows it, so the last match in this order wins. For example, with pause active (aktiv 2)
     * and hint HINT_PRESS_START_APP, the line shows hint text 10. With sportData null, or during
     * countdown or finish, no data hint is shown. On finish it also adds FieldFinish once.
     */
    private void updateUI () {
        txt_sport_status.setVisibility(View.INVISIBLE);

        if (noStreetviewPicture && !finsih) {
            // Street View (map type 6) without a nearby picture shows the search distance, clamped
            // to at least 10 and truncated to an int: 4.3 becomes 10 and 25.7 becomes 25.
            if (zielSportTarget.getMapType() == 6) {
                double distance = zielSportTarget.getMapDistanceStreetViewAround();
                if (distance < 10) {
                    distance = 10;
                }
                String msg = String.format(Locale.getDefault(), getString(R.string.fieldstreetview_no_picture_near_by), (int) distance);
                txt_sport_status.setText(msg);
                txt_sport_status.setVisibility(View.VISIBLE);
            }
        }

        if (sportData != null) {
            if (!showCountdown && !finsih) {
                if (sportData.getAktiv() == 2) {
                    txt_sport_status.setText(R.string.sport_activity_pause_aktiv);
                    txt_sport_status.setVisibility(View.VISIBLE);
                }

                if (sportData.getAktiv() == 0 && !finsih) {
                    if (hometrainer != null) {
                        if (hometrainer.hasNoFTMSResistance()) {
                            txt_sport_status.setText(R.string.sport_activity_hint_text_05);
                            txt_sport_status.setVisibility(View.VISIBLE);
                        }
                    }
                }

                if (sportData.getAktiv() == 1 && !finsih) {
                    if (sportData.getHint() == SportData.HINT_PRESS_START_FOR_ALL_DATA) {
                        txt_sport_status.setText(R.string.sport_activity_hint_text_05);
                        txt_sport_status.setVisibility(View.VISIBLE);
                    }
                }

                if (sportData.getHint() == SportData.HINT_STOP_FROM_DEVICE_PRESS_START_ON_DEVICE) {
                    txt_sport_status.setText(getString(R.string.sport_activity_hint_text_01));
                    txt_sport_status.setVisibility(View.VISIBLE);
                }

                // Info hardware button Start drücken
                if (sportData.getHint() == SportData.HINT_PRESS_START_ON_DEVICE) {
                    txt_sport_status.setText(getString(R.string.sport_activity_hint_text_02));
                    txt_sport_status.setVisibility(View.VISIBLE);
                }

                if (sportData.getHint() == SportData.HINT_WEITERSTART) {
                    txt_sport_status.setText(R.string.sport_activity_hint_text_03);
                    txt_sport_status.setVisibility(View.VISIBLE);
                }

                // Info für Rudern beginnen
                if (sportData.getHint() == SportData.HINT_START_ROWING) {
                    txt_sport_status.setText(R.string.sport_activity_hint_text_04);
                    txt_sport_status.setVisibility(View.VISIBLE);
                }

                // Info bitte Start drücken
                if (sportData.getHint() == SportData.HINT_PRESS_START_APP) {
                    txt_sport_status.setText(R.string.sport_activity_hint_text_10);
                    txt_sport_status.setVisibility(View.VISIBLE);
                }
            }
        }

        // Any lookup failure is only logged, leaving fieldFinish null, and the finish fragment is
        // then added.
        FieldFinish fieldFinish = null;
        try {
            fieldFinish = (FieldFinish) getChildFragmentManager().findFragmentByTag(TAG_FIELDFINISH);
        } catch (Exception e) {
            MyLog.warn(e.getMessage());
        }
        if (finsih) {
            if (fieldFinish == null) {
                // Fertig stellen
                replaceFragmentAndVisible(FieldFinish.newInstance(), TAG_FIELDFINISH, R.id.fragmentFieldTextHorizontal);
            }
        }
    }

    /**
     * Shows a list of map types that leaves out the current one, and posts SPORT_SET_MAP_TYPE with
     * the chosen id. The ids follow the case labels: 1 normal, 2 3D, 3 satellite, 4 terrain, 5
     * hybrid, 6 Street View, 7 without map. Without a user or a target it shows an error toast and
     * returns.
     */
    private void picker_maptype () {
        CharSequence[] temp;
        if (user == null || zielSportTarget == null) {
            Toast.makeText(context, getString(R.string.universaltext_error_ups), Toast.LENGTH_LONG).show();
            return;
        }

        // the list offers every map type except the current one
        switch (zielSportTarget.getMapType()) {
            case 1 : // Normal
                temp = new CharSequence[] {
                        getString(R.string.universaltext_without_maps),
                        getString(R.string.universaltext_3d),
                        getString(R.string.universaltext_satellit),
                        getString(R.string.universaltext_terrain),
                        getString(R.string.universaltext_hybrid),
                        getString(R.string.universaltext_streetview),
                };
                break;
            case 2 : // 3D
                temp = new CharSequence[] {
                        getString(R.string.universaltext_without_maps),
                        getString(R.string.universaltext_normal),
                        getString(R.string.universaltext_satellit),
                        getString(R.string.universaltext_terrain),
                        getString(R.string.universaltext_hybrid),
                        getString(R.string.universaltext_streetview),
                };
                break;
            case 3 : // Satellit
                temp = new CharSequence[] {
                        getString(R.string.universaltext_without_maps),
                        getString(R.string.universaltext_normal),
                        getString(R.string.universaltext_3d),
                        getString(R.string.universaltext_terrain),
                        getString(R.string.universaltext_hybrid),
                        getString(R.string.universaltext_streetview),
                };
                break;
            case 4 : // Terrain
                temp = new CharSequence[] {
                        getString(R.string.universaltext_without_maps),
                        getString(R.string.universaltext_normal),
                        getString(R.string.universaltext_3d),
                        getString(R.string.universaltext_satellit),
                        getString(R.string.universaltext_hybrid),
                        getString(R.string.universaltext_streetview),
                };
                break;
            case 5 : // Hybrid
                temp = new CharSequence[] {
                        getString(R.string.universaltext_without_maps),
                        getString(R.string.universaltext_normal),
                        getString(R.string.universaltext_3d),
                        getString(R.string.universaltext_satellit),
                        getString(R.string.universaltext_terrain),
                        getString(R.string.universaltext_streetview),
                };
                break;
            case 6 : // Streetview
                temp = new CharSequence[] {
                        getString(R.string.universaltext_without_maps),
                        getString(R.string.universaltext_normal),
                        getString(R.string.universaltext_3d),
                        getString(R.string.universaltext_satellit),
                        getString(R.string.universaltext_terrain),
                        getString(R.string.universaltext_hybrid),
                };
                break;
            case 7 : // Ohne Maps
                temp = new CharSequence[] {
                        getString(R.string.universaltext_normal),
                        getString(R.string.universaltext_3d),
                        getString(R.string.universaltext_satellit),
                        getString(R.string.universaltext_terrain),
                        getString(R.string.universaltext_hybrid),
                        getString(R.string.universaltext_streetview),
                };
                break;
            // Any unknown map type gets the same list as 7, so "without map" is not offered.
            default :
                temp = new CharSequence[] {
                        getString(R.string.universaltext_normal),
                        getString(R.string.universaltext_3d),
                        getString(R.string.universaltext_satellit),
                        getString(R.string.universaltext_terrain),
                        getString(R.string.universaltext_hybrid),
                        getString(R.string.universaltext_streetview),
                };
                break;
        }

        final CharSequence[] items = temp;
        MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(context);
        // The choice is matched by its label, not by position, because the list order differs by
        // current type. With current type 2, item 1 is "normal" and posts id 1. Failures while
        // posting are only logged.
        builder.setItems(items, (dialog, item) -> {
            dialog.dismiss();
            MyLog.info("MapType: " + item + "1");
            try {
                if (items[item].equals(getString(R.string.universaltext_normal))) {
                    EventBus.getDefault().post(new EventBus_Event(EventBus_Constants.Event.SPORT_SET_MAP_TYPE, 1));
                } else if (items[item].equals(getString(R.string.universaltext_3d))) {
                    EventBus.getDefault().post(new EventBus_Event(EventBus_Constants.Event.SPORT_SET_MAP_TYPE, 2));
                } else if (items[item].equals(getString(R.string.universaltext_satellit))) {
                    EventBus.getDefault().post(new EventBus_Event(EventBus_Constants.Event.SPORT_SET_MAP_TYPE, 3));
                } else if (items[item].equals(getString(R.string.universaltext_terrain))) {
                    EventBus.getDefault().post(new EventBus_Event(EventBus_Constants.Event.SPORT_SET_MAP_TYPE, 4));
                } else if (items[item].equals(getString(R.string.universaltext_hybrid))) {
                    EventBus.getDefault().post(new EventBus_Event(EventBus_Constants.Event.SPORT_SET_MAP_TYPE, 5));
                } else if (items[item].equals(getString(R.string.universaltext_streetview))) {
                    EventBus.getDefault().post(new EventBus_Event(EventBus_Constants.Event.SPORT_SET_MAP_TYPE, 6));
                } else if (items[item].equals(getString(R.string.universaltext_without_maps))) {
                    EventBus.getDefault().post(new EventBus_Event(EventBus_Constants.Event.SPORT_SET_MAP_TYPE, 7));
                }
            } catch (Exception e) {
                MyLog.error(e.getMessage());
            }
        });
        // The window is created non-focusable so that showing it does not take focus before it
        // copies the activity's system UI visibility flags. It is made focusable again afterwards
        // so the items can be picked. Any failure here, such as a detached activity, is logged and
        // no dialog appears.
        try {
            AlertDialog alertDialog = builder.create();
            Window window = alertDialog.getWindow();
            if (window != null) {
                window.setFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
            }
            alertDialog.show();
            alertDialog.getWindow().getDecorView().setSystemUiVisibility(getActivity().getWindow().getDecorView().getSystemUiVisibility());
            alertDialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
        } catch (Exception e) {
            MyLog.info(e.getLocalizedMessage());
        }
    }

    /**
     * Saves the three flags that onCreateView restores ahead of the fragment arguments.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        savedInstanceState.putBoolean(KEY_ADS_AKTIV, ads_aktiv);
        savedInstanceState.putBoolean(KEY_SHOWCOUNTDOWN, showCountdown);
        savedInstanceState.putBoolean(KEY_FINISH, finsih);
        // Always call the superclass so it can save the view hierarchy state
        super.onSaveInstanceState(savedInstanceState);
    }

    /**
     * Tears down everything onResume built: the open hint, every child fragment by tag, the map
     * and chart, and the EventBus subscription. removeFragment only logs tags that have no
     * fragment, so listing tags that were never added is harmless.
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
        removeFragment(TAG_FIELDEXTPROGRAM);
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

        removeMapsBackground();
        EventBus.getDefault().unregister(this);
    }

    /**
     * Detaches the listeners set on the cached frames, including the hint focus listeners, once
     * the view hierarchy is gone.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (fragmentFieldTime != null) {
            fragmentFieldTime.setOnClickListener(null);
        }
        if (fragmentFieldTime != null) {
            fragmentFieldTime.setOnTouchListener(null);
        }
        if (fragmentFieldTime != null) {
            fragmentFieldTime.setOnFocusChangeListener(null);
        }
        if (fragmentFieldChart != null) {
            fragmentFieldChart.setOnFocusChangeListener(null);
        }
        if (fragmentFieldRow1_1 != null) {
            fragmentFieldRow1_1.setOnClickListener(null);
        }
        if (fragmentFieldRow1_2 != null) {
            fragmentFieldRow1_2.setOnClickListener(null);
        }
        if (fragmentFieldRow1_3 != null) {
            fragmentFieldRow1_3.setOnClickListener(null);
        }
        if (fragmentFieldRow1_4 != null) {
            fragmentFieldRow1_4.setOnClickListener(null);
        }
        if (fragmentFieldRow2_1 != null) {
            fragmentFieldRow2_1.setOnClickListener(null);
        }
        if (fragmentFieldRow2_2 != null) {
            fragmentFieldRow2_2.setOnClickListener(null);
        }
        if (fragmentFieldBtn_1 != null) {
            fragmentFieldBtn_1.setOnClickListener(null);
        }
        if (fragmentFieldBtn_2 != null) {
            fragmentFieldBtn_2.setOnClickListener(null);
        }
        if (fragmentFieldBtn_3 != null) {
            fragmentFieldBtn_3.setOnClickListener(null);
        }
        if (fragmentFieldBtn_4 != null) {
            fragmentFieldBtn_4.setOnClickListener(null);
        }
    }

    /**
     * Drops the references. Because the help steps return when sharedPref is null, a hint runnable
     * that fires after this point does nothing.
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
     * Long-pressing a value frame opens the value selection screen for that frame's slot index,
     * matching the getScreenNormalValue order used in onResume. Returning true consumes the press,
     * so no ordinary click follows.
     */
    @Override
    public boolean onLongClick(View view) {
        switch (view.getId()) {
            case R.id.fragmentFieldRow1_1: {
                MyLog.info("1_1");
                FieldValueSelectActivity.activityStart(getActivity(), LayoutTyp.NORMAL, 2);
                break;
            }
            case R.id.fragmentFieldRow1_2: {
                MyLog.info("1_2");
                FieldValueSelectActivity.activityStart(getActivity(), LayoutTyp.NORMAL, 3);
                break;
            }
            case R.id.fragmentFieldRow1_3: {
                MyLog.info("1_3");
                FieldValueSelectActivity.activityStart(getActivity(), LayoutTyp.NORMAL, 4);
                break;
            }
            case R.id.fragmentFieldRow1_4: {
                MyLog.info("1_4");
                FieldValueSelectActivity.activityStart(getActivity(), LayoutTyp.NORMAL, 5);
                break;
            }
            case R.id.fragmentFieldRow2_1: {
                MyLog.info("2_1");
                FieldValueSelectActivity.activityStart(getActivity(), LayoutTyp.NORMAL, 0);
                break;
            }
            case R.id.fragmentFieldRow2_2: {
                MyLog.info("2_2");
                FieldValueSelectActivity.activityStart(getActivity(), LayoutTyp.NORMAL, 1);
                break;
            }
        }
        return true;
    }

    /**
     * Receives events on the main thread, so views can be touched directly. Each handled event
     * changes at most a flag or the cached sportData and then refreshes the status line through
     * updateUI. Unlisted events are ignored.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(EventBus_Event event) {
        switch (event.index) {
            case RESULT_SPORT_CONNECTED:
            case RESULT_SPORT_CONNECT_STARTED:
            case RESULT_SPORT_CONNECT_STATUS:
            case RESULT_SPORT_RESET_DATA :
                MyLog.info("event: " + event.index);
                updateUI();
                break;

            // Clearing sportData after a disconnect removes every data-driven hint at the next
            // updateUI.
            case RESULT_SPORT_DISCONNECTED :
                MyLog.info("event: " + event.index);
                sportData = null;
                updateUI();
                break;

            case SPORT_HRC_MESSEN_START :
                MyLog.info("event: " + event.index);
                showCountdown = true;
                updateUI();
                break;

            // The end of the heart-rate measurement ends the countdown and marks finish, so
            // updateUI then adds FieldFinish and later swipes are refused.
            case SPORT_HRC_MESSEN_STOP :
                MyLog.info("event: " + event.index);
                showCountdown = false;
                finsih = true;
                updateUI();
                break;

            case MSG_SPORTDATA :
                sportData = event.sportData;
                updateUI();
                break;

            case MSG_DEVICE_MAXIMUM:
                updateUI();
                show_Msg_DeviceMaximum(AnzeigeTyp.fromId(event.data_int_1));
                break;

            case MSG_TO_STREETVIEW_NO_PICTURE:
                noStreetviewPicture = event.data_boolean;
                updateUI();
                break;
        }
    }

    /**
     * Shows, once per view creation, a dialog naming which device maximum stopped the workout. It
     * uses time, distance, calories or strokes, and an undefined label for any other type. The
     * guard is set before the dialog is shown and is not cleared when OK is pressed, so later
     * maximum events only refresh the status line.
     */
    private void show_Msg_DeviceMaximum (AnzeigeTyp anzeigeTyp) {
        if (showDeviceMaximumAktiv) {
            return;
        }
        String typ = getString(R.string.universaltext_undefiniert);
        switch (anzeigeTyp) {
            case Time:
                typ = getString(R.string.universaltext_zeit);
                break;
            case Distance:
                typ = getString(R.string.universaltext_distance);
                break;
            case Calorie:
                typ = getString(R.string.universaltext_kalorien);
                break;
            case Stroke:
                typ = getString(R.string.universaltext_schlaege);
                break;
        }
        String message = String.format(getString(R.string.fieldsportnormal_stop_device_maximum), typ);
        showDeviceMaximumAktiv = true;
        new MaterialAlertDialogBuilder(context)
                .setIcon(R.mipmap.ic_launcher)
                .setTitle(context.getString(R.string.universaltext_info))
                .setMessage(message)
                .setNeutralButton(R.string.universaltext_ok, (dialog, which) -> {
                            MyLog.info("ok");
                            updateUI();
                        }
                ).show();
    }

    /**
     * Removes the map overview by its tag and the chart by the literal tag "fieldChart", the same
     * tag initMapsBackground looks up.
     */
    private void removeMapsBackground () {
        removeFragment(TAG_FIELDMAPSOVERVIEW);
        removeFragment("fieldChart");
    }

    /**
     * Makes the target frame visible and then synchronously replaces its content with the given
     * fragment under the given tag. commitNow lets a findFragmentByTag right afterwards see the
     * new fragment. The frame becomes visible even if the transaction then fails.
     */
    private void replaceFragmentAndVisible (Fragment fragment, String fragmentTag, int frame_layout_id) {
        FrameLayout frame_layout = rootView.findViewById(frame_layout_id);
        if (frame_layout != null) {
            frame_layout.setVisibility(View.VISIBLE);
        }
        MyLog.info("RF Add: " + fragmentTag);
        FragmentTransaction fragmentTransaction = getChildFragmentManager().beginTransaction();
        fragmentTransaction.replace(frame_layout_id, fragment, fragmentTag);
        fragmentTransaction.commitNow();
    }

    /**
     * Removes a child fragment by tag, synchronously. A missing tag is only logged, and any
     * exception is caught, so one failing tag never stops the rest of the onPause teardown.
     */
    private void removeFragment (String fragmentTag) {
        try {
            Fragment fragment = getChildFragmentManager().findFragmentByTag(fragmentTag);
            if (fragment != null) {
                MyLog.info("RF Remove: " + fragmentTag);
                getChildFragmentManager().beginTransaction().remove(fragment).commitNow();
            } else {
                MyLog.warn("RF Not found: " + fragmentTag);
            }
        } catch (Exception e) {
            MyLog.error(e.getMessage());
            MyLog.info("RF Error: " + fragmentTag);
        }
    }

    /**
     * Starts the hint chain 200 ms later, giving the frames time to be laid out. The handler is
     * created only once and never reset, so the chain is scheduled at most once per instance.
     */
    private void useHelp () {
        if (mHelpHandler == null) {
            mHelpHandler = new Handler();
            mHelpHandler.postDelayed(mHelpRunnable, 200);
        }
    }

    /**
     * Dismisses the hint currently shown, if any, so that no guide overlay outlives the paused
     * screen.
     */
    private void destroyHelpView () {
        if (mGuideView != null) {
            MyLog.info("Dismiss Hint");
            mGuideView.dismiss();
            mGuideView = null;
        }
    }

    /**
     * First hint, anchored on the time frame. If its preference key is already true, it goes
     * straight on to the second hint. Dismissing it anywhere stores the key and continues the
     * chain. The focus listener moves the guide along with its target.
     */
    private void showHelp1 () {
        if (sharedPref == null) {
            return;
        } else {
            if (sharedPref.getBoolean("pref_key_help_fieldsportnormal_1", false)) {
                showHelp2();
                return;
            }
        }
        if (fragmentFieldTime != null) {
            try {
                mGuideView = new GuideView.Builder(context)
                        .setTitle(getString(R.string.helptext_title_1))
                        .setContentText(getString(R.string.helptext_message_fieldsportnormal_1))
                        .setGravity(Gravity.auto)
                        .setDismissType(DismissType.anywhere)
                        .setTargetView(fragmentFieldTime)
                        .setGuideListener(view -> {
                            if (sharedPref != null) {
                                sharedPref.edit().putBoolean("pref_key_help_fieldsportnormal_1", true).apply();
                            }
                            mGuideView = null;
                            showHelp2();
                        })
                        .build();
                mGuideView.show();
                fragmentFieldTime.setOnFocusChangeListener((v, hasFocus) -> { if (mGuideView != null) mGuideView.updateGuideViewLocation(); });
            } catch (Exception e) {
                MyLog.error(e.getMessage());
            }
        }
    }

    /**
     * Second hint, anchored on the first value frame of row 1. It is skipped when its key is set,
     * and after dismissal it stores the key and moves on to the third hint.
     */
    private void showHelp2 () {
        if (sharedPref == null) {
            return;
        } else {
            if (sharedPref.getBoolean("pref_key_help_fieldsportnormal_2", false)) {
                showHelp3();
                return;
            }
        }
        if (fragmentFieldRow1_1 != null) {
            try {
                mGuideView = new GuideView.Builder(context)
                        .setTitle(getString(R.string.helptext_title_1))
                        .setContentText(getString(R.string.helptext_message_fieldsportnormal_2))
                        .setGravity(Gravity.auto)
                        .setDismissType(DismissType.anywhere)
                        .setTargetView(fragmentFieldRow1_1)
                        .setGuideListener(view -> {
                            if (sharedPref != null) {
                                sharedPref.edit().putBoolean("pref_key_help_fieldsportnormal_2", true).apply();
                            }
                            mGuideView = null;
                            showHelp3();
                        })
                        .build();
                mGuideView.show();
                fragmentFieldRow1_1.setOnFocusChangeListener((v, hasFocus) -> { if (mGuideView != null) mGuideView.updateGuideViewLocation(); });
            } catch (Exception e) {
                MyLog.error(e.getMessage());
            }
        }
    }

    /**
     * Third hint, anchored on the space_center view from the layout. It is skipped when its key is
     * set or the root view is gone, and after dismissal it stores the key and moves on to the
     * fourth hint.
     */
    private void showHelp3 () {
        if (sharedPref == null) {
            return;
        } else {
            if (sharedPref.getBoolean("pref_key_help_fieldsportnormal_3", false)) {
                showHelp4();
                return;
            }
        }
        if (rootView == null) {
            return;
        }
        Space spaceCenter = rootView.findViewById(R.id.space_center);
        if (spaceCenter != null) {
            try {
                mGuideView = new GuideView.Builder(context)
                        .setTitle(getString(R.string.helptext_title_1))
                        .setContentText(getString(R.string.helptext_message_fieldsportnormal_3))
                        .setGravity(Gravity.auto)
                        .setDismissType(DismissType.anywhere)
                        .setTargetView(spaceCenter)
                        .setGuideListener(view -> {
                            if (sharedPref != null) {
                                sharedPref.edit().putBoolean("pref_key_help_fieldsportnormal_3", true).apply();
                            }
                            mGuideView = null;
                            showHelp4();
                        })
                        .build();
                mGuideView.show();
                spaceCenter.setOnFocusChangeListener((v, hasFocus) -> { if (mGuideView != null) mGuideView.updateGuideViewLocation(); });
            } catch (Exception e) {
                MyLog.error(e.getMessage());
            }
        }

    }

    /**
     * Last hint, anchored on the chart frame. Its dismissal only stores its key, so the chain ends
     * here. Once all four keys are true, showHelp1 falls through every step without showing
     * anything.
     */
    private void showHelp4 () {
        if (sharedPref == null) {
            return;
        } else {
            if (sharedPref.getBoolean("pref_key_help_fieldsportnormal_4", false)) {
                return;
            }
        }
        if (fragmentFieldChart == null) {
            return;
        }
        try {
            mGuideView = new GuideView.Builder(context)
                    .setTitle(getString(R.string.helptext_title_1))
                    .setContentText(getString(R.string.helptext_message_fieldsportnormal_4))
                    .setGravity(Gravity.auto)
                    .setDismissType(DismissType.anywhere)
                    .setTargetView(fragmentFieldChart)
                    .setGuideListener(view -> {
                        if (sharedPref != null) {
                            sharedPref.edit().putBoolean("pref_key_help_fieldsportnormal_4", true).apply();
                        }
                        mGuideView = null;
                    })
                    .build();
            mGuideView.show();
            fragmentFieldChart.setOnFocusChangeListener((v, hasFocus) -> { if (mGuideView != null) mGuideView.updateGuideViewLocation(); });
        } catch (Exception e) {
            MyLog.error(e.getMessage());
        }
    }

}
