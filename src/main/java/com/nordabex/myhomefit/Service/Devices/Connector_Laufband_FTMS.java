/*
 * Connects to a Bluetooth LE fitness machine over GATT and turns its Treadmill Data notifications
 * into SportData for the listener. Service discovery collects the control point, the notify and
 * indicate characteristics and the readable feature and range characteristics. processNotify and
 * onDescriptorWrite then enable the subscriptions one at a time, and once none remain
 * command_BT_Connected queues the control requests and starts the ticker. Every read and control
 * point write passes through requestList, whose head entry UpdateRequestList handles once per tick
 * on its own thread, while the GATT callbacks mark entries answered. Write echoes are decoded into
 * local targets and state, and the first Request Control echo builds DeviceSettings and opens the
 * gate for Treadmill Data. playMode, the timing fields and the weiterStart counters are shared by
 * the decoders and the public set*Sport methods.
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

/**
 * Connector zum Service
 */
public class Connector_Laufband_FTMS extends Connector_Base {

    /**
     * Passes context, helper and listener to Connector_Base. The helper is read later for stored
     * speed and incline overrides and the stepIncline override, and the listener receives
     * everything the callback_on* methods forward.
     */
    public Connector_Laufband_FTMS(Context context, Connector_Base_Helper connector_base_helper, Connector_Interface callback) {
        super(context, connector_base_helper, callback);
    }

    /**
     * Gate for decodeTreadmillData, which drops every packet while this is false. It is set by the
     * first Request Control echo handled in decodeControlPoint and cleared again in
     * command_BT_Connected and command_BT_Disconnected, so each connection must get a control echo
     * before data flows.
     */
    private boolean freigabeTreadmillData = false;
    /**
     * True only when the Fitness Machine Feature read returned exactly 8 bytes; a read of any
     * other length sets it false.
     */
    private boolean withDataResponse = false;

    // FTMS
    public static final UUID SERVICE_FITNESS_MACHINE = UUID.fromString("0000" + "1826" + "-0000-1000-8000-00805f9b34fb");
    /**
     * Each 16-bit id is spliced into the Bluetooth base UUID, the same form uuid(int) builds.
     * Callbacks compare these with equalsIgnoreCase on toString, so the upper-case hex used here
     * still matches.
     */
    public static final UUID CHARACTERISTIC_FITNESS_MACHINE_FEATURES = UUID.fromString("0000" + "2ACC" + "-0000-1000-8000-00805f9b34fb");
    public static final UUID CHARACTERISTIC_TREADMILL_DATA = UUID.fromString("0000" + "2ACD" + "-0000-1000-8000-00805f9b34fb");
    public static final UUID CHARACTERISTIC_CROSSTRAINER_DATA = UUID.fromString("0000" + "2ACE" + "-0000-1000-8000-00805f9b34fb");
    public static final UUID CHARACTERISTIC_STEP_CLIMBER_DATA = UUID.fromString("0000" + "2ACF" + "-0000-1000-8000-00805f9b34fb");
    public static final UUID CHARACTERISTIC_STAIR_CLIMBER_DATA = UUID.fromString("0000" + "2AD0" + "-0000-1000-8000-00805f9b34fb");
    public static final UUID CHARACTERISTIC_ROWER_DATA = UUID.fromString("0000" + "2AD1" + "-0000-1000-8000-00805f9b34fb");
    public static final UUID CHARACTERISTIC_INDOOR_BIKE_DATA = UUID.fromString("0000" + "2AD2" + "-0000-1000-8000-00805f9b34fb");
    public static final UUID CHARACTERISTIC_TRAINING_STATUS = UUID.fromString("0000" + "2AD3" + "-0000-1000-8000-00805f9b34fb");
    public static final UUID CHARACTERISTIC_SPEED_RANGE = UUID.fromString("0000" + "2AD4" + "-0000-1000-8000-00805f9b34fb");
    public static final UUID CHARACTERISTIC_INCLINATION_RANGE = UUID.fromString("0000" + "2AD5" + "-0000-1000-8000-00805f9b34fb");
    public static final UUID CHARACTERISTIC_RESISTANCE_LEVEL_RANGE = UUID.fromString("0000" + "2AD6" + "-0000-1000-8000-00805f9b34fb");
    public static final UUID CHARACTERISTIC_POWER_RANGE = UUID.fromString("0000" + "2AD8" + "-0000-1000-8000-00805f9b34fb");
    public static final UUID CHARACTERISTIC_HEART_RATE_RANGE = UUID.fromString("0000" + "2AD7" + "-0000-1000-8000-00805f9b34fb");
    public static final UUID CHARACTERISTIC_CONTROL_POINT = UUID.fromString("0000" + "2AD9" + "-0000-1000-8000-00805f9b34fb");
    public static final UUID CHARACTERISTIC_FITNESS_MACHINE_STATUS = UUID.fromString("0000" + "2ADA" + "-0000-1000-8000-00805f9b34fb");

    // „User Data“-Service (0x181C)
    public static final UUID SERVICE_USER_DATA = UUID.fromString("0000" + "181C" + "-0000-1000-8000-00805f9b34fb");

    private final static UUID
            CHARACTERISTIC_FIRST_NAME = UUID.fromString("0000" + "2A8A" + "-0000-1000-8000-00805f9b34fb"),
            CHARACTERISTIC_LAST_NAME = UUID.fromString("0000" + "2A90" + "-0000-1000-8000-00805f9b34fb"),
            CHARACTERISTIC_EMAIL_ADDRESS = UUID.fromString("0000" + "2A87" + "-0000-1000-8000-00805f9b34fb"),
            CHARACTERISTIC_AGE = UUID.fromString("0000" + "2A80" + "-0000-1000-8000-00805f9b34fb"),
            CHARACTERISTIC_DATE_OF_BIRTH = UUID.fromString("0000" + "2A85" + "-0000-1000-8000-00805f9b34fb"),
            CHARACTERISTIC_GENDER = UUID.fromString("0000" + "2A8C" + "-0000-1000-8000-00805f9b34fb"),
            CHARACTERISTIC_WEIGHT = UUID.fromString("0000" + "2A98" + "-0000-1000-8000-00805f9b34fb"),
            CHARACTERISTIC_HEIGHT = UUID.fromString("0000" + "2A8E" + "-0000-1000-8000-00805f9b34fb"),
            CHARACTERISTIC_VO2_MAX = UUID.fromString("0000" + "2A96" + "-0000-1000-8000-00805f9b34fb"),
            CHARACTERISTIC_HEART_RATE_MAX = UUID.fromString("0000" + "2A8D" + "-0000-1000-8000-00805f9b34fb"),
            CHARACTERISTIC_RESTING_HEART_RATE = UUID.fromString("0000" + "2A92" + "-0000-1000-8000-00805f9b34fb"),
            CHARACTERISTIC_MAXIMUM_RECOMMENDED_HEART_RATE = UUID.fromString("0000" + "2A91" + "-0000-1000-8000-00805f9b34fb"),
            CHARACTERISTIC_AEROBIC_THRESHOLD = UUID.fromString("0000" + "2A7F" + "-0000-1000-8000-00805f9b34fb"),
            CHARACTERISTIC_ANAEROBIC_THRESHOLD = UUID.fromString("0000" + "2A83" + "-0000-1000-8000-00805f9b34fb"),
            CHARACTERISTIC_SPORT_TYPE_FOR_AEROBIC_AND_ANAEROBIC_THRESHOLDS = UUID.fromString("0000" + "2A93" + "-0000-1000-8000-00805f9b34fb"),
            CHARACTERISTIC_DATE_OF_THRESHOLD_ASSESSMENT = UUID.fromString("0000" + "2A86" + "-0000-1000-8000-00805f9b34fb"),
            CHARACTERISTIC_WAIST_CIRCUMFERENCE = UUID.fromString("0000" + "2A97" + "-0000-1000-8000-00805f9b34fb"),
            CHARACTERISTIC_HIP_CIRCUMFERENCE = UUID.fromString("0000" + "2A8F" + "-0000-1000-8000-00805f9b34fb"),
            CHARACTERISTIC_FAT_BURN_HEART_RATE_LOWER_LIMIT = UUID.fromString("0000" + "2A88" + "-0000-1000-8000-00805f9b34fb"),
            CHARACTERISTIC_FAT_BURN_HEART_RATE_UPPER_LIMIT = UUID.fromString("0000" + "2A89" + "-0000-1000-8000-00805f9b34fb"),
            CHARACTERISTIC_AEROBIC_HEART_RATE_LOWER_LIMIT = UUID.fromString("0000" + "2A7E" + "-0000-1000-8000-00805f9b34fb"),
            CHARACTERISTIC_DATABASE_CHANGE_INCREMENT = UUID.fromString("0000" + "2A99" + "-0000-1000-8000-00805f9b34fb"),
            CHARACTERISTIC_USER_INDEX = UUID.fromString("0000" + "2A9A" + "-0000-1000-8000-00805f9b34fb"),
            CHARACTERISTIC_USER_CONTROL_POINT = UUID.fromString("0000" + "2A9F" + "-0000-1000-8000-00805f9b34fb");


    /**
     * Speed taken from the last Set Target Speed echo, raw value divided by 100.
     * decodeTreadmillData runs its unit check only while this is non-zero, and setResetSport sets
     * it back to 0.
     */
    private float fDesiredSpeed = 0;

    /**
     * Speed range in the same units sent with Set Target Speed. It is filled by the Speed Range
     * read and may be replaced by database values on the first Request Control echo. stepLevel
     * also serves as the tolerance for the mph check, and initLevel is restored on a Reset echo.
     */
    private float maxLevel = 0f, stepLevel = 10f, dividerLevel =1f, initLevel = 0f;
    /**
     * Last speed target passed to levelWorkout or simBikeWorkout. setLevelIncline compares against
     * it, and pause and weiterStart copy it into saveLevel.
     */
    private float level = 1f;
    private int diameterInMM = 2000;

    /**
     * Incline range and current incline in percent. incline follows inclineWorkout, the Treadmill
     * Data inclination field (tenths divided by 10) and, when the data carry no inclination, the
     * Set Incline echo.
     */
    private float minIncline = 0, maxIncline = 0, incline = 0, initIncline = 0;

    /**
     * Result of the unit check in decodeTreadmillData. levelWorkout reads it to choose mph or km/h
     * encoding, and every SportData carries it through setFTMSinMPHModus.
     */
    private boolean mphErkannt = false;
    /**
     * Released once a running speed is seen after Request Control while playMode is 3. Until then
     * setLevel queues no speed writes and the stop detection in decodeTreadmillData stays off.
     */
    private boolean freigabeSpeedControl = false;

    /**
     * Set by the Request Control and Reset echoes. It lets decodeTreadmillData treat a moving belt
     * as a start made on the machine and then queue the first targets.
     */
    private boolean afterRequestControl = false;
    /**
     * While true, the next running speed after a speed target triggers the mph/km/h check. It is
     * reset to true on connect, disconnect and each Request Control echo, so the check repeats per
     * connection.
     */
    private boolean checkSpeedType;
    private boolean noStartPressed = false;
    /**
     * Set when the machine reports a safety-key stop while playMode is already 0. Only
     * setResetSport clears it, so SportData keeps reporting safety 1 until then.
     */
    private boolean saftyKey = false;

    /**
     * Both values are overwritten with initLevel and initIncline when a Reset echo arrives, and
     * setStartSport copies them back only when it leaves playMode 2.
     */
    private float saveLevel; // zum Pausieren und WeiterStart
    private float saveIncline;

    /**
     * Workout state shared by all decoders and set*Sport methods. It is 0 after stop or reset, 3
     * once a start is sent or seen, 1 after the first running speed has been handled, and 2 while
     * paused. Each SportData reports it, except that 1 is reported while weiterStart is active.
     */
    private int playMode = 0;
    private int oldPlayMode;
    /**
     * FIFO of pending GATT reads and control point writes. Only the head is issued, and it is
     * removed once answered or after too many ticks. The list is its own monitor, so the explicit
     * synchronized blocks and the single add/remove calls exclude each other across the ticker and
     * the callback threads.
     */
    private final List<BluetoothDataModel> requestList = Collections.synchronizedList(new ArrayList<BluetoothDataModel>());
    /**
     * Built on the first Request Control echo of a connection and set to null by command_BT_Close.
     * The mph check in decodeTreadmillData takes its step level from here.
     */
    private DeviceSettings deviceSettings = null;

    /**
     * startTimestamp marks the start of the current running stretch. pausendauerInMilliSek holds
     * the running time already completed, because setPauseSport adds each stretch to it.
     * lastTimeStamp is the arrival time of the previous Treadmill Data packet, and 0 means none
     * since connect or setResetSport.
     */
    private long startTimestamp = 0;
    private long pausendauerInMilliSek = 0;
    private long lastTimeStamp = 0;
    /**
     * dDistance is only zeroed. dCalories is integrated from speed per packet or copied from the
     * device total, and SportData receives it truncated to int.
     */
    private double dDistance;
    private double dCalories;

    public static UUID uuid(int shortId)
    {
        // %08X pads the id to eight upper-case hex digits. For example, uuid(0x2902) gives
        // 00002902-0000-1000-8000-00805f9b34fb, which UUID.fromString parses regardless of case.
        return UUID.fromString(String.format("%08X-0000-1000-8000-00805f9b34fb", shortId));
    }

    // Generic Access Service (0x1800)
    private final static UUID GENERIC_ACCESS_SERVICE = uuid(0x1800);

    // Characteristic UUID   .................................................................
    private final static UUID CHARACTERISTIC_USER_DESCRIPTION_UUID = uuid(0x2901);
    /**
     * processNotify writes this descriptor on each subscribed characteristic to switch on
     * notifications or indications.
     */
    private final static UUID CLIENT_CHARACTERISTIC_CONFIGURATION_UUID = uuid(0x2902);

    // Device Information Service (0x180A)  .................................................................
    private final static UUID DEVICE_INFORMATION_SERVICE = uuid(0x180A),
            MANUFACTURER_NAME_UUID = uuid(0x2A29),
            MODEL_NUMBER_UUID = uuid(0x2A24),
            FIRMWARE_REVISION_UUID = uuid(0x2A26),
            SOFTWARE_REVISION_UUID = uuid(0x2A28),
            HARDWARE_REVISION_UUID = uuid(0x2A27);
    // Batterie Service (0x180F)  .................................................................
    private final static UUID BATTERY_SERVICE_UUID = uuid(0x180F),
            BATTERY_LEVEL_UUID = uuid(0x2A19);
    // Heart Rate Service (0x180D)  .................................................................
    private final static UUID HEART_RATE_SERVICE_UUID = uuid(0x180D),
            HEART_RATE_MEASUREMENT_UUID = uuid(0x2A37),
            HEART_RATE_BODY_SENSOR_LOCATION_UUID = uuid(0x2A38);


    /**
     * Daemon timer armed by setWeiterStartSport. It ends a weiterStart after timeOutRestart ms if
     * decodeTreadmillData has not ended it first.
     */
    private Timer mTimeoutRestart;

    /**
     * While the two counters differ, a weiterStart is in progress: SportData reports playMode 1
     * with HINT_WEITERSTART, and the first packet after lastTimeStamp was zeroed decides whether
     * to end it or queue a restart.
     */
    private int weiterStartCounterAktiv = 0, weiterStartCounterNeu = 0;



