/*
 * Runs an Android service that connects to a Bluetooth LE cycling speed and cadence sensor,
 * subscribes to its measurements and battery level, and turns them into EventBus events. A
 * BTLE_CSC_CONNECT event starts the connect. The connected GATT callback starts service discovery,
 * and findService then queues every notify or indicate characteristic of the CSC and battery
 * services. processNotify and btGattCallback_onDescriptorWrite then subscribe those
 * characteristics one at a time. Once the queue is empty, the state becomes CONNECTED and
 * processRead starts a battery read repeated every 30 s. decodeCSC keeps the previous wheel and
 * crank counts in fields to derive speed and cadence, and errors and disconnects end in
 * command_BT_close, which releases the GATT and clears the connection state.
 */
package com.nordabex.myhomefit.Service.SensorBT;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.Intent;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.SystemClock;

import com.nordabex.myhomefit.EventBus.EventBus_Constants;
import com.nordabex.myhomefit.EventBus.EventBus_Event;
import com.nordabex.myhomefit.Fields.AktivSettings;
import com.nordabex.myhomefit.Fields.EquipmentType;
import com.nordabex.myhomefit.Fields.Hometrainer;
import com.nordabex.myhomefit.Fields.Sensor;
import com.nordabex.myhomefit.Fields.SensorData;
import com.nordabex.myhomefit.Fields.SensorType;
import com.nordabex.myhomefit.Fields.StateDevice;
import com.nordabex.myhomefit.Service.Helper.Connector_Error;
import com.nordabex.myhomefit.Service.Helper.Uuids;
import com.nordabex.myhomefit.Utility.ByteUtiles;
import com.nordabex.myhomefit.Utility.MyLog;
import com.nordabex.myhomefit.Utility.Utils;

import java.util.ArrayList;
import java.util.List;
import java.util.TimeZone;
import java.util.UUID;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;

public class CSC_BTleService extends Connector_SensorBT_Base {

    /**
     * Delay in milliseconds between battery reads. processRead reposts the runnable with it,
     * giving one read every 30 s while a readable battery characteristic is known.
     */
    private static final long updateBatteryTime = 30000;
    /**
     * Set true by the connected, close and destroy paths and set back to false by processRead.
     * While it is true, a pending UpdateBatteryData run returns without reading, which also ends
     * the loop, because only processRead reposts the runnable.
     */
    private boolean removeUpdateBattery_Handler = false;
    private final Handler updateBattery_Handler = new Handler();
    /**
     * The same runnable instance is posted and removed, so removeCallbacks on this field cancels
     * whatever battery read is pending.
     */
    private final Runnable updateBattery_Runnable = new UpdateBatteryData(this);
    private final static UUID BATTERY_SERVICE_UUID = uuid(0x180F);          //org.bluetooth.service.battery_service
    private final static UUID BATTERY_LEVEL_UUID = uuid(0x2A19);            //org.bluetooth.characteristic.battery_level


    /**
     * Builds a 128-bit UUID by writing the 16-bit id as eight hex digits in front of the standard
     * Bluetooth base UUID; 0x180F gives 0000180F-0000-1000-8000-00805f9b34fb. The digits come out
     * upper case, but UUID.fromString parses the value, so equals comparisons with device UUIDs
     * still match.
     */
    public static UUID uuid(final int id) {
        return UUID.fromString(String.format("%08X-0000-1000-8000-00805f9b34fb", id));
    }

    public static final UUID CSC_SERVICE = uuid(0x1816);
    public static final UUID CSC_MEASUREMENT = uuid(0x2A5B);
    public static final UUID CSC_FEATURE = uuid(0x2A5C);

    public static final UUID SENSOR_LOCATION = uuid(0x2A5D);
    public static final UUID SC_CONTROL_POINT_UUID = uuid(0x2A55);

    private final static UUID GENERIC_ACCESS_SERVICE = uuid(0x1800);
    private final static UUID CHARACTERISTIC_USER_DESCRIPTION_UUID = uuid(0x2901);
    private final static UUID CLIENT_CHARACTERISTIC_CONFIGURATION_UUID =uuid(0x2902);

    private final static UUID DEVICE_INFORMATION_SERVICE = uuid(0x180A);
    private final static UUID MANUFACTURER_NAME_UUID = uuid(0x2A29);
    private final static UUID MODEL_NUMBER_UUID = uuid(0x2A24);

    // CSC Feature bitmap
    public static final byte CSC_FEATURE_WHEEL_REV = 0x01;
    public static final byte CSC_FEATURE_CRANK_REV = 0x02;
    public static final byte CSC_FEATURE_MULTIPLE_SENSOR_LOCATION = 0x04;

