/*
 * Drives a treadmill over Bluetooth LE through a serial-style GATT service. Frames take the form
 * 0x02, command byte, sub-code, payload, XOR checksum, 0x03; they are written to one
 * characteristic, and replies arrive as notifications on another. The connection path runs from
 * the GATT connect callback through service discovery and notification setup to
 * command_BT_Connected, which queues user and device-info requests and starts a 300 ms polling
 * loop. Each tick writes the head of the shared queue mListDate, or a status poll when the queue
 * is empty. command_BT_ReadURAT parses every reply, retires answered frames and updates the device
 * limits and workout fields. Once the total-info reply arrives, the limits are published and a 500
 * ms loop starts pushing SportData built from those fields to the callback.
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
import java.util.List;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * Inherited members such as mBluetoothGatt, callback, context and the timeout and disconnect
 * helpers come from Connector_Base; the public setters here only enqueue frames, and frames are
 * written only by the polling tick.
 */
public class Connector_Laufband_FitShow extends Connector_Base {

    /**
     * Standard Client Characteristic Configuration descriptor; writing ENABLE_NOTIFICATION_VALUE
     * to it on the read characteristic turns on the notifications that carry the device replies.
     */
    private final UUID CLIENT_CHARACTERISTIC_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    /**
     * Service holding both the write and the read characteristic; sending and notification setup
     * each report an error when it is missing.
     */
    private final UUID SERIAL_PORT = UUID.fromString("0000fff0-0000-1000-8000-00805f9b34fb");
    private final UUID CHARACTERISTIC_SERIAL_PORT_WRITE = UUID.fromString("0000fff2-0000-1000-8000-00805f9b34fb");
    private final UUID CHARACTERISTIC_SERIAL_PORT_READ = UUID.fromString("0000fff1-0000-1000-8000-00805f9b34fb");


    /**
     * Speed limits in the device's tenths, taken from the INFO_SPEED reply and used by
     * command_IncAndSpeed to clamp; both stay 0 until that reply arrives, so any speed clamped
     * before then goes out as 0.
     */
    private int MAX_SPEED;
    private int MIN_SPEED;

    /**
     * Incline limits from the INFO_INCLINE reply; MAX_INCLINE is forced to 0 when that reply has
     * an unexpected length.
     */
    private int MAX_INCLINE;
    private int MIN_INCLINE;
    private boolean HAS_PAUSE;
    private int UNIT;

    /**
     * Status flags rewritten by each 0x51 status reply; sendUpdate combines IS_RUNNING and
     * IS_STATUS_SAFETY with START_STOP to choose the play mode and whether to zero the values.
     */
    private boolean IS_RUNNING;
    private boolean IS_STATUS_STUDY;
    private boolean IS_STATUS_ERRO;
    private boolean IS_STATUS_SAFETY;
    private String FACTORY_DATE;
    private String DEVICE_ID;
    private String DEVICE_ID_NAME;
    /**
     * 1 after a confirmed start or a start status, 0 after user, stop, end, error or safety; with
     * IS_RUNNING it decides playmode in sendUpdate and, in setStartSport, whether user and mode
     * frames go first.
     */
    private int START_STOP;
    /**
     * Raw workout values as decoded from the device; sendUpdate reports calroies and speed divided
     * by 10, and the incline field is also what gets sent with the next speed change.
     */
    private int time;
    private int distance;
    private int calroies;
    private int steps;
    private int speed;
    private int incline;
    /**
     * Last mode computed by sendUpdate (0 none, 1 running, 3 starting); a non-zero value at
     * disconnect is reported as a lost connection instead of a plain disconnect.
     */
    private int playmode;
    /**
     * Target speed in tenths from the last setLevel or setLevelIncline call, kept unclamped and
     * sent with incline in every speed/incline frame.
     */
    private int level;
    private int heart;
    /**
     * Countdown byte from a STATUS_START reply; sendUpdate keeps it only while started but not yet
     * running and clears it in every other state.
     */
    private int countdown;
    private int INDOORRUN_MODE;
    private int INDOORRUN_TIME_DATA;
    private int INDOORRUN_DISTANCE_DATA;
    private int INDOORRUN_CALORIE_DATA;
    private int INDOORRUN_PARAM_NUM;
    /**
     * Becomes -1 when the total-info request is built and 0 when a start frame is built; a
     * STATUS_START seen while it is still -1 means the run began on the device. DATA_INFO replies
     * overwrite it with the device's run way.
     */
    private byte RUN_WAY;

    private boolean finishedSetup;
    private boolean dataActive;
    /**
     * Polling loop that sends one frame every 300 ms; created on notification setup and stopped by
     * clearConnectCallbacks.
     */
    private ScheduledExecutorService mUpdateSportInfoExecutor;
    final long updateSportInfoTime = 300;
    private final Runnable mUpdateSportInfo_Runnable = new UpdateSportInfo(this);
    /**
     * Set before shutdown so a tick that still starts returns without sending; cleared whenever
     * the loop is restarted.
     */
    private boolean removeUpdateSportInfo_Handler = false;
    /**
     * Reporting loop that builds one SportData every 500 ms; started only after the total-info
     * reply.
     */
    private ScheduledExecutorService mSendDataLoopExecutor;
    private final Runnable mSendDataLoop_Runnable = new SendDataLoop(this);
    private boolean removeSendDataLoop_Handler = false;
    private DeviceSettings deviceSettings = null;
    /**
     * FIFO of frames waiting to be sent; only the head is written, once per polling tick, until a
     * reply or a send limit removes it. Every access shown runs under this object's monitor,
     * through synchronized methods or the block in UpdateSportInfo.
     */
    private final List<BluetoothDataModel> mListDate = new ArrayList<>();
    /**
     * Gate for speed and incline changes: the first setLevel, setIncline or setLevelIncline call
     * closes it and only decodeData reopens it, so calls in between are dropped rather than
     * queued.
     */
    private boolean sperreLevelIncline = false;

    public Connector_Laufband_FitShow(Context mcontext, Connector_Base_Helper mconnector_base_helper, Connector_Interface mcallback) {
        super(mcontext, mconnector_base_helper, mcallback);
    }

    @Override
    public void setWeiterStartSport(int weiterStart) {
        // no support
    }


    /**
     * Runs from btGattCallback_onDescriptorWrite once notifications are on. Queues the user frame,
     * then the info requests in the order model, speed, incline, total. The total reply completes
     * setup and uses the limits that the speed and incline replies set before it. Finally starts
     * the polling loop that actually sends these frames.
     */
    private synchronized void command_BT_Connected() {
        MyLog.info("");

        callback_onConnectionStateChange(StateDevice.PROTOCOL_CONNECTING);

        callback_onMessage(context.getString(R.string.message_verbunden_sende_userdaten));
        mListDate.add(command_User());

        callback_onMessage(context.getString(R.string.message_fordere_geraeteinfos_an));

        mListDate.add(command_GetInfo_Model());
        mListDate.add(command_GetInfo_Speed());
        mListDate.add(command_GetInfo_Incline());
        mListDate.add(command_GetInfo_Total());

        finishedSetup = false;
        dataActive = false;

        startSportDataRefresh();
    }

