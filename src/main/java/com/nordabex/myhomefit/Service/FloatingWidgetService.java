/*
 * Shows an always-on-top overlay window with live workout values, a round time field, start/stop,
 * exit and level or incline buttons, and one status line. onCreate reads the active user, trainer
 * and target once and starts a background looper. onStartCommand hands the intent extras to that
 * looper, which makes the service foreground and reads the countdown, finish and first-start
 * flags, and then builds the overlay through setupUI. Main-thread EventBus events then update
 * sportData and the flags and redraw the status through updateUI. Disconnects, errors and the exit
 * button reopen SportActivity with the current flags and stop the service, while window position
 * and size are stored per orientation in the default shared preferences.
 */
package com.nordabex.myhomefit.Service;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Process;
import android.preference.PreferenceManager;
import android.util.TypedValue;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.constraintlayout.widget.ConstraintLayout;

import com.nordabex.myhomefit.Activity.SportActivity;
import com.nordabex.myhomefit.Activity.Tools.MyScaleDetector;
import com.nordabex.myhomefit.Activity.Tools.MySwipeDetector;
import com.nordabex.myhomefit.Activity.Tools.ScaleInterface;
import com.nordabex.myhomefit.EventBus.EventBus_Constants;
import com.nordabex.myhomefit.EventBus.EventBus_Event;
import com.nordabex.myhomefit.Fields.AktivSettings;
import com.nordabex.myhomefit.Fields.ButtonInfoType;
import com.nordabex.myhomefit.Fields.ButtonType;
import com.nordabex.myhomefit.Fields.DeviceSettings;
import com.nordabex.myhomefit.Fields.Hometrainer;
import com.nordabex.myhomefit.Fields.LayoutTyp;
import com.nordabex.myhomefit.Fields.ProgramTyp;
import com.nordabex.myhomefit.Fields.SportData;
import com.nordabex.myhomefit.Fields.SportTarget;
import com.nordabex.myhomefit.Fields.User;
import com.nordabex.myhomefit.Fragment.FieldButtonEinzel_Helper;
import com.nordabex.myhomefit.Fragment.FieldRound_Helper;
import com.nordabex.myhomefit.Fragment.FieldTextHorizontal_Helper;
import com.nordabex.myhomefit.Fragment.FieldValues_Helper;
import com.nordabex.myhomefit.MyHomeFIT;
import com.nordabex.myhomefit.R;
import com.nordabex.myhomefit.Service.Helper.MyLifecycleHandler;
import com.nordabex.myhomefit.Service.Helper.NotificationCreator;
import com.nordabex.myhomefit.Utility.MyLog;
import com.github.florent37.shapeofview.shapes.RoundRectView;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;

import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Also implements View.OnClickListener, which setupUI attaches to the horizontal text strip so
 * that a click on it toggles the button panel.
 */
public class FloatingWidgetService extends Service implements View.OnClickListener{


    /**
     * Free display space beside the measured overlay container, refreshed by the global layout
     * listener in setupUI. For example, a 1080 px wide display and a 400 px wide container give
     * 680.
     */
    int mWidth;
    int mHeight;


    /**
     * The configuration-change action registered in setupUI; mBroadcastReceiver answers it by
     * restoring the window position and size for the new orientation.
     */
    private static final String BCAST_CONFIGCHANGED = "android.intent.action.CONFIGURATION_CHANGED";

    private View rootView;
    private WindowManager mWindowManager;
    /**
     * Layout of the overlay window. Gravity is TOP|START, so x and y are offsets from the top-left
     * corner; the drag listener changes them and stores them per orientation.
     */
    private WindowManager.LayoutParams params;


    private SharedPreferences sharedPref;
    private Context context;
    /**
     * Latest snapshot from MSG_SPORTDATA. It is null before the first snapshot and after a
     * disconnect, so each branch in updateUI checks it first.
     */
    private SportData sportData;
    private DeviceSettings deviceSettings;
    private User user;
    private Hometrainer hometrainer;
    /**
     * Active target read once in onCreate; updateUI reads its program type without checking it for
     * null.
     */
    private SportTarget zielSportTarget;

    private LinearLayout adsContainer;
    private AdView mAdView;
    private ConstraintLayout fragment_sport_small_container;
    private FieldTextHorizontal_Helper fieldTextHorizontal_helper;
    private FieldRound_Helper fieldRound_helper;
    private FieldValues_Helper fieldValues_helper_1, fieldValues_helper_2, fieldValues_helper_3, fieldValues_helper_4, fieldValues_helper_5, fieldValues_helper_6;
    /**
     * Which of helpers 1 to 4 get built depends on how many buttons the trainer has; the rest stay
     * null, and onDestroy skips null helpers.
     */
    private FieldButtonEinzel_Helper fieldButtonEinzel_helper_StartStop, fieldButtonEinzel_helper_ExitWindow, fieldButtonEinzel_helper_1, fieldButtonEinzel_helper_2, fieldButtonEinzel_helper_3, fieldButtonEinzel_helper_4;

    private FrameLayout fragmentFieldTextHorizontal;
    private FrameLayout fragmentFieldTime;

    private RoundRectView buttonContainer_background;
    private ConstraintLayout buttonContainer;

    private ConstraintLayout constraintLayout1, constraintLayout2;
    private AppCompatTextView txt_sport_status;

    /**
     * One-shot timer that fades the buttons out after timeOut. Null means no hide is pending, and
     * startHideButtons depends on that to avoid rescheduling.
     */
    private Timer mTimeout;
    /**
     * Delay in milliseconds before the button panel hides itself after the device starts.
     */
    long timeOut = 3000;

    /**
     * Set by SPORT_HRC_MESSEN_START and cleared by SPORT_HRC_MESSEN_STOP. Together with finsih and
     * firstStart it arrives in the intent extras and goes back to SportActivity in
     * exitFloatingWidget.
     */
    private boolean showCountdown = false;
    private boolean finsih = false;
    /**
     * Defaults to true when the extras lack the key. It is cleared once the first SPORT_RESET_DATA
     * has been posted.
     */
    private boolean firstStart;

    /**
     * Count written into the recovery text while showCountdown is set; it starts at 60 until
     * MSG_TO_PROGRESSBAR supplies a value.
     */
    private int mTimeoutMessenCount = 60;
    private long time_start;
    private long time_end;
    /**
     * Created on the first exit event only, so a repeated exit event does not schedule a second
     * delayed stopSelf.
     */
    private Handler mSwipeHandler;

