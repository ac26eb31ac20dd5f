/*
 * Lets the user set up an SPM-mode training target, then hands it to SportActivity. The User and
 * DeviceSettings come from the start intent, or from the saved instance state after recreation.
 * The target held in user is the single source of truth: every click or picker result writes into
 * it, and updateUI then redraws all views from it. Pressing OK saves the target to the database,
 * adds warm-up and cool-down minutes to the main time, starts SportActivity and closes this
 * screen. A one-time help guide is scheduled from onResume until a shared preference records that
 * it was dismissed.
 */
package com.nordabex.myhomefit.Activity.Target;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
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

/**
 * Handles every clickable row, checkbox, radio button and value field through the single onClick
 * below, so one listener instance serves the whole layout.
 */
public class TargetSPMActivity extends BaseActivity implements View.OnClickListener {

    //bundle
    private User user;
    /**
     * Bundle keys for onSaveInstanceState and recovery in onCreate; they differ from the intent
     * extra names used by activityStart and must not be mixed up with them.
     */
    private static final String KEY_USER = "KEY_USER";
    private static final String KEY_DEVICESETTINGS = "KEY_DEVICESETTINGS";

    /**
     * Not changed here; it is only carried through saved state and passed on to SportActivity in
     * exitActivity.
     */
    private DeviceSettings deviceSettings;
    /**
     * True only when onCreate recovered user from the saved bundle; setupUI checks it so a
     * recreated screen keeps the target the user already edited instead of building a new one.
     */
    private boolean restoredState;

    //UI
    private AppCompatTextView txtTargetSPMActivity_Time;
    private AppCompatTextView txtTargetSPMActivity_SPM;
    private AppCompatTextView txtTargetSPMActivity_Reaktion;
    private AppCompatTextView txtTargetSPMActivity_Toleranz;
    private AppCompatTextView txtTargetSPMActivity_WarmUp;
    private AppCompatTextView txtTargetSPMActivity_CoolDown;
    private AppCompatTextView txtTargetSPMActivity_Max_Level;
    private AppCompatTextView txtTargetSPMActivity_Max_Level_Text;
    private AppCompatCheckBox radTargetSPMActivity_SelectWarmUp;
    private AppCompatCheckBox radTargetSPMActivity_SelectCoolDown;

    private CardView cardTargetSPMActivity_Max_Level;

    private AppCompatRadioButton radTargetSPMActivity_SelectDevice;
    private AppCompatRadioButton radTargetSPMActivity_SelectAnt;
    private AppCompatRadioButton radTargetSPMActivity_SelectBluetooth;

    //GuideVIew
    Handler mHelpHandler = null;
    /**
     * Non-null only while the help guide is on screen; onDismiss clears it, and onBackPressed uses
     * it to close the guide instead of leaving the activity.
     */
    private GuideView mGuideView;
    private GuideView.Builder mGuideViewBuilder;


    /**
     * Posted with a delay by useHelp rather than run at once, so showHelp runs after the current
     * onResume pass has finished.
     */
    private Runnable mHelpRunnable = new Runnable() {
        @Override
        public void run() {
            showHelp();
        }
    };

    /**
     * The extra names put here must match the ones read by getSerializableExtra in onCreate, or
     * user and deviceSettings arrive as null and setupUI closes the screen.
     */
    public static void activityStart(AppCompatActivity activity, User user, DeviceSettings deviceSettings){
        MyLog.info("TargetSPMActivity");

        Intent intent = new Intent(activity, TargetSPMActivity.class);
        intent.putExtra("intent_user_info", user);
        intent.putExtra("intent_devicesettings_info", deviceSettings);
        activity.startActivity(intent);
    }