    /**
     * Tears the session down: clears the run state, reports RSSI 0 and the disconnect, has the
     * base class disconnect, then closes the GATT and stops both loops through command_BT_Close.
     * callback_onError reaches this for every error except a missing permission, so any reported
     * error ends the session.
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
     * Stops both executor loops first; when the permission check fails it reports that error and
     * returns, leaving the GATT handle, address, device info and settings in place.
     */
    private void command_BT_Close() {
        MyLog.info("");
        clearConnectCallbacks();

        if (Utils.checkAndroid12BluetoothPermission(context)) {
            MyLog.error("No Bluetooth permission");
            // This error type is excluded from the teardown in callback_onError, so reporting it
            // here does not call back into this method.
            callback_onError(Connector_Error.Bluetooth_No_Permission);
            return;
        }

        if (mBluetoothGatt != null) {
            MyLog.warn("mBluetoothGatt closed");
            try {
                // A failing close is only logged; onClose is still reported and the handle is
                // still dropped.
                mBluetoothGatt.close();
            } catch (Exception e) {
                MyLog.error(e.getMessage());
            }
            callback_onClose();
            mBluetoothGatt = null;
        }

        // Cleared so the next connection starts without device info; deviceSettings is rebuilt
        // only from the next total-info reply.
        mBluetooth_Connected_DeviceAddress = null;
        mBluetooth_Connected_DeviceName = null;

        mBluetoothInfo = null;
        deviceSettings = null;

        callback_onRSSI(0);
        callback_onConnectionStateChange(StateDevice.NONE);
    }


