/*
 * Drives a fitness machine over a Bluetooth LE serial-port service: notifications are enabled on a
 * read characteristic, outgoing frames wait in requestList, and a Handler loop writes the head
 * frame to a write characteristic every 200 or 400 ms. Incoming bytes go to command_BT_ReadURAT,
 * which dispatches on the command byte, marks the matching queued request, fills device settings
 * or decodes live sport values, and forwards results through the Connector_Interface callback. The
 * handshake runs connection state change, service discovery, descriptor write, then
 * command_BT_Connected, which queues the init requests and starts the loop. playMode and a small
 * time and distance simulator are shared by the receive path and the send loop, and disconnects
 * and most errors end in command_BT_Close.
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
import java.util.UUID;

import org.joda.time.LocalDateTime;

/**
 * Overrides the Connector_Base GATT and callback hooks; all protocol state lives in fields of this
 * instance and is reset only in part by command_BT_Close.
 */
public class Connector_Crosstrainer_Pafers_Smart extends Connector_Base {

    // GATT
    private final static UUID CLIENT_CHARACTERISTIC_CONFIG = UUID.fromString("");
    /**
     * The service that holds both serial characteristics; send_command and
     * setCharacteristicNotification both look it up, and each fails with
     * BluetoothGatt_Service_Not_Found if the device lacks it.
     */
    private static final UUID SERIAL_PORT = UUID.fromString("");
    /**
     * Every outgoing frame is written to this characteristic by send_command.
     */
    private static final UUID CHARACTERISTIC_SERIAL_PORT_WRITE = UUID.fromString("");
    /**
     * Only values from this characteristic reach the frame parser, through both the changed and
     * the read callbacks.
     */
    private static final UUID CHARACTERISTIC_SERIAL_PORT_READ = UUID.fromString("");



    public Connector_Crosstrainer_Pafers_Smart(Context context, Connector_Base_Helper settings, Connector_Interface callback) {
        super(context, settings, callback);
    }

    /**
     * Runs once the notification descriptor write succeeds; it queues the init requests and starts
     * the send loop, which is what actually transmits them, and callback_onConnected comes later
     * from the replies.
     */
    private void command_BT_Connected() {
        MyLog.info("");

        callback_onMessage(context.getString(R.string.message_fordere_geraeteinfos_an));
        callback_onConnectionStateChange(StateDevice.PROTOCOL_CONNECTING);

        MyLog.info("Init Kommunikation");

        // Device type is asked for first because the 0x25 reply branches on isBRE(), which reads
        // the deviceType set by the 0xbb reply.
        requestList.add(getDeviceType());
        requestList.add(getUnit());
        requestList.add(getMaxLevel());


        MyLog.info("Starte Kommunikation");
        startSportDataRefresh();
    }

    /**
     * Reached from callback_onError for every error except Bluetooth_No_Permission, and from the
     * connection-state handler when no workout is running; it reports RSSI 0 and the disconnect
     * before tearing down.
     */
    private void command_BT_Disconnected() {
        MyLog.info("");
        resetTimeOut();
        callback_onRSSI(0);
        callback_onDisconnected();
        command_BT_Close();
    }

    /**
     * Stops the send loop first, so the loop ends even when the permission check below returns
     * early and leaves the GATT open.
     */
    private void command_BT_Close() {
        MyLog.info("");
        clearConnectCallbacks();

        // The branch treats a true result as missing permission; callback_onError skips
        // command_BT_Disconnected for this error, so reporting it here does not loop back into
        // close.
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
        // With mBluetoothInfo cleared, any later send_command fails at its first check.
        mBluetooth_Connected_DeviceAddress = null;
        mBluetooth_Connected_DeviceName = null;
        mBluetoothInfo = null;
        deviceSettings = null;

        callback_onRSSI(0);

        callback_onConnectionStateChange(StateDevice.NONE);

        callback_onClose();
    }


