/*
 * Lets the user set up a target workout and hands the finished run back to the caller. Static
 * starters load the active trainer's stored target into AktivSettings, clamp its limits to the
 * trainer, and then open the screen for a result. onCreate makes sure there is a program with at
 * least one segment and reads whether that program brings its own warm-up or cool-down. onResume
 * and every click call updateUI, which shows only the rows the current mode uses and writes the
 * values back into the views. The OK button leads to exitActivity, which saves the target, adds
 * the warm-up and cool-down segments, and finishes with RESULT_OK.
 */
package com.nordabex.myhomefit.Activity.Target;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RadioGroup;

import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.AppCompatCheckBox;
import androidx.appcompat.widget.AppCompatRadioButton;
import androidx.appcompat.widget.AppCompatTextView;

import com.nordabex.myhomefit.Activity.BaseActivity;
import com.nordabex.myhomefit.Activity.ProgramExtEditor.ProgramExtHelper;
import com.nordabex.myhomefit.Activity.ProgramExtEditor.ProgramExtProgramItem;
import com.nordabex.myhomefit.Activity.ProgramFTPEditor.ProgramFTPHelper;
import com.nordabex.myhomefit.Activity.Tools.DialogDistancePicker;
import com.nordabex.myhomefit.Activity.Tools.DialogMinMaxLevelPicker;
import com.nordabex.myhomefit.Activity.Tools.DialogNumberPicker;
import com.nordabex.myhomefit.Activity.Tools.DialogTimePicker;
import com.nordabex.myhomefit.Database.Allgemein.Database_Allgemein_Equipment;
import com.nordabex.myhomefit.Fields.AktivSettings;
import com.nordabex.myhomefit.Fragment.FieldChart;
import com.nordabex.myhomefit.Fields.Constants;
import com.nordabex.myhomefit.Fields.Hometrainer;
import com.nordabex.myhomefit.Fields.ModusRegelung;
import com.nordabex.myhomefit.Fields.Program;
import com.nordabex.myhomefit.Fields.ProgramBereichTyp;
import com.nordabex.myhomefit.Fields.ProgramTyp;
import com.nordabex.myhomefit.Fields.ProgramZielTyp;
import com.nordabex.myhomefit.Fields.SportTarget;
import com.nordabex.myhomefit.Fields.SportTargetMode;
import com.nordabex.myhomefit.Fragment.FieldMapsTarget;
import com.nordabex.myhomefit.R;
import com.nordabex.myhomefit.Utility.MyLog;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;

import java.util.ArrayList;
import java.util.Locale;
import java.util.UUID;

/**
 * Target screen for every SportTargetMode. It edits the active target (AktivSettings) that the
 * caller prepared: range (time, distance, calories, strokes), the regulated value with tolerance
 * and reaction, level range, warm-up and cool-down, FTP regulation and the map settings. OK saves
 * the target for the trainer, builds the run (warm-up and cool-down segments, total time) and
 * returns intent_show_countdown and intent_finish to the caller, which starts SportActivity.
 */
