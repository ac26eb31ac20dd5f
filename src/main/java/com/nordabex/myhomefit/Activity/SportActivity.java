/*
 * Drives Service_HomeTrainer through a chain of EventBus events. The service's start event leads
 * to a connect-status request; a connect is sent when none is under way. A connected event or the
 * first data then clears old workout data at most once, and on exit the service's final result
 * opens the feedback screen. Swipes move the sport fragment between normal, big and small,
 * replacing only that frame. A swipe toward floating hands the workout to FloatingWidgetService
 * and closes this activity without stopping the service. showCountdown, finsih, firstStart and
 * layoutTyp are saved in the instance state and passed to every new sport fragment and to the
 * floating service, so a rebuilt screen resumes in the same phase. exitAktiv stops a second exit
 * request and mutes connect and error handling once exit has begun.
 */
package com.nordabex.myhomefit.Activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.nordabex.myhomefit.Activity.ValueSelect.FieldValueSelectActivity;
import com.nordabex.myhomefit.Database.Allgemein.Database_Allgemein_Equipment;
import androidx.preference.PreferenceManager;

import com.nordabex.myhomefit.EventBus.EventBus_Constants;
import com.nordabex.myhomefit.Fields.Constants;
import com.nordabex.myhomefit.Service.ExternDisplayService;
import com.nordabex.myhomefit.EventBus.EventBus_Event;
import com.nordabex.myhomefit.Fields.DeviceSettings;
import com.nordabex.myhomefit.Fields.LayoutTyp;
import com.nordabex.myhomefit.Fields.ProgramTyp;
import com.nordabex.myhomefit.Fields.SportData;
import com.nordabex.myhomefit.Fields.SportLayout;
import com.nordabex.myhomefit.Fields.SportTargetMode;
import com.nordabex.myhomefit.Fields.StateDevice;
import com.nordabex.myhomefit.Fragment.FieldBackgroundImage;
import com.nordabex.myhomefit.Fragment.FieldFinish;
import com.nordabex.myhomefit.Fragment.FieldForeground;
import com.nordabex.myhomefit.Fragment.FieldMaps;
import com.nordabex.myhomefit.Fragment.FieldStreetView;
import com.nordabex.myhomefit.Fragment.FieldSportBig;
import com.nordabex.myhomefit.Fragment.FieldSportNormal;
import com.nordabex.myhomefit.Fragment.FieldSportSmall;
import com.nordabex.myhomefit.Fragment.FieldValues_Variant;
import com.nordabex.myhomefit.R;
import com.nordabex.myhomefit.Service.FloatingWidgetService;
import com.nordabex.myhomefit.Service.Service_Broadcast_FTMS;
import com.nordabex.myhomefit.Service.Service_HomeTrainer;
import com.nordabex.myhomefit.Utility.MyLog;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Workout screen. It shows the background picture, the sport fragment chosen by the active
 * trainer's layout (normal, small or big) and the foreground overlay (countdown, wait, error),
 * starts Service_HomeTrainer and talks to it over EventBus. Leaving it asks the service for the
 * final event UID (command 1) and hands that UID to NoticeFeelWorkoutActivity.
 */