    /**
     * Runs from processNotify once every subscription is written, so the GATT reads queued by
     * findService already sit at the head of requestList. It clears timing, gates and decoded
     * values for a new session, then appends control, reset and control behind those reads and
     * starts the ticker.
     */
    private void command_BT_Connected() {
        MyLog.info("");

        callback_onMessage(context.getString(R.string.message_fordere_geraeteinfos_an));
        // update Intern Connection State
        callback_onConnectionStateChange(StateDevice.PROTOCOL_CONNECTING);
        resetTimeOut();
        MyLog.info("Init Kommunikation");

        // Zeroed so that the time shown starts from the next start or resume rather than from an
        // earlier session.
        pausendauerInMilliSek = 0;
        startTimestamp = 0;
        lastTimeStamp = 0;

        // Dropping both gates makes Treadmill Data and speed writes wait for a fresh Request
        // Control echo on this connection.
        freigabeTreadmillData = false;
        freigabeSpeedControl = false;
        checkSpeedType = true;
        mphErkannt = false;
        afterRequestControl = false;
        supportIncline = false;

        // Decoded values are cleared so the first SportData of a new connection carries no numbers
        // from the previous one.
        mInstantaneousSpeed = 0;
        mAverageSpeed = 0;
        mInstantaneousCadence= 0;
        mAverageCadence = 0;
        mTotalDistance = 0;
        mResistanceLevel = 0;
        mInstantaneousPower = 0;
        mAveragePower = 0;
        mExpendedEnergy = 0;
        mHeartRate = 0;
        mMetabolicEquivalent = 0;
        mElapsedTime = 0;
        mRemainingTime = 0;

        // Queued without a contains check, so all three entries go in even though the two control
        // requests carry equal bytes. The second control request is sent after the reset.
        requestList.add(requestControl());
        requestList.add(requestReset());
        requestList.add(requestControl());

        MyLog.info("Starte Kommunikation");
        // Replaces any earlier executor, so a reconnect does not leave two tickers working the
        // same list.
        startUpdateRequestList();

    }





    /**
     * Reached from callback_onError for every error except missing permission and from a
     * disconnect while playMode is 0. It closes the gates, zeroes RSSI, notifies the listener and
     * then closes the GATT.
     */
    private void command_BT_Disconnected() {
        MyLog.info("");

        freigabeTreadmillData = false;
        freigabeSpeedControl = false;
        checkSpeedType = true;

        resetTimeOut();
        callback_onRSSI(0);
        callback_onDisconnected();
        command_BT_Close();
    }


    /**
     * Stops the ticker and restart timer first so no queued request is written to a closing GATT.
     * When the permission check reports a problem it raises that error and returns before closing.
     * callback_onError does not disconnect for this error, so the call does not loop back here.
     */
    private void command_BT_Close() {
        MyLog.info("");

        clearConnectCallbacks();
        resetTimeOutRestart();
        // A true result is handled as missing permission here and in every other GATT method of
        // this class.
        if (Utils.checkAndroid12BluetoothPermission(context)) {
            MyLog.error("No Bluetooth permission");
            callback_onError(Connector_Error.Bluetooth_No_Permission);
            return;
        }
        if (mBluetoothGatt != null) {
            MyLog.warn("mBluetoothGatt closed");
            mBluetoothGatt.close();
            mBluetoothGatt = null;
        }
        // Device identity and settings are cleared so the next connection rebuilds DeviceSettings
        // from its own echo.
        mBluetooth_Connected_DeviceAddress = null;
        mBluetooth_Connected_DeviceName = null;
        mBluetoothInfo = null;

        this.deviceSettings = null;
        callback_onRSSI(0);
        callback_onConnectionStateChange(StateDevice.NONE);
        callback_onClose();
    }



    /**
     * Parses one Treadmill Data notification and emits a SportData. Bytes 0 and 1 are the flags,
     * and fields follow in bit order with the offset advancing past each field present. Bit 0
     * clear means Instantaneous Speed is present in 0.01 units. Fields are little-endian as FTMS
     * sends them. For example, 04 00 E8 03 10 27 00 has bit 0 clear, giving speed 0x03E8 = 1000,
     * i.e. 10.00; bit 2 set adds the 3-byte Total Distance 0x002710 = 10000. The method also
     * drives start, stop and unit detection and the weiterStart sequence.
     */
    private void decodeTreadmillData(final byte[]bArr) {
        int offset;

        if (bArr == null) {
            MyLog.error("Kein bArr");
            return;
        }

        // Packets that arrive before the first Request Control echo are dropped without updating
        // any state or reaching the listener.
        if (!freigabeTreadmillData) {
            MyLog.info("Keine Freigabe für TreadmillData");
            return;
        }

        MyLog.info("Analyse - bArr=" + ByteUtiles.byteArraytoHexString(bArr) +" LEN="+bArr.length);



        // The queue is listed under its lock because the ticker thread can remove entries while
        // this runs.
        if (requestList != null)
            synchronized (requestList) {
                for (int i = 0; i < this.requestList.size(); i++)
                    MyLog.info("requestList[" + i + "]: Data: " + ByteUtiles.byteArraytoHexString(requestList.get(i).getData()));
            }

        startTimeOut();

        offset = 0;

        // An empty packet skips all parsing, but a SportData is still built from the values kept
        // from earlier packets.
        if (bArr.length>0) {
            ///////////////////////////////
            // Flags Field
            ///////////////////////////////
            // More Data Present = 0 =   Instantaneous Speed present                2
            // More Data Present = 1 =   Kein Instantaneous Speed                   2

            if (!ByteUtiles.isSet(bArr[0], 0)) {
                // Skips both flag bytes so the speed is read from offset 2.
                offset = offset + 2; // 16 Bit Flags
                // The raw value is in hundredths, e.g. 0x0226 = 550 gives 5.50, in whatever unit
                // the machine reports.
                mInstantaneousSpeed = ((float)ByteUtiles.byteArrayToIntLSOMSO(Arrays.copyOfRange(bArr, offset, offset + 2)))/100;
                MyLog.info("Instantaneous Speed: " + mInstantaneousSpeed);
                offset = offset + 2;

                // The belt moved after Request Control while playMode was still 0, which means it
                // was started on the machine itself. State moves to 3 and timing restarts from
                // zero.
                if (afterRequestControl && mInstantaneousSpeed >0 && playMode == 0) { // Start am Laufband gemacht
                    MyLog.info("Laufband aktiv playMode == 0 -> kein Start noetig");
                    playMode = 3;
                    startTimestamp = System.currentTimeMillis();
                    pausendauerInMilliSek = 0;
                }

                // The unit check runs once per start, only after a speed target has been echoed.
                // The reported speed is converted as if it were km/h to mph and compared with the
                // sent value ± the step level. Example with step 0.1: sent 5.0 and machine reports
                // 8.05, giving 8.05 / 1.60934 = 5.00, inside 4.9..5.1, so mph. If the machine
                // reports 5.0, the result 3.11 is outside, so km/h.
                if (freigabeSpeedControl && checkSpeedType && playMode == 3)
                    if (mInstantaneousSpeed >0 && fDesiredSpeed != 0) {
                        checkSpeedType = false;
                        playMode = 1;
                        float checkSpeed2mph = Utils.floatRound(mInstantaneousSpeed / 1.60934f, 2);

                        MyLog.info("Start erkannt->Gesendet Speed: "+fDesiredSpeed+" => Checke Ist Speed auf mph. Ist Speed:" + mInstantaneousSpeed + " in mph wäre der Speed: " + checkSpeed2mph + " -> ");

                        if (checkSpeed2mph >= fDesiredSpeed - deviceSettings.getStepLevel() && checkSpeed2mph <= fDesiredSpeed + deviceSettings.getStepLevel()) {
                            MyLog.info("Ergebniss: mph erkannt");
                            mphErkannt = true;
                        } else {
                            MyLog.info("Ergebniss: kmh erkannt");
                            mphErkannt = false;
                        }
                        MyLog.info("SpeedCheck finished");
                    }

                // First running packet after Request Control in playMode 3. While checkSpeedType
                // is still true, the minimum speed and incline are queued as targets. The echo of
                // the speed target sets fDesiredSpeed, and a later packet then passes the unit
                // check above.
                if (afterRequestControl && mInstantaneousSpeed >0 && playMode == 3) {

                    if (checkSpeedType) {
                        MyLog.info("Erster Speed erkannt -> Freigabe Speedsteuerung + MinSpeed setzen, für Speedcheck");
                        oldPlayMode = playMode;

                        // Without speed target support there is nothing to compare, so the check
                        // is skipped. The next running packet takes the resume branch and sets
                        // playMode 1.
                        if (Speed_Target_Setting_Supported) {
                            // This block repeats on every packet until the check finishes, so
                            // contains() keeps the queue to one entry. Each levelWorkout call also
                            // assigns level = minLevel.
                            if (!contains(requestList, levelWorkout(minLevel))) {
                                MyLog.info("Add levelWorkout");
                                requestList.add(levelWorkout(minLevel));
                            }
                        }
                        else {
                            MyLog.info("NO Speed_Target_Setting_Supported");
                            checkSpeedType = false;
                        }

                        if (Inclination_Target_Setting_Supported) {
                            if (!contains(requestList, inclineWorkout(minIncline))) {
                                MyLog.info("Add inclineWorkout");
                                requestList.add(inclineWorkout(minIncline));
                            }
                        }
                        else {
                            MyLog.info("NO Inclination_Target_Setting_Supported");
                        }

                    }
                    else
                    {
                        // checkSpeedType is already false, so this start follows a pause or the
                        // finished check and control is released straight away.
                        MyLog.info("Resume erkannt -> Freigabe Steuerung (Kein Speedcheck)");
                        playMode = 1;
                    }

                    freigabeSpeedControl = true;

                }
                // Rounded to one decimal before the zero test, so a residual 0.04 counts as
                // stopped.
                mInstantaneousSpeed = Utils.floatRound(mInstantaneousSpeed, 1);
                // Stop is only recognised under app control (playMode 1) after speed control was
                // released. Other modes keep their state while the belt stands.
                if (freigabeSpeedControl && mInstantaneousSpeed == 0 && playMode == 1) {
                    MyLog.info("Stop erkannt");
                    playMode = 0;
                }
            }
            else {
                // Bit 0 set means this packet has no speed field. mInstantaneousSpeed keeps its
                // last value and parsing continues after the flags.
                MyLog.info("More Data");
                offset = offset + 2; // 16 Bit Flags
            }

            ///////////////////////////////
            // Flags Field
            ///////////////////////////////
            // Bit 1 = 1 = Average speed Present                  2
            if (ByteUtiles.isSet(bArr[0], 1)) {
                // Stored as received, without the division by 100 used for the instantaneous
                // speed.
                mAverageSpeed = ByteUtiles.byteArrayToIntLSOMSO(Arrays.copyOfRange(bArr, offset, offset + 2));
                MyLog.info("Average Speed present: " + mAverageSpeed);
                offset = offset + 2;
            }

            // Bit 2 = 1 = Total Distance Present                 3
            if (ByteUtiles.isSet(bArr[0], 2)) {
                // Total Distance is 3 bytes wide, so the offset advances by 3, not 2.
                mTotalDistance = ByteUtiles.byteArrayToIntLSOMSO(Arrays.copyOfRange(bArr, offset, offset + 3));
                MyLog.info("Total Distance Present: " + mTotalDistance);
                offset = offset + 3;
            }

            // Bit 3 = 1 = Inclination & RampAngle                4
            if (ByteUtiles.isSet(bArr[0], 3)) {
                // Inclination in the data marks incline as device-reported, so Set Incline echoes
                // no longer overwrite incline. For example, raw 25 gives incline 2.5.
                supportIncline = true;
                mInclination = ByteUtiles.byteArrayToIntLSOMSO(Arrays.copyOfRange(bArr, offset, offset+2));
                incline = (float)mInclination/10;
                MyLog.info("Inclination: " + mInclination);
                offset = offset + 2;
                // Ramp angle follows inclination inside the same flag bit and must be consumed to
                // keep later offsets right.
                mRampAngleSetting = ByteUtiles.byteArrayToIntLSOMSO(Arrays.copyOfRange(bArr, offset, offset+2));
                MyLog.info("Ramp Angle Setting: " + mRampAngleSetting);
                offset = offset + 2;
            }

            // Bit 4 = 1 = EvevationGain             4
            if (ByteUtiles.isSet(bArr[0], 4)) {
                mPositiveElevationGain = ByteUtiles.byteArrayToIntLSOMSO(Arrays.copyOfRange(bArr, offset, offset+2));
                MyLog.info("Positive Elevation Gain: " + mPositiveElevationGain);
                offset = offset + 2;
                mNegativeElevationGain = ByteUtiles.byteArrayToIntLSOMSO(Arrays.copyOfRange(bArr, offset, offset+2));
                MyLog.info("Negative Elevation Gain: " + mNegativeElevationGain);
                offset = offset + 2;
            }

            // Bit 5 = 1 = Instantaneous Pace             1
            if (ByteUtiles.isSet(bArr[0], 5)) {
                // Pace fields are one byte each here.
                mInstantaneousPace = ByteUtiles.byteArrayToIntLSOMSO(Arrays.copyOfRange(bArr, offset, offset+1));
                MyLog.info("Instantaneous Pace: " + mInstantaneousPace);
                offset = offset + 1;
            }

            // Bit 6 = 1 = Average Pace                   1
            if (ByteUtiles.isSet(bArr[0], 6)) {
                mAveragePace = ByteUtiles.byteArrayToIntLSOMSO(Arrays.copyOfRange(bArr, offset, offset+1));
                MyLog.info("Average Pace: " + mAveragePace);
                offset = offset + 1;
            }

            // Bit 7 = 1 = Total Energy               5
            if (ByteUtiles.isSet(bArr[0], 7)) {
                // Energy is read as 2 + 2 + 1 bytes under one flag. mTotalEnergy replaces the
                // integrated calories when Expended_Energy_Supported is set.
                mTotalEnergy = ByteUtiles.byteArrayToIntLSOMSO(Arrays.copyOfRange(bArr, offset, offset+2));
                MyLog.info("Total Energy: " + mTotalEnergy);
                offset = offset + 2;
                mEnergyPerHour = ByteUtiles.byteArrayToIntLSOMSO(Arrays.copyOfRange(bArr, offset, offset+2));
                MyLog.info("Energy Per Hour: " + mEnergyPerHour);
                offset = offset + 2;
                mEnergyPerMinute = ByteUtiles.byteArrayToIntLSOMSO(Arrays.copyOfRange(bArr, offset, offset+1));
                MyLog.info("Energy Per Minute: " + mEnergyPerMinute);
                offset = offset + 1;
            }

            ///////////////////////////////
            // Flags Field
            ///////////////////////////////
            // Bit 8 = 1 = Heart Rate                  1
            if (ByteUtiles.isSet(bArr[1], 0)) {
                // A heart rate inside the machine data switches SportData to this value and away
                // from a separate strap value.
                mHeartRate = ByteUtiles.byteArrayToIntLSOMSO(Arrays.copyOfRange(bArr, offset, offset+1));
                Heart_Rate_Measurement_Supported = true;
                MyLog.info("Heart Rate Present: " + mHeartRate);
                offset = offset + 1;

            }

            // Bit 9 = 1 = Metabolic Equivalent                  1
            if (ByteUtiles.isSet(bArr[1], 1)) {
                mMetabolicEquivalent = ByteUtiles.byteArrayToIntLSOMSO(Arrays.copyOfRange(bArr, offset, offset+1));
                MyLog.info("Metabolic Equivalent Present: " + mMetabolicEquivalent);
                offset = offset + 1;
            }

            // Bit 10 = 1 = ElapsedTime                  2
            if (ByteUtiles.isSet(bArr[1], 2)) {
                // Used for the displayed time when Elapsed_Time_Supported is set; the value is in
                // seconds, e.g. 95 gives 1:35.
                mElapsedTime = ByteUtiles.byteArrayToIntLSOMSO(Arrays.copyOfRange(bArr, offset, offset+2));
                MyLog.info("Elapsed Time Present: " + mElapsedTime);
                offset = offset + 2;
            }

            // Bit 11 = 1 = Remaining Time                  2
            if (ByteUtiles.isSet(bArr[1], 3)) {
                mRemainingTime = ByteUtiles.byteArrayToIntLSOMSO(Arrays.copyOfRange(bArr, offset, offset+2));
                MyLog.info("Remaining Time Present: " + mRemainingTime);
                offset = offset + 2;
            }

            // Bit 12 = 1 = Force On Belt & Power Output                  4
            if (ByteUtiles.isSet(bArr[1], 4)) {
                // Force and power take 2 + 2 bytes; they are the last fields this parser reads.
                mForceOnBelt = ByteUtiles.byteArrayToIntLSOMSO(Arrays.copyOfRange(bArr, offset, offset+2));
                MyLog.info("Force On Belt: " + mForceOnBelt);
                offset = offset + 2;
                mPowerOutput = ByteUtiles.byteArrayToIntLSOMSO(Arrays.copyOfRange(bArr, offset, offset+2));
                MyLog.info("Power Output: " + mPowerOutput);
                offset = offset + 2;
                Arrays.copyOfRange(bArr, offset, offset+1);
            }

            ///////////////////////////////
            // Flags Field
            ///////////////////////////////
            // Bit 13 = 1 = xxx                  0
            if (ByteUtiles.isSet(bArr[1], 5))
                MyLog.info("Res(Bit 13) Present");

            // Bit 14 = 1 = xxx                  0
            if (ByteUtiles.isSet(bArr[1], 6))
                MyLog.info("Res(Bit 14) Present");
            // Bit 15 = 1 = xxx                  0
            if (ByteUtiles.isSet(bArr[1], 7))
                MyLog.info("Res(Bit 15) Present");

        }

        // Shows the running time kept at pause when paused, running time plus the current stretch
        // when in mode 1 or 3, and 0 when stopped.
        long now = System.currentTimeMillis();
        int timeInSeconds = (playMode == 2) ? (int) (pausendauerInMilliSek / 1000) : 0;

        if (playMode == 1 || playMode == 3) {
            // Example: 60000 ms already completed and started 30000 ms ago gives 90000 ms, i.e. 90
            // s, shown as 1:30.
            timeInSeconds = (int) (pausendauerInMilliSek + System.currentTimeMillis() - startTimestamp) / 1000;

            // Calories integrate speed × 0.380 per minute over the gap since the previous packet.
            // For example, 10.0 over 1000 ms adds 10 × 0.380 × 1 / 60 ≈ 0.063. The first packet
            // after lastTimeStamp was zeroed adds nothing.
            if (lastTimeStamp != 0) {
                double msSinceLast = now - lastTimeStamp;
                dCalories += (mInstantaneousSpeed * 0.380 * (msSinceLast / 1000) / 60.0);
            }
        }

        int time_min, time_sec;

        if (Elapsed_Time_Supported) {
            time_min = mElapsedTime / 60;
            time_sec = mElapsedTime % 60;
        }
        else {
            time_min = timeInSeconds / 60;
            time_sec = timeInSeconds % 60;
        }

        // The device total replaces the integrated value on every packet when the machine reports
        // expended energy.
        if (Expended_Energy_Supported)
            dCalories = mTotalEnergy;

        int playModeUse = playMode;

        // During a weiterStart the listener sees a running workout regardless of the real
        // playMode.
        if (weiterStartCounterAktiv != weiterStartCounterNeu) {
            MyLog.info("playMode ist: "+playMode+"->"+1);
            playModeUse = 1;
        }

        float myIncline = incline;
        if (supportIncline)
            Utils.floatRound((float) mInclination / 10, 1);

        // The strap value from decodeHeartrateMeasurement is used only when a strap is known and
        // the machine reports no heart rate of its own.
        int useHRC = mHeartRate;
        if (hrcSupported)
            if (!Heart_Rate_Measurement_Supported)
                useHRC = hrc;

        SportData sportData = new SportData(System.currentTimeMillis(),
                time_min, time_sec,
                mTotalDistance,
                (int) dCalories,
                0,
                useHRC, 0,
                Utils.floatRound(mInstantaneousSpeed, 2),
                myIncline,
                Utils.floatRound(mInstantaneousSpeed, 2),
                0,
                0,
                playModeUse,
                SportDataTyp.Sport,
                0, 0);

        // The unit result travels with every SportData so the receiver can interpret the speed.
        sportData.setFTMSinMPHModus(mphErkannt);
        if (saftyKey)
            sportData.setSafety(1);
        else
            sportData.setSafety(0);

        if (noStartPressed)
            sportData.setHint(SportData.HINT_PRESS_START_FOR_ALL_DATA);

        // The decision runs on the first packet after lastTimeStamp was zeroed (connect or
        // setResetSport). Because lastTimeStamp is set below, it fires at most once per zeroing. A
        // running machine ends the weiterStart and cancels the restart timer. A stopped one gets
        // reset, control and start queued, each only when absent.
        if (weiterStartCounterAktiv != weiterStartCounterNeu) {
            MyLog.info("Weiterstart aktiv");
            sportData.setHint(SportData.HINT_WEITERSTART);

            if (lastTimeStamp == 0) {

                if (playMode != 0) {

                    MyLog.info("Weiterstart beended");
                    weiterStartCounterAktiv = weiterStartCounterNeu;
                    resetTimeOutRestart();
                } else
                    {
                    MyLog.info("Weiterstart reset erfolgt -> Start + SetLevel: " + saveLevel);

                    if (!contains(requestList, requestReset())) {
                        MyLog.info("Add requestReset");
                        requestList.add(requestReset());
                    }
                    if (!contains(requestList, requestControl())) {
                        MyLog.info("Add requestControl");
                        requestList.add(requestControl());
                    }

                    if (!contains(requestList, startWorkout())) {
                        MyLog.info("Add startWorkout");
                        requestList.add(startWorkout());
                    }

                }
            }
        }

        sportData.setWeiterStartCounter(weiterStartCounterAktiv);

        // Updated after the weiterStart check so that check can still see the zero.
        lastTimeStamp = now;

        // Everything above still runs without a listener, so state keeps advancing even when no
        // one receives the result.
        if (callback == null) return;

        callback.onSportData(sportData);
    }

