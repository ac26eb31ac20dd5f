/*
 * Talks to an exercise bike over a Bluetooth LE serial service, where each frame starts with 2,
 * ends with 3 and carries a command byte, usually a sub command, a payload and an XOR checksum.
 * After the GATT connect, service discovery and notification setup, outgoing frames are queued in
 * mListDate, and a 300 ms loop sends only the head of that queue, resending it until it is marked
 * answered or ten attempts pass. Replies arrive on the notify characteristic and go to
 * command_BT_ReadURAT, which updates shared workout fields and state flags and queues follow-up
 * requests. Once the device reports its level and incline limits, a second loop turns those fields
 * into SportData for the app callback every 500 ms. The public setters only append frames, so
 * their effect waits behind every frame queued before them.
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

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.joda.time.LocalDateTime;

/**
 * Protocol state lives in plain fields shared by the GATT callbacks and two executor threads;
 * mBluetoothGatt, context, callback and the timeout helpers come from Connector_Base.
 */
public class Connector_Bike_FitShow extends Connector_Base {

    // region DEVICE SPEZIFISCHE Konstanten
    // 2902 Desc Client Characteristic Configuration Desc.
    private final UUID CLIENT_CHARACTERISTIC_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    private final UUID SERIAL_PORT = UUID.fromString("0000fff0-0000-1000-8000-00805f9b34fb"); //Service
    /**
     * Outgoing frames are written here with write-without-response, so success only means the
     * local write was accepted.
     */
    private final UUID CHARACTERISTIC_SERIAL_PORT_WRITE = UUID.fromString("0000fff2-0000-1000-8000-00805f9b34fb");
    /**
     * Replies arrive here as notifications or reads; setCharacteristicNotification subscribes to
     * it through the 2902 descriptor.
     */
    private final UUID CHARACTERISTIC_SERIAL_PORT_READ = UUID.fromString("0000fff1-0000-1000-8000-00805f9b34fb");
    // endregion

    // region DEVICE SPEZFISCHE Variablen DATA
    private byte RUN_WAY;
    /**
     * Bit 0 of the flags byte in the INFO_INCLINE reply; it is stored and logged only.
     */
    private int UNIT;
    private boolean IS_STATUS_ERRO;
    /**
     * Together with START_STOP this picks playmode in sendUpdate: started and running gives 1,
     * started and not running gives 2, stopped and not running clears every counter.
     */
    private boolean IS_RUNNING;
    /**
     * 1 means a workout is started, running or paused; 0 means stopped. Set from status replies
     * and control acknowledgements.
     */
    private int START_STOP;
    /**
     * Recomputed on each sendUpdate; the disconnect handler reads it to decide whether a lost
     * connection happened mid-workout.
     */
    private int playmode;
    /**
     * Raw little-endian value from the status frame; sendUpdate divides it by 100 for km/h, so
     * 1250 becomes 12.5.
     */
    private int speed;
    private int level;
    private int incline;
    /**
     * Elapsed seconds from DATA_SPORT; sendUpdate splits it into minutes and seconds.
     */
    private int time;
    private int distance;   //Distance
    private int calroies;
    private int steps;
    private int rpm;  //Cadence
    private int heart;
    private int watt;

    /**
     * Stays 0 until the INFO_INCLINE reply, so any command_IncAndLevel built before then clamps
     * level to 0.
     */
    private int MAX_LEVEL;
    private int MIN_LEVEL = 0;
    private int MAX_INCLINE;
    private int MIN_INCLINE = 0;
    /**
     * 1 when bit 1 of the INFO_INCLINE flags byte is set; HAS_PAUSE mirrors it and decides whether
     * pausing sends Pause or Stop.
     */
    private int PAUSE;
    private boolean HAS_PAUSE;

    /**
     * Countdown from STATUS_START; sendUpdate reports it once and then zeroes it.
     */
    private int countdown;
    private String FACTORY_DATE;
    private String DEVICE_ID;
    private String DEVICE_ID_NAME;

    /**
     * Set only from the DATA_INFO reply, which maps the device's program type and target value.
     */
    private int INDOORRUN_MODE;
    private int INDOORRUN_TIME_DATA;
    private int INDOORRUN_DISTANCE_DATA;
    private int INDOORRUN_PARAM_NUM;
    private int INDOORRUN_CALORIE_DATA;

// endregion

    // region DEVICE SPEZFISCHE Variablen CONTROL
    private boolean finishedSetup;
    /**
     * Becomes true on any status ('B') frame; while false, the queue loop marks sent status
     * requests answered without waiting for a reply.
     */
    private boolean dataActive;
    /**
     * 0 means no earlier sample, so the first running update adds no distance.
     */
    private long lastTimeStamp;
    /**
     * Metres shown to the app: the computed sum when a wheel size override is set, otherwise the
     * device's own distance.
     */
    private int distance_Calc;
    private float speed_Calc;
    private ScheduledExecutorService mUpdateSportInfoExecutor;
    /**
     * Period in milliseconds of the queue loop; at ten attempts per frame a head frame is given up
     * after about 3 seconds.
     */
    final long updateSportInfoTime = 300;
    private final Runnable mUpdateSportInfo_Runnable = new UpdateSportInfo(this);
    /**
     * Checked at the start of each run so a task that still starts after shutdown returns without
     * work.
     */
    private boolean removeUpdateSportInfo_Handler = false;
    private ScheduledExecutorService mSendDataLoopExecutor;
    private final Runnable mSendDataLoop_Runnable = new SendDataLoop(this);
    private boolean removeSendDataLoop_Handler = false;
    /**
     * Daemon timer that ends a weiterstart after timeOutRestart even if sendUpdate never sees the
     * end condition.
     */
    private Timer mTimeoutRestart;
    /**
     * Built when the INFO_INCLINE reply arrives and cleared on close, so it is null until setup
     * completes.
     */
    private DeviceSettings deviceSettings = null;
    /**
     * FIFO of outgoing frames; only index 0 is sent, and it leaves the list once marked sent and
     * answered or after ten attempts. Compound steps use synchronized blocks on the list itself.
     */
    private final List<BluetoothDataModel> mListDate = Collections.synchronizedList(new ArrayList<>());
    /**
     * Set when a level or incline change is queued and cleared by decodeData, so at most one
     * change is queued per status frame and calls in between are dropped.
     */
    private boolean sperreLevelIncline = false;
    /**
     * Level and incline captured at weiterstart so they can be restored after the device is reset.
     */
    private int saveLevel = 0;
    private int saveIncline = 0;
    /**
     * Accumulated distance in kilometres for the wheel size path; multiplied by 1000 to give
     * distance_Calc in metres.
     */
    private double distanceSum_Calc = 0.0;
    /**
     * Speed computed from cadence and wheel circumference, used only when a wheel size override is
     * set.
     */
    private double dSpeedInKMH = 0.0;

    //endregion

    //region Constructor
    public Connector_Bike_FitShow(Context context,
                                  Connector_Base_Helper connector_base_helper,
                                  Connector_Interface iConnector_interface) {
        super(context, connector_base_helper, iConnector_interface);
    }
    //endregion

    //region ON CONNECT
    // Nach erfolgreichem Connect (Verbindung Phasen)
    private void command_BT_Connected() {
        // Runs once the notification descriptor is written; it queues the clock frame, a status
        // request and the limits request, in that order, and starts the queue loop.
        MyLog.info("");
        callback_onConnectionStateChange(StateDevice.PROTOCOL_CONNECTING);
        callback_onMessage(context.getString(R.string.message_verbunden_sende_userdaten));
        callback_onMessage(context.getString(R.string.message_fordere_geraeteinfos_an));
        {
            // The INFO_INCLINE reply to the third frame is what finishes setup and starts
            // sendUpdate.
            mListDate.add(command_SetInfo_Model_V2());
            mListDate.add(command_GetStatus());
            mListDate.add(command_GetInfo_Incline());
            finishedSetup = false;
        }

        {
            // zyklisches Datenabholen starten
            // Status, Sportdata, KeepAlive
            dataActive = false;
            // Only the queue pump starts here; sendUpdate waits until the limits reply sets
            // finishedSetup.
            startSportDataRefresh();
        }
    }
    //endregion

    //region DEVICE SPEZFISCHE BT CALL
    private void command_BT_Disconnected() {
        // Clears the run flags so the next sendUpdate would treat the device as stopped, then
        // reports the disconnect and closes the GATT.
        MyLog.info("");
        START_STOP = 0;
        IS_RUNNING = false;
        resetTimeOut();
        callback_onRSSI(0);
        callback_onDisconnected();
        callback_onMessage(context.getString(R.string.message_verbindung_getrennt));
        disconnect_BT_Device();
        command_BT_Close();
    }

