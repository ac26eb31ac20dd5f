/*
 * Bridges a fitness device driven by the FitnessHwApiDevice object to the app's
 * Connector_Interface callbacks. connect() passes the address to fitnessHwApiDevice, which reports
 * back through the listener methods below. Those methods turn device events into connection
 * states, messages, DeviceSettings and SportData for the callback. Commands from the app (start,
 * pause, level, incline) go the other way through the same object. The fields playMode, safetyKey,
 * maxLevel and status are written by these events and read when later messages and data are built.
 */
package com.nordabex.myhomefit.Service.Devices;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.content.Context;

import com.nordabex.myhomefit.Fields.BluetoothInfo;
import com.nordabex.myhomefit.Fields.DeviceSettings;
import com.nordabex.myhomefit.Fields.SportData;
import com.nordabex.myhomefit.Fields.SportDataTyp;
import com.nordabex.myhomefit.Fields.StateDevice;
import com.nordabex.myhomefit.R;
import com.nordabex.myhomefit.Service.Devices.Pafers.FitnessHwApiDevice;
import com.nordabex.myhomefit.Service.Devices.Pafers.FitnessHwApiDeviceFeedback;
import com.nordabex.myhomefit.Service.Devices.Pafers.FitnessHwApiDeviceListener;
import com.nordabex.myhomefit.Service.Helper.Connector_Error;
import com.nordabex.myhomefit.Service.Helper.Connector_Interface;
import com.nordabex.myhomefit.Utility.ByteUtiles;
import com.nordabex.myhomefit.Utility.MyLog;

/**
 * Registers itself as listener in the constructor and removes itself in destroy(), so device
 * events reach this instance only between those two calls.
 */
public class Connector_Laufband_Pafers extends Connector_Base implements FitnessHwApiDeviceListener {

    /**
     * Last status reported by onDeviceStatus. It stays null until the first report, and
     * callback_onMessage drops every message while it is null.
     */
    private FitnessHwApiDevice.FitnessHwApiDeviceDeviceStatus status;
    private DeviceSettings deviceSettings = null;
    private BluetoothAdapter mAdapter;
    /**
     * 0 means stopped or reset, 1 running and 2 paused. It is changed both by the app's commands
     * and by the device's own start, pause and stop events, and it is copied into every SportData.
     */
    private int playMode = 0;
    /**
     * Stays 0 until onDeviceMaxLevel reports a value. It is used as the upper bound of the
     * DeviceSettings built for non-treadmill devices in onDeviceSpeedLimit.
     */
    private int maxLevel;
    /**
     * Set to 1 by a safety stop and to 0 by a normal stop, and kept until the next stop; every
     * SportData carries the current value.
     */
    private int safetyKey;

    private FitnessHwApiDevice fitnessHwApiDevice = new FitnessHwApiDevice();


    public Connector_Laufband_Pafers(Context ctx, Connector_Base_Helper settings, Connector_Interface callback) {
        super(ctx, settings, callback);

        fitnessHwApiDevice.addListener(this);

    }

    @Override
    public boolean init_BT_Adapter() {
        // The adapter is looked up only once and cached; later calls reuse it.
        if (mAdapter == null) {
            mAdapter = BluetoothAdapter.getDefaultAdapter();

            if (mAdapter == null) {
                MyLog.error("Unable to initialize BluetoothAdapter.");
                callback_onError(Connector_Error.BluetoothAdapter_Null);
                return false;
            }
        }
        // Checked on every call. Both failures report BluetoothAdapter_Null, which is not among
        // the errors exempted in callback_onError, so fitnessHwApiDevice.disconnect() is also
        // called.
        if (!mAdapter.isEnabled()) {
            MyLog.error("Unable to initialize BluetoothManager.");
            callback_onError(Connector_Error.BluetoothAdapter_Null);
            return false;
        }

        MyLog.info("Init FitnessHwApiDevice");


        return true;
    }

