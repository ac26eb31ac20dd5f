/*
 * Lets the user choose the target type of one program item and its value, then hands the item back
 * to the caller. activityStart packs the item, its edit position and three display flags into the
 * intent. onCreate restores them from saved state or from that intent, builds working values (the
 * intern* fields) from the item, and hides the choices the active trainer lacks. Clicks and picker
 * dialogs change only the intern* fields, and updateUI redraws the value fields and radio buttons
 * from them. Every exit in this class goes through exitActivity, which writes the chosen type and
 * value into the item and returns it as OK or CANCELED.
 */
package com.nordabex.myhomefit.Activity.ProgramExtEditor;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.AppCompatRadioButton;
import androidx.appcompat.widget.AppCompatTextView;

import com.nordabex.myhomefit.Activity.BaseActivity;
import com.nordabex.myhomefit.Activity.Tools.DialogDecimalNumberPicker;
import com.nordabex.myhomefit.Activity.Tools.DialogNumberPicker;
import com.nordabex.myhomefit.Activity.Tools.DialogTimePicker;
import com.nordabex.myhomefit.Fields.Constants;
import com.nordabex.myhomefit.Fields.ProgramBereichTyp;
import com.nordabex.myhomefit.Fields.ProgramZielTyp;
import com.nordabex.myhomefit.Formater.MyValueFormatter_Decimal_1Komma;
import com.nordabex.myhomefit.Formater.MyValueFormatter_Minute_Sekunde_fromSek;
import com.nordabex.myhomefit.R;
import com.nordabex.myhomefit.Utility.MyLog;
import com.nordabex.myhomefit.Utility.Utils;
import com.google.android.gms.ads.LoadAdError;

/**
 * Acts as the single click listener for every radio, name label, value field and both buttons;
 * onClick dispatches on the view id.
 */
public class ProgramExtEditorActivity_2 extends BaseActivity implements View.OnClickListener {

  // Keys for saved instance state
  private static final String PROGRAMEXTACTIVITY_2_KEY_PROGRAM_ITEM           = "PROGRAMEXTACTIVITY_2_KEY_PROGRAM_ITEM";
  private static final String PROGRAMEXTACTIVITY_2_KEY_PROGRAM_ITEM_EDIT      = "PROGRAMEXTACTIVITY_2_KEY_PROGRAM_ITEM_EDIT";
  private static final String PROGRAMEXTACTIVITY_2_KEY_PROGRAM_ITEM_SHOW_UNDEFINIERT = "PROGRAMEXTACTIVITY_2_KEY_PROGRAM_ITEM_SHOW_UNDEFINIERT";
  private static final String PROGRAMEXTACTIVITY_2_KEY_PROGRAM_ITEM_SHOW_WARMUP = "PROGRAMEXTACTIVITY_2_KEY_PROGRAM_ITEM_SHOW_WARMUP";
  private static final String PROGRAMEXTACTIVITY_2_KEY_PROGRAM_ITEM_SHOW_COOLDOWN = "PROGRAMEXTACTIVITY_2_KEY_PROGRAM_ITEM_SHOW_COOLDOWN";

  // Views
  private AppCompatRadioButton rad_direkt;
  private AppCompatRadioButton rad_spm;
  private AppCompatRadioButton rad_rpm;
  private AppCompatRadioButton rad_watt;
  private AppCompatRadioButton rad_speed;
  private AppCompatRadioButton rad_hr;
  private AppCompatRadioButton rad_warmup;
  private AppCompatRadioButton rad_cooldown;
  private AppCompatTextView txt_name_direkt;
  private AppCompatTextView txt_name_spm;
  private AppCompatTextView txt_value_spm;
  private AppCompatTextView txt_name_rpm;
  private AppCompatTextView txt_value_rpm;
  private AppCompatTextView txt_name_watt;
  private AppCompatTextView txt_value_watt;
  private AppCompatTextView txt_name_speed;
  private AppCompatTextView txt_value_speed;
  private AppCompatTextView txt_name_pace;
  private AppCompatTextView txt_value_pace;
  private AppCompatTextView txt_name_hr;
  private AppCompatTextView txt_value_hr;
  private AppCompatTextView txt_name_warmup;
  private AppCompatTextView txt_name_cooldown;