    /**
     * data[1] is the command byte and payload starts at data[3]; the method expects frames long
     * enough for the indexes each case reads.
     */
    private void command_BT_ReadURAT(byte[] data)
    {
        if (requestList != null) {
            for (int i=0;i<requestList.size();i++) {
                MyLog.info("Inhalt requestList("+i+"): "+ ByteUtiles.byteArraytoHexString(requestList.get(i).getData()));
            }
        }
        MyLog.info("Analyse = "+ByteUtiles.byteArraytoHexString(data));
        // Any incoming frame counts as a sign of life, whatever its command.
        resetTimeOut();

        switch (data[1]) {

            // Requests
            case (byte) 0xbb: { // Devicetyp
                // deviceType selects the frame layouts below: 0 or 1 take the isBRE branches and 2
                // is the treadmill path.
                deviceType = data[3];
                MyLog.info("0xBB - Devicetype: "+deviceType);

                //Key entfernen
                checkAndRemove(0xbb);
                break;
            }
            // For types 0 and 1 this reply ends the handshake: data[3] becomes maxLevel, minLevel
            // is fixed at 1 and callback_onConnected fires; for other types data[3] is the maximum
            // incline and a speed-limit request is queued, so the handshake ends on the 0x1f
            // reply.
            case (byte) 0x25: { // MaxLevel bzw. ProgrammCount

                if (isBRE()) {
                    MyLog.info("");
                    maxLevel = ByteUtiles.byteToint(data[3]);
                    MyLog.info("0x25 - MaxLevel: "+maxLevel);

                    minLevel = 1;

                    deviceSettings = new DeviceSettings(mBluetooth_Connected_DeviceName, mBluetooth_Connected_DeviceAddress,
                            minLevel, maxLevel,
                            0, 0,
                            2000, (byte) 1, (byte) 1, (byte) 1);

                    callback_onMessage(context.getString(R.string.message_alle_geraetedaten_erhalten));
                    callback_onConnected(deviceSettings);
                    MyLog.info("Connected");
                } else {
//                  Treadmill
                    MyLog.info("Treadmill");
                    maxIncline = data[3];
                    MyLog.info("0x25 - MaxIncline: "+maxIncline);
                    minIncline = 0;

                    // -> Speed
                    requestList.add(getSpeedLimit());
                }

                //Key entfernen
                checkAndRemove(0x25);
                break;
            }
            case (byte) 0x1f: {

                // Each limit is a whole part plus hundredths read as signed bytes; for example
                // data[5]=0, data[6]=50 gives 0.5 and data[3]=16, data[4]=0 gives 16.0.
                double minSpeedLimit = (double) data[5] + (double) data[6] / 100;
                double maxSpeedLimit = (double) data[3] + (double) data[4] / 100;
                MyLog.info("0x1f - Speedlimit: "+minSpeedLimit+" - "+maxSpeedLimit);

                //Key entfernen
                checkAndRemove(0x1f);

                // The int casts drop the fractions, so limits of 0.5 and 16.0 are stored as 0 and
                // 16.
                deviceSettings = new DeviceSettings(mBluetooth_Connected_DeviceName, mBluetooth_Connected_DeviceAddress,
                        (int) minSpeedLimit, (int) maxSpeedLimit,
                        minIncline, maxIncline,
                        2000, (byte) 1, (byte) 1, (byte) 1);

                callback_onMessage(context.getString(R.string.message_alle_geraetedaten_erhalten));
                callback_onConnected(deviceSettings);
                MyLog.info("Connected");

                break;
            }

            // Answers
            case (byte) 0xc0: {

                // An acknowledgement frame: data[3] repeats the command byte being confirmed, so
                // checkAndRemove(data[3]) marks that queued request; the inner switch only logs.
                MyLog.info("Antwort: "+ByteUtiles.bytetoString(data[3])+" "+ByteUtiles.bytetoString(data[4]));

                //Key entfernen
                checkAndRemove(data[3]);

                switch (data[3]) {
                    case (byte) 0x01: {
                        MyLog.info("Antwort: Userdaten ok");
                        break;
                    }
                    case (byte) 0x07: {
                        MyLog.info("Antwort: Pulse ok");
                        break;
                    }
                    case (byte) 0x0a: {
                        if (data[4] == (byte) 0xc1) {
                            MyLog.info("Antwort: Start ok");
                        } else {
                            MyLog.info("Antwort: Taste ok: "+ByteUtiles.bytetoString(data[4]));
                        }
                        break;
                    }
                    case (byte) 0x11: {
                        MyLog.info("Antwort: Incline ok");
                        break;
                    }
                    case (byte) 0x15: {
                        MyLog.info("Antwort: Trainigsdaten ok");
                        break;
                    }
                    case (byte) 0x0f: {
                        MyLog.info("Antwort: Speed ok");
                        break;
                    }
                    case (byte) 0x0e: {
                        MyLog.info("Antwort: Custom Program ok");
                        break;
                    }
                    case (byte) 0x16: {
                        MyLog.info("Antwort: Watt Program ok");
                        break;
                    }
                    case (byte) 0x23: {
                        MyLog.info("Antwort: Pulse Program ok");
                        break;
                    }
                    default:
                        MyLog.error("Antwort: Unbekannte -> "+ByteUtiles.byteArraytoHexString(data));
                }

                break;
            }
            // A key frame from the device marks a pending 0x0a request; data[4]=0x01 toggles
            // paused to stopped or anything else to paused, 0x02 starts, and any other value sets
            // playMode to 0.
            case (byte) 0x09:
                checkAndRemove(0x0a);

                switch (data[4]) {
                    case (byte) 0x01: {
                        if (playMode == 2) {
                            playMode = 0;
                            MyLog.info("Stop");

                            // Stopping resets the simulator totals, so the next start counts from
                            // zero.
                            stopSimulator();
                            callback_onMessage(context.getString(R.string.message_stop_erhalten));

                        } else {
                            // Pause
                            playMode = 2;
                            MyLog.info("Pause");

                            pauseSimulator();

                            callback_onMessage(context.getString(R.string.message_pause_erhalten));
                        }
                        break;
                    }
                    case (byte) 0x02: {

                        // Start
                        MyLog.info("Start");

                        // Unlike the start in checkExtraSteuerung, this path does not reset the
                        // simulator first, so it continues from the totals already held.
                        startSimulator();
                        callback_onMessage(context.getString(R.string.message_start_erhalten));
                        callback_onMessage(context.getString(R.string.message_aktiv));
                        playMode = 1;
                        break;
                    }
                    default:
                        playMode = 0;
                        MyLog.error("Falscher Key");
                        break;
                }
                break;
            // Layout: bytes 3-4 big-endian seconds, 5-6 distance in km plus hundredths, 7-8
            // calories, 9-10 speed plus hundredths, 11 level or incline, 12 heart rate, and on
            // types 0 and 1 also 13 rpm and 14-15 watt; for example data[3]=0x01, data[4]=0x2C
            // gives (1<<8)|44 = 300 s.
            case (byte) 0x0d: {
                // Real-Time Sport Data packet

                //Key entfernen
                checkAndRemove(0x0d);

                if (isBRE()) {
                    MyLog.info("Bike");
                    timeSecond = (((data[3] & 0xff) << 8) | (data[4] & 0xff));
                    calory = (((data[7] & 0xff) << 8) | (data[8] & 0xff));
                    level = ByteUtiles.byteToint(data[11]);
                    hrc = ByteUtiles.byteToint(data[12]);
                    rpm = ByteUtiles.byteToint(data[13]);
                    watt = (((data[14] & 0xff) << 8) | (data[15] & 0xff));

//          distance in km
                    distance = (data[5] & 0xff) + data[6] / 100.0;
                    speed = (data[9] & 0xff) + data[10] / 100.0F;
                    MyLog.info("0x0d-Bike"+" -> Level: " + level + " timeSecond: " + timeSecond + " " +
                            "distance: " + distance + " calory: " + calory + "" + hrc + "" + rpm + " watt: " + watt+
                            " speed: " + speed);

                    // Simulator
                    stepSimulator(false, speed, hrc, level);
                }
                else
                {
                    MyLog.info("Other");

                    timeSecond = (((data[3] & 0xff) << 8) | (data[4] & 0xff));
                    calory = (((data[7] & 0xff) << 8) | (data[8] & 0xff));
                    incline = ByteUtiles.byteToint(data[11]);
                    hrc = ByteUtiles.byteToint(data[12]);

//          distance in km
                    distance = (data[5] & 0xff) + data[6] / 100.0;
                    speed = (data[9] & 0xff) + data[10] / 100.0F;
                    MyLog.info("0x0d-Other"+" -> Incline: " + incline + " timeSecond: " + timeSecond + " distance: " + distance + " calory: " + calory + "" + hrc + " speed: " + speed);


                    // Simulator
                    stepSimulator(false, speed, hrc, incline);
                }

                decodeSportDaten();

                break;
            }
            // This reply marks a pending 0x0d request, the same as the 0x0d frame does.
            case (byte) 0x1d:
                //Sport Data packet

//        Key entfernen
                checkAndRemove(0x0d);

                // For types 0 and 1 the frame is shorter and carries no time, distance or
                // calories: speed is bytes 3-4, level 5, heart rate 6, rpm 7, watt 8-9, so
                // stepSimulator is called with true to derive them.
                if (isBRE()) {
                    speed = ByteUtiles.byteToint(data[3]) + data[4] / 100.0F;
                    level = ByteUtiles.byteToint(data[5]);
                    hrc = ByteUtiles.byteToint(data[6]);
                    rpm = ByteUtiles.byteToint(data[7]);
                    watt = ((data[8] & 0xff) << 8) | (data[9] & 0xff);
                    MyLog.info("0x1d-Bike"+" -> Level: " +  level + "" + hrc + "" + rpm +" watt: "+watt+ " speed: " + speed);

                    // Simulator
                    stepSimulator(true, speed, hrc, level);
                }
                else
                {
                    timeSecond = (((data[3] & 0xff) << 8) | (data[4] & 0xff));
                    calory = (((data[7] & 0xff) << 8) | (data[8] & 0xff));
                    incline = ByteUtiles.byteToint(data[11]);
                    hrc = ByteUtiles.byteToint(data[12]);

//          distance in km
                    distance = (data[5] & 0xff) + data[6] / 100.0;
                    speed = (data[9] & 0xff) + data[10] / 100.0F;
                    MyLog.info("0x1d-Other"+" -> Incline: " + incline + " timeSecond: " + timeSecond + " distance: " + distance + " calory: " + calory + "" + hrc + " speed: " + speed);


                    // Simulator
                    stepSimulator(false, speed, hrc, incline);
                }

                decodeSportDaten();

                break;
            // The unit value is only logged; nothing else reads it.
            case (byte) 0x0c: {
                // Unit
                MyLog.info("0x0c - Unit: " + data[3]);
                checkAndRemove(0x0c);
                break;
            }
            // An unknown command byte drops every pending frame, including queued start or level
            // commands, and restarts the handshake, which ends in another callback_onConnected.
            default:
                // Wenn unbekanntes Kommando kommt, Daten anfordern
                MyLog.error("Unbekanntes Kommando: " + String.format("", data[1]));
                requestList.clear();
                MyLog.info("Add init");
                requestList.add(getDeviceType());
                requestList.add(getUnit());
                requestList.add(getMaxLevel());
                break;
        }
    }