    /**
     * Handles a successful GATT read. If the characteristic is the head of requestList, the head
     * is marked answered with its value, so the ticker removes it on its next tick. The value is
     * then decoded by UUID; range and feature reads set limits and capability flags used later by
     * the control logic.
     */
    private void decodeRead(final BluetoothGattCharacteristic characteristic) {

        String nameUserData;

        if (characteristic == null || characteristic.getUuid() == null)
        {
            MyLog.error("characteristic == null");
            callback_onError(Connector_Error.BluetoothGatt_Charateristic_Not_Found);
            return;
        }
        else
        {
            // The substring takes the 16-bit id from the UUID string, e.g. "00002ad4-..." yields
            // "2ad4".
            Uuids.GATTCharacteristic gattCharacteristic = Uuids.GATTCharacteristic.getCharacteristicForUUID(characteristic.getUuid());
            nameUserData = (gattCharacteristic!=null) ? gattCharacteristic.getName(): "Unbekannt";

            MyLog.info(nameUserData+"(0x"+characteristic.getUuid().toString().substring(4,8)+") Value: "+ ByteUtiles.byteArraytoHexString(characteristic.getValue()));
        }

        synchronized (requestList) {
            if (!requestList.isEmpty() && requestList.get(0).getReadCharacteristic() != null) {
                // Reference comparison, so only the characteristic object stored by findService
                // marks the head answered.
                if (requestList.get(0).getReadCharacteristic() == characteristic) {// Antwort erhalten
                    requestList.get(0).setAwnsered(true);
                    requestList.get(0).setData(characteristic.getValue());
                }
            }
        }

        startTimeOut();
        byte[] rawValue = characteristic.getValue();

        // Min, max and step as three 16-bit fields in tenths. For example, 0A 00 C8 00 05 00 gives
        // min 1.0, max 20.0, step 0.5. The values are logged and nothing is stored.
        if (characteristic.getUuid().equals(CHARACTERISTIC_RESISTANCE_LEVEL_RANGE)) {
            if (rawValue == null) {
                MyLog.error("CHARACTERISTIC_RESISTANCE_LEVEL_RANGE: Data==null");
                callback_onError(Connector_Error.FTMS_Error_No_Resistance_Level_Data);
                return;
            }
            if (rawValue.length == 6) {
                float stepInc = (float) ByteUtiles.byteArrayToIntLSOMSO(Arrays.copyOfRange(rawValue, 4, 6)) / 10;
                MyLog.info("CHARACTERISTIC_RESISTANCE_LEVEL_RANGE stepLevel: " + stepInc);
                float stepMin = (float) ByteUtiles.byteArrayToIntLSOMSO(Arrays.copyOfRange(rawValue, 0, 2)) / 10;
                MyLog.info("CHARACTERISTIC_RESISTANCE_LEVEL_RANGE minLevel: " + stepMin);
                float stepMax = (float) ByteUtiles.byteArrayToIntLSOMSO(Arrays.copyOfRange(rawValue, 2, 4)) / 10;
                MyLog.info("CHARACTERISTIC_RESISTANCE_LEVEL_RANGE maxLevel: " + stepMax);
                return;
            } else {
                MyLog.warn("CHARACTERISTIC_RESISTANCE_LEVEL_RANGE Data not in spec -> length: " + rawValue.length);
                return;
            }
        }

        // Power range is logged only; no limit is stored.
        if (characteristic.getUuid().equals(CHARACTERISTIC_POWER_RANGE)) {
            if (rawValue.length == 6) {
                int stepInc = ByteUtiles.byteArrayToIntLSOMSO(Arrays.copyOfRange(rawValue, 4, 6));
                MyLog.info("CHARACTERISTIC_POWER_RANGE incPower: " + stepInc);
                int stepMin = ByteUtiles.byteArrayToIntLSOMSO(Arrays.copyOfRange(rawValue, 0, 2));
                MyLog.info("CHARACTERISTIC_POWER_RANGE minLevel: " + stepMin);
                int stepMax = ByteUtiles.byteArrayToIntLSOMSO(Arrays.copyOfRange(rawValue, 2, 4));
                MyLog.info("CHARACTERISTIC_POWER_RANGE maxLevel: " + stepMax);
                return;
            } else {
                MyLog.warn("CHARACTERISTIC_POWER_RANGE Data not in spec -> length: " + rawValue.length);
            }
        }

        // The step is read from byte 4 alone, divided by 100. A zero step switches to step 1 and
        // divider 10 for min and max. Example: 64 00 B0 04 0A 00 gives step 0.1, min 1.0, max
        // 12.0. With step byte 00 the same bytes give step 1, min 10.0, max 120.0.
        if (characteristic.getUuid().equals(CHARACTERISTIC_SPEED_RANGE)) {
            if (rawValue.length == 6) {
                float stepInc = (float) ByteUtiles.byteArrayToIntLSOMSO(Arrays.copyOfRange(rawValue, 4, 5));
                float divider = 100f;
                if (stepInc == 0) {
                    stepInc = 1f;
                    divider = 10f;
                    MyLog.info("CHARACTERISTIC_SPEED_RANGE incSpeed not set ");
                }
                stepInc = stepInc / divider;
                MyLog.info("CHARACTERISTIC_SPEED_RANGE incSpeed: " + stepInc);
                float stepMin = (float) ByteUtiles.byteArrayToIntLSOMSO(Arrays.copyOfRange(rawValue, 0, 2)) / divider;
                MyLog.info("CHARACTERISTIC_SPEED_RANGE minSpeed: " + stepMin);
                float stepMax = (float) ByteUtiles.byteArrayToIntLSOMSO(Arrays.copyOfRange(rawValue, 2, 4)) / divider;
                MyLog.info("CHARACTERISTIC_SPEED_RANGE maxSpeed: " + stepMax);

                // These become the speed limits for DeviceSettings. initLevel is restored on a
                // Reset echo, and a database override in the Request Control echo can replace all
                // three.
                stepLevel = stepInc;
                minLevel = stepMin;
                maxLevel = stepMax;
                initLevel = minLevel;

                return;
            } else {
                MyLog.warn("CHARACTERISTIC_SPEED_RANGE Data not in spec -> length: " + rawValue.length);
            }
        }

        // Min and max are divided by 10, and the stored step is the byte divided by 100. Example:
        // 00 00 96 00 05 00 gives min 0.0, max 15.0 and stepIncline 0.05. A zero step keeps min
        // and max undivided and uses step 1.
        if (characteristic.getUuid().equals(CHARACTERISTIC_INCLINATION_RANGE)) {
            if (rawValue.length == 6) {
                float divider = 10f;
                float stepInc = (float) ByteUtiles.byteArrayToIntLSOMSO(Arrays.copyOfRange(rawValue, 4, 5)) / divider;
                stepIncline = stepInc;

                if (stepInc == 0) {
                    divider = 1f;
                    stepIncline = 1f;
                    MyLog.info("CHARACTERISTIC_INCLINATION_RANGE incIncline not set");
                } else {
                    stepIncline = stepInc / 10;
                }

                // A non-zero stored override wins over the device step, but only when both user
                // and Hometrainer are set.
                if (connector_base_helper != null) {
                    if (connector_base_helper.getUser() != null && connector_base_helper.getHometrainer() != null) {
                        if (connector_base_helper.getHometrainer().getStepInclineOverride() != 0) {
                            MyLog.info("CHARACTERISTIC_INCLINATION_RANGE incIncline override");
                            stepIncline = connector_base_helper.getHometrainer().getStepInclineOverride();
                        }
                    }
                }

                MyLog.info("CHARACTERISTIC_INCLINATION_RANGE incIncline: " + stepIncline);
                float stepMin = (float) ByteUtiles.byteArrayToIntLSOMSO(Arrays.copyOfRange(rawValue, 0, 2)) / divider;
                minIncline = stepMin;

                MyLog.info("CHARACTERISTIC_INCLINATION_RANGE minIncline: " + minIncline);
                // initIncline is what a Reset echo restores into incline.
                initIncline = minIncline;
                float stepMax = (float) ByteUtiles.byteArrayToIntLSOMSO(Arrays.copyOfRange(rawValue, 2, 4)) / divider;
                maxIncline = stepMax;

                MyLog.info("CHARACTERISTIC_INCLINATION_RANGE maxIncline: " + maxIncline);

                return;
            } else {
                MyLog.warn("CHARACTERISTIC_INCLINATION_RANGE Data not in spec -> length: " + rawValue.length);
            }
        }

        // Heart rate range is logged only.
        if (characteristic.getUuid().equals(CHARACTERISTIC_HEART_RATE_RANGE)) {
            if (rawValue.length == 6) {
                int stepInc = ByteUtiles.byteArrayToIntLSOMSO(Arrays.copyOfRange(rawValue, 4, 6));
                MyLog.info("CHARACTERISTIC_HEART_RATE_RANGE incHeartrate: " + stepInc);
                int stepMin = ByteUtiles.byteArrayToIntLSOMSO(Arrays.copyOfRange(rawValue, 0, 2));
                MyLog.info("CHARACTERISTIC_HEART_RATE_RANGE minHeartrate: " + stepMin);
                int stepMax = ByteUtiles.byteArrayToIntLSOMSO(Arrays.copyOfRange(rawValue, 2, 4));
                MyLog.info("CHARACTERISTIC_HEART_RATE_RANGE maxHeartrate: " + stepMax);

                return;
            } else {
                MyLog.warn("CHARACTERISTIC_HEART_RATE_RANGE Data not in spec -> length: " + rawValue.length);
            }
        }

        if (characteristic.getUuid().equals(CHARACTERISTIC_FITNESS_MACHINE_FEATURES)) {
            if (rawValue == null) {
                callback_onError(Connector_Error.BluetoothGatt_Service_Not_Found);
                return;
            }

            // Any length other than 8 skips all capability bits. Heart rate is then assumed
            // present on the machine, so SportData uses mHeartRate and not the strap value.
            if (rawValue.length != 8) {
                MyLog.warn("CHARACTERISTIC_FITNESS_MACHINE_FEATURES: Not Standard (8 Bytes) length: " + rawValue.length);
                withDataResponse = false;

                Heart_Rate_Measurement_Supported = true;

                return;
            }

            withDataResponse = true;

            // Bytes 0 to 2 carry machine features and bytes 4 to 6 carry target setting features;
            // bytes 3 and 7 are not read. The target flags decide whether setLevel, setIncline and
            // decodeTreadmillData queue speed and incline writes.
            Average_Speed_Supported = ByteUtiles.isSet(rawValue[0], 0);
            if (Average_Speed_Supported)
                MyLog.info("CHARACTERISTIC_FITNESS_MACHINE_FEATURES: Average_Speed_Supported");
            Cadence_Supported = ByteUtiles.isSet(rawValue[0], 1);
            if (Cadence_Supported)
                MyLog.info("CHARACTERISTIC_FITNESS_MACHINE_FEATURES: Cadence_Supported");
            Total_Distance_Supported = ByteUtiles.isSet(rawValue[0], 2);
            if (Total_Distance_Supported)
                MyLog.info("CHARACTERISTIC_FITNESS_MACHINE_FEATURES: Total_Distance_Supported");
            Inclination_Supported = ByteUtiles.isSet(rawValue[0], 3);
            if (Inclination_Supported)
                MyLog.info("CHARACTERISTIC_FITNESS_MACHINE_FEATURES: Inclination_Supported");
            Elevation_Gain_Supported = ByteUtiles.isSet(rawValue[0], 4);
            if (Elevation_Gain_Supported)
                MyLog.info("CHARACTERISTIC_FITNESS_MACHINE_FEATURES: Elevation_Gain_Supported");
            Pace_Supported = ByteUtiles.isSet(rawValue[0], 5);
            if (Pace_Supported)
                MyLog.info("CHARACTERISTIC_FITNESS_MACHINE_FEATURES: Pace_Supported");
            Step_Count_Supported = ByteUtiles.isSet(rawValue[0], 6);
            if (Step_Count_Supported)
                MyLog.info("CHARACTERISTIC_FITNESS_MACHINE_FEATURES: Step_Count_Supported");
            Resistance_Level_Supported = ByteUtiles.isSet(rawValue[0], 7);
            if (Resistance_Level_Supported)
                MyLog.info("CHARACTERISTIC_FITNESS_MACHINE_FEATURES: Resistance_Level_Supported");

            Stride_Count_Supported = ByteUtiles.isSet(rawValue[1], 0);
            if (Stride_Count_Supported)
                MyLog.info("CHARACTERISTIC_FITNESS_MACHINE_FEATURES: Stride_Count_Supported");
            // Switches calories in decodeTreadmillData from integration to the device total.
            Expended_Energy_Supported = ByteUtiles.isSet(rawValue[1], 1);
            if (Expended_Energy_Supported)
                MyLog.info("CHARACTERISTIC_FITNESS_MACHINE_FEATURES: Expended_Energy_Supported");
            Heart_Rate_Measurement_Supported = ByteUtiles.isSet(rawValue[1], 2);
            if (Heart_Rate_Measurement_Supported)
                MyLog.info("CHARACTERISTIC_FITNESS_MACHINE_FEATURES: Heart_Rate_Measurement_Supported");
            Metabolic_Equivalent_Supported = ByteUtiles.isSet(rawValue[1], 3);
            if (Metabolic_Equivalent_Supported)
                MyLog.info("CHARACTERISTIC_FITNESS_MACHINE_FEATURES: Metabolic_Equivalent_Supported");
            // Switches the displayed time to the device elapsed time.
            Elapsed_Time_Supported = ByteUtiles.isSet(rawValue[1], 4);
            if (Elapsed_Time_Supported)
                MyLog.info("CHARACTERISTIC_FITNESS_MACHINE_FEATURES: Elapsed_Time_Supported");
            Remaining_Time_Supported = ByteUtiles.isSet(rawValue[1], 5);
            if (Remaining_Time_Supported)
                MyLog.info("CHARACTERISTIC_FITNESS_MACHINE_FEATURES: Remaining_Time_Supported");
            Power_Measurement_Supported = ByteUtiles.isSet(rawValue[1], 6);
            if (Power_Measurement_Supported)
                MyLog.info("CHARACTERISTIC_FITNESS_MACHINE_FEATURES: Power_Measurement_Supported");
            Force_on_Belt_and_Power_Output_Supported = ByteUtiles.isSet(rawValue[1], 7);
            if (Force_on_Belt_and_Power_Output_Supported)
                MyLog.info("CHARACTERISTIC_FITNESS_MACHINE_FEATURES: Force_on_Belt_and_Power_Output_Supported");

            User_Data_Retention_Supported = ByteUtiles.isSet(rawValue[2], 0);
            if (User_Data_Retention_Supported)
                MyLog.info("CHARACTERISTIC_FITNESS_MACHINE_FEATURES: User_Data_Retention_Supported");

            // Can also be forced true by the database override in the Request Control echo.
            Speed_Target_Setting_Supported = ByteUtiles.isSet(rawValue[4], 0);
            if (Speed_Target_Setting_Supported)
                MyLog.info("CHARACTERISTIC_FITNESS_MACHINE_FEATURES: Speed_Target_Setting_Supported");
            Inclination_Target_Setting_Supported = ByteUtiles.isSet(rawValue[4], 1);
            if (Inclination_Target_Setting_Supported)
                MyLog.info("CHARACTERISTIC_FITNESS_MACHINE_FEATURES: Inclination_Target_Setting_Supported");
            Resistance_Target_Setting_Supported = ByteUtiles.isSet(rawValue[4], 2);
            if (Resistance_Target_Setting_Supported)
                MyLog.info("CHARACTERISTIC_FITNESS_MACHINE_FEATURES: Resistance_Target_Setting_Supported");
            Power_Target_Setting_Supported = ByteUtiles.isSet(rawValue[4], 3);
            if (Power_Target_Setting_Supported)
                MyLog.info("CHARACTERISTIC_FITNESS_MACHINE_FEATURES: Power_Target_Setting_Supported");

            Heart_Rate_Target_Setting_Supported = ByteUtiles.isSet(rawValue[4], 4);
            if (Heart_Rate_Target_Setting_Supported)
                MyLog.info("CHARACTERISTIC_FITNESS_MACHINE_FEATURES: Heart_Rate_Target_Setting_Supported");

            Targeted_Expended_Energy_Configuration_Supported = ByteUtiles.isSet(rawValue[4], 5);
            if (Targeted_Expended_Energy_Configuration_Supported)
                MyLog.info("CHARACTERISTIC_FITNESS_MACHINE_FEATURES: Targeted_Expended_Energy_Configuration_Supported");
            Targeted_Step_Number_Configuration_Supported = ByteUtiles.isSet(rawValue[4], 6);
            if (Targeted_Step_Number_Configuration_Supported)
                MyLog.info("CHARACTERISTIC_FITNESS_MACHINE_FEATURES: Targeted_Step_Number_Configuration_Supported");
            Targeted_Stride_Number_Configuration_Supported = ByteUtiles.isSet(rawValue[4], 7);
            if (Targeted_Stride_Number_Configuration_Supported)
                MyLog.info("CHARACTERISTIC_FITNESS_MACHINE_FEATURES: Targeted_Stride_Number_Configuration_Supported");

            Targeted_Distance_Configuration_Supported = ByteUtiles.isSet(rawValue[5], 0);
            if (Targeted_Distance_Configuration_Supported)
                MyLog.info("CHARACTERISTIC_FITNESS_MACHINE_FEATURES: Targeted_Distance_Configuration_Supported");
            Targeted_Training_Time_Configuration_Supported = ByteUtiles.isSet(rawValue[5], 1);
            if (Targeted_Training_Time_Configuration_Supported)
                MyLog.info("CHARACTERISTIC_FITNESS_MACHINE_FEATURES: Targeted_Training_Time_Configuration_Supported");

            Targeted_Time_in_Two_Heart_Rate_Zones_Configuration_Supported = ByteUtiles.isSet(rawValue[5], 2);
            if (Targeted_Time_in_Two_Heart_Rate_Zones_Configuration_Supported)
                MyLog.info("CHARACTERISTIC_FITNESS_MACHINE_FEATURES: Targeted_Time_in_Two_Heart_Rate_Zones_Configuration_Supported");
            Targeted_Time_in_Three_Heart_Rate_Zones_Configuration_Supported = ByteUtiles.isSet(rawValue[5], 3);
            if (Targeted_Time_in_Three_Heart_Rate_Zones_Configuration_Supported)
                MyLog.info("CHARACTERISTIC_FITNESS_MACHINE_FEATURES: Targeted_Time_in_Three_Heart_Rate_Zones_Configuration_Supported");
            Targeted_Time_in_Five_Heart_Rate_Zones_Configuration_Supported = ByteUtiles.isSet(rawValue[5], 4);
            if (Targeted_Time_in_Five_Heart_Rate_Zones_Configuration_Supported)
                MyLog.info("CHARACTERISTIC_FITNESS_MACHINE_FEATURES: Targeted_Time_in_Five_Heart_Rate_Zones_Configuration_Supported");
            Indoor_Bike_Simulation_Parameters_Supported = ByteUtiles.isSet(rawValue[5], 5);
            if (Indoor_Bike_Simulation_Parameters_Supported)
                MyLog.info("CHARACTERISTIC_FITNESS_MACHINE_FEATURES: Indoor_Bike_Simulation_Parameters_Supported");
            Wheel_Circumference_Configuration_Supported = ByteUtiles.isSet(rawValue[5], 6);
            if (Wheel_Circumference_Configuration_Supported)
                MyLog.info("CHARACTERISTIC_FITNESS_MACHINE_FEATURES: Wheel_Circumference_Configuration_Supported");
            Spin_Down_Control_Supported = ByteUtiles.isSet(rawValue[5], 7);
            if (Spin_Down_Control_Supported)
                MyLog.info("CHARACTERISTIC_FITNESS_MACHINE_FEATURES: Spin_Down_Control_Supported");

            Targeted_Cadence_Configuration_Supported = ByteUtiles.isSet(rawValue[6], 0);
            if (Targeted_Cadence_Configuration_Supported)
                MyLog.info("CHARACTERISTIC_FITNESS_MACHINE_FEATURES: Targeted_Cadence_Configuration_Supported");
        }

        // Battery level read once through the queue, or later by notification.
        if (characteristic.getUuid().equals(BATTERY_LEVEL_UUID))
            decodeBatteryLevel(characteristic.getValue());
    }

