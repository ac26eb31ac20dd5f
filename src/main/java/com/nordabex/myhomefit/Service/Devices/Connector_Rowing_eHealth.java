/*
 * Drives a rowing machine over Bluetooth LE by writing framed commands to one GATT characteristic
 * and parsing the replies that arrive on another. On connect it discovers services, enables
 * notifications by writing the CCCD, and on that write's success sends a test frame every 500 ms
 * until a 0xd0 reply arrives. It then sends an init frame, and the 0xd1 reply builds the
 * DeviceSettings and starts a 450 ms polling loop. That reply also begins a chain of user-info
 * frames that ends in a quick start and the connected callback. After the handshake every outgoing
 * frame goes through the shared queue mListDate: each poll tick sends only the head, a completed
 * write removes the head, and an empty queue gets a sport-data request. Workout calls from the UI
 * only enqueue frames, and the decoded sport data and the restart counters flow back through
 * decodeSportDaten.
 */
package com.nordabex.myhomefit.Service.Devices;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.os.Handler;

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
import com.nordabex.myhomefit.Utility.MyLog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import org.joda.time.LocalDateTime;

import static com.nordabex.myhomefit.Utility.ByteUtiles.byteArraytoHexString;
import static com.nordabex.myhomefit.Utility.ByteUtiles.byteChecksum;
import static com.nordabex.myhomefit.Utility.ByteUtiles.byteToint;
import static com.nordabex.myhomefit.Utility.ByteUtiles.intToByte;
import static com.nordabex.myhomefit.Utility.Utils.checkAndroid12BluetoothPermission;

// Rower
public class Connector_Rowing_eHealth extends Connector_Base {

    /**
     * new Handler() binds to the Looper of the calling thread, so the constructor must run on a
     * thread that has one; TestDeviceConnection later runs on that thread. The queue is wrapped in
     * a synchronized list because the executor thread and the GATT callback thread both change it,
     * but any iteration over it still needs an explicit synchronized(list) block.
     */
    public Connector_Rowing_eHealth(Context context, Connector_Base_Helper connector_base_helper, Connector_Interface callback) {
        super(context, connector_base_helper, callback);
        mTestDeviceConnection_Handler = new Handler();
        mTestDeviceConnection_Runnable = new TestDeviceConnection();
        mUpdateSportInfo_Runnable = new UpdateSportInfo();
        mListDate = Collections.synchronizedList(new ArrayList<>());
    }

    /**
     * Standard client characteristic configuration descriptor; setCharacteristicNotification
     * writes ENABLE_NOTIFICATION_VALUE to it on the read characteristic.
     */
    private static final UUID CLIENT_CHARACTERISTIC_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");  //CCCD
    /**
     * Service that holds both serial characteristics; send_command and
     * setCharacteristicNotification look it up again on each call rather than caching it.
     */
    private static final UUID SERIAL_PORT = UUID.fromString("0000fff0-0000-1000-8000-00805f9b34fb");
    /**
     * Every outgoing frame is written here using WRITE_TYPE_NO_RESPONSE.
     */
    private static final UUID CHARACTERISTIC_SERIAL_PORT_WRITE = UUID.fromString("0000fff2-0000-1000-8000-00805f9b34fb");
    /**
     * Replies arrive on this characteristic, either as notifications or as read results, and both
     * paths hand the value to command_BT_ReadURAT.
     */
    private static final UUID CHARACTERISTIC_SERIAL_PORT_READ = UUID.fromString("0000fff1-0000-1000-8000-00805f9b34fb");

// Variabeln
    // 1) GATT Connect
    private final Handler mTestDeviceConnection_Handler;
    /**
     * Counts the runs of TestDeviceConnection and is reset when it reaches 15; it is static, so
     * all instances of this connector share one count.
     */
    private static int mConnectRetry = 0;
    private final Runnable mTestDeviceConnection_Runnable;
    /**
     * Set to true by clearConnectCallbacks so that a TestDeviceConnection run already in progress
     * stops reposting itself; command_BT_Connected sets it back to false.
     */
    private boolean removeTestDeviceConnection_Handler;
    // 3) RowerUpdateSportInfo
    final long updateSportInfoTime = 450;  // Update SportInfo Intervall in ms
    /**
     * Single-thread scheduler for UpdateSportInfo; startSportDataRefresh creates a new one each
     * time, and clearConnectCallbacks shuts it down.
     */
    private ScheduledExecutorService mUpdateSportInfoExecutor;
    /**
     * Handle of the current periodic run; changeUpdateSportInfoInterval cancels it and replaces it
     * on every tick.
     */
    private ScheduledFuture<?> mUpdateSportInfoFutureTask;
    private final Runnable mUpdateSportInfo_Runnable;
    /**
     * When true, UpdateSportInfo returns at once, which also stops a run that was already dequeued
     * when shutdown happened.
     */
    private boolean removeUpdateSportInfo_Handler;

    /**
     * Daemon timer armed by setWeiterStartSport; when it fires it ends restart mode by making the
     * two counters equal, even if the device never reports play.
     */
    private Timer mTimeoutRestart;
    /**
     * Filled from the 0xd1 reply and cleared in command_BT_Close; callback_onConnected passes it
     * on, so it is null if a 0xc1 or 0xd4 reply comes before 0xd1.
     */
    private DeviceSettings deviceSettings;
    /**
     * Queue of frames that are waiting to be sent. Only index 0 is ever sent, and the command_
     * builders skip a frame whose bytes equal one already queued.
     */
    private final List<BluetoothDataModel> mListDate;
    /**
     * Step of the user-info chain driven by 0xd2 replies: at 0 the next reply sends set-user, at 1
     * it reads again, at 2 it quick-starts, and 3 ends the chain.
     */
    private int bSetUser;
    /**
     * Last level decoded from sport data (byte 15); saveLevel is a copy taken when a restart
     * begins, so it can be restored afterwards.
     */
    private int level;
    private int saveLevel;
    final long timeOutRestart = 5000; // Weiterstart-Timeout in ms
// Szene Weiterstart
    private int weiterStartCounterAktiv;
    private int weiterStartCounterNeu;
    /**
     * Last play mode from sport data, forced to 1 while a restart is running; a nonzero value at
     * disconnect makes the disconnect report BluetoothConnection_Lost.
     */
    private int playMode;

