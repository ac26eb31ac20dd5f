/*
 * Records one workout into the local event database and reports a summary to Firebase Analytics
 * when it ends. setSportData is the entry point: each incoming SportData sample is compared with
 * the previous activity state in aktiv_Last, and that transition decides whether to open an event
 * (startEvent), append a sample (saveSportData) or close the event (endEvent, which also calls
 * firebase_send_sportFinish). event_UID links these steps: 0 means no open event, and both sample
 * saving and closing do nothing without one. saveSensorData, saveSportDataMaps and saveHRCToDB
 * write auxiliary data on their own, and the first two ignore event_UID.
 */
package com.nordabex.myhomefit.Service.Helper;

import android.content.Context;
import android.os.Bundle;

import com.nordabex.myhomefit.Database.Event.Database_Event;
import com.nordabex.myhomefit.Database.Event.Database_Event_Sensor;
import com.nordabex.myhomefit.Fields.EquipmentType;
import com.nordabex.myhomefit.Fields.Hometrainer;
import com.nordabex.myhomefit.Fields.HometrainerFake;
import com.nordabex.myhomefit.Fields.ProgramTyp;
import com.nordabex.myhomefit.Fields.Sensor;
import com.nordabex.myhomefit.Fields.SensorData;
import com.nordabex.myhomefit.Fields.SportData;
import com.nordabex.myhomefit.Fields.SportLayout;
import com.nordabex.myhomefit.Fields.SportTarget;
import com.nordabex.myhomefit.Fields.SportTargetMode;
import com.nordabex.myhomefit.Fields.User;
import com.nordabex.myhomefit.Utility.MyLog;
import com.google.firebase.analytics.FirebaseAnalytics;

import java.util.TimeZone;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;

public class SportData_To_Database
{
    private final Context context;
    private final SportData_To_Database_Interface sportData_to_database_interface;

    /**
     * Copy of the last sample actually inserted by saveSportData, exposed through the getters;
     * reset() zeroes them.
     */
    private long saveEventUID;
    private int saveTimeMinute;
    private int saveTimeSecond;
    private int saveDistanceInMeter;
    private int saveCalorie;
    private int saveStrokes;

    /**
     * Start is set when the event is inserted and reused in endEvent's update, so the stored start
     * time stays fixed while the end time is new.
     */
    private DateTime mSportStartDateTime;
    private DateTime mSportEndDateTime;

    private final Database_Event databaseEvent;
    private final Database_Event_Sensor databaseEvent_Sensor;
    /**
     * Time of the last inserted sample, used to drop repeated samples carrying the same minute and
     * second; startEvent sets both to -1.
     */
    private int sportData_LastInsertInDB_MinuteTime;
    private int sportData_LastInsertInDB_SecondTime;

    /**
     * Timestamps of the last stored battery, temperature and SpO2 readings, used to throttle those
     * inserts; they start at 0 and reset() does not clear them.
     */
    private long last_Battery_timestamp;
    private long last_Temp_timestamp;
    private long last_SpO2_timestamp;

    /**
     * Row id of the currently open event; 0 means none is open, and saveSportData and endEvent
     * return early in that case.
     */
    private long event_UID;

    /**
     * Activity state of the previous sample; -1 means none seen yet, and from -1 no transition
     * starts or ends an event.
     */
    private int aktiv_Last = -1;

    private final FirebaseAnalytics mFirebaseAnalytics;

    /**
     * Creates its own Database_Event and Database_Event_Sensor helpers from the given context; the
     * listener may be null, and every callback checks for that.
     */
    public SportData_To_Database(Context context, SportData_To_Database_Interface sportData_to_database_interface)
    {
        this.context = context;
        this.sportData_to_database_interface = sportData_to_database_interface;

        this.databaseEvent = new Database_Event(context);
        this.databaseEvent_Sensor = new Database_Event_Sensor(context);

        //Firebase
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(context);
    }

    public long getSaveEventUID() {
        return saveEventUID;
    }

    public int getSaveTimeMinute() {
        return saveTimeMinute;
    }

    public int getSaveTimeSecond() {
        return saveTimeSecond;
    }

    public int getSaveDistanceInMeter() {
        return saveDistanceInMeter;
    }

