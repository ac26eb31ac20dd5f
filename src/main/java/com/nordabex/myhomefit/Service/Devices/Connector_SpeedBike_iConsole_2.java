/*
 * Drives an exercise bike over a BLE serial-port service: it sends framed requests, parses the
 * device's replies and reports them to the app callback as connection states and SportData. After
 * a GATT connect, service discovery chooses one of two serial-port layouts and enables
 * notifications. The successful descriptor write then starts the protocol by queueing the first
 * request and starting a single-thread scheduler. That scheduler's runnable sends the head of
 * requestList. Incoming notifications are reassembled, decoded and dispatched by reply code; each
 * reply marks the request it answers and queues the next step (A0, then A1, then periodic A2
 * reads). requestList is shared by the scheduler thread and the GATT callbacks, and both lock on
 * it; workout time, distance and calories are kept in fields that the public start, pause and
 * reset methods update and each sport-data reply integrates.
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

/**
 * Connector für iConsole Speedbike über einen seriellen BLE Port.
 * <p>
 * Die Nutzdaten (ab Index 2 bis vor dem letzten Byte) werden beim Senden um 1 erhöht
 * und beim Empfangen um 1 verringert, sofern das Gerät dies verwendet.
 */
public class Connector_SpeedBike_iConsole_2 extends Connector_Base {
    /**
     * Standard Bluetooth Client Characteristic Configuration descriptor; writing
     * ENABLE_NOTIFICATION_VALUE to it on the read characteristic makes the device push its replies
     * as notifications.
     */
    private static final UUID CLIENT_CHARACTERISTIC_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    /**
     * V1 layout (service, write and notify characteristics), chosen when the V1 read
     * characteristic is found and preferred over V2 when both exist.
     */
    private static final UUID SERIAL_PORT_V1 = UUID.fromString("49535343-FE7D-4AE5-8FA9-9FAFD205E455");
    private static final UUID CHARACTERISTIC_SERIAL_PORT_WRITE_V1 = UUID.fromString("49535343-8841-43F4-A8D4-ECBE34729BB3");
    private static final UUID CHARACTERISTIC_SERIAL_PORT_READ_V1 = UUID.fromString("49535343-1e4d-4bd9-ba61-23c647249616");
    /**
     * V2 layout, used only when no V1 read characteristic was found.
     */
    private static final UUID SERIAL_PORT_V2 = UUID.fromString("0000fff0-0000-1000-8000-00805f9b34fb");
    private static final UUID CHARACTERISTIC_SERIAL_PORT_WRITE_V2 = UUID.fromString("0000fff2-0000-1000-8000-00805f9b34fb");
    private static final UUID CHARACTERISTIC_SERIAL_PORT_READ_V2 = UUID.fromString("0000fff1-0000-1000-8000-00805f9b34fb");

    /**
     * Active layout, assigned in btGattCallback_onServicesDiscovered and read by send_command,
     * setCharacteristicNotification and the notification handler; null until a discovery finds one
     * of the two layouts.
     */
    private UUID SERIAL_PORT;
    private UUID CHARACTERISTIC_SERIAL_PORT_WRITE;
    private UUID CHARACTERISTIC_SERIAL_PORT_READ;

    /**
     * A single shared runnable, so every rescheduling in changeUpdateSportInfoInterval runs the
     * same queue logic.
     */
    private final Runnable mUpdateSportInfo_Runnable = new UpdateSportInfo(this);
    /**
     * Set by clearConnectCallbacks and cleared by startSportDataRefresh; a run that still fires
     * after shutdown returns at once instead of sending.
     */
    private boolean removeUpdateSportInfo_Handler = false;
    /**
     * Queue pump. Each run drops a finished head request, gives up on a head that has been
     * attempted 20 times, refills an empty queue with a ping or a read, then sends the head and
     * reschedules itself.
     */
    private class UpdateSportInfo implements Runnable {
        final Connector_SpeedBike_iConsole_2 outerClass;

        UpdateSportInfo(Connector_SpeedBike_iConsole_2 outerClass) {
            this.outerClass = outerClass;
        }

        @Override
        public void run() {
            if (removeUpdateSportInfo_Handler) {
                MyLog.warn("Wird aber nicht mehr ausgeführt");
                return;
            }
            // Locks the same monitor as command_BT_ReadURAT, so a reply cannot mark or append
            // requests while the head is being removed or sent.
            synchronized (requestList) {
            MyLog.info("requestList.size " + requestList.size());
            // Only the head is removed in this method, and only once it was sent and
            // checkAndRemove has set its answered flag; answered requests further back wait until
            // they reach the head.
            boolean ret = false;
            // Gesendete und beantwortete Anfrage über Index 0 loeschen
            if (requestList.size() > 0 && requestList.get(0).isSended() && requestList.get(0).isAwnsered()) {
                // An exception escaping run() would silently stop all further periodic runs.
                try {
                    MyLog.info("Awnserd requestList.remove(0) " + ByteUtiles.byteArraytoHexString(requestList.get(0).getData()));
                    requestList.remove(0);
                } catch (Exception e) {
                    MyLog.warn(e.getMessage());
                }
            }
            // The send count rises on every attempt, refused writes included, so the head is
            // dropped on the run after its 20th attempt, about 10 s at the 500 ms rate.
            // callback_onError then disconnects and closes, which shuts the scheduler down, so the
            // run stops here.
            if (requestList.size() > 0 && requestList.get(0).getSendCount() >= 20) {
                MyLog.error("SendCount >= 20 requestList.remove(0) " + ByteUtiles.byteArraytoHexString(requestList.get(0).getData()));
                try {
                    requestList.remove(0);
                    outerClass.callback_onError(Connector_Error.BluetoothGatt_Tx_Charateristic_Write_Error);
                    return;
                } catch (Exception e) {
                    MyLog.warn(e.getMessage());
                }
            }
            // An empty queue is never left idle. Before B1 (shouldGetStatus false) the filler is a
            // ping frame (A0); afterwards it is a status read (A2), whose B2 replies carry the
            // sport data.
            if (requestList.isEmpty()) {
                MyLog.info("requestList.size leer - Add Ping");
                if (!shouldGetStatus) {
                    requestList.add(outerClass.ping());
                } else {
                    requestList.add(outerClass.read());
                }
            }
            if (requestList.size() > 0) {
                try {
                    // setSended records only whether Android accepted the write; an unaccepted
                    // head stays unsent and is retried on the next run.
                    requestList.get(0).setSendCount(requestList.get(0).getSendCount() + 1);
                    ret = outerClass.send_command(requestList.get(0).getData());
                    requestList.get(0).setSended(ret);
                } catch (Exception e) {
                    MyLog.warn(e.getMessage());
                }
            } else {
                ret = false;
            }
            // A run that gets this far reschedules the pump at 500 ms, replacing the initial 200
            // ms rate after the first run. A send that was accepted also arms the timeout through
            // startTimeOut, which command_BT_ReadURAT clears with resetTimeOut on any reply.
            if (!ret) {
                outerClass.changeUpdateSportInfoInterval(500);
            } else {
                if (requestList.size() > 0 && requestList.get(0).getData() != null && requestList.get(0).getData().length > 2 && requestList.get(0).getData()[1] == (byte) 0xa2) {
                    outerClass.changeUpdateSportInfoInterval(500);
                } else {
                    outerClass.changeUpdateSportInfoInterval(500);
                }
                outerClass.startTimeOut();
            }
            }
        }
    }

