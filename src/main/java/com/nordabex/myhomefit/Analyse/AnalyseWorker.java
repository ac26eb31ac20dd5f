/*
 * Analyses one recorded workout event: a background task reads the event row and its sport data
 * records from the event database, splits the records into sport, warm-up, cool-down and pause
 * sessions, computes per-session and per-lap statistics, builds chart datasets for the sport
 * values and the extra sensor records, and then folds the sessions into event-wide totals,
 * extremes and record-weighted averages. All results go into one shared AnalyseData, which the
 * helper methods fill in place and which is kept after the run. A later call for the same event
 * and warm-up setting therefore reuses it, and analyseECGData can add the full ECG series
 * afterwards. setMainAnalysingCallback must be called first, because its context backs every
 * database, resource and string access. The work runs on a single-thread executor whose task posts
 * its results and errors to the main looper; the executor is shut down after a finished analysis
 * and created again on the next request.
 */
package com.nordabex.myhomefit.Analyse;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import androidx.core.graphics.ColorUtils;

import com.nordabex.myhomefit.Activity.ProgramFTPEditor.ProgramFTPHelper;
import com.nordabex.myhomefit.Database.Event.Database_Event;
import com.nordabex.myhomefit.Database.Event.Database_Event_Sensor;
import com.nordabex.myhomefit.Database.Fixed.Database_Fixed;
import com.nordabex.myhomefit.Fields.AnalyseLap;
import com.nordabex.myhomefit.Fields.AnalyseSession;
import com.nordabex.myhomefit.Fields.DisEle;
import com.nordabex.myhomefit.Fields.EquipmentType;
import com.nordabex.myhomefit.Fields.Hometrainer;
import com.nordabex.myhomefit.Fields.HometrainerFake;
import com.nordabex.myhomefit.Fields.HometrainerType;
import com.nordabex.myhomefit.Fields.ProgramTyp;
import com.nordabex.myhomefit.Fields.SensorData;
import com.nordabex.myhomefit.Fields.SportData;
import com.nordabex.myhomefit.Fields.SportDataTyp;
import com.nordabex.myhomefit.Fields.SportTargetMode;
import com.nordabex.myhomefit.Formater.MyValueFormatter_Minute_Sekunde_fromSek;
import com.nordabex.myhomefit.R;
import com.nordabex.myhomefit.Utility.MyLog;
import com.nordabex.myhomefit.Utility.Utils;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineDataSet;
import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;

/*** Analyse erstellt aus den SportDatas Daten einen Block */
public class AnalyseWorker {

    // Context
    private Context context;

    /**
     * The analysis shared by every method below. The worker task swaps in a fresh object when a
     * new run starts, and the helper methods fill that object in place. The reuse check in
     * analyseWorkOut compares against its event UID and warm-up flag, and clearAll drops it.
     */
    private AnalyseData analyseData;                            // Daten des Events
    /**
     * Receiver of progress, finish and error events; when it is null, the three
     * callbackMainAnalysing methods return without doing anything.
     */
    private OnAnalyseCallback onAnalyseMainCallback;            // Return Callback
    /**
     * Single-thread executor, created lazily and again after shutdown, so analysis tasks never run
     * in parallel and run in the order they were submitted.
     */
    private ExecutorService executor;                           // zum ausführen der Threads

    /*** Main Setup + Callbacks */
    public void setMainAnalysingCallback(Context context, OnAnalyseCallback onAnalyseMainCallback) {
        // The stored context backs every database helper, resource lookup, string lookup and Toast
        // in this class, so this must be called before analyseWorkOut starts a run.
        this.context = context;
        this.onAnalyseMainCallback = onAnalyseMainCallback;
    }

    /**
     * Clears the working indicator before delivering the message. Worker tasks reach this only
     * through the main-looper handler, so the callback runs on the main thread.
     */
    private void callbackMainAnalysing_OnError(String errormessage) {
        callbackMainAnalysing_OnAnalysing(false);
        if (onAnalyseMainCallback == null) {
            return;
        }
        onAnalyseMainCallback.onAnalyseError(errormessage);
    }

    /**
     * Reports working=false first and then the finished data together with the warm-up flag.
     * Worker tasks post this to the main thread, while the reuse branches call it directly on the
     * caller's thread.
     */
    private void callbackMainAnalysing_OnFinish(AnalyseData analyseData, boolean addStandartLongTest) {
        callbackMainAnalysing_OnAnalysing(false);
        if (onAnalyseMainCallback == null) {
            return;
        }
        onAnalyseMainCallback.onAnalyseFinish(analyseData, addStandartLongTest);
    }

    /**
     * True is sent when a full run or an ECG run starts; false is sent only from the finish and
     * error paths above.
     */
    private void callbackMainAnalysing_OnAnalysing(boolean isAnalysing) {
        if (onAnalyseMainCallback == null) {
            return;
        }
        onAnalyseMainCallback.onAnalyseWorking(isAnalysing);
    }

    /*** Service Stop (Wenn Thread noch lauft) */
    public void shutdownAnalyse() {
        // Shutdown lets a task that is already running complete and only rejects new submissions.
        // The null and isShutdown checks make repeated calls harmless, and both start paths create
        // a new executor when they find this one shut down.
        MyLog.info("newSingleThreadExecutor shutdown");
        if ((executor != null) && (!executor.isShutdown())) {
            MyLog.info("newSingleThreadExecutor shutdown execute");
            executor.shutdown();
        }
    }

    /*** Close */
    public void clearAll() {
        // Dropping the cached result makes the next analyseWorkOut call take the full-analysis
        // branch whatever its arguments are.
        MyLog.info("");
        shutdownAnalyse();
        analyseData = null;
    }

