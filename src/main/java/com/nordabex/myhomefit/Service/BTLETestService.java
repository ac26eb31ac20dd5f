/*
 * Connects on EventBus request to a Bluetooth device and probes which trainer protocol it answers,
 * posting recognised HomeTrainerTyp values back as events. A BTLE_CONNECT event selects either a
 * classic RFCOMM socket run by ConnectThread and ConnectedThread, or a GATT link whose callbacks
 * discover services, choose a serial-style characteristic pair and enable notifications. Probe
 * requests queue in the shared requestList, and the BT_Commander runnable handles its head about
 * every 500 ms: it sends, waits for the answer a callback stores, analyses it and removes it. An
 * empty list triggers a disconnect, after which, while leseNochmal stays true, the next protocol
 * version is tried on a fresh connection.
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
import android.bluetooth.BluetoothSocket;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Parcelable;
import android.os.Process;

import com.nordabex.myhomefit.EventBus.EventBus_Constants;
import com.nordabex.myhomefit.EventBus.EventBus_Event;
import com.nordabex.myhomefit.Fields.BluetoothDataModel;
import com.nordabex.myhomefit.Fields.BluetoothInfo;
import com.nordabex.myhomefit.Fields.HomeTrainerTyp;
import com.nordabex.myhomefit.R;
import com.nordabex.myhomefit.Service.Helper.Connector_Error;
import com.nordabex.myhomefit.Service.Helper.NotificationCreator;
import com.nordabex.myhomefit.Utility.ByteUtiles;
import com.nordabex.myhomefit.Utility.MyLog;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import static com.nordabex.myhomefit.Utility.ByteUtiles.byteArraytoHexString;

/**
 * Diese Klasse stellt bereitgestellte Dienste bereit und managd die Verbidung zu Bluetooth-Geräten.
 */
public class BTLETestService extends Service {
    /**
     * Values for mConnectionState, which is reported in the connect and disconnect events, and for
     * mState, the classic-socket state; the thread constructors also assign the literals 1 and 2
     * to mState directly.
     */
    public static final int STATE_NONE = 0;       // we're doing nothing
    public static final int STATE_CONNECTING = 1; // now initiating an outgoing connection
    public static final int STATE_CONNECTED = 2;  // now outgoing connection is active
    /**
     * Service record UUID passed to createRfcommSocketToServiceRecord in ConnectThread for the
     * classic socket path.
     */
    private static final UUID MY_UUID_SECURE = UUID.fromString("00001101-0000-1000-8000-00805f9b34fb");
    /**
     * Descriptor UUID that command_setCharacteristicNotification looks for on the notify
     * characteristic and writes ENABLE_NOTIFICATION_VALUE into.
     */
    private static final UUID CLIENT_CHARACTERISTIC_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    private static final UUID GENERIC_ACCESS_SERVICE = UUID.fromString("00001800-0000-1000-8000-00805f9b34fb");
    private static final UUID GENERIC_GENERIC_ATTRIBUTE = UUID.fromString("00001801-0000-1000-8000-00805f9b34fb");
    private static final UUID DEVICE_INFORMATION_SERVICE = UUID.fromString("0000180a-0000-1000-8000-00805f9b34fb");
    private static final UUID TX_POWER_LEVEL = UUID.fromString("00001804-0000-1000-8000-00805f9b34fb");
    private static final UUID CHARACTERISTIC_DEVICE_NAME = UUID.fromString("00002a00-0000-1000-8000-00805f9b34fb");
    private static final UUID CHARACTERISTIC_APPEARANCE = UUID.fromString("00002a01-0000-1000-8000-00805f9b34fb");
    private static final UUID CHARACTERISTIC_PERIPHERAL_PRIVACY_FLAG = UUID.fromString("00002a02-0000-1000-8000-00805f9b34fb");
    private static final UUID CHARACTERISTIC_RECONNECTION_ADDRESS = UUID.fromString("00002a03-0000-1000-8000-00805f9b34fb");
    private static final UUID CHARACTERISTIC_PERIPHERAL_PREFERRED_CONNECTION_PARAMETERS = UUID.fromString("00002a04-0000-1000-8000-00805f9b34fb");
    private static final UUID CHARACTERISTIC_SERVICE_CHANGED = UUID.fromString("00002a05-0000-1000-8000-00805f9b34fb");
    private static final UUID CHARACTERISTIC_ALERT_LEVEL = UUID.fromString("00002a06-0000-1000-8000-00805f9b34fb");
    private static final UUID CHARACTERISTIC_TX_POWER_LEVEL = UUID.fromString("00002a07-0000-1000-8000-00805f9b34fb");
    private static final UUID CHARACTERISTIC_SYSTEM_ID = UUID.fromString("00002a23-0000-1000-8000-00805f9b34fb");
    private static final UUID CHARACTERISTIC_MODEL_NUMBER = UUID.fromString("00002a24-0000-1000-8000-00805f9b34fb");
    private static final UUID CHARACTERISTIC_SERIAL_NUMBER = UUID.fromString("00002a25-0000-1000-8000-00805f9b34fb");
    private static final UUID CHARACTERISTIC_FIRMWARE_REVISION_STRING = UUID.fromString("00002a26-0000-1000-8000-00805f9b34fb");
    private static final UUID CHARACTERISTIC_HARDWARE_REVISION = UUID.fromString("00002a27-0000-1000-8000-00805f9b34fb");
    private static final UUID CHARACTERISTIC_SOFTWARE_REVISION = UUID.fromString("00002a28-0000-1000-8000-00805f9b34fb");
    private static final UUID CHARACTERISTIC_MANUFACTURER_NAME = UUID.fromString("00002a29-0000-1000-8000-00805f9b34fb");
    private static final UUID CHARACTERISTIC_IEEE_11073_20601_REGULATORY_CERTIFICATION_DATA_LIST = UUID.fromString("00002a2a-0000-1000-8000-00805f9b34fb");
    private static final UUID CHARACTERISTIC_CENTRAL_ADDRESS_RESOLUTION = UUID.fromString("00002aa6-0000-1000-8000-00805f9b34fb");
    private static final UUID HEART_RATE_SERVICE = UUID.fromString("0000180d-0000-1000-8000-00805f9b34fb");
    private static final UUID CHARACTERISTIC_HEART_RATE_MEASUREMENT = UUID.fromString("00002a37-0000-1000-8000-00805f9b34fb");
    private static final UUID CHARACTERISTIC_HEART_RATE_CONTROL_POINT = UUID.fromString("00002A39-0000-1000-8000-00805f9b34fb");
    private static final UUID CHARACTERISTIC_BODY_SENSOR_LOCATION = UUID.fromString("00002A38-0000-1000-8000-00805f9b34fb");
    private static final UUID BATTERY_SERVICE = UUID.fromString("0000180F-0000-1000-8000-00805f9b34fb");
    private static final UUID CHARACTERISTIC_BATTERY_LEVEL = UUID.fromString("00002A19-0000-1000-8000-00805f9b34fb");
    /**
     * First serial-style service checked in callback_BT_Discovered: 1e4d is used as the notify
     * (receive) characteristic and 8841 as the write (send) characteristic, giving serviceVersion
     * 1.
     */
    private static final UUID SERIAL_PORT_SERVICE_49535343 = UUID.fromString("49535343-FE7D-4AE5-8FA9-9FAFD205E455");   //nicht Standard
    private static final UUID CHARACTERISTIC_SERIAL_PORT_49535343_8841 = UUID.fromString("49535343-8841-43F4-A8D4-ECBE34729BB3"); //Senden
    private static final UUID CHARACTERISTIC_SERIAL_PORT_49535343_1e4d = UUID.fromString("49535343-1e4d-4bd9-ba61-23c647249616"); //Empfangen
    private static final UUID CHARACTERISTIC_SERIAL_PORT_49535343_4c8a = UUID.fromString("49535343-4c8a-39b3-2f49-511cff073b7e");
    /**
     * Second serial-style service: fff1 is used for notify and fff2 for write, and the protocol it
     * is probed with depends on whether the feba service is also present.
     */
    private static final UUID SERIAL_PORT_SERVICE_0000fff0 = UUID.fromString("0000fff0-0000-1000-8000-00805f9b34fb");//nicht Standard
    private static final UUID CHARACTERISTIC_SERIAL_PORT_0000fff2 = UUID.fromString("0000fff2-0000-1000-8000-00805f9b34fb");//Senden
    private static final UUID CHARACTERISTIC_SERIAL_PORT_0000fff1 = UUID.fromString("0000fff1-0000-1000-8000-00805f9b34fb");//Empfangen
    private static final UUID CHARACTERISTIC_SERIAL_PORT_0000fff3 = UUID.fromString("0000fff3-0000-1000-8000-00805f9b34fb");
    private static final UUID SERIAL_PORT_SERVICE_0000fff3 = UUID.fromString("0000fff3-0000-1000-8000-00805f9b34fb");//nicht Standard
    private static final UUID CHARACTERISTIC_SERIAL_PORT_0000fff4 = UUID.fromString("0000fff4-0000-1000-8000-00805f9b34fb");
    private static final UUID CHARACTERISTIC_SERIAL_PORT_0000fff5 = UUID.fromString("0000fff5-0000-1000-8000-00805f9b34fb");
    /**
     * Only its presence is tested; when the device also exposes this service, the fff0 analysis
     * skips the serviceVersion 2 probes and goes straight to serviceVersion 3.
     */
    private static final UUID SERIAL_PORT_SERVICE_0000feba = UUID.fromString("0000feba-0000-1000-8000-00805f9b34fb");
    /**
     * Looked up inside the fff0 service as both the notify and the send characteristic; it must
     * allow write-without-response and gets extra handling in
     * command_setCharacteristicNotification.
     */
    private static final UUID CHARACTERISTIC_SERIAL_PORT_0000fff6 = UUID.fromString("0000fff6-0000-1000-8000-00805f9b34fb");
    private static final UUID CHARACTERISTIC_SERIAL_HMM = UUID.fromString("0bf669f3-45f2-11e7-9598-0800200c9a66");
    private static final UUID CUSTOM_SERVICE = UUID.fromString("0000feba-0000-1000-8000-00805f9b34fb");
    private static final UUID CHARACTERISTIC_CUSTOM_PORT_CLIENT_0000fa10 = UUID.fromString("0000fa10-0000-1000-8000-00805f9b34fb");
    private static final UUID CHARACTERISTIC_CUSTOM_PORT_CLIENT_0000fa11 = UUID.fromString("0000fa11-0000-1000-8000-00805f9b34fb");
    private static final UUID CHARACTERISTIC_CUSTOM_PORT_CLIENT_0000fa12 = UUID.fromString("0000fa12-0000-1000-8000-00805f9b34fb");
    /**
     * Address and name of the device mBluetoothGatt was created for. command_connect_BT_Device
     * reuses the existing GATT object only when the requested address equals this value, and
     * reconnect clears both so a fresh connectGatt is made.
     */
    String mBluetooth_Connected_DeviceName;
    String mBluetooth_Connected_DeviceAddress;
    /**
     * GATT-side state from STATE_NONE to STATE_CONNECTING; it is set by command_connect_BT_Device,
     * reset by command_close_BT_Device and the disconnect callback, and carried in the result
     * events.
     */
    private int mConnectionState = STATE_NONE;
    /*************************************************************************
     *
     * Klassenabhängige Attribute
     *
     *************************************************************************/
    private int mState;
    /**
     * mState is the classic socket state, shared between the main thread and the socket threads;
     * ConnectedThread keeps reading only while it equals STATE_CONNECTED.
     */
    private int mNewState;
    /**
     * Handler on the background HandlerThread from onCreate; onStartCommand forwards each start
     * request to it.
     */
    private ServiceHandler mServiceHandler;
    private Looper mServiceLooper;
    /**
     * Created during service construction, so it posts to the main looper; it runs the commander
     * loop and the timeout action, which keeps requestList handling off the Timer thread.
     */
    private Handler mBT_Commander_Handler = new Handler();
    /**
     * Single runnable instance; install_BT_Commander removes it before posting again, so at most
     * one copy is pending.
     */
    private Runnable mBT_Commander_Runnable = new BT_Commander(this);
    private StringBuilder sendText;
    /**
     * Guard timer for a whole connection attempt; it is replaced by each startTimeOut and set to
     * null by stopTimeOut.
     */
    private Timer mTimeout;
    private Timer mTimerPause;
    /**
     * Set by remove_BT_Commander so that a run already dequeued by the handler returns without
     * rescheduling itself.
     */
    private boolean removeBT_Commander_Handler = false;
    private BluetoothManager mBluetoothManager;
    private BluetoothGatt mBluetoothGatt;
    private ConnectThread mConnectThread;
    private ConnectedThread mConnectedThread;
    private BluetoothAdapter mBluetoothAdapter;
    private BluetoothInfo mBluetoothInfo;
    private final BluetoothGattCallback mBluetoothGattCallback = new myBluetoothGattCallback(this);
    /**
     * Timeout in milliseconds: 30 * 1000 = 30000, that is 30 s per connect call.
     */
    private long timeOut = 30 * 1000;
    /**
     * FIFO of pending probe and read requests; only index 0 is worked on. It is written from the
     * main looper, GATT callbacks and the ConnectedThread read loop, which is why it is wrapped by
     * Collections.synchronizedList.
     */
    private List<BluetoothDataModel> requestList = Collections.synchronizedList(new ArrayList<BluetoothDataModel>());
    /**
     * True while no protocol has been recognised in the current attempt. After a disconnect it
     * decides between trying mProtokollVersion + 1 and reporting RESULT_BTLE_DISCONNECTED; the
     * analyse methods and the timeout set it to false.
     */
    private boolean leseNochmal = false;
    /**
     * Protocol variant tried on the current connection; BTLE_CONNECT resets it to 1 and each
     * reconnect increments it, which protokol_addCommand turns into a different probe frame.
     */
    private int mProtokollVersion = 1;
    /**
     * Holds the delayed reconnect runnable so onDestroy can drop it with
     * removeCallbacksAndMessages.
     */
    private Handler btle_Disconnect_Handler = new Handler();
    /**
     * Device types recognised in this attempt; it is reset on BTLE_CONNECT and posted as a whole
     * by resultBTScan, so entries from several answers accumulate in one list.
     */
    private ArrayList<HomeTrainerTyp> homeTrainerTyps = new ArrayList<>();
    /**
     * True only for the first service discovery after BTLE_CONNECT, so the status text in
     * callback_BT_Discovered is shown once; command_disconnect_BT_Device clears it.
     */
    private boolean firstDiscover = false;