    @Override
    protected void btGattCallback_onReadRemoteRssi(BluetoothGatt gatt, int rssi, int status) {
        // A failed RSSI read is dropped, so listeners keep the last good value.
        if (status == BluetoothGatt.GATT_SUCCESS)
            callback_onRSSI(rssi);
    }

    @Override
    protected void btGattCallback_onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
        MyLog.info(Uuids.GATTCharacteristicLogString(gatt, characteristic, -1));

        // Notifications from any other characteristic are only logged.
        if (CHARACTERISTIC_SERIAL_PORT_READ.equals(characteristic.getUuid())) {
            command_BT_ReadURAT(characteristic.getValue());
        }
    }

    @Override
    protected void btGattCallback_onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
        MyLog.info(Uuids.GATTCharacteristicLogString(gatt, characteristic, status));
        // Logs the write, then dequeues the head of mListDate through onCharacteristicWrite.
        onCharacteristicWrite(gatt, characteristic, status);
    }

    @Override
    protected void btGattCallback_onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
        MyLog.info(Uuids.GATTCharacteristicLogString(gatt, characteristic, status));
        // A read result goes through the same parser as a notification, but only when the read
        // succeeded.
        if (status == BluetoothGatt.GATT_SUCCESS) {
            if (CHARACTERISTIC_SERIAL_PORT_READ.equals(characteristic.getUuid())) {
                command_BT_ReadURAT(characteristic.getValue());
            }
        }
    }

    @Override
    protected void btGattCallback_onDescriptorRead(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
        MyLog.info(Uuids.GATTDescriptorLogString(gatt, descriptor, status));
    }

    @Override
    protected void btGattCallback_onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
        MyLog.info(Uuids.GATTDescriptorLogString(gatt, descriptor, status));
        // The only descriptor this class writes is the CCCD, so a successful write means
        // notifications are active and the protocol handshake can begin; a failed write is only
        // logged.
        if (status == BluetoothGatt.GATT_SUCCESS) {                               //--- Wait for Connect Descriptors ---
            command_BT_Connected();                        // Device ist Verbunden
        }
    }

    @Override
    protected void btGattCallback_onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
        MyLog.info("newState: " + newState);

        // The check returns true when the permission is missing, and the handler then stops before
        // touching mBluetoothGatt.
        if (checkAndroid12BluetoothPermission(context)) {
            MyLog.error("No Bluetooth permission");
            callback_onError(Connector_Error.Bluetooth_No_Permission);
            return;
        }

        // The discoverServices result is only logged; the handshake goes on in
        // btGattCallback_onServicesDiscovered.
        if (newState == BluetoothProfile.STATE_CONNECTED) {                         //======= CONNECTED ========
            this.internScanAktiv = false;
            MyLog.info("Connected to GATT server.");
            startTimeOut();
            // Attempts to discover services after successful connection.
            MyLog.info("Attempting to start service discovery:" + mBluetoothGatt.discoverServices());

        } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {                 //======= Disconnect ========
            // Status 133 with no internal scan running starts a new search instead of tearing
            // down; if that scan's own connect fails again while the flag is still set, the else
            // branch drops the connection.
            if (!this.internScanAktiv && status == 133) {  // Bei Fehler 133 wird erneut gescannt
                MyLog.info("Error 133 From GATT -> Start Scan");
                callback_onConnectionStateChange(StateDevice.SEARCHING);
                command_SearchDevice();  // Starte nochmal den Suchvorgang
            } else {
                this.internScanAktiv = false;
                callback_onConnectionStateChange(StateDevice.NONE);
                // callback_onError itself calls command_BT_Disconnected for this error, so both
                // branches end in the same teardown, but a running workout also gets
                // BluetoothConnection_Lost.
                if (playMode != 0) {
                    MyLog.info("Workout aktiv -> send Error");
                    callback_onError(Connector_Error.BluetoothConnection_Lost);
                } else {
                    command_BT_Disconnected();     // Disconnect Device
                }
                MyLog.info("Disconnected from GATT server. Status=" + status);
            }
        }
    }

    // New services discovered
    @Override
    protected void btGattCallback_onServicesDiscovered(BluetoothGatt gatt, int status) {
        // On failure only a warning is written, so the notification setup and everything after it
        // never start.
        if (status == BluetoothGatt.GATT_SUCCESS) {
            // Start UUID
            setCharacteristicNotification();
        } else {
            MyLog.warn("onServicesDiscovered received: " + status);
        }
    }

    @Override
    protected void callback_onConnected(DeviceSettings deviceSettings) {
        // Fired by both the 0xc1 and the 0xd4 reply, so onConnected can reach the listener more
        // than once per session; CONNECTED is sent before onConnected.
        MyLog.info("");
        callback_onConnectionStateChange(StateDevice.CONNECTED);
        if (this.callback == null) {
            return;
        }
        this.callback.onConnected(deviceSettings);
    }

    @Override
    protected void callback_onDisconnected() {
        if (this.callback == null) {
            return;
        }
        this.callback.onDisconnected();
    }

    @Override
    protected void callback_onClose() {
        if (this.callback == null) {
            return;
        }
        this.callback.onClosed();
    }

    @Override
    protected void callback_onError(Connector_Error error) {
        MyLog.info("" + error.toString());

        // command_BT_Close reports a missing permission through this method. If this case also
        // disconnected, the two methods would keep calling each other for as long as the
        // permission is missing.
        if (error != Connector_Error.Bluetooth_No_Permission) {
            command_BT_Disconnected();
        }
        if (this.callback == null) {
            return;
        }
        this.callback.onError(error);
    }

    @Override
    protected void callback_onMessage(String message) {
        if (this.callback == null) {
            return;
        }
        this.callback.onMessage(message);
    }

    @Override
    protected void callback_onConnectionStateChange(StateDevice stateDevice) {
        if (this.callback == null) {
            return;
        }
        this.callback.onConnectionStateChange(stateDevice);
    }

    @Override
    public void setSettings(Connector_Base_Helper connector_base_helper) {
        // The new helper is read by command_setUser the next time a set-user frame is built.
        this.connector_base_helper = connector_base_helper;
    }

    @Override
    protected void callback_onRSSI(int rssi) {
        if (this.callback == null) {
            return;
        }
        this.callback.onRSSI(rssi);
    }

    // Connector Interface----------------------------------------------------------
    // Interface Connector Start Workout
    @Override
    public void setStartSport() {
        MyLog.info("");
        // Start is only queued; the poll loop sends it on a later tick.
        command_Start();   //  playState = 1
    }

    @Override
    public void setPauseSport() {
        MyLog.info("");
        // Pausing sends the same stop frame that a restart uses.
        command_Stop();   //  playState = 2
    }

    @Override
    public void setWeiterStartSport(int weiterStartCounterNeu) {
        // The restart raises weiterStartCounterNeu so that decodeSportDaten enters restart mode,
        // and it keeps the current level to restore later. bSetUser = 2 makes the next 0xd2 reply
        // lead straight to quick start, and the stop frame is queued ahead of the read-user frame.
        MyLog.info("WeiterStart beginnt Counter: " + weiterStartCounterNeu + " akt. Level: " + level);
        this.weiterStartCounterNeu = weiterStartCounterNeu;
        saveLevel = level;
        startTimeOutRestart();
        bSetUser = 2;
        command_Stop();
        command_readUserInfo();
    }

    @Override
    public void setResetSport() {
        MyLog.info("");
        // Going back to step 0 runs the whole chain again (set user, read, quick start), and
        // zeroing both counters turns restart mode off.
        bSetUser = 0;
        weiterStartCounterAktiv = 0;
        weiterStartCounterNeu = 0;
        command_readUserInfo();
    }

    @Override
    public void setUseWatt(boolean bUseWatt) {
        MyLog.info("");
    }

    @Override
    public void setWatt(float value) {
        MyLog.info("");
    }

    @Override
    public void setLevel(float value) {
        MyLog.info("level:" + value);
        // The cast truncates the value, so 3.9 becomes level 3.
        command_Level((int) value);
    }

    @Override
    public void setIncline(float value){
        MyLog.info("incline:" + value);
        // The incline is truncated the same way before it is put into the frame.
        command_IncLine((int) value);
    }

    @Override
    public void setLevelIncline(float newLevel, float newIncline){
        MyLog.info("New level:" + newLevel + "New incline:" + newIncline);
        command_LevelIncLine((int)newLevel,(int)newIncline);
    }

    @Override
    public void destroy() {
        MyLog.info("");
        // Closes the GATT connection before the base class cleans up; it does not go through
        // command_BT_Disconnected, so onDisconnected is not sent.
        command_BT_Close();
        super.onDestroy();
    }

