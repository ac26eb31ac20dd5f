/*
 * Drives a treadmill over a Bluetooth LE serial-style service. Commands are written to one
 * characteristic and replies arrive as notifications on another; every frame is 0x02, a command
 * byte, a subcommand byte, an optional payload, an XOR checksum and 0x03. Setup runs connect, then
 * service discovery, then a notification descriptor write; that write queues a handshake of user
 * and info requests, and the INFO_TOTAL reply finishes it with a DeviceSettings object. Pending
 * commands wait in mListDate, where a 300 ms task sends only the head (or a status poll when the
 * queue is empty) and parsed replies mark or remove it. A separate 500 ms task reports the live
 * fields, which the reply parser writes from the Bluetooth callback thread, to the callback as
 * SportData.
 */
package com.nordabex.myhomefit.Service.Devices;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.Context;

import com.nordabex.myhomefit.Fields.BluetoothDataModel;
import com.nordabex.myhomefit.Fields.DeviceSettings;
import com.nordabex.myhomefit.Fields.SportData;
import com.nordabex.myhomefit.Fields.SportDataTyp;
import com.nordabex.myhomefit.Fields.StateDevice;
import com.nordabex.myhomefit.MyHomeFIT;
import com.nordabex.myhomefit.R;
import com.nordabex.myhomefit.Service.Helper.Connector_Error;
import com.nordabex.myhomefit.Service.Helper.Connector_Interface;
import com.nordabex.myhomefit.Service.Helper.Uuids;
import com.nordabex.myhomefit.Utility.ByteUtiles;
import com.nordabex.myhomefit.Utility.MyLog;
import com.nordabex.myhomefit.Utility.Utils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public class Connector_Laufband_FitShow_V2 extends Connector_Base {

    /**
     * Standard Client Characteristic Configuration descriptor; writing ENABLE_NOTIFICATION_VALUE
     * to it makes the read characteristic push replies as notifications.
     */
    private final UUID CLIENT_CHARACTERISTIC_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    /**
     * Service holding both the write and the read characteristic; the send path and the
     * notification setup each look it up again on every call.
     */
    private final UUID SERIAL_PORT = UUID.fromString("0000fff0-0000-1000-8000-00805f9b34fb");
    /**
     * Every outgoing frame is written here with WRITE_TYPE_NO_RESPONSE, so the device's answer
     * only arrives through the read characteristic.
     */
    private final UUID CHARACTERISTIC_SERIAL_PORT_WRITE = UUID.fromString("0000fff2-0000-1000-8000-00805f9b34fb");
    /**
     * Replies come in here, either as notifications or as reads, and both paths hand the raw bytes
     * to command_BT_ReadURAT.
     */
    private final UUID CHARACTERISTIC_SERIAL_PORT_READ = UUID.fromString("0000fff1-0000-1000-8000-00805f9b34fb");

    /**
     * Set only by a STATUS_ERROR reply, cleared by every other status reply and on disconnect;
     * sendUpdate turns it into the error flag of the SportData.
     */
    private boolean IS_STATUS_ERRO;
    /**
     * Set only by a STATUS_SAFETY reply and passed to SportData as 1 or 0.
     */
    private boolean IS_STATUS_SAFETY;
    /**
     * Marker for who started the run: building a Start frame sets 0, building the Info_Total frame
     * sets -1, and a DATA_INFO reply overwrites it with byte 10. A STATUS_START while it is still
     * -1 is treated as a start from the console and queues a SetMode frame.
     */
    private byte RUN_WAY;

    /**
     * Speed limits in tenths, filled from the INFO_SPEED reply and used by command_IncAndSpeed to
     * clamp. Until that reply they are 0, so any requested speed clamps to 0.
     */
    private int MIN_SPEED;
    /**
     * Incline limits from the INFO_INCLINE reply; MIN_INCLINE comes from a signed byte and may be
     * negative.
     */
    private int MIN_INCLINE;
    private int MAX_SPEED;
    private int MAX_INCLINE;
    /**
     * Optional byte 5 of the INFO_SPEED reply; here it is only logged.
     */
    private int UNIT;

    /**
     * Set when bit 1 of byte 5 of an 8-byte INFO_INCLINE reply is on; here it is only logged.
     */
    private boolean HAS_PAUSE; //bit 1

    /**
     * Live workout values in device units, written by decodeData and the DATA_SPORT reply and
     * converted in sendUpdate (time into minutes and seconds, calories divided by 10).
     */
    private int distance;
    private int time;        //in s
    private int steps;
    private int calroies;

    /**
     * Both ids are built from the INFO_MODEL reply and are only logged here.
     */
    private String DEVICE_ID;
    private String DEVICE_ID_NAME;
    /**
     * Heart rate from byte 13 of a status frame; unlike the other live values, sendUpdate does not
     * zero it when idle.
     */
    private int heart;
    /**
     * Last requested speed in tenths (the float level times 10), not the speed the device reports.
     */
    private int level;
    /**
     * Shared between the requested incline (setIncline) and the reported one (decodeData
     * overwrites it), so a later setLevel reuses whichever was written last.
     */
    private int incline;
    private int speed;
    /**
     * Workout state taken from status replies: 0 idle, 1 running or stopping, 2 paused, 3 start
     * countdown. A non-zero value on disconnect raises BluetoothConnection_Lost, and 0 makes
     * sendUpdate report all zeros.
     */
    private int playmode;
    /**
     * Seconds of countdown from byte 3 of a STATUS_START frame; every other status reply resets it
     * to 0.
     */
    private int countdown;

    /**
     * Queue pump that runs every updateSportInfoTime milliseconds; the flag lets a run that still
     * starts after shutdown return at once.
     */
    private ScheduledExecutorService mUpdateSportInfoExecutor;
    final long updateSportInfoTime = 300;
    private final Runnable mUpdateSportInfo_Runnable = new UpdateSportInfo(this);
    private boolean removeUpdateSportInfo_Handler = false;

    /**
     * Runs sendUpdate every 500 ms once the handshake completes, with its own stop flag.
     */
    private ScheduledExecutorService mSendDataLoopExecutor;
    private final Runnable mSendDataLoop_Runnable = new SendDataLoop(this);
    private boolean removeSendDataLoop_Handler = false;

    /**
     * Created by the INFO_TOTAL reply from the limits gathered before it, and cleared on close.
     */
    private DeviceSettings deviceSettings = null;
    /**
     * FIFO of frames waiting for an answer; only index 0 is ever sent. Loops and multi-step checks
     * still lock the list itself, because a synchronizedList guards single calls but not
     * iteration. The head leaves the queue on a matching reply, after 3 or more sends when any
     * non-status reply arrives, after 20 sends in the pump, or right after sending when it is a
     * User frame.
     */
    private final List<BluetoothDataModel> mListDate = Collections.synchronizedList(new ArrayList<>());


    public Connector_Laufband_FitShow_V2(Context context, Connector_Base_Helper connector_base_helper, Connector_Interface callback) {
        super(context, connector_base_helper, callback);

        // Clears the lockout so the first speed or incline change can be queued.
        sperreLevelIncline = false;
    }

    @Override
    protected void btGattCallback_onReadRemoteRssi(BluetoothGatt gatt, int rssi, int status) {
        // RSSI is forwarded only on a successful read; failures are dropped silently.
        if (status == BluetoothGatt.GATT_SUCCESS) {
            callback_onRSSI(rssi);
        }
    }

    @Override
    public void setSettings(Connector_Base_Helper connector_base_helper) {
        // Replaces the helper that command_User reads the user's id and weight from each time it
        // builds a frame.
        this.connector_base_helper = connector_base_helper;
    }

    @Override
    protected void btGattCallback_onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
        MyLog.info(Uuids.GATTCharacteristicLogString(gatt, characteristic, -1));
        // Only the read characteristic carries replies; notifications from anything else are
        // logged and ignored.
        if (CHARACTERISTIC_SERIAL_PORT_READ.equals(characteristic.getUuid())) {
            command_BT_ReadURAT(characteristic.getValue());
        }
    }

    @Override
    protected void btGattCallback_onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
        MyLog.info(Uuids.GATTCharacteristicLogString(gatt, characteristic, status));
    }

    @Override
    protected void btGattCallback_onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
        MyLog.info(Uuids.GATTCharacteristicLogString(gatt, characteristic, status));
        // A successful read of the reply characteristic is parsed exactly like a notification.
        if (status == BluetoothGatt.GATT_SUCCESS) {
            if (CHARACTERISTIC_SERIAL_PORT_READ.equals(characteristic.getUuid())) {
                command_BT_ReadURAT(characteristic.getValue());
            }
        }
    }

    @Override
    protected void btGattCallback_onDescriptorRead(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
        MyLog.info(Uuids.GATTDescriptorLogString(gatt, descriptor, status));
    }

    @Override
    protected void btGattCallback_onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
        MyLog.info(Uuids.GATTDescriptorLogString(gatt, descriptor, status));
        // The descriptor write is the last setup step: success starts the protocol handshake, and
        // failure goes through callback_onError, which also tears the connection down.
        if (status == BluetoothGatt.GATT_SUCCESS) {
            command_BT_Connected();
        } else {
            MyLog.error("Error beim DescriptorWrite " + descriptor.getUuid().toString());
            callback_onError(Connector_Error.BluetoothConnection_Failed);
        }
    }

    @Override
    protected void btGattCallback_onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
        MyLog.info("newState: " + newState);
        // A true result from checkAndroid12BluetoothPermission is treated as missing permission,
        // so nothing else in the handler runs.
        if (Utils.checkAndroid12BluetoothPermission(context)) {
            MyLog.error("No Bluetooth permission");
            callback_onError(Connector_Error.Bluetooth_No_Permission);
            return;
        }
        if (newState == BluetoothProfile.STATE_CONNECTED) {
            // Clearing this flag lets a later status-133 disconnect trigger a fresh scan again.
            internScanAktiv = false;
            MyLog.info("Connected to GATT server.");
            // Starts the timeout before discovery; command_BT_ReadURAT resets it on every received
            // frame and each accepted write restarts it.
            startTimeOut();

            MyLog.info("Attempting to start service discovery:" + mBluetoothGatt.discoverServices());

        } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
            //GATT error 133 (0x85)
            if (!internScanAktiv && status == 0x85) {
                // Status 0x85 outside an internal scan is handled as a connect failure to retry
                // with a new search, not as a teardown; any other disconnect, or a 133 during a
                // scan, falls through to the full teardown below.
                MyLog.info("Error 133 From GATT -> Start Scan");
                callback_onConnectionStateChange(StateDevice.SEARCHING);
                command_SearchDevice();
            } else {
                internScanAktiv = false;

                callback_onConnectionStateChange(StateDevice.NONE);

                // Both branches end in teardown: the error path reaches command_BT_Disconnected
                // through callback_onError, while an idle device is disconnected directly without
                // an error.
                if (playmode != 0) {
                    MyLog.info("Workout aktiv -> send Error");
                    callback_onError(Connector_Error.BluetoothConnection_Lost);
                } else {
                    command_BT_Disconnected();
                }
                MyLog.info("Disconnected from GATT server. Status=" + status);
            }
        }
    }

    @Override
    protected void btGattCallback_onServicesDiscovered(BluetoothGatt gatt, int status) {
        // Success only enables notifications; the handshake continues in the descriptor-write
        // callback.
        if (status == BluetoothGatt.GATT_SUCCESS) {
            if (setCharacteristicNotification()) {
                MyLog.info("set CharacteristicNotification i.O.");
            }
        } else {
            MyLog.warn("onServicesDiscovered received: " + status);
        }
    }

    @Override
    protected void callback_onConnected(DeviceSettings deviceSettings) {
        MyLog.info("");
        // CONNECTED is reported even when there is no callback, since
        // callback_onConnectionStateChange does its own null check.
        callback_onConnectionStateChange(StateDevice.CONNECTED);

        // With no callback registered every event is dropped; the same guard appears in each
        // callback_ wrapper.
        if (callback == null) {
            return;
        }
        callback.onConnected(deviceSettings);
    }

    @Override
    protected void callback_onDisconnected() {
        if (callback == null) {
            return;
        }
        callback.onDisconnected();
    }

    @Override
    protected void callback_onClose() {
        if (callback == null) {
            return;
        }
        callback.onClosed();
    }

    @Override
    protected void callback_onError(Connector_Error connector_error) {
        MyLog.info(connector_error.toString() + "");

        // Every error except missing permission tears the connection down first. The exclusion
        // matters because command_BT_Close reports Bluetooth_No_Permission itself, and
        // disconnecting again from here would loop back through it.
        if (connector_error != Connector_Error.Bluetooth_No_Permission) {
            command_BT_Disconnected();
        }
        if (callback == null) {
            return;
        }
        callback.onError(connector_error);
    }

    @Override
    protected void callback_onMessage(String message) {
        if (callback == null) {
            return;
        }
        callback.onMessage(message);
    }

    @Override
    protected void callback_onConnectionStateChange(StateDevice stateDevice) {
        MyLog.info("onConnectionStateChange = " + stateDevice.name());
        if (callback == null) {
            return;
        }
        callback.onConnectionStateChange(stateDevice);
    }

    @Override
    protected void callback_onRSSI(int rssi) {
        if (callback == null) {
            return;
        }
        callback.onRSSI(rssi);
    }

    //----------------------------------------------------------------------------------------------
    private BluetoothDataModel command_Start() {
        // Start frame is 10 bytes with bytes 3 to 7 zero, so its checksum is 0x53 XOR 0x01 = 0x52.
        // Building it also sets RUN_WAY to 0, including when it is built only for the duplicate
        // check.
        byte[] data = new byte[10];
        data[0] = 0x02;
        data[1] = 0x53;
        data[2] = 0x01;
        data[7] = 0x00;
        data[8] = checksum(data);
        data[9] = 0x03;
        RUN_WAY = 0x0;
        MyLog.info("AddToList: " + ByteUtiles.byteArraytoHexString(data));

        return new BluetoothDataModel(data, "Start");
    }

    @Override
    public void setStartSport() {
        MyLog.info("");
        // The playmode check only logs; the Start frame is queued the same way in every state.
        if (playmode == 0) {
            MyLog.info("Start mit Nullen aller Werte");
        }

        MyLog.info("Run");

        // Two identical frames are built, one to probe the queue and one to add, so a Start
        // already waiting is not queued twice.
        if (!contains(mListDate, command_Start())) {
            MyLog.info("Add StartRun");
            mListDate.add(command_Start());
        }
    }

    @Override
    public void setResetSport() {
        MyLog.info("");
        // The User frame is sent once and then dropped by the pump without waiting for a reply.
        if (!contains(mListDate, command_User())) {
            MyLog.info("Add User");
            mListDate.add(command_User());
        }
    }

    private BluetoothDataModel command_Stop() {
        // Stop frame; its checksum is 0x53 XOR 0x03 = 0x50.
        byte[] data = new byte[5];
        data[0] = 0x02;
        data[1] = 0x53;
        data[2] = 0x03;
        data[3] = checksum(data);
        data[4] = 0x03;
        MyLog.info("AddToList: " + ByteUtiles.byteArraytoHexString(data));

        return new BluetoothDataModel(data, "Stop");
    }

    private byte[] command_GetStatus() {
        if (MyHomeFIT.DEBUG_HOMETRAINER_DATA) {
            MyLog.info("");
        }
        // Status poll is returned as raw bytes and never queued; the pump sends it only when
        // mListDate is empty, and its checksum covers just byte 1, giving 0x51.
        byte[] data = new byte[4];
        data[0] = 0x02;
        data[1] = 0x51;
        data[2] = checksum(data);
        data[3] = 0x03;
        return data;
    }

    private BluetoothDataModel command_GetInfo_Model() {
        // The model request carries the phone's current date and time; Calendar.MONTH counts from
        // 0, so January goes out as 1, and the year is sent minus 2000 as one byte.
        Calendar calendar = Calendar.getInstance();
        int year = calendar.get(Calendar.YEAR) - 2000;
        int month = calendar.get(Calendar.MONTH) + 1;
        int day = calendar.get(Calendar.DAY_OF_MONTH);
        int hour = calendar.get(Calendar.HOUR_OF_DAY);
        int minute = calendar.get(Calendar.MINUTE);
        int second = calendar.get(Calendar.SECOND);

        byte[] data = new byte[11];
        data[0] = 0x02;
        data[1] = 0x50;
        data[2] = 0x00;
        //Aktuelles Datum
        data[3] = (byte) year;
        data[4] = (byte) month;
        data[5] = (byte) day;
        data[6] = (byte) hour;
        data[7] = (byte) minute;
        data[8] = (byte) second;

        data[9] = checksum(data);
        data[10] = 0x03;
        MyLog.info("AddToList: " + ByteUtiles.byteArraytoHexString(data));

        return new BluetoothDataModel(data, "Info_Model");
    }

    private BluetoothDataModel command_GetInfo_Speed() {
        // Speed info request; checksum 0x50 XOR 0x02 = 0x52.
        byte[] data = new byte[5];
        data[0] = 0x02;
        data[1] = 0x50;
        data[2] = 0x02;
        data[3] = checksum(data);
        data[4] = 0x03;
        MyLog.info("AddToList: " + ByteUtiles.byteArraytoHexString(data));

        return new BluetoothDataModel(data, "Info_Speed");
    }

    private BluetoothDataModel command_GetInfo_Incline() {
        // Incline info request; checksum 0x50 XOR 0x03 = 0x53.
        byte[] data = new byte[5];
        data[0] = 0x02;
        data[1] = 0x50;
        data[2] = 0x03;
        data[3] = checksum(data);
        data[4] = 0x03;
        MyLog.info("AddToList: " + ByteUtiles.byteArraytoHexString(data));
        return new BluetoothDataModel(data, "Info_Incline");
    }

    private BluetoothDataModel command_GetInfo_Total() {
        // Last handshake request, whose reply builds DeviceSettings. It sets RUN_WAY to -1 so that
        // a start seen afterwards without an app Start frame is recognised as coming from the
        // console.
        byte[] data = new byte[5];
        data[0] = 0x02;
        data[1] = 0x50;
        data[2] = 0x04;
        data[3] = checksum(data);
        data[4] = 0x03;
        RUN_WAY = -1;
        MyLog.info("AddToList: " + ByteUtiles.byteArraytoHexString(data));

        return new BluetoothDataModel(data, "Info_Total");
    }

    private BluetoothDataModel command_SportData() {
        // Queued after END, STOPPING, ERROR, SAFETY and PAUSED status replies; its 0x52/0 reply
        // refreshes time, distance, calories and steps.
        byte[] data = new byte[5];
        data[0] = 0x02;
        data[1] = 0x52;
        data[2] = 0x00;
        data[3] = checksum(data);
        data[4] = 0x03;
        MyLog.info("AddToList: " + ByteUtiles.byteArraytoHexString(data));

        return new BluetoothDataModel(data, "Data_Sport");
    }

    private BluetoothDataModel command_SetMode() {
        // SetMode frame with four zero payload bytes, queued when the console starts a run on its
        // own.
        byte[] data = new byte[9];
        data[0] = 0x02;
        data[1] = 0x52;
        data[2] = 0x01;
        data[3] = 0x00;
        data[4] = 0x00;
        data[5] = 0x00;
        data[6] = 0x00;
        data[7] = checksum(data);
        data[8] = 0x03;
        MyLog.info("AddToList: " + ByteUtiles.byteArraytoHexString(data));

        return new BluetoothDataModel(data, "Set_Mode");
    }

    private byte[] command_UserInfo() {
        int uid;
        int weight;
        // Without a helper or user, a fixed uid and weight are used instead.
        if (connector_base_helper == null || connector_base_helper.getUser() == null){
            uid= 51972;
            weight = 60;
        } else {
            // intValue keeps only the low 32 bits of the uid, and the weight is truncated to an
            // int before its low byte is taken.
            uid= Long.valueOf(connector_base_helper.getUser().getUid()).intValue();
            weight = (int)connector_base_helper.getUser().getWeight();
        }

        byte[] data = new byte[10];
        data[0] = 0x02;
        data[1] = 0x00;
        data[2] = 0x00;
        // The uid goes out little-endian in bytes 3 to 6; the fallback 51972 = 0xCB04 becomes 04
        // CB 00 00.
        data[3] = (byte) ((uid & 0x000000ff) & 0xff);
        data[4] = (byte) ((uid & 0x0000ff00) >> 8 & 0xff);
        data[5] = (byte) ((uid & 0x00ff0000) >> 16 & 0xff);
        data[6] = (byte) ((uid & 0xff000000) >> 24 & 0xff);
        // Only the low byte of the weight is sent, so 60 becomes 0x3C while 300 would wrap to 44.
        data[7] = (byte) (weight & 0xff);
        data[8] = checksum(data);
        data[9] = 0x03;
        MyLog.info("AddToList: " + ByteUtiles.byteArraytoHexString(data));

        return (data);
    }

    private BluetoothDataModel command_User() {
        int uid;
        int weight;
        if (connector_base_helper == null || connector_base_helper.getUser() == null){
            uid= 51972;
            weight = 60;
        } else {
            uid= Long.valueOf(connector_base_helper.getUser().getUid()).intValue();
            weight = (int)connector_base_helper.getUser().getWeight();
        }
        // Same layout as command_UserInfo but under command 0x53/0x00; the pump removes this frame
        // right after sending it, since no reply is awaited.
        byte[] data = new byte[10];
        data[0] = 0x02;
        data[1] = 0x53;
        data[2] = 0x00;
        data[3] = (byte) ((uid & 0x000000ff) & 0xff);
        data[4] = (byte) ((uid & 0x0000ff00) >> 8 & 0xff);
        data[5] = (byte) ((uid & 0x00ff0000) >> 16 & 0xff);
        data[6] = (byte) ((uid & 0xff000000) >> 24 & 0xff);
        data[7] = (byte) (weight & 0xff);
        data[8] = checksum(data);
        data[9] = 0x03;
        MyLog.info("AddToList: " + ByteUtiles.byteArraytoHexString(data));

        return new BluetoothDataModel(data, "User");
    }

    private BluetoothDataModel command_User1() {

        // Fixed 13-byte variant: bytes 3 to 6 stay zero and bytes 7 to 10 are constants.
        byte[] data = new byte[13];
        data[0] = 0x02;
        data[1] = 0x53;
        data[2] = 0x00;
        data[7] = 0x3c;
        data[8] = (byte) 0xaa;
        data[9] = 0x19;
        data[10] = 0x00;
        data[11] = checksum(data);
        data[12] = 0x03;
        MyLog.info("AddToList: " + ByteUtiles.byteArraytoHexString(data));

        return new BluetoothDataModel(data, "User_1");
    }

    private BluetoothDataModel command_IncAndSpeed(int speed, int incline) {
        int tmp_speed = speed;
        // Clamping to the device limits happens before encoding. With MIN_SPEED 10 and MAX_SPEED
        // 120, a level of 150 is sent as 120 and 5 as 10. The max check runs last, so it wins
        // whenever the minimum is above the maximum.
        if (tmp_speed < MIN_SPEED) {
            MyLog.info("speed < MIN_SPPED: " + tmp_speed);
            tmp_speed = MIN_SPEED;
        }

        if (tmp_speed > MAX_SPEED) {
            MyLog.info("speed > MAX_SPEED: " + tmp_speed);
            tmp_speed = MAX_SPEED;
        }

        int tmp_incline = incline;

        // Incline is clamped the same way; a negative MIN_INCLINE passes through the byte cast as
        // its two's-complement value.
        if (tmp_incline < MIN_INCLINE) {
            MyLog.info("incLine < MIN_INCLINE: " + tmp_incline);
            tmp_incline = MIN_INCLINE;
        }

        if (tmp_incline > MAX_INCLINE) {
            MyLog.info("incLine > MAX_INCLINE: " + tmp_incline);
            tmp_incline = MAX_INCLINE;
        }

        byte[] data = new byte[7];
        data[0] = 0x02;
        data[1] = 0x53;
        data[2] = 0x02;
        data[3] = (byte) tmp_speed;
        data[4] = (byte) tmp_incline;
        data[5] = checksum(data);
        data[6] = 0x03;
        MyLog.info("AddToList: " + ByteUtiles.byteArraytoHexString(data));

        return new BluetoothDataModel(data, "Speed_Incline");
    }

    private BluetoothDataModel command_Pause() {
        // Pause frame, subcommand 0x0a; checksum 0x53 XOR 0x0a = 0x59.
        byte[] data = new byte[5];
        data[0] = 0x02;
        data[1] = 0x53;
        data[2] = 0x0a;
        data[3] = checksum(data);
        data[4] = 0x03;
        MyLog.info("AddToList: " + ByteUtiles.byteArraytoHexString(data));

        return new BluetoothDataModel(data, "Pause");
    }

    private BluetoothDataModel command_Continue() {
        // Continue frame, subcommand 0x09; checksum 0x53 XOR 0x09 = 0x5A.
        byte[] data = new byte[5];
        data[0] = 0x02;
        data[1] = 0x53;
        data[2] = 0x09;
        data[3] = checksum(data);
        data[4] = 0x03;
        MyLog.info("AddToList: " + ByteUtiles.byteArraytoHexString(data));

        return new BluetoothDataModel(data, "Continue");
    }

    //----------------------------------------------------------------------------------------------


    private void decodeData(byte[] bytes) {
        // Status-frame layout: byte 3 speed in tenths, byte 4 incline, then little-endian 16-bit
        // time, distance, calories and steps, then heart at byte 13. For example, time bytes 2C 01
        // give 44 + 256 = 300 s, which sendUpdate shows as 5 min 0 s. A frame shorter than 14
        // bytes throws after the fields before the missing byte are already written.
        speed = bytes[3] & 0xFF;
        incline = bytes[4] & 0xFF;
        time = (bytes[5] & 0xFF) + ((bytes[6] & 0xFF) << 8);
        distance = (bytes[7] & 0xFF) + ((bytes[8] & 0xFF) << 8);
        calroies = (bytes[9] & 0xFF) + ((bytes[10] & 0xFF) << 8);
        steps = (bytes[11] & 0xFF) + ((bytes[12] & 0xFF) << 8);
        heart = bytes[13] & 0xFF;
        // Each decoded status frame lifts the lockout, so at most one speed or incline change is
        // queued between two such frames.
        sperreLevelIncline = false;
    }

    private void command_BT_ReadURAT(byte[] bytes) {
        // Any received frame, even a malformed one, counts as a sign of life for the timeout.
        resetTimeOut();

        try {
            // Bad framing and a bad checksum are only logged and the frame is still parsed. An
            // empty array throws here and ends in the catch below.
            if (bytes[0] != 0x02 || bytes[bytes.length - 1] != 0x03) {
                MyLog.error("Falsches Telegramm erkannt");
            }

            //prüfe Checksumme
            byte xor_Result = 0;
            // Same range as checksum(): bytes 1 to length-3, compared with the byte just before
            // 0x03.
            for (int i = 1; i < bytes.length - 2; i++)
                xor_Result = (byte) (xor_Result ^ bytes[i]);

            if (xor_Result != bytes[bytes.length - 2]) {
                MyLog.error("Checksumme ist falsch");
            }

            // Acknowledges the queue head. Status replies (0x51) never remove it, since the status
            // poll is never queued; any other reply removes the head when its command and
            // subcommand match, or after the head has been sent 3 or more times.
            synchronized (mListDate) {
            if (mListDate.size() > 0) {
                if (bytes[1] != (byte) 0x51) {
                    if (bytes[1] == mListDate.get(0).getData()[1] && bytes[2] == mListDate.get(0).getData()[2]) {
                        MyLog.info("mListDate.remove");
                        mListDate.remove(0);
                    }else if (mListDate.get(0).getSendCount() >= 3){
                        MyLog.info("Sicherheitsloeschung mListDate.remove");
                        mListDate.remove(0);
                    }
                }
            }
            }

            // Dispatch on command byte and then subcommand. Each branch first calls
            // checkAndRemove, which only flags a sent queue entry as answered.
            switch (bytes[1]) {
                case 0x50: {
                    switch (bytes[2]) {
                        case 0: {   //SYS_INFO/INFO_MODEL
                            MyLog.info("SYS_INFO/INFO_MODEL");
                            checkAndRemove((byte) 0x50, 0);
                            if (bytes.length == 12 || bytes.length == 8) {
                                // Device id from bytes 3 to 5: with 01 34 12, id = 0x12*256 + 0x34
                                // = 0x1234 = 4660, DEVICE_ID becomes hex 11234 padded to "011234",
                                // and DEVICE_ID_NAME becomes "1-4660".
                                int id = (bytes[5] & 0xFF) * 256 + (bytes[4] & 0xFF);
                                DEVICE_ID = Integer.toHexString(id + ((bytes[3] & 0xFF) << 16));
                                DEVICE_ID_NAME = Integer.toHexString((bytes[3] & 0xFF)) + "-" + id;

                                StringBuilder prifix = new StringBuilder();
                                for (int i = 0; i < (6 - DEVICE_ID.length()); i++) {
                                    prifix.append("0");
                                }
                                DEVICE_ID = prifix + DEVICE_ID;
                            }
                            MyLog.info("DEVICE_ID:" + DEVICE_ID + " DEVICE_ID_NAME:" + DEVICE_ID_NAME);
                        }
                        break;
                        case 1: {   //SYS_INFO/INFO_DATE
                            MyLog.info("SYS_INFO/INFO_DATE");
                            checkAndRemove((byte) 0x50, 1);
                            String data = "NO_SUPPORT";
                            // The date is decoded only from an 8-byte frame. Month and day are
                            // written as two digits, so 7 becomes "07"; bytes are signed, so
                            // values above 127 come out negative.
                            if ((bytes.length - 4) == 4) {
                                int year = 2000 + bytes[3];
                                String month = "" + bytes[4] / 10 + bytes[4] % 10;
                                String day = "" + bytes[5] / 10 + bytes[5] % 10;
                                data = year + "-" + month + "-" + day;
                            }
                            MyLog.info("FACTORY_DATE:" + data);
                        }
                        break;
                        case 2: {   //SYS_INFO/INFO_SPEED
                            MyLog.info("SYS_INFO/INFO_SPEED");
                            checkAndRemove((byte) 0x50, 2);
                            MAX_SPEED = ByteUtiles.byteToint(bytes[3]);
                            MIN_SPEED = ByteUtiles.byteToint(bytes[4]);

                            // A minimum above the maximum, or 0xFF, is taken as "no minimum" and
                            // set to 0.
                            if (MIN_SPEED > MAX_SPEED || MIN_SPEED == 0xFF) {
                                MIN_SPEED = 0;
                            }
                            if (bytes.length > 5) {
                                UNIT = bytes[5] & 0xFF;
                            }
                            MyLog.info("MIN_SPEED:" + MIN_SPEED + " MAX_SPEED:" + MAX_SPEED + " UNIT:" + UNIT);

                        }
                        break;
                        case 3: {   //SYS_INFO/INFO_INCLINE
                            MyLog.info("SYS_INFO/INFO_INCLINE");
                            checkAndRemove((byte) 0x50, 3);
                            // Only 7- or 8-byte replies carry limits; any other length leaves
                            // MAX_INCLINE 0, so every incline clamps to at most 0. MIN_INCLINE is
                            // read as a signed byte, so 0xFD gives -3.
                            if (bytes.length == 7 || bytes.length == 8) {
                                MAX_INCLINE = ByteUtiles.byteToint(bytes[3]);
                                MIN_INCLINE = bytes[4];

                                if (MIN_INCLINE > MAX_INCLINE) {
                                    MIN_INCLINE = 0;
                                }

                                if (bytes.length == 8) {  //PAUSE
                                    if ((bytes[5] & 0b10) != 0) {
                                        HAS_PAUSE = true;
                                    }
                                }
                            } else {
                                MAX_INCLINE = 0;
                            }
                            MyLog.info("MIN_INCLINE:" + MIN_INCLINE + " MAX_INCLINE:" + MAX_INCLINE + " IS_PAUSE:" + HAS_PAUSE);
                        }
                        break;
                        case 4: {  //SYS_INFO/INFO_TOTAL
                            MyLog.info("SYS_INFO/INFO_TOTAL");
                            checkAndRemove((byte) 0x50, 4);
                            // The local distance shadows the field; the 32-bit little-endian total
                            // from a 9-byte frame is only logged, and -1 marks a frame of another
                            // length.
                            int distance = -1;
                            if (bytes.length == 9) {
                                distance = ((bytes[3] & 0xFF)
                                        + ((bytes[4] & 0xFF) << 8)
                                        + ((bytes[5] & 0xFF) << 16)
                                        + ((bytes[6] & 0xFF) << 24));
                            }
                            MyLog.info("distance:" + distance + " Total:" + (distance != -1 ? String.valueOf(distance) : "0"));

                            // Limits go out divided by 10, so MAX_SPEED 120 becomes 12.0; an
                            // unanswered INFO_SPEED or INFO_INCLINE request leaves 0 here.
                            deviceSettings = new DeviceSettings(mBluetooth_Connected_DeviceName,
                                    mBluetooth_Connected_DeviceAddress,
                                    ((float) MIN_SPEED / 10), ((float) MAX_SPEED / 10), MIN_INCLINE, MAX_INCLINE,
                                    0, (byte)1, (byte)0, (byte)0);
                            deviceSettings.setStepLevel(0.1f);
                            deviceSettings.setStepIncline(1.0f);
                            MyLog.info("DeviceSettings: " + deviceSettings.toString());

                            // The data loop starts before onConnected, so the listener can already
                            // receive SportData when it learns of the connection.
                            startSendDataLoop();
                            callback_onConnected(deviceSettings);

                            callback_onMessage(context.getString(R.string.message_alle_geraetedaten_erhalten));
                        }
                        break;
                    }
                }
                break;
                case 0x51: {
                    switch (bytes[2]) {
                        // Default covers subcommand 0 and every value not listed below (for
                        // example 8, 9 or 11), since a Java switch checks all cases before using
                        // the default wherever it is written.
                        default: {  //SYS_STATUS/STATUS_NORMAL
                            MyLog.info("SYS_STATUS/STATUS_NORMAL");
                            checkAndRemove((byte) 0x51, 0);
                            IS_STATUS_ERRO = false;
                            IS_STATUS_SAFETY = false;
                            countdown = 0;
                            playmode = 0;

                            callback_onMessage(context.getString(R.string.message_alle_geraetedaten_erhalten));
                        }
                        break;
                        case 1: { //SYS_STATUS/STATUS_END
                            MyLog.info("SYS_STATUS/STATUS_END");
                            checkAndRemove((byte) 0x51, 1);
                            IS_STATUS_ERRO = false;
                            IS_STATUS_SAFETY = false;
                            countdown = 0;
                            playmode = 0;

                            // The device's final values are decoded before playmode is 0, but the
                            // next sendUpdate zeroes them because playmode is now 0.
                            decodeData(bytes);
                            mListDate.add(command_SportData());
                        }
                        break;
                        case 2: {  //SYS_STATUS/STATUS_START
                            MyLog.info("SYS_STATUS/STATUS_START");
                            checkAndRemove((byte) 0x51, 2);
                            IS_STATUS_ERRO = false;
                            IS_STATUS_SAFETY = false;

                            // RUN_WAY is still -1 only if no app Start frame and no DATA_INFO
                            // reply came after the handshake, so this start came from the console.
                            if (RUN_WAY == -1) {
                                MyLog.info("Start am Geraet");
                                mListDate.add(command_SetMode());
                            }

                            countdown = bytes[3] & 0xFF;
                            playmode = 3;

                        }
                        break;
                        case 3: {  //SYS_STATUS/STATUS_RUNNING
                            MyLog.info("SYS_STATUS/STATUS_RUNNING");
                            checkAndRemove((byte) 0x51, 3);
                            IS_STATUS_ERRO = false;
                            IS_STATUS_SAFETY = false;
                            countdown = 0;
                            playmode = 1;

                            decodeData(bytes);
                        }
                        break;
                        case 4: {  //SYS_STATUS/STATUS_STOPPING
                            MyLog.info("SYS_STATUS/STATUS_STOPPING");
                            checkAndRemove((byte) 0x51, 4);
                            IS_STATUS_ERRO = false;
                            IS_STATUS_SAFETY = false;
                            countdown = 0;
                            playmode = 1;

                            decodeData(bytes);
                            mListDate.add(command_SportData());

                        }
                        break;
                        case 5: {   //SYS_STATUS/STATUS_ERROR
                            MyLog.info("SYS_STATUS/STATUS_ERROR");
                            checkAndRemove((byte) 0x51, 5);
                            IS_STATUS_ERRO = true;
                            IS_STATUS_SAFETY = false;
                            countdown = 0;
                            playmode = 0;

                            // This case only runs when bytes[2] is 5, so the id passed on is
                            // always 1005. Since it is not a permission error, callback_onError
                            // also tears the connection down.
                            int errorI = 1000 + bytes[2];
                            callback_onError(Connector_Error.fromId(errorI));
                            mListDate.add(command_SportData());
                        }
                        break;
                        case 6: {  //SYS_STATUS/STATUS_SAFETY
                            MyLog.info("SYS_STATUS/STATUS_SAFETY");
                            checkAndRemove((byte) 0x51, 6);
                            IS_STATUS_ERRO = false;
                            IS_STATUS_SAFETY = true;
                            countdown = 0;
                            playmode = 0;

                            // Reported as a stop message rather than an error, so the connection
                            // stays up.
                            callback_onMessage(context.getString(R.string.message_stop_erhalten));
                            mListDate.add(command_SportData());
                        }
                        break;
                        case 7: {  //SYS_STATUS/STATUS_STUDY
                            MyLog.info("SYS_STATUS/STATUS_STUDY");
                            checkAndRemove((byte) 0x51, 7);
                            IS_STATUS_ERRO = false;
                            IS_STATUS_SAFETY = false;
                            countdown = 0;
                            playmode = 0;
                        }
                        break;
                        case 10: {    //SYS_STATUS/STATUS_PAUSED
                            MyLog.info("SYS_STATUS/STATUS_PAUSED");
                            checkAndRemove((byte) 0x51, 10);
                            IS_STATUS_ERRO = false;
                            IS_STATUS_SAFETY = false;
                            countdown = 0;
                            playmode = 2;

                            decodeData(bytes);
                            mListDate.add(command_SportData());
                        }
                        break;
                    }
                }
                break;
                case (byte) 0x52: {
                    switch (bytes[2]) {
                        case 0: { //SYS_DATA/DATA_SPORT
                            MyLog.info("SYS_DATA/DATA_SPORT");
                            checkAndRemove((byte) 0x52, 0);
                            // Bit 7 of byte 6 is a scale flag: when it is set the bit is cleared
                            // in the received array and the value is multiplied by 10. Bytes 05 80
                            // give 5*10 = 50, while 05 00 give 5.
                            time = (bytes[3] & 0xFF) + ((bytes[4] & 0xFF) << 8);
                            if ((bytes[6] & 0b10000000) == 0b10000000) {
                                bytes[6] = (byte) (bytes[6] & 0b01111111);

                                try {
                                    distance = 10 * ((bytes[5] & 0xFF) + ((bytes[6] & 0xFF) << 8));
                                } catch (Exception e) {
                                    distance = 0;
                                }
                            } else {
                                distance = (bytes[5] & 0xFF) + ((bytes[6] & 0xFF) << 8);
                            }
                            calroies = (bytes[7] & 0xFF) + ((bytes[8] & 0xFF) << 8);
                            steps = (bytes[9] & 0xFF) + ((bytes[10] & 0xFF) << 8);
                        }
                        break;
                        case 1: { //SYS_DATA/DATA_INFO
                            MyLog.info("SYS_DATA/DATA_INFO");
                            checkAndRemove((byte) 0x52, 1);
                            int mode, time, calorie, lokPnum;

                            // The locals shadow the fields, so only RUN_WAY changes state here;
                            // the rest is logged. For RUN_WAY 3, bytes 12 and 13 giving 250 become
                            // calorie 25 and time 0.
                            lokPnum = bytes[11] & 0xFF;
                            time = (bytes[12] & 0xFF) + ((bytes[13] & 0xFF) * 256);
                            RUN_WAY = (byte) (bytes[10] & 0xFF);

                            if (RUN_WAY == (byte) 1) {
                                mode = 2;
                                calorie = 0;
                            } else if (RUN_WAY == (byte) 2) {
                                mode = 1;
                                time = 0;
                                calorie = 0;
                            } else if (RUN_WAY == (byte) 3) {
                                mode = 3;
                                calorie = time / 10;
                                time = 0;
                            } else if (RUN_WAY == (byte) 5) {
                                mode = 4;
                                calorie = 0;
                            } else {
                                mode = 0;
                                time = 0;
                                calorie = 0;
                            }
                            MyLog.info("INDOORRUN_MODE: " + mode + " INDOORRUN_TIME_DATA: " + time + " INDOORRUN_CALORIE_DATA: " + calorie + " sys_pnum: " + lokPnum);
                        }
                        break;
                    }
                }
                break;
                case (byte) 0x53: {
                    switch (bytes[2]) {
                        case 0: {  //SYS_CONTROL/CONTROL_USER
                            MyLog.info("SYS_CONTROL/CONTROL_USER");
                            checkAndRemove((byte) 0x53, 0);
                            // The device acknowledges the user frame by going idle, which also
                            // makes sendUpdate report zeros.
                            playmode = 0;
                        }
                        break;
                        case 1: {  //SYS_CONTROL/CONTROL_START
                            MyLog.info("SYS_CONTROL/CONTROL_START");
                            checkAndRemove((byte) 0x53, 1);
                            callback_onMessage(context.getString(R.string.message_start_erhalten));
                            // The device's countdown is only logged; the counter shown to the user
                            // comes from STATUS_START.
                            MyLog.info("Countdown vom Geraet: " + ((int) bytes[3]));
                        }
                        break;
                        case 2: {  //SYS_CONTROL/CONTROL_RUN
                            MyLog.info("SYS_CONTROL/CONTROL_RUN");
                            checkAndRemove((byte) 0x53, 2);
                        }
                        break;
                        case 3: {    //SYS_CONTROL/CONTROL_STOP
                            MyLog.info("SYS_CONTROL/CONTROL_STOP");
                            checkAndRemove((byte) 0x53, 3);
                            callback_onMessage(context.getString(R.string.message_stop_erhalten));
                        }
                        break;
                        case 4: {  //SYS_CONTROL/CONTROL_SPEED
                            MyLog.info("SYS_CONTROL/CONTROL_SPEED");
                            checkAndRemove((byte) 0x53, 4);
                        }
                        break;
                        case 5: {   //SYS_CONTROL/CONTROL_INCLINE
                            MyLog.info("SYS_CONTROL/CONTROL_INCLINE");
                            checkAndRemove((byte) 0x53, 5);
                        }
                        break;
                    }
                }
                break;
                default: {

                }
            }

        } catch (Exception ex) {
            // Any exception, such as an index past the end of a short frame, drops the rest of
            // that frame; fields assigned before the throw keep their new values.
            MyLog.error(ex.getMessage());
        }
    }

    private void sendUpdate() {

        // When idle, the fields themselves are zeroed, not just the report, so later sends start
        // from zero until a new status frame arrives.
        if (playmode == 0) {
            //Geraet und App muessen auf Null sein
            speed = 0;
            incline = 0;
            time = 0;
            distance = 0;
            calroies = 0;
            steps = 0;
        }

        // Conversions: time 125 s becomes 2 min 5 s, calories 57 become 5 by integer division, and
        // speed 85 becomes 8.5; the speed value is passed twice.
        SportData sportData = new SportData(
                System.currentTimeMillis(),
                time / 60,
                time % 60,
                distance,
                calroies / 10,
                0,
                heart,
                steps,
                speed / 10f,
                incline,
                speed / 10f,
                0,
                0,
                playmode,
                SportDataTyp.Sport,
                IS_STATUS_SAFETY ? 1 : 0,
                countdown
        );

        if (IS_STATUS_ERRO) {
            sportData.setError_aktiv(1);
        }

        if (callback == null) {
            return;
        }
        callback.onSportData(sportData);
    }

    private byte checksum(byte[] data) {
        // XOR of bytes 1 to length-3, leaving out the start byte, the checksum slot and the end
        // byte, so the slot and the trailing 0x03 can be filled in any order. For 02 53 03 ?? 03
        // the result is 0x50.
        int xor_Result = 0;
        for (int i = 1; i < data.length - 2; i++)
            xor_Result = (byte) (xor_Result ^ data[i]);
        return (byte) xor_Result;
    }

    private void checkAndRemove(int number, int value) {
        // Because the third test is a superset of the first two, the result is to flag the
        // lowest-index sent entry whose command byte matches, whatever its subcommand. Entries are
        // only flagged here; removal happens in command_BT_ReadURAT and the pump.
        if (mListDate.size() == 0) {
            return;
        }

        synchronized (mListDate) {
        for (int i = 0; i < mListDate.size(); i++) {

            if (mListDate.get(i).getData()[1] == (byte) number && mListDate.get(i).getData()[2] == (byte) value && mListDate.get(i).isSended()) {
                mListDate.get(i).setAwnsered(true);
                return;
            }

            if (mListDate.get(i).getData()[1] == (byte) number && value == -1 && mListDate.get(i).isSended()) {
                mListDate.get(i).setAwnsered(true);
                return;
            }

            if (mListDate.get(i).getData()[1] == (byte) number && mListDate.get(i).isSended()) {
                mListDate.get(i).setAwnsered(true);
                return;
            }
        }
        }
    }

    //Pruefe in der Liste, wenn schon diese Daten vorliegt, dann brich ab
    private boolean contains(List<BluetoothDataModel> list, BluetoothDataModel model) {
        // Compares frames byte for byte, so a Speed_Incline frame with other values still counts
        // as new and is queued behind the existing one.
        boolean ret = false;
        if (list == null || list.size() == 0) {
            return false;
        }
        synchronized (list) {
        for (int i = 0; i < list.size(); i++) {
            byte[] data1 = list.get(i).getData();
            byte[] data2 = model.getData();
            if (Arrays.equals(data1, data2)) {
                return true;
            }
        }
        }
        return ret;
    }

    private void command_sendeDataToDevice(byte[] values, String comment) {
        if (comment == null) {
            comment = "null";
        }
        // Each missing piece reports an error, and each such error also tears the connection down
        // through callback_onError.
        if (mBluetoothInfo == null) {
            MyLog.error("mBluetoothInfo null");
            callback_onError(Connector_Error.BluetoothInfo_Null);
            return;
        }

        if (mBluetoothGatt == null) {
            MyLog.error("mBluetoothGatt null");
            callback_onError(Connector_Error.BluetoothAdapter_Null);
            return;
        }

        if (Utils.checkAndroid12BluetoothPermission(context)) {
            MyLog.error("No Bluetooth permission");
            callback_onError(Connector_Error.Bluetooth_No_Permission);
            return;
        }

        BluetoothGattService mGattService = mBluetoothGatt.getService(SERIAL_PORT);
        if (mGattService == null) {
            MyLog.error("Service not found!");
            callback_onError(Connector_Error.BluetoothGatt_Service_Not_Found);
            return;
        }

        BluetoothGattCharacteristic mWriteGattCharacteristic = mGattService.getCharacteristic(CHARACTERISTIC_SERIAL_PORT_WRITE);
        if (mWriteGattCharacteristic == null) {
            MyLog.error("Tx charateristic not found!");
            callback_onError(Connector_Error.BluetoothGatt_Tx_Charateristic_Not_Found);
            return;
        }

        MyLog.info("Send to " + Uuids.getGATTCharacteristicName(mWriteGattCharacteristic) + " - " + comment + " - " + ByteUtiles.byteArraytoHexString(values));

        // The send count was already increased by the pump, so a rejected write is only logged and
        // the frame is tried again on the next tick.
        mWriteGattCharacteristic.setValue(values);
        mWriteGattCharacteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);

        if (!mBluetoothGatt.writeCharacteristic(mWriteGattCharacteristic)) {
            MyLog.debug("Tx charateristic write TX error");
        } else {
            // Only an accepted write restarts the timeout.
            startTimeOut();
        }
    }

    /*
     * In this function, we activate the Bluetooth interface and the channel reception function
     */
    private boolean setCharacteristicNotification() {
        // Both the local switch and the descriptor write are attempted, and their results are only
        // logged; the method returns true once both calls have been made, and the handshake waits
        // for onDescriptorWrite.
        MyLog.info("");

        if (mBluetoothGatt == null) {
            MyLog.error("mBluetoothGatt null");
            callback_onError(Connector_Error.BluetoothGatt_Null);
            return false;
        }

        if (Utils.checkAndroid12BluetoothPermission(context)) {
            MyLog.error("No Bluetooth permission");
            callback_onError(Connector_Error.Bluetooth_No_Permission);
            return false;
        }
        BluetoothGattService mGattService = mBluetoothGatt.getService(SERIAL_PORT);
        if (mGattService == null) {
            MyLog.error("Service not found!");
            callback_onError(Connector_Error.BluetoothGatt_Service_Not_Found);
            return false;
        }
        BluetoothGattCharacteristic mReadGattCharacteristic = mGattService.getCharacteristic(CHARACTERISTIC_SERIAL_PORT_READ);
        if (mReadGattCharacteristic == null) {
            MyLog.error("Rx charateristic not found!");
            callback_onError(Connector_Error.BluetoothGatt_Rx_Charateristic_Not_Found);
            return false;
        }

        boolean success;
        success = mBluetoothGatt.setCharacteristicNotification(mReadGattCharacteristic, true);
        MyLog.info("setCharacteristicNotification=" + success);

        BluetoothGattDescriptor mDescriptors = mReadGattCharacteristic.getDescriptor(CLIENT_CHARACTERISTIC_CONFIG);
        mDescriptors.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
        success = mBluetoothGatt.writeDescriptor(mDescriptors);
        MyLog.info("writeDescriptor=" + success);
        return true;
    }

    private void startSportDataRefresh() {
        MyLog.info("");
        // The flag is cleared before scheduling, or every new run would return at once. Any
        // earlier executor is shut down first so two pumps never send at the same time.
        removeUpdateSportInfo_Handler = false;

        if (mUpdateSportInfoExecutor != null) {
            mUpdateSportInfoExecutor.shutdown();
        }

        mUpdateSportInfoExecutor = Executors.newSingleThreadScheduledExecutor();
        // Initial delay and period are both updateSportInfoTime, so the first frame goes out 300
        // ms after the handshake is queued.
        mUpdateSportInfoExecutor.scheduleAtFixedRate(mUpdateSportInfo_Runnable, updateSportInfoTime, updateSportInfoTime, TimeUnit.MILLISECONDS);
    }

    private void startSendDataLoop() {
        // Same restart pattern as the pump, but with no initial delay and a fixed 500 ms period.
        MyLog.info("");
        removeSendDataLoop_Handler = false;

        if (mSendDataLoopExecutor != null) {
            mSendDataLoopExecutor.shutdown();
        }

        mSendDataLoopExecutor = Executors.newSingleThreadScheduledExecutor();
        mSendDataLoopExecutor.scheduleAtFixedRate(mSendDataLoop_Runnable, 0, 500, TimeUnit.MILLISECONDS);
    }

    private void clearConnectCallbacks() {
        MyLog.info("");

        // shutdown keeps the executors from starting further periodic runs, and the flags make any
        // run that still begins return without sending.
        removeUpdateSportInfo_Handler = true;
        if (mUpdateSportInfoExecutor != null) {
            mUpdateSportInfoExecutor.shutdown();
        }
        removeSendDataLoop_Handler = true;
        if (mSendDataLoopExecutor != null) {
            mSendDataLoopExecutor.shutdown();
        }
    }

    /**
     * One pump tick sends at most one frame, holding the list lock so the parser cannot remove the
     * head in between.
     */
    private class UpdateSportInfo implements Runnable {
        final Connector_Laufband_FitShow_V2 outerClass;

        UpdateSportInfo(Connector_Laufband_FitShow_V2 outerClass) {
            this.outerClass = outerClass;
        }

        @Override
        public void run() {
            if (outerClass.removeUpdateSportInfo_Handler) {
                MyLog.warn("Wird aber nicht mehr ausgeführt");
                return;
            }

            MyLog.info("mListDate.size " + mListDate.size());

            synchronized (mListDate) {

            if (mListDate.size() > 0) {
                // A head sent 20 times with no matching reply is dropped and reported as a write
                // error, which also disconnects; at 300 ms per tick that takes about 6 seconds.
                if(mListDate.get(0).getSendCount() >= 20){
                    MyLog.error("SendCount >= 20 mListDate.remove(0) "
                            + " - " + mListDate.get(0).getComment() + " - " + ByteUtiles.byteArraytoHexString(mListDate.get(0).getData()));
                    try {
                        mListDate.remove(0);
                        callback_onError(Connector_Error.BluetoothGatt_Tx_Charateristic_Write_Error);
                    } catch (Exception ex) {
                        MyLog.warn(ex.getMessage());
                    }
                } else {
                    // The count is raised before sending, so the parser's 3-send rule and this
                    // 20-send rule also count attempts whose write was rejected.
                    mListDate.get(0).setSendCount(mListDate.get(0).getSendCount() + 1);
                    command_sendeDataToDevice(mListDate.get(0).getData(), mListDate.get(0).getComment());

                    // The size and null checks repeat because the send just above can run the
                    // error path, which closes the connection on this same thread before
                    // returning.
                    if (mListDate.size() > 0 && mListDate.get(0) != null) {
                        if (mListDate.get(0).getData().length >= 3) {
                            if (mListDate.get(0).getData()[1] == (byte) 0x53 && mListDate.get(0).getData()[2] == (byte) 0x00) {
                                MyLog.info("command_User gesendet->Sofort loeschen, keine Antwort erwartet");
                                try {
                                    mListDate.remove(0);
                                } catch (Exception ex) {
                                    MyLog.warn(ex.getMessage());
                                }
                            }
                        }
                    }
                }
            } else {
                // An empty queue turns each tick into a status poll, which keeps playmode and the
                // live values updated.
                command_sendeDataToDevice(command_GetStatus(), "GetStatus");
            }
            }
        }
    }

    /**
     * Pushes the current state to the callback every 500 ms without touching the device.
     */
    private class SendDataLoop implements Runnable {
        final Connector_Laufband_FitShow_V2 outerClass;

        SendDataLoop(Connector_Laufband_FitShow_V2 outerClass) {
            this.outerClass = outerClass;
        }

        @Override
        public void run() {
            if (outerClass.removeSendDataLoop_Handler) {
                MyLog.warn("Wird aber nicht mehr ausgeführt");
                return;
            }

            outerClass.sendUpdate();
        }
    }


    private void command_BT_Connected() {
        MyLog.info("");
        // The handshake order matters: the pump sends only the head and Info_Total's reply builds
        // DeviceSettings from the limits, so Total has to come after Speed and Incline.
        callback_onConnectionStateChange(StateDevice.PROTOCOL_CONNECTING);

        callback_onMessage(context.getString(R.string.message_verbunden_sende_userdaten));
        mListDate.add(command_User());
        callback_onMessage(context.getString(R.string.message_fordere_geraeteinfos_an));
        mListDate.add(command_GetInfo_Model());
        mListDate.add(command_GetInfo_Speed());
        mListDate.add(command_GetInfo_Incline());
        mListDate.add(command_GetInfo_Total());

        // Resets the workout state so that a disconnect during the handshake is not reported as a
        // lost workout.
        playmode = 0;

        startSportDataRefresh();
    }

    @Override
    public void setWeiterStartSport(int counter) {
    }

    private void command_BT_Disconnected() {
        MyLog.info("");
        // Clears workout and error state first, so a later connect starts idle and sendUpdate
        // reports zeros.
        playmode = 0;
        IS_STATUS_ERRO = false;
        IS_STATUS_SAFETY = false;
        resetTimeOut();
        callback_onRSSI(0);

        callback_onDisconnected();
        callback_onMessage(context.getString(R.string.message_verbindung_getrennt));

        disconnect_BT_Device();
        command_BT_Close();
    }

    private void command_BT_Close() {
        MyLog.info("");
        // Executors stop before the GATT is closed, so no later tick writes to a closed
        // connection.
        clearConnectCallbacks();

        // Missing permission returns here, leaving the GATT object and the stored device fields as
        // they are.
        if (Utils.checkAndroid12BluetoothPermission(context)) {
            MyLog.error("No Bluetooth permission");
            callback_onError(Connector_Error.Bluetooth_No_Permission);
            return;
        }

        if (mBluetoothGatt != null) {
            MyLog.warn("mBluetoothGatt closed");
            try {
                mBluetoothGatt.close();
            } catch (Exception ex) {
                MyLog.error(ex.getMessage());
            }
            // onClosed is raised only when a GATT object was actually open.
            callback_onClose();
            mBluetoothGatt = null;
        }

        mBluetooth_Connected_DeviceAddress = null;
        mBluetooth_Connected_DeviceName = null;
        mBluetoothInfo = null;
        deviceSettings = null;
        callback_onRSSI(0);
        callback_onConnectionStateChange(StateDevice.NONE);
    }

    @Override
    public void destroy() {
        MyLog.info("");
        // Destroy runs the same disconnect and close as a normal disconnect before the base class
        // clean-up.
        disconnect_BT_Device();
        command_BT_Close();
        super.onDestroy();
    }

    /**
     * Lockout for speed and incline changes: set by each accepted request and cleared by
     * decodeData. Calls made while it is set are dropped, not queued; a second setLevel before the
     * next running status frame is lost.
     */
    private boolean sperreLevelIncline;

    @Override
    public void setLevel(float level) {
        MyLog.info("");
        if (sperreLevelIncline) {
            return;
        }
        sperreLevelIncline = true;
        MyLog.info("New level:" + level);

        // Level is sent in tenths and truncated, so 8.5 becomes 85; it is paired with the current
        // incline field, which may hold the value the device reported.
        this.level = (int) (level * 10);

        if (!contains(mListDate, command_IncAndSpeed(this.level, incline))) {
            MyLog.info("Add Level");
            mListDate.add(command_IncAndSpeed(this.level, incline));
        }
    }

    @Override
    public void setIncline(float incline) {
        MyLog.info("");
        if (sperreLevelIncline) {
            return;
        }
        sperreLevelIncline = true;

        MyLog.info("New incline:" + incline);

        // Incline is truncated, so 2.7 becomes 2. It is paired with the last requested level,
        // which stays 0 until a level is set and so clamps to MIN_SPEED.
        this.incline = (int) incline;
        if (!contains(mListDate, command_IncAndSpeed(this.level, this.incline))) {
            MyLog.info("Add Incline");
            mListDate.add(command_IncAndSpeed(this.level, this.incline));
        }
    }

    @Override
    public void setLevelIncline(float level, float incline) {
        MyLog.info("");
        if (sperreLevelIncline) {
            return;
        }
        sperreLevelIncline = true;
        MyLog.info("New level:" + level + "New incline:" + incline);
        // Both values are updated before one combined frame is queued, so a single change uses the
        // lockout only once.
        this.level = (int) (level * 10);
        this.incline = (int) incline;

        if (!contains(mListDate, command_IncAndSpeed(this.level, this.incline))) {
            MyLog.info("Add Level+Incline");
            mListDate.add(command_IncAndSpeed(this.level, this.incline));
        }
    }

    @Override
    public void setWatt(float watt) {
        // Watt control is not supported here; the call is only logged.
        MyLog.info("");
    }

    @Override
    public void setUseWatt(boolean useWatt) {
        MyLog.info("");
    }

    @Override
    public void setPauseSport() {
        // Pause sends the Stop frame (0x53/0x03), not the Pause frame.
        MyLog.info("Stop");
        if (!contains(mListDate, command_Stop())) {
            MyLog.info("Add Stop");
            mListDate.add(command_Stop());
        }
    }

}
