/*
 * Drives a crosstrainer console over a BLE serial-port service that has one characteristic for
 * writes and one for notifications. The connection goes through GATT connect, service discovery
 * and enabling notifications, and then fixed 4-byte command frames are queued in requestList.
 * UpdateRequestList drains that queue one frame per Handler tick. command_BT_ReadURAT parses each
 * notification by its first byte, stores the values and queues the next setup request, forming a
 * chain that ends in onConnected and starts a 500 ms SportData loop. Public setters such as start,
 * pause, level and resume only enqueue frames, deduplicated by byte content, and the frame
 * builders also change playMode and level as a side effect. Errors other than a missing permission
 * tear the link down through command_BT_Disconnected and command_BT_Close.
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

import org.joda.time.LocalDateTime;

/**
 * Holds all per-connection state in fields: the found characteristics, the last parsed console
 * values, the request queue and the two Handler loops. command_BT_Close clears the device identity
 * and deviceSettings.
 */
public class Connector_Crosstrainer_Mepanel extends Connector_Base {

    /**
     * Standard Client Characteristic Configuration descriptor. setCharacteristicNotification
     * writes ENABLE_NOTIFICATION_VALUE to it on the notify characteristic so that the console
     * pushes frames.
     */
    private static final UUID CLIENT_CHARACTERISTIC_CONFIG_SET_NOTIFY =
            UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    /**
     * Service holding both serial characteristics. findService matches it by string and
     * setCharacteristicNotification looks it up directly.
     */
    private static final UUID SERIAL_PORT =
            UUID.fromString("0000fff0-0000-1000-8000-00805f9b34fb");
    private static final UUID CHARACTERISTIC_SERIAL_PORT_CLIENT_WRITE_TO_SERVER =
            UUID.fromString("0000fff1-0000-1000-8000-00805f9b34fb");
    private static final UUID CHARACTERISTIC_SERIAL_PORT_CLIENT_NOTIFY_FROM_SERVER =
            UUID.fromString("0000fff2-0000-1000-8000-00805f9b34fb");



    /**
     * Captured by findService and handed to every frame the builder methods create, so frames
     * record whichever characteristic is stored here at the time they are built.
     */
    private BluetoothGattCharacteristic writeCharacteristic = null;
    private BluetoothGattCharacteristic notifyCharacteristic = null;



    /**
     * Sport data loop: UpdateSportData reposts itself every 500 ms until
     * removeUpdateSportData_Handler is set.
     */
    private final Handler mUpdateSportData_Handler = new Handler();
    private final Runnable mUpdateSportData_Runnable = new UpdateSportData(this);
    /**
     * Checked inside run() because removeCallbacks cannot stop a run that is already executing or
     * one posted again afterwards.
     */
    private boolean removeUpdateSportData_Handler = false;

    /**
     * Queue pump loop. Each UpdateRequestList run reposts itself after 200 or 500 ms until
     * removeUpdateRequestList_Handler is set by clearConnectCallbacks.
     */
    private final Handler mUpdateRequestList_Handler = new Handler();
    private final Runnable mUpdateRequestList_Runnable = new UpdateRequestList(this);
    private boolean removeUpdateRequestList_Handler = false;

    /**
     * Latest raw values from the console's status frames. The 0xE3 reply zeroes them, and
     * send_SportData_Update scales them when reporting.
     */
    private int timeMinute ;
    private int timeSecond ;
    private int speed ;
    private int distance ;
    private int calory ;
    private int watt ;
    private int hrc ;

    /**
     * Values read during the init chain: progress_mode and maxLevel from 0xB4, state from 0xC3,
     * unit and male from 0xD2, and height, weight and age from 0xE1 to 0xE3.
     */
    private int progress_mode ;
    private int maxLevel;
    private int unit ;
    private boolean male ;
    private int height ;
    private int weight ;
    private int age ;
    private int state ;
    private int error ;
    private int level;

    // 0: Pause/Stop, 1: Start, 2: Pausiert
    private int playMode = 0;

    /**
     * FIFO of pending frames, where index 0 is the frame currently being sent. command_BT_ReadURAT
     * and UpdateRequestList both mutate it while holding this object's monitor.
     */
    private final List<BluetoothDataModel> requestList = new ArrayList<>();
    private DeviceSettings deviceSettings = null;

    /**
     * Level captured by setWeiterStartSport and re-sent by send_SportData_Update once a resume has
     * reset the console.
     */
    private int saveLevel = 0;

    // Timeout für den Start
    private Timer mTimeoutRestart;
    /**
     * Resume timeout in milliseconds. After 5000 ms, startTimeOutRestart's task forces the resume
     * to end.
     */
    private final long timeOutRestart = 5000;
    /**
     * The resume counters: they are equal when no resume is pending. setWeiterStartSport sets
     * weiterStartCounterNeu, and the resume ends when weiterStartCounterAktiv is copied from it,
     * either by send_SportData_Update or by the timeout.
     */
    private int weiterStartCounterAktiv = 0;
    private int weiterStartCounterNeu = 0;
    private int rpm;

    public Connector_Crosstrainer_Mepanel(Context context, Connector_Base_Helper connector_base_helper, Connector_Interface callback) {
        super(context, connector_base_helper, callback);
    }

