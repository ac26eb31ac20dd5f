/*
 * Lets the user pick which value one display field shows. The screen lists the value variants that
 * the active trainer and its sensors can supply, and returns the chosen one to the caller.
 * activityStart launches it for a result, passing a layout type and a field id. onCreate restores
 * those two values from saved state or from the intent, builds the option list with generateList
 * and hands that same list to FieldValueSelectListAdapter. A row click passes its position to
 * exitActivity, which returns the layout id, field id and chosen variant. The static
 * fillScreenValue works apart from the screen: it fills the UNDEFINIERT slots of a field list with
 * defaults the given trainer supports.
 */
package com.nordabex.myhomefit.Activity.ValueSelect;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.nordabex.myhomefit.Activity.BaseActivity;
import com.nordabex.myhomefit.Activity.Tools.RecyclerTouchListener;
import com.nordabex.myhomefit.Fields.Constants;
import com.nordabex.myhomefit.Fields.Hometrainer;
import com.nordabex.myhomefit.Fields.LayoutTyp;
import com.nordabex.myhomefit.Fragment.FieldValues_Variant;
import com.nordabex.myhomefit.R;
import com.nordabex.myhomefit.Utility.MyLog;
import com.nordabex.myhomefit.Utility.Utils;
import com.google.android.gms.ads.LoadAdError;

import java.util.ArrayList;

public class FieldValueSelectActivity extends BaseActivity {
    /**
     * Intent extra keys written by activityStart and read in onCreate; the KEY_ constants below
     * are separate keys used only for saved instance state.
     */
    private static final String ARG_LAYOUTTYP = "ARG_LAYOUTTYP";
    private static final String ARG_FIELDID = "ARG_FIELDID";

    private static final String KEY_LAYOUTTYP = "KEY_LAYOUTTYP";
    private static final String KEY_FIELDID = "KEY_FIELDID";

    /**
     * Identifies which layout, and which field on it, the choice is for; both go back unchanged in
     * the result so the caller can tell which field to update.
     */
    private LayoutTyp layoutTyp;
    private int fieldID;

    /**
     * Rows in display order; the adapter is given this same list instance, so a clicked adapter
     * position indexes it directly in exitActivity.
     */
    private ArrayList<FieldValueSelectListItem> listItemArrayList;
    private FieldValueSelectListAdapter adapter;

    /**
     * The layout type travels as its integer id because the extra is an int; the caller receives
     * the outcome in its activity-result callback under
     * Constants.REQUESTCODE_FIELDVALUESELECTACTIVITY.
     */
    public static void activityStart(Activity act, LayoutTyp layoutTyp, int fieldID) {
        Intent intent = new Intent(act, FieldValueSelectActivity.class);
        intent.putExtra(ARG_LAYOUTTYP, layoutTyp.id());
        intent.putExtra(ARG_FIELDID, fieldID);
        act.startActivityForResult(intent, Constants.REQUESTCODE_FIELDVALUESELECTACTIVITY);
    }
    @Override
    protected int getLayoutId() {
        return R.layout.activity_fieldvalueselect;
    }

