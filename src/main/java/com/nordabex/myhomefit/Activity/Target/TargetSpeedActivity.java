/*
 * Android screen where the user sets up a speed-target workout before the session starts:
 * duration, target speed, tolerance, reaction time, an optional level cap, warm-up, cool-down and
 * the heart-rate source. onCreate loads the User and DeviceSettings, either from saved state or
 * from the launching Intent, and setupUI binds the views and prepares the target object returned
 * by user.getZielSportTarget(). Each click or number-picker dialog changes that shared target and
 * then calls updateUI, which redraws every field from it. The OK button saves the target, adds
 * warm-up and cool-down to the total time and hands off to SportActivity. A one-time help overlay
 * is scheduled from onResume until it has been dismissed once.
 */
package com.nordabex.myhomefit.Activity.Target;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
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
 * Implements OnClickListener itself, so one onClick switch on the view id handles every clickable
 * row, text field, check box, radio button and the OK button.
 */
public class TargetSpeedActivity extends BaseActivity implements View.OnClickListener {

  // Bundle KEYs
  private static final String KEY_USER = "KEY_USER";
  /**
   * Bundle keys used only for saving and restoring instance state; the launch Intent uses the
   * separate extra names written in activityStart.
   */
  private static final String KEY_DEVICESETTINGS = "KEY_DEVICESETTINGS";

  // Alle Daten
  private User user;
  private DeviceSettings deviceSettings;
  /**
   * True only when onCreate restored from a saved Bundle; setupUI then keeps the restored target
   * instead of re-initialising it, so edits survive recreation.
   */
  private boolean restoredState;

  // Start/Stopp Türe
  private AppCompatTextView txtTargetSpeedActivity_WarmUp;
  private AppCompatTextView txtTargetSpeedActivity_CoolDown;
  private AppCompatCheckBox radTargetSpeedActivity_SelectWarmUp;
  private AppCompatCheckBox radTargetSpeedActivity_SelectCoolDown;
  // Steuerung
  Handler mHelpHandler;
  private AppCompatRadioButton radTargetSpeedActivity_SelectAnt;
  private AppCompatRadioButton radTargetSpeedActivity_SelectBluetooth;
  private AppCompatRadioButton radTargetSpeedActivity_SelectDevice;
  // Zeit
  private AppCompatTextView txtTargetSpeedActivity_Time;
  // Speed
  private AppCompatTextView txtTargetSpeedActivity_Speed;
  // Toleranz
  private AppCompatTextView txtTargetSpeedActivity_Toleranz;
  // Reaktion
  private AppCompatTextView txtTargetSpeedActivity_Reaktion;
  // Allgemein
  private AppCompatTextView txtTargetSpeedActivity_Max_Level;
  private AppCompatTextView txtTargetSpeedActivity_Max_Level_Text;
  private CardView cardTargetSpeedActivity_Max_Level;
  // Hilfe
  private GuideView mGuideView;
  private GuideView.Builder mGuideViewBuilder;
  /**
   * Posted with a delay by useHelp, so the help overlay is built after onResume has returned.
   */
  private Runnable mHelpRunnable = new Runnable() {
    @Override
    public void run() {
      showHelp();
    }
  };

  /**
   * Hiermit wird die Activity gestartet
   */
  public static void activityStart(AppCompatActivity context, User user, DeviceSettings deviceSettings) {
    MyLog.info("TargetSpeedActivity");
    // These extra names must match the ones read back in onCreate, or both objects arrive as null.
    Intent myIntent = new Intent(context, TargetSpeedActivity.class);
    myIntent.putExtra("intent_user_info", user);
    myIntent.putExtra("intent_devicesettings_info", deviceSettings);
    context.startActivity(myIntent);
  }

