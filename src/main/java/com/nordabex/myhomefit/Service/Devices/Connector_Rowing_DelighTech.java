/*
 * Connects to a rowing machine over Bluetooth LE through a serial-port style GATT service, keeps a
 * timed queue of command frames going to it, and turns its binary answers into SportData for the
 * callback. Setup runs through service discovery, enabling notifications on the fff1
 * characteristic and the descriptor write. After that an init frame is queued and a one-second
 * scheduler starts sending the head of the queue. Every frame sent or received ends in a checksum
 * byte computed by byteChecksum. Answers arrive in btGattCallback_onCharacteristicChanged, are
 * joined if split, and are parsed by command_BT_ReadURAT, which keeps running totals for distance,
 * calories and time in fields shared with the start, pause, resume and reset setters.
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
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.joda.time.LocalDateTime;

/**
 * Uses the inherited mBluetoothGatt, mBluetoothInfo, callback, context and internScanAktiv, and
 * receives GATT events through the btGattCallback_ overrides.
 */
public class Connector_Rowing_DelighTech extends Connector_Base {

    private static final UUID CLIENT_CHARACTERISTIC_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    /**
     * V1 service and characteristic UUIDs; findService_V1 looks for the fff1 read characteristic
     * to decide that a device uses this layout.
     */
    private static final UUID SERIAL_PORT_V1 = UUID.fromString("0000fff0-0000-1000-8000-00805f9b34fb");
    private static final UUID CHARACTERISTIC_SERIAL_PORT_NOTIFY_V1 = UUID.fromString("0000fff3-0000-1000-8000-00805f9b34fb");
    private static final UUID CHARACTERISTIC_SERIAL_PORT_WRITE_V1 = UUID.fromString("0000fff2-0000-1000-8000-00805f9b34fb");
    private static final UUID CHARACTERISTIC_SERIAL_PORT_READ_V1 = UUID.fromString("0000fff1-0000-1000-8000-00805f9b34fb");
    /**
     * These start null and are copied from the V1 constants in
     * btGattCallback_onServicesDiscovered, so send_command and notification setup depend on
     * discovery having run first.
     */
    private UUID CHARACTERISTIC_SERIAL_PORT_NOTIFY;
    private UUID CHARACTERISTIC_SERIAL_PORT_READ;
    private UUID CHARACTERISTIC_SERIAL_PORT_WRITE;
    private UUID SERIAL_PORT;

    /**
     * Period and initial delay, in milliseconds, of the queue scheduler; each tick sends at most
     * one frame, so a queued frame waits about one second for each frame ahead of it.
     */
    final long updateRequestListTime = 1000;
    /**
     * One runnable instance is reused by every executor that startSportDataRefresh creates.
     */
    private final Runnable mUpdateRequestList_Runnable = new UpdateRequestList(this);
    /**
     * Set by clearConnectCallbacks and cleared by startSportDataRefresh; a tick that starts after
     * close sees it and returns without touching the queue.
     */
    private boolean removeRequestList_Handler = false;
    private ScheduledExecutorService mUpdateRequestListExecutor;
    /**
     * Outgoing frame queue. The scheduler sends and counts attempts on the head only, and
     * onCharacteristicWrite removes the head when a write completes, so the head stays first until
     * it completes or is dropped after 20 attempts. Compound steps lock on the list itself, which
     * is the same lock the synchronized wrapper uses for its own calls.
     */
    private final List<BluetoothDataModel> mListDate = Collections.synchronizedList(new ArrayList<BluetoothDataModel>());
    private DeviceSettings deviceSettings = null;
    /**
     * 0 idle, 1 running, 2 paused, matching the Run and Pause branches in command_BT_ReadURAT; it
     * is also sent as byte 1 of every ping.
     */
    private int playMode = 0;
    /**
     * First part of a split notification, held until the next notification on the read
     * characteristic completes it; null when nothing is pending.
     */
    private byte[] saveBytes = null;
    /**
     * Wall-clock start of the current running segment; elapsed time while running is
     * pausendauerInMilliSek plus now minus this value.
     */
    private long startTimestamp = 0;
    /**
     * Milliseconds summed from earlier running segments, each added when a pause ends a run; time
     * spent paused is not added.
     */
    private long pausendauerInMilliSek = 0;
    private long lastTimeStamp = 0;
    /**
     * Reported totals; each is its last-base field plus the device counter, so the device counter
     * can restart without the total going back.
     */
    private int distance, calory;
    /**
     * Base that the device counters are added to; it moves up to the current total when a running
     * device reports a counter below what has been counted since the base.
     */
    private int lastDistance, lastCalory;
    /**
     * Total distance at the previous packet, used only to get the per-packet distance step for the
     * pace.
     */
    private int lastPacketDistance;
    private float time500m;
    /**
     * Latest values from the device; level is also set by setLevel and setLevelIncline and is sent
     * as byte 2 of ping and workout frames.
     */
    private int spm, watt, hrc, level;
    final int iDiameterInMM = 0;
    /**
     * Two-byte value from data packets whose second byte is neither 16 nor 48; reported as stroke
     * and used to derive spm when no direct spm has arrived.
     */
    private int stroke;
    /**
     * Copied into each SportData; set when the device pauses a run and cleared when the device
     * resumes from pause.
     */
    private int hint = 0;
    /**
     * True once a packet with second byte 16 or 48 has given spm directly; each 0x40 answer resets
     * it, and spm is then derived from stroke until such a packet comes again.
     */
    private boolean empfange_spm = false;
    /**
     * False until the first 0x40 answer after connecting; while false, an empty queue is refilled
     * with the init frame instead of a ping, and that first answer creates deviceSettings and
     * reports the connection.
     */
    private boolean initFinished = false;
    /**
     * A resume is pending while these differ: setWeiterStartSport sets the new counter, and
     * command_BT_ReadURAT copies it to the active one once distanceRecived shows that the device
     * counter has restarted.
     */
    private int weiterStartCounterAktiv = 0;
    private int weiterStartCounterNeu = 0;
    /**
     * Set when a data packet during a resume shows a distance step below 20, which marks the
     * device counter as restarted.
     */
    private boolean distanceRecived;