    /**
     * Lets a caller overwrite the stored distance, which is otherwise taken from the last inserted
     * sample.
     */
    public void setSaveDistanceInMeter(int saveDistanceInMeter) {
        this.saveDistanceInMeter = saveDistanceInMeter;
    }

    public int getSaveCalorie() {
        return saveCalorie;
    }

    public void setSaveCalorie(int saveCalorie) {
        this.saveCalorie = saveCalorie;
    }

    public int getSaveStrokes() {
        return saveStrokes;
    }

    /**
     * Clears the open event id and the saved-sample copy only; aktiv_Last, the duplicate markers
     * and the sensor throttle timestamps keep their values.
     */
    public void reset()
    {
        /**
         * Resete alle Werte
         */
        MyLog.info("");
        this.event_UID = 0;

        this.saveEventUID = 0;
        this.saveTimeMinute = 0;
        this.saveTimeSecond = 0;
        this.saveDistanceInMeter = 0;
        this.saveCalorie = 0;
        this.saveStrokes = 0;
    }

    /**
     * Inserts the event row with the current local time as both start and end, stores its uid in
     * event_UID, and notifies the listener if the insert returned a non-zero uid.
     */
    private void startEvent(User user, Hometrainer hometrainer, SportTarget sportTarget, SportData sportData)
    {
        /**
         * Es ist wichtig, dass immer nur ein Event an gelegt wird, hier gleich beim Start.
         * Sollte was nicht stimmen, wird ein Wert von 0 zurück geliefert
         */
        if(sportData == null || user == null)
        {
            MyLog.error("sportData==null || user==null");
            return;
        }
        // Cleared first so that a failed insert leaves 0 and later saves and ends are skipped.
        event_UID = 0;

        //Start Insert in DB
        DateTime sport_start = new DateTime(DateTimeZone.forTimeZone(TimeZone.getDefault()));
        mSportStartDateTime = sport_start;

        this.event_UID = databaseEvent.insertData_Event(
                sport_start,
                sport_start,
                user,
                hometrainer,
                sportTarget,
                sportData);

        // -1 guarantees that the first sample of the new event differs from the marker and is
        // inserted, unless a sample itself reports -1:-1.
        this.sportData_LastInsertInDB_MinuteTime = -1;//-1 damit wird es nicht doppelt gespeichert
        this.sportData_LastInsertInDB_SecondTime = -1;

        // The listener gets the new uid through onEventEnd, the same callback that endEvent uses.
        if(event_UID != 0)
        {
            /**
             * Es wurde ein Event angelegt
             */
            if(sportData_to_database_interface!=null)
            {
                MyLog.info("Event Start in DB uid:" + this.event_UID);
                sportData_to_database_interface.onEventEnd(this.event_UID);
            }
        }
    }

    /**
     * Closes the open event: it updates the row with the kept start time and a fresh end time,
     * notifies the listener with the uid, sends analytics and then clears event_UID and
     * aktiv_Last.
     */
    private void endEvent(User user, Hometrainer hometrainer, SportTarget sportTarget, SportData sportdata)
    {
        MyLog.info("");
        if(sportdata == null || user == null)
        {
            MyLog.error("sportData==null || user==null");
            return;
        }
        if(event_UID == 0)
        {
            MyLog.warn("event_UID"+event_UID);
            return;
        }

        this.mSportEndDateTime = new DateTime(DateTimeZone.forTimeZone(TimeZone.getDefault()));

        // The listener is only told when the update returns a non-zero uid, but analytics are sent
        // either way.
        long uid_event = databaseEvent.updateData_Event(this.mSportStartDateTime, this.mSportEndDateTime, this.event_UID, user, sportTarget, sportdata);
        if(uid_event != 0)
        {
            if(sportData_to_database_interface!=null)
            {
                MyLog.info("Event Finish in DB uid:" + event_UID);
                sportData_to_database_interface.onEventEnd(event_UID);
            }
        }

        firebase_send_sportFinish(user, hometrainer, sportTarget, sportdata);

        // aktiv_Last set to -1 here is overwritten by setSportData right after the switch; it
        // persists only when endEvent was reached through the null-sample branch, which returns
        // before that assignment.
        this.event_UID = 0;
        this.aktiv_Last = -1;
    }