    @Override
    protected int getToolbarTitleId() {
        return R.string.activity_fieldvalueselect_title;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // user is inherited from the base activity; when it is null the screen closes at once, the
        // rest of onCreate does not run and no result is set.
        if (user == null) {
            MyLog.error("Kein User ausgewaehlt");
            showToast(R.string.universaltext_error_ups);
            finish();
            return;
        }
        // Saved state takes precedence over the intent, so after the activity is recreated the
        // values come from onSaveInstanceState rather than from the launching intent.
        if (savedInstanceState != null) {
            MyLog.info("savedInstanceState != null");
            layoutTyp = LayoutTyp.fromId(savedInstanceState.getInt(KEY_LAYOUTTYP));
            fieldID = savedInstanceState.getInt(KEY_FIELDID);
        } else {
            Intent intent = getIntent();
            if (intent!= null) {
                MyLog.info("intent != null");
                // Each extra is read only when present: a missing ARG_FIELDID leaves fieldID at 0,
                // and a missing ARG_LAYOUTTYP leaves layoutTyp null. Both onSaveInstanceState and
                // exitActivity call layoutTyp.id(), so launch through activityStart, which sets
                // both extras.
                if (intent.hasExtra(ARG_LAYOUTTYP))
                    layoutTyp = LayoutTyp.fromId(intent.getIntExtra(ARG_LAYOUTTYP, 0));
                if (intent.hasExtra(ARG_FIELDID))
                    fieldID = intent.getIntExtra(ARG_FIELDID, 0);
            }
        }
        RecyclerView mRecyclerView;
        RecyclerView.LayoutManager mLayoutManager;
        mLayoutManager = new LinearLayoutManager(this, RecyclerView.VERTICAL, false);

        mRecyclerView = findViewById(R.id.list_FieldValue);
        // On a large tablet in landscape the options are shown in a two-column grid; otherwise
        // they form a single vertical list.
        if (Utils.isLargeTabletAndLandscape(this)) {
            mLayoutManager = new GridLayoutManager(this, 2);
        } else {
            mLayoutManager = new LinearLayoutManager(this, RecyclerView.VERTICAL, false);
        }
        mRecyclerView.setLayoutManager(mLayoutManager);
        mRecyclerView.setItemAnimator(new DefaultItemAnimator());
        // The options are built once per creation from the active trainer, so they reflect the
        // trainer and sensors available at that moment.
        listItemArrayList = generateList();
        adapter = new FieldValueSelectListAdapter(this, listItemArrayList);
        mRecyclerView.setAdapter(adapter);

        // Only a single tap chooses a value; the long-press and swipe callbacks have empty bodies.
        mRecyclerView.addOnItemTouchListener(new RecyclerTouchListener(this, mRecyclerView, new RecyclerTouchListener.OnTouchActionListener() {
            @Override
            public void onClick(View view, final int position) {
                MyLog.info("Click pos:" + position);
                exitActivity(position);
            }

            @Override
            public void onLongPress(View view, int position) {
            }

            @Override
            public void onLeftSwipe(View view, int position) {
            }

            @Override
            public void onRightSwipe(View view, int position) {
            }
        }));
    }
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        MyLog.info("");
        // Writes the same two values onCreate restores, under the KEY_ keys; layoutTyp must be
        // non-null here or id() throws.
        outState.putInt(KEY_LAYOUTTYP, layoutTyp.id());
        outState.putInt(KEY_FIELDID, fieldID);
        super.onSaveInstanceState(outState);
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

    /**
     * Both ad view ids are 0, and the ad and permission callbacks around them have empty bodies,
     * so this screen reacts to none of those events.
     */
    @Override
    protected int getMyAdViewContainerId() {
        return 0;
    }

    @Override
    protected int getMyAdViewId() {
        return 0;
    }

    @Override
    protected void onPermissionBLEFinished(boolean granted) {
    }

    @Override
    protected void onPermissionFileFinished(boolean granted) {
    }
    @Override
    protected void onPermissionOverlayFinished() {
    }
    /**
     * pos is an adapter position, and because the adapter shares listItemArrayList it selects the
     * tapped item. The result carries the layout id, field id and the variant's intValue under
     * three string keys, is set with RESULT_OK, and finish() then returns control to the caller.
     */
    private void exitActivity(int pos) {
        MyLog.info("");
        Intent intentRueck = new Intent();
        intentRueck.putExtra("intent_field_screen", layoutTyp.id());
        intentRueck.putExtra("intent_field_id", fieldID);
        intentRueck.putExtra("intent_field_value", listItemArrayList.get(pos).getFieldValues_variant().intValue);
        setResult(RESULT_OK, intentRueck);
        finish();
    }


