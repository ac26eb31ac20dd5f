/*
 * Connects to an FTMS rowing machine over Bluetooth LE and turns its notifications into SportData
 * for the app. After service discovery, findService collects the characteristics to subscribe to,
 * the control point and the readable range characteristics. processNotify then enables the
 * subscriptions one at a time, with onDescriptorWrite driving each next step. When all are
 * enabled, command_BT_Connected queues control-point commands in requestList, and the
 * UpdateRequestList task issues them one at a time. Rower Data notifications update the counters
 * and the play mode in decodeRowingData, and once control is granted SendDataLoop reports those
 * values every 500 ms. The app's start, pause, continue and level calls only change local state
 * and append commands to the same request queue.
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
 * Relies on fields and helpers inherited from Connector_Base (mBluetoothGatt, context, callback,
 * connector_base_helper, the timeout methods and command_SearchDevice). All device traffic goes
 * through the GATT callbacks overridden below.
 */
public class Connector_Rowing_FTMS extends Connector_Base {
    // region Class Variabeln und Konstanten
    public static UUID uuid(int value) { return UUID.fromString(String.format("%08X-0000-1000-8000-00805f9b34fb", value)); }

    //region Service - Battery
    private static final UUID BATTERY_SERVICE_UUID = uuid(0x180F); // Service
    private static final UUID BATTERY_LEVEL_UUID = uuid(0x2A19);
    //endregion

    //region Service - Fitness Machine
    public static final UUID SERVICE_FITNESS_MACHINE = uuid(0x1826); // Service
    /**
     * Read once after discovery; decodeRead turns its bits into the *_Supported flags below.
     */
    public static final UUID CHARACTERISTIC_FITNESS_MACHINE_FEATURES = uuid(0x2ACC);
    public static final UUID CHARACTERISTIC_TREADMILL_DATA = uuid(0x2ACD);
    public static final UUID CHARACTERISTIC_CROSSTRAINER_DATA = uuid(0x2ACE);
    public static final UUID CHARACTERISTIC_STEP_CLIMBER_DATA = uuid(0x2ACF);
    public static final UUID CHARACTERISTIC_STAIR_CLIMBER_DATA = uuid(0x2AD0);
    /**
     * Notified stream of workout values; decodeRowingData parses each packet.
     */
    public static final UUID CHARACTERISTIC_ROWER_DATA = uuid(0x2AD1);
    public static final UUID CHARACTERISTIC_INDOOR_BIKE_DATA = uuid(0x2AD2);
    public static final UUID CHARACTERISTIC_TRAINING_STATUS = uuid(0x2AD3);
    public static final UUID CHARACTERISTIC_SPEED_RANGE = uuid(0x2AD4); // 6 Bytes
    public static final UUID CHARACTERISTIC_INCLINATION_RANGE = uuid(0x2AD5); // 6 Bytes
    public static final UUID CHARACTERISTIC_RESISTANCE_LEVEL_RANGE = uuid(0x2AD6); // 6 Bytes
    public static final UUID CHARACTERISTIC_POWER_RANGE = uuid(0x2AD8); // 6 Bytes
    public static final UUID CHARACTERISTIC_HEART_RATE_RANGE = uuid(0x2AD7); // 6 Bytes
    /**
     * The only characteristic this connector writes to; findService stores it in
     * writeCharacteristic, and every queued command targets it.
     */
    public static final UUID CHARACTERISTIC_CONTROL_POINT = uuid(0x2AD9);
    public static final UUID CHARACTERISTIC_FITNESS_MACHINE_STATUS = uuid(0x2ADA);
    // endregion

    //region Service - Generic Access
    private static final UUID GENERIC_ACCESS_SERVICE = uuid(0x1800);
    // endregion

    //region Service - User Data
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
    // endregion

    //region Service - Characteristic Descriptor
    private static final UUID CHARACTERISTIC_USER_DESCRIPTION_UUID = uuid(0x2901);
    /**
     * Descriptor that processNotify writes to switch notification or indication on at the device.
     */
    private static final UUID CLIENT_CHARACTERISTIC_CONFIGURATION_UUID = uuid(0x2902);
    // endregion

    //region Service - Device Information
    private static final UUID DEVICE_INFORMATION_SERVICE = uuid(0x180A);
    private static final UUID MANUFACTURER_NAME_UUID = uuid(0x2A29);
    private static final UUID MODEL_NUMBER_UUID = uuid(0x2A24);
    private static final UUID FIRMWARE_REVISION_UUID = uuid(0x2A26);
    private static final UUID SOFTWARE_REVISION_UUID = uuid(0x2A28);
    private static final UUID HARDWARE_REVISION_UUID = uuid(0x2A27);
    // endregion

    //region Service - Heartrate
    private static final UUID HEART_RATE_SERVICE_UUID = uuid(0x180D);
    private static final UUID HEART_RATE_MEASUREMENT_UUID = uuid(0x2A37);
    private static final UUID HEART_RATE_BODY_SENSOR_LOCATION_UUID = uuid(0x2A38);
    //endregion

    private boolean noWrite= false;

    /**
     * True only when the features characteristic returned the standard 8 bytes.
     */
    private boolean withDataResponse = false;

    /**
     * Resistance range in device units, taken from the 6-byte resistance range read (raw value
     * divided by 10). Until that read succeeds, stepLevel stays 1.0 and maxLevel stays 0.
     */
    private float minLevel;
    private float maxLevel = 0f;
    private float stepLevel = 1.0f;
    private float initLevel = 0f;
    /**
     * Last level requested from the device. saveLevel keeps it across a pause or a continued start
     * so that setStartSport can send it again.
     */
    private float level = 1f;
    private float saveLevel;
    /**
     * Stays true unless a valid 6-byte resistance range was read; it is passed on to
     * DeviceSettings.
     */
    private boolean ftmsNoResistance = true;

    /**
     * Capability flags taken from the Fitness Machine Features bits in decodeRead.
     * Heart_Rate_Measurement_Supported is also forced true by a short features reply and by any
     * Rower Data packet that carries heart rate. Resistance_Target_Setting_Supported and
     * Indoor_Bike_Simulation_Parameters_Supported decide whether and how level commands are built.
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
    boolean  Targeted_Stride_Number_Configuration_Supported;
    boolean Targeted_Distance_Configuration_Supported;
    boolean Targeted_Training_Time_Configuration_Supported;
    boolean Targeted_Time_in_Two_Heart_Rate_Zones_Configuration_Supported;
    boolean Targeted_Time_in_Three_Heart_Rate_Zones_Configuration_Supported;
    boolean Targeted_Time_in_Five_Heart_Rate_Zones_Configuration_Supported;
    boolean Indoor_Bike_Simulation_Parameters_Supported;
    boolean Wheel_Circumference_Configuration_Supported;
    boolean Spin_Down_Control_Supported;
    boolean Targeted_Cadence_Configuration_Supported;
    private boolean mAverageStrokeRatePresent = false;
    private boolean mInstantaneousPacePresent = false;
    /**
     * Set once a Rower Data packet carries total distance. While it is false, distance is derived
     * from strokes and pace from the stroke rate.
     */
    private boolean mTotalDistancePresent = false;


    /**
     * True once any packet carried elapsed time; it switches pause detection from power edges to
     * elapsed-time changes.
     */
    private boolean bElapsedTime;
    /**
     * The last* fields hold the previous packet's values, so each packet contributes only its
     * difference. The i* fields are the session totals that are summed only while playMode is 1.
     */
    private int lastStrokeCount;
    private int iStrokeCount;
    private int lastPower;
    private int lastDistance;
    private float lastPace;
    private int lastStrokeRate;
    private int lastElapsedTime;
    private int lastTotalEnergy;
    private int iTotalDistance;
    private int iTotalEnergy;
    /**
     * Time at which elapsed time was first seen unchanged during play; 0 means no pause check is
     * running.
     */
    private long pauseErkennungZeit;
    /**
     * Enables automatic start and pause detection from the data stream. setSettings and
     * setStartSport set it, and setPauseSport clears it.
     */
    private boolean playModeFreigabe;
    private boolean sperreAutostart;



    /**
     * Null means the device has no control point; command_BT_Connected then switches to
     * receive-only mode.
     */
    private BluetoothGattCharacteristic writeCharacteristic = null;                // Write to BT Device
    /**
     * Queue of subscriptions still to enable. processNotify always works on element 0, and a
     * successful descriptor write removes it.
     */
    ArrayList<NotifyIndicateCharacteristic> notify_gattCharacteristics = new ArrayList<>(); /* Notify/Indicate to Client */


    // Send Data Loop Callbacks
    private final Runnable mSendDataLoop_Runnable = new SendDataLoop(this);
    private boolean removeSendDataLoop_Handler = false;
    final long sendDataLoopTime = 500;

    // Request List Callbacks
    private final Runnable mUpdateRequestList_Runnable = new UpdateRequestList(this);
    /**
     * Requests are first polled every 1000 ms. Each tick then reschedules itself at 200 ms, or at
     * 500 ms after a write was started.
     */
    private boolean removeUpdateRequestList_Handler = false;
    final long updateRequestListTime = 1000;

    private int playMode = 0; // 1=Play	2=Pause	0=Stop

    /**
     * FIFO of pending GATT reads and control-point writes; only element 0 is ever in flight.
     * decodeRead and onCharacteristicWrite lock on it while they mark the head as answered.
     */
    private final List<BluetoothDataModel> requestList = Collections.synchronizedList(new ArrayList<>());
    private DeviceSettings deviceSettings = null;

    /**
     * startTimestamp marks the start of the current active segment. pausendauerInMilliSek holds
     * the active time of the segments already closed by a pause. lastTimeStamp stays 0 until the
     * first Rower Data packet after connect or setSettings.
     */
    private long startTimestamp = 0;
    private long pausendauerInMilliSek = 0;
    private long lastTimeStamp = 0;
    /**
     * Workout clock computed in decodeRowingData and read by sendDataLoop.
     */
    private int timeMinute;
    private int timeSecond;


    // Vom Gerät entschlüsselt
    private int mInstantaneousStrokeCount; /* in strokes */
    /**
     * Overwritten by each Rower Data packet whose flags include them; absent fields keep their
     * previous value.
     */
    int mInstantaneousStrokeRate = 0; /* in strokes per minute */
    int mAverageStrokeRate = 0; /* in strokes per minute */
    int mInstantaneousPace = 0; /* in seconds per 500m */
    int mAveragePace = 0; /* in seconds per 500m */
    int mTotalDistance = 0; /* in meters */
    int mResistanceLevel = 0; /* unitless */
    int mInstantaneousPower = 0; /* in Watts */
    int mAveragePower = 0; /* in Watts */
    int mTotalEnergy = 0; /* in kilocalories */
    private int mEnergyPerHour; /* in kilocalories per hour */
    private int mEnergyPerMinute; /* in kilocalories per minute */
    int mHeartRate = 0; /* in beats per minute */
    int mMetabolicEquivalent = 0; /* Metabolic Equivalent (MET) */
    int mElapsedTime = 0;  /* in seconds */
    int mRemainingTime = 0; /* in seconds */
    /**
     * Set when a Heart Rate service is found or a heart rate measurement arrives; hrc holds that
     * value. sendDataLoop uses it only when the rower itself never reported heart rate.
     */
    boolean hrcSupported = false;
    int hrc = 0;


    /**
     * Meters added per stroke when the device sends no total distance; for example 25 strokes give
     * 250 m.
     */
    private final int distanceProStroke = 10;

    // Timeout
    private Timer mTimeoutRestart;
    /**
     * Delay after setWeiterStartSport after which the timer copies weiterStartCounterNeu into
     * weiterStartCounterAktiv, ending the continue phase.
     */
    final long timeOutRestart = 5 * 1000; //ms

    /**
     * Neu is set by setWeiterStartSport; Aktiv catches up when the continue phase ends. While they
     * differ, sendDataLoop reports play mode 1 with the continue hint.
     */
    private int weiterStartCounterAktiv = 0;
    private int weiterStartCounterNeu = 0;
    /**
     * Gate for Rower Data: it opens when a control-point value with opcode 0 is decoded, or on the
     * first packet in receive-only mode. Disconnect closes it again.
     */
    private boolean freigabeCP = false;

    // endregion

    // region Stati
    static class NotifyIndicateCharacteristic {
        BluetoothGattCharacteristic bluetoothGattCharacteristic; boolean notify;
    }
    // endregion

    private class SendDataLoop implements Runnable {
        final Connector_Rowing_FTMS outerClass;

        SendDataLoop(Connector_Rowing_FTMS outerClass) {  this.outerClass = outerClass; }

        @Override public void run() {

            // Executor shutdown does not stop a run that has already begun, so this flag ends it.
            if (removeSendDataLoop_Handler) { MyLog.warn("Wird aber nicht mehr ausgeführt"); return; }
            sendDataLoop();
        }
    }

    /**
     * Request pump, one tick per scheduled period. Each tick removes an answered head, drops a
     * head that has exhausted its retries, starts the head's write or read if that has not been
     * done yet, and otherwise counts one more tick of waiting. It finally reschedules itself
     * through changeUpdateSportInfoInterval.
     */
    private class UpdateRequestList implements Runnable {
        final Connector_Rowing_FTMS outerClass;
        UpdateRequestList(Connector_Rowing_FTMS outerClass) {
            this.outerClass = outerClass;
        }