    private void command_BT_Close() {
        // Stops both loops and the weiterstart timer before the permission check, so they are
        // halted even when the GATT itself is left open for lack of permission.
        MyLog.info("");
        clearConnectCallbacks();
        resetTimeOutRestart();
        // Without Bluetooth permission it returns here, so mBluetoothGatt and the device fields
        // keep their values.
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
            mBluetoothGatt = null;
        }
        // Cleared so the next connection starts without old device info; deviceSettings stays null
        // until the next INFO_INCLINE reply.
        mBluetooth_Connected_DeviceAddress = null;
        mBluetooth_Connected_DeviceName = null;
        mBluetoothInfo = null;
        deviceSettings = null;

        callback_onRSSI(0);
        callback_onConnectionStateChange(StateDevice.NONE);
    }

    //endregion

    //region DEVICE SPEZIFISCHE DECODE
    private void command_BT_ReadURAT(final byte[] byArr) {
        // Decodes one incoming frame: byte 1 is the command, byte 2 usually the sub command, and
        // the payload follows. Each handled reply calls checkAndRemove so the matching queued
        // request can leave the queue. Any exception, such as a frame too short for the indices
        // read, is caught and logged, and fields set before the failing index keep their new
        // values.
        resetTimeOut();
        try {
            int l = byArr.length;
            if (byArr[0] != 2
                    || byArr[l - 1] != 3) {
                MyLog.error("Falsches Telegramm erkannt");
            }
            // XOR ueber alle Bytes zwischen Start und Checksumme
            byte checksum = 0;
            // XOR covers bytes 1 to length-3; for the frame 2, 67, 1, cs, 3 the loop visits 67 and
            // 1, giving 66.
            for (int i = 1; i < l - 2; i++) {
                checksum ^= byArr[i];
            }
            if (checksum != byArr[l - 2])
                MyLog.error("Checksumme ist falsch");

            // Command 80 is checked before the switch; it acknowledges the clock frame sent by
            // command_SetInfo_Model_V2.
            if (byArr[1] == 80/*GYMTEK*/) {
                MyLog.info("SYS_INFO V2/INFO_MODEL 0x50 0x00");
                checkAndRemove(80, 0);
                return;
            }
            switch (byArr[1]) {
                // SYS_INFO 1.Byte Hex (Ascii)
                case 65:/*'A'*/
                    switch (byArr[2]) {
                        //SYS_INFO 2.Byte Hex (Ascii)
                        case 1: //0x01
                            MyLog.info("SYS_INFO/INFO_MODEL 0x41 0x01");
                            checkAndRemove(65, 1);
                            // The ID is parsed only from 8- or 12-byte frames; other lengths keep
                            // the previous DEVICE_ID.
                            if (byArr.length == 12 || byArr.length == 8) {
                                int order_3 = (byArr[3] & 255);
                                int order_4 = (byArr[4] & 255);
                                int order_5 = (byArr[5] & 255);
                                // Example: bytes 3, 4, 5 = 0x01, 0x34, 0x12 give 0x011234, so
                                // DEVICE_ID is "11234" before padding and DEVICE_ID_NAME is
                                // "1-4660", mixing hex and decimal.
                                DEVICE_ID = Integer.toHexString((order_5 << 8) + order_4 + (order_3 << 16));
                                DEVICE_ID_NAME = Integer.toHexString(order_3) + "-" + ((order_5 << 8) + order_4);
                                StringBuilder sb = new StringBuilder();
                                // Left-pads with zeros to six hex digits, turning "11234" into
                                // "011234".
                                for (int i = 0; i < 6 - DEVICE_ID.length(); i++) {
                                    sb.append("0");
                                }
                                DEVICE_ID = sb + DEVICE_ID;
                            }
                            MyLog.info("DEVICE_ID:" + DEVICE_ID + " DEVICE_ID_NAME:" + DEVICE_ID_NAME);
                            break;
                        case 2: //0x02
                            MyLog.info("SYS_INFO/INFO_INCLINE 0x41 0x02");
                            checkAndRemove(65, 2);
                            MAX_LEVEL = ByteUtiles.byteToint(byArr[3]);
                            MAX_INCLINE = ByteUtiles.byteToint(byArr[4]);
                            //[5]Flags
                            //Bit to int
                            UNIT = byArr[5] & 1;
                            // Example: flags byte 0x03 gives UNIT 1 and PAUSE 1; 0x01 gives PAUSE
                            // 0, so setPauseSport sends Stop instead of Pause.
                            PAUSE = (byArr[5] & 2) != 0 ? 1 : 0;
                            HAS_PAUSE = PAUSE == 1;
                            // When the hometrainer is set to use the database level, its maximum
                            // replaces the device's value for both clamping and DeviceSettings.
                            if (connector_base_helper != null && connector_base_helper.getHometrainer() != null && connector_base_helper.getHometrainer().isUseDatabaseLevel()) {
                                MAX_LEVEL = (int) connector_base_helper.getHometrainer().getMaxLevel();
                            }
                            MyLog.info("MAX_LEVEL:" + MAX_LEVEL
                                    + " MAX_INCLINE:" + MAX_INCLINE
                                    + " UNIT:" + UNIT
                                    + " PAUSE:" + PAUSE);
                            // Uses the connected name and address held at this moment, so the
                            // reply must come before command_BT_Close clears them.
                            deviceSettings = new DeviceSettings(this.mBluetooth_Connected_DeviceName, this.mBluetooth_Connected_DeviceAddress,
                                    MIN_LEVEL, MAX_LEVEL,
                                    MIN_INCLINE, MAX_INCLINE,
                                    2000,
                                    (byte) 1, (byte) 1, (byte) PAUSE);
                            MyLog.info("DeviceSettings: " + deviceSettings);
                            // Setup ends here: sendUpdate starts reporting every 500 ms, and
                            // dataActive is reset so status requests are treated as
                            // unanswered-but-done until the next 'B' frame.
                            finishedSetup = true;
                            dataActive = false;
                            startSendDataLoop();
                            callback_onConnected(deviceSettings);
                            callback_onMessage(context.getString(R.string.message_alle_geraetedaten_erhalten));
                            break;

                        case 3: //0x03
                            MyLog.info("SYS_INFO/INFO_TOTAL 0x41 0x03");
                            checkAndRemove(65, 3);
                            // 4 byte Total Distance (m)
                            int totalDis = ((byArr[5] & 255) << 24) + ((byArr[4] & 255) << 16) + ((byArr[3] & 255) << 8) + (byArr[2] & 255);
                            // The total distance is only logged and not stored.
                            MyLog.info("maxDistance: " + totalDis);
                            break;

                        case 4: //0x04
                            MyLog.info("SYS_INFO/INFO_DATE 0x41 0x04");
                            checkAndRemove(65, 4);
                            // Only an 8-byte frame carries a date; a byte value of 7 is written as
                            // "0" then "7", giving two digits.
                            if (byArr.length - 4 == 4) {
                                FACTORY_DATE =
                                        "" + (2000 + byArr[3])
                                                + "-" + (byArr[4] / 10) + (byArr[4] % 10)
                                                + "-" + (byArr[5] / 10) + (byArr[5] % 10);
                            } else {
                                FACTORY_DATE = "NO_SUPPORT";
                            }
                            MyLog.info("FACTORY_DATE:" + FACTORY_DATE);
                            break;

                        case 5: //0x05
                            MyLog.info("SYS_INFO/INFO_SPEED 0x41 0x05");
                            break;

                        default:
                            break;
                    }
                    break;
                case 66: /*'B'*/
                    // SYS_STATUS
                    dataActive = true;
                    // Every 'B' frame sets dataActive first, whatever its sub command; byte 2
                    // carries the device state.
                    switch (byArr[2]) {
                        case 1: //0x01
                            MyLog.info("SYS_STATUS/STATUS_START");
                            checkAndRemove(66, 1);
                            IS_RUNNING = true;
                            IS_STATUS_ERRO = false;
                            START_STOP = 1;
                            // STATUS_START also sets running, so the next sendUpdate reports this
                            // countdown once and then clears it.
                            countdown = byArr[3] & 0xFF;
                            break;
                        case 2: //0x02
                            MyLog.info("SYS_STATUS/STATUS_RUNNING");
                            checkAndRemove(66, 2);
                            IS_RUNNING = true;
                            IS_STATUS_ERRO = false;
                            START_STOP = 1;
                            // Each running, paused or stop status queues one DATA_SPORT request,
                            // so time, distance, calories and steps refresh at the rate status
                            // frames arrive.
                            decodeData(byArr);
                            mListDate.add(command_SportData());
                            break;
                        case 3: //0x03
                            MyLog.info("SYS_STATUS/STATUS_PAUSED");
                            checkAndRemove(66, 3);
                            IS_RUNNING = false;
                            IS_STATUS_ERRO = false;
                            START_STOP = 1;
                            decodeData(byArr);
                            mListDate.add(command_SportData());
                            break;
                        case 4: //0x04
                            MyLog.info("SYS_STATUS/STATUS_STOP");
                            checkAndRemove(66, 4);
                            IS_RUNNING = false;
                            IS_STATUS_ERRO = false;
                            START_STOP = 0;
                            decodeData(byArr);
                            mListDate.add(command_SportData());
                            break;
                        case 21: //0x15
                            MyLog.info("SYS_STATUS/STATUS_ERROR");
                            checkAndRemove(66, 21);
                            IS_RUNNING = false;
                            IS_STATUS_ERRO = true;
                            START_STOP = 0;
                            // Example: sub command 21 maps to error id 1021. callback_onError also
                            // disconnects, so the SportData request queued next may never be sent.
                            callback_onError(Connector_Error.fromId(byArr[2] + 1000));
                            mListDate.add(command_SportData());
                            break;
                        case 0: //0x00
                        // Any unknown status byte is treated as the idle state and acknowledges
                        // the status request with sub command 0.
                        default:
                            MyLog.info("SYS_STATUS/STATUS_NORMAL");
                            checkAndRemove(66, 0);
                            IS_STATUS_ERRO = false;
                            IS_RUNNING = false;
                            START_STOP = 0;
                            callback_onMessage(context.getString(R.string.message_alle_geraetedaten_erhalten));
                            break;
                    }
                    break;
                case 67: /*'C'*/
                    // SYS_DATA
                    switch (byArr[2]) {
                        case 1: //0x01
                            MyLog.info("SYS_DATA/DATA_SPORT");
                            checkAndRemove(67, 1);
                            // Little-endian seconds: bytes 0x2C, 0x01 give 300 s, shown as 5
                            // minutes 0 seconds.
                            time = ((byArr[3] & 0xFF) + ((byArr[4] & 0xFF) << 8));
                            boolean distance_Largeunit = false;
                            // Grosseinheiten-Flag in Bit 7
                            if ((byArr[6] & 0x80) == 0x80 && connector_base_helper.getHometrainer().getHasDistanceDivider() > -1) {
                                // Bit 7 of the high distance byte flags a tenfold unit; it is
                                // honoured only when the hometrainer's divider setting is above
                                // -1, and it is cleared in the received array before the value is
                                // built.
                                distance_Largeunit = true;
                                byArr[6] &= 0x7F;
                            }
                            // Example: bytes 5 and 6 = 0x2C, 0x81 with the flag honoured give (44
                            // + 256) * 10 = 3000.
                            if (distance_Largeunit) {
                                try {
                                    distance = ((byArr[5] & 0xFF) + ((byArr[6] & 0xFF) << 8)) * 10;
                                } catch (Exception ignored) {
                                    distance = 0;
                                }
                            } else {
                                distance = ((byArr[5] & 0xFF) + ((byArr[6] & 0xFF) << 8));
                            }
                            // Calories come in tenths; sendUpdate divides by 10.
                            calroies = (byArr[7] & 0xFF) + ((byArr[8] & 0xFF) << 8);
                            steps = (byArr[9] & 0xFF) + ((byArr[10] & 0xFF) << 8);
                            break;
                        case 2: //0x02 Daten Info senden
                            MyLog.info("SYS_DATA/DATA_INFO");
                            checkAndRemove(67, 2);
                            // The program type is byte 10; i_First is the little-endian target in
                            // bytes 12 and 13, and i_Second is the parameter in byte 11.
                            RUN_WAY = byArr[10];
                            int i_Second = byArr[11] & 0xFF;
                            int i_First = (byArr[12] & 0xFF) + ((byArr[13] & 0xFF) * 256);

                            // Device types 1, 2, 3 and 5 map to INDOORRUN_MODE 2, 1, 3 and 4;
                            // anything else gives 0. In calorie mode a target of 1500 is stored as
                            // 150.
                            if (RUN_WAY == 1) { // 时间模式
                                INDOORRUN_MODE = 2;
                                INDOORRUN_TIME_DATA = i_First;
                            } else if (RUN_WAY == 2) { // 距离模式
                                INDOORRUN_MODE = 1;
                                INDOORRUN_DISTANCE_DATA = i_First;
                            } else if (RUN_WAY == 3) { // 卡路里模式
                                INDOORRUN_MODE = 3;
                                INDOORRUN_CALORIE_DATA = i_First / 10;
                            } else if (RUN_WAY == 5) { // 间歇模式
                                INDOORRUN_MODE = 4;
                                INDOORRUN_TIME_DATA = i_First;
                                INDOORRUN_PARAM_NUM = i_Second;
                            } else {
                                INDOORRUN_MODE = 0;
                            }
                            break;
                    }
                    break;
                case 68: /*'D'*/
                    // SYS_CONTROL
                    switch (byArr[2]) {
                        // Control replies acknowledge the matching queued D command and set the
                        // run flags to the state that command asked for.
                        case 1: //0x01
                            MyLog.info("SYS_CONTROL/CONTROL_START");
                            checkAndRemove(68, 1);
                            callback_onMessage(context.getString(R.string.message_start_erhalten));
                            MyLog.info("Countdown vom Geraet: " + byArr[3]);
                            break;
                        case 2: //0x02
                            MyLog.info("SYS_CONTROL/CONTROL_RUN");
                            checkAndRemove(68, 2);
                            START_STOP = 1;
                            IS_RUNNING = true;
                            break;
                        case 3: //0x03
                            MyLog.info("SYS_CONTROL/CONTROL_PAUSE");
                            checkAndRemove(68, 3);
                            callback_onMessage(context.getString(R.string.message_pause_erhalten));
                            START_STOP = 1;
                            IS_RUNNING = false;
                            break;
                        case 4: //0x04
                            MyLog.info("SYS_CONTROL/CONTROL_STOP");
                            checkAndRemove(68, 4);
                            callback_onMessage(context.getString(R.string.message_stop_erhalten));
                            START_STOP = 0;
                            IS_RUNNING = false;
                            break;

                        case 5: //0x05
                            // 坡度设置
                            MyLog.info("SYS_CONTROL/CONTROL_INCLINE");
                            checkAndRemove(68, 5);
                            break;

                        case 6: //0x06
                            // 速度设置
                            MyLog.info("SYS_CONTROL/CONTROL_SPEED");
                            break;

                        case 9: //0x09
                            MyLog.info("SYS_CONTROL/CONTROL_RUN");
                            checkAndRemove(68, 9);
                            START_STOP = 1;
                            IS_RUNNING = true;
                            break;

                        // The user frame acts as a reset, so its acknowledgement leaves the device
                        // stopped.
                        case 10: //0x0A
                            MyLog.info("SYS_CONTROL/CONTROL_USER");
                            checkAndRemove(68, 10);
                            START_STOP = 0;
                            IS_RUNNING = false;
                            break;

                        case 11: //0x0B
                            // 运动模式设置
                            MyLog.info("SYS_CONTROL/CONTROL_MODUS");
                            checkAndRemove(68, 11);
                            START_STOP = 0;
                            IS_RUNNING = false;
                            break;
                        // An unknown control sub command still acknowledges the first sent D frame
                        // in the queue.
                        default:
                            MyLog.info("SYS_CONTROL/UNBEKANNT");
                            checkAndRemove(68, -1);
                    }
                    break;
                // Acknowledges the reset frame from command_Reset_Data.
                case 83:
                    MyLog.info("BicycleState2 SYS_CONTROL");
                    checkAndRemove(83, -1);
                    callback_onMessage("Reset");
                    break;
                // The device reports a malformed frame; the error callback then disconnects.
                case 127:
                    callback_onError(Connector_Error.Device_Send_Error);
                    callback_onMessage("Fehlerhaftes Datenpaket an HT gesendet");
                    break;
                default:
                    break;
            }
        } catch (final Exception e) {
            MyLog.error( e.getMessage());
        }
    }

    /**
     * Reads the status payload: speed bytes 3 and 4 and cadence bytes 6 and 7 low byte first,
     * level byte 5, pulse byte 8, power bytes 9 and 10, incline byte 11. Running, paused and stop
     * frames all pass through here, so a fresh status also releases the level and incline lock.
     */
    private void decodeData(byte[] byArr) {
        speed = (byArr[3] & 0xFF) + (byArr[4] & 0xFF) * 256; //SPEED: byArr[3] & byArr[4]
        level = (byArr[5] & 0xFF); //LEVEL: byArr[5]
        rpm = (byArr[6] & 0xFF) + (byArr[7] & 0xFF) * 256; //RPM: byArr[6] & byArr[7]
        heart = (byArr[8] & 0xFF); // HART: byArr[8]
        watt = (byArr[9] & 0xFF) + (byArr[10] & 0xFF) * 256; //WATT: byArr[9] & byArr[10]
        incline = (byArr[11] & 0xFF); //INCLINE: byArr[11]
        // Freigabe setzen
        sperreLevelIncline = false;
    }