    /*************************************************************************
     *
     * Service-Start
     *
     *************************************************************************/

    @Override
    public IBinder onBind(Intent intent) {
        // Binding is not supported; clients start the service and talk to it through EventBus
        // events.
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        MyLog.info("");
        // Background HandlerThread whose looper serves ServiceHandler; onDestroy quits it through
        // mServiceLooper.
        HandlerThread thread = new HandlerThread("ServiceStartArguments", Process.THREAD_PRIORITY_BACKGROUND);
        thread.start();
        mServiceLooper = thread.getLooper();
        mServiceHandler = new ServiceHandler(mServiceLooper);
        // EventBus registration has to happen before any BTLE_CONNECT event can reach onEvent; it
        // is undone in onDestroy.
        sendText = new StringBuilder();
        // Subscribe events
        EventBus.getDefault().register(this);

        // For API level 18 and above, get a reference to BluetoothAdapter through
        // BluetoothManager.
        if (!command_init_BT_Adapter()) {
            // Without an adapter the service keeps running and registered; the later connect
            // commands then report BluetoothAdapter_Null.
            MyLog.error("Unable to obtain a BluetoothAdapter.");
            EventBus.getDefault().post(new EventBus_Event(EventBus_Constants.Event.RESULT_BTLE_ERROR, Connector_Error.BluetoothManager_Not_Optain));
            return;
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        MyLog.info("");
        // The start id goes in arg1 and the intent extras in the data bundle, so handleMessage can
        // read the COMMAND key on the background thread.
        Message msg = mServiceHandler.obtainMessage();
        msg.arg1 = startId;
        if (intent != null) {
            // With a null intent no bundle is set; Message.getData then creates an empty one, so
            // COMMAND reads as 0 and only SERVICE_BTLE_STARTED is posted.
            msg.setData(intent.getExtras());
        }
        mServiceHandler.sendMessage(msg);
        // START_NOT_STICKY: if the process is killed the system does not recreate the service by
        // itself.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        // Teardown runs from outside in: timeout, commander loop, pending reconnect, socket
        // threads, GATT object, receiver, EventBus, looper. Stopping the timer and the reconnect
        // first keeps them from starting new work on objects that are being closed.
        super.onDestroy();
        //Stop Timeout
        stopTimeOut();
        //Stop Commander...
        remove_BT_Commander();
        // Pending reconnect and socket threads
        btle_Disconnect_Handler.removeCallbacksAndMessages(null);
        // start() cancels both socket threads and removes the commander again.
        start();
        //Ende der serialisierten Ausführung
        command_close_BT_Device();
        try {
            // unregisterReceiver throws if mReceiver is not registered, which is the usual case
            // when no classic connect is pending, so the exception is only logged.
            unregisterReceiver(mReceiver);
        } catch (Exception e) {
            MyLog.warn("mReceiver==null");
        }
        // unregister subscribed events
        EventBus.getDefault().unregister(this);
        // Stops the background HandlerThread; messages still queued for ServiceHandler are
        // dropped.
        mServiceLooper.quit();
        MyLog.info("");
    }

    /*************************************************************************
     *
     * Service-Events verarbeiten
     *
     *************************************************************************/
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(EventBus_Event event) {
        // Runs on the main thread (ThreadMode.MAIN), the same thread as the commander handler, so
        // the per-attempt fields reset here do not race with a commander run.
        switch (event.index) {
            case BTLE_CONNECT:
                MyLog.info("event: " + event.index.toString());
                BluetoothInfo bi = event.bluetoothInfo;
                if (bi != null && bi.getDeviceAddress() != null) {
                    // Resets all per-attempt state: probing is active again, the status text is
                    // due, the type list is empty and the protocol search restarts at version 1.
                    leseNochmal = true;
                    firstDiscover = true;
                    sendText = new StringBuilder();
                    homeTrainerTyps = new ArrayList<>();
                    mProtokollVersion = 1;
                    // Device type 1 takes the classic RFCOMM socket route; every other value goes
                    // through GATT.
                    if (bi.getDeviceType() == 1) {
                        command_connect_BT_OLD_Device(bi);
                        // On the classic route CONNECT_STARTED is posted even when the call
                        // returned early with an error event; on the GATT route only when
                        // command_connect_BT_Device returned true.
                        EventBus.getDefault().post(new EventBus_Event(EventBus_Constants.Event.RESULT_BTLE_CONNECT_STARTED, mConnectionState, mBluetoothInfo));
                    } else {
                        if (command_connect_BT_Device(bi)) {
                            EventBus.getDefault().post(new EventBus_Event(EventBus_Constants.Event.RESULT_BTLE_CONNECT_STARTED, mConnectionState, mBluetoothInfo));
                        }
                    }
                }
                break;
            case BTLE_DISCONNECT:
                MyLog.info("event: " + event.index.toString());
                // The disconnect result arrives later through callback_BT_Disconnected; the event
                // here only reports that the disconnect was started, with the current state.
                command_disconnect_BT_Device();
                EventBus.getDefault().post(new EventBus_Event(EventBus_Constants.Event.RESULT_BTLE_DISCONNECT_STARTED, mConnectionState, mBluetoothInfo));
                break;
            default:
                break;
        }
    }

    /**************************************************************************
     *
     * Service SendMessage
     *
     *************************************************************************/


    private void messegToStatus(String meg) {
        // Sends a text to the status display through EventBus.
        EventBus.getDefault().post(new EventBus_Event(EventBus_Constants.Event.MSG_TO_STATUS, meg));
    }

    private void resultBTScan(ArrayList<HomeTrainerTyp> homeTrainerTyps) {
        // Posts the shared homeTrainerTyps list together with the current device info; since the
        // list is not copied here, later additions also show in it.
        EventBus.getDefault().post(new EventBus_Event(EventBus_Constants.Event.MSG_TO_FOUNDED_DEVICE, homeTrainerTyps, mBluetoothInfo));
    }

    /**************************************************************************
     *
     * Bluetooth Prüfmechanismen
     *
     *************************************************************************/

    private void install_BT_Commander() {
        MyLog.info("");
        // Clearing the flag before posting matters: a run that sees the flag still true returns
        // without rescheduling. removeCallbacks first means that repeated calls, for example
        // several descriptor-write callbacks, leave only one loop running.
        removeBT_Commander_Handler = false;
        // Register endless BT_Commander
        mBT_Commander_Handler.removeCallbacks(mBT_Commander_Runnable);
        mBT_Commander_Handler.post(mBT_Commander_Runnable);
    }

    private void remove_BT_Commander() {
        MyLog.info("");
        // Sets the flag as well as removing callbacks, because a run that is already executing
        // would otherwise post itself again.
        removeBT_Commander_Handler = true;
        // Unregister endless BT_Commander
        mBT_Commander_Handler.removeCallbacks(mBT_Commander_Runnable);
    }

    /**
     * One 30 s timer covers the whole attempt, from the connect call to the final disconnect. Only
     * stopTimeOut in callback_BT_Disconnected or onDestroy ends it early, and each reconnect
     * restarts it. The task runs on the Timer's own daemon thread and hands its work to the main
     * looper.
     */
    private synchronized void startTimeOut() {
        // Cancels any earlier timer so a reconnect restarts the full 30 s instead of inheriting
        // the remaining time.
        if (mTimeout != null) {
            MyLog.info("Clear");
            mTimeout.cancel();
            mTimeout.purge();
            mTimeout = null;
        }
        MyLog.info("");
        // A daemon Timer thread does not keep the process alive; its task only posts to the
        // main-looper handler.
        mTimeout = new Timer("timeoutTimer", true);
        mTimeout.schedule(new TimerTask() {
            @Override
            public void run() {
                MyLog.error("Fire Timeout");
                mBT_Commander_Handler.post(new Runnable() {
                    @Override
                    public void run() {
                        // Clearing leseNochmal and the list before closing ensures no next
                        // protocol version is started and no queued request is retried after the
                        // timeout.
                        leseNochmal = false;
                        requestList.clear();
                        remove_BT_Commander();
                        command_close_BT_Device();
                        // Nachricht zum Status-Fenster
                        messegToStatus("Timeout");
                        EventBus.getDefault().post(new EventBus_Event(EventBus_Constants.Event.RESULT_BTLE_ERROR, Connector_Error.BluetoothConnection_Timeout));
                    }
                });
            }
        }, timeOut);
    }

    private void stopTimeOut() {
        // purge drops cancelled tasks from the timer queue; the field is nulled so the next
        // startTimeOut creates a fresh Timer.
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

    /***********************************************************************************************
     *
     *   CallBack's von Bluetooth aufgerufen
     *
     ***********************************************************************************************/

    /**
     * Wird vom Commander ausgeführt
     */
    private class BT_Commander implements Runnable {
        /**
         * Keeps the service reference passed in by the field initialiser; the other members are
         * reached through it or directly, since this is an inner class.
         */
        final BTLETestService btletestService;

        BT_Commander(BTLETestService btletestService) {
            this.btletestService = btletestService;
        }

        @Override
        public void run() {
            // Covers a run that the handler had already taken off its queue when
            // remove_BT_Commander was called.
            if (btletestService.removeBT_Commander_Handler) {
                MyLog.warn("Wird aber nicht mehr ausgeführt");
                return;
            }
            MyLog.info("requestList.size " + btletestService.requestList.size());
            // Becomes true only when a write or read was started in this run.
            boolean didTask = false;
            if (btletestService.requestList.size() > 0) {
                // Beantwortete Anfragen auswerten und aus der Liste entfernen
                MyLog.info("requestList SendCh=" + requestList.get(0).isSendCharacteristic() + " ReadCh=" + requestList.get(0).isReadCharacteristic() + " Data: " + ByteUtiles.byteArraytoHexString(requestList.get(0).getData()));
                // A read request counts as finished when the read was started and
                // onCharacteristicRead marked it answered; its value is only logged and then
                // dropped.
                if (btletestService.requestList.get(0).isReaded() && btletestService.requestList.get(0).isAwnsered()) {
                    //Lesbefehl bearbeitet und eine RX vorhanden
                    try {
                        MyLog.info("Awnserd Read request remove(0)");
                        MyLog.info("Lese von " + btletestService.requestList.get(0).getReadCharacteristic().getUuid().toString() + " Data: " + ByteUtiles.byteArraytoHexString(requestList.get(0).getData()) + "(" + ByteUtiles.byteArraytoString(requestList.get(0).getData()) + ")");
                        btletestService.requestList.remove(0);
                    } catch (Exception e) {
                        MyLog.warn(e.getMessage());
                    }
                } else if (btletestService.requestList.get(0).isSended() && btletestService.requestList.get(0).isAwnsered()) {
                    try {
                        btletestService.analyzeNotify(btletestService.requestList.get(0));
                        MyLog.info("Awnserd Send request remove(0)");
                        btletestService.requestList.remove(0);
                    } catch (Exception e) {
                        MyLog.warn(e.getMessage());
                    }
                }
            }
            if (btletestService.requestList.size() > 0) {
                // Retry limit: sendCount rises once per run, so a probe sent on run 1 and never
                // answered reaches 5 on run 5 and is removed on run 6, about 2.5 s later at 500 ms
                // per run.
                if (btletestService.requestList.get(0).getSendCount() >= 5) {
                    MyLog.error("SendCount >= 5 requestList.remove(0) " + ByteUtiles.byteArraytoHexString(btletestService.requestList.get(0).getData()));
                    try {
                        btletestService.requestList.remove(0);
                    } catch (Exception e) {
                        MyLog.warn(e.getMessage());
                    }
                }
            }
            // An empty list ends the loop without reposting; the disconnect then leads to
            // callback_BT_Disconnected, which decides whether to reconnect with the next protocol
            // version.
            if (btletestService.requestList.isEmpty()) {
                MyLog.info("requestList.size leer");
                btletestService.command_disconnect_BT_Device();
                return;
            }
            //Send
            if (btletestService.requestList.get(0).getSendCharacteristic() != null) {
                if (!btletestService.requestList.get(0).isSended()) {
                    MyLog.info("Write To BT: " + btletestService.requestList.get(0).getSendCharacteristic().getUuid().toString());
                    try {
                        // If writeCharacteristic returns false, isSended stays false and the same
                        // frame is written again on the next run until the limit of 5 is reached.
                        btletestService.requestList.get(0).setSendCount(btletestService.requestList.get(0).getSendCount() + 1);
                        didTask = command_send_to_BT_Device(btletestService.requestList.get(0).getSendCharacteristic(), btletestService.requestList.get(0).getData());
                        btletestService.requestList.get(0).setSended(didTask);
                    } catch (Exception e) {
                        MyLog.warn(e.getMessage());
                    }
                } else {
                    // Already written and not yet answered: only the waiting time is counted here,
                    // with no second write.
                    btletestService.requestList.get(0).setSendCount(btletestService.requestList.get(0).getSendCount() + 1);
                    MyLog.warn("Erhoehe Sendecount=" + btletestService.requestList.get(0).getSendCount());
                }
            } else if (btletestService.requestList.get(0).getReadCharacteristic() != null && !btletestService.requestList.get(0).isReaded()) {
                MyLog.info("Read from BT: " + btletestService.requestList.get(0).getReadCharacteristic().getUuid().toString());
                try {
                    btletestService.requestList.get(0).setSendCount(btletestService.requestList.get(0).getSendCount() + 1);
                    didTask = command_read_to_BT_Device(btletestService.requestList.get(0).getReadCharacteristic());
                    btletestService.requestList.get(0).setReaded(didTask);
                } catch (Exception e) {
                    MyLog.warn(e.getMessage());
                }
            } else if (btletestService.requestList.get(0).getServiceVersion() == 10) {
                if (!btletestService.requestList.get(0).isSended()) {
                    MyLog.info("Write To BT");
                    try {
                        btletestService.requestList.get(0).setSendCount(btletestService.requestList.get(0).getSendCount() + 1);
                        didTask = command_send_to_BT_OLD_Device(btletestService.requestList.get(0).getData());
                        btletestService.requestList.get(0).setSended(didTask);
                    } catch (Exception e) {
                        MyLog.warn(e.getMessage());
                    }
                } else {
                    btletestService.requestList.get(0).setSendCount(btletestService.requestList.get(0).getSendCount() + 1);
                    MyLog.warn("Erhoehe Sendecount=" + btletestService.requestList.get(0).getSendCount());
                }
            }
            // Both branches repost the runnable after 500 ms, so one run takes place about every
            // half second while requests remain.
            if (didTask && btletestService.requestList.size() <= 0) {
                btletestService.mBT_Commander_Handler.postDelayed(btletestService.mBT_Commander_Runnable, 500);
            } else {
                btletestService.mBT_Commander_Handler.postDelayed(btletestService.mBT_Commander_Runnable, 500);
            }
        }
    }

    // Manage Bluetooth connection
    private class myBluetoothGattCallback extends BluetoothGattCallback {
        /**
         * Outer service reference passed in by the field initialiser; some callbacks use it,
         * others use BTLETestService.this.
         */
        final BTLETestService BTLETestService_outerClass;

        myBluetoothGattCallback(BTLETestService btletestService_outerClass) {
            this.BTLETestService_outerClass = btletestService_outerClass;
        }

        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            MyLog.info("newState: " + newState);
            // Service discovery is started as soon as the link is up; its result arrives in
            // onServicesDiscovered.
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                MyLog.info("Connected to GATT server.");
                // Attempts to discover services after successful connection.
                BTLETestService_outerClass.command_discover_BT_Device();
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                // The state is reset before the service-level handler, which stops the timer,
                // closes the GATT object and may schedule the next protocol attempt.
                MyLog.info("Disconnected from GATT server. Status=" + status);
                BTLETestService_outerClass.mConnectionState = STATE_NONE;
                BTLETestService_outerClass.callback_BT_Disconnected();

            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            // On a discovery failure only a log entry is written; the attempt is then ended by the
            // 30 s timeout.
            if (status == BluetoothGatt.GATT_SUCCESS) {
                BTLETestService.this.callback_BT_Discovered(gatt);
            } else {
                MyLog.warn("onServicesDiscovered received: " + status);
            }
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt,
                                         BluetoothGattCharacteristic characteristic,
                                         int status) {
            MyLog.info("Characteristic Read " + characteristic.getUuid().toString() + " Value: " + byteArraytoHexString(characteristic.getValue()) + " Status: " + status);
            // Matches by object identity against the head's read characteristic; the value is
            // stored with setData, which the commander later only logs.
            if (requestList.get(0).getReadCharacteristic() != null && requestList.get(0).getReadCharacteristic() == characteristic) {
                this.BTLETestService_outerClass.requestList.get(0).setAwnsered(true);
                this.BTLETestService_outerClass.requestList.get(0).setData(characteristic.getValue());
            }
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            // Write completion is only logged; a probe counts as answered only when its
            // notification arrives.
            super.onCharacteristicWrite(gatt, characteristic, status);
            MyLog.info("Characteristic Write " + characteristic.getUuid().toString() + " Value: " + byteArraytoHexString(characteristic.getValue()) + " Status: " + status);
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt,
                                            BluetoothGattCharacteristic characteristic) {
            // Notifications go to callback_BT_Notify, which stores them on the head request if the
            // UUID matches.
            BTLETestService.this.callback_BT_Notify(characteristic);
        }

        @Override
        public void onReadRemoteRssi(BluetoothGatt gatt, int rssi, int status) {
        }

        @Override
        public void onDescriptorRead(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            super.onDescriptorRead(gatt, descriptor, status);
            MyLog.info("Descriptor Read " + descriptor.getUuid().toString() + " Value: " + byteArraytoHexString(descriptor.getValue()) + " Status: " + status);
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            super.onDescriptorWrite(gatt, descriptor, status);
            MyLog.info("Descriptor Write " + descriptor.getUuid().toString() + " Value: " + byteArraytoHexString(descriptor.getValue()) + " Status: " + status);
            // Each completed descriptor write, whatever its status, leads to callback_BT_Connected
            // and so to the start of the commander loop.
            BTLETestService.this.callback_BT_DescriptorWrite();
        }
    }

    // After connection import the services from mBluetoothGattCallback
    private void callback_BT_Discovered(BluetoothGatt gatt) {
        MyLog.info("");
        // Called again on every reconnect, so the queue is rebuilt for each protocol version from
        // the current service list.
        List<BluetoothGattService> gattServices = gatt.getServices();
        if (gattServices != null) {
            BluetoothGattCharacteristic notifyRxCharacteristic = null;
            BluetoothGattCharacteristic sendTxCharacteristic = null;
            MyLog.info(">>>>>>>>> Analyze BLE Services <<<<<<<<<<");
            // Only the first discovery of an attempt shows this status text; later ones come from
            // reconnects.
            if (firstDiscover) {
                messegToStatus("Untersuche BT-Gerät");
            }
            // Durchsuche alle Services nach Seriell-Schnittstellen
            for (BluetoothGattService gattService : gattServices) {
                if (gattService.getUuid().compareTo(SERIAL_PORT_SERVICE_49535343) == 0) {
                    MyLog.info("Untersuche SERIAL_PORT_SERVICE_49535343");
                    //Prüfen ob Service schon analysiert wurde
                    if (notifyRxCharacteristic == null && sendTxCharacteristic == null) {
                        notifyRxCharacteristic = findCharacteristic(gattService, CHARACTERISTIC_SERIAL_PORT_49535343_1e4d);
                        sendTxCharacteristic = findCharacteristic(gattService, CHARACTERISTIC_SERIAL_PORT_49535343_8841);
                        if (notifyRxCharacteristic != null && sendTxCharacteristic != null) {
                            MyLog.info("CHARACTERISTIC_SERIAL_PORT_49535343_1e4d gefunden");
                            //Analyze notifyRxCharacteristic
                            if ((notifyRxCharacteristic.getProperties() & BluetoothGattCharacteristic.PROPERTY_NOTIFY) != 0) {
                                MyLog.info("CHARACTERISTIC_SERIAL_PORT_49535343_1e4d: Notify");
                                //Analyze sendTxCharacteristic
                                if ((sendTxCharacteristic.getProperties() & BluetoothGattCharacteristic.PROPERTY_WRITE) != 0) {
                                    MyLog.info("CHARACTERISTIC_SERIAL_PORT_49535343_8841: Write");
                                    protokol_addCommand(1, mProtokollVersion, notifyRxCharacteristic, sendTxCharacteristic);
                                }
                            }
                        }
                    } else {
                        // Reached only when a pair already exists, so notifyRxCharacteristic is
                        // set here in the branch's own order; the 49535343 service is then
                        // skipped.
                        MyLog.info("Es wurde schon ein Serial-Port gefunden: " + notifyRxCharacteristic.getUuid().toString());
                    }
                } else if (gattService.getUuid().compareTo(SERIAL_PORT_SERVICE_0000fff0) == 0) {
                    MyLog.info("Untersuche SERIAL_PORT_SERVICE_0000fff0");
                    //Prüfen ob Service schon analysiert wurde
                    if (notifyRxCharacteristic != null && sendTxCharacteristic != null) {
                        MyLog.info("Es wurde schon ein Serial-Port gefunden: " + notifyRxCharacteristic.getUuid().toString());
                        continue;
                    }
                    // Without the feba service the fff1/fff2 pair is probed as serviceVersion 2,
                    // which covers protocol versions 1 to 6; with it, the same pair goes to
                    // serviceVersion 3 below.
                    BluetoothGattService febaService = findService(gattServices, SERIAL_PORT_SERVICE_0000feba);
                    if (febaService == null) {
                        notifyRxCharacteristic = findCharacteristic(gattService, CHARACTERISTIC_SERIAL_PORT_0000fff1);
                        sendTxCharacteristic = findCharacteristic(gattService, CHARACTERISTIC_SERIAL_PORT_0000fff2);
                        if (notifyRxCharacteristic != null && sendTxCharacteristic != null) {
                            MyLog.info("CHARACTERISTIC_SERIAL_PORT_0000fff1 und CHARACTERISTIC_SERIAL_PORT_0000fff2 gefunden");
                            //Analyze notifyRxCharacteristic
                            if ((notifyRxCharacteristic.getProperties() & BluetoothGattCharacteristic.PROPERTY_NOTIFY) != 0) {
                                MyLog.info("CHARACTERISTIC_SERIAL_PORT_0000fff1: Notify");
                                //Analyze sendTxCharacteristic
                                if ((sendTxCharacteristic.getProperties() & BluetoothGattCharacteristic.PROPERTY_WRITE) != 0) {
                                    MyLog.info("CHARACTERISTIC_SERIAL_PORT_0000fff2: Write");
                                    // continue skips the fallback checks below once a version 2
                                    // probe has been queued or the list has been cleared.
                                    protokol_addCommand(2, mProtokollVersion, notifyRxCharacteristic, sendTxCharacteristic);
                                    continue;
                                }
                            }
                        }
                    }
                    // Reached when feba exists or when fff1/fff2 failed the checks above; the same
                    // pair is looked up again and queued as serviceVersion 3, which only has
                    // protocol version 1.
                    notifyRxCharacteristic = findCharacteristic(gattService, CHARACTERISTIC_SERIAL_PORT_0000fff1);
                    sendTxCharacteristic = findCharacteristic(gattService, CHARACTERISTIC_SERIAL_PORT_0000fff2);
                    if (notifyRxCharacteristic != null && sendTxCharacteristic != null) {
                        MyLog.info("CHARACTERISTIC_SERIAL_PORT_0000fff1 und CHARACTERISTIC_SERIAL_PORT_0000fff2 gefunden");
                        //Analyze notifyRxCharacteristic
                        if ((notifyRxCharacteristic.getProperties() & BluetoothGattCharacteristic.PROPERTY_NOTIFY) != 0) {
                            MyLog.info("CHARACTERISTIC_SERIAL_PORT_0000fff1: Notify");
                            //Analyze sendTxCharacteristic
                            if ((sendTxCharacteristic.getProperties() & BluetoothGattCharacteristic.PROPERTY_WRITE) != 0) {
                                MyLog.info("CHARACTERISTIC_SERIAL_PORT_0000fff2: Write");
                                protokol_addCommand(3, mProtokollVersion, notifyRxCharacteristic, sendTxCharacteristic);
                                continue;
                            }
                        }
                    }
                    // Last fallback inside fff0: the single fff6 characteristic serves as both
                    // notify and send and must allow write-without-response.
                    notifyRxCharacteristic = findCharacteristic(gattService, CHARACTERISTIC_SERIAL_PORT_0000fff6);
                    sendTxCharacteristic = findCharacteristic(gattService, CHARACTERISTIC_SERIAL_PORT_0000fff6);
                    if (notifyRxCharacteristic != null && sendTxCharacteristic != null) {
                        MyLog.info("CHARACTERISTIC_SERIAL_PORT_0000fff6 gefunden");
                        //Analyze notifyRxCharacteristic
                        if ((notifyRxCharacteristic.getProperties() & BluetoothGattCharacteristic.PROPERTY_NOTIFY) != 0) {
                            MyLog.info("CHARACTERISTIC_SERIAL_PORT_0000fff6: Notify");
                            //Analyze sendTxCharacteristic
                            if ((sendTxCharacteristic.getProperties() & BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE) != 0) {
                                MyLog.info("CHARACTERISTIC_SERIAL_PORT_0000fff6: Write");
                                protokol_addCommand(4, mProtokollVersion, notifyRxCharacteristic, sendTxCharacteristic);
                            }
                        }
                    }
                } else if (gattService.getUuid().compareTo(HEART_RATE_SERVICE) == 0) {
                    MyLog.info(gattService.getUuid().toString() + " - Service: HEART_RATE_SERVICE");
                    analyzeService_OTHER(gattService);
                } else if (gattService.getUuid().compareTo(GENERIC_ACCESS_SERVICE) == 0) {
                    MyLog.info(gattService.getUuid().toString() + " - Service: GENERIC_ACCESS_SERVICE");
                    analyzeService_OTHER(gattService);
                } else if (gattService.getUuid().compareTo(SERIAL_PORT_SERVICE_0000fff3) == 0) {
                    MyLog.info(gattService.getUuid().toString() + " - Service: CUSTOM_PORT_SERVICE_0000fff3");
                } else if (gattService.getUuid().compareTo(BATTERY_SERVICE) == 0) {
                    MyLog.info(gattService.getUuid().toString() + " - Service: BATTERY_SERVICE");
                    analyzeService_OTHER(gattService);
                } else {
                    MyLog.info("Unbekannter Service: " + gattService.getUuid().toString());
                }
            }
            // Analyze GATT for Protokoll
            if (!(notifyRxCharacteristic == null && sendTxCharacteristic == null)) {
                if (notifyRxCharacteristic != null) {
                    //Schaltet ein Callback auf "callback_BT_Notify"
                    command_setCharacteristicNotification(notifyRxCharacteristic);
                } else {
                    //keine Notify gesetzt
                    callback_BT_Connected();
                }
            } else {
                // No usable serial characteristics: an empty MSG_TO_FOUNDED_DEVICE is posted,
                // probing is stopped and the queue cleared, so the disconnect below ends with
                // RESULT_BTLE_DISCONNECTED and no reconnect.
                MyLog.info("Protokoll scan ist zu ende");
                messegToStatus(getString(R.string.btletestservice_fertig_fehler));
                EventBus.getDefault().post(new EventBus_Event(EventBus_Constants.Event.MSG_TO_FOUNDED_DEVICE));
                leseNochmal = false;
                requestList.clear();
                command_disconnect_BT_Device();
            }
        } else {
            // A null service list leaves the link as it is; the attempt then ends through the
            // timeout.
            messegToStatus(getString(R.string.btletestservice_fehler_nichts_zu_analysieren));
        }
    }

    private void callback_BT_DescriptorWrite() {
        MyLog.info("");
        // The commander waits for the notify descriptor write, because answers to a probe could
        // not be received before notifications are enabled.
        callback_BT_Connected();
    }

    private void callback_BT_Notify(BluetoothGattCharacteristic characteristic) {
        MyLog.info("Notify auf " + characteristic.getUuid().toString() + " Value: " + byteArraytoHexString(characteristic.getValue()));
        // Only the head request can take an answer, matched by the UUID of its notify
        // characteristic. Notifications for other UUIDs, with an empty queue, or while the head
        // has no notify characteristic (a read request) are only logged.
        if (!requestList.isEmpty() && requestList.get(0).getNotifyCharacteristic() != null && requestList.get(0).getNotifyCharacteristic().getUuid().compareTo(characteristic.getUuid()) == 0) {
            MyLog.info("Antwort eingetragen");
            this.requestList.get(0).setNotifyData(characteristic.getValue());
            this.requestList.get(0).setAwnsered(true);

        }
    }

    // Adds the test request of the given service and protocol version to the request list
    private void protokol_addCommand(int serviceVersion, int protokollVersion, BluetoothGattCharacteristic notifyRxCharacteristic, BluetoothGattCharacteristic SendTxCharacteristic) {
        // The frame depends on both numbers; a combination without a frame clears the queue and
        // stops probing, which is how the version search ends. Example: serviceVersion 1 has
        // frames for versions 1 and 2 only, so the third reconnect reaches version 3, gets null
        // and finishes.
        MyLog.info("serviceVersion: " + serviceVersion + " protokollVersion: " + protokollVersion);
        byte[] data = null;
        switch (serviceVersion) {
            case 10: //Old ConnectThread
                if (protokollVersion == 1) {
                    MyLog.info("Protokoll iConsole V1 00001101");
                    // Example for this frame: after encodeBytes_iConsole bytes 2 and 3 become 1
                    // and 1, and the checksum of bytes 0 to 3 is 240 + 160 + 1 + 1 = 402, which is
                    // 146 (0x92) after masking with 0xff.
                    data = new byte[5];
                    data[0] = (byte) 0xf0;
                    data[1] = (byte) 0xa0;
                    data[2] = 0;
                    data[3] = 0;
                    encodeBytes_iConsole(data);
                    data[4] = byteChecksum_iConsole(data);
                    // The classic socket path has only this one probe, so leseNochmal is cleared
                    // at once and the disconnect that follows never reconnects with another
                    // version.
                    leseNochmal = false;
                } else {
                    data = null;
                }
                break;
            case 1:  //iConsole 49535343
                if (protokollVersion == 1) {
                    MyLog.info("Protokoll iConsole V2.1 49535343");
                    data = new byte[5];
                    data[0] = (byte) 0xf0;
                    data[1] = (byte) 0xa0;
                    data[2] = 0;
                    data[3] = 0;
                    encodeBytes_iConsole(data);
                    // The same command with payload 1, 1 that encodes to 2, 2; the checksum
                    // becomes 240 + 160 + 2 + 2 = 404, which is 148 (0x94).
                    data[4] = byteChecksum_iConsole(data);
                } else if (protokollVersion == 2) {
                    MyLog.info("Protokoll iConsole V2.2 49535343");
                    data = new byte[5];
                    data[0] = (byte) 0xf0;
                    data[1] = (byte) 0xa0;
                    data[2] = 1;
                    data[3] = 1;
                    encodeBytes_iConsole(data);
                    data[4] = byteChecksum_iConsole(data);
                } else {
                    data = null;
                }
                break;
            case 2: //iConsole 0000fff0
                if (protokollVersion == 1) {
                    MyLog.info("Protokoll iConsole V2.1 0000fff0");
                    data = new byte[5];
                    data[0] = (byte) 0xf0;
                    data[1] = (byte) 0xa0;
                    data[2] = 0;
                    data[3] = 0;
                    encodeBytes_iConsole(data);
                    data[4] = byteChecksum_iConsole(data);
                } else if (protokollVersion == 2) {
                    MyLog.info("Protokoll iConsole V2.2 0000fff0");
                    data = new byte[5];
                    data[0] = (byte) 0xf0;
                    data[1] = (byte) 0xa0;
                    data[2] = 1;
                    data[3] = 1;
                    encodeBytes_iConsole(data);
                    data[4] = byteChecksum_iConsole(data);
                } else if (protokollVersion == 3) {
                    MyLog.info("Protokoll eHealth - Bike/Rower 0000fff0");
                    data = new byte[4];
                    data[0] = (byte) 0xf2;
                    data[1] = (byte) 0xc0;
                    data[2] = 0;
                    data[3] = byteChecksum_eHealth(data);
                } else if (protokollVersion == 4) {
                    MyLog.info("Protokoll eHealth - Laufband 0000fff0");
                    data = new byte[4];
                    data[0] = (byte) 0xf0;
                    data[1] = (byte) 0xc0;
                    data[2] = 0;
                    data[3] = byteChecksum_eHealth(data);
                } else if (protokollVersion == 5) {
                    MyLog.info("Protokoll SmartTreadmill 0000fff0");
                    // Seven-byte frame; byte 1 holds data.length - 2 = 5 through
                    // ByteUtiles.intToByte. The checksum adds indexes 1 to 4, so with a length
                    // byte of 5 it gives 5 + 160 + 0 + 1 = 166 (0xa6), and byte 6 closes the
                    // frame.
                    data = new byte[7];
                    data[0] = (byte) 0xfb;
                    data[1] = ByteUtiles.intToByte(data.length - 2);
                    data[2] = (byte) 0xa0;
                    data[3] = (byte) 0;
                    data[4] = (byte) 1;
                    data[data.length - 2] = byteChecksum_SmartTeadmill(data);
                    data[data.length - 1] = (byte) 0xfc;
                } else if (protokollVersion == 6) {
                    MyLog.info("Protokoll FitShow 0000fff0");
                    // Eight payload bytes with the command byte, a zero, and the current year
                    // minus 2000, month (Calendar months start at 0, hence + 1), day, hour, minute
                    // and second; byteCheck_FitShow wraps them into an 11-byte frame.
                    Calendar now = Calendar.getInstance();
                    data = new byte[8];
                    data[0] = (byte) 0x50;
                    data[1] = (byte) 0x0;
                    data[2] = (byte) (now.get(Calendar.YEAR) - 2000);
                    data[3] = (byte) (now.get(Calendar.MONTH) + 1);
                    data[4] = (byte) (now.get(Calendar.DAY_OF_MONTH));
                    data[5] = (byte) (now.get(Calendar.HOUR_OF_DAY));
                    data[6] = (byte) (now.get(Calendar.MINUTE));
                    data[7] = (byte) (now.get(Calendar.SECOND));
                    data = byteCheck_FitShow(data);
                } else {
                    data = null;
                }
                break;
            case 3: // 0000fff0 / 0000fff1 / 0000fff2
                if (protokollVersion == 1) {
                    MyLog.info("Protokoll DelighTech 0000fff3");
                    // Checksum example, if intToByte(30) yields 30: bytes 0 to 3 add up to 64 + 0
                    // + 154 + 30 = 248 (0xf8), stored in byte 4.
                    data = new byte[5];
                    data[0] = 0x40;
                    data[1] = 0;
                    data[2] = (byte) 0x9a;
                    data[3] = ByteUtiles.intToByte(30);
                    data[4] = byteChecksum_delighTech(data);
                } else {
                    data = null;
                }
                break;
            case 4: // 0000fff6
                if (protokollVersion == 1) {
                    MyLog.info("Protokoll FitnessData 0000fff6");
                    // Fixed ten-byte request with no computed checksum; it is sent as it is.
                    data = new byte[10];
                    data[0] = (byte) 0xff;
                    data[1] = (byte) 0xfd;
                    data[2] = 0x01;
                    data[3] = 0x0c;
                    data[4] = 0x03;
                    data[5] = 0x0d;
                    data[6] = 0x0;
                    data[7] = 0x0;
                    data[8] = 0x0;
                    data[9] = (byte) 0xec;
                } else {
                    data = null;
                }
                break;
            default:
                data = null;
                break;
        }

        // The model keeps both characteristics, so the commander knows where to write and
        // callback_BT_Notify knows which notifications belong to this probe.
        if (data != null) {
            BluetoothDataModel bleDModel = new BluetoothDataModel();
            bleDModel.setServiceVersion(serviceVersion);
            bleDModel.setProtokollVersion(protokollVersion);
            bleDModel.setSendCharacteristic(SendTxCharacteristic);
            bleDModel.setNotifyCharacteristic(notifyRxCharacteristic);
            bleDModel.setData(data);
            requestList.add(bleDModel);
        } else {
            // Clearing the list also drops read requests queued earlier in this discovery, and
            // with leseNochmal false the coming disconnect reports the end without a reconnect.
            requestList.clear();
            messegToStatus(getString(R.string.btletestservice_fertig_status_2));
            MyLog.info("Kein Protokoll passt");
            leseNochmal = false;
        }
    }

    //Notified Byte-Array auf Passt-Passt-Nicht-Passt-Ergebnis der analyze-Methoden
    private void analyzeNotify(BluetoothDataModel requestList) {
        // Dispatches by serviceVersion and then protocol version to the parser that matches the
        // frame that was sent; unknown combinations are ignored and the request is still removed
        // by the commander.
        if (requestList == null) {
            MyLog.info("requestList.get(0) == null");
            return;
        }
        switch (requestList.getServiceVersion()) {
            case 10: //Old ConnectThread
                analyzeNotify_iConsole(requestList);
                break;
            case 1: //iConsole 49535343
                switch (requestList.getProtokollVersion()) {
                    case 1:  // Protokoll iConsole V2.1
                        analyzeNotify_iConsole(requestList);
                        break;
                    case 2:  // Protokoll iConsole V2.2
                        analyzeNotify_iConsole(requestList);
                        break;
                }
                break;
            case 2: //iConsole 0000fff0
                switch (requestList.getProtokollVersion()) {
                    case 1:  // Protokoll iConsole V2.1
                        analyzeNotify_iConsole(requestList);
                        break;
                    case 2:  // Protokoll iConsole V2.2
                        analyzeNotify_iConsole(requestList);
                        break;
                    case 3:  // Protokoll eHealth - Bike/Rower
                        analyzeNotify_eHealth(requestList);
                        break;
                    case 4:  // Protokoll eHealth - Laufband
                        analyzeNotify_eHealth(requestList);
                        break;
                    case 5:  // Protokoll SmartTreadmill
                        analyzeNotify_SmartTreadmill(requestList);
                        break;
                    case 6:  // Protokoll FittShow
                        analyzeNotify_FitShow(requestList);
                    default:
                        break;
                }
                break;
            case 3: // Protokoll DelighTech
                analyzeNotify_delighTech(requestList);
                break;
            case 4: // Protokoll FitnessData
                analyzeNotify_FitnessData(requestList);
                break;
            default:
                break;
        }
    }

    //Analyze + raise event + return result
    private void analyzeNotify_iConsole(BluetoothDataModel requestList) {
        MyLog.info("");
        if (requestList == null) {
            MyLog.info("requestList.get(0) == null");
            return;
        }
        // The parsers below index fixed positions of the answer, so they rely on answers being
        // long enough for those positions.
        byte[] notifyData = requestList.getNotifyData();
        // Byte 1 selects the answer type; other answers leave leseNochmal unchanged, so the probe
        // counts as unanswered and the next protocol version follows.
        if (notifyData[1] == (byte) 0xb0 || notifyData[1] == (byte) 0xb7) {
            // The payload is decoded only when byte 2 is nonzero; otherwise bytes 3 and 4 are
            // compared as received. Decoding works in place on the array returned by
            // getNotifyData.
            if (notifyData[2] != 0)
                decodeBytes_iConsole(notifyData);

            // Byte 3 gives the device family. A six-byte answer is refined by byte 4: 0 adds Bike
            // and Crosstrainer, 3 adds Crosstrainer only, and any other value adds nothing. Other
            // lengths add both.
            if (notifyData[3] == (byte) 0) {    //Bike //Crosstrainer/Other
                if (notifyData.length == 6) {
                    if (notifyData[4] == (byte) 0) {
                        MyLog.info("Erkannt:iConsole - Other");
                        homeTrainerTyps.add(HomeTrainerTyp.Bike_iConsole_2);
                        homeTrainerTyps.add(HomeTrainerTyp.Crosstrainer_iConsole_2);
                        resultBTScan(homeTrainerTyps);
                    } else if (notifyData[4] == (byte) 3) { //Crosstrainer
                        MyLog.info("Erkannt:iConsole - Crosstrainer");
                        homeTrainerTyps.add(HomeTrainerTyp.Crosstrainer_iConsole_2);
                        resultBTScan(homeTrainerTyps);
                    }
                } else { //UNbekannt
                    MyLog.info("Erkannt:iConsole - Bike/Crosstrainer/Other");
                    homeTrainerTyps.add(HomeTrainerTyp.Bike_iConsole_2);
                    homeTrainerTyps.add(HomeTrainerTyp.Crosstrainer_iConsole_2);
                    resultBTScan(homeTrainerTyps);
                }
            } else if (notifyData[3] == (byte) 0xd2) { //Treadmill
                MyLog.info("Erkannt:iConsole - Laufband");
                homeTrainerTyps.add(HomeTrainerTyp.Laufband_iConsole_2);
                resultBTScan(homeTrainerTyps);
            } else if (notifyData[3] == (byte) 0xc7 || notifyData[3] == (byte) 0xc8) {           //SpeedBike / DeskFit
                MyLog.info("Erkannt:iConsole - SpeedBike / DeskFit");
                homeTrainerTyps.add(HomeTrainerTyp.SpeedBike_iConsole_2);
                resultBTScan(homeTrainerTyps);
            } else if (notifyData[3] == (byte) 0xe6) {           //Rower
                MyLog.info("Erkannt:iConsole - Rower");
                homeTrainerTyps.add(HomeTrainerTyp.Undefined);
                resultBTScan(homeTrainerTyps);
            }
            // Any answer with a matching byte 1 ends probing, even when byte 3 matched none of the
            // families and nothing was added.
            leseNochmal = false;
            return;
        } else {
            // Despite the wording of this log text, it is written by the iConsole parser when byte
            // 1 does not match.
            MyLog.info("Passt nicht zum eHealth-Protokoll");
        }
    }

    //Analyze + raise event + return result
    private void analyzeNotify_eHealth(BluetoothDataModel requestList) { //eHealth
        MyLog.info("");
        if (requestList == null) {
            MyLog.info("requestList.get(0) == null");
            return;
        }
        // The checksum check uses byteChecksum_eHealth, which sums only the first byte-2 + 3
        // bytes, and compares the result with the last byte of the answer.
        byte[] notifyData = requestList.getNotifyData();
        MyLog.info("Analyze Data: " + ByteUtiles.byteArraytoHexString(notifyData));
        if (notifyData[0] == (byte) 0xf2 && byteChecksum_eHealth(notifyData) == notifyData[notifyData.length - 1]) {
            // A 0xd0 answer is not final: a nine-byte follow-up request is appended with the same
            // characteristics and versions, and leseNochmal stays true so the commander sends it
            // next. Its checksum sums bytes 0 to 7: 242 + 193 + 5 + 1 = 441, stored as 185 (0xb9).
            if (notifyData[1] == (byte) 0xd0) {
                // Folgeanfrage eintragen
                byte[] data = new byte[9];
                data[0] = (byte) 0xf2;
                data[1] = (byte) 0xc1;
                data[2] = (byte) 5;
                data[3] = (byte) 1;
                data[4] = (byte) 0;
                data[5] = (byte) 0;
                data[6] = (byte) 0;
                data[7] = (byte) 0;
                data[8] = byteChecksum_eHealth(data);
                BluetoothDataModel BLEDModel = new BluetoothDataModel();
                BLEDModel.setServiceVersion(requestList.getServiceVersion());
                BLEDModel.setProtokollVersion(requestList.getProtokollVersion());
                BLEDModel.setSendCharacteristic(requestList.getSendCharacteristic());
                BLEDModel.setNotifyCharacteristic(requestList.getNotifyCharacteristic());
                BLEDModel.setData(data);
                BTLETestService.this.requestList.add(BLEDModel);
                MyLog.info("Erkannt:eHealth Bike/Rudergerät - hole weitere Daten");
            } else if (notifyData[1] == (byte) 0xd1) {
                // A 0xd1 answer is told apart by the device name, matched without regard to case:
                // BK and JS give Bike, ST gives RowingMachine and EP gives CrossTrainer. An
                // unmatched or empty name adds all three candidates.
                if (mBluetoothInfo.getDeviceName().length() > 0) {
                    if (mBluetoothInfo.getDeviceName().toUpperCase().contains("BK")) {
                        MyLog.info("Erkannt:eHealth Bike - LevelMax: " + ByteUtiles.byteToint(notifyData[5]) + " (" + byteArraytoHexString(notifyData) + ")");
                        homeTrainerTyps.add(HomeTrainerTyp.Bike_eHealth);
                        resultBTScan(homeTrainerTyps);
                    } else if (mBluetoothInfo.getDeviceName().toUpperCase().contains("ST")) {
                        MyLog.info("Erkannt:eHealth Rudergerät - LevelMax: " + ByteUtiles.byteToint(notifyData[5]) + " (" + byteArraytoHexString(notifyData) + ")");
                        homeTrainerTyps.add(HomeTrainerTyp.RowingMachine_eHealth);
                        resultBTScan(homeTrainerTyps);
                    } else if (mBluetoothInfo.getDeviceName().toUpperCase().contains("JS")) {
                        MyLog.info("Erkannt:eHealth SpeedBike - LevelMax: " + ByteUtiles.byteToint(notifyData[5]) + " (" + byteArraytoHexString(notifyData) + ")");
                        homeTrainerTyps.add(HomeTrainerTyp.Bike_eHealth);
                        resultBTScan(homeTrainerTyps);
                    } else if (mBluetoothInfo.getDeviceName().toUpperCase().contains("EP")) {
                        MyLog.info("Erkannt:eHealth Crosstrainer - LevelMax: " + ByteUtiles.byteToint(notifyData[5]) + " (" + byteArraytoHexString(notifyData) + ")");
                        homeTrainerTyps.add(HomeTrainerTyp.CrossTrainer_eHealth);
                        resultBTScan(homeTrainerTyps);
                    } else {
                        MyLog.info("Erkannt:eHealth Bike/SpeedBike/Crosstrainer/Rudergerät - LevelMax: " + ByteUtiles.byteToint(notifyData[5]) + " (" + byteArraytoHexString(notifyData) + ")");
                        homeTrainerTyps.add(HomeTrainerTyp.Bike_eHealth);
                        homeTrainerTyps.add(HomeTrainerTyp.RowingMachine_eHealth);
                        homeTrainerTyps.add(HomeTrainerTyp.CrossTrainer_eHealth);
                        resultBTScan(homeTrainerTyps);
                    }
                } else {
                    MyLog.info("Erkannt:eHealth Bike/SpeedBike/Crosstrainer/Rudergerät - LevelMax: " + ByteUtiles.byteToint(notifyData[5]) + " (" + byteArraytoHexString(notifyData) + ")");
                    homeTrainerTyps.add(HomeTrainerTyp.Bike_eHealth);
                    homeTrainerTyps.add(HomeTrainerTyp.RowingMachine_eHealth);
                    homeTrainerTyps.add(HomeTrainerTyp.CrossTrainer_eHealth);
                    resultBTScan(homeTrainerTyps);
                }

                // Recognition is complete, so no further protocol version is tried after the
                // disconnect.
                leseNochmal = false;
            } else {
                // A valid frame with an unknown answer code still ends probing and adds Undefined.
                MyLog.info("Erkannt:eHealth - Unbekannte Antwort");
                leseNochmal = false;
                homeTrainerTyps.add(HomeTrainerTyp.Undefined);
                resultBTScan(homeTrainerTyps);
            }
            return;
        } else if (notifyData[0] == (byte) 0xf0 && byteChecksum_eHealth(notifyData) == notifyData[notifyData.length - 1]) {
            if (notifyData[1] == (byte) 0xd0) {
                // Folgeanfrage eintragen
                byte[] data = new byte[9];
                data[0] = (byte) 0xf0;
                data[1] = (byte) 0xc1;
                data[2] = (byte) 5;
                data[3] = (byte) 1;
                data[4] = (byte) 0;
                data[5] = (byte) 0;
                data[6] = (byte) 0;
                data[7] = (byte) 0;
                data[8] = byteChecksum_eHealth(data);
                BluetoothDataModel BLEDModel = new BluetoothDataModel();
                BLEDModel.setServiceVersion(requestList.getServiceVersion());
                BLEDModel.setProtokollVersion(requestList.getProtokollVersion());
                BLEDModel.setSendCharacteristic(requestList.getSendCharacteristic());
                BLEDModel.setNotifyCharacteristic(requestList.getNotifyCharacteristic());
                BLEDModel.setData(data);
                this.requestList.add(BLEDModel);
                MyLog.info("Erkannt:eHealth Laufband - hole weitere Daten");
            } else if (notifyData[1] == (byte) 0xd1) {
                // Bytes 4 and 6 are only logged here; the value added is the type alone.
                MyLog.info("Erkannt:eHealth Laufband - SpeedMax: " + ByteUtiles.byteToint(notifyData[4]) + " InclineMax: " + ByteUtiles.byteToint(notifyData[6]) + " (" + byteArraytoHexString(notifyData) + ")");
                homeTrainerTyps.add(HomeTrainerTyp.Laufband_eHealth);
                resultBTScan(homeTrainerTyps);
                leseNochmal = false;
            } else {
                MyLog.info("Erkannt:eHealth - Unbekannte Antwort");
                homeTrainerTyps.add(HomeTrainerTyp.Undefined);
                resultBTScan(homeTrainerTyps);
                leseNochmal = false;
            }
            return;
        } else {
            MyLog.info("Passt nicht zum eHealth-Protokoll");
        }
    }

    //Analyze + raise event + return result
    private void analyzeNotify_SmartTreadmill(BluetoothDataModel requestList) { //SmartTreadmill
        MyLog.info("");
        if (requestList == null) {
            MyLog.info("requestList.get(0) == null");
            return;
        }
        byte[] notifyData = requestList.getNotifyData();
        // Answers start with 0xfd, and byte 2 echoes the command: 0xa0 carries the device type in
        // byte 5, while 0xa1 asks for another round.
        if (notifyData[0] == (byte) 0xfd && notifyData[2] == (byte) 0xa0) {
            leseNochmal = false;
            // Byte 5 is compared as a signed byte against 1, 2 and 3; every other value adds
            // Undefined.
            switch (notifyData[5]) {
                case 1:
                    MyLog.info("Erkannt:SmartTreadmill - Laufband");
                    homeTrainerTyps.add(HomeTrainerTyp.Laufband_SmartTreadmill);
                    resultBTScan(homeTrainerTyps);
                    break;
                case 2:
                    MyLog.info("Erkannt:SmartTreadmill - Bike");
                    homeTrainerTyps.add(HomeTrainerTyp.Bike_SmartTreadmill);
                    resultBTScan(homeTrainerTyps);
                    break;
                case 3:
                    MyLog.info("Erkannt:SmartTreadmill - Crosstrainer");
                    homeTrainerTyps.add(HomeTrainerTyp.Crosstrainer_SmartTreadmill);
                    resultBTScan(homeTrainerTyps);
                    break;
                default:
                    MyLog.info("Erkannt:SmartTreadmill - Unbekannt");
                    homeTrainerTyps.add(HomeTrainerTyp.Undefined);
                    resultBTScan(homeTrainerTyps);
                    break;
            }
        } else if (notifyData[0] == (byte) 0xfd && notifyData[2] == (byte) 0xa1) {
            MyLog.info("Erkannt:SmartTreadmill - hole weitere Daten");
            byte[] data = new byte[7];
            data[0] = (byte) 0xfb;
            data[1] = ByteUtiles.intToByte(data.length - 2);
            data[2] = (byte) 0xa0;
            data[3] = (byte) 0;
            data[4] = (byte) 1;
            data[data.length - 2] = byteChecksum_SmartTeadmill(data);
            data[data.length - 1] = (byte) 0xfc;
            BluetoothDataModel BLEDModel = new BluetoothDataModel();
            BLEDModel.setServiceVersion(requestList.getServiceVersion());
            BLEDModel.setProtokollVersion(requestList.getProtokollVersion());
            BLEDModel.setSendCharacteristic(requestList.getSendCharacteristic());
            BLEDModel.setNotifyCharacteristic(requestList.getNotifyCharacteristic());
            BLEDModel.setData(data);
            this.requestList.add(BLEDModel);
            // Keeps probing active so the follow-up is not mistaken for the end of this protocol.
            leseNochmal = true;
        } else {
            MyLog.info("Passt nicht zum SmartTreadmill-Protokoll");
        }
    }

    //Analyze + raise event + return result
    private void analyzeNotify_FitShow(BluetoothDataModel requestList) {
        MyLog.info("");
        if (requestList == null) {
            MyLog.info("requestList.get(0) == null");
            return;
        }
        byte[] notifyData = requestList.getNotifyData();
        // The answer is framed like the request, so the command byte 0x50 sits at index 1 after
        // the start byte; only total lengths of 8 or 12 are accepted.
        if ((notifyData[1] == (byte) 0x50) && (notifyData[2] == (byte) 0x0) && (notifyData.length == 12 || notifyData.length == 8)) {
            // Byte 5 is the high and byte 4 the low part of x, and byte 3 is added as bits 16 to
            // 23. Example: bytes 3, 4, 5 = 0x01, 0x02, 0x00 give x = 2, DEVICE_ID "10002" padded
            // to "010002", and DEVICE_ID_NAME "1-2".
            long x = notifyData[5] & 0xFF;
            x <<= 8;
            x += notifyData[4] & 0xFF;
            String DEVICE_ID = Integer.toHexString((int) (x + ((notifyData[3] & 0xFF) << 16)));
            String DEVICE_ID_NAME = Integer.toHexString(notifyData[3] & 0xFF) + "-" + x;
            // Auf 6 Stellen mit führenden Nullen auffüllen
            String padding = "";
            // Pads the hex string with leading zeros up to six characters; longer strings get no
            // padding.
            for (int i = 0; i < 6 - DEVICE_ID.length(); i++) {
                padding = padding + "0";
            }
            DEVICE_ID = padding + DEVICE_ID;
            int usertail_length = 0;
            byte max_resist = (byte) 0;
            byte model_id = (byte) 0;
            // Only twelve-byte answers carry these extra fields; they are read into locals and not
            // used further in the result.
            if (notifyData.length == 12) {
                usertail_length = notifyData[8];
                max_resist = notifyData[9];
                model_id = notifyData[6];
                byte model_id_mix = notifyData[7];
            }
            MyLog.info("DEVICE_ID:" + DEVICE_ID + " DEVICE_ID_NAME:" + DEVICE_ID_NAME);
            MyLog.info("Erkannt: FitShow");
            homeTrainerTyps.add(HomeTrainerTyp.Laufband_FitShow);
            resultBTScan(homeTrainerTyps);
            // Every accepted FitShow answer is reported as Laufband_FitShow, regardless of the
            // fields read above.
            leseNochmal = false;
        } else {
            MyLog.info("Passt nicht zum FitShow-Protokoll");
        }
    }

    //Analyze + raise event + return result
    private void analyzeNotify_delighTech(BluetoothDataModel requestList) {
        MyLog.info("");
        if (requestList == null) {
            MyLog.info("requestList.get(0) == null");
            return;
        }
        byte[] notifyData = requestList.getNotifyData();
        // Either start byte is accepted, and the last byte must equal the sum of all earlier bytes
        // masked to eight bits, the same rule used when the request was built.
        if ((notifyData[0] == (byte) 0x40 || notifyData[0] == (byte) 0x20) && (notifyData[notifyData.length - 1] == byteChecksum_delighTech(notifyData))) {
            MyLog.info("Erkannt:DelighTech - LevelMax: " + ByteUtiles.byteToint(notifyData[3]));
            homeTrainerTyps.add(HomeTrainerTyp.Bike_DelighTech);
            homeTrainerTyps.add(HomeTrainerTyp.Crosstrainer_DelighTech);
            resultBTScan(homeTrainerTyps);
            leseNochmal = false;
        } else {
            MyLog.info("Passt nicht zum DelighTech-Protokoll");
        }
    }

    //Analyze + raise event + return result
    private void analyzeNotify_FitnessData(BluetoothDataModel requestList) {
        MyLog.info("");
        if (requestList == null) {
            MyLog.info("requestList.get(0) == null");
            return;
        }
        byte[] notifyData = requestList.getNotifyData();
        // Only the first two bytes are checked; the device type comes from the advertising record
        // stored in mBluetoothInfo, not from this answer.
        if ((notifyData[0] == (byte) 0xfc && notifyData[1] == (byte) 0xfd)) {
            int devType = 0;
            byte[] record = mBluetoothInfo.getDeviceScanresult();
            if (record != null) {
                // Records shorter than 17 bytes, or none at all, leave devType at 0, which adds no
                // type; resultBTScan is still posted and probing ends.
                if (record.length >= 17) {
                    byte otherBit1 = record[7];
                    byte otherBit2 = record[8];
                    byte touchMode = record[9];
                    byte beepOffTime = record[0xA];
                    byte ledMode = record[0xB];
                    byte mode1 = record[0xC];
                    byte mode2 = record[0xD];
                    byte stimerMode = record[0xE];
                    // Subtracts 0x30 from the unsigned byte at index 15: a byte 0x33 gives 3
                    // (Bike) and 0x39 gives 9 (RowingMachine); values 2 and 3 both map to
                    // Bike_FitnessDaten.
                    devType = (record[0xF] & 0xff) - 0x30;
                    MyLog.info("DevType: " + devType + ", Record: " + ByteUtiles.byteArraytoDecString(record));
                }
            }
            messegToStatus("Erkanntes Protokoll: FitnessData");
            switch (devType) {
                case 1:
                    MyLog.info("Erkannt:FitnessData - Laufband");
                    homeTrainerTyps.add(HomeTrainerTyp.Laufband_FitnessDaten);
                    break;
                case 2:
                    MyLog.info("Erkannt:FitnessData - SpeedBike");
                    homeTrainerTyps.add(HomeTrainerTyp.Bike_FitnessDaten);
                    break;
                case 3:
                    MyLog.info("Erkannt:FitnessData - Bike");
                    homeTrainerTyps.add(HomeTrainerTyp.Bike_FitnessDaten);
                    break;
                case 4:
                    MyLog.info("Erkannt:FitnessData - Crosstrainer");
                    homeTrainerTyps.add(HomeTrainerTyp.CrossTrainer_FitnessDaten);
                    break;
                case 9:
                    MyLog.info("Erkannt:FitnessData - Rudergeraet");
                    homeTrainerTyps.add(HomeTrainerTyp.RowingMachine_FitnessDaten);
                    break;
                default:
                    MyLog.info("Erkannt:FitnessData - Unbekannt");
                    break;
            }
            resultBTScan(homeTrainerTyps);
            leseNochmal = false;
        } else {
            MyLog.info("Passt nicht zum FitnessData-Protokoll");
        }
    }

    /**
     * Classic-path connect step: the socket is created in the constructor, and run() blocks in
     * connect on its own thread, handing the socket to connected() on success.
     */
    private class ConnectThread extends Thread {
        private final BluetoothSocket mmSocket;
        private final BluetoothDevice mmDevice;
        private String mSocketType;

        public ConnectThread(BluetoothDevice device, boolean secure) {
            MyLog.info("");
            mmDevice = device;
            BluetoothSocket tmp = null;
            mSocketType = (secure) ? "Secure" : "Insecure";
            // Sets the shared classic state to 1, the value of STATE_CONNECTING, as soon as the
            // thread object is built.
            mState = 1;
            // Get a BluetoothSocket for a connection with the
            // given BluetoothDevice
            try {
                // If creation fails, tmp stays null and mmSocket is stored as null.
                tmp = device.createRfcommSocketToServiceRecord(MY_UUID_SECURE);
            } catch (IOException e) {
                MyLog.error("Socket Type: " + mSocketType + "create() failed" + e);
            }
            mmSocket = tmp;
        }

        /**
         * Discovery is cancelled first because the adapter scanning in parallel slows a connect;
         * the blocking connect then runs off the main thread.
         */
        public void run() {
            MyLog.info("BEGIN mConnectThread SocketType:" + mSocketType);
            setName("ConnectThread" + mSocketType);
            // Always cancel discovery because it will slow down a connection
            mBluetoothAdapter.cancelDiscovery();
            // Make a connection to the BluetoothSocket
            try {
                // This is a blocking call and will only return on a
                // successful connection or an exception
                mmSocket.connect();
            } catch (IOException e) {
                MyLog.error(e.getMessage());
                // Close the socket
                try {
                    mmSocket.close();
                } catch (IOException e2) {
                    MyLog.error("unable to close() " + mSocketType + " socket during connection failure" + e2);
                }
                // connectionFailed posts BluetoothConnection_Failed and calls start(), which
                // cancels threads and stops the commander; the 30 s timer is left to end the
                // attempt.
                connectionFailed();
                return;
            }
            // Reset the ConnectThread because we're done
            synchronized (this) {
                // Clearing the field before connected() stops connected() from cancelling, and
                // thereby closing, the socket that is just being handed over.
                BTLETestService.this.mConnectThread = null;
            }
            // Start the connected thread
            connected(mmSocket, mmDevice, mSocketType);
        }

        public void cancel() {
            try {
                mmSocket.close();
            } catch (IOException e) {
                MyLog.error("close() of connect " + mSocketType + " socket failed" + e);
            }
        }
    }

    /**
     * Owns the open classic socket: run() reads answers into the head request, and write() is
     * called from command_send_to_BT_OLD_Device on the main thread.
     */
    private class ConnectedThread extends Thread {
        private final BluetoothSocket mmSocket;
        private final InputStream mmInStream;
        private final OutputStream mmOutStream;

        public ConnectedThread(BluetoothSocket socket, String socketType) {
            MyLog.debug("create ConnectedThread: " + socketType);
            mmSocket = socket;
            InputStream tmpIn = null;
            OutputStream tmpOut = null;

            // Get the BluetoothSocket input and output streams
            try {
                tmpIn = socket.getInputStream();
                tmpOut = socket.getOutputStream();
            } catch (IOException e) {
                MyLog.error("temp sockets not created" + e);
            }
            mmInStream = tmpIn;
            mmOutStream = tmpOut;
            // Sets mState to 2, the value of STATE_CONNECTED, which the read loop below needs in
            // order to run at all.
            mState = 2;
        }

        public void run() {
            MyLog.info("BEGIN mConnectedThread");
            byte[] buffer = new byte[1024];
            // Keep listening to the InputStream while connected
            while (mState == STATE_CONNECTED) {
                try {
                    // read blocks until data arrives; closing the socket from cancel() makes it
                    // throw, which ends the loop through connectionLost.
                    int bytes = mmInStream.read(buffer);
                    // A negative count means end of stream and is handled like a broken link.
                    if (bytes < 0) {
                        throw new IOException("end of stream");
                    }
                    // Only the bytes actually read are copied, so the analyse methods see the real
                    // answer length.
                    byte[] answer = Arrays.copyOf(buffer, bytes);
                    MyLog.info("Notify Value: " + byteArraytoHexString(answer));
                    // Any incoming chunk is taken as the answer to the head request; no UUID check
                    // exists on this path, and with an empty queue the data is dropped.
                    if (!requestList.isEmpty()) {
                        MyLog.info("Antwort eingetragen");
                        requestList.get(0).setNotifyData(answer);
                        requestList.get(0).setAwnsered(true);
                    }
                } catch (IOException e) {
                    // Runs on this thread, so connectionLost and start() are called from here as
                    // well.
                    MyLog.error("disconnected" + e);
                    connectionLost();
                    break;
                }
            }
        }

        // Write outgoing data
        public void write(byte[] buffer) {
            try {
                // Write errors are only logged; the caller has already reported success, so the
                // commander then waits for an answer and retries up to 5 times.
                mmOutStream.write(buffer);
                MyLog.warn("Send: " + ByteUtiles.byteArraytoHexString(buffer));
            } catch (IOException e) {
                MyLog.error("Exception during write" + e);
            }
        }

        /**
         * Closing the socket also unblocks a read waiting in run().
         */
        public void cancel() {
            try {
                mmSocket.close();
            } catch (IOException e) {
                MyLog.error("close() of connect socket failed" + e);
            }
        }
    }

    // Async Connection establishd
    public synchronized void connected(BluetoothSocket socket, BluetoothDevice
            device, final String socketType) {
        // Synchronized with start() and command_send_to_BT_OLD_Device, which also read or replace
        // the thread fields.
        MyLog.info("connected, Socket Type:" + socketType);
        // Cancel the thread that completed the connection
        if (mConnectThread != null) {
            // mConnectThread is normally null here already, because run() clears it before calling
            // this method.
            mConnectThread.cancel();
            mConnectThread = null;
        }
        // Cancel any thread currently running a connection
        if (mConnectedThread != null) {
            mConnectedThread.cancel();
            mConnectedThread = null;
        }
        // Start the thread to manage the connection and perform transmissions
        mConnectedThread = new ConnectedThread(socket, socketType);
        mConnectedThread.start();
        // Add connect-request in BT_Commander
        protokol_addCommand(10, mProtokollVersion, null, null);
        // The commander is started right away, since the socket path has no descriptor step; it
        // sends the serviceVersion 10 frame queued just above.
        install_BT_Commander();
    }

    /**
     * A failed connect only reports the error and tears down threads; leseNochmal is left as it
     * is.
     */
    private void connectionFailed() {
        MyLog.error("");
        mState = STATE_NONE;
        EventBus.getDefault().post(new EventBus_Event(EventBus_Constants.Event.RESULT_BTLE_ERROR, Connector_Error.BluetoothConnection_Failed));
        start();
    }

    /**
     * connectionLost also runs when command_disconnect_BT_Device closes the socket on purpose.
     */
    private void connectionLost() {
        MyLog.error("");
        mState = STATE_NONE;
        // The lost-connection error is posted only while probing is still active, so a disconnect
        // after recognition or after the single classic probe stays silent.
        if (leseNochmal) {
            EventBus.getDefault().post(new EventBus_Event(EventBus_Constants.Event.RESULT_BTLE_ERROR, Connector_Error.BluetoothConnection_Lost));
        }
        // Start the service over to restart listening mode
        start();
    }

    /**
     * Reached after a descriptor write, directly for the fff6 characteristic, or when no notify
     * characteristic is used; it announces the connection and starts the request loop.
     */
    private void callback_BT_Connected() {
        MyLog.info("");
        EventBus.getDefault().post(new EventBus_Event(EventBus_Constants.Event.RESULT_BTLE_CONNECTED, mConnectionState, mBluetoothInfo));

        // The version text is shown only when there is a probe or read request to work on.
        if (!requestList.isEmpty()) {
            messegToStatus(getString(R.string.btletestservice_teste_protokoll_version) + " " + mProtokollVersion);
        }
        install_BT_Commander();
    }

    /**
     * Common end of every connection, from the GATT callback or, on the classic path, directly
     * from command_disconnect_BT_Device. Cleanup comes first so a reconnect starts from a closed
     * GATT object and a stopped loop.
     */
    private void callback_BT_Disconnected() {
        MyLog.info("");
        //Stop Timeout
        stopTimeOut();
        //Stop Commander...
        remove_BT_Commander();
        //Ende der serialisierten Ausführung
        command_close_BT_Device();

        // Probing still active means the current version found nothing. Example: version 1 times
        // out after five runs, the list empties, the disconnect lands here, and version 2 starts
        // after the 12 s delay.
        if (leseNochmal) {
            mProtokollVersion++;
            reconnect();
        } else {
            // The info is cleared before the event is built, so RESULT_BTLE_DISCONNECTED carries
            // null device info.
            this.mBluetoothInfo = null;
            EventBus.getDefault().post(new EventBus_Event(EventBus_Constants.Event.RESULT_BTLE_DISCONNECTED, mConnectionState, mBluetoothInfo));
        }
    }

    /**
     * Waits 12 s before reconnecting to the same device, using the mBluetoothInfo kept from the
     * current attempt.
     */
    private void reconnect() {
        MyLog.info("------------- Neuer Test ProtokollVersion: " + mProtokollVersion);
        messegToStatus("Verbindung getrennt, warte 12s...");
        mBluetooth_Connected_DeviceAddress = "";
        mBluetooth_Connected_DeviceName = "";
        // Clearing the stored address above means the delayed call always builds a new GATT
        // connection instead of reusing the closed object.
        btle_Disconnect_Handler.postDelayed(new Runnable() {
                                                @Override
                                                public void run() {
                                                    command_connect_BT_Device(mBluetoothInfo);
                                                }
                                            }
                , 12000);
    }

    /**
     * COMMANDS TO HMT VIA BLE
     */

    private boolean command_init_BT_Adapter() {
        // For API level 18 and above, get a reference to BluetoothAdapter
        if (mBluetoothManager == null) {
            // The manager is fetched only once and then kept; the adapter is read from it on every
            // call.
            mBluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
            if (mBluetoothManager == null) {
                MyLog.error("Unable to initialize BluetoothManager.");
                EventBus.getDefault().post(new EventBus_Event(EventBus_Constants.Event.RESULT_BTLE_ERROR, Connector_Error.BluetoothManager_Not_Initialize));
                return false;
            }
        }
        // A null adapter gives false without an event of its own; onCreate then posts
        // BluetoothManager_Not_Optain.
        mBluetoothAdapter = mBluetoothManager.getAdapter();
        if (mBluetoothAdapter == null) {
            return false;
        }
        return true;
    }

    /**
     * Shared reset of the classic path: it cancels both socket threads and stops the commander,
     * but leaves the GATT object and the timer alone.
     */
    public synchronized void start() {
        MyLog.info("start");
        // Cancel any thread attempting to make a connection
        if (mConnectThread != null) {
            mConnectThread.cancel();
            mConnectThread = null;
        }
        // Cancel any thread currently running a connection
        if (mConnectedThread != null) {
            mConnectedThread.cancel();
            mConnectedThread = null;
        }
        remove_BT_Commander();
    }

    /**
     * Classic path: it stores the info, starts the 30 s timer, clears any older threads, and then
     * runs an SDP query before opening the socket.
     */
    private void command_connect_BT_OLD_Device(BluetoothInfo device) {
        MyLog.info("");
        mBluetoothInfo = device;
        // The timer starts before the null checks, so an early return still ends in the timeout
        // action.
        startTimeOut();
        if (mBluetoothAdapter == null) {
            EventBus.getDefault().post(new EventBus_Event(EventBus_Constants.Event.RESULT_BTLE_ERROR, Connector_Error.BluetoothAdapter_Null));
            return;
        }
        if (mBluetoothInfo == null) {
            EventBus.getDefault().post(new EventBus_Event(EventBus_Constants.Event.RESULT_BTLE_ERROR, Connector_Error.BluetoothInfo_Null));
            return;
        }
        // With no socket active, start() also removes any commander loop still queued from an
        // earlier attempt.
        if (mState == STATE_NONE) {
            start();
        }
        // Cancel any thread attempting to make a connection
        if (mState == STATE_CONNECTING) {
            if (mConnectThread != null) {
                mConnectThread.cancel();
                mConnectThread = null;
            }
        }
        // Cancel any thread currently running a connection
        if (mConnectedThread != null) {
            mConnectedThread.cancel();
            mConnectedThread = null;
        }
        // The receiver is registered before the SDP query so that its ACTION_UUID result cannot be
        // missed.
        IntentFilter filter = new IntentFilter(BluetoothDevice.ACTION_UUID);
        registerReceiver(mReceiver, filter);
        messegToStatus("Untersuche BT-Gerät");
        BluetoothDevice bd = mBluetoothAdapter.getRemoteDevice(mBluetoothInfo.getDeviceAddress());
        // fetchUuidsWithSdp returns true when the query was started; the connect then continues in
        // mReceiver once the UUIDs arrive.
        boolean result = bd.fetchUuidsWithSdp();
        // When the query could not be started, the socket is opened directly without waiting for
        // SDP.
        if (result) return;
        command_connect_BT_OLD_Device_AfterScan(bd);
    }

    /**
     * Waits for the SDP result of command_connect_BT_OLD_Device and continues the classic connect
     * with the device from the broadcast, whether UUIDs were found or not.
     */
    private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (BluetoothDevice.ACTION_UUID.equals(intent.getAction())) {
                BluetoothDevice deviceExtra = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                Parcelable[] uuidExtra = intent.getParcelableArrayExtra(BluetoothDevice.EXTRA_UUID);
                System.out.println("DeviceExtra address - " + deviceExtra.getAddress());
                // A null UUID array only shows an error text; the connect attempt still follows.
                if (uuidExtra != null) {
                    for (Parcelable p : uuidExtra) {
                        MyLog.info("uuidExtra - " + p.toString());
                    }
                } else {
                    MyLog.info("uuidExtra is still null");
                    messegToStatus(getString(R.string.btletestservice_fehler));
                }
                command_connect_BT_OLD_Device_AfterScan(deviceExtra);
            }
        }
    };

    /**
     * Opens the classic socket on a ConnectThread after unregistering mReceiver, so a second
     * ACTION_UUID broadcast does not start another connect.
     */
    private void command_connect_BT_OLD_Device_AfterScan(BluetoothDevice bd) {
        if (bd == null) {
            MyLog.error("Fehler device==null");
            return;
        }
        MyLog.info("Device: " + bd.getName());
        //I don't care if the receiver isn't registered!
        try {
            // Fails when called from the receiver path a second time or when no receiver is
            // registered; the exception is only logged.
            unregisterReceiver(mReceiver);
        } catch (Exception e) {
            MyLog.warn("mReceiver==null");
        }
        // The secure flag only sets the label used in thread names and logs; the socket itself is
        // created the same way.
        mConnectThread = new ConnectThread(bd, true);
        mConnectThread.start();
    }

    /**
     * GATT connect: returns true when a connection was started, false after posting an error
     * event. The timer starts first, so every reconnect gets a new 30 s window.
     */
    private boolean command_connect_BT_Device(BluetoothInfo bluetoothInfo) {
        MyLog.info("");
        mBluetoothInfo = bluetoothInfo;
        startTimeOut();
        if (mBluetoothAdapter == null) {
            EventBus.getDefault().post(new EventBus_Event(EventBus_Constants.Event.RESULT_BTLE_ERROR, Connector_Error.BluetoothAdapter_Null));
            return false;
        }
        if (mBluetoothInfo == null) {
            EventBus.getDefault().post(new EventBus_Event(EventBus_Constants.Event.RESULT_BTLE_ERROR, Connector_Error.BluetoothInfo_Null));
            return false;
        }
        // A missing or empty address is rejected before getRemoteDevice is called.
        if (mBluetoothInfo.getDeviceAddress() == null || mBluetoothInfo.getDeviceAddress().isEmpty()) {
            EventBus.getDefault().post(new EventBus_Event(EventBus_Constants.Event.RESULT_BTLE_ERROR, Connector_Error.BluetoothInfo_DeviceAddress_Empty));
            return false;
        }
        // Previously connected device.  Try to reconnect.
        if (bluetoothInfo.getDeviceAddress().equals(mBluetooth_Connected_DeviceAddress) && mBluetoothGatt != null) {
            MyLog.debug("Trying to use an existing mBluetoothGatt for connection: " + mBluetooth_Connected_DeviceName + " Address:" + mBluetooth_Connected_DeviceAddress);
            // connect() on an existing GATT object reconnects it; the result arrives in
            // onConnectionStateChange like a new connection.
            if (mBluetoothGatt.connect()) {
                mConnectionState = STATE_CONNECTING;
            } else {
                // A refused reconnect clears the stored address, so the next call creates a new
                // GATT object.
                MyLog.info("No Connection Etablistate. Clear Device");
                EventBus.getDefault().post(new EventBus_Event(EventBus_Constants.Event.RESULT_BTLE_ERROR, Connector_Error.BluetoothGatt_No_Connection_Etablistate));
                mConnectionState = STATE_NONE;
                mBluetooth_Connected_DeviceAddress = "";
                mBluetooth_Connected_DeviceName = "";
                return false;
            }
        } else {
            MyLog.info("New Device to connect: " + mBluetoothInfo.getDeviceName() + " Address: " + mBluetoothInfo.getDeviceAddress());
            // The device object is looked up by address; a connection only starts with connectGatt
            // below.
            final BluetoothDevice device = mBluetoothAdapter.getRemoteDevice(mBluetoothInfo.getDeviceAddress());
            if (device == null) {
                MyLog.warn("Device not found.  Unable to connect.");
                EventBus.getDefault().post(new EventBus_Event(EventBus_Constants.Event.RESULT_BTLE_ERROR, Connector_Error.BluetoothInfo_DeviceAddress_Not_Found));
                return false;
            }
            MyLog.debug("Trying to create a new connection.");
            // From Android M on, the LE transport is requested explicitly for dual-mode devices;
            // older versions use the overload without transport.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                // We want to directly connect to the device, so we are setting the autoConnect
                // parameter to false.
                mBluetoothGatt = device.connectGatt(this, false, mBluetoothGattCallback, BluetoothDevice.TRANSPORT_LE);
            } else {
                mBluetoothGatt = device.connectGatt(this, false, mBluetoothGattCallback);
            }
            // Stored so that a later connect to the same address can reuse this GATT object.
            mBluetooth_Connected_DeviceAddress = mBluetoothGatt.getDevice().getAddress();
            mBluetooth_Connected_DeviceName = mBluetoothGatt.getDevice().getName();
            MyLog.info("New Device to connected: " + mBluetooth_Connected_DeviceName + " Address: " + mBluetooth_Connected_DeviceAddress);
            // Only the start of the connection is known here; success or failure comes through
            // mBluetoothGattCallback.
            mConnectionState = STATE_CONNECTING;

        }
        return true;
    }

    /**
     * Called from onConnectionStateChange; the result arrives in onServicesDiscovered.
     */
    private void command_discover_BT_Device() {
        MyLog.info("");
        // The return value only says whether discovery was started and is logged.
        boolean i = mBluetoothGatt.discoverServices();
        MyLog.info("Attempting to start service discovery:" + i);
    }

    /**
     * Classic variant of the disconnect: it only calls start() when the state is already
     * STATE_NONE and always returns true.
     */
    private boolean command_disconnect_BT_OLD_Device() {
        MyLog.info("");
        if (mState == STATE_NONE) {
            start();
        }
        return true;
    }

    //Disconnect and close GATT after that
    private boolean command_disconnect_BT_Device() { //disconnect
        // Ends the current connection; the outcome is always delivered through
        // callback_BT_Disconnected, directly on the classic path and through the GATT callback
        // otherwise.
        MyLog.info("");
        // Cleared so the discovery after a reconnect does not show the status text again.
        firstDiscover = false;
        // Cancel any thread attempting to make a connection
        if (mConnectThread != null) {
            mConnectThread.cancel();
            mConnectThread = null;
        }
        // Cancel any thread currently running a connection
        if (mConnectedThread != null) {
            // Closing the socket also makes the read loop end through connectionLost.
            mConnectedThread.cancel();
            mConnectedThread = null;
            //OLD Version
            callback_BT_Disconnected();
            return true;
        }
        // No GATT object, for example after a timeout close, means nothing to disconnect, and the
        // method returns false without a callback.
        if (mBluetoothAdapter == null || mBluetoothGatt == null) {
            MyLog.warn("BluetoothAdapter not initialized");
            return false;
        }
        // The GATT link is not closed here; command_close_BT_Device runs when the disconnect
        // callback arrives.
        mBluetoothGatt.disconnect();
        return true;
    }

    //Send to connected HMT via ConnectedThread
    private boolean command_send_to_BT_OLD_Device(byte[] data) {
        // The state check and the thread reference are taken under the lock that start() and
        // connected() also hold; the write itself runs outside it.
        ConnectedThread r;
        // Synchronize a copy of the ConnectedThread
        synchronized (this) {
            // Returning false leaves the request unsent, so the commander tries again on its next
            // run.
            if (mState != STATE_CONNECTED) return false;
            r = mConnectedThread;
        }
        // Perform the write unsynchronized
        r.write(data);
        // true only means the write was handed to the thread; write errors stay inside
        // ConnectedThread.write.
        return true;
    }

    //Send BLR Bike
    private boolean command_send_to_BT_Device(BluetoothGattCharacteristic sendTxCharacteristic, byte[] data) {
        // check mBluetoothGatt is available
        if (mBluetoothGatt == null) {
            MyLog.error("mBluetoothGatt null");
            EventBus.getDefault().post(new EventBus_Event(EventBus_Constants.Event.RESULT_BTLE_ERROR, Connector_Error.BluetoothAdapter_Null));
            return false;
        }
        if (sendTxCharacteristic == null) {
            MyLog.error("Charateristic not found!");
            EventBus.getDefault().post(new EventBus_Event(EventBus_Constants.Event.RESULT_BTLE_ERROR, Connector_Error.BluetoothGatt_Charateristic_Not_Found));
            return false;
        }
        boolean status = false; // false==nochmal probieren
        MyLog.info("Send to " + sendTxCharacteristic.getUuid().toString() + ":" + ByteUtiles.byteArraytoHexString(data));
        // The value is stored on the characteristic object before the write; WRITE_TYPE_DEFAULT
        // asks for a write with a response from the device.
        sendTxCharacteristic.setValue(data);
        sendTxCharacteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
        // writeCharacteristic returns false when the stack cannot start the write, for example
        // while another GATT operation is still running; the commander then retries on a later
        // run.
        status = mBluetoothGatt.writeCharacteristic(sendTxCharacteristic);
        if (!status) {
            MyLog.debug("Tx charateristic write TXchar error");
        }
        return status;
    }


    /**
     * Starts a read of a standard characteristic; the result arrives in onCharacteristicRead,
     * which marks the head request as answered.
     */
    private boolean command_read_to_BT_Device(BluetoothGattCharacteristic readCharacteristic) {
        // check mBluetoothGatt is available
        if (mBluetoothGatt == null) {
            MyLog.error("mBluetoothGatt null");
            EventBus.getDefault().post(new EventBus_Event(EventBus_Constants.Event.RESULT_BTLE_ERROR, Connector_Error.BluetoothAdapter_Null));
            return false;
        }
        if (readCharacteristic == null) {
            MyLog.error("Charateristic not found!");
            EventBus.getDefault().post(new EventBus_Event(EventBus_Constants.Event.RESULT_BTLE_ERROR, Connector_Error.BluetoothGatt_Charateristic_Not_Found));
            return false;
        }
        boolean status = false; // false==nochmal probieren
        MyLog.info("Read from " + readCharacteristic.getUuid().toString());
        // false means the read was not started; isReaded then stays false and the commander tries
        // again on the next run.
        status = mBluetoothGatt.readCharacteristic(readCharacteristic);
        if (!status) {
            MyLog.debug("charateristic read error");
        }
        return status;
    }

    //Subscripe an Notify Rx Charecterstic
    private void command_setCharacteristicNotification(BluetoothGattCharacteristic rxChar) {
        // Counts descriptor writes that were started; it decides below whether local notification
        // is turned on.
        int countSetEnable = 0;
        // check mBluetoothGatt is available
        if (mBluetoothGatt == null) {
            MyLog.error(3, "mBluetoothGatt null");
            EventBus.getDefault().post(new EventBus_Event(EventBus_Constants.Event.RESULT_BTLE_ERROR, Connector_Error.BluetoothGatt_Null));
            return;
        }
        MyLog.info("Setup Descriptor for UUID: " + rxChar.getUuid().toString());

        if (rxChar.getUuid().compareTo(CHARACTERISTIC_SERIAL_PORT_0000fff6) == 0) {
            MyLog.info("Standard Clinet");
        }
        // Only the client characteristic configuration descriptor is written; all other
        // descriptors are only logged.
        for (BluetoothGattDescriptor bDesc : rxChar.getDescriptors()) {
            MyLog.info("Descriptor: " + bDesc.getUuid().toString());
            if (bDesc.getUuid().compareTo(CLIENT_CHARACTERISTIC_CONFIG) == 0) {
                MyLog.info("Write ENABLE_NOTIFICATION_VALUE to " + bDesc.getUuid().toString());
                bDesc.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                // Each started write ends in onDescriptorWrite, which then calls
                // callback_BT_Connected and starts the commander.
                boolean result = mBluetoothGatt.writeDescriptor(bDesc);  // descriptor write operation successfully started?
                if (!result) {
                    MyLog.info("Error Descriptor not Initiated " + bDesc.getUuid().toString());
                    EventBus.getDefault().post(new EventBus_Event(EventBus_Constants.Event.RESULT_BTLE_ERROR, Connector_Error.BluetoothGatt_Descriptor_Not_Initiated));

                } else {
                    countSetEnable++;
                }
            }
        }
        // Without a started descriptor write, and not on fff6, neither local notification nor
        // callback_BT_Connected is triggered from here.
        if (countSetEnable == 0 && rxChar.getUuid().compareTo(CHARACTERISTIC_SERIAL_PORT_0000fff6) != 0) {
            MyLog.warn("Keine Notify gesetzt");
        } else {
            MyLog.info("Set Notify");
            // Enables delivery of notifications of this characteristic to onCharacteristicChanged
            // on the phone side; a failure is reported as an error event but does not stop the
            // flow.
            if (!mBluetoothGatt.setCharacteristicNotification(rxChar, true)) {
                MyLog.info("Error set Notification Enable for " + rxChar.getUuid().toString());
                EventBus.getDefault().post(new EventBus_Event(EventBus_Constants.Event.RESULT_BTLE_ERROR, Connector_Error.BluetoothGatt_Notification_Request_Not_Succesful));
            }
            // fff6 starts the commander directly, since it may have no descriptor write that would
            // do so; if one was started, install_BT_Commander drops the duplicate post.
            if (rxChar.getUuid().compareTo(CHARACTERISTIC_SERIAL_PORT_0000fff6) == 0) {
                callback_BT_Connected();
            }
        }
    }

    /**
     * Closes and forgets the GATT object, so the next connect always goes through the connectGatt
     * path, since mBluetoothGatt is then null.
     */
    private void command_close_BT_Device() {
        //BluetoothGatt
        if (mBluetoothGatt != null) {
            MyLog.warn("mBluetoothGatt closed");
            try {
                // Errors during close are only logged, so the field is reset in any case.
                mBluetoothGatt.close();
            } catch (Exception e) {
                MyLog.error(e.getMessage());
            }
            mBluetoothGatt = null;
        }
        //Reset State variables
        mConnectionState = STATE_NONE;
    }

    // iConsole: Nutzdaten (ohne Kopf und Prüfsumme) um 1 verringern
    private byte[] decodeBytes_iConsole(byte[] data) {
        // Decrements indexes 2 to length - 2 in place, so the header bytes 0 and 1 and the final
        // checksum byte stay untouched; for a six-byte answer these are indexes 2, 3 and 4.
        int end = data.length - 1;
        for (int i = 2; i < end; i++) {
            data[i]--;
        }
        return data;
    }

    // iConsole: Nutzdaten (ohne Kopf und Prüfsumme) um 1 erhöhen
    private byte[] encodeBytes_iConsole(byte[] data) {
        // The mirror of decodeBytes_iConsole: the same index range is incremented in place before
        // the checksum is computed over the encoded bytes.
        int end = data.length - 1;
        for (int i = 2; i < end; i++) {
            data[i]++;
        }
        return data;
    }

    private byte byteChecksum_iConsole(byte[] data) {
        // Sums every byte except the last as signed values; masking with 0xff gives the same
        // result as unsigned addition modulo 256, for example -16 + -96 + 1 + 1 = -110, which is
        // 146.
        int end = data.length - 1;
        int sum = 0;
        for (int i = 0; i < end; i++) {
            sum += data[i];
        }
        return (byte) (sum & 0xff);
    }

    public byte byteChecksum_eHealth(byte[] data) {
        // The sum covers the first byte-2 + 3 bytes, capped at the array length; for arrays of two
        // bytes or fewer it covers all of them. A byte 2 of 0x80 or higher is negative, so end
        // drops below 0 and the result is 0.
        int end = data.length > 2 ? Math.min(data[2] + 3, data.length) : data.length;
        int sum = 0;
        for (int i = 0; i < end; i++) {
            sum += data[i];
        }
        return (byte) (sum & 0xff);
    }

    private byte byteChecksum_SmartTeadmill(byte[] data) {
        // Sums from index 1 up to length - 3, leaving out the start byte and the checksum and end
        // bytes; for the seven-byte frame these are indexes 1 to 4.
        int end = data.length - 2;
        int sum = 0;
        for (int i = 1; i < end; i++) {
            sum += data[i];
        }
        return (byte) (sum & 0xff);
    }

    private byte byteChecksum_delighTech(byte[] data) {
        // Sums all bytes except the last and keeps the low eight bits; the same routine checks
        // answers by comparing its result with the last byte.
        int end = data.length - 1;
        int sum = 0;
        for (int i = 0; i < end; i++) {
            sum += data[i];
        }
        return (byte) (sum & 0xff);
    }

    // FitShow: Rahmen mit Start 0x02, XOR-Prüfsumme und Ende 0x03
    private byte[] byteCheck_FitShow(byte[] data) {
        // Builds a new array of length + 3 with start byte 2, the payload, the XOR of the payload
        // bytes alone and end byte 3; an eight-byte payload gives an eleven-byte frame.
        int length = data.length;
        byte[] frame = new byte[length + 3];
        frame[0] = 2;
        int xor = 0;
        for (int i = 0; i < length; i++) {
            frame[i + 1] = data[i];
            xor ^= data[i];
        }
        frame[length + 1] = (byte) xor;
        frame[length + 2] = 3;
        return frame;
    }

    /**
     * Returns the first service with the given UUID, or null; used only to test whether the feba
     * service exists.
     */
    private BluetoothGattService findService(List<BluetoothGattService> gattServices, UUID uuid) {
        for (BluetoothGattService gattService : gattServices) {
            if (gattService.getUuid().compareTo(uuid) == 0) {
                return gattService;
            }
        }
        return null;
    }

    /**
     * Returns the first characteristic of the service with the given UUID, or null; a null result
     * makes callback_BT_Discovered skip that pair.
     */
    private BluetoothGattCharacteristic findCharacteristic(BluetoothGattService gattService, UUID uuid) {
        for (BluetoothGattCharacteristic chara : gattService.getCharacteristics()) {
            if (chara.getUuid().compareTo(uuid) == 0) {
                return chara;
            }
        }
        return null;
    }

    /**
     * Logs the characteristics of a service and adds read requests for readable ones.
     *
     * @param gattService
     */

    private void analyzeService_OTHER(BluetoothGattService gattService) {
        // Only characteristics that are readable but neither writable nor write-without-response
        // get a read request; notify-only characteristics are just logged.
        MyLog.info("");

        int charaProp;
        // Read requests are appended in service order, so services listed before a serial service
        // put their reads ahead of the probe in the queue.
        for (BluetoothGattCharacteristic chara : gattService.getCharacteristics()) {
            charaProp = chara.getProperties();
            String CharaInfo = chara.getUuid().toString() + " prop: " + charaProp;
            if ((charaProp & BluetoothGattCharacteristic.PROPERTY_NOTIFY) > 0) {
                CharaInfo = CharaInfo + "(Notify)";
            }
            if ((charaProp & BluetoothGattCharacteristic.PROPERTY_WRITE) > 0) {
                CharaInfo = CharaInfo + "(Write)";
            } else if ((charaProp & BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE) > 0) {
                CharaInfo = CharaInfo + "(WriteNoResponse)";
            } else if ((charaProp & BluetoothGattCharacteristic.PROPERTY_READ) > 0) {
                BluetoothDataModel blEDataModel = new BluetoothDataModel();
                blEDataModel.setReadCharacteristic(chara);
                requestList.add(blEDataModel);
                CharaInfo = CharaInfo + "(Read)";
            } else {
                CharaInfo = CharaInfo + "(Unbekannt)";
            }
            MyLog.info(CharaInfo);
        }
    }

    /**
     * Runs on the background HandlerThread and handles the start requests from onStartCommand.
     */
    private final class ServiceHandler extends Handler {

        public ServiceHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            // Called on every start request; the service is moved to the foreground with the
            // notification from NotificationCreator.
            startForeground(NotificationCreator.getNotificationId(), NotificationCreator.getNotification(getApplicationContext()));
            MyLog.info("should be foreground now.");
            // The COMMAND extra defaults to 0, which only announces SERVICE_BTLE_STARTED.
            int command = msg.getData().getInt("COMMAND", 0);
            MyLog.info("Commando: " + command);
            switch (command) {
                case 1:
                    EventBus.getDefault().post(new EventBus_Event(EventBus_Constants.Event.RESULT_SPORTACTIVITY_EXIT));
                    break;
                default:
                    EventBus.getDefault().post(new EventBus_Event(EventBus_Constants.Event.SERVICE_BTLE_STARTED));
                    break;
            }
            //callback auf STARTED
            if (command == 1) {
                EventBus.getDefault().post(new EventBus_Event(EventBus_Constants.Event.SERVICE_BTLE_STARTED));
            }
        }
    }

}