    /**
     * Inserts a sample under the open event unless it repeats the previous minute and second; for
     * example, after 3:15 is stored, another 3:15 is skipped and 3:16 is inserted.
     */
    private void saveSportData(User user, SportData sportData)
    {
        if(user==null)
        {
            MyLog.error("user==null");
            return;
        }
        if(sportData==null)
        {
            MyLog.error("sportData==null");
            return;
        }
        if(event_UID==0)
        {
            MyLog.warn("event_UID "+event_UID);
            return;
        }

        if(!(sportData.getTimeMinute() == sportData_LastInsertInDB_MinuteTime && sportData.getTimeSecond()==sportData_LastInsertInDB_SecondTime))
        {
            //Save Time für Abgleich ob es doppelt ankommt
            sportData_LastInsertInDB_MinuteTime = sportData.getTimeMinute();
            sportData_LastInsertInDB_SecondTime = sportData.getTimeSecond();

            long uid_sportData = databaseEvent.insertData_SportData(this.event_UID, sportData);
            MyLog.info("insertData_SportData uid: " + uid_sportData);
            // The saved copy is updated only on an actual insert, so the getters always reflect
            // the last stored sample.
            this.saveEventUID   = event_UID;
            this.saveTimeMinute = sportData.getTimeMinute();
            this.saveTimeSecond = sportData.getTimeSecond();
            this.saveDistanceInMeter = sportData.getDistanceInMeter();
            this.saveCalorie = sportData.getCalorie();
            this.saveStrokes = sportData.getStrokes();
        }
    }

    /**
     * Attaches map position data to the stored sample whose system time matches this one's; it
     * does not check event_UID.
     */
    public void saveSportDataMaps(SportData sportData, int pos, double key_x, double key_y, int active_line)
    {
        if(sportData==null)
        {
            MyLog.error("sportData==null");
            return;
        }
        long uid_sportData = databaseEvent.updateData_SportData_mapsPos(sportData.getSystemTime(), pos, key_x, key_y , active_line);
        MyLog.info("result UID: " + uid_sportData);
    }

    /**
     * Drives the event lifecycle from the transition between aktiv_Last and the new sample's
     * activity value. For example, the sequence 0, 1, 1, 2, 0 starts an event and saves the first
     * sample, saves the second, saves the paused sample, then ends the event. A first sample of 1
     * right after construction (aktiv_Last -1) does nothing, so an event only starts after a 0 or
     * 3 has been seen.
     */
    public void setSportData(User user, Hometrainer hometrainer, SportTarget sportTarget, SportData sportData, SportData sportDataBeforStop, int stopWriteSportData_by_one_shot)
    {
        if(user==null)
        {
            MyLog.error("user==null");
            return;
        }
        if(sportData==null)
        {
            MyLog.error("sportData==null");
            // With no current sample, a value of 1 closes the open event using the last known
            // sample instead.
            if(stopWriteSportData_by_one_shot == 1)
            {
                if(sportDataBeforStop!= null)endEvent(user, hometrainer, sportTarget, sportDataBeforStop);
            }
            return;
        }

        // Activity values outside 0 to 3, and previous values without a case, fall through without
        // action but still update aktiv_Last.
        switch (sportData.getAktiv())
        {
            case 0:
                //Gestoppt
                switch (aktiv_Last)
                {
                    case -1:    //nichts zu tun
                                break;
                    case 0:     //nichts zu tun
                                break;
                    // Coming straight from 1 to 0, the stopped sample is saved before the event
                    // closes, while the close itself uses sportDataBeforStop, so the summary and
                    // analytics come from that earlier sample.
                    case 1:     MyLog.warn("Fehler bzw App wird beendet, Sicherheitsspeicherung");
                                //Fehler bzw App wird beendet, Sicherheitsspeicherung
                                saveSportData(user, sportData);
                                endEvent(user, hometrainer, sportTarget, sportDataBeforStop);
                                break;
                    case 2:     MyLog.info("Workout wird beendet");
                                endEvent(user, hometrainer, sportTarget, sportDataBeforStop);
                                break;
                }
                break;
            case 1:
                switch (aktiv_Last)
                {
                    case -1:    //nichts zu tun
                                break;
                    // From 0 or 3 a new event is opened before the first sample is saved, because
                    // saveSportData skips samples while event_UID is 0.
                    case 0:     MyLog.info("Neustart einer Aktivität");
                                startEvent(user, hometrainer, sportTarget, sportData);
                                saveSportData(user, sportData);
                                break;
                    // Going from 2 back to 1 reuses the open event, so a pause does not split a
                    // workout into two events.
                    case 1:     saveSportData(user, sportData);
                                break;
                    case 2:     MyLog.info("eiter mit der Aktivität");
                                saveSportData(user, sportData);
                                break;
                    case 3:     MyLog.info("Neustart einer Aktivität");
                                startEvent(user, hometrainer, sportTarget, sportData);
                                saveSportData(user, sportData);
                                break;
                }
                break;
            case 2:
                //Pause
                switch (aktiv_Last)
                {
                    case -1:    //nichts zu tun
                                break;
                    case 0:     //nix zu tun
                                break;
                    // The sample at the moment of pausing is saved once; further samples with
                    // value 2 are not stored.
                    case 1:     //Workout wird pausiert
                                saveSportData(user, sportData);
                                break;
                    case 2:     //nix zu tun
                                break;
                }
                break;
            case 3:
                switch (aktiv_Last)
                {
                    case -1:    //nichts zu tun
                                break;
                    case 0:     //nichts zu tun
                                break;
                    // Entering 3 only logs; no event is closed, so an event opened before stays
                    // open until a later 0 or a new start.
                    case 1:     MyLog.error("aktiv == 3 vorher 1");//Neustart
                                break;
                    case 2:     MyLog.error("aktiv == 3 vorher 2");//nix zu tun
                                break;
                }
                break;
        }
        // Stored after the switch, so the next call compares against this sample's value.
        aktiv_Last = sportData.getAktiv();
    }

