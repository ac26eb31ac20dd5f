/*
 * Bridges a Chileaf wearable sensor, looked up as the CL_837 sensor of the active hometrainer, to
 * the app's EventBus. Commands arrive as EventBus events and drive connect, scan and disconnect
 * calls on a WearManager. The manager calls back here with connection changes, heart rate, RR
 * intervals, SpO2, temperature, battery and device info, which are turned into SensorData messages
 * and sensor flags. Two daemon timers run alongside: a 20 s connect timeout that closes the link
 * and starts a new scan-then-connect cycle, and a 10 s watchdog that posts a zero RR interval when
 * beats stop arriving. The shared flag withExitService stops new connects and timers once the
 * service is being destroyed.
 */
package com.nordabex.myhomefit.Service.SensorBT;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.SystemClock;

import com.android.chileaf.WearManager;
import com.android.chileaf.bluetooth.scanner.ScanResult;
import com.android.chileaf.fitness.callback.BloodOxygenCallback;
import com.android.chileaf.fitness.callback.TemperatureCallback;
import com.android.chileaf.fitness.callback.WearManagerCallbacks;
import com.android.chileaf.fitness.common.FilterScanCallback;
import com.android.chileaf.fitness.common.heart.HeartRateMeasurementCallback;
import com.nordabex.myhomefit.EventBus.EventBus_Constants;
import com.nordabex.myhomefit.EventBus.EventBus_Event;
import com.nordabex.myhomefit.Fields.AktivSettings;
import com.nordabex.myhomefit.Fields.EquipmentType;
import com.nordabex.myhomefit.Fields.Hometrainer;
import com.nordabex.myhomefit.Fields.Sensor;
import com.nordabex.myhomefit.Fields.SensorData;
import com.nordabex.myhomefit.Fields.SensorType;
import com.nordabex.myhomefit.Fields.StateDevice;
import com.nordabex.myhomefit.Fields.User;
import com.nordabex.myhomefit.MyHomeFIT;
import com.nordabex.myhomefit.Service.Helper.Connector_Error;
import com.nordabex.myhomefit.Utility.MyLog;
import com.nordabex.myhomefit.Utility.Utils;

import java.util.List;
import java.util.TimeZone;
import java.util.Timer;
import java.util.TimerTask;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;

/**
 * Runs as a bound Android service and is also the WearManager's callback target for connection,
 * heart rate, blood oxygen and temperature events.
 */
