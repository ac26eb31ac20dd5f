/*
 * Android fragment that draws a full-screen overlay above a training screen. It shows one state at
 * a time: an ads placeholder, a connector error with reconnect and exit controls, a wait message,
 * an emergency-stop notice, a cooldown-stopping notice, an interval countdown number or a
 * heart-rate recovery check. Its state comes from factory arguments read in onCreateView, from
 * EventBus events received while resumed, and from public calls by the host. Most of these paths
 * store fields and then call update, which hides every overlay view and shows only the state
 * chosen by a fixed priority. Clicks go back out either as an EventBus stop event or through the
 * OnForegroundCallback passed to showError.
 */
package com.nordabex.myhomefit.Fragment;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.Fragment;

import com.nordabex.myhomefit.EventBus.EventBus_Constants;
import com.nordabex.myhomefit.EventBus.EventBus_Event;
import com.nordabex.myhomefit.Fields.AktivSettings;
import com.nordabex.myhomefit.Fields.Hometrainer;
import com.nordabex.myhomefit.Fields.SportData;
import com.nordabex.myhomefit.R;
import com.nordabex.myhomefit.Service.Helper.Connector_Error;
import com.nordabex.myhomefit.Utility.MyLog;
import com.github.florent37.shapeofview.shapes.RoundRectView;