    public Connector_Rowing_DelighTech(Context context, Connector_Base_Helper connector_base_helper, Connector_Interface callback) {
        super(context, connector_base_helper, callback);
    }

    /**
     * Runs after the notification descriptor write succeeds. It resets the session totals, queues
     * the init frame and starts the one-second sender; the device's 0x40 answer is then parsed in
     * command_BT_ReadURAT.
     */
    private void command_BT_Connected() {
        MyLog.info("");

        callback_onMessage(context.getString(R.string.message_fordere_geraeteinfos_an));
        callback_onConnectionStateChange(StateDevice.PROTOCOL_CONNECTING);//OnConnected wird als Antwort ausgefürt

        MyLog.info("Starte Init");
        initFinished = false;
        playMode = 0;
        pausendauerInMilliSek = 0;
        startTimestamp = 0;
        lastTimeStamp = 0;
        distance = 0;
        lastDistance = 0;
        distance = 0;
        lastCalory = 0;
        calory = 0;

        // Nothing in this class clears the queue on close, so frames left from an earlier session
        // can sit ahead of this init frame.
        mListDate.add(get_init());

        MyLog.info("Starte Kommunikation");
        startSportDataRefresh();
    }

    /**
     * Clears the timeout and RSSI, tells the callback that the device is gone, then releases the
     * GATT and all connection state through command_BT_Close.
     */
    private void command_BT_Disconnected() {
        MyLog.info("");

        resetTimeOut();
        callback_onRSSI(0);
        callback_onDisconnected();
        command_BT_Close();
    }

    /**
     * Stops the queue scheduler first so no further frame is written, then closes and drops the
     * GATT, clears the stored device identity and settings, and reports state NONE followed by
     * onClose.
     */
    private void command_BT_Close() {
        MyLog.info("");

        clearConnectCallbacks();

        if (Utils.checkAndroid12BluetoothPermission(context)){
            MyLog.error("No Bluetooth permission");
            // When the permission check returns true, the close stops here before the GATT is
            // released. The permission error is the one case that callback_onError does not answer
            // with command_BT_Disconnected, so this branch does not call back into close.
            callback_onError(Connector_Error.Bluetooth_No_Permission);
            return;
        }

        // Any exception from close is only logged; the field is nulled either way, so later sends
        // stop at the null check and report an error.
        if (mBluetoothGatt != null) {
            MyLog.warn("mBluetoothGatt closed");

            try {
                mBluetoothGatt.close();
            } catch (Exception ex) {
                MyLog.error(ex.getMessage());
            }
            mBluetoothGatt = null;

        }

        mBluetooth_Connected_DeviceAddress = null;
        mBluetooth_Connected_DeviceName = null;
        mBluetoothInfo = null;
        deviceSettings=null;
        callback_onRSSI(0);

        callback_onConnectionStateChange(StateDevice.NONE);
        callback_onClose();

    }

    // Summe aller Bytes ausser dem letzten (Pruefsummen-Byte)
    private byte byteChecksum(byte[] bArr) {
        byte b=(byte) 0;
        for (int i = 0; i < bArr.length - 1; i++) {
            b= (byte) (b + bArr[i]);
        }
        // Byte arithmetic wraps, so the result is the low eight bits of the sum. Example for a
        // start frame at level 5: 0x20 + 0x01 + 0x05 + 0x00 = 0x26, which goes in the last byte.
        // The same function checks incoming packets and builds outgoing frames, since both end in
        // this byte.
        return  (byte) (b & 255);
    }

