/*
 * Makes the phone act as a Bluetooth LE fitness machine peripheral, run as an Android foreground
 * service. It registers GATT services one at a time and advertises them. It answers characteristic
 * reads with fixed texts or 16-bit range triples, and turns control point writes into EventBus
 * events for the rest of the app. Live values arrive through onEvent, are kept in fields, and are
 * pushed out by self-reposting Handler timers that a central starts and stops by writing client
 * configuration descriptors. Outgoing packets go through sendQueue in chunks of at most 20 bytes;
 * isWriting holds back the next chunk until onNotificationSent releases it, and stopServer undoes
 * everything startServer built.
 */
package com.nordabex.myhomefit.Service;

import static android.bluetooth.BluetoothGattCharacteristic.PERMISSION_READ;
import static android.bluetooth.BluetoothGattCharacteristic.PERMISSION_WRITE;
import static android.bluetooth.BluetoothGattCharacteristic.PROPERTY_INDICATE;
import static android.bluetooth.BluetoothGattCharacteristic.PROPERTY_NOTIFY;
import static android.bluetooth.BluetoothGattCharacteristic.PROPERTY_READ;
import static android.bluetooth.BluetoothGattCharacteristic.PROPERTY_WRITE;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattServer;
import android.bluetooth.BluetoothGattServerCallback;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.AdvertiseCallback;
import android.bluetooth.le.AdvertiseData;
import android.bluetooth.le.AdvertiseSettings;
import android.bluetooth.le.BluetoothLeAdvertiser;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.ParcelUuid;
import android.os.Process;
import android.os.SystemClock;

import com.nordabex.myhomefit.EventBus.EventBus_Constants;
import com.nordabex.myhomefit.EventBus.EventBus_Event;
import com.nordabex.myhomefit.Fields.AktivSettings;
import com.nordabex.myhomefit.Fields.DeviceSettings;
import com.nordabex.myhomefit.Fields.Hometrainer;
import com.nordabex.myhomefit.Fields.SportBroadcast;
import com.nordabex.myhomefit.Fields.SportData;
import com.nordabex.myhomefit.Fields.StateDevice;
import com.nordabex.myhomefit.Service.BroadcastHelper.FTMS_BikeData;
import com.nordabex.myhomefit.Service.BroadcastHelper.FTMS_TreadmillData;
import com.nordabex.myhomefit.Service.Helper.Broadcast_Error;
import com.nordabex.myhomefit.Service.Helper.GattProperties;
import com.nordabex.myhomefit.Service.Helper.NotificationCreator;
import com.nordabex.myhomefit.Service.Helper.Uuids;
import com.nordabex.myhomefit.Utility.ByteUtiles;
import com.nordabex.myhomefit.Utility.MyLog;
import com.nordabex.myhomefit.Utility.Utils;
import com.google.firebase.analytics.FirebaseAnalytics;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Queue;
import java.util.UUID;
import java.util.concurrent.ConcurrentLinkedQueue;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.joda.time.DateTime;

/**
 * Started through startService and torn down through stopService. Each start command rebuilds the
 * whole GATT server and advertising from scratch, because startServer first calls stopServer.
 */
public class Service_Broadcast_FTMS extends Service {


    /**
     * Intent extra key under which startService stores the command integer. onStartCommand
     * forwards the whole extras Bundle to ServiceHandler, which rebuilds the server whatever the
     * value is.
     */
    public static final String KEY_SERVICECOMMAND = "KEY_SERVICECOMMAND";


    //region Bluetooth Konstanten
    public static UUID uuid(final int uuid) {
        // Expands a 16-bit assigned number into a full UUID on the Bluetooth base UUID. "%08X"
        // pads to eight upper-case hex digits, so 0x1826 gives
        // 00001826-0000-1000-8000-00805f9b34fb. Every UUID constant below is built this way when
        // the class loads.
        return UUID.fromString(String.format("%08X-0000-1000-8000-00805f9b34fb", uuid));
    }

    /**
     * Fitness Machine Service and its characteristics. getService_FTMS puts the features, data,
     * range and control point characteristics into the service. readCharacteristic answers the
     * readable ones, and writeCharacteristic handles the control point.
     */
    public static final UUID SERVICE_FITNESS_MACHINE = uuid(0x1826);
    public static final UUID CHARACTERISTIC_FITNESS_MACHINE_FEATURES = uuid(0x2ACC);
    public static final UUID CHARACTERISTIC_TREADMILL_DATA = uuid(0x2ACD);
    public static final UUID CHARACTERISTIC_INDOOR_BIKE_DATA = uuid(0x2AD2);
    public static final UUID CHARACTERISTIC_TRAINING_STATUS = uuid(0x2AD3);
    public static final UUID CHARACTERISTIC_SPEED_RANGE = uuid(0x2AD4);
    public static final UUID CHARACTERISTIC_INCLINATION_RANGE = uuid(0x2AD5);
    public static final UUID CHARACTERISTIC_RESISTANCE_LEVEL_RANGE = uuid(0x2AD6);
    public static final UUID CHARACTERISTIC_POWER_RANGE = uuid(0x2AD8);

    /**
     * The control point is the only characteristic here that is both writable and able to
     * indicate. Commands arrive on it and results go back out on it.
     */
    public static final UUID CHARACTERISTIC_HEART_RATE_RANGE = uuid(0x2AD7);
    public static final UUID CHARACTERISTIC_CONTROL_POINT = uuid(0x2AD9);
    public static final UUID CHARACTERISTIC_FITNESS_MACHINE_STATUS = uuid(0x2ADA);

    // Generic Characteristic Descriptors
    private static final UUID CHARACTERISTIC_USER_DESCRIPTION_UUID = uuid(0x2901);
    /**
     * Client configuration descriptor: a central writes two bytes to it to switch notifications or
     * indications on or off. onDescriptorWriteRequest routes those writes to notificationsEnabled
     * or notificationsDisabled, which start or stop the matching timer.
     */
    private static final UUID CLIENT_CHARACTERISTIC_CONFIGURATION_UUID = uuid(0x2902);

    // Device Information Service
    private static final UUID DEVICE_INFORMATION_SERVICE = uuid(0x180A);
    /**
     * Device information characteristics are created without values; readCharacteristic fills each
     * one with a fixed text at the moment it is read.
     */
    private static final UUID MANUFACTURER_NAME_UUID = uuid(0x2A29);
    private static final UUID MODEL_NUMBER_UUID = uuid(0x2A24);
    private static final UUID FIRMWARE_REVISION_UUID = uuid(0x2A26);
    private static final UUID SOFTWARE_REVISION_UUID = uuid(0x2A28);
    private static final UUID HARDWARE_REVISION_UUID = uuid(0x2A27);

    // Heart Rate Service / Characteristics
    private static final UUID HEART_RATE_SERVICE_UUID = uuid(0x180D);
    /**
     * The measurement is notified by update_HeartRate_Data once a central enables it. The body
     * sensor location read is answered with the single byte 0.
     */
    private static final UUID HEART_RATE_MEASUREMENT_UUID = uuid(0x2A37);
    private static final UUID HEART_RATE_BODY_SENSOR_LOCATION_UUID = uuid(0x2A38);

    // Running Speed and Cadence Service / Characteristics
    public static final UUID RSC_SERVICE = uuid(0x1814);
    /**
     * The running speed and cadence service is built and advertised only when the trainer reports
     * isLaufband. Its measurement is pushed every 200 ms by UpdateRunning.
     */
    public static final UUID RSC_MEASUREMENT = uuid(0x2A53);
    public static final UUID RSC_FEATURE = uuid(0x2A54);
    public static final UUID RSC_SENSOR_LOCATION = uuid(0x2A5D);
    public static final UUID RSC_CONTROL_POINT_UUID = uuid(0x2A55);

    // Running Speed and Cadence Flags
    public static final byte RSC_FEATURE_INSTANTANEOUS_STRIDE_LENGTH_PRESENT = 0x01;
    /**
     * Bit masks tested against currentFeature in getMeasurement and getSensorLocation. 0x0f spans
     * the four lower bits, so getSensorLocation needs all four of them set in currentFeature.
     */
    public static final byte RSC_FEATURE_TOTAL_DISTANCE_PRESENT = 0x02;
    public static final byte RSC_FEATURE_WALKING_OR_RUNNING_STATUS = 0x04;
    public static final byte RSC_FEATURE_CALIBRATION_PROCEDURE = 0x08;
    public static final byte RSC_FEATURE_MULTIPLE_SENSOR_LOCATION = 0x0f;

    // Sensor Location
    public static final byte SENSOR_LOCATION_OTHER = 0;
    /**
     * Location codes for getSensorLocation. It returns currentSensorLocation only under the
     * condition above, and otherwise 0, the SENSOR_LOCATION_OTHER value.
     */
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
     * Static feature bits shared by getFeature, getSensorLocation and getMeasurement, both
     * starting at 0x00. While currentFeature stays 0, a measurement packet carries neither stride
     * length nor total distance, and is four bytes long.
     */
    private static byte currentFeature = 0x00;
    private static byte currentSensorLocation = 0x00;
    //endregion


    private BluetoothGattCharacteristic rscMeasurement;

    /**
     * Kept as fields because the timers and writeCharacteristic notify through them after the
     * service has been built. The treadmill or bike data characteristic is assigned only when
     * getService_FTMS creates it for the current trainer type.
     */
    private BluetoothGattCharacteristic bGC_Treadmill_Data_Notify;
    private BluetoothGattCharacteristic bGC_Bike_Data_Notify;
    private BluetoothGattCharacteristic bGC_Training_Status_Notify;
    private BluetoothGattCharacteristic bGC_Fitness_Machine_Status_Notify;
    /**
     * Receives commands in writeCharacteristic. It carries the three-byte result back by
     * indication, but only while sendIndicate is set.
     */
    private BluetoothGattCharacteristic bGC_Fitness_Machine_Control_Point_Notify;

    /**
     * Heart rate measurement characteristic assigned in getService_Heartrate and notified by
     * update_HeartRate_Data.
     */
    private BluetoothGattCharacteristic mHeartRate;

    // Utility
    private int playmode;
    /**
     * Live values copied from SportData in onEvent on MSG_SPORTDATA and read by the update timers.
     * Among them only speed is also written from the Bluetooth side, where a Reset command sets it
     * to 0.
     */
    private int rpm;
    private int watt;
    private double level = 1.0, speed = 0.0;
    private double calories;
    /**
     * State of the last Start, Stop or Pause command: 0 stop, 1 start, 2 pause, as the control
     * point comments label them. It is sent out in each SportBroadcast and blocks a second
     * SPORT_START while it is 1.
     */
    private int targetPlaymode;
    /**
     * Targets decoded from control point writes and copied into the SportBroadcast posted after
     * every write. targetIncline also drives the inclination and ramp angle in the treadmill data
     * packet.
     */
    private float targetLevel = 1.0f;
    private float targetWatt;
    private float targetIncline = 0.0f;
    private float targetSpeed;
    private float targetGrade;
    /**
     * Current program position from SportData. It travels with each BROADCAST_*_SET event so
     * receivers can tell which program step a target belongs to.
     */
    private int aktiveProgramPos;


    /**
     * Reused by updateTrainigStatusData, which rewrites byte 0 as flags and byte 1 as the status
     * code before each send.
     */
    byte[] trainingStatusArray = {0, 0};             // current workout status, fixed length array of 2 bytes
    /**
     * Starts as seven zero bytes. A simulation command (0x11) on a non-treadmill trainer replaces
     * it with op code 0x12 followed by the six echoed parameter bytes.
     */
    byte[] fm_Status = new byte[7];                   // Fitness Machine Status, fixed length array of 7 bytes

    /**
     * Packet builders. readCharacteristic asks them for the feature bytes, and the update timers
     * fill them with live values and serialise them with getBytesList.
     */
    FTMS_TreadmillData treadmillData = new FTMS_TreadmillData();
    FTMS_BikeData bikeData = new FTMS_BikeData();


    /**
     * Each flag is set when the matching control point command arrives and is reported in
     * SportBroadcast. All five are cleared when a central reads Fitness Machine Features, so they
     * cover only commands that came after that read.
     */
    private boolean receiveGrad = false, receiveLevel = false, receiveIncline = false, receiveSpeed = false, receiveWatt = false;


    /**
     * Last target posted per kind, in trainer units after adding the base value and clamping.
     * Float.MIN_VALUE means nothing is stored, so the next value always differs from it. When a
     * command repeats the stored value, nothing is posted and the memory is cleared, so the same
     * value arriving a third time is posted again. Reset and manual updates clear all five.
     */
    private float saveTargetLevel = Float.MIN_VALUE, saveTargetIncline = Float.MIN_VALUE, saveTargetGrade = Float.MIN_VALUE, saveTargetWatt = Float.MIN_VALUE, saveTargetSpeed = Float.MIN_VALUE;


    // Utility
    private ServiceHandler mServiceHandler;
    private BluetoothAdapter mBluetoothAdapter;
    private BluetoothManager mBluetoothManager;
    private BluetoothGattServer mGattServer;
    private AdvertiseSettings mAdvSettings;
    private AdvertiseData mAdvData, mAdvScanResponse;
    private BluetoothLeAdvertiser mAdvertiser;
    private final ArrayList<BluetoothGattService> bluetoothGattServices = new ArrayList<>();
    /**
     * Centrals currently connected, used as notification targets by _send and
     * sendNotificationToDevices. stopServer sets it to null, and onConnectionStateChange creates a
     * new set on the next connection.
     */
    private HashSet<BluetoothDevice> mBluetoothDevices;
    /**
     * Connection state and settings of the sport device as reported over EventBus, updated by the
     * RESULT_SPORT_* events.
     */
    private StateDevice mConnectionStateDevice = StateDevice.NONE;
    private DeviceSettings deviceSettings = null;

    /**
     * Heart rate from SportData. Both heart rate and data packets send it as a single byte.
     */
    private int hrc;
    /**
     * Created in onCreate, which runs on the main thread, so runnables posted from onServiceAdded
     * continue the service registration there.
     */
    private Handler handler;
    /**
     * FIFO of chunks waiting to be notified. startServer creates a fresh one, and _send takes off
     * one chunk per call.
     */
    private Queue<SendData> sendQueue;
    /**
     * True after the central enabled indications on the control point. Only then does
     * writeCharacteristic indicate its result code.
     */
    private boolean sendIndicate;
    /**
     * True while a notification is outstanding. _send sets it from the notify result, and
     * onNotificationSent clears it under the service monitor before sending the next chunk.
     */
    private volatile boolean isWriting;
    private Hometrainer hometrainer;
    /**
     * Adapter name read before startServer renames the adapter; stopServer writes it back.
     */
    private String oldBTName;


