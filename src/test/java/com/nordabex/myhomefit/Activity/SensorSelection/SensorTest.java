/*
 * Drives the add-sensor flow. The selection list starts a scan screen for a result, the test
 * answers that request with a device extra, and the selection screen finishes with the new
 * equipment UID. Each UID is read back through Database_Allgemein_Equipment. The first test adds a
 * BLE and then an ANT+ heart-rate sensor and checks that adding the second moves the active flag
 * to it. It then edits the BLE sensor on the settings screen to turn HRV recording on and make it
 * active again. The second test cancels the scan and checks that no equipment row was stored.
 */
package com.nordabex.myhomefit.Activity.SensorSelection;

import static com.nordabex.myhomefit.Activity.ScreenTestSupport.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.ListView;

import androidx.appcompat.widget.SwitchCompat;

import com.nordabex.myhomefit.Activity.Ant.AntHeartRateScanActivity;
import com.nordabex.myhomefit.Activity.DeviceList.DeviceListActivity;
import com.nordabex.myhomefit.Activity.MainActivity;
import com.nordabex.myhomefit.Activity.ScreenTestSupport;
import com.nordabex.myhomefit.Activity.SensorSetting.SensorSettingsActivity;
import com.nordabex.myhomefit.Database.Allgemein.Database_Allgemein_Equipment;
import com.nordabex.myhomefit.Fields.ANTplusDevice;
import com.nordabex.myhomefit.Fields.BluetoothInfo;
import com.nordabex.myhomefit.Fields.EquipmentType;
import com.nordabex.myhomefit.Fields.Sensor;
import com.nordabex.myhomefit.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

/** Adds a heart-rate sensor from a BLE scan and from an ANT+ scan, then edits it. */
@RunWith(RobolectricTestRunner.class)
public class SensorTest {

    @After
    public void tearDown() {
        // Runs after each test so that state kept by ScreenTestSupport does not carry over into
        // the next test.
        ScreenTestSupport.reset();
    }

    /** Picks the sensor kind, answers the scan screen with device, returns the new equipment UID. */
    private long addSensor(EquipmentType type, Class<?> scanScreen, String extra, java.io.Serializable device) {
        SensorSelectionActivity selection = Robolectric.buildActivity(SensorSelectionActivity.class).setup().get();
        ListView kinds = selection.findViewById(R.id.sensorselection_list);
        // The list position is the type's index in SENSOR_TYPES, so the list must show the kinds
        // in that array's order; a type missing from the array gives -1 and the click misses every
        // row.
        int position = java.util.Arrays.asList(SensorSelectionActivity.SENSOR_TYPES).indexOf(type);
        kinds.performItemClick(null, position, position);
        // The item click must have started the scan screen for a result; this takes that request
        // so it can be answered below.
        ShadowActivity.IntentForResult scan = shadowOf(selection).getNextStartedActivityForResult();
        assertEquals(scanScreen.getName(), scan.intent.getComponent().getClassName());
        // Feeds RESULT_OK back under the extra key the selection screen reads; the device travels
        // as a Serializable, so BluetoothInfo and ANTplusDevice are passed in that form.
        shadowOf(selection).receiveResult(scan.intent, Activity.RESULT_OK, new Intent().putExtra(extra, device));
        assertTrue(selection.isFinishing());
        // Defaults to 0 if the result carries no UID, so a missing extra shows up as a failed
        // lookup in the caller.
        return shadowOf(selection).getResultIntent().getLongExtra("intent_equipment_sensor_uid", 0);
    }

    @Test
    public void addBleAndAntHeartRate_editSensor() {
        // MainActivity is built before any database access and before AktivSettings is used.
        Robolectric.buildActivity(MainActivity.class).setup();
        Database_Allgemein_Equipment db = new Database_Allgemein_Equipment(RuntimeEnvironment.getApplication());

        long ble = addSensor(EquipmentType.HR_BTLE, DeviceListActivity.class, "intent_bluetoothinfo_info",
                new BluetoothInfo("HR strap", "11:22:33:44:55:66", 0, 0, null));
        Sensor bleSensor = db.getData_Sensor_from_Equipment_UID(ble);
        assertEquals("11:22:33:44:55:66", bleSensor.getBluetoothInfo().getDeviceAddress());
        // The first heart-rate sensor added is the active one.
        assertTrue(bleSensor.isAktivHRSensor());

        ANTplusDevice strap = new ANTplusDevice();
        strap.setDeviceName("ANT strap");
        strap.setDeviceAddress(4711);
        long ant = addSensor(EquipmentType.HR_ANT, AntHeartRateScanActivity.class, "intent_antplus_info", strap);
        assertEquals(4711, db.getData_Sensor_from_Equipment_UID(ant).getAnTplusDevice().getDeviceAddress());
        // only one heart-rate sensor is active
        assertTrue(db.getData_Sensor_from_Equipment_UID(ant).isAktivHRSensor());
        // Adding the ANT+ strap clears the active flag of the BLE strap added before it.
        assertFalse(db.getData_Sensor_from_Equipment_UID(ble).isAktivHRSensor());

        // edit the BLE sensor: record HRV, make it the active one again
        SensorSettingsActivity edit = Robolectric.buildActivity(SensorSettingsActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), SensorSettingsActivity.class).putExtra("intent_equipment_sensor_uid", ble)).setup().get();
        ((SwitchCompat) edit.findViewById(R.id.sensorsetting_record_hrv)).setChecked(true);
        ((SwitchCompat) edit.findViewById(R.id.sensorsetting_aktiv)).setChecked(true);
        // Leaving with back stores the switched settings; idle() lets the queued main-looper work
        // run before the stored values are checked.
        edit.onBackPressed();
        idle();
        assertTrue(edit.isFinishing());
        assertTrue(db.getData_Sensor_from_Equipment_UID(ble).isRecordHRV());
        assertTrue(db.getData_Sensor_from_Equipment_UID(ble).isAktivHRSensor());
        // Making the BLE sensor active again clears the ANT+ sensor's flag, so only one stays
        // active.
        assertFalse(db.getData_Sensor_from_Equipment_UID(ant).isAktivHRSensor());
    }

    @Test
    public void cancelledScanAddsNothing() {
        Robolectric.buildActivity(MainActivity.class).setup();
        SensorSelectionActivity selection = Robolectric.buildActivity(SensorSelectionActivity.class).setup().get();
        ((ListView) selection.findViewById(R.id.sensorselection_list)).performItemClick(null, 0, 0);
        ShadowActivity.IntentForResult scan = shadowOf(selection).getNextStartedActivityForResult();
        // A cancelled scan returns no data intent at all.
        shadowOf(selection).receiveResult(scan.intent, Activity.RESULT_CANCELED, null);
        // On a cancelled scan the selection screen stays open rather than finishing.
        assertFalse(selection.isFinishing());
        android.database.Cursor sensors = new Database_Allgemein_Equipment(RuntimeEnvironment.getApplication())
                .getAllData_Equipment_For_User(com.nordabex.myhomefit.Fields.AktivSettings.getInstance().getAktivUser().getUid(), "0", true);
        assertEquals(0, sensors.getCount());
        // The cursor is closed explicitly because the test owns it.
        sensors.close();
    }
}