//---------------Einzelne BT Befehle -----------------------------------------------------------------------------
//--- BYTE Create Send Telegram-------
    // STX xf2
    // Command
    // Countbyte
    // Data
    // Checksum

// I. GATT Connect ////////////////////////
    // a) Test szDevice Connnection
    private void command_TestDevice() {
        // The test frame is written directly instead of queued because the poll loop does not run
        // yet. byteChecksum gets the array while the last byte is still 0, and the timeout
        // restarts only if the stack accepted the write.
        MyLog.info("");
        byte[] xSend = new byte[4];
        xSend[0] = (byte) 0xf2;   // STX
        xSend[1] = (byte) 0xC0;   // Command
        xSend[2] = (byte) 0x00;   // Countbyte
        xSend[3] = byteChecksum(xSend);

        MyLog.info(" (" + byteArraytoHexString(xSend) + ")");

        if (send_command(xSend)) {
            startTimeOut();
        }
    }

    // b) Init Device
    private void command_InitDevice() {
        // Also written directly; its 0xd1 reply is what creates deviceSettings and starts polling.
        MyLog.info("");
        byte[] xSend = new byte[9];

        xSend[0] = (byte) 0xf2;  // STX
        xSend[1] = (byte) 0xc1;  // Command
        xSend[2] = (byte) 0x05;  // Countbyte
        xSend[3] = (byte) 0x01;  // Data
        xSend[4] = (byte) 0x00;  // Data
        xSend[5] = (byte) 0x00;  // Data
        xSend[6] = (byte) 0x00;  // Data
        xSend[7] = (byte) 0x00;  // Data
        xSend[8] = byteChecksum(xSend);    //Checksum

        MyLog.info(" (" + byteArraytoHexString(xSend) + ")");

        if (send_command(xSend)) {
            startTimeOut();
        }
    }

