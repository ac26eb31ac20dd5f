/*
 * Runs an Android service that connects to a Bluetooth LE heart-rate sensor and republishes its
 * readings on the EventBus. A BTLE_HR_CONNECT event starts the connection. The GATT callbacks then
 * run service discovery, findService queues every notify or indicate characteristic of the heart
 * rate and battery services, and processNotify enables them one at a time, each next step
 * triggered from btGattCallback_onDescriptorWrite. Once the queue is empty, a readable battery
 * level is read and re-read every 30 seconds, and the connection is reported as CONNECTED. Heart
 * rate measurements become a heart rate event plus RR-interval sensor data, while errors, timeouts
 * and disconnects funnel into command_BT_close, which stops battery polling and releases the GATT.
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
import java.util.Arrays;
import java.util.List;
import java.util.TimeZone;
import java.util.UUID;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;

public class HR_BTleService extends Connector_SensorBT_Base
{
    /**
     * Set to true so that a battery runnable already queued returns without reading; processRead
     * sets it back to false each time it schedules the next read.
     */
    private boolean removeUpdateBattery_Handler = false;
    private final Handler updateBattery_Handler = new Handler();
    /**
     * Runnable behind the battery polling loop: each run calls processRead, which reads the
     * battery level and posts this runnable again after updateBatteryTime, until the flag or
     * removeCallbacks stops it.
     */
    private static class UpdateBatteryData implements Runnable {
        final HR_BTleService outerClass;
        UpdateBatteryData(HR_BTleService outerClass) {
            this.outerClass = outerClass;
        }

        @Override
        public void run() {
            if (outerClass.removeUpdateBattery_Handler) {
                MyLog.warn(("Wird aber nicht mehr ausgeführt"));
                return;
            }
            outerClass.processRead();
        }
    }
    private final Runnable updateBattery_Runnable = new UpdateBatteryData(this);
    /**
     * 30 * 1000 = 30000 ms between battery reads.
     */
    private final long updateBatteryTime = 30 * 1000;

    /**
     * Returned from onBind so a bound client can call getService and reach this running service
     * instance directly.
     */
    public class HR_BTleServiceBinder extends Binder {
        public HR_BTleService getService() {
            return HR_BTleService.this;
        }
    }

    /**
     * Expands a 16-bit Bluetooth assigned number into a full 128-bit UUID on the Bluetooth base
     * UUID; for example 0x180D becomes 0000180D-0000-1000-8000-00805f9b34fb.
     */
    public static UUID uuid(final int uuid16) {
        return UUID.fromString(String.format("%08X-0000-1000-8000-00805f9b34fb", Integer.valueOf(uuid16)));
    }
    //BATTERY
    private static final UUID BATTERY_SERVICE_UUID = uuid(0x180F);
    private static final UUID BATTERY_LEVEL_UUID = uuid(0x2A19);
    /**
     * Set by findService only when the battery level characteristic supports reads; while it is
     * null, processRead does nothing and no polling starts.
     */
    private BluetoothGattCharacteristic batteryCharacteristic = null;
    //HR
    public static final UUID HEART_RATE_SERVICE = uuid(0x180D);
    public static final UUID HEART_RATE_MEASUREMENT = uuid(0x2A37);
    public static final UUID HEART_RATE_CONTROL_POINT = uuid(0x2A39);
    private static final UUID GENERIC_ACCESS_SERVICE = uuid(0x1800);
    private static final UUID CHARACTERISTIC_USER_DESCRIPTION_UUID = uuid(0x2901);
    private static final UUID CLIENT_CHARACTERISTIC_CONFIGURATION_UUID = uuid(0x2902);
    /**
     * Queue of characteristics still waiting for their client configuration descriptor write; the
     * head entry is the one in flight, and it is removed only after its write succeeds.
     */
    ArrayList<NotifyIndicateCharacteristic> notify_gattCharacteristics = new ArrayList<>();
    /**
     * Receive time of the previous packet that carried RR intervals, used to drop intervals that
     * would reach back before it; it starts at 0, so the intervals of the first packet are
     * accepted.
     */
    private long lastTimeStamp;

    //
    // Service Implementation <<<
    //
    @Override
    public void onCreate()
    {
        super.onCreate();
        MyLog.info("");
        // Registration happens before any event can arrive and is undone in onDestroy.
        EventBus.getDefault().register(this);

        // If the adapter cannot be initialised, the service stays registered but never posts
        // SERVICE_BTLE_HR_STARTED.
        if (!init_BT_Adapter()) {
            MyLog.error("No Init BT Adapter");
            return;
        }

        EventBus.getDefault().post(new EventBus_Event(EventBus_Constants.Event.SERVICE_BTLE_HR_STARTED));
    }
    @Override
    public IBinder onBind(Intent intent) {
        return new HR_BTleServiceBinder();
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
        MyLog.info("");
        // Battery polling is stopped first so no queued read runs against a GATT that
        // command_BT_close is about to close.
        removeUpdateBattery_Handler = true;
        updateBattery_Handler.removeCallbacks(updateBattery_Runnable);
        resetTimeOut();
        resetScanForDeviceFinish();
        // true marks this close as part of shutting the service down; the flag travels with
        // RESULT_BTLE_HR_DISCONNECTED.
        command_BT_close(true);
        EventBus.getDefault().unregister(this);
    }
    //
    // Service Command <<<
    //
    @Subscribe (threadMode = ThreadMode.MAIN)
    public void onEvent(EventBus_Event event) {

        switch (event.index) {
            case BTLE_HR_CONNECT: {
                MyLog.info("event: " + event.index);
                // withScan is only logged here; connect receives the stored Bluetooth info alone.
                boolean withScan = event.data_boolean;
                Hometrainer hometrainer = AktivSettings.getInstance().getAktivHometrainer();
                if (hometrainer == null) {
                    MyLog.error("hometrainer == null");
                    return;
                }

                Sensor sensor = hometrainer.findSensorFor(EquipmentType.HR_BTLE);
                // A sensor without Bluetooth info or device address only produces a log line and
                // leaves the state untouched.
                if (sensor == null
                        || sensor.getBluetoothInfo() == null
                        || sensor.getBluetoothInfo().getDeviceAddress() == null) {
                    MyLog.info("Kein HR-Sensor zum verbinden");
                } else {
                    MyLog.info("Verbinde zu HR-Sensor: " + sensor.getBluetoothInfo().getDeviceNameNotNull() + " " + sensor.getBluetoothInfo().getDeviceAddress() + " withScan: " + withScan);
                    connect(sensor.getBluetoothInfo());
                    // CONNECTING is reported right after the attempt starts; CONNECTED follows
                    // only after processNotify has enabled all notifications.
                    callback_onConnectionStateChange(StateDevice.CONNECTING);
                }
                break;
            }
            case BTLE_HR_DISCONNECT: {
                MyLog.info("event: " + event.index);
                disconnect_BT_Device();
                break;
            }
            case ALL_DEVICES_GET_CONNECT_STATUS: {
                MyLog.info("event: " + event.index);
                // Re-broadcasts the last stored state so listeners can query it on demand.
                callback_onConnectionStateChange(stateDevice);
                break;
            }
            default:
                break;
        }
    }
    //
    // Service Command >>>
    //

    //
    // Connector => Service <<<
    //
    @Override
    protected void callback_onConnectionStateChange(StateDevice _stateDevice) {
        MyLog.info("State: " + _stateDevice.name());
        // The field is updated even when no sensor is found below, so stateDevice always holds the
        // latest reported state.
        stateDevice = _stateDevice;
        Sensor sensor = null;
        // A missing active hometrainer throws inside this block; the exception is logged and
        // sensor stays null, so no event is posted.
        try {
            Hometrainer hometrainer_aktiv = AktivSettings.getInstance().getAktivHometrainer();
            sensor = hometrainer_aktiv.findSensorFor(EquipmentType.HR_BTLE);
        } catch (Exception e) {
            MyLog.warn(e.getMessage());
        }

        if (sensor == null) return;

        sensor.setConnectionState(stateDevice);

        EventBus.getDefault().post(new EventBus_Event(EventBus_Constants.Event.RESULT_SENSOR_CONNECTIONSTATE_CHANGED));
    }
    @Override
    protected void callback_onRSSI(int rssi) {
    }
    @Override
    protected void callback_onDisconnected() {
        MyLog.info("");
        // Stops battery polling on every disconnect path, since both command_BT_close and
        // onDestroy pass through here.
        removeUpdateBattery_Handler = true;
        updateBattery_Handler.removeCallbacks(updateBattery_Runnable);
        // Sends an RR-interval sensor record in state NONE so listeners learn that the RR stream
        // has ended.
        SensorData sensorData = new SensorData(SensorType.BT_RR_INTERVAL, StateDevice.NONE);
        EventBus.getDefault().post(new EventBus_Event(EventBus_Constants.Event.MSG_SENSOR_DATA, sensorData));
        callback_onConnectionStateChange(StateDevice.NONE);
        // withExitService was set by command_BT_close just before this call.
        EventBus.getDefault().post(new EventBus_Event(EventBus_Constants.Event.RESULT_BTLE_HR_DISCONNECTED, withExitService));
    }
    @Override
    protected void callback_onConnected() {
        MyLog.info("");
        callback_onConnectionStateChange(StateDevice.CONNECTED);
    }
    @Override
    protected void callback_onClose() {
        MyLog.info("");
    }

    /**
     * Common reaction to errors and GATT disconnects: clears the timeout, reports RSSI 0 and
     * closes without the exit flag.
     */
    private void command_BT_Disconnected() {
        MyLog.info("");
        resetTimeOut();
        callback_onRSSI(0);
        command_BT_close(false);
    }

    private void command_BT_close(boolean w_Exit_Service) {
        MyLog.info("withExitService: " + w_Exit_Service);
        // Must be set before callback_onDisconnected, which posts it.
        withExitService = w_Exit_Service;
        callback_onDisconnected();

        // Only logged: callback_onError would disconnect and close again.
        if (Utils.checkAndroid12BluetoothPermission(this)) {
            MyLog.error("No Bluetooth permission");
            return;
        }

        if (mBluetoothGatt != null) {
            MyLog.warn("mBluetoothGatt closed");
            try {
                mBluetoothGatt.close();
            } catch (Exception e) {
                MyLog.error(e.getMessage());
            }
            mBluetoothGatt = null;
        }

        // With the connection details cleared, a later connect starts again from the sensor stored
        // in the active hometrainer.
        mBluetooth_Connected_DeviceAddress = null;
        mBluetooth_Connected_DeviceName = null;
        mBluetoothInfo = null;

        callback_onRSSI(0);
        // Reports NONE a second time after the GATT is released; callback_onDisconnected has
        // already done so once.
        callback_onConnectionStateChange(StateDevice.NONE);
        callback_onClose();
    }
    @Override
    protected void callback_onError(Connector_Error errorCode) {
        // Connection and GATT failures tear the link down, and codes from other device kinds are
        // only logged. Timeouts also publish a heart rate of 0 before disconnecting, and any other
        // value does nothing.
        switch (errorCode){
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
                command_BT_Disconnected();
                break;

            //Sinnlos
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
                break;

            case BluetoothConnection_Timeout:
            case Protokoll_Timeout:
                MyLog.error("Fire Timeout MSG_HEARTRATE");
                // Publishes heart rate 0 so listeners receive a value that replaces the last real
                // reading.
                EventBus.getDefault().post(new EventBus_Event(EventBus_Constants.Event.MSG_HEARTRATE, EquipmentType.HR_BTLE, 0));
                command_BT_Disconnected();
                break;

            default:
                break;
        }
    }
    //
    //BluetoothGattCallback Interface  <<<
    //
    @Override
    protected void btGattCallback_onReadRemoteRssi(BluetoothGatt gatt, int rssi, int status)
    {
        if(status==BluetoothGatt.GATT_SUCCESS) callback_onRSSI(rssi);
    }
    @Override
    protected void btGattCallback_onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic)
    {
        // Battery notifications and heart rate measurements both arrive here; each UUID is routed
        // to its own decoder.
        if (characteristic.getUuid().equals(BATTERY_LEVEL_UUID)) {
            decodeBatteryLevel(characteristic.getValue());
        }
        if (HEART_RATE_MEASUREMENT.equals(characteristic.getUuid())) {
            decodeData2(characteristic);
        }
    }
    @Override
    protected void btGattCallback_onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
    }
    @Override
    protected void btGattCallback_onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status)
    {
        MyLog.info(Uuids.GATTCharacteristicLogString(gatt, characteristic, status));
        // Failed reads are logged above and otherwise ignored; polling goes on because processRead
        // has already scheduled the next run.
        if (status != BluetoothGatt.GATT_SUCCESS) {
            return;
        }

        if (characteristic.getUuid().equals(BATTERY_LEVEL_UUID)) {
            decodeBatteryLevel(characteristic.getValue());
        }
        if (HEART_RATE_MEASUREMENT.equals(characteristic.getUuid())) {
            decodeData2(characteristic);
        }
    }
    @Override
    protected void btGattCallback_onDescriptorRead(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status)
    {
    }
    @Override
    protected void btGattCallback_onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status)
    {
        // substring(4, 8) picks the 16-bit part of a base-UUID string, for example 2902 for the
        // client configuration descriptor.
        MyLog.info("UUID " + descriptor.getUuid().toString().substring(4, 8) + " Status: " + status);

        if (status == BluetoothGatt.GATT_SUCCESS) {
            // The head is removed only on success, so the next processNotify works on the
            // following characteristic; a failed write becomes BluetoothConnection_Failed, which
            // disconnects.
            notify_gattCharacteristics.remove(0);
            processNotify();
        } else {
            MyLog.error("Error beim DescriptorWrite "+descriptor.getUuid().toString());
            callback_onError(Connector_Error.BluetoothConnection_Failed);
        }
    }
    @Override
    protected void btGattCallback_onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {

        MyLog.info("newState: " + newState);
        // When this check returns true, the code treats Bluetooth permission as missing and closes
        // through callback_onError.
        if (Utils.checkAndroid12BluetoothPermission(this)) {
            MyLog.error("No Bluetooth permission");
            callback_onError(Connector_Error.Bluetooth_No_Permission);
            return;
        }

        if (newState == BluetoothProfile.STATE_CONNECTED) {
            MyLog.info("Connected to GATT server.");
            // Starts the timeout when the link comes up; discovery results continue in
            // btGattCallback_onServicesDiscovered.
            startTimeOut();
            MyLog.info("Attempting to start service discovery:" + mBluetoothGatt.discoverServices());
        } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {

            // A disconnect with status 133 while internScanAktiv is false switches to SEARCHING
            // and scans for the device. Any other status, or 133 while internScanAktiv is true,
            // closes the connection, and other newState values are ignored.
            if (!internScanAktiv && status == 133) {
                MyLog.info("Error 133 From GATT -> Start Scan");
                callback_onConnectionStateChange(StateDevice.SEARCHING);
                scanForDevice();
            } else {
                callback_onConnectionStateChange(StateDevice.NONE);
                command_BT_Disconnected();
                MyLog.info("Disconnected from GATT server. Status=" + status);
            }
        }
    }
    @Override
    protected void btGattCallback_onServicesDiscovered(BluetoothGatt gatt, int status) {

        if (status == BluetoothGatt.GATT_SUCCESS) {
            // Discovery counts as successful only if the heart rate service was present; the
            // battery service alone is not enough.
            if (findService(gatt.getServices())) {
                MyLog.info("Finished - No Error");
                processNotify();
            } else {
                MyLog.error("Finished - Error");
                callback_onError(Connector_Error.BluetoothConnection_NoUUID_Found);
            }
        } else {
            MyLog.warn("onServicesDiscovered received: " + status);
            callback_onError(Connector_Error.BluetoothConnection_Failed);
        }
    }
    //
    //BluetoothGattCallback Interface  >>>
    //
    private boolean findService(List<BluetoothGattService> gattServices) {
        // Cleared first so that a repeated discovery does not queue the same characteristics
        // twice.
        notify_gattCharacteristics.clear();
        // Set only inside the characteristic loop, so a heart rate service that lists no
        // characteristics does not count as found.
        boolean heartRateServiceFound = false;
        if (gattServices != null) {
            MyLog.info(">>>>>>>>> Find BLE Service <<<<<<<<<<");
            for (BluetoothGattService gattService : gattServices) {
                MyLog.info(gattService.getUuid().toString());
                List<BluetoothGattCharacteristic> characteristics = gattService.getCharacteristics();
                for (BluetoothGattCharacteristic characteristic : characteristics) {
                    MyLog.info("Found Client Characteristic: " + characteristic.getUuid().toString() + " - Properties: " + characteristic.getProperties() + " Permission: " + characteristic.getPermissions());

                    int charaProp = characteristic.getProperties();

                    // A characteristic offering both notify and indicate is queued with notify
                    // true and is therefore set up for notifications.
                    boolean notify = ((charaProp & BluetoothGattCharacteristic.PROPERTY_NOTIFY) == BluetoothGattCharacteristic.PROPERTY_NOTIFY);
                    boolean indicate = ((charaProp & BluetoothGattCharacteristic.PROPERTY_INDICATE) == BluetoothGattCharacteristic.PROPERTY_INDICATE);


                    if (gattService.getUuid().toString().equalsIgnoreCase(HEART_RATE_SERVICE.toString())) {
                        heartRateServiceFound = true;
                        if (notify || indicate) {
                            NotifyIndicateCharacteristic notifyIndicateCharacteristic = new NotifyIndicateCharacteristic();
                            notifyIndicateCharacteristic.bluetoothGattCharacteristic = characteristic;
                            notifyIndicateCharacteristic.notify = notify;
                            notify_gattCharacteristics.add(notifyIndicateCharacteristic);
                            Uuids.GATTCharacteristic gattCharacteristic = Uuids.GATTCharacteristic.getCharacteristicForUUID(characteristic.getUuid());
                            MyLog.info("Add Notify: " + ((gattCharacteristic != null) ? gattCharacteristic.getName() : "Unbekannt"));
                        }
                    }
                    // Battery characteristics with notify or indicate are queued alongside the
                    // heart rate ones; separately, the battery level is kept for polling if it is
                    // readable.
                    if (gattService.getUuid().toString().equalsIgnoreCase(BATTERY_SERVICE_UUID.toString())) {
                        MyLog.info("batterySupported: true");

                        if (notify || indicate) {
                            NotifyIndicateCharacteristic notifyIndicateCharacteristic = new NotifyIndicateCharacteristic();
                            notifyIndicateCharacteristic.bluetoothGattCharacteristic = characteristic;
                            notifyIndicateCharacteristic.notify = notify;
                            notify_gattCharacteristics.add(notifyIndicateCharacteristic);
                            Uuids.GATTCharacteristic gattCharacteristic = Uuids.GATTCharacteristic.getCharacteristicForUUID(characteristic.getUuid());
                            MyLog.info("Add Notify: " + ((gattCharacteristic != null) ? gattCharacteristic.getName() : "Unbekannt"));
                        }
                        if (characteristic.getUuid().toString().equalsIgnoreCase(BATTERY_LEVEL_UUID.toString())) {
                            if ((characteristic.getProperties() & BluetoothGattCharacteristic.PROPERTY_READ) == BluetoothGattCharacteristic.PROPERTY_READ) {
                                batteryCharacteristic = characteristic;
                            }
                        }
                    }
                }
            }
        }
        return heartRateServiceFound;
    }

    /**
     * Reads the battery level once and reschedules itself through updateBattery_Handler; calling
     * removeCallbacks before postDelayed keeps at most one run pending.
     */
    private void processRead() {
        if (Utils.checkAndroid12BluetoothPermission(this)) {
            MyLog.error("No Bluetooth permission");
            callback_onError(Connector_Error.Bluetooth_No_Permission);
            return;
        }

        if(batteryCharacteristic!=null)
        {
            Uuids.GATTCharacteristic readGattCharacteristic = Uuids.GATTCharacteristic.getCharacteristicForUUID(batteryCharacteristic.getUuid());
            MyLog.info("Start Lese von " + ((readGattCharacteristic != null) ? readGattCharacteristic.getName() : "Unbekannt") + "(0x" + BATTERY_LEVEL_UUID.toString().substring(4, 8) + ")");

            // A rejected read is only logged, and the next attempt comes with the next scheduled
            // run; a successful read answers in btGattCallback_onCharacteristicRead.
            if (mBluetoothGatt.readCharacteristic(batteryCharacteristic)==false) {
                MyLog.debug("charateristic readCharacteristic error");
            };
            removeUpdateBattery_Handler = false;
            updateBattery_Handler.removeCallbacks(updateBattery_Runnable);
            updateBattery_Handler.postDelayed(updateBattery_Runnable, updateBatteryTime);
        }
    }

    /**
     * Enables one queued characteristic per call by setting local notification and writing its
     * client configuration descriptor, then waits for btGattCallback_onDescriptorWrite to remove
     * it and call back here. With an empty queue it starts battery polling and reports CONNECTED,
     * so CONNECTED is reached only after every queued descriptor write succeeded.
     */
    private void processNotify()
    {
        if (notify_gattCharacteristics.isEmpty()) {
            MyLog.info("---- Alle Notifys To Client aktiviert");
            processRead();
            callback_onConnected();
            return;
        }

        if (Utils.checkAndroid12BluetoothPermission(this)) {
            MyLog.error("No Bluetooth permission");
            callback_onError(Connector_Error.Bluetooth_No_Permission);
            return;
        }

        MyLog.info("---- Neue Notify To Client ---");

        Uuids.GATTCharacteristic characteristic = Uuids.GATTCharacteristic.getCharacteristicForUUID(notify_gattCharacteristics.get(0).bluetoothGattCharacteristic.getUuid());
        String name = (characteristic != null) ? characteristic.getName() : "Unbekannt";

        // setCharacteristicNotification enables delivery on the phone side only; the device starts
        // sending after the descriptor write below.
        boolean bNotify = mBluetoothGatt.setCharacteristicNotification(notify_gattCharacteristics.get(0).bluetoothGattCharacteristic, true);
        MyLog.info("setNotification: " + name + "(" + notify_gattCharacteristics.get(0).bluetoothGattCharacteristic.getUuid().toString().substring(4, 8) + ") => " + (bNotify ? "success" : "error"));

        // Blocks the calling thread for 200 ms between the two steps.
        SystemClock.sleep(200);

        BluetoothGattDescriptor clientConfigurationDescriptor = notify_gattCharacteristics.get(0).bluetoothGattCharacteristic.getDescriptor(CLIENT_CHARACTERISTIC_CONFIGURATION_UUID);
        // The notify flag from findService picks ENABLE_NOTIFICATION_VALUE or
        // ENABLE_INDICATION_VALUE; an entry with notify false is indicate-only.
        if (notify_gattCharacteristics.get(0).notify) {
            MyLog.info("Notify");
            clientConfigurationDescriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
        } else {
            MyLog.info("Indicate");
            clientConfigurationDescriptor.setValue(BluetoothGattDescriptor.ENABLE_INDICATION_VALUE);
        }
        boolean isWriteDescriptor = mBluetoothGatt.writeDescriptor(clientConfigurationDescriptor);
        MyLog.info("writeDescriptor => " + (isWriteDescriptor ? "success" : "error"));
    }

    /**
     * One queue entry: the characteristic, and whether notifications (true) or indications (false)
     * are to be enabled.
     */
    static class NotifyIndicateCharacteristic {
        BluetoothGattCharacteristic bluetoothGattCharacteristic;
        boolean notify;
    }

    private void decodeBatteryLevel(byte[] data)
    {
        if (data == null) {
            MyLog.error("No bytes");
            return;
        }

        MyLog.info("data: " + ByteUtiles.byteArraytoHexString(data));  //Hex
        // Masks the signed byte to 0-255, so 0x64 gives 100 and 0xFF gives 255 rather than -1.
        int battery = data[0] & 0xff;
        MyLog.info("Battery: " + battery);

        // Taking the local zone and converting it to UTC still yields the epoch milliseconds of
        // the current instant.
        long timeStamp = new DateTime(DateTimeZone.forTimeZone(TimeZone.getDefault())).toDateTime(DateTimeZone.UTC).getMillis();
        // The float values carry the HR_BTLE equipment id followed by the battery level.
        SensorData sensorData = new SensorData(SensorType.BATTERY, timeStamp, new float[]{EquipmentType.HR_BTLE.id(), battery}, timeStamp, StateDevice.CONNECTED);
        EventBus.getDefault().post(new EventBus_Event(EventBus_Constants.Event.MSG_SENSOR_DATA, sensorData));


        Hometrainer hometrainer_aktiv = AktivSettings.getInstance().getAktivHometrainer();
        if (hometrainer_aktiv != null && hometrainer_aktiv.getSensors() != null) {
            Sensor sensor_hr = hometrainer_aktiv.findSensorFor(EquipmentType.HR_BTLE);
            if (sensor_hr != null) {
                // RESULT_SENSOR_UPDATE_FEATURE is posted only when the stored flag changes to 2,
                // so repeated readings update the level without reposting.
                if (sensor_hr.getSupportBattery()!=2) {
                    sensor_hr.setSupportBattery(2);
                    EventBus.getDefault().post(new EventBus_Event(EventBus_Constants.Event.RESULT_SENSOR_UPDATE_FEATURE));
                }
                sensor_hr.setBatteryLevel(battery);
            }
        }
    }
    //
    // HR Protokoll <<<
    //
    private void decodeData(final BluetoothGattCharacteristic characteristic) {
        startTimeOut();

        final int format = (characteristic.getProperties() & 0x01) != 0 ? BluetoothGattCharacteristic.FORMAT_UINT16 : BluetoothGattCharacteristic.FORMAT_UINT8;
        final int hr = characteristic.getIntValue(format, 1);

        MyLog.debug("Received heart rate: " + hr);
        EventBus.getDefault().post(new EventBus_Event(EventBus_Constants.Event.MSG_HEARTRATE, EquipmentType.HR_BTLE, hr));
    }

    /**
     * Decodes one Heart Rate Measurement packet. It publishes the heart rate, marks HRC and HRV
     * support on the active sensor, and publishes the RR intervals placed backwards in time from
     * now.
     */
    private void decodeData2(final BluetoothGattCharacteristic characteristic) {
        // Called on every measurement, so each packet restarts the timeout that was started at
        // connection.
        startTimeOut();

        long timeStamp_Now = new DateTime(DateTimeZone.forTimeZone(TimeZone.getDefault())).toDateTime(DateTimeZone.UTC).getMillis();
        int hr = extractHeartRate(characteristic);
        extractContact(characteristic);
        extractEnergyExpended(characteristic);
        Integer[] rrinterval = extractBeatToBeatInterval(characteristic);
        MyLog.debug("Received heart rate: " + hr + " rr: " + Arrays.toString(rrinterval));
        EventBus.getDefault().post(new EventBus_Event(EventBus_Constants.Event.MSG_HEARTRATE, EquipmentType.HR_BTLE, hr));

        Hometrainer hometrainer = AktivSettings.getInstance().getAktivHometrainer();
        if (hometrainer != null && hometrainer.getSensors() != null) {
            Sensor sensor = hometrainer.findSensorFor(EquipmentType.HR_BTLE);
            if (sensor != null && sensor.getSupportHRC() != 2) {
                sensor.setSupportHRC(2);
                EventBus.getDefault().post(new EventBus_Event(EventBus_Constants.Event.RESULT_SENSOR_UPDATE_FEATURE));
            }
        }

        // Packets without RR intervals end here and leave lastTimeStamp unchanged.
        if (rrinterval==null || rrinterval.length==0) return;

        long timeStamp = timeStamp_Now;
        float[] rrIntervalValue = new float[rrinterval.length];

        // Walks the intervals backwards from now, moving timeStamp back by each accepted interval.
        // Example: now 10000, lastTimeStamp 9000, intervals [800, 700]: 800 gives 9200 > 9000 and
        // is kept, 700 would give 8500 and is skipped, so values are [800, 0] and the record
        // starts at 9200.
        for (int i = 0; i < rrinterval.length; i++)
        {
            Integer integer = rrinterval[i];
            // Zero and skipped intervals stay 0 in rrIntervalValue, which keeps it the same length
            // as the input.
            if (integer != 0) {
                long calcBeforeTimeStamp = timeStamp - integer;
                if (calcBeforeTimeStamp > lastTimeStamp) {
                    rrIntervalValue[i] = integer;
                    timeStamp = timeStamp - integer;
                } else {
                    MyLog.warn("Skip rrIntervalValue: (calcBeforeTimeStamp - integer) < lastTimeStamp: (" + timeStamp + " - " + integer + ") = " + calcBeforeTimeStamp + " < " + lastTimeStamp);
                }
            }
        }

        // timeStamp is the earliest accepted point and timeStamp_Now the receive time.
        SensorData sensorData = new SensorData(SensorType.BT_RR_INTERVAL, timeStamp, rrIntervalValue, timeStamp_Now, StateDevice.CONNECTED);
        EventBus.getDefault().post(new EventBus_Event(EventBus_Constants.Event.MSG_SENSOR_DATA, sensorData));
        MyLog.info(sensorData.toString());

        Hometrainer hometrainer_aktiv = AktivSettings.getInstance().getAktivHometrainer();
        if (hometrainer_aktiv != null && hometrainer_aktiv.getSensors() != null) {
            Sensor sensor_hr = hometrainer_aktiv.findSensorFor(EquipmentType.HR_BTLE);
            if (sensor_hr != null) {
                if (sensor_hr.getSupportHRV()!=2) {
                    sensor_hr.setSupportHRV(2);
                    EventBus.getDefault().post(new EventBus_Event(EventBus_Constants.Event.RESULT_SENSOR_UPDATE_FEATURE));
                }
            }
        }

        // Intervals in the next packet may not reach back before this receive time.
        lastTimeStamp = timeStamp_Now;


    }

    /**
     * Bit 0 of the flags byte selects an 8-bit or 16-bit heart rate, which always starts at byte
     * 1. For example, flags 0x00 and bytes [0x00, 0x48] give 72, while flags 0x01 reads bytes 1
     * and 2 little-endian.
     */
    private int extractHeartRate(BluetoothGattCharacteristic characteristic) {
        int index = 1;
        int flags = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, 0);
        int format;
        if ((flags & 0x01) != 0) {
            format = BluetoothGattCharacteristic.FORMAT_UINT16;
        } else {
            format = BluetoothGattCharacteristic.FORMAT_UINT8;
        }
        return characteristic.getIntValue(format, index);
    }

    private void extractContact(BluetoothGattCharacteristic characteristic) {
        int flags = characteristic.getProperties();
    }

    private void extractEnergyExpended(BluetoothGattCharacteristic characteristic) {
        final int flags = characteristic.getProperties();
    }

    /**
     * Walks the optional fields to find where the RR values begin: the flags byte, then a heart
     * rate of 1 or 2 bytes, then 2 bytes of energy expended when bit 3 is set.
     */
    private static Integer[] extractBeatToBeatInterval(BluetoothGattCharacteristic characteristic) {
        int offset = 0;
        final int flags = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, offset);
        offset += 1;
        if ((flags & 0b1) != 0) {
            offset += 2;
        } else {
            offset += 1;
        }
        // skip the energy expended field if present
        if ((flags & 0b1000) != 0) {
            final int energy = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT16, offset);
            offset += 2;
        }
        // Returns null unless one of the bits in mask 0x16 is set in the flags.
        if ((flags & 0x16) != 0 == false) return null;

        // Each remaining pair of bytes is one interval. For example, flags 0x10 with an 8-bit
        // heart rate put offset at 2, so a 6-byte value yields (6 - 2) / 2 = 2 intervals; an odd
        // leftover byte is ignored.
        final int rrcount = (characteristic.getValue().length - offset) / 2;
        if (rrcount <= 0) return null;

        final Integer[] rrinterval = new Integer[rrcount];

        // Each interval is read as an unsigned 16-bit little-endian value.
        for (int i = 0; i < rrinterval.length; i++) {
            rrinterval[i] = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT16, offset);
            offset += 2;
        }

        return rrinterval;
    }

}