    /**
     * IDs assigned by the device in a B0 or B7 reply and copied raw into indices 2 and 3 of every
     * frame built afterwards; zero until then, so the first A0 carries zeros.
     */
    private byte clientID = (byte) 0x00;
    private byte meterID = (byte) 0x00;
    /**
     * 0 idle or stopped, 1 running, 2 paused. Set by B5 replies and by the public start, pause and
     * reset methods. Read by decodeSportDaten to choose how time and speed are computed, and by
     * the disconnect handler.
     */
    private int playMode = 0;
    /**
     * Pending requests in send order; only the head is sent. Entries are appended by the reply
     * handler and the pump, and contains keeps out duplicates by frame bytes.
     */
    private final List<BluetoothDataModel> requestList = new ArrayList<>();
    private DeviceSettings deviceSettings = null;
    /**
     * Holds the leading fragment(s) of a B2 frame that arrived shorter than 19 bytes; null when
     * nothing is pending.
     */
    private byte[] saveBytes = null;
    /**
     * Set by the B1 reply. While false, a B0 reply is taken as the client-ID answer and queues A1;
     * afterwards it is only a pong.
     */
    private boolean init_Finish = false;
    /**
     * Selects the filler request the pump adds to an empty queue: false gives a ping, true a
     * status read.
     */
    private boolean shouldGetStatus = false;

    // Durchmesser des Bikes
    private int diameterInMM = 0;

    // Sportdaten
    private float speed; // Speed in KM/H für Anzeige
    /**
     * Start of the current running stretch. setPauseSport adds the elapsed part to prevDuration,
     * so a resumed workout keeps counting from the paused total.
     */
    private long startTimestamp = 0; // Zeitstempel wann wurde der Startbefehl gesendet
    private long prevDuration = 0; // Dauer bis zur Pause/Stop

    /**
     * Totals integrated in decodeSportDaten while playMode is 1: distance in km and calories in
     * the code's own factor. Both are zeroed by setResetSport and setWeiterStartSport.
     */
    private double dDistance = 0.0; // Strecke Gesamt
    private double dCalories = 0.0; // Kalorien Gesamt
    private double dSpeedInKMH = 0.0; // Speed zur berechnung von Strecke und KCal

    private int rpmLatest = 0;

    /**
     * Time of the previous sport-data frame, updated on every frame in any mode. 0 means no
     * previous frame, so the first frame after a reset adds no distance or calories.
     */
    private long lastTimeStamp = 0; // Zeitstempel der letzten Sportdaten
    /**
     * Detects the +1 payload offset. incData starts true and is switched off for the session when
     * decodeBytes sees the raw pattern.
     */
    private boolean firstCommand = true;
    private boolean incData = true;


    /**
     * Keeps its own reference to the settings; decodeSportDaten reads the wheel-diameter override
     * from it.
     */
    public Connector_SpeedBike_iConsole_2(Context context, Connector_Base_Helper settings, Connector_Interface callback) {
        super(context, settings, callback);
        this.connector_base_helper = settings;
    }


    /**
     * Protocol entry point, reached only from a successful CCCD write. Clearing the queue, flags
     * and IDs here makes every reconnect start again from the ID exchange; the pump is started
     * only after A0 is queued.
     */
    private void command_BT_Connected() {
        MyLog.info("");
        callback_onMessage(context.getString(R.string.message_fordere_geraeteinfos_an));
        callback_onConnectionStateChange(StateDevice.PROTOCOL_CONNECTING);
        MyLog.info("Init Kommunikation");
        init_Finish = false;
        shouldGetStatus = false;
        saveBytes = null;
        requestList.clear();
        firstCommand = true; // Immer gesetzt
        incData = true; // Annahme das Daten mit +1 decodiert werden
        clientID = (byte) 0x00;
        meterID = (byte) 0x00;
        requestList.add(get_client_ID());
        MyLog.info("Starte Kommunikation");
        // Start Sportupdate
        startSportDataRefresh();
    }

    /**
     * Reports the loss (RSSI 0, onDisconnected), then tears everything down through
     * command_BT_Close. callback_onError also comes here for every error except a missing
     * permission.
     */
    private void command_BT_Disconnected() {
        MyLog.info("");
        resetTimeOut();
        callback_onRSSI(0);
        callback_onDisconnected();
        command_BT_Close();
    }