public class TargetActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Bundle key that carries the whole serialized target across activity recreation.
     */
    private static final String KEY_ZIELSPORTTARGET = "KEY_ZIELSPORTTARGET";

    /**
     * 99 minutes hold training, warm-up and cool-down together.
     */
    public static final int MAX_MINUTES = SportTarget.MAX_TIME_IN_SECOND / 60;

    /**
     * View references are filled once in setupUI and are still null when onCreate gives up early,
     * which is why onResume checks txtTitle.
     */
    private AppCompatTextView txtTitle;
    private AppCompatTextView txtNotice;
    private RadioGroup rgRange;
    private AppCompatRadioButton rbStroke;
    /**
     * Each row is a whole line of the form; updateUI shows or hides rows by mode and trainer
     * features instead of removing views.
     */
    private LinearLayout rowTime, rowDistance, rowCalories, rowStroke;
    private LinearLayout rowValue, rowToleranz, rowReaktion, rowLevel, rowFtp, rowWarmUp, rowCoolDown, rowMaps;
    private AppCompatTextView txtTime, txtDistance, txtCalories, txtStroke;
    private AppCompatTextView txtValueLabel, txtValue, txtToleranz, txtReaktion, txtLevel, txtFtp;
    private AppCompatTextView txtWarmUp, txtCoolDown;
    private AppCompatCheckBox chkWarmUp, chkCoolDown;

    /**
     * True for the program types Std_Program, Ext_Program and Own_Ext_Program; the range getters
     * and setters then use the *_program fields.
     */
    private boolean programTarget;
    /**
     * Set when the program's segments already contain a WarmUp target; the checkbox is then locked
     * and exitActivity adds no extra segment.
     */
    private boolean programWithWarmUp;
    /**
     * Same as the warm-up flag, but for a CoolDown segment at the end of the program.
     */
    private boolean programWithCoolDown;

    /**
     * The result comes back to the calling activity under REQUESTCODE_TARGETACTIVITY, with the
     * extras set in exitActivity.
     */
    public static void activityStart(final Activity activity) {
        MyLog.info("TargetActivity");
        Intent intent = new Intent(activity, TargetActivity.class);
        activity.startActivityForResult(intent, Constants.REQUESTCODE_TARGETACTIVITY);
    }

    /**
     * Plain target workout in the given mode, without a program from the lists.
     */
    public static void activityStart(final Activity activity, SportTargetMode mode) {
        // initZielSportTarget returns null only when no trainer is active; the screen is then not
        // opened, because onCreate would reject it anyway.
        if (initZielSportTarget(activity, mode) == null) {
            showToast(activity, R.string.universaltext_error_ups);
            return;
        }
        // The target is now in AktivSettings with no program, so onCreate will build a
        // single-segment target program for this mode.
        activityStart(activity);
    }

    /**
     * Target workout from the main screen: choose the mode, then set the target.
     */
    public static void showModeChooser(final Activity activity) {
        // modes and names are parallel arrays: the item the user taps at index which starts
        // modes[which], so both arrays must keep the same order and length.
        final SportTargetMode[] modes = {SportTargetMode.Target_Time, SportTargetMode.Target_Watt, SportTargetMode.Target_Heartrate,
                SportTargetMode.Target_RPM, SportTargetMode.Target_SPM, SportTargetMode.Target_Speed};
        final int[] names = {R.string.universaltext_ziel_zeit_distance_calorie, R.string.universaltext_watt, R.string.universaltext_herzfrequenz,
                R.string.target_activity_rpm_rpm, R.string.universaltext_schlaege_pro_minute, R.string.universaltext_geschwindigkeit};
        // Strings are resolved up front because the dialog's setItems takes CharSequences rather
        // than resource ids.
        CharSequence[] items = new CharSequence[names.length];
        for (int i = 0; i < names.length; i++) items[i] = activity.getString(names[i]);
        new MaterialAlertDialogBuilder(activity)
                .setTitle(R.string.targetextraactivity_title)
                .setItems(items, (dialog, which) -> activityStart(activity, modes[which]))
                .show();
    }

    /**
     * The stored target of the active trainer with the trainer's limits, checked for the mode and
     * put into AktivSettings. Null without an active trainer.
     */
    public static SportTarget initZielSportTarget(Context context, SportTargetMode mode) {
        // Single shared settings object; the target stored in it is what TargetActivity reads and
        // edits.
        AktivSettings aktivSettings = AktivSettings.getInstance();
        Hometrainer hometrainer = aktivSettings.getAktivHometrainer();
        if (hometrainer == null) {
            MyLog.error("hometrainer == null");
            return null;
        }
        // Falls back to a new default target when the database holds none for this trainer.
        SportTarget sportTarget = new Database_Allgemein_Equipment(context).getData_Target_From_HomeTrainer_In_Equipment(hometrainer);
        if (sportTarget == null) {
            sportTarget = new SportTarget();
        }
        // The trainer's watt, level and incline limits always override the stored ones, so a
        // target saved on another trainer cannot go beyond this one's range.
        sportTarget.setMinWatt(hometrainer.getMinWatt());
        sportTarget.setMaxWatt(hometrainer.getMaxWatt());
        sportTarget.setMinLevel(hometrainer.getMinLevel());
        sportTarget.setMaxLevel(hometrainer.getMaxLevel());
        sportTarget.setMinIncline(hometrainer.getMinIncline());
        sportTarget.setMaxIncline(hometrainer.getMaxIncline());
        // Clearing the program makes onCreate create a fresh program for the chosen mode instead
        // of reusing an old one.
        sportTarget.setProgram(null);
        aktivSettings.setZielSportTarget(sportTarget);
        // The check runs after the target is stored in AktivSettings and is given the mode the
        // user chose.
        aktivSettings.checkZielSportTarget(mode, sportTarget);
        return sportTarget;
    }

    /**
     * Restores the target after recreation, rejects a missing user, trainer or target, and derives
     * the program flags before the views are wired.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // After recreation the serialized copy replaces the target, and it is also put back into
        // AktivSettings so both refer to the same object.
        if (savedInstanceState != null && savedInstanceState.getSerializable(KEY_ZIELSPORTTARGET) != null) {
            zielSportTarget = (SportTarget) savedInstanceState.getSerializable(KEY_ZIELSPORTTARGET);
            AktivSettings.getInstance().setZielSportTarget(zielSportTarget);
        }
        // Ends with RESULT_CANCELED, so the caller gets no run to start.
        if (user == null || aktivHometrainer == null || zielSportTarget == null) {
            MyLog.error("user == null || hometrainer == null || zielSportTarget == null");
            showToast(R.string.universaltext_error_ups);
            setResult(RESULT_CANCELED);
            finish();
            return;
        }
        // A target with no mode is treated as a plain time target, which also keeps the switch
        // statements below on their default branch.
        if (zielSportTarget.getSportTargetMode() == null) {
            zielSportTarget.setSportTargetMode(SportTargetMode.Target_Time);
        }
        // An empty segment list counts as no program, so a later exitActivity can always read
        // items.get(0).
        if (zielSportTarget.getProgram() == null || zielSportTarget.getProgram().getProgramExtItems() == null
                || zielSportTarget.getProgram().getProgramExtItems().isEmpty()) {
            zielSportTarget.setProgram(createTargetProgram(zielSportTarget.getSportTargetMode()));
        }
        // These segments are the same list exitActivity later extends with warm-up and cool-down.
        ArrayList<ProgramExtProgramItem> items = zielSportTarget.getProgram().getProgramExtItems();
        ProgramTyp typ = zielSportTarget.getProgram().getTyp();
        // Manuell and the single-value types built by createTargetProgram are not program targets,
        // so they use the plain range fields.
        programTarget = typ == ProgramTyp.Std_Program || typ == ProgramTyp.Ext_Program || typ == ProgramTyp.Own_Ext_Program;
        programWithWarmUp = ProgramExtHelper.isZielTyp_With(ProgramZielTyp.WarmUp, items);
        programWithCoolDown = ProgramExtHelper.isZielTyp_With(ProgramZielTyp.CoolDown, items);
        // A program's own warm-up duration wins over the stored one; the picker for it is then
        // blocked in onClick.
        if (programWithWarmUp) {
            zielSportTarget.setWarmUp(true);
            zielSportTarget.setWarmUpInSekunden(ProgramExtHelper.getZielTyp_WarmUpTime(items));
        }
        if (programWithCoolDown) {
            zielSportTarget.setCoolDown(true);
            zielSportTarget.setCoolDownInSekunden(ProgramExtHelper.getZielTyp_CoolDownTime(items));
        }
        // setupUI does not call updateUI; the first filling of the views happens in onResume.
        setupUI();
        // The program (or route) the target runs, shown without the live position.
        if (savedInstanceState == null) {
            // Only on a fresh start; after recreation the fragment manager restores the chart
            // itself, so adding it again would replace the restored instance.
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.targetactivity_chart, FieldChart.newInstance(true, zielSportTarget.getMapType(), 0))
                    .commit();
        }
    }

    /**
     * A plain target without a program from the list (e.g. started from the main screen) runs one
     * segment of undefined range that the mode regulates.
     */
    private Program createTargetProgram(SportTargetMode mode) {
        Program program = new Program();
        program.setName(getString(R.string.universaltext_ziel));
        // Target_Time, Target_Distance, Target_Calories, Target_Stroke and any other mode fall to
        // Manuell, because only the range varies for them.
        switch (mode) {
            case Target_Watt:
                program.setTyp(ProgramTyp.Watt);
                break;
            case Target_Heartrate:
                program.setTyp(ProgramTyp.Heartrate);
                break;
            case Target_RPM:
                program.setTyp(ProgramTyp.RPM);
                break;
            case Target_SPM:
                program.setTyp(ProgramTyp.SPM);
                break;
            case Target_Speed:
                program.setTyp(ProgramTyp.Speed);
                break;
            default:
                program.setTyp(ProgramTyp.Manuell);
                break;
        }
        // A single segment with Undefiniert range and target starts at the trainer's minimum
        // incline and level; needsRange then reports true for it.
        ArrayList<ProgramExtProgramItem> items = new ArrayList<>();
        items.add(new ProgramExtProgramItem(ProgramExtProgramItem.LAYOUT_NORMAL, ProgramBereichTyp.Undefiniert, 0.0f, ProgramZielTyp.Undefiniert, 0.0f,
                aktivHometrainer.getMinIncline(), aktivHometrainer.getMinLevel(), 0));
        program.setProgramExtItems(items);
        return program;
    }

    private void setupUI() {
        txtTitle = findViewById(R.id.txtTargetActivity_Title);
        txtNotice = findViewById(R.id.txtTargetActivity_Notice);
        rgRange = findViewById(R.id.rgTargetActivity_Range);
        rbStroke = findViewById(R.id.rbTargetActivity_Stroke);

        rowTime = findViewById(R.id.rowTargetActivity_Time);
        rowDistance = findViewById(R.id.rowTargetActivity_Distance);
        rowCalories = findViewById(R.id.rowTargetActivity_Calories);
        rowStroke = findViewById(R.id.rowTargetActivity_Stroke);
        rowValue = findViewById(R.id.rowTargetActivity_Value);
        rowToleranz = findViewById(R.id.rowTargetActivity_Toleranz);
        rowReaktion = findViewById(R.id.rowTargetActivity_Reaktion);
        rowLevel = findViewById(R.id.rowTargetActivity_Level);
        rowFtp = findViewById(R.id.rowTargetActivity_Ftp);
        rowWarmUp = findViewById(R.id.rowTargetActivity_WarmUp);
        rowCoolDown = findViewById(R.id.rowTargetActivity_CoolDown);
        rowMaps = findViewById(R.id.rowTargetActivity_Maps);

        txtTime = findViewById(R.id.txtTargetActivity_Time);
        txtDistance = findViewById(R.id.txtTargetActivity_Distance);
        txtCalories = findViewById(R.id.txtTargetActivity_Calories);
        txtStroke = findViewById(R.id.txtTargetActivity_Stroke);
        txtValueLabel = findViewById(R.id.txtTargetActivity_Value_Label);
        txtValue = findViewById(R.id.txtTargetActivity_Value);
        txtToleranz = findViewById(R.id.txtTargetActivity_Toleranz);
        txtReaktion = findViewById(R.id.txtTargetActivity_Reaktion);
        txtLevel = findViewById(R.id.txtTargetActivity_Level);
        txtFtp = findViewById(R.id.txtTargetActivity_Ftp);
        txtWarmUp = findViewById(R.id.txtTargetActivity_WarmUp);
        txtCoolDown = findViewById(R.id.txtTargetActivity_CoolDown);
        chkWarmUp = findViewById(R.id.chkTargetActivity_WarmUp);
        chkCoolDown = findViewById(R.id.chkTargetActivity_CoolDown);

        // One listener serves all value fields and both checkboxes; onClick tells them apart by
        // view id.
        for (View v : new View[]{txtTime, txtDistance, txtCalories, txtStroke, txtValue, txtToleranz, txtReaktion,
                txtLevel, txtFtp, txtWarmUp, txtCoolDown, chkWarmUp, chkCoolDown}) {
            v.setOnClickListener(this);
        }
        // OK, settings and map view buttons go through onClick as well.
        findViewById(R.id.btnTargetActivity_Ok).setOnClickListener(this);
        findViewById(R.id.btnTargetActivity_Settings).setOnClickListener(this);
        findViewById(R.id.btnTargetActivity_MapsView).setOnClickListener(this);

        // Preselects the radio button that matches the current mode; any mode that is not a range
        // mode shows Time as checked.
        switch (zielSportTarget.getSportTargetMode()) {
            case Target_Distance:
                rgRange.check(R.id.rbTargetActivity_Distance);
                break;
            case Target_Calories:
                rgRange.check(R.id.rbTargetActivity_Calories);
                break;
            case Target_Stroke:
                rgRange.check(R.id.rbTargetActivity_Stroke);
                break;
            default:
                rgRange.check(R.id.rbTargetActivity_Time);
                break;
        }
        // Registered after the first check, so the mode the caller chose stays.
        rgRange.setOnCheckedChangeListener((group, checkedId) -> {
            // Choosing a range button changes the target's mode itself, so a regulated mode such
            // as watt is replaced when the radio group is visible and a button is picked.
            if (checkedId == R.id.rbTargetActivity_Distance) zielSportTarget.setSportTargetMode(SportTargetMode.Target_Distance);
            else if (checkedId == R.id.rbTargetActivity_Calories) zielSportTarget.setSportTargetMode(SportTargetMode.Target_Calories);
            else if (checkedId == R.id.rbTargetActivity_Stroke) zielSportTarget.setSportTargetMode(SportTargetMode.Target_Stroke);
            else zielSportTarget.setSportTargetMode(SportTargetMode.Target_Time);
            updateUI();
        });
    }

    /**
     * The range can be chosen for plain "target" programs and level programs, whose segments have
     * no range of their own.
     */
    private boolean isRangeSelectable() {
        // Interval programs and the single-value target types return false, so their range stays
        // fixed.
        ProgramTyp typ = zielSportTarget.getProgram().getTyp();
        return typ == ProgramTyp.Manuell || typ == ProgramTyp.Std_Program;
    }

    /**
     * Undefined segments share the range of the whole target; an interval program with its own
     * segment ranges needs none.
     */
    private boolean needsRange() {
        // FTP and map modes get their length from their own program or route, so no range row is
        // shown.
        SportTargetMode mode = zielSportTarget.getSportTargetMode();
        if (mode == SportTargetMode.Target_FTP || mode == SportTargetMode.Target_Maps) return false;
        // True when at least one segment has an undefined range and so must take the target's
        // overall range.
        return ProgramExtHelper.isBereichTyp_With(ProgramBereichTyp.Undefiniert, zielSportTarget.getProgram().getProgramExtItems());
    }

    private void updateUI() {
        // Reads mode and program fresh on every call, because radio buttons and clicks may have
        // changed them since the last call.
        SportTargetMode mode = zielSportTarget.getSportTargetMode();
        Program program = zielSportTarget.getProgram();

        txtTitle.setText(program.getName());
        txtNotice.setText(program.getNotice());

        // The range rows below are shown only when range is true; byTime also depends on it.
        boolean range = needsRange();
        // The radio group also needs a selectable program type; otherwise only the row of the
        // current range is shown.
        rgRange.setVisibility(range && isRangeSelectable() ? View.VISIBLE : View.GONE);
        // Stroke as a range only exists for trainers that count strokes.
        rbStroke.setVisibility(aktivHometrainer.hasStroke() ? View.VISIBLE : View.GONE);

        // These three checks are independent of range, so the rows below combine them with range
        // again.
        boolean byDistance = mode == SportTargetMode.Target_Distance;
        boolean byCalories = mode == SportTargetMode.Target_Calories;
        boolean byStroke = mode == SportTargetMode.Target_Stroke;
        // Time is the fallback range: for Target_Watt with a needed range, all three flags are
        // false, so byTime is true and the time row is shown.
        boolean byTime = range && !byDistance && !byCalories && !byStroke;

        // Time plus the chosen warm-up and cool-down may not exceed 99 minutes.
        if (byTime) {
            // Example: with warm-up of 300 s and cool-down of 600 s both on, the time may be at
            // most 900 s less than MAX_TIME_IN_SECOND; a larger stored time is cut down and a
            // toast is shown.
            int maxSekunden = SportTarget.MAX_TIME_IN_SECOND - getWarmUpCoolDownSekunden();
            // This runs on every refresh, so turning on a warm-up later also shortens a time that
            // was valid before.
            if (getTimeInSekunden() > maxSekunden) {
                showToast(R.string.universaltext_time_max_error);
                setTimeInSekunden(maxSekunden);
            }
        }

        // At most one range row is visible, because the by-flags exclude each other.
        rowTime.setVisibility(byTime ? View.VISIBLE : View.GONE);
        rowDistance.setVisibility(range && byDistance ? View.VISIBLE : View.GONE);
        rowCalories.setVisibility(range && byCalories ? View.VISIBLE : View.GONE);
        rowStroke.setVisibility(range && byStroke ? View.VISIBLE : View.GONE);

        // Minutes by integer division: 150 s are shown as 2.
        txtTime.setText(String.format(Locale.getDefault(), "%d", getTimeInSekunden() / 60));
        // Meters shown as kilometres with one decimal, e.g. 2500 m as 2.5.
        txtDistance.setText(String.format(Locale.getDefault(), "%.1f", getDistanceInMeter() / 1000f));
        txtCalories.setText(String.valueOf(getCalories()));
        txtStroke.setText(String.valueOf(getStroke()));

        // value stays true only for the five regulated modes; all other modes hide value,
        // tolerance and reaction rows.
        boolean value = true;
        // Each case fills the same three fields from its own group of getters; Speed alone formats
        // value and tolerance as decimals.
        switch (mode) {
            case Target_Watt:
                txtValueLabel.setText(R.string.universaltext_watt);
                txtValue.setText(String.valueOf(zielSportTarget.getWatt()));
                txtToleranz.setText(String.valueOf(zielSportTarget.getWatt_toleranz()));
                txtReaktion.setText(String.valueOf(zielSportTarget.getWatt_reaktion()));
                break;
            case Target_Heartrate:
                txtValueLabel.setText(R.string.universaltext_herzfrequenz);
                txtValue.setText(String.valueOf(zielSportTarget.getHrc()));
                txtToleranz.setText(String.valueOf(zielSportTarget.getHrc_toleranz()));
                txtReaktion.setText(String.valueOf(zielSportTarget.getHrc_reaktion()));
                break;
            case Target_RPM:
                txtValueLabel.setText(R.string.target_activity_rpm_rpm);
                txtValue.setText(String.valueOf(zielSportTarget.getRpm()));
                txtToleranz.setText(String.valueOf(zielSportTarget.getRpm_toleranz()));
                txtReaktion.setText(String.valueOf(zielSportTarget.getRpm_reaktion()));
                break;
            case Target_SPM:
                txtValueLabel.setText(R.string.universaltext_schlaege_pro_minute);
                txtValue.setText(String.valueOf(zielSportTarget.getSpm()));
                txtToleranz.setText(String.valueOf(zielSportTarget.getSpm_toleranz()));
                txtReaktion.setText(String.valueOf(zielSportTarget.getSpm_reaktion()));
                break;
            case Target_Speed:
                txtValueLabel.setText(R.string.universaltext_geschwindigkeit);
                txtValue.setText(String.format(Locale.getDefault(), "%.1f", zielSportTarget.getSpeed()));
                txtToleranz.setText(String.format(Locale.getDefault(), "%.1f", zielSportTarget.getSpeed_toleranz()));
                txtReaktion.setText(String.valueOf(zielSportTarget.getSpeed_reaktion()));
                break;
            default:
                value = false;
                break;
        }
        // The three rows are shown or hidden together.
        rowValue.setVisibility(value ? View.VISIBLE : View.GONE);
        rowToleranz.setVisibility(value ? View.VISIBLE : View.GONE);
        rowReaktion.setVisibility(value ? View.VISIBLE : View.GONE);
        // The regulated targets move the level between the target's limits.
        rowLevel.setVisibility(value && aktivHometrainer.hasLevelElektrisch() && !aktivHometrainer.isLaufband() ? View.VISIBLE : View.GONE);
        // Levels are truncated to whole numbers for display, e.g. 3.7 shows as 3.
        txtLevel.setText(String.format(Locale.getDefault(), "%d - %d", (int) zielSportTarget.getMinLevel(), (int) zielSportTarget.getMaxLevel()));

        // The FTP regulation row needs an electric level adjustment, like the level row.
        rowFtp.setVisibility(mode == SportTargetMode.Target_FTP && aktivHometrainer.hasLevelElektrisch() ? View.VISIBLE : View.GONE);
        txtFtp.setText(zielSportTarget.getFtp_Modus_Regelung().getTextStringRes(this));

        // The map preview frame follows the same visibility as the map row.
        rowMaps.setVisibility(mode == SportTargetMode.Target_Maps ? View.VISIBLE : View.GONE);
        // the route preview of the map mode
        findViewById(R.id.frameTargetActivity_Maps).setVisibility(rowMaps.getVisibility());
        // The fragment tag keeps the map preview from being created twice; commitNow attaches it
        // before this method returns.
        if (mode == SportTargetMode.Target_Maps && getSupportFragmentManager().findFragmentByTag("fieldMapsTarget") == null)
            getSupportFragmentManager().beginTransaction().replace(R.id.frameTargetActivity_Maps, FieldMapsTarget.newInstance(), "fieldMapsTarget").commitNow();

        // FTP and map runs get no warm-up or cool-down rows, and exitActivity adds no segments for
        // them.
        boolean warm = mode != SportTargetMode.Target_FTP && mode != SportTargetMode.Target_Maps;
        rowWarmUp.setVisibility(warm ? View.VISIBLE : View.GONE);
        rowCoolDown.setVisibility(warm ? View.VISIBLE : View.GONE);
        // The checkboxes always mirror the target, so a click that changes the flag is shown again
        // after updateUI.
        chkWarmUp.setChecked(zielSportTarget.isWarmUp());
        chkCoolDown.setChecked(zielSportTarget.isCoolDown());
        // A program with its own warm-up or cool-down locks its checkbox, so the user cannot turn
        // off a segment the program contains.
        chkWarmUp.setEnabled(!programWithWarmUp);
        chkCoolDown.setEnabled(!programWithCoolDown);
        // Durations are stored in seconds and shown in whole minutes.
        txtWarmUp.setText(String.valueOf(zielSportTarget.getWarmUpInSekunden() / 60));
        txtCoolDown.setText(String.valueOf(zielSportTarget.getCoolDownInSekunden() / 60));
    
        // The chart draws the program of the target on request (it shows no live position here).
        androidx.fragment.app.Fragment chart = getSupportFragmentManager().findFragmentById(R.id.targetactivity_chart);
        // The chart is refreshed only when its view exists, because updateUI can run before the
        // fragment has created it.
        if (chart instanceof FieldChart && chart.getView() != null) {
            ((FieldChart) chart).updateChart(true);
        }
    }

    /**
     * Counts only the parts that are switched on, e.g. warm-up on with 300 s and cool-down off
     * with 600 s gives 300.
     */
    private int getWarmUpCoolDownSekunden() {
        int sekunden = 0;
        // The stored duration is ignored while its checkbox is off, so turning it off gives the
        // time picker more room.
        if (zielSportTarget.isWarmUp()) sekunden += zielSportTarget.getWarmUpInSekunden();
        if (zielSportTarget.isCoolDown()) sekunden += zielSportTarget.getCoolDownInSekunden();
        return sekunden;
    }

    // Programs keep their own range values (the *_program fields), plain targets the plain ones.
    private int getTimeInSekunden() {
        // Only the range fields are split this way; value, tolerance, level and warm-up are always
        // the plain fields.
        return programTarget ? zielSportTarget.getTimeInSekunden_program() : zielSportTarget.getTimeInSekunden();
    }

    /**
     * Used by the time picker and by the time limit check in updateUI, so both write to the same
     * field.
     */
    private void setTimeInSekunden(int value) {
        if (programTarget) zielSportTarget.setTimeInSekunden_program(value);
        else zielSportTarget.setTimeInSekunden(value);
    }

    /**
     * Same field choice as the time getter, in meters.
     */
    private int getDistanceInMeter() {
        return programTarget ? zielSportTarget.getDistanceInMeter_program() : zielSportTarget.getDistanceInMeter();
    }

    /**
     * Written by the distance dialog in whole meters.
     */
    private void setDistanceInMeter(int value) {
        if (programTarget) zielSportTarget.setDistanceInMeter_program(value);
        else zielSportTarget.setDistanceInMeter(value);
    }

    /**
     * Same field choice for the calorie range.
     */
    private int getCalories() {
        return programTarget ? zielSportTarget.getCalories_program() : zielSportTarget.getCalories();
    }

    /**
     * Written by the calorie picker.
     */
    private void setCalories(int value) {
        if (programTarget) zielSportTarget.setCalories_program(value);
        else zielSportTarget.setCalories(value);
    }

    /**
     * Same field choice for the stroke range.
     */
    private int getStroke() {
        return programTarget ? zielSportTarget.getStroke_program() : zielSportTarget.getStroke();
    }

    /**
     * Written by the stroke picker.
     */
    private void setStroke(int value) {
        if (programTarget) zielSportTarget.setStroke_program(value);
        else zielSportTarget.setStroke(value);
    }

    /**
     * Also runs when the user comes back from the settings or map view screens, so their changes
     * show up here.
     */
    @Override
    protected void onResume() {
        super.onResume();
        // txtTitle is null when onCreate finished early without calling setupUI.
        if (zielSportTarget != null && txtTitle != null) updateUI();
    }

    /**
     * Saves the edited target, so its changes survive recreation; onCreate reads it under the same
     * key.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Written before the super call, in the same bundle the framework saves.
        outState.putSerializable(KEY_ZIELSPORTTARGET, zielSportTarget);
        super.onSaveInstanceState(outState);
    }

    /**
     * Dialog buttons change the target later in their callbacks; direct toggles change it here.
     * Every branch except OK ends in updateUI.
     */
    @Override
    public void onClick(View v) {
        // Ids are compared with if-else rather than a switch.
        int id = v.getId();
        // The time maximum leaves room for the enabled warm-up and cool-down, the same limit
        // updateUI enforces; values are in seconds with a 60 s minimum.
        if (id == R.id.txtTargetActivity_Time) {
            pickTime(getTimeInSekunden(), 60, SportTarget.MAX_TIME_IN_SECOND - getWarmUpCoolDownSekunden(), this::setTimeInSekunden);
        } else if (id == R.id.txtTargetActivity_WarmUp && !programWithWarmUp) {
            pickTime(zielSportTarget.getWarmUpInSekunden(), 60, SportTarget.MAX_WARMUP_TIME_IN_SECOND, zielSportTarget::setWarmUpInSekunden);
        } else if (id == R.id.txtTargetActivity_CoolDown && !programWithCoolDown) {
            pickTime(zielSportTarget.getCoolDownInSekunden(), 60, SportTarget.MAX_COOLDOWN_TIME_IN_SECOND, zielSportTarget::setCoolDownInSekunden);
        } else if (id == R.id.chkTargetActivity_WarmUp) {
            // The checkbox has already toggled when the click arrives, so its new state is copied
            // into the target.
            zielSportTarget.setWarmUp(chkWarmUp.isChecked());
        } else if (id == R.id.chkTargetActivity_CoolDown) {
            zielSportTarget.setCoolDown(chkCoolDown.isChecked());
        } else if (id == R.id.txtTargetActivity_Distance) {
            // The dialog returns kilometres and hundreds of meters: 2 and 5 store 2500 m.
            DialogDistancePicker picker = new DialogDistancePicker(this, new DialogDistancePicker.CallbackDialog() {
                @Override
                public void callback_Ok(int km, int hundredMeter) {
                    setDistanceInMeter(km * 1000 + hundredMeter * 100);
                    updateUI();
                }

                @Override
                public void callback_Cancel() {
                }
            });
            // The title must be set before show opens the dialog.
            picker.setTitle(getString(R.string.universaltext_distanz));
            // 100 m is the smallest distance that can be chosen.
            picker.setMinMaxMessage(100, SportTarget.MAX_DISTANCE_IN_METER);
            picker.show(getDistanceInMeter());
        } else if (id == R.id.txtTargetActivity_Calories) {
            // Calories start at 10 kcal; no decimal input.
            pickNumber(getString(R.string.universaltext_kalorien), getString(R.string.universaltext_kcal), false,
                    getCalories(), 10, SportTarget.MAX_CALORIE, this::setCalories);
        } else if (id == R.id.txtTargetActivity_Stroke) {
            // Strokes have no unit label, so an empty string is passed.
            pickNumber(getString(R.string.universaltext_schlaege), "", false,
                    getStroke(), 1, SportTarget.MAX_STROKE, this::setStroke);
        } else if (id == R.id.txtTargetActivity_Value) {
            // The number selects what pickValue edits: 0 the value, 1 the tolerance, 2 the
            // reaction time.
            pickValue(0);
        } else if (id == R.id.txtTargetActivity_Toleranz) {
            pickValue(1);
        } else if (id == R.id.txtTargetActivity_Reaktion) {
            pickValue(2);
        } else if (id == R.id.txtTargetActivity_Level) {
            // The level picker writes both ends at once in one callback.
            DialogMinMaxLevelPicker picker = new DialogMinMaxLevelPicker(this, false, new DialogMinMaxLevelPicker.OnDialogCallback() {
                @Override
                public void callback_Ok(int valueMin, int valueMax) {
                    // The chosen range is stored in the target; the dialog is given the trainer's
                    // levels as its limits.
                    zielSportTarget.setMinLevel(valueMin);
                    zielSportTarget.setMaxLevel(valueMax);
                    updateUI();
                }

                @Override
                public void callback_Cancel() {
                }
            });
            // Limits are the trainer's levels and the starting values are the target's current
            // ones.
            picker.setTitle(getString(R.string.targetextraactivity_picker_level_title));
            picker.setMinMaxMessage((int) aktivHometrainer.getMinLevel(), (int) aktivHometrainer.getMaxLevel());
            picker.show((int) zielSportTarget.getMinLevel(), (int) zielSportTarget.getMaxLevel());
        } else if (id == R.id.txtTargetActivity_Ftp) {
            // Switches between MANUELL and AUTO; any value that is not MANUELL becomes MANUELL.
            zielSportTarget.setFtp_Modus_Regelung(zielSportTarget.getFtp_Modus_Regelung() == ModusRegelung.MANUELL ? ModusRegelung.AUTO : ModusRegelung.MANUELL);
        } else if (id == R.id.btnTargetActivity_Settings) {
            // These screens edit the shared target; onResume refreshes this screen when they
            // close.
            TargetSettingsActivity.activityStart(this);
        } else if (id == R.id.btnTargetActivity_MapsView) {
            TargetMapsViewActivity.activityStart(this);
        } else if (id == R.id.btnTargetActivity_Ok) {
            // exitActivity finishes the activity, so updateUI is skipped here.
            exitActivity();
            return;
        }
        // Reached for checkbox and FTP toggles, for dialogs that just opened, and for locked
        // warm-up or cool-down fields that did nothing.
        updateUI();
    }

    /**
     * Lets the picker helpers write into any int field through a method reference or lambda.
     */
    private interface ValueSetter {
        void set(int value);
    }

    /**
     * Generic duration picker in seconds; on OK the setter gets the value and the screen is
     * refreshed, on cancel nothing changes.
     */
    private void pickTime(int current, int min, int max, final ValueSetter setter) {
        DialogTimePicker picker = new DialogTimePicker(this, new DialogTimePicker.OnDialogCallback() {
            @Override
            public void callback_Ok(int time) {
                // updateUI runs after the set, so the time limit check sees the new value.
                setter.set(time);
                updateUI();
            }

            @Override
            public void callback_Cancel() {
            }
        });
        // Every duration uses the same title, whatever field is edited.
        picker.setTitle(getString(R.string.targetextraactivity_picker_dauer_title));
        picker.setMinMaxMessage(min, max);
        picker.show(current);
    }

    /**
     * komma turns on decimal input; callers then pass values scaled by ten, as Speed does.
     */
    private void pickNumber(String title, String einheit, boolean komma, int current, int min, int max, final ValueSetter setter) {
        // The setter is called only from the OK callback, so cancelling leaves the target
        // unchanged.
        DialogNumberPicker picker = new DialogNumberPicker(this, komma, new DialogNumberPicker.CallbackDialog() {
            @Override
            public void callback_Ok(int value) {
                setter.set(value);
                updateUI();
            }

            @Override
            public void callback_Cancel() {
            }
        });
        picker.setTitle(title);
        picker.setEinheit(einheit);
        // Limits come from the caller for each field.
        picker.setMinMaxMessage(min, max);
        picker.show(current);
    }

    /**
     * typ 0 is the target value, 1 its tolerance, 2 the reaction time in seconds. Speed is picked
     * in tenths of km/h.
     */
    private void pickValue(final int typ) {
        // A short alias for the target, used in the method references below.
        final SportTarget t = zielSportTarget;
        String reaktion = getString(R.string.targetextraactivity_picker_dauer_title);
        String s = getString(R.string.universaltext_s);
        // Modes without a regulated value reach the default branch and open no dialog.
        switch (t.getSportTargetMode()) {
            case Target_Watt:
                // Watt tolerance is 1 to 20 W and reaction 1 to 120 s.
                if (typ == 0) pickNumber(getString(R.string.targetextraactivity_picker_watt_title), getString(R.string.universaltext_w), false, t.getWatt(), 1, SportTarget.MAX_WATT, t::setWatt);
                else if (typ == 1) pickNumber(getString(R.string.targetextraactivity_picker_watt_title), getString(R.string.universaltext_w), false, t.getWatt_toleranz(), 1, 20, t::setWatt_toleranz);
                else pickNumber(reaktion, s, false, t.getWatt_reaktion(), 1, 120, t::setWatt_reaktion);
                break;
            case Target_Heartrate:
                // The heart rate value is limited by MIN_HR and MAX_HR instead of starting at 1.
                if (typ == 0) pickNumber(getString(R.string.universaltext_herzfrequenz), getString(R.string.universaltext_bpm), false, t.getHrc(), SportTarget.MIN_HR, SportTarget.MAX_HR, t::setHrc);
                else if (typ == 1) pickNumber(getString(R.string.universaltext_herzfrequenz), getString(R.string.universaltext_bpm), false, t.getHrc_toleranz(), 1, 20, t::setHrc_toleranz);
                else pickNumber(reaktion, s, false, t.getHrc_reaktion(), 1, 120, t::setHrc_reaktion);
                break;
            case Target_RPM:
                // RPM reaction time starts at 10 s, unlike the other modes, which start at 1 s.
                if (typ == 0) pickNumber(getString(R.string.target_activity_rpm_rpm), "", false, t.getRpm(), 1, SportTarget.MAX_RPM, t::setRpm);
                else if (typ == 1) pickNumber(getString(R.string.target_activity_rpm_rpm), "", false, t.getRpm_toleranz(), 1, 20, t::setRpm_toleranz);
                else pickNumber(reaktion, s, false, t.getRpm_reaktion(), 10, 120, t::setRpm_reaktion);
                break;
            case Target_SPM:
                // Same layout as RPM: no unit label, tolerance 1 to 20.
                if (typ == 0) pickNumber(getString(R.string.universaltext_schlaege_pro_minute), "", false, t.getSpm(), 1, SportTarget.MAX_SPM, t::setSpm);
                else if (typ == 1) pickNumber(getString(R.string.universaltext_schlaege_pro_minute), "", false, t.getSpm_toleranz(), 1, 20, t::setSpm_toleranz);
                else pickNumber(reaktion, s, false, t.getSpm_reaktion(), 1, 120, t::setSpm_reaktion);
                break;
            case Target_Speed:
                // Speed is edited in tenths: 12.3 km/h becomes 123, and picking 125 stores 12.5;
                // tolerance 10 to 50 stands for 1.0 to 5.0 km/h.
                if (typ == 0) pickNumber(getString(R.string.universaltext_geschwindigkeit), getString(R.string.universaltext_kmh), true, Math.round(t.getSpeed() * 10), 10, Math.round(SportTarget.MAX_SPEED * 10), v -> t.setSpeed(v / 10f));
                else if (typ == 1) pickNumber(getString(R.string.universaltext_geschwindigkeit), getString(R.string.universaltext_kmh), true, Math.round(t.getSpeed_toleranz() * 10), 10, 50, v -> t.setSpeed_toleranz(v / 10f));
                else pickNumber(reaktion, s, false, t.getSpeed_reaktion(), 1, 120, t::setSpeed_reaktion);
                break;
            // Range and FTP modes have nothing to pick here.
            default:
                break;
        }
    }

    /**
     * Saves the target for the trainer, then turns it into the run: the range of a program goes
     * into the plain fields, warm-up and cool-down become the first and last segment, and the time
     * counts them in.
     */
    private void exitActivity() {
        // Logs on exit with an empty message.
        MyLog.info("");
        SportTargetMode mode = zielSportTarget.getSportTargetMode();
        // Saving comes first, before the range copy and the added segments below change the
        // target.
        Database_Allgemein_Equipment db = new Database_Allgemein_Equipment(this);
        // FTP targets use their own save method; the watt of the FTP segments is then taken from
        // the user's FTP.
        if (mode == SportTargetMode.Target_FTP) {
            db.updateData_HomeTrainer_Target_FTP_in_Equipment(user, aktivHometrainer, zielSportTarget, true);
            ProgramFTPHelper.setWattInProgramFTPItems(zielSportTarget.getProgram(), user.getFtp());
            // FTP runs never get extra warm-up or cool-down, whatever the checkboxes showed.
            zielSportTarget.setWarmUp(false);
            zielSportTarget.setCoolDown(false);
        } else {
            // Every other mode, maps included, is saved by the general target method.
            db.updateData_HomeTrainer_Target_in_Equipment(user, aktivHometrainer, zielSportTarget, true);
        }

        // The run reads the plain fields, so a program's range values are copied into them here.
        if (programTarget) {
            zielSportTarget.setTimeInSekunden(zielSportTarget.getTimeInSekunden_program());
            zielSportTarget.setDistanceInMeter(zielSportTarget.getDistanceInMeter_program());
            zielSportTarget.setCalories(zielSportTarget.getCalories_program());
            zielSportTarget.setStroke(zielSportTarget.getStroke_program());
        }

        // Warm-up and cool-down are only added for modes that showed those rows in updateUI.
        if (mode != SportTargetMode.Target_FTP && mode != SportTargetMode.Target_Maps) {
            ArrayList<ProgramExtProgramItem> items = zielSportTarget.getProgram().getProgramExtItems();
            // Taken before the warm-up is inserted at index 0, so both new segments use the
            // incline of the program's original first segment.
            ProgramExtProgramItem first = items.get(0);
            // A program with its own warm-up already has one, so adding another would make two.
            if (zielSportTarget.isWarmUp() && !programWithWarmUp) {
                // Both added segments are time segments at the trainer's minimum level.
                items.add(0, new ProgramExtProgramItem(ProgramExtProgramItem.LAYOUT_NORMAL, ProgramBereichTyp.Time, zielSportTarget.getWarmUpInSekunden(), ProgramZielTyp.WarmUp,
                        0.0f, first.getBasisIncline(), aktivHometrainer.getMinLevel(), 0));
            }
            // The cool-down is appended as the last segment.
            if (zielSportTarget.isCoolDown() && !programWithCoolDown) {
                // Its duration is the cool-down time in seconds.
                items.add(new ProgramExtProgramItem(ProgramExtProgramItem.LAYOUT_NORMAL, ProgramBereichTyp.Time, zielSportTarget.getCoolDownInSekunden(), ProgramZielTyp.CoolDown,
                        0.0f, first.getBasisIncline(), aktivHometrainer.getMinLevel(), 0));
            }
            // Undefined segments share the time that is left after warm-up and cool-down.
            zielSportTarget.setTimeInSekunden(zielSportTarget.getTimeInSekunden() + getWarmUpCoolDownSekunden());
        }

        // Map type is kept only for map runs and reset to 0 for all others.
        if (mode != SportTargetMode.Target_Maps) zielSportTarget.setMapType(0);
        // Each confirmed run gets a new random id, even when the settings are unchanged.
        zielSportTarget.setUniqueID(UUID.randomUUID());
        // Puts the finished target into AktivSettings.
        AktivSettings.getInstance().setZielSportTarget(zielSportTarget);
        MyLog.info(zielSportTarget.toString());

        // Both extras are false for a run started from this screen.
        Intent data = new Intent();
        // No countdown is requested for this run.
        data.putExtra(Constants.INTENT_SHOW_COUNTDOWN, false);
        // A new run: no recovery check runs yet, the finish view (intent_finish) is not shown.
        data.putExtra(Constants.INTENT_FINISH, false);
        // Finishing here returns the result to the activity that called startActivityForResult.
        setResult(RESULT_OK, data);
        finish();
    }

    /**
     * The options menu of the target settings screens is reused here.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.activity_targetsetting, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Up arrow and the website item are handled; anything else goes to the base class.
        int id = item.getItemId();
        // The up arrow behaves like the back key, so no result is set and the caller sees a
        // cancelled result.
        if (id == android.R.id.home) {
            onBackPressed();
            return true;
        } else if (id == R.id.menu_myhomefit_website_main) {
            // Opens a fixed web address.
            openWebURL_MyHomeFIT("http://fitnessapp.example/");
            return true;
        }
        // Unhandled items are passed to the superclass.
        return super.onOptionsItemSelected(item);
    }

    /**
     * The base class gets layout, toolbar title and ad view ids from these methods.
     */
    @Override
    protected int getLayoutId() {
        return R.layout.activity_target;
    }

    /**
     * The toolbar shows the same title as the mode chooser dialog.
     */
    @Override
    protected int getToolbarTitleId() {
        return R.string.targetextraactivity_title;
    }

    /**
     * 0 is not a valid resource id, so no ad container is given.
     */
    @Override
    protected int getMyAdViewContainerId() {
        return 0;
    }

    /**
     * Likewise no ad view id.
     */
    @Override
    protected int getMyAdViewId() {
        return 0;
    }

    /**
     * The permission and ad callbacks below have no work on this screen and are left empty.
     */
    @Override
    protected void onPermissionBLEFinished(boolean ok) {
    }

    /**
     * File permission results are ignored here.
     */
    @Override
    protected void onPermissionFileFinished(boolean ok) {
    }

    /**
     * Ad events need no handling here.
     */
    @Override
    protected void onMyAdLoaded() {
    }

    /**
     * A failed ad load changes nothing on this screen.
     */
    @Override
    protected void onMyAdFailedToLoad(LoadAdError err) {
    }

    /**
     * Closing an ad changes nothing here.
     */
    @Override
    protected void onMyAdClosed() {
    }

    /**
     * The overlay permission result is not used here.
     */
    @Override
    protected void onPermissionOverlayFinished() {
    }
}
