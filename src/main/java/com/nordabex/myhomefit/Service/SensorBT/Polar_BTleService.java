/*
 * Runs an Android service that connects to a Polar heart-rate strap through the Polar BLE SDK and
 * republishes its data on the app's EventBus. Connect and disconnect commands arrive as EventBus
 * events in onEvent and go to command_BT_connect and command_BT_disconnect. The SDK answers
 * through the PolarBleApiCallbackProvider callbacks, which update connection state, heart rate, RR
 * intervals, battery level and the ECG stream. Readings go to the active hometrainer's POLAR_H10
 * and POLAR_H9 sensors and are posted as EventBus events. Two daemon timers add a 20 s connect
 * timeout and a 10 s RR-interval gap marker, and both share state with the main thread through
 * this object's monitor.
 */
package com.nordabex.myhomefit.Service.SensorBT;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

import androidx.annotation.NonNull;

import com.nordabex.myhomefit.EventBus.EventBus_Constants;
import com.nordabex.myhomefit.EventBus.EventBus_Event;
import com.nordabex.myhomefit.Fields.AktivSettings;
import com.nordabex.myhomefit.Fields.EquipmentType;
import com.nordabex.myhomefit.Fields.Hometrainer;
import com.nordabex.myhomefit.Fields.Sensor;
import com.nordabex.myhomefit.Fields.SensorData;
import com.nordabex.myhomefit.Fields.SensorType;
import com.nordabex.myhomefit.Fields.StateDevice;
import com.nordabex.myhomefit.MyHomeFIT;
import com.nordabex.myhomefit.Service.Helper.Connector_Error;
import com.nordabex.myhomefit.Utility.MyLog;
import com.nordabex.myhomefit.Utility.Utils;
import com.polar.sdk.api.PolarBleApi;
import com.polar.sdk.api.PolarBleApiCallbackProvider;
import com.polar.sdk.api.PolarBleApiDefaultImpl;
import com.polar.sdk.api.errors.PolarInvalidArgument;
import com.polar.sdk.api.model.PolarDeviceInfo;
import com.polar.sdk.api.model.PolarHrData;
import com.polar.sdk.api.model.PolarSensorSetting;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.disposables.Disposable;

import java.util.Set;
import java.util.TimeZone;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;

public class Polar_BTleService extends Service implements PolarBleApiCallbackProvider {

    //region Fields
    private String deviceID = null;
    /**
     * SDK handle created in onCreate and shut down in onDestroy; every connect, disconnect, scan
     * and stream request goes through it.
     */
    PolarBleApi api;
    /**
     * Last state passed to onConnectionStateChange, re-announced when
     * ALL_DEVICES_GET_CONNECT_STATUS arrives.
     */
    private StateDevice stateDevice = StateDevice.NONE;
    /**
     * Set by command_BT_disconnect; while true, command_BT_connect returns early and neither timer
     * is started. It is also forwarded with RESULT_BTLE_POLAR_DISCONNECTED.
     */
    private boolean withExitService;

    /**
     * First sample rate offered by the device for ECG, or 1 when none is offered; written into
     * slot 0 of every ECG packet.
     */
    private Integer sampelRate;
    /**
     * Anchor pair that maps the strap's nanosecond ECG clock onto System.currentTimeMillis;
     * onConnected sets the Polar part to 0 so the first packet of each connection re-anchors it.
     */
    private long first_timeStamp_Polar, first_timeStamp_System;
    /**
     * Non-null while an ECG stream subscription is active; streamECG uses it to decide whether to
     * start or stop streaming.
     */
    private Disposable ecgDisposable;
    /**
     * Non-null while a device search runs; command_BT_connect uses it to tell the first scan call
     * from the found-device callback.
     */
    private Disposable scanDisposable;
    /**
     * End (epoch ms) of the last RR batch or gap marker. hrNotificationReceived and the RR timer
     * thread both read and write it, always while holding this object's monitor.
     */
    private long lastTimeStamp;

    //region BT Timeout
    final long timeOut = 20*1000;
    /**
     * Connect timer: started after connectToDevice and cancelled in onConnected; if it runs the 20
     * s delay it reports BluetoothConnection_Timeout.
     */
    private Timer mTimeout;