    @Override
    public void connect(BluetoothInfo pInfo) {
        MyLog.info(pInfo.getDeviceName() + " " + pInfo.getDeviceAddress());


        // Stored before connecting because onDeviceSpeedLimit later puts this name and address
        // into DeviceSettings.
        mBluetooth_Connected_DeviceAddress = pInfo.getDeviceAddress();
        mBluetooth_Connected_DeviceName = pInfo.getDeviceName();


        fitnessHwApiDevice.connect(pInfo.getDeviceAddress());

        // CONNECTING is reported as soon as the request is made. Every later state comes from the
        // listener methods.
        callback_onConnectionStateChange(StateDevice.CONNECTING);
    }

    @Override
    protected void callback_onConnected(DeviceSettings deviceSettings) {
        MyLog.info("");
        callback_onConnectionStateChange(StateDevice.CONNECTED);
        if (callback == null)
            return;
        callback.onConnected(deviceSettings);
    }

    @Override
    protected void callback_onDisconnected() {
        // Clears the connection identity and settings, zeroes the RSSI and reports NONE. The
        // callback then receives onClosed before onDisconnected.
        mBluetooth_Connected_DeviceAddress = null;
        mBluetooth_Connected_DeviceName = null;
        mBluetoothInfo = null;
        deviceSettings = null;
        callback_onRSSI(0);
        callback_onConnectionStateChange(StateDevice.NONE);


        callback_onClose();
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

    @Override
    protected void callback_onError(Connector_Error error) {

        MyLog.info("" + error.toString());

        // These three errors mean the link never came up, is already gone, or cannot be used.
        // Every other error actively disconnects the device before the callback is told.
        if (error != Connector_Error.BluetoothConnection_Failed
                && error != Connector_Error.BluetoothConnection_Lost
                && error != Connector_Error.Bluetooth_No_Permission) {
            fitnessHwApiDevice.disconnect();
        }

        if (callback == null)
            return;
        callback.onError(error);
    }


    @Override
    protected void callback_onMessage(String pText) {
        if (callback == null)
            return;
        if (pText == null) {
            MyLog.error("message==null");
            return;
        }
        // A message sent before the first onDeviceStatus is only logged and never reaches the
        // callback.
        if (status == null) {
            MyLog.error("status==null");
            return;
        }
        if (status.name() == null) {
            MyLog.error("status.name()==null");
            return;
        }
        // The status name is appended on a new line after the message text, so the callback sees
        // both in one string.
        String information = pText + " \nDeviceStatus: " + status.name();
        callback.onMessage(information);
    }


    @Override
    protected void callback_onConnectionStateChange(StateDevice pState) {
        if (callback == null)
            return;
        callback.onConnectionStateChange(pState);
    }

    @Override
    public void setSettings(Connector_Base_Helper settings) {
        this.connector_base_helper = settings;
    }

    @Override
    protected void callback_onRSSI(int rssi) {
        if (callback == null)
            return;
        callback.onRSSI(rssi);
    }

    @Override
    public void setStartSport() {
        MyLog.info("");
        // Only resumes from a pause: mode 2 becomes 1 and start() is sent. In mode 0 or 1 nothing
        // is sent, so a fresh workout has to be started at the device itself.
        if (playMode == 2) {
            playMode = 1;
            fitnessHwApiDevice.start();
        }

    }

    @Override
    public void setPauseSport() {
        // Pause is sent whatever the current mode; playMode is also set to 2 when the device
        // confirms through onDevicePaused.
        playMode = 2;
        fitnessHwApiDevice.pause();
        MyLog.info("");
    }

    @Override
    public void setResetSport() {
        MyLog.info("");
        playMode = 0;
        fitnessHwApiDevice.reset();
    }



    @Override
    public void setUseWatt(boolean use) {
        MyLog.info("");
    }

    @Override
    public void setWatt(float watt) {
        MyLog.info("");
    }

    @Override
    public void setLevel(float level) {
        // On a non-treadmill the level is sent as incline. On a treadmill the level is the target
        // speed, sent together with the current incline. The byte cast drops the fraction, so 7.8
        // is sent as 7.
        if (!fitnessHwApiDevice.isTreadmill()) {
            fitnessHwApiDevice.setIncline((byte) level);
            MyLog.info("SetLevel: " + level);
        } else {
            fitnessHwApiDevice.setTargetInclineSpeed(fitnessHwApiDevice.getIncline(), level);
            MyLog.info("SetLevel(Speed): " + level);
        }
    }

    @Override
    public void setWeiterStartSport(int pValue) {

    }

    @Override
    public void setIncline(float incline) {
        MyLog.info("");
        // Has no effect on non-treadmill devices, whose incline is driven by setLevel instead.
        if (fitnessHwApiDevice.isTreadmill()) {
            fitnessHwApiDevice.setIncline((byte) incline);
            MyLog.info("setIncline: " + incline);
        }
    }

    @Override
    public void setLevelIncline(float level, float incline) {
        MyLog.info("");
        // Only on treadmills: the incline and the speed go out as two separate calls, with the
        // incline first.
        if (fitnessHwApiDevice.isTreadmill()) {
            fitnessHwApiDevice.setIncline((byte) incline);
            fitnessHwApiDevice.setTargetSpeed(level);
            MyLog.info("setIncline: " + incline + " setSpeed: " + level);
        }
    }



    @Override
    public void destroy() {
        MyLog.info("");
        fitnessHwApiDevice.disconnect();
        fitnessHwApiDevice.removeListener(this);
        super.onDestroy();
    }

    /**
     * Left empty: this connector opens no GATT connection of its own, and all Bluetooth traffic
     * runs through fitnessHwApiDevice.
     */
    @Override
    protected void btGattCallback_onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {

    }

    @Override
    protected void btGattCallback_onServicesDiscovered(BluetoothGatt gatt, int status) {

    }

    @Override
    protected void btGattCallback_onReadRemoteRssi(BluetoothGatt gatt, int rssi, int status) {

    }

    @Override
    protected void btGattCallback_onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {

    }

    @Override
    protected void btGattCallback_onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {

    }

    @Override
    protected void btGattCallback_onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {

    }

    @Override
    protected void btGattCallback_onDescriptorRead(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {

    }

    @Override
    protected void btGattCallback_onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {

    }

    @Override
    public void onDeviceConnected(String deviceName) {
        MyLog.info("Verbunden mit: " + deviceName);
        // The link is up but the device data is not yet in, so PROTOCOL_CONNECTING is reported
        // here. CONNECTED follows only in onDeviceSpeedLimit.
        callback_onMessage(context.getString(R.string.message_fordere_geraeteinfos_an));
        callback_onConnectionStateChange(StateDevice.PROTOCOL_CONNECTING);
    }

    @Override
    public void onDeviceConnectFailed() {
        MyLog.info("");
        // BluetoothConnection_Failed is exempt from the disconnect in callback_onError, so the
        // error is reported first and the state is then cleared through callback_onDisconnected.
        callback_onError(Connector_Error.BluetoothConnection_Failed);
        callback_onDisconnected();
        callback_onMessage(context.getString(R.string.message_verbindung_getrennt));
    }

    @Override
    public void onDeviceDisconnected() {
        MyLog.info("");
        // The base class's timeout is reset before the disconnect cleanup runs.
        resetTimeOut();
        callback_onDisconnected();
        callback_onMessage(context.getString(R.string.message_verbindung_getrennt));
    }

    @Override
    public void onDeviceWaitForStart() {
        MyLog.info("");
        callback_onMessage(context.getString(R.string.message_warte_auf_start_am_geraet));
    }

    @Override
    public void onDeviceStarted() {
        MyLog.info("");
        playMode = 1;
        callback_onMessage(context.getString(R.string.message_warte_auf_pause_stop_am_geraet));
    }

    @Override
    public void onDeviceResumed() {
        MyLog.info("");
        playMode = 1;
        callback_onMessage(context.getString(R.string.message_warte_auf_pause_stop_am_geraet));
    }

    @Override
    public void onDevicePaused() {
        MyLog.info("");
        playMode = 2;
        callback_onMessage(context.getString(R.string.message_pause_aktiv));
    }

    @Override
    public void onDeviceStopped(boolean safetyStop) {
        MyLog.info("Safety= " + safetyStop);
        // Resets to stopped, so later treadmill updates carry the press-start hint until the
        // device starts again.
        playMode = 0;
        if (safetyStop) {
            safetyKey = 1;
            callback_onMessage(context.getString(R.string.message_safety_key));
        } else {
            safetyKey = 0;
            callback_onMessage(context.getString(R.string.connector_iconsole_message_11));
        }
    }

    @Override
    public void onDeviceUpdate(FitnessHwApiDeviceFeedback feedback) {
        short time;
        // A negative time from the device is clamped to 0 so the minute and second split below
        // stays non-negative.
        if (feedback.time < 0) {
            time = 0;
        } else {
            time = feedback.time;
        }

        double distance = feedback.distance;

        float akt_speed = (float) feedback.speed;
        short calories = feedback.calorie;
        short watt = feedback.watt;
        int pulse = feedback.pulse;
        int cadence = feedback.rpm;

        float akt_incline = 0;

        float akt_level=0;
        int hint=0;

        // On a treadmill, speed is also reported as the level and the incline is passed through.
        // On other devices the device's incline value becomes the level and the incline stays 0.
        if (fitnessHwApiDevice.isTreadmill()) {
            akt_incline = feedback.incline;
            akt_level = (float) feedback.speed;
            // The hint is set only for treadmills while stopped; in every other case it stays 0.
            if(playMode==0)
                hint= SportData.HINT_PRESS_START_ON_DEVICE;
        }else {
            akt_level = feedback.incline;
        }


        // Time is split into minutes and seconds, so 125 s becomes 2 and 5. Distance is multiplied
        // by 1000 and truncated, so 1.2345 becomes 1234.
        SportData sportData = new SportData(System.currentTimeMillis(),
                time / 60,
                time % 60,
                (int) (distance * 1000),
                calories,
                watt,
                pulse,
                0,
                akt_speed,
                akt_incline,
                akt_level,
                cadence,
                0,
                playMode,
                SportDataTyp.Sport,
                safetyKey,
                0);
        sportData.setHint(hint);

        MyLog.info(sportData.toString());

        if (callback == null) {
            MyLog.info("callback == null");
            return;
        }
        callback.onSportData(sportData);
    }

    @Override
    public void onDeviceSpeedLimit(double minSpeed, double maxSpeed) {
        MyLog.info("SpeedLimit: " + minSpeed + " v1: " + maxSpeed);
        // Treadmill speed limits are truncated to int, so 0.8 to 16.0 becomes 0 to 16. Other
        // devices get the range 1 to maxLevel, which is 0 if onDeviceMaxLevel has not reported
        // yet.
        if (fitnessHwApiDevice.isTreadmill()) {
            deviceSettings = new DeviceSettings(mBluetooth_Connected_DeviceName,
                    mBluetooth_Connected_DeviceAddress,
                    (int) minSpeed, (int) maxSpeed,
                    0,
                    16,
                    0,
                    (byte) 1, (byte) 0, (byte) 1);
        } else {
            deviceSettings = new DeviceSettings(mBluetooth_Connected_DeviceName,
                    mBluetooth_Connected_DeviceAddress,
                    1, maxLevel,
                    0,
                    0,
                    0,
                    (byte) 1, (byte) 1, (byte) 1);
        }


        callback_onMessage(context.getString(R.string.message_alle_geraetedaten_erhalten));
        // The callback learns of the connection and its settings first. Only then is the quick
        // start sent and the user told to start at the device.
        callback_onConnected(deviceSettings);
        fitnessHwApiDevice.startQuick(35, false, 175, 80, true);
        callback_onMessage(context.getString(R.string.message_warte_auf_start_am_geraet));

    }

    @Override
    public void onDeviceUnit(byte unit) {
        MyLog.info("Unit: " + unit);
    }

    @Override
    public void onDeviceType(byte type) {
        MyLog.info("DeviceType: " + type);
    }

    @Override
    public void onDeviceManufacturer(String manufacturer) {

    }

    @Override
    public void onDeviceMaxLevel(byte level) {
        MyLog.info("MaxLevel: " + level);
        // Kept only for the next onDeviceSpeedLimit, where it bounds a non-treadmill's level
        // range.
        maxLevel = ByteUtiles.byteToint(level);
    }

    @Override
    public void onDeviceStatus(FitnessHwApiDevice.FitnessHwApiDeviceDeviceStatus deviceStatus) {
        // Once set, callback_onMessage can deliver messages, and each one carries this status
        // name.
        this.status = deviceStatus;
    }
}
