/*
 * Lets the user set up an RPM workout target (duration, RPM, tolerance, reaction time, max level,
 * warm-up, cool-down and heart-rate source) and then starts the workout. The User and
 * DeviceSettings come from intent extras on a fresh start or from the saved Bundle after
 * recreation. setupUI binds the views and routes every click to onClick. Clicks either edit the
 * User's ZielSportTarget directly or open NumberPicker dialogs whose confirmed values are written
 * back. updateUI then redraws every field from that target. The OK button calls exitActivity,
 * which saves the target, adds warm-up and cool-down to the duration and hands off to
 * SportActivity.
 */
package com.nordabex.myhomefit.Activity.Target;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.NumberPicker;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatCheckBox;
import androidx.appcompat.widget.AppCompatRadioButton;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.cardview.widget.CardView;

import com.nordabex.myhomefit.Activity.BaseActivity;
import com.nordabex.myhomefit.Activity.SportActivity;
import com.nordabex.myhomefit.Database.Database_Allgemein;
import com.nordabex.myhomefit.Fields.DeviceSettings;
import com.nordabex.myhomefit.Fields.HeartrateTyp;
import com.nordabex.myhomefit.Fields.HomeTrainerTyp;
import com.nordabex.myhomefit.Fields.SportTargetMode;
import com.nordabex.myhomefit.Fields.User;
import com.nordabex.myhomefit.R;
import com.nordabex.myhomefit.Utility.MyLog;

import smartdevelop.ir.eram.showcaseviewlib.GuideView;
import smartdevelop.ir.eram.showcaseviewlib.config.DismissType;
import smartdevelop.ir.eram.showcaseviewlib.config.Gravity;
import smartdevelop.ir.eram.showcaseviewlib.listener.GuideListener;

/* Zielvorgabe RPM
 */

public class TargetRPMActivity extends BaseActivity implements View.OnClickListener {
    /**
     * Bundle keys used only by onSaveInstanceState and onCreate; they differ from the intent extra
     * names used by activityStart, so the two sources cannot be mixed.
     */
    private static final String KEY_USER = "KEY_USER";
    private static final String KEY_DEVICESETTINGS = "KEY_DEVICESETTINGS";
    /**
     * Created lazily by useHelp; once it is non-null the help runnable counts as scheduled, so the
     * guide is queued at most once per activity instance.
     */
    Handler mHelpHandler;
    /**
     * Non-null only while a guide is showing: showHelp sets it, and onDismiss clears it.
     * onBackPressed checks it to close the guide instead of leaving the screen.
     */
    private GuideView mGuideView;
    private GuideView.Builder mGuideViewBuilder;
    /**
     * The ZielSportTarget inside this User is edited in place by every picker, toggle and radio.
     * The same object is saved to the Bundle, written to the database and passed to SportActivity.
     */
    private User user;
    private DeviceSettings deviceSettings;
    /**
     * True only when onCreate read its data from a saved Bundle; setupUI then keeps the restored
     * target instead of building a new one.
     */
    private boolean restoredState;
    private AppCompatTextView txtTargetRPMActivity_Time, txtTargetRPMActivity_RPM, txtTargetRPMActivity_Toleranz, txtTargetRPMActivity_Reaktion, txtTargetRPMActivity_WarmUp, txtTargetRPMActivity_CoolDown, txtTargetRPMActivity_Max_Level, txtTargetRPMActivity_Max_Level_Text;
    private AppCompatCheckBox radTargetRPMActivity_SelectWarmUp, radTargetRPMActivity_SelectCoolDown;
    private AppCompatRadioButton radTargetRPMActivity_SelectDevice, radTargetRPMActivity_SelectBluetooth, radTargetRPMActivity_SelectAnt;
    private CardView cardTargetRPMActivity_Max_Level;
    /**
     * Posted by useHelp with a 200 ms delay; it runs showHelp on the main thread through the
     * handler.
     */
    private Runnable mHelpRunnable = new Runnable() {
        @Override
        public void run() {
            showHelp();
        }
    };