    /**
     * Teardown order: the pump and the restart timer stop first so no more frames are written, and
     * then the GATT is closed.
     */
    private void command_BT_Close() {
        MyLog.info("");
        clearConnectCallbacks();
        resetTimeOutRestart();
        // A true result means the permission is missing, as everywhere in this class. The method
        // then returns before closing the GATT; it raises Bluetooth_No_Permission, which
        // callback_onError does not turn into another disconnect.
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
            // Nulled so later send_command or setCharacteristicNotification calls stop at their
            // null checks.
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
     * Dekodieren der Daten
     *
     * @param bArr
     */
    private void decodeBytes(byte[] bArr) {
        // Checked on the raw bytes before any decoding: a B0 reply with 0x00 at index 2 switches
        // decoding off for the session. firstCommand is cleared only when this matches, so the
        // check applies to every frame until then; command_BT_Connected re-arms both flags.
        if (firstCommand && bArr[1] == (byte) 0xb0 && bArr[2] == (byte) 0x00) {
            MyLog.info("Kein +1 in Data erkannt");
            firstCommand = false;
            incData = false;
        }
        if (!incData) {
            return;
        }
        // Byte übernehmen und -1 rechnen.
        // Nur der Bereich von 2 bis vor Dem Letzten ist umgewandelt
        for (int i = 2; i < bArr.length - 1; i++) {
            bArr[i] = (byte) (bArr[i] - 1);
        }
    }

    /**
     * Adds 1, wrapping 0xFF to 0x00, to each byte from index 2 up to but not including the last,
     * in place and independent of incData. The builders call it before byteChecksum so the
     * checksum covers the encoded bytes.
     */
    private void encodeBytes(byte[] bArr) {
        for (int i = 2; i < bArr.length - 1; i++) {
            bArr[i] = (byte) (bArr[i] + 1);
        }
    }

    /**
     * Handles one complete reply: it decodes the reply, then under the requestList lock marks the
     * request it answers and queues the follow-up. Reply codes are request codes plus 0x10 (A0 to
     * B0, AF to BF), and the number passed to checkAndRemove is the request code in decimal, e.g.
     * 160 is 0xA0.
     */
    private void command_BT_ReadURAT(byte[] bArr) {
        decodeBytes(bArr);
        synchronized (requestList) {
        MyLog.info("Analyse - bArr[1]=" + String.format("%02X ", bArr[1]) + " Länge=" + bArr.length + " (" + ByteUtiles.byteArraytoHexString(bArr) + ")");
        if (requestList != null) {
            for (int i = 0; i < requestList.size(); i++) {
                MyLog.info("requestList " + i + ": " + ByteUtiles.byteArraytoHexString(requestList.get(i).getData()));
            }
        }
        resetTimeOut();
        switch (bArr[1]) {
            case (byte) 0xB0:
                // B0 answers A0, which serves both as the initial client-ID request and as the
                // ping because the two build identical frames. Before init it stores the assigned
                // IDs and queues A1 built with them.
                checkAndRemove((short) 160);
                if (!init_Finish) {
                    MyLog.info("Antwort get_ClientID");
                    clientID = bArr[2];
                    meterID = bArr[3];
                    MyLog.info("New ClientID: " + ByteUtiles.bytetoString(clientID) + " MeterID: " + ByteUtiles.bytetoString(meterID));
                    // contains compares whole frame bytes, so A1 is queued at most once while an
                    // identical frame is pending.
                    if (!contains(requestList, init_A1())) {
                        MyLog.info("Add init_A1");
                        requestList.add(init_A1());
                    }
                } else {
                    MyLog.info("Pong");
                }
                break;
            case (byte) 0xB1:
                MyLog.info("B1");
                checkAndRemove((short) 161);
                // B1 completes initialisation. It reports the device connected with a
                // DeviceSettings that carries the wheel diameter, and switches the filler request
                // to status reads.
                init_Finish = true;
                // bArr[4] & bArr[5] bilden den Raddurchmesser in 1/10 Inch
                // Inch zu mm:
                // 1 Inch = 25,4 mm
                diameterInMM = (int) ((double) (bArr[4] * 100 + bArr[5]) / 10 * 2.54d * 10);
                MyLog.info("diameterInMM: " + diameterInMM);
                deviceSettings = new DeviceSettings(mBluetooth_Connected_DeviceName, mBluetooth_Connected_DeviceAddress, 0, 0, 0, 0, diameterInMM, (byte) 1, (byte) 0, (byte) 1);
                callback_onMessage(context.getString(R.string.message_alle_geraetedaten_erhalten));
                callback_onConnected(deviceSettings);
                MyLog.info("Connected");
                shouldGetStatus = true;
                if (!contains(requestList, read())) {
                    MyLog.info("Add read");
                    requestList.add(read());
                }
                break;
            case (byte) 0xB2:
                MyLog.info("B2");
                // Sport-data reply to A2. When it arrives by notification it has been joined to at
                // least 19 bytes, since decodeSportDaten reads indices 8, 9, 16 and 17.
                checkAndRemove((short) 162);
                MyLog.info("Decode: " + ByteUtiles.byteArraytoHexString(bArr));
                // Folgende Bytes enthalten die Sportdaten
                // 8-9    Speed
                // 16-17  Cadence
                decodeSportDaten(bArr);
                break;
            case (byte) 0xB3:
                MyLog.info("B3");
                // B3 answers A3, which is queued after a stop, and chains A4. B4 then chains AF
                // and BF chains the A5 reset, so a stop runs A3, A4, AF and A5 in that order.
                checkAndRemove((short) 163);
                MyLog.info("SportMode Set=" + String.format("%02X ", bArr[4]));
                if (!contains(requestList, init_A4())) {
                    MyLog.info("Add init_A4");
                    requestList.add(init_A4());
                }
                break;
            case (byte) 0xB4:
                MyLog.info("B4");
                checkAndRemove((short) 164);
                MyLog.info("SportData SetTime=" + String.format("%02X ", bArr[4]));
                shouldGetStatus = true;
                if (!contains(requestList, keyLock())) {
                    MyLog.info("Add read");
                    requestList.add(keyLock());
                }
                break;
            case (byte) 0xB5:
                checkAndRemove((short) 165);
                // The status byte at index 4 sets playMode: 2 running, 3 stopped (queues A3), 4
                // reset (queues a read), 5 paused. Any other value is logged and treated as idle.
                switch (bArr[4]) {
                    case 2:
                        MyLog.info("Start");
                        callback_onMessage(context.getString(R.string.message_start_erhalten));
                        playMode = 1;
                        break;
                    case 3:
                        MyLog.info("Stop");
                        callback_onMessage(context.getString(R.string.message_stop_erhalten));
                        playMode = 0;
                        if (!contains(requestList, init_A3())) {
                            MyLog.info("Add init_A3");
                            requestList.add(init_A3());
                        }
                        break;
                    case 4:
                        MyLog.info("Reset");
                        callback_onMessage(context.getString(R.string.message_warte_auf_start_am_geraet));
                        playMode = 0;
                        if (!contains(requestList, read())) {
                            MyLog.info("Add read");
                            requestList.add(read());
                        }
                        break;
                    case 5:
                        MyLog.info("Pause");
                        callback_onMessage(context.getString(R.string.message_pause_erhalten));
                        playMode = 2;
                        break;
                    default:
                        playMode = 0;
                        MyLog.error("Falscher Key");
                        break;
                }
                break;
            case (byte) 0xB6:
                MyLog.info("B6");
                checkAndRemove((short) 166);
                MyLog.info("Antwort Level");
                MyLog.info("Antwort Level: " + bArr[4]);
                break;
            case (byte) 0xB7:
                MyLog.info("B7");
                // B7 also marks an A0 as answered. A 6-byte B7 with status 0x00 or 0x03 restarts
                // the handshake: it takes new IDs, clears init_Finish and queues a ping, whose B0
                // reply then queues A1 again. The duplicate check uses a ping built from the old
                // IDs, before the fields change.
                checkAndRemove((short) 160);
                if (bArr.length == 6 && (bArr[4] == 0x03 || bArr[4] == 0x00)) {
                    MyLog.info("Ping Start");
                    if (!contains(requestList, ping())) {
                        MyLog.info("Add ping");
                        clientID = bArr[2];
                        meterID = bArr[3];
                        init_Finish = false;
                        requestList.add(ping());
                    }
                }
                break;
            // BC, BE and BF do not call checkAndRemove, so none of them marks a queued request as
            // answered.
            case (byte) 0xBC:
                MyLog.info("BC");
                MyLog.info("Antwort Incline");
                MyLog.info("Antwort Incline: " + bArr[4]);
                break;
            case (byte) 0xBE:
                MyLog.info("BE");
                MyLog.info("Antwort Safety");
                MyLog.info("Antwort Incline: " + bArr[4]);
                break;
            case (byte) 0xBF:
                MyLog.info("BF");
                MyLog.info("Antwort KeyLock");
                MyLog.info("Antwort KeyLock: " + bArr[4]);
                if (!contains(requestList, resetWorkout())) {
                    MyLog.info("Add read");
                    requestList.add(resetWorkout());
                }
                break;
            // Any other reply code restarts the protocol: the queue is emptied, both flags are
            // reset and a fresh A0 with the current IDs is queued.
            default:
                MyLog.error("Unbekanntes Kommando: " + String.format("%02X ", bArr[1]));
                requestList.clear();
                MyLog.info("Add init_A0");
                init_Finish = false;
                shouldGetStatus = false;
                requestList.add(init_A0());
                break;
        }
        }
    }

    /**
     * decodieren der Sportdaten
     *
     * @param bArr
     */
    private void decodeSportDaten(byte[] bArr) {
        long timeInSec = 0;
        // Each value is a hundreds byte plus a units byte, not a binary 16-bit word: speed is
        // byteToint(bArr[8])*100 + byteToint(bArr[9]), so 1 and 20 give 120.
        int speed_IntValue = ByteUtiles.byteToint(bArr[8]) * 100 + ByteUtiles.byteToint(bArr[9]);

        int rpm_IntValue = ByteUtiles.byteToint(bArr[16]) * 100 + ByteUtiles.byteToint(bArr[17]);

        // Androids Zeit in Millisekunden seit 1970
        long millisTime = System.currentTimeMillis();
        // Paused: time is frozen at prevDuration and both the shown and the raw speed are forced
        // to 0, while distance and calories stay unchanged. In idle mode neither branch runs, so
        // time stays 0, the shown speed keeps its last value and the raw value passes through.
        if (playMode == 2) {
            // Pause
            timeInSec = (int) (prevDuration / 1000);
            speed = 0;
            speed_IntValue = 0;
        }
        if (playMode == 1) {
            // Play
            // startTimestamp Zeitstempel bei Start
            // prevDuration  - Time zwischen Start -> Pause und erneut Pause -Stop
            timeInSec = (int) (prevDuration + (System.currentTimeMillis() - startTimestamp)) / 1000;
            double dDiameterInMM = diameterInMM;
            if (connector_base_helper.isBikeDiameterOverride()) {
                dDiameterInMM = connector_base_helper.getBikeDiameterOverrideInMM();
            }
            // The raw speed value is used as wheel revolutions per minute: circumference (diameter
            // × 3.14) times it gives mm per minute, and ×60 / 1,000,000 gives km/h. Example: 660
            // mm gives 2072.4 mm, and ×100 gives 207240 mm/min, i.e. 12.43 km/h.
            double perimeter = dDiameterInMM * 3.14;
            double nDistanzInMMProMinute = (perimeter) * speed_IntValue;

            double ndSpeedInKMH = (nDistanzInMMProMinute * 60) / 1000 / 1000;
            dSpeedInKMH = ndSpeedInKMH;
            double nDistanzInMM = nDistanzInMMProMinute / 60;
            // Berechnung der Kalorien und Distanz
            if (lastTimeStamp != 0) {
                double diff = (millisTime - lastTimeStamp);
                diff /= 1000;
                dCalories += (0.38 * dSpeedInKMH * diff) / 60;
                dDistance += (nDistanzInMM * diff) / 1000 / 1000;
            }
            // Speed in KM/H für Anzeige
            speed = (float) ndSpeedInKMH;
        }
        lastTimeStamp = millisTime;
        // Vom Wert in Sec in Minute + Sec
        int timeInMin = (int) (timeInSec) / 60;
        timeInSec = timeInSec % 60;

        int currentSportMode = playMode;

        // While a resume (Weiterstart) is pending the two counters differ, and the frame is
        // reported as running whatever playMode holds; playMode itself is not changed.
        if (weiterStartCounterAktiv != weiterStartCounterNeu) {
            currentSportMode = 1;  // Wird nur für Sportdaten benutzt
            MyLog.info("weiterstart: playMode ist: " + playMode + "->" + currentSportMode);
        }
        // Distance goes out in metres (km × 1000) and calories truncated to int.
        SportData sportData = new SportData(System.currentTimeMillis(), timeInMin, (int) timeInSec, (int) (dDistance * 1000), (int) dCalories, 0, rpm_IntValue, 0, speed, 0, 0, speed_IntValue, 0, currentSportMode, SportDataTyp.Sport, 0, 0);
        // Wenn Weiterstart
        if (weiterStartCounterAktiv != weiterStartCounterNeu) {
            MyLog.info("Weiterstart aktiv");
            sportData.setHint(SportData.HINT_WEITERSTART);
            // The resume ends on the first frame whose total time is under 5 s, normally the first
            // frame after setWeiterStartSport restarted timing, or else when the 5 s restart timer
            // fires. Either way Aktiv takes Neu's value and later frames lose the hint.
            if (sportData.getAllTimeInSecond() < 5) {
                MyLog.info("Weiterstart beended");
                weiterStartCounterAktiv = weiterStartCounterNeu;
                resetTimeOutRestart();
            }
        }
        sportData.setWeiterStartCounter(weiterStartCounterAktiv);
        if (callback == null) {
            return;
        }
        callback.onSportData(sportData);
    }


    /**
     * requestList: Die erste gesendete Anfrage mit requestCommand wird als beantwortet markiert.
     * Im Thread wird sie dann über Index 0 gelöscht.
     *
     * @param requestCommand
     */
    private void checkAndRemove(int requestCommand) {
        // Marks only the first queued request that has this command byte and was already sent; the
        // loop stops there, so later duplicates and unsent copies stay unmarked.
        if (requestList != null && requestList.size() != 0) {
            for (int i = 0; i < requestList.size(); i++) {
                if (requestList.get(i).getData()[1] == (byte) requestCommand && requestList.get(i).isSended()) {
                    requestList.get(i).setAwnsered(true);
                    break;
                }
            }
        }
    }

    /**
     * Prüft ob eine Anfrage mit gleichen Daten bereits in der Liste ist
     *
     * @param list
     * @param dataModel
     * @return
     */
    private boolean contains(final List<BluetoothDataModel> list, final BluetoothDataModel dataModel) {
        if (list == null || list.size() == 0) {
            return false;
        }
        for (int i = 0; i < list.size(); ++i) {
            // Compares whole frames, IDs and checksum included. A ping and get_client_ID with the
            // same IDs therefore count as the same request, while the same command built with
            // different IDs does not.
            if (Arrays.equals(list.get(i).getData(), dataModel.getData())) {
                // found it
                return true;
            }
        }
        return false;
    }

    /**
     * Writes one frame to the active write characteristic with WRITE_TYPE_DEFAULT, an acknowledged
     * write. A failed null check, lookup or permission check raises an error through
     * callback_onError, which for all but the permission case disconnects. A refused write only
     * returns false and leaves the retry to the pump.
     */
    private boolean send_command(byte[] bytes) {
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
        BluetoothGattService Service = mBluetoothGatt.getService(SERIAL_PORT);
        if (Service == null) {
            MyLog.error("Service not found!");
            callback_onError(Connector_Error.BluetoothGatt_Service_Not_Found);
            return false;
        }
        BluetoothGattCharacteristic charac = Service.getCharacteristic(CHARACTERISTIC_SERIAL_PORT_WRITE);
        if (charac == null) {
            MyLog.error("Charateristic not found!");
            callback_onError(Connector_Error.BluetoothGatt_Tx_Charateristic_Not_Found);
            return false;
        }
        // Logs characters 4 to 7 of the UUID string, the 16-bit short form, e.g. fff2 for the V2
        // write characteristic.
        MyLog.info("Send to (" + charac.getUuid().toString().substring(4, 8) + "): " + ByteUtiles.byteArraytoHexString(bytes));
        charac.setValue(bytes);
        charac.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);

        boolean status = mBluetoothGatt.writeCharacteristic(charac);
        if (!status) {
            MyLog.debug("Tx charateristic write TXchar error");
            // Kehrt false zurück, sobald ein früherer Schreibvorgang am Laufen ist
        }
        return status;
    }

