/*
 * Simulates a rowing machine without any Bluetooth traffic, producing a stream of synthetic
 * workout data. connect() builds DeviceSettings, reports the device as connected and starts a
 * Handler loop; every 450 ms the loop calls decodeSportDaten, which derives rpm, stroke rate,
 * distance, calories, watts and heart rate from random values and the current level, then passes a
 * SportData to the callback. The aktiv field is shared by the start, pause and reset commands and
 * by the generator: 0 means idle, 1 running and 2 paused. Closing, an error or destroy stops the
 * loop through clearConnectCallbacks.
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
import com.nordabex.myhomefit.MyHomeFIT;
import com.nordabex.myhomefit.Service.Helper.Connector_Error;
import com.nordabex.myhomefit.Service.Helper.Connector_Interface;
import com.nordabex.myhomefit.Utility.MyLog;
import com.nordabex.myhomefit.Utility.Utils;

public class Connector_Rowing_Simulator extends Connector_Base {

    /**
     * Roller diameter used for the circumference, unless the helper reports a bike diameter
     * override.
     */
    int diameterInMM = 2000; //mm

    /**
     * Elapsed milliseconds are prevDuration plus the time from startTimestamp to now while
     * running; prevDuration banks each finished running segment when pausing.
     */
    private long startTimestamp = 0;
    private long prevDuration = 0;

    private double dDistance = 0;
    private double dCalories = 0;
    private double dSpeedInKMH = 0;
    private long lastTimeStamp = 0;
    private int lastDistance = 0;

    private int timeMinute;
    private int timeSecond;
    private int distance;
    private int calory;
    private int watt;
    private int hrc;
    private int speed;
    private double time500m;
    private int spm;
    private int rpm;
    private int stroke;
    private int level;
    private int aktiv;

    /**
     * Period in milliseconds between two generated samples, used both for the first post and for
     * each self-repost.
     */
    private final long updateSportInfoTime = 450L;
    private final Handler mUpdateSportInfo_Handler = new Handler();
    private final Runnable mUpdateSportInfo_Runnable = new UpdateSportInfo();
    private boolean removeUpdateSportInfo_Handler = false;


    private DeviceSettings deviceSettings = null;


//**   Callback Methoden  BEGIN

    @Override
    protected void callback_onConnected(DeviceSettings deviceSettings) {

        MyLog.info("");

        callback_onConnectionStateChange(StateDevice.CONNECTED);
        if(callback == null) return;
        callback.onConnected(deviceSettings);
    }

    @Override
    protected void callback_onDisconnected() {
        if(callback == null) return;
        callback.onDisconnected();
    }

    @Override
    protected void callback_onClose() {
        if(callback == null) return;
        callback.onClosed();
    }

    @Override
    protected void callback_onError(Connector_Error errorCode) {

        MyLog.info("" + errorCode.toString());

        // A missing permission only reports the error; every other error also tears the session
        // down through the disconnect path.
        if(errorCode != Connector_Error.Bluetooth_No_Permission) {
            command_BT_Disconnected();
        }

        if(callback == null) return;
        callback.onError(errorCode);
    }

    @Override
    protected void callback_onMessage(final String text) {
        if(callback == null) return;
        callback.onMessage(text);
    }

    @Override
    protected void callback_onConnectionStateChange(StateDevice stateDevice) {
        if(callback == null) return;
        callback.onConnectionStateChange(stateDevice);
    }

    @Override
    protected void callback_onRSSI(int rssi) {
        if(callback == null) return;
        callback.onRSSI(rssi);
    }

