/*
 * Adapts a FitnessHwApiDevice to the connector interface. The constructor registers this object as
 * the device's listener, so commands go out through fitnessHwApiDevice and results come back
 * through the onDevice* methods. Those methods turn device events into connection states, messages
 * and SportData for the callback. The fields hold shared state: playMode tracks idle, running or
 * paused; onDeviceUpdate caches the latest readings, which onDeviceStatus publishes;
 * deviceSettings is built once the device reports its max level or speed limit, and only then is
 * CONNECTED reported.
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

import java.util.UUID;

@SuppressWarnings("unused")
public class Connector_Bike_Pafers extends Connector_Base implements FitnessHwApiDeviceListener

{
    /**
     * Fetched on the first call to init_BT_Adapter and kept for later calls.
     */
    private BluetoothAdapter mAdapter;

    private final static int STATE_NONE = 0;
    private final static int STATE_CONNECTING = 1;
    private final static int STATE_CONNECTED = 2;

    private final static UUID MY_UUID_SECURE = UUID.fromString("00001101-0000-1000-8000-00805f9b34fb");

    /**
     * Last status from onDeviceStatus. callback_onMessage delivers nothing while this is null. It
     * is not cleared on disconnect, so after a reconnect messages carry the previous session's
     * status until a new one arrives.
     */
    private FitnessHwApiDevice.FitnessHwApiDeviceDeviceStatus status;
    private FitnessHwApiDevice fitnessHwApiDevice;

    /**
     * The readings from time to rpm are overwritten by each onDeviceUpdate and are sent only on
     * the next onDeviceStatus.
     */
    private int time;
    private double distance;
    private int calorie;
    private int rpm;
    private int watt;
    private double speed;
    private int incline;
    private int level;
    private int hrc;
    /**
     * Stored by onDeviceMaxLevel.
     */
    private int maxLevel;
    /**
     * Recomputed on every update and attached to the next SportData through setHint.
     */
    private int hint;
    /**
     * Set to 1 or 0 by onDeviceStopped and passed on in every later SportData.
     */
    private int safetyKey;
    /**
     * 0 means not started, 1 running and 2 paused; setStartSport uses it to choose between
     * starting a new quick program and resuming.
     */
    private int playMode = 0;
    private DeviceSettings deviceSettings = null;

    /**
     * One device object lives for the whole connector; destroy removes the listener added here.
     */
    public Connector_Bike_Pafers(Context context, Connector_Base_Helper connector_base_helper, Connector_Interface callback) {
        super(context, connector_base_helper, callback);
        fitnessHwApiDevice = new FitnessHwApiDevice();
        fitnessHwApiDevice.addListener(this);
    }

    /**
     * Both a missing adapter and a disabled one report BluetoothAdapter_Null and return false.
     * That error is not among the three that callback_onError exempts, so it also asks the device
     * to disconnect.
     */
    @Override
    public boolean init_BT_Adapter() {
        if (mAdapter == null) {
            mAdapter = BluetoothAdapter.getDefaultAdapter();
        }

        if (mAdapter == null) {
            MyLog.error("Unable to initialize BluetoothAdapter.");
            callback_onError(Connector_Error.BluetoothAdapter_Null);
            return false;
        }

        if (!mAdapter.isEnabled()) {
            MyLog.error("Unable to initialize BluetoothManager.");
            callback_onError(Connector_Error.BluetoothAdapter_Null);
            return false;
        }

        MyLog.info("Init FitnessHwApiDevice");
        return true;
    }

    /**
     * This and the other btGattCallback overrides do nothing; device data reaches this class only
     * through the listener methods further down.
     */
    @Override
    protected void btGattCallback_onReadRemoteRssi(BluetoothGatt gatt, int rssi, int status) {
    }

    @Override
    protected void btGattCallback_onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
    }

    @Override
    protected void btGattCallback_onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
    }

    @Override
    protected void btGattCallback_onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
    }

    @Override
    protected void btGattCallback_onServicesDiscovered(BluetoothGatt gatt, int status) {
    }

    @Override
    protected void btGattCallback_onDescriptorRead(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
    }

    @Override
    protected void btGattCallback_onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
    }

    @Override
    protected void btGattCallback_onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
    }

    /**
     * Address and name are stored before connecting so that the DeviceSettings built later carry
     * them. The outcome arrives through onDeviceConnected or onDeviceConnectFailed.
     */
    @Override
    public void connect(BluetoothInfo BtInfo) {
        MyLog.info(BtInfo.getDeviceName() + " " + BtInfo.getDeviceAddress());

        mBluetooth_Connected_DeviceAddress = BtInfo.getDeviceAddress();
        mBluetooth_Connected_DeviceName = BtInfo.getDeviceName();

        fitnessHwApiDevice.connect(BtInfo.getDeviceAddress());
        callback_onConnectionStateChange(StateDevice.CONNECTING);
    }

    @Override
    protected void callback_onConnected(DeviceSettings deviceSettings) {
        MyLog.info("");
        callback_onConnectionStateChange(StateDevice.CONNECTED);
        if (callback == null) {
            return;
        }
        callback.onConnected(deviceSettings);
    }

    /**
     * Clears the device identity and settings, reports RSSI 0 and state NONE, then sends onClosed
     * before onDisconnected.
     */
    @Override
    protected void callback_onDisconnected() {
        MyLog.info("");

        mBluetooth_Connected_DeviceAddress = null;
        mBluetooth_Connected_DeviceName = null;
        mBluetoothInfo = null;
        deviceSettings = null;
        callback_onRSSI(0);
        callback_onConnectionStateChange(StateDevice.NONE);
        callback_onClose();

        if (callback == null) {
            return;
        }
        callback.onDisconnected();
    }

    @Override
    protected void callback_onClose() {
        if (callback == null) {
            return;
        }

        callback.onClosed();
    }

    /**
     * The device is told to disconnect for every error except a failed connection, a lost
     * connection or missing permission.
     */
    @Override
    protected void callback_onError(Connector_Error error) {
        MyLog.info("" + error.toString());
        if (
                error != Connector_Error.BluetoothConnection_Failed &&
                        error != Connector_Error.BluetoothConnection_Lost &&
                        error != Connector_Error.Bluetooth_No_Permission
        ) {
            fitnessHwApiDevice.disconnect();
        }
        if (callback == null) {
            return;
        }

        callback.onError(error);
    }

    /**
     * Drops the message when the callback, the message or the status is null, so messages sent
     * before the first status report never reach the callback.
     */
    @Override
    protected void callback_onMessage(String message) {
        if (callback == null) {
            return;
        }
        if (message == null) {
            MyLog.error("message==null");
            return;
        }
        if (status == null) {
            MyLog.error("status==null");
            return;
        }
        if (status.name() == null) {
            MyLog.error("status.name()==null");
            return;
        }
        message = message + " \nDeviceStatus: " + status.name();
        callback.onMessage(message);
    }

    @Override
    protected void callback_onConnectionStateChange(StateDevice state) {
        if (callback == null) {
            return;
        }

        callback.onConnectionStateChange(state);
    }

    @Override
    public void setSettings(Connector_Base_Helper connector_base_helper) {
        this.connector_base_helper = connector_base_helper;
    }

    @Override
    protected void callback_onRSSI(int rssi) {
        if (callback == null) {
            return;
        }

        callback.onRSSI(rssi);
    }

    /**
     * Idle starts a quick program from the user profile, paused resumes, and running does nothing.
     * The first branch sets playMode to 1, so the resume branch cannot also run. Example: age 12,
     * height 140 and weight 45.7 become age 40, height 150 and weight 50, because the cast gives
     * 45 and the minimum raises it to 50. Sex 0 is passed as true.
     */
    @Override
    public void setStartSport() {
        MyLog.info("");

        if (playMode == 0) {
            playMode = 1;
            int age = connector_base_helper.getUser().getAgeInYear();
            int height = connector_base_helper.getUser().getHeight();
            int weight = (int) connector_base_helper.getUser().getWeight();

            if (age < 15) {
                age = 40;
            }

            height = Math.max(height, 150); // min. Körpergröße
            weight = Math.max(weight, 50); //min. Körpergewicht

            fitnessHwApiDevice.startQuick(age, connector_base_helper.getUser().getSex() == 0, height, weight, true);
        }

        if (playMode == 2) {
            playMode = 1;
            fitnessHwApiDevice.start();
        }
    }

    @Override
    public void setPauseSport() {
        // Set before the device confirms; onDevicePaused sets it again.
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

    /**
     * Watt control is not passed on; this and setWatt only log.
     */
    @Override
    public void setUseWatt(boolean use) {
        MyLog.info("");
    }

    @Override
    public void setWatt(float watt) {
        MyLog.info("");
    }

    /**
     * On a bike the level is sent as the incline byte, so 7.9 becomes 7; this matches
     * onDeviceUpdate reading a bike's level from the incline field. On a treadmill the level is
     * the speed, and the current incline is kept.
     */
    @Override
    public void setLevel(float levelValue) {
        if (!fitnessHwApiDevice.isTreadmill()) {
            fitnessHwApiDevice.setIncline((byte) levelValue);
            MyLog.info("SetLevel: " + levelValue);
        } else {
            fitnessHwApiDevice.setTargetInclineSpeed(fitnessHwApiDevice.getIncline(), levelValue);
            MyLog.info("SetLevel(Speed): " + levelValue);
        }
    }

    @Override
    public void setIncline(float inclineValue) {
        MyLog.info("");
        // Only treadmills take an incline, and the current speed is kept.
        if (fitnessHwApiDevice.isTreadmill()) {
            fitnessHwApiDevice.setTargetInclineSpeed((byte) inclineValue, fitnessHwApiDevice.getSpeed());
            MyLog.info("setIncline: " + inclineValue);
        }
    }

    @Override
    public void setLevelIncline(float speed, float incline) {
        MyLog.info("");
        // The speed goes unchanged as a float, while the incline is cast to a byte.
        if (fitnessHwApiDevice.isTreadmill()) {
            fitnessHwApiDevice.setTargetInclineSpeed((byte) incline, speed);
            MyLog.info("setIncline: " + incline + " setSpeed: " + speed);
        }
    }

    /**
     * Does nothing for this device.
     */
    @Override
    public void setWeiterStartSport(int weiterTrainieren) {
    }

    @Override
    public void destroy() {
        MyLog.info("");
        // Disconnects before removing the listener, so a disconnect event raised during the call
        // can still reach this object.
        fitnessHwApiDevice.disconnect();
        fitnessHwApiDevice.removeListener(this);
        super.onDestroy();
    }

    /**
     * Only PROTOCOL_CONNECTING here; CONNECTED follows once onDeviceMaxLevel or onDeviceSpeedLimit
     * has built the settings.
     */
    @Override
    public void onDeviceConnected(String name) {
        MyLog.info("Verbunden mit: " + name);
        callback_onMessage(context.getString(R.string.message_fordere_geraeteinfos_an));
        callback_onConnectionStateChange(StateDevice.PROTOCOL_CONNECTING);
    }

    @Override
    public void onDeviceConnectFailed() {
        MyLog.info("");
        // BluetoothConnection_Failed is exempt from the disconnect in callback_onError; the
        // cleanup then runs through callback_onDisconnected.
        callback_onError(Connector_Error.BluetoothConnection_Failed);
        callback_onDisconnected();
        callback_onMessage(context.getString(R.string.message_verbindung_getrennt));
    }

    @Override
    public void onDeviceDisconnected() {
        MyLog.info("");
        // Resets the timeout that each onDeviceStatus starts, before the connection state is
        // cleared.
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
        // A start and a resume both mean running, so a later setStartSport does nothing.
        playMode = 1;
        callback_onMessage(context.getString(R.string.message_aktiv));
    }

    @Override
    public void onDeviceResumed() {
        MyLog.info("");
        playMode = 1;
        callback_onMessage(context.getString(R.string.message_aktiv));
    }

    @Override
    public void onDevicePaused() {
        MyLog.info("");
        playMode = 2;
        callback_onMessage(context.getString(R.string.message_pause_aktiv));
    }

    @Override
    public void onDeviceStopped(boolean applySafety) {
        MyLog.info("Safety= " + applySafety);
        // Back to idle, so the next setStartSport starts a new quick program instead of resuming.
        playMode = 0;

        if (applySafety) {
            safetyKey = 1;
            callback_onMessage(context.getString(R.string.message_safety_key));
        } else {
            safetyKey = 0;
            callback_onMessage(context.getString(R.string.connector_iconsole_message_11));
        }
    }

    @Override
    public void onDeviceUpdate(FitnessHwApiDeviceFeedback fitnessHwApiDeviceFeedback) {
        //Stores the sport values reported by the device
        time = fitnessHwApiDeviceFeedback.time;

        // A negative time is clamped so the minute and second split in onDeviceStatus stays
        // non-negative.
        if (time < 0) {
            time = 0;
        }
        distance = fitnessHwApiDeviceFeedback.distance;
        speed = fitnessHwApiDeviceFeedback.speed;
        calorie = fitnessHwApiDeviceFeedback.calorie;
        watt = fitnessHwApiDeviceFeedback.watt;
        hrc = fitnessHwApiDeviceFeedback.pulse;
        rpm = fitnessHwApiDeviceFeedback.rpm;
        // Incline, level and hint are reset on every update so no value from an earlier reading
        // lingers.
        incline = 0;

        level = 0;

        hint = 0;

        // On a treadmill the level is the speed rounded half up, so 6.5 gives 7 and 6.4 gives 6;
        // the start hint is shown only while idle. On a bike the incline field is the level, and
        // incline stays 0.
        if (fitnessHwApiDevice.isTreadmill()) {
            incline = fitnessHwApiDeviceFeedback.incline;
            level = (int) Math.round(fitnessHwApiDeviceFeedback.speed);
            if (playMode == 0) {
                hint = SportData.HINT_PRESS_START_ON_DEVICE;
            }
        } else {
            level = fitnessHwApiDeviceFeedback.incline;
        }
    }

    /**
     * The min and max are only logged. This builds the same settings as onDeviceMaxLevel, reports
     * connected, then shows the wait-for-start message. When both events arrive, CONNECTED is
     * reported once for each, each time with a new settings object.
     */
    @Override
    public void onDeviceSpeedLimit(double min, double max) {
        MyLog.info("SpeedLimit: " + min + " v1: " + max);
        if (fitnessHwApiDevice.isTreadmill()) {
            deviceSettings = new DeviceSettings(mBluetooth_Connected_DeviceName, mBluetooth_Connected_DeviceAddress,
                    0,
                    0,
                    0,
                    16,
                    2000,
                    (byte) 1,
                    (byte) 0,
                    (byte) 1
            );
        } else {
            deviceSettings = new DeviceSettings(mBluetooth_Connected_DeviceName, mBluetooth_Connected_DeviceAddress,
                    1,
                    maxLevel,
                    0,
                    0,
                    2000,
                    (byte) 1,
                    (byte) 1,
                    (byte) 1
            );
        }

        callback_onMessage(context.getString(R.string.message_alle_geraetedaten_erhalten));
        callback_onConnected(deviceSettings);

        callback_onMessage(context.getString(R.string.message_warte_auf_start_am_geraet));
    }

    @Override
    public void onDeviceUnit(byte unit) {
        MyLog.info("Unit: " + unit);
    }

    @Override
    public void onDeviceType(byte deviceType) {
        MyLog.info("DeviceType: " + deviceType);
    }

    @Override
    public void onDeviceMaxLevel(byte maxLevel) {
        MyLog.info("MaxLevel: " + maxLevel);
        // Converted through ByteUtiles.byteToint before storing.
        this.maxLevel = ByteUtiles.byteToint(maxLevel);

        // The treadmill branch passes 0 in the third slot; the bike branch passes the byte
        // parameter maxLevel there.
        if (fitnessHwApiDevice.isTreadmill()) {
            deviceSettings = new DeviceSettings(mBluetooth_Connected_DeviceName, mBluetooth_Connected_DeviceAddress,
                    0,
                    0,
                    0,
                    16,
                    2000,
                    (byte) 1,
                    (byte) 0,
                    (byte) 1
            );
        } else {
            deviceSettings = new DeviceSettings(mBluetooth_Connected_DeviceName, mBluetooth_Connected_DeviceAddress,
                    1,
                    maxLevel,
                    0,
                    0,
                    2000,
                    (byte) 1,
                    (byte) 1,
                    (byte) 1
            );
        }

        callback_onMessage(context.getString(R.string.message_alle_geraetedaten_erhalten));
        callback_onConnected(deviceSettings);
    }

    /**
     * Each status report restarts the timeout and publishes the cached readings. Example: time 125
     * gives 2 minutes and 5 seconds, and a distance of 2.5 gives 2500.
     */
    @Override
    public void onDeviceStatus(FitnessHwApiDevice.FitnessHwApiDeviceDeviceStatus fitnessHwApiDeviceDeviceStatus) {
        MyLog.info("" + fitnessHwApiDeviceDeviceStatus);
        // Stored before building the data, so messages sent from now on carry this status.
        status = fitnessHwApiDeviceDeviceStatus;

        startTimeOut();

        SportData sportData = new SportData(
                System.currentTimeMillis(),
                time / 60,
                time % 60,
                (int) (distance * 1000),
                calorie,
                watt,
                hrc,
                0,
                (float) speed,
                incline,
                level,
                rpm,
                0,
                playMode,
                SportDataTyp.Sport,
                safetyKey,
                0
        );
        // setHint is called after construction; the constructor does not take the hint.
        sportData.setHint(hint);
        MyLog.info(sportData.toString());

        // The data is built and logged even without a callback, but then it is not delivered.
        if (callback == null) {
            MyLog.info("callback == null");
            return;
        }

        callback.onSportData(sportData);
    }

    /**
     * In Java regex, \p{Print} covers printable US-ASCII only, so non-ASCII letters are removed as
     * well; a null manufacturer would throw a NullPointerException here.
     */
    @Override
    public void onDeviceManufacturer(String manufacturer) {
        //Strip non-printable characters before logging
        MyLog.info("" + manufacturer.replaceAll("[^\\n\\r\\t\\p{Print}]", ""));
    }

}
