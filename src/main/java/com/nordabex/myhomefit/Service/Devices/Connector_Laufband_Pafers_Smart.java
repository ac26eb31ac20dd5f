/*
 * Drives a fitness device over a Bluetooth LE serial-port service and turns its reply frames into
 * SportData for the app. Connecting runs in a fixed chain: GATT connect, then service discovery,
 * then enabling notifications on the read characteristic; a successful descriptor write starts the
 * protocol. Outgoing frames wait in requestList, and a Handler-driven UpdateSportInfo runnable
 * writes the head frame every 400 ms (200 ms after a failed write), retrying and filling idle
 * ticks with a keep-alive. Incoming frames go through command_BT_ReadURAT, which switches on the
 * command byte, marks matching requests answered, stores device limits and sport values, and
 * reports through the callback_on... methods. The deviceType byte decides whether frames are read
 * bike-style (level, rpm, watt) or treadmill-style (incline), while a small simulator adds up time
 * and distance whenever playMode is 1.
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
import java.util.List;
import java.util.UUID;

import org.joda.time.LocalDateTime;

public class Connector_Laufband_Pafers_Smart extends Connector_Base {
    private static final UUID CLIENT_CHARACTERISTIC_CONFIG = UUID.fromString("");
    private static final UUID SERIAL_PORT = UUID.fromString("");
    private static final UUID CHARACTERISTIC_SERIAL_PORT_WRITE = UUID.fromString("");
    private static final UUID CHARACTERISTIC_SERIAL_PORT_READ = UUID.fromString("");
    // Sportdaten
    private int watt, rpm, calory, timeSecond, hrc, incline, level;
    /**
     * mSimulationTime and mLastRecordTime are in milliseconds; mSimulationDistance and distance
     * are in kilometres, and decodeSportDaten converts distance to metres.
     */
    private double mSimulationTime, mSimulationDistance, mLastRecordTime, distance;
    private float speed;
    /**
     * 0 = stopped, 1 = running, 2 = paused, set both by key events from the device (0x09) and by
     * key commands the app sent (checkExtraSteuerung); the simulator only adds time and distance
     * while this is 1.
     */
    private int playMode = 0;
    /**
     * Filled from byte 3 of the 0xBB reply. Before that reply it keeps the default 0, which isBRE
     * already treats as a bike-type device, so frames parsed earlier use the bike layout.
     */
    private byte deviceType;
    /**
     * The no-argument Handler binds to the Looper of the thread that builds the connector, so
     * every tick of the send loop runs on that thread.
     */
    private final Handler mUpdateSportInfo_Handler = new Handler();
    private final Runnable mUpdateSportInfo_Runnable = new UpdateSportInfo(this);
    /**
     * Checked at the start of each run, so a tick that is already dispatched does nothing once
     * clearConnectCallbacks has set it.
     */
    private boolean removeUpdateSportInfo_Handler = false;
    /**
     * FIFO of outgoing frames shared by the GATT callbacks, the public control methods and the
     * send loop; only the head is ever written, and it is removed on the tick after a successful
     * write, whether or not a reply arrived.
     */
    private final List<BluetoothDataModel> requestList = new ArrayList<>();
    private DeviceSettings deviceSettings = null;
    /**
     * minLevel and maxLevel are filled only by the bike branch of the 0x25 reply; the incline
     * range comes from that reply's treadmill branch or from the stored hometrainer record in the
     * 0x1f reply.
     */
    private int minLevel, maxLevel,maxIncline,minIncline;
    private float stepLevel;

    //1. Init
    public Connector_Laufband_Pafers_Smart(Context aContext, Connector_Base_Helper aConnector_base_helper, Connector_Interface aConnectorInterface) {
        super(aContext, aConnector_base_helper, aConnectorInterface);

        //Init Variablen
        minLevel = 0;
        maxLevel = 0;
        minIncline = 0;
        // Default incline ceiling used until a 0x25 reply or a hometrainer record replaces it.
        maxIncline = 16;
        stepLevel = 0.1f;

    }

    // 2. Gatt Connected
    private void command_BT_Connected() {
        // Runs only after the notification descriptor write succeeds, so replies to these queries
        // can arrive. For a treadmill the 0x1f speed-limit reply is what finally calls
        // callback_onConnected.
        MyLog.info("");
        callback_onMessage(context.getString(R.string.message_fordere_geraeteinfos_an));
        callback_onConnectionStateChange(StateDevice.PROTOCOL_CONNECTING);

        //Init Sport Values
        MyLog.info("Init Kommunikation");
        // The device-type query goes first so deviceType is set before later replies are parsed
        // with isBRE.
        requestList.add(getDeviceType());
        requestList.add(getUnit());

        requestList.add(getSpeedLimit());

        //Sportdaten Thread starten
        MyLog.info("Starte Kommunikation");
        // Sets the stop flag to false and posts the first tick at once; from then on each tick
        // re-posts itself.
        startSportDataRefresh();
    }

    // 3. Gatt Disconnect
    private void command_BT_Disconnected() {
        MyLog.info("");
        // Stops the running timeout and reports RSSI 0 before closing, so the UI shows no signal
        // even if the close returns early.
        resetTimeOut();
        callback_onRSSI(0); //Signal Weg
        callback_onDisconnected();
        command_BT_Close();
    }

    // 4. Gatt close
    private void command_BT_Close() {
        MyLog.info("");
        // Stops the send loop first, so no further ticks are posted against a GATT that is about
        // to be closed.
        clearConnectCallbacks();

        // Returns after reporting the error. callback_onError does not disconnect for
        // Bluetooth_No_Permission, which keeps disconnect → close → error from looping.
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


        mBluetooth_Connected_DeviceAddress = null;
        mBluetooth_Connected_DeviceName = null;
        mBluetoothInfo = null;
        // Cleared so the next connection builds new settings from fresh limit replies.
        deviceSettings = null;

        callback_onRSSI(0);

        callback_onConnectionStateChange(StateDevice.NONE);
        callback_onClose();
    }


    //Protcokol auswerten
    private void command_BT_ReadURAT(byte[] char_value) {

        // Logs every queued frame before parsing, so each reply can be matched to what is still
        // waiting.
        if (requestList != null) {
            for (int i = 0; i < requestList.size(); i++) {
                MyLog.info("Inhalt requestList(" + i + "): " + ByteUtiles.byteArraytoHexString(requestList.get(i).getData()));
            }
        }
        MyLog.info("Analyse = " + ByteUtiles.byteArraytoHexString(char_value));

        // Any received frame counts as a sign of life and resets the timeout that the send loop
        // starts after each write.
        resetTimeOut();

        // Byte 1 holds the command code and the payload starts at byte 3. An acknowledgement has
        // code 0xC0 and carries the acknowledged command's code in byte 3, e.g. ..., 0xC0, ...,
        // 0x01 acknowledges user data.
        switch (char_value[1]) {
            case (byte) 0xc0: //Antwort
                MyLog.info("Antwort: " + ByteUtiles.bytetoString(char_value[3]) + " " + ByteUtiles.bytetoString(char_value[4]));
                // Marks the first sent request with that code as answered; removing it is left to
                // the send loop.
                checkAndRemove(char_value[3]);

                switch (char_value[3]) {
                    case 0x01: //Trainigsmodus -> Userdaten
                        MyLog.info("Antwort: Userdaten ok");
                        break;
                    case 0x0a: //Taste -> start
                        if (char_value[4] == (byte) 0xC1) {
                            MyLog.info("Antwort: Start ok");
                        } else {
                            MyLog.info("Antwort: Taste ok: " + ByteUtiles.bytetoString(char_value[4]));
                        }
                        break;
                    case 0x07: //Puls Daten
                        MyLog.info("Antwort: Pulse ok");
                        break;
                    case 0x08: //Taste
                        MyLog.info("Antwort: Enable Key ok");
                        // After the key-enable acknowledgement the device waits for its own start
                        // key, which later arrives as a 0x09 key event.
                        callback_onMessage(context.getString(R.string.message_warte_auf_start_am_geraet));
                        break;
                    case 0x0f: //Level/Speed eingabe
                        MyLog.info("Antwort: Speed ok");
                        break;
                    case 0x11: //Steigung
                        MyLog.info("Antwort: Incline ok");
                        break;
                    case 0x23: //Puls Auswertung
                        MyLog.info("Antwort: Pulse Program ok");
                        break;
                    case 0x0e: //Custom Auswertung
                        MyLog.info("Antwort: Custom Program ok");
                        break;
                    case 0x16: //Watt Auswertung
                        MyLog.info("Antwort: Watt Program ok");
                        break;
                    case 0x15: //Sportdaten Antwort
                        MyLog.info("Antwort: Trainigsdaten ok");
                        break;
                    default:
                        MyLog.error("Antwort: Unbekannte -> " + ByteUtiles.byteArraytoHexString(char_value));
                        break;
                }
                break;
            case 0x25: //Levellimits
                if (isBRE()) {
                    MyLog.info("");

                    // Byte 3 is read as unsigned, so for a bike it is the highest level; the
                    // lowest level is fixed at 1.
                    maxLevel = ByteUtiles.byteToint(char_value[3]);
                    MyLog.info("0x25 - MaxLevel: " + maxLevel);

                    minLevel = 1;

                    //DeviceSettings ausfüllen
                    deviceSettings = new DeviceSettings(mBluetooth_Connected_DeviceName, mBluetooth_Connected_DeviceAddress, minLevel, maxLevel, 0, 0, 2000, (byte) 1, (byte) 1, (byte) 1);

                    callback_onMessage(context.getString(R.string.message_alle_geraetedaten_erhalten));
                    // For bike-type devices this reply ends the handshake and reports the device
                    // as connected.
                    callback_onConnected(deviceSettings);

                    MyLog.info("Connected");

                } else {
                    MyLog.info("Treadmill");

                    // For other devices the same byte is the incline ceiling, and a speed-limit
                    // query is queued so the 0x1f reply can finish the handshake.
                    maxIncline = ByteUtiles.byteToint(char_value[3]);
                    MyLog.info("0x25 - MaxIncline: " + maxIncline);

                    minIncline = 0;

                    requestList.add(getSpeedLimit());
                }

                checkAndRemove(0x25);
                break;
            case 0x0d: //Levelinfos
                checkAndRemove(0x0d);
                if (isBRE()) {
                    MyLog.info("Bike");
                    // Layout: bytes 3-4 seconds (big-endian), 5 whole km and 6 hundredths, 7-8
                    // calories, 9-10 speed whole and hundredths, 11 level, 12 pulse, 13 rpm, 14-15
                    // watt. Example: bytes 3-4 = 0x01 0x2C give 256 + 44 = 300 s; bytes 5-6 = 2,
                    // 25 give 2.25 km.
                    timeSecond = (char_value[3] & 0xFF) << 8 | (char_value[4] & 0xFF);
                    distance = (char_value[5] & 0xFF) + (double) char_value[6] / 100;
                    calory = (char_value[7] & 0xFF) << 8 | (char_value[8] & 0xFF);
                    speed = (char_value[9] & 0xFF) + (float) char_value[10] / 100;
                    level = ByteUtiles.byteToint(char_value[11]);
                    hrc = ByteUtiles.byteToint(char_value[12]);
                    rpm = ByteUtiles.byteToint(char_value[13]);
                    watt = (char_value[14] & 0xFF) << 8 | (char_value[15] & 0xFF);

                    MyLog.info("0x0d-Bike -> Level: " + level + " timeSecond: " + timeSecond + " distance: " + distance + " calory: " + calory + "" + hrc + "" + rpm + " watt: " + watt + " speed: " + speed);

                    // With false, the distance and calories just decoded are kept, but
                    // stepSimulator still overwrites timeSecond with the simulated running time.
                    stepSimulator(false, speed);

                } else {
                    MyLog.info("Other");
                    // Same layout as the bike branch up to byte 12, with byte 11 holding the
                    // incline; there are no rpm or watt bytes.
                    timeSecond = (char_value[3] & 0xFF) << 8 | (char_value[4] & 0xFF);
                    distance = (char_value[5] & 0xFF) + (double) char_value[6] / 100;
                    calory = (char_value[7] & 0xFF) << 8 | (char_value[8] & 0xFF);
                    speed = (char_value[9] & 0xFF) + (float) char_value[10] / 100;
                    incline = ByteUtiles.byteToint(char_value[11]);
                    hrc = ByteUtiles.byteToint(char_value[12]);

                    MyLog.info("0x0d-Other -> Incline: " + incline + " timeSecond: " + timeSecond + " distance: " + distance + " calory: " + calory + "" + hrc + " speed: " + speed);

                    stepSimulator(false, speed);
                }

                decodeSportDaten();
                break;
            case 0x1d:
                checkAndRemove(0x0d);

                if (isBRE()) {
                    // This frame has no time, distance or calorie fields. Bytes 3-4 are read into
                    // speed, e.g. 12 and 50 give 12.5, then 5 level, 6 pulse, 7 rpm, 8-9 watt.
                    byte distance_b = char_value[3];
                    byte distance_b_komma = char_value[4];
                    byte level_b = char_value[5];
                    byte hcr_b = char_value[6];
                    byte rpm_b = char_value[7];
                    byte watt_b_p1 = char_value[8];
                    byte watt_b_p2 = char_value[9];

                    level = ByteUtiles.byteToint(level_b);
                    speed = ByteUtiles.byteToint(distance_b) + ((float) distance_b_komma / 100);
                    hrc = ByteUtiles.byteToint(hcr_b);
                    rpm = ByteUtiles.byteToint(rpm_b);
                    watt = (watt_b_p1 & 0xFF) << 8 | (watt_b_p2 & 0xFF);

                    MyLog.info("0x1d-Bike -> Level: " + level + "" + hrc + "" + rpm + " watt: " + watt + " speed: " + speed);

                    // With true, stepSimulator derives distance and calories from the accumulated
                    // speed, because the frame has none.
                    stepSimulator(true, speed);

                } else {
                    timeSecond = (char_value[3] & 0xFF) << 8 | (char_value[4] & 0xFF);
                    distance = (char_value[5] & 0xFF) + (double) char_value[6] / 100;
                    calory = (char_value[7] & 0xFF) << 8 | (char_value[8] & 0xFF);
                    speed = (char_value[9] & 0xFF) + (float) char_value[10] / 100;
                    incline = ByteUtiles.byteToint(char_value[11]);
                    hrc = ByteUtiles.byteToint(char_value[12]);

                    MyLog.info("0x1d-Other -> Incline: " + incline + " timeSecond: " + timeSecond + " distance: " + distance + " calory: " + calory + "" + hrc + " speed: " + speed);

                    stepSimulator(true, speed);
                }

                decodeSportDaten();

                break;
            case 0x1f: //Speedlimit abrufen
                checkAndRemove(0x1f);

                // Bytes 3-4 hold the maximum speed and bytes 5-6 the minimum, each as whole part
                // plus hundredths; e.g. 0 and 80 give 0.8, which the (int) cast in DeviceSettings
                // truncates to 0.
                double minSpeedFull = char_value[5]; //Min Speed
                double minSpeed = char_value[6];
                minSpeed = minSpeedFull + (minSpeed / 100);

                double maxSpeedFull = char_value[3]; //Max Speed
                double maxSpeed = char_value[4];
                maxSpeed = maxSpeedFull + (maxSpeed / 100);

                MyLog.info("0x1f - Speedlimit: " + minSpeed + " - " + maxSpeed);

                // A stored hometrainer record with a positive incline ceiling replaces the
                // device's incline range and step size.
                if (connector_base_helper != null &&
                        connector_base_helper.getUser() != null &&
                        connector_base_helper.getHometrainer() != null &&
                        connector_base_helper.getHometrainer().getMaxIncline() > 0) {
                    minIncline = (int) connector_base_helper.getHometrainer().getMinIncline();
                    maxIncline = (int) connector_base_helper.getHometrainer().getMaxIncline();
                    stepLevel = connector_base_helper.getHometrainer().getStepLevel();

                    //Gerät Inkline oder Steigung
                    MyLog.info("Verwende min/max Level aus DB");
                    MyLog.info("minLevel: " + minIncline);
                    MyLog.info("maxLevel: " + maxIncline);
                    MyLog.info("stepLevel: " + stepLevel);
                }

                //DeviceSettings ausfüllen
                deviceSettings = new DeviceSettings(mBluetooth_Connected_DeviceName, mBluetooth_Connected_DeviceAddress, (int) minSpeed, (int) maxSpeed, minIncline, maxIncline, 0, (byte) 1, (byte) 1, (byte) 1); //Min / Max Incline
                // The step size is applied after construction because the constructor takes no
                // step argument.
                deviceSettings.setStepLevel(stepLevel);

                callback_onMessage(context.getString(R.string.message_alle_geraetedaten_erhalten));
                callback_onConnected(deviceSettings); //Fertig für den User
                MyLog.info("Connected");

                // Once the user is told the device is connected, the standard setup sequence is
                // queued so the device is ready for a start.
                quickstart();
                break;
            case (byte) 0xbb:
                // From here on, this byte decides which frame layout the 0x0d and 0x1d branches
                // use.
                deviceType = char_value[3];
                MyLog.info("0xBB - Devicetype: " + deviceType);
                checkAndRemove(0xbb);
                break;
            case (byte) 0x0c:
                MyLog.info("0x0c - Unit: " + char_value[3]);
                checkAndRemove(0x0c);
                break;
            // Key pressed on the device: byte 3 is 0 pause, 1 start, 2 reset. This sets playMode
            // directly, unlike checkExtraSteuerung, which reacts to keys the app sent.
            case (byte) 0x09:
                checkAndRemove(0x0a);
                switch (char_value[3]) {
                    case 0: //Pause
                        playMode = 2;
                        MyLog.info("Pause");
                        pauseSimulator();
                        callback_onMessage(context.getString(R.string.message_pause_erhalten));
                        break;
                    case 1: //Start
                        MyLog.info("Start");
                        // Start on the device is answered with a start frame so both sides agree
                        // on the running state.
                        requestList.add(sendStart());
                        startSimulator();
                        callback_onMessage(context.getString(R.string.message_start_erhalten));
                        callback_onMessage(context.getString(R.string.message_aktiv));
                        playMode = 1;
                        break;
                    case 2: //Reset
                        playMode = 0;
                        MyLog.info("Stop");
                        stopSimulator();
                        callback_onMessage(context.getString(R.string.message_stop_erhalten));
                        requestList.add(setDisableKey());
                        // After a reset the keys are disabled and the full setup sequence is
                        // queued again, so the device returns to waiting for a start.
                        quickstart();
                        break;
                    default:
                        MyLog.error("Falscher Key");
                        playMode = 0;
                        break;
                }
                break;
            default:
                MyLog.error("Unbekanntes Kommando: " + String.format("", char_value[1]));
                // An unknown code drops every queued command, pending user commands included, and
                // restarts the device-information queries.
                requestList.clear();

                MyLog.info("Add init");
                requestList.add(getDeviceType());
                requestList.add(getUnit());
                requestList.add(getMaxLevel());
                break;
        }
    }

    // Zustand nach gesendeter Taste anpassen
    private void checkExtraSteuerung(BluetoothDataModel bluetoothDataModel) {
        // Called by the send loop just before a sent head frame is removed, so only frames with
        // code 0x0a change local state, and only after their write succeeded.
        byte[] command = bluetoothDataModel.getData();
        if (command[1] != 0x0a) {
            return;
        }
        switch (command[3]) {
            case 0: //Stop/Pause
                MyLog.info("Stop/Pause gesendet");
                // Stop/Pause toggles: a first send pauses, and a second send while paused stops
                // and resets the counters.
                if (playMode == 2) {
                    playMode = 0;
                    MyLog.info("Stop");
                    stopSimulator();
                    callback_onMessage(context.getString(R.string.message_stop_erhalten));
                } else {
                    playMode = 2;
                    MyLog.info("Pause");
                    pauseSimulator();
                    callback_onMessage(context.getString(R.string.message_pause_erhalten));
                }
                break;
            case 1: //Start
                MyLog.info("Start gesendet");
                // Starting from stopped clears time and distance; starting from pause keeps them
                // and only moves the time baseline.
                if (playMode == 0) {
                    resetSimulator();
                }
                playMode = 1;
                startSimulator();
                callback_onMessage(context.getString(R.string.message_aktiv));
                break;
            case 2: //Reset
                MyLog.info("Reset gesendet");
                playMode = 0;
                callback_onMessage(context.getString(R.string.connector_iconsole_message_11));
                // The counters are cleared, but mLastRecordTime is not moved until the next start.
                resetSimulator();
                break;
            default:
                break;
        }
    }

    private void resetSimulator() {
        MyLog.info("");
        // Only the simulated totals are cleared; the fields sent in SportData change at the next
        // stepSimulator call.
        mSimulationDistance = 0;
        mSimulationTime = 0;
    }

    private void startSimulator() {
        MyLog.info("");
        resumeSimulator();
    }

    private void resumeSimulator() {
        MyLog.info("");
        // Moves the baseline to now, so the gap since the last step (for example a pause) is not
        // added when running resumes.
        mLastRecordTime = System.currentTimeMillis();
    }

    public void pauseSimulator() {
        // Only logs; accumulation stops because stepSimulator adds nothing while playMode is not
        // 1.
        MyLog.info("");
    }

    public void stopSimulator() {
        MyLog.info("");
        resetSimulator();
    }

    private void stepSimulator(boolean getcersechnet, double speed) {
        //Prüfe Age
        int age = 26;
        // Age is the difference of calendar years only, e.g. born in any month of a year 30 years
        // back gives 30; without a user or birthday it stays 26.
        if (connector_base_helper != null && connector_base_helper.getUser() != null && connector_base_helper.getUser().getBirthday() != null) {
            age = LocalDateTime.now().getYear() - connector_base_helper.getUser().getBirthday().getYear();
        }

        double currentTime = System.currentTimeMillis();
        if (playMode == 1) {
            // Speed is per hour and the interval is in ms, so 10 over 400 ms adds 10 * 400 /
            // 3,600,000 ≈ 0.00111 km.
            mSimulationDistance += (speed * (currentTime - mLastRecordTime) / 1000 / 60 / 60);
            mSimulationTime += (currentTime - mLastRecordTime);
        }

        // Always overwrites timeSecond, including values just decoded from a frame; the (short)
        // cast wraps past 32,767 s.
        timeSecond = (short) Math.round(mSimulationTime / 1000);

        if (getcersechnet) {
            distance = mSimulationDistance;
            // Example: 2 km at age 30 gives round(2 * 30 * 30 / 24) = 75.
            calory = (short) Math.round(distance * age * 30 / 24);
            MyLog.info(" timeSecond: " + timeSecond + " distance: " + distance + " calory: " + calory);
        } else {
            MyLog.info(" timeSecond: " + timeSecond);
        }
        // Updated on every step, even when not running, so a resume never adds the paused time.
        mLastRecordTime = currentTime;
    }

    private void decodeSportDaten() {
        long timestamp = System.currentTimeMillis();

        // Splits total seconds into minutes and remaining seconds, e.g. 125 → 2 min 5 s; the local
        // timeSecond shadows the field.
        int timeMinutes = timeSecond / 60;
        int timeSecond = this.timeSecond - timeMinutes * 60;

        // Kilometres to whole metres, truncated: 2.2567 km → 2256 m.
        int distanceMeters = (int) (distance * 1000);

        SportData sportData = new SportData(
                timestamp,
                timeMinutes,
                timeSecond,
                distanceMeters,
                calory,
                watt,
                hrc,
                0,
                speed,
                incline,
                speed,
                rpm,
                0,
                playMode,
                SportDataTyp.Sport,
                0,
                0
        );
        //Anzeigen
        if (callback == null)
            return;
        callback.onSportData(sportData);
    }

    private void checkAndRemove(int aktEnry) {
        // Sets the answered flag on the first entry that was already sent and whose byte 1 equals
        // the code; it does not remove anything. The cast lets codes like 0xbb match the signed
        // byte.
        if (requestList == null || requestList.size() == 0) {
            return;
        }
        for (int i = 0; i < requestList.size(); i++) {
            if ((requestList.get(i).getData()[1] == (byte) aktEnry) && requestList.get(i).isSended()) {
                requestList.get(i).setAwnsered(true);
                return;
            }
        }
    }

    private boolean isTreadmill() {
        // Only type 0x02 counts as treadmill; the control methods send speed and incline for it
        // and levels for everything else.
        if (deviceType == (byte) 0x02) {
            return true;
        }
        return false;
    }

    private boolean isBRE() {
        // Types 0x00 and 0x01 use the bike frame layout; any other value, 0x02 included, uses the
        // treadmill-style branch.
        if (deviceType == (byte) 0x00 || deviceType == (byte) 0x01) {
            return true;
        }
        return false;
    }

    private boolean send_command(byte[] bytes) {
        // Each failed check reports an error, and for every error except a missing permission
        // callback_onError tears the connection down, so the send loop stops too.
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
        BluetoothGattService serial_service = mBluetoothGatt.getService(SERIAL_PORT);
        if (serial_service == null) {
            MyLog.error("Service not found!");
            callback_onError(Connector_Error.BluetoothGatt_Service_Not_Found);
            return false;
        }
        BluetoothGattCharacteristic gattCharacteristic = serial_service.getCharacteristic(CHARACTERISTIC_SERIAL_PORT_WRITE);
        if (gattCharacteristic == null) {
            MyLog.error("Tx charateristic not found!");
            callback_onError(Connector_Error.BluetoothGatt_Tx_Charateristic_Not_Found);
            return false;
        }

        MyLog.info("Send to " + gattCharacteristic.getUuid().toString() + ": " + ByteUtiles.byteArraytoHexString(bytes));
        gattCharacteristic.setValue(bytes);

        // Written without GATT-level acknowledgement, so delivery is only confirmed by a reply
        // frame; true means the write was accepted for sending.
        gattCharacteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);
        boolean status;
        status = mBluetoothGatt.writeCharacteristic(gattCharacteristic);
        if (!status) {
            MyLog.debug("Tx charateristic write TXchar error");
        }
        return status;
    }

    private boolean setCharacteristicNotification() {
        // Notifications must be enabled both locally and by writing the client configuration
        // descriptor; the result of that write arrives in btGattCallback_onDescriptorWrite.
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
        BluetoothGattService serial_service = mBluetoothGatt.getService(SERIAL_PORT);
        if (serial_service == null) {
            MyLog.error("Service not found!");
            callback_onError(Connector_Error.BluetoothGatt_Service_Not_Found);
            return false;
        }

        BluetoothGattCharacteristic gattCharacteristic = serial_service.getCharacteristic(CHARACTERISTIC_SERIAL_PORT_READ);
        if (gattCharacteristic == null) {
            MyLog.error("Rx charateristic not found!");
            callback_onError(Connector_Error.BluetoothGatt_Tx_Charateristic_Not_Found);
            return false;
        }

        boolean status = false;
        status = mBluetoothGatt.setCharacteristicNotification(gattCharacteristic, true);
        MyLog.info("setCharacteristicNotification=" + status);

        BluetoothGattDescriptor gattDescriptor = gattCharacteristic.getDescriptor(CLIENT_CHARACTERISTIC_CONFIG);
        gattDescriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
        // Success of this write is what starts the protocol through command_BT_Connected.
        status = mBluetoothGatt.writeDescriptor(gattDescriptor);
        MyLog.info("writeDescriptor=" + status);

        return true;
    }

    @Override
    protected void btGattCallback_onReadRemoteRssi(BluetoothGatt gatt, int rssi, int status) {
        if (status == BluetoothGatt.GATT_SUCCESS) {
            // Only successful readings are forwarded; failed ones leave the last shown value.
            callback_onRSSI(rssi);
        }
    }

    @Override
    protected void btGattCallback_onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
        MyLog.info(Uuids.GATTCharacteristicLogString(gatt, characteristic, -1));
        // Notifications from other characteristics are logged only; just the read characteristic
        // feeds the protocol parser.
        if (CHARACTERISTIC_SERIAL_PORT_READ.equals(characteristic.getUuid())) {
            byte[] data = characteristic.getValue();
            command_BT_ReadURAT(data);
        }
    }

    @Override
    protected void btGattCallback_onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
        MyLog.info(Uuids.GATTCharacteristicLogString(gatt, characteristic, status));
    }

    @Override
    protected void btGattCallback_onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
        MyLog.info(Uuids.GATTCharacteristicLogString(gatt, characteristic, status));
        // A successful explicit read of the same characteristic is parsed like a notification.
        if (status == BluetoothGatt.GATT_SUCCESS && CHARACTERISTIC_SERIAL_PORT_READ.equals(characteristic.getUuid()) ) {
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
        // This is the final connection step: notifications are live, so the init queries can be
        // sent.
        if (status == BluetoothGatt.GATT_SUCCESS) {
            // Nun wird ein Kommando gesendet
            command_BT_Connected();
        } else {
            MyLog.error("Error beim DescriptorWrite " + descriptor.getUuid().toString());
            callback_onError(Connector_Error.BluetoothConnection_Failed);
        }
    }

    @Override
    protected void btGattCallback_onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
        MyLog.info("newState: " + newState);

        if (Utils.checkAndroid12BluetoothPermission(context)) {
            MyLog.error("No Bluetooth permission");
            callback_onError(Connector_Error.Bluetooth_No_Permission);
            return;
        }

        // newState	New connection state. Can be one of BluetoothProfile.STATE_*
        if (newState == BluetoothProfile.STATE_CONNECTED) {
            // The connection is established, so the internal scan flag is cleared.
            internScanAktiv = false;
            MyLog.info("Connected to GATT server.");
            // Starts the timeout before discovery, so a device that never answers is still caught.
            startTimeOut();
            // Nach dem Verbinden muss immer die discoverServices() aufgerufen werden.
            MyLog.info("Attempting to start service discovery:" + mBluetoothGatt.discoverServices());
        } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
            // Status 133 while internScanAktiv is false starts a new search instead of reporting a
            // disconnect; if the flag is still set, the normal disconnect path below runs.
            if (!internScanAktiv && status == 133) {
                MyLog.info("Error 133 From GATT -> Start Scan");
                callback_onConnectionStateChange(StateDevice.SEARCHING);
                command_SearchDevice();

                return;
            }
            internScanAktiv = false;
            callback_onConnectionStateChange(StateDevice.NONE);

            // In both branches the connection ends in command_BT_Disconnected, because
            // callback_onError disconnects for this error; the extra error only tells the app that
            // a workout was interrupted.
            if (playMode != 0) {
                MyLog.info("Workout aktiv -> send Error");
                callback_onError(Connector_Error.BluetoothConnection_Lost);
            } else {
                command_BT_Disconnected();
            }
            MyLog.info("Disconnected from GATT server. Status=" + status);
        }
    }

    @Override
    protected void btGattCallback_onServicesDiscovered(BluetoothGatt gatt, int status) {
        if (status == BluetoothGatt.GATT_SUCCESS) {
            // The search result is only logged; notification setup is tried either way and reports
            // its own errors.
            if (findService(gatt.getServices())) {
                MyLog.info("Serial Port V1");
            }
            if (this.setCharacteristicNotification()) {
                MyLog.info("setCharacteristicNotification=true");
            } else {
                MyLog.info("setCharacteristicNotification=false");
            }

        } else {
            MyLog.warn("onServicesDiscovered received: " + status);
            callback_onError(Connector_Error.BluetoothConnection_Failed);
        }
    }

    private boolean findService(List<BluetoothGattService> gattServices) {
        // The break only leaves the inner loop, so the remaining services are still scanned and
        // logged.
        boolean found = false;
        if (gattServices != null) {
            MyLog.info(">>>>>>>>> Find BLE Service V1 <<<<<<<<<<");
            for (BluetoothGattService gattService : gattServices) {
                List<BluetoothGattCharacteristic> gattCharacteristics = gattService.getCharacteristics();
                for (BluetoothGattCharacteristic gattCharacteristic : gattCharacteristics) {
                    MyLog.info(gattCharacteristic.getUuid().toString());
                    if (gattCharacteristic.getUuid().toString().equalsIgnoreCase(CHARACTERISTIC_SERIAL_PORT_READ.toString())) {
                        found = true;
                        MyLog.info("CHARACTERISTIC_SERIAL_PORT_READ");
                        break;
                    }
                }
            }
        }
        return found;
    }

    @Override
    protected void callback_onConnected(DeviceSettings deviceSettings) {
        MyLog.info("");
        // The CONNECTED state is published before the settings callback, so listeners see the
        // state change first.
        callback_onConnectionStateChange(StateDevice.CONNECTED);
        // aktiv Callback auslösen
        if (callback == null)
            return;
        callback.onConnected(deviceSettings);
    }

    @Override
    protected void callback_onDisconnected() {
        // Trennung ist jetzt abgeschlossen
        if (callback == null)
            return;
        callback.onDisconnected();
    }

    @Override
    protected void callback_onClose() {
        // Connector komplett geschlossen
        if (callback == null)
            return;
        callback.onClosed();
    }

    @Override
    protected void callback_onError(Connector_Error bluetoothError) {
        MyLog.info("" + bluetoothError.toString());
        // Every error other than a missing permission disconnects and closes the connection.
        if (bluetoothError != Connector_Error.Bluetooth_No_Permission) {
            command_BT_Disconnected();
        }
        if (callback == null)
            return;
        callback.onError(bluetoothError);
    }

    @Override
    protected void callback_onMessage(String message) {
        if (callback == null)
            return;
        callback.onMessage(message);
    }

    @Override
    protected void callback_onConnectionStateChange(StateDevice stateDevice) {
        if (callback == null)
            return;
        callback.onConnectionStateChange(stateDevice);
    }

    @Override
    public void setSettings(Connector_Base_Helper aConnector_base_helper) {
        // Replaces the helper that supplies the user and the hometrainer record; values already
        // derived from it are not recomputed.
        connector_base_helper = aConnector_base_helper;
    }

    @Override
    protected void callback_onRSSI(int rssi) {
        if (callback == null)
            return;
        callback.onRSSI(rssi);
    }

    // Ab jetzt die Geräte spezifischen Steuerbefehle
    @Override
    public void setStartSport() {
        MyLog.info("");
        // Only queued; the state change happens in checkExtraSteuerung after the frame is written.
        requestList.add(sendStart());
    }

    @Override
    public void setPauseSport() {
        //Starte oder Pause
        MyLog.info("");
        requestList.add(sendPause());
    }

    @Override
    public void setResetSport() {
        MyLog.info("");
        // Same sequence as quickstart, but it returns the controls to their minimum instead of
        // fixed start values.
        requestList.add(sendReset());
        requestList.add(setUserData());
        requestList.add(setTrainingMode());

        if (isTreadmill()) {
            //Steuerung auf 0
            MyLog.info("Treadmill");
            // The speed frame for 0.1 is built by sendSpeed with its rounding.
            requestList.add(sendSpeed(0.1)); //Speed Special
            requestList.add(sendIncline(minIncline)); //Incline eingabe
            requestList.add(setEnableKey()); //Taste einschalten
        } else {
            //Levelkommando
            MyLog.info("");
            // Bike-type devices get the minimum level, sent as three queued copies.
            sendTargetLevel(minLevel);
        }
    }

    @Override
    public void setUseWatt(boolean useWatt) {
        // Only logs; watt control has no effect here.
        MyLog.info("");
    }

    @Override
    public void setWatt(float aWatt) {
        // Only logs; watt targets are not sent.
        MyLog.info("");
    }

    @Override
    public void setLevel(float aLevel) {
        MyLog.info("");
        // For a treadmill the level value is sent as speed; for other devices it is truncated to
        // an integer level.
        if (isTreadmill()) {
            MyLog.info("Treadmill: " + aLevel);
            requestList.add(sendSpeed((double) aLevel));
        } else {
            MyLog.info("" + aLevel);
            sendTargetLevel((int) aLevel);
        }
    }

    @Override
    public void setIncline(float aIncline) {
        MyLog.info("");
        // Incline is sent only to treadmills; for other devices the call does nothing.
        if (isTreadmill()) {
            requestList.add(sendIncline((int) aIncline));
        } else {
            //Wird nicht unterstüzt
        }
    }

    @Override
    public void setLevelIncline(float aLevel, float aIncline) {
        MyLog.info("");
        // Speed or level is queued before incline, and the queue sends them in that order.
        setLevel(aLevel);
        setIncline(aIncline);
    }

    @Override
    public void destroy() {
        MyLog.info("");
        // Closes the GATT connection and stops the loop before the base class cleans up.
        command_BT_Close();
        super.onDestroy();
    }

    private BluetoothDataModel getDeviceType() {
        MyLog.info("");
        return new BluetoothDataModel(new byte[]{});
    }

    private BluetoothDataModel getUnit() {
        MyLog.info("");
        return new BluetoothDataModel(new byte[]{});
    }

    private BluetoothDataModel getMaxLevel() {
        MyLog.info("");
        return new BluetoothDataModel(new byte[]{});
    }

    private BluetoothDataModel getSpeedLimit() {
        MyLog.info("");
        return new BluetoothDataModel(new byte[]{});
    }

    /**
     * Queued only by the send loop when the queue is empty, so each tick has a frame to write.
     */
    private BluetoothDataModel sendAlive() {
        return new BluetoothDataModel(new byte[]{});
    }

    private void quickstart() {
        // Order matters: keys are enabled last, so the device waits for its own start key only
        // after user data, mode, speed 1.0 and incline 0 are set.
        MyLog.info("");
        requestList.add(sendReset());
        requestList.add(setUserData());
        requestList.add(setTrainingMode());

        requestList.add(sendSpeed(1.0)); //Speed Special

        requestList.add(sendIncline(0)); //Incline eingabe

        requestList.add(setEnableKey()); //Taste einschalten
    }

    private BluetoothDataModel setUserData() {
        MyLog.info("");
        //Prüfe Age
        int age = 26;
        int sex = 1;
        // Without a user or birthday, age 26 and sex 1 are sent.
        if (connector_base_helper != null && connector_base_helper.getUser() != null && connector_base_helper.getUser().getBirthday() != null) {
            age = LocalDateTime.now().getYear() - connector_base_helper.getUser().getBirthday().getYear();
            sex = connector_base_helper.getUser().getSex();
        }

        // Header 0x55, code 0x01, payload length 6, then age, sex and four fixed bytes; the 0xC0
        // acknowledgement with byte 3 = 0x01 confirms it.
        byte[] command = {(byte) 0x55, (byte) 0x01, (byte) 0x06, ByteUtiles.intToByte(age), ByteUtiles.intToByte(sex), ByteUtiles.intToByte(50), ByteUtiles.intToByte(25), ByteUtiles.intToByte(165), ByteUtiles.intToByte(50)};
        return new BluetoothDataModel(command);
    }

    private BluetoothDataModel sendReset() {
        MyLog.info("");
        return new BluetoothDataModel(new byte[]{});
    }

    private BluetoothDataModel setTrainingMode() {
        MyLog.info("");
        return new BluetoothDataModel(new byte[]{});
    }

    private BluetoothDataModel setDisableKey() {
        MyLog.info("");
        return new BluetoothDataModel(new byte[]{});
    }

    private BluetoothDataModel setEnableKey() {
        MyLog.info("");
        return new BluetoothDataModel(new byte[]{});
    }

    private BluetoothDataModel sendStart() {
        MyLog.info("");
        return new BluetoothDataModel(new byte[]{});
    }

    private BluetoothDataModel sendPause() {
        MyLog.info("");
        return new BluetoothDataModel(new byte[]{});
    }

    private void sendTargetLevel(int level) {
        // The same level frame is queued three times, so it is written on three separate ticks at
        // least 400 ms apart.
        MyLog.info("");
        requestList.add(sendLevel(level));
        requestList.add(sendLevel(level));
        requestList.add(sendLevel(level));
    }

    private BluetoothDataModel sendLevel(int level) {
        MyLog.info("");
        // Header 0x55, code 0x11, payload length 1, then the level byte.
        byte[] command = {(byte) 0x55, (byte) 0x11, (byte) 0x01, ByteUtiles.intToByte(level)}; //Level
        return new BluetoothDataModel(command);
    }

    private BluetoothDataModel sendIncline(int incline) {
        MyLog.info("");
        // Same frame layout and code as sendLevel, with the incline as the value byte.
        byte[] command = {(byte) 0x55, (byte) 0x11, (byte) 0x01, ByteUtiles.intToByte(incline)}; //Steigung
        return new BluetoothDataModel(command);
    }

    private BluetoothDataModel sendSpeed(Double speed) {
        MyLog.info("");
        // Splits the value into whole part and hundredths, e.g. 2.5 → 2 and 250 - 200 = 50.
        int mphFull = speed.intValue();
        double mph_pre = speed * 100d;
        double mphFull_post = mphFull * 100d;
        int mphRemaining = (int) (mph_pre - mphFull_post); // z.B 00,22
        // A hundredths value that is not a multiple of 10 is raised by one, e.g. 23 becomes 24; 50
        // stays 50.
        if (mphRemaining % 10 != 0) { //Rundung im kmH
            mphRemaining++;
        }

        // Header 0x55, code 0x0f, payload length 2, then whole part and hundredths.
        byte[] command = {(byte) 0x55, (byte) 0x0f, (byte) 0x02, ByteUtiles.intToByte(mphFull), ByteUtiles.intToByte(mphRemaining)}; //Geschwindigkeit
        return new BluetoothDataModel(command);
    }

    private void startSportDataRefresh() {
        // The flag must be cleared before posting, or the first tick would return at once.
        removeUpdateSportInfo_Handler = false;
        mUpdateSportInfo_Handler.post(mUpdateSportInfo_Runnable);
    }

    // Hält den Heartbeat an
    private void clearConnectCallbacks() {
        MyLog.info("");
        // stop Heartbeat
        removeUpdateSportInfo_Handler = true;
        // removeCallbacks drops the pending post, and the flag stops a tick that has already been
        // dispatched.
        mUpdateSportInfo_Handler.removeCallbacks(mUpdateSportInfo_Runnable);
    }

    @Override
    public void setWeiterStartSport(int value) {
    }

    private class UpdateSportInfo implements Runnable {

        final Connector_Laufband_Pafers_Smart outerClass;

        UpdateSportInfo(Connector_Laufband_Pafers_Smart connector) {
            outerClass = connector;
        }

        @Override
        public void run() {
            // Returns without re-posting, so the loop ends here for good.
            if (removeUpdateSportInfo_Handler) {
                MyLog.warn("Wird aber nicht mehr ausgef\u00fchrt");
                return;
            }

            //Clear Antworten, die da sind
            boolean command_is_write = false;
            MyLog.info("requestList.size " + requestList.size());

            if (requestList.size() > 0) {
                // A head frame that was written is removed on the next tick, answered or not;
                // checkExtraSteuerung first applies its local effect.
                if (requestList.get(0).isSended()) {
                    checkExtraSteuerung(requestList.get(0));

                    try {
                        MyLog.info("requestList(0) beantwortet -> remove " + ByteUtiles.byteArraytoHexString(requestList.get(0).getData()));
                        requestList.remove(0);
                    } catch (Exception e) {
                        MyLog.warn(e.getMessage());
                    }
                }
            }

            //Hole erste Eintrag
            if (requestList.size() > 0) {
                // The count rises once per write attempt, so after three failed writes the fourth
                // tick drops the frame, reports an error (which disconnects) and does not re-post.
                if (requestList.get(0).getSendCount() >= 3) {
                    MyLog.error("SendCount >= 3 requestList.remove(0) " + ByteUtiles.byteArraytoHexString(requestList.get(0).getData()));
                    try {
                        requestList.remove(0);
                        callback_onError(Connector_Error.BluetoothGatt_Tx_Charateristic_Write_Error);
                        return;
                    } catch (Exception e) {
                        MyLog.warn(e.getMessage());
                    }
                }
            }

            if (requestList.isEmpty()) {
                MyLog.info("requestList ist leer - Add sendAlive");
                // An empty queue gets a keep-alive, so every tick writes something and the timeout
                // stays in use.
                requestList.add(sendAlive());
            }


            if(requestList != null && requestList.size() > 0){
                try {
                    // The count is raised before writing, so attempts that throw are counted as
                    // well.
                    requestList.get(0).setSendCount(requestList.get(0).getSendCount() + 1);
                    command_is_write = send_command(requestList.get(0).getData());
                    // Only a written frame is marked sent; otherwise it stays at the head and is
                    // tried again.
                    requestList.get(0).setSended(command_is_write);
                }catch (Exception ex){
                    MyLog.warn(ex.getMessage());
                }
            }

            // A failed write is retried after 200 ms; a successful one waits 400 ms to give the
            // device time to reply.
            if (!command_is_write) {
                // Der Schreibvorgang auf das Gatt hat nicht geklappt. Versuche es in 200ms erneut.
                mUpdateSportInfo_Handler.postDelayed(mUpdateSportInfo_Runnable, 200);
            } else {
                // Wenn Kommando OK schicke ein heartbeat
                mUpdateSportInfo_Handler.postDelayed(mUpdateSportInfo_Runnable, 400); // Sendepause

                // TimeOut läuft jetzt
                startTimeOut();
            }
        }
    }
}