    /**
     * If no RR batch arrives within this delay, executeTimeOut_RR_Interval posts a zero RR sample
     * to mark the gap.
     */
    final long timeOut_RR_Interval = 10*1000;
    private Timer mTimeout_RR_Interval;
    //endregion



    //endregion

    //region Getter
    public String getDeviceID() {
        // Polar device id of the current connection, or null when nothing is connected.
        return deviceID;
    }
    //endregion

    //region Override PolarBleApiCallbackProvider
    @Override
    public void blePowerStateChanged(boolean b) {
        MyLog.info("powered: " + b);
    }

    /**
     * Runs when the SDK reports a finished link; onConnected stores the id and stops the connect
     * timeout.
     */
    @Override
    public void deviceConnected(@NonNull PolarDeviceInfo polarDeviceInfo) {
        MyLog.info(polarDeviceInfo.getDeviceId());
        onConnected(polarDeviceInfo);
    }

    /**
     * Reports CONNECTING to sensor listeners while the SDK builds the link.
     */
    @Override
    public void deviceConnecting(@NonNull PolarDeviceInfo polarDeviceInfo) {
        MyLog.info(polarDeviceInfo.getDeviceId());
        onConnectionStateChange(StateDevice.CONNECTING);
    }

    /**
     * Runs for every link loss, whether asked for or not; onDisconnected clears the id, cleans up
     * the API and notifies listeners.
     */
    @Override
    public void deviceDisconnected(@NonNull PolarDeviceInfo polarDeviceInfo) {
        MyLog.info(polarDeviceInfo.getDeviceId());
        onDisconnected();
    }

    /**
     * Starting ECG here means streaming begins only once the device has announced ECG support.
     * Because streamECG toggles, a second ECG announcement while a stream is active stops that
     * stream.
     */
    @Override
    public void streamingFeaturesReady(@NonNull String identifier, @NonNull Set<PolarBleApi.DeviceStreamingFeature> features) {
        MyLog.info("identifier: " + identifier);
        for (PolarBleApi.DeviceStreamingFeature feature : features) {
            MyLog.info("Streaming feature " + feature.toString() + " is ready");
            if (feature == PolarBleApi.DeviceStreamingFeature.ECG)
                streamECG();
        }
    }

    @Override
    public void sdkModeFeatureAvailable(@NonNull String identifier) {
        MyLog.info("identifier: " + identifier);
    }

    @Override
    public void hrFeatureReady(@NonNull String identifier) {
        MyLog.info("identifier: " + identifier);
    }

    @Override
    public void disInformationReceived(@NonNull String identifier, @NonNull UUID uuid, @NonNull String value) {
        MyLog.info("identifier: " + identifier);
    }

    /**
     * Applies the level to each configured Polar sensor, H10 and H9 alike, so both get a BATTERY
     * sample when both are configured. supportBattery is set to 2 and a feature-update event is
     * posted only on the first change, not on every report.
     */
    @Override
    public void batteryLevelReceived(@NonNull String identifier, int level) {
        MyLog.info("Battery: " + level + " - Device: " + identifier);
        Hometrainer hometrainer = AktivSettings.getInstance().getAktivHometrainer();
        if(hometrainer != null && hometrainer.getSensors() != null) {
            // getMillis gives the epoch instant, so the time-zone conversions leave the value
            // equal to the current system time.
            long timeStamp = (new org.joda.time.DateTime(DateTimeZone.forTimeZone(TimeZone.getDefault()))).toDateTime(DateTimeZone.UTC).getMillis();

            Sensor sensor = hometrainer.findSensorFor(EquipmentType.POLAR_H10);
            if(sensor != null) {
                if(sensor.getSupportBattery() != 2) {
                    sensor.setSupportBattery(2);
                    EventBus.getDefault().post(new EventBus_Event(EventBus_Constants.Event.RESULT_SENSOR_UPDATE_FEATURE));
                }
                sensor.setBatteryLevel(level);
                // Battery values are laid out as [equipment id, level].
                SensorData sensorData = new SensorData(SensorType.BATTERY, timeStamp, new float[]{EquipmentType.POLAR_H10.id(), level}, timeStamp, StateDevice.CONNECTED);
                EventBus.getDefault().post(new EventBus_Event(EventBus_Constants.Event.MSG_SENSOR_DATA, sensorData));
            }
            sensor = hometrainer.findSensorFor(EquipmentType.POLAR_H9);
            if(sensor != null) {
                if(sensor.getSupportBattery() != 2) {
                    sensor.setSupportBattery(2);
                    EventBus.getDefault().post(new EventBus_Event(EventBus_Constants.Event.RESULT_SENSOR_UPDATE_FEATURE));
                }
                sensor.setBatteryLevel(level);
                SensorData sensorData = new SensorData(SensorType.BATTERY, timeStamp, new float[]{EquipmentType.POLAR_H9.id(), level}, timeStamp, StateDevice.CONNECTED);
                EventBus.getDefault().post(new EventBus_Event(EventBus_Constants.Event.MSG_SENSOR_DATA, sensorData));
            }
        }


    }

