/*
 * Drives a Bluetooth LE cross trainer through the Fitness Machine Service. After service discovery
 * it collects the characteristics to subscribe to and the feature and range characteristics to
 * read, then enables the subscriptions one descriptor write at a time. A queue worker handles only
 * the head of the shared requestList: it writes or reads that entry and removes it once a write or
 * read callback marks it answered, so commands and reads run strictly one after another. The echo
 * of the first Request Control write builds DeviceSettings from device ranges or the hometrainer
 * database, reports the connection and starts a 500 ms loop that turns the latest decoded values
 * into SportData for the callback. Workout calls such as start, pause, continue-start, reset,
 * level, watt and incline only enqueue control point commands, and each is skipped when the same
 * bytes are already queued.
 */
package com.nordabex.myhomefit.Service.Devices;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.os.SystemClock;

import com.nordabex.myhomefit.EventBus.EventBus_Constants;
import com.nordabex.myhomefit.EventBus.EventBus_Event;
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
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import org.greenrobot.eventbus.EventBus;

public class Connector_Crosstrainer_FTMS extends Connector_Base {

    /**
     * Battery Service and Battery Level; findService queues a readable level for reading and
     * subscribes a notifying one, and both routes end in decodeBatteryLevel.
     */
    private static final UUID BATTERY_SERVICE_UUID = uuid(0x180F);
    private static final UUID BATTERY_LEVEL_UUID = uuid(0x2A19);

    /**
     * Fitness Machine Service and its characteristics. findService subscribes or queues reads only
     * for characteristics found inside this service, and the one matching
     * CHARACTERISTIC_CONTROL_POINT becomes writeCharacteristic, the target of every command.
     */
    public static final UUID SERVICE_FITNESS_MACHINE = uuid(0x1826);
    public static final UUID CHARACTERISTIC_FITNESS_MACHINE_FEATURES = uuid(0x2ACC);
    public static final UUID CHARACTERISTIC_TREADMILL_DATA = uuid(0x2ACD);
    public static final UUID CHARACTERISTIC_CROSSTRAINER_DATA = uuid(0x2ACE);
    public static final UUID CHARACTERISTIC_STEP_CLIMBER_DATA = uuid(0x2ACF);
    public static final UUID CHARACTERISTIC_STAIR_CLIMBER_DATA = uuid(0x2AD0);
    public static final UUID CHARACTERISTIC_ROWER_DATA = uuid(0x2AD1);
    public static final UUID CHARACTERISTIC_INDOOR_BIKE_DATA = uuid(0x2AD2);
    public static final UUID CHARACTERISTIC_TRAINING_STATUS = uuid(0x2AD3);
    public static final UUID CHARACTERISTIC_SPEED_RANGE = uuid(0x2AD4);
    public static final UUID CHARACTERISTIC_INCLINATION_RANGE = uuid(0x2AD5);
    public static final UUID CHARACTERISTIC_RESISTANCE_LEVEL_RANGE = uuid(0x2AD6);
    public static final UUID CHARACTERISTIC_POWER_RANGE = uuid(0x2AD8);
    public static final UUID CHARACTERISTIC_HEART_RATE_RANGE = uuid(0x2AD7);
    public static final UUID CHARACTERISTIC_CONTROL_POINT = uuid(0x2AD9);
    public static final UUID CHARACTERISTIC_FITNESS_MACHINE_STATUS = uuid(0x2ADA);

    public static final UUID SERVICE_USER_DATA = uuid(0x181C);
    private static final UUID CHARACTERISTIC_FIRST_NAME = uuid(0x2A8A);
    private static final UUID CHARACTERISTIC_LAST_NAME = uuid(0x2A90);
    private static final UUID CHARACTERISTIC_EMAIL_ADDRESS = uuid(0x2A87);
    private static final UUID CHARACTERISTIC_AGE = uuid(0x2A80);
    private static final UUID CHARACTERISTIC_DATE_OF_BIRTH = uuid(0x2A85);
    private static final UUID CHARACTERISTIC_GENDER = uuid(0x2A8C);
    private static final UUID CHARACTERISTIC_WEIGHT = uuid(0x2A98);
    private static final UUID CHARACTERISTIC_HEIGHT = uuid(0x2A8E);
    private static final UUID CHARACTERISTIC_VO2_MAX = uuid(0x2A96);
    private static final UUID CHARACTERISTIC_HEART_RATE_MAX = uuid(0x2A8D);
    private static final UUID CHARACTERISTIC_RESTING_HEART_RATE = uuid(0x2A92);
    private static final UUID CHARACTERISTIC_MAXIMUM_RECOMMENDED_HEART_RATE = uuid(0x2A91);
    private static final UUID CHARACTERISTIC_AEROBIC_THRESHOLD = uuid(0x2A7F);
    private static final UUID CHARACTERISTIC_ANAEROBIC_THRESHOLD = uuid(0x2A83);
    private static final UUID CHARACTERISTIC_SPORT_TYPE_FOR_AEROBIC_AND_ANAEROBIC_THRESHOLDS = uuid(0x2A93);
    private static final UUID CHARACTERISTIC_DATE_OF_THRESHOLD_ASSESSMENT = uuid(0x2A86);
    private static final UUID CHARACTERISTIC_WAIST_CIRCUMFERENCE = uuid(0x2A97);
    private static final UUID CHARACTERISTIC_HIP_CIRCUMFERENCE = uuid(0x2A8F);
    private static final UUID CHARACTERISTIC_FAT_BURN_HEART_RATE_LOWER_LIMIT = uuid(0x2A88);
    private static final UUID CHARACTERISTIC_FAT_BURN_HEART_RATE_UPPER_LIMIT = uuid(0x2A89);
    private static final UUID CHARACTERISTIC_AEROBIC_HEART_RATE_LOWER_LIMIT = uuid(0x2A7E);
    private static final UUID CHARACTERISTIC_DATABASE_CHANGE_INCREMENT = uuid(0x2A99);
    private static final UUID CHARACTERISTIC_USER_INDEX = uuid(0x2A9A);
    private static final UUID CHARACTERISTIC_USER_CONTROL_POINT = uuid(0x2A9F);

    private static final UUID GENERIC_ACCESS_SERVICE = uuid(0x1800);
    private static final UUID CHARACTERISTIC_USER_DESCRIPTION_UUID = uuid(0x2901);
    /**
     * Client Characteristic Configuration descriptor; processNotify writes the enable-notification
     * or enable-indication value into it for each characteristic it subscribes.
     */
    private static final UUID CLIENT_CHARACTERISTIC_CONFIGURATION_UUID = uuid(0x2902);

    private static final UUID DEVICE_INFORMATION_SERVICE = uuid(0x180A);
    private static final UUID MANUFACTURER_NAME_UUID = uuid(0x2A29);
    private static final UUID MODEL_NUMBER_UUID = uuid(0x2A24);
    private static final UUID FIRMWARE_REVISION_UUID = uuid(0x2A26);
    private static final UUID SOFTWARE_REVISION_UUID = uuid(0x2A28);
    private static final UUID HARDWARE_REVISION_UUID = uuid(0x2A27);

    /**
     * Heart Rate Service; only its measurement characteristic is subscribed, and its notifications
     * feed hrc through decodeHeartrateMeasurement.
     */
    private static final UUID HEART_RATE_SERVICE_UUID = uuid(0x180D);
    private static final UUID HEART_RATE_MEASUREMENT_UUID = uuid(0x2A37);
    private static final UUID HEART_RATE_BODY_SENSOR_LOCATION_UUID = uuid(0x2A38);

    /**
     * Daemon timer that clears decodeCrosstrainerDataRecived once
     * decodeCrosstrainerDataRecived_timeOut (4000 ms) passes without a cross trainer packet; each
     * accepted packet cancels it and creates a new one.
     */
    private Timer mDecodeCrosstrainerDataRecivedTimeout;
    final long decodeCrosstrainerDataRecived_timeOut = 4 * 1000;
    private boolean decodeCrosstrainerDataRecived = false;

    /**
     * Capability flags filled from an 8-byte Fitness Machine Features read.
     * Heart_Rate_Measurement_Supported is also set by non-standard feature data, by a heart rate
     * field in cross trainer data and from the database, and Power_Target_Setting_Supported is
     * also changed by the power range read.
     */
    boolean Average_Speed_Supported;
    boolean Cadence_Supported;
    boolean Total_Distance_Supported;
    boolean Inclination_Supported;
    boolean Elevation_Gain_Supported;
    boolean Pace_Supported;
    boolean Step_Count_Supported;
    boolean Resistance_Level_Supported;
    boolean Stride_Count_Supported;
    boolean Expended_Energy_Supported;
    boolean Heart_Rate_Measurement_Supported;
    boolean Metabolic_Equivalent_Supported;
    boolean Elapsed_Time_Supported;
    boolean Remaining_Time_Supported;
    boolean Power_Measurement_Supported;
    boolean Force_on_Belt_and_Power_Output_Supported;
    boolean User_Data_Retention_Supported;
    boolean Indoor_Bike_Simulation_Parameters_Supported;
    boolean Spin_Down_Control_Supported;
    boolean Speed_Target_Setting_Supported;
    boolean Inclination_Target_Setting_Supported;
    boolean Resistance_Target_Setting_Supported;
    boolean Power_Target_Setting_Supported;
    boolean Heart_Rate_Target_Setting_Supported;
    boolean Targeted_Expended_Energy_Configuration_Supported;
    boolean Targeted_Step_Number_Configuration_Supported;
    boolean Targeted_Stride_Number_Configuration_Supported;
    boolean Targeted_Time_in_Five_Heart_Rate_Zones_Configuration_Supported;
    boolean Targeted_Time_in_Three_Heart_Rate_Zones_Configuration_Supported;
    boolean Targeted_Time_in_Two_Heart_Rate_Zones_Configuration_Supported;
    boolean Targeted_Distance_Configuration_Supported;
    boolean Targeted_Training_Time_Configuration_Supported;
    boolean Wheel_Circumference_Configuration_Supported;
    boolean Targeted_Cadence_Configuration_Supported;

    /**
     * True only after a features read of exactly 8 bytes, false after one of any other length.
     */
    private boolean withDataResponse = false;

    /**
     * Resistance, power and incline ranges. decodeRead fills them from the range characteristics,
     * and the Request Control echo may replace level and incline values from the hometrainer
     * database before they go into DeviceSettings. dividerLevel scales the level in simulation and
     * level-to-watt commands and is forced to 1 when the database gives 0.
     */
    private float minLevel = 1;
    private float maxLevel = 0;
    private float stepLevel = 1;
    private float dividerLevel = 1;
    private float initLevel = 0;
    /**
     * Last level requested; set by levelWorkout, simBikeWorkout and powerWorkoutLevelToWatt, saved
     * into saveLevel on pause and continue-start, and sent again by setStartSport.
     */
    private float level = 1;
    private float minPower = 0;
    private float maxPower = 0;
    private float stepPower = 1;
    private float minIncline = 0;
    private float maxIncline = 0;
    private float stepIncline = 1;
    private float initIncline = 0;
    private float incline = 1;
    /**
     * Passed into DeviceSettings; replaced at Request Control time by the helper's override value
     * when that override is enabled.
     */
    private int diameterInMM = 2000;

    /**
     * The three not_Standard flags start true and are cleared only when the matching
     * characteristic is read with a spec-sized payload (8 bytes for features, 6 for ranges). While
     * a flag stays true, the Request Control echo takes heart rate support, level range or incline
     * range from the hometrainer database.
     */
    private boolean fitness_machine_features_not_Standard = true;
    /**
     * Set when the database has a level maximum while the device reported none; forwarded through
     * DeviceSettings.setHasNoFTMSResistance.
     */
    private boolean ftmsNoResistance;
    private boolean resistance_level_range_not_Standard = true;
    private boolean incline_range_not_Standard = true;
    /**
     * Copied from the hometrainer entry at Request Control time; levelWorkout uses them to choose
     * between a watt, a simulation or a resistance command.
     */
    private boolean levelToWattConvert;
    private boolean levelToSimConvert;


    /**
     * Control point found by findService. Every command factory binds its bytes to this
     * characteristic, and discovery is treated as failed when it is missing.
     */
    private BluetoothGattCharacteristic writeCharacteristic = null;

    /**
     * Pairs a characteristic with how it is subscribed. notify is true whenever the notify
     * property is set, so it wins over indicate when a characteristic has both properties.
     */
    static class NotifyIndicateCharacteristic {
        BluetoothGattCharacteristic bluetoothGattCharacteristic;
        boolean notify;
    }

    /**
     * Subscriptions still to be enabled. processNotify handles index 0 and a successful descriptor
     * write removes it, so the list is worked through strictly one entry at a time.
     */
    ArrayList<NotifyIndicateCharacteristic> notify_gattCharacteristics = new ArrayList<>();

    /**
     * Each loop runs on its own single-thread scheduler. Starting a loop shuts down the previous
     * scheduler and creates a new one, while the Runnable objects below are created once and
     * reused for every connection.
     */
    private ScheduledExecutorService mSendDataLoopExecutor;
    private ScheduledExecutorService mUpdateRequestListExecutor;
    /**
     * Handle of the currently scheduled queue worker task; changeUpdateSportInfoInterval cancels
     * it and stores the replacement scheduled at the new period.
     */
    private ScheduledFuture<?> mUpdateRequestListFutureTask;
    private final Runnable mSendDataLoop_Runnable = new SendDataLoop(this);
    /**
     * Set when a loop is stopped so that a run starting afterwards returns at once; cleared again
     * when the loop is started.
     */
    private boolean removeSendDataLoop_Handler = false;
    final long sendDataLoopTime = 500;

    private final Runnable mUpdateRequestList_Runnable = new UpdateRequestList(this);
    private boolean removeUpdateRequestList_Handler = false;
    final long updateRequestListTime = 1000;

    // 0 = stopped, 1 = running, 2 = paused
    private int playMode = 0;
    /**
     * Queue of pending GATT operations. Only index 0 is ever written or read, and it stays there
     * until a callback marks it answered or the worker gives up. Each single call is synchronized
     * because the Bluetooth callbacks and the worker thread both use the list.
     */
    private final List<BluetoothDataModel> requestList = Collections.synchronizedList(new ArrayList<>());
    private DeviceSettings deviceSettings = null;

    /**
     * startTimestamp is the moment of the last start or resume; pausendauerInMilliSek sums the
     * running spans closed by pauses; lastTimeStamp stays 0 until the first sendDataLoop tick
     * after a reset or reconnect.
     */
    private long startTimestamp = 0;
    private long pausendauerInMilliSek = 0;
    private long lastTimeStamp = 0;

    /**
     * Latest values decoded from cross trainer data. A field absent from a packet keeps its
     * previous value until setResetSport or command_BT_Connected clears it.
     */
    int mInstantaneousSpeed = 0;
    int mAverageSpeed = 0;
    int mStepCount = 0;
    int mAvgstepCount = 0;
    int mStrideCount = 0;
    int mElevationGain;
    int mTotalDistance = 0;
    int mIncline;
    int mRampAngle;
    int mResistanceLevel = 0;
    int mInstantaneousPower = 0;
    int mAveragePower = 0;
    int mExpendedEnergy = 0;
    int mTotalEnergy = 0;
    int mEnergyPerHour = 0;
    int mEnergyPerMinute = 0;
    int mHeartRate = 0;
    int mMetabolicEquivalent = 0;
    int mElapsedTime = 0;
    int mRemainingTime = 0;
    boolean mMovementDirection = false;
    /**
     * hrcSupported becomes true on the first Heart Rate Measurement notification and is only ever
     * set true in this class; hrc holds the value of the most recent notification.
     */
    boolean hrcSupported = false;
    int hrc = 0;