    /**
     * Parses one reply frame: byte 1 is the command, byte 2 the sub-code, and the second-to-last
     * byte the XOR of bytes 1 through length-3. It first retires the queue head, then dispatches
     * on command and sub-code to update limits, run state or workout values, and may enqueue
     * follow-up frames. Any exception, such as an index past the end of a short frame, is caught
     * and logged here.
     */
    private synchronized void command_BT_ReadURAT(byte[] mbyte) {
        resetTimeOut();

        try {
            // Start- und Endezeichen pruefen
            if (mbyte[0] != 0x02 || mbyte[mbyte.length - 1] != 0x03) {
                MyLog.error("Falsches Telegramm erkannt");
            }

            // CODE
            int CMD_CODE = mbyte[1];

            // CHECKSUMME
            byte CHECKSUMME = mbyte[mbyte.length - 2];

            // Checksumme prüfen
            byte checksumme = 0;
            // Same XOR range as checksum(): for 02 50 02 52 03, 0x50 XOR 0x02 gives 0x52, which
            // matches the checksum slot.
            for (int p = 1; p < mbyte.length - 2; p++)
                checksumme = (byte) (checksumme ^ mbyte[p]);

            if (checksumme != CHECKSUMME) {
                MyLog.error("Checksumme ist falsch");
            }


            // Retires the queue head when the reply repeats its command and sub-code bytes, or
            // drops it once it has been sent three times without a match. 0x51 status replies skip
            // this step because status polls are not queued. Example: head 02 50 02 52 03 and a
            // reply starting 02 50 02 removes the head.
            if (mListDate.size() > 0) {
                if (CMD_CODE != 0x51) {

                    if (mbyte[1] == mListDate.get(0).getData()[1]  && mbyte[2] == mListDate.get(0).getData()[2]) {
                        MyLog.info("mListDate.remove");
                        mListDate.remove(0);
                    } else if (mListDate.get(0).getSendCount() >= 3) {
                        MyLog.info("Sicherheitsloeschung mListDate.remove");
                        mListDate.remove(0);
                    }
                }
            }

            switch (CMD_CODE) {
                case 0x50:
                    switch (mbyte[2]) {
                        case 0x00:
                            MyLog.info("SYS_INFO/INFO_MODEL");
                            checkAndRemove(0x50, 0x00);

                            // Bytes 3 to 5 form a 24-bit id with byte 3 highest. Example: 01 02 03
                            // gives 0x010302, so DEVICE_ID is "010302" after padding to six hex
                            // digits and DEVICE_ID_NAME is "1-770" (high byte in hex, then the low
                            // 16 bits 0x0302 in decimal). Other lengths keep the previous values.
                            if (mbyte.length == 12 || mbyte.length == 8) {
                                int data = (mbyte[5] & 0xFF) << 8;
                                data += (mbyte[4] & 0xFF);
                                data += (mbyte[3] & 0xFF) << 16;
                                DEVICE_ID = Integer.toHexString(data);
                                DEVICE_ID_NAME = Integer.toHexString(mbyte[3] & 0xFF) + "-" + (data - (mbyte[3] & 0xFF) * 65536);

                                StringBuilder id = new StringBuilder();
                                for (int i = 0; i < (6 - DEVICE_ID.length()); i++) {
                                    id.append("0");
                                }
                                DEVICE_ID = id + DEVICE_ID;
                            }

                            MyLog.info("DEVICE_ID:" + DEVICE_ID + " DEVICE_ID_NAME:" + DEVICE_ID_NAME);
                            break;
                        case 0x01:
                            MyLog.info("SYS_INFO/INFO_DATE");
                            checkAndRemove(0x50, 0x01);

                            // Only a four-byte payload (frame length 8) is read as a date: byte 3
                            // counts years after 2000, and bytes 4 and 5 are each written as two
                            // digits, so 5 becomes "05".
                            if (mbyte.length - 4 == 4) {
                                FACTORY_DATE = (int) (mbyte[3]) + 2000 + "-" + mbyte[4] / 10 + mbyte[4] % 10 + "-" + mbyte[5] / 10 + mbyte[5] % 10;
                            } else {
                                FACTORY_DATE = "NO_SUPPORT";
                            }

                            MyLog.info("FACTORY_DATE:" + FACTORY_DATE);
                            break;
                        case 0x02:
                            MyLog.info("SYS_INFO/INFO_SPEED");
                            checkAndRemove(0x50, 0x02);

                            // These values are in tenths, as DeviceSettings divides them by 10
                            // later; a minimum above the maximum, or equal to 255, becomes 0.
                            MAX_SPEED = ByteUtiles.byteToint(mbyte[3]);
                            MIN_SPEED = ByteUtiles.byteToint(mbyte[4]);

                            if (MIN_SPEED > MAX_SPEED || MIN_SPEED == 255) {
                                MIN_SPEED = 0;
                            }
                            if (mbyte.length > 5) {
                                UNIT = mbyte[5] & 0xFF;
                            }

                            MyLog.info("MIN_SPEED:" + MIN_SPEED + " MAX_SPEED:" + MAX_SPEED + " UNIT:" + UNIT);
                            break;
                        case 0x03:
                            MyLog.info("SYS_INFO/INFO_INCLINE");
                            checkAndRemove(0x50, 0x03);

                            // Frames of length 7 or 8 carry the maximum and minimum incline, with
                            // the minimum read as a signed byte. In an 8-byte frame, bit 1 of byte
                            // 5 marks pause support. HAS_PAUSE is only set here and is not cleared
                            // anywhere in this class.
                            if (mbyte.length == 7 || mbyte.length == 8) {
                                MAX_INCLINE = ByteUtiles.byteToint(mbyte[3]);
                                MIN_INCLINE = mbyte[4];

                                if (MIN_INCLINE > MAX_INCLINE) {
                                    MIN_INCLINE = 0;
                                }
                                if (mbyte.length == 8) {
                                    if ((mbyte[5] & 2) != 0) {
                                        HAS_PAUSE = true;
                                    }
                                }
                            } else {
                                MAX_INCLINE = 0;
                            }

                            MyLog.info("MIN_INCLINE:" + MIN_INCLINE + " MAX_INCLINE:" + MAX_INCLINE + " IS_PAUSE:" + HAS_PAUSE);
                            break;
                        case 0x04:
                            MyLog.info("SYS_INFO/INFO_TOTAL");
                            checkAndRemove(0x50, 0x04);
                            // Total distance is read from bytes 3 to 6, little-endian with byte 3
                            // lowest; for example 10 27 00 00 gives 10000. Any other frame length
                            // leaves -1, and the value is only logged.
                            int iTotal = -1;
                            if (mbyte.length == 9) {
                                iTotal = (mbyte[4] & 0xFF) << 8;
                                iTotal += (mbyte[5] & 0xFF) << 16;
                                iTotal += (mbyte[6] & 0xFF) << 24;
                                iTotal += (mbyte[3] & 0xFF);
                            }
                            MyLog.info("distance:" + iTotal + " Total:" + (iTotal != -1 ? iTotal : "0"));
                            // This is the last setup reply, so it publishes the limits gathered so
                            // far: speed bounds divided by 10 (8 and 120 become 0.8 and 12.0) with
                            // a level step of 0.1, and incline bounds with a step of 1.
                            deviceSettings = new DeviceSettings(
                                    mBluetooth_Connected_DeviceName,                 // name
                                    mBluetooth_Connected_DeviceAddress,            // Address
                                    (MIN_SPEED / 10f),        // minLevel
                                    (MAX_SPEED / 10f),      // maxLevel
                                    MIN_INCLINE,       // minIncline
                                    MAX_INCLINE,      // maxIncline
                                    0,                       // minWatt
                                    (byte) 0x01,                       // Steps in UI
                                    (byte) 0,                       // Weight in UI
                                    (byte) 0                        // Distance calulate Way
                            );
                            deviceSettings.setStepLevel(0.1f);
                            deviceSettings.setStepIncline(1);
                            MyLog.info("DeviceSettings: " + deviceSettings.toString());

                            finishedSetup = true;
                            dataActive = false;

                            // The reporting loop starts only here, so no SportData goes out before
                            // the limits are known; a repeated total reply replaces the running
                            // loop instead of adding a second one.
                            startSendDataLoop();

                            callback_onConnected(deviceSettings);
                            callback_onMessage(context.getString(R.string.message_alle_geraetedaten_erhalten));
                            break;
                    }
                    break;
                case 0x51:
                    dataActive = true;
                    switch (mbyte[2]) {
                        // Sub-code 0 and any sub-code not listed below are handled as idle,
                        // clearing every status flag.
                        case 0x00:
                        default:
                            MyLog.info("SYS_STATUS/STATUS_NORMAL");
                            checkAndRemove(0x51, 0x00);

                            IS_STATUS_STUDY = false;
                            IS_STATUS_ERRO = false;
                            IS_STATUS_SAFETY = false;
                            IS_RUNNING = false;

                            callback_onMessage(context.getString(R.string.message_alle_geraetedaten_erhalten));
                            break;
                        case 0x02:
                            MyLog.info("SYS_STATUS/STATUS_START");
                            checkAndRemove(0x51, 0x02);

                            IS_RUNNING = false;
                            IS_STATUS_ERRO = false;
                            IS_STATUS_SAFETY = false;

                            // A RUN_WAY still at -1 means no start frame was built through
                            // setStartSport, so the run began on the device; a SetMode frame is
                            // queued for it.
                            if (RUN_WAY == -1) {
                                MyLog.info("Start am Geraet");
                                mListDate.add(command_SetMode());
                            }

                            START_STOP = 1;
                            // Byte 3 of a start status is the countdown, read unsigned.
                            countdown = (int) mbyte[3] & 0xFF;

                            break;
                        case 0x01:
                            MyLog.info("SYS_STATUS/STATUS_END");
                            checkAndRemove(0x51, 0x01);

                            IS_RUNNING = false;
                            IS_STATUS_ERRO = false;
                            IS_STATUS_SAFETY = false;
                            START_STOP = 0;

                            // End, stop and pause frames share the running-frame layout decoded by
                            // decodeData; afterwards a DATA_SPORT request is queued.
                            decodeData(mbyte);

                            mListDate.add(command_SportData());
                            break;
                        case 0x04:
                            MyLog.info("SYS_STATUS/STATUS_STOP");
                            checkAndRemove(0x51, 0x04);

                            IS_RUNNING = false;
                            IS_STATUS_ERRO = false;
                            IS_STATUS_SAFETY = false;
                            START_STOP = 0;

                            decodeData(mbyte);

                            mListDate.add(command_SportData());
                            break;
                        case 0x06:
                            MyLog.info("SYS_STATUS/STATUS_SAFETY");
                            checkAndRemove(0x51, 0x06);

                            IS_RUNNING = false;
                            // Keeping IS_STATUS_SAFETY set makes sendUpdate report safety 1 and
                            // keep the last values instead of zeroing them.
                            IS_STATUS_SAFETY = true;
                            IS_STATUS_ERRO = false;
                            START_STOP = 0;

                            callback_onMessage(context.getString(R.string.message_stop_erhalten));

                            mListDate.add(command_SportData());
                            break;
                        case 0x05:
                            MyLog.info("SYS_STATUS/STATUS_ERROR");
                            checkAndRemove(0x51, 0x05);

                            IS_RUNNING = false;
                            IS_STATUS_ERRO = true;
                            IS_STATUS_SAFETY = false;
                            START_STOP = 0;

                            // The sub-code plus 1000 (1005 here) selects the Connector_Error, and
                            // callback_onError also runs the teardown.
                            callback_onError(Connector_Error.fromId((mbyte[2] + 1000)));
                            mListDate.add(command_SportData());
                            break;
                        case 0x07:
                            MyLog.info("SYS_STATUS/STATUS_STUDY");
                            checkAndRemove(0x51, 0x07);

                            IS_STATUS_STUDY = true;
                            IS_RUNNING = false;
                            IS_STATUS_ERRO = false;
                            IS_STATUS_SAFETY = false;
                            break;
                        case 0x03:
                            MyLog.info("SYS_STATUS/STATUS_RUNNING");
                            checkAndRemove(0x51, 0x03);

                            IS_RUNNING = true;
                            IS_STATUS_ERRO = false;
                            IS_STATUS_SAFETY = false;

                            // Running frames refresh every workout value and reopen the
                            // speed/incline gate.
                            decodeData(mbyte);
                            break;
                        case 0x0A:
                            MyLog.info("SYS_STATUS/STATUS_PAUSED");
                            checkAndRemove(0x51, 0x0A);

                            IS_RUNNING = false;
                            IS_STATUS_ERRO = false;
                            IS_STATUS_SAFETY = false;

                            decodeData(mbyte);

                            mListDate.add(command_SportData());
                            break;
                    }
                    break;
                case 0x52:
                    switch (mbyte[2]) {
                        case 0x00:
                            MyLog.info("SYS_DATA/DATA_SPORT");
                            checkAndRemove(0x52, 0x00);

                            // Bytes 3-4 hold time, 5-6 distance, 7-8 calories and 9-10 steps, each
                            // as a little-endian pair.
                            time = (mbyte[3] & 0xFF) + ((mbyte[4] & 0xFF) << 8);

                            // Bit 7 of byte 6 flags distance in units of ten: bytes 20 81 give
                            // 0x0120 = 288, times 10 = 2880, while 20 01 give 288. The flag is
                            // cleared in the received array itself.
                            if ((mbyte[6] & 0x80) == 128) {
                                mbyte[6] = (byte) (mbyte[6] & 0x7F);
                                try {
                                    distance = (((mbyte[6] & 0xFF) << 8) + (mbyte[5] & 0xFF)) * 10;
                                } catch (Exception e) {
                                    distance = 0;
                                }
                            } else {
                                distance = (mbyte[5] & 0xFF) + ((mbyte[6] & 0xFF) << 8);
                            }
                            calroies = (mbyte[7] & 0xFF) + ((mbyte[8] & 0xFF) << 8);
                            steps = (mbyte[9] & 0xFF) + ((mbyte[10] & 0xFF) << 8);
                            break;
                        case 0x01:
                            MyLog.info("SYS_DATA/DATA_INFO");
                            checkAndRemove(0x52, 0x01);

                            // Bytes 10 to 13 carry the run way, an intensity and a 16-bit
                            // little-endian target. Run way 1 stores the target as time, 2 as
                            // distance, 3 as calories divided by 10, and 5 as time plus intensity;
                            // any other run way sets mode 0.
                            byte runWay = (byte) (mbyte[10] & 0xFF);
                            int intensity = (mbyte[11] & 0xFF);
                            int data = (mbyte[12] & 0xFF) + (mbyte[13] & 0xFF) * 256;

                            RUN_WAY = runWay;
                            if (runWay == 1) {
                                INDOORRUN_MODE = 2;
                                INDOORRUN_TIME_DATA = data;
                            } else if (runWay == 2) {
                                INDOORRUN_MODE = 1;
                                INDOORRUN_DISTANCE_DATA = data;
                            } else if (runWay == 3) {
                                INDOORRUN_MODE = 3;
                                INDOORRUN_CALORIE_DATA = data / 10;
                            } else if (runWay == 5) {
                                INDOORRUN_MODE = 4;
                                INDOORRUN_TIME_DATA = data;
                                INDOORRUN_PARAM_NUM = intensity;
                            } else {
                                INDOORRUN_MODE = 0;
                            }
                            break;
                    }
                    break;
                case 0x53:
                    switch (mbyte[2]) {
                        case 0x00:
                            MyLog.info("SYS_CONTROL/CONTROL_USER");
                            checkAndRemove(0x53, 0x00);

                            // The device acknowledged the user frame, so the workout counts as not
                            // started.
                            START_STOP = 0;
                            break;
                        case 0x01:
                            MyLog.info("SYS_CONTROL/CONTROL_START");
                            checkAndRemove(0x53, 0x01);

                            callback_onMessage(context.getString(R.string.message_start_erhalten));
                            MyLog.info("Countdown vom Geraet: " + (int) mbyte[3]);
                            START_STOP = 1;
                            break;
                        case 0x02:
                            MyLog.info("SYS_CONTROL/CONTROL_RUN");
                            checkAndRemove(0x53, 0x02);

                            break;
                        case 0x03:
                            MyLog.info("SYS_CONTROL/CONTROL_STOP");
                            checkAndRemove(0x53, 0x03);

                            callback_onMessage(context.getString(R.string.message_stop_erhalten));
                            START_STOP = 0;
                            break;
                        case 0x04:
                            MyLog.info("SYS_CONTROL/CONTROL_SPEED");
                            checkAndRemove(0x53, 0x04);

                            break;
                        case 0x05:
                            MyLog.info("SYS_CONTROL/CONTROL_INCLINE");
                            checkAndRemove(0x53, 0x05);

                            break;
                    }
                    break;
            }
        } catch (Exception e) {
            MyLog.error(e.getMessage());
        }
    }