    /**
     * Posts the heart rate to each configured Polar sensor, then turns the batch of RR intervals
     * into one timed BT_RR_INTERVAL sample and restarts the RR gap timer.
     */
    @Override
    public void hrNotificationReceived(@NonNull String identifier, @NonNull PolarHrData polarHrData) {
        MyLog.debug("Received heart rate: " + polarHrData.hr + " rr: " + polarHrData.rrsMs + " contactDetected: " + polarHrData.contactStatus + " - Device: " + identifier);
        long timeStamp = (new org.joda.time.DateTime(DateTimeZone.forTimeZone(TimeZone.getDefault()))).toDateTime(DateTimeZone.UTC).getMillis();

        Hometrainer hometrainer = AktivSettings.getInstance().getAktivHometrainer();
        if(hometrainer != null && hometrainer.getSensors() != null) {
            Sensor sensor = hometrainer.findSensorFor(EquipmentType.POLAR_H10);
            if(sensor != null) {
                // Marks heart-rate support as 2 once; a feature update is posted only when the
                // flag actually changes.
                if(sensor.getSupportHRC() != 2) {
                    sensor.setSupportHRC(2);
                    EventBus.getDefault().post(new EventBus_Event(EventBus_Constants.Event.RESULT_SENSOR_UPDATE_FEATURE));
                }
                EventBus.getDefault().post(new EventBus_Event(EventBus_Constants.Event.MSG_HEARTRATE, EquipmentType.POLAR_H10, polarHrData.hr));
            }
            sensor = hometrainer.findSensorFor(EquipmentType.POLAR_H9);
            if(sensor != null) {
                if(sensor.getSupportHRC() != 2) {
                    sensor.setSupportHRC(2);
                    EventBus.getDefault().post(new EventBus_Event(EventBus_Constants.Event.RESULT_SENSOR_UPDATE_FEATURE));
                }
                EventBus.getDefault().post(new EventBus_Event(EventBus_Constants.Event.MSG_HEARTRATE, EquipmentType.POLAR_H9, polarHrData.hr));
            }
        }

        // Batches with no RR intervals post no RR sample and do not restart the gap timer, so the
        // timer can still fire during contact loss.
        if(polarHrData.rrsMs != null && !polarHrData.rrsMs.isEmpty()) {
            // Holds the same monitor as the synchronized RR timer methods, so lastTimeStamp cannot
            // change between the check and the update.
            synchronized (this) {
            float[] rrIntervalValue = new float[polarHrData.rrsMs.size()];
            // Walks backwards from the arrival time by subtracting each interval, so the sample's
            // start time is the arrival time minus the accepted intervals.
            long calcBeforeTimeStamp = timeStamp;
            for (int index = 0; index < polarHrData.rrsMs.size(); index++) {
                Integer integer = polarHrData.rrsMs.get(index);
                // Zero intervals are skipped and their slot keeps the value 0.
                if (integer == 0)
                    continue;
                // An interval is accepted only if it starts after the previous batch ended.
                // Example: arrival 10000, lastTimeStamp 8500, intervals [800, 900]: 10000-800=9200
                // > 8500 is accepted, then 9200-900=8300 is not, so the values are [800, 0] with
                // start 9200.
                if ((calcBeforeTimeStamp - integer) > lastTimeStamp) {
                    rrIntervalValue[index] = integer;
                    calcBeforeTimeStamp -= integer;
                } else {
                    MyLog.warn("Skip rrIntervalValue: (calcBeforeTimeStamp - integer) < lastTimeStamp: ("+ calcBeforeTimeStamp + " - " + integer + ") = " +(calcBeforeTimeStamp - integer) + " < " + lastTimeStamp);
                }
            }
            // Start time is the earliest accepted beat and end time is the arrival time.
            SensorData sensorData = new SensorData(SensorType.BT_RR_INTERVAL, calcBeforeTimeStamp , rrIntervalValue, timeStamp, StateDevice.CONNECTED);
            EventBus.getDefault().post(new EventBus_Event(EventBus_Constants.Event.MSG_SENSOR_DATA, sensorData));
            MyLog.info(sensorData.toString());

            // The next batch must begin after this arrival time.
            lastTimeStamp = timeStamp;
            startTimeOut_RR_Interval();
            }

            // HRV support is flagged only for batches that carry RR intervals.
            if (hometrainer != null && hometrainer.getSensors() != null) {
                Sensor sensor = hometrainer.findSensorFor(EquipmentType.POLAR_H10);
                if (sensor != null) {
                    if(sensor.getSupportHRV() != 2) {
                        sensor.setSupportHRV(2);
                        EventBus.getDefault().post(new EventBus_Event(EventBus_Constants.Event.RESULT_SENSOR_UPDATE_FEATURE));
                    }
                }
                sensor = hometrainer.findSensorFor(EquipmentType.POLAR_H9);
                if (sensor != null) {
                    if(sensor.getSupportHRV() != 2) {
                        sensor.setSupportHRV(2);
                        EventBus.getDefault().post(new EventBus_Event(EventBus_Constants.Event.RESULT_SENSOR_UPDATE_FEATURE));
                    }
                }
            }
        }
    }

