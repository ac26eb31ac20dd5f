/*
 * Drives a cross trainer over a BLE serial-port service. It subscribes to notifications on the
 * read characteristic, writes framed commands to the write characteristic, and turns the replies
 * into SportData for the app callback. Outgoing frames wait in mListDate, whose head is rewritten
 * every 300 ms by UpdateSportInfo until a reply marks it answered or ten writes have failed; an
 * empty queue gets a status request as a ping. Setup runs in this order: connect, service
 * discovery, notification descriptor write, then the model, status and limits requests. The limits
 * reply builds DeviceSettings and starts SendDataLoop, which publishes values every 500 ms; every
 * reported error except a missing permission tears the connection down.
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

public class Connector_Crosstrainer_FitShow extends Connector_Base {

    // SERIAL PORT
    private final UUID CLIENT_CHARACTERISTIC_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    /**
     * Service that carries both serial-port characteristics. The send path and the subscribe path
     * each look it up on every call and report BluetoothGatt_Service_Not_Found when discovery did
     * not return it.
     */
    private final UUID SERIAL_PORT = UUID.fromString("0000fff0-0000-1000-8000-00805f9b34fb");
    /**
     * Frames are written here without response, so a successful write only means Android accepted
     * it. Delivery is confirmed only by a matching reply frame that reaches checkAndRemove.
     */
    private final UUID CHARACTERISTIC_SERIAL_PORT_WRITE = UUID.fromString("0000fff2-0000-1000-8000-00805f9b34fb");
    /**
     * Replies arrive as notifications on this characteristic, or as read results, and both paths
     * feed command_BT_ReadURAT.
     */
    private final UUID CHARACTERISTIC_SERIAL_PORT_READ = UUID.fromString("0000fff1-0000-1000-8000-00805f9b34fb");

    /**
     * Period in milliseconds of the queue timer started in startSportDataRefresh; the first run is
     * also delayed by 300 ms.
     */
    final long updateSportInfoTime = 300;

    /**
     * Timer task that sends the head of mListDate. removeUpdateSportInfo_Handler makes a run that
     * starts after clearConnectCallbacks return at once.
     */
    private final Runnable mUpdateSportInfo_Runnable = new UpdateSportInfo(this);  // Update Sport Info
    private boolean removeUpdateSportInfo_Handler = false;
    /**
     * Timer task that publishes SportData every 500 ms, started only after the limits reply has
     * been handled.
     */
    private final Runnable mSendDataLoop_Runnable = new SendDataLoop(this);  // Senden
    private boolean removeSendDataLoop_Handler = false;

    /**
     * Built from the limits reply and handed to callback_onConnected; command_BT_Close sets it
     * back to null.
     */
    private DeviceSettings deviceSettings = null;

    /**
     * True only after a STATUS_ERROR frame; every other status reply clears it again.
     */
    private boolean IS_STATUS_ERRO;
    /**
     * 1 while a session is started, whether running or paused, and 0 when stopped. Together with
     * IS_RUNNING it sets playmode in sendUpdate, and it decides whether setStartSport sends the
     * full start sequence.
     */
    private int START_STOP;
    private boolean IS_RUNNING;
    /**
     * 0 stopped, 1 running, 2 paused, recomputed on each sendUpdate. A non-zero value at
     * disconnect makes the loss report BluetoothConnection_Lost.
     */
    private int playmode;
    /**
     * Set from DATA_INFO replies: RUN_WAY 1, 2, 3 and 5 map to modes 2, 1, 3 and 4, and any other
     * value maps to 0.
     */
    private int INDOORRUN_MODE;
    /**
     * Raw run-mode byte from DATA_INFO; command_GetInfo_Total sets it to -1 while building its
     * frame.
     */
    private byte RUN_WAY;
    private int INDOORRUN_TIME_DATA;
    private int INDOORRUN_DISTANCE_DATA;
    private int INDOORRUN_PARAM_NUM;
    private int INDOORRUN_CALORIE_DATA;
    /**
     * UNIT holds bit 0 and PAUSE holds bit 1 of the flags byte in the limits reply.
     */
    private int UNIT;
    private int PAUSE;
    private String FACTORY_DATE;
    private String DEVICE_ID;
    private String DEVICE_ID_NAME;
    /**
     * Decides whether setPauseSport sends Pause or falls back to Stop, and whether setResetSport
     * sends Stop first.
     */
    private boolean HAS_PAUSE;

    /**
     * Zero until the limits reply arrives, so before then command_IncAndLevel clamps every level
     * and incline to 0.
     */
    private int MAX_LEVEL;
    private int MAX_INCLINE;
    private int MIN_INCLINE;

    /**
     * Raw counters as sent by the device. sendUpdate scales them when publishing and zeroes them
     * while the session is stopped.
     */
    private int time;
    private int distance;
    private int calroies;
    private int heart;
    private int steps;
    private int rpm;
    private int incline;
    private int countdown;
    private int watt;
    private int speed;
    private int level;
    /**
     * Lower level bound used by command_IncAndLevel. No reply handled here sets it, so it keeps
     * the int default 0, as MIN_INCLINE does.
     */
    private int MIN_LEVEL;
    /**
     * Set by any status reply (0x42). While it is false, each timer tick treats a sent status
     * request as answered, and after setup no timeout restart happens.
     */
    private boolean dataActive;
    /**
     * False from subscription until the limits reply. While false, every successful send restarts
     * the timeout.
     */
    private boolean finishedSetup;

    /**
     * Outgoing command queue. Only the head is ever written, and it stays until it is marked sent
     * and answered or reaches ten sends. CopyOnWriteArrayList lets GATT callbacks and the setters
     * append while the timer thread reads by index.
     */
    private final List<BluetoothDataModel> mListDate = new CopyOnWriteArrayList<>();
    private ScheduledExecutorService mUpdateSportInfoExecutor;
    private ScheduledExecutorService mSendDataLoopExecutor;

    public Connector_Crosstrainer_FitShow(Context context, Connector_Base_Helper helper, Connector_Interface ci) {
        super(context, helper, ci);
    }

    /**
     * Runs once the notification descriptor write succeeds. The three requests go out one at a
     * time through the queue. Only the limits reply (0x41 0x02) completes setup, so the queue
     * timer starts here but SendDataLoop does not.
     */
    private void command_BT_Connected() {
        MyLog.info("");
        callback_onConnectionStateChange(StateDevice.PROTOCOL_CONNECTING);
        callback_onMessage(context.getString(R.string.message_verbunden_sende_userdaten));
        callback_onMessage(context.getString(R.string.message_fordere_geraeteinfos_an));
        // Request model, status and level/incline limits
        mListDate.add(command_SetInfo_Model_V2());
        mListDate.add(command_GetStatus());
        mListDate.add(command_GetInfo_Incline());
        // Reset here so the timer restarts the timeout after every send until the limits reply
        // sets finishedSetup.
        finishedSetup = false;
        dataActive = false;
        startSportDataRefresh();
    }

    /**
     * Clears the session flags so that a later setStartSport sees a stopped session. It then
     * reports RSSI 0 and the disconnect, and closes the GATT through command_BT_Close.
     */
    private void command_BT_Disconnected() {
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

    /**
     * Stops both timers first, even when the permission check then ends the method early. Only
     * with permission does it close the GATT and clear the stored device, info and settings.
     */
    private void command_BT_Close() {
        MyLog.info("");
        clearConnectCallbacks();
        // A true result from Utils.checkAndroid12BluetoothPermission is handled as a missing
        // permission. callback_onError skips the disconnect for that error, so this call cannot
        // loop back into this method.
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
        // Cleared even when no GATT was open, so a later command_sendeDataToDevice stops at its
        // mBluetoothInfo check.
        mBluetooth_Connected_DeviceAddress = null;
        mBluetooth_Connected_DeviceName = null;
        mBluetoothInfo = null;
        deviceSettings = null;
        callback_onRSSI(0);
        callback_onConnectionStateChange(StateDevice.NONE);
    }

    /**
     * Decodes one reply frame by command byte pkg[1] and sub command pkg[2], updates the shared
     * workout fields and acknowledges queue entries through checkAndRemove. Any exception during
     * decoding is caught and logged, so the GATT callback returns normally.
     */
    private void command_BT_ReadURAT(byte[] value) {

        // Every incoming frame counts as device activity, whether or not it decodes.
        resetTimeOut();
        // Frame: 0x02 | command | sub command | data ... | XOR checksum | 0x03

        try {
            // pkg refers to the same array as value, not a copy, so the distance decoding below
            // writes back into the received bytes.
            byte[] pkg = value;

            if (pkg[0] != 0x02 || pkg[pkg.length - 1] != 0x03) {
                MyLog.error("Falsches Telegramm erkannt");
            }

            // Same XOR as checksum(): the bytes between the start byte and the checksum slot.
            // Example: the frame 02 44 02 46 03 gives 0x44 ^ 0x02 = 0x46, which matches the slot.
            byte b = 0;
            for (int j = 1; j < pkg.length - 2; j++) {
                b ^= pkg[j];
            }
            if (b != pkg[pkg.length - 2]) {
                MyLog.error("Checksumme ist falsch");
            }

            switch (pkg[1]) {
                case 0x41:
                    // 41
                    switch (pkg[2]) {
                        case 0x01:
                            MyLog.info("SYS_INFO/INFO_MODEL 0x41 0x01");
                            checkAndRemove(65, 0x01);

                            // Only 8- or 12-byte replies carry the id; for any other length the
                            // previous DEVICE_ID and DEVICE_ID_NAME stay. Example: bytes 3 to 5 =
                            // 0A 34 12 give dec 0x1234 = 4660, DEVICE_ID "a1234" and
                            // DEVICE_ID_NAME "a-4660".
                            if (value.length == 12 || value.length == 8) {
                                int dec = ((pkg[5] & 0xFF) << 8) + (pkg[4] & 0xFF);
                                DEVICE_ID = Integer.toHexString(((pkg[3] & 0xFF) << 16) + dec);
                                DEVICE_ID_NAME = Integer.toHexString(pkg[3] & 0xFF) + "-" + dec;

                                // Pad the device id to six hex digits
                                StringBuilder b1 = new StringBuilder();
                                // Example: "a1234" has five digits, so one zero is prepended to
                                // give "0a1234". Ids of six or more digits are left unchanged.
                                for (int j = 0; j < 6 - DEVICE_ID.length(); j++) {
                                    b1.append("0");
                                }
                                DEVICE_ID = b1 + DEVICE_ID;
                            }
                            MyLog.info("DEVICE_ID:" + DEVICE_ID + " DEVICE_ID_NAME:" + DEVICE_ID_NAME);
                            break;

                        case 0x02:
                            MyLog.info("SYS_INFO/INFO_INCLINE 0x41 0x02");
                            checkAndRemove(65, 0x02);

                            // Bytes 3 and 4 hold the upper level and incline limits. MIN_LEVEL and
                            // MIN_INCLINE are not part of this reply.
                            MAX_LEVEL = ByteUtiles.byteToint(pkg[3]);
                            MAX_INCLINE = ByteUtiles.byteToint(pkg[4]);

                            // Example: a flags byte of 0x03 gives UNIT 1 and PAUSE 1, so HAS_PAUSE
                            // becomes true and setPauseSport sends Pause instead of Stop.
                            UNIT = pkg[5] & 0x01;
                            PAUSE = ((pkg[5] & 0x02) != 0) ? 1 : 0;
                            HAS_PAUSE = PAUSE == 1;

                            // The override needs both the helper and its hometrainer to exist.
                            // Otherwise the device's own limit is kept.
                            if (connector_base_helper != null && connector_base_helper.getHometrainer() != null && connector_base_helper.getHometrainer().isUseDatabaseLevel()) {
                                // Max level taken from the database instead of the device
                                MAX_LEVEL = (int) connector_base_helper.getHometrainer().getMaxLevel();
                            }

                            MyLog.info("MAX_LEVEL:" + MAX_LEVEL + " MAX_INCLINE:" + MAX_INCLINE + " UNIT:" + UNIT + " PAUSE:" + PAUSE);

                            // This is the only place DeviceSettings is built, so listeners receive
                            // settings only after the limits reply. It combines the stored device
                            // name and address with the limits above, and PAUSE goes in as the
                            // last byte.
                            deviceSettings = new DeviceSettings(
                                    mBluetooth_Connected_DeviceName,
                                    mBluetooth_Connected_DeviceAddress,
                                    MIN_LEVEL, MAX_LEVEL, MIN_INCLINE, MAX_INCLINE, 2000, (byte) 1, (byte) 0, (byte) PAUSE);

                            MyLog.info("DeviceSettings: " + deviceSettings);

                            // Marks setup as done. dataActive goes false until the next status
                            // reply, and SendDataLoop starts publishing values.
                            finishedSetup = true;
                            dataActive = false;
                            startSendDataLoop();

                            callback_onConnected(deviceSettings);
                            callback_onMessage(context.getString(R.string.message_alle_geraetedaten_erhalten));
                            break;
                        case 0x03:
                            MyLog.info("SYS_INFO/INFO_TOTAL 0x41 0x03");
                            checkAndRemove(65, 0x03);

                            // Four bytes little endian, from pkg[2] as the lowest to pkg[5] as the
                            // highest. The value is only logged.
                            int maxDistance = ((pkg[5] & 0xFF) << 24) + ((pkg[4] & 0xFF) << 16) + ((pkg[3] & 0xFF) << 8) + (pkg[2] & 0xFF);

                            MyLog.info("maxDistance: " + maxDistance);
                            break;
                        case 0x04:
                            MyLog.info("SYS_INFO/INFO_DATE 0x41 0x04");
                            checkAndRemove(65, 0x04);

                            // value.length - 4 == 4 means an 8-byte frame. Month and day are
                            // written as tens digit then ones digit, so 7 becomes "07".
                            if (value.length - 4 == 4) {
                                FACTORY_DATE = (pkg[3] + 2000) + "-" + pkg[4] / 10 + pkg[4] % 10 + "-" + pkg[5] / 10 + pkg[5] % 10;
                            } else {
                                FACTORY_DATE = "NO_SUPPORT";
                            }
                            MyLog.info("FACTORY_DATE:" + FACTORY_DATE);
                            break;
                        case 0x05:
                            MyLog.info("SYS_INFO/INFO_SPEED 0x41 0x05");
                            break;
                    }
                    break;

                // Any status reply shows that the device answers status requests. From here on
                // UpdateSportInfo waits for real replies and keeps restarting the timeout.
                case 0x42:
                    dataActive = true;
                    switch (pkg[2]) {
                        case 0x01:
                            MyLog.info("SYS_STATUS/STATUS_START");
                            checkAndRemove(66, 0x01);
                            IS_RUNNING = true;
                            IS_STATUS_ERRO = false;
                            START_STOP = 1;
                            // COUNT_DOWN
                            countdown = pkg[3] & 0xFF;
                            break;

                        case 0x02:
                            MyLog.info("SYS_STATUS/STATUS_RUNNING");
                            checkAndRemove(66, 0x02);
                            IS_RUNNING = true;
                            IS_STATUS_ERRO = false;
                            START_STOP = 1;
                            // decodeData takes speed, level, cadence, heart rate, power and
                            // incline from this frame and releases the level/incline lock.
                            decodeData(value);
                            // Each running, paused or stopped status queues a sport data request
                            // (0x43 0x01). Its reply fills time, distance, calories and steps.
                            mListDate.add(command_SportData());
                            break;

                        case 0x03:
                            MyLog.info("SYS_STATUS/STATUS_PAUSED");
                            checkAndRemove(66, 0x03);
                            IS_RUNNING = false;
                            IS_STATUS_ERRO = false;
                            START_STOP = 1;
                            decodeData(value);
                            mListDate.add(command_SportData());
                            break;

                        case 0x04:
                            MyLog.info("SYS_STATUS/STATUS_STOP");
                            checkAndRemove(66, 0x04);
                            IS_RUNNING = false;
                            IS_STATUS_ERRO = false;
                            START_STOP = 0;
                            decodeData(value);
                            mListDate.add(command_SportData());
                            break;

                        case 0x15:
                            MyLog.info("SYS_STATUS/STATUS_ERROR");
                            checkAndRemove(66, 0x15);
                            IS_RUNNING = false;
                            IS_STATUS_ERRO = true;
                            START_STOP = 0;
                            // The sub command 0x15 is 21, so the error id passed is 1021.
                            // callback_onError then disconnects, because only the permission error
                            // is exempt.
                            callback_onError(Connector_Error.fromId(1000 + value[2]));
                            mListDate.add(command_SportData());
                            break;
                        // Any other sub command, including 0x00, is treated as idle: the session
                        // flags are cleared and heart rate is zeroed. The other values keep their
                        // last reading until sendUpdate zeroes them for the stopped session.
                        default:
                            MyLog.info("SYS_STATUS/STATUS_NORMAL");
                            checkAndRemove(66, 0);
                            IS_STATUS_ERRO = false;
                            IS_RUNNING = false;
                            START_STOP = 0;
                            heart = 0;
                            callback_onMessage(context.getString(R.string.message_alle_geraetedaten_erhalten));
                            break;
                    }
                    break;

                case 0x43:
                    switch (pkg[2]) {
                        case 0x01:
                            MyLog.info("SYS_DATA/DATA_SPORT");
                            checkAndRemove(67, 0x01);

                            // Little endian, with pkg[3] low and pkg[4] high. sendUpdate later
                            // splits the value into minutes and seconds.
                            time = (pkg[3] & 0xFF) + ((pkg[4] & 0xFF) << 8);
                            // Highest bit of the distance marks a value in units of 10
                            if ((pkg[6] & 0x80) == 0x80) {
                                // The flag bit is cleared before the two bytes are combined.
                                // Example: pkg[5] = 0x2C and pkg[6] = 0x81 give (44 + 256) * 10 =
                                // 3000; without the flag, 0x2C 0x01 would give 300.
                                pkg[6] = (byte) (pkg[6] & 0x7F);
                                distance = ((pkg[5] & 0xFF) + ((pkg[6] & 0xFF) << 8)) * 10;
                            } else {
                                distance = (pkg[5] & 0xFF) + ((pkg[6] & 0xFF) << 8);
                            }

                            // Published divided by 10 in sendUpdate.
                            calroies = (pkg[7] & 0xFF) + ((pkg[8] & 0xFF) << 8);
                            steps = (pkg[9] & 0xFF) + ((pkg[10] & 0xFF) << 8);
                            break;

                        case 0x02:
                            MyLog.info("SYS_DATA/DATA_INFO");
                            checkAndRemove(67, 0x02);
                            // RunMode
                            RUN_WAY = (byte) (pkg[9 + 1] & 0xFF);

                            int param_Num = pkg[9 + 2] & 0xFF;

                            // Value
                            int value1 = (pkg[9 + 3] & 0xFF) + ((pkg[9 + 4] & 0xFF) * 256);

                            // RUN_WAY is a signed byte, so a mode byte above 127 becomes negative
                            // and ends in the final branch as mode 0.
                            if (RUN_WAY == 1) {
                                INDOORRUN_MODE = 2;
                                INDOORRUN_TIME_DATA = value1;
                            } else if (RUN_WAY == 2) {
                                INDOORRUN_MODE = 1;
                                INDOORRUN_DISTANCE_DATA = value1;
                            } else if (RUN_WAY == 3) {
                                INDOORRUN_MODE = 3;
                                INDOORRUN_CALORIE_DATA = value1 / 10;
                            } else if (RUN_WAY == 5) {
                                INDOORRUN_MODE = 4;
                                INDOORRUN_TIME_DATA = value1;
                                INDOORRUN_PARAM_NUM = param_Num;
                            } else {
                                INDOORRUN_MODE = 0;
                            }
                            break;
                        default:
                            break;
                    }

                    break;
                // Control replies echo the commands queued by the setters. Each sub command
                // acknowledges its queued entry, and most set the session flags directly instead
                // of waiting for a status reply.
                case 0x44:
                    switch (pkg[2]) {
                        case 0x01:
                            MyLog.info("SYS_CONTROL/CONTROL_START");
                            checkAndRemove(68, 0x01);
                            callback_onMessage(context.getString(R.string.message_start_erhalten));
                            MyLog.info("Countdown vom Geraet: " + pkg[3]);
                            break;

                        case 0x02:
                            MyLog.info("SYS_CONTROL/CONTROL_RUN");
                            checkAndRemove(68, 0x02);
                            START_STOP = 1;
                            IS_RUNNING = true;
                            break;

                        case 0x03:
                            MyLog.info("SYS_CONTROL/CONTROL_PAUSE");
                            checkAndRemove(68, 0x03);
                            callback_onMessage(context.getString(R.string.message_pause_erhalten));
                            START_STOP = 1;
                            IS_RUNNING = false;
                            break;

                        case 0x04:
                            MyLog.info("SYS_CONTROL/CONTROL_STOP");
                            checkAndRemove(68, 0x04);
                            callback_onMessage(context.getString(R.string.message_stop_erhalten));
                            START_STOP = 0;
                            IS_RUNNING = false;
                            break;
                        case 0x05:
                            MyLog.info("SYS_CONTROL/CONTROL_INCLINE");
                            checkAndRemove(68, 0x05);
                            break;

                        // 0x09 is handled the same way as CONTROL_RUN.
                        case 0x09:
                            MyLog.info("SYS_CONTROL/CONTROL_RUN");
                            checkAndRemove(68, 0x09);
                            START_STOP = 1;
                            IS_RUNNING = true;
                            break;
                        // 0x0A answers command_User and 0x0B answers command_SetMode or
                        // command_Modus; both leave the session stopped.
                        case 0x0A:
                            MyLog.info("SYS_CONTROL/CONTROL_USER");
                            checkAndRemove(68, 0x0A);
                            START_STOP = 0;
                            IS_RUNNING = false;
                            break;
                        case 0x0B:
                            MyLog.info("SYS_CONTROL/CONTROL_MODUS");
                            checkAndRemove(68, 0x0B);
                            START_STOP = 0;
                            IS_RUNNING = false;
                            break;
                        case 0x06:
                            // CONTROL_SPEED
                            MyLog.info("SYS_CONTROL/CONTROL_SPEED");
                            break;
                        // Passing -1 uses checkAndRemove's wildcard branch, so an unknown control
                        // reply still acknowledges a sent 0x44 entry.
                        default:
                            MyLog.info("SYS_CONTROL/UNBEKANNT");
                            checkAndRemove(68, -1);
                            break;

                    }
                    break;
                // Reply to command_SetInfo_Model_V2. UpdateSportInfo already marks that request
                // answered right after sending it, so the queue never waits for this reply.
                case 0x50:
                    MyLog.info("SYS_INFO V2/INFO_MODEL 0x50 0x00");
                    checkAndRemove(80, 0x00);
                    break;
                // 0x53 matches command_Reset_Data. The reply acknowledges a sent 0x53 entry and
                // posts "Reset".
                case 0x53:
                    MyLog.info("BicycleState2 SYS_CONTROL");
                    checkAndRemove(83, -1);
                    callback_onMessage("Reset");
                    break;
                // The device reported a rejected frame; callback_onError also disconnects.
                case 0x7f:
                    callback_onError(Connector_Error.Device_Send_Error);
                    callback_onMessage("Fehlerhaftes Datenpaket an HT gesendet");
                    break;
            }
        } catch (Exception e) {
            MyLog.error(e.getMessage());
        }
    }


    /**
     * Layout of a status frame: speed little endian in bytes 3 to 4, level in byte 5, cadence in 6
     * to 7, heart rate in 8, power in 9 to 10 and incline in 11. Example: bytes 3 to 4 = E2 04
     * give 1250, which sendUpdate reports as 12.5.
     */
    private void decodeData(byte[] value) {
        speed = (value[3] & 0xFF) + ((value[4] & 0xFF) * 256);
        // Generl
        level = value[5] & 0xFF;
        // Cadence
        rpm = (value[6] & 0xFF) + ((value[7] & 0xFF) << 8);
        // Heart_rate
        heart = value[8] & 0xFF;
        // WATT
        watt = (value[9] & 0xFF) + ((value[10] & 0xFF) * 256);
        // Incline
        incline = value[11] & 0xFF;
        // A status reply with data re-enables setLevel, setIncline and setLevelIncline. As a
        // result, at most one level/incline request is accepted between two status replies.
        sperreLevelIncline = false;
    }

    /**
     * Runs on the SendDataLoop thread. It derives playmode from START_STOP and IS_RUNNING and
     * publishes one SportData snapshot. The countdown is captured before it may be cleared, so a
     * STATUS_START countdown is reported once; only a paused session keeps it.
     */
    private void sendUpdate() {
        int reportedCountdown = countdown;
        playmode = 0;
        // Cases: START_STOP 1 and running gives 1, START_STOP 1 and not running gives 2, and every
        // other combination gives 0.
        if (START_STOP == 1 && IS_RUNNING) {
            playmode = 1;
        }

        if (START_STOP == 1 && !IS_RUNNING) {
            playmode = 2;
        } else if (START_STOP == 0 && !IS_RUNNING) {
            speed = 0;
            incline = 0;
            time = 0;
            distance = 0;
            calroies = 0;
            watt = 0;
            rpm = 0;
            steps = 0;
            countdown = 0;
        } else {
            countdown = 0;
        }

        // Scaling example: time 125 gives 2 minutes and 5 seconds, calories 456 becomes 45 and
        // watt 1234 becomes 123 by integer division, and speed 1250 becomes 12.5f.
        SportData sportData = new SportData(System.currentTimeMillis(),
                time / 60,
                time % 60,
                distance,
                calroies / 10,
                watt / 10,
                heart,
                steps,
                speed / 100f,
                incline,
                level,
                rpm,
                0, playmode, SportDataTyp.Sport, 0, reportedCountdown);

        if (callback == null) return;
        callback.onSportData(sportData);
    }

    /**
     * XOR of every byte from index 1 up to, but not including, the checksum slot at length - 2.
     * The start byte and the slot are skipped, so the result does not depend on what the slot
     * holds. Example: a 4-byte GetStatus frame covers only index 1 and gives 0x42.
     */
    private byte checksum(byte[] pkg) {
        byte b = 0;
        for (int j = 1; j < pkg.length - 2; j++) {
            b ^= pkg[j];
        }
        return b;
    }

    /**
     * Marks the first written entry whose command byte equals iCommand as answered. iCommand is
     * compared as a byte, so 65, 66, 67, 68, 80 and 83 match 0x41, 0x42, 0x43, 0x44, 0x50 and
     * 0x53. The third branch matches on the command byte alone, so the sub command only decides
     * which branch fires, not whether an entry matches. This also lets status replies acknowledge
     * command_GetStatus, whose byte 2 is the checksum. Entries are only marked here; removal
     * happens in UpdateSportInfo.
     */
    private void checkAndRemove(int iCommand, int iSubCommand) {

        if (mListDate.size() == 0) return;

        // Only the queue head is ever written, and sent entries leave only from index 0. So at
        // most the head can match here, and an acknowledgement never skips ahead in the queue.
        for (int i = 0; i < mListDate.size(); i++) {
            if (mListDate.get(i).getData()[1] == (byte) iCommand && mListDate.get(i).getData()[2] == (byte) iSubCommand && mListDate.get(i).isSended()) {
                mListDate.get(i).setAwnsered(true);
                break;
            } else if (mListDate.get(i).getData()[1] == (byte) iCommand && iSubCommand == -1 && mListDate.get(i).isSended()) {
                mListDate.get(i).setAwnsered(true);
                break;
            } else if (mListDate.get(i).getData()[1] == (byte) iCommand && mListDate.get(i).isSended()) {
                mListDate.get(i).setAwnsered(true);
                break;
            }
        }
    }

    /**
     * Compares frame bytes, not object identity, so a freshly built command matches an equal
     * queued one; the setters use this to avoid duplicates. Sent or answered state is ignored, so
     * a command still waiting at the head also counts as present.
     */
    private boolean contains(List<BluetoothDataModel> liste, BluetoothDataModel dataModel) {
        if (liste == null || liste.size() == 0) return false;
        for (BluetoothDataModel entry : liste) {
            if (Arrays.equals(entry.getData(), dataModel.getData())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Writes one frame to the write characteristic. Each missing piece (info, GATT, permission,
     * service, characteristic) reports its own error and returns false. Through callback_onError,
     * every one of them except the permission case also disconnects.
     */
    private boolean command_sendeDataToDevice(byte[] senden) {
        if (MyHomeFIT.DEBUG_HOMETRAINER_DATA) {
            MyLog.info("Send: " + ByteUtiles.byteArraytoDecString(senden) + " (" + ByteUtiles.byteArraytoHexString(senden) + ")");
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

        BluetoothGattService mAlertLevelService = mBluetoothGatt.getService(SERIAL_PORT);
        if (mAlertLevelService == null) {
            MyLog.error("Service not found!");
            callback_onError(Connector_Error.BluetoothGatt_Service_Not_Found);
            return false;
        }
        BluetoothGattCharacteristic mAlertLevelCharacteristic = mAlertLevelService.getCharacteristic(CHARACTERISTIC_SERIAL_PORT_WRITE);
        if (mAlertLevelCharacteristic == null) {
            MyLog.error("Tx charateristic not found!");
            callback_onError(Connector_Error.BluetoothGatt_Tx_Charateristic_Not_Found);
            return false;
        }
        // writeCharacteristic only returns whether Android accepted the write. The outcome arrives
        // later in btGattCallback_onCharacteristicWrite, which only logs it.
        mAlertLevelCharacteristic.setValue(senden);
        mAlertLevelCharacteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);

        boolean sucess = mBluetoothGatt.writeCharacteristic(mAlertLevelCharacteristic);
        if (!sucess) MyLog.debug("Tx charateristic write TX error");
        return sucess;
    }

    /**
     * Returns true as soon as the descriptor write has been issued. The connection flow continues
     * in btGattCallback_onDescriptorWrite, not in the caller.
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

        BluetoothGattService mAlertLevelService = mBluetoothGatt.getService(SERIAL_PORT);
        if (mAlertLevelService == null) {
            MyLog.error("Service not found!");
            callback_onError(Connector_Error.BluetoothGatt_Service_Not_Found);
            return false;
        }
        BluetoothGattCharacteristic mAlertLevelCharacteristic = mAlertLevelService.getCharacteristic(CHARACTERISTIC_SERIAL_PORT_READ);
        if (mAlertLevelCharacteristic == null) {
            MyLog.error("Rx charateristic not found!");
            callback_onError(Connector_Error.BluetoothGatt_Rx_Charateristic_Not_Found);
            return false;
        }

        boolean isEnableNotification = mBluetoothGatt.setCharacteristicNotification(mAlertLevelCharacteristic, true);
        MyLog.info("setCharacteristicNotification=" + isEnableNotification);
        // Both steps are needed: setCharacteristicNotification only affects the local stack, while
        // the descriptor write asks the device itself to send notifications.
        BluetoothGattDescriptor descriptor = mAlertLevelCharacteristic.getDescriptor(CLIENT_CHARACTERISTIC_CONFIG);
        descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
        boolean isEnableSuccess = mBluetoothGatt.writeDescriptor(descriptor);
        MyLog.info("writeDescriptor=" + isEnableSuccess);

        return true;
    }

    @Override
    protected void btGattCallback_onReadRemoteRssi(BluetoothGatt gatt, int rssi, int status) {
        if (status == BluetoothGatt.GATT_SUCCESS) {
            // update the RSSI value
            callback_onRSSI(rssi);
        }
    }

    /**
     * Only frames from the read characteristic are decoded; other notifications are only logged.
     */
    @Override
    protected void btGattCallback_onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
        MyLog.info(Uuids.GATTCharacteristicLogString(gatt, characteristic, -1));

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

        // Successful reads of the read characteristic go through the same decoder as
        // notifications.
        if (status == BluetoothGatt.GATT_SUCCESS && CHARACTERISTIC_SERIAL_PORT_READ.equals(characteristic.getUuid())) {
            command_BT_ReadURAT(characteristic.getValue());
        }
    }

    @Override
    protected void btGattCallback_onDescriptorRead(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
        MyLog.info(Uuids.GATTDescriptorLogString(gatt, descriptor, status));
    }

    /**
     * A successful subscription triggers command_BT_Connected. A failure reports
     * BluetoothConnection_Failed, which disconnects.
     */
    @Override
    protected void btGattCallback_onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
        MyLog.info(Uuids.GATTDescriptorLogString(gatt, descriptor, status));
        if (status == BluetoothGatt.GATT_SUCCESS) {
            // Subscription successful
            command_BT_Connected();
        } else {
            MyLog.error("Error beim DescriptorWrite " + descriptor.getUuid().toString());
            callback_onError(Connector_Error.BluetoothConnection_Failed);
        }
    }

    /**
     * Returns early when the permission is missing. On connect it starts the timeout and service
     * discovery. On disconnect, status 133 outside an internal scan starts a new search; every
     * other disconnect sets the state to NONE and closes the connection.
     */
    @Override
    protected void btGattCallback_onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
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
            // Attempts to discover services after successful connection.
            MyLog.info("Attempting to start service discovery:" + mBluetoothGatt.discoverServices());
        } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
            // The new search happens only when internScanAktiv is false. The flag is cleared on
            // connect and on the other disconnect path.
            if (!internScanAktiv && status == 133) {
                MyLog.info("Error 133 From GATT -> Start Scan");
                callback_onConnectionStateChange(StateDevice.SEARCHING);
                command_SearchDevice();
            } else {
                internScanAktiv = false;
                callback_onConnectionStateChange(StateDevice.NONE);
                // playmode holds the value from the last sendUpdate. During a workout the loss is
                // reported as an error, and callback_onError runs command_BT_Disconnected itself,
                // so both branches close the connection.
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
        // A failed discovery is only logged, and no subscription is attempted.
        if (status == BluetoothGatt.GATT_SUCCESS) {
            if (setCharacteristicNotification()) {
                MyLog.info("set CharacteristicNotification i.O.");
            }
        } else {
            MyLog.warn("onServicesDiscovered received: " + status);
        }
    }

    /**
     * Reports CONNECTED before handing over the settings, so listeners see the state change first.
     */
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

    /**
     * Every error except the missing-permission one disconnects and closes the GATT before the
     * listener is told. The exemption matters because command_BT_Close raises that error itself.
     */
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
    protected void callback_onMessage(String message) {
        if (callback == null) return;
        callback.onMessage(message);
    }

    @Override
    protected void callback_onConnectionStateChange(StateDevice stateDevice) {
        MyLog.info("onConnectionStateChange = " + stateDevice.name());
        if (callback == null) return;
        callback.onConnectionStateChange(stateDevice);
    }

    /**
     * Replaces the helper that supplies user data and the database level override. Frames built
     * after the call use the new values.
     */
    @Override
    public void setSettings(Connector_Base_Helper connector_base_helper) {
        this.connector_base_helper = connector_base_helper;
    }

    @Override
    protected void callback_onRSSI(int rssi) {
        if (callback == null) return;
        callback.onRSSI(rssi);
    }

    /**
     * From a stopped session it queues Start, User, SetMode and StartRun in that order, and the
     * queue sends them one at a time. From a started session only StartRun is added, and only if
     * an equal frame is not already queued.
     */
    @Override
    public void setStartSport() {
        MyLog.info("");

        if (START_STOP == 0) {// init
            MyLog.info("Start mit Nullen aller Werte");
            mListDate.add(command_Start());
            mListDate.add(command_User());
            mListDate.add(command_SetMode());
            mListDate.add(command_StartRun());
        }

        // Send Start
        MyLog.info("Run");
        // After the init branch StartRun is already queued, so this adds nothing there. It matters
        // when START_STOP is 1, for example when resuming from pause.
        if (!contains(mListDate, command_StartRun())) {
            MyLog.info("Add StartRun");
            mListDate.add(command_StartRun());
        }
    }

    /**
     * The duplicate check keeps repeated calls from stacking the same frame while an earlier one
     * is still waiting.
     */
    @Override
    public void setPauseSport() {
        MyLog.info("");
        // Send Pause, or Stop if the device has no pause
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

    /**
     * Stop is sent first only for a paused session on a device with pause support. User is queued
     * afterwards unless an equal frame is already waiting.
     */
    @Override
    public void setResetSport() {
        MyLog.info("");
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
    public void setUseWatt(boolean isChecked) {
        MyLog.info("");
    }

    @Override
    public void setWeiterStartSport(int i) {

    }

    @Override
    public void setWatt(float watt) {
        MyLog.info("");
    }

    /**
     * The call is dropped, not queued, while an earlier level or incline request awaits the next
     * status reply. The frame pairs the new level with the last known incline after clamping, and
     * the level field keeps the unclamped value until decodeData overwrites it.
     */
    @Override
    public void setLevel(float value) {
        MyLog.info("");
        if (sperreLevelIncline) return;
        sperreLevelIncline = true;
        MyLog.info("New level:" + value);
        level = (int) value;
        if (!contains(mListDate, command_IncAndLevel(level, incline))) {
            MyLog.info("Add Level");
            mListDate.add(command_IncAndLevel(level, incline));
        }
    }

    /**
     * Lock shared by the three level/incline setters. It is set when one of them accepts a value
     * and cleared in decodeData.
     */
    private boolean sperreLevelIncline = false;

    /**
     * Same lock and frame as setLevel, here with the new incline and the last known level.
     */
    @Override
    public void setIncline(float value) {
        MyLog.info("");

        if (sperreLevelIncline) return;
        sperreLevelIncline = true;
        MyLog.info("New incline:" + value);
        incline = (int) value;
        if (!contains(mListDate, command_IncAndLevel(level, incline))) {
            MyLog.info("Add Incline");
            mListDate.add(command_IncAndLevel(level, incline));
        }
    }

    /**
     * Changes both values in a single frame, and is dropped in the same way while the lock is
     * held.
     */
    @Override
    public void setLevelIncline(float levelValue, float inclineValue) {
        MyLog.info("");

        if (sperreLevelIncline) return;
        sperreLevelIncline = true;
        MyLog.info("New level:" + levelValue + "New incline:" + inclineValue);
        level = (int) levelValue;
        incline = (int) inclineValue;
        if (!contains(mListDate, command_IncAndLevel(level, incline))) {
            MyLog.info("Add Level+Incline");
            mListDate.add(command_IncAndLevel(level, incline));
        }
    }

    /**
     * Closes the connection without the disconnect callbacks and messages that
     * command_BT_Disconnected sends; command_BT_Close still stops both timers.
     */
    @Override
    public void destroy() {
        MyLog.info("");
        disconnect_BT_Device();
        command_BT_Close();
        super.onDestroy();
    }

    /**
     * Builds a 13-byte 0x44 0x01 frame: the user id as four little-endian bytes, then weight,
     * height, age and sex. It falls back to fixed values without a helper or user. Age is the
     * current year minus the birth year, so the birthday's position within the year is ignored.
     */
    private byte[] command_UserInfo() {
        MyLog.info("");
        int UserMann = 0;
        int DEVICE = 0;
        int UserWeight = 0;
        int UserHeight = 0;
        int Alter = 0;

        if (connector_base_helper != null && connector_base_helper.getUser() != null) {
            // The long uid is narrowed to int, so only its low 32 bits reach the frame.
            DEVICE = Long.valueOf(connector_base_helper.getUser().getUid()).intValue();
            UserWeight = (int) connector_base_helper.getUser().getWeight();
            UserHeight = connector_base_helper.getUser().getHeight();
            Alter = LocalDateTime.now().getYear() - connector_base_helper.getUser().getBirthday().getYear();
            UserMann = connector_base_helper.getUser().getSex();
        } else {
            DEVICE = 13304832;
            UserWeight = 60;
            UserHeight = 80;
            Alter = 46;
        }

        // Each value keeps only its low byte; for example, weight 80 becomes 0x50 in byte 7.
        byte[] data = new byte[13];
        data[0] = (byte) 0x02;
        data[1] = (byte) 0x44;
        data[2] = (byte) 0x01;
        data[3] = (byte) (DEVICE & 0xFF & 0xFF);
        data[4] = (byte) (((DEVICE & 0xFF00) >> 8) & 0xFF);
        data[5] = (byte) (((DEVICE & 0xFF0000) >> 16) & 0xFF);
        data[6] = (byte) (((DEVICE & 0xFF000000) >> 24) & 0xFF);

        data[7] = (byte) (UserWeight & 0xFF); //byte 7 = Gewicht
        data[8] = (byte) (UserHeight & 0xFF); //byte 8 = Height
        data[9] = (byte) (Alter & 0xFF); //byte 9 = Age
        data[10] = (byte) (UserMann & 0xFF); //byte 10 = Sex (0=male, 1=female)

        byte checksum = checksum(data);
        data[11] = checksum;  //byte 11 =Checksum
        data[data.length - 1] = (byte) 0x03;// byte 12 End

        MyLog.info("AddToList: " + ByteUtiles.byteArraytoHexString(data));
        return data;
    }

    /**
     * Sends the phone's local clock as 0x50 0x00: year minus 2000, month made 1-based from
     * Calendar.MONTH, then day, hour, minute and second. It is the first of the requests queued
     * after subscribing.
     */
    private BluetoothDataModel command_SetInfo_Model_V2() {
        MyLog.info("");

        Calendar mCal = Calendar.getInstance();
        int year = mCal.get(Calendar.YEAR) - 2000;
        int month = mCal.get(Calendar.MONTH) + 1;
        int day = mCal.get(Calendar.DAY_OF_MONTH);

        int hourofday = mCal.get(Calendar.HOUR_OF_DAY);
        int minute = mCal.get(Calendar.MINUTE);
        int second = mCal.get(Calendar.SECOND);

        byte[] data = new byte[11];
        data[0] = (byte) 0x02;
        data[1] = (byte) 0x50;
        data[2] = (byte) 0x00;
        data[3] = (byte) year;
        data[4] = (byte) month;
        data[5] = (byte) day;
        data[6] = (byte) hourofday;
        data[7] = (byte) minute;
        data[8] = (byte) second;
        byte checksum = checksum(data);
        data[9] = checksum;  //byte 9 =Checksum
        data[data.length - 1] = (byte) 0x03;// byte 10 End
        MyLog.info("AddToList: " + ByteUtiles.byteArraytoHexString(data));
        return new BluetoothDataModel(data);
    }

    /**
     * Same clock payload as the V2 frame but under 0x41 0x01, the command whose reply carries the
     * device id.
     */
    private BluetoothDataModel command_SetInfo_Model() {
        MyLog.info("");

        Calendar mCal = Calendar.getInstance();
        int year = mCal.get(Calendar.YEAR) - 2000;
        int month = mCal.get(Calendar.MONTH) + 1;
        int day = mCal.get(Calendar.DAY_OF_MONTH);

        int hourofday = mCal.get(Calendar.HOUR_OF_DAY);
        int minute = mCal.get(Calendar.MINUTE);
        int second = mCal.get(Calendar.SECOND);

        byte[] data = new byte[11];
        data[0] = (byte) 0x02;
        data[1] = (byte) 0x41;
        data[2] = (byte) 0x01;
        data[3] = (byte) year;
        data[4] = (byte) month;
        data[5] = (byte) day;
        data[6] = (byte) hourofday;
        data[7] = (byte) minute;
        data[8] = (byte) second;
        byte checksum = checksum(data);
        data[9] = checksum;  //byte 9 =Checksum
        data[data.length - 1] = (byte) 0x03;// byte 10 End

        MyLog.info("AddToList: " + ByteUtiles.byteArraytoHexString(data));
        return new BluetoothDataModel(data);
    }

    /**
     * Requests the INFO_DATE reply that fills FACTORY_DATE. The short requests share this 5-byte
     * shape: start, command, sub command, checksum, end.
     */
    private BluetoothDataModel command_GetInfo_Date() {
        MyLog.info("");
        byte[] data = new byte[5];
        data[0] = (byte) 0x02;
        data[1] = (byte) 0x41;
        data[2] = (byte) 0x04;

        byte checksum = checksum(data);
        data[3] = checksum;  //byte 3 =Checksum
        data[data.length - 1] = (byte) 0x03;// byte 4 End

        MyLog.info("AddToList: " + ByteUtiles.byteArraytoHexString(data));
        return new BluetoothDataModel(data);
    }

    /**
     * Requests INFO_SPEED, whose reply is only logged.
     */
    private BluetoothDataModel command_GetInfo_Speed() {
        MyLog.info("");

        byte[] data = new byte[5];
        data[0] = (byte) 0x02;
        data[1] = (byte) 0x41;
        data[2] = (byte) 0x05;

        byte checksum = checksum(data);
        data[3] = checksum;  //byte 3 =Checksum
        data[data.length - 1] = (byte) 0x03;// byte 4 End

        MyLog.info("AddToList: " + ByteUtiles.byteArraytoHexString(data));
        return new BluetoothDataModel(data);

    }

    /**
     * Requests the limits reply, whose handling finishes setup; it is the last of the three
     * requests queued on connect.
     */
    private BluetoothDataModel command_GetInfo_Incline() {
        MyLog.info("");

        byte[] data = new byte[5];
        data[0] = (byte) 0x02;
        data[1] = (byte) 0x41;
        data[2] = (byte) 0x02;

        byte checksum = checksum(data);
        data[3] = checksum;  //byte 3 =Checksum
        data[data.length - 1] = (byte) 0x03;// byte 4 End

        MyLog.info("AddToList: " + ByteUtiles.byteArraytoHexString(data));
        return new BluetoothDataModel(data);

    }

    /**
     * Requests INFO_TOTAL; building the frame also resets RUN_WAY to -1.
     */
    private BluetoothDataModel command_GetInfo_Total() {
        MyLog.info("");

        byte[] data = new byte[5];
        data[0] = (byte) 0x02;
        data[1] = (byte) 0x41;
        data[2] = (byte) 0x03;

        byte checksum = checksum(data);
        data[3] = checksum;  //byte 3 =Checksum
        data[data.length - 1] = (byte) 0x03;// byte 4 End

        RUN_WAY = -1;
        MyLog.info("AddToList: " + ByteUtiles.byteArraytoHexString(data));
        return new BluetoothDataModel(data);
    }

    /**
     * Status request without a sub command, 4 bytes long: 02 42 42 03, because the checksum covers
     * only the 0x42 byte. It is also the ping queued when mListDate runs empty.
     */
    private BluetoothDataModel command_GetStatus() {
        MyLog.info("");
        byte[] data = new byte[4];
        data[0] = (byte) 0x02;
        data[1] = (byte) 0x42;

        byte checksum = checksum(data);
        data[2] = checksum;  //byte 2 =Checksum
        data[data.length - 1] = (byte) 0x03;// byte 3 End
        return new BluetoothDataModel(data);
    }

    /**
     * Requests DATA_SPORT after each running, paused or stopped status reply. Frame: 02 43 01 42
     * 03.
     */
    private BluetoothDataModel command_SportData() {
        MyLog.info("");
        byte[] data = new byte[5];
        data[0] = (byte) 0x02;
        data[1] = (byte) 0x43;
        data[2] = (byte) 0x01;

        byte checksum = checksum(data);
        data[3] = checksum;  //byte 3 =Checksum
        data[data.length - 1] = (byte) 0x03;// byte 4 End

        MyLog.info("AddToList: " + ByteUtiles.byteArraytoHexString(data));
        return new BluetoothDataModel(data);
    }

    /**
     * 13-byte 0x44 0x0B frame with payload byte 3 set to 1 and the rest zero. Checksum: 0x44 ^
     * 0x0B ^ 0x01 = 0x4E.
     */
    private BluetoothDataModel command_SetMode() {
        MyLog.info("");
        byte[] data = new byte[13];
        data[0] = (byte) 0x02;
        data[1] = (byte) 0x44;
        data[2] = (byte) 0x0b;

        data[3] = (byte) 0x01;
        data[4] = (byte) 0x00;
        data[5] = (byte) 0x00;
        data[6] = (byte) 0x00;
        data[7] = (byte) 0x00;
        data[8] = (byte) 0x00;
        data[9] = (byte) 0x00;
        data[10] = (byte) 0x00;

        byte checksum = checksum(data);
        data[11] = checksum;  //byte 11 =Checksum
        data[data.length - 1] = (byte) 0x03;// byte 12 End

        MyLog.info("AddToList: " + ByteUtiles.byteArraytoHexString(data));
        return new BluetoothDataModel(data);
    }

    /**
     * Same payload layout as command_UserInfo, sent under sub command 0x0A. It is queued both by
     * the start sequence and by setResetSport.
     */
    private BluetoothDataModel command_User() {
        MyLog.info("");
        int UserMann = 0;
        int DEVICE = 0;
        int UserWeight = 0;
        int UserHeight = 0;
        int Alter = 0;

        if (connector_base_helper != null && connector_base_helper.getUser() != null) {
            UserWeight = (int) connector_base_helper.getUser().getWeight();
            UserHeight = connector_base_helper.getUser().getHeight();
            Alter = LocalDateTime.now().getYear() - connector_base_helper.getUser().getBirthday().getYear();
            UserMann = connector_base_helper.getUser().getSex();
        } else {
            DEVICE = 13304832;
            UserWeight = 60;
            UserHeight = 80;
            Alter = 46;
        }

        byte[] data = new byte[13];
        data[0] = (byte) 0x02;
        data[1] = (byte) 0x44;
        data[2] = (byte) 0x0a;

        data[3] = (byte) (DEVICE & 0xFF & 0xFF);
        data[4] = (byte) (((DEVICE & 0xFF00) >> 8) & 0xFF);
        data[5] = (byte) (((DEVICE & 0xFF0000) >> 16) & 0xFF);
        data[6] = (byte) (((DEVICE & 0xFF000000) >> 24) & 0xFF);

        data[7] = (byte) (UserWeight & 0xFF); //Gewicht
        data[8] = (byte) (UserHeight & 0xFF); //Body Height
        data[9] = (byte) (Alter & 0xFF);//Age
        data[10] = (byte) (UserMann & 0xFF);//Sex (0 male; 1 female)

        byte checksum = checksum(data);
        data[11] = checksum;  //byte 11 =Checksum
        data[data.length - 1] = (byte) 0x03;// byte 12 End

        MyLog.info("AddToList: " + ByteUtiles.byteArraytoHexString(data));
        return new BluetoothDataModel(data);


    }

    /**
     * Short 5-byte form of the 0x44 0x0B command, without the payload that command_SetMode
     * carries.
     */
    private BluetoothDataModel command_Modus() {
        MyLog.info("");
        byte[] data = new byte[5];
        data[0] = (byte) 0x02;//Start
        data[1] = (byte) 0x44;
        data[2] = (byte) 0x0b;

        byte checksum = checksum(data);
        data[3] = checksum;  //byte 3 =Checksum
        data[data.length - 1] = (byte) 0x03;// byte 4 End

        MyLog.info("AddToList: " + ByteUtiles.byteArraytoHexString(data));
        return new BluetoothDataModel(data);

    }

    /**
     * 0x53 0x01 frame; its reply is handled under 0x53 in command_BT_ReadURAT.
     */
    private BluetoothDataModel command_Reset_Data() {
        MyLog.info("");
        byte[] data = new byte[5];
        data[0] = (byte) 0x02;
        data[1] = (byte) 0x53;
        data[2] = (byte) 0x01;

        byte checksum = checksum(data);
        data[3] = checksum;  //byte 3 =Checksum
        data[data.length - 1] = (byte) 0x03;// byte 4 End

        MyLog.info("AddToList: " + ByteUtiles.byteArraytoHexString(data));
        return new BluetoothDataModel(data);

    }

    /**
     * 0x44 0x01 with no payload, giving the frame 02 44 01 45 03. It is the first step of the
     * start sequence in setStartSport.
     */
    private BluetoothDataModel command_Start() {
        MyLog.info("");
        byte[] data = new byte[5];
        data[0] = (byte) 0x02;
        data[1] = (byte) 0x44;
        data[2] = (byte) 0x01;

        byte checksum = checksum(data);
        data[3] = checksum;  //byte 3 =Checksum
        data[data.length - 1] = (byte) 0x03;// byte 4 End

        MyLog.info("AddToList: " + ByteUtiles.byteArraytoHexString(data));
        return new BluetoothDataModel(data);
    }

    /**
     * Frame 02 44 04 40 03; its CONTROL_STOP reply sets START_STOP to 0.
     */
    private BluetoothDataModel command_Stop() {
        MyLog.info("");
        byte[] data = new byte[5];
        data[0] = (byte) 0x02;//Start
        data[1] = (byte) 0x44;
        data[2] = (byte) 0x04;

        byte checksum = checksum(data);
        data[3] = checksum;  //byte 3 =Checksum
        data[data.length - 1] = (byte) 0x03;// byte 4 End

        MyLog.info("AddToList: " + ByteUtiles.byteArraytoHexString(data));
        return new BluetoothDataModel(data);
    }

    /**
     * Frame 02 44 03 47 03; its CONTROL_PAUSE reply keeps START_STOP at 1 and clears IS_RUNNING.
     */
    private BluetoothDataModel command_Pause() {
        MyLog.info("");
        byte[] data = new byte[5];
        data[0] = (byte) 0x02;//Start
        data[1] = (byte) 0x44;
        data[2] = (byte) 0x03;

        byte checksum = checksum(data);
        data[3] = checksum;  //byte 3 =Checksum
        data[data.length - 1] = (byte) 0x03;// byte 4 End

        MyLog.info("AddToList: " + ByteUtiles.byteArraytoHexString(data));
        return new BluetoothDataModel(data);
    }

    /**
     * Frame 02 44 02 46 03; its CONTROL_RUN reply marks the session running.
     */
    private BluetoothDataModel command_StartRun() {
        MyLog.info("");
        byte[] data = new byte[5];
        data[0] = (byte) 0x02;//Start
        data[1] = (byte) 0x44;
        data[2] = (byte) 0x02;

        byte checksum = checksum(data);
        data[3] = checksum;  //byte 3 =Checksum
        data[data.length - 1] = (byte) 0x03;// byte 4 End

        MyLog.info("AddToList: " + ByteUtiles.byteArraytoHexString(data));
        return new BluetoothDataModel(data);
    }

    /**
     * Clamps level into MIN_LEVEL..MAX_LEVEL and incline into MIN_INCLINE..MAX_INCLINE, then
     * builds 02 44 05 level incline checksum 03. Example: level 5 and incline 3 give 0x44 ^ 0x05 ^
     * 0x05 ^ 0x03 = 0x47. Since contains() compares bytes, two requests that clamp to the same
     * values count as duplicates.
     */
    private BluetoothDataModel command_IncAndLevel(int levelWert, int inclineWert) {
        MyLog.info("");

        if (levelWert < MIN_LEVEL) {
            MyLog.info("level < MIN_LEVEL: " + levelWert);
            levelWert = MIN_LEVEL;
        }
        // The maximum is checked after the minimum, so if MAX_LEVEL is below MIN_LEVEL the maximum
        // wins.
        if (levelWert > MAX_LEVEL) {
            MyLog.info("level > MAX_LEVEL: " + levelWert);
            levelWert = MAX_LEVEL;
        }

        if (inclineWert < MIN_INCLINE) {
            MyLog.info("incLine < MIN_INCLINE: " + inclineWert);
            inclineWert = MIN_INCLINE;
        }
        if (inclineWert > MAX_INCLINE) {
            MyLog.info("incLine > MAX_INCLINE: " + inclineWert);
            inclineWert = MAX_INCLINE;
        }

        byte[] data = new byte[7];
        data[0] = (byte) 0x02;
        data[1] = (byte) 0x44;
        data[2] = (byte) 0x05;
        data[3] = (byte) levelWert;
        data[4] = (byte) inclineWert;

        byte checksum = checksum(data);
        data[5] = checksum;  //Checksum
        data[data.length - 1] = (byte) 0x03;// End


        MyLog.info("AddToList: " + ByteUtiles.byteArraytoHexString(data));
        return new BluetoothDataModel(data);
    }

    /**
     * Replaces any previous queue timer with a new single-thread executor. shutdown() lets a
     * running tick finish but stops its periodic runs, and clearing the flag lets the shared
     * Runnable run again.
     */
    private void startSportDataRefresh() {
        MyLog.info("");
        removeUpdateSportInfo_Handler = false;
        if (mUpdateSportInfoExecutor != null) mUpdateSportInfoExecutor.shutdown();
        mUpdateSportInfoExecutor = Executors.newSingleThreadScheduledExecutor();
        mUpdateSportInfoExecutor.scheduleAtFixedRate(mUpdateSportInfo_Runnable, 300, updateSportInfoTime, TimeUnit.MILLISECONDS);
    }

    /**
     * Same replacement pattern for the publishing timer: the first run is immediate, then one
     * every 500 ms.
     */
    private void startSendDataLoop() {
        MyLog.info("");
        removeSendDataLoop_Handler = false;
        if (mSendDataLoopExecutor != null) mSendDataLoopExecutor.shutdown();
        mSendDataLoopExecutor = Executors.newSingleThreadScheduledExecutor();
        mSendDataLoopExecutor.scheduleAtFixedRate(mSendDataLoop_Runnable, 0, 500, TimeUnit.MILLISECONDS);
    }

    /**
     * The flags are set before the executors shut down, so a tick that still starts afterwards
     * returns at once.
     */
    private void clearConnectCallbacks() {
        MyLog.info("");
        removeUpdateSportInfo_Handler = true;
        if (mUpdateSportInfoExecutor != null) mUpdateSportInfoExecutor.shutdown();
        removeSendDataLoop_Handler = true;
        if (mSendDataLoopExecutor != null) mSendDataLoopExecutor.shutdown();
    }


    /**
     * One queue step per tick, in this order: drop the head if answered, give up on a head sent
     * ten times, add a ping when empty, send the head, then apply the automatic acknowledgements
     * and the timeout rule.
     */
    private class UpdateSportInfo implements Runnable {
        final Connector_Crosstrainer_FitShow outerClass;

        UpdateSportInfo(Connector_Crosstrainer_FitShow outerClass) {
            this.outerClass = outerClass;
        }

        @Override
        public void run() {
            // If this callback has been removed, don't execute anything in it
            if (outerClass.removeUpdateSportInfo_Handler) {
                MyLog.warn("Wird aber nicht mehr ausgeführt");
                return;
            }
            MyLog.info("mListDate.size " + mListDate.size());

            boolean success = false;

            // Removal happens only at index 0, which keeps the queue order. The answered flag is
            // set by checkAndRemove on the GATT callback thread.
            if (mListDate.size() > 0 && mListDate.get(0).isSended() && mListDate.get(0).isAwnsered()) {
                try {
                    MyLog.info("Awnserd mListDate.remove(0) " + ByteUtiles.byteArraytoHexString(mListDate.get(0).getData()));
                    mListDate.remove(0);
                } catch (Exception e) {
                    MyLog.warn(e.getMessage());
                }
            }
            if (mListDate.size() > 0) {
                // The count is checked before the next send, so a head is written ten times before
                // it is dropped. The error then disconnects through callback_onError, which also
                // shuts this timer down.
                if (mListDate.get(0).getSendCount() >= 10) {
                    MyLog.error("SendCount >= 10 mListDate.remove(0) " + ByteUtiles.byteArraytoHexString(mListDate.get(0).getData()));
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

            // An empty queue always gets a status request, so the device keeps replying and
            // incoming frames keep resetting the timeout.
            if (mListDate.isEmpty()) {
                MyLog.info("mListDate.size leer - Add Ping");
                mListDate.add(command_GetStatus());
            }

            if (mListDate.size() > 0) {
                try {
                    // The count rises on every attempt, even when the write is rejected. setSended
                    // reflects only the latest attempt.
                    mListDate.get(0).setSendCount(mListDate.get(0).getSendCount() + 1);
                    success = command_sendeDataToDevice(mListDate.get(0).getData());
                    mListDate.get(0).setSended(success);
                    // The V2 model request is acknowledged as soon as it is sent, without waiting
                    // for its 0x50 reply.
                    checkAndRemove(80, 0);
                    // Until the first status reply, a sent status request is acknowledged
                    // immediately, so an unanswered ping cannot hold the queue for ten ticks.
                    if (!dataActive) {
                        MyLog.error("Datarecive not active");
                        checkAndRemove(66, -1);
                    }
                } catch (Exception e) {
                    MyLog.warn(e.getMessage());
                }
            }
            if (!success) {
                MyLog.error("Nicht gesendet");
            } else {
                MyLog.error("finishedSetup: " + finishedSetup + " dataActive: " + dataActive);
                // Successful sends restart the timeout during setup and while status data is
                // flowing. After setup but before the first status reply the timeout is left
                // alone.
                if (!finishedSetup || dataActive) {
                    startTimeOut();
                }
            }
        }
    }

    /**
     * Separate timer, so publishing values does not depend on queue progress. It stops when
     * clearConnectCallbacks sets its flag and shuts the executor down.
     */
    private class SendDataLoop implements Runnable {
        final Connector_Crosstrainer_FitShow outerClass;

        SendDataLoop(Connector_Crosstrainer_FitShow outerClass) {
            this.outerClass = outerClass;
        }

        @Override
        public void run() {
            // If this callback has been removed, don't execute anything in it
            if (outerClass.removeSendDataLoop_Handler) {
                MyLog.warn("Wird aber nicht mehr ausgeführt");
                return;
            }

            sendUpdate();
        }
    }
}