    /**
     * Builds the options in a fixed order. Always-present rows come first, then rows gated on
     * trainer capabilities, then computed values, sensor-only values, and finally CLOCK and EMPTY.
     */
    private ArrayList<FieldValueSelectListItem> generateList() {
        ArrayList<FieldValueSelectListItem> oArrayList = new ArrayList<>();
        // aktivHometrainer is inherited from the base activity; if it or user is null the list is
        // empty and the screen shows no rows to tap.
        if (user == null || aktivHometrainer == null) {
            MyLog.warn("user == null || user.getHomeTrainer() == null");
            return oArrayList;
        }
        String name, description;
        FieldValueSelectListItem fieldValueSelectListItem;
        // UNDEFINIERT is offered first with the automatic-assignment description; choosing it
        // returns UNDEFINIERT, which fillScreenValue can later replace with a concrete value.
        name = getString(FieldValues_Variant.UNDEFINIERT.getStringId());
        description = getString(R.string.field_value_selection_automatisch_zuordnung_desc);
        fieldValueSelectListItem = new FieldValueSelectListItem(name, description, FieldValues_Variant.UNDEFINIERT);
        oArrayList.add(fieldValueSelectListItem);

        name = getString(FieldValues_Variant.TIME.getStringId());
        description = getString(R.string.field_value_selection_rest_value_desc);
        fieldValueSelectListItem = new FieldValueSelectListItem(name, description, FieldValues_Variant.TIME);
        oArrayList.add(fieldValueSelectListItem);

        name = getString(FieldValues_Variant.TIMEREST.getStringId());
        description = getString(R.string.field_value_selection_rest_value_desc);
        fieldValueSelectListItem = new FieldValueSelectListItem(name, description, FieldValues_Variant.TIMEREST);
        oArrayList.add(fieldValueSelectListItem);

        // LEVEL is offered only when isLaufband() is false and the trainer reports at least one of
        // the three level capabilities.
        if (!aktivHometrainer.isLaufband() && (aktivHometrainer.hasLevel() || aktivHometrainer.hasLevelManuell() || aktivHometrainer.hasLevelOnlyShow())) {
            name = getString(FieldValues_Variant.LEVEL.getStringId());
            description = getString(R.string.field_value_selection_from_hometrainer_desc);
            fieldValueSelectListItem = new FieldValueSelectListItem(name, description, FieldValues_Variant.LEVEL);
            oArrayList.add(fieldValueSelectListItem);
        }

        if (aktivHometrainer.hasIncline()) {
            name = getString(FieldValues_Variant.INCLINE.getStringId());
            description = getString(R.string.field_value_selection_from_hometrainer_desc);
            fieldValueSelectListItem = new FieldValueSelectListItem(name, description, FieldValues_Variant.INCLINE);
            oArrayList.add(fieldValueSelectListItem);
        }

        // A distance-capable trainer adds two rows, DISTANCE and DISTANCEREST, each with its own
        // description.
        if (aktivHometrainer.hasDistance()) {
            name = getString(FieldValues_Variant.DISTANCE.getStringId());
            description = getString(R.string.field_value_selection_from_hometrainer_desc);
            fieldValueSelectListItem = new FieldValueSelectListItem(name, description, FieldValues_Variant.DISTANCE);
            oArrayList.add(fieldValueSelectListItem);

            name = getString(FieldValues_Variant.DISTANCEREST.getStringId());
            description = getString(R.string.field_value_selection_rest_value_desc);
            fieldValueSelectListItem = new FieldValueSelectListItem(name, description, FieldValues_Variant.DISTANCEREST);
            oArrayList.add(fieldValueSelectListItem);

        }

        if (aktivHometrainer.hasSpeed()) {
            name = getString(FieldValues_Variant.SPEED.getStringId());
            description = getString(R.string.field_value_selection_from_hometrainer_desc);
            fieldValueSelectListItem = new FieldValueSelectListItem(name, description, FieldValues_Variant.SPEED);
            oArrayList.add(fieldValueSelectListItem);
        }

        // RPM is offered either when the trainer itself reports it or when the trainer returns a
        // sensor supporting that feature.
        if (aktivHometrainer.hasRPM() || aktivHometrainer.findSensorForFeatureSupportRPM() != null) {
            name = getString(FieldValues_Variant.RPM.getStringId());
            description = getString(R.string.field_value_selection_from_hometrainer_desc);
            fieldValueSelectListItem = new FieldValueSelectListItem(name, description, FieldValues_Variant.RPM);
            oArrayList.add(fieldValueSelectListItem);
        }

        if (aktivHometrainer.hasSPM()) {
            name = getString(FieldValues_Variant.SPM.getStringId());
            description = getString(R.string.field_value_selection_from_hometrainer_desc);
            fieldValueSelectListItem = new FieldValueSelectListItem(name, description, FieldValues_Variant.SPM);
            oArrayList.add(fieldValueSelectListItem);
        }

        if (aktivHometrainer.hasStroke()) {
            name = getString(FieldValues_Variant.STROKE.getStringId());
            description = getString(R.string.field_value_selection_from_hometrainer_desc);
            fieldValueSelectListItem = new FieldValueSelectListItem(name, description, FieldValues_Variant.STROKE);
            oArrayList.add(fieldValueSelectListItem);
        }

        if (aktivHometrainer.hasAvgTime500()) {
            name = getString(FieldValues_Variant.AVGTIME500.getStringId());
            description = getString(R.string.field_value_selection_from_hometrainer_desc);
            fieldValueSelectListItem = new FieldValueSelectListItem(name, description, FieldValues_Variant.AVGTIME500);
            oArrayList.add(fieldValueSelectListItem);
        }

        if (aktivHometrainer.hasWatt()) {
            name = getString(FieldValues_Variant.WATT.getStringId());
            description = getString(R.string.field_value_selection_from_hometrainer_desc);
            fieldValueSelectListItem = new FieldValueSelectListItem(name, description, FieldValues_Variant.WATT);
            oArrayList.add(fieldValueSelectListItem);
        }

        // Heart rate likewise comes from either the trainer flag or an active heart-rate sensor,
        // and uses the sensor-specific description.
        if (aktivHometrainer.hasHrc() || (aktivHometrainer != null && aktivHometrainer.findAktivHRSensor() != null)) {
            name = getString(FieldValues_Variant.HEARTRATE.getStringId());
            description = getString(R.string.field_value_selection_from_hometrainer_sensor_desc);
            fieldValueSelectListItem = new FieldValueSelectListItem(name, description, FieldValues_Variant.HEARTRATE);
            oArrayList.add(fieldValueSelectListItem);
        }

        if (aktivHometrainer.hasSteps()) {
            name = getString(FieldValues_Variant.STEPS.getStringId());
            description = getString(R.string.field_value_selection_from_hometrainer_desc);
            fieldValueSelectListItem = new FieldValueSelectListItem(name, description, FieldValues_Variant.STEPS);
            oArrayList.add(fieldValueSelectListItem);
        }

        if (aktivHometrainer.hasCalorie()) {
            name = getString(FieldValues_Variant.CALORIE.getStringId());
            description = getString(R.string.field_value_selection_from_hometrainer_desc);
            fieldValueSelectListItem = new FieldValueSelectListItem(name, description, FieldValues_Variant.CALORIE);
            oArrayList.add(fieldValueSelectListItem);
        }

        if (aktivHometrainer.hasGears()) {
            name = getString(FieldValues_Variant.GEARS.getStringId());
            description = getString(R.string.field_value_selection_from_hometrainer_desc);
            fieldValueSelectListItem = new FieldValueSelectListItem(name, description, FieldValues_Variant.GEARS);
            oArrayList.add(fieldValueSelectListItem);
        }

        // ALTITUDE, PACE, SLOPE, SLOPE_PERCENT, EXTFTPREST and EXTFTPLOAD are added for every
        // trainer, regardless of its capabilities.
        name = getString(FieldValues_Variant.ALTITUDE.getStringId());
        description = getString(R.string.field_value_selection_berrechneter_wert_desc);
        fieldValueSelectListItem = new FieldValueSelectListItem(name, description, FieldValues_Variant.ALTITUDE);
        oArrayList.add(fieldValueSelectListItem);

        name = getString(FieldValues_Variant.PACE.getStringId());
        description = getString(R.string.field_value_selection_berrechneter_wert_desc);
        fieldValueSelectListItem = new FieldValueSelectListItem(name, description, FieldValues_Variant.PACE);
        oArrayList.add(fieldValueSelectListItem);

        name = getString(FieldValues_Variant.SLOPE.getStringId());
        description = getString(R.string.field_value_selection_berrechneter_wert_desc);
        fieldValueSelectListItem = new FieldValueSelectListItem(name, description, FieldValues_Variant.SLOPE);
        oArrayList.add(fieldValueSelectListItem);

        name = getString(FieldValues_Variant.SLOPE_PERCENT.getStringId());
        description = getString(R.string.field_value_selection_berrechneter_wert_desc);
        fieldValueSelectListItem = new FieldValueSelectListItem(name, description, FieldValues_Variant.SLOPE_PERCENT);
        oArrayList.add(fieldValueSelectListItem);

        name = getString(FieldValues_Variant.EXTFTPREST.getStringId());
        description = getString(R.string.field_value_selection_ziel_im_aktuellen_abschnitt);
        fieldValueSelectListItem = new FieldValueSelectListItem(name, description, FieldValues_Variant.EXTFTPREST);
        oArrayList.add(fieldValueSelectListItem);

        name = getString(FieldValues_Variant.EXTFTPLOAD.getStringId());
        description = getString(R.string.field_value_selection_belastung_im_aktuellen_abschnitt);
        fieldValueSelectListItem = new FieldValueSelectListItem(name, description, FieldValues_Variant.EXTFTPLOAD);
        oArrayList.add(fieldValueSelectListItem);

        // HRV, ECG, SPO2 and TEMP appear only when the trainer returns a sensor supporting that
        // feature.
        if (aktivHometrainer.findSensorForFeatureSupportHRV() != null) {
            name = getString(FieldValues_Variant.HRV.getStringId());
            description = getString(R.string.field_value_selection_from_sensor_desc);
            fieldValueSelectListItem = new FieldValueSelectListItem(name, description, FieldValues_Variant.HRV);
            oArrayList.add(fieldValueSelectListItem);
        }

        if (aktivHometrainer.findSensorForFeatureSupportECG() != null) {
            name = getString(FieldValues_Variant.ECG.getStringId());
            description = getString(R.string.field_value_selection_from_sensor_desc);
            fieldValueSelectListItem = new FieldValueSelectListItem(name, description, FieldValues_Variant.ECG);
            oArrayList.add(fieldValueSelectListItem);
        }

        if (aktivHometrainer.findSensorForFeatureSupportSpO2() != null) {
            name = getString(FieldValues_Variant.SPO2.getStringId());
            description = getString(R.string.field_value_selection_from_sensor_desc);
            fieldValueSelectListItem = new FieldValueSelectListItem(name, description, FieldValues_Variant.SPO2);
            oArrayList.add(fieldValueSelectListItem);
        }

        if (aktivHometrainer.findSensorForFeatureSupportTemp() != null) {
            name = getString(FieldValues_Variant.TEMP.getStringId());
            description = getString(R.string.field_value_selection_from_sensor_desc);
            fieldValueSelectListItem = new FieldValueSelectListItem(name, description, FieldValues_Variant.TEMP);
            oArrayList.add(fieldValueSelectListItem);
        }

        // CLOCK and EMPTY always close the list. With a non-null trainer and no optional
        // capabilities the list has 11 rows: the 3 leading rows, the 6 computed rows, CLOCK and
        // EMPTY.
        name = getString(FieldValues_Variant.CLOCK.getStringId());
        description = getString(R.string.field_value_selction_uhrzeit_desc);
        fieldValueSelectListItem = new FieldValueSelectListItem(name, description, FieldValues_Variant.CLOCK);
        oArrayList.add(fieldValueSelectListItem);

        name = getString(FieldValues_Variant.EMPTY.getStringId());
        description = getString(R.string.field_value_selction_leeres_feld_desc);
        fieldValueSelectListItem = new FieldValueSelectListItem(name, description, FieldValues_Variant.EMPTY);
        oArrayList.add(fieldValueSelectListItem);
        return oArrayList;
    }

