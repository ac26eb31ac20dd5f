/*
 * Drives an exercise bike over a BLE serial-style GATT service and runs a four-byte frame protocol
 * through a request queue. After the notification descriptor write succeeds, UpdateRequestList
 * sends the head of requestList every 200 or 500 ms. command_BT_ReadURAT parses each notification,
 * and during the handshake each response enqueues the next query. When the final handshake
 * response arrives, UpdateSportData starts publishing the parsed values every 500 ms. Resuming a
 * workout uses two counters and a five-second timer. Teardown runs through command_BT_Disconnected
 * and command_BT_Close, which callback_onError triggers for every error except a missing
 * permission.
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
 * Holds one connection's protocol state, which the GATT callbacks, the two Handler runnables and
 * the restart timer thread all touch. UpdateRequestList.run and command_BT_ReadURAT both lock this
 * instance while they change requestList.
 */
public class Connector_Bike_Mepanel extends Connector_Base {
    /**
     * Delay in milliseconds between setWeiterStartSport arming the timer and the timer forcing
     * weiterStartCounterAktiv to equal weiterStartCounterNeu. This ends resume handling even if
     * the bike never confirmed the restart.
     */
    private final long timeOutRestart = 5000;
    private Timer mTimeoutRestart;
    /**
     * While these two counters differ, a resume is in progress: setUnit keeps playMode, the -76
     * response restarts the workout, and send_SportData_Update reports playMode 1 with the resume
     * hint. They become equal again when send_SportData_Update sees the restart or when the
     * restart timer fires.
     */
    private int weiterStartCounterAktiv = 0;
    private int weiterStartCounterNeu = 0;
    private int state;
    private int unit;
    private boolean male;
    private int weight;
    private int height;
    private int age;
    private int progress_mode;
    /**
     * Filled from the -76 response and passed into DeviceSettings when the age response completes
     * the handshake.
     */
    private int maxLevel;
    private int level;
    /**
     * The live values below are stored raw by the notification cases of command_BT_ReadURAT and
     * are scaled only when send_SportData_Update builds a SportData.
     */
    private int rpm;
    private int hrc;
    private int calory;
    private int timeMinute;
    private int timeSecond;
    private int speed;
    private int watt;
    /**
     * Both are set by findService from the SERIAL_PORT service. Each request builder captures
     * writeCharacteristic at the moment it builds its frame.
     */
    private BluetoothGattCharacteristic writeCharacteristic = null;
    private BluetoothGattCharacteristic notifyCharacteristic = null;
    private final Handler mUpdateSportData_Handler = new Handler();
    /**
     * Both Handler loops re-post themselves. Each run checks its remove flag first, so setting the
     * flag also stops a run that removeCallbacks did not catch.
     */
    private final Runnable mUpdateSportData_Runnable = new UpdateSportData(this);
    private boolean removeUpdateSportData_Handler = false;
    /**
     * Set to 0 by setUnit (outside a resume) and by stopWorkout, to 1 by startWorkout and to 2 by
     * pauseWorkout. These builders change it as soon as they are called, including calls made only
     * to test contains.
     */
    private int playMode = 0;
    private final Handler mUpdateRequestList_Handler = new Handler();
    private final Runnable mUpdateRequestList_Runnable = new UpdateRequestList(this);
    private boolean removeUpdateRequestList_Handler = false;
    /**
     * FIFO of outgoing frames; UpdateRequestList only ever processes the head. Most callers check
     * contains before adding, so an equal frame is normally not queued twice.
     */
    private final List<BluetoothDataModel> requestList = new ArrayList<>();
    private DeviceSettings deviceSettings = null;
    /**
     * Level remembered by setWeiterStartSport and queued again by send_SportData_Update if the
     * bike reports under five seconds while playMode is 0 during a resume.
     */
    private int saveLevel = 0;
   /**
    * Set to 1 by the -91 response and passed into every SportData built after that.
    */
   private int error;
    private int distance;

    /**
     * @param context              der Context
     * @param connector_base_data  mit den Settings
     * @param connector_interface  Callback zur Activity
     */
    public Connector_Bike_Mepanel(Context context, Connector_Base_Helper connector_base_data, Connector_Interface connector_interface) {
        super(context,
                connector_base_data,
                connector_interface
        );

    }

    /**
     * Runs after the notification descriptor write succeeds: it replaces whatever is queued with
     * the two opening frames and starts the queue loop. The handshake then chains through
     * command_BT_ReadURAT: -76 queues getState, -61 queues getUnit, -46 queues the age/height and
     * weight frames plus getHeight, -31 queues getWeight, -30 queues getAge, and -29 finishes.
     */
    private void command_BT_Connected() {
        MyLog.info("");
        callback_onMessage(context.getString(R.string.message_fordere_geraeteinfos_an));
        callback_onConnectionStateChange(StateDevice.PROTOCOL_CONNECTING);
        resetTimeOut();
        MyLog.info ("Init Kommunikation");
        requestList.clear();
        requestList.add(setUnit());
        requestList.add(setProgressMaxLevel());
        MyLog.info ("Starte Kommunikation");
        startUpdateRequestList();
    }

    /**
     * Stops the sport data loop and reports zero RSSI and the disconnection before the final
     * close, so listeners get onDisconnected before onClosed.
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
     * Cancels both Handler loops and the restart timer before anything else, so no frame or
     * snapshot goes out after the GATT is closed.
     */
    private void command_BT_Close() {
        MyLog.info("");
        clearConnectCallbacks();
        resetTimeOutRestart();
        // A true result here means the permission is missing. The method then returns before
        // closing the GATT or clearing the device fields. callback_onError does not disconnect for
        // Bluetooth_No_Permission, so this path cannot re-enter the close.
        if (Utils.checkAndroid12BluetoothPermission(context)) {
            MyLog.error ("No Bluetooth permission");
            callback_onError(Connector_Error.Bluetooth_No_Permission);
            return;
        }
        if (mBluetoothGatt != null) {
            MyLog.warn("mBluetoothGatt closed");
            mBluetoothGatt.close();
            mBluetoothGatt = null;
        }
        mBluetooth_Connected_DeviceAddress = null;
        mBluetooth_Connected_DeviceName = null;
        mBluetoothInfo = null;
        deviceSettings = null;
        callback_onRSSI(0);
        callback_onConnectionStateChange(StateDevice.NONE);
        callback_onClose();

    }


