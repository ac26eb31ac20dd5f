/*
 * Connects to a Bluetooth LE Cycling Speed and Cadence sensor and turns its crank cadence into
 * workout data for the connector callback. After the GATT link comes up, service discovery queues
 * every notify or indicate characteristic of the CSC and battery services. Descriptor writes then
 * enable them one per callback, after which the battery level is read. The first CSC measurement
 * completes the connection and starts a 500 ms handler loop, and later measurements update the
 * cadence. Each loop tick derives speed, distance, calories and time from the cadence, the wheel
 * diameter and the run state set by start, pause and reset, then reports a SportData.
 */
package com.nordabex.myhomefit.Service.Devices;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.os.Handler;
import android.os.SystemClock;

import com.nordabex.myhomefit.EventBus.EventBus_Constants;
import com.nordabex.myhomefit.EventBus.EventBus_Event;
import com.nordabex.myhomefit.Fields.DeviceSettings;
import com.nordabex.myhomefit.Fields.SportData;
import com.nordabex.myhomefit.Fields.SportDataTyp;
import com.nordabex.myhomefit.Fields.StateDevice;
import com.nordabex.myhomefit.Service.Helper.Connector_Error;
import com.nordabex.myhomefit.Service.Helper.Connector_Interface;
import com.nordabex.myhomefit.Service.Helper.Uuids;
import com.nordabex.myhomefit.Utility.MyLog;
import com.nordabex.myhomefit.Utility.Utils;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;

import org.greenrobot.eventbus.EventBus;

/**
 * The GATT callbacks, the handler loop and the sport commands share state through fields. The
 * workout fields are the ones cleared by command_Quickstart and command_Start; the wheel and crank
 * fields are kept by the measurement parser.
 */
public class Connector_HulaHoop_CSC extends Connector_Base {