    /**
     * Called from onCharacteristicWrite with the value just written, so it decodes the app's own
     * command and updates local state as if it took effect. A value starting with 0x80 is read as
     * a response: opcode in byte 1, parameters from byte 2. Example: 02 F4 01 is op 2 and gives
     * fDesiredSpeed = (0xF4 + 0x01 × 256) / 100 = 5.00.
     */
    private void decodeControlPoint(final byte[] bArr) {
        if (bArr == null) {
            MyLog.error("No bytes");
            return;
        }

        MyLog.info("data: " + ByteUtiles.byteArraytoHexString(bArr));

        int responseOp = bArr[0];
        byte[] data = bArr;

        // bArr[0] is a signed byte, so the literal needs the (byte) cast to compare equal.
        if (bArr[0] == (byte) 0x80) {

            MyLog.info("From onCharacteristicChanged");

            responseOp = bArr[1];
            // Longer responses keep the bytes from index 2. Shorter ones keep only the opcode
            // byte, so data[0] stays the opcode in both layouts.
            if (bArr.length > 3) {
                data = Arrays.copyOfRange(bArr, 2, bArr.length);
                MyLog.info("newdata: " + ByteUtiles.byteArraytoHexString(data));
            } else {
                data = new byte[1];
                data[0] = bArr[1];
            }

        }

        switch (responseOp) {
            case 0x00:
                MyLog.info("Request Control");
                // Only the first Request Control echo of a connection builds settings. Later ones,
                // e.g. after Control Permission Lost, skip this block because
                // freigabeTreadmillData is already true.
                if (!freigabeTreadmillData) {

                    if (connector_base_helper != null)
                        if (connector_base_helper.getHometrainer() != null) {
                            // Stored Hometrainer values replace the device ranges and force the
                            // matching target flag on, so speed or incline writes are queued even
                            // for machines that did not announce them.
                            if (connector_base_helper.getHometrainer().isUseDatabaseLevel()) {
                                MyLog.info("Override Level with Database");

                                minLevel = connector_base_helper.getHometrainer().getMinLevel();
                                maxLevel = connector_base_helper.getHometrainer().getMaxLevel();
                                stepLevel = connector_base_helper.getHometrainer().getStepLevel();
                                dividerLevel = connector_base_helper.getHometrainer().getDividerLevel();
                                Speed_Target_Setting_Supported = true;
                            }

                            if (connector_base_helper.getHometrainer().isUseDatabaseIncline()) {
                                MyLog.info("Override Incline with Database");

                                minIncline = connector_base_helper.getHometrainer().getMinIncline();
                                maxIncline = connector_base_helper.getHometrainer().getMaxIncline();
                                stepIncline = connector_base_helper.getHometrainer().getStepIncline();
                                Inclination_Target_Setting_Supported = true;
                            }
                        }

                    // The zero guards run after the overrides so they also catch zero steps from
                    // the stored settings. The mph check in decodeTreadmillData uses stepLevel.
                    if (stepLevel == 0) {
                        MyLog.warn("Sicherheitsfunktion: stepLevel == 0.0f");
                        stepLevel = 1f;
                    }

                    if (stepIncline == 0) {
                        MyLog.warn("Sicherheitsfunktion: stepIncline == 0.0f");
                        stepIncline = 1f;
                    }


                    MyLog.info("minLevel: " + minLevel);
                    MyLog.info("maxLevel: " + maxLevel);
                    MyLog.info("stepLevel: " + stepLevel);
                    MyLog.info("minIncline: " + minIncline);
                    MyLog.info("maxIncline: " + maxIncline);
                    MyLog.info("stepIncline: " + stepIncline);
                    MyLog.info("diameterInMM: " + diameterInMM);
                    MyLog.info("hrcSupported: " + hrcSupported);
                    MyLog.info("Heart_Rate_Measurement_Supported: " + Heart_Rate_Measurement_Supported);
                    // The heart rate flag is 1 if either a strap or the machine reports heart
                    // rate. The listener gets these limits through callback_onConnected.
                    this.deviceSettings = new DeviceSettings(this.mBluetooth_Connected_DeviceName,
                            this.mBluetooth_Connected_DeviceAddress,
                            minLevel,
                            maxLevel,
                            minIncline,
                            maxIncline,
                            0,
                            (hrcSupported || Heart_Rate_Measurement_Supported) ? (byte) 0x01 : (byte) 0x00,
                            (byte) 0x01, (byte) 0x01);

                    this.deviceSettings.setStepLevel(stepLevel);
                    this.deviceSettings.setStepIncline(stepIncline);

                    // Marks the start of control for this connection. decodeTreadmillData waits
                    // for this before detecting a start, and the unit check runs again.
                    afterRequestControl = true;
                    freigabeSpeedControl = false;
                    checkSpeedType = true;

                    MyLog.info("DeviceSettings: " + deviceSettings.toString());
                    callback_onMessage(context.getString(R.string.message_alle_geraetedaten_erhalten));
                    callback_onConnected(this.deviceSettings);
                }
                freigabeTreadmillData = true;
                break;
            case 0x01:

                // Reset echo: the workout is stopped locally and speed and incline return to their
                // initial values, including the saved copies for resume.
                playMode = 0;
                afterRequestControl = true;
                saveLevel = level = initLevel;
                saveIncline = incline = initIncline;

                    MyLog.info("Reset");


                break;
            case 0x02:
                // A payload shorter than 2 bytes falls back to level / 100 and returns before the
                // second log line. Example: 02 20 03 gives (0x20 + 0x03 × 256) / 100 = 8.00.
                MyLog.info("Set Speed");
                if (data.length < 2) {
                    MyLog.info("No Data");

                    fDesiredSpeed = level / 100;

                    MyLog.info("No Data! Set to Vorgabe " + String.format(Locale.getDefault(), "speed=%.2f", fDesiredSpeed)+" (mph:"+mphErkannt+")");
                    return;
                } else
                   fDesiredSpeed = ((data[1] & 0xff) + ((data[2] & 0xff)<<8)) / 100f;

                MyLog.info(String.format(Locale.getDefault(),"Vorgabe speed=%.2f", level) +" -> Gesendet " + String.format(Locale.getDefault(), "speed=%.2f ", fDesiredSpeed)+" (mph:"+mphErkannt+")");

                break;
            case 0x03: {
                MyLog.info("Set Incline");

                // Grade is in tenths, e.g. 03 19 00 gives 25, i.e. 2.5. It replaces incline only
                // while Treadmill Data carry no inclination of their own.
                if (data.length < 2) {
                    MyLog.info("No Data");
                    return;
                }

                int raw = (data[1] & 0xff)+ ((data[2] & 0xff)<<8);
                double grade = raw / 10.0;
                if (!supportIncline)
                    incline = Utils.floatRound((float)grade,2);
                MyLog.info("Desired Incline: " + grade + " use this: "+supportIncline);
                MyLog.info(String.format(Locale.getDefault(),"grade=%.2f", grade));
            }
                break;
            case 0x04:
                // Resistance, power, HR, energy and steps echoes are logged only and change no
                // state.
                MyLog.info("Set Resistance Level");
                if (data.length < 2) {
                    MyLog.info("No Data");
                    return;
                }
                MyLog.info("Desired Level: " + (data[1] & 0xff));
                break;
            case 0x05:
                MyLog.info("Set Power");
                if (data.length < 2) {
                    MyLog.info("No Data");
                    return;
                }
                MyLog.info("Desired Power: " + ((data[1] & 0xff)+ ((data[2] & 0xff)<<8)));
                break;
            case 0x06:
                MyLog.info("Set HRC");
                if (data.length < 2) {
                    MyLog.info("No Data");
                    return;
                }
                MyLog.info("Desired HR: " + (data[1] & 0xff));
                break;
            // Start echo moves to 3 so the next running packet can release speed control.
            case 0x07:
                playMode = 3;
                MyLog.info("Start/Resume");
                break;
            // Parameter 1 means stop (playMode 0). Any other value means pause: playMode 2, with
            // level and incline saved for setStartSport.
            case 0x08:
                MyLog.info("Stop/Pause");
                if (data.length < 2) {
                    MyLog.info("No Data");
                    return;
                }

                if (data[1] == 1) {
                    playMode = 0;
                    MyLog.info("Stop");
                } else {
                    playMode = 2;
                    saveLevel = level;
                    saveIncline = incline;

                    MyLog.info("Pause");
                }
                break;
            case 0x09:
                MyLog.info("Set Expended Power");
                if (data.length < 2) {
                    MyLog.info("No Data");
                    return;
                }
                MyLog.info("Desired Expended Power: " + ((data[1] & 0xff)+ ((data[2] & 0xff)<<8)));

                break;
            case 0x0A:
                MyLog.info("Set Steps");
                if (data.length < 2) {
                    MyLog.info("No Data");
                    return;
                }
                MyLog.info("Desired Steps: " + ((data[1] & 0xff)+ ((data[2] & 0xff)<<8)));
                break;

            // Simulation parameters: wind speed in 0.001 m/s and grade in 0.01 %. For example, 11
            // 00 00 F4 01 00 00 gives wind 0 and grade 5.0. The values are logged only.
            case 0x11: {

                MyLog.info("Bike Simulation");

                if (data.length < 2) {
                    MyLog.info("No Data");
                    return;
                }
                int raw;
                float windSpeed, grade;
                raw = ByteUtiles.byteArrayToIntLSOMSO(Arrays.copyOfRange(data,1,3));
                windSpeed = (float)raw / 1000.0f;
                raw = ByteUtiles.byteArrayToIntLSOMSO(Arrays.copyOfRange(data,3,5));
                grade = raw / 100.0f;
                MyLog.info("Bike Simulation - wind_speed: "+windSpeed+"mps Grade: " + grade+"% level:"+(int)grade*10 + " crr: "
                        + ByteUtiles.byteArrayToIntLSOMSO(Arrays.copyOfRange(data,5,6))/1000.0f
                        + " cw: " + ByteUtiles.byteArrayToIntLSOMSO(Arrays.copyOfRange(data,6,7))/100.0f +"kg/m");
            }
            break;

            default:
                MyLog.info("Unbekanntes Kommando: " + ByteUtiles.byteArraytoHexString(data));
                break;
        }

    }