    /**
     * Parses one notification frame; the first byte selects the case. Case labels are signed Java
     * byte values, so first bytes above 0x7F appear negative. The log line reads index 1, so a
     * frame needs at least two bytes, and the two-byte values need three. The method is
     * synchronized on the same lock as UpdateRequestList.run, so adding to the queue here does not
     * interleave with its removals.
     */
    private synchronized void command_BT_ReadURAT(byte[] ReadBuffer) {
        MyLog.info ("Analyse - bArr[1]=" + String.format("%02X ", ReadBuffer[1]) + " Länge="+ReadBuffer.length  + " (" +  ByteUtiles.byteArraytoHexString(ReadBuffer)+")");
        if (requestList!=null)
        for (int i=0;i<requestList.size();i++){
            MyLog.info("requestList[" + i +"]: Data: " + ByteUtiles.byteArraytoHexString(requestList.get(i).getData()));
        }

        resetTimeOut();

        switch (ReadBuffer[0]) {
            case -29:         // Response Age
                // Stored straight from the signed byte, so the range is -128..127. The same
                // applies to weight, height, minutes and seconds.
                age = ReadBuffer[1];
                MyLog.info ("age " + age);
                MyLog.info ("Init Fertig");
                timeMinute = 0;
                timeSecond = 0;
                speed = 0;
                distance = 0;
                calory = 0;
                watt = 0;
                rpm = 0;
                hrc = 0;
                // Speicher DeviceSettings
                deviceSettings = new DeviceSettings(mBluetooth_Connected_DeviceName, mBluetooth_Connected_DeviceAddress, 1, maxLevel, 0, 0, 2000, (byte) 1, (byte) 1, (byte) 0);
                callback_onMessage(context.getString(R.string.message_alle_geraetedaten_erhalten));
                callback_onConnected(deviceSettings);
                MyLog.info("Connected");

                level = maxLevel;
                // Statusupdate starten
                if (!contains(requestList,startStatusUpdate())){
                    MyLog.info("Add startStatusUpdate");
                    requestList.add(startStatusUpdate());
                }
                // set Level auf 1
                if (!contains(requestList,levelWorkout(1))) {
                    MyLog.info("Add levelWorkout(1)");
                    requestList.add(levelWorkout(1));
                }
                // This is the only place the publishing loop starts, so no SportData is sent
                // before the handshake has reached the age response.
                startSportDataRefresh();
                break;
            case -46:  // Response Unit - Male
                // A 0x01 in byte 1 maps to unit 0 and any other value to 1. male is true only when
                // byte 2 equals 0x01.
                unit = ReadBuffer[1] == 0x01 ? 0 : 1;
                male = ReadBuffer[2] == 0x01;
                MyLog.info ("unit " + unit + " male " + male);
                // Queued in this order, the two profile frames go out before getHeight, and the
                // -31 response to getHeight continues the chain.
                if (!contains(requestList,setAge_Height())) {
                    MyLog.info("Add setAge_Height");
                    requestList.add(setAge_Height());
                }
                if (!contains(requestList,setWeight_Male())) {
                    MyLog.info("Add setWeight_Male");
                    requestList.add(setWeight_Male());
                }
                if (!contains(requestList,getHeight())) {
                    MyLog.info("Add getHeight");
                    requestList.add(getHeight());
                }
                break;
            case -30:   // Response Weight
                weight = ReadBuffer[1];
                MyLog.info("weight " + weight);
                if (!contains(requestList,getAge())) {
                    MyLog.info("Add getAge");
                    requestList.add(getAge());
                }
                break;
            case -31:         // Response Height
                height = ReadBuffer[1];
                MyLog.info ("height " + height);
                if (!contains(requestList,getWeight())) {
                    MyLog.info("Add getWeight");
                    requestList.add(getWeight());
                }

                break;
            case -61:         // Response State
                state = ByteUtiles.byteToint(ReadBuffer[1]);
                MyLog.info("state " + state);
                if (!contains(requestList,getUnit())) {
                    MyLog.info("Add getUnit");
                    requestList.add(getUnit());
                }
                break;
            case -76:         // Response Progressmode und maxLevel
                progress_mode = ByteUtiles.byteToint(ReadBuffer[1]);
                maxLevel = ByteUtiles.byteToint(ReadBuffer[2]);
                MyLog.info ("progress_mode " + progress_mode + " maxLevel " + maxLevel);
                // Equal counters mean a normal handshake, which continues with getState. Differing
                // counters mean setWeiterStartSport started this round, so the workout is
                // restarted at the current level and status updates resume instead of repeating
                // the profile queries.
                if (weiterStartCounterAktiv==weiterStartCounterNeu){
                    if (!contains(requestList,getState())) {
                        MyLog.info("Add getState");
                        requestList.add(getState());
                    }
                } else {  // Weiterstart
                    MyLog.info("Weiterstart start");
                    // These two frames are added without a contains check, so a repeated -76
                    // response during a resume queues them again.
                    requestList.add(startWorkout());
                    requestList.add(levelWorkout(level));
                    if (!contains(requestList,startStatusUpdate())) {
                        MyLog.info("Add startStatusUpdate");
                        requestList.add(startStatusUpdate());
                    }

                }


                break;
            case -91:
                MyLog.info("Error");
                error = 1;
                break;
            case -106:
                MyLog.info("Fett Check");
                break;
            case -121:
                MyLog.info("Fett Check");
                break;
            case 30:          // Speed
                // Two-byte values are big-endian. With bytes 1 and 44 this gives 1*256+44 = 300,
                // which send_SportData_Update turns into speed 3.0.
                speed = ByteUtiles.byteToint(ReadBuffer[1]) * 0x100 + ByteUtiles.byteToint(ReadBuffer[2]);
                MyLog.info("Speed" + speed);
                break;
            case 45:          // rpm
                rpm = ByteUtiles.byteToint(ReadBuffer[1]) * 0x100 +ByteUtiles.byteToint(ReadBuffer[2]);
                MyLog.info("rpm " + rpm);
                break;
            case 60:          // time Min / Sec
            	timeMinute = ReadBuffer[1];
                timeSecond = ReadBuffer[2];
                MyLog.info ("timeMinute " + timeMinute + " timeSecond " + timeSecond);
                break;
            case 75:          // Distance
                distance = (ByteUtiles.byteToint(ReadBuffer[1])*0x100 + ByteUtiles.byteToint(ReadBuffer[2]));
                MyLog.info ("distance " + distance);
                break;
            case 90:          // Cal
                calory = (ByteUtiles.byteToint(ReadBuffer[1]) * 0x100 + ByteUtiles.byteToint(ReadBuffer[2]));
                MyLog.info ("calory " + calory);
                break;
            case 105:         // Watt
                watt = (ByteUtiles.byteToint(ReadBuffer[1])*0x100 + ByteUtiles.byteToint(ReadBuffer[2]));
                MyLog.info ("watt " + watt);
                break;
            case 120:         // Puls
                hrc = ByteUtiles.byteToint(ReadBuffer[1]);
                MyLog.info ("hrc "+ hrc);
                break;
            default:
                // Any first byte not listed discards the whole queue and restarts the handshake
                // from the same two opening frames that command_BT_Connected queues.
                MyLog.error ("Unbekanntes Kommando");
                requestList.clear();
                requestList.add(setUnit());
                requestList.add(setProgressMaxLevel());
                break;
        }

    }