    /**
     * The extra names written here must match the ones onCreate reads; deviceSettings is passed
     * through unchanged to SportActivity when OK is pressed.
     */
    public static void activityStart(AppCompatActivity act, User user, DeviceSettings deviceSettings) {
        MyLog.info("TargetRPMActivity");
        Intent myIntent = new Intent(act, TargetRPMActivity.class);
        myIntent.putExtra("intent_user_info", user);
        myIntent.putExtra("intent_devicesettings_info", deviceSettings);
        act.startActivity(myIntent);
    }

    /**
     * Needs user and restoredState to be set first, which is why onCreate calls it last. Besides
     * binding views, it hides sensor rows that have no paired device and prepares the target, or
     * finishes the activity if there is nothing to edit.
     */
    private void setupUI() {
        LinearLayout linearLayoutTargetRPMActivityWarmUp = (LinearLayout) findViewById(R.id.linearLayoutTargetRPMActivity_SelectWarmUp);
        linearLayoutTargetRPMActivityWarmUp.setOnClickListener(this);

        LinearLayout linearLayoutTargetRPMActivityCoolDown = (LinearLayout) findViewById(R.id.linearLayoutTargetRPMActivity_SelectCoolDown);
        linearLayoutTargetRPMActivityCoolDown.setOnClickListener(this);

        radTargetRPMActivity_SelectWarmUp = (AppCompatCheckBox) findViewById(R.id.radTargetRPMActivity_SelectWarmUp);
        radTargetRPMActivity_SelectWarmUp.setOnClickListener(this);

        radTargetRPMActivity_SelectCoolDown = (AppCompatCheckBox) findViewById(R.id.radTargetRPMActivity_SelectCoolDown);
        radTargetRPMActivity_SelectCoolDown.setOnClickListener(this);

        txtTargetRPMActivity_Time = (AppCompatTextView) findViewById(R.id.txtTargetRPMActivity_Time);
        txtTargetRPMActivity_Time.setOnClickListener(this);

        txtTargetRPMActivity_RPM = (AppCompatTextView) findViewById(R.id.txtTargetRPMActivity_RPM);
        txtTargetRPMActivity_RPM.setOnClickListener(this);

        txtTargetRPMActivity_Toleranz = (AppCompatTextView) findViewById(R.id.txtTargetRPMActivity_Toleranz);
        txtTargetRPMActivity_Toleranz.setOnClickListener(this);

        txtTargetRPMActivity_Reaktion = (AppCompatTextView) findViewById(R.id.txtTargetRPMActivity_Reaktion);
        txtTargetRPMActivity_Reaktion.setOnClickListener(this);

        txtTargetRPMActivity_WarmUp = (AppCompatTextView) findViewById(R.id.txtTargetRPMActivity_WarmUp);
        txtTargetRPMActivity_WarmUp.setOnClickListener(this);

        txtTargetRPMActivity_CoolDown = (AppCompatTextView) findViewById(R.id.txtTargetRPMActivity_CoolDown);
        txtTargetRPMActivity_CoolDown.setOnClickListener(this);

        txtTargetRPMActivity_Max_Level = (AppCompatTextView) findViewById(R.id.txtTargetRPMActivity_Max_Level);
        txtTargetRPMActivity_Max_Level.setOnClickListener(this);
        txtTargetRPMActivity_Max_Level_Text = (AppCompatTextView) findViewById(R.id.txtTargetRPMActivity_Max_Level_Text);

        cardTargetRPMActivity_Max_Level = (CardView) findViewById(R.id.cardTargetRPMActivity_Max_Level);

        LinearLayout linearLayoutTargetRPMActivity_DeviceManuell = (LinearLayout) findViewById(R.id.linearLayoutTargetRPMActivity_SelectDevice);
        linearLayoutTargetRPMActivity_DeviceManuell.setOnClickListener(this);
        LinearLayout linearLayoutTargetRPMActivity_DeviceAnt = (LinearLayout) findViewById(R.id.linearLayoutTargetRPMActivity_SelectAnt);
        linearLayoutTargetRPMActivity_DeviceAnt.setOnClickListener(this);
        LinearLayout linearLayoutTargetRPMActivity_DeviceBLTE = (LinearLayout) findViewById(R.id.linearLayoutTargetRPMActivity_SelectBluetooth);
        linearLayoutTargetRPMActivity_DeviceBLTE.setOnClickListener(this);
        radTargetRPMActivity_SelectDevice = (AppCompatRadioButton) findViewById(R.id.radTargetRPMActivity_SelectDevice);
        radTargetRPMActivity_SelectDevice.setOnClickListener(this);
        radTargetRPMActivity_SelectAnt = (AppCompatRadioButton) findViewById(R.id.radTargetRPMActivity_SelectAnt);
        radTargetRPMActivity_SelectAnt.setOnClickListener(this);
        radTargetRPMActivity_SelectBluetooth = (AppCompatRadioButton) findViewById(R.id.radTargetRPMActivity_SelectBluetooth);
        radTargetRPMActivity_SelectBluetooth.setOnClickListener(this);

        // A BTLE device with a null or empty address, or an ANT+ device with address 0, counts as
        // not paired; its row is hidden and the built-in device radio is pre-checked. updateUI
        // later sets all three radios from the target's HeartrateTyp, overriding this pre-check.
        if (user != null) {
            if (user.getHeartrateBTLEDevice() == null || user.getHeartrateBTLEDevice().getDeviceAddress() == null || user.getHeartrateBTLEDevice().getDeviceAddress().equals("")) {
                linearLayoutTargetRPMActivity_DeviceBLTE.setVisibility(View.GONE);
                radTargetRPMActivity_SelectDevice.setChecked(true);
            }
            if (user.getHeartrateANTplusDevice() == null || user.getHeartrateANTplusDevice().getDeviceAddress() == 0) {
                linearLayoutTargetRPMActivity_DeviceAnt.setVisibility(View.GONE);
                radTargetRPMActivity_SelectDevice.setChecked(true);
            }
        }

        Button btnOk = (Button) findViewById(R.id.btnTargetRPMActivity_Ok);
        btnOk.setOnClickListener(this);


        // Without a user, a ZielSportTarget or its program the screen has nothing to edit, so it
        // shows a generic error toast and closes.
        if (user == null || user.getZielSportTarget() == null || user.getZielSportTarget().getProgram() == null) {
            showToast(R.string.universaltext_error_ups);
            finish();
        } else {
            if (cardTargetRPMActivity_Max_Level != null) {
                // Because && binds tighter than ||, the zero check is one alternative on its own.
                // The card is hidden for the five listed trainer types, and for any trainer whose
                // max level and max incline are both 0. A user with no home trainer keeps the card
                // visible.
                if (user.getHomeTrainer() != null && (user.getHomeTrainer().getType() == HomeTrainerTyp.Laufband_FitShow || user.getHomeTrainer().getType() == HomeTrainerTyp.Laufband_SmartTreadmill || user.getHomeTrainer().getType() == HomeTrainerTyp.Laufband_eHealth || user.getHomeTrainer().getType() == HomeTrainerTyp.RowingMachine_FitnessDaten || user.getHomeTrainer().getType() == HomeTrainerTyp.CrossTrainer_FitnessDaten || user.getHomeTrainer().getMaxLevel() == 0 && user.getHomeTrainer().getMaxIncline() == 0)) {
                    cardTargetRPMActivity_Max_Level.setVisibility(View.GONE);
                } else {
                    cardTargetRPMActivity_Max_Level.setVisibility(View.VISIBLE);
                }
            }

            // The target is replaced on a fresh start; after recreation the restored one is kept.
            // A null result is handled like a missing program: toast and finish.
            if (!restoredState)
                user.setZielSportTarget(user.intiZielSportTarget(SportTargetMode.Target_RPM, user));
            // Covers the case where intiZielSportTarget returns null on a fresh start.
            if (user.getZielSportTarget() == null) {
                showToast(R.string.universaltext_error_ups);
                finish();
            }
        }

    }

