/*
 * Simulates a treadmill without any Bluetooth traffic. connect() takes the given name and address,
 * builds DeviceSettings from the helper's hometrainer limits (or built-in defaults), reports the
 * connection and starts a Handler loop. Every 450 ms that loop synthesizes one SportData sample
 * and hands it to the callback. Start, pause and reset move the aktiv state between 0 (cleared), 1
 * (running) and 2 (paused), and that state decides how time, distance, calories and speed are
 * derived. Closing stops the loop, nulls the connection fields and reports state NONE and then
 * closed.
 */
package com.nordabex.myhomefit.Service.Devices;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.content.Context;
import android.os.Handler;

import com.nordabex.myhomefit.Fields.BluetoothInfo;
import com.nordabex.myhomefit.Fields.DeviceSettings;
import com.nordabex.myhomefit.Fields.SportData;
import com.nordabex.myhomefit.Fields.SportDataTyp;
import com.nordabex.myhomefit.Fields.StateDevice;
import com.nordabex.myhomefit.Service.Helper.Connector_Error;
import com.nordabex.myhomefit.Service.Helper.Connector_Interface;
import com.nordabex.myhomefit.Utility.MyLog;
import com.nordabex.myhomefit.Utility.Utils;

public class Connector_Laufband_Simulator extends Connector_Base {

    /**
     * Delay between samples; each run posts the next one after it finishes, so about two samples
     * arrive per second and steps grows by one per running sample.
     */
    private final long updateSportInfoTime = 450L; // alle ... ms wird Info angefordert
    /**
     * The no-argument Handler binds to the Looper of the thread that constructs this object, so
     * every sample is built and delivered on that thread.
     */
    private final Handler mUpdateSportInfo_Handler = new Handler(); // create a new handler
    /**
     * A single Runnable instance is kept so that removeCallbacks can find and cancel exactly the
     * posts made with it.
     */
    private final Runnable mUpdateSportInfo_Runnable = new UpdateSportInfo(Connector_Laufband_Simulator.this);
    /**
     * Set by clearConnectCallbacks and cleared by startSportDataRefresh; run() checks it so a run
     * that was already dispatched stops rescheduling after close.
     */
    private boolean removeUpdateSportInfo_Handler = false;

    private DeviceSettings deviceSettings = null;

    public Connector_Laufband_Simulator(Context context, Connector_Base_Helper connector_base_helper, Connector_Interface callback) {
        super(context, connector_base_helper, callback);
    }

    @Override
    public void connect(BluetoothInfo bluetoothInfo) {
        // No scan or GATT connect happens: the stored name and address go straight into the
        // connected sequence.
        mBluetooth_Connected_DeviceAddress = bluetoothInfo.getDeviceAddress();
        mBluetooth_Connected_DeviceName = bluetoothInfo.getDeviceName();
        command_BT_Connected();
    }

    @Override
    void disconnect_BT_Device() {
        super.disconnect_BT_Device();
    }

    @Override
    public boolean init_BT_Adapter() {
        return true;
    }

    private void command_BT_Connected() {
        MyLog.info("");

        // Defaults apply when there is no helper or hometrainer: speed 0.8 to 15 in 0.1 steps,
        // incline 0 to 16.
        float minSpeed = 0.8F;
        float maxSpeed = 15F;
        float stepSpeed = 0.1F;
        float minIncLine = 0F;
        float maxInclLine = 16F;

        // The hometrainer's level limits are used as the speed limits, and all five defaults are
        // replaced together.
        if (connector_base_helper != null && connector_base_helper.getHometrainer() !=null){
            minSpeed = connector_base_helper.getHometrainer().getMinLevel();
            maxSpeed = connector_base_helper.getHometrainer().getMaxLevel();
            minIncLine = connector_base_helper.getHometrainer().getMinIncline();
            maxInclLine = connector_base_helper.getHometrainer().getMaxIncline();
            stepSpeed = connector_base_helper.getHometrainer().getStepLevel();
        }

        deviceSettings = new DeviceSettings(
                mBluetooth_Connected_DeviceName,
                mBluetooth_Connected_DeviceAddress,
                minSpeed, maxSpeed,
                minIncLine, maxInclLine,
                0, (byte) 1, (byte) 0, (byte) 1);
        deviceSettings.setStepLevel(stepSpeed);
        // The incline step is fixed at 1 whatever the hometrainer holds.
        deviceSettings.setStepIncline(1F);
        MyLog.info("DeviceSettings: " + deviceSettings.toString());

        // Connected is reported before the sample loop starts, so listeners see the connection
        // before the first SportData.
        callback_onConnected(deviceSettings);

        startSportDataRefresh();
    }

    private void command_BT_Disconnected() {
        MyLog.info("");
        // RSSI 0 is reported here and again in command_BT_Close, so listeners receive it twice on
        // this path.
        resetTimeOut();
        callback_onRSSI(0);
        callback_onDisconnected();

        command_BT_Close();
    }