    /**
     * Finds the views and wires them to onClick, hides the heart-rate sensor rows that have no
     * stored device, and then checks the target. If user, its target or the target's program is
     * missing, it shows an error toast and finishes.
     */
    private void setupUI(){
        LinearLayout ll = findViewById(R.id.linearLayoutTargetSPMActivity_SelectWarmUp);
        ll.setOnClickListener(this);

        ll = findViewById(R.id.linearLayoutTargetSPMActivity_SelectCoolDown);
        ll.setOnClickListener(this);

        radTargetSPMActivity_SelectWarmUp = findViewById(R.id.radTargetSPMActivity_SelectWarmUp);
        radTargetSPMActivity_SelectWarmUp.setOnClickListener(this);

        radTargetSPMActivity_SelectCoolDown = findViewById(R.id.radTargetSPMActivity_SelectCoolDown);
        radTargetSPMActivity_SelectCoolDown.setOnClickListener(this);

        //--------------------------
        txtTargetSPMActivity_Time = findViewById(R.id.txtTargetSPMActivity_Time);
        txtTargetSPMActivity_Time.setOnClickListener(this);

        txtTargetSPMActivity_SPM = findViewById(R.id.txtTargetSPMActivity_SPM);
        txtTargetSPMActivity_SPM.setOnClickListener(this);

        txtTargetSPMActivity_Toleranz = findViewById(R.id.txtTargetSPMActivity_Toleranz);
        txtTargetSPMActivity_Toleranz.setOnClickListener(this);

        txtTargetSPMActivity_Reaktion = findViewById(R.id.txtTargetSPMActivity_Reaktion);
        txtTargetSPMActivity_Reaktion.setOnClickListener(this);

        txtTargetSPMActivity_WarmUp= findViewById(R.id.txtTargetSPMActivity_WarmUp);
        txtTargetSPMActivity_WarmUp.setOnClickListener(this);

        txtTargetSPMActivity_CoolDown= findViewById(R.id.txtTargetSPMActivity_CoolDown);
        txtTargetSPMActivity_CoolDown.setOnClickListener(this);

        txtTargetSPMActivity_Max_Level= findViewById(R.id.txtTargetSPMActivity_Max_Level);
        txtTargetSPMActivity_Max_Level.setOnClickListener(this);

        txtTargetSPMActivity_Max_Level_Text= findViewById(R.id.txtTargetSPMActivity_Max_Level_Text);

        cardTargetSPMActivity_Max_Level = findViewById(R.id.cardTargetSPMActivity_Max_Level);
        //--------------------------

        ll = findViewById(R.id.linearLayoutTargetSPMActivity_SelectDevice);
        ll.setOnClickListener(this);

        LinearLayout llAnt = findViewById(R.id.linearLayoutTargetSPMActivity_SelectAnt);
        llAnt.setOnClickListener(this);

        LinearLayout llBluetooth = findViewById(R.id.linearLayoutTargetSPMActivity_SelectBluetooth);
        llBluetooth.setOnClickListener(this);


        radTargetSPMActivity_SelectDevice = findViewById(R.id.radTargetSPMActivity_SelectDevice);
        radTargetSPMActivity_SelectDevice.setOnClickListener(this);

        radTargetSPMActivity_SelectAnt = findViewById(R.id.radTargetSPMActivity_SelectAnt);
        radTargetSPMActivity_SelectAnt.setOnClickListener(this);

        radTargetSPMActivity_SelectBluetooth = findViewById(R.id.radTargetSPMActivity_SelectBluetooth);
        radTargetSPMActivity_SelectBluetooth.setOnClickListener(this);

        if(user != null) {

            // The Bluetooth row is hidden when no BTLE device is stored or its address is null or
            // empty; the fitness-device radio is then pre-checked as the fallback choice.
            if (user.getHeartrateBTLEDevice() == null || user.getHeartrateBTLEDevice().getDeviceAddress() == null || user.getHeartrateBTLEDevice().getDeviceAddress().equals("")) {
                llBluetooth.setVisibility(View.GONE);
                radTargetSPMActivity_SelectDevice.setChecked(true);
            }

            // An ANT+ device with address 0 counts as no device here, just like a null device, so
            // the ANT row is hidden as well.
            if (user.getHeartrateANTplusDevice() == null || user.getHeartrateANTplusDevice().getDeviceAddress() == 0 ) {
                llAnt.setVisibility(View.GONE);
                radTargetSPMActivity_SelectDevice.setChecked(true);
            }
        }

        Button btn = findViewById(R.id.btnTargetSPMActivity_Ok);
        btn.setOnClickListener(this);


        if(user == null || user.getZielSportTarget()  == null || user.getZielSportTarget().getProgram() ==  null){
            showToast(R.string.universaltext_error_ups);
            finish();
        } else {
            if(cardTargetSPMActivity_Max_Level != null){
                // For the five trainer types listed here, the max-level card is hidden, so
                // txtTargetSPMActivity_Max_Level cannot be clicked for them; every other type, and
                // any unset type, shows the card.
                if(user != null && user.getHomeTrainer() != null &&
                        (   user.getHomeTrainer().getType() == HomeTrainerTyp.Laufband_FitShow ||
                            user.getHomeTrainer().getType() == HomeTrainerTyp.Laufband_SmartTreadmill ||
                            user.getHomeTrainer().getType() == HomeTrainerTyp.Laufband_eHealth ||
                            user.getHomeTrainer().getType() == HomeTrainerTyp.RowingMachine_FitnessDaten ||
                            user.getHomeTrainer().getType() == HomeTrainerTyp.CrossTrainer_FitnessDaten)
                ){
                    cardTargetSPMActivity_Max_Level.setVisibility(View.GONE);
                } else {
                    cardTargetSPMActivity_Max_Level.setVisibility(View.VISIBLE);
                }
            }

            // On a fresh start, replaces the user's target with one built for SPM mode. If that
            // comes back null, the activity closes just like a missing program does.
            if (!restoredState)
                user.setZielSportTarget(user.intiZielSportTarget(SportTargetMode.Target_SPM,user));
            if(user.getZielSportTarget() == null){
                showToast(R.string.universaltext_error_ups);
                finish();
            }
        }
    }

