/*
 * Connection error codes, each pairing an English text with a numeric id grouped by range:
 * Bluetooth and GATT setup, timeouts and permission, null app data, ANT+ channel problems, device
 * send errors and a simulator marker. fromId recovers a constant from a stored id. getHelpText
 * maps a constant to a localized string resource, or to the enum's own text for a few codes, and
 * falls back to a generic unknown-error text for constants without a case.
 * Connector_Interface.onError receives these values.
 */
package com.nordabex.myhomefit.Service.Helper;

import android.content.Context;

import com.nordabex.myhomefit.R;

/**
 * Enum class for all connection relevant errors
 */
public enum Connector_Error {
    /**
     * Id 0 is also what fromId returns for any id not listed, so a stored 0 and an unknown id both
     * read back as Undefined.
     */
    Undefined                           ("Undefined",0),
    /**
     * Ids 1 to 8 cover Bluetooth manager, adapter, device info and GATT connection setup; 9 is not
     * assigned.
     */
    BluetoothManager_Not_Initialize     ("BluetoothManager Not Initialize",1),
    BluetoothManager_Not_Optain         ("BluetoothManager Not Optain",2),
    BluetoothAdapter_Null               ("BluetoothAdapter Null",3),
    BluetoothInfo_Null                  ("BluetoothInfo Null",4),
    BluetoothInfo_DeviceAddress_Empty   ("BluetoothInfo DeviceAddress Empty",5),
    BluetoothInfo_DeviceAddress_Not_Found("BluetoothInfo DeviceAddress Not Found",6),
    BluetoothGatt_Null                   ("BluetoothGatt Null",7),
    BluetoothGatt_No_Connection_Etablistate("BluetoothGatt No Connection Etablistate",8),

    /**
     * Ids 10 to 16 cover service, characteristic and descriptor lookup and notification setup on a
     * GATT connection.
     */
    BluetoothGatt_Service_Not_Found      ("BluetoothGatt Service Not Found",10),
    BluetoothGatt_Charateristic_Not_Found("BluetoothGatt Charateristic Not Found",11),
    BluetoothGatt_Rx_Charateristic_Not_Found("BluetoothGatt Rx Charateristic Not Found",12),
    BluetoothGatt_Tx_Charateristic_Not_Found("BluetoothGatt Tx Charateristic Not Found",13),
    BluetoothGatt_Tx_Charateristic_Write_Error("BluetoothGatt Tx Charateristic Write Error",14),
    BluetoothGatt_Descriptor_Not_Initiated("BluetoothGatt Descriptor Not Initiated",15),
    BluetoothGatt_Notification_Request_Not_Succesful("BluetoothGatt Notification Request Not Succesful",16),
    /**
     * Ids 20 to 23 cover the connection itself; 17 to 19 are not assigned.
     */
    BluetoothConnection_NoUUID_Found("BluetoothGatt No UUID Found",20),
    BluetoothConnection_Failed("BluetoothConnection Failed",21),
    BluetoothConnection_Lost("BluetoothConnection Lost",22),
    /**
     * Id 23 is a connection timeout, while Protokoll_Timeout below at 24 has its own separate help
     * text.
     */
    BluetoothConnection_Timeout("BluetoothConnection Timeout Failed",23),

    /**
     * Id 25 and its help string are shared with Broadcast_Error.Bluetooth_No_Permission.
     */
    Protokoll_Timeout("Hometrainer Response Timeout",24),
    Bluetooth_No_Permission     ("Bluetooth has no permission", 25),

    /**
     * Ids 40 to 42 form a separate block for null user, trainer and sport data.
     */
    User_Null                   ("User Null",40),
    HomeTrainer_Null            ("HomeTrainer Null",41),
    SportData_Null              ("SportData Null",42),


    //Ant+ Start 100
    Channel_Not_Available       ("Channel Not Available", 100),
    /**
     * ANT+ codes run from 100 to 107, starting with Channel_Not_Available just above.
     */
    ANT_Adapter_Not_Available   ("ANT Adapter Not Available. Built-in ANT hardware or external adapter required.", 101),
    Bad_Request_Parameters      ("Bad request parameters.", 102),
    RequestAccess_Failed        ("RequestAccess failed. See logcat for details.", 103),
    Missing_Dependency          ("Missing Dependency", 104),
    ANT_Cancelled               ("Cancelled.", 105),
    PluginLib_Upgrade_Required  ("PluginLib Upgrade Required", 106),
    Unrecognized                ("Failed: UNRECOGNIZED. PluginLib Upgrade Required?", 107),