        @Override public void run() {
            // True only when this tick started a GATT operation successfully.
            boolean schonGesendet = false;

            if (removeUpdateRequestList_Handler) { MyLog.warn("Wird aber nicht mehr ausgeführt"); return; }

            // Step added to the attempt counter per tick.
            int iCount = 1;
            if(requestList.size()>0) {
                MyLog.info("requestList SendCh=" + requestList.get(0).isSendCharacteristic() +
                        " ReadCh=" + requestList.get(0).isReadCharacteristic() +
                        " Awnsered=" + requestList.get(0).isAwnsered() +
                        " Data: " + ByteUtiles.byteArraytoHexString(requestList.get(0).getData()));


                // A read is complete when readCharacteristic was accepted and decodeRead has seen
                // the reply.
                if (outerClass.requestList.get(0).isReaded() && outerClass.requestList.get(0).isAwnsered()) {
                    try { MyLog.info("Awnserd Read request remove(0)");
                        Uuids.GATTCharacteristic ch = Uuids.GATTCharacteristic.getCharacteristicForUUID(outerClass.requestList.get(0).getReadCharacteristic().getUuid());
                        MyLog.info("Lese von " + (ch != null ? ch.getName() : "Unbekannt") + "(0x" + outerClass.requestList.get(0).getReadCharacteristic().getUuid().toString().substring(4,8) + ") Data: " + ByteUtiles.byteArraytoHexString(requestList.get(0).getData()));

                        outerClass.requestList.remove(0);
                    }
                    catch (Exception e) { MyLog.warn(e.getMessage()); }
                }
                else if (outerClass.requestList.get(0).isSended() && outerClass.requestList.get(0).isAwnsered()) {
                    try { MyLog.info("Send request remove(0)" + ByteUtiles.byteArraytoHexString(outerClass.requestList.get(0).getData()));
                        outerClass.requestList.remove(0);

                    } catch (Exception e) { MyLog.warn(e.getMessage()); }
                }

            }

            // Retry limits, counted in ticks. A write may wait 20 ticks (about 4 s at 200 ms, 10 s
            // at 500 ms) before it is dropped and a write error is reported; that report also
            // disconnects through callback_onError. A read is dropped silently after 5.
            if(outerClass.requestList.size()>0) {
                if(outerClass.requestList.get(0).getSendCharacteristic() != null) {
                    if (outerClass.requestList.get(0).getSendCount() >= 20) {
                        MyLog.error("SendCharacteristic SendCount >= 20 requestList.remove(0) " + ByteUtiles.byteArraytoHexString(requestList.get(0).getData()));
                        try { outerClass.requestList.remove(0);
                            callback_onError(Connector_Error.BluetoothGatt_Tx_Charateristic_Write_Error);
                        }
                        catch (Exception e) { MyLog.warn(e.getMessage()); }
                    }
                }
                else {
                    if (outerClass.requestList.get(0).getSendCount() >= 5) {
                        MyLog.error("ReadCharacteristic SendCount >= 5 requestList.remove(0) " + ByteUtiles.byteArraytoHexString(requestList.get(0).getData()));
                        try {
                            outerClass.requestList.remove(0); }
                        catch (Exception e) { MyLog.warn(e.getMessage()); }
                    }
                }
            }

            if (outerClass.requestList.isEmpty() && outerClass.freigabeCP) {

            }

            if(outerClass.requestList.size()>0) {
                if(outerClass.requestList.get(0).getSendCharacteristic() != null) {
                    if (!outerClass.requestList.get(0).isSended()) {
                        try {
                            // The counter is raised before the attempt, so failed attempts also
                            // move the head toward its limit.
                            outerClass.requestList.get(0).setSendCount(outerClass.requestList.get(0).getSendCount() + iCount);
                            schonGesendet = outerClass.command_send_to_BT_Device(outerClass.requestList.get(0).getSendCharacteristic(), outerClass.requestList.get(0).getData());
                            outerClass.requestList.get(0).setSended(schonGesendet);
                        }
                        catch (Exception e) {  MyLog.warn(e.getMessage()); } }
                    else {
                        outerClass.requestList.get(0).setSendCount(outerClass.requestList.get(0).getSendCount() + iCount);
                        MyLog.warn("Erhoehe Sendecount=" + outerClass.requestList.get(0).getSendCount());
                    }
                }
                else if(outerClass.requestList.get(0).getReadCharacteristic() != null) {
                    // A failed read raises the counter twice per tick, so it is dropped on the
                    // third tick (counts 2, 4, then 6 ≥ 5). A successful read resets the counter
                    // to 0, so the wait for the reply gets its own five ticks.
                    if (!outerClass.requestList.get(0).isReaded()) {
                        Uuids.GATTCharacteristic ch = Uuids.GATTCharacteristic.getCharacteristicForUUID(outerClass.requestList.get(0).getReadCharacteristic().getUuid());
                        MyLog.info("Read from BT: " + (ch != null ? ch.getName() : "Unbekannt") + "(" + outerClass.requestList.get(0).getReadCharacteristic().getUuid().toString().substring(4,8) + "");
                        try {
                            outerClass.requestList.get(0).setSendCount(outerClass.requestList.get(0).getSendCount() + iCount);
                            schonGesendet = outerClass.command_read_to_BT_Device(outerClass.requestList.get(0).getReadCharacteristic());
                            outerClass.requestList.get(0).setReaded(schonGesendet);
                            if(!schonGesendet) {
                                outerClass.requestList.get(0).setSendCount(outerClass.requestList.get(0).getSendCount() + iCount);
                                MyLog.warn("Erhoehe Sendecount=" + outerClass.requestList.get(0).getSendCount());
                                if (outerClass.requestList.get(0).getSendCount() >= 5) {
                                    MyLog.warn("ReadCharacteristic Not SendCout >= 5 -> remove(0)");
                                    outerClass.requestList.remove(0);
                                }
                            }
                            else outerClass.requestList.get(0).setSendCount(0);
                        }
                        catch (Exception e) { MyLog.warn(e.getMessage()); } }
                    else {
                        outerClass.requestList.get(0).setSendCount(outerClass.requestList.get(0).getSendCount() + iCount);
                        MyLog.warn("Erhoehe Sendecount=" + outerClass.requestList.get(0).getSendCount());
                    }
                }
            }

            // Reschedules this task: 500 ms after a write was started, so the device has time to
            // answer, and 200 ms otherwise. The head is still present here, because a started
            // write is not removed in the same tick.
            if(schonGesendet && outerClass.requestList.get(0).getReadCharacteristic() == null) changeUpdateSportInfoInterval(500);
            else {
                changeUpdateSportInfoInterval(200);
            }
        }
    }

    /**
     * Only passes its arguments to Connector_Base.
     */
    public Connector_Rowing_FTMS(Context context, Connector_Base_Helper connector_base_helper, Connector_Interface callback) { super(context, connector_base_helper, callback); }

    /**
     * Called by processNotify once every subscription is enabled. It clears the workout counters
     * and, when a control point exists, queues request control, reset and request control again,
     * then starts the request pump. The connection is only reported once a control-point value
     * with opcode 0 is decoded. Without a control point it switches to receive-only mode.
     */
    private void command_BT_Connected() {
        MyLog.info("");

        callback_onMessage(context.getString(R.string.message_fordere_geraeteinfos_an));

        callback_onConnectionStateChange(StateDevice.PROTOCOL_CONNECTING);

        resetTimeOut();

        MyLog.info("Init Kommunikation");
        pausendauerInMilliSek = 0L;
        startTimestamp = 0L;
        lastTimeStamp = 0L;
        lastDistance=0;
        lastStrokeCount=0;
        lastTotalEnergy=0;
        freigabeCP=false;
        playModeFreigabe = false;
        mInstantaneousStrokeRate = 0; /* in strokes per minute */
        mAverageStrokeRate = 0; /* in strokes per minute */
        mInstantaneousPace = 0; /* in seconds per 500m */
        mAveragePace = 0; /* in seconds per 500m */
        mTotalDistance = 0; /* in meters */
        mResistanceLevel = 0; /* unitless */
        mInstantaneousPower = 0; /* in Watts */
        mAveragePower = 0; /* in Watts */
        mTotalEnergy = 0; /* in kilocalories */
        mHeartRate = 0; /* in beats per minute */
        mMetabolicEquivalent = 0; /* Metabolic Equivalent (MET) */
        mElapsedTime = 0;  /* in seconds */
        mRemainingTime = 0; /* in seconds */

        // The three commands are sent strictly in this order because the pump handles only the
        // head of the queue.
        if(writeCharacteristic !=null) {
            requestList.add(requestControl());
            requestList.add(requestReset());
            requestList.add(requestControl());

            MyLog.info("Starte Kommunikation");
            startUpdateRequestList();
        }
        else {
            MyLog.info("Starte Nur Empfang");
            noWrite= true;
        }

        startTimeOut();
    }

    /**
     * Clears the control gate and reports RSSI 0 and the disconnect before command_BT_Close
     * releases the GATT.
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
     * Stops both periodic tasks and the continue timer, closes and drops the GATT, forgets the
     * device identity and settings, then reports the NONE state and onClosed. When the permission
     * check fails, it reports the error and returns before closing the GATT.
     */
    private void command_BT_Close() {
        MyLog.info("");

        clearConnectCallbacks();
        resetTimeOutRestart();

        //region BT Adapter + GATT
        if (Utils.checkAndroid12BluetoothPermission(context)) { MyLog.error("No Bluetooth permission"); callback_onError(Connector_Error.Bluetooth_No_Permission); return; }

        if (mBluetoothGatt != null) {
            MyLog.warn("mBluetoothGatt closed");
            mBluetoothGatt.close();
            mBluetoothGatt = null;
        }
        //endregion

        mBluetooth_Connected_DeviceAddress = null;
        mBluetooth_Connected_DeviceName = null;
        mBluetoothInfo = null;
        deviceSettings = null;

        callback_onRSSI(0);
        callback_onConnectionStateChange(StateDevice.NONE);
        callback_onClose();


    }

    /**
     * Builds one SportData snapshot from the fields that decodeRowingData maintains and hands it
     * to the callback. Cadence is half the last stroke rate, so 28 strokes per minute report 14.
     * Hints are assigned in order, so a later one wins: continue overrides "start rowing", which
     * overrides "press start".
     */
    private void sendDataLoop() {
        int playModeNeu = playMode;

        if (weiterStartCounterAktiv != weiterStartCounterNeu) { MyLog.info("playMode ist: " + playMode + "->1"); playModeNeu = 1; }

        int mCadence = 0;
        try { mCadence = Math.round((lastStrokeRate * 0.5f));} catch (Exception e) { mCadence = 0;}

        int hr = mHeartRate;
        // Falls back to the Heart Rate service value only when the rower never flagged heart rate
        // in its own data.
        if(hrcSupported && !Heart_Rate_Measurement_Supported) hr = hrc;

        SportData sportData = new SportData(System.currentTimeMillis(),
                timeMinute, timeSecond, iTotalDistance, iTotalEnergy,lastPower,
                hr, iStrokeCount,
                lastPace, 0f, mResistanceLevel,
                0, mCadence, playModeNeu, SportDataTyp.Sport, 0,0);

        sportData.setHint(0);

        if(!playModeFreigabe && playMode == 2) { sportData.setHint(SportData.HINT_PRESS_START_APP); }

        if(playModeFreigabe && playMode != 1 ) { sportData.setHint(SportData.HINT_START_ROWING); }

        // Continue phase. Until a Rower Data packet arrives after connect, a non-stopped play mode
        // ends the phase at once. A stopped machine gets reset, control and start queued, each
        // only if it is not already waiting.
        if(weiterStartCounterAktiv != weiterStartCounterNeu) {
            MyLog.info("Weiterstart aktiv");
            sportData.setHint(SportData.HINT_WEITERSTART);
            if(lastTimeStamp == 0) {
                if(playMode != 0) { MyLog.info("Weiterstart beended"); weiterStartCounterAktiv = weiterStartCounterNeu; resetTimeOutRestart(); }
                else {
                    MyLog.info("Weiterstart reset erfolgt -> Start + SetLevel: " +  saveLevel);
                    if(!noWrite) {
                        if (!contains(requestList, requestReset())) { MyLog.info("Add requestReset"); requestList.add(requestReset()); }
                        if (!contains(requestList, requestControl())) { MyLog.info("Add requestControl"); requestList.add(requestControl()); }
                        if (!contains(requestList, startWorkout())) { MyLog.info("Add startWorkout"); requestList.add(startWorkout()); }
                    }
                }
            }
        }

        // Reports the counter that is in force, not the requested one, so the app can see when the
        // continue phase has finished.
        sportData.setWeiterStartCounter(weiterStartCounterAktiv);

        if (callback == null) { return; }
        callback.onSportData(sportData);
    }