    /**
     * Uses the uid passed in, not the field, so heart rate zone data can be written to any event,
     * including one already closed.
     */
    public void saveHRCToDB(long event_UID, int hrc_bin, int hrc_max)
    {
        MyLog.info("");
        if(event_UID == 0)
        {
            MyLog.warn("uid"+event_UID);
            return;
        }
        databaseEvent.updateHRCData_Event(event_UID, hrc_bin, hrc_max);
    }

    /**
     * Stores sensor arrays only in record mode 1; RR interval and ECG data are stored on every
     * call when enabled, while SpO2, temperature and battery are throttled by a per-sensor
     * interval in seconds.
     */
    public void saveSensorData(SensorData sensorData, int recordMode, Hometrainer hometrainer)
    {
        if(sensorData.getDataArray() == null)
        {
            return;
        }
        switch (sensorData.getSensorType())
        {
            case ANT_PLUS_RR_INTERVAL:
            // Both RR interval sources are gated by the same HRV recording flag.
            case BT_RR_INTERVAL:    if(recordMode == 1 && hometrainer.findSensorForFeatureSupportHRV().isRecordHRV())
                                    {
                                        databaseEvent_Sensor.insertDataArray_Sensor(sensorData);
                                    }
                                    break;

            case BT_ECG_POLAR:  if( recordMode == 1 &&
                                    hometrainer.findSensorForFeatureSupportECG().isRecordECG())
                                    {
                                        databaseEvent_Sensor.insertDataArray_Sensor(sensorData);
                                    }
                                    break;

            case BT_BLOOD_OXYGEN_CL_837:
                                    if( recordMode == 1)
                                    {
                                        Sensor sensor = hometrainer.findSensorForFeatureSupportSpO2();
                                        long time_now = sensorData.getTimeStamp();
                                        // The interval is in seconds and the timestamps in
                                        // milliseconds; with an interval of 5 and a last store at
                                        // 10000, the next reading is stored at a timestamp of
                                        // 15000 or later.
                                        if(sensor.isRecordSpO2() && time_now >= (last_SpO2_timestamp+sensor.getRecordIntervalSpO2()*1000L))
                                        {
                                            databaseEvent_Sensor.insertDataArray_Sensor(sensorData);
                                            last_SpO2_timestamp = sensorData.getTimeStamp();
                                        }
                                    }
                                    break;
            case BT_TEMP_ENVIRONMENT_WRIST_BODY:
                                    if( recordMode == 1)
                                    {
                                        Sensor sensor = hometrainer.findSensorForFeatureSupportTemp();
                                        long time_now = sensorData.getTimeStamp();
                                        if(sensor.isRecordTemp() && time_now >= (last_Temp_timestamp+sensor.getRecordIntervalTemp()*1000L))
                                        {
                                            databaseEvent_Sensor.insertDataArray_Sensor(sensorData);
                                            last_Temp_timestamp = sensorData.getTimeStamp();
                                        }
                                    }
                                    break;

            // Same throttling scheme as SpO2 and temperature, with its own timestamp.
            case BATTERY:
                                    if( recordMode == 1)
                                    {
                                        Sensor sensor = hometrainer.findSensorForFeatureSupportBattery();
                                        long time_now = sensorData.getTimeStamp();
                                        if(sensor.isRecordBattery() && time_now >= (last_Battery_timestamp +sensor.getRecordIntervalBattery()*1000L))
                                        {
                                            databaseEvent_Sensor.insertDataArray_Sensor(sensorData);
                                            last_Battery_timestamp = sensorData.getTimeStamp();
                                        }
                                    }
                                    break;
        }
    }