    /**
     * Delay after which the timer from startTimeOutRestart ends a continue-start by copying
     * weiterStartCounterNeu into weiterStartCounterAktiv.
     */
    final long timeOutRestart = 5 * 1000;
    private Timer mTimeoutRestart;
    /**
     * A continue-start is in progress while these two counters differ. setWeiterStartSport sets
     * weiterStartCounterNeu; the continue-start ends when sendDataLoop finds a running session or
     * the restart timer fires, and setResetSport zeroes both.
     */
    private int weiterStartCounterAktiv = 0;
    private int weiterStartCounterNeu = 0;
    /**
     * Level and incline remembered on pause, on a pause echo and on continue-start; a Reset echo
     * overwrites them with the initial values.
     */
    private float saveLevel;
    private float saveIncline;
    /**
     * False until the first Request Control echo after connecting. Cross trainer data is dropped
     * while it is false, and the one-time device setup in decodeControlPoint runs only while it is
     * false.
     */
    private boolean freigabeCP = false;
    /**
     * Recomputed from each cross trainer packet that carries power: true when the distance flag is
     * set, speed is above 0 and power is 0. sendDataLoop then adds HINT_PRESS_START_FOR_ALL_DATA.
     */
    private boolean noStartPressed;

    public Connector_Crosstrainer_FTMS(Context context, Connector_Base_Helper connector_base_helper, Connector_Interface callback) {
        super(context, connector_base_helper, callback);
    }


    /**
     * Builds a full UUID from a 16-bit assigned number on the Bluetooth base UUID, e.g. 0x1826
     * becomes 00001826-0000-1000-8000-00805f9b34fb. The log lines use substring(4, 8) of such a
     * string to show the 16-bit part again.
     */
    public static UUID uuid(int uuid16) {
        return UUID.fromString(String.format("%08X-0000-1000-8000-00805f9b34fb", uuid16));
    }

    /**
     * Runs when processNotify finds no subscriptions left. It clears the session counters, appends
     * Request Control, Reset and Request Control, and starts the queue worker. The reads queued by
     * findService already sit ahead of these commands in requestList, so the ranges are read, or
     * given up, before the first Request Control echo builds DeviceSettings.
     */
    private void command_BT_Connected() {
        MyLog.info("");

        callback_onMessage(context.getString(R.string.message_fordere_geraeteinfos_an));
        callback_onConnectionStateChange(StateDevice.PROTOCOL_CONNECTING);

        resetTimeOut();

        MyLog.info("Init Kommunikation");
        pausendauerInMilliSek = 0;
        startTimestamp = 0;
        lastTimeStamp = 0;
        // Clearing freigabeCP makes the next Request Control echo run the device setup again after
        // every reconnect.
        freigabeCP = false;
        mInstantaneousSpeed = 0;
        mAverageSpeed = 0;
        mStepCount = 0;
        mStrideCount = 0;
        mTotalDistance = 0;
        mResistanceLevel = 0;
        mInstantaneousPower = 0;
        mAveragePower = 0;
        mExpendedEnergy = 0;
        mHeartRate = 0;
        mMetabolicEquivalent = 0;
        mElapsedTime = 0;
        mRemainingTime = 0;
        // These three entries are appended without the duplicate check used elsewhere, so the same
        // bytes may be queued twice here.
        requestList.add(requestControl());
        requestList.add(requestReset());
        requestList.add(requestControl());
        MyLog.info("Starte Kommunikation");
        startUpdateRequestList();
    }

    /**
     * Reached from callback_onError for every error except a missing permission, and from a
     * disconnect while no session runs. It reports RSSI 0 and the disconnect, then releases
     * everything through command_BT_Close.
     */
    private void command_BT_Disconnected() {
        MyLog.info("");
        freigabeCP = false;
        resetTimeOut();
        callback_onRSSI(0);
        callback_onDisconnected();
        command_BT_Close();
    }