    /**
     * Redraws every widget from the current target and may clamp the main duration on the way.
     * Exceptions are only logged, so a failed refresh leaves the previous values on screen.
     */
    private void updateUI() {
        try {
            if (user != null && user.getZielSportTarget() != null) {

                // Main duration plus the enabled phases may not exceed 99 minutes. Example:
                // warm-up 5 and cool-down 10 both enabled give time_max 84. A stored duration of
                // 90 then triggers the toast and is lowered to 84.
                int time_max = 99;
                if (user.getZielSportTarget().isWarmUp()) {
                    time_max = time_max - user.getZielSportTarget().getWarmUpInMinuten();
                }

                if (user.getZielSportTarget().isCoolDown()) {
                    time_max = time_max - user.getZielSportTarget().getCoolDownInMinuten();
                }

                if (time_max < user.getZielSportTarget().getTimeInMinute()) {
                    showToast(R.string.universaltext_time_max_error);
                    user.getZielSportTarget().setTimeInMinute(time_max);
                }

                txtTargetRPMActivity_Time.setText(String.valueOf(user.getZielSportTarget().getTimeInMinute()));
                txtTargetRPMActivity_RPM.setText(String.valueOf(user.getZielSportTarget().getRpm()));
                txtTargetRPMActivity_Toleranz.setText(String.valueOf(user.getZielSportTarget().getRpm_toleranz()));
                txtTargetRPMActivity_Reaktion.setText(String.valueOf(user.getZielSportTarget().getRpm_reaktion()));
                // The min-max level range text is only filled in when a home trainer is known;
                // otherwise the layout's text stays.
                if (user.getHomeTrainer() != null) {
                    txtTargetRPMActivity_Max_Level_Text.setText(String.format(getString(R.string.activity_target_max_level), String.valueOf(user.getHomeTrainer().getMinLevel()) + "-" + String.valueOf(user.getHomeTrainer().getMaxLevel())));
                }
                txtTargetRPMActivity_Max_Level.setText(String.valueOf(user.getZielSportTarget().getMax_level()));

                // Each of the three radios is checked only when the target's HeartrateTyp matches
                // it. With any other value, none of them is checked.
                if (user.getZielSportTarget().getHeartrateDevice() == HeartrateTyp.BTLE) {
                    radTargetRPMActivity_SelectBluetooth.setChecked(true);
                } else {
                    radTargetRPMActivity_SelectBluetooth.setChecked(false);
                }

                if (user.getZielSportTarget().getHeartrateDevice() == HeartrateTyp.ANT) {
                    radTargetRPMActivity_SelectAnt.setChecked(true);
                } else {
                    radTargetRPMActivity_SelectAnt.setChecked(false);
                }
                radTargetRPMActivity_SelectDevice.setChecked(user.getZielSportTarget().getHeartrateDevice() == HeartrateTyp.FitnessDevice);

                radTargetRPMActivity_SelectWarmUp.setChecked(user.getZielSportTarget().isWarmUp());
                radTargetRPMActivity_SelectCoolDown.setChecked(user.getZielSportTarget().isCoolDown());
                txtTargetRPMActivity_WarmUp.setText(String.valueOf(user.getZielSportTarget().getWarmUpInMinuten()));
                txtTargetRPMActivity_CoolDown.setText(String.valueOf(user.getZielSportTarget().getCoolDownInMinuten()));
            }
        } catch (Exception e) {
            MyLog.error(e.getMessage());
        }
    }


