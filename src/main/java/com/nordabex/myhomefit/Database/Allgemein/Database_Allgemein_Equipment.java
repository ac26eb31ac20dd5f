/*
 * Reads and writes the equipment table, in which each row is a hometrainer or a sensor that
 * belongs to one user, keyed by _uid and tagged with equipment_type. Inserts create rows, and
 * update methods write plain columns plus JSON text in equipment_settings and
 * equipment_targetmap_settings. The loaders rebuild Hometrainer, Sensor and SportTarget objects by
 * reading the same columns and JSON keys back, so writer and reader must keep matching names. Each
 * method that touches the database opens databaseAllgemeinHelper into the inherited db field and
 * closes it on its normal return paths, except getAllData_Equipment_For_User, which hands back an
 * open cursor. setEquipment_Aktiv clears the other rows of a type group before it marks one row
 * active.
 */
package com.nordabex.myhomefit.Database.Allgemein;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;

import com.nordabex.myhomefit.Activity.JumpMatrix.JumpMatrixCalculated_ForLevel_X;
import com.nordabex.myhomefit.Database.Fixed.Database_Fixed;
import com.nordabex.myhomefit.Fields.ANTplusDevice;
import com.nordabex.myhomefit.Fields.BluetoothInfo;
import com.nordabex.myhomefit.Fields.EquipmentType;
import com.nordabex.myhomefit.Fields.Hometrainer;
import com.nordabex.myhomefit.Fields.HometrainerFake;
import com.nordabex.myhomefit.Fields.HometrainerType;
import com.nordabex.myhomefit.Fields.ModusRegelung;
import com.nordabex.myhomefit.Fields.Sensor;
import com.nordabex.myhomefit.Fields.SportLayout;
import com.nordabex.myhomefit.Fields.SportTarget;
import com.nordabex.myhomefit.Fields.User;
import com.nordabex.myhomefit.Fragment.FieldValues_Variant;
import com.nordabex.myhomefit.R;
import com.nordabex.myhomefit.Utility.MyLog;
import com.nordabex.myhomefit.Utility.Utils;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The helper, the db handle, context and updateMeta all come from the base class. Each open call
 * overwrites db, so a method that calls another method of this class reopens the helper before its
 * own statements, as setEquipment_Aktiv and updateData_Sensor_in_Equipment do after their nested
 * calls.
 */
public class Database_Allgemein_Equipment extends Database_Allgemein_Base{

    public Database_Allgemein_Equipment(Context cont) {
        super(cont);
    }

    // *********************************************************************************************
    // Equipment ***********************************************************************************
    // *********************************************************************************************

    public long insertData_ANT_Sensor_in_Equipment(long user_id, ANTplusDevice antplusDevice, EquipmentType type){
        // Stores a new ANT+ sensor row for user_id with the given type and equipment_aktiv 0, so
        // it stays inactive until setEquipment_Aktiv or updateData_Sensor_in_Equipment marks it.
        // Returns 0 when no device is given, otherwise the result of SQLiteDatabase.insert: the
        // new row id, or -1 if the insert failed. Only the type, user, active flag, name and
        // address are written; every other column gets whatever the table supplies for omitted
        // columns.
        if (antplusDevice == null){
            MyLog.error("anTplusDevice == null");
            return 0;
        }
        // The helper is opened only after the null check, so the early return leaves nothing open
        // and needs no close.
        db = databaseAllgemeinHelper.open();
        ContentValues values = new ContentValues();
        values.put("equipment_type", type.id());
        values.put("equipment_user_uid", user_id);
        values.put("equipment_aktiv", 0);
        values.put("equipment_bluetooth_name", antplusDevice.getDeviceName());
        // getData_Sensor_from_Equipment_UID reads this column back as a string and, for HR_ANT,
        // passes it to Integer.parseInt, so an HR_ANT row must hold a decimal integer address or
        // loading it throws NumberFormatException.
        values.put("equipment_bluetooth_address", antplusDevice.getDeviceAddress());
        long id = db.insert("equipment", null, values);
        MyLog.debug("insertData_ANT_Sensor_in_Equipment uid: "+id);

        // updateMeta(true) runs on the still open database after the insert, whether the insert
        // returned a row id or -1.
        updateMeta(true);

        databaseAllgemeinHelper.close();
        return id;
    }

    /**
     * Same row layout as the ANT+ insert, but the name and address come from BluetoothInfo and are
     * later wrapped back into a BluetoothInfo rather than parsed as a number. Bond state and
     * device type are not written here; the sensor loader ignores those columns and passes 0 for
     * both. Returns 0 for a null bluetoothInfo, otherwise the insert result (row id or -1).
     */
    public long insertData_BT_Sensor_in_Equipment(long user_id, BluetoothInfo bluetoothInfo, EquipmentType type){
        if (bluetoothInfo == null){
            MyLog.error("anTplusDevice == null");
            return 0;
        }
        db = databaseAllgemeinHelper.open();
        ContentValues values = new ContentValues();
        values.put("equipment_type", type.id());
        values.put("equipment_user_uid", user_id);
        values.put("equipment_aktiv", 0);
        values.put("equipment_bluetooth_name", bluetoothInfo.getDeviceName());
        values.put("equipment_bluetooth_address", bluetoothInfo.getDeviceAddress());
        long id = db.insert("equipment", null, values);
        MyLog.debug("insertData_BT_Sensor_in_Equipment uid: "+id);

        updateMeta(true);

        databaseAllgemeinHelper.close();
        return id;
    }

    /**
     * Creates the full hometrainer row: limits, overrides and Bluetooth data are copied from
     * homeTrainer, equipment_version starts at 0 and the row starts inactive. Returns 0 when
     * homeTrainer or its BluetoothInfo is null, so a hometrainer without a Bluetooth device is
     * never stored; otherwise it returns the insert result, the row id or -1.
     */
    public long insertData_HomeTrainer_in_Equipment(long user_id, Hometrainer homeTrainer){
        if (homeTrainer == null){
            MyLog.error("homeTrainer == null");
            return 0;
        }
        BluetoothInfo bluetoothInfo = homeTrainer.getBluetoothInfo();
        if (bluetoothInfo == null){
            MyLog.info("bluetoothInfo==null");
            return 0;
        }

        db = databaseAllgemeinHelper.open();
        ContentValues values = new ContentValues();
        // updateData_HomeTrainer_in_Equipment later writes getEquipmentVersion() into this column
        // and the loader restores it with setEquipmentVersion.
        values.put("equipment_version", 0);
        values.put("equipment_type", EquipmentType.Hometrainer.id());
        values.put("equipment_user_uid", user_id);
        values.put("equipment_bezeichnung", homeTrainer.getBezeichnung());
        // equipment_hometrainer_id decides how the row is loaded: an id from 1 to 999 on a
        // Hometrainer row makes getData_Hometrainer_from_Equipment_UID start from the preset in
        // Database_Fixed, while any other value starts from an empty Hometrainer that carries this
        // id, the stored name and the protokoll type.
        values.put("equipment_hometrainer_id", homeTrainer.getHometrainer_id());
        values.put("equipment_aktiv", 0); // not aktiv
        // equipment_protokoll_typ, the name, step incline and the hometrainer id are written by
        // this insert but by none of the update methods in this class, so they keep their insert
        // values through every later save made here.
        values.put("equipment_protokoll_typ", homeTrainer.getProtokoll_Typ().id());
        values.put("equipment_bluetooth_name", bluetoothInfo.getDeviceName());
        values.put("equipment_bluetooth_address", bluetoothInfo.getDeviceAddress());
        values.put("equipment_bluetooth_bondedstate", bluetoothInfo.getDeviceBondState());
        values.put("equipment_bluetooth_type", bluetoothInfo.getDeviceType());
        values.put("equipment_min_level", homeTrainer.getMinLevel());
        values.put("equipment_max_level", homeTrainer.getMaxLevel());
        values.put("equipment_step_level", homeTrainer.getStepLevel());
        values.put("equipment_min_incline", homeTrainer.getMinIncline());
        values.put("equipment_max_incline", homeTrainer.getMaxIncline());
        values.put("equipment_step_incline", homeTrainer.getStepIncline());
        values.put("equipment_min_watt", homeTrainer.getMinWatt());
        values.put("equipment_max_watt", homeTrainer.getMaxWatt());
        values.put("equipment_step_watt", homeTrainer.getStepWatt());
        // Flags are stored as 1 or 0, and the loader turns them back with == 1, so any other
        // stored number reads as false.
        values.put("equipment_support_watt_target", (homeTrainer.isSupportWattTarget()?1:0));
        values.put("equipment_diameter", homeTrainer.getDiameterInMM());
        values.put("equipment_override_distance_aktiv", ((homeTrainer.isOverride_Stroke_Distance_Aktiv())?1:0));
        values.put("equipment_override_distance", homeTrainer.getOverride_Distance());
        values.put("equipment_override_dynamic_distance", homeTrainer.getOverride_Dynamic_Distance());
        values.put("equipment_override_diameter", homeTrainer.getOverride_DiameterInMM());
        values.put("equipment_override_diameter_aktiv", ((homeTrainer.isOverride_Diameter_Aktiv())?1:0));
        values.put("equipment_lap_distance", homeTrainer.getLap_Distance());
        values.put("equipment_calc_spm_rpm", ((homeTrainer.isOverride_Calc_SPM_RPM())?1:0));

        values.put("equipment_override_speed_distance_aktiv", ((homeTrainer.isOverride_Speed_Distance_Percent_Aktiv())?1:0));
        values.put("equipment_override_speed_distance_percent", homeTrainer.getOverride_Speed_Distance_Percent());
        values.put("equipment_override_rpm_calc_distance_aktiv", ((homeTrainer.isOverride_DistanceInMeter_With_Calc_RPM_Aktiv())?1:0));
        values.put("equipment_override_rpm_calc_distance", homeTrainer.getOverride_DistanceInMeter_With_Calc_RPM());

        // A missing upload fake type is replaced with HometrainerFake.Aus on the passed object
        // itself before its id is read, so the caller's Hometrainer is changed as well and the
        // .id() call below never meets null.
        if (homeTrainer.getOverride_Upload_As_FakeType() == null) {
            homeTrainer.setOverride_Upload_As_FakeType(HometrainerFake.Aus);
        }
        values.put("equipment_override_upload_as_running_aktiv", homeTrainer.getOverride_Upload_As_FakeType().id());
        values.put("equipment_override_upload_as_device", homeTrainer.getOverride_Upload_As_Device());
        values.put("equipment_override_upload_as_device_serialnumber", homeTrainer.getOverride_Upload_As_Device_SerialNumber());
        values.put("equipment_override_upload_as_device_softwareversion", homeTrainer.getOverride_Upload_As_Device_SoftwareVersion());

        long id = db.insert("equipment", null, values);
        MyLog.debug("Insert data Equipment uid: "+id);

        updateMeta(true);

        databaseAllgemeinHelper.close();
        return id;
    }

    /**
     * Adds a heart-rate row of type HR_FitnessDevice for the hometrainer's Bluetooth device, named
     * by the string resource universaltext_unbekanntes_device and already active. It returns 0
     * without inserting when the user has any HR_FitnessDevice row, whatever its address, or when
     * homeTrainer or its BluetoothInfo is null. Unlike the public inserts it calls no updateMeta,
     * and since it does not go through setEquipment_Aktiv, other active rows of the heart-rate
     * group keep their flag.
     */
    private long insertData_HomeTrainer_Pulsmesser_in_Equipment(long user_id, Hometrainer homeTrainer){
        MyLog.info("");
        // The existence check runs before the null checks. getAllData_Equipment_For_User leaves
        // the helper open and returns the cursor, so both branches below close the helper
        // themselves; one id passed as the string with only_exclude false gives an IN list holding
        // a single value.
        Cursor cursor = getAllData_Equipment_For_User(user_id, String.valueOf(EquipmentType.HR_FitnessDevice.id()), false);
        if ((cursor != null) && cursor.moveToFirst()) {
            MyLog.info("Pulsmesser des Heimtrainer gefunden");
            databaseAllgemeinHelper.close();
            return 0;
        }
        databaseAllgemeinHelper.close();
        MyLog.info("Pulsmesser des Heimtrainer NICHT gefunden-> einfügen");

        if (homeTrainer == null){
            MyLog.error("homeTrainer == null");
            return 0;
        }
        BluetoothInfo bluetoothInfo = homeTrainer.getBluetoothInfo();
        if (bluetoothInfo == null){
            MyLog.info("bluetoothInfo==null");
            return 0;
        }

        // The helper was closed after the lookup, so it is opened again for the insert.
        db = databaseAllgemeinHelper.open();
        ContentValues values = new ContentValues();
        values.put("equipment_type", EquipmentType.HR_FitnessDevice.id());
        values.put("equipment_user_uid", user_id);
        values.put("equipment_bezeichnung", context.getString(R.string.universaltext_unbekanntes_device));
        // This is the only insert that starts its row with equipment_aktiv 1.
        values.put("equipment_aktiv", 1);
        values.put("equipment_bluetooth_name", bluetoothInfo.getDeviceName());
        values.put("equipment_bluetooth_address", bluetoothInfo.getDeviceAddress());
        values.put("equipment_bluetooth_bondedstate", bluetoothInfo.getDeviceBondState());
        values.put("equipment_bluetooth_type", bluetoothInfo.getDeviceType());

        long id = db.insert("equipment", null, values);
        MyLog.debug("insertData_HomeTrainer_Pulsmesser_in_Equipment uid: "+id);

        databaseAllgemeinHelper.close();
        return id;
    }

