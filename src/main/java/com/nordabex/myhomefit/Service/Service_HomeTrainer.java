/*
 * Runs as a foreground Android service that owns the connection to a home trainer and turns its
 * raw workout samples into the totals, targets and events the rest of the app consumes. Device
 * callbacks from Connector_HomeTrainer arrive through the Connector_Interface methods. UI and
 * sensor commands arrive as EventBus_Event posts handled in onEvent on the main thread, and
 * results go back out as further EventBus posts. Each sample passes through onSportData, which
 * restores data buffered after an error, adds totals saved across automatic restarts, applies
 * overrides and derived values, checks limits, persists through SportData_To_Database and forwards
 * values to the channel service. Heart-rate and cadence sensor services are bound and rebound on
 * demand, and chained java.util.Timer tasks drive a one-second pulse, a heart-rate measuring
 * countdown and the idle shutdown checks, while start commands are queued to a HandlerThread
 * created in onCreate.
 */
package com.nordabex.myhomefit.Service;

import android.app.NotificationManager;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.media.MediaPlayer;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Process;
import android.preference.PreferenceManager;
import android.speech.tts.TextToSpeech;
import android.widget.Toast;

import com.dsi.ant.plugins.antplus.pcc.defines.RequestAccessResult;
import com.nordabex.myhomefit.Activity.ProgramExtEditor.ProgramExtProgramItem;
import com.nordabex.myhomefit.BackgroundTask.NewPos_Data;
import com.nordabex.myhomefit.Billing.MyHomeFITRepository;
import com.nordabex.myhomefit.Database.Allgemein.Database_Allgemein_Equipment;
import com.nordabex.myhomefit.EventBus.EventBus_Constants.Event;
import com.nordabex.myhomefit.EventBus.EventBus_Event;
import com.nordabex.myhomefit.Fields.AktivSettings;
import com.nordabex.myhomefit.Fields.AnzeigeTyp;
import com.nordabex.myhomefit.Fields.BluetoothInfo;
import com.nordabex.myhomefit.Fields.DeviceSettings;
import com.nordabex.myhomefit.Fields.EquipmentType;
import com.nordabex.myhomefit.Fields.Hometrainer;
import com.nordabex.myhomefit.Fields.HometrainerType;
import com.nordabex.myhomefit.Fields.ProgramTyp;
import com.nordabex.myhomefit.Fields.ProgramZielTyp;
import com.nordabex.myhomefit.Fields.Sensor;
import com.nordabex.myhomefit.Fields.SportData;
import com.nordabex.myhomefit.Fields.SportTarget;
import com.nordabex.myhomefit.Fields.SportTargetMode;
import com.nordabex.myhomefit.Fields.StateDevice;
import com.nordabex.myhomefit.Fields.User;
import com.nordabex.myhomefit.MyHomeFIT;
import com.nordabex.myhomefit.R;
import com.nordabex.myhomefit.Service.Devices.Connector_Base_Helper;
import com.nordabex.myhomefit.Service.Helper.Connector_Error;
import com.nordabex.myhomefit.Service.Helper.Connector_Interface;
import com.nordabex.myhomefit.Service.Helper.MyLifecycleHandler;
import com.nordabex.myhomefit.Service.Helper.NotificationCreator;
import com.nordabex.myhomefit.Service.Helper.SportData_Calc;
import com.nordabex.myhomefit.Service.Helper.SportData_Calc_Interface;
import com.nordabex.myhomefit.Service.Helper.SportData_Override;
import com.nordabex.myhomefit.Service.Helper.SportData_To_Database;
import com.nordabex.myhomefit.Service.Helper.SportData_To_Database_Interface;
import com.nordabex.myhomefit.Service.SensorANT.HR_ANTplusService;
import com.nordabex.myhomefit.Service.SensorBT.CSC_BTleService;
import com.nordabex.myhomefit.Service.SensorBT.Chileaf_BTleService;
import com.nordabex.myhomefit.Service.SensorBT.HR_BTleService;
import com.nordabex.myhomefit.Service.SensorBT.Polar_BTleService;
import com.nordabex.myhomefit.Utility.MyLog;
import com.nordabex.myhomefit.Utility.Utils;
import com.google.firebase.analytics.FirebaseAnalytics;

import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Implements three callback interfaces: the connector reports connection state and samples, the
 * database helper reports the finished event UID through onEventEnd, and the calc helper asks for
 * new watt, level and incline values, which are forwarded to the current connector.
 */
public class Service_HomeTrainer extends Service implements Connector_Interface, SportData_To_Database_Interface, SportData_Calc_Interface {

    /**
     * Intent extra carrying the command for ServiceHandler: 1 finalizes the workout and posts
     * RESULT_SPORTACTIVITY_EXIT, while 0, any other value or a missing extra posts
     * SERVICE_HOMETRAINER_STARTED.
     */
    public static final String KEY_SERVICECOMMAND = "KEY_SERVICECOMMAND";

    /**
     * Looper of the background HandlerThread created in onCreate; onDestroy quits it so the thread
     * ends.
     */
    private Looper mServiceLooper;
    private ServiceHandler mServiceHandler;

    /**
     * Binder of ChannelService; while it is non-null, each processed sample pushes speed, power
     * and cadence to it in onSportData.
     */
    private ChannelService.ChannelServiceComm mChannelService;
    private boolean mChannelServiceBound = false;

    /**
     * Each sensor service below keeps three fields: the binder and service reference set in
     * onServiceConnected and cleared in onServiceDisconnected, and a bound flag that the doUnbind
     * methods check so unbindService is only called for a recorded binding.
     */
    private HR_BTleService.HR_BTleServiceBinder mHR_BTleServiceBinder;
    private HR_BTleService mHR_BTleService;
    private boolean mHR_BTleServiceBound = false;

    private CSC_BTleService.CSC_BTleServiceBinder mCSC_BTleServiceBinder;
    private CSC_BTleService mCSC_BTleService;
    private boolean mCSC_BTleServiceBound = false;

    private Chileaf_BTleService.Chileaf_BTleServiceBinder mChileaf_BTleServiceBinder;
    private Chileaf_BTleService mChileaf_BTleService;
    private boolean mChileaf_BTleServiceBound = false;

    private Polar_BTleService.Polar_BTleServiceBinder mPolar_BTleServiceBinder;
    private Polar_BTleService mPolar_BTleService;
    private boolean mPolar_BTleServiceBound = false;

    private HR_ANTplusService.HR_ANTplusServiceBinder mHR_ANTplusServiceBinder;
    private HR_ANTplusService mHR_ANTplusService;
    private boolean mHR_ANTplusServiceBound = false;

    /**
     * Default preferences, read for pref_key_exit_app by the exit timer methods.
     */
    private SharedPreferences sharedPref;

    /**
     * Loaded from AktivSettings in onCreate and reloaded at the start of every onEvent call, so
     * they follow the settings singleton as of the last event rather than values captured at
     * connect time.
     */
    private User user;
    private Hometrainer hometrainer;
    /**
     * The target selected in the app; sportTargetAktuell is a separate copy of it that the level,
     * incline, watt and target-value events modify during a workout.
     */
    private SportTarget zielSportTarget;

    /**
     * The pulse and measuring timers reschedule themselves with these delays, the 20 s timeout
     * repeats while the device is still in a state other than NONE, and the exit timer repeats
     * while a workout is active.
     */
    final long timeSecond = 1000; // 1 Sekunde
    final long timeOutMessen = 1*1000; // 1 Sekunde
    final long timeOut = 1000 * 20; // Nach 20 Sekunden
    final long timeOutExit = 1000 * 360; // Nach 6 Minuten

    /**
     * Each timer is created per schedule and discarded by its clear method; the start methods
     * always clear first, so at most one pending task per timer exists.
     */
    private Timer mTimeSecond;
    private Timer mTimeoutMessen;
    private Timer mTimeout;
    private Timer mTimeoutExit;

    /**
     * Current device connector; replaced on SPORT_CONNECT and destroyed on
     * SPORT_CONNECTOR_DISCONNECT_CLOSE and in onDestroy, so every call through it is null-checked.
     */
    private Connector_HomeTrainer connector_HomeTrainer = null;

    /**
     * Last state reported via onConnectionStateChange; executeTimeOut stops the service only while
     * it is StateDevice.NONE, and the exit toast only shows while it is CONNECTED.
     */
    private StateDevice mConnectionStateDevice = StateDevice.NONE;

    /**
     * Last aktiv value received from the device: 0 means no workout, 1 is the only value that lets
     * the limit checks run and SPORT_PAUSE act, SPORT_STOP resets from any other positive value,
     * and the speech text uses the pause string for 2.
     */
    private int mSportDataAktiv = 0;
    /**
     * Set when a limit or an external program stop posts SPORT_STOP; the next sample with aktiv 2
     * consumes it and posts a second SPORT_STOP, which then resets instead of pausing.
     */
    private boolean mSportDataAutoStop = false;

