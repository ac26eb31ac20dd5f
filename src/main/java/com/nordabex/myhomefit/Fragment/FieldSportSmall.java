/*
 * Builds a compact workout screen by filling FrameLayout slots with child fragments: start/stop
 * buttons, up/down buttons that depend on the active trainer, a round time field, six value fields
 * and a finish field. It also reacts to workout events from the EventBus. onResume creates the
 * child fragments and registers for events, and onPause removes them by tag and unregisters, so
 * those two steps must stay paired. Tapping the time field or a value field toggles the button
 * panel. Once sport data reports active state 1, a 3-second Timer hides the panel again. A
 * top-to-bottom swipe on the time field, or a disconnect event, fades or animates the views away
 * and calls the Activity listener 200 ms later, while updateUI chooses the status or hint text
 * from the latest SportData.
 */
package com.nordabex.myhomefit.Fragment;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.appcompat.widget.AppCompatTextView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.nordabex.myhomefit.Activity.Tools.MySwipeDetector;
import com.nordabex.myhomefit.Activity.Tools.SwipeInterface;
import com.nordabex.myhomefit.EventBus.EventBus_Event;
import com.nordabex.myhomefit.Fields.AktivSettings;
import com.nordabex.myhomefit.Fields.ButtonInfoType;
import com.nordabex.myhomefit.Fields.ButtonType;
import com.nordabex.myhomefit.Fields.Hometrainer;
import com.nordabex.myhomefit.Fields.LayoutTyp;
import com.nordabex.myhomefit.Fields.SportData;
import com.nordabex.myhomefit.Fields.User;
import com.nordabex.myhomefit.R;
import com.nordabex.myhomefit.Utility.MyLog;
import com.github.florent37.shapeofview.shapes.RoundRectView;

import java.util.Timer;
import java.util.TimerTask;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import smartdevelop.ir.eram.showcaseviewlib.GuideView;
import smartdevelop.ir.eram.showcaseviewlib.config.DismissType;
import smartdevelop.ir.eram.showcaseviewlib.config.Gravity;

/**
 * Kleine Sportanzeige
 */
public class FieldSportSmall extends Fragment implements View.OnClickListener, SwipeInterface
{
    /**
     * Tags under which replaceFragmentAndVisible adds the button fragments and removeFragment
     * finds them again, so onPause can remove exactly what onResume added.
     */
    private static final String TAG_FRAGMENTFIELDBTN_1     = "tag_fragmentFieldBtn_1";
    private static final String TAG_FRAGMENTFIELDBTN_2     = "tag_fragmentFieldBtn_2";
    private static final String TAG_FRAGMENTFIELDBTN_3     = "tag_fragmentFieldBtn_3";
    private static final String TAG_FRAGMENTFIELDBTN_4     = "tag_fragmentFieldBtn_4";
    private static final String TAG_FRAGMENTFIELDBTN_START = "tag_fragmentFieldBtn_START";
    private static final String TAG_FRAGMENTFIELDBTN_STOP  = "tag_fragmentFieldBtn_STOP";

    /**
     * These tags are also passed to removeFragment in onPause, which only logs a warning when no
     * fragment is registered under a tag.
     */
    private static final String TAG_FIELDBUTTONSVERTICAL_LEVEL   = "tag_fieldbuttonsvertical_level";
    private static final String TAG_FIELDBUTTONSVERTICAL_INCLINE = "tag_fieldButtonsVertical_Incline";
    private static final String TAG_FIELDTEXTHORIZONTAL          = "tag_fieldTextHorizontal";
    private static final String TAG_FIELDROUND                   = "tag_fieldRound";
    private static final String TAG_FIELDFINISH                  = "tag_fieldFinish";

    /**
     * Tags for the six value fields, named after the layout slot rather than the list index:
     * Row2_1 and Row2_2 take getScreenSmallValue entries 0 and 1, and Row1_1 to Row1_4 take
     * entries 2 to 5.
     */
    private static final String TAG_FIELD_ROW1_1 = "tag_field_Row1_1";
    private static final String TAG_FIELD_ROW1_2 = "tag_field_Row1_2";
    private static final String TAG_FIELD_ROW1_3 = "tag_field_Row1_3";
    private static final String TAG_FIELD_ROW1_4 = "tag_field_Row1_4";
    private static final String TAG_FIELD_ROW2_1 = "tag_field_Row2_1";
    private static final String TAG_FIELD_ROW2_2 = "tag_field_Row2_2";

    /**
     * Delay in milliseconds before the Timer in startTimeOut hides the button panel.
     */
    private static final long timeOut = 3000;

    private Hometrainer hometrainer;
    private Context     context;
    private View        rootView;
    private ConstraintLayout fragment_sport_small_container;
    private SportData   sportData;
    /**
     * Last getAktiv() value seen in MSG_SPORTDATA; it is reset to 0 on disconnect or when reading
     * fails, and only the value 1 starts the automatic hiding of the panel.
     */
    private int         sportData_Field_Aktiv         = 0; // default aus
    /**
     * True between SPORT_HRC_MESSEN_START and SPORT_HRC_MESSEN_STOP; while set, updateUI shows no
     * status or hint text.
     */
    private boolean     showCountdown                 = false;
    /**
     * Once true, updateUI adds the finish field and a top-to-bottom swipe is undone instead of
     * being reported; it and showCountdown survive recreation through onSaveInstanceState.
     */
    private boolean     finsih                        = false;
    private User        user;

    private ConstraintLayout buttonContainer;
    private RoundRectView    buttonContainer_background;
    private RoundRectView    roundView;
    private FrameLayout      fragmentFieldBtnStart;
    private FrameLayout      fragmentFieldBtnStop;
    private FrameLayout      fragmentFieldRow1_1;
    private FrameLayout      fragmentFieldRow1_2;
    private FrameLayout      fragmentFieldRow1_3;
    private FrameLayout      fragmentFieldRow1_4;
    private FrameLayout      fragmentFieldRow2_1;
    private FrameLayout      fragmentFieldRow2_2;
    private FrameLayout      fragmentFieldTime;
    private FrameLayout      fragmentFieldTextHorizontal;