public class SportActivity extends BaseActivity implements FieldSportNormal.OnFieldSportNormal,
        FieldSportSmall.OnFieldSportSmall, FieldSportBig.OnFieldSportBig,
        FieldForeground.OnForegroundCallback, FieldFinish.OnFieldFinish {

    /**
     * Each frame's fragment carries a tag so replace swaps out the previous one, and
     * getFieldForeground and the map handling find it again after recreation.
     */
    private static final String TAG_FIELDSPORT = "tag_fieldSport";
    private static final String TAG_FIELDFOREGROUND = "tag_fieldForeground";
    private static final String TAG_FIELDBACKGROUNDIMAGE = "tag_fieldBackgroundImage";

    /**
     * Bundle keys for the four flags that must survive recreation.
     */
    private static final String KEY_SHOWCOUNTDOWN = "KEY_SHOWCOUNTDOWN";
    private static final String KEY_FINISH = "KEY_FINISH";
    private static final String KEY_FIRSTSTART = "KEY_FIRSTSTART";
    private static final String KEY_LAYOUT = "KEY_LAYOUT";

    /**
     * Passed to each new sport fragment and to the floating service; SPORT_HRC_MESSEN_START sets
     * it.
     */
    private boolean showCountdown = false;
    /**
     * Passed on like showCountdown; SPORT_HRC_MESSEN_STOP sets it and clears showCountdown.
     */
    private boolean finsih = false;
    /**
     * True on a new workout start until checkFirstStart sends the reset; it is saved, so a
     * recreated screen does not reset again.
     */
    private boolean firstStart = true;
    /**
     * Once true, checkFirstStart does nothing more in this instance; it is not saved, so a
     * recreated screen decides anew.
     */
    private boolean startChecked = false;
    /**
     * Set when exit begins, either by exitSport or by the service's exit answer.
     */
    private boolean exitAktiv = false;
    private LayoutTyp layoutTyp = LayoutTyp.NORMAL;
    /**
     * Latest data from MSG_SPORTDATA; null until the first arrives, and back then exits without
     * asking.
     */
    private SportData sportData;
    /**
     * Latest connection settings from the service, handed to FloatingWidgetService when
     * minimizing.
     */
    private DeviceSettings deviceSettings;

    /**
     * These extras are read in onCreate only when there is no saved state.
     */
    public static void activityStart(Activity act, boolean showCountdown, boolean finish, boolean firstStart) {
        Intent intent = new Intent(act, SportActivity.class);
        intent.putExtra("intent_show_countdown", showCountdown);
        intent.putExtra("intent_finish", finish);
        intent.putExtra("intent_firststart", firstStart);
        act.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The swipe listeners of the sport fragments are set by a setter, so they are set again
        // whenever a sport fragment (new or restored) attaches.
        getSupportFragmentManager().addFragmentOnAttachListener((fragmentManager, fragment) -> {
            if (fragment instanceof FieldSportNormal) {
                ((FieldSportNormal) fragment).setOnFieldSportNormal_Swipe(this);
            } else if (fragment instanceof FieldSportSmall) {
                ((FieldSportSmall) fragment).setOnFieldSportSmall_Swipe(this);
            } else if (fragment instanceof FieldSportBig) {
                ((FieldSportBig) fragment).setOnFieldSportBig_Swipe(this);
            }
        });
        super.onCreate(savedInstanceState);

        // Saved values take precedence over the intent extras, since the flags change during the
        // workout.
        if (savedInstanceState != null) {
            showCountdown = savedInstanceState.getBoolean(KEY_SHOWCOUNTDOWN);
            finsih = savedInstanceState.getBoolean(KEY_FINISH);
            firstStart = savedInstanceState.getBoolean(KEY_FIRSTSTART);
            // On a fresh start layoutTyp is computed from the trainer below instead.
            layoutTyp = LayoutTyp.fromId(savedInstanceState.getInt(KEY_LAYOUT));
        } else if (getIntent() != null) {
            showCountdown = getIntent().getBooleanExtra("intent_show_countdown", false);
            finsih = getIntent().getBooleanExtra("intent_finish", false);
            firstStart = getIntent().getBooleanExtra("intent_firststart", true);
        }

        // The sport fragments dereference trainer, target and program without checks.
        if (user == null || aktivHometrainer == null || zielSportTarget == null || zielSportTarget.getProgram() == null) {
            MyLog.error("user, hometrainer or target missing");
            showToast(R.string.universaltext_error_ups);
            finish();
            return;
        }

        // Keeps the display on while this window is shown.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // Runs on each create because the filled values live only in the in-memory trainer.
        fillAutomaticFields();

        // After recreation the fragment manager restores the three fragments with their tags, so
        // they are added only on a fresh start.
        if (savedInstanceState == null) {
            layoutTyp = startLayout();
            replaceFragment(newBackgroundFragment(), TAG_FIELDBACKGROUNDIMAGE, R.id.activity_sport_layer_background);
            replaceFragment(newSportFragment(), TAG_FIELDSPORT, R.id.activity_sport_layer_main);
            replaceFragment(FieldForeground.newInstance(false, showCountdown, 0), TAG_FIELDFOREGROUND, R.id.activity_sport_layer_foreground);
        }

        // Subscribed before the service is started so this screen is registered when the service's
        // started event arrives.
        EventBus.getDefault().register(this);
        // The service answers with SERVICE_HOMETRAINER_STARTED, which starts the connect chain.
        Service_HomeTrainer.startService(this, 0);
        // the presentation on a second display, when the setting is on
        if (PreferenceManager.getDefaultSharedPreferences(this).getBoolean(Constants.PREF_KEY_EXTERNDISPLAY, false))
            startService(new Intent(this, ExternDisplayService.class));
    }

    /**
     * Display fields set to "automatic" (UNDEFINIERT, e.g. of a newly added trainer) get the
     * values the trainer supports, in FieldValueSelectActivity's order. Only the shown copy is
     * changed; the stored choice stays automatic. Returns true when a field changed.
     */
    private boolean fillAutomaticFields() {
        boolean changed = false;
        // Each screen list is checked separately; a null list is left alone.
        if (aktivHometrainer.getScreenNormalValue() != null && aktivHometrainer.getScreenNormalValue().contains(FieldValues_Variant.UNDEFINIERT)) {
            aktivHometrainer.setScreenNormalValue(FieldValueSelectActivity.fillScreenValue(aktivHometrainer, aktivHometrainer.getScreenNormalValue(), false));
            changed = true;
        }
        if (aktivHometrainer.getScreenSmallValue() != null && aktivHometrainer.getScreenSmallValue().contains(FieldValues_Variant.UNDEFINIERT)) {
            aktivHometrainer.setScreenSmallValue(FieldValueSelectActivity.fillScreenValue(aktivHometrainer, aktivHometrainer.getScreenSmallValue(), false));
            changed = true;
        }
        if (aktivHometrainer.getScreenBigValue() != null && aktivHometrainer.getScreenBigValue().contains(FieldValues_Variant.UNDEFINIERT)) {
            // The big screen passes true, matching its larger field count (8 fields against 6 in
            // onActivityResult).
            aktivHometrainer.setScreenBigValue(FieldValueSelectActivity.fillScreenValue(aktivHometrainer, aktivHometrainer.getScreenBigValue(), true));
            changed = true;
        }
        return changed;
    }

    /**
     * The layout the trainer is set to start with. FLOATING starts with the small screen.
     */
    private LayoutTyp startLayout() {
        // FLOATING maps to SMALL, BIG to BIG, and every other value, including null, to NORMAL.
        SportLayout sportLayout = aktivHometrainer.getScreenStartSize();
        if (sportLayout == SportLayout.BIG) return LayoutTyp.BIG;
        if (sportLayout == SportLayout.FLOATING) return LayoutTyp.SMALL;
        return LayoutTyp.NORMAL;
    }

    private Fragment newSportFragment() {
        // Only the big fragment also receives the trainer's broadcast flag.
        switch (layoutTyp) {
            case BIG:
                return FieldSportBig.newInstance(showCountdown, finsih, aktivHometrainer.isBroadcastAktiv());
            case SMALL:
                return FieldSportSmall.newInstance(showCountdown, finsih);
            default:
                return FieldSportNormal.newInstance(showCountdown, finsih);
        }
    }

    /**
     * Only the sport frame is replaced; background and foreground fragments stay.
     */
    private void switchLayout(LayoutTyp newLayoutTyp) {
        MyLog.info(layoutTyp + " -> " + newLayoutTyp);
        layoutTyp = newLayoutTyp;
        replaceFragment(newSportFragment(), TAG_FIELDSPORT, R.id.activity_sport_layer_main);
    }

    private void replaceFragment(Fragment fragment, String tag, int frame_layout_id) {
        FrameLayout frameLayout = findViewById(frame_layout_id);
        // The frame is made visible before its fragment goes in, in case it was hidden.
        if (frameLayout != null) {
            frameLayout.setVisibility(View.VISIBLE);
        }
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.replace(frame_layout_id, fragment, tag);
        // commitNow makes the fragment findable by tag right after the call, which the map
        // handling relies on; it has to run before the state is saved.
        transaction.commitNow();
    }

    private FieldForeground getFieldForeground() {
        // Null before the foreground is added or after an early finish; every caller checks.
        return (FieldForeground) getSupportFragmentManager().findFragmentByTag(TAG_FIELDFOREGROUND);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        outState.putBoolean(KEY_SHOWCOUNTDOWN, showCountdown);
        outState.putBoolean(KEY_FINISH, finsih);
        outState.putBoolean(KEY_FIRSTSTART, firstStart);
        // Stored by id so the restored screen keeps big, small or normal.
        outState.putInt(KEY_LAYOUT, layoutTyp.id());
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onDestroy() {
        // onCreate returns before registering when data is missing, so only a registered screen
        // unregisters.
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this);
        }
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        // A running workout is only left after asking. A paused one is stopped first, which ends
        // the event; FieldFinish then offers the exit.
        if (sportData != null && sportData.getAktiv() != 0 && !exitAktiv) {
            new MaterialAlertDialogBuilder(this)
                    .setIcon(R.mipmap.ic_launcher)
                    .setTitle(R.string.universaltext_info)
                    .setMessage(R.string.sport_activity_exit_question)
                    .setPositiveButton(R.string.universaltext_beenden, (dialog, which) -> {
                        // Checked again inside the dialog, since new data may arrive while it is
                        // open.
                        if (sportData != null && sportData.getAktiv() == 2) {
                            EventBus.getDefault().post(new EventBus_Event(EventBus_Constants.Event.SPORT_STOP));
                        } else {
                            exitSport();
                        }
                    })
                    .setNegativeButton(R.string.universaltext_abbruch, null)
                    .show();
        } else {
            exitSport();
        }
    }

    /**
     * Asks the service to write the final data. It answers with RESULT_SPORTACTIVITY_EXIT and the
     * UID of the finished event (0 when none was saved).
     */
    private void exitSport() {
        // A second request while waiting for the service's answer is dropped.
        if (exitAktiv) return;
        exitAktiv = true;
        MyLog.info("");
        FieldForeground fieldForeground = getFieldForeground();
        if (fieldForeground != null) {
            // The wait overlay covers the screen until the service's answer closes the activity.
            fieldForeground.showWait(getString(R.string.universaltext_please_wait));
        }
        Service_HomeTrainer.startService(this, 1);
    }

    /**
     * Minimizes the workout into the floating window when drawing over other apps is allowed;
     * otherwise the small screen is shown inside this activity.
     */
    private void startFloating() {
        // The outcome arrives in onPermissionOverlayFinished.
        askForOverlayPermission();
    }

    @Override
    protected void onPermissionOverlayFinished() {
        // Without the permission the workout stays in this activity in the small layout.
        if (!permissionOverlayOK) {
            switchLayout(LayoutTyp.SMALL);
            return;
        }
        Intent intent = new Intent(this, FloatingWidgetService.class);
        // The current flags go along so the floating window continues in the same phase and the
        // SportActivity it brings back gets them.
        intent.putExtra("intent_devicesettings_info", deviceSettings);
        intent.putExtra("intent_show_countdown", showCountdown);
        intent.putExtra("intent_finish", finsih);
        intent.putExtra("intent_firststart", firstStart);
        try {
            // A failing foreground-service start is logged and falls back to the small layout.
            androidx.core.content.ContextCompat.startForegroundService(this, intent);
        } catch (Exception e) {
            MyLog.error(e.getMessage());
            switchLayout(LayoutTyp.SMALL);
            return;
        }
        // The floating window brings a new SportActivity back with these flags.
        moveTaskToBack(true);
        // The service is not stopped here, so the workout keeps running under the floating window.
        finish();
    }

    // --------------------------------------------------------------------------------------------
    // Callbacks of the fragments
    // --------------------------------------------------------------------------------------------
    @Override
    public void onFieldSportNormal_Swipe(boolean up) {
        // Normal screen: up goes to big, down minimizes to floating.
        if (up) {
            switchLayout(LayoutTyp.BIG);
        } else {
            startFloating();
        }
    }

    @Override
    public void onFieldSportBig_Swipe(boolean fUp) {
        // Big screen: up minimizes to floating, down returns to normal.
        if (fUp) {
            startFloating();
        } else {
            switchLayout(LayoutTyp.NORMAL);
        }
    }

    @Override
    public void onFieldSportSmall_Swipe() {
        // The small screen returns to the start layout, or to normal when the start layout is
        // small itself; for example start size BIG gives BIG, FLOATING gives NORMAL.
        LayoutTyp start = startLayout();
        switchLayout(start == LayoutTyp.SMALL ? LayoutTyp.NORMAL : start);
    }

    @Override
    public void onReconnect() {
        MyLog.info("");
        // The error overlay is hidden before the connect request is sent.
        FieldForeground fieldForeground = getFieldForeground();
        if (fieldForeground != null) fieldForeground.hideError();
        EventBus.getDefault().post(new EventBus_Event(EventBus_Constants.Event.SPORT_CONNECT));
    }

    @Override
    public void onExit() {
        MyLog.info("");
        exitSport();
    }

    @Override
    public void onFieldFinish() {
        MyLog.info("");
        exitSport();
    }

    // --------------------------------------------------------------------------------------------
    // Events of the service
    // --------------------------------------------------------------------------------------------
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(EventBus_Event event) {
        switch (event.index) {
            case SERVICE_HOMETRAINER_STARTED:
                // Ignored once exit has begun, so a late start event does not set off a reconnect.
                if (!exitAktiv) {
                    EventBus.getDefault().post(new EventBus_Event(EventBus_Constants.Event.ALL_DEVICES_GET_CONNECT_STATUS));
                }
                break;

            case RESULT_SPORT_CONNECT_STATUS:
                // Stored even during exit; the rest of the handling is skipped then.
                deviceSettings = event.devicesettings;
                if (exitAktiv) break;
                // Not connected yet: the service connects to the active trainer, unless a
                // connection is already under way.
                if (deviceSettings == null || deviceSettings.getBluetoothDeviceAddress() == null
                        || deviceSettings.getBluetoothDeviceAddress().equals("")) {
                    if (event.stateDevice != StateDevice.CONNECTING && event.stateDevice != StateDevice.PROTOCOL_CONNECTING
                            && event.stateDevice != StateDevice.SEARCHING)
                        EventBus.getDefault().post(new EventBus_Event(EventBus_Constants.Event.SPORT_CONNECT));
                } else {
                    // Already connected, for example when coming back from the floating window, so
                    // the screen goes straight to the first-start check.
                    checkFirstStart();
                }
                break;

            case RESULT_SPORT_CONNECTED:
                deviceSettings = event.devicesettings;
                FieldForeground fieldForeground = getFieldForeground();
                // A successful connect clears any error still shown.
                if (fieldForeground != null) fieldForeground.hideError();
                checkFirstStart();
                break;

            case RESULT_SPORT_ERROR:
                // Errors are ignored during exit so the wait overlay is not replaced.
                if (event.connector_error != null && getFieldForeground() != null && !exitAktiv) {
                    getFieldForeground().showError(event.connector_error, this);
                }
                break;

            case MSG_SPORTDATA:
                // Null data is skipped; the first real data lets checkFirstStart decide for a
                // start that is not a new workout.
                if (event.sportData != null) {
                    sportData = event.sportData;
                    checkFirstStart();
                }
                break;

            case SPORT_HRC_MESSEN_START:
                // Kept so a sport fragment built after a layout switch or recreation starts with
                // the countdown.
                showCountdown = true;
                break;

            case SPORT_HRC_MESSEN_STOP:
                showCountdown = false;
                finsih = true;
                break;

            // Answer to command 1, sent by exitSport or by the stop button of a stopped workout.
            case RESULT_SPORTACTIVITY_EXIT:
                // Set here as well because this answer can come without exitSport having run.
                exitAktiv = true;
                long event_UID = event.data_long_1;
                MyLog.info("event_UID: " + event_UID);
                // Clears the finished workout in the service and closes the trainer connection.
                EventBus.getDefault().post(new EventBus_Event(EventBus_Constants.Event.SPORTACTIVITY_EXIT));
                EventBus.getDefault().post(new EventBus_Event(EventBus_Constants.Event.SPORT_CONNECTOR_DISCONNECT_CLOSE));
                Service_HomeTrainer.stopService(this);
                // a broadcast (started with the workout by MainActivity) ends with it
                if (zielSportTarget.getSportTargetMode() == SportTargetMode.Target_Broadcast)
                    Service_Broadcast_FTMS.stopService(this);
                // 0 means nothing was saved, so the screen closes without the feedback screen.
                if (event_UID != 0) {
                    NoticeFeelWorkoutActivity.activityStart(this, event_UID);
                }
                finish();
                break;

            // the map type picked on the sport screen; map, street view or image as background
            case SPORT_SET_MAP_TYPE:
                // A value of 0 or less keeps the current map type and only rechecks the
                // background.
                if (event.data_int_1 > 0) zielSportTarget.setMapType(event.data_int_1);
                Fragment background = getSupportFragmentManager().findFragmentByTag(TAG_FIELDBACKGROUNDIMAGE);
                Fragment wanted = newBackgroundFragment();
                // Replaced only when the fragment class changes; for example map type 3 to 4 keeps
                // the FieldMaps instance, while 4 to 6 swaps in FieldStreetView.
                if (background == null || background.getClass() != wanted.getClass())
                    replaceFragment(wanted, TAG_FIELDBACKGROUNDIMAGE, R.id.activity_sport_layer_background);
                break;

            default:
                break;
        }
    }

    /**
     * a route program rides on the map (map types 1 to 5) or in street view (6); otherwise,
     * and with "without maps" (7), the background image shows.
     */
    private Fragment newBackgroundFragment() {
        // A Maps program without GPX points also gets the image, as does any map type outside 1 to
        // 6.
        if (zielSportTarget.getProgram().getTyp() == ProgramTyp.Maps && zielSportTarget.getMapsGpxLatLngEles() != null) {
            if (zielSportTarget.getMapType() >= 1 && zielSportTarget.getMapType() <= 5) return FieldMaps.newInstance(SportLayout.NORMAL);
            if (zielSportTarget.getMapType() == 6) return FieldStreetView.newInstance();
        }
        return FieldBackgroundImage.newInstance();
    }

    /**
     * The first connect of a new workout clears what the service still holds from before. Started
     * otherwise (program lists, target screen, floating window), the screen clears it as
     * FloatingWidgetService does: only when the service runs no workout and holds no finished one,
     * which its first data tells.
     */
    private void checkFirstStart() {
        // Worked cases: firstStart true resets on the first call; firstStart false with no data
        // yet leaves startChecked false so a later call decides; then data with aktiv 0 and
        // saveEventUID 0 resets, while aktiv 1 only marks the check done.
        if (startChecked) return;
        startChecked = firstStart || sportData != null;
        // && binds tighter than ||, so this reads firstStart || (sportData != null && aktiv 0 &&
        // no saved event).
        if (firstStart || sportData != null && sportData.getAktiv() == 0 && sportData.getSaveEventUID() == 0) {
            MyLog.info("FirstStart");
            firstStart = false;
            EventBus.getDefault().post(new EventBus_Event(EventBus_Constants.Event.SPORT_RESET_DATA));
        }
    }

    // --------------------------------------------------------------------------------------------
    // Field value chosen in FieldValueSelectActivity (long press on a value field)
    // --------------------------------------------------------------------------------------------
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent returnIntent) {
        super.onActivityResult(requestCode, resultCode, returnIntent);
        // Only results of the field picker with data and an active trainer are handled.
        if (requestCode != Constants.REQUESTCODE_FIELDVALUESELECTACTIVITY || resultCode != RESULT_OK || returnIntent == null || aktivHometrainer == null) {
            return;
        }
        if (!returnIntent.hasExtra("intent_field_id") || !returnIntent.hasExtra("intent_field_value")) {
            return;
        }
        LayoutTyp screenType = LayoutTyp.fromId(returnIntent.getIntExtra("intent_field_screen", 0));
        int selectedField = returnIntent.getIntExtra("intent_field_id", -1);
        FieldValues_Variant variant = FieldValues_Variant.fromId(returnIntent.getIntExtra("intent_field_value", -1));
        MyLog.info("Screen " + screenType + " field " + selectedField + " " + variant);
        // A missing field id arrives as -1 and is dropped.
        if (selectedField < 0) return;

        switch (screenType) {
            case NORMAL:
                // Normal and small screens hold 6 fields, big holds 8; an index beyond that is
                // ignored and nothing is saved.
                if (selectedField >= 6) return;
                // UNDEFINIERT refills the whole list with automatic values from a null list, not
                // just the picked field.
                if (variant == FieldValues_Variant.UNDEFINIERT) {
                    aktivHometrainer.setScreenNormalValue(FieldValueSelectActivity.fillScreenValue(aktivHometrainer, null, false));
                } else {
                    aktivHometrainer.getScreenNormalValue().set(selectedField, variant);
                }
                break;
            case SMALL:
            // A FLOAT pick edits the same list as SMALL.
            case FLOAT:
                if (selectedField >= 6) return;
                if (variant == FieldValues_Variant.UNDEFINIERT) {
                    aktivHometrainer.setScreenSmallValue(FieldValueSelectActivity.fillScreenValue(aktivHometrainer, null, false));
                } else {
                    aktivHometrainer.getScreenSmallValue().set(selectedField, variant);
                }
                break;
            case BIG:
                if (selectedField >= 8) return;
                if (variant == FieldValues_Variant.UNDEFINIERT) {
                    aktivHometrainer.setScreenBigValue(FieldValueSelectActivity.fillScreenValue(aktivHometrainer, null, true));
                } else {
                    aktivHometrainer.getScreenBigValue().set(selectedField, variant);
                }
                break;
            default:
                return;
        }
        // The change is written to the equipment database for this trainer after each pick.
        new Database_Allgemein_Equipment(this).updateData_HomeTrainer_ScreenValue_in_Equipment(aktivHometrainer, true);
        // The sport fragment builds its value fields from the trainer in onResume.
    }

    // --------------------------------------------------------------------------------------------
    // BaseActivity
    // --------------------------------------------------------------------------------------------
    @Override
    protected int getLayoutId() {
        return R.layout.activity_sport;
    }

    @Override
    protected int getToolbarTitleId() {
        return 0;
    }

    @Override
    protected int getMyAdViewContainerId() {
        return 0;
    }

    @Override
    protected int getMyAdViewId() {
        return 0;
    }

    @Override
    protected void onPermissionBLEFinished(boolean ok) {
    }

    @Override
    protected void onPermissionFileFinished(boolean ok) {
    }

    @Override
    protected void onMyAdLoaded() {
    }

    @Override
    protected void onMyAdFailedToLoad(LoadAdError err) {
    }

    @Override
    protected void onMyAdClosed() {
    }
}