    /**
     * All disconnect paths end in command_BT_Disconnected, except the status-133 rescan, which
     * starts a new search instead.
     */
    @Override
    protected void btGattCallback_onConnectionStateChange(final BluetoothGatt gatt, int status, int newState) {
        MyLog.info("newState: " + newState);

        // A true result from checkAndroid12BluetoothPermission is treated as missing permission.
        // The error path then skips the teardown, as callback_onError shows.
        if (Utils.checkAndroid12BluetoothPermission(context)) {
            MyLog.error("No Bluetooth permission");
            callback_onError(Connector_Error.Bluetooth_No_Permission);
            return;
        }

        if (newState == BluetoothProfile.STATE_CONNECTED) {
            internScanAktiv = false;
            MyLog.info("Connected to GATT server.");
            // discoverServices only starts discovery. The result arrives in
            // btGattCallback_onServicesDiscovered, which continues the setup.
            MyLog.info("Attempting to start service discovery:" + mBluetoothGatt.discoverServices());

        } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {

            // Status 133 leads to a new device search only while internScanAktiv is false. The
            // connected branch clears that flag, so a later disconnect with status 133 can again
            // trigger a scan.
            if (!internScanAktiv && status == 133) {
                MyLog.info("Error 133 From GATT -> Start Scan");
                callback_onConnectionStateChange(StateDevice.SEARCHING);
                command_SearchDevice();
            } else {
                internScanAktiv = false;
                callback_onConnectionStateChange(StateDevice.NONE);
                // With a workout running, the loss is reported as an error. callback_onError then
                // calls command_BT_Disconnected itself, so both branches tear the link down.
                if (playMode != 0) {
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
        if (status == BluetoothGatt.GATT_SUCCESS) {
            // Notifications are enabled only when both serial characteristics were found.
            // Otherwise this callback does nothing further.
            if (findService(gatt.getServices())) {
                MyLog.info("Serial Port gefunden");
                if (setCharacteristicNotification()) {
                    MyLog.info("setCharacteristicNotification=true");
                } else {
                    MyLog.info("setCharacteristicNotification=false");
                }
            }
        } else {
            MyLog.warn("onServicesDiscovered received: " + status);
            callback_onError(Connector_Error.BluetoothConnection_Failed);
        }
    }

    /**
     * Scans every service and characteristic. It keeps the notify and write characteristics of the
     * serial-port service in fields, and returns true only when both are set.
     */
    private boolean findService(List<BluetoothGattService> gattServices) {
        if (gattServices != null) {
            MyLog.info(">>>>>>>>> Find BLE Service <<<<<<<<<<");
            // Loops thru available GATT Services.
            for (BluetoothGattService gattService : gattServices) {

                MyLog.info(gattService.getUuid().toString());

                // Loops thru available Characteristics.
                for (BluetoothGattCharacteristic gattCharacteristic : gattService.getCharacteristics()) {

                    MyLog.info(gattCharacteristic.getUuid().toString());

                    // Compares UUID strings ignoring case, so the match does not depend on how the
                    // stack formats the UUID text.
                    if (gattService.getUuid().toString().equalsIgnoreCase(SERIAL_PORT.toString())) {

                        if (gattCharacteristic.getUuid().toString().equalsIgnoreCase(CHARACTERISTIC_SERIAL_PORT_CLIENT_NOTIFY_FROM_SERVER.toString())) {
                            MyLog.info("notifyCharacteristic found");
                            notifyCharacteristic = gattCharacteristic;
                        }
                        if (gattCharacteristic.getUuid().toString().equalsIgnoreCase(CHARACTERISTIC_SERIAL_PORT_CLIENT_WRITE_TO_SERVER.toString())) {
                            MyLog.info("writeCharacteristic found");
                            writeCharacteristic = gattCharacteristic;
                        }
                    }
                }
            }
        }
        if (writeCharacteristic != null && notifyCharacteristic != null) {
            return true;
        }
        return false;
    }


    @Override
    protected void btGattCallback_onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
        MyLog.info(Uuids.GATTDescriptorLogString(gatt, descriptor, status));

        // A successful descriptor write is the trigger for the protocol: only here does
        // command_BT_Connected start the request queue.
        if (status == BluetoothGatt.GATT_SUCCESS) {
            command_BT_Connected();
        } else {
            MyLog.error("Error beim DescriptorWrite " + descriptor.getUuid().toString());
            callback_onError(Connector_Error.BluetoothConnection_Failed);
        }
    }

    @Override
    protected void btGattCallback_onDescriptorRead(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
        MyLog.info(Uuids.GATTDescriptorLogString(gatt, descriptor, status));
    }


    @Override
    protected void btGattCallback_onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
        MyLog.info(Uuids.GATTCharacteristicLogString(gatt, characteristic, status));
        // Marks only the head of the queue as answered, and only when the reported characteristic
        // is the same object as the one the head asked for.
        if (requestList.get(0).getReadCharacteristic() != null) {
            if (requestList.get(0).getReadCharacteristic() == characteristic) {
                requestList.get(0).setAwnsered(true);
                requestList.get(0).setData(characteristic.getValue());
            }
        }
    }

    @Override
    protected void btGattCallback_onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
        MyLog.info(Uuids.GATTCharacteristicLogString(gatt, characteristic, status));
    }

    @Override
    protected void btGattCallback_onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
        MyLog.info(Uuids.GATTCharacteristicLogString(gatt, characteristic, -1));