    /**
     * Parses one complete packet and then, if a callback is set, always sends a SportData built
     * from the stored fields, even when the checksum fails or the type is unknown. A 0x40 packet
     * answers the init frame and finishes the connection. A 12-byte 0x20 packet carries live
     * values. startTimeOut is called for every packet, valid or not.
     */
    private void command_BT_ReadURAT(byte[] bArr) {
        MyLog.warn(
                "Analyse - bArr[1]=" + String.format("%02X ", bArr[1]) +
                " Länge=" + bArr.length +
                " (" + ByteUtiles.byteArraytoHexString(bArr) + ")"+
                " CS: " + ByteUtiles.byteArraytoHexString(new byte[]{byteChecksum(bArr)}));
        startTimeOut();

        // Compares the computed checksum with the last byte; on a mismatch nothing is parsed, but
        // the code after the switch still emits the previous values.
        if (bArr[bArr.length - 1] != byteChecksum(bArr)) {
            MyLog.warn("Kein erlaubtes Datenpaket");
        } else {
            switch (bArr[0]) {
                case (byte) 64: // 0x40
                    MyLog.info("40");
                    // Bytes 1 and 2 are only logged: byte 1 chooses the metric or inch label, and
                    // byte 2 selects a device-type label. Neither changes any field.
                    if(bArr[1]==(byte) 4) {
                        MyLog.info("Metric");
                        MyLog.info ("metric="+1 );
                    }else {
                        MyLog.info("Zoll");
                        MyLog.info ("metric="+2 );
                    }

                    if (bArr[2] == (byte) 100) {
                        MyLog.info("Treadmill");
                    } else if (bArr[2] == (byte) 120) {
                        MyLog.info("Bike");
                    } else if (bArr[2] == (byte) -116) {
                        MyLog.info("Eliptical");
                    } else if (bArr[2] == (byte) -96) {
                        MyLog.info("Stepper");
                    } else if (bArr[2] == (byte) -106) {
                        MyLog.info("ManualBike");
                    } else if (bArr[2] == (byte) 82) {
                        MyLog.info("Rower");
                    } else if (bArr[2] == (byte) -122) {
                        MyLog.info("ManualElliptical");
                    } else if (bArr[2] == (byte) 86) {
                        MyLog.info("ManualRower");
                    } else {
                        MyLog.info("Unbekanntes Geraet");
                    }

                    // Bytes 3 and 4 go to DeviceSettings as maxMinuten and maxStunden.
                    int maxMinuten = ByteUtiles.byteToint(bArr[3]);
                    int maxStunden = ByteUtiles.byteToint(bArr[4]);

                    empfange_spm = false;

                    // Several init frames can go out before the first answer, because each
                    // completed write removes one and an empty queue gets a new one until
                    // initFinished is set. Only the first answer builds deviceSettings and calls
                    // callback_onConnected; later 0x40 answers only log.
                    if (!initFinished) {
                        initFinished = true;

                        deviceSettings = new DeviceSettings(
                                mBluetooth_Connected_DeviceName,//deviceName,
                                mBluetooth_Connected_DeviceAddress,//deviceUrl,
                                maxStunden,
                                maxMinuten,
                                0, //connectionId,
                                0,
                                0,
                                (byte) 1,
                                (byte) 1,
                                (byte) 1
                        );

                        callback_onMessage(context.getString(R.string.message_alle_geraetedaten_erhalten));

                        callback_onConnected(deviceSettings);
                        MyLog.info("Connected");

                        pausendauerInMilliSek = 0;
                        lastTimeStamp = 0;
                        lastDistance = 0;
                        lastCalory = 0;
                    } else {
                        MyLog.info("Connected aber keine Neuverbindung");
                    }

                    // Starts the ping cycle; after this the scheduler adds a ping whenever the
                    // queue runs empty. Nothing is added when mListDate.contains already reports
                    // an equal entry.
                    if (!mListDate.contains(ping())) {
                        MyLog.info("Add ping");
                        mListDate.add(ping());
                    }

                    break;
                case (byte) 32: // 0x20
                    // Only 12-byte packets are parsed. Their layout is type, kind, two bytes for
                    // stroke or spm, two for distance, two for calories, one for heart rate, two
                    // for watt or a control marker, and the checksum.
                    if (bArr.length == 12) {
                        if (bArr[1] != (byte) 16 && bArr[1] != (byte) 48) {//Daten
                            stroke = Integer.valueOf(
                                    ByteUtiles.byteArraytoIntegerString(
                                            Arrays.copyOfRange(bArr, 2, 4)));
                            MyLog.info ("Speed: "  + stroke);
                        } else {
                            spm = Integer.valueOf(
                                    ByteUtiles.byteArraytoIntegerString(
                                            Arrays.copyOfRange(bArr, 2, 4)));
                            MyLog.info ("SPM: "  + spm);
                            empfange_spm = true;
                        }

                        // Example of the derived value: stroke 10 gives round(26.79) = 27 spm.
                        if (!empfange_spm)//Bei einigen Geräten gibt es leider keine direkte Vorgabe der SPM
                        {
                            spm = Math.round(stroke * 2.679f);
                            MyLog.info ("SPM Calc: "  + spm);
                        }

                        // Distance counter from bytes 4 and 5, scaled by ten; a raw value of 25
                        // gives 250.
                        int difDistance = 10 * Integer.valueOf(
                                ByteUtiles.byteArraytoIntegerString(
                                        Arrays.copyOfRange(bArr, 4, 6)));
                        // During a resume, a step below 20 means the raw counter is 0 or 1, so the
                        // device has restarted it after the stop and start frames that
                        // setWeiterStartSport queued.
                        if(weiterStartCounterAktiv != weiterStartCounterNeu && difDistance < 20) {
                            MyLog.info("Distanz zurückgesetzt, weiterstart okay");
                            distanceRecived = true;
                        }

                        // While running, a device counter that falls below what has been counted
                        // since the base makes the current total the new base. Example:
                        // lastDistance 0, distance 500 and a new step of 30 give lastDistance 500
                        // and distance 530 instead of 30. While paused or idle the base is kept.
                        if (distance - lastDistance > difDistance && playMode == 1) {
                            MyLog.info ("this.distance > distance");
                            lastDistance = distance;
                        }
                        distance = lastDistance + difDistance;
                        MyLog.info ("Distance Bike: "  + difDistance + " LastDistance: " + lastDistance + " Distance: "   + distance);

                        int difCalory = Integer.valueOf(
                                ByteUtiles.byteArraytoIntegerString(
                                        Arrays.copyOfRange(bArr, 6, 8)));
                        // Applies the same rebasing as distance to the calorie counter from bytes
                        // 6 and 7.
                        if (calory - lastCalory > difCalory && playMode == 1) {
                            MyLog.info ("this.calory > calory");
                            lastCalory = calory;
                        }
                        calory = lastCalory + difCalory;
                        MyLog.info ("calory Bike: " + difCalory + " Lastcalory: " + lastCalory + " calory: " + calory);

                        hrc = ByteUtiles.byteToint(bArr[8]);

                        // Bytes 9 and 10 are first read as watt; when byte 9 is one of the three
                        // markers below, watt is set back to 0 and the bytes carry a control event
                        // instead.
                        watt = Integer.valueOf( ByteUtiles.byteArraytoIntegerString(
                                Arrays.copyOfRange(bArr, 9, 11)));

                        // Start marker from the device; the mode becomes running whatever it was
                        // before, so a start while already running only logs and zeroes watt.
                        if (bArr[9] == (byte) 129) {
                            MyLog.info("Start gedrückt");
                            // startTimestamp is reset unless the workout is already running. A
                            // pause hint set by the device is cleared on a resume.
                            if(playMode != 1) {
                                startTimestamp = System.currentTimeMillis();
                            }
                            if (hint == SportData.HINT_STOP_FROM_DEVICE_PRESS_START_ON_DEVICE) {
                                if (playMode == 2) {
                                    hint = 0;
                                }
                            }
                            playMode = 1;
                            MyLog.info ("Level: "  + level );
                            watt =0;
                        }

                        // Pause marker; the mode becomes paused even from idle, in which case no
                        // running time is added and no hint is set.
                        if (bArr[9] == (byte) 130) {
                            MyLog.info("Pause gedrückt");
                            if (playMode == 1) {
                                hint = SportData.HINT_STOP_FROM_DEVICE_PRESS_START_ON_DEVICE;
                                // A pause from running adds the run segment since startTimestamp
                                // to the stored time.
                                pausendauerInMilliSek += System.currentTimeMillis() - startTimestamp;
                            }
                            playMode = 2;
                            MyLog.info ("Level: "  + level );
                            watt =0;
                        }

                        // Level marker; byte 10 carries the level the device now uses, and the
                        // next ping echoes it back in byte 2.
                        if (bArr[9] == (byte) 65) {
                            level = ByteUtiles.byteToint(bArr[10]);
                            MyLog.info ("Level: "  + level);
                            watt =0;
                        }

                    } else {
                        MyLog.error("Unbekannt bei 0x20: " + ByteUtiles.byteArraytoHexString(bArr));
                    }
                    break;
                default: MyLog.error("Unbekannt: " + ByteUtiles.byteArraytoHexString(bArr));
            }
        }

        // Reached for every packet, valid or not. It works out the elapsed time and pace from the
        // shared fields and passes one SportData to the callback.
        long timestamp = System.currentTimeMillis();

        int localDistance = distance;
        MyLog.info ("localDistance: "  + localDistance + " lastDistance: " + lastDistance );

        // Distance added since the previous packet; a step above 100 is only logged.
        int diffDistance = localDistance - lastPacketDistance;
        if (diffDistance > 100) {
            MyLog.error("");
        }

        // Pace is 500 divided by the rate per second. With spm 20 and diffDistance 10, meterProMin
        // is 200 and time500m is 500 / 3.33 = 150.
        // If diffDistance or spm is not positive, the previous value is kept.
        if (diffDistance > 0 && spm > 0) {
            int meterProMin = spm * diffDistance;
            time500m = 500f / (meterProMin / 60f);
            MyLog.info ("Neue Werte: diffDistance: " + diffDistance + " spm: " + spm + " meterProMin: " + meterProMin + " time500m: " + time500m);
        }
        // Stored after the pace check, so the next packet measures its step from this total.
        lastPacketDistance = localDistance;

        int difZeit_S =0;

        // Paused: elapsed time is the stored run time alone and the pace shows 0. Idle: elapsed
        // time stays 0.
        if (playMode == 2) {//Pause
            difZeit_S = (int) (pausendauerInMilliSek / 1000);
            time500m = 0;
        }

        // Example: 60000 ms stored plus 30500 ms since startTimestamp gives 90500 / 1000 = 90 s,
        // which is reported as 1 minute 30 seconds.
        if (playMode == 1) {//Run
            difZeit_S = (int) (pausendauerInMilliSek + (System.currentTimeMillis() - startTimestamp)) / 1000;
        }

        int gesamtMinuten = difZeit_S / 60;
        int gesamtSekunden = difZeit_S % 60;
        int mPlayMode = playMode;

        // While a resume is pending, the reported playmode is forced to 1; the playMode field
        // itself is left unchanged.
        if(weiterStartCounterAktiv != weiterStartCounterNeu){
            MyLog.info("playMode ist: " + playMode + "->1");
            mPlayMode = 1;
        }

        SportData sportData = new SportData(
                System.currentTimeMillis(),
                gesamtMinuten,
                gesamtSekunden,
                distance,
                calory,
                watt,
                hrc,
                stroke,
                time500m,
                0, //incline,
                level,
                0, //fan
                spm,
                mPlayMode, //playmode
                SportDataTyp.Sport,
                0, //uebungsTimer,
                0 //uebungsSatz
        );
        sportData.setHint(hint);

        // Every packet during a resume carries HINT_WEITERSTART instead of the stored hint. The
        // packet that set distanceRecived ends the resume, so later packets carry an active
        // counter equal to the new one.
        if(weiterStartCounterAktiv != weiterStartCounterNeu){
            MyLog.info("Weiterstart aktiv");
            sportData.setHint(SportData.HINT_WEITERSTART);
            if(distanceRecived) {
                MyLog.info("Weiterstart beended: weiterStartCounterAktiv="+weiterStartCounterAktiv+" weiterStartCounterNeu="+weiterStartCounterNeu);
                distanceRecived = false;
                weiterStartCounterAktiv = weiterStartCounterNeu;
            }
        }
        // Until the resume ends this is the previous counter; after that it is the one passed to
        // setWeiterStartSport.
        sportData.setWeiterStartCounter(weiterStartCounterAktiv);

        lastTimeStamp = timestamp;
        if (callback == null) {
            return;
        }
        callback.onSportData(sportData);
    }