    /**
     * Handles indications from the control point, which the machine sends as results of commands.
     * 0x80 frames carry opcode and result code. Any other frame is read as its own opcode with
     * result Success. The only result that changes state is Control Not Permitted.
     */
    private void decodeControlPoint_iOniO(byte[] bArr) {
        if (bArr == null) {
            MyLog.error("No bytes");
            return;
        }
        // Shorter frames cannot hold opcode and result, so they are dropped.
        if (bArr.length < 3) {
            MyLog.error("Less bytes (<3)");
            return;
        }

        MyLog.info("data: " + ByteUtiles.byteArraytoHexString(bArr));

        int responseOp;
        byte resultCode;

        if (bArr[0] == (byte) 0x80) {

            responseOp = bArr[1];
            resultCode = bArr[2];

            // The trimmed array is used only by the default log line.
            if (bArr.length > 3) {
                bArr = Arrays.copyOfRange(bArr, 2, bArr.length);
                MyLog.info("newdata: " + ByteUtiles.byteArraytoHexString(bArr));
            }
        } else {
            responseOp = bArr[0];
            resultCode = 0x01;
        }

        String result="";
        switch (resultCode) {
            case 0x01:
                result = "Success";
                break;
            case 0x02:
                result = "Op Code not supported";
                break;
            case 0x03:
                result = "Invalid Parameter";
                break;
            case 0x04:
                result = "Operation Failed";
                break;
            case 0x05:
                result = "Control Not Permitted";
                // Inserted at the head, not appended, so control is requested before any queued
                // command is tried again.
                requestList.add(0,requestControl());
                result +=" -> Add requestControl";
                break;
            default:
                result = "Reserved for Future Use";
                break;
        }

        switch (responseOp) {
            case 0x00:
                MyLog.info("Request Control "+result);
                break;
            case 0x01:
                MyLog.info("Reset "+result);
                break;
            case 0x02:
                MyLog.info("Set Speed "+result);
                break;
            case 0x03:
                MyLog.info("Set Incline "+result);
                break;
            case 0x04:
                MyLog.info("Set Resistance Level "+result);
                break;
            case 0x05:
                MyLog.info("Set Power "+result);
                break;
            case 0x06:
                MyLog.info("Set HRC "+result);
                break;
            case 0x07:
                MyLog.info("Start/Resume "+result);
                break;
            case 0x08:
                MyLog.info("Stop/Pause "+result);
                break;
            case 0x09:
                MyLog.info("Set Expended Power "+result);
                break;
            case 0x0A:
                MyLog.info("Set Steps "+result);
                break;
            case 0x11:
                MyLog.info("Bike Simulation "+result);
                break;

            default:
                MyLog.info("Unbekanntes Kommando: " + ByteUtiles.byteArraytoHexString(bArr)+" "+result);
                break;
        }

    }

    /**
     * Training status indication; byte 0 holds flags and byte 1 the status. The status is logged
     * only.
     */
    private void decodeTrainingStatus(final byte[] bArr) {
        if (bArr == null) {
            MyLog.error("No bytes");
            return;
        }
        if (bArr.length < 1) {
            MyLog.error("Less bytes (<3)");
            return;
        }

        MyLog.info("data: " + ByteUtiles.byteArraytoHexString(bArr));

        String result="";
        switch (bArr[1]) {
            case 0x00:
                result = "Other";
                break;
            case 0x01:
                result = "Idle";
                break;
            case 0x02:
                result = "Warming Up";
                break;
            case 0x03:
                result = "Low Intensity Interval";
                break;
            case 0x04:
                result = "High Intensity Interval";
                break;
            case 0x05:
                result = "Recovery Interval";
                break;
            case 0x06:
                result = "Isometric";
                break;
            case 0x07:
                result = "Heart Rate Control";
                break;
            case 0x08:
                result = "Fitness Test";
                break;
            case 0x09:
                result = "Speed Outside of Control Region - Low";
                break;
            case 0x0A:
                result = "Speed Outside of Control Region - High";
                break;
            case 0x0B:
                result = "Cool Down";
                break;
            case 0x0C:
                result = "Watt Control";
                break;
            case 0x0D:
                result = "Manual Mode (Quick Start)";
                break;
            case 0x0E:
                result = "Pre-Workout";
                break;
            case 0x0F:
                result = "Post-Workout";
                break;
            default:
                result = "Reserved for Future Use: "+ ByteUtiles.byteArraytoHexString(bArr);

                break;
        }


        MyLog.info(result);

    }

    /**
     * Machine status notification. Only three codes change state. Control Permission Lost queues
     * one Request Control. A safety-key stop flags saftyKey when playMode is already 0. A start on
     * the machine switches to playMode 3 and keeps timing consistent.
     */
    private void decodeFitnessMachineStatus(final byte[] bArr) {
        if (bArr == null) {
            MyLog.error("No bytes");
            return;
        }

        MyLog.info("data: " + ByteUtiles.byteArraytoHexString(bArr));

        String result = "";
        switch (bArr[0]) {
            // contains() keeps repeated status notifications from stacking several control
            // requests.
            case (byte) 0xFF:
                MyLog.info("Control Permission Lost");
                if (!contains(requestList, requestControl())) {
                    MyLog.info("Add requestControl");
                    requestList.add(requestControl());
                }
                return;
            case 0x00:
                result = "Reserved for Future Use";
                break;
            case 0x01:
                result = "Reset";
                break;
            case 0x02:
                result = "Fitness Machine Stopped or Paused by the User";
                break;
            case 0x03:
                MyLog.info("Fitness Machine Stopped by Safety Key");

                // saftyKey is only set when the app already considers the workout stopped.
                if (playMode == 0) {
                    MyLog.info("Execute");
                    playMode = 0;
                    saftyKey = true;
                }

                return;
            case 0x04:
                MyLog.info("Fitness Machine Started or Resumed by the User");
                // Ignored while already under app control. From stop, the running time restarts at
                // zero. From pause, the completed time is kept and a new stretch starts. In 3, the
                // stretch already started is kept.
                if (playMode != 1) {
                    MyLog.info("Exeucte Start on Device");
                    if (playMode == 0)
                        pausendauerInMilliSek = 0;
                    if (playMode != 3)
                        startTimestamp = System.currentTimeMillis();
                    playMode = 3;
                }

                return;
            case 0x05:
                result = "Target Speed Changed";
                break;
            case 0x06:
                result = "Target Incline Changed";
                break;
            case 0x07:
                result = "Target Resistance Level Changed";
                break;
            case 0x08:
                result = "Target Power Changed";
                break;
            case 0x09:
                result = "Target Heart Rate Changed";
                break;
            case 0x0A:
                result = "Targeted Expended Energy Changed";
                break;
            case 0x0B:
                result = "Targeted Number of Steps Changed";
                break;
            case 0x0C:
                result = "Targeted Number of Strides Changed";
                break;
            case 0x0D:
                result = "Targeted Distance Changed";
                break;
            case 0x0E:
                result = "Targeted Training Time Changed";
                break;
            case 0x0F:
                result = "Targeted Time in Two Heart Rate Zones Changed";
                break;
            case 0x10:
                result = "Targeted Time in Three Heart Rate Zones Changed";
                break;
            case 0x11:
                result = "Targeted Time in Five Heart Rate Zones Changed";
                break;
            // Same layout as the Indoor Bike Simulation command, read from offset 1; the values
            // are only logged.
            case 0x12: {

                result = "Indoor Bike Simulation Parameters Changed";
                int raw;
                float windSpeed, grade;
                raw = ByteUtiles.byteArrayToIntLSOMSO(Arrays.copyOfRange(bArr,1,3));
                windSpeed = (float)raw / 1000.0f;
                raw = ByteUtiles.byteArrayToIntLSOMSO(Arrays.copyOfRange(bArr,3,5));
                grade = raw / 100.0f;

                result += " - wind_speed: "+windSpeed+"mps Grade: " + grade+"% level:"+(int)grade*10 + " crr: "
                        + ByteUtiles.byteArrayToIntLSOMSO(Arrays.copyOfRange(bArr,5,6))/1000.0f
                        + " cw: " + ByteUtiles.byteArrayToIntLSOMSO(Arrays.copyOfRange(bArr,6,7))/100.0f +"kg/m";
            }
            break;
            case 0x13:
                result = "Wheel Circumference Changed";
                break;
            case 0x14:
                result = "Spin Down Status";
                break;
            case 0x15:
                result = "Targeted Cadence Changed";
                break;

            default:
                result = "Unbekanntes Antwort: " + ByteUtiles.byteArraytoHexString(bArr);
                break;
        }

        MyLog.info(result);

    }

    /**
     * Heart rate from a separate strap. Bit 0 of the flags selects an 8-bit value at byte 1 or a
     * 16-bit value at bytes 1 and 2. For example, 00 48 gives 72 and 01 48 00 also gives 72. The
     * result is used by decodeTreadmillData when the machine has no heart rate.
     */
    private void decodeHeartrateMeasurement(final byte[] bArr) {
        if (bArr == null) {
            MyLog.error("No bytes");
            return;
        }

        MyLog.info("data: " + ByteUtiles.byteArraytoHexString(bArr));

        hrcSupported = true;

        // An even flags byte has bit 0 clear, i.e. the 8-bit format.
        if ((bArr[0] & 0xff) % 2 == 0) {
            hrc = (bArr[1] & 0xff);
            MyLog.info("Hr:" + hrc + " hrcSupported: " + hrcSupported);
        } else {
            int HrLo = (bArr[1] & 0xff);
            int HrHi = (bArr[2] & 0xff)* 256;
            hrc = HrLo + HrHi;
            MyLog.info("HrLo:" + HrLo + " - HrHi:" + HrHi + " - Hr:" + hrc + " hrcSupported: " + hrcSupported);
        }
    }