    /**
     * On Android O and later the service is started as a foreground service, which ServiceHandler
     * satisfies by calling startForeground for every queued command; failures of either start call
     * are only logged, so callers get no signal that the service did not start.
     */
    public static void startService(Context context, int command) {
        Intent intent = new Intent(context, Service_HomeTrainer.class);
        intent.putExtra(KEY_SERVICECOMMAND, command);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            try {
                context.startForegroundService(intent);
            } catch (Exception e) {
                MyLog.error(e.getMessage());
            } ;
        } else {
            try {
                context.startService(intent);
            } catch (Exception e) {
                MyLog.error(e.getMessage());
            } ;
        }
    }

    /**
     * Stops the service through the context; onDestroy then tears down timers, bindings and the
     * connector.
     */
    public static void stopService(Context context) {
        MyLog.info("");

        try {
            context.stopService(new Intent(context, Service_HomeTrainer.class));
        } catch (Exception e) {
            MyLog.error(e.getMessage());
        } ;
    }

    /**
     * Working copy for the running workout: built from zielSportTarget on SPORT_CONNECT and in
     * resetSportData, or from the target stored in sportData_Error when resuming after an error,
     * and attached to every incoming sample.
     */
    private SportTarget sportTargetAktuell = null; // aktuell kann das gleiche Program sein wie das aktuell ausgewaehlte

    /**
     * Settings reported by the device in onConnected; cleared on disconnect and close and sent
     * along with the connection events.
     */
    private DeviceSettings deviceSettings = null;

    public Service_HomeTrainer() {
        super();

    }

    /**
     * Only used to log the previous state in onConnectionStateChange.
     */
    private StateDevice oldstate = StateDevice.NONE;

    /**
     * Holds user, hometrainer and the wheel diameter override for the connector; created on
     * SPORT_CONNECT and updated in place on SPORT_NEW_SETTINGS.
     */
    private Connector_Base_Helper connector_base_helper = null;

    /**
     * Records the new state before posting, so handlers reacting to RESULT_SPORT_STATE_CHANGE and
     * the later timer checks see the same value.
     */
    @Override
    public void onConnectionStateChange(StateDevice state) {
        MyLog.info("StateDevice: " + oldstate + "->" + state);
        mConnectionStateDevice = state;
        oldstate = state;

        // Posts with the current device settings, which are null before onConnected and after a
        // disconnect or close.
        EventBus.getDefault().post(new EventBus_Event(Event.RESULT_SPORT_STATE_CHANGE, state, deviceSettings));
    }

    /**
     * Runs once the device reports its settings: for a real trainer it merges those settings into
     * the hometrainer and writes it to the equipment table, while a simulator only logs its
     * ranges. It then starts the one-second pulse and, if an error snapshot of a running or paused
     * workout is buffered, posts SPORT_START so the device resumes the workout.
     */
    @Override
    public void onConnected(DeviceSettings deviceSettings) {
        MyLog.info("");

        if (user != null &&
                hometrainer != null) {
            // Nachtrag was verbunden wurde. Hoch oder Runter gerechnung, bei dem Simulator oder anderen Hometrainer
            if (hometrainer.isSimulator()) {

                MyLog.warn("Simulator Min Incline " + hometrainer.getMinIncline());
                MyLog.warn("Simulator Max Incline " + hometrainer.getMaxIncline());
                MyLog.warn("Simulator Step Incline " + hometrainer.getStepIncline());

                MyLog.warn("Simulator Min Level " + hometrainer.getMinLevel());
                MyLog.warn("Simulator Max Level " + hometrainer.getMaxLevel());
                MyLog.warn("Simulator Step Level " + hometrainer.getStepLevel());

                MyLog.warn("Simulator hasLevelElektrisch " + hometrainer.hasLevelElektrisch());
                MyLog.warn("Simulator hasLevelManuell" + hometrainer.hasLevelManuell());
                MyLog.warn("Simulator hasLevelOnlyShow " + hometrainer.hasLevelOnlyShow());
            } else  {
                // updateHometrainer returning true is the only case that leads to a database
                // write, so an unchanged trainer is not saved on every connect.
                if (Hometrainer.updateHometrainer(hometrainer, deviceSettings)) {
                    Database_Allgemein_Equipment database_allgemein_equipment = new Database_Allgemein_Equipment(this);
                    database_allgemein_equipment.updateData_HomeTrainer_in_Equipment(hometrainer);
                    MyLog.info("Service eigener Hometrainer");
                }
            }
        }

        // Stored before the connected event is posted, so subscribers that query status afterwards
        // see the new settings.
        this.deviceSettings = deviceSettings;

        // Restarting the pulse cancels any pending tick first, so reconnects do not create a
        // second pulse chain.
        startSecondTimer();

        EventBus.getDefault().post(new EventBus_Event(Event.RESULT_SPORT_CONNECTED, mConnectionStateDevice, deviceSettings));

        // Check on Error
        if (sportData_Error != null && sportData_Error.getAktiv() != 0) {
            MyLog.info("Neustart nach Error");
            EventBus.getDefault().post(new EventBus_Event(Event.SPORT_START));

        } else {
            MyLog.info("Kein Neustart, da auch keine Aktivitaet aktiv war");
        }
    }

    /**
     * Clears the device settings and the aktiv value, so the event carries null settings and the
     * next sample cannot be read as the stop of the old workout.
     */
    @Override
    public void onDisconnected() {
        MyLog.info("");

        deviceSettings = null;

        mSportDataAktiv = 0; // Sicherheits Reset

        EventBus.getDefault().post(new EventBus_Event(Event.RESULT_SPORT_DISCONNECTED, mConnectionStateDevice, deviceSettings));
    }

    /**
     * Same cleanup as onDisconnected, reported as RESULT_SPORT_CLOSED.
     */
    @Override
    public void onClosed() {
        MyLog.info("");

        deviceSettings = null;

        mSportDataAktiv = 0; // Sicherheits Reset

        EventBus.getDefault().post(new EventBus_Event(Event.RESULT_SPORT_CLOSED, mConnectionStateDevice, deviceSettings));
    }


    /**
     * Forwards the signal strength unchanged.
     */
    @Override
    public void onRSSI(int rssi) {
        EventBus.getDefault().post(new EventBus_Event(Event.RESULT_SPORT_RSSI, rssi));
    }

    /**
     * Takes a one-time snapshot of the last processed sample when the trainer supports error
     * restart and a workout was active; the sportData_Error == null guard keeps the first snapshot
     * if several errors follow, so later samples cannot overwrite it. onConnected and onSportData
     * then use the snapshot to resume.
     */
    @Override
    public void onError(Connector_Error error) {
        MyLog.error("Error: " + error.toString());

        // Workoutdaten Sichern für wiederstart aus diesenen werten
        if (user != null &&
                hometrainer != null &&
                hometrainer.hasErrorRestart() &&
                sportData_Last != null &&
                sportData_Last.getAktiv() != 0  &&
                sportData_Error == null) {
            MyLog.info("Sichere Workoutdaten fuer wiederaufnahme");
            // A fresh object is needed because sportData_Last keeps being overwritten by each new
            // sample.
            sportData_Error = new SportData();
            sportData_Last.copyTo(sportData_Error);
        }

        EventBus.getDefault().post(new EventBus_Event(Event.RESULT_SPORT_ERROR, error));
    }

    /**
     * Status text from the connector is passed straight to the status display.
     */
    @Override
    public void onMessage(String msg) {
        EventBus.getDefault().post(new EventBus_Event(Event.MSG_TO_STATUS, msg));
    }

    // ############# Buffer fuer den Error
    private SportData sportData_Error;
    /**
     * True only for the sample in which the error snapshot was applied; it makes
     * sportData_checkStop_Empfangsdaten skip adding the saved totals, which the snapshot already
     * contains.
     */
    private boolean bSportData_Error_Aktiv;

    /**
     * Processes one device sample in a fixed order: restore from the error snapshot, detect the
     * end of a workout to start heart-rate measuring, merge totals saved across automatic restarts
     * and check limits, apply overrides and derived values, check for an external program stop,
     * persist, update the map, remember the sample as sportData_Last and finally publish it.
     * sportData_Last must still hold the previous sample when the override and database helpers
     * run, which is why it is overwritten only after them.
     */
    @Override
    public void onSportData(SportData sportData) {
        // A null sample is reported as an error and replaced by an empty SportData that carries
        // only the current target, so the UI still receives MSG_SPORTDATA; aktiv is reset so no
        // stop is detected from it.
        if (sportData == null) {
            MyLog.error("sportData == null");

            onError(Connector_Error.SportData_Null);

            mSportDataAktiv = 0; // Sicherheits Reset

            sportData = new SportData();
            sportData.setSportTarget(sportTargetAktuell);

            EventBus.getDefault().post(new EventBus_Event(Event.MSG_SPORTDATA, sportData));
            return;
        }

        // Every sample carries the working target, so the helpers and the map check below can read
        // the program from it.
        sportData.setSportTarget(sportTargetAktuell);

        if (MyHomeFIT.DEBUG_HOMETRAINER_DATA)
            MyLog.info("SportData Recived: " + sportData);

        // Check on Error
        bSportData_Error_Aktiv = false;
        // When the device already reports a non-zero aktiv, the snapshot values are copied over
        // the sample, the calc helper is reset to the snapshot's target with false, the snapshot
        // becomes the new saveSportData base and is dropped, and the restart counter is cleared.
        // While the device still reports 0, the snapshot is shown with the error_aktiv flag set
        // and kept for a later sample.
        if (sportData_Error != null) {
            if (sportData.getAktiv() != 0) {
                MyLog.info("Copy sportData_Error to sportData aktiv==1/2");
                sportData_Error.copyTo(sportData);
                sportData_Calc.reset(sportData.getSportTarget(), false);

                MyLog.info("Clear sportData_Error");
                // Copying into saveSportData makes later samples add the pre-error totals to the
                // counters the device reports after the restart.
                sportData_Error.copyTo(saveSportData);
                sportData_Error = null;

                weiterStartCounter = 0;
                bSportData_Error_Aktiv = true;
                MyLog.info("saveSportData: " + saveSportData);
            } else {
                MyLog.info("Copy sportData_Error to sportData aktiv==0");
                sportData_Error.copyTo(sportData);

                sportData.setError_aktiv(1);
                bSportData_Error_Aktiv = true;
            }
            MyLog.info("SportData Recived + Error: " + sportData);
        }

        // Detects a change from a non-zero aktiv to 0 while broadcast mode is off; it must run
        // before mSportDataAktiv is overwritten below, because it compares the previous value with
        // the new one.
        if (mSportDataAktiv != 0 && sportData.getAktiv() == 0 && !hometrainer.isBroadcastAktiv()) {
            MyLog.info("Stop ausgefuehrt");
            // Measuring starts only if a running heart rate was recorded and either the protocol
            // is not one of the two excluded types or an active heart-rate sensor exists; && binds
            // tighter than ||, so the sensor check alone is enough. mSportHRCStartWert still holds
            // the value from the previous sample because it is updated only further down.
            if (mSportHRCStartWert != 0 && (hometrainer.getProtokoll_Typ() != HometrainerType.Laufband_FitShow && hometrainer.getProtokoll_Typ() != HometrainerType.RowingMachine_FitShow || hometrainer.findAktivHRSensor() != null)) {
                MyLog.info("Start Messen");
                EventBus.getDefault().post(new EventBus_Event(Event.SPORT_HRC_MESSEN_START, mSportHRCStartWert));
            } else {
                MyLog.info("Stop Messen");
                // Result 0 tells the SPORT_HRC_MESSEN_STOP handler not to save anything.
                EventBus.getDefault().post(new EventBus_Event(Event.SPORT_HRC_MESSEN_STOP, 0));
            }
        }

        mSportDataAktiv = sportData.getAktiv();

        // Must run before the override and calc steps so those work on the accumulated totals; it
        // may also post SPORT_STOP or SPORT_WEITERSTART when a limit is reached.
        sportData_checkStop_Empfangsdaten(sportData); // Berhet alte und neue daten zusammen

        // Receives the previous sample as sportData_Last, which is why that copy is made later.
        sportData_Override.overrideSportData(user, hometrainer, sportData, sportData_Last);

        sportData_Calc.calcExtSportDaten(hometrainer, sportData);

        sportData_checkStop_Overridedaten(sportData);

        // The start value follows the heart rate only while aktiv is non-zero, so it freezes at
        // the last value before the stop; the end value follows every sample, so after the 60 s
        // measuring countdown it holds the latest reading.
        if (mSportDataAktiv != 0)
            mSportHRCStartWert = sportData.getHrc();
        mSportHRCEndeWert = sportData.getHrc();
        // Receives the previous sample and the current aktiv value; the save event UID and the
        // saved totals read below come from this helper.
        sportData_to_Database.setSportData(user, hometrainer, zielSportTarget, sportData, sportData_Last, mSportDataAktiv);

        // Position in der Karte im Maps Modus
        if (sportData.getSportTarget().getProgram().getTyp() == ProgramTyp.Maps) {
            // Only map programs move the position on the track; the program of the working target
            // must be non-null here.
            calcMaps_PositionInKarte(sportData);
        }

        // From here on sportData_Last is this sample, which the next call and the error snapshot
        // in onError rely on.
        sportData.copyTo(sportData_Last);
        sportData.setSaveEventUID(sportData_to_Database.getSaveEventUID());

        if (MyHomeFIT.DEBUG_HOMETRAINER_DATA)
            MyLog.info("SportData Override: " + sportData.toString());

        // After a stop that produced a saved event, the published totals are replaced by the saved
        // ones, so the display shows what was stored rather than what the device still reports.
        if (sportData.getAktiv() == 0 && sportData.getSaveEventUID() != 0) {
            sportData.setTimeMinute(sportData_to_Database.getSaveTimeMinute());
            sportData.setTimeSecond(sportData_to_Database.getSaveTimeSecond());
            sportData.setDistanceInMeter(sportData_to_Database.getSaveDistanceInMeter());
            sportData.setCalorie(sportData_to_Database.getSaveCalorie());
            sportData.setStrokes(sportData_to_Database.getSaveStrokes());
        }

        // Only reached while the channel service is connected; the watt value is divided by 10
        // before it is passed on.
        if (mChannelService != null) {
            mChannelService.setSpeed(sportData.getSpeed());
            mChannelService.setPower(sportData.getWatt() / 10);
            mChannelService.setCadence(sportData.getRpm());
        }

        EventBus.getDefault().post(new EventBus_Event(Event.MSG_SPORTDATA, sportData));
    }

    /**
     * Distance of the last map update; -1 until the first one, so any distance including 0
     * triggers an update.
     */
    private int savePos = -1;
    /**
     * Blocks a new map update until calc_NewPos has called back, so updates never overlap; both
     * fields are reset in resetSportData.
     */
    private boolean updateAktiv = false;

    /**
     * Moves the map position when the distance changed and no update is pending. A smaller
     * distance than last time, for example 0 after 1500, or missing track data starts a fresh
     * NewPos_Data filled from the GPX points. The camera move duration is the time between this
     * sample and the last camera update, e.g. 12000 - 10000 = 2000 ms, or 0 when no previous
     * update time is known.
     */
    private void calcMaps_PositionInKarte(SportData sportData) {
        int distance = 0;
        long systemTime = 0;

        if (sportData != null) {
            distance = sportData.getDistanceInMeter();
            systemTime = sportData.getSystemTime();
        }
        MyLog.info("Distance: " + distance);

        // These strings only feed the log line below.
        String sPos="null";
        String sDistance="null";
        String sWalkedDistance="null";

        if (zielSportTarget.getNewPos_data()!=null)
            if (zielSportTarget.getNewPos_data().getLatLngEles()!=null)
                if (zielSportTarget.getNewPos_data().getAktPoint_aufStrecke()!=null) {
                    sPos = zielSportTarget.getNewPos_data().getAktPoint_aufStrecke().toString();
                    sDistance = String.valueOf(zielSportTarget.getNewPos_data().getAktuelleDistance());
                    sWalkedDistance = String.valueOf(zielSportTarget.getNewPos_data().getWalkedDistance());
                }

        MyLog.info("Pos (Aktuelle Pos): "+ sPos + " Dis: "+sDistance + " Sum: " +sWalkedDistance + " savePos: " + savePos +  " updateAktiv: " + updateAktiv);

        if (distance != savePos && !updateAktiv) {
            updateAktiv = true;

            // Update Map
            if (distance < savePos || zielSportTarget.getNewPos_data() == null || zielSportTarget.getNewPos_data().getLatLngEles() == null) {
                zielSportTarget.setNewPos_data(new NewPos_Data());
                zielSportTarget.getNewPos_data().setLatLngEles(zielSportTarget.getMapsGpxLatLngEles());
            }
            zielSportTarget.getNewPos_data().setAktuelleDistance(distance); // Aktuelle Distanze

            zielSportTarget.getNewPos_data().setSportData(sportData);

            MyLog.info("Update for Pos: " + distance);

            // Recorded before calc_NewPos, so later samples with the same distance are skipped.
            savePos = distance;
            // A zero last update time means no camera update has happened since the last pause,
            // stop or fresh track, so the camera move gets no animation time.
            if (zielSportTarget.getNewPos_data().getLastCameraUpdateTime() == 0) {
                MyLog.info("newPos_data.getLastCameraUpdateTime() == 0");
                zielSportTarget.getNewPos_data().setDurationCameraMove(0);
            } else zielSportTarget.getNewPos_data().setDurationCameraMove((long) ((systemTime - zielSportTarget.getNewPos_data().getLastCameraUpdateTime()) * 1.0f));
            MyLog.info("newPos_data.getDurationCameraMove(): " + zielSportTarget.getNewPos_data().getDurationCameraMove());

            // Neue Positionsdarstellung in der Karte
            zielSportTarget.calc_NewPos(result -> {
                if (zielSportTarget != null && result != null) {
                    EventBus.getDefault().post(new EventBus_Event(Event.MSG_TO_MAPS_AKT_POS));
                        // Save Distance
                        if (zielSportTarget.getNewPos_data() != null &&
                            zielSportTarget.getNewPos_data().getSportData() != null &&
                            zielSportTarget.getNewPos_data().getAktPoint_aufStrecke() != null &&
                            zielSportTarget.getNewPos_data().getLatLngEles() != null) {

                            sportData_to_Database.saveSportDataMaps(zielSportTarget.getNewPos_data().getSportData(),
                                    zielSportTarget.getMapType(),
                                    zielSportTarget.getNewPos_data().getAktPoint_aufStrecke().latitude,
                                    zielSportTarget.getNewPos_data().getAktPoint_aufStrecke().longitude,
                                    (int) (zielSportTarget.getNewPos_data().getLatLngEles().get(zielSportTarget.getNewPos_data().getSaveIndexPos_In_LatLngEles())).getElevation());

                            zielSportTarget.getNewPos_data().setLastCameraUpdateTime(zielSportTarget.getNewPos_data().getSportData().getSystemTime());

                    } else
                            try {
                                zielSportTarget.getNewPos_data().setLastCameraUpdateTime(0);
                            } catch (Exception e) {
                            MyLog.error(e.getMessage());}
                } else MyLog.warn("zielSportTarget == null || newPos_data == null");
                updateAktiv = false;
            });

        } else {
            MyLog.info("Cancel update");
            // Resetting the camera time while paused or stopped makes the first move after
            // resuming use a zero duration instead of spanning the whole break.
            if (sportData==null || sportData.getAktiv() != 1) {
                MyLog.info("Pause oder Stop aktiv -> Kameraupdatezeit=0");
                try {
                    zielSportTarget.getNewPos_data().setLastCameraUpdateTime(0);
                } catch (Exception e) {
                    MyLog.error("");}
            }
        }
    }

    /**
     * Heart rate at the end of the running phase and the latest heart rate; both are saved under
     * mSportFinal_UID when measuring completes.
     */
    private int mSportHRCStartWert = 0;
    private int mSportHRCEndeWert = 0;

    /**
     * Adds the saved totals to the device sample and enforces the workout limits. When a limit is
     * reached and the trainer has auto restart, the current totals become the new base, the
     * restart counter is incremented from the sample's counter and SPORT_WEITERSTART is posted;
     * otherwise mSportDataAutoStop is set, SPORT_STOP is posted and a maximum dialog is requested.
     * Limits are compared against the original device values, not the accumulated ones.
     */
    private void sportData_checkStop_Empfangsdaten(SportData sportData) {
        if (sportData == null) {
            MyLog.error("sportdata==null");
            return;
        }

        // Wenn es ein Errorrestart war, soll es beim gleichen bleiben damit weiter gerechnet wird
        if (!bSportData_Error_Aktiv) {
            //
            // nach einem weiterstart die alten daten mit hinzu addieren
            //
            if (sportData.getWeiterStartCounter() != weiterStartCounter &&
                    sportData.getAllTimeInSecond() >= 5) { // nur wenn mehr als 5 Sekunden absolviert wurde, dann wird wohl umgeschaltet. sonst gleich nochmal den ersten wert rechnen
                // While the sample carries a restart counter other than weiterStartCounter, the
                // older base saveOldSportData is added and the limit checks are skipped for this
                // sample. Example: a limit hit with counter 0 sets weiterStartCounter to 1;
                // samples still carrying 0 get saveOldSportData, samples carrying 1 get
                // saveSportData. Below 5 seconds of total time the normal base is added instead.
                MyLog.info("Weiterstart: Noch die alte Daten addieren.");
                sportData.addSportData(saveOldSportData); // die Werte nach der Umschaltung hinzufügen
                MyLog.info("Weiterstart: addSportData saveOldSportData: " + saveOldSportData.toString());
                return;
            }
            sportData.addSportData(saveSportData); // Aktuelle Daten zu den alten rechnen
            if (MyHomeFIT.DEBUG_HOMETRAINER_DATA)
                MyLog.info("Weiterstart: addSportData saveSportData: " + saveSportData.toString());
        }

        // Second half of an automatic stop: the first SPORT_STOP arrives while aktiv is 1 and only
        // pauses; once the device reports 2, this posts another SPORT_STOP, which the handler
        // turns into a reset.
        if (mSportDataAktiv == 2 && mSportDataAutoStop) { // Bei mSportDataAktiv==2 werden keine Ticks mehr vom Hometrainer geholt
            MyLog.warn("Autostop");
            mSportDataAutoStop = false;
            EventBus.getDefault().post(new EventBus_Event(Event.SPORT_STOP));
            return;
        }

        // Outside a workout, a near-maximum distance reported by one protocol type posts its
        // dialog once; the flag is cleared again on each SPORT_CONNECT.
        if (sportData.getOriginal_distanceInMeter() >= 99900 && user != null && hometrainer != null && hometrainer.getProtokoll_Typ() == HometrainerType.Laufband_iConsole_2 && mSportDataAktiv == 0 && !maxDistanziConsoleShowDialog) {
            MyLog.info("Max Distanz bei Verbindung empfangen");
            maxDistanziConsoleShowDialog = true;
            EventBus.getDefault().post(new EventBus_Event(Event.MSG_DEVICE_MAXIMUM_ICONSOLE));
        }

        // All limit checks below apply only while aktiv is 1.
        if (mSportDataAktiv != 1)
            return;

        // Time limit in minutes: 99, or 300 when the trainer has no stop limit.
        int timeOutTimeInMin = 99;
        if (hometrainer != null && hometrainer.hasNoStopLimit())
            timeOutTimeInMin = 5 * 60;

        //
        // Workout Autostop nach einer bestimmten Zeit
        //
        if (sportData.getOriginal_timeMinute() >= timeOutTimeInMin && sportData.getOriginal_timeSecond() >= 0) {

            // The old base is copied away before being overwritten, so samples still carrying the
            // old counter can keep adding it.
            if (user != null && hometrainer != null && hometrainer.hasAutoRestart()) { // weiterlaufen ohne stop
                saveSportData.copyTo(saveOldSportData); // Werte vorm resetten nich verlieren
                sportData.copyTo(saveSportData);

                // The counter is taken from the sample rather than from the field, so it stays in
                // step with what the device reports.
                weiterStartCounter = sportData.getWeiterStartCounter();
                weiterStartCounter++; // wegen dem AutoWeiterstart

                MyLog.info("Neustart fuer Aktivitaet (Time) WeiterStart Counter: " + weiterStartCounter);
                EventBus.getDefault().post(new EventBus_Event(Event.SPORT_WEITERSTART, weiterStartCounter));
                mFirebaseAnalytics.logEvent("Limit_Fix_Time", new Bundle());
                return;
            } else {

                // No return here, so the calorie, stroke and distance checks can still post
                // further SPORT_STOP events for the same sample.
                MyLog.warn("finish time >" + timeOutTimeInMin);
                mSportDataAutoStop = true;
                EventBus.getDefault().post(new EventBus_Event(Event.SPORT_STOP));
                // Popupfenster OK zum Reseten
                EventBus.getDefault().post(new EventBus_Event(Event.MSG_DEVICE_MAXIMUM, AnzeigeTyp.Time.id()));
                mFirebaseAnalytics.logEvent("Limit_Stop_Time", new Bundle());
            }
        }

        //
        // Workout Autostop nach einer bestimmten Kalorienzahl
        //
        if (sportData.getOriginal_calorie() >= 9900) {

            // Same auto-restart handling as the time limit, triggered at 9900 calories.
            if (user != null && hometrainer != null && hometrainer.hasAutoRestart()) { // weiterlaufen ohne stop
                saveSportData.copyTo(saveOldSportData); // Werte vorm resetten nich verlieren
                sportData.copyTo(saveSportData);
                weiterStartCounter = sportData.getWeiterStartCounter();
                weiterStartCounter++; // wegen dem AutoWeiterstart
                MyLog.info("Neustart fuer Aktivitaet (Calorie) WeiterStart Counter: " + weiterStartCounter);
                EventBus.getDefault().post(new EventBus_Event(Event.SPORT_WEITERSTART, weiterStartCounter));
                mFirebaseAnalytics.logEvent("Limit_Fix_Calorie", new Bundle());
                return;
            } else {

                MyLog.warn("finish calorie > 9900");
                mSportDataAutoStop = true;
                EventBus.getDefault().post(new EventBus_Event(Event.SPORT_STOP));
                // Popupfenster OK zum Reseten
                EventBus.getDefault().post(new EventBus_Event(Event.MSG_DEVICE_MAXIMUM, AnzeigeTyp.Calorie.id()));
                mFirebaseAnalytics.logEvent("Limit_Stop_Calorie", new Bundle());
            }
        }

        //
        // Workout Autostop nach einer bestimmten Rudereinheiten
        //
        if (sportData.getOriginal_strokes() >= 9900 && user != null && hometrainer != null && hometrainer.isRower()) {

            // The 9900 stroke limit applies only to rowers.
            if (user != null && hometrainer != null && hometrainer.hasAutoRestart()) { // weiterlaufen ohne stop
                saveSportData.copyTo(saveOldSportData); // Werte vorm resetten nich verlieren
                sportData.copyTo(saveSportData);
                weiterStartCounter = sportData.getWeiterStartCounter();
                weiterStartCounter++; // wegen dem AutoWeiterstart
                MyLog.info("Neustart fuer Aktivitaet (Stroke) WeiterStart Counter: " + weiterStartCounter);
                EventBus.getDefault().post(new EventBus_Event(Event.SPORT_WEITERSTART, weiterStartCounter));
                mFirebaseAnalytics.logEvent("Limit_Fix_Stroke", new Bundle());
                return;
            } else {

                MyLog.warn("finish stroke > 9900");
                mSportDataAutoStop = true;
                EventBus.getDefault().post(new EventBus_Event(Event.SPORT_STOP));
                // Popupfenster OK zum Reseten
                EventBus.getDefault().post(new EventBus_Event(Event.MSG_DEVICE_MAXIMUM, AnzeigeTyp.Stroke.id()));
                mFirebaseAnalytics.logEvent("Limit_Stop_Stroke", new Bundle());
            }
        }

        //
        // Workout Autostop nach einer bestimmten Länge
        //

        int distanceInKmLimit = 99900;
        // Distance limit in meters, compared against the original value: 99900, or 999900 when the
        // trainer has no stop limit.
        if (hometrainer != null && hometrainer.hasNoStopLimit())
            distanceInKmLimit = 999900;

        if (sportData.getOriginal_distanceInMeter() >= distanceInKmLimit) {

            // weiterlaufen ohne stop

            if (user != null && hometrainer != null && hometrainer.hasAutoRestart()) {
                saveSportData.copyTo(saveOldSportData); // Werte vorm resetten nich verlieren
                sportData.copyTo(saveSportData);

                weiterStartCounter = sportData.getWeiterStartCounter();
                weiterStartCounter++; // wegen dem AutoWeiterstart

                MyLog.info("Neustart fuer Aktivitaet (Distance) WeiterStart Counter: " + weiterStartCounter);
                EventBus.getDefault().post(new EventBus_Event(Event.SPORT_WEITERSTART, weiterStartCounter));
                mFirebaseAnalytics.logEvent("Limit_Fix_Distance", new Bundle());
                return;
            } else {

                // The dialog depends on the protocol type and on less than 10 seconds of total
                // time; every other case gets the generic distance maximum dialog.
                MyLog.warn("finish distance > " + distanceInKmLimit);
                mSportDataAutoStop = true;
                EventBus.getDefault().post(new EventBus_Event(Event.SPORT_STOP));
                // nur bei der 99km meldung popup. wenn Auto Reset gewollt ist, darf keine meldung kommen
                if (hometrainer.getProtokoll_Typ() == HometrainerType.Laufband_iConsole_2 && sportData.getAllTimeInSecond() < 10)
                    EventBus.getDefault().post(new EventBus_Event(Event.MSG_DEVICE_MAXIMUM_ICONSOLE));
                else
                    // Popupfenster OK zum Reseten
                    EventBus.getDefault().post(new EventBus_Event(Event.MSG_DEVICE_MAXIMUM, AnzeigeTyp.Distance.id()));
                mFirebaseAnalytics.logEvent("Limit_Stop_Distance", new Bundle());
            }
        }
    }


    /**
     * Guards the out-of-workout maximum distance dialog so it is posted once per connect.
     */
    private boolean maxDistanziConsoleShowDialog = false;

    /**
     * Restart counter expected from the device after the last automatic restart; 0 after a reset,
     * a stop or an applied error snapshot.
     */
    private int weiterStartCounter = 0;
    /**
     * Accumulated totals up to the last automatic restart or error resume, added to every later
     * sample.
     */
    private SportData saveSportData = new SportData();
    private SportData saveOldSportData = new SportData(); // Wenn eine Aktivitaet weitergestartet wurde (Weitermachen) und es wurde vorher schonmal gestartet (automatik), dann müssen die alten Daten hochgerechnet werden
    /**
     * Copy of the previously processed sample; read by the override and database helpers, by
     * onError and by the speech check.
     */
    private SportData sportData_Last = new SportData();

    /**
     * Ends the workout when the processed sample flags an external program stop; it only acts
     * while running with a user, a working target and no automatic stop pending, and clears the
     * flag on the sample so it is handled once.
     */
    private void sportData_checkStop_Overridedaten(SportData sportData) {
        if (sportData == null) {
            MyLog.error("sportdata==null");
            return;
        }

        if (mSportDataAktiv != 1)
            return;

        // Nur bei gestartetem Training

        if (user == null || sportTargetAktuell == null) {
            MyLog.info("sportTarget_Aktuell == null");
            return;
        }

        if (mSportDataAutoStop) {
            MyLog.info("Autostop aktiv");
            return;
        }

        if (!sportData.isExtProgramStop())
            return;
        sportData.setExtProgramStop(false);

        MyLog.info("finish ext program");
        mSportDataAutoStop = true;
        EventBus.getDefault().post(new EventBus_Event(Event.SPORT_STOP));
    }


    /**
     * UID of the last finished event reported by the database helper; used for the exit result and
     * the heart-rate measurement save, and cleared on SPORTACTIVITY_EXIT.
     */
    private long mSportFinal_UID = 0;

    //implement interface SportData_To_Database_Interface
    @Override
    public void onEventEnd(long uid) {
        MyLog.info("uid:" + uid);
        mSportFinal_UID = uid;
    }


    // implement interface SportData_Calc
    @Override
    public void onSetNewWatt(float newWatt) {
        // The four setters forward values requested by SportData_Calc to the connector and drop
        // them while no connector exists.
        if (connector_HomeTrainer != null)
            connector_HomeTrainer.setWatt(newWatt);
    }
    @Override
    public void onSetNewLevel(float newLevel) {
        if (connector_HomeTrainer != null)
            connector_HomeTrainer.setLevel(newLevel);
    }
    @Override
    public void onSetNewIncline(float newIncline) {
        if (connector_HomeTrainer != null)
            connector_HomeTrainer.setIncline(newIncline);
    }
    @Override
    public void onSetNewLevelIncline(float newLevel, float newIncline) {
        if (connector_HomeTrainer != null)
            connector_HomeTrainer.setLevelIncline(newLevel, newIncline);
    }




    /**
     * Hands each start request with its extras to the background handler, so every start,
     * including repeated ones, is queued and handled in order.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        MyLog.info("");

        // We got an intent, send it to the message queue
        Message msg = mServiceHandler.obtainMessage();
        msg.arg1 = startId;

        //Handle aus Bundle laden
        if (intent != null) {
            // Without an intent the message carries no data and the handler treats it as command
            // 0.
            msg.setData(intent.getExtras());
        }

        mServiceHandler.sendMessage(msg);

        // Service doesn't get restarted
        return Service.START_NOT_STICKY;
    }


    /**
     * Binds ChannelService with BIND_AUTO_CREATE; the binder arrives later through
     * mChannelServiceConnection.
     */
    private void doBindChannelService() {
        MyLog.info("doBindChannelService...");

        Intent channelService = new Intent(this, ChannelService.class);
        mChannelServiceBound = bindService(channelService
                , mChannelServiceConnection
                , Context.BIND_AUTO_CREATE);

        if (!mChannelServiceBound) {
            doUnbindChannelService();
        }
        MyLog.info("  Channel Service binding = " + mChannelServiceBound);

        MyLog.info("...doBindChannelService");
    }

    /**
     * Casts the binder to ChannelServiceComm; it is cleared when the service disconnects, after
     * which onSportData stops forwarding values.
     */
    private ServiceConnection mChannelServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className
                , IBinder serviceBinder) {
            MyLog.info("mChannelServiceConnection.onServiceConnected...");

            mChannelService = (ChannelService.ChannelServiceComm) serviceBinder;

            MyLog.info("...mChannelServiceConnection.onServiceConnected");
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            MyLog.info("mChannelServiceConnection.onServiceDisconnected...");
            mChannelService = null;

            MyLog.info("...mChannelServiceConnection.onServiceDisconnected");
        }
    };

    /**
     * Unbinds only when a binding was recorded, so repeated calls do nothing.
     */
    private void doUnbindChannelService() {
        MyLog.info("");

        if (mChannelServiceBound) {
            MyLog.info("unbindService");
            unbindService(mChannelServiceConnection);
            mChannelServiceBound = false;
        }
    }

    /**
     * Releases every heart-rate service before a different heart-rate sensor is started, so only
     * one heart-rate source stays bound; the CSC service is handled separately.
     */
    private void doUnbindALL_HR_Service() {
        doUnbindHR_BTleService();
        doUnbindHR_ANTplusService();
        doUnbindChileaf_BTleService();
        doUnbindPolar_BTleService();
    }

    /**
     * The bound flag takes the result of bindService and stays false if binding throws; the
     * connection callback sets it to true once the service connects.
     */
    private void doBindHR_BTleService() {
        MyLog.info("");

        try {
            Intent heartrateBTLEService = new Intent(this, HR_BTleService.class);
            mHR_BTleServiceBound = bindService(heartrateBTLEService
                    , mHR_BTleServiceConnection
                    , BIND_AUTO_CREATE);
        } catch (Exception e) {
            MyLog.error(e.getMessage());
        }
        if (!mHR_BTleServiceBound) {
            doUnbindHR_BTleService();
        }
        MyLog.info("  HR BTle Service binding = " + mHR_BTleServiceBound);
    }

    /**
     * Stores the service reference that SPORT_SET_SENSOR_DEVICE uses to compare the connected
     * address with the configured sensor.
     */
    private ServiceConnection mHR_BTleServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder serviceBinder) {
            MyLog.info("onServiceConnected...");

            mHR_BTleServiceBinder = (HR_BTleService.HR_BTleServiceBinder) serviceBinder;
            mHR_BTleService = mHR_BTleServiceBinder.getService();

            mHR_BTleServiceBound = true;

            MyLog.info("....onServiceConnected");
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            MyLog.info("mHR_BTleServiceConnection.onServiceDisconnected...");

            mHR_BTleServiceBound = false;
            mHR_BTleService = null;
            mHR_BTleServiceBinder = null;

            MyLog.info("...HR_BTleService.HR_BTleServiceBinder");
        }
    };

    private void doUnbindHR_BTleService() {
        MyLog.info("");

        if (mHR_BTleServiceBound) {
            MyLog.info("unbindService");
            unbindService(mHR_BTleServiceConnection);
            mHR_BTleServiceBound = false;
        }
    }

    /**
     * Same binding pattern as the heart-rate service, for the cadence and speed sensor service.
     */
    private void doBindCSC_BTleService() {
        MyLog.info("");

        try {
            Intent cscBTLEService = new Intent(this, CSC_BTleService.class);
            mCSC_BTleServiceBound = bindService(cscBTLEService
                    , mCSC_BTleServiceConnection
                    , BIND_AUTO_CREATE);
        } catch (Exception e) {
            MyLog.error(e.getMessage());
        }
        if (!mCSC_BTleServiceBound) {
            doUnbindCSC_BTleService();
        }
        MyLog.info("  CSC BTle Service binding = " + mCSC_BTleServiceBound);
    }

    private ServiceConnection mCSC_BTleServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder serviceBinder) {
            MyLog.info("onServiceConnected...");

            mCSC_BTleServiceBinder = (CSC_BTleService.CSC_BTleServiceBinder) serviceBinder;
            mCSC_BTleService = mCSC_BTleServiceBinder.getService();

            mCSC_BTleServiceBound = true;

            MyLog.info("....onServiceConnected");
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            MyLog.info("mCSC_BTleServiceConnection.onServiceDisconnected...");

            mCSC_BTleServiceBound = false;
            mCSC_BTleService = null;
            mCSC_BTleServiceBinder = null;

            MyLog.info("...CSC_BTleService.CSC_BTleServiceBinder");
        }
    };

    private void doUnbindCSC_BTleService() {
        MyLog.info("");

        if (mCSC_BTleServiceBound) {
            MyLog.info("unbindService");
            unbindService(mCSC_BTleServiceConnection);
            mCSC_BTleServiceBound = false;
        }
    }

    /**
     * Same binding pattern as the heart-rate service.
     */
    private void doBindChileaf_BTleService() {
        MyLog.info("");

        try {
            Intent cscBTLEService = new Intent(this, Chileaf_BTleService.class);
            mChileaf_BTleServiceBound = bindService(cscBTLEService
                    , mChileaf_BTleServiceConnection
                    , BIND_AUTO_CREATE);
        } catch (Exception e) {
            MyLog.error(e.getMessage());
        }
        if (!mChileaf_BTleServiceBound) {
            doUnbindChileaf_BTleService();
        }
        MyLog.info("  Chileaf BTle Service binding = " + mChileaf_BTleServiceBound);
    }

    private ServiceConnection mChileaf_BTleServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder serviceBinder) {
            MyLog.info("onServiceConnected...");

            mChileaf_BTleServiceBinder = (Chileaf_BTleService.Chileaf_BTleServiceBinder) serviceBinder;
            mChileaf_BTleService = mChileaf_BTleServiceBinder.getService();

            mChileaf_BTleServiceBound = true;

            MyLog.info("....onServiceConnected");
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            MyLog.info("mChileaf_BTleServiceConnection.onServiceDisconnected...");

            mChileaf_BTleServiceBound = false;
            mChileaf_BTleService = null;
            mChileaf_BTleServiceBinder = null;

            MyLog.info("...Chileaf_BTleService.Chileaf_BTleServiceBinder");
        }
    };

    private void doUnbindChileaf_BTleService() {
        MyLog.info("");

        if (mChileaf_BTleServiceBound) {
            MyLog.info("unbindService");
            unbindService(mChileaf_BTleServiceConnection);
            mChileaf_BTleServiceBound = false;
        }
    }


    /**
     * Same binding pattern as the heart-rate service.
     */
    private void doBindPolar_BTleService() {
        MyLog.info("");

        try {
            Intent polarBTLEService = new Intent(this, Polar_BTleService.class);
            mPolar_BTleServiceBound = bindService(polarBTLEService
                    , mPolar_BTleServiceConnection
                    , BIND_AUTO_CREATE);
        } catch (Exception e) {
            MyLog.error(e.getMessage());
        }
        if (!mPolar_BTleServiceBound) {
            doUnbindPolar_BTleService();
        }
        MyLog.info("  Polar BTle Service binding = " + mPolar_BTleServiceBound);
    }

    private ServiceConnection mPolar_BTleServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder serviceBinder) {
            MyLog.info("onServiceConnected...");

            mPolar_BTleServiceBinder = (Polar_BTleService.Polar_BTleServiceBinder) serviceBinder;
            mPolar_BTleService = mPolar_BTleServiceBinder.getService();

            mPolar_BTleServiceBound = true;

            MyLog.info("....onServiceConnected");
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            MyLog.info("mPolar_BTleServiceConnection.onServiceDisconnected...");

            mPolar_BTleServiceBound = false;
            mPolar_BTleService = null;
            mPolar_BTleServiceBinder = null;

            MyLog.info("...Polar_BTleService.Polar_BTleServiceBinder");
        }
    };

    private void doUnbindPolar_BTleService() {
        MyLog.info("");

        if (mPolar_BTleServiceBound) {
            MyLog.info("unbindService");
            unbindService(mPolar_BTleServiceConnection);
            mPolar_BTleServiceBound = false;
        }
    }


    /**
     * Same binding pattern for the ANT+ heart-rate service.
     */
    private void doBindHR_ANTplusService() {
        MyLog.info("");

        try {
            Intent heartrateANTService = new Intent(this, HR_ANTplusService.class);
            mHR_ANTplusServiceBound = bindService(heartrateANTService
                    , mHR_ANTplusServiceConnection
                    , BIND_AUTO_CREATE);
        } catch (Exception e) {
            MyLog.error(e.getMessage());
        }
        if (!mHR_ANTplusServiceBound) {
            doUnbindHR_ANTplusService();
        }
        MyLog.info("  ANTplus Service binding = " + mHR_ANTplusServiceBound);
    }

    private ServiceConnection mHR_ANTplusServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder serviceBinder) {
            MyLog.info("onServiceConnected...");

            mHR_ANTplusServiceBinder = (HR_ANTplusService.HR_ANTplusServiceBinder) serviceBinder;
            mHR_ANTplusService = mHR_ANTplusServiceBinder.getService();

            mHR_ANTplusServiceBound = true;

            MyLog.info("....onServiceConnected");
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            MyLog.info("mHR_ANTplusServiceConnection.onServiceDisconnected...");

            mHR_ANTplusServiceBound = false;
            mHR_ANTplusService = null;
            mHR_ANTplusServiceBinder = null;

            MyLog.info("...HR_ANTplusService.HR_ANTplusServiceBinder");
        }
    };

    private void doUnbindHR_ANTplusService() {
        MyLog.info("");

        if (mHR_ANTplusServiceBound) {
            MyLog.info("unbindService");
            unbindService(mHR_ANTplusServiceConnection);
            mHR_ANTplusServiceBound = false;
        }
    }

    private FirebaseAnalytics mFirebaseAnalytics;

    /**
     * Creates the background thread for start commands, loads the active settings, builds the
     * database, override and calc helpers with this service as callback, registers for EventBus
     * events and listens for battery changes; stopServiceAktiv is cleared so sensor services may
     * be started.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        MyLog.info("");

        // Start commands run on this background-priority thread, not on the main thread where the
        // EventBus handler runs.
        HandlerThread thread = new HandlerThread("ServiceStartArguments", Process.THREAD_PRIORITY_BACKGROUND);
        thread.start();

        // Get the HandlerThread's Looper and use it for our Handler
        mServiceLooper = thread.getLooper();
        mServiceHandler = new ServiceHandler(mServiceLooper);

        sharedPref = PreferenceManager.getDefaultSharedPreferences(this);

        user = AktivSettings.getInstance().getAktivUser();
        hometrainer = AktivSettings.getInstance().getAktivHometrainer();
        zielSportTarget = AktivSettings.getInstance().getZielSportTarget();

        MyHomeFITRepository myHomeFITRepository = ((MyHomeFIT) getApplication()).appContainer.myHomeFITRepository;

        sportData_to_Database = new SportData_To_Database(this, this);
        sportData_Override = new SportData_Override(this);
        sportData_Calc = new SportData_Calc(this);

        stopServiceAktiv = false;

        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);

        EventBus.getDefault().register(this);

        // ACTION_BATTERY_CHANGED is a sticky broadcast, so the receiver gets the current level
        // right after registering.
        registerReceiver(mBatInfoReceiver, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
    }

    private SportData_To_Database sportData_to_Database;
    private SportData_Override sportData_Override;
    private SportData_Calc sportData_Calc;

    /**
     * Converts level and scale into a percentage with integer division, e.g. level 45 of scale 100
     * gives 45 and level 3 of scale 4 gives 75; a missing extra or a zero scale stores -1.
     */
    private final BroadcastReceiver mBatInfoReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            int level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
            int scale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, -1);

            int batteryLevel=-1;
            if(level>=0 && scale>0)
                 batteryLevel= (level * 100) / scale;

            AktivSettings.getInstance().setBatterylevel(batteryLevel);
        }
    };

    /**
     * Set in onDestroy; the delayed start methods check it so that a service being destroyed does
     * not bind new sensor services.
     */
    private boolean stopServiceAktiv;

    /**
     * Runs 2 s after SPORT_SET_SENSOR_DEVICE. If the sensor service is still running it is asked
     * to connect via BTLE_CSC_CONNECT instead of being bound again, and after onDestroy it is
     * unbound instead.
     */
    private void startNewBTleCSCDevice() {
        MyLog.info("");

        if (stopServiceAktiv) {
            MyLog.warn("Service_Hometrainer wurde schon beendet. Nichtmehr starten");
            if (Utils.isMyServiceRunning(this, CSC_BTleService.class)) {
                MyLog.warn("Stoppe nochmal CSC_BTleService");
                doUnbindCSC_BTleService();
            }
            return;
        }

        if (Utils.isMyServiceRunning(this, CSC_BTleService.class)) {
            MyLog.info("CSC_BTleService ist noch aktiv");
            EventBus.getDefault().post(new EventBus_Event(Event.BTLE_CSC_CONNECT, true));
            return;
        }

        doBindCSC_BTleService();
    }

    /**
     * Same decision sequence as startNewBTleCSCDevice; its connect event carries false.
     */
    private void startNewBTleChileafDevice() {
        MyLog.info("");
        if (stopServiceAktiv) {
            MyLog.warn("Service_Hometrainer wurde schon beendet. Nichtmehr starten");
            if (Utils.isMyServiceRunning(this, Chileaf_BTleService.class)) {
                MyLog.warn("Stoppe nochmal Chileaf_BTleService");
                doUnbindChileaf_BTleService();
            }
            return;
        }
        if (Utils.isMyServiceRunning(this, Chileaf_BTleService.class)) {
            MyLog.info("Chileaf_BTleService ist noch aktiv");
            EventBus.getDefault().post(new EventBus_Event(Event.BTLE_CHILEAF_CONNECT, false));
            return;
        }
        doBindChileaf_BTleService();
    }

    /**
     * Returns without doing anything below Android 7 (API 24); otherwise follows the same sequence
     * as the other start methods.
     */
    private void startNewBTlePolarDevice() {
        MyLog.info("");

        // Polar benötigt Android 7 od  mehr
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
            MyLog.warn("Dieser Sensor kann unter Android 7 nicht genutzt werden");
            return;
        }

        if (stopServiceAktiv) {
            MyLog.warn("Service_Hometrainer wurde schon beendet. Nichtmehr starten");
            if (Utils.isMyServiceRunning(this, Polar_BTleService.class)) {
                MyLog.warn("Stoppe nochmal Polar_BTleService");
                doUnbindPolar_BTleService();
            }
            return;
        }
        if (Utils.isMyServiceRunning(this, Polar_BTleService.class)) {
            MyLog.info("Polar_BTleService ist noch aktiv");
            EventBus.getDefault().post(new EventBus_Event(Event.BTLE_POLAR_CONNECT, false));
            return;
        }
        doBindPolar_BTleService();
    }

    /**
     * Same decision sequence for the Bluetooth heart-rate service, whose connect event carries
     * true.
     */
    private void startNewBTleHRDevice() {
        MyLog.info("");
        if (stopServiceAktiv) {
            MyLog.warn("Service_Hometrainer wurde schon beendet. Nichtmehr starten");
            if (Utils.isMyServiceRunning(this, HR_BTleService.class)) {
                MyLog.warn("Stoppe nochmal HeartrateBTLEDevice");
                doUnbindHR_BTleService();
            }
            return;
        }
        if (Utils.isMyServiceRunning(this, HR_BTleService.class)) {
            MyLog.info("HeartrateBTLEDevice ist noch aktiv");
            EventBus.getDefault().post(new EventBus_Event(Event.BTLE_HR_CONNECT, true));
            return;
        }
        doBindHR_BTleService();
    }

    /**
     * Same decision sequence for the ANT+ service; its connect event carries no flag.
     */
    private void startNewANTplusHRDevice() {
        MyLog.info("");
        if (stopServiceAktiv) {
            MyLog.warn("Service_Hometrainer wurde schon beendet. Nichtmehr starten");
            if (Utils.isMyServiceRunning(this, HR_ANTplusService.class)) {
                MyLog.warn("Stoppe nochmal HeartrateBTLEDevice");
                doUnbindHR_ANTplusService();
            }
            return;
        }
        if (Utils.isMyServiceRunning(this, HR_ANTplusService.class)) {
            MyLog.info("HeartrateANTplusDevice ist noch aktiv");
            EventBus.getDefault().post(new EventBus_Event(Event.ANT_PLUS_CONNECT));
            return;
        }
        doBindHR_ANTplusService();
    }

    /**
     * The timer methods are synchronized on the service, so a tick rescheduling itself on a timer
     * thread and a clear from the main thread cannot leave two timers.
     */
    private synchronized void clearSecondTimer() {
        if (mTimeSecond != null) {
            mTimeSecond.cancel();
            mTimeSecond.purge();
            mTimeSecond = null;
        }
    }

    /**
     * Schedules a single tick 1 s ahead; executeTimeSecond reschedules it, giving a chain of ticks
     * that only clearSecondTimer ends.
     */
    private synchronized void startSecondTimer() {
        clearSecondTimer();

        try {
            // Daemon timer thread, so it does not keep the process alive.
            mTimeSecond = new Timer("timeSecond", true);
            mTimeSecond.schedule(new TimerTask() {
                @Override
                public void run() {
                    executeTimeSecond();
                }
            }, timeSecond);
        } catch (Exception e) {
            MyLog.error(e.getMessage());
        }
    }

    /**
     * Posts the pulse before scheduling the next tick, so each interval is 1 s plus the posting
     * time.
     */
    private void executeTimeSecond() {
        EventBus.getDefault().post(new EventBus_Event(Event.MSG_PULSE_SECOND));
        startSecondTimer();
    }

    private synchronized void clearMessenTimer() {
        if (mTimeoutMessen != null) {
            if (MyHomeFIT.DEBUG_HOMETRAINER_DATA)
                MyLog.info("Clear");
            mTimeoutMessen.cancel();
            mTimeoutMessen.purge();
            mTimeoutMessen = null;
        }
    }

    /**
     * Seconds remaining in the heart-rate measuring countdown; set to 60 by
     * SPORT_HRC_MESSEN_START.
     */
    private int mTimeoutMessenCount = 0;

    private synchronized void startMessenTimer() {
        clearMessenTimer();
        if (MyHomeFIT.DEBUG_HOMETRAINER_DATA)
            MyLog.info("");

        mTimeoutMessen = new Timer("timeoutMessenTimer", true);
        mTimeoutMessen.schedule(new TimerTask() {
            @Override
            public void run() {
                executeTimeOutMessen();
            }
        }, timeOutMessen);
    }

    /**
     * Counts down one per second: starting from 60, ticks post progress 59 down to 1 and
     * reschedule, and the 60th tick reaches 0 and posts SPORT_HRC_MESSEN_STOP with result 1, which
     * saves the start and end heart rate.
     */
    private void executeTimeOutMessen() {
        if (MyHomeFIT.DEBUG_HOMETRAINER_DATA)
            MyLog.info("");

        mTimeoutMessenCount--; // habe nen sekunden timer
        if (mTimeoutMessenCount > 0) {
            if (MyHomeFIT.DEBUG_HOMETRAINER_DATA)
                MyLog.info("Messen Time: " + mTimeoutMessenCount);
            EventBus.getDefault().post(new EventBus_Event(Event.MSG_TO_PROGRESSBAR, mTimeoutMessenCount));
            startMessenTimer();
        } else {
            MyLog.info("Fertig Messen");
            EventBus.getDefault().post(new EventBus_Event(Event.SPORT_HRC_MESSEN_STOP, 1));
        }
    }

    private synchronized void clearTimeOut() {
        if (mTimeout != null) {
            if (MyHomeFIT.DEBUG_HOMETRAINER_DATA)
                MyLog.info("Clear");
            mTimeout.cancel();
            mTimeout.purge();
            mTimeout = null;
        }
    }

    /**
     * Started by MSG_HIDE_APP; runs executeTimeOut 20 s later.
     */
    private synchronized void startTimeOut() {
        clearTimeOut();
        if (MyHomeFIT.DEBUG_HOMETRAINER_DATA)
            MyLog.info("");

        mTimeout = new Timer("timeoutTimer_Service", true);
        mTimeout.schedule(new TimerTask() {
            @Override
            public void run() {
                executeTimeOut();
            }
        }, timeOut);
    }

    /**
     * While the app is visible the check ends without rescheduling, so a new MSG_HIDE_APP is
     * needed to start it again. While hidden, it stops the external display and the service if the
     * state is StateDevice.NONE or the trainer is a simulator; in any other state it checks again
     * after another 20 s.
     */
    private void executeTimeOut() {
        if (MyHomeFIT.DEBUG_HOMETRAINER_DATA)
            MyLog.info("");

        if (MyLifecycleHandler.isApplicationVisible()) {
            // Es ist eine popup aktiv oder die App ist wieder sichtbar
            MyLog.info("Noch FloatingPopup oder wieder Sichtbar");
            return;
        }

        if (mConnectionStateDevice == StateDevice.NONE || hometrainer.isSimulator()) {
            MyLog.warn("");

            // Immer auch das eventuell verbundene Extern Display beenden
            EventBus.getDefault().post(new EventBus_Event(Event.SERVICE_EXTERNDISPLAY_STOP));

            stopSelf();
        } else {
            if (MyHomeFIT.DEBUG_HOMETRAINER_DATA)
                MyLog.info("Noch verbunden");
            startTimeOut();
        }
    }

    private synchronized void clearTimeOutExit() {
        if (mTimeoutExit != null) {
            if (MyHomeFIT.DEBUG_HOMETRAINER_DATA)
                MyLog.info("Clear");
            mTimeoutExit.cancel();
            mTimeoutExit.purge();
            mTimeoutExit = null;
        }
    }

    /**
     * Does nothing unless the exit preference is on; then it shows a reminder toast 2 s later if
     * the app is still hidden and the device connected, and schedules executeTimeOutExit 6 minutes
     * ahead.
     */
    private synchronized void startTimeOutExit() {
        MyLog.info("");

        clearTimeOutExit();

        if (mTimeoutExit != null) {
            if (MyHomeFIT.DEBUG_HOMETRAINER_DATA)
                MyLog.info("Clear");
            mTimeoutExit.cancel();
            mTimeoutExit.purge();
            mTimeoutExit = null;
        }

        // The preference defaults to false, so without the setting the exit check never runs.
        Boolean pref_key_exit_app = sharedPref.getBoolean("pref_key_exit_app", false);
        if (!pref_key_exit_app) {
            MyLog.info("No startTimeOutExit");
            return;
        }

        try {
            // The toast is posted to the main looper because this method also runs on a timer
            // thread when rescheduled from executeTimeOutExit.
            Handler handler = new Handler(Looper.getMainLooper());
            Runnable runnable = new Runnable() {
                @Override
                public void run() {
                    if (!MyLifecycleHandler.isApplicationVisible() && mConnectionStateDevice == StateDevice.CONNECTED)
                        Toast.makeText(getApplicationContext(), getApplicationContext().getString(R.string.notification_info_text), Toast.LENGTH_LONG).show();
                }
            };
            handler.postDelayed(runnable, 2000);
        } catch (Exception e) {
            MyLog.error(e.getMessage());
        }

        if (MyHomeFIT.DEBUG_HOMETRAINER_DATA)
            MyLog.info("");

        mTimeoutExit = new Timer("timeoutTimerExit", true);
        mTimeoutExit.schedule(new TimerTask() {
            @Override
            public void run() {
                executeTimeOutExit();
            }
        }, timeOutExit);
    }

    /**
     * Rechecks visibility and the preference because either may have changed during the 6 minutes.
     * A running or paused workout postpones the exit by another 6 minutes; e.g. hidden at 0 s with
     * a workout ending at 500 s gives checks at 360 s and 720 s, and only the second one
     * disconnects. Otherwise it shows the exit notification and posts
     * SPORT_CONNECTOR_DISCONNECT_CLOSE.
     */
    private void executeTimeOutExit() {
        MyLog.info("");

        if (MyLifecycleHandler.isApplicationVisible()) {
            // Es ist eine popup aktiv oder die App ist wieder sichtbar
            MyLog.info("Noch FloatingPopup oder wieder Sichtbar");
            return;
        }

        Boolean pref_key_exit_app = sharedPref.getBoolean("pref_key_exit_app", false);
        if (!pref_key_exit_app) {
            MyLog.info("No startTimeOutExit");
            return;
        }

        if (mSportDataAktiv > 0) {
            if (MyHomeFIT.DEBUG_HOMETRAINER_DATA)
                MyLog.info("Noch Aktives Workout");
            startTimeOutExit();
            return;
        }

        NotificationManager mNotificationManager = (NotificationManager) getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);
        if (mNotificationManager != null) {
            try {
                // Uses notification id 2, so a repeated exit replaces the earlier info
                // notification rather than adding another.
                mNotificationManager.notify(2, NotificationCreator.getNotificationInfoExit(getApplicationContext()));
            } catch (Exception e) {
                MyLog.error(e.getMessage());
            }
        }

        MyLog.warn("Disconnect");
        EventBus.getDefault().post(new EventBus_Event(Event.SPORT_CONNECTOR_DISCONNECT_CLOSE));
    }

    /**
     * Earliest time for the next periodic announcement, in epoch milliseconds.
     */
    private long aktuellSpeakTimeInMS;

    /**
     * Builds spoken announcements from a sample and posts them as MSG_SPEAK. It detects a start by
     * comparing with sportData_Last, so it has to run before that field is overwritten. While
     * aktiv is 0 it only pushes the next announcement 10 s ahead, so periodic status comes no
     * earlier than 10 s after the last idle sample.
     */
    private void generateSportData_Speak(SportData sportData) {
        String message = "";

        if (sportData.getAktiv() == 0) {
            aktuellSpeakTimeInMS = System.currentTimeMillis()+10000;
            return;
        }


        // Nur sprechen wenn wirklich gestartet wird
        if (sportData_Last.getAktiv()!=1 &&
                sportData.getAktiv() == 1) { // wurde aktiv

            message += getString(R.string.universaltext_start);
            message += "!";
            EventBus.getDefault().post(new EventBus_Event(Event.MSG_SPEAK, message));
        }

        // Every 10 s a status line is built: the pause text when aktiv is 2, heart rate when
        // hasHrc, distance when hasDistance, speed and rpm when hasSpeed, the last three only when
        // above zero. Speed is rounded to the nearest whole number, e.g. 7.6 + 0.5 = 8.1 gives 8.
        if (aktuellSpeakTimeInMS<=System.currentTimeMillis()) {
            aktuellSpeakTimeInMS = System.currentTimeMillis()+10000;

            message = "";

            if (sportData.getAktiv() == 2) {
                message += getString(R.string.sport_activity_pause_aktiv);
                message += "!";
            }

            if (hometrainer.hasHrc()) {
                message += ", ";
                message += getString(R.string.universaltext_herzfrequenz);
                message += " ";
                message += sportData.getHrc();
                message += " ";
                message += getString(R.string.universaltext_bpm);
            }

            if (hometrainer.hasDistance() && sportData.getDistanceInMeter() > 0) {
                message += ", ";
                message += getString(R.string.universaltext_distance);
                message += " ";
                message += sportData.getDistanceInMeter();
                message += " ";
                message += getString(R.string.universaltext_km);
            }

            if (hometrainer.hasSpeed() && sportData.getSpeed() > 0) {
                message += ", ";
                message += getString(R.string.universaltext_geschwindigkeit);
                message += " ";
                message += (int)(sportData.getSpeed() + 0.5f);
                message += " ";
                message += getString(R.string.universaltext_kmh);
            }

            if (hometrainer.hasSpeed() && sportData.getRpm() > 0) {
                message += ", ";
                message += getString(R.string.universaltext_umdrehungen);
                message += " ";
                message += sportData.getRpm();
                message += " ";
                message += getString(R.string.target_activity_rpm_rpm);
            }

            EventBus.getDefault().post(new EventBus_Event(Event.MSG_SPEAK, message));
        }
    }

    private TextToSpeech textToSpeech;

    /**
     * Creates the speech engine and selects the German locale once it reports any status other
     * than ERROR; speakText needs textToSpeech set by this.
     */
    private void speakText_Init() {
        MyLog.info("");

        textToSpeech = new TextToSpeech(getApplicationContext(), status -> {
            if(status != TextToSpeech.ERROR)
                textToSpeech.setLanguage(Locale.GERMANY);

        });
    }

    /**
     * QUEUE_FLUSH drops anything still queued or being spoken, so only the newest message is
     * heard.
     */
    private void speakText(String message) {
        MyLog.info("Speak: " + message);
        textToSpeech.speak(message, TextToSpeech.QUEUE_FLUSH, null);

    }

    /**
     * Plays one of two sounds scaled by the trainer's volume setting, e.g. 75 gives 0.75 for both
     * channels. Type 1 plays only when the next-sound option is on and the mode is Target_Ext or
     * Target_FTP, or a treadmill with electric level runs Target_Time; type 2 only needs the
     * end-sound option. Any other type plays nothing.
     */
    private void playSound(int type) {
        if (user!=null && hometrainer!=null) {
            // 0 = Standard
            // 1 = Next
            // 2 = Ende

            MyLog.info("PlaySound Type: " + type);

            float volume = (float) hometrainer.getSoundVolume() / 100;

            // Resources are looked up by name at runtime; getIdentifier returns 0 when a name is
            // not found.
            int beep1uriId = getResources().getIdentifier("boxingbell1kurz", "raw", getPackageName());

            int beep2uriId = getResources().getIdentifier("boxingbell", "raw", getPackageName());

            switch (type) {
                case 1:
                    if (!hometrainer.isSoundNext())
                        break;
                    if (zielSportTarget==null)
                        break;
                    if (zielSportTarget.getSportTargetMode() == SportTargetMode.Target_Ext ||
                            zielSportTarget.getSportTargetMode() == SportTargetMode.Target_FTP ||
                            hometrainer.isLaufband() && hometrainer.hasLevelElektrisch()&& zielSportTarget.getSportTargetMode() == SportTargetMode.Target_Time) {
                        MediaPlayer mediaPlayer = MediaPlayer.create(this, beep1uriId);

                        try {
                            if (mediaPlayer.isPlaying()) {
                                mediaPlayer.stop();
                                mediaPlayer.release();
                                mediaPlayer = MediaPlayer.create(this, beep1uriId);
                            }

                            mediaPlayer.setVolume(volume, volume);
                            // Each player releases itself when playback completes, since no
                            // reference to it is kept.
                            mediaPlayer.setOnCompletionListener(MediaPlayer::release);
                            mediaPlayer.start(); // no need to call prepare(); create() does that for you

                        } catch (Exception e) {
                            MyLog.error(e.getLocalizedMessage());
                        }
                    }
                    break;
                case 2:
                    if (!hometrainer.isSoundEnd())
                        break;

                    MediaPlayer mediaPlayer = MediaPlayer.create(this, beep2uriId);

                    try {
                        if (mediaPlayer.isPlaying()) {
                            mediaPlayer.stop();
                            mediaPlayer.release();
                            mediaPlayer = MediaPlayer.create(this, beep2uriId);
                        }

                        mediaPlayer.setVolume(volume, volume);
                        mediaPlayer.setOnCompletionListener(MediaPlayer::release);
                        mediaPlayer.start(); // no need to call prepare(); create() does that for you

                    } catch (Exception e) {
                        MyLog.error(e.getLocalizedMessage());
                    }
                    break;
            }
        }
    }

    @Override // from Service
    public IBinder onBind(Intent intent) {
        // We don't provide binding, so return null
        return null;
    }

    /**
     * Runs start commands on the background thread. It calls startForeground for every command,
     * which keeps the service in the foreground after startForegroundService; a failure is logged
     * and the command is still handled.
     */
    private final class ServiceHandler extends Handler {

        public ServiceHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            try {
                startForeground(NotificationCreator.getNotificationId(),
                        NotificationCreator.getNotification(getApplicationContext()));
            } catch (Exception e) {
                MyLog.error(e.getMessage());
            }

            MyLog.info("should be foreground now.");

            int commando=0;

            Bundle data = msg.getData();
            if (data!=null)
                commando = data.getInt(KEY_SERVICECOMMAND, 0);

            MyLog.info("Commando: " + commando);

            // default shares the 0 branch, so unknown commands behave like 0. Command 1 hands a
            // null sample to the database helper together with the last sample and posts the exit
            // result with the current mSportFinal_UID.
            switch (commando) {
                case 1:
                    sportData_to_Database.setSportData(user, hometrainer, zielSportTarget, null, sportData_Last, mSportDataAktiv);
                    MyLog.info("RESULT_SPORTACTIVITY_EXIT mSportFinal_UID: " + mSportFinal_UID);
                    EventBus.getDefault().post(new EventBus_Event(Event.RESULT_SPORTACTIVITY_EXIT, mSportFinal_UID));
                    break;
                default:
                case 0:
                    EventBus.getDefault().post(new EventBus_Event(Event.SERVICE_HOMETRAINER_STARTED));
                    break;
            }
        }
    }

    /**
     * Runs on the main thread for every EventBus_Event, including those this service posts itself.
     * Many cases use sportTargetAktuell and hometrainer directly, so they require that
     * SPORT_CONNECT or a reset has set the working target before.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(EventBus_Event event) {
        // Reloaded on every event so changes made elsewhere in AktivSettings take effect before
        // each case runs.
        user = AktivSettings.getInstance().getAktivUser();
        hometrainer = AktivSettings.getInstance().getAktivHometrainer();
        zielSportTarget = AktivSettings.getInstance().getZielSportTarget();

        switch (event.index) {
            case ALL_DEVICES_GET_CONNECT_STATUS:
                // Answers a status query; on real hardware a missing or disabled Bluetooth adapter
                // is reported as an error and no status is posted.
                MyLog.info("event: " + event.index);

                if (!MyHomeFIT.isEmulator()) {
                    BluetoothManager bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
                    if (bluetoothManager == null) {
                        onError(Connector_Error.BluetoothAdapter_Null);
                        break;
                    }

                    BluetoothAdapter bluetoothAdapter = bluetoothManager.getAdapter();
                    if (bluetoothAdapter == null || !bluetoothAdapter.isEnabled()) {
                        onError(Connector_Error.BluetoothAdapter_Null);
                        break;
                    }
                }
                EventBus.getDefault().post(new EventBus_Event(Event.RESULT_SPORT_CONNECT_STATUS,
                        mConnectionStateDevice, deviceSettings));
                break;

            case SPORT_CONNECT: // Starten der Connector bluetooth Anwendung wenn ein Bluetooth hometrainer gefunden/gesucht wurde
                // Validation failures return before anything is changed, so an existing connector
                // stays in place.
                MyLog.info("event: " + event.index);
                if (user == null) {
                    MyLog.error("user==null");
                    onError(Connector_Error.User_Null);
                    return;
                }

                if (hometrainer == null) {
                    MyLog.error("homeTrainer==null");
                    onError(Connector_Error.HomeTrainer_Null);
                    return;
                }

                BluetoothInfo bluetoothInfo = hometrainer.getBluetoothInfo();
                if (bluetoothInfo == null) {
                    MyLog.error("bluetoothInfo==null");
                    onError(Connector_Error.BluetoothInfo_Null);
                    return;
                }

                if (bluetoothInfo.getDeviceAddress().equals("")) {
                    MyLog.error("No Deviceaddress");
                    onError(Connector_Error.BluetoothInfo_DeviceAddress_Empty);
                    return;
                }

                // Re-arms the maximum-distance dialog for the new connection.
                maxDistanziConsoleShowDialog = false;

                MyLog.warn("SportTarget vorbelegen");

                // A separate SportTarget instance is built so target edits during the workout act
                // on it, not on zielSportTarget; when an error snapshot exists its target replaces
                // the copy, so the resumed workout continues with the target it had.
                sportTargetAktuell = new SportTarget();
                zielSportTarget.copyTo(sportTargetAktuell);

                if (sportData_Error != null) {
                    MyLog.info("sportData_Error.getSportTargetAktuell -> sportTargetAktuell");
                    sportTargetAktuell = new SportTarget(); // aktuell kann das gleiche Program sein wie das aktuell ausgewaehlte
                    sportData_Error.getSportTarget().copyTo(sportTargetAktuell); // zum wiedrstart nehmen wir die anliegenden
                }

                // Schliesse connector_HomeTrainer

                if (connector_HomeTrainer != null) {
                    // The old connector is destroyed before the new one is built, so only one
                    // connection exists at a time.
                    MyLog.warn("connector_HomeTrainer != null -> destroy");
                    connector_HomeTrainer.destroy(); // die Verbindungen zumachen
                    connector_HomeTrainer = null;
                }

                try {
                    // Blocks the main thread for 0.5 s between closing the old connection and
                    // opening the new one.
                    Thread.sleep(500);
                } catch (InterruptedException e) {
                    MyLog.error(e.getMessage());
                }

                // Fresh helper carrying the wheel diameter override, user and hometrainer;
                // SPORT_NEW_SETTINGS later updates this same instance.
                connector_base_helper = new Connector_Base_Helper();

                connector_base_helper.setBikeDiameterOverrideInMM(hometrainer.getOverride_DiameterInMM());
                connector_base_helper.setBikeDiameterOverride(hometrainer.isOverride_Diameter_Aktiv());


                connector_base_helper.setUser(user);
                connector_base_helper.setHometrainer(hometrainer);

                connector_HomeTrainer = new Connector_HomeTrainer(this, hometrainer.getProtokoll_Typ(), connector_base_helper, this);

                // If the adapter cannot be initialized, the new connector stays assigned but no
                // connect is attempted and no error event is posted here.
                if (!connector_HomeTrainer.init_BT_Adapter()) {
                    MyLog.error("Error init BT Adapter");
                    return;
                }

                if (bluetoothInfo.getDeviceAddress() != null &&
                        !bluetoothInfo.getDeviceAddress().equals("")) {
                    MyLog.info("Verbinde zu " + bluetoothInfo.getDeviceName() + " Address: " + bluetoothInfo.getDeviceAddress());
                    EventBus.getDefault().post(new EventBus_Event(Event.RESULT_SPORT_CONNECT_STARTED));

                    if (connector_HomeTrainer != null)
                        connector_HomeTrainer.connect(bluetoothInfo);
                }
                break;

            // Closes the connection and drops the connector. The next SPORT_CONNECT builds a new
            // one.
            case SPORT_CONNECTOR_DISCONNECT_CLOSE:
                MyLog.info("event: " + event.index);

                if (connector_HomeTrainer != null) {
                    connector_HomeTrainer.destroy(); // die Verbindungen zumachen
                    connector_HomeTrainer = null;
                }
                break;

            case SPORTACTIVITY_EXIT:
                // Clears the finished event UID and resets all workout state.
                MyLog.info("event: " + event.index);

                // clear aller bereits beendeten Daten
                MyLog.info("Clear mSportFinal_UID and resetSportData");
                mSportFinal_UID=0;
                resetSportData();
                break;

            case SPORT_NEW_SETTINGS:
                // Pushes changed trainer settings into the existing helper and connector; ignored
                // while no connection has been built.
                if (user != null &&
                        hometrainer != null &&
                        connector_base_helper != null &&
                        connector_HomeTrainer != null) {
                    MyLog.info("New Settings for Hometrainer");

                    connector_base_helper.setBikeDiameterOverrideInMM(hometrainer.getOverride_DiameterInMM());
                    connector_base_helper.setBikeDiameterOverride(hometrainer.isOverride_Diameter_Aktiv());
                    connector_base_helper.setHometrainer(hometrainer);

                    connector_HomeTrainer.setSettings(connector_base_helper);
                }
                break;

            case SPORT_RESET_DATA: // Reset der anliegenden und berechneten Daten
                MyLog.info("event: " + event.index);
                // SPORT_NEW_SETTINGS is posted after the reset so the connector also receives the
                // current settings.
                resetSportData();
                EventBus.getDefault().post(new EventBus_Event(Event.SPORT_NEW_SETTINGS));
                EventBus.getDefault().post(new EventBus_Event(Event.RESULT_SPORT_RESET_DATA));
                break;

            case SPORT_START: // Start
                MyLog.info("event: " + event.index);
                if (connector_HomeTrainer != null)
                    connector_HomeTrainer.setStartSport();
                break;

            case SPORT_PAUSE: // Pause
                MyLog.info("event: " + event.index);

                // Only a workout with aktiv 1 is paused; any other value is left alone.
                if (mSportDataAktiv > 0)
                    if (mSportDataAktiv == 1) {
                        MyLog.info("Pause");
                        if (connector_HomeTrainer != null)
                            connector_HomeTrainer.setPauseSport();
                    } // nix machen, da pause schon pause ist
                break;

            case SPORT_STOP: // Stop
                MyLog.info("event: " + event.index);

                // A running workout is only paused; SPORT_STOP in any other positive state clears
                // the restart bases and resets the device, and aktiv 0 is ignored.
                if (mSportDataAktiv > 0) {
                    if (mSportDataAktiv == 1) { // Pause
                        MyLog.info("Pause");
                        if (connector_HomeTrainer != null)
                            connector_HomeTrainer.setPauseSport();
                    } else { // Stop
                        MyLog.info("Reset");

                        weiterStartCounter = 0;
                        saveSportData = new SportData();
                        saveOldSportData = new SportData();
                        if (connector_HomeTrainer != null)
                            connector_HomeTrainer.setResetSport();
                    }
                }
                break;

            case SPORT_WEITERSTART:
                MyLog.info("event: " + event.index);
                // This local shadows the field weiterStartCounter, which stays unchanged here; the
                // value comes from the limit check that posted the event.
                int weiterStartCounter = event.data_int_1;
                MyLog.info("weiterStartCounter: " + weiterStartCounter);

                if (connector_HomeTrainer != null)
                    connector_HomeTrainer.setWeiterStartSport(weiterStartCounter);

                break;

            //
            // Levelerhoehung
            //

            case SPORT_LEVEL_INC:
                MyLog.info("event: " + event.index);

                float incLevel = event.data_float_1;
                int aktivProgramPos = event.data_int_1;

                // A manual level change while broadcast drives level, or speed on a treadmill,
                // switches broadcast to manual and posts BROADCAST_MANUALLY_UPDATE; the same check
                // precedes each manual change below, and the BROADCAST_* cases skip it.
                if (hometrainer.isBroadcastAktiv() && (hometrainer.isBroadcastLevel() || (hometrainer.isLaufband() && hometrainer.isBroadcastSpeed()))) {
                    hometrainer.setBroadcastManuell(true);
                    EventBus.getDefault().post(new EventBus_Event(Event.BROADCAST_MANUALLY_UPDATE));
                    MyLog.info("Broadcast set to manually");
                }

                MyLog.info("incLevel = " + incLevel + " aktivProgramPos: " + aktivProgramPos + " Min: " + sportTargetAktuell.getMinLevel() + " Max: " + sportTargetAktuell.getMaxLevel());

                // Changes the working target at the given program position; inc and dec are static
                // SportData_Calc methods, while set goes through the instance.
                SportData_Calc.inc_aktiv_ProgramLevel(sportTargetAktuell, aktivProgramPos, incLevel, false, false);
                break;

            case SPORT_LEVEL_SET:
                MyLog.info("event: " + event.index);

                float newSportLevel = event.data_float_1;
                int aktivProgramPos1 = event.data_int_1;

                if (hometrainer.isBroadcastAktiv() && (hometrainer.isBroadcastLevel()  || (hometrainer.isLaufband() && hometrainer.isBroadcastSpeed()))) {
                    hometrainer.setBroadcastManuell(true);
                    EventBus.getDefault().post(new EventBus_Event(Event.BROADCAST_MANUALLY_UPDATE));
                    MyLog.info("Broadcast set to manually");
                }

                MyLog.info("newSportLevel = " + newSportLevel + " aktivProgramPos: " + aktivProgramPos1 + " Min: " + sportTargetAktuell.getMinLevel() + " Max: " + sportTargetAktuell.getMaxLevel());

                sportData_Calc.set_aktiv_ProgramLevel(sportTargetAktuell, aktivProgramPos1, newSportLevel, false);
                break;

            case BROADCAST_LEVEL_SET:
                MyLog.info("event: " + event.index);

                float newBroadcastLevel = event.data_float_1;
                int aktivProgramPos3 = event.data_int_1;

                MyLog.info("newBroadcastLevel = " + newBroadcastLevel + " aktivProgramPos: " + aktivProgramPos3 + " Min: " + sportTargetAktuell.getMinLevel() + " Max: " + sportTargetAktuell.getMaxLevel());

                sportData_Calc.set_aktiv_ProgramLevel(sportTargetAktuell, aktivProgramPos3, newBroadcastLevel, false);
                break;

            //
            // Leveleerniedrigung
            //

            case SPORT_LEVEL_DEC:
                MyLog.info("event: " + event.index);

                float decLevel = event.data_float_1;
                int aktivProgramPos2 = event.data_int_1;

                if (hometrainer.isBroadcastAktiv() && (hometrainer.isBroadcastLevel() || (hometrainer.isLaufband() && hometrainer.isBroadcastSpeed()))) {
                    hometrainer.setBroadcastManuell(true);
                    EventBus.getDefault().post(new EventBus_Event(Event.BROADCAST_MANUALLY_UPDATE));
                    MyLog.info("Broadcast set to manually");
                }

                MyLog.info("decLevel = " + decLevel + " aktivProgramPos: " + aktivProgramPos2 + " Min: " + sportTargetAktuell.getMinLevel() + " Max: " + sportTargetAktuell.getMaxLevel());

                SportData_Calc.dec_aktiv_ProgramLevel(sportTargetAktuell, aktivProgramPos2, decLevel, false);
                break;

            //
            // inclineerhoehung
            //

            case SPORT_INCLINE_INC:
                MyLog.info("event: " + event.index);

                float incIncline = event.data_float_1;
                int aktivProgramPos4 = event.data_int_1;

                // Incline changes switch broadcast to manual only when broadcast drives incline.
                if (hometrainer.isBroadcastAktiv() && hometrainer.isBroadcastIncline()) {
                    hometrainer.setBroadcastManuell(true);
                    EventBus.getDefault().post(new EventBus_Event(Event.BROADCAST_MANUALLY_UPDATE));
                    MyLog.info("Broadcast set to manually");
                }

                MyLog.info("incIncline = " + incIncline + " aktivProgramPos: " + aktivProgramPos4 + " Min: " + sportTargetAktuell.getMinIncline() + " Max: " + sportTargetAktuell.getMaxIncline());

                SportData_Calc.inc_aktiv_ProgramIncline(sportTargetAktuell, aktivProgramPos4, incIncline, false);
                break;

            case SPORT_INCLINE_SET:
                MyLog.info("event: " + event.index);

                float newSportIncline = event.data_float_1;
                int aktivProgramPos7 = event.data_int_1;

                if (hometrainer.isBroadcastAktiv() && hometrainer.isBroadcastIncline()) {
                    hometrainer.setBroadcastManuell(true);
                    EventBus.getDefault().post(new EventBus_Event(Event.BROADCAST_MANUALLY_UPDATE));
                    MyLog.info("Broadcast set to manually");
                }

                MyLog.info("newSportIncline = " + newSportIncline + " aktivProgramPos: " + aktivProgramPos7 + " Min: " + sportTargetAktuell.getMinIncline() + " Max: " + sportTargetAktuell.getMaxIncline());

                sportData_Calc.set_aktiv_ProgramIncline(sportTargetAktuell, aktivProgramPos7, newSportIncline);
                break;

            case BROADCAST_INCLINE_SET:
                MyLog.info("event: " + event.index);

                float newBroadcastIncline = event.data_float_1;
                int aktivProgramPos9 = event.data_int_1;

                MyLog.info("newBroadcastIncline = " + newBroadcastIncline + " aktivProgramPos: " + aktivProgramPos9 + " Min: " + sportTargetAktuell.getMinIncline() + " Max: " + sportTargetAktuell.getMaxIncline());

                sportData_Calc.set_aktiv_ProgramIncline(sportTargetAktuell, aktivProgramPos9, newBroadcastIncline);
                break;

            //
            // inclineerniedrigung
            //

            case SPORT_INCLINE_DEC:
                MyLog.info("event: " + event.index);

                float decIncline = event.data_float_1;
                int aktivProgramPos8 = event.data_int_1;

                if (hometrainer.isBroadcastAktiv() && hometrainer.isBroadcastIncline()) {
                    hometrainer.setBroadcastManuell(true);
                    EventBus.getDefault().post(new EventBus_Event(Event.BROADCAST_MANUALLY_UPDATE));
                    MyLog.info("Broadcast set to manually");
                }

                MyLog.info("decIncline = " + decIncline + " aktivProgramPos: " + aktivProgramPos8 + " Min: " + sportTargetAktuell.getMinIncline() + " Max: " + sportTargetAktuell.getMaxIncline());

                SportData_Calc.dec_aktiv_ProgramIncline(sportTargetAktuell, aktivProgramPos8, decIncline);
                break;

            //
            // Watterhoehung
            //

            case SPORT_TARGETWATT_INC:
                MyLog.info("event: " + event.index);

                float incWatt = event.data_float_1;
                int aktivProgramPos11 = event.data_int_1;

                // Watt changes switch broadcast to manual when broadcast drives level.
                if (hometrainer.isBroadcastAktiv() && hometrainer.isBroadcastLevel()) {
                    hometrainer.setBroadcastManuell(true);
                    EventBus.getDefault().post(new EventBus_Event(Event.BROADCAST_MANUALLY_UPDATE));
                    MyLog.info("Broadcast set to manually");
                }

                MyLog.info("incWatt = " + incWatt + " aktivProgramPos: " + aktivProgramPos11 + " Min: " + sportTargetAktuell.getMinWatt() + " Max: " + sportTargetAktuell.getMaxWatt());

                SportData_Calc.inc_aktiv_ProgramWatt(sportTargetAktuell, aktivProgramPos11, incWatt, false);
                break;

            case SPORT_TARGETWATT_SET:
                MyLog.info("event: " + event.index);

                float newSportWatt = event.data_float_1;
                int aktivProgramPos12 = event.data_int_1;

                if (hometrainer.isBroadcastAktiv() && hometrainer.isBroadcastLevel()) {
                    hometrainer.setBroadcastManuell(true);
                    EventBus.getDefault().post(new EventBus_Event(Event.BROADCAST_MANUALLY_UPDATE));
                    MyLog.info("Broadcast set to manually");
                }

                MyLog.info("newSportWatt = " + newSportWatt + " aktivProgramPos: " + aktivProgramPos12 + " Min: " + sportTargetAktuell.getMinWatt() + " Max: " + sportTargetAktuell.getMaxWatt());

                sportData_Calc.set_aktiv_ProgramWatt(sportTargetAktuell, aktivProgramPos12, newSportWatt);
                break;

            case BROADCAST_TARGETWATT_SET:
                MyLog.info("event: " + event.index);

                float newBroadcastWatt = event.data_float_1;
                int aktivProgramPos13 = event.data_int_1;

                MyLog.info("newBroadcastWatt = " + newBroadcastWatt + " aktivProgramPos: " + aktivProgramPos13 + " Min: " + sportTargetAktuell.getMinWatt() + " Max: " + sportTargetAktuell.getMaxWatt());

                sportData_Calc.set_aktiv_ProgramWatt(sportTargetAktuell, aktivProgramPos13, newBroadcastWatt);
                break;
            //
            // Watterniedrigung
            //

            case SPORT_TARGETWATT_DEC:
                MyLog.info("event: " + event.index);

                float decWatt = event.data_float_1;
                int aktivProgramPos14 = event.data_int_1;

                if (hometrainer.isBroadcastAktiv() && hometrainer.isBroadcastLevel()) {
                    hometrainer.setBroadcastManuell(true);
                    EventBus.getDefault().post(new EventBus_Event(Event.BROADCAST_MANUALLY_UPDATE));
                    MyLog.info("Broadcast set to manually");
                }

                MyLog.info("decWatt = " + decWatt + " aktivProgramPos: " + aktivProgramPos14 + " Min: " + sportTargetAktuell.getMinWatt() + " Max: " + sportTargetAktuell.getMaxWatt());

                SportData_Calc.dec_aktiv_ProgramWatt(sportTargetAktuell, aktivProgramPos14, decWatt);
                break;

            case SPORT_HEARTRATE_INC:
                MyLog.info("event: " + event.index);

                SportData sportDataIncHRC = event.sportData;

                // In Target_Ext mode the change applies to the program item at the sample's
                // program position, and only when that item targets heart rate; otherwise the
                // target's own value changes. Both paths cap at 240, e.g. 239 + 1 = 240 and 240 +
                // 1 stays 240, and the item's value is cut to an integer first, so 120.7 becomes
                // 121.
                if (sportTargetAktuell.getSportTargetMode() == SportTargetMode.Target_Ext) {
                    // Without a sample the program position is unknown, so the event is ignored.
                    if (sportDataIncHRC == null)
                        return;

                    ProgramExtProgramItem programExtProgramItemIncHRC = sportTargetAktuell.getProgram().getProgramExtItems().get(sportDataIncHRC.getProgramPos());
                    if (programExtProgramItemIncHRC.getZielTyp() == ProgramZielTyp.HRC) {
                        int newHRCIncValue = ((int) programExtProgramItemIncHRC.getZielwert1()) + 1;
                        programExtProgramItemIncHRC.setZielwert1(newHRCIncValue <= 240 ? newHRCIncValue : 240);
                    }
                } else {
                    int newHRCIncValue = sportTargetAktuell.getHrc() + 1;
                    sportTargetAktuell.setHrc(newHRCIncValue < 240 ? newHRCIncValue : 240);
                }
                break;
            case SPORT_HEARTRATE_DEC:
                MyLog.info("event: " + event.index);

                SportData sportDataDecHRC = event.sportData;

                // Both paths keep a lower bound of 50, e.g. 50 - 1 = 49 is stored as 50.
                if (sportTargetAktuell.getSportTargetMode() == SportTargetMode.Target_Ext) {
                    if (sportDataDecHRC == null)
                        return;

                    ProgramExtProgramItem programExtProgramItemDecHRC = sportTargetAktuell.getProgram().getProgramExtItems().get(sportDataDecHRC.getProgramPos());
                    if (programExtProgramItemDecHRC.getZielTyp() == ProgramZielTyp.HRC) {
                        int newHRCDecValue = ((int) programExtProgramItemDecHRC.getZielwert1()) - 1;
                        programExtProgramItemDecHRC.setZielwert1(newHRCDecValue >= 50 ? newHRCDecValue : 50);
                    }
                } else {
                    int newHRCDecValue = sportTargetAktuell.getHrc() - 1;
                    sportTargetAktuell.setHrc(newHRCDecValue >= 50 ? newHRCDecValue : 50);
                }
                break;

            case SPORT_WATT_INC:
                MyLog.info("event: " + event.index);

                SportData sportDataIncWatt = event.sportData;

                // Watt targets are kept between 1 and 999 by the same pattern.
                if (sportTargetAktuell.getSportTargetMode() == SportTargetMode.Target_Ext) {
                    if (sportDataIncWatt == null)
                        return;

                    ProgramExtProgramItem programExtProgramItemIncWatt = sportTargetAktuell.getProgram().getProgramExtItems().get(sportDataIncWatt.getProgramPos());
                    if (programExtProgramItemIncWatt.getZielTyp() == ProgramZielTyp.Watt) {
                        int newWattIncValue = ((int) programExtProgramItemIncWatt.getZielwert1()) + 1;
                        programExtProgramItemIncWatt.setZielwert1(newWattIncValue <= 999 ? newWattIncValue : 999);
                    }
                } else {
                    int newWattIncValue = sportTargetAktuell.getWatt() + 1;
                    sportTargetAktuell.setWatt(newWattIncValue < 999 ? newWattIncValue : 999);
                }
                break;
            case SPORT_WATT_DEC:
                MyLog.info("event: " + event.index);

                SportData sportDataDecWatt = event.sportData;

                if (sportTargetAktuell.getSportTargetMode() == SportTargetMode.Target_Ext) {
                    if (sportDataDecWatt == null)
                        return;

                    ProgramExtProgramItem programExtProgramItemDecWatt = sportTargetAktuell.getProgram().getProgramExtItems().get(sportDataDecWatt.getProgramPos());
                    if (programExtProgramItemDecWatt.getZielTyp() == ProgramZielTyp.Watt) {
                        int newWattDecValue = ((int) programExtProgramItemDecWatt.getZielwert1()) - 1;
                        programExtProgramItemDecWatt.setZielwert1(newWattDecValue >= 1 ? newWattDecValue : 1);
                    }
                } else {
                    int newWattDecValue = sportTargetAktuell.getWatt() - 1;
                    sportTargetAktuell.setWatt(newWattDecValue >= 1 ? newWattDecValue : 1);
                }
                break;

            case SPORT_RPM_INC:
                MyLog.info("event: " + event.index);

                SportData sportDataIncRPM = event.sportData;

                // RPM targets are kept between 1 and 999 by the same pattern.
                if (sportTargetAktuell.getSportTargetMode() == SportTargetMode.Target_Ext) {
                    if (sportDataIncRPM == null)
                        return;

                    ProgramExtProgramItem programExtProgramItemIncRPM = sportTargetAktuell.getProgram().getProgramExtItems().get(sportDataIncRPM.getProgramPos());
                    if (programExtProgramItemIncRPM.getZielTyp() == ProgramZielTyp.RPM) {
                        int newRPMIncValue = ((int) programExtProgramItemIncRPM.getZielwert1()) + 1;
                        programExtProgramItemIncRPM.setZielwert1(newRPMIncValue <= 999 ? newRPMIncValue : 999);
                    }
                } else {
                    int newRPMIncValue = sportTargetAktuell.getRpm() + 1;
                    sportTargetAktuell.setRpm(newRPMIncValue <= 999 ? newRPMIncValue : 999);
                }
                break;
            case SPORT_RPM_DEC:
                MyLog.info("event: " + event.index);

                SportData sportDataDecRPM = event.sportData;

                if (sportTargetAktuell.getSportTargetMode() == SportTargetMode.Target_Ext) {
                    if (sportDataDecRPM == null)
                        return;

                    ProgramExtProgramItem programExtProgramItemDecRPM = sportTargetAktuell.getProgram().getProgramExtItems().get(sportDataDecRPM.getProgramPos());
                    if (programExtProgramItemDecRPM.getZielTyp() == ProgramZielTyp.RPM) {
                        int newRPMDecValue = ((int) programExtProgramItemDecRPM.getZielwert1()) - 1;
                        programExtProgramItemDecRPM.setZielwert1(newRPMDecValue >= 1 ? newRPMDecValue : 1);
                    }
                } else {
                    int newRPMDecValue = sportTargetAktuell.getRpm() - 1;
                    sportTargetAktuell.setRpm(newRPMDecValue >= 1 ? newRPMDecValue : 1);
                }
                break;

            case SPORT_SPM_INC:
                MyLog.info("event: " + event.index);

                SportData sportDataIncSPM = event.sportData;

                // SPM targets are kept between 1 and 999 by the same pattern.
                if (sportTargetAktuell.getSportTargetMode() == SportTargetMode.Target_Ext) {
                    if (sportDataIncSPM == null)
                        return;

                    ProgramExtProgramItem programExtProgramItemIncSPM = sportTargetAktuell.getProgram().getProgramExtItems().get(sportDataIncSPM.getProgramPos());
                    if (programExtProgramItemIncSPM.getZielTyp() == ProgramZielTyp.SPM) {
                        int newSPMIncValue = ((int) programExtProgramItemIncSPM.getZielwert1()) + 1;
                        programExtProgramItemIncSPM.setZielwert1(newSPMIncValue <= 999 ? newSPMIncValue : 999);
                    }
                } else {
                    int newSPMIncValue = sportTargetAktuell.getSpm() + 1;
                    sportTargetAktuell.setSpm(newSPMIncValue <= 999 ? newSPMIncValue : 999);
                }
                break;
            case SPORT_SPM_DEC:
                MyLog.info("event: " + event.index);

                SportData sportDataDecSPM = event.sportData;

                if (sportTargetAktuell.getSportTargetMode() == SportTargetMode.Target_Ext) {
                    if (sportDataDecSPM == null)
                        return;

                    ProgramExtProgramItem programExtProgramItemDecSMP = sportTargetAktuell.getProgram().getProgramExtItems().get(sportDataDecSPM.getProgramPos());
                    if (programExtProgramItemDecSMP.getZielTyp() == ProgramZielTyp.SPM) {
                        int newSPMDecValue = ((int) programExtProgramItemDecSMP.getZielwert1()) - 1;
                        programExtProgramItemDecSMP.setZielwert1(newSPMDecValue >= 1 ? newSPMDecValue : 1);
                    }
                } else {
                    int newSPMDecValue = sportTargetAktuell.getSpm() - 1;
                    sportTargetAktuell.setSpm(newSPMDecValue >= 1 ? newSPMDecValue : 1);
                }
                break;

            case SPORT_SPEED_INC:
                MyLog.info("event: " + event.index);

                SportData sportDataIncSpeed = event.sportData;

                // Speed steps by 1.0 without cutting to an integer and is kept between 1.0 and
                // 90.0, e.g. 89.5 + 1.0 = 90.5 is stored as 90.0.
                if (sportTargetAktuell.getSportTargetMode() == SportTargetMode.Target_Ext) {
                    if (sportDataIncSpeed == null)
                        return;

                    ProgramExtProgramItem programExtProgramItemIncSpeed = sportTargetAktuell.getProgram().getProgramExtItems().get(sportDataIncSpeed.getProgramPos());
                    if (programExtProgramItemIncSpeed.getZielTyp() == ProgramZielTyp.Speed) {
                        float newSpeedIncValue =  programExtProgramItemIncSpeed.getZielwert1() + 1.0f;
                        programExtProgramItemIncSpeed.setZielwert1(newSpeedIncValue <= 90.0f ? newSpeedIncValue : 90.0f);
                    }
                } else {
                    float newSpeedIncValue =  sportTargetAktuell.getSpeed() + 1.0f;
                    sportTargetAktuell.setSpeed(newSpeedIncValue <= 90.0f ? newSpeedIncValue : 90.0f);
                }
                break;
            case SPORT_SPEED_DEC:
                MyLog.info("event: " + event.index);

                SportData sportDataDecSpeed = event.sportData;

                if (sportTargetAktuell.getSportTargetMode() == SportTargetMode.Target_Ext) {
                    if (sportDataDecSpeed == null)
                        return;

                    ProgramExtProgramItem programExtProgramItemDecSpeed  = sportTargetAktuell.getProgram().getProgramExtItems().get(sportDataDecSpeed.getProgramPos());
                    if (programExtProgramItemDecSpeed.getZielTyp() == ProgramZielTyp.Speed) {
                        float newSpeedDecValue = programExtProgramItemDecSpeed.getZielwert1() - 1.0f;
                        programExtProgramItemDecSpeed.setZielwert1(newSpeedDecValue >= 1.0f ? newSpeedDecValue : 1.0f);
                    }
                } else {
                    float newSpeedDecValue = sportTargetAktuell.getSpeed() - 1.0f;
                    sportTargetAktuell.setSpeed(newSpeedDecValue >= 1.0f ? newSpeedDecValue : 1.0f);
                }
                break;

            case SPORT_FTP_MANUELL_RESET:
                // Returns FTP control from manual override to automatic.
                MyLog.info("event: " + event.index);
                if (sportTargetAktuell.isFtpRegelungManuellOverride()) {
                    MyLog.info("Set to Auto");
                    sportTargetAktuell.setFtpRegelungManuellOverride(false);
                }
                break;

            case SPORT_HRC_MESSEN_START:
                // Starts the 60-step countdown; posted by onSportData when a workout stops.
                MyLog.info("event: " + event.index);

                mTimeoutMessenCount = 60;
                startMessenTimer();
                break;

            case SPORT_HRC_MESSEN_STOP:
                // Stops the countdown whether it finished or was cancelled; only result 1, posted
                // when the countdown reaches 0, saves the start and end heart rate under the
                // finished event UID.
                MyLog.info("event: " + event.index);

                int messenResult = event.data_int_1; // 0=Fehler
                if (mTimeoutMessen != null) {
                    if (MyHomeFIT.DEBUG_HOMETRAINER_DATA)
                        MyLog.info("Clear");
                    mTimeoutMessen.cancel();
                    mTimeoutMessen.purge();
                    mTimeoutMessen = null;
                }

                MyLog.info("Messen Stop Result: " + messenResult);
                if (messenResult == 1)
                    sportData_to_Database.saveHRCToDB(mSportFinal_UID, mSportHRCStartWert, mSportHRCEndeWert);
                break;

            case SPORT_SET_SENSOR_DEVICE:
                // Matches the sensor services to the configured sensors. The active heart-rate
                // sensor is kept if its service is already connected to the same address or ANT
                // device number; otherwise all heart-rate services are unbound and the matching
                // one is started 2 s later. Unknown or missing heart-rate sensors leave every
                // heart-rate service unbound, and the first CSC sensor is always unbound and
                // restarted after 2 s.
                MyLog.info("event: " + event.index);

                if (hometrainer == null) {
                    MyLog.info("hometrainer==null");
                    break;
                }

                Sensor ledSensor = hometrainer.findAktivHRSensor();
                if (ledSensor != null) { // ein HR Sensor ist vorhanden
                    // A sensor needs a Bluetooth or ANT+ address; without one nothing is changed.
                    if (ledSensor.getBluetoothInfo() == null && ledSensor.getAnTplusDevice() == null) {
                        MyLog.warn("HR-Sensor hat keine Addresse");
                    } else if (ledSensor.getEquipmentType() == EquipmentType.CL_837) {

                        if (mChileaf_BTleService != null && mChileaf_BTleService.getBluetooth_Connected_DeviceAddress() != null && mChileaf_BTleService.getBluetooth_Connected_DeviceAddress().equals(ledSensor.getBluetoothInfo().getDeviceAddressNotNull())) {
                            MyLog.info("Same HR Sensor: " + ledSensor.getBluetoothInfo().getDeviceNameNotNull());
                        } else {
                            doUnbindALL_HR_Service();
                            MyLog.info("New HR Sensor: " + ledSensor.getBluetoothInfo().getDeviceNameNotNull());

                            // new Handler() uses the main looper here because onEvent runs on the
                            // main thread; the start method re-checks whether the service is still
                            // running when the delay ends.
                            new Handler().postDelayed(this::startNewBTleChileafDevice, 2000);
                        }
                    } else  if (ledSensor.getEquipmentType() == EquipmentType.POLAR_H10 || ledSensor.getEquipmentType() == EquipmentType.POLAR_H9) {

                        if (mPolar_BTleService != null && mPolar_BTleService.getDeviceID() != null && mPolar_BTleService.getDeviceID().equals(ledSensor.getBluetoothInfo().getDeviceAddressNotNull())) {
                            MyLog.info("Same HR Sensor: " + ledSensor.getBluetoothInfo().getDeviceNameNotNull());
                        } else {
                            doUnbindALL_HR_Service();
                            MyLog.info("New HR Sensor: " + ledSensor.getBluetoothInfo().getDeviceNameNotNull());

                            new Handler().postDelayed(this::startNewBTlePolarDevice, 2000);
                        }
                    } else if (ledSensor.getEquipmentType() == EquipmentType.HR_BTLE) {
                        if (mHR_BTleService != null && mHR_BTleService.getmBluetooth_Connected_DeviceAddress() != null && mHR_BTleService.getmBluetooth_Connected_DeviceAddress().equals(ledSensor.getBluetoothInfo().getDeviceAddressNotNull())) {
                            MyLog.info("Same HR Sensor: " + ledSensor.getBluetoothInfo().getDeviceNameNotNull());
                        } else {
                            doUnbindALL_HR_Service();
                            MyLog.info("New HR Sensor: " + ledSensor.getBluetoothInfo().getDeviceNameNotNull());

                            new Handler().postDelayed(this::startNewBTleHRDevice, 2000);
                        }
                    } else if (ledSensor.getEquipmentType() == EquipmentType.HR_ANT) {
                        if (mHR_ANTplusService != null && mHR_ANTplusService.getAntDeviceNumber() == ledSensor.getAnTplusDevice().getDeviceAddress()) {
                            MyLog.info("Same HR Sensor: " + ledSensor.getAnTplusDevice().getDeviceAddress());
                        } else {
                            doUnbindALL_HR_Service();
                            MyLog.info("New HR Sensor: " + ledSensor.getAnTplusDevice().getDeviceAddress());

                            new Handler().postDelayed(this::startNewANTplusHRDevice, 2000);
                        }
                    } else {
                        MyLog.info("Standard Heartrate");
                        doUnbindALL_HR_Service();
                    }
                } else {
                    // kein Sensor gefunden
                    MyLog.warn("Kein HR-Sensor gefunden");
                    doUnbindALL_HR_Service();
                }

                // Für die ganen anderen Sensoren

                for (Sensor sensor : hometrainer.getSensors()) {

                    // CSC Sensor in Case of Bluetooth, nur der erste
                    if (sensor.getEquipmentType() == EquipmentType.CSC_BT) {
                        MyLog.info("New CSC_BTleService: " + sensor.getName());

                        // Unlike heart-rate sensors, the CSC service is rebound on every
                        // SPORT_SET_SENSOR_DEVICE even if it already serves the same sensor.
                        doUnbindCSC_BTleService();

                        new Handler().postDelayed(this::startNewBTleCSCDevice, 2000);
                        break;
                    }
                }
                break;


            case SERVICE_ANT_PLUS_STARTED:
                // Each sensor service announces its start, and this service answers with the
                // matching connect event.
                MyLog.info("event: " + event.index);

                MyLog.info("Verbinde ANT");
                EventBus.getDefault().post(new EventBus_Event(Event.ANT_PLUS_CONNECT));
                break;

            case RESUTL_ANT_PLUS_ERROR:
                MyLog.info("event: " + event.index);
                MyLog.info("ANT error: " + event.requestAccessResult.toString());

                // Only a search timeout leads to a retry after 5 s; other access errors are logged
                // and not retried.
                if (event.requestAccessResult == RequestAccessResult.SEARCH_TIMEOUT) {
                    Handler handler = new Handler();
                    Runnable runnable = () -> EventBus.getDefault().post(new EventBus_Event(Event.ANT_PLUS_CONNECT));
                    handler.postDelayed(runnable, 1000 * 5);
                }
                break;

            case RESULT_ANT_PLUS_DISCONNECTED:
                // An ANT+ disconnect always retries after 5 s.
                MyLog.info("event: " + event.index);

                Handler handler = new Handler();
                Runnable runnable = () -> EventBus.getDefault().post(new EventBus_Event(Event.ANT_PLUS_CONNECT));
                handler.postDelayed(runnable, 1000 * 5);
                break;

            case SERVICE_BTLE_HR_STARTED:
                MyLog.info("event: " + event.index);

                MyLog.info("Verbinde HR BTLE");
                EventBus.getDefault().post(new EventBus_Event(Event.BTLE_HR_CONNECT, true));
                break;

            case RESULT_BTLE_HR_DISCONNECTED:
                MyLog.info("event: " + event.index);

                // A true flag means no retry; otherwise the connect is retried after 1 s.
                if (event.data_boolean) // vorsorglich abbrechen
                    MyLog.info("Service wird beendet");
                else {
                    MyLog.info("Disconnect erkannt. Wieder verbinden");

                    Handler handler1 = new Handler();
                    Runnable runnable1 = () -> EventBus.getDefault().post(new EventBus_Event(Event.BTLE_HR_CONNECT, true));
                    handler1.postDelayed(runnable1, 1000);
                }
                break;

            case SERVICE_BTLE_CSC_STARTED:
                MyLog.info("event: " + event.index);

                MyLog.info("Verbinde CSC BTLE");
                EventBus.getDefault().post(new EventBus_Event(Event.BTLE_CSC_CONNECT, true));
                break;

            case RESULT_BTLE_CSC_DISCONNECTED:
                MyLog.info("event: " + event.index);

                // Same handling for the CSC service, with a 1 s retry.
                if (event.data_boolean) // vorsorglich abbrechen
                    MyLog.info("Service wird beendet");
                else {
                    MyLog.info("Disconnect erkannt. Wieder verbinden");

                    Handler handler2 = new Handler();
                    Runnable runnable2 = () -> EventBus.getDefault().post(new EventBus_Event(Event.BTLE_CSC_CONNECT, true));
                    handler2.postDelayed(runnable2, 1000);
                }
                break;

            case SERVICE_BTLE_CHILEAF_STARTED:
                MyLog.info("event: " + event.index);

                MyLog.info("Verbinde CHILEAF BTLE");
                EventBus.getDefault().post(new EventBus_Event(Event.BTLE_CHILEAF_CONNECT, false));
                break;

            case RESULT_BTLE_CHILEAF_DISCONNECTED:
                MyLog.info("event: " + event.index);

                // Same handling, with a 5 s retry.
                if (event.data_boolean) // vorsorglich abbrechen
                    MyLog.info("Service wird beendet");
                else {
                    MyLog.info("Disconnect erkannt. Wieder verbinden");

                    Handler handler2 = new Handler();
                    Runnable runnable2 = () -> EventBus.getDefault().post(new EventBus_Event(Event.BTLE_CHILEAF_CONNECT, false));
                    handler2.postDelayed(runnable2, 1000 * 5);
                }
                break;

            case SERVICE_BTLE_POLAR_STARTED:
                MyLog.info("event: " + event.index);

                MyLog.info("Verbinde Polar BTLE");
                EventBus.getDefault().post(new EventBus_Event(Event.BTLE_POLAR_CONNECT, false));
                break;

            case RESULT_BTLE_POLAR_DISCONNECTED:
                MyLog.info("event: " + event.index);

                // Same handling, with a 5 s retry.
                if (event.data_boolean) // vorsorglich abbrechen
                    MyLog.info("Service wird beendet");
                else {
                    MyLog.info("Disconnect erkannt. Wieder verbinden");

                    Handler handler2 = new Handler();
                    Runnable runnable2 = () -> EventBus.getDefault().post(new EventBus_Event(Event.BTLE_POLAR_CONNECT, false));
                    handler2.postDelayed(runnable2, 1000 * 5);
                }
                break;


            case RESULT_SENSOR_UPDATE_FEATURE:
                // Writes every sensor of the hometrainer back under the user's UID after a sensor
                // reported new features.
                MyLog.info("event: " + event.index);

                // Alle Geräte neu speichern
                Database_Allgemein_Equipment database_allgemein_equipment = new Database_Allgemein_Equipment(this);
                for (Sensor sensor : hometrainer.getSensors()) {
                    database_allgemein_equipment.updateData_Sensor_in_Equipment(user.getUid(), sensor);
                }
                break;

            case MSG_HEARTRATE:
                // ANT+ readings and Bluetooth readings go to separate override inputs; other
                // equipment types are ignored.
                if (sportData_Override != null)
                    switch (event.equipmentType) {
                        case HR_ANT:
                            sportData_Override.setHeartrateANT(event.data_int_1);
                            break;
                        case CL_837:
                        case HR_BTLE:
                        case POLAR_H10:
                        case POLAR_H9:
                            sportData_Override.setHeartrateBT(event.data_int_1);
                            break;
                    }
                break;

            case MSG_CADENCE:
                MyLog.info("event: " + event.index + " value: " + event.data_int_1);

                if (sportData_Override != null)
                    sportData_Override.setCadenceBT(event.data_int_1);
                break;

            case MSG_SPEED:
                MyLog.info("event: " + event.index + " value: " + event.data_double_1);

                if (sportData_Override != null)
                    sportData_Override.setSpeedBT(event.data_double_1);
                break;

            case MSG_HIDE_APP:
                // Starts both idle checks when the app is hidden: the 20 s service stop check and,
                // if enabled, the 6-minute disconnect check.
                MyLog.info("event: " + event.index);

                startTimeOut();
                startTimeOutExit();
                break;

            case MSG_SOUND:
                playSound(event.data_int_1);
                break;

            case MSG_SPEAK:
                speakText(event.message);
                break;

            case MSG_SENSOR_DATA:
                // Sensor samples are stored together with the current aktiv value and trainer.
                sportData_to_Database.saveSensorData(event.sensorData, this.mSportDataAktiv, this.hometrainer);
                break;
        }
    }

    /**
     * Returns the service to a fresh workout: the database helper is cleared unless a workout is
     * running, the working target is copied again from zielSportTarget, the connector is told
     * whether to control by watt, and all restart bases, the error snapshot, the map state and the
     * autostop flag are cleared before the calc and override helpers are reset.
     */
    private void resetSportData() {
        MyLog.info("");

        // While aktiv is 1 the database helper keeps its state.
        if (mSportDataAktiv != 1) {
            MyLog.info("Workout wurde NICHT in MainAktivity begonnen");

            // Clear Datenbank
            sportData_to_Database.reset();
        }

        MyLog.warn("SportTarget Umkopieren");
        sportTargetAktuell = new SportTarget();
        zielSportTarget.copyTo(sportTargetAktuell);

        if (sportTargetAktuell!=null) {
            MyLog.info(sportTargetAktuell.toString());
            if (sportTargetAktuell.getProgram()!=null)
                MyLog.info(sportTargetAktuell.getProgram().toString());
        }

        // Watt control is enabled only for a trainer that supports watt targets in Target_FTP
        // mode; every other combination disables it.
        if (hometrainer.isSupportWattTarget() && zielSportTarget.getSportTargetMode() == SportTargetMode.Target_FTP) {
            if (connector_HomeTrainer != null)
                connector_HomeTrainer.setUseWatt(true);
        } else {
            if (connector_HomeTrainer != null)
                connector_HomeTrainer.setUseWatt(false);
        }

        weiterStartCounter = 0;
        saveSportData = new SportData();
        saveOldSportData = new SportData();
        sportData_Last = new SportData();
        sportData_Error = null;

        savePos = -1;
        updateAktiv = false;

        mSportDataAutoStop = false;

        // Resets with true, whereas applying an error snapshot in onSportData passes false.
        sportData_Calc.reset(sportTargetAktuell, true);
        sportData_Override.reset();

    }

    /**
     * Shuts down in a fixed order: speech, the stop flag that blocks pending delayed sensor
     * starts, all four timers, every service binding with its connection object, the device
     * connector, the battery receiver, the EventBus registration and finally the background
     * looper.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        MyLog.info("");

        if (textToSpeech != null) {
            MyLog.info("textToSpeech stop");
            textToSpeech.stop();
            textToSpeech.shutdown();
        }

        // Set before unbinding so start runnables posted up to 2 s earlier unbind instead of
        // binding again.
        stopServiceAktiv = true;

        clearSecondTimer();
        clearMessenTimer();
        clearTimeOut();
        clearTimeOutExit();

        // Unbind
        doUnbindChannelService();
        mChannelServiceConnection = null;

        doUnbindHR_BTleService();
        mHR_BTleServiceConnection = null;

        doUnbindHR_ANTplusService();
        mHR_ANTplusServiceConnection = null;

        doUnbindCSC_BTleService();
        mCSC_BTleServiceConnection = null;

        doUnbindChileaf_BTleService();
        mChileaf_BTleServiceConnection = null;

        doUnbindPolar_BTleService();
        mPolar_BTleServiceConnection = null;

        // close connector
        if (connector_HomeTrainer != null) {
            connector_HomeTrainer.destroy();
            connector_HomeTrainer = null;
        }

        unregisterReceiver(mBatInfoReceiver);

        EventBus.getDefault().unregister(this);

        // Ends the HandlerThread; commands still queued are discarded.
        mServiceLooper.quit();

        MyLog.error("EXIT SERVICE FINISH");
    }
}