    /**
     * 0 stopped, 1 active, 2 paused: the simulator only accumulates at 1, and a lost connection is
     * reported as an error whenever it is not 0.
     */
    private int playMode = 0;

    /**
     * Snapshots the current fields into one SportData; timeSecond is split into minutes and
     * seconds (300 gives 5 and 0) and km are truncated to whole metres; without a callback the
     * data is dropped.
     */
    private void decodeSportDaten() {
        SportData sportData = new SportData(System.currentTimeMillis(),
                timeSecond / 60,
                timeSecond % 60,
                (int) (distance * 1000),
                calory,
                watt,
                hrc,
                0,
                speed,
                incline,
                level,
                rpm,
                0,
                playMode,
                SportDataTyp.Sport,
                0,
                0);

        if (callback == null) return;
        callback.onSportData(sportData);
    }

    /**
     * Called by the send loop for the head frame once its write succeeded, so local state follows
     * what was sent rather than a device reply; only 0x0a frames are handled, and data[3] values
     * other than 0x00-0x02 are ignored.
     */
    private void checkExtraSteuerung(BluetoothDataModel bt) {
        // Start/Stop Befehle

        byte[] data = bt.getData();
        if (data[1] != (byte) 0x0a) return;


        switch (data[3]) {
            case 0x00:
                MyLog.info("Stop/Pause gesendet");

                // The same command toggles: from paused it stops, from anything else it pauses.
                if (playMode == 2) {
                    playMode = 0;
                    MyLog.info("Stop");
                    stopSimulator();
                    callback_onMessage(context.getString(R.string.message_stop_erhalten));
                } else {
                    // Pause
                    playMode = 2;
                    MyLog.info("Pause");
                    pauseSimulator();
                    callback_onMessage(context.getString(R.string.message_pause_erhalten));
                }
                break;
            case 0x01:
                MyLog.info("Start gesendet");
                // Only a start from stopped clears the totals; resuming from pause keeps the
                // accumulated time and distance.
                if (playMode == 0)
                    resetSimulator();

                playMode = 1;
                startSimulator();
                callback_onMessage(context.getString(R.string.message_aktiv));
                break;
            case 0x02:
                // Reset sets playMode to 0 and clears totals without calling stopSimulator.
                MyLog.info("Reset gesendet");
                playMode = 0;
                callback_onMessage(context.getString(R.string.connector_iconsole_message_11));
                resetSimulator();
                break;
        }
    }