    /**
     * Bits of the first byte of a CSC measurement. readData_csc tests only the wheel bit (bit 0)
     * and the crank bit (bit 1).
     */
    public static final byte CSC_FEATURE_WHEEL_REV = 0x01;
    public static final byte CSC_FEATURE_CRANK_REV = 0x02;
    public static final byte CSC_FEATURE_MULTIPLE_SENSOR_LOCATION = 0x04;
    /**
     * Values the Sensor Location characteristic can report.
     */
    public static final byte SENSOR_LOCATION_OTHER = 0;
    public static final byte SENSOR_LOCATION_TOP_OF_SHOE = 1;
    public static final byte SENSOR_LOCATION_IN_SHOE = 2;
    public static final byte SENSOR_LOCATION_HIP = 3;
    public static final byte SENSOR_LOCATION_FRONT_WHEEL = 4;
    public static final byte SENSOR_LOCATION_LEFT_CRANK = 5;
    public static final byte SENSOR_LOCATION_RIGHT_CRANK = 6;
    public static final byte SENSOR_LOCATION_LEFT_PEDAL = 7;
    public static final byte SENSOR_LOCATION_RIGHT_PEDAL = 8;
    public static final byte SENSOR_LOCATION_FROT_HUB = 9;
    public static final byte SENSOR_LOCATION_REAR_DROPOUT = 10;
    public static final byte SENSOR_LOCATION_CHAINSTAY = 11;
    public static final byte SENSOR_LOCATION_REAR_WHEEL = 12;
    public static final byte SENSOR_LOCATION_REAR_HUB = 13;
    public static final byte SENSOR_LOCATION_CHEST = 14;
    public static final byte SENSOR_LOCATION_SPIDER = 15;
    public static final byte SENSOR_LOCATION_CHAIN_RING = 16;
    /**
     * Assigned 16-bit numbers expanded to full UUIDs through uuid(). CSC_SERVICE decides whether
     * discovery succeeds and whose characteristics get notifications enabled.
     */
    public static final UUID CSC_SERVICE = uuid(0x1816);
    public static final UUID CSC_MEASUREMENT = uuid(0x2A5B);
    public static final UUID CSC_FEATURE = uuid(0x2A5C);
    public static final UUID SENSOR_LOCATION = uuid(0x2A5D);
    public static final UUID SC_CONTROL_POINT_UUID = uuid(0x2A55);
    private static final UUID GENERIC_ACCESS_SERVICE = uuid(0x1800);
    private static final UUID CHARACTERISTIC_USER_DESCRIPTION_UUID = uuid(0x2901);
    private static final UUID CLIENT_CHARACTERISTIC_CONFIGURATION_UUID = uuid(0x2902);
    private static final UUID DEVICE_INFORMATION_SERVICE = uuid(0x180A);
    private static final UUID MANUFACTURER_NAME_UUID = uuid(0x2A29);
    private static final UUID MODEL_NUMBER_UUID = uuid(0x2A24);
    // --------------------------------------------------------------------------
    protected static final int MAX_IDENTICAL = 6;
    // --------------------------------------------------------------------------
    protected double mCalibrationFactor = 1.0;
    /**
     * False until the first measurement of that kind is stored, because the first reading can only
     * seed the last values: a difference needs two readings.
     */
    protected boolean mLastWheelRevolutionsValid = false;
    protected boolean mLastCrankRevolutionsValid = false;
    /**
     * Wheel count taken from the first wheel reading.
     */
    protected long mInitWheelRevolutions = 0L;
    protected long mLastWheelRevolutions = 0L;
    protected long mLastWheelEventTime = 0L; // seconds/1024
    protected long mLastCrankRevolutions = 0L;
    protected long mLastCrankEventTime = 0L; // seconds/1024
    /**
     * Count consecutive measurements whose event time did not advance. The crank count forces the
     * cadence to zero once it reaches MAX_IDENTICAL; the wheel count is only logged.
     */
    protected int mIdenticalWheelTime = 0;
    protected int mIdenticalCrankTime = 0;
    /**
     * Values last sent in SportData. decodeSportDaten rewrites them on each tick according to
     * aktiv.
     */
    private int timeMinute;
    private int timeSecond;
    private int distance;
    private int calory;
    private int watt;
    private int hrc;
    private float speed;
    /**
     * Crank cadence set by readData_csc. It is the only input of the power, speed and distance
     * formulas in decodeSportDaten.
     */
    private double rpm;
    private int aktiv; // 0 -> OFF ;  1 -> Laufend ; 2 -> Pause
    /**
     * Crank and wheel revolutions summed only while aktiv is 1. Only the crank sum is reported,
     * cast to int.
     */
    private long countCrankRevolutions;
    private long countWheelRevolutions;
    /**
     * One-shot timer created by startTimeOutRestart and cancelled by resetTimeOutRestart.
     */
    private Timer mTimeoutRestart;
    private BluetoothGattCharacteristic batteryCharacteristic = null;
    /**
     * Queue of characteristics still to be enabled. processNotify always works on index 0, and a
     * successful descriptor write removes that entry.
     */
    ArrayList<NotifyIndicateCharacteristic> notify_gattCharacteristics = new ArrayList<>();
    private final long updateSportInfoTime = 500; // 500msec
    /**
     * The no-argument Handler binds to the looper of the thread that constructs this connector, so
     * the sport loop runs on that thread.
     */
    private final Handler mUpdateSportInfo_Handler = new Handler();
    private final Runnable mUpdateSportInfo_Runnable = new UpdateSportInfo(this);
    /**
     * Set by clearConnectCallbacks so that a run already dispatched returns instead of posting
     * itself again.
     */
    private boolean removeUpdateSportInfo_Handler = false;
    /**
     * False until the first CSC measurement after connecting. That measurement triggers
     * command_BT_Connected instead of being parsed, and command_BT_Disconnected clears the flag so
     * the next link repeats the setup.
     */
    private boolean freigabe = false; // bei CSC_Measement
    /**
     * Becomes 1 on start and 0 on reset or on a stop while not running. A non-zero value makes a
     * lost link report an error instead of a plain disconnect.
     */
    private int playMode = 0;
    /**
     * Wheel diameter used when no override is active. It stays 900 unless command_BT_Connected
     * finds a hometrainer on the helper.
     */
    private int diameterInMM = 900;
    /**
     * Wall-clock start of the current running segment, in milliseconds.
     */
    private long startTimestamp = 0;
    /**
     * Sum of the earlier running segments, added by command_Stop. The elapsed time shown while
     * running is this sum plus the current segment.
     */
    private long pausendauerInMilliSek = 0;
    /**
     * Unrounded running totals in km and kcal. Each running tick truncates them into distance and
     * calory.
     */
    private double dDistance = 0;
    private double dCalories = 0;
    private double dSpeedInKMH = 0;
    /**
     * Time of the previous decode tick. A value of 0 means there is no interval yet, so the first
     * running tick adds no distance or calories.
     */
    private long lastTimeStamp = 0;
    private DeviceSettings deviceSettings = null;
    private final static UUID BATTERY_SERVICE_UUID = uuid(0x180F);
    private final static UUID BATTERY_LEVEL_UUID = uuid(0x2A19);
    /**
     * Delay of the restart timer: 5000 ms.
     */
    private final long timeOutRestart = 5000; // 5sec
    /**
     * The restart timer copies weiterStartCounterNeu into weiterStartCounterAktiv when it fires.
     */
    private int weiterStartCounterAktiv = 0;
    private int weiterStartCounterNeu = 0;

    /**
     * Puts a 16-bit number into the Bluetooth base UUID, for example 0x1816 gives
     * 00001816-0000-1000-8000-00805f9b34fb. The eight-digit format also accepts full 32-bit
     * values.
     */
    public static UUID uuid(final int align16) {
        return UUID.fromString(String.format("%08X-0000-1000-8000-00805f9b34fb", align16));
    }

    public Connector_HulaHoop_CSC(Context context, Connector_Base_Helper connector_base_helper, Connector_Interface Connector_Interface) {
        super(context, connector_base_helper, Connector_Interface);
    }