    /**
     * Builds one SportData snapshot from the stored fields and hands it to the listener;
     * UpdateSportData calls it every 500 ms with hint 0. Scaling happens here: distance is
     * multiplied by 100, calory and watt are divided by 10 with integer truncation, and speed is
     * divided by 100 as a float. Example: watt 1234 is sent as 123 and speed 250 as 2.5.
     */
    private void send_SportData_Update(int HRC, int hint) {
        int hPlayMode = playMode;
        // During a resume the snapshot carries playMode 1, whatever the playMode field holds.
        if (weiterStartCounterAktiv != weiterStartCounterNeu) {
            MyLog.info("playMode ist: " + playMode + "->1");
            hPlayMode = 1;
        }
        SportData sportDataSend = new SportData(System.currentTimeMillis(),
                timeMinute,
                timeSecond,
                distance*100,
                calory/10,
                watt/10,
                hrc,
                0,
                1.0f*speed / 100,
                0,
                level,
                rpm,
                0,
                hPlayMode,
                SportDataTyp.Sport,
                error,
                0);
        sportDataSend.setHint(hint);

        if (weiterStartCounterAktiv != weiterStartCounterNeu) {
            MyLog.info("Weiterstart aktiv");
            sportDataSend.setHint(SportData.HINT_WEITERSTART);
            // During a resume, once the bike's total time is under five seconds, the resume ends
            // if playMode is non-zero; otherwise a start and the saved level are queued.
            // startWorkout sets playMode to 1 even when it is built only for the contains test. So
            // if the time is still under five seconds on the next 500 ms tick, the first branch
            // runs and the counters are synced.
            if (sportDataSend.getAllTimeInSecond() < 5){
                if (playMode!=0){
                    MyLog.info("Weiterstart beended");
                    weiterStartCounterAktiv = weiterStartCounterNeu;
                    resetTimeOutRestart();
                } else {
                    MyLog.info("Weiterstart reset erfolgt -> Start + SetLevel: " + saveLevel);
                    if (!contains(requestList,startWorkout())) {
                        MyLog.info("Add startWorkout");
                        requestList.add(startWorkout());
                        requestList.add(levelWorkout(saveLevel));
                    }
                }
            }
        }
        // The listener receives the active counter, which takes the new value only when the resume
        // ends.
        sportDataSend.setWeiterStartCounter(weiterStartCounterAktiv);
        if (callback == null) {
            return;
        }
        callback.onSportData(sportDataSend);
    }
    /**
     * Compares frames by their bytes with Arrays.equals, not by object, because every builder
     * returns a new BluetoothDataModel. A null or empty list gives false. Callers pass freshly
     * built frames, so the builders' side effects on playMode and level happen even when nothing
     * is queued.
     */
    private boolean contains (List<BluetoothDataModel> requestList, BluetoothDataModel requeasData){
        boolean result = false;
        if (requestList!= null && requestList.size()!=0){
            for(int i=0;i<requestList.size();i++){
                if (Arrays.equals(requestList.get(i).getData(),requeasData.getData() ))
                    return true;
            }
        }
        return result;
    }

    /**
     * Writes one frame with the acknowledged write type and returns whether Android started the
     * write; true does not mean the bike received it. Every failure except a false result from
     * writeCharacteristic itself goes through callback_onError, which also tears the connection
     * down.
     */
    private boolean command_send_to_BT_Device(BluetoothGattCharacteristic writeCharacteristic, byte[] tempWriteBuffer) {
        if ((mBluetoothGatt == null)) {
            MyLog.error ("mBluetoothGatt null");
            callback_onError(Connector_Error.BluetoothAdapter_Null);
            return false;
        }
        if (Utils.checkAndroid12BluetoothPermission(context)) {
            MyLog.error ("No Bluetooth permission");
            callback_onError(Connector_Error.Bluetooth_No_Permission);
            return false;
        }

        if (writeCharacteristic == null) {
            MyLog.error ("Charateristic not found! ");
            callback_onError(Connector_Error.BluetoothGatt_Tx_Charateristic_Not_Found);
            return false;
        }
        MyLog.info ("Send to "+writeCharacteristic.getUuid().toString() + ":" + ByteUtiles.byteArraytoHexString(tempWriteBuffer));

        writeCharacteristic.setValue(tempWriteBuffer);
        writeCharacteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
        boolean result = mBluetoothGatt.writeCharacteristic(writeCharacteristic);
        if (!result) {
            MyLog.debug("Tx charateristic writeCharacteristic TXchar error");
        }
        return result;
    }

    /**
     * Standard Client Characteristic Configuration descriptor UUID. Writing
     * ENABLE_NOTIFICATION_VALUE to it makes the peripheral send notifications.
     */
    private static final UUID CLIENT_CHARACTERISTIC_CONFIG_SET_NOTIFY =
            UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    private static final UUID SERIAL_PORT =
            UUID.fromString("0000fff0-0000-1000-8000-00805f9b34fb");
    private static final UUID CHARACTERISTIC_SERIAL_PORT_CLIENT_WRITE_TO_SERVER =
            UUID.fromString("0000fff1-0000-1000-8000-00805f9b34fb");
    private static final UUID CHARACTERISTIC_SERIAL_PORT_CLIENT_NOTIFY_FROM_SERVER =
            UUID.fromString("0000fff2-0000-1000-8000-00805f9b34fb");

    /**
     * Enables notifications on the notify characteristic both locally and on the bike, by writing
     * the configuration descriptor. It looks the characteristic up again from the service rather
     * than using the field set by findService. It returns true once the descriptor write has been
     * issued, whatever the two GATT calls returned; the protocol starts only when
     * btGattCallback_onDescriptorWrite reports success.
     */
    private boolean setCharacteristicNotification() {
        if (mBluetoothGatt == null) {
            MyLog.error ("mBluetoothGatt null");
            callback_onError(Connector_Error.BluetoothGatt_Null);
            return false;
        }

        if (Utils.checkAndroid12BluetoothPermission(context)) {
            MyLog.error ("No Bluetooth permission");
            callback_onError(Connector_Error.Bluetooth_No_Permission);
            return false;
        }

        BluetoothGattService mBluetoothGattService = mBluetoothGatt.getService(SERIAL_PORT);
        if (mBluetoothGattService == null) {
            MyLog.error ("Service not found!");
            callback_onError(Connector_Error.BluetoothGatt_Service_Not_Found);
            return false;
        }

        BluetoothGattCharacteristic notifyCharacteristic = mBluetoothGattService.getCharacteristic(CHARACTERISTIC_SERIAL_PORT_CLIENT_NOTIFY_FROM_SERVER);
        if (notifyCharacteristic == null) {
            MyLog.error ("Rx charateristic not found!");
            callback_onError(Connector_Error.BluetoothGatt_Rx_Charateristic_Not_Found);
            return false;
        }
        boolean result = mBluetoothGatt.setCharacteristicNotification(notifyCharacteristic, true);
        MyLog.info ("setCharacteristicNotification=" + result);

        BluetoothGattDescriptor descriptor = notifyCharacteristic.getDescriptor(CLIENT_CHARACTERISTIC_CONFIG_SET_NOTIFY);
        descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
        result = mBluetoothGatt.writeDescriptor(descriptor);
        MyLog.info ("writeDescriptor=" + result);

        return true;
    }

