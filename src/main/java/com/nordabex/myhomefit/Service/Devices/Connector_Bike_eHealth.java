/*
 * Drives a fitness bike over a Bluetooth LE serial-port service. It connects through the GATT
 * callbacks, enables notifications on the read characteristic, pings the device until it answers,
 * initialises it, and then polls it for workout data that it decodes into SportData for the
 * Connector_Interface callback. The ping and init frames are sent directly; every other outgoing
 * frame is queued in mListDate and sent one at a time by the UpdateSportInfo task, which runs on a
 * single-thread scheduler and queues a data request whenever the queue is empty. Replies are
 * dispatched by command_BT_ReadURAT on their second byte, which also advances the user-setup
 * sequence kept in bSetUser. A Weiterstart resumes a paused workout by stopping, rereading the
 * user, quick-starting and restoring the saved level, while two counters and a five-second timer
 * mark when it has ended.
 */
package com.nordabex.myhomefit.Service.Devices;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.os.Handler;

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
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import org.joda.time.LocalDateTime;

public class Connector_Bike_eHealth extends Connector_Base {

    /**
     * Standard Bluetooth descriptor UUID that setCharacteristicNotification writes to switch on
     * notifications for the read characteristic.
     */
    private final static UUID CLIENT_CHARACTERISTIC_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    /**
     * Service holding both serial characteristics; send_command writes only to
     * CHARACTERISTIC_SERIAL_PORT_WRITE, and replies are accepted only from
     * CHARACTERISTIC_SERIAL_PORT_READ.
     */
    private final static UUID SERIAL_PORT = UUID.fromString("0000fff0-0000-1000-8000-00805f9b34fb");
    private final static UUID CHARACTERISTIC_SERIAL_PORT_WRITE = UUID.fromString("0000fff2-0000-1000-8000-00805f9b34fb");
    private final static UUID CHARACTERISTIC_SERIAL_PORT_READ = UUID.fromString("0000fff1-0000-1000-8000-00805f9b34fb");

    /**
     * Ping attempt counter used by TestDeviceConnection; being static it is shared by every
     * instance of this class, and it is reset to zero only after the fifteenth attempt, not when a
     * ping succeeds.
     */
    private static int mConnectRetry = 0;
    private final Handler mTestDeviceConnection_Handler;
    private final Runnable mTestDeviceConnection_Runnable;
    /**
     * Set by clearConnectCallbacks so that a ping run already posted returns without sending;
     * command_BT_Connected clears it again before posting the loop.
     */
    private boolean removeTestDeviceConnection_Handler;

    /**
     * Single-thread scheduler that runs UpdateSportInfo; startSportDataRefresh replaces it,
     * clearConnectCallbacks shuts it down, and changeUpdateSportInfoInterval reschedules on it
     * through mUpdateSportInfoFutureTask.
     */
    private ScheduledExecutorService mUpdateSportInfoExecutor;
    private ScheduledFuture<?> mUpdateSportInfoFutureTask;

    private final Runnable mUpdateSportInfo_Runnable;

    /**
     * Checked at the start of every UpdateSportInfo run, so a run that starts after
     * clearConnectCallbacks sends nothing.
     */
    private boolean removeUpdateSportInfo_Handler;

    /**
     * Built from the init reply and handed to callback_onConnected; it is null before that reply
     * and again after command_BT_Close.
     */
    private DeviceSettings deviceSettings = null;

    /**
     * Step of the user-setup sequence, advanced by each reply whose second byte is 0xD2: step 0
     * queues setUser, step 1 queues a user read, step 2 queues the quick start and step 3 ends the
     * sequence.
     */
    private int bSetUser;

    /**
     * FIFO queue of outgoing frames. Its head is resent on each UpdateSportInfo run until
     * onCharacteristicWrite removes it or its send count reaches 20, and contains() keeps frames
     * with identical bytes out.
     */
    private final List<BluetoothDataModel> mListDate;

    /**
     * level holds the latest value decoded from the device; saveLevel keeps it across a
     * Weiterstart so it can be sent again afterwards.
     */
    private int level,saveLevel;
    /**
     * Normal polling interval in milliseconds; a refused send drops the next delay to 200.
     */
    final long updateSportInfoTime = 450;
    /**
     * Daemon timer that ends a Weiterstart after timeOutRestart milliseconds, even if the device
     * never reports a running state.
     */
    private Timer mTimeoutRestart;
    final long timeOutRestart = 5000;
    /**
     * A Weiterstart is in progress whenever these two counters differ: setWeiterStartSport sets
     * the new one, and ending the Weiterstart copies it into the active one.
     */
    private int weiterStartCounterAktiv = 0;
    private int weiterStartCounterNeu = 0;
    /**
     * Device status from the last data frame, forced to 1 during a Weiterstart; a non-zero value
     * makes a dropped connection report BluetoothConnection_Lost.
     */
    private int playMode = 0;

    /**
     * Only builds the runnables and the empty queue; nothing is sent until the GATT callbacks
     * report that the notification descriptor was written.
     */
    public Connector_Bike_eHealth(final Context context, final Connector_Base_Helper connector_base_helper, final Connector_Interface callback) {
        super(context, connector_base_helper, callback);

        mTestDeviceConnection_Handler = new Handler();
        mTestDeviceConnection_Runnable = new TestDeviceConnection(this);
        removeTestDeviceConnection_Handler = false;

        mUpdateSportInfo_Runnable = new UpdateSportInfo(this);
        removeUpdateSportInfo_Handler = false;

        deviceSettings = null;
        mListDate = new ArrayList<>();
        saveLevel = 0;
    }

    /**
     * Starts the ping loop after 500 ms; the loop keeps going until a ping reply calls
     * clearConnectCallbacks.
     */
    private void command_BT_Connected() {
        MyLog.info("");
        callback_onConnectionStateChange(StateDevice.PROTOCOL_CONNECTING);
        removeTestDeviceConnection_Handler = false;
        mTestDeviceConnection_Handler.postDelayed(mTestDeviceConnection_Runnable, 500);
    }

