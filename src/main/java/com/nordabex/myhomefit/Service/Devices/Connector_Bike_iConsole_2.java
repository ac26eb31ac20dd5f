/*
 * Drives a fitness bike console over Bluetooth LE through a serial-port style GATT service in one
 * of two layouts, and turns its replies into SportData for the app. Once notifications are
 * enabled, command_BT_Connected seeds requestList and starts an executor whose UpdateSportInfo
 * task writes the head of that queue every 500 ms until a reply marks it answered. Incoming frames
 * are joined if split, decoded and dispatched on their command byte by command_BT_ReadURAT, which
 * queues the next handshake or workout step. App calls such as setStartSport or setLevel only
 * append to the same queue, so writes leave one at a time.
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
import java.util.Collections;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

/**
 * Besides the callers of the overridden methods, the executor thread running UpdateSportInfo and
 * the Timer thread of startTimeOutRestart read and write these fields; only requestList is
 * accessed under a lock.
 */
public class Connector_Bike_iConsole_2 extends Connector_Base {

    // Services Serial Port V1
    private static final UUID SERIAL_PORT_V1 = UUID.fromString("49535343-FE7D-4AE5-8FA9-9FAFD205E455");
    /**
     * The write and read UUIDs of each layout are used only as a set: onServicesDiscovered copies
     * either the V1 or the V2 triple into the active fields below.
     */
    private static final UUID CHARACTERISTIC_SERIAL_PORT_WRITE_V1 = UUID.fromString("49535343-8841-43F4-A8D4-ECBE34729BB3");
    private static final UUID CHARACTERISTIC_SERIAL_PORT_READ_V1 = UUID.fromString("49535343-1e4d-4bd9-ba61-23c647249616");

    // Services Serial Port V2
    private static final UUID SERIAL_PORT_V2 = UUID.fromString("0000FFF0-0000-1000-8000-00805f9b34fb");
    private static final UUID CHARACTERISTIC_SERIAL_PORT_WRITE_V2 = UUID.fromString("0000FFF2-0000-1000-8000-00805f9b34fb");
    private static final UUID CHARACTERISTIC_SERIAL_PORT_READ_V2 = UUID.fromString("0000FFF1-0000-1000-8000-00805f9b34fb");

    // Aktiver Service mit READ und WRITE
    private UUID SERIAL_PORT;
    /**
     * These active UUIDs stay null until onServicesDiscovered picks a layout; send_command,
     * setCharacteristicNotification and the characteristic callbacks look up the service and
     * characteristics through them, so nothing can be sent before discovery.
     */
    private UUID CHARACTERISTIC_SERIAL_PORT_READ;
    private UUID CHARACTERISTIC_SERIAL_PORT_WRITE;

    /**
     * Standard Client Characteristic Configuration descriptor; setCharacteristicNotification
     * writes the enable value into it so the console pushes its replies as notifications.
     */
    private static final UUID CLIENT_CHARACTERISTIC_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    // Timer für Weiterstart
    final long timeOutRestart = 5000L;
    /**
     * Daemon timer armed by setWeiterStartSport; if it fires after timeOutRestart (5000 ms), it
     * ends a weiterStart by copying weiterStartCounterNeu into weiterStartCounterAktiv, unless
     * decodeSportDaten already ended it and cancelled the timer.
     */
    private Timer mTimeoutRestart;

    // Update Sport Info Zeug
    private ScheduledExecutorService mUpdateSportInfoExecutor;
    /**
     * Future of the current fixed-rate run; changeUpdateSportInfoInterval cancels and replaces it
     * after each tick that tries to write, so it refers to the latest schedule only.
     */
    private ScheduledFuture<?> mUpdateSportInfoFutureTask;

    private final Runnable mUpdateSportInfo_Runnable = new UpdateSportInfo(this);
    /**
     * Set by clearConnectCallbacks and cleared by startSportDataRefresh; UpdateSportInfo checks it
     * first, so a tick that still starts after the teardown returns without writing.
     */
    private boolean removeUpdateSportInfo_Handler = false;

    /**
     * clientID and meterID start at 0 and are replaced by bytes 2 and 3 of a decoded B0 or B7
     * reply. Every command builder copies them into bytes 2 and 3 at the moment it is called, so
     * entries already in the queue keep the IDs they were built with.
     */
    private byte clientID = 0;
    private byte meterID = 0;
    private int level = 0;
    /**
     * playMode follows the B5 replies: 0 after a stop, a reset or an unknown key, 1 after a start,
     * 2 after a pause. A non-zero value makes a lost connection report BluetoothConnection_Lost,
     * and 2 makes the sport data and setStartSport use saveLevel.
     */
    private int playMode = 0;

    /**
     * Queue of pending commands; only index 0 is ever written. Although the list is synchronized,
     * loops over it and check-then-add steps still take its lock explicitly, as in checkAndRemove,
     * contains and UpdateSportInfo. Entries leave it only through UpdateSportInfo or a clear().
     */
    final private List<BluetoothDataModel> requestList = Collections.synchronizedList(new ArrayList<>());

    /**
     * Built from the B1 reply, handed to callback_onConnected and set back to null by
     * command_BT_Close.
     */
    private DeviceSettings deviceSettings = null;
    /**
     * Level setStartSport sends after a normal stop or reset; it stays 0 until a B1 reply sets it
     * to 1.
     */
    private int minLevel = 0;

    /**
     * Holds the first part of a B2 frame that arrived with fewer than 21 bytes; while it is
     * non-null, the next notification, whatever its command byte, is appended to it.
     * command_BT_Connected clears it for each new connection.
     */
    private byte[] saveBytes = null;

    /**
     * init_Finish becomes true on the B1 reply; an unknown reply before that restarts the
     * handshake with init_A0, after it only empties the queue.
     */
    private boolean init_Finish = false;
    /**
     * shouldGetStatus becomes true on the B4 reply and makes UpdateSportInfo refill an empty queue
     * with read instead of ping.
     */
    private boolean shouldGetStatus = false;
    /**
     * Level to restore later: taken from level on a B5 pause and when a weiterStart begins, and
     * sent with the start command afterwards.
     */
    private int saveLevel = 0;

    /**
     * Decides whether a B0 reply carries new IDs (false) or answers the ping that follows them
     * (true).
     */
    private boolean hasClientID = false;

    // WeiterStart
    private int weiterStartCounterAktiv = 0;
    /**
     * A weiterStart is active while the two counters differ: setWeiterStartSport sets
     * weiterStartCounterNeu, and either decodeSportDaten or the restart timer copies it into
     * weiterStartCounterAktiv to end it; setResetSport sets both to 0.
     */
    private int weiterStartCounterNeu = 0;

    // **********************************************************************************************************************

    public Connector_Bike_iConsole_2(Context context, Connector_Base_Helper settings, Connector_Interface connector) {
        super(context, settings, connector);

    }