    /**
     * Issues a GATT read. The value arrives later in btGattCallback_onCharacteristicRead, which
     * marks the queue head as answered. Unlike the write path, a null GATT or characteristic
     * returns false without an error callback.
     */
    private boolean command_read_to_BT_Device(BluetoothGattCharacteristic readCharacteristic) {
        if ((mBluetoothGatt == null)) {
            MyLog.error ("mBluetoothGatt null");
            return false;
        }
        if (Utils.checkAndroid12BluetoothPermission(context)) {
            MyLog.error ("No Bluetooth permission");
            callback_onError(Connector_Error.Bluetooth_No_Permission);
            return false;
        }
        if (readCharacteristic == null) {
            MyLog.error ("Charateristic not found!");
            return false;
        }

        MyLog.info ("Read from " + readCharacteristic.getUuid().toString());
        boolean result = mBluetoothGatt.readCharacteristic(readCharacteristic);
        if (!result) {
            MyLog.debug("charateristic notifyCharacteristic error");
        }
        return result;
    }


    @Override
    protected void btGattCallback_onReadRemoteRssi(BluetoothGatt gatt, int rssi, int status) {
        if (status == BluetoothGatt.GATT_SUCCESS) {
            callback_onRSSI(rssi);
        }
    }

    @Override
    protected void btGattCallback_onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
        MyLog.info(Uuids.GATTCharacteristicLogString(gatt, characteristic, -1));
        // Only notifications from the notify characteristic reach the parser; values from any
        // other characteristic are only logged.
        if (CHARACTERISTIC_SERIAL_PORT_CLIENT_NOTIFY_FROM_SERVER.equals(characteristic.getUuid())) {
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
        // Compares by object identity with the head's read characteristic, so only a read issued
        // for the current head completes it. The value replaces the head's data, and the queue
        // loop removes the head on its next tick.
        if ((requestList.get(0).getReadCharacteristic()!=null) && (requestList.get(0).getReadCharacteristic()==characteristic)) {
            requestList.get(0).setAwnsered(true);
            requestList.get(0).setData(characteristic.getValue());
        }
    }

    @Override
    protected void btGattCallback_onDescriptorRead(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
        MyLog.info(Uuids.GATTDescriptorLogString(gatt, descriptor, status));
    }