    /*** Start Thread for Data-Analyse for Block */
    public void analyseWorkOut(long EventUID, boolean button_add_warmup_cooldown, boolean asynchron_HRV, boolean forceNewAnalyse) {
        // A full run is needed when nothing is cached, when it is forced, when another event is
        // requested, or when the warm-up/cool-down setting differs from the cached one. Example:
        // after a finished run for event 42 with the setting false, a second call for 42 with
        // false and no force takes the else branch and reuses the cached data.
        if ((analyseData == null) || (forceNewAnalyse) || (analyseData.getEvent_UID() != EventUID) || (analyseData.includeWarmUpCoolDownInSport != button_add_warmup_cooldown)) {
            MyLog.info("Analysiere neu");

            // Neu Erstellen
            final AnalyseData newAnalyseData = new AnalyseData();

            //Status
            callbackMainAnalysing_OnAnalysing(true);

            // Übernahme
            newAnalyseData.event_UID = EventUID;
            // Stored on the result so that the reuse check of a later call can compare against it;
            // the same flag decides below how the records are split into sessions.
            newAnalyseData.includeWarmUpCoolDownInSport = button_add_warmup_cooldown;
            // Created here but bound to the main looper, so everything the worker posts (callbacks
            // and the Toast) runs on the main thread.
            final Handler handler = new Handler(Looper.getMainLooper());


            // Thread
            if ((executor == null) || (executor.isShutdown())) {
                MyLog.info("newSingleThreadExecutor");
                // A new executor is needed after each finished run, because the finish handler
                // shuts the previous one down.
                executor = Executors.newSingleThreadExecutor();
            }
            // The whole task body sits in a try that catches RuntimeException, logs it and posts
            // the error callback, so a crash in any helper ends the run with an error report and
            // the working indicator is cleared.
            executor.submit(() -> {
                try {
                // The cached field switches to the new object only when the task starts running;
                // until then it still holds the previous result. From here on every helper method
                // reads and writes this object through the field, and the finish callback receives
                // the same instance.
                analyseData = newAnalyseData;
                // Database
                final long event_UID = EventUID;
                final Database_Event database_event = new Database_Event(context);
                // Two cursors: the event row, and the newest sport data record of that event,
                // whose counters are taken as the final values of the workout.
                Cursor cursor_event_data = database_event.getUIDData_Event(event_UID);
                Cursor cursor_last_sports_data = database_event.getLastEntry_SportData_For_EventUID(event_UID);

                // Check
                if (!cursor_event_data.moveToFirst()) {
                    MyLog.error("Leeres Event");
                    cursor_event_data.close();
                    cursor_last_sports_data.close();
                    database_event.closeDatabase();

                    handler.post(() -> callbackMainAnalysing_OnError(context.getString(R.string.event_activity_toast_error_2)));
                    return;
                }


                //Letzte Werte aus den Sportdata Bereich
                int sportDatas_lastDistance = -1;
                // -1 marks that no last sport data record was found; each value below then falls
                // back to the matching column of the event row.
                int sportDatas_lastCalory = -1;
                int sportDatas_lastStrokes = -1;
                long sportDatas_lastDate = -1;
                int sportDatas_lastTime = -1;

                if (cursor_last_sports_data.moveToFirst()) {
                    sportDatas_lastDistance = cursor_last_sports_data.getInt(cursor_last_sports_data.getColumnIndex("sportdata_distance_in_meter"));
                    sportDatas_lastCalory = cursor_last_sports_data.getInt(cursor_last_sports_data.getColumnIndex("sportdata_calory"));
                    sportDatas_lastStrokes = cursor_last_sports_data.getInt(cursor_last_sports_data.getColumnIndex("sportdata_strokes"));
                    sportDatas_lastDate = cursor_last_sports_data.getLong(cursor_last_sports_data.getColumnIndex("sportdata_startdateutc"));
                    // Total elapsed seconds of the last record. Example: minute 12 and second 30
                    // give 12 × 60 + 30 = 750.
                    sportDatas_lastTime = (cursor_last_sports_data.getInt(cursor_last_sports_data.getColumnIndex("sportdata_timeminute")) * 60) +
                            cursor_last_sports_data.getInt(cursor_last_sports_data.getColumnIndex("sportdata_timesecond"));
                } else {
                    MyLog.error("Kein letzter SportData Eintrag");
                }
                // The last-record cursor is done here; the event cursor stays open until the FTP
                // program column has been read further down.
                cursor_last_sports_data.close();



                // UID + Datum abfragen
                analyseData.event_StartDateInMillis = cursor_event_data.getLong(cursor_event_data.getColumnIndex("event_startdateutc"));

                // DateTime ---> START
                analyseData.event_startDateWithTimeZone = DateTime.now();
                // The start millis become a DateTime in the device's default time zone; if that
                // fails, the DateTime.now() value set just above stays.
                try {
                    DateTime event_startDateTimeZoneDefault = new DateTime(DateTimeZone.getDefault());
                    analyseData.event_startDateWithTimeZone = event_startDateTimeZoneDefault.withMillis(analyseData.event_StartDateInMillis);
                } catch (Exception e) {
                    MyLog.error(e.getMessage());
                }


                // The stored end date is replaced by the start date of the last sport data record
                // when one exists. This end also bounds the sensor query in generateSensorLineData
                // and analyseECGData.
                analyseData.event_EndDateInMillis = cursor_event_data.getLong(cursor_event_data.getColumnIndex("event_enddateutc"));
                if (sportDatas_lastDate != -1) {
                    analyseData.event_EndDateInMillis = sportDatas_lastDate;
                }

                // DateTime ---> ENDE
                analyseData.event_endDateWithTimeZone = DateTime.now();
                try {
                    DateTime event_endDateTimeZoneDefault = new DateTime(DateTimeZone.getDefault());
                    analyseData.event_endDateWithTimeZone = event_endDateTimeZoneDefault.withMillis(analyseData.event_EndDateInMillis);
                } catch (Exception e) {
                    MyLog.error(e.getMessage());
                }

                // Vergangene Zeit
                try {
                    // The cast applies to the millisecond difference, which is then divided by
                    // 1000 with integer division. Example: 1 830 500 ms gives 1830 s. After the
                    // session loop this value is overwritten with the sum of the session
                    // durations.
                    analyseData.event_elapsedTime = (int) (analyseData.event_EndDateInMillis - analyseData.event_StartDateInMillis) / 1000;
                } catch (Exception e) {
                    analyseData.event_elapsedTime = 0;
                }

                // Dauer
                if (sportDatas_lastTime != -1) {
                    // The elapsed time of the last record wins over the event_duration column,
                    // which is used only when no record was found.
                    analyseData.event_timeDuration = sportDatas_lastTime;
                } else {
                    analyseData.event_timeDuration = cursor_event_data.getInt(cursor_event_data.getColumnIndex("event_duration"));
                }

                // Target Zeit
                analyseData.event_TargetTime = cursor_event_data.getInt(cursor_event_data.getColumnIndex("event_target_time"));
                // The net target excludes warm-up and cool-down. Example: a target of 3600 s with
                // 600 s warm-up and 300 s cool-down leaves 2700 s.
                analyseData.event_TargetTime -= cursor_event_data.getInt(cursor_event_data.getColumnIndex("event_target_warmup_time"));
                analyseData.event_TargetTime -= cursor_event_data.getInt(cursor_event_data.getColumnIndex("event_target_cooldown_time"));

                // Setings
                analyseData.event_WithoutWC = true;
                analyseData.event_TargetDistanceInMeter = cursor_event_data.getInt(cursor_event_data.getColumnIndex("event_target_distance"));
                analyseData.event_TargetHeartrate = cursor_event_data.getInt(cursor_event_data.getColumnIndex("event_target_hrc"));

                // Notice / Feel
                analyseData.event_Notice = cursor_event_data.getString(cursor_event_data.getColumnIndex("event_notice"));
                analyseData.event_Feel = cursor_event_data.getInt(cursor_event_data.getColumnIndex("event_feel"));
                analyseData.event_Rpe = cursor_event_data.getInt(cursor_event_data.getColumnIndex("event_rpe"));

                analyseData.event_Program_Name = cursor_event_data.getString(cursor_event_data.getColumnIndex("event_program_name"));
                analyseData.event_Program_Notice = cursor_event_data.getString(cursor_event_data.getColumnIndex("event_program_notice"));
                // The program type decides below whether the stored FTP program XML is parsed and
                // the power metrics are computed.
                analyseData.event_Program_Typ = ProgramTyp.fromId(cursor_event_data.getInt(cursor_event_data.getColumnIndex("event_program_typ")));

                // The user's FTP stored with the event; it is passed to the program watt setup, IF
                // and TSS below.
                analyseData.event_user_ftp = (cursor_event_data.getInt(cursor_event_data.getColumnIndex("event_user_ftp")));

                // TargetMode
                analyseData.event_Mode = SportTargetMode.fromId(cursor_event_data.getInt(cursor_event_data.getColumnIndex("event_target_mode")));

                // Strokes, Distanz und Kalorien von den Sportdata
                if (sportDatas_lastStrokes != -1) {
                    // Strokes, distance and calories follow the same rule as the duration: the
                    // last record's counter when one was read, otherwise the event row's column.
                    analyseData.event_Stroke = sportDatas_lastStrokes;
                } else {
                    analyseData.event_Stroke = cursor_event_data.getInt(cursor_event_data.getColumnIndex("event_strokes"));
                }
                if (sportDatas_lastDistance != -1) {
                    analyseData.event_DistanceInMeter = sportDatas_lastDistance;
                } else {
                    analyseData.event_DistanceInMeter = cursor_event_data.getInt(cursor_event_data.getColumnIndex("event_distance_in_meter"));
                }
                if (sportDatas_lastCalory != -1) {
                    analyseData.event_Calory = sportDatas_lastCalory;
                } else {
                    analyseData.event_Calory = cursor_event_data.getInt(cursor_event_data.getColumnIndex("event_calory"));
                }


                /*** Hometrainer Daten einlesen */
                final Database_Fixed database_fixed = new Database_Fixed(context);                // Fixed Datenbank
                // The trainer is looked up by the stored ID first. When that yields null, the
                // universal trainer of the stored protocol is tried, and as a last resort an empty
                // Hometrainer is used, so the setters below always have an object to work on.
                int homeTrainer_id = cursor_event_data.getInt(cursor_event_data.getColumnIndex("event_hometrainer_id"));
                analyseData.event_hometrainer = database_fixed.getData_HomeTrainer_for_ID(homeTrainer_id);

                if (analyseData.event_hometrainer == null) {
                    MyLog.error("Kein Hometrainer für ID: " + homeTrainer_id);

                    // Fallback auf den Universal-Hometrainer des Protokolls
                    final HometrainerType event_hometrainer_protokoll_typ = HometrainerType.fromId(cursor_event_data.getInt(cursor_event_data.getColumnIndex("event_hometrainer_typ")));
                    // The protocol type read from the event row selects the universal trainer ID
                    // that serves as the fallback.
                    homeTrainer_id = database_fixed.getHomeTrainer_Universal_ID_with_Protocol(event_hometrainer_protokoll_typ);
                    analyseData.event_hometrainer = database_fixed.getData_HomeTrainer_for_ID(homeTrainer_id);

                    if (analyseData.event_hometrainer == null) {
                        MyLog.error("Kein Hometrainer für Protokoll: " + event_hometrainer_protokoll_typ.getProtokollString());
                        // The Toast is posted to the main looper because this code runs on the
                        // executor thread; the analysis then continues with a blank Hometrainer.
                        handler.post(() -> Toast.makeText(context, R.string.event_activity_toast_error, Toast.LENGTH_LONG).show());
                        analyseData.event_hometrainer = new Hometrainer();
                    }
                }
                // Protkoll muss übernommen werden
                analyseData.event_hometrainer.setProtokoll_Typ(HometrainerType.fromId(cursor_event_data.getInt(cursor_event_data.getColumnIndex("event_hometrainer_typ"))));
                // Werte des Events übernehmen
                analyseData.event_hometrainer.setMinLevel(cursor_event_data.getFloat(cursor_event_data.getColumnIndex("event_hometrainer_minlevel")));
                // Whichever trainer object was found, its protocol, level and incline bounds, step
                // sizes and upload type are overwritten with the values saved in the event row, so
                // the analysis follows the settings recorded with the workout.
                analyseData.event_hometrainer.setMaxLevel(cursor_event_data.getFloat(cursor_event_data.getColumnIndex("event_hometrainer_maxlevel")));
                analyseData.event_hometrainer.setStepLevel(cursor_event_data.getFloat(cursor_event_data.getColumnIndex("event_hometrainer_steplevel")));
                analyseData.event_hometrainer.setMinIncline(cursor_event_data.getFloat(cursor_event_data.getColumnIndex("event_hometrainer_minincline")));
                analyseData.event_hometrainer.setMaxIncline(cursor_event_data.getFloat(cursor_event_data.getColumnIndex("event_hometrainer_maxincline")));
                analyseData.event_hometrainer.setStepIncline(cursor_event_data.getFloat(cursor_event_data.getColumnIndex("event_hometrainer_stepincline")));
                analyseData.event_hometrainer.setOverride_Upload_As_FakeType(HometrainerFake.fromId(cursor_event_data.getInt(cursor_event_data.getColumnIndex("event_hometrainer_upload_as"))));

                // Lap
                analyseData.event_Hometrainer_Lap_Distance = cursor_event_data.getInt(cursor_event_data.getColumnIndex("event_hometrainer_lap_distance"));
                // Keine Lap eingetragen -> Standart nehmen
                if (analyseData.event_Hometrainer_Lap_Distance == 0) {
                    // Zero means no lap distance was saved, so 1000 is used. The value is copied
                    // onto the trainer below, and generate_Data_For_All_Session_In_List reads it
                    // from there to cut the laps.
                    analyseData.event_Hometrainer_Lap_Distance = 1000;
                }

                // Lap für Hometrainer setzen
                analyseData.event_hometrainer.setLap_Distance(analyseData.event_Hometrainer_Lap_Distance);

                // Messungen
                analyseData.event_hrcMessenStart = cursor_event_data.getInt(cursor_event_data.getColumnIndex("event_hrc_start"));
                analyseData.event_hrcMessenEnde = cursor_event_data.getInt(cursor_event_data.getColumnIndex("event_hrc_stop"));

                // Maps Daten
                analyseData.event_Maps_ID = cursor_event_data.getInt(cursor_event_data.getColumnIndex("EVENT_MAPS_ID"));
                analyseData.event_Maps_Name = cursor_event_data.getString(cursor_event_data.getColumnIndex("EVENT_MAPS_NAME"));
                analyseData.event_Maps_Notice = cursor_event_data.getString(cursor_event_data.getColumnIndex("EVENT_MAPS_NOTICE"));
                analyseData.event_Maps_StartDistance = cursor_event_data.getInt(cursor_event_data.getColumnIndex("EVENT_MAPS_STARTDISTANCE"));
                analyseData.event_Maps_StopDistance = cursor_event_data.getInt(cursor_event_data.getColumnIndex("EVENT_MAPS_ENDDISTANCE"));


                // Für Details Wichtig
                analyseData.activity_Sessions = generate_All_Sessions_Blocks(EventUID, button_add_warmup_cooldown);


                // Linen Daten für Chart
                generateLineData();

                // generateLineData above loops over activity_Sessions, so the session split has to
                // be built before it. generateSensorLineData depends only on the event start and
                // end millis set earlier.
                generateSensorLineData();


                // Sportdatas
                analyseData.activity_SportDatas = database_event.getAllSportDataForEvent_UID_SportData(event_UID);

                // FTP Programm
                String event_ftp_program = (cursor_event_data.getString(cursor_event_data.getColumnIndex("event_program_ftp_data")));
                // Closed right after its last read, so every event column must be fetched before
                // this point.
                cursor_event_data.close();
                // Only FTP and FTP_OWN programs are parsed; for other types none of the FTP values
                // in this block are computed here.
                if ((analyseData.event_Program_Typ == ProgramTyp.FTP) || (analyseData.event_Program_Typ == ProgramTyp.FTP_OWN)) {
                    try {
                        // A parse failure is only logged and the analysis continues without the
                        // parsed program.
                        analyseData.event_ftp_program = ProgramFTPHelper.getProgramFTPItemsFromXML(event_ftp_program, analyseData.event_Program_Typ);
                    } catch (Exception e) {
                        MyLog.error(e.getMessage());
                    }

                    // setWattInProgramFTPItems receives the parsed program and the user's FTP.
                    // Then NP is taken over all sport data records, IF from NP and FTP, and TSS
                    // from duration, NP, IF and FTP; each step feeds the next, so the order must
                    // stay.
                    ProgramFTPHelper.setWattInProgramFTPItems(analyseData.event_ftp_program, analyseData.event_user_ftp);
                    analyseData.event_ftp_np = ProgramFTPHelper.getNP(analyseData.activity_SportDatas);
                    analyseData.event_ftp_if = ProgramFTPHelper.getIF(analyseData.event_ftp_np, analyseData.event_user_ftp);
                    analyseData.event_ftp_tss = ProgramFTPHelper.getTSSWorkout(analyseData.event_timeDuration, analyseData.event_ftp_np, analyseData.event_ftp_if, analyseData.event_user_ftp);
                }
                // FTP Programm vorhanden
                if (analyseData.event_ftp_program != null) {

                    // Programm-Notice aus den FTP Daten holen
                    if ((analyseData.event_Program_Notice == null || analyseData.event_Program_Notice.equals("null")) && (analyseData.event_ftp_program.getNotice() != null)) {
                        // The program notice is taken from the FTP data when the event column is
                        // null or holds the literal text null.
                        analyseData.event_Program_Notice = analyseData.event_ftp_program.getNotice();
                    }
                    // TSS Programm Berechnen
                    analyseData.event_ftp_program_tss = ProgramFTPHelper.getTSSProgram(analyseData.event_ftp_program.getProgramExtItems(), analyseData.event_user_ftp);

                    // Ist ein FTP Test vorhanden? -> Analyse des Tests
                    if (analyseData.event_ftp_program.getTestTyp() != 0) {
                        // A non-zero test type means the program contains an FTP test; its start
                        // and end in elapsed seconds are looked up from the program.
                        analyseData.event_ftp_test_starttime = ProgramFTPHelper.findFTPTest_StartTimInSec(analyseData.event_ftp_program);
                        analyseData.event_ftp_test_endtime = ProgramFTPHelper.findFTPTest_EndTimInSec(analyseData.event_ftp_program);

                        // The window is used only when a start was found (above -1) and the end
                        // lies after it.
                        if ((analyseData.event_ftp_test_starttime > -1) && (analyseData.event_ftp_test_endtime > analyseData.event_ftp_test_starttime)) {

                            ArrayList<SportData> testSportDatas = new ArrayList<>();
                            // Records are selected by elapsed second in the half-open window from
                            // start to end. Example: start 600 and end 1800 take the records at
                            // 600 through 1799 s.
                            for (SportData sportdata : analyseData.activity_SportDatas) {
                                if ((sportdata.getAllTimeInSecond() >= analyseData.event_ftp_test_starttime) && (sportdata.getAllTimeInSecond() < analyseData.event_ftp_test_endtime)) {
                                    testSportDatas.add(sportdata);
                                }
                            }
                            analyseData.event_ftp_test_np = ProgramFTPHelper.getNP(testSportDatas);
                            analyseData.event_ftp_test_if = ProgramFTPHelper.getIF(analyseData.event_ftp_test_np, analyseData.event_user_ftp);

                            // NP, IF and the FTP estimate of the test come from the selected
                            // records only, not from the whole workout.
                            analyseData.event_ftp_test_analyse_user_ftp = ProgramFTPHelper.getFTP_95_FromSportDatas(testSportDatas);
                        }
                    }
                }

                // AnalyseData Daten generieren
                if (!generate_Data_For_All_Session_In_List()) {
                    // The only failure is a null session list, which generate_All_Sessions_Blocks
                    // returns when the event has fewer than two sport data records. The event
                    // cursor is already closed, so only the database is closed here.
                    MyLog.error("Fehler beim gererieren des DatenBlocks");
                    database_event.closeDatabase();

                    handler.post(() -> callbackMainAnalysing_OnError("Fehler beim gererieren des DatenBlocks"));
                    return;
                }

                // Minima start high and maxima at zero so that the first session replaces them; a
                // minimum still at its start value afterwards (240 bpm, 999, or 90 for speed)
                // means no session lowered it.
                analyseData.event_MinHeartrate = 240;
                analyseData.event_MaxHeartrate = 0;
                analyseData.event_MinWatt = 999;
                analyseData.event_MaxWatt = 0;
                analyseData.event_MinRpm = 999;
                analyseData.event_MaxRpm = 0;
                analyseData.event_MinSpm = 999;
                analyseData.event_MaxSpm = 0;
                analyseData.event_MinSpeed = 90;
                analyseData.event_MaxSpeed = 0;
                analyseData.event_DistanceInMeterWithoutWC = 0;
                analyseData.event_StrokeWithoutWC = 0;
                analyseData.event_CaloryWithoutWC = 0;
                analyseData.event_MinHeartrateWithoutWC = 240;
                analyseData.event_MaxHeartrateWithoutWC = 0;
                analyseData.event_MinWattWithoutWC = 999;
                analyseData.event_MaxWattWithoutWC = 0;
                analyseData.event_MinRpmWithoutWC = 999;
                analyseData.event_MaxRpmWithoutWC = 0;
                analyseData.event_MinSpmWithoutWC = 999;
                analyseData.event_MaxSpmWithoutWC = 0;
                analyseData.event_MinSpeedWithoutWC = 90;
                analyseData.event_MaxSpeedWithoutWC = 0;

                // Gesamtzeit in Sekunden und Anzahl der Datensätze
                int sum_GesamZeit = 0;
                int sum_GesamZeitWithoutWC = 0;
                int count_SportDatas = 0;
                int count_SportDatasWithoutWC = 0;
                // Summen der Mittelwerte gewichtet mit der Anzahl der Datensätze
                int sum_GesamZeitHrc = 0;
                // Each average sum adds a session's average multiplied by its record count, so the
                // event average is weighted by records. Example: 120 bpm over 100 records and 150
                // bpm over 300 records give (12 000 + 45 000) / 400 = 142.
                int sum_GesamZeitHrcWithoutWC = 0;
                float sum_GesamZeitSpeed = 0;
                float sum_GesamZeitSpeedWithoutWC = 0;
                int sum_GesamZeitWatt = 0;
                int sum_GesamZeitWattWithoutWC = 0;
                int sum_GesamZeitRpm = 0;
                int sum_GesamZeitRpmWithoutWC = 0;
                int sum_GesamZeitSpm = 0;
                int sum_GesamZeitSpmWithoutWC = 0;
                int sum_GesamZeitStroke = 0;
                int sum_GesamZeitStrokeWithoutWC = 0;
                // Every session feeds the all-session values; only Sport sessions also feed the
                // WithoutWC values, which therefore exclude warm-up, cool-down and pause blocks.
                for (AnalyseSession session : analyseData.activity_Sessions) {
                    if (session.getAnalyseTyp() == SportDataTyp.Sport) {
                        //Distanz ohne WarmUp + CoolDown
                        final int firstStrokes = session.getSportData().get(0).getStrokes();
                        final int firstDistance = session.getSportData().get(0).getDistanceInMeter();
                        final int firstCalorie = session.getSportData().get(0).getCalorie();

                        // Distance, strokes and calories of a Sport session are its last record's
                        // counters minus its first. Example: 200 m at the start and 5200 m at the
                        // end add 5000 m. Every session holds at least one record, because a block
                        // is opened by a record that is added to it at once.
                        final int lastStrokes = session.getSportData().get(session.getSportData().size() - 1).getStrokes();
                        final int lastDistance = session.getSportData().get(session.getSportData().size() - 1).getDistanceInMeter();
                        final int lastCalorie = session.getSportData().get(session.getSportData().size() - 1).getCalorie();


                        analyseData.event_DistanceInMeterWithoutWC += lastDistance - firstDistance;
                        analyseData.event_StrokeWithoutWC += lastStrokes - firstStrokes;
                        analyseData.event_CaloryWithoutWC += lastCalorie - firstCalorie;
                        // Zusammenfassung der StandartDaten
                        analyseData.event_TotalAscendInMeterWithoutWC += session.getTotalAscendInMeter();


                        // Session length in seconds from its stored end and start millis; the end
                        // is the time of the record that closed the block. Example: 1 000 000 to 1
                        // 600 000 ms adds 600 s.
                        sum_GesamZeitWithoutWC = (int) (sum_GesamZeitWithoutWC + (session.getDateTimeInMillis_End() - session.getDateTimeInMillis_Start()) / 1000L);

                        // Weighted heart-rate sum for the Sport-only average; the min and max
                        // checks below follow the same pattern for each value.
                        sum_GesamZeitHrcWithoutWC += session.getAvgHeartrate() * session.getSportData().size();
                        if (session.getMinHeartrate() < analyseData.event_MinHeartrateWithoutWC) {
                            analyseData.event_MinHeartrateWithoutWC = session.getMinHeartrate();
                        }
                        if (session.getMaxHeartrate() > analyseData.event_MaxHeartrateWithoutWC) {
                            analyseData.event_MaxHeartrateWithoutWC = session.getMaxHeartrate();
                        }

                        sum_GesamZeitWattWithoutWC += session.getAvgWatt() * session.getSportData().size();
                        if (session.getMinWatt() < analyseData.event_MinWattWithoutWC) {
                            analyseData.event_MinWattWithoutWC = session.getMinWatt();
                        }
                        if (session.getMaxWatt() > analyseData.event_MaxWattWithoutWC) {
                            analyseData.event_MaxWattWithoutWC = session.getMaxWatt();
                        }

                        sum_GesamZeitSpeedWithoutWC += session.getAvgSpeed() * session.getSportData().size();
                        if (session.getMinSpeed() < analyseData.event_MinSpeedWithoutWC) {
                            analyseData.event_MinSpeedWithoutWC = session.getMinSpeed();
                        }
                        if (session.getMaxSpeed() > analyseData.event_MaxSpeedWithoutWC) {
                            analyseData.event_MaxSpeedWithoutWC = session.getMaxSpeed();
                        }

                        sum_GesamZeitRpmWithoutWC += session.getAvgRpm() * session.getSportData().size();
                        if (session.getMinRpm() < analyseData.event_MinRpmWithoutWC) {
                            analyseData.event_MinRpmWithoutWC = session.getMinRpm();
                        }
                        if (session.getMaxRpm() > analyseData.event_MaxRpmWithoutWC) {
                            analyseData.event_MaxRpmWithoutWC = session.getMaxRpm();
                        }

                        sum_GesamZeitSpmWithoutWC += session.getAvgSpm() * session.getSportData().size();
                        if (session.getMinSpm() < analyseData.event_MinSpmWithoutWC) {
                            analyseData.event_MinSpmWithoutWC = session.getMinSpm();
                        }
                        if (session.getMaxSpm() > analyseData.event_MaxSpmWithoutWC) {
                            analyseData.event_MaxSpmWithoutWC = session.getMaxSpm();
                        }

                        sum_GesamZeitStrokeWithoutWC += session.getStroke() * session.getSportData().size();

                        // The hula values come from the Sport session with the longest run; on a
                        // tie the earlier session keeps its count.
                        if (session.getHulaTime() > analyseData.event_MaxHulaTime) {
                            analyseData.event_MaxHulaTime = session.getHulaTime();
                            analyseData.event_MaxHulaCount = session.getHulaCount();
                        }

                        // Record count that divides the Sport-only weighted sums below.
                        count_SportDatasWithoutWC += session.getSportData().size();
                    } else {
                        // One non-Sport session is enough to mark the event as containing warm-up,
                        // cool-down or pause blocks. With warm-up merged into sport only Sport
                        // sessions exist, so the flag keeps its initial true.
                        analyseData.event_WithoutWC = false;
                    }
                    // The all-session total time, including warm-up, cool-down and pause blocks.
                    sum_GesamZeit = (int) (sum_GesamZeit + (session.getDateTimeInMillis_End() - session.getDateTimeInMillis_Start()) / 1000L);

                    sum_GesamZeitHrc += session.getAvgHeartrate() * session.getSportData().size();

                    // Zusammenfassung der StandartDaten
                    analyseData.event_TotalAscendInMeter += session.getTotalAscendInMeter();

                    if (session.getMinHeartrate() < analyseData.event_MinHeartrate) {
                        analyseData.event_MinHeartrate = session.getMinHeartrate();
                    }
                    if (session.getMaxHeartrate() > analyseData.event_MaxHeartrate) {
                        analyseData.event_MaxHeartrate = session.getMaxHeartrate();
                    }

                    sum_GesamZeitWatt += session.getAvgWatt() * session.getSportData().size();
                    if (session.getMinWatt() < analyseData.event_MinWatt) {
                        analyseData.event_MinWatt = session.getMinWatt();
                    }
                    if (session.getMaxWatt() > analyseData.event_MaxWatt) {
                        analyseData.event_MaxWatt = session.getMaxWatt();
                    }

                    sum_GesamZeitSpeed += session.getAvgSpeed() * session.getSportData().size();
                    if (session.getMinSpeed() < analyseData.event_MinSpeed) {
                        analyseData.event_MinSpeed = session.getMinSpeed();
                    }
                    if (session.getMaxSpeed() > analyseData.event_MaxSpeed) {
                        analyseData.event_MaxSpeed = session.getMaxSpeed();
                    }

                    sum_GesamZeitRpm += session.getAvgRpm() * session.getSportData().size();
                    if (session.getMinRpm() < analyseData.event_MinRpm) {
                        analyseData.event_MinRpm = session.getMinRpm();
                    }
                    if (session.getMaxRpm() > analyseData.event_MaxRpm) {
                        analyseData.event_MaxRpm = session.getMaxRpm();
                    }

                    sum_GesamZeitSpm += session.getAvgSpm() * session.getSportData().size();
                    if (session.getMinSpm() < analyseData.event_MinSpm) {
                        analyseData.event_MinSpm = session.getMinSpm();
                    }
                    if (session.getMaxSpm() > analyseData.event_MaxSpm) {
                        analyseData.event_MaxSpm = session.getMaxSpm();
                    }

                    sum_GesamZeitStroke += session.getStroke() * session.getSportData().size();

                    // Record count that divides the all-session weighted sums below.
                    count_SportDatas += session.getSportData().size();
                }


                ////// Gesamtzeit ///////////////////////////////////////////////
                analyseData.event_elapsedTime = (sum_GesamZeit);


                ////// Gesamtzeit ohne Warum + Cooldown ///////////////////////////////////////////
                // WarmUp und CoolDown abziehen aus der Analyse
                analyseData.event_elapsedTimeWithoutWC = (sum_GesamZeitWithoutWC);

                // Calorie
                if (count_SportDatas > 0) {
                    // The count check guards every division below. Each flag turns true only when
                    // its sum is positive, so a value that was always zero is treated as not
                    // recorded.
                    if (analyseData.event_Calory > 0) {
                        analyseData.Calory = true;
                    }
                    // Watt
                    if (sum_GesamZeitWatt > 0) {
                        analyseData.Watt = true;
                        // Integer division truncates. Example: a weighted sum of 57 000 over 400
                        // records gives 142.
                        analyseData.event_AvgWatt = (sum_GesamZeitWatt / count_SportDatas);
                    }
                    // RPM
                    if (sum_GesamZeitRpm > 0) {
                        analyseData.Rpm = true;
                        analyseData.event_AvgRpm = (sum_GesamZeitRpm / count_SportDatas);
                    }
                    // SPM
                    if (sum_GesamZeitSpm > 0) {
                        analyseData.Spm = true;
                        analyseData.event_AvgSpm = (sum_GesamZeitSpm / count_SportDatas);
                    }
                    // Speed
                    if (sum_GesamZeitSpeed > 0) {
                        analyseData.Speed = true;
                        // Speed sums are floats, so this average keeps its fraction.
                        analyseData.event_AvgSpeed = (sum_GesamZeitSpeed / count_SportDatas);
                    }
                    // Hrc
                    if (sum_GesamZeitHrc > 0) {
                        analyseData.Hrc = true;
                        analyseData.event_AvgHeartrate = (sum_GesamZeitHrc / count_SportDatas);
                    }
                    // Stroke
                    if ((sum_GesamZeitStroke > 0) && (analyseData.Spm)) {
                        // Strokes per minute: the weighted stroke sum divided by the total
                        // seconds, times 60. The multiplication happens before the integer
                        // division. Example: 6 500 × 60 / 600 gives 650.
                        analyseData.Stroke = true;
                        analyseData.event_AvgStroke = (int) ((sum_GesamZeitStroke * 60L) / sum_GesamZeit);
                    }
                    // STEPS
                    if ((sum_GesamZeitStroke > 0) && ((analyseData.event_hometrainer.isHulaHoop()) || ((!analyseData.Rpm) && (!analyseData.Spm)))) {
                        // Steps use the same per-minute formula as strokes. They are set for a
                        // hula-hoop trainer, or when neither RPM nor SPM was recorded, so a
                        // hula-hoop trainer with SPM can have both Stroke and Steps set.
                        analyseData.Steps = true;
                        analyseData.event_AvgSteps = (int) ((sum_GesamZeitStroke * 60L) / sum_GesamZeit);
                    }
                }
                // The same rules applied to the Sport-only sums and counts; with warm-up merged
                // they equal the all-session values.
                if (count_SportDatasWithoutWC > 0) {
                    if (analyseData.event_CaloryWithoutWC > 0) {
                        analyseData.CaloryWithoutWC = true;
                    }
                    // Watt
                    if (sum_GesamZeitWattWithoutWC > 0) {
                        analyseData.WattWithoutWC = true;
                        analyseData.event_AvgWattWithoutWC = (sum_GesamZeitWattWithoutWC / count_SportDatasWithoutWC);
                    }
                    // RPM
                    if (sum_GesamZeitRpmWithoutWC > 0) {
                        analyseData.RpmWithoutWC = true;
                        analyseData.event_AvgRpmWithoutWC = (sum_GesamZeitRpmWithoutWC / count_SportDatasWithoutWC);
                    }
                    // SPM
                    if (sum_GesamZeitSpmWithoutWC > 0) {
                        analyseData.SpmWithoutWC = true;
                        analyseData.event_AvgSpmWithoutWC = (sum_GesamZeitSpmWithoutWC / count_SportDatasWithoutWC);
                    }
                    // Speed
                    if (sum_GesamZeitSpeedWithoutWC > 0) {
                        analyseData.SpeedWithoutWC = true;
                        analyseData.event_AvgSpeedWithoutWC = (sum_GesamZeitSpeedWithoutWC / count_SportDatasWithoutWC);
                    }
                    // Hrc
                    if (sum_GesamZeitHrcWithoutWC > 0) {
                        analyseData.HrcWithoutWC = true;
                        analyseData.event_AvgHeartrateWithoutWC = (sum_GesamZeitHrcWithoutWC / count_SportDatasWithoutWC);
                    }

                    // Stroke
                    if ((sum_GesamZeitStrokeWithoutWC > 0) && (analyseData.SpmWithoutWC)) {
                        analyseData.StrokeWithoutWC = true;
                        analyseData.event_AvgStrokeWithoutWC = (int) ((sum_GesamZeitStrokeWithoutWC * 60L) / sum_GesamZeitWithoutWC);
                    }

                    // STEPS
                    if ((sum_GesamZeitStrokeWithoutWC > 0) && ((analyseData.event_hometrainer.isHulaHoop()) || ((!analyseData.RpmWithoutWC) && (!analyseData.SpmWithoutWC)))) {
                        analyseData.StepsWithoutWC = true;
                        analyseData.event_AvgStepsWithoutWC = (int) ((sum_GesamZeitStrokeWithoutWC * 60L) / sum_GesamZeitWithoutWC);
                    }
                }
                // Closed before the result is handed over; both cursors are already closed at this
                // point.
                database_event.closeDatabase();

                handler.post(() -> {
                    // The finish callback runs first and then the executor is shut down from the
                    // main thread. The task's work is already done when this runs, and the next
                    // request creates a new executor.
                    callbackMainAnalysing_OnFinish(newAnalyseData, button_add_warmup_cooldown);
                    shutdownAnalyse(); // ->  Service nicht mehr notwendig
                });
                } catch (RuntimeException e) {
                    MyLog.error(e.getMessage());
                    // toString keeps the exception class name in the text passed to the error
                    // callback.
                    handler.post(() -> callbackMainAnalysing_OnError(e.toString()));
                }
            }); // Runable Thread
            // ------------------------------------------------------
        } else { // Nicht Neu Berechnen
            // The cached data is reused; analyseECGData runs only when asynchronous HRV is
            // requested and the full ECG series has not been built yet.
            if ((asynchron_HRV) && (analyseData.entries_sensor_ecg == null)) {
                MyLog.info("Analysiere noch ECG Daten");
                analyseECGData(EventUID);
            } else {
                MyLog.info("Gleiche Einstellungen -> muss nicht neu Analysiert werden");
                // Called directly, so here the callback runs on the caller's thread and no
                // working=true was sent beforehand.
                callbackMainAnalysing_OnFinish(analyseData, analyseData.includeWarmUpCoolDownInSport);
            }
        }
    }