    /**
     * Posts the level on the default EventBus rather than through the listener. The posted value
     * is one more than the byte, e.g. 0x50 = 80 posts 81.
     */
    private void decodeBatteryLevel(final byte[] bArr) {
        if (bArr == null) {
            MyLog.error("No bytes");
            return;
        }

        MyLog.info("data: " + ByteUtiles.byteArraytoHexString(bArr));
        int battery = ((int) bArr[0] & 0xff);
        MyLog.info("Battery: " + battery);

        EventBus.getDefault().post(new EventBus_Event(EventBus_Constants.Event.MSG_BATTERY_HOMETRAINER, battery+1));
    }

    /**
     * Compares payload bytes only, not the characteristic. For example, levelWorkout(5.0) twice
     * yields 02 F4 01 twice and is queued once, while 5.1 differs and is queued. Building the
     * probe request has side effects of its own, such as levelWorkout assigning level.
     */
    private boolean contains(List<BluetoothDataModel> requestList, BluetoothDataModel request) {
        if (requestList == null) return false;

        if (requestList.size() == 0)
            return false;

        synchronized (requestList) {
            for (int i = 0; i < requestList.size(); i++) {
                if (Arrays.equals(requestList.get(i).getData(), request.getData())) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Starts a control point write with response, so onCharacteristicWrite follows and marks the
     * queue head answered. A true result only means the write was started. Missing GATT,
     * permission or characteristic report an error through callback_onError, which disconnects
     * except for the permission case.
     */
    private boolean command_send_to_BT_Device(BluetoothGattCharacteristic characteristic, byte[] value) {
        if (mBluetoothGatt == null) {
            MyLog.error("mBluetoothGatt null");
            callback_onError(Connector_Error.BluetoothAdapter_Null);
            return false;
        } else if (Utils.checkAndroid12BluetoothPermission(context)){
            MyLog.error("No Bluetooth permission");
            callback_onError(Connector_Error.Bluetooth_No_Permission);
            return false;
        }

        boolean ok;

        if (characteristic == null) {
            MyLog.error("Charateristic not found! ");
            callback_onError(Connector_Error.BluetoothGatt_Tx_Charateristic_Not_Found);
            return false;
        }

        MyLog.info("Send to "+Uuids.getGATTCharacteristicName(characteristic)+" - "+ByteUtiles.byteArraytoHexString(value));

        characteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
        characteristic.setValue(value);
        ok = mBluetoothGatt.writeCharacteristic(characteristic);

        if (!ok)
            MyLog.debug("Tx charateristic writeCharacteristic TX error");

        return ok;
    }

    /**
     * Starts a GATT read whose result arrives in onCharacteristicRead and then decodeRead. Unlike
     * a failed write, a missing GATT or characteristic here returns false without raising an
     * error.
     */
    private boolean command_read_to_BT_Device(BluetoothGattCharacteristic characteristic) {
        if (mBluetoothGatt == null) {
            MyLog.error("mBluetoothGatt null");
            return false;
        } else if (Utils.checkAndroid12BluetoothPermission(context)){
            MyLog.error("No Bluetooth permission");
            callback_onError(Connector_Error.Bluetooth_No_Permission);
            return false;
        }

        boolean ok;

        if (characteristic == null) {
            MyLog.error("Charateristic not found!");
            return false;
        }

        MyLog.info("Read from BT: "+Uuids.getGATTCharacteristicName(characteristic));

        ok = mBluetoothGatt.readCharacteristic(characteristic);

        if (!ok)
            MyLog.debug("charateristic notifyCharacteristic error");

        return ok;
    }


    @Override
    protected void btGattCallback_onReadRemoteRssi(BluetoothGatt gatt, int rssi, int status) {
        // RSSI is forwarded only on success, so a failed reading leaves the last value shown.
        if (status == BluetoothGatt.GATT_SUCCESS) {
            callback_onRSSI(rssi);
        }
    }

    /**
     * Routes notifications and indications by UUID. The checks are independent ifs, so a
     * characteristic matching none is only logged. Control point indications go to
     * decodeControlPoint_iOniO, while write echoes go to decodeControlPoint.
     */
    @Override
    protected void btGattCallback_onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
        MyLog.info(Uuids.GATTCharacteristicLogString(gatt,characteristic,-1));

        if (characteristic.getUuid().toString().equalsIgnoreCase(CHARACTERISTIC_TREADMILL_DATA.toString())) {
            decodeTreadmillData(characteristic.getValue());
        }

        if (characteristic.getUuid().toString().equalsIgnoreCase(CHARACTERISTIC_TRAINING_STATUS.toString())) {
            decodeTrainingStatus(characteristic.getValue());
        }

        if (characteristic.getUuid().toString().equalsIgnoreCase(CHARACTERISTIC_CONTROL_POINT.toString())) {
            decodeControlPoint_iOniO(characteristic.getValue());
        }

        if (characteristic.getUuid().toString().equalsIgnoreCase(CHARACTERISTIC_FITNESS_MACHINE_STATUS.toString())) {
            decodeFitnessMachineStatus(characteristic.getValue());
        }

        if (characteristic.getUuid().toString().equalsIgnoreCase(HEART_RATE_MEASUREMENT_UUID.toString())) {
            decodeHeartrateMeasurement(characteristic.getValue());
        }

        if (characteristic.getUuid().equals(BATTERY_LEVEL_UUID))
            decodeBatteryLevel(characteristic.getValue());

    }

    /**
     * Any write callback marks the queue head answered if the head targets the control point, also
     * when status is not success. State is decoded only from successful writes.
     */
    @Override
    protected void btGattCallback_onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
        MyLog.info(Uuids.GATTCharacteristicLogString(gatt, characteristic, status));

        if (characteristic == null) {
            MyLog.error("No characteristic");
            return;
        }

        synchronized (requestList) {
            if (!requestList.isEmpty() && requestList.get(0).getSendCharacteristic() != null) {
                if (requestList.get(0).getSendCharacteristic().getUuid().equals(CHARACTERISTIC_CONTROL_POINT)) {
                    requestList.get(0).setAwnsered(true);

                    // The written value is kept on the request so the ticker can log it when
                    // removing the entry.
                    if (characteristic.getValue() != null)
                        requestList.get(0).setData(characteristic.getValue());
                }
            }
        }
        if (status == BluetoothGatt.GATT_SUCCESS) {
            decodeControlPoint(characteristic.getValue());

        }

    }

    @Override
    protected void btGattCallback_onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
        MyLog.info(Uuids.GATTCharacteristicLogString(gatt, characteristic, status));

        // Failed reads are not marked answered, so the ticker times the entry out and drops it.
        if (status == BluetoothGatt.GATT_SUCCESS) {
            decodeRead(characteristic);
        }
    }

    @Override
    protected void btGattCallback_onDescriptorRead(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
        MyLog.info(Uuids.GATTDescriptorLogString(gatt, descriptor, status));
    }

    /**
     * Advances the subscription chain: the head that was just written is removed and processNotify
     * starts the next one, or finishes setup when none remain. A failed write ends setup through
     * callback_onError, which disconnects.
     */
    @Override
    protected void btGattCallback_onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
        MyLog.info(Uuids.GATTDescriptorLogString(gatt, descriptor, status));

        if (status != BluetoothGatt.GATT_SUCCESS) {
            MyLog.error("Error beim DescriptorWrite " + descriptor.getUuid().toString());
            callback_onError(Connector_Error.BluetoothConnection_Failed);
            return;
        }