    @Override
    protected void btGattCallback_onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
        MyLog.info(Uuids.GATTDescriptorLogString(gatt, descriptor, status));
        // A successful descriptor write is where the protocol starts. A failure is reported as
        // BluetoothConnection_Failed, and callback_onError then disconnects as well.
        if(status == BluetoothGatt.GATT_SUCCESS){

            command_BT_Connected();

        } else {
            MyLog.error ("Error beim DescriptorWrite "+descriptor.getUuid().toString());
            callback_onError(Connector_Error.BluetoothConnection_Failed);
        }
    }

    @Override
    protected void btGattCallback_onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
        MyLog.info("newState: " + newState);

        if (Utils.checkAndroid12BluetoothPermission(context)) { //Android 12 BLUETOOTH_CONNECT
            MyLog.error ("No Bluetooth permission");
            callback_onError(Connector_Error.Bluetooth_No_Permission);
            return;
        }

        if (newState == BluetoothProfile.STATE_CONNECTED) {
            internScanAktiv = false;
            MyLog.info("Connected to GATT server.");
            // discoverServices is called while building the log message, so this line is what
            // starts service discovery; removing the log call would stop the connection from
            // progressing.
            MyLog.info ("Attempting to start service discovery:"+ mBluetoothGatt.discoverServices());

        } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
            // Status 133 while internScanAktiv is false leads to a fresh device search instead of
            // a teardown. A later STATE_CONNECTED clears the flag again.
            if (!internScanAktiv && status == 133) {
                MyLog.info("Error 133 From GATT -> Start Scan");

                callback_onConnectionStateChange(StateDevice.SEARCHING);
                command_SearchDevice();
            }else {

                internScanAktiv =false;
                callback_onConnectionStateChange(StateDevice.NONE);

                // With a workout running, the loss is reported as BluetoothConnection_Lost, and
                // callback_onError then disconnects too. Both branches therefore end in
                // command_BT_Disconnected and differ only in the error the listener sees.
                if (playMode != 0) {
                    MyLog.info("Workout aktiv -> send Error");
                    callback_onError(Connector_Error.BluetoothConnection_Lost);
                } else {
                    command_BT_Disconnected();
                }

                MyLog.info("Disconnected from GATT server. Status=" + status );
            }
        }
    }


    @Override
    protected void btGattCallback_onServicesDiscovered(BluetoothGatt gatt, int status) {
        if (status == BluetoothGatt.GATT_SUCCESS) {
            // Notifications are enabled only when findService located both characteristics;
            // otherwise nothing further happens on a successful discovery.
            if (findService((gatt.getServices()))){
                MyLog.info("Serial Port gefunden");
                if(setCharacteristicNotification()){
                    MyLog.info("setCharacteristicNotification=true");

                } else {
                    MyLog.info("setCharacteristicNotification=false");
                }
            }
        }
        else {
            MyLog.warn("onServicesDiscovered received: " +status);
            callback_onError(Connector_Error.BluetoothConnection_Failed);

        }
    }

    /**
     * Walks every service and characteristic and logs each UUID, but records characteristics only
     * inside the SERIAL_PORT service, comparing UUID strings case-insensitively. It returns true
     * only when both the write and the notify fields are set. With a null list it skips the walk,
     * and the result depends on the fields alone.
     */
    private boolean findService(List<BluetoothGattService> Services) {

        List<BluetoothGattCharacteristic> gattCharacteristics;
        boolean foundServie = false;

        if(Services!=null) {
            MyLog.info(">>>>>>>>> Find BLE Service <<<<<<<<<<");
            for (BluetoothGattService service: Services) {
                MyLog.info(service.getUuid().toString());
                gattCharacteristics = service.getCharacteristics();
                for (BluetoothGattCharacteristic gattCharacteristic : gattCharacteristics) {

                    MyLog.info(gattCharacteristic.getUuid().toString());
                    if (service.getUuid().toString().equalsIgnoreCase(SERIAL_PORT.toString())) {
                        if (gattCharacteristic.getUuid().toString()
                                .equalsIgnoreCase(CHARACTERISTIC_SERIAL_PORT_CLIENT_NOTIFY_FROM_SERVER.toString())) {
                            MyLog.info("notifyCharacteristic found");
                            notifyCharacteristic = gattCharacteristic;
                            }
                        if (gattCharacteristic.getUuid().toString()
                                .equalsIgnoreCase(CHARACTERISTIC_SERIAL_PORT_CLIENT_WRITE_TO_SERVER.toString())) {
                            MyLog.info("writeCharacteristic found");
                            writeCharacteristic = gattCharacteristic;
                            }
                        }
                    }
                }
            }

        // Wichtig nur wenn die und die Service's gefunden wurden war es gut !!!
        if ((writeCharacteristic!= null)&&(notifyCharacteristic != null)){
            foundServie = true;
        }
        return foundServie;
    }


    @Override
    protected void callback_onConnected(DeviceSettings deviceSettings) {
        MyLog.info("");
        // The state switches to CONNECTED before the settings are forwarded, so listeners see the
        // state change first.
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

    @Override
    protected void callback_onError(Connector_Error error) {
        MyLog.info ("" + error.toString());
        // Every error except Bluetooth_No_Permission first runs the full disconnect and close and
        // only then reaches the listener. Skipping teardown for permission errors stops
        // command_BT_Close from re-entering here in a loop.
        if (error!=Connector_Error.Bluetooth_No_Permission){
            command_BT_Disconnected();
        }
        if (callback == null) {
            return;
        }
        callback.onError(error);
    }

    @Override
    protected void callback_onMessage(String message) {
        if (callback == null) {
            return;
        }
        callback.onMessage(message);
    }
    @Override
    protected void callback_onConnectionStateChange(StateDevice connectionStateChange) {
        if (callback == null) {
            return;
        }
        callback.onConnectionStateChange(connectionStateChange);
    }

    @Override
    public void setSettings(Connector_Base_Helper connector_base_helper) {
        // Replaces the helper that setAge_Height and setWeight_Male read the next time they build
        // their frames.
        this.connector_base_helper = connector_base_helper;
    }

    @Override
    protected void callback_onRSSI(int rssi) {
        if (callback == null) {
            return;
        }
        callback.onRSSI(rssi);
    }

    @Override
    public void setStartSport() {
        MyLog.info("");
        // Only queues the start frame. Building it already sets playMode to 1, before the bike has
        // received anything.
        if (!contains(requestList,startWorkout())) {
            MyLog.info("Add startWorkout");
            requestList.add(startWorkout());
        }

    }

    @Override
    public void setPauseSport() {
        MyLog.info("");
        // While running, a pause frame is queued and playMode becomes 2 when it is built. In any
        // other play mode this queues setUnit instead, as setResetSport does, which sets playMode
        // to 0 outside a resume.
        if (playMode == 1) {
            if (!contains(requestList,pauseWorkout())) {
                MyLog.info("Add pauseWorkout");
                requestList.add(pauseWorkout());
            }

        } else {
           if (!contains(requestList,setUnit())) {
               MyLog.info("Add setUnit");
               requestList.add(setUnit());
            }

        }
    }

    @Override
    public void setWeiterStartSport(int weiterStartCounterNeu) {
        MyLog.info("WeiterStart beginnt Counter: " + weiterStartCounterNeu + " akt. Level: " + level);
        // Begins a resume: the new counter makes the two counters differ, the current level is
        // saved for send_SportData_Update, and the five-second timer is armed. The queued setUnit
        // and setProgressMaxLevel lead to a -76 response, whose resume branch restarts the
        // workout.
        this.weiterStartCounterNeu = weiterStartCounterNeu;
        saveLevel = level;
        startTimeOutRestart(); // Timer für Weiterstart
        if (!contains(requestList,setUnit())) {
            MyLog.info("Add setUnit");
            requestList.add(setUnit());
        }
        if (!contains(requestList,setProgressMaxLevel())) {
            MyLog.info("Add setProgressMaxLevel");
            requestList.add(setProgressMaxLevel());
        }

    }

    @Override
    public void setResetSport() {
        MyLog.info("");

        if (!contains(requestList,setUnit())) {
            MyLog.info("Add setUnit");
            requestList.add(setUnit());
        }
    }

    @Override
    public void setUseWatt(boolean useWatt) {
        MyLog.info("");

    }

    @Override
    public void setWatt(float watt) {
        MyLog.info("");

    }

    @Override
    public void setLevel(float level) {
        MyLog.info("");
        // The cast truncates, so 3.9 becomes level 3. Building the frame for the contains check
        // already stores the value in this.level, even if an equal frame is already queued and
        // nothing is added.
        if (!contains(requestList,levelWorkout((int)level))) {
            MyLog.info("Add levelWorkout=" + level);
            requestList.add(levelWorkout((int) level));
        }

    }

    @Override
    public void setIncline(float incline) {
        MyLog.info("");
    }

    @Override
    public void setLevelIncline(float level, float incline) {
        MyLog.info("");
        setLevel(level);
    }

    @Override
    public void destroy() {
        MyLog.info("");
        // The connection is closed before the base class teardown runs.
        command_BT_Close();
        super.onDestroy();
    }

 ///////////////// Starte Prozeduren

    private BluetoothDataModel setUnit() {
        MyLog.info("");
        // Outside a resume this resets playMode to 0 when the frame is built; during a resume
        // playMode is left unchanged.
        if (weiterStartCounterAktiv==weiterStartCounterNeu){
            playMode = 0;

        }
        // The frames built below share one layout: a header byte, two payload bytes, then
        // getCheckNum over the two payload bytes. Example: payload 0x44, 0x00 gives checksum 0x44.
        byte[] tempWriteBuffer = new byte[4];
        tempWriteBuffer[0] = (byte) 0x1E;
        tempWriteBuffer[1] = (byte) 0x44;
        tempWriteBuffer[2] = (byte) 0x00;
        tempWriteBuffer[3] = getCheckNum(tempWriteBuffer[1], tempWriteBuffer[2]);
        BluetoothDataModel requestData = new BluetoothDataModel(tempWriteBuffer, writeCharacteristic);
        requestData.setNoAwnser(true);
        return requestData;
    }
    private BluetoothDataModel setAge_Height() {
        MyLog.info("");
        //  69+ Age + Height + checkNum
        byte[] tempWriteBuffer = new byte[4];
        tempWriteBuffer[0] = 0x69;
        // These defaults are used when there is no helper, user or birthday. Age is the current
        // year minus the birth year, ignoring month and day. Height is taken from the user only
        // when a birthday exists.
        int theAge = 26;
        int theHeight = 161;

        if (connector_base_helper != null) {
            if (connector_base_helper.getUser()!= null){
                if (connector_base_helper.getUser().getBirthday()!=null) {
                    theAge = LocalDateTime.now().getYear()-connector_base_helper.getUser().getBirthday().getYear();
                    theHeight = connector_base_helper.getUser().getHeight();
                }
            }

        }

        tempWriteBuffer[1] = ByteUtiles.intToByte(theAge); // Age
        tempWriteBuffer[2] = ByteUtiles.intToByte(theHeight); // Height
        tempWriteBuffer[3] = getCheckNum(tempWriteBuffer[1], tempWriteBuffer[2]);
        BluetoothDataModel requestData = new BluetoothDataModel(tempWriteBuffer, writeCharacteristic);
        requestData.setNoAwnser(true);
        return requestData;
    }
    private BluetoothDataModel setWeight_Male() {
        MyLog.info("");
        // 69+ (0x80 | Male 0x40 | (kg >> 8) & 0x0F) + (kg & 0xFF) + checkNum
        int theSex = 1;
        // The defaults 51 kg and sex 1 apply unless a user with a birthday is set. The user's sex
        // and weight are read only inside the birthday check.
        int weightKG = 51;
        if (connector_base_helper != null) {
            if (connector_base_helper.getUser() != null) {

                if (connector_base_helper.getUser().getBirthday() != null) {
                    int ageNow = LocalDateTime.now().getYear();
                    int age = ageNow - connector_base_helper.getUser().getBirthday().getYear();
                    theSex = connector_base_helper.getUser().getSex(); //0 weiblich und 1 männlich
                    weightKG = (int) connector_base_helper.getUser().getWeight();
                    int height = connector_base_helper.getUser().getHeight();
                }
            }

        }


        byte[] tempWriteBuffer = new byte[4];
        tempWriteBuffer[0] = 0x69;
        // & binds tighter than |, so this is 0x80 | ((weightKG >> 8) & 0x0F), which puts bits 8 to
        // 11 of the weight into the low nibble. Example: a 75 kg male gives 0x80, then 0xC0 with
        // the sex bit. Byte 2 is 0x4B, and the checksum is (-64 + 75) & 255 = 0x0B.
        int weightKG_Byte1 = 0x80 | (weightKG >> 8) &0x0F;

        int weightKG_Byte0 = weightKG & 0xFF;
        if (theSex == 1) {
            weightKG_Byte1 = weightKG_Byte1 | 0x40;
        }
        tempWriteBuffer[1] = (byte) weightKG_Byte1;
        tempWriteBuffer[2] = (byte) weightKG_Byte0; // Weight
        tempWriteBuffer[3] = getCheckNum(tempWriteBuffer[1], tempWriteBuffer[2]);
        BluetoothDataModel requestData = new BluetoothDataModel(tempWriteBuffer, writeCharacteristic);
        requestData.setNoAwnser(true);
        return requestData;
    }
    private BluetoothDataModel setProgressMaxLevel() {
        MyLog.info("");
        byte[] tempWriteBuffer = new byte[4];
        tempWriteBuffer[0] = (byte) 0x1E;
        tempWriteBuffer[1] = (byte) 0x55;
        tempWriteBuffer[2] = (byte) 0x00;
        tempWriteBuffer[3] = getCheckNum(tempWriteBuffer[1], tempWriteBuffer[2]);
        return new BluetoothDataModel( tempWriteBuffer, writeCharacteristic);
    }
    private BluetoothDataModel getState () {
        MyLog.info("");
        byte[] tempWriteBuffer = new byte[4];
        tempWriteBuffer[0] = (byte) 0x1e;
        tempWriteBuffer[1] = (byte) 0x66;
        tempWriteBuffer[2] = (byte) 0x00;
        tempWriteBuffer[3] = getCheckNum(tempWriteBuffer[1], tempWriteBuffer[2]);
        return new BluetoothDataModel(tempWriteBuffer, writeCharacteristic);
    }
    private BluetoothDataModel getUnit() {
        MyLog.info("");
        byte[] tempWriteBuffer = new byte[4];
        tempWriteBuffer[0] = (byte) 0x1e;
        tempWriteBuffer[1] = (byte) 0x77;
        tempWriteBuffer[2] = (byte) 0x00;
        tempWriteBuffer[3] = getCheckNum(tempWriteBuffer[1], tempWriteBuffer[2]);
        return new BluetoothDataModel(tempWriteBuffer, writeCharacteristic);
    }
    private BluetoothDataModel getHeight() {
        MyLog.info("");
        byte[] tempWriteBuffer = new byte[4];
        tempWriteBuffer[0] = (byte) 0x1e;
        tempWriteBuffer[1] = (byte) 0x88;
        tempWriteBuffer[2] = (byte) 0x00;
        tempWriteBuffer[3] = getCheckNum(tempWriteBuffer[1], tempWriteBuffer[2]);
        return new BluetoothDataModel(tempWriteBuffer, writeCharacteristic);
    }
    private BluetoothDataModel getWeight() {
        MyLog.info("");
        byte[] tempWriteBuffer = new byte[4];
        tempWriteBuffer[0] = (byte) 0x1e;
        tempWriteBuffer[1] = (byte) 0x99;
        tempWriteBuffer[2] = (byte) 0x00;
        tempWriteBuffer[3] = getCheckNum(tempWriteBuffer[1], tempWriteBuffer[2]);
        return new BluetoothDataModel(tempWriteBuffer, writeCharacteristic);
    }
    private BluetoothDataModel getAge() {
        MyLog.info("");
        byte[] tempWriteBuffer = new byte[4];
        tempWriteBuffer[0] = (byte) 0x1e;
        tempWriteBuffer[1] = (byte) 0xAA;
        tempWriteBuffer[2] = (byte) 0x00;
        tempWriteBuffer[3] = getCheckNum(tempWriteBuffer[1], tempWriteBuffer[2]);
        return new BluetoothDataModel( tempWriteBuffer, writeCharacteristic);
    }
    private BluetoothDataModel startStatusUpdate () {
        MyLog.info("");
        byte[] tempWriteBuffer = new byte[4];
        tempWriteBuffer[0] = (byte) 0x1E;
        tempWriteBuffer[1] = (byte) 0x33;
        tempWriteBuffer[2] = (byte) 0x00;
        tempWriteBuffer[3] = getCheckNum(tempWriteBuffer[1], tempWriteBuffer[2]);
        return new BluetoothDataModel(tempWriteBuffer, writeCharacteristic);
    }
    private BluetoothDataModel startWorkout() {
        MyLog.info("");
        // playMode becomes 1 as soon as this is called, so callers that only test contains with
        // the frame also change playMode.
        playMode = 1;
        byte[] tempWriteBuffer = new byte[4];
        tempWriteBuffer[0] = (byte) 0x1E;
        tempWriteBuffer[1] = (byte) 0x11;
        tempWriteBuffer[2] = (byte) 0x00;
        tempWriteBuffer[3] = getCheckNum(tempWriteBuffer[1], tempWriteBuffer[2]);
        BluetoothDataModel requestData = new BluetoothDataModel(tempWriteBuffer, writeCharacteristic);
        requestData.setNoAwnser(true);
        return requestData;
    }
    private BluetoothDataModel stopWorkout() {
        MyLog.info("");
        // Builds the same bytes as pauseWorkout; the two differ only in the playMode they set, 0
        // here and 2 there. contains treats their frames as equal.
        playMode = 0;
        byte[] tempWriteBuffer = new byte[4];
        tempWriteBuffer[0] = (byte) 0x1E;
        tempWriteBuffer[1] = (byte) 0x22;
        tempWriteBuffer[2] = (byte) 0x00;
        tempWriteBuffer[3] = getCheckNum(tempWriteBuffer[1], tempWriteBuffer[2]);
        BluetoothDataModel requestData = new BluetoothDataModel(tempWriteBuffer, writeCharacteristic);
        requestData.setNoAwnser(true);
        return requestData;
    }
    private BluetoothDataModel pauseWorkout() {
        MyLog.info("");
        playMode = 2;
        byte[] tempWriteBuffer = new byte[4];
        tempWriteBuffer[0] = (byte) 0x1E;
        tempWriteBuffer[1] = (byte) 0x22;
        tempWriteBuffer[2] = (byte) 0x00;
        tempWriteBuffer[3] = getCheckNum(tempWriteBuffer[1], tempWriteBuffer[2]);
        BluetoothDataModel requestData = new BluetoothDataModel(tempWriteBuffer, writeCharacteristic);
        requestData.setNoAwnser(true);
        return requestData;
    }
    private BluetoothDataModel levelWorkout(int level) {
        MyLog.info(" Level = " + level);
        // this.level is overwritten on every call. Example: level 5 gives the frame 0x2D, 0x01,
        // 0x05 with checksum 0x06.
        this.level = level;
        byte[] tempWriteBuffer = new byte[4];
        tempWriteBuffer[0] = 0x2D;
        tempWriteBuffer[1] = 0x01;
        tempWriteBuffer[2] = ByteUtiles.intToByte(level);
        tempWriteBuffer[3] = getCheckNum(tempWriteBuffer[1], tempWriteBuffer[2]);
        BluetoothDataModel requestData = new BluetoothDataModel(tempWriteBuffer, writeCharacteristic);
        requestData.setNoAwnser(true);
        return requestData;
    }

    private void resetTimeOutRestart() {

        // Cancels and drops any pending restart timer. It is called on close, when a resume ends
        // early, and before a new timer is armed.
        if (mTimeoutRestart != null) {
            MyLog.info("Weiterstar: Clear");
            mTimeoutRestart.cancel();
            mTimeoutRestart.purge();
            mTimeoutRestart = null;
        }
    }

    private synchronized void startTimeOutRestart() {
        resetTimeOutRestart();
        MyLog.info("Weiterstart");
        // The Timer runs on its own daemon thread. After 5000 ms its task copies
        // weiterStartCounterNeu into weiterStartCounterAktiv, ending the resume even if
        // send_SportData_Update never saw the restart.
        mTimeoutRestart = new Timer("timeoutTimerRestart", true);
        mTimeoutRestart.schedule(new TimerTask() {
            @Override
            public void run() {
                MyLog.error("Weiterstart: Fire TimeoutRestart ->");
                // Setze Counter auf den Neuen Wert
                weiterStartCounterAktiv = weiterStartCounterNeu;
            }
        }, timeOutRestart);
    }

    private void startUpdateRequestList() {
        // Clearing the flag before posting lets a loop stopped by clearConnectCallbacks run again.
        // The first tick runs as soon as the Handler's thread takes it.
        removeUpdateRequestList_Handler = false;
        mUpdateRequestList_Handler.post(mUpdateRequestList_Runnable);
    }
    private void startSportDataRefresh() {
        MyLog.info("");
        // Any pending run is removed before posting, so only one copy of the loop is scheduled.
        // The first tick comes after 100 ms and later ones every 500 ms.
        stopSportDataRefresh();
        removeUpdateSportData_Handler = false;
        mUpdateSportData_Handler.postDelayed(mUpdateSportData_Runnable,100);
    }
    private void stopSportDataRefresh() {
        MyLog.info("");
        removeUpdateSportData_Handler = true;
        try {
            mUpdateSportData_Handler.removeCallbacks(mUpdateSportData_Runnable);
        } catch (Exception e) {
            MyLog.error(e.getLocalizedMessage());
        }
    }

    private void clearConnectCallbacks(){
        MyLog.info("");
        stopSportDataRefresh();
        // The flag ends a run already in flight, or one posted again before removeCallbacks;
        // removeCallbacks drops the post that is still pending.
        removeUpdateRequestList_Handler=true;
        try {
            mUpdateRequestList_Handler.removeCallbacks(mUpdateRequestList_Runnable);
        } catch (Exception e) {
            MyLog.error(e.getLocalizedMessage());
        }
    }

   private byte getCheckNum(byte a, byte b) { //get the check number for the calculation= a+b with only the last n digits
        // Java promotes the bytes to signed ints before adding, and masking with 255 keeps the low
        // eight bits. Example: 0x88 is -120 as a byte; adding 0x00 gives -120, and -120 & 255 =
        // 136, which casts back to 0x88.
        int sum = (a + b);
        sum = sum & 255;
        return (byte) sum;
    }

    /**
     * Queue pump posted on mUpdateRequestList_Handler. It keeps a reference to its connector and
     * reschedules itself at the end of every run, except when it returns early.
     */
    static class UpdateRequestList implements Runnable {
        final Connector_Bike_Mepanel outerClass;

        UpdateRequestList(Connector_Bike_Mepanel outerClass) {
            this.outerClass = outerClass;
        }

        public void run() {
          // Locks the connector, the same monitor that command_BT_ReadURAT uses, so parsing
          // responses and advancing the queue do not interleave.
          synchronized (outerClass) {
            if (outerClass.removeUpdateRequestList_Handler) {
                MyLog.warn("Wird aber nicht mehr ausgeführt");
                return;
            }

            boolean update = false;
            //remove der Liste
           if ((outerClass.requestList.size()>0)){

                MyLog.info("requestList SendCh=" + outerClass.requestList.get(0).isSendCharacteristic() + " ReadCh=" + outerClass.requestList.get(0).isReadCharacteristic() + " Awnsered=" + outerClass.requestList.get(0).isAwnsered() + " Data: " + ByteUtiles.byteArraytoHexString(outerClass.requestList.get(0).getData()));
                // First stage: drop the head if a read on it was answered, or if a write of it
                // succeeded on an earlier tick. A written frame is not matched to any response, so
                // it is removed on the tick after its write.
                if ((outerClass.requestList.get(0).isReaded()) && (outerClass.requestList.get(0).isAwnsered())) {
                    try {
                        MyLog.info("Awnserd Read request remove(0)");
                        MyLog.info("Lese von " +outerClass.requestList.get(0).getReadCharacteristic().getUuid().toString() + " Data: " + ByteUtiles.byteArraytoHexString(outerClass.requestList.get(0).getData()));
                        outerClass.requestList.remove(0);
                    } catch (Exception e) {
                        MyLog.warn(e.getMessage());
                    }
                } else if (outerClass.requestList.get(0).isSended()) {
                    try {
                        MyLog.info("Send request remove(0)" + ByteUtiles.byteArraytoHexString(outerClass.requestList.get(0).getData()));
                        outerClass.requestList.remove(0);
                    } catch (Exception e) {
                        MyLog.warn(e.getMessage());
                    }
                }
            }
            if (outerClass.requestList.size() > 0) {
                if (outerClass.requestList.get(0).getSendCharacteristic() != null) {
                    // Second stage: a write head that has been tried 20 times is dropped and
                    // reported as a write error. Returning here skips the re-post, and
                    // callback_onError also tears the connection down. A head without a send
                    // characteristic is dropped after 5 attempts without an error callback.
                    if ((outerClass.requestList.get(0).getSendCount() >= 20)) {
                        MyLog.error("SendCharacteristic SendCount >= 20 requestList.remove(0) " + ByteUtiles.byteArraytoHexString(outerClass.requestList.get(0).getData()));
                        try {
                            outerClass.requestList.remove(0);
                            outerClass.callback_onError(Connector_Error.BluetoothGatt_Tx_Charateristic_Write_Error);
                            return;
                        } catch (Exception e) {
                            MyLog.warn(e.getMessage());
                        }
                    }
                } else {
                    if ((outerClass.requestList.get(0).getSendCount() >= 5)) {
                        MyLog.error("ReadCharacteristic SendCount >= 5 requestList.remove(0) " + ByteUtiles.byteArraytoHexString(outerClass.requestList.get(0).getData()));
                        try {
                            outerClass.requestList.remove(0);
                        } catch (Exception e) {
                            MyLog.warn(e.getMessage());
                        }
                    }
                }
            }

            //Verarbeiten der Liste
            if (outerClass.requestList.size() > 0) {
                if (outerClass.requestList.get(0).getSendCharacteristic() != null) {
                    // Third stage: each write attempt increments the send count before calling
                    // command_send_to_BT_Device. A false result from the GATT write leaves the
                    // frame unsent, so it is retried on the next tick.
                    if (!outerClass.requestList.get(0).isSended()) {
                        try {
                            outerClass.requestList.get(0).setSendCount(outerClass.requestList.get(0).getSendCount() + 1);
                            update = outerClass.command_send_to_BT_Device(outerClass.requestList.get(0).getSendCharacteristic(), outerClass.requestList.get(0).getData());
                            outerClass.requestList.get(0).setSended(update);
                        } catch (Exception e) {
                            MyLog.warn(e.getMessage());
                        }
                    } else {
                        outerClass.requestList.get(0).setSendCount(outerClass.requestList.get(0).getSendCount() + 1);
                        MyLog.warn("Erhoehe Sendecount=" + outerClass.requestList.get(0).getSendCount());

                    }
                } else if (outerClass.requestList.get(0).getReadCharacteristic() != null) {  //Read Characteristic
                    if (!outerClass.requestList.get(0).isReaded()) {
                        MyLog.info("Read from BT: " + outerClass.requestList.get(0).getReadCharacteristic().getUuid().toString());
                        try {
                            // On the read path the send count starts from getReadCount plus one,
                            // gains one more on a failed read, and the head is dropped at five. A
                            // successful read resets the count to zero while the answer is
                            // awaited. After that, each tick without an answer adds one until the
                            // second stage drops the head at five.
                            outerClass.requestList.get(0).setSendCount(outerClass.requestList.get(0).getReadCount() + 1);
                            update = outerClass.command_read_to_BT_Device(outerClass.requestList.get(0).getReadCharacteristic());
                            outerClass.requestList.get(0).setReaded(update);
                            if (!update){
                                outerClass.requestList.get(0).setSendCount(outerClass.requestList.get(0).getSendCount() + 1);
                                MyLog.warn("Erhoehe Sendecount=" + outerClass.requestList.get(0).getSendCount());
                                if ((outerClass.requestList.get(0).getSendCount() >= 5)) {
                                    MyLog.warn("ReadCharacteristic Not SendCout >= 5 -> remove(0)");
                                    outerClass.requestList.remove(0);
                                }
                            }
                            else {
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
            // Trace for the two opening frames: tick one writes the first frame and waits 500 ms.
            // Tick two removes it, writes the second frame and waits 500 ms again. Tick three
            // removes the second frame and, with the queue now empty, waits 200 ms.
            int wartezeit = 200;


            if (update && (outerClass.requestList.get(0).getReadCharacteristic()==null)){   // nach erfolgreichem Senden länger warten
                wartezeit = 500;
            }
            outerClass.mUpdateRequestList_Handler.postDelayed(outerClass.mUpdateRequestList_Runnable, wartezeit);
          }
        }
    }

    /**
     * Publishing loop: each run sends one snapshot and re-posts itself after 500 ms until
     * stopSportDataRefresh sets the flag. Unlike the queue pump, it does not lock the connector.
     */
    static class UpdateSportData implements Runnable {
        final Connector_Bike_Mepanel outerClass;
        UpdateSportData(Connector_Bike_Mepanel outerClass) {
            this.outerClass = outerClass;
        }
        public void run() {
            if (outerClass.removeUpdateSportData_Handler) {
                MyLog.warn("Wird aber nicht mehr ausgeführt");
                return;
            }
            outerClass.send_SportData_Update(0,0);
            outerClass.mUpdateSportData_Handler.postDelayed(outerClass.mUpdateSportData_Runnable, 500);
        }
    }
}