    /**
     * Writes the editable state of an existing hometrainer row, found by getEquipment_uid(), and
     * returns the number of rows updated, 0 when the uid matches nothing or homeTrainer is null. A
     * null BluetoothInfo is treated as removal: the row is deleted and the delete count is
     * returned. Besides plain columns it assembles one JSON object for equipment_settings, whose
     * keys must match those read in getData_Hometrainer_from_Equipment_UID, since the loader only
     * applies the keys it finds.
     */
    public long updateData_HomeTrainer_in_Equipment(Hometrainer homeTrainer){
        if (homeTrainer == null){
            MyLog.error("homeTrainer == null");
            return 0;
        }
        BluetoothInfo bluetoothInfo = homeTrainer.getBluetoothInfo();
        if (bluetoothInfo == null){
            MyLog.info("Loesche Equipment");
            // This branch returns before opening the helper, because delete_Equipment_with_UID
            // opens it, calls updateMeta and closes it on its own.
            return delete_Equipment_with_UID(homeTrainer.getEquipment_uid());
        }

        db = databaseAllgemeinHelper.open();
        ContentValues values = new ContentValues();
        values.put("equipment_version", homeTrainer.getEquipmentVersion());
        // equipment_iconsole_laufband_alternative, equipment_calc_calorie_aktiv and
        // equipment_calc_calorie_no_hr are written only by this update, not by the insert, so a
        // new row keeps whatever the table gives these columns until its first save through this
        // method.
        values.put("equipment_iconsole_laufband_alternative", (homeTrainer.isiConsole_Laufband_alternative()?1:0));

        values.put("equipment_bluetooth_name", bluetoothInfo.getDeviceName());
        values.put("equipment_bluetooth_address", bluetoothInfo.getDeviceAddress());
        values.put("equipment_bluetooth_bondedstate", bluetoothInfo.getDeviceBondState());
        values.put("equipment_bluetooth_type", bluetoothInfo.getDeviceType());

        values.put("equipment_min_watt", homeTrainer.getMinWatt());
        values.put("equipment_max_watt", homeTrainer.getMaxWatt());
        values.put("equipment_step_watt", homeTrainer.getStepWatt());
        values.put("equipment_support_watt_target", (homeTrainer.isSupportWattTarget()?1:0));
        values.put("equipment_min_level", homeTrainer.getMinLevel());
        values.put("equipment_max_level", homeTrainer.getMaxLevel());
        values.put("equipment_step_level", homeTrainer.getStepLevel());
        values.put("equipment_min_incline", homeTrainer.getMinIncline());
        values.put("equipment_max_incline", homeTrainer.getMaxIncline());

        values.put("equipment_diameter", homeTrainer.getDiameterInMM());
        values.put("equipment_override_distance_aktiv", ((homeTrainer.isOverride_Stroke_Distance_Aktiv())?1:0));
        values.put("equipment_override_distance", homeTrainer.getOverride_Distance());
        values.put("equipment_override_dynamic_distance", homeTrainer.getOverride_Dynamic_Distance());
        values.put("equipment_override_diameter", homeTrainer.getOverride_DiameterInMM());
        values.put("equipment_override_diameter_aktiv", ((homeTrainer.isOverride_Diameter_Aktiv())?1:0));
        values.put("equipment_lap_distance", homeTrainer.getLap_Distance());

        values.put("equipment_calc_calorie_aktiv", (homeTrainer.isCalc_Calorie()?1:0));
        values.put("equipment_calc_calorie_no_hr", homeTrainer.getCalc_Calorie_NoHR());

        values.put("equipment_calc_spm_rpm", ((homeTrainer.isOverride_Calc_SPM_RPM())?1:0));
        values.put("equipment_override_speed_distance_aktiv", ((homeTrainer.isOverride_Speed_Distance_Percent_Aktiv())?1:0));
        values.put("equipment_override_speed_distance_percent", homeTrainer.getOverride_Speed_Distance_Percent());
        values.put("equipment_override_rpm_calc_distance_aktiv", ((homeTrainer.isOverride_DistanceInMeter_With_Calc_RPM_Aktiv())?1:0));
        values.put("equipment_override_rpm_calc_distance", homeTrainer.getOverride_DistanceInMeter_With_Calc_RPM());

        values.put("equipment_override_upload_as_running_aktiv", homeTrainer.getOverride_Upload_As_FakeType().id());
        values.put("equipment_override_upload_as_device", homeTrainer.getOverride_Upload_As_Device());
        values.put("equipment_override_upload_as_device_serialnumber", homeTrainer.getOverride_Upload_As_Device_SerialNumber());
        values.put("equipment_override_upload_as_device_softwareversion", homeTrainer.getOverride_Upload_As_Device_SoftwareVersion());

        values.put("equipment_override_speed_calc_distance_aktiv", ((homeTrainer.isOverride_DistanceInMeter_With_Calc_Speed_Aktiv())?1:0));

        values.put("equipment_laufband_ramp_up_time", homeTrainer.getLaufband_Ramp_Up_Time());

        // Each nested JSON group is built in its own try block; if a put throws, that group is set
        // to null and left out, while the other groups are still saved. org.json's put throws
        // JSONException for NaN or infinite numbers, so such a value in any of these five fields
        // drops the whole speed-with-watt group.
        JSONObject jsonObjectSpeedWithWatt = new JSONObject();
        try {
            jsonObjectSpeedWithWatt.put("local_preference_key_hometrainersetting_speed_calc_with_watt_aktiv", homeTrainer.isOverride_Speed_With_Calc_Watt_Aktiv());
            jsonObjectSpeedWithWatt.put("local_preference_key_hometrainersetting_speed_calc_with_watt_weight_bike", homeTrainer.getOverride_Speed_With_Calc_Watt_Weight_Bike());
            jsonObjectSpeedWithWatt.put("local_preference_key_hometrainersetting_speed_calc_with_watt_temperatur", homeTrainer.getOverride_Speed_With_Calc_Watt_Temperatur());
            jsonObjectSpeedWithWatt.put("local_preference_key_hometrainersetting_speed_calc_with_watt_meereshoehe", homeTrainer.getOverride_Speed_With_Calc_Watt_Meereshoehe());
            jsonObjectSpeedWithWatt.put("local_preference_key_hometrainersetting_speed_calc_with_watt_wind", homeTrainer.getOverride_Speed_With_Calc_Watt_Wind());
        } catch (JSONException e) {
            MyLog.error(e.getMessage());
            jsonObjectSpeedWithWatt = null;
        }

        // Button values at indices 0 to 11 are saved under keys numbered 1 to 12, and the loader
        // maps key n back to index n-1, so buttonnormal_1 holds index 0 and buttonnormal_12 holds
        // index 11.
        JSONObject jsonObjectButtonNormal = new JSONObject();
        try {
            jsonObjectButtonNormal.put("local_preference_key_hometrainersetting_buttonnormal_aktiv", homeTrainer.isButtonNormalAktiv());
            jsonObjectButtonNormal.put("local_preference_key_hometrainersetting_buttonnormal_1", homeTrainer.getButtonNormalValue(0));
            jsonObjectButtonNormal.put("local_preference_key_hometrainersetting_buttonnormal_2", homeTrainer.getButtonNormalValue(1));
            jsonObjectButtonNormal.put("local_preference_key_hometrainersetting_buttonnormal_3", homeTrainer.getButtonNormalValue(2));
            jsonObjectButtonNormal.put("local_preference_key_hometrainersetting_buttonnormal_4", homeTrainer.getButtonNormalValue(3));
            jsonObjectButtonNormal.put("local_preference_key_hometrainersetting_buttonnormal_5", homeTrainer.getButtonNormalValue(4));
            jsonObjectButtonNormal.put("local_preference_key_hometrainersetting_buttonnormal_6", homeTrainer.getButtonNormalValue(5));
            jsonObjectButtonNormal.put("local_preference_key_hometrainersetting_buttonnormal_7", homeTrainer.getButtonNormalValue(6));
            jsonObjectButtonNormal.put("local_preference_key_hometrainersetting_buttonnormal_8", homeTrainer.getButtonNormalValue(7));
            jsonObjectButtonNormal.put("local_preference_key_hometrainersetting_buttonnormal_9", homeTrainer.getButtonNormalValue(8));
            jsonObjectButtonNormal.put("local_preference_key_hometrainersetting_buttonnormal_10", homeTrainer.getButtonNormalValue(9));
            jsonObjectButtonNormal.put("local_preference_key_hometrainersetting_buttonnormal_11", homeTrainer.getButtonNormalValue(10));
            jsonObjectButtonNormal.put("local_preference_key_hometrainersetting_buttonnormal_12", homeTrainer.getButtonNormalValue(11));
        } catch (JSONException e) {
            MyLog.error(e.getMessage());
            jsonObjectButtonNormal = null;
        }

        // The self-evaluation flag is always added and each other group only when it was built
        // without error. The resulting string replaces the whole equipment_settings column, so a
        // group missing here is gone from the stored settings and the loader keeps the object's
        // own value for it.
        JSONObject jsonObjectSettings = new JSONObject();
        if (jsonObjectSpeedWithWatt != null) {
            try {
                jsonObjectSettings.put("local_preference_key_hometrainersetting_speed_calc_with_watt", jsonObjectSpeedWithWatt);
            } catch (JSONException e) {
                MyLog.error(e.getMessage());
            }
        }
        try {
            jsonObjectSettings.put("local_preference_key_hometrainersetting_self_evaluation_aktiv", homeTrainer.isShowSelfEvaluationAfterWorkout());
        } catch (JSONException e) {
            MyLog.error(e.getMessage());
        }
        if (jsonObjectButtonNormal != null) {
            try {
                jsonObjectSettings.put("local_preference_key_hometrainersetting_buttonnormal", jsonObjectButtonNormal);
            } catch (JSONException e) {
                MyLog.error(e.getMessage());
            }
        }
        // For each level item a fresh jsonObjectJumpMatrix with the three jump-matrix settings and
        // the array collected so far is stored under hometrainersetting_jumpmatrix, replacing the
        // previous one. After the loop the key holds an array of every item that converted: with
        // three items the key is written three times, the last time with all three. A null or
        // empty list writes no jump-matrix key at all.
        if (homeTrainer.getJumpMatrixCalculated_List_forLevel_x() != null) {
            JSONArray jsonArrayJumpMatrix = new JSONArray();

            for (JumpMatrixCalculated_ForLevel_X jumpMatrixCalculated_forLevel_x : homeTrainer.getJumpMatrixCalculated_List_forLevel_x()){
                // An item whose put throws is set to null and skipped, so it is neither added to
                // the array nor triggers a rewrite of the jump-matrix key.
                JSONObject jsonObjectJumpMatrixItem = null;
                try {
                    jsonObjectJumpMatrixItem = new JSONObject();
                    jsonObjectJumpMatrixItem.put("hometrainersetting_jumpmatrix_level", jumpMatrixCalculated_forLevel_x.getLevel());
                    jsonObjectJumpMatrixItem.put("hometrainersetting_jumpmatrix_gerade_m", jumpMatrixCalculated_forLevel_x.getGerade_M());
                    jsonObjectJumpMatrixItem.put("hometrainersetting_jumpmatrix_gerade_b", jumpMatrixCalculated_forLevel_x.getGerade_b());
                } catch (JSONException e) {
                    MyLog.error(e.getMessage());
                    jsonObjectJumpMatrixItem = null;
                }

                if (jsonObjectJumpMatrixItem != null){
                    jsonArrayJumpMatrix.put(jsonObjectJumpMatrixItem);

                    JSONObject jsonObjectJumpMatrix = new JSONObject();
                    try {
                        jsonObjectJumpMatrix.put("hometrainersetting_jumpmatrix_ftp_aktiv", homeTrainer.isJumpMatrix_FTP_Aktiv());
                        jsonObjectJumpMatrix.put("hometrainersetting_jumpmatrix_watt_aktiv", homeTrainer.isJumpMatrix_Watt_Aktiv());
                        jsonObjectJumpMatrix.put("hometrainersetting_jumpmatrix_minrpm", homeTrainer.getJumpMatrix_MinRPM());
                        jsonObjectJumpMatrix.put("hometrainersetting_jumpmatrix_items", jsonArrayJumpMatrix);
                    } catch (JSONException e) {
                        MyLog.error(e.getMessage());
                    }
                    try {
                        jsonObjectSettings.put("hometrainersetting_jumpmatrix", jsonObjectJumpMatrix);
                    } catch (JSONException e) {
                        MyLog.error(e.getMessage());
                    }
                    MyLog.info(jsonObjectJumpMatrix.toString());
                }
            }
        }

        // Broadcast settings form their own group; the loader reads each of these nine keys only
        // if present, so an older row without this group keeps the Hometrainer defaults.
        JSONObject jsonObjectBroadcast = null;
        try {
            jsonObjectBroadcast = new JSONObject();
            jsonObjectBroadcast.put("hometrainersetting_broadcast_uniquename", homeTrainer.isBroadcastUniqueName());
            jsonObjectBroadcast.put("hometrainersetting_broadcast_startstop", homeTrainer.isBroadcastStartStop());
            jsonObjectBroadcast.put("hometrainersetting_broadcast_level", homeTrainer.isBroadcastLevel());
            jsonObjectBroadcast.put("hometrainersetting_broadcast_incline", homeTrainer.isBroadcastIncline());
            jsonObjectBroadcast.put("hometrainersetting_broadcast_speed", homeTrainer.isBroadcastSpeed());
            jsonObjectBroadcast.put("hometrainersetting_broadcast_baselevel", homeTrainer.getBroadcastBaseLevel());
            jsonObjectBroadcast.put("hometrainersetting_broadcast_baseincline", homeTrainer.getBroadcastBaseIncline());
            jsonObjectBroadcast.put("hometrainersetting_broadcast_gradprolevel", homeTrainer.getBroadcastGradProLevel());
            jsonObjectBroadcast.put("hometrainersetting_broadcast_gradproincline", homeTrainer.getBroadcastGradProIncline());
        } catch (JSONException e) {
            MyLog.error(e.getMessage());
            jsonObjectBroadcast = null;
        }

        if (jsonObjectBroadcast != null) {
            try {
                jsonObjectSettings.put("hometrainersetting_broadcast", jsonObjectBroadcast);
            } catch (JSONException e) {
                MyLog.error(e.getMessage());
            }
        }

        values.put("equipment_settings", jsonObjectSettings.toString());

        // The start size is stored as its id and turned back by SportLayout.fromId in the loader.
        values.put("equipment_screen_start_size", homeTrainer.getScreenStartSize().id());

        values.put("equipment_sound_next_aktiv", (homeTrainer.isSoundNext()?1:0));
        values.put("equipment_sound_end_aktiv", (homeTrainer.isSoundEnd()?1:0));
        values.put("equipment_sound_volume", homeTrainer.getSoundVolume());

        // The uid text is converted into the selection-argument array that fills the single ? of
        // "_uid =? "; every update and the delete in this class select their row this way.
        String index[] = Utils.convertStringToArray(String.valueOf(homeTrainer.getEquipment_uid()));
        long rowCount = db.update("equipment", values, "_uid =? ", index);
        MyLog.debug("Update data Equipment DB: " + rowCount);

        updateMeta(true);

        databaseAllgemeinHelper.close();
        return rowCount;
    }

