/*
 * Drives a rowing machine that speaks a framed serial protocol over a BLE serial-port service,
 * turning its replies into SportData for the app and turning start, pause, reset and resistance
 * requests into command frames. Outgoing frames wait in the shared queue mListDate; a
 * single-thread scheduler sends the queue head every 300 ms, retries it until a reply marks it
 * answered, gives up after 10 tries and sends a status request when the queue is empty. Replies
 * arrive as notifications on the read characteristic and go to command_BT_ReadURAT, which marks
 * the matching queued frame, updates the state fields, queues follow-up data requests and then
 * calls sendUpdate. The connection has to come up in a set order: connect, discoverServices,
 * onServicesDiscovered enables notifications, a successful descriptor write runs
 * command_BT_Connected, and that fills the queue and starts the scheduler.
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
 * Rudergerät Telegrammaufbau: jedes Telegramm beginnt mit 0x02 (STX) und endet mit 0x03 (ETX), zwischen den beiden
 * Bytes steht der eigentliche Telegramminhalt. Das erste Byte innerhalb von <STX> und <ETX> gibt die Klasse des
 * Telegramms an.
 * STX 1 Klasse n Daten [CS] ETX
 * CS = Check Sum (XOR aller Bytes zwischen STX und CS)
 * <p>
 * SYS_INFO = 0x41   Geräteabhängige Daten
 * SYS_STATUS = 0x42
 * SYS_DATA = 0x43   Sportdaten
 * SYS_CONTROL = 0x44   Zum Setzen von Geräteparametern
 * SYS_INFO_V2 = 0x50
 * SYS_RESET = 0x53
 * SYS_ERROR = 0x7f  Wird vom Hometrainer gesendet, wenn ein Datenpaket fehlerhaft ist
 */
public class Connector_Rowing_FitShow extends Connector_Base {
    public Connector_Rowing_FitShow(Context context, Connector_Base_Helper connector_base_helper, Connector_Interface callback) {
        super(context, connector_base_helper, callback);
    }

    /**
     * Client characteristic configuration descriptor; setCharacteristicNotification writes
     * ENABLE_NOTIFICATION_VALUE to it so the device pushes replies.
     */
    private final UUID CLIENT_CHARACTERISTIC_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    /**
     * Service that holds both serial characteristics; it is looked up again on every send and when
     * notifications are enabled.
     */
    private final UUID SERIAL_PORT = UUID.fromString("0000fff0-0000-1000-8000-00805f9b34fb");
    /**
     * Command frames are written here as write-without-response.
     */
    private final UUID CHARACTERISTIC_SERIAL_PORT_WRITE = UUID.fromString("0000fff2-0000-1000-8000-00805f9b34fb");
    /**
     * Only values from this characteristic reach the frame parser, whether they come by
     * notification or by read.
     */
    private final UUID CHARACTERISTIC_SERIAL_PORT_READ = UUID.fromString("0000fff1-0000-1000-8000-00805f9b34fb");


    /**
     * Set only by STATUS replies: true on STATUS_ERROR, false on the other status sub-commands.
     */
    private boolean IS_STATUS_ERRO;
    /**
     * Together with START_STOP it decides programmModus in sendUpdate: START_STOP 1 and running
     * means workout, START_STOP 1 and not running means pause.
     */
    private boolean IS_RUNNING;
    private String FACTORY_DATE;
    private int MAX_LEVEL;
    private int MAX_INCLINE;
    private int UNIT;
    /**
     * Taken from bit 1 of the INFO_INCLINE reply; setPauseSport sends a pause frame when it is
     * true and a stop frame when it is false.
     */
    private boolean HAS_PAUSE;
    private int PAUSE;
    private int START_STOP;
    /**
     * Set to -1 each time the totals request is built, then replaced by byte 10 of a DATA_INFO
     * reply.
     */
    private byte RUN_WAY;
    private int INDOORRUN_MODE;
    private int INDOORRUN_DISTANCE_DATA;
    private int INDOORRUN_TIME_DATA;
    private int INDOORRUN_PARAM_NUM;
    private int INDOORRUN_CALORIE_DATA;
    private String DEVICE_ID;
    private String DEVICE_ID_NAME;
    private int distance;
    private int time;
    /**
     * Holds the raw two-byte speed times 10 (see decodeData); sendUpdate divides by 200 for the
     * 500 m time and by 100 for calories.
     */
    private int speed;
    private int calroies;
    private int stroke;
    /**
     * MIN_LEVEL and MIN_INCLINE are never assigned in this class, so they stay 0 and act as the
     * lower clamp in command_IncAndLevel and as the minimums in DeviceSettings.
     */
    private int MIN_LEVEL;
    private int MIN_INCLINE;
    private int level;
    private int incline;
    private int spm;
    private int watt;
    private int heart;
    private int playmode;
    /**
     * Set only in decodeData, so it moves forward only when a status reply carries live values;
     * sendUpdate copies it to lastTimeStamp after each update.
     */
    private long aktuellerTimeStamp;
    private long lastTimeStamp;
    /**
     * Calories summed from speed over time in sendUpdate; only setResetSport sets it back to 0,
     * and it is sent to the app truncated to an int.
     */
    private double dCalories;
    /**
     * Countdown byte from STATUS_START; sendUpdate clears it after the first update in workout
     * mode, so it goes out with only one running update.
     */
    private int countdown;

    /**
     * Used as both the initial delay and the fixed rate of the send loop, so one queued frame goes
     * out about every 300 ms.
     */
    final long updateSportInfoTime = 300;       //UpdateTimer 300ms
    private ScheduledExecutorService mUpdateSportInfoExecutor;
    /**
     * One Runnable is kept and handed to every new executor that startSportDataRefresh creates.
     */
    private final Runnable mUpdateSportInfo_Runnable = new UpdateSportInfo(this);

    /**
     * One tick of the send loop: remove the head once it is sent and answered, drop it after 10
     * tries, queue a status ping if the queue is empty, then send the head and mark it sent.
     * Replies never remove frames themselves; checkAndRemove only marks them, and removal happens
     * here.
     */
    private class UpdateSportInfo implements Runnable {
        final Connector_Rowing_FitShow outerClass;

        UpdateSportInfo(Connector_Rowing_FitShow outerClass) {
            this.outerClass = outerClass;
        }