  /**
   * set up the UI
   */
  private void setupUI() {
    // Start/Stopp
    LinearLayout linearLayoutTargetSpeedActivity_SelectWarmUp = (LinearLayout) findViewById(R.id.linearLayoutTargetSpeedActivity_SelectWarmUp);
    // Each row and the check box or radio button inside it get the same listener, and onClick
    // treats both ids the same way.
    linearLayoutTargetSpeedActivity_SelectWarmUp.setOnClickListener(this);
    LinearLayout linearLayoutTargetSpeedActivity_SelectCoolDown = (LinearLayout) findViewById(R.id.linearLayoutTargetSpeedActivity_SelectCoolDown);
    linearLayoutTargetSpeedActivity_SelectCoolDown.setOnClickListener(this);
    radTargetSpeedActivity_SelectWarmUp = (AppCompatCheckBox) findViewById(R.id.radTargetSpeedActivity_SelectWarmUp);
    radTargetSpeedActivity_SelectWarmUp.setOnClickListener(this);
    radTargetSpeedActivity_SelectCoolDown = (AppCompatCheckBox) findViewById(R.id.radTargetSpeedActivity_SelectCoolDown);
    radTargetSpeedActivity_SelectCoolDown.setOnClickListener(this);

    // Zeit
    txtTargetSpeedActivity_Time = (AppCompatTextView) findViewById(R.id.txtTargetSpeedActivity_Time);
    txtTargetSpeedActivity_Time.setOnClickListener(this);

    // Speed
    txtTargetSpeedActivity_Speed = (AppCompatTextView) findViewById(R.id.txtTargetSpeedActivity_Speed);
    txtTargetSpeedActivity_Speed.setOnClickListener(this);

    // Toleranz
    txtTargetSpeedActivity_Toleranz = (AppCompatTextView) findViewById(R.id.txtTargetSpeedActivity_Toleranz);
    txtTargetSpeedActivity_Toleranz.setOnClickListener(this);

    // Reaktion
    txtTargetSpeedActivity_Reaktion = (AppCompatTextView) findViewById(R.id.txtTargetSpeedActivity_Reaktion);
    txtTargetSpeedActivity_Reaktion.setOnClickListener(this);

    // WarmUp
    txtTargetSpeedActivity_WarmUp = (AppCompatTextView) findViewById(R.id.txtTargetSpeedActivity_WarmUp);
    txtTargetSpeedActivity_WarmUp.setOnClickListener(this);

    // CoolDown
    txtTargetSpeedActivity_CoolDown = (AppCompatTextView) findViewById(R.id.txtTargetSpeedActivity_CoolDown);
    txtTargetSpeedActivity_CoolDown.setOnClickListener(this);

    // Max Level, auf das hier eingeschränkt werden kann
    txtTargetSpeedActivity_Max_Level = (AppCompatTextView) findViewById(R.id.txtTargetSpeedActivity_Max_Level);
    txtTargetSpeedActivity_Max_Level.setOnClickListener(this);
    // Max Level Text
    txtTargetSpeedActivity_Max_Level_Text = (AppCompatTextView) findViewById(R.id.txtTargetSpeedActivity_Max_Level_Text);
    // Max Level Karte
    cardTargetSpeedActivity_Max_Level = (CardView) findViewById(R.id.cardTargetSpeedActivity_Max_Level);


    // geräte auswahl
    LinearLayout linearLayoutTargetSpeedActivity_SelectDevice = (LinearLayout) findViewById(R.id.linearLayoutTargetSpeedActivity_SelectDevice);
    linearLayoutTargetSpeedActivity_SelectDevice.setOnClickListener(this);
    LinearLayout linearLayoutTargetSpeedActivity_SelectAnt = (LinearLayout) findViewById(R.id.linearLayoutTargetSpeedActivity_SelectAnt);
    linearLayoutTargetSpeedActivity_SelectAnt.setOnClickListener(this);
    LinearLayout linearLayoutTargetSpeedActivity_SelectBluetooth = (LinearLayout) findViewById(R.id.linearLayoutTargetSpeedActivity_SelectBluetooth);
    linearLayoutTargetSpeedActivity_SelectBluetooth.setOnClickListener(this);

    radTargetSpeedActivity_SelectDevice = (AppCompatRadioButton) findViewById(R.id.radTargetSpeedActivity_SelectDevice);
    radTargetSpeedActivity_SelectDevice.setOnClickListener(this);
    radTargetSpeedActivity_SelectAnt = (AppCompatRadioButton) findViewById(R.id.radTargetSpeedActivity_SelectAnt);
    radTargetSpeedActivity_SelectAnt.setOnClickListener(this);
    radTargetSpeedActivity_SelectBluetooth = (AppCompatRadioButton) findViewById(R.id.radTargetSpeedActivity_SelectBluetooth);
    radTargetSpeedActivity_SelectBluetooth.setOnClickListener(this);


    // Hides the Bluetooth row when the user has no BLE heart-rate device address, and the ANT row
    // when the ANT device address is 0; in either case the built-in device radio is pre-checked,
    // though updateUI later sets all three radios from the target.
    if (user != null) {
      // Checken ob das Gerät vorhanden ist
      if (user.getHeartrateBTLEDevice() == null || user.getHeartrateBTLEDevice().getDeviceAddress() == null || user.getHeartrateBTLEDevice().getDeviceAddress().equals("")) {
        linearLayoutTargetSpeedActivity_SelectBluetooth.setVisibility(View.GONE);
        radTargetSpeedActivity_SelectDevice.setChecked(true);
      }
      if (user.getHeartrateANTplusDevice() == null || user.getHeartrateANTplusDevice().getDeviceAddress() == 0) {
        linearLayoutTargetSpeedActivity_SelectAnt.setVisibility(View.GONE);
        radTargetSpeedActivity_SelectDevice.setChecked(true);
      }
    }

    // Speichern
    Button btnTargetSpeedActivity_Ok = (Button) findViewById(R.id.btnTargetSpeedActivity_Ok);
    btnTargetSpeedActivity_Ok.setOnClickListener(this);

    // Without a user, a target or a program the screen cannot work, so it shows an error toast and
    // closes.
    if (user == null || user.getZielSportTarget() == null || user.getZielSportTarget().getProgram() == null) {
      showToast(R.string.universaltext_error_ups);
      finish();
    } else {
      // The level-cap card is hidden for the listed treadmill, rowing and cross-trainer types, and
      // also when the trainer reports both max level and max incline as 0. With no home trainer at
      // all the condition is false, so the card stays visible.
      if (cardTargetSpeedActivity_Max_Level != null) {
        // Max Level nur bei manuelle Steuerung wählbar
        if ((user.getHomeTrainer() != null) &&
            (user.getHomeTrainer().getType() == HomeTrainerTyp.Laufband_FitShow ||
                user.getHomeTrainer().getType() == HomeTrainerTyp.Laufband_SmartTreadmill ||
                user.getHomeTrainer().getType() == HomeTrainerTyp.Laufband_eHealth ||
                user.getHomeTrainer().getType() == HomeTrainerTyp.RowingMachine_FitnessDaten ||
                user.getHomeTrainer().getType() == HomeTrainerTyp.CrossTrainer_FitnessDaten ||
                (user.getHomeTrainer().getMaxLevel() == 0 && user.getHomeTrainer().getMaxIncline() == 0))) {
          cardTargetSpeedActivity_Max_Level.setVisibility(View.GONE);
        } else {
          cardTargetSpeedActivity_Max_Level.setVisibility(View.VISIBLE);
        }
      }

      // Grundeinstellungen setzen
      if (!restoredState)
        user.setZielSportTarget(user.intiZielSportTarget(SportTargetMode.Target_Speed, user));
      // intiZielSportTarget may return null; in that case the screen closes with the same error
      // toast.
      if (user.getZielSportTarget() == null) {
        showToast(R.string.universaltext_error_ups);
        finish();
      }
    }
  }