    /**
     * Builds the full ECG series from the sensor records in the event window on the executor
     * thread and adds it to lineData_sensor_ecg, separate from the preview of
     * generateSensorLineData. It relies on analyseData already holding the event's start and end
     * millis, and it is reached only from the reuse branch of analyseWorkOut, where cached data
     * exists.
     */
    private void analyseECGData(long EventUID) {
        // With the series already present for the same event, the cached data is returned directly
        // on the caller's thread.
        if ((analyseData != null) && (analyseData.event_UID == EventUID) && (analyseData.entries_sensor_ecg != null)) {
            MyLog.info("Daten schon vorhanden -> muss nicht neu Analysiert werden");
            callbackMainAnalysing_OnFinish(analyseData, analyseData.includeWarmUpCoolDownInSport);
        } else {
            MyLog.info("Analysiere ECG-Daten neu");
            //Status
            callbackMainAnalysing_OnAnalysing(true);
            // Handler bound to the main looper, as in analyseWorkOut, so the finish callback runs
            // on the main thread.
            final Handler handler = new Handler(Looper.getMainLooper());

            // Thread
            if ((executor == null) || (executor.isShutdown())) {
                MyLog.info("newSingleThreadExecutor");
                executor = Executors.newSingleThreadExecutor();
            }

            executor.submit(() -> {
                final Database_Event_Sensor event_sensor_database = new Database_Event_Sensor(context);

                // The query uses the event start and end millis read during the full analysis, the
                // end possibly replaced by the last record's date.
                ArrayList<SensorData> sensorDataArrayList = event_sensor_database.getAllSensorData_Between_TimeStamps(analyseData.event_StartDateInMillis, analyseData.event_EndDateInMillis);

                if ((sensorDataArrayList != null) && (!sensorDataArrayList.isEmpty())) {
                    // -----------------------------------------------------------------------------------------------
                    analyseData.entries_sensor_ecg = null;
                    // X values are seconds since the event start.
                    long event_StartDateInMillis = analyseData.event_StartDateInMillis;

                    for (SensorData sensorDataItem : sensorDataArrayList) {

                        // Leere Objekte nicht
                        if ((sensorDataItem.getDataArray() == null) || (sensorDataItem.getDataArray().length == 0)) {
                            // Records without values are skipped before the type switch.
                            continue;
                        }

                        switch (sensorDataItem.getSensorType()) {
                            case BT_ECG_POLAR:
                                // The first value is the sampling rate, so a packet needs at least
                                // one more value to hold a sample.
                                if (sensorDataItem.getDataArray().length < 2) {
                                    continue;
                                }
                                //-------------------------------------------------------------------------
                                // Ecg
                                if (analyseData.entries_sensor_ecg == null) {
                                    analyseData.entries_sensor_ecg = new ArrayList<>();
                                }
                                // Packet timestamp as seconds since the event start; it belongs to
                                // the last sample of the packet.
                                float sec_start = (sensorDataItem.getTimeStamp() - event_StartDateInMillis) / 1000.0f;
                                // Erster Wert ist die Abtastrate
                                float msPerItem = 1.0f / sensorDataItem.getDataArray()[0];

                                // One time slot per sample, the rate value excluded.
                                float[] timeArray = new float[sensorDataItem.getDataArray().length - 1];

                                // Zeit rückwärts berechnen, der Zeitstempel gilt für den letzten Wert
                                for (int i = timeArray.length - 1; i >= 0; i--) {
                                    // Times are filled from the last slot backwards, one sample
                                    // period apart. Example: a rate of 100 gives 0.01 s, so three
                                    // samples stamped at 10.00 s get 9.98, 9.99 and 10.00.
                                    timeArray[i] = sec_start;
                                    sec_start -= msPerItem;
                                }

                                for (int i = 0; i < timeArray.length; i++) {
                                    // Index i + 1 skips the rate value at position 0.
                                    analyseData.entries_sensor_ecg.add(new Entry(timeArray[i], sensorDataItem.getDataArray()[i + 1]));
                                }
                                break;
                        }
                    }

                    // -----------------------------------------------------------------------------------------------
                    if (analyseData.entries_sensor_ecg != null) {
                        // Set only when at least one ECG packet produced entries; the chart
                        // styling matches the preview dataset.
                        analyseData.sensor_ecg = true;

                        LineDataSet set_ecg = new LineDataSet(analyseData.entries_sensor_ecg, context.getString(R.string.universaltext_ecg));
                        int color_ecg = context.getResources().getColor(R.color.chart_linecolor_ecg_normal);
                        int endColor_ecg = ColorUtils.blendARGB(color_ecg, Color.BLACK, 0.5f);
                        GradientDrawable gdase_linebase_ecg = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[]{color_ecg, endColor_ecg});
                        set_ecg.setColor(color_ecg);
                        set_ecg.setCircleColor(color_ecg);
                        set_ecg.setFillDrawable(gdase_linebase_ecg);
                        set_ecg.setDrawCircles(false);
                        set_ecg.setDrawCircleHole(false);
                        set_ecg.setDrawFilled(false);
                        set_ecg.setCircleRadius(1f);
                        set_ecg.setLineWidth(1f);
                        set_ecg.setMode(LineDataSet.Mode.LINEAR);
                        set_ecg.setDrawValues(false);

                        set_ecg.setHighlightEnabled(false);
                        set_ecg.setAxisDependency(YAxis.AxisDependency.LEFT);

                        // Added to the full ECG chart data, not to the preview.
                        analyseData.lineData_sensor_ecg.addDataSet(set_ecg);
                        MyLog.info("analyseData.entries_sensor_ecg: " + analyseData.entries_sensor_ecg.size());
                    }
                    // -----------------------------------------------------------------------------------------------

                    handler.post(() -> {
                        // Finish first, then the executor is shut down, as at the end of
                        // analyseWorkOut.
                        callbackMainAnalysing_OnFinish(analyseData, analyseData.includeWarmUpCoolDownInSport);
                        shutdownAnalyse(); // ->  Service nicht mehr notwendig
                    });
                    //-----------------------------------------------------------------------------------------------
                } else {
                    MyLog.info("No Extended Sensor Datas");
                    // Without sensor records the cached data is handed back unchanged.
                    handler.post(() -> callbackMainAnalysing_OnFinish(analyseData, analyseData.includeWarmUpCoolDownInSport));
                }
            });
        }
    }

    /*** Einzelne Ausgabeformate erstellen */
    private boolean generate_Data_For_All_Session_In_List() {
        // Fills each session's minimum, maximum and average values, distance, ascent, calories,
        // strokes, longest hula run and lap list from that session's own records. Returns false
        // only when the session list is null, otherwise true.
        if (analyseData.activity_Sessions == null) {
            MyLog.error("Empty Session List");
            return false;
        }

        /***     Erstellt die einzelnen Analyse Block  */
        // Hier werden nun alle Standartdaten generiert
        for (AnalyseSession session : analyseData.activity_Sessions) {
            // Per-session accumulators start at sentinels: a minimum is only lowered by a positive
            // value (heart rate above 50), so it stays at its start value when no such value
            // occurs.
            int distance_min = 9999999;
            int distance_max = 0;
            float total_Ascent_in_Meter = 0;

            float watt_min = 999;
            float watt_max = 0;
            float watt_avg = 0;
            float rpm_min = 999;
            float rpm_max = 0;
            float rpm_avg = 0;
            float spm_min = 999;
            float spm_max = 0;
            float spm_avg = 0;
            float speed_min = 90;
            float speed_max = 0;
            float speed_avg = 0;
            float bpm_min = 240;
            float bpm_max = 0;
            float bpm_avg = 0;
            int strokes = 0;
            int calory = 0;

            // Längste Phase mit RPM > 0 (Hula Hoop)
            int hula_state_max = 0;
            // The hula values hold the longest run of consecutive records with RPM above 0,
            // measured in elapsed seconds, and the strokes counted over that run.
            int hula_state_strokes_count = 0;

            // -99 marks that no incline has been seen yet, so the first record only sets the
            // reference and adds no ascent.
            float incline_old_lastdistance = 0;
            float incline_old_lastincline = -99;

            ArrayList<SportData> sportDatas = session.getSportData();
            // Wenn Daten vorhanden dann Bitte
            if (sportDatas != null) {

                // Vorbereitungen
                float steps = session.getSportData().size();


                // Lap accumulators; the start values of the first lap are zero.
                long analyseLap_startTimeInMillis = 0;
                int analyseLap_startTimeStrokes = 0;
                int analyseLap_startTimeDistance = 0;
                int analyseLap_startTimeCalory = 0;

                long analyseLap_endTimeInMillis = 0;
                int analyseLap_endTimeStrokes = 0;
                int analyseLap_endTimeDistance = 0;
                int analyseLap_endTimeCalory = 0;

                // Cumulative distance target: each new lap adds the trainer's lap distance.
                // Example: with 1000 m the targets are 1000, 2000, 3000 and so on, measured from
                // the session's first record.
                int analyseLap_distance = 0;
                int analyseLap_count = 0;

                int analyseLap_minHrc = 240;
                int analyseLap_maxHrc = 0;
                int analyseLap_sumHrc = 0;

                int analyseLap_minWatt = 999;
                int analyseLap_maxWatt = 0;
                int analyseLap_sumWatt = 0;

                int analyseLap_minRPM = 999;
                int analyseLap_maxRPM = 0;
                int analyseLap_sumRPM = 0;

                int analyseLap_minSPM = 999;
                int analyseLap_maxSPM = 0;
                int analyseLap_sumSPM = 0;

                float analyseLap_minSpeed = 90;
                float analyseLap_maxSpeed = 0;
                float analyseLap_sumSpeed = 0;
                // True makes the next record open a lap, so the first record of the session opens
                // the first lap.
                boolean analyseLap_shouldExecute = true;
                int analyseLap_shouldExecuteStartPos = 0;

                // RPM
                boolean hula_state_start = false;
                // State of the current run of records with RPM above 0: its start second and
                // stroke counter, and the last second and counter seen.
                int hula_state_timeInMillis_start = 0;
                int hula_state_timeInMillis_end = 0;
                int hula_state_strokes_start = 0;
                int hula_state_strokes_end = 0;


                for (SportData sportData : session.getSportData()) {

                    // Immer bei neu Berechnen
                    if (analyseLap_shouldExecute) {
                        // Lap start in absolute millis: the first record's system time plus this
                        // record's elapsed seconds.
                        analyseLap_startTimeInMillis = analyseData.sportData_startTimeStamp + (sportData.getAllTimeInSecond() * 1000L);

                        // The target grows when a lap opens, not when the previous one closes; the
                        // remainder-lap check after the loop depends on this.
                        analyseLap_distance += analyseData.event_hometrainer.getLap_Distance();
                        // Position of the opening record within the session list, stored as the
                        // lap's start position.
                        analyseLap_shouldExecuteStartPos = session.getSportData().indexOf(sportData);

                        analyseLap_minHrc = 240;
                        analyseLap_maxHrc = 0;
                        analyseLap_sumHrc = 0;
                        analyseLap_count = 0;

                        analyseLap_minWatt = 999;
                        analyseLap_maxWatt = 0;
                        analyseLap_sumWatt = 0;

                        analyseLap_minRPM = 999;
                        analyseLap_maxRPM = 0;
                        analyseLap_sumRPM = 0;

                        analyseLap_minSPM = 999;
                        analyseLap_maxSPM = 0;
                        analyseLap_sumSPM = 0;

                        analyseLap_minSpeed = 90;
                        analyseLap_maxSpeed = 0;
                        analyseLap_sumSpeed = 0;

                        // Am schluss wieder auf False stellen
                        analyseLap_shouldExecute = false;
                    }


                    // ----------------------------------------------------------------------

                    // Min / Max Distanz
                    // Min
                    if (sportData.getDistanceInMeter() < distance_min) {
                        // The session distance is later the spread between the smallest and
                        // largest distance seen.
                        distance_min = sportData.getDistanceInMeter();
                    }
                    // Max
                    if (sportData.getDistanceInMeter() > distance_max) {
                        distance_max = sportData.getDistanceInMeter();
                    }


                    // ----------------------------------------------------------------------
                    // Anstieg aus Steigung und Distanz
                    if (sportData.getIncline() != incline_old_lastincline) {

                        // Ascent is added only when the incline changes: the distance covered
                        // since the last change times the previous incline in percent. Example: 5
                        // % held from 200 m to 600 m adds 400 × 0.05 = 20 m.
                        float inclineFactor = 0;
                        float distance = sportData.getDistanceInMeter() - incline_old_lastdistance;
                        // Nothing is added for the first record (-99), after a flat stretch, or
                        // when the distance did not grow.
                        if ((distance > 0) && (incline_old_lastincline != 0) && (incline_old_lastincline != -99)) {
                            inclineFactor = incline_old_lastincline / 100f;
                        }
                        total_Ascent_in_Meter += (distance * inclineFactor);
                        incline_old_lastincline = sportData.getIncline();
                        incline_old_lastdistance = sportData.getDistanceInMeter();

                    }
                    // ----------------------------------------------------------------------
                    // HRC Min
                    if ((sportData.getHrc() > 50) && (sportData.getHrc() < bpm_min)) {
                        // Heart-rate values of 50 or below do not count for the minimum but still
                        // enter the maximum and the average sum.
                        bpm_min = sportData.getHrc();
                    }
                    // HRC Max
                    if (sportData.getHrc() > bpm_max) {
                        bpm_max = sportData.getHrc();
                    }
                    // HRC AVG
                    bpm_avg += sportData.getHrc();


                    // Lap heart-rate values follow the same rule as the session values.
                    if ((sportData.getHrc() > 50) && (sportData.getHrc() < analyseLap_minHrc)) {
                        analyseLap_minHrc = sportData.getHrc();
                    }
                    if (sportData.getHrc() > analyseLap_maxHrc) {
                        analyseLap_maxHrc = sportData.getHrc();
                    }
                    analyseLap_sumHrc += sportData.getHrc();


                    // ----------------------------------------------------------------------
                    // Watt Min / Max / AVG
                    if ((sportData.getWatt() > 0) && (sportData.getWatt() < watt_min)) {
                        // Zero watts never set the minimum; the same holds for RPM, SPM and speed
                        // below.
                        watt_min = sportData.getWatt();
                    }
                    if (sportData.getWatt() > watt_max) {
                        watt_max = sportData.getWatt();
                    }
                    watt_avg += sportData.getWatt();


                    if ((sportData.getWatt() > 0) && (sportData.getWatt() < analyseLap_minWatt)) {
                        analyseLap_minWatt = sportData.getWatt();
                    }
                    if (sportData.getWatt() > analyseLap_maxWatt) {
                        analyseLap_maxWatt = sportData.getWatt();
                    }
                    analyseLap_sumWatt += sportData.getWatt();

                    // ----------------------------------------------------------------------
                    // RPM Min / Max / AVG
                    if ((sportData.getRpm() > 0) && (sportData.getRpm() < rpm_min)) {
                        rpm_min = sportData.getRpm();
                    }
                    if (sportData.getRpm() > rpm_max) {
                        rpm_max = sportData.getRpm();
                    }
                    rpm_avg += sportData.getRpm();


                    // A run starts at the first record with RPM above 0 and ends at the first
                    // record with RPM 0.
                    if (sportData.getRpm() > 0) {
                        if (!hula_state_start) {
                            hula_state_start = true;
                            hula_state_timeInMillis_start = sportData.getAllTimeInSecond();
                            hula_state_strokes_start = sportData.getStrokes();
                        }
                    } else {
                        if (hula_state_start) {
                            hula_state_start = false;


                            // Run length is the elapsed seconds from the run's first record to the
                            // record that ended it. Example: RPM above 0 from 120 s and 0 at 300 s
                            // gives 180 s, with the stroke counter difference over that span.
                            int time_in_millis = sportData.getAllTimeInSecond() - hula_state_timeInMillis_start;
                            int strokes_in_count = sportData.getStrokes() - hula_state_strokes_start;
                            if (time_in_millis > hula_state_max) {
                                hula_state_max = time_in_millis;
                                hula_state_strokes_count = strokes_in_count;
                            }
                        }
                    }
                    // The last record is remembered so that a run still open at the end of the
                    // session can be closed after the loop.
                    hula_state_timeInMillis_end = sportData.getAllTimeInSecond();
                    hula_state_strokes_end = sportData.getStrokes();

                    if ((sportData.getRpm() > 0) && (sportData.getRpm() < analyseLap_minRPM)) {
                        analyseLap_minRPM = sportData.getRpm();
                    }
                    if (sportData.getRpm() > analyseLap_maxRPM) {
                        analyseLap_maxRPM = sportData.getRpm();
                    }
                    analyseLap_sumRPM += sportData.getRpm();

                    // ----------------------------------------------------------------------
                    // SPM Min / Max / AVG
                    if ((sportData.getSpm() > 0) && (sportData.getSpm() < spm_min)) {
                        spm_min = sportData.getSpm();
                    }
                    if (sportData.getSpm() > spm_max) {
                        spm_max = sportData.getSpm();
                    }
                    spm_avg += sportData.getSpm();

                    if ((sportData.getSpm() > 0) && (sportData.getSpm() < analyseLap_minSPM)) {
                        analyseLap_minSPM = sportData.getSpm();
                    }
                    if (sportData.getSpm() > analyseLap_maxSPM) {
                        analyseLap_maxSPM = sportData.getSpm();
                    }
                    analyseLap_sumSPM += sportData.getSpm();

                    // ----------------------------------------------------------------------
                    // Speed MinMax / Avg
                    if ((sportData.getSpeed() > 0) && (sportData.getSpeed() < speed_min)) {
                        speed_min = sportData.getSpeed();
                    }
                    if (sportData.getSpeed() > speed_max) {
                        speed_max = sportData.getSpeed();
                    }
                    speed_avg += sportData.getSpeed();


                    if ((sportData.getSpeed() > 0) && (sportData.getSpeed() < analyseLap_minSpeed)) {
                        analyseLap_minSpeed = sportData.getSpeed();
                    }
                    if (sportData.getSpeed() > analyseLap_maxSpeed) {
                        analyseLap_maxSpeed = sportData.getSpeed();
                    }
                    analyseLap_sumSpeed += sportData.getSpeed();


                    // ----------------------------------------------------------------------
                    // Daten ccal und Stroke set

                    if (sportData.getCalorie() > calory) {
                        // Calories and strokes are stored as the difference from the session's
                        // first record; the update runs whenever the raw counter exceeds the
                        // stored difference, so with a rising counter they end as last minus
                        // first. Example: 40 at the start and 95 at the end give 55.
                        calory = sportData.getCalorie() - session.getSportData().get(0).getCalorie();
                    }
                    if (sportData.getStrokes() > strokes) {
                        strokes = sportData.getStrokes() - session.getSportData().get(0).getStrokes();
                    }


                    // ----------------------------------------------------------------------
                    analyseLap_count++;

                    // die Daten hier auch als End setzen für den weiteren Ablauf
                    analyseLap_endTimeInMillis = analyseData.sportData_startTimeStamp + (sportData.getAllTimeInSecond() * 1000L);
                    // The lap end distance is relative to the session's first record, while
                    // strokes and calories are the raw counters, so the first lap's stroke and
                    // calorie differences are measured from zero.
                    analyseLap_endTimeDistance = sportData.getDistanceInMeter() - session.getSportData().get(0).getDistanceInMeter();
                    analyseLap_endTimeStrokes = sportData.getStrokes();
                    analyseLap_endTimeCalory = sportData.getCalorie();

                    // A lap closes at the first record that reaches the target. Example: with 1000
                    // m, records at 0, 400, 800 and 1010 m close the first lap at 1010 m, and the
                    // second lap then measures from 1010.
                    if (analyseLap_endTimeDistance >= analyseLap_distance) {

                        // Distance
                        int distance_diff = analyseLap_endTimeDistance - analyseLap_startTimeDistance;

                        // Storkes
                        int storke_diff = analyseLap_endTimeStrokes - analyseLap_startTimeStrokes;

                        // Calory
                        int calory_diff = analyseLap_endTimeCalory - analyseLap_startTimeCalory;

                        // AVG Berechnen
                        int analyseLap_avgHrc = 0;
                        try {
                            // The record count is at least 1 here because it is incremented before
                            // the close check; the same holds for the remainder lap.
                            analyseLap_avgHrc = analyseLap_sumHrc / analyseLap_count;
                        } catch (Exception e) {
                            // Division durch 0 -> 0
                        }
                        int analyseLap_avgWatt = 0;
                        try {
                            analyseLap_avgWatt = analyseLap_sumWatt / analyseLap_count;
                        } catch (Exception e) {
                            // Division durch 0 -> 0
                        }
                        int analyseLap_avgRPM = 0;
                        try {
                            analyseLap_avgRPM = analyseLap_sumRPM / analyseLap_count;
                        } catch (Exception e) {
                            // Division durch 0 -> 0
                        }
                        int analyseLap_avgSPM = 0;
                        try {
                            analyseLap_avgSPM = analyseLap_sumSPM / analyseLap_count;
                        } catch (Exception e) {
                            // Division durch 0 -> 0
                        }
                        // Float division, so the lap speed average keeps its fraction.
                        float analyseLap_avgSpeed = analyseLap_sumSpeed / analyseLap_count;

                        // Elemente Erstellen
                        AnalyseLap analyseLap = new AnalyseLap();

                        analyseLap.setDateTimeInMillis_Start(analyseLap_startTimeInMillis);
                        analyseLap.setDateTimeInMillis_End(analyseLap_endTimeInMillis);
                        analyseLap.setPosInSportData_Start(analyseLap_shouldExecuteStartPos);
                        // The end position is the index of the closing record in the session list.
                        analyseLap.setPosInSportData_End(session.getSportData().indexOf(sportData));


                        analyseLap.setDistanceInMeter(distance_diff);
                        analyseLap.setStroke(storke_diff);
                        analyseLap.setCalorie(calory_diff);

                        analyseLap.setMinHeartrate(analyseLap_minHrc);
                        analyseLap.setAvgHeartrate(analyseLap_avgHrc);
                        analyseLap.setMaxHeartrate(analyseLap_maxHrc);

                        analyseLap.setMinWatt(analyseLap_minWatt);
                        analyseLap.setAvgWatt(analyseLap_avgWatt);
                        analyseLap.setMaxWatt(analyseLap_maxWatt);

                        analyseLap.setMinRpm(analyseLap_minRPM);
                        analyseLap.setAvgRpm(analyseLap_avgRPM);
                        analyseLap.setMaxRpm(analyseLap_maxRPM);

                        analyseLap.setMinSpm(analyseLap_minSPM);
                        analyseLap.setAvgSpm(analyseLap_avgSPM);
                        analyseLap.setMaxSpm(analyseLap_maxSPM);

                        analyseLap.setMinSpeed(analyseLap_minSpeed);
                        analyseLap.setAvgSpeed(analyseLap_avgSpeed);
                        analyseLap.setMaxSpeed(analyseLap_maxSpeed);

                        // Laps are appended in the order they close.
                        session.getLapData().add(analyseLap);

                        // Old Daten speichern
                        analyseLap_startTimeStrokes = analyseLap_endTimeStrokes;
                        // The closing values become the start values of the next lap.
                        analyseLap_startTimeDistance = analyseLap_endTimeDistance;
                        analyseLap_startTimeCalory = analyseLap_endTimeCalory;

                        // Am Schluss wieder auf Erstellen stellen
                        analyseLap_shouldExecute = true;
                    }
                }

                // Letzte unvollständige Lap hinzufügen
                if (analyseLap_endTimeDistance < analyseLap_distance) {
                    // A remainder lap is added when the last record did not reach the current
                    // target. A lap closed on the very last record leaves the distance at or above
                    // the target, so nothing is added then.
                    int distance_diff = analyseLap_endTimeDistance - analyseLap_startTimeDistance;
                    int storke_diff = analyseLap_endTimeStrokes - analyseLap_startTimeStrokes;
                    int calory_diff = analyseLap_endTimeCalory - analyseLap_startTimeCalory;

                    int analyseLap_avgHrc = 0;
                    try {
                        analyseLap_avgHrc = analyseLap_sumHrc / analyseLap_count;
                    } catch (Exception e) {
                        // Division durch 0 -> 0
                    }
                    int analyseLap_avgWatt = 0;
                    try {
                        analyseLap_avgWatt = analyseLap_sumWatt / analyseLap_count;
                    } catch (Exception e) {
                        // Division durch 0 -> 0
                    }
                    int analyseLap_avgRPM = 0;
                    try {
                        analyseLap_avgRPM = analyseLap_sumRPM / analyseLap_count;
                    } catch (Exception e) {
                        // Division durch 0 -> 0
                    }
                    int analyseLap_avgSPM = 0;
                    try {
                        analyseLap_avgSPM = analyseLap_sumSPM / analyseLap_count;
                    } catch (Exception e) {
                        // Division durch 0 -> 0
                    }
                    float analyseLap_avgSpeed = analyseLap_sumSpeed / analyseLap_count;

                    AnalyseLap analyseLap = new AnalyseLap();

                    analyseLap.setDateTimeInMillis_Start(analyseLap_startTimeInMillis);
                    analyseLap.setDateTimeInMillis_End(analyseLap_endTimeInMillis);
                    analyseLap.setPosInSportData_Start(analyseLap_shouldExecuteStartPos);
                    // The remainder lap's end position is the list size, one past the last index,
                    // unlike a closed lap.
                    analyseLap.setPosInSportData_End(session.getSportData().size());

                    analyseLap.setDistanceInMeter(distance_diff);
                    analyseLap.setStroke(storke_diff);
                    analyseLap.setCalorie(calory_diff);

                    analyseLap.setMinHeartrate(analyseLap_minHrc);
                    analyseLap.setAvgHeartrate(analyseLap_avgHrc);
                    analyseLap.setMaxHeartrate(analyseLap_maxHrc);

                    analyseLap.setMinWatt(analyseLap_minWatt);
                    analyseLap.setAvgWatt(analyseLap_avgWatt);
                    analyseLap.setMaxWatt(analyseLap_maxWatt);

                    analyseLap.setMinRpm(analyseLap_minRPM);
                    analyseLap.setAvgRpm(analyseLap_avgRPM);
                    analyseLap.setMaxRpm(analyseLap_maxRPM);

                    analyseLap.setMinSpm(analyseLap_minSPM);
                    analyseLap.setAvgSpm(analyseLap_avgSPM);
                    analyseLap.setMaxSpm(analyseLap_maxSPM);

                    analyseLap.setMinSpeed(analyseLap_minSpeed);
                    analyseLap.setAvgSpeed(analyseLap_avgSpeed);
                    analyseLap.setMaxSpeed(analyseLap_maxSpeed);

                    session.getLapData().add(analyseLap);
                }

                // AVG über alle Datensätze
                bpm_avg = !(bpm_avg > 0) ? 0 : (int) (bpm_avg / steps);
                // Averages divide by the record count and are truncated to whole numbers, except
                // speed. Example: a heart-rate sum of 45 210 over 300 records gives 150. A sum of
                // zero gives 0 directly.
                watt_avg = !(watt_avg > 0) ? 0 : (int) (watt_avg / steps);
                rpm_avg = !(rpm_avg > 0) ? 0 : (int) (rpm_avg / steps);
                spm_avg = !(spm_avg > 0) ? 0 : (int) (spm_avg / steps);
                speed_avg = !(speed_avg > 0) ? 0 : (speed_avg / steps);

                // Hula Phase bis zum Ende noch aktiv
                if (hula_state_start) {
                    // A run still open at the end is measured up to the last record.
                    int time_in_millis = hula_state_timeInMillis_end - hula_state_timeInMillis_start;
                    int strokes_in_count = hula_state_strokes_end - hula_state_strokes_start;
                    if (time_in_millis > hula_state_max) {
                        hula_state_max = time_in_millis;
                        hula_state_strokes_count = strokes_in_count;
                    }
                }

                // LETZTEN INKLINE BERECHNEN
                if (distance_max > incline_old_lastdistance) {
                    // The stretch after the last incline change is added with the last incline.
                    // Example: a change to 3 % at 4000 m and a maximum distance of 4500 m add 500
                    // × 0.03 = 15 m.
                    float distance = distance_max - incline_old_lastdistance;
                    float inclineFactor = 0;
                    if ((distance > 0) && (incline_old_lastincline != 0)) {
                        inclineFactor = incline_old_lastincline / 100f;
                    }
                    total_Ascent_in_Meter += (distance * inclineFactor);
                }
            }
            // Global setzen
            session.setDistanceInMeter(distance_max - distance_min);
            // The session distance is the spread of distances seen, and the summed ascent is
            // rounded to whole meters.
            session.setTotalAscendInMeter(Utils.floatRoundToInt(total_Ascent_in_Meter));

            // Watt, RPM, SPM and heart rate are rounded to whole numbers through Utils; speed
            // keeps two decimals.
            session.setMinWatt(Utils.floatRoundToInt(watt_min));
            session.setAvgWatt(Utils.floatRoundToInt(watt_avg));
            session.setMaxWatt(Utils.floatRoundToInt(watt_max));

            session.setMinRpm(Utils.floatRoundToInt(rpm_min));
            session.setAvgRpm(Utils.floatRoundToInt(rpm_avg));
            session.setMaxRpm(Utils.floatRoundToInt(rpm_max));

            session.setMinSpm(Utils.floatRoundToInt(spm_min));
            session.setAvgSpm(Utils.floatRoundToInt(spm_avg));
            session.setMaxSpm(Utils.floatRoundToInt(spm_max));

            session.setMinSpeed(Utils.floatRound(speed_min, 2));
            session.setAvgSpeed(Utils.floatRound(speed_avg, 2));
            session.setMaxSpeed(Utils.floatRound(speed_max, 2));

            session.setMinHeartrate(Utils.floatRoundToInt(bpm_min));
            session.setAvgHeartrate(Utils.floatRoundToInt(bpm_avg));
            session.setMaxHeartrate(Utils.floatRoundToInt(bpm_max));

            session.setCalorie(calory);
            session.setStroke(strokes);

            // Hula time is in elapsed seconds of the longest run, with the strokes counted over
            // it.
            session.setHulaTime(hula_state_max);
            session.setHulaCount(hula_state_strokes_count);


        }
        return true;
    }

    /**
     * Splits the event's sport data records into sessions and fills the position and elevation
     * data of analyseData. Records join a Sport block unless warm-up is not merged and they are
     * not sport records; without merging, warm-up, cool-down and pause records also form their own
     * blocks. Returns null for fewer than two records.
     */
    private ArrayList<AnalyseSession> generate_All_Sessions_Blocks(long EventUID, boolean addWarmUp_and_CoolDownto_SportBlock) {
        final Database_Event database_event = new Database_Event(context);              // Database
        ArrayList<AnalyseSession> session_blocks = new ArrayList<>();                   // Berechnete Liste

        // The records are read through a separate database helper, which is closed right after the
        // read.
        ArrayList<SportData> sportDataList = database_event.getAllSportDataForEvent_UID_SportData(EventUID);
        database_event.closeDatabase();

        // Position and elevation results are reset before the size check, so they are empty lists
        // even when null is returned.
        analyseData.analyseLatLngs = new ArrayList<>();
        analyseData.analyseDisEles = new ArrayList<>();
        // Elevation minimum and maximum start at ±64000 so that the first record with a position
        // replaces them.
        analyseData.analyseMinEles = 64000;
        analyseData.analyseMaxEles = -64000;
        analyseData.analyseTotalAscentEles = 0;
        analyseData.analyseTotalDescentEles = 0;

        if (sportDataList.size() < 2) {
            MyLog.warn("Keine SporDatas -> abbruch");
            return null;
        }

        // The first record's system time is the base for every session and lap time: base plus
        // elapsed seconds times 1000. Example: a base of 1 000 000 ms and a record at 90 s give 1
        // 090 000 ms.
        analyseData.sportData_startTimeStamp = sportDataList.get(0).getSystemTime();
        analyseData.sportData_endTimeStamp = sportDataList.get(sportDataList.size() - 1).getSystemTime();


        // Variable um für spaltere Berechnungenden DAtenblock als iniziiert oder nicht zu kennzeichnen
        boolean isInPause = false;                      // Pause Aktiv
        boolean isInWarmup = false;                     // WarmUp Aktiv
        boolean isInCoolDown = false;                   // CoolDown Aktiv
        boolean isInSportData = false;                  // SportData Aktiv

        // Session zum Speichern der einzelnen Events -> wird erst bei ende des Eventes hier richtig zugewiesen
        AnalyseSession session_Pause = null;
        AnalyseSession session_WarmUp = null;
        AnalyseSession session_CoolDown = null;
        AnalyseSession session_SportData = null;

        // -1 lets the first record pass the duplicate check.
        int lastTimeStamp = -1;
        int maxSpoTimeInSec = -1;

        // Sonstiges
        float old_element = 0;
        // The first record with a position only sets the elevation reference.
        boolean firstItem_Ele = false;


        for (int i = 0; i < sportDataList.size(); i++) {
            SportData data = sportDataList.get(i);

            // Wenn Pause/Stop aktiv ist zu schreiben/speichern des Datensatzes
            if (lastTimeStamp == data.getAllTimeInSecond()) {
                MyLog.warn("Verwerfe Datensatz (Pause) -> TimeStamp: " + data.getTimeMinute());
                continue;
            }
            // Zeitstempel kleiner als der vorherige -> ungültig
            if ((lastTimeStamp > 0) && (data.getAllTimeInSecond() < lastTimeStamp)) {
                MyLog.warn("Verwerfe Datensatz (Ungueltig) -> TimeStamp: " + data.getTimeMinute());
                continue;
            }

            lastTimeStamp = data.getAllTimeInSecond();

            // Position and elevation are used only when latitude and longitude are both non-zero.
            if ((data.getLat() != 0) && (data.getLng() != 0)) {
                analyseData.analyseLatLngs.add(new LatLng(data.getLat(), data.getLng()));
                analyseData.analyseDisEles.add(new DisEle(data.getDistanceInMeter(), data.getEle()));

                if (analyseData.analyseMinEles > data.getEle()) {
                    analyseData.analyseMinEles = data.getEle();
                }

                if (analyseData.analyseMaxEles < data.getEle()) {
                    analyseData.analyseMaxEles = data.getEle();
                }

                // Ascent adds positive elevation steps and descent adds negative ones, so the
                // descent total is zero or negative. Example: going from 100 m to 95 m adds -5 to
                // the descent.
                if (!firstItem_Ele) {
                    old_element = data.getEle();
                    firstItem_Ele = true;
                } else {
                    if (data.getEle() > old_element) {
                        analyseData.analyseTotalAscentEles += data.getEle() - old_element;
                    }
                    if (data.getEle() < old_element) {
                        analyseData.analyseTotalDescentEles += data.getEle() - old_element;
                    }
                    old_element = data.getEle();
                }
            }

            //-----------------------------------------------------------------------------------------------------------------------------
            // WarmUp / CoolDown wird beim sportData mit hinzugefügt

            /* SportData
             */
            if (((!addWarmUp_and_CoolDownto_SportBlock) && (!data.isSport())) || (i >= (sportDataList.size() - 1))) {
                // Session beenden, der letzte Datensatz schließt den Block ab
                if (isInSportData) {
                    // A Sport block ends at a non-sport record when warm-up is not merged, and
                    // always at the last record of the list; that record gives the end time and
                    // position but is not added to the block.
                    session_SportData.setDateTimeInMillis_End(analyseData.sportData_startTimeStamp + (data.getAllTimeInSecond() * 1000L));
                    session_SportData.setPosInDB_End(i);

                    // In Block-Liste hinzufügen
                    session_blocks.add(session_SportData);
                    isInSportData = false;
                }
            } else {
                // The first record that belongs to sport opens a new block with its time and list
                // index.
                if (!isInSportData) {
                    isInSportData = true;
                    session_SportData = new AnalyseSession(SportDataTyp.Sport);

                    session_SportData.setDateTimeInMillis_Start(analyseData.sportData_startTimeStamp + (data.getAllTimeInSecond() * 1000L));
                    session_SportData.setPosInDB_Start(i);
                }
                // DataSet hinzufügen
                try {
                    // A failing add is only logged; the block keeps the records added so far.
                    session_SportData.getSportData().add(data);
                } catch (Exception e) {
                    MyLog.error(e.getMessage());
                }
            }
            // WarmUp / CoolDown / Pause sind dann im Sport-Block enthalten
            if (addWarmUp_and_CoolDownto_SportBlock) {
                // With merging, only Sport blocks are built, and the rest of this iteration is
                // skipped.
                continue;
            }
            /* WarmUp
             */
            if (data.isWarmUp()) {
                // Warm-up, cool-down and pause blocks follow one pattern: open on the first
                // matching record, collect matching records, and close at the next record that
                // does not match.
                if (!isInWarmup) {
                    isInWarmup = true;
                    session_WarmUp = new AnalyseSession(SportDataTyp.WarmUp);

                    session_WarmUp.setDateTimeInMillis_Start(analyseData.sportData_startTimeStamp + (data.getAllTimeInSecond() * 1000L));
                    session_WarmUp.setPosInDB_Start(i);
                }
                // DataSet hinzufügen
                try {
                    session_WarmUp.getSportData().add(data);
                } catch (Exception e) {
                    MyLog.error(e.getMessage());
                }
            } else {
                if (isInWarmup) {
                    // The end time and position come from the first record after the block.
                    // Example: warm-up records at list positions 0 to 4 and a sport record at 5
                    // give an end position of 5 and that record's time.
                    session_WarmUp.setDateTimeInMillis_End(analyseData.sportData_startTimeStamp + (data.getAllTimeInSecond() * 1000L));
                    session_WarmUp.setPosInDB_End(i);

                    // In Block-Liste hinzufügen
                    session_blocks.add(session_WarmUp);
                    isInWarmup = false;
                }
            }
            /* CoolDown
             */
            // DataSet hinzufügen
            if (data.isCoolDown()) {
                if (!isInCoolDown) {
                    isInCoolDown = true;
                    session_CoolDown = new AnalyseSession(SportDataTyp.CoolDown);

                    session_CoolDown.setDateTimeInMillis_Start(analyseData.sportData_startTimeStamp + (data.getAllTimeInSecond() * 1000L));
                    session_CoolDown.setPosInDB_Start(i);
                }
                try {
                    session_CoolDown.getSportData().add(data);
                } catch (Exception e) {
                    MyLog.error(e.getMessage());
                }
            } else {
                if (isInCoolDown) {
                    session_CoolDown.setDateTimeInMillis_End(analyseData.sportData_startTimeStamp + (data.getAllTimeInSecond() * 1000L));
                    session_CoolDown.setPosInDB_End(i);

                    // In Block-Liste hinzufügen
                    session_blocks.add(session_CoolDown);
                    isInCoolDown = false;
                }
            }
            /* Pause
             */
            // DataSet hinzufügen
            if (data.isPause()) {
                if (!isInPause) {
                    isInPause = true;
                    session_Pause = new AnalyseSession(SportDataTyp.Pause);

                    session_Pause.setDateTimeInMillis_Start(analyseData.sportData_startTimeStamp + (data.getAllTimeInSecond() * 1000L));
                    session_Pause.setPosInDB_Start(i);
                }
                try {
                    session_Pause.getSportData().add(data);
                } catch (Exception e) {
                    MyLog.error(e.getMessage());
                }
            } else {
                if (isInPause) {
                    session_Pause.setDateTimeInMillis_End(analyseData.sportData_startTimeStamp + (data.getAllTimeInSecond() * 1000L));
                    session_Pause.setPosInDB_End(i);

                    // In Block-Liste hinzufügen
                    session_blocks.add(session_Pause);
                    isInPause = false;
                }
            }
            //-----------------------------------------------------------------------------------------------------------------------------
            if (maxSpoTimeInSec < data.getAllTimeInSecond()) {
                // Largest elapsed second seen; it is updated only when warm-up is not merged,
                // because the merge path continues before this point.
                maxSpoTimeInSec = data.getAllTimeInSecond();
            }
        }


        // Wenn noch ein Block offen ist -> Ende setzen und in Liste einfügen
        // Ende ist die maximale Zeit, also die letzte Zeit pro Item
        int sportData_lastItem = (sportDataList.size() - 1);

        // Blocks still open after the loop end at the largest elapsed second and at the last list
        // index.
        if (isInPause) {
            session_Pause.setDateTimeInMillis_End(analyseData.sportData_startTimeStamp + (maxSpoTimeInSec * 1000L));
            session_Pause.setPosInDB_End(sportData_lastItem);
            // In Block-Liste hinzufügen
            session_blocks.add(session_Pause);
        }
        if (isInWarmup) {
            session_WarmUp.setDateTimeInMillis_End(analyseData.sportData_startTimeStamp + (maxSpoTimeInSec * 1000L));
            session_WarmUp.setPosInDB_End(sportData_lastItem);
            // In Block-Liste hinzufügen
            session_blocks.add(session_WarmUp);
        }
        if (isInCoolDown) {
            session_CoolDown.setDateTimeInMillis_End(analyseData.sportData_startTimeStamp + (maxSpoTimeInSec * 1000L));
            session_CoolDown.setPosInDB_End(sportData_lastItem);
            // In Block-Liste hinzufügen
            session_blocks.add(session_CoolDown);
        }
        // The last record closes an open Sport block inside the loop, so this applies only when
        // that record was dropped as a duplicate or backward timestamp.
        if (isInSportData) {
            session_SportData.setDateTimeInMillis_End(analyseData.sportData_startTimeStamp + (maxSpoTimeInSec * 1000L));
            session_SportData.setPosInDB_End(sportData_lastItem);
            // In Block-Liste hinzufügen
            session_blocks.add(session_SportData);
        }
        // Blocks are added when they close, so the list is ordered by end, not by start.
        return session_blocks;
    }

    /*** Erstellt das Data-Objekt für den LineChart für die einzelne Session  */
    private void generateLineData() {
        // Builds one dataset per session for each chart value (level, incline, speed, SPM, RPM,
        // heart rate, watt), colored by session type. Any exception, such as one from a null
        // session list, is caught and logged, and the chart data keeps whatever was built up to
        // that point.
        try {
            SportData sportData_old = null;                 // Vorheriger Wert
            // Index of the last time label after the previous session; 0 before the first session.
            int chartLast = 0;                              // int für Trenner

            // Session loopen
            for (AnalyseSession analyseSession : analyseData.activity_Sessions) {
                // Pause/Warmup/CoolDown
                int timeEnd = analyseSession.getSportData().get(analyseSession.getSportData().size() - 1).getAllTimeInSecond();
                int timeStart = analyseSession.getSportData().get(0).getAllTimeInSecond();
                // -1 means no type color, so Sport sessions use each value's standard color.
                int background_System = -1;

                // Farbe Setzen für Pause/WarmUp/CoolDown, sonst Standardfarbe der Linie
                switch (analyseSession.getAnalyseTyp()) {
                    case Pause:
                        background_System = context.getResources().getColor(R.color.color_Pause);
                        break;

                    case WarmUp:
                        background_System = context.getResources().getColor(R.color.color_Warmup);
                        break;

                    case CoolDown:
                        background_System = context.getResources().getColor(R.color.color_Cooldown);
                        break;
                }

                // Alle werte Loopen
                ArrayList<Entry> entries_level = new ArrayList<>();
                ArrayList<Entry> entries_incline = new ArrayList<>();
                ArrayList<Entry> entries_speed = new ArrayList<>();
                ArrayList<Entry> entries_spm = new ArrayList<>();
                ArrayList<Entry> entries_rpm = new ArrayList<>();
                ArrayList<Entry> entries_hrc = new ArrayList<>();
                ArrayList<Entry> entries_watt = new ArrayList<>();

                // Damit man die Linien an der Letzten Sesssion fortsetzen kann brauchen wir immer einen Startpunkt
                //  welcher Entspricht dem Davor enedeten Session Daten, Ist ist leer beim Start
                if ((sportData_old != null) && (chartLast > 0)) {
                    // Each session after the first starts with the previous session's last values,
                    // so the lines join without a gap. The x of this point is the elapsed second
                    // of the previous session's last record.
                    entries_level.add(new Entry(sportData_old.getAllTimeInSecond(), sportData_old.getLevel()));
                    entries_incline.add(new Entry(sportData_old.getAllTimeInSecond(), sportData_old.getIncline()));
                    entries_speed.add(new Entry(sportData_old.getAllTimeInSecond(), sportData_old.getSpeed()));
                    entries_spm.add(new Entry(sportData_old.getAllTimeInSecond(), sportData_old.getSpm()));
                    entries_rpm.add(new Entry(sportData_old.getAllTimeInSecond(), sportData_old.getRpm()));
                    entries_hrc.add(new Entry(sportData_old.getAllTimeInSecond(), sportData_old.getHrc()));
                    entries_watt.add(new Entry(sportData_old.getAllTimeInSecond(), sportData_old.getWatt()));
                }
                // ----------------------------------------------------------
                // Alle Daten für die Session loopen
                for (SportData sportData : analyseSession.getSportData()) {
                    // One mm:ss label is added per record across all sessions, in the order of the
                    // session list.
                    analyseData.list_sportData_time.add(new MyValueFormatter_Minute_Sekunde_fromSek().getFormattedValue(sportData.getAllTimeInSecond()));

                    // Erstellen
                    entries_level.add(new Entry(sportData.getAllTimeInSecond(), sportData.getLevel()));
                    entries_incline.add(new Entry(sportData.getAllTimeInSecond(), sportData.getIncline()));
                    entries_speed.add(new Entry(sportData.getAllTimeInSecond(), sportData.getSpeed()));
                    entries_spm.add(new Entry(sportData.getAllTimeInSecond(), sportData.getSpm()));
                    entries_rpm.add(new Entry(sportData.getAllTimeInSecond(), sportData.getRpm()));
                    entries_hrc.add(new Entry(sportData.getAllTimeInSecond(), sportData.getHrc()));
                    entries_watt.add(new Entry(sportData.getAllTimeInSecond(), sportData.getWatt()));

                    sportData.getHrc();
                    //Speichern des Oldwerts
                    sportData_old = sportData;
                }

                // Startpunkt für die nächste Session
                chartLast = analyseData.list_sportData_time.size() - 1;

                /**
                 * Linebases Erstellen aus den Values
                 */
                // Level
                LineDataSet set_level;
                // Session type color, else the standard level color; the other values repeat this
                // choice with their own standard color.
                int color_level = background_System;
                if (color_level == -1) {
                    color_level = context.getResources().getColor(R.color.chart_linecolor_level_normal);
                }

                // The fill gradient runs from the line color to the same color blended halfway
                // with black.
                int endColor = ColorUtils.blendARGB(color_level, Color.BLACK, 0.5f);
                GradientDrawable gdase_linebase = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[]{color_level, endColor});

                set_level = new LineDataSet(entries_level, context.getString(R.string.universaltext_level));
                set_level.setColor(color_level);
                set_level.setCircleColor(color_level);
                set_level.setFillDrawable(gdase_linebase);
                set_level.setDrawCircles(false);
                set_level.setDrawCircleHole(false);
                set_level.setDrawFilled(true);
                set_level.setCircleRadius(1f);
                set_level.setLineWidth(1f);
                set_level.setMode(LineDataSet.Mode.HORIZONTAL_BEZIER);
                set_level.setDrawValues(false);

                set_level.setHighlightEnabled(false);
                set_level.setAxisDependency(YAxis.AxisDependency.LEFT);

                // Each session adds its own dataset, so a chart shows the sessions as separately
                // colored segments.
                analyseData.lineData_sportData_level.addDataSet(set_level);

                // Incline
                int color_incline = background_System;
                if (color_incline == -1) {
                    color_incline = context.getResources().getColor(R.color.chart_linecolor_incline_normal);
                }

                int endColor_incline = ColorUtils.blendARGB(color_incline, Color.BLACK, 0.5f);
                GradientDrawable gdase_linebase_incline = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[]{color_incline, endColor_incline});

                LineDataSet set_incline = new LineDataSet(entries_incline, context.getString(R.string.universaltext_incline));
                set_incline.setColor(color_incline);
                set_incline.setCircleColor(color_incline);
                set_incline.setFillDrawable(gdase_linebase_incline);
                set_incline.setDrawCircles(false);
                set_incline.setDrawCircleHole(false);
                set_incline.setDrawFilled(true);
                set_incline.setCircleRadius(1f);
                set_incline.setLineWidth(1f);
                set_incline.setMode(LineDataSet.Mode.HORIZONTAL_BEZIER);
                set_incline.setDrawValues(false);

                set_incline.setHighlightEnabled(false);
                set_incline.setAxisDependency(YAxis.AxisDependency.LEFT);

                analyseData.lineData_sportData_incline.addDataSet(set_incline);

                // Speed
                int color_speed = background_System;
                if (color_speed == -1) {
                    color_speed = context.getResources().getColor(R.color.chart_linecolor_speed_normal);
                }

                int endColor_speed = ColorUtils.blendARGB(color_speed, Color.BLACK, 0.5f);
                GradientDrawable gdase_linebase_speed = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[]{color_speed, endColor_speed});

                LineDataSet set_speed = new LineDataSet(entries_speed, context.getString(R.string.universaltext_speed));
                set_speed.setColor(color_speed);
                set_speed.setCircleColor(color_speed);
                set_speed.setFillDrawable(gdase_linebase_speed);
                set_speed.setDrawCircles(false);
                set_speed.setDrawCircleHole(false);
                set_speed.setDrawFilled(true);
                set_speed.setCircleRadius(1f);
                set_speed.setLineWidth(1f);
                set_speed.setMode(LineDataSet.Mode.HORIZONTAL_BEZIER);
                set_speed.setDrawValues(false);

                set_speed.setHighlightEnabled(false);
                set_speed.setAxisDependency(YAxis.AxisDependency.LEFT);

                analyseData.lineData_sportData_speed.addDataSet(set_speed);


                // SPM (nutzt die RPM Farbe)
                int color_spm = background_System;
                if (color_spm == -1) {
                    // SPM falls back to the RPM standard color.
                    color_spm = context.getResources().getColor(R.color.chart_linecolor_rpm_normal);
                }

                int endColor_spm = ColorUtils.blendARGB(color_spm, Color.BLACK, 0.5f);
                GradientDrawable gdase_linebase_spm = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[]{color_spm, endColor_spm});

                LineDataSet set_spm = new LineDataSet(entries_spm, context.getString(R.string.universaltext_spm));
                set_spm.setColor(color_spm);
                set_spm.setCircleColor(color_spm);
                set_spm.setFillDrawable(gdase_linebase_spm);
                set_spm.setDrawCircles(false);
                set_spm.setDrawCircleHole(false);
                set_spm.setDrawFilled(true);
                set_spm.setCircleRadius(1f);
                set_spm.setLineWidth(1f);
                set_spm.setMode(LineDataSet.Mode.HORIZONTAL_BEZIER);
                set_spm.setDrawValues(false);

                set_spm.setHighlightEnabled(false);
                set_spm.setAxisDependency(YAxis.AxisDependency.LEFT);

                analyseData.lineData_sportData_spm.addDataSet(set_spm);

                // RPM
                int color_rpm = background_System;
                if (color_rpm == -1) {
                    color_rpm = context.getResources().getColor(R.color.chart_linecolor_rpm_normal);
                }
                // RPM Farbe
                int endColor_rpm = ColorUtils.blendARGB(color_rpm, Color.BLACK, 0.5f);
                GradientDrawable gdase_linebase_rpm = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[]{color_rpm, endColor_rpm});

                LineDataSet set_rpm = new LineDataSet(entries_rpm, context.getString(R.string.universaltext_rpm));
                set_rpm.setColor(color_rpm);
                set_rpm.setCircleColor(color_rpm);
                set_rpm.setFillDrawable(gdase_linebase_rpm);
                set_rpm.setDrawCircles(false);
                set_rpm.setDrawCircleHole(false);
                set_rpm.setDrawFilled(true);
                set_rpm.setCircleRadius(1f);
                set_rpm.setLineWidth(1f);
                set_rpm.setMode(LineDataSet.Mode.HORIZONTAL_BEZIER);
                set_rpm.setDrawValues(false);

                set_rpm.setHighlightEnabled(false);
                set_rpm.setAxisDependency(YAxis.AxisDependency.LEFT);

                analyseData.lineData_sportData_rpm.addDataSet(set_rpm);


                // HRC
                // HRC Farbe
                int color_hrc = context.getResources().getColor(R.color.chart_linecolor_heartrate_normal);

                // Heart rate always uses its own color, whatever the session type.
                int endColor_hrc = ColorUtils.blendARGB(color_hrc, Color.BLACK, 0.5f);
                GradientDrawable gd_hrc = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[]{color_hrc, endColor_hrc});

                LineDataSet set_hrc = new LineDataSet(entries_hrc, context.getString(R.string.universaltext_hrc));
                set_hrc.setColor(color_hrc);
                set_hrc.setCircleColor(color_hrc);
                set_hrc.setFillDrawable(gd_hrc);
                set_hrc.setDrawCircles(false);
                set_hrc.setDrawCircleHole(false);
                set_hrc.setDrawFilled(true);
                set_hrc.setCircleRadius(1f);
                set_hrc.setLineWidth(1f);
                // Heart rate uses cubic bezier smoothing, while the other sport values use
                // horizontal bezier.
                set_hrc.setMode(LineDataSet.Mode.CUBIC_BEZIER);
                set_hrc.setDrawValues(false);

                set_hrc.setHighlightEnabled(false);
                set_hrc.setAxisDependency(YAxis.AxisDependency.LEFT);

                analyseData.lineData_sportData_hrc.addDataSet(set_hrc);

                // Watt
                // Watt Farbe
                if (background_System == -1) {
                    // background_System is reused as the watt color; it is set again at the start
                    // of each session, so the change does not carry over.
                    background_System = context.getResources().getColor(R.color.chart_linecolor_watt_normal);
                }
                int endColor_watt = ColorUtils.blendARGB(background_System, Color.BLACK, 0.5f);
                GradientDrawable gd_watt = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[]{background_System, endColor_watt});

                LineDataSet set_watt = new LineDataSet(entries_watt, context.getString(R.string.universaltext_watt));
                set_watt.setColor(background_System);
                set_watt.setCircleColor(background_System);
                set_watt.setFillDrawable(gd_watt);
                set_watt.setDrawCircles(false);
                set_watt.setDrawCircleHole(false);
                set_watt.setDrawFilled(true);
                set_watt.setCircleRadius(1f);
                set_watt.setLineWidth(1f);
                set_watt.setMode(LineDataSet.Mode.HORIZONTAL_BEZIER);
                set_watt.setDrawValues(false);

                set_watt.setHighlightEnabled(false);
                set_watt.setAxisDependency(YAxis.AxisDependency.LEFT);

                analyseData.lineData_sportData_watt.addDataSet(set_watt);
            }
        } catch (Exception e) {
            // An exception ends the whole loop; sessions before the failing one keep their
            // datasets.
            MyLog.error(e.getMessage());
        }
    }

    /*** Erstellt die Data-Objekte für die LineCharts der Sensordaten  */
    private void generateSensorLineData() {
        // Exta Daten laden
        final Database_Event_Sensor event_sensor_database = new Database_Event_Sensor(context);
        // Reads the extra sensor records of the event window and turns them into chart data: RR
        // intervals, SpO2, an ECG preview, battery levels and three temperature curves. Each
        // series gets a dataset only when at least one matching record was found.
        ArrayList<SensorData> sensorDataArrayList = event_sensor_database.getAllSensorData_Between_TimeStamps(analyseData.event_StartDateInMillis, analyseData.event_EndDateInMillis);


        // With no sensor records nothing is set, and the sensor flags keep their values.
        if ((sensorDataArrayList != null) && (!sensorDataArrayList.isEmpty())) {
            // -----------------------------------------------------------------------------------------------
            analyseData.entries_sensor_ecg_preview = null;
            // Preview and count fields are reset so that the counts reflect only this run.
            analyseData.count_sensor_ecg_preview = 0;
            analyseData.count_sensor_ecg = 0;
            long event_StartDateInMillis = analyseData.event_StartDateInMillis;
            // Local lists stay null until their first record, and that decides later whether a
            // dataset is built.
            ArrayList<Entry> entries_temp_environment = null;
            ArrayList<Entry> entries_temp_wrist = null;
            ArrayList<Entry> entries_temp_body = null;
            ArrayList<Entry> entries_blood_oxygen = null;
            ArrayList<Entry> entries_hrc = null;
            ArrayList<Entry> entries_battery_rpm = null;

            for (SensorData sensorDataItem : sensorDataArrayList) {

                // Leere Objekte nicht
                if ((sensorDataItem.getDataArray() == null) || (sensorDataItem.getDataArray().length == 0)) {
                    continue;
                }

                switch (sensorDataItem.getSensorType()) {
                    case BT_RR_INTERVAL:
                    case ANT_PLUS_RR_INTERVAL: {
                        //-------------------------------------------------------------------------
                        // HRV

                        if (analyseData.entries_sensor_rr_interval == null) {
                            analyseData.entries_sensor_rr_interval = new ArrayList<>();
                        }
                        long timeStamp = sensorDataItem.getTimeStamp();

                        for (float rr : sensorDataItem.getDataArray()) {
                            // Zero values are skipped and do not advance the time.
                            if (rr != 0) {
                                // Each non-zero RR value becomes a point at its beat time in
                                // seconds with the interval in seconds; the time then moves on by
                                // the interval. Example: a packet 5000 ms after the start with 800
                                // and 820 gives (5.0, 0.8) and (5.8, 0.82).
                                float entryX = (timeStamp - event_StartDateInMillis) / 1000.0f;
                                float entryY = rr / 1000.0f;
                                analyseData.entries_sensor_rr_interval.add(new Entry(entryX, entryY));
                                timeStamp += Math.round(rr);
                            }
                        }
                        break;
                    }
                    case BT_BLOOD_OXYGEN_CL_837: {
                        //-------------------------------------------------------------------------
                        // SP02
                        if (sensorDataItem.getDataArray().length != 4) {
                            // Only packets with exactly four values are used; the fourth value is
                            // plotted.
                            continue;
                        }
                        if (entries_blood_oxygen == null) {
                            entries_blood_oxygen = new ArrayList<>();
                        }
                        float entryX = (sensorDataItem.getTimeStamp() - event_StartDateInMillis) / 1000.0f;
                        float entryY = sensorDataItem.getDataArray()[3];
                        entries_blood_oxygen.add(new Entry(entryX, entryY));
                        break;
                    }
                    case BT_ECG_POLAR: {
                        if (sensorDataItem.getDataArray().length < 2) {
                            continue;
                        }
                        //-------------------------------------------------------------------------
                        // Ecg Preview
                        analyseData.count_sensor_ecg++;

                        // Every ECG packet with samples is counted, but only the first 30 enter
                        // the preview. Example: 50 packets give a total count of 50 and a preview
                        // count of 30.
                        if (analyseData.entries_sensor_ecg_preview == null) {
                            analyseData.entries_sensor_ecg_preview = new ArrayList<>();
                        }

                        // Nur die ersten Pakete für die Vorschau
                        if (analyseData.count_sensor_ecg > 30) {
                            continue;
                        }

                        analyseData.count_sensor_ecg_preview++;

                        // Sample times are spread backwards from the packet timestamp, as in
                        // analyseECGData.
                        float sec_start = (sensorDataItem.getTimeStamp() - event_StartDateInMillis) / 1000.0f;
                        // Erster Wert ist die Abtastrate
                        float msPerItem = 1.0f / sensorDataItem.getDataArray()[0];

                        float[] timeArray = new float[sensorDataItem.getDataArray().length - 1];

                        // Zeit rückwärts berechnen, der Zeitstempel gilt für den letzten Wert
                        for (int i = timeArray.length - 1; i >= 0; i--) {
                            timeArray[i] = sec_start;
                            sec_start -= msPerItem;
                        }

                        for (int i = 0; i < timeArray.length; i++) {
                            analyseData.entries_sensor_ecg_preview.add(new Entry(timeArray[i], sensorDataItem.getDataArray()[i + 1]));
                        }
                        break;
                    }
                    case BATTERY:
                        if (sensorDataItem.getDataArray().length != 2) {
                            continue;
                        }
                        // The first value is rounded to an equipment type ID; the second value
                        // goes into the heart-rate list, the RPM list, or both, depending on what
                        // that type supports.
                        if (EquipmentType.fromId(Math.round(sensorDataItem.getDataArray()[0])).isSupportHRC()) {
                            if (entries_hrc == null) {
                                entries_hrc = new ArrayList<>();
                            }
                            entries_hrc.add(new Entry((sensorDataItem.getTimeStamp() - event_StartDateInMillis) / 1000.0f, sensorDataItem.getDataArray()[1]));
                        }
                        if (EquipmentType.fromId(Math.round(sensorDataItem.getDataArray()[0])).isSupportRPM()) {
                            if (entries_battery_rpm == null) {
                                entries_battery_rpm = new ArrayList<>();
                            }
                            entries_battery_rpm.add(new Entry((sensorDataItem.getTimeStamp() - event_StartDateInMillis) / 1000.0f, sensorDataItem.getDataArray()[1]));
                        }
                        break;
                    case BT_TEMP_ENVIRONMENT_WRIST_BODY:
                        //-------------------------------------------------------------------------
                        // Temperature
                        if (sensorDataItem.getDataArray().length != 3) {
                            // Only packets with exactly three values are used; they go, in order,
                            // to the environment, wrist and body lists.
                            continue;
                        }
                        // Umgebung
                        if (entries_temp_environment == null) {
                            entries_temp_environment = new ArrayList<>();
                        }
                        entries_temp_environment.add(new Entry((sensorDataItem.getTimeStamp() - event_StartDateInMillis) / 1000.0f, sensorDataItem.getDataArray()[0]));


                        // Handgelenk
                        if (entries_temp_wrist == null) {
                            entries_temp_wrist = new ArrayList<>();
                        }
                        entries_temp_wrist.add(new Entry((sensorDataItem.getTimeStamp() - event_StartDateInMillis) / 1000.0f, sensorDataItem.getDataArray()[1]));

                        // Körper
                        if (entries_temp_body == null) {
                            entries_temp_body = new ArrayList<>();
                        }
                        entries_temp_body.add(new Entry((sensorDataItem.getTimeStamp() - event_StartDateInMillis) / 1000.0f, sensorDataItem.getDataArray()[2]));
                        break;
                }

            }


            //-------------------------------------------------------------------------
            // HRV

            if (analyseData.entries_sensor_rr_interval != null) {
                // The RR dataset uses linear lines and shows the interval in seconds on the left
                // axis.
                analyseData.sensor_rr_interval = true;

                LineDataSet set_level;
                int background_System = context.getResources().getColor(R.color.chart_linecolor_hrv_normal);

                int endColor_level = ColorUtils.blendARGB(background_System, Color.BLACK, 0.5f);
                GradientDrawable gdase_linebase_level = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[]{background_System, endColor_level});

                set_level = new LineDataSet(analyseData.entries_sensor_rr_interval, context.getString(R.string.universaltext_hrv));
                set_level.setColor(background_System);
                set_level.setCircleColor(background_System);
                set_level.setFillDrawable(gdase_linebase_level);
                set_level.setDrawCircles(false);
                set_level.setDrawCircleHole(false);
                set_level.setDrawFilled(true);
                set_level.setCircleRadius(1f);
                set_level.setLineWidth(1f);
                set_level.setMode(LineDataSet.Mode.LINEAR);
                set_level.setDrawValues(false);

                set_level.setHighlightEnabled(false);
                set_level.setAxisDependency(YAxis.AxisDependency.LEFT);

                analyseData.lineData_sensor_rr_interval.addDataSet(set_level);
            }


            //-------------------------------------------------------------------------
            // ECG Preview

            if (analyseData.entries_sensor_ecg_preview != null) {
                // sensor_ecg is already set by the preview here, before any full series is built.
                analyseData.sensor_ecg = true;

                LineDataSet set_ecg = new LineDataSet(analyseData.entries_sensor_ecg_preview, context.getString(R.string.universaltext_ecg));
                int color_ecg = context.getResources().getColor(R.color.chart_linecolor_ecg_normal);
                int endColor_ecg = ColorUtils.blendARGB(color_ecg, Color.BLACK, 0.5f);
                GradientDrawable gdase_linebase_ecg = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[]{color_ecg, endColor_ecg});
                set_ecg.setColor(color_ecg);
                set_ecg.setCircleColor(color_ecg);
                set_ecg.setFillDrawable(gdase_linebase_ecg);
                set_ecg.setDrawCircles(false);
                set_ecg.setDrawCircleHole(false);
                set_ecg.setDrawFilled(false);
                set_ecg.setCircleRadius(1f);
                set_ecg.setLineWidth(1f);
                set_ecg.setMode(LineDataSet.Mode.LINEAR);
                set_ecg.setDrawValues(false);

                set_ecg.setHighlightEnabled(false);
                set_ecg.setAxisDependency(YAxis.AxisDependency.LEFT);

                analyseData.lineData_sensor_ecg_preview.addDataSet(set_ecg);
                MyLog.info("analyseData.entries_sensor_ecg: " + analyseData.entries_sensor_ecg_preview.size());
            }

            //-------------------------------------------------------------------------
            // Temperature
            if (entries_temp_environment != null) {
                // Only the environment series sets sensor_temp; wrist and body come from the same
                // packets, so all three are present together and go into one chart data object.
                analyseData.sensor_temp = true;

                LineDataSet set_ecg = new LineDataSet(entries_temp_environment, context.getString(R.string.universaltext_environment));
                int color_ecg = context.getResources().getColor(R.color.chart_linecolor_temp_environment_normal);
                int endColor_ecg = ColorUtils.blendARGB(color_ecg, Color.BLACK, 0.5f);
                GradientDrawable gdase_linebase_ecg = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[]{color_ecg, endColor_ecg});
                set_ecg.setColor(color_ecg);
                set_ecg.setCircleColor(color_ecg);
                set_ecg.setDrawCircles(false);
                set_ecg.setDrawCircleHole(false);
                set_ecg.setDrawFilled(false);
                set_ecg.setCircleRadius(1f);
                set_ecg.setLineWidth(1f);
                set_ecg.setMode(LineDataSet.Mode.HORIZONTAL_BEZIER);
                set_ecg.setDrawValues(false);

                set_ecg.setHighlightEnabled(false);
                set_ecg.setAxisDependency(YAxis.AxisDependency.LEFT);

                analyseData.lineData_sensor_temp_environment_wrist_body.addDataSet(set_ecg);
            }

            if (entries_temp_wrist != null) {
                LineDataSet set_ecg = new LineDataSet(entries_temp_wrist, context.getString(R.string.universaltext_wrist));
                int color_ecg = context.getResources().getColor(R.color.chart_linecolor_temp_wrist_normal);
                int endColor_ecg = ColorUtils.blendARGB(color_ecg, Color.BLACK, 0.5f);
                GradientDrawable gdase_linebase_ecg = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[]{color_ecg, endColor_ecg});
                set_ecg.setColor(color_ecg);
                set_ecg.setCircleColor(color_ecg);
                set_ecg.setDrawCircles(false);
                set_ecg.setDrawCircleHole(false);
                set_ecg.setDrawFilled(false);
                set_ecg.setCircleRadius(1f);
                set_ecg.setLineWidth(1f);
                set_ecg.setMode(LineDataSet.Mode.HORIZONTAL_BEZIER);
                set_ecg.setDrawValues(false);

                set_ecg.setHighlightEnabled(false);
                set_ecg.setAxisDependency(YAxis.AxisDependency.LEFT);

                analyseData.lineData_sensor_temp_environment_wrist_body.addDataSet(set_ecg);
            }

            if (entries_temp_body != null) {
                LineDataSet set_ecg = new LineDataSet(entries_temp_body, context.getString(R.string.universaltext_body));
                int color_ecg = context.getResources().getColor(R.color.chart_linecolor_temp_body_normal);
                int endColor_ecg = ColorUtils.blendARGB(color_ecg, Color.BLACK, 0.5f);
                GradientDrawable gdase_linebase_ecg = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[]{color_ecg, endColor_ecg});
                set_ecg.setColor(color_ecg);
                set_ecg.setCircleColor(color_ecg);
                set_ecg.setDrawCircles(false);
                set_ecg.setDrawCircleHole(false);
                set_ecg.setDrawFilled(false);
                set_ecg.setCircleRadius(2f);
                set_ecg.setLineWidth(1f);
                set_ecg.setMode(LineDataSet.Mode.HORIZONTAL_BEZIER);
                set_ecg.setDrawValues(false);

                set_ecg.setHighlightEnabled(false);
                set_ecg.setAxisDependency(YAxis.AxisDependency.LEFT);

                analyseData.lineData_sensor_temp_environment_wrist_body.addDataSet(set_ecg);
            }


            //-------------------------------------------------------------------------
            // Bloodoxygen
            if (entries_blood_oxygen != null) {
                // The SpO2 dataset is filled below the line, unlike the temperature and battery
                // datasets.
                analyseData.sensor_blood_oxygen = true;

                LineDataSet set_level;
                int background_System = context.getResources().getColor(R.color.chart_linecolor_blood_oxygen_normal);

                int endColor_level = ColorUtils.blendARGB(background_System, Color.BLACK, 0.5f);
                GradientDrawable gdase_linebase_level = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[]{background_System, endColor_level});

                set_level = new LineDataSet(entries_blood_oxygen, context.getString(R.string.universaltext_spo2));
                set_level.setColor(background_System);
                set_level.setCircleColor(background_System);
                set_level.setDrawCircles(false);
                set_level.setDrawCircleHole(false);
                set_level.setDrawFilled(true);
                set_level.setCircleRadius(1f);
                set_level.setLineWidth(1f);
                set_level.setMode(LineDataSet.Mode.HORIZONTAL_BEZIER);
                set_level.setDrawValues(false);

                set_level.setHighlightEnabled(false);
                set_level.setAxisDependency(YAxis.AxisDependency.LEFT);

                analyseData.lineData_sensor_blood_oxygen.addDataSet(set_level);
            }
            //-------------------------------------------------------------------------
            // Battery

            if (entries_hrc != null) {
                // Battery datasets are labelled with the battery text plus the value name and
                // share one chart data object.
                LineDataSet set_ecg = new LineDataSet(entries_hrc, context.getString(R.string.universaltext_battery) + " " + context.getString(R.string.universaltext_hrc));
                int color_ecg = context.getResources().getColor(R.color.chart_linecolor_batterie_hrc_normal);
                int endColor_ecg = ColorUtils.blendARGB(color_ecg, Color.BLACK, 0.5f);
                GradientDrawable gdase_linebase_ecg = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[]{color_ecg, endColor_ecg});
                set_ecg.setColor(color_ecg);
                set_ecg.setCircleColor(color_ecg);
                set_ecg.setDrawCircles(false);
                set_ecg.setDrawCircleHole(false);
                set_ecg.setDrawFilled(false);
                set_ecg.setCircleRadius(1f);
                set_ecg.setLineWidth(1f);
                set_ecg.setMode(LineDataSet.Mode.HORIZONTAL_BEZIER);
                set_ecg.setDrawValues(false);

                set_ecg.setHighlightEnabled(false);
                set_ecg.setAxisDependency(YAxis.AxisDependency.LEFT);

                analyseData.lineData_sensor_battery.addDataSet(set_ecg);
            }
            if (entries_battery_rpm != null) {
                LineDataSet set_ecg = new LineDataSet(entries_battery_rpm, context.getString(R.string.universaltext_battery) + " " + context.getString(R.string.universaltext_rpm));
                int color_ecg = context.getResources().getColor(R.color.chart_linecolor_batterie_rpm_normal);
                int endColor_ecg = ColorUtils.blendARGB(color_ecg, Color.BLACK, 0.5f);
                GradientDrawable gdase_linebase_ecg = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[]{color_ecg, endColor_ecg});
                set_ecg.setColor(color_ecg);
                set_ecg.setCircleColor(color_ecg);
                set_ecg.setDrawCircles(false);
                set_ecg.setDrawCircleHole(false);
                set_ecg.setDrawFilled(false);
                set_ecg.setCircleRadius(1f);
                set_ecg.setLineWidth(1f);
                set_ecg.setMode(LineDataSet.Mode.HORIZONTAL_BEZIER);
                set_ecg.setDrawValues(false);

                set_ecg.setHighlightEnabled(false);
                set_ecg.setAxisDependency(YAxis.AxisDependency.LEFT);

                analyseData.lineData_sensor_battery.addDataSet(set_ecg);
            }
            // -----------------------------------------------------------------------------------------------
        } else {
            // No sensor records: all sensor charts and flags stay as they were.
            MyLog.info("No Extended Sensor Datas");
        }
    }


}
