/*
 * Edits the base level and base incline of one program item. A caller starts it for a result
 * through activityStart. onCreate takes the item, its edit position and three show flags from
 * saved state or the intent, copies the item's base values into internLevel and internIncline, and
 * reads limits from the active home trainer. Taps on the level or incline views open a number
 * picker whose OK callback changes the working value and redraws through updateUI. exitActivity
 * writes the working values back into the item and returns everything under the same extra keys
 * the intent used: RESULT_OK for next, RESULT_CANCELED on every other exit.
 */
package com.nordabex.myhomefit.Activity.ProgramExtEditor;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.AppCompatTextView;

import com.nordabex.myhomefit.Activity.BaseActivity;
import com.nordabex.myhomefit.Activity.Tools.DialogDecimalNumberPicker;
import com.nordabex.myhomefit.Fields.Constants;
import com.nordabex.myhomefit.Formater.MyValueFormatter_Decimal_1Komma;
import com.nordabex.myhomefit.R;
import com.nordabex.myhomefit.Utility.MyLog;
import com.nordabex.myhomefit.Utility.Utils;
import com.google.android.gms.ads.LoadAdError;

/**
 * user and aktivHometrainer are inherited state used throughout. The getter overrides below tell
 * BaseActivity which layout and toolbar title to use.
 */
public class ProgramExtEditorActivity_3 extends BaseActivity implements View.OnClickListener {


    /**
     * The item being edited. Its basis values are overwritten only in exitActivity, so picker
     * changes live in internLevel and internIncline until then.
     */
    private ProgramExtProgramItem programExtProgramItem;
    /**
     * The edit position handed in by the caller and returned unchanged. It is -1 when the intent
     * lacks the extra.
     */
    private int programItemEdit = -1;
    /**
     * The three show flags are not used for display here. They travel from the intent into saved
     * state and back into the result unchanged.
     */
    private boolean showUndefiniert;
    private boolean showWarmUp;
    private boolean showCoolDown;

    /**
     * Working copies of the item's base values. The pickers write them and updateUI reads them.
     */
    private float internLevel;
    private float internIncline;
    /**
     * The limits are read once in onCreate from the active home trainer and used only as the
     * pickers' range.
     */
    private float minLevel;
    private float maxLevel;
    private float minIncline;
    private float maxIncline;

    // UI
    private AppCompatTextView txt_name_level;
    private AppCompatTextView txt_value_level;
    private AppCompatTextView txt_unit_level;
    private AppCompatTextView txt_name_incline;
    private AppCompatTextView txt_value_incline;
    private AppCompatTextView txt_unit_incline;

    /**
     * Keys for the saved-instance Bundle only. Intent and result extras use a separate set of
     * literal keys, which a caller must match when reading the result.
     */
    private static final String PROGRAMEXTACTIVITY_3_KEY_PROGRAM_ITEM = "PROGRAMEXTACTIVITY_3_KEY_PROGRAM_ITEM";
    private static final String PROGRAMEXTACTIVITY_3_KEY_PROGRAM_ITEM_EDIT = "PROGRAMEXTACTIVITY_3_KEY_PROGRAM_ITEM_EDIT";
    private static final String PROGRAMEXTACTIVITY_3_KEY_PROGRAM_ITEM_SHOW_UNDEFINIERT = "PROGRAMEXTACTIVITY_3_KEY_PROGRAM_ITEM_SHOW_UNDEFINIERT";
    private static final String PROGRAMEXTACTIVITY_3_KEY_PROGRAM_ITEM_SHOW_WARMUP = "PROGRAMEXTACTIVITY_3_KEY_PROGRAM_ITEM_SHOW_WARMUP";
    private static final String PROGRAMEXTACTIVITY_3_KEY_PROGRAM_ITEM_SHOW_COOLDOWN = "PROGRAMEXTACTIVITY_3_KEY_PROGRAM_ITEM_SHOW_COOLDOWN";