    private FrameLayout      fragmentFieldBtn_1, fragmentFieldBtn_2, fragmentFieldBtn_3, fragmentFieldBtn_4;
    /**
     * Pending hide timer, read and written both on the UI thread and on the Timer thread under
     * this fragment's monitor; the task compares it by identity so a replaced timer does nothing.
     */
    private Timer            mTimeout;
    /**
     * Created on the first swipe or disconnect and never reset, so the listener callback is posted
     * at most once per fragment instance.
     */
    private Handler          mSwipeHandler;
    private OnFieldSportSmall listener;
    private AppCompatTextView txt_sport_status;
    private GuideView mGuideView;
    private SharedPreferences sharedPref;
    /**
     * Created once per instance, so the help guide is posted only on the first onResume even
     * though useHelp runs on every resume.
     */
    private Handler  mHelpHandler;

    private static final String KEY_ADS_AKTIV      = "KEY_ADS_AKTIV";
    private static final String KEY_SHOWCOUNTDOWN  = "KEY_SHOWCOUNTDOWN";
    private static final String KEY_FINISH         = "KEY_FINISH";


    /**
     * Saved and restored with the instance state; while true, onResume returns before registering
     * for events or building child fragments.
     */
    private boolean ads_aktiv = false; // Nur Flag wenn Ads angezeigt werden

    @Override
    // Zeigt bzw. versteckt die Buttons bei Klick auf ein Feld
    public void onClick(View v)
    {
        // Only the time field and the six value fields route taps here; any other id matches no
        // case and is ignored.
        switch (v.getId())
        {
            case R.id.fragmentFieldTime:
            case R.id.fragmentFieldRow1_1:
            case R.id.fragmentFieldRow1_2:
            case R.id.fragmentFieldRow1_3:
            case R.id.fragmentFieldRow1_4:
            case R.id.fragmentFieldRow2_1:
            case R.id.fragmentFieldRow2_2:
                startShowButtons();
                break;
        }
    }

    @Override
    public void onSwipeLeft2Right(View v)
    {  // Wird nicht benötigt
    }

    @Override
    public void onSwipeRight2Left(View v)
    {  // Wird nicht benötigt
    }

    @Override
    public void onSwipeMovingHorizontal(View v, boolean status, float posX, float alpha)
    { // Wird nicht benötigt
    }

    @Override
    public void onSwipeMovingCancel(View v)
    { // Swipe abgebrochen, alles wieder einblenden

        // Undoes a partial swipe or a full fade-out: every view the swipe touched is faded back to
        // full opacity over 200 ms.
        MyLog.info("");
        MySwipeDetector.animateSwipeViewUp(fragmentFieldTime, false);
        if (fragmentFieldTime != null)fragmentFieldTime.animate().alpha(1.0F).setDuration(200);//fade in
        if (roundView != null) roundView.animate().alpha(1.0F).setDuration(200);//fade in
        if (buttonContainer_background != null) buttonContainer_background.animate().alpha(1.0F).setDuration(200);//fade in
        if (buttonContainer != null) buttonContainer.animate().alpha(1.0F).setDuration(200);//fade in
        if (fragmentFieldBtnStart != null) fragmentFieldBtnStart.animate().alpha(1.0F).setDuration(200);//fade in
        if (fragmentFieldBtnStop != null) fragmentFieldBtnStop.animate().alpha(1.0F).setDuration(200);//fade in
        if (fragmentFieldBtn_1 != null) fragmentFieldBtn_1.animate().alpha(1.0F).setDuration(200);//fade in
        if (fragmentFieldBtn_2 != null) fragmentFieldBtn_2.animate().alpha(1.0F).setDuration(200);//fade in
        if (fragmentFieldBtn_3 != null) fragmentFieldBtn_3.animate().alpha(1.0F).setDuration(200);//fade in
        if (fragmentFieldBtn_4 != null) fragmentFieldBtn_4.animate().alpha(1.0F).setDuration(200);//fade in
        if (fragmentFieldRow1_1 != null)fragmentFieldRow1_1.animate().alpha(1.0F).setDuration(200);
        if (fragmentFieldRow1_2 != null)fragmentFieldRow1_2.animate().alpha(1.0F).setDuration(200);
        if (fragmentFieldRow1_3 != null)fragmentFieldRow1_3.animate().alpha(1.0F).setDuration(200);
        if (fragmentFieldRow1_4 != null)fragmentFieldRow1_4.animate().alpha(1.0F).setDuration(200);
        if (fragmentFieldRow2_1 != null)fragmentFieldRow2_1.animate().alpha(1.0F).setDuration(200);
        if (fragmentFieldRow2_2 != null)fragmentFieldRow2_2.animate().alpha(1.0F).setDuration(200);
        if (fragmentFieldTextHorizontal != null)fragmentFieldTextHorizontal.animate().alpha(1.0F).setDuration(200);
        if (txt_sport_status != null)txt_sport_status.animate().alpha(1.0F).setDuration(200);
    }

    @Override
    public void onSwipeMovingVertical(View v, boolean status, float posY, float alpha)
    {
        // While status is false, the time field follows the finger by posY and every other view
        // takes the same alpha; when status is true, this method changes nothing.
        MyLog.info("pos: " + posY);
        try
        {
            if (!status)
            {
                if (fragmentFieldTime != null) fragmentFieldTime.setTranslationY(posY);
                if (roundView != null) roundView.setAlpha(alpha);
                if (buttonContainer_background != null) buttonContainer_background.setAlpha(alpha);
                if (buttonContainer != null) buttonContainer.setAlpha(alpha);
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
                if (fragmentFieldTextHorizontal != null) fragmentFieldTextHorizontal.setAlpha(alpha);
                if (txt_sport_status != null) txt_sport_status.setAlpha(alpha);
            }
        }
        catch (Exception e)
        {
            // Any exception while moving or fading views is logged, and that movement step is
            // skipped.
            MyLog.error("");
        }
    }