    @Override
    public void polarFtpFeatureReady(@NonNull String identifier) {
        MyLog.info("identifier: " + identifier);
    }

    //endregion

    //region Normal
    @Override
    public void onCreate() {
        // Sets up the SDK and subscribes to EventBus before announcing SERVICE_BTLE_POLAR_STARTED,
        // so connect commands sent in reply to that event are received.
        MyLog.info("");
        api = PolarBleApiDefaultImpl.defaultImplementation(getApplicationContext(), 255);
        api.setApiLogger(s -> MyLog.info(s));
        EventBus.getDefault().register(this);

        MyLog.info("Debugging on");

        // After this call the SDK delivers its callbacks to this service.
        api.setApiCallback(this);

        EventBus.getDefault().post(new EventBus_Event(EventBus_Constants.Event.SERVICE_BTLE_POLAR_STARTED));
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind gets a new local binder that hands out this same service instance.
        return new Polar_BTleServiceBinder();
    }

    @Override
    public void onDestroy() {
        MyLog.info("");
        // Unsubscribes first so that no connect command can arrive while streams, timers and the
        // SDK are being torn down.
        EventBus.getDefault().unregister(this);

        if (ecgDisposable != null)
            ecgDisposable.dispose();
        if (scanDisposable != null)
            scanDisposable.dispose();
        resetTimeOut();
        resetTimeOut_RR_Interval();
        MyLog.info("Finished");

        // The SDK is shut down last, after everything that could still call into it has been
        // stopped.
        api.shutDown();
        super.onDestroy();
    }
    //endregion

    //region Event
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(EventBus_Event event) {
        // Runs on the main thread, so connect and disconnect commands run on the same thread as
        // the scan and ECG subscribers, which observe on the main thread.
        switch (event.index) {
            case BTLE_POLAR_CONNECT:
                MyLog.info("event: " + event.index);
                command_BT_connect(event.data_boolean);
                break;
            case BTLE_POLAR_DISCONNECT:
                MyLog.info("event: " + event.index);
                // A disconnect by event never sets the exit flag, so later connect events are
                // still accepted.
                command_BT_disconnect(false);
                break;
            case ALL_DEVICES_GET_CONNECT_STATUS:
                MyLog.info("event: " + event.index);
                // Re-sends the stored state so a new listener learns the current connection
                // status.
                onConnectionStateChange(stateDevice);
                break;
        }
    }
    //endregion