    /**
     * Rewrites only the four Bluetooth columns of the row and leaves all settings untouched. Like
     * updateData_HomeTrainer_in_Equipment it returns 0 for a null homeTrainer, deletes the row and
     * returns the delete count when BluetoothInfo is null, and otherwise returns the number of
     * rows updated.
     */
    public long updateBluetoothData_HomeTrainer_in_Equipment(Hometrainer homeTrainer){
        if (homeTrainer == null){
            MyLog.error("homeTrainer == null");
            return 0;
        }
        BluetoothInfo bluetoothInfo = homeTrainer.getBluetoothInfo();
        if (bluetoothInfo == null){
            MyLog.info("Loesche Equipment");
            return delete_Equipment_with_UID(homeTrainer.getEquipment_uid());
        }

        db = databaseAllgemeinHelper.open();
        ContentValues values = new ContentValues();

        values.put("equipment_bluetooth_name", bluetoothInfo.getDeviceName());
        values.put("equipment_bluetooth_address", bluetoothInfo.getDeviceAddress());
        values.put("equipment_bluetooth_bondedstate", bluetoothInfo.getDeviceBondState());
        values.put("equipment_bluetooth_type", bluetoothInfo.getDeviceType());

        String index[] = Utils.convertStringToArray(String.valueOf(homeTrainer.getEquipment_uid()));
        long rowCount = db.update("equipment", values, "_uid =? ", index);
        MyLog.debug("Update data Equipment DB: " + rowCount);

        updateMeta(true);

        databaseAllgemeinHelper.close();
        return rowCount;
    }

    /**
     * Saves the ids of the fields shown on the three screen sizes, eight per size, taken from list
     * positions 0 to 7. Each list must hold at least eight entries; the lists built by
     * getData_Hometrainer_from_Equipment_UID have exactly eight. Of the writing methods here, this
     * is the one that lets the caller decide whether updateMeta runs, and it returns nothing, so
     * the row count only reaches the log.
     */
    public void updateData_HomeTrainer_ScreenValue_in_Equipment(Hometrainer homeTrainer, boolean updateMeta){
        if (homeTrainer == null){
            MyLog.error("homeTrainer == null");
            return;
        }
        db = databaseAllgemeinHelper.open();
        ContentValues values = new ContentValues();

        // Each entry's intValue is stored, and FieldValues_Variant.fromId turns it back into an
        // entry on load.
        values.put("equipment_screen_small_value_1", homeTrainer.getScreenSmallValue().get(0).intValue);
        values.put("equipment_screen_small_value_2", homeTrainer.getScreenSmallValue().get(1).intValue);
        values.put("equipment_screen_small_value_3", homeTrainer.getScreenSmallValue().get(2).intValue);
        values.put("equipment_screen_small_value_4", homeTrainer.getScreenSmallValue().get(3).intValue);
        values.put("equipment_screen_small_value_5", homeTrainer.getScreenSmallValue().get(4).intValue);
        values.put("equipment_screen_small_value_6", homeTrainer.getScreenSmallValue().get(5).intValue);
        values.put("equipment_screen_small_value_7", homeTrainer.getScreenSmallValue().get(6).intValue);
        values.put("equipment_screen_small_value_8", homeTrainer.getScreenSmallValue().get(7).intValue);

        values.put("equipment_screen_normal_value_1", homeTrainer.getScreenNormalValue().get(0).intValue);
        values.put("equipment_screen_normal_value_2", homeTrainer.getScreenNormalValue().get(1).intValue);
        values.put("equipment_screen_normal_value_3", homeTrainer.getScreenNormalValue().get(2).intValue);
        values.put("equipment_screen_normal_value_4", homeTrainer.getScreenNormalValue().get(3).intValue);
        values.put("equipment_screen_normal_value_5", homeTrainer.getScreenNormalValue().get(4).intValue);
        values.put("equipment_screen_normal_value_6", homeTrainer.getScreenNormalValue().get(5).intValue);
        values.put("equipment_screen_normal_value_7", homeTrainer.getScreenNormalValue().get(6).intValue);
        values.put("equipment_screen_normal_value_8", homeTrainer.getScreenNormalValue().get(7).intValue);

        values.put("equipment_screen_big_value_1", homeTrainer.getScreenBigValue().get(0).intValue);
        values.put("equipment_screen_big_value_2", homeTrainer.getScreenBigValue().get(1).intValue);
        values.put("equipment_screen_big_value_3", homeTrainer.getScreenBigValue().get(2).intValue);
        values.put("equipment_screen_big_value_4", homeTrainer.getScreenBigValue().get(3).intValue);
        values.put("equipment_screen_big_value_5", homeTrainer.getScreenBigValue().get(4).intValue);
        values.put("equipment_screen_big_value_6", homeTrainer.getScreenBigValue().get(5).intValue);
        values.put("equipment_screen_big_value_7", homeTrainer.getScreenBigValue().get(6).intValue);
        values.put("equipment_screen_big_value_8", homeTrainer.getScreenBigValue().get(7).intValue);

        String index[] = Utils.convertStringToArray(String.valueOf(homeTrainer.getEquipment_uid()));
        long rowCount = 0;
        // The update and updateMeta share one try block, so an exception in the update skips
        // updateMeta, is logged, and rowCount stays 0 for the log line below.
        try {
            rowCount = db.update("equipment", values, "_uid =? ", index);

            updateMeta(updateMeta);
        }catch (Exception e){
            MyLog.error(e.getMessage());
        }

        MyLog.debug("Update data Equipment DB: " + rowCount);

        databaseAllgemeinHelper.close();
    }

    /**
     * Stores a SportTarget on the hometrainer's row: the target, program, map, range and FTP
     * columns, plus map and program step settings as JSON in equipment_targetmap_settings. It does
     * nothing when user is null, has uid 0, or sportTarget is null; homeTrainer is used only for
     * its equipment uid, and getData_Target_From_HomeTrainer_In_Equipment reads the same columns
     * back.
     */
    public void updateData_HomeTrainer_Target_in_Equipment(User user, Hometrainer homeTrainer, SportTarget sportTarget, boolean updateMeta){
        if ((user == null) || (user.getUid() == 0) || (sportTarget == null)){
            MyLog.warn("User==null");
            return;
        }
        db = databaseAllgemeinHelper.open();
        ContentValues values = new ContentValues();

        values.put("equipment_target_time_in_sekunden", sportTarget.getTimeInSekunden());
        values.put("equipment_target_distance_in_meter", sportTarget.getDistanceInMeter());
        values.put("equipment_target_calorie", sportTarget.getCalories());
        values.put("equipment_target_stroke", sportTarget.getStroke());

        values.put("equipment_target_program_time_in_sekunden", sportTarget.getTimeInSekunden_program());
        values.put("equipment_target_program_distance_in_meter", sportTarget.getDistanceInMeter_program());
        values.put("equipment_target_program_calorie", sportTarget.getCalories_program());
        values.put("equipment_target_program_stroke", sportTarget.getStroke_program());

        values.put("equipment_target_watt", sportTarget.getWatt());
        values.put("equipment_target_watt_toleranz", sportTarget.getWatt_toleranz());
        values.put("equipment_target_watt_reaktion", sportTarget.getWatt_reaktion());

        values.put("equipment_target_hrc", sportTarget.getHrc());
        values.put("equipment_target_hrc_toleranz", sportTarget.getHrc_toleranz());
        values.put("equipment_target_hrc_reaktion", sportTarget.getHrc_reaktion());

        values.put("equipment_target_rpm", sportTarget.getRpm());
        values.put("equipment_target_rpm_toleranz", sportTarget.getRpm_toleranz());
        values.put("equipment_target_rpm_reaktion", sportTarget.getRpm_reaktion());

        values.put("equipment_target_spm", sportTarget.getSpm());
        values.put("equipment_target_spm_toleranz", sportTarget.getSpm_toleranz());
        values.put("equipment_target_spm_reaktion", sportTarget.getSpm_reaktion());

        values.put("equipment_target_speed", sportTarget.getSpeed());
        values.put("equipment_target_speed_toleranz", sportTarget.getSpeed_toleranz());
        values.put("equipment_target_speed_reaktion", sportTarget.getSpeed_reaktion());

        values.put("equipment_target_warmup_in_sekunden", sportTarget.getWarmUpInSekunden());
        values.put("equipment_target_cooldown_in_sekunden", sportTarget.getCoolDownInSekunden());

        values.put("equipment_targetmap_map_typ", sportTarget.getMapType());
        values.put("equipment_targetmap_map_marker", (sportTarget.isMapMarker())?1:0);
        values.put("equipment_targetmap_map_marker_color", sportTarget.getMapMarker_Color());
        // The map base, min and max values are stored through the *_InDB getters and restored with
        // the matching *_InDB setters in the loader.
        values.put("equipment_targetmap_map_base", sportTarget.getMapBase_InDB());
        values.put("equipment_targetmap_map_min", sportTarget.getMapMinSteigung_InDB());
        values.put("equipment_targetmap_map_max", sportTarget.getMapMaxSteigung_InDB());
        values.put("equipment_targetmap_map_distancebetweencalc", sportTarget.getMapDistanceBetweenCalc());
        values.put("equipment_targetmap_map_distancestreetviewaround", sportTarget.getMapDistanceStreetViewAround());
        values.put("equipment_targetmap_map_inclineprolevelpositiv", sportTarget.getMapInclineProLevelPositiv());
        values.put("equipment_targetmap_map_inclineprolevelnegativ", sportTarget.getMapInclineProLevelNegativ());

        // The five FTP columns below are the same ones that
        // updateData_HomeTrainer_Target_FTP_in_Equipment writes on their own.
        values.put("equipment_target_min_level", sportTarget.getMinLevel());
        values.put("equipment_target_max_level", sportTarget.getMaxLevel());
        values.put("equipment_target_min_incline", sportTarget.getMinIncline());
        values.put("equipment_target_max_incline", sportTarget.getMaxIncline());

        values.put("equipment_targetftp_watt_toleranz", sportTarget.getFtp_Watt_Toleranz());
        values.put("equipment_targetftp_watt_reaktion", sportTarget.getFtp_Watt_Reaktion());
        values.put("equipment_targetftp_level_step", sportTarget.getFtp_Level_Schrittweite());
        values.put("equipment_targetftp_watt_step", sportTarget.getFtp_Watt_Schrittweite());
        // The control mode is stored as its id. On load a stored -1 counts as unset and becomes
        // AUTO or MANUELL depending on hasLevelElektrisch(), so writing -1 here brings the default
        // back.
        values.put("equipment_targetftp_watt_modus_regelung", sportTarget.getFtp_Modus_Regelung().id());

        // jsonObjectData_program is assigned only after all five program puts succeed, so a
        // failure in that block leaves it null.
        JSONObject jsonObject_equipment_target_map = new JSONObject();
        JSONObject jsonObjectData_program = null;
        try {
            jsonObject_equipment_target_map.put("local_preference_key_maps_slope_line_color_aktiv", sportTarget.isMapSlopeLinColorAktiv());
            jsonObject_equipment_target_map.put("local_preference_key_maps_slope_line_width", sportTarget.getMapSlopeLinWidth());
        } catch (JSONException e) {
            MyLog.error(e.getMessage());
            jsonObject_equipment_target_map = null;
        }

        JSONObject jsonObject_equipment_target_program = new JSONObject();
        try {
            jsonObject_equipment_target_program.put("local_preference_key_program_hrc_schrittweite", sportTarget.getHrc_schrittweite());
            jsonObject_equipment_target_program.put("local_preference_key_program_watt_schrittweite", sportTarget.getWatt_schrittweite());
            jsonObject_equipment_target_program.put("local_preference_key_program_rpm_schrittweite", sportTarget.getRpm_schrittweite());
            jsonObject_equipment_target_program.put("local_preference_key_program_spm_schrittweite", sportTarget.getSpm_schrittweite());
            jsonObject_equipment_target_program.put("local_preference_key_program_speed_schrittweite", sportTarget.getSpeed_schrittweite());

            jsonObjectData_program = jsonObject_equipment_target_program;

        } catch (JSONException e) {
            MyLog.error(e.getMessage());
        }

        JSONObject jsonObjectData = new JSONObject();
        // The program object is put only inside this branch, so it reaches the column only when
        // the map object was built; otherwise the column becomes the empty object "{}" and the
        // loader keeps SportTarget's own values for both groups. If only the program block failed,
        // put with a null value removes that key under org.json rules.
        if (jsonObject_equipment_target_map != null) {
            try {
                jsonObjectData.put("local_preference_key_maps", jsonObject_equipment_target_map);
                jsonObjectData.put("local_preference_key_program", jsonObjectData_program);
            } catch (JSONException e) {
                MyLog.error(e.getMessage());
            }
        }
        values.put("equipment_targetmap_settings", jsonObjectData.toString());

        String index[] = Utils.convertStringToArray(String.valueOf(homeTrainer.getEquipment_uid()));
        long rowCount = db.update("equipment", values, "_uid =? ", index);
        MyLog.debug("Update data Equipment DB: " + rowCount);

        updateMeta(true);

        databaseAllgemeinHelper.close();
    }