  // Variables
  private ProgramExtProgramItem programExtProgramItem; // Intent Übergabe
  /**
   * -1 marks a new item. In that case onCreate keeps the default working values instead of reading
   * the item's stored target. The value is passed back unchanged in the result.
   */
  private int programItemEdit = -1; // Intent Übergabe
  private boolean showWarmUp; // Intent Übergabe
  private boolean showUndefiniert; // Intent Übergabe
  private boolean showCoolDown; // Intent Übergabe
  /**
   * Working copy of the chosen target type. It stays null if onCreate exits before the defaults
   * are set, and exitActivity checks for that before writing anything into the item.
   */
  private ProgramZielTyp  internZielTyp;
  /**
   * Copied from the item. Only a Time range makes the warm-up and cool-down choices visible.
   */
  private ProgramBereichTyp internBereichTyp;
  /**
   * Each target type has its own working value, so switching the type keeps the values of the
   * others. Only the value matching internZielTyp is written back in exitActivity.
   */
  private int internSpm;
  private int internRpm;
  private int internWatt;
  /**
   * Speed also feeds the pace field, which shows round(3600 / speed) seconds.
   */
  private float internSpeed;
  private int internHrc;

  // ----------------------------------------
  // --------- Activity Eigenschaften -------
  // ----------------------------------------