    /**
     * Parses one Rower Data notification and advances the session. Until control is granted,
     * packets are dropped; in receive-only mode the first packet instead creates DeviceSettings
     * and reports the connection. Bit 0 of the 16-bit flag field clear means stroke rate (1 byte)
     * and stroke count (2 bytes) follow. Each further set bit adds a field of fixed width in flag
     * order, which is why offset must advance exactly by each field's length.
     */
    private void decodeRowingData(byte[] bArr) {
        if (bArr == null) { MyLog.error("Kein bArr"); return; }

        // Receive-only mode finishes the connection here, with the same DeviceSettings values as
        // the control-point path; the heart-rate flag is 1 when either heart-rate source exists.
        if(noWrite && !freigabeCP) {
            if (connector_base_helper != null && connector_base_helper.getUser() != null && connector_base_helper.getHometrainer() != null) {
                connector_base_helper.isBikeDiameterOverride();
            }
            MyLog.info("minLevel: " + minLevel);
            MyLog.info("maxLevel: " + maxLevel);
            MyLog.info("stepLevel: " + stepLevel);
            MyLog.info("hrcSupported: " + hrcSupported);
            MyLog.info("Heart_Rate_Measurement_Supported: " + Heart_Rate_Measurement_Supported);
            deviceSettings = new DeviceSettings(mBluetooth_Connected_DeviceName, mBluetooth_Connected_DeviceAddress, minLevel, maxLevel, 0.0f, 0.0f, 2000, (!hrcSupported && !Heart_Rate_Measurement_Supported) ? (byte) 0 : (byte) 1, (byte) 1, (byte) 1);
            deviceSettings.setHasNoFTMSResistance(ftmsNoResistance);
            deviceSettings.setStepLevel(stepLevel);
            MyLog.info("DeviceSettings: " + deviceSettings.toString());
            callback_onMessage(context.getString(R.string.message_alle_geraetedaten_erhalten));
            callback_onConnected(deviceSettings);
            freigabeCP = true;
            return;
        }
        else if(!noWrite && !freigabeCP) { MyLog.info("Keine Freigabe für Rower Data"); return; }

        MyLog.info("Analyse - bArr=" + ByteUtiles.byteArraytoHexString(bArr) + " LEN=" + bArr.length);
        if (null != requestList) {
            for (int ii = 0; ii < requestList.size(); ii++) {
                MyLog.info("requestList[" + ii + "]: Data: " + ByteUtiles.byteArraytoHexString(requestList.get(ii).getData()));
            }
        }

        // Every accepted packet restarts the base timeout.
        startTimeOut();


        if (bArr.length > 0) {
            // Fields start after the two flag bytes. For flags 0x2C 0x00 (bits 2, 3 and 5): stroke
            // rate at byte 2, count at 3–4, distance at 5–7, pace at 8–9 and power at 10–11.
            int offset = 2;

            if (!ByteUtiles.isSet(bArr[0], 0)) {
                byte[] shortArray = Arrays.copyOfRange(bArr, offset,offset + 1);
                mInstantaneousStrokeRate = ByteUtiles.byteArrayToIntLSOMSO(shortArray);
                offset += shortArray.length;
                MyLog.info("Instantaneous Stroke Rate: " + mInstantaneousStrokeRate);

                shortArray = Arrays.copyOfRange(bArr, offset, offset + 2);
                mInstantaneousStrokeCount = ByteUtiles.byteArrayToIntLSOMSO(shortArray);
                offset += shortArray.length;
                MyLog.info("Instantaneous Stroke Count: " + mInstantaneousStrokeCount );
            } else {
                MyLog.info("More Data");
            }


            if (ByteUtiles.isSet(bArr[0], 1)) {
                mAverageStrokeRatePresent = true;

                byte[] shortArray = Arrays.copyOfRange(bArr, offset, offset + 1);
                mAverageStrokeRate = ByteUtiles.byteArrayToIntLSOMSO(shortArray);
                offset += shortArray.length;
                MyLog.info("Average Speed present: " + mAverageStrokeRate);
            }
            if (ByteUtiles.isSet(bArr[0], 2)) {
                mTotalDistancePresent = true;
                // Total distance is the one 3-byte field.
                byte[] shortArray = Arrays.copyOfRange(bArr, offset, offset + 3);
                mTotalDistance = ByteUtiles.byteArrayToIntLSOMSO(shortArray);
                offset += shortArray.length;
                MyLog.info("Total Distance Present: " + mTotalDistance);
            }
            if (ByteUtiles.isSet(bArr[0], 3)) {
                mInstantaneousPacePresent = true;

                byte[] shortArray = Arrays.copyOfRange(bArr, offset, offset + 2);
                mInstantaneousPace = ByteUtiles.byteArrayToIntLSOMSO(shortArray);
                offset += shortArray.length;
                MyLog.info("Instantaneous Pace: " + mInstantaneousPace);
            }
            if (ByteUtiles.isSet(bArr[0], 4)) {
                byte[] shortArray = Arrays.copyOfRange(bArr, offset, offset + 2);
                mAveragePace = ByteUtiles.byteArrayToIntLSOMSO(shortArray);
                offset += shortArray.length;
                MyLog.info("Average Pace present: " + mAveragePace);
            }
            if (ByteUtiles.isSet(bArr[0], 5)) {
                byte[] shortArray = Arrays.copyOfRange(bArr, offset, offset + 2);
                mInstantaneousPower = ByteUtiles.byteArrayToIntLSOMSO(shortArray);
                offset += shortArray.length;
                MyLog.info("Instantaneous Power Present: " + mInstantaneousPower);
            }
            if (ByteUtiles.isSet(bArr[0], 6)) {
                byte[] shortArray = Arrays.copyOfRange(bArr, offset, offset + 2);
                mAveragePower = ByteUtiles.byteArrayToIntLSOMSO(shortArray);
                offset += shortArray.length;
                MyLog.info("Average Power Present: " + mAveragePower);
            }
            if (ByteUtiles.isSet(bArr[0], 7)) {
                byte[] shortArray = Arrays.copyOfRange(bArr, offset, offset + 2);
                mResistanceLevel = ByteUtiles.byteArrayToIntLSOMSO(shortArray);
                offset += shortArray.length;
                MyLog.info("Resistance Level Present: " + mResistanceLevel);
            }
            // Bit 8 brings a group of three values: total energy (2 bytes), energy per hour (2)
            // and energy per minute (1).
            if (ByteUtiles.isSet(bArr[1], 0)) {
                byte[] shortArray = Arrays.copyOfRange(bArr, offset,offset+2);
                mTotalEnergy = ByteUtiles.byteArrayToIntLSOMSO(shortArray);
                offset += shortArray.length;
                MyLog.info("Total Energy Present: " + mTotalEnergy);

                shortArray = Arrays.copyOfRange(bArr, offset,offset+2);
                mEnergyPerHour = ByteUtiles.byteArrayToIntLSOMSO(shortArray);
                offset += shortArray.length;
                MyLog.info("Energy Per Hour: " + mEnergyPerHour);

                shortArray = Arrays.copyOfRange(bArr, offset,offset+1);
                mEnergyPerMinute = ByteUtiles.byteArrayToIntLSOMSO(shortArray);
                offset += shortArray.length;
                MyLog.info("Energy Per Minute: " + mEnergyPerMinute);
            }
            if (ByteUtiles.isSet(bArr[1], 1)) {
                byte[] shortArray = Arrays.copyOfRange(bArr, offset, offset + 1);
                // Heart rate in the rower data makes the rower's value preferred over the Heart
                // Rate service in sendDataLoop.
                Heart_Rate_Measurement_Supported = true;
                mHeartRate = ByteUtiles.byteArrayToIntLSOMSO(shortArray);
                offset += shortArray.length;
                MyLog.info("Heart Rate Present: " + mHeartRate);
            }
            if (ByteUtiles.isSet(bArr[1], 2)) {
                byte[] shortArray = Arrays.copyOfRange(bArr, offset, offset + 1);
                mMetabolicEquivalent = ByteUtiles.byteArrayToIntLSOMSO(shortArray);
                offset += shortArray.length;
                MyLog.info("Metabolic Equivalent Present: " + mMetabolicEquivalent);
            }
            if (ByteUtiles.isSet(bArr[1], 3)) {
                byte[] shortArray = Arrays.copyOfRange(bArr, offset, offset + 2);
                mElapsedTime = ByteUtiles.byteArrayToIntLSOMSO(shortArray);
                // The first elapsed time becomes the baseline, so it is not taken as a change that
                // starts the workout.
                if(!bElapsedTime) lastElapsedTime = mElapsedTime;
                bElapsedTime = true;
                offset += shortArray.length;
                MyLog.info("Elapsed Time Present: " + mElapsedTime);
            }
            if (ByteUtiles.isSet(bArr[1], 4)) {
                byte[] shortArray = Arrays.copyOfRange(bArr, offset, offset + 2);
                mRemainingTime = ByteUtiles.byteArrayToIntLSOMSO(shortArray);
                offset += shortArray.length;
                MyLog.info("Remaining Time Present: " + mRemainingTime);
            }
            if (ByteUtiles.isSet(bArr[1], 5)) {
                MyLog.info("Res(Bit 13) Present");
            }
            if (ByteUtiles.isSet(bArr[1], 6)) {
                MyLog.info("Res(Bit 14) Present");
            }
            if (ByteUtiles.isSet(bArr[1], 7)) {
                MyLog.info("Res(Bit 15) Present");
            }
        }

        // Only the difference from the previous packet is added to the totals. Jumps beyond the
        // limits (100 m, 10 strokes, 100 kcal) and negative steps count as 0, so a device counter
        // reset doesn't subtract; for example 500 m followed by 0 m adds nothing, and counting
        // resumes from the new value.
        int localDistance = mTotalDistance;
        MyLog.info("localDistance: " + localDistance+ " lastDistance: " + lastDistance );
        int diffDistance = localDistance - lastDistance;
        if(diffDistance > 100 || diffDistance < 0) { MyLog.error("diffDistance > 100 || diffDistance < 0"); diffDistance = 0; }

        int localStrokeCount = mInstantaneousStrokeCount;
        MyLog.info("mInstantaneousStrokeCount: " + localStrokeCount+ " lastStrokeCount: " + lastStrokeCount );
        int diffStrokeCount = localStrokeCount - lastStrokeCount;
        if(diffStrokeCount > 10 || diffStrokeCount < 0) { MyLog.error("diffStrokeCount > 100 || diffStrokeCount < 0"); diffStrokeCount = 0; }

        int localEnergy = mTotalEnergy;
        MyLog.info("mTotalEnergy: " + localEnergy + " lastTotalEnergy: " + lastTotalEnergy );
        int diffTotalEnergy = localEnergy - lastTotalEnergy;
        if(diffTotalEnergy > 100 || diffTotalEnergy < 0) { MyLog.error("diffTotalEnergy > 100 || diffTotalEnergy < 0"); diffTotalEnergy = 0; }

        // Automatic start and pause detection. With elapsed time: if it stays unchanged for 3 s
        // while playing, a pause begins and the segment's duration is added; if it changes while
        // not playing, play starts or resumes. Without elapsed time, power going from 0 to nonzero
        // starts play, and the reverse pauses it.
        if(playModeFreigabe) {
            if(bElapsedTime) {
                if (mElapsedTime == lastElapsedTime && playMode == 1) {
                    if(pauseErkennungZeit == 0L) pauseErkennungZeit = System.currentTimeMillis();
                    else if (System.currentTimeMillis() - pauseErkennungZeit >= 3000L) {
                        MyLog.info("Pause Time erkannt");
                        playMode = 2;
                        pausendauerInMilliSek +=  System.currentTimeMillis()- startTimestamp;
                        pauseErkennungZeit = 0L;
                    }
                }
                else if(mElapsedTime != lastElapsedTime) {
                    if (playMode != 1) {
                        // A start from stop discards earlier segment time; a resume keeps it.
                        if(playMode == 0) { MyLog.info("Start Time erkannt"); pausendauerInMilliSek = 0L; }
                        else {  MyLog.info("Weiterstart Time erkannt"); }
                        startTimestamp = System.currentTimeMillis();
                        playMode = 1;
                        pauseErkennungZeit = 0L;
                    }
                    else pauseErkennungZeit = 0L;
                }
                else pauseErkennungZeit = 0L;
            }
            else {
                if(mInstantaneousPower != 0 && lastPower == 0 && playMode != 1) {
                    if(playMode == 0) { MyLog.info("Start erkannt"); pausendauerInMilliSek = 0L; }
                    else {  MyLog.info("Weiterstart erkannt"); }
                    startTimestamp = System.currentTimeMillis();
                    playMode = 1;
                }
                else if(mInstantaneousPower == 0 && lastPower != 0 && playMode == 1) {
                    MyLog.info("Pause erkannt");
                    playMode = 2;
                    pausendauerInMilliSek +=  System.currentTimeMillis()- startTimestamp;
                }
            }


        }

        // Workout clock in whole seconds. For example 65000 ms of closed segments plus 10 s in the
        // current one give 75 s, shown as 1 min 15 s. In pause only the closed segments count, and
        // in stop the value is 0.
        long currentTimestamp = System.currentTimeMillis();
        int zeitInSek = 0;
        if(playMode == 2) zeitInSek = (int) (pausendauerInMilliSek / 1000);
        if(playMode == 1) zeitInSek = (int) (pausendauerInMilliSek + (System.currentTimeMillis()- startTimestamp)) / 1000;
        timeMinute = (zeitInSek / 60);
        timeSecond = (zeitInSek % 60);

        // Totals grow only while playing, so strokes rowed during pause or stop are not counted.
        if(playMode == 1) {
            iTotalEnergy += diffTotalEnergy;
            iStrokeCount += diffStrokeCount;
            iTotalDistance += diffDistance;

            if (!mTotalDistancePresent) iTotalDistance = iStrokeCount * distanceProStroke;
        }

        if(!mTotalDistancePresent) {
            // Derived pace, for example 20 strokes per minute give round(1000 / 200 * 60) = 300;
            // the stroke rate must be positive to avoid division by zero.
            if(playMode == 1 && mInstantaneousStrokeRate > 0) mInstantaneousPace = Math.round(1000.0f / (mInstantaneousStrokeRate * 10) * 60.0f);
            else mInstantaneousPace = 0;
            MyLog.info("iTotalDistance: " + iTotalDistance);
            MyLog.info("new Instantaneous Pace: " + mInstantaneousPace);
        }


        // A stopped session keeps no segment time.
        if(playMode == 0) {
            pausendauerInMilliSek = 0L;
            startTimestamp = 0L;
        }
        // Remembered for the next packet's differences, edge detection and the continue check in
        // sendDataLoop.
        lastTimeStamp = currentTimestamp;
        lastElapsedTime = mElapsedTime;
        lastDistance = localDistance;
        lastStrokeCount = localStrokeCount;
        lastTotalEnergy = localEnergy;
        lastPower = mInstantaneousPower;
        lastPace = mInstantaneousPace;
        lastStrokeRate = mInstantaneousStrokeRate;

        // Zeroed when not playing, so SendDataLoop shows no power, pace or rate, and the next
        // nonzero power counts as a new start edge.
        if(playMode != 1) { lastPower = 0; lastPace = 0f; lastStrokeRate = 0; }
    }