    //region Timer
    private final Handler mUpdateTreadmill_Handler = new Handler();
    /**
     * Each timer Handler is created at field initialisation, on the thread that builds the service
     * object. Its runnable reposts itself after the period until the matching remove flag is set.
     */
    private final Runnable mUpdateTreadmill_Runnable = new UpdateTreadmill();
    /**
     * Treadmill data period in milliseconds. The bike, training status, machine status and heart
     * rate timers also use 1000 ms.
     */
    private final long updateTreadmillTime = 1000;
    /**
     * Checked at the top of run. A run that was already queued when the timer was deactivated
     * returns without doing any work or reposting.
     */
    private boolean removeTreadmill_Handler = false;

    private final Handler mUpdateBike_Handler = new Handler();
    private final Runnable mUpdateBike_Runnable = new UpdateBike();
    private final long updateBikeTime = 1000;
    private boolean removeBike_Handler = false;

    private final Handler mUpdateTrainingStatus_Handler = new Handler();
    private final Runnable mUpdateTrainingStatus_Runnable = new UpdateTrainingStatus();
    private final long updateTrainingStatusTime = 1000;
    private boolean removeTrainingStatus_Handler = false;

    private final Handler mUpdateFitnessMachineStatus_Handler = new Handler();
    private final Runnable mUpdateFitnessMachineStatus_Runnable = new UpdateFitnessMachineStatus();
    private final long updateFitnessMachineStatusTime = 1000;
    private boolean removeFitnessMachineStatus_Handler = false;

    private final Handler mUpdate_HeartRate_Handler = new Handler();
    private final Runnable mUpdate_HeartRate_Runnable = new Update_HeartRate();
    private final long update_HeartRate_Time = 1000;
    private boolean remove_HeartRate_Handler = false;

    private final Handler mUpdateRunning_Handler = new Handler();
    private final Runnable mUpdateRunning_Runnable = new UpdateRunning();
    /**
     * The running measurement goes out every 200 ms, five times as often as the other timers.
     */
    private final long updateRunning_Time = 200;
    private boolean removeRunning_Handler = false;
    //endregion