    /**
     * Writes one frame to the write characteristic of SERIAL_PORT without a response. Any missing
     * piece (info, GATT, permission, service or characteristic) is reported through
     * callback_onError, which disconnects for all errors except the permission one. A false
     * return, which also covers a busy stack, leaves the frame at the head of the queue for the
     * next tick.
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

        if (Utils.checkAndroid12BluetoothPermission(context)){
            MyLog.error("No Bluetooth permission");
            callback_onError(Connector_Error.Bluetooth_No_Permission);
            return false;
        }

        boolean writeOK = false;
        BluetoothGattService mBluetoothGattService = mBluetoothGatt.getService(SERIAL_PORT);

        if (mBluetoothGattService == null) {
            MyLog.error("Service not found!");
            callback_onError(Connector_Error.BluetoothGatt_Service_Not_Found);
            return false;
        }
        BluetoothGattCharacteristic mBluetoothGattCharacteristicWrite = mBluetoothGattService.getCharacteristic(CHARACTERISTIC_SERIAL_PORT_WRITE);
        if (mBluetoothGattCharacteristicWrite == null) {
            MyLog.error("Tx charateristic not found!");
            callback_onError(Connector_Error.BluetoothGatt_Tx_Charateristic_Not_Found);
            return false;
        }
        MyLog.warn("Send to " + mBluetoothGattCharacteristicWrite.getUuid().toString() + ": " + ByteUtiles.byteArraytoHexString(bArr));
        mBluetoothGattCharacteristicWrite.setValue(bArr);
        mBluetoothGattCharacteristicWrite.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);
        writeOK = mBluetoothGatt.writeCharacteristic(mBluetoothGattCharacteristicWrite);
        if (!writeOK) {
            MyLog.debug("Tx charateristic write error or busy");
        }

        return writeOK;
    }

    /**
     * Completion of a write. The head of the queue is removed on any status, and the scheduler
     * sends the next head on its following tick.
     */
    private void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
        if (status == BluetoothGatt.GATT_SUCCESS) {
            String logString = "sendquit positiv Data: ";
            if (characteristic != null && characteristic.getValue() != null) {
                logString = logString + ByteUtiles.byteArraytoHexString(characteristic.getValue());
            }
            MyLog.info(logString);
        } else {
            MyLog.warn("sendquit negativ");
        }