    /**
     * Handles a completed GATT read: marks the matching queue head as answered, then decodes by
     * UUID. The resistance range and the features characteristic change state; the other ranges
     * are only logged, and battery level is forwarded.
     */
    private void decodeRead(BluetoothGattCharacteristic characteristic) {
        if (characteristic == null || characteristic.getUuid() == null) {
            MyLog.error("characteristic == null");

            callback_onError(Connector_Error.BluetoothGatt_Charateristic_Not_Found);
            return;
        }

        byte[] bArr;
        Uuids.GATTCharacteristic ch = Uuids.GATTCharacteristic.getCharacteristicForUUID(characteristic.getUuid());
        MyLog.info( (ch != null ? ch.getName() : "Unbekannt") + "(0x" + characteristic.getUuid().toString().substring(4,8) + ") Value: " + ByteUtiles.byteArraytoHexString(characteristic.getValue()));

        synchronized (requestList) {
            // Matches the head by object identity with the characteristic that was read, so the
            // pump can remove it on its next tick.
            if(!requestList.isEmpty() && requestList.get(0).getReadCharacteristic() != null && requestList.get(0).getReadCharacteristic() == characteristic) {
                requestList.get(0).setAwnsered(true);
                requestList.get(0).setData(characteristic.getValue());
            }
        }

        bArr = characteristic.getValue();

        if (characteristic.getUuid().equals(CHARACTERISTIC_RESISTANCE_LEVEL_RANGE)) {
            if (bArr == null) { MyLog.error("CHARACTERISTIC_RESISTANCE_LEVEL_RANGE: Data==null"); callback_onError(Connector_Error.FTMS_Error_No_Resistance_Level_Data); return;}
            // Three 16-bit values in tenths: minimum, maximum and step; a raw value of 200 gives
            // 20.0. The minimum also becomes the start level, and resistance counts as supported.
            if(bArr.length == 6) {
                MyLog.info("CHARACTERISTIC_RESISTANCE_LEVEL_RANGE stepLevel: " + ByteUtiles.byteArrayToIntLSOMSO(Arrays.copyOfRange(bArr, 4, 6)) / 10.0f);
                float minLvl = ByteUtiles.byteArrayToIntLSOMSO(Arrays.copyOfRange(bArr, 0, 2)) / 10.0f;
                MyLog.info("CHARACTERISTIC_RESISTANCE_LEVEL_RANGE minLevel: " + minLvl);
                MyLog.info("CHARACTERISTIC_RESISTANCE_LEVEL_RANGE maxLevel: " + ByteUtiles.byteArrayToIntLSOMSO(Arrays.copyOfRange(bArr, 2, 4)) / 10.0f);
                initLevel = minLvl;
                minLevel = minLvl;
                maxLevel = ByteUtiles.byteArrayToIntLSOMSO(Arrays.copyOfRange(bArr, 2, 4)) / 10.0f;
                stepLevel = ByteUtiles.byteArrayToIntLSOMSO(Arrays.copyOfRange(bArr, 4, 6)) / 10.0f;
                level = initLevel;
                ftmsNoResistance = false;
            }
            else {
                // Without a standard range, only initLevel takes the stored trainer minimum, and
                // only when a user and a trainer with a positive maximum are set; the other values
                // are logged.
                MyLog.warn("CHARACTERISTIC_RESISTANCE_LEVEL_RANGE Data not in spec -> length: " + bArr.length);
                if(connector_base_helper== null ||connector_base_helper.getUser() == null || connector_base_helper.getHometrainer() == null || connector_base_helper.getHometrainer().getMaxLevel() <= 0.0f) {
                    ftmsNoResistance = true;
                    initLevel = 0.0f;
                    MyLog.info("CHARACTERISTIC_RESISTANCE_LEVEL_RANGE: Verwende min/max Level aus Modul");
                    MyLog.info("CHARACTERISTIC_RESISTANCE_LEVEL_RANGE stepLevel: " + 1.0f);
                    MyLog.info("CHARACTERISTIC_RESISTANCE_LEVEL_RANGE minLevel: " + 0.0f);
                    MyLog.info("CHARACTERISTIC_RESISTANCE_LEVEL_RANGE maxLevel: " + 0.0f);
                }
                else {
                    ftmsNoResistance = true;
                    float minLvl = (int) connector_base_helper.getHometrainer().getMinLevel();
                    float maxLvl =  (int) connector_base_helper.getHometrainer().getMaxLevel();
                    initLevel = minLvl;
                    MyLog.info("CHARACTERISTIC_RESISTANCE_LEVEL_RANGE: Verwende min/max Level aus DB");
                    MyLog.info("CHARACTERISTIC_RESISTANCE_LEVEL_RANGE stepLevel: " + 1.0f);
                    MyLog.info("CHARACTERISTIC_RESISTANCE_LEVEL_RANGE minLevel: " + minLvl);
                    MyLog.info("CHARACTERISTIC_RESISTANCE_LEVEL_RANGE maxLevel: " + maxLvl);
                }
            }
        }
        if (characteristic.getUuid().equals(CHARACTERISTIC_POWER_RANGE)) {
            if(bArr.length == 6) {
                MyLog.info("CHARACTERISTIC_POWER_RANGE incPower: " + ByteUtiles.byteArrayToIntLSOMSO(Arrays.copyOfRange(bArr, 4, 6)));
                MyLog.info("CHARACTERISTIC_POWER_RANGE minLevel: " + ByteUtiles.byteArrayToIntLSOMSO(Arrays.copyOfRange(bArr, 0, 2)));
                MyLog.info("CHARACTERISTIC_POWER_RANGE maxLevel: " + ByteUtiles.byteArrayToIntLSOMSO(Arrays.copyOfRange(bArr, 2, 4)));
            }
            else {
                MyLog.warn("CHARACTERISTIC_POWER_RANGE Data not in spec -> length: " + bArr.length);
            }
        }
        if (characteristic.getUuid().equals(CHARACTERISTIC_SPEED_RANGE)) {
            if(bArr.length == 6) {
                MyLog.info("CHARACTERISTIC_SPEED_RANGE incSpeed: " + ByteUtiles.byteArrayToIntLSOMSO(Arrays.copyOfRange(bArr, 4, 5)) / 100.0f);
                MyLog.info("CHARACTERISTIC_SPEED_RANGE minSpeed: " + ByteUtiles.byteArrayToIntLSOMSO(Arrays.copyOfRange(bArr, 0, 2)) / 100.0f);
                MyLog.info("CHARACTERISTIC_SPEED_RANGE maxSpeed: " + ByteUtiles.byteArrayToIntLSOMSO(Arrays.copyOfRange(bArr, 2, 4)) / 100.0f);
            }
            else {
                MyLog.warn("CHARACTERISTIC_SPEED_RANGE Data not in spec -> length: " + bArr.length);
            }
        }
        if (characteristic.getUuid().equals(CHARACTERISTIC_INCLINATION_RANGE)) {
            if(bArr.length == 6) {
                MyLog.info("CHARACTERISTIC_INCLINATION_RANGE incIncline: " + ByteUtiles.byteArrayToIntLSOMSO(Arrays.copyOfRange(bArr, 4, 5)) / 10.0f);
                MyLog.info("CHARACTERISTIC_INCLINATION_RANGE minIncline: " + ByteUtiles.byteArrayToIntLSOMSO(Arrays.copyOfRange(bArr, 0, 2)) / 10.0f);
                MyLog.info("CHARACTERISTIC_INCLINATION_RANGE maxIncline: " + ByteUtiles.byteArrayToIntLSOMSO(Arrays.copyOfRange(bArr, 2, 4)) / 10.0f);
            }
            else {
                MyLog.warn("CHARACTERISTIC_INCLINATION_RANGE Data not in spec -> length: " + bArr.length);
            }
        }
        if (characteristic.getUuid().equals(CHARACTERISTIC_HEART_RATE_RANGE)) {
            if(bArr.length == 6) {
                MyLog.info("CHARACTERISTIC_HEART_RATE_RANGE incHeartrate: " + ByteUtiles.byteArrayToIntLSOMSO(Arrays.copyOfRange(bArr, 4, 6)));
                MyLog.info("CHARACTERISTIC_HEART_RATE_RANGE minHeartrate: " + ByteUtiles.byteArrayToIntLSOMSO(Arrays.copyOfRange(bArr, 0, 2)));
                MyLog.info("CHARACTERISTIC_HEART_RATE_RANGE maxHeartrate: " + ByteUtiles.byteArrayToIntLSOMSO(Arrays.copyOfRange(bArr, 2, 4)));
            }
            else {
                MyLog.warn("CHARACTERISTIC_HEART_RATE_RANGE Data not in spec -> length: " + bArr.length);
            }
        }

        if (characteristic.getUuid().equals(CHARACTERISTIC_FITNESS_MACHINE_FEATURES)) {
            if (bArr == null) {
                callback_onError(Connector_Error.BluetoothGatt_Service_Not_Found); return; }

            // A non-standard length makes the connector assume rower heart rate, and no capability
            // bits are read.
            if(bArr.length != 8) {
                MyLog.warn("CHARACTERISTIC_FITNESS_MACHINE_FEATURES: Not Standard (8 Bytes) length: " + bArr.length);
                withDataResponse = false;
                Heart_Rate_Measurement_Supported = true;
                return;
            }

            // Each flag is assigned inside its if, so every flag is updated and only the set ones
            // are logged. Bytes 0–2 hold machine features and bytes 4–6 hold target-setting
            // features.
            withDataResponse = true;
            if(Average_Speed_Supported = ByteUtiles.isSet(bArr[0], 0)) MyLog.info("CHARACTERISTIC_FITNESS_MACHINE_FEATURES: Average_Speed_Supported");
            if(Cadence_Supported = ByteUtiles.isSet(bArr[0], 1)) MyLog.info("CHARACTERISTIC_FITNESS_MACHINE_FEATURES: Cadence_Supported");
            if(Total_Distance_Supported = ByteUtiles.isSet(bArr[0], 2)) MyLog.info("CHARACTERISTIC_FITNESS_MACHINE_FEATURES: Total_Distance_Supported");
            if(Inclination_Supported = ByteUtiles.isSet(bArr[0], 3)) MyLog.info("CHARACTERISTIC_FITNESS_MACHINE_FEATURES: Inclination_Supported");
            if(Elevation_Gain_Supported = ByteUtiles.isSet(bArr[0], 4)) MyLog.info("CHARACTERISTIC_FITNESS_MACHINE_FEATURES: Elevation_Gain_Supported");
            if(Pace_Supported = ByteUtiles.isSet(bArr[0], 5)) MyLog.info("CHARACTERISTIC_FITNESS_MACHINE_FEATURES: Pace_Supported");
            if(Step_Count_Supported = ByteUtiles.isSet(bArr[0], 6)) MyLog.info("CHARACTERISTIC_FITNESS_MACHINE_FEATURES: Step_Count_Supported");
            if(Resistance_Level_Supported = ByteUtiles.isSet(bArr[0], 7)) MyLog.info("CHARACTERISTIC_FITNESS_MACHINE_FEATURES: Resistance_Level_Supported");
            if(Stride_Count_Supported = ByteUtiles.isSet(bArr[1], 0)) MyLog.info("CHARACTERISTIC_FITNESS_MACHINE_FEATURES: Stride_Count_Supported");
            if(Expended_Energy_Supported = ByteUtiles.isSet(bArr[1], 1)) MyLog.info("CHARACTERISTIC_FITNESS_MACHINE_FEATURES: Expended_Energy_Supported");
            if(Heart_Rate_Measurement_Supported = ByteUtiles.isSet(bArr[1], 2)) MyLog.info("CHARACTERISTIC_FITNESS_MACHINE_FEATURES: Heart_Rate_Measurement_Supported");
            if(Metabolic_Equivalent_Supported = ByteUtiles.isSet(bArr[1], 3)) MyLog.info("CHARACTERISTIC_FITNESS_MACHINE_FEATURES: Metabolic_Equivalent_Supported");
            if(Elapsed_Time_Supported = ByteUtiles.isSet(bArr[1], 4)) MyLog.info("CHARACTERISTIC_FITNESS_MACHINE_FEATURES: Elapsed_Time_Supported");
            if(Remaining_Time_Supported = ByteUtiles.isSet(bArr[1], 5)) MyLog.info("CHARACTERISTIC_FITNESS_MACHINE_FEATURES: Remaining_Time_Supported");
            if(Power_Measurement_Supported = ByteUtiles.isSet(bArr[1], 6)) MyLog.info("CHARACTERISTIC_FITNESS_MACHINE_FEATURES: Power_Measurement_Supported");
            if(Force_on_Belt_and_Power_Output_Supported = ByteUtiles.isSet(bArr[1], 7)) MyLog.info("CHARACTERISTIC_FITNESS_MACHINE_FEATURES: Force_on_Belt_and_Power_Output_Supported");
            if(User_Data_Retention_Supported = ByteUtiles.isSet(bArr[2], 0)) MyLog.info("CHARACTERISTIC_FITNESS_MACHINE_FEATURES: User_Data_Retention_Supported");
            if(Speed_Target_Setting_Supported = ByteUtiles.isSet(bArr[4], 0)) MyLog.info("CHARACTERISTIC_FITNESS_MACHINE_FEATURES: Speed_Target_Setting_Supported");
            if(Inclination_Target_Setting_Supported = ByteUtiles.isSet(bArr[4], 1)) MyLog.info("CHARACTERISTIC_FITNESS_MACHINE_FEATURES: Inclination_Target_Setting_Supported");
            if(Resistance_Target_Setting_Supported = ByteUtiles.isSet(bArr[4], 2)) MyLog.info("CHARACTERISTIC_FITNESS_MACHINE_FEATURES: Resistance_Target_Setting_Supported");
            if(Power_Target_Setting_Supported = ByteUtiles.isSet(bArr[4], 3)) MyLog.info("CHARACTERISTIC_FITNESS_MACHINE_FEATURES: Power_Target_Setting_Supported");
            if(Heart_Rate_Target_Setting_Supported = ByteUtiles.isSet(bArr[4], 4)) MyLog.info("CHARACTERISTIC_FITNESS_MACHINE_FEATURES: Heart_Rate_Target_Setting_Supported");
            if(Targeted_Expended_Energy_Configuration_Supported = ByteUtiles.isSet(bArr[4], 5)) MyLog.info("CHARACTERISTIC_FITNESS_MACHINE_FEATURES: Targeted_Expended_Energy_Configuration_Supported");
            if(Targeted_Step_Number_Configuration_Supported = ByteUtiles.isSet(bArr[4], 6)) MyLog.info("CHARACTERISTIC_FITNESS_MACHINE_FEATURES: Targeted_Step_Number_Configuration_Supported");
            if(Targeted_Stride_Number_Configuration_Supported = ByteUtiles.isSet(bArr[4], 7)) MyLog.info("CHARACTERISTIC_FITNESS_MACHINE_FEATURES: Targeted_Stride_Number_Configuration_Supported");
            if(Targeted_Distance_Configuration_Supported = ByteUtiles.isSet(bArr[5], 0)) MyLog.info("CHARACTERISTIC_FITNESS_MACHINE_FEATURES: Targeted_Distance_Configuration_Supported");
            if(Targeted_Training_Time_Configuration_Supported = ByteUtiles.isSet(bArr[5], 1)) MyLog.info("CHARACTERISTIC_FITNESS_MACHINE_FEATURES: Targeted_Training_Time_Configuration_Supported");
            if(Targeted_Time_in_Two_Heart_Rate_Zones_Configuration_Supported = ByteUtiles.isSet(bArr[5], 2)) MyLog.info("CHARACTERISTIC_FITNESS_MACHINE_FEATURES: Targeted_Time_in_Two_Heart_Rate_Zones_Configuration_Supported");
            if(Targeted_Time_in_Three_Heart_Rate_Zones_Configuration_Supported = ByteUtiles.isSet(bArr[5], 3)) MyLog.info("CHARACTERISTIC_FITNESS_MACHINE_FEATURES: Targeted_Time_in_Three_Heart_Rate_Zones_Configuration_Supported");
            if(Targeted_Time_in_Five_Heart_Rate_Zones_Configuration_Supported = ByteUtiles.isSet(bArr[5], 4)) MyLog.info("CHARACTERISTIC_FITNESS_MACHINE_FEATURES: Targeted_Time_in_Five_Heart_Rate_Zones_Configuration_Supported");
            if(Indoor_Bike_Simulation_Parameters_Supported = ByteUtiles.isSet(bArr[5], 5)) MyLog.info("CHARACTERISTIC_FITNESS_MACHINE_FEATURES: Indoor_Bike_Simulation_Parameters_Supported");
            if(Wheel_Circumference_Configuration_Supported = ByteUtiles.isSet(bArr[5], 6)) MyLog.info("CHARACTERISTIC_FITNESS_MACHINE_FEATURES: Wheel_Circumference_Configuration_Supported");
            if(Spin_Down_Control_Supported = ByteUtiles.isSet(bArr[5], 7)) MyLog.info("CHARACTERISTIC_FITNESS_MACHINE_FEATURES: Spin_Down_Control_Supported");
            if(Targeted_Cadence_Configuration_Supported = ByteUtiles.isSet(bArr[6], 0)) MyLog.info("CHARACTERISTIC_FITNESS_MACHINE_FEATURES: Targeted_Cadence_Configuration_Supported");
        }

        if (characteristic.getUuid().equals(BATTERY_LEVEL_UUID)) {
            decodeBatteryLevel(characteristic.getValue());
        }
    }