    /**
     * Writes only the five FTP control columns of the hometrainer's row, with the same guard as
     * the full target update: nothing happens when user is null, has uid 0, or sportTarget is
     * null.
     */
    public void updateData_HomeTrainer_Target_FTP_in_Equipment(User user, Hometrainer homeTrainer, SportTarget sportTarget, boolean updateMeta){
        if ((user == null) || (user.getUid() == 0) || (sportTarget == null)){
            MyLog.warn("User==null");
            return;
        }
        db = databaseAllgemeinHelper.open();
        ContentValues values = new ContentValues();

        values.put("equipment_targetftp_watt_toleranz", sportTarget.getFtp_Watt_Toleranz());
        values.put("equipment_targetftp_watt_reaktion", sportTarget.getFtp_Watt_Reaktion());
        values.put("equipment_targetftp_level_step", sportTarget.getFtp_Level_Schrittweite());
        values.put("equipment_targetftp_watt_step", sportTarget.getFtp_Watt_Schrittweite());
        values.put("equipment_targetftp_watt_modus_regelung", sportTarget.getFtp_Modus_Regelung().id());

        String index[] = Utils.convertStringToArray(String.valueOf(homeTrainer.getEquipment_uid()));
        long rowCount = db.update("equipment", values, "_uid =? ", index);
        MyLog.debug("Update data Equipment DB: " + rowCount);

        updateMeta(true);

        databaseAllgemeinHelper.close();
    }

    /**
     * Builds a SportTarget from the hometrainer's equipment row, or returns null when the query
     * throws or no row has that uid. homeTrainer must be non-null, since its uid is read before
     * any check and its step values and hasLevelElektrisch() supply the FTP fallbacks below.
     */
    public SportTarget getData_Target_From_HomeTrainer_In_Equipment(Hometrainer homeTrainer){
        SportTarget sportTarget = null;
        db = databaseAllgemeinHelper.open();
        String sql = "SELECT * FROM equipment WHERE _uid = " + homeTrainer.getEquipment_uid();
        MyLog.info("getData_Target_From_HomeTrainer_In_Equipment SQL: "+sql);
        Cursor cursor = null;
        try {
            cursor = db.rawQuery(sql, null);
        }catch (Exception e){
            databaseAllgemeinHelper.close();
            return null;
        }
        if (cursor != null){
            if (cursor.moveToFirst()) { // only one
                sportTarget = new SportTarget();

                sportTarget.setTimeInSekunden(cursor.getInt(cursor.getColumnIndex("equipment_target_time_in_sekunden")));
                sportTarget.setDistanceInMeter(cursor.getInt(cursor.getColumnIndex("equipment_target_distance_in_meter")));
                sportTarget.setCalories(cursor.getInt(cursor.getColumnIndex("equipment_target_calorie")));
                sportTarget.setStroke(cursor.getInt(cursor.getColumnIndex("equipment_target_stroke")));

                sportTarget.setTimeInSekunden_program(cursor.getInt(cursor.getColumnIndex("equipment_target_program_time_in_sekunden")));
                sportTarget.setDistanceInMeter_program(cursor.getInt(cursor.getColumnIndex("equipment_target_program_distance_in_meter")));
                sportTarget.setCalories_program(cursor.getInt(cursor.getColumnIndex("equipment_target_program_calorie")));
                sportTarget.setStroke_program(cursor.getInt(cursor.getColumnIndex("equipment_target_program_stroke")));

                sportTarget.setWatt(cursor.getInt(cursor.getColumnIndex("equipment_target_watt")));
                sportTarget.setWatt_toleranz(cursor.getInt(cursor.getColumnIndex("equipment_target_watt_toleranz")));
                sportTarget.setWatt_reaktion(cursor.getInt(cursor.getColumnIndex("equipment_target_watt_reaktion")));

                sportTarget.setHrc(cursor.getInt(cursor.getColumnIndex("equipment_target_hrc")));
                sportTarget.setHrc_toleranz(cursor.getInt(cursor.getColumnIndex("equipment_target_hrc_toleranz")));
                sportTarget.setHrc_reaktion(cursor.getInt(cursor.getColumnIndex("equipment_target_hrc_reaktion")));

                sportTarget.setRpm(cursor.getInt(cursor.getColumnIndex("equipment_target_rpm")));
                sportTarget.setRpm_toleranz(cursor.getInt(cursor.getColumnIndex("equipment_target_rpm_toleranz")));
                sportTarget.setRpm_reaktion(cursor.getInt(cursor.getColumnIndex("equipment_target_rpm_reaktion")));

                sportTarget.setSpm(cursor.getInt(cursor.getColumnIndex("equipment_target_spm")));
                sportTarget.setSpm_toleranz(cursor.getInt(cursor.getColumnIndex("equipment_target_spm_toleranz")));
                sportTarget.setSpm_reaktion(cursor.getInt(cursor.getColumnIndex("equipment_target_spm_reaktion")));

                // Speed and its tolerance are read as floats, unlike the other targets, which are
                // read as ints.
                sportTarget.setSpeed(cursor.getFloat(cursor.getColumnIndex("equipment_target_speed")));
                sportTarget.setSpeed_toleranz(cursor.getFloat(cursor.getColumnIndex("equipment_target_speed_toleranz")));
                sportTarget.setSpeed_reaktion(cursor.getInt(cursor.getColumnIndex("equipment_target_speed_reaktion")));

                sportTarget.setWarmUpInSekunden(cursor.getInt(cursor.getColumnIndex("equipment_target_warmup_in_sekunden")));
                sportTarget.setCoolDownInSekunden(cursor.getInt(cursor.getColumnIndex("equipment_target_cooldown_in_sekunden")));

                sportTarget.setMinWatt(cursor.getFloat(cursor.getColumnIndex("equipment_target_min_watt")));
                sportTarget.setMaxWatt(cursor.getFloat(cursor.getColumnIndex("equipment_target_max_watt")));
                sportTarget.setMinLevel(cursor.getFloat(cursor.getColumnIndex("equipment_target_min_level")));
                sportTarget.setMaxLevel(cursor.getFloat(cursor.getColumnIndex("equipment_target_max_level")));
                sportTarget.setMinIncline(cursor.getFloat(cursor.getColumnIndex("equipment_target_min_incline")));
                sportTarget.setMaxIncline(cursor.getFloat(cursor.getColumnIndex("equipment_target_max_incline")));

                sportTarget.setMapType(cursor.getInt(cursor.getColumnIndex("equipment_targetmap_map_typ")));
                sportTarget.setMapMarker(cursor.getInt(cursor.getColumnIndex("equipment_targetmap_map_marker"))==1);
                sportTarget.setMapMarker_Color(cursor.getInt(cursor.getColumnIndex("equipment_targetmap_map_marker_color")));
                sportTarget.setMapBase_InDB(cursor.getInt(cursor.getColumnIndex("equipment_targetmap_map_base")));
                sportTarget.setMapMinSteigung_InDB(cursor.getInt(cursor.getColumnIndex("equipment_targetmap_map_min")));
                sportTarget.setMapMaxSteigung_InDB(cursor.getInt(cursor.getColumnIndex("equipment_targetmap_map_max")));
                sportTarget.setMapDistanceStreetViewAround(cursor.getFloat(cursor.getColumnIndex("equipment_targetmap_map_distancestreetviewaround")));
                sportTarget.setMapDistanceBetweenCalc(cursor.getFloat(cursor.getColumnIndex("equipment_targetmap_map_distancebetweencalc")));
                sportTarget.setMapInclineProLevelPositiv(cursor.getFloat(cursor.getColumnIndex("equipment_targetmap_map_inclineprolevelpositiv")));
                sportTarget.setMapInclineProLevelNegativ(cursor.getFloat(cursor.getColumnIndex("equipment_targetmap_map_inclineprolevelnegativ")));

                // -1 in the database means "not set": use defaults
                float value;

                // Example: a stored watt tolerance of -1 yields 5.0 and a stored 8 stays 8.0; the
                // reaction below works the same way with 3.0 as fallback.
                value = cursor.getFloat(cursor.getColumnIndex("equipment_targetftp_watt_toleranz"));
                if (value == -1){
                    value = 5.0f;
                }
                sportTarget.setFtp_Watt_Toleranz(value);

                value = cursor.getFloat(cursor.getColumnIndex("equipment_targetftp_watt_reaktion"));
                if (value == -1){
                    value = 3.0f;
                }
                sportTarget.setFtp_Watt_Reaktion(value);

                // For the level step a stored -1 falls back to the hometrainer's own step:
                // stepLevel 0.5 gives 0.5, stepLevel 0 gives 1.0. Any stored value other than -1,
                // including 0, is used as it is.
                value = cursor.getFloat(cursor.getColumnIndex("equipment_targetftp_level_step"));
                if (value == -1){
                    float step = homeTrainer.getStepLevel();
                    if (step == 0.0f){
                        value = 1.0f;
                    } else {
                        value = step;
                    }
                }
                sportTarget.setFtp_Level_Schrittweite(value);

                // The watt step follows the same rule with 5.0 as the last fallback: stepWatt 10
                // gives 10.0, stepWatt 0 gives 5.0.
                value = cursor.getFloat(cursor.getColumnIndex("equipment_targetftp_watt_step"));
                if (value == -1){
                    float step = homeTrainer.getStepWatt();
                    if (step == 0.0f){
                        value = 5.0f;
                    } else {
                        value = step;
                    }
                }
                sportTarget.setFtp_Watt_Schrittweite(value);

                // Any stored value other than -1 is mapped by ModusRegelung.fromId; for -1 a
                // hometrainer that reports hasLevelElektrisch() gets AUTO and every other gets
                // MANUELL.
                int settingValue = cursor.getInt(cursor.getColumnIndex("equipment_targetftp_watt_modus_regelung"));
                if (settingValue == -1){
                    ModusRegelung modusRegelung = ModusRegelung.MANUELL;
                    if (homeTrainer.hasLevelElektrisch()){
                        modusRegelung = ModusRegelung.AUTO;
                    }
                    sportTarget.setFtp_Modus_Regelung(modusRegelung);
                } else {
                    sportTarget.setFtp_Modus_Regelung(ModusRegelung.fromId(settingValue));
                }

                // Only keys present in the JSON are applied, so an empty or partial settings
                // string leaves SportTarget's own values in place. A malformed string or a value
                // of the wrong type throws JSONException, which is logged and ends reading the
                // rest of the JSON, while the column values set above stay.
                String strSettings = cursor.getString(cursor.getColumnIndex("equipment_targetmap_settings"));
                if (strSettings != null){
                    {
                        try {
                            JSONObject jsonObjectSettings = new JSONObject(strSettings);

                            if (jsonObjectSettings.has("local_preference_key_maps")) {

                                JSONObject jsonObjectDataMaps = jsonObjectSettings.getJSONObject("local_preference_key_maps");

                                if (jsonObjectDataMaps.has("local_preference_key_maps_slope_line_color_aktiv")){
                                    sportTarget.setMapSlopeLinColorAktiv(jsonObjectDataMaps.getBoolean("local_preference_key_maps_slope_line_color_aktiv"));
                                }
                                if (jsonObjectDataMaps.has("local_preference_key_maps_slope_line_width")){
                                    sportTarget.setMapSlopeLinWidth(jsonObjectDataMaps.getInt("local_preference_key_maps_slope_line_width"));
                                }
                            }
                            if (jsonObjectSettings.has("local_preference_key_program")) {

                                JSONObject jsonObjectDataProgram = jsonObjectSettings.getJSONObject("local_preference_key_program");

                                if (jsonObjectDataProgram.has("local_preference_key_program_hrc_schrittweite")){
                                    sportTarget.setHrc_schrittweite((float)jsonObjectDataProgram.getDouble("local_preference_key_program_hrc_schrittweite"));
                                }
                                if (jsonObjectDataProgram.has("local_preference_key_program_watt_schrittweite")){
                                    sportTarget.setWatt_schrittweite((float)jsonObjectDataProgram.getDouble("local_preference_key_program_watt_schrittweite"));
                                }
                                if (jsonObjectDataProgram.has("local_preference_key_program_rpm_schrittweite")){
                                    sportTarget.setRpm_schrittweite((float)jsonObjectDataProgram.getDouble("local_preference_key_program_rpm_schrittweite"));
                                }
                                if (jsonObjectDataProgram.has("local_preference_key_program_spm_schrittweite")){
                                    sportTarget.setSpm_schrittweite((float)jsonObjectDataProgram.getDouble("local_preference_key_program_spm_schrittweite"));
                                }
                                if (jsonObjectDataProgram.has("local_preference_key_program_speed_schrittweite")){
                                    sportTarget.setSpeed_schrittweite((float)jsonObjectDataProgram.getDouble("local_preference_key_program_speed_schrittweite"));
                                }
                            }
                        } catch (JSONException e) {
                            MyLog.error(e.getMessage());
                        }
                    }
                }
            }
            cursor.close();
        }
        databaseAllgemeinHelper.close();
        return sportTarget;
    }