//II. Commands aus Liste /////////////////
    // 1) Get Sport Data
    private void command_GetData() {
        // Poll request, built only by UpdateSportInfo when the queue is empty, so it is added
        // without the duplicate check. Its first data byte is 0x00, while start uses 0x01 and stop
        // uses 0x02.
        BluetoothDataModel bluetoothDataModel = new BluetoothDataModel();
        byte[] xSend = new byte[11];

        xSend[0] = (byte) 0xf2;  // STX
        xSend[1] = (byte) 0xc3;   // Command
        xSend[2] = (byte) 0x07;   // Countbyte
        xSend[3] = (byte) 0x00;   // Data       // Countdown, 0 = Normal 1= Weiter Bewegen
        xSend[4] = (byte) 0x00;   // Data       // Set Time
        xSend[5] = (byte) 0x00;   // Data
        xSend[6] = (byte) 0x00;   // Data       // Set Distance
        xSend[7] = (byte) 0x00;   // Data       // Set Calory
        xSend[8] = (byte) 0x00;   // Data
        xSend[9] = (byte) 0x00;   // Data
        xSend[10] = byteChecksum(xSend);   //Checksum

        bluetoothDataModel.setData(xSend);
        mListDate.add(bluetoothDataModel);
    }

    // 2) Read User Information
    private void command_readUserInfo() {
        // Its 0xd2 reply advances the bSetUser chain; a second read queued while one is pending is
        // dropped by contains.
        BluetoothDataModel bluetoothDataModel = new BluetoothDataModel();
        byte[] xSend = new byte[5];

        xSend[0] = (byte) 0xf2;   // STX
        xSend[1] = (byte) 0xc2;   // Command
        xSend[2] = (byte) 0x01;   // Size of Data
        xSend[3] = (byte) 0x00;   // Data
        xSend[4] = byteChecksum(xSend);   //Checksum

        MyLog.info(" (" + byteArraytoHexString(xSend) + ")");

        bluetoothDataModel.setData(xSend);
        if (!contains(mListDate, bluetoothDataModel)) {
            mListDate.add(bluetoothDataModel);
        }
    }

    // 3) Quick Start
    private void command_Quickstart() {
        // Its 0xd4 reply makes the parser call callback_onConnected.
        BluetoothDataModel bluetoothDataModel = new BluetoothDataModel();
        byte[] xSend = new byte[17];

        xSend[0] = (byte) 0xf2;   // STX
        xSend[1] = (byte) 0xc4;   // Command
        xSend[2] = (byte) 0xd;    // Countbyte
        xSend[3] = (byte) 0x00;   // Data
        xSend[4] = (byte) 0x63;   // Data        // Heart Rate sport mode
        xSend[5] = (byte) 0x00;   // Data
        xSend[6] = (byte) 0x00;   // Data
        xSend[7] = (byte) 0x00;   // Data        // Set Time  H
        xSend[8] = (byte) 0x00;   // Data        // Set Time  M
        xSend[9] = (byte) 0x00;   // Data        // Set Time  S
        xSend[10] = (byte) 0x00;   // Data       // Set Distance  H
        xSend[11] = (byte) 0x00;   // Data       // Set Distance  L
        xSend[12] = (byte) 0x00;   // Data       // Set Calory    H
        xSend[13] = (byte) 0x00;   // Data       // Set Calory    L
        xSend[14] = (byte) 0x00;   // Data
        xSend[15] = (byte) 0x00;   // Data
        xSend[16] = byteChecksum(xSend);   //Checksum

        MyLog.info(" (" + byteArraytoHexString(xSend) + ")");

        bluetoothDataModel.setData(xSend);
        if (!contains(mListDate, bluetoothDataModel)) {
            mListDate.add(bluetoothDataModel);
        }
    }

    // 4) Set User
    private void command_setUser() {
        // These fixed values go out whenever there is no helper, no user or no birthday; a user
        // who has no birthday therefore also gets the default weight and height.
        int age = 26;
        int weight = 51;
        int height = 161;
        int sexId = 1;  // 0: Frau   1: Mann

        if (connector_base_helper != null && connector_base_helper.getUser() != null && connector_base_helper.getUser().getBirthday() != null) {
            // Age is only the difference of the years, so birth year Y gives age 30 in year Y+30
            // whether or not the birthday has passed yet.
            age = LocalDateTime.now().getYear() - connector_base_helper.getUser().getBirthday().getYear();
            sexId = connector_base_helper.getUser().getSex();
            weight = (int) connector_base_helper.getUser().getWeight();
            height = connector_base_helper.getUser().getHeight();
        }

        BluetoothDataModel bluetoothDataModel = new BluetoothDataModel();
        byte[] xSend = new byte[19];

        xSend[0] = (byte) 0xf2;  // STX
        xSend[1] = (byte) 0xc2;  // Command
        xSend[2] = (byte) 0x0f;   // Size of Data
        xSend[3] = (byte) 0x01;   // Data
        xSend[4] = (byte) 0x00;   // Data
        xSend[5] = (byte) 0x00;   // Data
        xSend[6] = intToByte(age);        // age
        xSend[7] = intToByte(sexId);        // 0: Frau   1: Mann
        xSend[8] = (byte) 0x00;   // Data
        xSend[9] = intToByte(weight); // weight
        xSend[10] = (byte) 0x00;   // Data
        xSend[11] = intToByte(height);           // Hight
        xSend[12] = (byte) 0x00;   // Data
        xSend[13] = (byte) 0x00;   // Data
        xSend[14] = (byte) 0x00;   // Data
        xSend[15] = (byte) 0x00;   // Data
        xSend[16] = (byte) 0x00;   // Data
        xSend[17] = (byte) 0x00;   // Data
        xSend[18] = byteChecksum(xSend);   //Checksum

        MyLog.info(" (" + byteArraytoHexString(xSend) + ")");

        // Uses the same command byte as the read-user frame; the bSetUser chain treats any 0xd2
        // reply as the next step.
        bluetoothDataModel.setData(xSend);
        if (!contains(mListDate, bluetoothDataModel)) {
            mListDate.add(bluetoothDataModel);
        }
    }

    // 5) Start
    private void command_Start() {
        // Start, stop, level, incline and the poll request all use command 0xc3 with seven data
        // bytes and differ only in their data, so contains tells them apart only by their content.
        BluetoothDataModel bluetoothDataModel = new BluetoothDataModel();
        byte[] xSend = new byte[11];

        xSend[0] = (byte) 0xf2;  // STX
        xSend[1] = (byte) 0xc3;   // Command
        xSend[2] = (byte) 0x07;   // Countbyte
        xSend[3] = (byte) 0x01;   // Data       // Countdown, 0 = Normal 1= Weiter Bewegen
        xSend[4] = (byte) 0x00;   // Data       // Set Time
        xSend[5] = (byte) 0x00;   // Data
        xSend[6] = (byte) 0x00;   // Data       // Set Distance
        xSend[7] = (byte) 0x00;   // Data       // Set Calory
        xSend[8] = (byte) 0x00;   // Data
        xSend[9] = (byte) 0x00;   // Data
        xSend[10] = byteChecksum(xSend);   //Checksum

        MyLog.info(" (" + byteArraytoHexString(xSend) + ")");

        bluetoothDataModel.setData(xSend);
        if (!contains(mListDate, bluetoothDataModel)) {
            mListDate.add(bluetoothDataModel);
        }
    }

    // 6) Stop
    private void command_Stop() {
        BluetoothDataModel bluetoothDataModel = new BluetoothDataModel();
        byte[] xSend = new byte[11];

        xSend[0] = (byte) 0xf2;  // STX
        xSend[1] = (byte) 0xc3;   // Command
        xSend[2] = (byte) 0x07;   // Countbyte
        xSend[3] = (byte) 0x02;   // Data
        xSend[4] = (byte) 0x00;   // Data       // Set Time
        xSend[5] = (byte) 0x00;   // Data
        xSend[6] = (byte) 0x00;   // Data       // Set Distance
        xSend[7] = (byte) 0x00;   // Data       // Set Calory
        xSend[8] = (byte) 0x00;   // Data
        xSend[9] = (byte) 0x00;   // Data
        xSend[10] = byteChecksum(xSend);   //Checksum

        MyLog.info(" (" + byteArraytoHexString(xSend) + ")");

        bluetoothDataModel.setData(xSend);
        if (!contains(mListDate, bluetoothDataModel)) {
            mListDate.add(bluetoothDataModel);
        }
    }

    /**
     * The level goes in byte 4 and byte 5 is sent as 0; two calls with different levels queue two
     * frames, while a repeat of a pending level is dropped.
     */
    private void command_Level(int newlevel) {
        BluetoothDataModel bluetoothDataModel = new BluetoothDataModel();
        byte[] xSend = new byte[11];

        xSend[0] = (byte) 0xf2;  // STX
        xSend[1] = (byte) 0xc3;   // Command
        xSend[2] = (byte) 0x07;   // Countbyte
        xSend[3] = (byte) 0x04;   // Data       // Level change
        xSend[4] = intToByte(newlevel);   // Data
        xSend[5] = (byte) 0x00;   // Data       // incline
        xSend[6] = (byte) 0x00;   // Data
        xSend[7] = (byte) 0x00;   // Data
        xSend[8] = (byte) 0x00;   // Data
        xSend[9] = (byte) 0x00;   // Data
        xSend[10] = byteChecksum(xSend);   //Checksum

        MyLog.info(" (" + byteArraytoHexString(xSend) + ")");

        bluetoothDataModel.setData(xSend);
        if (!contains(mListDate, bluetoothDataModel)) {
            mListDate.add(bluetoothDataModel);
        }
    }

    /**
     * The incline goes in byte 5 and byte 4 is sent as 0, with the same first data byte as a level
     * change.
     */
    private void command_IncLine(int incline) {
        BluetoothDataModel bluetoothDataModel = new BluetoothDataModel();
        byte[] xSend = new byte[11];

        xSend[0] = (byte) 0xf2;  // STX
        xSend[1] = (byte) 0xc3;   // Command
        xSend[2] = (byte) 0x07;   // Countbyte
        xSend[3] = (byte) 0x04;   // Data       // incline change
        xSend[4] = (byte) 0x00;   // Data
        xSend[5] = intToByte(incline);   // Data       // incline
        xSend[6] = (byte) 0x00;   // Data
        xSend[7] = (byte) 0x00;   // Data
        xSend[8] = (byte) 0x00;   // Data
        xSend[9] = (byte) 0x00;   // Data
        xSend[10] = byteChecksum(xSend);   //Checksum

        MyLog.info(" (" + byteArraytoHexString(xSend) + ")");

        bluetoothDataModel.setData(xSend);
        if (!contains(mListDate, bluetoothDataModel)) {
            mListDate.add(bluetoothDataModel);
        }
    }

    /**
     * Sends level and incline together in bytes 4 and 5 of one frame.
     */
    private void command_LevelIncLine(int newlevel, int newincline) {
        BluetoothDataModel bluetoothDataModel = new BluetoothDataModel();
        byte[] xSend = new byte[11];

        xSend[0] = (byte) 0xf2;  // STX
        xSend[1] = (byte) 0xc3;   // Command
        xSend[2] = (byte) 0x07;   // Countbyte
        xSend[3] = (byte) 0x04;   // Data       // incline change
        xSend[4] = intToByte(newlevel);   // Data
        xSend[5] = intToByte(newincline);   // Data       // incline
        xSend[6] = (byte) 0x00;   // Data
        xSend[7] = (byte) 0x00;   // Data
        xSend[8] = (byte) 0x00;   // Data
        xSend[9] = (byte) 0x00;   // Data
        xSend[10] = byteChecksum(xSend);   //Checksum

        MyLog.info(" (" + byteArraytoHexString(xSend) + ")");

        bluetoothDataModel.setData(xSend);
        if (!contains(mListDate, bluetoothDataModel)) {
            mListDate.add(bluetoothDataModel);
        }
    }

    /**
     * Compares frames byte by byte. The list is locked while iterating because a synchronized list
     * does not lock its own iteration, and size() is checked again on each pass, so a concurrent
     * removal cannot push the index past the end.
     */
    private boolean contains(List<BluetoothDataModel> list, BluetoothDataModel value) {

        if (list == null) {
            return false;
        } else if (list.size() == 0) {
            return false;
        }
        synchronized (list) {
        for (int i = 0; i < list.size(); i++) {
            if (Arrays.equals(list.get(i).getData(), value.getData())) {
                return true;
            }
        }
        }
        return false;
    }