    /**
     * Decodes the control-point value reported with a successful write. A first byte of 0x80
     * (-128) marks a response: the opcode is then taken from byte 1, and bArr is cut to start at
     * byte 2. Opcode 0 completes the connection once; 1 resets to stop; 7 starts; 8 stops or
     * pauses according to its parameter. The other opcodes are only logged.
     */
    private void decodeControlPoint(byte[] bArr) {
        if (bArr == null) { MyLog.error("No bytes"); return; }
        MyLog.info("data: " + ByteUtiles.byteArraytoHexString(bArr));

        byte code = bArr[0];

        if (code == -128) {
            MyLog.info("From onCharacteristicChanged");
            code = bArr[1];
            if(bArr.length>3) {
                byte[] newdata = Arrays.copyOfRange(bArr, 2, bArr.length);
                MyLog.info("newdata: " + ByteUtiles.byteArraytoHexString(newdata));
                bArr = newdata;
            }
            else bArr = new byte[] {code};
        }

        switch (code) {
            case 0:
                MyLog.info("Request Control");

                // Only the first control grant creates DeviceSettings and reports the connection;
                // later grants, such as after a reset or lost permission, only reopen the gate.
                if (!freigabeCP) {
                    if (connector_base_helper != null && connector_base_helper.getUser() != null && connector_base_helper.getHometrainer() != null) {
                        connector_base_helper.isBikeDiameterOverride();
                    }

                    MyLog.info("minLevel: " + minLevel);
                    MyLog.info("maxLevel: " + maxLevel);
                    MyLog.info("stepLevel: " + stepLevel);
                    MyLog.info("hrcSupported: " + hrcSupported);
                    MyLog.info("Heart_Rate_Measurement_Supported: " + Heart_Rate_Measurement_Supported);

                    deviceSettings = new DeviceSettings(mBluetooth_Connected_DeviceName, mBluetooth_Connected_DeviceAddress, minLevel, maxLevel, 0.0f, 0.0f, 2000, (!hrcSupported && !Heart_Rate_Measurement_Supported) ? (byte) 0 : (byte) 1, (byte) 1, (byte) 1);
                    deviceSettings.setHasNoFTMSResistance(ftmsNoResistance);
                    deviceSettings.setStepLevel(stepLevel);

                    MyLog.info("DeviceSettings: " + deviceSettings.toString());
                    callback_onMessage(context.getString(R.string.message_alle_geraetedaten_erhalten));

                    callback_onConnected(deviceSettings);
                }
                freigabeCP = true;

                break;
            case 1:
                // Reset returns to stop and to the start level, and stores that level for the next
                // start.
                playMode = 0;
                level = initLevel;
                saveLevel = level;
                MyLog.info("Reset");
                break;
            case 2:
                MyLog.info("Set Speed");
                if (bArr.length >= 2) {
                    // Parameters are little-endian; for example 0xE8 0x03 give 232 + 768 = 1000,
                    // logged as speed=10.00.
                    int speed = (bArr[1] & 255) + ((bArr[2] & 255) << 8);
                    MyLog.info(String.format(Locale.getDefault(), "speed=%.2f", new Object[]{Float.valueOf(speed / 100.0f)}));
                    break;
                }
                MyLog.info("No Data");
                return;
            case 3:
                MyLog.info("Set Incline");
                if (bArr.length >= 2) {
                    double grade = ((double) (bArr[1] & 255)) + ((double) ((bArr[2] & 255) << 8));
                    grade /= 10.0d;
                    MyLog.info("Desired Incline: " + grade);
                    MyLog.info(String.format(Locale.getDefault(), "grade=%.2f", new Object[]{Double.valueOf(grade)}));
                    break;
                }
                MyLog.info("No Data");
                return;
            case 4:
                MyLog.info("Set Resistance Level");
                if (bArr.length >= 2) {
                    MyLog.info("Desired Level: " + (bArr[1] & 255));
                    break;
                }
                MyLog.info("No Data");
                return;
            case 5:
                MyLog.info("Set Power");
                if (bArr.length >= 2) {
                    MyLog.info("Desired Power: " + ((bArr[1] &255) + ((bArr[2]&255) << 8)));
                    break;
                }
                MyLog.info("No Data");
                return;
            case 6:
                MyLog.info("Set HRC");
                if (bArr.length >= 2) {
                    MyLog.info("Desired HR: "+ (bArr[1] &255));
                    break;
                } else {
                    MyLog.info("No Data");
                    return;
                }

            case 7:
                playMode = 1;
                MyLog.info("Start/Resume");
                break;
            case 8:
                MyLog.info("Stop/Pause");
                // Parameter 1 means stop; any other value pauses and keeps the current level for
                // the resume.
                if(bArr.length >= 2) {
                    if(bArr[1] == 1)  { playMode = 0; MyLog.info("Stop"); }
                    else {
                        playMode = 2;
                        saveLevel = level;
                        MyLog.info("Pause");
                    }
                } else { MyLog.info("No Data"); return;
                }
                break;
            case 9:
                MyLog.info("Set Expended Power");
                if (bArr.length >= 2) {
                    MyLog.info("Desired Expended Power: " + ((bArr[1] & 255) + ((bArr[2] & 255) << 8)));
                    break;
                }
                MyLog.info("No Data");
                return;
            case 10:
                MyLog.info("Set Steps");
                if (bArr.length >= 2) {
                    MyLog.info("Desired Steps: " + ((bArr[1] & 255) + ((bArr[2] & 255) << 8)));
                    break;
                }
                MyLog.info("No Data");
                return;
            case 0x11:
                MyLog.info("Bike Simulation");
                if (bArr.length >= 2) {
                    float windSpeed = ((float) ByteUtiles.byteArrayToIntLSOMSO(Arrays.copyOfRange(bArr, 1, 3))) / 1000;
                    float grade = ((float) ByteUtiles.byteArrayToIntLSOMSO(Arrays.copyOfRange(bArr, 3, 5))) / 100;
                    MyLog.info("Bike Simulation - wind_speed: " + windSpeed + "mps Grade: " + grade + "% level:" + ((int) (grade) *10) + " crr: " + (((float) ByteUtiles.byteArrayToIntLSOMSO(Arrays.copyOfRange(bArr, 5, 5 + 1))) / 1000) + " cw: " + (((float) ByteUtiles.byteArrayToIntLSOMSO(Arrays.copyOfRange(bArr, 5 + 1, 5 + 2))) / 100) + "kg/m");
                    break;
                }
                MyLog.info("No Data");
                return;
            default:
                MyLog.info("Unbekanntes Kommando: " + ByteUtiles.byteArraytoHexString(bArr));
                break;
        }
    }

