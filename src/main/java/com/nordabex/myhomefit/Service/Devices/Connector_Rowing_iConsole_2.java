/*
 * Drives a rowing console over a BLE serial-port service. After the GATT connects, it finds which
 * of two UUID sets the device offers, turns on notifications, and then runs a request/answer
 * protocol. Every frame carries a header, a command byte, a client ID, a meter ID, any payload and
 * a checksum. A single-thread scheduler works through requestList one head entry at a time,
 * sending it at most three times until the matching answer marks it answered, and polls with ping
 * or read whenever the list is empty. Incoming notifications are joined, decoded and dispatched by
 * answer code B0–B7, which queue the next handshake step or turn sport frames into SportData for
 * the callback. The public control methods reach the device only by adding frames to requestList.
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

public class Connector_Rowing_iConsole_2 extends Connector_Base {

    /**
     * Standard Client Characteristic Configuration descriptor; writing ENABLE_NOTIFICATION_VALUE
     * to it turns on notifications for the read characteristic.
     */
    private static final UUID CLIENT_CHARACTERISTIC_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    /**
     * First UUID set (service, write, read), chosen whenever its read characteristic is present.
     */
    private static final UUID SERIAL_PORT_V1 = UUID.fromString("49535343-FE7D-4AE5-8FA9-9FAFD205E455");
    private static final UUID CHARACTERISTIC_SERIAL_PORT_WRITE_V1 = UUID.fromString("49535343-8841-43F4-A8D4-ECBE34729BB3");
    private static final UUID CHARACTERISTIC_SERIAL_PORT_READ_V1 = UUID.fromString("49535343-1e4d-4bd9-ba61-23c647249616");

    /**
     * Second UUID set, used only when the V1 read characteristic is absent.
     */
    private static final UUID SERIAL_PORT_V2 = UUID.fromString("0000fff0-0000-1000-8000-00805f9b34fb");
    private static final UUID CHARACTERISTIC_SERIAL_PORT_WRITE_V2 = UUID.fromString("0000fff2-0000-1000-8000-00805f9b34fb");
    private static final UUID CHARACTERISTIC_SERIAL_PORT_READ_V2 = UUID.fromString("0000fff1-0000-1000-8000-00805f9b34fb");

    /**
     * Active UUID set, filled in btGattCallback_onServicesDiscovered before notifications are
     * enabled; send_command and setCharacteristicNotification both look the service and
     * characteristics up through these fields.
     */
    private UUID SERIAL_PORT;
    private UUID CHARACTERISTIC_SERIAL_PORT_WRITE;
    private UUID CHARACTERISTIC_SERIAL_PORT_READ;

    /**
     * Runs UpdateSportInfo; startSportDataRefresh creates a new one on each connection, and
     * changeUpdateSportInfoInterval swaps the future when the period changes.
     */
    private ScheduledExecutorService mUpdateSportInfoExecutor;
    private ScheduledFuture<?> mUpdateSportInfoFutureTask;
    /**
     * The same Runnable instance is rescheduled every time, so all ticks share one
     * UpdateSportInfo.
     */
    private final Runnable mUpdateSportInfo_Runnable = new UpdateSportInfo(this);
    /**
     * Set by clearConnectCallbacks so that a tick that still runs after polling stopped returns at
     * once.
     */
    private boolean removeUpdateSportInfo_Handler = false;
    /**
     * One-shot timer that ends a pending weiterStart after timeOutRestart.
     */
    private Timer mTimeoutRestart;

    /**
     * Metres accumulated from differences in the device counter; zeroed on connect and by
     * setResetSport.
     */
    private int distance;
    /**
     * Device distance counter from the previous sport frame, the base for the next difference.
     */
    private int lastDistance;
    /**
     * Latest level, from byte 20 of sport frames or from B6 answers.
     */
    private int level;

    /**
     * IDs handed out by the device in B0 or B7 answers and zero until then; every outgoing frame
     * embeds them at bytes 2 and 3.
     */
    private byte clientID = (byte) 0x00;
    private byte meterID = (byte) 0x00;
    /**
     * 0 stopped, 1 started, 2 paused; set only by B5 key answers.
     */
    private int playMode = 0;

    /**
     * FIFO of outgoing frames. Only the head is sent, and it leaves the list once answered or
     * after three sends.
     */
    private final List<BluetoothDataModel> requestList = new ArrayList<>();
    private DeviceSettings deviceSettings = null;
    /**
     * Lowest level: 1 after B1, or 0 when the device reports a single level; used by setStartSport
     * when not resuming from a pause.
     */
    private int minLevel = 0;

    /**
     * First part of a split sport frame, null when no part is waiting.
     */
    private byte[] saveBytes = null;
    /**
     * True after B1; it decides whether an unknown answer restarts the handshake.
     */
    private boolean init_Finish = false;
    /**
     * False makes the idle poll a ping; true (set by B4) makes it a sport-data read.
     */
    private boolean shouldGetStatus = false;

    /**
     * Level to restore after a pause or a weiterStart.
     */
    private int saveLevel = 0;

    private boolean hasClientID = false;

    final long timeOutRestart = 5 * 1000;             // 5sec bereich nach start um automatischen weiterstart zu erkennen
    /**
     * weiterStartCounterAktiv catches up with weiterStartCounterNeu when a weiterStart ends; while
     * the two differ, sport frames are tagged and reported as running.
     */
    private int weiterStartCounterAktiv = 0;
    private int weiterStartCounterNeu = 0;

    public Connector_Rowing_iConsole_2(Context context, Connector_Base_Helper connector_base_helper, Connector_Interface callback) {
        super(context, connector_base_helper, callback);
    }

    // BLE Connection #################################################################################################

    private void command_BT_Connected() {
        // Runs once the notification descriptor is written. It clears all protocol state from an
        // earlier session before polling starts, so IDs, half-joined frames and queued requests
        // don't carry over. The queue is then seeded with get_client_ID, built after the IDs were
        // zeroed.
        MyLog.info("");
        callback_onMessage(context.getString(R.string.message_fordere_geraeteinfos_an));
        callback_onConnectionStateChange(StateDevice.PROTOCOL_CONNECTING);

        MyLog.info("Init Kommunikation");
        hasClientID = false;
        init_Finish = false;
        shouldGetStatus = false;
        clientID = (byte) 0x00;
        meterID = (byte) 0x00;

        saveBytes = null;
        requestList.clear();
        requestList.add(get_client_ID());

        distance = 0;

        MyLog.info("Starte Kommunikation");
        startSportDataRefresh();
    }

    /**
     * Disconnect path: the callback hears of the disconnect first, and command_BT_Close then
     * reports the close.
     */
    private void command_BT_Disconnected() {
        MyLog.info("");

        resetTimeOut();

        callback_onRSSI(0);

        //Event senden -> Meldung
        callback_onDisconnected();

        command_BT_Close();
    }


    /**
     * Stops polling and the weiterStart timer first, so no tick writes to a GATT that is being
     * closed. Without permission it returns after reporting the error, before the GATT and device
     * fields are cleared. Otherwise it closes the GATT, clears the connection fields and
     * deviceSettings, and reports state NONE and the close.
     */
    private void command_BT_Close() {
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
            try {
                mBluetoothGatt.close();
            } catch (Exception e) {
                MyLog.error(e.getMessage());
            }

            mBluetoothGatt = null;
        }
        mBluetooth_Connected_DeviceAddress = null;
        mBluetooth_Connected_DeviceName = null;
        mBluetoothInfo = null;
        deviceSettings = null;

        //callback
        callback_onRSSI(0);
        callback_onConnectionStateChange(StateDevice.NONE);

        //connector close melden
        callback_onClose();
    }

    // encode BLE data ##################################################################################################

    // Byte in bArr erfolgt -1 Verschlüsselung
    private void decodeBytes(byte[] bArr) {
        // Undoes the +1 shift from encodeBytes in place. Only index 2 up to the second-to-last
        // byte change, so the header at 0, the code at 1 and the trailing checksum stay raw. The
        // byte cast wraps, e.g. 0x00 becomes 0xFF.
        for (int i = 2; i < bArr.length - 1; i++)
            bArr[i] = (byte) (bArr[i] - 1);
    }

    // byte in bArr erfolgt +1 Verschlüsselung
    private void encodeBytes(byte[] bArr) {
        // Adds 1 to the same index range in place. Callers therefore fill the IDs and payload
        // first and write the checksum afterwards, into the skipped last slot. Example: clientID
        // 0x00 is sent as 0x01, and 0xFF wraps to 0x00.
        for (int i = 2; i < bArr.length - 1; i++)
            bArr[i] = (byte) (bArr[i] + 1);
    }


    /**
     * Entry point for every complete incoming frame, from notifications and from reads. Each
     * answer code is the request code plus 0x10 (A0 gives B0, up to A6 giving B6), so each case
     * first marks the matching request answered with checkAndRemove; B7 marks A0 instead.
     */
    private void command_BT_ReadURAT(byte[] bArr) {
        // decodData is the same array as bArr, not a copy. After decodeBytes every later read of
        // bArr, including the one in decodeSportDaten, sees decoded values.
        byte[] decodData = bArr;

        decodeBytes(decodData);
        MyLog.info("Analyse - bArr[1]=" + String.format("%02X ", decodData[1]) + " Länge=" + bArr.length + " (" + ("" + ByteUtiles.byteArraytoHexString(decodData)) + ")");

        // Liste jederzeit mit gesendeten Befehlen
        if (requestList != null) {
            for (int i1 = 0; i1 < requestList.size(); i1++) {
                MyLog.info("requestList " + i1 + ": " + ByteUtiles.byteArraytoHexString(requestList.get(i1).getData()));
            }
        }

        // resetTimeOut runs for every frame before its code is looked at, unknown codes included.
        resetTimeOut();

        switch (decodData[1]) {


            // B0 answers both get_client_ID and ping, which send the same A0 bytes, and
            // hasClientID tells them apart. The first answer supplies the IDs; later ones move the
            // handshake on to A1.
            case (byte) 0xB0:                  // ClientID und MeterID

                checkAndRemove(0xA0);

                // Kurz nach Verbindungsaufbau
                if (!hasClientID) {

                    MyLog.info("B0 Antwort get_ClientID");
                    // Bytes 2 and 3 are already decoded here, so plain IDs are stored; encodeBytes
                    // shifts them again when each new frame is built.
                    clientID = bArr[2];
                    meterID = bArr[3];
                    MyLog.info("New ClientID: " + ByteUtiles.bytetoString(clientID) + " MeterID: " + ByteUtiles.bytetoString(meterID));
                    hasClientID = true;
                    // contains compares whole frames, and ping() now embeds the new IDs. The
                    // earlier get_client_ID frame with zero IDs therefore counts as a duplicate
                    // only if the device returned zero IDs.
                    if (!contains(requestList, ping())) {
                        MyLog.info("Add ping");
                        init_Finish = false;
                        requestList.add(ping());
                    }

                } else {  // Pingauswertung
                    MyLog.info("Ping Start");
                    // Once the IDs are known, any B0 leads to the device-info request A1, queued
                    // at most once.
                    if (!contains(requestList, init_A1())) {
                        MyLog.info("Add init_A1");
                        requestList.add(init_A1());
                    }

                }
                break;

            // B1 ends the handshake. init_Finish becomes true, which changes how unknown answers
            // are handled, and the level range is reported through onConnected.
            case (byte) 0xB1:                   // Erhalt Infodaten über das Gerät

                MyLog.info("B1");

                checkAndRemove(0xA1);

                init_Finish = true;

                minLevel = 1;
                // Only the upper bound comes from the device, at decoded byte 4; the lower bound
                // is fixed at 1. Example: byte 4 = 0x10 gives levels 1 to 16.
                int maxLevel = ByteUtiles.byteToint(decodData[4]);
                MyLog.info("Level min:" + minLevel + " max:" + maxLevel);

                // A device reporting a maximum of 1 has no level range, so both bounds become 0,
                // and setStartSport then sends level 0.
                if (minLevel == maxLevel) {
                    MyLog.info("Kein Level");
                    minLevel = 0;
                    maxLevel = 0;
                }

                // Built from the connected device's name and address and the level range; the
                // other arguments are constants.
                deviceSettings = new DeviceSettings(
                        mBluetooth_Connected_DeviceName,
                        mBluetooth_Connected_DeviceAddress,
                        minLevel,
                        maxLevel,
                        0, 0, 0,
                        (byte) 0x01,
                        (byte) 0x01,
                        (byte) 0x01);

                callback_onMessage(context.getString(R.string.message_alle_geraetedaten_erhalten));
                callback_onConnected(deviceSettings);

                MyLog.info("Connected");

                // Continues the chain A3, B3, A4, B4, read, which ends in regular sport-data
                // polling.
                if (!contains(requestList, init_A3())) {
                    MyLog.info("Add init_A3");
                    requestList.add(init_A3());
                }
                break;

            // B2 carries sport data. A frame that arrived in parts was joined to at least 23 bytes
            // in btGattCallback_onCharacteristicChanged before getting here.
            case (byte) 0xB2:                   // SportDaten

                MyLog.info("B2");
                checkAndRemove(0xA2);
                MyLog.info("Decode: " + ByteUtiles.byteArraytoHexString(decodData));
                decodeSportDaten(bArr);

                break;

            // The mode byte is only logged; any B3 leads to A4.
            case (byte) 0xB3:                   // SportMode lesen (Workout, HeartRate, Cal, Time, Dis, Program

                MyLog.info("B3");

                checkAndRemove(0xA3);
                MyLog.info("SportMode Set=" + String.format("%02X ", decodData[4]));
                if (!contains(requestList, init_A4())) {
                    MyLog.info("Add init_A4");
                    requestList.add(init_A4());
                }
                break;

            case (byte) 0xB4:                   // SportMode Set

                MyLog.info("B4");
                checkAndRemove(0xA4);
                MyLog.info("SportData SetTime=" + String.format("%02X ", decodData[4]));
                // From here on the empty-queue fallback in UpdateSportInfo polls with read()
                // instead of ping(), so each idle tick asks for sport data.
                shouldGetStatus = true;
                // Abruf Daten
                if (!contains(requestList, read())) {
                    MyLog.info("Add read");
                    requestList.add(read());
                }
                break;

            // B5 answers the A5 control frames. Key byte 4 sets playMode, which decodeSportDaten
            // uses for distance and level, and which btGattCallback_onConnectionStateChange uses
            // to decide whether a disconnect is reported as a lost connection.
            case (byte) 0xB5:                   // keyCode - Nicht immer wird das Gerät mittels B5 gestartet/resetet

                checkAndRemove(0xA5);

                switch (decodData[4]) {
                    case (byte) 0x00:                   // Call for STOP
                        MyLog.info("Stop");
                        callback_onMessage(context.getString(R.string.message_stop_erhalten));
                        // Stop also re-queues A3, so the mode chain runs again before the next
                        // workout.
                        playMode = 0;
                        // Infos müssen neu abgerufen werden.
                        if (!contains(requestList, init_A3())) {
                            MyLog.info("Add init_A3");
                            requestList.add(init_A3());
                        }
                        break;

                    case (byte) 0x01:                   // Call for START
                        MyLog.info("Start");
                        callback_onMessage(context.getString(R.string.message_start_erhalten));
                        playMode = 1;
                        break;

                    case (byte) 0x02:                   // Call for PAUSE
                        MyLog.info("Pause");
                        callback_onMessage(context.getString(R.string.message_pause_erhalten));
                        // The level kept for the pause is the last one seen in a sport frame or a
                        // B6 answer; decodeSportDaten shows it while paused, and setStartSport
                        // restores it.
                        saveLevel = level;
                        MyLog.info("saveLevel: " + saveLevel);
                        playMode = 2;
                        break;

                    case (byte) 0x03:                   // Call for RESET -> z.B. Iconsole Taste
                        MyLog.info("Reset");
                        callback_onMessage(context.getString(R.string.message_warte_auf_start_am_geraet));
                        // Reset queues a read so that the next sport frame shows the device's
                        // state.
                        playMode = 0;
                        // Status auf Start abfragen
                        if (!contains(requestList, read())) {
                            MyLog.info("Add read");
                            requestList.add(read());
                        }
                        break;

                    default:
                        // Unknown key codes are treated as stopped.
                        playMode = 0;
                        MyLog.error("Falscher Key");
                        break;
                }
                break;

            case (byte) 0xB6:                   // Set Level

                MyLog.info("B6");

                checkAndRemove(0xA6);

                MyLog.info("Antwort Level");
                // The echoed level is read, already decoded, from byte 4 as a signed byte, without
                // the unsigned conversion that decodeSportDaten uses.
                level = bArr[4];
                MyLog.info("Antwort Level: " + level);
                break;


            case (byte) 0xB7:                   // Auslesen des Status

                MyLog.info("B7");

                // B7 marks the pending A0 request answered, as B0 does.
                checkAndRemove(0xA0);

                // Only 6-byte frames are inspected. For status 0x00 or 0x03 the IDs are taken
                // again and a ping is queued, so the A1 step follows as after the first B0; other
                // status values change nothing.
                if (bArr.length == 6) {

                    switch (decodData[4]) {

                        case (byte) 0x00: // nach Tastendruck
                        case (byte) 0x03: // Program lief und ist beendet
                            MyLog.info("B7 Antwort get_ClientID");
                            clientID = bArr[2];
                            meterID = bArr[3];
                            MyLog.info("New ClientID: " + ByteUtiles.bytetoString(clientID) + " MeterID: " + ByteUtiles.bytetoString(meterID));
                            hasClientID = true;
                            if (!contains(requestList, ping())) {
                                MyLog.info("Add ping");
                                init_Finish = false;
                                requestList.add(ping());
                            }
                            break;
                    }
                }
                break;

            default:
                // Any unrecognised answer code drops every queued request.
                MyLog.error("Unbekanntes Antwort: " + String.format("%02X ", decodData[1]));
                // Uses the same lock as UpdateSportInfo, so the clear cannot interleave with a
                // polling tick.
                synchronized (requestList) {
                    requestList.clear();

                    // Before B1 has arrived, the handshake restarts from A0 with the current IDs.
                    // After it, the empty list is refilled by the polling fallback on the next
                    // tick.
                    if (!init_Finish) {
                        MyLog.info("Unbekanntes Antwort - Clear List + Add init_A0");
                        init_Finish = false;
                        shouldGetStatus = false;
                        requestList.add(init_A0());
                    } else {
                        MyLog.info("Unbekanntes Antwort - Clear List/Kein Abbruch");
                    }
                }
                break;
        }
    }

    /**
     * Turns a decoded B2 frame into SportData. Fields are two-byte pairs in base 100, high part
     * first. Distance accumulates across frames from the device's counter, and while a weiterStart
     * is pending the reported play mode is forced to 1 and the frame carries a hint.
     */
    private void decodeSportDaten(byte[] bArr) {


        // Frames shorter than 23 bytes are dropped without touching distance or any state; the
        // highest index read is 21.
        if (bArr.length < 23) {
            MyLog.warn("Zu wenig Daten: " + bArr.length);
            return;
        }

        // Minutes and seconds are single unsigned bytes taken as they are.
        int allTimeInMinute = ByteUtiles.byteToint(bArr[4]);
        int allTimeInSecond = ByteUtiles.byteToint(bArr[5]);
        // Example: bytes 6 and 7 holding 12 and 34 give 12 * 100 + 34 = 1234 m. Pulse, speed, both
        // kcal values, watt and rpm use the same scheme.
        int meter = (ByteUtiles.byteToint(bArr[6]) * 100) + ByteUtiles.byteToint(bArr[7]);
        int pulse = (ByteUtiles.byteToint(bArr[8]) * 100) + ByteUtiles.byteToint(bArr[9]);
        int kmh = (ByteUtiles.byteToint(bArr[10]) * 100) + ByteUtiles.byteToint(bArr[11]);
        int kcalmin = (ByteUtiles.byteToint(bArr[12]) * 100) + ByteUtiles.byteToint(bArr[13]);
        int kcalall = (ByteUtiles.byteToint(bArr[14]) * 100) + ByteUtiles.byteToint(bArr[15]);
        int watt = (ByteUtiles.byteToint(bArr[16]) * 100) + ByteUtiles.byteToint(bArr[17]);
        int rpm = (ByteUtiles.byteToint(bArr[18]) * 100) + ByteUtiles.byteToint(bArr[19]);

        level = ByteUtiles.byteToint(bArr[20]);
        int sportMode = ByteUtiles.byteToint(bArr[21]);     //0=workout

        // While paused (playMode 2) the reported level is saveLevel rather than byte 20.
        int useLevel = level;
        if (playMode == 2) {
            useLevel = saveLevel;
        }

        // Da es leider nur Sportmode > Zeit gibt muss hier die Distance berechnet werden
        if (playMode == 0) {
            // While stopped, lastDistance follows the device counter, so the difference below is 0
            // and distance grows only while playMode is 1 or 2.
            lastDistance = meter;
        }

        // A drop in the device counter from its top (99xx, the most its two base-100 bytes hold) is
        // taken as a rollover at the next power of ten. Example: lastDistance = 9991 has 4 digits,
        // neu becomes "10000", and 10000 - 9991 = 9 plus the new count are added. Any other drop is
        // a reset of the device counter, which counts again from 0: only the new count is added.
        if (meter < lastDistance) {

            //Beispiel: lastDistance = 9991, neu = 0
            int minusSize = String.valueOf(lastDistance).length();
            StringBuilder neu = new StringBuilder("1");
            for (int qq = 1; qq <= minusSize; qq++) {
                neu.append("0");
            }
            int calc = Integer.parseInt(neu.toString()) - lastDistance;
            distance += (lastDistance >= 9900 ? calc : 0) + meter;
        } else {
            distance += (meter - lastDistance);
        }

        // neu mit ergänzung
        lastDistance = meter;

        // Only the callback sees the forced value 1; the playMode field keeps the device's state,
        // which the checks further down still need.
        int actPlayMode = playMode;

        // weiterstartsaktiv -> nötige Änderung für erkennung des weiterstart
        if (weiterStartCounterAktiv != weiterStartCounterNeu) {
            MyLog.info("weiterstart: playMode ist: " + actPlayMode + "->1");
            actPlayMode = 1;
        }

        // RPM und Watt Wert an Hometrainer anpassen
        int newRPM = 0;
        if (rpm > 0) {
            // Example: rpm 56 becomes 28 by integer division.
            newRPM = rpm / 2;
        }

        int newWatt = 0;
        if (watt > 0) {
            // Example: watt 15 becomes 150, and with a trainer divider of 2 about 75. A zero
            // divider skips the division, and an exception there keeps 150 and is only logged.
            newWatt = watt * 10;
            if (connector_base_helper != null && connector_base_helper.getHometrainer() != null && connector_base_helper.getHometrainer().getHasWattDivider() != 0) {

                try {
                    newWatt = Math.round(newWatt / connector_base_helper.getHometrainer().getHasWattDivider());
                } catch (Exception e) {
                    MyLog.error("check Database HasWattDivider");
                }
            }
        }


        // Carries the accumulated distance, the adjusted rpm and watt, useLevel and actPlayMode in
        // place of the raw values.
        SportData sportData = new SportData(System.currentTimeMillis(), allTimeInMinute, allTimeInSecond, distance, kmh, newWatt, kcalall, pulse, newRPM, 0f, useLevel, 0, kcalmin, actPlayMode, SportDataTyp.Sport, 0, 0);

        // Weiterstart abfangen und informieren
        if (weiterStartCounterAktiv != weiterStartCounterNeu) {
            MyLog.info("Weiterstart aktiv");
            sportData.setHint(SportData.HINT_WEITERSTART);

            // Abschalten nach 5 sek
            if (sportData.getAllTimeInSecond() < 5) {
                // A seconds value under 5 is taken as a fresh run. If the device is running again,
                // the weiterStart is complete and its timer is cancelled. If it is stopped,
                // startWorkout and the saved level are queued so the new run keeps the earlier
                // resistance.
                if (playMode != 0) {
                    MyLog.info("Weiterstart beended");
                    weiterStartCounterAktiv = weiterStartCounterNeu;
                    resetTimeOutRestart();
                } else {
                    // Reset erfolgt -> neuen Start durchführen um Level zu halten
                    MyLog.info("Weiterstart reset erfolgt -> Start + SetLevel: " + saveLevel);
                    // The contains check on startWorkout keeps repeated frames from queuing the
                    // pair twice; the level frame is added only together with it.
                    if (!contains(requestList, startWorkout())) {
                        MyLog.info("Add startWorkout");
                        requestList.add(startWorkout());
                        requestList.add(levelWorkout(saveLevel));
                    }
                }
            }
        }

        // Receivers get weiterStartCounterAktiv, which lags weiterStartCounterNeu until the
        // weiterStart completes or its timer fires.
        sportData.setWeiterStartCounter(weiterStartCounterAktiv);

        if (callback == null) {
            return;
        }

        callback.onSportData(sportData);
    }


    /**
     * Removes nothing itself. It flags the first sent request whose command byte matches as
     * answered, and UpdateSportInfo drops it when it is the head. Index 1 is never encoded, so the
     * raw command byte can be compared. An answer with no matching sent request changes nothing.
     */
    private void checkAndRemove(int awnser) {

        if (requestList == null || requestList.size() == 0) {
            return;
        }

        for (int i = 0; i < requestList.size(); i++) {
            if (requestList.get(i).getData()[1] == (byte) awnser && requestList.get(i).isSended()) {
                requestList.get(i).setAwnsered(true);
                break;
            }
        }
    }

    /**
     * Duplicate check over the full frame bytes, IDs and checksum included, so two frames differ
     * whenever clientID or meterID changed between building them. A null or empty list contains
     * nothing.
     */
    private boolean contains(List<BluetoothDataModel> list, BluetoothDataModel dataModel) {

        if (list == null || list.size() == 0) {
            return false;
        }

        for (int i = 0; i < list.size(); i++) {
            if (Arrays.equals(list.get(i).getData(), dataModel.getData())) {                    // Daten bereits in der Liste, wird nicht erneut hinzugefügt
                return true;
            }
        }
        return false;
    }

    /**
     * Writes one frame to the write characteristic of the service that onServicesDiscovered chose.
     * Each failed precondition reports an error, and callback_onError then disconnects, except for
     * the permission error. The result is true only when writeCharacteristic accepted the write,
     * and it becomes the entry's sended flag.
     */
    private boolean send_command(byte[] bArr) {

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

        // checkAndroid12BluetoothPermission returns true when permission is missing, as every
        // caller here treats it.
        if (Utils.checkAndroid12BluetoothPermission(context)) {
            MyLog.error("No Bluetooth permission");
            callback_onError(Connector_Error.Bluetooth_No_Permission);
            return false;
        }

        BluetoothGattService mBluetoothGattService = mBluetoothGatt.getService(SERIAL_PORT);
        if (mBluetoothGattService == null) {
            MyLog.error("Service not found!");
            callback_onError(Connector_Error.BluetoothGatt_Service_Not_Found);
            return false;
        }
        BluetoothGattCharacteristic bluetoothGattCharacteristic = mBluetoothGattService.getCharacteristic(CHARACTERISTIC_SERIAL_PORT_WRITE);
        if (bluetoothGattCharacteristic == null) {
            MyLog.error("Charateristic not found!");
            callback_onError(Connector_Error.BluetoothGatt_Tx_Charateristic_Not_Found);
            return false;
        }
        // Logs characters 4 to 7 of the UUID string, e.g. fff2 for the V2 write characteristic.
        MyLog.info("Send to (" + bluetoothGattCharacteristic.getUuid().toString().substring(4, 8) + "): " + ("" + ByteUtiles.byteArraytoHexString(bArr)));
        bluetoothGattCharacteristic.setValue(bArr);
        // WRITE_TYPE_DEFAULT is a write that expects a response.
        bluetoothGattCharacteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
        boolean boolTx = mBluetoothGatt.writeCharacteristic(bluetoothGattCharacteristic);
        if (!boolTx) {
            MyLog.debug("Tx charateristic write TXchar error");
        }
        return boolTx;
    }


    /**
     * Enables notifications on the read characteristic locally, then on the device by writing the
     * configuration descriptor. The device's confirmation arrives in
     * btGattCallback_onDescriptorWrite, which starts the protocol. Returns true once the write was
     * issued, whatever writeDescriptor reported.
     */
    private boolean setCharacteristicNotification() {
        BluetoothGattService mBluetoothGattService;
        BluetoothGattCharacteristic characteristic;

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

        mBluetoothGattService = mBluetoothGatt.getService(SERIAL_PORT);
        if (mBluetoothGattService == null) {
            MyLog.error("Service not found!");
            callback_onError(Connector_Error.BluetoothGatt_Service_Not_Found);
            return false;
        }

        characteristic = mBluetoothGattService.getCharacteristic(CHARACTERISTIC_SERIAL_PORT_READ);
        if (characteristic == null) {
            MyLog.error("Rx charateristic not found!");
            callback_onError(Connector_Error.BluetoothGatt_Tx_Charateristic_Not_Found);
            return false;
        }

        //Start listen on Characteristic
        MyLog.info("setCharacteristicNotification=" + mBluetoothGatt.setCharacteristicNotification(characteristic, true));
        BluetoothGattDescriptor descriptor = characteristic.getDescriptor(CLIENT_CHARACTERISTIC_CONFIG);
        descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
        MyLog.info("writeDescriptor=" + mBluetoothGatt.writeDescriptor(descriptor));

        return true;
    }

    @Override
    protected void btGattCallback_onReadRemoteRssi(BluetoothGatt gatt, int rssi, int status) {
        // Only successful RSSI reads are passed on.
        if (status == BluetoothGatt.GATT_SUCCESS) {
            callback_onRSSI(rssi);
        }
    }

    @Override
    protected void btGattCallback_onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {

        // Joins sport frames that arrive over several notifications. A notification with code B2
        // that is shorter than 23 bytes is kept in saveBytes, and later notifications are appended
        // until the total reaches 23. Example: 20 bytes then 3 bytes give one 23-byte frame. While
        // saveBytes is set, every notification is appended, whatever its code.
        MyLog.info(Uuids.GATTCharacteristicLogString(gatt, characteristic, -1));

        // Data receive
        if (CHARACTERISTIC_SERIAL_PORT_READ.equals(characteristic.getUuid())) {

            //Daten ermitteln und verarbeiten

            if (saveBytes != null) {
                // Teil 2
                byte[] bX = characteristic.getValue();
                byte[] result = new byte[saveBytes.length + bX.length];
                System.arraycopy(saveBytes, 0, result, 0, saveBytes.length);
                System.arraycopy(bX, 0, result, saveBytes.length, bX.length);
                MyLog.info("Teil x (" + bX.length + ") " + ByteUtiles.byteArraytoHexString(bX));

                // Shorter totals keep waiting for another part.
                if (result.length >= 23) {
                    MyLog.info("Erg (" + result.length + ") " + ByteUtiles.byteArraytoHexString(result));
                    command_BT_ReadURAT(result);
                    saveBytes = null;
                } else {
                    saveBytes = result;
                    MyLog.info("Wait next Bytes");
                }
            } else {

                // Antwort für Sportdaten nicht immer vollständig
                if (characteristic.getValue().length >= 2 && characteristic.getValue()[1] == (byte) 0xB2 && characteristic.getValue().length < 23) {
                    // Requiring a length of at least 2 makes sure index 1 exists before the code
                    // is checked.
                    saveBytes = characteristic.getValue();
                    MyLog.info("Teil 1 (" + saveBytes.length + ") " + ByteUtiles.byteArraytoHexString(saveBytes));
                } else {
                    MyLog.info("Erg (" + characteristic.getValue().length + ") " + ByteUtiles.byteArraytoHexString(characteristic.getValue()));
                    command_BT_ReadURAT(characteristic.getValue());
                }
            }
        }
    }

    @Override
    protected void btGattCallback_onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
        MyLog.info(Uuids.GATTCharacteristicLogString(gatt, characteristic, status));
    }

    @Override
    protected void btGattCallback_onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
        // Reads of the read characteristic go through the same dispatcher as notifications,
        // without joining.
        MyLog.info(Uuids.GATTCharacteristicLogString(gatt, characteristic, status));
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
        // Success here is the last setup step: command_BT_Connected resets the protocol state and
        // starts polling. Failure is reported as a failed connection, which also closes it.
        MyLog.info(Uuids.GATTDescriptorLogString(gatt, descriptor, status));
        if (status == BluetoothGatt.GATT_SUCCESS) {
            command_BT_Connected();
        } else {
            MyLog.error("Error beim DescriptorWrite " + descriptor.getUuid().toString());
            callback_onError(Connector_Error.BluetoothConnection_Failed);
        }
    }

    @Override
    protected void btGattCallback_onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {

        // CONNECTED starts the timeout and service discovery, continued in
        // btGattCallback_onServicesDiscovered. DISCONNECTED with status 133 while no internal scan
        // runs starts a new search; any other disconnect sets state NONE and ends in
        // command_BT_Disconnected.
        MyLog.info("newState: " + newState);

        if (Utils.checkAndroid12BluetoothPermission(context)) {
            MyLog.error("No Bluetooth permission");
            callback_onError(Connector_Error.Bluetooth_No_Permission);
            return;
        }

        if (newState == BluetoothProfile.STATE_CONNECTED) {

            internScanAktiv = false;
            MyLog.info("Connected to GATT server.");

            startTimeOut();

            MyLog.info("Attempting to start service discovery:" + mBluetoothGatt.discoverServices());           // -> onServicesDiscovered ->

        } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {

            //Fehler 133: Suche neu starten
            if (!internScanAktiv && status == 133) {
                MyLog.info("Error 133 From GATT -> Start Scan");

                callback_onConnectionStateChange(StateDevice.SEARCHING);
                command_SearchDevice();
            } else {

                // Clearing internScanAktiv lets a later status 133 trigger a scan again.
                internScanAktiv = false;

                callback_onConnectionStateChange(StateDevice.NONE);

                // Workout aktiv? -> Melden
                if (playMode != 0) {
                    // During a workout the loss is reported as BluetoothConnection_Lost.
                    // callback_onError then runs command_BT_Disconnected too, so both branches
                    // close the connection.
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
        // Chooses the UUID set by which read characteristic is present, checking V1 first, so a
        // device offering both uses V1. If neither is found, the three fields keep what they held
        // before; notifications are attempted in either case.
        if (status == BluetoothGatt.GATT_SUCCESS) {

            List<BluetoothGattService> services = gatt.getServices();

            // alten V1 Service abrufen
            if (findService_V1(services)) {
                MyLog.info("Serial Port V1");

                SERIAL_PORT = SERIAL_PORT_V1;
                CHARACTERISTIC_SERIAL_PORT_READ = CHARACTERISTIC_SERIAL_PORT_READ_V1;
                CHARACTERISTIC_SERIAL_PORT_WRITE = CHARACTERISTIC_SERIAL_PORT_WRITE_V1;
            } else if (findService_V2(services)) {
                MyLog.info("Serial Port V2");
                SERIAL_PORT = SERIAL_PORT_V2;
                CHARACTERISTIC_SERIAL_PORT_READ = CHARACTERISTIC_SERIAL_PORT_READ_V2;
                CHARACTERISTIC_SERIAL_PORT_WRITE = CHARACTERISTIC_SERIAL_PORT_WRITE_V2;
            }

            // Notification aktivieren (-> onDescriptorWrite)
            if (setCharacteristicNotification()) {
                MyLog.info("setCharacteristicNotification=true");
            } else {
                MyLog.info("setCharacteristicNotification=false");
            }
        } else {
            MyLog.warn("received: " + status);
            callback_onError(Connector_Error.BluetoothConnection_Failed);
        }
    }

    /**
     * Scans every characteristic of every service for the V1 read UUID, comparing strings without
     * regard to case. The break leaves only the inner loop, so the remaining services are still
     * scanned and logged. A null list gives false.
     */
    private boolean findService_V1(List<BluetoothGattService> gattServices) {
        boolean res = false;
        if (gattServices == null) {
            return false;
        }

        MyLog.info(">>>>>>>>> Find BLE Service V1 <<<<<<<<<<");
        for (BluetoothGattService gattService : gattServices) {
            List<BluetoothGattCharacteristic> gattCharacteristics = gattService.getCharacteristics();
            for (BluetoothGattCharacteristic gattCharacteristic : gattCharacteristics) {

                // gefunden Characteristic V1 anhand der UUID
                MyLog.info(gattCharacteristic.getUuid().toString());
                if (gattCharacteristic.getUuid().toString().equalsIgnoreCase(CHARACTERISTIC_SERIAL_PORT_READ_V1.toString())) {
                    res = true;
                    MyLog.info("CHARACTERISTIC_SERIAL_PORT_READ");
                    break;
                }
            }
        }
        return res;
    }

    /**
     * Same search as findService_V1, for the V2 read UUID.
     */
    private boolean findService_V2(List<BluetoothGattService> gattServices) {
        boolean res = false;
        if (gattServices == null) {
            return false;
        }

        MyLog.info(">>>>>>>>> Find BLE Service V2 <<<<<<<<<<");
        for (BluetoothGattService gattService : gattServices) {
            List<BluetoothGattCharacteristic> gattCharacteristics = gattService.getCharacteristics();
            for (BluetoothGattCharacteristic gattCharacteristic : gattCharacteristics) {

                // gefunden Characteristic V2 anhand der UUID
                MyLog.info(gattCharacteristic.getUuid().toString());
                if (gattCharacteristic.getUuid().toString().equalsIgnoreCase(CHARACTERISTIC_SERIAL_PORT_READ_V2.toString())) {
                    res = true;
                    MyLog.info("CHARACTERISTIC_SERIAL_PORT_READ_V2");
                    break;
                }
            }
        }
        return res;
    }

    // Callbacks ##############################################################################

    @Override
    protected void callback_onConnected(DeviceSettings deviceSettings) {
        // Sets state CONNECTED before handing over the settings.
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


    @Override
    protected void callback_onError(Connector_Error connector_error) {
        // Every error except a missing permission also disconnects and closes before the callback
        // hears of it. Leaving out the permission error stops a loop: command_BT_Close itself
        // reports Bluetooth_No_Permission, and disconnecting again would call it once more.
        MyLog.info("" + connector_error.toString());

        if (connector_error != Connector_Error.Bluetooth_No_Permission) {
            command_BT_Disconnected();
        }
        if (callback == null) {
            return;
        }
        callback.onError(connector_error);
    }

    @Override
    protected void callback_onMessage(String message_text) {
        if (callback == null) {
            return;
        }
        callback.onMessage(message_text);
    }

    @Override
    protected void callback_onConnectionStateChange(StateDevice stateDevice) {
        if (callback == null) {
            return;
        }
        callback.onConnectionStateChange(stateDevice);
    }

    @Override
    public void setSettings(Connector_Base_Helper connector_base_helper) {
        // Replaces the helper that decodeSportDaten consults for the watt divider.
        this.connector_base_helper = connector_base_helper;
    }

    @Override           // RSSI Werte
    protected void callback_onRSSI(int rssi) {
        if (callback == null) {
            return;
        }
        callback.onRSSI(rssi);
    }

    // Steurungen zum Device ########################################################################

    @Override
    public void setStartSport() {
        // Queues a start frame plus a level frame: the level saved at the pause when resuming,
        // otherwise minLevel. If a start frame is already queued, nothing is added.
        MyLog.info("");

        if (!contains(requestList, startWorkout())) {
            MyLog.info("Add startWorkout");
            requestList.add(startWorkout());

            // Level anpassen
            if (playMode == 2) {
                requestList.add(levelWorkout(saveLevel));
            } else {
                requestList.add(levelWorkout(minLevel));
            }
        }
    }

    @Override
    public void setPauseSport() {
        // Queues one pause frame; the B5 answer with key 0x02 then stores the level and sets
        // playMode 2.
        MyLog.info("");
        if (!contains(requestList, pauseWorkout())) {
            MyLog.info("Add pauseWorkout");
            requestList.add(pauseWorkout());
        }
    }

    @Override
    public void setWeiterStartSport(int counter) {
        // Begins a weiterStart. The new counter differs from weiterStartCounterAktiv until
        // decodeSportDaten sees a fresh run or the 5-second timer copies it over. The current
        // level is kept for restoring, and a stop frame is queued for the device.
        MyLog.info("WeiterStart beginnt Counter: " + counter + " akt. Level: " + level);
        weiterStartCounterNeu = counter;

        // Level merken
        saveLevel = level;

        startTimeOutRestart();

        if (!contains(requestList, stopWorkout())) {
            MyLog.info("Add stopWorkout");
            requestList.add(stopWorkout());
        }
    }

    @Override
    public void setResetSport() {
        // Ends any pending weiterStart by zeroing both counters, starts the accumulated distance
        // again from 0, and queues a stop frame.
        MyLog.info("");

        // Weiterstart aufheben
        weiterStartCounterAktiv = 0;
        weiterStartCounterNeu = 0;

        distance = 0;

        if (!contains(requestList, stopWorkout())) {
            MyLog.info("Add stopWorkout");
            requestList.add(stopWorkout());
        }
    }

    @Override
    public void setUseWatt(boolean on) {
        MyLog.info("");
        //z.Z nicht möglich
    }

    @Override
    public void setWatt(float watt) {
        MyLog.info("");
        //z.Z nicht möglich
    }

    @Override
    public void setLevel(float level) {
        // The float is truncated, e.g. 7.9 becomes 7, and levelWorkout then casts it to a byte.
        MyLog.info("");
        if (!contains(requestList, levelWorkout((int) level))) {
            MyLog.info("Add levelWorkout=" + level);
            requestList.add(levelWorkout((int) level));
        }
    }

    @Override
    public void setIncline(float Incline) {
        MyLog.info("");
        //z.Z nicht möglich
    }

    @Override
    public void setLevelIncline(float level, float incline) {
        MyLog.info("");
        //z.Z nicht möglich
    }

    @Override
    public void destroy() {
        // Closing first shuts the polling executor down and releases the GATT before the base
        // class cleans up.
        MyLog.info("");
        command_BT_Close();
        super.onDestroy();
    }

    // commands ###############

    private BluetoothDataModel get_client_ID() {
        // First request after connecting, built while the IDs are still 0. -16 and -96 are the
        // signed forms of 0xF0 and 0xA0, so the bytes equal those of ping() and init_A0().
        // Example: F0 A0 00 00 encodes to F0 A0 01 01, and the checksum is (0xF0 + 0xA0 + 1 + 1) &
        // 0xFF = 0x92.
        MyLog.info("");
        BluetoothDataModel bluetoothDataModel;
        byte[] bArr = new byte[5];
        bArr[0] = -16;
        bArr[1] = -96;
        bArr[2] = clientID;
        bArr[3] = meterID;
        encodeBytes(bArr);
        bArr[4] = byteChecksum(bArr);

        bluetoothDataModel = new BluetoothDataModel(bArr);
        return bluetoothDataModel;
    }

    private BluetoothDataModel init_A0() {
        // Restart frame queued after an unknown answer before B1; same layout as get_client_ID,
        // with the current IDs.
        MyLog.info("");
        BluetoothDataModel bluetoothDataModel;
        byte[] bArr = new byte[5];
        bArr[0] = -16;
        bArr[1] = -96;
        bArr[2] = clientID;
        bArr[3] = meterID;
        encodeBytes(bArr);
        bArr[4] = byteChecksum(bArr);

        bluetoothDataModel = new BluetoothDataModel(bArr);
        return bluetoothDataModel;
    }

    private BluetoothDataModel init_A1() {
        // Device-info request; -95 is the signed form of 0xA1. Its answer B1 carries the maximum
        // level.
        MyLog.info("");
        BluetoothDataModel bluetoothDataModel;
        byte[] bArr = new byte[5];
        bArr[0] = -16;
        bArr[1] = -95;
        bArr[2] = clientID;
        bArr[3] = meterID;
        encodeBytes(bArr);
        bArr[4] = byteChecksum(bArr);

        bluetoothDataModel = new BluetoothDataModel(bArr);
        return bluetoothDataModel;
    }

    private BluetoothDataModel init_A3() {
        // Sport-mode request with one zero payload byte, which is sent as 0x01 after encoding.
        MyLog.info("");
        BluetoothDataModel bluetoothDataModel;
        byte[] bArr = new byte[6];
        bArr[0] = (byte) 0xf0;
        bArr[1] = (byte) 0xa3;
        bArr[2] = clientID;
        bArr[3] = meterID;
        bArr[4] = (byte) 0x00;
        encodeBytes(bArr);
        bArr[5] = byteChecksum(bArr);

        bluetoothDataModel = new BluetoothDataModel(bArr);
        return bluetoothDataModel;
    }

    private BluetoothDataModel init_A4() {
        // Twelve-byte frame with seven zero payload bytes, each sent as 0x01; its answer B4
        // switches polling from ping to read.
        MyLog.info("");
        BluetoothDataModel bluetoothDataModel;
        byte[] bArr = new byte[12];
        bArr[0] = (byte) 0xf0;
        bArr[1] = (byte) 0xa4;
        bArr[2] = clientID;
        bArr[3] = meterID;
        bArr[4] = (byte) 0x00;
        bArr[5] = (byte) 0x00;
        bArr[6] = (byte) 0x00;
        bArr[7] = (byte) 0x00;
        bArr[8] = (byte) 0x00;
        bArr[9] = (byte) 0x00;
        bArr[10] = (byte) 0x00;
        encodeBytes(bArr);
        bArr[11] = byteChecksum(bArr);

        bluetoothDataModel = new BluetoothDataModel(bArr);
        return bluetoothDataModel;
    }

    private BluetoothDataModel resetWorkout() {
        // Same bytes as stopWorkout: key 0x03.
        MyLog.info("");
        BluetoothDataModel bluetoothDataModel;
        byte[] bArr = new byte[6];
        bArr[0] = (byte) 0xf0;
        bArr[1] = (byte) 0xA5;
        bArr[2] = clientID;
        bArr[3] = meterID;
        bArr[4] = (byte) 0x03;                  // 1 Start, 2 Pause, 3 Stop/Reset • Controls the workout
        encodeBytes(bArr);
        bArr[5] = byteChecksum(bArr);

        bluetoothDataModel = new BluetoothDataModel(bArr);
        return bluetoothDataModel;
    }

    private BluetoothDataModel startWorkout() {

        // All workout-control frames share code A5 and differ only in byte 4, so contains tells
        // start, pause and stop apart by that byte.
        MyLog.info("");
        BluetoothDataModel bluetoothDataModel;
        byte[] bArr = new byte[6];
        bArr[0] = (byte) 0xf0;
        bArr[1] = (byte) 0xA5;
        bArr[2] = clientID;
        bArr[3] = meterID;
        bArr[4] = (byte) 0x01;                  // 1 Start, 2 Pause, 3 Stop/Reset • Controls the workout
        encodeBytes(bArr);
        bArr[5] = byteChecksum(bArr);

        bluetoothDataModel = new BluetoothDataModel(bArr);
        return bluetoothDataModel;
    }

    private BluetoothDataModel pauseWorkout() {
        MyLog.info("");
        BluetoothDataModel bluetoothDataModel;
        byte[] bArr = new byte[6];
        bArr[0] = (byte) 0xf0;
        bArr[1] = (byte) 0xA5;
        bArr[2] = clientID;
        bArr[3] = meterID;
        bArr[4] = (byte) 0x02;                  // 1 Start, 2 Pause, 3 Stop/Reset • Controls the workout
        encodeBytes(bArr);
        bArr[5] = byteChecksum(bArr);

        bluetoothDataModel = new BluetoothDataModel(bArr);
        return bluetoothDataModel;
    }


    private BluetoothDataModel stopWorkout() {
        MyLog.info("");
        BluetoothDataModel bluetoothDataModel;
        byte[] bArr = new byte[6];
        bArr[0] = (byte) 0xf0;
        bArr[1] = (byte) 0xA5;
        bArr[2] = clientID;
        bArr[3] = meterID;
        bArr[4] = (byte) 0x03;                  // 1 Start, 2 Pause, 3 Stop/Reset • Controls the workout
        encodeBytes(bArr);
        bArr[5] = byteChecksum(bArr);

        bluetoothDataModel = new BluetoothDataModel(bArr);
        return bluetoothDataModel;
    }

    private BluetoothDataModel levelWorkout(int level) {
        // The level goes into byte 4 as a byte, keeping only its low 8 bits, and is then shifted
        // by one like any payload. Example: level 5 is sent as 0x06.
        MyLog.info("");
        BluetoothDataModel bluetoothDataModel;
        byte[] bArr = new byte[6];
        bArr[0] = (byte) 0xf0;
        bArr[1] = (byte) 0xA6;
        bArr[2] = clientID;
        bArr[3] = meterID;
        bArr[4] = (byte) level;
        encodeBytes(bArr);
        bArr[5] = byteChecksum(bArr);

        bluetoothDataModel = new BluetoothDataModel(bArr);
        return bluetoothDataModel;
    }

    private BluetoothDataModel read() {          // Generic

        // Sport-data request A2, answered by B2; it is the idle poll once shouldGetStatus is true.
        BluetoothDataModel bluetoothDataModel;
        byte[] bArr = new byte[5];
        bArr[0] = (byte) 0xf0;
        bArr[1] = (byte) 0xa2;
        bArr[2] = clientID;
        bArr[3] = meterID;
        encodeBytes(bArr);
        bArr[4] = byteChecksum(bArr);

        bluetoothDataModel = new BluetoothDataModel(bArr);
        return bluetoothDataModel;
    }


    private BluetoothDataModel ping() {
        // Idle poll before B4 and the follow-up after the first B0, built with the current IDs.
        MyLog.info("");
        BluetoothDataModel bluetoothDataModel;
        byte[] bArr = new byte[5];
        bArr[0] = (byte) 0xf0;
        bArr[1] = (byte) 0xa0;
        bArr[2] = clientID;
        bArr[3] = meterID;
        encodeBytes(bArr);
        bArr[4] = byteChecksum(bArr);

        bluetoothDataModel = new BluetoothDataModel(bArr);
        return bluetoothDataModel;
    }

    /**
     * Sums every byte except the last slot as signed Java bytes and keeps the low 8 bits, which
     * equals the unsigned sum modulo 256. It must run after encodeBytes so that it covers the
     * bytes actually sent.
     */
    private byte byteChecksum(byte[] bArr) {
        int i;
        int sum = 0;
        for (i = 0; i < bArr.length - 1; i++) {
            sum += bArr[i];
        }
        return (byte) (sum & 255);
    }

    private void resetTimeOutRestart() {

        // Cancels and drops the weiterStart timer; does nothing when none is set.
        if (mTimeoutRestart != null) {
            MyLog.info("Weiterstar: Clear");
            mTimeoutRestart.cancel();
            mTimeoutRestart.purge();
            mTimeoutRestart = null;
        }
    }

    private synchronized void startTimeOutRestart() {

        // Replaces any running timer with one that fires once after timeOutRestart (5000 ms) and
        // copies weiterStartCounterNeu into weiterStartCounterAktiv. This ends the weiterStart
        // even when no fresh run was seen. The task runs on the timer thread, not the polling
        // thread.
        resetTimeOutRestart();

        MyLog.info("Weiterstart");
        // A daemon thread, so a pending timer does not keep the process alive.
        mTimeoutRestart = new Timer(("timeoutTimerRestart"), true);
        mTimeoutRestart.schedule(new TimerTask() {

            @Override
            public void run() {
                MyLog.error("Weiterstart: Fire TimeoutRestart ->");

                // Weiterstart auf Ziel
                weiterStartCounterAktiv = weiterStartCounterNeu;

            }
        }, timeOutRestart);
    }

    //SportData System ###########################################################################################

    private void startSportDataRefresh() {
        // Starts polling on a new single-thread executor, after shutting down any earlier one so
        // the old loop schedules no new ticks. The first tick runs at once and reschedules itself
        // through changeUpdateSportInfoInterval, so the 200 ms period holds only until then.
        MyLog.info("");
        removeUpdateSportInfo_Handler = false;
        if (mUpdateSportInfoExecutor != null) {
            mUpdateSportInfoExecutor.shutdown();
        }

        // Threadbasierte
        synchronized (this) {
            mUpdateSportInfoExecutor = Executors.newSingleThreadScheduledExecutor();
            mUpdateSportInfoFutureTask = mUpdateSportInfoExecutor.scheduleAtFixedRate(mUpdateSportInfo_Runnable, 0, 200, TimeUnit.MILLISECONDS);
        }
    }

    //Stoppt das erfassen der Sportdaten, Callbacks sind nicht mehr zu erwarten
    private void clearConnectCallbacks() {

        // Stops polling: the flag makes any tick that still runs return at once, and shutdown
        // stops further periodic ticks. Polling restarts only through startSportDataRefresh, which
        // clears the flag.
        MyLog.info("");
        removeUpdateSportInfo_Handler = true;

        if (mUpdateSportInfoExecutor != null) {
            mUpdateSportInfoExecutor.shutdown();
        }
    }


    // Timer zur abfrage updates
    private class UpdateSportInfo implements Runnable {

        final Connector_Rowing_iConsole_2 outerClass;

        UpdateSportInfo(Connector_Rowing_iConsole_2 outerClass) {
            this.outerClass = outerClass;
        }

        /**
         * One polling tick, under the requestList lock. It drops the head if answered, gives up on
         * a head sent three times, refills an empty list with ping or read, sends the head and
         * sets the next tick 500 ms later. Only the head is ever sent, so requests go out in
         * order, one at a time.
         */
        @Override
        public void run() {

            if (removeUpdateSportInfo_Handler) {
                MyLog.warn("Wird aber nicht mehr ausgeführt");
                return;
            }

            boolean dataSend = false;
            synchronized (requestList) {
                MyLog.info("requestList.size " + requestList.size());

                // An answered head is removed and the next entry is sent in the same tick.
                if(requestList.size() > 0 && requestList.get(0).isSended() && requestList.get(0).isAwnsered()){
                    try {
                        MyLog.info("Awnserd requestList.remove(0) " + ByteUtiles.byteArraytoHexString(requestList.get(0).getData()));
                        requestList.remove(0);
                    } catch (Exception e) {
                        MyLog.warn(e.getMessage());
                    }
                }

                // Auf die Antwort warten, MAX 3x versuchen
                if(requestList.size() > 0 && requestList.get(0).getSendCount() >= 3){
                    MyLog.error("SendCount >= 20 requestList.remove(0) " + ByteUtiles.byteArraytoHexString(requestList.get(0).getData()));
                    try {
                        // After three unanswered sends the request is dropped and a write error is
                        // reported; callback_onError then disconnects and closes, which stops this
                        // loop. Example: ticks 1 to 3 raise sendCount to 3, and tick 4 gives up
                        // unless an answer arrived first.
                        requestList.remove(0);

                        callback_onError(Connector_Error.BluetoothGatt_Tx_Charateristic_Write_Error);
                        return;

                    } catch (Exception e) {
                        MyLog.warn(e.getMessage());
                    }
                }

                // The list is never left empty here, so a request is always waiting for an answer,
                // and this keeps sport data flowing.
                if (requestList.isEmpty()) {
                    MyLog.info("requestList.size leer - Add Ping");
                    // Sobald aktiv genutzt wird
                    if (!shouldGetStatus) {
                        requestList.add(ping());
                    } else {
                        requestList.add(read());
                    }
                }

                if (requestList.size() > 0) {
                    try {

                        // The count rises before the write, so failed writes also count toward the
                        // three attempts.
                        requestList.get(0).setSendCount(requestList.get(0).getSendCount() + 1);

                        dataSend = send_command(requestList.get(0).getData());
                        // A false result marks the entry as not sent, so checkAndRemove cannot
                        // flag it from an answer until a later write succeeds.
                        requestList.get(0).setSended(dataSend);

                    } catch (Exception e) {
                        MyLog.warn(e.getMessage());
                    }
                }

                // Every branch sets 500 ms, so after the first tick requests go out at most every
                // 500 ms.
                if (!dataSend) {
                    changeUpdateSportInfoInterval(500);
                } else {

                    if (requestList.size() > 0 && requestList.get(0).getData() != null && requestList.get(0).getData().length > 2 && requestList.get(0).getData()[1] == (byte) 0xA2) {                       // bei sport daten

                        changeUpdateSportInfoInterval(500);

                    } else {
                        changeUpdateSportInfoInterval(500);
                    }
                    // The timeout is started only after a successful write.
                    startTimeOut();
                }
            }
        }
    }

    /**
     * Cancels the current periodic tick and schedules a new one with the given period, its first
     * run one full period later; values of 0 or below are ignored. Called from inside a tick, it
     * cancels the running task, with interruption allowed, and replaces it. The executor from
     * startSportDataRefresh must still be running, since a shut-down executor rejects the schedule
     * with RejectedExecutionException.
     */
    public synchronized void changeUpdateSportInfoInterval(long interval) {
        if (interval > 0) {
            if (mUpdateSportInfoFutureTask != null) {
                mUpdateSportInfoFutureTask.cancel(true);
            }

            mUpdateSportInfoFutureTask = mUpdateSportInfoExecutor.scheduleAtFixedRate(mUpdateSportInfo_Runnable, interval, interval, TimeUnit.MILLISECONDS);
        }
    }
}
