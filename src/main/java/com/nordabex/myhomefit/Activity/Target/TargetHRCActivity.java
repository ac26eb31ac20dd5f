/*
 * Lets the user set up a heart-rate-controlled training target before a sport session: duration,
 * target heart rate, tolerance, reaction time, optional warm-up and cool-down, maximum level and
 * heart-rate source. The user and device settings arrive as intent extras, or from saved state
 * after recreation, and onCreate then runs setupUI to wire the views and install the target.
 * onResume and every edit call updateUI, which copies the target into the views. Clicks either
 * change the target directly or open a number-picker dialog whose OK handler writes the value back
 * and re-renders. The OK button stores the target, adds warm-up and cool-down into the total time
 * and hands over to SportActivity.
 */
package com.nordabex.myhomefit.Activity.Target;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.Menu;
import android.view.MenuItem;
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
import smartdevelop.ir.eram.showcaseviewlib.listener.GuideListener;

public class TargetHRCActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Bundle keys used only for recreation; the intent extras written by activityStart use other
     * key strings, and onCreate reads whichever source applies.
     */
    private static final String                 KEY_USER                          = "KEY_USER";
    private static final String                 KEY_DEVICESETTINGS                = "KEY_DEVICESETTINGS";
    /**
     * Non-null only while a help hint is on screen; onDismiss clears it, and onBackPressed uses it
     * to dismiss the hint instead of leaving.
     */
    private GuideView                           mGuideView;
    private GuideView.Builder                   mGuideViewBuilder;
    private User                                user;
    private DeviceSettings                      deviceSettings;
    /**
     * Set only when onCreate restored from a Bundle, so setupUI keeps the already edited target
     * instead of building a new one.
     */
    private boolean                             restoredState;

    /**
     * Created on the first useHelp call and never cleared, so later onResume calls in the same
     * instance do not post the hint again.
     */
    Handler                                     mHelpHandler;
    private AppCompatRadioButton radTargetHRCActivity_SelectAnt, radTargetHRCActivity_SelectBluetooth, radTargetHRCActivity_SelectDevice;
    private AppCompatCheckBox radTargetHRCActivity_SelectWarmUp, radTargetHRCActivity_SelectCoolDown;
    private AppCompatTextView txtTargetHRCActivity_Time, txtTargetHRCActivity_HRC, txtTargetHRCActivity_Toleranz, txtTargetHRCActivity_Reaktion,
                              txtTargetHRCActivity_WarmUp, txtTargetHRCActivity_CoolDown, txtTargetHRCActivity_Max_Level, txtTargetHRCActivity_Max_Level_Text;
    private CardView          cardTargetHRCActivity_Max_Level;

    /**
     * Posted by useHelp with a 200 ms delay, so showHelp runs on the main thread shortly after
     * resume.
     */
    private Runnable mHelpRunnable = new Runnable() {
        @Override
        public void run() {
            showHelp();
        }
    };

    /**
     * Both objects travel as extras that onCreate reads back with getSerializableExtra, so the
     * callee works on its own deserialized copies.
     */
    public static void activityStart(AppCompatActivity activity, com.nordabex.myhomefit.Fields.User user, DeviceSettings deviceSettings)
    {
        MyLog.info("TargetHRCActivity");
        Intent intent = new Intent(activity, TargetHRCActivity.class);
        intent.putExtra("intent_user_info", user);
        intent.putExtra("intent_devicesettings_info", deviceSettings);
        activity.startActivity(intent);
    }

    /**
     * Must run after onCreate has filled user, because every visibility decision here and the
     * target setup read it.
     */
    private void setupUI()
    {
        LinearLayout warm_up_layout_select = findViewById(R.id.linearLayoutTargetHRCActivity_SelectWarmUp);
        warm_up_layout_select.setOnClickListener(this);

        LinearLayout cool_down_layout_select = findViewById(R.id.linearLayoutTargetHRCActivity_SelectCoolDown);
        cool_down_layout_select.setOnClickListener(this);

        radTargetHRCActivity_SelectWarmUp = findViewById(R.id.radTargetHRCActivity_SelectWarmUp);
        radTargetHRCActivity_SelectWarmUp.setOnClickListener(this);

        radTargetHRCActivity_SelectCoolDown = findViewById(R.id.radTargetHRCActivity_SelectCoolDown);
        radTargetHRCActivity_SelectCoolDown.setOnClickListener(this);

        txtTargetHRCActivity_Time = findViewById(R.id.txtTargetHRCActivity_Time);
        txtTargetHRCActivity_Time.setOnClickListener(this);

        txtTargetHRCActivity_HRC = findViewById(R.id.txtTargetHRCActivity_HRC);
        txtTargetHRCActivity_HRC.setOnClickListener(this);

        txtTargetHRCActivity_Toleranz = findViewById(R.id.txtTargetHRCActivity_Toleranz);
        txtTargetHRCActivity_Toleranz.setOnClickListener(this);

        txtTargetHRCActivity_Reaktion = findViewById(R.id.txtTargetHRCActivity_Reaktion);
        txtTargetHRCActivity_Reaktion.setOnClickListener(this);

        txtTargetHRCActivity_WarmUp = findViewById(R.id.txtTargetHRCActivity_WarmUp);
        txtTargetHRCActivity_WarmUp.setOnClickListener(this);

        txtTargetHRCActivity_CoolDown = findViewById(R.id.txtTargetHRCActivity_CoolDown);
        txtTargetHRCActivity_CoolDown.setOnClickListener(this);

        txtTargetHRCActivity_Max_Level = findViewById(R.id.txtTargetHRCActivity_Max_Level);
        txtTargetHRCActivity_Max_Level.setOnClickListener(this);

        txtTargetHRCActivity_Max_Level_Text = findViewById(R.id.txtTargetHRCActivity_Max_Level_Text);
        cardTargetHRCActivity_Max_Level     = findViewById(R.id.cardTargetHRCActivity_Max_Level);

        LinearLayout device_layout_select = findViewById(R.id.linearLayoutTargetHRCActivity_SelectDevice);
        device_layout_select.setOnClickListener(this);

        LinearLayout ant_layout_select = findViewById(R.id.linearLayoutTargetHRCActivity_SelectAnt);
        ant_layout_select.setOnClickListener(this);

        LinearLayout bluetooth_layout_select = findViewById(R.id.linearLayoutTargetHRCActivity_SelectBluetooth);
        bluetooth_layout_select.setOnClickListener(this);

        radTargetHRCActivity_SelectDevice = findViewById(R.id.radTargetHRCActivity_SelectDevice);
        radTargetHRCActivity_SelectDevice.setOnClickListener(this);

        radTargetHRCActivity_SelectAnt = findViewById(R.id.radTargetHRCActivity_SelectAnt);
        radTargetHRCActivity_SelectAnt.setOnClickListener(this);

        radTargetHRCActivity_SelectBluetooth = findViewById(R.id.radTargetHRCActivity_SelectBluetooth);
        radTargetHRCActivity_SelectBluetooth.setOnClickListener(this);

        // A Bluetooth sensor counts as configured only with a non-null, non-empty address, and an
        // ANT+ sensor only with a non-zero address; a missing one hides its row and checks the
        // device radio, although updateUI later resets all radios from the target.
        if(user != null) {
            if (user.getHeartrateBTLEDevice() == null ||
                    user.getHeartrateBTLEDevice().getDeviceAddress() == null ||
                    user.getHeartrateBTLEDevice().getDeviceAddress().equals("")) {
                bluetooth_layout_select.setVisibility(View.GONE);
                radTargetHRCActivity_SelectDevice.setChecked(true);
            }

            if (user.getHeartrateANTplusDevice() == null ||
                    user.getHeartrateANTplusDevice().getDeviceAddress() == 0) {
                ant_layout_select.setVisibility(View.GONE);
                radTargetHRCActivity_SelectDevice.setChecked(true);
            }
        }

        // The OK button takes onClick's early-return path into exitActivity.
        Button btnStart = findViewById(R.id.btnTargetHRCActivity_Ok);
        btnStart.setOnClickListener(this);

        // The program check is made on the target that exists before initialisation; without one
        // the screen shows an error toast and closes at once.
        if(user != null && user.getZielSportTarget() != null && user.getZielSportTarget().getProgram() != null) {
            if(cardTargetHRCActivity_Max_Level != null) {
                // The max-level card is hidden for the listed treadmill, rowing and cross-trainer
                // types and shown for every other trainer type, including when no trainer is set.
                if (user.getHomeTrainer() != null &&
                        (user.getHomeTrainer().getType() == HomeTrainerTyp.Laufband_FitShow ||
                         user.getHomeTrainer().getType() == HomeTrainerTyp.Laufband_SmartTreadmill ||
                         user.getHomeTrainer().getType() == HomeTrainerTyp.Laufband_eHealth ||
                         user.getHomeTrainer().getType() == HomeTrainerTyp.RowingMachine_FitnessDaten ||
                         user.getHomeTrainer().getType() == HomeTrainerTyp.CrossTrainer_FitnessDaten)) {
                    cardTargetHRCActivity_Max_Level.setVisibility(View.GONE);
                } else {
                    cardTargetHRCActivity_Max_Level.setVisibility(View.VISIBLE);
                }
            }

            // On a fresh start this replaces the current target with a fresh heart-rate target. If
            // initialisation returns null, the activity closes.
            if (!restoredState)
                user.setZielSportTarget(user.intiZielSportTarget(SportTargetMode.Target_Heartrate, user));
            // Guards the fresh-start path, where initialisation may have replaced a valid target
            // with null.
            if(user.getZielSportTarget() == null)
            {
                showToast(R.string.universaltext_error_ups);
                finish();
            }
        } else {
            showToast(R.string.universaltext_error_ups);
            finish();
        }
    }

    /**
     * Called after every edit, so the 99-minute limit on the sum is enforced here rather than in
     * the pickers. Any exception is logged and swallowed, leaving the fields set before it with
     * their new values.
     */
    private void updateUI() {
        try {
            if (user != null && user.getZielSportTarget() != null) {
                // Total of warm up, training time and cool down is limited to 99 minutes
                int temp_time = 99;

                if (user.getZielSportTarget().isWarmUp())
                    temp_time = temp_time - user.getZielSportTarget().getWarmUpInMinuten();

                if (user.getZielSportTarget().isCoolDown())
                    temp_time = temp_time - user.getZielSportTarget().getCoolDownInMinuten();

                // Only enabled phases count. Example: warm-up 10 and cool-down 5 both enabled
                // leave 84; a training time of 90 triggers the toast and is cut to 84. With both
                // disabled the limit is 99.
                if (temp_time < user.getZielSportTarget().getTimeInMinute()) {
                    showToast(R.string.universaltext_time_max_error);
                    user.getZielSportTarget().setTimeInMinute(temp_time);
                }

                txtTargetHRCActivity_Time.setText(String.valueOf(user.getZielSportTarget().getTimeInMinute()));
                txtTargetHRCActivity_HRC.setText(String.valueOf(user.getZielSportTarget().getHrc()));
                txtTargetHRCActivity_Toleranz.setText(String.valueOf(user.getZielSportTarget().getHrc_toleranz()));
                txtTargetHRCActivity_Reaktion.setText(String.valueOf(user.getZielSportTarget().getHrc_reaktion()));
                // The label shows the trainer's range as "min-max" inside the localized format;
                // without a trainer the previous text stays.
                if (user.getHomeTrainer() != null)
                    txtTargetHRCActivity_Max_Level_Text.setText(String.format(getString(R.string.activity_target_max_level), (String.valueOf(user.getHomeTrainer().getMinLevel()) + "-" + String.valueOf(user.getHomeTrainer().getMaxLevel()))));
                txtTargetHRCActivity_Max_Level.setText(String.valueOf(user.getZielSportTarget().getMax_level()));

                // The BTLE, ANT and device buttons are set from the target here.
                radTargetHRCActivity_SelectDevice.setChecked(user.getZielSportTarget().getHeartrateDevice() == HeartrateTyp.FitnessDevice);
                // Each radio is set on its own, so exactly one is checked for the three known
                // types and none if the target holds any other value.
                if (user.getZielSportTarget().getHeartrateDevice() == HeartrateTyp.BTLE)
                    radTargetHRCActivity_SelectBluetooth.setChecked(true);
                else
                    radTargetHRCActivity_SelectBluetooth.setChecked(false);

                if (user.getZielSportTarget().getHeartrateDevice() == HeartrateTyp.ANT)
                    radTargetHRCActivity_SelectAnt.setChecked(true);
                else
                    radTargetHRCActivity_SelectAnt.setChecked(false);

                radTargetHRCActivity_SelectWarmUp.setChecked(user.getZielSportTarget().isWarmUp());
                radTargetHRCActivity_SelectCoolDown.setChecked(user.getZielSportTarget().isCoolDown());

                txtTargetHRCActivity_WarmUp.setText(String.valueOf(user.getZielSportTarget().getWarmUpInMinuten()));
                txtTargetHRCActivity_CoolDown.setText(String.valueOf(user.getZielSportTarget().getCoolDownInMinuten()));

            }
        } catch (Exception e) {
            MyLog.error(e.getMessage());
        }
    }

    /**
     * Each of the three result handlers writes one field and then calls updateUI, which may still
     * shorten the training time to fit the 99-minute total.
     */
    private void picker_time_result(int dauer) {
        if(user != null && user.getZielSportTarget() != null) {
            user.getZielSportTarget().setTimeInMinute(dauer);
        }
        updateUI();
    }

    private void picker_warmup_result(int dauer) {
        if(user != null && user.getZielSportTarget() != null) {
            user.getZielSportTarget().setWarmUpInMinuten(dauer);
        }
        updateUI();
    }

    private void picker_cooldown_result(int dauer) {
        if(user != null && user.getZielSportTarget() != null) {
            user.getZielSportTarget().setCoolDownInMinuten(dauer);
        }
        updateUI();
    }

    /**
     * Shared duration dialog; typ 0 routes the value to training time, 1 to warm-up, 2 to
     * cool-down, and any other value is ignored. Cancel leaves the target unchanged.
     */
    private void picker_time(int value_fix, int max_int_picker, final int typ) {
        final AlertDialog.Builder alert = new AlertDialog.Builder(this);
        View dialogview = getLayoutInflater().inflate(R.layout.dialog_numberpicker_1, null);
        final NumberPicker first_picker = dialogview.findViewById(R.id.numberpicker_1_picker_1);
        AppCompatTextView title = dialogview.findViewById(R.id.numberpicker_1_title);
        AppCompatTextView einheit = dialogview.findViewById(R.id.numberpicker_1_einheit);

        alert.setView(dialogview)
                .setPositiveButton(R.string.universaltext_ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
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
                })
                .setNegativeButton(R.string.universaltext_abbruch, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                    }
                });
        title.setText(R.string.targetextraactivity_picker_dauer_title);
        einheit.setText(R.string.universaltext_min);

        // The range is set before the value so setValue is checked against the new bounds. The
        // smallest maximum passed in is 10 for warm-up and cool-down, and 79 for time when both
        // stay within their 1..10 picker ranges.
        first_picker.setMinValue(1);
        first_picker.setMaxValue(max_int_picker);
        first_picker.setValue(value_fix);

        alert.show();
    }

    /**
     * Maps typ 1 to tolerance, 2 to reaction, 3 to maximum level, and 0 or any unknown typ to the
     * target heart rate.
     */
    private void picker_int_result(final int typ, int value_result)
    {
        if(user != null && user.getZielSportTarget() != null) {
            switch (typ) {
                case 1:
                    user.getZielSportTarget().setHrc_toleranz(value_result);
                    break;
                case 2:
                    user.getZielSportTarget().setHrc_reaktion(value_result);
                    break;
                case 3:
                    user.getZielSportTarget().setMax_level(value_result);
                    break;
                case 0:
                default:
                    user.getZielSportTarget().setHrc(value_result);
                    break;
            }
        }
        updateUI();
    }

    /**
     * Generic integer dialog; typ picks the title and unit (3 level without unit, 2 seconds,
     * otherwise bpm) and the same typ is passed to picker_int_result on OK.
     */
    private void picker_int(final int typ, int value_fix, int min_int_picker, int max_int_picker) {
        final AlertDialog.Builder alert = new AlertDialog.Builder(this);
        View dialogview = getLayoutInflater().inflate(R.layout.dialog_numberpicker_1, null);
        final NumberPicker first_picker = dialogview.findViewById(R.id.numberpicker_1_picker_1);
        AppCompatTextView title = dialogview.findViewById(R.id.numberpicker_1_title);
        AppCompatTextView einheit = dialogview.findViewById(R.id.numberpicker_1_einheit);

        alert.setView(dialogview)
                .setPositiveButton(R.string.universaltext_ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        MyLog.info("picker_int" + typ + " : " + first_picker.getValue());

                        picker_int_result(typ, first_picker.getValue());
                    }
                })
                .setNegativeButton(R.string.universaltext_abbruch, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                    }
                });

        switch (typ)
        {
            case 3:
                title.setText(R.string.targetextraactivity_picker_level_title);
                einheit.setText("");
                break;
            case 2:
                title.setText(R.string.targetextraactivity_picker_dauer_title);
                einheit.setText(R.string.universaltext_s);
                break;
            case 1:
            case 0:
            default:
                title.setText(R.string.targetextraactivity_picker_hrc_title);
                einheit.setText(R.string.universaltext_bpm);
                break;
        }

        // Range first, then value, for the same reason as in picker_time.
        first_picker.setMinValue(min_int_picker);
        first_picker.setMaxValue(max_int_picker);
        first_picker.setValue(value_fix);

        alert.show();
    }

    /**
     * Persists the target and starts SportActivity, closing this screen so back navigation does
     * not return here.
     */
    private void exitActivity()
    {
        MyLog.info("");

        if(user == null || user.getZielSportTarget() == null) {
            MyLog.error("user == null || user.getZielSportTarget() == null");
            finish();
            return;
        }

        // The database write happens before warm-up and cool-down are added, so the stored time is
        // the pure training time.
        Database_Allgemein db_a = new Database_Allgemein(TargetHRCActivity.this);
        db_a.updateData_UserTarget(user, false);

        // Example: training 30, warm-up 10 enabled, cool-down 5 disabled gives 40 minutes in the
        // target passed to SportActivity, while 30 was stored.
        int temp = user.getZielSportTarget().getTimeInMinute();
        if (user.getZielSportTarget().isWarmUp())
            temp = temp + user.getZielSportTarget().getWarmUpInMinuten();
        if (user.getZielSportTarget().isCoolDown())
            temp = temp + user.getZielSportTarget().getCoolDownInMinuten();
        user.getZielSportTarget().setTimeInMinute(temp);
        user.getZielSportTarget().setMapType(0);

        SportActivity.activityStart(this, user, deviceSettings);
        finish();
    }

    /**
     * Shows the hint only if the warm-up/cool-down row exists and is visible. Dismissing it
     * anywhere sets pref_key_help_3, which stops onResume from scheduling it again, and clears
     * mGuideView so back works normally.
     */
    private void showHelp()
    {
        LinearLayout help = findViewById(R.id.linearLayoutTargetHRCActivity_SelectWarmUp_CoolDown);

        if (help != null && help.getVisibility() == View.VISIBLE) {
            mGuideViewBuilder = new GuideView.Builder(this)
                    .setTitle(getString(R.string.helptext_title_1))
                    .setContentText(getString(R.string.helptext_message_3))
                    .setGravity(smartdevelop.ir.eram.showcaseviewlib.config.Gravity.auto)
                    .setDismissType(DismissType.anywhere)
                    .setTargetView(help)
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
     * Public entry that schedules showHelp once per activity instance.
     */
    public void useHelp()
    {
        if(mHelpHandler == null)
        {
            mHelpHandler = new Handler();
            mHelpHandler.postDelayed(mHelpRunnable, 200);
        }
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_target_hrc;
    }

    @Override
    protected int getToolbarTitleId() {
        return R.string.targetextraactivity_title;
    }

    /**
     * Saved state takes priority over the intent, and only that path sets restoredState; with
     * neither source, user stays null and setupUI shows the error and finishes.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (savedInstanceState != null) {
            user = (User)savedInstanceState.getSerializable(KEY_USER);
            restoredState = true;
            deviceSettings = (DeviceSettings)savedInstanceState.getSerializable(KEY_DEVICESETTINGS);
        } else {
            Intent    intent        = getIntent();
            if (intent != null) {
                MyLog.info("User/Program empfangen");
                user = (User) intent.getSerializableExtra("intent_user_info");
                deviceSettings = (DeviceSettings) intent.getSerializableExtra("intent_devicesettings_info");
            }
        }

        setupUI();
    }

    /**
     * Stores the edited user so changes made on this screen survive recreation and are not
     * overwritten by a fresh target.
     */
    @Override
    protected void onSaveInstanceState(Bundle savedInstanceState) {
        savedInstanceState.putSerializable(KEY_USER, user);
        savedInstanceState.putSerializable(KEY_DEVICESETTINGS, deviceSettings);
        super.onSaveInstanceState(savedInstanceState);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.activity_target, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Only the wiki-help item is handled here; every other item goes to the base class.
        int id = item.getItemId();

        if (id == R.id.menu_wiki_help) {
            openWebURL_WikiHelp("https://docs.example/myhomefit/wiki/Benutzer%20Verwaltung");
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Re-renders on each resume, so the views always match the current target, and then offers the
     * one-time hint while the preference is unset.
     */
    @Override
    protected void onResume() {
        super.onResume();

        updateUI();

        if(!sharedPref.getBoolean("pref_key_help_3", false))
            useHelp();
    }

    /**
     * A back press while the hint is showing only dismisses the hint; the next one leaves the
     * screen.
     */
    @Override
    public void onBackPressed() {
        MyLog.info("");
        if (mGuideView != null) {
            MyLog.info("Dismiss Hint");
            mGuideView.dismiss();
        } else
            super.onBackPressed();
    }

    @Override
    public void onClick(View view) {
        // Every click falls through to updateUI() at the end, except the max-level and OK cases,
        // which return early.
        switch (view.getId())
        {
            // Row and checkbox share the toggle, so a tap on either flips warm-up or cool-down,
            // and updateUI then re-syncs the checkbox and may shorten the time.
            case R.id.linearLayoutTargetHRCActivity_SelectCoolDown:
            case R.id.radTargetHRCActivity_SelectCoolDown:
                if(user != null && user.getZielSportTarget() != null) {
                    user.getZielSportTarget().setCoolDown(!user.getZielSportTarget().isCoolDown());
                }
                break;

            case R.id.linearLayoutTargetHRCActivity_SelectWarmUp:
            case R.id.radTargetHRCActivity_SelectWarmUp:
                if(user != null && user.getZielSportTarget() != null) {
                    user.getZielSportTarget().setWarmUp(!user.getZielSportTarget().isWarmUp());
                }
                break;

            case R.id.txtTargetHRCActivity_Time:
                // This limit subtracts warm-up and cool-down whether or not they are enabled.
                // Example: warm-up 10 and cool-down 5 both disabled give a picker maximum of 84,
                // although updateUI would accept up to 99.
                int temp = 99 - user.getZielSportTarget().getWarmUpInMinuten() - user.getZielSportTarget().getCoolDownInMinuten();
                picker_time(user.getZielSportTarget().getTimeInMinute(), temp, 0);
                break;

            case R.id.txtTargetHRCActivity_HRC:
                // Target heart rate 1..999 bpm, tolerance 1..20 bpm, reaction 1..120 s, warm-up
                // and cool-down 1..10 min.
                picker_int(0, user.getZielSportTarget().getHrc(), 1, 999);
                break;

            case R.id.txtTargetHRCActivity_Toleranz:
                picker_int(1, user.getZielSportTarget().getHrc_toleranz(), 1, 20);
                break;

            case R.id.txtTargetHRCActivity_Reaktion:
                picker_int(2, user.getZielSportTarget().getHrc_reaktion(), 1, 120);
                break;

            case R.id.txtTargetHRCActivity_WarmUp:
                picker_time(user.getZielSportTarget().getWarmUpInMinuten(), 10, 1);
                break;

            case R.id.txtTargetHRCActivity_CoolDown:
                picker_time(user.getZielSportTarget().getCoolDownInMinuten(), 10, 2);
                break;

            case R.id.txtTargetHRCActivity_Max_Level:
                // Without a home trainer there is no upper level, so the click returns without
                // opening a picker or re-rendering.
                if (user == null || user.getHomeTrainer() == null)
                    return;
                picker_int(3, user.getZielSportTarget().getMax_level(), 1, user.getHomeTrainer().getMaxLevel());
                break;

            // Each source row and its radio only set the target's device; the updateUI call after
            // the switch then checks that radio and unchecks the other two.
            case R.id.linearLayoutTargetHRCActivity_SelectBluetooth:
            case R.id.radTargetHRCActivity_SelectBluetooth:
                if(user != null && user.getZielSportTarget() != null) {
                    user.getZielSportTarget().setHeartrateDevice(HeartrateTyp.BTLE);
                }
                break;

            case R.id.linearLayoutTargetHRCActivity_SelectAnt:
            case R.id.radTargetHRCActivity_SelectAnt:
                if(user != null && user.getZielSportTarget() != null) {
                    user.getZielSportTarget().setHeartrateDevice(HeartrateTyp.ANT);
                }
                break;

            case R.id.linearLayoutTargetHRCActivity_SelectDevice:
            case R.id.radTargetHRCActivity_SelectDevice:
                if(user != null && user.getZielSportTarget() != null) {
                    user.getZielSportTarget().setHeartrateDevice(HeartrateTyp.FitnessDevice);
                }
                break;

            case R.id.btnTargetHRCActivity_Ok:
                exitActivity();
                return;
        }
        updateUI();
    }
}
