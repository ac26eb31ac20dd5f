/*
 * Drives a rowing machine over Bluetooth LE through a serial-style GATT service. Outgoing frames
 * are queued and sent one at a time, and incoming frames are parsed into device settings, state
 * flags and sport values that are passed to the Connector_Interface callback. Setup runs in this
 * order: connect, service discovery, notifications on the read characteristic, and only after the
 * descriptor write succeeds, the first status and info requests plus a 300 ms send timer. Each
 * timer tick sends the head of the shared queue mListDate, and each reply marks a sent entry
 * answered so the next tick drops it. Each frame that parses without an exception ends in
 * sendUpdate, which derives the sport state, a calorie estimate and the 500 m time. Any error
 * except missing permission also tears down the connection.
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
import com.nordabex.myhomefit.MyHomeFIT;
import com.nordabex.myhomefit.R;
import com.nordabex.myhomefit.Service.Helper.Connector_Error;
import com.nordabex.myhomefit.Service.Helper.Connector_Interface;
import com.nordabex.myhomefit.Service.Helper.Uuids;
import com.nordabex.myhomefit.Utility.ByteUtiles;
import com.nordabex.myhomefit.Utility.MyLog;
import com.nordabex.myhomefit.Utility.Utils;

import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.joda.time.LocalDateTime;

/**
 * mBluetoothGatt, mBluetoothInfo, callback, context, connector_base_helper and the timeout and
 * scan helpers used here are inherited from Connector_Base rather than declared in this class.
 */
public class Connector_Rowing_FitShow_V2 extends Connector_Base {

    /**
     * Client characteristic configuration descriptor (0x2902). Writing ENABLE_NOTIFICATION_VALUE
     * to it on the read characteristic makes the device push its frames.
     */
    private final UUID CLIENT_CHARACTERISTIC_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    /**
     * Service that holds both serial characteristics. Every write and the notification setup look
     * it up again and report BluetoothGatt_Service_Not_Found if it is absent.
     */
    private final UUID SERIAL_PORT = UUID.fromString("0000fff0-0000-1000-8000-00805f9b34fb");
    /**
     * All outgoing frames are written here without response, so the only acknowledgement is a
     * reply frame on the read characteristic.
     */
    private final UUID CHARACTERISTIC_SERIAL_PORT_WRITE = UUID.fromString("0000fff2-0000-1000-8000-00805f9b34fb");
    /**
     * Only value changes or reads from this UUID are fed into command_BT_ReadURAT. Other
     * characteristics are just logged.
     */
    private final UUID CHARACTERISTIC_SERIAL_PORT_READ = UUID.fromString("0000fff1-0000-1000-8000-00805f9b34fb");

    /**
     * Replaced on each startSportDataRefresh and shut down by clearConnectCallbacks. It is the
     * only thread that sends queued frames.
     */
    private ScheduledExecutorService mUpdateSportInfoExecutor;
    /**
     * Tick period in milliseconds, also used as the initial delay. With the retry limit of 40
     * sends in UpdateSportInfo, an unanswered head entry gives up after roughly 40 × 300 ms = 12
     * s.
     */
    final long updateSportInfoTime = 300;
    private final Runnable mUpdateSportInfo_Runnable = new UpdateSportInfo(this);
    /**
     * Set by clearConnectCallbacks so that a tick still running after the executor is shut down
     * returns at once instead of sending.
     */
    private boolean removeUpdateSportInfo_Handler = false;

    /**
     * True only after a 0x42 0x15 status frame. Every other status or control reply clears it
     * again.
     */
    private boolean IS_STATUS_ERRO;
    /**
     * Set from byte 10 of a 0x43 0x02 frame. command_GetInfo_Total resets it to -1, which maps to
     * INDOORRUN_MODE 0 until such a frame arrives.
     */
    private byte RUN_WAY;
    private boolean IS_RUNNING;

    /**
     * Set by the 0x43 0x02 branch. RUN_WAY 1, 2, 3 and 5 map to modes 2, 1, 3 and 4; anything else
     * maps to 0.
     */
    private int INDOORRUN_MODE;
    private int INDOORRUN_TIME_DATA;
    private int INDOORRUN_DISTANCE_DATA;
    private int INDOORRUN_CALORIE_DATA;
    private int INDOORRUN_PARAM_NUM;



    //	SYS_INFO
    private String DEVICE_ID;
    /**
     * Built from a 0x41 0x01 reply as the hex of byte 3, a dash, and the decimal of bytes 4–5 read
     * little-endian.
     */
    private String DEVICE_ID_NAME;
    /**
     * Filled from a 0x41 0x04 reply, or "NO_SUPPORT" when that reply is not 8 bytes long.
     */
    private String FACTORY_DATE;				// read
    private int MIN_LEVEL = 0;
    /**
     * Stays 0 until the 0x41 0x02 reply arrives. Because command_IncAndLevel clamps to it, any
     * level requested before then is sent as 0.
     */
    private int MAX_LEVEL = 0;				// read
    private int MIN_INCLINE = 0;
    /**
     * Same as MAX_LEVEL for incline: 0 until the 0x41 0x02 reply, and used as the upper clamp in
     * command_IncAndLevel.
     */
    private int MAX_INCLINE = 0;		// read
    private int UNIT;			// read
    private int PAUSE;			// read


    /**
     * Mirrors PAUSE. setPauseSport sends a pause when it is true and a stop when it is false, and
     * setResetSport only sends a stop for a paused device that supports pause.
     */
    private boolean HAS_PAUSE;

    /**
     * Current values from the status and sport-data frames. sendUpdate zeroes most of them
     * whenever the device is stopped.
     */
    private int distance;
    private int speed;
    /**
     * Holds the device's own calorie count, but sendUpdate reports dCalories instead. This value
     * only feeds the zeroing on stop.
     */
    private int calroies;
    private int time;
    private int heart;
    private int watt;
    private int spm;
    private int level;
    private int incline;
    private int stroke;

    /**
     * When nonzero, a GATT disconnect reports BluetoothConnection_Lost instead of calling
     * command_BT_Disconnected.
     */
    private int playmode = 0;

    /**
     * Countdown from a 0x42 0x01 frame. sendUpdate passes it on once and clears it as soon as the
     * sport state is running.
     */
    private int countdown;

    /**
     * Calorie estimate accumulated in sendUpdate. Only setResetSport sets it back to 0.
     */
    private double dCalories = 0;
    /**
     * lastTimeStamp is the aktuellerTimeStamp of the previous sendUpdate. aktuellerTimeStamp only
     * moves in decodeData, so frames without sport values add zero time to the calorie sum.
     */
    private long lastTimeStamp = 0;
    private long aktuellerTimeStamp = 0;

    /**
     * Created from the 0x41 0x02 reply and cleared in command_BT_Close.
     */
    private DeviceSettings deviceSettings = null;

    /**
     * Outgoing command queue. UpdateSportInfo always works on index 0, and checkAndRemove marks
     * entries answered. It is changed from the executor thread, the GATT callbacks and the public
     * setters, which is why it is a copy-on-write list.
     */
    private final List<BluetoothDataModel> mListDate = new CopyOnWriteArrayList<>();

    /**
     * 1 while a session is started (running or paused), 0 when stopped. Combined with IS_RUNNING
     * in sendUpdate to pick state 1, 2 or 0.
     */
    private int START_STOP;				// state start & stop

    public Connector_Rowing_FitShow_V2(Context context, Connector_Base_Helper settings, Connector_Interface callback) {
        super(context, settings, callback);
    }