    /**
     * The item must be Serializable, because onCreate reads it back with getSerializableExtra and
     * onSaveInstanceState stores it with putSerializable.
     */
    public static void activityStart(AppCompatActivity activity,
                                     ProgramExtProgramItem programExtItemInfo,
                                     int programItemEdit,
                                     boolean zeigeUndefiniert,
                                     boolean zeigeWarmUp,
                                     boolean zeigeCoolDown) {
        Intent intent = new Intent(activity, ProgramExtEditorActivity_3.class);
        intent.putExtra("intent_program_item_info", programExtItemInfo);
        intent.putExtra("intent_program_item_edit", programItemEdit);
        intent.putExtra("INTENT_PROGRAM_ITEM_SHOW_UNDEFINIERT", zeigeUndefiniert);
        intent.putExtra("INTENT_PROGRAM_ITEM_SHOW_WARMUP", zeigeWarmUp);
        intent.putExtra("INTENT_PROGRAM_ITEM_SHOW_COOLDOWN", zeigeCoolDown);
        activity.startActivityForResult(intent, Constants.REQUESTCODE_PROGRAMEXTACTIVITY_3);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_programext_3;
    }

    @Override
    protected int getToolbarTitleId() {
        return R.string.programext_activity_title;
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
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Without a selected user the screen ends at once with a cancel result. Because finish
        // runs inside onCreate, onResume and its updateUI do not follow.
        if (user == null) {
            MyLog.error("Kein User ausgewaehlt");
            showToast(R.string.universaltext_error_ups);
            exitActivity(false);
        } else {

            // Saved state takes priority over the intent, so after recreation the values come from
            // onSaveInstanceState rather than the launch extras.
            if (savedInstanceState != null) {
                programExtProgramItem = (ProgramExtProgramItem) savedInstanceState.getSerializable(PROGRAMEXTACTIVITY_3_KEY_PROGRAM_ITEM);
                programItemEdit = savedInstanceState.getInt(PROGRAMEXTACTIVITY_3_KEY_PROGRAM_ITEM_EDIT);
                showUndefiniert = savedInstanceState.getBoolean(PROGRAMEXTACTIVITY_3_KEY_PROGRAM_ITEM_SHOW_UNDEFINIERT, false);
                showWarmUp = savedInstanceState.getBoolean(PROGRAMEXTACTIVITY_3_KEY_PROGRAM_ITEM_SHOW_WARMUP, false);
                showCoolDown = savedInstanceState.getBoolean(PROGRAMEXTACTIVITY_3_KEY_PROGRAM_ITEM_SHOW_COOLDOWN, false);
            } else {
                Intent intent = getIntent();
                if (intent != null) {
                    programExtProgramItem = (ProgramExtProgramItem) intent.getSerializableExtra("intent_program_item_info");
                    programItemEdit = intent.getIntExtra("intent_program_item_edit", -1);
                    showUndefiniert = intent.getBooleanExtra("INTENT_PROGRAM_ITEM_SHOW_UNDEFINIERT", false);
                    showWarmUp = intent.getBooleanExtra("INTENT_PROGRAM_ITEM_SHOW_WARMUP", false);
                    showCoolDown = intent.getBooleanExtra("INTENT_PROGRAM_ITEM_SHOW_COOLDOWN", false);
                    MyLog.info("Programteil empfangen Pos:" + programItemEdit);
                }

            }
            // Exiting here protects updateUI and the click handlers, which use the item and the
            // home trainer without further null checks.
            if (user == null || aktivHometrainer == null || programExtProgramItem == null) {
                MyLog.warn("user == null || hometrainer == null || programExtItem == null");
                exitActivity(false);
                return;
            }

            // MinMax holen
            minLevel = aktivHometrainer.getMinLevel();
            maxLevel = aktivHometrainer.getMaxLevel();
            minIncline = aktivHometrainer.getMinIncline();
            maxIncline = aktivHometrainer.getMaxIncline();
            // Picker edits start from the item's current base values.
            internLevel = programExtProgramItem.getBasisLevel();
            internIncline = programExtProgramItem.getBasisIncline();
            MyLog.info("Program Daten: " + programExtProgramItem.toString());


            txt_name_level = (AppCompatTextView) findViewById(R.id.txt_name_level);
            txt_name_level.setOnClickListener(this);

            txt_value_level = (AppCompatTextView) findViewById(R.id.txt_value_level);
            txt_value_level.setOnClickListener(this);

            // Unit labels are INVISIBLE rather than GONE, so they keep their space in the layout.
            txt_unit_level = (AppCompatTextView) findViewById(R.id.txt_unit_level);
            txt_unit_level.setVisibility(View.INVISIBLE);

            txt_name_incline = (AppCompatTextView) findViewById(R.id.txt_name_incline);
            txt_name_incline.setOnClickListener(this);

            txt_value_incline = (AppCompatTextView) findViewById(R.id.txt_value_incline);
            txt_value_incline.setOnClickListener(this);

            txt_unit_incline = (AppCompatTextView) findViewById(R.id.txt_unit_incline);
            txt_unit_incline.setVisibility(View.INVISIBLE);

            // A name label is removed from the layout when the trainer has no level or no incline.
            if (aktivHometrainer.hasLevel()) {
                txt_name_level.setVisibility(View.VISIBLE);
            } else {
                txt_name_level.setVisibility(View.GONE);
            }

            if (aktivHometrainer.hasIncline()) {
                txt_name_incline.setVisibility(View.VISIBLE);
            } else {
                txt_name_incline.setVisibility(View.GONE);
            }

            // On a treadmill the level row is labelled as speed, matching the picker title chosen
            // in onClick.
            if (aktivHometrainer.isLaufband()) {
                txt_name_level.setText(R.string.universaltext_speed);
            }

            AppCompatButton btn_back = (AppCompatButton) findViewById(R.id.btnProgramExtActivity_back);
            btn_back.setOnClickListener(this);
            AppCompatButton btn_next = (AppCompatButton) findViewById(R.id.btnProgramExtActivity_next);
            btn_next.setOnClickListener(this);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every resume, so the values are shown once the views are bound and again after
        // returning to this screen.
        updateUI();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        outState.putSerializable(PROGRAMEXTACTIVITY_3_KEY_PROGRAM_ITEM, programExtProgramItem);
        outState.putInt(PROGRAMEXTACTIVITY_3_KEY_PROGRAM_ITEM_EDIT, programItemEdit);
        outState.putBoolean(PROGRAMEXTACTIVITY_3_KEY_PROGRAM_ITEM_SHOW_UNDEFINIERT, showUndefiniert);
        outState.putBoolean(PROGRAMEXTACTIVITY_3_KEY_PROGRAM_ITEM_SHOW_WARMUP, showWarmUp);
        outState.putBoolean(PROGRAMEXTACTIVITY_3_KEY_PROGRAM_ITEM_SHOW_COOLDOWN, showCoolDown);
        super.onSaveInstanceState(outState);
    }

    /**
     * Back and the toolbar home button both leave through exitActivity(false). The caller
     * therefore still receives the item, including any picked values, but under RESULT_CANCELED.
     */
    @Override
    public void onBackPressed() {
        exitActivity(false);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            exitActivity(false);
            return true;
        } else {
            return super.onOptionsItemSelected(item);
        }
    }