    private void command_BT_Close() {
        MyLog.info("");
        // The loop is stopped first so no sample can be delivered after the connection fields are
        // nulled.
        clearConnectCallbacks();
        mBluetooth_Connected_DeviceAddress = null;
        mBluetooth_Connected_DeviceName = null;
        mBluetoothInfo = null;
        deviceSettings = null;
        callback_onRSSI(0);
        callback_onConnectionStateChange(StateDevice.NONE);
        callback_onClose();
    }

    @Override
    protected void callback_onConnected(DeviceSettings deviceSettings) {
        MyLog.info("");
        // The state change to CONNECTED goes out before onConnected and has its own null check on
        // callback.
        callback_onConnectionStateChange(StateDevice.CONNECTED);
        if (callback == null) return;
        callback.onConnected(deviceSettings);
    }

    @Override
    protected void callback_onDisconnected() {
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
        // Every error except the missing-permission one tears the session down through the
        // disconnected path before the error itself is reported.
        if (error != Connector_Error.Bluetooth_No_Permission)
            command_BT_Disconnected();
        if (callback == null)
            return;
        callback.onError(error);
    }

    @Override
    protected void callback_onMessage(String bluetoothMessage) {
        if (callback == null)
            return;
        callback.onMessage(bluetoothMessage);
    }

    @Override
    protected void callback_onConnectionStateChange(StateDevice mState) {
        if (callback == null)
            return;
        callback.onConnectionStateChange(mState);
    }

    @Override
    public void setWeiterStartSport(int value) {
    }

    @Override
    public void setSettings(Connector_Base_Helper connector_base_helper) {
        this.connector_base_helper = connector_base_helper;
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
        command_Start();
    }

    @Override
    public void setPauseSport() {
        MyLog.info("");
        // Pausing twice does not stay paused: the first call moves running to 2, and a second call
        // from any state other than running sets 0, so the next start clears all counters.
        command_Stop();
    }

    @Override
    public void setResetSport() {
        MyLog.info("");
        // Reset zeroes every counter, sets the state to 0 and leaves level at 0.8, the same value
        // as the default minimum speed.
        command_Quickstart();
    }

    @Override
    public void setUseWatt(boolean enable) {
        MyLog.info("");
    }

    @Override
    public void setWatt(float value) {
        MyLog.info("");
    }

    @Override
    public void setLevel(float level) {
        MyLog.info("level:" + level);
        command_Level(level);
    }

    @Override
    public void setIncline(float incLine) {
        MyLog.info("incline:" + incLine);
        command_IncLine(incLine);
    }

    @Override
    public void setLevelIncline(float level, float incLine) {
        MyLog.info("New level:" + level + "New incline:" + incLine);
        command_LevelIncLine(level, incLine);
    }

    @Override
    public void destroy() {
        MyLog.info("");
        // Close fires the NONE-state and closed callbacks before the base class is destroyed.
        command_BT_Close();
        super.onDestroy();
    }


    private void command_GetData() {
        decodeSportDaten();
    }

    private void command_Quickstart() {
        timeMinute = 0;
        timeSecond = 0;
        distance = 0;
        calory = 0;
        hrc = 0;
        speed = 0;
        incline = 0;
        level = 0.8F;
        steps = 0;
        aktiv = 0;
        startTimestamp = 0;
        prevDuration = 0;
        dDistance = 0.0;
        dCalories = 0.0;
        dSpeedInKMH = 0;
        lastTimeStamp = 0;
    }

    private void command_Start() {
        // Starting from state 0 clears the counters. Starting from paused (2) keeps them and
        // prevDuration, so the time carries on from where it stopped.
        if (aktiv == 0) {
            timeMinute = 0;
            timeSecond = 0;
            distance = 0;
            calory = 0;
            hrc = 0;
            speed = 0;
            incline = 0;
            level = 0;
            steps = 0;
            prevDuration = 0;
            dDistance = 0.0;
            dCalories = 0.0;
            dSpeedInKMH = 0;
            lastTimeStamp = 0;
        }
        // The clock restarts only on a real transition. A repeated start while running keeps the
        // current segment's timestamp.
        if (aktiv != 1) startTimestamp = System.currentTimeMillis();
        aktiv = 1;
    }

    private void command_Stop() {
        if (aktiv == 1) {
            aktiv = 2;
            // The elapsed run segment is folded into prevDuration: start at 10000 ms and stop at
            // 70000 ms gives 60000, shown as 1:00 while paused.
            prevDuration = prevDuration + (System.currentTimeMillis() - startTimestamp);
        } else
            aktiv = 0;
    }

    private void command_Level(float speed) {
        // The value lands in level, which the running branch of decodeSportDaten reports as speed.
        this.level = speed;
    }

    private void command_IncLine(float incLine) {
        this.incline = incLine;
    }

    private void command_LevelIncLine(float speed, float incLine) {
        this.level = speed;
        this.incline = incLine;
    }

    private int timeMinute;
    private int timeSecond;
    private int distance;
    private int calory;
    private int hrc;
    private float speed;
    private float incline;
    private float level;
    private int steps;
    private int aktiv;