    /**
     * Runs only after the notification descriptor write succeeded, so replies to these requests
     * can already arrive. Two status requests go first, then the incline/level info (whose reply
     * triggers callback_onConnected), then total info; finally the send timer starts.
     */
    private void command_BT_Connected() {
        MyLog.info("");
        callback_onConnectionStateChange(StateDevice.PROTOCOL_CONNECTING);
        callback_onMessage(context.getString(R.string.message_verbunden_sende_userdaten));

        //Status und Geraeteinfos anfordern
        callback_onMessage(context.getString(R.string.message_fordere_geraeteinfos_an));
        mListDate.add(command_GetStatus());
        mListDate.add(command_GetStatus());
        mListDate.add(command_GetInfo_Incline());
        mListDate.add(command_GetInfo_Total());
        startSportDataRefresh();
    }

    /**
     * Clears the session flags and the RSSI, tells the callback it is disconnected, then
     * disconnects and closes the GATT. It is called both on a normal disconnect and from
     * callback_onError.
     */
    private void command_BT_Disconnected() {
        MyLog.info("");
        START_STOP = 0;
        IS_RUNNING = false;
        resetTimeOut();
        callback_onRSSI(0);
        callback_onDisconnected();
        callback_onMessage(context.getString(R.string.message_verbindung_getrennt));
        //Disconnect
        disconnect_BT_Device();
        command_BT_Close();
    }