//endregion

    //region DEVICE SPEZFISCHE SENDE

    private void sendUpdate() {
        // Builds one SportData snapshot from the shared fields every 500 ms. The countdown is
        // captured before the state branches, which may clear it, so a countdown from STATUS_START
        // reaches the app exactly once.
        int reportedCountdown = countdown;
        playmode = 0;
        long actTimeStamp = System.currentTimeMillis();
        // Only while started and running are speed and distance recomputed; otherwise the last
        // values stay or are cleared below.
        if (START_STOP == 1 && IS_RUNNING) {
            playmode = 1;
            // Example: cadence 60 with the 2000 mm default gives 60 * 6280 * 60 / 1000000 = 22.6
            // km/h and 6280 mm per second.
            if (connector_base_helper.isBikeDiameterOverride()) {
                int cyclicCircumference = 2000;
                // An override of 100 mm or less keeps the 2000 mm default.
                if (connector_base_helper.getBikeDiameterOverrideInMM() > 100) {
                    cyclicCircumference = connector_base_helper.getBikeDiameterOverrideInMM();
                }
                // km/h = Umfang (mm) x Rotation (U/Min) x 60 min / 1.000.000
                dSpeedInKMH = (rpm * (3.14 * cyclicCircumference) * 60) / 1000000;
                // mm / Sekunde = RPM * Radumfang / 60
                double dDistanceInMetersPerSeconds = rpm * (3.14 * cyclicCircumference) / 60;
                // Example: 6280 mm/s over 0.5 s adds 3140 mm, or 0.00314 km, to the sum;
                // distance_Calc truncates the whole sum, so it reads 3 m.
                if (lastTimeStamp != 0) {
                    double dTimeSinceLastCalcInSeconds = (double) (actTimeStamp - lastTimeStamp) / (double) 1000;
                    distanceSum_Calc += (dDistanceInMetersPerSeconds * dTimeSinceLastCalcInSeconds) / 1000000;
                    distance_Calc = (int) (distanceSum_Calc * 1000);
                }
                speed_Calc = (float) dSpeedInKMH;
            } else {
                // Without an override the device's own speed in hundredths and its distance are
                // used unchanged.
                speed_Calc = (float) speed / 100;
                distance_Calc = distance;
            }
        }
        // nach PAUSE
        if (START_STOP == 1 && !IS_RUNNING) {
            // A pause reports zero speed, cadence and power but keeps time and distance.
            playmode = 2;
            speed_Calc = 0;
            rpm = 0;
            watt = 0;
        }
        // nach RESET
        else if (START_STOP == 0 && !IS_RUNNING) {
            // Stopped clears every counter, including the computed distance sum, so the next
            // workout starts from zero.
            distance = 0;
            distanceSum_Calc = 0.0;
            calroies = 0;
            incline = 0;
            time = 0;
            speed = 0;
            speed_Calc = 0;
            distance_Calc = 0;
            rpm = 0;
            watt = 0;
            steps = 0;
            countdown = 0;
        } else {
            // Reached only while running; clears the countdown after it was captured for this
            // report.
            countdown = 0;
        }
        // Updated on every call, paused or not, so resuming adds only the time since the last
        // report and not the whole pause.
        lastTimeStamp = actTimeStamp;
        int iPlaymode = playmode;
        // While a weiterstart is pending the app is told the workout is running, even though the
        // device is being reset underneath.
        if (weiterStartCounterAktiv != weiterStartCounterNeu) {
            MyLog.info("weiterstart: aktiv ist: " + playmode + "->1");
            iPlaymode = 1;
        }

        // Example: time 125 gives 2 minutes 5 seconds; calories and power are reported in tenths
        // divided by 10.
        SportData sportData = new SportData(
                System.currentTimeMillis(), // Milliseconds
                time / 60, // Minuten
                time % 60, // Sekunden
                distance_Calc, // Metern
                calroies / 10, // Kalorien
                watt / 10, // Watt 20 -> 2W, 202 -> 20W
                heart, // Puls
                steps, // Steps
                speed_Calc, // KM/H
                incline, // Steigung
                level, // Level
                rpm, // U/Min
                0,
                iPlaymode,
                SportDataTyp.Sport,
                0, reportedCountdown);
        if (weiterStartCounterAktiv != weiterStartCounterNeu) {
            MyLog.info("Weiterstart aktiv");
            sportData.setHint(SportData.HINT_WEITERSTART);
            // The weiterstart counts as done once the device reports under 5 seconds elapsed and
            // is no longer idle; the fallback timer is then cancelled.
            if (sportData.getAllTimeInSecond() < 5 && playmode != 0) {
                MyLog.info("Weiterstart beended");
                weiterStartCounterAktiv = weiterStartCounterNeu;
                resetTimeOutRestart();
            }
        }
        sportData.setWeiterStartCounter(weiterStartCounterAktiv);
        if (callback == null) return;
        callback.onSportData(sportData);
    }

    /**
     * XORs bytes 1 to length-3, the span between the start byte and the checksum slot; builders
     * call it before the last two bytes are set. Example: the status request 2, 0x42 yields 0x42.
     */
    private byte checksum(final byte[] bArr) {
        byte b = 0;
        int l = bArr.length;
        for (int i = 1; i < l - 2; i++) {
            b = (byte) (b ^ bArr[i]);
        }
        return b;
    }

    /**
     * Marks the first sent entry whose command byte matches as answered. Because the last branch
     * needs only the command byte, the sub command does not change which entry is chosen. Removal
     * happens later in the queue loop.
     */
    private void checkAndRemove(int iCommand, int iSubCommand) {
        // This size check runs outside the lock; the loop re-reads the size under it.
        if (mListDate.size() == 0) return;
        synchronized (mListDate) {
            for (int i = 0; i < mListDate.size(); i++) {
                if (mListDate.get(i).getData()[1] == (byte) iCommand
                        && mListDate.get(i).getData()[2] == (byte) iSubCommand
                        && mListDate.get(i).isSended()) {
                    mListDate.get(i).setAwnsered(true);
                    break;
                } else if (mListDate.get(i).getData()[1] == (byte) iCommand
                        && iSubCommand == -1
                        && mListDate.get(i).isSended()) {
                    mListDate.get(i).setAwnsered(true);
                    break;
                } else if (mListDate.get(i).getData()[1] == (byte) iCommand
                        && mListDate.get(i).isSended()) {
                    mListDate.get(i).setAwnsered(true);
                    break;
                }
            }
        }
    }

    /**
     * Compares raw bytes, so two level frames with different values are both queued while
     * identical ones are not.
     */
    private boolean contains(List<BluetoothDataModel> list, BluetoothDataModel command) {
        if (list == null || list.size() == 0) return false;
        synchronized (list) {
            for (int i = 0; i < list.size(); i++) {
                if (Arrays.equals(list.get(i).getData(), command.getData())) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Writes one frame to the write characteristic and returns whether the write was accepted.
     * Each failed precondition reports an error, and callback_onError then disconnects.
     */
    private boolean command_sendeDataToDevice(final byte[] toSend) {
        if (MyHomeFIT.DEBUG_HOMETRAINER_DATA)
        {
            MyLog.info("Send: " + ByteUtiles.byteArraytoDecString(toSend) + " (" + ByteUtiles.byteArraytoHexString(toSend) + ")");
        }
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

        BluetoothGattService service = mBluetoothGatt.getService(SERIAL_PORT);
        if (service == null) {
            MyLog.error("Service not found!");
            callback_onError(Connector_Error.BluetoothGatt_Service_Not_Found);
            return false;
        }
        BluetoothGattCharacteristic character = service.getCharacteristic(CHARACTERISTIC_SERIAL_PORT_WRITE);
        if (character == null) {
            MyLog.error("Tx charateristic not found!");
            callback_onError(Connector_Error.BluetoothGatt_Tx_Charateristic_Not_Found);
            return false;
        }
        character.setValue(toSend);
        character.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);
        boolean bSend = mBluetoothGatt.writeCharacteristic(character);
        if (!bSend) MyLog.debug("Tx charateristic write TX error");
        return bSend;
    }

    // SETUP BLE RX: Notifications vom Geraet aktivieren
    private boolean setCharacteristicNotification() {
        // Subscribes to the read characteristic: it enables notifications locally, then writes the
        // client configuration descriptor on the device. It returns true once the write is issued;
        // the next step, command_BT_Connected, waits for onDescriptorWrite.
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
        BluetoothGattCharacteristic character = service.getCharacteristic(CHARACTERISTIC_SERIAL_PORT_READ);
        if (character == null) {
            MyLog.error("Rx charateristic not found!");
            callback_onError(Connector_Error.BluetoothGatt_Rx_Charateristic_Not_Found);
            return false;
        }
        boolean bReturn = mBluetoothGatt.setCharacteristicNotification(character, true);
        MyLog.info("setCharacteristicNotification=" + bReturn);
        BluetoothGattDescriptor descriptor = character.getDescriptor(CLIENT_CHARACTERISTIC_CONFIG);
        descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
        bReturn = mBluetoothGatt.writeDescriptor(descriptor);
        MyLog.info("writeDescriptor=" + bReturn);
        return true;
    }

    //endregion

    //region INTERFACE RX
    @Override
    protected void btGattCallback_onReadRemoteRssi(BluetoothGatt gatt, int rssi, int status) {
        // The RSSI is forwarded only on success.
        if (status == BluetoothGatt.GATT_SUCCESS) callback_onRSSI(rssi);
    }

    @Override
    protected void btGattCallback_onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
        MyLog.info(Uuids.GATTCharacteristicLogString(gatt, characteristic, -1));
        // Only frames from the read characteristic are decoded; other changes are just logged.
        if (CHARACTERISTIC_SERIAL_PORT_READ.equals(characteristic.getUuid())) {
            command_BT_ReadURAT(characteristic.getValue());
        }
    }

    @Override
    protected void btGattCallback_onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
        MyLog.info(Uuids.GATTCharacteristicLogString(gatt, characteristic, status));
    }
    //endregion

    //region INTERFACE TX
    //region READ
    @Override
    protected void btGattCallback_onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
        // A successful read of the same characteristic goes through the same decoder as a
        // notification.
        MyLog.info(Uuids.GATTCharacteristicLogString(gatt, characteristic, status));
        if (status == BluetoothGatt.GATT_SUCCESS) {
            if (CHARACTERISTIC_SERIAL_PORT_READ.equals(characteristic.getUuid())) command_BT_ReadURAT(characteristic.getValue());
        }
    }

    @Override
    protected void btGattCallback_onDescriptorRead(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
        MyLog.info(Uuids.GATTDescriptorLogString(gatt, descriptor, status));
    }
    //endregion

    //region WRITE
    @Override
    protected void btGattCallback_onDescriptorWrite(final BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
        MyLog.info(Uuids.GATTDescriptorLogString(gatt, descriptor, status));
        // A successful descriptor write starts the protocol; a failed one reports an error, which
        // disconnects.
        if (status == BluetoothGatt.GATT_SUCCESS) {
            command_BT_Connected();
        } else {
            MyLog.error("Error beim DescriptorWrite " + descriptor.getUuid().toString());
            callback_onError(Connector_Error.BluetoothConnection_Failed);
        }
    }
    //endregion

    //region STATECHANGE TX
    @Override
    protected void btGattCallback_onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
        // Connect starts the timeout and service discovery, which leads on to
        // onServicesDiscovered. Disconnect either starts a fresh scan or tears down the session.
        MyLog.info("newState: " + newState);
        if (Utils.checkAndroid12BluetoothPermission(context)) {
            MyLog.error("No Bluetooth permission");
            callback_onError(Connector_Error.Bluetooth_No_Permission);
            return;
        }
        if (newState == BluetoothProfile.STATE_CONNECTED) {
            internScanAktiv = false; // Scan ist fertig!
            MyLog.info("Connected to GATT server.");
            startTimeOut();
            // Attempts to discover services after successful connection.
            MyLog.info("Attempting to start service discovery:" +
                    mBluetoothGatt.discoverServices());
        } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
            // Status 133 outside a running scan starts a new search instead of closing.
            if (!internScanAktiv && status == 133) {
                // Status 133 -> neuen Scan starten
                MyLog.info("Error 133 From GATT -> Start Scan");
                callback_onConnectionStateChange(StateDevice.SEARCHING);
                command_SearchDevice();
                return;
            }
            internScanAktiv = false; // Scan ist fertig!
            callback_onConnectionStateChange(StateDevice.NONE);
            // Wenn im Training dann noch Error senden
            if (playmode != 0) {
                // callback_onError also calls command_BT_Disconnected for this error, so both
                // branches disconnect; this one additionally reports the lost connection during a
                // workout.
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
        // Tritt auf wenn discoverServices() fertig
        if (status == BluetoothGatt.GATT_SUCCESS) {
            // Only a successful discovery moves on to subscribing; otherwise the connection stays
            // idle.
            if (setCharacteristicNotification()) {
                // Wenn erfolgreich
                MyLog.info("set CharacteristicNotification i.O.");
            }
        } else {
            MyLog.warn("onServicesDiscovered received: " + status);
        }
    }
    //endregion
    //endregion

    //region CALLBACK
    @Override
    protected void callback_onConnected(DeviceSettings deviceSettings) {
        // The CONNECTED state is announced before the settings are passed, so listeners see the
        // state first.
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
    protected void callback_onError(Connector_Error e) {
        MyLog.info("" + e.toString());
        // The permission error is left out because command_BT_Close raises it itself, and
        // disconnecting again would loop.
        if (e != Connector_Error.Bluetooth_No_Permission) command_BT_Disconnected();
        if (callback == null) return;
        callback.onError(e);
    }

    @Override
    protected void callback_onMessage(final String message) {
        if (callback == null) return;
        callback.onMessage(message);
    }

    @Override
    protected void callback_onConnectionStateChange(final StateDevice state) {
        MyLog.info("onConnectionStateChange = " + state.name());
        if (callback == null) return;
        callback.onConnectionStateChange(state);
    }

    @Override
    protected void callback_onRSSI(int rssi) {
        if (callback == null) return;
        callback.onRSSI(rssi);
    }
    //endregion

    //region PUBLIC MESSAGE

    @Override
    public void setSettings(Connector_Base_Helper connector_base_helper) {
        // Resets the weiterstart counters and queues a start, user and mode frame to prepare the
        // device.
        this.connector_base_helper = connector_base_helper;
        weiterStartCounterAktiv = 0;
        weiterStartCounterNeu = 0;
        mListDate.add(command_Start());
        mListDate.add(command_User());
        mListDate.add(command_SetMode());
    }

    @Override
    public void setStartSport() {
        MyLog.info("");
        // When stopped, it first queues a full start sequence with a reset. The later check then
        // finds StartRun already queued, so only one is added.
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
        // Without pause support the device is stopped instead; a duplicate frame already waiting
        // in the queue is not added twice.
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
    public void setWeiterStartSport(int counter) {
        // Queues a stop if started, a user reset, then the full start sequence and the level and
        // incline saved just before. The fallback timer ends the weiterstart after 5 s if
        // sendUpdate does not.
        MyLog.info("WeiterStart beginnt Counter: " + counter + " akt. Level: " + level);
        weiterStartCounterNeu = counter;
        saveLevel = level;
        saveIncline = incline;
        startTimeOutRestart();
        if (START_STOP == 1)
        {
            MyLog.info("WeiterStart Stop");
            mListDate.add(command_Stop());
        }
        MyLog.info("WeiterStart Add User/Reset");
        mListDate.add(command_User());
        // Dann neu starten und Level und Incline wieder wie vorher
        MyLog.info("Weiterstart reset erfolgt -> Start + SetLevel: " + saveLevel + " SetIncline: " + saveIncline);
        mListDate.add(command_Start());
        mListDate.add(command_User());
        mListDate.add(command_SetMode());
        mListDate.add(command_StartRun());
        mListDate.add(command_IncAndLevel(saveLevel, saveIncline));
    }


    @Override
    public void setResetSport() {
        MyLog.info("");
        // Sends Stop only when paused on a device with pause support; the user frame then acts as
        // the reset.
        if (HAS_PAUSE && START_STOP == 1 && !IS_RUNNING)
        {
            MyLog.info("Stop");
            if (!contains(mListDate, command_Stop()))
            {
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
    public void setUseWatt(boolean newState) {
        // Power control is not sent to this device; both watt setters only log.
        MyLog.info("");
    }

    @Override
    public void setWatt(float newWatt) {
        MyLog.info("");
    }

    @Override
    public void setLevel(float levelValue) {
        MyLog.info("");
        // Drops the request while a previous change is still waiting for the next status frame.
        if (sperreLevelIncline) return;
        sperreLevelIncline = true;
        MyLog.info("New level:" + levelValue);
        // The field takes the unclamped value until the next status frame overwrites it; only the
        // queued frame is clamped.
        level = (int) levelValue;
        if (!contains(mListDate, command_IncAndLevel(level, incline)))
        {
            MyLog.info("Add Level");
            mListDate.add(command_IncAndLevel(level, incline));
        }
    }

    @Override
    public void setIncline(float inclineValue) {
        MyLog.info("");
        if (sperreLevelIncline) return;
        sperreLevelIncline = true;
        MyLog.info("New incline:" + inclineValue);
        incline = (int) inclineValue;
        if (!contains(mListDate, command_IncAndLevel(level, incline))) {
            MyLog.info("Add Incline");
            mListDate.add(command_IncAndLevel(level, incline));
        }
    }

    @Override
    public void setLevelIncline(float levelValue, float inclineValue) {
        MyLog.info("");
        if (sperreLevelIncline) return;
        sperreLevelIncline = true;
        MyLog.info("New level:" + levelValue + "New incline:" + inclineValue);
        level = (int) levelValue;
        incline = (int) inclineValue;
        if (!contains(mListDate, command_IncAndLevel(level, incline)))
        {
            MyLog.info("Add Level+Incline");
            mListDate.add(command_IncAndLevel(level, incline));
        }
    }

    @Override
    public void destroy() {
        MyLog.info("");
        // Closes the GATT before the base class is destroyed.
        disconnect_BT_Device();
        command_BT_Close();
        super.onDestroy();
    }
    //endregion

    //region PASSIVE MESSAGES (für REPEATs)
// region PASSIVE MESSAGES / Command BT
    private byte[] command_UserInfo() {
        // Builds a D/1 frame with the user's id, weight, height, age and sex, or fixed defaults
        // when no user is set.
        MyLog.info("");
        int DEVICE = 0x00cb0400;
        int UserWeight = 60;
        int UserHeight = 80;
        int Alter = 46;
        int UserMann = 0;
        if (connector_base_helper != null && connector_base_helper.getUser() != null) {
            // The uid is truncated to an int; its four low bytes go into bytes 3 to 6, lowest
            // first.
            DEVICE = Long.valueOf(connector_base_helper.getUser().getUid()).intValue();
            UserWeight = (int) connector_base_helper.getUser().getWeight();
            UserHeight = connector_base_helper.getUser().getHeight();
            // Age is the difference of the years only, ignoring month and day.
            Alter = LocalDateTime.now().getYear() - connector_base_helper.getUser().getBirthday().getYear();
            UserMann = connector_base_helper.getUser().getSex();
        }
        byte[] byArr = new byte[13];
        byArr[0] = 2; // Start
        byArr[1] = 68;
        byArr[2] = 1;
        // DEVICE NR 4 BYTE
        byArr[3] = (byte) (DEVICE & 0xff & 0xff);// DEVICE NR 4 BYTE 3
        byArr[4] = (byte) ((DEVICE & 0xff00) >> 8 & 0xff); // DEVICE NR 4 BYTE 2
        byArr[5] = (byte) ((DEVICE & 0xff0000) >> 16 & 0xff);// DEVICE NR 4 BYTE 1
        byArr[6] = (byte) ((DEVICE & 0xff000000) >> 24 & 0xff);// 4 BYTE
        // Each value keeps only its low byte, so a weight of 300 is sent as 44.
        byArr[7] = (byte) (UserWeight & 0xff);
        byArr[8] = (byte) (UserHeight & 0xff);
        byArr[9] = (byte) (Alter & 0xff);
        byArr[10] = (byte) (UserMann & 0xff);
        byArr[11] = checksum(byArr); // Checksumme in HEX (XOR)
        byArr[12] = 3; // Ende
        MyLog.info("AddToList: " + ByteUtiles.byteArraytoHexString(byArr));
        return byArr;
    }

    private BluetoothDataModel command_SetInfo_Model_V2() {
        // Sends the phone clock under command 80; the decoder treats a command 80 reply as its
        // acknowledgement.
        MyLog.info("");
        Calendar calendar = Calendar.getInstance();
        // Year is sent as an offset from 2000 and month as 1 to 12, since Calendar months start at
        // 0.
        int year = calendar.get(Calendar.YEAR) - 2000;
        int month = calendar.get(Calendar.MONTH) + 1;
        int day = calendar.get(Calendar.DATE);
        int hourofday = calendar.get(Calendar.HOUR_OF_DAY);
        int minute = calendar.get(Calendar.MINUTE);
        int second = calendar.get(Calendar.SECOND);
        byte[] byArr = new byte[11];
        byArr[0] = 2; // Start
        byArr[1] = 80; // Menu/Befehl
        byArr[2] = 0; // SubMenu/Befehl
        byArr[3] = (byte) (year & 0xff); //年
        byArr[4] = (byte) (month & 0xff); //月
        byArr[5] = (byte) (day & 0xff); //日
        byArr[6] = (byte) (hourofday & 0xff); //时
        byArr[7] = (byte) (minute & 0xff); //分
        byArr[8] = (byte) (second & 0xff); //秒
        byArr[9] = checksum(byArr); //Hex
        byArr[10] = 3; // Ende
        MyLog.info("AddToList: " + ByteUtiles.byteArraytoHexString(byArr));
        return new BluetoothDataModel(byArr);
    }
    private BluetoothDataModel command_SetInfo_Model() {
        // Same clock payload as the V2 frame, but under command 65 with sub command 1.
        MyLog.info("");
        Calendar calendar = Calendar.getInstance();
        int year = calendar.get(Calendar.YEAR) - 2000;
        int month = calendar.get(Calendar.MONTH) + 1;
        int day = calendar.get(Calendar.DATE);
        int hourofday = calendar.get(Calendar.HOUR_OF_DAY);
        int minute = calendar.get(Calendar.MINUTE);
        int second = calendar.get(Calendar.SECOND);
        byte[] byArr = new byte[11];
        byArr[0] = 2; // Start
        byArr[1] = 65; // Menu/Befehl
        byArr[2] = 1; // SubMenu/Befehl
        byArr[3] = (byte) (year & 0xff); //年
        byArr[4] = (byte) (month & 0xff); //月
        byArr[5] = (byte) (day & 0xff); //日
        byArr[6] = (byte) (hourofday & 0xff); //时
        byArr[7] = (byte) (minute & 0xff); //分
        byArr[8] = (byte) (second & 0xff); //秒
        byArr[9] = checksum(byArr); //Hex
        byArr[10] = 3; // Ende
        MyLog.info("AddToList: " + ByteUtiles.byteArraytoHexString(byArr));
        return new BluetoothDataModel(byArr);
    }

    private BluetoothDataModel command_GetInfo_Date() {
        // Asks for the factory date, answered by the 'A' sub command 4 reply.
        MyLog.info("");
        byte[] byArr = new byte[5];
        byArr[0] = 2;
        byArr[1] = 65;
        byArr[2] = 4;
        byArr[3] = checksum(byArr);
        byArr[4] = 3;
        MyLog.info("AddToList: " + ByteUtiles.byteArraytoHexString(byArr));
        return new BluetoothDataModel(byArr);
    }

    private BluetoothDataModel command_GetInfo_Speed() {
        // Asks for the speed info, answered by the 'A' sub command 5 reply.
        MyLog.info("");
        byte[] byArr = new byte[5];
        byArr[0] = 2; // Start
        byArr[1] = 65; // Menu/Befehl
        byArr[2] = 5; // SubMenu/Befehl
        byArr[3] = checksum(byArr); //Hex
        byArr[4] = 3; // Ende
        MyLog.info("AddToList: " + ByteUtiles.byteArraytoHexString(byArr));
        return new BluetoothDataModel(byArr);
    }

    private BluetoothDataModel command_GetInfo_Incline() {
        // Its reply gives the level and incline limits and finishes setup.
        MyLog.info("");
        byte[] byArr = new byte[5];
        byArr[0] = 2;
        byArr[1] = 65;
        byArr[2] = 2;
        byArr[3] = checksum(byArr);
        byArr[4] = 3;
        MyLog.info("AddToList: " + ByteUtiles.byteArraytoHexString(byArr));
        return new BluetoothDataModel(byArr);
    }

    private BluetoothDataModel command_GetInfo_Total() {
        // Asks for the total distance; building it also resets RUN_WAY to -1.
        MyLog.info("");
        byte[] byArr = new byte[5];
        byArr[0] = 2;
        byArr[1] = 65;
        byArr[2] = 3;
        byArr[3] = checksum(byArr);
        byArr[4] = 3;
        RUN_WAY = -1;
        MyLog.info("AddToList: " + ByteUtiles.byteArraytoHexString(byArr));
        return new BluetoothDataModel(byArr);
    }

    private BluetoothDataModel command_GetStatus() {
        // The status request has no sub command, so its checksum is just 0x42; the queue loop also
        // uses it as a keep-alive when nothing else is queued.
        MyLog.info("");
        byte[] byArr = new byte[4];
        byArr[0] = 0x02;
        byArr[1] = 0x42; // B
        byArr[2] = checksum(byArr);
        byArr[3] = 0x03;
        return new BluetoothDataModel(byArr);
    }

    private BluetoothDataModel command_SportData() {
        // Requests time, distance, calories and steps; its checksum is 67 XOR 1 = 66.
        MyLog.info("");
        byte[] byArr = new byte[5];
        byArr[0] = 2;
        byArr[1] = 67;
        byArr[2] = 1;
        byArr[3] = checksum(byArr);
        byArr[4] = 3;
        MyLog.info("AddToList: " + ByteUtiles.byteArraytoHexString(byArr));
        return new BluetoothDataModel(byArr);
    }

    private BluetoothDataModel command_SetMode() {
        // Selects mode 1 with the seven remaining payload bytes zero.
        MyLog.info("");
        byte[] byArr = new byte[13];
        byArr[0] = 2;
        byArr[1] = 68;
        byArr[2] = 11;
        byArr[3] = 1;//MODE
        byArr[4] = 0;
        byArr[5] = 0;
        byArr[6] = 0;
        byArr[7] = 0;
        byArr[8] = 0;
        byArr[9] = 0;
        byArr[10] = 0;
        byArr[11] = checksum(byArr); //Hex
        byArr[12] = 3; // Ende
        MyLog.info("AddToList: " + ByteUtiles.byteArraytoHexString(byArr));
        return new BluetoothDataModel(byArr);
    }

    private BluetoothDataModel command_User() {
        // Same layout as command_UserInfo under sub command 10, but the id bytes are 0 when a user
        // is set; the device's acknowledgement leaves it stopped.
        MyLog.info("");
        int DEVICE = 0x00cb0400;
        int UserWeight = 60;
        int UserHeight = 80;
        int Alter = 46;
        int UserMann = 0;
        if (connector_base_helper != null && connector_base_helper.getUser() != null) {
            DEVICE = 0;
            UserWeight = (int) connector_base_helper.getUser().getWeight();
            UserHeight = connector_base_helper.getUser().getHeight();
            Alter = LocalDateTime.now().getYear() - connector_base_helper.getUser().getBirthday().getYear();
            UserMann = connector_base_helper.getUser().getSex();
        }
        byte[] byArr = new byte[13];
        byArr[0] = 2;
        byArr[1] = 68; // Menu/Befehl
        byArr[2] = 10; // User
        // DEVICE NR 4 BYTE
        byArr[3] = (byte) (DEVICE & 0xff & 0xff);// DEVICE NR 4 BYTE 3
        byArr[4] = (byte) ((DEVICE & 0xff00) >> 8 & 0xff); // DEVICE NR 4 BYTE 2
        byArr[5] = (byte) ((DEVICE & 0xff0000) >> 16 & 0xff);// DEVICE NR 4 BYTE 1
        byArr[6] = (byte) ((DEVICE & 0xff000000) >> 24 & 0xff);// 4 BYTE
        byArr[7] = (byte) (UserWeight & 0xff);
        byArr[8] = (byte) (UserHeight & 0xff);
        byArr[9] = (byte) (Alter & 0xff);
        byArr[10] = (byte) (UserMann & 0xff);
        byArr[11] = checksum(byArr);
        byArr[12] = 3;
        MyLog.info("AddToList: " + ByteUtiles.byteArraytoHexString(byArr));
        return new BluetoothDataModel(byArr);
    }

    private BluetoothDataModel command_Modus() {
        // Mode frame under sub command 11 without a payload.
        MyLog.info("");
        byte[] byArr = new byte[5];
        byArr[0] = 2;
        byArr[1] = 68;
        byArr[2] = 11;
        byArr[3] = checksum(byArr);
        byArr[4] = 3;
        MyLog.info("AddToList: " + ByteUtiles.byteArraytoHexString(byArr));
        return new BluetoothDataModel(byArr);
    }

    private BluetoothDataModel command_Reset_Data() {
        // Reset frame under command 83; its acknowledgement is decoded as "Reset".
        MyLog.info("");
        byte[] byArr = new byte[5];
        byArr[0] = 2;
        byArr[1] = 83; // S Steuerung
        byArr[2] = 1;
        byArr[3] = checksum(byArr);
        byArr[4] = 3;
        MyLog.info("AddToList: " + ByteUtiles.byteArraytoHexString(byArr));
        return new BluetoothDataModel(byArr);
    }
// endregion

    // region ACTION BT

    private BluetoothDataModel command_Start() {
        // Start frame; its checksum is 68 XOR 1 = 69.
        MyLog.info("");
        byte[] byArr = new byte[5];
        byArr[0] = 2;
        byArr[1] = 68; // D
        byArr[2] = 1;
        byArr[3] = checksum(byArr);
        byArr[4] = 3;
        MyLog.info("AddToList: " + ByteUtiles.byteArraytoHexString(byArr));
        return new BluetoothDataModel(byArr);
    }

    private BluetoothDataModel command_Stop() {
        // Stop frame; its checksum is 68 XOR 4 = 64.
        MyLog.info("");
        byte[] byArr = new byte[5];
        byArr[0] = 2; // Start
        byArr[1] = 68; // Menu/Befehl
        byArr[2] = 4; // SubMenu/Befehl
        byArr[3] = checksum(byArr); //Hex
        byArr[4] = 3; // Ende
        MyLog.info("AddToList: " + ByteUtiles.byteArraytoHexString(byArr));
        return new BluetoothDataModel(byArr);
    }

    private BluetoothDataModel command_Pause() {
        // Pause frame; its checksum is 68 XOR 3 = 71.
        MyLog.info("");
        byte[] byArr = new byte[5];
        byArr[0] = 2; // Start
        byArr[1] = 68; // Menu/Befehl
        byArr[2] = 3; // SubMenu/Befehl
        byArr[3] = checksum(byArr);
        byArr[4] = 3;
        MyLog.info("AddToList: " + ByteUtiles.byteArraytoHexString(byArr));
        return new BluetoothDataModel(byArr);
    }

    private BluetoothDataModel command_StartRun() {
        // Run frame; its checksum is 68 XOR 2 = 70.
        MyLog.info("");
        byte[] byArr = new byte[5];
        byArr[0] = 2; // Start
        byArr[1] = 68; // Menu/Befehl
        byArr[2] = 2; // SubMenu/Befehl
        byArr[3] = checksum(byArr); //Hex
        byArr[4] = 3; // Ende
        MyLog.info("AddToList: " + ByteUtiles.byteArraytoHexString(byArr));
        return new BluetoothDataModel(byArr);
    }

    private BluetoothDataModel command_IncAndLevel(int level, int incline) {
        // Clamps both values to the device limits before encoding. Example: level 20 with
        // MAX_LEVEL 16 and incline -2 gives the bytes 16 and 0.
        MyLog.info("");
        int newLevel = level;
        int incLine = incline;
        // auf MIN/MAX begrenzen
        if (newLevel < MIN_LEVEL) {
            MyLog.info("level < MIN_LEVEL: " + newLevel);
            newLevel = MIN_LEVEL;
        }
        if (newLevel > MAX_LEVEL) {
            MyLog.info("level > MAX_LEVEL: " + newLevel);
            newLevel = MAX_LEVEL;
        }
        if (incLine < MIN_INCLINE) {
            MyLog.info("incLine < MIN_INCLINE: " + incLine);
            incLine = MIN_INCLINE;
        }
        if (incLine > MAX_INCLINE) {
            MyLog.info("incLine > MAX_INCLINE: " + incLine);
            incLine = MAX_INCLINE;
        }
        byte[] byArr = new byte[7];
        byArr[0] = 2; // Start
        byArr[1] = 68; // Menu/Befehl
        byArr[2] = 5; // SubMenu/Befehl
        byArr[3] = (byte) (newLevel & 0xff);
        byArr[4] = (byte) (incLine & 0xff);
        byArr[5] = checksum(byArr); //Hex
        byArr[6] = 3; // Ende
        MyLog.info("AddToList: " + ByteUtiles.byteArraytoHexString(byArr));
        return new BluetoothDataModel(byArr);
    }
// endregion
//endregion

    //region WEITERSTART KONTROLLE

    private void resetTimeOutRestart() {
        // Cancels and drops the pending weiterstart timer, if there is one.
        if (mTimeoutRestart != null) {
            MyLog.info("Weiterstar: Clear");
            mTimeoutRestart.cancel();
            mTimeoutRestart.purge();
            mTimeoutRestart = null;
        }
    }

    /**
     * Milliseconds after which a weiterstart is forced to finish.
     */
    final long timeOutRestart = 5000;

    /**
     * Replaces any earlier timer, so only the latest weiterstart has a pending fallback.
     */
    private synchronized void startTimeOutRestart() {
        resetTimeOutRestart();
        MyLog.info("Weiterstart");
        mTimeoutRestart = new Timer("timeoutTimerRestart", true);
        mTimeoutRestart.schedule(new TimerTask() {
            @Override
            public void run() {
                MyLog.error("Weiterstart: Fire TimeoutRestart ->");
                // Makes the counters equal, which stops sendUpdate from forcing playmode 1.
                weiterStartCounterAktiv = weiterStartCounterNeu;
            }
        }, timeOutRestart);
    }

    /**
     * Reported to the app with each SportData; a weiterstart is pending while it differs from
     * weiterStartCounterNeu.
     */
    private int weiterStartCounterAktiv = 0; // auch für die App
    /**
     * Set by setWeiterStartSport and copied into weiterStartCounterAktiv when the weiterstart
     * ends.
     */
    private int weiterStartCounterNeu = 0; // Nach Erhalt -> dann aktiv
    //endregion

    //region CONTROL MESSAGE REPEATS
    private void startSportDataRefresh() {
        // Shuts down any earlier executor before starting a new one, so only one queue pump runs;
        // the first tick comes after 300 ms.
        MyLog.info("");
        removeUpdateSportInfo_Handler = false;
        if (mUpdateSportInfoExecutor != null) mUpdateSportInfoExecutor.shutdown();
        mUpdateSportInfoExecutor = Executors.newSingleThreadScheduledExecutor();
        mUpdateSportInfoExecutor.scheduleAtFixedRate(mUpdateSportInfo_Runnable,
                updateSportInfoTime, updateSportInfoTime,
                TimeUnit.MILLISECONDS);
    }

    private void startSendDataLoop() {
        // Starts sendUpdate at once and then every 500 ms, replacing any earlier executor.
        MyLog.info("");
        removeSendDataLoop_Handler = false;
        if (mSendDataLoopExecutor != null) mSendDataLoopExecutor.shutdown();
        mSendDataLoopExecutor = Executors.newSingleThreadScheduledExecutor();
        mSendDataLoopExecutor.scheduleAtFixedRate(mSendDataLoop_Runnable,
                0, 500,
                TimeUnit.MILLISECONDS);
    }

    private void clearConnectCallbacks() {
        // Sets the flags as well as shutting down, so a run that still begins after this returns
        // early.
        MyLog.info("");
        removeUpdateSportInfo_Handler = true;
        if (mUpdateSportInfoExecutor != null) mUpdateSportInfoExecutor.shutdown();
        removeSendDataLoop_Handler = true;
        if (mSendDataLoopExecutor != null) mSendDataLoopExecutor.shutdown();
    }

    private class SendDataLoop implements Runnable {
        /**
         * Scheduled task that calls sendUpdate unless the loops were cleared.
         */
        final Connector_Bike_FitShow outerClass;
        SendDataLoop(Connector_Bike_FitShow outerClass) {
            this.outerClass = outerClass;
        }
        @Override
        public void run() {
            if (removeSendDataLoop_Handler) {
                MyLog.warn("Wird aber nicht mehr ausgeführt");
                return;
            }
            sendUpdate();
        }
    }

    private class UpdateSportInfo implements Runnable {

        /**
         * Queue pump: each tick drops an answered head, gives up a head after ten attempts, adds a
         * status ping when the queue is empty, then sends the head once more.
         */
        final Connector_Bike_FitShow outerClass;
        UpdateSportInfo(Connector_Bike_FitShow outerClass) {
            this.outerClass = outerClass;
        }

        @Override
        public void run() {
            if (removeUpdateSportInfo_Handler) {
                MyLog.warn("Wird aber nicht mehr ausgeführt");
                return;
            }
            MyLog.info("mListDate.size " + mListDate.size());
            // A head is removed only when it was both sent and answered; an unanswered head is
            // sent again on this tick.
            int iSize = mListDate.size();
            boolean bSend = false;
            if (iSize > 0) {
                if (mListDate.get(0).isSended() && mListDate.get(0).isAwnsered()) {
                    try {
                        MyLog.info("Awnserd mListDate.remove(0) " + ByteUtiles.byteArraytoHexString(mListDate.get(0).getData()));
                        mListDate.remove(0);
                    } catch (Exception ed) {
                        MyLog.warn(ed.getMessage());
                    }
                }
            }
            if (mListDate.size() > 0) {
                // The tenth attempt ends the pump run with a write error, and callback_onError
                // then disconnects.
                if (mListDate.get(0).getSendCount() >= 10) {
                    MyLog.error("SendCount >= 10 mListDate.remove(0) " + ByteUtiles.byteArraytoHexString(mListDate.get(0).getData()));
                    try {
                        mListDate.remove(0);
                        callback_onError(Connector_Error.BluetoothGatt_Tx_Charateristic_Write_Error);
                        return;
                    } catch (Exception ed) {
                        MyLog.warn(ed.getMessage());
                    }
                } else {
                    MyLog.error("SendCount = " + mListDate.get(0).getSendCount());
                }
            }
            // An empty queue gets a status request so the device keeps answering and the timeout
            // is restarted.
            if (mListDate.isEmpty()) {
                MyLog.info("mListDate.size leer - Add Ping");
                mListDate.add(command_GetStatus());
            }
            if (mListDate.size() > 0) {
                try {
                    // The attempt is counted before sending, so failed writes also use up the ten
                    // tries.
                    mListDate.get(0).setSendCount(mListDate.get(0).getSendCount() + 1);
                    bSend = outerClass.command_sendeDataToDevice(
                            mListDate.get(0).getData()
                    );
                    mListDate.get(0).setSended(bSend);
                    // The clock frame is marked answered as soon as it is sent, so it leaves the
                    // queue on the next tick without waiting for a reply.
                    checkAndRemove(80, 0);
                    // Until a status frame has arrived, a sent status request is marked answered
                    // at once, so it leaves the queue on the next tick instead of being resent
                    // until the ten-attempt limit.
                    if (!dataActive)
                    {
                        MyLog.error("Datarecive not active");
                        checkAndRemove(66, -1);
                    }
                } catch (Exception ed) {
                    MyLog.warn(ed.getMessage());
                }
            }
            if (!bSend) {
                MyLog.error("Nicht gesendet");
            } else {
                MyLog.error("finishedSetup: " + finishedSetup + " dataActive: " + dataActive);
                // The timeout is restarted only during setup or once the device has sent status
                // frames.
                if (!finishedSetup || dataActive) {
                    startTimeOut();
                }
            }
        }
    }
    //endregion
}