    private long startTimestamp = 0;
    private long prevDuration = 0;
    private double dDistance = 0.0;
    private double dCalories = 0.0;
    private double dSpeedInKMH = 0;
    private long lastTimeStamp = 0;
    /**
     * Stride length; dividing by 1000 gives 1.6 distance units per step.
     */
    final int schrittweiteInMM = 1600;

    private void decodeSportDaten() {
        long timeStamp=System.currentTimeMillis();

        // In state 0 only speed and steps are zeroed; time, distance and calories keep their last
        // values.
        if (aktiv == 0) {
            speed = 0;
            steps = 0;
        }
        if (aktiv == 2) {
            // While paused the shown time freezes at the accumulated prevDuration.
            int prevTotalSeconds = (int) (prevDuration / 1000);
            speed = 0;
            timeMinute = prevTotalSeconds / 60;
            timeSecond = prevTotalSeconds % 60;
        }
        if (aktiv == 1) {
            // Total running time is prevDuration plus the current segment: 60000 ms earlier plus
            // 30500 ms now gives 90 s, shown as 1 min 30 s.
            int prevTotalSeconds = (int) ((prevDuration + (System.currentTimeMillis() - startTimestamp)) / 1000);
            dSpeedInKMH = level;

            // No calories are added on the first sample after a reset (lastTimeStamp 0), because
            // there is no previous sample to measure an interval from.
            if (lastTimeStamp!=0){
                // calories accumulated from speed and time since the last update
                dCalories += (0.38 * dSpeedInKMH * ((double)(timeStamp-lastTimeStamp)/1000))/60;
                // The truncated running total is shown. At 10 km/h each 450 ms sample adds
                // 0.38*10*0.45/60 = 0.0285, so it takes 36 samples (about 16 s) to reach 1.
                calory = (int)dCalories;
            }
            // Distance uses the step count from before this sample's increment, so the first
            // running sample shows 0, and 100 steps give 160. Speed does not affect distance.
            dDistance = steps * (schrittweiteInMM / 1000F);
            distance = (int) dDistance;
            speed = (float) dSpeedInKMH;
            steps+=1;

            timeMinute = prevTotalSeconds / 60;
            timeSecond = prevTotalSeconds % 60;
        }
        // This is updated in every state, so after resuming from a pause the next calorie interval
        // is just one sample period long.
        lastTimeStamp = timeStamp;//Zwischenspeicher


        // The heart rate is 20% of the previous value plus 80% of a target of 80 + 4*level +
        // 2*incline + a random term. With level 10, incline 2 and random 3 the target is 127: from
        // 0 the first sample gives 101 and the next gives 20+101 = 121, so the value settles near
        // the target. It is computed in every state.
        hrc = (int) (hrc * 0.2) + (int) ((80 + (level * 4) + (incline * 2) + Utils.randInt(1, 5)) * 0.8f);

        SportData sportData = new SportData(
                System.currentTimeMillis(),
                timeMinute, timeSecond, distance,
                calory, 0, hrc, steps, speed,
                incline, level, 0, 0,
                aktiv,
                SportDataTyp.Sport,0,0);
        MyLog.info(sportData.toString());

        // The sample is still built and logged when there is no listener.
        if (callback == null)
            return;
        callback.onSportData(sportData);
    }


    private class UpdateSportInfo implements Runnable {

        final Connector_Laufband_Simulator outerClass;

        UpdateSportInfo(Connector_Laufband_Simulator outerClass) {
            this.outerClass = outerClass;
        }

        @Override
        public void run() {
            // This guard covers a run already dispatched when close removed the pending posts.
            if (removeUpdateSportInfo_Handler) {
                MyLog.warn("Wird aber nicht mehr ausgeführt");
                return;
            }
            command_GetData();
            // The loop reschedules itself, so it keeps running until clearConnectCallbacks sets
            // the flag.
            mUpdateSportInfo_Handler.postDelayed(mUpdateSportInfo_Runnable, updateSportInfoTime);
        }
    }

    private void startSportDataRefresh() {
        // Reset runs first so the first sample comes from zeroed counters in state 0.
        setResetSport();
        removeUpdateSportInfo_Handler = false;
        // Any pending post is removed before posting, so a repeated connect does not start a
        // second, parallel loop.
        mUpdateSportInfo_Handler.removeCallbacks(mUpdateSportInfo_Runnable);
        mUpdateSportInfo_Handler.postDelayed(mUpdateSportInfo_Runnable, updateSportInfoTime);
    }

    private void clearConnectCallbacks() {
        MyLog.info("");
        removeUpdateSportInfo_Handler = true;
        mUpdateSportInfo_Handler.removeCallbacks(mUpdateSportInfo_Runnable);
    }

    /**
     * The GATT hooks do nothing because no BluetoothGatt connection is ever opened here.
     */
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
    protected void btGattCallback_onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {

    }

    @Override
    protected void btGattCallback_onDescriptorRead(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {

    }

    @Override
    protected void btGattCallback_onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {

    }

    @Override
    protected void btGattCallback_onReadRemoteRssi(BluetoothGatt gatt, int rssi, int status) {

    }

    @Override
    protected void btGattCallback_onServicesDiscovered(BluetoothGatt gatt, int status) {

    }
}
