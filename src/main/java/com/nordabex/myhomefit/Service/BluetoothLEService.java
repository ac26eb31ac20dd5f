/*
 * Runs a foreground service that connects to one Bluetooth LE heart-rate sensor and republishes
 * its readings, signal strength and link status as EventBus events. BTLE_CONNECT and
 * BTLE_DISCONNECT events start or stop a GATT connection. The GATT callback then chains each step:
 * connection starts service discovery, and discovery enables measurement notifications and a
 * one-second RSSI poll. Each decoded reading restarts a ten-second timer that posts a zero heart
 * rate if readings stop. The GATT handle, address, connection state and device info are shared by
 * the event handler, the GATT callback, the RSSI runnable and the close path.
 */
package com.nordabex.myhomefit.Service;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Process;
import android.preference.PreferenceManager;
import android.util.Log;

import com.nordabex.myhomefit.EventBus.EventBus_Constants;
import com.nordabex.myhomefit.EventBus.EventBus_Event;
import com.nordabex.myhomefit.Fields.BluetoothInfo;
import com.nordabex.myhomefit.Fields.User;
import com.nordabex.myhomefit.Service.Helper.NotificationCreator;
import com.nordabex.myhomefit.Utility.MyLog;

import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class BluetoothLEService extends Service {

    //GATT
    public final static UUID CLIENT_CHARACTERISTIC_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    public final static UUID CHARACTERISTIC_FIRMWARE_REVISION_STRING = UUID.fromString("00002a26-0000-1000-8000-00805f9b34fb");
    public final static UUID DEVICE_INFORMATION = UUID.fromString("0000180a-0000-1000-8000-00805f9b34fb");
    /**
     * Heart Rate service and its measurement characteristic, as 16-bit Bluetooth SIG numbers
     * expanded into the Bluetooth base UUID; setCharacteristicNotification looks them up in this
     * order.
     */
    public final static UUID HEART_RATE_SERVICE = UUID.fromString("0000180d-0000-1000-8000-00805f9b34fb");
    public final static UUID HEART_RATE_MEASUREMENT = UUID.fromString("00002a37-0000-1000-8000-00805f9b34fb");
    public final static UUID HEART_RATE_CONTROL_POINT = UUID.fromString("00002a39-0000-1000-8000-00805f9b34fb");

    private Looper mServiceLooper;
    private ServiceHandler mServiceHandler;
    private BluetoothInfo bluetoothHeartrateInfo;
    private SharedPreferences sharedPref;
    private Timer mTimeout, mTimerPause;
    private BluetoothManager mBluetoothManager;
    private BluetoothAdapter mBluetoothAdapter;
    private BluetoothGatt mBluetoothGatt;
    private String mBluetoothDeviceAddress;
    /**
     * connect_BT_Device sets this to CONNECTING, the GATT callback sets it to CONNECTED or
     * DISCONNECTED, and close() resets it; it travels with most status events.
     */
    private int mConnectionState = BluetoothProfile.STATE_DISCONNECTED;
    private final BluetoothGattCallback mBluetoothGattCallback = new myBluetoothGattCallback(this);
    /**
     * After ten seconds with no decoded reading, the timer in startTimeOut fires.
     */
    private long timeOut = 10 * 1000; //millis
    /**
     * Created while the service is constructed, so it posts to the main looper; UpdateRSSI
     * reschedules itself through it.
     */
    private Handler mUpdateRSSI_Handler = new Handler();
    private Runnable mUpdateRSSI_Runnable = new UpdateRSSI(this);
    /**
     * Set true when polling must end; UpdateRSSI checks it first, so a later run neither reads
     * RSSI nor reschedules.
     */
    private boolean removeUpdateRSSI_Handler=false;


    private void callback_BT_Connected() {
        MyLog.info("");
        // Posted before service discovery starts, so receivers see CONNECTED before notifications
        // are enabled.
        EventBus.getDefault().post(new EventBus_Event(EventBus_Constants.Event.RESULT_BTLE_CONNECTED, mConnectionState, bluetoothHeartrateInfo));
    }

    private void callback_BT_Disconnected() {
        MyLog.info("");
        // Teardown order: stop the silence timeout, end RSSI polling, report RSSI 0, then release
        // the GATT handle.
        stopTimeOut();
        if (mUpdateRSSI_Handler != null) {
            removeUpdateRSSI_Handler=true;
            mUpdateRSSI_Handler.removeCallbacks(mUpdateRSSI_Runnable);
        }
        callback_BT_RSSI(0);
        // close() also clears the stored address, so the next connect builds a new GATT connection
        // instead of reusing this one.
        close();
        // The disconnected event therefore carries null device info.
        bluetoothHeartrateInfo = null;
        EventBus.getDefault().post(new EventBus_Event(EventBus_Constants.Event.RESULT_BTLE_DISCONNECTED, mConnectionState, bluetoothHeartrateInfo));
    }

    private void callback_BT_Discovered() {
        MyLog.info("");
        setCharacteristicNotification();
        // An earlier disconnect leaves the flag true, which would make the first poll return at
        // once, so it is reset first.
        removeUpdateRSSI_Handler=false;
        // The first RSSI read comes one second after discovery, and UpdateRSSI then repeats it
        // every second.
        mUpdateRSSI_Handler.postDelayed(mUpdateRSSI_Runnable, 1000);
    }

    private void callback_BT_Read_Heartrate(int heartrate) {
        // Every reading pushes the silence timeout back by a full ten seconds.
        startTimeOut();
        EventBus.getDefault().post(new EventBus_Event(EventBus_Constants.Event.MSG_HEARTRATE, heartrate, 2));
    }

    private void callback_BT_RSSI(int rssi) {
        EventBus.getDefault().post(new EventBus_Event(EventBus_Constants.Event.RESULT_BTLE_RSSI, rssi, mConnectionState));
    }

    @Override
    public void onCreate() {
        super.onCreate();
        MyLog.info("");
        // Background looper for ServiceHandler; onDestroy quits it.
        HandlerThread thread = new HandlerThread("ServiceStartArguments", Process.THREAD_PRIORITY_BACKGROUND);
        thread.start();
        mServiceLooper = thread.getLooper();
        mServiceHandler = new ServiceHandler(mServiceLooper);
        sharedPref = PreferenceManager.getDefaultSharedPreferences(this);
        // Connect and disconnect requests are handled only between this registration and the
        // unregister in onDestroy.
        EventBus.getDefault().register(this);
        // The result is ignored; on failure mBluetoothAdapter stays null, and connect_BT_Device
        // and disconnect_BT_Device then refuse to act.
        init_BT_Adapter();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        MyLog.info("");
        // The start is handed to the background looper, where ServiceHandler calls
        // startForeground.
        Message msg = mServiceHandler.obtainMessage();
        msg.arg1 = startId;
        if (intent != null) {
            msg.setData(intent.getExtras());
        }
        mServiceHandler.sendMessage(msg);
        // The system does not recreate the service after killing it unless start intents are
        // pending.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The timeout is cancelled first so that no zero reading is posted after teardown.
        stopTimeOut();
        close();
        if (mUpdateRSSI_Handler != null) {
            removeUpdateRSSI_Handler=true;
            mUpdateRSSI_Handler.removeCallbacks(mUpdateRSSI_Runnable);
            callback_BT_RSSI(0);
        }
        EventBus.getDefault().unregister(this);
        // Stops the handler thread, so no further start messages are processed.
        mServiceLooper.quit();
        MyLog.info("");
    }

    /**
     * Runs on the main thread. A connect request needs a user whose device has an address, and
     * RESULT_BTLE_CONNECT_STARTED is posted only when an attempt actually began. A disconnect
     * request posts RESULT_BTLE_DISCONNECT_STARTED whether or not a GATT handle existed.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(EventBus_Event event) {
        switch (event.index) {
            case BTLE_CONNECT:
                MyLog.info("event: " + event.index.toString());
                User user = event.user;
                if (user != null) {
                    if (user.getHeartrateBTLEDevice() != null)
                        if (user.getHeartrateBTLEDevice().getDeviceAddress() != null)
                            if (connect_BT_Device(user.getHeartrateBTLEDevice()))
                                EventBus.getDefault().post(new EventBus_Event(EventBus_Constants.Event.RESULT_BTLE_CONNECT_STARTED, mConnectionState, bluetoothHeartrateInfo));
                }
                break;
            case BTLE_DISCONNECT:
                MyLog.info("event: " + event.index.toString());
                disconnect_BT_Device();
                EventBus.getDefault().post(new EventBus_Event(EventBus_Constants.Event.RESULT_BTLE_DISCONNECT_STARTED, mConnectionState, bluetoothHeartrateInfo));
                break;
        }
    }

    /**
     * Synchronized because readings arrive on the GATT callback thread. Each call cancels any
     * pending timer and schedules a fresh one, so readings at 0 s and 4 s move the timeout to 14
     * s.
     */
    private synchronized void startTimeOut() {
        if (mTimeout != null) {
            MyLog.info("Clear");
            mTimeout.cancel();
            mTimeout.purge();
            mTimeout = null;
        }
        MyLog.info("");
        // A new daemon Timer is needed each time, because a cancelled Timer cannot schedule again.
        mTimeout = new Timer("timeoutTimer", true);
        mTimeout.schedule(new TimerTask() {
            @Override
            public void run() {
                MyLog.error("Fire Timeout");
                // Reports a heart rate of 0 once the sensor goes quiet; it fires only once until
                // the next reading.
                EventBus.getDefault().post(new EventBus_Event(EventBus_Constants.Event.MSG_HEARTRATE, "BTLE_HEARTRATE", 0, 2));
            }
        }, timeOut);
    }

    /**
     * Exceptions from cancel or purge are only logged, and the field is cleared either way.
     */
    private void stopTimeOut() {
        if (mTimeout != null) {
            MyLog.info("Stop and Clear");
            try {
                mTimeout.cancel();
                mTimeout.purge();
            } catch (Exception e) {
                MyLog.error(e.getMessage());
            }
            mTimeout = null;
        }
    }

    /**
     * Looks up the BluetoothManager only once and reads its adapter; false means no usable
     * Bluetooth.
     */
    private boolean init_BT_Adapter() {
        if (mBluetoothManager == null) {
            mBluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
            if (mBluetoothManager == null) {
                MyLog.error("Unable to initialize BluetoothManager.");
                return false;
            }
        }
        mBluetoothAdapter = mBluetoothManager.getAdapter();
        if (mBluetoothAdapter == null) {
            MyLog.error("Unable to obtain a BluetoothAdapter.");
            return false;
        }
        return true;
    }

    /**
     * True means an attempt has started, not that the link is up; the outcome arrives later in
     * onConnectionStateChange.
     */
    private boolean connect_BT_Device(BluetoothInfo info) {
        MyLog.info("");
        bluetoothHeartrateInfo = info;
        // Posted before any validation, so it is sent even when the attempt is then refused.
        EventBus.getDefault().post(new EventBus_Event(EventBus_Constants.Event.RESULT_BTLE_CONNECTING_TO_DEVICE, mConnectionState, bluetoothHeartrateInfo));
        if (bluetoothHeartrateInfo == null) {
            MyLog.warn("No Bluetooth-Device.");
            return false;
        }
        if (mBluetoothAdapter == null || bluetoothHeartrateInfo.getDeviceAddress() == null) {
            MyLog.warn("BluetoothAdapter not initialized or unspecified address.");
            return false;
        }
        // With the same address and a live handle, the existing handle reconnects instead of a new
        // one being created.
        if (mBluetoothDeviceAddress != null && bluetoothHeartrateInfo.getDeviceAddress().equals(mBluetoothDeviceAddress)
                && mBluetoothGatt != null) {
            MyLog.debug("Trying to use an existing mBluetoothGatt for connection.");
            if (mBluetoothGatt.connect()) {
                mConnectionState = BluetoothProfile.STATE_CONNECTING;
                return true;
            } else {
                return false;
            }
        }
        // getRemoteDevice throws IllegalArgumentException for a malformed address.
        final BluetoothDevice device = mBluetoothAdapter.getRemoteDevice(bluetoothHeartrateInfo.getDeviceAddress());
        if (device == null) {
            MyLog.warn("Device not found.  Unable to connect.");
            return false;
        }
        // Releases the handle for the previous address before the field is replaced.
        if (mBluetoothGatt != null) {
            mBluetoothGatt.close();
        }
        // We want to directly connect to the device, so we are setting the autoConnect
        // parameter to false.
        mBluetoothGatt = device.connectGatt(this, false, mBluetoothGattCallback);
        MyLog.debug("Trying to create a new connection.");
        mBluetoothDeviceAddress = bluetoothHeartrateInfo.getDeviceAddress();
        // CONNECTING is recorded before the callback reports the real state.
        mConnectionState = BluetoothProfile.STATE_CONNECTING;
        return true;
    }

    /**
     * This only requests the disconnect; the handle stays open until the callback reports
     * DISCONNECTED and callback_BT_Disconnected calls close().
     */
    private boolean disconnect_BT_Device() {
        if (mBluetoothAdapter == null || mBluetoothGatt == null) {
            MyLog.warn("BluetoothAdapter not initialized");
            return false;
        }
        mBluetoothGatt.disconnect();
        return true;
    }

    /**
     * Each missing piece (handle, service, characteristic) posts RESULT_BTLE_ERROR and stops.
     * Enabling needs two steps: the local call routes changes to onCharacteristicChanged, and the
     * descriptor write tells the sensor to send them.
     */
    private void setCharacteristicNotification() {
        if (mBluetoothGatt == null) {
            MyLog.error(Log.DEBUG, "mBluetoothGatt null");
            EventBus.getDefault().post(new EventBus_Event(EventBus_Constants.Event.RESULT_BTLE_ERROR, "DEVICE_DOES_NOT_SUPPORT_UART", "Bluetooth Error"));
            return;
        }
        BluetoothGattService heartrateService = null;
        heartrateService = mBluetoothGatt.getService(HEART_RATE_SERVICE);
        if (heartrateService == null) {
            MyLog.error(Log.DEBUG, "HEART_RATE_SERVICE not found!");
            EventBus.getDefault().post(new EventBus_Event(EventBus_Constants.Event.RESULT_BTLE_ERROR, "DEVICE_DOES_NOT_SUPPORT_HEARTRATE", "HEART_RATE_SERVICE not found!"));
            return;
        }

        BluetoothGattCharacteristic mWritableCharacteristic = heartrateService.getCharacteristic(HEART_RATE_MEASUREMENT);
        if (mWritableCharacteristic == null) {
            MyLog.error(Log.DEBUG, "HEART_RATE_MEASUREMENT charateristic not found!");
            EventBus.getDefault().post(new EventBus_Event(EventBus_Constants.Event.RESULT_BTLE_ERROR, "DEVICE_DOES_NOT_SUPPORT_HEART_RATE_MEASUREMENT", "HEART_RATE_MEASUREMENT charateristic not found!"));
            return;
        }

        MyLog.info("setCharacteristicNotification=" + mBluetoothGatt.setCharacteristicNotification(mWritableCharacteristic, true));
        BluetoothGattDescriptor descriptor = mWritableCharacteristic.getDescriptor(CLIENT_CHARACTERISTIC_CONFIG);
        descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
        // The write completes asynchronously; only whether it was queued is logged.
        MyLog.info("writeDescriptor=" + mBluetoothGatt.writeDescriptor(descriptor));
    }

    /**
     * Exceptions in disconnect or close are logged so the remaining steps still run. The state
     * becomes DISCONNECTED even when no handle existed.
     */
    private void close() {
        if (mBluetoothGatt != null) {
            try {
                disconnect_BT_Device();
            } catch (Exception e) {
                MyLog.warn("Disconnect error");
            }
            MyLog.warn("mBluetoothGatt closed");
            mBluetoothDeviceAddress = null;
            try {
                mBluetoothGatt.close();
            } catch (Exception e) {
                MyLog.error(e.getMessage());
            }
            mBluetoothGatt = null;
        }
        mConnectionState = BluetoothProfile.STATE_DISCONNECTED;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // The service is start-only, so binding is not supported.
        return null;
    }

    private final class ServiceHandler extends Handler {

        ServiceHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            // Runs for every start command, so each start re-posts the notification and
            // SERVICE_BTLE_STARTED.
            startForeground(NotificationCreator.getNotificationId(), NotificationCreator.getNotification(getApplicationContext()));
            MyLog.info("should be foreground now.");
            EventBus.getDefault().post((new EventBus_Event(EventBus_Constants.Event.SERVICE_BTLE_STARTED)));
        }
    }

    /**
     * Android runs these methods on a Bluetooth binder thread, not the main thread; they change
     * the service's shared fields directly.
     */
    private class myBluetoothGattCallback extends BluetoothGattCallback {

        final BluetoothLEService service;

        myBluetoothGattCallback(BluetoothLEService service) {
            this.service = service;
        }

        @Override
        public void onReadRemoteRssi(BluetoothGatt gatt, int rssi, int status) {
            // Failed RSSI reads are dropped, and polling continues.
            if (status == BluetoothGatt.GATT_SUCCESS) callback_BT_RSSI(rssi);
        }


        // Notification of a changed characteristic value
        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            if (HEART_RATE_MEASUREMENT.equals(characteristic.getUuid())) {
                // The first byte holds flags, and bit 0 selects an 8- or 16-bit value at offset 1.
                // For example, bytes 0x00 0x48 give 72, while 0x01 0x2C 0x01 read little-endian
                // give 300.
                int flags = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, 0);
                int format = -1;
                if ((flags & 0x01) != 0) {
                    format = BluetoothGattCharacteristic.FORMAT_UINT16;
                } else {
                    format = BluetoothGattCharacteristic.FORMAT_UINT8;
                }
                // Any further fields that the flags announce are not read.
                final int heartRate = characteristic.getIntValue(format, 1);
                MyLog.debug("Received heart rate: " + heartRate);
                service.callback_BT_Read_Heartrate(heartRate);
            }
        }

        // Result of a characteristic read operation
        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            if (status == BluetoothGatt.GATT_SUCCESS) {
                // Uses the same decoding as notifications, applied only to successful reads.
                if (HEART_RATE_MEASUREMENT.equals(characteristic.getUuid())) {
                    int flags = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, 0);
                    int format = -1;
                    if ((flags & 0x01) != 0) {
                        format = BluetoothGattCharacteristic.FORMAT_UINT16;
                    } else {
                        format = BluetoothGattCharacteristic.FORMAT_UINT8;
                    }
                    final int heartRate = characteristic.getIntValue(format, 1);
                    MyLog.debug("Received heart rate: " + heartRate);
                    service.callback_BT_Read_Heartrate(heartRate);
                }
            }
        }

        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            // The status argument is not checked, and intermediate states such as connecting are
            // ignored.
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                service.mConnectionState = BluetoothProfile.STATE_CONNECTED;
                callback_BT_Connected();
                MyLog.info("Connected to GATT server.");
                // discoverServices is asynchronous; its result arrives in onServicesDiscovered.
                MyLog.info("Attempting to start service discovery:" +
                        service.mBluetoothGatt.discoverServices());
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                service.mConnectionState = BluetoothProfile.STATE_DISCONNECTED;
                // callback_BT_Disconnected runs the full teardown, including close().
                callback_BT_Disconnected();
                MyLog.info("Disconnected from GATT server.");
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            // On failure only a warning is logged, so notifications and RSSI polling never start
            // for this connection.
            if (status == BluetoothGatt.GATT_SUCCESS) {
                MyLog.warn("mBluetoothGatt = " + String.valueOf(service.mBluetoothGatt));
                callback_BT_Discovered();
            } else {
                MyLog.warn("onServicesDiscovered received: " + status);
            }
        }
    }


    /**
     * Polls signal strength every second on the main looper; results come back through
     * onReadRemoteRssi.
     */
    private class UpdateRSSI implements Runnable {

        final BluetoothLEService service;

        UpdateRSSI(BluetoothLEService service) {
            this.service = service;
        }

        @Override
        public void run() {

            if(removeUpdateRSSI_Handler){
                MyLog.warn("Wird aber nicht mehr ausgeführt");
                return;
            }
            
            // A null handle ends the loop without rescheduling; callback_BT_Discovered starts it
            // again.
            if (service.mBluetoothGatt == null) {
                MyLog.warn("BluetoothGatt == null");
                return;
            }
            service.mBluetoothGatt.readRemoteRssi();
            // Rescheduling here is the only thing that keeps the poll alive.
            mUpdateRSSI_Handler.postDelayed(mUpdateRSSI_Runnable, 1000);
        }
    }
}