  public static void activityStart(AppCompatActivity appCompatActivity, ProgramExtProgramItem programExtProgramItem, int programItemEdit,
                                   boolean showUndefiniert, boolean showWarmUp, boolean showCoolDown) {
    // These extra keys must match the ones read in onCreate and written in exitActivity, because
    // the caller reads the result with the same keys.
    Intent myIntent = new Intent(appCompatActivity, ProgramExtEditorActivity_2.class);
    myIntent.putExtra("intent_program_item_info", programExtProgramItem);
    myIntent.putExtra("intent_program_item_edit", programItemEdit);
    myIntent.putExtra("INTENT_PROGRAM_ITEM_SHOW_UNDEFINIERT", showUndefiniert);
    myIntent.putExtra("INTENT_PROGRAM_ITEM_SHOW_WARMUP", showWarmUp);
    myIntent.putExtra("INTENT_PROGRAM_ITEM_SHOW_COOLDOWN", showCoolDown);
    // The caller receives the result in its onActivityResult under this request code.
    appCompatActivity.startActivityForResult(myIntent, Constants.REQUESTCODE_PROGRAMEXTACTIVITY_2);
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    // Fehler Abfangen ----------------------
    if (user == null){
      MyLog.error("Kein User ausgewaehlt");
      showToast(R.string.universaltext_error_ups);
      exitActivity(false);
      return;
    }

    // SaveInstance ist vorhanden und setzen
    if (savedInstanceState != null) {
      // After recreation the bundle takes priority over the intent. The intern* values are rebuilt
      // below from this item and the defaults, so choices not yet written back by exitActivity
      // start over.
      programExtProgramItem = (ProgramExtProgramItem) savedInstanceState.getSerializable(PROGRAMEXTACTIVITY_2_KEY_PROGRAM_ITEM);
      programItemEdit = savedInstanceState.getInt(PROGRAMEXTACTIVITY_2_KEY_PROGRAM_ITEM_EDIT);
      showUndefiniert = savedInstanceState.getBoolean(PROGRAMEXTACTIVITY_2_KEY_PROGRAM_ITEM_SHOW_UNDEFINIERT, false);
      showWarmUp = savedInstanceState.getBoolean(PROGRAMEXTACTIVITY_2_KEY_PROGRAM_ITEM_SHOW_WARMUP, false);
      showCoolDown = savedInstanceState.getBoolean(PROGRAMEXTACTIVITY_2_KEY_PROGRAM_ITEM_SHOW_COOLDOWN, false);
    } else {
      // VarName aus Intent empfangen
      Intent myIntent = getIntent();
      if (myIntent != null) {
        // Intent wieder auslesen
        programExtProgramItem = (ProgramExtProgramItem) myIntent.getSerializableExtra("intent_program_item_info");
        // A missing extra gives -1, which is then treated as a new item.
        programItemEdit = myIntent.getIntExtra("intent_program_item_edit", -1);
        showUndefiniert = myIntent.getBooleanExtra("INTENT_PROGRAM_ITEM_SHOW_UNDEFINIERT", false);
        showWarmUp = myIntent.getBooleanExtra("INTENT_PROGRAM_ITEM_SHOW_WARMUP", false);
        showCoolDown = myIntent.getBooleanExtra("INTENT_PROGRAM_ITEM_SHOW_COOLDOWN", false);

        MyLog.info("Programteil empfangen Pos:" + programItemEdit);
      }
    }

    // Daten abfangen
    if (aktivHometrainer == null || programExtProgramItem == null) {
      MyLog.warn("hometrainer == null || programExtItem == null");
      exitActivity(false);
      return;
    }

    // Optik erzeugen
    rad_direkt = findViewById(R.id.rad_direkt);
    rad_direkt.setOnClickListener(this);
    txt_name_direkt = findViewById(R.id.txt_name_direkt);
    txt_name_direkt.setOnClickListener(this);

    rad_spm = findViewById(R.id.rad_spm);
    rad_spm.setOnClickListener(this);
    txt_name_spm = findViewById(R.id.txt_name_spm);
    txt_name_spm.setOnClickListener(this);
    txt_value_spm = findViewById(R.id.txt_value_spm);
    txt_value_spm.setOnClickListener(this);

    rad_rpm = findViewById(R.id.rad_rpm);
    rad_rpm.setOnClickListener(this);
    txt_name_rpm = findViewById(R.id.txt_name_rpm);
    txt_name_rpm.setOnClickListener(this);
    txt_value_rpm = findViewById(R.id.txt_value_rpm);
    txt_value_rpm.setOnClickListener(this);

    rad_watt = findViewById(R.id.rad_watt);
    rad_watt.setOnClickListener(this);
    txt_name_watt = findViewById(R.id.txt_name_watt);
    txt_name_watt.setOnClickListener(this);
    txt_value_watt = findViewById(R.id.txt_value_watt);
    txt_value_watt.setOnClickListener(this);

    rad_speed = findViewById(R.id.rad_speed);
    rad_speed.setOnClickListener(this);
    txt_name_speed = findViewById(R.id.txt_name_speed);
    txt_name_speed.setOnClickListener(this);
    txt_value_speed = findViewById(R.id.txt_value_speed);
    txt_value_speed.setOnClickListener(this);

    txt_name_pace = findViewById(R.id.txt_name_pace);
    txt_name_pace.setOnClickListener(this);
    txt_value_pace = findViewById(R.id.txt_value_pace);
    txt_value_pace.setOnClickListener(this);

    rad_hr = findViewById(R.id.rad_hr);
    rad_hr.setOnClickListener(this);
    txt_name_hr = findViewById(R.id.txt_name_hr);
    txt_name_hr.setOnClickListener(this);
    txt_value_hr = findViewById(R.id.txt_value_hr);
    txt_value_hr.setOnClickListener(this);

    rad_warmup = findViewById(R.id.rad_warmup);
    rad_warmup.setOnClickListener(this);
    txt_name_warmup = findViewById(R.id.txt_name_warmup);
    txt_name_warmup.setOnClickListener(this);

    rad_cooldown = findViewById(R.id.rad_cooldown);
    rad_cooldown.setOnClickListener(this);
    txt_name_cooldown = findViewById(R.id.txt_name_cooldown);
    txt_name_cooldown.setOnClickListener(this);

    // Variablen erzeugen
    internBereichTyp = programExtProgramItem.getBereichTyp();
    // Defaults for a new item. Every value serves as the starting point of its picker, even when
    // its type is not the one chosen.
    internZielTyp = ProgramZielTyp.Level_Incline;
    internSpm = 20;
    internRpm = 50;
    internWatt = 100;
    // On a treadmill the speed starts at the trainer's maximum level; on other trainers it starts
    // at 20.
    if (aktivHometrainer.isLaufband()) internSpeed = aktivHometrainer.getMaxLevel();
    else internSpeed = 20f;
    internHrc = 100;

    // When editing, only the value of the stored type is replaced and the others keep their
    // defaults. For example, a stored Watt item with Zielwert1 150.0 gives internWatt 150. The
    // float target is truncated for the int fields, so 150.9 would also give 150.
    if (programItemEdit != -1) {
      internZielTyp = programExtProgramItem.getZielTyp();
      switch (programExtProgramItem.getZielTyp()) {
        case Level_Incline:
          break;
        case SPM:
          internSpm = (int) programExtProgramItem.getZielwert1();
          break;
        case RPM:
          internRpm = (int) programExtProgramItem.getZielwert1();
          break;
        case Watt:
          internWatt = (int) programExtProgramItem.getZielwert1();
          break;
        case Speed:
          internSpeed = programExtProgramItem.getZielwert1();
          break;
        case HRC:
          internHrc = (int) programExtProgramItem.getZielwert1();
          break;
        case WarmUp:
          break;
        case CoolDown:
          break;
        case Undefiniert:
          break;
      }
    }

    MyLog.info("Program Daten: " + programExtProgramItem.toString());

    // Nur anzeigen, wenn vorhanden
    if (!(aktivHometrainer.hasLevelElektrisch() || aktivHometrainer.hasLevelManuell() || aktivHometrainer.hasIncline())) {
      txt_name_direkt.setVisibility(View.GONE);
      if (internZielTyp == ProgramZielTyp.Level_Incline) {
        if (aktivHometrainer.hasSPM()) internZielTyp = ProgramZielTyp.SPM;
        else if (aktivHometrainer.hasRPM()) internZielTyp = ProgramZielTyp.RPM;
        else if (aktivHometrainer.hasSpeed()) internZielTyp = ProgramZielTyp.Speed;
        else internZielTyp = ProgramZielTyp.WarmUp;
      }
    } else txt_name_direkt.setVisibility(View.VISIBLE);
    if (aktivHometrainer.hasSPM() ) txt_name_spm.setVisibility(View.VISIBLE);
    else txt_name_spm.setVisibility(View.GONE);
    if (aktivHometrainer.hasRPM()) txt_name_rpm.setVisibility(View.VISIBLE);
    else txt_name_rpm.setVisibility(View.GONE);
    if (aktivHometrainer.hasWatt()) txt_name_watt.setVisibility(View.VISIBLE);
    else txt_name_watt.setVisibility(View.GONE);
    // Speed and pace are two views of one value, so they are shown or hidden together. Treadmills
    // show them even without hasSpeed.
    if (aktivHometrainer.isLaufband() || aktivHometrainer.hasSpeed()) {
      txt_name_speed.setVisibility(View.VISIBLE);
      txt_name_pace.setVisibility(View.VISIBLE);
    } else {
      txt_name_speed.setVisibility(View.GONE);
      txt_name_pace.setVisibility(View.GONE);
    }
    if (aktivHometrainer.hasHrc()) txt_name_hr.setVisibility(View.VISIBLE);
    else txt_name_hr.setVisibility(View.GONE);
    // Warm-up and cool-down appear only when the caller allows them and the item's range is time
    // based; the same rule applies to cool-down below.
    if (showWarmUp && internBereichTyp == ProgramBereichTyp.Time) txt_name_warmup.setVisibility(View.VISIBLE);
    else txt_name_warmup.setVisibility(View.GONE);
    if (showCoolDown && internBereichTyp == ProgramBereichTyp.Time) txt_name_cooldown.setVisibility(View.VISIBLE);
    else txt_name_cooldown.setVisibility(View.GONE);

    AppCompatButton btn_back = findViewById(R.id.btnProgramExtActivity_back);
    btn_back.setOnClickListener(this);
    AppCompatButton btn_next = findViewById(R.id.btnProgramExtActivity_next);
    btn_next.setOnClickListener(this);
  }