    /**
     * Returns an open cursor over the user's rows ordered by equipment_bezeichnung and leaves the
     * helper open; the caller must close the cursor and call databaseAllgemeinHelper.close() when
     * done. exludeEquipmentType is inserted verbatim into the IN list, so it must be a
     * comma-separated list of numeric type ids: "1 , 2" gives "equipment_type IN ( 1 , 2 )", or
     * "NOT IN ( 1 , 2 )" when only_exclude is true.
     */
    public Cursor getAllData_Equipment_For_User(long user_uid, String exludeEquipmentType, boolean only_exclude){
        db = databaseAllgemeinHelper.open();
        String sql;
        String conditionIn = "( "+exludeEquipmentType+" )";
        if (only_exclude){
            sql = "SELECT * FROM equipment" +
                    " WHERE equipment_user_uid = " + user_uid +
                    " AND equipment_type NOT IN "+ conditionIn +
                    " ORDER BY equipment_bezeichnung ASC";
        } else {
            sql = "SELECT * FROM equipment" +
                    " WHERE equipment_user_uid = " + user_uid +
                    " AND equipment_type IN "+ conditionIn +
                    " ORDER BY equipment_bezeichnung ASC";

        }

        MyLog.debug("SQL: "+sql);
        return db.rawQuery(sql, null);
    }

    /**
     * Marks one row active after clearing the active flag on the user's rows of the same type
     * group. Clearing must come first, because done afterwards it would also clear the row just
     * set. The clearing call's result is not checked; false is returned only when the activating
     * UPDATE throws SQLException. The UPDATE selects by _uid alone, so user_uid matters only for
     * the clearing step.
     */
    public boolean setEquipment_Aktiv(long user_uid, long equipment_uid, EquipmentType equipmentType) {
        //
        // Setzte alle als deaktiv => sonst mehrfach Aktiv!
        //
        setEquipment_DeAktiv_All_Sensor_With_Equipmenttype(user_uid, equipmentType);

        // The clearing call has already closed the helper, so it is opened again here.
        this.db = databaseAllgemeinHelper.open();
        String sql = "UPDATE equipment" +
                " SET equipment_aktiv = 1" +
                " WHERE _uid = " + equipment_uid;
        MyLog.debug("setEquipment_Aktiv SET AKTIV SQL: "+sql);
        try {
            this.db.execSQL(sql);
        } catch (SQLException sqle){
            databaseAllgemeinHelper.close();
            MyLog.error(sqle.getLocalizedMessage());
            return false;
        }
        databaseAllgemeinHelper.close();
        return true;
    }

    /**
     * Sets equipment_aktiv to 0 on all of the user's rows in the group that equipmentType belongs
     * to, and returns false if execSQL throws. The statement ends in "AND equipment_type" and each
     * branch appends the condition: CSC_BT becomes "... AND equipment_type IN ( 4 )", while a type
     * outside the listed branches becomes "= ?" with its id bound through args.
     */
    public boolean setEquipment_DeAktiv_All_Sensor_With_Equipmenttype(long user_uid, EquipmentType equipmentType){
        this.db = databaseAllgemeinHelper.open();
        String sql = "UPDATE equipment" +
                " SET equipment_aktiv = 0 " +
                " WHERE equipment_user_uid = " + user_uid +
                " AND equipment_type";
        // args stays empty for the IN branches, which contain no placeholder; only the last branch
        // supplies one value for its single ?.
        Object[] args = {};
        // These id lists decide which rows form one group, of which at most one stays active after
        // setEquipment_Aktiv. They are literal numbers and must be kept in step with
        // EquipmentType.id() of the types named in each branch. All heart-rate types share a
        // single group, so activating any heart-rate sensor clears every other one, whatever its
        // transport. Any other type forms a group of its own.
        if (equipmentType == EquipmentType.Hometrainer){
            sql = sql + " IN ( 0 )";
        } else if ((equipmentType == EquipmentType.HR_FitnessDevice)||
                (equipmentType == EquipmentType.HR_BTLE)||
                (equipmentType == EquipmentType.HR_ANT)||
                (equipmentType == EquipmentType.CL_837)
                || (equipmentType == EquipmentType.POLAR_H10 || (equipmentType == EquipmentType.POLAR_H9))){
            sql = sql + " IN ( 1 , 2 , 3 , 6 , 7, 8)";
        } else if (equipmentType == EquipmentType.CSC_BT){
            sql = sql + " IN ( 4 )";
        } else if (equipmentType == EquipmentType.CP_BT){
            sql = sql + " IN ( 5 )";
        } else {
            sql = sql + " = ?";
            args = new Object[]{equipmentType.id()};
        }
        MyLog.debug("SQL: "+sql);
        try {
            this.db.execSQL(sql, args);
        } catch (SQLException sqle){
            databaseAllgemeinHelper.close();
            MyLog.error(sqle.getLocalizedMessage());
            return false;
        }
        databaseAllgemeinHelper.close();
        return true;
    }

    /**
     * Finds the uid of the user's active row with equipment_type 0, the same id the Hometrainer
     * branch of the deactivate method uses, closes the helper, and loads the full object through
     * getData_Hometrainer_from_Equipment_UID. With no active row, equipment_uid stays 0 and the
     * result is whatever the loader finds for _uid 0; with several active rows only the first in
     * cursor order is used.
     */
    public Hometrainer getData_HomeTrainer_Aktiv_from_Equipment(long user_uid){
        db = databaseAllgemeinHelper.open();
        String sql = "SELECT * FROM equipment" +
                " WHERE equipment_aktiv = 1" +
                " AND equipment_user_uid = " + user_uid +
                " AND equipment_type = 0 ";
        MyLog.debug("getData_HomeTrainer_Aktiv_from_Equipment SQL: "+sql);
        Cursor cursor = null;
        try {
            // If the query throws, cursor stays null, the uid stays 0, and the helper is still
            // closed before the lookup below.
            cursor = db.rawQuery(sql, null);
        }catch (Exception e){
            MyLog.warn("Database empty");
        }
        long equipment_uid = 0;
        if (cursor != null){
            if (cursor.moveToFirst()) { // only one
                equipment_uid = cursor.getLong(cursor.getColumnIndex("_uid"));
            }
            cursor.close();
        }
        databaseAllgemeinHelper.close();
        return getData_Hometrainer_from_Equipment_UID(equipment_uid);
    }