public class Chileaf_BTleService extends Service
        implements WearManagerCallbacks, HeartRateMeasurementCallback, BloodOxygenCallback, TemperatureCallback {

    /**
     * Set by every command_BT_disconnect call; true only from onDestroy, and while true
     * command_BT_connect and both timer starters do nothing.
     */
    private boolean withExitService;

    private BluetoothManager mBluetoothManager;
    private BluetoothAdapter mBluetoothAdapter;
    /**
     * Address of the currently linked device, or null; command_BT_connect compares against it to
     * skip reconnecting to the same sensor, and disconnect, close and error paths clear it.
     */
    private String bluetooth_Connected_DeviceAddress;

    private WearManager mManager;
    /**
     * True from startScan until stopScan runs, so the 4 s delayed stop only acts on a scan that is
     * still running.
     */
    private boolean mIsScanning;
    /**
     * Last state passed to onConnectionStateChange, rebroadcast on ALL_DEVICES_GET_CONNECT_STATUS;
     * null until the first change.
     */
    private StateDevice stateDevice;
    /**
     * Time of the previous SpO2 sample in epoch ms; 0 means no sample yet.
     */
    private long lastTimeStamp_BloodOxygen;
    /**
     * Time of the previous RR batch or watchdog zero; RR values that would place a beat at or
     * before it are dropped.
     */
    private long lastTimeStamp;
    /**
     * Whether the device's blood oxygen mode is believed on; compared against the sensor's
     * isRecordSpO2 setting on each heart rate packet.
     */
    private boolean bloodOxygenIst;

    /**
     * Passed as the name filter to setFilterNames before each scan; it is null.
     */
    private static final String[] FILTER_NAMES = null;
    private long lastTimeStamp_Temperature;

    /**
     * Milliseconds from a connect attempt until executeTimeOut fires unless onConnected resets it.
     */
    final long timeOut = 20000;
    private Timer mTimeout;

    /**
     * Milliseconds without RR data before executeTimeOut_RR_Interval posts a zero interval.
     */
    final long timeOut_RR_Interval = 10000;
    private Timer mTimeout_RR_Interval;

    /**
     * Handed out by onBind so a bound client gets this service instance and can call its public
     * methods.
     */
    public class Chileaf_BTleServiceBinder extends Binder {
        public Chileaf_BTleService getService() {
            // Return Service instance so client can call public methods
            return Chileaf_BTleService.this;
        }
    }

    public Chileaf_BTleService() {
    }

    public String getBluetooth_Connected_DeviceAddress() {
        return bluetooth_Connected_DeviceAddress;
    }


    //Life cycle Service
    @Override
    public void onCreate() {
        // EventBus registration comes before the adapter check, so the service receives events
        // even when adapter setup fails; in that case mManager stays null and the started event is
        // not posted.
        MyLog.info("");
        EventBus.getDefault().register(this);
        if (!init_BT_Adapter()) {
            MyLog.error("No Init BT Adapter");
            return;
        }
        // WearManager is obtained through getInstance, and the null check keeps an existing
        // reference.
        if (mManager == null) {
            mManager = WearManager.getInstance(this);
        }
        //enable debug log
        MyLog.info("Debugging on");
        mManager.setDebug(true);
        //register callback for scan,connect,disconnect,notify,configuration
        mManager.setManagerCallbacks(this);
        //this semd a result, if Manager is started
        EventBus.getDefault().post(new EventBus_Event(EventBus_Constants.Event.SERVICE_BTLE_CHILEAF_STARTED));
    }

    @Override
    public IBinder onBind(Intent intent) {
        // A fresh binder on each bind; each one returns this same service instance.
        return new Chileaf_BTleServiceBinder();
    }

    @Override
    public void onDestroy() {
        MyLog.info("");
        EventBus.getDefault().unregister(this);
        // Passing true sets withExitService, which blocks the timers and connect attempts that
        // disconnect and error callbacks could otherwise start.
        command_BT_disconnect(true);
        MyLog.info("Finished");
        // Blocks the calling thread for one second after the disconnect request, before
        // super.onDestroy runs.
        SystemClock.sleep(1000);
        super.onDestroy();
    }


    //BT Init
    private boolean init_BT_Adapter() {
        // Get a reference to BluetoothAdapter through bluetoothManager.
        if (mBluetoothManager == null) {
            // Resolves the BluetoothManager once and caches it; either lookup failing reports an
            // error through onError, which leads to command_BT_disconnect(false), and returns
            // false so onCreate stops early.
            mBluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
            if (mBluetoothManager == null) {
                MyLog.error("Unable to initialize BluetoothManager.");
                onError(Connector_Error.BluetoothManager_Not_Initialize, 0);
                return false;
            }
        }
        // The adapter is read again on every call even when the manager was cached.
        mBluetoothAdapter = mBluetoothManager.getAdapter();
        if (mBluetoothAdapter == null) {
            MyLog.error("Unable to obtain a BluetoothAdapter.");
            onError(Connector_Error.BluetoothManager_Not_Optain, 0);
            return false;
        }
        return true;
    }


    /**
     * Connects to the CL_837 sensor of the active hometrainer. With withScan true it only scans
     * for 4 s; stopScan then posts BTLE_CHILEAF_CONNECT with false, which onEvent routes back here
     * to make the direct connect with a 20 s timeout.
     */
    private void command_BT_connect(boolean withScan) {
        MyLog.info("withScan: " + withScan);
        // Set during onDestroy, so no connect runs while the service is shutting down.
        if (withExitService) {
            MyLog.warn("Exit active");
            return;
        }
        final Hometrainer hometrainer = AktivSettings.getInstance().getAktivHometrainer();
        if (hometrainer == null) {
            MyLog.error("hometrainer == null");
            return;
        }
        final Sensor chileaf_sensor = hometrainer.findSensorFor(EquipmentType.CL_837);
        if (chileaf_sensor == null ||
                chileaf_sensor.getBluetoothInfo() == null ||
                chileaf_sensor.getBluetoothInfo().getDeviceAddress() == null) {
            MyLog.info("Kein Sensor zum verbinden");
            return;
        }
        String st = chileaf_sensor.getBluetoothInfo().getDeviceName();
        MyLog.info("Device to connect: " + ((st == null) ? "null" : st) + " " + chileaf_sensor.getBluetoothInfo().getDeviceAddress() + " withScan: " + withScan);

        // Address match ignores case, so an already linked sensor is not reconnected even if
        // stored in a different case.
        if ((bluetooth_Connected_DeviceAddress != null) && (bluetooth_Connected_DeviceAddress.equalsIgnoreCase(chileaf_sensor.getBluetoothInfo().getDeviceAddress()))) {
            MyLog.info("Device is actual connected -> do Nothing");
            return;
        }
        MyLog.info("New Device to connect: " + chileaf_sensor.getBluetoothInfo().getDeviceNameNotNull() + " Address: " + chileaf_sensor.getBluetoothInfo().getDeviceAddressNotNull());

        // Previously connected device.  Try to reconnect.
        final BluetoothDevice mDevice = mBluetoothAdapter.getRemoteDevice(chileaf_sensor.getBluetoothInfo().getDeviceAddress());
        // getRemoteDevice is called before either branch, so a sensor whose address yields no
        // device reports BluetoothInfo_DeviceAddress_Not_Found and neither scans nor connects.
        if (mDevice == null) {
            MyLog.warn("Device not found.  Unable to connect.");
            onError(Connector_Error.BluetoothInfo_DeviceAddress_Not_Found, 0);
            return;
        }

        // Scan branch: state goes to SEARCHING and a Handler on the current thread's looper stops
        // the scan after 4000 ms; onEvent runs on the main thread, which has a looper.
        if (withScan) {
            MyLog.debug("Starting serching");
            // Scan results only reach mScanCallback, which logs them; the device to connect to is
            // always the stored address, not a scan result.
            mManager.setFilterNames(FILTER_NAMES);
            mManager.startScan(mScanCallback);
            onConnectionStateChange(StateDevice.SEARCHING);
            mIsScanning = true;
            // If stopScan already ran, mIsScanning is false and this delayed task does nothing, so
            // the follow-up connect event is posted at most once per scan.
            new Handler().postDelayed(() -> {
                // looking for Device
                if (mIsScanning) {
                    MyLog.info("Stopping");
                    stopScan();
                }
            }, 4000);
        } else {
            MyLog.debug("Trying to create a new connection.");
            // Exceptions from connect are logged and the timeout is still started, so a failed
            // call is retried when the 20 s timer fires.
            try {
                mManager.connect(mDevice, false);
            } catch (Exception e) {
                MyLog.error(e.getMessage());
            }
            // The timeout is cancelled in onConnected; if no connection arrives within timeOut,
            // executeTimeOut reports BluetoothConnection_Timeout.
            startTimeOut();
            onConnectionStateChange(StateDevice.CONNECTING);
        }
    }

    /**
     * Ends a running scan and asks for a direct connect by posting BTLE_CHILEAF_CONNECT with
     * false; a call when no scan is running has no effect.
     */
    private void stopScan() {
        if (mIsScanning) {
            MyLog.info("Stop scan");
            mManager.stopScan();
            mIsScanning = false;
            EventBus.getDefault().post(new EventBus_Event(EventBus_Constants.Event.BTLE_CHILEAF_CONNECT, false));
        }
    }


    /**
     * Only logs each batch of scan results; nothing from them is stored or used for connecting.
     */
    private final FilterScanCallback mScanCallback = results -> {
        for (ScanResult result : results) {
            MyLog.info("scanResult: " + result.toString());
        }
    };


    // Kommandos für BTle konstruieren
    private void command_BT_disconnect(boolean withExitService) {
        // Turns off blood oxygen mode, cancels both timers, unregisters the temperature and SpO2
        // callbacks and asks the manager to disconnect; the address and state are cleared later in
        // onDisconnected once the manager reports the link down.
        MyLog.info("withExitService: " + withExitService);
        // Stored before anything else so timers that could be started during the teardown see the
        // exit flag.
        this.withExitService = withExitService;
        if (mManager != null) {
            //deactivate BloodOxydation
            MyLog.info("Deaktivate BloodOxygen");
            // Switching SpO2 off here and clearing bloodOxygenIst means the next heart rate packet
            // after a reconnect re-sends the sensor's SpO2 setting.
            mManager.setBloodOxygen(0);
            bloodOxygenIst = false;
        }
        // Both timers are stopped, so neither a connect timeout nor a zero RR interval is raised
        // after a manual disconnect.
        resetTimeOut();
        resetTimeOut_RR_Interval();

        if (mManager != null) {
            // Callbacks are removed before disConnect, so late temperature or SpO2 packets are not
            // delivered here.
            mManager.addTemperatureCallback(null);
            mManager.addBloodOxygenCallback(null);
            MyLog.info("disConnect");
            mManager.disConnect();
        } else {
            MyLog.warn("disConnect -> mManager == null");
        }
    }

    /**
     * Closes the manager and marks the sensor NONE; used on timeouts, send errors and disconnects.
     */
    private void command_BT_close() {
        MyLog.info("");
        // When the permission helper returns true, this reports Bluetooth_No_Permission, which
        // runs command_BT_disconnect(false), and returns without closing or clearing the address.
        if (Utils.checkAndroid12BluetoothPermission(this)) {
            MyLog.error("No Bluetooth permission");
            onError(Connector_Error.Bluetooth_No_Permission, 0);
            return;
        }
        if (mManager != null) {
            try {
                mManager.close();
                MyLog.warn("mManager closed");
            } catch (Exception e) {
                MyLog.error(e.getMessage());
            }
        } else {
            MyLog.warn("mManager == null");
        }
        // Clearing the address lets a later command_BT_connect connect to the same sensor again
        // instead of returning early.
        bluetooth_Connected_DeviceAddress = null;
        onConnectionStateChange(StateDevice.NONE);
    }


    /**
     * Shared by normal disconnects and link loss; closes the manager and tells listeners, passing
     * withExitService so they can tell a service shutdown from a dropped link.
     */
    private void onDisconnected() {
        MyLog.info("");
        bluetooth_Connected_DeviceAddress = null;
        command_BT_close();
        onConnectionStateChange(StateDevice.NONE);
        // The boolean carried is the exit flag set by the last command_BT_disconnect, false unless
        // the service is being destroyed.
        EventBus.getDefault().post(new EventBus_Event(EventBus_Constants.Event.RESULT_BTLE_CHILEAF_DISCONNECTED, withExitService));
    }

    //Alles ausser Trainer
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(EventBus_Event event) {
        // Runs on the main thread because of ThreadMode.MAIN; the connect event's boolean selects
        // scan (true) or direct connect (false).
        switch (event.index) {
            case BTLE_CHILEAF_CONNECT:
                MyLog.info("event: " + event.index);
                command_BT_connect(event.data_boolean);
                break;
            case BTLE_CHILEAF_DISCONNECT:
                MyLog.info("event: " + event.index);
                command_BT_disconnect(false);
                break;
            case ALL_DEVICES_GET_CONNECT_STATUS:
                MyLog.info("event: " + event.index);
                // Re-reports the current state so a listener that just subscribed can sync; before
                // any change it reports NONE.
                onConnectionStateChange(stateDevice != null ? stateDevice : StateDevice.NONE);
                break;
            default:
                break;
        }
    }


    // Callbacks
    private void onError(Connector_Error connector_error, int errorCode) {
        // Maps each error to a recovery step: setup and link errors disconnect, timeouts close and
        // rescan, and all device send errors close and reconnect; the Device_Send_Error and
        // Undefined values are raised by the manager's onError and onDeviceNotSupported callbacks.
        switch (connector_error) {
            case Undefined:
            case BluetoothManager_Not_Initialize:
            case BluetoothManager_Not_Optain:
            case BluetoothAdapter_Null:
            case BluetoothInfo_Null:
            case BluetoothInfo_DeviceAddress_Empty:
            case BluetoothInfo_DeviceAddress_Not_Found:
            case BluetoothGatt_Null:
            case BluetoothGatt_No_Connection_Etablistate:
            case BluetoothGatt_Service_Not_Found:
            case BluetoothGatt_Charateristic_Not_Found:
            case BluetoothGatt_Rx_Charateristic_Not_Found:
            case BluetoothGatt_Tx_Charateristic_Not_Found:
            case BluetoothGatt_Tx_Charateristic_Write_Error:
            case BluetoothGatt_Descriptor_Not_Initiated:
            case BluetoothGatt_Notification_Request_Not_Succesful:
            case BluetoothConnection_NoUUID_Found:
            case BluetoothConnection_Failed:
            case BluetoothConnection_Lost:
            case Bluetooth_No_Permission:
                // Disconnect with false keeps withExitService off, so a later connect command can
                // still run.
                command_BT_disconnect(false);
                break;

            // Close first, then start a scan-then-connect cycle; with executeTimeOut this loops
            // every scan plus 20 s until onConnected resets the timer or the service exits.
            case BluetoothConnection_Timeout:
            case Protokoll_Timeout:
                MyLog.error("Fire Timeout");
                command_BT_close();
                EventBus.getDefault().post(new EventBus_Event(EventBus_Constants.Event.BTLE_CHILEAF_CONNECT, true));
                break;

            case User_Null:
            case HomeTrainer_Null:
            case SportData_Null:
            case Channel_Not_Available:
            case ANT_Adapter_Not_Available:
            case Bad_Request_Parameters:
            case RequestAccess_Failed:
            case Missing_Dependency:
            case ANT_Cancelled:
            case PluginLib_Upgrade_Required:
            case Unrecognized:
            case FTMS_Error_No_Resistance_Level_Data:
            case Security_code_incorrect:
            case Device_Send_Error:
            case Device_Send_Error_E00:
            case Device_Send_Error_E01:
            case Device_Send_Error_E02:
            case Device_Send_Error_E03:
            case Device_Send_Error_E04:
            case Device_Send_Error_E05:
            case Device_Send_Error_E06:
            case Device_Send_Error_E07:
            case Device_Send_Error_E08:
            case Device_Send_Error_E09:
            case Device_Send_Error_E10:
            case Device_Send_Error_E11:
            case Simulator:
                MyLog.info("Sinnlos");
                command_BT_close();
                // An errorCode of 0x85 from the manager reconnects by scanning first; any other
                // code goes straight to a direct connect; errors raised here with code 0 also take
                // the direct path.
                if (errorCode == 0x85) {
                    EventBus.getDefault().post(new EventBus_Event(EventBus_Constants.Event.BTLE_CHILEAF_CONNECT, true));
                } else {
                    EventBus.getDefault().post(new EventBus_Event(EventBus_Constants.Event.BTLE_CHILEAF_CONNECT, false));
                }
                break;
            default:
                break;
        }
    }

    /**
     * Stores the new state and copies it onto the CL_837 sensor, then posts
     * RESULT_SENSOR_CONNECTIONSTATE_CHANGED.
     */
    private void onConnectionStateChange(StateDevice chileaf_connectionState) {
        MyLog.info("Chileaf_BTleService State: " + chileaf_connectionState.name());
        // Stored even when no sensor is found below, so the status query still reports it.
        this.stateDevice = chileaf_connectionState;

        Sensor chileaf_sensor = null;
        // A null active hometrainer makes this call throw, which is caught and logged; the method
        // then returns without posting.
        try {
            chileaf_sensor = AktivSettings.getInstance().getAktivHometrainer().findSensorFor(EquipmentType.CL_837);
        } catch (Exception e) {
            MyLog.warn(e.getMessage());
        }
        if (chileaf_sensor == null) {
            return;
        }
        chileaf_sensor.setConnectionState(chileaf_connectionState);
        EventBus.getDefault().post(new EventBus_Event(EventBus_Constants.Event.RESULT_SENSOR_CONNECTIONSTATE_CHANGED));
    }

    /**
     * Runs when the manager reports the link up: records the address, stops the connect timeout
     * and sets up data callbacks and the user profile.
     */
    private void onConnected(BluetoothDevice device) {
        MyLog.info("");
        bluetooth_Connected_DeviceAddress = device.getAddress();

        resetTimeOut();

        // Cleared so the next heart rate packet compares against false and sends setBloodOxygen(1)
        // if the sensor has isRecordSpO2 set.
        bloodOxygenIst = false;

        mManager.addTemperatureCallback(this);
        mManager.addBloodOxygenCallback(this);

        // User profile is sent only when an active user exists; weight is cast to int, dropping
        // any fraction.
        User user = AktivSettings.getInstance().getAktivUser();
        MyLog.info("Set User");
        if (user != null) {
            mManager.setUserInfo(user.getAgeInYear(), user.getSex(), (int) user.getWeight(), user.getHeight(), user.getUid());
        }
        onConnectionStateChange(StateDevice.CONNECTED);
    }

    /**
     * Synchronized with executeTimeOut_RR_Interval because both read and write lastTimeStamp and
     * the watchdog timer from different threads.
     */
    private synchronized void onHeartRateMeasurement(BluetoothDevice device, int hr, Boolean contactDetected, Integer energyExpended, List<Integer> rrIntervals) {

        // getMillis returns epoch milliseconds, which do not depend on the zone, so the two zone
        // steps yield the current instant.
        DateTimeZone dateTimeZone = DateTimeZone.forTimeZone(TimeZone.getDefault());
        DateTime dateTime = new DateTime(dateTimeZone);
        DateTime dateTimeUTC = dateTime.toDateTime(DateTimeZone.UTC);
        long currentTimeStamp = dateTimeUTC.getMillis();

        MyLog.debug("Received heart rate: " + hr + " rr: " + rrIntervals
                + " contactDetected: " + contactDetected
                + " energyExpanded: " + energyExpended
                + " - Device: " + device.getAddress());

        EventBus.getDefault().post(new EventBus_Event(EventBus_Constants.Event.MSG_HEARTRATE, EquipmentType.CL_837, hr));

        //event heart rate für app
        Hometrainer hometrainer = AktivSettings.getInstance().getAktivHometrainer();
        if (hometrainer != null && hometrainer.getSensors() != null) {
            Sensor chileaf_sensor = hometrainer.findSensorFor(EquipmentType.CL_837);
            if (chileaf_sensor != null) {
                // 2 marks the heart rate feature as seen; the feature event is posted only on the
                // first packet that changes it.
                if (chileaf_sensor.getSupportHRC() != 2) {
                    chileaf_sensor.setSupportHRC(2); // ok sensor connected
                    EventBus.getDefault().post(new EventBus_Event(EventBus_Constants.Event.RESULT_SENSOR_UPDATE_FEATURE));
                }
                // SpO2 mode follows the sensor's isRecordSpO2 setting and is only sent to the
                // device when it differs from bloodOxygenIst.
                boolean recordSpO2 = chileaf_sensor.isRecordSpO2();
                if (recordSpO2 != bloodOxygenIst && mManager != null) {
                    if (recordSpO2) {
                        MyLog.info("Aktivate BloodOxygen");
                        mManager.setBloodOxygen(1);
                        bloodOxygenIst = true;
                    } else {
                        MyLog.info("Deaktivate BloodOxygen");
                        mManager.setBloodOxygen(0);
                        bloodOxygenIst = false;
                    }
                }
            }
        }

        // 0- 498; 1- 609; 2- 653; 3- 640; 4- 499; 5- 691; ...
        if (rrIntervals == null || rrIntervals.isEmpty())
            return;
        // Walks the intervals from the current time backwards. Example: now 10000, lastTimeStamp
        // 8500, intervals 498, 609, 653: 9502 and 8893 are accepted, 8240 is not above 8500 so the
        // third slot stays 0f, and the batch is posted with start 8893 and values 498, 609, 0.
        long timeStamp = currentTimeStamp;
        float[] values = new float[rrIntervals.size()];
        int index = 0;
        for (Integer RR_Interval : rrIntervals) {
            if (RR_Interval != 0) {
                // Only intervals that keep the back-calculated beat time after the previous batch
                // are kept, so beats already sent are not counted twice; zero intervals are
                // skipped but still take a slot.
                if ((timeStamp - RR_Interval) > lastTimeStamp) {
                    values[index] = RR_Interval;
                    timeStamp = timeStamp - RR_Interval;
                } else {
                    MyLog.warn("Skip rrIntervalValue: (calcBeforeTimeStamp - integer) < lastTimeStamp: "
                            + "(" + timeStamp + " - " + RR_Interval + ")"
                            + " = " + (timeStamp - RR_Interval) + " < " + lastTimeStamp);
                }
            }
            index++;
        }

        // The second argument is the back-calculated start of the batch and the fourth is the
        // receive time.
        SensorData sensorData = new SensorData(SensorType.BT_RR_INTERVAL, timeStamp, values, currentTimeStamp, StateDevice.CONNECTED);
        EventBus.getDefault().post(new EventBus_Event(EventBus_Constants.Event.MSG_SENSOR_DATA, sensorData));
        MyLog.info(sensorData.toString());
        // The next batch is bounded by this receive time.
        lastTimeStamp = currentTimeStamp;
        // Restarts the 10 s watchdog on every non-empty batch; packets without RR intervals
        // returned earlier, so they do not keep it alive.
        startTimeOut_RR_Interval();

        //event rr für app
        if (hometrainer != null && hometrainer.getSensors() != null) {
            Sensor chileaf_sensor = hometrainer.findSensorFor(EquipmentType.CL_837);
            if (chileaf_sensor != null) {
                if (chileaf_sensor.getSupportHRV() != 2) {
                    chileaf_sensor.setSupportHRV(2); // ok sensor connected
                    EventBus.getDefault().post(new EventBus_Event(EventBus_Constants.Event.RESULT_SENSOR_UPDATE_FEATURE));
                }
            }
        }
    }


    /**
     * Posts one SpO2 sample with values onwrist, gesture, piValue and the parsed SpO2 value, and
     * marks SpO2 as supported on the sensor.
     */
    private void onBloodOxygen(BluetoothDevice device, int bSwitch, String value, int gesture, int piValue, int onwrist) {

        MyLog.info("bSwitch: " + bSwitch + " value: " + value + " gesture: " + gesture + " piValue: " + piValue + " onwrist: " + onwrist + " - Device: " + device.getAddress());

        DateTimeZone dateTimeZone = DateTimeZone.forTimeZone(TimeZone.getDefault());
        DateTime dateTime = new DateTime(dateTimeZone);
        DateTime dateTimeUTC = dateTime.toDateTime(DateTimeZone.UTC);

        // The device's own switch state overwrites the local flag, so a device that turned SpO2
        // off is re-enabled by the next heart rate packet when recording is wanted.
        bloodOxygenIst = bSwitch == 1;

        long currentTimeStamp = dateTimeUTC.getMillis();
        // For the first sample the previous time is set one second back, so at 50000 ms the first
        // span is 49000 to 50000.
        if (lastTimeStamp_BloodOxygen == 0) {
            lastTimeStamp_BloodOxygen = currentTimeStamp - 1000;
        }
        float[] values = new float[4];
        values[0] = onwrist;
        values[1] = gesture;
        values[2] = piValue;
        // value must parse as an integer; otherwise parseInt throws and no sample is posted for
        // this packet.
        values[3] = Integer.parseInt(value);

        // Here the second argument is the current time and the fourth the previous sample time,
        // the reverse of the RR batch layout.
        SensorData sensorData = new SensorData(SensorType.BT_BLOOD_OXYGEN_CL_837, currentTimeStamp, values, lastTimeStamp_BloodOxygen, StateDevice.CONNECTED);
        EventBus.getDefault().post(new EventBus_Event(EventBus_Constants.Event.MSG_SENSOR_DATA, sensorData));
        MyLog.info(sensorData.toString());

        //event Feature
        Hometrainer hometrainer = AktivSettings.getInstance().getAktivHometrainer();
        if (hometrainer != null && hometrainer.getSensors() != null) {
            Sensor chileaf_sensor = hometrainer.findSensorFor(EquipmentType.CL_837);
            if (chileaf_sensor != null) {
                if (chileaf_sensor.getSupportSpO2() != 2) {
                    chileaf_sensor.setSupportSpO2(2); // ok sensor connected
                    EventBus.getDefault().post(new EventBus_Event(EventBus_Constants.Event.RESULT_SENSOR_UPDATE_FEATURE));
                }
            }
        }

        // Updated last, after posting, so the next sample's span starts here.
        lastTimeStamp_BloodOxygen = currentTimeStamp;
    }

    /**
     * Posts environment, wrist and body temperature as one sample spanning from the previous
     * sample time to now, using the same one-second start rule as SpO2.
     */
    private void onTemperature(BluetoothDevice device, float environment, float wrist, float body) {
        DateTimeZone dateTimeZone = DateTimeZone.forTimeZone(TimeZone.getDefault());
        DateTime dateTime = new DateTime(dateTimeZone);
        DateTime dateTimeUTC = dateTime.toDateTime(DateTimeZone.UTC);
        long currentTimeStamp = dateTimeUTC.getMillis();
        // First reading: 60000 ms gives a previous time of 59000.
        if (lastTimeStamp_Temperature == 0) {
            lastTimeStamp_Temperature = currentTimeStamp - 1000;
        }
        float[] values = new float[3];
        values[0] = environment;
        values[1] = wrist;
        values[2] = body;
        SensorData sensorData = new SensorData(SensorType.BT_TEMP_ENVIRONMENT_WRIST_BODY, currentTimeStamp, values, lastTimeStamp_Temperature, StateDevice.CONNECTED);
        EventBus.getDefault().post(new EventBus_Event(EventBus_Constants.Event.MSG_SENSOR_DATA, sensorData));
        MyLog.info(sensorData + " - Device: " + device.getAddress());

        //event Feature
        Hometrainer hometrainer = AktivSettings.getInstance().getAktivHometrainer();
        if (hometrainer != null && hometrainer.getSensors() != null) {
            Sensor chileaf_sensor = hometrainer.findSensorFor(EquipmentType.CL_837);
            if (chileaf_sensor != null) {
                if (chileaf_sensor.getSupportTemp() != 2) {
                    chileaf_sensor.setSupportTemp(2); // ok sensor connected
                    EventBus.getDefault().post(new EventBus_Event(EventBus_Constants.Event.RESULT_SENSOR_UPDATE_FEATURE));
                }
            }
        }
        lastTimeStamp_Temperature = currentTimeStamp;
    }


    /**
     * Stores the battery level on the sensor and posts a BATTERY sample tagged with the CL_837 id.
     */
    private void onBatteryLevel(BluetoothDevice device, int batteryLevel) {
        MyLog.info("Battery: " + batteryLevel + " - Device: " + device.getAddress());

        Hometrainer hometrainer = AktivSettings.getInstance().getAktivHometrainer();
        if (hometrainer != null && hometrainer.getSensors() != null) {
            Sensor chileaf_sensor = hometrainer.findSensorFor(EquipmentType.CL_837);
            if (chileaf_sensor != null) {
                if (chileaf_sensor.getSupportBattery() != 2) {
                    chileaf_sensor.setSupportBattery(2); // ok sensor connected
                    EventBus.getDefault().post(new EventBus_Event(EventBus_Constants.Event.RESULT_SENSOR_UPDATE_FEATURE));
                }
                chileaf_sensor.setBatteryLevel(batteryLevel);
            }
        }

        DateTimeZone dateTimeZone = DateTimeZone.forTimeZone(TimeZone.getDefault());
        DateTime dateTime = new DateTime(dateTimeZone);
        DateTime dateTimeUTC = dateTime.toDateTime(DateTimeZone.UTC);
        long currentTimeStamp = dateTimeUTC.getMillis();

        float[] values = new float[2];
        // The equipment id is put in the first slot so receivers can tell which device the level
        // belongs to.
        values[0] = EquipmentType.CL_837.id();
        values[1] = batteryLevel;
        SensorData sensorData = new SensorData(SensorType.BATTERY, currentTimeStamp, values, currentTimeStamp, StateDevice.CONNECTED);
        EventBus.getDefault().post(new EventBus_Event(EventBus_Constants.Event.MSG_SENSOR_DATA, sensorData));

    }


    //WearManagerCallbacks
    @Override
    public void onDeviceConnecting(BluetoothDevice device) {
        // The manager's connecting notice only updates the state; the connect timeout started in
        // command_BT_connect keeps running.
        MyLog.info("");
        onConnectionStateChange(StateDevice.CONNECTING);
    }

    @Override
    public void onDeviceConnected(BluetoothDevice device) {
        onConnected(device);
    }

    @Override
    public void onDeviceDisconnecting(BluetoothDevice device) {
        MyLog.info("");
    }


    @Override
    public void onDeviceDisconnected(BluetoothDevice device) {
        // A clean disconnect and a link loss take the same path, so both close the manager and
        // post RESULT_BTLE_CHILEAF_DISCONNECTED.
        onDisconnected();
    }

    @Override
    public void onLinkLossOccurred(BluetoothDevice device) {
        // No reconnect is started here; recovery relies on a new BTLE_CHILEAF_CONNECT event.
        onDisconnected();
    }

    @Override
    public void onServicesDiscovered(BluetoothDevice device, boolean optionalServicesFound) {
        MyLog.info("");
    }

    @Override
    public void onDeviceReady(BluetoothDevice device) {
        MyLog.info("");
    }

    @Override
    public void onBondingRequired(BluetoothDevice device) {
        MyLog.info("");
    }

    @Override
    public void onBonded(BluetoothDevice device) {
        MyLog.info("");
    }

    @Override
    public void onBondingFailed(BluetoothDevice device) {
        MyLog.info("");
    }

    @Override
    public void onError(BluetoothDevice device, String message, int errorCode) {
        // The manager's error clears the address and is passed on as Device_Send_Error with its
        // code, so onError closes and posts a reconnect.
        MyLog.error(message + " - " + errorCode);
        bluetooth_Connected_DeviceAddress = null;
        onError(Connector_Error.Device_Send_Error, errorCode);
    }

    @Override
    public void onDeviceNotSupported(BluetoothDevice device) {
        MyLog.info("");
        // An unsupported device is treated as Undefined, which disconnects without a reconnect.
        bluetooth_Connected_DeviceAddress = null;
        onError(Connector_Error.Undefined, 0);
    }


    //HeartRateMeasurementCallback
    @Override
    public void onHeartRateMeasurementReceived(BluetoothDevice device, int hr, Boolean contactDetected, Integer energyExpended, List<Integer> rrIntervals) {
        onHeartRateMeasurement(device, hr, contactDetected, energyExpended, rrIntervals);
    }

    //BatteryLevelCallback
    @Override
    public void onBatteryLevelChanged(BluetoothDevice device, int batteryLevel) {
        onBatteryLevel(device, batteryLevel);
    }

    //DeviceInformationCallback
    @Override
    public void onSystemId(BluetoothDevice device, String systemId) {
        // Device info strings are copied onto the CL_837 sensor when one exists; model and vendor
        // names are only logged.
        MyLog.info(systemId);
        Hometrainer hometrainer = AktivSettings.getInstance().getAktivHometrainer();
        if (hometrainer != null && hometrainer.getSensors() != null) {
            Sensor chileaf_sensor = hometrainer.findSensorFor(EquipmentType.CL_837);
            if (chileaf_sensor != null) {
                chileaf_sensor.setSystemId(systemId);
            }
        }
    }

    @Override
    public void onModelName(BluetoothDevice device, String modelName) {
        MyLog.info(modelName);
    }

    @Override
    public void onSerialNumber(BluetoothDevice device, String serialNumber) {
        MyLog.info(serialNumber);
        Hometrainer hometrainer = AktivSettings.getInstance().getAktivHometrainer();
        if (hometrainer != null && hometrainer.getSensors() != null) {
            Sensor chileaf_sensor = hometrainer.findSensorFor(EquipmentType.CL_837);
            if (chileaf_sensor != null) {
                chileaf_sensor.setSerialNumber(serialNumber);
            }
        }
    }

    @Override
    public void onFirmwareVersion(BluetoothDevice device, String firmwareVersion) {
        MyLog.info(firmwareVersion);
        Hometrainer hometrainer = AktivSettings.getInstance().getAktivHometrainer();
        if (hometrainer != null && hometrainer.getSensors() != null) {
            Sensor chileaf_sensor = hometrainer.findSensorFor(EquipmentType.CL_837);
            if (chileaf_sensor != null) {
                chileaf_sensor.setFirmwareVersion(firmwareVersion);
            }
        }
    }

    @Override
    public void onHardwareVersion(BluetoothDevice device, String hardwareVersion) {
        MyLog.info(hardwareVersion);
        Hometrainer hometrainer = AktivSettings.getInstance().getAktivHometrainer();
        if (hometrainer != null && hometrainer.getSensors() != null) {
            Sensor chileaf_sensor = hometrainer.findSensorFor(EquipmentType.CL_837);
            if (chileaf_sensor != null) {
                chileaf_sensor.setHardwareVersion(hardwareVersion);
            }
        }

    }

    @Override
    public void onSoftwareVersion(BluetoothDevice device, String softwareVersion) {
        MyLog.info(softwareVersion);
        Hometrainer hometrainer = AktivSettings.getInstance().getAktivHometrainer();
        if (hometrainer != null && hometrainer.getSensors() != null) {
            Sensor chileaf_sensor = hometrainer.findSensorFor(EquipmentType.CL_837);
            if (chileaf_sensor != null) {
                chileaf_sensor.setSoftwareVersion(softwareVersion);
            }
        }
    }

    @Override
    public void onVendorName(BluetoothDevice device, String VendorName) {
        MyLog.info(VendorName);
    }

    @Override
    public void onRssiRead(BluetoothDevice device, int rssi) {
    }

    @Override
    public void onTemperatureReceived(BluetoothDevice device, float environment, float wrist, float body) {
        onTemperature(device, environment, wrist, body);
    }

    @Override
    public void onBloodOxygenReceived(BluetoothDevice device, int bSwitch, String value, int gesture, int piValue, int onwrist) {
        onBloodOxygen(device, bSwitch, value, gesture, piValue, onwrist);
    }

    /**
     * Replaces any pending connect timeout with a fresh 20 s one on a daemon Timer, unless the
     * service is exiting.
     */
    synchronized void startTimeOut() {
        MyLog.info("");
        resetTimeOut();
        // Always true after resetTimeOut above, so each call yields exactly one pending timer when
        // not exiting.
        if (mTimeout == null) {
            if (!withExitService) {
                MyLog.info("New TimeOut");
                try {
                    mTimeout = new Timer("timeoutTimer_Sensor_Chileaf", true);
                    mTimeout.schedule(new TimerTask() {
                        @Override
                        public void run() {
                            executeTimeOut();
                        }
                    }, timeOut);
                } catch (Exception e) {
                    MyLog.error(e.getMessage());
                }
            }
        }
    }

    /**
     * Cancels and drops the connect timer; safe to call when none is pending, as onConnected and
     * command_BT_disconnect do.
     */
    synchronized void resetTimeOut() {
        MyLog.info("");
        if (mTimeout != null) {
            if (MyHomeFIT.DEBUG_HOMETRAINER_DATA) {
                MyLog.info("Clear");
            }
            mTimeout.cancel();
            // purge removes the cancelled task from the timer's queue, and the null lets
            // startTimeOut create a new Timer.
            mTimeout.purge();
            mTimeout = null;
        }
    }

    /**
     * Timer threads are not the main thread, so the timeout error is posted to the main looper to
     * run onError alongside the EventBus handlers.
     */
    private void executeTimeOut() {
        MyLog.info("");
        new Handler(Looper.getMainLooper()).post(() -> onError(Connector_Error.BluetoothConnection_Timeout, 0));
    }

    //wenn keine RR Interval Daten mehr kommen -> RR Interval 0 senden
    synchronized void startTimeOut_RR_Interval() {
        // Restarted after every RR batch; when no batch arrives for 10 s the timer posts a single
        // zero interval, and since it is not rescheduled only one zero is sent per gap.
        MyLog.info("");
        resetTimeOut_RR_Interval();
        if (mTimeout_RR_Interval == null) {
            if (!withExitService) {
                MyLog.info("New TimeOut_RR_Interval");
                try {
                    mTimeout_RR_Interval = new Timer("timeoutTimer_Sensor_Chileaf_RR_Interval", true);
                    mTimeout_RR_Interval.schedule(new TimerTask() {
                        @Override
                        public void run() {
                            executeTimeOut_RR_Interval();
                        }
                    }, timeOut_RR_Interval);
                } catch (Exception e) {
                    MyLog.error(e.getMessage());
                }
            }
        }
    }

    synchronized void resetTimeOut_RR_Interval() {
        MyLog.info("");
        if (mTimeout_RR_Interval != null) {
            if (MyHomeFIT.DEBUG_HOMETRAINER_DATA) {
                MyLog.info("Clear");
            }
            mTimeout_RR_Interval.cancel();
            mTimeout_RR_Interval.purge();
            mTimeout_RR_Interval = null;
        }
    }

    /**
     * Posts a one-value RR sample of 0 covering lastTimeStamp to now, then moves lastTimeStamp
     * forward so later real intervals are checked against the zero's time.
     */
    private synchronized void executeTimeOut_RR_Interval() {
        DateTimeZone dateTimeZone = DateTimeZone.forTimeZone(TimeZone.getDefault());
        DateTime dateTime = new DateTime(dateTimeZone);
        DateTime dateTimeUTC = dateTime.toDateTime(DateTimeZone.UTC);
        long currentTimeStamp = dateTimeUTC.getMillis();
        float[] values = new float[1];
        values[0] = 0f;

        SensorData sensorData = new SensorData(SensorType.BT_RR_INTERVAL, currentTimeStamp, values, lastTimeStamp, StateDevice.CONNECTED);
        EventBus.getDefault().post(new EventBus_Event(EventBus_Constants.Event.MSG_SENSOR_DATA, sensorData));
        MyLog.info(sensorData.toString());
        lastTimeStamp = currentTimeStamp;
    }


}