        // Only notifications from the serial notify characteristic reach the parser; notifications
        // from any other characteristic are only logged.
        if (CHARACTERISTIC_SERIAL_PORT_CLIENT_NOTIFY_FROM_SERVER.equals(characteristic.getUuid())) {
            command_BT_ReadURAT(characteristic.getValue());
        }
    }

    @Override
    protected void btGattCallback_onReadRemoteRssi(BluetoothGatt gatt, int rssi, int status) {
        if (status == BluetoothGatt.GATT_SUCCESS) {
            callback_onRSSI(rssi);
        }
    }

    @Override
    protected void callback_onRSSI(int rssi) {
        if (callback == null) return;
        callback.onRSSI(rssi);
    }

    @Override
    protected void callback_onConnected(DeviceSettings deviceSettings) {
        MyLog.info("");
        callback_onConnectionStateChange(StateDevice.CONNECTED);
        if (callback == null) return;
        callback.onConnected(deviceSettings);
    }


    @Override
    protected void callback_onDisconnected() {
        if (callback == null) return;
        callback.onDisconnected();
    }

    @Override
    protected void callback_onClose() {
        if (callback == null) return;
        callback.onClosed();
    }

    @Override
    protected void callback_onError(Connector_Error error) {
        MyLog.info(error.toString());

        // command_BT_Close re-checks the permission and calls callback_onError with
        // Bluetooth_No_Permission. Skipping the teardown for that error keeps the two methods from
        // calling each other endlessly.
        if (error != Connector_Error.Bluetooth_No_Permission) {
            command_BT_Disconnected();
        }
        if (callback == null) return;
        callback.onError(error);
    }

    @Override
    protected void callback_onMessage(String message) {
        if (callback == null) return;
        callback.onMessage(message);
    }

    @Override
    protected void callback_onConnectionStateChange(StateDevice state) {
        if (callback == null) return;
        callback.onConnectionStateChange(state);
    }

    @Override
    public void setSettings(Connector_Base_Helper base_helper) {
        // The helper supplies the user profile read by setAge_Height and setWeight_Male. A new
        // helper only affects frames built afterwards.
        connector_base_helper = base_helper;
    }


    /**
     * Starts the protocol after notifications are enabled. Clearing the queue drops frames left
     * from an earlier session, and setUnit plus setProgressMaxLevel open the init chain that
     * command_BT_ReadURAT continues from the 0xB4 reply.
     */
    private void command_BT_Connected() {
        MyLog.info("");
        callback_onMessage(context.getString(R.string.message_fordere_geraeteinfos_an));
        callback_onConnectionStateChange(StateDevice.PROTOCOL_CONNECTING);
        resetTimeOut();

        MyLog.info("Init Kommunikation");
        requestList.clear();
        requestList.add(setUnit());
        requestList.add(setProgressMaxLevel());

        MyLog.info("Starte Kommunikation");
        startUpdateRequestList();

    }

    /**
     * Stops the sport loop before reporting RSSI 0 and onDisconnected. command_BT_Close then stops
     * the queue pump, closes the GATT and reports NONE and onClosed.
     */
    private void command_BT_Disconnected() {
        MyLog.info("");
        stopSportDataRefresh();
        resetTimeOut();
        callback_onRSSI(0);
        callback_onDisconnected();
        command_BT_Close();
    }




    /**
     * Bluetooth Trennen
     */
    private void command_BT_Close() {
        // Both Handler loops and the resume timer are stopped before the permission check, so they
        // end even when the GATT cannot be closed.
        MyLog.info("");
        clearConnectCallbacks();
        resetTimeOutRestart();

        if (Utils.checkAndroid12BluetoothPermission(context)) {
            MyLog.error("No Bluetooth permission");
            callback_onError(Connector_Error.Bluetooth_No_Permission);
            return;
        }

        if (mBluetoothGatt != null) {
            MyLog.warn("mBluetoothGatt closed");
            mBluetoothGatt.close();
            mBluetoothGatt = null;
        }

        // Forgets the device identity and the settings so that the next connection starts from
        // scratch.
        mBluetooth_Connected_DeviceAddress = null;
        mBluetooth_Connected_DeviceName = null;
        mBluetoothInfo = null;
        deviceSettings = null;
        callback_onRSSI(0);
        callback_onConnectionStateChange(StateDevice.NONE);
        callback_onClose();
    }

    /**
     * Empfangenen Daten zum Protollparser weiterleiten
     *
     * @param data empfangene Daten der Gegenstation
     */
    private synchronized void command_BT_ReadURAT(byte[] data) {
        MyLog.info("Analyse - bArr[1]=" + String.format("%02X ", data[1]) + " Länge=" + data.length + " " + "(" + ByteUtiles.byteArraytoHexString(data) + ")");

        if (requestList != null) {
            for (int i = 0; i < requestList.size(); i++) {
                MyLog.info("requestList[" + i + "]: Data: " + ByteUtiles.byteArraytoHexString(requestList.get(i).getData()));
            }
        }

        // Any notification counts as sign of life and restarts the base-class timeout.
        resetTimeOut();

        // Dispatch on the first byte. During init each reply queues the next request: 0xB4 queues
        // getState, 0xC3 getUnit, 0xD2 the two user frames and getHeight, 0xE1 getWeight, 0xE2
        // getAge, and 0xE3 finishes. Bytes 0x1E to 0x78 carry live workout values.
        switch (data[0]) {
            // These two replies are only logged and queue nothing.
            case (byte) 0x87:
                MyLog.info("Fett Check");
                break;
            case (byte) 0x96:
                MyLog.info("Fett Check");
                break;
            case (byte) 0xA5:
                MyLog.info("Error");
                // The flag is passed in every later SportData report.
                error = 1;
                break;
            case (byte) 0xB4:
                progress_mode = ByteUtiles.byteToint(data[1]);
                maxLevel = ByteUtiles.byteToint(data[2]);
                MyLog.info("progress_mode " + progress_mode + " maxLevel " + maxLevel);

                // Equal counters mean a normal init, which continues with getState. Different
                // counters mean setWeiterStartSport is resuming, so the workout is restarted at
                // the stored level instead of running the rest of the init chain.
                if (weiterStartCounterAktiv == weiterStartCounterNeu) {
                    if (!contains(requestList,  getState())) {
                        MyLog.info("Add getState");
                        requestList.add(getState());
                    }
                } else {
                    MyLog.info("Weiterstart start");
                    // startWorkout sets playMode to 1. levelWorkout re-sends the current level
                    // field, which setWeiterStartSport also copied into saveLevel.
                    requestList.add(startWorkout());
                    requestList.add(levelWorkout(level));

                    if (!contains(requestList, startStatusUpdate())) {
                        MyLog.info("Add startStatusUpdate");
                        requestList.add(startStatusUpdate());
                    }
                }
                break;
            case (byte) 0xC3:
                state = ByteUtiles.byteToint(data[1]);
                MyLog.info("state " + state);
                if (!contains(requestList, getUnit())) {
                    MyLog.info("Add getUnit");
                    requestList.add(getUnit());
                }
                break;
            case (byte) 0xD2:
                // The flag is inverted: a byte of 1 gives unit 0, and any other value gives unit
                // 1.
                unit = data[1] == 1 ? 0 : 1;
                male = data[2] == 1;
                MyLog.info("unit " + unit + " male " + male);
                // The user's age, height and weight are written before they are read back, so the
                // 0xE1 to 0xE3 replies reflect the uploaded profile.
                if (!contains(requestList, setAge_Height())) {
                    MyLog.info("Add setAge_Height");
                    requestList.add(setAge_Height());
                }
                if (!contains(requestList, setWeight_Male())) {
                    MyLog.info("Add setWeight_Male");
                    requestList.add(setWeight_Male());
                }
                if (!contains(requestList, getHeight())) {
                    MyLog.info("Add getHeight");
                    requestList.add(getHeight());
                }
                break;
            case (byte) 0xE1:
                height = data[1];
                MyLog.info("height " + height);
                if (!contains(requestList, getWeight())) {
                    MyLog.info("Add getWeight");
                    requestList.add(getWeight());
                }
                break;
            case (byte) 0xE2:
                weight = data[1];
                MyLog.info("weight " + weight);
                if (!contains(requestList, getAge())) {
                    MyLog.info("Add getAge");
                    requestList.add(getAge());
                }
                break;
            case (byte) 0xE3:
                age = data[1];
                MyLog.info("age " + age);
                MyLog.info("Init Fertig");

                // Zeroes the live values so that the first SportData after connecting shows no
                // leftover figures from a previous session.
                timeMinute = 0;
                timeSecond = 0;
                speed = 0;
                distance = 0;
                calory = 0;
                watt = 0;
                rpm = 0;
                hrc = 0;

                // deviceSettings takes its level range from the maxLevel of the 0xB4 reply. The
                // other arguments are fixed.
                deviceSettings = new DeviceSettings(mBluetooth_Connected_DeviceName, mBluetooth_Connected_DeviceAddress, 1, maxLevel, 0, 0, 2000, (byte) 1, (byte) 1, (byte) 0);

                callback_onMessage(context.getString(R.string.message_alle_geraetedaten_erhalten));
                callback_onConnected(deviceSettings);
                MyLog.info("Connected");

                // Calling levelWorkout(1) for the contains check already sets level to 1, so
                // maxLevel here is overwritten at once.
                level = maxLevel;

                if (!contains(requestList, startStatusUpdate())) {
                    MyLog.info("Add startStatusUpdate");
                    requestList.add(startStatusUpdate());
                }
                if (!contains(requestList,  levelWorkout(1))) {
                    MyLog.info("Add levelWorkout(1)");
                    requestList.add(levelWorkout(1));
                }

                // Only a completed init chain starts the 500 ms SportData reports.
                startSportDataRefresh();

                break;
            case (byte) 0x1E:
                // Big-endian 16-bit value: bytes 0x01 and 0x2C give 256 + 44 = 300, which
                // send_SportData_Update reports as 3.0.
                speed = ByteUtiles.byteToint(data[1]) * 256 + ByteUtiles.byteToint(data[2]);
                MyLog.info("Speed" + speed);
                break;
            case (byte) 0x2D:
                rpm = ByteUtiles.byteToint(data[1]) * 256 + ByteUtiles.byteToint(data[2]);
                MyLog.info("rpm " + rpm);
                break;
            case (byte) 0x3C:
                // Minutes and seconds are taken from the frame as they are and reported unchanged.
                timeMinute = data[1];
                timeSecond = data[2];
                MyLog.info("timeMinute " + timeMinute + " timeSecond " + timeSecond);
                break;
            case (byte) 0x4B:
                distance = ByteUtiles.byteToint(data[1]) * 256 + ByteUtiles.byteToint(data[2]);
                MyLog.info("distance " + distance);
                break;
            case (byte) 0x5A:
                calory = ByteUtiles.byteToint(data[1]) * 256 + ByteUtiles.byteToint(data[2]);
                MyLog.info("calory " + calory);
                break;
            case (byte) 0x69:
                watt = ByteUtiles.byteToint(data[1]) * 256 + ByteUtiles.byteToint(data[2]);
                MyLog.info("watt " + watt);
                break;
            case (byte) 0x78:
                hrc = ByteUtiles.byteToint(data[1]);
                MyLog.info("hrc " + hrc);
                break;
            // An unknown first byte drops every queued frame and restarts the init chain from
            // setUnit and setProgressMaxLevel.
            default:
                MyLog.error("Unbekanntes Kommando");
                requestList.clear();
                requestList.add(setUnit());
                requestList.add(setProgressMaxLevel());
                break;
        }
    }


    /**
     * Bluetooth Daten an BT senden
     */
    private class UpdateRequestList implements Runnable {

        final Connector_Crosstrainer_Mepanel outerClass;

        UpdateRequestList(Connector_Crosstrainer_Mepanel outerClass) {
            this.outerClass = outerClass;
        }

        /**
         * Each tick does four steps: it drops a finished head, drops a head that has failed too
         * often, sends the head, and reposts itself. It holds the outer monitor so that
         * command_BT_ReadURAT cannot change the queue in the middle of a tick.
         */
        @Override
        public void run() {
          synchronized (outerClass) {
            if (outerClass.removeUpdateRequestList_Handler) {
                MyLog.warn("Wird aber nicht mehr ausgeführt");
            } else {

                if (outerClass.requestList.size() > 0) {
                    MyLog.info("requestList SendCh=" + requestList.get(0).isSendCharacteristic() + " ReadCh=" + requestList.get(0).isReadCharacteristic() + " Awnsered=" + requestList.get(0).isAwnsered() + " Data: " + ByteUtiles.byteArraytoHexString(requestList.get(0).getData()));
                }

                // A written frame is removed on the tick after writeCharacteristic accepted it,
                // without waiting for a reply. A read frame stays until
                // btGattCallback_onCharacteristicRead marks it answered.
                if (outerClass.requestList.size() > 0) {
                    if (outerClass.requestList.get(0).isReaded() && outerClass.requestList.get(0).isAwnsered()) {
                        try {
                            MyLog.info("Awnserd Read request remove(0)");
                            MyLog.info("Lese von "+outerClass.requestList.get(0).getReadCharacteristic().getUuid().toString()+" Data: "+ByteUtiles.byteArraytoHexString(requestList.get(0).getData()));
                            outerClass.requestList.remove(0);

                        } catch (Exception e) {
                            MyLog.warn(e.getMessage());
                        }
                    } else if (outerClass.requestList.get(0).isSended()) {
                        try {
                            MyLog.info("Send request remove(0)"+ByteUtiles.byteArraytoHexString(outerClass.requestList.get(0).getData()));
                            outerClass.requestList.remove(0);

                        } catch (Exception e) {
                            MyLog.warn(e.getMessage());
                        }
                    }
                }

                // Retry limits. A write head whose writeCharacteristic keeps failing reaches
                // sendCount 20 after 20 ticks (about 4 s at 200 ms) and is dropped on the 21st
                // with an error. A head without a send characteristic is dropped at count 5 with
                // no error.
                if (outerClass.requestList.size() > 0) {
                    if (outerClass.requestList.get(0).getSendCharacteristic() != null) {
                        if (outerClass.requestList.get(0).getSendCount() >= 20) {
                            MyLog.error("SendCharacteristic SendCount >= 20 requestList.remove(0) " + ByteUtiles.byteArraytoHexString(outerClass.requestList.get(0).getData()));

                            try {
                                outerClass.requestList.remove(0);
                                outerClass.callback_onError(Connector_Error.BluetoothGatt_Tx_Charateristic_Write_Error);
                                // Returns without reposting. callback_onError has already torn
                                // down the connection and stopped the pump.
                                return;

                            } catch (Exception e) {
                                MyLog.warn(e.getMessage());
                            }
                        }
                    } else if (outerClass.requestList.get(0).getSendCount() >= 5) {
                        MyLog.error("ReadCharacteristic SendCount >= 5 requestList.remove(0) " + ByteUtiles.byteArraytoHexString(outerClass.requestList.get(0).getData()));
                        try {
                            outerClass.requestList.remove(0);
                        } catch (Exception e) {
                            MyLog.warn(e.getMessage());
                        }
                    }
                }

                boolean pause = false;

                // sendCount grows by one per attempt. setSended stores whether the stack accepted
                // the write, and only an accepted write sets pause.
                if (outerClass.requestList.size() > 0) {
                    if (outerClass.requestList.get(0).getSendCharacteristic() != null) {
                        if (!outerClass.requestList.get(0).isSended()) {
                            try {
                                outerClass.requestList.get(0).setSendCount(outerClass.requestList.get(0).getSendCount() + 1);
                                boolean send = outerClass.command_send_to_BT_Device(outerClass.requestList.get(0).getSendCharacteristic(), outerClass.requestList.get(0).getData());
                                pause = send;
                                outerClass.requestList.get(0).setSended(send);
                            } catch (Exception e) {
                                MyLog.warn(e.getMessage());
                            }
                        } else {
                            outerClass.requestList.get(0).setSendCount(outerClass.requestList.get(0).getSendCount() + 1);
                            MyLog.warn("Erhoehe Sendecount=" + outerClass.requestList.get(0).getSendCount());
                        }
                    } else if (outerClass.requestList.get(0).getReadCharacteristic() != null) {
                        if (!outerClass.requestList.get(0).isReaded()) {
                            MyLog.info("Read from BT: " + outerClass.requestList.get(0).getReadCharacteristic().getUuid().toString());
                            try {
                                outerClass.requestList.get(0).setSendCount(outerClass.requestList.get(0).getReadCount() + 1);
                                boolean readOK = outerClass.command_read_to_BT_Device(outerClass.requestList.get(0).getReadCharacteristic());
                                pause = readOK;
                                outerClass.requestList.get(0).setReaded(readOK);
                                if (!readOK) {
                                    outerClass.requestList.get(0).setSendCount(outerClass.requestList.get(0).getSendCount() + 1);
                                    MyLog.warn("Erhoehe Sendecount=" + outerClass.requestList.get(0).getSendCount());

                                    if (outerClass.requestList.get(0).getSendCount() >= 5) {
                                        MyLog.warn("ReadCharacteristic Not SendCout >= 5 -> remove(0)");
                                        outerClass.requestList.remove(0);
                                    }
                                } else {
                                    outerClass.requestList.get(0).setSendCount(0);
                                }
                            } catch (Exception e) {
                                MyLog.warn(e.getMessage());
                            }
                        } else {
                            outerClass.requestList.get(0).setSendCount(outerClass.requestList.get(0).getSendCount() + 1);
                            MyLog.warn("Erhoehe Sendecount=" + outerClass.requestList.get(0).getSendCount());
                        }
                    }
                }

                // Nach erfolgreichem Schreiben länger warten
                if (pause && outerClass.requestList.get(0).getReadCharacteristic() == null) {
                    outerClass.mUpdateRequestList_Handler.postDelayed(
                            outerClass.mUpdateRequestList_Runnable, 500);
                } else {

                    outerClass.mUpdateRequestList_Handler.postDelayed(
                            outerClass.mUpdateRequestList_Runnable, 200);
                }
            }
          }
        }
    }

    /**
     * Builds one SportData snapshot from the stored values and passes it to the callback. During a
     * resume it also decides when the resume is finished.
     */
    private void send_SportData_Update(int HRC, int hint) {
        int playMode = this.playMode;

        // While a resume is pending the report always shows playMode 1, so the app treats the
        // workout as running while the console restarts.
        if (weiterStartCounterAktiv != weiterStartCounterNeu) {
            playMode = 1;
            MyLog.info("playMode ist: " + this.playMode + "->" + playMode);
        }

        // Scaling of the raw values: distance is multiplied by 100, calories and watts are divided
        // by 10 with integer division, and speed is divided by 100 as a float. For example, a raw
        // calory value of 125 is reported as 12.
        SportData sportData = new SportData(System.currentTimeMillis(), timeMinute, timeSecond, distance*100, calory/10, watt/10, hrc, 0, ((float)speed)/100.0f, 0.0f, level, rpm, 0, playMode, SportDataTyp.Sport, error, 0);
        sportData.setHint(hint);

        if (weiterStartCounterAktiv != weiterStartCounterNeu) {
            MyLog.info("Weiterstart aktiv");
            sportData.setHint(SportData.HINT_WEITERSTART);
            // A total time under 5 s means the console has restarted its counters. If playMode is
            // already non-zero, the resume is complete.
            if (sportData.getAllTimeInSecond() < 5) {
                if (this.playMode != 0) {
                    MyLog.info("Weiterstart beended");
                    weiterStartCounterAktiv = weiterStartCounterNeu;
                    resetTimeOutRestart();

                } else {
                    // Otherwise the workout is restarted at saveLevel. Calling startWorkout() for
                    // the contains check already sets playMode to 1, so a later tick that is still
                    // under 5 s takes the branch above and ends the resume.
                    MyLog.info("Weiterstart reset erfolgt -> Start + SetLevel: " + saveLevel);
                    if (!contains(requestList, startWorkout())) {
                        MyLog.info("Add startWorkout");
                        requestList.add(startWorkout());
                        requestList.add(levelWorkout(saveLevel));
                    }
                }
            }
        }

        // Carries the current resume counter, so the app can tell which resume this report belongs
        // to.
        sportData.setWeiterStartCounter(weiterStartCounterAktiv);

        if (callback == null) return;
        callback.onSportData(sportData);
    }

    /**
     * Treats frames as duplicates when their bytes are equal, whatever the object identity. The
     * head that is currently being sent still counts, so a repeated request is dropped until the
     * head is removed.
     */
    private boolean contains(List<BluetoothDataModel> liste, BluetoothDataModel neuBluetoothDataModel) {
        if (liste == null || liste.size() == 0)  return false;

        for (int i = 0; i < liste.size(); i++) {
            if (Arrays.equals(liste.get(i).getData(), neuBluetoothDataModel.getData())) return true;
        }

        return false;
    }

    /**
     * Bluetooth Daten an BT senden
     *
     * @param characteristic BluetoothGattCharacteristic
     * @param data           byte[]
     */
    private boolean command_send_to_BT_Device(BluetoothGattCharacteristic characteristic, byte[] data) {

        // Each failed precondition also raises an error through callback_onError, which for every
        // error except a missing permission tears the link down.
        if (mBluetoothGatt == null) {
            MyLog.error("mBluetoothGatt null");
            callback_onError(Connector_Error.BluetoothAdapter_Null);
            return false;
        }

        if (Utils.checkAndroid12BluetoothPermission(context)) {
            MyLog.error("No Bluetooth permission");
            callback_onError(Connector_Error.Bluetooth_No_Permission);
            return false;
        }

        if (characteristic == null) {
            MyLog.error("Charateristic not found! ");
            callback_onError(Connector_Error.BluetoothGatt_Tx_Charateristic_Not_Found);
            return false;
        }

        MyLog.info("Send to " + characteristic.getUuid().toString() + ":" + ByteUtiles.byteArraytoHexString(data));

        characteristic.setValue(data);
        // WRITE_TYPE_DEFAULT asks for a write with response. writeCharacteristic returning true
        // only means the stack started the write; the confirmation arrives in
        // btGattCallback_onCharacteristicWrite.
        characteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);

        boolean result = mBluetoothGatt.writeCharacteristic(characteristic);

        if (!result) {
            MyLog.debug("Tx charateristic writeCharacteristic TXchar error");
        }

        return result;
    }

    /**
     * Enables notifications locally and then writes the CCC descriptor. The outcome of that write
     * arrives in btGattCallback_onDescriptorWrite, which starts the protocol.
     */
    private boolean setCharacteristicNotification() {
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

        BluetoothGattService _mTxService = mBluetoothGatt.getService(SERIAL_PORT);
        if (_mTxService == null) {
            MyLog.error("Service not found!");
            callback_onError(Connector_Error.BluetoothGatt_Service_Not_Found);
            return false;
        }

        BluetoothGattCharacteristic mTXC = _mTxService.getCharacteristic(CHARACTERISTIC_SERIAL_PORT_CLIENT_NOTIFY_FROM_SERVER);
        if (mTXC == null) {
            MyLog.error("Rx charateristic not found!");
            callback_onError(Connector_Error.BluetoothGatt_Rx_Charateristic_Not_Found);
            return false;
        }

        boolean setCharacteristicNotification = mBluetoothGatt.setCharacteristicNotification(mTXC, true);
        MyLog.info("setCharacteristicNotification=" + setCharacteristicNotification);

        BluetoothGattDescriptor descriptor = mTXC.getDescriptor(CLIENT_CHARACTERISTIC_CONFIG_SET_NOTIFY);
        descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);

        boolean writeDescriptor = mBluetoothGatt.writeDescriptor(descriptor);
        MyLog.info("writeDescriptor=" + writeDescriptor);

        return true;
    }

    /**
     * Unlike command_send_to_BT_Device, a missing GATT or characteristic only logs and returns
     * false, without raising an error.
     */
    private boolean command_read_to_BT_Device(BluetoothGattCharacteristic characteristic) {
        if (mBluetoothGatt == null) {
            MyLog.error("mBluetoothGatt null");
            return false;
        }

        if (Utils.checkAndroid12BluetoothPermission(context)) {
            MyLog.error("No Bluetooth permission");
            callback_onError(Connector_Error.Bluetooth_No_Permission);
            return false;
        }

        if (characteristic == null) {
            MyLog.error("Charateristic not found!");
            return false;
        }


        MyLog.info("Read from " + characteristic.getUuid().toString());
        boolean retur = mBluetoothGatt.readCharacteristic(characteristic);
        if (!retur) {
            MyLog.debug("charateristic notifyCharacteristic error");
        }
        return retur;
    }


    /**
     * Only queues the start frame. startWorkout sets playMode to 1 at once, even when the frame is
     * a duplicate and is not added.
     */
    @Override
    public void setStartSport() {
        MyLog.info("");
        if (!contains(requestList, startWorkout())) {
            MyLog.info("Add startWorkout");
            requestList.add(startWorkout());
        }
    }

    /**
     * Pauses while playMode is 1. In any other state it queues setUnit, and building that frame
     * resets playMode to 0 when no resume is pending.
     */
    @Override
    public void setPauseSport() {
        MyLog.info("");
        if (playMode == 1) {
            if (!contains(requestList, pauseWorkout())) {
                MyLog.info("Add pauseWorkout");
                requestList.add(pauseWorkout());
            }
        } else {
            if (!contains(requestList, setUnit())) {
                MyLog.info("Add setUnit");
                requestList.add(setUnit());
            }
        }
    }

    /**
     * Begins a resume. A new counter makes the counters differ, the current level is kept, and a 5
     * s timeout is armed. Then setUnit and setProgressMaxLevel are queued, so that the 0xB4 reply
     * restarts the workout.
     */
    @Override
    public void setWeiterStartSport(int counterInkementieren) {
        MyLog.info("WeiterStart beginnt Counter: "+counterInkementieren+" akt. Level: "+level);

        weiterStartCounterNeu = counterInkementieren;
        saveLevel = level;
        startTimeOutRestart();

        if (!contains(requestList, setUnit())) {
            MyLog.info("Add setUnit");
            requestList.add(setUnit());
        }

        if (!contains(requestList, setProgressMaxLevel())) {
            MyLog.info("Add setProgressMaxLevel");
            requestList.add(setProgressMaxLevel());
        }
    }

    /**
     * Resets through setUnit, which also sets playMode to 0 when no resume is pending.
     */
    @Override
    public void setResetSport() {
        MyLog.info("");
        if (!contains(requestList, setUnit())) {
            MyLog.info("Add setUnit");
            requestList.add(setUnit());
        }
    }

    /**
     * Only logs and queues no frame.
     */
    @Override
    public void setUseWatt(boolean useWatt) {
        MyLog.info("");
    }

    @Override
    public void setWatt(float wattValue) {
        MyLog.info("");
    }

    /**
     * The float is truncated to int, so 7.9 becomes level 7. The contains call already stores the
     * new level in the level field, even when an identical frame is still queued.
     */
    @Override
    public void setLevel(float levelValue) {
        MyLog.info("");
        if (!contains(requestList,  levelWorkout((int) levelValue))) {
            MyLog.info("Add levelWorkout=" + levelValue);
            requestList.add(levelWorkout((int) levelValue));
        }
    }


    @Override
    public void setIncline(float inclineValue) {
        MyLog.info("");
    }

    /**
     * Incline is ignored; only the level is applied.
     */
    @Override
    public void setLevelIncline(float levelValue, float inclineValue) {
        MyLog.info("");
        setLevel(levelValue);
    }

    /**
     * Closes the GATT and stops all loops before the base class cleans up.
     */
    @Override
    public void destroy() {
        MyLog.info("");
        command_BT_Close();
        super.onDestroy();
    }

    /**
     * Besides building the frame, it sets playMode to 0 whenever no resume is pending, including
     * calls made only for a contains check.
     */
    private BluetoothDataModel setUnit() {
        MyLog.info("");
        if (weiterStartCounterAktiv == weiterStartCounterNeu) playMode = 0;
        byte CID = (byte) 0x44; // SetUnit
        byte DATA = 0;
        byte[] bArr = new byte[4];
        bArr[0] = (byte) 0x1E;
        bArr[1] = CID;
        bArr[2] = DATA;
        bArr[3] = getCheckNum(CID, DATA);
        BluetoothDataModel ret = new BluetoothDataModel(bArr, writeCharacteristic);
        ret.setNoAwnser(true);
        return ret;
    }

    /**
     * Without a user or birthday it uses the default age 26 and height 161.
     */
    private BluetoothDataModel setAge_Height() {
        MyLog.info("");
        int age = 26;
        int hight = 161;

        if (connector_base_helper != null) {
            if (connector_base_helper.getUser() != null) {
                if (connector_base_helper.getUser().getBirthday() != null) {
                    // The age is the difference between calendar years only, ignoring month and
                    // day.
                    age = LocalDateTime.now().getYear() - connector_base_helper.getUser().getBirthday().getYear();
                    connector_base_helper.getUser().getSex();
                    connector_base_helper.getUser().getWeight();
                    hight = connector_base_helper.getUser().getHeight();
                }
            }
        }

        byte CID = (byte) 0x69; // SetUser_age_height

        // Unlike the 0x1E command frames, this frame starts with the CID itself, and its checksum
        // covers only bytes 1 and 2.
        byte[] bArr = new byte[4];
        bArr[0] = CID;
        bArr[1] = ByteUtiles.intToByte(age);
        bArr[2] = ByteUtiles.intToByte(hight);
        bArr[3] = getCheckNum(bArr[1], bArr[2]);

        BluetoothDataModel ret = new BluetoothDataModel(bArr, writeCharacteristic);
        ret.setNoAwnser(true);
        return ret;
    }

    /**
     * Packs weight and sex into two bytes. Bit 7 of byte 1 is always set, bit 6 is set when
     * getSex() returns 1, and the low four bits hold weight bits 8 to 11.
     */
    private BluetoothDataModel setWeight_Male() {
        MyLog.info("");
        int age = 26;
        int female = 1;
        int weight = 51;
        int hight = 161;

        if (connector_base_helper != null) {
            if (connector_base_helper.getUser() != null) {
                if (connector_base_helper.getUser().getBirthday() != null) {
                    age = LocalDateTime.now().getYear() - connector_base_helper.getUser().getBirthday().getYear();
                    female = connector_base_helper.getUser().getSex();
                    weight = (int) connector_base_helper.getUser().getWeight();
                    hight = connector_base_helper.getUser().getHeight();
                }
            }
        }

        byte CID = (byte) 0x69; // SetUser_weight_male
        // Example: weight 51 with sex 1 gives val 64, byte 1 = 192, byte 2 = 51 and checksum (192
        // + 51) & 255 = 243. Weight 300 gives the high part 1 and byte 2 = 44.
        int val = (weight >> 8) & 15; // 15 -> 00001111
        if (female == 1) { // also male
            val |= 64; // 64 -> 01000000
        }

        byte[] bArr = new byte[4];
        bArr[0] = CID;
        bArr[1] = (byte) (val | 128);
        bArr[2] = (byte) (weight & 255);
        bArr[3] = getCheckNum(bArr[1], bArr[2]);

        BluetoothDataModel ret = new BluetoothDataModel(bArr, writeCharacteristic);
        ret.setNoAwnser(true);
        return ret;
    }

    /**
     * Same layout as the other command frames: 0x1E, the CID, a zero data byte and the checksum of
     * CID and data. For SetProgramMaxLevel this is 0x1E, 0x55, 0x00, 0x55.
     */
    private BluetoothDataModel setProgressMaxLevel() {
        MyLog.info("");
        byte CID = (byte) 0x55; // SetProgramMaxLevel
        byte DATA = 0;
        byte[] bArr = new byte[4];
        bArr[0] = (byte) 0x1E;
        bArr[1] = CID;
        bArr[2] = DATA;
        bArr[3] = getCheckNum(CID, DATA);
        return new BluetoothDataModel(bArr, writeCharacteristic);
    }

    /**
     * Queued after the 0xB4 reply during a normal init. command_BT_ReadURAT answers its 0xC3 reply
     * with getUnit.
     */
    private BluetoothDataModel getState() {
        MyLog.info("");
        byte CID = (byte) 0x66; // GetStatus
        byte DATA = 0;
        byte[] bArr = new byte[4];
        bArr[0] = (byte) 0x1E;
        bArr[1] = CID;
        bArr[2] = DATA;
        bArr[3] = getCheckNum(CID, DATA);
        return new BluetoothDataModel(bArr, writeCharacteristic);
    }

    /**
     * Its 0xD2 reply sets unit and male and queues the user upload plus getHeight.
     */
    private BluetoothDataModel getUnit() {
        MyLog.info("");
        byte CID = (byte) 0x77; // GetUnit
        byte DATA = 0;
        byte[] bArr = new byte[4];
        bArr[0] = (byte) 0x1E;
        bArr[1] = CID;
        bArr[2] = DATA;
        bArr[3] = getCheckNum(CID, DATA);
        return new BluetoothDataModel(bArr, writeCharacteristic);
    }

    private BluetoothDataModel getHeight() {
        MyLog.info("");
        byte CID = (byte) 0x88; // GetHeight
        byte DATA = 0;
        byte[] bArr = new byte[4];
        bArr[0] = (byte) 0x1E;
        bArr[1] = CID;
        bArr[2] = DATA;
        bArr[3] = getCheckNum(CID, DATA);
        return new BluetoothDataModel(bArr, writeCharacteristic);
    }

    private BluetoothDataModel getWeight() {
        MyLog.info("");
        byte CID = (byte) 0x99; // GetWeight
        byte DATA = 0;
        byte[] bArr = new byte[4];
        bArr[0] = (byte) 0x1E;
        bArr[1] = CID;
        bArr[2] = DATA;
        bArr[3] = getCheckNum(CID, DATA);
        return new BluetoothDataModel(bArr, writeCharacteristic);
    }

    private BluetoothDataModel getAge() {
        MyLog.info("");
        byte CID = (byte) 0xAA; // GetAge
        byte DATA = 0;
        byte[] bArr = new byte[4];
        bArr[0] = (byte) 0x1E;
        bArr[1] = CID;
        bArr[2] = DATA;
        bArr[3] = getCheckNum(CID, DATA);
        return new BluetoothDataModel(bArr, writeCharacteristic);
    }


    /**
     * Queued at the end of init and on resume. It leads to the live value frames 0x1E to 0x78 that
     * command_BT_ReadURAT parses.
     */
    private BluetoothDataModel startStatusUpdate() {
        MyLog.info("");
        byte CID = (byte) 0x33; // StartStatusUpdate
        byte DATA = 0;
        byte[] bArr = new byte[4];
        bArr[0] = (byte) 0x1E;
        bArr[1] = CID;
        bArr[2] = DATA;
        bArr[3] = getCheckNum(CID, DATA);
        return new BluetoothDataModel(bArr, writeCharacteristic);
    }

    /**
     * Sets playMode to 1 at every call, including calls made only to test contains.
     */
    private BluetoothDataModel startWorkout() {
        MyLog.info("");
        playMode = 1;
        byte CID = (byte) 0x11; // StartWorkout
        byte DATA = 0;

        byte[] bArr = new byte[4];
        bArr[0] = (byte) 0x1E;
        bArr[1] = CID;
        bArr[2] = DATA;
        bArr[3] = getCheckNum(CID, DATA);
        BluetoothDataModel ret = new BluetoothDataModel(bArr, writeCharacteristic);
        ret.setNoAwnser(true);

        return ret;
    }

    /**
     * Same frame layout with CID 0x22. It sets playMode to 0.
     */
    private BluetoothDataModel stopWorkout() {
        MyLog.info("");
        playMode = 0;
        byte CID = (byte) 0x22; // StopWorkout
        byte DATA = 0;
        byte[] bArr = new byte[4];
        bArr[0] = (byte) 0x1E;
        bArr[1] = CID;
        bArr[2] = DATA;
        bArr[3] = getCheckNum(CID, DATA);
        BluetoothDataModel ret = new BluetoothDataModel(bArr, writeCharacteristic);
        ret.setNoAwnser(true);
        return ret;
    }

    /**
     * Sends the same 0x22 frame as stopWorkout; the only difference is that playMode becomes 2, so
     * the app sees a pause rather than a stop.
     */
    private BluetoothDataModel pauseWorkout() {
        MyLog.info("");
        playMode = 2;
        byte CID = (byte) 0x22; // StopWorkout
        byte DATA = 0;
        byte[] bArr = new byte[4];
        bArr[0] = (byte) 0x1E;
        bArr[1] = CID;
        bArr[2] = DATA;
        bArr[3] = getCheckNum(CID, DATA);
        BluetoothDataModel ret = new BluetoothDataModel(bArr, writeCharacteristic);
        ret.setNoAwnser(true);
        return ret;

    }

    /**
     * Stores the level in the level field before building the frame. Example: level 5 gives 0x2D,
     * 0x01, 0x05, 0x06, with the checksum taken over bytes 1 and 2.
     */
    private BluetoothDataModel levelWorkout(int level) {
        MyLog.info(" Level = " + level);
        this.level = level;
        byte CID = 0x2D; // ChangeLevel

        byte[] bArr = new byte[4];
        bArr[0] = CID;
        bArr[1] = 1;
        bArr[2] = ByteUtiles.intToByte(level);
        bArr[3] = getCheckNum(bArr[1], bArr[2]);
        BluetoothDataModel ret = new BluetoothDataModel(bArr, writeCharacteristic);
        ret.setNoAwnser(true);
        return ret;
    }

    /**
     * Timeout Restart löschen
     */
    private void resetTimeOutRestart() {
        // cancel stops the pending task, and purge releases it from the Timer queue. Clearing the
        // field lets startTimeOutRestart create a new timer.
        if (mTimeoutRestart != null) {
            MyLog.info("Weiterstar: Clear");
            mTimeoutRestart.cancel();
            mTimeoutRestart.purge();
            mTimeoutRestart = null;
        }
    }

    /**
     * Timeout Restart starten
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
     * Prüfsumme: Summe beider Bytes, auf ein Byte gekürzt
     *
     * @return byte
     */
    private byte getCheckNum(byte b, byte b1) {
        // Both bytes are masked to 0 to 255 before adding, and the cast keeps the low 8 bits. For
        // example, 0x2D + 0x01 = 0x2E, and 192 + 51 = 243, which stays as 0xF3.
        return (byte) ((b & 255) + (b1 & 255) );
    }

    private class UpdateSportData implements Runnable {

        final Connector_Crosstrainer_Mepanel outerClass;

        UpdateSportData(Connector_Crosstrainer_Mepanel outerClass) {
            this.outerClass = outerClass;
        }

        /**
         * Sends one snapshot, then reposts itself after 500 ms, so the reports continue until
         * stopSportDataRefresh sets the flag.
         */
        @Override
        public void run() {
            if (outerClass.removeUpdateSportData_Handler) {
                // Damit nicht was altes ausgeführt wird.
                MyLog.warn("Wird aber nicht mehr ausgeführt");
            } else {
                // Ausführen
                outerClass.send_SportData_Update(0, 0);
                outerClass.mUpdateSportData_Handler.postDelayed(
                        outerClass.mUpdateSportData_Runnable, 500);
            }
        }
    }

    /**
     * Bluetooth Daten Poll starten
     */
    private void startUpdateRequestList() {
        // The flag must be cleared before posting, otherwise the first run would see the old stop
        // flag and not repost.
        removeUpdateRequestList_Handler = false;
        mUpdateRequestList_Handler.post(mUpdateRequestList_Runnable);
    }

    /**
     * Stops any running loop first so that only one chain of posts exists, then starts a new one
     * after 100 ms.
     */
    private void startSportDataRefresh() {
        MyLog.info("");
        stopSportDataRefresh();
        removeUpdateSportData_Handler = false;
        mUpdateSportData_Handler.postDelayed(
                mUpdateSportData_Runnable, 100);
    }

    /**
     * The flag is set before removeCallbacks, so a run that is already executing does not post
     * again.
     */
    private void stopSportDataRefresh() {
        MyLog.info("");
        removeUpdateSportData_Handler = true;
        try {
            mUpdateSportData_Handler.removeCallbacks(mUpdateSportData_Runnable);
        } catch (Exception ex) {
            MyLog.error(ex.getLocalizedMessage());
        }
    }

    /**
     * Alle Poll Funktionen beenden
     */
    private void clearConnectCallbacks() {
        MyLog.info("");
        stopSportDataRefresh();

        removeUpdateRequestList_Handler = true;
        try {
            mUpdateRequestList_Handler.removeCallbacks(mUpdateRequestList_Runnable);
        } catch (Exception ex) {
            MyLog.error(ex.getLocalizedMessage());
        }
    }

}