    /**
     * Id 120 is the only one in its range and has no case in getHelpText, so its help text is the
     * generic unknown-error string.
     */
    FTMS_Error_No_Resistance_Level_Data("FTMS No Data in Resistance Level",120),
    /**
     * Device_Send_Error is 999, and each Device_Send_Error_Exx is 1000 plus its number, so E07 is
     * 1007. An id from 1000 to 1011 therefore maps straight to its Exx constant through fromId.
     */
    Device_Send_Error           ("Device Send Error",999),
    Device_Send_Error_E00       ("Device Send Error E00",1000),
    Device_Send_Error_E01       ("Device Send Error E01",1001),
    Device_Send_Error_E02       ("Device Send Error E02",1002),
    Device_Send_Error_E03       ("Device Send Error E03",1003),
    Device_Send_Error_E04       ("Device Send Error E04",1004),
    Device_Send_Error_E05       ("Device Send Error E05",1005),
    Device_Send_Error_E06       ("Device Send Error E06",1006),
    Device_Send_Error_E07       ("Device Send Error E07",1007),
    Device_Send_Error_E08       ("Device Send Error E08",1008),
    Device_Send_Error_E09       ("Device Send Error E09",1009),
    Device_Send_Error_E10       ("Device Send Error E10",1010),
    Device_Send_Error_E11       ("Device Send Error E11",1011),

    /**
     * Takes 1012, directly after E11, so adding an E12 on the 1000-based scheme would collide with
     * this id unless one of them is renumbered.
     */
    Security_code_incorrect     ("Security code incorrect",1012),


    /**
     * 9999 marks the simulator; getHelpText has no case for it and returns the generic
     * unknown-error string.
     */
    Simulator                   ("Simulator",9999);



    /**
     * Both fields are set only by the constructor; getHelpText reads stringValue directly for
     * Security_code_incorrect.
     */
    private String stringValue;
    private int mValue;

    /**
     * @param text text of the error
     * @param id id of the error
     */
    private Connector_Error(String text, int id) {
        this.stringValue = text;
        this.mValue = id;
    }

    /**
     * Returns the text of the error
     */
    public String toString() {
        // Returns the English text, not the constant name, so string concatenation and logging
        // show the message.
        return stringValue;
    }

    /**
     * Returns the id of the error
     */
    public int  id() {
        // fromId matches against these ids, so changing one breaks lookup of values stored under
        // the old id.
        return mValue;
    }