    //region Helper
    private void streamECG() {
        // Toggles the ECG stream: with no stream it flags ECG support on the H10 sensor only and
        // subscribes; with a stream it disposes it. Settings are requested first, then streaming
        // starts with the device's maximum settings, and packets are handled on the main thread.
        if (ecgDisposable == null) {
            MyLog.info("ecgDisposable");
            Hometrainer hometrainer = AktivSettings.getInstance().getAktivHometrainer();
            if(hometrainer != null && hometrainer.getSensors() != null) {
                Sensor sensor = hometrainer.findSensorFor(EquipmentType.POLAR_H10);
                if (sensor != null) {
                    if(sensor.getSupportECG() != 2) {
                        sensor.setSupportECG(2);
                        EventBus.getDefault().post(new EventBus_Event(EventBus_Constants.Event.RESULT_SENSOR_UPDATE_FEATURE));
                    }
                }
            }
            ecgDisposable = api.requestStreamSettings(deviceID, PolarBleApi.DeviceStreamingFeature.ECG)
                    .toFlowable()
                    .flatMap(sensorSetting -> {
                        Set<Integer> rates = sensorSetting.settings.get(PolarSensorSetting.SettingType.SAMPLE_RATE);
                        // Defaults to 1 so slot 0 is never left unset when the device lists no
                        // sample rate.
                        sampelRate = 1;
                        if(rates != null)
                            sampelRate = rates.iterator().next();
                        return api.startEcgStreaming(deviceID, sensorSetting.maxSettings());
                    })
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(
                            polarEcgData -> {
                                long timeStamp;
                                // The first packet after a connect fixes the clock anchor and gets
                                // the current system time.
                                if(first_timeStamp_Polar == 0) {
                                    first_timeStamp_Polar = polarEcgData.timeStamp;
                                    MyLog.info("Speichere Polar Timestamp: " + first_timeStamp_Polar);
                                    first_timeStamp_System = System.currentTimeMillis();
                                    timeStamp = first_timeStamp_System;
                                } else {
                                    // Polar timestamps are in nanoseconds
                                    long diff_timeStamo_Polar = polarEcgData.timeStamp - first_timeStamp_Polar;
                                    long diff_timeStamp_Polar_millis = diff_timeStamo_Polar/1000000;
                                    // Example: anchor Polar 5000000000 ns and system 100000 ms; a
                                    // packet at 5250000000 ns gives a difference of 250000000 ns,
                                    // which is 250 ms, so the timestamp is 100250.
                                    timeStamp = first_timeStamp_System + diff_timeStamp_Polar_millis;
                                    MyLog.info("polarEcgData.timeStamp: " +polarEcgData.timeStamp + " first_timeStamp_Polar: " + first_timeStamp_Polar + " diff_timeStamo_Polar: " + diff_timeStamo_Polar + " diff_timeStamp_Polar_millis: " + diff_timeStamp_Polar_millis +" first_timeStamp_System: " + first_timeStamp_System);
                                }
                                // Layout is [sample rate, sample/1000, ...], so the array is one
                                // longer than the sample count.
                                float[] values = new float[polarEcgData.samples.size()+1];
                                values[0] = sampelRate;

                                for(int i = 0; i < polarEcgData.samples.size(); i++) {
                                    values[i+1] = polarEcgData.samples.get(i)/1000.0f;
                                }

                                SensorData sensorData = new SensorData(SensorType.BT_ECG_POLAR, timeStamp , values, timeStamp, StateDevice.CONNECTED);
                                EventBus.getDefault().post(new EventBus_Event(EventBus_Constants.Event.MSG_SENSOR_DATA, sensorData));
                                MyLog.info(sensorData.toString());
                            },
                            throwable -> {
                                MyLog.error("Ecg stream failed " + throwable.getMessage());
                                // Clearing the handle lets the next ECG feature announcement start
                                // a new stream instead of toggling off.
                                ecgDisposable = null;
                            }
                    );
        } else {
            MyLog.error("ecgDisposable.dispose");
            // Only the toggle-off path disposes the stream here; onDestroy disposes it as well.
            ecgDisposable.dispose();
            ecgDisposable = null;
        }
    }