    /**
     * Stops both loops and the continue-start timer before the permission check, so they are
     * stopped even when that check returns early. The permission error raised here does not
     * trigger another disconnect, because callback_onError skips that error.
     */
    private void command_BT_Close() {
        MyLog.info("");
        clearConnectCallbacks();
        resetTimeOutRestart();

        // A true result from this check is handled as a missing permission, here and in every
        // other caller in this class.
        if (Utils.checkAndroid12BluetoothPermission(context)) {
            MyLog.error("No Bluetooth permission");
            callback_onError(Connector_Error.Bluetooth_No_Permission);
            return;
        }

        // After close the reference is cleared, so command_send_to_BT_Device and
        // command_read_to_BT_Device refuse any further operation until a new GATT client exists.
        if (mBluetoothGatt != null) {
            MyLog.warn("mBluetoothGatt closed");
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
     * Re-arms the 4 s data timer for each accepted cross trainer packet. The running timer is
     * cancelled first, so the flag is cleared only after 4 s with no packet at all. Both timer
     * methods are synchronized on this object, so the timer field is never replaced by two threads
     * at once.
     */
    synchronized void decodeCrosstrainerDataRecived_startTimeOut() {
        decodeCrosstrainerDataRecived_resetTimeOut();
        if (mDecodeCrosstrainerDataRecivedTimeout == null) {
            if (MyHomeFIT.DEBUG_HOMETRAINER_DATA)
                MyLog.info("");

            try {
                // The task runs on this timer's own daemon thread, not on the Bluetooth callback
                // thread.
                mDecodeCrosstrainerDataRecivedTimeout = new Timer("DecodeCrosstrainerDataRecived_timeoutTimer", true);
                mDecodeCrosstrainerDataRecivedTimeout.schedule(new TimerTask() {
                    @Override
                    public void run() {
                        MyLog.error("Fire Timeout ->");
                        decodeCrosstrainerDataRecived_executeTimeOut();
                    }
                }, decodeCrosstrainerDataRecived_timeOut);
            } catch (Exception error) {
                MyLog.error(error.getMessage());
            }
        }
    }

    synchronized void decodeCrosstrainerDataRecived_resetTimeOut() {
        if (mDecodeCrosstrainerDataRecivedTimeout != null) {
            if (MyHomeFIT.DEBUG_HOMETRAINER_DATA)
                MyLog.info("Clear");
            mDecodeCrosstrainerDataRecivedTimeout.cancel();
            mDecodeCrosstrainerDataRecivedTimeout.purge();
            mDecodeCrosstrainerDataRecivedTimeout = null;
        }
    }

    /**
     * Runs on the timer thread and only clears the received flag that decodeCrosstrainerData set.
     */
    private void decodeCrosstrainerDataRecived_executeTimeOut() {
        if (MyHomeFIT.DEBUG_HOMETRAINER_DATA)
            MyLog.info("");

        decodeCrosstrainerDataRecived = false;
    }

    /**
     * Called every 500 ms by SendDataLoop after the first Request Control echo. It builds one
     * SportData from the latest decoded values, applies the database speed and cadence dividers,
     * advances any continue-start and passes the result to the callback.
     */
    private void sendDataLoop() {
        // The shown time counts only running spans: paused uses the sum kept at the last pause,
        // running adds the span since startTimestamp, stopped shows 0:00. Example: 60000 ms from
        // earlier spans and 30 s since the resume give 90 s, shown as minute 1, second 30.
        int seconds = 0;
        long timeMillis = System.currentTimeMillis();
        if (playMode == 2) {
            seconds = (int) (pausendauerInMilliSek / 1000);
        }
        if (playMode == 1) {
            // The int cast applies to the millisecond sum before the division by 1000.
            seconds = (int) (pausendauerInMilliSek + System.currentTimeMillis() - startTimestamp) / 1000;
        }
        int minute = seconds / 60;
        seconds %= 60;

        // While a continue-start is pending, the session is reported as running (1) even though
        // playMode may still be 0 after the device reset.
        int iplayMode = playMode;
        if (weiterStartCounterAktiv != weiterStartCounterNeu) {
            MyLog.info("playMode ist: " + playMode + "->1");
            iplayMode = 1;
        }

        // Heart rate from the Heart Rate Service (hrc) is used only when such notifications
        // arrived and the cross trainer data has not set Heart_Rate_Measurement_Supported.
        int heartRate = mHeartRate;
        if (hrcSupported && !Heart_Rate_Measurement_Supported)
            heartRate = hrc;
        // Example: a raw speed of 1234 gives 123.4. rpm starts as the raw step value from the
        // data.
        float speed = Utils.floatRound(mInstantaneousSpeed / 10f, 2);
        int rpm = mStepCount;

        if (connector_base_helper != null && connector_base_helper.getHometrainer() != null) {
            // A non-zero database divider replaces the value with the raw speed divided by it and
            // rounded to one decimal; the scaling by 10 above is not applied first.
            if (connector_base_helper.getHometrainer().getHasSpeedDivider() != 0 && speed > 0) {
                //Geschwindigkeit Korrigieren
                try {
                    speed = Utils.floatRound(mInstantaneousSpeed / connector_base_helper.getHometrainer().getHasSpeedDivider(), 1);
                } catch (Exception e) {
                    MyLog.error("check Database HasSpeedDivider");
                }
            }

            // Cadence is treated the same way: the raw step value divided by the database divider
            // and rounded with Math.round.
            if (connector_base_helper.getHometrainer().getHasRPMDivider() != 0 && rpm > 0) {
                //RPM Korrigieren
                try {
                    rpm = Math.round(mStepCount / connector_base_helper.getHometrainer().getHasRPMDivider());
                } catch (Exception e) {
                    MyLog.error("check Database HasRPMDivider");
                }
            }
        }

        SportData sportData = new SportData(
                System.currentTimeMillis(),
                minute,
                seconds,
                mTotalDistance,
                mTotalEnergy,
                mInstantaneousPower,
                heartRate,
                0,
                speed,
                mIncline,
                mResistanceLevel,
                rpm,
                0,
                iplayMode,
                SportDataTyp.Sport,
                0,
                0);

        // The press-start hint is set first, so during a continue-start the hint below replaces
        // it.
        if (noStartPressed) {
            sportData.setHint(SportData.HINT_PRESS_START_FOR_ALL_DATA);
        }

        // During a continue-start every tick carries the continue-start hint. On the first tick
        // after a reset (lastTimeStamp still 0) it either ends the continue-start when a session
        // is already running, or, with playMode 0, queues Reset, Request Control and Start again,
        // each only when the same bytes are not queued yet.
        if (weiterStartCounterAktiv != weiterStartCounterNeu) {
            MyLog.info("Weiterstart aktiv");
            sportData.setHint(SportData.HINT_WEITERSTART);
            if (lastTimeStamp == 0) {
                if (playMode != 0) {
                    MyLog.info("Weiterstart beended");
                    weiterStartCounterAktiv = weiterStartCounterNeu;
                    resetTimeOutRestart();
                } else {
                    MyLog.info("Weiterstart reset erfolgt -> Start + SetLevel: " + saveLevel + " SetIncline: " + saveIncline);
                    if (!contains(requestList,requestReset())) {
                        MyLog.info("Add requestReset");
                        requestList.add(requestReset());
                    }
                    if (!contains(requestList,requestControl())) {
                        MyLog.info("Add requestControl");
                        requestList.add(requestControl());
                    }
                    if (!contains(requestList,startWorkout())) {
                        MyLog.info("Add startWorkout");
                        requestList.add(startWorkout());
                    }
                }
            }
        }
        sportData.setWeiterStartCounter(weiterStartCounterAktiv);

        // Storing the tick time keeps the lastTimeStamp-0 branch above from running again until
        // the next reset.
        lastTimeStamp = timeMillis;

        // Without a callback the continue-start state above is still advanced; only the delivery
        // is skipped.
        if (callback == null)
            return;

        callback.onSportData(sportData);
    }

    /**
     * Decodes a Cross Trainer Data notification. Bytes 0–2 are taken as flag bits, and each field
     * whose flag is set follows in a fixed order, so pos advances by the width of every field
     * consumed and a wrong width would shift every later field. The decoded values overwrite the
     * fields that sendDataLoop reads.
     */
    private void decodeCrosstrainerData(byte[] bArr) {

        if (bArr == null) {
            MyLog.error("Kein bArr");
            return;
        }

        // Packets before the first Request Control echo are dropped, so no value is taken before
        // DeviceSettings exist.
        if (!freigabeCP) {
            MyLog.info("Keine Freigabe für Crosstrainer Data");
            return;
        }

        MyLog.info("Analyse - bArr=" + ByteUtiles.byteArraytoHexString(bArr) + " LEN=" + bArr.length);
        if (requestList != null)
            for (int j = 0; j < requestList.size(); j++)
                MyLog.info("requestList[" + j + "]: Data: " + ByteUtiles.byteArraytoHexString(requestList.get(j).getData()));

        // A packet re-arms the timeout inherited from the base class only while a session is
        // running or paused; while stopped it clears that timeout.
        if (playMode != 0)
            startTimeOut();
        else
            resetTimeOut();
        decodeCrosstrainerDataRecived = true;
        decodeCrosstrainerDataRecived_startTimeOut();

        // Byte 1 and, without the 0x01 flag, bytes 3–4 are read with no length check, so the code
        // expects at least the three flag bytes in every packet.
        if (bArr.length > 0) {
            int pos = 0;
            mMovementDirection = ByteUtiles.isSet(bArr[1], 7);
            MyLog.info("Movement Direction: " + mMovementDirection);

            // Bit 0 of byte 0 clear means the speed field is present at bytes 3–4 and parsing
            // continues at 5; when set the packet carries no speed, fields start at 3 and
            // mInstantaneousSpeed keeps its old value.
            if (!ByteUtiles.isSet(bArr[0], 0)) {
                byte[] instantaneous_speed = Arrays.copyOfRange(bArr, 3, 5);
                mInstantaneousSpeed = ByteUtiles.byteArrayToIntLSOMSO(instantaneous_speed);
                pos = 5;
                MyLog.info("Instantaneous Speed: " + mInstantaneousSpeed);
            }
            else {
                MyLog.info("More Data");
                pos = 3;
            }

            if (ByteUtiles.isSet(bArr[0], 1)) {
                //Average Speed
                byte[] average_speed = Arrays.copyOfRange(bArr, pos, pos+2);
                mAverageSpeed = ByteUtiles.byteArrayToIntLSOMSO(average_speed);
                pos += 2;
                MyLog.info("Average Speed: " + mAverageSpeed);
            }

            if (ByteUtiles.isSet(bArr[0], 2)) {
                //Total Distance
                byte[] total_distance = Arrays.copyOfRange(bArr, pos, pos+3);
                mTotalDistance = ByteUtiles.byteArrayToIntLSOMSO(total_distance);
                pos += 3;
                MyLog.info("Total Distance: " + mTotalDistance);
            }

            // Two 2-byte fields follow, the step value and its average; 0xFF 0xFF in either keeps
            // the previous value. Only the first one feeds rpm in sendDataLoop.
            if (ByteUtiles.isSet(bArr[0], 3)) {
                //Step Count
                byte[] step_count = Arrays.copyOfRange(bArr, pos, pos+2);
                if (step_count[0] != (byte)0xFF || step_count[1] != (byte)0xFF) {
                    mStepCount = ByteUtiles.byteArrayToIntLSOMSO(step_count);
                    MyLog.info("Step Count: " + mStepCount);
                } else {
                    MyLog.info("Step Count: not Set");
                }
                pos += 2;
                step_count = Arrays.copyOfRange(bArr, pos, pos+2);
                if (step_count[0] != (byte)0xFF || step_count[1] != (byte)0xFF) {
                    mAvgstepCount = ByteUtiles.byteArrayToIntLSOMSO(step_count);
                    MyLog.info("Avg Step Count: " + mAvgstepCount);
                } else {
                    MyLog.info("Avg Step Count: not Set");
                }
                pos += 2;
            }

            if (ByteUtiles.isSet(bArr[0], 4)) {
                //Stride Count
                byte[] stride_count = Arrays.copyOfRange(bArr, pos, pos + 2);
                mStrideCount = ByteUtiles.byteArrayToIntLSOMSO(stride_count);
                pos += 2;
                MyLog.info("Stride Count: " + mStrideCount);
            }

            // Four bytes are skipped here, but only the first two are stored in mElevationGain.
            if (ByteUtiles.isSet(bArr[0], 5)) {
                //Elevation Gain
                byte[] elevation_gain = Arrays.copyOfRange(bArr, pos, pos+2);
                mElevationGain = ByteUtiles.byteArrayToIntLSOMSO(elevation_gain);
                pos += 4;
                MyLog.info("Elevation Gain: " + mElevationGain);
            }

            // Two 2-byte fields follow, incline and ramp angle. For incline the value 0xFF 0x7F
            // resets mIncline to 0; for ramp angle it keeps the previous value.
            if (ByteUtiles.isSet(bArr[0], 6)) {
                //Inclination and Ramp Angle Setting
                byte[] inclination = Arrays.copyOfRange(bArr, pos, pos+2);
                if (inclination[0] != (byte)0xFF || inclination[1] != (byte)0x7F) {
                    mIncline = ByteUtiles.byteArrayToIntLSOMSO(inclination);
                    MyLog.info("Incline: " + mIncline);
                } else {
                    mIncline = 0;
                    MyLog.info("Incline: not set");

                }
                pos += 2;
                byte[] ramp_angle = Arrays.copyOfRange(bArr, pos, pos+2);
                if (ramp_angle[0] != (byte)0xFF || ramp_angle[1] != (byte)0x7F) {
                    mRampAngle = ByteUtiles.byteArrayToIntLSOMSO(ramp_angle);
                    MyLog.info("Ramp Angle: " + mRampAngle);
                } else {
                    MyLog.info("Ramp Angle: ot set");
                }
                pos += 2;
            }

            if (ByteUtiles.isSet(bArr[0], 7)) {
                //Resistance Level Setting
                byte[] resistance_level = Arrays.copyOfRange(bArr, pos, pos+2);
                mResistanceLevel = ByteUtiles.byteArrayToIntLSOMSO(resistance_level);
                pos += 2;
                MyLog.info("Resistance Level: " + mResistanceLevel);
            }

            // Example: flags with the distance bit, speed 500 and power 0 set noStartPressed; any
            // packet with power and a non-zero power value clears it.
            if (ByteUtiles.isSet(bArr[1], 0)) {
                //Instantaneous Power
                byte[] instantaneous_power = Arrays.copyOfRange(bArr, pos, pos+2);
                mInstantaneousPower = ByteUtiles.byteArrayToIntLSOMSO(instantaneous_power);
                pos += 2;
                MyLog.info("Instantaneous Power: " + mInstantaneousPower);

                noStartPressed = false;
                if (ByteUtiles.isSet(bArr[0], 2) && mInstantaneousSpeed>0 && mInstantaneousPower==0) {
                    MyLog.info("Kein Start gedrueckt erkannt");
                    noStartPressed = true;
                }
            }

            if (ByteUtiles.isSet(bArr[1], 1)) {
                //Average Power
                byte[] average_power = Arrays.copyOfRange(bArr, pos, pos+2);
                mAveragePower = ByteUtiles.byteArrayToIntLSOMSO(average_power);
                pos += 2;
                MyLog.info("Average Power: " + mAveragePower);
            }

            // Five bytes in three parts: total energy and energy per hour with two bytes each,
            // where 0xFF 0xFF keeps the previous value, and energy per minute with one byte, where
            // 0xFF keeps it. Only mTotalEnergy is passed into SportData.
            if (ByteUtiles.isSet(bArr[1], 2)) {
                //Expended Energy
                //Total Energy
                byte[] total_energy = Arrays.copyOfRange(bArr, pos, pos+2);
                if (total_energy[0] != (byte)0xFF || total_energy[1] != (byte)0xFF) {
                    mTotalEnergy = ByteUtiles.byteArrayToIntLSOMSO(total_energy);
                    MyLog.info("Total Energy : " + mTotalEnergy);
                } else {
                    MyLog.info("Total Energy : not set");
                }
                pos += 2;
                //Energy per Hour
                byte[] meh_per_hour = Arrays.copyOfRange(bArr, pos, pos+2);
                if (meh_per_hour[0] != (byte)0xFF || meh_per_hour[1] != (byte)0xFF) {
                    mEnergyPerHour = ByteUtiles.byteArrayToIntLSOMSO(meh_per_hour);
                    MyLog.info("Energy per Hour : " + mEnergyPerHour);
                } else {
                    MyLog.info("Energy per Hour : not set");
                }
                pos += 2;
                //Energy per Minute
                byte[] meh_per_min = Arrays.copyOfRange(bArr, pos, pos+1);
                if (meh_per_min[0] != (byte)0xFF) {
                    mEnergyPerMinute = ByteUtiles.byteArrayToIntLSOMSO(meh_per_min);
                    MyLog.info("Energy per Minute : " + mEnergyPerMinute);
                } else {
                    MyLog.info("Energy per Minute : not set");
                }
                pos += 1;
            }

            // A heart rate field in the data marks heart rate as supported, so from now on
            // sendDataLoop uses mHeartRate rather than hrc.
            if (ByteUtiles.isSet(bArr[1], 3)) {
                //Heart Rate
                byte[] heart_rate = Arrays.copyOfRange(bArr, pos, pos+1);
                Heart_Rate_Measurement_Supported =true;
                mHeartRate = ByteUtiles.byteArrayToIntLSOMSO(heart_rate);
                pos += 1;
                MyLog.info("Heart Rate: " + mHeartRate);
            }

            if (ByteUtiles.isSet(bArr[1], 4)) {
                //Metabolic Equivalent
                byte[] metabolic_equivalent = Arrays.copyOfRange(bArr, pos, pos+1);
                mMetabolicEquivalent = ByteUtiles.byteArrayToIntLSOMSO(metabolic_equivalent);
                pos += 1;
                MyLog.info("Metabolic Equivalent: " + mMetabolicEquivalent);
            }

            // Elapsed and remaining time are stored only; sendDataLoop computes the shown time
            // from its own timestamps.
            if (ByteUtiles.isSet(bArr[1], 5)) {
                //Elapsed Time
                byte[] elapsed_time = Arrays.copyOfRange(bArr, pos, pos+2);
                mElapsedTime = ByteUtiles.byteArrayToIntLSOMSO(elapsed_time);
                pos += 2;
                MyLog.info("Elapsed Time: " + mElapsedTime);
            }

            if (ByteUtiles.isSet(bArr[1], 6)) {
                //Remaining Time
                byte[] remaining_time = Arrays.copyOfRange(bArr, pos, pos+2);
                mRemainingTime = ByteUtiles.byteArrayToIntLSOMSO(remaining_time);
                pos += 2;
                MyLog.info("Remaining Time: " + mRemainingTime);
            }

        }
    }

    /**
     * Handles a read reply. It marks the queue head answered when the head is the same
     * characteristic object, then decodes ranges, features or battery level.
     */
    private void decodeRead(BluetoothGattCharacteristic characteristic) {


        if (characteristic != null && characteristic.getUuid() != null) {
            Uuids.GATTCharacteristic gattCharacteristic = Uuids.GATTCharacteristic.getCharacteristicForUUID(characteristic.getUuid());
            MyLog.info((gattCharacteristic != null ? gattCharacteristic.getName() : "Unbekannt") + "(0x" + characteristic.getUuid().toString().substring(4, 8) + ") Value: " + ByteUtiles.byteArraytoHexString(characteristic.getValue()));

            if (!requestList.isEmpty() && requestList.get(0).getReadCharacteristic() != null)
                if (requestList.get(0).getReadCharacteristic() == characteristic) {
                    requestList.get(0).setAwnsered(true);
                    requestList.get(0).setData(characteristic.getValue());
                }
        } else {
            MyLog.error("characteristic == null");
            callback_onError(Connector_Error.BluetoothGatt_Charateristic_Not_Found);
            return;
        }

        // Every read that reaches this point re-arms the timeout inherited from the base class
        // before the value is decoded.
        startTimeOut();
        byte[] bArr = characteristic.getValue();

        // Range payload: bytes 0–1 minimum, 2–3 maximum, 4–5 step, each divided by 10. Example: 0,
        // 320 and 10 give step 1.0, a minimum of 0 replaced by 1.0, and maximum 32.0. With a
        // hometrainer entry that does not force database levels, these device values are kept and
        // the method returns.
        if (characteristic.getUuid().equals(CHARACTERISTIC_RESISTANCE_LEVEL_RANGE)) {
            resistance_level_range_not_Standard = true;
            minLevel = 0;
            stepLevel = 0;
            initLevel = 0;
            // A null value reports an error, which also disconnects through callback_onError.
            if (bArr == null ) {
                MyLog.error("CHARACTERISTIC_RESISTANCE_LEVEL_RANGE: Data==null");
                callback_onError(Connector_Error.FTMS_Error_No_Resistance_Level_Data);
                return;
            }
            if (bArr.length == 6) {
                resistance_level_range_not_Standard = false;
                stepLevel = ByteUtiles.byteArrayToIntLSOMSO(Arrays.copyOfRange(bArr, 4, 6)) / 10.0f;
                MyLog.info("CHARACTERISTIC_RESISTANCE_LEVEL_RANGE stepLevel: " + stepLevel);

                minLevel = ByteUtiles.byteArrayToIntLSOMSO(Arrays.copyOfRange(bArr, 0, 2)) / 10.0f;
                MyLog.info("CHARACTERISTIC_RESISTANCE_LEVEL_RANGE minLevel: " + minLevel);
                if (minLevel == 0) {
                    minLevel = stepLevel;
                }

                maxLevel = ByteUtiles.byteArrayToIntLSOMSO(Arrays.copyOfRange(bArr, 2, 4)) / 10.0f;
                MyLog.info("CHARACTERISTIC_RESISTANCE_LEVEL_RANGE maxLevel: " + maxLevel);
                initLevel = minLevel;
                level = minLevel;
                ftmsNoResistance = false;
                // Keep the device range unless the database level is to be used
                if (connector_base_helper != null && connector_base_helper.getHometrainer() != null
                        && !connector_base_helper.getHometrainer().isUseDatabaseLevel()) {
                    return;
                }
            } else {
                MyLog.warn("CHARACTERISTIC_RESISTANCE_LEVEL_RANGE Data not in spec -> length: " + bArr.length);
            }
            // Reached after a payload that is not 6 bytes, with no hometrainer entry, or when
            // database levels are forced. A database maximum with no device maximum marks the
            // device as having no FTMS resistance, and the database range is taken when the device
            // gave no maximum or database levels are forced.
            ftmsNoResistance = false;
            if (connector_base_helper != null && connector_base_helper.getHometrainer() != null) {
                if (connector_base_helper.getHometrainer().getMaxLevel() > 0 && maxLevel == 0) {
                    ftmsNoResistance = true;
                }
                if (maxLevel == 0 || connector_base_helper.getHometrainer().isUseDatabaseLevel()) {
                    minLevel = connector_base_helper.getHometrainer().getMinLevel();
                    maxLevel = connector_base_helper.getHometrainer().getMaxLevel();
                    stepLevel = connector_base_helper.getHometrainer().getStepLevel();
                    initLevel = minLevel;
                    MyLog.info("CHARACTERISTIC_RESISTANCE_LEVEL_RANGE: Verwende min/max Level aus DB");

                    MyLog.info("CHARACTERISTIC_RESISTANCE_LEVEL_RANGE stepLevel: " + stepLevel);
                    MyLog.info("CHARACTERISTIC_RESISTANCE_LEVEL_RANGE minLevel: " + minLevel);
                    MyLog.info("CHARACTERISTIC_RESISTANCE_LEVEL_RANGE maxLevel: " + maxLevel);
                    return;
                }
            }

            // Fixed range used when no hometrainer entry exists, or when a payload of the wrong
            // length leaves an earlier non-zero maxLevel while database levels are not forced.
            minLevel = 1;
            maxLevel = 33;
            stepLevel = 1;
            initLevel = 1;
            MyLog.info("CHARACTERISTIC_RESISTANCE_LEVEL_RANGE: Verwende min/max Level aus Modul");

            MyLog.info("CHARACTERISTIC_RESISTANCE_LEVEL_RANGE stepLevel: " + stepLevel);
            MyLog.info("CHARACTERISTIC_RESISTANCE_LEVEL_RANGE minLevel: " + minLevel);
            MyLog.info("CHARACTERISTIC_RESISTANCE_LEVEL_RANGE maxLevel: " + maxLevel);
            return;
        }

        // Bytes 0–1 minimum, 2–3 maximum, 4–5 step, in whole units without a divisor; a 6-byte
        // payload is used as is, without the database. Any other length turns watt targets off,
        // and because maxPower was just reset to 0, a hometrainer entry then always supplies the
        // range and decides watt-target support.
        if (characteristic.getUuid().equals(CHARACTERISTIC_POWER_RANGE)) {
            minPower = 0;
            maxPower = 0;
            stepPower = 1;
            if (bArr.length == 6) {
                stepPower = (ByteUtiles.byteArrayToIntLSOMSO(Arrays.copyOfRange(bArr, 4, 6)));
                MyLog.info("CHARACTERISTIC_POWER_RANGE stepPower: " + stepPower);

                minPower = (ByteUtiles.byteArrayToIntLSOMSO(Arrays.copyOfRange(bArr, 0, 2)));
                MyLog.info("CHARACTERISTIC_POWER_RANGE minPower: " + minPower);

                maxPower = ByteUtiles.byteArrayToIntLSOMSO(Arrays.copyOfRange(bArr, 2, 4));
                MyLog.info("CHARACTERISTIC_POWER_RANGE maxPower: " + maxPower);
                MyLog.info("CHARACTERISTIC_POWER_RANGE Power_Target_Setting_Supported: " +Power_Target_Setting_Supported);
            } else {
                Power_Target_Setting_Supported = false;
                MyLog.warn("CHARACTERISTIC_POWER_RANGE Power_Target_Setting_Supported not Supported");
                MyLog.warn("CHARACTERISTIC_POWER_RANGE Data not in spec -> length: " + bArr.length);
                MyLog.info("CHARACTERISTIC_POWER_RANGE Power_Target_Setting_Supported: " + Power_Target_Setting_Supported);
                //Wenn DB-Watt gut dann immer Level verwenden
                if (connector_base_helper != null && connector_base_helper.getHometrainer() != null) {
                    if (maxPower==0 || connector_base_helper.getHometrainer().isUseDatabaseWatt()) {
                    minPower = connector_base_helper.getHometrainer().getMinWatt();
                    maxPower = connector_base_helper.getHometrainer().getMaxWatt();
                    stepPower = connector_base_helper.getHometrainer().getStepWatt();
                    Power_Target_Setting_Supported = connector_base_helper.getHometrainer().isLevelToWattConvert() || connector_base_helper.getHometrainer().isSupportWattTarget();

                    MyLog.info("CHARACTERISTIC_POWER_RANGE: Verwende min/max Power aus DB");

                    MyLog.info("CHARACTERISTIC_POWER_RANGE stepPower: " + stepPower);
                    MyLog.info("CHARACTERISTIC_POWER_RANGE minPower: " + minPower);
                    MyLog.info("CHARACTERISTIC_POWER_RANGE maxPower: " + maxPower);
                    MyLog.info("CHARACTERISTIC_POWER_RANGE Power_Target_Setting_Supported: " + Power_Target_Setting_Supported);
                    }

                }
            }
        }

        // The speed range is only logged; no field is changed.
        if (characteristic.getUuid().equals(CHARACTERISTIC_SPEED_RANGE)) {
            if (bArr.length == 6) {
                MyLog.info("CHARACTERISTIC_SPEED_RANGE incSpeed: " + ByteUtiles.byteArrayToIntLSOMSO(Arrays.copyOfRange(bArr, 4, 5)) / 100.0f);
                MyLog.info("CHARACTERISTIC_SPEED_RANGE minSpeed: " + ByteUtiles.byteArrayToIntLSOMSO(Arrays.copyOfRange(bArr, 0, 2)) / 100.0f);
                MyLog.info("CHARACTERISTIC_SPEED_RANGE maxSpeed: " + ByteUtiles.byteArrayToIntLSOMSO(Arrays.copyOfRange(bArr, 2, 4)) / 100.0f);
            } else {
                MyLog.warn("CHARACTERISTIC_SPEED_RANGE Data not in spec -> length: " + bArr.length);
            }
        }

        // The short cast applies before the division, so minimum and maximum are read as signed:
        // raw 65486 becomes -50 and then -5.0. The step stays unsigned.
        if (characteristic.getUuid().equals(CHARACTERISTIC_INCLINATION_RANGE)) {
            if (bArr.length == 6) {
                incline_range_not_Standard = false;
                stepIncline = ByteUtiles.byteArrayToIntLSOMSO(Arrays.copyOfRange(bArr, 4, 6)) / 10.0f;
                minIncline = (short) ByteUtiles.byteArrayToIntLSOMSO(Arrays.copyOfRange(bArr, 0, 2)) / 10.0f;
                maxIncline = (short) ByteUtiles.byteArrayToIntLSOMSO(Arrays.copyOfRange(bArr, 2, 4)) / 10.0f;
                MyLog.info("CHARACTERISTIC_INCLINATION_RANGE incIncline: " + stepIncline);
                MyLog.info("CHARACTERISTIC_INCLINATION_RANGE minIncline: " + minIncline);
                MyLog.info("CHARACTERISTIC_INCLINATION_RANGE maxIncline: " + maxIncline);
            } else {
                MyLog.warn("CHARACTERISTIC_INCLINATION_RANGE Data not in spec -> length: " + bArr.length);

            }
        }

        // The heart rate range is only logged; no field is changed.
        if (characteristic.getUuid().equals(CHARACTERISTIC_HEART_RATE_RANGE)) {
            if (bArr.length == 6) {
                MyLog.info("CHARACTERISTIC_HEART_RATE_RANGE incHeartrate: " + ByteUtiles.byteArrayToIntLSOMSO(Arrays.copyOfRange(bArr, 4, 6)));
                MyLog.info("CHARACTERISTIC_HEART_RATE_RANGE minHeartrate: " + ByteUtiles.byteArrayToIntLSOMSO(Arrays.copyOfRange(bArr, 0, 2)));
                MyLog.info("CHARACTERISTIC_HEART_RATE_RANGE maxHeartrate: " + ByteUtiles.byteArrayToIntLSOMSO(Arrays.copyOfRange(bArr, 2, 4)));
            } else {
                MyLog.warn("CHARACTERISTIC_HEART_RATE_RANGE Data not in spec -> length: " + bArr.length);
            }
        }


        // A payload that is not 8 bytes counts as non-standard: heart rate is assumed supported
        // and the method returns before any bit is read. With 8 bytes, bytes 0–2 give measurement
        // features and bytes 4–6 give target-setting features; bytes 3 and 7 are not read.
        if (characteristic.getUuid().equals(CHARACTERISTIC_FITNESS_MACHINE_FEATURES)) {


            if (bArr == null) {
                callback_onError(Connector_Error.BluetoothGatt_Service_Not_Found);
                return;
            }
            fitness_machine_features_not_Standard = false;
            if (bArr.length != 8) {
                MyLog.warn("CHARACTERISTIC_FITNESS_MACHINE_FEATURES: Not Standard (8 Bytes) length: " + bArr.length);
                withDataResponse = false;
                Heart_Rate_Measurement_Supported = true;
                fitness_machine_features_not_Standard = true;
                return;
            } else {
                withDataResponse = true;

            }

            Average_Speed_Supported = ByteUtiles.isSet(bArr[0], 0);
            if (Average_Speed_Supported) MyLog.info("CHARACTERISTIC_FITNESS_MACHINE_FEATURES: Average_Speed_Supported");
            Cadence_Supported = ByteUtiles.isSet(bArr[0], 1);
            if (Cadence_Supported) MyLog.info("CHARACTERISTIC_FITNESS_MACHINE_FEATURES: Cadence_Supported");
            Total_Distance_Supported = ByteUtiles.isSet(bArr[0], 2);
            if (Total_Distance_Supported) MyLog.info("CHARACTERISTIC_FITNESS_MACHINE_FEATURES: Total_Distance_Supported");
            Inclination_Supported = ByteUtiles.isSet(bArr[0], 3);
            if (Inclination_Supported) MyLog.info("CHARACTERISTIC_FITNESS_MACHINE_FEATURES: Inclination_Supported");
            Elevation_Gain_Supported = ByteUtiles.isSet(bArr[0], 4);
            if (Elevation_Gain_Supported) MyLog.info("CHARACTERISTIC_FITNESS_MACHINE_FEATURES: Elevation_Gain_Supported");
            Pace_Supported = ByteUtiles.isSet(bArr[0], 5);
            if (Pace_Supported) MyLog.info("CHARACTERISTIC_FITNESS_MACHINE_FEATURES: Pace_Supported");
            Step_Count_Supported = ByteUtiles.isSet(bArr[0], 6);
            if (Step_Count_Supported) MyLog.info("CHARACTERISTIC_FITNESS_MACHINE_FEATURES: Step_Count_Supported");
            Resistance_Level_Supported = ByteUtiles.isSet(bArr[0], 7);
            if (Resistance_Level_Supported) MyLog.info("CHARACTERISTIC_FITNESS_MACHINE_FEATURES: Resistance_Level_Supported");
            Stride_Count_Supported = ByteUtiles.isSet(bArr[1], 0);
            if (Stride_Count_Supported) MyLog.info("CHARACTERISTIC_FITNESS_MACHINE_FEATURES: Stride_Count_Supported");
            Expended_Energy_Supported = ByteUtiles.isSet(bArr[1], 1);
            if (Expended_Energy_Supported) MyLog.info("CHARACTERISTIC_FITNESS_MACHINE_FEATURES: Expended_Energy_Supported");
            Heart_Rate_Measurement_Supported = ByteUtiles.isSet(bArr[1], 2);
            if (Heart_Rate_Measurement_Supported) MyLog.info("CHARACTERISTIC_FITNESS_MACHINE_FEATURES: Heart_Rate_Measurement_Supported");
            Metabolic_Equivalent_Supported = ByteUtiles.isSet(bArr[1], 3);
            if (Metabolic_Equivalent_Supported) MyLog.info("CHARACTERISTIC_FITNESS_MACHINE_FEATURES: Metabolic_Equivalent_Supported");
            Elapsed_Time_Supported = ByteUtiles.isSet(bArr[1], 4);
            if (Elapsed_Time_Supported) MyLog.info("CHARACTERISTIC_FITNESS_MACHINE_FEATURES: Elapsed_Time_Supported");
            Remaining_Time_Supported = ByteUtiles.isSet(bArr[1], 5);
            if (Remaining_Time_Supported) MyLog.info("CHARACTERISTIC_FITNESS_MACHINE_FEATURES: Remaining_Time_Supported");
            Power_Measurement_Supported = ByteUtiles.isSet(bArr[1], 6);
            if (Power_Measurement_Supported) MyLog.info("CHARACTERISTIC_FITNESS_MACHINE_FEATURES: Power_Measurement_Supported");
            Force_on_Belt_and_Power_Output_Supported = ByteUtiles.isSet(bArr[1], 7);
            if (Force_on_Belt_and_Power_Output_Supported) MyLog.info("CHARACTERISTIC_FITNESS_MACHINE_FEATURES: Force_on_Belt_and_Power_Output_Supported");
            User_Data_Retention_Supported = ByteUtiles.isSet(bArr[2], 0);
            if (User_Data_Retention_Supported) MyLog.info("CHARACTERISTIC_FITNESS_MACHINE_FEATURES: User_Data_Retention_Supported");
            Speed_Target_Setting_Supported = ByteUtiles.isSet(bArr[4], 0);
            if (Speed_Target_Setting_Supported) MyLog.info("CHARACTERISTIC_FITNESS_MACHINE_FEATURES: Speed_Target_Setting_Supported");
            Inclination_Target_Setting_Supported = ByteUtiles.isSet(bArr[4], 1);
            if (Inclination_Target_Setting_Supported) MyLog.info("CHARACTERISTIC_FITNESS_MACHINE_FEATURES: Inclination_Target_Setting_Supported");
            Resistance_Target_Setting_Supported = ByteUtiles.isSet(bArr[4], 2);
            if (Resistance_Target_Setting_Supported) MyLog.info("CHARACTERISTIC_FITNESS_MACHINE_FEATURES: Resistance_Target_Setting_Supported");
            Power_Target_Setting_Supported = ByteUtiles.isSet(bArr[4], 3);
            if (Power_Target_Setting_Supported) MyLog.info("CHARACTERISTIC_FITNESS_MACHINE_FEATURES: Power_Target_Setting_Supported");
            Heart_Rate_Target_Setting_Supported = ByteUtiles.isSet(bArr[4], 4);
            if (Heart_Rate_Target_Setting_Supported) MyLog.info("CHARACTERISTIC_FITNESS_MACHINE_FEATURES: Heart_Rate_Target_Setting_Supported");
            Targeted_Expended_Energy_Configuration_Supported = ByteUtiles.isSet(bArr[4], 5);
            if (Targeted_Expended_Energy_Configuration_Supported) MyLog.info("CHARACTERISTIC_FITNESS_MACHINE_FEATURES: Targeted_Expended_Energy_Configuration_Supported");
            Targeted_Step_Number_Configuration_Supported = ByteUtiles.isSet(bArr[4], 6);
            if (Targeted_Step_Number_Configuration_Supported) MyLog.info("CHARACTERISTIC_FITNESS_MACHINE_FEATURES: Targeted_Step_Number_Configuration_Supported");
            Targeted_Stride_Number_Configuration_Supported = ByteUtiles.isSet(bArr[4], 7);
            if (Targeted_Stride_Number_Configuration_Supported) MyLog.info("CHARACTERISTIC_FITNESS_MACHINE_FEATURES: Targeted_Stride_Number_Configuration_Supported");
            Targeted_Distance_Configuration_Supported = ByteUtiles.isSet(bArr[5], 0);
            if (Targeted_Distance_Configuration_Supported) MyLog.info("CHARACTERISTIC_FITNESS_MACHINE_FEATURES: Targeted_Distance_Configuration_Supported");
            Targeted_Training_Time_Configuration_Supported = ByteUtiles.isSet(bArr[5], 1);
            if (Targeted_Training_Time_Configuration_Supported) MyLog.info("CHARACTERISTIC_FITNESS_MACHINE_FEATURES: Targeted_Training_Time_Configuration_Supported");
            Targeted_Time_in_Two_Heart_Rate_Zones_Configuration_Supported = ByteUtiles.isSet(bArr[5], 2);
            if (Targeted_Time_in_Two_Heart_Rate_Zones_Configuration_Supported) MyLog.info("CHARACTERISTIC_FITNESS_MACHINE_FEATURES: Targeted_Time_in_Two_Heart_Rate_Zones_Configuration_Supported");
            Targeted_Time_in_Three_Heart_Rate_Zones_Configuration_Supported = ByteUtiles.isSet(bArr[5], 3);
            if (Targeted_Time_in_Three_Heart_Rate_Zones_Configuration_Supported) MyLog.info("CHARACTERISTIC_FITNESS_MACHINE_FEATURES: Targeted_Time_in_Three_Heart_Rate_Zones_Configuration_Supported");
            Targeted_Time_in_Five_Heart_Rate_Zones_Configuration_Supported = ByteUtiles.isSet(bArr[5], 4);
            if (Targeted_Time_in_Five_Heart_Rate_Zones_Configuration_Supported) MyLog.info("CHARACTERISTIC_FITNESS_MACHINE_FEATURES: Targeted_Time_in_Five_Heart_Rate_Zones_Configuration_Supported");
            Indoor_Bike_Simulation_Parameters_Supported = ByteUtiles.isSet(bArr[5], 5);
            if (Indoor_Bike_Simulation_Parameters_Supported) MyLog.info("CHARACTERISTIC_FITNESS_MACHINE_FEATURES: Indoor_Bike_Simulation_Parameters_Supported");
            Wheel_Circumference_Configuration_Supported = ByteUtiles.isSet(bArr[5], 6);
            if (Wheel_Circumference_Configuration_Supported) MyLog.info("CHARACTERISTIC_FITNESS_MACHINE_FEATURES: Wheel_Circumference_Configuration_Supported");
            Spin_Down_Control_Supported = ByteUtiles.isSet(bArr[5], 7);
            if (Spin_Down_Control_Supported) MyLog.info("CHARACTERISTIC_FITNESS_MACHINE_FEATURES: Spin_Down_Control_Supported");
            Targeted_Cadence_Configuration_Supported = ByteUtiles.isSet(bArr[6], 0);
            if (Targeted_Cadence_Configuration_Supported) MyLog.info("CHARACTERISTIC_FITNESS_MACHINE_FEATURES: Targeted_Cadence_Configuration_Supported");
        }

        // Battery readings queued by findService are decoded here; notifications of the same
        // characteristic take the path in btGattCallback_onCharacteristicChanged.
        if (characteristic.getUuid().equals(BATTERY_LEVEL_UUID)) {
            decodeBatteryLevel(characteristic.getValue());
        }

    }

    /**
     * Decodes the value passed by btGattCallback_onCharacteristicWrite after a successful control
     * point write, which holds the bytes just written. Byte 0 selects the opcode. Only Request
     * Control (device setup), Reset and Stop/Pause change state; the other cases only log the
     * requested target.
     */
    private void decodeControlPoint(byte[] bArr) {
        if (bArr == null) {
            MyLog.error("No bytes");
            return;
        }

        MyLog.info("data: " + ByteUtiles.byteArraytoHexString(bArr));

        byte action = bArr[0];
        // A value starting with 0x80 is read as a response: byte 1 gives the opcode, and with more
        // than three bytes the first two are dropped so that parameters start at index 1 again;
        // otherwise only the opcode remains.
        if (action == (byte) 0x80){ //ISO Standard
            MyLog.info("From onCharacteristicChanged");
            action = bArr[1];
            if (bArr.length > 3) {
                bArr = Arrays.copyOfRange(bArr, 2, bArr.length);
                MyLog.info("newdata: " +  ByteUtiles.byteArraytoHexString(bArr));
            } else
                bArr = new byte[] {action};
        }


        switch (action) {

            case (byte) 0x00:
                MyLog.info("Request Control");

                // The setup runs only on the first Request Control echo after connecting. Later
                // echoes, after Reset, Control Permission Lost or a continue-start, only keep
                // freigabeCP true.
                if (!freigabeCP) {
                    // Database values are consulted only when the helper has both a user and a
                    // hometrainer; otherwise the ranges from decodeRead stay.
                    if (connector_base_helper != null && connector_base_helper.getUser() != null && connector_base_helper.getHometrainer() != null) {
                        if (connector_base_helper.isBikeDiameterOverride()) {
                            diameterInMM=connector_base_helper.getBikeDiameterOverrideInMM();
                        }
                        if (fitness_machine_features_not_Standard) { // FTMS sendet irgend einer Mist

                            Heart_Rate_Measurement_Supported = connector_base_helper.getHometrainer().hasHrc();
                            MyLog.info("Heart_Rate_Measurement_Supported von DB");
                        }

                        if (resistance_level_range_not_Standard || connector_base_helper.getHometrainer().isUseDatabaseLevel()) {
                            MyLog.info("UseDatabaseLevel: " + connector_base_helper.getHometrainer().isUseDatabaseLevel());
                            // The int casts drop any fraction of the database minimum and maximum,
                            // e.g. 1.5 becomes 1.0, while the step keeps its fraction.
                            minLevel = (int) connector_base_helper.getHometrainer().getMinLevel();
                            maxLevel = (int) connector_base_helper.getHometrainer().getMaxLevel();
                            stepLevel = connector_base_helper.getHometrainer().getStepLevel();
                            dividerLevel = connector_base_helper.getHometrainer().getDividerLevel();
                            if (dividerLevel == 0) dividerLevel = 1;
                            initLevel = minLevel;
                            MyLog.info("Verwende min/max Level aus DB");
                        }
                        levelToWattConvert = connector_base_helper.getHometrainer().isLevelToWattConvert();
                        levelToSimConvert = connector_base_helper.getHometrainer().isLevelToSimConvert();

                        if (incline_range_not_Standard) {
                            minIncline = (int) connector_base_helper.getHometrainer().getMinIncline();
                            maxIncline = (int) connector_base_helper.getHometrainer().getMaxIncline();
                            stepIncline = connector_base_helper.getHometrainer().getStepIncline();
                            initIncline = minIncline;
                            MyLog.info("incline_range_not_Standard: Verwende min/max Incline aus DB");
                        }
                    }

                    MyLog.info("levelToWattConvert: " + levelToWattConvert);
                    MyLog.info("levelToSimConvert: " + levelToSimConvert);
                    MyLog.info("minLevel: " + minLevel);
                    MyLog.info("maxLevel: " + maxLevel);
                    MyLog.info("stepLevel: " + stepLevel);
                    MyLog.info("dividerLevel: " + dividerLevel);
                    MyLog.info("minPower: " + minPower);
                    MyLog.info("maxPower: " + maxPower);
                    MyLog.info("stepPower: " + stepPower);
                    MyLog.info("minIncline: " + minIncline);
                    MyLog.info("maxIncline: " + maxIncline);
                    MyLog.info("stepIncline: " + stepIncline);
                    MyLog.info("diameterInMM: " + diameterInMM);
                    MyLog.info("hrcSupported: " + hrcSupported);
                    MyLog.info("Heart_Rate_Measurement_Supported: " + Heart_Rate_Measurement_Supported);

                    // The heart rate byte is 1 when the Heart Rate Service has delivered data or
                    // the machine supports heart rate. The object stays in deviceSettings until
                    // command_BT_Close clears it.
                    deviceSettings = new DeviceSettings(
                            mBluetooth_Connected_DeviceName,
                            mBluetooth_Connected_DeviceAddress,
                            minLevel,
                            maxLevel,
                            minIncline,
                            maxIncline,
                            minPower,
                            maxPower,
                            stepPower,
                            Power_Target_Setting_Supported,
                            diameterInMM,
                            hrcSupported||Heart_Rate_Measurement_Supported ? (byte) 1 : (byte) 0,
                            (byte) 1,
                            (byte) 1
                    );
                    deviceSettings.setHasNoFTMSResistance(ftmsNoResistance);
                    deviceSettings.setStepLevel(stepLevel);
                    deviceSettings.setStepIncline(stepIncline);
                    MyLog.info("DeviceSettings: " + deviceSettings.toString());

                    // The connection is reported only now, after the reads queued ahead of Request
                    // Control have been answered or given up, so the settings carry whatever
                    // ranges those reads delivered.
                    callback_onMessage(context.getString(R.string.message_alle_geraetedaten_erhalten));
                    callback_onConnected(deviceSettings);
                    MyLog.info("Stoppe Timeout, falls keine Daten gesendet werden");
                    resetTimeOut();
                    decodeCrosstrainerDataRecived = false;
                    decodeCrosstrainerDataRecived_startTimeOut();
                    // From here on, sendDataLoop reports data every 500 ms until the connection is
                    // closed.
                    startSendDataLoop();
                }
                freigabeCP = true;
                break;

            // A Reset echo restores level and incline to their initial values and makes those the
            // saved values too, so a later resume starts from them.
            case (byte) 0x01: {
                MyLog.info("Reset");
                level = initLevel;
                saveLevel=level;
                incline = initIncline;
                saveIncline=incline;
                break;
            }

            case (byte) 0x02: {
                MyLog.info("Set Speed");
                if (bArr.length < 2) {
                    MyLog.info("No Data");
                    return;
                }
                // Two-byte values are assembled low byte first: bytes 0xC4 0x09 give 2500, logged
                // as speed 25.00.
                int Data = (bArr[1] & 0xFF) + ((bArr[2] & 0xFF) << 8);
                MyLog.info(String.format(Locale.getDefault(), "speed=%.2f", (Data / 100.0f)));
                break;
            }

            case (byte) 0x03: {
                MyLog.info("Set Incline");
                if (bArr.length < 2) {
                    MyLog.info("No Data");
                    return;
                }
                // Example: bytes 0x19 0x00 give 25 and a grade of 2.5; the value is read unsigned
                // here.
                double Data = (bArr[1] & 0xFF) + ((bArr[2] & 0xFF) << 8);
                double grade = Data / 10.0;
                MyLog.info("Desired Incline: " + grade);
                MyLog.info(String.format(Locale.getDefault(), "grade=%.2f", grade));
                break;
            }

            case (byte) 0x04: {
                MyLog.info("Set Resistance Level");
                if (bArr.length < 2) {
                    MyLog.info("No Data");
                    return;
                }
                int Data = bArr[1] & 0xFF;
                MyLog.info("Desired Level: " + Data);
                break;
            }

            case (byte) 0x05: {
                MyLog.info("Set Power");
                if (bArr.length < 2) {
                    MyLog.info("No Data");
                    return;
                }
                int Data = (bArr[1] & 0xFF) + ((bArr[2] & 0xFF) << 8);
                MyLog.info("Desired Power: " + Data);
                break;
            }

            case (byte) 0x06: {
                MyLog.info("Set HRC");
                if (bArr.length < 2) {
                    MyLog.info("No Data");
                    return;
                }
                int Data = bArr[1] & 0xFF;
                MyLog.info("Desired HR: " + Data);
                break;
            }

            case (byte) 0x07: {
                MyLog.info("Start/Resume");
                break;
            }

            // Parameter 0x01 is only logged as stop; any other value saves level and incline, as
            // the pause command 0x08 0x02 from pauseWorkout does when it is echoed.
            case (byte) 0x08: {
                MyLog.info("Stop/Pause");
                if (bArr.length < 2) {
                    MyLog.info("No Data");
                    return;
                }

                int Data = bArr[1] & 0xFF;
                if (Data == 0x01) {
                    MyLog.info("Stop");
                } else {
                    saveLevel = level;
                    saveIncline = incline;
                    MyLog.info("Pause");
                }
                break;
            }

            case (byte) 0x09: {
                MyLog.info("Set Expended Power");
                if (bArr.length < 2) {
                    MyLog.info("No Data");
                    return;
                }

                int Data = (bArr[1] & 0xFF) + ((bArr[2] & 0xFF) << 8);
                MyLog.info("Desired Expended Power: " + Data);
                break;
            }

            case (byte) 0x0A: {
                MyLog.info("Set Steps");
                if (bArr.length < 2) {
                    MyLog.info("No Data");
                    return;
                }

                int steps = (bArr[1] & 0xFF) + ((bArr[2] & 0xFF) << 8);
                MyLog.info("Desired Steps: " + steps);
                break;
            }

            // Simulation layout: bytes 1–2 wind speed divided by 1000, 3–4 grade divided by 100,
            // byte 5 crr divided by 1000, byte 6 cw divided by 100. Example: simBikeWorkout for
            // level 5 with dividerLevel 1 puts 500 into bytes 3–4, decoded here as grade 5.0.
            case (byte) 0x11: {
                if (bArr.length < 2) {
                    MyLog.info("No Data");
                    return;
                }

                float wind_speed = ByteUtiles.byteArrayToIntLSOMSO(Arrays.copyOfRange(bArr, 1, 3)) / 1000.0f;
                float grade = ByteUtiles.byteArrayToIntLSOMSO(Arrays.copyOfRange(bArr, 3, 5)) / 100.0f;
                float crr = ByteUtiles.byteArrayToIntLSOMSO(Arrays.copyOfRange(bArr, 5, 6)) / 1000.0f;
                float cw = ByteUtiles.byteArrayToIntLSOMSO(Arrays.copyOfRange(bArr, 6, 7)) / 100.0f;

                MyLog.info("Bike Simulation - wind_speed: " + wind_speed + "mps Grade: " + grade + " level: " + ((int) grade * 10) + " crr: " + crr + " cw: " + cw + "kg/m");
                break;
            }

            default: {
                MyLog.info("Unbekanntes Kommando: " + ByteUtiles.byteArraytoHexString(bArr));
                break;
            }
        }
    }

    /**
     * Logs control point indications. A 0x80 response carries the opcode in byte 1 and the result
     * code in byte 2, which is turned into text for the log line. Neither the request queue nor
     * the session state is changed here.
     */
    private void decodeControlPoint_iOniO(byte[] bArr) {
        if (bArr == null) {
            MyLog.error("No bytes");
            return;
        }

        if (bArr.length < 3) {
            MyLog.error("Less bytes (<3)");
            return;
        }

        MyLog.info("data: " + ByteUtiles.byteArraytoHexString(bArr));

        byte action = bArr[0];
        // result starts at 1, so a value without the 0x80 prefix is logged as Success.
        byte result = 1;
        if (action == (byte) 0x80){ //ISO Standard
            action = bArr[1];
            result = bArr[2];
            if (bArr.length > 3) {
                bArr = Arrays.copyOfRange(bArr, 2, bArr.length);
                MyLog.info("newdata: " +  ByteUtiles.byteArraytoHexString(bArr));
            }
        }

        String resultStr = "Success";
        switch (result) {
            case (byte) 0x01: resultStr="Success"; break;
            case (byte) 0x02: resultStr="Op Code not supported"; break;
            case (byte) 0x03: resultStr="Invalid Parameter"; break;
            case (byte) 0x04: resultStr="Operation Failed"; break;
            case (byte) 0x05: resultStr="Control Not Permitted"; break;
            default: resultStr="Reserved for Future Use"; break;
        }

        switch (action) {

            case (byte) 0x00:
                MyLog.info("Request Control " + resultStr);
                break;

            case (byte) 0x01: {
                MyLog.info("Reset " + resultStr);
                break;
            }

            case (byte) 0x02: {
                MyLog.info("Set Speed " + resultStr);
                break;
            }

            case (byte) 0x03: {
                MyLog.info("Set Incline " + resultStr);
                break;
            }

            case (byte) 0x04: {
                MyLog.info("Set Resistance Level " + resultStr);
                break;
            }

            case (byte) 0x05: {
                MyLog.info("Set Power " + resultStr);
                break;
            }

            case (byte) 0x06: {
                MyLog.info("Set HRC " + resultStr);
                break;
            }

            case (byte) 0x07: {
                MyLog.info("Start/Resume " + resultStr);
                break;
            }

            case (byte) 0x08: {
                MyLog.info("Stop/Pause " + resultStr);
                break;
            }

            case (byte) 0x09: {
                MyLog.info("Set Expended Power " + resultStr);
                break;
            }

            case (byte) 0x0A: {
                MyLog.info("Set Steps " + resultStr);
                break;
            }

            case (byte) 0x11: {
                MyLog.info("Bike Simulation " + resultStr);
                break;
            }

            default: {
                MyLog.info("Unbekanntes Kommando: " + ByteUtiles.byteArraytoHexString(bArr) + " " + resultStr);
                break;
            }
        }
    }

    /**
     * Reads the status code from byte 1 and only logs its text; byte 0 is not interpreted.
     */
    private void decodeTrainingStatus(byte[] bArr) {
        if (bArr == null) {
            MyLog.error("No bytes");
            return;
        }

        if (bArr.length < 1) {
            MyLog.error("Less bytes (<3)");
            return;
        }

        MyLog.info("data: " + ByteUtiles.byteArraytoHexString(bArr));

        switch (bArr[1]) {
            case 0x00 : MyLog.info("Other"); break;
            case 0x01 : MyLog.info("Idle"); break;
            case 0x02 : MyLog.info("Warming Up"); break;
            case 0x03 : MyLog.info("Low Intensity Interval"); break;
            case 0x04 : MyLog.info("High Intensity Interval"); break;
            case 0x05 : MyLog.info("Recovery Interval"); break;
            case 0x06 : MyLog.info("Isometric"); break;
            case 0x07 : MyLog.info("Heart Rate Control"); break;
            case 0x08 : MyLog.info("Fitness Test"); break;
            case 0x09 : MyLog.info("Speed Outside of Control Region - Low"); break;
            case 0x0A : MyLog.info("Speed Outside of Control Region - High"); break;
            case 0x0B : MyLog.info("Cool Down"); break;
            case 0x0C : MyLog.info("Watt Control"); break;
            case 0x0D : MyLog.info("Manual Mode (Quick Start)"); break;
            case 0x0E : MyLog.info("Pre-Workout"); break;
            case 0x0F : MyLog.info("Post-Workout"); break;
            default: MyLog.info("Reserved for Future Use: " +  ByteUtiles.byteArraytoHexString(bArr)); break;
        }
    }

    /**
     * Logs machine status events by their first byte. Control Permission Lost (0xFF) is the only
     * case that acts; every other case only logs.
     */
    private void decodeFitnessMachineStatus(byte[] bArr) {
        if (bArr == null) {
            MyLog.error("No bytes");
            return;
        }

        MyLog.info("data: " + ByteUtiles.byteArraytoHexString(bArr));

        switch (bArr[0]) {
            case (byte) 0x00:
                MyLog.info("Reserved for Future Use");
                break;

            case (byte) 0x01:
                MyLog.info("Reset");
                break;

            case (byte) 0x02:
                MyLog.info("Fitness Machine Stopped or Paused by the User");
                if (bArr.length >= 2) {
                    if (bArr[1] == (byte) 0x01) {
                        MyLog.info("Stop on Device");
                    } else if (bArr[1] == (byte) 0x02) {
                        MyLog.info("Pause on Device");
                    } else MyLog.info("Reserved for Future Use");
                }
                break;

            case (byte) 0x03:
                MyLog.info("Fitness Machine Stopped by Safety Key");
                break;

            case (byte) 0x04:
                MyLog.info("Fitness Machine Started or Resumed by the User");
                break;

            case (byte) 0x05:
                MyLog.info("Target Speed Changed");
                break;

            case (byte) 0x06:
                MyLog.info("Target Incline Changed");
                break;

            case (byte) 0x07:
                MyLog.info("Target Resistance Level Changed");
                break;

            case (byte) 0x08:
                MyLog.info("Target Power Changed");
                break;

            case (byte) 0x09:
                MyLog.info("Target Heart Rate Changed");
                break;

            case (byte) 0x0A:
                MyLog.info("Targeted Expended Energy Changed");
                break;

            case (byte) 0x0B:
                MyLog.info("Targeted Number of Steps Changed");
                break;

            case (byte) 0x0C:
                MyLog.info("Targeted Number of Strides Changed");
                break;

            case (byte) 0x0D:
                MyLog.info("Targeted Distance Changed");
                break;

            case (byte) 0x0E:
                MyLog.info("Targeted Training Time Changed");
                break;

            case (byte) 0x0F:
                MyLog.info("Targeted Time in Two Heart Rate Zones Changed");
                break;

            case (byte) 0x10:
                MyLog.info("Targeted Time in Three Heart Rate Zones Changed");
                break;

            case (byte) 0x11:
                MyLog.info("Targeted Time in Five Heart Rate Zones Changed");
                break;

            case (byte) 0x12:
                float wind_speed = ByteUtiles.byteArrayToIntLSOMSO(Arrays.copyOfRange(bArr, 1, 3)) / 1000.0f;
                float grade = ByteUtiles.byteArrayToIntLSOMSO(Arrays.copyOfRange(bArr, 3, 5)) / 100.0f;
                float crr = ByteUtiles.byteArrayToIntLSOMSO(Arrays.copyOfRange(bArr, 5, 6)) / 1000.0f;
                float cw = ByteUtiles.byteArrayToIntLSOMSO(Arrays.copyOfRange(bArr, 6, 7)) / 100.0f;
                MyLog.info("Indoor Bike Simulation Parameters Changed - wind_speed: " + wind_speed + "mps Grade: " + grade + " level: " + ((int) grade * 10) + " crr: " + crr + " cw: " + cw + "kg/m");
                break;

            case (byte) 0x13:
                MyLog.info("Wheel Circumference Changed");
                break;

            case (byte) 0x14:
                MyLog.info("Spin Down Status");
                break;

            case (byte) 0x15:
                MyLog.info("Targeted Cadence Changed");
                break;

            // Control was lost, so a new Request Control is queued unless one is already pending;
            // its echo keeps freigabeCP true without repeating the setup.
            case (byte) 0xFF:
                MyLog.info("Control Permission Lost");
                if (!contains(requestList,requestControl())) {
                    MyLog.info("Add requestControl");
                    requestList.add(requestControl());
                }
                break;

            default:
                MyLog.info("Unbekanntes Antwort: " + ByteUtiles.byteArraytoHexString(bArr));
                break;
        }
    }

    /**
     * Decodes a Heart Rate Measurement notification into hrc and marks hrcSupported on every
     * notification, which sendDataLoop and the Request Control setup read.
     */
    private void decodeHeartrateMeasurement(byte[] bArr) {
        if (bArr == null) {
            MyLog.error("No bytes");
            return;
        }

        MyLog.info("data: " + ByteUtiles.byteArraytoHexString(bArr));
        hrcSupported = true;

        // An even first byte means a one-byte value at index 1; an odd one means two bytes, low
        // then high. Example: 0x2C 0x01 give 44 + 256 = 300.
        if ((bArr[0] & 0xFF) % 2 == 0) {
            hrc = (bArr[1] & 0xFF);
            MyLog.info("Hr:" + hrc + " hrcSupported: " + hrcSupported);
        } else {
            int hrcLo = (bArr[1] & 0xFF);
            int hrcHi = (bArr[2] & 0xFF) * 256;
            hrc = hrcLo + hrcHi;
            MyLog.info("HrLo:" + hrcLo + " - HrHi:" + hrcHi + " - Hr:" + hrc + " hrcSupported: " + hrcSupported);
        }
    }

    /**
     * Reads the first byte unsigned and posts it on the default EventBus as
     * MSG_BATTERY_HOMETRAINER with one added; for example a raw 80 is posted as 81.
     */
    private void decodeBatteryLevel(byte[] bArr) {
        if (bArr == null) {
            MyLog.error("No bytes");
            return;
        }

        MyLog.info("data: " + ByteUtiles.byteArraytoHexString(bArr));
        int battery = bArr[0] & 0xFF;
        MyLog.info("Battery: " + battery);
        EventBus.getDefault().post(new EventBus_Event(EventBus_Constants.Event.MSG_BATTERY_HOMETRAINER, battery + 1));
    }

    /**
     * Duplicate check used before most enqueues. Two entries match when their data bytes are
     * equal, whatever characteristic they target, so two setLevel(5) calls queue one command while
     * it is pending.
     */
    private boolean contains(List<BluetoothDataModel> list, BluetoothDataModel e) {
        if (list == null || list.size()==0)
            return false;
        boolean ret = false;
        for (int i=0; i<list.size(); i++) {
            if (Arrays.equals(list.get(i).getData(), e.getData())) {
                ret=true;
                break;
            }
        }
        return ret;
    }

    /**
     * Writes with response (WRITE_TYPE_DEFAULT). The return value only tells whether the write was
     * started; completion arrives in btGattCallback_onCharacteristicWrite. A null GATT client or
     * characteristic reports an error, which also disconnects.
     */
    private boolean command_send_to_BT_Device(BluetoothGattCharacteristic charateristic, byte[] send) {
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
            MyLog.error("Charateristic not found! ");
            callback_onError(Connector_Error.BluetoothGatt_Tx_Charateristic_Not_Found);
            return false;
        }

        MyLog.info("Send to " + Uuids.getGATTCharacteristicName(charateristic) + " - " + ByteUtiles.byteArraytoHexString(send));
        charateristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);

        charateristic.setValue(send);
        boolean result = mBluetoothGatt.writeCharacteristic(charateristic);
        if (!result) {
            MyLog.debug("Tx charateristic writeCharacteristic TX error");
        }

        return result;
    }

