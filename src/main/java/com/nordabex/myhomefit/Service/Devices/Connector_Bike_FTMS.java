/*
 * Connects to an indoor bike over Bluetooth LE through the Fitness Machine Service and turns its
 * data into SportData for a callback. After the GATT connects, services are discovered,
 * notifications are enabled one characteristic at a time, and reads of the feature and range
 * characteristics plus control-point commands are placed in requestList. A scheduled
 * UpdateRequestList task works through that queue one entry per tick, retrying and dropping
 * stalled entries, while notifications are decoded into the shared m* fields. Once a Request
 * Control write succeeds, a second scheduled SendDataLoop reports those fields every 500 ms.
 * Workout setters (start, pause, reset, level, watt) only enqueue control-point messages, and the
 * queue task sends them.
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

/**
 * State for one connection lives in instance fields. command_BT_Connected and setResetSport reset
 * part of it, and every Bluetooth event arrives through the btGattCallback_ overrides below.
 */
public class Connector_Bike_FTMS extends Connector_Base
{

    /**
     * Battery level is queued for one read and, when the characteristic allows it, also
     * subscribed. Both paths end in decodeBatteryLevel.
     */
    private static final UUID BATTERY_SERVICE_UUID = uuid(0x180F); //Battery Service
    private static final UUID BATTERY_LEVEL_UUID = uuid(0x2A19); //Battery Level

    /**
     * findService registers notifications, reads and the control point only for characteristics
     * inside this service, so discovery fails on a device that does not offer it.
     */
    public static final UUID SERVICE_FITNESS_MACHINE = uuid(0x1826);
    public static final UUID CHARACTERISTIC_FITNESS_MACHINE_FEATURES = uuid(0x2ACC);
    public static final UUID CHARACTERISTIC_TREADMILL_DATA = uuid(0x2ACD);
    public static final UUID CHARACTERISTIC_CROSSTRAINER_DATA = uuid(0x2ACE);
    public static final UUID CHARACTERISTIC_STEP_CLIMBER_DATA = uuid(0x2ACF);
    public static final UUID CHARACTERISTIC_STAIR_CLIMBER_DATA  = uuid(0x2AD0);
    public static final UUID CHARACTERISTIC_ROWER_DATA = uuid(0x2AD1);
    /**
     * Notifications of this characteristic go to decodeIndoorBikeData, the only place where speed,
     * cadence, power and the bike's own heart rate are updated.
     */
    public static final UUID CHARACTERISTIC_INDOOR_BIKE_DATA = uuid(0x2AD2);
    public static final UUID CHARACTERISTIC_TRAINING_STATUS  = uuid(0x2AD3);
    public static final UUID CHARACTERISTIC_SPEED_RANGE  = uuid(0x2AD4);
    public static final UUID CHARACTERISTIC_INCLINATION_RANGE  = uuid(0x2AD5);
    public static final UUID CHARACTERISTIC_RESISTANCE_LEVEL_RANGE  = uuid(0x2AD6);
    public static final UUID CHARACTERISTIC_POWER_RANGE   = uuid(0x2AD8);
    public static final UUID CHARACTERISTIC_HEART_RATE_RANGE  = uuid(0x2AD7);
    /**
     * findService stores this characteristic in writeCharacteristic. Every queued command (request
     * control, reset, start, stop, pause, level, watt, simulation) is written to it.
     */
    public static final UUID CHARACTERISTIC_CONTROL_POINT   = uuid(0x2AD9);
    public static final UUID CHARACTERISTIC_FITNESS_MACHINE_STATUS  = uuid(0x2ADA);

    public static final UUID SERVICE_USER_DATA = uuid(0x181C);
    private static final UUID CHARACTERISTIC_FIRST_NAME = uuid(0x2A8A);
    private static final UUID CHARACTERISTIC_LAST_NAME = uuid(0x2A90);
    private static final UUID CHARACTERISTIC_EMAIL_ADDRESS  = uuid(0x2A87);
    private static final UUID CHARACTERISTIC_AGE  = uuid(0x2A80);
    private static final UUID CHARACTERISTIC_DATE_OF_BIRTH  = uuid(0x2A85);
    private static final UUID CHARACTERISTIC_GENDER  = uuid(0x2A8C);
    private static final UUID CHARACTERISTIC_WEIGHT  = uuid(0x2A98);
    private static final UUID CHARACTERISTIC_HEIGHT  = uuid(0x2A8E);
    private static final UUID CHARACTERISTIC_VO2_MAX  = uuid(0x2A96);
    private static final UUID CHARACTERISTIC_HEART_RATE_MAX  = uuid(0x2A8D);
    private static final UUID CHARACTERISTIC_RESTING_HEART_RATE  = uuid(0x2A92);
    private static final UUID CHARACTERISTIC_MAXIMUM_RECOMMENDED_HEART_RATE  = uuid(0x2A91);
    private static final UUID CHARACTERISTIC_AEROBIC_THRESHOLD  = uuid(0x2A7F);
    private static final UUID CHARACTERISTIC_ANAEROBIC_THRESHOLD  = uuid(0x2A83);
    private static final UUID CHARACTERISTIC_SPORT_TYPE_FOR_AEROBIC_AND_ANAEROBIC_THRESHOLDS  = uuid(0x2A93);
    private static final UUID CHARACTERISTIC_DATE_OF_THRESHOLD_ASSESSMENT  = uuid(0x2A86);
    private static final UUID CHARACTERISTIC_WAIST_CIRCUMFERENCE  = uuid(0x2A97);
    private static final UUID CHARACTERISTIC_HIP_CIRCUMFERENCE  = uuid(0x2A8F);
    private static final UUID CHARACTERISTIC_FAT_BURN_HEART_RATE_LOWER_LIMIT  = uuid(0x2A88);
    private static final UUID CHARACTERISTIC_FAT_BURN_HEART_RATE_UPPER_LIMIT  = uuid(0x2A89);
    private static final UUID CHARACTERISTIC_AEROBIC_HEART_RATE_LOWER_LIMIT  = uuid(0x2A7E);
    private static final UUID CHARACTERISTIC_DATABASE_CHANGE_INCREMENT  = uuid(0x2A99);
    private static final UUID CHARACTERISTIC_USER_INDEX  = uuid(0x2A9A);
    private static final UUID CHARACTERISTIC_USER_CONTROL_POINT  = uuid(0x2A9F);

    private static final UUID GENERIC_ACCESS_SERVICE = uuid(0x1800);
    private static final UUID CHARACTERISTIC_USER_DESCRIPTION_UUID = uuid(0x2901);
    /**
     * processNotify writes this descriptor to switch on notify or indicate for each subscribed
     * characteristic.
     */
    private static final UUID CLIENT_CHARACTERISTIC_CONFIGURATION_UUID  = uuid(0x2902);

    private static final UUID DEVICE_INFORMATION_SERVICE = uuid(0x180A);
    private static final UUID MANUFACTURER_NAME_UUID = uuid(0x2A29);
    private static final UUID MODEL_NUMBER_UUID = uuid(0x2A24);
    private static final UUID FIRMWARE_REVISION_UUID = uuid(0x2A26);
    private static final UUID SOFTWARE_REVISION_UUID = uuid(0x2A28);
    private static final UUID HARDWARE_REVISION_UUID = uuid(0x2A27);
    
    /**
     * A separate heart rate service sets hrcSupported during discovery. Its measurements fill hrc,
     * which sendDataLoop uses only when the bike itself does not report heart rate.
     */
    private static final UUID HEART_RATE_SERVICE_UUID = uuid(0x180D);
    private static final UUID HEART_RATE_MEASUREMENT_UUID = uuid(0x2A37);
    private static final UUID HEART_RATE_BODY_SENSOR_LOCATION_UUID = uuid(0x2A38);

    /**
     * Set when the features value is not 8 bytes long. When control is first granted,
     * Heart_Rate_Measurement_Supported is then taken from the trainer database entry instead.
     */
    private boolean fitness_machine_features_not_Standard;

    /**
     * Feature flags taken from the 8-byte features value in decodeRead. Bytes 0-2 describe
     * measured fields and bytes 4-6 target settings. Some flags are overwritten later, by the
     * power range read, by the database when control is granted, or by a bike data packet that
     * carries heart rate.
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
    boolean Speed_Target_Setting_Supported;
    boolean Inclination_Target_Setting_Supported;
    boolean Resistance_Target_Setting_Supported;
    boolean Power_Target_Setting_Supported;
    boolean Heart_Rate_Target_Setting_Supported;
    boolean Targeted_Expended_Energy_Configuration_Supported;
    boolean Targeted_Step_Number_Configuration_Supported;
    boolean Targeted_Stride_Number_Configuration_Supported;
    boolean Targeted_Distance_Configuration_Supported;
    boolean Targeted_Training_Time_Configuration_Supported;
    boolean Targeted_Time_in_Two_Heart_Rate_Zones_Configuration_Supported;
    boolean Targeted_Time_in_Three_Heart_Rate_Zones_Configuration_Supported;
    boolean Targeted_Time_in_Five_Heart_Rate_Zones_Configuration_Supported;
    boolean Indoor_Bike_Simulation_Parameters_Supported;
    boolean Wheel_Circumference_Configuration_Supported;
    boolean Spin_Down_Control_Supported;
    boolean Targeted_Cadence_Configuration_Supported;

    /**
     * Distance in km and calories, built up by sendDataLoop from the computed speed while playMode
     * is 1. They are cleared on reset and when a restart begins.
     */
    private double dDistance;
    private double dCalories;
    /**
     * True while Indoor Bike Data keeps arriving. Each packet sets it and restarts the 4 s
     * watchdog, whose expiry clears it.
     */
    private boolean decodeBikeDataRecived;
    /**
     * True only when the features characteristic had the standard 8 bytes.
     */
    private boolean withDataResponse;

    /**
     * Resistance range in level units. It comes from the resistance level range characteristic
     * (raw value / 10), from the trainer database, or from a fixed 1..33 fallback. minLevel seeds
     * initLevel, stepLevel scales the resistance message, and maxLevel feeds grade and watt
     * conversion.
     */
    private float minLevel = 0;
    private float maxLevel = 0;
    private float stepLevel = 1;
    /**
     * dividerLevel is set only from the database when control is first granted. It divides the
     * level before simulation grade and before level-to-watt conversion.
     */
    private float dividerLevel = 1;
    private float initLevel = 0;
    /**
     * level and power hold the last target. The message builders levelWorkout, simBikeWorkout,
     * powerWorkoutLevelToWatt and wattWorkout overwrite them as soon as a message is built, even
     * when the setter then finds a duplicate and queues nothing.
     */
    private float level = 1;
    /**
     * Power range in watts, from the power range characteristic or the database. initPower is
     * minPower and is restored by a Reset reply.
     */
    private float minPower = 0;
    private float maxPower = 0;
    private float stepPower = 1;
    private float initPower = 0;
    private float power = 0;
    /**
     * Default wheel diameter in mm for the cadence-based speed. When control is granted it is
     * replaced by the helper's override if one is set.
     */
    private int diameterInMM = 2000;

    /**
     * Starts true, so that unless a valid 6-byte resistance range was read, the database range is
     * applied when control is granted.
     */
    private boolean resistance_level_range_not_Standard = true;

    /**
     * Maximum slope in percent, loaded from the database. When it is nonzero, levels become a
     * grade: atan of the slope in degrees, scaled by level / maxLevel.
     */
    private float levelToSimConverterWithMaxSteigungInPercent = 0;

    /**
     * Latched to true once the bike reports a nonzero instantaneous speed. From then on
     * sendDataLoop uses the reported speed instead of the cadence estimate, unless a diameter
     * override is set. setResetSport leaves it as it is.
     */
    private boolean mInstantaneousSpeed_present = false;

    /**
     * Control point found by findService. Every command model is built with it, and findService
     * reports failure while it is null.
     */
    private BluetoothGattCharacteristic writeCharacteristic = null;

    /**
     * Loaded when control is first granted. levelToWattConvert makes levelWorkout send a power
     * target. levelToSimConvert makes it send simulation parameters instead of resistance.
     */
    private boolean levelToWattConvert;
    private boolean levelToSimConvert;

    /**
     * Level and power remembered at pause, at restart and on a Reset reply. setStartSport restores
     * one of them, depending on watt mode, when resuming from pause.
     */
    private float saveLevel;
    private float savePower;

    /**
     * Built once, when control is first granted, and passed to callback_onConnected. It is cleared
     * on close.
     */
    private DeviceSettings deviceSettings = null;

    /**
     * A characteristic waiting for its descriptor write. notify false means the indicate value is
     * written instead.
     */
    static class NotifyIndicateCharacteristic {
        BluetoothGattCharacteristic bluetoothGattCharacteristic;
        boolean notify;
    }

    /**
     * FIFO of characteristics to subscribe. processNotify works on the head, and onDescriptorWrite
     * removes it only on success, so the descriptor writes run strictly one after another.
     */
    ArrayList<NotifyIndicateCharacteristic> notify_gattCharacteristics = new ArrayList<>();

    /**
     * Scheduled every sendDataLoopTime ms by startSendDataLoop, which first runs after control is
     * granted.
     */
    private final Runnable mSendDataLoop_Runnable = new Connector_Bike_FTMS.SendDataLoop(this);

    private ScheduledExecutorService mSendDataLoopExecutor;
    /**
     * Set by clearSendDataLoopCallbacks, so that a tick still pending after shutdown returns
     * without reporting data.
     */
    private boolean removeSendDataLoop_Handler = false;
    final long sendDataLoopTime = 500;

    /**
     * Forwards each tick to sendDataLoop unless the loop has been stopped.
     */
    private class SendDataLoop implements Runnable {

        final Connector_Bike_FTMS outerClass;

        SendDataLoop(Connector_Bike_FTMS outerClass) {
            this.outerClass = outerClass;
        }

        @Override
        public void run() {

            if (removeSendDataLoop_Handler) {
                MyLog.warn("Wird aber nicht mehr ausgeführt");
                return;
            }

            sendDataLoop();
        }
    }

    /**
     * The single queue-runner instance. changeUpdateSportInfoInterval reschedules it at different
     * rates.
     */
    private final Runnable mUpdateRequestList_Runnable = new Connector_Bike_FTMS.UpdateRequestList(this);

    private ScheduledExecutorService mUpdateRequestListExecutor;
    /**
     * Future of the current schedule, kept so that a rate change can cancel it before scheduling
     * again.
     */
    private ScheduledFuture<?> mUpdateRequestListFutureTask;
    private boolean removeUpdateRequestList_Handler = false;
    final long updateRequestListTime = 1000;

    /**
     * Each tick runs four steps in order. It removes the head if it was answered, then removes it
     * after too many ticks (20 for writes, which raises an error that disconnects, 5 for reads).
     * It then refills an empty queue through requestcontroler once control is granted. Finally it
     * sends or reads the head. The last step reschedules the task, which sets the pace of the next
     * tick.
     */
    private class UpdateRequestList implements Runnable {