    /**
     * Connects to the active hometrainer's H10 sensor, or its H9 sensor when there is no H10.
     * withScan=true first starts a device search; when the search finds the stored id it calls
     * itself again with true, which stops the scan and recurses with false to call connectToDevice
     * and start the 20 s timeout.
     */
    private void command_BT_connect(boolean withScan) {
        MyLog.info("withScan: " + withScan);
        if(withExitService) {
            MyLog.warn("Exit active");
            return;
        }

        Hometrainer hometrainer = AktivSettings.getInstance().getAktivHometrainer();
        // Without an active hometrainer there is no sensor to connect and no state is changed.
        if(hometrainer == null) {
            MyLog.error("hometrainer == null");
            return;
        }

        Sensor sensor = hometrainer.findSensorFor(EquipmentType.POLAR_H10);
        if(sensor == null)
            sensor = hometrainer.findSensorFor(EquipmentType.POLAR_H9);
        // A sensor with no Bluetooth info or no address ends the call here, so later lines can
        // read the address without a null check.
        if (sensor != null && sensor.getBluetoothInfo() != null && sensor.getBluetoothInfo().getDeviceAddress() != null) {
            String deviceName = sensor.getBluetoothInfo().getDeviceName();
            MyLog.info("Device to connect: " + (deviceName == null ? "null" : deviceName) + " " +sensor.getBluetoothInfo().getDeviceAddress() +" withScan: " + withScan);
        } else {
            MyLog.info("Kein Sensor zum verbinden");
            return;
        }

        if(deviceID != null) {
            // Compared case-insensitively, so a request for the device already linked does not
            // start a second connection.
            if (deviceID.equalsIgnoreCase(sensor.getBluetoothInfo().getDeviceAddress())) {
                MyLog.info("Device is actual connected -> do Nothing");
                return;
            }
        }

        MyLog.info("New Device to connect: " + sensor.getBluetoothInfo().getDeviceNameNotNull() + " Address: " + sensor.getBluetoothInfo().getDeviceAddressNotNull());

        String deviceAddress = sensor.getBluetoothInfo().getDeviceAddress();
        // Null addresses were turned away above, so only an empty address reaches onError, which
        // then sends a disconnect.
        if(deviceAddress == null || deviceAddress.isEmpty()) {
            MyLog.warn("Device not found.  Unable to connect.");
            onError(Connector_Error.BluetoothInfo_DeviceAddress_Not_Found, 0);
        } else {
            if(withScan) {
                if(scanDisposable == null) {
                    MyLog.debug("Starting serching");
                    scanDisposable = api.searchForDevice()
                            .observeOn(AndroidSchedulers.mainThread())
                            .subscribe(
                                    polarDeviceInfo -> {
                                        MyLog.info(polarDeviceInfo.getDeviceId() + " -> " + polarDeviceInfo.getAddress());
                                        // The scan result's device id is compared with the stored
                                        // address string and must match exactly.
                                        if(polarDeviceInfo.getDeviceId().equals(deviceAddress)) {
                                            command_BT_connect(true);
                                        }
                                    },
                                    error -> {
                                        MyLog.error(error.getMessage());
                                        // Clearing the handle after a scan error lets the next
                                        // withScan call start a new search instead of taking the
                                        // stop branch.
                                        scanDisposable = null;
                                    },
                                    () -> MyLog.info("run")
                            );
                    onConnectionStateChange(StateDevice.SEARCHING);
                } else {
                    MyLog.info("Stop scan");
                    scanDisposable.dispose();
                    scanDisposable = null;
                    // Reached by the found-device callback and by any repeated scan request while
                    // a search is running; both stop the scan and connect directly.
                    command_BT_connect(false);
                }
            } else {
                MyLog.debug("Trying to create a new connection.");
                try {
                    // An exception is only logged; the timeout is still started, so a failed
                    // attempt ends in the timeout path.
                    api.connectToDevice(deviceAddress);
                } catch (Exception e) {
                    MyLog.error(e.getMessage());
                }
                startTimeOut();
                onConnectionStateChange(StateDevice.CONNECTING);
            }
        }
    }

    /**
     * Stores the exit flag and stops both timers. It then asks the SDK to drop the link, and the
     * cleanup follows when deviceDisconnected calls back. Without a current device id, nothing is
     * sent to the SDK.
     */
    private void command_BT_disconnect(boolean withExitService) {
        MyLog.info("withExitService: " + withExitService);
        this.withExitService = withExitService;

        resetTimeOut();
        resetTimeOut_RR_Interval();

        if (api != null && deviceID != null) {
            MyLog.info("disConnect");
            try {
                api.disconnectFromDevice(deviceID);
            } catch (PolarInvalidArgument polarInvalidArgument) {
                MyLog.warn(polarInvalidArgument.getMessage());
            }
        } else {
            MyLog.warn("disConnect -> mManager == null");
        }
    }