    /**
     * Edge length in pixels of the square time field, also used as the height of both value rows.
     * It is never applied below timeMinSize.
     */
    private int timeSize;
    /**
     * Five percent of the smaller display dimension, recomputed in setupUI and on every
     * configuration change.
     */
    private int timeMinSize;
    /**
     * Size captured when a resize drag starts. Drag offsets are added to it, not to the size as it
     * changes during the drag.
     */
    private int timeSizeSave;

    /**
     * While this stays false, setupUI requests a banner ad whenever ads are enabled.
     */
    boolean ads_aktiv = false;
    /**
     * Activity state copied from the latest sportData, or 0 when there is no snapshot. A value of
     * 1 starts the auto-hide of the buttons.
     */
    int sportData_Field_Aktiv = 0;

    /**
     * When onCreate returned early because no user is active, there is no handler and the command
     * is ignored. Otherwise the start id and extras go to the background looper, and the overlay
     * is built on the calling thread.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startid) {
        MyLog.info("startid:" + startid);

        if (mServiceHandler == null) {
            return START_STICKY;
        }

        Message msg = mServiceHandler.obtainMessage();
        msg.arg1 = startid;
        // The intent is null when the system restarts a sticky service. Message.getData then
        // yields an empty bundle, so the handler takes its exit path.
        if (intent != null) {
            msg.setData(intent.getExtras());
        }
        mServiceHandler.sendMessage(msg);

        //start Setup
        setupUI();

        // START_STICKY lets the system recreate the service after it is killed. The recreated call
        // carries no extras, so it ends in exitFloatingWidget.
        return START_STICKY;
    }

    // Handler that receives messages from the thread
    private final class ServiceHandler extends Handler {
        public ServiceHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {

            // The service is promoted to foreground on every start command, before the extras are
            // checked, so the exit path also runs as a foreground service.
            startForeground(NotificationCreator.getNotificationId(), NotificationCreator.getNotification(getApplicationContext()));
            MyLog.info("should be foreground now." + "id: " + msg.arg1);

            Bundle extras = msg.getData();

            // Reads the same keys that exitFloatingWidget writes, which lets the countdown, finish
            // and first-start state pass back and forth with SportActivity.
            if (extras != null && !extras.isEmpty()){
                deviceSettings = (DeviceSettings) extras.getSerializable("intent_devicesettings_info");
                showCountdown = extras.getBoolean("intent_show_countdown", false);
                finsih = extras.getBoolean("intent_finish", false);
                firstStart = extras.getBoolean("intent_firststart", true);

            }else{
                // Without extras there is nothing to show, so SportActivity is reopened and the
                // service stops itself.
                MyLog.info("Exit: Intent==null");
                exitFloatingWidget();
                stopSelf();
            }

        }
    }

    Looper mServiceLooper;
    private ServiceHandler mServiceHandler;

    /**
     * The user, trainer and target are read only here and never refreshed later in this class.
     */
    @Override
    public void onCreate() {

        super.onCreate();

        context = this;

        user = AktivSettings.getInstance().getAktivUser();
        hometrainer =  AktivSettings.getInstance().getAktivHometrainer();
        zielSportTarget = AktivSettings.getInstance().getZielSportTarget();

        sharedPref = PreferenceManager.getDefaultSharedPreferences(context);

        // Registered before the user check so that the unconditional removeVisibile in onDestroy
        // stays balanced even after an early return.
        MyLifecycleHandler.addVisibile();

        // Without a user no looper or handler is created, so every later onStartCommand returns
        // before building the overlay.
        if (user == null){
            MyLog.error("Kein User ausgewaehlt");
            return;
        }

        // The background thread's looper is quit in onDestroy.
        HandlerThread thread = new HandlerThread("ServiceStartArguments", Process.THREAD_PRIORITY_BACKGROUND);
        thread.start();

        mServiceLooper = thread.getLooper();
        mServiceHandler = new ServiceHandler(mServiceLooper);

    }

    /**
     * Builds the overlay only while rootView is null. A repeated start command therefore neither
     * adds a second window nor registers the receivers a second time.
     */
    private void setupUI(){

        if(rootView == null) {

            mWindowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
            rootView = LayoutInflater.from(context).inflate(R.layout.floating_overlay, null);

            int LAYOUT_FLAG;
            // TYPE_APPLICATION_OVERLAY is the overlay window type from API 26 on; older releases
            // use TYPE_PHONE.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                LAYOUT_FLAG = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
            } else {
                LAYOUT_FLAG = WindowManager.LayoutParams.TYPE_PHONE;
            }

            // The window wraps its content. NO_LIMITS lets it be dragged partly off screen,
            // NOT_FOCUSABLE leaves key input to the app below, and KEEP_SCREEN_ON keeps the
            // display awake while it is shown.
            params = new WindowManager.LayoutParams(
                    WindowManager.LayoutParams.WRAP_CONTENT,
                    WindowManager.LayoutParams.WRAP_CONTENT,
                    LAYOUT_FLAG,
                    WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
                    PixelFormat.TRANSLUCENT);

            params.gravity = Gravity.TOP | Gravity.START;
            params.x = 0;
            params.y = 0;

            // Add the view to the window
            mWindowManager.addView(rootView, params);

            // The view must be attached by addView before updateParams calls updateViewLayout,
            // because the window manager rejects updates for a view that is not attached.
            Display display = mWindowManager.getDefaultDisplay();
            Point size = new Point();
            display.getSize(size);
            MyLog.info("DisplaySize: x: " + size.x + " y:" + size.y);

            // The display size is divided by 100 before multiplying, so the result is truncated.
            // For 1080x2340 this gives minimums of 50 and 115 and defaults of 100 and 230.
            int width = 160, height = 160;
            int min_width = 100, min_height = 100;
            try {
                min_width = (size.x / 100) * 5;
                min_height = (size.y / 100) * 5;

                width = (size.x / 100) * 10;
                height = (size.y / 100) * 10;

            } catch (Exception e) {

            }
            // The smaller minimum wins, so the 1080x2340 example gives a floor of 50 px.
            timeMinSize = Math.min(min_width, min_height);

            // Loads the size stored for the current orientation, falling back to the smaller
            // default (100 in the example), then raises it to the floor.
            if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                timeSize = sharedPref.getInt("pref_key_floatin_window_landscape_size", Math.min(width, height));
            } else {
                    timeSize = sharedPref.getInt("pref_key_floatin_window_portrait_size", Math.min(width, height));
            }
            if (timeSize < timeMinSize){
                timeSize = timeMinSize;
            }