    /**
     * Rebuilds a Hometrainer from one equipment row, or returns null when no row has this uid or
     * the Database_Fixed preset lookup returns null. Values are applied in layers: a preset or
     * empty object first, then the row's columns, then computed button values, then the JSON in
     * equipment_settings, so each later layer wins over the earlier ones. Rows of sensor types
     * load the same way but never use a preset.
     */
    public Hometrainer getData_Hometrainer_from_Equipment_UID(long myEquipment_uid){
        Hometrainer hometrainer = null;
        this.db = databaseAllgemeinHelper.open();
        String sql = "SELECT * FROM equipment WHERE _uid = " + myEquipment_uid;
        MyLog.debug("SQL: "+sql);
        Cursor cursor = this.db.rawQuery(sql, null);
        if (cursor != null) {
            if (cursor.moveToFirst()) {

                EquipmentType equipmentType;
                try {
                    // If EquipmentType.fromId throws, the row is treated as a Hometrainer so that
                    // it still loads.
                    equipmentType = EquipmentType.fromId(cursor.getInt(cursor.getColumnIndex("equipment_type")));
                } catch (Exception e){
                    MyLog.error(e.getLocalizedMessage());
                    equipmentType = EquipmentType.Hometrainer;
                }
                if (equipmentType == EquipmentType.Hometrainer){
                    MyLog.info("Equipment ist ein Hometrainer");
                } else {
                    MyLog.info("Equipment ist ein Sensor");
                }

                // The hometrainer id and the name are read in their own try blocks, so a failure
                // leaves 0 and "" and the row is then built without a preset.
                int hometrainer_id = 0;
                try {
                    hometrainer_id = cursor.getInt(cursor.getColumnIndex("equipment_hometrainer_id"));
                } catch (Exception e){

                }
                String bezeichnung = "";
                try {
                    bezeichnung = cursor.getString(cursor.getColumnIndex("equipment_bezeichnung"));
                } catch (Exception e){

                }
                MyLog.info("Equipment mit UID: "+myEquipment_uid+" hat die Hometrainer ID: "+hometrainer_id);
                // Hometrainer laden oder erstellen!
                if ((equipmentType == EquipmentType.Hometrainer) && (hometrainer_id != 0) && (hometrainer_id < 1000)) {
                    MyLog.info("Hometrainer wurde aus Datenbank vorbelegt");
                    hometrainer = new Database_Fixed(context).getData_HomeTrainer_for_ID(hometrainer_id);
                } else {
                    MyLog.warn("Hometrainer ist NICHT aus Datenbank");
                    hometrainer = new Hometrainer();
                    hometrainer.setHometrainer_id(hometrainer_id);
                    hometrainer.setBezeichnung(bezeichnung);
                    hometrainer.setProtokoll_Typ(HometrainerType.fromId(cursor.getInt(cursor.getColumnIndex("equipment_protokoll_typ"))));
                }
                if (hometrainer == null){
                    cursor.close();
                    databaseAllgemeinHelper.close();
                    return null;
                }
                // UID!!!
                hometrainer.setEquipment_uid(myEquipment_uid);

                // Equipment Type einstellen
                hometrainer.setEquipment_Type(equipmentType);

                // Version
                hometrainer.setEquipmentVersion(cursor.getInt(cursor.getColumnIndex("equipment_version")));

                // Bezeichnung aus Datenbank verwenden (wenn vorhanden)
                if ((bezeichnung != null) && (!bezeichnung.isEmpty())) {
                    hometrainer.setBezeichnung(bezeichnung);
                }

                // HomeTrainer ist Aktiv aus Datenbank (PFLICHT)
                hometrainer.setAktiv(cursor.getInt(cursor.getColumnIndex("equipment_aktiv")) == 1);

                // IConsole Laufband alternative
                hometrainer.setiConsole_Laufband_alternative(cursor.getInt(cursor.getColumnIndex("equipment_iconsole_laufband_alternative")) == 1);

                // Mindestens aus Datenbank (Hometrainer)
                hometrainer.setMinLevel(cursor.getFloat(cursor.getColumnIndex("equipment_min_level")));
                hometrainer.setMaxLevel(cursor.getFloat(cursor.getColumnIndex("equipment_max_level")));
                hometrainer.setStepLevel(cursor.getFloat(cursor.getColumnIndex("equipment_step_level")));
                hometrainer.setMinIncline(cursor.getFloat(cursor.getColumnIndex("equipment_min_incline")));
                hometrainer.setMaxIncline(cursor.getFloat(cursor.getColumnIndex("equipment_max_incline")));
                hometrainer.setStepIncline(cursor.getFloat(cursor.getColumnIndex("equipment_step_incline")));
                hometrainer.setMinWatt(cursor.getFloat(cursor.getColumnIndex("equipment_min_watt")));
                hometrainer.setMaxWatt(cursor.getFloat(cursor.getColumnIndex("equipment_max_watt")));
                hometrainer.setStepWatt(cursor.getFloat(cursor.getColumnIndex("equipment_step_watt")));

                // Durchmesser
                hometrainer.setDiameterInMM(cursor.getInt(cursor.getColumnIndex("equipment_diameter")));

                // Strecke ermitteln
                hometrainer.setOverride_Distance_Aktiv(cursor.getInt(cursor.getColumnIndex("equipment_override_distance_aktiv")) == 1);
                hometrainer.setOverride_Distance(cursor.getInt(cursor.getColumnIndex("equipment_override_distance")));
                hometrainer.setOverride_Dynamic_Distance(cursor.getInt(cursor.getColumnIndex("equipment_override_dynamic_distance")));

                // Durchmesser Strecke ermitteln
                hometrainer.setOverride_Diameter_Aktiv(cursor.getInt(cursor.getColumnIndex("equipment_override_diameter_aktiv")) == 1);
                hometrainer.setOverride_DiameterInMM(cursor.getInt(cursor.getColumnIndex("equipment_override_diameter")));
                // Werte von 0 bis 100 auf 100 setzen
                if ((hometrainer.getOverride_DiameterInMM() >=0) && (hometrainer.getOverride_DiameterInMM() <= 100)){
                    hometrainer.setOverride_DiameterInMM(100);
                }
                // Lap Distance Anpassung
                hometrainer.setLap_Distance(cursor.getInt(cursor.getColumnIndex("equipment_lap_distance")));

                hometrainer.setCalc_Calorie(cursor.getInt(cursor.getColumnIndex("equipment_calc_calorie_aktiv")) == 1);
                hometrainer.setCalc_Calorie_NoHR(cursor.getInt(cursor.getColumnIndex("equipment_calc_calorie_no_hr")));

                hometrainer.setOverrideCalc_SPM_RPM(cursor.getInt(cursor.getColumnIndex("equipment_calc_spm_rpm")) == 1);
                hometrainer.setOverride_Speed_Distance_Percent_Aktiv(cursor.getInt(cursor.getColumnIndex("equipment_override_speed_distance_aktiv")) == 1);
                hometrainer.setOverride_Speed_Distance_Percent(cursor.getInt(cursor.getColumnIndex("equipment_override_speed_distance_percent")));
                hometrainer.setOverride_DistanceInMeter_With_Calc_RPM_Aktiv(cursor.getInt(cursor.getColumnIndex("equipment_override_rpm_calc_distance_aktiv")) == 1);
                hometrainer.setOverride_DistanceInMeter_With_Calc_RPM(cursor.getInt(cursor.getColumnIndex("equipment_override_rpm_calc_distance")));
                hometrainer.setOverride_Upload_As_FakeType(HometrainerFake.fromId(cursor.getInt(cursor.getColumnIndex("equipment_override_upload_as_running_aktiv"))));
                hometrainer.setOverride_Upload_As_Device(cursor.getInt(cursor.getColumnIndex("equipment_override_upload_as_device")));
                hometrainer.setOverride_Upload_As_Device_SerialNumber(cursor.getLong(cursor.getColumnIndex("equipment_override_upload_as_device_serialnumber")));
                hometrainer.setOverride_Upload_As_Device_SoftwareVersion(cursor.getFloat(cursor.getColumnIndex("equipment_override_upload_as_device_softwareversion")));

                hometrainer.setOverride_DistanceInMeter_With_Calc_Speed_Aktiv(cursor.getInt(cursor.getColumnIndex("equipment_override_speed_calc_distance_aktiv")) == 1);

                hometrainer.setLaufband_Ramp_Up_Time(cursor.getInt(cursor.getColumnIndex("equipment_laufband_ramp_up_time")));

                // Init Button Values
                MyLog.info("Tasten vorbelegen");
                // Buttons 0 to 3 get multiples of a fifth of the max level, rounded by adding 0.5
                // and truncating with the int cast: maxLevel 16 gives 16/5+0.5 = 3.7, step 3,
                // buttons 3, 6, 9 and 12. maxLevel 0 gives 0.5, step 0, so all four are 0. The
                // cast truncates toward zero, so for negative values adding 0.5 does not round
                // half up.
                float step = (hometrainer.getMaxLevel()/5)+0.5f;
                step = (float)((int)step);
                int index = 0;
                float value = step;
                hometrainer.setButtonNormalValue(value, index);
                index = 1;
                value = step*2.0f;
                hometrainer.setButtonNormalValue(value, index);
                index = 2;
                value = step*3.0f;
                hometrainer.setButtonNormalValue(value, index);
                index = 3;
                value = step*4.0f;
                hometrainer.setButtonNormalValue(value, index);

                // Buttons 4 to 7 use the same rule on the max incline: maxIncline 12 gives
                // 12/5+0.5 = 2.9, step 2, buttons 2, 4, 6 and 8.
                step = (hometrainer.getMaxIncline()/5)+0.5f;
                step = (float)((int)step);
                index = 4;
                value = step;
                hometrainer.setButtonNormalValue(value, index);
                index = 5;
                value = step*2.0f;
                hometrainer.setButtonNormalValue(value, index);
                index = 6;
                value = step*3.0f;
                hometrainer.setButtonNormalValue(value, index);
                index = 7;
                value = step*4.0f;
                hometrainer.setButtonNormalValue(value, index);

                // Buttons 8 to 11 use the rounded watt step, at least 5, in the pattern 3, 2, 2, 3
                // times: stepWatt 2.4 rounds to 2, is raised to 5 and gives 15, 10, 10, 15;
                // stepWatt 10 gives 30, 20, 20, 30.
                step = (float)(Math.round(hometrainer.getStepWatt()));
                if (step < 5.0f){
                    step = 5.0f;
                }
                index = 8;
                value = 3.0f*step;
                hometrainer.setButtonNormalValue(value, index);
                index = 9;
                value = 2.0f*step;
                hometrainer.setButtonNormalValue(value, index);
                index = 10;
                value = 2.0f*step;
                hometrainer.setButtonNormalValue(value, index);
                index = 11;
                value = 3.0f*step;
                hometrainer.setButtonNormalValue(value, index);

                // HomeTrainer Settings
                String strSettings = cursor.getString(cursor.getColumnIndex("equipment_settings"));
                // These computed values come first, so saved entries under
                // local_preference_key_hometrainersetting_buttonnormal replace them key by key and
                // a missing key keeps its computed value. Groups are read in the order
                // self-evaluation, speed-with-watt, buttons, jump matrix, broadcast; a
                // JSONException logs and skips every group after the one that failed.
                if (strSettings != null){
                    {
                        try {
                            JSONObject jsonObjectSettings = new JSONObject(strSettings);

                            if (jsonObjectSettings.has("local_preference_key_hometrainersetting_self_evaluation_aktiv")){
                                hometrainer.setShowSelfEvaluationAfterWorkout(jsonObjectSettings.getBoolean("local_preference_key_hometrainersetting_self_evaluation_aktiv"));
                            }

                            if (jsonObjectSettings.has("local_preference_key_hometrainersetting_speed_calc_with_watt")) {

                                JSONObject jsonObjectDataSpeedWithWatt = jsonObjectSettings.getJSONObject("local_preference_key_hometrainersetting_speed_calc_with_watt");

                                if (jsonObjectDataSpeedWithWatt.has("local_preference_key_hometrainersetting_speed_calc_with_watt_aktiv")){
                                    hometrainer.setOverride_Speed_With_Calc_Watt_Aktiv(jsonObjectDataSpeedWithWatt.getBoolean("local_preference_key_hometrainersetting_speed_calc_with_watt_aktiv"));
                                }
                                if (jsonObjectDataSpeedWithWatt.has("local_preference_key_hometrainersetting_speed_calc_with_watt_weight_bike")){
                                    hometrainer.setOverride_Speed_With_Calc_Watt_Weight_Bike((float)jsonObjectDataSpeedWithWatt.getDouble("local_preference_key_hometrainersetting_speed_calc_with_watt_weight_bike"));
                                }
                                if (jsonObjectDataSpeedWithWatt.has("local_preference_key_hometrainersetting_speed_calc_with_watt_temperatur")){
                                    hometrainer.setOverride_Speed_With_Calc_Watt_Temperatur((float)jsonObjectDataSpeedWithWatt.getDouble("local_preference_key_hometrainersetting_speed_calc_with_watt_temperatur"));
                                }
                                if (jsonObjectDataSpeedWithWatt.has("local_preference_key_hometrainersetting_speed_calc_with_watt_meereshoehe")){
                                    hometrainer.setOverride_Speed_With_Calc_Watt_Meereshoehe((float)jsonObjectDataSpeedWithWatt.getDouble("local_preference_key_hometrainersetting_speed_calc_with_watt_meereshoehe"));
                                }
                                if (jsonObjectDataSpeedWithWatt.has("local_preference_key_hometrainersetting_speed_calc_with_watt_wind")){
                                    hometrainer.setOverride_Speed_With_Calc_Watt_Wind((float)jsonObjectDataSpeedWithWatt.getDouble("local_preference_key_hometrainersetting_speed_calc_with_watt_wind"));
                                }
                            }
                            if (jsonObjectSettings.has("local_preference_key_hometrainersetting_buttonnormal")) {

                                JSONObject jsonObjectDataButtonNormal = jsonObjectSettings.getJSONObject("local_preference_key_hometrainersetting_buttonnormal");

                                if (jsonObjectDataButtonNormal.has("local_preference_key_hometrainersetting_buttonnormal_aktiv")){
                                    hometrainer.setButtonNormalAktiv(jsonObjectDataButtonNormal.getBoolean("local_preference_key_hometrainersetting_buttonnormal_aktiv"));
                                }
                                if (jsonObjectDataButtonNormal.has("local_preference_key_hometrainersetting_buttonnormal_1")){
                                    hometrainer.setButtonNormalValue((float)jsonObjectDataButtonNormal.getDouble("local_preference_key_hometrainersetting_buttonnormal_1"), 0);
                                }
                                if (jsonObjectDataButtonNormal.has("local_preference_key_hometrainersetting_buttonnormal_2")){
                                    hometrainer.setButtonNormalValue((float)jsonObjectDataButtonNormal.getDouble("local_preference_key_hometrainersetting_buttonnormal_2"), 1);
                                }
                                if (jsonObjectDataButtonNormal.has("local_preference_key_hometrainersetting_buttonnormal_3")){
                                    hometrainer.setButtonNormalValue((float)jsonObjectDataButtonNormal.getDouble("local_preference_key_hometrainersetting_buttonnormal_3"), 2);
                                }
                                if (jsonObjectDataButtonNormal.has("local_preference_key_hometrainersetting_buttonnormal_4")){
                                    hometrainer.setButtonNormalValue((float)jsonObjectDataButtonNormal.getDouble("local_preference_key_hometrainersetting_buttonnormal_4"), 3);
                                }

                                if (jsonObjectDataButtonNormal.has("local_preference_key_hometrainersetting_buttonnormal_5")){
                                    hometrainer.setButtonNormalValue((float)jsonObjectDataButtonNormal.getDouble("local_preference_key_hometrainersetting_buttonnormal_5"), 4);
                                }
                                if (jsonObjectDataButtonNormal.has("local_preference_key_hometrainersetting_buttonnormal_6")){
                                    hometrainer.setButtonNormalValue((float)jsonObjectDataButtonNormal.getDouble("local_preference_key_hometrainersetting_buttonnormal_6"), 5);
                                }
                                if (jsonObjectDataButtonNormal.has("local_preference_key_hometrainersetting_buttonnormal_7")){
                                    hometrainer.setButtonNormalValue((float)jsonObjectDataButtonNormal.getDouble("local_preference_key_hometrainersetting_buttonnormal_7"), 6);
                                }
                                if (jsonObjectDataButtonNormal.has("local_preference_key_hometrainersetting_buttonnormal_8")){
                                    hometrainer.setButtonNormalValue((float)jsonObjectDataButtonNormal.getDouble("local_preference_key_hometrainersetting_buttonnormal_8"), 7);
                                }

                                if (jsonObjectDataButtonNormal.has("local_preference_key_hometrainersetting_buttonnormal_9")){
                                    hometrainer.setButtonNormalValue((float)jsonObjectDataButtonNormal.getDouble("local_preference_key_hometrainersetting_buttonnormal_9"), 8);
                                }
                                if (jsonObjectDataButtonNormal.has("local_preference_key_hometrainersetting_buttonnormal_10")){
                                    hometrainer.setButtonNormalValue((float)jsonObjectDataButtonNormal.getDouble("local_preference_key_hometrainersetting_buttonnormal_10"), 9);
                                }
                                if (jsonObjectDataButtonNormal.has("local_preference_key_hometrainersetting_buttonnormal_11")){
                                    hometrainer.setButtonNormalValue((float)jsonObjectDataButtonNormal.getDouble("local_preference_key_hometrainersetting_buttonnormal_11"), 10);
                                }
                                if (jsonObjectDataButtonNormal.has("local_preference_key_hometrainersetting_buttonnormal_12")){
                                    hometrainer.setButtonNormalValue((float)jsonObjectDataButtonNormal.getDouble("local_preference_key_hometrainersetting_buttonnormal_12"), 11);
                                }
                            }

                            if (jsonObjectSettings.has("hometrainersetting_jumpmatrix")) {

                                JSONObject jsonObjectDataJumpMatrix = jsonObjectSettings.getJSONObject("hometrainersetting_jumpmatrix");

                                if (jsonObjectDataJumpMatrix.has("hometrainersetting_jumpmatrix_ftp_aktiv")){
                                    hometrainer.setJumpMatrix_FTP_Aktiv(jsonObjectDataJumpMatrix.getBoolean("hometrainersetting_jumpmatrix_ftp_aktiv"));
                                }
                                if (jsonObjectDataJumpMatrix.has("hometrainersetting_jumpmatrix_watt_aktiv")){
                                    hometrainer.setJumpMatrix_Watt_Aktiv(jsonObjectDataJumpMatrix.getBoolean("hometrainersetting_jumpmatrix_watt_aktiv"));
                                }
                                if (jsonObjectDataJumpMatrix.has("hometrainersetting_jumpmatrix_minrpm")){
                                    hometrainer.setJumpMatrix_MinRPM(jsonObjectDataJumpMatrix.getInt("hometrainersetting_jumpmatrix_minrpm"));
                                }

                                // Each item needs all three keys, since getInt and getDouble throw
                                // for a missing key, which ends the whole settings parse. An items
                                // array that is present but empty turns both jump-matrix modes off
                                // and sets the min RPM to 0, overriding the values read just
                                // above.
                                if (jsonObjectDataJumpMatrix.has("hometrainersetting_jumpmatrix_items")){
                                    JSONArray jsonArrayItems = jsonObjectDataJumpMatrix.getJSONArray("hometrainersetting_jumpmatrix_items");

                                    ArrayList<JumpMatrixCalculated_ForLevel_X> jumpMatrixCalculatedList = new ArrayList<>();
                                    for(int index2 = 0; index2 < jsonArrayItems.length() ; index2++)
                                    {
                                        JSONObject jsonObjectItem= jsonArrayItems.getJSONObject(index2);

                                        JumpMatrixCalculated_ForLevel_X jumpMatrixCalculated_forLevel_x = new JumpMatrixCalculated_ForLevel_X(jsonObjectItem.getInt("hometrainersetting_jumpmatrix_level"), jsonObjectItem.getDouble("hometrainersetting_jumpmatrix_gerade_m"), jsonObjectItem.getDouble("hometrainersetting_jumpmatrix_gerade_b"));

                                        jumpMatrixCalculatedList.add(jumpMatrixCalculated_forLevel_x);
                                    }
                                    if (!jumpMatrixCalculatedList.isEmpty()){
                                        hometrainer.setJumpMatrixCalculated_List_forLevel_x(jumpMatrixCalculatedList);
                                    } else {
                                        hometrainer.setJumpMatrix_FTP_Aktiv(false);
                                        hometrainer.setJumpMatrix_Watt_Aktiv(false);
                                        hometrainer.setJumpMatrix_MinRPM(0);
                                    }
                                }
                            }

                            if (jsonObjectSettings.has("hometrainersetting_broadcast")) {

                                JSONObject jsonObjectDataBroadcast = jsonObjectSettings.getJSONObject("hometrainersetting_broadcast");

                                if (jsonObjectDataBroadcast.has("hometrainersetting_broadcast_uniquename")){
                                    hometrainer.setBroadcastUniqueName(jsonObjectDataBroadcast.getBoolean("hometrainersetting_broadcast_uniquename"));
                                }
                                if (jsonObjectDataBroadcast.has("hometrainersetting_broadcast_startstop")){
                                    hometrainer.setBroadcastStartStop(jsonObjectDataBroadcast.getBoolean("hometrainersetting_broadcast_startstop"));
                                }
                                if (jsonObjectDataBroadcast.has("hometrainersetting_broadcast_level")){
                                    hometrainer.setBroadcastLevel(jsonObjectDataBroadcast.getBoolean("hometrainersetting_broadcast_level"));
                                }
                                if (jsonObjectDataBroadcast.has("hometrainersetting_broadcast_incline")){
                                    hometrainer.setBroadcastIncline(jsonObjectDataBroadcast.getBoolean("hometrainersetting_broadcast_incline"));
                                }

                                if (jsonObjectDataBroadcast.has("hometrainersetting_broadcast_speed")){
                                    hometrainer.setBroadcastSpeed(jsonObjectDataBroadcast.getBoolean("hometrainersetting_broadcast_speed"));
                                }
                                if (jsonObjectDataBroadcast.has("hometrainersetting_broadcast_baselevel")){
                                    hometrainer.setBroadcastBaseLevel((float)jsonObjectDataBroadcast.getDouble("hometrainersetting_broadcast_baselevel"));
                                }
                                if (jsonObjectDataBroadcast.has("hometrainersetting_broadcast_baseincline")){
                                    hometrainer.setBroadcastBaseIncline((float)jsonObjectDataBroadcast.getDouble("hometrainersetting_broadcast_baseincline"));
                                }
                                if (jsonObjectDataBroadcast.has("hometrainersetting_broadcast_gradprolevel")){
                                    hometrainer.setBroadcastGradProLevel((float)jsonObjectDataBroadcast.getDouble("hometrainersetting_broadcast_gradprolevel"));
                                }
                                if (jsonObjectDataBroadcast.has("hometrainersetting_broadcast_gradproincline")){
                                    hometrainer.setBroadcastGradProIncline((float)jsonObjectDataBroadcast.getDouble("hometrainersetting_broadcast_gradproincline"));
                                }
                            }
                        } catch (JSONException e) {
                            MyLog.error(e.getMessage());
                        }
                    }
                }

                // Applied after the JSON, so when isMust_Override_Speed_With_Calc_Watt() is true a
                // saved false for speed-with-watt cannot switch it off, and distance from
                // calculated speed is switched on with it.
                if (hometrainer.isMust_Override_Speed_With_Calc_Watt()){
                    MyLog.info("Must_Override_Speed_With_Calc_Watt");
                    hometrainer.setOverride_Speed_With_Calc_Watt_Aktiv(true);
                    hometrainer.setOverride_DistanceInMeter_With_Calc_Speed_Aktiv(true);
                }

                // Sound flags and volume are plain columns written by
                // updateData_HomeTrainer_in_Equipment.
                hometrainer.setSoundNext(cursor.getInt(cursor.getColumnIndex("equipment_sound_next_aktiv")) == 1);
                hometrainer.setSoundEnd(cursor.getInt(cursor.getColumnIndex("equipment_sound_end_aktiv")) == 1);
                hometrainer.setSoundVolume(cursor.getInt(cursor.getColumnIndex("equipment_sound_volume")));

                // Display Equipment
                hometrainer.setScreenStartSize(SportLayout.fromId(cursor.getInt(cursor.getColumnIndex("equipment_screen_start_size"))));

                // Each list gets exactly eight entries in column order, which are the positions 0
                // to 7 that updateData_HomeTrainer_ScreenValue_in_Equipment reads back when
                // saving.
                ArrayList<FieldValues_Variant> listArrayFieldValues = new ArrayList<>();
                listArrayFieldValues.add(FieldValues_Variant.fromId(cursor.getInt(cursor.getColumnIndex("equipment_screen_small_value_1"))));
                listArrayFieldValues.add(FieldValues_Variant.fromId(cursor.getInt(cursor.getColumnIndex("equipment_screen_small_value_2"))));
                listArrayFieldValues.add(FieldValues_Variant.fromId(cursor.getInt(cursor.getColumnIndex("equipment_screen_small_value_3"))));
                listArrayFieldValues.add(FieldValues_Variant.fromId(cursor.getInt(cursor.getColumnIndex("equipment_screen_small_value_4"))));
                listArrayFieldValues.add(FieldValues_Variant.fromId(cursor.getInt(cursor.getColumnIndex("equipment_screen_small_value_5"))));
                listArrayFieldValues.add(FieldValues_Variant.fromId(cursor.getInt(cursor.getColumnIndex("equipment_screen_small_value_6"))));
                listArrayFieldValues.add(FieldValues_Variant.fromId(cursor.getInt(cursor.getColumnIndex("equipment_screen_small_value_7"))));
                listArrayFieldValues.add(FieldValues_Variant.fromId(cursor.getInt(cursor.getColumnIndex("equipment_screen_small_value_8"))));

                hometrainer.setScreenSmallValue(listArrayFieldValues);

                ArrayList<FieldValues_Variant> listArrayFieldValues2 = new ArrayList<>();
                listArrayFieldValues2.add(FieldValues_Variant.fromId(cursor.getInt(cursor.getColumnIndex("equipment_screen_normal_value_1"))));
                listArrayFieldValues2.add(FieldValues_Variant.fromId(cursor.getInt(cursor.getColumnIndex("equipment_screen_normal_value_2"))));
                listArrayFieldValues2.add(FieldValues_Variant.fromId(cursor.getInt(cursor.getColumnIndex("equipment_screen_normal_value_3"))));
                listArrayFieldValues2.add(FieldValues_Variant.fromId(cursor.getInt(cursor.getColumnIndex("equipment_screen_normal_value_4"))));
                listArrayFieldValues2.add(FieldValues_Variant.fromId(cursor.getInt(cursor.getColumnIndex("equipment_screen_normal_value_5"))));
                listArrayFieldValues2.add(FieldValues_Variant.fromId(cursor.getInt(cursor.getColumnIndex("equipment_screen_normal_value_6"))));
                listArrayFieldValues2.add(FieldValues_Variant.fromId(cursor.getInt(cursor.getColumnIndex("equipment_screen_normal_value_7"))));
                listArrayFieldValues2.add(FieldValues_Variant.fromId(cursor.getInt(cursor.getColumnIndex("equipment_screen_normal_value_8"))));

                hometrainer.setScreenNormalValue(listArrayFieldValues2);

                ArrayList<FieldValues_Variant> listArrayFieldValues3 = new ArrayList<>();
                listArrayFieldValues3.add(FieldValues_Variant.fromId(cursor.getInt(cursor.getColumnIndex("equipment_screen_big_value_1"))));
                listArrayFieldValues3.add(FieldValues_Variant.fromId(cursor.getInt(cursor.getColumnIndex("equipment_screen_big_value_2"))));
                listArrayFieldValues3.add(FieldValues_Variant.fromId(cursor.getInt(cursor.getColumnIndex("equipment_screen_big_value_3"))));
                listArrayFieldValues3.add(FieldValues_Variant.fromId(cursor.getInt(cursor.getColumnIndex("equipment_screen_big_value_4"))));
                listArrayFieldValues3.add(FieldValues_Variant.fromId(cursor.getInt(cursor.getColumnIndex("equipment_screen_big_value_5"))));
                listArrayFieldValues3.add(FieldValues_Variant.fromId(cursor.getInt(cursor.getColumnIndex("equipment_screen_big_value_6"))));
                listArrayFieldValues3.add(FieldValues_Variant.fromId(cursor.getInt(cursor.getColumnIndex("equipment_screen_big_value_7"))));
                listArrayFieldValues3.add(FieldValues_Variant.fromId(cursor.getInt(cursor.getColumnIndex("equipment_screen_big_value_8"))));

                hometrainer.setScreenBigValue(listArrayFieldValues3);

                // Bluetooth Device Info
                String deviceName = cursor.getString(cursor.getColumnIndex("equipment_bluetooth_name"));
                String deviceAddress = cursor.getString(cursor.getColumnIndex("equipment_bluetooth_address"));
                int deviceBondState = cursor.getInt(cursor.getColumnIndex("equipment_bluetooth_bondedstate"));
                int deviceType = cursor.getInt(cursor.getColumnIndex("equipment_bluetooth_type"));
                // The row always gets a BluetoothInfo, even when the stored name and address are
                // null, so an object loaded here and saved back is updated rather than deleted by
                // the update methods, which delete on a null BluetoothInfo.
                BluetoothInfo bluetoothInfo = new BluetoothInfo(deviceName, deviceAddress, deviceBondState, deviceType, null);
                hometrainer.setBluetoothInfo(bluetoothInfo);
            }
        }
        // The cursor is closed here for both the found and the not-found case; the early null
        // return above closes it itself.
        if (cursor != null){
            cursor.close();
        }
        databaseAllgemeinHelper.close();
        return hometrainer;
    }