  /**
   * Layout aus XML laden
   *
   * @return int
   */
  @Override
  protected int getLayoutId() {
    return R.layout.activity_target_speed;
  }

  /**
   * ToolbarTitle laden
   *
   * @return int
   */
  @Override
  protected int getToolbarTitleId() {
    return R.string.targetextraactivity_title;
  }

  /**
   * update the UI
   */
  private void updateUI() {
    // Any exception while filling the views is only logged, so a partly updated screen is
    // possible.
    try {
      if (user != null && user.getZielSportTarget() != null) {
        // The training time plus any enabled warm-up and cool-down may not exceed 99 minutes.
        // Example: warm-up 5 and cool-down 10 both enabled give max_time 84, so a stored time of
        // 90 is clamped to 84 and a toast is shown.
        int max_time = 99;
        // Trainingszeit + WarmUp + CoolDown darf nicht mehr als 99 Minuten sein.
        if (user.getZielSportTarget().isWarmUp()) {
          max_time -= user.getZielSportTarget().getWarmUpInMinuten();
        }
        if (user.getZielSportTarget().isCoolDown()) {
          max_time -= user.getZielSportTarget().getCoolDownInMinuten();
        }

        if (max_time < user.getZielSportTarget().getTimeInMinute()) {
          showToast(R.string.universaltext_time_max_error);
          // This clamp is applied on every redraw, so enabling warm-up or cool-down after choosing
          // a long time also shortens the time.
          user.getZielSportTarget().setTimeInMinute(max_time);
        }

        txtTargetSpeedActivity_Time.setText(String.valueOf(user.getZielSportTarget().getTimeInMinute()));

        // Speed
        txtTargetSpeedActivity_Speed.setText(String.valueOf(this.user.getZielSportTarget().getSpeed() / 10));

        // Toleranz
        txtTargetSpeedActivity_Toleranz.setText(String.valueOf(this.user.getZielSportTarget().getSpeed_toleranz() / 10));

        // Reaktion
        txtTargetSpeedActivity_Reaktion.setText(String.valueOf(this.user.getZielSportTarget().getSpeed_reaktion()));

        // Max Level Text
        if (user.getHomeTrainer() != null) {
          // Shows the trainer's allowed range, e.g. min 1 and max 16 fill the format string with
          // "1-16".
          txtTargetSpeedActivity_Max_Level_Text.setText(String.format(getString(R.string.activity_target_max_level), String.valueOf(user.getHomeTrainer().getMinLevel()) + "-" + String.valueOf(user.getHomeTrainer().getMaxLevel())));
        }
        // Max Level
        txtTargetSpeedActivity_Max_Level.setText(String.valueOf(user.getZielSportTarget().getMax_level()));

        // Herzfrequenz Aufnahmegerät
        if (user.getZielSportTarget().getHeartrateDevice() == HeartrateTyp.BTLE) {
          radTargetSpeedActivity_SelectBluetooth.setChecked(true);
        } else {
          radTargetSpeedActivity_SelectBluetooth.setChecked(false);
        }
        if (user.getZielSportTarget().getHeartrateDevice() == HeartrateTyp.ANT) {
          radTargetSpeedActivity_SelectAnt.setChecked(true);
        } else {
          radTargetSpeedActivity_SelectAnt.setChecked(false);
        }
        radTargetSpeedActivity_SelectDevice.setChecked(user.getZielSportTarget().getHeartrateDevice() != HeartrateTyp.BTLE && user.getZielSportTarget().getHeartrateDevice() != HeartrateTyp.ANT);

        // Start/Stopp Türe
        radTargetSpeedActivity_SelectWarmUp.setChecked(user.getZielSportTarget().isWarmUp());
        radTargetSpeedActivity_SelectCoolDown.setChecked(user.getZielSportTarget().isCoolDown());
        txtTargetSpeedActivity_WarmUp.setText(String.valueOf(user.getZielSportTarget().getWarmUpInMinuten()));
        txtTargetSpeedActivity_CoolDown.setText(String.valueOf(user.getZielSportTarget().getCoolDownInMinuten()));
      }
    } catch (Exception e) {
      MyLog.error(e.getMessage());
    }
  }

