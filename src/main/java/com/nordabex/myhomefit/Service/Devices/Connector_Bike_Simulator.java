/*
 * Simulates an exercise bike without any Bluetooth hardware, for testing the bike mode. connect()
 * reports a connection at once, with DeviceSettings built from defaults or from the helper's
 * hometrainer limits. It then starts a Handler loop that every 450 ms makes up rpm, watts, speed,
 * distance, calories, heart rate and elapsed time and sends them to the callback as SportData.
 * Start, pause, reset and resume commands only change shared state fields (aktiv, prevDuration,
 * startTimestamp, the counters and accumulators), which the loop reads on its next tick. Closing
 * stops the loop and clears the connection fields.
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

//Fahrrad der den Fahrradmodus simuliert
public class Connector_Bike_Simulator extends Connector_Base
{
    /**
     * Created without a Looper argument, so it binds to the Looper of the thread that constructs
     * this connector, and every tick runs on that thread.
     */
    private Handler mUpdateSportInfo_Handler = new Handler();
    private Runnable mUpdateSportInfo_Runnable = new UpdateSportInfo(this);
    /**
     * Set by clearConnectCallbacks so that a tick already dispatched returns without rescheduling
     * itself; startSportDataRefresh clears it again.
     */
    private boolean removeUpdateSportInfo_Handler = false;
    private DeviceSettings deviceSettings = null;
    private boolean useWattTarget = false;
    /**
     * Default wheel diameter in millimetres, used unless the helper reports an override.
     */
    private  int diameterInMM = 2000;
    /**
     * Tick period in milliseconds between simulated data packets.
     */
    private final long updateSportInfoTime = 450;

    //Getrennte Variable für die getrennten SportSession*****************************************
    private long startTimestamp = 0;
    /**
     * Milliseconds of running time from earlier run stretches, added up at each pause; the current
     * stretch is measured from startTimestamp.
     */
    private long prevDuration = 0;
    private double dDistance = 0.0;
    private double dCalories = 0.0;
    private double dSpeedInKMH = 0.0;
    /**
     * Time of the previous tick; 0 means there is no previous sample, so the first running tick
     * adds no distance or calories.
     */
    private long lastTimeStamp = 0;

    private int timeMinute;
    private int timeSecond;
    private int distance;
    private int calory;
    private int watt;
    private int hrc;
    private float speed;
    private float incline;
    private float level;
    private float wattTarget;
    private int rpm;
    /**
     * Session state: 0 inactive, 1 running, 2 paused; decodeSportDaten switches on it.
     */
    private int aktiv;

    /**
     * A resume is in progress while these two differ; weiterStartCounterNeu is set by
     * setWeiterStartSport and copied into weiterStartCounterAktiv once the tick loop sees zero
     * elapsed time.
     */
    private int weiterStartCounterAktiv = 0;
    private int weiterStartCounterNeu = 0;

    public Connector_Bike_Simulator(Context pm_Context, Connector_Base_Helper pm_Connector_base_helper, Connector_Interface pm_Callback)
    {
        super(pm_Context, pm_Connector_base_helper, pm_Callback);
    }

    //Ist devices erlaubt und vorhanden?
    public boolean init_BT_Adapter()
    {
        // There is no adapter to check, so the simulator always reports it as available.
        return true;
    }

    //GATT-Callbacks werden im Simulator nicht benötigt
    //-------------------------------------------------------------------------------------------------------------------------------
    protected void btGattCallback_onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {}
    protected void btGattCallback_onServicesDiscovered(BluetoothGatt gatt, int status) {}
    protected void btGattCallback_onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {}
    protected void btGattCallback_onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {}
    protected void btGattCallback_onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {}
    protected void btGattCallback_onDescriptorRead(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {}
    protected void btGattCallback_onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {}
    protected void btGattCallback_onReadRemoteRssi(BluetoothGatt gatt, int rssi, int status) {}

    //Suche hat ein Ziel gefunden
    //-------------------------------------------------------------------------------------------------------------------------------
    public void connect(BluetoothInfo p_bluetoothInfo)
    {
        // p_bluetoothInfo must not be null; only its name and address are kept, and the connection
        // is reported without any Bluetooth traffic.
        mBluetooth_Connected_DeviceAddress = p_bluetoothInfo.getDeviceAddress();
        mBluetooth_Connected_DeviceName = p_bluetoothInfo.getDeviceName();
        //Verbindet sich sofort
        command_BT_Connected();
    }

    //Verbunden mit BT Gerät
    //-------------------------------------------------------------------------------------------------------------------------------
    private void command_BT_Connected()
    {
        MyLog.info("");
        //Standardwerte
        float pm_Min_Level = 8;
        float pm_Max_Level = 150;
        float pm_Step_Level = 1;
        float pm_Min_Watt = 0;
        float pm_Max_Watt = 400;
        float pm_Step_Watt = 5;

        //Werte vom Helper erhalten
        if (connector_base_helper!=null)
        {
            // The defaults above are used unless the helper has both a user and a hometrainer.
            if (connector_base_helper.getUser()!=null && connector_base_helper.getHometrainer()!=null)
            {
                pm_Min_Level = connector_base_helper.getHometrainer().getMinLevel();
                pm_Max_Level = connector_base_helper.getHometrainer().getMaxLevel();
                pm_Step_Level = connector_base_helper.getHometrainer().getStepLevel();
                pm_Min_Watt = connector_base_helper.getHometrainer().getMinWatt();
                pm_Max_Watt = connector_base_helper.getHometrainer().getMaxWatt();
                pm_Step_Watt = connector_base_helper.getHometrainer().getStepWatt();
            }
        }

        // The simulated device's limits come from the values chosen above.
        deviceSettings = new DeviceSettings(
                mBluetooth_Connected_DeviceName,
                mBluetooth_Connected_DeviceAddress,
                pm_Min_Level,
                pm_Max_Level,
                0,
                0,
                pm_Min_Watt,
                pm_Max_Watt,
                pm_Step_Watt,
                true,
                2000,
                (byte)1,
                (byte)1,
                (byte)1
                );
        // The step sizes are set after construction, since the constructor takes only the watt
        // step.
        deviceSettings.setStepLevel(pm_Step_Level);
        deviceSettings.setStepWatt(pm_Step_Watt);

        MyLog.info("DeviceSettings: "+ deviceSettings.toString());

        //Callback onConnected aufrufen
        callback_onConnected(deviceSettings);

        //Ruft getsportdata auf
        startSportDataRefresh();
    }

    //Shutdown BT
    //-------------------------------------------------------------------------------------------------------------------------------
    private void command_BT_Disconnected()
    {
        // Order of shutdown: reset timeout, report RSSI 0, report onDisconnected, then close,
        // which also reports onClose.
        MyLog.info("");
        resetTimeOut();

        //Reset Pingwert
        callback_onRSSI(0);

        //Callback onDisonnected aufrufen
        callback_onDisconnected();

        //Closed BT
        command_BT_Close();
    }

    //Shutdown BT
    //-------------------------------------------------------------------------------------------------------------------------------
    private void command_BT_Close()
    {
        MyLog.info("");
        //Hanler stoppen
        clearConnectCallbacks();

        // Clears the connection fields so that a later connect starts from nothing.
        mBluetooth_Connected_DeviceAddress = null;
        mBluetooth_Connected_DeviceName = null;
        mBluetoothInfo = null;
        deviceSettings = null;

        //Reset Pingwert
        callback_onRSSI(0);

        // Reported before onClose, so listeners see the NONE state first.
        callback_onConnectionStateChange(StateDevice.NONE);

        //Callback onClose aufrufen
        callback_onClose();
    }

    //Trennt von einem BT Gerät
    //-------------------------------------------------------------------------------------------------------------------------------
    @Override
    void disconnect_BT_Device()
    {
        super.disconnect_BT_Device();
    }

    //Gibt Callback weiter
    //-------------------------------------------------------------------------------------------------------------------------------
    @Override
    protected void callback_onConnected(DeviceSettings pm_Settings)
    {
        MyLog.info("");
        // CONNECTED is reported before onConnected delivers the settings.
        callback_onConnectionStateChange(StateDevice.CONNECTED);
        if(callback == null)
            return;
        callback.onConnected(pm_Settings);
    }

    @Override
    protected void callback_onDisconnected()
    {
        if(callback == null)
            return;
        callback.onDisconnected();
    }

    @Override
    protected void callback_onClose()
    {
        if(callback == null)
            return;
        callback.onClosed();
    }

    @Override
    protected void callback_onError(Connector_Error connector_error)
    {
        // Every error except a missing permission first runs the full disconnect and close
        // sequence, so onDisconnected and onClosed reach the callback before onError.
        MyLog.info(""+connector_error.toString());
        //Shutdown beim Fehler
        if (connector_error!=Connector_Error.Bluetooth_No_Permission)//Don't call onDisconnected
            command_BT_Disconnected();
        if(callback == null)
            return;
        callback.onError(connector_error);
    }

    @Override
    protected void callback_onMessage(String msg)
    {
        if(callback == null)
            return;
        callback.onMessage(msg);
    }

    @Override
    protected void callback_onConnectionStateChange(StateDevice pm_State)
    {
        if(callback == null)
            return;
        callback.onConnectionStateChange(pm_State);
    }

    @Override
    public void setSettings(Connector_Base_Helper pm_Connector_base_helper)
    {
        // The new helper is read on the next tick for the wheel-diameter override, and on the next
        // connect for the level and watt limits.
        connector_base_helper = pm_Connector_base_helper;
    }

    @Override
    protected void callback_onRSSI(int rssi)
    {
        if(callback == null)
            return;
        callback.onRSSI(rssi);
    }



    //Kommandos
    //-------------------------------------------------------------------------------------------------------------------------------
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
        // From running this pauses; from paused or inactive it sets the state to inactive (see
        // command_Stop).
        command_Stop();
    }

    @Override
    public void setWeiterStartSport(int pm_Counter)
    {
        MyLog.info("WeiterStart beginnt Counter: "+pm_Counter);
        // A new counter value makes the two resume counters differ, which marks a resume in
        // progress until the tick loop ends it.
        weiterStartCounterNeu = pm_Counter;

        //Reset und Laden zeit zwischen DeviceBoxen 800ms
        try {
            // Sleeps on the calling thread, so this call blocks for about 1.6 s in total before
            // the session runs again.
            Thread.sleep(800);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        command_Quickstart();

        //Wartezeit zwischen Commands 800ms
        try {
            Thread.sleep(800);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        command_Start();
    }

    @Override
    public void setResetSport()
    {
        MyLog.info("");
        // Equal counters end any resume in progress, and let command_Quickstart set aktiv to 0.
        weiterStartCounterAktiv = 0;
        weiterStartCounterNeu = 0;
        command_Quickstart();
    }

    @Override
    public void setUseWatt(boolean pm_Set)
    {
        MyLog.info("");
        // Chooses whether the next ticks derive rpm from wattTarget or from level.
        useWattTarget = pm_Set;
    }

    @Override
    public void setWatt(float pm_Watt)
    {
        // Stored only; it drives the data only while useWattTarget is true.
        wattTarget = pm_Watt;
    }

    @Override
    public void setLevel(float pm_Level)
    {
        MyLog.info("level:" + pm_Level);
        command_Level(pm_Level);
    }

    @Override
    public void setIncline(float pm_Incline)
    {
        MyLog.info("incline:" + pm_Incline);
        command_IncLine(pm_Incline);
    }

    @Override
    public void setLevelIncline(float pm_Level, float pm_Incline)
    {
        MyLog.info("New level:" + pm_Level + "New incline:" + pm_Incline);
        command_LevelIncLine(pm_Level, pm_Incline);
    }

    @Override
    public void destroy()
    {
        MyLog.info("");
        // Stops the tick loop and reports close before the base class is destroyed.
        command_BT_Close();
        super.onDestroy();
    }


    private void command_GetData()
    {
        decodeSportDaten();
    }

    private void command_Quickstart()
    {
        timeMinute = 0;
        timeSecond = 0;
        distance = 0;
        calory = 0;
        // During a resume aktiv keeps its value, so the later command_Start can tell a session
        // that was already going.
        if (weiterStartCounterAktiv == weiterStartCounterNeu) aktiv = 0;
        watt = 0;
        hrc = 0;
        speed = 0.0f;
        rpm = 0;

        //************************
        prevDuration = 0;
        dDistance = 0.0;
        dCalories = 0.0;
        dSpeedInKMH = 0.0;
        lastTimeStamp = 0;

        incline = 0;
        level = 1;
        wattTarget = 0;

        startTimestamp = 0;
    }

    private void command_Start()
    {
        // Values reset only for a fresh start or a resume. Resuming from pause (aktiv 2, counters
        // equal) keeps the totals, e.g. prevDuration 90000 ms goes on from 1:30.
        if (aktiv == 0 || weiterStartCounterAktiv != weiterStartCounterNeu)
        {
            timeMinute = 0;
            timeSecond = 0;
            distance = 0;
            calory = 0;
            watt = 0;
            hrc = 0;
            speed = 0.0f;
            incline = 0;
            level = 1;
            wattTarget = 0;
            rpm = 0;

            //************************
            prevDuration = 0;
            dDistance = 0.0;
            dCalories = 0.0;
            dSpeedInKMH = 0.0;
            lastTimeStamp = 0;
        }
        // A new run stretch starts timing only if not already running, so a second Start does not
        // lose time already counted.
        if (aktiv != 1) startTimestamp = System.currentTimeMillis();
        aktiv = 1;
    }

    private void command_Stop()
    {
        if(aktiv == 1)
        {
            // Adds the stretch just ended to prevDuration, e.g. started at 10000 ms and paused at
            // 70000 ms adds 60000 ms.
            aktiv = 2;
            //****************
            long currentTimeStamp = System.currentTimeMillis();
            prevDuration += currentTimeStamp - startTimestamp;
        }
        else aktiv = 0;
    }

    private void command_Level(float pm_Level)
    {
        level = pm_Level;
    }

    private void command_watt(float pm_Level)
    {
        wattTarget = pm_Level;
    }

    private void command_IncLine(float pm_Incline)
    {
        incline = pm_Incline;
    }

    private void command_LevelIncLine(float pm_Level, float pm_Incline)
    {
        level = pm_Level;
        incline = pm_Incline;
    }

    private void decodeSportDaten()
    {
        long currentTimeStamp = System.currentTimeMillis();
        // Runs once per tick. Inactive and paused zero the live values, and paused shows the
        // frozen time. Running makes up new values, and every state then updates heart rate and
        // sends a packet.
        if(aktiv == 0) //Inaktiv
        {
            watt = 0;
            speed = 0;
            rpm = 0;
        }
        if(aktiv == 2) //Pause
        {
            // Time shown while paused comes only from prevDuration, e.g. 95000 ms gives 1 minute
            // 35 seconds.
            int duration_in_seconds = (int) (prevDuration / 1000);
            speed = 0;
            rpm = 0;
            watt = 0;
            timeMinute = duration_in_seconds / 60;
            timeSecond = duration_in_seconds % 60;
        }
        if(aktiv == 1)
        {
            long currentDuration = prevDuration + (System.currentTimeMillis() - startTimestamp);
            int duration_in_seconds = (int) currentDuration / 1000;

            //TEst Werte
            if (useWattTarget)
            {
                // Smoothed: 20 % of the previous rpm plus 80 % of the target plus a random value
                // from Utils.randInt(1,5), so rpm settles close to the watt target.
                rpm = (int) (rpm*0.2) + (int)((wattTarget + Utils.randInt(1,5)) * 0.8f);
                watt = (int) wattTarget;
            }
            else
            {
                // Smoothed the same way around 100 minus level. E.g. level 20 with a random 3
                // gives 66 from rpm 0, then 13+66=79, then 15+66=81. Watts are then rpm plus five
                // times level, 81+100=181.
                rpm = (int) (rpm*0.2) + (int)((100-level + Utils.randInt(1,5)) * 0.8f);
                watt = (int) (rpm + level * 5);
            }

            //Berechne Geschwindigkeit und Strecke aus Radumfang (mm) und Umdrehungen
            double radUmfang = 3.14 * (connector_base_helper.isBikeDiameterOverride() ? connector_base_helper.getBikeDiameterOverrideInMM() : diameterInMM);
            // mm per minute × 60 / 1e6 gives km/h, e.g. 80 rpm × 6280 × 60 / 1e6 ≈ 30.1 km/h;
            // distancePerSecond is in mm/s (about 8373 for the same values).
            double speedInKMH = rpm * radUmfang * 60 / 1000000.0;
            dSpeedInKMH = speedInKMH;
            double distancePerSecond = rpm * radUmfang / 60.0;
            // Integrates only the time since the previous tick, normally about 0.45 s. At 80 rpm
            // that adds 8373 × 0.45 / 1e6 ≈ 0.0038 km.
            if (lastTimeStamp != 0)
            {
                double durationSinceLastUpdate = (currentTimeStamp-lastTimeStamp) / 1000.0;
                double calorieBurn = speedInKMH * 0.38 * durationSinceLastUpdate / 60;
                dCalories += calorieBurn;
                dDistance += distancePerSecond * durationSinceLastUpdate / 1000000.0;
                // Kilometres are turned into metres rounded down to 10 m, e.g. 1.2345 km gives 123
                // × 10 = 1230.
                distance = (int)(dDistance * 100.0) * 10;
                // Reported calories are the accumulated value divided by 10 and truncated.
                calory = (int)(dCalories / 10);
            }

            speed = (float) speedInKMH;

            timeMinute = duration_in_seconds / 60;
            timeSecond = duration_in_seconds % 60;
        }

        // Updated in every state, so the first running tick after a pause integrates only since
        // the last tick, not across the whole pause.
        lastTimeStamp = currentTimeStamp;

        // Heart rate is smoothed the same way as rpm, around 80 plus a tenth of the watts plus a
        // random value, e.g. about 80+18+3 at 181 W.
        hrc = (int) (hrc*0.2) + (int)((80 + (watt/10) + Utils.randInt(1,5)) * 0.8f);//Faktor Test

        //Während eines Weiterstarts wird "aktiv" gemeldet, ohne den Zustand zu ändern
        int sendAktiv = aktiv;
        // During a resume the packet reports running, while the stored aktiv is left unchanged.
        if(weiterStartCounterAktiv != weiterStartCounterNeu)
        {
            MyLog.info("aktiv ist: "+ aktiv + "->1");
            sendAktiv = 1;
        }

        SportData sportData = new SportData(System.currentTimeMillis(), timeMinute, timeSecond, distance, calory, watt, hrc, 0, speed, incline, level, rpm, 0, sendAktiv, SportDataTyp.Sport, 0,0);

        if(weiterStartCounterAktiv != weiterStartCounterNeu)
        {
            MyLog.info("Weiterstart aktiv");
            sportData.setHint(SportData.HINT_WEITERSTART);

            // The resume ends on the first packet whose total time is zero, which is when
            // command_Start has reset the time; from then on the counters are equal.
            if(sportData.getAllTimeInSecond() == 0)
            {
                MyLog.info("Weiterstart beended");
                weiterStartCounterAktiv = weiterStartCounterNeu;
            }
        }
        // Sent after the check above, so the packet that ends a resume already carries the new
        // counter.
        sportData.setWeiterStartCounter(weiterStartCounterAktiv);

        if(callback == null)
            return;
        callback.onSportData(sportData);
    }

    //Runnable für UpdateSportInfo
    //--------------------------------------------------------------------------------------------------------------------------------------------------
    private class UpdateSportInfo implements Runnable
    {
        final Connector_Bike_Simulator outerClass;
        //--------------------------------------------------------------------------------------------------------------------------------------------
        UpdateSportInfo(Connector_Bike_Simulator pm_outerclass)
        {
            this.outerClass = pm_outerclass;
        }

        @Override
        public void run()
        {
            // Without this check a tick that was already dispatched would reschedule itself after
            // clearConnectCallbacks.
            if(outerClass.removeUpdateSportInfo_Handler)
            {
                MyLog.warn("Wird aber nicht mehr ausgeführt");
                return;
            }
            outerClass.command_GetData();
            // Reschedules itself, so data keeps coming every 450 ms until the flag is set or the
            // callbacks are removed.
            outerClass.mUpdateSportInfo_Handler.postDelayed(outerClass.mUpdateSportInfo_Runnable, updateSportInfoTime);
        }
    }

    private void startSportDataRefresh()
    {
        // Each connection begins with zeroed values and no resume in progress.
        setResetSport();

        removeUpdateSportInfo_Handler = false;
        // Removing any pending tick first ensures that only one tick chain runs, even if this is
        // called again.
        mUpdateSportInfo_Handler.removeCallbacks(mUpdateSportInfo_Runnable);
        mUpdateSportInfo_Handler.postDelayed(mUpdateSportInfo_Runnable, updateSportInfoTime);
    }

    private void clearConnectCallbacks()
    {
        MyLog.info("");
        // The flag stops a tick that is already running or queued, and removeCallbacks drops the
        // ones not yet run.
        removeUpdateSportInfo_Handler = true;
        mUpdateSportInfo_Handler.removeCallbacks(mUpdateSportInfo_Runnable);
    }
}