        notify_gattCharacteristics.remove(0);
        processNotify();
    }

    /**
     * On connect, service discovery starts. On disconnect with status 0x0085 (the 133 in the log)
     * and no scan of its own running, a new scan starts instead of tearing down. Any other
     * disconnect resets state to NONE.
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
            MyLog.info("Attempting to start service discovery:" + mBluetoothGatt.discoverServices());
        } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
            if (!internScanAktiv)
                if (status == 0x0085) {
                    MyLog.info("Error 133 From GATT -> Start Scan");

                    callback_onConnectionStateChange(StateDevice.SEARCHING);
                    this.command_SearchDevice();
                    return;
                }
            internScanAktiv = false;
            callback_onConnectionStateChange(StateDevice.NONE);
            // Both branches reach command_BT_Disconnected, because callback_onError calls it
            // before notifying. The active-workout branch additionally reports
            // BluetoothConnection_Lost to the listener.
            if (this.playMode != 0) {
                MyLog.info("Workout aktiv -> send Error");

                callback_onError(Connector_Error.BluetoothConnection_Lost);

            }
            else
                command_BT_Disconnected();

            MyLog.info("Disconnected from GATT server. Status=" + status);
        }
    }

    @Override
    protected void btGattCallback_onServicesDiscovered(BluetoothGatt gatt, int status) {

        // Setup continues only when the control point was found; otherwise it stops with an error,
        // which disconnects.
        if (status == BluetoothGatt.GATT_SUCCESS) {

            boolean found = findService(gatt.getServices());

            if (found) {
                MyLog.info("Finished - No Error");
                // Starts the one-at-a-time descriptor writes; command_BT_Connected follows when
                // they are done.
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
     * Collects, from the fitness machine, heart rate and battery services, the characteristics to
     * subscribe to and the readable ones to queue. The reads enter requestList before
     * command_BT_Connected adds the control requests. So feature and range values arrive before
     * the first Request Control echo builds DeviceSettings. A null list counts as found;
     * otherwise the result tells whether the Control Point was found.
     */
    private boolean findService(List<BluetoothGattService> mBluetoothGattServes_List) {

        if (mBluetoothGattServes_List == null)
            return true;

        MyLog.info(">>>>>>>>> Find BLE Service <<<<<<<<<<");
        // Cleared first so the result reflects this discovery only and not a previous connection.
        writeCharacteristic = null;

        for (BluetoothGattService service : mBluetoothGattServes_List) {
            MyLog.info(service.getUuid().toString());
            for (BluetoothGattCharacteristic characteristic : service.getCharacteristics()) {
                MyLog.info("Found Client Characteristic: " + characteristic.getUuid().toString() + " - Properties: " + characteristic.getProperties()+" Permission: "+characteristic.getPermissions());

                // A characteristic can have both properties; NotifyIndicateCharacteristic then
                // gets notify = true and notification wins.
                boolean notify = (characteristic.getProperties() & BluetoothGattCharacteristic.PROPERTY_NOTIFY) == BluetoothGattCharacteristic.PROPERTY_NOTIFY;
                boolean indicate = (characteristic.getProperties() & BluetoothGattCharacteristic.PROPERTY_INDICATE) == BluetoothGattCharacteristic.PROPERTY_INDICATE;


                // Every notify or indicate characteristic of the fitness machine service is
                // subscribed, in discovery order, including the control point and Treadmill Data.
                if (service.getUuid().toString().equalsIgnoreCase(SERVICE_FITNESS_MACHINE.toString())) {
                    if (notify || indicate) {
                        NotifyIndicateCharacteristic char_temp = new NotifyIndicateCharacteristic();
                        char_temp.bluetoothGattCharacteristic = characteristic;
                        char_temp.notify = notify;
                        notify_gattCharacteristics.add(char_temp);
                    }

                    if (characteristic.getUuid().toString().equalsIgnoreCase(CHARACTERISTIC_CONTROL_POINT.toString())) {
                        writeCharacteristic = characteristic;
                    }

                    // Readable feature, status and range characteristics are queued in discovery
                    // order. The ticker issues them before the control requests that
                    // command_BT_Connected appends.
                    if (characteristic.getUuid().toString().equalsIgnoreCase(CHARACTERISTIC_FITNESS_MACHINE_FEATURES.toString())) {
                        if ((characteristic.getProperties() & BluetoothGattCharacteristic.PROPERTY_READ) == BluetoothGattCharacteristic.PROPERTY_READ) {
                            requestList.add(new BluetoothDataModel(characteristic));
                        }
                    }

                    if (characteristic.getUuid().toString().equalsIgnoreCase(CHARACTERISTIC_TRAINING_STATUS.toString())) {
                        if ((characteristic.getProperties() & BluetoothGattCharacteristic.PROPERTY_READ) == BluetoothGattCharacteristic.PROPERTY_READ) {
                            requestList.add(new BluetoothDataModel(characteristic));
                        }

                    }

                    if (characteristic.getUuid().toString().equalsIgnoreCase(CHARACTERISTIC_SPEED_RANGE.toString())) {
                        if ((characteristic.getProperties() & BluetoothGattCharacteristic.PROPERTY_READ) == BluetoothGattCharacteristic.PROPERTY_READ) {
                            requestList.add(new BluetoothDataModel(characteristic));
                        }
                    }

                    if (characteristic.getUuid().toString().equalsIgnoreCase(CHARACTERISTIC_INCLINATION_RANGE.toString())) {
                        if ((characteristic.getProperties() & BluetoothGattCharacteristic.PROPERTY_READ) == BluetoothGattCharacteristic.PROPERTY_READ) {
                            requestList.add(new BluetoothDataModel(characteristic));
                        }
                    }

                    if (characteristic.getUuid().toString().equalsIgnoreCase(CHARACTERISTIC_RESISTANCE_LEVEL_RANGE.toString())) {
                        if ((characteristic.getProperties() & BluetoothGattCharacteristic.PROPERTY_READ) == BluetoothGattCharacteristic.PROPERTY_READ) {
                            requestList.add(new BluetoothDataModel(characteristic));
                        }
                    }

                    if (characteristic.getUuid().toString().equalsIgnoreCase(CHARACTERISTIC_POWER_RANGE.toString())) {
                        if ((characteristic.getProperties() & BluetoothGattCharacteristic.PROPERTY_READ) == BluetoothGattCharacteristic.PROPERTY_READ) {
                            requestList.add(new BluetoothDataModel(characteristic));
                        }
                    }

                    if (characteristic.getUuid().toString().equalsIgnoreCase(CHARACTERISTIC_HEART_RATE_RANGE.toString())) {
                        if ((characteristic.getProperties() & BluetoothGattCharacteristic.PROPERTY_READ) == BluetoothGattCharacteristic.PROPERTY_READ) {
                            requestList.add(new BluetoothDataModel(characteristic));
                        }
                    }
                }

                if (service.getUuid().toString().equalsIgnoreCase(HEART_RATE_SERVICE_UUID.toString())) {
                    if (characteristic.getUuid().toString().equalsIgnoreCase(HEART_RATE_MEASUREMENT_UUID.toString())) {
                        // A strap service alone is enough to set hrcSupported, before any
                        // measurement arrives.
                        this.hrcSupported = true;
                        if (notify || indicate) {
                            NotifyIndicateCharacteristic char_temp = new NotifyIndicateCharacteristic();
                            char_temp.bluetoothGattCharacteristic = characteristic;
                            char_temp.notify = notify;
                            notify_gattCharacteristics.add(char_temp);
                        }
                    }
                }

                // Battery level is both read once and subscribed when the characteristic allows
                // it.
                if (service.getUuid().toString().equalsIgnoreCase(BATTERY_SERVICE_UUID.toString()))
                    if (characteristic.getUuid().toString().equalsIgnoreCase(BATTERY_LEVEL_UUID.toString())) {
                        MyLog.info("batterySupported: true");
                        if ((characteristic.getProperties() & BluetoothGattCharacteristic.PROPERTY_READ) == BluetoothGattCharacteristic.PROPERTY_READ) {
                            requestList.add(new BluetoothDataModel(characteristic));
                        }
                        if (notify || indicate) {
                            NotifyIndicateCharacteristic char_temp = new NotifyIndicateCharacteristic();
                            char_temp.bluetoothGattCharacteristic = characteristic;
                            char_temp.notify = notify;
                            notify_gattCharacteristics.add(char_temp);
                        }
                    }
            }
        }

        return writeCharacteristic != null;
    }

    /**
     * Pending subscriptions. processNotify writes the descriptor of the head entry, and
     * onDescriptorWrite removes it.
     */
    ArrayList<NotifyIndicateCharacteristic> notify_gattCharacteristics = new ArrayList<>();

    /**
     * Enables one subscription per call, and the next call comes from onDescriptorWrite. Each
     * descriptor write therefore waits for the previous one's callback. An empty list means setup
     * is done and hands over to command_BT_Connected.
     */
    private void processNotify() {

        if (notify_gattCharacteristics.isEmpty()) {
            MyLog.info("---- Alle Notifys To Client aktiviert");
            command_BT_Connected();
            return;
        }

        MyLog.info("---- Neue Notify To Client ---");

        boolean ok, ok1;
        BluetoothGattDescriptor descriptor;
        String nameUserData;
        Uuids.GATTCharacteristic gattCharacteristic;


        if (Utils.checkAndroid12BluetoothPermission(context)){
            MyLog.error("No Bluetooth permission");
            callback_onError(Connector_Error.Bluetooth_No_Permission);
            return;
        }

        gattCharacteristic = Uuids.GATTCharacteristic.getCharacteristicForUUID(notify_gattCharacteristics.get(0).bluetoothGattCharacteristic.getUuid());
        nameUserData = (gattCharacteristic!=null) ? gattCharacteristic.getName(): "Unbekannt";
        ok1 = mBluetoothGatt.setCharacteristicNotification(notify_gattCharacteristics.get(0).bluetoothGattCharacteristic, true);
        MyLog.info("setNotification: "+nameUserData+"("+notify_gattCharacteristics.get(0).bluetoothGattCharacteristic.getUuid().toString().substring(4,8)+") => "+(ok1 ? "success" : "error"));

        // Blocks the calling thread for 200 ms between enabling the local notification and writing
        // the descriptor.
        SystemClock.sleep(200);
        descriptor = notify_gattCharacteristics.get(0).bluetoothGattCharacteristic.getDescriptor(CLIENT_CHARACTERISTIC_CONFIGURATION_UUID);

        // The descriptor value must match the property recorded in findService, or the machine
        // would not send the updates.
        if (notify_gattCharacteristics.get(0).notify) {
            MyLog.info("Notify");
            descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
        } else {
            MyLog.info("Indicate");
            descriptor.setValue(BluetoothGattDescriptor.ENABLE_INDICATION_VALUE);
        }

        ok = mBluetoothGatt.writeDescriptor(descriptor);
        MyLog.info("writeDescriptor => "+(!ok ? "error" : "success"));

    }

    /**
     * Marks the state CONNECTED before handing DeviceSettings to the listener, so the listener
     * sees the state change first.
     */
    @Override
    protected void callback_onConnected(DeviceSettings deviceDaten) {
        MyLog.info("");

        // update Intern Connection State
        callback_onConnectionStateChange(StateDevice.CONNECTED);

        if (callback == null) return;

        callback.onConnected(deviceDaten);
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
     * Every error except missing permission tears down the connection first. The exception keeps
     * command_BT_Close, which raises that error itself, from calling back into this method.
     */
    @Override
    protected void callback_onError(Connector_Error error) {
        MyLog.info(""+error.toString());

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
        if (callback == null) return;

        callback.onConnectionStateChange(state);
    }

    /**
     * Replaces the helper whose Hometrainer values are applied on the next Request Control echo
     * and the next Inclination Range read.
     */
    @Override
    public void setSettings(Connector_Base_Helper connector_base_helper){
        this.connector_base_helper = connector_base_helper;
    }

    @Override
    protected void callback_onRSSI(int rssi) {
        if (callback == null) return;

        callback.onRSSI(rssi);
    }


    /**
     * Starts a new running stretch. Coming from pause (2), the saved speed and incline are
     * restored into the local fields only; no target write is queued here. A Start/Resume command
     * is queued once.
     */
    @Override
    public void setStartSport() {
        MyLog.info("");

        startTimestamp = System.currentTimeMillis();
        if (playMode == 2) {
            level = saveLevel;
            incline = saveIncline;
        }
        playMode = 3;

        if (!contains(requestList, startWorkout())) {
            MyLog.info("Add startWorkout");
            requestList.add(startWorkout());
        }
    }

    /**
     * Adds the finished stretch to the running time. For example, a stretch started at 10000 and
     * paused at 70000 adds 60000 ms. A Pause command (08 02) is queued once.
     */
    @Override
    public void setPauseSport() {
        MyLog.info("");
        pausendauerInMilliSek = pausendauerInMilliSek + (System.currentTimeMillis() - startTimestamp);
        playMode = 2;

        if (!contains(requestList, pauseWorkout())) {
            MyLog.info("Add pauseWorkout");
            requestList.add(pauseWorkout());
        }
    }

    /**
     * Begins a weiterStart: the differing counters mark it active, and speed and incline are
     * saved. Stop (08 01), reset and control are queued, each only if absent. decodeTreadmillData
     * ends the sequence or queues the restart, and the timer ends it after 5000 ms otherwise.
     */
    @Override
    public void setWeiterStartSport(int weiterStartCounter) {

        MyLog.info("WeiterStart beginnt Counter: " + weiterStartCounter+" akt. Level: "+level);

        this.weiterStartCounterNeu = weiterStartCounter;
        saveLevel = level;
        saveIncline = incline;
        // Zeroing dCalories restarts the integrated calories; a machine total still overrides it
        // on the next packet.
        dDistance = 0.0;
        dCalories = 0.0;


        startTimeOutRestart();


        if (!contains(requestList, stopWorkout())) {
            MyLog.info("Add stopWorkout");
            requestList.add(stopWorkout());
        }

        if (!contains(requestList, requestReset())) {
            MyLog.info("Add requestReset");
            requestList.add(requestReset());
        }

        if (!contains(requestList, requestControl())) {
            MyLog.info("Add requestControl");
            requestList.add(requestControl());
        }

    }

    /**
     * Clears workout state, counters and decoded values. It then queues control, reset and control
     * without contains checks, as command_BT_Connected does. lastTimeStamp = 0 lets the next
     * packet run the weiterStart decision.
     */
    @Override
    public void setResetSport() {
        MyLog.info("");

        this.weiterStartCounterAktiv = 0;
        this.weiterStartCounterNeu = 0;
        playMode = 0;
        oldPlayMode = playMode;
        fDesiredSpeed = 0;
        saftyKey = false;

        pausendauerInMilliSek = 0;
        startTimestamp = 0;
        lastTimeStamp = 0;

        dDistance = 0.0;
        dCalories = 0.0;

        mInstantaneousSpeed = 0;
        mAverageSpeed = 0;
        mInstantaneousCadence= 0;
        mAverageCadence = 0;
        mTotalDistance = 0;
        mResistanceLevel = 0;
        mInstantaneousPower = 0;
        mAveragePower = 0;
        mExpendedEnergy = 0;
        mTotalEnergy = 0;
        mHeartRate = 0;
        mMetabolicEquivalent = 0;
        mElapsedTime = 0;
        mRemainingTime = 0;

        MyLog.info("Add requestControl");
        requestList.add(requestControl());
        MyLog.info("Add requestReset");
        requestList.add(requestReset());
        MyLog.info("Add requestControl");
        requestList.add(requestControl());
    }

    /**
     * Watt settings only log; this connector queues no power commands.
     */
    @Override
    public void setUseWatt(boolean useWatt) {
        MyLog.info("");
    }

    @Override
    public void setWatt(float watt) {
        MyLog.info("");
    }

    /**
     * Queues a speed target only after speed control was released by a running packet and when
     * speed targets are supported; otherwise the value is only logged. levelWorkout assigns level
     * for the contains probe as well.
     */
    @Override
    public void setLevel(float setLevel) {

        MyLog.info("set to Level: " + setLevel);

        if (freigabeSpeedControl)
            if (Speed_Target_Setting_Supported) {
                if (!contains(requestList, levelWorkout(setLevel))) {
                    MyLog.info("Add levelWorkout");
                    requestList.add(levelWorkout(setLevel));
                }
            }
            else {
                MyLog.info("NO Speed_Target_Setting_Supported");
            }
        else
            MyLog.info("NO freigabeSpeedControl: set to level: " + setLevel);
    }

    /**
     * Unlike setLevel, this queues an incline write without waiting for speed control to be
     * released, provided incline targets are supported.
     */
    @Override
    public void setIncline(float setIncline) {
        MyLog.info("");

        if (Inclination_Target_Setting_Supported) {
            if (!contains(requestList, inclineWorkout(setIncline))) {
                MyLog.info("Add inclineWorkout");
                requestList.add(inclineWorkout(setIncline));
            }
        }
        else
            MyLog.info("NO Incline_Target_Setting_Supported");
    }

    /**
     * Compares with the last values set locally or decoded from the machine, so a repeat of the
     * same target queues nothing.
     */
    @Override
    public void setLevelIncline(float setLevel, float setIncline) {
        MyLog.info("");
        if (level != setLevel)
            setLevel(setLevel);
        if (incline != setIncline)
            setIncline(setIncline);
    }


    /**
     * Closes the connection before the base class is destroyed, so the ticker and GATT stop first.
     */
    @Override
    public void destroy() {
        MyLog.info("");
        command_BT_Close();
        super.onDestroy();
    }

    /**
     * Each request builder below wraps a new payload with writeCharacteristic as it is at build
     * time. The first byte is the control point opcode: 01 here for reset.
     */
    private BluetoothDataModel requestReset() {
        MyLog.info("");
        byte data[] = new byte[1];
        data[0] = 0x01;

        BluetoothDataModel bluetoothDataModel = new BluetoothDataModel(data, writeCharacteristic);
        bluetoothDataModel.setNoAwnser(false);

        return bluetoothDataModel;
    }

    /**
     * Opcode 00, Request Control. Its echo builds DeviceSettings and opens the data gate.
     */
    private BluetoothDataModel requestControl() {
        MyLog.info("");
        byte data[] = new byte[1];
        data[0] = 0x00;

        BluetoothDataModel bluetoothDataModel = new BluetoothDataModel(data, writeCharacteristic);
        bluetoothDataModel.setNoAwnser(false);

        return bluetoothDataModel;
    }

    /**
     * Opcode 07, Start or Resume, with no parameter.
     */
    private BluetoothDataModel startWorkout() {
        MyLog.info("");
        byte data[] = new byte[1];
        data[0] = 0x07;

        BluetoothDataModel bluetoothDataModel = new BluetoothDataModel(data, writeCharacteristic);
        bluetoothDataModel.setNoAwnser(false);

        return bluetoothDataModel;
    }

    /**
     * Opcode 08 with parameter 01, which decodeControlPoint reads as stop.
     */
    private BluetoothDataModel stopWorkout() {
        MyLog.info("");
        byte data[] = new byte[2];
        data[0] = 0x08;
        data[1] = 0x01;

        BluetoothDataModel bluetoothDataModel = new BluetoothDataModel(data, writeCharacteristic);
        bluetoothDataModel.setNoAwnser(false);

        return bluetoothDataModel;
    }

    /**
     * Opcode 08 with parameter 02, which decodeControlPoint reads as pause and uses to save level
     * and incline.
     */
    private BluetoothDataModel pauseWorkout() {
        MyLog.info("");
        byte data[] = new byte[2];
        data[0] = 0x08;
        data[1] = 0x02;

        BluetoothDataModel bluetoothDataModel = new BluetoothDataModel(data, writeCharacteristic);
        bluetoothDataModel.setNoAwnser(false);

        return bluetoothDataModel;
    }

    /**
     * Indoor Bike Simulation (0x11) with wind, rolling resistance and drag set to zero. Grade is
     * simLevel × 10 in 0.01 % units, e.g. 5 gives 50, sent as 32 00. It also assigns level.
     */
    private BluetoothDataModel simBikeWorkout(int simLevel) {
        MyLog.info("simlevel: "+simLevel);
        level = simLevel;

        byte data[] = new byte[7];
        byte tmp[];

        data[0] = 0x11;

        data[1] = 0;
        data[2] = 0;

        tmp = ByteUtiles.int16ToBytesLSOMSO(simLevel *10);
        data[3] = tmp[0];
        data[4] = tmp[1];

        data[5] = 0;
        data[6] = 0;

        MyLog.info("Send: " + ByteUtiles.byteArraytoHexString(data));

        BluetoothDataModel bluetoothDataModel = new BluetoothDataModel(data, writeCharacteristic);
        bluetoothDataModel.setNoAwnser(false);

        return bluetoothDataModel;
    }


    /**
     * Builds Set Target Speed (0x02) as level × 100 (0.01 units), converted to mph first if the
     * device uses mph. Example: 8.5 gives 850 in km/h mode. In mph mode, 8.5 /
     * 1.60934 = 5.28, rounded to 5.3, gives 530. The km/h value is truncated, the mph value
     * rounded.
     */
    private BluetoothDataModel levelWorkout(float level) {

        this.level = level;

        byte data[] = new byte[3];
        byte tmp[];

        data[0] = 0x02;

        // Guards the step used as tolerance by the unit check in case no range or override set it.
        if (stepLevel == 0) {
            MyLog.warn("Sicherheitsfunktion: stepLevel == 0.0f");
            stepLevel = 1f;
        }

        int level_mph = Math.round(Utils.floatRound(level / 1.60934f,1)*100);
        int level_kmh =(int)(level*100);
        int levelUse;

        levelUse = mphErkannt ? level_mph : level_kmh;

        // Split least significant byte first. For example, 850 = 0x0352 gives the payload 02 52
        // 03.
        tmp = ByteUtiles.int16ToBytesLSOMSO(levelUse);

        data[1] = tmp[0];
        data[2] = tmp[1];


        MyLog.info("level: "+level+" levelUse: " +levelUse+ " level kmh "+level_kmh+" level mph: "+level_mph+" mph: "+mphErkannt+" -> " + ByteUtiles.byteArraytoHexString(data));

        BluetoothDataModel bluetoothDataModel = new BluetoothDataModel(data, writeCharacteristic);
        bluetoothDataModel.setNoAwnser(false);

        return bluetoothDataModel;

    }


    /**
     * Set Target Inclination (0x03) in tenths, truncated. For example, 2.5 gives 25 (03 19 00) and
     * 2.57 also gives 25. It also assigns incline, so setLevelIncline sees the new value even
     * before the echo.
     */
    private BluetoothDataModel inclineWorkout(float incline) {
        MyLog.info("incline: " + incline);
        this.incline = incline;

        byte data[] = new byte[3];
        byte tmp[];

        data[0] = 0x03;
        incline = incline * 10;

        tmp = ByteUtiles.int16ToBytesLSOMSO((int)incline);

        data[1] = tmp[0];
        data[2] = tmp[1];

        BluetoothDataModel bluetoothDataModel = new BluetoothDataModel(data, writeCharacteristic);
        bluetoothDataModel.setNoAwnser(false);

        return bluetoothDataModel;
    }


    /**
     * Cancels the timer and drops pending tasks; weiterStartCounterAktiv is left unchanged.
     */
    private void resetTimeOutRestart() {
        if (mTimeoutRestart != null) {
            MyLog.info("Weiterstar: Clear");
            mTimeoutRestart.cancel();
            mTimeoutRestart.purge();
            mTimeoutRestart = null;
        }
    }

    /**
     * Milliseconds before a weiterStart is ended regardless of what the machine did.
     */
    final long timeOutRestart = 5000;

    /**
     * Synchronized and cancels any earlier timer first, so repeated setWeiterStartSport calls keep
     * one countdown that starts from the latest call.
     */
    private synchronized void startTimeOutRestart() {
        resetTimeOutRestart();

        MyLog.info("Weiterstart");
        mTimeoutRestart = new Timer("timeoutTimerRestart", true);
        mTimeoutRestart.schedule(new TimerTask() {
            @Override
            public void run() {
                MyLog.error("Weiterstart: Fire TimeoutRestart ->");

                // Runs on the timer thread. Copying the counter ends the hint and the forced
                // playMode 1 in decodeTreadmillData, even if the machine never restarted.
                weiterStartCounterAktiv = weiterStartCounterNeu; // Beende
            }
        }, timeOutRestart);
    }


    /**
     * --------------------------
     * Interval Checker for TX, RX
     * --------------------------
     */
    private ScheduledExecutorService mUpdateRequestListExecutor;
    /**
     * Future of the current schedule; changeUpdateSportInfoInterval cancels it before scheduling
     * the next one.
     */
    private ScheduledFuture<?> mUpdateRequestListFutureTask;
    /**
     * Set by clearConnectCallbacks and cleared by startUpdateRequestList. A tick that starts after
     * close returns without touching the queue.
     */
    private boolean removeUpdateRequestList_Handler = false;
    /**
     * Initial tick period in ms; after the first tick the ticker picks 500 or 200 ms itself.
     */
    final long updateRequestListTime = 1000;

    /**
     * Cancels the task scheduled last and schedules the ticker at the new fixed rate.
     * Zero or negative intervals change nothing. The ticker calls this on every tick, so the rate
     * is chosen again each time.
     */
    public synchronized void changeUpdateSportInfoInterval(long interval) {
        if (interval > 0) {
            // The first tick after start replaces the 1000 ms schedule created by
            // startUpdateRequestList.
            if (mUpdateRequestListFutureTask != null) {
                mUpdateRequestListFutureTask.cancel(true);
            }
            mUpdateRequestListFutureTask = mUpdateRequestListExecutor
                    .scheduleAtFixedRate(mUpdateRequestList_Runnable, interval, interval, TimeUnit.MILLISECONDS);
        }
    }

    /**
     * enables a periodically update client,
     * after every tick, a new request from {@code requestList} will be send to the device
     */
    private void startUpdateRequestList() {
        removeUpdateRequestList_Handler = false;
        // Shutting down the old executor keeps reconnects from running two tickers against one
        // queue.
        if (mUpdateRequestListExecutor != null) {
            mUpdateRequestListExecutor.shutdown();
        }
        // A single thread means ticks never overlap, and the requestList lock is held only by this
        // thread or a GATT callback.
        mUpdateRequestListExecutor = Executors.newSingleThreadScheduledExecutor();
        mUpdateRequestListFutureTask = mUpdateRequestListExecutor.scheduleAtFixedRate(mUpdateRequestList_Runnable,
                updateRequestListTime,
                updateRequestListTime,
                TimeUnit.MILLISECONDS);
    }

    /**
     * One runnable instance is reused by every schedule, so the interval can change without
     * creating new tasks.
     */
    private final Runnable mUpdateRequestList_Runnable = new UpdateRequestList(this);

    /**
     * One tick works only the head of requestList, under its lock. It removes an answered head,
     * then drops a head that used up its tick budget, then issues the head if not yet issued or
     * counts a waiting tick, and finally picks the next interval. sendCount counts both attempts
     * and waiting ticks.
     */
    private class UpdateRequestList implements Runnable{

        final Connector_Laufband_FTMS outerClass;

        UpdateRequestList(Connector_Laufband_FTMS outerClass){
            this.outerClass=outerClass;
        }



        @Override
        public void run() {
            // A tick already queued when close happened stops here, so no GATT call follows a
            // close.
            if (outerClass.removeUpdateRequestList_Handler) {
                MyLog.warn("Wird aber nicht mehr ausgeführt");
                return;
            }

            // The lock covers the GATT call too, so callbacks that add to or inspect the queue
            // wait until this tick ends.
            synchronized (requestList) {
            // requestList to delete if send ok
            if (requestList.size() > 0) {

                MyLog.info("requestList SendCh="+requestList.get(0).isSendCharacteristic()+" ReadCh="+requestList.get(0).isReadCharacteristic()+" Awnsered="+requestList.get(0).isAwnsered()+" Data: "+ByteUtiles.byteArraytoHexString(requestList.get(0).getData()));
                // A read head is removed after decodeRead marked it answered; its value was
                // already decoded by then.
                if (requestList.get(0).isReaded() && requestList.get(0).isAwnsered()) {
                    try {
                        MyLog.info("Awnserd Read request remove(0)");
                        Uuids.GATTCharacteristic gattCharacteristic = Uuids.GATTCharacteristic.getCharacteristicForUUID(requestList.get(0).getReadCharacteristic().getUuid());
                        MyLog.info("Lese von "+ ((gattCharacteristic!=null) ? gattCharacteristic.getName(): "Unbekannt")+"(0x"+requestList.get(0).getReadCharacteristic().getUuid().toString().substring(4,8)+") Data: "+ByteUtiles.byteArraytoHexString(requestList.get(0).getData()));
                        requestList.remove(0);
                    } catch (Exception e) {
                        MyLog.warn(e.getMessage());
                    }
                }
                    else
                if (requestList.get(0).isSended() && requestList.get(0).isAwnsered()) {
                    // A write head is removed once onCharacteristicWrite marked it answered.
                    try {
                        MyLog.info("Send request remove(0)" + ByteUtiles.byteArraytoHexString(requestList.get(0).getData()));
                        requestList.remove(0);
                    } catch (Exception e) {
                        MyLog.warn(e.getMessage());
                    }
                }
            }

            // A write is given 20 ticks. Example: sent at count 1, then waiting ticks every 200 ms
            // raise it to 20 after about 3.8 s. The head is then dropped and the write error is
            // raised, which disconnects through callback_onError.
            if (requestList.size() > 0)
            if (requestList.get(0).getSendCharacteristic() != null) {
                if (requestList.get(0).getSendCount() >= 20) {
                    MyLog.error("SendCharacteristic SendCount >= 20 requestList.remove(0) "+ByteUtiles.byteArraytoHexString(requestList.get(0).getData()));
                    try {
                        requestList.remove(0);
                        callback_onError(Connector_Error.BluetoothGatt_Tx_Charateristic_Write_Error);
                    } catch (Exception e) {
                        MyLog.warn(e.getMessage());
                    }
                }
            } else if (requestList.get(0).getSendCount() >= 5) {
                // A read that was issued restarts its count at 0, so it is dropped after about
                // five further ticks without an answer. Unlike writes, no error is raised.
                MyLog.error("ReadCharacteristic SendCount >= 5 requestList.remove(0) "+ByteUtiles.byteArraytoHexString(requestList.get(0).getData()));
                try {
                    requestList.remove(0);
                } catch (Exception e) {
                    MyLog.warn(e.getMessage());
                }
            }

            if (requestList.isEmpty()) {
                boolean treadmillDataReleased = freigabeTreadmillData;
            }

            // sendingSuccess picks the next interval at the end of the tick: 500 ms after a write
            // was started, and 200 ms after reads, failures, waiting ticks or an empty queue.
            boolean sendingSuccess =false;
            // take first Request from requesetList and exec!
            if (requestList.size() > 0) {
                if (requestList.get(0).getSendCharacteristic() != null) {
                    if (!requestList.get(0).isSended()) {

                        try {
                            // Counted before the attempt, so a write that fails to start is
                            // retried on the next tick and still counts toward the 20-tick budget.
                            requestList.get(0).setSendCount(requestList.get(0).getSendCount() + 1);
                            sendingSuccess = command_send_to_BT_Device(requestList.get(0).getSendCharacteristic(), requestList.get(0).getData());
                            // A false result leaves the entry unsent, so the next tick tries it
                            // again.
                            requestList.get(0).setSended(sendingSuccess);
                        } catch (Exception e) {
                            MyLog.warn(e.getMessage());
                        }

                    } else {
                        // The write is out but unanswered; this tick only counts toward the
                        // 20-tick budget.
                        requestList.get(0).setSendCount(requestList.get(0).getSendCount() + 1);
                        MyLog.warn("Erhoehe Sendecount=" + requestList.get(0).getSendCount());
                    }
                } else {
                    if (requestList.get(0).getReadCharacteristic() != null) {
                        if (!requestList.get(0).isReaded()) {

                            Uuids.GATTCharacteristic gattCharacteristic = Uuids.GATTCharacteristic.getCharacteristicForUUID(requestList.get(0).getReadCharacteristic().getUuid());
                            MyLog.info("Read from BT: "+((gattCharacteristic!=null) ? gattCharacteristic.getName(): "Unbekannt")+"("+requestList.get(0).getReadCharacteristic().getUuid().toString().substring(4,8));

                            try {
                                requestList.get(0).setSendCount(requestList.get(0).getSendCount() + 1);
                                // Read attempts are counted twice when they fail. Counts run
                                // 0→1→2, then 2→3→4, then 4→5→6, so the third failed attempt drops
                                // the entry.
                                sendingSuccess = command_read_to_BT_Device(requestList.get(0).getReadCharacteristic());
                                requestList.get(0).setReaded(sendingSuccess);
                                if (!sendingSuccess) {
                                    requestList.get(0).setSendCount(requestList.get(0).getSendCount() + 1);
                                    MyLog.warn("Erhoehe Sendecount=" + requestList.get(0).getSendCount());
                                    if (requestList.get(0).getSendCount() >= 5) {
                                        MyLog.warn("ReadCharacteristic Not SendCout >= 5 -> remove(0)");
                                        requestList.remove(0);
                                    }
                                }
                                else
                                    requestList.get(0).setSendCount(0);
                            } catch (Exception e) {
                                MyLog.warn(e.getMessage());
                            }

                        } else {
                            // The read is out but unanswered; this tick only counts.
                            requestList.get(0).setSendCount(requestList.get(0).getSendCount() + 1);
                            MyLog.warn("Erhoehe Sendecount=" + requestList.get(0).getSendCount());
                        }
                    } else {
                        // A head with neither a send nor a read characteristic is not issued, and
                        // only the interval changes.
                        sendingSuccess = false;
                    }
                }
            } else {
                sendingSuccess = false;
            }


            // Intervall Timer neu setzen
            if (sendingSuccess && requestList.get(0).getReadCharacteristic() == null)
                changeUpdateSportInfoInterval(500);
            else
                changeUpdateSportInfoInterval(200);
            }

        }
    };

    /**
     * The flag stops a tick that starts afterwards. shutdown lets a running tick finish and, with
     * the default executor policy, cancels the periodic schedule. The queue itself is not emptied.
     */
    private void clearConnectCallbacks() {
        MyLog.info("");
        removeUpdateRequestList_Handler = true;
        try {
            if (mUpdateRequestListExecutor != null) {
                mUpdateRequestListExecutor.shutdown();
            }


        } catch (Exception e){
            MyLog.error(e.getLocalizedMessage());
        }

    }



    /**
     * True once Treadmill Data carry an inclination field. Set Incline echoes then leave incline
     * to the device values. Cleared on connect.
     */
    private boolean supportIncline = false;
    /**
     * Capability flags from the Fitness Machine Feature read. Speed and incline target flags can
     * also be forced by the database override, and Heart_Rate_Measurement_Supported also by a
     * heart rate field or a non-standard feature length.
     */
    boolean Average_Speed_Supported, Cadence_Supported, Total_Distance_Supported, Inclination_Supported,
            Elevation_Gain_Supported, Pace_Supported, Step_Count_Supported, Resistance_Level_Supported,
            Stride_Count_Supported, Expended_Energy_Supported, Heart_Rate_Measurement_Supported, Metabolic_Equivalent_Supported,
            Elapsed_Time_Supported, Remaining_Time_Supported, Power_Measurement_Supported, Force_on_Belt_and_Power_Output_Supported,
            User_Data_Retention_Supported,
            Speed_Target_Setting_Supported,
            Inclination_Target_Setting_Supported,
            Resistance_Target_Setting_Supported,
            Power_Target_Setting_Supported,
            Heart_Rate_Target_Setting_Supported,
            Targeted_Expended_Energy_Configuration_Supported,
            Targeted_Step_Number_Configuration_Supported,
            Targeted_Stride_Number_Configuration_Supported,
            Targeted_Distance_Configuration_Supported,
            Targeted_Training_Time_Configuration_Supported,
            Targeted_Time_in_Two_Heart_Rate_Zones_Configuration_Supported,
            Targeted_Time_in_Three_Heart_Rate_Zones_Configuration_Supported,
            Targeted_Time_in_Five_Heart_Rate_Zones_Configuration_Supported,
            Indoor_Bike_Simulation_Parameters_Supported,
            Wheel_Circumference_Configuration_Supported,
            Spin_Down_Control_Supported,
            Targeted_Cadence_Configuration_Supported;
    /**
     * Control point found by findService. Request builders capture it when called, so a request
     * built before discovery holds whatever value was set then.
     */
    private BluetoothGattCharacteristic writeCharacteristic = null;

    /**
     * minLevel is the lowest speed target and is sent first to start the unit check. stepIncline
     * comes from the Inclination Range read, the helper override or the database.
     */
    private float minLevel = 0, stepIncline;

    ///////////////////////////
    // Laufband
    // Treadmill Data

    float mInstantaneousSpeed = 0;
    /**
     * Last decoded Treadmill Data fields in device units, except mInstantaneousSpeed, which is
     * already divided by 100. They are zeroed on connect and in setResetSport.
     */
    int mAverageSpeed = 0;
    int mInstantaneousCadence= 0;
    int mAverageCadence = 0;
    int mTotalDistance = 0;
    int mResistanceLevel = 0;
    int mInstantaneousPower = 0;
    int mAveragePower = 0;
    int mExpendedEnergy = 0;
    int mHeartRate = 0;
    int mMetabolicEquivalent = 0;
    int mElapsedTime = 0;
    int mRemainingTime = 0;
    /**
     * hrcSupported is set when a strap service is found or a strap measurement arrives. hrc holds
     * the last strap value.
     */
    boolean hrcSupported = false;
    int hrc = 0;

    /**
     * Inclination in tenths as received; incline holds the same value divided by 10.
     */
    int mInclination = 0;
    int mRampAngleSetting = 0;
    int mPositiveElevationGain = 0;
    int mNegativeElevationGain = 0;
    int mInstantaneousPace = 0;
    int mAveragePace = 0;
    /**
     * Total energy from the machine; it replaces dCalories when Expended_Energy_Supported is set.
     * setResetSport zeroes it.
     */
    int mTotalEnergy = 0;
    int mEnergyPerHour = 0;
    int mEnergyPerMinute = 0;

    int mForceOnBelt = 0;
    int mPowerOutput = 0;

    /**
     * Pairs a characteristic with the kind of subscription to write. notify true selects
     * notifications and false selects indications in processNotify.
     */
    static class NotifyIndicateCharacteristic {
        BluetoothGattCharacteristic bluetoothGattCharacteristic;
        boolean notify;
    }

}