    // Simulator
    private double mSimulationDistance;
    /**
     * Wall-clock milliseconds of the previous step or start; each step measures elapsed time from
     * it.
     */
    private double mLastRecordTime;
    /**
     * Accumulated active milliseconds, and mSimulationDistance above holds accumulated km.
     */
    private double mSimulationTime;

    private void resetSimulator() {
        MyLog.info("");
        mSimulationDistance = 0;
        mSimulationTime = 0;
    }

    /**
     * Only stamps the current time, so the first step after a start adds just the time since now,
     * not the time spent stopped.
     */
    private void startSimulator() {
        MyLog.info("");
        resumeSimulator();
    }

    private void resumeSimulator() {
        MyLog.info("");
        mLastRecordTime = System.currentTimeMillis();
    }

    /**
     * Only logs: pausing works because stepSimulator accumulates only while playMode is 1 yet
     * still advances mLastRecordTime.
     */
    public void pauseSimulator() {
        MyLog.info("");
    }

    public void stopSimulator() {
        MyLog.info("");
        resetSimulator();
    }

    /**
     * Age is the difference of calendar years between now and the birthday, or 26 when the helper,
     * the user or the birthday is null.
     */
    private void stepSimulator(boolean doEnergyCalc, double speedKMH, int heartrate, int watts) {

        int age;
        if ( connector_base_helper != null && connector_base_helper.getUser() != null && connector_base_helper.getUser().getBirthday() != null )
            age = LocalDateTime.now().getYear() - connector_base_helper.getUser().getBirthday().getYear();
        else
            age = 26;

        double currTime = System.currentTimeMillis();

        if (playMode == 1) {
            // Play mode Active
            mSimulationDistance = mSimulationDistance + ((currTime - mLastRecordTime) * speedKMH / 1000 / 60 / 60);
            mSimulationTime = mSimulationTime + (currTime - mLastRecordTime);
        }

        // For example 125,400 ms rounds to 125 s; this runs in every play mode, so a paused or
        // stopped workout still reports its held time.
        timeSecond = (short)Math.round(mSimulationTime / 1000);

        if (doEnergyCalc) {
            distance = mSimulationDistance;
            // Calories are distance * age * 30 / 24, rounded; for example 2.0 km at age 26 gives 2
            // * 26 * 30 / 24 = 65.
            calory =(short)Math.round(mSimulationDistance * (double)age * 30 / 24);
            MyLog.info(" timeSecond: " + timeSecond + " distance: " + distance + " calory: " + calory);

        } else {
            MyLog.info(" timeSecond: " + timeSecond);
        }

        // Advanced even outside play mode, so time spent paused is never added on resume.
        mLastRecordTime  = currTime;
    }

    /**
     * Marks rather than removes: only the first queued frame with this command byte that has
     * already been sent gets the answered flag; unsent matches are skipped.
     */
    private void checkAndRemove(int cmd) {
        if (requestList == null) return;
        if (requestList.size() == 0) return;

        for (int i=0;i<requestList.size();i++) {
            // The byte cast is needed because an int like 0xbb is 187 while data[1] holds the
            // signed value -69; without it such commands would never match.
            if (requestList.get(i).getData()[1] == (byte) cmd) {
                if (requestList.get(i).isSended()) {
                    requestList.get(i).setAwnsered(true);
                    break;
                }
            }
        }
    }