    /**
     * Unlike the write path, a null GATT client or characteristic only returns false; the worker
     * then counts the failed attempt and drops the read after a few runs.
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
        }

        MyLog.info("Read from BT: " + Uuids.getGATTCharacteristicName(charateristic));

        boolean result = mBluetoothGatt.readCharacteristic(charateristic);
        if (!result)
            MyLog.debug("charateristic notifyCharacteristic error");
        return result;
    }

    @Override
    protected void btGattCallback_onReadRemoteRssi(BluetoothGatt bluetoothGatt, int rssi, int status) {
        if (status == BluetoothGatt.GATT_SUCCESS) {
            callback_onRSSI(rssi);
        }
    }

    /**
     * Routes notifications and indications by UUID. Control point indications go only to the
     * logging decoder; queue completion for commands is handled on the write callback.
     */
    @Override
    protected void btGattCallback_onCharacteristicChanged(BluetoothGatt bluetoothGatt, BluetoothGattCharacteristic bluetoothGattCharacteristic) {

        MyLog.info(Uuids.GATTCharacteristicLogString(bluetoothGatt, bluetoothGattCharacteristic, -1));

        if (bluetoothGattCharacteristic.getUuid().toString().equalsIgnoreCase(CHARACTERISTIC_CROSSTRAINER_DATA.toString())) {
            decodeCrosstrainerData(bluetoothGattCharacteristic.getValue());
        }
        if (bluetoothGattCharacteristic.getUuid().toString().equalsIgnoreCase(CHARACTERISTIC_TRAINING_STATUS.toString())) {
            decodeTrainingStatus(bluetoothGattCharacteristic.getValue());
        }
        if (bluetoothGattCharacteristic.getUuid().toString().equalsIgnoreCase(CHARACTERISTIC_CONTROL_POINT.toString())) {
                decodeControlPoint_iOniO(bluetoothGattCharacteristic.getValue());
        }
        if (bluetoothGattCharacteristic.getUuid().toString().equalsIgnoreCase(CHARACTERISTIC_FITNESS_MACHINE_STATUS.toString())) {
            decodeFitnessMachineStatus(bluetoothGattCharacteristic.getValue());
        }
        if (bluetoothGattCharacteristic.getUuid().toString().equalsIgnoreCase(HEART_RATE_MEASUREMENT_UUID.toString())) {
            decodeHeartrateMeasurement(bluetoothGattCharacteristic.getValue());
        }
        if (bluetoothGattCharacteristic.getUuid().equals(BATTERY_LEVEL_UUID)) {
            decodeBatteryLevel(bluetoothGattCharacteristic.getValue());
        }
    }