    /**
     * Callback Regeister
     */
    private boolean setCharacteristicNotification() {
        // Enabling notifications needs both the local registration and the CCCD write on the
        // device. That write's result arrives later in btGattCallback_onDescriptorWrite, which
        // starts the protocol; true here means only that the service and characteristic were
        // found.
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
        BluetoothGattService Service = mBluetoothGatt.getService(SERIAL_PORT);
        if (Service == null) {
            MyLog.error("Service not found!");
            callback_onError(Connector_Error.BluetoothGatt_Service_Not_Found);
            return false;
        }
        BluetoothGattCharacteristic charac = Service.getCharacteristic(CHARACTERISTIC_SERIAL_PORT_READ);
        if (charac == null) {
            MyLog.error("Rx charateristic not found!");
            callback_onError(Connector_Error.BluetoothGatt_Tx_Charateristic_Not_Found);
            return false;
        }
        boolean enabled = mBluetoothGatt.setCharacteristicNotification(charac, true);
        MyLog.info("setCharacteristicNotification=" + enabled);
        BluetoothGattDescriptor descriptor = charac.getDescriptor(CLIENT_CHARACTERISTIC_CONFIG);
        descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
        boolean descriptorWriteStatus = mBluetoothGatt.writeDescriptor(descriptor);
        MyLog.info("writeDescriptor=" + descriptorWriteStatus);
        return true;
    }