    /**
     * Handles control-point notifications. A response (first byte 0x80) carries the opcode in byte
     * 1 and the result in byte 2; anything else is treated as success. Both are only logged, and
     * nothing here changes state.
     */
    private void decodeControlPoint_iOniO(byte[] bArr) {


        if (bArr == null) { MyLog.error("No bytes"); return; }
        if(bArr.length < 3) { MyLog.error("Less bytes (<3)"); return; }

        MyLog.info("data: " + ByteUtiles.byteArraytoHexString(bArr));

        byte code = bArr[0];
        byte resultCode = (byte) 1;
        String erfolg = "Success";


        if (code == -128) {
            code = bArr[1];
            resultCode = bArr[2];
            if(bArr.length>3) {
                byte[] newdata = Arrays.copyOfRange(bArr, 2, bArr.length);
                MyLog.info("newdata: " + ByteUtiles.byteArraytoHexString(newdata));
                bArr = newdata;
            }
        }

        //region Error Codes
        switch (resultCode) {

            case 0x02:
                erfolg = "Op Code not supported";
                break;
            case 0x03:
                erfolg = "Invalid Parameter";
                break;
            case 0x04:
                erfolg = "Operation Failed";
                break;
            case 0x05:
                erfolg = "Control Not Permitted";
                break;
            case 0x01:
                erfolg = "Success";
                break;
            default:
                erfolg = "Reserved for Future Use";
                break;
        }
        //endregion

        switch (code) {
            case 0x00:
                MyLog.info("Request Control " + erfolg);
                break;
            case 0x01:
                MyLog.info("Reset " + erfolg);
                break;
            case 0x02:

                MyLog.info("Set Speed " + erfolg);
                break;
            case 0x03:
                MyLog.info("Set Incline " + erfolg);
                break;
            case 0x04:
                MyLog.info("Set Resistance Level " + erfolg);
                break;
            case 0x05:
                MyLog.info("Set Power " + erfolg);
                break;
            case 0x06:
                MyLog.info("Set HRC " + erfolg);
                break;
            case 0x07:
                MyLog.info("Start/Resume " + erfolg);
                break;
            case 0x08:
                MyLog.info("Stop/Pause " + erfolg);
                break;
            case 0x09:
                MyLog.info("Set Expended Power " + erfolg);
                break;
            case 0x0A:
                MyLog.info("Set Steps " + erfolg);
                break;
            case 0x11:

                MyLog.info("Bike Simulation " + erfolg);
                break;
            case 0x12:
                MyLog.info("Set Wheel Circumference " + erfolg);
                break;
            case 0x13:
                MyLog.info("Spin Down Control " + erfolg);
                break;
            case 0x14:
                MyLog.info("Set Targeted Cadence " + erfolg);
                break;
            default:
                MyLog.info("Unbekanntes Kommando: " + ByteUtiles.byteArraytoHexString(bArr) + " " + erfolg);
                break;
        }
    }

    /**
     * Logs the training status from the second byte, which follows the flag byte.
     */
    private void decodeTrainingStatus(byte[] bArr)
    {


        if (bArr == null) { MyLog.error("No bytes"); return; }
        if(bArr.length < 1) { MyLog.error("Less bytes (<3)"); return; }

        MyLog.info("data: " + ByteUtiles.byteArraytoHexString(bArr));

        int i = 1;

        switch(bArr[i]) {
            case 0:
                MyLog.info("Other");
                break;
            case 1:
                MyLog.info("Idle");
                break;
            case 2:
                MyLog.info("Warming Up");
                break;
            case 3:
                MyLog.info("Low Intensity Interval");
                break;
            case 4:
                MyLog.info("High Intensity Interval");
                break;
            case 5:
                MyLog.info("Recovery Interval");
                break;
            case 6:
                MyLog.info("Isometric");
                break;
            case 7:
                MyLog.info("Heart Rate Control");
                break;
            case 8:
                MyLog.info("Fitness Test");
                break;
            case 9:
                MyLog.info("Speed Outside of Control Region - Low");
                break;
            case 10:
                MyLog.info("Speed Outside of Control Region - High");
                break;
            case 11:
                MyLog.info("Cool Down");
                break;
            case 12:
                MyLog.info("Watt Control");
                break;
            case 13:
                MyLog.info("Manual Mode (Quick Start)");
                break;
            case 14:
                MyLog.info("Pre-Workout");
                break;
            case 15:
                MyLog.info("Post-Workout");
                break;
            default:
                MyLog.info("Reserved for Future Use: " + ByteUtiles.byteArraytoHexString(bArr));
                break;
        }
    }

    /**
     * Logs the machine status from its first byte. Only opcode 0xFF changes anything: it queues a
     * new request for control.
     */
    private void decodeFitnessMachineStatus(byte[] bArr)
    {


        if (bArr == null) { MyLog.error("No bytes"); return; }

        MyLog.info("data: " + ByteUtiles.byteArraytoHexString(bArr));

        int i = 0;


        switch(bArr[i]) {
            case 0:
                MyLog.info("Reserved for Future Use");
                break;
            case 1:
                MyLog.info("Reset");
                break;
            case 2:
                MyLog.info("Fitness Machine Stopped or Paused by the User");
                if(bArr.length >= 2) {
                    i++;
                    switch (bArr[i]) {
                        case 1:
                            MyLog.info("Stop on Device");
                            break;
                        case 2:
                            MyLog.info("Pause on Device");
                            break;
                        default:
                            MyLog.info("Reserved for Future Use");
                            break;
                    }
                }
                break;
            case 3:
                MyLog.info("Fitness Machine Stopped by Safety Key");
                break;
            case 4:
                MyLog.info("Fitness Machine Started or Resumed by the User");
                break;
            case 5:
                MyLog.info("Target Speed Changed");
                break;
            case 6:
                MyLog.info("Target Incline Changed");
                break;
            case 7:
                MyLog.info("Target Resistance Level Changed");
                break;
            case 8:
                MyLog.info("Target Power Changed");
                break;
            case 9:
                MyLog.info("Target Heart Rate Changed");
                break;
            case 10:
                MyLog.info("Targeted Expended Energy Changed");
                break;
            case 11:
                MyLog.info("Targeted Number of Steps Changed");
                break;
            case 12:
                MyLog.info("Targeted Number of Strides Changed");
                break;
            case 13:
                MyLog.info("Targeted Distance Changed");
                break;
            case 14:
                MyLog.info("Targeted Training Time Changed");
                break;
            case 15:
                MyLog.info("Targeted Time in Two Heart Rate Zones Changed");
                break;
            case 16:
                MyLog.info("Targeted Time in Three Heart Rate Zones Changed");
                break;
            case 17:
                MyLog.info("Targeted Time in Five Heart Rate Zones Changed");
                break;
            // Wind speed is in thousandths and grade in hundredths; a raw grade of 250 is logged
            // as 2.5.
            case 0x12: {
                float windSpeed = ((float) ByteUtiles.byteArrayToIntLSOMSO(Arrays.copyOfRange(bArr, 1, 3))) / 1000;
                float grade = ((float) ByteUtiles.byteArrayToIntLSOMSO(Arrays.copyOfRange(bArr, 3, 5))) / 100;
                MyLog.info("Indoor Bike Simulation Parameters Changed - wind_speed: " + windSpeed + "mps Grade: " + grade + "% level:" + ((int) (grade) *10) + " crr: " + (((float) ByteUtiles.byteArrayToIntLSOMSO(Arrays.copyOfRange(bArr, 5, 5 + 1))) / 1000) + " cw: " + (((float) ByteUtiles.byteArrayToIntLSOMSO(Arrays.copyOfRange(bArr, 5 + 1, 5 + 2))) / 100) + "kg/m");
                break;
            }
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
            // (byte) 0xFF is -1 and is matched like any other case, even though default comes
            // earlier. Request control is queued again unless an identical command is already
            // waiting.
            case (byte) 0xFF:
                MyLog.info("Control Permission Lost");
                if(!contains(requestList, requestControl())) { MyLog.info("Add requestControl"); requestList.add(requestControl()); }
                break;
        }
    }

    /**
     * Parses a Heart Rate Measurement notification; an even flag byte means an 8-bit value. With
     * flags 0x01, the bytes 0x48 0x00 give 72 + 0 = 72. Any measurement marks the sensor as
     * present.
     */
    private void decodeHeartrateMeasurement(byte[] bArr)
    {
        if (bArr == null) { MyLog.error("No bytes"); return; }

        MyLog.info("data: " + ByteUtiles.byteArraytoHexString(bArr));

        hrcSupported = true;
        if ((bArr[0] & 255) % 2 == 0) {
            hrc = bArr[1] & 255;
            MyLog.info("Hr:" + hrc  + " hrcSupported: " + hrcSupported);
        }
        else {
            int uint8HR= bArr[1] & 255;
            int uint16HR = (bArr[2] & 255) * 256;
            hrc = uint8HR + uint16HR;
            MyLog.info("HrLo:" + uint8HR + " - HrHi:" + uint16HR + " - Hr:" + hrc  + " hrcSupported: " + hrcSupported);
        }
    }

    /**
     * Reads the level from the first byte and posts it, plus 1, as a battery event on the default
     * EventBus.
     */
    private void decodeBatteryLevel(byte[] bArr){
        if (bArr == null) { MyLog.error("No bytes"); return; }
        MyLog.info("data: " + ByteUtiles.byteArraytoHexString(bArr));
        int battery = (bArr[0] & 255);
        MyLog.info("Battery: " + battery);
        EventBus.getDefault().post(new EventBus_Event(EventBus_Constants.Event.MSG_BATTERY_HOMETRAINER,battery +1));
    }


    /**
     * Duplicate check by payload bytes only; stop {08 01} and pause {08 02} count as different,
     * and two identical level commands as the same. An empty or null list never contains anything.
     */
    private boolean contains(List<BluetoothDataModel> list, BluetoothDataModel bluetoothDataModel) {
        if(list != null && list.size() != 0) {
            for (int ii = 0; ii < list.size(); ii++) {
                if (Arrays.equals(list.get(ii).getData(), bluetoothDataModel.getData())) return true;
            }
        }
        return false;
    }

    /**
     * Starts a write with response, so onCharacteristicWrite follows and lets the pump see the
     * answer. It returns whether Android accepted the write. A missing GATT or characteristic
     * reports an error, which also disconnects.
     */
    private boolean command_send_to_BT_Device(BluetoothGattCharacteristic characteristic, byte[] data) {
        if (mBluetoothGatt == null) { MyLog.error("mBluetoothGatt null"); callback_onError(Connector_Error.BluetoothAdapter_Null); return false; }
        if (Utils.checkAndroid12BluetoothPermission(context)) { MyLog.error("No Bluetooth permission"); callback_onError(Connector_Error.Bluetooth_No_Permission); return false; }

        if (characteristic == null) {
            MyLog.error("Charateristic not found! ");
            callback_onError(Connector_Error.BluetoothGatt_Tx_Charateristic_Not_Found); return false;
        }

        MyLog.info("Send to " + Uuids.getGATTCharacteristicName(characteristic) + " - " + ByteUtiles.byteArraytoHexString(data));


        characteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
        characteristic.setValue(data);

        boolean status = mBluetoothGatt.writeCharacteristic(characteristic);
        if (!status) {
            MyLog.debug("Tx charateristic writeCharacteristic TX error");
        }
        return status;
    }

    /**
     * Starts a read and returns whether it was accepted. Unlike a write, a missing GATT or
     * characteristic only logs and returns false, so the pump just counts a failed attempt.
     */
    private boolean command_read_to_BT_Device(BluetoothGattCharacteristic characteristic) {
        if (mBluetoothGatt == null) {  MyLog.error("mBluetoothGatt null"); return false; }
        if (Utils.checkAndroid12BluetoothPermission(context)) { MyLog.error("No Bluetooth permission"); callback_onError(Connector_Error.Bluetooth_No_Permission); return false; }

        if (characteristic == null) { MyLog.error("Charateristic not found!"); return false; }

        boolean status;
        MyLog.info("Read from BT: " + Uuids.getGATTCharacteristicName(characteristic));
        status = mBluetoothGatt.readCharacteristic(characteristic);
        if (!status) {
            MyLog.debug("charateristic notifyCharacteristic error");
        }
        return status;
    }

    @Override
    protected void btGattCallback_onReadRemoteRssi(BluetoothGatt gatt, int rssi, int status) {
        // Only successful RSSI reads are reported.
        if (status == BluetoothGatt.GATT_SUCCESS) callback_onRSSI(rssi);
    }

    /**
     * Dispatches notifications by UUID. Rower data, training status, control point, machine
     * status, heart rate and battery each go to their own decoder, and any other UUID is only
     * logged.
     */
    @Override
    protected void btGattCallback_onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
        MyLog.info(Uuids.GATTCharacteristicLogString(gatt, characteristic, -1));

        if (characteristic.getUuid().toString().equalsIgnoreCase(CHARACTERISTIC_ROWER_DATA.toString())) decodeRowingData(characteristic.getValue());

        if (characteristic.getUuid().toString().equalsIgnoreCase(CHARACTERISTIC_TRAINING_STATUS.toString())) decodeTrainingStatus(characteristic.getValue());

        if (characteristic.getUuid().toString().equalsIgnoreCase(CHARACTERISTIC_CONTROL_POINT.toString())) decodeControlPoint_iOniO(characteristic.getValue());

        if (characteristic.getUuid().toString().equalsIgnoreCase(CHARACTERISTIC_FITNESS_MACHINE_STATUS.toString())) decodeFitnessMachineStatus(characteristic.getValue());