    /**
     * Fills sensors with the user's active rows whose type is neither 0 nor 1, clearing the list
     * first so it ends empty when nothing matches. Each row is loaded in full by
     * getData_Sensor_from_Equipment_UID, and rows for which it returns null are left out. The
     * query has no ORDER BY, so the list order is not fixed by it.
     */
    public void getData_Uid_for_ALL_Aktiv_Sensors_from_Equipment(long user_uid, ArrayList<Sensor> sensors){
        db = databaseAllgemeinHelper.open();
        String sql = "SELECT * FROM equipment" +
                " WHERE equipment_aktiv = 1" +
                " AND equipment_user_uid = " + user_uid +
                " AND equipment_type <> 0 " +
                " AND equipment_type <> 1 ";
        MyLog.debug("SQL: "+sql);
        Cursor cursor = db.rawQuery(sql, null);
        sensors.clear();
        if (cursor != null){
            if (cursor.moveToFirst()) {
                do {
                    long equipment_uid = cursor.getLong(cursor.getColumnIndex("_uid"));
                    Sensor sensor = getData_Sensor_from_Equipment_UID(equipment_uid);
                    if (sensor != null) {
                        sensors.add(sensor);
                    }
                } while(cursor.moveToNext());
            }
            cursor.close();
        }
        databaseAllgemeinHelper.close();
    }