  @Override
  protected int getLayoutId() {
    return R.layout.activity_programext_2;
  }

  @Override
  protected int getMyAdViewId() {
    return 0;
  }

  @Override
  protected int getMyAdViewContainerId() {
    return 0;
  }

  @Override
  protected void onMyAdLoaded() {

  }

  @Override
  protected void onMyAdFailedToLoad(LoadAdError loadAdError) {

  }

  @Override
  protected void onMyAdClosed() {

  }

  @Override
  protected int getToolbarTitleId() {
    return R.string.programext_activity_title;
  }

  @Override
  protected void onPermissionFileFinished(boolean granted) {

  }

  @Override
  protected void onPermissionOverlayFinished() {

  }

  @Override
  protected void onPermissionBLEFinished(boolean granted) {

  }

  @Override
  protected void onResume() {
    super.onResume();

    // Redraws from the intern* fields every time the screen comes to the front, so the first
    // drawing of values and radios happens here, after onCreate.
    updateUI();
  }

  @Override
  protected void onSaveInstanceState(Bundle outState) {
    // Only the item, the edit position and the caller's three flags are saved; the intern* working
    // values are not.
    outState.putSerializable(PROGRAMEXTACTIVITY_2_KEY_PROGRAM_ITEM, programExtProgramItem);
    outState.putInt(PROGRAMEXTACTIVITY_2_KEY_PROGRAM_ITEM_EDIT, programItemEdit);
    outState.putBoolean(PROGRAMEXTACTIVITY_2_KEY_PROGRAM_ITEM_SHOW_UNDEFINIERT, showUndefiniert);
    outState.putBoolean(PROGRAMEXTACTIVITY_2_KEY_PROGRAM_ITEM_SHOW_WARMUP, showWarmUp);
    outState.putBoolean(PROGRAMEXTACTIVITY_2_KEY_PROGRAM_ITEM_SHOW_COOLDOWN, showCoolDown);
    super.onSaveInstanceState(outState);
  }