    /**
     * Decodes the layout shared by 0x51 run frames: byte 3 speed in tenths, byte 4 incline, then
     * little-endian pairs 5-6 time, 7-8 distance, 9-10 calories and 11-12 steps, and byte 13 heart
     * rate. For example, 2C 01 in bytes 5-6 is 300 seconds. A frame shorter than 14 bytes throws
     * after the earlier fields are already written, and the caller's catch absorbs it.
     */
    private void decodeData(byte[] mbyte) {
        speed = mbyte[3] & 0xFF;
        incline = mbyte[4] & 0xFF;
        time = (mbyte[5] & 0xFF) + ((mbyte[6] & 0xFF) << 8);
        distance = (mbyte[7] & 0xFF) + ((mbyte[8] & 0xFF) << 8);
        calroies = (mbyte[9] & 0xFF) + ((mbyte[10] & 0xFF) << 8);
        steps = (mbyte[11] & 0xFF) + ((mbyte[12] & 0xFF) << 8);
        heart = mbyte[13] & 0xFF;
        // New speed or incline requests are accepted again only once the device has reported
        // values.
        sperreLevelIncline = false;
    }

    /**
     * Runs on the reporting thread every 500 ms. playmode is 1 while started and running and 3
     * while started but not yet running, with the countdown kept; otherwise it is 0. When stopped,
     * not running and not in safety, the shared fields are zeroed, so a setLevel after a stop
     * sends incline 0; in every other case only the countdown is cleared. Time is split into
     * minutes and seconds (125 s gives 2 and 5), and speed divided by 10 fills both level and
     * speed.
     */
    private void sendUpdate() {
        playmode = 0;

        if (START_STOP == 1 && IS_RUNNING) {
            playmode = 1;
        }
        if (START_STOP == 1 && !IS_RUNNING) {
            playmode = 3;
        } else if (START_STOP == 0 && !IS_RUNNING && !IS_STATUS_SAFETY) {
            speed = 0;
            incline = 0;
            time = 0;
            distance = 0;
            calroies = 0;
            steps = 0;
            countdown = 0;
        } else {
            countdown = 0;
        }

        SportData sportData = new SportData(
                System.currentTimeMillis(),  // timestamp
                time / 60,             // time minutes
                time % 60,             // time seconds
                distance,                        // distance
                calroies / 10,                        // calroies
                0,              // Watt current
                heart,              // heart_pulse
                steps,                        // rpm_stepper
                speed / 10f,                        // level_current
                incline,                        // incline_current
                speed / 10f,                    // speed_current
                0,              //int motor_temperature_encoder,
                0,              //int oil_temperature_encoder,
                playmode,                        // Playmode 0:none 1:Running 3:Start
                SportDataTyp.Sport,
                IS_STATUS_SAFETY ? 1 : 0,
                countdown
        );

        if (callback == null) return;
        callback.onSportData(sportData);
    }

    /**
     * XOR of bytes 1 through length-3, skipping the start byte and the last two slots. Callers
     * fill the payload first and store the result at length-2, before the end byte. For example,
     * 02 51 ?? 03 gives 0x51.
     */
    private byte checksum(byte[] array) {
        int checksum = 0;
        for (int i = 1; i < array.length - 2; i++) {
            checksum = checksum ^ array[i];
        }
        return (byte) checksum;
    }

    /**
     * Marks as answered the first queue entry that reports isSended() and carries the given
     * command byte. The sub-code and the -1 wildcard are checked first, but a match on the command
     * byte alone is also accepted. Removal happens in command_BT_ReadURAT and the polling tick,
     * not here.
     */
    private void checkAndRemove(int scanCMD, int code) {
        if (mListDate == null || mListDate.size() == 0) return;

        for (int i = 0; i < mListDate.size(); i++) {
            if (mListDate.get(i).getData()[1] == (byte) scanCMD && mListDate.get(i).getData()[2] == (byte) code && mListDate.get(i).isSended()) {
                mListDate.get(i).setAwnsered(true);
                return;
            } else if (mListDate.get(i).getData()[1] == (byte) scanCMD && code == -1 && mListDate.get(i).isSended()) {
                mListDate.get(i).setAwnsered(true);
                return;
            } else if (mListDate.get(i).getData()[1] == (byte) scanCMD && mListDate.get(i).isSended()) {
                mListDate.get(i).setAwnsered(true);
                return;
            }
        }
    }