  /**
   * Stores the picked duration; the following updateUI may still clamp it against the 99-minute
   * limit.
   */
  private void picker_time_result(int neu_wert) {
    if (user != null && user.getZielSportTarget() != null) {
      user.getZielSportTarget().setTimeInMinute(neu_wert);
    }
    updateUI();
  }

  /**
   * A changed warm-up length can shrink the training time through the clamp in updateUI.
   */
  private void picker_warmup_result(int neu_wert) {
    if (user != null && user.getZielSportTarget() != null) {
      user.getZielSportTarget().setWarmUpInMinuten(neu_wert);
    }
    updateUI();
  }

  private void picker_cooldown_result(int neu_wert) {
    if (user != null && user.getZielSportTarget() != null) {
      user.getZielSportTarget().setCoolDownInMinuten(neu_wert);
    }
    updateUI();
  }

  /**
   * Shared minute picker. typ 0 writes the training time, 1 the warm-up and 2 the cool-down; any
   * other typ closes the dialog without a change. The minimum is fixed at 1 and the title is
   * always the duration title.
   */
  private void picker_time(int wert, int wert_max_selection, final int typ) {
    AlertDialog.Builder builder_time = new AlertDialog.Builder(this);
    View numeberpicker_view = getLayoutInflater().inflate(R.layout.dialog_numberpicker_1, (ViewGroup) null);
    final NumberPicker first_picker = (NumberPicker) numeberpicker_view.findViewById(R.id.numberpicker_1_picker_1);
    AppCompatTextView dialog_title = (AppCompatTextView) numeberpicker_view.findViewById(R.id.numberpicker_1_title);
    AppCompatTextView dialog_einheit = (AppCompatTextView) numeberpicker_view.findViewById(R.id.numberpicker_1_einheit);
    builder_time.setView(numeberpicker_view).setPositiveButton(R.string.universaltext_ok, new DialogInterface.OnClickListener() {
      @Override
      public void onClick(DialogInterface dialog, int which) {
        MyLog.info("Dauer: " + first_picker.getValue());
        // Values are applied only on OK; Cancel has an empty handler and leaves the target
        // untouched.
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
    }).setNegativeButton(R.string.universaltext_abbruch, new DialogInterface.OnClickListener() {
      public void onClick(DialogInterface dialog, int id) {

      }
    });

    // ersetzen der Texte
    dialog_title.setText(R.string.targetextraactivity_picker_dauer_title);
    dialog_einheit.setText(R.string.universaltext_min);
    first_picker.setMinValue(1);
    // The range is set before setValue, so the current value is placed against the new bounds.
    first_picker.setMaxValue(wert_max_selection);

    // Werte setzen
    first_picker.setValue(wert);
    builder_time.show();
  }

  /**
   * typ 1 stores the tolerance times 10, typ 2 the reaction time as picked, typ 3 the level cap as
   * picked, and every other typ, including 0, the speed times 10. Example: speed 12 is stored as
   * 120, and updateUI shows 120/10 = 12 again.
   */
  private void picker_int_result(int typ, int wert) {
    if (user != null && user.getZielSportTarget() != null) {
      switch (typ) {
        case 1:
          user.getZielSportTarget().setSpeed_toleranz(wert * 10);
          break;
        case 2:
          user.getZielSportTarget().setSpeed_reaktion(wert);
          break;
        case 3:
          user.getZielSportTarget().setMax_level(wert);
          break;
        default:
          user.getZielSportTarget().setSpeed(wert * 10);
          break;
      }
    }
    updateUI();
  }

  /**
   * Generic integer picker. The caller passes the current value and the allowed range, and typ
   * selects both the title and unit shown and the field picker_int_result writes on OK.
   */
  private void picker_int(final int typ, int wert, int wert_min_selection, int wert_max_selection) {
    AlertDialog.Builder builder_speed = new AlertDialog.Builder(this);
    View numeberpicker_view = getLayoutInflater().inflate(R.layout.dialog_numberpicker_1, (ViewGroup) null);
    final NumberPicker first_picker = (NumberPicker) numeberpicker_view.findViewById(R.id.numberpicker_1_picker_1);
    AppCompatTextView dialog_title = (AppCompatTextView) numeberpicker_view.findViewById(R.id.numberpicker_1_title);
    AppCompatTextView dialog_einheit = (AppCompatTextView) numeberpicker_view.findViewById(R.id.numberpicker_1_einheit);
    builder_speed.setView(numeberpicker_view).setPositiveButton(R.string.universaltext_ok, new DialogInterface.OnClickListener() {
      @Override
      public void onClick(DialogInterface dialog, int which) {
        MyLog.info("picker_int" + typ + " : " + first_picker.getValue());
        picker_int_result(typ, first_picker.getValue());
      }
    }).setNegativeButton(R.string.universaltext_abbruch, new DialogInterface.OnClickListener() {
      public void onClick(DialogInterface dialog, int id) {

      }
    });

    // ersetzen der Texte
    switch (typ) {
      case 1:
        dialog_title.setText(R.string.targetextraactivity_picker_speed_title);
        dialog_einheit.setText(R.string.universaltext_kmh);
        break;
      case 2:
        dialog_title.setText(R.string.targetextraactivity_picker_dauer_title);
        dialog_einheit.setText(R.string.universaltext_s);
        break;
      case 3:
        dialog_title.setText(R.string.targetextraactivity_picker_level_title);
        dialog_einheit.setText("");
        break;
      default:
        dialog_title.setText(R.string.targetextraactivity_picker_speed_title);
        dialog_einheit.setText(R.string.universaltext_kmh);
        break;
    }

    // Bereich setzen
    first_picker.setMinValue(wert_min_selection);
    first_picker.setMaxValue(wert_max_selection);

    // Werte setzen
    first_picker.setValue(wert);
    builder_speed.show();
  }

  /**
   * Runs only from the OK button. Without a target it logs an error and just closes.
   */
  private void exitActivity() {
    MyLog.info("");
    if (user == null || user.getZielSportTarget() == null) {
      MyLog.error("user == null || user.getZielSportTarget() == null");
      finish();
      return;
    }

    // da sich die Daten geändert haben diese hier speichern.
    new Database_Allgemein(this).updateData_UserTarget(user, false);

    // WarmUp und CoolDown zur Trainingszeit addieren
    int zusatz_time = user.getZielSportTarget().getTimeInMinute();
    if (user.getZielSportTarget().isWarmUp()) {
      zusatz_time += user.getZielSportTarget().getWarmUpInMinuten();
    }
    if (user.getZielSportTarget().isCoolDown()) {
      zusatz_time += user.getZielSportTarget().getCoolDownInMinuten();
    }

    user.getZielSportTarget().setTimeInMinute(zusatz_time);

    // Immer als MAP darstellen
    user.getZielSportTarget().setMapType(0);

    // The screen finishes after starting the session, so Back from SportActivity does not return
    // here.
    SportActivity.activityStart(this, user, deviceSettings);
    finish();
  }

  /**
   * Shows the overlay only when the warm-up/cool-down container exists and is visible; otherwise
   * nothing happens and the preference stays unset, so the help is tried again when a new instance
   * resumes.
   */
  private void showHelp() {
    LinearLayout linearLayoutTargetSpeedActivity_SelectWarmUp_CoolDown = (LinearLayout) findViewById(R.id.linearLayoutTargetSpeedActivity_SelectWarmUp_CoolDown);
    if (linearLayoutTargetSpeedActivity_SelectWarmUp_CoolDown != null && linearLayoutTargetSpeedActivity_SelectWarmUp_CoolDown.getVisibility() == View.VISIBLE) {
      mGuideViewBuilder = new GuideView.Builder(this).setTitle(getString(R.string.helptext_title_1)).setContentText(getString(R.string.helptext_message_3)).setGravity(Gravity.auto)
          .setDismissType(DismissType.anywhere)
          .setTargetView(linearLayoutTargetSpeedActivity_SelectWarmUp_CoolDown).setContentTextSize(12)
          .setTitleTextSize(14)
          .setGuideListener(new GuideListener() {
            @Override
            public void onDismiss(View view) {
              // Dismissing marks the help as seen for good and clears mGuideView, so the next Back
              // press leaves the screen normally.
              sharedPref.edit().putBoolean("pref_key_help_3", true).apply();
              mGuideView = null;
            }
          });

      mGuideView = mGuideViewBuilder.build();
      mGuideView.show();
    }
  }

  public void useHelp() {

    // Schedules showHelp 200 ms later, and only once per activity instance even if onResume runs
    // again.
    if (mHelpHandler == null) {
      mHelpHandler = new Handler();
      mHelpHandler.postDelayed(mHelpRunnable, 200);
    }
  }


  /**
   * Called when the activity is first created.
   */
  @Override
  protected void onCreate(Bundle savedInstanceState) {
    // Saved state takes priority over the Intent, so a recreated screen keeps its edited target
    // instead of the launch copy.
    super.onCreate(savedInstanceState);
    // Restore state
    if (savedInstanceState != null) {
      user = (User) savedInstanceState.getSerializable(KEY_USER);
      restoredState = true;
      deviceSettings = (DeviceSettings) savedInstanceState.getSerializable(KEY_DEVICESETTINGS);
    } else {
      // Get Daten vom Start
      final Intent intent = getIntent();
      if (intent != null) {
        MyLog.info("User/Program empfangen");
        user = (User) intent.getSerializableExtra("intent_user_info");
        deviceSettings = (DeviceSettings) intent.getSerializableExtra("intent_devicesettings_info");
      }
    }
    // Set up the UI
    setupUI();
  }


  /**
   * Zustand sichern
   */
  @Override
  protected void onSaveInstanceState(Bundle outState) {
    // Saves the whole user, including the edited target, which onCreate reads back with
    // restoredState set.
    outState.putSerializable(KEY_USER, user);
    outState.putSerializable(KEY_DEVICESETTINGS, deviceSettings);

    super.onSaveInstanceState(outState);
  }

  /**
   * Methode wird erreicht wenn die Activity wieder aktiv wird
   */
  @Override
  protected void onResume() {
    // Redraws on every resume and shows the help only while pref_key_help_3 is not yet set.
    super.onResume();
    // Update the user interface
    updateUI();

    if (!sharedPref.getBoolean("pref_key_help_3", false)) {
      useHelp();
    }
  }

  /**
   * onBackPressed
   */
  @Override
  public void onBackPressed() {
    MyLog.info("");

    // While the help overlay is open, Back only dismisses it, and onDismiss clears the field; a
    // second Back leaves the screen.
    if (this.mGuideView != null) {
      MyLog.info("Dismiss Hint");
      mGuideView.dismiss();
    } else {
      super.onBackPressed();
    }
  }

  /**
   * onClick Event von allen Buttons
   */
  @Override
  public void onClick(View v) {
    // The picker cases only open a dialog, so the updateUI at the end redraws unchanged values;
    // the real change arrives later through the picker result methods. The toggle and radio cases
    // change the target directly and rely on that final updateUI.
    switch (v.getId()) {
      case R.id.txtTargetSpeedActivity_Time:
        // Subtracts both warm-up and cool-down minutes whether or not they are enabled. Each is at
        // most 10, so the upper bound stays at least 79.
        int minutenMAX = 99 - user.getZielSportTarget().getWarmUpInMinuten() - user.getZielSportTarget().getCoolDownInMinuten();
        picker_time(user.getZielSportTarget().getTimeInMinute(), minutenMAX, 0);
        break;
      case R.id.txtTargetSpeedActivity_WarmUp:
        picker_time(user.getZielSportTarget().getWarmUpInMinuten(), 10, 1);
        break;
      case R.id.txtTargetSpeedActivity_CoolDown:
        picker_time(user.getZielSportTarget().getCoolDownInMinuten(), 10, 2);
        break;
      case R.id.txtTargetSpeedActivity_Speed:
        picker_int(0, user.getZielSportTarget().getSpeed() / 10, 1, 99);
        break;
      case R.id.txtTargetSpeedActivity_Toleranz:
        picker_int(1, user.getZielSportTarget().getSpeed_toleranz() / 10, 1, 20);
        break;
      case R.id.txtTargetSpeedActivity_Reaktion:
        picker_int(2, user.getZielSportTarget().getSpeed_reaktion(), 1, 120);
        break;
      // The check box and its row both flip the same flag; updateUI then syncs the check box state
      // from the target.
      case R.id.radTargetSpeedActivity_SelectWarmUp:
      case R.id.linearLayoutTargetSpeedActivity_SelectWarmUp:
        if (user != null && user.getZielSportTarget() != null) {
          user.getZielSportTarget().setWarmUp(!user.getZielSportTarget().isWarmUp());
        }
        break;
      case R.id.radTargetSpeedActivity_SelectCoolDown:
      case R.id.linearLayoutTargetSpeedActivity_SelectCoolDown:
        if (user != null && user.getZielSportTarget() != null) {
          user.getZielSportTarget().setCoolDown(!user.getZielSportTarget().isCoolDown());
        }
        break;
      case R.id.radTargetSpeedActivity_SelectDevice:
      case R.id.linearLayoutTargetSpeedActivity_SelectDevice:
        if (user != null && user.getZielSportTarget() != null) {
          user.getZielSportTarget().setHeartrateDevice(HeartrateTyp.FitnessDevice);
        }
        break;
      case R.id.radTargetSpeedActivity_SelectBluetooth:
      case R.id.linearLayoutTargetSpeedActivity_SelectBluetooth:
        if (user != null && user.getZielSportTarget() != null) {
          user.getZielSportTarget().setHeartrateDevice(HeartrateTyp.BTLE);
        }
        break;
      case R.id.radTargetSpeedActivity_SelectAnt:
      case R.id.linearLayoutTargetSpeedActivity_SelectAnt:
        if (user != null && user.getZielSportTarget() != null) {
          user.getZielSportTarget().setHeartrateDevice(HeartrateTyp.ANT);
        }
        break;
      // Returns instead of breaking, so updateUI is not run on a finishing screen.
      case R.id.btnTargetSpeedActivity_Ok:
        exitActivity();
        return;
      case R.id.txtTargetSpeedActivity_Max_Level:
        if (user != null && user.getHomeTrainer() != null) {
          // The picker range runs from 1 to the trainer's maximum level. Without a home trainer
          // the method returns without opening a picker or refreshing.
          picker_int(3, user.getZielSportTarget().getMax_level(), 1, user.getHomeTrainer().getMaxLevel());
          break;
        }
        return;
      default:
        break;
    }
    updateUI();
  }
}