    @Override
    public void onSwipeTop2Bottom(View v)
    {
        // After the workout has finished, the screen is not left by swiping; the views are
        // restored instead.
        if (finsih)
        {
            MyLog.info("Abbruch da Finish==true");
            onSwipeMovingCancel(v);
            return;
        }
        // Each view fades out over 200 ms, and the listener call is delayed by the same 200 ms so
        // the fade can finish first.
        if (fragmentFieldTime != null) fragmentFieldTime.animate().alpha(0.0F).setDuration(200);//fade out
        if (roundView != null) roundView.animate().alpha(0.0F).setDuration(200);//fade out
        if (buttonContainer_background != null) buttonContainer_background.animate().alpha(0.0F).setDuration(200);//fade out
        if (buttonContainer != null)buttonContainer.animate().alpha(0.0F).setDuration(200);//fade out
        if (fragmentFieldBtnStart != null)fragmentFieldBtnStart.animate().alpha(0.0F).setDuration(200);//fade out
        if (fragmentFieldBtnStop != null)fragmentFieldBtnStop.animate().alpha(0.0F).setDuration(200);//fade out
        if (fragmentFieldBtn_1 != null)fragmentFieldBtn_1.animate().alpha(0.0F).setDuration(200);//fade out
        if (fragmentFieldBtn_2 != null)fragmentFieldBtn_2.animate().alpha(0.0F).setDuration(200);//fade out
        if (fragmentFieldBtn_3 != null)fragmentFieldBtn_3.animate().alpha(0.0F).setDuration(200);//fade out
        if (fragmentFieldBtn_4 != null)fragmentFieldBtn_4.animate().alpha(0.0F).setDuration(200);//fade out
        if (fragmentFieldRow1_1 != null) fragmentFieldRow1_1.animate().alpha(0.0F).setDuration(200);
        if (fragmentFieldRow1_2 != null) fragmentFieldRow1_2.animate().alpha(0.0F).setDuration(200);
        if (fragmentFieldRow1_3 != null) fragmentFieldRow1_3.animate().alpha(0.0F).setDuration(200);
        if (fragmentFieldRow1_4 != null) fragmentFieldRow1_4.animate().alpha(0.0F).setDuration(200);
        if (fragmentFieldRow2_1 != null) fragmentFieldRow2_1.animate().alpha(0.0F).setDuration(200);
        if (fragmentFieldRow2_2 != null) fragmentFieldRow2_2.animate().alpha(0.0F).setDuration(200);
        if (fragmentFieldTextHorizontal != null) fragmentFieldTextHorizontal.animate().alpha(0.0F).setDuration(200);
        if (txt_sport_status != null) txt_sport_status.animate().alpha(0.0F).setDuration(200);
        // Posting only while the handler is unset means repeated swipes, or a swipe after a
        // disconnect, trigger no second callback.
        if (mSwipeHandler == null)
        {
            mSwipeHandler = new Handler();
            mSwipeHandler.postDelayed(this::callbackSwipe, 200);
        }
    }

    @Override
    public void onSwipeBottom2Top(View v)
    {
        // An upward swipe is never reported; it only restores the views.
        MyLog.info("");
        onSwipeMovingCancel(v);
    }

    public void setOnFieldSportSmall_Swipe(Activity activity)
    {
        // The cast throws ClassCastException if the Activity does not implement OnFieldSportSmall;
        // until this is called, callbackSwipe does nothing.
        listener = (OnFieldSportSmall) activity;
    }

    public interface OnFieldSportSmall
    {
        /**
         * Called on the UI thread 200 ms after a top-to-bottom swipe or a disconnect event.
         */
        void onFieldSportSmall_Swipe();
    }

    /**
     * Meldet den Swipe an den Listener (extern Action wird ausgeführt)
     */
    private void callbackSwipe()
    {
        MyLog.info("");
        // listener is cleared in onDestroy, so a callback that runs later is dropped.
        if (listener != null) listener.onFieldSportSmall_Swipe();
    }