  @Override
  public void onBackPressed() {
    // Back leads to a CANCELED result, but exitActivity still writes the current choice into the
    // returned item. The caller tells the two cases apart only by the result code.
    exitActivity(false);
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    switch (item.getItemId()) {
      // Respond to the action bar's Up/Home button
      case android.R.id.home:
        // The toolbar's Up button cancels in the same way as back.
        exitActivity(false);
        return true;
    }
    return super.onOptionsItemSelected(item);
  }

  /**
   * Redraws all value fields from the intern* fields and checks one radio for internZielTyp. The
   * radios are separate views, so each case clears all the others by hand.
   */
  private void updateUI() {
    MyLog.info("");
    MyLog.info("Program Daten: " + programExtProgramItem.toString());

    // TextViews ändern
    txt_value_spm.setText(String.valueOf(internSpm));
    txt_value_rpm.setText(String.valueOf(internRpm));
    txt_value_watt.setText(String.valueOf(internWatt));
    txt_value_speed.setText(new MyValueFormatter_Decimal_1Komma().getFormattedValue(internSpeed));
    // Pace in seconds is 3600 / speed, rounded. Speed 20 gives 180, and speed 9.5 gives
    // round(378.9) = 379.
    txt_value_pace.setText(new MyValueFormatter_Minute_Sekunde_fromSek().getFormattedValue(Math.round((1f / internSpeed) * 3600f)));
    txt_value_hr.setText(String.valueOf(internHrc));

    // RadioButtons ändern
    switch (internZielTyp) {
      case Level_Incline:
        rad_direkt.setChecked(true);
        rad_spm.setChecked(false);
        rad_rpm.setChecked(false);
        rad_watt.setChecked(false);
        rad_speed.setChecked(false);
        rad_hr.setChecked(false);
        rad_warmup.setChecked(false);
        rad_cooldown.setChecked(false);
        break;
      case SPM:
        rad_direkt.setChecked(false);
        rad_spm.setChecked(true);
        rad_rpm.setChecked(false);
        rad_watt.setChecked(false);
        rad_speed.setChecked(false);
        rad_hr.setChecked(false);
        rad_warmup.setChecked(false);
        rad_cooldown.setChecked(false);
        break;
      case RPM:
        rad_direkt.setChecked(false);
        rad_spm.setChecked(false);
        rad_rpm.setChecked(true);
        rad_watt.setChecked(false);
        rad_speed.setChecked(false);
        rad_hr.setChecked(false);
        rad_warmup.setChecked(false);
        rad_cooldown.setChecked(false);
        break;
      case Watt:
        rad_direkt.setChecked(false);
        rad_spm.setChecked(false);
        rad_rpm.setChecked(false);
        rad_watt.setChecked(true);
        rad_speed.setChecked(false);
        rad_hr.setChecked(false);
        rad_warmup.setChecked(false);
        rad_cooldown.setChecked(false);
        break;
      case Speed:
        rad_direkt.setChecked(false);
        rad_spm.setChecked(false);
        rad_rpm.setChecked(false);
        rad_watt.setChecked(false);
        rad_speed.setChecked(true);
        rad_hr.setChecked(false);
        rad_warmup.setChecked(false);
        rad_cooldown.setChecked(false);
        break;
      case HRC:
        rad_direkt.setChecked(false);
        rad_spm.setChecked(false);
        rad_rpm.setChecked(false);
        rad_watt.setChecked(false);
        rad_speed.setChecked(false);
        rad_hr.setChecked(true);
        rad_warmup.setChecked(false);
        rad_cooldown.setChecked(false);
        break;
      case WarmUp:
        rad_direkt.setChecked(false);
        rad_spm.setChecked(false);
        rad_rpm.setChecked(false);
        rad_watt.setChecked(false);
        rad_speed.setChecked(false);
        rad_hr.setChecked(false);
        rad_warmup.setChecked(true);
        rad_cooldown.setChecked(false);
        break;
      case CoolDown:
        rad_direkt.setChecked(false);
        rad_spm.setChecked(false);
        rad_rpm.setChecked(false);
        rad_watt.setChecked(false);
        rad_speed.setChecked(false);
        rad_hr.setChecked(false);
        rad_warmup.setChecked(false);
        rad_cooldown.setChecked(true);
        break;
    }
  }