//**   Callback Methoden  ENDE




    @Override
    public boolean init_BT_Adapter() {

        // No adapter is needed, so initialisation always succeeds.
        return true;
    }

    public Connector_Rowing_Simulator(Context context, Connector_Base_Helper connector_base_helper, Connector_Interface connector_interface) {
        super(context, connector_base_helper, connector_interface);

    }

    @Override
    public void setSettings(Connector_Base_Helper connector_base_helper) {
        this.connector_base_helper = connector_base_helper;
    }


    /**
     * this method is triggered if the user tries to connect to a device
     */
    @Override
    public void connect(BluetoothInfo bluetoothInfo) {

        // There is no real device, so storing the name and address and reporting the connection at
        // once is the whole connect.
        mBluetooth_Connected_DeviceAddress = bluetoothInfo.getDeviceAddress();
        mBluetooth_Connected_DeviceName = bluetoothInfo.getDeviceName();

        command_BT_Connected();
    }

    @Override
    void disconnect_BT_Device() {
        super.disconnect_BT_Device();
    }

    @Override
    public void setStartSport() {
        MyLog.info("");

        command_Start();
    }

    @Override
    public void setPauseSport() {
        MyLog.info("");

        command_Stop();
    }

    @Override
    public void setResetSport() {
        MyLog.info("");

        command_Quickstart();
    }

    @Override
    public void setWeiterStartSport(int value) {

    }

    @Override
    public void setUseWatt(boolean useWatt) {
        MyLog.info("");
    }

    @Override
    public void setWatt(float watt) {

        MyLog.info("");
    }

    @Override
    public void setLevel(float level) {

        MyLog.info("level:" + level);

        // The cast truncates, so 12.9 becomes level 12; the level lowers the generated rpm.
        command_Level((int) level);
    }

    @Override
    public void setIncline(float incline) {

        MyLog.info("incline:" + incline);

        command_IncLine((int) incline);
    }

    @Override
    public void setLevelIncline(float level, float incline) {

        MyLog.info("New level:" + level + "New incline:" + incline);

        command_LevelIncLine((int) level, (int) incline);


    }

    @Override
    public void destroy() {
        MyLog.info("");

        // Closing first stops the refresh loop and notifies listeners before the base class tears
        // down.
        command_BT_Close();

        super.onDestroy();

    }