    /**
     * Each value gets one decimal through the formatter when the trainer supports a decimal place.
     * Otherwise the int cast drops the fraction, so 7.8 shows as 7.
     */
    private void updateUI() {
        MyLog.info("");
        MyLog.info("Program Daten: " + programExtProgramItem.toString());

        // Level
        if (aktivHometrainer.hasLevelKommaStelle()) {
            MyValueFormatter_Decimal_1Komma formatter = new MyValueFormatter_Decimal_1Komma();
            String wert = formatter.getFormattedValue(internLevel);
            txt_value_level.setText(wert);
        } else {
            txt_value_level.setText(String.valueOf((int) internLevel));
        }

        if (aktivHometrainer.hasInclineKommaStelle()) {
            MyValueFormatter_Decimal_1Komma formatter = new MyValueFormatter_Decimal_1Komma();
            String wert = formatter.getFormattedValue(internIncline);
            txt_value_incline.setText(wert);
        } else {
            txt_value_incline.setText(String.valueOf((int) internIncline));
        }


    }

    /**
     * Copies the working values into the item before packing it, so both result codes carry the
     * edited values. If the item is null, the result simply carries null.
     */
    private void exitActivity(boolean ok) {
        MyLog.info("");
        if (programExtProgramItem != null) {
            programExtProgramItem.setBasisLevel(internLevel);
            programExtProgramItem.setBasisIncline(internIncline);
        }
        Intent data = new Intent();
        data.putExtra("intent_program_item_info", programExtProgramItem);
        data.putExtra("intent_program_item_edit", programItemEdit);
        data.putExtra("INTENT_PROGRAM_ITEM_SHOW_UNDEFINIERT", showUndefiniert);
        data.putExtra("INTENT_PROGRAM_ITEM_SHOW_WARMUP", showWarmUp);
        data.putExtra("INTENT_PROGRAM_ITEM_SHOW_COOLDOWN", showCoolDown);

        if (ok) {
            setResult(Activity.RESULT_OK, data);
        } else {
            setResult(Activity.RESULT_CANCELED, data);
        }
        ProgramExtEditorActivity_3.this.finish();
    }