    /**
     * Compares whole frames byte by byte, so a speed frame with other values, or a user frame with
     * another weight, counts as different and is queued as well.
     */
    private boolean contains(List<BluetoothDataModel> listDate, BluetoothDataModel check) {
        if (listDate == null || listDate.size() == 0) return false;
        for (int i = 0; i < listDate.size(); i++) {
            if (Arrays.equals(listDate.get(i).getData(), check.getData())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Writes one frame to the write characteristic using the no-response write type. Each missing
     * prerequisite (device info, GATT handle, permission, service, characteristic) reports its own
     * error, and callback_onError then ends the session for all of them except the permission
     * error. A refused write is only logged, so the frame stays at the queue head and goes out
     * again on the next tick; an accepted write starts the base-class timeout.
     */
    private void command_sendeDataToDevice(byte[] mByte, String mComment) {
        if (mComment == null) mComment = "null";

        if (mBluetoothInfo == null) {
            MyLog.error("mBluetoothInfo null");
            callback_onError(Connector_Error.BluetoothInfo_Null);
            return;
        }

        if (mBluetoothGatt == null) {
            MyLog.error("mBluetoothGatt null");
            callback_onError(Connector_Error.BluetoothAdapter_Null);
            return;
        }
        if (Utils.checkAndroid12BluetoothPermission(context)) {
            MyLog.error("No Bluetooth permission");
            callback_onError(Connector_Error.Bluetooth_No_Permission);
            return;
        }

        BluetoothGattService mService = mBluetoothGatt.getService(SERIAL_PORT);
        if (mService == null) {
            MyLog.error("Service not found!");
            callback_onError(Connector_Error.BluetoothGatt_Service_Not_Found);
            return;
        }

        BluetoothGattCharacteristic mCharacteristic = mService.getCharacteristic(CHARACTERISTIC_SERIAL_PORT_WRITE);

        if (mCharacteristic == null) {
            MyLog.error("Tx charateristic not found!");
            callback_onError(Connector_Error.BluetoothGatt_Tx_Charateristic_Not_Found);
            return;
        }

        MyLog.info("Send to " + Uuids.getGATTCharacteristicName(mCharacteristic) + " - " + mComment + " - " + ByteUtiles.byteArraytoHexString(mByte));
        mCharacteristic.setValue(mByte);
        mCharacteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);

        if (!mBluetoothGatt.writeCharacteristic(mCharacteristic)) {
            MyLog.debug("Tx charateristic write TX error");
        } else {
            startTimeOut();
        }
    }


    /**
     * Enables notifications on the read characteristic, both locally and by writing the
     * descriptor. Completion of the descriptor write arrives in btGattCallback_onDescriptorWrite,
     * which continues the connection. Returns false after reporting an error when the GATT handle,
     * permission, service or characteristic is missing; true only means the requests were issued,
     * and their results are just logged.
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

        BluetoothGattService mService = mBluetoothGatt.getService(SERIAL_PORT);

        if (mService == null) {
            MyLog.error("Service not found!");
            callback_onError(Connector_Error.BluetoothGatt_Service_Not_Found);
            return false;
        }

        BluetoothGattCharacteristic mCharacteristic = mService.getCharacteristic(CHARACTERISTIC_SERIAL_PORT_READ);
        if (mCharacteristic == null) {
            MyLog.error("Rx charateristic not found!");
            callback_onError(Connector_Error.BluetoothGatt_Rx_Charateristic_Not_Found);
            return false;
        }

        MyLog.info("setCharacteristicNotification=" + mBluetoothGatt.setCharacteristicNotification(mCharacteristic, true));

        BluetoothGattDescriptor descriptor = mCharacteristic.getDescriptor(CLIENT_CHARACTERISTIC_CONFIG);
        descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
        MyLog.info("writeDescriptor=" + mBluetoothGatt.writeDescriptor(descriptor));
        return true;
    }

    @Override
    protected void btGattCallback_onReadRemoteRssi(BluetoothGatt gatt, int rssi, int status) {
        if (status == BluetoothGatt.GATT_SUCCESS) {
            callback_onRSSI(rssi);
        }
    }

    /**
     * Each notification on the read characteristic is one reply frame; other characteristics are
     * only logged.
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

        // A successful explicit read of the read characteristic goes through the same parser as a
        // notification.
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
        // Last step of the connection path: once notifications are enabled, setup continues in
        // command_BT_Connected. A failed descriptor write is reported as a failed connection,
        // which also tears the session down.
        MyLog.info(Uuids.GATTDescriptorLogString(gatt, descriptor, status));

        if (status == BluetoothGatt.GATT_SUCCESS) {
            command_BT_Connected();

        } else {
            MyLog.error("Error beim DescriptorWrite " + descriptor.getUuid().toString());
            callback_onError(Connector_Error.BluetoothConnection_Failed);
        }
    }

    /**
     * On connect, it starts the base-class timeout and service discovery, which continues in
     * btGattCallback_onServicesDiscovered. A disconnect with status 133 while no internal scan is
     * running starts a device search instead. Any other disconnect sets the state to NONE and ends
     * the session, either through the lost-connection error while a workout is active (playmode
     * not 0) or directly.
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
            MyLog.info("Attempting to start service discovery:" + mBluetoothGatt.discoverServices());

        } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
            if (!internScanAktiv && status == 133) {
                MyLog.info("Error 133 From GATT -> Start Scan");
                callback_onConnectionStateChange(StateDevice.SEARCHING);
                command_SearchDevice();
            } else {
                internScanAktiv = false;
                callback_onConnectionStateChange(StateDevice.NONE);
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

        // Notification setup follows only after a successful discovery; a failure is only logged.
        if (status == BluetoothGatt.GATT_SUCCESS) {
            if (setCharacteristicNotification())
                MyLog.info("set CharacteristicNotification i.O.");
        } else {
            MyLog.warn("onServicesDiscovered received: " + status);
        }
    }

    @Override
    protected void callback_onConnected(DeviceSettings receivedDeviceSettings) {
        MyLog.info("");
        // The CONNECTED state is reported before the callback receives the settings.
        callback_onConnectionStateChange(StateDevice.CONNECTED);

        if (callback == null) return;
        callback.onConnected(receivedDeviceSettings);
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
     * Every error except a missing permission first runs command_BT_Disconnected, so reporting an
     * error also ends the session. The permission error skips it because that teardown checks the
     * permission itself and reports this same error.
     */
    @Override
    protected void callback_onError(Connector_Error error) {
        MyLog.info("" + error.toString());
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
    protected void callback_onConnectionStateChange(StateDevice state) {
        MyLog.info("onConnectionStateChange = " + state.name());
        if (callback == null) return;
        callback.onConnectionStateChange(state);
    }

    @Override
    public void setSettings(Connector_Base_Helper mconnector_base_helper) {
        connector_base_helper = mconnector_base_helper;
    }

    @Override
    protected void callback_onRSSI(int rssi) {
        if (callback == null) return;
        callback.onRSSI(rssi);
    }

    /**
     * From a stopped state (START_STOP 0), queues a user frame and a SetMode frame first; the
     * start frame is added only when it is not already queued. Building the start frame for the
     * contains check already sets RUN_WAY to 0, so a later STATUS_START is not taken as a start on
     * the device.
     */
    @Override
    public synchronized void setStartSport() {
        MyLog.info("");

        if (START_STOP == 0) {
            MyLog.info("Start mit Nullen aller Werte");
            mListDate.add(command_User());
            mListDate.add(command_SetMode());
        }

        MyLog.info("Run");
        if (!contains(mListDate, command_Start())) {
            MyLog.info("Add StartRun");
            mListDate.add(command_Start());
        }
    }

    /**
     * Pausing queues the stop frame (53 03), and only once.
     */
    @Override
    public synchronized void setPauseSport() {
        MyLog.info("Stop");
        if (!contains(mListDate, command_Stop())) {
            MyLog.info("Add Stop");
            mListDate.add(command_Stop());
        }
    }

    /**
     * Resets by queuing a user frame, which the polling tick drops right after sending it.
     */
    @Override
    public synchronized void setResetSport() {
        MyLog.info("");
        if (!contains(mListDate, command_User())) {
            MyLog.info("Add User");
            mListDate.add(command_User());
        }
    }

    @Override
    public void setUseWatt(boolean mUseWatt) {
        MyLog.info("");
        // nicht unterstuetzt
    }

    @Override
    public void setWatt(float newWatt) {
        MyLog.info("");
        // nicht unterstuetzt
    }

    /**
     * Converts the level to tenths, truncating (6.5 becomes 65), and queues it with the current
     * incline; command_IncAndSpeed clamps both to the device limits while the level field keeps
     * the unclamped value. Calls made while the gate is closed are dropped.
     */
    @Override
    public synchronized void setLevel(float newLevel) {
        MyLog.info("");
        if (sperreLevelIncline) return;
        sperreLevelIncline = true;
        MyLog.info("New level:" + newLevel);
        level = (int) (newLevel * 10);

        if (!contains(mListDate, command_IncAndSpeed(level, incline))) {
            MyLog.info("Add Level");
            mListDate.add(command_IncAndSpeed(level, incline));
        }
    }

    /**
     * Incline is truncated toward zero (2.9 becomes 2) and sent with the last requested level.
     * That level is 0 until a level has been set, and it is then clamped up to MIN_SPEED.
     */
    @Override
    public synchronized void setIncline(float newIncline) {
        MyLog.info("");
        if (sperreLevelIncline) return;
        sperreLevelIncline = true;
        MyLog.info("New incline:" + newIncline);
        incline = (int) newIncline;

        if (!contains(mListDate, command_IncAndSpeed(level, incline))) {
            MyLog.info("Add Incline");
            mListDate.add(command_IncAndSpeed(level, incline));
        }
    }

    /**
     * Sets both targets in one frame under the same gate as setLevel and setIncline.
     */
    @Override
    public synchronized void setLevelIncline(float newLevel, float newIncline) {
        MyLog.info("");
        if (sperreLevelIncline) return;
        sperreLevelIncline = true;
        MyLog.info("New level:" + newLevel + "New incline:" + newIncline);
        level = (int) (newLevel * 10);
        incline = (int) newIncline;

        if (!contains(mListDate, command_IncAndSpeed(level, incline))) {
            MyLog.info("Add Level+Incline");
            mListDate.add(command_IncAndSpeed(level, incline));
        }
    }

    @Override
    public void destroy() {
        // Disconnects and closes without the run-state reset done in command_BT_Disconnected, then
        // lets the base class finish.
        MyLog.info("");


        disconnect_BT_Device();
        command_BT_Close();
        super.onDestroy();
    }
    //******************************************************************************************************
    // Startbefehl fuer Controller
    //******************************************************************************************************

    private byte[] command_UserInfo() {
        int id = 51972;
        int weight = 60;

        if (connector_base_helper == null || connector_base_helper.getUser() == null) {
        } else {
            id = Long.valueOf(connector_base_helper.getUser().getUid()).intValue();
            weight = (int) connector_base_helper.getUser().getWeight();
        }

        byte[] mByte = new byte[10];
        mByte[0] = 0x02;                                        // Start
        mByte[1] = 0x00;                                        // CMDCODE
        mByte[2] = 0x00;                                        // Code
        mByte[3] = (byte) (id & 0xFF & 0xFF);                   // ID 1
        mByte[4] = (byte) (((id & 0xFF00) >> 8) & 0xFF);        // ID 2
        mByte[5] = (byte) (((id & 0xFF0000) >> 16) & 0xFF);     // ID 3
        mByte[6] = (byte) (((id & 0xFF000000) >> 24) & 0xFF);   // ID 4
        mByte[7] = (byte) (weight & 0xFF);                      // Gewicht

        mByte[8] = checksum(mByte);                             // Checksumme
        mByte[9] = 0x03;                                        // Ende

        MyLog.info("AddToList: " + ByteUtiles.byteArraytoHexString(mByte));
        return mByte;
    }

    /**
     * Model request whose payload is the phone's current date and time: year since 2000, month
     * 1-12, day, hour, minute and second, one byte each.
     */
    private BluetoothDataModel command_GetInfo_Model() {
        Calendar cal_Now = Calendar.getInstance();
        int Y = cal_Now.get(Calendar.YEAR) - 2000;
        int M = cal_Now.get(Calendar.MONTH) + 1;
        int D = cal_Now.get(Calendar.DAY_OF_MONTH);
        int H = cal_Now.get(Calendar.HOUR_OF_DAY);
        int I = cal_Now.get(Calendar.MINUTE);
        int S = cal_Now.get(Calendar.SECOND);

        byte[] mByte = new byte[11];
        mByte[0] = 0x02;    // Start
        mByte[1] = 0x50;    // CMDCODE
        mByte[2] = 0x00;    // Code 0:SYS_INFO/INFO_MODEL 1:INFO_DATE 2:INFO_SPEED 3:INFO_INCLINE 4:INFO_TOTAL
        mByte[3] = (byte) Y;
        mByte[4] = (byte) M;
        mByte[5] = (byte) D;
        mByte[6] = (byte) H;
        mByte[7] = (byte) I;
        mByte[8] = (byte) S;

        mByte[9] = checksum(mByte);     // Checksumme
        mByte[10] = 0x03;               // Ende

        MyLog.info("AddToList: " + ByteUtiles.byteArraytoHexString(mByte));
        return new BluetoothDataModel(mByte, "Info_Model");
    }

    private BluetoothDataModel command_GetInfo_Speed() {
        byte[] mByte = new byte[5];
        mByte[0] = 0x02;    // Start
        mByte[1] = 0x50;    // CMDCODE
        mByte[2] = 0x02;    // Code 0:SYS_INFO/INFO_MODEL 1:INFO_DATE 2:INFO_SPEED 3:INFO_INCLINE 4:INFO_TOTAL

        mByte[3] = checksum(mByte);     // Checksumme
        mByte[4] = 0x03;               // Ende

        MyLog.info("AddToList: " + ByteUtiles.byteArraytoHexString(mByte));
        return new BluetoothDataModel(mByte, "Info_Speed");
    }

    private BluetoothDataModel command_GetInfo_Incline() {
        byte[] mByte = new byte[5];
        mByte[0] = 0x02;    // Start
        mByte[1] = 0x50;    // CMDCODE
        mByte[2] = 0x03;    // Code 0:SYS_INFO/INFO_MODEL 1:INFO_DATE 2:INFO_SPEED 3:INFO_INCLINE 4:INFO_TOTAL

        mByte[3] = checksum(mByte);     // Checksumme
        mByte[4] = 0x03;               // Ende

        MyLog.info("AddToList: " + ByteUtiles.byteArraytoHexString(mByte));
        return new BluetoothDataModel(mByte, "Info_Incline");
    }

    private BluetoothDataModel command_GetInfo_Total() {
        byte[] mByte = new byte[5];
        mByte[0] = 0x02;    // Start
        mByte[1] = 0x50;    // CMDCODE
        mByte[2] = 0x04;    // Code 0:SYS_INFO/INFO_MODEL 1:INFO_DATE 2:INFO_SPEED 3:INFO_INCLINE 4:INFO_TOTAL

        mByte[3] = checksum(mByte);     // Checksumme
        mByte[4] = 0x03;               // Ende

        // Building this request sets the marker that lets a STATUS_START be recognized as started
        // on the device until a start frame is built.
        RUN_WAY = -1;
        MyLog.info("AddToList: " + ByteUtiles.byteArraytoHexString(mByte));
        return new BluetoothDataModel(mByte, "Info_Total");
    }

    /**
     * Status poll sent directly by the polling tick whenever the queue is empty; it never enters
     * mListDate.
     */
    private byte[] command_GetStatus() {
        if (MyHomeFIT.DEBUG_HOMETRAINER_DATA) MyLog.info("");

        byte[] mByte = new byte[4];
        mByte[0] = 0x02;    // Start
        mByte[1] = 0x51;    // CMDCODE

        mByte[2] = checksum(mByte);     // Checksumme
        mByte[3] = 0x03;               // Ende

        return mByte;
    }

    /**
     * Requests the DATA_SPORT record; queued after end, stop, pause, safety and error statuses.
     */
    private BluetoothDataModel command_SportData() {
        byte[] mByte = new byte[5];
        mByte[0] = 0x02;    // Start
        mByte[1] = 0x52;    // CMDCODE
        mByte[2] = 0x00;    // Code 0:SYS_DATA/DATA_SPORT 1: SYS_DATA/DATA_INFO

        mByte[3] = checksum(mByte);     // Checksumme
        mByte[4] = 0x03;               // Ende

        MyLog.info("AddToList: " + ByteUtiles.byteArraytoHexString(mByte));
        return new BluetoothDataModel(mByte, "Data_Sport");
    }

    /**
     * DATA_INFO frame with four zero payload bytes; queued before a start from idle and when a run
     * starts on the device.
     */
    private BluetoothDataModel command_SetMode() {
        byte[] mByte = new byte[9];
        mByte[0] = 0x02;    // Start
        mByte[1] = (byte) 0x52; // CMDCODE
        mByte[2] = (byte) 0x01; // Code 0:SYS_DATA/DATA_SPORT 1: SYS_DATA/DATA_INFO

        mByte[3] = (byte) 0x00;
        mByte[4] = (byte) 0x00;
        mByte[5] = (byte) 0x00;
        mByte[6] = (byte) 0x00;

        mByte[7] = checksum(mByte);     // Checksumme
        mByte[8] = 0x03;               // Ende

        MyLog.info("AddToList: " + ByteUtiles.byteArraytoHexString(mByte));
        return new BluetoothDataModel(mByte, "Set_Mode");
    }

    private BluetoothDataModel command_User1() {
        byte[] mByte = new byte[13];
        mByte[0] = 0x02;    // Start
        mByte[1] = (byte) 0x53; // CMDCODE
        mByte[2] = (byte) 0x00; // Code SYS_CONTROL/CONTROL_USER

        mByte[7] = (byte) 0x3C; // Gewicht

        mByte[8] = (byte) 0xAA;
        mByte[9] = (byte) 0x19;
        mByte[10] = (byte) 0x00;

        mByte[11] = checksum(mByte);     // Checksumme
        mByte[12] = 0x03;               // Ende

        MyLog.info("AddToList: " + ByteUtiles.byteArraytoHexString(mByte));
        return new BluetoothDataModel(mByte, "User_1");
    }

    /**
     * Without a user from the helper, falls back to id 51972 and weight 60. The id goes out
     * little-endian in bytes 3 to 6 and the weight in a single byte, so 51972 (0xCB04) becomes 04
     * CB 00 00 and 60 becomes 3C; weights above 255 wrap, so 300 becomes 44.
     */
    private BluetoothDataModel command_User() {
        int id = 51972;
        int weight = 60;

        if (connector_base_helper == null || connector_base_helper.getUser() == null) {
        } else {
            id = Long.valueOf(connector_base_helper.getUser().getUid()).intValue();
            weight = (int) connector_base_helper.getUser().getWeight();
        }

        byte[] mByte = new byte[10];
        mByte[0] = 0x02;                                        // Start
        mByte[1] = (byte) 0x53;                                 // CMDCODE
        mByte[2] = (byte) 0x00;                                 // Code SYS_CONTROL/CONTROL_USER
        mByte[3] = (byte) (id & 0xFF & 0xFF);                   // ID 1
        mByte[4] = (byte) (((id & 0xFF00) >> 8) & 0xFF);        // ID 2
        mByte[5] = (byte) (((id & 0xFF0000) >> 16) & 0xFF);     // ID 3
        mByte[6] = (byte) (((id & 0xFF000000) >> 24) & 0xFF);   // ID 4
        mByte[7] = (byte) (weight & 0xFF);                      // Gewicht

        mByte[8] = checksum(mByte);     // Checksumme
        mByte[9] = 0x03;               // Ende

        MyLog.info("AddToList: " + ByteUtiles.byteArraytoHexString(mByte));
        return new BluetoothDataModel(mByte, "User");
    }

    /**
     * Bytes 3 to 7 stay zero, including the wait byte. Building the frame resets RUN_WAY to 0 even
     * when the caller uses it only for a contains check.
     */
    private BluetoothDataModel command_Start() {
        byte[] mByte = new byte[10];
        mByte[0] = 0x02;    // Start
        mByte[1] = (byte) 0x53; // CMDCODE
        mByte[2] = (byte) 0x01; // Code SYS_CONTROL/CONTROL_START

        mByte[7] = (byte) 0x00; // Wait

        mByte[8] = checksum(mByte);     // Checksumme
        mByte[9] = 0x03;               // Ende

        RUN_WAY = 0;
        MyLog.info("AddToList: " + ByteUtiles.byteArraytoHexString(mByte));
        return new BluetoothDataModel(mByte, "Start");
    }

    private BluetoothDataModel command_Stop() {
        byte[] mByte = new byte[5];
        mByte[0] = 0x02;    // Start
        mByte[1] = (byte) 0x53; // CMDCODE
        mByte[2] = (byte) 0x03; // Code SYS_CONTROL/CONTROL_STOP

        mByte[3] = checksum(mByte);     // Checksumme
        mByte[4] = 0x03;               // Ende

        MyLog.info("AddToList: " + ByteUtiles.byteArraytoHexString(mByte));
        return new BluetoothDataModel(mByte, "Stop");
    }

    private BluetoothDataModel command_Pause() {
        byte[] mByte = new byte[5];
        mByte[0] = 0x02;    // Start
        mByte[1] = (byte) 0x53; // CMDCODE
        mByte[2] = (byte) 0x0A; // Code Pause

        mByte[3] = checksum(mByte);     // Checksumme
        mByte[4] = 0x03;               // Ende

        MyLog.info("AddToList: " + ByteUtiles.byteArraytoHexString(mByte));
        return new BluetoothDataModel(mByte, "Pause");
    }

    private BluetoothDataModel command_Continue() {
        byte[] mByte = new byte[5];
        mByte[0] = 0x02;    // Start
        mByte[1] = (byte) 0x53; // CMDCODE
        mByte[2] = (byte) 0x09; // Code Continue

        mByte[3] = checksum(mByte);     // Checksumme
        mByte[4] = 0x03;               // Ende

        MyLog.info("AddToList: " + ByteUtiles.byteArraytoHexString(mByte));
        return new BluetoothDataModel(mByte, "Continue");
    }

    /**
     * Clamps speed (tenths) and incline to the limits from the info replies before building the
     * CONTROL_RUN frame; with limits 8 to 120, a speed of 150 goes out as 120 and a speed of 5 as
     * 8.
     */
    private BluetoothDataModel command_IncAndSpeed(int speed, int incLine) {
        // Auf min/max begrenzen
        if (speed < MIN_SPEED) {
            MyLog.info("speed < MIN_SPPED: " + speed);
            speed = MIN_SPEED;
        }
        if (speed > MAX_SPEED) {
            MyLog.info("speed > MAX_SPEED: " + speed);
            speed = MAX_SPEED;
        }
        if (incLine < MIN_INCLINE) {
            MyLog.info("incLine < MIN_INCLINE: " + incLine);
            incLine = MIN_INCLINE;
        }
        if (incLine > MAX_INCLINE) {
            MyLog.info("incLine > MAX_INCLINE: " + incLine);
            incLine = MAX_INCLINE;
        }

        byte[] mByte = new byte[7];
        mByte[0] = 0x02;    // Start
        mByte[1] = (byte) 0x53; // CMDCODE
        mByte[2] = (byte) 0x02; // Code SYS_CONTROL/CONTROL_RUN

        mByte[3] = (byte) speed;     // Speed
        mByte[4] = (byte) incLine;     // Incline

        mByte[5] = checksum(mByte);     // Checksumme
        mByte[6] = 0x03;               // Ende

        MyLog.info("AddToList: " + ByteUtiles.byteArraytoHexString(mByte));
        return new BluetoothDataModel(mByte, "Speed_Incline");
    }


    /**
     * Replaces any previous polling executor so that one 300 ms loop runs; the first tick comes
     * after one full period. The stop flag is cleared first so the new ticks are not skipped.
     */
    private void startSportDataRefresh() {
        MyLog.info("");

        removeUpdateSportInfo_Handler = false;

        if (mUpdateSportInfoExecutor != null) mUpdateSportInfoExecutor.shutdown();
        mUpdateSportInfoExecutor = Executors.newSingleThreadScheduledExecutor();
        mUpdateSportInfoExecutor.scheduleAtFixedRate(this.mUpdateSportInfo_Runnable, updateSportInfoTime, updateSportInfoTime, TimeUnit.MILLISECONDS);
    }

    /**
     * Same replace-and-start pattern for the 500 ms reporting loop, with the first report sent at
     * once.
     */
    private void startSendDataLoop() {
        MyLog.info("");

        removeSendDataLoop_Handler = false;

        if (mSendDataLoopExecutor != null) mSendDataLoopExecutor.shutdown();
        mSendDataLoopExecutor = Executors.newSingleThreadScheduledExecutor();
        mSendDataLoopExecutor.scheduleAtFixedRate(mSendDataLoop_Runnable, 0, 500, TimeUnit.MILLISECONDS);
    }

    /**
     * Sets both stop flags and then shuts the executors down. Shutdown does not interrupt a tick
     * that is already running, and the flags make any tick that still starts return at once.
     */
    private void clearConnectCallbacks() {
        MyLog.info("");

        removeUpdateSportInfo_Handler = true;

        if (mUpdateSportInfoExecutor != null) mUpdateSportInfoExecutor.shutdown();

        removeSendDataLoop_Handler = true;
        if (mSendDataLoopExecutor != null) mSendDataLoopExecutor.shutdown();
    }

    /**
     * Polling tick, run under the outer object's monitor, the same lock held by the synchronized
     * reply parser and setters. Each tick sends at most one frame: the queue head, or a status
     * poll when the queue is empty.
     */
    private class UpdateSportInfo implements Runnable {
        final Connector_Laufband_FitShow outerClass;

        UpdateSportInfo(Connector_Laufband_FitShow outerClass) {
            this.outerClass = outerClass;
        }

        @Override
        public void run() {
          synchronized (outerClass) {

            if (outerClass.removeUpdateSportInfo_Handler) {
                MyLog.warn("Wird aber nicht mehr ausgeführt");
                return;
            }
            MyLog.info("mListDate.size " + outerClass.mListDate.size());
            if (outerClass.mListDate.size() > 0) {
                // A head still queued after 20 sends is dropped and reported as a write error,
                // which also ends the session.
                if (outerClass.mListDate.get(0).getSendCount() >= 20) {
                    MyLog.error("SendCount >= 20 mListDate.remove(0)  - " + outerClass.mListDate.get(0).getComment() + " - " + ByteUtiles.byteArraytoHexString(outerClass.mListDate.get(0).getData()));

                    try {
                        outerClass.mListDate.remove(0);
                        outerClass.callback_onError(Connector_Error.BluetoothGatt_Tx_Charateristic_Write_Error);
                    } catch (Exception e) {
                        MyLog.warn(e.getMessage());
                    }

                } else {
                    // The count rises before the write, so a head whose write is refused still
                    // moves toward the drop limits.
                    outerClass.mListDate.get(0).setSendCount(outerClass.mListDate.get(0).getSendCount() + 1);

                    outerClass.command_sendeDataToDevice(outerClass.mListDate.get(0).getData(), outerClass.mListDate.get(0).getComment());

                    // Command_User sofort loeschen, keine Antwort erwartet

                    if (outerClass.mListDate.size() > 0 && outerClass.mListDate.get(0) != null && outerClass.mListDate.get(0).getData().length >= 3 && outerClass.mListDate.get(0).getData()[1] == (byte) 0x53 && outerClass.mListDate.get(0).getData()[2] == (byte) 0x00) {
                        MyLog.info("command_User gesendet->Sofort loeschen, keine Antwort erwartet");
                        try {
                            outerClass.mListDate.remove(0);
                        } catch (Exception e) {
                            MyLog.warn(e.getMessage());
                        }
                    }
                }
            } else {
                // Status polls keep replies flowing while idle, and those replies feed decodeData
                // and the run flags.
                outerClass.command_sendeDataToDevice(outerClass.command_GetStatus(), "GetStatus");
            }
          }
        }
    }

    /**
     * Reporting tick: returns at once after clearConnectCallbacks; otherwise it pushes one
     * SportData through sendUpdate.
     */
    private class SendDataLoop implements Runnable {
        final Connector_Laufband_FitShow outerClass;

        SendDataLoop(Connector_Laufband_FitShow outerClass) {
            this.outerClass = outerClass;
        }

        @Override
        public void run() {
            if (outerClass.removeSendDataLoop_Handler) {
                MyLog.warn("Wird aber nicht mehr ausgeführt");
                return;
            }
            outerClass.sendUpdate();
        }
    }


}