    /**
     * The Request Control handshake completes here and not in the indication. When a control point
     * write is the queue head, the head is marked answered and its data replaced by the written
     * value. A successful write is then decoded as a command echo.
     */
    @Override
    protected void btGattCallback_onCharacteristicWrite(BluetoothGatt bluetoothGatt, BluetoothGattCharacteristic bluetoothGattCharacteristic, int status) {

        MyLog.info(Uuids.GATTCharacteristicLogString(bluetoothGatt, bluetoothGattCharacteristic, status));

        if (bluetoothGattCharacteristic == null) {
            MyLog.error("No characteristic");
            return;
        }

        // Marking does not depend on status, so a failed control point write also leaves the queue
        // on the next worker run.
        if (!requestList.isEmpty() && requestList.get(0).getSendCharacteristic() != null)
            if (requestList.get(0).getSendCharacteristic().getUuid().equals(CHARACTERISTIC_CONTROL_POINT)) {
                requestList.get(0).setAwnsered(true);
                if (bluetoothGattCharacteristic.getValue() != null)
                    requestList.get(0).setData(bluetoothGattCharacteristic.getValue());
            }

        if (status == BluetoothGatt.GATT_SUCCESS) {
            decodeControlPoint(bluetoothGattCharacteristic.getValue());
        }
    }