    /**
     * Returns the Connector_Error with the given id, or Undefined
     * @param id value of Connector_Error
     */
    public static Connector_Error fromId(int id) {
        // Linear scan that returns the first constant with a matching id. Ids are unique, so
        // fromId(1007) gives Device_Send_Error_E07 and fromId(9) gives Undefined.
        for (Connector_Error type : values()) {
            if (type.id() == id) {
                return type;
            }
        }
        return Undefined;
    }
    /**
     * Public function to get help texts
     * @param context
     * @param errorcode
     * @return String with Helptext
     */
    public static String getHelpText(Context context, Connector_Error errorcode){
        // Stays in place for Undefined, FTMS_Error_No_Resistance_Level_Data and Simulator, the
        // only constants without a case.
        String erroertext = context.getString(R.string.universaltext_unknown_error);

        // Switching on a null errorcode throws NullPointerException.
        switch (errorcode) {
            //Bluetoothmanagement
            case BluetoothManager_Not_Initialize:
            // The three manager and adapter failures fall through to one shared message.
            case BluetoothManager_Not_Optain:
            case BluetoothAdapter_Null:
                erroertext = context.getString(R.string.connector_error_001_bluetoothadapter_null);
                break;

            // The numbers in the resource names follow the order of this switch, not the enum ids;
            // for example Protokoll_Timeout, id 24, uses resource 016.
            case BluetoothInfo_Null:
                erroertext = context.getString(R.string.connector_error_002_bluetoothinfo_null);
                break;

            case BluetoothInfo_DeviceAddress_Empty:
                erroertext = context.getString(R.string.connector_error_003_bluetoothinfo_deviceaddress_empty);
                break;

            case BluetoothInfo_DeviceAddress_Not_Found:
                erroertext = context.getString(R.string.connector_error_004_bluetoothinfo_deviceaddress_not_found);
                break;

            //Gatt
            case BluetoothGatt_Null:
                erroertext = context.getString(R.string.connector_error_005_bluetoothgatt_null);
                break;

            case BluetoothGatt_No_Connection_Etablistate:
                erroertext = context.getString(R.string.connector_error_006_bluetoothgatt_no_connection_etablistate);
                break;

            case BluetoothGatt_Service_Not_Found:
                erroertext = context.getString(R.string.connector_error_007_bluetoothgatt_service_not_found);
                break;

            case BluetoothGatt_Charateristic_Not_Found:
                erroertext = context.getString(R.string.connector_error_008_bluetoothgatt_charateristic_not_found);
                break;

            case BluetoothGatt_Rx_Charateristic_Not_Found:
                erroertext = context.getString(R.string.connector_error_009_bluetoothgatt_rx_charateristic_not_found);
                break;

            case BluetoothGatt_Tx_Charateristic_Not_Found:
                erroertext = context.getString(R.string.connector_error_010_bluetoothgatt_tx_charateristic_not_found);
                break;

            case BluetoothGatt_Tx_Charateristic_Write_Error:
                erroertext = context.getString(R.string.connector_error_011_bluetoothgatt_tx_charateristic_write_error);
                break;

            case BluetoothGatt_Descriptor_Not_Initiated:
                erroertext = context.getString(R.string.connector_error_012_bluetoothgatt_descriptor_not_initiated);
                break;

            case BluetoothGatt_Notification_Request_Not_Succesful:
                // No string resource here: the English enum text is returned, so this message and
                // NoUUID_Found stay untranslated.
                erroertext = BluetoothGatt_Notification_Request_Not_Succesful.toString();
                break;

            case BluetoothConnection_NoUUID_Found:
                erroertext = BluetoothConnection_NoUUID_Found.toString();
                break;

            case BluetoothConnection_Failed:
                erroertext = context.getString(R.string.connector_error_013_bluetoothconnection_failed);
                break;

            case BluetoothConnection_Lost:
                erroertext = context.getString(R.string.connector_error_014_bluetoothconnection_lost);
                break;

            case BluetoothConnection_Timeout:
                erroertext = context.getString(R.string.connector_error_015_bluetoothconnection_timeout);
                break;

            case Protokoll_Timeout:
                erroertext = context.getString(R.string.connector_error_016_protokoll_timeout);
                break;

            case Bluetooth_No_Permission:
                // Same resource as Broadcast_Error.getHelpText uses for its
                // Bluetooth_No_Permission.
                erroertext = context.getString(R.string.connector_error_040_bluetooth_no_permission);
                break;


            case User_Null:
                erroertext = context.getString(R.string.connector_error_017_user_null);
                break;

            case HomeTrainer_Null:
                erroertext = context.getString(R.string.connector_error_018_hometrainer_null);
                break;

            case SportData_Null:
                erroertext = context.getString(R.string.connector_error_019_sportdata_null);
                break;

            //ANT Start
            case Channel_Not_Available:
                erroertext = context.getString(R.string.connector_error_020_channel_not_available);
                break;

            case ANT_Adapter_Not_Available:
                erroertext = context.getString(R.string.connector_error_021_ant_adapter_not_available);
                break;

            case Bad_Request_Parameters:
                erroertext = context.getString(R.string.connector_error_022_bad_request_parameters);
                break;

            case RequestAccess_Failed:
                erroertext = context.getString(R.string.connector_error_023_requestaccess_failed);
                break;

            case Missing_Dependency:
                erroertext = context.getString(R.string.connector_error_024_missing_dependency);
                break;

            case ANT_Cancelled:
                erroertext = context.getString(R.string.connector_error_025_ant_cancelled);
                break;

            case PluginLib_Upgrade_Required:
            // Unrecognized falls through to the plugin-upgrade message, which matches its own text
            // asking whether an upgrade is required.
            case Unrecognized:
                erroertext = context.getString(R.string.connector_error_026_pluginlib_upgrade_required);
                break;

            case Device_Send_Error:
                // Each Exx code below has its own resource, numbered 028 to 039 in step with E00
                // to E11.
                erroertext = context.getString(R.string.connector_error_027_device_send_error);
                break;

            case Device_Send_Error_E00:
                erroertext = context.getString(R.string.connector_error_028_device_send_error_e00);
                break;

            case Device_Send_Error_E01:
                erroertext = context.getString(R.string.connector_error_029_device_send_error_e01);
                break;

            case Device_Send_Error_E02:
                erroertext = context.getString(R.string.connector_error_030_device_send_error_e02);
                break;

            case Device_Send_Error_E03:
                erroertext = context.getString(R.string.connector_error_031_device_send_error_e03);
                break;

            case Device_Send_Error_E04:
                erroertext = context.getString(R.string.connector_error_032_device_send_error_e04);
                break;

            case Device_Send_Error_E05:
                erroertext = context.getString(R.string.connector_error_033_device_send_error_e05);
                break;

            case Device_Send_Error_E06:
                erroertext = context.getString(R.string.connector_error_034_device_send_error_e06);
                break;

            case Device_Send_Error_E07:
                erroertext = context.getString(R.string.connector_error_035_device_send_error_e07);
                break;

            case Device_Send_Error_E08:
                erroertext = context.getString(R.string.connector_error_036_device_send_error_e08);
                break;

            case Device_Send_Error_E09:
                erroertext = context.getString(R.string.connector_error_037_device_send_error_e09);
                break;

            case Device_Send_Error_E10:
                erroertext = context.getString(R.string.connector_error_038_device_send_error_e10);
                break;

            case Device_Send_Error_E11:
                erroertext = context.getString(R.string.connector_error_039_device_send_error_e11);
                break;

            // Like the two GATT cases above, this returns the English text directly instead of a
            // resource.
            case Security_code_incorrect: erroertext = Security_code_incorrect.stringValue;
                break;
        }
        // Every path assigns either a resource string or an enum text.
        return erroertext;
    }

}