    /**
     * Runs once per link, on the first CSC measurement. It resets the timing fields, reports the
     * device as connected with its settings, and starts the sport loop.
     */
    private void command_BT_Connected() {
        MyLog.info("");
        resetTimeOut();
        pausendauerInMilliSek = 0;
        startTimestamp = 0;
        lastTimeStamp = 0;

        // Takes the override diameter only when both the helper and its hometrainer are present.
        // Otherwise the previous value, initially 900, is kept.
        if (connector_base_helper != null) {
            if (connector_base_helper.getHometrainer() != null) {
                // Override Nutzen
                diameterInMM = connector_base_helper.getBikeDiameterOverrideInMM();
            }
        }

        // Passes the connected name and address, the chosen diameter, and fixed zero and one
        // values to the settings object handed to onConnected.
        deviceSettings = new DeviceSettings(
                mBluetooth_Connected_DeviceName,
                mBluetooth_Connected_DeviceAddress,

                0,
                0,
                0,
                0,
                diameterInMM,
                (byte) 0, // FEC
                (byte) 0,
                (byte) 1);

        MyLog.info("DeviceSettings: " + deviceSettings.toString());
        callback_onConnected(deviceSettings);

        // -------- Starte Daten-Folgen ------------------
        MyLog.info("Starte Kommunikation");
        // startSportDataRefresh first resets the workout to off, so every connection starts with
        // zeroed values.
        startSportDataRefresh();
    }

    /**
     * Reports the battery as 0 and clears freigabe, so a later connection runs
     * command_BT_Connected again. It then notifies the disconnect and closes the link.
     */
    private void command_BT_Disconnected() {
        MyLog.info("");

        EventBus.getDefault().post(new EventBus_Event(EventBus_Constants.Event.MSG_BATTERY_HOMETRAINER, 0));
        freigabe = false;
        resetTimeOut();
        callback_onRSSI(0);
        callback_onDisconnected();
        command_BT_Close();
    }

    @SuppressLint("MissingPermission")
    private void command_BT_Close() {
        MyLog.info("");

        // Stops the sport loop before the permission check, so the loop ends even when that check
        // returns early.
        clearConnectCallbacks();

        // A true result means the permission is missing. callback_onError with this error does not
        // call command_BT_Disconnected, which keeps close from recursing through the error path.
        if (Utils.checkAndroid12BluetoothPermission(context)) {
            MyLog.error("No Bluetooth permission");
            callback_onError(Connector_Error.Bluetooth_No_Permission);
            return;
        }

        if (mBluetoothGatt != null) {
            MyLog.warn("mBluetoothGatt closed");
            // Releases the GATT client and drops the reference. A later connection needs a new
            // BluetoothGatt.
            mBluetoothGatt.close();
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
     * Parses one CSC measurement: a flags byte, optional wheel data (6 bytes), then optional crank
     * data (4 bytes). Each call restarts the base timeout. The wheel part only logs its speed and
     * keeps counters, while the crank part sets rpm for decodeSportDaten.
     */
    private void readData_csc(BluetoothGattCharacteristic characteristic) {
        startTimeOut();
        int flags = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, 0);
        boolean wheelPresent = ((flags & CSC_FEATURE_WHEEL_REV) == CSC_FEATURE_WHEEL_REV);
        boolean crankPresent = ((flags & CSC_FEATURE_CRANK_REV) == CSC_FEATURE_CRANK_REV);

        // Wheel data starts right after the flags byte, at offset 1.
        int currentOffset = 1; // skip flags

        if (wheelPresent) {
            // The wheel count is a uint32 at offset 1, and its event time is a uint16 in 1/1024 s
            // at offset 5.
            long revolutions = (characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT32, currentOffset)).longValue();
            long lastWheelEventTime = (characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT16, currentOffset + 4)).intValue();
            MyLog.info("revolutions: " + revolutions + ", time: " + lastWheelEventTime);
            if (mLastWheelRevolutionsValid) {
                // A plain comparison: an event time that did not grow, including one that wrapped
                // past 65535, counts as an identical reading.
                if (lastWheelEventTime > mLastWheelEventTime) {
                    mIdenticalWheelTime = 0;
                    long revDiff = revolutions - mLastWheelRevolutions; // Diff zw. Zwei Umdrehungen
                    long timeDiff = lastWheelEventTime - mLastWheelEventTime; // zeitlicher Diff zw. zwei Umdrehungen

                    if (aktiv == 1)
                        countWheelRevolutions += revDiff;

                    MyLog.info("Wheel revDiff=" + revDiff + ", timeDiff=" + timeDiff + ", Count=" + countWheelRevolutions);
                    // Example: 3 revolutions over 2048 ticks gives 3 * 1024 / 2048 = 1.5
                    // revolutions per second, which mCalibrationFactor then scales.
                    double rps = ((double) revDiff) * 1024.0 / ((double) timeDiff);
                    double speedInMS = mCalibrationFactor * rps;
                    MyLog.info("got new speed: " + speedInMS);
                    if (revDiff != 0L) {
                        MyLog.info("got new pace: " + (1.0 / speedInMS));
                    }
                } else {
                    mIdenticalWheelTime++;
                    if (mIdenticalWheelTime >= MAX_IDENTICAL) {
                        MyLog.info(mIdenticalWheelTime + " identical wheel times => reset speed to zero");
                    }
                }
            } else {
                // The first wheel reading only records the starting count.
                mInitWheelRevolutions = revolutions;
            }
            mLastWheelRevolutions = revolutions;
            mLastWheelEventTime = lastWheelEventTime;
            mLastWheelRevolutionsValid = true;
            // With wheel data present, the crank fields start at offset 7 instead of 1.
            currentOffset += 6;
        }