            // Registered here and unregistered in onDestroy, where a failure is caught for the
            // case that setupUI never ran.
            IntentFilter filter = new IntentFilter();
            filter.addAction(BCAST_CONFIGCHANGED);
            context.registerReceiver(mBroadcastReceiver, filter);

            updateParams();

            adsContainer = rootView.findViewById(R.id.adsContainer);
            mAdView = rootView.findViewById(R.id.adView);

            fragment_sport_small_container = rootView.findViewById(R.id.fragment_sport_small_container);

            fragmentFieldTextHorizontal = rootView.findViewById(R.id.fragmentFieldTextHorizontal);
            // The strip starts hidden; updateUI shows it only for trainers with text display and
            // non-manual programs.
            if (fragmentFieldTextHorizontal != null) {
                fragmentFieldTextHorizontal.setVisibility(View.GONE);
                fragmentFieldTextHorizontal.setOnClickListener(this);
                LinearLayout fieldtextHorizontal = fragmentFieldTextHorizontal.findViewById(R.id.fieldTextHorizontal);
                AppCompatTextView field_txt_level = fragmentFieldTextHorizontal.findViewById(R.id.txtLevel);
                fieldTextHorizontal_helper = new FieldTextHorizontal_Helper(this.context, this.hometrainer, this.zielSportTarget, fieldtextHorizontal, field_txt_level);
                fieldTextHorizontal_helper.onResume();
            }
            fragmentFieldTime = rootView.findViewById(R.id.fragmentFieldTime);

            buttonContainer_background = rootView.findViewById(R.id.buttonContainer_background);
            // The button panel and its background start hidden; a short tap or a click on the
            // strip shows them.
            buttonContainer_background.setVisibility(View.GONE);
            buttonContainer = rootView.findViewById(R.id.buttonContainer);
            buttonContainer.setVisibility(View.GONE);

            fieldRound_helper = new FieldRound_Helper(this.context, this.user, this.hometrainer, this.zielSportTarget, LayoutTyp.FLOAT, fragmentFieldTime);
            fieldRound_helper.onResume();