    private boolean isTreadmill() {
        return deviceType == 2;
    }

    private boolean isBike() {
        return deviceType == 0;
    }

    private boolean isElliptical() {
        return deviceType == 1;
    }

    /**
     * Types 0 and 1 share the level, rpm and watt frame layouts; type 2 and any other value take
     * the incline branches.
     */
    private boolean isBRE() {
        return deviceType == 0 || deviceType == 1;
    }

    private boolean contains(List<BluetoothDataModel> all_list, BluetoothDataModel check) {
        if (	(all_list == null) ||
                (all_list.size() == 0) ) return false;

        for (int i=0;i<all_list.size();i++) {
            if (Arrays.equals(all_list.get(i).getData(), check.getData())) return true;
        }
        return false;
    }

    /**
     * Each failed check reports through callback_onError, which for every error except missing
     * permission also disconnects; the return value becomes the head frame's sent flag in the
     * loop.
     */
    private boolean send_command(byte[] data) {
        if (mBluetoothInfo == null) {
            MyLog.error("mBluetoothInfo null");
            callback_onError(Connector_Error.BluetoothInfo_Null);
            return false;
        }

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

        BluetoothGattService bluetoothGattService = mBluetoothGatt.getService(SERIAL_PORT);
        if (bluetoothGattService == null) {
            MyLog.error("Service not found!");
            callback_onError(Connector_Error.BluetoothGatt_Service_Not_Found);
            return false;
        }


        BluetoothGattCharacteristic bluetoothGattCharacteristic = bluetoothGattService.getCharacteristic(CHARACTERISTIC_SERIAL_PORT_WRITE);
        if (bluetoothGattCharacteristic == null) {
            MyLog.error("Tx charateristic not found!");
            callback_onError(Connector_Error.BluetoothGatt_Tx_Charateristic_Not_Found);
            return false;
        }

        MyLog.info("Send to " + bluetoothGattCharacteristic.getUuid().toString() + ": " + ByteUtiles.byteArraytoHexString(data));


        bluetoothGattCharacteristic.setValue(data);
        // A write without response gives no write acknowledgement; delivery shows only in the
        // device's reply frames arriving as notifications.
        bluetoothGattCharacteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);
        boolean status_boolean = mBluetoothGatt.writeCharacteristic(bluetoothGattCharacteristic);
        if (!status_boolean) {
            MyLog.debug("Tx charateristic write TXchar error");
        }
        return status_boolean;
    }

    /**
     * The descriptor write finishes in btGattCallback_onDescriptorWrite, which continues the
     * handshake; a true result here only means the write was started.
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

        BluetoothGattService bluetoothGattService = mBluetoothGatt.getService(SERIAL_PORT);
        if (bluetoothGattService == null) {
            MyLog.error("Service not found!");
            callback_onError(Connector_Error.BluetoothGatt_Service_Not_Found);
            return false;
        }

        BluetoothGattCharacteristic bluetoothGattCharacteristic = bluetoothGattService.getCharacteristic(CHARACTERISTIC_SERIAL_PORT_READ);
        if (bluetoothGattCharacteristic != null) {
            // Both steps are needed: setCharacteristicNotification enables delivery on the phone
            // side, while the descriptor write tells the peripheral to send notifications.
            MyLog.info("setCharacteristicNotification=" + mBluetoothGatt.setCharacteristicNotification(bluetoothGattCharacteristic, true));
            BluetoothGattDescriptor descriptor = bluetoothGattCharacteristic.getDescriptor(CLIENT_CHARACTERISTIC_CONFIG);
            descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
            MyLog.info("writeDescriptor=" + mBluetoothGatt.writeDescriptor(descriptor));
        } else {
            MyLog.error("Rx charateristic not found!");
            callback_onError(Connector_Error.BluetoothGatt_Tx_Charateristic_Not_Found);
            return false;
        }

        return true;
    }


    // BluetoothGattCallback
    @Override
    protected void btGattCallback_onReadRemoteRssi(BluetoothGatt gatt, int rssi, int status) {
        // RSSI is forwarded only on a successful read.
        if (status == BluetoothGatt.GATT_SUCCESS) {
            callback_onRSSI(rssi);
        }
    }

    @Override
    protected void btGattCallback_onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
        MyLog.info(Uuids.GATTCharacteristicLogString(gatt, characteristic, -1));
        if (CHARACTERISTIC_SERIAL_PORT_READ.equals(characteristic.getUuid()))
            command_BT_ReadURAT(characteristic.getValue());
    }

    @Override
    protected void btGattCallback_onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
        MyLog.info(Uuids.GATTCharacteristicLogString(gatt, characteristic, status));
    }

    @Override
    protected void btGattCallback_onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
        MyLog.info(Uuids.GATTCharacteristicLogString(gatt, characteristic, status));
        if (status == BluetoothGatt.GATT_SUCCESS) {
            if (CHARACTERISTIC_SERIAL_PORT_READ.equals(characteristic.getUuid()))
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
        if (status == BluetoothGatt.GATT_SUCCESS) {
            // A successful descriptor write is the trigger that starts the protocol; a failure
            // reports BluetoothConnection_Failed, which also disconnects.
            command_BT_Connected();
        } else {
            MyLog.error("Error beim DescriptorWrite " + descriptor.getUuid().toString());
            callback_onError(Connector_Error.BluetoothConnection_Failed);
        }
    }

    @Override
    protected void btGattCallback_onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
        // bei Statuschange

        MyLog.info("newState: " + newState);

        if (Utils.checkAndroid12BluetoothPermission(context)) {
            MyLog.error("No Bluetooth permission");
            callback_onError(Connector_Error.Bluetooth_No_Permission);
            return;
        }

        // Clears internScanAktiv, starts the timeout and then asks for service discovery, whose
        // result arrives in btGattCallback_onServicesDiscovered.
        if (newState == BluetoothProfile.STATE_CONNECTED) {
            internScanAktiv = false;
            MyLog.info("Connected to GATT server.");
            startTimeOut();

            MyLog.info("Attempting to start service discovery:" +
                    mBluetoothGatt.discoverServices());

        } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
            // Status 133 with no internal scan running starts a new device search instead of a
            // disconnect; if internScanAktiv is already set the disconnect is handled normally.
            if (!internScanAktiv && status==133) {
                MyLog.info("Error 133 From GATT -> Start Scan");
                callback_onConnectionStateChange(StateDevice.SEARCHING);
                command_SearchDevice();
            } else {
                internScanAktiv = false;
                callback_onConnectionStateChange(StateDevice.NONE);
                // Both branches disconnect, since callback_onError calls command_BT_Disconnected
                // for BluetoothConnection_Lost; the difference is whether an error reaches the
                // callback.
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
        // findService only logs; setCharacteristicNotification is tried whatever it returns and
        // does its own lookup.
        if (status == BluetoothGatt.GATT_SUCCESS) {

            // Version
            if (findService(gatt.getServices())) {
                MyLog.info("Serial Port V1");
            }

            if (setCharacteristicNotification()) {
                MyLog.info("setCharacteristicNotification=" + true);
            } else {
                MyLog.info("setCharacteristicNotification=" + false);
            }
        } else {
            MyLog.warn("onServicesDiscovered received: " + status);
            callback_onError(Connector_Error.BluetoothConnection_Failed);
        }
    }

    /**
     * Compares UUIDs as case-insensitive strings across every service; the break leaves only the
     * inner loop, but the result stays true once set.
     */
    private boolean findService(List<BluetoothGattService> bluetoothGattServices) {

        boolean _SERIALANSWER_char = false;

        if (bluetoothGattServices != null) {
            MyLog.info(">>>>>>>>> Find BLE Service V1 <<<<<<<<<<");
            for (BluetoothGattService gattService : bluetoothGattServices) {
                List<BluetoothGattCharacteristic> gattCharacteristics = gattService.getCharacteristics();
                for (BluetoothGattCharacteristic bluetoothGattCharacteristic : gattCharacteristics) {
                    MyLog.info(bluetoothGattCharacteristic.getUuid().toString());

                    if (bluetoothGattCharacteristic.getUuid().toString().equalsIgnoreCase(CHARACTERISTIC_SERIAL_PORT_READ.toString())) {
                        _SERIALANSWER_char = true;
                        MyLog.info("CHARACTERISTIC_SERIAL_PORT_READ");
                        break;
                    }
                }
            }
        }
        return _SERIALANSWER_char;
    }


    // Callback-Methoden
    @Override
    protected void callback_onConnected(DeviceSettings settings) {
        MyLog.info("");
        callback_onConnectionStateChange(StateDevice.CONNECTED);
        if (callback == null) return;
        callback.onConnected(settings);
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

    /**
     * Tears down the connection before forwarding any error except Bluetooth_No_Permission; that
     * exception lets command_BT_Close report missing permission without recursing.
     */
    @Override
    protected void callback_onError(Connector_Error error) {
        MyLog.info(""+error.toString());
        if (error != Connector_Error.Bluetooth_No_Permission)
            command_BT_Disconnected();
        if (callback == null) return;
        callback.onError(error);
    }

    @Override
    protected void callback_onMessage(String message) {
        if (callback == null) return;
        callback.onMessage(message);
    }

    @Override
    protected void callback_onConnectionStateChange(StateDevice stateDevice) {
        if (callback == null) return;
        callback.onConnectionStateChange(stateDevice);
    }

    @Override
    public void setSettings(Connector_Base_Helper connector_base_helper) {
        this.connector_base_helper = connector_base_helper;
    }

    @Override
    protected void callback_onRSSI(int rssi) {
        if (callback == null) return;
        callback.onRSSI(rssi);
    }


    // TrainingApi - von aussen
    @Override
    public void setStartSport() {
        MyLog.info("");

        requestList.add(sendStart());
    }
    @Override
    public void setPauseSport() {
        MyLog.info("");
        requestList.add(sendPause());
    }
    /**
     * Queue order: reset, user data, training mode, then on a treadmill speed 0.1, minimum incline
     * and enable key, otherwise three level frames at minLevel.
     */
    @Override
    public void setResetSport() {
        MyLog.info("");
        // Reset

        requestList.add(sendReset());
        requestList.add(setUserData());
        requestList.add(setTrainingMode());

        if (isTreadmill()) {
            MyLog.info("Treadmill");

            requestList.add(sendSpeed(0.1));
            requestList.add(sendIncline(minIncline));
            requestList.add(setEnableKey());
        } else {
            MyLog.info("");
            sendTargetLevel(minLevel);
        }
    }
    @Override
    public void setUseWatt(boolean isUseWatt) {
        MyLog.info("");
    }
    @Override
    public void setWatt(float watt) {
        MyLog.info("");
    }
    /**
     * On a treadmill the value is taken as a speed in km/h; otherwise it is truncated to an int
     * level.
     */
    @Override
    public void setLevel(float level) {
        MyLog.info("");

        if (isTreadmill()) {
            MyLog.info("Treadmill: "+level);
            requestList.add(sendSpeed((double)level));
        } else {
            MyLog.info(""+level);
            sendTargetLevel((int)level);
        }
    }

    @Override
    public void setIncline(float incline) {
        MyLog.info("");
        // Incline is dropped for anything but a treadmill.
        if (isTreadmill())
            requestList.add(sendIncline((int)incline));
    }

    @Override
    public void setLevelIncline(float level, float incline) {
        MyLog.info("");
        setLevel(level);
        setIncline(incline);
    }

    @Override
    public void setWeiterStartSport(int counter) {
    }

    /**
     * Closes the GATT and stops the loop before the base class cleanup.
     */
    @Override
    public void destroy() {
        MyLog.info("");
        command_BT_Close();
        super.onDestroy();
    }


    // Request
    private final static byte CONNECT_START = 0x55;


    private BluetoothDataModel getDeviceType() {
        MyLog.info("");

        byte[] data = {};

        return new BluetoothDataModel(data);
    }

    private BluetoothDataModel getUnit() {
        MyLog.info("");

        byte[] data = {};

        return new BluetoothDataModel(data);
    }

    private BluetoothDataModel getMaxLevel() {
        MyLog.info("");

        byte[] data = {};

        return new BluetoothDataModel(data);
    }

    /**
     * Queued only on the non-BRE path after the 0x25 reply; its answer, 0x1f, completes the
     * handshake.
     */
    private BluetoothDataModel getSpeedLimit() {
        MyLog.info("");

        byte[] data = {};

        return new BluetoothDataModel(data);
    }

    // Answer
    private BluetoothDataModel sendAlive() {
        byte[] data = {};

        return new BluetoothDataModel(data);
    }


    /**
     * All four user values come from the helper only when a birthday is set; otherwise the fixed
     * defaults and age 26 are sent.
     */
    private BluetoothDataModel setUserData() {
        MyLog.info("");
        int age;
        int sex = 0x01;
        int weight = 0x32;
        int height = 0x19;
        if ( connector_base_helper != null && connector_base_helper.getUser() != null && connector_base_helper.getUser().getBirthday() != null ) {

            age = LocalDateTime.now().getYear() - connector_base_helper.getUser().getBirthday().getYear();
            sex = connector_base_helper.getUser().getSex();
            weight = (int) connector_base_helper.getUser().getWeight();
            height = connector_base_helper.getUser().getHeight();
        }
        else
            age = 26;

        // Command byte 0x01 is the one the 0xc0 acknowledgement reports as user data.
        byte[] data = {
                CONNECT_START, 0x01, 0x0a,
                ByteUtiles.intToByte(age),
                ByteUtiles.intToByte(sex),
                ByteUtiles.intToByte(weight),
                ByteUtiles.intToByte(height),
                ByteUtiles.intToByte(0xa5),
                ByteUtiles.intToByte(0x32)
        };

        return new BluetoothDataModel(data);
    }

    private BluetoothDataModel sendReset() {
        MyLog.info("");

        byte[] data = {};

        return new BluetoothDataModel(data);
    }

    private BluetoothDataModel setTrainingMode() {
        MyLog.info("");

        byte[] data = {};

        return new BluetoothDataModel(data);
    }


    private BluetoothDataModel setDisableKey() {
        MyLog.info("");

        byte[] data = {};

        return new BluetoothDataModel(data);
    }

    private BluetoothDataModel setEnableKey() {
        MyLog.info("");

        byte[] data = {};

        return new BluetoothDataModel(data);
    }


    private BluetoothDataModel sendStart() {
        MyLog.info("");

        byte[] data = {};

        return new BluetoothDataModel(data);
    }

    private BluetoothDataModel sendPause() {
        MyLog.info("");

        byte[] data = {};

        return new BluetoothDataModel(data);
    }

    /**
     * Queues the same level frame three times; the loop sends and removes each one separately.
     */
    private void sendTargetLevel(int level) {
        MyLog.info("");

        requestList.add(sendLevel(level));
        requestList.add(sendLevel(level));
        requestList.add(sendLevel(level));
    }

    /**
     * Level and incline frames share the 0x11 command, which the 0xc0 acknowledgement logs as
     * incline.
     */
    private BluetoothDataModel sendLevel(int level) {
        MyLog.info("");
        byte[] data = {
                CONNECT_START,
                0x11,
                0x01,
                ByteUtiles.intToByte(level)
        };

        return new BluetoothDataModel(data);
    }

    private BluetoothDataModel sendIncline(int incline) {
        MyLog.info("");
        byte[] data = {
                CONNECT_START,
                0x11,
                0x01,
                ByteUtiles.intToByte(incline)
        };

        return new BluetoothDataModel(data);
    }

    /**
     * Splits km/h into whole and hundredths: 5.0 gives 5 and 0, 0.1 gives 0 and 10.
     */
    private BluetoothDataModel sendSpeed(Double speed) {
        MyLog.info("");

        int first;
        int second;

        first = speed.intValue();
        second = (int)((speed * 100) - (first*100));
        // Hundredths not a multiple of ten get one added, so a computed 34 is sent as 35.
        if (second % 10 != 0) second++;

        byte[] data = {
                CONNECT_START,
                0x0f,
                0x02,
                ByteUtiles.intToByte(first),
                ByteUtiles.intToByte(second)
        };

        return new BluetoothDataModel(data);
    }

    // Timing
    private boolean removeUpdateSportInfo_Handler = false;
    /**
     * A Handler built without a Looper uses the Looper of the creating thread, so the send loop
     * runs on that thread.
     */
    private final Handler mUpdateSportInfo_Handler = new Handler();
    private final Runnable mUpdateSportInfo_Runnable = new UpdateSportInfo(this);


    /**
     * FIFO of outgoing frames; only the head is written, and each tick removes it once its write
     * succeeded.
     */
    private final List<BluetoothDataModel> requestList = new ArrayList<>();

    private DeviceSettings deviceSettings = null;
    /**
     * Starts at 0, so isBRE() is true until the 0xbb reply arrives.
     */
    private byte deviceType = 0x00;
    private int minLevel = 0;
    private int maxLevel = 0;
    private int minIncline;
    private int maxIncline;

    /**
     * Latest sport values; each frame overwrites only what it carries, so fields absent from a
     * layout keep their earlier values.
     */
    private int timeSecond;
    private double distance;
    private float speed;

    private int calory;
    private int hrc;
    private int rpm;
    private int watt;

    private int level;
    private int incline;

    /**
     * The flag must be cleared before posting, or the first run would exit at once.
     */
    private void startSportDataRefresh() {
        removeUpdateSportInfo_Handler = false;
        mUpdateSportInfo_Handler.post(mUpdateSportInfo_Runnable);
    }

    private void clearConnectCallbacks() {
        MyLog.info("");

        removeUpdateSportInfo_Handler = true;
        mUpdateSportInfo_Handler.removeCallbacks(mUpdateSportInfo_Runnable);
    }

    /**
     * One tick: drop the head if it was sent, drop it with a write error after three tries, make
     * sure something is queued, write the head, then post the next tick.
     */
    private class UpdateSportInfo implements Runnable {

        final Connector_Crosstrainer_Pafers_Smart final_connector_base;

        UpdateSportInfo(Connector_Crosstrainer_Pafers_Smart connector) {
            super();
            this.final_connector_base = connector;
        }

        @Override
        public void run() {

            if (removeUpdateSportInfo_Handler) {
                MyLog.warn("Wird aber nicht mehr ausgeführt");
                return;
            }

            MyLog.info("requestList.size "+requestList.size());
            boolean status_boolean = false;

            // Removal waits only for a successful write, not for the answered flag set by
            // checkAndRemove.
            if (requestList.size() > 0 && requestList.get(0).isSended()) {
                checkExtraSteuerung(requestList.get(0));
                try {
                    MyLog.info("requestList(0) beantwortet -> remove " + ByteUtiles.byteArraytoHexString(requestList.get(0).getData()));
                    requestList.remove(0);
                } catch (Exception e) {
                    MyLog.warn(e.getMessage());
                }
            }

            // Reached only after failed writes, since a successful one is removed on the next
            // tick; three failures lead to removal, an error and no further tick.
            if (requestList.size() > 0 && requestList.get(0).getSendCount() >= 3) {
                MyLog.error("SendCount >= 3 requestList.remove(0) " + ByteUtiles.byteArraytoHexString(requestList.get(0).getData()));

                try {
                    requestList.remove(0);
                    final_connector_base.callback_onError(Connector_Error.BluetoothGatt_Tx_Charateristic_Write_Error);
                    // Skips rescheduling; callback_onError also disconnects, which clears pending
                    // callbacks.
                    return;
                } catch (Exception e) {
                    MyLog.warn(e.getMessage());
                }
            }

            if (requestList.isEmpty()) {
                MyLog.info("requestList ist leer - Add sendAlive");
                requestList.add(sendAlive());
            }

            if (	(requestList.size() > 0) ) {
                try {
                    // The count goes up before the write, so a send that throws still counts as a
                    // try.
                    requestList.get(0).setSendCount(requestList.get(0).getSendCount() + 1);
                    status_boolean = send_command(requestList.get(0).getData());
                    requestList.get(0).setSended(status_boolean);
                } catch (Exception e) {
                    MyLog.warn(e.getMessage());
                }
            }

            // A failed write is retried after 200 ms; a successful one waits 400 ms and restarts
            // the timeout, which any incoming frame resets.
            if (!status_boolean) {
                mUpdateSportInfo_Handler.postDelayed(mUpdateSportInfo_Runnable, 200);
            }
            else
            {
                mUpdateSportInfo_Handler.postDelayed(mUpdateSportInfo_Runnable, 400);
                startTimeOut();
            }
        }
    }
}