        @Override
        public void run() {
            // clearConnectCallbacks sets this flag before it shuts the executor down, so a tick
            // that runs after disconnect does nothing.
            if (removeUpdateSportInfo_Handler) {
                MyLog.warn("Wird aber nicht mehr ausgeführt");
                return;
            }
            MyLog.info("mListDate.size " + mListDate.size());

            // A frame stays at the head and is sent again on each tick until checkAndRemove has
            // marked it answered, so lost writes and lost replies both lead to a resend.
            if (mListDate.size() > 0 && mListDate.get(0).isSended() && mListDate.get(0).isAwnsered()) {
                try {
                    MyLog.info("Awnserd mListDate.remove(0) " + ByteUtiles.byteArraytoHexString(mListDate.get(0).getData()));
                    mListDate.remove(0);
                } catch (Exception e) {
                    MyLog.warn(e.getMessage());
                }
            }

            //max. 10 Sendeversuche, danach wird der Befehl verworfen
            if (mListDate.size() > 0) {
                // At 300 ms per tick, 10 tries cover about 3 seconds. callback_onError also calls
                // command_BT_Disconnected, which stops this loop, so the return keeps this tick
                // from sending anything further.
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

            boolean sendState = false;
            // An empty queue gets a status request. Its STATUS reply queues a DATA_SPORT request
            // in turn, so while the device is connected the loop keeps alternating between the two
            // requests.
            if (mListDate.isEmpty()) {
                MyLog.info("mListDate.size leer - Add Ping");
                if (!contains(mListDate, command_GetStatus())) {
                    mListDate.add(command_GetStatus());
                }

            }
            if (mListDate.size() > 0) {
                try {
                    // The count goes up before the write, so failed writes count toward the limit
                    // of 10 as well.
                    mListDate.get(0).setSendCount(mListDate.get(0).getSendCount() + 1);
                    sendState = command_sendeDataToDevice(mListDate.get(0).getData());
                    mListDate.get(0).setSended(sendState);
                    // Marks a sent SYS_INFO_V2 frame answered at once, so the time frame is
                    // removed on the next tick even if the device sends no 0x50 reply.
                    checkAndRemove(0x50, 0x00);
                } catch (Exception e) {
                    MyLog.warn(e.getMessage());
                }
            }
            if (!sendState) {
                MyLog.error("Nicht gesendet");
            } else {
                // Only a write that started restarts the base timeout; command_BT_ReadURAT calls
                // resetTimeOut when any reply arrives.
                startTimeOut();
            }
        }
    }

    /**
     * Stop flag for UpdateSportInfo: clearConnectCallbacks sets it and startSportDataRefresh
     * clears it.
     */
    private boolean removeUpdateSportInfo_Handler = false;

    /**
     * Built from the INFO_INCLINE reply and passed to callback_onConnected; command_BT_Close sets
     * it back to null.
     */
    private DeviceSettings deviceSettings = null;

    /**
     * Queue of outgoing frames with their sent, answered and try-count marks; the scheduler thread
     * and the Bluetooth callbacks both change it, and the CopyOnWriteArrayList lets contains
     * iterate a snapshot while other threads add or remove.
     */
    private final List<BluetoothDataModel> mListDate = new CopyOnWriteArrayList<>();

    /**
     * Runs after notifications are enabled. The first frames queued are the time setting, the
     * level and incline limits (whose reply builds DeviceSettings and reports the connection), a
     * data reset, a status request and the totals request. Starting the send loop last means it
     * finds them all waiting.
     */
    private void command_BT_Connected() {
        MyLog.info("");
        //StatusFenster
        callback_onConnectionStateChange(StateDevice.PROTOCOL_CONNECTING);
        callback_onMessage(context.getString(R.string.message_verbunden_sende_userdaten));

        callback_onMessage(context.getString(R.string.message_fordere_geraeteinfos_an));

        mListDate.add(command_SetInfo_Model_V2());
        mListDate.add(command_GetInfo_Incline());

        mListDate.add(command_Reset_Data());
        mListDate.add(command_GetStatus());
        mListDate.add(command_GetInfo_Total());

        //Start
        startSportDataRefresh();
    }

    /**
     * Clears the workout state so that sendUpdate would report no workout, tells the app, then
     * disconnects and closes the GATT link.
     */
    private void command_BT_Disconnected() {
        MyLog.info("");
        START_STOP = 0;
        IS_RUNNING = false;

        resetTimeOut();

        callback_onRSSI(0);
        callback_onDisconnected();

        //StatusFenster
        callback_onMessage(context.getString(R.string.message_verbindung_getrennt));

        disconnect_BT_Device();

        command_BT_Close();
    }