    public static void startService(Context context, int serviceCommand) {

        // The command travels as an Intent extra. On Android 8 and later startForegroundService is
        // used, which obliges the service to call startForeground soon; ServiceHandler does that.
        final Intent i = new Intent(context, Service_Broadcast_FTMS.class);
        i.putExtra(KEY_SERVICECOMMAND, serviceCommand);

        // Any exception from starting the service is only logged and is not passed on to the
        // caller.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            try {
                context.startForegroundService(i);
            } catch (Exception e) {
                MyLog.error(e.getMessage());
            }
        } else {
            try {
                context.startService(i);
            } catch (Exception e) {
                MyLog.error(e.getMessage());
            }
        }
    }

    /**
     * Stopping leads to onDestroy, which does the actual teardown of the server, the looper and
     * the EventBus registration.
     */
    public static void stopService(Context context) {
        MyLog.info("");
        try {
            context.stopService(new Intent(context, Service_Broadcast_FTMS.class));
        } catch (Exception e) {
            MyLog.error(e.getMessage());
        }
    }


    /**
     * Reads the active trainer first, because startServer and most callbacks dereference
     * hometrainer. It then gets the adapter, starts the background HandlerThread for start
     * commands, makes the main-thread handler, registers for EventBus and logs an analytics event.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        MyLog.info("");
        this.hometrainer = AktivSettings.getInstance().getAktivHometrainer();
        this.mBluetoothDevices = new HashSet<>();

        // The adapter is used for renaming, for getting the advertiser and for the
        // multiple-advertisement check in finishService.
        mBluetoothManager = ((BluetoothManager) getSystemService(BLUETOOTH_SERVICE));
        mBluetoothAdapter = mBluetoothManager.getAdapter();

        // Start commands are handled on this background thread, so the 200 ms sleep in startServer
        // does not block the main thread.
        final HandlerThread thread = new HandlerThread("ServiceStartArguments", Process.THREAD_PRIORITY_BACKGROUND);
        thread.start();
        final Looper serviceLooper = thread.getLooper();
        mServiceHandler = new ServiceHandler(serviceLooper);
        this.handler = new Handler();

        // Registration is needed for onEvent to receive sport data and connection events.
        // onDestroy unregisters it.
        EventBus.getDefault().register(this);

        final Bundle params = new Bundle();
        FirebaseAnalytics.getInstance(this).logEvent("ZwiftBroadcastService_aktiv", params);
    }

    /**
     * Each start queues one message carrying the intent extras. A null intent, as after a sticky
     * restart, still queues a message without extras, so the server is rebuilt either way.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        MyLog.info("startid:" + startId);
        final Message msg = mServiceHandler.obtainMessage();
        msg.arg1 = startId;
        if (intent != null) msg.setData(intent.getExtras());
        mServiceHandler.sendMessage(msg);
        // START_STICKY asks the system to recreate the service after it is killed.
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    // Loop Thread for this Service
    private final class ServiceHandler extends Handler {
        /**
         * Runs start commands off the main thread. Each message makes the service a foreground
         * service, rebuilds the server and announces SERVICE_BROADCAST_FTMS_STARTED.
         */
        ServiceHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {

            // The foreground promotion comes before the server build, so it is in place soon after
            // startForegroundService, even though building the server sleeps 200 ms.
            startForeground(NotificationCreator.getNotificationId(), NotificationCreator.getNotification(getApplicationContext()));
            MyLog.info("should be foreground now.id: " + msg.arg1);

            // startServer tears down any previous server first, so repeated start commands replace
            // the running broadcast instead of stacking a second one.
            startServer();

            EventBus.getDefault().post(new EventBus_Event(EventBus_Constants.Event.SERVICE_BROADCAST_FTMS_STARTED));

        }
    }


    /**
     * Teardown order: tell listeners to stop the workout, close the server and restore the adapter
     * name, end the background looper, announce the stop, then unregister. Posting comes before
     * unregistering, so events still go out.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        MyLog.info("");

        EventBus.getDefault().post(new EventBus_Event(EventBus_Constants.Event.SPORT_STOP));
        stopServer();
        mServiceHandler.getLooper().quit();
        EventBus.getDefault().post(new EventBus_Event(EventBus_Constants.Event.SERVICE_BROADCAST_FTMS_STOP));
        EventBus.getDefault().unregister(this);

        MyLog.info("Finish");
    }


    /**
     * Runs on the main thread. It re-reads the active trainer on every event, so a trainer change
     * is seen by later reads, commands and timers.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(EventBus_Event event) {
        this.hometrainer = AktivSettings.getInstance().getAktivHometrainer();


        switch (event.index) {
            case SERVICE_HOMETRAINER_STARTED:
                MyLog.info("Hole BT-Device verbindungs Status");
                // When the trainer service comes up, it asks every device for its connection
                // status; the answers arrive as RESULT_SPORT_CONNECT_STATUS below.
                EventBus.getDefault().post(new EventBus_Event(EventBus_Constants.Event.ALL_DEVICES_GET_CONNECT_STATUS));
                break;

            case RESULT_SPORT_CONNECT_STARTED:
                MyLog.info("event: " + event.index);
                break;
            case RESULT_SPORT_STATE_CHANGE:
                MyLog.info("event: " + event.index);
                mConnectionStateDevice = event.stateDevice;
                break;
            case RESULT_SPORT_CONNECTED:
                MyLog.info("event: " + event.index);
                mConnectionStateDevice = event.stateDevice;
                this.deviceSettings = event.devicesettings;
                break;


            case RESULT_SPORT_DISCONNECTED:
                MyLog.info("event: " + event.index);
                mConnectionStateDevice = event.stateDevice;
                break;

            case RESULT_SPORT_CONNECT_STATUS:
                MyLog.info("event: " + event.index);

                mConnectionStateDevice = event.stateDevice;
                this.deviceSettings = event.devicesettings;

                break;


            // A null SportData is ignored. Otherwise all live fields are overwritten together, and
            // the next timer tick sends the new values.
            case MSG_SPORTDATA:
                final SportData sportData = event.sportData;
                if (sportData == null) return;

                this.playmode = sportData.getAktiv();
                this.rpm = sportData.getRpm();
                this.watt = sportData.getWatt();
                this.level = sportData.getLevel();
                this.speed = sportData.getSpeed();
                this.calories = sportData.getCalorie();
                this.hrc = sportData.getHrc();
                this.aktiveProgramPos = sportData.getProgramPos();
                break;

            // In manual mode the target memories are cleared, so the next control point value of
            // any kind counts as new when automatic mode is turned back on.
            case BROADCAST_MANUALLY_UPDATE:
                if (hometrainer != null && hometrainer.isBroadcastManuell()) {
                    MyLog.info("Manueller Modus Aktiv");
                    this.saveTargetLevel = Float.MIN_VALUE;
                    this.saveTargetIncline = Float.MIN_VALUE;
                    this.saveTargetWatt = Float.MIN_VALUE;
                    saveTargetGrade = Float.MIN_VALUE;
                    saveTargetSpeed = Float.MIN_VALUE;
                }
                break;

            default:
                break;
        }
    }


    //region Bluetooth
    private final AdvertiseCallback mAdvCallback = new AdvertiseCallback() {
        // Maps each advertising error code to a Broadcast_Error, reports it through
        // callback_onError, and then tears the whole server down with stopServer.
        @Override
        public void onStartFailure(int errorCode) {
            super.onStartFailure(errorCode);
            MyLog.error("Not broadcasting: " + errorCode);
            switch (errorCode) {
                case ADVERTISE_FAILED_ALREADY_STARTED:
                    MyLog.warn("App was already advertising");
                    callback_onError(Broadcast_Error.Advertise_Failed_Already_Started);
                    break;
                case ADVERTISE_FAILED_DATA_TOO_LARGE:
                    callback_onError(Broadcast_Error.Advertise_Failed_Data_Too_Large);
                    break;
                case ADVERTISE_FAILED_FEATURE_UNSUPPORTED:
                    callback_onError(Broadcast_Error.Advertise_Failed_Feature_Unsupported);
                    break;
                case ADVERTISE_FAILED_INTERNAL_ERROR:
                    callback_onError(Broadcast_Error.Advertise_Failed_Internal_Error);
                    break;
                case ADVERTISE_FAILED_TOO_MANY_ADVERTISERS:
                    callback_onError(Broadcast_Error.Advertise_Failed_Too_Many_Advertisers);
                    break;

                default:
                    callback_onError(Broadcast_Error.Advertise_Unknown_Error);
                    MyLog.error("Unhandled error: " + errorCode);
            }
            stopServer();
        }

        @Override
        public void onStartSuccess(AdvertiseSettings settingsInEffect) {
            // Success is only logged. finishService has already marked the broadcast active before
            // this callback arrives.
            super.onStartSuccess(settingsInEffect);
            MyLog.info("Broadcasting");
        }
    };

    /**
     * Callbacks from the platform GATT server. Reads and writes are handed on to
     * readCharacteristic and writeCharacteristic, and the service registration chain is advanced
     * through handler.
     */
    private final BluetoothGattServerCallback mGattServerCallback = new BluetoothGattServerCallback() {
        @Override
        public void onExecuteWrite(BluetoothDevice device, int requestId, boolean execute) {
            MyLog.info("");
            super.onExecuteWrite(device, requestId, execute);
        }

        // Tracks which centrals are connected. When the last one leaves, or a known device fails,
        // the connected status is reset and every update timer stops.
        @Override
        public void onConnectionStateChange(BluetoothDevice device, int status, int newState) {
            super.onConnectionStateChange(device, status, newState);

            // Utils.checkAndroid12BluetoothPermission returns true when the permission is missing.
            // In that case the event is reported as an error and dropped. The same guard pattern
            // is used in the other callbacks and senders.
            if (Utils.checkAndroid12BluetoothPermission(getApplicationContext())) {
                MyLog.error("No Bluetooth permission");
                callback_onError(Broadcast_Error.Bluetooth_No_Permission);
                return;
            }

            String bluetoothAddress = "null";
            String bluetoothName = "null";

            if (device != null) {
                if (device.getAddress() != null) {
                    bluetoothAddress = device.getAddress();
                }
                if (device.getName() != null) {
                    bluetoothName = device.getName();
                }
            }

            // On a successful change the device set is updated; on a failed status a known device
            // is removed and everything is reset.
            if (status == BluetoothGatt.GATT_SUCCESS) {

                if (newState == BluetoothProfile.STATE_CONNECTED) {
                    if (mBluetoothDevices == null) {
                        mBluetoothDevices = new HashSet<>();
                    }
                    // The set is what _send notifies, so a device must be added here before it
                    // receives any data.
                    mBluetoothDevices.add(device);
                    mGattServer.connect(device, false);


                    updateConnectedDevicesStatus(StateDevice.CONNECTED);

                    MyLog.info("Connected to device: " + bluetoothAddress + " Name: " + bluetoothName);

                } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                    // Only disconnects of devices in the set are acted on. Once the set becomes
                    // empty, state NONE posts pause and stop, and all timers are cancelled.
                    if (mBluetoothDevices != null && mBluetoothDevices.size() > 0 && mBluetoothDevices.contains(device)) {
                        mBluetoothDevices.remove(device);
                        mGattServer.cancelConnection(device);

                        if (mBluetoothDevices.size() < 1) {
                            updateConnectedDevicesStatus(StateDevice.NONE);
                            deaktvateAll_StatusAndData_Refresh();
                        }

                        MyLog.info("Disconnected from device: " + bluetoothAddress + " Name: " + bluetoothName);

                    } else {
                        MyLog.info("Receive Change device: " + bluetoothAddress + " Name: " + bluetoothName);
                    }
                }
            } else {
                // A failed status for a known device removes it and resets the status and timers,
                // even if other centrals are still connected.
                if (mBluetoothDevices != null && mBluetoothDevices.size() > 0 && mBluetoothDevices.contains(device)) {
                    mBluetoothDevices.remove(device);
                    mGattServer.cancelConnection(device);
                    updateConnectedDevicesStatus(StateDevice.NONE);
                    deaktvateAll_StatusAndData_Refresh();

                    MyLog.info("Error when connecting: " + status + " Disconnected from device: " + bluetoothAddress + " Name: " + bluetoothName);
                } else {
                    MyLog.info("Error when connecting: " + status + " Receive Change device: " + bluetoothAddress + " Name: " + bluetoothName);
                }
            }
        }

        // Logs each characteristic and descriptor of the added service by name. If the service is
        // the head of bluetoothGattServices, it is removed and either the next service is added or
        // advertising starts. Adding works asynchronously one service at a time, so this chain
        // registers the list in order. A non-success status ends the chain without advertising.
        @Override
        public void onServiceAdded(int status, BluetoothGattService service) {
            MyLog.info("status: " + status + " Service: " + service.getUuid().toString());

            if (status == BluetoothGatt.GATT_SUCCESS) {
                for (BluetoothGattCharacteristic characteristic : service.getCharacteristics()) {

                    Uuids.GATTMyHomeFITCharacteristic myHomeFITCharacteristic = Uuids.GATTMyHomeFITCharacteristic.getCharacteristicForUUID(characteristic.getUuid());
                    Uuids.GATTCharacteristic gattCharacteristic = null;
                    if (myHomeFITCharacteristic == null) {
                        gattCharacteristic = Uuids.GATTCharacteristic.getCharacteristicForUUID(characteristic.getUuid());
                    }

                    String characteristicName = myHomeFITCharacteristic != null ? myHomeFITCharacteristic.getName() : gattCharacteristic != null ? gattCharacteristic.getName() : "Unknown";

                    MyLog.info("Characteristic: " +
                            characteristic.getUuid().toString() + " - " +
                            "Prop: (" + characteristic.getProperties() + ") " +
                            GattProperties.parse(characteristic.getProperties()) +
                            " (" + characteristicName + ")");

                    for (BluetoothGattDescriptor descriptor : characteristic.getDescriptors()) {

                        Uuids.GATTDescriptor gattDescriptor = Uuids.GATTDescriptor.getDescriptorForUUID(descriptor.getUuid());
                        String descriptorName = "Unknown";
                        if (gattDescriptor != null) {
                            descriptorName = gattDescriptor.getName();
                        }

                        MyLog.info("    Descriptor: " +
                                descriptor.getUuid().toString() +
                                " (" + descriptorName + ")");

                    }
                }


                // Comparing with the list head ensures only the service that processService
                // submitted advances the chain.
                if (service.getUuid().equals(bluetoothGattServices.get(0).getUuid())) {
                    MyLog.info("Service added: " + service.getUuid().toString());

                    bluetoothGattServices.remove(0);

                    // The next step is posted to the main-thread handler rather than called here
                    // directly.
                    if (bluetoothGattServices.size() > 0) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                processService();
                            }
                        });
                    } else {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                MyLog.info("Finish");
                                finishService();
                            }
                        });
                    }
                }
            }
        }

        // The parent call comes first, then the response is built and sent by readCharacteristic.
        @Override
        public void onCharacteristicReadRequest(BluetoothDevice device, int requestId, int offset, BluetoothGattCharacteristic characteristic) {
            super.onCharacteristicReadRequest(device, requestId, offset, characteristic);
            readCharacteristic(device, requestId, offset, characteristic);
        }

        //Wird aufgerufen, wenn Daten an ein Gerät gesendet werden
        @Override
        public void onNotificationSent(BluetoothDevice device, int status) {
            // A completed notification frees the queue. The status is only logged, so a failed
            // chunk does not hold back the ones behind it.
            super.onNotificationSent(device, status);

            MyLog.info("Notification sent. Status: " + status);

            if (status != BluetoothGatt.GATT_SUCCESS) {
                MyLog.info("onCharacteristicWrite(): Error");
            }

            // Synchronizing on the service instance uses the same monitor as the synchronized
            // sendAll_overOnCharacteristicChanged and send, so an enqueue cannot interleave with
            // releasing isWriting and polling the next chunk.
            synchronized (Service_Broadcast_FTMS.this) {
                isWriting = false;
                //Rufe erneut auf, um die nächste Nachricht aus der Queue zu versenden.
                _send();
            }
        }

        // All characteristic writes go to writeCharacteristic, which also answers the request when
        // responseNeeded is set.
        @Override
        public void onCharacteristicWriteRequest(BluetoothDevice device, int requestId, BluetoothGattCharacteristic characteristic, boolean preparedWrite, boolean responseNeeded, int offset, byte[] value) {
            super.onCharacteristicWriteRequest(device, requestId, characteristic, preparedWrite, responseNeeded, offset, value);
            writeCharacteristic(device, requestId, characteristic, preparedWrite, responseNeeded, offset, value);
        }

        // Returns the value stored on the descriptor, for example {0, 0} for a client
        // configuration descriptor that was never written. Nonzero offsets are rejected.
        @Override
        public void onDescriptorReadRequest(BluetoothDevice device, int requestId, int offset, BluetoothGattDescriptor descriptor) {
            super.onDescriptorReadRequest(device, requestId, offset, descriptor);
            MyLog.debug("Device tried to read descriptor: " + descriptor.getUuid());
            MyLog.debug("Value: " + ByteUtiles.byteArraytoHexString_with_Space(descriptor.getValue()));

            if (Utils.checkAndroid12BluetoothPermission(getApplicationContext())) {
                MyLog.error("No Bluetooth permission");
                callback_onError(Broadcast_Error.Bluetooth_No_Permission);
                return;
            }

            if (offset != 0) {
                mGattServer.sendResponse(device, requestId, BluetoothGatt.GATT_INVALID_OFFSET, offset, null);
                return;
            }

            mGattServer.sendResponse(device, requestId, BluetoothGatt.GATT_SUCCESS, offset, descriptor.getValue());
        }

        // Handles a central's writes to descriptors. Client configuration writes are validated and
        // switch the matching timer or indication flag; other descriptors simply store the value.
        @Override
        public void onDescriptorWriteRequest(BluetoothDevice device, int requestId, BluetoothGattDescriptor descriptor, boolean preparedWrite, boolean responseNeeded, int offset, byte[] value) {
            super.onDescriptorWriteRequest(device, requestId, descriptor, preparedWrite, responseNeeded, offset, value);
            MyLog.info("Descriptor Write Request " + descriptor.getUuid() + " " + Arrays.toString(value));

            if (Utils.checkAndroid12BluetoothPermission(getApplicationContext())) {
                MyLog.error("No Bluetooth permission");
                callback_onError(Broadcast_Error.Bluetooth_No_Permission);
                return;
            }

            // Writes to the client configuration descriptor, and to a descriptor carrying the
            // fitness machine service UUID, go through the validation below. Any other descriptor
            // takes the value unchecked and returns success.
            int status = BluetoothGatt.GATT_SUCCESS;
            if (descriptor.getUuid().equals(CLIENT_CHARACTERISTIC_CONFIGURATION_UUID) ||
                    descriptor.getUuid().equals(SERVICE_FITNESS_MACHINE)) {

                BluetoothGattCharacteristic characteristic = descriptor.getCharacteristic();
                boolean supportsNotifications = (characteristic.getProperties() & PROPERTY_NOTIFY) != 0;
                boolean supportsIndications = (characteristic.getProperties() & PROPERTY_INDICATE) != 0;

                // Checks in order: the characteristic must support notify or indicate, and the
                // value must be exactly two bytes. Then it is matched against disable, enable
                // notify and enable indicate. For example {0x01, 0x00} on a notify-only
                // characteristic calls notificationsEnabled with indicate false. The value is
                // stored only when a case matches.
                if (!supportsNotifications && !supportsIndications) {
                    status = BluetoothGatt.GATT_REQUEST_NOT_SUPPORTED;
                } else if (value.length != 2) {
                    status = BluetoothGatt.GATT_INVALID_ATTRIBUTE_LENGTH;
                } else if (Arrays.equals(value, BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE)) {
                    status = BluetoothGatt.GATT_SUCCESS;
                    notificationsDisabled(characteristic);
                    descriptor.setValue(value);
                } else if (supportsNotifications &&
                        Arrays.equals(value, BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE)) {
                    status = BluetoothGatt.GATT_SUCCESS;
                    notificationsEnabled(characteristic, false /* indicate */);
                    descriptor.setValue(value);
                } else if (supportsIndications &&
                        Arrays.equals(value, BluetoothGattDescriptor.ENABLE_INDICATION_VALUE)) {
                    status = BluetoothGatt.GATT_SUCCESS;
                    notificationsEnabled(characteristic, true /* indicate */);
                    descriptor.setValue(value);
                } else {
                    status = BluetoothGatt.GATT_REQUEST_NOT_SUPPORTED;
                }
            } else {
                status = BluetoothGatt.GATT_SUCCESS;
                descriptor.setValue(value);
            }
            // The reply carries only the status, with no value and offset 0.
            if (responseNeeded) {
                mGattServer.sendResponse(device, requestId, status, /* No need to respond with an offset */ 0, null);
            }
        }

    };
    //endregion


    private void stopAdvertising() {
        // The null guard makes repeated stops harmless. Clearing the field makes finishService
        // fetch a new advertiser next time.
        MyLog.info("");

        if (Utils.checkAndroid12BluetoothAdvertisePermission(getApplicationContext())) {
            MyLog.error("No Bluetooth permission");
            callback_onError(Broadcast_Error.Bluetooth_No_Permission);
            return;
        }

        if (mAdvertiser == null) {
            MyLog.info("mAdvertiser == null");
            return;
        }
        mAdvertiser.stopAdvertising(mAdvCallback);
        mAdvertiser = null;
    }

    /**
     * Runs on the background thread. It renames the adapter, prepares the advertising settings,
     * opens the GATT server, queues the services and starts adding the first one. Advertising
     * itself begins only in finishService, after the last service has been registered.
     */
    private void startServer() {

        MyLog.info("Stoppe, für neuen Hometrainer");
        // Tears down whatever a previous start left behind, then sleeps 200 ms on the background
        // thread before building a new server.
        stopServer();
        SystemClock.sleep(200);


        if (Utils.checkAndroid12BluetoothAdvertisePermission(getApplicationContext())) {
            MyLog.error("No Bluetooth permission");
            callback_onError(Broadcast_Error.Bluetooth_No_Permission);
            return;
        }

        MyLog.info("Starte Server");

        // Saved so stopServer can restore the name. It is read before the rename, so a second
        // start would save the name the first start set.
        this.oldBTName = mBluetoothAdapter.getName();
        if (oldBTName == null) {
            MyLog.error("old BT Name: null");
        } else {
            MyLog.info("old BT Name: " + oldBTName);
        }

        // Centrals see the fixed base name, or the base name followed by "-HHmmss" when unique
        // names are enabled. For example, a start at 14:05:09 gives the base name plus "-140509".
        String broadcastname = "MyHomeFIT";
        if (hometrainer.isBroadcastUniqueName()) {
            broadcastname += "-" + DateTime.now().toString("HHmmss");
        }
        mBluetoothAdapter.setName(broadcastname);

        // Balanced mode and connectable, so centrals can open a GATT connection to the advertised
        // services.
        mAdvSettings = new AdvertiseSettings.Builder()
                .setAdvertiseMode(AdvertiseSettings.ADVERTISE_MODE_BALANCED)
                .setConnectable(true)
                .build();

        // The primary advertising data stays empty. The device name and service UUIDs are sent in
        // the scan response instead.
        mAdvData = new AdvertiseData.Builder()
                .build();

        // Treadmills also advertise the running speed and cadence UUID, matching the extra service
        // registered below.
        if (hometrainer.isLaufband()) {
            mAdvScanResponse = new AdvertiseData.Builder()
                    .setIncludeDeviceName(true)
                    .addServiceUuid(new ParcelUuid(SERVICE_FITNESS_MACHINE))
                    .addServiceUuid(new ParcelUuid(HEART_RATE_SERVICE_UUID))
                    .addServiceUuid(new ParcelUuid(RSC_SERVICE))
                    .build();
        } else {
            mAdvScanResponse = new AdvertiseData.Builder()
                    .setIncludeDeviceName(true)
                    .addServiceUuid(new ParcelUuid(SERVICE_FITNESS_MACHINE))
                    .addServiceUuid(new ParcelUuid(HEART_RATE_SERVICE_UUID))
                    .build();
        }

        // A new queue per start drops any chunks left over from a previous run.
        sendQueue = new ConcurrentLinkedQueue<>();

        // If the server cannot be opened, startServer returns with no services and no advertising,
        // and the service keeps running.
        if ((mGattServer = mBluetoothManager.openGattServer(Service_Broadcast_FTMS.this, mGattServerCallback)) == null) {
            MyLog.warn("Unable to create GATT server");
            return;
        }

        // The list order is the registration order: Device Information, Heart Rate, running speed
        // and cadence for treadmills only, then Fitness Machine. processService submits the head,
        // and onServiceAdded advances the list.
        bluetoothGattServices.clear();
        bluetoothGattServices.add(getService_Device_Information());

        bluetoothGattServices.add(getService_Heartrate());

        if (hometrainer != null && hometrainer.isLaufband()) {
            bluetoothGattServices.add(getService_RSC());
        }

        bluetoothGattServices.add(getService_FTMS());

        processService();
    }

    /**
     * Undoes startServer. It stops the timers and advertising, disconnects and closes the server,
     * clears the broadcast state on the trainer, restores the adapter name and posts the device
     * event so listeners see the cleared state. It also runs at the start of every startServer.
     */
    private void stopServer() {
        MyLog.info("");

        if (Utils.checkAndroid12BluetoothAdvertisePermission(getApplicationContext())) {
            MyLog.error("No Bluetooth permission");
            callback_onError(Broadcast_Error.Bluetooth_No_Permission);
            return;
        }

        // Timers stop before the server is closed and set to null, so no timer reaches it
        // afterwards.
        deaktvateAll_StatusAndData_Refresh();

        stopAdvertising();
        if (mGattServer != null) {
            // Cancels every GATT server connection the manager reports, not only the devices kept
            // in mBluetoothDevices.
            if (mBluetoothManager.getConnectedDevices(BluetoothProfile.GATT_SERVER) != null && !mBluetoothManager.getConnectedDevices(BluetoothProfile.GATT_SERVER).isEmpty()) {
                for (BluetoothDevice device : mBluetoothManager.getConnectedDevices(BluetoothProfile.GATT_SERVER)) {
                    MyLog.info("Disconnect from Device: " + device.getAddress());
                    mGattServer.cancelConnection(device);
                }
            }

            // Services are removed before closing, so the next startServer registers its list on a
            // fresh server.
            mGattServer.clearServices();
            mGattServer.close();
            mGattServer = null;
        }

        hometrainer.setBroadcastAktiv(false);

        if (mBluetoothDevices != null) {
            mBluetoothDevices.clear();
        }
        mBluetoothDevices = null;
        // Clearing the broadcast device lets listeners of the event posted below show that no
        // central is connected.
        hometrainer.setBroadcastDevice(null);


        if (oldBTName != null && mBluetoothAdapter != null) {
            MyLog.info("Set old BT Name: " + oldBTName);
            mBluetoothAdapter.setName(oldBTName);
        }

        EventBus.getDefault().post(new EventBus_Event(EventBus_Constants.Event.RESULT_SERVICE_BROADCAST_FTMS_DEVICE_CONECTED));
    }

    /**
     * Submits only the head of bluetoothGattServices; the result arrives asynchronously in
     * onServiceAdded. A null server stops the whole service, and an empty list returns quietly.
     */
    private void processService() {

        if (Utils.checkAndroid12BluetoothAdvertisePermission(getApplicationContext())) {
            MyLog.error("No Bluetooth permission");
            callback_onError(Broadcast_Error.Bluetooth_No_Permission);
            return;
        }

        if (mGattServer == null) {
            MyLog.warn("Unable to create GATT server");
            this.stopSelf();
            return;
        }

        MyLog.info("bluetoothGattServices=" + bluetoothGattServices.size());

        if (bluetoothGattServices.size() == 0) {
            MyLog.info("bluetoothGattServices empty");
            return;
        }
        MyLog.info("Services to Add: " + bluetoothGattServices.get(0).getUuid().toString());

        // A false return from addService is only logged.
        if (!mGattServer.addService(bluetoothGattServices.get(0))) {
            MyLog.error("Error adding Service: " + bluetoothGattServices.get(0).getUuid().toString());
        }
    }

    /**
     * Starts advertising once all services are registered. It needs
     * isMultipleAdvertisementSupported, marks the broadcast active with the current adapter name
     * and publishes state NONE, which also posts pause and stop. The advertising result arrives
     * later in mAdvCallback.
     */
    private void finishService() {
        MyLog.info("");

        if (Utils.checkAndroid12BluetoothAdvertisePermission(getApplicationContext())) {
            MyLog.error("No Bluetooth permission");
            callback_onError(Broadcast_Error.Bluetooth_No_Permission);
            return;
        }

        if (mBluetoothAdapter.isMultipleAdvertisementSupported()) {
            mAdvertiser = mBluetoothAdapter.getBluetoothLeAdvertiser();
            mAdvertiser.startAdvertising(mAdvSettings, mAdvData, mAdvScanResponse, mAdvCallback);
            MyLog.info("init Advertise success");

            hometrainer.setBroadcastAktiv(true);
            hometrainer.setBroadcastName(mBluetoothAdapter.getName());

            // No central is connected yet, so the trainer's device set is published empty and
            // listeners are notified.
            updateConnectedDevicesStatus(StateDevice.NONE);
        } else {
            MyLog.error("Advertise_Failed_Feature_Unsupported");
            callback_onError(Broadcast_Error.Advertise_Failed_Feature_Unsupported);
        }
    }

    //region Service´s
    private BluetoothGattService getService_Device_Information() {
        // Five read-only characteristics with no stored value. readCharacteristic supplies the
        // text at each read.
        MyLog.info("");
        final BluetoothGattService deviceInformationService =
                new BluetoothGattService(DEVICE_INFORMATION_SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);

        BluetoothGattCharacteristic modelNumber =
                new BluetoothGattCharacteristic(MODEL_NUMBER_UUID, PROPERTY_READ, PERMISSION_READ);

        deviceInformationService.addCharacteristic(modelNumber);

        BluetoothGattCharacteristic firmwareRevision =
                new BluetoothGattCharacteristic(FIRMWARE_REVISION_UUID, PROPERTY_READ, PERMISSION_READ);

        deviceInformationService.addCharacteristic(firmwareRevision);

        BluetoothGattCharacteristic hardwareRevision =
                new BluetoothGattCharacteristic(HARDWARE_REVISION_UUID, PROPERTY_READ, PERMISSION_READ);

        deviceInformationService.addCharacteristic(hardwareRevision);

        BluetoothGattCharacteristic softwareRevision =
                new BluetoothGattCharacteristic(SOFTWARE_REVISION_UUID, PROPERTY_READ, PERMISSION_READ);

        deviceInformationService.addCharacteristic(softwareRevision);

        BluetoothGattCharacteristic manufacturerName =
                new BluetoothGattCharacteristic(MANUFACTURER_NAME_UUID, PROPERTY_READ, PERMISSION_READ);

        deviceInformationService.addCharacteristic(manufacturerName);

        return deviceInformationService;
    }

    // Fitness Machine Service
    private BluetoothGattService getService_FTMS() {
        // Builds features, then treadmill data for treadmills or indoor bike data for trainers
        // that are neither treadmill nor rower. After that come five read-only range
        // characteristics and the control point. A rower gets no data characteristic here.
        MyLog.info("");

        final BluetoothGattService fitnessMachineService = new BluetoothGattService(SERVICE_FITNESS_MACHINE, BluetoothGattService.SERVICE_TYPE_PRIMARY);

        BluetoothGattCharacteristic bGC_Fitness_Machine_Features_Read =
                new BluetoothGattCharacteristic(CHARACTERISTIC_FITNESS_MACHINE_FEATURES, PROPERTY_READ, PERMISSION_READ);

        fitnessMachineService.addCharacteristic(bGC_Fitness_Machine_Features_Read);

        // Notify-only data characteristics each get a client configuration descriptor, so a
        // central can turn their timer on.
        if (hometrainer.isLaufband()) {
            bGC_Treadmill_Data_Notify =
                    new BluetoothGattCharacteristic(CHARACTERISTIC_TREADMILL_DATA, PROPERTY_NOTIFY, PERMISSION_WRITE);
            bGC_Treadmill_Data_Notify.addDescriptor(getClientCharacteristicConfigurationDescriptor());

            fitnessMachineService.addCharacteristic(bGC_Treadmill_Data_Notify);
        }

        if (!hometrainer.isLaufband() && !hometrainer.isRower()) {
            bGC_Bike_Data_Notify =
                    new BluetoothGattCharacteristic(CHARACTERISTIC_INDOOR_BIKE_DATA, PROPERTY_NOTIFY, PERMISSION_WRITE);
            bGC_Bike_Data_Notify.addDescriptor(getClientCharacteristicConfigurationDescriptor());

            fitnessMachineService.addCharacteristic(bGC_Bike_Data_Notify);
        }

        BluetoothGattCharacteristic bGC_Speed_Range =
                new BluetoothGattCharacteristic(CHARACTERISTIC_SPEED_RANGE, PROPERTY_READ, PERMISSION_READ);
        fitnessMachineService.addCharacteristic(bGC_Speed_Range);

        BluetoothGattCharacteristic bGC_Inclination_Range =
                new BluetoothGattCharacteristic(CHARACTERISTIC_INCLINATION_RANGE, PROPERTY_READ, PERMISSION_READ);
        fitnessMachineService.addCharacteristic(bGC_Inclination_Range);

        BluetoothGattCharacteristic bGC_Resistance_Level_Range =
                new BluetoothGattCharacteristic(CHARACTERISTIC_RESISTANCE_LEVEL_RANGE, PROPERTY_READ, PERMISSION_READ);
        fitnessMachineService.addCharacteristic(bGC_Resistance_Level_Range);

        BluetoothGattCharacteristic bGC_Power_Range =
                new BluetoothGattCharacteristic(CHARACTERISTIC_POWER_RANGE, PROPERTY_READ, PERMISSION_READ);
        fitnessMachineService.addCharacteristic(bGC_Power_Range);

        BluetoothGattCharacteristic bGC_Heart_Rate_Measurement_Range =
                new BluetoothGattCharacteristic(CHARACTERISTIC_HEART_RATE_RANGE, PROPERTY_READ, PERMISSION_READ);
        fitnessMachineService.addCharacteristic(bGC_Heart_Rate_Measurement_Range);

        // The control point needs both write, for commands, and indicate, for the result codes
        // sent back in writeCharacteristic.
        bGC_Fitness_Machine_Control_Point_Notify =
                new BluetoothGattCharacteristic(CHARACTERISTIC_CONTROL_POINT, PROPERTY_INDICATE | PROPERTY_WRITE, PERMISSION_WRITE);
        bGC_Fitness_Machine_Control_Point_Notify.addDescriptor(getClientCharacteristicConfigurationDescriptor());
        fitnessMachineService.addCharacteristic(bGC_Fitness_Machine_Control_Point_Notify);


        return fitnessMachineService;
    }

    // Brust Messung Service
    private BluetoothGattService getService_Heartrate() {
        // Measurement is notify-only with a client configuration descriptor. The body sensor
        // location is a plain read.
        final BluetoothGattService heartRateService =
                new BluetoothGattService(HEART_RATE_SERVICE_UUID, BluetoothGattService.SERVICE_TYPE_PRIMARY);

        // Kept in a field because update_HeartRate_Data notifies through it.
        mHeartRate =
                new BluetoothGattCharacteristic(HEART_RATE_MEASUREMENT_UUID, PROPERTY_NOTIFY, PERMISSION_READ);
        mHeartRate.addDescriptor(getClientCharacteristicConfigurationDescriptor());

        heartRateService.addCharacteristic(mHeartRate);


        BluetoothGattCharacteristic heartBeatSensLoc =
                new BluetoothGattCharacteristic(HEART_RATE_BODY_SENSOR_LOCATION_UUID, PROPERTY_READ, PERMISSION_READ);

        heartRateService.addCharacteristic(heartBeatSensLoc);

        return heartRateService;
    }

    // Laufband Speed Service
    private BluetoothGattService getService_RSC() {
        // The measurement gets its own readable and writable client configuration descriptor,
        // built inline without an initial value. Feature and sensor location are plain reads.
        MyLog.info("");
        BluetoothGattService bluetoothGattService = new BluetoothGattService(RSC_SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        // Kept in a field because updateRunningData notifies through it every 200 ms.
        rscMeasurement = new BluetoothGattCharacteristic(RSC_MEASUREMENT, PROPERTY_NOTIFY, PERMISSION_READ);

        BluetoothGattDescriptor descriptor = new BluetoothGattDescriptor(CLIENT_CHARACTERISTIC_CONFIGURATION_UUID, BluetoothGattDescriptor.PERMISSION_WRITE | BluetoothGattDescriptor.PERMISSION_READ);
        rscMeasurement.addDescriptor(descriptor);
        bluetoothGattService.addCharacteristic(rscMeasurement);

        BluetoothGattCharacteristic bluetoothGattCharacteristic_Feature = new BluetoothGattCharacteristic(
                RSC_FEATURE,
                BluetoothGattCharacteristic.PROPERTY_READ,
                BluetoothGattCharacteristic.PERMISSION_READ);
        bluetoothGattService.addCharacteristic(bluetoothGattCharacteristic_Feature);


        BluetoothGattCharacteristic bluetoothGattCharacteristic_SensorLocation = new BluetoothGattCharacteristic(
                RSC_SENSOR_LOCATION,
                BluetoothGattCharacteristic.PROPERTY_READ,
                BluetoothGattCharacteristic.PERMISSION_READ);
        bluetoothGattService.addCharacteristic(bluetoothGattCharacteristic_SensorLocation);

        return bluetoothGattService;
    }
    //endregion

    /*
     *  Standard UUID für Descriptionen fest vergeben.
     *  Es ist keine eigene Beschreibung. Sie immer gleich.
     */
    public static BluetoothGattDescriptor getClientCharacteristicConfigurationDescriptor() {
        // Makes a new readable and writable client configuration descriptor for each call,
        // starting at {0, 0}, the disabled state that descriptor reads report until a central
        // writes it.
        MyLog.info("");
        BluetoothGattDescriptor clientCharacteristicConfiguration = new BluetoothGattDescriptor(
                CLIENT_CHARACTERISTIC_CONFIGURATION_UUID,
                BluetoothGattDescriptor.PERMISSION_READ |
                        BluetoothGattDescriptor.PERMISSION_WRITE);
        byte[] value = new byte[]{0, 0};
        clientCharacteristicConfiguration.setValue(value);

        return clientCharacteristicConfiguration;
    }

    /**
     * Builds a readable and writable user description descriptor whose value is the description
     * encoded as UTF-8.
     */
    public static BluetoothGattDescriptor getCharacteristicUserDescriptionDescriptor(String description) {

        MyLog.info("");

        BluetoothGattDescriptor userDescriptionDescriptor = new BluetoothGattDescriptor(
                CHARACTERISTIC_USER_DESCRIPTION_UUID,
                BluetoothGattDescriptor.PERMISSION_READ |
                        BluetoothGattDescriptor.PERMISSION_WRITE);
        userDescriptionDescriptor.setValue(description.getBytes(StandardCharsets.UTF_8));

        return userDescriptionDescriptor;
    }

    //Versende als Notification Daten an App.
    public void sendNotificationToDevices(BluetoothGattCharacteristic characteristic) {
        // Notifies every connected central at once, without the queue or the isWriting gate.
        // Indicate is used when the characteristic has the indicate property.
        MyLog.info(Uuids.GATTCharacteristicLogString(null, characteristic, -1));

        boolean indicate = (characteristic.getProperties() & PROPERTY_INDICATE)
                == PROPERTY_INDICATE;

        if (Utils.checkAndroid12BluetoothAdvertisePermission(getApplicationContext())) {
            MyLog.error("No Bluetooth permission");
            callback_onError(Broadcast_Error.Bluetooth_No_Permission);
            return;
        }

        // With no device set, for example after stopServer, there is nobody to notify.
        if (mBluetoothDevices == null) {
            return;
        }
        for (BluetoothDevice device : mBluetoothDevices) {
            mGattServer.notifyCharacteristicChanged(device, characteristic, indicate);
        }
    }

    //Wird aufgerufen, wenn die App ein charakteristisches Merkmal vom Laufband anfordert.
    public void readCharacteristic(BluetoothDevice device, int requestId, int offset, final BluetoothGattCharacteristic characteristic) {
        // Builds dataToSend through a series of UUID checks and answers with success. A nonzero
        // offset is rejected. A UUID that matches none of the checks is logged and gets no
        // response.
        MyLog.info(Uuids.GATTCharacteristicLogString(null, characteristic, -1));

        if (Utils.checkAndroid12BluetoothAdvertisePermission(getApplicationContext())) {
            MyLog.error("No Bluetooth permission");
            callback_onError(Broadcast_Error.Bluetooth_No_Permission);
            return;
        }

        if (offset != 0) {
            mGattServer.sendResponse(device, requestId, BluetoothGatt.GATT_INVALID_OFFSET, offset,
                    /* value (optional) */ null);
            return;
        }

        byte[] dataToSend = null;

        // The device information characteristics answer with fixed texts, converted by getBytes.
        if (characteristic.getUuid().equals(MODEL_NUMBER_UUID)) {
            dataToSend = "1.0".getBytes();
        }

        if (characteristic.getUuid().equals(FIRMWARE_REVISION_UUID)) {
            dataToSend = "1.0".getBytes();
        }

        if (characteristic.getUuid().equals(SOFTWARE_REVISION_UUID)) {
            dataToSend = "1.4.28".getBytes();
        }

        if (characteristic.getUuid().equals(HARDWARE_REVISION_UUID)) {
            dataToSend = "1.0".getBytes();
        }

        if (characteristic.getUuid().equals(MANUFACTURER_NAME_UUID)) {
            dataToSend = "MyHomeFIT".getBytes();
        }

        // Feature bytes come from the builder for the trainer type. The read also clears all
        // receive flags, so SportBroadcast reports only commands that arrive after a central reads
        // the features.
        if (characteristic.getUuid().equals(CHARACTERISTIC_FITNESS_MACHINE_FEATURES)) {
            if (hometrainer.isLaufband()) {
                dataToSend = treadmillData.getFitnessMachineFeaturesArray(hometrainer);
            } else {
                dataToSend = bikeData.getFitnessMachineFeaturesArray(hometrainer);
            }

            receiveGrad = false;
            receiveLevel = false;
            receiveIncline = false;
            receiveSpeed = false;
            receiveWatt = false;
        }

        // Range: Minimum, Maximum, Schrittweite, je 16 Bit
        if (characteristic.getUuid().equals(CHARACTERISTIC_SPEED_RANGE)) {
            // A treadmill with electric level reports the range 0 to 9999 with step 1 as three
            // 16-bit values. Any other trainer gets six zero bytes.
            if (hometrainer.isLaufband() && hometrainer.hasLevelElektrisch()) {

                // The three ranges below use this same layout: minimum, maximum and step, each as
                // two bytes from ByteUtiles.int16ToBytesLSOMSO.
                byte[] minLevel = ByteUtiles.int16ToBytesLSOMSO(0);
                byte[] maxLevel = ByteUtiles.int16ToBytesLSOMSO(9999);
                byte[] stepLevel = ByteUtiles.int16ToBytesLSOMSO(1);

                dataToSend = ByteUtiles.addAll(dataToSend, minLevel);
                dataToSend = ByteUtiles.addAll(dataToSend, maxLevel);
                dataToSend = ByteUtiles.addAll(dataToSend, stepLevel);
            } else {
                dataToSend =  new byte[]{
                        0,
                        0,
                        0,
                        0,
                        0,
                        0
                };
            }
        }

        if (characteristic.getUuid().equals(CHARACTERISTIC_INCLINATION_RANGE)) {
            // Treadmills with incline report their incline range in 0.1 units. For example,
            // minimum 0, maximum 15.0 and step 0.5 become 0, 150 and 5. The int cast truncates, so
            // a step of 0.55 would be sent as 5.
            if (hometrainer.isLaufband() && hometrainer.hasIncline()) {
                // Vor dem Setzen muß noch der Faktor eingerechnet werden.
                byte[] minIncline = ByteUtiles.int16ToBytesLSOMSO((int) (hometrainer.getMinIncline() * 10));     // Einheit 0.1
                byte[] maxIncline = ByteUtiles.int16ToBytesLSOMSO((int) (hometrainer.getMaxIncline() * 10));     // Einheit 0.1
                byte[] stepIncline = ByteUtiles.int16ToBytesLSOMSO((int) (hometrainer.getStepIncline() * 10));   // Einheit 0.1

                dataToSend = ByteUtiles.addAll(dataToSend, minIncline);
                dataToSend = ByteUtiles.addAll(dataToSend, maxIncline);
                dataToSend = ByteUtiles.addAll(dataToSend, stepIncline);
            } else {
                dataToSend =  new byte[]{
                        0,
                        0,
                        0,
                        0,
                        0,
                        0
                };
            }

        }

        if (characteristic.getUuid().equals(CHARACTERISTIC_RESISTANCE_LEVEL_RANGE)) {
            // Treadmills report an all-zero resistance range. Trainers with electric level report
            // their level range in 0.1 units; for example, levels 1 to 16 with step 1 become 10,
            // 160 and 10.
            if (hometrainer.isLaufband()) {
                dataToSend =  new byte[]{
                        0,
                        0,
                        0,
                        0,
                        0,
                        0
                };
            } else if (hometrainer.hasLevelElektrisch()) {
                // Vor dem Setzen muß noch der Faktor eingerechnet werden.
                byte[] minLevel = ByteUtiles.int16ToBytesLSOMSO((int) (hometrainer.getMinLevel() * 10));     // Einheit 0.1
                byte[] maxLevel = ByteUtiles.int16ToBytesLSOMSO((int) (hometrainer.getMaxLevel() * 10));     // Einheit 0.1
                byte[] stepLevel = ByteUtiles.int16ToBytesLSOMSO((int) (hometrainer.getStepLevel() * 10));   // Einheit 0.1

                dataToSend = ByteUtiles.addAll(dataToSend, minLevel);
                dataToSend = ByteUtiles.addAll(dataToSend, maxLevel);
                dataToSend = ByteUtiles.addAll(dataToSend, stepLevel);

            } else {
                dataToSend =  new byte[]{
                        0,
                        0,
                        0,
                        0,
                        0,
                        0
                };
            }
        }

        // Only non-treadmill trainers that support watt targets report a power range, in whole
        // watts. For example, 25 to 400 with step 5 is sent as 25, 400 and 5.
        if (characteristic.getUuid().equals(CHARACTERISTIC_POWER_RANGE)) {
            if (hometrainer.isLaufband()) {
                dataToSend =  new byte[] {
                        0,
                        0,
                        0,
                        0,
                        0,
                        0
                };
            } else if (hometrainer.isSupportWattTarget()) {
                // FTMS power range: min, max and step in whole watts
                byte[] minWatt = ByteUtiles.int16ToBytesLSOMSO((int) (hometrainer.getMinWatt()));
                byte[] maxWatt = ByteUtiles.int16ToBytesLSOMSO((int) (hometrainer.getMaxWatt()));
                byte[] stepWatt = ByteUtiles.int16ToBytesLSOMSO((int) (hometrainer.getStepWatt()));

                dataToSend = ByteUtiles.addAll(dataToSend, minWatt);
                dataToSend = ByteUtiles.addAll(dataToSend, maxWatt);
                dataToSend = ByteUtiles.addAll(dataToSend, stepWatt);
            } else {
                dataToSend =  new byte[] {
                        0,
                        0,
                        0,
                        0,
                        0,
                        0
                };
            }
        }

        // Trainers with heart rate report a fixed range of 50 to 250 with step 1. The others get
        // six zero bytes.
        if (characteristic.getUuid().equals(CHARACTERISTIC_HEART_RATE_RANGE)) {

            if (hometrainer.hasHrc()) {

                byte[] minHrc = ByteUtiles.int16ToBytesLSOMSO(50);
                byte[] maxHrc = ByteUtiles.int16ToBytesLSOMSO(250);
                byte[] stepHrc = ByteUtiles.int16ToBytesLSOMSO(1);

                dataToSend = ByteUtiles.addAll(dataToSend, minHrc);
                dataToSend = ByteUtiles.addAll(dataToSend, maxHrc);
                dataToSend = ByteUtiles.addAll(dataToSend, stepHrc);
            } else {
                dataToSend =  new byte[]{
                        0,
                        0,
                        0,
                        0,
                        0,
                        0
                };
            }
        }


        // Both trainer kinds answer with the same two bytes: a zero flags byte and the status
        // shown.
        if (characteristic.getUuid().equals(CHARACTERISTIC_TRAINING_STATUS)) {

            if (hometrainer.isLaufband()) {
                dataToSend = new byte[]{
                        0x00,         // Flags
                        0x0d          // Training Status
                };
            } else {
                dataToSend = new byte[]{
                        0x00,         // Flags
                        0x0d          // Training Status
                };
            }
        }

        // Body sensor location is answered with a single zero byte.
        if (characteristic.getUuid().equals(HEART_RATE_BODY_SENSOR_LOCATION_UUID)) {
            dataToSend = new byte[]{
                    0x00
            };
        }

        // Feature nur für Laufband, Bikes aktuell nicht vorhanden
        if (characteristic.getUuid().equals(RSC_FEATURE)) {
            // Feature and sensor location come from the static helpers, so a read reflects the
            // current value of currentFeature and currentSensorLocation.
            dataToSend = getFeature();
        }

        // SensorLocation nur für Laufband, Bikes aktuell nicht vorhanden
        if (characteristic.getUuid().equals(RSC_SENSOR_LOCATION)) {

            dataToSend = getSensorLocation();
        }

        // A characteristic matched by none of the checks above ends here.
        if (dataToSend == null) {
            MyLog.error("dataToSend==null");
            return;
        }

        // The value is stored on the characteristic before it is returned. The offset passed on is
        // 0 at this point, because nonzero offsets were rejected above.
        characteristic.setValue(dataToSend);

        MyLog.info(Uuids.GATTCharacteristicLogString(null, characteristic, -1));

        mGattServer.sendResponse(
                device,
                requestId,
                BluetoothGatt.GATT_SUCCESS,
                offset,
                characteristic.getValue());
    }

    //Wenn die App Daten an das Laufband schickt.
    public void writeCharacteristic(BluetoothDevice device, int requestId, BluetoothGattCharacteristic characteristic, boolean preparedWrite, boolean responseNeeded, int offset, byte[] data) {

        // Decodes a control point command, applies it to the target fields and posts events, then
        // always posts a SportBroadcast snapshot. It answers the request if a response is needed
        // and indicates a three-byte result when enabled. Targets are clamped to the trainer's
        // limits and posted only when automatic broadcasting allows that kind.
        MyLog.info(Uuids.getGATTCharacteristicName(characteristic)+ " - " + (ByteUtiles.byteArraytoHexString_with_Space(data)) + " response: " + responseNeeded + " preparedWrite: " + preparedWrite + " offset: " + offset + " requestId: " + requestId);

        // A nonzero offset does not stop processing. The command is still applied, but the
        // response carries GATT_INVALID_OFFSET.
        int status = offset != 0 ? BluetoothGatt.GATT_INVALID_OFFSET : BluetoothGatt.GATT_SUCCESS;

        if (Utils.checkAndroid12BluetoothAdvertisePermission(getApplicationContext())) {
            MyLog.error("No Bluetooth permission");
            callback_onError(Broadcast_Error.Bluetooth_No_Permission);
            return;
        }

        if (data == null) {
            MyLog.warn("Data is null");
            return;
        }

        // Empty data cannot carry an op code, so it is refused with an invalid length response and
        // nothing else happens.
        if (data.length == 0) {
            MyLog.warn("Data is empty");
            if (responseNeeded) {
                mGattServer.sendResponse(device, requestId, BluetoothGatt.GATT_INVALID_ATTRIBUTE_LENGTH, 0, null);
            }
            return;
        }

        /* Result Codes:
        Success                               0x01
        Operation Not Supported               0x02
        Invalid Parameter                     0x03
        Operation Failed                      0x04 */
        byte[] cmp = new byte[3];
        // Result template: reply op code, the op code that was received, then a result code that
        // starts as Not Supported. Unknown op codes and writes to other characteristics keep the
        // Not Supported result.
        cmp[0] = (byte) 0x80;   // Reply OP-Code
        cmp[1] = data[0];       // original Request Control OP-Code
        cmp[2] = 0x02;          // Operation Not Supported

        // Only control point writes are decoded. Writes to any other characteristic skip the
        // switch but still reach the snapshot and the response below.
        if (characteristic.getUuid().equals(CHARACTERISTIC_CONTROL_POINT)) {
            switch (data[0]) {
                case 0x00:                                                      // Request Control
                    cmp[2] = 0x01; //DATA_RESPONSE_CODE_SUCCESS;
                    MyLog.info("Request Control");
                    break;
                // Reset clears every target and target memory, sets speed to 0 and posts
                // SPORT_STOP. The next treadmill and running packets therefore report zero speed
                // until SportData arrives again.
                case 0x01:                                                      // Reset
                    cmp[2] = 0x01; //DATA_RESPONSE_CODE_SUCCESS;
                    this.targetPlaymode = 0;                                    // Stop
                    this.targetGrade = 0f;
                    this.targetLevel = 0f;
                    this.targetWatt = 0f;
                    this.targetIncline = 0f;
                    this.targetSpeed = 0f;

                    this.saveTargetLevel = Float.MIN_VALUE;
                    this.saveTargetIncline = Float.MIN_VALUE;
                    this.saveTargetWatt = Float.MIN_VALUE;
                    this.saveTargetGrade = Float.MIN_VALUE;
                    this.saveTargetSpeed = Float.MIN_VALUE;

                    speed = 0.0;
                    EventBus.getDefault().post(new EventBus_Event(EventBus_Constants.Event.SPORT_STOP));

                    MyLog.info("Reset");
                    break;
                case 0x02:                                                      // Set Target Speed
                    MyLog.info("Set Speed");
                    if (data.length < 3) {
                        cmp[2] = 0x03; //DATA_RESPONSE_CODE_INVALID_PARAMETER;
                        break;
                    }
                    // The target is two bytes, low byte first, in 0.01 units. For example, 0xE8
                    // 0x03 gives 232 + 768 = 1000, which is 10.0 after rounding to one decimal
                    // place.
                    int value16 = (data[1] & 0xFF) + ((data[2] & 0xFF) << 8);
                    float mTargetSpeed = Utils.floatRound((value16 / 100f), 1);           // Einheit 0.01

                    // The speed is clamped between getMinLevel() and getMaxLevel() before it is
                    // compared and posted.
                    if (mTargetSpeed < hometrainer.getMinLevel()) {
                        mTargetSpeed = hometrainer.getMinLevel();
                    }
                    if (mTargetSpeed > hometrainer.getMaxLevel()) {
                        mTargetSpeed = hometrainer.getMaxLevel();
                    }

                    MyLog.info("Speed mtargetspeed: " + mTargetSpeed);
                    // Posted as BROADCAST_LEVEL_SET only when broadcasting is not manual, the
                    // trainer has electric level and speed broadcasting is enabled. Otherwise the
                    // memory is cleared. In every case receiveSpeed is set and the result is
                    // success.
                    if (!hometrainer.isBroadcastManuell() && hometrainer.hasLevelElektrisch() && hometrainer.isBroadcastSpeed()) {
                        if (mTargetSpeed != this.saveTargetSpeed) {
                            this.targetSpeed = mTargetSpeed;
                            this.saveTargetSpeed = mTargetSpeed;

                            MyLog.info("Set Speed: " + mTargetSpeed);
                            EventBus.getDefault().post(new EventBus_Event(EventBus_Constants.Event.BROADCAST_LEVEL_SET, mTargetSpeed, this.aktiveProgramPos));
                        } else {
                            this.saveTargetSpeed = Float.MIN_VALUE;
                        }
                    } else {
                        this.saveTargetSpeed = Float.MIN_VALUE;
                    }

                    this.receiveSpeed = true;
                    cmp[2] = 0x01; //DATA_RESPONSE_CODE_SUCCESS;        // alles ok
                    break;
                case 0x03: {                                                    // Set Target Inclination
                    if (data.length < 3) {
                        cmp[2] = 0x03; //DATA_RESPONSE_CODE_INVALID_PARAMETER;
                        break;
                    }
                    // The incline is two bytes, low byte first, in 0.1 units. For example, 0x32
                    // 0x00 gives 50, which is 5.0. With a base incline of 1.0 that becomes 6.0,
                    // and then it is clamped to the trainer's range.
                    int value16Incline = (data[1] & 0xFF) + ((data[2] & 0xFF) << 8);
                    float mTargetIncline = Utils.floatRound((value16Incline / 10f), 1);                       // Einheit 0.1

                    float mTargetInclineEbene;
                    mTargetInclineEbene = hometrainer.getBroadcastBaseIncline() + mTargetIncline;

                    if (mTargetInclineEbene < hometrainer.getMinIncline()) {
                        mTargetInclineEbene = hometrainer.getMinIncline();
                    }
                    if (mTargetInclineEbene > hometrainer.getMaxIncline()) {
                        mTargetInclineEbene = hometrainer.getMaxIncline();
                    }

                    MyLog.info("Incline - mTargetIncline: " + mTargetIncline + " mTargetInclineEbene: " + mTargetInclineEbene);
                    if (!hometrainer.isBroadcastManuell() && hometrainer.isBroadcastIncline() && hometrainer.hasIncline()) {
                        if (mTargetInclineEbene != this.saveTargetIncline) {
                            // targetIncline keeps the received value without the base, while the
                            // memory and the posted event use the value with the base added.
                            this.targetIncline = mTargetIncline;
                            this.saveTargetIncline = mTargetInclineEbene;

                            MyLog.info("Set Incline: " + mTargetInclineEbene);
                            EventBus.getDefault().post(new EventBus_Event(EventBus_Constants.Event.BROADCAST_INCLINE_SET, mTargetInclineEbene, this.aktiveProgramPos));
                        } else {
                            this.saveTargetIncline = Float.MIN_VALUE;
                        }
                    } else {
                        this.saveTargetIncline = Float.MIN_VALUE;
                    }

                    this.receiveIncline = true;
                    cmp[2] = 0x01; //DATA_RESPONSE_CODE_SUCCESS;        // alles ok
                    break;
                }
                // Accepts a one-byte or two-byte level in 0.1 units. For example, {0x04, 0x64}
                // gives 100 × 0.1 = 10.0. With base level 3 and minimum 1 this becomes 3 − 1 + 10
                // = 12, which is then clamped to the maximum level.
                case 0x04: {                                                    // Set Target Resistance Level
                    if (data.length < 2) {
                        cmp[2] = 0x03; //DATA_RESPONSE_CODE_INVALID_PARAMETER;
                        break;
                    }
                    int value16Re;

                    float mTargetLevel;
                    float mTargetLevelEbene;
                    if (data.length > 2) {
                        value16Re = (data[1] & 0xFF) + ((data[2] & 0xFF) << 8);
                        mTargetLevel = Utils.floatRound((value16Re * 0.1f), 2);       // Einheit 0.1
                    } else {
                        value16Re = (data[1] & 0xFF);
                        mTargetLevel = Utils.floatRound((value16Re * 0.1f), 2);       // Einheit 0.1
                    }

                    mTargetLevelEbene = hometrainer.getBroadcastBaseLevel() - hometrainer.getMinLevel() + mTargetLevel;

                    if (mTargetLevelEbene < hometrainer.getMinLevel()) {
                        mTargetLevelEbene = hometrainer.getMinLevel();
                    }
                    if (mTargetLevelEbene > hometrainer.getMaxLevel()) {
                        mTargetLevelEbene = hometrainer.getMaxLevel();
                    }

                    MyLog.info("Resistance Level mTargetLevel: " + mTargetLevel + " mTargetLevelEbene: " + mTargetLevelEbene);
                    // Posted only when broadcasting is not manual, level broadcasting is enabled
                    // and the trainer has electric level. The event carries the value with the
                    // base added and clamped.
                    if (!hometrainer.isBroadcastManuell() && hometrainer.isBroadcastLevel() && hometrainer.hasLevelElektrisch()) {
                        if (mTargetLevelEbene != this.saveTargetLevel) {
                            this.targetLevel = mTargetLevel;
                            this.saveTargetLevel = mTargetLevelEbene;

                            MyLog.info("Set Level: " + mTargetLevelEbene);
                            EventBus.getDefault().post(new EventBus_Event(EventBus_Constants.Event.BROADCAST_LEVEL_SET, mTargetLevelEbene, this.aktiveProgramPos));
                        } else {
                            this.saveTargetLevel = Float.MIN_VALUE;
                        }
                    } else {
                        this.saveTargetLevel = Float.MIN_VALUE;
                    }

                    this.receiveLevel = true;
                    cmp[2] = 0x01; //DATA_RESPONSE_CODE_SUCCESS;        // alles ok
                    break;
                }
                case 0x05:                                                      // Set Target Power
                    MyLog.info("Set Power");
                    if (data.length < 3) {
                        cmp[2] = 0x03; //DATA_RESPONSE_CODE_INVALID_PARAMETER;
                        break;
                    }

                    // Power is two bytes, low byte first, in whole watts. For example, 0xC8 0x00
                    // gives 200 W, which is then clamped to the trainer's minimum and maximum
                    // watt.
                    int value16_Watt = (data[1] & 0xFF) + ((data[2] & 0xFF) << 8);
                    MyLog.info("Target Power: " + this.targetWatt);

                    float mTargetWatt = value16_Watt;

                    if (mTargetWatt < hometrainer.getMinWatt()) {
                        mTargetWatt = hometrainer.getMinWatt();
                    }
                    if (mTargetWatt > hometrainer.getMaxWatt()) {
                        mTargetWatt = hometrainer.getMaxWatt();
                    }

                    // Posted as BROADCAST_TARGETWATT_SET only when broadcasting is not manual,
                    // level broadcasting is enabled and the trainer supports watt targets.
                    if (!hometrainer.isBroadcastManuell() && hometrainer.isBroadcastLevel() && hometrainer.isSupportWattTarget()) {
                        if (mTargetWatt != this.saveTargetWatt) {
                            this.targetWatt = mTargetWatt;
                            this.saveTargetWatt = mTargetWatt;

                            MyLog.info("Set Power: " + mTargetWatt);
                            EventBus.getDefault().post(new EventBus_Event(EventBus_Constants.Event.BROADCAST_TARGETWATT_SET, mTargetWatt, this.aktiveProgramPos));
                        } else {
                            this.saveTargetWatt = Float.MIN_VALUE;
                        }
                    } else {
                        this.saveTargetWatt = Float.MIN_VALUE;
                    }

                    this.receiveWatt = true;
                    cmp[2] = 0x01; //DATA_RESPONSE_CODE_SUCCESS;        // alles ok
                    break;
                // The target heart rate is parsed and logged, then acknowledged with success. It
                // changes no state and posts no event.
                case 0x06:                                                      // Set Target Heart Rate
                    MyLog.info("Set HRC");
                    if (data.length < 2) {
                        cmp[2] = 0x03; //DATA_RESPONSE_CODE_INVALID_PARAMETER;
                        break;
                    }
                    int hrc = (data[1] & 0xFF);
                    MyLog.info("Desired HR: " + hrc);

                    cmp[2] = 0x01; //DATA_RESPONSE_CODE_SUCCESS;        // alles ok
                    break;
                case 0x11: {                                                    // Set Indoor Bike Simulation Parameters
                    // Needs seven bytes: op code, two bytes wind speed, two bytes grade, then one
                    // byte each for the two coefficients, as listed where fm_Status is rebuilt
                    // below.
                    if (data.length < 7) {
                        cmp[2] = 0x03; //DATA_RESPONSE_CODE_INVALID_PARAMETER;
                        break;
                    }
                    int value16_Grad = ByteUtiles.byteArrayToIntLSOMSO(Arrays.copyOfRange(data, 3, 5));

                    float receivedTargetGrade;
                    // Raw values from 32768 up are treated as negative grades. Otherwise the grade
                    // is raw/100: 0xF4 0x01 gives 500, which is 5.00 %.
                    if (value16_Grad >= 32768) {
                        receivedTargetGrade = -((65536 - value16_Grad) / 100f);
                    } else {
                        receivedTargetGrade = value16_Grad / 100f;
                    }

                    // Trainers with incline turn the grade into an incline change. All other
                    // trainers turn it into a level change.
                    if (hometrainer.hasIncline()) {
                        float mGradProIncline = hometrainer.getBroadcastGradProIncline();

                        // A factor outside 0.1 to 10 is replaced by 1, so a setting of 0 cannot
                        // divide the grade by zero.
                        if (mGradProIncline < 0.1f || mGradProIncline > 10f) {
                            mGradProIncline = 1f;
                        }

                        // For example, a grade of −2.00 % with a factor of 2 gives an incline of
                        // −1.0. With a base incline of 2.0 the target becomes 1.0, and it is then
                        // clamped to the trainer's incline range.
                        float mTargetIncline = Utils.floatRound(receivedTargetGrade / mGradProIncline, 1);

                        // + Grundlevel
                        float mTargetInclineEbene = hometrainer.getBroadcastBaseIncline() + mTargetIncline;

                        if (mTargetInclineEbene < hometrainer.getMinIncline()) {
                            mTargetInclineEbene = hometrainer.getMinIncline();
                        }
                        if (mTargetInclineEbene > hometrainer.getMaxIncline()) {
                            mTargetInclineEbene = hometrainer.getMaxIncline();
                        }

                        MyLog.info("Bike Simulation - mGradProIncline: " + mGradProIncline + " receivedTargetGrade: " + receivedTargetGrade + " targetGrade: " + targetGrade + " mTargetIncline: " + mTargetIncline + " mTargetInclineEbene: " + mTargetInclineEbene);
                        if (!hometrainer.isBroadcastManuell() && hometrainer.isBroadcastIncline() && hometrainer.hasIncline()) {
                            // Both branches share saveTargetGrade as their memory, separate from
                            // the memory used by the plain incline command.
                            if (mTargetInclineEbene != this.saveTargetGrade) {
                                this.targetIncline = mTargetIncline;
                                this.saveTargetGrade = mTargetInclineEbene;

                                MyLog.info("Set Incline: " + mTargetInclineEbene);
                                EventBus.getDefault().post(new EventBus_Event(EventBus_Constants.Event.BROADCAST_INCLINE_SET, mTargetInclineEbene, this.aktiveProgramPos));
                            } else {
                                this.saveTargetGrade = Float.MIN_VALUE;
                            }
                        } else {
                            this.saveTargetGrade = Float.MIN_VALUE;
                        }
                    } else {
                        // For example, a grade of 4.00 % with a factor of 0.5 gives a level of
                        // 8.0. With base level 5 the target becomes 13.0, and it is then clamped
                        // to the trainer's level range.
                        float mGradProStufe = hometrainer.getBroadcastGradProLevel();
                        if (mGradProStufe < 0.1f || mGradProStufe > 10f) {
                            mGradProStufe = 1f;
                        }

                        float mTargetLevel = Utils.floatRound(receivedTargetGrade / mGradProStufe, 1);

                        // + Grundlevel
                        float mTargetLevelEbene = hometrainer.getBroadcastBaseLevel() + mTargetLevel;

                        if (mTargetLevelEbene < hometrainer.getMinLevel()) {
                            mTargetLevelEbene = hometrainer.getMinLevel();
                        }
                        if (mTargetLevelEbene > hometrainer.getMaxLevel()) {
                            mTargetLevelEbene = hometrainer.getMaxLevel();
                        }

                        MyLog.info("Bike Simulation - mGradProStufe: " + mGradProStufe + " receivedTargetGrade: " + receivedTargetGrade + " targetGrade: " + targetGrade + " mTargetLevel: " + mTargetLevel + " mTargetLevelEbene: " + mTargetLevelEbene);
                        if (!hometrainer.isBroadcastManuell() && hometrainer.isBroadcastLevel() && hometrainer.hasLevelElektrisch()) {
                            if (mTargetLevelEbene != this.saveTargetGrade) {
                                // In this branch targetGrade records the received grade itself,
                                // not the computed level.
                                this.targetGrade = receivedTargetGrade;
                                this.saveTargetGrade = mTargetLevelEbene;

                                MyLog.info("Set Level: " + mTargetLevelEbene);
                                EventBus.getDefault().post(new EventBus_Event(EventBus_Constants.Event.BROADCAST_LEVEL_SET, mTargetLevelEbene, this.aktiveProgramPos));
                            } else {
                                this.saveTargetGrade = Float.MIN_VALUE;
                            }
                        } else {
                            this.saveTargetGrade = Float.MIN_VALUE;
                        }
                    }

                    this.receiveGrad = true;
                    cmp[2] = 0x01; //DATA_RESPONSE_CODE_SUCCESS;        // alles ok

                    // Zurück an die Gegenstelle
                    if (!hometrainer.isLaufband()) {
                        // Bikes echo the simulation parameters back behind op code 0x12.
                        // updateFitnessMachineStatus returns early while
                        // bGC_Fitness_Machine_Status_Notify is null.
                        fm_Status = new byte[]{
                                (byte) 0x12,  // Fitness Machine Status OP-Code
                                data[1],      // Wind Speed
                                data[2],
                                data[3],      // Grade
                                data[4],
                                data[5],      // Coefficient of Rolling Resistance
                                data[6],      // Wind Resistance Coefficient
                        };
                        updateFitnessMachineStatus();
                    }

                    break;
                }
                case 0x07:                                                      // Start or Resume
                    MyLog.info("Start/Resume");
                    // SPORT_START is posted only when start and stop broadcasting is enabled, the
                    // trainer has a start function and the last command did not already start the
                    // workout.
                    if (hometrainer.isBroadcastStartStop() && hometrainer.hasStart() && targetPlaymode != 1) {
                        MyLog.info("Set Start/Resume");
                        EventBus.getDefault().post(new EventBus_Event(EventBus_Constants.Event.SPORT_START));
                    }

                    // Starting resets the level target to the base level and marks the state as
                    // started, whether or not an event was posted.
                    this.targetLevel = hometrainer.getBroadcastBaseLevel();
                    targetPlaymode = 1;                                         // Start
                    cmp[2] = 0x01; //DATA_RESPONSE_CODE_SUCCESS;        // alles ok
                    break;
                case 0x08:                                                      // Stop or Pause
                    // From the started state, Stop or Pause becomes a pause if the trainer
                    // supports one and a stop otherwise. From any other state it is a stop.
                    if (targetPlaymode == 1) {
                        if (hometrainer.hasPause()) {
                            targetPlaymode = 2;                                 // Pause
                            MyLog.info("Pause");
                        } else {
                            targetPlaymode = 0;                                 // Stop
                            MyLog.info("Stop");
                        }
                    } else {
                        targetPlaymode = 0;                                     // Stop
                        MyLog.info("Stop");
                    }
                    cmp[2] = 0x01; //DATA_RESPONSE_CODE_SUCCESS;        // alles ok

                    // SPORT_STOP is posted for pause and stop alike, when start and stop
                    // broadcasting is enabled and the trainer has a stop function.
                    if (hometrainer.isBroadcastStartStop() && hometrainer.hasStop()) {
                        MyLog.info("Set Stop/Pause");
                        EventBus.getDefault().post(new EventBus_Event(EventBus_Constants.Event.SPORT_STOP));
                    }

                    break;
                // Energy per hour and target steps are parsed, logged and acknowledged with
                // success, with no other effect.
                case (byte) 0x09:                                               // Set Target Energy Per Hour
                    if (data.length < 3) {
                        cmp[2] = 0x03; //DATA_RESPONSE_CODE_INVALID_PARAMETER;
                        break;
                    }
                    int value16_EpH = (data[1] & 0xFF) + ((data[2] & 0xFF) << 8);
                    MyLog.info("Set Expended Power");
                    MyLog.info("Desired Expended Power: " + value16_EpH);

                    cmp[2] = 0x01; //DATA_RESPONSE_CODE_SUCCESS;        // alles ok
                    break;
                case (byte) 0x0a:                                               // Set Target Steps
                    if (data.length < 3) {
                        cmp[2] = 0x03; //DATA_RESPONSE_CODE_INVALID_PARAMETER;
                        break;
                    }
                    int value16_sp = (data[1] & 0xFF) + ((data[2] & 0xFF) << 8);
                    MyLog.info("Set Steps");
                    MyLog.info("Desired Steps: " + value16_sp);

                    cmp[2] = 0x01; //DATA_RESPONSE_CODE_SUCCESS;        // alles ok
                    break;

                // Unknown op codes are logged, and the result stays Not Supported.
                default:
                    MyLog.info("Unbekanntes Kommando: " + ByteUtiles.byteArraytoHexString(data));
                    break;
            }
        }



        // Every write that passes the empty check posts a full snapshot of all targets and receive
        // flags, whatever the characteristic or op code. The watt target is rounded to an int.
        SportBroadcast sportBroadcast = new SportBroadcast();
        sportBroadcast.setAktiv(this.targetPlaymode);

        sportBroadcast.setReceiveGrad(this.receiveGrad);
        sportBroadcast.setGrad(this.targetGrade);

        sportBroadcast.setReceiveLevel(this.receiveLevel);
        sportBroadcast.setLevel(this.targetLevel);

        sportBroadcast.setReceiveSpeed(this.receiveSpeed);
        sportBroadcast.setSpeed(this.targetSpeed);

        sportBroadcast.setReceiveIncline(this.receiveIncline);
        sportBroadcast.setIncline(this.targetIncline);

        sportBroadcast.setReceiveWatt(this.receiveWatt);
        sportBroadcast.setWatt(Math.round(this.targetWatt));

        EventBus.getDefault().post(new EventBus_Event(EventBus_Constants.Event.MSG_BROADCAST_FTMS_RECEIVE_DATA, sportBroadcast));

        // The response echoes the received bytes with the status computed from the offset.
        if (responseNeeded) {
            MyLog.info("responseNeeded data: " + ByteUtiles.byteArraytoHexString(data));
            MyLog.info("responseNeeded result=" + mGattServer.sendResponse(device, requestId, status, /* No need to respond with an offset */ 0, data));
        }

        // For example, an accepted power command indicates {0x80, 0x05, 0x01}, and a two-byte
        // power command indicates {0x80, 0x05, 0x03}. The result goes through the queue on the
        // control point.
        if (this.sendIndicate) {
            ArrayList<byte[]> send = new ArrayList<>();
            byte[] s = cmp;
            send.add(s);

            sendAll_overOnCharacteristicChanged(bGC_Fitness_Machine_Control_Point_Notify, send);
        }
    }

    /**
     * With indicate set, only the control point is handled: it switches on sendIndicate and the
     * method returns without starting a timer. A plain notify request starts the timer matching
     * the characteristic's UUID.
     */
    public void notificationsEnabled(BluetoothGattCharacteristic characteristic, boolean indicate) {
        MyLog.info(Uuids.GATTCharacteristicLogString(null, characteristic, -1));

        if (indicate) {
            MyLog.info("indicate");

            // Bei dieser Charakteristik wird auf empfangene Daten per Indicate geantwortet.
            if (characteristic.getUuid().equals(CHARACTERISTIC_CONTROL_POINT)) {
                MyLog.info("indicate CHARACTERISTIC_CONTROL_POINT");
                this.sendIndicate = true;
            }

            return;
        }

        if (characteristic.getUuid().equals(CHARACTERISTIC_TREADMILL_DATA)) {
            MyLog.info("Treadmill Data Enable");
            aktivateTreadmillSendStatusRefresh();
        }

        if (characteristic.getUuid().equals(CHARACTERISTIC_INDOOR_BIKE_DATA)) {
            MyLog.info("Indoor Bike Data Enable");
            aktivateBikeSendStatusRefresh();
        }

        if (characteristic.getUuid().equals(CHARACTERISTIC_FITNESS_MACHINE_STATUS)) {
            MyLog.info("Fitness Machine Status Enable");
            aktivateFitnessMachineSendStatusRefresh();
        }

        if (characteristic.getUuid().equals(CHARACTERISTIC_TRAINING_STATUS)) {
            MyLog.info("Training Status Enable");
            aktivateTrainingStatusRefresh();
        }

        if (characteristic.getUuid().equals(HEART_RATE_MEASUREMENT_UUID)) {
            MyLog.info("Heartrate Enable");
            aktivateHeartrateStatusRefresh();
        }

        if (characteristic.getUuid().equals(RSC_MEASUREMENT)) {
            MyLog.info("Running Enable");
            aktivateRunningStatusRefresh();
        }
    }

    /**
     * Undoes notificationsEnabled for the UUID given. The control point clears sendIndicate, and
     * the data and status characteristics stop their timers.
     */
    public void notificationsDisabled(BluetoothGattCharacteristic characteristic) {
        MyLog.info(Uuids.GATTCharacteristicLogString(null, characteristic, -1));

        if (characteristic.getUuid().equals(CHARACTERISTIC_CONTROL_POINT)) {
            MyLog.info("Disabled indicate CHARACTERISTIC_CONTROL_POINT");
            this.sendIndicate = false;
        }

        if (characteristic.getUuid().equals(CHARACTERISTIC_TREADMILL_DATA)) {
            MyLog.info("Treadmill Data Disabled");
            deaktivateTreadmillSendStatusRefresh();
        }

        if (characteristic.getUuid().equals(CHARACTERISTIC_INDOOR_BIKE_DATA)) {
            MyLog.info("Indoor Bike Data Disabled");
            deaktivateBikeSendStatusRefresh();
        }

        if (characteristic.getUuid().equals(CHARACTERISTIC_FITNESS_MACHINE_STATUS)) {
            MyLog.info("Fitness Machine Status Disabled");
            deaktivateFitnessMachineSendStatusRefresh();
        }

        if (characteristic.getUuid().equals(CHARACTERISTIC_TRAINING_STATUS)) {
            MyLog.info("Training Status Disabled");
            deaktivateTrainingStatusRefresh();
        }

        if (characteristic.getUuid().equals(HEART_RATE_MEASUREMENT_UUID)) {
            MyLog.info("Heartrate Disabled");
            deaktivateHeartrateStatusRefresh();
        }

        if (characteristic.getUuid().equals(RSC_MEASUREMENT)) {
            MyLog.info("Running Disabled");
            deaktivateRunningStatusRefresh();
        }
    }

    /**
     * Starts the self-reposting treadmill loop, but only for a treadmill. The remove flag is
     * cleared first, so that the new run is not skipped.
     */
    private void aktivateTreadmillSendStatusRefresh() {
        MyLog.info("");
        removeTreadmill_Handler = false;

        if (hometrainer.isLaufband()) {
            hometrainer.setBroadcastSendData(true);
            mUpdateTreadmill_Handler.postDelayed(mUpdateTreadmill_Runnable, updateTreadmillTime);
        }
    }

    /**
     * Sets the flag and also removes the queued runnable. The flag covers a run that has already
     * been taken off the queue.
     */
    private void deaktivateTreadmillSendStatusRefresh() {
        MyLog.info("");
        removeTreadmill_Handler = true;
        mUpdateTreadmill_Handler.removeCallbacks(mUpdateTreadmill_Runnable);
    }

    /**
     * The bike timer starts only for trainers that are not treadmills, and it also marks the
     * trainer as sending data.
     */
    private void aktivateBikeSendStatusRefresh() {
        MyLog.info("");
        removeBike_Handler = false;

        if (!hometrainer.isLaufband()) {
            hometrainer.setBroadcastSendData(true);
            mUpdateBike_Handler.postDelayed(mUpdateBike_Runnable, updateBikeTime);
        }
    }

    private void deaktivateBikeSendStatusRefresh() {
        MyLog.info("");
        removeBike_Handler = true;
        mUpdateBike_Handler.removeCallbacks(mUpdateBike_Runnable);
    }

    /**
     * The status, training, heart rate and running timers start without any check of the trainer
     * type; each first run comes after one period.
     */
    private void aktivateFitnessMachineSendStatusRefresh() {
        MyLog.info("");
        removeFitnessMachineStatus_Handler = false;

        mUpdateFitnessMachineStatus_Handler.postDelayed(mUpdateFitnessMachineStatus_Runnable, updateFitnessMachineStatusTime);
    }

    private void deaktivateFitnessMachineSendStatusRefresh() {
        MyLog.info("");
        removeFitnessMachineStatus_Handler = true;
        mUpdateFitnessMachineStatus_Handler.removeCallbacks(mUpdateFitnessMachineStatus_Runnable);
    }

    private void aktivateTrainingStatusRefresh() {
        MyLog.info("");
        removeTrainingStatus_Handler = false;

        mUpdateTrainingStatus_Handler.postDelayed(mUpdateTrainingStatus_Runnable, updateTrainingStatusTime);
    }

    private void deaktivateTrainingStatusRefresh() {
        MyLog.info("");
        removeTrainingStatus_Handler = true;
        mUpdateTrainingStatus_Handler.removeCallbacks(mUpdateTrainingStatus_Runnable);
    }

    private void aktivateHeartrateStatusRefresh() {
        MyLog.info("");
        remove_HeartRate_Handler = false;

        mUpdate_HeartRate_Handler.postDelayed(mUpdate_HeartRate_Runnable, update_HeartRate_Time);
    }

    private void deaktivateHeartrateStatusRefresh() {
        MyLog.info("");
        remove_HeartRate_Handler = true;
        mUpdate_HeartRate_Handler.removeCallbacks(mUpdate_HeartRate_Runnable);
    }

    private void aktivateRunningStatusRefresh() {
        MyLog.info("");
        removeRunning_Handler = false;

        mUpdateRunning_Handler.postDelayed(mUpdateRunning_Runnable, updateRunning_Time);
    }

    private void deaktivateRunningStatusRefresh() {
        MyLog.info("");
        removeRunning_Handler = true;
        mUpdateRunning_Handler.removeCallbacks(mUpdateRunning_Runnable);
    }

    /**
     * Used on the last disconnect and in stopServer. It clears the trainer's send flag and stops
     * all six timers.
     */
    private void deaktvateAll_StatusAndData_Refresh() {
        MyLog.info("");

        hometrainer.setBroadcastSendData(false);

        deaktivateTreadmillSendStatusRefresh();
        deaktivateBikeSendStatusRefresh();
        deaktivateFitnessMachineSendStatusRefresh();
        deaktivateTrainingStatusRefresh();
        deaktivateHeartrateStatusRefresh();
        deaktivateRunningStatusRefresh();
    }

    /**
     * Marks the broadcast inactive and posts the error, followed by SPORT_STOP.
     */
    private void callback_onError(Broadcast_Error error) {
        MyLog.info("" + error.toString());

        hometrainer.setBroadcastAktiv(false);

        EventBus.getDefault().post(new EventBus_Event(EventBus_Constants.Event.RESULT_SERVICE_BROADCAST_ERROR, error));
        EventBus.getDefault().post(new EventBus_Event(EventBus_Constants.Event.SPORT_STOP));          // Ist mehr ein doppelt hält besser
    }

    /**
     * Any state other than CONNECTED posts pause and then stop. In every case the current device
     * set goes to the trainer and a device event is posted.
     */
    private void updateConnectedDevicesStatus(StateDevice state) {
        MyLog.info("StateDevice: " + state);

        if (state != StateDevice.CONNECTED) {
            EventBus.getDefault().post(new EventBus_Event(EventBus_Constants.Event.SPORT_PAUSE));
            EventBus.getDefault().post(new EventBus_Event(EventBus_Constants.Event.SPORT_STOP));
        }

        this.hometrainer.setBroadcastDevice(mBluetoothDevices);
        EventBus.getDefault().post(new EventBus_Event(EventBus_Constants.Event.RESULT_SERVICE_BROADCAST_FTMS_DEVICE_CONECTED));
    }


    /**
     * Timer body: returns when deactivated, otherwise sends one packet and reposts itself. The
     * five runnables below follow the same pattern with their own data and period.
     */
    private class UpdateTreadmill implements Runnable {
        @Override
        public void run() {
            if (removeTreadmill_Handler) {
                MyLog.warn("Wird aber nicht mehr ausgeführt");
                return;
            }

            updateTreadmillData();
            mUpdateTreadmill_Handler.postDelayed(mUpdateTreadmill_Runnable, updateTreadmillTime);
        }
    }

    private class UpdateBike implements Runnable {
        @Override
        public void run() {
            if (removeBike_Handler) {
                MyLog.warn("Wird aber nicht mehr ausgeführt");
                return;
            }

            updateBikeData();
            mUpdateBike_Handler.postDelayed(mUpdateBike_Runnable, updateBikeTime);
        }
    }

    //Wird gebraucht für CHARACTERISTIC_TRAINING_STATUS
    private class UpdateTrainingStatus implements Runnable {
        @Override
        public void run() {
            if (removeTrainingStatus_Handler) {
                MyLog.warn("Wird aber nicht mehr ausgeführt");
                return;
            }


            updateTrainigStatusData();
            mUpdateTrainingStatus_Handler.postDelayed(mUpdateTrainingStatus_Runnable, updateTrainingStatusTime);
        }
    }

    private class UpdateFitnessMachineStatus implements Runnable {
        @Override
        public void run() {
            if (removeFitnessMachineStatus_Handler) {
                MyLog.warn("Wird aber nicht mehr ausgeführt");
                return;
            }


            updateFitnessMachineStatus();
            mUpdateFitnessMachineStatus_Handler.postDelayed(mUpdateFitnessMachineStatus_Runnable, updateFitnessMachineStatusTime);
        }
    }

    private class Update_HeartRate implements Runnable {
        @Override
        public void run() {
            if (remove_HeartRate_Handler) {
                MyLog.warn("Wird aber nicht mehr ausgeführt");
                return;
            }


            update_HeartRate_Data();
            mUpdate_HeartRate_Handler.postDelayed(mUpdate_HeartRate_Runnable, update_HeartRate_Time);
        }
    }

    private class UpdateRunning implements Runnable {
        @Override
        public void run() {
            if (removeRunning_Handler) {
                MyLog.warn("Wird aber nicht mehr ausgeführt");
                return;
            }

            updateRunningData();
            mUpdateRunning_Handler.postDelayed(mUpdateRunning_Runnable, updateRunning_Time);
        }
    }


    /**
     * Builds one treadmill data packet from the current fields and queues it. Speed is scaled by
     * 100, incline by 10, ramp angle in 0.1 degree and energy by 10. Average speed and distance
     * are sent as 0.
     */
    void updateTreadmillData() {
        // set the flags from the defaults
        treadmillData.setFlagsFromFitnessMachineFeature(treadmillData.getFitnessMachineFeaturesArray(hometrainer));

        // instantaneous speed
        treadmillData.setInstantaneousSpeed((int) (speed * 100));

        // incline in 0.1%
        treadmillData.setInclination((int) (targetIncline * 10));            // incline in 0.1%

        // ramp angle in 0.1 degree
        double rampAngle = Math.atan(targetIncline / 100.0) * 180.0 / 3.14159;
        // The ramp angle is atan(incline / 100) in degrees. For example, an incline of 5 gives
        // atan(0.05) = 0.04996 rad, about 2.862°, which is sent as 28.
        treadmillData.setRampAngleSetting((int) (rampAngle * 10));

        treadmillData.setAverageSpeed(0);

        // total distance in meter
        treadmillData.setTotalDistance(0);

        // The heart rate is passed through ByteUtiles.intToByte before it is set.
        treadmillData.setHeartRate(ByteUtiles.intToByte(this.hrc));

        // For example, 12.34 calories become 123 after scaling by 10 and truncating.
        treadmillData.setTotalEnergy((int) (calories * 10));

        // A null list from the builder means nothing is sent this tick.
        ArrayList<byte[]> sendData = treadmillData.getBytesList();
        if (sendData == null) {
            return;
        }

        // send the data
        if (!sendAll_overOnCharacteristicChanged(bGC_Treadmill_Data_Notify, sendData)) {
            MyLog.error("Fehler");
        }
    }

    /**
     * Builds one indoor bike data packet from the current fields and queues it. Speed is scaled by
     * 100, cadence doubled and level scaled by 10; power is sent unchanged. Averages, distance and
     * energy are sent as 0.
     */
    void updateBikeData() {
        MyLog.info("");

        bikeData.setFlagsFromFitnessMachineFeature(bikeData.getFitnessMachineFeaturesArray(hometrainer));

        // instantaneous speed
        bikeData.setInstantaneousSpeed((int) (speed * 100));

        bikeData.setAverageSpeed(0);

        // Cadence is doubled, so 80 rpm is sent as 160.
        bikeData.setInstantaneousCadence(this.rpm * 2);

        bikeData.setAverageCadence(0);

        // The level is rounded rather than truncated, so 2.26 becomes 23 and 5.5 becomes 55.
        bikeData.setResistanceLevel((int) Math.round(this.level * 10));

        bikeData.setInstantaneousPower(this.watt);

        // total distance in meter
        bikeData.setTotalDistance(0);

        bikeData.setHeartRate(ByteUtiles.intToByte(this.hrc));

        bikeData.setTotalEnergy(0);

        ArrayList<byte[]> sendData = bikeData.getBytesList();
        if (sendData == null) {
            return;
        }

        // send the data
        if (!sendAll_overOnCharacteristicChanged(bGC_Bike_Data_Notify, sendData)) {
            MyLog.error("Fehler");
        }
    }

    /**
     * The flags byte is 0. Status byte 0x01 goes out while the live playmode is 0, and 0x0d in any
     * other playmode.
     */
    private void updateTrainigStatusData() {
        MyLog.info("");

        ArrayList<byte[]> sendData = new ArrayList<>();

        trainingStatusArray[0] = (byte) 0x00;
        if (this.playmode == 0) {                                               // Stop
            trainingStatusArray[1] = (byte) 0x01;
        } else {
            trainingStatusArray[1] = (byte) 0x0d;
        }

        sendData.add(trainingStatusArray);


        // send the data
        if (!sendAll_overOnCharacteristicChanged(bGC_Training_Status_Notify, sendData)) {
            MyLog.error("Fehler");
        }
    }

    /**
     * Sends fm_Status as it is: seven zero bytes until a simulation command replaces it. The null
     * check makes this a no-op while no status characteristic exists.
     */
    private void updateFitnessMachineStatus() {
        MyLog.info("");

        if (bGC_Fitness_Machine_Status_Notify == null) {
            MyLog.info("Not Used");
            return;
        }
        ArrayList<byte[]> sendData = new ArrayList<>();

        sendData.add(fm_Status);

        // send the data
        if (!sendAll_overOnCharacteristicChanged(bGC_Fitness_Machine_Status_Notify, sendData)) {
            MyLog.error("Fehler");
        }
    }

    /**
     * Sends a zero flags byte, the heart rate as one byte, then two zero bytes. A zero flags byte
     * selects the one-byte heart rate format of the Heart Rate Measurement, and the byte cast
     * wraps values above 255.
     */
    private void update_HeartRate_Data() {
        MyLog.info("");

        ArrayList<byte[]> sendData = new ArrayList<>();

        sendData.add(new byte[]{0, (byte) hrc, 0, 0});

        // send the data
        if (!sendAll_overOnCharacteristicChanged(mHeartRate, sendData)) {
            MyLog.error("Fehler");
        }
    }

    void updateRunningData() {
        int speed = 0;

        // No connected central means nothing is built or queued on this tick.
        if (mBluetoothDevices.isEmpty()) {
            MyLog.info("No subscribers registered");
            return;
        }

        if (this.speed != 0.0) {
            // Dividing by 3.6 turns km/h into m/s, and multiplying by 256 gives the 1/256 m/s unit
            // of the running speed measurement. For example, 10 km/h gives 2.7778 × 256 = 711.1,
            // which rounds to 711.
            speed = Math.round((float)this.speed / 3.6f  * 256f);
        }
        // The packet is marked as running, with cadence, stride length and distance all 0.
        byte[] measurement = getMeasurement(true, speed, 0, 0, 0);

        ArrayList<byte[]> sendData = new ArrayList<>();
        sendData.add(measurement);


        // send the data
        if (!sendAll_overOnCharacteristicChanged(rscMeasurement, sendData)) {
            MyLog.error("Fehler");
        }
    }

    /**
     * Two bytes: currentFeature, then 0. While currentFeature is 0x00 this returns {0, 0}.
     */
    public static byte[] getFeature() {
        byte[] feature = new byte[2];

        feature[0] = currentFeature;

        return feature;
    }

    public static byte[] getSensorLocation() {
        byte[] sensorLocation = new byte[]{0x00};

        // The stored location is returned only when all four bits of the 0x0f mask are set;
        // otherwise the location stays 0.
        if ((currentFeature & RSC_FEATURE_MULTIPLE_SENSOR_LOCATION) == RSC_FEATURE_MULTIPLE_SENSOR_LOCATION) {
            sensorLocation[0] = currentSensorLocation;
        }

        return sensorLocation;
    }

    /*
     * Flags:
     *   Bit 0: Stride Length vorhanden
     *   Bit 1: Total Distance vorhanden
     *   Bit 2: Laufen (1) / Gehen (0)
     */
    public static byte[] getMeasurement(boolean inRunning, int instantaneousSpeed,
                                        int instantaneousCadence, int instantaneousStrideLength,
                                        long totalDistance) {
        // Bytes collect in a list because the packet length depends on which optional fields
        // currentFeature enables: four bytes with neither option, up to ten bytes with both.
        List<Byte> measurements = new ArrayList<>();

        // Keeps only the stride length and total distance bits of currentFeature, then adds the
        // running bit. Java's & binds tighter than |, so the running bit is not masked away.
        measurements.add((byte) (currentFeature & (RSC_FEATURE_INSTANTANEOUS_STRIDE_LENGTH_PRESENT | RSC_FEATURE_TOTAL_DISTANCE_PRESENT) | (inRunning ? RSC_FEATURE_WALKING_OR_RUNNING_STATUS : 0x00)));
        // Speed is two bytes, low byte first. For example, 711 (0x02C7) while running with
        // currentFeature 0 gives {0x04, 0xC7, 0x02, 0x00}.
        measurements.add((byte) instantaneousSpeed);
        measurements.add((byte) (instantaneousSpeed >> 8));
        // Cadence takes a single byte, so the cast keeps only its low eight bits.
        measurements.add((byte) instantaneousCadence);

        if ((currentFeature & RSC_FEATURE_INSTANTANEOUS_STRIDE_LENGTH_PRESENT) == RSC_FEATURE_INSTANTANEOUS_STRIDE_LENGTH_PRESENT) {
            measurements.add((byte) instantaneousStrideLength);
            measurements.add((byte) (instantaneousStrideLength >> 8));
        }
        // When enabled, total distance takes four bytes, low byte first.
        if ((currentFeature & RSC_FEATURE_TOTAL_DISTANCE_PRESENT) == RSC_FEATURE_TOTAL_DISTANCE_PRESENT) {
            measurements.add((byte) totalDistance);
            measurements.add((byte) (totalDistance >> 8));
            measurements.add((byte) (totalDistance >> 16));
            measurements.add((byte) (totalDistance >> 24));
        }

        byte[] returnArray = new byte[measurements.size()];
        for (int i = 0; i < measurements.size(); i++) {
            returnArray[i] = measurements.get(i);
        }
        MyLog.info("RSC Measurement: 0x" + ByteUtiles.byteArraytoHexString(returnArray));
        return returnArray;
    }


    /**
     * One queued chunk together with the characteristic it must be notified on. _send sets the
     * bytes as the characteristic value just before notifying.
     */
    static class SendData {
        BluetoothGattCharacteristic bluetoothGattCharacteristic;
        byte[] bytes;
    }

    /**
     * Splits each array into chunks of at most 20 bytes and collects them in a local queue. It
     * then appends them to sendQueue in one step and starts _send if no notification is
     * outstanding. For example, 45 bytes become 20, 20 and 5; 40 bytes become 20 and 20; an empty
     * array becomes one empty chunk. It returns the result of _send, or true when the chunks wait
     * behind a write in flight.
     */
    private synchronized boolean sendAll_overOnCharacteristicChanged(BluetoothGattCharacteristic characteristic, ArrayList<byte[]> sendListe) {
        if (sendListe == null) {
            return false;
        }

        Queue<SendData> _sendListe = new ConcurrentLinkedQueue<>();
        int pos = 0;
        for (byte[] sendData : sendListe) {
            MyLog.info("Daten zu Versenden: (" + sendData.length + ") " + ByteUtiles.byteArraytoHexString_with_Space(sendData) + " GC: " + Uuids.GATTCharacteristic.getCharacteristicForUUID(characteristic.getUuid()).getName());

            // Pakete werden in Stücke zu je 20 Bytes aufgeteilt.
            while (sendData.length > 20) {

                int from = 0;
                int to = 20;

                if (to > sendData.length) {
                    to = sendData.length;
                }

                // from stays 0 because sendData is shortened to its remaining bytes after each
                // chunk; the remainder after the loop is the last chunk.
                byte[] tmpSend = Arrays.copyOfRange(sendData, from, to);
                MyLog.info("TeilSenden " + Uuids.GATTCharacteristic.getCharacteristicForUUID(characteristic.getUuid()).getName() + " :" + pos + ": (" + tmpSend.length + ") " + ByteUtiles.byteArraytoHexString(tmpSend));

                SendData _sendData = new SendData();
                _sendData.bluetoothGattCharacteristic = characteristic;
                _sendData.bytes = tmpSend;
                _sendListe.add(_sendData);

                sendData = Arrays.copyOfRange(sendData, to, sendData.length);
                pos++;
            }
            MyLog.info("RestSenden " + Uuids.GATTCharacteristic.getCharacteristicForUUID(characteristic.getUuid()).getName() + " :" + pos + ": (" + sendData.length + ") " + ByteUtiles.byteArraytoHexString(sendData) + " GC: " + Uuids.GATTCharacteristic.getCharacteristicForUUID(characteristic.getUuid()).getName());
            SendData _sendData = new SendData();
            _sendData.bluetoothGattCharacteristic = characteristic;
            _sendData.bytes = sendData;
            _sendListe.add(_sendData);
        }


        // The lock held by this synchronized method also blocks onNotificationSent, so the chunks
        // of one call are queued together.
        sendQueue.addAll(_sendListe);

        if (!isWriting) {
            return _send();
        } else {
            return true;
        }
    }

    /**
     * Same chunking and start logic as sendAll_overOnCharacteristicChanged for one array, adding
     * each chunk straight to sendQueue.
     */
    private synchronized boolean send(BluetoothGattCharacteristic characteristic, byte[] sendData) {
        if (sendData == null) {
            return false;
        }

        MyLog.info("Daten zu Versenden: (" + sendData.length + ") " + ByteUtiles.byteArraytoHexString_with_Space(sendData) + " GC: " + characteristic.getUuid().toString());
        int pos = 0;
        // Pakete werden in Stücke zu je 20 Bytes aufgeteilt.
        while (sendData.length > 20) {
            int from = 0;
            int to = 20;

            if (to > sendData.length) {
                to = sendData.length;
            }


            byte[] tmpSend = Arrays.copyOfRange(sendData, from, to);
            MyLog.info("TeilSenden" + pos + ": (" + tmpSend.length + ") " + ByteUtiles.byteArraytoHexString(tmpSend));

            SendData _sendData = new SendData();
            _sendData.bluetoothGattCharacteristic = characteristic;
            _sendData.bytes = tmpSend;
            sendQueue.add(_sendData);

            sendData = Arrays.copyOfRange(sendData, to, sendData.length);
            pos++;
        }

        MyLog.info("RestSenden" + pos + ": (" + sendData.length + ") " + ByteUtiles.byteArraytoHexString(sendData));
        SendData _sendData = new SendData();
        _sendData.bluetoothGattCharacteristic = characteristic;
        _sendData.bytes = sendData;
        sendQueue.add(_sendData);


        if (!isWriting) {
            return _send();
        } else {
            return true;
        }
    }

    /**
     * Sends one chunk per call. Further chunks leave when onNotificationSent calls again or when a
     * later enqueue finds isWriting false.
     */
    private boolean _send() {
        // It returns false when the queue is empty, the poll returns null or the permission is
        // missing, and true otherwise, even if no device accepted the chunk.
        if (sendQueue.isEmpty()) {
            return false;
        }

        SendData sendData = sendQueue.poll();
        if (sendData == null) {
            MyLog.error("sendData == null");
            return false;
        }

        // The value is set on the characteristic first, because notifyCharacteristicChanged sends
        // the value stored there.
        sendData.bluetoothGattCharacteristic.setValue(sendData.bytes);

        // Indicate is used when the characteristic has the indicate property, as the control point
        // does. The data characteristics are notify-only.
        boolean indicate = (sendData.bluetoothGattCharacteristic.getProperties() & PROPERTY_INDICATE)
                == PROPERTY_INDICATE;

        if (Utils.checkAndroid12BluetoothAdvertisePermission(getApplicationContext())) {
            MyLog.error("No Bluetooth permission");
            callback_onError(Broadcast_Error.Bluetooth_No_Permission);
            return false;
        }

        // With no connected device the chunk has already been taken off the queue and is not sent,
        // and isWriting keeps its current value.
        if (!mBluetoothDevices.isEmpty()) {
            boolean sent = false;
            for (BluetoothDevice device : mBluetoothDevices) {
                sent |= mGattServer.notifyCharacteristicChanged(device, sendData.bluetoothGattCharacteristic, indicate);
            }
            // isWriting becomes true if at least one notify call succeeded. If none did, the next
            // enqueue can trigger _send again right away.
            isWriting = sent;
        }

        return true;
    }


}