//Ab hier Sport Commands



    private void command_GetData() {
        decodeSportDaten();
    }



    /**
     * Full reset: all counters, level back to 1 and aktiv 0, so the next start begins a fresh
     * session.
     */
    private void command_Quickstart() {

        timeMinute = 0;
        timeSecond = 0;
        distance = 0;
        calory = 0;
        watt = 0;
        hrc = 0;
        speed = 0;
        rpm = 0;
        spm = 0;
        stroke = 0;

        prevDuration = 0;
        dDistance = 0;
        dCalories=0;
        dSpeedInKMH = 0;
        lastTimeStamp = 0;

        level = 1;

        aktiv = 0;
        startTimestamp = 0;

    }

    private void command_BT_Disconnected() {

        MyLog.info("");

        // After resetting the timeout, the RSSI and disconnect notices are sent before the close,
        // which sends its own RSSI and state notices.
        resetTimeOut();
        callback_onRSSI(0);
        callback_onDisconnected();
        command_BT_Close();

    }

    private void command_BT_Close() {

        MyLog.info("");

        // Stops the generator so no more SportData arrives after the state becomes NONE.
        clearConnectCallbacks();

        mBluetooth_Connected_DeviceAddress = null;
        mBluetooth_Connected_DeviceName = null;

        mBluetoothInfo = null;

        deviceSettings = null;

        callback_onRSSI(0);

        callback_onConnectionStateChange(StateDevice.NONE);
        callback_onClose();




    }

    private void command_Start() {

        // Only a start from idle clears the counters; a start from pause keeps distance, calories
        // and banked time.
        if(aktiv == 0) {

            timeMinute = 0;
            timeSecond = 0;
            distance = 0;
            calory = 0;
            watt = 0;
            hrc = 0;
            speed = 0;
            level = 1;
            rpm = 0;
            spm = 0;
            stroke = 0;

            prevDuration = 0;
            dDistance = 0;
            dCalories=0;
            dSpeedInKMH = 0;
            lastTimeStamp = 0;

        }

        // Starting while already running keeps the old startTimestamp, so repeated starts do not
        // lose time.
        if(aktiv != 1) startTimestamp = System.currentTimeMillis();
        aktiv = 1;

    }

    private void command_Stop() {
        // Pausing a running session banks its elapsed time; pausing while paused or idle drops to
        // idle, so a second pause ends the session.
        if(aktiv == 1) {
            aktiv = 2;
            prevDuration += System.currentTimeMillis() - startTimestamp;
        } else {
            aktiv = 0;
        }
    }

    private void command_Level(int level) {
       this.level = level;
    }

    private void command_IncLine(int incline) {

    }

    private void command_LevelIncLine(int level, int incline) {
        this.level = level;
    }






    private void decodeSportDaten() {


        // Taken once per sample so the tick length and the stored lastTimeStamp agree.
        long thisTimeStamp = System.currentTimeMillis();

        // Idle only zeroes the live rates; the time, distance and calories of the last session
        // stay visible.
        if(aktiv == 0) {
            watt = 0;
            speed = 0;
            rpm = 0;
            stroke = 0;
            time500m = 0;
            spm = 0;
        }

        if(aktiv == 2) {
            speed = 0;
            rpm = 0;
            spm = 0;
            watt = 0;
            time500m = 0;

            // Paused time is frozen at the banked duration, e.g. 125000 ms gives 2 minutes 5
            // seconds.
            int duration = (int) (prevDuration / 1000);

            timeMinute = duration / 60;
            timeSecond = duration % 60;

        }

        if(aktiv == 1) {

            // The millisecond sum is cast to int first, then divided into whole seconds.
            int duration = (int) (prevDuration + System.currentTimeMillis() - startTimestamp) / 1000;

            // Smoothed rpm: 20 percent of the previous value plus 80 percent of a target of 100
            // minus level plus 1 to 5, so level 20 aims at about 81 to 85 rpm and higher levels
            // slow the roller.
            rpm = (int) (rpm * 0.2) + (int) ((Math.max(0, 100 - level) + Utils.randInt(1, 5)) * 0.8f);

            // Stroke rate uses the same smoothing toward a target of 19 to 26 strokes per minute.
            spm = (int) (spm * 0.2) + (int) ((18 + Utils.randInt(1, 8)) * 0.8f);

            double diameter = diameterInMM;

            if(connector_base_helper.isBikeDiameterOverride()) {
                diameter = connector_base_helper.getBikeDiameterOverrideInMM();
            }

            double umfang = 3.14 * diameter;

            // rpm times circumference in mm gives mm per minute; times 60 and divided by 10^6
            // gives km/h. With rpm 80 and a 2000 mm diameter: 80 * 6280 * 60 / 10^6 = 30.144 km/h,
            // reported below as speed 301.
            dSpeedInKMH = (rpm * umfang * 60) / (1000*1000);

            double meterProMin = (rpm * umfang) / 60;

            // The first sample after a reset only records the timestamp, so no tick is measured
            // from zero.
            if(lastTimeStamp != 0) {

                double tick = (((double) thisTimeStamp - (double) lastTimeStamp )/ (double) 1000);

                // Calories grow with speed and time, e.g. 30 km/h over a 0.45 s tick adds 30 *
                // 0.38 * 0.45 / 60 = 0.0855.
                dCalories += dSpeedInKMH * 0.38 * tick/ 60f;
                // The per-minute rate divided by 60, times the tick seconds and divided by 10^6,
                // is the increment dDistance accumulates; the line below scales it by 1000 into
                // the distance field.
                dDistance += meterProMin * tick/(1000*1000);

                // Truncation to whole hundredths makes distance move in steps of 10, e.g.
                // dDistance 0.0237 gives 2 and then 20.
                distance = ((int) (dDistance*100)) * 10;

                calory = (int) dCalories;

                MyLog.info("distance: " + distance + " lastDistance: " + lastDistance);

                double diffDistance = distance - lastDistance;
                if(diffDistance > 100) MyLog.error("diffDistance > 100");

                // Pace and power change only when distance crosses a step; otherwise the previous
                // time500m and watt are reported again.
                if(diffDistance > 0) {
                    meterProMin = spm * diffDistance;
                    // With spm 22 and a step of 10, meterProMin is 220, giving 500 / (220 / 60) =
                    // 136.4 s per 500 m.
                    time500m = (500f / (meterProMin / 60f));
                    // Power from pace cubed: 136.4 / 500 = 0.2727, cubed 0.0203, so 2.8 / 0.0203
                    // gives 138 W.
                    watt = (int) (2.8f / (float) Math.pow((time500m / 500f), 3));
                    MyLog.info("Neue Werte: diffDistance: " + diffDistance + " spm: " + spm + " meterProMin: " + meterProMin + " time500m: " + time500m);
                }
                MyLog.info("speed: " + speed + " time500m: " + time500m + " watt: " + watt + " tick: " + tick);
            }

            speed = (int)(dSpeedInKMH * 10);
            stroke ++;

            timeMinute = duration / 60;
            timeSecond = duration % 60;

        }

        // Stored in every state so the tick after a resume measures from the last sample, not from
        // the pause.
        lastTimeStamp = thisTimeStamp;
        lastDistance = distance;

        // Heart rate is smoothed toward 80 plus a tenth of the watts plus 1 to 5, e.g. 138 W aims
        // at 94 to 98; it is generated even when idle.
        hrc = (int) (hrc * 0.2) + (int) ((80 + (watt / 10) + Utils.randInt(1, 5)) * 0.8f);

        SportData data = new SportData(
                System.currentTimeMillis(),
                timeMinute,
                timeSecond,
                distance,
                calory,
                watt,
                hrc,
                stroke,
                (float)time500m,
                (float) 0,
                level,
                0,
                spm,
                aktiv,
                SportDataTyp.Sport,
                0,
                0);

        if(MyHomeFIT.DEBUG_HOMETRAINER_DATA) MyLog.info(data.toString());

        if(callback == null) return;
        callback.onSportData(data);
    }

    private class UpdateSportInfo implements Runnable {
        public void run() {
            // clearConnectCallbacks sets this flag, so a run already executing when the session
            // closes does not repost itself.
            if(removeUpdateSportInfo_Handler) {
                MyLog.warn("Wird aber nicht mehr ausgeführt");
                return;
            }

            command_GetData();

            // The runnable reschedules itself, which keeps the loop going until the flag or
            // removeCallbacks stops it.
            mUpdateSportInfo_Handler.postDelayed(mUpdateSportInfo_Runnable, updateSportInfoTime);
        }
    }

    private void startSportDataRefresh() {

        // Each new connection starts from a reset session.
        setResetSport();

        removeUpdateSportInfo_Handler = false;
        // Removing any pending post first keeps a single loop if this is called while one is
        // already scheduled.
        mUpdateSportInfo_Handler.removeCallbacks(mUpdateSportInfo_Runnable);

        mUpdateSportInfo_Handler.postDelayed(mUpdateSportInfo_Runnable, updateSportInfoTime);
    }



    private void clearConnectCallbacks() {

        MyLog.info("");

        removeUpdateSportInfo_Handler = true;
        mUpdateSportInfo_Handler.removeCallbacks(mUpdateSportInfo_Runnable);
    }

    private void command_BT_Connected() {

        MyLog.info("");

        float min_level = 8;
        float max_level = 150;

        // The defaults 8 and 150 are replaced only when both a user and a hometrainer are present.
        if(connector_base_helper != null) {
            if(connector_base_helper.getUser() != null && connector_base_helper.getHometrainer() != null) {
                min_level = connector_base_helper.getHometrainer().getMinLevel();
                max_level = connector_base_helper.getHometrainer().getMaxLevel();
            }
        }

        deviceSettings = new DeviceSettings(mBluetooth_Connected_DeviceName, mBluetooth_Connected_DeviceAddress, min_level, max_level, 0, 0, 0, (byte) 1,(byte) 1,(byte) 1);

        MyLog.info("DeviceSettings: " + deviceSettings.toString());

        // Listeners get the settings before the data loop starts, so the first SportData arrives
        // after onConnected.
        callback_onConnected(deviceSettings);

        startSportDataRefresh();


    }








    @Override
    protected void btGattCallback_onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {

    }

    @Override
    protected void btGattCallback_onServicesDiscovered(BluetoothGatt gatt, int status) {

    }

    @Override
    protected void btGattCallback_onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {

    }

    @Override
    protected void btGattCallback_onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {

    }

    @Override
    protected void btGattCallback_onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {

    }

    @Override
    protected void btGattCallback_onReadRemoteRssi(BluetoothGatt gatt, int rssi, int status) {

    }

    @Override
    protected void btGattCallback_onDescriptorRead(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {

    }

    @Override
    protected void btGattCallback_onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {

    }
}