        final Connector_Bike_FTMS outerClass;

        UpdateRequestList(Connector_Bike_FTMS outerClass) {
            this.outerClass = outerClass;
        }

        @Override
        public void run() {

            if (removeUpdateRequestList_Handler) {
                MyLog.warn("Wird aber nicht mehr ausgeführt");
                return;
            }

            if(requestList.size() > 0) {
                MyLog.info("requestList SendCh=" + requestList.get(0).isSendCharacteristic() + " ReadCh=" + requestList.get(0).isReadCharacteristic() + " Awnsered=" + requestList.get(0).isAwnsered() + " Data: " + ByteUtiles.byteArraytoHexString(requestList.get(0).getData()));

                // A read entry is finished once the read was started and decodeRead marked it
                // answered.
                if (requestList.get(0).isReaded() && requestList.get(0).isAwnsered()) {
                    try {
                        MyLog.info("Awnserd Read request remove(0)");
                        Uuids.GATTCharacteristic characteristic = Uuids.GATTCharacteristic.getCharacteristicForUUID(requestList.get(0).getReadCharacteristic().getUuid());
                        MyLog.info("Lese von " + ((characteristic != null) ? characteristic.getName() : "Unbekannt") + "(0x" + requestList.get(0).getReadCharacteristic().getUuid().toString().substring(4, 8) + ") Data: " + ByteUtiles.byteArraytoHexString(requestList.get(0).getData()));
                        requestList.remove(0);
                    } catch (Exception e) {
                        MyLog.warn(e.getMessage());
                    }
                } else if (requestList.get(0).isSended() && requestList.get(0).isAwnsered()) {
                    try {
                        MyLog.info("Send request remove(0)" + ByteUtiles.byteArraytoHexString(requestList.get(0).getData()));
                        requestList.remove(0);
                    } catch (Exception e) {
                        MyLog.warn(e.getMessage());
                    }
                }
            }

            // sendCount counts ticks spent on the head, covering both attempts and waiting. For
            // example, a write started on one tick and never acknowledged gains one per tick, and
            // this check removes it once the count reaches 20.
            if(requestList.size()>0 ) {
                if(requestList.get(0).getSendCharacteristic() != null) {
                    if(requestList.get(0).getSendCount() >= 20) {
                        MyLog.error("SendCharacteristic SendCount >= 20 requestList.remove(0) " + ByteUtiles.byteArraytoHexString(requestList.get(0).getData()));
                        try {
                            requestList.remove(0);
                            // callback_onError also runs command_BT_Disconnected and closes the
                            // GATT, so a control-point write that never completes ends the
                            // connection.
                            callback_onError(Connector_Error.BluetoothGatt_Tx_Charateristic_Write_Error);
                        } catch (Exception e) {
                            MyLog.warn(e.getMessage());
                        }
                    }
                }
                else {
                    // Reads are given up after fewer ticks and without an error callback.
                    if( requestList.get(0).getSendCount() >= 5) {
                        MyLog.error("ReadCharacteristic SendCount >= 5 requestList.remove(0) " +  ByteUtiles.byteArraytoHexString(requestList.get(0).getData()));
                        try {
                            requestList.remove(0);
                        } catch (Exception e) {
                            MyLog.warn(e.getMessage());
                        }
                    }

                }
            }

            // When nothing is pending and control was granted, requestcontroler queues the next
            // periodic command, so the control point keeps receiving traffic.
            if (requestList.isEmpty()) {
                if (freigabeCP) {
                    requestcontroler();
                }
            }

            boolean aktiv = false;
            if(requestList.size() > 0 ) {
                if(requestList.get(0).getSendCharacteristic() != null) {

                    // A write is started only once. Later ticks just age it until it is answered
                    // or dropped.
                    if (!requestList.get(0).isSended()) {
                       try {

                            requestList.get(0).setSendCount(requestList.get(0).getSendCount() + 1);
                            aktiv = command_send_to_BT_Device(requestList.get(0).getSendCharacteristic(), requestList.get(0).getData());

                            // If writeCharacteristic returned false the entry stays unsent and is
                            // tried again on the next tick.
                            requestList.get(0).setSended(aktiv);
                        } catch (Exception e) {
                            MyLog.warn(e.getMessage());
                        }
                    }
                    else {

                        requestList.get(0).setSendCount(requestList.get(0).getSendCount()+1);
                        MyLog.warn("Erhoehe Sendecount=" + requestList.get(0).getSendCount());
                    }
                }
                else {
                    if(requestList.get(0).getReadCharacteristic() != null) {
                        if (!requestList.get(0).isReaded()) {

                            Uuids.GATTCharacteristic characteristic = Uuids.GATTCharacteristic.getCharacteristicForUUID(requestList.get(0).getReadCharacteristic().getUuid());
                            MyLog.info("Read from BT: " + ((characteristic != null) ? characteristic.getName() : "Unbekannt") + "(" + requestList.get(0).getReadCharacteristic().getUuid().toString().substring(4, 8));
                            try {

                                requestList.get(0).setSendCount(requestList.get(0).getSendCount()+1);
                                aktiv = command_read_to_BT_Device(requestList.get(0).getReadCharacteristic());

                                // A read that fails to start counts twice per tick, once before
                                // the call and once here. So it is removed on its third failed
                                // attempt: counts 2, then 4, then 6. A read that does start resets
                                // the count to 0, so the 5-tick limit then measures only the wait
                                // for its answer.
                                requestList.get(0).setReaded(aktiv);
                                if(!aktiv) {
                                    requestList.get(0).setSendCount(requestList.get(0).getSendCount()+1);
                                    MyLog.warn("Erhoehe Sendecount=" + requestList.get(0).getSendCount());
                                    if(requestList.get(0).getSendCount() >= 5) {
                                        MyLog.warn("ReadCharacteristic Not SendCout >= 5 -> remove(0)");
                                        requestList.remove(0);
                                    }
                                }
                                else
                                    requestList.get(0).setSendCount(0);
                            } catch (Exception e) {
                                MyLog.warn(e.getMessage());
                            }
                        }
                        else {

                            requestList.get(0).setSendCount(requestList.get(0).getSendCount()+1);
                            MyLog.warn("Erhoehe Sendecount=" + requestList.get(0).getSendCount());
                        }
                    }
                }
            }

            // The next tick comes 500 ms after a write was started on this tick and 200 ms after
            // anything else. The first tick after startUpdateRequestList comes after 1000 ms.
            if(aktiv && requestList.get(0).getReadCharacteristic() == null)
                changeUpdateSportInfoInterval(500);
            else
                changeUpdateSportInfoInterval(200);
        }
    }

    /**
     * startTimestamp marks the latest start or resume. pausendauerInMilliSek adds up the running
     * time of earlier segments. lastTimeStamp is the previous data tick, and 0 means no tick since
     * reset or connect.
     */
    private long startTimestamp = 0;
    private long pausendauerInMilliSek = 0;
    private long lastTimeStamp = 0;

    /**
     * Puts the 16-bit assigned number into the first eight hex digits of the fixed Bluetooth base
     * UUID. For example, 0x1826 gives 00001826-0000-1000-8000-00805f9b34fb.
     */
    public static UUID uuid(int data) {
        return UUID.fromString(String.format("%08X-0000-1000-8000-00805f9b34fb", data));
    }

    public Connector_Bike_FTMS(Context _context, Connector_Base_Helper _connector_base_helper, Connector_Interface _callback)
    {
        super(_context, _connector_base_helper, _callback);

    }

    /**
     * Runs from processNotify once every notification is enabled. It clears timing and measured
     * values, reports PROTOCOL_CONNECTING, queues Request Control and then Reset behind the reads
     * queued by findService, and starts the queue task. Connection is reported later, when the
     * Request Control write succeeds.
     */
    private void command_BT_Connected() {

        MyLog.info("");
        callback_onMessage(context.getString(R.string.message_fordere_geraeteinfos_an));
        callback_onConnectionStateChange(StateDevice.PROTOCOL_CONNECTING);

        resetTimeOut();

        MyLog.info( "Init Kommunikation");

        pausendauerInMilliSek = 0;
        startTimestamp = 0;
        lastTimeStamp = 0;

        // Until the Request Control write succeeds, bike data is ignored and the queue is not
        // refilled.
        freigabeCP = false;

        mInstantaneousSpeed = 0;
        mAverageSpeed = 0;
        mInstantaneousCadence = 0;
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

        requestList.add(requestControl());
        requestList.add(requestReset());

        MyLog.info("Starte Kommunikation");

        startUpdateRequestList();
    }