    /**
     * Sends analytics events describing the finished workout: its program type, heart rate and RPM
     * sensors, trainer options and a device name. Event names are built from program and device
     * data and reduced to letters, digits and underscores before sending.
     */
    private void firebase_send_sportFinish(User user, Hometrainer hometrainer, SportTarget sportTarget, SportData sportData)
    {
        MyLog.info("");
        if((sportData ==null) || (user==null))
        {
            return;
        }
        String event_Name_Prg;

        // Total duration in seconds, sent only with the named-device event.
        int sportData_Duration = sportData.getAllTimeInSecond();

        //TODO Namen Anpassen!!!!!!
        if(sportTarget == null)
        {
            event_Name_Prg = "Prg_Unset";
        }
        else
        {
            // Broadcast mode takes precedence over any attached program.
            if(sportTarget.getSportTargetMode() == SportTargetMode.Target_Broadcast)
            {
                //Broadcast-Training
                event_Name_Prg = "Prg_Broadcast";
            }
            else
            {
                if(sportTarget.getProgram()!=null)
                {
                    if (sportTarget.getProgram().getTyp() == ProgramTyp.Own_Ext_Program)
                    {
                        event_Name_Prg = "Prg_Own_Ext";
                    }
                    else if (sportTarget.getProgram().getTyp() == ProgramTyp.Maps)
                    {
                        event_Name_Prg = "Prg_Maps_Maps";
                    }
                    else if (sportTarget.getProgram().getTyp() == ProgramTyp.FTP_OWN)
                    {
                        event_Name_Prg = "Prg_Own_FTP";
                    }
                    else if (sportTarget.getProgram().getTyp() == ProgramTyp.FTP)
                    {
                        // FTP programs carry their id in the name, so program id 42 gives
                        // "Prg_FTP_ID_42"; other unlisted types use the enum name as well, such as
                        // "Prg_<type>_ID_42".
                        String mProgramID = String.valueOf(sportTarget.getProgram().getId());
                        event_Name_Prg = "Prg_FTP_ID_"+mProgramID;
                    }
                    else
                    {
                        String mProgramID = String.valueOf(sportTarget.getProgram().getId());
                        String mProgramTyp = String.valueOf(sportTarget.getProgram().getTyp());
                        event_Name_Prg = "Prg_"+mProgramTyp+"_ID_"+mProgramID;
                    }
                }
                else
                {
                    event_Name_Prg = "Prg_Unset";
                }
            }

            // Sensor events are only sent when a sport target exists, because this block sits
            // inside the non-null target branch.
            Sensor hrSensor = hometrainer != null ? hometrainer.findAktivHRSensor() : null;
            if(hrSensor == null && hometrainer != null)
            {
                Bundle bundle_hr = new Bundle();
                mFirebaseAnalytics.logEvent("HR_Device_FitnessDevice", bundle_hr);
            }
            else if(hrSensor != null)
            {
                if(hrSensor.getEquipmentType() == EquipmentType.HR_BTLE)
                {
                    Bundle bundle_hr = new Bundle();
                    mFirebaseAnalytics.logEvent("HR_Device_BTLE", bundle_hr);
                }
                else if(hrSensor.getEquipmentType() == EquipmentType.HR_ANT)
                {
                    Bundle bundle_hr = new Bundle();
                    mFirebaseAnalytics.logEvent("HR_Device_ANT", bundle_hr);
                }
                else if(hrSensor.getEquipmentType() == EquipmentType.CL_837)
                {
                    Bundle bundle_hr = new Bundle();
                    mFirebaseAnalytics.logEvent("HR_Device_CL_837", bundle_hr);
                }
                else if(hrSensor.getEquipmentType() == EquipmentType.POLAR_H10)
                {
                    Bundle bundle_hr = new Bundle();
                    mFirebaseAnalytics.logEvent("HR_Device_POLAR_H10", bundle_hr);
                }
                else if(hrSensor.getEquipmentType() == EquipmentType.POLAR_H9)
                {
                    Bundle bundle_hr = new Bundle();
                    mFirebaseAnalytics.logEvent("HR_Device_POLAR_H9", bundle_hr);
                }
                if(hrSensor.isRecordHRV())
                {
                    Bundle bundle_hr = new Bundle();
                    mFirebaseAnalytics.logEvent("HR_HRV_aktiv", bundle_hr);
                }
                if(hrSensor.isRecordECG())
                {
                    Bundle bundle_hr = new Bundle();
                    mFirebaseAnalytics.logEvent("HR_ECG_aktiv", bundle_hr);
                }
                if(hrSensor.isRecordSpO2())
                {
                    Bundle bundle_hr = new Bundle();
                    mFirebaseAnalytics.logEvent("HR_SpO2_aktiv", bundle_hr);
                }
                if(hrSensor.isRecordTemp())
                {
                    Bundle bundle_hr = new Bundle();
                    mFirebaseAnalytics.logEvent("HR_Temp_aktiv", bundle_hr);
                }
            }
            // Any sensor that supports RPM counts as in use here; its type is not reported.
            Sensor rpmSensor = hometrainer != null ? hometrainer.findSensorForFeatureSupportRPM() : null;
            if(rpmSensor != null)
            {
                Bundle bundle_rpm = new Bundle();
                mFirebaseAnalytics.logEvent("Sensor_RPM_in_use", bundle_rpm);
            }
        }

        // Only non-universal trainers get a per-device event carrying the duration; universal ones
        // are named after their protocol and only reported through Service_Hometrainer.
        boolean bNamed = false;
        String event_Name_Trainer = "Device_Unset";
        if(hometrainer != null)
        {
            if(!hometrainer.isUniversal())
            {
                bNamed = true;
                event_Name_Trainer = "Device_" + hometrainer.getBezeichnung();
            }
            else
            {
                // Protocol name null or empty gives "Device_Unbekannt".
                if((hometrainer.getProtokoll_Typ().getProtokollString() == null) || (hometrainer.getProtokoll_Typ().getProtokollString().isEmpty()))
                {
                    event_Name_Trainer = "Device_Unbekannt";
                }
                else
                {
                    event_Name_Trainer = "Device_" + hometrainer.getProtokoll_Typ().getProtokollString();
                }
            }

            // One event per protocol name, sent for universal and non-universal trainers alike.
            String Event_Name = "Protokoll_" + hometrainer.getProtokoll_Typ().getProtokollString();
            Bundle bundle = new Bundle();
            mFirebaseAnalytics.logEvent(Event_Name, bundle);

            if(hometrainer.isSoundNext())
            {
                bundle = new Bundle();
                mFirebaseAnalytics.logEvent("Opt_Sound_Next", bundle);
            }
            if(hometrainer.isSoundEnd())
            {
                bundle = new Bundle();
                mFirebaseAnalytics.logEvent("Opt_Sound_End", bundle);
            }
            if(hometrainer.isOverride_Speed_Distance_Percent_Aktiv())
            {
                bundle = new Bundle();
                bundle.putInt("Speed_Distance_Percent", hometrainer.getOverride_Speed_Distance_Percent());
                mFirebaseAnalytics.logEvent("Opt_Speed_Distance_Percent_Aktiv", bundle);
            }
            if(hometrainer.isOverride_DistanceInMeter_With_Calc_RPM_Aktiv())
            {
                bundle = new Bundle();
                mFirebaseAnalytics.logEvent("Opt_Distance_With_Calc_RPM_Aktiv", bundle);
            }
            // Reported only when a fake upload type other than Aus is chosen, or when an upload
            // device id other than 0 is set.
            if(hometrainer.getOverride_Upload_As_FakeType() != HometrainerFake.Aus)
            {
                bundle = new Bundle();
                mFirebaseAnalytics.logEvent("Opt_Upload_As_FakeType", bundle);
            }
            if(hometrainer.getOverride_Upload_As_Device()!=0)
            {
                bundle = new Bundle();
                mFirebaseAnalytics.logEvent("Opt_Upload_As_Device", bundle);
            }
            if(hometrainer.getScreenStartSize() == SportLayout.BIG)
            {
                bundle = new Bundle();
                mFirebaseAnalytics.logEvent("Opt_Screen_Start_Big", bundle);
            }
            else if(hometrainer.getScreenStartSize() == SportLayout.NORMAL)
            {
                bundle = new Bundle();
                mFirebaseAnalytics.logEvent("Opt_Screen_Start_Normal", bundle);
            }
            if(hometrainer.isButtonNormalAktiv())
            {
                bundle = new Bundle();
                mFirebaseAnalytics.logEvent("Opt_Button_Normal_Aktiv", bundle);
            }
            if(hometrainer.isCalc_Calorie())
            {
                bundle = new Bundle();
                mFirebaseAnalytics.logEvent("Opt_Calc_Calorie_Aktiv", bundle);
            }
            if(hometrainer.isiConsole_Laufband_alternative())
            {
                bundle = new Bundle();
                mFirebaseAnalytics.logEvent("Opt_iConsole_Treadmill_Alternative_Aktiv", bundle);
            }
            if(hometrainer.isOverride_Calc_SPM_RPM())
            {
                bundle = new Bundle();
                mFirebaseAnalytics.logEvent("Opt_Calc_SPM", bundle);
            }
            if(hometrainer.isOverride_DistanceInMeter_With_Calc_Speed_Aktiv())
            {
                bundle = new Bundle();
                mFirebaseAnalytics.logEvent("Opt_Distance_With_Calc_Speed_Aktiv", bundle);
            }
            if(hometrainer.isOverride_Stroke_Distance_Aktiv())
            {
                bundle = new Bundle();
                mFirebaseAnalytics.logEvent("Opt_Distance_With_Calc_Stroke_Aktiv", bundle);
            }
            // Jump matrix options are reported only if they match the active target mode, FTP or
            // Watt.
            if(sportTarget !=null && sportTarget.getSportTargetMode() == SportTargetMode.Target_FTP && hometrainer.isJumpMatrix_FTP_Aktiv())
            {
                bundle = new Bundle();
                mFirebaseAnalytics.logEvent("JumpMatrix_FTP_Aktiv", bundle);
            }
            if(sportTarget !=null && sportTarget.getSportTargetMode() == SportTargetMode.Target_Watt && hometrainer.isJumpMatrix_Watt_Aktiv())
            {
                bundle = new Bundle();
                mFirebaseAnalytics.logEvent("JumpMatrix_Watt_Aktiv", bundle);
            }
        }
        //Firebase-Eventnamen dürfen nur Buchstaben, Ziffern und Unterstriche enthalten
        event_Name_Prg = event_Name_Prg.replaceAll("[^\\p{Alpha}\\p{Digit}]+", "_");
        // Each run of other characters becomes a single underscore; for example, "Device_My
        // Bike-2" turns into "Device_My_Bike_2".
        event_Name_Trainer = event_Name_Trainer.replaceAll("[^\\p{Alpha}\\p{Digit}]+", "_");
        Bundle bundle = new Bundle();
        mFirebaseAnalytics.logEvent(event_Name_Prg, bundle);

        // bNamed is true only for a non-universal trainer, so the duration is reported once per
        // named device.
        if(bNamed)
        {
            bundle = new Bundle();
            bundle.putInt("sport_duration_sek", sportData_Duration);
            mFirebaseAnalytics.logEvent(event_Name_Trainer, bundle);
        }

        // Sent on every finish, with "Device_Unset" as the name when no trainer was given.
        bundle = new Bundle();
        bundle.putString("name_device", event_Name_Trainer);
        mFirebaseAnalytics.logEvent("Service_Hometrainer", bundle);
        MyLog.info("Send");
    }
}