           // Resize handle: onScaleStart saves the current size, each move adds the drag offset to
           // that saved size, and onScaleFinished stores the result for the current orientation.
           AppCompatImageView buttonResize = rootView.findViewById(R.id.buttonResize);
           buttonResize.setOnTouchListener(new MyScaleDetector(new ScaleInterface() {
                @Override
                public void onScaleMovingVertical(View view, boolean isUp, float posX, float posY) {

                   MyLog.info("onScaleMovingVertical X: " + posX + " Y: " + posY);
                   // A mostly sideways drag is sized by onScaleMovingHorizontal.
                   if (Math.abs(posX) > Math.abs(posY)) return;
                   // For example, a saved size of 200 and posY of 35.6 give 236. Upward drags give
                   // negative values and shrink the field, and updateSizeParams then clamps it to
                   // timeMinSize.
                   timeSize = timeSizeSave + Math.round(posY);
                   updateSizeParams();
                }

                @Override
                public void onScaleMovingHorizontal(View view, boolean isLeft, float posX, float posY) {
                    MyLog.info("onScaleMovingHorizontal X: " + posX + " Y: " + posY);
                    // Unlike the vertical callback, this one has no check for which axis
                    // dominates, so posX is applied on every horizontal callback.
                    timeSize = timeSizeSave + Math.round(posX);
                    updateSizeParams();
                }

                @Override
                public void onScaleStart(View view) {

                    MyLog.info("onScaleStart");
                    timeSizeSave = timeSize;
                }

                @Override
                public void onScaleFinished(View view) {
                    MyLog.info("onScaleFinished");
                    // Clamping and applying before the save means the stored value is the clamped
                    // size, as long as the time field exists.
                    updateSizeParams();
                    if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                        MyLog.info("Save LANDSCAPE");
                        sharedPref.edit().putInt("pref_key_floatin_window_landscape_size", timeSize).apply();
                    } else {
                        MyLog.info("Save Portrait");
                        sharedPref.edit().putInt("pref_key_floatin_window_portrait_size", timeSize).apply();
                    }
                }

            }, 2));

            // Applies the initial size, which was loaded and clamped above, to the time field and
            // both rows.
            updateSizeParams();

            // getScreenSmallValue is indexed from 0 to 5, so the trainer must supply at least six
            // entries. Entries 0 and 1 fill row 2, and entries 2 to 5 fill row 1.
            if ((this.user != null) && (this.hometrainer != null)) {

                fieldValues_helper_1 = new FieldValues_Helper(this.context, this.hometrainer.getScreenSmallValue().get(0), LayoutTyp.FLOAT, false, rootView.findViewById(R.id.fragmentFieldRow2_1));
                fieldValues_helper_1.initField();
                fieldValues_helper_1.onResume();
                fieldValues_helper_2 = new FieldValues_Helper(this.context, this.hometrainer.getScreenSmallValue().get(1), LayoutTyp.FLOAT, false, rootView.findViewById(R.id.fragmentFieldRow2_2));
                fieldValues_helper_2.initField();
                fieldValues_helper_2.onResume();
                fieldValues_helper_3 = new FieldValues_Helper(this.context, this.hometrainer.getScreenSmallValue().get(2), LayoutTyp.FLOAT, false, rootView.findViewById(R.id.fragmentFieldRow1_1));
                fieldValues_helper_3.initField();
                fieldValues_helper_3.onResume();
                fieldValues_helper_4 = new FieldValues_Helper(this.context, this.hometrainer.getScreenSmallValue().get(3), LayoutTyp.FLOAT, false, rootView.findViewById(R.id.fragmentFieldRow1_2));
                fieldValues_helper_4.initField();
                fieldValues_helper_4.onResume();
                fieldValues_helper_5 = new FieldValues_Helper(this.context, this.hometrainer.getScreenSmallValue().get(4), LayoutTyp.FLOAT, false, rootView.findViewById(R.id.fragmentFieldRow1_3));
                fieldValues_helper_5.initField();
                fieldValues_helper_5.onResume();
                fieldValues_helper_6 = new FieldValues_Helper(this.context, this.hometrainer.getScreenSmallValue().get(5), LayoutTyp.FLOAT, false, rootView.findViewById(R.id.fragmentFieldRow1_4));
                fieldValues_helper_6.initField();
                fieldValues_helper_6.onResume();


                // Start/stop and exit-window buttons are built for every trainer; the four extra
                // slots depend on the trainer's capabilities below.
                fieldButtonEinzel_helper_StartStop = new FieldButtonEinzel_Helper(this.context, ButtonType.START_STOP, ButtonInfoType.INVISIBLE, false, false, false, rootView.findViewById(R.id.fragmentFieldBtnStart), this.hometrainer);
                fieldButtonEinzel_helper_StartStop.initField();
                fieldButtonEinzel_helper_StartStop.onResume();

                fieldButtonEinzel_helper_ExitWindow = new FieldButtonEinzel_Helper(this.context, ButtonType.EXIT_WINDOW, ButtonInfoType.INVISIBLE, false, false, false, rootView.findViewById(R.id.fragmentFieldBtnStop), this.hometrainer);
                fieldButtonEinzel_helper_ExitWindow.initField();
                fieldButtonEinzel_helper_ExitWindow.onResume();

                // With four buttons, slots 1 and 3 carry incline up and down, and slots 2 and 4
                // carry level up and down.
                if (this.hometrainer.has4Buttons()) {

                    fieldButtonEinzel_helper_1 = new FieldButtonEinzel_Helper(this.context, ButtonType.INCLINE_UP, ButtonInfoType.INCLINE_VALUE, false, true, true, rootView.findViewById(R.id.fragmentFieldBtn_1), this.hometrainer);
                    fieldButtonEinzel_helper_1.initField();
                    fieldButtonEinzel_helper_1.onResume();
                    fieldButtonEinzel_helper_3 = new FieldButtonEinzel_Helper(this.context, ButtonType.INCLINE_DOWN, ButtonInfoType.INVISIBLE, true, true, false, rootView.findViewById(R.id.fragmentFieldBtn_3), this.hometrainer);
                    fieldButtonEinzel_helper_3.initField();
                    fieldButtonEinzel_helper_3.onResume();

                    fieldButtonEinzel_helper_2 = new FieldButtonEinzel_Helper(this.context, ButtonType.LEVEL_UP, ButtonInfoType.LEVEL_VALUE, false, true, true, rootView.findViewById(R.id.fragmentFieldBtn_2), this.hometrainer);
                    fieldButtonEinzel_helper_2.initField();
                    fieldButtonEinzel_helper_2.onResume();
                    fieldButtonEinzel_helper_4 = new FieldButtonEinzel_Helper(this.context, ButtonType.LEVEL_DOWN, ButtonInfoType.INVISIBLE, true, true, false, rootView.findViewById(R.id.fragmentFieldBtn_4), this.hometrainer);
                    fieldButtonEinzel_helper_4.initField();
                    fieldButtonEinzel_helper_4.onResume();

                } else if (this.hometrainer.has2Buttons()) {
                    // With two buttons, slots 1 and 3 are hidden, and slots 2 and 4 carry incline
                    // controls if the trainer has incline, otherwise level controls.
                    if (this.hometrainer.hasIncline()) {

                        rootView.findViewById(R.id.fragmentFieldBtn_1).setVisibility(View.GONE);
                        rootView.findViewById(R.id.fragmentFieldBtn_3).setVisibility(View.GONE);
                        fieldButtonEinzel_helper_1 = new FieldButtonEinzel_Helper(this.context, ButtonType.INCLINE_UP, ButtonInfoType.INCLINE_VALUE, false, true, true, rootView.findViewById(R.id.fragmentFieldBtn_2), this.hometrainer);
                        fieldButtonEinzel_helper_1.initField();
                        fieldButtonEinzel_helper_1.onResume();

                        fieldButtonEinzel_helper_2 = new FieldButtonEinzel_Helper(this.context, ButtonType.INCLINE_DOWN, ButtonInfoType.INVISIBLE, true, true, false, rootView.findViewById(R.id.fragmentFieldBtn_4), this.hometrainer);
                        fieldButtonEinzel_helper_2.initField();
                        fieldButtonEinzel_helper_2.onResume();
                    } else {
                        rootView.findViewById(R.id.fragmentFieldBtn_1).setVisibility(View.GONE);
                        rootView.findViewById(R.id.fragmentFieldBtn_3).setVisibility(View.GONE);

                        fieldButtonEinzel_helper_3 = new FieldButtonEinzel_Helper(this.context, ButtonType.LEVEL_UP, ButtonInfoType.LEVEL_VALUE, false, true, true, rootView.findViewById(R.id.fragmentFieldBtn_2), this.hometrainer);
                        fieldButtonEinzel_helper_3.initField();
                        fieldButtonEinzel_helper_3.onResume();

                        fieldButtonEinzel_helper_4 = new FieldButtonEinzel_Helper(this.context, ButtonType.LEVEL_DOWN, ButtonInfoType.INVISIBLE, true, true, false, rootView.findViewById(R.id.fragmentFieldBtn_4), this.hometrainer);
                        fieldButtonEinzel_helper_4.initField();
                        fieldButtonEinzel_helper_4.onResume();

                    }
                } else if (this.hometrainer.hasLevelManuell()) {
                    // With manual level only, slot 2 alone remains, as a plain text field that
                    // shows speed on a treadmill and level on other trainers.
                    rootView.findViewById(R.id.fragmentFieldBtn_1).setVisibility(View.GONE);
                    rootView.findViewById(R.id.fragmentFieldBtn_3).setVisibility(View.GONE);
                    rootView.findViewById(R.id.fragmentFieldBtn_4).setVisibility(View.GONE);

                    if (this.hometrainer.isLaufband()) {
                        //Treadmill
                        fieldButtonEinzel_helper_1 = new FieldButtonEinzel_Helper(this.context, ButtonType.ONLY_TEXTFIELD, ButtonInfoType.SPEED_VALUE, false, false, false, rootView.findViewById(R.id.fragmentFieldBtn_2), this.hometrainer);
                    } else {
                        fieldButtonEinzel_helper_1 = new FieldButtonEinzel_Helper(this.context, ButtonType.ONLY_TEXTFIELD, ButtonInfoType.LEVEL_VALUE, false, false, false, rootView.findViewById(R.id.fragmentFieldBtn_2), this.hometrainer);
                    }
                    fieldButtonEinzel_helper_1.initField();
                    fieldButtonEinzel_helper_1.onResume();
                }
            } else {
                // Without a user or trainer all four extra slots are hidden.
                rootView.findViewById(R.id.fragmentFieldBtn_1).setVisibility(View.GONE);
                rootView.findViewById(R.id.fragmentFieldBtn_2).setVisibility(View.GONE);
                rootView.findViewById(R.id.fragmentFieldBtn_3).setVisibility(View.GONE);
                rootView.findViewById(R.id.fragmentFieldBtn_4).setVisibility(View.GONE);

            }
            txt_sport_status = rootView.findViewById(R.id.txt_sport_status);

            // Ads are shown when the debug flag is set or the user has not bought ad removal;
            // otherwise hideAds removes the banner view.
            if (MyHomeFIT.DEBUG_SHOW_ADS || !sharedPref.getBoolean("pref_key_remove_ads", false)) {

                MyLog.info("Show Ads");

                MobileAds.initialize(this, initializationStatus -> {
                });
                AdRequest adRequest = new AdRequest.Builder().build();
                if (!ads_aktiv)
                    mAdView.loadAd(adRequest);
            } else {
                hideAds();
            }

            // Fires on every layout pass of the container. It uses the display size captured here,
            // which rotation does not update.
            ViewTreeObserver vto = fragment_sport_small_container.getViewTreeObserver();
            vto.addOnGlobalLayoutListener(() -> {
                int viewWidth =  fragment_sport_small_container.getMeasuredWidth();
                int viewHeight =  fragment_sport_small_container.getMeasuredHeight();

                mWidth = size.x - viewWidth;
                mHeight = size.y - viewHeight;
            });

            // The same drag listener is on the time field and both rows, so any of them moves the
            // window and a short tap on any of them toggles the buttons.
            fragmentFieldTime.setOnTouchListener(onTouchListener);

            constraintLayout1 = rootView.findViewById(R.id.constraintLayout1);
            constraintLayout1.setOnTouchListener(onTouchListener);
            constraintLayout2 = rootView.findViewById(R.id.constraintLayout2);
            constraintLayout2.setOnTouchListener(onTouchListener);

            // Registered only after all views exist, because the handlers call updateUI, which
            // touches them. The status request that follows is answered by
            // RESULT_SPORT_CONNECT_STATUS, which either closes the overlay or resets the data.
            EventBus.getDefault().register(context);
            EventBus.getDefault().post(new EventBus_Event(EventBus_Constants.Event.ALL_DEVICES_GET_CONNECT_STATUS));

        }
    }

    /**
     * Picks exactly one status line by priority: pause first, then device and rowing hints, the
     * safety notice, stopping, a running countdown, recovery, and otherwise it hides the line. For
     * example, aktiv 1 with HINT_PRESS_START_FOR_ALL_DATA and finsih false shows hint text 05. Any
     * exception is logged as a warning, and the previous text stays.
     */
    private void updateUI() {

        // The text strip is shown only for trainers with text display whose target program is not
        // manual.
        if (this.hometrainer != null && this.hometrainer.hasTextShow() && zielSportTarget.getProgram().getTyp() != ProgramTyp.Manuell) {
            //Level
            fragmentFieldTextHorizontal.setVisibility(View.VISIBLE);
        } else {
            //Level ist deaktiviert
            fragmentFieldTextHorizontal.setVisibility(View.GONE);
        }

        //damit man sofort weis ob mit dem Gerät eine Pause eingestellt wurde.
        try {
            if ((this.sportData != null) && (this.sportData.getAktiv() == 2)){
                txt_sport_status.setText(getString(R.string.sport_activity_pause_aktiv));
                txt_sport_status.setVisibility(View.VISIBLE);
            }else if ((this.sportData != null) && (this.sportData.getHint() == SportData.HINT_STOP_FROM_DEVICE_PRESS_START_ON_DEVICE) && (!showCountdown) && (!finsih)) {

                txt_sport_status.setVisibility(View.VISIBLE);
                txt_sport_status.setText(getString(R.string.sport_activity_hint_text_01));
            }
            else if ((this.sportData != null) && (this.sportData.getAktiv() == 0) && (!finsih) && (this.hometrainer != null) && (this.hometrainer.hasNoFTMSResistance())) {

                txt_sport_status.setText(R.string.sport_activity_hint_text_05);
                txt_sport_status.setVisibility(View.VISIBLE);
            }
            else if ((this.sportData != null) && (this.sportData.getAktiv() == 1) && (!finsih) && (this.sportData.getHint() == SportData.HINT_PRESS_START_FOR_ALL_DATA)) {

                txt_sport_status.setText(R.string.sport_activity_hint_text_05);
                txt_sport_status.setVisibility(View.VISIBLE);
            }
            else if ((this.sportData != null) && (this.sportData.getHint() == SportData.HINT_PRESS_START_ON_DEVICE) && (!showCountdown) && (!finsih)) {

                txt_sport_status.setText(getString(R.string.sport_activity_hint_text_02));
                txt_sport_status.setVisibility(View.VISIBLE);
            }
            else if ((this.sportData != null) && (this.sportData.getHint() == SportData.HINT_START_ROWING) && (!showCountdown) && (!finsih)) {

                txt_sport_status.setText(getString(R.string.sport_activity_hint_text_04));
                txt_sport_status.setVisibility(View.VISIBLE);
            }
            else if ((this.sportData != null) && (this.sportData.getHint() == SportData.HINT_PRESS_START_APP)) {

                txt_sport_status.setText(R.string.sport_activity_hint_text_10);
                txt_sport_status.setVisibility(View.VISIBLE);
            }
            else if ((this.sportData != null) && (this.sportData.getHint() == SportData.HINT_WEITERSTART) && (!showCountdown) && (!finsih)) {

                txt_sport_status.setText(getString(R.string.sport_activity_hint_text_03));
                txt_sport_status.setVisibility(View.VISIBLE);
            }
            else if ((this.sportData != null) && (this.sportData.getSafety() == 1) && (!showCountdown) && (!finsih)) {

                txt_sport_status.setVisibility(View.VISIBLE);
                txt_sport_status.setText(getString(R.string.fieldforeground_not_aus_help));
                txt_sport_status.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen._14sdp));
            }
            else if ((this.sportData != null) && (this.sportData.getHint() == SportData.HINT_STOPPING)) {

                txt_sport_status.setText(getString(R.string.sport_activity_progress_stopping));
                txt_sport_status.setVisibility(View.VISIBLE);
                txt_sport_status.setTextColor(context.getResources().getColor(R.color.color_Cooldown));
            }
            else if ((this.sportData != null) && (this.sportData.getCountdown() > 0)) {

                txt_sport_status.setText(String.valueOf(this.sportData.getCountdown()));
                txt_sport_status.setVisibility(View.VISIBLE);
            }
            else if (showCountdown){

                // The recovery text is formatted with mTimeoutMessenCount in the default locale.
                String text = String.format(Locale.getDefault(), getString(R.string.sport_activity_progress_recovery_2), mTimeoutMessenCount);
                txt_sport_status.setText(text);
                txt_sport_status.setVisibility(View.VISIBLE);
            }else{
                txt_sport_status.setVisibility(View.GONE);
                txt_sport_status.setText("");
            }
        }catch (Exception e){

            MyLog.warn(e.getMessage());
        }
    }

    /**
     * Takes the banner out of its container and destroys it; the empty container stays in the
     * layout.
     */
    private void hideAds(){
        MyLog.info("");
        adsContainer.removeView(mAdView);
        if (mAdView != null){
            mAdView.destroy();
        }
    }

    /**
     * Pauses every helper that was built, unregisters the receiver and EventBus, removes the
     * window, balances the visibility count from onCreate and stops the background looper.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        MyLog.info("");
        if (fieldTextHorizontal_helper != null){
            fieldTextHorizontal_helper.onPause();
        }
        if (fieldRound_helper != null){
            fieldRound_helper.onPause();
        }
        if (fieldValues_helper_1 != null){
            fieldValues_helper_1.onPause();
        }
        if (fieldValues_helper_2 != null){
            fieldValues_helper_2.onPause();
        }
        if (fieldValues_helper_3 != null){
            fieldValues_helper_3.onPause();
        }
        if (fieldValues_helper_4 != null){
            fieldValues_helper_4.onPause();
        }
        if (fieldValues_helper_5 != null){
            fieldValues_helper_5.onPause();
        }
        if (fieldValues_helper_6 != null){
            fieldValues_helper_6.onPause();
        }

        if (fieldButtonEinzel_helper_StartStop != null){
            fieldButtonEinzel_helper_StartStop.onPause();
        }
        if (fieldButtonEinzel_helper_ExitWindow != null){
            fieldButtonEinzel_helper_ExitWindow.onPause();
        }
        if (fieldButtonEinzel_helper_1 != null){
            fieldButtonEinzel_helper_1.onPause();
        }
        if (fieldButtonEinzel_helper_2 != null){
            fieldButtonEinzel_helper_2.onPause();
        }
        if (fieldButtonEinzel_helper_3 != null){
            fieldButtonEinzel_helper_3.onPause();
        }
        if (fieldButtonEinzel_helper_4 != null){
            fieldButtonEinzel_helper_4.onPause();
        }

        // unregisterReceiver throws for a receiver that was never registered, which happens when
        // setupUI did not run, so the error is caught and logged.
        try {
            if (mBroadcastReceiver != null){
                unregisterReceiver(mBroadcastReceiver);
            }
        }catch (Exception e){
            MyLog.error(e.getMessage());
        }

        EventBus.getDefault().unregister(context);

        // rootView is non-null only after setupUI added it to the window manager.
        if (rootView != null) mWindowManager.removeView(rootView);

        MyLifecycleHandler.removeVisibile();

        // The looper is null when onCreate returned early for a missing user.
        if (mServiceLooper != null) mServiceLooper.quit();
    }

    /**
     * Moves the window to the position saved for the current orientation, with 0,0 (top-left) as
     * the default. After a rotation the window therefore returns to where it was last left in that
     * orientation.
     */
    private void updateParams(){

        params.gravity = Gravity.TOP | Gravity.START;

        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE){

            MyLog.info("LANDSCAPE");
            params.x = sharedPref.getInt("pref_key_floatin_window_landscape_pos_x", 0);
            params.y = sharedPref.getInt("pref_key_floatin_window_landscape_pos_y", 0);

        }else{
            MyLog.info("PORTRAIT");
            params.x = sharedPref.getInt("pref_key_floatin_window_portrait_pos_x", 0);
            params.y = sharedPref.getInt("pref_key_floatin_window_portrait_pos_y", 0);

        }
        MyLog.info("Params: x: " + params.x + " y:" + params.y);
        mWindowManager.updateViewLayout(rootView, params);
    }
    /**
     * Clamps timeSize to the floor, makes the time field a square of that size and gives both rows
     * the same height. For example, with a floor of 50, a size of 30 becomes 50. A missing view
     * ends the method, and the views after it keep their old size.
     */
    private void updateSizeParams(){

        if (fragmentFieldTime != null){

            if (timeSize < timeMinSize){
                timeSize = timeMinSize;
            }

            ViewGroup.LayoutParams layoutParams = fragmentFieldTime.getLayoutParams();
            layoutParams.width = timeSize;
            layoutParams.height = timeSize;

            fragmentFieldTime.setLayoutParams(layoutParams);
            fragmentFieldTime.requestLayout();

        }else{

            MyLog.warn("fragmentFieldTime == null");
            return;
        }

        if (constraintLayout1 != null){

            ViewGroup.LayoutParams layoutParams = constraintLayout1.getLayoutParams();
            layoutParams.height = timeSize;

            constraintLayout1.setLayoutParams(layoutParams);
            constraintLayout1.requestLayout();

        }else {

            MyLog.warn("constraintLayout1 == null");
            return;
        }

        if (constraintLayout2 != null){

            ViewGroup.LayoutParams layoutParams = constraintLayout2.getLayoutParams();
            layoutParams.height = timeSize;

            constraintLayout2.setLayoutParams(layoutParams);
            constraintLayout2.requestLayout();

        }else {

            MyLog.warn("constraintLayout2 == null");
            return;
        }

    }
    /**
     * Drags the window and detects short taps. The start time, the window position and the raw
     * touch point are saved on ACTION_DOWN, and the starting position of the drag lives in the
     * listener's own fields.
     */
    private View.OnTouchListener onTouchListener = new View.OnTouchListener() {
        private int initialX;
        private int initialY;
        private float initialTouchX;
        private float initialTouchY;
        @Override
        public boolean onTouch(View view, MotionEvent event) {

            switch(event.getAction()) {

                case MotionEvent.ACTION_DOWN:
                    time_start = System.currentTimeMillis();
                    initialX = params.x;
                    initialY = params.y;
                    initialTouchX = event.getRawX();
                    initialTouchY = event.getRawY();
                    MyLog.info("initial: x: " + params.x + " y:" + params.y);

                    // Returning true claims the gesture, so this listener also receives the later
                    // MOVE and UP events.
                    return true;

                case MotionEvent.ACTION_UP:
                    //A short tap toggles the buttons, the position is saved in any case

                    time_end = System.currentTimeMillis();
                    // Only the duration decides: a press shorter than 300 ms toggles the buttons
                    // even if the window moved during it.
                    if (time_end - time_start < 300){
                        MyLog.info("Tip");
                        startShowButtons();
                    }

                    // The position is saved on every release, taps included, under the keys for
                    // the current orientation.
                    if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE){
                        MyLog.info("Save LANDSCAPE");
                        sharedPref.edit().putInt("pref_key_floatin_window_landscape_pos_x", params.x).putInt("pref_key_floatin_window_landscape_pos_y", params.y).apply();
                    }else{
                        MyLog.info("Save PORTRAIT");
                        sharedPref.edit().putInt("pref_key_floatin_window_portrait_pos_x", params.x).putInt("pref_key_floatin_window_portrait_pos_y", params.y).apply();
                    }

                    MyLog.info("Save Params: x: " + params.x + " y:" + params.y);
                    mWindowManager.updateViewLayout(rootView, params);
                    return true;

                case MotionEvent.ACTION_MOVE:

                    // Raw coordinates are screen coordinates, so they do not shift as the window
                    // moves under the finger. For example, a start at x 100 with the touch at 500,
                    // moved to 560, gives x 160.
                    int Xdiff = Math.round(event.getRawX() - initialTouchX);
                    int Ydiff = Math.round(event.getRawY() - initialTouchY);
                    params.x = initialX + Xdiff;
                    params.y = initialY + Ydiff;
                    mWindowManager.updateViewLayout(rootView, params);
                    return true;
            }
            // Other actions, such as cancel, are not consumed.
            return false;
        }
    };

    /**
     * The listed ids toggle the button panel; any other id is ignored.
     */
    @Override
    public void onClick(View v) {

        switch (v.getId()) {
            case R.id.linearLayout_row_1_1:
            case R.id.linearLayout_row_1_2:
            case R.id.fragmentFieldTextHorizontal:
                startShowButtons();
                break;
        }
    }

    private void startShowButtons(){
        MyLog.info("");
        // A pending auto-hide is cancelled first so that an old timer cannot fade out a panel that
        // was just shown.
        stopTimeOut();
        if (buttonContainer.getVisibility() == View.VISIBLE){
            hideButtons();
        } else {
            // Alpha is reset to 1 because hideButtons leaves both views at alpha 0.
            buttonContainer_background.setVisibility(View.VISIBLE);
            buttonContainer_background.setAlpha(1.0f);
            buttonContainer.setVisibility(View.VISIBLE);
            buttonContainer.setAlpha(1.0f);
        }
    }
    /**
     * Starts the auto-hide only when the panel is visible and no timer is pending. Repeated
     * MSG_SPORTDATA events with aktiv 1 therefore do not keep postponing the hide.
     */
    private void startHideButtons(){

        if ((buttonContainer.getVisibility() == View.VISIBLE)  && (mTimeout == null)){
            startTimeOut();
        }
    }
    /**
     * Fades both views out over 300 ms and marks them GONE at the end. Each listener removes
     * itself so that later animations on the same view do not hide it again.
     */
    private void hideButtons(){

        buttonContainer_background.animate()
                .alpha(0f)
                .setDuration(300)
                .setListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        super.onAnimationEnd(animation);
                        buttonContainer_background.setVisibility(View.GONE);
                        buttonContainer_background.animate().setListener(null);
                    }
                });
        buttonContainer.animate()
                .alpha(0f)
                .setDuration(300)
                .setListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        super.onAnimationEnd(animation);
                        buttonContainer.setVisibility(View.GONE);
                        buttonContainer.animate().setListener(null);
                    }
                });
    }

    /**
     * Replaces any pending timer with a new one. The task runs on the timer's own thread and
     * clears mTimeout so that a later startHideButtons can schedule again.
     */
    private synchronized void startTimeOut(){
        MyLog.info("");
        if (mTimeout != null ){
            MyLog.info("Clear");
            mTimeout.cancel(); //cancel the timer
            mTimeout.purge(); //erase all canceled timer tasks
            mTimeout = null;
        }
        MyLog.info("");
        // A daemon timer thread does not keep the process alive on its own.
        mTimeout = new Timer("timeoutTimer_Floating", true);
        mTimeout.schedule(new TimerTask() {
            @Override
            public void run() {
                MyLog.error("Fire Timeout -> HideLayout");
                hideButtons();
                mTimeout = null;
            }
        }, timeOut);
    }
    /**
     * Cancels and drops a pending auto-hide; errors from cancelling are logged and the field is
     * cleared anyway.
     */
    private void stopTimeOut(){
        MyLog.info("");
        if (mTimeout != null ){
            MyLog.info("Stop and Clear");
            try {
                mTimeout.cancel(); //cancel the timer
                mTimeout.purge(); //erase all canceled timer tasks
            }catch (Exception e){
                MyLog.error(e.getMessage());
            }
            mTimeout = null;
        }
    }

    /**
     * On a configuration change it restores the saved position and recomputes the floor and
     * default size from the new display size, using the same truncating formula as setupUI. A
     * rotated 2340x1080 display gives a floor of 50 and a default of 100. It then loads and clamps
     * the stored size for the new orientation and applies it.
     */
    public BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();
            if (action.equals(BCAST_CONFIGCHANGED)) {

                MyLog.info("received->" + BCAST_CONFIGCHANGED);

                updateParams();

                Display display = mWindowManager.getDefaultDisplay();
                Point size = new Point();
                display.getSize(size);
                MyLog.info("DisplaySize: x: " + size.x + " y:" + size.y);

                int min_width = 100;

                int min_height = 100;
                int width = 160;
                int height = 160;
                try {
                    min_width = (size.x / 100) * 5;
                    min_height = (size.y / 100) * 5;

                    width = (size.x / 100) * 10;
                    height = (size.y / 100) * 10;

                } catch (Exception e) {

                }

                timeMinSize = Math.min(min_width, min_height);

                if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                    timeSize = sharedPref.getInt("pref_key_floatin_window_landscape_size", Math.min(width, height));
                } else {
                    timeSize = sharedPref.getInt("pref_key_floatin_window_portrait_size", Math.min(width, height));
                }
                if (timeSize < timeMinSize){
                    timeSize = timeMinSize;
                }

                updateSizeParams();

            }
        }
    };
    /**
     * Returning null makes the service start-only; it cannot be bound.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }


    /**
     * Delivered on the main thread, so the handlers may change views directly. The event index
     * selects which state to update before the status line is redrawn.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(EventBus_Event data) {

        switch (data.index) {
            // Once the trainer service has started, the connection status is requested again, and
            // its reply resets or closes the overlay.
            case SERVICE_HOMETRAINER_STARTED:

                MyLog.info("Hole BT-Device verbindungs Status");
                EventBus.getDefault().post(new EventBus_Event(EventBus_Constants.Event.ALL_DEVICES_GET_CONNECT_STATUS));

                updateUI();

            break;
            // Copies the new device settings into the active trainer. A true return from
            // updateHometrainer is only logged.
            case RESULT_SPORT_CONNECTED:
                MyLog.info("event: " + data.index);
                deviceSettings = data.devicesettings;

                if ((deviceSettings != null) && (user != null) && (this.hometrainer != null)) {
                    //Update Auto Config|Function Config
                    if (Hometrainer.updateHometrainer(this.hometrainer, deviceSettings)){
                        MyLog.info("Achtung es hat sich was geaendert ohne grund");
                    }
                }

                updateUI();
                break;
            case RESULT_SPORT_CONNECT_STATUS:
                MyLog.info("event: " + data.index);
                deviceSettings = data.devicesettings;
                // A missing settings object or an empty device address means no device is
                // connected, so the overlay reopens SportActivity and stops.
                if ((deviceSettings == null) || (deviceSettings.getBluetoothDeviceAddress() == null) || (deviceSettings.getBluetoothDeviceAddress().equals(""))){

                    MyLog.error("Gerät nicht verbunden -> Kein Floating Window");
                    exitFloatingWidget();
                    stopSelf();
                    return;
                }

                // && binds tighter than ||, so firstStart alone triggers the reset. The outer
                // check still requires a snapshot, so with sportData null nothing is reset and
                // firstStart stays true.
                if ((user != null) && (this.sportData != null)){

                    if ((this.sportData.getAktiv() == 0) && (this.sportData.getSaveEventUID() == 0) || (firstStart)){
                        //Reset on first start or when nothing is running and nothing has been saved yet
                        MyLog.info("FirstStart");
                        firstStart = false;
                        EventBus.getDefault().post(new EventBus_Event(EventBus_Constants.Event.SPORT_RESET_DATA));
                    }
                }

                updateUI();
            break;

            case RESULT_SPORT_CONNECT_STARTED:

                MyLog.info("event: " + data.index);
                updateUI();

            break;

            case MSG_SPORTDATA: //Für die Datenanzeige
                sportData = data.sportData;

                try {
                    // A null snapshot makes getAktiv throw, and the catch treats that as state 0.
                    sportData_Field_Aktiv = sportData.getAktiv();
                } catch (Exception ignore) {
                    sportData_Field_Aktiv = 0;
                }
                if (sportData_Field_Aktiv == 1) {
                    //Sobald das Gerät gestartet wurde blenden wir den Button aus.
                    startHideButtons();

                }

                updateUI();
            break;

            case SPORTACTIVITY_EXIT_WINDOW:

                // SportActivity is reopened first, then the container slides up, and stopSelf runs
                // 200 ms later on the main looper.
                exitFloatingWidget();
                MySwipeDetector.animateSwipeViewUp(fragment_sport_small_container, true);

                if(mSwipeHandler == null){
                    mSwipeHandler = new Handler();
                    mSwipeHandler.postDelayed(this::stopSelf, 200);
                }
            break;

            case RESULT_SPORT_RESET_DATA:
                updateUI();
            break;

            case MSG_TO_PROGRESSBAR:
                // Stores the count for the recovery text shown while showCountdown is set.
                mTimeoutMessenCount = data.data_int_1;
                updateUI();
            break;

            case SPORT_HRC_MESSEN_START:
                // While set, the hint branches that check showCountdown are skipped, and the
                // recovery text can appear.
                showCountdown = true;

                updateUI();
            break;

            case SPORT_HRC_MESSEN_STOP:
                showCountdown = false;
                // Setting finsih suppresses most device hints in updateUI and is passed on to
                // SportActivity.
                finsih = true;

                updateUI();
            break;

            // Any connector error closes the overlay and returns to SportActivity.
            case RESULT_SPORT_ERROR:
                MyLog.error(data.connector_error.toString());
                exitFloatingWidget();
                stopSelf();
            break;

            case RESULT_SPORT_DISCONNECTED:
                MyLog.info("event: " + data.index);
                deviceSettings = data.devicesettings;
                // The snapshot is dropped before exiting, so no stale data remains if another
                // event still arrives before the service stops.
                sportData = null;
                exitFloatingWidget();
                stopSelf();
            break;

            default:
            break;
        }
    }

    /**
     * Reopens SportActivity and passes back the countdown, finish and first-start flags under the
     * keys that ServiceHandler reads on the next start.
     */
    private void exitFloatingWidget() {

        MyLog.info("");
        Intent startSportActivity = new Intent(this, SportActivity.class);

        startSportActivity.putExtra("intent_show_countdown", showCountdown);
        startSportActivity.putExtra("intent_finish", finsih);
        startSportActivity.putExtra("intent_firststart", firstStart);

        // A service context has no task of its own, so starting an activity from it needs
        // FLAG_ACTIVITY_NEW_TASK.
        startSportActivity.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        context.startActivity(startSportActivity);
    }

}