    /**
     * Stops the send timer first so no tick writes to a GATT that is being closed. A true result
     * from checkAndroid12BluetoothPermission is treated as missing permission; then only the
     * no-permission error is raised, and callback_onError does not disconnect for it, so there is
     * no loop back into this method.
     */
    private void command_BT_Close() {
        MyLog.info("");
        clearConnectCallbacks();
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
            callback_onClose();
            // Cleared after close so command_sendeDataToDevice and setCharacteristicNotification
            // fail fast with a null error on any later call.
            mBluetoothGatt = null;
        }
        mBluetooth_Connected_DeviceAddress = null;
        mBluetooth_Connected_DeviceName = null;
        mBluetoothInfo = null;
        deviceSettings = null;
        callback_onRSSI(0);
        callback_onConnectionStateChange(StateDevice.NONE);
    }

    /**
     * Parses one received frame. Any reply restarts the timeout. A bad header, trailer or checksum
     * is only logged and parsing goes on. Too-short frames throw an index exception that the outer
     * catch logs, and sendUpdate is then skipped for that frame. Bytes 1 and 2 select the class
     * and sub-command branch.
     */
    private void command_BT_ReadURAT(byte[] bytes) {
        resetTimeOut();
        try {
            MyLog.info("Recieve: " + ByteUtiles.byteArraytoDecString(bytes) + " (" + ByteUtiles.byteArraytoHexString(bytes) + ")");
            //Sind Header und Ende vorhanden
            if (bytes[0] != 0x02 || bytes[bytes.length - 1] != 0x03) {
                MyLog.error("Falsches Telegramm erkannt");
            }

            //Checksumrechnung
            byte ergebnis = 0;
            // XOR of every byte from index 1 up to, but not including, the checksum byte at
            // length−2. This is the same rule that checksum() uses for outgoing frames.
            for (int i = 1; i < (bytes.length - 2); i++) {
                ergebnis = (byte) (ergebnis ^ bytes[i]);
            }
            if (ergebnis != bytes[bytes.length - 2]) {
                MyLog.error("Checksumme ist falsch");
            }

            switch (bytes[1]) {
                case 0x41:
                    switch (bytes[2]) {
                        case 0x01:
                            MyLog.info("SYS_INFO/INFO_MODEL 0x41 0x01");
                            checkAndRemove(0x41, 0x01);
                            // The ID is only decoded for 8- or 12-byte replies. Otherwise
                            // DEVICE_ID keeps its earlier value and only the log line runs.
                            if (bytes.length == 12 || bytes.length == 8) {
                                // Example: bytes 3–5 = 0x01, 0x34, 0x56 give id = 0x5634 = 22068,
                                // hex "15634" padded to "015634", and DEVICE_ID_NAME "1-22068".
                                int id = (bytes[4] & 0xFF | (bytes[5] & 0xFF) << 8);
                                DEVICE_ID = Integer.toHexString((bytes[3] & 0xFF) << 16 | id);
                                DEVICE_ID_NAME = Integer.toHexString((bytes[3] & 0xFF)) + "-" + id;
                                //Vor werte auffüllen
                                StringBuilder prefix = new StringBuilder();
                                // Left-pads DEVICE_ID with zeros to six characters. A value
                                // already six or more characters long gets no padding.
                                for (int i = 0; i < (6 - DEVICE_ID.length()); i++) {
                                    prefix.append("0");
                                }
                                DEVICE_ID = prefix + DEVICE_ID;
                            }

                            //Logdatei
                            MyLog.info("DEVICE_ID:" + DEVICE_ID + " DEVICE_ID_NAME:" + DEVICE_ID_NAME);
                            break;
                        case 0x02:
                            MyLog.info("SYS_INFO/INFO_INCLINE 0x41 0x02");
                            checkAndRemove(0x41, 0x02);
                            // Reply to command_GetInfo_Incline. Byte 3 is the maximum level, byte
                            // 4 the maximum incline, byte 5 a flag byte.
                            MAX_LEVEL = ByteUtiles.byteToint(bytes[3]);
                            MAX_INCLINE = ByteUtiles.byteToint(bytes[4]);

                            //Bit 0 -> UNIT, Bit 1 -> PAUSE
                            UNIT = bytes[5] & 1;
                            // Example: flag byte 0x03 gives UNIT 1 and PAUSE 1; flag byte 0x02
                            // gives UNIT 0 and PAUSE 1.
                            PAUSE = (bytes[5] & 2) != 0 ? 1 : 0;
                            HAS_PAUSE = PAUSE == 1;     //Is a pause possible

                            //Logdatei
                            MyLog.info("MAX_LEVEL:" + MAX_LEVEL + " MAX_INCLINE:" + MAX_INCLINE + " UNIT:" + UNIT + " PAUSE:" + PAUSE);

                            // Daten an Mainactiv senden
                            deviceSettings = new DeviceSettings(mBluetooth_Connected_DeviceName, mBluetooth_Connected_DeviceAddress, MIN_LEVEL, MAX_LEVEL, MIN_INCLINE, MAX_INCLINE, 0, (byte) 1, (byte) 1, (byte) PAUSE);

                            MyLog.info("DeviceSettings: " + deviceSettings.toString());
                            // This reply, not the GATT connection, is what moves the state to
                            // CONNECTED, because callback_onConnected sets it before passing the
                            // settings on.
                            callback_onConnected(deviceSettings);
                            callback_onMessage(context.getString(R.string.message_alle_geraetedaten_erhalten));

                            break;
                        case 0x03:
                            MyLog.info("SYS_INFO/INFO_TOTAL 0x41 0x03");
                            checkAndRemove(0x41, 0x03);
                            // Assembled little-endian from indices 2 to 5 and only logged; it is
                            // not stored anywhere.
                            int maxDistance = (bytes[2] & 0xFF) + ((bytes[3] & 0xFF) << 8) + ((bytes[4] & 0xFF) << 16) + ((bytes[5] & 0xFF) << 24);

                            //Logdatei
                            MyLog.info("maxDistance: " + maxDistance);
                            break;
                        case 0x04:
                            MyLog.info("SYS_INFO/INFO_DATE 0x41 0x04");
                            checkAndRemove(0x41, 0x04);
                            if (bytes.length - 4 == 4) {
                                // Only for an 8-byte reply. The year is byte 3 plus 2000 (int
                                // addition happens before the string join), and month and day are
                                // written as tens digit then units digit, so 5 becomes "05".
                                FACTORY_DATE = bytes[3] + 2000 + "-" + (bytes[4] / 10) + (bytes[4] % 10) + "-" + (bytes[5] / 10) + (bytes[5] % 10);
                            } else {
                                FACTORY_DATE = "NO_SUPPORT";
                            }

                            //Logdatei
                            MyLog.info("FACTORY_DATE:" + FACTORY_DATE);
                            break;
                        case 0x05:
                            MyLog.info("SYS_INFO/INFO_SPEED 0x41 0x05");
                            break;
                        default:
                            break;
                    }
                    break;
                case 0x42:
                    switch (bytes[2]) {
                        case 0x01:
                            MyLog.info("SYS_STATUS/STATUS_START");
                            checkAndRemove(0x42, 0x01);
                            IS_RUNNING = true;
                            IS_STATUS_ERRO = false;
                            START_STOP = 1;
                            //Countdown vom Gerät
                            countdown = bytes[3] & 0xFF;
                            break;
                        case 0x02:
                            MyLog.info("SYS_STATUS/STATUS_RUNNING");
                            checkAndRemove(0x42, 0x02);
                            IS_RUNNING = true;
                            IS_STATUS_ERRO = false;
                            START_STOP = 1;
                            // Running, paused and stopped status frames all carry sport values at
                            // indices 3 to 11. After decoding, a sport-data request is queued so
                            // time, distance and strokes follow.
                            decodeData(bytes);
                            mListDate.add(command_SportData());
                            break;
                        case 0x03:
                            MyLog.info("SYS_STATUS/STATUS_PAUSED");
                            checkAndRemove(0x42, 0x03);
                            IS_RUNNING = false;
                            IS_STATUS_ERRO = false;
                            START_STOP = 1;
                            decodeData(bytes);
                            mListDate.add(command_SportData());
                            break;
                        case 0x04:
                            MyLog.info("SYS_STATUS/STATUS_STOP");
                            checkAndRemove(0x42, 0x04);
                            IS_RUNNING = false;
                            IS_STATUS_ERRO = false;
                            START_STOP = 0;
                            decodeData(bytes);
                            mListDate.add(command_SportData());
                            break;
                        case 0x15:
                            MyLog.info("SYS_STATUS/STATUS_ERROR");
                            checkAndRemove(0x42, 0x15);
                            IS_RUNNING = false;
                            IS_STATUS_ERRO = true;
                            START_STOP = 0;
                            // The error id is the sub-code plus 1000, so 0x15 gives 1021. Because
                            // callback_onError disconnects, the sport-data request queued next
                            // goes into a queue whose timer is already stopped.
                            callback_onError(Connector_Error.fromId(bytes[2] + 1000));
                            mListDate.add(command_SportData());
                            break;
                        // Any unlisted status sub-code, including 0x00, is treated as the idle
                        // state, and the all-data-received message is sent again each time.
                        case 0x00:
                        default:
                            MyLog.info("SYS_STATUS/STATUS_NORMAL");
                            checkAndRemove(0x42, 0x00);
                            IS_STATUS_ERRO = false;
                            IS_RUNNING = false;
                            START_STOP = 0;
                            callback_onMessage(context.getString(R.string.message_alle_geraetedaten_erhalten));
                            break;
                    }
                    break;
                case 0x43:
                    switch (bytes[2]) {
                        case 0x01:
                            MyLog.info("SYS_DATA/DATA_SPORT");
                            checkAndRemove(0x43, 0x01);
                            // Time in seconds, little-endian over bytes 3–4. sendUpdate splits it
                            // into minutes and seconds.
                            time = (bytes[3] & 0xFF) + ((bytes[4] & 0xFF) << 8);
                            //Gesetztes Bit 7 -> Distanz in 10 m Schritten
                            if ((bytes[6] & 128) == 128) {
                                bytes[6] = (byte) (bytes[6] & 127);
                                try {
                                    distance = ((bytes[5] & 0xFF) + ((bytes[6] & 0xFF) << 8)) * 10;
                                } catch (Exception e) {
                                    distance = 0;
                                }
                            } else {
                                distance = (bytes[5] & 0xFF) + ((bytes[6] & 0xFF) << 8);
                            }
                            calroies = (bytes[7] & 0xFF) + ((bytes[8] & 0xFF) << 8);
                            stroke = (bytes[9] & 0xFF) + ((bytes[10] & 0xFF) << 8);     //Anzahl der Zuege

                            break;
                        case 0x02:
                            MyLog.info("SYS_DATA/DATA_INFO");
                            checkAndRemove(0x43, 0x02);
                            // Training info reply. Byte 10 is the program kind, byte 11 a
                            // parameter count, and bytes 12–13 the target value little-endian.
                            RUN_WAY = (byte) (bytes[10] & 0xFF);
                            int INDOORRUN_PARAM = bytes[11] & 0xFF;       // TRANING_SEGMENT_NUM
                            int INDOORRUN_DATA = (bytes[12] & 0xFF) + (bytes[13] & 0xFF) * 256;
                            if (RUN_WAY == 1) {
                                INDOORRUN_MODE = 2;
                                INDOORRUN_TIME_DATA = INDOORRUN_DATA;
                            } else if (RUN_WAY == 2) {
                                INDOORRUN_MODE = 1;
                                INDOORRUN_DISTANCE_DATA = INDOORRUN_DATA;
                            } else if (RUN_WAY == 3) {
                                INDOORRUN_MODE = 3;
                                // For RUN_WAY 3 the target is divided by 10 (integer division), so
                                // 1234 becomes 123.
                                INDOORRUN_CALORIE_DATA = INDOORRUN_DATA / 10;
                            } else if (RUN_WAY == 5) {
                                INDOORRUN_MODE = 4;
                                INDOORRUN_TIME_DATA = INDOORRUN_DATA;
                                // Only for RUN_WAY 5 is the segment count stored. The other modes
                                // leave INDOORRUN_PARAM_NUM at its earlier value.
                                INDOORRUN_PARAM_NUM = INDOORRUN_PARAM;
                            } else {
                                INDOORRUN_MODE = 0;
                            }

                            break;

                        default:
                            break;
                    }
                    break;

                case 0x44:
                    switch (bytes[2]) {
                        case 0x01:
                            MyLog.info("SYS_CONTROL/CONTROL_START");
                            checkAndRemove(0x44, 0x01);
                            //Antwort vom Gerät
                            callback_onMessage(context.getString(R.string.message_start_erhalten));
                            // Acknowledgement of command_Start. The countdown byte is only logged
                            // here; the one reported to the callback comes from a 0x42 0x01
                            // status.
                            MyLog.info("Countdown vom Geraet: " + (int) bytes[3]);
                            break;
                        case 0x02:
                            MyLog.info("SYS_CONTROL/CONTROL_RUN");
                            checkAndRemove(0x44, 0x02);
                            //Antwort vom Gerät
                            START_STOP = 1;
                            IS_RUNNING = true;
                            break;
                        case 0x03:
                            MyLog.info("SYS_CONTROL/CONTROL_PAUSE");
                            checkAndRemove(0x44, 0x03);
                            callback_onMessage(context.getString(R.string.message_pause_erhalten));
                            //Antwort vom Gerät
                            START_STOP = 1;
                            IS_RUNNING = false;
                            break;
                        case 0x04:
                            MyLog.info("SYS_CONTROL/CONTROL_STOP");
                            checkAndRemove(0x44, 0x04);
                            callback_onMessage(context.getString(R.string.message_stop_erhalten));
                            //Antwort vom Gerät
                            START_STOP = 0;
                            IS_RUNNING = false;
                            break;
                        case 0x05:
                            MyLog.info("SYS_CONTROL/CONTROL_INCLINE");
                            // Acknowledges command_IncAndLevel. The level and incline lock stays
                            // set until the next status frame reaches decodeData.
                            checkAndRemove(0x44, 0x05);
                            break;
                        case 0x06:
                            MyLog.info("SYS_CONTROL/CONTROL_SPEED");
                            // No checkAndRemove here, so a queued frame with this sub-code is not
                            // marked answered by this reply alone.
                            break;
                        case 0x09:
                            MyLog.info("SYS_CONTROL/CONTROL_RUN");
                            checkAndRemove(0x44, 0x09);
                            //Antwort vom Gerät
                            START_STOP = 1;
                            IS_RUNNING = true;
                            break;
                        case 0x0a:
                            MyLog.info("SYS_CONTROL/CONTROL_USER");
                            // Acknowledges command_User, whose sub-code is 10 (0x0a).
                            checkAndRemove(0x44, 0x0a);
                            START_STOP = 0;
                            IS_RUNNING = false;
                            break;
                        case 0x0b:
                            MyLog.info("SYS_CONTROL/CONTROL_MODUS");
                            // Acknowledges command_SetMode or command_Modus, both sub-code 11
                            // (0x0b).
                            checkAndRemove(0x44, 0x0b);
                            START_STOP = 0;
                            IS_RUNNING = false;
                            break;
                        default:
                            MyLog.info("SYS_CONTROL/UNBEKANNT");
                            // With -1, any sent entry of class 0x44 is marked answered.
                            checkAndRemove(0x44, -1);
                            break;
                    }
                    break;

                case 0x53:
                    MyLog.info("BicycleState2 SYS_CONTROL");
                    // Acknowledges command_Reset_Data. Class 0x53 with -1 matches any sent 0x53
                    // entry.
                    checkAndRemove(0x53, -1);
                    //Antwort vom Gerät
                    callback_onMessage("Reset");
                    break;

                case 0x50:
                    MyLog.info("SYS_INFO V2/INFO_MODEL 0x50 0x00");
                    checkAndRemove(0x50, 0x00);
                    break;
                case 0x7f:
                    //Fehlerhaftes Datenpaket
                    callback_onError(Connector_Error.Device_Send_Error);
                    callback_onMessage("Fehlerhaftes Datenpaket an HT gesendet");
                    break;
                default:
                    break;
            }
            //Update senden
            sendUpdate();

        } catch (Exception e) {
            MyLog.error(e.getMessage());
        }
    }

    /**
     * Reads the sport values that running, paused and stopped status frames carry. The frame must
     * be at least 12 bytes long or the caller's catch takes over. Example: bytes 3–4 = 0x96, 0x00
     * give speed 150 × 10 = 1500.
     */
    private void decodeData(byte[] bytes) {
        speed = ((bytes[3] & 0xFF) + (bytes[4] & 0xFF) * 256) * 10;
        level = (bytes[5] & 0xFF);
        spm = (bytes[6] & 0xFF) + ((bytes[7] & 0xFF) << 8);
        heart = (bytes[8] & 0xFF);
        watt = (bytes[9] & 0xFF) + ((bytes[10] & 0xFF) * 256);
        incline = bytes[11] & 0xFF;

        // Releasing the lock here allows one new level or incline command per status frame.
        // Requests made while it is set are dropped, not deferred.
        sperreLevelIncline = false;

        // The only place that advances the timestamp, so the calorie sum in sendUpdate grows only
        // across status frames.
        aktuellerTimeStamp = System.currentTimeMillis();
    }

    /**
     * State 1 is running, 2 is started but not running (paused), and 0 is stopped. In state 0 the
     * counters are zeroed before reporting, while level and heart keep their last values.
     */
    private void sendUpdate() {
        int sportState = START_STOP == 1 && IS_RUNNING ? 1 : 0;
        if (START_STOP == 1 && !IS_RUNNING) {
            sportState = 2;
        } else if (START_STOP == 0 && !IS_RUNNING) {
            //Gerät sind alle Werte auf 0 Reset
            speed = 0;
            incline = 0;
            time = 0;
            distance = 0;
            calroies = 0;
            watt = 0;
            spm = 0;
            stroke = 0;
            countdown = 0;
        }

        //Berechne bisher verbrauchte Kalorien
        double diffTimeStampInSek = 0;
        // Skipped on the first update and after setResetSport, when lastTimeStamp is 0. Example:
        // speed 1500 over 0.3 s adds 15 × 0.38 × 0.3 / 60 ≈ 0.0285.
        if (lastTimeStamp != 0) {
            diffTimeStampInSek = (aktuellerTimeStamp - lastTimeStamp) / 1000f;      //diffTimeStampInSek = Sekunden seit letzter messung
            dCalories = dCalories + (((double) speed / 100) * 0.38 * diffTimeStampInSek) / 60;
        }
        double meterProSekunde = 0;
        double time500m = 0;
        // Treats speed/1000 as km/h and converts to m/s. Example: speed 18000 gives 18 × 1000/3600
        // = 5 m/s and a 500 m time of 100 s; speed 0 leaves both at 0, which avoids dividing by
        // zero.
        if (speed != 0) {
            meterProSekunde = (double) speed / 1000 * (1000.0 / 3600.0);
            time500m = (float) 500 / meterProSekunde;
        }
        MyLog.info("diffTimeStampInSek: " + diffTimeStampInSek + " speed: " + speed + " dCalories: " + dCalories +
                " meterProSekunde: " + meterProSekunde + " time500m: " + time500m);

        // Calories come from the local estimate dCalories, not the device's calroies, and watt is
        // divided by 10 before reporting.
        SportData sportData = new SportData(
                System.currentTimeMillis(),
                time / 60,
                time % 60,
                distance,
                (int) dCalories,
                watt / 10,
                heart,
                stroke,
                (float) time500m,
                incline,
                level,
                0,
                spm,
                sportState,
                SportDataTyp.Sport,
                0,
                countdown);

        // Stored even when no status frame arrived, in which case it equals aktuellerTimeStamp and
        // the next difference is 0.
        lastTimeStamp = aktuellerTimeStamp;
        if (sportState == 1) {
            countdown = 0;
        }
        if (callback == null) return;
        callback.onSportData(sportData);
    }


    /**
     * XOR over indices 1 to length−3. The frame builders call it while the checksum slot is still
     * 0, though that slot is outside the range anyway. Example: the status request 02 42 ?? 03 has
     * only index 1 in range, so the checksum is 0x42; the start request 02 44 01 ?? 03 gives 0x44
     * ^ 0x01 = 0x45.
     */
    private byte checksum(byte[] data) {
        int ergebnis = 0;
        for (int i = 1; i < (data.length - 2); i++) {
            ergebnis = ergebnis ^ data[i];
        }
        return (byte) ergebnis;
    }

    /**
     * Marks at most one queued entry as answered; UpdateSportInfo removes it on its next tick.
     * Unsent entries are never marked. Because the last branch needs only the class byte, the
     * first sent entry of that class is the one marked, whatever its sub-code.
     */
    private void checkAndRemove(int classe, int byteACK) {

        if (mListDate == null || mListDate.size() == 0) {
            return;
        }
        switch (byteACK) {
            default:
                for (int i = 0; i < mListDate.size(); i++) {
                    if (mListDate.get(i).getData()[1] == (byte) classe && mListDate.get(i).getData()[2] == (byte) byteACK && mListDate.get(i).isSended()) {
                        mListDate.get(i).setAwnsered(true);
                        return;
                    } else if (mListDate.get(i).getData()[1] == (byte) classe && byteACK == -1 && mListDate.get(i).isSended()) {
                        mListDate.get(i).setAwnsered(true);
                        return;
                    } else if (mListDate.get(i).getData()[1] == (byte) classe && mListDate.get(i).isSended()) {
                        mListDate.get(i).setAwnsered(true);
                        return;
                    }
                }
        }
    }

    /**
     * Compares the frame bytes, not object identity, so a freshly built command counts as present
     * when an identical frame is still waiting or unanswered in the queue.
     */
    private boolean contains(List<BluetoothDataModel> liste, BluetoothDataModel bluetoothDataModel) {

        if (liste == null || liste.size() == 0) {
            return false;
        }

        for (BluetoothDataModel entry : liste) {
            // bluetoothDataModel must not be null. Its data is read for every entry.
            if (Arrays.equals(entry.getData(), (bluetoothDataModel.getData()))) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns false without writing when the connection info, GATT, permission, service or write
     * characteristic is missing; each case also raises an error, which disconnects except for
     * missing permission. A false result leaves the entry unsent, so the next tick retries it and
     * counts another send.
     */
    private boolean command_sendeDataToDevice(byte[] bytes) {
        if (MyHomeFIT.DEBUG_HOMETRAINER_DATA)
            MyLog.info("Send: " + ByteUtiles.byteArraytoDecString(bytes) + " (" + ByteUtiles.byteArraytoHexString(bytes) + ")");

        if (mBluetoothInfo == null) {
            MyLog.error("mBluetoothInfo null");
            callback_onError(Connector_Error.BluetoothInfo_Null);
            return false;
        } else if (mBluetoothGatt == null) {
            MyLog.error("mBluetoothGatt null");
            callback_onError(Connector_Error.BluetoothAdapter_Null);
            return false;
        }
        if (Utils.checkAndroid12BluetoothPermission(context)) {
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
        BluetoothGattCharacteristic characteristic = service.getCharacteristic(CHARACTERISTIC_SERIAL_PORT_WRITE);
        if (characteristic == null) {
            MyLog.error("Tx charateristic not found!");
            callback_onError(Connector_Error.BluetoothGatt_Tx_Charateristic_Not_Found);
            return false;
        }
        characteristic.setValue(bytes);
        // No-response writes. The reply frame on the read characteristic is the only confirmation
        // that checkAndRemove can use.
        characteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);
        boolean result = mBluetoothGatt.writeCharacteristic(characteristic);

        if (!result) {
            MyLog.debug("Tx charateristic write TX error");
        }

        return result;
    }

    /**
     * Enables notifications locally and then writes the CCCD. It returns true even if either call
     * reports failure; the handshake only continues when onDescriptorWrite reports success.
     */
    private boolean setCharacteristicNotification() {
        MyLog.info("");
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
        BluetoothGattService service = mBluetoothGatt.getService(SERIAL_PORT);

        if (service == null) {
            MyLog.error("Service not found!");
            callback_onError(Connector_Error.BluetoothGatt_Service_Not_Found);
            return false;
        }

        BluetoothGattCharacteristic characteristic = service.getCharacteristic(CHARACTERISTIC_SERIAL_PORT_READ);
        if (characteristic == null) {
            MyLog.error("Rx charateristic not found!");
            callback_onError(Connector_Error.BluetoothGatt_Rx_Charateristic_Not_Found);
            return false;
        }

        boolean success = mBluetoothGatt.setCharacteristicNotification(characteristic, true);
        MyLog.info("setCharacteristicNotification=" + success);

        // A characteristic without the 0x2902 descriptor throws here, because the descriptor is
        // used without a null check.
        BluetoothGattDescriptor descriptor = characteristic.getDescriptor(CLIENT_CHARACTERISTIC_CONFIG);
        descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);

        success = mBluetoothGatt.writeDescriptor(descriptor);
        MyLog.info("writeDescriptor=" + success);
        return true;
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
        // Abfrage ob CHARACTERISTIC_SERIAL_PORT_READ
        if (CHARACTERISTIC_SERIAL_PORT_READ.equals(characteristic.getUuid())) {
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
        if (status == BluetoothGatt.GATT_SUCCESS) {
            // Abfrage ob CHARACTERISTIC_SERIAL_PORT_READ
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
        MyLog.info(Uuids.GATTDescriptorLogString(gatt, descriptor, status));
        // Success here is the signal that notifications are on, so queuing the first requests and
        // starting the timer happen only now.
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
        // With permission missing, the state change is ignored and only the no-permission error is
        // raised, which does not close the connection.
        if (Utils.checkAndroid12BluetoothPermission(context)) {
            MyLog.error("No Bluetooth permission");
            callback_onError(Connector_Error.Bluetooth_No_Permission);
            return;
        }
        // Aktion je nach Status
        if (newState == BluetoothProfile.STATE_CONNECTED) {
            // Clears the internal-scan flag so a later status-133 disconnect may start a new
            // search.
            internScanAktiv = false;
            MyLog.info("Connected to GATT server.");
            // The timeout is started before discovery so that a device that never finishes the
            // handshake is still caught.
            startTimeOut();
            MyLog.info("Attempting to start service discovery:" + mBluetoothGatt.discoverServices());
        } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
            // Status 0x85 (133) without an internal scan already running starts a device search
            // instead of a teardown; a second 133 during that scan takes the normal disconnect
            // path.
            if (!internScanAktiv && status == 0x85) {
                MyLog.info("Error 133 From GATT -> Start Scan");
                // Nach dem Gerät suchen
                callback_onConnectionStateChange(StateDevice.SEARCHING);
                command_SearchDevice();
            } else {
                internScanAktiv = false;
                callback_onConnectionStateChange(StateDevice.NONE);

                // With a workout marked active, the error is raised instead, and callback_onError
                // then performs the same teardown.
                if (playmode != 0) {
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
            // Discovery failure is only logged. No error is raised and the timeout started on
            // connect stays in charge.
            if (setCharacteristicNotification()) {
                MyLog.info("set CharacteristicNotification i.O.");
            }
        } else {
            MyLog.warn("onServicesDiscovered received: " + status);
        }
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
        MyLog.info("" + error.toString());
        if (error != Connector_Error.Bluetooth_No_Permission) {
            command_BT_Disconnected();
        }
        if (callback == null) return;
        callback.onError(error);
    }

    @Override
    protected void callback_onMessage(String meldung) {
        if (callback == null) return;
        callback.onMessage(meldung);
    }

    @Override
    protected void callback_onConnectionStateChange(StateDevice stateDevice) {
        MyLog.info("onConnectionStateChange = " + stateDevice.name());
        if (callback == null) return;
        callback.onConnectionStateChange(stateDevice);
    }

    @Override
    public void setSettings(Connector_Base_Helper settings) {
        // Replaces the helper that command_User and command_UserInfo read the user profile from.
        // The next queued user frame uses it.
        this.connector_base_helper = settings;
    }

    @Override
    protected void callback_onRSSI(int rssiSignal) {
        if (callback == null) return;
        callback.onRSSI(rssiSignal);
    }

    @Override
    public void setWeiterStartSport(int counter) {
    }
    /**
     * When stopped, the full start sequence is queued in order: start, user, mode, run. The check
     * below then only adds a run command when the session is already started (for example resuming
     * from pause) and no identical run frame is queued.
     */
    @Override
    public void setStartSport() {
        MyLog.info("");
        if (START_STOP == 0) {
            MyLog.info("Start mit Nullen aller Werte");
            mListDate.add(command_Start());
            mListDate.add(command_User());
            mListDate.add(command_SetMode());
            mListDate.add(command_StartRun());
        }

        MyLog.info("Run");
        if (!contains(mListDate, command_StartRun())) {
            MyLog.info("Add StartRun");
            mListDate.add(command_StartRun());
        }
    }

    @Override
    public void setPauseSport() {
        MyLog.info("");
        if (HAS_PAUSE) {
            MyLog.info("Pause");

            if (!contains(mListDate, command_Pause())) {
                MyLog.info("Add Pause");
                mListDate.add(command_Pause());
            }
        } else {
            MyLog.info("Stop");
            if (!contains(mListDate, command_Stop())) {
                MyLog.info("Add Stop");
                mListDate.add(command_Stop());
            }
        }
    }

    @Override
    public void setResetSport() {
        MyLog.info("");
        //Variablen Reset
        dCalories = 0;
        lastTimeStamp = 0;

        if (HAS_PAUSE && START_STOP == 1 && !IS_RUNNING) {
            MyLog.info("Stop");
            if (!contains(mListDate, command_Stop())) {
                MyLog.info("Add Stop");
                mListDate.add(command_Stop());
            }
        }
        if (!contains(mListDate, command_User())) {
            MyLog.info("Add User");
            mListDate.add(command_User());
        }
    }

    @Override
    public void setUseWatt(boolean useWatt) {
        MyLog.info("");
    }

    @Override
    public void setWatt(float target) {
        MyLog.info("");
    }

    /**
     * Lock for level and incline changes. It is set when a change is accepted and released by
     * decodeData on the next status frame.
     */
    private boolean sperreLevelIncline = false;

    @Override
    public void setLevel(float newLevel) {
        MyLog.info("");
        if (sperreLevelIncline) return;
        sperreLevelIncline = true;
        MyLog.info("New level:" + newLevel);

        level = (int)newLevel;
        // Both the containment check and the add build the same clamped frame. Example: with
        // MAX_LEVEL 16, a request of 20 queues level byte 16.
        if (!contains(mListDate, command_IncAndLevel(level, incline))) {
            MyLog.info("Add Level");
            mListDate.add(command_IncAndLevel(level, incline));
        }
    }

    @Override
    public void setIncline(float newIncline) {
        MyLog.info("");
        if (sperreLevelIncline) return;
        sperreLevelIncline = true;

        MyLog.info("New incline:" + newIncline);
        incline = (int) newIncline;
        if (!contains(mListDate, command_IncAndLevel(level, incline))) {
            MyLog.info("Add Incline");
            mListDate.add(command_IncAndLevel(level, incline));
        }
    }

    @Override
    public void setLevelIncline(float newLevel, float newIncline) {
        MyLog.info("");
        if (sperreLevelIncline) return;
        sperreLevelIncline = true;
        MyLog.info("New level:" + newLevel + "New incline:" + newIncline);
        level = (int) newLevel;
        incline = (int) newIncline;
        if (!contains(mListDate, command_IncAndLevel(level, incline))) {
            MyLog.info("Add Level+Incline");
            mListDate.add(command_IncAndLevel(level, incline));
        }
    }

    @Override
    public void destroy() {
        MyLog.info("");
        disconnect_BT_Device();
        command_BT_Close();
        super.onDestroy();
    }

    /**
     * The periodic task that owns sending. On each tick it drops an answered head, gives up on a
     * head sent 40 times, queues a status ping when the queue is empty, then sends the head and
     * counts the attempt.
     */
    private class UpdateSportInfo implements Runnable {
        final Connector_Rowing_FitShow_V2 outerClass;

        UpdateSportInfo(Connector_Rowing_FitShow_V2 outerClass) {
            this.outerClass = outerClass;
        }

        @Override
        public void run() {
            if (outerClass.removeUpdateSportInfo_Handler) {
                MyLog.warn("Wird aber nicht mehr ausgeführt");
                return;
            }
            MyLog.info("mListDate.size " + mListDate.size());
            boolean gesendet = false;
            //Erste Eintrag wurde gesendet
            if (mListDate.size() > 0) {
                // Only a head that was both sent and answered is removed. Answered entries further
                // back stay until they reach the head.
                if (mListDate.get(0).isSended() && mListDate.get(0).isAwnsered()) {
                    //Antwort empfangen - Eintrag entfernen
                    try {
                        MyLog.info("Awnserd mListDate.remove(0) " + ByteUtiles.byteArraytoHexString(mListDate.get(0).getData()));
                        mListDate.remove(0);
                    } catch (Exception e) {
                        MyLog.warn(e.getMessage());
                    }
                }
            }

            if (mListDate.size() > 0) {
                // The counter rises once per tick, even when the write fails. The error raised
                // after removal disconnects and stops this timer, which is why the tick returns at
                // once.
                if (mListDate.get(0).getSendCount() >= 40) {
                    //Zu oft ohne Antwort gesendet
                    MyLog.error("SendCount >= 40 mListDate.remove(0) " + ByteUtiles.byteArraytoHexString(mListDate.get(0).getData()));
                    try {
                        mListDate.remove(0);
                        callback_onError(Connector_Error.BluetoothGatt_Tx_Charateristic_Write_Error);
                        return;
                    } catch (Exception e) {
                        MyLog.warn(e.getMessage());
                    }
                } else {
                    MyLog.error("SendCount = " + mListDate.get(0).getSendCount());
                }
            }

            // An empty queue still produces traffic: a status request keeps replies, and with them
            // sendUpdate and the timeout reset, flowing while idle.
            if (mListDate.isEmpty()) {
                //Ping senden
                MyLog.info("mListDate.size leer - Add Ping");
                mListDate.add(command_GetStatus());
            }
            if (mListDate.size() > 0) {
                try {
                    mListDate.get(0).setSendCount(mListDate.get(0).getSendCount() + 1);
                    gesendet = command_sendeDataToDevice(mListDate.get(0).getData());
                    // A failed write stores false, so checkAndRemove ignores the entry until a
                    // later send succeeds.
                    mListDate.get(0).setSended(gesendet);
                    //Ping-Stimmt immer
                    checkAndRemove(0x50, 0x00);
                } catch (Exception e) {
                    MyLog.warn(e.getMessage());
                }
            }
            if (!gesendet) {
                MyLog.error("Nicht gesendet");
            } else {
                //Watchdog starten
                startTimeOut();
            }
        }
    }

    /**
     * Builds a class 0x50 frame carrying the current local date and time, with the year as an
     * offset from 2000 and the month made 1-based because Calendar.MONTH counts from 0.
     */
    private BluetoothDataModel command_SetInfo_Model_V2() {
        MyLog.info("");
        Calendar TODAY = Calendar.getInstance();
        int YEAR = TODAY.get(Calendar.YEAR) - 2000;
        int MONTH = TODAY.get(Calendar.MONTH) + 1;
        int DAY = TODAY.get(Calendar.DAY_OF_MONTH);
        int HOUR = TODAY.get(Calendar.HOUR_OF_DAY);
        int MINUTE = TODAY.get(Calendar.MINUTE);
        int SECOND = TODAY.get(Calendar.SECOND);


        byte[] alle = new byte[11];
        alle[0] = 0x02;
        alle[1] = 0x50;
        alle[2] = 0x00;
        alle[3] = (byte) YEAR;
        alle[4] = (byte) MONTH;
        alle[5] = (byte) DAY;
        alle[6] = (byte) HOUR;
        alle[7] = (byte) MINUTE;
        alle[8] = (byte) SECOND;
        alle[9] = checksum(alle);
        alle[10] = 0x03;
        MyLog.info("AddToList: " + ByteUtiles.byteArraytoHexString(alle));

        // Each field is cast to a byte, and the 11-byte layout puts the checksum at index 9 and
        // the trailer at index 10.
        return new BluetoothDataModel(alle);
    }

    /**
     * Same date-and-time layout as command_SetInfo_Model_V2 but sent as class 0x41 sub-code 0x01,
     * the code whose reply fills DEVICE_ID.
     */
    private BluetoothDataModel command_SetInfo_Model() {
        MyLog.info("");
        Calendar TODAY = Calendar.getInstance();
        int YEAR = TODAY.get(Calendar.YEAR) - 2000;
        int MONTH = TODAY.get(Calendar.MONTH) + 1;
        int DAY = TODAY.get(Calendar.DAY_OF_MONTH);
        int HOUR = TODAY.get(Calendar.HOUR_OF_DAY);
        int MINUTE = TODAY.get(Calendar.MINUTE);
        int SECOND = TODAY.get(Calendar.SECOND);


        byte[] alle = new byte[11];
        alle[0] = 0x02;
        alle[1] = 0x41;
        alle[2] = 0x01;
        alle[3] = (byte) YEAR;
        alle[4] = (byte) MONTH;
        alle[5] = (byte) DAY;
        alle[6] = (byte) HOUR;
        alle[7] = (byte) MINUTE;
        alle[8] = (byte) SECOND;
        alle[9] = checksum(alle);
        alle[10] = 0x03;
        MyLog.info("AddToList: " + ByteUtiles.byteArraytoHexString(alle));

        return new BluetoothDataModel(alle);
    }

    /**
     * Requests the date information answered by the 0x41 0x04 branch. The checksum is 0x41 ^ 0x04
     * = 0x45.
     */
    private BluetoothDataModel command_GetInfo_Date() {
        MyLog.info("");  // 41 -> Device 04 -> Entry

        byte[] alle = new byte[5];
        alle[0] = 0x02;
        alle[1] = 0x41;
        alle[2] = 0x04;
        alle[3] = checksum(alle);
        alle[4] = 0x03;
        MyLog.info("AddToList: " + ByteUtiles.byteArraytoHexString(alle));

        return new BluetoothDataModel(alle);
    }

    /**
     * Requests speed information. Its 0x41 0x05 reply is only logged and never marked answered, so
     * the entry stays at the head until the send limit is reached.
     */
    private BluetoothDataModel command_GetInfo_Speed() {
        MyLog.info("");  // 41 -> Device 05 -> Entry

        byte[] alle = new byte[5];
        alle[0] = 0x02;
        alle[1] = 0x41;
        alle[2] = 0x05;
        alle[3] = checksum(alle);
        alle[4] = 0x03;
        MyLog.info("AddToList: " + ByteUtiles.byteArraytoHexString(alle));

        return new BluetoothDataModel(alle);
    }

    /**
     * Requests maximum level, maximum incline and the unit and pause flags. The reply builds
     * DeviceSettings and completes the connection.
     */
    private BluetoothDataModel command_GetInfo_Incline() {
        MyLog.info("");
        byte[] alle = new byte[5];
        alle[0] = 0x02;
        alle[1] = 0x41;
        alle[2] = 0x02;
        alle[3] = checksum(alle);
        alle[4] = 0x03;
        MyLog.info("AddToList: " + ByteUtiles.byteArraytoHexString(alle));

        return new BluetoothDataModel(alle);
    }

    /**
     * Besides building the request, resets RUN_WAY to -1 so a stale program kind is not kept.
     */
    private BluetoothDataModel command_GetInfo_Total() {
        MyLog.info("");
        byte[] alle = new byte[5];
        alle[0] = 0x02;
        alle[1] = 65;       // 41 -> Device
        alle[2] = 0x03;     // 03 -> Entry
        alle[3] = checksum(alle);
        alle[4] = 0x03;
        RUN_WAY = -1;
        MyLog.info("AddToList: " + ByteUtiles.byteArraytoHexString(alle));
        return new BluetoothDataModel(alle);
    }

    /**
     * The only 4-byte frame: no sub-code, so its checksum is just 0x42. Any 0x42 status reply
     * marks it answered. It doubles as the idle ping.
     */
    private BluetoothDataModel command_GetStatus() {
        MyLog.info("");     // 42 -> Devices Status Output
        byte[] alle = new byte[4];
        alle[0] = 0x02;
        alle[1] = 0x42;
        alle[2] = checksum(alle);
        alle[3] = 0x03;

        return new BluetoothDataModel(alle);
    }

    /**
     * Requests time, distance, calories and strokes, which the 0x43 0x01 branch decodes. The
     * checksum is 0x43 ^ 0x01 = 0x42.
     */
    private BluetoothDataModel command_SportData() {
        MyLog.info("");     // 43 -> Devices Sport-Data Output
        byte[] alle = new byte[5];
        alle[0] = 0x02;
        alle[1] = 0x43;     //Data Sport
        alle[2] = 0x01;
        alle[3] = checksum(alle);
        alle[4] = 0x03;
        MyLog.info("AddToList: " + ByteUtiles.byteArraytoHexString(alle));

        return new BluetoothDataModel(alle);
    }
    /**
     * Mode frame, sub-code 11, with payload byte 3 set to 1 and bytes 4 to 10 zero. Its reply is
     * the 0x44 0x0b branch, which sets the stopped flags.
     */
    private BluetoothDataModel command_SetMode() {
        MyLog.info("");     // 44 -> Training mode
        byte[] alle = new byte[13];
        alle[0] = 0x02;
        alle[1] = 0x44;
        alle[2] = 11;

        alle[3] = 1;
        alle[4] = 0;
        alle[5] = 0;
        alle[6] = 0;
        alle[7] = 0;

        alle[8] = 0;
        alle[9] = 0;
        alle[10] = 0;

        alle[11] = checksum(alle);
        alle[12] = 0x03;
        MyLog.info("AddToList: " + ByteUtiles.byteArraytoHexString(alle));

        return new BluetoothDataModel(alle);
    }

    /**
     * User frame, sub-code 10. With a profile the ID stays 0; without a helper or user, fixed
     * fallback values are sent. Age is the current year minus the birth year, ignoring whether the
     * birthday has passed.
     */
    private BluetoothDataModel command_User() {
        MyLog.info("");     // 44 -> User
        int ID = 0;
        int Gewicht, Height, Age, Sex;
        if (connector_base_helper != null && connector_base_helper.getUser() != null) {
            Gewicht = (int) connector_base_helper.getUser().getWeight();
            Height = connector_base_helper.getUser().getHeight();
            // getBirthday() must not be null when a user is set, or this call throws.
            Age = LocalDateTime.now().getYear() - connector_base_helper.getUser().getBirthday().getYear();
            Sex = connector_base_helper.getUser().getSex();
        } else {
            ID = 0xcb0400;
            Gewicht = 60;
            Height = 80;
            Age = 46;
            Sex = 0;
        }

        byte[] alle = new byte[13];

        alle[0] = 0x02;
        alle[1] = (byte) 0x44;
        alle[2] = 10;

        //ID little endian
        alle[3] = (byte) (ID & 0xFF & 0xFF);
        alle[4] = (byte) ((ID & 0xFF00) >> 8 & 0xFF);
        alle[5] = (byte) ((ID & 0xFF0000) >> 16 & 0xFF);
        alle[6] = (byte) ((ID & 0xFF000000) >> 24 & 0xFF);

        // Each value is cast to one byte, so only its low 8 bits are sent. Example: a weight of
        // 130 becomes 0x82.
        alle[7] = (byte) Gewicht;
        alle[8] = (byte) Height;
        alle[9] = (byte) Age;
        alle[10] = (byte) Sex;

        alle[11] = checksum(alle);
        alle[12] = 0x03;
        MyLog.info("AddToList: " + ByteUtiles.byteArraytoHexString(alle));

        return new BluetoothDataModel(alle);
    }


    /**
     * Same layout as command_User but with sub-code 0x01. The user uid is narrowed to int, keeping
     * its low 32 bits, and the raw bytes are returned instead of a queue entry.
     */
    private byte[] command_UserInfo() {
        MyLog.info("");
        int ID = 0;
        int Gewicht, Height, Age, Sex;
        if (connector_base_helper != null && connector_base_helper.getUser() != null) {
            ID = Long.valueOf(connector_base_helper.getUser().getUid()).intValue();
            Gewicht = (int) connector_base_helper.getUser().getWeight();
            Height = connector_base_helper.getUser().getHeight();
            Age = LocalDateTime.now().getYear() - connector_base_helper.getUser().getBirthday().getYear();
            Sex = connector_base_helper.getUser().getSex();
        } else {
            ID = 0xcb0400;
            Gewicht = 60;
            Height = 80;
            Age = 46;
            Sex = 0;
        }

        byte[] alle = new byte[13];
        alle[0] = 0x02;
        alle[1] = 0x44;
        alle[2] = 0x01;
        //ID little endian
        alle[3] = (byte) (ID & 0xFF & 0xFF);
        alle[4] = (byte) ((ID & 0xFF00) >> 8 & 0xFF);
        alle[5] = (byte) ((ID & 0xFF0000) >> 16 & 0xFF);
        alle[6] = (byte) ((ID & 0xFF000000) >> 24 & 0xFF);
        alle[7] = (byte) Gewicht;
        alle[8] = (byte) Height;
        alle[9] = (byte) Age;
        alle[10] = (byte) Sex;
        alle[11] = checksum(alle);
        alle[12] = 0x03;
        MyLog.info("AddToList: " + ByteUtiles.byteArraytoHexString(alle));

        return alle;
    }

    /**
     * A 5-byte frame with sub-code 11 and no payload, unlike the 13-byte command_SetMode, although
     * replies to both reach the same 0x44 0x0b branch.
     */
    private BluetoothDataModel command_Modus() {
        MyLog.info("");
        byte[] alle = new byte[5];
        alle[0] = 0x02;
        alle[1] = 0x44;
        alle[2] = 0x0b;
        alle[3] = checksum(alle);
        alle[4] = 0x03;
        MyLog.info("AddToList: " + ByteUtiles.byteArraytoHexString(alle));

        return new BluetoothDataModel(alle);
    }

    /**
     * Class 0x53 frame. Its reply sends the "Reset" message and is matched with -1 in
     * checkAndRemove.
     */
    private BluetoothDataModel command_Reset_Data() {
        MyLog.info("");
        byte[] alle = new byte[5];
        alle[0] = 0x02;
        alle[1] = 0x53;
        alle[2] = 0x01;

        alle[3] = checksum(alle);
        alle[4] = 0x03;
        MyLog.info("AddToList: " + ByteUtiles.byteArraytoHexString(alle));

        return new BluetoothDataModel(alle);
    }

    /**
     * The first step of the start sequence queued by setStartSport. The checksum is 0x45.
     */
    private BluetoothDataModel command_Start() {
        MyLog.info("");
        byte[] alle = new byte[5];
        alle[0] = 0x02;
        alle[1] = 0x44;
        alle[2] = 0x01;
        alle[3] = checksum(alle);
        alle[4] = 0x03;
        MyLog.info("AddToList: " + ByteUtiles.byteArraytoHexString(alle));

        return new BluetoothDataModel(alle);
    }

    /**
     * Acknowledged by the 0x44 0x04 branch, which sets START_STOP 0 so sendUpdate zeroes the
     * counters.
     */
    private BluetoothDataModel command_Stop() {
        MyLog.info("");
        byte[] alle = new byte[5];
        alle[0] = 0x02;
        alle[1] = 0x44;
        alle[2] = 0x04;
        alle[3] = checksum(alle);
        alle[4] = 0x03;
        MyLog.info("AddToList: " + ByteUtiles.byteArraytoHexString(alle));

        return new BluetoothDataModel(alle);
    }

    /**
     * Acknowledged by the 0x44 0x03 branch, which leaves START_STOP at 1 so the reported state
     * becomes 2.
     */
    private BluetoothDataModel command_Pause() {
        MyLog.info("");
        byte[] alle = new byte[5];
        alle[0] = 0x02;
        alle[1] = 0x44;
        alle[2] = 0x03;
        alle[3] = checksum(alle);
        alle[4] = 0x03;
        MyLog.info("AddToList: " + ByteUtiles.byteArraytoHexString(alle));

        return new BluetoothDataModel(alle);
    }


    /**
     * Acknowledged by either the 0x44 0x02 or the 0x44 0x09 branch, both of which set the running
     * flags.
     */
    private BluetoothDataModel command_StartRun() {
        MyLog.info("");
        byte[] alle = new byte[5];
        alle[0] = 0x02;
        alle[1] = 0x44;
        alle[2] = 0x02;
        alle[3] = checksum(alle);
        alle[4] = 0x03;
        MyLog.info("AddToList: " + ByteUtiles.byteArraytoHexString(alle));

        return new BluetoothDataModel(alle);
    }

    /**
     * Clamps both values to the limits read from the device before building the frame, so
     * out-of-range requests are sent at the nearest limit. The clamped values are not written back
     * to the level and incline fields.
     */
    private BluetoothDataModel command_IncAndLevel(int level, int incline) {
        MyLog.info("");
        if (level < MIN_LEVEL) {
            MyLog.info("level < MIN_LEVEL: " + level);
            level = MIN_LEVEL;
        }
        if (level > MAX_LEVEL) {
            MyLog.info("level > MAX_LEVEL: " + level);
            level = MAX_LEVEL;
        }
        if (incline < MIN_INCLINE) {
            MyLog.info("incLine < MIN_INCLINE: " + incline);
            incline = MIN_INCLINE;
        }
        if (incline > MAX_INCLINE) {
            MyLog.info("incLine > MAX_INCLINE: " + incline);
            incline = MAX_INCLINE;
        }
        byte[] alle = new byte[7];
        alle[0] = 0x02;
        alle[1] = 0x44;
        alle[2] = 0x05;
        alle[3] = (byte) level;
        alle[4] = (byte) incline;
        alle[5] = checksum(alle);
        alle[6] = 0x03;
        MyLog.info("AddToList: " + ByteUtiles.byteArraytoHexString(alle));
        return new BluetoothDataModel(alle);
    }

    /**
     * The flag must be cleared before the new executor starts, or every tick would return early.
     * Any old executor is shut down first so only one timer sends.
     */
    private void startSportDataRefresh() {
        MyLog.info("");
        removeUpdateSportInfo_Handler = false;
        if (mUpdateSportInfoExecutor != null) {
            mUpdateSportInfoExecutor.shutdown();
        }
        mUpdateSportInfoExecutor = Executors.newSingleThreadScheduledExecutor();
        // Fixed rate with a 300 ms delay and period. Ticks never overlap because a single-thread
        // executor runs them.
        mUpdateSportInfoExecutor.scheduleAtFixedRate(mUpdateSportInfo_Runnable, updateSportInfoTime, updateSportInfoTime, TimeUnit.MILLISECONDS);
    }

    /**
     * Sets the flag before shutting down so that a tick already running or still pending finds it
     * and does nothing.
     */
    private void clearConnectCallbacks() {
        MyLog.info("");
        removeUpdateSportInfo_Handler = true;
        if (mUpdateSportInfoExecutor != null) {
            mUpdateSportInfoExecutor.shutdown();
        }
    }
}