        try {
            // Locking on the list keeps the emptiness check, the get and the remove together, so a
            // scheduler tick cannot change the head between them.
            synchronized (mListDate) {
                if (!mListDate.isEmpty()) {
                    MyLog.info("Awnserd mListDate.remove(0) " + ByteUtiles.byteArraytoHexString(mListDate.get(0).getData()));
                    mListDate.remove(0);
                }
            }
        } catch (Exception ex) {
            MyLog.error(ex.getMessage());
        }
    }

    /**
     * Enables notifications on CHARACTERISTIC_SERIAL_PORT_READ locally and then on the device by
     * writing the configuration descriptor. A true return only means both calls were issued; the
     * outcome arrives in btGattCallback_onDescriptorWrite, which continues the connection.
     */
    private boolean setCharacteristicNotification() {

        if (mBluetoothGatt == null) {
            MyLog.error("mBluetoothGatt null");
            callback_onError(Connector_Error.BluetoothGatt_Null);
            return false;
        }

        if (Utils.checkAndroid12BluetoothPermission(context)){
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

        // Listen for notifications on the read characteristic
        BluetoothGattCharacteristic characteristic = mBluetoothGattService.getCharacteristic(CHARACTERISTIC_SERIAL_PORT_READ);
        if (characteristic == null) {
            MyLog.error("Rx charateristic not found!");
            callback_onError(Connector_Error.BluetoothGatt_Tx_Charateristic_Not_Found);
            return false;
        }

        MyLog.info("setCharacteristicNotification=" + mBluetoothGatt.setCharacteristicNotification(characteristic, true));

        BluetoothGattDescriptor clientConfig = characteristic.getDescriptor(CLIENT_CHARACTERISTIC_CONFIG);
        clientConfig.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);

        MyLog.info("writeDescriptor=" + mBluetoothGatt.writeDescriptor(clientConfig));

        return true;
    }

    /**
     * Only successful RSSI reads are passed on.
     */
    @Override
    protected void btGattCallback_onReadRemoteRssi(BluetoothGatt gatt, int rssi, int status) {
        if (status == BluetoothGatt.GATT_SUCCESS) {
            callback_onRSSI(rssi);
        }
    }

    /**
     * Handles notifications on the read characteristic only. A packet longer than three bytes
     * whose second byte is 178 and whose checksum fails is held as the first part. The next
     * notification is appended to it and parsed as one packet whatever its content, so at most two
     * parts are joined.
     */
    @Override
    protected void btGattCallback_onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
        MyLog.info(Uuids.GATTCharacteristicLogString(gatt, characteristic, -1));
        if (CHARACTERISTIC_SERIAL_PORT_READ.equals(characteristic.getUuid())) {

            if (saveBytes != null) {
                byte[] src1 = characteristic.getValue();
                byte[] src2 = saveBytes;
                byte[] dst = new byte[src1.length + src2.length];

                // The held part goes first and the new bytes follow it.
                System.arraycopy(src2, 0, dst, 0, src2.length);
                System.arraycopy(src1, 0, dst, src2.length, src1.length);

                MyLog.info("Teil 2: " + ByteUtiles.byteArraytoHexString(src1));
                MyLog.info("Erg: " + ByteUtiles.byteArraytoHexString(dst));

                command_BT_ReadURAT(dst);
                saveBytes = null;
            } else {
                // Unvollstaendiges Paket: ersten Teil merken und auf den Rest warten
                if (characteristic.getValue().length > 3 && characteristic.getValue()[1] == (byte) 178) {
                    // A matching checksum means the packet already arrived whole, so it is parsed
                    // directly.
                    if (byteChecksum(characteristic.getValue()) != characteristic.getValue()[characteristic.getValue().length-1]) {
                        saveBytes = characteristic.getValue();
                        MyLog.info("Teil 1: " + ByteUtiles.byteArraytoHexString(saveBytes));
                        return;
                    }
                }
                command_BT_ReadURAT(characteristic.getValue());
            }
        }
    }

    /**
     * Logs the write and passes the result to onCharacteristicWrite, which moves the send queue
     * forward.
     */
    @Override
    protected void btGattCallback_onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
        MyLog.info(Uuids.GATTCharacteristicLogString(gatt, characteristic, status));
        onCharacteristicWrite(gatt, characteristic, status);
    }

    /**
     * Values read on demand from the read characteristic are parsed the same way as notifications.
     */
    @Override
    protected void btGattCallback_onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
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

    /**
     * Last step of connection setup: success continues in command_BT_Connected, and failure
     * reports BluetoothConnection_Failed, whose handler also disconnects.
     */
    @Override
    protected void btGattCallback_onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
        MyLog.info(Uuids.GATTDescriptorLogString(gatt, descriptor, status));
        if (status == BluetoothGatt.GATT_SUCCESS) {
            command_BT_Connected();
        } else {
            MyLog.error("Error beim DescriptorWrite " + descriptor.getUuid().toString());
            callback_onError(Connector_Error.BluetoothConnection_Failed);
        }
    }

    /**
     * On connect it clears internScanAktiv and starts service discovery under a timeout. On a
     * disconnect with status 133 while no internal scan is active, it searches for the device
     * again instead of closing. Any other disconnect reports state NONE and closes.
     */
    @Override
    protected void btGattCallback_onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
        MyLog.info("newState: " + newState);

        if (Utils.checkAndroid12BluetoothPermission(context)){
            MyLog.error("No Bluetooth permission");
            callback_onError(Connector_Error.Bluetooth_No_Permission);
            return;
        }

        if (newState == BluetoothProfile.STATE_CONNECTED) {
            internScanAktiv = false;
            MyLog.info("Connected to GATT server.");
            // Attempts to discover services after successful connection.

            startTimeOut();

            MyLog.info("Attempting to start service discovery:" + mBluetoothGatt.discoverServices());
        } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {

            if (!internScanAktiv && status == 0x85) {
                //133
                MyLog.info("Error 133 From GATT -> Start Scan");
                callback_onConnectionStateChange(StateDevice.SEARCHING);
                command_SearchDevice();
            } else {
                internScanAktiv = false;

                callback_onConnectionStateChange(StateDevice.NONE);
                // A playMode other than 0 means a workout has started; both branches end in
                // command_BT_Disconnected, one directly and one through callback_onError.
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

    /**
     * The V1 UUIDs are chosen only when some service exposes the fff1 characteristic; otherwise an
     * error closes the connection. Notification setup then issues the descriptor write that
     * continues the connection.
     */
    @Override
    protected void btGattCallback_onServicesDiscovered(BluetoothGatt gatt, int status) {
        if (status == BluetoothGatt.GATT_SUCCESS) {

            if (findService_V1(gatt.getServices())) {
                MyLog.info("Serial Port");
                // BLE Service
                SERIAL_PORT = SERIAL_PORT_V1;
                // BLE Characteristic Serial Port
                CHARACTERISTIC_SERIAL_PORT_READ = CHARACTERISTIC_SERIAL_PORT_READ_V1;
                CHARACTERISTIC_SERIAL_PORT_WRITE = CHARACTERISTIC_SERIAL_PORT_WRITE_V1;
                CHARACTERISTIC_SERIAL_PORT_NOTIFY = CHARACTERISTIC_SERIAL_PORT_NOTIFY_V1;

                if (setCharacteristicNotification()) {
                    MyLog.info("setCharacteristicNotification=true");
                } else {
                    MyLog.info("setCharacteristicNotification=false");
                }
            } else {
                callback_onError(Connector_Error.BluetoothGatt_Charateristic_Not_Found);
            }
        } else {
            MyLog.warn("onServicesDiscovered received: " + status);
            callback_onError(Connector_Error.BluetoothConnection_Failed);
        }
    }

    /**
     * Suche V1 Service
     *
     * @param foundServices gefundene Services
     * @return true; bei erfolg
     */
    private boolean findService_V1(List<BluetoothGattService> foundServices) {
        boolean chFound = false;

        if (foundServices == null) {
            return false;
        }

        MyLog.info(">>>>>>>>> Find BLE Service V1 <<<<<<<<<<");
        // Characteristic UUID strings are compared ignoring case across all services. The break
        // only leaves the inner loop, so the remaining services are still logged. The owning
        // service is not checked here; a device without SERIAL_PORT fails later with
        // Service_Not_Found.
        for (BluetoothGattService gattService : foundServices) {
            for (BluetoothGattCharacteristic bluetoothGattCharacteristic : gattService.getCharacteristics()) {
                MyLog.info(bluetoothGattCharacteristic.getUuid().toString());
                if (bluetoothGattCharacteristic.getUuid().toString().equalsIgnoreCase(CHARACTERISTIC_SERIAL_PORT_READ_V1.toString())) {
                    chFound = true;
                    MyLog.info("CHARACTERISTIC_SERIAL_PORT_READ");
                    break;
                }
            }
        }
        return chFound;
    }

    /**
     * The CONNECTED state is reported before onConnected hands over the settings.
     */
    @Override
    protected void callback_onConnected(DeviceSettings deviceSettings) {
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
     * Every error except the missing permission calls command_BT_Disconnected before the error is
     * passed to the callback.
     */
    @Override
    protected void callback_onError(Connector_Error error) {
        MyLog.info("" + error.toString());
        if(error != Connector_Error.Bluetooth_No_Permission) {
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
    protected void callback_onConnectionStateChange(StateDevice stateDevice) {
        if (callback == null) {
            return;
        }

        callback.onConnectionStateChange(stateDevice);
    }

    @Override
    public void setSettings(Connector_Base_Helper connector_base_helper) { this.connector_base_helper=connector_base_helper; }

    @Override
    protected void callback_onRSSI(int rssi) {
        if (callback == null) {
            return;
        }
        callback.onRSSI(rssi);
    }

    /**
     * App-side start: the clock starts now and the mode becomes running; no frame is sent to the
     * device.
     */
    @Override
    public void setStartSport() {
        MyLog.info("");
        startTimestamp = System.currentTimeMillis();
        playMode = 1;
    }

    /**
     * App-side pause: adds the current running segment to the stored run time and sets the mode to
     * paused, without sending a frame.
     */
    @Override
    public void setPauseSport() {
        MyLog.info("");
        pausendauerInMilliSek += (System.currentTimeMillis() - startTimestamp);
        playMode = 2;
    }

    /**
     * Resume with a new counter: it queues a stop frame and then a start frame behind any pending
     * frames, and resets the totals and the run clock. command_BT_ReadURAT finishes the resume
     * once the device counter has restarted. playMode is not changed here.
     */
    @Override
    public void setWeiterStartSport(int weiterStartCounterNeu) {
        MyLog.info("WeiterStart beginnt Counter: " + weiterStartCounterNeu);
        this.weiterStartCounterNeu = weiterStartCounterNeu;
        mListDate.add(stopWorkout());
        mListDate.add(startWorkout());

        pausendauerInMilliSek = 0;
        startTimestamp = System.currentTimeMillis();
        lastTimeStamp = 0;
        distance = 0;
        lastDistance = 0;
        distance = 0;
        lastCalory = 0;
        calory = 0;
        distanceRecived=false;
    }

    /**
     * Full reset of the session, including both resume counters; unlike a resume it queues nothing
     * and sets the mode to idle, so elapsed time is reported as 0.
     */
    @Override
    public void setResetSport() {
        MyLog.info("");
        weiterStartCounterAktiv = 0;
        weiterStartCounterNeu = 0;
        playMode = 0;
        pausendauerInMilliSek = 0;
        startTimestamp = 0;
        lastTimeStamp = 0;
        distance = 0;
        lastDistance = 0;
        distance = 0;
        lastCalory = 0;
        calory = 0;
    }

    @Override
    public void setUseWatt(boolean newUseWatt) {
        MyLog.info("");
    }

    @Override
    public void setWatt(float newWatt) {
        MyLog.info("");
    }

    /**
     * Stores the level only; it reaches the device as byte 2 of the next ping or workout frame.
     */
    @Override
    public void setLevel(float newLevel) {
        MyLog.info("");
        level = (int) newLevel;
    }

    @Override
    public void setIncline(float newIncline) {
        MyLog.info("");
    }

    @Override
    public void setLevelIncline(float newLevel, float newIncline) {
        MyLog.info("");
        level = (int) newLevel;
    }

    /**
     * Closes the connection and stops the scheduler before the base class cleanup runs.
     */
    @Override
    public void destroy() {
        MyLog.info("");
        command_BT_Close();
        super.onDestroy();
    }

    /**
     * Init frame, sent until the device answers with 0x40. Byte 3 is the user's age, taken as the
     * difference of calendar years between now and the birthday, or 30 when no user or birthday is
     * known; the month and day of the birthday are not used.
     */
    private BluetoothDataModel get_init() {
        MyLog.info("");
        int age = 30;
        if (connector_base_helper != null && connector_base_helper.getUser() != null &&
            connector_base_helper.getUser().getBirthday() != null)
        {
            age = LocalDateTime.now().getYear() - connector_base_helper.getUser().getBirthday().getYear();
        }
        MyLog.info("Set Age to " + age);

        byte[] data = new byte[5];
        data[0] = (byte) 64; // 0x40
        data[1] = (byte) 0;//0x00
        data[2] = (byte) -102;
        data[3] = ByteUtiles.intToByte(age);
        data[4] = byteChecksum(data);

        return new BluetoothDataModel(data);
    }

    /**
     * The frames in this group share one layout: 0x20, a command byte, the current level, a zero
     * byte and the checksum. The quick start and pause frames use the same command byte, 2.
     */
    private BluetoothDataModel init_Quickstart() {
        MyLog.info("");
        byte[] data = new byte[5];
        data[0] = (byte) 32; // 0x20
        data[1] = (byte) 2; // 0x02 = Quickstart
        data[2] = ByteUtiles.intToByte(level);
        data[3] = (byte) 0;//0x00
        data[4] = byteChecksum(data);
        return new BluetoothDataModel(data);
    }

    /**
     * Command byte 1; setWeiterStartSport queues it after a stop frame.
     */
    private BluetoothDataModel startWorkout() {
        MyLog.info("");
        byte[] data = new byte[5];
        data[0] = (byte) 32; // 0x20
        data[1] = (byte) 1; // 0x01
        data[2] = ByteUtiles.intToByte(level);
        data[3] = (byte) 0;//0x00
        data[4] = byteChecksum(data);
        return new BluetoothDataModel(data);
    }

    private BluetoothDataModel pauseWorkout() {
        MyLog.info("");
        byte[] data = new byte[5];
        data[0] = (byte) 32; // 0x20
        data[1] = (byte) 2; // 0x02
        data[2] = ByteUtiles.intToByte(level);
        data[3] = (byte) 0;//0x00
        data[4] = byteChecksum(data);
        return new BluetoothDataModel(data);
    }

    /**
     * Command byte 0; setWeiterStartSport queues it before the start frame.
     */
    private BluetoothDataModel stopWorkout() {
        MyLog.info("");
        byte[] data = new byte[5];
        data[0] = (byte) 32; // 0x20
        data[1] = (byte) 0; // 0x00
        data[2] = ByteUtiles.intToByte(level);
        data[3] = (byte) 0;//0x00
        data[4] = byteChecksum(data);
        return new BluetoothDataModel(data);
    }

    /**
     * Uses the level argument instead of the field, with command byte 0x41, the same value that
     * data packets use as a level marker in byte 9.
     */
    private BluetoothDataModel setWorkoutLevel(int level) {
        MyLog.info("");
        byte[] data = new byte[5];
        data[0] = (byte) 32; // 0x20
        data[1] = (byte) 65; // 0x41 = Set Level
        data[2] = ByteUtiles.intToByte(level);
        data[3] = (byte) 0;//0x00
        data[4] = byteChecksum(data);
        return new BluetoothDataModel(data);
    }

    /**
     * Built fresh from playMode and level on each call, so a ping for a running session has the
     * same bytes as startWorkout; at level 5 that is 20 01 05 00 26.
     */
    private BluetoothDataModel ping() {
        MyLog.info("");
        byte[] data = new byte[5];
        data[0] = (byte) 32; // 0x20
        data[1] = ByteUtiles.intToByte(playMode);
        data[2] = ByteUtiles.intToByte(level);
        data[3] = (byte) 0;//0x00
        data[4] = byteChecksum(data);
        return new BluetoothDataModel(data);
    }

    /**
     * Replaces any earlier executor with a new single-thread one that runs the queue task every
     * second after a one-second delay. Clearing removeRequestList_Handler first lets the shared
     * runnable work again after a close.
     */
    private void startSportDataRefresh(){
        MyLog.info("");

        removeRequestList_Handler = false;

        if (mUpdateRequestListExecutor != null) {
            mUpdateRequestListExecutor.shutdown();
        }

        mUpdateRequestListExecutor = Executors.newSingleThreadScheduledExecutor();
        mUpdateRequestListExecutor.scheduleAtFixedRate(mUpdateRequestList_Runnable, updateRequestListTime, updateRequestListTime, TimeUnit.MILLISECONDS);
    }

    /**
     * shutdown stops further periodic runs, and the flag makes any run that still starts return at
     * once.
     */
    private void clearConnectCallbacks() {
        MyLog.info("");
        removeRequestList_Handler = true;
        if (mUpdateRequestListExecutor != null) {
            mUpdateRequestListExecutor.shutdown();
        }
    }

    /**
     * Queue task run on each tick. It drops a head that has had 20 attempts and reports an error,
     * refills an empty queue with the init frame or a ping, and then makes one send attempt on the
     * head, counting the attempt whether or not it succeeds.
     */
    private class UpdateRequestList implements Runnable {

        final Connector_Rowing_DelighTech outerClass;

        UpdateRequestList(Connector_Rowing_DelighTech delighTech) {
            outerClass = delighTech;
        }

        @Override
        public void run() {
            if (outerClass.removeRequestList_Handler) {
                MyLog.warn("Wird aber nicht mehr ausgeführt");
                return;
            }

            MyLog.info("mListDate.size " + outerClass.mListDate.size());
            boolean writeOK = false;//Standard da senden nicht erfolgt

            // At one tick per second the 20-attempt limit gives a frame about twenty seconds. The
            // error also disconnects through callback_onError, and this tick sends nothing.
            if (outerClass.mListDate.size() > 0 && outerClass.mListDate.get(0).getSendCount() >= 20) {
                MyLog.error("SendCount >= 20 mListDate.remove(0) " + ByteUtiles.byteArraytoHexString(outerClass.mListDate.get(0).getData()));
                try {
                    outerClass.mListDate.remove(0);
                    // Daten konnte nicht gesendet werden
                    outerClass.callback_onError(Connector_Error.BluetoothGatt_Tx_Charateristic_Write_Error);
                    return;
                } catch (Exception exception) {
                    MyLog.warn(exception.getMessage());
                }
            }

            // An empty queue gets one frame here, so each tick that reaches this point has
            // something to send: the init frame before initFinished and a ping after it.
            if (outerClass.mListDate.isEmpty()) {
                if (!outerClass.initFinished) {
                    MyLog.info("mListDate.size leer not InitFinished - Add get_init");
                    outerClass.mListDate.add(outerClass.get_init());
                } else {
                    MyLog.info("mListDate.size leer - Add Ping");
                    outerClass.mListDate.add(outerClass.ping());
                }
            }

            // The attempt count, the send and the sent flag all act on the same head under the
            // list lock, so a write completion that removes the head cannot come between them.
            synchronized (outerClass.mListDate) {
                if (outerClass.mListDate.size() > 0) {
                    try {
                        outerClass.mListDate.get(0).setSendCount(outerClass.mListDate.get(0).getSendCount() + 1);
                        writeOK = outerClass.send_command(outerClass.mListDate.get(0).getData());
                        outerClass.mListDate.get(0).setSended(writeOK);
                    } catch (Exception ex) {
                        MyLog.warn(ex.getMessage());
                    }
                }
            }
            // A failed write is retried on later ticks until the attempt limit drops the frame.
            if (!writeOK) {
                MyLog.warn("Daten konnten nicht versendet werden");//senden wird wiederholt
            }
        }
    }
}