    /**
     * This and the next two handlers store the confirmed value unchecked and rely on updateUI's
     * 99-minute clamp for the main duration.
     */
    private void picker_time_result(int value) {
        if (user != null && user.getZielSportTarget() != null) {
            user.getZielSportTarget().setTimeInMinute(value);
        }
        updateUI();
    }

    private void picker_warmup_result(int value) {
        if (user != null && user.getZielSportTarget() != null) {
            user.getZielSportTarget().setWarmUpInMinuten(value);
        }
        updateUI();
    }

    private void picker_cooldown_result(int value) {
        if (user != null && user.getZielSportTarget() != null) {
            user.getZielSportTarget().setCoolDownInMinuten(value);
        }
        updateUI();
    }

    /**
     * value_min is used as the picker's starting value, the lower bound is fixed at 1, and
     * value_max is the upper bound. typ picks the handler: 0 for the main duration, 1 for warm-up
     * and 2 for cool-down; any other typ discards the choice.
     */
    private void picker_time(int value_min, int value_max, final int typ) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        View x = getLayoutInflater().inflate(R.layout.dialog_numberpicker_1, null);
        final NumberPicker first_picker = (NumberPicker) x.findViewById(R.id.numberpicker_1_picker_1);
        AppCompatTextView title = (AppCompatTextView) x.findViewById(R.id.numberpicker_1_title);
        AppCompatTextView einheit = (AppCompatTextView) x.findViewById(R.id.numberpicker_1_einheit);