    /**
     * Returns true when suchFlag occurs nowhere in the list, comparing enum constants by identity;
     * an empty list gives true. The scan covers the whole list, so values already filled or set
     * later by the caller both count.
     */
    private static boolean hasNOTFieldActive_Value(ArrayList<FieldValues_Variant> fieldslist, FieldValues_Variant suchFlag) {
        for (FieldValues_Variant v : fieldslist) {
            if (v == suchFlag) return false;
        }
        return true;
    }

    // Replaces every UNDEFINIERT field with the first value the trainer supports that is not shown yet
    public static ArrayList<FieldValues_Variant> fillScreenValue(Hometrainer user_hometrainer, ArrayList<FieldValues_Variant> screenFieldValue, boolean showlevel) {
        // user_hometrainer must be non-null; it is dereferenced in the heart-rate passes even when
        // no slot is UNDEFINIERT. The caller's list is not modified because all changes go to a
        // new list. A null input stands for eight UNDEFINIERT slots.
        MyLog.info("");
        ArrayList<FieldValues_Variant> newScreenFieldValue;
        if (screenFieldValue == null) {
            newScreenFieldValue = new ArrayList<>();
            for (int i = 0; i < 8; i++) {
                newScreenFieldValue.add(FieldValues_Variant.UNDEFINIERT);
            }
        } else {
            newScreenFieldValue = new ArrayList<>(screenFieldValue);
        }
        // Each UNDEFINIERT slot takes the first candidate that the trainer supports and that is
        // not yet in the list, checked against the list as filled so far. Example: eight
        // UNDEFINIERT slots and a trainer with only distance and speed give DISTANCE, SPEED, PACE,
        // CLOCK, then EMPTY four times.
        for (int i = 0; i < newScreenFieldValue.size(); i++) {
            if (newScreenFieldValue.get(i) == FieldValues_Variant.UNDEFINIERT) {
                if (user_hometrainer.hasDistance() && hasNOTFieldActive_Value(newScreenFieldValue, FieldValues_Variant.DISTANCE)) {
                    MyLog.info("hasDistance");
                    newScreenFieldValue.set(i, FieldValues_Variant.DISTANCE);
                    continue;
                }
                if (user_hometrainer.hasSpeed() && hasNOTFieldActive_Value(newScreenFieldValue, FieldValues_Variant.SPEED)) {
                    MyLog.info("hasSpeed");
                    newScreenFieldValue.set(i, FieldValues_Variant.SPEED);
                    continue;
                }
                // With showlevel false, LEVEL and INCLINE are skipped entirely, and the later
                // candidates move up.
                if (showlevel && !user_hometrainer.isLaufband() && (user_hometrainer.hasLevel() || user_hometrainer.hasLevelManuell() || user_hometrainer.hasLevelOnlyShow()) && hasNOTFieldActive_Value(newScreenFieldValue, FieldValues_Variant.LEVEL)) {
                    MyLog.info("hasLevel");
                    newScreenFieldValue.set(i, FieldValues_Variant.LEVEL);
                    continue;
                }

                if (showlevel && user_hometrainer.hasIncline() && hasNOTFieldActive_Value(newScreenFieldValue, FieldValues_Variant.INCLINE)) {
                    MyLog.info("hasIncline");
                    newScreenFieldValue.set(i, FieldValues_Variant.INCLINE);
                    continue;
                }
                if (user_hometrainer.hasAvgTime500() && hasNOTFieldActive_Value(newScreenFieldValue, FieldValues_Variant.AVGTIME500)) {
                    MyLog.info("hasAvgTime500");
                    newScreenFieldValue.set(i, FieldValues_Variant.AVGTIME500);
                    continue;
                }
                if (user_hometrainer.hasStroke() && hasNOTFieldActive_Value(newScreenFieldValue, FieldValues_Variant.STROKE)) {
                    MyLog.info("hasStroke");
                    newScreenFieldValue.set(i, FieldValues_Variant.STROKE);
                    continue;
                }
                if (user_hometrainer.hasWatt() && hasNOTFieldActive_Value(newScreenFieldValue, FieldValues_Variant.WATT)) {
                    MyLog.info("hasWatt");
                    newScreenFieldValue.set(i, FieldValues_Variant.WATT);
                    continue;
                }
                if (user_hometrainer.hasSteps() && hasNOTFieldActive_Value(newScreenFieldValue, FieldValues_Variant.STEPS)) {
                    MyLog.info("hasSteps");
                    newScreenFieldValue.set(i, FieldValues_Variant.STEPS);
                    continue;
                }
                if (user_hometrainer.hasRPM() && hasNOTFieldActive_Value(newScreenFieldValue, FieldValues_Variant.RPM)) {
                    MyLog.info("hasRPM");
                    newScreenFieldValue.set(i, FieldValues_Variant.RPM);
                    continue;
                }
                if (user_hometrainer.hasSPM() && hasNOTFieldActive_Value(newScreenFieldValue, FieldValues_Variant.SPM)) {
                    MyLog.info("hasSPM");
                    newScreenFieldValue.set(i, FieldValues_Variant.SPM);
                    continue;
                }
                if ((user_hometrainer.hasHrc() || (user_hometrainer.findAktivHRSensor() != null)) && hasNOTFieldActive_Value(newScreenFieldValue, FieldValues_Variant.HEARTRATE)) {
                    MyLog.info("hasHrc");
                    newScreenFieldValue.set(i, FieldValues_Variant.HEARTRATE);
                    continue;
                }
                if (user_hometrainer.hasCalorie() && hasNOTFieldActive_Value(newScreenFieldValue, FieldValues_Variant.CALORIE)) {
                    MyLog.info("hasCalorie");
                    newScreenFieldValue.set(i, FieldValues_Variant.CALORIE);
                    continue;
                }
                // PACE is gated on hasSpeed, so a speed-capable trainer can receive both SPEED and
                // PACE.
                if (user_hometrainer.hasSpeed() && hasNOTFieldActive_Value(newScreenFieldValue, FieldValues_Variant.PACE)) {
                    MyLog.info("hasPace");
                    newScreenFieldValue.set(i, FieldValues_Variant.PACE);
                    continue;
                }
                // CLOCK needs no capability and is placed at most once by this loop; every slot
                // left after that becomes EMPTY, which may repeat.
                if (hasNOTFieldActive_Value(newScreenFieldValue, FieldValues_Variant.CLOCK)) {
                    MyLog.info("hasClock");
                    newScreenFieldValue.set(i, FieldValues_Variant.CLOCK);
                    continue;
                }
                MyLog.info("Letzte moeglichkeit setEmpty");
                newScreenFieldValue.set(i, FieldValues_Variant.EMPTY);
            }
        }
        // When the trainer has no heart-rate source, every HEARTRATE slot becomes EMPTY, including
        // slots the caller set explicitly.
        if (!user_hometrainer.hasHrc() && user_hometrainer.findAktivHRSensor() == null && !hasNOTFieldActive_Value(newScreenFieldValue, FieldValues_Variant.HEARTRATE)) {
            for (int i = 0; i < newScreenFieldValue.size(); i++) {
                if (newScreenFieldValue.get(i) == FieldValues_Variant.HEARTRATE) {
                    MyLog.info("setEmpty");
                    newScreenFieldValue.set(i, FieldValues_Variant.EMPTY);
                }
            }
        }
        // When heart rate comes only from an active sensor and none is shown yet, the first EMPTY
        // slot becomes HEARTRATE. The inner absence check stops further replacements, so [CLOCK,
        // EMPTY, EMPTY] becomes [CLOCK, HEARTRATE, EMPTY].
        if (hasNOTFieldActive_Value(newScreenFieldValue, FieldValues_Variant.HEARTRATE) && !hasNOTFieldActive_Value(newScreenFieldValue, FieldValues_Variant.EMPTY) && !user_hometrainer.hasHrc() && user_hometrainer.findAktivHRSensor() != null) {
            for (int i = 0; i < newScreenFieldValue.size(); i++) {
                if (newScreenFieldValue.get(i) == FieldValues_Variant.EMPTY && hasNOTFieldActive_Value(newScreenFieldValue, FieldValues_Variant.HEARTRATE)) {
                    MyLog.info("hasHrc");
                    newScreenFieldValue.set(i, FieldValues_Variant.HEARTRATE);
                }
            }
        }
        return newScreenFieldValue;
    }
}