    /**
     * Redraws all views from user's target and first enforces the time cap: main time plus enabled
     * warm-up and cool-down may not exceed 99 minutes. Example: warm-up 10 and cool-down 5 both on
     * give max_time 84, so a stored time of 90 triggers the toast and is lowered to 84. Any
     * exception is only logged, so a partial redraw is possible.
     */
    private void updateUI() {

        try {
            if(user != null && user.getZielSportTarget() != null){
                int max_time = 99;

                if(user.getZielSportTarget().isWarmUp()){
                    max_time = max_time - user.getZielSportTarget().getWarmUpInMinuten();
                }
                if(user.getZielSportTarget().isCoolDown()){
                    max_time = max_time - user.getZielSportTarget().getCoolDownInMinuten();
                }
                if(max_time < user.getZielSportTarget().getTimeInMinute()){
                    showToast(R.string.universaltext_time_max_error);
                    user.getZielSportTarget().setTimeInMinute(max_time);
                }

                // The values are read after the cap above, so the view shows the clamped time and
                // not the one the user picked.
                txtTargetSPMActivity_Time.setText(String.valueOf(user.getZielSportTarget().getTimeInMinute()));
                txtTargetSPMActivity_SPM.setText(String.valueOf(user.getZielSportTarget().getSpm()));
                txtTargetSPMActivity_Toleranz.setText(String.valueOf(user.getZielSportTarget().getSpm_toleranz()));
                txtTargetSPMActivity_Reaktion.setText(String.valueOf(user.getZielSportTarget().getSpm_reaktion()));

                if (user.getHomeTrainer() != null) {
                    // Formats the trainer's level range into the label, for example a trainer with
                    // levels 1 and 24 gives the inserted text "1-24".
                    txtTargetSPMActivity_Max_Level_Text.setText(String.format(getString(R.string.activity_target_max_level),String.valueOf(user.getHomeTrainer().getMinLevel()) + "-" +  String.valueOf(user.getHomeTrainer().getMaxLevel())));
                }
                txtTargetSPMActivity_Max_Level.setText(String.valueOf(user.getZielSportTarget().getMax_level()));

                // The fitness device, Bluetooth and ANT radios are set from the model each time.
                radTargetSPMActivity_SelectDevice.setChecked(user.getZielSportTarget().getHeartrateDevice() == HeartrateTyp.FitnessDevice);
                if (user.getZielSportTarget().getHeartrateDevice() == HeartrateTyp.BTLE) {
                    radTargetSPMActivity_SelectBluetooth.setChecked(true);
                } else {
                    radTargetSPMActivity_SelectBluetooth.setChecked(false);
                }

                if (user.getZielSportTarget().getHeartrateDevice() == HeartrateTyp.ANT) {
                    radTargetSPMActivity_SelectAnt.setChecked(true);
                } else {
                    radTargetSPMActivity_SelectAnt.setChecked(false);
                }

                // The minute fields show their values even when the matching checkbox is off; only
                // the enabled flags count toward the 99-minute cap.
                radTargetSPMActivity_SelectWarmUp.setChecked(user.getZielSportTarget().isWarmUp());
                radTargetSPMActivity_SelectCoolDown.setChecked(user.getZielSportTarget().isCoolDown());
                txtTargetSPMActivity_WarmUp.setText(String.valueOf(user.getZielSportTarget().getWarmUpInMinuten()));
                txtTargetSPMActivity_CoolDown.setText(String.valueOf(user.getZielSportTarget().getCoolDownInMinuten()));
            }
        } catch (Exception e){
            MyLog.error(e.getMessage());
        }
    }