    /**
     * Resets the base timeout and the reported RSSI, notifies the callback, then releases
     * everything through command_BT_Close.
     */
    private void command_BT_Disconnected() {
        MyLog.info("");
        resetTimeOut();
        callback_onRSSI(0);
        callback_onDisconnected();
        command_BT_Close();
    }

    /**
     * Stops the ping loop, the poller and any Weiterstart timer first, so no scheduled task keeps
     * running against the connection being closed; this stopping happens even when the permission
     * check below returns early.
     */
    private void command_BT_Close() {
        MyLog.info("");
        clearConnectCallbacks();
        resetTimeOutRestart();


        // When this check returns true the code treats the permission as missing, reports it, and
        // leaves mBluetoothGatt and the stored device details as they are.
        if (Utils.checkAndroid12BluetoothPermission(this.context)) {
            MyLog.error("No Bluetooth permission");
            callback_onError(Connector_Error.Bluetooth_No_Permission);
            return;
        }

        if (null != mBluetoothGatt) {
            MyLog.warn("mBluetoothGatt closed");
            try {
                // A failing close is only logged, so the fields below are still cleared.
                mBluetoothGatt.close();
            } catch (Exception e) {
                MyLog.error(e.getMessage());
            }
            mBluetoothGatt = null;
        }

        this.mBluetooth_Connected_DeviceAddress = null;
        this.mBluetooth_Connected_DeviceName = null;
        this.mBluetoothInfo = null;

        deviceSettings = null;

        callback_onRSSI(0);
        callback_onConnectionStateChange(StateDevice.NONE);
        callback_onClose();
    }

    /**
     * Dispatches one reply frame on its second byte. Most branches also require
     * ByteUtiles.byteChecksum over the frame to match the byte at the index each branch expects;
     * the error frame 0xDE and the user reply 0xD2 are taken without that check. A frame of
     * unknown type whose last byte matches is only logged, and any exception, such as a frame too
     * short for the indices read, is caught and logged.
     */
    private void command_BT_ReadURAT(final byte[] bArr) {
        // Restarts the base timeout on every received frame, whether or not it is valid.
        startTimeOut();
        try {
            MyLog.info("bArr[1]=" + ByteUtiles.byteToint(bArr[1]) + " Länge=" + bArr.length + " (" + ByteUtiles.byteArraytoHexString(bArr) + ")");
            // An error frame reports Device_Send_Error, which callback_onError follows with a
            // disconnect.
            if (bArr[1] == (byte) 0xDE) {  //Error
                callback_onError(Connector_Error.Device_Send_Error);
                MyLog.error("Connection Error : " + ByteUtiles.byteToint(bArr[3]));
            } else if (bArr[1] == (byte) 0xD0 && ByteUtiles.byteChecksum(bArr) == bArr[3]) {  //Ping
                MyLog.info("Device Test success");
                MyLog.info("RAW Device Test: (" + ByteUtiles.byteArraytoHexString(bArr) + ")");
                bSetUser = 0;
                clearConnectCallbacks();
                callback_onMessage(context.getString(R.string.connector_ehealth_message_1));
                command_InitDevice();
            } else if (bArr[1] == (byte) 0xD1 && ByteUtiles.byteChecksum(bArr) == bArr[15]) {  //Init
                MyLog.info("Init Device success");
                callback_onMessage(context.getString(R.string.connector_ehealth_message_2));
                MyLog.info("RAW DeviceSettings: (" + ByteUtiles.byteArraytoHexString(bArr) + ")");
                deviceSettings = new DeviceSettings(
                        mBluetooth_Connected_DeviceName,
                        mBluetooth_Connected_DeviceAddress,
                        1,
                        ByteUtiles.byteToint(bArr[5]),
                        1,
                        ByteUtiles.byteToint(bArr[6]),
                        2000,
                        bArr[4],
                        (byte) 1,
                        (byte) 1);

                MyLog.info("DeviceSettings: " + deviceSettings);
                mListDate.clear();
                startSportDataRefresh();
            } else if (bArr[1] == (byte) 0xD2) {  //Set-User & Read-User
                MyLog.info("Age: " + ByteUtiles.byteToint(bArr[5]) + " Gender: " + ByteUtiles.byteToint(bArr[6]) + " Weight: " + ByteUtiles.byteToint(bArr[8]) + " Height: " + ByteUtiles.byteToint(bArr[10]));
                if (MyHomeFIT.DEBUG_HOMETRAINER_DATA)
                    MyLog.info("RAW ReadUser: (" + ByteUtiles.byteArraytoHexString(bArr) + ")");
                if (bSetUser == 0) {
                    bSetUser = 1;
                    MyLog.info("Next->Set User");
                    command_setUser();
                } else if (bSetUser == 1) {
                    bSetUser = 2;
                    MyLog.info("Next->read User");
                    command_readUserInfo();
                } else if (bSetUser == 2) {
                    bSetUser = 3;
                    MyLog.info("Next->Quickstart");
                    command_Quickstart();
                }
            } else if (bArr[1] == (byte) 0xD3 && ByteUtiles.byteChecksum(bArr) == bArr[19]) { //Get Data
                if (MyHomeFIT.DEBUG_HOMETRAINER_DATA)
                    MyLog.info("RAW Sportdata: (" + ByteUtiles.byteArraytoHexString(bArr) + ")");
                decodeSportDaten(bArr);
            } else if (bArr[1] == (byte) 0xC1 && ByteUtiles.byteChecksum(bArr) == bArr[5]) {  //C1
                MyLog.error("Antwort korrekt: " + bArr[3]);
                callback_onConnected(deviceSettings);
            } else if (bArr[1] == (byte) 0xD4 && ByteUtiles.byteChecksum(bArr) == bArr[5]) {  //D4
                MyLog.error("Antwort " + bArr[3]);
                callback_onConnected(deviceSettings);
            } else if (ByteUtiles.byteChecksum(bArr) == bArr[bArr.length - 1]) {
                MyLog.error("Unbekannt bArr[1]=" + ByteUtiles.byteToint(bArr[1]) + " Länge=" + bArr.length + " (" + ByteUtiles.byteArraytoHexString(bArr) + ")");
            } else {
                MyLog.error("ChecksumError bArr[1]=" + ByteUtiles.byteToint(bArr[1]) + " Länge=" + bArr.length + " (" + ByteUtiles.byteArraytoHexString(bArr) + ")");
            }
        } catch (Exception e) {
            MyLog.error(e.getMessage());
        }
    }