        if (characteristic.getUuid().toString().equalsIgnoreCase(HEART_RATE_MEASUREMENT_UUID.toString())) decodeHeartrateMeasurement(characteristic.getValue());

        if (characteristic.getUuid().equals(BATTERY_LEVEL_UUID))  decodeBatteryLevel(characteristic.getValue());
    }

    /**
     * Marks the queue head as answered whenever it is a control-point write, whichever
     * characteristic reported the write. The value is decoded only on success.
     */
    @Override
    protected void btGattCallback_onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
        MyLog.info(Uuids.GATTCharacteristicLogString(gatt, characteristic, status));

        if(characteristic == null) {
            MyLog.error("No characteristic");
            return;
        }

        synchronized (requestList) {
            if(!requestList.isEmpty() && requestList.get(0).getSendCharacteristic() != null && requestList.get(0).getSendCharacteristic().getUuid().equals(CHARACTERISTIC_CONTROL_POINT)) {
                requestList.get(0).setAwnsered(true);
                if(characteristic.getValue() != null) requestList.get(0).setData(characteristic.getValue());
            }
        }

        if (status == BluetoothGatt.GATT_SUCCESS) decodeControlPoint(characteristic.getValue());
    }

    @Override
    protected void btGattCallback_onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
        MyLog.info(Uuids.GATTCharacteristicLogString(gatt, characteristic, status));
        if (status == BluetoothGatt.GATT_SUCCESS) decodeRead(characteristic);
    }

    /**
     * Descriptor reads are only logged.
     */
    @Override
    protected void btGattCallback_onDescriptorRead(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
        MyLog.info(Uuids.GATTDescriptorLogString(gatt, descriptor, status));
    }

    /**
     * Moves to the next subscription only after the device confirms the current one, so just one
     * descriptor write is in flight at a time. A failure reports an error and disconnects.
     */
    @Override
    protected void btGattCallback_onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
        MyLog.info(Uuids.GATTDescriptorLogString(gatt, descriptor, status));
        if (status == BluetoothGatt.GATT_SUCCESS) { notify_gattCharacteristics.remove(0); processNotify(); }
        else { MyLog.error("Error beim DescriptorWrite " + descriptor.getUuid().toString()); callback_onError(Connector_Error.BluetoothConnection_Failed); }
    }

    /**
     * After a connection, service discovery starts. A disconnect with status 133, while no
     * internal scan is running, starts a new device search. Any other disconnect reports NONE:
     * during a workout it only reports the connection loss, otherwise it disconnects and closes.
     */
    @Override
    protected void btGattCallback_onConnectionStateChange(final BluetoothGatt gatt, int status, int newState) {
        MyLog.info("newState: " + newState);

        if (Utils.checkAndroid12BluetoothPermission(context)) { MyLog.error("No Bluetooth permission"); callback_onError(Connector_Error.Bluetooth_No_Permission); return; }

        if (newState == BluetoothProfile.STATE_CONNECTED) {
            internScanAktiv = false;
            MyLog.info("Connected to GATT server.");
            // Attempts to discover services after successful connection.
            MyLog.info("Attempting to start service discovery:" + mBluetoothGatt.discoverServices());
        } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
            if (!internScanAktiv && status == 133) {
                MyLog.info("Error 133 From GATT -> Start Scan");
                callback_onConnectionStateChange(StateDevice.SEARCHING);
                command_SearchDevice();
            } else {
                internScanAktiv = false;
                callback_onConnectionStateChange(StateDevice.NONE);
                if(playMode != 0) {
                    MyLog.info("Workout aktiv -> send Error");
                    callback_onError(Connector_Error.BluetoothConnection_Lost);
                }
                else command_BT_Disconnected();
                MyLog.info("Disconnected from GATT server. Status=" + status);
            }
        }
    }

    /**
     * After successful discovery the services are collected and the subscription chain begins; any
     * other status reports a failed connection.
     */
    @Override
    protected void btGattCallback_onServicesDiscovered(BluetoothGatt gatt, int status) {
        if (status == BluetoothGatt.GATT_SUCCESS) {
            if (findService(gatt.getServices())) { MyLog.info("Finished - No Error"); processNotify(); }
            else { MyLog.error("Finished - Error"); callback_onError(Connector_Error.BluetoothConnection_NoUUID_Found);  }
        } else {  MyLog.warn("received: " + status); callback_onError(Connector_Error.BluetoothConnection_Failed); }
    }


    /**
     * Fills notify_gattCharacteristics and requestList from the discovered services. Fitness
     * Machine characteristics that can notify or indicate are subscribed, and its control point
     * becomes writeCharacteristic. Its readable features and range characteristics are queued as
     * reads, as are training status and a readable battery level. Returns true on every path,
     * including a null list.
     */
    private boolean findService(List<BluetoothGattService> serviceList) {
        NotifyIndicateCharacteristic btGattCharacteristicHolder;

        Boolean notify = false;
        Boolean indicate = false;

        if (serviceList == null) return true;
        MyLog.info(">>>>>>>>> Find BLE Service <<<<<<<<<<");

        for (BluetoothGattService gattService : serviceList) {
            MyLog.info(gattService.getUuid().toString());

            for (BluetoothGattCharacteristic bc : gattService.getCharacteristics()) {
                MyLog.info("Found Client Characteristic: " + bc.getUuid().toString() + " - Properties: " + bc.getProperties() + " Permission: " + bc.getPermissions());
                // When a characteristic offers both notify and indicate, notification is chosen
                // later.
                notify = (bc.getProperties() & BluetoothGattCharacteristic.PROPERTY_NOTIFY) == BluetoothGattCharacteristic.PROPERTY_NOTIFY;
                indicate = (bc.getProperties() & BluetoothGattCharacteristic.PROPERTY_INDICATE) == BluetoothGattCharacteristic.PROPERTY_INDICATE;

                if (gattService.getUuid().toString().equalsIgnoreCase(SERVICE_FITNESS_MACHINE.toString())) {  //Fitness Machine

                    if (notify || indicate) {
                        btGattCharacteristicHolder = new NotifyIndicateCharacteristic();
                        btGattCharacteristicHolder.bluetoothGattCharacteristic = bc;
                        btGattCharacteristicHolder.notify = notify;
                        notify_gattCharacteristics.add(btGattCharacteristicHolder);
                    }

                    if (bc.getUuid().toString().equalsIgnoreCase(CHARACTERISTIC_CONTROL_POINT.toString())) writeCharacteristic = bc;

                    if (bc.getUuid().toString().equalsIgnoreCase(CHARACTERISTIC_FITNESS_MACHINE_FEATURES.toString())) {
                        if ((bc.getProperties() & BluetoothGattCharacteristic.PROPERTY_READ) == BluetoothGattCharacteristic.PROPERTY_READ) requestList.add(new BluetoothDataModel(bc));
                    }

                    if (bc.getUuid().toString().equalsIgnoreCase(CHARACTERISTIC_TRAINING_STATUS.toString())) {
                        if ((bc.getProperties() & BluetoothGattCharacteristic.PROPERTY_READ) == BluetoothGattCharacteristic.PROPERTY_READ) requestList.add(new BluetoothDataModel(bc));
                    }

                    if (bc.getUuid().toString().equalsIgnoreCase(CHARACTERISTIC_SPEED_RANGE.toString())) {
                        if ((bc.getProperties() & BluetoothGattCharacteristic.PROPERTY_READ) == BluetoothGattCharacteristic.PROPERTY_READ) requestList.add(new BluetoothDataModel(bc));
                    }

                    if (bc.getUuid().toString().equalsIgnoreCase(CHARACTERISTIC_INCLINATION_RANGE.toString())) {
                        if ((bc.getProperties() & BluetoothGattCharacteristic.PROPERTY_READ) == BluetoothGattCharacteristic.PROPERTY_READ) requestList.add(new BluetoothDataModel(bc));
                    }

                    if (bc.getUuid().toString().equalsIgnoreCase(CHARACTERISTIC_RESISTANCE_LEVEL_RANGE.toString())) {
                        if ((bc.getProperties() & BluetoothGattCharacteristic.PROPERTY_READ) == BluetoothGattCharacteristic.PROPERTY_READ) requestList.add(new BluetoothDataModel(bc));
                    }

                    if (bc.getUuid().toString().equalsIgnoreCase(CHARACTERISTIC_POWER_RANGE.toString())) {
                        if ((bc.getProperties() & BluetoothGattCharacteristic.PROPERTY_READ) == BluetoothGattCharacteristic.PROPERTY_READ) requestList.add(new BluetoothDataModel(bc));
                    }

                    if (bc.getUuid().toString().equalsIgnoreCase(CHARACTERISTIC_HEART_RATE_RANGE.toString())) {
                        if ((bc.getProperties() & BluetoothGattCharacteristic.PROPERTY_READ) == BluetoothGattCharacteristic.PROPERTY_READ) requestList.add(new BluetoothDataModel(bc));
                    }
                }

                if (gattService.getUuid().toString().equalsIgnoreCase(HEART_RATE_SERVICE_UUID.toString())) {  //Heart Rate Sensor
                    if (bc.getUuid().toString().equalsIgnoreCase(HEART_RATE_MEASUREMENT_UUID.toString())) {
                        hrcSupported = true;
                        if (notify || indicate) {
                            btGattCharacteristicHolder = new NotifyIndicateCharacteristic();
                            btGattCharacteristicHolder.bluetoothGattCharacteristic = bc;
                            btGattCharacteristicHolder.notify = notify;
                            notify_gattCharacteristics.add(btGattCharacteristicHolder);
                        }
                    }
                }

                if (gattService.getUuid().toString().equalsIgnoreCase(BATTERY_SERVICE_UUID.toString())) {
                    if (bc.getUuid().toString().equalsIgnoreCase(BATTERY_LEVEL_UUID.toString())) {
                        MyLog.info("batterySupported: true");
                        if ((bc.getProperties() & BluetoothGattCharacteristic.PROPERTY_READ) == BluetoothGattCharacteristic.PROPERTY_READ) requestList.add(new BluetoothDataModel(bc));
                        if (notify || indicate) {
                            btGattCharacteristicHolder = new NotifyIndicateCharacteristic();
                            btGattCharacteristicHolder.bluetoothGattCharacteristic = bc;
                            btGattCharacteristicHolder.notify = notify;
                            notify_gattCharacteristics.add(btGattCharacteristicHolder);
                        }
                    }
                }
            }
        }
        return true;
    }

    /**
     * Enables the subscription at the head of the queue: first locally, then by writing the CCC
     * descriptor. Its completion in onDescriptorWrite calls this method again. An empty queue
     * means every subscription is active, and the connection setup continues with
     * command_BT_Connected.
     */
    private void processNotify() {
        if (notify_gattCharacteristics.isEmpty()) {
            MyLog.info("---- Alle Notifys To Client aktiviert");
            command_BT_Connected();
            return;
        }

        BluetoothGattCharacteristic gattChara = null;


        MyLog.info("---- Neue Notify To Client ---");
        gattChara = notify_gattCharacteristics.get(0).bluetoothGattCharacteristic;
        boolean isNotify = notify_gattCharacteristics.get(0).notify;
        Uuids.GATTCharacteristic ch;

        if (Utils.checkAndroid12BluetoothPermission(context)) { MyLog.error("No Bluetooth permission"); callback_onError(Connector_Error.Bluetooth_No_Permission); return; }

        ch = Uuids.GATTCharacteristic.getCharacteristicForUUID(gattChara.getUuid());
        String notifyTitle = (ch != null ? ch.getName() : "Unbekannt");
        boolean success = mBluetoothGatt.setCharacteristicNotification(gattChara, true);
        MyLog.info("setNotification: " + notifyTitle + "(" + notify_gattCharacteristics.get(0).bluetoothGattCharacteristic.getUuid().toString().substring(4,8) + ") => " + ((success == true) ? "success" : "error"));
        // Blocks for 200 ms between the local enable and the descriptor write.
        SystemClock.sleep(200);

        BluetoothGattDescriptor clientDescriptor = gattChara.getDescriptor(CLIENT_CHARACTERISTIC_CONFIGURATION_UUID);

        if (isNotify) { MyLog.info("Notify"); clientDescriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE); }
        else { MyLog.info("Indicate"); clientDescriptor.setValue(BluetoothGattDescriptor.ENABLE_INDICATION_VALUE); }

        boolean fertig = mBluetoothGatt.writeDescriptor(clientDescriptor);
        MyLog.info("writeDescriptor => " + ((fertig == false) ? "error" : "success"));
    }

    /**
     * The send loop starts before the connected state is reported, so snapshots follow right after
     * the app is told about the device.
     */
    @Override protected void callback_onConnected(DeviceSettings deviceSettings) { MyLog.info("");
        startSendDataLoop();
        callback_onConnectionStateChange(StateDevice.CONNECTED); if (callback == null) { return; } callback.onConnected(deviceSettings); }
    @Override protected void callback_onDisconnected() { if (callback == null) { return; } callback.onDisconnected(); }
    @Override protected void callback_onClose() { if (callback == null) { return; } callback.onClosed(); }
    /**
     * Every error except missing permission also disconnects. The exception matters because
     * command_BT_Close reports that very error when permission is missing, which would otherwise
     * call this method again.
     */
    @Override protected void callback_onError(Connector_Error error) { MyLog.info("" + error.toString()); if(error != Connector_Error.Bluetooth_No_Permission) command_BT_Disconnected(); if (callback == null) { return; } callback.onError(error); }
    @Override protected void callback_onMessage(String message) { if (callback == null) { return; } callback.onMessage(message); }
    @Override protected void callback_onConnectionStateChange(StateDevice stateDevice) { if (callback == null) { return; }  callback.onConnectionStateChange(stateDevice); }
    @Override protected void callback_onRSSI(int rssi) { if (callback == null) { return; } callback.onRSSI(rssi); }

    /**
     * Begins a new session: stores the helper, enables automatic detection and clears every
     * counter, total and decoded value. lastTimeStamp returns to 0, which re-arms the continue
     * check in sendDataLoop.
     */
    @Override
    public void setSettings(Connector_Base_Helper connector_base_helper)
    {
        MyLog.info("");
        this.connector_base_helper = connector_base_helper;

        playModeFreigabe = true;
        pausendauerInMilliSek = 0L;
        startTimestamp = 0L;
        lastTimeStamp = 0L;
        lastElapsedTime = 0;
        bElapsedTime = false;
        lastPower = 0;
        lastDistance = 0;
        lastStrokeCount = 0;
        lastTotalEnergy = 0;
        iTotalDistance = 0;
        iStrokeCount = 0;
        iTotalEnergy = 0;

        mInstantaneousStrokeRate = 0; /* in strokes per minute */
        mAverageStrokeRate = 0; /* in strokes per minute */
        mInstantaneousPace = 0; /* in seconds per 500m */
        mAveragePace = 0; /* in seconds per 500m */
        mTotalDistance = 0; /* in meters */
        mResistanceLevel = 0; /* unitless */
        mInstantaneousPower = 0; /* in Watts */
        mAveragePower = 0; /* in Watts */
        mTotalEnergy = 0; /* in kilocalories */
        mHeartRate = 0; /* in beats per minute */
        mMetabolicEquivalent = 0; /* Metabolic Equivalent (MET) */
        mElapsedTime = 0;  /* in seconds */
        mRemainingTime = 0; /* in seconds */


    }

    /**
     * Starts or resumes play locally. A resume from pause restores the saved level. When commands
     * are allowed, start and, if resistance targets are supported, the current level are queued.
     */
    @Override
    public void setStartSport() {
        MyLog.info("");

        startTimestamp = System.currentTimeMillis();
        if(playMode == 2) level = saveLevel;


        playModeFreigabe = true;
        playMode = 1;

        if(!noWrite) {

            if (!contains(requestList, startWorkout())) {
                MyLog.info("Add startWorkout");
                requestList.add(startWorkout());
            }

            if(Resistance_Target_Setting_Supported) {
                if (!contains(requestList, levelWorkout(level))) {
                    MyLog.info("Add levelWorkout");
                    requestList.add(levelWorkout(level));
                }
            }
        }
    }
    /**
     * Closes the active segment only when playing, so pausing twice doesn't count time twice.
     * Automatic detection is disabled until the next start, and pause {08 02} is queued.
     */
    @Override
    public void setPauseSport() {
        MyLog.info("");
        if(playMode == 1) pausendauerInMilliSek += System.currentTimeMillis() - startTimestamp;
        playMode = 2;
        playModeFreigabe = false;

        if(!noWrite) {
            if (!contains(requestList, pauseWorkout())) {
                MyLog.info("Add pauseWorkout");
                requestList.add(pauseWorkout());
            }
        }
    }
    /**
     * Begins a continue phase: the new counter differs from the active one until sendDataLoop or
     * the 5 s timer aligns them. The current level is saved, and stop, reset and control are
     * queued, each only if an identical command is not already waiting.
     */
    @Override public void setWeiterStartSport(int weiterstartCounter) {
        MyLog.info("WeiterStart beginnt Counter: " + weiterstartCounter + " akt. Level: " + level);
        weiterStartCounterNeu = weiterstartCounter;
        saveLevel = level;
        sperreAutostart = false;
        startTimeOutRestart();

        if(!noWrite) {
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

    }
    /**
     * Clears both continue counters, so any continue phase ends, then sets stop and queues reset
     * and control.
     */
    @Override public void setResetSport() {
        MyLog.info("");
        weiterStartCounterAktiv = 0;
        weiterStartCounterNeu = 0;
        playMode = 0;

        if(!noWrite) {
            if (!contains(requestList, requestReset())) {
                MyLog.info("Add requestReset");
                requestList.add(requestReset());
            }
            if (!contains(requestList, requestControl())) {
                MyLog.info("Add requestControl");
                requestList.add(requestControl());
            }
        }
    }
    @Override public void setUseWatt(boolean useWatt) {MyLog.info("");
    }
    @Override public void setWatt(float watt) {
        MyLog.info("");
    }
    /**
     * Queues a level command only when resistance targets are supported. Building the candidate
     * for the duplicate check already updates level, because levelWorkout stores it.
     */
    @Override public void setLevel(float level) {
        MyLog.info("set to Level: " + level);
        if(Resistance_Target_Setting_Supported) {
            if (!contains(requestList, levelWorkout(level))) {
                MyLog.info("Add levelWorkout");
                requestList.add(levelWorkout(level));
            }
        }
    }
    @Override public void setIncline(float incline) {
        MyLog.info("");
    }
    @Override public void setLevelIncline(float level, float incline) {MyLog.info("");
        setLevel(level);
    }

    /**
     * Releases the connection before the base class is destroyed.
     */
    @Override public void destroy() {
        MyLog.info("");
        command_BT_Close();
        super.onDestroy();
    }

    /**
     * Each factory wraps a fixed control-point opcode, bound to writeCharacteristic, and marks it
     * as expecting an answer: 0x00 request control, 0x01 reset, 0x07 start, 0x08 with 0x01 stop,
     * and 0x08 with 0x02 pause.
     */
    private BluetoothDataModel requestControl() { MyLog.info("");
        byte[] bArray = {0x00};
        BluetoothDataModel bluetoothDataModel = new BluetoothDataModel(bArray, writeCharacteristic);
        bluetoothDataModel.setNoAwnser(false);
        return bluetoothDataModel;
    }
    private BluetoothDataModel requestReset() { MyLog.info("");
        byte[] bArray = {0x01};
        BluetoothDataModel bluetoothDataModel = new BluetoothDataModel(bArray, writeCharacteristic);
        bluetoothDataModel.setNoAwnser(false);
        return bluetoothDataModel;
    }
    private BluetoothDataModel startWorkout() { MyLog.info("");
        byte[] bArray = {0x07};
        BluetoothDataModel bluetoothDataModel = new BluetoothDataModel(bArray, writeCharacteristic);
        bluetoothDataModel.setNoAwnser(false);
        return bluetoothDataModel;
    }
    private BluetoothDataModel stopWorkout() { MyLog.info("");
        byte[] bArray = {0x08, 0x01};
        BluetoothDataModel bluetoothDataModel = new BluetoothDataModel(bArray, writeCharacteristic);
        bluetoothDataModel.setNoAwnser(false);
        return bluetoothDataModel;
    }
    private BluetoothDataModel pauseWorkout() { MyLog.info("");
        byte[] bArray = {0x08, 0x02};
        BluetoothDataModel bluetoothDataModel = new BluetoothDataModel(bArray, writeCharacteristic);
        bluetoothDataModel.setNoAwnser(false);
        return bluetoothDataModel;
    }

    /**
     * Sends a level as an indoor bike simulation command: opcode 0x11, zero wind speed, grade
     * equal to level × 10 as a 16-bit value, and zero rolling and wind coefficients. For example
     * level 3.5 gives grade 35. It also stores the level.
     */
    private BluetoothDataModel simBikeWorkout(float simlevel) { MyLog.info("simlevel: " + simlevel);
        level = simlevel;

        int iLevelFTMS = (int) (simlevel * 10);

        byte[] grade = ByteUtiles.int16ToBytesLSOMSO(iLevelFTMS);

        byte[] bArray = new byte[7];
        bArray[0] = 0x11;
        bArray[1] = 0x00;
        bArray[2] = 0x00;
        bArray[3] = grade[0];
        bArray[4] = grade[1];
        bArray[5] = 0x00;
        bArray[6] = 0x00;

        MyLog.info("Send: " + ByteUtiles.byteArraytoHexString(bArray));

        BluetoothDataModel bluetoothDataModel = new BluetoothDataModel(bArray, writeCharacteristic);
        bluetoothDataModel.setNoAwnser(false);
        return bluetoothDataModel;
    }
    /**
     * Uses the simulation form when the device supports simulation or lacks resistance targets.
     * Otherwise it sends opcode 0x04 with level / stepLevel converted by intToByte; for example
     * level 5.0 with step 0.5 gives 10.
     */
    private BluetoothDataModel levelWorkout(float level) {

        if(Indoor_Bike_Simulation_Parameters_Supported || !Resistance_Target_Setting_Supported) return simBikeWorkout(level);
        else {
            MyLog.info("level: " + level); this.level = level;
            int position = (int) (level / stepLevel);

            byte[] bArray = {0x04, ByteUtiles.intToByte(position)};
            BluetoothDataModel bluetoothDataModel = new BluetoothDataModel(bArray, writeCharacteristic);
            bluetoothDataModel.setNoAwnser(false);
            return bluetoothDataModel;
        }
    }

    /**
     * Cancels and forgets any pending continue timer; with none pending, nothing happens.
     */
    private void resetTimeOutRestart() { if (mTimeoutRestart != null) { MyLog.info("Weiterstar: Clear"); mTimeoutRestart.cancel(); mTimeoutRestart.purge(); mTimeoutRestart = null; } }
    /**
     * A daemon timer fires once after 5 s and ends the continue phase by aligning the counters. A
     * new call replaces any earlier timer.
     */
    private synchronized void startTimeOutRestart() { resetTimeOutRestart();
        MyLog.info("Weiterstart");

        mTimeoutRestart = new Timer("timeoutTimerRestart", true);
        mTimeoutRestart.schedule(new TimerTask() { @Override public void run() { MyLog.error("Weiterstart: Fire TimeoutRestart ->"); weiterStartCounterAktiv = weiterStartCounterNeu; } }, timeOutRestart); }

    // region UpdateRequestList
    public synchronized void changeUpdateSportInfoInterval(long timeInMS) {
        // Replaces the pump's schedule with one whose first delay and period are both timeInMS;
        // values ≤ 0 leave the schedule as it is. It reuses the executor created in
        // startUpdateRequestList.
        if (timeInMS <= 0) { return; }
        if (mUpdateRequestListFutureTask != null) { mUpdateRequestListFutureTask.cancel(true); }
        mUpdateRequestListFutureTask = mUpdateRequestListExecutor.scheduleAtFixedRate(mUpdateRequestList_Runnable,
                timeInMS,
                timeInMS,
                TimeUnit.MILLISECONDS);
    }

    /**
     * Executor and current schedule of the request pump; the future is replaced on every interval
     * change.
     */
    private ScheduledExecutorService mUpdateRequestListExecutor;
    private ScheduledFuture<?> mUpdateRequestListFutureTask;

    /**
     * Replaces any earlier pump executor with a fresh single thread; the first tick comes after
     * 1000 ms.
     */
    private void startUpdateRequestList() {
        removeUpdateRequestList_Handler = false;
        if (mUpdateRequestListExecutor != null) { mUpdateRequestListExecutor.shutdown(); }
        mUpdateRequestListExecutor = Executors.newSingleThreadScheduledExecutor();
        mUpdateRequestListFutureTask = mUpdateRequestListExecutor.scheduleAtFixedRate(mUpdateRequestList_Runnable, updateRequestListTime, updateRequestListTime, TimeUnit.MILLISECONDS);
    } // endregion UpdateRequestList

    // region SendDataLoop
    private ScheduledExecutorService mSendDataLoopExecutor;

    /**
     * Replaces any earlier send executor with a fresh single thread that emits snapshots every 500
     * ms.
     */
    private void startSendDataLoop() {
        removeSendDataLoop_Handler = false;
        if (mSendDataLoopExecutor != null) { mSendDataLoopExecutor.shutdown(); }
        mSendDataLoopExecutor = Executors.newSingleThreadScheduledExecutor();
        mSendDataLoopExecutor.scheduleAtFixedRate(mSendDataLoop_Runnable, sendDataLoopTime, sendDataLoopTime, TimeUnit.MILLISECONDS);
    } // endregion SendDataLoop

    /**
     * Sets both stop flags and shuts down both executors; a run already in progress still sees its
     * flag and returns.
     */
    private void clearConnectCallbacks() {MyLog.info("");
        clearSendDataLoopCallbacks();
        removeUpdateRequestList_Handler = true;
        try { if (mUpdateRequestListExecutor != null) { mUpdateRequestListExecutor.shutdown(); } }
        catch (Exception e) { MyLog.error(e.getLocalizedMessage()); }
    }

    private void clearSendDataLoopCallbacks() { MyLog.info("");
        removeSendDataLoop_Handler = true;
        try { if (mSendDataLoopExecutor != null) { mSendDataLoopExecutor.shutdown(); } }
        catch (Exception e) { MyLog.error(e.getLocalizedMessage()); }
    }

    // endregion
}