    /**
     * Erzeugt eine neue Instanz des Fragments.
     *
     * @param showCountdown gibt an, ob der Countdown angezeigt wird
     * @param finsih        gibt an, ob das Training beendet ist
     * @return  Instance of this class
     */
    public static FieldSportSmall newInstance(boolean showCountdown, boolean finsih)
    {
        // Both flags go into the arguments; onCreateView reads them back with getBoolean when
        // there is no saved state.
        FieldSportSmall fragment = new FieldSportSmall();
        Bundle          bundle   = new Bundle();
        bundle.putSerializable(KEY_SHOWCOUNTDOWN, showCountdown);
        bundle.putSerializable(KEY_FINISH, finsih);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    { // Fragment inflating the design for the screen
        // Active user and trainer from the AktivSettings singleton; either may be null, and
        // onResume and updateUI check for that.
        user       = AktivSettings.getInstance().getAktivUser();
        hometrainer = AktivSettings.getInstance().getAktivHometrainer();
        // context comes from onAttach, which runs before onCreateView.
        sharedPref  = PreferenceManager.getDefaultSharedPreferences(context);

        // After a restore, showCountdown and finsih come from the saved state, otherwise from the
        // arguments.
        if (savedInstanceState != null)
        { // Restore Value of member variables
            // ads_aktiv is only restored from saved state, never from the arguments, so a new
            // instance starts with false.
            ads_aktiv    = savedInstanceState.getBoolean(KEY_ADS_AKTIV);
            showCountdown    = savedInstanceState.getBoolean(KEY_SHOWCOUNTDOWN);
            finsih           = savedInstanceState.getBoolean(KEY_FINISH);
        }
        else if(getArguments() != null)
        {
            showCountdown    = getArguments().getBoolean(KEY_SHOWCOUNTDOWN);
            finsih           = getArguments().getBoolean(KEY_FINISH);
        }


        // Inflated without attaching; the child fragments are added in onResume, not here.
        rootView = inflater.inflate(R.layout.fragment_sport_small, container, false);

        fragment_sport_small_container = rootView.findViewById(R.id.fragment_sport_small_container);
        buttonContainer_background = rootView.findViewById(R.id.buttonContainer_background);
        // The button panel and its background start invisible; startShowButtons toggles them by
        // checking buttonContainer's visibility.
        buttonContainer_background.setVisibility(View.INVISIBLE);
        buttonContainer = rootView.findViewById(R.id.buttonContainer);
        buttonContainer.setVisibility(View.INVISIBLE);
        roundView = rootView.findViewById(R.id.roundView);
        fragmentFieldBtnStart = rootView.findViewById(R.id.fragmentFieldBtnStart);
        fragmentFieldBtnStop = rootView.findViewById(R.id.fragmentFieldBtnStop);
        fragmentFieldRow1_1 = rootView.findViewById(R.id.fragmentFieldRow1_1);
        // Each value field sends taps to onClick, which toggles the button panel.
        fragmentFieldRow1_1.setOnClickListener(this);
        fragmentFieldRow1_2 = rootView.findViewById(R.id.fragmentFieldRow1_2);
        fragmentFieldRow1_2.setOnClickListener(this);
        fragmentFieldRow1_3 = rootView.findViewById(R.id.fragmentFieldRow1_3);
        fragmentFieldRow1_3.setOnClickListener(this);
        fragmentFieldRow1_4 = rootView.findViewById(R.id.fragmentFieldRow1_4);
        fragmentFieldRow1_4.setOnClickListener(this);
        fragmentFieldRow2_1 = rootView.findViewById(R.id.fragmentFieldRow2_1);
        fragmentFieldRow2_1.setOnClickListener(this);
        fragmentFieldRow2_2 = rootView.findViewById(R.id.fragmentFieldRow2_2);
        fragmentFieldRow2_2.setOnClickListener(this);
        fragmentFieldTime = rootView.findViewById(R.id.fragmentFieldTime);

        fragmentFieldTextHorizontal = rootView.findViewById(R.id.fragmentFieldTextHorizontal);
        // The horizontal slot stays hidden until replaceFragmentAndVisible puts the finish field
        // into it and makes it visible.
        if (fragmentFieldTextHorizontal != null) fragmentFieldTextHorizontal.setVisibility(View.GONE);

        fragmentFieldBtn_1 = rootView.findViewById(R.id.fragmentFieldBtn_1);
        fragmentFieldBtn_2 = rootView.findViewById(R.id.fragmentFieldBtn_2);
        fragmentFieldBtn_3 = rootView.findViewById(R.id.fragmentFieldBtn_3);
        fragmentFieldBtn_4 = rootView.findViewById(R.id.fragmentFieldBtn_4);
        txt_sport_status = rootView.findViewById(R.id.txt_sport_status);


        // Den Listener erst setzen wenn die View-Höhe gemessen wurde
        fragmentFieldTime.post(() -> {
            // getHeight returns 0 before the first layout pass, which would produce a swipe
            // threshold of 0; posting waits until the view has been measured.
            int height = fragmentFieldTime.getHeight();
            setupSwipe(height);

        });


        return rootView;
    }

    /**
     * Setzt den OnTouchListener für die Swipe Bewegungen
     *
     * @param height Höhe der View in Pixel
     */
    private void setupSwipe(int height)
    {
        // Listener für die Swipe Bewegung erzeugen
        MyLog.info("ViewSize " + height);
        // The swipe threshold is 20% of the view height. For example, a height of 500 px gives a
        // threshold of 100 px.
        fragmentFieldTime.setOnTouchListener(new MySwipeDetector(FieldSportSmall.this, (int) ((float) height * 0.2F), 2)); // Höhe 20%
        // The time field gets its click listener only here, after the swipe detector is installed,
        // so it toggles the panel only once it can also be swiped.
        fragmentFieldTime.setOnClickListener(this);

    }

    @Override
    public void onAttach(Context context)
    {
        super.onAttach(context);
        // Stored for the preferences lookup and for the GuideView builder; cleared again in
        // onDestroy.
        this.context = context;
    }

    @Override
    public void onResume()
    {
        super.onResume();

        // Returning here skips EventBus registration and the rebuilding of the child fragments.
        if (ads_aktiv)
        { // Nach einem Interstitial nichts neu aufbauen
            MyLog.info("after Interstitial");
            return;
        }
        MyLog.info("after Ads");


        // Registered on every full resume and unregistered in onPause.
        EventBus.getDefault().register(this); // Events erst nach anzeige Ads


        // All four button slots are hidden first; replaceFragmentAndVisible makes visible only the
        // slots it fills, so slots the trainer does not use stay gone.
        fragmentFieldBtn_1.setVisibility(View.GONE);
        fragmentFieldBtn_2.setVisibility(View.GONE);
        fragmentFieldBtn_3.setVisibility(View.GONE);
        fragmentFieldBtn_4.setVisibility(View.GONE);
        fragmentFieldTextHorizontal.setVisibility(View.GONE);

        // Start and Stop are added on every full resume, whether or not a user or trainer is set.
        replaceFragmentAndVisible(FieldButtonEinzel.newInstance(ButtonType.START, ButtonInfoType.INVISIBLE, false, false), TAG_FRAGMENTFIELDBTN_START, R.id.fragmentFieldBtnStart);
        replaceFragmentAndVisible(FieldButtonEinzel.newInstance(ButtonType.STOP, ButtonInfoType.INVISIBLE, false, false), TAG_FRAGMENTFIELDBTN_STOP, R.id.fragmentFieldBtnStop);

        if ((user != null) && (hometrainer != null))
        {

            // With four buttons, incline up and down go into slots Btn_1 and Btn_3, and level up
            // and down go into Btn_2 and Btn_4. With two buttons, the same slots are used, for
            // incline if hasIncline() is true and for level otherwise.
            if (hometrainer.has4Buttons())
            {
                replaceFragmentAndVisible(FieldButtonEinzel.newInstance(ButtonType.INCLINE_UP, ButtonInfoType.INCLINE_VALUE, false, true), TAG_FRAGMENTFIELDBTN_1, R.id.fragmentFieldBtn_1);
                replaceFragmentAndVisible(FieldButtonEinzel.newInstance(ButtonType.INCLINE_DOWN, ButtonInfoType.INVISIBLE, true, false), TAG_FRAGMENTFIELDBTN_3, R.id.fragmentFieldBtn_3);
                replaceFragmentAndVisible(FieldButtonEinzel.newInstance(ButtonType.LEVEL_UP, ButtonInfoType.LEVEL_VALUE, false, true), TAG_FRAGMENTFIELDBTN_2, R.id.fragmentFieldBtn_2);
                replaceFragmentAndVisible(FieldButtonEinzel.newInstance(ButtonType.LEVEL_DOWN, ButtonInfoType.INVISIBLE, true, false), TAG_FRAGMENTFIELDBTN_4, R.id.fragmentFieldBtn_4);
            }
            else if (hometrainer.has2Buttons())
            {
                if (hometrainer.hasIncline())
                {
                    replaceFragmentAndVisible(FieldButtonEinzel.newInstance(ButtonType.INCLINE_UP, ButtonInfoType.INCLINE_VALUE, false, true), TAG_FRAGMENTFIELDBTN_1, R.id.fragmentFieldBtn_1);
                    // Here the fragment in slot Btn_3 is registered under TAG_FRAGMENTFIELDBTN_2,
                    // and in the level branch Btn_2 and Btn_4 use tags _1 and _2; onPause removes
                    // by tag, so these fragments are still removed.
                    replaceFragmentAndVisible(FieldButtonEinzel.newInstance(ButtonType.INCLINE_DOWN, ButtonInfoType.INVISIBLE, true, false), TAG_FRAGMENTFIELDBTN_2, R.id.fragmentFieldBtn_3);
                }
                else
                {
                    replaceFragmentAndVisible(FieldButtonEinzel.newInstance(ButtonType.LEVEL_UP, ButtonInfoType.LEVEL_VALUE, false, true), TAG_FRAGMENTFIELDBTN_1, R.id.fragmentFieldBtn_2);
                    replaceFragmentAndVisible(FieldButtonEinzel.newInstance(ButtonType.LEVEL_DOWN, ButtonInfoType.INVISIBLE, true, false), TAG_FRAGMENTFIELDBTN_2, R.id.fragmentFieldBtn_4);
                }

            }
            // Jetzt nur Information
            if (hometrainer.hasLevelOnlyShow())
            {
                // The read-only text field goes into slot Btn_2, showing speed on a Laufband and
                // level otherwise; replace removes whatever fragment this pass already put into
                // that container, such as a level-up button.
                if (hometrainer.isLaufband())
                    replaceFragmentAndVisible(FieldButtonEinzel.newInstance(ButtonType.ONLY_TEXTFIELD, ButtonInfoType.SPEED_VALUE, false, false), TAG_FRAGMENTFIELDBTN_1, R.id.fragmentFieldBtn_2);
                else
                    replaceFragmentAndVisible(FieldButtonEinzel.newInstance(ButtonType.ONLY_TEXTFIELD, ButtonInfoType.LEVEL_VALUE, false, false), TAG_FRAGMENTFIELDBTN_1, R.id.fragmentFieldBtn_2);
            }
        }

        // The round time field is added even when no trainer is set.
        replaceFragmentAndVisible(FieldRound.newInstance(LayoutTyp.SMALL), TAG_FIELDROUND, R.id.fragmentFieldTime);

        if (hometrainer != null)
        {
            // Reads entries 0 to 5 of getScreenSmallValue, so the trainer must provide at least
            // six; the first two fill the second row and the other four fill the first row.
            replaceFragmentAndVisible(FieldValues.newInstance(hometrainer.getScreenSmallValue().get(0), LayoutTyp.SMALL, user), TAG_FIELD_ROW2_1, R.id.fragmentFieldRow2_1);
            replaceFragmentAndVisible(FieldValues.newInstance(hometrainer.getScreenSmallValue().get(1), LayoutTyp.SMALL, user), TAG_FIELD_ROW2_2, R.id.fragmentFieldRow2_2);
            replaceFragmentAndVisible(FieldValues.newInstance(hometrainer.getScreenSmallValue().get(2), LayoutTyp.SMALL, user), TAG_FIELD_ROW1_1, R.id.fragmentFieldRow1_1);
            replaceFragmentAndVisible(FieldValues.newInstance(hometrainer.getScreenSmallValue().get(3), LayoutTyp.SMALL, user), TAG_FIELD_ROW1_2, R.id.fragmentFieldRow1_2);
            replaceFragmentAndVisible(FieldValues.newInstance(hometrainer.getScreenSmallValue().get(4), LayoutTyp.SMALL, user), TAG_FIELD_ROW1_3, R.id.fragmentFieldRow1_3);
            replaceFragmentAndVisible(FieldValues.newInstance(hometrainer.getScreenSmallValue().get(5), LayoutTyp.SMALL, user), TAG_FIELD_ROW1_4, R.id.fragmentFieldRow1_4);
        }
        // Called after all fields are in place so the guide can point at the time field.
        useHelp();
    }

    /**
     * <li>- Sportstatus (Aktiv, Pause, Connected, Disconnected)<br>
     * - Hints (Drücke Start, Drücke Start Gerät, Weiter Start, Daten nach Start)<br>
     * - FieldFinish
     */
    private void updateUI()
    {

        // The text is hidden first and made visible by any matching check below; later checks
        // overwrite earlier ones. For example, with aktiv 2 and hint HINT_WEITERSTART, the pause
        // text is replaced by hint text 03.
        txt_sport_status.setVisibility(View.INVISIBLE);

        /* invisible, wenn Finish bearbeitet wird */
        if ((sportData != null) && (!showCountdown) && (!finsih))
        {

            // Active state 2 shows the pause text.
            if (sportData.getAktiv() == 2)
            { // Pause wird nur bei Pause angezeigt
                txt_sport_status.setText(R.string.sport_activity_pause_aktiv);
                txt_sport_status.setVisibility(View.VISIBLE);
            }

            if (sportData.getAktiv() == 0 && !finsih)
            { // Kein Tracking mehr
                if (hometrainer != null)
                {
                    // With aktiv 0, the hint is shown only for trainers where
                    // hasNoFTMSResistance() is true.
                    if (hometrainer.hasNoFTMSResistance())
                    { // nur bei keine FTMS Maschine
                        txt_sport_status.setText(R.string.sport_activity_hint_text_05);
                        txt_sport_status.setVisibility(View.VISIBLE);
                    }

                }
            }

            if (sportData.getAktiv() == 1 && !finsih)
            { // Die Leistungsdaten werden erst nach Gerätestart angezeigt
                // With aktiv 1, the same hint text 05 is shown while the hint asks for start to
                // get all data.
                if (sportData.getHint() == SportData.HINT_PRESS_START_FOR_ALL_DATA)
                {
                    txt_sport_status.setText(R.string.sport_activity_hint_text_05);
                    txt_sport_status.setVisibility(View.VISIBLE);
                }
            }


            // The hint checks below run for every active state, as long as sportData is set and
            // neither countdown nor finish is active.
            if (sportData.getHint() == SportData.HINT_STOP_FROM_DEVICE_PRESS_START_ON_DEVICE)
            {
                txt_sport_status.setText(getString(R.string.sport_activity_hint_text_01));
                txt_sport_status.setVisibility(View.VISIBLE);
            }

            if (sportData.getHint() == SportData.HINT_PRESS_START_ON_DEVICE)
            {
                txt_sport_status.setText(getString(R.string.sport_activity_hint_text_02));
                txt_sport_status.setVisibility(View.VISIBLE);
            }
            if (sportData.getHint() == SportData.HINT_WEITERSTART)
            {
                txt_sport_status.setText(R.string.sport_activity_hint_text_03);
                txt_sport_status.setVisibility(View.VISIBLE);
            }
            if (sportData.getHint() == SportData.HINT_START_ROWING)
            {
                txt_sport_status.setText(R.string.sport_activity_hint_text_04);
                txt_sport_status.setVisibility(View.VISIBLE);
            }
            if (sportData.getHint() == SportData.HINT_PRESS_START_APP)
            {
                txt_sport_status.setText(R.string.sport_activity_hint_text_10);
                txt_sport_status.setVisibility(View.VISIBLE);
            }

        }

        // Finish wird nach dem Countdown einmalig erzeugt
        FieldFinish ff = null;
        try
        {
            // A lookup or cast failure is logged, and ff stays null.
            ff = (FieldFinish) getChildFragmentManager().findFragmentByTag(TAG_FIELDFINISH);
        }
        catch (Exception e)
        {
            MyLog.warn(e.getMessage());
        }
        // Because replaceFragmentAndVisible commits synchronously, the next updateUI finds the
        // finish field, so it is added only once; this check does not depend on sportData and runs
        // even after a disconnect.
        if (finsih && ff == null)
        {
            replaceFragmentAndVisible(FieldFinish.newInstance(), TAG_FIELDFINISH, R.id.fragmentFieldTextHorizontal);
        }
    }
    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        // The same three keys are read back in onCreateView when the fragment is recreated.
        outState.putBoolean(KEY_ADS_AKTIV, ads_aktiv);
        outState.putBoolean(KEY_SHOWCOUNTDOWN, showCountdown);
        outState.putBoolean(KEY_FINISH, finsih);
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onPause()
    { // Entfernt alle Unterfragmente
        MyLog.info("");
        super.onPause();
        // The help guide is dismissed before the child fragments are removed.
        destroyHelpView();

        // Each removal commits immediately; tags with no fragment are only logged.
        removeFragment(TAG_FRAGMENTFIELDBTN_START);
        removeFragment(TAG_FRAGMENTFIELDBTN_STOP);
        removeFragment(TAG_FRAGMENTFIELDBTN_1);
        removeFragment(TAG_FRAGMENTFIELDBTN_2);
        removeFragment(TAG_FRAGMENTFIELDBTN_3);
        removeFragment(TAG_FRAGMENTFIELDBTN_4);
        removeFragment(TAG_FIELDBUTTONSVERTICAL_LEVEL);
        removeFragment(TAG_FIELDBUTTONSVERTICAL_INCLINE);
        removeFragment(TAG_FIELDTEXTHORIZONTAL);
        removeFragment(TAG_FIELDROUND);
        removeFragment(TAG_FIELDFINISH);

        removeFragment(TAG_FIELD_ROW1_1);
        removeFragment(TAG_FIELD_ROW1_2);
        removeFragment(TAG_FIELD_ROW1_3);
        removeFragment(TAG_FIELD_ROW1_4);
        removeFragment(TAG_FIELD_ROW2_1);
        removeFragment(TAG_FIELD_ROW2_2);

        // Unregistered so no events reach this fragment after its child fragments are gone.
        EventBus.getDefault().unregister(this);
    }

    @Override
    public void onStop()
    {
        super.onStop();
        // Cancels a pending hide so its task cannot run while the fragment is stopped.
        stopTimeOut();
    }

    @Override
    public void onDestroyView()
    {
        super.onDestroyView();
        // Detaches from the views every listener that points back to this fragment, including the
        // swipe detector and the help guide's focus listener.
        if (fragmentFieldTime != null) fragmentFieldTime.setOnClickListener(null);
        if (fragmentFieldTime != null) fragmentFieldTime.setOnTouchListener(null);
        if (fragmentFieldTime != null) fragmentFieldTime.setOnFocusChangeListener(null);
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

    @Override
    public void onDestroy()
    {
        MyLog.info("");
        super.onDestroy();
        // With these cleared, callbackSwipe does nothing and showHelp1 returns early if either
        // runs later.
        context         = null;
        user           = null;
        hometrainer     = null;
        sharedPref = null;
        listener        = null;
    }

    /**
     * Empfängt alle Events
     *
     * @param event das empfangene Event
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(EventBus_Event event)
    {
        // ThreadMode.MAIN delivers events on the main thread, so views are changed directly; event
        // indexes not listed are ignored.
        switch (event.index)
        {

            case RESULT_SPORT_DISCONNECTED: // SPortgerät wurde abgemeldet
                MyLog.info("event: " + event.index);
                // Clears the data, animates the whole container away and reports to the listener
                // after 200 ms (at most once per instance through mSwipeHandler); updateUI then
                // finds no sportData and shows no status text.
                sportData_Field_Aktiv = 0; // default aus
                sportData = null;
                exitWindow();
                updateUI();
                break;

            case RESULT_SPORT_CONNECT_STARTED:// Es wird ein Gerät angemeldet
                MyLog.info("event: " + event.index);
                updateUI();
                break;

            case RESULT_SPORT_CONNECTED: // Ein neues Gerät wurde angemeldet
                MyLog.info("event: " + event.index);
                updateUI();
                break;

            case RESULT_SPORT_RESET_DATA: // Daten wurden zurückgesetzt
                updateUI();
                break;

            case SPORT_HRC_MESSEN_START: // Countdown wird gestartet
                // While the countdown runs, updateUI shows no status or hint text.
                showCountdown = true;
                updateUI();
                break;

            case SPORT_HRC_MESSEN_STOP: // zählt nicht mehr runter ...
                showCountdown = false;
                // The end of the countdown marks the workout as finished, which makes updateUI add
                // the finish field.
                finsih        = true; // Counter ist abgelaufen
                updateUI();
                break;

            case RESULT_SPORT_CONNECT_STATUS: // Verbindungsstatus
                 MyLog.info("event: " + event.index);
                updateUI();
                break;

            case MSG_SPORTDATA:
                sportData = event.sportData;
                try
                {
                    // If the event carries no SportData, getAktiv throws, and the catch falls back
                    // to 0.
                    sportData_Field_Aktiv = sportData.getAktiv();
                }
                catch (Exception e)
                {
                    sportData_Field_Aktiv = 0;
                }

                // Anzeige Buttons nur verstecken wenn es am Anfang einen Start gab
                if (sportData_Field_Aktiv == 1)
                {
                    // startHideButtons arms the timer only if the panel is visible and no timer is
                    // pending, so a stream of aktiv-1 events does not restart it. A panel opened
                    // at 0 s with events every second hides about 3 s after the first such event.
                    startHideButtons();
                }
                updateUI();
                break;
        }
    }

    /**
     * Fügt das Fragment zu dem Fragment Manager hinzu und macht im Layout die FrameLayout sichbar<br>
     * Die Tags wurden bereits vorher definiert
     *
     * @param newFragment ist das neue Fragment
     * @param tag         Tag zur Identifizierung
     * @param targetId    ist die Layout R.id
     */
    private void replaceFragmentAndVisible(Fragment newFragment, String tag, int targetId)
    {
        // The slot is looked up in rootView and made visible before the fragment is committed into
        // it.
        FrameLayout frameLayout = rootView.findViewById(targetId);
        if (frameLayout != null) frameLayout.setVisibility(View.VISIBLE);
        FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
        // replace removes every fragment already in this container, and commitNow finishes
        // synchronously, so findFragmentByTag finds the new fragment as soon as this method
        // returns.
        transaction.replace(targetId, newFragment, tag);
        transaction.commitNow();
    }

    /**
     * Entfernt das Fragment mit der entsprechenden TAG ID
     *
     * @param targetTag gibt im Tag an
     */
    private void removeFragment(String targetTag)
    {
        // Any exception from the lookup or the commit is logged and not rethrown, so onPause
        // continues with the remaining tags.
        try
        {
            MyLog.info("Remove: " + targetTag);
            Fragment targetFragment = getChildFragmentManager().findFragmentByTag(targetTag);
            if (targetFragment != null)
            {
                getChildFragmentManager().beginTransaction().remove(targetFragment).commitNow();
            }
            else
            {
                MyLog.warn("Not found: " + targetTag);
            }
        }
        catch (Exception ex)
        {
            MyLog.error(ex.getMessage());
        }
    }

    /**
     * Blendet das Layout (Button Up, Down etc.) ein bzw. aus, wenn es bereits sichtbar ist (Toggle)
     */
    private void startShowButtons()
    {
        MyLog.info("");
        // Every tap cancels a pending automatic hide, then either hides the visible panel or shows
        // the hidden one.
        stopTimeOut();
        if (buttonContainer.getVisibility() == View.VISIBLE)
        {
            hideButtons();
        }
        else
        {
            buttonContainer_background.setVisibility(View.VISIBLE);
            // Alpha is reset because hideButtons and the swipe fade leave these views at 0.
            buttonContainer_background.setAlpha(1.0F); // Non transparance

            buttonContainer.setVisibility(View.VISIBLE);
            buttonContainer.setAlpha(1.0F); // Non transparance
        }
    }

    /**
     * Ausblenden der Buttons wenn es keine Timer Action gibt<br>
     */
    private void startHideButtons()
    {

        // Without a visible panel there is nothing to hide, so no timer is started.
        if (buttonContainer.getVisibility() == View.VISIBLE)
        { // Anzeige nur wenn mit Timer Timeout
            if (mTimeout == null)
            {
                startTimeOut();
            }
        }
    }

    /**
     * Versteckt die Buttons nach den gemachten Voreinstellungen
     */
    private void hideButtons()
    {
        // Posted to the main looper because this also runs on the Timer thread from startTimeOut,
        // and views may only be changed on the main thread.
        new Handler(Looper.getMainLooper()).post(new Runnable()
        {
            @Override
            public void run()
            {
                buttonContainer_background.animate().alpha(0.0F).setDuration(300).setListener(new AnimatorListenerAdapter()
                {
                    @Override
                    public void onAnimationEnd(Animator animation)
                    {
                        super.onAnimationEnd(animation);
                        // The panel becomes INVISIBLE only after the fade, so the visibility check
                        // in startShowButtons sees it as hidden. The listener is removed because a
                        // ViewPropertyAnimator keeps its listener for later animations, such as
                        // the swipe fades.
                        buttonContainer_background.setVisibility(View.INVISIBLE);
                        buttonContainer_background.animate().setListener(null);
                    }
                });
                buttonContainer.animate().alpha(0.0F).setDuration(300).setListener(new AnimatorListenerAdapter()
                {
                    @Override
                    public void onAnimationEnd(Animator animation)
                    {
                        super.onAnimationEnd(animation);
                        buttonContainer.setVisibility(View.INVISIBLE);
                        buttonContainer.animate().setListener(null);
                    }
                });
            }
        });
    }

    /**
     * Startet den InfoTimeout, um die Buttons automatisch zu verstecken.<br>
     * Immer wenn diese Timeout Methode aufgerufen wird, wird vorher der aktive Counter gelöscht<br>
     * Das Verstecken selbst wird auf dem UI Thread ausgeführt
     */
    private synchronized void startTimeOut()
    {
        MyLog.info("");
        // A pending timer is cancelled first, so only the newest one can fire.
        if (mTimeout != null)
        {
            MyLog.info("Clear");
            mTimeout.cancel();
            mTimeout.purge();
            mTimeout = null;
        }

        MyLog.info("");
        // A daemon Timer does not keep the process alive; the task runs on the Timer's own thread
        // after timeOut milliseconds.
        final Timer timer = new Timer("timeoutTimer_FieldSportSmall", true);
        mTimeout = timer;
        mTimeout.schedule(new TimerTask()
        {
            @Override
            public void run()
            {
                MyLog.error("Fire Timeout -> HideLayout");
                synchronized (FieldSportSmall.this)
                {
                    // If stopTimeOut or another startTimeOut has replaced or cleared mTimeout
                    // since scheduling, this task does nothing; both methods hold the same
                    // monitor.
                    if (mTimeout != timer) return;
                    hideButtons();
                    mTimeout = null;
                }
            }
        }, timeOut);
    }

    /**
     * Stoppt den Timer, wenn aktiv und purge
     */
    private synchronized void stopTimeOut()
    {
        MyLog.info("");
        // Setting the field to null lets startHideButtons arm a new timer the next time sport data
        // reports aktiv 1.
        if (mTimeout != null)
        {
            MyLog.info("Stop and Clear");
            try
            {
                mTimeout.cancel();
                mTimeout.purge();
            }
            catch (Exception e)
            {
                MyLog.error(e.getMessage());
            }
            mTimeout = null;
        }
    }


    /**
     * Verlassen des Sports Fragment nach dem Abmelden des Sportgeräts
     */
    private void exitWindow()
    {
        MyLog.info("");
        // Animates the whole container rather than only the time field, because the screen is left
        // after a disconnect.
        MySwipeDetector.animateSwipeViewUp(fragment_sport_small_container, true);
        if (mSwipeHandler == null)
        {
            mSwipeHandler = new Handler();
            // Shares the mSwipeHandler guard with onSwipeTop2Bottom, so a swipe and a disconnect
            // together produce only one callback.
            mSwipeHandler.postDelayed(() -> callbackSwipe(), 200);
        }
    }


    /**
     * Zeigt die Hilfe verzögert an
     */
    private void useHelp()
    {
        // Guarded by mHelpHandler, so the 200 ms delayed help is posted only on the first call.
        if (mHelpHandler == null)
        {
            mHelpHandler = new Handler();
            mHelpHandler.postDelayed(mHelpRunnable, 200);
        }
    }

    /**
     * Stored as a field so the same Runnable instance is posted each time.
     */
    private final Runnable mHelpRunnable = () -> showHelp1();


    /**
     * Destroy Views for the Help
     */
    private void destroyHelpView()
    {
        // Dismisses a guide that is still showing and drops the reference so showHelp1 can build a
        // new one.
        if (mGuideView != null)
        {
            MyLog.info("Dismiss Hint");
            mGuideView.dismiss();
            mGuideView = null;
        }
    }

    /**
     * Infotext für Field Daten
     */
    private void showHelp1()
    {

        // sharedPref is null after onDestroy, so a delayed run after destruction does nothing.
        if (sharedPref == null) return;
        // The flag is written when the guide is dismissed; once it is true, the guide is never
        // shown again.
        boolean check = sharedPref.getBoolean("pref_key_help_fieldsportsmall_1", false);
        if (check) return; // Anzeige bei true nicht mehr nötig

        if (fragmentFieldTime == null) return;

        // The builder uses context from onAttach and points the guide at the time field; it can be
        // dismissed by tapping anywhere.
        mGuideView = new GuideView.Builder(context).setTitle(getString(R.string.helptext_title_1))
                                                   .setContentText(getString(R.string.helptext_message_fieldsportsmall_1))
                                                   .setGravity(Gravity.auto)
                                                   .setDismissType(DismissType.anywhere)
                                                   .setTargetView(fragmentFieldTime)
                                                   .setGuideListener(view ->
                                                   {
                                                       // Dismissing stores the flag permanently and clears
                                                       // mGuideView, so destroyHelpView has nothing left to
                                                       // dismiss.
                                                       if (sharedPref != null)
                                                           sharedPref.edit().putBoolean("pref_key_help_fieldsportsmall_1", true).apply();
                                                       mGuideView = null;

                                                   })
                                                   .build();
        mGuideView.show();
        // Each focus change on the time field moves the guide to the field's current position
        // while the guide is showing.
        fragmentFieldTime.setOnFocusChangeListener((view, hasFocus) -> {
            if (mGuideView != null) mGuideView.updateGuideViewLocation();
        });
    }

}