    /**
     * Reports RSSI 0 and disconnection, then releases everything through command_BT_Close.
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
     * Stops both scheduled tasks and the restart timer before releasing the GATT, then clears
     * device identity and settings and reports NONE and closed. The no-permission error is one
     * that callback_onError does not turn into another disconnect, so it cannot call back into
     * this method.
     */
    private void command_BT_Close()
    {
        MyLog.info("");

        clearConnectCallbacks();
        resetTimeOutRestart();

        if (Utils.checkAndroid12BluetoothPermission(context) ) {
            MyLog.error("No Bluetooth permission");
            callback_onError(Connector_Error.Bluetooth_No_Permission);
            return;
        }

        if (mBluetoothGatt != null){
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
     * Watchdog for bike data: 4 s after the last Indoor Bike Data packet it clears
     * decodeBikeDataRecived.
     */
    private Timer mDecodeBikeDataRecivedTimeout;
    final long decodeBikeDataRecived_timeOut = 4000;
    
    /**
     * Replaces any pending watchdog with a new daemon timer, so each packet pushes the expiry 4 s
     * further out. It is synchronized together with the reset method, so the timer field changes
     * under one lock.
     */
    synchronized void decodeBikeDataRecived_startTimeOut()
    {
        decodeBikeDataRecived_resetTimeOut();

        if(mDecodeBikeDataRecivedTimeout == null){
            if (MyHomeFIT.DEBUG_HOMETRAINER_DATA) MyLog.info("");

            try {
                mDecodeBikeDataRecivedTimeout = new Timer("DecodeBikeDataRecived_timeoutTimer", true);
                mDecodeBikeDataRecivedTimeout.schedule(new TimerTask() {
                    public void run() {
                        MyLog.error("Fire Timeout ->");
                        decodeBikeDataRecived_executeTimeOut();
                    }
                }, decodeBikeDataRecived_timeOut);
            } catch (Exception e) {
                MyLog.error(e.getMessage());
            }
        }
    }

    /**
     * Cancels and drops the watchdog. Because of the null check, repeated calls do nothing.
     */
    synchronized void decodeBikeDataRecived_resetTimeOut()
    {
        if(mDecodeBikeDataRecivedTimeout != null) {
            if (MyHomeFIT.DEBUG_HOMETRAINER_DATA) MyLog.info("Clear");

            mDecodeBikeDataRecivedTimeout.cancel();
            mDecodeBikeDataRecivedTimeout.purge();
            mDecodeBikeDataRecivedTimeout = null;
        }
    }

    private void decodeBikeDataRecived_executeTimeOut()
    {
        if (MyHomeFIT.DEBUG_HOMETRAINER_DATA) MyLog.info("");
        decodeBikeDataRecived = false;
    }

    /**
     * Builds one SportData per tick. While running, elapsed time is the earlier segments plus the
     * current one. While paused it is the earlier segments only, and while stopped it is 0. Speed
     * is estimated from cadence and wheel diameter, and distance and calories are added over the
     * real time since the previous tick.
     */
    private void sendDataLoop()
    {
        // Cadence arrives in 0.5 rpm units, so halving gives rpm. For example, raw 170 becomes 85.
        int cadenceIns =  mInstantaneousCadence / 2;
        long actTimeStamp = System.currentTimeMillis();

        int seconds = 0;

        // For example, 90000 ms of earlier running time shows 90 s while paused.
        if(playMode == 2) // Pause
            seconds = (int) (pausendauerInMilliSek / 1000);

        if(mInstantaneousSpeed != 0)
            mInstantaneousSpeed_present = true;

        float speed2;

        if(playMode == 1) // Start
        {
            // For example, 120000 ms from earlier segments plus a start 30000 ms ago give 150 s,
            // shown as 2 min 30 s.
            seconds = ((int) ((pausendauerInMilliSek + System.currentTimeMillis()) - startTimestamp) / 1000);

            // Circumference (diameter x 3.14) times rpm gives mm/min. For example, 2000 mm at 85
            // rpm is 533800 mm/min, and times 60 / 1000000 that is about 32.0 km/h.
            double speed = (connector_base_helper.isBikeDiameterOverride() ? connector_base_helper.getBikeDiameterOverrideInMM() : diameterInMM) * 3.14 * cadenceIns; // mm/min
            double speedKmh = (speed  * 60) / 1000000; // km/h

            // A reported speed, in 0.01 km/h units, replaces the estimate unless a diameter
            // override is set. For example, 2550 becomes 25.5 km/h. Calories use the chosen km/h,
            // while the distance below uses speed3, which comes from the cadence estimate.
            if(mInstantaneousSpeed_present && !connector_base_helper.isBikeDiameterOverride())
                speedKmh = mInstantaneousSpeed / 100.0f;

            double speed3 = speed / 60.0;            // mm/sek

            // The first tick after a reset or connect has no lastTimeStamp and adds nothing.
            if(lastTimeStamp != 0)
            {
                double timeDiff = (actTimeStamp - lastTimeStamp) / 1000.0; // Sekunden seit letztem Durchlauf

                // Adds 0.38 x km/h per minute. For example, 30 km/h over 0.5 s adds 0.38 x 30 x
                // 0.5 / 60 = 0.095.
                dCalories += 0.38 * speedKmh * timeDiff / 60.0;

                // mm/s times seconds, divided by 1e6, gives km. For example, 8897 mm/s over 0.5 s
                // adds about 0.0044 km.
                dDistance += speed3 * timeDiff / 1000000; // km
            }

            speed2 = (float) speedKmh;
        }
        else
            speed2 = 0.0f;

        int min = seconds / 60;
        int sek = seconds % 60;

        int playModUse = playMode;

        // While a restart is pending, that is while the two counters differ, the workout is
        // reported as running.
        if(weiterStartCounterAktiv != weiterStartCounterNeu)
        {
            MyLog.info("playMode ist: " + playMode + "->1");
            playModUse = 1;
        }

        
        // The strap value replaces the bike's own heart rate only when the bike does not report
        // heart rate.
        int heartrate = mHeartRate;
        if (hrcSupported && !(Heart_Rate_Measurement_Supported))
            heartrate = hrc;
                    
        // Distance is sent in whole metres and calories truncated to whole numbers. The level
        // passed is the last target, not the measured resistance.
        SportData sportData =  new SportData(System.currentTimeMillis(), min, sek, (int) (dDistance * 1000.0), (int) dCalories, mInstantaneousPower,  heartrate, 0, speed2, (float) 0, level, cadenceIns, 0, playModUse, SportDataTyp.Sport, 0, 0);

        // noStartPressed is set by decodeIndoorBikeData when cadence is present but power is 0.
        if(noStartPressed) {
            sportData.setHint(SportData.HINT_PRESS_START_FOR_ALL_DATA);
        }
        if(weiterStartCounterAktiv != weiterStartCounterNeu)
        {
            MyLog.info("Weiterstart aktiv");
            sportData.setHint(SportData.HINT_WEITERSTART);
            // A restart can only finish on a tick where lastTimeStamp is 0. With playMode nonzero
            // it ends by copying the new counter and cancelling the restart timer. With playMode 0
            // it queues Reset and Start again, each only if an identical message is not already
            // queued.
            if(lastTimeStamp == 0)
            {
                if(playMode != 0)
                {
                    MyLog.info("Weiterstart beended");
                    weiterStartCounterAktiv = weiterStartCounterNeu;

                    resetTimeOutRestart();
                }
                else
                {                    
                    MyLog.info("Weiterstart reset erfolgt -> Start + SetLevel: " + saveLevel + " setWatt: " + savePower);

                    if (!contains(requestList, requestReset())) {
                        MyLog.info("Add requestReset");
                        requestList.add(requestReset());
                    }

                    if (!contains(requestList, startWorkout())) {
                        MyLog.info("Add startWorkout");
                        requestList.add(startWorkout());
                    }
                }
            }
        }

        sportData.setWeiterStartCounter(weiterStartCounterAktiv);
        
        // Stored after use, so the next tick adds values over exactly this interval.
        lastTimeStamp = actTimeStamp;

        if (callback == null)
            return;

        callback.onSportData(sportData);
    }

    private boolean noStartPressed;

    //Update Sport Data
    private void decodeIndoorBikeData(final byte[] bArr) {

        // Parses Indoor Bike Data: a 16-bit little-endian flag field in bytes 0-1, then the
        // optional fields in flag order, tracked by the offset j. A null packet is ignored.
        if (bArr == null) {
            MyLog.error("Kein bArr");

            return;
        }

        // Packets that arrive before control is granted are dropped, so the measured values stay
        // at zero until then.
        if (!freigabeCP) {
            MyLog.info("Keine Freigabe für Indoor Bike Data");
            return;
        }

        MyLog.info("Analyse - bArr=" + ByteUtiles.byteArraytoHexString(bArr) + " LEN=" + bArr.length);

        if(requestList != null) {
            for (int i = 0; i < requestList.size(); i++) {
                MyLog.info("requestList[" + i + "]: Data: " + ByteUtiles.byteArraytoHexString(requestList.get(i).getData()));
            }
        }


        // The base-class timeout is armed only while playMode is nonzero and cleared while
        // stopped.
        if(playMode != 0)
            startTimeOut();
        else
            resetTimeOut();

        // The flag and the 4 s watchdog are restarted on every accepted packet.
        decodeBikeDataRecived = true;
        decodeBikeDataRecived_startTimeOut();

        int j = 0;

        if(bArr.length > 0 ) {

            // Bit 0 works the other way round: when it is clear, instantaneous speed (0.01 km/h)
            // sits in bytes 2-3 and j moves past flags and speed to 4. When it is set there is no
            // speed and j starts at 2.
            if (!(ByteUtiles.isSet(bArr[0], 0))) {
                mInstantaneousSpeed = ByteUtiles.byteArrayToIntLSOMSO(Arrays.copyOfRange(bArr, 2, 4)); //0.01 km/h
                MyLog.info("Instantaneous Speed: " + mInstantaneousSpeed);
                j += 4;
            } else {
                MyLog.info("More Data");
                j += 2;
            }

            // Each present field moves j forward by its width, in this exact order. A wrong width
            // would shift every later field.
            if ((ByteUtiles.isSet(bArr[0], 1))) {
                mAverageSpeed = ByteUtiles.byteArrayToIntLSOMSO(Arrays.copyOfRange(bArr, j, j += 2));//0.01 km/h
                MyLog.info("Average Speed present: " + mAverageSpeed);
            }

            if (ByteUtiles.isSet(bArr[0], 2)) {
                mInstantaneousCadence = ByteUtiles.byteArrayToIntLSOMSO(Arrays.copyOfRange(bArr, j, j += 2));//0.5 /min
                MyLog.info("Instantaneous Cadence: " + mInstantaneousCadence);
            }

            if (ByteUtiles.isSet(bArr[0], 3)) {
                mAverageCadence = ByteUtiles.byteArrayToIntLSOMSO(Arrays.copyOfRange(bArr, j, j += 2));//0.5 /min
                MyLog.info("Average Cadence present: " + mAverageCadence);
            }

            if (ByteUtiles.isSet(bArr[0], 4))
            {
                // Total distance is 3 bytes wide, in metres.
                mTotalDistance = ByteUtiles.byteArrayToIntLSOMSO(Arrays.copyOfRange(bArr, j, j += 3)); // 1m
                MyLog.info("Total Distance Present: " + mTotalDistance);
            }

            if (ByteUtiles.isSet(bArr[0], 5))
            {
                mResistanceLevel = ByteUtiles.byteArrayToIntLSOMSO(Arrays.copyOfRange(bArr, j, j += 2));
                MyLog.info("Resistance Level Present: " + mResistanceLevel);
            }

            // noStartPressed is worked out again only when power is present. Cadence above 0 with
            // power 0 counts as the console not started. For example, cadence 160 with power 0
            // sets it.
            if (ByteUtiles.isSet(bArr[0], 6))
            {
                mInstantaneousPower = ByteUtiles.byteArrayToIntLSOMSO(Arrays.copyOfRange(bArr, j, j += 2)); //1 W
                MyLog.info("Instantaneous Power Present: " + mInstantaneousPower);

                noStartPressed = false;
                if ( ByteUtiles.isSet(bArr[0], 2) && mInstantaneousCadence > 0 &&  mInstantaneousPower == 0) {
                    MyLog.info("Kein Start gedrueckt erkannt");
                    noStartPressed = true;
                }
            }

            if (ByteUtiles.isSet(bArr[0], 7))
            {
                mAveragePower = ByteUtiles.byteArrayToIntLSOMSO(Arrays.copyOfRange(bArr, j, j += 2)); //1 W
                MyLog.info("Average Power Present: " + mAveragePower);
            }

            if (ByteUtiles.isSet(bArr[1], 0))
            {
                // The energy field holds total kcal (2 bytes), then per hour (2 bytes) and per
                // minute (1 byte). Only the total is kept, and the other three bytes are skipped.
                mExpendedEnergy = ByteUtiles.byteArrayToIntLSOMSO(Arrays.copyOfRange(bArr, j, j += 2)); //1kcal
                j += 3; // energy per hour (2 bytes) and energy per minute (1 byte)
                MyLog.info("Expended Energy Present: " + mExpendedEnergy);
            }

            // Any packet with heart rate sets Heart_Rate_Measurement_Supported, and from then on
            // sendDataLoop uses mHeartRate instead of the strap value.
            if (ByteUtiles.isSet(bArr[1], 1))
            {
                byte[] ba = Arrays.copyOfRange(bArr, j, j += 1);

                Heart_Rate_Measurement_Supported = true;
                mHeartRate = ByteUtiles.byteArrayToIntLSOMSO(ba); //1bpm
                MyLog.info("Heart Rate Present: " + mHeartRate);
            }

            if (ByteUtiles.isSet(bArr[1], 2))
            {
                mMetabolicEquivalent = ByteUtiles.byteArrayToIntLSOMSO(Arrays.copyOfRange(bArr, j, j += 1)); //0.1
                MyLog.info("Metabolic Equivalent Present: " + mMetabolicEquivalent);
            }

            if (ByteUtiles.isSet(bArr[1], 3))
            {
                mElapsedTime = ByteUtiles.byteArrayToIntLSOMSO(Arrays.copyOfRange(bArr, j, j += 2)); //1 sek
                MyLog.info("Elapsed Time Present: " + mElapsedTime);
            }

            if (ByteUtiles.isSet(bArr[1], 4))
            {
                mRemainingTime = ByteUtiles.byteArrayToIntLSOMSO(Arrays.copyOfRange(bArr, j, j += 2)); //1 sek
                MyLog.info("Remaining Time Present: " + mRemainingTime);
            }

            if (ByteUtiles.isSet(bArr[1], 5))
            {
                MyLog.info("Res(Bit 13) Present");
            }

            if (ByteUtiles.isSet(bArr[1], 6))
            {
                MyLog.info("Res(Bit 14) Present");
            }

            if (ByteUtiles.isSet(bArr[1], 7))
            {
                MyLog.info("Res(Bit 15) Present");
            }

        }
    }

    /**
     * Set when a heart rate service is found or a measurement arrives. hrc holds the latest strap
     * value in bpm.
     */
    boolean hrcSupported = false;
    int hrc = 0;

    /**
     * Handles a successful characteristic read. It marks the queue head answered when the head is
     * the same characteristic object and restarts the base timeout. It then decodes the range and
     * feature characteristics into the limits used to build commands. Range values are 6 bytes:
     * min, max and increment, each 16-bit little-endian.
     */
    private void decodeRead(BluetoothGattCharacteristic characteristic) {

        if (characteristic == null || characteristic.getUuid() == null) {
            MyLog.error("characteristic == null");

            callback_onError(Connector_Error.BluetoothGatt_Charateristic_Not_Found);
            return;
        }

        Uuids.GATTCharacteristic gattCharacteristic = Uuids.GATTCharacteristic.getCharacteristicForUUID(characteristic.getUuid());

        MyLog.info((gattCharacteristic != null ? gattCharacteristic.getName() : "Unbekannt") + "(0x" + characteristic.getUuid().toString().substring(4, 8) + ") Value: " + ByteUtiles.byteArraytoHexString(characteristic.getValue()));

        // Compared by object identity, so the head only counts as answered when it holds the same
        // BluetoothGattCharacteristic instance that the read callback passes in.
        if(!requestList.isEmpty() && (requestList.get(0).getReadCharacteristic() != null) && requestList.get(0).getReadCharacteristic() == characteristic) {

            requestList.get(0).setAwnsered(true);
            requestList.get(0).setData(characteristic.getValue());
        }

        startTimeOut();

        final byte[] bArr = characteristic.getValue();

        // For example, a value of min 10, max 240, increment 10 gives minLevel 1.0, maxLevel 24.0
        // and stepLevel 1.0, and level starts at 1.0.
        if (characteristic.getUuid().equals(CHARACTERISTIC_RESISTANCE_LEVEL_RANGE)) {

            resistance_level_range_not_Standard = true;

            minLevel = 0;
            maxLevel = 0;
            stepLevel = 0;
            initLevel = 0;

            if(bArr == null) {
                MyLog.error("CHARACTERISTIC_RESISTANCE_LEVEL_RANGE: Data==null");

                callback_onError(Connector_Error.FTMS_Error_No_Resistance_Level_Data);
                return;
            }

            if(bArr.length == 6) {

                resistance_level_range_not_Standard = false;

                stepLevel = ByteUtiles.byteArrayToIntLSOMSO(Arrays.copyOfRange(bArr, 4, 6)) / 10.0f; //0,1 Increment
                MyLog.info("CHARACTERISTIC_RESISTANCE_LEVEL_RANGE stepLevel: " + stepLevel);
                minLevel = ByteUtiles.byteArrayToIntLSOMSO(Arrays.copyOfRange(bArr, 0, 2)) / 10.0f; // Lowest
                MyLog.info("CHARACTERISTIC_RESISTANCE_LEVEL_RANGE minLevel: " + minLevel);
                // A minimum of 0 is raised to one step, so the start level is never 0.
                if(minLevel == 0)
                    minLevel = stepLevel;
                maxLevel = ByteUtiles.byteArrayToIntLSOMSO(Arrays.copyOfRange(bArr, 2, 4)) / 10.0f; //Highest
                MyLog.info("CHARACTERISTIC_RESISTANCE_LEVEL_RANGE maxLevel: " + maxLevel);
                level = initLevel = minLevel;

                ftmsNoResistance = false;

                // With a valid device range and no database preference, the device values are
                // kept.
                if ((connector_base_helper == null) || (connector_base_helper.getHometrainer() == null) || !connector_base_helper.getHometrainer().isUseDatabaseLevel()) {
                    return; //dann sind min/max level korrekt aus FTMS
                }
            } else {
                MyLog.warn("CHARACTERISTIC_RESISTANCE_LEVEL_RANGE Data not in spec -> length: " + bArr.length);
            }

            // Fallback order: the device range when valid, else the database entry when maxLevel
            // is 0 or the database is preferred, else a fixed 1..33 in steps of 1.
            // ftmsNoResistance records that the database has levels while the device gave no
            // maximum.
            ftmsNoResistance = false;

            if ((connector_base_helper != null) && (connector_base_helper.getHometrainer() != null)) {
                if (connector_base_helper.getHometrainer().getMaxLevel() > 0 && maxLevel == 0)
                    ftmsNoResistance = true;

                if ((maxLevel == 0) || connector_base_helper.getHometrainer().isUseDatabaseLevel()) {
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

        // A zero increment becomes 1, and a valid range sets power to minPower. Any other length
        // turns power targets off and leaves maxPower at 0, so whenever a trainer entry exists the
        // database range and support flag are used instead.
        if (characteristic.getUuid().equals(CHARACTERISTIC_POWER_RANGE)) {

            minPower = 0;
            maxPower = 0;
            stepPower = 1;
            initPower = 0;

            if(bArr.length == 6) {
                stepPower = ( (float) ByteUtiles.byteArrayToIntLSOMSO(Arrays.copyOfRange(bArr, 4, 6))); // Increment
                MyLog.info("CHARACTERISTIC_POWER_RANGE stepPower: " + stepPower);

                if(stepPower == 0) {
                    stepPower = 1;
                    MyLog.info("CHARACTERISTIC_POWER_RANGE stepPower FIX: " + stepPower);
                }

                minPower = ByteUtiles.byteArrayToIntLSOMSO(Arrays.copyOfRange(bArr, 0, 2)); // Lowest
                MyLog.info("CHARACTERISTIC_POWER_RANGE minPower: " + minPower);
                maxPower =ByteUtiles.byteArrayToIntLSOMSO(Arrays.copyOfRange(bArr, 2, 4)); //Highest
                MyLog.info("CHARACTERISTIC_POWER_RANGE maxPower: " + maxPower);

                MyLog.info("CHARACTERISTIC_POWER_RANGE Power_Target_Setting_Supported: " + Power_Target_Setting_Supported);
                power = initPower = minPower;
                return;
            }
            else {
                Power_Target_Setting_Supported = false;
                MyLog.warn("CHARACTERISTIC_POWER_RANGE Power_Target_Setting_Supported not Supported");
                MyLog.warn("CHARACTERISTIC_POWER_RANGE Data not in spec -> length: " + bArr.length);
            }

            MyLog.info("CHARACTERISTIC_POWER_RANGE Power_Target_Setting_Supported: " + Power_Target_Setting_Supported);

            if ((connector_base_helper != null) && (connector_base_helper.getHometrainer() != null)) {
                if ((maxPower == 0) || connector_base_helper.getHometrainer().isUseDatabaseWatt()) {
                    minPower = connector_base_helper.getHometrainer().getMinWatt();
                    maxPower = connector_base_helper.getHometrainer().getMaxWatt();
                    stepPower = connector_base_helper.getHometrainer().getStepWatt();
                    initPower = minPower;

                    // Power targets count as supported when the database allows level-to-watt
                    // conversion or direct watt targets.
                    Power_Target_Setting_Supported = connector_base_helper.getHometrainer().isLevelToWattConvert() || connector_base_helper.getHometrainer().isSupportWattTarget();

                    MyLog.info("CHARACTERISTIC_POWER_RANGE: Verwende min/max Power aus DB");
                    MyLog.info("CHARACTERISTIC_POWER_RANGE stepPower: " + stepPower);
                    MyLog.info("CHARACTERISTIC_POWER_RANGE minPower: " + minPower);
                    MyLog.info("CHARACTERISTIC_POWER_RANGE maxPower: " + maxPower);
                    MyLog.info("CHARACTERISTIC_POWER_RANGE Power_Target_Setting_Supported: " + Power_Target_Setting_Supported);
                    return;
                }
            }
        }

        // Speed range values are decoded in 0.01 km/h units and logged.
        if (characteristic.getUuid().equals(CHARACTERISTIC_SPEED_RANGE)) {

            if(bArr.length == 6) {
                float incSpeed = ByteUtiles.byteArrayToIntLSOMSO(Arrays.copyOfRange(bArr, 4, 5)) / 100.0f; //0,01 Increment
                MyLog.info("CHARACTERISTIC_SPEED_RANGE incSpeed: " + incSpeed);

                float minSpeed = ByteUtiles.byteArrayToIntLSOMSO(Arrays.copyOfRange(bArr, 0, 2)) / 100.0f; // Lowest
                MyLog.info("CHARACTERISTIC_SPEED_RANGE minSpeed: " + minSpeed);
                float maxSpeed = ByteUtiles.byteArrayToIntLSOMSO(Arrays.copyOfRange(bArr, 2, 4)) / 100.0f; //Highest
                MyLog.info("CHARACTERISTIC_SPEED_RANGE maxSpeed: " + maxSpeed);

            }
            else {
                MyLog.warn("CHARACTERISTIC_SPEED_RANGE Data not in spec -> length: " + bArr.length);
            }
        }

        // Incline range values are decoded in tenths and logged.
        if (characteristic.getUuid().equals(CHARACTERISTIC_INCLINATION_RANGE)) {

            if(bArr.length == 6) {
                float incIncline = ByteUtiles.byteArrayToIntLSOMSO(Arrays.copyOfRange(bArr, 4, 5)) / 10.0f; //0,1 Increment
                MyLog.info("CHARACTERISTIC_INCLINATION_RANGE incIncline: " + incIncline);

                float minIncline = ByteUtiles.byteArrayToIntLSOMSO(Arrays.copyOfRange(bArr, 0, 2)) / 10.0f; // Lowest
                MyLog.info("CHARACTERISTIC_INCLINATION_RANGE minIncline: " + minIncline);
                float maxIncline = ByteUtiles.byteArrayToIntLSOMSO(Arrays.copyOfRange(bArr, 2, 4)) / 10.0f; //Highest
                MyLog.info("CHARACTERISTIC_INCLINATION_RANGE maxIncline: " + maxIncline);
            }
            else {
                MyLog.warn("CHARACTERISTIC_INCLINATION_RANGE Data not in spec -> length: " + bArr.length);
            }
        }

        // Heart rate range values are decoded in bpm and logged.
        if (characteristic.getUuid().equals(CHARACTERISTIC_HEART_RATE_RANGE)) {

            if(bArr.length == 6) {
                int incHeartrate = ByteUtiles.byteArrayToIntLSOMSO(Arrays.copyOfRange(bArr, 4, 6)); //1 bpm Increment
                MyLog.info("CHARACTERISTIC_HEART_RATE_RANGE incHeartrate: " + incHeartrate);

                int minHeartrate = ByteUtiles.byteArrayToIntLSOMSO(Arrays.copyOfRange(bArr, 0, 2)); // Lowest
                MyLog.info("CHARACTERISTIC_HEART_RATE_RANGE minHeartrate: " + minHeartrate);
                int maxHeartrate = ByteUtiles.byteArrayToIntLSOMSO(Arrays.copyOfRange(bArr, 2, 4)); //Highest
                MyLog.info("CHARACTERISTIC_HEART_RATE_RANGE maxHeartrate: " + maxHeartrate);
            }
            else {
                MyLog.warn("CHARACTERISTIC_HEART_RATE_RANGE Data not in spec -> length: " + bArr.length);
            }
        }

        // A null value aborts with an error that also disconnects. Any length other than 8 marks
        // the device as non-standard and assumes heart rate support until the database decides
        // when control is granted.
        if (characteristic.getUuid().equals(CHARACTERISTIC_FITNESS_MACHINE_FEATURES)) {

            if (bArr == null) {
                callback_onError(Connector_Error.BluetoothGatt_Service_Not_Found);
                return;
            }

            fitness_machine_features_not_Standard = false;

            if(bArr.length != 8) {

                MyLog.warn("CHARACTERISTIC_FITNESS_MACHINE_FEATURES: Not Standard (8 Bytes) length: " + bArr.length);

                Heart_Rate_Measurement_Supported = true;
                withDataResponse = false;
                fitness_machine_features_not_Standard = true;
                return;
            }

            withDataResponse = true;

            // Bytes 0 and 1 map bit by bit to measured-field support, and byte 2 bit 0 to user
            // data retention.
            Average_Speed_Supported = (ByteUtiles.isSet(bArr[0], 0));
            if(Average_Speed_Supported)
                MyLog.info("CHARACTERISTIC_FITNESS_MACHINE_FEATURES: Average_Speed_Supported");

            Cadence_Supported = (ByteUtiles.isSet(bArr[0], 1));
            if(Cadence_Supported)
                MyLog.info("CHARACTERISTIC_FITNESS_MACHINE_FEATURES: Cadence_Supported");

            Total_Distance_Supported = (ByteUtiles.isSet(bArr[0], 2));
            if(Total_Distance_Supported)
                MyLog.info("CHARACTERISTIC_FITNESS_MACHINE_FEATURES: Total_Distance_Supported");

            Inclination_Supported = (ByteUtiles.isSet(bArr[0], 3));
            if(Inclination_Supported)
                MyLog.info("CHARACTERISTIC_FITNESS_MACHINE_FEATURES: Inclination_Supported");

            Elevation_Gain_Supported = (ByteUtiles.isSet(bArr[0],4));
            if(Elevation_Gain_Supported)
                MyLog.info("CHARACTERISTIC_FITNESS_MACHINE_FEATURES: Elevation_Gain_Supported");

            Pace_Supported = (ByteUtiles.isSet(bArr[0], 5));
            if(Pace_Supported)
                MyLog.info("CHARACTERISTIC_FITNESS_MACHINE_FEATURES: Pace_Supported");

            Step_Count_Supported = (ByteUtiles.isSet(bArr[0],6));
            if(Step_Count_Supported)
                MyLog.info("CHARACTERISTIC_FITNESS_MACHINE_FEATURES: Step_Count_Supported");

            Resistance_Level_Supported = (ByteUtiles.isSet(bArr[0], 7));
            if(Resistance_Level_Supported)
                MyLog.info("CHARACTERISTIC_FITNESS_MACHINE_FEATURES: Resistance_Level_Supported");

            Stride_Count_Supported = (ByteUtiles.isSet(bArr[1], 0));
            if(Stride_Count_Supported)
                MyLog.info("CHARACTERISTIC_FITNESS_MACHINE_FEATURES: Stride_Count_Supported");

            Expended_Energy_Supported = (ByteUtiles.isSet(bArr[1], 1));
            if(Expended_Energy_Supported)
                MyLog.info("CHARACTERISTIC_FITNESS_MACHINE_FEATURES: Expended_Energy_Supported");

            Heart_Rate_Measurement_Supported =(ByteUtiles.isSet(bArr[1],2));
            if(Heart_Rate_Measurement_Supported)
                MyLog.info("CHARACTERISTIC_FITNESS_MACHINE_FEATURES: Heart_Rate_Measurement_Supported");

            Metabolic_Equivalent_Supported =(ByteUtiles.isSet(bArr[1],3));
            if(Metabolic_Equivalent_Supported)
                MyLog.info("CHARACTERISTIC_FITNESS_MACHINE_FEATURES: Metabolic_Equivalent_Supported");

            Elapsed_Time_Supported = (ByteUtiles.isSet(bArr[1], 4));
            if(Elapsed_Time_Supported)
                MyLog.info("CHARACTERISTIC_FITNESS_MACHINE_FEATURES: Elapsed_Time_Supported");

            Remaining_Time_Supported = (ByteUtiles.isSet(bArr[1], 5));
            if(Remaining_Time_Supported)
                MyLog.info("CHARACTERISTIC_FITNESS_MACHINE_FEATURES: Remaining_Time_Supported");

            Power_Measurement_Supported = (ByteUtiles.isSet(bArr[1], 6));
            if(Power_Measurement_Supported)
                MyLog.info("CHARACTERISTIC_FITNESS_MACHINE_FEATURES: Power_Measurement_Supported");

            Force_on_Belt_and_Power_Output_Supported = (ByteUtiles.isSet(bArr[1], 7));
            if(Force_on_Belt_and_Power_Output_Supported)
                MyLog.info("CHARACTERISTIC_FITNESS_MACHINE_FEATURES: Force_on_Belt_and_Power_Output_Supported");


            User_Data_Retention_Supported = (ByteUtiles.isSet(bArr[2], 0));
            if(User_Data_Retention_Supported)
                MyLog.info("CHARACTERISTIC_FITNESS_MACHINE_FEATURES: User_Data_Retention_Supported");

            Speed_Target_Setting_Supported = (ByteUtiles.isSet(bArr[4], 0));
            if(Speed_Target_Setting_Supported)
                MyLog.info("CHARACTERISTIC_FITNESS_MACHINE_FEATURES: Speed_Target_Setting_Supported");

            Inclination_Target_Setting_Supported = (ByteUtiles.isSet(bArr[4], 1));
            if(Inclination_Target_Setting_Supported)
                MyLog.info("CHARACTERISTIC_FITNESS_MACHINE_FEATURES: Inclination_Target_Setting_Supported");

            // Resistance target support here and simulation support in byte 5 decide, in
            // levelWorkout, whether a level is sent as opcode 0x04 or as simulation parameters.
            Resistance_Target_Setting_Supported = (ByteUtiles.isSet(bArr[4], 2));
            if(Resistance_Target_Setting_Supported)
                MyLog.info("CHARACTERISTIC_FITNESS_MACHINE_FEATURES: Resistance_Target_Setting_Supported");

            // This power target flag can be overwritten later by the power range read or by the
            // database when control is granted.
            Power_Target_Setting_Supported = (ByteUtiles.isSet(bArr[4], 3));
            if(Power_Target_Setting_Supported)
                MyLog.info("CHARACTERISTIC_FITNESS_MACHINE_FEATURES: Power_Target_Setting_Supported");

            Heart_Rate_Target_Setting_Supported = (ByteUtiles.isSet(bArr[4], 4));
            if(Heart_Rate_Target_Setting_Supported)
                MyLog.info("CHARACTERISTIC_FITNESS_MACHINE_FEATURES: Heart_Rate_Target_Setting_Supported");

            Targeted_Expended_Energy_Configuration_Supported = (ByteUtiles.isSet(bArr[4], 5));
            if(Targeted_Expended_Energy_Configuration_Supported)
                MyLog.info("CHARACTERISTIC_FITNESS_MACHINE_FEATURES: Targeted_Expended_Energy_Configuration_Supported");

            Targeted_Step_Number_Configuration_Supported = (ByteUtiles.isSet(bArr[4], 6));
            if(Targeted_Step_Number_Configuration_Supported)
                MyLog.info("CHARACTERISTIC_FITNESS_MACHINE_FEATURES: Targeted_Step_Number_Configuration_Supported");

            Targeted_Stride_Number_Configuration_Supported = (ByteUtiles.isSet(bArr[4], 7));
            if(Targeted_Stride_Number_Configuration_Supported)
                MyLog.info("CHARACTERISTIC_FITNESS_MACHINE_FEATURES: Targeted_Stride_Number_Configuration_Supported");

            Targeted_Distance_Configuration_Supported = (ByteUtiles.isSet(bArr[5], 0));
            if(Targeted_Distance_Configuration_Supported)
                MyLog.info("CHARACTERISTIC_FITNESS_MACHINE_FEATURES: Targeted_Distance_Configuration_Supported");

            Targeted_Training_Time_Configuration_Supported = (ByteUtiles.isSet(bArr[5], 1));
            if(Targeted_Training_Time_Configuration_Supported)
                MyLog.info("CHARACTERISTIC_FITNESS_MACHINE_FEATURES: Targeted_Training_Time_Configuration_Supported");

            Targeted_Time_in_Two_Heart_Rate_Zones_Configuration_Supported = (ByteUtiles.isSet(bArr[5], 2));
            if(Targeted_Time_in_Two_Heart_Rate_Zones_Configuration_Supported)
                MyLog.info("CHARACTERISTIC_FITNESS_MACHINE_FEATURES: Targeted_Time_in_Two_Heart_Rate_Zones_Configuration_Supported");

            Targeted_Time_in_Three_Heart_Rate_Zones_Configuration_Supported = (ByteUtiles.isSet(bArr[5], 3));
            if(Targeted_Time_in_Three_Heart_Rate_Zones_Configuration_Supported)
                MyLog.info("CHARACTERISTIC_FITNESS_MACHINE_FEATURES: Targeted_Time_in_Three_Heart_Rate_Zones_Configuration_Supported");

            Targeted_Time_in_Five_Heart_Rate_Zones_Configuration_Supported = (ByteUtiles.isSet(bArr[5], 4));
            if(Targeted_Time_in_Five_Heart_Rate_Zones_Configuration_Supported)
                MyLog.info("CHARACTERISTIC_FITNESS_MACHINE_FEATURES: Targeted_Time_in_Five_Heart_Rate_Zones_Configuration_Supported");

            Indoor_Bike_Simulation_Parameters_Supported = (ByteUtiles.isSet(bArr[5], 5));
            if(Indoor_Bike_Simulation_Parameters_Supported)
                MyLog.info("CHARACTERISTIC_FITNESS_MACHINE_FEATURES: Indoor_Bike_Simulation_Parameters_Supported");

            Wheel_Circumference_Configuration_Supported = (ByteUtiles.isSet(bArr[5],6));
            if(Wheel_Circumference_Configuration_Supported)
                MyLog.info("CHARACTERISTIC_FITNESS_MACHINE_FEATURES: Wheel_Circumference_Configuration_Supported");

            Spin_Down_Control_Supported = (ByteUtiles.isSet(bArr[5],7));
            if(Spin_Down_Control_Supported)
                MyLog.info("CHARACTERISTIC_FITNESS_MACHINE_FEATURES: Spin_Down_Control_Supported");

            Targeted_Cadence_Configuration_Supported =(ByteUtiles.isSet(bArr[6], 0));
            if(Targeted_Cadence_Configuration_Supported)
                MyLog.info("CHARACTERISTIC_FITNESS_MACHINE_FEATURES: Targeted_Cadence_Configuration_Supported");
        }

        // A battery level read is decoded the same way as a battery notification.
        if (characteristic.getUuid().equals(BATTERY_LEVEL_UUID)) {
            decodeBatteryLevel(characteristic.getValue());
        }
    }

    /**
     * Changed only by setStartSport, setPauseSport and setResetSport. It is read by the data loop,
     * the queue refill, the bike data timeout and disconnect handling.
     */
    private int playMode = 0; // 0 = Stop, 1 = Start, 2 = Pause

    /**
     * Removes duplicates by comparing payload bytes only. For example, two level-5 resistance
     * messages (04 32) match, while level 5 and level 6 do not, so a new level is queued behind an
     * older one.
     */
    private boolean contains(List<BluetoothDataModel> arrayList, BluetoothDataModel bluetoothDataModel)
    {
        if ((arrayList == null) || (arrayList.size() == 0))
            return false;

        for (int i = 0; i < arrayList.size(); i++) {

            if(Arrays.equals(arrayList.get(i).getData(),bluetoothDataModel.getData())) {
                return true;
            }
        }

        return false;
    }
    
    /**
     * Shared by the queue thread, the GATT callbacks and the workout setters. Only the head is
     * worked on, and only the queue task removes entries.
     */
    private final List<BluetoothDataModel> requestList = Collections.synchronizedList(new ArrayList<>());

    /**
     * Applies the effect of a successful control-point write, using the value passed by the write
     * callback. A value starting with 0x80 is a response frame: the opcode is byte 1 and data
     * starts at the result byte. Otherwise the value is the command itself, and parameters start
     * at data[1] in both forms.
     */
    private void decodeControlPoint(byte[] bArr)
    {
        byte[] dataTemp;

        if(bArr == null) {
            MyLog.error("No bytes");
            return;
        }

        MyLog.info("data: " + ByteUtiles.byteArraytoHexString(bArr));

        byte opCode = bArr[0];
        byte[] data = bArr;

        if(opCode == (byte) 0x80)
        {
            MyLog.info("From onCharacteristicChanged");

            opCode = bArr[1];
            // A bare 3-byte response (80, opcode, result) keeps only the opcode, so every case
            // that needs parameters finds data.length < 2 and returns.
            if(bArr.length > 3)
            {
                dataTemp = Arrays.copyOfRange(bArr, 2, bArr.length);

                data = dataTemp;
                MyLog.info("newdata: " + ByteUtiles.byteArraytoHexString(data));
            }
            else
            {
                data = new byte[]{opCode};
            }

        }

        switch (opCode){
            case 0x00 :
                MyLog.info("Request Control");

                // Only the first granted control does setup: it loads database overrides, builds
                // DeviceSettings, reports connected, and starts the data watchdog and the 500 ms
                // data loop. Later grants, from requestcontroler or after control was lost, only
                // keep freigabeCP true.
                if (!freigabeCP) {

                    if (connector_base_helper != null) {
                        if (connector_base_helper.getUser() != null) {
                            if (connector_base_helper.getHometrainer() != null) {

                                if (connector_base_helper.isBikeDiameterOverride())
                                    diameterInMM = connector_base_helper.getBikeDiameterOverrideInMM();

                                if(fitness_machine_features_not_Standard) {
                                    MyLog.info("Heart_Rate_Measurement_Supported von DB");
                                    Heart_Rate_Measurement_Supported =  connector_base_helper.getHometrainer().hasHrc();
                                }

                                // The database range wins when the device range was not standard
                                // or when the database is preferred. Min and max are cut to whole
                                // levels.
                                if (resistance_level_range_not_Standard || connector_base_helper.getHometrainer().isUseDatabaseLevel()) {
                                    MyLog.info("UseDatabaseLevel: " + connector_base_helper.getHometrainer().isUseDatabaseLevel());

                                    minLevel = ((int) connector_base_helper.getHometrainer().getMinLevel());
                                    maxLevel = ((int) connector_base_helper.getHometrainer().getMaxLevel());
                                    stepLevel = connector_base_helper.getHometrainer().getStepLevel();
                                    dividerLevel = connector_base_helper.getHometrainer().getDividerLevel();
                                    initLevel = minLevel;
                                    MyLog.info("Verwende min/max Level aus DB");
                                }

                                levelToWattConvert = connector_base_helper.getHometrainer().isLevelToWattConvert();

                                levelToSimConvert = connector_base_helper.getHometrainer().isLevelToSimConvert();
                                levelToSimConverterWithMaxSteigungInPercent = connector_base_helper.getHometrainer().getLevelToSimConverterWithMaxSteigungInPercent();

                                if (connector_base_helper.getHometrainer().isUseDatabaseWatt()) {
                                    minPower = connector_base_helper.getHometrainer().getMinWatt();
                                    maxPower = connector_base_helper.getHometrainer().getMaxWatt();
                                    stepPower = connector_base_helper.getHometrainer().getStepWatt();
                                    initPower = minPower;

                                    Power_Target_Setting_Supported = connector_base_helper.getHometrainer().isLevelToWattConvert() || connector_base_helper.getHometrainer().isSupportWattTarget();
                                }
                            }
                        }
                    }

                    MyLog.info("levelToWattConvert: " + levelToWattConvert);
                    MyLog.info("levelToSimConvert: " + levelToSimConvert);

                    MyLog.info("minLevel: " + minLevel);
                    MyLog.info("maxLevel: " + maxLevel);
                    MyLog.info("stepLevel: " + stepLevel);
                    MyLog.info("levelToSimConverterWithMaxSteigungInPercent: " + levelToSimConverterWithMaxSteigungInPercent);
                    MyLog.info("dividerLevel: " + dividerLevel);

                    MyLog.info("minPower: " + minPower);
                    MyLog.info("maxPower: " + maxPower);
                    MyLog.info("stepPower: " + stepPower);
                    MyLog.info("Power_Target_Setting_Supported: " + Power_Target_Setting_Supported);

                    MyLog.info("diameterInMM: " + diameterInMM);

                    MyLog.info("hrcSupported: " + hrcSupported);
                    MyLog.info("Heart_Rate_Measurement_Supported: " + Heart_Rate_Measurement_Supported);

                    // Heart rate counts as available when either the strap or the bike reports it.
                    deviceSettings = new DeviceSettings( mBluetooth_Connected_DeviceName, mBluetooth_Connected_DeviceAddress
                            , minLevel, maxLevel, 0, 0, minPower, maxPower, stepPower, Power_Target_Setting_Supported, diameterInMM
                            , (hrcSupported || Heart_Rate_Measurement_Supported) ? (byte) 1 : 0, (byte) 1,(byte) 1);

                    deviceSettings.setHasNoFTMSResistance(ftmsNoResistance);
                    deviceSettings.setStepLevel(stepLevel);

                    MyLog.info("DeviceSettings: " + deviceSettings.toString());

                    callback_onMessage(context.getString(R.string.message_alle_geraetedaten_erhalten));
                    callback_onConnected(deviceSettings);

                    MyLog.info("Stoppe Timeout, falls keine Daten gesendet werden");
                    resetTimeOut();

                    decodeBikeDataRecived = false;
                    // The watchdog starts here even before any bike data, so decodeBikeDataRecived
                    // is false at first and stays false unless packets arrive.
                    decodeBikeDataRecived_startTimeOut();
                    startSendDataLoop();
                }

                freigabeCP = true;

                break;

            // Reset restores the start targets and saves them as the values a later resume will
            // use.
            case 0x01 :
                level = initLevel;
                power = initPower;

                saveLevel = level;
                savePower = power;

                MyLog.info("Reset");
                break;
            case 0x02 :
                MyLog.info("Set Speed");

                if(data.length <2) {
                    MyLog.info("No Data");
                    return;
                }

                // The parameter is 16-bit little-endian in data[1..2]. For example, 10 27 gives
                // 0x2710 = 10000, logged as 100.00.
                int speed1 = (data[1] & 0xff) + ((data[2] & 0xff) << 8);
                MyLog.info(String.format(Locale.getDefault(), "speed=%.2f", speed1 / 100.0f));
                break;
            case 0x03 :
                MyLog.info("Set Incline");

                if(data.length <2) {
                    MyLog.info("No Data");
                    return;
                }

                // Incline is in tenths. For example, 0x0032 = 50 is logged as 5.0.
                int incline1 = (data[1] & 0xff) + ((data[2] & 0xff) << 8);
                double incline2 = incline1 / 10.0;
                MyLog.info("Desired Incline: " + incline2);
                MyLog.info(String.format(Locale.getDefault(),"grade=%.2f", incline2));

                break;
            case 0x04 :
                MyLog.info("Set Resistance Level");

                if(data.length <2) {
                    MyLog.info("No Data");
                    return;
                }

                MyLog.info("Desired Level: " + (data[1] & 0xff));
                break;
            case 0x05 :
                MyLog.info("Set Power");

                if(data.length <2) {
                    MyLog.info("No Data");
                    return;
                }

                // Power is in watts, little-endian. For example, 2C 01 is 300 W.
                int desiredPower = (data[1] & 0xff) + ((data[2] & 0xff) << 8);
                MyLog.info("Desired Power: " + desiredPower);
                break;
            case 0x06 :
                MyLog.info("Set HRC");

                if(data.length <2) {
                    MyLog.info("No Data");
                    return;
                }

                MyLog.info("Desired HR: " + (data[1] & 0xff));
                break;
            case 0x07 :
                MyLog.info("Start/Resume");
                break;
            // Parameter 1 means stop and any other value means pause. Pause saves the current
            // level and power for setStartSport.
            case 0x08 :
                MyLog.info("Stop/Pause");

                if(data.length <2) {
                    MyLog.info("No Data");
                    return;
                }

                if(data[1] == 0x01) {
                    MyLog.info("Stop");

                }
                else {
                    saveLevel = level;
                    savePower = power;

                    MyLog.info("Pause");
                }
                break;
            case 0x09 :
                MyLog.info("Set Expended Power");

                if(data.length <2) {
                    MyLog.info("No Data");
                    return;
                }

                int expendedPower = (data[1] & 0xff) + ((data[2] & 0xff) << 8);
                MyLog.info("Desired Expended Power: " + expendedPower);
                break;
            case 0x0A :
                MyLog.info("Set Steps");

                if(data.length <2) {
                    MyLog.info("No Data");
                    return;
                }

                int steps = (data[1] & 0xff) + ((data[2] & 0xff) << 8);
                MyLog.info("Desired Steps: " + steps);
                break;
            // Simulation parameters: wind in data[1..2] / 1000, grade in data[3..4] / 100, and
            // then one byte each for crr and cw. They are decoded and logged only.
            case 0x11 :

                if(data.length <2) {
                    MyLog.info("No Data");
                    return;
                }

                float f_wind_speed = ByteUtiles.byteArrayToIntLSOMSO(Arrays.copyOfRange(data, 1, 3)) / 1000.0f;
                float f_grade = ByteUtiles.byteArrayToIntLSOMSO(Arrays.copyOfRange(data, 3, 5)) / 100.0f;
                float f_crr = ByteUtiles.byteArrayToIntLSOMSO(Arrays.copyOfRange(data, 5, 6)) / 1000.0f;
                float f_cw = ByteUtiles.byteArrayToIntLSOMSO(Arrays.copyOfRange(data, 6, 7)) / 100.0f;

                // This local hides the level field, so logging here leaves the current target as
                // it is.
                int level = (int) f_grade * 10; // convert "Grade" to level
                float f_flevel = 0;

                if(levelToSimConverterWithMaxSteigungInPercent != 0)
                {
                    // Same slope mapping as simBikeWorkout: atan(slope / 100) in degrees, divided
                    // by maxLevel and multiplied by the grade, rounded to 3 places and then
                    // multiplied by 100.
                    f_flevel = 100.0f * Utils.floatRound( ((float) Utils.doubleRound( Math.atan((0.01 * connector_base_helper.getHometrainer().getLevelToSimConverterWithMaxSteigungInPercent())) * (180.0 / Math.PI), 2)) / maxLevel * f_grade, 3);
                }

                MyLog.info("Bike Simulation - wind_speed: " + f_wind_speed +  "mps Grade: " + f_grade + "% flevel:" + f_flevel + " level: " + level + " crr: " + f_crr + " cw: " + f_cw + "kg/m");
                break;
            default :
                MyLog.info("Unbekanntes Kommando: " + ByteUtiles.byteArraytoHexString(data));
                break;
        }
    }

    /**
     * Logs control-point indications, with names for the opcode and the result code. Values
     * shorter than 3 bytes are ignored. A non-response value is logged with result Success.
     */
    private void decodeControlPoint_iOniO(byte[] bArr)
    {
        byte[] dataTemp;

        if(bArr == null) {
            MyLog.error("No bytes");
            return;
        }

        if(bArr.length < 3) {
            MyLog.error("Less bytes (" + "<3" + ")");
            return;
        }

        MyLog.info("data: " + ByteUtiles.byteArraytoHexString(bArr));

        byte opCode = bArr[0];
        byte resultCode = (byte) 0x01;

        byte[] data = bArr;

        if(opCode == (byte) 0x80)
        {
            opCode = bArr[1];
            resultCode = bArr[2];

            if(bArr.length > 3)
            {
                dataTemp = Arrays.copyOfRange(bArr, 2, bArr.length);

                data = dataTemp;
                MyLog.info("newdata: " + ByteUtiles.byteArraytoHexString(data));
            }
        }

        String res = "";
        switch (resultCode){
            case 0x01 :
                res = "Success";
                break;
            case 0x02 :
                res = "Op Code not supported";
                break;
            case 0x03 :
                res = "Invalid Parameter";
                break;
            case 0x04 :
                res = "Operation Failed";
                break;
            case 0x05 :
                res = "Control Not Permitted";
                break;
            default :
                res = "Reserved for Future Use";
                break;
        }

        switch (opCode){
            case 0x00 :
                MyLog.info("Request Control " + res);
                break;
            case 0x01 :
                MyLog.info("Reset " + res);
                break;
            case 0x02 :
                MyLog.info("Set Speed " + res);
                break;
            case 0x03 :
                MyLog.info("Set Incline " + res);
                break;
            case 0x04 :
                MyLog.info("Set Resistance Level " + res);
                break;
            case 0x05 :
                MyLog.info("Set Power " + res);
                break;
            case 0x06 :
                MyLog.info("Set HRC " + res);
                break;
            case 0x07 :
                MyLog.info("Start/Resume " + res);
                break;
            case 0x08 :
                MyLog.info("Stop/Pause " + res);
                break;
            case 0x09 :
                MyLog.info("Set Expended Power " + res);
                break;
            case 0x0A :
                MyLog.info("Set Steps " + res);
                break;
            case 0x11 :
                MyLog.info("Bike Simulation " + res);
                break;
            default :
                MyLog.info("Unbekanntes Kommando: " + ByteUtiles.byteArraytoHexString(data) + " " + res);
                break;
        }
    }

    /**
     * Logs the training status code in byte 1. Byte 0 holds its flags.
     */
    private void decodeTrainingStatus(byte[] bArr)
    {
        if(bArr == null) {
            MyLog.error("No bytes");
            return;
        }

        if(bArr.length < 1) {
            MyLog.error("Less bytes (" + "<3" + ")");
            return;
        }

        MyLog.info("data: " + ByteUtiles.byteArraytoHexString(bArr));

        switch (bArr[1]){
            case 0x00 :
                MyLog.info("Other");
                break;
            case 0x01 :
                MyLog.info("Idle");
                break;
            case 0x02 :
                MyLog.info("Warming Up");
                break;
            case 0x03 :
                MyLog.info("Low Intensity Interval");
                break;
            case 0x04 :
                MyLog.info("High Intensity Interval");
                break;
            case 0x05 :
                MyLog.info("Recovery Interval");
                break;
            case 0x06 :
                MyLog.info("Isometric");
                break;
            case 0x07 :
                MyLog.info("Heart Rate Control");
                break;
            case 0x08 :
                MyLog.info("Fitness Test");
                break;
            case 0x09 :
                MyLog.info("Speed Outside of Control Region - Low");
                break;
            case 0x0A :
                MyLog.info("Speed Outside of Control Region - High");
                break;
            case 0x0B :
                MyLog.info("Cool Down");
                break;
            case 0x0C :
                MyLog.info("Watt Control");
                break;
            case 0x0D :
                MyLog.info("Manual Mode (Quick Start)");
                break;
            case 0x0E :
                MyLog.info("Pre-Workout");
                break;
            case (byte) 0x0F :
                MyLog.info("Post-Workout");
                break;
            default :
                MyLog.info("Reserved for Future Use: " + ByteUtiles.byteArraytoHexString(bArr));
                break;
        }
    }

    /**
     * Only Control Permission Lost (0xFF) triggers an action: it queues a new Request Control
     * unless one is already pending. Every other code is logged.
     */
    private void decodeFitnessMachineStatus(byte[] bArr)
    {
        if(bArr == null) {
            MyLog.error("No bytes");
            return;
        }

        MyLog.info("data: " + ByteUtiles.byteArraytoHexString(bArr));

        switch (bArr[0]) {
            case (byte) 0xFF:
                MyLog.info("Control Permission Lost");

                if (!contains(requestList, requestControl())) {
                    MyLog.info("Add requestControl");
                    requestList.add(requestControl());
                }
                break;
            case 0x00:
                MyLog.info("Reserved for Future Use");
                break;
            case 0x01:
                MyLog.info("Reset");
                break;
            case 0x02:
                MyLog.info("Fitness Machine Stopped or Paused by the User");

                if(bArr.length < 2)
                    break;

                switch (bArr[1]) {
                    case 0x01:
                        MyLog.info("Stop on Device");
                        break;
                    case 0x02:
                        MyLog.info("Pause on Device");
                        break;
                    default:
                        MyLog.info("Reserved for Future Use");
                    }
                break;
            case 0x03:
                MyLog.info("Fitness Machine Stopped by Safety Key");
                break;
            case 0x04:
                MyLog.info("Fitness Machine Started or Resumed by the User");
                break;
            case 0x05:
                MyLog.info("Target Speed Changed");
                break;
            case 0x06:
                MyLog.info("Target Incline Changed");
                break;
            case 0x07:
                MyLog.info("Target Resistance Level Changed");
                break;
            case 0x08:
                MyLog.info("Target Power Changed");
                break;
            case 0x09:
                MyLog.info("Target Heart Rate Changed");
                break;
            case 0x0A:
                MyLog.info("Targeted Expended Energy Changed");
                break;
            case 0x0B:
                MyLog.info("Targeted Number of Steps Changed");
                break;
            case 0x0C:
                MyLog.info("Targeted Number of Strides Changed");
                break;
            case 0x0D:
                MyLog.info("Targeted Distance Changed");
                break;
            case 0x0E:
                MyLog.info("Targeted Training Time Changed");
                break;
            case 0x0F:
                MyLog.info("Targeted Time in Two Heart Rate Zones Changed");
                break;
            case 0x10:
                MyLog.info("Targeted Time in Three Heart Rate Zones Changed");
                break;
            case 0x11:
                MyLog.info("Targeted Time in Five Heart Rate Zones Changed");
                break;
            case 0x12:

                // The simulation parameters here start at byte 1, right after the status opcode,
                // with the same scales as in decodeControlPoint.
                float f_wind_speed = ByteUtiles.byteArrayToIntLSOMSO(Arrays.copyOfRange(bArr, 1, 3)) / 1000.0f;
                float f_grade = ByteUtiles.byteArrayToIntLSOMSO(Arrays.copyOfRange(bArr, 3, 5)) / 100.0f;
                float f_crr = ByteUtiles.byteArrayToIntLSOMSO(Arrays.copyOfRange(bArr, 5, 6)) / 1000.0f;
                float f_cw = ByteUtiles.byteArrayToIntLSOMSO(Arrays.copyOfRange(bArr, 6, 7)) / 100.0f;

                int level = (int) f_grade * 10; // convert "Grade" to level
                float f_flevel = 0;

                if(levelToSimConverterWithMaxSteigungInPercent != 0)
                {
                    f_flevel = 100.0f * Utils.floatRound( ((float) Utils.doubleRound( Math.atan((0.01 * connector_base_helper.getHometrainer().getLevelToSimConverterWithMaxSteigungInPercent())) * (180.0 / Math.PI), 2)) / maxLevel * f_grade, 3);
                }

                MyLog.info("Indoor Bike Simulation Parameters Changed - wind_speed: " + f_wind_speed +  "mps Grade: " + f_grade + "% level:" + f_flevel + " level: " + level +  " crr: " + f_crr + " cw: " + f_cw + "kg/m");
                break;
            case 0x13:
                MyLog.info("Wheel Circumference Changed");
                break;
            case 0x14:
                MyLog.info("Spin Down Status");
                break;
            case 0x15:
                MyLog.info("Targeted Cadence Changed");
                break;
            default:
                MyLog.info("Unbekanntes Antwort: " + ByteUtiles.byteArraytoHexString(bArr));
                break;
        }
    }

    /**
     * Bit 0 of the flags clear means one byte of bpm in byte 1. When it is set, the value is
     * 16-bit little-endian in bytes 1-2. For example, 2C 01 gives 44 + 256 = 300.
     */
    private void decodeHeartrateMeasurement(byte[] bArr)
    {
        if(bArr == null) {
            MyLog.error("No bytes");
            return;
        }

        MyLog.info("data: " + ByteUtiles.byteArraytoHexString(bArr));

        hrcSupported = true;

        int    flags = (bArr[0] & 0xff);

        if(flags % 2 == 0) {
            hrc = (bArr[1] & 0xff);
            MyLog.info("Hr:" + hrc + " hrcSupported: " + hrcSupported);
        }
        else {
            int HrLo = (bArr[1] & 0xff);
            int HrHi = (bArr[2] & 0xff) * 256;
            hrc = HrLo + HrHi;

            MyLog.info("HrLo:" + HrLo + " - HrHi:" + HrHi + " - Hr:" + hrc + " hrcSupported: " + hrcSupported);
        }
    }


    /**
     * Posts the level on the global EventBus with 1 added. For example, a reading of 80 is posted
     * as 81.
     */
    private void decodeBatteryLevel(byte[] bArr)
    {
        if(bArr == null) {
            MyLog.error("No bytes");
            return;
        }

        MyLog.info("data: " + ByteUtiles.byteArraytoHexString(bArr));

        int batteryLevel = bArr[0] & 0xff;
        MyLog.info("Battery: " + batteryLevel);

        EventBus.getDefault().post(new EventBus_Event(EventBus_Constants.Event.MSG_BATTERY_HOMETRAINER, batteryLevel+1));
    }

    /**
     * Writes with response (WRITE_TYPE_DEFAULT). True only means the write was started; completion
     * arrives in onCharacteristicWrite. A null GATT or a null characteristic raises an error that
     * also disconnects. A permission error does not disconnect.
     */
    private boolean command_send_to_BT_Device(BluetoothGattCharacteristic characteristic, byte[] data) {

        if(mBluetoothGatt == null){
            MyLog.error("mBluetoothGatt null");

            callback_onError(Connector_Error.BluetoothAdapter_Null);
            return false;
        }

        if (Utils.checkAndroid12BluetoothPermission(context) ) {
            MyLog.error("No Bluetooth permission");
            callback_onError(Connector_Error.Bluetooth_No_Permission);
            return false;
        }

        if (characteristic == null) {
            MyLog.error("Charateristic not found! ");
            callback_onError(Connector_Error.BluetoothGatt_Tx_Charateristic_Not_Found);
            return false;
        }

        MyLog.info("Send to " + Uuids.getGATTCharacteristicName(characteristic) + " - " + ByteUtiles.byteArraytoHexString(data));
        characteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
        characteristic.setValue(data);

        boolean result = mBluetoothGatt.writeCharacteristic(characteristic);

        if(!result)
            MyLog.debug("Tx charateristic writeCharacteristic TX error");

        return result;
    }

    /**
     * Starts an asynchronous read whose result arrives in onCharacteristicRead. A null GATT or a
     * null characteristic just returns false, without an error callback.
     */
    private boolean command_read_to_BT_Device(BluetoothGattCharacteristic characteristic) {

        if (mBluetoothGatt == null) {
            MyLog.error("mBluetoothGatt null");

            return false;
        }

        if (Utils.checkAndroid12BluetoothPermission(context) ) {
            MyLog.error("No Bluetooth permission");
            callback_onError(Connector_Error.Bluetooth_No_Permission);
            return false;
        }

        if (characteristic == null) {
            MyLog.error("Charateristic not found!");
            return false;
        }

        MyLog.info("Read from BT: " + Uuids.getGATTCharacteristicName(characteristic));

        boolean result = mBluetoothGatt.readCharacteristic(characteristic);

        if(!result)
            MyLog.debug("charateristic notifyCharacteristic error");

        return result;
    }


    @Override
    protected void btGattCallback_onReadRemoteRssi(BluetoothGatt gatt, int rssi, int status) {
        if (status == BluetoothGatt.GATT_SUCCESS)
            callback_onRSSI(rssi);
    }

    /**
     * Sends each notification to its decoder by comparing the UUID text, ignoring case.
     */
    @Override
    protected void btGattCallback_onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {

        //Notify-Nachrichten
        MyLog.info(Uuids.GATTCharacteristicLogString(gatt, characteristic, -1));

        if (characteristic.getUuid().toString().equalsIgnoreCase(CHARACTERISTIC_INDOOR_BIKE_DATA.toString())) {
            decodeIndoorBikeData(characteristic.getValue());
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

        if (characteristic.getUuid().equals(BATTERY_LEVEL_UUID)) {
            decodeBatteryLevel(characteristic.getValue());
        }
    }

    /**
     * The head is marked answered by any write callback while it targets the control point. Only a
     * successful status leads to decodeControlPoint, which is where control is granted.
     */
    @Override
    protected void btGattCallback_onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {

        MyLog.info(Uuids.GATTCharacteristicLogString(gatt, characteristic, status));

        if (characteristic == null) {
            MyLog.error("No characteristic");
            return;
        }

        if(!requestList.isEmpty() && !(requestList.get(0).getSendCharacteristic() == null)) {
            if (requestList.get(0).getSendCharacteristic().getUuid().equals(CHARACTERISTIC_CONTROL_POINT))
            {
                requestList.get(0).setAwnsered(true);

                if(characteristic.getValue() != null)
                    requestList.get(0).setData(characteristic.getValue());
            }
        }

        if(status == BluetoothGatt.GATT_SUCCESS) {
            decodeControlPoint(characteristic.getValue());
        }
    }

    @Override
    protected void btGattCallback_onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {

        MyLog.info(Uuids.GATTCharacteristicLogString(gatt, characteristic, status));

        if (status == BluetoothGatt.GATT_SUCCESS)
            decodeRead(characteristic);
    }

    @Override
    protected void btGattCallback_onDescriptorRead(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
        MyLog.info(Uuids.GATTDescriptorLogString(gatt, descriptor, status));
    }

    /**
     * On success the subscribed head is removed and the next one is started. On failure a
     * connection error is raised, which disconnects.
     */
    @Override
    protected void btGattCallback_onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {

        MyLog.info(Uuids.GATTDescriptorLogString(gatt, descriptor, status));

        if (status == BluetoothGatt.GATT_SUCCESS) {
            notify_gattCharacteristics.remove(0);
            processNotify();
        }
        else {
            MyLog.error("Error beim DescriptorWrite " + descriptor.getUuid().toString());
            callback_onError(Connector_Error.BluetoothConnection_Failed);
        }
    }

    /**
     * On connect, service discovery starts. A disconnect with status 133 outside an internal scan
     * starts a search instead. Any other disconnect closes the link, except during a workout,
     * where a connection-lost error is raised, and that error disconnects as well.
     */
    @Override
    protected void btGattCallback_onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {

        MyLog.info("newState: " + newState);

        if (Utils.checkAndroid12BluetoothPermission(context) ) {
            MyLog.error("No Bluetooth permission");
            callback_onError(Connector_Error.Bluetooth_No_Permission);
            return;
        }


        if (newState == BluetoothProfile.STATE_CONNECTED) {

            internScanAktiv = false;

            MyLog.info("Connected to GATT server.");

            // discoverServices is called inside this log string, so removing the log line would
            // also stop discovery.
            MyLog.info("Attempting to start service discovery:" + mBluetoothGatt.discoverServices());
        }
        else if (newState == BluetoothProfile.STATE_DISCONNECTED) {

            if (!internScanAktiv && status == 133) {
                MyLog.info("Error 133 From GATT -> Start Scan");

                callback_onConnectionStateChange(StateDevice.SEARCHING);
                command_SearchDevice();
            }
            else {
                internScanAktiv = false;
                callback_onConnectionStateChange(StateDevice.NONE);

                if(playMode != 0) {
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
     * If the control point is found, subscription starts. Without it, or after a failed discovery,
     * an error disconnects.
     */
    @Override
    protected void btGattCallback_onServicesDiscovered(BluetoothGatt gatt, int status) {

        if (status == BluetoothGatt.GATT_SUCCESS) {

            if (findService(gatt.getServices()))
            {
                MyLog.info( "Finished - No Error");

                processNotify();
            }
            else
            {
                MyLog.error( "Finished - Error");

                callback_onError(Connector_Error.BluetoothConnection_NoUUID_Found);
            }
        }
        else {
            MyLog.warn("received: " + status);

            callback_onError(Connector_Error.BluetoothConnection_Failed);
        }
    }

    /**
     * Walks every service and characteristic. FTMS notify or indicate characteristics, heart rate
     * measurement and battery level are queued for subscription; FTMS feature and range
     * characteristics and battery level are queued for reading; and the control point is picked.
     * It returns true only when a control point was found.
     */
    private boolean findService(List<BluetoothGattService> gattServices)
    {
        if (gattServices != null) {

            MyLog.info(">>>>>>>>> Find BLE Service <<<<<<<<<<");

            writeCharacteristic = null;

            boolean notify;
            boolean indicate;

            // Verfügbare Services loopen
            for (BluetoothGattService gattService : gattServices) {

                MyLog.info((gattService.getUuid().toString()));

                for (BluetoothGattCharacteristic gattCharacteristic : gattService.getCharacteristics()) {

                    MyLog.info("Found Client Characteristic: " + gattCharacteristic.getUuid().toString() + " - Properties: " + gattCharacteristic.getProperties() + " Permission: " +  gattCharacteristic.getPermissions());
                    notify = false;
                    indicate = false;

                    int prop = gattCharacteristic.getProperties();

                    if ((prop & BluetoothGattCharacteristic.PROPERTY_NOTIFY) == BluetoothGattCharacteristic.PROPERTY_NOTIFY)
                        notify = true;
                    if ((prop & BluetoothGattCharacteristic.PROPERTY_INDICATE) == BluetoothGattCharacteristic.PROPERTY_INDICATE)
                        indicate = true;

                    if (gattService.getUuid().toString().equalsIgnoreCase(SERVICE_FITNESS_MACHINE.toString())) {

                        if (notify || indicate ) {
                            NotifyIndicateCharacteristic notifyIndicateCharacteristic = new NotifyIndicateCharacteristic();

                            notifyIndicateCharacteristic.bluetoothGattCharacteristic = gattCharacteristic;
                            // When a characteristic supports both, notify is chosen. Indicate is
                            // used only when notify is not offered.
                            notifyIndicateCharacteristic.notify = notify; // or indicate
                            notify_gattCharacteristics.add(notifyIndicateCharacteristic);
                        }

                        if (gattCharacteristic.getUuid().toString().equalsIgnoreCase(CHARACTERISTIC_CONTROL_POINT.toString())) {
                            writeCharacteristic = gattCharacteristic;
                        }

                        if (gattCharacteristic.getUuid().toString().equalsIgnoreCase(CHARACTERISTIC_FITNESS_MACHINE_FEATURES.toString())) {

                            if ((gattCharacteristic.getProperties() & BluetoothGattCharacteristic.PROPERTY_READ) == BluetoothGattCharacteristic.PROPERTY_READ)
                                requestList.add(new BluetoothDataModel(gattCharacteristic));
                        }

                        if (gattCharacteristic.getUuid().toString().equalsIgnoreCase(CHARACTERISTIC_TRAINING_STATUS.toString())) {

                            if ((gattCharacteristic.getProperties() & BluetoothGattCharacteristic.PROPERTY_READ) == BluetoothGattCharacteristic.PROPERTY_READ)
                                requestList.add(new BluetoothDataModel(gattCharacteristic));
                        }

                        if (gattCharacteristic.getUuid().toString().equalsIgnoreCase(CHARACTERISTIC_SPEED_RANGE.toString())) {

                            if ((gattCharacteristic.getProperties() & BluetoothGattCharacteristic.PROPERTY_READ) == BluetoothGattCharacteristic.PROPERTY_READ)
                                requestList.add(new BluetoothDataModel(gattCharacteristic));
                        }

                        if (gattCharacteristic.getUuid().toString().equalsIgnoreCase(CHARACTERISTIC_INCLINATION_RANGE.toString())) {

                            if ((gattCharacteristic.getProperties() & BluetoothGattCharacteristic.PROPERTY_READ) == BluetoothGattCharacteristic.PROPERTY_READ)
                                requestList.add(new BluetoothDataModel(gattCharacteristic));
                        }

                        if (gattCharacteristic.getUuid().toString().equalsIgnoreCase(CHARACTERISTIC_RESISTANCE_LEVEL_RANGE.toString())) {

                            if ((gattCharacteristic.getProperties() & BluetoothGattCharacteristic.PROPERTY_READ) == BluetoothGattCharacteristic.PROPERTY_READ)
                                requestList.add(new BluetoothDataModel(gattCharacteristic));
                        }

                        if (gattCharacteristic.getUuid().toString().equalsIgnoreCase(CHARACTERISTIC_POWER_RANGE.toString())) {

                            if ((gattCharacteristic.getProperties() & BluetoothGattCharacteristic.PROPERTY_READ) == BluetoothGattCharacteristic.PROPERTY_READ)
                                requestList.add(new BluetoothDataModel(gattCharacteristic));
                        }

                        if (gattCharacteristic.getUuid().toString().equalsIgnoreCase(CHARACTERISTIC_HEART_RATE_RANGE.toString())) {

                            if ((gattCharacteristic.getProperties() & BluetoothGattCharacteristic.PROPERTY_READ) == BluetoothGattCharacteristic.PROPERTY_READ)
                                requestList.add(new BluetoothDataModel(gattCharacteristic));
                        }
                    }

                    if (gattService.getUuid().toString().equalsIgnoreCase(HEART_RATE_SERVICE_UUID.toString()))
                    {
                        if (gattCharacteristic.getUuid().toString().equalsIgnoreCase(HEART_RATE_MEASUREMENT_UUID.toString())) {

                            hrcSupported = true;

                            if (notify || indicate) {
                                NotifyIndicateCharacteristic notifyIndicateCharacteristic = new NotifyIndicateCharacteristic();

                                notifyIndicateCharacteristic.bluetoothGattCharacteristic = gattCharacteristic;
                                notifyIndicateCharacteristic.notify = notify; // or indicate
                                notify_gattCharacteristics.add(notifyIndicateCharacteristic);
                            }
                        }
                    }

                    if (gattService.getUuid().toString().equalsIgnoreCase(BATTERY_SERVICE_UUID.toString()))
                    {                        
                        if (gattCharacteristic.getUuid().toString().equalsIgnoreCase(BATTERY_LEVEL_UUID.toString())) {

                            MyLog.info("batterySupported: " + true);

                            if ((gattCharacteristic.getProperties() & BluetoothGattCharacteristic.PROPERTY_READ) == BluetoothGattCharacteristic.PROPERTY_READ)
                                requestList.add(new BluetoothDataModel(gattCharacteristic));

                            if ((notify || indicate)) {
                                NotifyIndicateCharacteristic notifyIndicateCharacteristic = new NotifyIndicateCharacteristic();

                                notifyIndicateCharacteristic.bluetoothGattCharacteristic = gattCharacteristic;
                                notifyIndicateCharacteristic.notify = notify; // or indicate
                                notify_gattCharacteristics.add(notifyIndicateCharacteristic);
                            }
                        }
                    }
                }
            }
        }
        return writeCharacteristic != null;
    }

    /**
     * Subscribes one characteristic per call: it turns on local notification, waits 200 ms, then
     * writes the descriptor, and onDescriptorWrite calls back here for the next one. When the list
     * is empty, setup continues with command_BT_Connected.
     */
    private void processNotify()
    {
        if (notify_gattCharacteristics.isEmpty()) {
            MyLog.info("---- Alle Notifys To Client aktiviert");

            command_BT_Connected();
        }
        else {
            MyLog.info("---- Neue Notify To Client ---");

            if (Utils.checkAndroid12BluetoothPermission(context) ) {
                MyLog.error("No Bluetooth permission");
                callback_onError(Connector_Error.Bluetooth_No_Permission);
                return;
            }

            Uuids.GATTCharacteristic gattCharacteristic = Uuids.GATTCharacteristic.getCharacteristicForUUID(notify_gattCharacteristics.get(0).bluetoothGattCharacteristic.getUuid());

            String name = (gattCharacteristic != null ? gattCharacteristic.getName() : "Unbekannt");

            boolean b1 = mBluetoothGatt.setCharacteristicNotification(notify_gattCharacteristics.get(0).bluetoothGattCharacteristic, true);

            MyLog.info("setNotification: " + name + "(" + notify_gattCharacteristics.get(0).bluetoothGattCharacteristic.getUuid().toString().substring(4, 8) + ") => " + (b1 ? "success" : "error"));

            // Blocks the calling thread for 200 ms between the local enable and the descriptor
            // write.
            SystemClock.sleep(200);

            BluetoothGattDescriptor descriptor = notify_gattCharacteristics.get(0).bluetoothGattCharacteristic.getDescriptor(CLIENT_CHARACTERISTIC_CONFIGURATION_UUID);

            if (notify_gattCharacteristics.get(0).notify) {
                MyLog.info("Notify");
                descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
            } else {
                MyLog.info("Indicate");
                descriptor.setValue(BluetoothGattDescriptor.ENABLE_INDICATION_VALUE);
            }

            boolean b2 = mBluetoothGatt.writeDescriptor(descriptor);
            MyLog.info("writeDescriptor => " + (!b2 ? "error" : "success"));
        }
    }

    /**
     * Reports CONNECTED before handing the settings to the callback.
     */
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
     * Every error except no permission tears the connection down before it is forwarded.
     * command_BT_Close reports its own permission error through here, and since that error is not
     * turned into a disconnect, there is no loop.
     */
    @Override
    protected void callback_onError(final Connector_Error error) {

        MyLog.info(error.toString());

        if(error != Connector_Error.Bluetooth_No_Permission)
            command_BT_Disconnected();

        if (callback == null)
            return;

        callback.onError(error);

    }

    @Override
    protected void callback_onMessage(String message) {

        if (callback == null)
            return;

        callback.onMessage(message);
    }

    @Override
    protected void callback_onConnectionStateChange(StateDevice newConnectionState) {

        if (callback == null)
            return;

        callback.onConnectionStateChange(newConnectionState);
    }

    @Override
    public void setSettings(Connector_Base_Helper _connector_base_helper) {
        connector_base_helper = _connector_base_helper;
    }

    @Override
    protected void callback_onRSSI(int rssi) {

        if (callback == null)
            return;

        callback.onRSSI(rssi);
    }

    /**
     * Latest Indoor Bike Data values in their raw units: speed 0.01 km/h, cadence 0.5 rpm,
     * distance m, power W, time s. They are cleared on connect and on reset.
     */
    int mInstantaneousSpeed = 0;
    int mAverageSpeed = 0;
    int mInstantaneousCadence = 0;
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
     * Resuming from Pause restores the level or power saved at pause, depending on watt mode.
     * Start/Resume and then the target are queued, in that order. startTimestamp is reset, unless
     * the workout already runs, so only time since this start is added.
     */
    @Override
    public void setStartSport() {
        MyLog.info("");

        if (playMode != 1) startTimestamp = System.currentTimeMillis();

        if(playMode == 2) {
            if ((connector_base_helper != null) && (connector_base_helper.getHometrainer() != null) && connector_base_helper.getHometrainer().isWattModus()) {
                power = savePower;
            } else {
                level = saveLevel;
            }
        }

        playMode = 1;

        // Start is skipped if an identical Start is already queued. The target message that
        // follows is checked for duplicates separately in setLevel or setWatt.
        if (!contains(requestList, startWorkout())) {
            MyLog.info("Add startWorkout");
            requestList.add(startWorkout());
        }

        if ((connector_base_helper != null) && (connector_base_helper.getHometrainer() != null) && connector_base_helper.getHometrainer().isWattModus()) {
            setWatt(power);
        }
        else {
            setLevel(level);
        }
    }

    /**
     * Adds the running time of this segment to pausendauerInMilliSek. For example, started at
     * 10000 ms and paused at 70000 ms adds 60000 ms.
     */
    @Override
    public void setPauseSport() {
        MyLog.info("");

        pausendauerInMilliSek += System.currentTimeMillis() - startTimestamp;

        playMode = 2;

        if (!contains(requestList, pauseWorkout())) {
            MyLog.info("Add pauseWorkout");
            requestList.add(pauseWorkout());
        }
    }

    /**
     * Begins a restart. It stores the counter that sendDataLoop compares against, saves the
     * targets, clears distance and calories, arms the 5 s restart timer, and queues Stop and then
     * Reset. The restart ends in sendDataLoop or when the timer fires, either way by copying
     * weiterStartCounterNeu into weiterStartCounterAktiv.
     */
    @Override
    public void setWeiterStartSport(int counter) {


        MyLog.info("WeiterStart beginnt Counter: " + counter + " akt. Level: " + level + " akt. Watt: " + power);

        weiterStartCounterNeu = counter;

        saveLevel = level;
        savePower = power;

        dDistance = 0;
        dCalories = 0;

        startTimeOutRestart();

        if (!contains(requestList, stopWorkout())) {
            MyLog.info("Add stopWorkout");
            requestList.add(stopWorkout());
        }

        if (!contains(requestList, requestReset())) {
            MyLog.info("Add requestReset");
            requestList.add(requestReset());
        }
    }

    /**
     * Equal counters mean no restart is pending. Every SportData carries weiterStartCounterAktiv.
     */
    private int weiterStartCounterAktiv = 0;
    private int weiterStartCounterNeu = 0;

    /**
     * Clears counters, timing and measured values, and queues Reset. mInstantaneousSpeed_present
     * and the level and power targets keep their values.
     */
    @Override
    public void setResetSport() {

        MyLog.info("");

        weiterStartCounterAktiv = 0;
        weiterStartCounterNeu = 0;

        playMode = 0;

        pausendauerInMilliSek = 0;
        startTimestamp = 0;
        lastTimeStamp = 0;

        dDistance = 0;
        dCalories = 0;

        mInstantaneousSpeed = 0;
        mAverageSpeed = 0;
        mInstantaneousCadence = 0;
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

        if (!contains(requestList, requestReset())) {
            MyLog.info("Add requestReset");
            requestList.add(requestReset());
        }
    }

    /**
     * Only logs. Watt mode is read from the trainer database in setStartSport.
     */
    @Override
    public void setUseWatt(boolean use)
    {
        MyLog.info("");
    }

    /**
     * wattWorkout is built only for the duplicate check, but building it already sets power even
     * when nothing is queued.
     */
    @Override
    public void setWatt(float pow) {

        MyLog.info("");

        if (!contains(requestList, wattWorkout(pow))) {
            MyLog.info("Add wattWorkout: " + pow);
            requestList.add(wattWorkout(pow));
        }
    }

    /**
     * As with setWatt, building levelWorkout for the check already updates level.
     */
    @Override
    public void setLevel(float lev) {

        MyLog.info("set to Level: " + lev);

        if (!contains(requestList, levelWorkout(lev))) {
            MyLog.info("Add levelWorkout");
            requestList.add(levelWorkout(lev));
        }
    }

    /**
     * Only logs. Incline targets are not sent.
     */
    @Override
    public void setIncline(float newIncline) {

        MyLog.info("");
    }

    /**
     * The incline is ignored and only the level is queued.
     */
    @Override
    public void setLevelIncline(float newLevel, float newIncline) {

        MyLog.info("");

        setLevel(newLevel);
    }

    /**
     * Closes the connection before the base class cleans up.
     */
    @Override
    public void destroy() {
        MyLog.info("");

        command_BT_Close();
        super.onDestroy();
    }

    private boolean freigabeCP = false;
    /**
     * Step counter for requestcontroler's 8-step cycle. Starts at 0 and is never reset on
     * reconnect.
     */
    private int counter = 0;

    /**
     * Called when the queue is empty and control is granted. It is skipped when the database
     * disables controller use or when the device name starts with this app's name. Across 8 steps,
     * step 0 requests control, step 1 sends the state again for playMode (Start, Pause, or Stop
     * plus Reset), and steps 2-7 send the current level again while running.
     */
    private void requestcontroler()
    {
        if ((connector_base_helper != null) && (connector_base_helper.getHometrainer() != null)) {
            if (!connector_base_helper.getHometrainer().isFTMS_Use_Controler())
                return;
        }

        if (mBluetooth_Connected_DeviceName != null && mBluetooth_Connected_DeviceName.toLowerCase(Locale.ROOT).startsWith(context.getString(R.string.app_name).toLowerCase(Locale.ROOT))) {
            return;
        }

        if(counter == 0) {
            if (!contains(requestList, requestControl())) {
                MyLog.info("Add requestControl");
                requestList.add(requestControl());
            }
        }

        if(counter == 1) {
            if(playMode == 1 ) {
                if (!contains(requestList, startWorkout())) {
                    MyLog.info("Add requestControl startWorkout");
                    requestList.add(startWorkout());
                }
            }
            else if(playMode == 2 ) {
              if (!contains(requestList, pauseWorkout())) {
                  MyLog.info("Add requestControl pauseWorkout");
                  requestList.add(pauseWorkout());
              }
            }
            else if(playMode == 0 ) {

               if (!contains(requestList, stopWorkout())) {
                  MyLog.info("Add requestControl stopWorkout");
                  requestList.add(stopWorkout());
              }

               if (!contains(requestList, requestReset())) {
                  MyLog.info("Add requestControl requestReset");
                  requestList.add(requestReset());
               }
            }
            else
                counter++;
        }

        // For example, a running workout refills with its level on counter values 2 through 7,
        // then the counter wraps to 0.
        if(counter > 1 && (playMode == 1) )
        {
            if (!contains(requestList, levelWorkout(level))) {
                MyLog.info("Add requestControl levelWorkout");
                requestList.add(levelWorkout(level));
            }
        }

        counter++;

        if(counter >= 8)
            counter = 0;

    }

    /**
     * Opcode 0x00 with no parameters. The grant is handled in decodeControlPoint.
     */
    private BluetoothDataModel requestControl() {

        MyLog.info("");

        byte[] data = new byte[1];
        data[0] = 0x00;

        BluetoothDataModel data1 = new BluetoothDataModel(data, writeCharacteristic);
        data1.setNoAwnser(false);

        return data1;
    }

    /**
     * Opcode 0x01. On success decodeControlPoint restores the start targets.
     */
    private BluetoothDataModel requestReset() {
        MyLog.info("");

        byte[] data = new byte[1];
        data[0] = 0x01;

        BluetoothDataModel data1 = new BluetoothDataModel(data, writeCharacteristic);
        data1.setNoAwnser(false);

        return data1;
    }

    /**
     * Opcode 0x07, start or resume.
     */
    private BluetoothDataModel startWorkout() {
        MyLog.info("");

        byte[] data = new byte[1];
        data[0] = 0x07;

        BluetoothDataModel data1 = new BluetoothDataModel(data, writeCharacteristic);
        data1.setNoAwnser(false);

        return data1;
    }

    /**
     * Opcode 0x08 with parameter 1, meaning stop.
     */
    private BluetoothDataModel stopWorkout() {
        MyLog.info("");

        byte[] data = new byte[2];
        data[0] = 0x08;
        data[1] = 0x01;

        BluetoothDataModel data1 = new BluetoothDataModel(data, writeCharacteristic);
        data1.setNoAwnser(false);

        return data1;
    }


    /**
     * Opcode 0x08 with parameter 2, meaning pause. On success the current targets are saved.
     */
    private BluetoothDataModel pauseWorkout() {
        MyLog.info("");

        byte[] data = new byte[2];
        data[0] = 0x08;
        data[1] = 0x02;

        BluetoothDataModel data1 = new BluetoothDataModel(data, writeCharacteristic);
        data1.setNoAwnser(false);

        return data1;
    }

    /**
     * Sends opcode 0x11 with wind, crr and cw at 0. Grade, in 0.01 units, goes little-endian into
     * bytes 3-4. By default it is level / dividerLevel, so level 5 with divider 1 gives 500. With
     * a maximum slope set, the local speed holds atan(slope / 100) in degrees. For example, 10 %
     * gives 5.71, and grade is 5.71 / maxLevel x level.
     */
    private BluetoothDataModel simBikeWorkout(float newLevel)
    {

        level = newLevel;

            // [1..2] wind speed, [3..4] grade, [5] crr, [6] cw
            byte[] data = new byte[7];
            data[0] = 0x11;
            data[1] = 0;
            data[2] = 0;

            float speed = 0;

            byte[] bytes = ByteUtiles.int16ToBytesLSOMSO((int) (100.0f * Utils.floatRound(level / dividerLevel, 2)));
            float grade = 0;

            if(levelToSimConverterWithMaxSteigungInPercent != 0)
            {
                speed   = (float) Utils.doubleRound( Math.atan((0.01 * connector_base_helper.getHometrainer().getLevelToSimConverterWithMaxSteigungInPercent())) * (180.0 / Math.PI), 2);
                grade = Utils.floatRound( speed / maxLevel * level, 2);

                bytes = ByteUtiles.int16ToBytesLSOMSO((int) (100.0f * grade));
            }

            data[3] = bytes[0];
            data[4] = bytes[1];
            data[5] = 0;
            data[6] = 0;

            MyLog.info("simlevel: " + level + " Grad: " + grade + "/" + speed);

            MyLog.info("Send: " + ByteUtiles.byteArraytoHexString(data));

            BluetoothDataModel data2 = new BluetoothDataModel(data, writeCharacteristic);
            data2.setNoAwnser(false);

            return data2;
    }

    /**
     * Picks the encoding for a level. A power target is used when level-to-watt is enabled and
     * power targets are supported. Resistance opcode 0x04 is used only when simulation is neither
     * configured nor supported and resistance targets are. Otherwise simulation parameters are
     * sent.
     */
    private BluetoothDataModel levelWorkout(float newLevel) {

        if(levelToWattConvert && Power_Target_Setting_Supported)
        {
           return powerWorkoutLevelToWatt(newLevel);
        }

        if(!levelToSimConvert && !Indoor_Bike_Simulation_Parameters_Supported && Resistance_Target_Setting_Supported)
        {
            MyLog.info("level: " + newLevel + " Send: " + (int) (newLevel*10*stepLevel));

            level = newLevel;

            byte[] data = new byte[2];
            data[0] = 0x04;
            // Resistance goes out in 0.1 units times stepLevel, e.g. level 5 with step 1 sends 50.
            // The one byte holds at most 255 (25.5), which higher levels send.
            data[1] = ByteUtiles.intToByte(Math.min(255, (int) (newLevel * 10 * stepLevel)));

            BluetoothDataModel data2 = new BluetoothDataModel(data, writeCharacteristic);
            data2.setNoAwnser(false);
            return data2;
        }
        else
            return simBikeWorkout(newLevel);
    }

    /**
     * Rounds and sends watts as 16-bit little-endian. For example, 250.4 W becomes 250, sent as FA
     * 00, and 300 is sent as 2C 01.
     */
    private BluetoothDataModel wattWorkout(float newPower) {

        power = newPower;

        byte[] data = new byte[3];
        data[0] = 0x05;
        data[1] = ByteUtiles.intToByte(Math.round(newPower) % 256);
        data[2] = ByteUtiles.intToByte(Math.round(newPower) / 256);

        BluetoothDataModel data2 = new BluetoothDataModel(data, writeCharacteristic);
        data2.setNoAwnser(false);
        return data2;
    }

    /**
     * Maps levels evenly onto the power range. Each level step adds (maxPower - minPower) /
     * (maxLevel / stepLevel), and the first step maps to minPower. For example, 50..400 W with
     * maxLevel 20, step 1 and divider 1 gives 17.5 W per step. Level 1 gives 50 W, and level 10
     * gives 50 + 9 x 17.5 = 207.5, rounded by the +0.5 cut to 208 W.
     */
    private BluetoothDataModel powerWorkoutLevelToWatt(float newLevel) {

        level = newLevel;
        double powerStep = (maxPower-minPower) / (maxLevel / stepLevel);
        double powerToAdd = ((newLevel/stepLevel/dividerLevel) - 1) * powerStep;
        int powerAend = (int) (minPower + powerToAdd + 0.5);
        MyLog.info("level: " + newLevel + " powerStep: " + powerStep  + " powerToAdd: " + powerToAdd + " -> Send Power: " + powerAend);


        byte[] data = new byte[3];
        data[0] = 0x05;
        data[1] = ByteUtiles.intToByte(powerAend % 256);
        data[2] = ByteUtiles.intToByte(powerAend / 256);

        BluetoothDataModel data2 = new BluetoothDataModel(data, writeCharacteristic);
        data2.setNoAwnser(false);
        return data2;
    }

    /**
     * Fallback end of a restart: 5 s after setWeiterStartSport the counters are made equal, even
     * if sendDataLoop never met the conditions to end it.
     */
    private Timer mTimeoutRestart;
    final long timeOutRestart = 5000;

    private void resetTimeOutRestart()
    {
        if(mTimeoutRestart != null){
            MyLog.info("Weiterstar: Clear");

            mTimeoutRestart.cancel();
            mTimeoutRestart.purge();
            mTimeoutRestart = null;
        }
    }

    /**
     * Always replaces a pending timer, so repeated restarts measure their 5 s from the latest
     * call.
     */
    private synchronized void startTimeOutRestart()
    {
        resetTimeOutRestart();

        MyLog.info("Weiterstart");

        mTimeoutRestart = new Timer("timeoutTimerRestart", true);
        mTimeoutRestart.schedule(new TimerTask() {
            public void run() {
                MyLog.error("Weiterstart: Fire TimeoutRestart ->");

                weiterStartCounterAktiv = weiterStartCounterNeu;
            }
        }, timeOutRestart);
    }

    /**
     * Cancels the current queue schedule and starts a new one whose first run is one interval
     * later. An interval of 0 or below changes nothing. The executor must already exist, so
     * startUpdateRequestList has to run first.
     */
    public synchronized void changeUpdateSportInfoInterval(final long interval)
    {
        if(interval>0)
        {
            if(mUpdateRequestListFutureTask != null)
                mUpdateRequestListFutureTask.cancel(true);

            mUpdateRequestListFutureTask = mUpdateRequestListExecutor.scheduleAtFixedRate(mUpdateRequestList_Runnable, interval, interval, TimeUnit.MILLISECONDS);
        }
    }

    /**
     * Replaces any old executor with a new single thread, so only one queue task runs. Its first
     * tick comes after 1000 ms.
     */
    private void startUpdateRequestList()
    {
        removeUpdateRequestList_Handler = false;

        if(mUpdateRequestListExecutor != null)
            mUpdateRequestListExecutor.shutdown();

        mUpdateRequestListExecutor = Executors.newSingleThreadScheduledExecutor();
        mUpdateRequestListFutureTask = mUpdateRequestListExecutor.scheduleAtFixedRate(mUpdateRequestList_Runnable, updateRequestListTime, updateRequestListTime, TimeUnit.MILLISECONDS);
    }

    /**
     * Replaces any old executor, so only one data loop runs. Its first tick comes after 500 ms.
     */
    private void startSendDataLoop()
    {
        removeSendDataLoop_Handler = false;

        if(mSendDataLoopExecutor != null)
            mSendDataLoopExecutor.shutdown();

        mSendDataLoopExecutor = Executors.newSingleThreadScheduledExecutor();
        mSendDataLoopExecutor.scheduleAtFixedRate(mSendDataLoop_Runnable, sendDataLoopTime, sendDataLoopTime, TimeUnit.MILLISECONDS);
    }

    /**
     * The flags are set before shutdown, so any tick that still runs returns early. After shutdown
     * no new periodic runs start.
     */
    private void clearConnectCallbacks()
    {
        MyLog.info("");

        clearSendDataLoopCallbacks();

        removeUpdateRequestList_Handler = true;

        try {
            if (mUpdateRequestListExecutor != null)
                mUpdateRequestListExecutor.shutdown();

        } catch (Exception ex) {
            MyLog.error(ex.getLocalizedMessage());
        }
    }

    private void clearSendDataLoopCallbacks()
    {
        MyLog.info("");

        removeSendDataLoop_Handler = true;

        try {
            if (mSendDataLoopExecutor != null)
                mSendDataLoopExecutor.shutdown();

        } catch (Exception ex) {
            MyLog.error(ex.getLocalizedMessage());
        }
    }

    /**
     * True when the database lists levels but the device gave no maximum level. It is passed on in
     * DeviceSettings.
     */
    private boolean ftmsNoResistance;
}