// Bluetooth --------------------------------------------------------------------------
    //--- BT - Device Verbunden--- I. GATT CONNECT-------------------------------------
    private void command_BT_Connected() {
        MyLog.info("");
        // Clears the stop flag before posting; the first test frame goes out 500 ms later, on the
        // constructor's Looper thread.
        callback_onConnectionStateChange(StateDevice.PROTOCOL_CONNECTING);
        this.removeTestDeviceConnection_Handler = false;
        mTestDeviceConnection_Handler.postDelayed(mTestDeviceConnection_Runnable, 500);
    }

    //--- BT - Device Getrennt --- Send Disconnect-------------------------------------
    private void command_BT_Disconnected() {
        MyLog.info("");
        // RSSI 0 and onDisconnected reach the listener before command_BT_Close sends NONE and
        // onClosed.
        resetTimeOut();
        callback_onRSSI(0);
        callback_onDisconnected();
        command_BT_Close();
    }

    //--- BT - Close BT Device---------------------------------------------------------
    private void command_BT_Close() {
        MyLog.info("");
        // The loops and the restart timer stop before the permission check, so they stop even when
        // the permission is missing and the GATT cannot be closed.
        clearConnectCallbacks();
        resetTimeOutRestart();

        if (checkAndroid12BluetoothPermission(context)) {
            MyLog.error("No Bluetooth permission");
            callback_onError(Connector_Error.Bluetooth_No_Permission);
            return;
        }

        if (mBluetoothGatt != null) {
            MyLog.warn("mBluetoothGatt closed");
            // A failing close is logged and the field is still cleared, so a later connect starts
            // from null.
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

        deviceSettings = null;

        callback_onRSSI(0);
        callback_onConnectionStateChange(StateDevice.NONE);
        callback_onClose();
    }


    //--- BT ReadURAT -----------------------------------------------------------------
    private void command_BT_ReadURAT(byte[] bArr) {
        // Any incoming frame restarts the timeout. Byte 1 is the reply code, and the checks run in
        // a fixed order; a frame that is too short for an index it reads throws and ends in the
        // catch, which only logs it.
        startTimeOut();
        try {
            MyLog.info("bArr[1]=" + byteToint(bArr[1]) + " L\u00e4nge=" + bArr.length + " (" + byteArraytoHexString(bArr) + ")");

            // 1) Connect Antwort
            if (bArr[1] == (byte) 0xde) {
                callback_onError(Connector_Error.Device_Send_Error);
                MyLog.error("Connection Error : " + byteToint(bArr[3]));
                return;
            }

            // 2) Connect Success
            if (bArr[1] == (byte) 0xd0 && byteChecksum(bArr) == bArr[3]) {
                MyLog.info("Device Test success");
                MyLog.info("RAW Device Test: (" + byteArraytoHexString(bArr) + ")");
                this.bSetUser = 0;
                clearConnectCallbacks();
                callback_onMessage(context.getString(R.string.connector_ehealth_message_1));
                command_InitDevice();
                return;
            }

            // 3) Init Antwort Success
            if (bArr[1] == (byte) 0xd1 && byteChecksum(bArr) == bArr[15]) {
                MyLog.info("Init Device success");
                callback_onMessage(context.getString(R.string.connector_ehealth_message_2));
                MyLog.info("RAW DeviceSettings: (" + byteArraytoHexString(bArr) + ")");

                // Bytes 5 and 6 are converted with byteToint, while bytes 4 and 3 are passed as
                // raw bytes; the other values are fixed.
                deviceSettings = new DeviceSettings(mBluetooth_Connected_DeviceName, mBluetooth_Connected_DeviceAddress,
                        1, byteToint(bArr[5]), 1, byteToint(bArr[6]), 0, bArr[4], bArr[3],
                        (byte) 1);
                MyLog.info("DeviceSettings: " + deviceSettings);

                // Frames queued before the handshake are dropped so that the new poll loop starts
                // from an empty queue; startSportDataRefresh then queues read-user through
                // setResetSport.
                mListDate.clear();
                startSportDataRefresh();
                return;
            }

            // 4) Read User Information
            if (bArr[1] == (byte) 0xd2) {
                MyLog.info("Age: " + byteToint(bArr[5]) + " Gender: " + byteToint(bArr[6]) + " Weight: " + byteToint(bArr[8]) + " Height: " + byteToint(bArr[10]));
                if (MyHomeFIT.DEBUG_HOMETRAINER_DATA) {
                    MyLog.info("RAW ReadUser: (" + byteArraytoHexString(bArr) + ")");
                }

                if (this.bSetUser == 0) {          // Führe auf Set User
                    this.bSetUser = 1;
                    MyLog.info("Next->Set User");
                    command_setUser();
                } else if (this.bSetUser == 1) {  // Führe auf Read User
                    this.bSetUser = 2;
                    MyLog.info("Next->read User");
                    command_readUserInfo();
                } else if (this.bSetUser == 2) {   // Führe auf Quickstart
                    this.bSetUser = 3;
                    MyLog.info("Next->Quickstart");
                    command_Quickstart();
                }
                return;
            }

            // 5) Read SportInfo
            if (bArr[1] == (byte) 0xd3 && byteChecksum(bArr) == bArr[19]) {
                if (MyHomeFIT.DEBUG_HOMETRAINER_DATA) {
                    MyLog.info("RAW Sportdata: (" + byteArraytoHexString(bArr) + ")");
                }
                decodeSportDaten(bArr);
                return;
            }

            // 6) Hanische Daten bekommen
            if (bArr[1] == (byte) 0xc1 && byteChecksum(bArr) == bArr[5]) {
                MyLog.error("Antwort korrekt: " + bArr[3]);
                callback_onConnected(this.deviceSettings);
                return;
            }

            // 7) Quickstart
            if (bArr[1] == (byte) 0xd4 && byteChecksum(bArr) == bArr[5]) {
                MyLog.error("Antwort " + bArr[3]);
                callback_onConnected(this.deviceSettings);
                return;
            }

            // 8) Basisroutine
            // Checksum check
            if (byteChecksum(bArr) == bArr[bArr.length - 1])
            {
                MyLog.error("Unbekannt bArr[1]=" + byteToint(bArr[1]) + " L\u00e4nge=" + bArr.length + " (" + byteArraytoHexString(bArr) + ")");
            } else {
                MyLog.error("ChecksumError bArr[1]=" + byteToint(bArr[1]) + " L\u00e4nge=" + bArr.length + " (" + byteArraytoHexString(bArr) + ")");
            }
        } catch (Exception e) {
            MyLog.error(e.getMessage());
        }
    }

    //---Decode Sport Daten -------------------
    // bArr[1] == xd3
    private void decodeSportDaten(byte[] bArr) {
        // The base is 99 * 60 = 5940 seconds, and the device value is subtracted from it. For
        // example, byte 3 = 98 and byte 4 = 30 give 5940 - 5910 = 30 seconds, which becomes 0
        // minutes and 30 seconds.
        int minuten = 99 * 60;
        int sek;
        int distanz;
        int calorien;
        int hearrate;               // Puls
        int pulse;
        int runspeed = 0;             // Geschwindigkeit
        int incline;
        int watt;                   // Watt
        int playmode;               // 0: Not Play   1: Play   2: Pause

        minuten = minuten - ((byteToint(bArr[3]) * 60) + byteToint(bArr[4]));
        sek = minuten % 60;
        minuten = minuten / 60;

        // Big-endian 16-bit value times 10, so 0x01 0x02 gives 258 * 10 = 2580.
        distanz = ((byteToint(bArr[5]) * 256) + byteToint(bArr[6])) * 10;
        calorien = (byteToint(bArr[7]) * 256) + byteToint(bArr[8]);
        hearrate = (byteToint(bArr[9]) * 256) + byteToint(bArr[10]);
        pulse = (byteToint(bArr[11]));
        runspeed = (byteToint(bArr[12]) * 256) + byteToint(bArr[13]);
        incline = byteToint(bArr[14]);
        level = byteToint(bArr[15]);  // Level
        watt = (byteToint(bArr[16]) * 256) + byteToint(bArr[17]);
        // Only the low nibble counts, so 0x21 gives 33 % 16 = 1.
        playmode = byteToint(bArr[18]) % 16;
        playMode = playmode;

        // The field is overwritten after it is stored, so during a restart listeners see play mode
        // 1, while the local playmode keeps the device value for the check below.
        if (this.weiterStartCounterAktiv != weiterStartCounterNeu) {   // Wenn Weiterstart n+1 dann Ansicht 0 = gestartet   2 = gepausiert
            MyLog.info("weiterstart: aktiv ist: " + playMode + "->1");
            playMode = 1;
        }

        SportData sportData = new SportData(System.currentTimeMillis(), minuten, sek, distanz, calorien, hearrate, pulse, runspeed, 0.0F, 0.0F, level, 0, watt, playMode, SportDataTyp.Sport, 0,0);

        if (this.weiterStartCounterAktiv != weiterStartCounterNeu) {
            MyLog.info("Weiterstart aktiv");
            sportData.setHint(SportData.HINT_WEITERSTART);

            // While the restart's time is under 5 seconds, a nonzero device mode ends restart mode
            // and cancels its timeout. Mode 0 instead queues start and the saved level, and
            // contains keeps repeated polls from piling up copies while those frames are pending.
            if(sportData.getAllTimeInSecond() < 5) {   // Daten werden noch nicht aktualisiert bis Zeit gestartet wird
                if (playmode != 0) {    // Erster Datensatz nach Start enhalten wird aber nicht als start bewertet
                    MyLog.info("Weiterstart beended");
                    this.weiterStartCounterAktiv = weiterStartCounterNeu;
                    resetTimeOutRestart();
                } else {
                    MyLog.info("Weiterstart reset erfolgt -> Start + SetLevel: " + saveLevel);
                    command_Start();  // weiterstart auf 1 und starte Bewegung
                    command_Level(saveLevel);  // Stelle vor weiterstart Level ein
                }
            }
        }

        // Listeners see the active counter, which moves to the new value only when the restart
        // ends here or the 5000 ms timer fires.
        sportData.setWeiterStartCounter(this.weiterStartCounterAktiv);  // Szene Weiterstart
        if (this.callback == null) {
            return;
        }
        this.callback.onSportData(sportData);
    }

    // Send_command ///////////////////////////////////////////////////////////
    private boolean send_command(byte[] xSend) {
        // Each missing piece returns false after callback_onError, which disconnects for every
        // case except the permission case. When the stack refuses the write, only a debug line is
        // written, so the caller can retry.
        boolean bOK = false;
        if (mBluetoothInfo == null) {
            MyLog.error("mBluetoothInfo null");
            callback_onError(Connector_Error.BluetoothInfo_Null);
            return false;
        }

        if (mBluetoothGatt == null) {
            MyLog.error("mBluetoothGatt null");
            callback_onError(Connector_Error.BluetoothAdapter_Null);
            return false;
        }

        if (checkAndroid12BluetoothPermission(context)) {
            MyLog.error("No Bluetooth permission");
            callback_onError(Connector_Error.Bluetooth_No_Permission);
            return false;
        }

        BluetoothGattService mBluetoothGattService = mBluetoothGatt.getService(SERIAL_PORT);
        if (mBluetoothGattService == null) {
            MyLog.error("Service not found!");
            callback_onError(Connector_Error.BluetoothGatt_Service_Not_Found);
            return false;
        }

        BluetoothGattCharacteristic mGattCharacteristic_TX = mBluetoothGattService.getCharacteristic(CHARACTERISTIC_SERIAL_PORT_WRITE);
        if (mGattCharacteristic_TX == null) {
            MyLog.error("Tx charateristic not found!");
            callback_onError(Connector_Error.BluetoothGatt_Tx_Charateristic_Not_Found);
            return false;
        }

        mGattCharacteristic_TX.setValue(xSend);
        mGattCharacteristic_TX.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);
        bOK = mBluetoothGatt.writeCharacteristic(mGattCharacteristic_TX);
        if (!bOK) {
            MyLog.debug("Tx charateristic write error or busy");
        }
        return bOK;
    }


    // onCharacteristicWrite  //////////////////////////////////////
    private void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
        // Any completed write removes the head, including the test and init frames that were sent
        // outside the queue, whatever the status. The lock keeps isEmpty, get and remove together
        // against the poll thread.
        if (status == BluetoothGatt.GATT_SUCCESS) {
            MyLog.info("sendquit positiv Data: " + ((characteristic != null && characteristic.getValue() != null) ? byteArraytoHexString(characteristic.getValue()) : ""));
        } else {
            MyLog.warn("sendquit negativ");
        }

        try {
            synchronized (mListDate) {
            if (!this.mListDate.isEmpty()) {
                MyLog.info("Awnserd mListDate.remove(0) " + byteArraytoHexString(this.mListDate.get(0).getData()));
                this.mListDate.remove(0);
            }
            }
        } catch (Exception e) {
            MyLog.error(e.getMessage());
        }
    }

    // Setup Timer -----
    // 1) GATT Connect ///////////////////////////////////////////////////////////////////
    private class TestDeviceConnection implements Runnable {
        /**
         * Runs 1 to 14 each send one test frame and repost after 500 ms. Run 15 sends nothing,
         * reposts after 2000 ms and resets the count, so 14 frames go out 500 ms apart, followed
         * by a 2 s pause, before the cycle repeats.
         */
        @Override
        public void run() {
            mConnectRetry++;
            if (mConnectRetry < 15) {
                MyLog.info("Test Device Start");
                if (removeTestDeviceConnection_Handler) {
                    MyLog.warn("TestDeviceConnection wird nicht mehr ausgef\u00fchrt");
                    return;
                }
                command_TestDevice();
                mTestDeviceConnection_Handler.postDelayed(mTestDeviceConnection_Runnable, 500);
            } else if (mConnectRetry == 15) {
                mTestDeviceConnection_Handler.postDelayed(mTestDeviceConnection_Runnable, 2000);
                mConnectRetry = 0;
                MyLog.warn("Connected Error Retry after 2000ms");
            }
        }
    }

    // 2) Start Connection Intervall
    private void setCharacteristicNotification() {
        // Notifications are enabled locally and then the CCCD is written; only the success
        // callback of that write, in btGattCallback_onDescriptorWrite, moves the handshake on,
        // while a refused write reports an error that disconnects.
        MyLog.info("");

        if (mBluetoothGatt == null) {
            MyLog.error("mBluetoothGatt null");
            callback_onError(Connector_Error.BluetoothGatt_Null);
            return;
        }

        if (checkAndroid12BluetoothPermission(context)) {
            MyLog.error("No Bluetooth permission");
            callback_onError(Connector_Error.Bluetooth_No_Permission);
            return;
        }

        BluetoothGattService mBluetoothGattService = mBluetoothGatt.getService(SERIAL_PORT);
        if (mBluetoothGattService == null) {
            MyLog.error("Service not found!");
            callback_onError(Connector_Error.BluetoothGatt_Service_Not_Found);
            return;
        }

        BluetoothGattCharacteristic mGattCharacteristic_RX = mBluetoothGattService.getCharacteristic(CHARACTERISTIC_SERIAL_PORT_READ);
        if (mGattCharacteristic_RX == null) {
            MyLog.error("Rx charateristic not found!");
            callback_onError(Connector_Error.BluetoothGatt_Rx_Charateristic_Not_Found);
            return;
        }

        boolean wert = mBluetoothGatt.setCharacteristicNotification(mGattCharacteristic_RX, true);
        MyLog.info("Characteristic Notification=" + wert);

        BluetoothGattDescriptor bluetoothGattDescriptor = mGattCharacteristic_RX.getDescriptor(CLIENT_CHARACTERISTIC_CONFIG);
        bluetoothGattDescriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
        boolean bdata = mBluetoothGatt.writeDescriptor(bluetoothGattDescriptor);        // Descripion UUID 2902
        MyLog.info("writeDescriptor=" + bdata);

        if (!bdata) {
            callback_onError(Connector_Error.BluetoothGatt_Descriptor_Not_Initiated);
        }
    }

    // 3) RowerUpdateSportInfo //////////////////////////////////////////////////////
    private class UpdateSportInfo implements Runnable {
        /**
         * Runs on the executor thread. The list lock is held for the whole step so that
         * onCharacteristicWrite cannot remove the head between reading it and sending it, and an
         * empty queue first gets a poll request, so get(0) always finds an entry.
         */
        @Override
        public void run() {
            if (removeUpdateSportInfo_Handler) {
                MyLog.warn("Wird aber nicht mehr ausgef\u00fchrt");
                return;
            }
            if (MyHomeFIT.DEBUG_HOMETRAINER_DATA) {
                MyLog.info("mListDate.size " + mListDate.size());
            }
            synchronized (mListDate) {
            if (mListDate.size() < 1) {
                command_GetData();
            }

            boolean bResendOK = false;


            // Every attempt counts, successful sends included, until the write callback removes
            // the entry. At 450 ms a head that is never acknowledged is dropped after about 20 *
            // 450 = 9000 ms, and the write error then disconnects.
            if (mListDate.get(0).getSendCount() >= 20) {

                MyLog.error("SendCount >= 20 mListDate.remove(0) " + byteArraytoHexString(mListDate.get(0).getData()));
                try {
                    mListDate.remove(0);
                    callback_onError(Connector_Error.BluetoothGatt_Tx_Charateristic_Write_Error);
                } catch (Exception e) {
                    MyLog.warn(e.getMessage());
                }
            } else {
                try {
                    mListDate.get(0).setSendCount(mListDate.get(0).getSendCount() + 1);
                    bResendOK = send_command(mListDate.get(0).getData());
                } catch (Exception e) {
                    MyLog.info(e.getMessage());
                }

                // A refused write reschedules the next try 200 ms later and returns before the
                // normal interval is set again.
                if (!bResendOK) { // muss da sein
                    MyLog.warn("Daten konnten nicht versendet werden");
                    //Verzerre Intervall
                    changeUpdateSportInfoInterval(200);
                    return;
                }
            }

            }
            // The next run is set for a single interval from now, so every tick decides the
            // spacing of the following one.
            changeUpdateSportInfoInterval(updateSportInfoTime); // Normaler Intervall
        }
    }

    // Weiterstart Timeout
    private void resetTimeOutRestart() {   // Beende den Timeout
        // Does nothing when no timer is armed, so it can be called from the close path and from
        // the decoder without a check.
        if (mTimeoutRestart != null) {
            MyLog.info("Weiterstar: Clear");

            mTimeoutRestart.cancel();
            mTimeoutRestart.purge();
            mTimeoutRestart = null;
        }
    }

    /**
     * Any earlier timer is replaced, so calling setWeiterStartSport twice restarts the 5000 ms
     * window. The timer thread is a daemon, so it does not keep the process alive.
     */
    private synchronized void startTimeOutRestart() { //Starte den Timeout
        resetTimeOutRestart();
        MyLog.info("Weiterstart");
        mTimeoutRestart = new Timer("timeoutTimerRestart", true);
        mTimeoutRestart.schedule(new TimerTask() {
            @Override
            public void run() {
                MyLog.error("Weiterstart: Fire TimeoutRestart ->");
                weiterStartCounterAktiv = weiterStartCounterNeu;
            }
        }, timeOutRestart);
    }

    /**
     * The first poll runs at once and then every 450 ms; setResetSport then queues read-user,
     * which starts the user-info chain on the first 0xd2 reply.
     */
    private void startSportDataRefresh() {
        MyLog.info("");
        this.removeUpdateSportInfo_Handler = false;

        if (mUpdateSportInfoExecutor != null) {
            mUpdateSportInfoExecutor.shutdown();
        }
        synchronized (this) {
            mUpdateSportInfoExecutor = Executors.newSingleThreadScheduledExecutor();
            mUpdateSportInfoFutureTask = mUpdateSportInfoExecutor.scheduleAtFixedRate(mUpdateSportInfo_Runnable, 0, updateSportInfoTime, TimeUnit.MILLISECONDS);
        }

        setResetSport();    // Lese die Werte
    }

    /**
     * The flags are set before the callbacks are removed and the executor is shut down, so a run
     * that is already executing sees them and stops at its next check.
     */
    private void clearConnectCallbacks() {
        MyLog.info("");
        // 1) GATT Connect
        this.removeTestDeviceConnection_Handler = true;
        mTestDeviceConnection_Handler.removeCallbacks(mTestDeviceConnection_Runnable);
        // 3) Send Data
        this.removeUpdateSportInfo_Handler = true;
        if (mUpdateSportInfoExecutor != null) {
            mUpdateSportInfoExecutor.shutdown();
        }
    }

    /**
     * A value of 0 or below is ignored. This method shares the instance lock with the block in
     * startSportDataRefresh, so the executor and future fields are not replaced halfway through a
     * reschedule.
     */
    public synchronized void changeUpdateSportInfoInterval(long time) {
        if (time > 0L) {
            if (mUpdateSportInfoFutureTask != null) {
                mUpdateSportInfoFutureTask.cancel(true);
            }
            mUpdateSportInfoFutureTask = mUpdateSportInfoExecutor.scheduleAtFixedRate(mUpdateSportInfo_Runnable, time, time, TimeUnit.MILLISECONDS);
        }
    }
}