        if (crankPresent) {
            // The crank count and its event time are both uint16, so they wrap at 65536.
            int revolutions = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT16, currentOffset);
            int lastCrankEventTime = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT16, currentOffset + 2);
            MyLog.info("revolutions: " + revolutions + ", time: " + lastCrankEventTime);

            // we need at least two revolutions to determine if cadence is computed from valid events
            if (mLastCrankRevolutionsValid) {
                // A time equal to the stored one counts as a repeat, meaning no
                // new crank event since the last notification.
                int timeDiff = (lastCrankEventTime - (int) mLastCrankEventTime) & 0xFFFF;
                // The 16-bit mask keeps the difference right when the counter wraps: last 65000
                // and new 500 give 1036 ticks, about one second. A result of 0 means no new crank
                // event.
                if (timeDiff > 0) {
                    mIdenticalCrankTime = 0;
                    // Masked the same way, so 65535 followed by 1 counts as 2 revolutions.
                    int revDiff = (revolutions - (int) mLastCrankRevolutions) & 0xFFFF;

                    if (aktiv == 1)
                        countCrankRevolutions += revDiff;

                    MyLog.info("Crank revDiff=" + revDiff + ", timeDiff=" + timeDiff + ", Count=" + countCrankRevolutions);

                    // Example: 2 revolutions over 2048 ticks (2 s) gives 2 * 60 * 1024 / 2048 = 60
                    // rpm.
                    double cadFl = revDiff * 60.0 * 1024.0 / timeDiff; // cadence in rpm
                    MyLog.info("got new cadence: " + cadFl);
                    rpm = cadFl;
                } else {
                    mIdenticalCrankTime++;
                    // After six notifications in a row without a new crank event, the last cadence
                    // is dropped to 0. Fewer repeats keep the previous cadence.
                    if (mIdenticalCrankTime >= MAX_IDENTICAL) {
                        MyLog.info(mIdenticalCrankTime + " identical crank times => reset cadence to zero");
                        rpm = 0;
                    }
                }
            }
            // Stored on every reading, valid or not, so the next difference is taken against this
            // one.
            mLastCrankRevolutions = (long) revolutions;
            mLastCrankEventTime = lastCrankEventTime;
            mLastCrankRevolutionsValid = true;
        }
    }

    private void command_IncLine(int incline) {
    }

    private void command_Level(int level) {
    }

    private void command_LevelIncLine(int level, int incline) {
    }

    /**
     * Called by the sport loop every 500 ms.
     */
    private void command_GetData() {
        decodeSportDaten();
    }

    /**
     * Returns the workout to off with all totals, timers and counts at zero. aktiv and playMode
     * both become 0.
     */
    private void command_Quickstart() {
        timeMinute = 0;
        timeSecond = 0;
        distance = 0;
        calory = 0;
        watt = 0;
        hrc = 0;
        speed = 0;
        rpm = 0;
        pausendauerInMilliSek = 0;
        countCrankRevolutions = 0;
        countWheelRevolutions = 0;
        dDistance = 0;
        dCalories = 0;
        dSpeedInKMH = 0;
        lastTimeStamp = 0;
        aktiv = 0;
        playMode = 0;
        startTimestamp = 0;
    }

    private void command_Start() {
        // Only a start from off clears the totals. A start from pause keeps them and continues
        // counting.
        if (aktiv == 0) {
            timeMinute = 0;
            timeSecond = 0;
            distance = 0;
            calory = 0;
            watt = 0;
            hrc = 0;
            speed = 0;
            rpm = 0;
            pausendauerInMilliSek = 0;
            countCrankRevolutions = 0;
            countWheelRevolutions = 0;
            dDistance = 0;
            dCalories = 0;
            dSpeedInKMH = 0;
            lastTimeStamp = 0;
        }
        // A start while already running keeps the segment start, so the running time is neither
        // reset nor counted twice.
        if (aktiv != 1) startTimestamp = System.currentTimeMillis();
        aktiv = 1;
        playMode = 1;
    }

    /**
     * The first stop pauses and adds the finished segment: running from 10 000 to 40 000 ms adds
     * 30 000 ms. A stop while paused or off ends the session, with aktiv and playMode set to 0.
     */
    private void command_Stop() {
        if (aktiv == 1) {
            aktiv = 2;
            pausendauerInMilliSek += System.currentTimeMillis() - startTimestamp;
        } else {
            aktiv = 0;
            playMode = 0;
        }
    }

    /**
     * Derives the display values from rpm and the run state, then sends them as SportData. When
     * off it zeroes power, speed and cadence. When paused it also shows the frozen elapsed time.
     * When running it accumulates distance and calories over the time since the previous tick.
     */
    private void decodeSportDaten() {
        long curTime = System.currentTimeMillis();

        if (aktiv == 0) {
            watt = 0;
            speed = 0;
            rpm = 0;
        }

        if (aktiv == 2) // Pause
        {
            // While paused, the shown time is the sum of the finished running segments, for
            // example 125 000 ms shows 2:05.
            int seconds = (int) (pausendauerInMilliSek / 1000);
            speed = 0;
            rpm = 0;
            watt = 0;
            timeMinute = seconds / 60;
            timeSecond = seconds % 60;
        }

        if (aktiv == 1) {
            // Example: earlier segments of 90 000 ms plus 30 000 ms of the current one give 120 s,
            // shown as 2:00.
            long ms = pausendauerInMilliSek + System.currentTimeMillis() - startTimestamp;
            ms = ms / 1000;
            // Watt aus den Drehbewegungen
            watt = (int) (rpm * 2);

            // Speed
            int diameter = diameterInMM;
            // The helper's override wins over diameterInMM whenever it is active.
            if (connector_base_helper.isBikeDiameterOverride())
                diameter = connector_base_helper.getBikeDiameterOverrideInMM();
            // Circumference in mm, with pi taken as 3.14: 900 mm gives 2826 mm.
            double circumference = Double.valueOf(diameter) * 3.14; // MM um den Reifen

            // Speed treats rpm as wheel turns per minute: 2826 mm * 60 rpm * 60 min/h = 10 173 600
            // mm/h, which is 10.17 km/h after the division by 1e6.
            dSpeedInKMH = circumference * rpm * 60;
            dSpeedInKMH = dSpeedInKMH / (1000 * 1000); // -> Weil MM

            // Watt
            double watt = 0.6 * dSpeedInKMH;

            // Distance
            double dist = circumference * rpm; // mm/min
            // Per second: 2826 mm * 60 rpm / 60 = 2826 mm/s.
            dist = dist / 60;    // mm/sek
            // Nothing is added on the first running tick after a reset. The timestamp is also
            // updated while paused, so after resuming the first interval is a single tick and the
            // pause is not counted.
            if (lastTimeStamp != 0) {
                double timeDiff = curTime - lastTimeStamp;
                timeDiff = timeDiff / 1000; // in sekunden
                // Calories use the local watt, which is 0.6 times speed (6.1 at 10.17 km/h), not
                // the reported field watt, which is rpm * 2. Over 0.5 s this adds 6.1 * 0.5 / 60 =
                // 0.05.
                dCalories += watt * timeDiff / 60; // -> KcAL <- Watt*Zeit
                dDistance += dist * timeDiff / (1000 * 1000); // mm --> KM

                // Distance is reported in metres, truncated to 10 m steps: 1.234 km gives (int)
                // 123.4 = 123, then 1230.
                distance = (int) (dDistance * 100) * 10;
                calory = (int) dCalories;
            }

            speed = (float) dSpeedInKMH;
            // Whole elapsed seconds split into minutes and seconds: 125 s gives 2 and 5.
            timeMinute = (int) ms / 60;
            timeSecond = (int) ms % 60;
        }

        // Recorded on every tick in every state, and used as the start of the next interval.
        lastTimeStamp = curTime;
        // Packs time, distance, calories, crank count, speed, cadence and run state, with zeros in
        // the remaining slots. It is built even when no callback is set.
        SportData sportData = new SportData(
                System.currentTimeMillis(),
                timeMinute,
                timeSecond,
                distance,
                calory,
                0,
                0,
                (int) countCrankRevolutions,
                speed,
                0f,
                0f,
                (int) rpm,
                0,
                aktiv,
                SportDataTyp.Sport,
                0,
                0);
        MyLog.info(sportData.toString());
        if (callback == null) {
            return;
        }
        callback.onSportData(sportData);
    }

    // --------------------------------------------------------------------------------------------
    @SuppressLint("MissingPermission")
    private boolean setCharacteristicNotification(UUID uuid) {
        // Enables notifications for a characteristic of the CSC service. It reports a distinct
        // error and returns false for each missing prerequisite, and otherwise returns whether the
        // CCCD write was queued. Except for the permission error, each error path also disconnects
        // through callback_onError.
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

        BluetoothGattService gattService = mBluetoothGatt.getService(CSC_SERVICE);
        if (gattService == null) {
            MyLog.error("Service not found!");
            callback_onError(Connector_Error.BluetoothGatt_Service_Not_Found);
            return false;
        }

        BluetoothGattCharacteristic characteristic = gattService.getCharacteristic(uuid);
        if (characteristic == null) {
            MyLog.error("Charateristic not found!");
            callback_onError(Connector_Error.BluetoothGatt_Charateristic_Not_Found);
            return false;
        }

        // The local enable only routes notifications to the app. The sensor starts sending only
        // after the CCCD write below.
        MyLog.info("setCharacteristicNotification=" + mBluetoothGatt.setCharacteristicNotification(characteristic, true));
        BluetoothGattDescriptor Bluetooth_Descriptor = characteristic.getDescriptor(CLIENT_CHARACTERISTIC_CONFIGURATION_UUID);
        Bluetooth_Descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
        boolean status = mBluetoothGatt.writeDescriptor(Bluetooth_Descriptor);
        MyLog.info("writeDescriptor=" + status);
        return status;
    }

    @Override
    protected void btGattCallback_onReadRemoteRssi(BluetoothGatt gatt, int rssi, int status) {
        // Failed RSSI reads are ignored, so the last reported value stands.
        if (status == BluetoothGatt.GATT_SUCCESS) {
            callback_onRSSI(rssi);
        }
    }

    @Override
    protected void btGattCallback_onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
        MyLog.info(Uuids.GATTCharacteristicLogString(gatt, characteristic, -1));
        // Battery notifications and battery reads both post the first byte plus one on the event
        // bus. A disconnect posts 0.
        if (characteristic.getUuid().toString().equalsIgnoreCase(BATTERY_LEVEL_UUID.toString())) {
            byte[] data = characteristic.getValue();
            if (data != null) {
                int Battery = data[0] & 0xFF;
                MyLog.info("Battery: " + Battery);
                EventBus.getDefault().post(new EventBus_Event(EventBus_Constants.Event.MSG_BATTERY_HOMETRAINER, (Integer) (Battery + 1)));
            }
        }

        // The first measurement after connecting is not parsed but completes the setup. Only later
        // ones reach readData_csc.
        if (CSC_MEASUREMENT.equals(characteristic.getUuid())) {
            if (!freigabe) {
                command_BT_Connected();
                freigabe = true;
            } else {
                readData_csc(characteristic);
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
        if (characteristic.getUuid().toString().equalsIgnoreCase(BATTERY_LEVEL_UUID.toString())) {
            byte[] data = characteristic.getValue();
            if (data != null) {
                int Battery = data[0] & 0xFF;
                MyLog.info("Battery: " + Battery);
                EventBus.getDefault().post(new EventBus_Event(EventBus_Constants.Event.MSG_BATTERY_HOMETRAINER, (Integer) (Battery + 1)));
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
        // Each successful write removes the head of the queue and enables the next entry, so only
        // one descriptor write is pending at a time. A failed write ends the chain with a
        // connection error, which also disconnects.
        if (status == BluetoothGatt.GATT_SUCCESS) {
            notify_gattCharacteristics.remove(0);
            processNotify();
        } else {
            MyLog.error("Error beim DescriptorWrite " + descriptor.getUuid().toString());
            callback_onError(Connector_Error.BluetoothConnection_Failed);
        }
    }

    @Override
    protected void btGattCallback_onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
        MyLog.info("newState: " + newState);

        // The permission check comes before any state handling, so without permission the new
        // state is reported only as an error.
        if (Utils.checkAndroid12BluetoothPermission(context)) {
            MyLog.error("No Bluetooth permission");
            callback_onError(Connector_Error.Bluetooth_No_Permission);
            return;
        }

        if (newState == BluetoothProfile.STATE_CONNECTED) {
            internScanAktiv = false;
            MyLog.info("Connected to GATT server.");
            // The base timeout is started here and restarted by each parsed measurement.
            startTimeOut();
            // Discovery continues in btGattCallback_onServicesDiscovered.
            MyLog.info("Attempting to start service discovery:" + mBluetoothGatt.discoverServices());
        } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
            // GATT status 133 on a disconnect starts a new device search, unless an internal scan
            // is already active. That case skips the disconnect and close.
            if (!internScanAktiv && status == 133) {
                MyLog.info("Error 133 From GATT -> Start Scan");
                callback_onConnectionStateChange(StateDevice.SEARCHING);
                command_SearchDevice();
            } else {
                internScanAktiv = false;
                callback_onConnectionStateChange(StateDevice.NONE);
                // A lost link during a workout is reported as an error. callback_onError then
                // calls command_BT_Disconnected too, so both branches end by closing the link.
                if (playMode != 0) {
                    MyLog.info("Workout aktiv -> send Error");
                    callback_onError(Connector_Error.BluetoothConnection_Lost);
                } else
                    command_BT_Disconnected();
                MyLog.info("Disconnected from GATT server. Status=" + status);
            }
        }
    }

    @Override
    protected void btGattCallback_onServicesDiscovered(BluetoothGatt gatt, int status) {
        // Notification setup starts only when discovery succeeded and the CSC service exists. Any
        // other result becomes an error that disconnects.
        if (status == BluetoothGatt.GATT_SUCCESS) {
            if (findService(gatt.getServices()) == true) {
                MyLog.info("Finished - Start Notify setup");
                processNotify();
            } else {
                MyLog.error("Finished - Error");
                callback_onError(Connector_Error.BluetoothConnection_NoUUID_Found);
            }
            return;
        }

        MyLog.warn("onServicesDiscovered received: " + status);
        callback_onError(Connector_Error.BluetoothConnection_Failed);
    }

    /**
     * Rebuilds the notify queue from the discovered services and returns whether the CSC service
     * was found. CSC characteristics that notify or indicate are queued, as are battery
     * characteristics, and a readable battery level is kept for processRead.
     */
    private boolean findService(List<BluetoothGattService> gattServices) {
        boolean cscFound = false;
        // Clearing first keeps a repeated discovery from queuing characteristics twice.
        notify_gattCharacteristics.clear();
        if (gattServices != null) {
            MyLog.info(">>>>>>>>> Find BLE Service <<<<<<<<<<");

            for (BluetoothGattService gattService : gattServices) {
                MyLog.info(gattService.getUuid().toString());
                if (CSC_SERVICE.equals(gattService.getUuid()))
                    cscFound = true;
                for (BluetoothGattCharacteristic bluetoothGattCharacteristic : gattService.getCharacteristics()) {
                    MyLog.info("Found Client Characteristic: " + bluetoothGattCharacteristic.getUuid().toString() + " - Properties: " + bluetoothGattCharacteristic.getProperties() + " Permission: " + bluetoothGattCharacteristic.getPermissions());
                    int properties = bluetoothGattCharacteristic.getProperties();

                    boolean notify = ((properties & BluetoothGattCharacteristic.PROPERTY_NOTIFY) == BluetoothGattCharacteristic.PROPERTY_NOTIFY);// == 0x10
                    boolean indicate = ((properties & BluetoothGattCharacteristic.PROPERTY_INDICATE) == BluetoothGattCharacteristic.PROPERTY_INDICATE); // == 0x20

                    // Queued in discovery order, with notify chosen over indicate when a
                    // characteristic offers both.
                    if (gattService.getUuid().toString().equalsIgnoreCase(CSC_SERVICE.toString()) && (notify || indicate)) {
                        NotifyIndicateCharacteristic notify_gattCharacteristic = new NotifyIndicateCharacteristic();
                        notify_gattCharacteristic.bluetoothGattCharacteristic = bluetoothGattCharacteristic;
                        notify_gattCharacteristic.notify = notify;
                        this.notify_gattCharacteristics.add(notify_gattCharacteristic);
                    }

                    if (gattService.getUuid().toString().equalsIgnoreCase(BATTERY_SERVICE_UUID.toString())) {
                        if (notify || indicate) {
                            NotifyIndicateCharacteristic notify_gattCharacteristic = new NotifyIndicateCharacteristic();
                            notify_gattCharacteristic.bluetoothGattCharacteristic = bluetoothGattCharacteristic;
                            notify_gattCharacteristic.notify = notify;
                            this.notify_gattCharacteristics.add(notify_gattCharacteristic);
                        }

                        // The battery level is remembered for a single read only if it allows
                        // reads, whether or not it also notifies.
                        if (bluetoothGattCharacteristic.getUuid().toString().equalsIgnoreCase(BATTERY_LEVEL_UUID.toString())) {
                            properties = bluetoothGattCharacteristic.getProperties();
                            boolean read = ((properties & BluetoothGattCharacteristic.PROPERTY_READ) == BluetoothGattCharacteristic.PROPERTY_READ); // 0x00000002
                            if (read)
                                batteryCharacteristic = bluetoothGattCharacteristic;
                        }
                    }
                }
            }
        }
        return cscFound;
    }

    @SuppressLint("MissingPermission")
    private void processRead() {
        if (Utils.checkAndroid12BluetoothPermission(context)) {
            MyLog.error("No Bluetooth permission");
            callback_onError(Connector_Error.Bluetooth_No_Permission);
            return;
        }

        // -------- Leseanfrage ------------------------------------
        if (batteryCharacteristic != null) {
            // The name lookup is for logging only; an unknown UUID is logged as Unbekannt.
            Uuids.GATTCharacteristic gattCharacteristic = Uuids.GATTCharacteristic.getCharacteristicForUUID(batteryCharacteristic.getUuid());
            String Characteristic = "Unbekannt";
            if (gattCharacteristic != null)
                Characteristic = gattCharacteristic.getName();
            MyLog.info("Start Lese von " + Characteristic + "(0x" + BATTERY_LEVEL_UUID.toString().substring(4, 8) + ")");

            // The read result arrives in btGattCallback_onCharacteristicRead.
            if (!mBluetoothGatt.readCharacteristic(batteryCharacteristic))
                MyLog.debug("charateristic readCharacteristic error");
        }
    }

    @SuppressLint("MissingPermission")
    private void processNotify() {
        // ----------------------------------------------------------------------
        if (notify_gattCharacteristics.isEmpty()) {
            // An empty queue means every notification is enabled, so the chain moves on to the
            // single battery read.
            MyLog.info("---- Alle Notifys To Client aktiviert");
            processRead();
            return;
        }

        MyLog.info("---- Neue Notify To Client ---");

        if (Utils.checkAndroid12BluetoothPermission(context)) {
            MyLog.error("No Bluetooth permission");
            callback_onError(Connector_Error.Bluetooth_No_Permission);
            return;
        }

        // Works only on the head of the queue. The entry stays in place until its descriptor write
        // succeeds.
        Uuids.GATTCharacteristic gattCharacteristic = Uuids.GATTCharacteristic.getCharacteristicForUUID(notify_gattCharacteristics.get(0).bluetoothGattCharacteristic.getUuid());
        String Characteristic = "Unbekannt";
        if (gattCharacteristic != null)
            Characteristic = gattCharacteristic.getName();
        boolean status = mBluetoothGatt.setCharacteristicNotification(notify_gattCharacteristics.get(0).bluetoothGattCharacteristic, true);
        MyLog.info("setNotification: " + Characteristic + "(" + notify_gattCharacteristics.get(0).bluetoothGattCharacteristic.getUuid().toString().substring(4, 8) + ") => " + (status ? "success" : "error"));

        // -------- Aktiviere Notify -------------------------------
        SystemClock.sleep(200);
        // The 200 ms sleep before this blocks the calling thread, which is the GATT callback
        // thread when reached from onDescriptorWrite.
        BluetoothGattDescriptor descriptor = notify_gattCharacteristics.get(0).bluetoothGattCharacteristic.getDescriptor(CLIENT_CHARACTERISTIC_CONFIGURATION_UUID);
        // The CCCD value has to match the property recorded by findService: notification or
        // indication.
        if (notify_gattCharacteristics.get(0).notify == true) {
            MyLog.info("Notify");
            descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
        } else {
            MyLog.info("Indicate");
            descriptor.setValue(BluetoothGattDescriptor.ENABLE_INDICATION_VALUE);
        }
        // The outcome arrives in btGattCallback_onDescriptorWrite, which continues the chain.
        status = mBluetoothGatt.writeDescriptor(descriptor);
        MyLog.info("writeDescriptor => " + (status ? "success" : "error"));
    }

    // --------------------------------------------------------------------------------------------

    @SuppressLint("MissingPermission")
    @Override
    protected void callback_onConnected(DeviceSettings deviceSettings) {
        MyLog.info("");
        // The state change is reported before onConnected, and neither is sent when no callback is
        // set.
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
        MyLog.info("" + connector_error.toString());
        // Every error except a missing permission also tears the link down before the callback
        // hears of it. This also breaks the loop when close reports the permission error.
        if (connector_error != Connector_Error.Bluetooth_No_Permission)
            command_BT_Disconnected();
        if (callback == null) {
            return;
        }
        callback.onError(connector_error);
    }

    @Override
    protected void callback_onMessage(String message) {
        if (callback == null) {
            return;
        }
        callback.onMessage(message);
    }

    @Override
    protected void callback_onConnectionStateChange(StateDevice state) {
        if (callback == null) {
            return;
        }
        callback.onConnectionStateChange(state);
    }

    @Override
    public void setSettings(Connector_Base_Helper connector_base_helper) {
        // Replaces the helper that decodeSportDaten consults on each tick for the diameter
        // override.
        this.connector_base_helper = connector_base_helper;
    }

    @Override
    protected void callback_onRSSI(int RSSI) {
        if (callback == null) {
            return;
        }
        callback.onRSSI(RSSI);
    }

    @Override
    public void setWeiterStartSport(int counter) {
    }

    @Override
    public void setStartSport() {
        MyLog.info("");
        // Starts or resumes the workout, see command_Start.
        command_Start();
    }

    @Override
    public void setPauseSport() {
        MyLog.info("");
        // A second pause while already paused ends the session, see command_Stop.
        command_Stop();
    }

    @Override
    public void setResetSport() {
        MyLog.info("");
        // Clears all totals and returns to off.
        command_Quickstart();
    }

    @Override
    public void setUseWatt(boolean wattmode) {
        // These setters only log the request; nothing is written to the device.
        MyLog.info("");
    }

    @Override
    public void setWatt(float watt) {
        MyLog.info("");
    }

    @Override
    public void setLevel(float Level) {
        MyLog.info("level:"+Level);
    }

    @Override
    public void setIncline(float Incline) {
        MyLog.info("incline:"+Incline);
    }

    @Override
    public void setLevelIncline(float Level, float Incline) {
        MyLog.info("New level:"+Level+"New incline:"+Incline);
    }

    @SuppressLint("MissingPermission")
    @Override
    public void destroy() {
        MyLog.info("");
        // Closing first stops the sport loop and releases the GATT client before the base cleanup.
        command_BT_Close();
        super.onDestroy();
    }

    // -----------------------------------------------------

    private void startSportDataRefresh() {
        // Resets the workout, clears the stop flag and schedules the first tick 500 ms later.
        setResetSport();
        removeUpdateSportInfo_Handler = false;
        mUpdateSportInfo_Handler.postDelayed(mUpdateSportInfo_Runnable, updateSportInfoTime);
    }

    /**
     * Self-reposting tick of the sport loop. Each run computes and reports one SportData, then
     * schedules the next run 500 ms later.
     */
    private class UpdateSportInfo implements Runnable {

        final Connector_HulaHoop_CSC outerClass;

        UpdateSportInfo(Connector_HulaHoop_CSC outerClass) {
            this.outerClass = outerClass;
        }

        @Override
        public void run() {
            // Once clearConnectCallbacks has set the flag, the run returns without posting again,
            // which ends the loop.
            if (removeUpdateSportInfo_Handler) {
                MyLog.warn("Wird aber nicht mehr ausgeführt");
                return;
            }
            command_GetData();
            mUpdateSportInfo_Handler.postDelayed(mUpdateSportInfo_Runnable, updateSportInfoTime);
        }
    }

    /**
     * Cancels and discards the restart timer, if any, so at most one is pending.
     */
    private void resetTimeOutRestart() {
        if (this.mTimeoutRestart != null) {
            MyLog.info("Weiterstar: Clear");
            this.mTimeoutRestart.cancel();
            this.mTimeoutRestart.purge();
            this.mTimeoutRestart = null;
        }
    }

    /**
     * Synchronized so that two callers cannot each create a timer. A new call replaces the pending
     * timer and restarts the 5 s delay.
     */
    private synchronized void startTimeOutRestart() {
        resetTimeOutRestart();
        MyLog.info("Weiterstart");
        // A daemon timer, so it does not keep the process alive. Its task runs once on the timer's
        // own thread.
        this.mTimeoutRestart = new Timer("timeoutTimerRestart", true);

        this.mTimeoutRestart.schedule(new TimerTask() {
            @Override
            public void run() {
                MyLog.error("Weiterstart: Fire TimeoutRestart ->");
                weiterStartCounterAktiv = weiterStartCounterNeu;
            }
        }, timeOutRestart);
    }

    private void clearConnectCallbacks() {
        MyLog.info("");
        removeUpdateSportInfo_Handler = true;
        // pending runnable has no token, so it must be removed as a callback
        mUpdateSportInfo_Handler.removeCallbacks(mUpdateSportInfo_Runnable);
    }

    /**
     * Queue entry for the notify chain: the characteristic, plus whether to enable notification
     * (true) or indication (false).
     */
    static class NotifyIndicateCharacteristic {
        BluetoothGattCharacteristic bluetoothGattCharacteristic;
        boolean notify;
    }
}