    /**
     * Decodes a data reply into SportData; two-byte values are big-endian, high byte first. The
     * remaining time counts down from 99 minutes: bytes 3 and 4 of 10 and 30 give 630 s elapsed,
     * and 5940 − 630 = 5310 s is reported as 88 min 30 s.
     */
    private void decodeSportDaten(final byte[] bArr) {
        int timeMinute = ByteUtiles.byteToint(bArr[3]);
        int timeSecond = ByteUtiles.byteToint(bArr[4]);
        int restTime = (99 * 60) - (timeMinute * 60 + timeSecond); //restTime
        int rTime_Minute = restTime / 60;
        int rTime_Second = restTime % 60;
        // Distance is scaled by 10: bytes 0x01, 0x2C give 300, reported as 3000.
        int distance = (ByteUtiles.byteToint(bArr[5]) * 256 + ByteUtiles.byteToint(bArr[6])) * 10;
        int calory = ByteUtiles.byteToint(bArr[7]) * 256 + ByteUtiles.byteToint(bArr[8]);
        int watt = ByteUtiles.byteToint(bArr[9]) * 256 + ByteUtiles.byteToint(bArr[10]);
        int hrc = ByteUtiles.byteToint(bArr[11]);
        // Speed carries one decimal: bytes 0x00, 0xFA give 250, reported as 25.0.
        float speed = (ByteUtiles.byteToint(bArr[12]) * 256 + ByteUtiles.byteToint(bArr[13])) / 10f;
        int incline = ByteUtiles.byteToint(bArr[14]);
        // Kept in the field so that setWeiterStartSport can save the last level seen.
        level = ByteUtiles.byteToint(bArr[15]);
        int rpm = ByteUtiles.byteToint(bArr[16]) * 256 + ByteUtiles.byteToint(bArr[17]);
        // Status as reported by the device, before a Weiterstart may override playMode
        int aktiv = ByteUtiles.byteToint(bArr[18]) % 16;
        playMode = aktiv;
        //Weiterstart
        MyLog.info("RAW Daten: timeMinute: " + timeMinute + " timeSecond: " + timeSecond + " distance: " + distance + " calory: " + calory + " watt: " + watt + " hrc: " + hrc + " speed: " + speed + " incline: " + incline + " level: " + level + " rpm: " + rpm + " aktiv: " + aktiv);
        // During a Weiterstart the workout is reported as running whatever the device says, so the
        // callback sees a running workout throughout.
        if(weiterStartCounterAktiv != weiterStartCounterNeu) {
            MyLog.info("weiterstart: aktiv ist: " + playMode + "->1");
            playMode = 1;
        }
        SportData sportData = new SportData(System.currentTimeMillis(), rTime_Minute, rTime_Second, distance, calory, watt, hrc, 0, speed, 0, level, rpm, 0, playMode, SportDataTyp.Sport,0, 0);
        // The Weiterstart is checked only while SportData reports under 5 s in total. If the
        // device then reports a non-zero status, the Weiterstart ends and its timer is cancelled;
        // otherwise Start and the saved level are queued again, and contains() stops these from
        // piling up while they are still queued.
        if(weiterStartCounterAktiv != weiterStartCounterNeu) {
            MyLog.info("Weiterstart aktiv");
            sportData.setHint(SportData.HINT_WEITERSTART);
            if(sportData.getAllTimeInSecond() < 5) {
                if (aktiv != 0) {
                    MyLog.info("Weiterstart beended");
                    weiterStartCounterAktiv = weiterStartCounterNeu;
                    resetTimeOutRestart();
                } else {
                    MyLog.info("Weiterstart reset erfolgt -> Start + SetLevel: " + saveLevel);
                    command_Start();
                    command_Level(saveLevel);
                }
            }
        }
        // Carries the active counter, which equals the new one only after the Weiterstart has
        // ended.
        sportData.setWeiterStartCounter(weiterStartCounterAktiv);
        if (callback == null) {
            return;
        }
        callback.onSportData(sportData);
    }