    /**
     * Diese Methode nur nutzen, wenn man nicht mehr mit dem aktuellen Device arbeitet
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
     * Parses one frame laid out as STX, class, sub-command, data, CS, ETX. The STX/ETX and
     * checksum tests only write to the log, and the whole body sits in a try block, so an index
     * error on a short frame is logged and sendUpdate is not reached for that frame.
     */
    private void command_BT_ReadURAT(byte[] data) {
        resetTimeOut();
        try {
            MyLog.info("Recieve: " + ByteUtiles.byteArraytoDecString(data) + " (" + ByteUtiles.byteArraytoHexString(data) + ")");
            // <STX> <CLASS> <DATA> <CS> <ETX>

            int len = data.length;
            //Prüfen, ob das Telegramm STX und ETX enthält
            if ((data[0] != 0x02) || (data[len - 1] != 0x03)) {
                MyLog.error("Falsches Telegramm erkannt");
            }

            byte CalCS = 0x00;
            // XOR of everything between STX and CS, the same range as checksum(). Example: the
            // status request 02 42 CS 03 has only byte 1 in range, so CS is 0x42.
            for (int i = 1; i < len - 2; i++) {
                CalCS ^= data[i];     //berechne Checksumme
            }


            if (CalCS != data[len - 2]) {
                MyLog.error("Checksumme ist falsch");
            }

            // Dispatch first on the class byte, then on the sub-command byte data[2]; each branch
            // calls checkAndRemove with its pair so that the matching queued request counts as
            // answered.
            switch (data[1]) {
                case 0x41: //SYS_INFO
                    switch (data[2]) {

                        case 0x01: //INFO_MODEL
                            MyLog.info("SYS_INFO/INFO_MODEL 0x41 0x01");
                            checkAndRemove(0x41, 0x01);

                            if (data.length == 12 || data.length == 8) {
                                // data[5]:data[4] form a little-endian 16-bit number that sits
                                // below data[3]. Example: data[3]=0x01, data[4]=0x02, data[5]=0x00
                                // gives 0x010002, hex "10002", which the loop pads to "010002",
                                // and DEVICE_ID_NAME "1-2".
                                int DeviceID_D1_2 = ((data[5] & 0xFF) << 8) + (data[4] & 0xFF);
                                StringBuilder DeviceID = new StringBuilder(Integer.toHexString(((data[3] & 0xFF) << 16) + DeviceID_D1_2));
                                DEVICE_ID_NAME = Integer.toHexString(data[3] & 0xFF) + "-" + DeviceID_D1_2;
                                //auf 6 Stellen mit führenden Nullen auffüllen
                                int front0 = 6 - DeviceID.length();
                                for (int i = 0; i < front0; i++)
                                    DeviceID.insert(0, "0");
                                DEVICE_ID = DeviceID.toString();
                            }

                            MyLog.info("DEVICE_ID:" + DEVICE_ID + " DEVICE_ID_NAME:" + DEVICE_ID_NAME);
                            break;
                        case 0x04: //INFO_DATE
                            MyLog.info("SYS_INFO/INFO_DATE 0x41 0x04");
                            checkAndRemove(0x41, 0x04);
                            // An 8-byte frame carries 4 bytes after the class and sub-command.
                            // data[3] + 2000 is added as integers before it is joined to the text,
                            // and month and day are written as two digits each: data[4]=7 becomes
                            // "07".
                            if (data.length - 4 == 4) {
                                FACTORY_DATE = data[3] + 2000 + "-" + (data[4] / 10) + (data[4] % 10) + "-" + (data[5] / 10) + (data[5] % 10);
                            } else {
                                FACTORY_DATE = "NO_SUPPORT";
                            }

                            MyLog.info("FACTORY_DATE:" + FACTORY_DATE);
                            break;
                        case 0x03: //INFO_TOTAL
                            MyLog.info("SYS_INFO/INFO_TOTAL 0x41 0x03");
                            checkAndRemove(0x41, 0x03);
                            long maxDistance = ((data[5] & 0xFF) << 24) + ((data[4] & 0xFF) << 16) + ((data[3] & 0xFF) << 8) + (data[2] & 0xFF);
                            MyLog.info("maxDistance: " + maxDistance);
                            break;
                        case 0x02: //INFO_INCLINE
                            MyLog.info("SYS_INFO/INFO_INCLINE 0x41 0x02");
                            checkAndRemove(0x41, 0x02);
                            // Only this reply creates DeviceSettings and calls
                            // callback_onConnected, so the app sees CONNECTED only after the
                            // device has sent its limits. Example: data[5]=0x03 gives UNIT 1 and
                            // PAUSE 1, so HAS_PAUSE is true.
                            MAX_LEVEL = ByteUtiles.byteToint(data[3]);
                            MAX_INCLINE = ByteUtiles.byteToint(data[4]);

                            UNIT = data[5] & 1;
                            PAUSE = (data[5] & 2) != 0 ? 1 : 0;
                            HAS_PAUSE = (PAUSE == 1);

                            MyLog.info("MAX_LEVEL:" + MAX_LEVEL + " MAX_INCLINE:" + MAX_INCLINE + " UNIT:" + UNIT + " PAUSE:" + PAUSE);
                            deviceSettings = new DeviceSettings(mBluetooth_Connected_DeviceName, mBluetooth_Connected_DeviceAddress, MIN_LEVEL, MAX_LEVEL, MIN_INCLINE, MAX_INCLINE, 0, (byte) 1, (byte) 1, (byte) PAUSE);
                            MyLog.info("DeviceSettings: " + deviceSettings);
                            callback_onConnected(deviceSettings);


                            //StatusFenster
                            callback_onMessage(context.getString(R.string.message_alle_geraetedaten_erhalten));
                            break;
                        case 0x05: //INFO_SPEED
                            MyLog.info("SYS_INFO/INFO_SPEED 0x41 0x05");
                            break;
                        default:
                            break;
                    }
                    break;

                case 0x42: //SYS_STATUS
                    // RUNNING, PAUSE and STOP replies carry live values for decodeData, and each
                    // of them queues a DATA_SPORT request so that time, distance and strokes
                    // follow.
                    switch (data[2]) {
                        case 0x01: //STATUS_START
                            MyLog.info("SYS_STATUS/STATUS_START");
                            checkAndRemove(0x42, 0x01);

                            IS_RUNNING = true;
                            IS_STATUS_ERRO = false;
                            START_STOP = 1;

                            // Stored unsigned so that values from 128 to 255 do not turn negative.
                            countdown = data[3] & 0x00FF;
                            break;
                        case 0x02: //STATUS_RUNNING
                            MyLog.info("SYS_STATUS/STATUS_RUNNING");
                            checkAndRemove(0x42, 0x02);

                            IS_RUNNING = true;
                            IS_STATUS_ERRO = false;
                            START_STOP = 1;

                            decodeData(data);

                            mListDate.add(command_SportData());
                            break;

                        case 0x03: //STATUS_PAUSE
                            MyLog.info("SYS_STATUS/STATUS_PAUSED");
                            checkAndRemove(0x42, 0x03);

                            IS_RUNNING = false;
                            IS_STATUS_ERRO = false;
                            START_STOP = 1;

                            decodeData(data);
                            mListDate.add(command_SportData());
                            break;
                        case 0x04: //STATUS_STOP
                            MyLog.info("SYS_STATUS/STATUS_STOP");
                            checkAndRemove(0x42, 0x04);

                            IS_RUNNING = false;
                            IS_STATUS_ERRO = false;
                            START_STOP = 0;

                            decodeData(data);
                            mListDate.add(command_SportData());
                            break;
                        case 0x15: //STATUS_ERROR
                            MyLog.info("SYS_STATUS/STATUS_ERROR");
                            checkAndRemove(0x42, 0x15);

                            IS_RUNNING = false;
                            IS_STATUS_ERRO = true;
                            START_STOP = 0;
                            // Here data[2] is 0x15, so the error id passed on is 21 + 1000 = 1021;
                            // callback_onError also tears the connection down.
                            callback_onError(Connector_Error.fromId(data[2] + 1000));
                            mListDate.add(command_SportData());
                            break;
                        // Catches every other sub-byte, including the 0x00 answer to the status
                        // ping, and treats it as no workout; sendUpdate then zeroes the live
                        // values.
                        default: //STATUS_NORMAL
                            MyLog.info("SYS_STATUS/STATUS_NORMAL");
                            checkAndRemove(0x42, 0x00);

                            IS_STATUS_ERRO = false;
                            IS_RUNNING = false;
                            START_STOP = 0;

                            callback_onMessage(context.getString(R.string.message_alle_geraetedaten_erhalten));
                            break;
                    }
                    break;
                case 0x43: //SYS_DATA
                    switch (data[2]) {
                        case 0x02: //DATA_INFO
                            MyLog.info("SYS_DATA/DATA_INFO");
                            checkAndRemove(0x43, 0x02);

                            // Maps the device's way of running to INDOORRUN_MODE: 1 is a time
                            // target, 2 a distance target, 3 a calorie target stored divided by
                            // 10, and 5 a time target with a parameter count. The leading zeros
                            // make these case labels octal, which equals decimal for 0 to 7.
                            RUN_WAY = (byte) (data[10] & 0xFF);
                            int runData1 = data[11] & 0xFF;
                            // Little-endian 16-bit value: data[12]=0x2C, data[13]=0x01 gives 44 +
                            // 256 = 300.
                            int runData2 = (data[12] & 0xFF) + (data[13] & 0xFF) * 256;
                            switch (RUN_WAY) {
                                case 01:
                                    INDOORRUN_MODE = 02;
                                    INDOORRUN_TIME_DATA = runData2;
                                    break;
                                case 02:
                                    INDOORRUN_MODE = 01;
                                    INDOORRUN_DISTANCE_DATA = runData2;
                                    break;
                                case 03:
                                    INDOORRUN_MODE = 03;
                                    INDOORRUN_CALORIE_DATA = runData2 / 10;
                                    break;
                                case 05:
                                    INDOORRUN_MODE = 04;
                                    INDOORRUN_TIME_DATA = runData2;
                                    INDOORRUN_PARAM_NUM = runData1;
                                    break;
                                default:
                                    INDOORRUN_MODE = 0;
                                    break;

                            }

                            break;
                        case 0x01: //DATA_SPORT
                            MyLog.info("SYS_DATA/DATA_SPORT");

                            checkAndRemove(0x43, 0x01);

                            // Seconds, little-endian; sendUpdate splits them into minutes and
                            // seconds.
                            time = (data[3] & 0xFF) + (data[4] & 0xFF) * 256;

                            //MSB gesetzt?
                            if ((data[6] & 0x80) == 0x80) {
                                // Bit 7 of the high byte selects a ×10 scale. The received array
                                // is changed in place. Example: data[5]=0x10, data[6]=0x81 becomes
                                // data[6]=0x01 and distance = (16 + 256) × 10 = 2720.
                                data[6] &= 0x7f; //Höchstes Bit löschen und Wert *10 nehmen
                                distance = ((data[5] & 0xFF) + (data[6] & 0xFF) * 256) * 10;
                            } else {
                                distance = (data[5] & 0xFF) + (data[6] & 0xFF) * 256;
                            }

                            calroies = (data[7] & 0xFF) + (data[8] & 0xFF) * 256;

                            stroke = (data[9] & 0xFF) + (data[10] & 0xFF) * 256;

                            break;
                        default:
                            break;
                    }

                    break;

                case 0x44: //SYS_CONTROL
                    switch (data[2]) {
                        case 0x01: //CONTROL_START
                            MyLog.info("SYS_CONTROL/CONTROL_START");
                            checkAndRemove(0x44, 0x01);
                            callback_onMessage(context.getString(R.string.message_start_erhalten));
                            // The countdown byte of the CONTROL_START echo is only logged; the
                            // countdown field is set from STATUS_START instead.
                            int recievedValue = data[3];
                            MyLog.info("Countdown vom Geraet: " + recievedValue);
                            break;
                        case 0x02: //CONTROL_RUN
                            MyLog.info("SYS_CONTROL/CONTROL_RUN");
                            checkAndRemove(0x44, 0x02);
                            START_STOP = 1;
                            IS_RUNNING = true;
                            break;

                        case 0x03: //CONTROL_PAUSE
                            MyLog.info("SYS_CONTROL/CONTROL_PAUSE");
                            checkAndRemove(0x44, 0x03);
                            callback_onMessage(context.getString(R.string.message_pause_erhalten));
                            START_STOP = 1;
                            IS_RUNNING = false;
                            break;

                        case 0x04: //CONTROL_STOP
                            MyLog.info("SYS_CONTROL/CONTROL_STOP");
                            checkAndRemove(0x44, 0x04);
                            callback_onMessage(context.getString(R.string.message_stop_erhalten));
                            START_STOP = 0;
                            IS_RUNNING = false;
                            break;

                        // Sub-command 0x09 sets the same running state as CONTROL_RUN.
                        case 0x09:
                            MyLog.info("SYS_CONTROL/CONTROL_RUN");
                            checkAndRemove(0x44, 0x09);
                            START_STOP = 1;
                            IS_RUNNING = true;
                            break;

                        case 0x0B: //CONTROL_MODUS
                            MyLog.info("SYS_CONTROL/CONTROL_MODUS");
                            checkAndRemove(0x44, 0x0B);
                            START_STOP = 0;
                            IS_RUNNING = false;
                            break;

                        case 0x0A: //CONTROL_USER
                            MyLog.info("SYS_CONTROL/CONTROL_USER");
                            checkAndRemove(0x44, 0x0A);
                            START_STOP = 0;
                            IS_RUNNING = false;
                            break;

                        case 0x06: //CONTROL_SPEED
                            MyLog.info("SYS_CONTROL/CONTROL_SPEED");
                            break;

                        case 0x05: //CONTROL_INCLINE
                            MyLog.info("SYS_CONTROL/CONTROL_INCLINE");
                            checkAndRemove(0x44, 0x05);

                            break;
                        default:
                            MyLog.info("SYS_CONTROL/UNBEKANNT");
                            // Index -1 lets an unknown sub-command still mark a sent SYS_CONTROL
                            // frame as answered, so the queue does not stall on it.
                            checkAndRemove(0x44, -1);
                            break;
                    }

                    break;

                case 0x53: //SYS_RESET
                    MyLog.info("BicycleState2 SYS_CONTROL");
                    // Marks the reset frame queued by command_BT_Connected as answered, whatever
                    // its sub-command.
                    checkAndRemove(0x53, -1);
                    callback_onMessage("Reset");
                    break;
                case 0x50: //SYS_INFO_V2
                    MyLog.info("SYS_INFO V2/INFO_MODEL 0x50 0x00");
                    checkAndRemove(0x50, 0x00);
                    break;
                // callback_onError disconnects the device before the message goes out.
                case 0x7f: //SYS_ERROR
                    callback_onError(Connector_Error.Device_Send_Error);
                    callback_onMessage("Fehlerhaftes Datenpaket an HT gesendet");
                    break;
                default:
            }


            // Runs after every frame that parses, even a frame that changed nothing, so the app
            // receives an update for every reply.
            sendUpdate();
        } catch (Exception e) {
            MyLog.error(e.getMessage());
        }
    }