    /**
     * Stores the picked main time; updateUI runs afterwards, so a value that breaks the 99-minute
     * cap is clamped straight away. The warm-up and cool-down result methods below follow the same
     * pattern.
     */
    private void picker_time_result(int result){
        if(user == null || user.getZielSportTarget()  == null) {
        } else {
            user.getZielSportTarget().setTimeInMinute(result);
        }
        updateUI();
    }

    private void picker_warmup_result(int result){
        if(user == null || user.getZielSportTarget()  == null) {
        } else {
            user.getZielSportTarget().setWarmUpInMinuten(result);
        }
        updateUI();
    }

    private void picker_cooldown_result(int result){
        if(user == null || user.getZielSportTarget()  == null) {
        } else {
            user.getZielSportTarget().setCoolDownInMinuten(result);
        }
        updateUI();
    }

    /**
     * Shows a one-column minute picker ranging from 1 to max, with min used as the starting value,
     * despite its name. typ selects which result method gets the value: 0 main time, 1 warm-up, 2
     * cool-down; any other typ drops the value silently.
     */
    private void picker_time(int min,int max,int typ){

        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
        LayoutInflater inflater = this.getLayoutInflater();

        final View dialogView = inflater.inflate(R.layout.dialog_numberpicker_1, null);

        final NumberPicker first_picker = (NumberPicker) dialogView.findViewById(R.id.numberpicker_1_picker_1);
        AppCompatTextView txt1 = (AppCompatTextView) dialogView.findViewById(R.id.numberpicker_1_title);
        AppCompatTextView txt2 = (AppCompatTextView)dialogView.findViewById(R.id.numberpicker_1_einheit);

        dialogBuilder.setView(dialogView);
        dialogBuilder.setPositiveButton(R.string.universaltext_ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int whichButton) {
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
                }
           }
        });

        dialogBuilder.setNegativeButton(R.string.universaltext_abbruch, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int whichButton) {
            }
        });

        txt1.setText(R.string.targetextraactivity_picker_dauer_title);
        txt2.setText(R.string.universaltext_min);

        first_picker.setMinValue(1);
        first_picker.setMaxValue(max);
        first_picker.setValue(min);
        dialogBuilder.show();
    }

    /**
     * Stores an integer picker value by art: 1 tolerance, 2 reaction, 3 max level, and 0 or any
     * other value sets the SPM target through the default branch.
     */
    private void picker_int_result(int art, int result){
        if(user == null || user.getZielSportTarget()  == null) {
        } else {
            switch (art) {
                default:
                    user.getZielSportTarget().setSpm(result);
                    break;
                case 1:
                    user.getZielSportTarget().setSpm_toleranz(result);
                    break;
                case 2:
                    user.getZielSportTarget().setSpm_reaktion(result);
                    break;
                case 3:
                    user.getZielSportTarget().setMax_level(result);
                    break;
            }
        }
        updateUI();
    }

    /**
     * Integer picker shared by the SPM, tolerance, reaction and max-level fields. min is the
     * starting value and von..bis is the allowed range, and art is passed back unchanged to
     * picker_int_result when OK is pressed.
     */
    private void picker_int(int art,int min,int von,int bis){

        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
        LayoutInflater inflater = this.getLayoutInflater();

        final View dialogView = inflater.inflate(R.layout.dialog_numberpicker_1, null);

        final NumberPicker first_picker = (NumberPicker) dialogView.findViewById(R.id.numberpicker_1_picker_1);
        AppCompatTextView txt1 = (AppCompatTextView) dialogView.findViewById(R.id.numberpicker_1_title);
        AppCompatTextView txt2 = (AppCompatTextView)dialogView.findViewById(R.id.numberpicker_1_einheit);

        dialogBuilder.setView(dialogView);
        dialogBuilder.setPositiveButton(R.string.universaltext_ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int whichButton) {
                MyLog.info("picker_int" + art + " : " + first_picker.getValue());
                picker_int_result(art,first_picker.getValue());
            }
        });

        dialogBuilder.setNegativeButton(R.string.universaltext_abbruch, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int whichButton) {
            }
        });

        switch (art) {
            default:
                txt1.setText(R.string.targetextraactivity_picker_spm_title);
                txt2.setText(R.string.universaltext_spm);
                break;
            // Tolerance reuses the SPM title and unit; only reaction (seconds) and level (no unit)
            // get their own labels.
            case 1:
                txt1.setText(R.string.targetextraactivity_picker_spm_title);
                txt2.setText(R.string.universaltext_spm);
                break;
            case 2:
                txt1.setText(R.string.targetextraactivity_picker_dauer_title);
                txt2.setText(R.string.universaltext_s);
                break;
            case 3:
                txt1.setText(R.string.targetextraactivity_picker_level_title);
                txt2.setText("");
                break;
        }

        first_picker.setMinValue(von);
        first_picker.setMaxValue(bis);
        first_picker.setValue(min);
        dialogBuilder.show();
    }

    /**
     * The target is saved before the time is changed, so the database keeps the main-phase minutes
     * only, while SportActivity receives the total. Doing the two steps the other way round would
     * store the sum and add warm-up and cool-down again on the next visit.
     */
    private void exitActivity(){
        MyLog.info("");
        if(user == null || user.getZielSportTarget()  == null) {
            MyLog.error("user == null || user.getZielSportTarget() == null");
            finish();
            return;
        }

        Database_Allgemein db = new Database_Allgemein(this);
        db.updateData_UserTarget(user, false);

        // Example: main time 30 with warm-up 5 and cool-down 5 both enabled gives 40 minutes; with
        // both disabled it stays 30.
        int time =  user.getZielSportTarget().getTimeInMinute();

        if(user.getZielSportTarget().isWarmUp()){
            time = time + user.getZielSportTarget().getWarmUpInMinuten();
        }
        if(user.getZielSportTarget().isCoolDown()){
            time = time + user.getZielSportTarget().getCoolDownInMinuten();
        }
        user.getZielSportTarget().setTimeInMinute(time);
        user.getZielSportTarget().setMapType(0);

        SportActivity.activityStart(this, user, deviceSettings);
        // Finishing after the start takes this screen off the back stack, so Back in the sport
        // screen does not return here.
        finish();
    }

    /**
     * Shows the guide only when the warm-up/cool-down row exists and is visible. Dismissing it
     * anywhere stores pref_key_help_3, which stops onResume from scheduling it again.
     */
    private void showHelp() {
        LinearLayout ll = findViewById(R.id.linearLayoutTargetSPMActivity_SelectWarmUp_CoolDown);

        if (ll != null && ll.getVisibility() == View.VISIBLE) {
            mGuideViewBuilder = new GuideView.Builder(this)
                    .setTitle(getString(R.string.helptext_title_1))
                    .setContentText(getString(R.string.helptext_message_3))
                    .setGravity(Gravity.auto)
                    .setDismissType(DismissType.anywhere)
                    .setTargetView(ll)
                    .setContentTextSize(12)
                    .setTitleTextSize(14)
                    .setGuideListener(new GuideListener() {
                        @Override
                        public void onDismiss(View view) {
                            sharedPref.edit().putBoolean("pref_key_help_3", true).apply();
                            mGuideView = null;
                        }
                    });

            mGuideView = mGuideViewBuilder.build();
            mGuideView.show();
        }
    }

    /**
     * mHelpHandler is set once and never cleared here, so each activity instance schedules the
     * help at most one time, even though onResume can call this again and again.
     */
    public void useHelp() {
        if (mHelpHandler == null) {
            mHelpHandler = new Handler();
            mHelpHandler.postDelayed(mHelpRunnable, 200L);
        }
    }

    /**
     * Saved state takes priority over the intent, and only that path sets restoredState. setupUI
     * must run after user and deviceSettings are assigned because it reads user directly.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (savedInstanceState != null) {
            //Recovering the instance state
            user = (User)savedInstanceState.getSerializable(KEY_USER);
            restoredState = true;
            deviceSettings = (DeviceSettings) savedInstanceState.getSerializable(KEY_DEVICESETTINGS);
        }else {
            Intent intent = getIntent();
            if (intent != null) {
                MyLog.info("User/Program empfangen");
                user = (User) intent.getSerializableExtra("intent_user_info");
                deviceSettings = (DeviceSettings) intent.getSerializableExtra("intent_devicesettings_info");
            }
        }
        setupUI();



    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        //Save the instance
        outState.putSerializable(KEY_USER, user);
        outState.putSerializable(KEY_DEVICESETTINGS, deviceSettings);
        super.onSaveInstanceState(outState);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_target_spm;
    }

    @Override
    protected int getToolbarTitleId() {
        return R.string.targetextraactivity_title;
    }


    @Override
    protected void onResume() {
        super.onResume();

        // Redraws on every resume, which also covers the first display after onCreate, because
        // setupUI itself sets no values.
        updateUI();

        if (!sharedPref.getBoolean("pref_key_help_3", false)) {
            useHelp();
        }
    }

    @Override
    public void onBackPressed() {
        MyLog.info("");

        // While the help guide is showing, Back only closes the guide; a second press leaves the
        // screen.
        if (mGuideView != null) {
            MyLog.info("Dismiss Hint");
            mGuideView.dismiss();
            return;
        }

        super.onBackPressed();
    }

    /**
     * Toggles and radio rows change the model only; the shared updateUI call at the end then syncs
     * every checkbox and radio button from it. Value fields open a picker instead, and their
     * result methods call updateUI themselves.
     */
    @Override
    public void onClick(View v) {

        switch (v.getId()) {
            case R.id.linearLayoutTargetSPMActivity_SelectWarmUp:
            case R.id.radTargetSPMActivity_SelectWarmUp:
                if(user != null && user.getZielSportTarget() != null) {
                   user.getZielSportTarget().setWarmUp(!user.getZielSportTarget().isWarmUp());
                }
                break;
            case R.id.linearLayoutTargetSPMActivity_SelectCoolDown:
            case R.id.radTargetSPMActivity_SelectCoolDown:
                if(user != null && user.getZielSportTarget() != null) {
                    user.getZielSportTarget().setCoolDown(!user.getZielSportTarget().isCoolDown());
                }
                break;
            case R.id.txtTargetSPMActivity_Time:
                // This picker limit subtracts both minute counts whether or not warm-up and
                // cool-down are enabled. Example: warm-up 5 and cool-down 10 give a maximum of 84.
                int max_time = 99 - user.getZielSportTarget().getWarmUpInMinuten() - user.getZielSportTarget().getCoolDownInMinuten();
                picker_time(user.getZielSportTarget().getTimeInMinute(),max_time,0);
                break;
            case R.id.txtTargetSPMActivity_SPM:
                // Ranges offered: SPM 1 to 999, tolerance 1 to 20, reaction 1 to 120.
                picker_int(0,user.getZielSportTarget().getSpm(),1,999);
                break;
            case R.id.txtTargetSPMActivity_Toleranz:
                picker_int(1,user.getZielSportTarget().getSpm_toleranz(),1,20);
                break;
            case R.id.txtTargetSPMActivity_Reaktion:
                picker_int(2,user.getZielSportTarget().getSpm_reaktion(),1,120);
                break;
            case R.id.txtTargetSPMActivity_WarmUp:
                // Warm-up and cool-down can each be set from 1 to 10 minutes.
                picker_time(user.getZielSportTarget().getWarmUpInMinuten(),10,1);
                break;
            case R.id.txtTargetSPMActivity_CoolDown:
                picker_time(user.getZielSportTarget().getCoolDownInMinuten(),10,2);
                break;
            case R.id.txtTargetSPMActivity_Max_Level:
                if(user == null || user.getHomeTrainer() == null) {return;}
                // The level can be picked from 1 up to the trainer's maximum; the trainer's
                // minimum level is only shown in the label text.
                picker_int(3, user.getZielSportTarget().getMax_level(),1,user.getHomeTrainer().getMaxLevel());
                break;
            case R.id.linearLayoutTargetSPMActivity_SelectDevice:
            case R.id.radTargetSPMActivity_SelectDevice:
                if(user == null || user.getZielSportTarget()  == null) {} else {
                    user.getZielSportTarget().setHeartrateDevice(HeartrateTyp.FitnessDevice);
                }
                break;
            case R.id.linearLayoutTargetSPMActivity_SelectBluetooth:
            case R.id.radTargetSPMActivity_SelectBluetooth:
                if(user == null || user.getZielSportTarget()  == null) {} else {
                    user.getZielSportTarget().setHeartrateDevice(HeartrateTyp.BTLE);
                }
                break;
            case R.id.linearLayoutTargetSPMActivity_SelectAnt:
            case R.id.radTargetSPMActivity_SelectAnt:
                if(user == null || user.getZielSportTarget()  == null) {} else {
                    user.getZielSportTarget().setHeartrateDevice(HeartrateTyp.ANT);
                }
                break;
            // exitActivity finishes this screen, so updateUI below is skipped.
            case R.id.btnTargetSPMActivity_Ok:
                exitActivity();
                return;
            default:
                break;
        }

        updateUI();
    }


}