    // BT Verbindung wurde hergestellt
    private void command_BT_Connected() {
        // Called from btGattCallback_onDescriptorWrite once notifications are enabled, so replies
        // can already arrive. All handshake flags and both IDs are reset here, which makes a
        // reconnect start from the same state as a first connection.
        MyLog.info("");
        // BT Verbindung wurde hergestellt. Es werden nun die Geräteinformationen angefordert.
        callback_onMessage(context.getString(R.string.message_fordere_geraeteinfos_an));
        callback_onConnectionStateChange(StateDevice.PROTOCOL_CONNECTING);

        MyLog.info("Init Kommunikation");
        hasClientID = false;
        init_Finish = false;
        shouldGetStatus = false;
        clientID = 0;
        meterID = 0;
        // This starts the handshake with both IDs at zero. Each reply queues the next step: A0,
        // B0, ping with the new IDs, B0, A1, B1, A3, B3, A4, B4, then read and B2 sport data.
        // Entries left in requestList from an earlier connection are cleared first.
        saveBytes = null;
        requestList.clear();
        requestList.add(get_client_ID());

        MyLog.info("Starte Kommunikation");
        // The executor starts last, after requestList holds get_client_ID, so its first tick, 500
        // ms later, writes that request; startSportDataRefresh also shuts down any executor left
        // from before.
        startSportDataRefresh();
    }

    // Verbindung wurde getrennt
    private void command_BT_Disconnected() {
        // Reached on a real disconnect with no workout running and from callback_onError; it
        // reports RSSI 0 and the disconnect to the app and then runs the full teardown in
        // command_BT_Close.
        MyLog.info("");
        resetTimeOut();

        callback_onRSSI(0);
        callback_onDisconnected();

        command_BT_Close();
    }

    // Verbindung schließen und aufräumen
    private void command_BT_Close() {
        MyLog.info("");
        // The send loop and the restart timer are stopped before the permission check can return
        // early, so no further writes are attempted even when the GATT object cannot be closed.
        clearConnectCallbacks();
        resetTimeOutRestart();

        // checkAndroid12BluetoothPermission returns true when the permission is missing; the GATT
        // object and the stored device data are then left as they are.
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
            // The reference is dropped even if close() threw, so later calls see no GATT and
            // send_command refuses to write.
            mBluetoothGatt = null;
        }

        // With mBluetoothInfo null, any later send_command fails its first check and reports
        // BluetoothInfo_Null.
        mBluetooth_Connected_DeviceAddress = null;
        mBluetooth_Connected_DeviceName = null;
        mBluetoothInfo = null;

        deviceSettings = null;