    /**
     * Field layout shared by the STATUS RUNNING, PAUSE and STOP replies: speed (two bytes, stored
     * ×10), level, strokes per minute (two bytes), heart rate, watt (two bytes) and incline.
     * Clearing sperreLevelIncline allows the next level or incline change, and the timestamp sets
     * the time step for the calorie sum.
     */
    private void decodeData(byte[] data) {

        speed = ((data[3] & 0xFF) + (data[4] & 0xFF) * 256) * 10;
        level = (data[5] & 0xFF);
        spm = (data[6] & 0xFF) + ((data[7] & 0xFF) << 8);
        heart = (data[8] & 0xFF);
        watt = (data[9] & 0xFF) + (data[10] & 0xFF) * 256;
        incline = (data[11] & 0xFF);

        sperreLevelIncline = false;
        aktuellerTimeStamp = System.currentTimeMillis();
    }

    /**
     * Works out the workout mode, zeroes the live values when stopped, adds calories for the time
     * since the last update, works out the 500 m time and hands one SportData to the callback.
     */
    private void sendUpdate() {

        // 0 = kein Workout, 1 = läuft, 2 = Pause
        int programmModus = 0;

        // START_STOP 0 while IS_RUNNING is true keeps mode 0 without zeroing the values; no branch
        // below handles that pair.
        if ((START_STOP == 1) && IS_RUNNING) {
            programmModus = 1;
        }

        if ((START_STOP == 1) && !IS_RUNNING) {
            programmModus = 2;
        } else if ((START_STOP == 0) && !IS_RUNNING) {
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

        double meterProSekunde = 0;
        double diffTimeStampInSek = 0;
        // No calories are added on the first update after a reset, because lastTimeStamp is 0
        // then. Between status replies aktuellerTimeStamp stays the same, so the step is 0.
        // Example: speed 1500 and a 0.3 s step add 15 × 0.38 × 0.3 / 60 ≈ 0.0285.
        if (lastTimeStamp != 0) {
            diffTimeStampInSek = (aktuellerTimeStamp - lastTimeStamp) / 1000f;  //Zeit in Sekunden
            dCalories += (this.speed / 100.0) * 0.38 * diffTimeStampInSek / 60.0;
        }

        double time500m = 0;
        //Nullteilung vermeiden
        if (speed != 0) {
            // Example: speed 2000 gives 2000/200 = 10, then 10 × 1000/3600 ≈ 2.78 m/s and time500m
            // ≈ 180 s. At speed 0 the time stays 0 and no division by zero happens.
            meterProSekunde = (1000.0 / 3600.0) * (speed / 200.0);    //km/h in m/s
            time500m = 500.0 / meterProSekunde;
        }

        MyLog.info("diffTimeStampInSek: " + diffTimeStampInSek + " speed: " + speed + " dCalories: " + dCalories + " meterProSekunde: " + meterProSekunde + " time500m: " + time500m);


        // The seconds are split into minutes and seconds (125 gives 2 and 5), watt is divided by
        // 10, and the calorie sum is cut to an int.
        SportData sportData = new SportData(System.currentTimeMillis(), time / 60, time % 60, distance, (int) dCalories, watt / 10, heart, stroke, (float) time500m, incline, level, 0, spm, programmModus, SportDataTyp.Sport, 0, countdown);
        lastTimeStamp = aktuellerTimeStamp;
        if (programmModus == 1) {
            countdown = 0;
        }

        if (callback == null) return;
        callback.onSportData(sportData);
    }

    /**
     * Used by every command builder: each frame is built with a 0x00 placeholder before ETX, and
     * the XOR of bytes 1 to length-3 is written into that slot.
     */
    private byte checksum(byte[] data) {
        byte chk = 0;
        for (int i = 1; i < data.length - 2; i++) {
            chk ^= data[i];
        }
        return chk;
    }

    /**
     * Marks a queued frame answered but does not remove it; the next scheduler tick removes it
     * once it is the head. Only frames already sent can match. Because the last test needs only
     * the class byte, the result is the first sent entry with the same class byte, whatever the
     * sub-command.
     */
    private void checkAndRemove(int kommando, int index) {
        if (mListDate == null) {
            return;
        }
        if (mListDate.size() == 0) {
            return;
        }

        for (int t = 0; t < mListDate.size(); t++) {
            if (mListDate.get(t).getData()[1] == (byte) kommando && mListDate.get(t).getData()[2] == (byte) index && mListDate.get(t).isSended()) {
                mListDate.get(t).setAwnsered(true);
                return;
            }
            if (mListDate.get(t).getData()[1] == (byte) kommando && index == -1 && mListDate.get(t).isSended()) {
                mListDate.get(t).setAwnsered(true);
                return;
            }
            if (mListDate.get(t).getData()[1] == (byte) kommando && mListDate.get(t).isSended()) {
                mListDate.get(t).setAwnsered(true);
                return;
            }

        }
    }

    /**
     * Compares frames byte for byte, so a newly built command equals one already queued; callers
     * use it to avoid adding the same frame twice.
     */
    private boolean contains(List<BluetoothDataModel> mListDate, BluetoothDataModel data) {
        if (mListDate == null) {
            return false;
        } else if (mListDate.size() == 0) {
            return false;
        } else {
            for (BluetoothDataModel entry : mListDate) {
                if (Arrays.equals(entry.getData(), data.getData())) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Lock for level and incline changes: a setter sets it and decodeData clears it when the next
     * status reply with live values arrives. Changes that come in between are dropped, not
     * delayed.
     */
    private boolean sperreLevelIncline = false;

    /**
     * Each failed precondition goes through callback_onError, which disconnects for every error
     * except a missing permission. The result shows only whether Android started the write; the
     * reply, not this value, decides whether the frame counts as answered.
     */
    private boolean command_sendeDataToDevice(byte[] data) {
        if (MyHomeFIT.DEBUG_HOMETRAINER_DATA) {
            MyLog.info("Send: " + ByteUtiles.byteArraytoDecString(data) + " (" + ByteUtiles.byteArraytoHexString(data) + ")");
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

        // Get the BluetoothGattCharacteristic Characteristic
        BluetoothGattService gattService = mBluetoothGatt.getService(SERIAL_PORT);
        if (gattService == null) {
            MyLog.error("Service not found!");
            callback_onError(Connector_Error.BluetoothGatt_Service_Not_Found);
            return false;
        }

        BluetoothGattCharacteristic gattCharacteristic = gattService.getCharacteristic(CHARACTERISTIC_SERIAL_PORT_WRITE);
        if (gattCharacteristic == null) {
            MyLog.error("Tx charateristic not found!");
            callback_onError(Connector_Error.BluetoothGatt_Tx_Charateristic_Not_Found);
            return false;
        }

        gattCharacteristic.setValue(data);
        gattCharacteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);

        //write the packet to BLE CHARACTERISTIC
        boolean success = mBluetoothGatt.writeCharacteristic(gattCharacteristic);
        if (!success) {
            MyLog.debug("Tx charateristic write TX error");
        }

        return success;
    }

    /**
     * Turns on notifications locally, then writes the configuration descriptor. The result of that
     * write arrives in btGattCallback_onDescriptorWrite, which starts the protocol. The method
     * returns true even when writeDescriptor reports false.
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

        BluetoothGattService gattService = mBluetoothGatt.getService(SERIAL_PORT);
        if (gattService == null) {
            MyLog.error("Service not found!");
            callback_onError(Connector_Error.BluetoothGatt_Service_Not_Found);
            return false;
        }

        BluetoothGattCharacteristic gattCharacteristic = gattService.getCharacteristic(CHARACTERISTIC_SERIAL_PORT_READ);
        if (gattCharacteristic == null) {
            MyLog.error("Rx charateristic not found!");
            callback_onError(Connector_Error.BluetoothGatt_Rx_Charateristic_Not_Found);
            return false;
        }

        boolean registered = mBluetoothGatt.setCharacteristicNotification(gattCharacteristic, true);
        MyLog.info("setCharacteristicNotification=" + registered);
        BluetoothGattDescriptor clientConfig = gattCharacteristic.getDescriptor(CLIENT_CHARACTERISTIC_CONFIG);
        clientConfig.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
        registered = mBluetoothGatt.writeDescriptor(clientConfig);
        MyLog.info("writeDescriptor=" + registered);
        return true;
    }

    @Override
    protected void btGattCallback_onReadRemoteRssi(BluetoothGatt gatt, int rssi, int status) {
        if (BluetoothGatt.GATT_SUCCESS == status) {
            callback_onRSSI(rssi);
        }
    }

    @Override
    protected void btGattCallback_onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
        MyLog.info(Uuids.GATTCharacteristicLogString(gatt, characteristic, -1));

        // The read path below feeds the same parser, so the device's replies are handled alike
        // whether they come by notification or by read.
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
        // The point at which the link counts as ready: only a successful descriptor write queues
        // the start frames and starts the send loop.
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
        MyLog.info("newState: " + newState);
        if (Utils.checkAndroid12BluetoothPermission(context)) {
            MyLog.error("No Bluetooth permission");
            callback_onError(Connector_Error.Bluetooth_No_Permission);
            return;
        }

        // The timeout starts before service discovery, so a discovery that never finishes is
        // caught by the base timeout as well.
        if (newState == BluetoothProfile.STATE_CONNECTED) {
            internScanAktiv = false;

            MyLog.info("Connected to GATT server.");
            // Attempts to discover services after successful connection.
            startTimeOut();

            boolean discoverServicesResult = mBluetoothGatt.discoverServices();
            MyLog.info("Attempting to start service discovery:" + discoverServicesResult);

        } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
            // internScanAktiv is cleared on a successful connect and in the else branch, so this
            // check decides whether status 133 triggers a new scan.
            if (!internScanAktiv && status == 133) {
                // Status 133: Verbindung ohne klaren Grund fehlgeschlagen -> Gerät neu suchen
                MyLog.info("Error 133 From GATT -> Start Scan");
                callback_onConnectionStateChange(StateDevice.SEARCHING);
                command_SearchDevice();
            } else {
                internScanAktiv = false;
                callback_onConnectionStateChange(StateDevice.NONE);

                // Even in the workout branch the connection is torn down, because callback_onError
                // calls command_BT_Disconnected for this error.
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
            // A false result has already been reported through callback_onError.
            if (setCharacteristicNotification()) {
                MyLog.info("set CharacteristicNotification i.O.");
            }
        } else {
            MyLog.warn("onServicesDiscovered received: " + status);
        }
    }

    /**
     * The state goes to CONNECTED before the settings are passed on, so listeners see the new
     * state first.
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
    protected void callback_onMessage(String string) {
        if (callback == null) return;
        callback.onMessage(string);
    }

    @Override
    protected void callback_onConnectionStateChange(StateDevice state) {
        MyLog.info("onConnectionStateChange = " + state.name());
        if (callback == null) return;
        callback.onConnectionStateChange(state);
    }

    @Override
    public void setSettings(Connector_Base_Helper connector_base_helper) {
        // Replaces the helper that command_User reads the user data from.
        this.connector_base_helper = connector_base_helper;
    }

    @Override
    protected void callback_onRSSI(int rssi) {
        if (callback == null) return;
        callback.onRSSI(rssi);
    }

    /**
     * When stopped, queues the full start sequence: start, user data, mode, run. When paused only
     * the run frame is needed; contains keeps a second run frame out of the queue.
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

        // Devices whose INFO_INCLINE reply had bit 1 clear get a stop frame instead.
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
     * Clears the calorie sum and its time base. A stop frame goes out only when the device is
     * paused and supports pausing, and the user frame is queued either way.
     */
    @Override
    public void setResetSport() {
        MyLog.info("");
        dCalories = 0;
        lastTimeStamp = 0;

        //Stop senden, wenn Pause unterstützt wird und
        //das Gerät pausiert ist
        if (HAS_PAUSE && (START_STOP == 1) && !IS_RUNNING) {
            MyLog.info("Stop");
            if (!contains(mListDate, command_Stop())) {
                MyLog.info("Add Stop");
                mListDate.add(command_Stop());
            }
        }

        //Jetzt User mitsenden
        if (!contains(mListDate, command_User())) {
            MyLog.info("Add User");
            mListDate.add(command_User());
        }
    }

    @Override
    public void setUseWatt(boolean value) {
        MyLog.info("");
    }


    @Override
    public void setWatt(float value) {
        MyLog.info("");
    }

    /**
     * The value is cut to an int and sent together with the current incline, clamped to the device
     * limits in command_IncAndLevel. While the lock is set, the call is dropped.
     */
    @Override
    public void setLevel(float value) {
        MyLog.info("");
        if (sperreLevelIncline) {
            return;
        }
        sperreLevelIncline = true;

        MyLog.info("New level:" + value);
        level = (int) value;
        if (!contains(mListDate, command_IncAndLevel(level, incline))) {
            MyLog.info("Add Level");
            mListDate.add(command_IncAndLevel(level, incline));
        }
    }

    /**
     * Same path as setLevel, but with the current level; both setters share one lock.
     */
    @Override
    public void setIncline(float value) {
        MyLog.info("");
        if (sperreLevelIncline) {
            return;
        }
        sperreLevelIncline = true;

        MyLog.info("New incline:" + value);
        incline = (int) value;
        if (!contains(mListDate, command_IncAndLevel(level, incline))) {
            MyLog.info("Add Incline");
            mListDate.add(command_IncAndLevel(level, incline));
        }
    }

    /**
     * Sets both values with one frame, so a single status reply allows the whole change.
     */
    @Override
    public void setLevelIncline(float level, float incline) {
        MyLog.info("");
        if (sperreLevelIncline) {
            return;
        }
        sperreLevelIncline = true;

        MyLog.info("New level:" + level + "New incline:" + incline);
        this.level = (int) level;
        this.incline = (int) incline;
        if (!contains(mListDate, command_IncAndLevel(this.level, this.incline))) {
            MyLog.info("Add Level+Incline");
            mListDate.add(command_IncAndLevel(this.level, this.incline));
        }
    }

    @Override
    public void setWeiterStartSport(int value) {

    }

    @Override
    public void destroy() {
        // Disconnects first, then closes and stops the send loop, then lets the base class finish.
        MyLog.info("");
        disconnect_BT_Device();
        command_BT_Close();
        super.onDestroy();
    }

    /**
     * Frame with class 0x44 and sub-command 0x01 carrying the user data; the ID goes out
     * little-endian, so 0x01020304 becomes 04 03 02 01. Without a helper or user the fixed
     * defaults are sent. Age is the difference of the calendar years.
     */
    private byte[] command_UserInfo() {
        MyLog.info("");
        int userID = 13304832; //dummy Daten
        int userWeight = 60;
        int userHeight = 80;
        int userAge = 46;
        int userGender = 0;

        if (connector_base_helper != null) {
            if (connector_base_helper.getUser() != null) {
                userID = Long.valueOf(connector_base_helper.getUser().getUid()).intValue();
                userWeight = (int) connector_base_helper.getUser().getWeight();
                userHeight = connector_base_helper.getUser().getHeight();
                userAge = (LocalDateTime.now().getYear() - connector_base_helper.getUser().getBirthday().getYear());
                userGender = connector_base_helper.getUser().getSex();
            }
        }

        byte[] command = new byte[]{0x02, 0x44, 0x01,
                (byte) (userID & 0xFF),           //User ID
                (byte) ((userID & 0xFF00) >> 8),           //User ID
                (byte) ((userID & 0xFF0000) >> 16),           //User ID
                (byte) ((userID & 0xFF000000) >> 24),           //User ID
                (byte) (userWeight & 0xFF),   //Gewicht
                (byte) (userHeight & 0xFF),     //height
                (byte) (userAge & 0xFF),        //age
                (byte) (userGender & 0xFF),     //Geschlecht
                0x00,       //Checksumme
                0x03};
        command[command.length - 2] = checksum(command);
        MyLog.info("AddToList: " + ByteUtiles.byteArraytoHexString(command));
        return command;
    }

    private BluetoothDataModel command_SetInfo_Model_V2() {
        MyLog.info("");
        // Calendar.MONTH counts from 0, so 1 is added; the year is sent as an offset from 2000 in
        // one byte.
        Calendar cal = Calendar.getInstance();
        int year = cal.get(Calendar.YEAR) - 2000;
        int month = cal.get(Calendar.MONTH) + 1;
        int dayOfMonth = cal.get(Calendar.DAY_OF_MONTH);
        int hour = cal.get(Calendar.HOUR_OF_DAY);
        int minute = cal.get(Calendar.MINUTE);
        int second = cal.get(Calendar.SECOND);

        // Class 0x50, sub-command 0x00, then year, month, day, hour, minute and second. The send
        // loop marks it answered as soon as it is sent.
        byte[] command = new byte[]{0x02, 0x50, 0x00,
                (byte) year, (byte) month, (byte) dayOfMonth, (byte) hour, (byte) minute, (byte) second, 0x00, 0x03};
        command[command.length - 2] = checksum(command);
        MyLog.info("AddToList: " + ByteUtiles.byteArraytoHexString(command));
        return new BluetoothDataModel(command);
    }


    /**
     * Same time layout as command_SetInfo_Model_V2, but under class 0x41 and sub-command 0x01.
     */
    private BluetoothDataModel command_SetInfo_Model() {
        MyLog.info("");
        Calendar cal = Calendar.getInstance();
        int year = cal.get(Calendar.YEAR) - 2000;
        int month = cal.get(Calendar.MONTH) + 1;
        int dayOfMonth = cal.get(Calendar.DAY_OF_MONTH);
        int hour = cal.get(Calendar.HOUR_OF_DAY);
        int minute = cal.get(Calendar.MINUTE);
        int second = cal.get(Calendar.SECOND);

        byte[] command = new byte[]{0x02, 0x41, 0x01,
                (byte) year, (byte) month, (byte) dayOfMonth, (byte) hour, (byte) minute,
                (byte) second, 0x00, 0x03};
        command[command.length - 2] = checksum(command);
        MyLog.info("AddToList: " + ByteUtiles.byteArraytoHexString(command));
        return new BluetoothDataModel(command);
    }

    private BluetoothDataModel command_GetInfo_Date() {
        MyLog.info("");
        // Request frames have five bytes: STX, class, sub-command, checksum and ETX. Example: 0x41
        // XOR 0x04 gives checksum 0x45.
        byte[] command = new byte[]{0x02, 0x41, 0x04, 0x00, 0x03};
        command[command.length - 2] = checksum(command);
        MyLog.info("AddToList: " + ByteUtiles.byteArraytoHexString(command));
        return new BluetoothDataModel(command);
    }

    private BluetoothDataModel command_GetInfo_Speed() {
        MyLog.info("");
        byte[] command = new byte[]{0x02, 0x41, 0x05, 0x00, 0x03};
        command[command.length - 2] = checksum(command);
        MyLog.info("AddToList: " + ByteUtiles.byteArraytoHexString(command));
        return new BluetoothDataModel(command);
    }

    private BluetoothDataModel command_GetInfo_Incline() {

        MyLog.info("");
        // Checksum 0x41 XOR 0x02 = 0x43; the reply to this request is the one that reports the
        // connection.
        byte[] command = new byte[]{0x02, 0x41, 0x02, 0x00, 0x03};
        command[command.length - 2] = checksum(command);
        MyLog.info("AddToList: " + ByteUtiles.byteArraytoHexString(command));
        return new BluetoothDataModel(command);
    }

    private BluetoothDataModel command_GetInfo_Total() {
        MyLog.info("");
        byte[] command = new byte[]{0x02, 0x41, 0x03, 0x00, 0x03};
        command[command.length - 2] = checksum(command);
        // Building this frame changes state: RUN_WAY goes to -1 until a DATA_INFO reply sets it
        // again.
        RUN_WAY = -1;
        MyLog.info("AddToList: " + ByteUtiles.byteArraytoHexString(command));
        return new BluetoothDataModel(command);
    }

    private BluetoothDataModel command_GetStatus() {
        MyLog.info("");
        // Four bytes with no sub-command, so the checksum takes index 2: the frame is 02 42 42 03.
        byte[] command = new byte[]{0x02, 0x42, 0x00, 0x03};
        command[command.length - 2] = checksum(command);
        return new BluetoothDataModel(command);
    }

    private BluetoothDataModel command_SportData() {
        MyLog.info("");
        // Queued after each RUNNING, PAUSE and STOP status reply; the DATA_SPORT reply fills time,
        // distance, calories and strokes.
        byte[] command = new byte[]{0x02, 0x43, 0x01, 0x00, 0x03};
        command[command.length - 2] = checksum(command);
        MyLog.info("AddToList: " + ByteUtiles.byteArraytoHexString(command));
        return new BluetoothDataModel(command);
    }

    private BluetoothDataModel command_SetMode() {
        MyLog.info("");
        // All values are constants, so each call builds the same bytes and contains can find it as
        // a duplicate.
        int weight = 1;
        int calories = 0;
        int time = 0;
        int distance = 0;
        int frequency = 0;
        byte UnityofDistance = 0x00;
        int WeightDensity = 0x00;

        byte[] command = new byte[]{0x02, 0x44, 0x0B,
                (byte) (weight & 0xFF),
                (byte) ((calories & 0xFF00) >> 8),
                (byte) ((calories & 0xFF0000) >> 16),
                (byte) ((time & 0xFF)),
                (byte) ((time & 0xFF0000) >> 16),
                (byte) ((distance & 0xFF00) >> 8),
                (byte) (frequency & 0xFF),
                UnityofDistance,
                (byte) (WeightDensity & 0xFF),
                0x00,       //Checksumme
                0x03};
        command[command.length - 2] = checksum(command);
        MyLog.info("AddToList: " + ByteUtiles.byteArraytoHexString(command));
        return new BluetoothDataModel(command);
    }

    /**
     * Frame with class 0x44 and sub-command 0x0A. With a user present the ID goes out as 0 and the
     * other fields come from the user; without one the fixed defaults are sent. setStartSport and
     * setResetSport queue it.
     */
    private BluetoothDataModel command_User() {
        MyLog.info("");
        int userID = 13304832; //dummy Daten
        int userWeight = 60;
        int userHeight = 80;
        int userAge = 46;
        int userGender = 0;

        if (connector_base_helper != null) {
            if (connector_base_helper.getUser() != null) {
                userID = 0;
                userWeight = (int) connector_base_helper.getUser().getWeight();
                userHeight = connector_base_helper.getUser().getHeight();
                userAge = (LocalDateTime.now().getYear() - connector_base_helper.getUser().getBirthday().getYear());
                userGender = connector_base_helper.getUser().getSex();
            }
        }

        byte[] command = new byte[]{0x02, 0x44, 0x0A,
                (byte) (userID & 0xFF),           //User ID
                (byte) ((userID & 0xFF00) >> 8),           //User ID
                (byte) ((userID & 0xFF0000) >> 16),           //User ID
                (byte) ((userID & 0xFF000000) >> 24),           //User ID
                (byte) (userWeight & 0xFF),   //Gewicht
                (byte) (userHeight & 0xFF),     //height
                (byte) (userAge & 0xFF),        //age
                (byte) (userGender & 0xFF),     //Geschlecht
                0x00,       //Checksumme
                0x03};
        command[command.length - 2] = checksum(command);
        MyLog.info("AddToList: " + ByteUtiles.byteArraytoHexString(command));
        return new BluetoothDataModel(command);
    }

    private BluetoothDataModel command_Modus() {
        MyLog.info("");
        // Same class and sub-command as command_SetMode, but without a payload.
        byte[] command = new byte[]{0x02, 0x44, 0x0B, 0x00, 0x03};
        command[command.length - 2] = checksum(command);
        MyLog.info("AddToList: " + ByteUtiles.byteArraytoHexString(command));
        return new BluetoothDataModel(command);
    }

    private BluetoothDataModel command_Reset_Data() {
        MyLog.info("");
        // Class 0x53; the reply is matched with index -1, so its sub-command does not matter.
        byte[] command = new byte[]{0x02, 0x53, 0x01, 0x00, 0x03};
        command[command.length - 2] = checksum(command);
        MyLog.info("AddToList: " + ByteUtiles.byteArraytoHexString(command));
        return new BluetoothDataModel(command);
    }

    private BluetoothDataModel command_Start() {
        MyLog.info("");
        // Control frames differ only in the sub-command: 0x01 start, 0x02 run, 0x03 pause, 0x04
        // stop. The reply with the same sub-byte marks them answered.
        byte[] command = new byte[]{0x02, 0x44, 0x01, 0x00, 0x03};
        command[command.length - 2] = checksum(command);
        MyLog.info("AddToList: " + ByteUtiles.byteArraytoHexString(command));
        return new BluetoothDataModel(command);
    }

    private BluetoothDataModel command_Stop() {
        MyLog.info("");
        byte[] command = new byte[]{0x02, 0x44, 0x04, 0x00, 0x03};
        command[command.length - 2] = checksum(command);
        MyLog.info("AddToList: " + ByteUtiles.byteArraytoHexString(command));
        return new BluetoothDataModel(command);
    }

    private BluetoothDataModel command_Pause() {
        MyLog.info("");
        byte[] command = new byte[]{0x02, 0x44, 0x03, 0x00, 0x03};
        command[command.length - 2] = checksum(command);
        MyLog.info("AddToList: " + ByteUtiles.byteArraytoHexString(command));
        return new BluetoothDataModel(command);
    }

    private BluetoothDataModel command_StartRun() {
        MyLog.info("");
        byte[] command = new byte[]{0x02, 0x44, 0x02, 0x00, 0x03};
        command[command.length - 2] = checksum(command);
        MyLog.info("AddToList: " + ByteUtiles.byteArraytoHexString(command));
        return new BluetoothDataModel(command);
    }

    /**
     * Clamps to the limits the device reported. Before the INFO_INCLINE reply MAX_LEVEL and
     * MAX_INCLINE are 0, so every value becomes 0. Example: with MAX_LEVEL 16, level 20 becomes 16
     * and level -1 becomes 0.
     */
    private BluetoothDataModel command_IncAndLevel(int level, int incLine) {
        MyLog.info("");

        int maxStufe = MAX_LEVEL;
        int maxIncline = MAX_INCLINE;
        int minStufe = MIN_LEVEL;
        int minIncline = MIN_INCLINE;

        if (level < minStufe) {
            MyLog.info("level < MIN_LEVEL: " + level);
            level = minStufe;
        }
        if (level > maxStufe) {
            MyLog.info("level > MAX_LEVEL: " + level);
            level = maxStufe;
        }
        if (incLine < minIncline) {
            MyLog.info("incLine < MIN_INCLINE: " + incLine);
            incLine = minIncline;
        }
        if (incLine > maxIncline) {
            MyLog.info("incLine > MAX_INCLINE: " + incLine);
            incLine = maxIncline;
        }

        // Both values go out unsigned in one byte each, so limits above 255 would wrap.
        byte[] command = new byte[]{0x02, 0x44, 0x05, (byte) level, (byte) incLine, 0x00, 0x03};
        command[command.length - 2] = checksum(command);
        MyLog.info("AddToList: " + ByteUtiles.byteArraytoHexString(command));
        return new BluetoothDataModel(command);
    }

    /**
     * Shuts down any earlier executor so that one send loop runs at a time, and clears the stop
     * flag before the new loop starts after the first 300 ms.
     */
    private void startSportDataRefresh() {
        MyLog.info("");
        removeUpdateSportInfo_Handler = false;

        if (mUpdateSportInfoExecutor != null) {
            mUpdateSportInfoExecutor.shutdown();
        }
        mUpdateSportInfoExecutor = Executors.newSingleThreadScheduledExecutor();
        mUpdateSportInfoExecutor.scheduleAtFixedRate(mUpdateSportInfo_Runnable, updateSportInfoTime, updateSportInfoTime, TimeUnit.MILLISECONDS);
    }

    private void clearConnectCallbacks() {
        MyLog.info("");
        // The flag is set before shutdown, so a tick that still runs returns without sending.
        removeUpdateSportInfo_Handler = true;
        if (mUpdateSportInfoExecutor != null) {
            mUpdateSportInfoExecutor.shutdown();
        }
    }
}