    /**
     * Values defined for the sensor location characteristic (SENSOR_LOCATION).
     */
    public static final byte SENSOR_LOCATION_OTHER = 0x00;
    public static final byte SENSOR_LOCATION_TOP_OF_SHOE = 0x01;
    public static final byte SENSOR_LOCATION_IN_SHOE = 0x02;
    public static final byte SENSOR_LOCATION_HIP = 0x03;
    public static final byte SENSOR_LOCATION_FRONT_WHEEL = 0x04;
    public static final byte SENSOR_LOCATION_LEFT_CRANK = 0x05;
    public static final byte SENSOR_LOCATION_RIGHT_CRANK = 0x06;
    public static final byte SENSOR_LOCATION_LEFT_PEDAL = 0x07;
    public static final byte SENSOR_LOCATION_RIGHT_PEDAL = 0x08;
    public static final byte SENSOR_LOCATION_FROT_HUB = 0x09;
    public static final byte SENSOR_LOCATION_REAR_DROPOUT = 0x0A;
    public static final byte SENSOR_LOCATION_CHAINSTAY = 0x0B;
    public static final byte SENSOR_LOCATION_REAR_WHEEL = 0x0C;
    public static final byte SENSOR_LOCATION_REAR_HUB = 0x0D;
    public static final byte SENSOR_LOCATION_CHEST = 0x0E;
    public static final byte SENSOR_LOCATION_SPIDER = 0x0F;
    public static final byte SENSOR_LOCATION_CHAIN_RING = 0x10;

    /**
     * Number of consecutive measurements with an unchanged event time after which decodeCSC posts
     * zero speed or zero cadence.
     */
    protected final static int MAX_IDENTICAL = 6;

    /**
     * Multiplier from wheel revolutions per second to the posted speed. It starts at 1.0 and is
     * replaced by the CSC sensor's speed calibration factor on each wheel sample, when such a
     * sensor exists.
     */
    protected double mCalibrationFactor = 1.0;

    /**
     * False until the first wheel or crank sample has been stored; a difference needs two samples,
     * so the first one only seeds the mLast fields.
     */
    protected boolean mLastWheelRevolutionsValid = false;
    protected boolean mLastCrankRevolutionsValid = false;

    /**
     * Wheel count recorded when a wheel sample arrives while no previous wheel value is valid.
     */
    protected long mInitWheelRevolutions = 0;
    protected long mLastWheelRevolutions = 0;
    /**
     * Event times are the sensor's uint16 values in 1/1024 s, kept raw so that decodeCSC can mask
     * the difference across the wrap.
     */
    protected long mLastWheelEventTime = 0;

    protected long mLastCrankRevolutions = 0;
    protected long mLastCrankEventTime = 0;
    /**
     * Count of consecutive samples whose event time equals the previous one; it is reset to 0 as
     * soon as the time changes.
     */
    protected int mIdenticalWheelTime = 0;
    protected int mIdenticalCrankTime = 0;

    /**
     * Battery Level characteristic remembered during discovery, but only when it has the read
     * property. While it is null, processRead does nothing and no polling starts.
     */
    private BluetoothGattCharacteristic batteryCharacteristic = null;

    /**
     * Queue entry pairing a characteristic with the kind of subscription to write: notifications
     * when notify is true, indications otherwise.
     */
    static class NotifyIndicateCharacteristic {
        BluetoothGattCharacteristic bluetoothGattCharacteristic;
        boolean notify;
    }

    /**
     * Queue of characteristics still to subscribe. findService appends to it, processNotify always
     * works on element 0, and a successful descriptor write removes element 0, so only one
     * descriptor write is in flight at a time. command_BT_close clears it.
     */
    ArrayList<NotifyIndicateCharacteristic> notify_gattCharacteristics = new ArrayList<>();

    /* ********************************************************************************************
     * private Member
     * ********************************************************************************************/
    private static class UpdateBatteryData implements Runnable {
        final CSC_BTleService outerClass;

        UpdateBatteryData(CSC_BTleService outerClass) {
            this.outerClass = outerClass;
        }

        @Override
        public void run() {
            if(outerClass.removeUpdateBattery_Handler) {
                MyLog.warn("Wird aber nicht mehr ausgef\u00fchrt");
                return;
            }
            // processRead performs the read and posts this runnable again, which keeps the 30 s
            // cycle going.
            outerClass.processRead();
        }
    }

    /**
     * Parses a CSC Measurement value: a flags byte, then an optional wheel block (uint32
     * revolutions, uint16 event time) and an optional crank block (uint16 revolutions, uint16
     * event time). index moves past each block present, so crank data is read from offset 7 when
     * wheel data precedes it and from offset 1 otherwise. Speed and cadence are the change since
     * the previous sample stored in the mLast fields.
     */
    private void decodeCSC(BluetoothGattCharacteristic characteristic)
    {
        // The base class timeout is started on every measurement, the same call made when the GATT
        // connection comes up.
        startTimeOut();
        int index;

        // Byte 0 of the measurement is its flags field. Bit 0x01 announces the wheel block and bit
        // 0x02 the crank block, tested with the CSC_FEATURE constants.
        int featureFlags = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, 0);

        boolean wheelRevPresent = (featureFlags & CSC_FEATURE_WHEEL_REV) == 0x01;
        boolean crankRevPresent = (featureFlags & CSC_FEATURE_CRANK_REV) == 0x02;