    /**
     * Both the name view and the value view of a row open the same picker. The updateUI after the
     * switch also runs after exitActivity has already called finish.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.txt_name_level:
            case R.id.txt_value_level:
                Utils.clickAnimation(v);
                // If the user or the trainer is missing, the level case returns early and skips
                // both the picker and the final updateUI.
                if (user != null && aktivHometrainer != null) {

                    DialogDecimalNumberPicker decimalPicker = new DialogDecimalNumberPicker(ProgramExtEditorActivity_3.this, new DialogDecimalNumberPicker.CallbackDialog() {

                        @Override
                        public void callback_Ok(float result) {
                            internLevel = result;
                            updateUI();
                        }

                        @Override
                        public void callback_Cancel() {
                            updateUI();
                        }
                    });

                    // The picker gets an empty unit, a speed or level title depending on whether
                    // the trainer is a treadmill, and the trainer's level step.
                    decimalPicker.setEinheit("");

                    if (aktivHometrainer.isLaufband()) {
                        decimalPicker.setTitle(getResources().getString(R.string.universaltext_speed));
                    } else {
                        decimalPicker.setTitle(getResources().getString(R.string.universaltext_level));

                    }
                    decimalPicker.setMinMaxMessage(minLevel, maxLevel, aktivHometrainer.getStepLevel());
                    decimalPicker.show(internLevel);
                    break;
                }
                return;
            case R.id.txt_name_incline:
            case R.id.txt_value_incline:
                Utils.clickAnimation(v);
                // The incline picker has no null guard. It relies on onCreate having already
                // exited when the trainer was null.
                DialogDecimalNumberPicker decimalPicker = new DialogDecimalNumberPicker(ProgramExtEditorActivity_3.this, new DialogDecimalNumberPicker.CallbackDialog() {

                    @Override
                    public void callback_Ok(float result) {
                        internIncline = result;
                        updateUI();
                    }

                    @Override
                    public void callback_Cancel() {
                        updateUI();
                    }
                });

                decimalPicker.setTitle(getResources().getString(R.string.universaltext_incline));
                decimalPicker.setMinMaxMessage(minIncline, maxIncline, aktivHometrainer.getStepIncline());
                decimalPicker.show(internIncline);
                break;
            case R.id.btnProgramExtActivity_back:
                Utils.clickAnimation(v);
                exitActivity(false);
                break;
            // Next is the only path that returns RESULT_OK.
            case R.id.btnProgramExtActivity_next:
                Utils.clickAnimation(v);
                exitActivity(true);
                break;

        }
        updateUI();
    }


    @Override
    protected void onMyAdLoaded() {
        // nicht notwendig
    }


    @Override
    protected void onMyAdFailedToLoad(LoadAdError errorCode) {
        // nicht notwendig

    }

    @Override
    protected void onMyAdClosed() {
        // nicht notwendig

    }

    @Override
    protected void onPermissionFileFinished(boolean successful) {
        // nicht notwendig

    }

    @Override
    protected void onPermissionOverlayFinished() {
        //Nicht notwendig
    }

    @Override
    protected void onPermissionBLEFinished(boolean successful) {
        // nicht notwendig

    }


}