        builder.setView(x).setPositiveButton(R.string.universaltext_ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                // Only the positive button writes anything; cancelling leaves the target and the
                // screen unchanged.
                MyLog.info("Dauer: " + first_picker.getValue());
                switch (typ) {
                    case 0:
                        picker_time_result(first_picker.getValue());
                        break;
                    case 1:
                        picker_warmup_result(first_picker.getValue());
                        break;
                    case 2:
                        picker_cooldown_result(first_picker.getValue());
                        break;

                    default:
                        break;
                }

            }
        }).setNegativeButton(R.string.universaltext_abbruch, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                // user canceled the dialog

            }
        });

        // All three durations share the same title and minute unit, so the dialog does not show
        // which phase is being edited.
        title.setText(R.string.targetextraactivity_picker_dauer_title);
        einheit.setText(R.string.universaltext_min);

        // The range is set before the value, so the current value is applied against the new
        // bounds.
        first_picker.setMinValue(1);
        first_picker.setMaxValue(value_max);
        first_picker.setValue(value_min);


        builder.show();
    }


    /**
     * The typ codes match those in picker_int: 0 is RPM, 1 is tolerance, 2 is reaction and 3 is
     * max level. An unknown code falls back to RPM, just as picker_int falls back to the RPM
     * title.
     */
    private void picker_int_result(int typ, int value) {
        if (user != null && user.getZielSportTarget() != null) {
            switch (typ) {
                case 0:
                    user.getZielSportTarget().setRpm(value);
                    break;
                case 1:
                    user.getZielSportTarget().setRpm_toleranz(value);
                    break;
                case 2:
                    user.getZielSportTarget().setRpm_reaktion(value);
                    break;
                case 3:
                    user.getZielSportTarget().setMax_level(value);
                    break;
                default:
                    user.getZielSportTarget().setRpm(value);
                    break;
            }
        }

        updateUI();
    }

    /**
     * The parameter names don't match their use: value_min is the starting value, value_max_min is
     * the lower bound and value_max is the upper bound. For example, the RPM click passes the
     * current RPM with bounds 1 and 999.
     */
    private void picker_int(final int typ, int value_min, int value_max_min, int value_max) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        View x = getLayoutInflater().inflate(R.layout.dialog_numberpicker_1, null);
        final NumberPicker first_picker = (NumberPicker) x.findViewById(R.id.numberpicker_1_picker_1);
        AppCompatTextView title = (AppCompatTextView) x.findViewById(R.id.numberpicker_1_title);
        AppCompatTextView einheit = (AppCompatTextView) x.findViewById(R.id.numberpicker_1_einheit);

        builder.setView(x).setPositiveButton(R.string.universaltext_ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                // The picker value is read only when OK is pressed, so scrolling and then
                // cancelling changes nothing.
                MyLog.info("picker_int" + typ + " : " + first_picker.getValue());
                picker_int_result(typ, first_picker.getValue());


            }
        }).setNegativeButton(R.string.universaltext_abbruch, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                // user canceled the dialog

            }
        });

        // Tolerance reuses the RPM title and unit, reaction is shown in seconds, and level has no
        // unit, which is why its unit is set to an empty string.
        switch (typ) {
            case 0:
                title.setText(R.string.targetextraactivity_picker_rpm_title);
                einheit.setText(R.string.universaltext_rpm);
                break;
            case 1:
                title.setText(R.string.targetextraactivity_picker_rpm_title);
                einheit.setText(R.string.universaltext_rpm);
                break;
            case 2:
                title.setText(R.string.targetextraactivity_picker_dauer_title);
                einheit.setText(R.string.universaltext_s);
                break;
            case 3:
                title.setText(R.string.targetextraactivity_picker_level_title);
                einheit.setText("");
                break;

            default:
                title.setText(R.string.targetextraactivity_picker_rpm_title);
                einheit.setText(R.string.universaltext_rpm);
                break;
        }

        first_picker.setMinValue(value_max_min);
        first_picker.setMaxValue(value_max);
        first_picker.setValue(value_min);

        builder.show();
    }


    /**
     * The database save runs before the duration sum is written back, so the save is called while
     * the target still holds the main duration alone.
     */
    private void exitActivity() {
        MyLog.info("");
        if (user == null || user.getZielSportTarget() == null) {
            MyLog.error("user == null || user.getZielSportTarget() == null");
            finish();
        }
        // Daten in DB abspeichern
        Database_Allgemein database_allgemein = new Database_Allgemein(this);
        database_allgemein.updateData_UserTarget(user, false);


        // Example: 30 minutes main, warm-up 5 enabled, cool-down 5 disabled gives 35.
        // SportActivity then receives the whole session length as the target's duration.
        int gesamt_zeit = user.getZielSportTarget().getTimeInMinute();
        if (user.getZielSportTarget().isWarmUp()) {
            gesamt_zeit = gesamt_zeit + user.getZielSportTarget().getWarmUpInMinuten();
        }
        if (user.getZielSportTarget().isCoolDown()) {
            gesamt_zeit = gesamt_zeit + user.getZielSportTarget().getCoolDownInMinuten();
        }
        user.getZielSportTarget().setTimeInMinute(gesamt_zeit);

        user.getZielSportTarget().setMapType(0);


        SportActivity.activityStart(this, user, deviceSettings);
        finish();
    }

    /**
     * Shows the guide only if the warm-up/cool-down block exists and is visible. Dismissing it
     * stores pref_key_help_3, so onResume does not schedule it again.
     */
    private void showHelp() {

        LinearLayout hint = (LinearLayout) findViewById(R.id.linearLayoutTargetRPMActivity_SelectWarmUp_CoolDown);

        if (hint != null && hint.getVisibility() == View.VISIBLE) {

            mGuideViewBuilder = new GuideView.Builder(this)
                    .setTitle(getString(R.string.helptext_title_1))
                    .setContentText(getString(R.string.helptext_message_3))
                    .setGravity(Gravity.auto)
                    .setDismissType(DismissType.anywhere)
                    .setTargetView(hint)
                    .setContentTextSize(12)
                    .setTitleTextSize(14)
                    .setGuideListener(new GuideListener() {
                        @Override
                        public void onDismiss(View view) {
                            // Written only on dismiss, so if the guide is never dismissed, the
                            // flag stays unset and the help can come back on a later visit.
                            sharedPref.edit().putBoolean("pref_key_help_3", true).apply();
                            mGuideView = null;
                        }
                    });

            mGuideView = mGuideViewBuilder.build();
            mGuideView.show();
        }
    }

    /**
     * Called from onResume on every resume while the flag is unset; the null check on mHelpHandler
     * keeps it from posting twice.
     */
    public void useHelp() {
        if (mHelpHandler == null) {
            mHelpHandler = new Handler();
            mHelpHandler.postDelayed(mHelpRunnable, 200);
        }
    }

    /**
     * Saved state takes priority over the intent, so after recreation the edited user replaces
     * what the launcher sent. restoredState marks this path for setupUI.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (savedInstanceState != null) {
            user = (User) savedInstanceState.getSerializable(KEY_USER);
            restoredState = true;
            deviceSettings = (DeviceSettings) savedInstanceState.getSerializable(KEY_DEVICESETTINGS);
        } else {
            Intent intent = getIntent();
            if (intent != null) {
                MyLog.info("User/Program empfangen");
                user = (User) intent.getSerializableExtra("intent_user_info");
                deviceSettings = (DeviceSettings) intent.getSerializableExtra("intent_devicesettings_info");
            }
        }
        setupUI();
    }

    /**
     * Saving the whole User keeps unconfirmed edits to its target across recreation; onCreate
     * reads them back under the same keys.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        outState.putSerializable(KEY_USER, user);
        outState.putSerializable(KEY_DEVICESETTINGS, deviceSettings);

        super.onSaveInstanceState(outState);
    }

    /**
     * The refresh runs on every resume, so the fields always match the target. The help is only
     * queued while pref_key_help_3 is unset.
     */
    @Override
    protected void onResume() {
        super.onResume();
        updateUI();
        if (!sharedPref.getBoolean("pref_key_help_3", false)) {
            useHelp();
        }
    }

    /**
     * While a guide is shown, Back only closes it; a second Back press then leaves the screen.
     */
    @Override
    public void onBackPressed() {
        MyLog.info("");
        if (mGuideView != null) {
            MyLog.info("Dismiss Hint");
            mGuideView.dismiss();
            return;
        }
        super.onBackPressed();
    }

    /**
     * Text fields open pickers seeded with the current value and their bounds. Checkbox and radio
     * clicks, and clicks on their surrounding rows, change the target directly. A row and its
     * checkbox or radio share one case, so either toggles the same flag.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.txtTargetRPMActivity_Time:
                // This cap subtracts both warm-up and cool-down minutes whether or not they are
                // enabled, unlike updateUI. Example: 10 and 10 give a picker maximum of 79, even
                // with both phases off.
                int time_max = 99;

                time_max = time_max - user.getZielSportTarget().getWarmUpInMinuten();

                time_max = time_max - user.getZielSportTarget().getCoolDownInMinuten();

                picker_time(user.getZielSportTarget().getTimeInMinute(), time_max, 0);
                break;
            case R.id.txtTargetRPMActivity_RPM:
                picker_int(0, user.getZielSportTarget().getRpm(), 1, 999);
                break;
            case R.id.txtTargetRPMActivity_Toleranz:
                // Tolerance can be set from 1 to 20 RPM.
                picker_int(1, user.getZielSportTarget().getRpm_toleranz(), 1, 20);
                break;
            case R.id.txtTargetRPMActivity_Reaktion:
                // Reaction can be set from 10 to 120 seconds, the unit picker_int shows for typ 2.
                picker_int(2, user.getZielSportTarget().getRpm_reaktion(), 10, 120);
                break;
            case R.id.txtTargetRPMActivity_Max_Level:
                if (user != null && user.getHomeTrainer() != null) {
                    // The upper bound comes from the home trainer's max level; without a home
                    // trainer the click returns early and skips the refresh.
                    picker_int(3, user.getZielSportTarget().getMax_level(), 1, user.getHomeTrainer().getMaxLevel());
                } else {
                    return;
                }
                break;
            case R.id.txtTargetRPMActivity_WarmUp:
                // Warm-up and cool-down are each limited to 1-10 minutes by the picker.
                picker_time(user.getZielSportTarget().getWarmUpInMinuten(), 10, 1);
                break;
            case R.id.linearLayoutTargetRPMActivity_SelectWarmUp:
            case R.id.radTargetRPMActivity_SelectWarmUp:
                if (user != null && user.getZielSportTarget() != null) {
                    user.getZielSportTarget().setWarmUp(!user.getZielSportTarget().isWarmUp());
                }
                break;
            case R.id.txtTargetRPMActivity_CoolDown:
                picker_time(user.getZielSportTarget().getCoolDownInMinuten(), 10, 2);
                break;
            case R.id.linearLayoutTargetRPMActivity_SelectCoolDown:
            case R.id.radTargetRPMActivity_SelectCoolDown:
                if (user != null && user.getZielSportTarget() != null) {
                    user.getZielSportTarget().setCoolDown(!user.getZielSportTarget().isCoolDown());
                }
                break;
            // Returns instead of breaking, so updateUI is not run on an activity that exitActivity
            // has just finished.
            case R.id.btnTargetRPMActivity_Ok:
                exitActivity();
                return;
            case R.id.linearLayoutTargetRPMActivity_SelectBluetooth:
            case R.id.radTargetRPMActivity_SelectBluetooth:
                if (user != null && user.getZielSportTarget() != null) {
                    user.getZielSportTarget().setHeartrateDevice(HeartrateTyp.BTLE);
                }
                break;
            case R.id.linearLayoutTargetRPMActivity_SelectAnt:
            case R.id.radTargetRPMActivity_SelectAnt:
                if (user != null && user.getZielSportTarget() != null) {
                    user.getZielSportTarget().setHeartrateDevice(HeartrateTyp.ANT);
                }
                break;
            case R.id.linearLayoutTargetRPMActivity_SelectDevice:
            case R.id.radTargetRPMActivity_SelectDevice:
                if (user != null && user.getZielSportTarget() != null) {
                    user.getZielSportTarget().setHeartrateDevice(HeartrateTyp.FitnessDevice);
                }
                break;
            default:
                break;
        }
        // Runs for every click but OK, so toggles and sensor choices show at once; picker clicks refresh
        // again when their dialog is confirmed.
        updateUI();
    }

    @Override
    protected int getLayoutId() {
        // setupUI's findViewById calls look up views in this layout.
        return R.layout.activity_target_rpm;
    }

    @Override
    protected int getToolbarTitleId() {
        return R.string.targetextraactivity_title;
    }
}