  /**
   * Maps internZielTyp to Zielwert1: 0 for Undefiniert and Level_Incline, the matching working
   * value for SPM, RPM, Watt, Speed and HRC, and 1 for WarmUp and CoolDown. This happens for both
   * result codes, so a cancelled editor also returns the changed item.
   */
  private void exitActivity(boolean success) {
    MyLog.info("");
    // Daten absichern (nur wenn bereits geladen)
    if (programExtProgramItem != null && internZielTyp != null) {
      programExtProgramItem.setZielTyp(internZielTyp);
      switch (internZielTyp) {
        case Undefiniert:
        case Level_Incline:
          programExtProgramItem.setZielwert1(0f);
          break;
        case SPM:
          programExtProgramItem.setZielwert1(internSpm);
          break;
        case RPM:
          programExtProgramItem.setZielwert1(internRpm);
          break;
        case Watt:
          programExtProgramItem.setZielwert1(internWatt);
          break;
        case Speed:
          programExtProgramItem.setZielwert1(internSpeed);
          // On a treadmill the speed target also becomes the item's base level.
          if (aktivHometrainer.isLaufband()) programExtProgramItem.setBasisLevel(internSpeed);
          break;
        case WarmUp:
        case CoolDown:
          programExtProgramItem.setZielwert1(1);
          break;
        case HRC:
          programExtProgramItem.setZielwert1(internHrc);
          break;
      }
    }

    // Wieder zurück geben
    Intent resultIntent = new Intent();
    resultIntent.putExtra("intent_program_item_info", programExtProgramItem);
    resultIntent.putExtra("intent_program_item_edit", programItemEdit);
    resultIntent.putExtra("INTENT_PROGRAM_ITEM_SHOW_UNDEFINIERT", showUndefiniert);
    resultIntent.putExtra("INTENT_PROGRAM_ITEM_SHOW_WARMUP", showWarmUp);
    resultIntent.putExtra("INTENT_PROGRAM_ITEM_SHOW_COOLDOWN", showCoolDown);
    if (success) setResult(Activity.RESULT_OK, resultIntent);
    else setResult(Activity.RESULT_CANCELED, resultIntent);
    finish();
  }