    /**
     * Failed reads are ignored here; the pending entry then waits until the worker's count reaches
     * five and drops it.
     */
    @Override
    protected void btGattCallback_onCharacteristicRead(BluetoothGatt bluetoothGatt, BluetoothGattCharacteristic bluetoothGattCharacteristic, int status) {
        MyLog.info(Uuids.GATTCharacteristicLogString(bluetoothGatt, bluetoothGattCharacteristic, status));
        if (status == BluetoothGatt.GATT_SUCCESS) {
            decodeRead(bluetoothGattCharacteristic);
        }
    }

    @Override
    protected void btGattCallback_onDescriptorRead(BluetoothGatt bluetoothGatt, BluetoothGattDescriptor bluetoothGattDescriptor, int status) {
        MyLog.info(Uuids.GATTDescriptorLogString(bluetoothGatt, bluetoothGattDescriptor, status));
    }

    /**
     * Continues the subscription chain: success removes the subscription just enabled and starts
     * the next one, while a failure reports a connection error, which disconnects.
     */
    @Override
    protected void btGattCallback_onDescriptorWrite(BluetoothGatt bluetoothGatt, BluetoothGattDescriptor bluetoothGattDescriptor, int status) {
        MyLog.info(Uuids.GATTDescriptorLogString(bluetoothGatt, bluetoothGattDescriptor, status));

        if (status == BluetoothGatt.GATT_SUCCESS) {
            notify_gattCharacteristics.remove(0);
            processNotify();
        } else {
            MyLog.error("Error beim DescriptorWrite " + bluetoothGattDescriptor.getUuid().toString());
            callback_onError(Connector_Error.BluetoothConnection_Failed);
        }
    }