import java.util.Locale;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class FieldForeground extends Fragment implements View.OnClickListener {

    /**
     * Callback for the error screen's buttons, called from onClick. It is held only while an error
     * is attached: showError sets it, and hideError and onDestroy clear it.
     */
    public interface OnForegroundCallback {
        void onReconnect();
        void onExit();
    }

    private Context context;

    /**
     * Root container of the overlay. update hides it first and shows it again only when some state
     * applies, so the overlay disappears when nothing matches.
     */
    private FrameLayout frameFullView;
    @Nullable
    private Hometrainer hometrainer;

    @Nullable
    private SportData sportData;

    /**
     * Selects the heart-rate recovery state. It is set from the arguments or by
     * SPORT_HRC_MESSEN_START, and cleared by SPORT_HRC_MESSEN_STOP.
     */
    private boolean showCountdown = false;
    /**
     * Count formatted into the recovery message. It starts at 60 and is replaced by data_int_1 of
     * each MSG_TO_PROGRESSBAR event.
     */
    private int mTimeoutMessenCount = 60;
    /**
     * While true, update skips every other state and only redraws the ads placeholder.
     */
    private boolean adsAktiv = false;


    /**  Fehlerbildschirm */
    private LinearLayout llfieldforeground_error;
    private AppCompatTextView txtfieldforeground_error_text;

    private RoundRectView rrvfieldforeground_reconect;
    private ConstraintLayout clfieldforeground_reconect;
    private AppCompatTextView txtfieldforeground_reconect_text;

    private RoundRectView rrvfieldforeground_beenden;
    private ConstraintLayout clfieldforeground_beenden;
    private AppCompatTextView txtfieldforeground_beenden_text;

    private LinearLayout llfieldforeground_wait;
    private AppCompatTextView txtfieldforeground_wait_text;

    /**  Countdown Bildschirm */
    private AppCompatTextView txtCountdown;
    private AppCompatTextView txtCountdown_Text;
    private AppCompatTextView txtCountdown_Text_2;
    private AppCompatTextView txtCountdown_Text_3;
    private AppCompatTextView txtCountdown_Text_4;
    private AppCompatTextView txtCountdown_Abbruch;
    @Nullable
    private OnForegroundCallback listener;
    /**
     * A non-null value marks an error as already shown, and showError ignores further errors while
     * it is set.
     */
    @Nullable
    private Connector_Error connector_error;

    /**
     * Wait text; when it is non-null, update shows the wait panel.
     */
    @Nullable
    private String weitText = null;
    /**
     * Start heart rate shown on the "start" line of the recovery state. It comes from the
     * arguments or from data_int_1 of SPORT_HRC_MESSEN_START.
     */
    private int mSportHRCStartWert = 0;

    public FieldForeground() {

    }

    /**
     * Arguments go into a Bundle so the fragment can be recreated with them. showCountdown is put
     * as a boxed Serializable and read back with getBoolean in onCreateView.
     */
    public static FieldForeground newInstance(boolean ads, boolean showCountdown, int sportHRCStartWert) {
        FieldForeground fragment = new FieldForeground();
        Bundle args = new Bundle();
        args.putBoolean("ads", ads);
        args.putSerializable("showCountdown", showCountdown);
        args.putInt("sportHRCStartWert", sportHRCStartWert);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        MyLog.info("");

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        MyLog.info("");

        // Read from the AktivSettings singleton each time the view is created. Its hasErrorRestart
        // decides whether the reconnect control stays visible on the error screen.
        hometrainer= AktivSettings.getInstance().getAktivHometrainer();
        // Without arguments the defaults stay: no ads, no recovery state, start value 0.
        if (getArguments() != null) {
            adsAktiv = getArguments().getBoolean("ads");
            showCountdown = getArguments().getBoolean("showCountdown");
            mSportHRCStartWert = getArguments().getInt("sportHRCStartWert");
        }

        View root = inflater.inflate(R.layout.fragment_field_foreground, container, false);

        frameFullView = root.findViewById(R.id.frameFullView);
        // The overlay starts hidden; setAds below may show it right away.
        frameFullView.setVisibility(View.INVISIBLE);

        /** Countdown Bildschirm */
        txtCountdown = root.findViewById(R.id.txtCountdown);
        txtCountdown_Text = root.findViewById(R.id.txtCountdown_Text);
        txtCountdown_Text_2 = root.findViewById(R.id.txtCountdown_Text_2);
        txtCountdown_Text_3 = root.findViewById(R.id.txtCountdown_Text_3);
        txtCountdown_Text_4 = root.findViewById(R.id.txtCountdown_Text_4);

        txtCountdown_Abbruch = root.findViewById(R.id.txtCountdown_Abbruch);
        // This fragment is the click listener for every control, and onClick dispatches on the
        // view ID.
        txtCountdown_Abbruch.setOnClickListener(this);

        /** Fehlerbildschirm */
        llfieldforeground_error = root.findViewById(R.id.llfieldforeground_error);
        llfieldforeground_error.setVisibility(View.INVISIBLE);

        txtfieldforeground_error_text = root.findViewById(R.id.txtfieldforeground_error_text);

        // The round rect, its inner layout and its text each get the listener. onClick acts only
        // on the inner layout and text IDs.
        rrvfieldforeground_reconect = root.findViewById(R.id.rrvfieldforeground_reconect);
        rrvfieldforeground_reconect.setOnClickListener(this);
        clfieldforeground_reconect = root.findViewById(R.id.clfieldforeground_reconect);
        clfieldforeground_reconect.setOnClickListener(this);
        txtfieldforeground_reconect_text = root.findViewById(R.id.txtfieldforeground_reconect_text);
        txtfieldforeground_reconect_text.setOnClickListener(this);

        rrvfieldforeground_beenden = root.findViewById(R.id.rrvfieldforeground_beenden);
        rrvfieldforeground_beenden.setOnClickListener(this);
        clfieldforeground_beenden = root.findViewById(R.id.clfieldforeground_beenden);
        clfieldforeground_beenden.setOnClickListener(this);
        txtfieldforeground_beenden_text = root.findViewById(R.id.txtfieldforeground_beenden_text);
        txtfieldforeground_beenden_text.setOnClickListener(this);

        llfieldforeground_wait = root.findViewById(R.id.llfieldforeground_wait);
        llfieldforeground_wait.setVisibility(View.INVISIBLE);
        txtfieldforeground_wait_text = root.findViewById(R.id.txtfieldforeground_wait_text);

        // Called after all views are bound, because setAds writes to frameFullView and the
        // countdown views.
        setAds(adsAktiv);

        return root;
    }


   @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        this.context=context;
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
        // Registering here and unregistering in onPause means events arrive only while resumed.
        // Fields such as sportData keep their last value across a pause.
        EventBus.getDefault().register(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        MyLog.info("");
        EventBus.getDefault().unregister(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        MyLog.info("");
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        MyLog.info("");
        // Removing the listeners drops the views' references to this fragment.
        txtCountdown_Abbruch.setOnClickListener(null);

        rrvfieldforeground_reconect.setOnClickListener(null);
        clfieldforeground_reconect.setOnClickListener(null);
        txtfieldforeground_reconect_text.setOnClickListener(null);

        rrvfieldforeground_beenden.setOnClickListener(null);
        clfieldforeground_beenden.setOnClickListener(null);
        txtfieldforeground_beenden_text.setOnClickListener(null);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        MyLog.info("");
        // After this, context, sportData, hometrainer, listener and the listed views are null.
        this.context=null;

        this.sportData=null;
        this.hometrainer=null;

        this.listener=null;
        this.txtCountdown_Abbruch=null;
        this.rrvfieldforeground_reconect=null;
        this.clfieldforeground_reconect=null;
        this.txtfieldforeground_reconect_text=null;


        this.rrvfieldforeground_beenden=null;
        this.clfieldforeground_beenden=null;
        this.txtfieldforeground_beenden_text=null;
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();


    }

    /** Eventbus */


    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(EventBus_Event event) {
        // ThreadMode.MAIN delivers events on the UI thread, so update can touch views directly.
        // Each handled case stores its payload and redraws; other indexes are ignored.
        switch (event.index) {
            case MSG_SPORTDATA:
                // An event without sport data is dropped, and the previous snapshot stays in use.
                if (event.sportData == null) {
                    MyLog.info("event.sportData == null");
                    return;
                }
                sportData = event.sportData;
                update();
                break;

            case SPORT_HRC_MESSEN_START:
                showCountdown= true;
                // data_int_1 carries the start heart rate shown in the recovery state.
                mSportHRCStartWert=event.data_int_1;
                update();
                break;

            case SPORT_HRC_MESSEN_STOP:
                showCountdown= false;
                update();
                break;

            case MSG_TO_PROGRESSBAR:
                // data_int_1 replaces the count formatted into the recovery message.
                mTimeoutMessenCount=event.data_int_1;
                update();    // To update the Recovery Countdown
                break;

            default:
                break;

        }

    }

    /**
     * Hides all Views and just showing the views in the foreground and
     * what is NEEDED to be shown
     */
    private void update() {

        // Ads take precedence over everything, including an error: update returns before the
        // error, wait or sport states are looked at.
        if (adsAktiv) {
            setAds(true);
            return;
        }

        // Any exception during the redraw is logged as a warning, and the remaining steps of this
        // redraw are skipped.
        try {
            // Hide all Views in the Foreground
            frameFullView.setVisibility(View.INVISIBLE);

            /** Countdown Bildschirm */
            txtCountdown.setVisibility(View.INVISIBLE);
            txtCountdown_Text.setVisibility(View.INVISIBLE);
            txtCountdown_Text_2.setVisibility(View.INVISIBLE);
            txtCountdown_Text_3.setVisibility(View.INVISIBLE);
            txtCountdown_Text_4.setVisibility(View.INVISIBLE);

            txtCountdown_Abbruch.setVisibility(View.INVISIBLE);

            /** Fehlerbildschirm */
            llfieldforeground_error.setVisibility(View.INVISIBLE);

            llfieldforeground_wait.setVisibility(View.INVISIBLE);

            // A non-null listener is the error flag set by showError. The error screen then wins,
            // and neither the wait nor the sport states are evaluated.
            if (listener != null) {
                /** Show error screen */
                frameFullView.setVisibility(View.VISIBLE);

                llfieldforeground_error.setVisibility(View.VISIBLE);
                // The reconnect control is hidden when no hometrainer is set or it reports no
                // error restart.
                if (hometrainer==null||!hometrainer.hasErrorRestart()) {
                    rrvfieldforeground_reconect.setVisibility(View.INVISIBLE);
                }
                // The help text comes from Connector_Error.getHelpText for the stored error and
                // the attached context.
                txtfieldforeground_error_text.setText(Connector_Error.getHelpText(context, connector_error));
            } else {
                /** Wait Screen */
                if (weitText != null) {
                    // The wait panel is not hidden again below, so a matching sport state can show
                    // its countdown views on top of it.
                    frameFullView.setVisibility(View.VISIBLE);
                    llfieldforeground_wait.setVisibility(View.VISIBLE);
                    txtfieldforeground_wait_text.setText(weitText);
                }
                /** Proof actual Sportdate situation
                 *  1. Notaus
                 *  2. Show Cooldown stopping
                 *  3. Show Countdown Intervalls
                 *  4. Show HRC check
                 */
                if (sportData == null) return;
                // The first matching branch wins: safety equal to 1, then the stopping hint, then
                // a positive countdown, then showCountdown. For example, safety 1 with countdown 5
                // shows only the emergency notice. When no branch matches, the countdown views
                // stay hidden from the reset above.
                if (sportData.getSafety() == 1) {
                    frameFullView.setVisibility(View.VISIBLE);

                    txtCountdown_Text.setText(getString(R.string.fieldforeground_not_aus));
                    txtCountdown.setVisibility(View.INVISIBLE);
                    txtCountdown_Text.setVisibility(View.VISIBLE);
                    txtCountdown_Text.setTextColor(Color.YELLOW);
                    txtCountdown_Text_2.setVisibility(View.VISIBLE);
                    txtCountdown_Text_2.setText(getString(R.string.fieldforeground_not_aus_help));
                    // getDimension returns pixels, so the size is applied with COMPLEX_UNIT_PX.
                    // Later states do not reset it, so the recovery state's second line keeps this
                    // size once it has been set here.
                    txtCountdown_Text_2.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen._14sdp));

                    txtCountdown_Text_3.setVisibility(View.INVISIBLE);
                    txtCountdown_Text_4.setVisibility(View.INVISIBLE);

                    txtCountdown_Abbruch.setVisibility(View.INVISIBLE);
                    /** Show Cooldown stopping **/
                } else if (sportData.getHint() == SportData.HINT_STOPPING) {
                    frameFullView.setVisibility(View.VISIBLE);

                    txtCountdown_Text.setText(getString(R.string.sport_activity_progress_stopping));
                    txtCountdown.setVisibility(View.INVISIBLE);
                    txtCountdown_Text.setVisibility(View.VISIBLE);
                    // Colors are read through the attached context, so this needs the fragment
                    // attached.
                    txtCountdown_Text.setTextColor(context.getResources().getColor(R.color.color_Cooldown));
                    txtCountdown_Text_2.setVisibility(View.INVISIBLE);
                    txtCountdown_Text_3.setVisibility(View.INVISIBLE);
                    txtCountdown_Text_4.setVisibility(View.INVISIBLE);

                    txtCountdown_Abbruch.setVisibility(View.INVISIBLE);
                    /** Show Countdown Intervalls **/
                } else if (sportData.getCountdown() > 0) {
                    frameFullView.setVisibility(View.VISIBLE);

                    // The countdown value is shown as a plain number, for example 3 as "3". Its
                    // text size is whatever was last set on txtCountdown, such as the 24 from
                    // setAds.
                    txtCountdown.setText(String.valueOf(sportData.getCountdown()));
                    txtCountdown.setVisibility(View.VISIBLE);
                    txtCountdown_Text.setVisibility(View.INVISIBLE);
                    txtCountdown_Text_2.setVisibility(View.INVISIBLE);
                    txtCountdown_Text_3.setVisibility(View.INVISIBLE);
                    txtCountdown_Text_4.setVisibility(View.INVISIBLE);

                    txtCountdown_Abbruch.setVisibility(View.INVISIBLE);
                    /** Show IST -SOLL  HRC check */
                } else if (showCountdown) {
                    frameFullView.setVisibility(View.VISIBLE);

                    // The recovery message is formatted with the default locale and
                    // mTimeoutMessenCount, which is 60 until the first MSG_TO_PROGRESSBAR event.
                    String message = String.format(Locale.getDefault(), getString(R.string.sport_activity_progress_recovery_2), mTimeoutMessenCount);

                    // With a start value of 120, this gives the start label, three spaces, "120",
                    // a space and the bpm label. The current line below is built the same way from
                    // sportData.getHrc().
                    String hrcSoll = getString(R.string.universaltext_start_doppelpunkt) + "   " + mSportHRCStartWert + " " + getString(R.string.universaltext_bpm);
                    String hrcIst = getString(R.string.universaltext_ist_doppelpunkt) + "   " + sportData.getHrc() + " " + getString(R.string.universaltext_bpm);

                    txtCountdown_Text.setText(getString(R.string.sport_activity_progress_recovery));
                    txtCountdown_Text.setVisibility(View.VISIBLE);
                    txtCountdown_Text.setTextColor(context.getResources().getColor(R.color.color_Cooldown));
                    txtCountdown_Text_2.setText(message);
                    txtCountdown_Text_2.setVisibility(View.VISIBLE);
                    txtCountdown_Text_3.setText(hrcSoll);
                    txtCountdown_Text_3.setVisibility(View.VISIBLE);
                    txtCountdown_Text_4.setText(hrcIst);
                    txtCountdown_Text_4.setVisibility(View.VISIBLE);

                    txtCountdown.setVisibility(View.INVISIBLE);
                    // The cancel control shows only in this state. Its click posts
                    // SPORT_HRC_MESSEN_STOP, which this fragment also receives, clearing
                    // showCountdown and redrawing.
                    txtCountdown_Abbruch.setVisibility(View.VISIBLE);
                }
            }
        }catch (Exception e){ MyLog.warn(e.getMessage());}

    }


    /**
     * Set or unset the place holder screen while ads are shown
     *
     * @param ads Set or unset Ads
     */
    public void setAds(boolean ads) {
        // Passing false only clears the flag without redrawing; the normal states come back on the
        // next update. Passing true draws the placeholder at once.
        MyLog.info("");
        adsAktiv = ads;
        if (!ads) return;

        MyLog.info("Show Please wait");

        /** Show Please Wait */
        frameFullView.setVisibility(View.VISIBLE);
        txtCountdown.setText(R.string.universaltext_please_wait);
        // The single-argument setTextSize uses sp. Nothing here or in update resets it, so later
        // countdown numbers keep this size.
        txtCountdown.setTextSize(24);
        txtCountdown.setVisibility(View.VISIBLE);
        txtCountdown_Text.setVisibility(View.INVISIBLE);
        txtCountdown_Text_2.setVisibility(View.INVISIBLE);
        txtCountdown_Text_3.setVisibility(View.INVISIBLE);
        txtCountdown_Text_4.setVisibility(View.INVISIBLE);
        txtCountdown_Abbruch.setVisibility(View.INVISIBLE);
    }


    /**
     * Shows an error screen, unless an error is already shown
     *
     * @param error Connector error to show
     * @param listener Callback for exit and reconnect
     */
    public void showError(Connector_Error error, OnForegroundCallback listener) {
        MyLog.info("");
        // Only the first error is shown. Later errors are dropped until hideError or a reconnect
        // click clears connector_error.
        if (connector_error!=null){
            MyLog.info("Es wird schon ein Fehler angezeigt");
            return;
        }
        MyLog.info("error: " + error.toString() );

        // The listener must be stored before update, because update uses it to decide on the error
        // screen.
        this.listener =listener;

        connector_error = error;

        update();
    }

    /**
     * Removes the error screen
     */
    public void hideError() {
        MyLog.info("");
        // Clearing both fields lets update fall back to the wait and sport states.
        listener = null;
        connector_error = null;
        update();
    }

    /**
     * Indicates a long time operation in progress (not selectable)
     *
     * @param str Text to be shown
     */
    public void showWait(String str) {
        MyLog.info("str: " + str);
        // Passing null here has the same effect as hideWait.
        weitText = str;
        update();
    }

    /**
     * Removes the wait screen
     */
    public void hideWait() {
        MyLog.info("");
        weitText = null;
        update();
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()){
            case R.id.txtCountdown_Abbruch:
                MyLog.info("Countdown Abbruch");
                // The stop event goes to every subscriber, including this fragment while it is
                // resumed, which leaves the recovery state.
                EventBus.getDefault().post(new EventBus_Event(EventBus_Constants.Event.SPORT_HRC_MESSEN_STOP,0));
                break;

                /** Fehlerbildschirm */
            case R.id.clfieldforeground_reconect:
            case R.id.txtfieldforeground_reconect_text:

                // Clearing connector_error lets a following showError be accepted. listener stays
                // set and update is not called, so the error screen stays until hideError.
                connector_error = null;
                FieldForeground.OnForegroundCallback reconnect = listener;
                if (reconnect == null) return;
                reconnect.onReconnect();
                break;

            case R.id.clfieldforeground_beenden:
            case R.id.txtfieldforeground_beenden_text:

               // Exit leaves this fragment's state unchanged and hands the decision to the host
               // through onExit.
               FieldForeground.OnForegroundCallback beenden = listener;
                if (beenden == null) return;
                beenden.onExit();
                break;

            default:
                break;

        }
    }
}