    /**
     * Calls api.cleanup, forgets the device id and reports NONE. The api check comes after the
     * Utils permission check; when that check returns true, onError is reported and nothing else
     * is done.
     */
    private void command_BT_close() {
        MyLog.info("");

        if(Utils.checkAndroid12BluetoothPermission(this)) {
            MyLog.error("No Bluetooth permission");
            onError(Connector_Error.Bluetooth_No_Permission, 0);
            return;
        }

        if(api != null) {
            try {
                api.cleanup();
                MyLog.warn("api.cleanup");
            } catch (Exception e) {
                MyLog.error(e.getMessage());
            }
        } else {
            MyLog.warn("api == null");
        }
        // Clearing the id lets a later connect to the same address get past the already-connected
        // check.
        deviceID = null;

        onConnectionStateChange(StateDevice.NONE);
    }

    /**
     * Called from deviceDisconnected. The id is cleared before closing so that nothing else treats
     * the device as still connected.
     */
    private void onDisconnected() {
        MyLog.info("");

        deviceID = null;

        command_BT_close();
        onConnectionStateChange(StateDevice.NONE);

        // Carries the exit flag so listeners can tell a shutdown disconnect from an ordinary one.
        EventBus.getDefault().post(new EventBus_Event(EventBus_Constants.Event.RESULT_BTLE_POLAR_DISCONNECTED, withExitService));
    }

    /**
     * Chooses a recovery for each error. Link and setup errors send a disconnect; timeouts close
     * the API and post BTLE_POLAR_CONNECT with scanning; the remaining listed errors close the API
     * and post BTLE_POLAR_CONNECT with scanning only when gattError is 133. Errors not listed do
     * nothing.
     */
    private void onError(Connector_Error connectorError, int gattError) {
        MyLog.info("connectorError: " + connectorError.toString());

        switch (connectorError) {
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
                command_BT_disconnect(false);
                break;
            case BluetoothConnection_Timeout:
            case Protokoll_Timeout:
                MyLog.error("Fire Timeout");
                command_BT_close();
                // Posted instead of called directly, so the reconnect runs later through onEvent
                // on the main thread.
                EventBus.getDefault().post(new EventBus_Event(EventBus_Constants.Event.BTLE_POLAR_CONNECT, true));
                break;
            case Security_code_incorrect:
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
                if(gattError == 133)
                    EventBus.getDefault().post(new EventBus_Event(EventBus_Constants.Event.BTLE_POLAR_CONNECT, true));
                else
                    EventBus.getDefault().post(new EventBus_Event(EventBus_Constants.Event.BTLE_POLAR_CONNECT, false));
                break;
            default:
                break;
        }
    }

    /**
     * The state is stored even when no Polar sensor is configured; only the sensor update and the
     * change event depend on finding one.
     */
    private void onConnectionStateChange(StateDevice stateDevice) {

        MyLog.info("Polar_BTleService State: " + stateDevice.name());

        this.stateDevice = stateDevice;

        Sensor sensor = null;
        try {
            // The exception is caught because getAktivHometrainer may return no hometrainer; the
            // H9 lookup below then gets the same protection.
            sensor = AktivSettings.getInstance().getAktivHometrainer().findSensorFor(EquipmentType.POLAR_H10);
        } catch (Exception e) {
            MyLog.warn(e.getMessage());
        }
        if(sensor == null) {
            try {
                sensor = AktivSettings.getInstance().getAktivHometrainer().findSensorFor(EquipmentType.POLAR_H9);
            } catch (Exception e) {
                MyLog.warn(e.getMessage());
            }
            if(sensor == null)
                return;
        }

        sensor.setConnectionState(stateDevice);

        // Posted only after the sensor has been updated, so listeners read the new state from the
        // sensor.
        EventBus.getDefault().post(new EventBus_Event(EventBus_Constants.Event.RESULT_SENSOR_CONNECTIONSTATE_CHANGED));
    }

    /**
     * Stores the device id used for streaming and disconnecting, resets the ECG clock anchor and
     * stops the connect timeout before reporting CONNECTED.
     */
    private void onConnected(PolarDeviceInfo polarDeviceInfo)
    {
        MyLog.info("");
        deviceID = polarDeviceInfo.getDeviceId();

        first_timeStamp_Polar = 0;
        first_timeStamp_System = System.currentTimeMillis();

        resetTimeOut();
        onConnectionStateChange(StateDevice.CONNECTED);

    }

