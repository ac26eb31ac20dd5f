/*
 * Loads one sensor by UID into a Sensor object, shows it as switches and a calibration field, and
 * writes the edited object back to the equipment database on exit. The Sensor object is the only
 * state. onCreate fills the views from it, and readViews copies the views back into it. Both
 * exitActivity and onSaveInstanceState call readViews first, so a recreated screen resumes with
 * edits not yet stored. Switches for values the sensor kind does not support are hidden but still
 * read, so they write back the value they were loaded with.
 */
package com.nordabex.myhomefit.Activity.SensorSetting;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;

import androidx.appcompat.widget.AppCompatEditText;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.appcompat.widget.SwitchCompat;

import com.nordabex.myhomefit.Activity.BaseActivity;
import com.nordabex.myhomefit.Database.Allgemein.Database_Allgemein_Equipment;
import com.nordabex.myhomefit.Fields.Constants;
import com.nordabex.myhomefit.Fields.Sensor;
import com.nordabex.myhomefit.R;
import com.nordabex.myhomefit.Utility.MyLog;
import com.google.android.gms.ads.LoadAdError;

/**
 * Edits one sensor of the user's equipment: whether it is the active sensor of its kind, which of
 * its supported values are recorded, and the speed calibration factor. The sensor is saved when
 * the screen is left by back or Up, and RESULT_OK is returned.
 */
public class SensorSettingsActivity extends BaseActivity {

    /**
     * Bundle key for the whole Sensor, stored with the current edits so a recreated screen shows
     * them instead of reloading from the database.
     */
    private static final String KEY_SENSOR = "KEY_SENSOR";

    /**
     * Null only when neither the saved state nor the database lookup yields a sensor; onCreate
     * then finishes before any view is bound.
     */
    private Sensor mSensor;
    /**
     * aktiv maps to one of two flags depending on the sensor kind, see readViews; the others map
     * one to one onto the record flags.
     */
    private SwitchCompat aktiv, recordHRC, recordHRV, recordECG, recordSpeed, recordRPM, recordWatt, recordTemp, recordSpO2, recordBattery;
    private AppCompatEditText calibrationSpeed;

    /**
     * The UID goes out under the same key the result returns it under.
     */
    public static void activityStart(Activity activity, long equipment_uid) {
        Intent intent = new Intent(activity, SensorSettingsActivity.class);
        intent.putExtra("intent_equipment_sensor_uid", equipment_uid);
        activity.startActivityForResult(intent, Constants.REQUESTCODE_SENSORSETTING_ACTIVITY);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // A restored copy takes precedence over the database so edits survive recreation.
        if (savedInstanceState != null) {
            mSensor = (Sensor) savedInstanceState.getSerializable(KEY_SENSOR);
        } else {
            // A missing extra yields 0, and the check below closes the screen when no sensor comes
            // back.
            long uid = getIntent().getLongExtra("intent_equipment_sensor_uid", 0);
            mSensor = new Database_Allgemein_Equipment(this).getData_Sensor_from_Equipment_UID(uid);
        }
        // user is needed by exitActivity for the update call.
        if (mSensor == null || user == null) {
            MyLog.error("Kein Sensor");
            showToast(R.string.universaltext_error_ups);
            finish();
            return;
        }

        AppCompatTextView name = findViewById(R.id.sensorsetting_name);
        AppCompatTextView address = findViewById(R.id.sensorsetting_address);
        name.setText(getString(mSensor.getEquipmentType().getEquipmentNameRes()));
        // ANT+ data takes precedence over Bluetooth data; with neither, the address view keeps its
        // layout text.
        if (mSensor.getAnTplusDevice() != null) {
            address.setText(mSensor.getAnTplusDevice().getDeviceName() + " " + mSensor.getAnTplusDevice().getDeviceAddress());
        } else if (mSensor.getBluetoothInfo() != null) {
            address.setText(mSensor.getBluetoothInfo().getDeviceNameNotNull() + " " + mSensor.getBluetoothInfo().getDeviceAddressNotNull());
        }

        aktiv = findViewById(R.id.sensorsetting_aktiv);
        // Either flag counts as active, since heart-rate sensors keep their activity in a separate
        // flag from other sensors.
        aktiv.setChecked(mSensor.isAktivHRSensor() || mSensor.isAktivSensor());

        // Only the values the sensor kind supports are offered
        recordHRC = bindSwitch(R.id.sensorsetting_record_hrc, mSensor.getSupportHRC(), mSensor.isRecordHRC());
        recordHRV = bindSwitch(R.id.sensorsetting_record_hrv, mSensor.getSupportHRV(), mSensor.isRecordHRV());
        recordECG = bindSwitch(R.id.sensorsetting_record_ecg, mSensor.getSupportECG(), mSensor.isRecordECG());
        recordSpeed = bindSwitch(R.id.sensorsetting_record_speed, mSensor.getSupportSpeed(), mSensor.isRecordSpeed());
        recordRPM = bindSwitch(R.id.sensorsetting_record_rpm, mSensor.getSupportRPM(), mSensor.isRecordRPM());
        recordWatt = bindSwitch(R.id.sensorsetting_record_watt, mSensor.getSupportWatt(), mSensor.isRecordWatt());
        recordTemp = bindSwitch(R.id.sensorsetting_record_temp, mSensor.getSupportTemp(), mSensor.isRecordTemp());
        recordSpO2 = bindSwitch(R.id.sensorsetting_record_spo2, mSensor.getSupportSpO2(), mSensor.isRecordSpO2());
        recordBattery = bindSwitch(R.id.sensorsetting_record_battery, mSensor.getSupportBattery(), mSensor.isRecordBattery());

        calibrationSpeed = findViewById(R.id.sensorsetting_calibration_speed);
        calibrationSpeed.setText(String.valueOf(mSensor.getCalibrationFactorSpeed()));
        // The calibration field shows only when speed is supported, but readViews parses its text
        // in every case.
        findViewById(R.id.sensorsetting_calibration_speed_layout).setVisibility(mSensor.getSupportSpeed() != 0 ? View.VISIBLE : View.GONE);
    }