        long revolutions;
        long time;

        // Looked up once per measurement. Both blocks use it to mark the sensor's capabilities.
        Hometrainer aktivHometrainer = AktivSettings.getInstance().getAktivHometrainer();


        index = 1;
        if (wheelRevPresent) {

            // The first wheel sample that finds supportSpeed other than 2 sets it to 2 and posts
            // RESULT_SENSOR_UPDATE_FEATURE; later samples find 2 and post nothing. The calibration
            // factor is read again on every sample, so a changed setting affects the next speed.
            if (aktivHometrainer != null && aktivHometrainer.getSensors() != null) {
                Sensor sensor = aktivHometrainer.findSensorFor(EquipmentType.CSC_BT);
                if (sensor != null) {
                    if (sensor.getSupportSpeed() != 2) {
                        sensor.setSupportSpeed(2);

                        EventBus.getDefault().post(new EventBus_Event(EventBus_Constants.Event.RESULT_SENSOR_UPDATE_FEATURE));
                    }
                    mCalibrationFactor = sensor.getCalibrationFactorSpeed();
                }
            }

            revolutions = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT32, index); index += 4;
            time = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT16, index); index += 2;

            MyLog.info("revolutions: " + revolutions + ", time: " + time);

            if (mLastWheelRevolutionsValid)
            {
                double kmh;
                // Only a changed event time produces a value. The uint16 time wraps at 65536, so
                // the difference is taken across the wrap, and an equal time counts as an
                // identical time.
                long timeDiff = (time - mLastWheelEventTime) & 0xFFFF;
                if (timeDiff > 0) {
                    mIdenticalWheelTime = 0;
                    long revDiff = (revolutions - mLastWheelRevolutions);

                    MyLog.info("revDiff=" + revDiff + ", timeDiff=" + timeDiff);

                    // Event times count in 1/1024 s. For example, 3 revolutions over a timeDiff of
                    // 1536 ticks give 3 * 1024 / 1536 = 2.0 revolutions per second.
                    double rps = (((double) revDiff) // number of revolutions
                            * 1024.0) // ticks per second
                            / ((double) timeDiff); // ticks

                    // Speed is revolutions per second multiplied only by mCalibrationFactor; with
                    // the factor 1.0 the example above posts 2.0. Any wheel circumference or unit
                    // conversion comes from the factor.
                    kmh = mCalibrationFactor * rps;

                    MyLog.info("got new speed: " + kmh);

                    EventBus.getDefault().post(new EventBus_Event(
                            EventBus_Constants.Event.MSG_SPEED, kmh));

                } else {
                    // An unchanged event time means the wheel reported no new event. At the sixth
                    // such sample in a row, zero speed is posted, and again on each further one,
                    // since the counter keeps rising until the time changes.
                    mIdenticalWheelTime++;
                    if (mIdenticalWheelTime >= MAX_IDENTICAL) {
                        kmh = 0.0;
                        MyLog.info("" + mIdenticalWheelTime + " identical wheel times => reset speed to zero");
                        EventBus.getDefault().post(new EventBus_Event(
                                EventBus_Constants.Event.MSG_SPEED, kmh));
                    }
                }
            } else
                mInitWheelRevolutions = revolutions;

            // Stored after every wheel sample, including identical-time ones, so the next
            // difference is measured from the latest sample.
            mLastWheelRevolutions = revolutions;
            mLastWheelEventTime = time;

            mLastWheelRevolutionsValid = true;
        }


        // index already points past the wheel block when that block was present.
        if (crankRevPresent) {
            revolutions = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT16, index); index += 2;
            time = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT16, index); index += 2;

            MyLog.info("revolutions: " + revolutions + ", time: " + time);

            // Same one-time capability marking as for speed, here for cadence; no calibration
            // factor applies to cadence.
            if (aktivHometrainer != null && aktivHometrainer.getSensors() != null) {
                Sensor sensor = aktivHometrainer.findSensorFor(EquipmentType.CSC_BT);
                if (sensor != null) {
                    if (sensor.getSupportRPM() != 2) {
                        sensor.setSupportRPM(2);

                        EventBus.getDefault().post(new EventBus_Event(EventBus_Constants.Event.RESULT_SENSOR_UPDATE_FEATURE));
                    }
                }
            }


            if (mLastCrankRevolutionsValid)
            {
                double rpm;
                long timeDiff = (time - mLastCrankEventTime) & 0xFFFF;
                if (timeDiff > 0) {
                    mIdenticalCrankTime = 0;
                    // The crank counter is uint16, so the difference is masked to 16 bits to
                    // survive the wrap: a last count of 65534 and a new count of 2 give (2 -
                    // 65534) & 0xFFFF = 4.
                    long revDiff = (revolutions - mLastCrankRevolutions) & 0xFFFF;

                    MyLog.info("revDiff=" + revDiff + ", timeDiff=" + timeDiff);

                    double rps = (((double) revDiff) // number of revolutions
                            * 1024.0) // ticks per second
                            / ((double) timeDiff); // ticks

                    // Two revolutions in 1536 ticks give 1.333 revolutions per second, which is 80
                    // rpm. The value is posted cast to int, so fractions are cut off.
                    rpm = rps * 60.0;

                    MyLog.info("got new cadence: " + rpm);

                    EventBus.getDefault().post(new EventBus_Event(
                            EventBus_Constants.Event.MSG_CADENCE, (int) rpm));

                } else {
                    // The crank counterpart of the zero-speed rule: six consecutive unchanged
                    // crank times post cadence 0.
                    mIdenticalCrankTime++;
                    if (mIdenticalCrankTime >= MAX_IDENTICAL) {
                        rpm = 0.0;
                        MyLog.info("" + mIdenticalCrankTime + " identical crank times => reset cadence to zero");
                        EventBus.getDefault().post(new EventBus_Event(
                                EventBus_Constants.Event.MSG_CADENCE, (int) rpm));
                    }
                }
            }
            // No separate first-sample branch exists here; the first crank sample is stored
            // without posting a cadence.
            mLastCrankRevolutions = revolutions;
            mLastCrankEventTime = time;
            mLastCrankRevolutionsValid = true;
        }
    }

    /**
     * A Battery Level value is one uint8 percentage, so only b[0] is read, masked to 0..255. A
     * null value is logged and ignored.
     */
    private void decodeBatteryLevel(byte [] b) {
        if(b == null) {
            MyLog.error("No bytes");
            return;
        }

        MyLog.info("data: " + ByteUtiles.byteArraytoHexString(b));

        int value = b[0] & 0xFF;
        MyLog.info("Battery: " + value);

        // getMillis gives epoch milliseconds, the same instant whichever zone the DateTime
        // carries.
        long dateTime = new DateTime(DateTimeZone.forTimeZone(TimeZone.getDefault())).toDateTime(DateTimeZone.UTC).getMillis();

        // The float array carries the CSC equipment id followed by the level, and the same
        // timestamp fills both time arguments.
        SensorData sensorData = new SensorData(SensorType.BATTERY, dateTime, new float[] { EquipmentType.CSC_BT.id(), value}, dateTime, StateDevice.CONNECTED);

        EventBus.getDefault().post(new EventBus_Event(EventBus_Constants.Event.MSG_SENSOR_DATA, sensorData));

        Hometrainer aktivHometrainer = AktivSettings.getInstance().getAktivHometrainer();

        if (aktivHometrainer != null && aktivHometrainer.getSensors() != null) {
            Sensor sensor = aktivHometrainer.findSensorFor(EquipmentType.CSC_BT);
            if (sensor != null) {
                // Marks battery support once, with a single feature event, and stores the latest
                // level on the sensor on every reading.
                if(sensor.getSupportBattery() != 2) {
                    sensor.setSupportBattery(2);

                    EventBus.getDefault().post(new EventBus_Event(EventBus_Constants.Event.RESULT_SENSOR_UPDATE_FEATURE));
                }

                sensor.setBatteryLevel(value);
            }
        }

    }

    /* ********************************************************************************************
     * Service
     * ********************************************************************************************/
    @Override
    public void onCreate() {
        super.onCreate();
        MyLog.info("");

        // Registration happens before the adapter init, so the service receives events even when
        // the init fails. SERVICE_BTLE_CSC_STARTED is posted only after a successful init.
        EventBus.getDefault().register(this);

        if (!init_BT_Adapter()) {
            MyLog.error("No Init BT Adapter");
            return;
        }
        EventBus.getDefault().post(new EventBus_Event(EventBus_Constants.Event.SERVICE_BTLE_CSC_STARTED));
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind returns a new binder whose getService hands back this service instance.
        return new CSC_BTleServiceBinder();
    }

    public class CSC_BTleServiceBinder extends Binder {
        public CSC_BTleService getService() {
            return CSC_BTleService.this;
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        MyLog.info("");

        // Stops the battery loop first. command_BT_close(true) then reports the disconnect with
        // withExitService true before the service leaves the EventBus.
        removeUpdateBattery_Handler = true;
        updateBattery_Handler.removeCallbacks(updateBattery_Runnable);

        resetTimeOut();
        resetScanForDeviceFinish();
        command_BT_close(true);
        EventBus.getDefault().unregister(this);
    }

    /* ********************************************************************************************
     * EventBus
     * ********************************************************************************************/
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(EventBus_Event event) {
        // Delivered on the main thread. ALL_DEVICES_GET_CONNECT_STATUS only reports the current
        // stateDevice again, and events not listed here are ignored.
        switch (event.index) {
            case ALL_DEVICES_GET_CONNECT_STATUS:
                MyLog.info("event: " + event.index);
                callback_onConnectionStateChange(stateDevice);
                break;


            case BTLE_CSC_CONNECT:
                MyLog.info("event: " + event.index);
                final boolean withScan = event.data_boolean;

                Hometrainer aktivHometrainer = AktivSettings.getInstance().getAktivHometrainer();

                // Without an active hometrainer the handler returns with no state report.
                if (aktivHometrainer == null) {
                    MyLog.error("hometrainer == null");
                    return;
                }
                Sensor sensor = aktivHometrainer.findSensorFor(EquipmentType.CSC_BT);
                // Connecting needs a CSC sensor with a stored device address. CONNECTING is
                // reported right after connect is called, and later states come from the GATT
                // callbacks.
                if (sensor != null && sensor.getBluetoothInfo() != null && sensor.getBluetoothInfo().getDeviceAddress() != null) {
                    String name = sensor.getBluetoothInfo().getDeviceName();
                    MyLog.info("Verbinde zu : " + (name == null ? "null" : name) + " " + sensor.getBluetoothInfo().getDeviceAddress() + " withScan: " + withScan);

                    connect(sensor.getBluetoothInfo());

                    callback_onConnectionStateChange(StateDevice.CONNECTING);
                } else
                    MyLog.info("Kein Sensor zum verbinden");
                break;

            case BTLE_CSC_DISCONNECT:
                MyLog.info("event: " + event.index);
                disconnect_BT_Device();
                break;

        }
    }


    /* ********************************************************************************************
     * Bluetooth GattCallback
     * ********************************************************************************************/
    @Override
    protected void btGattCallback_onReadRemoteRssi(BluetoothGatt gatt, int rssi, int status) {
        // RSSI is forwarded only for successful reads; failed reads are dropped.
        if (status == BluetoothGatt.GATT_SUCCESS) {
            callback_onRSSI(rssi);
        }
    }

    @Override
    protected void btGattCallback_onDescriptorRead(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {

    }

    @Override
    protected void btGattCallback_onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {

    }

    @Override
    protected void btGattCallback_onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {

        // Notifications for battery level and CSC measurement go to the same decoders as reads.
        // Other UUIDs are only logged.
        MyLog.info(Uuids.GATTCharacteristicLogString(gatt, characteristic, -1));

        if (characteristic.getUuid().equals(BATTERY_LEVEL_UUID)) {
            decodeBatteryLevel(characteristic.getValue());
        }

        if(CSC_MEASUREMENT.equals(characteristic.getUuid())) {
            decodeCSC(characteristic);
        }
    }


    @Override
    protected void btGattCallback_onCharacteristicRead(BluetoothGatt gatt, final BluetoothGattCharacteristic characteristic, int status) {
        MyLog.info(Uuids.GATTCharacteristicLogString(gatt, characteristic, status));
        // A failed read is dropped without a retry; for the battery, the next scheduled read tries
        // again.
        if (status != BluetoothGatt.GATT_SUCCESS) {
            return;
        }

        if (characteristic.getUuid().equals(BATTERY_LEVEL_UUID)) {
            decodeBatteryLevel(characteristic.getValue());
        }

        if(CSC_MEASUREMENT.equals(characteristic.getUuid())) {
            decodeCSC(characteristic);
        }
    }

    @Override
    protected void btGattCallback_onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
        // substring(4, 8) cuts the 16-bit id out of the UUID string: 00002902-0000-... gives 2902.
        MyLog.info("UUID " + descriptor.getUuid().toString().substring(4, 8) + " Status: " + status);

        // Success removes the finished head of the queue and subscribes the next entry. A failure
        // tears the connection down through callback_onError.
        if (status == BluetoothGatt.GATT_SUCCESS) {
            notify_gattCharacteristics.remove(0);
            processNotify();
        }
        else {
            MyLog.error("Error beim DescriptorWrite " + descriptor.getUuid().toString());
            callback_onError(Connector_Error.BluetoothConnection_Failed);
        }
    }

    @Override
    protected void btGattCallback_onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
        MyLog.info("newState: " + newState);

        // A true result from this check is treated as missing permission, and the state change is
        // not handled.
        if(Utils.checkAndroid12BluetoothPermission(this)) {
            MyLog.error("No Bluetooth permission");
            callback_onError(Connector_Error.Bluetooth_No_Permission);
            return;
        }

        if (newState == BluetoothProfile.STATE_CONNECTED) {
            MyLog.info("Connected to GATT server.");
            startTimeOut();

            // The discovery result arrives in btGattCallback_onServicesDiscovered, which starts
            // the subscriptions.
            MyLog.info("Attempting to start service discovery:" + mBluetoothGatt.discoverServices());
        }
        else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
            // A disconnect with status 133 while no internal scan is active starts a device scan
            // and reports SEARCHING. Any other disconnect reports NONE and closes the GATT through
            // command_BT_disconnect.
            if(!internScanAktiv && status == 133) {
                MyLog.info("Error 133 From GATT -> Start Scan");
                callback_onConnectionStateChange(StateDevice.SEARCHING);
                scanForDevice();
            }
            else {
                callback_onConnectionStateChange(StateDevice.NONE);
                command_BT_disconnect();
                MyLog.info("Disconnected from GATT server. Status=" + status);
            }
        }
    }


    @Override
    protected void btGattCallback_onServicesDiscovered(BluetoothGatt gatt, int status) {
        if (status == BluetoothGatt.GATT_SUCCESS) {

            // Subscriptions start only when findService reports the CSC service. Otherwise the
            // connection is torn down with a NoUUID error.
            if (findService(gatt.getServices())) {
                MyLog.info("Finished - No Error");
                processNotify();
            }
            else {
                MyLog.error("Finished - Error");
                callback_onError(Connector_Error.BluetoothConnection_NoUUID_Found);
            }
        }
        else {
            MyLog.warn("onServicesDiscovered received: " + status);
            callback_onError(Connector_Error.BluetoothConnection_Failed);
        }
    }


    /**
     * Walks every service and characteristic, logging each one. It queues the notify or indicate
     * characteristics of the CSC and battery services in discovery order and remembers a readable
     * Battery Level characteristic. The result is whether the CSC service was seen, which decides
     * whether subscriptions start.
     */
    private boolean findService(List<BluetoothGattService> gattServices) {
        if (gattServices == null)
            return true;
        MyLog.info(">>>>>>>>> Find BLE Service <<<<<<<<<<");
        boolean cscFound = false;
        for (BluetoothGattService service : gattServices) {

            MyLog.info(service.getUuid().toString());
            if (CSC_SERVICE.equals(service.getUuid()))
                cscFound = true;

            for (BluetoothGattCharacteristic characteristic : service.getCharacteristics()) {
                MyLog.info("Found Client Characteristic: " + characteristic.getUuid().toString() + " - Properties: " + characteristic.getProperties() + " Permission: " + characteristic.getPermissions());
                int charaProp = characteristic.getProperties();
                int permission = characteristic.getPermissions();

                boolean NOTIFY, INDICATE;
                // When a characteristic offers both notify and indicate, the entry stores notify
                // as true, so processNotify enables notifications.
                NOTIFY = (charaProp & BluetoothGattCharacteristic.PROPERTY_NOTIFY) == BluetoothGattCharacteristic.PROPERTY_NOTIFY;
                INDICATE = (charaProp & BluetoothGattCharacteristic.PROPERTY_INDICATE) == BluetoothGattCharacteristic.PROPERTY_INDICATE;

                // The string comparison ignores case; UUID.toString gives lower case, so the
                // result matches a UUID equals check.
                if (service.getUuid().toString().equalsIgnoreCase(CSC_SERVICE.toString())) {
                    if(NOTIFY || INDICATE) {
                        {
                            NotifyIndicateCharacteristic notifyIndicateCharacteristic = new NotifyIndicateCharacteristic();
                            notifyIndicateCharacteristic.bluetoothGattCharacteristic = characteristic;
                            notifyIndicateCharacteristic.notify = NOTIFY;
                            notify_gattCharacteristics.add(notifyIndicateCharacteristic);
                        }

                        Uuids.GATTCharacteristic gattCharacteristic = Uuids.GATTCharacteristic.getCharacteristicForUUID(characteristic.getUuid());
                        MyLog.info("Add Notify: " + ((gattCharacteristic != null) ? gattCharacteristic.getName() : "Unbekannt"));
                    }
                }

                if (service.getUuid().toString().equalsIgnoreCase(BATTERY_SERVICE_UUID.toString())) {
                    MyLog.info("batterySupported: true");
                    if(NOTIFY || INDICATE) {
                        {
                            NotifyIndicateCharacteristic notifyIndicateCharacteristic = new NotifyIndicateCharacteristic();
                            notifyIndicateCharacteristic.bluetoothGattCharacteristic = characteristic;
                            notifyIndicateCharacteristic.notify = NOTIFY;
                            notify_gattCharacteristics.add(notifyIndicateCharacteristic);
                        }

                        Uuids.GATTCharacteristic gattCharacteristic = Uuids.GATTCharacteristic.getCharacteristicForUUID(characteristic.getUuid());
                        MyLog.info("Add Notify: " + ((gattCharacteristic != null) ? gattCharacteristic.getName() : "Unbekannt"));
                    }

                    // Polling needs the read property, and notify support is queued separately
                    // above. A sensor offering both is subscribed and also read every 30 s.
                    if (characteristic.getUuid().toString().equalsIgnoreCase(BATTERY_LEVEL_UUID.toString())) {
                        if ((characteristic.getProperties() & BluetoothGattCharacteristic.PROPERTY_READ) == BluetoothGattCharacteristic.PROPERTY_READ)
                            batteryCharacteristic = characteristic;
                    }
                }
            }
        }

        return cscFound;
    }


    @Override
    protected void callback_onConnected() {
        MyLog.info("");

        // Stops any pending battery read before CONNECTED is reported. processNotify calls
        // processRead right after this, which starts the loop again.
        removeUpdateBattery_Handler = true;
        updateBattery_Handler.removeCallbacks(updateBattery_Runnable);

        callback_onConnectionStateChange(StateDevice.CONNECTED);
    }

    @Override
    protected void callback_onDisconnected() {

        MyLog.info("");
        callback_onConnectionStateChange(StateDevice.NONE);
        // Listeners get withExitService with the event: true when the service is being destroyed,
        // false for a plain disconnect.
        EventBus.getDefault().post(new EventBus_Event(EventBus_Constants.Event.RESULT_BTLE_CSC_DISCONNECTED, withExitService));
    }

    private void command_BT_disconnect() {
        MyLog.info("");
        // Timeout and RSSI are cleared before the close, so listeners see RSSI 0.
        resetTimeOut();
        callback_onRSSI(0);
        // callback_onDisconnected runs inside command_BT_close after withExitService is set.
        command_BT_close(false);
    }

    /**
     * Reports the disconnect first. Then, if the permission check passes, it closes the GATT and
     * clears the connection fields, the subscription queue and the battery loop.
     */
    private void command_BT_close(boolean w_Exit_Service){
        MyLog.info("withExitService: " + w_Exit_Service);
        withExitService = w_Exit_Service;
        callback_onDisconnected();

        if(Utils.checkAndroid12BluetoothPermission(this)) {
            MyLog.error("No Bluetooth permission");
            callback_onError(Connector_Error.Bluetooth_No_Permission);
            return;
        }

        if (mBluetoothGatt != null) {
            MyLog.warn("mBluetoothGatt closed");
            // An exception from close is only logged. The reference is set to null either way, so
            // a later connect does not reuse this GATT object.
            try {
                mBluetoothGatt.close();
            } catch (Exception e) {
                MyLog.error(e.getMessage());
            }
            mBluetoothGatt = null;
        }

        mBluetooth_Connected_DeviceAddress = null;
        mBluetooth_Connected_DeviceName = null;
        mBluetoothInfo = null;
        // Clearing the queue means a later discovery starts from an empty queue and no stale entry
        // is subscribed.
        notify_gattCharacteristics.clear();
        removeUpdateBattery_Handler = true;
        updateBattery_Handler.removeCallbacks(updateBattery_Runnable);

        callback_onRSSI(0);
        callback_onConnectionStateChange(StateDevice.NONE);
        callback_onClose();
    }

    @Override
    protected void callback_onClose() {
        MyLog.info("");
    }

    @Override
    protected void callback_onError(Connector_Error err) {

        // Connection, GATT and permission errors close the connection through
        // command_BT_disconnect. Both timeout errors first post a cadence of 0, so listeners
        // receive a zero cadence before the close. Errors in the last group are only logged.
        switch (err) {
            case Undefined:
            case BluetoothGatt_Null:
            case BluetoothGatt_No_Connection_Etablistate:
            case BluetoothConnection_Lost:
            case BluetoothGatt_Charateristic_Not_Found:
            case BluetoothGatt_Descriptor_Not_Initiated:
            case BluetoothGatt_Notification_Request_Not_Succesful:
            case BluetoothInfo_Null:
            case BluetoothInfo_DeviceAddress_Empty:
            case BluetoothInfo_DeviceAddress_Not_Found:
            case BluetoothManager_Not_Optain:
            case BluetoothAdapter_Null:
            case BluetoothManager_Not_Initialize:
            case BluetoothGatt_Service_Not_Found:
            case BluetoothConnection_Failed:
            case BluetoothConnection_NoUUID_Found:
            case Bluetooth_No_Permission:
                command_BT_disconnect();
                break;

            case Protokoll_Timeout:
            case BluetoothConnection_Timeout:
                MyLog.error("Fire Timeout MSG_CADENCE");
                EventBus.getDefault().post(new EventBus_Event(EventBus_Constants.Event.MSG_CADENCE, 0));
                command_BT_disconnect();
                break;

            case BluetoothGatt_Tx_Charateristic_Write_Error:
            case BluetoothGatt_Rx_Charateristic_Not_Found:
            case BluetoothGatt_Tx_Charateristic_Not_Found:
                //TODO Wie vorgehen??
                command_BT_disconnect();
                break;

            case Channel_Not_Available:
            case Bad_Request_Parameters:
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
            case Security_code_incorrect:
            case Unrecognized:
            case ANT_Adapter_Not_Available:
            case User_Null:
            case HomeTrainer_Null:
            case SportData_Null:
            case RequestAccess_Failed:
            case Missing_Dependency:
            case ANT_Cancelled:
            case PluginLib_Upgrade_Required:
            case FTMS_Error_No_Resistance_Level_Data:
            case Simulator:
                MyLog.info("Sinnlos");
                break;
        }

    }

    @Override
    protected void callback_onRSSI(int rssi) {
        // Posted for each successful RSSI read and with 0 on disconnect and close.
        EventBus.getDefault().post(new EventBus_Event(EventBus_Constants.Event.RESULT_BTLE_CSC_RSSI, rssi));
    }

    @Override
    protected void callback_onConnectionStateChange(StateDevice state) {
        MyLog.info("CSC_BTleService State: " + state.name());
        // stateDevice is what ALL_DEVICES_GET_CONNECT_STATUS reports again later.
        stateDevice = state;

        Sensor sensor = null;
        // Without an active hometrainer, the chained call throws a NullPointerException. The catch
        // turns that into no sensor, so only stateDevice changes and no event is posted.
        try {
            sensor = AktivSettings.getInstance().getAktivHometrainer().findSensorFor(EquipmentType.CSC_BT);
        }
        catch (Exception e) {
            MyLog.warn(e.getMessage());
            sensor = null;
        }

        if(sensor == null)
            return;

        sensor.setConnectionState(state);
        EventBus.getDefault().post(new EventBus_Event(EventBus_Constants.Event.RESULT_SENSOR_CONNECTIONSTATE_CHANGED));
    }

    /* ********************************************************************************************
     * Process
     * ********************************************************************************************/

    private void processRead() {
        // Reads the battery level once and schedules the next read. The value arrives in
        // btGattCallback_onCharacteristicRead and goes to decodeBatteryLevel.
        if(Utils.checkAndroid12BluetoothPermission(this)) {
            MyLog.error("No Bluetooth permission");
            callback_onError(Connector_Error.Bluetooth_No_Permission);
            return;
        }

        if(batteryCharacteristic != null) {
            Uuids.GATTCharacteristic  gattCharacteristic = Uuids.GATTCharacteristic.getCharacteristicForUUID(batteryCharacteristic.getUuid());

            MyLog.info("Start Lese von " + ((gattCharacteristic != null ) ?  gattCharacteristic.getName() : "Unbekannt") +  "(0x" + BATTERY_LEVEL_UUID.toString().substring(4, 8) + ")");

            // A false result from readCharacteristic is only logged; the next read is still
            // scheduled below.
            boolean b = mBluetoothGatt.readCharacteristic(batteryCharacteristic);
            if (!b)
                MyLog.debug("charateristic readCharacteristic error");

            // Clearing the flag lets the next run read. Removing callbacks before postDelayed
            // keeps at most one pending run.
            removeUpdateBattery_Handler = false;

            updateBattery_Handler.removeCallbacks(updateBattery_Runnable);
            updateBattery_Handler.postDelayed(updateBattery_Runnable, updateBatteryTime);
        }

    }


    /**
     * Handles one step of the subscription queue: it enables local delivery for the head entry and
     * writes its client configuration descriptor. btGattCallback_onDescriptorWrite removes the
     * head and calls this again, until the empty-queue branch finishes the connection.
     */
    private void processNotify() {

        if(notify_gattCharacteristics.isEmpty()) {
            MyLog.info("---- Alle Notifys To Client aktiviert");
            // The first battery read, which also schedules the repeating reads, runs after the
            // state is reported as CONNECTED.
            callback_onConnected();
            processRead();
            return;
        }

        if(Utils.checkAndroid12BluetoothPermission(this)) {
            MyLog.error("No Bluetooth permission");
            callback_onError(Connector_Error.Bluetooth_No_Permission);
            return;
        }

        boolean success = true;
        String bTResultString;

        MyLog.info("---- Neue Notify To Client ---");
        Uuids.GATTCharacteristic gattCharacteristic = Uuids.GATTCharacteristic.getCharacteristicForUUID(notify_gattCharacteristics.get(0).bluetoothGattCharacteristic.getUuid());
        final String characteristicName = (gattCharacteristic != null ) ? gattCharacteristic.getName() : "Unbekannt";

        // setCharacteristicNotification only enables delivery on the Android side; the sensor
        // sends once the descriptor below is written.
        success = mBluetoothGatt.setCharacteristicNotification(notify_gattCharacteristics.get(0).bluetoothGattCharacteristic, true);

        if (success) {
            bTResultString = "success";
        } else {
            bTResultString = "error";
        }

        MyLog.info("setNotification: " + characteristicName + "(" + notify_gattCharacteristics.get(0).bluetoothGattCharacteristic.getUuid().toString().substring(4, 8) + ") => " + bTResultString);

        // Blocks the calling thread for 200 ms between enabling local delivery and writing the
        // descriptor.
        SystemClock.sleep(200);

        BluetoothGattDescriptor descriptor = notify_gattCharacteristics.get(0).bluetoothGattCharacteristic.getDescriptor(CLIENT_CHARACTERISTIC_CONFIGURATION_UUID);
        // The value written follows the entry's notify flag: ENABLE_NOTIFICATION_VALUE for notify
        // entries, ENABLE_INDICATION_VALUE otherwise.
        if (notify_gattCharacteristics.get(0).notify) {
            MyLog.info("Notify");
            descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
        } else {
            MyLog.info("Indicate");
            descriptor.setValue(BluetoothGattDescriptor.ENABLE_INDICATION_VALUE);
        }
        // The outcome of the write arrives in btGattCallback_onDescriptorWrite, which drives the
        // next step of the queue.
        success = mBluetoothGatt.writeDescriptor(descriptor);
        if (success) {
            bTResultString = "success";
        } else {
            bTResultString = "error";
        }
        MyLog.info("writeDescriptor => " + bTResultString);
    }
}
