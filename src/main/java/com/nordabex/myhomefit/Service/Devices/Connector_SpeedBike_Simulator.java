/*
 * Simulates a bike for the connector interface: no Bluetooth link is used, and sport data is made
 * up on a timer. connect stores the name and address, reports a connection with fixed
 * DeviceSettings, and starts a Handler loop. Every 450 ms that loop calls decodeSportDaten, which
 * derives rpm, watt, speed, distance, calories, heart rate and elapsed time from random values and
 * the aktiv state, then sends a SportData to the callback. Start, pause and reset move aktiv
 * between 0, 1 and 2, and use startTimestamp and prevDuration so elapsed time survives pauses.
 * Close and destroy stop the loop before clearing connection fields, and the GATT handlers do
 * nothing.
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

public class Connector_SpeedBike_Simulator extends Connector_Base
{

    //-----------------------------------------------------------
    // Sport data
    //-----------------------------------------------------------
    private int timeMinute;
    /**
     * Together with timeMinute this holds elapsed active time. Both are recomputed each tick from
     * prevDuration and startTimestamp, not accumulated.
     */
    private int timeSecond;
    /**
     * Integer distance sent in SportData: the km total truncated to two decimals, times 10, so
     * 1.234 km becomes 1230.
     */
    private int distance;
    private int calory;      // 10----> 1KAL
    private int watt;
    private int hrc;
    private float speed;
    private int rpm;
    /**
     * Only command_Start and command_Stop change this value, and command_Quickstart resets it. It
     * is also passed unchanged into every SportData.
     */
    private int aktiv;       // 0 = Stop, 1 = Start, 2 = Pause

    //--------------------------------------------------------
    // Threads
    //--------------------------------------------------------
    //-----------------------------------------------------------
    //    Abfrage SprotInformationen in der Schleife
    private final long updateSportInfoTime = 450L;
    /**
     * Created without a Looper argument, so it posts to the constructing thread's looper, and
     * every tick runs on that thread.
     */
    private final Handler mUpdateSportInfo_Handler = new Handler();
    final private Runnable mUpdateSportInfo_Runnable = new UpdateSportInfo();
    /**
     * Set by clearConnectCallbacks so that a run() which still executes returns instead of
     * reposting itself. startSportDataRefresh clears it again.
     */
    private boolean removeUpdateSportInfo_Handler = false;


    //-----------------------------------------------------------
    // Connected Device
    //-----------------------------------------------------------
    private DeviceSettings deviceSettings = null;

    /**
     * Wall-clock start of the current active stretch, in milliseconds.
     */
    private long startTimestamp = 0;
    /**
     * Milliseconds of active time from earlier stretches, banked on pause so the clock resumes
     * where it stopped.
     */
    private long prevDuration = 0;

    /**
     * Unrounded running total in km; dCalories likewise holds kcal. The integer fields are derived
     * from these each tick.
     */
    private double dDistance = 0;
    private double dCalories = 0;
    private double dSpeedInKMH = 0;
    /**
     * Default wheel diameter in mm, used unless the helper reports an override.
     */
    int diameterInMM= 2000;

    /**
     * Time of the previous tick. A value of 0 means there was none, so the first active tick adds
     * no distance or calories.
     */
    private long lastTimeStamp = 0;


    public Connector_SpeedBike_Simulator(Context context,
                                         Connector_Base_Helper connector_base_helper,
                                         Connector_Interface callback)
    {
        super(context, connector_base_helper, callback);
    }


    @Override
    public void connect(BluetoothInfo bluetoothInfo)
    {
        // Only the name and address are kept; the connection is reported right away without
        // contacting any device.
        mBluetooth_Connected_DeviceAddress = bluetoothInfo.getDeviceAddress();
        mBluetooth_Connected_DeviceName = bluetoothInfo.getDeviceName();
        command_BT_Connected();
    }



    @Override
    void disconnect_BT_Device()
    {
        super.disconnect_BT_Device();
    }

    //------------------------------------------------
    // Connect - disconnect - command
    //------------------------------------------------
    private void command_BT_Connected()
    {
        MyLog.info("");

        // Builds settings from the stored name and address plus constant values for this simulated
        // device.
        deviceSettings = new DeviceSettings(
                mBluetooth_Connected_DeviceName,
                mBluetooth_Connected_DeviceAddress,
                0, 0, 0, 0,
                198,
                (byte) 1,
                (byte) 0,
                (byte) 1);
        MyLog.info("DeviceSettings: " + deviceSettings.toString());

        callback_onConnected(deviceSettings);

        // Starting the loop also resets all sport data, so each connect begins stopped and at
        // zero.
        startSportDataRefresh();
    }

    private void command_BT_Disconnected()
    {
        MyLog.info("");
        resetTimeOut();
        callback_onRSSI(0);
        callback_onDisconnected();
        command_BT_Close();
    }

    private void command_BT_Close()
    {
        MyLog.info("");

        // The loop is stopped first so that no later tick reports data after the fields below are
        // cleared.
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
    protected void callback_onConnected(DeviceSettings deviceSettings)
    {
        MyLog.info("");
        // The state change goes out before onConnected; each is skipped silently when no callback
        // is set.
        callback_onConnectionStateChange(StateDevice.CONNECTED);
        if (callback == null) return;
        callback.onConnected(deviceSettings);
    }

    @Override
    protected void callback_onDisconnected()
    {
        if (callback == null) return;
        callback.onDisconnected();
    }

    @Override
    protected void callback_onClose()
    {
        if (callback == null) return;
        callback.onClosed();
    }

    @Override
    protected void callback_onError(Connector_Error error)
    {
        MyLog.info("" + error.toString());
        // Every error except a missing permission tears down the simulated connection before the
        // error is forwarded.
        if (error != Connector_Error.Bluetooth_No_Permission) command_BT_Disconnected();
        if (callback == null) return;
        callback.onError(error);
    }

    @Override
    protected void callback_onMessage(String msg)
    {
        if (callback == null) return;
        callback.onMessage(msg);
    }

    @Override
    protected void callback_onConnectionStateChange(StateDevice state)
    {
        if (callback == null) return;
        callback.onConnectionStateChange(state);
    }

    //------------------------------------------------
    // Setting
    //------------------------------------------------
    @Override
    public void setSettings(final Connector_Base_Helper newCBH)
    {
        // The helper is read on every tick for the wheel diameter override, so a new one takes
        // effect immediately.
        this.connector_base_helper = newCBH;
    }


    @Override
    protected void callback_onRSSI(int rssi)
    {
        if (callback == null) return;
        callback.onRSSI(rssi);
    }

    //------------------------------------------------
    // Cockpit
    //------------------------------------------------
    @Override
    public void setStartSport()
    {
        MyLog.info("");
        command_Start();
    }

    @Override
    public void setPauseSport()
    {
        MyLog.info("");
        // Maps to command_Stop, which pauses a running session and otherwise stops it completely.
        command_Stop();
    }

    @Override
    public void setResetSport()
    {
        MyLog.info("");
        // Clears all data and leaves the simulator stopped.
        command_Quickstart();
    }

    @Override
    public void setWeiterStartSport(int wert)
    {
    }


    //------------------------------------------------
    // Run
    //------------------------------------------------

    @Override
    public void setUseWatt(boolean newWert)
    {
        MyLog.info("");
    }

    @Override
    public void setWatt(float newWert)
    {
        MyLog.info("");
    }

    @Override
    public void setLevel(float newWert)
    {
        MyLog.info("level:" + newWert);
        command_Level((int) newWert);
    }

    @Override
    public void setIncline(float newWert)
    {
        MyLog.info("incline:" + newWert);
        command_IncLine((int) newWert);
    }

    @Override
    public void setLevelIncline(float level, float incline)
    {
        MyLog.info("New level:" + level + "New incline:" + incline);
        command_LevelIncLine((int) level, (int) incline);
    }


    //------------------------------------------------
    // Destroy
    //------------------------------------------------
    @Override
    public void destroy()
    {
        MyLog.info("");
        // Stops the loop and notifies the callback before the base class is torn down.
        command_BT_Close();
        super.onDestroy();
    }


    //-----------------------------------------------------
    // Command - not used
    //-----------------------------------------------------
    private void command_IncLine(int newValue) { }

    private void command_Level(int newValue) { }

    private void command_LevelIncLine(int level, int incline) { }


    //-----------------------------------------------------
    // Command
    //   Command_Start  - Reset der Daten + Laufen
    //-----------------------------------------------------
    private void command_GetData()
    {
        decodeSportDaten();
    }

    private void command_Quickstart()
    {
        // Clears every displayed value and running total. lastTimeStamp = 0 makes the next active
        // tick skip accumulation.
        timeMinute = 0;
        timeSecond = 0;
        distance = 0;
        calory = 0;
        watt = 0;
        hrc = 0;
        speed = 0;
        rpm = 0;

        prevDuration = 0;

        dDistance = 0;
        dCalories = 0;
        dSpeedInKMH = 0;

        lastTimeStamp = 0;

        aktiv = 0;
        // With aktiv and startTimestamp at 0, nothing advances until command_Start.
        startTimestamp = 0;
    }

    // wenn NOT_ACTIV, dann zurücksetzen der Info´s
    private void command_Start()
    {
        // Coming from stop, the session starts over from zero; coming from pause, the totals and
        // prevDuration are kept.
        if (aktiv == 0)
        {
            timeMinute = 0;
            timeSecond = 0;
            distance = 0;
            calory = 0;
            watt = 0;
            hrc = 0;
            speed = 0;
            rpm = 0;

            prevDuration = 0;

            dDistance = 0;
            dCalories = 0;
            dSpeedInKMH = 0;

            lastTimeStamp = 0;
        }

        // A new stretch begins only if not already running, so a repeated start does not lose the
        // current stretch.
        if (aktiv != 1) startTimestamp = System.currentTimeMillis();
        aktiv = 1;  // ACTIV
    }

    // PAUSE
    private void command_Stop()
    {

        // Running goes to pause and banks the stretch: started at 10000 and paused at 25000 adds
        // 15000 ms. Pause or stop goes to stop, and the next start then clears the data.
        if (aktiv == 1)
        {
            aktiv = 2;  // PAUSE
            prevDuration += System.currentTimeMillis() - startTimestamp;
        } else
            aktiv = 0;
    }

    private void decodeSportDaten()
    {

        // One timestamp serves both the tick interval and the new lastTimeStamp.
        long timeStamp = System.currentTimeMillis();

        // erst mal die Daten Generieren
        //.... werden beim Stop im if immer gelöscht
        if (aktiv == 0)
        {
            // When stopped, live values go to zero, but time, distance and calories keep their
            // last values until the next start clears them.
            watt = 0;
            speed = 0;
            rpm = 0;
        }
        // Pause
        if (aktiv == 2)
        {

            // When paused, time comes from prevDuration alone, so the shown clock stays frozen.
            int seconds = (int) (prevDuration / 1000);
            speed = 0;
            rpm = 0;
            watt = 0;
            timeMinute = seconds / 60;
            timeSecond = seconds % 60;
        }

        // nur wenn Aktiv alles ausrennen
        if (aktiv == 1)
        {
            // The int cast applies to the summed milliseconds before dividing by 1000: 15000
            // banked plus 4500 running gives 19500, which is 0 min 19 s.
            int seconds = (int) (prevDuration + (System.currentTimeMillis() - startTimestamp)) / 1000;

            // Smooths rpm as 20% of the previous value plus 80% of a random draw plus 10, each
            // part truncated. From rpm 0, a draw of 50 gives (int)(0.8*60) = 48.
            rpm = (int) (0.2 * rpm) + (int) (0.8f * (Utils.randInt(40, 80) + 10));
            watt = rpm * 2;


            int diameter = diameterInMM;
            // The override replaces the default every tick, so a changed setting applies without
            // reconnecting.
            if (connector_base_helper.isBikeDiameterOverride()) diameter = connector_base_helper.getBikeDiameterOverrideInMM();

            // Circumference in mm with pi taken as 3.14; 2000 mm gives 6280 mm.
            double circom = diameter * 3.14D;

            // x Umdrehungen pro Minute
            double km = rpm * circom * 60 / 1000000;  // km/h
            // km is speed in km/h: rpm times mm per turn, times 60 minutes, divided by 1,000,000
            // mm per km. 60 rpm at 6280 mm gives 22.608 km/h.
            dSpeedInKMH = km;


            // Wheel travel per second; 60 rpm at 6280 mm gives 6280 mm/s.
            double m = rpm * circom / 60;    // mm / Sekunde
            if (lastTimeStamp != 0)
            {
                // Seconds since the previous tick, about 0.45 with the 450 ms period.
                double ts = (timeStamp-lastTimeStamp)/1000D;
                // Adds 0.38 times km/h per minute ridden; 22.608 km/h over 0.45 s adds about
                // 0.064.
                dCalories += 0.38*km*ts/60;
                // mm/s times seconds, divided by 1,000,000, gives km; 6280 mm/s over 0.45 s adds
                // 0.002826 km.
                dDistance += m*ts/1000000;
                distance = ((int) (dDistance*100)) * 10;
                // Only whole calories count, then times 10, so 12.7 becomes 120.
                calory = ((int) (dCalories)) * 10;
            }

            speed = (float) km;

            timeMinute = seconds / 60;
            timeSecond = seconds % 60;
        }
        // Updated in every state, so after a pause the first active tick measures only the gap
        // since the last tick, not the whole pause.
        lastTimeStamp = timeStamp;
        // Heart rate follows watt and is smoothed like rpm. With watt 120, previous hrc 0 and a
        // random 3, it gives (int)(0.8*95) = 76.
        hrc = (int) (0.2 * hrc) + (int) (0.8f * ((80 + (watt / 10) + Utils.randInt(1, 5))));

        // The zero arguments are values this simulator does not generate.
        SportData sd = new SportData(
                System.currentTimeMillis(),
                timeMinute,
                timeSecond,
                distance,
                calory,
                0,
                hrc,            // hrc
                0,
                speed,          // speed bike
                0.f,
                0.f,
                rpm,            // rpm
                0,
                aktiv,         // aktiv  -  // 0 = Stop, 1 = Start, 2 = Pause
                SportDataTyp.Sport,
                0,
                0);

        MyLog.info(sd.toString());

        // State still advances on each tick even when no callback is set.
        if (callback == null) return;
        callback.onSportData(sd);
    }

    //--------------------------------------------------
    // Refresh
    //--------------------------------------------------
    /// Timer Periode
    private void startSportDataRefresh()
    {
        // Goes through the public reset so the loop always starts from the stopped zero state.
        setResetSport();
        removeUpdateSportInfo_Handler = false;
        // Removing before posting keeps a single pending runnable if connect runs twice.
        mUpdateSportInfo_Handler.removeCallbacks(mUpdateSportInfo_Runnable);
        mUpdateSportInfo_Handler.postDelayed(mUpdateSportInfo_Runnable, updateSportInfoTime);
    }

    private void clearConnectCallbacks()
    {
        MyLog.info("");
        removeUpdateSportInfo_Handler = true;
        mUpdateSportInfo_Handler.removeCallbacks(mUpdateSportInfo_Runnable);
    }

    private class UpdateSportInfo implements Runnable
    {
        @Override
        public void run()
        {
            if (removeUpdateSportInfo_Handler)
            {
                MyLog.warn("Wird aber nicht mehr ausgeführt");
                return;
            }
            // Reposting after the work keeps a 450 ms gap between ticks rather than a fixed rate.
            command_GetData();
            mUpdateSportInfo_Handler.postDelayed(mUpdateSportInfo_Runnable, updateSportInfoTime);
        }
    }


    //########################################################################
    //--------------------------------------------------------------------
    // For Override Interface
    //--------------------------------------------------------------------

    @Override
    public boolean init_BT_Adapter()
    {
        // The simulation needs no adapter, so initialization always reports success.
        return true;
    }

    //--------------------------------------------------------------------

    /*******************************************************************
     * btGattCallback
     ********************************************************************/
    @Override
    protected void btGattCallback_onServicesDiscovered(BluetoothGatt gatt,
                                                       int status)
    {
    }

    /**
     * Like the other GATT handlers here, this ignores the event; data comes from the timer loop
     * instead.
     */
    @Override
    protected void btGattCallback_onCharacteristicRead(BluetoothGatt gatt,
                                                       BluetoothGattCharacteristic
                                                               characteristic, int status)
    {
    }

    @Override
    protected void btGattCallback_onConnectionStateChange(BluetoothGatt gatt, int status,
                                                          int newState)
    {
    }

    @Override
    protected void btGattCallback_onCharacteristicChanged(BluetoothGatt gatt,
                                                          BluetoothGattCharacteristic
                                                                  characteristic)
    {

    }

    @Override
    protected void btGattCallback_onCharacteristicWrite(BluetoothGatt gatt,
                                                        BluetoothGattCharacteristic
                                                                characteristic, int status)
    {
    }

    @Override
    protected void btGattCallback_onDescriptorWrite(BluetoothGatt gatt,
                                                    BluetoothGattDescriptor descriptor, int status)
    {

    }

    @Override
    protected void btGattCallback_onReadRemoteRssi(BluetoothGatt gatt, int rssi,
                                                   int status)
    {
    }

    @Override
    protected void btGattCallback_onDescriptorRead(BluetoothGatt gatt,
                                                   BluetoothGattDescriptor descriptor, int status)
    {
    }

}