    /**
     * Writes one frame to the write characteristic without waiting for a response and returns
     * whether Android accepted the write. Each failed precondition goes through callback_onError,
     * which disconnects for every error except the missing permission. A false result from
     * writeCharacteristic is only logged here; UpdateSportInfo decides how to retry.
     */
    private boolean send_command(final byte[] command) {
        if (null == mBluetoothInfo) {
            MyLog.error("mBluetoothInfo null");
            callback_onError(Connector_Error.BluetoothInfo_Null);
            return false;
        }
        if (null == mBluetoothGatt) {
            MyLog.error("mBluetoothGatt null");
            callback_onError(Connector_Error.BluetoothAdapter_Null);
            return false;
        }

        if (Utils.checkAndroid12BluetoothPermission(this.context)) {
            MyLog.error("No Bluetooth permission");
            callback_onError(Connector_Error.Bluetooth_No_Permission);
            return false;
        }

        BluetoothGattService service = mBluetoothGatt.getService(SERIAL_PORT);
        if (service == null) {
            MyLog.error("Service not found!");
            callback_onError(Connector_Error.BluetoothGatt_Service_Not_Found);
            return false;
        }
        // Get Tx characteristic
        BluetoothGattCharacteristic characteristic = service.getCharacteristic(CHARACTERISTIC_SERIAL_PORT_WRITE);
        if (characteristic == null) {
            MyLog.error("Tx charateristic not found!");
            callback_onError(Connector_Error.BluetoothGatt_Tx_Charateristic_Not_Found);
            return false;
        }
        characteristic.setValue(command);
        characteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);
        boolean success = mBluetoothGatt.writeCharacteristic(characteristic);
        if (!success) {
            MyLog.debug("Tx charateristic write error or busy");
        }
        return success;
    }

    /**
     * Any write callback, success or failure, removes the head of the queue, so a frame counts as
     * handled once Android reports its write, even if the device never answers. Locking on
     * mListDate keeps this removal from interleaving with an UpdateSportInfo run, which locks the
     * same list.
     */
    private void onCharacteristicWrite(final BluetoothGatt gatt, final BluetoothGattCharacteristic characteristic, final int status) {
        if (status == BluetoothGatt.GATT_SUCCESS) {
            MyLog.info("sendquit positiv Data: " + (characteristic == null || characteristic.getValue() == null ? "" : ByteUtiles.byteArraytoHexString(characteristic.getValue())));
        } else {
            MyLog.warn("sendquit negativ");
        }

        synchronized (mListDate) {
        try {
            if (!mListDate.isEmpty()) {
                MyLog.info("Awnserd mListDate.remove(0) " + ByteUtiles.byteArraytoHexString(mListDate.get(0).getData()));
                mListDate.remove(0);
            }
        } catch (Exception e) {
            MyLog.error(e.getMessage());
        }
        }

    }

    /**
     * Enables notifications locally and then writes the client configuration descriptor.
     * btGattCallback_onDescriptorWrite starts the ping loop only when that write succeeds, and a
     * false result from writeDescriptor raises an error, which disconnects.
     */
    private void setCharacteristicNotification() {
        MyLog.info("");
        if (null == mBluetoothGatt) {
            MyLog.error("mBluetoothGatt null");
            callback_onError(Connector_Error.BluetoothGatt_Null);
            return;
        }

        if (Utils.checkAndroid12BluetoothPermission(this.context)) {
            MyLog.error("No Bluetooth permission");
            callback_onError(Connector_Error.Bluetooth_No_Permission);
            return;
        }

        BluetoothGattService service = mBluetoothGatt.getService(SERIAL_PORT);
        if (service == null) {
            MyLog.error("Service not found!");
            callback_onError(Connector_Error.BluetoothGatt_Service_Not_Found);
            return;
        }
        // Get Rx characteristic
        BluetoothGattCharacteristic characteristic = service.getCharacteristic(CHARACTERISTIC_SERIAL_PORT_READ);
        if (characteristic == null) {
            MyLog.error("Rx charateristic not found!");
            callback_onError(Connector_Error.BluetoothGatt_Rx_Charateristic_Not_Found);
            return;
        }
        boolean bool = mBluetoothGatt.setCharacteristicNotification(characteristic, true);
        MyLog.info("Characteristic Notification=" + bool);

        BluetoothGattDescriptor descriptor = characteristic.getDescriptor(CLIENT_CHARACTERISTIC_CONFIG);
        descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
        bool = mBluetoothGatt.writeDescriptor(descriptor);

        MyLog.info("writeDescriptor=" + bool);
        if(!bool) {
            callback_onError(Connector_Error.BluetoothGatt_Descriptor_Not_Initiated);
        }
    }

    // BLUETOOTH CALLBACK
    @Override
    protected void btGattCallback_onConnectionStateChange(final BluetoothGatt gatt, final int status, final int newState) {
        MyLog.info("newState: " + newState);

        if (Utils.checkAndroid12BluetoothPermission(this.context)) {
            MyLog.error("No Bluetooth permission");
            callback_onError(Connector_Error.Bluetooth_No_Permission);
            return;
        }

        // On connect, service discovery is started, and its result continues in
        // btGattCallback_onServicesDiscovered.
        if (newState == BluetoothProfile.STATE_CONNECTED) {
            internScanAktiv = false;
            MyLog.info("Connected to GATT server.");
            startTimeOut();
            MyLog.info("Attempting to start service discovery:" + mBluetoothGatt.discoverServices());
        } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
            // GATT error 133: search the device again
            if(!internScanAktiv && (status == 133)){
                 MyLog.info("Error 133 From GATT -> Start Scan");
                callback_onConnectionStateChange(StateDevice.SEARCHING);
                command_SearchDevice();
            } else {
                // Any other disconnect, including a 133 while an internal scan is running, ends
                // here. With a workout running, BluetoothConnection_Lost is raised and
                // callback_onError disconnects as well, so both branches reach
                // command_BT_Disconnected.
                internScanAktiv = false;
                callback_onConnectionStateChange(StateDevice.NONE);
                if(playMode != 0) {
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
    protected void btGattCallback_onServicesDiscovered(final BluetoothGatt gatt, final int status) {
        // Only a successful discovery goes on to enable notifications; a failure is only logged
        // here.
        if (status == BluetoothGatt.GATT_SUCCESS) {
            setCharacteristicNotification();
        } else {
            MyLog.warn("onServicesDiscovered received: " + status);
        }
    }

    @Override
    protected void btGattCallback_onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
        MyLog.info(Uuids.GATTCharacteristicLogString(gatt, characteristic, status));
        if (status == BluetoothGatt.GATT_SUCCESS) {
            // Frames from any other characteristic are ignored.
            if (CHARACTERISTIC_SERIAL_PORT_READ.equals(characteristic.getUuid())) {
                command_BT_ReadURAT(characteristic.getValue());
            }
        }
    }

    @Override
    protected void btGattCallback_onCharacteristicWrite(final BluetoothGatt gatt, final BluetoothGattCharacteristic characteristic, final int status) {
        MyLog.info(Uuids.GATTCharacteristicLogString(gatt, characteristic, status));
        onCharacteristicWrite(gatt, characteristic, status);
    }

    @Override
    protected void btGattCallback_onCharacteristicChanged(final BluetoothGatt gatt, final BluetoothGattCharacteristic characteristic) {
        MyLog.info(Uuids.GATTCharacteristicLogString(gatt, characteristic, -1));
        if (CHARACTERISTIC_SERIAL_PORT_READ.equals(characteristic.getUuid())) {
            command_BT_ReadURAT(characteristic.getValue());
        }
    }

    @Override
    protected void btGattCallback_onDescriptorRead(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
        MyLog.info(Uuids.GATTDescriptorLogString(gatt, descriptor, status));
    }

    @Override
    protected void btGattCallback_onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
        MyLog.info(Uuids.GATTDescriptorLogString(gatt, descriptor, status));
        // Only a successful descriptor write starts the ping loop.
        if (status == BluetoothGatt.GATT_SUCCESS) {
            command_BT_Connected();
        }
    }

    @Override
    protected void btGattCallback_onReadRemoteRssi(final BluetoothGatt gatt, final int rssi, final int status) {
        if (status == BluetoothGatt.GATT_SUCCESS) {
            callback_onRSSI(rssi);
        }
    }

    /**
     * Marks the state CONNECTED before passing the settings on; every callback_ helper here
     * returns quietly when no callback is set.
     */
    @Override
    protected void callback_onConnected(final DeviceSettings deviceSettings) {
        MyLog.info("");
        callback_onConnectionStateChange(StateDevice.CONNECTED);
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

    /**
     * Every error except the missing permission disconnects and closes first, then reaches the
     * callback; this is why send_command failures and error frames end the connection.
     */
    @Override
    protected void callback_onError(final Connector_Error connector_error) {
        MyLog.info("" + connector_error.toString());
        if(connector_error != Connector_Error.Bluetooth_No_Permission) {
            command_BT_Disconnected();
        }
        if (callback == null) {
            return;
        }
        callback.onError(connector_error);
    }

    @Override
    protected void callback_onMessage(final String message) {
        if (callback == null) {
            return;
        }
        callback.onMessage(message);
    }

    @Override
    protected void callback_onConnectionStateChange(StateDevice state) {
        if (callback == null) {
            return;
        }
        callback.onConnectionStateChange(state);
    }
    /**
     * Only swaps the helper; command_setUser reads the user from it the next time a set-user frame
     * is built.
     */
    @Override
    public void setSettings(final Connector_Base_Helper connector_base_helper) {
        this.connector_base_helper = connector_base_helper;
    }

    @Override
    protected void callback_onRSSI(final int mRSSI) {
        if (callback == null) {
            return;
        }
        callback.onRSSI(mRSSI);
    }

    /**
     * Start and pause only queue frames, which UpdateSportInfo sends on its next run.
     */
    @Override
    public void setStartSport() {
        MyLog.info("");
        command_Start();
    }

    @Override
    public void setPauseSport() {
        MyLog.info("");
        command_Stop();
    }

    /**
     * Begins a Weiterstart. It records the counter and the current level, arms the 5 s timer, and
     * queues Stop and a user read with bSetUser at 2, so the reply to that read queues the quick
     * start. decodeSportDaten then finishes the sequence.
     */
    @Override
    public void setWeiterStartSport(int count) {
        MyLog.info("WeiterStart beginnt Counter: " + count + " akt. Level: " + level );
        weiterStartCounterNeu = count;
        saveLevel = level;
        startTimeOutRestart();
        bSetUser = 2;
        command_Stop();
        command_readUserInfo();
    }
    /**
     * Restarts the user sequence at step 0 and clears both Weiterstart counters, which ends any
     * Weiterstart; the reply to the queued read then leads to setUser.
     */
    @Override
    public void setResetSport() {
        MyLog.info("");
        bSetUser = 0;
        weiterStartCounterAktiv = 0;
        weiterStartCounterNeu = 0;
        command_readUserInfo();
    }

    /**
     * Watt settings are only logged here; no watt frame is queued.
     */
    @Override
    public void setUseWatt(final boolean enableWattSetting) {
        MyLog.info("");
    }

    @Override
    public void setWatt(final float watt) {
        MyLog.info("");
    }

    /**
     * The cast truncates the float, so 7.9 becomes level 7.
     */
    @Override
    public void setLevel(final float newLevel) {
        MyLog.info("level:" + newLevel);
        command_Level((int) newLevel);
    }

    @Override
    public void setIncline(final float incLvl) {
        MyLog.info("incline:" + incLvl);
        command_IncLine((int) incLvl);
    }

    @Override
    public void setLevelIncline(final float newLevel, float incLvl) {
        MyLog.info("New level:" + newLevel + "New incline:" + incLvl);
        command_LevelIncLine((int) newLevel,(int) incLvl);
    }

    /**
     * Closes the connection before the base class cleans up.
     */
    @Override
    public void destroy() {
        MyLog.info("");
        command_BT_Close();
        super.onDestroy();
    }

    /**
     * Ping frame, sent directly because the poller is not running yet. In every frame here the
     * last byte is ByteUtiles.byteChecksum, computed while that byte is still zero, and the third
     * byte equals the array length minus four.
     */
    private void command_TestDevice() {
        MyLog.info("");
        byte[] frame = new byte[4];
        frame[0] = (byte) 0xF2;
        frame[1] = (byte) 0xC0;
        frame[2] = (byte) 0x00;
        frame[3] = ByteUtiles.byteChecksum(frame);
        MyLog.info(" (" + ByteUtiles.byteArraytoHexString(frame) + ")");
        if (send_command(frame)) {
            startTimeOut();
        }
    }

    /**
     * Init frame, also sent directly; its reply with second byte 0xD1 starts polling.
     */
    private void command_InitDevice() {
        MyLog.info("");
        byte[] frame = new byte[9];
        frame[0] = (byte) 0xF2;
        frame[1] = (byte) 0xC1;
        frame[2] = (byte) 0x05;
        frame[3] = (byte) 0x01;
        frame[4] = (byte) 0x00;
        frame[5] = (byte) 0x00;
        frame[6] = (byte) 0x00;
        frame[7] = (byte) 0x00;
        frame[8] = ByteUtiles.byteChecksum(frame);
        MyLog.info(" (" + ByteUtiles.byteArraytoHexString(frame) + ")");
        if (send_command(frame)) {
            startTimeOut();
        }
    }

    /**
     * Data request, queued only by UpdateSportInfo when the queue is empty, so it needs no
     * duplicate check.
     */
    private void command_GetData() {
        BluetoothDataModel data = new BluetoothDataModel();
        byte[] frame = new byte[11];
        frame[0] = (byte) 0xF2;
        frame[1] = (byte) 0xC3;
        frame[2] = (byte) 0x07;
        frame[3] = (byte) 0x00;
        frame[4] = (byte) 0x00;
        frame[5] = (byte) 0x00;
        frame[6] = (byte) 0x00;
        frame[7] = (byte) 0x00;
        frame[8] = (byte) 0x00;
        frame[9] = (byte) 0x00;
        frame[10] = ByteUtiles.byteChecksum(frame);
        data.setData(frame);
        mListDate.add(data);
    }

    /**
     * Read-user frame; its reply advances bSetUser.
     */
    private void command_readUserInfo() {
        BluetoothDataModel data = new BluetoothDataModel();
        byte[] frame = new byte[5];
        frame[0] = (byte) 0xF2;
        frame[1] = (byte) 0xC2;
        frame[2] = (byte) 0x01;
        frame[3] = (byte) 0x00;
        frame[4] = ByteUtiles.byteChecksum(frame);
        MyLog.info(" (" + ByteUtiles.byteArraytoHexString(frame) + ")");
        data.setData(frame);
        if (!contains(mListDate,data)) {  //keine doppelten Daten
            mListDate.add(data);
        }
    }

    /**
     * Quick-start frame, queued at step 2 of the user sequence.
     */
    private void command_Quickstart() {
        BluetoothDataModel data = new BluetoothDataModel();
        byte[] frame = new byte[17];
        frame[0] = (byte) 0xF2;
        frame[1] = (byte) 0xC4;
        frame[2] = (byte) 0x0D;
        frame[3] = (byte) 0x00;
        frame[4] = (byte) 0x63;
        frame[5] = (byte) 0x00;
        frame[6] = (byte) 0x00;
        frame[7] = (byte) 0x00;
        frame[8] = (byte) 0x00;
        frame[9] = (byte) 0x00;
        frame[10] = (byte) 0x00;
        frame[11] = (byte) 0x00;
        frame[12] = (byte) 0x00;
        frame[13] = (byte) 0x00;
        frame[14] = (byte) 0x00;
        frame[15] = (byte) 0x00;
        frame[16] = ByteUtiles.byteChecksum(frame);
        MyLog.info(" (" + ByteUtiles.byteArraytoHexString(frame) + ")");
        data.setData(frame);
        if (!contains(mListDate,data)) {  //keine doppelten Daten
            mListDate.add(data);
        }
    }

    /**
     * Builds the set-user frame from the helper's user, or from fixed fallback values when the
     * helper, the user or the birthday is missing. Age is only the difference of calendar years,
     * so it counts one year high until the birthday has passed in the current year.
     */
    private void command_setUser() {
        int gender;
        int Age;
        int weight;
        int height;

        if(connector_base_helper != null && connector_base_helper.getUser() != null && connector_base_helper.getUser().getBirthday() != null) {
            Age = LocalDateTime.now().getYear() - connector_base_helper.getUser().getBirthday().getYear();
            gender = connector_base_helper.getUser().getSex();
            weight = (int) connector_base_helper.getUser().getWeight();
            height = connector_base_helper.getUser().getHeight();
        } else {
            Age = 26;
            gender = 1;
            weight = 51;
            height = 161;
        }
        BluetoothDataModel data = new BluetoothDataModel();
        byte[] frame = new byte[19];
        frame[0] = (byte) 0xF2;
        frame[1] = (byte) 0xC2;
        frame[2] = (byte) 0x0F;
        frame[3] = (byte) 0x01;
        frame[4] = (byte) 0x00;
        frame[5] = (byte) 0x00;
        // Age, gender, weight and height go into bytes 6, 7, 9 and 11, each as a single byte.
        frame[6] = ByteUtiles.intToByte(Age);
        frame[7] = ByteUtiles.intToByte(gender);
        frame[8] = (byte) 0x00;
        frame[9] = ByteUtiles.intToByte(weight);
        frame[10] = (byte) 0x00;
        frame[11] = ByteUtiles.intToByte(height);
        frame[12] = (byte) 0x00;
        frame[13] = (byte) 0x00;
        frame[14] = (byte) 0x00;
        frame[15] = (byte) 0x00;
        frame[16] = (byte) 0x00;
        frame[17] = (byte) 0x00;
        frame[18] = ByteUtiles.byteChecksum(frame);
        MyLog.info(" (" + ByteUtiles.byteArraytoHexString(frame) + ")");
        data.setData(frame);
        if (!contains(mListDate,data)) {  //keine doppelten Daten
            mListDate.add(data);
        }
    }

    /**
     * Start, Stop, Level and the incline frames share the 0xC3 layout with a sub-command in byte
     * 3; the data request uses sub-command 0.
     */
    private void command_Start() {
        BluetoothDataModel data = new BluetoothDataModel();
        byte[] frame = new byte[11];
        frame[0] = (byte) 0xF2;
        frame[1] = (byte) 0xC3;
        frame[2] = (byte) 0x07;
        frame[3] = (byte) 0x01;
        frame[4] = (byte) 0x00;
        frame[5] = (byte) 0x00;
        frame[6] = (byte) 0x00;
        frame[7] = (byte) 0x00;
        frame[8] = (byte) 0x00;
        frame[9] = (byte) 0x00;
        frame[10] = ByteUtiles.byteChecksum(frame);
        MyLog.info(" (" + ByteUtiles.byteArraytoHexString(frame) + ")");
        data.setData(frame);
        if (!contains(mListDate,data)) {  //keine doppelten Daten
            mListDate.add(data);
        }
    }

    private void command_Stop() {
        BluetoothDataModel data = new BluetoothDataModel();
        byte[] frame = new byte[11];
        frame[0] = (byte) 0xF2;
        frame[1] = (byte) 0xC3;
        frame[2] = (byte) 0x07;
        frame[3] = (byte) 0x02;
        frame[4] = (byte) 0x00;
        frame[5] = (byte) 0x00;
        frame[6] = (byte) 0x00;
        frame[7] = (byte) 0x00;
        frame[8] = (byte) 0x00;
        frame[9] = (byte) 0x00;
        frame[10] = ByteUtiles.byteChecksum(frame);
        MyLog.info(" (" + ByteUtiles.byteArraytoHexString(frame) + ")");
        data.setData(frame);
        if (!contains(mListDate,data)) {  //keine doppelten Daten
            mListDate.add(data);
        }
    }

    /**
     * Under sub-command 0x04, level goes in byte 4 and incline in byte 5; this frame leaves
     * incline at zero, and command_IncLine leaves level at zero.
     */
    private void command_Level(final int newLevel) {
        BluetoothDataModel data = new BluetoothDataModel();
        byte[] frame = new byte[11];
        frame[0] = (byte) 0xF2;
        frame[1] = (byte) 0xC3;
        frame[2] = (byte) 0x07;
        frame[3] = (byte) 0x04;
        frame[4] = ByteUtiles.intToByte(newLevel);
        frame[5] = (byte) 0x00;
        frame[6] = (byte) 0x00;
        frame[7] = (byte) 0x00;
        frame[8] = (byte) 0x00;
        frame[9] = (byte) 0x00;
        frame[10] = ByteUtiles.byteChecksum(frame);
        MyLog.info(" (" + ByteUtiles.byteArraytoHexString(frame) + ")");
        data.setData(frame);
        if (!contains(mListDate,data)) {  //keine doppelten Daten
            mListDate.add(data);
        }
    }

    private void command_IncLine(final int newIncline) {
        BluetoothDataModel data = new BluetoothDataModel();
        byte[] frame = new byte[11];
        frame[0] = (byte) 0xF2;
        frame[1] = (byte) 0xC3;
        frame[2] = (byte) 0x07;
        frame[3] = (byte) 0x04;
        frame[4] = (byte) 0x00;
        frame[5] = ByteUtiles.intToByte(newIncline);
        frame[6] = (byte) 0x00;
        frame[7] = (byte) 0x00;
        frame[8] = (byte) 0x00;
        frame[9] = (byte) 0x00;
        frame[10] = ByteUtiles.byteChecksum(frame);
        MyLog.info(" (" + ByteUtiles.byteArraytoHexString(frame) + ")");
        data.setData(frame);
        if (!contains(mListDate,data)) {  //keine doppelten Daten
            mListDate.add(data);
        }
    }

    /**
     * Watt is split big-endian into bytes 6 and 7: 300 becomes 1 and 44.
     */
    private void command_Watt(final int newWatt) {
        BluetoothDataModel data = new BluetoothDataModel();
        byte[] frame = new byte[11];
        frame[0] = (byte) 0xF2;
        frame[1] = (byte) 0xC3;
        frame[2] = (byte) 0x07;
        frame[3] = (byte) 0x04;
        frame[4] = (byte) 0x00;
        frame[5] = (byte) 0x00;
        frame[6] = ByteUtiles.intToByte(newWatt / 256);
        frame[7] = ByteUtiles.intToByte(newWatt % 256);
        frame[8] = (byte) 0x00;
        frame[9] = (byte) 0x00;
        frame[10] = ByteUtiles.byteChecksum(frame);
        MyLog.info(" (" + ByteUtiles.byteArraytoHexString(frame) + ")");
        data.setData(frame);
        if (!contains(mListDate,data)) {  //keine doppelten Daten
            mListDate.add(data);
        }
    }

    private void command_LevelIncLine(final int newLevel,int newInclin) {
        BluetoothDataModel data = new BluetoothDataModel();
        byte[] frame = new byte[11];
        frame[0] = (byte) 0xF2;
        frame[1] = (byte) 0xC3;
        frame[2] = (byte) 0x07;
        frame[3] = (byte) 0x04;
        frame[4] = ByteUtiles.intToByte(newLevel);
        frame[5] = ByteUtiles.intToByte(newInclin);
        frame[6] = (byte) 0x00;
        frame[7] = (byte) 0x00;
        frame[8] = (byte) 0x00;
        frame[9] = (byte) 0x00;
        frame[10] = ByteUtiles.byteChecksum(frame);
        MyLog.info(" (" + ByteUtiles.byteArraytoHexString(frame) + ")");
        data.setData(frame);
        if (!contains(mListDate,data)) {  //keine doppelten Daten
            mListDate.add(data);
        }
    }

    /**
     * Compares frames byte by byte, so two queued models with identical bytes count as duplicates
     * whatever their send counts.
     */
    private boolean contains(List<BluetoothDataModel> l,BluetoothDataModel v) {
        if(l == null || l.size() == 0) return false;
        for(int i = 0; i < l.size(); i++) {
            if(Arrays.equals(l.get(i).getData(),v.getData())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Cancels and drops any pending Weiterstart timer; does nothing when none is set.
     */
    private void resetTimeOutRestart() {
        if (mTimeoutRestart != null) {
            MyLog.info("Weiterstar: Clear");
            mTimeoutRestart.cancel();
            mTimeoutRestart.purge();
            mTimeoutRestart = null;
        }
    }

    /**
     * Arms a fresh one-shot 5 s timer that ends the Weiterstart by making the counters equal; any
     * earlier timer is cancelled first, so only one is pending.
     */
    private synchronized void startTimeOutRestart() {
        resetTimeOutRestart();
        MyLog.info("Weiterstart");
        mTimeoutRestart = new Timer("timeoutTimerRestart", true);
        mTimeoutRestart.schedule(new TimerTask() {
            @Override
            public void run() {
                MyLog.error("Weiterstart: Fire TimeoutRestart ->");
                weiterStartCounterAktiv = weiterStartCounterNeu;
            }
        }, timeOutRestart);
    }

    /**
     * Replaces any earlier scheduler, starts polling at once with a 450 ms period, and then resets
     * the workout, which queues the first user read.
     */
    private void startSportDataRefresh() {
        MyLog.info("");
        removeUpdateSportInfo_Handler = false;
        if (mUpdateSportInfoExecutor != null) {
            mUpdateSportInfoExecutor.shutdown();
        }
        synchronized (this) {
            mUpdateSportInfoExecutor = Executors.newSingleThreadScheduledExecutor();
            mUpdateSportInfoFutureTask = mUpdateSportInfoExecutor.scheduleAtFixedRate(mUpdateSportInfo_Runnable, 0, updateSportInfoTime, TimeUnit.MILLISECONDS);
        }

        setResetSport();
    }

    /**
     * Stops both the ping loop and the poller. The ping reply uses this so the init reply can
     * start polling afresh, and command_BT_Close uses it before closing.
     */
    private void clearConnectCallbacks() {
        MyLog.info("");

        removeTestDeviceConnection_Handler = true;
        mTestDeviceConnection_Handler.removeCallbacks(mTestDeviceConnection_Runnable);

        removeUpdateSportInfo_Handler = true;
        if (mUpdateSportInfoExecutor != null) {
            mUpdateSportInfoExecutor.shutdown();
        }
    }

    /**
     * Cancels the current schedule and starts a new one whose first run comes after one full
     * interval. Because UpdateSportInfo calls this at the end of every run, each run in effect
     * schedules the next: 200 ms after a refused send and 450 ms otherwise. Intervals of zero or
     * less are ignored.
     */
    public synchronized void changeUpdateSportInfoInterval(long newInterval) {
        if(newInterval > 0) {
            if (mUpdateSportInfoFutureTask != null)
                mUpdateSportInfoFutureTask.cancel(true);
            mUpdateSportInfoFutureTask = mUpdateSportInfoExecutor.scheduleAtFixedRate(mUpdateSportInfo_Runnable, newInterval, newInterval, TimeUnit.MILLISECONDS);
        }
    }

    /**
     * Ping loop posted on the Handler. It sends pings 500 ms apart while the shared counter stays
     * below 15, waits 2 s when it reaches 15, and then counts again from zero until
     * clearConnectCallbacks stops it.
     */
    private class TestDeviceConnection implements Runnable {

        final Connector_Bike_eHealth outerClass;

        TestDeviceConnection(final Connector_Bike_eHealth parent) {
            outerClass = parent;
        }

        @Override
        public void run() {
            mConnectRetry++;
            if (mConnectRetry < 15) {
                MyLog.info("Test Device Start");
                if (outerClass.removeTestDeviceConnection_Handler) {
                    MyLog.warn("TestDeviceConnection wird nicht mehr ausgeführt");
                    return;
                }
                command_TestDevice();
                mTestDeviceConnection_Handler.postDelayed(mTestDeviceConnection_Runnable, 500);
            } else if (mConnectRetry == 15) {
                // retry after a longer pause and reset the counter
                mTestDeviceConnection_Handler.postDelayed(mTestDeviceConnection_Runnable, 2000);
                mConnectRetry = 0;
                MyLog.warn("Connected Error Retry after 2000ms");
            }
        }
    }

    /**
     * One poller step: it makes sure the queue has a head, then either gives up on that head after
     * 20 attempts with a write error or sends it again and counts the attempt.
     */
    private class UpdateSportInfo implements Runnable {

        final Connector_Bike_eHealth outerClass;

        UpdateSportInfo(final Connector_Bike_eHealth parent) {
            outerClass = parent;
        }

        @Override
        public void run() {
            if (outerClass.removeUpdateSportInfo_Handler) {
                MyLog.warn("Wird aber nicht mehr ausgeführt");
                return;
            }
            if (MyHomeFIT.DEBUG_HOMETRAINER_DATA) {
                MyLog.info("mListDate.size " + mListDate.size());
            }

            boolean result = false;
            synchronized (mListDate) {
            // An empty queue gets a data request, so the device is polled whenever nothing else is
            // pending.
            if (mListDate.size() < 1)
                command_GetData();

            // Twenty attempts take about 4 s when every send is refused and about 9 s when sends
            // go out but no write callback removes the frame; the error raised here disconnects
            // through callback_onError.
            if(mListDate.get(0).getSendCount() >= 20) {
                MyLog.error("SendCount >= 20 mListDate.remove(0) " + ByteUtiles.byteArraytoHexString(mListDate.get(0).getData()));
                //Befehl ist nicht ausführbar
                try {
                    mListDate.remove(0);
                    callback_onError(Connector_Error.BluetoothGatt_Tx_Charateristic_Write_Error);
                } catch (Exception e) {
                    MyLog.warn(e.getMessage());
                }
            } else {
                try {
                    // The count is raised before sending, so a frame whose send throws or is
                    // refused still uses up an attempt.
                    mListDate.get(0).setSendCount(mListDate.get(0).getSendCount()+1);
                    result = send_command((mListDate.get(0).getData()));
                } catch (Exception e) {
                    MyLog.info(e.getMessage());
                }
                // A refused write is retried sooner, after 200 ms, and skips the return to the
                // normal interval below.
                if (!result) {
                    MyLog.warn("Daten konnten nicht versendet werden");
                    //Die Updatezeit kurzfristig verkürzen
                    outerClass.changeUpdateSportInfoInterval(200);
                    return;
                }
            }
            }
            outerClass.changeUpdateSportInfoInterval(updateSportInfoTime);  //Standard Datenabfragezeit
        }
    }

}