    // region Bluetooth Gatt
    @Override
    protected void btGattCallback_onReadRemoteRssi(BluetoothGatt gatt, int rssi, int status) {
        // Only successful RSSI reads are forwarded to the callback.
        if (status == BluetoothGatt.GATT_SUCCESS) {
            callback_onRSSI(rssi);
        }
    }

    @Override
    protected void btGattCallback_onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
        MyLog.info(Uuids.GATTCharacteristicLogString(gatt, characteristic, -1));
        // Joins split B2 frames. A B2 notification shorter than 19 bytes is held, and the
        // following notifications are appended, whatever their content, until the total reaches 19
        // bytes; the joined frame is then handled and the buffer cleared. Example: 15 + 5 bytes
        // gives 20, handled at once, while 10 + 5 gives 15, so a third part is awaited.
        if (CHARACTERISTIC_SERIAL_PORT_READ.equals(characteristic.getUuid())) {
            // if sportdaten read long command
            if (saveBytes != null) {
                // second part
                byte[] second = characteristic.getValue();
                byte[] first = saveBytes;
                byte[] res = new byte[first.length + second.length];
                System.arraycopy(first, 0, res, 0, first.length);
                System.arraycopy(second, 0, res, saveBytes.length, second.length);
                MyLog.info("Teil x (" + second.length + ") " + ByteUtiles.byteArraytoHexString(second));
                if (res.length >= 19) {
                    MyLog.info("Erg (" + res.length + ") " + ByteUtiles.byteArraytoHexString(res));
                    command_BT_ReadURAT(res);
                    saveBytes = null;
                } else {
                    saveBytes = res;
                    MyLog.info("Wait next Bytes");
                }
            } else {
                // The length check guards the index-1 read. Other replies, and B2 frames already
                // 19 bytes or longer, are handled at once.
                if (characteristic.getValue().length >= 2 && characteristic.getValue()[1] == (byte) 0xb2 && characteristic.getValue().length < 19) {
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
        MyLog.info(Uuids.GATTCharacteristicLogString(gatt, characteristic, status));
        // A plain read of the read characteristic goes straight to the parser, without the joining
        // used for notifications.
        if (status == BluetoothGatt.GATT_SUCCESS && CHARACTERISTIC_SERIAL_PORT_READ.equals(characteristic.getUuid())) {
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
        // Only a successful descriptor write, i.e. notifications enabled, starts the protocol; a
        // failure counts as a connection error and tears the link down.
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
        if (Utils.checkAndroid12BluetoothPermission(context)) {
            MyLog.error("No Bluetooth permission");
            callback_onError(Connector_Error.Bluetooth_No_Permission);
            return;
        }
        // Connected: arms the timeout and starts service discovery, and setup continues in
        // btGattCallback_onServicesDiscovered.
        if (newState == BluetoothProfile.STATE_CONNECTED) {
            internScanAktiv = false;
            MyLog.info("Connected to GATT server.");
            // Attempts to discover services after successful connection.
            startTimeOut();
            MyLog.info("Attempting to start service discovery:" + mBluetoothGatt.discoverServices());
        } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
            // GATT Error 133
            if (!internScanAktiv && status == 133) {
                MyLog.info("Error 133 From GATT -> Start Scan");
                callback_onConnectionStateChange(StateDevice.SEARCHING);
                command_SearchDevice();
                return;
            }
            internScanAktiv = false;
            callback_onConnectionStateChange(StateDevice.NONE);
            // During a workout the loss is reported as BluetoothConnection_Lost. callback_onError
            // itself calls command_BT_Disconnected, so both branches tear down the connection, but
            // only this one reports an error.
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
            // Test ob Service V1 gefunden wird
            if (findService_V1(gatt.getServices())) {
                MyLog.info("Serial Port V1");
                SERIAL_PORT = SERIAL_PORT_V1;
                CHARACTERISTIC_SERIAL_PORT_READ = CHARACTERISTIC_SERIAL_PORT_READ_V1;
                CHARACTERISTIC_SERIAL_PORT_WRITE = CHARACTERISTIC_SERIAL_PORT_WRITE_V1;
            } else if (findService_V2(gatt.getServices())) {
                MyLog.info("Serial Port V2");
                SERIAL_PORT = SERIAL_PORT_V2;
                CHARACTERISTIC_SERIAL_PORT_READ = CHARACTERISTIC_SERIAL_PORT_READ_V2;
                CHARACTERISTIC_SERIAL_PORT_WRITE = CHARACTERISTIC_SERIAL_PORT_WRITE_V2;
            }
            // Call Callback setCharacteristicNotification
            if (setCharacteristicNotification()) {
                MyLog.info("setCharacteristicNotification=true");
            } else {
                MyLog.info("setCharacteristicNotification=false");
            }
            return;
        }
        MyLog.warn("received: " + status);
        callback_onError(Connector_Error.BluetoothConnection_Failed);
    }

    /**
     * Looks for the V1 read UUID among every characteristic of every discovered service, comparing
     * strings case-insensitively; service UUIDs are not checked. The break leaves only the inner
     * loop, but ret stays true once set.
     */
    private boolean findService_V1(List<BluetoothGattService> gattServices) {
        boolean ret = false;
        if (gattServices != null) {
            MyLog.info(">>>>>>>>> Find BLE Service V1 <<<<<<<<<<");
            for (BluetoothGattService gattService : gattServices) {
                List<BluetoothGattCharacteristic> gattCharacteristics =
                        gattService.getCharacteristics();
                // Loops through available Characteristics.
                for (BluetoothGattCharacteristic gattCharacteristic : gattCharacteristics) {
                    String uuid = gattCharacteristic.getUuid().toString();
                    MyLog.info(uuid);
                    if (gattCharacteristic.getUuid().toString().equalsIgnoreCase(CHARACTERISTIC_SERIAL_PORT_READ_V1.toString())) {
                        ret = true;
                        MyLog.info("CHARACTERISTIC_SERIAL_PORT_READ");
                        break;
                    }
                }
            }
        }
        return ret;
    }

    /**
     * Same search for the V2 read UUID, reached only when V1 was not found.
     */
    private boolean findService_V2(List<BluetoothGattService> gattServices) {
        boolean ret = false;
        if (gattServices != null) {
            MyLog.info(">>>>>>>>> Find BLE Service V2 <<<<<<<<<<");
            for (BluetoothGattService gattService : gattServices) {
                List<BluetoothGattCharacteristic> gattCharacteristics =
                        gattService.getCharacteristics();
                // Loops through available Characteristics.
                for (BluetoothGattCharacteristic gattCharacteristic : gattCharacteristics) {
                    String uuid = gattCharacteristic.getUuid().toString();
                    MyLog.info(uuid);
                    if (gattCharacteristic.getUuid().toString().equalsIgnoreCase(CHARACTERISTIC_SERIAL_PORT_READ_V2.toString())) {
                        ret = true;
                        MyLog.info("CHARACTERISTIC_SERIAL_PORT_READ_V2");
                        break;
                    }
                }
            }
        }
        return ret;
    }
    // endregion

    // region Callbacks

    /**
     * Callback für Connection nach Bluetooth Gatt Descriptor write
     */
    @Override
    protected void callback_onConnected(DeviceSettings deviceSettings) {
        MyLog.info("");
        // Reached from the B1 reply; the state moves to CONNECTED before the settings are handed
        // on.
        callback_onConnectionStateChange(StateDevice.CONNECTED);
        if (callback == null) {
            return;
        }
        callback.onConnected(deviceSettings);
    }

    /**
     * Callback für Disconnect
     */
    @Override
    protected void callback_onDisconnected() {
        if (callback == null) {
            return;
        }
        callback.onDisconnected();
    }

    /**
     * Callback für Close
     */
    @Override
    protected void callback_onClose() {
        if (callback == null) {
            return;
        }
        callback.onClosed();
    }

    /**
     * Callback für einen schwerwiegenden Fehler
     */
    @Override
    protected void callback_onError(Connector_Error errorState) {
        MyLog.info("" + errorState.toString());
        // Every error except a missing permission first tears the connection down, so the callers
        // need no cleanup of their own. command_BT_Close itself reports the permission error, so
        // disconnecting on it would recurse.
        if (errorState != Connector_Error.Bluetooth_No_Permission) {
            command_BT_Disconnected();
        }
        if (callback == null) {
            return;
        }
        callback.onError(errorState);
    }

    /**
     * Nachrichten
     *
     * @param nachricht
     */
    @Override
    protected void callback_onMessage(String nachricht) {
        if (callback == null) {
            return;
        }
        callback.onMessage(nachricht);
    }

    @Override
    protected void callback_onConnectionStateChange(StateDevice state) {
        if (callback == null) {
            return;
        }
        callback.onConnectionStateChange(state);
    }
    // endregion


    // region Public Methods

    /**
     * Übernimmt neue Settings
     *
     * @param connector_base_helper
     */
    @Override
    public void setSettings(Connector_Base_Helper connector_base_helper) {
        // New settings take effect on the next sport-data frame, which reads the diameter override
        // from them.
        this.connector_base_helper = connector_base_helper;
    }

    /**
     * Callback für die aktuelle Bluetooth Signalstärke (RSSI)
     */
    @Override
    protected void callback_onRSSI(int RSSI) {
        if (callback == null) {
            return;
        }
        callback.onRSSI(RSSI);
    }


    @Override
    public void setStartSport() {
        MyLog.info("");
        // Starts a running stretch. prevDuration is kept, so calling this after setPauseSport
        // resumes the timer. A B5 start reply from the device also sets playMode but not
        // startTimestamp.
        playMode = 1;
        startTimestamp = System.currentTimeMillis();
        rpmLatest = 0;
    }

    @Override
    public void setPauseSport() {
        MyLog.info("");
        playMode = 2;
        // Folds the current stretch into prevDuration; started at 0 and paused at 30 s gives
        // prevDuration 30000 ms.
        prevDuration += System.currentTimeMillis() - startTimestamp;
    }

    @Override
    public void setWeiterStartSport(int counter) {
        MyLog.info("WeiterStart beginnt Counter: " + counter);
        // Resumes a workout as a new run. Totals and timing are zeroed as in setResetSport, but
        // weiterStartCounterAktiv is kept, so the counters differ and frames carry
        // HINT_WEITERSTART until decodeSportDaten or the 5 s restart timer ends the resume.
        // setStartSport then begins timing.
        weiterStartCounterNeu = counter;
        startTimeOutRestart();
        playMode = 0;
        prevDuration = 0;
        startTimestamp = 0;
        rpmLatest = -1;
        dDistance = 0.0;
        dCalories = 0.0;
        dSpeedInKMH = 0;
        lastTimeStamp = 0;
        setStartSport();
    }

    @Override
    public void setResetSport() {
        MyLog.info("");
        // Returns timing and totals to their initial values and ends any pending resume by setting
        // both counters to 0.
        playMode = 0;
        weiterStartCounterAktiv = 0;
        weiterStartCounterNeu = 0;
        prevDuration = 0;
        startTimestamp = 0;
        rpmLatest = -1;
        dDistance = 0.0;
        dCalories = 0.0;
        dSpeedInKMH = 0;
        lastTimeStamp = 0;
    }

    @Override
    public void setUseWatt(boolean useWatt) {
        // Only logs. This connector sends no watt, level or incline command to the device.
        MyLog.info("");
    }

    @Override
    public void setWatt(float watt) {
        MyLog.info("");
    }

    @Override
    public void setLevel(float Level) {
        MyLog.info("");
    }

    @Override
    public void setIncline(float Incline) {
        MyLog.info("");
    }

    @Override
    public void setLevelIncline(float Level, float Incline) {
        MyLog.info("");
    }

    @Override
    public void destroy() {
        MyLog.info("");
        // Verbindung stoppen
        command_BT_Close();
        // The link (pump and timers included) is closed before the base class cleans up.
        super.onDestroy();
    }

    // endregion

    // region Helper_Methods

    /**
     * Hier werden die Byte Fertiggestellt zum senden
     *
     * @return
     */
    // A0
    private BluetoothDataModel get_client_ID() {
        MyLog.info("");
        // Frames are F0, command, clientID, meterID, optional payload, then checksum. After
        // encodeBytes the checksum replaces the dummy last byte; with both IDs 0 the frame is F0
        // A0 01 01 92.
        byte[] bytes = new byte[]{
                (byte) 0xf0,    // Anfang
                (byte) 0xA0,    // Command
                clientID,       // ClientID
                meterID,        // MeterID
                (byte) 0xff}; // dummy final
        encodeBytes(bytes);
        bytes[bytes.length - 1] = byteChecksum(bytes); // set correct final
        return new BluetoothDataModel(bytes);
    }

    private BluetoothDataModel init_A0() {
        MyLog.info("");
        // Byte-identical to get_client_ID and ping for the same IDs; it is queued after an unknown
        // reply to restart the handshake.
        byte[] bytes = new byte[]{
                (byte) 0xF0,    // Anfang
                (byte) 0xA0,    // Command
                clientID,       // ClientID
                meterID,        // MeterID
                (byte) 0xff}; // dummy final
        encodeBytes(bytes);
        bytes[bytes.length - 1] = byteChecksum(bytes); // set correct final
        return new BluetoothDataModel(bytes);
    }

    // A1
    private BluetoothDataModel init_A1() {
        MyLog.info("");
        // Queued after the B0 client-ID answer; its B1 reply carries the wheel diameter and
        // completes initialisation.
        byte[] bytes = new byte[]{
                (byte) 0xF0,    // Anfang
                (byte) 0xA1,    // Command
                clientID,       // ClientID
                meterID,        // MeterID
                (byte) 0xff}; // dummy final
        encodeBytes(bytes);
        bytes[bytes.length - 1] = byteChecksum(bytes); // set correct final
        return new BluetoothDataModel(bytes);
    }

    // A3
    private BluetoothDataModel init_A3() {
        MyLog.info("");
        // One zero payload byte, which becomes 0x01 before the checksum is taken.
        byte[] bytes = new byte[]{
                (byte) 0xF0,    // Anfang
                (byte) 0xA3,    // Command
                clientID,       // ClientID
                meterID,        // MeterID
                (byte) 0x00,    // immer 0
                (byte) 0xff}; // dummy final
        encodeBytes(bytes);
        bytes[bytes.length - 1] = byteChecksum(bytes); // set correct final
        return new BluetoothDataModel(bytes);
    }

    // A4
    private BluetoothDataModel init_A4() {
        MyLog.info("");
        // 16-byte frame; encodeBytes shifts the thirteen bytes from index 2 to 14, IDs included.
        byte[] bytes = new byte[]{
                (byte) 0xF0,    // Anfang
                (byte) 0xA4,    // Command
                clientID,       // ClientID
                meterID,        // MeterID

                (byte) 0x00,
                (byte) 0x00,
                (byte) 0x00,
                (byte) 0x00,
                (byte) 0x00,
                (byte) 0x00,
                (byte) 0x00,
                (byte) 0x00,
                (byte) 0x0b,
                (byte) 0x00,
                (byte) 0x00,
                (byte) 0xff // dummy final
        };

        encodeBytes(bytes);
        bytes[bytes.length - 1] = byteChecksum(bytes); // set correct final
        return new BluetoothDataModel(bytes);
    }

    // AF - Sperre einstellen
    private BluetoothDataModel keyLock() {
        MyLog.info("");
        // Queued after the B4 reply; the payload 0x02 goes out as 0x03 once encoded.
        byte[] bytes = new byte[]{
                (byte) 0xF0,      // Anfang
                (byte) 0xAF,      // Command
                clientID,         // ClientID
                meterID,          // MeterID
                (byte) 0x02,
                (byte) 0xff}; // dummy final
        encodeBytes(bytes);
        bytes[bytes.length - 1] = byteChecksum(bytes); // set correct final
        return new BluetoothDataModel(bytes);
    }

    // A5
    private BluetoothDataModel resetWorkout() {
        MyLog.info("");
        // Queued after the BF reply and ends the stop sequence; its B5 reply with status 4 queues
        // a read.
        byte[] bytes = new byte[]{
                (byte) 0xF0,      // Anfang
                (byte) 0xA5,      // Command
                clientID,         // ClientID
                meterID,          // MeterID
                (byte) 0x04,      // Reset
                (byte) 0xff}; // dummy final
        encodeBytes(bytes);
        bytes[bytes.length - 1] = byteChecksum(bytes); // set correct final
        return new BluetoothDataModel(bytes);
    }

    // A5
    private BluetoothDataModel startWorkout() {
        MyLog.info("");
        byte[] bytes = new byte[]{
                (byte) 0xF0,      // Anfang
                (byte) 0xA5,      // Command
                clientID,         // ClientID
                meterID,          // MeterID
                (byte) 0x01,      // Start
                (byte) 0xff}; // dummy final
        encodeBytes(bytes);
        bytes[bytes.length - 1] = byteChecksum(bytes); // set correct final
        return new BluetoothDataModel(bytes);
    }

    // A5
    private BluetoothDataModel pauseWorkout() {
        MyLog.info("");
        byte[] bytes = new byte[]{
                (byte) 0xF0,      // Anfang
                (byte) 0xA5,      // Command
                clientID,         // ClientID
                meterID,          // MeterID
                (byte) 0x04,      // Pause -> wie Reset
                (byte) 0xff}; // dummy final
        encodeBytes(bytes);
        bytes[bytes.length - 1] = byteChecksum(bytes); // set correct final
        return new BluetoothDataModel(bytes);
    }

    // A5
    private BluetoothDataModel stopWorkout() {
        MyLog.info("");
        byte[] bytes = new byte[]{
                (byte) 0xF0,      // Anfang
                (byte) 0xA5,      // Command
                clientID,         // ClientID
                meterID,          // MeterID
                (byte) 0x02,      // Stop
                (byte) 0xff}; // dummy final
        encodeBytes(bytes);
        bytes[bytes.length - 1] = byteChecksum(bytes); // set correct final
        return new BluetoothDataModel(bytes);
    }

    // A6
    private BluetoothDataModel levelWorkout(int level) {
        MyLog.info("");
        // (byte) level keeps only the low 8 bits, e.g. 260 becomes 4, before the +1 encoding.
        byte[] bytes = new byte[]{
                (byte) 0xF0,      // Anfang
                (byte) 0xA6,      // Command
                clientID,         // ClientID
                meterID,          // MeterID
                (byte) level,     // Level
                (byte) 0xff}; // dummy final
        encodeBytes(bytes);
        bytes[bytes.length - 1] = byteChecksum(bytes); // set correct final
        return new BluetoothDataModel(bytes);
    }

    // AC
    private BluetoothDataModel inclineWorkout(int incline) {
        MyLog.info("");
        // Incline is cut to its low 8 bits the same way, and the two zero bytes also go out as
        // 0x01.
        byte[] bytes = new byte[]{
                (byte) 0xF0,      // Anfang
                (byte) 0xAC,      // Command
                clientID,         // ClientID
                meterID,          // MeterID
                (byte) incline,   // Incline
                (byte) 0x00,      // immer 0
                (byte) 0x00,      // immer 0
                (byte) 0xff}; // dummy final
        encodeBytes(bytes);
        bytes[bytes.length - 1] = byteChecksum(bytes); // set correct final
        return new BluetoothDataModel(bytes);
    }

    // A2
    private BluetoothDataModel read() {

        // Status request whose B2 reply carries the sport data; the pump uses it as the filler
        // once shouldGetStatus is true.
        byte[] bytes = new byte[]{
                (byte) 0xF0,      // Anfang
                (byte) 0xA2,      // Command
                clientID,         // ClientID
                meterID,          // MeterID
                (byte) 0xff}; // dummy final
        encodeBytes(bytes);
        bytes[bytes.length - 1] = byteChecksum(bytes); // set correct final
        return new BluetoothDataModel(bytes);
    }

    private BluetoothDataModel ping() {
        MyLog.info("");
        // After init its B0 reply only logs a pong, but it keeps the request/reply cycle and its
        // timeout running.
        byte[] bytes = new byte[]{
                (byte) 0xF0,      // Anfang
                (byte) 0xA0,      // Command
                clientID,         // ClientID
                meterID,          // MeterID
                (byte) 0xff}; // dummy final
        encodeBytes(bytes);
        bytes[bytes.length - 1] = byteChecksum(bytes); // set correct final
        return new BluetoothDataModel(bytes);
    }


    /**
     * Berechnet Checksumme. Wobei das Dummy Byte weggelassen wird.
     *
     * @param bArr
     * @return
     */
    private byte byteChecksum(byte[] bArr) {
        int nCs = 0;
        // Adds all bytes but the last as signed Java bytes and keeps the low 8 bits, which equals
        // the unsigned sum mod 256: F0 + A0 + 01 + 01 = 402, and 402 mod 256 = 146 = 0x92. It must
        // run after encodeBytes so it covers the bytes actually sent.
        for (int i = 0; i < bArr.length - 1; i++) {
            nCs = nCs + bArr[i];
        }
        return (byte) (nCs & 0xff);
    }


    // Timer für das Ende des Weiterstarts, falls es nicht vorher beendet wird
    private Timer mTimeoutRestart;
    /**
     * Upper bound for a resume: after 5000 ms the timer ends it even without a qualifying sport
     * frame.
     */
    final long timeOutRestart = 5000;
    /**
     * Resume counters. Neu is the value passed to setWeiterStartSport and Aktiv is what each
     * SportData carries; they differ only while a resume is pending.
     */
    private int weiterStartCounterAktiv = 0;
    private int weiterStartCounterNeu = 0;

    private void resetTimeOutRestart() {
        // Cancels and drops a pending restart timer; does nothing when none exists.
        if (mTimeoutRestart != null) {
            MyLog.info("Weiterstar: Clear");
            mTimeoutRestart.cancel();
            mTimeoutRestart.purge();
            mTimeoutRestart = null;
        }
    }

    private synchronized void startTimeOutRestart() {
        // Replaces any running restart timer with a daemon Timer that, after timeOutRestart,
        // copies Neu into Aktiv on its own thread.
        resetTimeOutRestart();
        // Restart Timer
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


    // Sportupdate
    private ScheduledExecutorService mUpdateSportInfoExecutor;
    private ScheduledFuture<?> mUpdateSportInfoFutureTask;

    private void startSportDataRefresh() {
        MyLog.info("");
        // The stop flag is cleared first so the new runs proceed. Any previous executor is shut
        // down and replaced by a new single thread that runs the pump every 200 ms, starting at
        // once; the first run then reschedules to 500 ms.
        removeUpdateSportInfo_Handler = false;
        if (mUpdateSportInfoExecutor != null) {
            mUpdateSportInfoExecutor.shutdown();
        }
        synchronized (this) {
            mUpdateSportInfoExecutor = Executors.newSingleThreadScheduledExecutor();
            mUpdateSportInfoFutureTask = mUpdateSportInfoExecutor.scheduleAtFixedRate(mUpdateSportInfo_Runnable, 0, 200, TimeUnit.MILLISECONDS);
        }
    }

    private void clearConnectCallbacks() {
        MyLog.info("");
        // The flag is set before shutdown so a run that still fires returns without sending;
        // shutdown lets a run in progress finish.
        removeUpdateSportInfo_Handler = true;
        if (mUpdateSportInfoExecutor != null) {
            mUpdateSportInfoExecutor.shutdown();
        }
    }

    public synchronized void changeUpdateSportInfoInterval(long intervalInMilliseconds) {
        // Values of zero or less are ignored. Otherwise the current periodic task is cancelled,
        // with interruption if it is running, which includes the pump run that calls this. The
        // pump is then scheduled again at the given rate, first run after one interval, on the
        // executor created by startSportDataRefresh.
        if (intervalInMilliseconds > 0) {
            if (mUpdateSportInfoFutureTask != null) {
                mUpdateSportInfoFutureTask.cancel(true);
            }
            mUpdateSportInfoFutureTask = mUpdateSportInfoExecutor.scheduleAtFixedRate(mUpdateSportInfo_Runnable,
                    intervalInMilliseconds, intervalInMilliseconds, TimeUnit.MILLISECONDS);
        }
    }

    // endregion

}
