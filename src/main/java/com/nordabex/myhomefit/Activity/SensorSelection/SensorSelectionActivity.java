/*
 * Lists the sensor kinds, launches a device scan for the picked kind, and on the scan's result
 * inserts the device as equipment of the current user and marks it active. The kind chosen in the
 * list is held in equipmentType across the scan round trip and written to the instance state. This
 * matters because onActivityResult needs it to type a Bluetooth device, and the activity may be
 * recreated while the scan screen is in front. An ANT+ result sets the kind itself. When the
 * insert or the activation fails, the screen stays open with an error toast so the user can pick
 * again.
 */
package com.nordabex.myhomefit.Activity.SensorSelection;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.nordabex.myhomefit.Activity.Ant.AntHeartRateScanActivity;
import com.nordabex.myhomefit.Activity.BaseActivity;
import com.nordabex.myhomefit.Activity.DeviceList.DeviceListActivity;
import com.nordabex.myhomefit.Database.Allgemein.Database_Allgemein_Equipment;
import com.nordabex.myhomefit.Fields.ANTplusDevice;
import com.nordabex.myhomefit.Fields.BluetoothInfo;
import com.nordabex.myhomefit.Fields.Constants;
import com.nordabex.myhomefit.Fields.EquipmentType;
import com.nordabex.myhomefit.R;
import com.nordabex.myhomefit.Utility.MyLog;
import com.google.android.gms.ads.LoadAdError;

/**
 * Adds an external sensor to the user's equipment: the user picks the sensor kind, then the
 * device from the ANT+ heart-rate scan (request 10102) or the Bluetooth scan (request 101). The
 * new sensor becomes the active one of its kind. Returns RESULT_OK with the new equipment UID.
 */
public class SensorSelectionActivity extends BaseActivity {

    /**
     * Bundle key under which equipmentType survives recreation while a scan activity covers this
     * screen.
     */
    private static final String KEY_EQUIPMENTTYPE = "KEY_EQUIPMENTTYPE";

    /**
     * Sensor kinds that the trainer service can connect (HR over BLE or ANT+, Polar, Chileaf, CSC).
     */
    static final EquipmentType[] SENSOR_TYPES = {EquipmentType.HR_BTLE, EquipmentType.HR_ANT,
            EquipmentType.POLAR_H10, EquipmentType.POLAR_H9, EquipmentType.CL_837, EquipmentType.CSC_BT};

    /**
     * Kind chosen by the last list click, Unknown until then; it types the Bluetooth insert and
     * the activation in onActivityResult.
     */
    private EquipmentType equipmentType = EquipmentType.Unknown;

    /**
     * The caller receives the new sensor's UID in the result extra "intent_equipment_sensor_uid".
     */
    public static void activityStart(Activity activity) {
        Intent intent = new Intent(activity, SensorSelectionActivity.class);
        activity.startActivityForResult(intent, Constants.REQUESTCODE_SENSORSELECTION_ACTIVITY);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (savedInstanceState != null) {
            // A saved state without the key falls back to Unknown's id.
            equipmentType = EquipmentType.fromId(savedInstanceState.getInt(KEY_EQUIPMENTTYPE, EquipmentType.Unknown.id()));
        }

        // user comes from BaseActivity; onActivityResult calls user.getUid() without a check, so
        // the screen closes here when no user is set.
        if (user == null) {
            MyLog.error("Kein User ausgewaehlt");
            showToast(R.string.universaltext_error_ups);
            finish();
            return;
        }

        // Labels are built in SENSOR_TYPES order, so a list position maps straight to the same
        // array index in the click listener.
        String[] names = new String[SENSOR_TYPES.length];
        for (int i = 0; i < SENSOR_TYPES.length; i++) {
            names[i] = getString(SENSOR_TYPES[i].getEquipmentNameRes());
        }
        ListView list = findViewById(R.id.sensorselection_list);
        list.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, names));
        list.setOnItemClickListener((parent, view, position, id) -> startScan(SENSOR_TYPES[position]));
    }

    private void startScan(EquipmentType type) {
        MyLog.info("Sensor: " + type);
        // Stored before the scan starts, because the Bluetooth scan result carries only the device
        // and not the kind.
        equipmentType = type;

        // HR_ANT uses the ANT+ heart-rate scan, whose result arrives with REQUESTCODE_ANTACTIVITY;
        // every other kind goes through DeviceListActivity with REQUESTCODE_DEVICELISTACTIVITY.
        if (type == EquipmentType.HR_ANT) {
            AntHeartRateScanActivity.activityStart(this);
        } else {
            Intent intent = new Intent(this, DeviceListActivity.class);
            intent.putExtra("intent_sensor_equipment", true);
            intent.putExtra("intent_bluetoothinfo_equipmenttype", type.id());
            intent.putExtra("intent_hometrainer_search_bonded", false);
            startActivityForResult(intent, Constants.REQUESTCODE_DEVICELISTACTIVITY);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled scan or an empty result keeps this screen open so another kind can be
        // chosen.
        if (resultCode != RESULT_OK || data == null) return;

        Database_Allgemein_Equipment database_allgemein_equipment = new Database_Allgemein_Equipment(this);
        // Stays 0 when the request code or the expected extra does not match, which the check
        // below treats as a failure.
        long uid = 0;
        if (requestCode == Constants.REQUESTCODE_ANTACTIVITY && data.hasExtra("intent_antplus_info")) {
            uid = database_allgemein_equipment.insertData_ANT_Sensor_in_Equipment(user.getUid(),
                    (ANTplusDevice) data.getSerializableExtra("intent_antplus_info"), EquipmentType.HR_ANT);
            // The ANT+ path fixes the kind itself, so activation uses HR_ANT even if equipmentType
            // was not restored.
            equipmentType = EquipmentType.HR_ANT;
        } else if (requestCode == Constants.REQUESTCODE_DEVICELISTACTIVITY && data.hasExtra("intent_bluetoothinfo_info")) {
            uid = database_allgemein_equipment.insertData_BT_Sensor_in_Equipment(user.getUid(),
                    (BluetoothInfo) data.getSerializableExtra("intent_bluetoothinfo_info"), equipmentType);
        }

        // uid <= 0 covers both an unmatched result and a failed insert, and short-circuiting means
        // activation runs only for a stored row; for example, an insert returning -1 shows the
        // error toast without calling setEquipment_Aktiv.
        if (uid <= 0 || !database_allgemein_equipment.setEquipment_Aktiv(user.getUid(), uid, equipmentType)) {
            MyLog.error("Sensor nicht gespeichert");
            showToast(R.string.equipmentselection_activity_error_equipment_update);
            return;
        }
        MyLog.info("Neuer Sensor mit UID: " + uid);

        // Uses the same extra key that SensorSettingsActivity.activityStart puts its UID under.
        setResult(RESULT_OK, new Intent().putExtra("intent_equipment_sensor_uid", uid));
        finish();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Saved so that after recreation onActivityResult still knows the kind for the Bluetooth
        // insert.
        outState.putInt(KEY_EQUIPMENTTYPE, equipmentType.id());
        super.onSaveInstanceState(outState);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_sensorselection;
    }

    @Override
    protected int getToolbarTitleId() {
        return R.string.sensorselection_activity_title;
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