    /**
     * Builds a Sensor from one row, or returns null when no row has this uid. HR_ANT rows become
     * an ANTplusDevice with the address parsed from the stored string; all other types get a
     * BluetoothInfo with bond state and device type 0. The stored active flag goes into one of two
     * Sensor constructor slots, matching updateData_Sensor_in_Equipment, which chooses between
     * isAktivHRSensor() and isAktivSensor() by isSupportHRC() when saving.
     */
    public Sensor getData_Sensor_from_Equipment_UID(long myEquipment_uid){
        Sensor sensor = null;
        this.db = databaseAllgemeinHelper.open();
        String sql = "SELECT * FROM equipment WHERE _uid = " + myEquipment_uid;
        MyLog.debug("SQL: "+sql);
        Cursor cursor = this.db.rawQuery(sql, null);
        if (cursor != null) {
            if (cursor.moveToFirst()) {

                EquipmentType equipmentType;
                try {
                    // If EquipmentType.fromId throws, the type becomes Unknown, which takes the
                    // Bluetooth path and the second active slot below.
                    equipmentType = EquipmentType.fromId(cursor.getInt(cursor.getColumnIndex("equipment_type")));
                } catch (Exception e){
                    MyLog.error(e.getLocalizedMessage());
                    equipmentType = EquipmentType.Unknown;
                }
                MyLog.info("Equipment ist ein "+equipmentType.name());

                String deviceName = cursor.getString(cursor.getColumnIndex("equipment_bluetooth_name"));
                String deviceAddress = cursor.getString(cursor.getColumnIndex("equipment_bluetooth_address"));
                boolean isAktiv = false;
                isAktiv = (cursor.getInt(cursor.getColumnIndex("equipment_aktiv"))==1);
                if (equipmentType == EquipmentType.HR_ANT){
                    ANTplusDevice antPlusDevice = new ANTplusDevice();
                    antPlusDevice.setDeviceName(deviceName);
                    // A stored address that is null or not a decimal int makes Integer.parseInt
                    // throw NumberFormatException, which this method does not catch.
                    antPlusDevice.setDeviceAddress(Integer.parseInt(deviceAddress));
                    sensor = new Sensor(context, myEquipment_uid, deviceName, equipmentType, antPlusDevice, isAktiv, false);
                    MyLog.info("Aktiv HRDevice ANT: "+deviceName);
                } else {
                    BluetoothInfo bluetoothInfo = new BluetoothInfo(deviceName, deviceAddress, 0, 0, null);
                    // HR_BTLE, CL_837, POLAR_H10 and POLAR_H9 pass the flag as the heart-rate
                    // slot; every other Bluetooth type passes it as the second slot.
                    if ((equipmentType == EquipmentType.HR_BTLE)||(equipmentType == EquipmentType.CL_837)
                            ||(equipmentType == EquipmentType.POLAR_H10)||(equipmentType == EquipmentType.POLAR_H9)){
                        sensor = new Sensor(context, myEquipment_uid, deviceName, equipmentType, bluetoothInfo, isAktiv, false);
                    } else {
                        sensor = new Sensor(context, myEquipment_uid, deviceName, equipmentType, bluetoothInfo, false, isAktiv);
                    }
                }

                // Sensor Settings
                String strSettings = cursor.getString(cursor.getColumnIndex("equipment_settings"));
                // The keys here match those written by updateData_Sensor_in_Equipment; a key
                // missing from the JSON leaves the Sensor's own value, and a JSONException is
                // logged and skips the keys after it.
                if (strSettings != null){
                    {
                        try {
                            JSONObject jsonObjectSettings = new JSONObject(strSettings);

                            if (jsonObjectSettings.has("sensorsetting")) {

                                JSONObject jsonObjectDataSensorSettings = jsonObjectSettings.getJSONObject("sensorsetting");

                                if (jsonObjectDataSensorSettings.has("sensorsetting_record_hrc")){
                                    sensor.setRecordHRC(jsonObjectDataSensorSettings.getBoolean("sensorsetting_record_hrc"));
                                }
                                if (jsonObjectDataSensorSettings.has("sensorsetting_record_hrv")){
                                    sensor.setRecordHRV(jsonObjectDataSensorSettings.getBoolean("sensorsetting_record_hrv"));
                                }
                                if (jsonObjectDataSensorSettings.has("sensorsetting_record_ecg")){
                                    sensor.setRecordECG(jsonObjectDataSensorSettings.getBoolean("sensorsetting_record_ecg"));
                                }

                                if (jsonObjectDataSensorSettings.has("sensorsetting_record_rpm")){
                                    sensor.setRecordRPM(jsonObjectDataSensorSettings.getBoolean("sensorsetting_record_rpm"));
                                }
                                if (jsonObjectDataSensorSettings.has("sensorsetting_record_speed")){
                                    sensor.setRecordSpeed(jsonObjectDataSensorSettings.getBoolean("sensorsetting_record_speed"));
                                }
                                if (jsonObjectDataSensorSettings.has("sensorsetting_calibration_factor_speed")){
                                    sensor.setCalibrationFactorSpeed((float) jsonObjectDataSensorSettings.getDouble("sensorsetting_calibration_factor_speed"));
                                }

                                // Leistungssensor
                                if (jsonObjectDataSensorSettings.has("sensorsetting_record_watt")){
                                    sensor.setRecordWatt(jsonObjectDataSensorSettings.getBoolean("sensorsetting_record_watt"));
                                }

                                if (jsonObjectDataSensorSettings.has("sensorsetting_record_temp")){
                                    sensor.setRecordTemp(jsonObjectDataSensorSettings.getBoolean("sensorsetting_record_temp"));
                                }
                                if (jsonObjectDataSensorSettings.has("sensorsetting_record_spo2")){
                                    sensor.setRecordSpO2(jsonObjectDataSensorSettings.getBoolean("sensorsetting_record_spo2"));
                                }
                                if (jsonObjectDataSensorSettings.has("sensorsetting_record_battery")){
                                    sensor.setRecordBattery(jsonObjectDataSensorSettings.getBoolean("sensorsetting_record_battery"));
                                }

                                if (jsonObjectDataSensorSettings.has("sensorsetting_record_interval_temp")){
                                    sensor.setRecordIntervalTemp(jsonObjectDataSensorSettings.getInt("sensorsetting_record_interval_temp"));
                                }
                                if (jsonObjectDataSensorSettings.has("sensorsetting_record_interval_spo2")){
                                    sensor.setRecordIntervalSpO2(jsonObjectDataSensorSettings.getInt("sensorsetting_record_interval_spo2"));
                                }
                                if (jsonObjectDataSensorSettings.has("sensorsetting_record_interval_battery")){
                                    sensor.setRecordIntervalBattery(jsonObjectDataSensorSettings.getInt("sensorsetting_record_interval_battery"));
                                }

                            }
                        } catch (JSONException e) {
                            MyLog.error(e.getMessage());
                        }
                    }
                }
            }
        }
        if (cursor != null){
            cursor.close();
        }
        databaseAllgemeinHelper.close();
        return sensor;
    }

    /**
     * Saves a sensor's settings and active state. With neither BluetoothInfo nor ANTplusDevice the
     * row is deleted and the delete count returned. Otherwise the active state is first applied
     * group-wide through setEquipment_Aktiv or the deactivate method, which open and close the
     * helper themselves, and only then is the helper reopened for this row's update; the number of
     * rows updated is returned.
     */
    public long updateData_Sensor_in_Equipment(long user_uid, Sensor sensor){
        if (sensor == null){
            MyLog.error("homeTrainer == null");
            return 0;
        }
        BluetoothInfo bluetoothInfo = sensor.getBluetoothInfo();
        ANTplusDevice antplusDevice = sensor.getAnTplusDevice();
        if ((bluetoothInfo == null) && (antplusDevice == null)){
            MyLog.info("Loesche Equipment");
            return delete_Equipment_with_UID(sensor.getUid());
        }

        // Example: activating a heart-rate sensor clears the flag on every other row of its group
        // before this row is set, while deactivating clears the flag on the whole group, including
        // rows other than this one.
        if (sensor.isAktivHRSensor() || sensor.isAktivSensor()){
            if (!setEquipment_Aktiv(user_uid, sensor.getUid(), sensor.getEquipmentType())){
                MyLog.error("Datenbankfehler beim Equipment als Aktiv setzen mit UID: "+sensor.getUid());
            }
        } else {
            setEquipment_DeAktiv_All_Sensor_With_Equipmenttype(user_uid, sensor.getEquipmentType());
        }

        db = databaseAllgemeinHelper.open();
        ContentValues values = new ContentValues();

        // Sensor Settings
        JSONObject jsonObjectSettings = new JSONObject();
        JSONObject jsonObjectDataSensorSettings = null;
        try {
            jsonObjectDataSensorSettings = new JSONObject();
            jsonObjectDataSensorSettings.put("sensorsetting_record_hrc", sensor.isRecordHRC());
            jsonObjectDataSensorSettings.put("sensorsetting_record_hrv", sensor.isRecordHRV());
            jsonObjectDataSensorSettings.put("sensorsetting_record_ecg", sensor.isRecordECG());
            jsonObjectDataSensorSettings.put("sensorsetting_record_rpm", sensor.isRecordRPM());
            jsonObjectDataSensorSettings.put("sensorsetting_record_speed", sensor.isRecordSpeed());
            jsonObjectDataSensorSettings.put("sensorsetting_record_watt", sensor.isRecordWatt());
            jsonObjectDataSensorSettings.put("sensorsetting_record_temp", sensor.isRecordTemp());
            jsonObjectDataSensorSettings.put("sensorsetting_record_spo2", sensor.isRecordSpO2());
            jsonObjectDataSensorSettings.put("sensorsetting_record_battery", sensor.isRecordBattery());

            jsonObjectDataSensorSettings.put("sensorsetting_calibration_factor_speed", sensor.getCalibrationFactorSpeed());

            jsonObjectDataSensorSettings.put("sensorsetting_record_interval_temp", sensor.getRecordIntervalTemp());
            jsonObjectDataSensorSettings.put("sensorsetting_record_interval_spo2", sensor.getRecordIntervalSpO2());
            jsonObjectDataSensorSettings.put("sensorsetting_record_interval_battery", sensor.getRecordIntervalBattery());
        } catch (JSONException e) {
            MyLog.error(e.getMessage());
            jsonObjectDataSensorSettings = null;
        }
        if (jsonObjectDataSensorSettings != null) {
            try {
                jsonObjectSettings.put("sensorsetting", jsonObjectDataSensorSettings);
            } catch (JSONException e) {
                MyLog.error(e.getMessage());
            }
        }

        values.put("equipment_settings", jsonObjectSettings.toString());

        // For types where isSupportHRC() is true the active column follows isAktivHRSensor(),
        // otherwise isAktivSensor(), so the loader puts the flag back into the matching
        // constructor slot.
        if (sensor.getEquipmentType().isSupportHRC()){
            values.put("equipment_aktiv", (sensor.isAktivHRSensor()));
        } else {
            values.put("equipment_aktiv", (sensor.isAktivSensor()));
        }

        String index[] = Utils.convertStringToArray(String.valueOf(sensor.getUid()));
        long rowCount = db.update("equipment", values, "_uid =? ", index);
        MyLog.debug("Update data Equipment DB: " + rowCount);

        updateMeta(true);

        databaseAllgemeinHelper.close();
        return rowCount;
    }

    /**
     * Removes the row with this uid and returns the number of rows deleted, 0 when none matched;
     * updateMeta(true) is called in either case. The update methods take this path when the object
     * no longer carries any device information.
     */
    public long delete_Equipment_with_UID(long equipment_uid){
        db = databaseAllgemeinHelper.open();
        String index[] = Utils.convertStringToArray(String.valueOf(equipment_uid));
        int rowCount = db.delete("equipment", "_uid =? ", index);

        updateMeta(true);

        databaseAllgemeinHelper.close();
        return rowCount;
    }
}
