/*
 * Drives a treadmill console over a Bluetooth LE serial-port service. Queued F0-framed commands
 * become characteristic writes, and the console's notifications become SportData callbacks. After
 * the GATT connection comes up, service discovery picks one of two serial-port layouts and enables
 * notifications on its read characteristic; the descriptor-write callback then starts the
 * protocol. A single-thread scheduler runs UpdateSportInfo every 500 ms, sending the head of
 * toSendList and dropping it once command_BT_ReadURAT has marked it answered. Replies are
 * reassembled if split, decoded and dispatched by their second byte, and each reply queues the
 * next handshake step until the console is polled for sport data.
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
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import org.joda.time.LocalDateTime;

// Commands start with F0

public class Connector_Laufband_iConsole_2 extends Connector_Base {

    /**
     * Standard Client Characteristic Configuration descriptor. setCharacteristicNotification
     * writes ENABLE_NOTIFICATION_VALUE into it, and the success callback for that write is what
     * starts the protocol.
     */
    private static final UUID CLIENT_CHARACTERISTIC_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    /**
     * First serial-port layout. onServicesDiscovered tries it before the second one and, when it
     * matches, leaves findOldSerielPort false.
     */
    private static final UUID SERIAL_PORT_V1 = UUID.fromString("49535343-FE7D-4AE5-8FA9-9FAFD205E455");
    private static final UUID CHARACTERISTIC_SERIAL_PORT_WRITE_V1 = UUID.fromString("49535343-8841-43F4-A8D4-ECBE34729BB3");
    private static final UUID CHARACTERISTIC_SERIAL_PORT_READ_V1 = UUID.fromString("49535343-1e4d-4bd9-ba61-23c647249616");

    /**
     * Second serial-port layout, used only when the first one lacks its read or write
     * characteristic. Choosing it sets findOldSerielPort, which changes the initial IDs and the
     * minimum-speed scaling.
     */
    private static final UUID SERIAL_PORT_V2 = UUID.fromString("0000fff0-0000-1000-8000-00805f9b34fb");
    private static final UUID CHARACTERISTIC_SERIAL_PORT_WRITE_V2 = UUID.fromString("0000fff2-0000-1000-8000-00805f9b34fb");
    private static final UUID CHARACTERISTIC_SERIAL_PORT_READ_V2 = UUID.fromString("0000fff1-0000-1000-8000-00805f9b34fb");


    /**
     * True once discovery settled on the second layout. command_BT_Connected then starts with
     * client and meter ID 0 instead of 1, and the B1 handler divides a non-zero minimum speed by
     * 10.
     */
    private boolean findOldSerielPort = false;

    /**
     * Active UUIDs, copied from one of the two layouts in onServicesDiscovered.
     * setCharacteristicNotification and onCharacteristicChanged read them, so they must be set
     * before notifications are enabled.
     */
    private UUID SERIAL_PORT;
    private UUID CHARACTERISTIC_SERIAL_PORT_WRITE;
    private UUID CHARACTERISTIC_SERIAL_PORT_READ;

    /**
     * Characteristics located by findService_V1/V2. Every command builder hands whatever write
     * holds at build time to the BluetoothDataModel it returns.
     */
    private BluetoothGattCharacteristic write = null;
    private BluetoothGattCharacteristic read = null;

    /**
     * Scheduler running UpdateSportInfo, replaced per connection by startSportDataRefresh and shut
     * down by clearConnectCallbacks. The future is kept so changeUpdateSportInfoInterval can
     * cancel and reschedule the same runnable.
     */
    private ScheduledExecutorService mUpdateSportInfoExecutor;
    private final Runnable mUpdateSportInfo_Runnable = new UpdateSportInfo();
    private ScheduledFuture<?> mUpdateSportInfoFutureTask = null;


    /**
     * Set when the session closes, so a run already scheduled returns at once instead of touching
     * the queue; cleared again when polling restarts.
     */
    private boolean removeUpdateSportInfo_Handler = false;

    /**
     * Addressing bytes copied into bytes 2 and 3 of every command. They are preset from the
     * service layout, then replaced by the values the console returns in a B0 or B7 reply.
     */
    private byte clientID = 0;
    private byte meterID = 0;

    /**
     * Console variant flag from the hometrainer settings. It selects byte 4 of A3 and bytes 5 and
     * 6 of A4, and makes decodeSportDaten report distance as 9999 minus the raw value.
     */
    private boolean alternative;
    /**
     * Play mode passed in every SportData: 1 while running in normal mode or after a start reply,
     * 2 while waiting in normal mode, 0 otherwise. A disconnect with a non-zero value is reported
     * as a lost connection rather than a plain disconnect.
     */
    private int playMode = 0;

    /**
     * Only the head entry is ever sent. It stays until a reply marks it answered and a later
     * scheduler run removes it, or until it has been counted 20 times.
     */
    private final List<BluetoothDataModel> toSendList = new ArrayList<>();   // list for sending bluetooth commands
    private DeviceSettings deviceSettings = null;
    /**
     * Lowest belt speed from the B1 reply, stored in DeviceSettings; 0 when the console sends
     * 0xFF.
     */
    private int minSpeed = 0;

    /**
     * Start of a B2 sport-data frame shorter than 19 bytes, held until later notifications bring
     * the total to at least 19; null when no frame is pending.
     */
    private byte[] saveBytes = null;


    /**
     * Latest values from a B2 frame. send_SportData_Update reports them as they stand, so the B1,
     * B3 and B5 handlers repeat the last frame's values.
     */
    private int timeSecond;
    private int timeMinute;
    private int distance;
    private int calory;
    private int hrc;
    private float speed;
    private int incline;
    private int level;

    /**
     * Device state byte from the last B2 frame: 0 stop, 1 waiting, 2 running, 3 pause, as
     * decodeSportDaten logs them.
     */
    private int status;

    /**
     * Running frames left before countdown mode may queue the start command. It is set to 3 in
     * stop or pause with countdown mode and lowered once per running frame.
     */
    private int countdown = 0;


    public Connector_Laufband_iConsole_2(Context context, Connector_Base_Helper connector_base_helper, Connector_Interface callback) {
        super(context, connector_base_helper, callback);
    }


    /**
     * Starts the serial protocol once notifications are on. It resets the handshake flags, picks
     * the initial IDs from the service layout, discards any half-received frame and old queue,
     * queues the first A0 and starts the 500 ms scheduler. It is called only from the successful
     * descriptor-write callback, so each reconnect restarts the handshake from scratch.
     */
    private void command_BT_Connected() {
        MyLog.info("");

        callback_onMessage(context.getString(R.string.message_fordere_geraeteinfos_an));
        callback_onConnectionStateChange(StateDevice.PROTOCOL_CONNECTING);
        resetTimeOut();

        // Re-read here so a settings change between connections affects the A3/A4 commands and the
        // distance decoding of the new session.
        alternative = connector_base_helper.getHometrainer().isiConsole_Laufband_alternative();

        MyLog.info("Init Kommunikation");
        hasClientID = false;
        firstStop = false;
        nextStop = false;
        isVersion2 = false;
        init_Finish = false;

        if (findOldSerielPort) {
            clientID = 0x00;
            meterID = 0x00;
        } else {
            clientID = 0x01;
            meterID = 0x01;
        }

        // Without this, a fragment left over from an earlier connection would be glued onto the
        // first notification of this one.
        saveBytes = null;
        toSendList.clear();
        toSendList.add(get_client_ID());

        MyLog.info("Starte Kommunikation");
        startSportDataRefresh();
    }


    /**
     * Clears RSSI, tells the listener the device disconnected, then closes everything. It is
     * reached both from GATT disconnects and from callback_onError.
     */
    private void command_BT_Disconnected() {
        MyLog.info("");

        resetTimeOut();
        callback_onRSSI(0);
        callback_onDisconnected();
        command_BT_Close();
    }


    /**
     * Tears the session down, stopping the scheduler first so no queued write runs against a
     * closed GATT. It then closes and drops the GATT handle and forgets the device name, address
     * and settings. When the permission check fails, it returns after the error callback and
     * before closing the GATT handle.
     */
    private void command_BT_Close() {
        MyLog.info("");

        clearConnectCallbacks();

        // A true result from checkAndroid12BluetoothPermission is treated as permission missing
        // here and in every other method that calls it. callback_onError skips its disconnect for
        // this error, so this path does not loop back into command_BT_Close.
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

        callback_onRSSI(0);
        callback_onConnectionStateChange(StateDevice.NONE);
        callback_onClose();
    }


    // Payload bytes (between header and checksum) are shifted by one
    private void decodeBytes(byte[] bArr) {
        // Runs from index 2 up to the byte before the checksum, leaving the F0 header, the command
        // byte and the checksum untouched; a received 03 in byte 4 becomes 02. Arrays shorter than
        // 4 bytes are left as they are.
        for (int i = 2; i < bArr.length - 1; i++) {
            bArr[i] = (byte) (bArr[i] - 1);
        }
    }

    /**
     * Inverse of decodeBytes, applied by every builder before byteChecksum so the checksum covers
     * the shifted bytes; clientID 01 is sent as 02. A byte of 0xFF wraps to 0x00 after the shift.
     */
    private void encodeBytes(byte[] bArr) {
        for (int i = 2; i < bArr.length - 1; i++) {
            bArr[i] = (byte) (bArr[i] + 1);
        }
    }


    /**
     * Error code from the last BE reply. It is reported in SportData with 7 mapped to 1, and
     * cleared by decodeSportDaten on a particular stop frame.
     */
    private int error;
    /**
     * True while the reply to the stop sent during the handshake is pending; that B5 answer only
     * sets isVersion2 and is not handled as a start or stop key.
     */
    private boolean firstStop;
    /**
     * Set from that first B5 reply (byte 4 equal to 03) and only used for logging.
     */
    private boolean isVersion2;

    private boolean nextStop;


    /**
     * Turns on continuous A2 polling. Once the BF key-lock reply sets it, the scheduler queues a
     * read() whenever the queue runs empty; building get_client_ID clears it again.
     */
    private boolean shouldGetStatus = false;
    /**
     * Selects how B0 is handled: the first B0 stores the IDs and queues a ping, and every later
     * one queues the first stop and A1.
     */
    private boolean hasClientID = false;
    /**
     * True after B1 delivered the device limits. From then on an unknown reply only clears the
     * queue instead of restarting at A0.
     */
    private boolean init_Finish = false;



    /**
     * Dispatches one reply by its second byte, which for most cases is the request's command byte
     * plus 0x10 (A0 answered by B0, A2 by B2). Each case marks the matching request answered and
     * may queue the next command, unless an identical unanswered one is queued. Handshake order:
     * A0, ping, first stop plus A1, A3, A4, AF, then A2 polling. It holds the same lock as
     * UpdateSportInfo, so this method and a scheduler run do not interleave.
     */
    private synchronized void command_BT_ReadURAT(byte[] bArr) {
        // Decodes in place, so the array logged and parsed below holds the unshifted payload.
        decodeBytes(bArr);

        MyLog.info("Analyse - bArr[1]=" + String.format("%02X ", bArr[1]) + " Länge=" + bArr.length + " (" + ByteUtiles.byteArraytoHexString(bArr) + ")");

        if (toSendList != null) {
            for (int i = 0; i < toSendList.size(); i++) {
                MyLog.info("requestList " + i + ": " + ByteUtiles.byteArraytoHexString(toSendList.get(i).getData()));
            }
        }

        // Any reply, even an unknown one, restarts the connection timeout.
        resetTimeOut();

        switch (bArr[1]) {
            case (byte) 0xb0:
                // checkAndRemove only marks the A0 answered; the scheduler removes it on its next
                // run.
                checkAndRemove(0xa0);
                if (!hasClientID) {
                    MyLog.info("B0 Antwort get_ClientID");
                    clientID = bArr[2];
                    meterID = bArr[3];
                    MyLog.info("New ClientID: " + ByteUtiles.bytetoString(clientID) + " MeterID: " + ByteUtiles.bytetoString(meterID));
                    hasClientID = true;

                    // The ping is an A0 carrying the IDs just received. contains ignores answered
                    // entries, so the A0 marked above does not block it even when the bytes match.
                    if (!contains(toSendList, ping())) {
                        MyLog.info("Add ping");
                        toSendList.add(ping());
                    }

                } else {
                    MyLog.info("Ping Start");

                    // Building firststopWorkout sets firstStop even when the command is already
                    // queued, so the next B5 reply is taken as the version answer.
                    if (!contains(toSendList, firststopWorkout())) {
                        MyLog.info("Add firststopWorkout");
                        toSendList.add(firststopWorkout());
                    }

                    if (!contains(toSendList, init_A1())) {
                        MyLog.info("Add init_A1");
                        toSendList.add(init_A1());
                    }
                }
                break;


            // Bytes 4, 5, 7 and 8 carry min speed, max speed, max level and max incline, and 0xFF
            // in any of them means 0. Each B1 completes the handshake: it reports DeviceSettings
            // to the listener, pushes a SportData without hint and queues A3.
            case (byte) 0xb1:
                MyLog.info("B1");
                checkAndRemove(0xa1);
                minSpeed = 1;
                level = 1;
                minSpeed = ByteUtiles.byteToint(bArr[4]);
                // On the second layout the raw value is divided by 10, so 15 becomes 1. A raw 0xFF
                // (first turned into 25) is still forced to 0 by the next check.
                if (findOldSerielPort && minSpeed > 0) {
                    minSpeed = ByteUtiles.byteToint(bArr[4]) / 10;
                }
                if (bArr[4] == (byte) 0xff) {
                    minSpeed = 0;
                }

                int maxSpeed = ByteUtiles.byteToint(bArr[5]);
                if (bArr[5] == (byte) 0xff) {
                    maxSpeed = 0;
                }

                int maxLevel = ByteUtiles.byteToint(bArr[7]);
                if (bArr[7] == (byte) 0xff) {
                    maxLevel = 0;
                }

                int maxIncline = ByteUtiles.byteToint(bArr[8]);
                if (bArr[8] == (byte) 0xff) {
                    maxIncline = 0;
                }


                // Only the four limits come from the device; the remaining arguments are fixed.
                deviceSettings = new DeviceSettings(mBluetooth_Connected_DeviceName, mBluetooth_Connected_DeviceAddress, minSpeed, maxSpeed, maxLevel, maxIncline, 0, (byte) 1, (byte) 0, (byte) 0);

                init_Finish = true;

                callback_onMessage(context.getString(R.string.message_alle_geraetedaten_erhalten));
                callback_onConnected(deviceSettings);
                MyLog.info("Connected");

                // Reports the currently held values with no countdown and no hint; the value
                // fields are not reset between sessions.
                send_SportData_Update(0, 0);


                if (!contains(toSendList, init_A3())) {
                    MyLog.info("Add init_A3");
                    toSendList.add(init_A3());
                }

                break;


            // Sport-data reply to the A2 poll. Every B2 reaching here has at least 19 bytes, since
            // shorter ones are buffered in onCharacteristicChanged.
            case (byte) 0xb2:
                MyLog.info("B2");
                checkAndRemove(0xa2);
                MyLog.info("Decode: " + ByteUtiles.byteArraytoHexString(bArr));
                decodeSportDaten(bArr);
                break;

            // B3 acknowledges the user-profile A3. The SportData sent here carries HINT_STARTING,
            // and then A4 is queued.
            case (byte) 0xb3:
                MyLog.info("B3");
                checkAndRemove(0xa3);
                MyLog.info("SportMode Set=" + String.format("%02X ", bArr[4]));
                send_SportData_Update(0, SportData.HINT_STARTING);

                if (!contains(toSendList, init_A4())) {
                    MyLog.info("Add init_A4");
                    toSendList.add(init_A4());
                }
                break;

            // B4 acknowledges A4, and the handshake continues with the AF key-lock command.
            case (byte) 0xb4:
                MyLog.info("B4");
                checkAndRemove(0xa4);
                MyLog.info("SportData SetTime=" + String.format("%02X ", bArr[4]));

                if (!contains(toSendList, keyLock())) {
                    MyLog.info("Add keylock");
                    toSendList.add(keyLock());
                }
                break;

            // B5 answers any A5 (start, stop, pause), with byte 4 as the console's key code. While
            // firstStop is set, the reply only records whether byte 4 is 03 and sets playMode to
            // 0.
            case (byte) 0xb5:
                checkAndRemove(0xa5);
                if (firstStop) {
                    isVersion2 = bArr[4] == 0x03;
                    firstStop = false;
                    playMode = 0;
                    break;

                }

                if (isVersion2) {
                    MyLog.info("Geraet Version 2");
                } else {
                    MyLog.info("Geraet Version 1");
                }


                // Codes 01 and 02 mean start, 03 and 04 stop, 05 pause. Stop also pushes a
                // SportData with HINT_STOPPING, and any other code sets playMode 0.
                switch (bArr[4]) {
                    case 0x01:
                        MyLog.info("Start");
                        callback_onMessage(context.getString(R.string.message_start_erhalten));
                        playMode = 1;
                        break;
                    case 0x02:
                        MyLog.info("Start");
                        callback_onMessage(context.getString(R.string.message_start_erhalten));
                        playMode = 1;
                        break;

                    case 0x03:
                        MyLog.info("Stop");
                        callback_onMessage(context.getString(R.string.message_stop_erhalten));
                        playMode = 0;
                        send_SportData_Update(0, SportData.HINT_STOPPING);
                        break;
                    case 0x04:
                        MyLog.info("Stop");
                        callback_onMessage(context.getString(R.string.message_stop_erhalten));
                        playMode = 0;
                        send_SportData_Update(0, SportData.HINT_STOPPING);
                        break;

                    case 0x05:
                        MyLog.info("Pause");
                        callback_onMessage(context.getString(R.string.message_pause_erhalten));
                        playMode = 0;
                        break;
                    default:
                        playMode = 0;
                        MyLog.error("Falscher Key");
                        break;
                }
                break;


            case (byte) 0xb6:
                MyLog.info("B6");
                checkAndRemove(0xa6);
                MyLog.info("Antwort Level");
                // Byte 4 is stored as a signed byte without the unsigned conversion used in
                // decodeSportDaten, so values above 0x7F read as negative; the same holds for the
                // incline reply below.
                level = bArr[4];
                MyLog.info("Antwort Level: " + level);
                break;


            case (byte) 0xbc:
                MyLog.info("BC");
                checkAndRemove(0xac);
                MyLog.info("Antwort Incline");
                incline = bArr[4];
                MyLog.info("Antwort Incline: " + incline);
                break;

            // No queued request is marked answered for BE; only the error code is kept.
            case (byte) 0xbe:
                MyLog.info("BE");
                error = bArr[4];
                MyLog.info("Antwort error: " + error);
                break;

            // BF acknowledges the key lock and ends the handshake. From now on the scheduler keeps
            // the queue fed with A2 polls, and one is queued right away.
            case (byte) 0xbf:
                MyLog.info("BF");
                checkAndRemove(0xaf);

                MyLog.info("Antwort KeyLock");
                shouldGetStatus = true;
                MyLog.info("Antwort KeyLock: " + bArr[4]);

                if (!contains(toSendList, read())) {
                    MyLog.info("Add read");
                    toSendList.add(read());
                }
                break;


            // B7 counts as a client-ID answer only when it is 6 bytes long with byte 4 equal to 03
            // or 00. It marks the A0 answered, stores the IDs, clears init_Finish and queues a
            // ping, so the next B0 moves on to the first stop and A1.
            case (byte) 0xb7:
                MyLog.info("B7");
                checkAndRemove(0xa0);
                if ((bArr.length == 6) && (bArr[4] == 0x03 || bArr[4] == 0x00)) {
                    MyLog.info("B7 Antwort get_ClientID");
                    clientID = bArr[2];
                    meterID = bArr[3];
                    init_Finish = false;
                    MyLog.info("New ClientID: " + ByteUtiles.bytetoString(clientID) + " MeterID: " + ByteUtiles.bytetoString(meterID));
                    hasClientID = true;

                    if (!contains(toSendList, ping())) {
                        MyLog.info("Add ping");
                        toSendList.add(ping());
                    }
                }
                break;

            // An unrecognised command byte drops every queued request. Before the handshake
            // finished, it restarts with a fresh A0 using the current IDs and stops polling. After
            // it, polling resumes on its own because shouldGetStatus stays set.
            default:
                MyLog.error("Unbekanntes Antwort: " + String.format("%02X ", bArr[1]));
                toSendList.clear();
                if (init_Finish) {
                    MyLog.info("Unbekanntes Antwort - Clear List/Kein Abbruch");
                } else {
                    MyLog.info("Unbekanntes Antwort - Clear List + Add init_A0");
                    init_Finish = false;
                    shouldGetStatus = false;
                    toSendList.add(get_client_ID());
                }
                break;

        }
    }


    /**
     * Parses a decoded B2 frame: bytes 4 and 5 hold seconds and minutes, and pairs 6-7, 8-9, 10-11
     * and 12-13 are base-100 numbers (high*100 + low) for distance, calories, heart rate and
     * speed. Bytes 14 to 17 hold incline, state, user action and mode. It then sets playMode,
     * countdown and the hint from the state/mode combination and reports one SportData, reading up
     * to index 17.
     */
    private void decodeSportDaten(byte[] bArr) {
        timeSecond = ByteUtiles.byteToint(bArr[4]);
        timeMinute = ByteUtiles.byteToint(bArr[5]);
        // Example: bytes 03 and 19 hex (3 and 25) give 325, which send_SportData_Update later
        // multiplies by 10.
        distance = (ByteUtiles.byteToint(bArr[6]) * 100) + ByteUtiles.byteToint(bArr[7]);
        // In alternative mode a non-zero value is mirrored against 9999, so 325 becomes 9674; 0
        // stays 0.
        if (alternative && 0 != distance) {
            distance = 9999 - distance;
        }
        calory = (ByteUtiles.byteToint(bArr[8]) * 100) + ByteUtiles.byteToint(bArr[9]);
        hrc = (ByteUtiles.byteToint(bArr[10]) * 100) + ByteUtiles.byteToint(bArr[11]);
        // Speed is in tenths: bytes 01 and 05 give 105, reported as 10.5.
        speed = ((float) (ByteUtiles.byteToint(bArr[12]) * 100) + ByteUtiles.byteToint(bArr[13])) / (float) 10;
        incline = ByteUtiles.byteToint(bArr[14]);
        status = ByteUtiles.byteToint(bArr[15]);
        int userAktion = ByteUtiles.byteToint(bArr[16]);
        int modus = ByteUtiles.byteToint(bArr[17]);


        // hint stays 0 unless a state/mode case sets one.
        int hint = 0;
        // only reported while the device is running
        int sendCountdown = 0;
        switch (status) {

            // Stop with countdown mode sets the countdown to 3 and asks the user to press start on
            // the device.
            case 0:
                MyLog.info("Geraet Stop");
                callback_onMessage(context.getString(R.string.message_warte_auf_start_am_geraet));

                switch (modus) {
                    case 0:
                        MyLog.info("Modus None");
                        break;
                    case 1:
                        MyLog.info("Modus Countdown");
                        hint = SportData.HINT_PRESS_START_ON_DEVICE;
                        countdown = 3;
                        break;
                    case 2:
                        MyLog.info("Modus Normal");
                        break;


                    default:
                        MyLog.warn("Unbekannte Kombination: " + ByteUtiles.bytetoString((byte) status) + " " + ByteUtiles.bytetoString((byte) modus));
                        break;
                }
                break;
            // Waiting in normal mode marks the session as playMode 2 and clears any countdown.
            case 1:
                MyLog.info("Geraet Wartet");
                callback_onMessage(context.getString(R.string.message_warte_auf_start_am_geraet));
                switch (modus) {
                    case 0:
                        MyLog.info("Modus None");
                        break;
                    case 1:
                        MyLog.info("Modus Countdown");
                        hint = SportData.HINT_PRESS_START_ON_DEVICE;
                        break;
                    case 2:
                        MyLog.info("Modus Normal");
                        playMode = 2;
                        countdown = 0;
                        break;


                    default:
                        MyLog.warn("Unbekannte Kombination: " + ByteUtiles.bytetoString((byte) status) + " " + ByteUtiles.bytetoString((byte) modus));
                        break;
                }

                break;
            // Running in countdown mode, each frame lowers countdown by one and shows it; once it
            // is 0, a frame with user action 1 queues the A5 start. Example: set to 3, the first
            // three running frames show 2/3, 1/3 and 0/3, and the fourth can queue the start.
            case 2:
                MyLog.info("Geraet Run");
                switch (modus) {
                    case 0:
                        MyLog.info("Modus None");
                        break;
                    case 1:
                        MyLog.info("Modus Countdown");
                        playMode = 0;

                        if (countdown > 0) {
                            // Zählt runter
                            countdown--;
                            callback_onMessage("Countdown: " + countdown + "/3");
                        } else {
                            if (userAktion == 1) {
                                if (!contains(toSendList, startWorkout())) {
                                    MyLog.info("Add startWorkout");
                                    toSendList.add(startWorkout());
                                }
                            }
                        }
                        break;
                    // Running in normal mode is the active workout: playMode 1, a stop hint, and
                    // the countdown cleared.
                    case 2:
                        MyLog.info("Modus Normal");
                        callback_onMessage(context.getString(R.string.connector_iconsole_message_13));
                        hint = SportData.HINT_PRESS_STOP;
                        countdown = 0;
                        playMode = 1;
                        break;


                    default:
                        MyLog.warn("Unbekannte Kombination: " + ByteUtiles.bytetoString((byte) status) + " " + ByteUtiles.bytetoString((byte) modus));
                        break;
                }
                // Only the running state forwards the countdown; the other states report 0.
                sendCountdown = countdown;

                break;
            // Pause with countdown mode sets the countdown to 3 again, as stop does.
            case 3:
                MyLog.info("Geraet Pause");
                callback_onMessage(context.getString(R.string.message_warte_auf_start_am_geraet));

                switch (modus) {
                    case 0:
                        MyLog.info("Modus None");
                        break;
                    case 1:
                        MyLog.info("Modus Countdown");
                        hint = SportData.HINT_PRESS_START_ON_DEVICE;
                        countdown = 3;
                        break;
                    case 2:
                        MyLog.info("Modus Normal");
                        break;


                    default:
                        MyLog.warn("Unbekannte Kombination: " + ByteUtiles.bytetoString((byte) status) + " " + ByteUtiles.bytetoString((byte) modus));
                        break;
                }
                break;
            default:
                MyLog.warn("Unbekannte Kombination: " + ByteUtiles.bytetoString((byte) status) + " " + ByteUtiles.bytetoString((byte) modus));
                break;
        }

        // A stop frame in countdown mode with user action 3 clears a stored error code, so later
        // SportData no longer carries it.
        if ((status == 0) && (userAktion == 3) && (modus == 1) && error != 0) {
            MyLog.info("Fehler zurück setzen");
            error = 0;
        }


        send_SportData_Update(sendCountdown, hint);


    }

    /**
     * Builds one SportData from the stored fields, scaling distance by 10 and reporting error code
     * 7 as 1. Countdown and hint come from the caller, so replies other than B2 can push state
     * hints without new measurements.
     */
    private void send_SportData_Update(int countdown, int hint) {

        SportData sportData = new SportData(System.currentTimeMillis(),
                timeMinute,
                timeSecond,
                distance * 10,
                calory,
                0,
                hrc,
                0,
                speed,
                incline,
                level,
                0,
                0,
                playMode,
                SportDataTyp.Sport,
                error == 7 ? 1 : error,
                countdown);

        sportData.setHint(hint);

        if (null == callback) return;
        callback.onSportData(sportData);
    }


    /**
     * Marks, without removing, the first queued request that has been sent and whose command byte
     * equals cmd. Byte 1 is never shifted by encodeBytes, so it compares directly with the request
     * code. If nothing matches, the call does nothing.
     */
    private void checkAndRemove(int cmd) {
        if ((toSendList != null) && (toSendList.size() != 0)) {
            for (int i = 0; i < toSendList.size(); i++) {
                if ((toSendList.get(i).getData()[1] == (byte) cmd) && toSendList.get(i).isSended()) {
                    toSendList.get(i).setAwnsered(true);
                    return;
                }
            }
        }
    }

    /**
     * Duplicate check used before queuing. It is true only when an unanswered entry has identical
     * bytes, so an answered request awaiting removal does not block a new identical one.
     */
    private boolean contains(List<BluetoothDataModel> list, BluetoothDataModel values) {

        if ((list != null) && (list.size() != 0)) {
            for (int i = 0; i < list.size(); i++) {
                if (!list.get(i).isAwnsered() && Arrays.equals(list.get(i).getData(), values.getData())) {
                    return true;
                }
            }
        }
        return false;
    }


    /**
     * Writes one frame with the default write type. The result only says whether Android accepted
     * the write; a notification reply passed to checkAndRemove confirms it. Each early return
     * reports an error, and callback_onError then disconnects.
     */
    private boolean command_send_to_BT_Device(BluetoothGattCharacteristic charateristic, byte[] bArr) {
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


        if (charateristic == null) {
            MyLog.error("Charateristic not found!");
            callback_onError(Connector_Error.BluetoothGatt_Tx_Charateristic_Not_Found);
            return false;
        } else {
            // Logs characters 4 to 7 of the UUID text, e.g. fff2 for the second layout's write
            // characteristic.
            MyLog.info("Send to (" + charateristic.getUuid().toString().substring(4, 8) + "): " + ByteUtiles.byteArraytoHexString(bArr));


            charateristic.setValue(bArr);
            charateristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
            boolean success = mBluetoothGatt.writeCharacteristic(charateristic);
            if (!success) {
                MyLog.debug("Tx charateristic write TXchar error");
            }
            return success;
        }

    }

    /**
     * Enables notifications on the active read characteristic locally and on the device by writing
     * the configuration descriptor; onDescriptorWrite reporting success then starts the protocol.
     * It returns false and reports an error when the GATT, permission, service or characteristic
     * is missing.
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


        BluetoothGattService BLEService = mBluetoothGatt.getService(SERIAL_PORT);
        if (BLEService == null) {
            MyLog.error("Service not found!");
            callback_onError(Connector_Error.BluetoothGatt_Service_Not_Found);
            return false;
        } else {

            BluetoothGattCharacteristic charateristic = BLEService.getCharacteristic(CHARACTERISTIC_SERIAL_PORT_READ);

            if (charateristic == null) {
                MyLog.error("Rx charateristic not found!");
                callback_onError(Connector_Error.BluetoothGatt_Tx_Charateristic_Not_Found);
                return false;
            }

            MyLog.info("setCharacteristicNotification=" + mBluetoothGatt.setCharacteristicNotification(charateristic, true));

            BluetoothGattDescriptor descriptor = charateristic.getDescriptor(CLIENT_CHARACTERISTIC_CONFIG);
            descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
            MyLog.info("writeDescriptor=" + mBluetoothGatt.writeDescriptor(descriptor));
        }
        return true;
    }


    /**
     * Issues a GATT read. onCharacteristicRead stores the value in the head request and marks it
     * answered when the characteristic object matches.
     */
    private boolean command_read_to_BT_Device(BluetoothGattCharacteristic charateristic) {
        if (mBluetoothGatt == null) {
            MyLog.error("mBluetoothGatt null");
            return false;
        }

        if (Utils.checkAndroid12BluetoothPermission(context)) {
            MyLog.error("No Bluetooth permission");
            callback_onError(Connector_Error.Bluetooth_No_Permission);
            return false;
        }

        if (charateristic == null) {
            MyLog.error("Charateristic not found!");
            return false;
        } else {
            MyLog.info("Read from " + charateristic.getUuid().toString());
            boolean success = mBluetoothGatt.readCharacteristic(charateristic);
            if (!success) {
                MyLog.debug("charateristic read error");
            }
            return success;
        }

    }


    @Override
    protected void btGattCallback_onReadRemoteRssi(BluetoothGatt bluetoothGatt, int rssi, int status) {
        // RSSI is forwarded only on a successful read.
        if (status == BluetoothGatt.GATT_SUCCESS) {
            callback_onRSSI(rssi);
        }
    }

    @Override
    protected void btGattCallback_onCharacteristicChanged(BluetoothGatt bluetoothGatt, BluetoothGattCharacteristic characteristic) {
        MyLog.info(Uuids.GATTCharacteristicLogString(bluetoothGatt, characteristic, -1));

        // Only notifications from the active read characteristic are processed; others are just
        // logged.
        if (CHARACTERISTIC_SERIAL_PORT_READ.equals(characteristic.getUuid())) {

            // B2 sport data may arrive split over several notifications
            if(saveBytes != null){
                // While a fragment is pending, every notification is appended whatever its own
                // first bytes are. Example: 12 buffered bytes plus a 7-byte notification give 19
                // bytes, parsed as one frame.
                byte[] data = characteristic.getValue();
                byte[] fullByte = new byte[saveBytes.length + data.length];

                System.arraycopy(saveBytes, 0, fullByte, 0, saveBytes.length);
                System.arraycopy(data, 0, fullByte, saveBytes.length, data.length);
                MyLog.info( "Teil x (" + data.length + ") " + ByteUtiles.byteArraytoHexString(data));
                // Below 19 bytes the combined array becomes the new pending fragment and the wait
                // continues.
                if (fullByte.length >= 19) {
                    MyLog.info( "Erg (" + fullByte.length + ") " + ByteUtiles.byteArraytoHexString(fullByte));
                    command_BT_ReadURAT(fullByte);
                    saveBytes = null;
                } else {
                    saveBytes = fullByte;
                    MyLog.info( "Wait next Bytes");
                }
            }else{
                // Only a B2 notification shorter than 19 bytes starts buffering; every other
                // notification, including short replies of other types, is parsed at once.
                if (characteristic.getValue().length >= 2 && characteristic.getValue()[1] == ((byte) 0xb2)  &&  characteristic.getValue().length < 19) {
                    saveBytes = characteristic.getValue();
                    MyLog.info( "Teil 1 (" + saveBytes.length + ") " + ByteUtiles.byteArraytoHexString(saveBytes));
                } else{
                    MyLog.info( "Erg (" + characteristic.getValue().length + ") " + ByteUtiles.byteArraytoHexString(characteristic.getValue()));
                    command_BT_ReadURAT(characteristic.getValue());
                }
            }
        }
    }

    @Override
    protected void btGattCallback_onCharacteristicWrite(BluetoothGatt bluetoothGatt, BluetoothGattCharacteristic characteristic, int status) {
        // Write results are only logged; a failed write is noticed only through the missing reply
        // and the growing send count.
        MyLog.info(Uuids.GATTCharacteristicLogString(bluetoothGatt, characteristic, status));
    }

    @Override
    protected void btGattCallback_onCharacteristicRead(BluetoothGatt bluetoothGatt, BluetoothGattCharacteristic characteristic, int status) {
        MyLog.info(Uuids.GATTCharacteristicLogString(bluetoothGatt, characteristic, status));

        // Precondition: the read request that caused this callback is still the queue head.
        if ((toSendList.get(0).getReadCharacteristic() != null) && (toSendList.get(0).getReadCharacteristic() == characteristic)) {
            toSendList.get(0).setAwnsered(true);
            toSendList.get(0).setData(characteristic.getValue());
        }
    }

    @Override
    protected void btGattCallback_onDescriptorRead(BluetoothGatt bluetoothGatt, BluetoothGattDescriptor descriptor, int status) {
        MyLog.info(Uuids.GATTDescriptorLogString(bluetoothGatt, descriptor, status));
    }

    @Override
    protected void btGattCallback_onDescriptorWrite(BluetoothGatt bluetoothGatt, BluetoothGattDescriptor descriptor, int status) {
        // Completing the descriptor write is the trigger point. Success starts the protocol, and
        // failure reports BluetoothConnection_Failed, which also disconnects.
        MyLog.info(Uuids.GATTDescriptorLogString(bluetoothGatt, descriptor, status));

        if (status != BluetoothGatt.GATT_SUCCESS) {
            MyLog.error("Error beim DescriptorWrite " + descriptor.getUuid().toString());
            callback_onError(Connector_Error.BluetoothConnection_Failed);
        } else {
            command_BT_Connected();

        }
    }

    @Override
    protected void btGattCallback_onConnectionStateChange(BluetoothGatt bluetoothGatt, int status, int newState) {
        MyLog.info("newState: " + newState);

        if (Utils.checkAndroid12BluetoothPermission(context)) {
            MyLog.error("No Bluetooth permission");
            callback_onError(Connector_Error.Bluetooth_No_Permission);
            return;
        }


        if (newState == BluetoothProfile.STATE_CONNECTED) {

            // Clearing the flag allows the status-133 rescan again on a later disconnect.
            internScanAktiv = false;

            MyLog.info("Connected to GATT server.");
            startTimeOut();


            MyLog.info("Attempting to start service discovery:" + mBluetoothGatt.discoverServices());

        } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {

            if ((!internScanAktiv) && (status == 133)) {
                MyLog.info("Error 133 From GATT -> Start Scan");
                callback_onConnectionStateChange(StateDevice.SEARCHING);
                command_SearchDevice();

            } else {

                internScanAktiv = false;

                callback_onConnectionStateChange(StateDevice.NONE);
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
    protected void btGattCallback_onServicesDiscovered(BluetoothGatt bluetoothGatt, int status) {
        if (status == BluetoothGatt.GATT_SUCCESS) {

            if (findService_V1(bluetoothGatt.getServices())) {
                MyLog.info("Serial Port V1");
                findOldSerielPort = false;

                SERIAL_PORT = SERIAL_PORT_V1;
                CHARACTERISTIC_SERIAL_PORT_READ = CHARACTERISTIC_SERIAL_PORT_READ_V1;
                CHARACTERISTIC_SERIAL_PORT_WRITE = CHARACTERISTIC_SERIAL_PORT_WRITE_V1;
            } else {
                if (findService_V2(bluetoothGatt.getServices())) {
                    MyLog.info("Serial Port V2");

                    findOldSerielPort = true;

                    SERIAL_PORT = SERIAL_PORT_V2;
                    CHARACTERISTIC_SERIAL_PORT_READ = CHARACTERISTIC_SERIAL_PORT_READ_V2;
                    CHARACTERISTIC_SERIAL_PORT_WRITE = CHARACTERISTIC_SERIAL_PORT_WRITE_V2;
                }
            }

            if (setCharacteristicNotification()) MyLog.info("setCharacteristicNotification=true");
            else MyLog.info("setCharacteristicNotification=false");
        } else {
            MyLog.warn("received: " + status);

            callback_onError(Connector_Error.BluetoothConnection_Failed);
        }
    }


    /**
     * Linear search by UUID equality; it returns null when the service lacks the characteristic.
     */
    private BluetoothGattCharacteristic findCharacteristic(BluetoothGattService service, UUID uuid) {
        for (BluetoothGattCharacteristic characteristic : service.getCharacteristics()) {
            if (characteristic.getUuid().compareTo(uuid) == 0) {
                return characteristic;
            }
        }
        return null;
    }

    /**
     * Clears the found characteristics first, then fills them from a matching service, logging
     * every service's characteristic UUIDs along the way. It is true only when both were found.
     */
    private boolean findService_V1(List<BluetoothGattService> services) {
        read = null;
        write = null;
        if (services != null) {
            MyLog.info(">>>>>>>>> Find BLE Service V1 <<<<<<<<<<");
            for (BluetoothGattService service : services) {
                if (service.getUuid().toString().equalsIgnoreCase(SERIAL_PORT_V1.toString())) {
                    read = findCharacteristic(service, CHARACTERISTIC_SERIAL_PORT_READ_V1);
                    write = findCharacteristic(service, CHARACTERISTIC_SERIAL_PORT_WRITE_V1);
                }
                for (BluetoothGattCharacteristic characteristic : service.getCharacteristics()) {
                    MyLog.info(characteristic.getUuid().toString());
                }
            }
        }
        return write != null && read != null;
    }

    /**
     * Same search for the second layout, called only after findService_V1 returned false. It does
     * not clear read and write before searching.
     */
    private boolean findService_V2(List<BluetoothGattService> services) {
        if (services != null) {
            MyLog.info(">>>>>>>>> Find BLE Service V1 <<<<<<<<<<");
            for (BluetoothGattService service : services) {
                if (service.getUuid().toString().equalsIgnoreCase(SERIAL_PORT_V2.toString())) {
                    read = findCharacteristic(service, CHARACTERISTIC_SERIAL_PORT_READ_V2);
                    write = findCharacteristic(service, CHARACTERISTIC_SERIAL_PORT_WRITE_V2);
                }
                for (BluetoothGattCharacteristic characteristic : service.getCharacteristics()) {
                    MyLog.info(characteristic.getUuid().toString());
                }
            }
        }
        return write != null && read != null;
    }


    /**
     * One queue step per run, under the connector's lock. It removes the head once answered and
     * drops it after 20 counted attempts with a write error. It then adds an A2 poll when the
     * queue is empty and polling is on, and sends or reads the head if not yet done. A sent but
     * unanswered head only has its count raised, so at 500 ms per run a silent console is given up
     * after about 10 seconds.
     */
    private class UpdateSportInfo implements Runnable {

        @Override
        public void run() {
            synchronized (Connector_Laufband_iConsole_2.this) {
            // Set by clearConnectCallbacks; a run already queued when the executor shut down stops
            // here.
            if (removeUpdateSportInfo_Handler) {
                MyLog.warn("Wird aber nicht mehr ausgeführt");
                return;
            }
            boolean send = false;

            MyLog.info("requestList.size " + toSendList.size());

            if (toSendList.size() > 0) {
                MyLog.info("requestList SendCh=" + toSendList.get(0).isSendCharacteristic() + " ReadCh=" + toSendList.get(0).isReadCharacteristic() + " Data: " + ByteUtiles.byteArraytoHexString(toSendList.get(0).getData()));

                // A read request leaves the queue once read and answered, a write request once
                // sent and answered.
                if (toSendList.get(0).isReaded() && toSendList.get(0).isAwnsered()) {
                    try {
                        MyLog.info("Awnserd Read request remove(0)");
                        MyLog.info("Lese von " + toSendList.get(0).getReadCharacteristic().getUuid().toString() + " Data: " + ByteUtiles.byteArraytoHexString(toSendList.get(0).getData()));
                        toSendList.remove(0);
                    } catch (Exception e) {
                        MyLog.warn(e.getMessage());
                    }
                } else if (toSendList.get(0).isSended() && toSendList.get(0).isAwnsered()) {
                    try {
                        MyLog.info("Awnserd Send request remove(0) " + ByteUtiles.byteArraytoHexString(toSendList.get(0).getData()));
                        toSendList.remove(0);
                    } catch (Exception e) {
                        MyLog.warn(e.getMessage());
                    }
                }
            }

            // The error callback disconnects and shuts the executor down, so the run ends here.
            if (toSendList.size() > 0 && toSendList.get(0).getSendCount() >= 20) {
                MyLog.error("SendCount >= 20 requestList.remove(0) " + ByteUtiles.byteArraytoHexString(toSendList.get(0).getData()));
                try {
                    toSendList.remove(0);
                    callback_onError(Connector_Error.BluetoothGatt_Tx_Charateristic_Write_Error);
                    return;
                } catch (Exception e) {
                    MyLog.warn(e.getMessage());
                }
            }


            // Keeps a sport-data poll in flight once the handshake has reached BF.
            if (toSendList.isEmpty() && shouldGetStatus) {
                MyLog.info("requestList.size leer - Add Read (a2)");
                toSendList.add(read());
            }


            if (toSendList.size() > 0) {
                if (toSendList.get(0).getSendCharacteristic() != null) {

                    if (!toSendList.get(0).isSended()) {
                        // Eigentliches senden Befehl
                        MyLog.info("Write To BT: " + toSendList.get(0).getSendCharacteristic().getUuid().toString());
                        try {
                            // setSended records whether Android accepted the write. A refused
                            // write stays unsent and is retried next run with its count already
                            // raised.
                            toSendList.get(0).setSendCount(toSendList.get(0).getSendCount() + 1);
                            send = command_send_to_BT_Device(toSendList.get(0).getSendCharacteristic(), toSendList.get(0).getData());
                            toSendList.get(0).setSended(send);
                        } catch (Exception e) {
                            MyLog.warn(e.getMessage());
                        }
                    } else {
                        toSendList.get(0).setSendCount(toSendList.get(0).getSendCount() + 1);
                        MyLog.warn("Erhoehe Sendecount=" + toSendList.get(0).getSendCount());
                    }

                } else if (toSendList.get(0).getReadCharacteristic() != null) {

                    if (!toSendList.get(0).isReaded()) {
                        MyLog.info("Read from BT: " + toSendList.get(0).getReadCharacteristic().getUuid().toString());
                        try {
                            toSendList.get(0).setSendCount(toSendList.get(0).getReadCount() + 1);
                            send = command_read_to_BT_Device(toSendList.get(0).getReadCharacteristic());
                            toSendList.get(0).setReaded(send);
                        } catch (Exception e) {
                            MyLog.warn(e.getMessage());
                        }
                    }
                }
            }

            // Every branch reschedules the task 500 ms ahead; a successful send or read also
            // restarts the connection timeout.
            if (send) {
                if (toSendList.size() > 0 && toSendList.get(0).getData() != null && toSendList.get(0).getData().length > 2 && toSendList.get(0).getData()[1] == (byte) 0xa2) {
                    changeUpdateSportInfoInterval(500);
                } else {
                    changeUpdateSportInfoInterval(500);
                }
                startTimeOut();
            } else {
                changeUpdateSportInfoInterval(500);
            }
            }
        }
    }

    /**
     * Checksum for the last byte: the sum of all preceding, already encoded bytes, kept to the low
     * 8 bits. Example for A0 with IDs 01 01: encoded F0 A0 02 02 sums to 404, and 404 & 0xFF is
     * 0x94.
     */
    private byte byteChecksum(byte[] data) {
        int result = 0;
        for (int i = 0; i < data.length - 1; i++) {
            result += data[i];
        }
        return (byte) (result & 0xFF);
    }

    @Override
    protected void callback_onConnected(DeviceSettings deviceSettings) {
        MyLog.info("");

        callback_onConnectionStateChange(StateDevice.CONNECTED);
        if (null == callback) return;
        callback.onConnected(deviceSettings);
    }


    @Override
    protected void callback_onDisconnected() {
        if (null == callback) return;
        callback.onDisconnected();
    }

    @Override
    protected void callback_onClose() {
        if (null == callback) return;
        callback.onClosed();
    }


    @Override
    protected void callback_onError(Connector_Error error) {
        MyLog.info(error.toString());

        if (error != Connector_Error.Bluetooth_No_Permission) {
            command_BT_Disconnected();
        }
        if (null == callback) return;
        callback.onError(error);
    }

    @Override
    protected void callback_onMessage(String message) {
        if (null == callback) return;
        callback.onMessage(message);
    }

    @Override
    protected void callback_onConnectionStateChange(StateDevice state) {
        if (null == callback) return;
        callback.onConnectionStateChange(state);
    }

    @Override
    public void setSettings(Connector_Base_Helper connector_base_helper) {
        this.connector_base_helper = connector_base_helper;

        alternative = connector_base_helper.getHometrainer().isiConsole_Laufband_alternative();
    }

    @Override
    protected void callback_onRSSI(int rssi) {

        if (null == callback) return;
        callback.onRSSI(rssi);
    }

    @Override
    public void setStartSport() {
        MyLog.info("");
    }

    @Override
    public void setPauseSport() {
        MyLog.info("");

        if (!contains(toSendList, inclineWorkout(0))) {
            MyLog.info("Add inclineWorkout");
            toSendList.add(inclineWorkout(0));
        }


        MyLog.info("");
        if (!contains(toSendList, stopWorkout())) {
            MyLog.info("Add stopWorkout");
            toSendList.add(stopWorkout());
        }
        if (!contains(toSendList, get_client_ID())) {
            MyLog.info("Add get_client_ID");
            toSendList.add(get_client_ID());
        }

    }

    @Override
    public void setResetSport() {
        MyLog.info("");

        if (!contains(toSendList, inclineWorkout(0))) {
            MyLog.info("Add inclineWorkout");
            toSendList.add(inclineWorkout(0));
        }
        if (!contains(toSendList, stopWorkout())) {
            MyLog.info("Add stopWorkout");
            toSendList.add(stopWorkout());
        }
        if (!contains(toSendList, init_A1())) {
            MyLog.info("Add init_A1");
            toSendList.add(init_A1());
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
    }

    @Override
    public void setIncline(float incline) {
        MyLog.info("");

        if (!contains(toSendList, inclineWorkout((int) incline))) {
            MyLog.info("Add inclineWorkout=" + incline);
            toSendList.add(inclineWorkout((int) incline));
        }
    }

    @Override
    public void setLevelIncline(float level, float incline) {
        MyLog.info("");

        setIncline(incline);
    }


    @Override
    public void destroy() {
        MyLog.info("");
        command_BT_Close();
        super.onDestroy();
    }


    /**
     * A0 request with the current IDs. Building it also clears shouldGetStatus, even when it is
     * only built for a contains check.
     */
    private BluetoothDataModel get_client_ID() {
        MyLog.info("");
        shouldGetStatus = false;
        byte[] cmd = new byte[5];
        cmd[0] = (byte) 0xf0;
        cmd[1] = (byte) 0xa0;

        cmd[2] = clientID;
        cmd[3] = meterID;

        encodeBytes(cmd);
        cmd[4] = byteChecksum(cmd);
        return new BluetoothDataModel(cmd, write);
    }

    /**
     * Same bytes as get_client_ID, without touching shouldGetStatus.
     */
    private BluetoothDataModel init_A0() {
        MyLog.info("");
        byte[] cmd = new byte[5];
        cmd[0] = (byte) 0xf0;
        cmd[1] = (byte) 0xa0;

        cmd[2] = clientID;
        cmd[3] = meterID;

        encodeBytes(cmd);
        cmd[4] = byteChecksum(cmd);
        return new BluetoothDataModel(cmd, write);
    }

    /**
     * Requests the device limits, answered by B1.
     */
    private BluetoothDataModel init_A1() {
        MyLog.info("");
        byte[] cmd = new byte[5];
        cmd[0] = (byte) 0xf0;
        cmd[1] = (byte) 0xa1;

        cmd[2] = clientID;
        cmd[3] = meterID;

        encodeBytes(cmd);
        cmd[4] = byteChecksum(cmd);
        return new BluetoothDataModel(cmd, write);
    }

    /**
     * A3 user-profile frame carrying age, sex, height and weight, with height and weight split
     * into base-100 pairs, e.g. 175 cm as 1 and 75, 82 kg as 0 and 82, before encoding. Without a
     * user, the defaults 60 kg, 170 cm, age 40 and sex 0 apply. Age is the difference of calendar
     * years only.
     */
    private BluetoothDataModel init_A3() {
        MyLog.info("");


        int weight = 60;
        int height = 170;
        int age = 40;
        int sex = 0;

        if ((connector_base_helper != null) && (connector_base_helper.getUser() != null)) {
            weight = (int) connector_base_helper.getUser().getWeight();
            height = connector_base_helper.getUser().getHeight();
            age = LocalDateTime.now().getYear() - connector_base_helper.getUser().getBirthday().getYear();
            sex = connector_base_helper.getUser().getSex();
        }


        byte[] cmd = new byte[12];
        cmd[0] = (byte) 0xf0;
        cmd[1] = (byte) 0xa3;
        cmd[2] = clientID;
        cmd[3] = meterID;

        if (alternative)
            cmd[4] = (byte) 0x03;
        else
            cmd[4] = (byte) 0x00;

        cmd[5] = ByteUtiles.intToByte(age);   // Alter
        cmd[6] = ByteUtiles.intToByte(sex);
        cmd[7] = (byte) (height / 100);
        cmd[8] = (byte) (height % 100);
        cmd[9] = (byte) (weight / 100);
        cmd[10] = (byte) (weight % 100);

        encodeBytes(cmd);


        cmd[11] = byteChecksum(cmd);
        return new BluetoothDataModel(cmd, write);
    }

    /**
     * A4 frame with 11 payload bytes, all zero except bytes 5 and 6. In alternative mode those are
     * 99 each, which in the base-100 pair form reads as the 9999 that distance is mirrored
     * against.
     */
    private BluetoothDataModel init_A4() {
        MyLog.info("");
        byte[] cmd = new byte[16];
        cmd[0] = (byte) 0xf0;
        cmd[1] = (byte) 0xa4;
        cmd[2] = clientID;
        cmd[3] = meterID;
        cmd[4] = (byte) 0x00;

        if (alternative) {
            cmd[5] = (byte) 99;
            cmd[6] = (byte) 99;
        } else {
            cmd[5] = (byte) 0;
            cmd[6] = (byte) 0;
        }

        cmd[7] = (byte) 0x00;
        cmd[8] = (byte) 0x00;
        cmd[9] = (byte) 0x00;
        cmd[10] = (byte) 0x00;
        cmd[11] = (byte) 0x00;
        cmd[12] = (byte) 0x00;
        cmd[13] = (byte) 0x00;
        cmd[14] = (byte) 0x00;

        encodeBytes(cmd);

        cmd[15] = byteChecksum(cmd);
        return new BluetoothDataModel(cmd, write);
    }

    /**
     * AF key-lock request with byte 4 set to 01; its BF reply turns on sport-data polling.
     */
    private BluetoothDataModel keyLock() {
        MyLog.info("");
        byte[] cmd = new byte[6];
        cmd[0] = (byte) 0xf0;
        cmd[1] = (byte) 0xaf;

        cmd[2] = clientID;
        cmd[3] = meterID;
        cmd[4] = (byte) 0x01;

        encodeBytes(cmd);

        cmd[5] = byteChecksum(cmd);
        return new BluetoothDataModel(cmd, write);
    }

    /**
     * This and the next four builders are A5 frames differing only in byte 4 (02, 01, 05, 03);
     * pause, stop and first stop produce identical bytes.
     */
    private BluetoothDataModel resetWorkout() {
        MyLog.info("");
        byte[] cmd = new byte[6];
        cmd[0] = (byte) 0xf0;
        cmd[1] = (byte) 0xa5;

        cmd[2] = clientID;
        cmd[3] = meterID;
        cmd[4] = (byte) 0x02;

        encodeBytes(cmd);

        cmd[5] = byteChecksum(cmd);
        return new BluetoothDataModel(cmd, write);
    }

    private BluetoothDataModel startWorkout() {
        MyLog.info("");
        byte[] cmd = new byte[6];
        cmd[0] = (byte) 0xf0;
        cmd[1] = (byte) 0xa5;

        cmd[2] = clientID;
        cmd[3] = meterID;
        cmd[4] = (byte) 0x01;

        encodeBytes(cmd);

        cmd[5] = byteChecksum(cmd);
        return new BluetoothDataModel(cmd, write);
    }

    private BluetoothDataModel weiterStartWorkout() {
        MyLog.info("");
        byte[] cmd = new byte[6];
        cmd[0] = (byte) 0xf0;
        cmd[1] = (byte) 0xa5;

        cmd[2] = clientID;
        cmd[3] = meterID;
        cmd[4] = (byte) 0x05;

        encodeBytes(cmd);

        cmd[5] = byteChecksum(cmd);
        return new BluetoothDataModel(cmd, write);
    }

    private BluetoothDataModel pauseWorkout() {
        MyLog.info("");
        byte[] cmd = new byte[6];
        cmd[0] = (byte) 0xf0;
        cmd[1] = (byte) 0xa5;

        cmd[2] = clientID;
        cmd[3] = meterID;
        cmd[4] = (byte) 0x03;

        encodeBytes(cmd);

        cmd[5] = byteChecksum(cmd);
        return new BluetoothDataModel(cmd, write);
    }

    /**
     * Clearing firstStop makes the reply to this stop count as a normal stop key, not as the
     * version answer.
     */
    private BluetoothDataModel stopWorkout() {
        MyLog.info("");
        firstStop = false;
        byte[] cmd = new byte[6];
        cmd[0] = (byte) 0xf0;
        cmd[1] = (byte) 0xa5;

        cmd[2] = clientID;
        cmd[3] = meterID;
        cmd[4] = (byte) 0x03;

        encodeBytes(cmd);

        cmd[5] = byteChecksum(cmd);
        return new BluetoothDataModel(cmd, write);
    }

    /**
     * Sets firstStop as a side effect of building, so its B5 reply is read as the version answer.
     */
    private BluetoothDataModel firststopWorkout() {
        MyLog.info("");
        firstStop = true;
        byte[] cmd = new byte[6];
        cmd[0] = (byte) 0xf0;
        cmd[1] = (byte) 0xa5;

        cmd[2] = clientID;
        cmd[3] = meterID;
        cmd[4] = (byte) 0x03;

        encodeBytes(cmd);

        cmd[5] = byteChecksum(cmd);
        return new BluetoothDataModel(cmd, write);
    }

    /**
     * A6 level frame, answered by B6, which stores the level.
     */
    private BluetoothDataModel levelWorkout(int value) {
        MyLog.info("");
        byte[] cmd = new byte[6];
        cmd[0] = (byte) 0xf0;
        cmd[1] = (byte) 0xa6;
        cmd[2] = clientID;
        cmd[3] = meterID;
        cmd[4] = (byte) value;

        encodeBytes(cmd);

        cmd[5] = byteChecksum(cmd);
        return new BluetoothDataModel(cmd, write);
    }

    /**
     * AC incline frame with the requested value in byte 4 and two fixed 0x63 bytes. Because
     * encodeBytes adds one, an incline of 0 goes out as 01.
     */
    private BluetoothDataModel inclineWorkout(int value) {
        MyLog.info("");
        byte[] cmd = new byte[8];
        cmd[0] = (byte) 0xf0;
        cmd[1] = (byte) 0xac;
        cmd[2] = clientID;
        cmd[3] = meterID;
        cmd[4] = (byte) value;
        cmd[5] = (byte) 0x63;
        cmd[6] = (byte) 0x63;

        encodeBytes(cmd);

        cmd[7] = byteChecksum(cmd);
        return new BluetoothDataModel(cmd, write);
    }

    @Override
    public void setWeiterStartSport(int counter) {
    }

    /**
     * A2 sport-data poll. Like every command it goes through the write characteristic, and the
     * answer arrives as a B2 notification.
     */
    private BluetoothDataModel read() {
        byte[] cmd = new byte[5];
        cmd[0] = (byte) 0xf0;
        cmd[1] = (byte) 0xa2;

        cmd[2] = clientID;
        cmd[3] = meterID;

        encodeBytes(cmd);

        cmd[4] = byteChecksum(cmd);
        return new BluetoothDataModel(cmd, write);
    }

    /**
     * Same A0 frame as get_client_ID, built after B0 so it carries the IDs the console assigned.
     */
    private BluetoothDataModel ping() {
        MyLog.info("");
        byte[] cmd = new byte[5];
        cmd[0] = (byte) 0xf0;
        cmd[1] = (byte) 0xa0;

        cmd[2] = clientID;
        cmd[3] = meterID;
        encodeBytes(cmd);
        cmd[4] = byteChecksum(cmd);
        return new BluetoothDataModel(cmd, write);
    }

    /**
     * Replaces any previous scheduler with a fresh single-thread one that runs the queue
     * immediately and then every 500 ms. It is called once per connection from
     * command_BT_Connected.
     */
    private void startSportDataRefresh() {
        MyLog.info("");

        removeUpdateSportInfo_Handler = false;

        if (null != mUpdateSportInfoExecutor) {
            mUpdateSportInfoExecutor.shutdown();
        }
        // Uses the same lock as changeUpdateSportInfoInterval, which also replaces the future.
        synchronized (this) {
            mUpdateSportInfoExecutor = Executors.newSingleThreadScheduledExecutor();
            mUpdateSportInfoFutureTask = mUpdateSportInfoExecutor.scheduleAtFixedRate(mUpdateSportInfo_Runnable, 0, 500, TimeUnit.MILLISECONDS);
        }
    }


    /**
     * Stops queue processing: the flag stops a run already queued, and the shutdown prevents new
     * ones.
     */
    private void clearConnectCallbacks() {
        MyLog.info("");

        removeUpdateSportInfo_Handler = true;
        if (null != mUpdateSportInfoExecutor) {
            mUpdateSportInfoExecutor.shutdown();
        }
    }

    // Ability to change update interval
    public synchronized void changeUpdateSportInfoInterval(long INTERVAL) {
        // Non-positive intervals are ignored. Otherwise the current schedule is cancelled and
        // restarted with the interval as both first delay and period, so the next run comes one
        // full interval later.
        if (INTERVAL > 0) {
            if (mUpdateSportInfoFutureTask != null) mUpdateSportInfoFutureTask.cancel(true);
            mUpdateSportInfoFutureTask = mUpdateSportInfoExecutor.scheduleAtFixedRate(mUpdateSportInfo_Runnable, INTERVAL, INTERVAL, TimeUnit.MILLISECONDS);
        }
    }

}