  @Override
  public void onClick(View view) {
    // Radio and label clicks only set the type and rely on the updateUI call at the end. Value
    // fields open a picker whose callbacks set both the value and its type and then redraw again,
    // because the dialog result arrives after this method has returned.
    switch (view.getId()) {
      case R.id.btnProgramExtActivity_back:
        Utils.clickAnimation(view);

        exitActivity(false);
        break;
      case R.id.btnProgramExtActivity_next:
        Utils.clickAnimation(view);

        exitActivity(true);
        break;

      // RadioButtons + txt_name
      case R.id.rad_direkt:
      case R.id.txt_name_direkt:
        internZielTyp = ProgramZielTyp.Level_Incline;
        break;
      case R.id.rad_spm:
      case R.id.txt_name_spm:
        internZielTyp = ProgramZielTyp.SPM;
        break;
      case R.id.rad_rpm:
      case R.id.txt_name_rpm:
        internZielTyp = ProgramZielTyp.RPM;
        break;
      case R.id.rad_watt:
      case R.id.txt_name_watt:
        internZielTyp = ProgramZielTyp.Watt;
        break;
      case R.id.rad_speed:
      case R.id.txt_name_speed:
      case R.id.txt_name_pace:
        internZielTyp = ProgramZielTyp.Speed;
        break;
      case R.id.rad_hr:
      case R.id.txt_name_hr:
        internZielTyp = ProgramZielTyp.HRC;
        break;
      case R.id.rad_warmup:
      case R.id.txt_name_warmup:
        internZielTyp = ProgramZielTyp.WarmUp;
        break;
      case R.id.rad_cooldown:
      case R.id.txt_name_cooldown:
        internZielTyp = ProgramZielTyp.CoolDown;
        break;

      // TextValue´s
      case R.id.txt_value_spm:
        Utils.clickAnimation(view);

        // The SPM picker allows 10 to 999. Confirming a value also switches the type to SPM, so
        // editing a value field also selects that target.
        DialogNumberPicker dialogIntNumberPicker1 = new DialogNumberPicker(this, false, new DialogNumberPicker.CallbackDialog() {
          @Override
          public void callback_Ok(int value) {
            internZielTyp = ProgramZielTyp.SPM;
            internSpm = value;
            updateUI();
          }

          @Override
          public void callback_Cancel() {
            updateUI();
          }
        });
        dialogIntNumberPicker1.setTitle(getResources().getString(R.string.universaltext_spm));
        dialogIntNumberPicker1.setEinheit(getResources().getString(R.string.universaltext_spm));
        dialogIntNumberPicker1.setMinMaxMessage(10, 999);
        dialogIntNumberPicker1.show(internSpm);
        break;
      case R.id.txt_value_rpm:
        Utils.clickAnimation(view);

        // The RPM picker follows the same pattern with the same 10 to 999 range.
        DialogNumberPicker dialogIntNumberPicker2 = new DialogNumberPicker(this, false, new DialogNumberPicker.CallbackDialog() {
          @Override
          public void callback_Ok(int value) {
            internZielTyp = ProgramZielTyp.RPM;
            internRpm = value;
            updateUI();
          }

          @Override
          public void callback_Cancel() {
            updateUI();
          }
        });
        dialogIntNumberPicker2.setTitle(getResources().getString(R.string.universaltext_rpm));
        dialogIntNumberPicker2.setEinheit(getResources().getString(R.string.universaltext_rpm));
        dialogIntNumberPicker2.setMinMaxMessage(10, 999);
        dialogIntNumberPicker2.show(internRpm);
        break;
      case R.id.txt_value_watt:
        Utils.clickAnimation(view);

        // The Watt picker allows 1 to 999; its title and unit use different strings.
        DialogNumberPicker dialogIntNumberPicker3 = new DialogNumberPicker(this, false, new DialogNumberPicker.CallbackDialog() {
          @Override
          public void callback_Ok(int value) {
            internZielTyp = ProgramZielTyp.Watt;
            internWatt = value;
            updateUI();
          }

          @Override
          public void callback_Cancel() {
            updateUI();
          }
        });
        dialogIntNumberPicker3.setTitle(getResources().getString(R.string.universaltext_watt));
        dialogIntNumberPicker3.setEinheit(getResources().getString(R.string.universaltext_w));
        dialogIntNumberPicker3.setMinMaxMessage(1, 999);
        dialogIntNumberPicker3.show(internWatt);
        break;
      case R.id.txt_value_speed:
        Utils.clickAnimation(view);

        DialogDecimalNumberPicker dialogDecimalNumberPicker1 = new DialogDecimalNumberPicker(this, new DialogDecimalNumberPicker.CallbackDialog() {
          @Override
          public void callback_Ok(float value) {
            internZielTyp = ProgramZielTyp.Speed;
            internSpeed = value;
            updateUI();
          }

          @Override
          public void callback_Cancel() {
            updateUI();
          }
        });
        dialogDecimalNumberPicker1.setTitle(getString(R.string.universaltext_speed));
        // Treadmill speed uses the trainer's own minimum, maximum and step. Other trainers use 0.1
        // to 90 in steps of 0.1.
        if (aktivHometrainer.isLaufband()) dialogDecimalNumberPicker1.setMinMaxMessage(aktivHometrainer.getMinLevel(), aktivHometrainer.getMaxLevel(), aktivHometrainer.getStepLevel());
        else dialogDecimalNumberPicker1.setMinMaxMessage(0.1f, 90f, 0.1f);
        dialogDecimalNumberPicker1.show(internSpeed);
        break;
      case R.id.txt_value_pace:
        Utils.clickAnimation(view);

        DialogTimePicker dialogTimePicker = new DialogTimePicker(this, new DialogTimePicker.OnDialogCallback() {
          @Override
          public void callback_Ok(int value) {
            internZielTyp = ProgramZielTyp.Speed;
            // Converts the picked pace back to a speed, passing 3600 / seconds to Utils.floatRound
            // with 1. For example, 400 s gives 3600 / 400 = 9 before rounding.
            internSpeed = Utils.floatRound(3600f / value, 1);
            updateUI();
          }

          @Override
          public void callback_Cancel() {
            updateUI();
          }
        });
        dialogTimePicker.setTitle(getResources().getString(R.string.universaltext_pace));
        // Pace is limited to 4000 s at most, and at least to the pace of the speed picker's
        // maximum, so the speed derived from it stays inside the speed range and is never
        // divided by zero.
        float maxPaceSpeed = aktivHometrainer.isLaufband() ? aktivHometrainer.getMaxLevel() : 90f;
        // With the 90 limit the shortest pace is ceil(3600 / 90) = 40 s. The 4000 s longest pace
        // maps to a speed of 0.9.
        dialogTimePicker.setMinMaxMessage((int) Math.ceil(3600f / maxPaceSpeed), Math.round(4000f));
        // Opens at the pace of the current speed, using the same formula as updateUI.
        dialogTimePicker.show(Math.round((1f / internSpeed) * 3600f));
        break;
      case R.id.txt_value_hr:
        Utils.clickAnimation(view);

        DialogNumberPicker dialogIntNumberPicker6 = new DialogNumberPicker(this, false, new DialogNumberPicker.CallbackDialog() {
          @Override
          public void callback_Ok(int value) {
            internZielTyp = ProgramZielTyp.HRC;
            internHrc = value;
            updateUI();
          }

          @Override
          public void callback_Cancel() {
            updateUI();
          }
        });
        dialogIntNumberPicker6.setTitle(getString(R.string.universaltext_herzfrequenz));
        dialogIntNumberPicker6.setEinheit(getResources().getString(R.string.universaltext_bpm));
        // Heart rate is limited to 50 to 240.
        dialogIntNumberPicker6.setMinMaxMessage(50, 240);
        dialogIntNumberPicker6.show(internHrc);
        break;
    }

    // Runs after every click, including after exitActivity has called finish. For radio and label
    // clicks it is what unchecks the radio that was selected before.
    updateUI();
  }
}