    /**
     * A connect starts service discovery. Every disconnect that does not start a new search
     * reports NONE and then either an error during a session or a plain disconnect; both paths end
     * in command_BT_Disconnected.
     */
    @Override
    protected void btGattCallback_onConnectionStateChange(BluetoothGatt bluetoothGatt, int status, int newState) {
        MyLog.info("newState: " + newState);

        if (Utils.checkAndroid12BluetoothPermission(context)) {
            MyLog.error("No Bluetooth permission");
            callback_onError(Connector_Error.Bluetooth_No_Permission);
            return;
        }
        if (newState == BluetoothProfile.STATE_CONNECTED) {
            internScanAktiv = false;
            MyLog.info("Connected to GATT server.");
            MyLog.info("Attempting to start service discovery:" + mBluetoothGatt.discoverServices());
        } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
            // A disconnect with status 133 while no internal scan is running switches to SEARCHING
            // and searches again instead of closing.
            if (!internScanAktiv && status == 133) {
                MyLog.info("Error 133 From GATT -> Start Scan");
                callback_onConnectionStateChange(StateDevice.SEARCHING);
                command_SearchDevice();
            } else {
                internScanAktiv = false;
                callback_onConnectionStateChange(StateDevice.NONE);

                if (playMode != 0) {
                    MyLog.info("Workout aktiv -> send Error");
                    callback_onError(Connector_Error.BluetoothConnection_Lost);
                }
                else
                    command_BT_Disconnected();
                MyLog.info("Disconnected from GATT server. Status=" + status);
            }
        }
    }

    /**
     * Discovery counts as successful only when findService found the control point; the
     * subscription chain then starts with processNotify.
     */
    @Override
    protected void btGattCallback_onServicesDiscovered(BluetoothGatt bluetoothGatt, int status) {
        if (status == BluetoothGatt.GATT_SUCCESS) {
            if (findService(bluetoothGatt.getServices())) {
                MyLog.info("Finished - No Error");
                processNotify();
            } else {
                MyLog.error("Finished - Error");
                callback_onError(Connector_Error.BluetoothConnection_NoUUID_Found);
            }
        } else {
            MyLog.warn("received: " + status);
            callback_onError(Connector_Error.BluetoothConnection_Failed);
        }
    }

    /**
     * Walks every service and characteristic. In the Fitness Machine Service it collects notify or
     * indicate characteristics, remembers the control point and queues the readable features,
     * training status and range characteristics; from the Heart Rate and Battery services it takes
     * the measurement and the level. The queued reads wait until the subscriptions are enabled and
     * run in the order the device lists them.
     */
    private boolean findService(List<BluetoothGattService> gattServices) {
        if (gattServices != null) {
            MyLog.info(">>>>>>>>> Find BLE Service <<<<<<<<<<");
            // Reset on each discovery, so only a control point found in this discovery lets the
            // method succeed.
            writeCharacteristic = null;
            for (BluetoothGattService gattService : gattServices) {
                MyLog.info(gattService.getUuid().toString());
                List<BluetoothGattCharacteristic> gattCharacteristics = gattService.getCharacteristics();
                for (BluetoothGattCharacteristic gattCharacteristic : gattCharacteristics) {
                    MyLog.info("Found Client Characteristic: " + gattCharacteristic.getUuid().toString() + " - Properties: " + gattCharacteristic.getProperties() + " Permission: " + gattCharacteristic.getPermissions());
                    boolean notify = (gattCharacteristic.getProperties() & BluetoothGattCharacteristic.PROPERTY_NOTIFY) == BluetoothGattCharacteristic.PROPERTY_NOTIFY;
                    boolean indicate = (gattCharacteristic.getProperties() & BluetoothGattCharacteristic.PROPERTY_INDICATE) == BluetoothGattCharacteristic.PROPERTY_INDICATE;

                    if (gattService.getUuid().toString().equalsIgnoreCase(SERVICE_FITNESS_MACHINE.toString())) {

                        if (notify || indicate) {
                            NotifyIndicateCharacteristic characteristic = new NotifyIndicateCharacteristic();
                            characteristic.bluetoothGattCharacteristic = gattCharacteristic;
                            characteristic.notify = notify;
                            notify_gattCharacteristics.add(characteristic);
                        }

                        if (gattCharacteristic.getUuid().toString().equalsIgnoreCase(CHARACTERISTIC_CONTROL_POINT.toString())) {
                            writeCharacteristic = gattCharacteristic;
                        }
                        if (gattCharacteristic.getUuid().toString().equalsIgnoreCase(CHARACTERISTIC_FITNESS_MACHINE_FEATURES.toString()))
                            if ((gattCharacteristic.getProperties() & BluetoothGattCharacteristic.PROPERTY_READ) == BluetoothGattCharacteristic.PROPERTY_READ) {
                                requestList.add(new BluetoothDataModel(gattCharacteristic));
                            }

                        if (gattCharacteristic.getUuid().toString().equalsIgnoreCase(CHARACTERISTIC_TRAINING_STATUS.toString()))
                            if ((gattCharacteristic.getProperties() & BluetoothGattCharacteristic.PROPERTY_READ) == BluetoothGattCharacteristic.PROPERTY_READ) {
                                requestList.add(new BluetoothDataModel(gattCharacteristic));
                            }

                        if (gattCharacteristic.getUuid().toString().equalsIgnoreCase(CHARACTERISTIC_SPEED_RANGE.toString()))
                            if ((gattCharacteristic.getProperties() & BluetoothGattCharacteristic.PROPERTY_READ) == BluetoothGattCharacteristic.PROPERTY_READ) {
                                requestList.add(new BluetoothDataModel(gattCharacteristic));
                            }

                        if (gattCharacteristic.getUuid().toString().equalsIgnoreCase(CHARACTERISTIC_INCLINATION_RANGE.toString()))
                            if ((gattCharacteristic.getProperties() & BluetoothGattCharacteristic.PROPERTY_READ) == BluetoothGattCharacteristic.PROPERTY_READ) {
                                requestList.add(new BluetoothDataModel(gattCharacteristic));
                            }

                        if (gattCharacteristic.getUuid().toString().equalsIgnoreCase(CHARACTERISTIC_RESISTANCE_LEVEL_RANGE.toString()))
                            if ((gattCharacteristic.getProperties() & BluetoothGattCharacteristic.PROPERTY_READ) == BluetoothGattCharacteristic.PROPERTY_READ) {
                                requestList.add(new BluetoothDataModel(gattCharacteristic));
                            }

                        if (gattCharacteristic.getUuid().toString().equalsIgnoreCase(CHARACTERISTIC_POWER_RANGE.toString()))
                            if ((gattCharacteristic.getProperties() & BluetoothGattCharacteristic.PROPERTY_READ) == BluetoothGattCharacteristic.PROPERTY_READ) {
                                requestList.add(new BluetoothDataModel(gattCharacteristic));
                            }

                        if (gattCharacteristic.getUuid().toString().equalsIgnoreCase(CHARACTERISTIC_HEART_RATE_RANGE.toString()))
                            if ((gattCharacteristic.getProperties() & BluetoothGattCharacteristic.PROPERTY_READ) == BluetoothGattCharacteristic.PROPERTY_READ) {
                                requestList.add(new BluetoothDataModel(gattCharacteristic));
                            }
                    }

                    if (gattService.getUuid().toString().equalsIgnoreCase(HEART_RATE_SERVICE_UUID.toString()))
                        if (gattCharacteristic.getUuid().toString().equalsIgnoreCase(HEART_RATE_MEASUREMENT_UUID.toString()))
                            if (notify || indicate) {
                                NotifyIndicateCharacteristic characteristic = new NotifyIndicateCharacteristic();
                                characteristic.bluetoothGattCharacteristic = gattCharacteristic;
                                characteristic.notify = notify;
                                notify_gattCharacteristics.add(characteristic);
                            }

                    if (gattService.getUuid().toString().equalsIgnoreCase(BATTERY_SERVICE_UUID.toString()))
                        if (gattCharacteristic.getUuid().toString().equalsIgnoreCase(BATTERY_LEVEL_UUID.toString())) {
                            MyLog.info("batterySupported: true");
                            if ((gattCharacteristic.getProperties() & BluetoothGattCharacteristic.PROPERTY_READ) == BluetoothGattCharacteristic.PROPERTY_READ) {
                                requestList.add(new BluetoothDataModel(gattCharacteristic));
                            }
                            if (notify || indicate) {
                                NotifyIndicateCharacteristic characteristic = new NotifyIndicateCharacteristic();
                                characteristic.bluetoothGattCharacteristic = gattCharacteristic;
                                characteristic.notify = notify;
                                notify_gattCharacteristics.add(characteristic);
                            }
                        }

                }
            }
        }
        // The result depends only on the control point; missing range or feature characteristics
        // leave their fields at the defaults and the database fallbacks.
        return writeCharacteristic != null;
    }

    /**
     * Enables one subscription per call: the local notification switch first, then a 200 ms pause,
     * then the descriptor write whose callback calls this method again. With the list empty, the
     * connection proceeds to command_BT_Connected.
     */
    private void processNotify() {
        if (!notify_gattCharacteristics.isEmpty()) {
            MyLog.info("---- Neue Notify To Client ---");
            if (Utils.checkAndroid12BluetoothPermission(context)) {
                MyLog.error("No Bluetooth permission");
                callback_onError(Connector_Error.Bluetooth_No_Permission);
                return;
            }

            Uuids.GATTCharacteristic c = Uuids.GATTCharacteristic.getCharacteristicForUUID(notify_gattCharacteristics.get(0).bluetoothGattCharacteristic.getUuid());
            String name = (c != null) ? c.getName() : "Unbekannt";

            boolean setNotifyIndicate_success = mBluetoothGatt.setCharacteristicNotification(notify_gattCharacteristics.get(0).bluetoothGattCharacteristic, true);
            MyLog.info("setNotification: " + name + "(" + notify_gattCharacteristics.get(0).bluetoothGattCharacteristic.getUuid().toString().substring(4, 8) + ") => " + (setNotifyIndicate_success ? "success" : "error"));

            // Blocks the calling thread for 200 ms; after the first call that is the thread
            // delivering the descriptor write callback.
            SystemClock.sleep(200);

            BluetoothGattDescriptor client = notify_gattCharacteristics.get(0).bluetoothGattCharacteristic.getDescriptor(CLIENT_CHARACTERISTIC_CONFIGURATION_UUID);

            if (notify_gattCharacteristics.get(0).notify) {
                MyLog.info("Notify");
                client.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
            } else {
                MyLog.info("Indicate");
                client.setValue(BluetoothGattDescriptor.ENABLE_INDICATION_VALUE);
            }

            boolean writeDescriptor_success = mBluetoothGatt.writeDescriptor(client);
            MyLog.info("writeDescriptor => " + (writeDescriptor_success ? "success" : "error"));
        } else {
            MyLog.info("---- Alle Notifys To Client aktiviert");
            command_BT_Connected();
        }
    }

    @Override
    protected void callback_onConnected(DeviceSettings settings) {
        MyLog.info("");
        callback_onConnectionStateChange(StateDevice.CONNECTED);
        if (callback == null)
            return;
        callback.onConnected(settings);
    }

    @Override
    protected void callback_onDisconnected() {
        if (callback == null)
            return;
        callback.onDisconnected();
    }

    @Override
    protected void callback_onClose() {
        if (callback == null)
            return;
        callback.onClosed();
    }

    /**
     * Every error except a missing permission first tears the connection down through
     * command_BT_Disconnected and is forwarded afterwards. Skipping the permission error stops
     * command_BT_Close's own permission error from entering this path again.
     */
    @Override
    protected void callback_onError(Connector_Error error) {
        MyLog.info("" + error.toString());
        if (error != Connector_Error.Bluetooth_No_Permission)
            command_BT_Disconnected();
        if (callback == null) {
            return;
        }
        callback.onError(error);
    }

    @Override
    protected void callback_onMessage(String msg) {
        if (callback == null) {
            return;
        }
        callback.onMessage(msg);
    }

    @Override
    protected void callback_onConnectionStateChange(StateDevice state) {
        if (callback == null)
            return;
        callback.onConnectionStateChange(state);
    }

    @Override
    public void setSettings(Connector_Base_Helper connector_base_helper) {
        this.connector_base_helper = connector_base_helper;
    }

    @Override
    protected void callback_onRSSI(int rssi) {
        if (callback == null)
            return;
        callback.onRSSI(rssi);
    }

    /**
     * Starting while already running keeps the original startTimestamp, and resuming from pause
     * restores the saved level and incline. It then queues Start/Resume and a target: the power
     * minimum in watt mode, otherwise the current level.
     */
    @Override
    public void setStartSport() {
        MyLog.info("");
        if (playMode != 1) startTimestamp = System.currentTimeMillis();
        // wenn wir vorher in Pause waren
        if (playMode == 2) {
            level = saveLevel;
            incline = saveIncline;
        }
        playMode = 1;

        if (!contains(requestList,startWorkout())) {
            MyLog.info("Add startWorkout");
            requestList.add(startWorkout());
        }
        if (connector_base_helper  != null && connector_base_helper.getHometrainer() != null && connector_base_helper.getHometrainer().isWattModus())
            setWatt(minPower);
        else
            setLevel(level);
    }

    /**
     * Adds the span since the last start to pausendauerInMilliSek, so a session started 60 s ago
     * adds 60000, and queues the pause command 0x08 0x02.
     */
    @Override
    public void setPauseSport() {
        MyLog.info("");
        pausendauerInMilliSek = pausendauerInMilliSek + System.currentTimeMillis() - startTimestamp;
        playMode = 2;
        if (!contains(requestList, pauseWorkout())) {
            MyLog.info("Add pauseWorkout");
            requestList.add(pauseWorkout());
        }
    }

    /**
     * Starts a continue-start: stores the new counter, saves level and incline, arms the 5 s
     * restart timer and queues Stop, Reset and Request Control. sendDataLoop finishes it on its
     * first tick after a reset, or the timer ends it after 5 s.
     */
    @Override
    public void setWeiterStartSport(int startSportCounter) {
        MyLog.info("WeiterStart beginnt Counter: " + startSportCounter + " akt. Level: " + level);
        weiterStartCounterNeu = startSportCounter;
        saveLevel = level;
        saveIncline = incline;
        startTimeOutRestart();
        if (!contains(requestList,stopWorkout())) {
            MyLog.info("Add stopWorkout");
            requestList.add(stopWorkout());
        }

        if (!contains(requestList,requestReset())) {
            MyLog.info("Add requestReset");
            requestList.add(requestReset());
        }

        if (!contains(requestList,requestControl())) {
            MyLog.info("Add requestControl");
            requestList.add(requestControl());
        }

    }
    /**
     * Clears the session clock, every decoded value and both continue-start counters, which ends
     * any continue-start, then queues Reset and Request Control.
     */
    @Override
    public void setResetSport() {
        MyLog.info("");
        weiterStartCounterAktiv = 0;
        weiterStartCounterNeu = 0;
        playMode = 0;
        pausendauerInMilliSek = 0;
        mTotalEnergy = 0;
        startTimestamp = 0;
        lastTimeStamp = 0;
        mInstantaneousSpeed = 0;
        mAverageSpeed = 0;
        mStepCount = 0;
        mStrideCount = 0;
        mTotalDistance = 0;
        mResistanceLevel = 0;
        mInstantaneousPower = 0;
        mAveragePower = 0;
        mExpendedEnergy = 0;
        mHeartRate = 0;
        mMetabolicEquivalent = 0;
        mElapsedTime = 0;
        mRemainingTime = 0;

        if (!contains(requestList,requestReset())) {
            MyLog.info("Add requestReset");
            requestList.add(requestReset());
        }

        if (!contains(requestList,requestControl())) {
            MyLog.info("Add requestControl");
            requestList.add(requestControl());
        }

    }

    @Override
    public void setUseWatt(boolean useWatt) {
        MyLog.info("");
    }

    /**
     * Queues opcode 0x05 with the rounded watt value; wattWorkout builds the bytes.
     */
    @Override
    public void setWatt(float watt) {
        MyLog.info("");
        if (!contains(requestList,wattWorkout(watt))) {
            MyLog.info("Add wattWorkout: " + watt);
            requestList.add(wattWorkout(watt));
        }
    }

    /**
     * levelWorkout is called twice, once for the duplicate check and once for the queued entry;
     * both calls store the level and log it, so the level is updated even when the command is
     * already queued.
     */
    @Override
    public void setLevel(float level) {
        MyLog.info("set to Level: " + level);
        if (!contains(requestList,levelWorkout(level))) {
            MyLog.info("Add levelWorkout");
            requestList.add(levelWorkout(level));
        }
    }

    /**
     * Ignored while the incline maximum is 0, which is the case when neither the device nor the
     * database gave an incline range.
     */
    @Override
    public void setIncline(float incline) {
        if (maxIncline == 0)
            return;
        MyLog.info("set to Incline: " + incline);
        if (!contains(requestList,inclineWorkout(incline))) {
            MyLog.info("Add inclineWorkout");
            requestList.add(inclineWorkout(incline));
        }
    }

    @Override
    public void setLevelIncline(float level, float incline) {
        MyLog.info("");
        setLevel(level);
        setIncline(incline);
    }

    @Override
    public void destroy() {
        MyLog.info("");
        command_BT_Close();
        super.onDestroy();
    }

    /**
     * Command factories: each returns a new entry bound to the control point that waits for a
     * write callback. The first byte is the opcode: 0x00 Request Control, 0x01 Reset, 0x07
     * Start/Resume, 0x08 with 0x01 for stop or 0x02 for pause.
     */
    private BluetoothDataModel requestControl() {
        MyLog.info("");
        byte[] request = new byte[]{(byte) 0x00};
        BluetoothDataModel bluetoothDataModel = new BluetoothDataModel(request, writeCharacteristic);
        bluetoothDataModel.setNoAwnser(false);
        return bluetoothDataModel;
    }

    private BluetoothDataModel requestReset() {
        MyLog.info("");
        byte[] request = new byte[]{(byte) 0x01};
        BluetoothDataModel bluetoothDataModel = new BluetoothDataModel(request, writeCharacteristic);
        bluetoothDataModel.setNoAwnser(false);
        return bluetoothDataModel;
    }

    private BluetoothDataModel startWorkout() {
        MyLog.info("");
        byte[] request = new byte[]{(byte) 0x07};
        BluetoothDataModel bluetoothDataModel = new BluetoothDataModel(request, writeCharacteristic);
        bluetoothDataModel.setNoAwnser(false);
        return bluetoothDataModel;
    }

    private BluetoothDataModel stopWorkout() {
        MyLog.info("");
        byte[] request = new byte[]{(byte) 0x08, (byte) 0x01};
        BluetoothDataModel bluetoothDataModel = new BluetoothDataModel(request, writeCharacteristic);
        bluetoothDataModel.setNoAwnser(false);
        return bluetoothDataModel;
    }

    private BluetoothDataModel pauseWorkout() {
        MyLog.info("");
        byte[] request = new byte[]{(byte) 0x08, (byte) 0x02};
        BluetoothDataModel bluetoothDataModel = new BluetoothDataModel(request, writeCharacteristic);
        bluetoothDataModel.setNoAwnser(false);
        return bluetoothDataModel;
    }

    /**
     * Builds opcode 0x11 with only bytes 3–4 set, holding the level divided by dividerLevel,
     * rounded to two decimals and multiplied by 100. Example: level 5 with dividerLevel 2 gives
     * 2.5 and sends 250.
     */
    private BluetoothDataModel simBikeWorkout(float level) {
        MyLog.info("simlevel: " + level);
        this.level = level;
        byte[] bArr = new byte[7];
        bArr[0] = 0x11;
        bArr[1] = 0x00;
        bArr[2] = 0x00;

        byte[] arr = ByteUtiles.int16ToBytesLSOMSO((int) (Utils.floatRound((level / dividerLevel), 2) * 100));
        bArr[3] = arr[0];
        bArr[4] = arr[1];
        bArr[5] = 0x00;
        bArr[6] = 0x00;
        MyLog.info("simlevel: " + level);
        MyLog.info( "Send: " + ByteUtiles.byteArraytoHexString(bArr));
        BluetoothDataModel bluetoothDataModel = new BluetoothDataModel(bArr, writeCharacteristic);
        bluetoothDataModel.setNoAwnser(false);
        return bluetoothDataModel;
    }

    /**
     * Selects the command format. Level-to-watt conversion wins when watt targets are supported;
     * simulation grade is used when configured, when simulation parameters are supported or when
     * resistance targets are not. Otherwise opcode 0x04 with one byte. Example: level 5 with
     * stepLevel 1 sends 50; the byte holds at most 255 (25.5), which higher levels send.
     */
    private BluetoothDataModel levelWorkout(float level) {
        if (levelToWattConvert && Power_Target_Setting_Supported)
            return powerWorkoutLevelToWatt(level);

        if (levelToSimConvert || Indoor_Bike_Simulation_Parameters_Supported || !Resistance_Target_Setting_Supported)
            return simBikeWorkout(level);
        int send = Math.min(255, (int) (level * 10 * stepLevel));
        MyLog.info("level: " + level + " Send: " + send);
        // Only this branch stores the level inside levelWorkout itself; the watt and simulation
        // factories store it on their own.
        this.level = level;
        byte[] bArr = {0x04, ByteUtiles.intToByte(send)};
        BluetoothDataModel bluetoothDataModel = new BluetoothDataModel(bArr, writeCharacteristic);
        bluetoothDataModel.setNoAwnser(false);
        return bluetoothDataModel;
    }

    /**
     * Opcode 0x03 with the incline multiplied by 10 in two bytes; an incline of 2.5 is sent as 25.
     */
    private BluetoothDataModel inclineWorkout(float incline) {
        MyLog.info("incline: " + incline);
        this.incline = incline;
        byte[] bArr = new byte[3];
        bArr[0] = 0x03;

        byte[] arr = ByteUtiles.int16ToBytesLSOMSO((int) (incline * 10));
        bArr[1] = arr[0];
        bArr[2] = arr[1];

        BluetoothDataModel bluetoothDataModel = new BluetoothDataModel(bArr, writeCharacteristic);
        bluetoothDataModel.setNoAwnser(false);
        return bluetoothDataModel;
    }

    /**
     * Example: 300 rounds to 300 and becomes 0x05, 44, 1, since 300 = 1 × 256 + 44. The value is
     * not limited to minPower or maxPower.
     */
    private BluetoothDataModel wattWorkout(float watt) {
        byte[] request = new byte[3];
        request[0] = 0x05;
        request[1] = ByteUtiles.intToByte(Math.round(watt) % 256);
        request[2] = ByteUtiles.intToByte(Math.round(watt) / 256);
        BluetoothDataModel bluetoothDataModel = new BluetoothDataModel(request, writeCharacteristic);
        bluetoothDataModel.setNoAwnser(false);
        return bluetoothDataModel;
    }

    /**
     * Maps a level linearly into the power range: powerStep is the power span divided by the
     * number of level steps, and level 1 after step and divider sends minPower. Example: minPower
     * 25, maxPower 400, maxLevel 16, stepLevel and dividerLevel 1, level 5: powerStep 23.4375,
     * powerToAdd 93.75, send (int) 119.25 = 119.
     */
    private BluetoothDataModel powerWorkoutLevelToWatt(float level) {
        this.level = level;
        double powerStep = (maxPower - minPower)/(maxLevel/stepLevel);
        double powerToAdd = ((level/stepLevel/dividerLevel)-1)*powerStep;
        int send = (int) (minPower+powerToAdd+0.5);
        MyLog.info("level: " + level + " powerStep: " + powerStep + " powerToAdd: " + powerToAdd + " -> Send Power: " + send);
        byte[] request = new byte[3];
        request[0] = 0x05;
        request[1] = ByteUtiles.intToByte(send % 256);
        request[2] = ByteUtiles.intToByte(send / 256);
        BluetoothDataModel bluetoothDataModel = new BluetoothDataModel(request, writeCharacteristic);
        bluetoothDataModel.setNoAwnser(false);
        return bluetoothDataModel;
    }

    private void resetTimeOutRestart() {
        if (mTimeoutRestart != null) {
            MyLog.info("Weiterstar: Clear");
            mTimeoutRestart.cancel();
            mTimeoutRestart.purge();
            mTimeoutRestart = null;
        }
    }


    /**
     * The timer ends a continue-start by itself after 5 s even if sendDataLoop never finishes it;
     * the task writes weiterStartCounterAktiv from the timer thread.
     */
    private synchronized void startTimeOutRestart() {
        resetTimeOutRestart();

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

    /**
     * Called at the end of every worker run. It cancels the periodic task whose run is the caller
     * itself and schedules a fresh one that also uses the new period as its initial delay, so the
     * next run comes one period later. Values of 0 or below leave the schedule unchanged.
     */
    public synchronized void changeUpdateSportInfoInterval(long newInterval) {
        if (newInterval > 0) {
            if (mUpdateRequestListFutureTask != null) {
                mUpdateRequestListFutureTask.cancel(true);
            }
            mUpdateRequestListFutureTask = mUpdateRequestListExecutor.scheduleAtFixedRate(mUpdateRequestList_Runnable, newInterval, newInterval, TimeUnit.MILLISECONDS);
        }
    }

    /**
     * Replaces any earlier executor. The first run comes after 1000 ms; from then on each run sets
     * the delay before the next one.
     */
    private void startUpdateRequestList() {
        removeUpdateRequestList_Handler = false;
        if (mUpdateRequestListExecutor != null)
            mUpdateRequestListExecutor.shutdown();
        mUpdateRequestListExecutor = Executors.newSingleThreadScheduledExecutor();
        mUpdateRequestListFutureTask = mUpdateRequestListExecutor.scheduleAtFixedRate(mUpdateRequestList_Runnable, updateRequestListTime, updateRequestListTime, TimeUnit.MILLISECONDS);
    }

    /**
     * Fixed 500 ms rate; the loop ends only through clearSendDataLoopCallbacks or a new start,
     * which shuts down the previous executor.
     */
    private void startSendDataLoop() {
        removeSendDataLoop_Handler = false;
        if (mSendDataLoopExecutor != null)
            mSendDataLoopExecutor.shutdown();
        mSendDataLoopExecutor = Executors.newSingleThreadScheduledExecutor();
        mSendDataLoopExecutor.scheduleAtFixedRate(mSendDataLoop_Runnable, sendDataLoopTime, sendDataLoopTime, TimeUnit.MILLISECONDS);
    }

    /**
     * Stops both loops; the flags make a run that starts after the shutdown call return without
     * doing anything.
     */
    private void clearConnectCallbacks() {
        MyLog.info("");
        clearSendDataLoopCallbacks();
        removeUpdateRequestList_Handler = true;
        try {
            if (mUpdateRequestListExecutor != null)
                mUpdateRequestListExecutor.shutdown();
        } catch (Exception e) {
            MyLog.error(e.getLocalizedMessage());
        }
    }

    private void clearSendDataLoopCallbacks() {
        MyLog.info("");
        removeSendDataLoop_Handler = true;
        try {
            if (mSendDataLoopExecutor != null)
                mSendDataLoopExecutor.shutdown();
        } catch (Exception e) {
            MyLog.error(e.getLocalizedMessage());
        }
    }

    /**
     * Queue worker for requestList. Each run first removes the head once its read or write was
     * answered, then gives up on a write head after 20 counted attempts, reporting a write error
     * that disconnects, or on a read head after 5. It then writes or reads the head if not yet
     * done, or counts one more wait, and finally sets the delay before the next run.
     */
    private class UpdateRequestList implements Runnable {

        final Connector_Crosstrainer_FTMS outerClass;

        UpdateRequestList(Connector_Crosstrainer_FTMS outerClass) {
            this.outerClass = outerClass;
        }

        @Override
        public void run() {
            if (outerClass.removeUpdateRequestList_Handler) {
                MyLog.warn("Wird aber nicht mehr ausgeführt");
                return;
            }
            if (requestList.size()>0) {
                MyLog.info("requestList SendCh=" + requestList.get(0).isSendCharacteristic() + " ReadCh=" + requestList.get(0).isReadCharacteristic() + " Awnsered=" + requestList.get(0).isAwnsered() + " Data: " + ByteUtiles.byteArraytoHexString(requestList.get(0).getData()));
                // The head is removed only when it was both issued and answered; answers are set
                // by decodeRead and btGattCallback_onCharacteristicWrite on the Bluetooth callback
                // thread.
                if (requestList.get(0).isReaded() && requestList.get(0).isAwnsered()) {
                    //Read
                    try {
                        MyLog.info("Awnserd Read request remove(0)");
                        Uuids.GATTCharacteristic gattCharacteristic = Uuids.GATTCharacteristic.getCharacteristicForUUID(outerClass.requestList.get(0).getReadCharacteristic().getUuid());
                        MyLog.info("Lese von " + (gattCharacteristic != null ? gattCharacteristic.getName() : "Unbekannt") + "(0x" + outerClass.requestList.get(0).getReadCharacteristic().getUuid().toString().substring(4, 8) + ") Data: " + ByteUtiles.byteArraytoHexString(requestList.get(0).getData()));
                        outerClass.requestList.remove(0);
                    } catch (Exception e) {
                        MyLog.warn(e.getMessage());
                    }
                } else //Write
                if (requestList.get(0).isSended() && requestList.get(0).isAwnsered())
                    try {
                        MyLog.info("Send request remove(0)" + ByteUtiles.byteArraytoHexString(outerClass.requestList.get(0).getData()));
                        outerClass.requestList.remove(0);
                    } catch (Exception e) {
                        MyLog.warn(e.getMessage());
                    }
            }

            if (outerClass.requestList.size()>0)
                if (outerClass.requestList.get(0).getSendCharacteristic() != null) {
                    // The count grows once per run while a write waits for its callback, so a
                    // write that is never answered is dropped after about 20 runs.
                    if (outerClass.requestList.get(0).getSendCount()>=20) {
                        MyLog.error("SendCharacteristic SendCount >= 20 requestList.remove(0) " +  ByteUtiles.byteArraytoHexString(outerClass.requestList.get(0).getData()));
                        try {
                            outerClass.requestList.remove(0);
                            outerClass.callback_onError(Connector_Error.BluetoothGatt_Tx_Charateristic_Write_Error);
                        } catch (Exception e) {
                            MyLog.warn(e.getMessage());
                        }
                    }
                } else if (outerClass.requestList.get(0).getSendCount()>=5) {
                    // Entries without a write characteristic are treated as reads and dropped
                    // after five counted attempts, without any error report.
                    MyLog.error("ReadCharacteristic SendCount >= 5 requestList.remove(0) " + ByteUtiles.byteArraytoHexString(outerClass.requestList.get(0).getData()));
                    try {
                        outerClass.requestList.remove(0);
                    } catch (Exception e) {
                        MyLog.warn(e.getMessage());
                    }
                }

            if (outerClass.requestList.isEmpty()) {
                if (outerClass.freigabeCP) {
                    //Alles geliefert und Controlpoint ist frei
                }
            }

            boolean ok = false;
            if (outerClass.requestList.size()>0) {
                if (outerClass.requestList.get(0).getSendCharacteristic() != null) {
                    if (!outerClass.requestList.get(0).isSended()) {
                        try {
                            outerClass.requestList.get(0).setSendCount(outerClass.requestList.get(0).getSendCount() + 1);
                            ok = outerClass.command_send_to_BT_Device(outerClass.requestList.get(0).getSendCharacteristic(), outerClass.requestList.get(0).getData());
                            outerClass.requestList.get(0).setSended(ok);
                        } catch (Exception e) {
                            MyLog.warn(e.getMessage());
                        }
                    } else {
                        // Already written and still waiting: each run counts another attempt
                        // instead of writing again.
                        outerClass.requestList.get(0).setSendCount(outerClass.requestList.get(0).getSendCount() + 1);
                        MyLog.warn("Erhoehe Sendecount=" + outerClass.requestList.get(0).getSendCount());
                    }
                } else if (outerClass.requestList.get(0).getReadCharacteristic() != null) {
                    if (!(outerClass.requestList.get(0).isReaded())) {
                        Uuids.GATTCharacteristic gattCharacteristic = Uuids.GATTCharacteristic.getCharacteristicForUUID(outerClass.requestList.get(0).getReadCharacteristic().getUuid());
                        MyLog.info("Read from BT: " + (gattCharacteristic != null ? gattCharacteristic.getName() : "Unbekannt") + "(" + outerClass.requestList.get(0).getReadCharacteristic().getUuid().toString().substring(4, 8));
                        try {
                            outerClass.requestList.get(0).setSendCount(outerClass.requestList.get(0).getSendCount() + 1);
                            ok = outerClass.command_read_to_BT_Device(outerClass.requestList.get(0).getReadCharacteristic());
                            outerClass.requestList.get(0).setReaded(ok);
                            // A read that cannot be started is counted twice per run, before and
                            // after the attempt, so it is dropped on the third run at counts 2, 4
                            // and 6.
                            if (!ok) {
                                outerClass.requestList.get(0).setSendCount(outerClass.requestList.get(0).getSendCount() + 1);
                                MyLog.warn("Erhoehe Sendecount=" + outerClass.requestList.get(0).getSendCount());
                                if (outerClass.requestList.get(0).getSendCount() >= 5) {
                                    MyLog.warn("ReadCharacteristic Not SendCout >= 5 -> remove(0)");
                                    try {
                                        outerClass.requestList.remove(0);
                                    } catch (Exception e) {
                                        MyLog.warn(e.getMessage());
                                    }
                                }
                            } else {
                                // A started read resets its count, so the limit of five then
                                // measures only the wait for the read callback.
                                outerClass.requestList.get(0).setSendCount(0);
                            }
                        } catch (Exception e) {
                            MyLog.warn(e.getMessage());
                        }

                    } else {
                        outerClass.requestList.get(0).setSendCount(outerClass.requestList.get(0).getSendCount() + 1);
                        MyLog.warn("Erhoehe Sendecount=" + outerClass.requestList.get(0).getSendCount());
                    }
                }
            }

            // The next run comes 500 ms after a write was started and 200 ms in every other case,
            // such as a started read, a failed attempt or an empty queue.
            if (ok && outerClass.requestList.get(0).getReadCharacteristic()==null)
                outerClass.changeUpdateSportInfoInterval(500);
            else
                outerClass.changeUpdateSportInfoInterval(200);
        }
    }

    /**
     * Runnable for the 500 ms data loop; the flag check makes runs after
     * clearSendDataLoopCallbacks return without reporting data.
     */
    private class SendDataLoop implements Runnable {

        final Connector_Crosstrainer_FTMS outerClass;

        SendDataLoop(Connector_Crosstrainer_FTMS outerClass) {
            this.outerClass = outerClass;
        }

        @Override
        public void run() {
            if (outerClass.removeSendDataLoop_Handler) {
                MyLog.warn("Wird aber nicht mehr ausgeführt");
                return;
            }
            outerClass.sendDataLoop();
        }
    }
}