        callback_onRSSI(0);
        callback_onConnectionStateChange(StateDevice.NONE);
        callback_onClose();
    }

    // Entschlüsselt die Bytes ab Index 2 bis vor dem letzten Byte (Prüfsumme)
    private void decodeBytes(byte[] myBytes) {
        // Byte 0, the command byte 1 and the last byte stay as they are; each byte in between has
        // 1 subtracted, wrapping 0x00 to 0xFF. For example a received F0 B0 06 03 xx yields the
        // IDs 05 and 02. The array is changed in place.
        for (int i = 2; i < myBytes.length - 1; i++) {
            myBytes[i] = (byte) (myBytes[i] - 1);
        }
    }

    // Verschlüsselt die Bytes ab Index 2 bis vor dem letzten Byte (Prüfsumme)
    private void encodeBytes(byte[] myBytes) {
        // Mirror of decodeBytes: adds 1 to bytes 2 up to the second-to-last, wrapping 0xFF to
        // 0x00. Builders call it before byteChecksum, so the checksum covers the encoded bytes.
        for (int i = 2; i < myBytes.length - 1; i++) {
            myBytes[i] = (byte) (myBytes[i] + 1);
        }
    }

    // Analysiert die SportDaten und ermittelt die Antworten von Befehlen
    private void command_BT_ReadURAT(byte[] myBytes) {
        // Decoding comes first so that bytes 2 onward read below, such as the IDs and byte 4, are
        // in plain form; byte 1 is never encoded and can be switched on directly.
        decodeBytes(myBytes);

        MyLog.info("Analyse - bArr[1]=" + String.format("%02X ", myBytes[1]) + " Länge=" + myBytes.length + " (" + ByteUtiles.byteArraytoHexString(myBytes) + ")");

        if (requestList != null) {
            synchronized (requestList) {
                for (int t = 0; t < requestList.size(); t++) {
                    MyLog.info("requestList " + t + ": " + ByteUtiles.byteArraytoHexString(requestList.get(t).getData()));
                }
            }
        }

        // Watchdog Reset
        resetTimeOut();

        // Each reply code is its request code with A replaced by B in the high nibble (A0 to B0,
        // A5 to B5), and each case first marks the matching sent request answered so
        // UpdateSportInfo drops it on its next tick; B7 marks an A0 request.
        switch (myBytes[1]) {
            case ((byte) 0xB0): {
                // ------------------------------------------------------------------------------
                final byte AW = (byte) 0xA0;
                checkAndRemove(AW);
                // ------------------------------------------------------------------------------

                if (!hasClientID) {
                    MyLog.info("B0 Antwort get_ClientID");

                    // Get the two new values
                    clientID = myBytes[2];
                    meterID = myBytes[3];
                    MyLog.info("New ClientID: " + ByteUtiles.bytetoString(clientID) + " MeterID: " + ByteUtiles.bytetoString(meterID));
                    // The ping queued next carries these new IDs. contains compares whole frames,
                    // so it only skips the ping when an A0 frame with these same IDs is already
                    // queued. init_Finish goes back to false, so an unknown reply from here on
                    // restarts the handshake.
                    hasClientID = true;

                    // Add to Request
                    if (!contains(requestList, ping())) {
                        MyLog.info("Add ping");
                        init_Finish = false;
                        requestList.add(ping());
                    }

                } else {
                    // With IDs already known, a B0 answers the ping, so the handshake moves on to
                    // A1.
                    MyLog.info("Ping Start");

                    if (!contains(requestList, init_A1())) {
                        MyLog.info("Add init_A1");
                        requestList.add(init_A1());
                    }
                }
            }
            break;
            case ((byte) 0xB1): {
                MyLog.info("B1");

                // ------------------------------------------------------------------------------
                final byte AW = (byte) 0xA1;
                checkAndRemove(AW);
                // ------------------------------------------------------------------------------

                init_Finish = true;

                // The B1 reply ends the handshake: the level range runs from 1 to byte 4 of the
                // reply, e.g. a byte 4 of 0x20 gives levels 1 to 32; the remaining numbers passed
                // to DeviceSettings are constants.
                minLevel = 1;
                int maxLevel = ByteUtiles.byteToint(myBytes[4]);
                deviceSettings = new DeviceSettings(mBluetooth_Connected_DeviceName, mBluetooth_Connected_DeviceAddress, minLevel, maxLevel, 0, 0, 2000, (byte) 1, (byte) 1, (byte) 1);

                callback_onMessage(context.getString(R.string.message_alle_geraetedaten_erhalten));
                // callback_onConnected also moves the state to CONNECTED before handing the
                // settings to the app.
                callback_onConnected(deviceSettings);

                MyLog.info("Connected");

                if (!contains(requestList, init_A3())) {
                    MyLog.info("Add init_A3");
                    requestList.add(init_A3());
                }
            }
            break;
            case ((byte) 0xB2): {
                MyLog.info("B2");

                // ------------------------------------------------------------------------------
                final byte AW = (byte) 0xA2;
                checkAndRemove(AW);
                // ------------------------------------------------------------------------------

                MyLog.info("Decode: " + ByteUtiles.byteArraytoHexString(myBytes));
                // decodeSportDaten reads bytes 4 to 18, so the frame needs at least 19 bytes;
                // notifications reach this point only with 21 or more, because
                // onCharacteristicChanged holds shorter B2 frames back.
                decodeSportDaten(myBytes);

            }
            break;
            case ((byte) 0xB3): {
                MyLog.info("B3");

                // ------------------------------------------------------------------------------
                final byte AW = (byte) 0xA3;
                checkAndRemove(AW);
                // ------------------------------------------------------------------------------

                MyLog.info("SportMode Set=" + String.format("%02X ", myBytes[4]));

                // A3 is acknowledged here and the handshake continues with A4; the B3 reply's byte
                // 4 is only logged.
                if (!contains(requestList, init_A4())) {
                    MyLog.info("Add init_A4");
                    requestList.add(init_A4());
                }
            }
            break;
            case ((byte) 0xB4): {
                MyLog.info("B4");

                // ------------------------------------------------------------------------------
                final byte AW = (byte) 0xA4;
                checkAndRemove(AW);
                // ------------------------------------------------------------------------------

                MyLog.info("SportData SetTime=" + String.format("%02X ", myBytes[4]));

                // From now on an empty queue is refilled with read instead of ping, so the console
                // is polled for B2 sport data whenever nothing else is pending.
                shouldGetStatus = true;

                // Soll sich mit Read statt Ping melden
                if (!contains(requestList, read())) {
                    MyLog.info("Add read");
                    requestList.add(read());
                }
            }
            break;
            case ((byte) 0xB5): {
                // ------------------------------------------------------------------------------
                final byte AW = (byte) 0xA5;
                checkAndRemove(AW);
                // ------------------------------------------------------------------------------

                switch (myBytes[4]) {
                    // A B5 is handled the same way whether or not an A5 request is pending;
                    // without one, checkAndRemove simply finds nothing to mark.
                    case 0: {
                        MyLog.info("Stop");
                        callback_onMessage(context.getString(R.string.message_stop_erhalten));

                        playMode = 0;

                        // After a stop the A3 step is repeated, which leads through B3 and A4 back
                        // to B4 and read polling.
                        if (!contains(requestList, init_A3())) {
                            MyLog.info("Add init_A3");
                            requestList.add(init_A3());
                        }
                    }
                    break;
                    case 1: {
                        MyLog.info("Start");
                        callback_onMessage(context.getString(R.string.message_start_erhalten));

                        playMode = 1;
                    }
                    break;
                    case 2: {
                        MyLog.info("Pause");
                        callback_onMessage(context.getString(R.string.message_pause_erhalten));

                        // The level at the moment of pausing is kept, so the sport data during the
                        // pause reports it and a later setStartSport restores it instead of the
                        // console's current value.
                        saveLevel = level;
                        MyLog.info("saveLevel: " + saveLevel);

                        playMode = 2;
                    }
                    break;
                    case 3: {
                        MyLog.info("Reset");
                        callback_onMessage(context.getString(R.string.message_warte_auf_start_am_geraet));

                        // A reset clears playMode like a stop but queues a read directly instead
                        // of repeating A3.
                        playMode = 0;

                        if (!contains(requestList, read())) {
                            MyLog.info("Add read");
                            requestList.add(read());
                        }
                    }
                    break;
                    default: {
                        // Any other byte 4 value also counts as stopped.
                        playMode = 0;

                        MyLog.error("Falscher Key");
                    }
                    break;
                }
            }
            break;
            case ((byte) 0xB6): {
                MyLog.info("B6");

                // ------------------------------------------------------------------------------
                final byte AW = (byte) 0xA6;
                checkAndRemove(AW);
                // ------------------------------------------------------------------------------

                MyLog.info("Antwort Level");
                // The next B2 frame overwrites level again in decodeSportDaten.
                level = myBytes[4];
                MyLog.info("Antwort Level: " + level);
            }
            break;
            case ((byte) 0xB7): {
                MyLog.info("B7");

                // B7 also answers an A0 request, but only a 6-byte frame whose byte 4 is 0 or 3
                // supplies new IDs; the rest mirrors the first-ID branch of B0, including queueing
                // the ping.
                final byte AW = (byte) 0xA0;
                checkAndRemove(AW);

                // Get the two new values
                if (myBytes.length == 6) {
                    if (myBytes[4] == 3 || myBytes[4] == 0) {
                        MyLog.info("B7 Antwort get_ClientID");
                        clientID = myBytes[2];
                        meterID = myBytes[3];
                        MyLog.info("New ClientID: " + ByteUtiles.bytetoString(clientID) + " MeterID: " + ByteUtiles.bytetoString(meterID));
                        hasClientID = true;

                        // Add to Request
                        if (!contains(requestList, ping())) {
                            MyLog.info("Add ping");
                            init_Finish = false;
                            requestList.add(ping());
                        }

                    }
                }
            }
            break;
            default:
                MyLog.error("Unbekanntes Antwort: " + String.format("%02X ", myBytes[1]));

                // Any unrecognised command byte empties the whole queue, pending app commands
                // included. During the handshake it restarts with init_A0, which carries the IDs
                // currently held; after the handshake the next tick simply refills the queue with
                // ping or read.
                requestList.clear();

                if (init_Finish) {
                    MyLog.info("Unbekanntes Antwort - Clear List/Kein Abbruch");
                } else {
                    MyLog.info("Unbekanntes Antwort - Clear List + Add init_A0");

                    init_Finish = false;
                    shouldGetStatus = false;
                    requestList.add(init_A0());
                }
                break;
        }
    }

    // 'B2 Sportdaten Dekodieren und der App senden
    private void decodeSportDaten(byte[] bArr) {
        // Two-byte values arrive as base-100 digits, high part first: value = byte[n] * 100 +
        // byte[n+1]. For example bytes 6 and 7 of 1 and 25 give (100 + 25) / 10 = 12.5 for
        // tempoinSec.
        SportDataTyp sportDataTyp = SportDataTyp.Sport;

        int deviceMode = 0;
        // Decode ...
        int mode = ByteUtiles.byteToint(bArr[4]);
        int timeInSeconds = ByteUtiles.byteToint(bArr[5]);

        float tempoinSec = (ByteUtiles.byteToint(bArr[6]) * 100 + ByteUtiles.byteToint(bArr[7])) / 10.0f;
        // Speed kommt aus bArr[8] und bArr[9]
        int speedInKilometerHour = ByteUtiles.byteToint(bArr[8]) * 100 + ByteUtiles.byteToint(bArr[9]);

        int distanceInMeter = (ByteUtiles.byteToint(bArr[10]) * 100 + ByteUtiles.byteToint(bArr[11]));

        int calories = ByteUtiles.byteToint(bArr[12]) * 100 + ByteUtiles.byteToint(bArr[13]);
        int wattInWatt = ByteUtiles.byteToint(bArr[14]) * 100 + ByteUtiles.byteToint(bArr[15]);
        int pulseInBeatsPerMinute = ByteUtiles.byteToint(bArr[16]) * 100 + ByteUtiles.byteToint(bArr[17]);
        // level is refreshed from every B2 frame, so a B5 pause and setWeiterStartSport save the
        // most recent value.
        level = ByteUtiles.byteToint(bArr[18]);
        int rpmInOnePerMinute = 0;
        int inclineInPercent = 0;

        int sportLevel = level;
        // While paused the app is shown saveLevel rather than the level the console currently
        // reports.
        if (playMode == 2) {
            // Bei Pause den gemerkten Level melden
            sportLevel = saveLevel;
        }

        // During an active weiterStart the device mode is reported as 1 whatever playMode is.
        if (weiterStartCounterAktiv != weiterStartCounterNeu) {
            // WEITERSTART
            MyLog.info("weiterstart: playMode ist: " + playMode + "->1");

            deviceMode = 1;
        } else {
            deviceMode = playMode;
        }

        // distanceInMeter is multiplied by 100 and the pulse value divided by 10 with integer
        // division, e.g. pulse bytes 7 and 25 give 725 / 10 = 72; rpm and incline are always 0
        // here.
        SportData sportData = new SportData(System.currentTimeMillis(), mode, timeInSeconds, distanceInMeter * 100, calories, pulseInBeatsPerMinute / 10, wattInWatt, rpmInOnePerMinute,
                tempoinSec, 0.0f, sportLevel, speedInKilometerHour, inclineInPercent, deviceMode, sportDataTyp, 0, 0);

        // WeiterstartHint
        if (weiterStartCounterAktiv != weiterStartCounterNeu) {
            // Update Hint
            MyLog.info("Weiterstart aktiv");
            // Every frame during a weiterStart carries the hint, whether or not the check below
            // ends it.
            sportData.setHint(SportData.HINT_WEITERSTART);

            // A total time below 5 seconds is taken as the console having restarted: if playMode
            // is already non-zero the weiterStart ends here and the restart timer is cancelled; if
            // the console is still stopped, a start and saveLevel are queued, once while that
            // start frame is still pending.
            if (sportData.getAllTimeInSecond() < 5) {
                if (playMode != 0) {
                    MyLog.info("Weiterstart beended");
                    weiterStartCounterAktiv = weiterStartCounterNeu;
                    resetTimeOutRestart();
                } else {
                    // Es wurde gestoppt -> Befehl Start + Level senden
                    MyLog.info("Weiterstart reset erfolgt -> Start + SetLevel: " + saveLevel);

                    if (!contains(requestList, startWorkout())) {
                        MyLog.info("Add startWorkout");
                        requestList.add(startWorkout());
                        requestList.add(levelWorkout(saveLevel));
                    }
                }
            }

        }

        // The active counter is attached to every frame, so it changes only when a weiterStart has
        // ended.
        sportData.setWeiterStartCounter(weiterStartCounterAktiv);

        // Sportdaten zur APP senden
        if (callback == null) return;
        callback.onSportData(sportData);
    }

    /**
     * Marks, rather than removes, the first sent request whose command byte equals id;
     * UpdateSportInfo removes it once it is at the head. Byte 1 is never encoded, so the raw
     * A-code matches. Unsent entries with the same code are skipped, and if none matches nothing
     * changes.
     */
    private void checkAndRemove(int id) {
        if (requestList == null) return;
        if (requestList.size() == 0) return;

        synchronized (requestList) {
            for (int i = 0; i < requestList.size(); i++) {
                if (requestList.get(i).getData()[1] == (byte) id) {
                    if (requestList.get(i).isSended()) {
                        requestList.get(i).setAwnsered(true);
                        return;
                    }
                }
            }
        }
    }

    /**
     * Compares whole encoded frames, so two commands match only if code, IDs and parameter are
     * identical: levelWorkout(5) does not block levelWorkout(6), while ping, init_A0 and
     * get_client_ID with the same IDs count as one frame. A null or empty list gives false.
     */
    private boolean contains(final List<BluetoothDataModel> request, BluetoothDataModel obj) {
        if (request == null) {
            return false;
        }

        if (request.size() == 0) {
            return false;
        }

        synchronized (request) {
            for (int i = 0; i < request.size(); i++) {
                if (Arrays.equals(request.get(i).getData(), obj.getData())) {
                    return true;
                }
            }
        }

        return false;
    }

    //  Sendet ein Befehl an das Gerät
    private boolean send_command(byte[] data) {
        // Each failed check reports its own error and returns false; since callback_onError
        // disconnects for every error except the missing permission, a failure here also tears the
        // connection down. UpdateSportInfo stores the result as the request's sent flag.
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

        BluetoothGattService gattService = mBluetoothGatt.getService(SERIAL_PORT);
        if (gattService == null) {
            MyLog.error("Service not found!");
            callback_onError(Connector_Error.BluetoothGatt_Service_Not_Found);
            return false;
        }
        BluetoothGattCharacteristic gattCharacteristic = gattService.getCharacteristic(CHARACTERISTIC_SERIAL_PORT_WRITE);

        if (gattCharacteristic == null) {
            MyLog.error("Charateristic not found!");
            callback_onError(Connector_Error.BluetoothGatt_Tx_Charateristic_Not_Found);
            return false;
        }

        // The log names the characteristic by characters 4 to 7 of its UUID text, e.g. fff2 for
        // the V2 write characteristic.
        MyLog.info("Send to (" + gattCharacteristic.getUuid().toString().substring(4, 8) + "): " + ByteUtiles.byteArraytoHexString(data));
        gattCharacteristic.setValue(data);

        // WRITE_TYPE_DEFAULT asks for a write with response, whose outcome arrives in
        // btGattCallback_onCharacteristicWrite and is only logged there; true here means the write
        // was started, not that the console received it.
        gattCharacteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
        boolean status = mBluetoothGatt.writeCharacteristic(gattCharacteristic);
        if (!status) {
            MyLog.debug("Tx charateristic write TXchar error");
        }

        return status;
    }

    /**
     * Enabling notifications takes two steps: the local setCharacteristicNotification call and
     * writing the enable value to the read characteristic's configuration descriptor. The
     * descriptor write's outcome arrives in btGattCallback_onDescriptorWrite, which starts the
     * handshake; the statuses here are only logged and the method returns true once both calls
     * were made.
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

        BluetoothGattService gattService = mBluetoothGatt.getService(SERIAL_PORT);
        if (gattService == null) {
            MyLog.error("Service not found!");
            callback_onError(Connector_Error.BluetoothGatt_Service_Not_Found);
            return false;
        }

        BluetoothGattCharacteristic gattCharacteristic = gattService.getCharacteristic(CHARACTERISTIC_SERIAL_PORT_READ);
        if (gattCharacteristic == null) {
            MyLog.error("Rx charateristic not found!");
            callback_onError(Connector_Error.BluetoothGatt_Tx_Charateristic_Not_Found);
            return false;
        }

        boolean status = mBluetoothGatt.setCharacteristicNotification(gattCharacteristic, true);
        MyLog.info("setCharacteristicNotification=" + String.valueOf(status));

        BluetoothGattDescriptor descriptor = gattCharacteristic.getDescriptor(CLIENT_CHARACTERISTIC_CONFIG);
        descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
        status = mBluetoothGatt.writeDescriptor(descriptor);
        MyLog.info("writeDescriptor=" + String.valueOf(status));

        return true;
    }

    //******************************************************************************************************************

    // Hole RSSI
    @Override
    protected void btGattCallback_onReadRemoteRssi(BluetoothGatt mGatt, int rssi, int status) {
        if (status == BluetoothGatt.GATT_SUCCESS) {
            callback_onRSSI(rssi);
        }
    }

    // Wenn etwas empfangen wird (nur bei enableNotification)
    @Override
    protected void btGattCallback_onCharacteristicChanged(BluetoothGatt mGatt, BluetoothGattCharacteristic gattCharacteristic) {
        MyLog.info(Uuids.GATTCharacteristicLogString(mGatt, gattCharacteristic, -1));

        // Only the active read characteristic is handled. A B2 frame shorter than 21 bytes is kept
        // in saveBytes and later parts are appended until the total reaches 21 or more, e.g. parts
        // of 20 and 1 bytes become one 21-byte frame; every other frame is handled at once.
        if (CHARACTERISTIC_SERIAL_PORT_READ.equals(gattCharacteristic.getUuid())) {
            if (saveBytes != null) {
                // Daten zusammenfügen und dann final auswerten
                byte[] tmpBytes = gattCharacteristic.getValue();
                byte[] ergBytes = new byte[saveBytes.length + tmpBytes.length];
                System.arraycopy(saveBytes, 0, ergBytes, 0, saveBytes.length);
                System.arraycopy(tmpBytes, 0, ergBytes, saveBytes.length, tmpBytes.length);

                MyLog.info("Teil x (" + tmpBytes.length + ") " + ByteUtiles.byteArraytoHexString(tmpBytes));

                // 21 is only a lower bound, so a joined frame longer than that is passed on whole.
                if (ergBytes.length >= 21) {
                    // Alle Bytes liegen da
                    MyLog.info("Erg (" + ergBytes.length + ") " + ByteUtiles.byteArraytoHexString(ergBytes));
                    command_BT_ReadURAT(ergBytes);
                    saveBytes = null;
                } else {
                    // Zuwenig Bytes da -> merken und nächste Bytes warten
                    saveBytes = ergBytes;
                    MyLog.info("Wait next Bytes");
                }
            } else if (gattCharacteristic.getValue().length >= 2 && gattCharacteristic.getValue()[1] == (byte) 0xB2 && gattCharacteristic.getValue().length < 21) {
                // Bewegungsdaten nicht ganz da
                saveBytes = gattCharacteristic.getValue();
                MyLog.info("Teil 1 (" + saveBytes.length + ") " + ByteUtiles.byteArraytoHexString(saveBytes));
            } else {
                // Alle Bytes liegen da
                MyLog.info("Erg (" + gattCharacteristic.getValue().length + ") " + ByteUtiles.byteArraytoHexString(gattCharacteristic.getValue()));
                command_BT_ReadURAT(gattCharacteristic.getValue());
            }
        }
    }

    @Override
    protected void btGattCallback_onCharacteristicWrite(BluetoothGatt mGatt, BluetoothGattCharacteristic gattCharacteristic, int status) {
        MyLog.info(Uuids.GATTCharacteristicLogString(mGatt, gattCharacteristic, status));
    }

    @Override
    protected void btGattCallback_onCharacteristicRead(BluetoothGatt mGatt, BluetoothGattCharacteristic gattCharacteristic, int status) {
        MyLog.info(Uuids.GATTCharacteristicLogString(mGatt, gattCharacteristic, status));

        // Values read explicitly go straight to command_BT_ReadURAT, without the joining used for
        // notifications.
        if (status == BluetoothGatt.GATT_SUCCESS) {
            // Get the SerialPort Data
            if (CHARACTERISTIC_SERIAL_PORT_READ.equals(gattCharacteristic.getUuid())) {
                command_BT_ReadURAT(gattCharacteristic.getValue());
            }
        }
    }

    @Override
    protected void btGattCallback_onDescriptorRead(BluetoothGatt mGatt, BluetoothGattDescriptor descriptor, int status) {
        MyLog.info(Uuids.GATTDescriptorLogString(mGatt, descriptor, status));
    }

    // BTConnect
    @Override
    protected void btGattCallback_onDescriptorWrite(BluetoothGatt mGatt, BluetoothGattDescriptor descriptor, int status) {
        MyLog.info(Uuids.GATTDescriptorLogString(mGatt, descriptor, status));

        // Success here is the last step of the connection setup and starts the handshake; a failed
        // write is reported and, through callback_onError, disconnects.
        if (status == BluetoothGatt.GATT_SUCCESS) {
            command_BT_Connected();
        } else {
            MyLog.error("Error beim DescriptorWrite " + descriptor.getUuid().toString());
            callback_onError(Connector_Error.BluetoothConnection_Failed);
        }
    }

    // Verbindungsänderung
    @Override
    protected void btGattCallback_onConnectionStateChange(BluetoothGatt mGatt, int status, int newState) {
        MyLog.info("newState: " + newState);

        if (Utils.checkAndroid12BluetoothPermission(context)) {
            MyLog.error("No Bluetooth permission");
            callback_onError(Connector_Error.Bluetooth_No_Permission);
            return;
        }

        // Clearing internScanAktiv on a connection means a later disconnect with status 133 can
        // trigger a new internal scan.
        if (newState == BluetoothProfile.STATE_CONNECTED) {
            // Verbindung zum GATT-Server ist da. Hole die Daten
            internScanAktiv = false;
            MyLog.info("Connected to GATT server.");
            startTimeOut();
            MyLog.info("Attempting to start service discovery:" + mBluetoothGatt.discoverServices());

        } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
            // Status 133 on a disconnect leads to an internal scan via command_SearchDevice unless
            // internScanAktiv is already set; any other disconnect is treated as final.
            if (!internScanAktiv && status == 133) {
                // Bei Android-Fehler 133 wird nochmal intern mit command_SearchDevice gescannt
                MyLog.info("Error 133 From GATT -> Start Scan");
                callback_onConnectionStateChange(StateDevice.SEARCHING);
                command_SearchDevice();
            } else {
                // BT-Verbindung wirklich getrennt !!!
                internScanAktiv = false;
                callback_onConnectionStateChange(StateDevice.NONE);

                // With a workout in progress the loss is reported as BluetoothConnection_Lost, and
                // callback_onError then runs command_BT_Disconnected itself; otherwise the
                // disconnect path is called directly, so both branches end in the same teardown.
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
    protected void btGattCallback_onServicesDiscovered(BluetoothGatt mGatt, int status) {
        // V1 is chosen when a device exposes both layouts. If neither read characteristic is
        // found, the active UUID fields keep their earlier values.
        if (status == BluetoothGatt.GATT_SUCCESS) {
            // Einmal die Verschiedenen Services durchgehen
            if (findService_V1(mGatt.getServices())) {
                MyLog.info("Serial Port V1");
                SERIAL_PORT = SERIAL_PORT_V1;
                CHARACTERISTIC_SERIAL_PORT_READ = CHARACTERISTIC_SERIAL_PORT_READ_V1;
                CHARACTERISTIC_SERIAL_PORT_WRITE = CHARACTERISTIC_SERIAL_PORT_WRITE_V1;
            } else if (findService_V2(mGatt.getServices())) {
                MyLog.info("Serial Port V2");
                SERIAL_PORT = SERIAL_PORT_V2;
                CHARACTERISTIC_SERIAL_PORT_READ = CHARACTERISTIC_SERIAL_PORT_READ_V2;
                CHARACTERISTIC_SERIAL_PORT_WRITE = CHARACTERISTIC_SERIAL_PORT_WRITE_V2;
            }

            // The result is only logged; failures inside setCharacteristicNotification have
            // already gone through callback_onError.
            if (setCharacteristicNotification()) {
                MyLog.info("setCharacteristicNotification=true");
            } else {
                MyLog.info("setCharacteristicNotification=false");
            }
        } else {
            MyLog.warn("received: " + status);

            // A failed discovery disconnects through callback_onError.
            callback_onError(Connector_Error.BluetoothConnection_Failed);
        }
    }

    /**
     * Searches every characteristic of every service for the V1 read UUID, comparing UUID text
     * case-insensitively. The break only leaves the inner loop, so the remaining services are
     * still scanned and logged; the result is true if any service had it.
     */
    private boolean findService_V1(List<BluetoothGattService> serviceList) {
        // Loop through available GATT Services
        // Characateristic von Service ausgeben

        boolean found = false;

        if (serviceList != null) {
            MyLog.info(">>>>>>>>> Find BLE Service V1 <<<<<<<<<<");
            for (BluetoothGattService gattService : serviceList) {

                for (BluetoothGattCharacteristic gattCharacteristic : gattService.getCharacteristics()) {
                    MyLog.info(gattCharacteristic.getUuid().toString());
                    if (gattCharacteristic.getUuid().toString().equalsIgnoreCase(CHARACTERISTIC_SERIAL_PORT_READ_V1.toString())) {
                        found = true;
                        MyLog.info("CHARACTERISTIC_SERIAL_PORT_READ");
                        break;
                    }
                }
            }
        }

        return found;
    }

    /**
     * Same search as findService_V1, for the V2 read UUID; it is only called when V1 was not
     * found.
     */
    private boolean findService_V2(List<BluetoothGattService> serviceList) {
        // Loop through available GATT Services
        // Characateristic von Service ausgeben

        boolean found = false;

        if (serviceList != null) {
            MyLog.info(">>>>>>>>> Find BLE Service V2 <<<<<<<<<<");
            for (BluetoothGattService gattService : serviceList) {

                for (BluetoothGattCharacteristic gattCharacteristic : gattService.getCharacteristics()) {
                    MyLog.info(gattCharacteristic.getUuid().toString());

                    if (gattCharacteristic.getUuid().toString().equalsIgnoreCase(CHARACTERISTIC_SERIAL_PORT_READ_V2.toString())) {
                        found = true;
                        MyLog.info("CHARACTERISTIC_SERIAL_PORT_READ_V2");
                        break;
                    }
                }
            }
        }

        return found;
    }

    //******************************************************************************************************************

    @Override
    protected void callback_onConnected(DeviceSettings settings) {
        // The state change goes out before the settings, so the app sees CONNECTED first.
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

    @Override
    protected void callback_onError(Connector_Error error) {
        // Every error except Bluetooth_No_Permission first tears the connection down through
        // command_BT_Disconnected, which ends in callback_onClose, and only then reaches the app's
        // onError. Leaving out the permission error keeps command_BT_Close, which reports that
        // error itself, from calling back into this method in a loop.
        MyLog.info("" + error.toString());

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
    public void setSettings(Connector_Base_Helper settings) {
        this.connector_base_helper = settings;
    }

    @Override
    protected void callback_onRSSI(int rssi) {
        if (callback == null) return;
        callback.onRSSI(rssi);
    }

    @Override
    public void setStartSport() {
        MyLog.info("");

        // The start frame is followed by a level: saveLevel when resuming from a pause, otherwise
        // minLevel, which is 1 once the handshake finished. Nothing is added while an identical
        // start frame is still queued, so repeated calls do not pile up.
        if (!contains(requestList, startWorkout())) {
            MyLog.info("Add startWorkout");
            requestList.add(startWorkout());

            if (playMode == 2) {
                // Von Pause
                requestList.add(levelWorkout(saveLevel));
            } else {
                // Normal Stop oder Reset
                requestList.add(levelWorkout(minLevel));
            }
        }
    }

    @Override
    public void setPauseSport() {
        MyLog.info("");

        // Queued behind any pending commands; the console's B5 reply then sets playMode to 2 and
        // saves the level.
        if (!contains(requestList, pauseWorkout())) {
            MyLog.info("Add pauseWorkout");
            requestList.add(pauseWorkout());
        }
    }

    @Override
    public void setWeiterStartSport(int weiterstartCounter) {
        MyLog.info("WeiterStart beginnt Counter: " + weiterstartCounter + " akt. Level: " + level);
        // Starting a weiterStart makes the counters differ, saves the current level for the
        // restart, arms the 5-second timer as a fallback end and queues a stop frame (byte 4 = 3).
        // decodeSportDaten then waits for a frame with less than 5 seconds of total time to
        // restart or end it.
        weiterStartCounterNeu = weiterstartCounter;
        saveLevel = level;

        startTimeOutRestart();

        if (!contains(requestList, stopWorkout())) {
            MyLog.info("Add stopWorkout");
            requestList.add(stopWorkout());
        }
    }

    @Override
    public void setResetSport() {
        MyLog.info("");

        // Setting both counters to 0 ends any weiterStart in progress; the same stop frame as in
        // setWeiterStartSport is then queued.
        weiterStartCounterAktiv = 0;
        weiterStartCounterNeu = 0;


        if (!contains(requestList, stopWorkout())) {
            MyLog.info("Add stopWorkout");
            requestList.add(stopWorkout());
        }
    }

    @Override
    public void setUseWatt(boolean value) {
        // No command is sent for watt control; the call is only logged.
        MyLog.info("");
    }

    @Override
    public void setWatt(float value) {
        MyLog.info("");
    }

    @Override
    public void setLevel(float level) {
        MyLog.info("");

        // The float is truncated to int and levelWorkout keeps only its low 8 bits, e.g. 7.9
        // becomes level 7. The duplicate check only skips a queued frame with the very same level.
        if (!contains(requestList, levelWorkout((int) level))) {
            MyLog.info("Add levelWorkout=" + level);
            requestList.add(levelWorkout((int) level));
        }
    }

    @Override
    public void setIncline(float value) {
        MyLog.info("");
        // Geht leider nicht
    }

    @Override
    public void setLevelIncline(float level, float incline) {
        MyLog.info("");
        // Geht leider nicht
    }

    @Override
    public void destroy() {
        MyLog.info("");
        // The connection is closed before the base class's onDestroy runs.
        command_BT_Close();

        super.onDestroy();
    }

    //******************************************************************************************************************
    // Commands

    private BluetoothDataModel get_client_ID() {
        // Frames to the console share one layout: 0xF0, the A-code, clientID, meterID, any
        // parameter bytes, then a checksum. With both IDs 0 this builds F0 A0 01 01 92 after
        // encoding.
        MyLog.info("");

        // Client ID holen
        final byte AG = (byte) 0xA0;
        byte[] myBytes = new byte[5];
        myBytes[0] = (byte) 0xF0;
        // Messages to system
        myBytes[1] = AG;
        myBytes[2] = clientID;
        myBytes[3] = meterID;
        encodeBytes(myBytes);
        myBytes[4] = byteChecksum(myBytes);

        return new BluetoothDataModel(myBytes);
    }

    private BluetoothDataModel init_A0() {
        // Builds the same bytes as get_client_ID and ping for the current IDs; it is queued to
        // restart the handshake after an unknown reply.
        MyLog.info("");

        final byte AB = (byte) 0xA0;
        byte[] myBytes = new byte[5];
        myBytes[0] = (byte) 0xF0;
        // Messages to system
        myBytes[1] = AB;
        myBytes[2] = clientID;
        myBytes[3] = meterID;
        encodeBytes(myBytes);
        myBytes[4] = byteChecksum(myBytes);

        return new BluetoothDataModel(myBytes);
    }

    private BluetoothDataModel init_A1() {
        // Queued once the ping is answered; its B1 reply carries the maximum level in byte 4.
        MyLog.info("");

        final byte AC = (byte) 0xA1;
        byte[] myBytes = new byte[5];
        myBytes[0] = (byte) 0xF0;
        // Messages to system
        myBytes[1] = AC;
        myBytes[2] = clientID;
        myBytes[3] = meterID;
        encodeBytes(myBytes);
        myBytes[4] = byteChecksum(myBytes);

        return new BluetoothDataModel(myBytes);
    }

    private BluetoothDataModel init_A3() {
        // Byte 4 is 0 and goes out as 1 after encoding; a B3 reply moves the handshake on to A4.
        MyLog.info("");

        final byte AE = (byte) 0xA3;
        byte[] myBytes = new byte[6];
        myBytes[0] = (byte) 0xF0;
        myBytes[1] = AE;
        myBytes[2] = clientID;
        myBytes[3] = meterID;
        myBytes[4] = 0x00;
        encodeBytes(myBytes);
        myBytes[5] = byteChecksum(myBytes);

        return new BluetoothDataModel(myBytes);
    }

    private BluetoothDataModel init_A4() {
        // Ten zero parameter bytes at indexes 4 to 13, each sent as 0x01 after encoding, followed
        // by the checksum at index 14.
        MyLog.info("");

        final byte AF = (byte) 0xA4;
        byte[] myBytes = new byte[15];

        myBytes[0] = (byte) 0xF0;
        myBytes[1] = AF;
        myBytes[2] = clientID;
        myBytes[3] = meterID;
        myBytes[4] = 0;
        myBytes[5] = 0;
        myBytes[6] = 0;
        myBytes[7] = 0;
        myBytes[8] = 0;
        myBytes[9] = 0;
        myBytes[10] = 0;
        myBytes[11] = 0;
        myBytes[12] = 0;
        myBytes[13] = 0;
        encodeBytes(myBytes);
        myBytes[14] = byteChecksum(myBytes);

        return new BluetoothDataModel(myBytes);
    }

    private BluetoothDataModel resetWorkout() {
        MyLog.info("");

        final byte AD = (byte) 0xA5;
        byte[] myBytes = new byte[6];
        myBytes[0] = (byte) 0xF0;
        myBytes[1] = AD;
        myBytes[2] = clientID;
        myBytes[3] = meterID;
        myBytes[4] = 0x04;       // Reset
        encodeBytes(myBytes);
        myBytes[5] = byteChecksum(myBytes);

        return new BluetoothDataModel(myBytes);
    }

    private BluetoothDataModel startWorkout() {
        // The A5 frames differ only in byte 4 (1 start, 2 pause, 3 stop); command_BT_ReadURAT
        // reads the B5 reply's byte 4 to set playMode.
        MyLog.info("");

        final byte AD = (byte) 0xA5;
        byte[] myBytes = new byte[6];
        myBytes[0] = (byte) 0xF0;
        myBytes[1] = AD;
        myBytes[2] = clientID;
        myBytes[3] = meterID;
        myBytes[4] = 0x01;       // Start
        encodeBytes(myBytes);
        myBytes[5] = byteChecksum(myBytes);

        return new BluetoothDataModel(myBytes);
    }

    private BluetoothDataModel pauseWorkout() {
        MyLog.info("");

        final byte AD = (byte) 0xA5;
        byte[] myBytes = new byte[6];
        myBytes[0] = (byte) 0xF0;
        myBytes[1] = AD;
        myBytes[2] = clientID;
        myBytes[3] = meterID;
        myBytes[4] = 0x02;       // Pause
        encodeBytes(myBytes);
        myBytes[5] = byteChecksum(myBytes);

        return new BluetoothDataModel(myBytes);
    }

    private BluetoothDataModel stopWorkout() {
        MyLog.info("");

        final byte AD = (byte) 0xA5;
        byte[] myBytes = new byte[6];
        myBytes[0] = (byte) 0xF0;
        myBytes[1] = AD;
        myBytes[2] = clientID;
        myBytes[3] = meterID;
        myBytes[4] = 0x03;       // Stop
        encodeBytes(myBytes);
        myBytes[5] = byteChecksum(myBytes);

        return new BluetoothDataModel(myBytes);
    }

    private BluetoothDataModel levelWorkout(int level) {
        // level is cast to a byte, so only its low 8 bits are sent, e.g. 260 goes out as 4; after
        // encoding, byte 4 holds that value plus 1.
        MyLog.info("");

        final byte AD = (byte) 0xA6;
        byte[] myBytes = new byte[6];
        myBytes[0] = (byte) 0xF0;
        myBytes[1] = AD;
        myBytes[2] = clientID;
        myBytes[3] = meterID;
        myBytes[4] =  (byte)level; // Level
        encodeBytes(myBytes);
        myBytes[5] = byteChecksum(myBytes);

        return new BluetoothDataModel(myBytes);
    }

    private BluetoothDataModel read() {
        // A2 requests sport data; UpdateSportInfo queues it whenever the queue is empty after B4,
        // and its B2 answer goes to decodeSportDaten.
        final byte AA = (byte) 0xA2;
        byte[] myBytes = new byte[5];
        myBytes[0] = (byte) 0xF0;
        // Messages to system
        myBytes[1] = AA;
        myBytes[2] = clientID;
        myBytes[3] = meterID;
        encodeBytes(myBytes);
        myBytes[4] = byteChecksum(myBytes);

        return new BluetoothDataModel(myBytes);
    }

    private BluetoothDataModel ping() {
        // Same frame as get_client_ID and init_A0 for the current IDs; it is queued with the new
        // IDs after the first B0 and by UpdateSportInfo on an empty queue before B4.
        MyLog.info("");

        byte[] myBytes = new byte[5];
        myBytes[0] = (byte) 0xF0;
        // Messages to system
        myBytes[1] = (byte) 0xA0;
        myBytes[2] = clientID;
        myBytes[3] = meterID;
        encodeBytes(myBytes);
        myBytes[4] = byteChecksum(myBytes);

        return new BluetoothDataModel(myBytes);
    }

    private byte byteChecksum(byte[] myBytes) {
        // Adds all bytes except the last as signed values and keeps the low 8 bits, which equals
        // an unsigned sum modulo 256: F0 A0 01 01 sums to 402, and 402 & 255 = 146 (0x92).
        // Builders call it after encodeBytes and store the result in the last byte.
        int sum = 0;

        for (int i = 0; i < (myBytes.length - 1); i++) {
            sum = sum + myBytes[i];
        }

        return (byte)(sum & 255);
    }

    // WeiterStart
    // **********************************************************************************************

    private void resetTimeOutRestart() {
        // Cancels the pending task, if any, and drops the Timer so startTimeOutRestart can create
        // a fresh one; with no timer it does nothing.
        if (mTimeoutRestart != null) {
            MyLog.info("Weiterstar: Clear");
            mTimeoutRestart.cancel();
            mTimeoutRestart.purge();
            mTimeoutRestart = null;
        }
    }

    private synchronized void startTimeOutRestart() {
        // Any earlier timer is cancelled first, so only the latest weiterStart's deadline can
        // fire; the timer thread is a daemon and does not keep the process alive.
        resetTimeOutRestart();
        MyLog.info("Weiterstart");
        mTimeoutRestart = new Timer("timeoutTimerRestart", true);
        mTimeoutRestart.schedule(new TimerTask() {
            @Override
            public void run() {
                // Berechne den WeiterstartCounter neu
                MyLog.error("Weiterstart: Fire TimeoutRestart ->");
                // Runs on the Timer thread 5000 ms after arming and ends the weiterStart even if
                // no sport frame met the restart condition.
                weiterStartCounterAktiv = weiterStartCounterNeu;
            }
        }, timeOutRestart);
    }

    // Update Status/Info/Daten
    // ----------------------------------------------------------------------------------------------------------------

    private void startSportDataRefresh() {
        MyLog.info("");

        // The stop flag is cleared and any previous executor shut down before a new one is
        // created, so one send loop runs per connection; the first tick comes 500 ms from now.
        removeUpdateSportInfo_Handler = false;

        if (null != mUpdateSportInfoExecutor) {
            mUpdateSportInfoExecutor.shutdown();
        }

        mUpdateSportInfoExecutor = Executors.newSingleThreadScheduledExecutor();
        mUpdateSportInfoFutureTask = mUpdateSportInfoExecutor.scheduleAtFixedRate(mUpdateSportInfo_Runnable, 500, 500, TimeUnit.MILLISECONDS);
    }

    private void clearConnectCallbacks() {
        MyLog.info("");

        // The flag stops a tick that still starts after the shutdown from writing; shutdown does
        // not interrupt a tick already running. The executor reference is kept until
        // startSportDataRefresh replaces it.
        removeUpdateSportInfo_Handler = true;

        if (null != mUpdateSportInfoExecutor) {
            mUpdateSportInfoExecutor.shutdown();
        }
    }

    /**
     * Replaces the current schedule: the old future is cancelled and a new fixed-rate one starts
     * with interval as both delay and period; values of 0 or below are ignored. It needs the
     * executor created by startSportDataRefresh, and scheduling on one that was shut down throws
     * RejectedExecutionException.
     */
    public synchronized void changeUpdateSportInfoInterval(long interval) {
        if (interval > 0) {
            if (null != mUpdateSportInfoFutureTask) {
                mUpdateSportInfoFutureTask.cancel(true);
            }
            mUpdateSportInfoFutureTask = mUpdateSportInfoExecutor.scheduleAtFixedRate(mUpdateSportInfo_Runnable, interval, interval, TimeUnit.MILLISECONDS);
        }
    }

    /**
     * One tick of the send loop on the executor thread: drop the head if answered, drop it after
     * 20 attempts, refill an empty queue with ping or read, then write the head and reschedule. A
     * head that stays unanswered is written again on every tick.
     */
    private class UpdateSportInfo implements Runnable {

        final Connector_Bike_iConsole_2 outerClass;

        UpdateSportInfo(Connector_Bike_iConsole_2 outerClass) {
            this.outerClass = outerClass;
        }

        @Override
        public void run() {
            // Ausführung nach (500) ms
            if (outerClass.removeUpdateSportInfo_Handler) {
                MyLog.warn("Wird aber nicht mehr ausgeführt");
                return;
            }

            // The whole tick holds the list's lock, which is also the lock the synchronized list
            // uses for add, so checkAndRemove and the app's queue calls wait until the write has
            // been issued.
            synchronized (outerClass.requestList) {
            MyLog.info("requestList.size " + outerClass.requestList.size());
            // Only the head is removed here, so an answered entry further back stays until
            // everything before it has been answered or dropped.
            if (outerClass.requestList.size() > 0) {
                // Beantwortete Anfrage entfernen
                if (outerClass.requestList.get(0).isSended() && outerClass.requestList.get(0).isAwnsered()) {
                    try {
                        MyLog.info("Awnserd requestList.remove(0) " + ByteUtiles.byteArraytoHexString(outerClass.requestList.get(0).getData()));
                        outerClass.requestList.remove(0);
                    } catch (Exception e) {
                        MyLog.warn(e.getMessage());
                    }
                }
            }

            if (outerClass.requestList.size() > 0) {
                // sendCount rises before each write attempt, one attempt per 500 ms tick, and a
                // head that has reached 20 is dropped here. The write error goes through
                // callback_onError, which disconnects and stops this loop, so the tick ends at
                // once.
                if (outerClass.requestList.get(0).getSendCount() >= 20) {
                    MyLog.error("SendCount >= 20 requestList.remove(0) " + ByteUtiles.byteArraytoHexString(outerClass.requestList.get(0).getData()));
                    try {
                        outerClass.requestList.remove(0);
                        outerClass.callback_onError(Connector_Error.BluetoothGatt_Tx_Charateristic_Write_Error);
                        return;
                    } catch (Exception e) {
                        MyLog.warn(e.getMessage());
                    }
                }
            }

            // Refilling an empty queue with ping before B4 or read after it means each tick that
            // gets this far writes something.
            if (outerClass.requestList.isEmpty()) {
                MyLog.info("requestList.size leer - Add Ping");
                // wenn nichts mehr vorhanden ist -> Ping bzw. Read senden
                if (!shouldGetStatus) {
                    outerClass.requestList.add(outerClass.ping());
                } else {
                    outerClass.requestList.add(outerClass.read());
                }
            }

            // Erstelle oder hole Daten aus der Liste
            boolean dataSended = false;
            if (outerClass.requestList.size() > 0) {

                try {
                    // The attempt counts even if send_command fails, and the sent flag is
                    // overwritten with the latest result, so checkAndRemove only marks an entry
                    // whose last write was started.
                    outerClass.requestList.get(0).setSendCount(outerClass.requestList.get(0).getSendCount() + 1);    // Versuche Hochzählen

                    // TX Daten
                    dataSended = outerClass.send_command(outerClass.requestList.get(0).getData());  // Daten senden

                    // setze ggf. Flags (awnserd, sended)
                    outerClass.requestList.get(0).setSended(dataSended);  // Flag setzen
                } catch (Exception e) {
                    MyLog.warn(e.getMessage());
                }

            }

            // Every branch reschedules with 500 ms, so the loop keeps a 500 ms period;
            // rescheduling cancels the future this tick belongs to and starts a new one whose
            // first run is 500 ms later. After a successful write the timeout is also restarted,
            // while each reply resets it in command_BT_ReadURAT.
            if (!dataSended) {
                // Wenn nicht gesendet wurde, kommt gleich der nächste Versuch
                outerClass.changeUpdateSportInfoInterval(500); // Etwas verzögern um die Prozessorbelastung klein zu halten
            } else {
                // Daten wurden gesendet
                if (outerClass.requestList.size() > 0 && outerClass.requestList.get(0).getData() != null) {
                    if (outerClass.requestList.get(0).getData().length > 2 && outerClass.requestList.get(0).getData()[1] ==
                            (byte) 0xA2) {
                        // Status wurde angefragt
                        outerClass.changeUpdateSportInfoInterval(500);                 // Anfrage + Paketzeit
                    } else {
                        outerClass.changeUpdateSportInfoInterval(500);                 // Anfrage + Paketzeit
                    }
                } else {
                    outerClass.changeUpdateSportInfoInterval(500);                 // Anfrage + Paketzeit
                }

                // Start die Timeout Überwachung
                outerClass.startTimeOut();
            }
            }

        }
    }

}