    /**
     * Any nonzero support value shows the switch; the checked state is set from the record flag
     * whether or not the switch is visible.
     */
    private SwitchCompat bindSwitch(int id, int support, boolean checked) {
        SwitchCompat sw = findViewById(id);
        sw.setVisibility(support != 0 ? View.VISIBLE : View.GONE);
        sw.setChecked(checked);
        return sw;
    }

    private void readViews() {
        // Kinds that support HRC write the HR flag, all others the general flag; the flag not
        // written keeps its stored value.
        if (mSensor.getEquipmentType().isSupportHRC()) {
            mSensor.setAktivHRSensor(aktiv.isChecked());
        } else {
            mSensor.setAktivSensor(aktiv.isChecked());
        }
        mSensor.setRecordHRC(recordHRC.isChecked());
        mSensor.setRecordHRV(recordHRV.isChecked());
        mSensor.setRecordECG(recordECG.isChecked());
        mSensor.setRecordSpeed(recordSpeed.isChecked());
        mSensor.setRecordRPM(recordRPM.isChecked());
        mSensor.setRecordWatt(recordWatt.isChecked());
        mSensor.setRecordTemp(recordTemp.isChecked());
        mSensor.setRecordSpO2(recordSpO2.isChecked());
        mSensor.setRecordBattery(recordBattery.isChecked());
        // Text such as "1.05" becomes 1.05, while "" or "1,5" throws NumberFormatException and
        // leaves the previous factor in the sensor.
        try {
            mSensor.setCalibrationFactorSpeed(Double.parseDouble(String.valueOf(calibrationSpeed.getText())));
        } catch (NumberFormatException e) {
            MyLog.warn("Kalibrierfaktor ungueltig: " + calibrationSpeed.getText());
        }
    }

    private void exitActivity() {
        // Views are read into mSensor first so the update writes the current edits.
        readViews();
        new Database_Allgemein_Equipment(this).updateData_Sensor_in_Equipment(user.getUid(), mSensor);

        setResult(RESULT_OK, new Intent().putExtra("intent_equipment_sensor_uid", mSensor.getUid()));
        finish();
    }

    @Override
    public void onBackPressed() {
        // Back saves rather than discarding edits.
        exitActivity();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Toolbar Up goes through the same save path as back.
        if (item.getItemId() == android.R.id.home) {
            exitActivity();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // After an early finish in onCreate the views are unbound (aktiv is null), so reading them
        // would throw; only the sensor, possibly null, is stored then.
        if (mSensor != null && aktiv != null) readViews();
        outState.putSerializable(KEY_SENSOR, mSensor);
        super.onSaveInstanceState(outState);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_sensorsetting;
    }

    @Override
    protected int getToolbarTitleId() {
        return R.string.sensorsetting_activity_title;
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
    protected void onPermissionOverlayFinished() {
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