    //region BT Timeout

    synchronized void startTimeOut() {
        // Cancels any pending timeout first, so at most one connect timeout is pending. No timer
        // is started while the exit flag is set.
        MyLog.info("");
        resetTimeOut();
        if (mTimeout == null) {
            if(!withExitService) {
                MyLog.info("New TimeOut");
                try {
                    // A daemon timer thread does not keep the process alive. It fires once and is
                    // not rescheduled.
                    mTimeout = new Timer("timeoutTimer_Sensor_Polar", true);
                    mTimeout.schedule(new TimerTask() {
                                          @Override
                                          public void run() {
                                              executeTimeOut();
                                          }
                                      },
                            timeOut);
                } catch (Exception e) {
                    MyLog.error(e.getMessage());
                }
            }
        }
    }

    /**
     * Cancels and drops the connect timer; calling it with no timer pending does nothing.
     */
    synchronized void resetTimeOut() {
        MyLog.info("");
        if (mTimeout != null) {
            if (MyHomeFIT.DEBUG_HOMETRAINER_DATA)
                MyLog.info("Clear");
            mTimeout.cancel();
            mTimeout.purge();
            mTimeout = null;
        }
    }

    private void executeTimeOut() {
        MyLog.info("");
        // The timer runs on its own thread, so onError is handed to the main thread to keep the
        // connect logic on one thread.
        AndroidSchedulers.mainThread().scheduleDirect(() -> onError(Connector_Error.BluetoothConnection_Timeout, 0));
    }

    synchronized void startTimeOut_RR_Interval() {
        // Each RR batch restarts this 10 s timer, so it fires only after 10 s with no RR
        // intervals.
        MyLog.info("");
        resetTimeOut_RR_Interval();
        if (mTimeout_RR_Interval == null) {
            if(!withExitService) {
                MyLog.info("New TimeOut_RR_Interval");
                try {
                    mTimeout_RR_Interval = new Timer("timeoutTimer_Sensor_Polar_RR_Interval", true);
                    mTimeout_RR_Interval.schedule(new TimerTask() {
                                                      @Override
                                                      public void run() {
                                                          executeTimeOut_RR_Interval();
                                                      }
                                                  },
                            timeOut_RR_Interval);
                } catch (Exception e) {
                    MyLog.error(e.getMessage());
                }
            }
        }
    }

    /**
     * Called from disconnect and destroy, so no gap marker is posted once the link is being
     * dropped.
     */
    synchronized void resetTimeOut_RR_Interval() {
        MyLog.info("");
        if (mTimeout_RR_Interval != null) {
            if (MyHomeFIT.DEBUG_HOMETRAINER_DATA)
                MyLog.info("Clear");
            mTimeout_RR_Interval.cancel();
            mTimeout_RR_Interval.purge();
            mTimeout_RR_Interval = null;
        }
    }

    /**
     * Posts one zero-valued RR sample from lastTimeStamp to now to mark the gap. It then moves
     * lastTimeStamp forward, so RR intervals from the next batch that fall inside the gap are
     * rejected.
     */
    private synchronized void executeTimeOut_RR_Interval() {
        long timeStamp = (new org.joda.time.DateTime(DateTimeZone.forTimeZone(TimeZone.getDefault()))).toDateTime(DateTimeZone.UTC).getMillis();
        SensorData sensorData = new SensorData(SensorType.BT_RR_INTERVAL, timeStamp , new float[]{0}, lastTimeStamp, StateDevice.CONNECTED);
        EventBus.getDefault().post(new EventBus_Event(EventBus_Constants.Event.MSG_SENSOR_DATA, sensorData));

        MyLog.info(sensorData.toString());

        lastTimeStamp = timeStamp;
    }

    //endregion

    //endregion

    //region Service_BTleService_LocalBinder
    public class Polar_BTleServiceBinder extends Binder {
        /**
         * Returns the running instance so bound clients in the same process can call its public
         * methods, such as getDeviceID.
         */
        public Polar_BTleService getService() {
            return Polar_BTleService.this;
        }
    }
    //endregion
}
