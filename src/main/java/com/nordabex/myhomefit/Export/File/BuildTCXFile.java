/*
 * Exports one recorded training event as a TCX file. The event row and its sport data rows are
 * read from the event database and split into laps by distance. The laps are written to a file in
 * the app cache, which is then handed to FilePermissionAndroid11 for copying. executeBuildTCXFile
 * checks its inputs and storage, runs buildTCXFile on a single background thread and posts a
 * non-null result back to the main thread for onFinished; failures go to the optional callback's
 * onError. buildTCXFile reads activityName and deleteCache from fields that only
 * executeBuildTCXFile sets, so calling it directly uses whatever values they already hold. Each
 * trackpoint and lap gets a custom extension object whose XML is produced only when the finished
 * TrainingCenterDatabase is serialized to the file.
 */
package com.nordabex.myhomefit.Export.File;

import android.content.Context;
import android.database.Cursor;
import android.os.Handler;
import android.os.Looper;
import android.webkit.MimeTypeMap;

import com.nordabex.myhomefit.Analyse.AnalyseData;
import com.nordabex.myhomefit.Database.Event.Database_Event;
import com.nordabex.myhomefit.Database.Fixed.Database_Fixed;
import com.nordabex.myhomefit.Fields.Hometrainer;
import com.nordabex.myhomefit.Fields.HometrainerType;
import com.nordabex.myhomefit.Fields.SportTargetMode;
import com.nordabex.myhomefit.R;
import com.nordabex.myhomefit.Utility.FilePermissionAndroid11;
import com.nordabex.myhomefit.Utility.MyLog;
import com.nordabex.myhomefit.Utility.StorageNotMountedException;
import com.nordabex.myhomefit.Utility.Utils;
import com.garmin.fit.RecordMesg;
import com.sweetzpot.tcxzpot.Activities;
import com.sweetzpot.tcxzpot.Cadence;
import com.sweetzpot.tcxzpot.HeartRate;
import com.sweetzpot.tcxzpot.Intensity;
import com.sweetzpot.tcxzpot.Lap;
import com.sweetzpot.tcxzpot.Position;
import com.sweetzpot.tcxzpot.Serializer;
import com.sweetzpot.tcxzpot.Sport;
import com.sweetzpot.tcxzpot.TCXDate;
import com.sweetzpot.tcxzpot.TCXExtension;
import com.sweetzpot.tcxzpot.Track;
import com.sweetzpot.tcxzpot.Trackpoint;
import com.sweetzpot.tcxzpot.TriggerMethod;
import com.sweetzpot.tcxzpot.builders.ActivityBuilder;
import com.sweetzpot.tcxzpot.builders.ApplicationBuilder;
import com.sweetzpot.tcxzpot.builders.BuildBuilder;
import com.sweetzpot.tcxzpot.builders.TrainingCenterDatabaseBuilder;
import com.sweetzpot.tcxzpot.builders.VersionBuilder;
import com.sweetzpot.tcxzpot.serializers.FileSerializer;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.LocalDateTime;
import org.joda.time.Seconds;

public class BuildTCXFile {

    /**
     * Used for both databases, the string resources, the cache directory and the final copy.
     */
    private final Context context;
    /**
     * May be null; every use in this class is guarded by a null check, so without it the export
     * runs and reports nothing.
     */
    private final OnExportToInterface callback;
    /**
     * Supplies event_UID, which selects the event row. executeBuildTCXFile rejects null here, but
     * buildTCXFile reads it without a check.
     */
    private final AnalyseData analyseData;

    /**
     * Set on each executeBuildTCXFile call and only copied into the result object at the end of
     * buildTCXFile.
     */
    private String activityName;
    /**
     * Set on each executeBuildTCXFile call and passed unchanged to the cache-to-directory copy at
     * the end of buildTCXFile.
     */
    private boolean deleteCache;

    /**
     * Only stores the three collaborators; no database or file is touched until
     * executeBuildTCXFile or buildTCXFile runs.
     */
    public BuildTCXFile(Context context, AnalyseData analyseData, OnExportToInterface callback) {
        this.context=context;
        this.analyseData=analyseData;
        this.callback=callback;
    }

    /**
     * The checks below run synchronously on the calling thread, so their three failures reach
     * onError before any background work starts.
     */
    public void executeBuildTCXFile(String activityName, boolean deleteCache) {
        this.activityName=activityName;
        this.deleteCache=deleteCache;

        MyLog.info("");

        if (analyseData==null) {
            MyLog.error("analyseData == null");
            if (callback!=null) {
                callback.onError("analyseData == null");
            }
            return;
        }

        if (activityName==null) {
            MyLog.error("activityName == null");
            if (callback!=null) {
                callback.onError("activityName == null");
            }
            return;
        }

        // Checked before the worker starts, so missing external storage fails fast without opening
        // any database.
        try {
            Utils.isExternalStorageExistOrThrowException();
        } catch (StorageNotMountedException e) {
            MyLog.error(e.getLocalizedMessage());
            if (callback!=null)
                callback.onError(e.getLocalizedMessage());
            return;
        }


        // Created on the calling thread but bound to the main looper, so the posted block runs on
        // the main thread whichever thread called this method.
        Handler handler = new Handler(Looper.getMainLooper());

        // Each call creates its own single-thread executor. Two exports started back to back
        // therefore run on separate threads while both read this object's activityName and
        // deleteCache fields.
        ExecutorService executor = Executors.newSingleThreadExecutor();
        executor.execute(() -> {
            // Background work here

            BuildToFileResult buildToFileResult = buildTCXFile();

            // Only onFinished is posted here; the failure paths inside buildTCXFile call onError
            // directly on the worker thread.
            handler.post(() -> {
                // UI Thread work here

                // a null result was already reported through onError
                if (callback!=null && buildToFileResult!=null) {
                    callback.onFinished(buildToFileResult);
                }

            });
        });
        // shutdown only stops new submissions and lets the already submitted build finish, after
        // which the worker thread ends.
        executor.shutdown();

    }

    /**
     * Does the whole export synchronously, blocking the caller for all database and file work. It
     * returns null after reporting a failure through onError, or otherwise a result naming the
     * copied file.
     */
    public BuildToFileResult buildTCXFile() {
        MyLog.info("");

        // ################ Die Daten des Events holen
        Database_Event db = new Database_Event(context);

        // Every exit path below closes this cursor itself, the early returns as well as the normal
        // end.
        Cursor event_Cursor = db.getUIDData_Event(analyseData.event_UID);

        // An event UID without a row ends the export before any sport data is read.
        if (!event_Cursor.moveToFirst()) {
            event_Cursor.close();
            db.closeAllOpenDatabase();

            if (callback!=null) {
                callback.onError(context.getString(R.string.export_nothing_to_export));
            }
            return null;
        }

        // ------------- die letzte Zeile der SportData holen, deren Startzeit ersetzt das End- Datum des Events

        Cursor lastEntry_SportData_Cursor = db.getLastEntry_SportData_For_EventUID(analyseData.event_UID);

        int sportdata_distance_in_meter;
        int sportdata_calory;
        int sportdata_strokes;
        // -1 marks that no last sport data row was found, which keeps the stored event end date in
        // use below.
        long sportdata_startdateutc=-1;
        int sportdata_timeminute   ;
        int sportdata_timesecond   ;

        if (lastEntry_SportData_Cursor.moveToFirst()) {
            sportdata_distance_in_meter = lastEntry_SportData_Cursor.getInt(lastEntry_SportData_Cursor.getColumnIndex("sportdata_distance_in_meter"));
            sportdata_calory = lastEntry_SportData_Cursor.getInt(lastEntry_SportData_Cursor.getColumnIndex("sportdata_calory"));
            sportdata_strokes = lastEntry_SportData_Cursor.getInt(lastEntry_SportData_Cursor.getColumnIndex("sportdata_strokes"));
            sportdata_startdateutc = lastEntry_SportData_Cursor.getLong(lastEntry_SportData_Cursor.getColumnIndex("sportdata_startdateutc"));
            sportdata_timeminute = lastEntry_SportData_Cursor.getInt(lastEntry_SportData_Cursor.getColumnIndex("sportdata_timeminute"));
            sportdata_timesecond = lastEntry_SportData_Cursor.getInt(lastEntry_SportData_Cursor.getColumnIndex("sportdata_timesecond"));

        } else {
            // Sollte nicht passieren
            MyLog.error("Kein letzter SportData Eintrag");
        }
        lastEntry_SportData_Cursor.close();

        LocalDateTime baseLocalDateTime = new LocalDateTime(1989, 12, 31, 00, 00, 00, 000);

        LocalDateTime event_startDate;
        try {
            // Joda takes the epoch milliseconds in UTC and toLocalDateTime keeps those wall-clock
            // fields without a zone, so every time written to the file is UTC clock time. Any
            // exception while reading leaves the date null and ends the export below.
            long milliseconds = event_Cursor.getLong(event_Cursor.getColumnIndex("event_startdateutc"));
            DateTime dateTime = new DateTime(milliseconds, DateTimeZone.UTC);
            event_startDate = dateTime.toLocalDateTime();
        } catch ( Exception e ) {
            MyLog.error(e.getMessage());
            event_startDate = null;
        }

        LocalDateTime event_endDate;
        try {
            // The stored end date is read first, so an exception on this column leaves the end
            // date null even when a last sport data row exists.
            long milliseconds = event_Cursor.getLong(event_Cursor.getColumnIndex("event_enddateutc"));

            DateTime dateTime = new DateTime(milliseconds, DateTimeZone.UTC);

            // das kommt oft vor, dass das Event ein oder mehrere Sekunden länger ist, als das tatsächliche letzte Daten enthält
            if (sportdata_startdateutc!=-1) {
                // With a last sport data row, its start time replaces the event end; an event
                // stored as ending at 10:31:04 whose last row starts at 10:31:02 ends at 10:31:02.
                dateTime = new DateTime(sportdata_startdateutc, DateTimeZone.UTC);
            }
            event_endDate = dateTime.toLocalDateTime();

        } catch ( Exception e ) {
            MyLog.error(e.getMessage());
            event_endDate = null;
        }

        // The full sport data query later in the method is keyed by the UID taken from this row,
        // not by analyseData.event_UID.
        long event_UID = event_Cursor.getLong(event_Cursor.getColumnIndex("_uid"));

        // Either missing date is reported with the same nothing-to-export message as an event
        // without a row.
        if (event_startDate==null || event_endDate==null) {
            MyLog.info("event_startDateUTC == null || event_endDateUTC == null");
            MyLog.info("No Data Found");
            event_Cursor.close();
            db.closeDatabase();
            if (callback!=null) {
                callback.onError(context.getString(R.string.export_nothing_to_export));
            }
            return null;
        }

        long event_duration = Seconds.secondsBetween(event_startDate,event_endDate).getSeconds();
        int correcteventduration = event_Cursor.getInt(event_Cursor.getColumnIndex("event_duration"));

        Seconds.secondsBetween(baseLocalDateTime,event_startDate).getSeconds();
        Seconds.secondsBetween(baseLocalDateTime,event_endDate).getSeconds();

        // The stored type id is mapped to a HometrainerType and then to the universal trainer
        // record of the same protocol. That record decides the sport and whether speed, cadence
        // and watts are written below.
        HometrainerType event_hometrainer_type = HometrainerType.fromId(event_Cursor.getInt(event_Cursor.getColumnIndex("event_hometrainer_typ")));

        Database_Fixed db_fixed = new Database_Fixed(context);
        long hometrainer_uid_withProtocol = db_fixed.getHomeTrainer_Universal_ID_with_Protocol(event_hometrainer_type);

        Hometrainer data_hometrainer_ = db_fixed.getData_HomeTrainer_for_ID(hometrainer_uid_withProtocol);

        // A missing trainer record ends the export here, before the file name or any lap is built.
        if (data_hometrainer_ == null) {
            MyLog.error("Kein Hometrainer für Protokoll: " + event_hometrainer_type.getProtokollString());
            event_Cursor.close();
            db.closeDatabase();

            if (callback!=null) {
                callback.onError(context.getString(R.string.event_activity_toast_error));
            }
            return null;
        }

        // hier die versteckten Levels übersteuern, die normalerweise bei "Fixed" im Hometrainer gespeichert sind
        data_hometrainer_.setMinLevel(event_Cursor.getFloat(event_Cursor.getColumnIndex("event_hometrainer_minlevel")));
        data_hometrainer_.setMaxLevel(event_Cursor.getFloat(event_Cursor.getColumnIndex("event_hometrainer_maxlevel")));
        data_hometrainer_.setStepLevel(event_Cursor.getFloat(event_Cursor.getColumnIndex("event_hometrainer_steplevel")));
        data_hometrainer_.setMinIncline(event_Cursor.getFloat(event_Cursor.getColumnIndex("event_hometrainer_minincline")));
        data_hometrainer_.setMaxIncline(event_Cursor.getFloat(event_Cursor.getColumnIndex("event_hometrainer_maxincline")));
        data_hometrainer_.setStepIncline(event_Cursor.getFloat(event_Cursor.getColumnIndex("event_hometrainer_stepincline")));

        SportTargetMode sportTargetMode = SportTargetMode.fromId(event_Cursor.getInt(event_Cursor.getColumnIndex("event_target_mode")));

        // das sind die letzten Werte, die in der Database stehen
        int event_strokes = event_Cursor.getInt(event_Cursor.getColumnIndex("event_strokes"));
        int event_distance_in_meter = event_Cursor.getInt(event_Cursor.getColumnIndex("event_distance_in_meter"));
        analyseData.getEvent_AvgSpm();
        analyseData.getEvent_AvgWatt();
        float event_calories = (float) event_Cursor.getInt(event_Cursor.getColumnIndex("event_calory"));


        float event_hometrainer_maxlevel = event_Cursor.getFloat(event_Cursor.getColumnIndex("event_hometrainer_maxlevel"));
        float event_hometrainer_steplevel = event_Cursor.getFloat(event_Cursor.getColumnIndex("event_hometrainer_steplevel"));
        // Lap length in meters. With 0, the threshold would start at 0 and never grow, so every
        // row with non-decreasing distance would close its own lap. The fallback of 1000 gives
        // laps of at least 1000 m instead.
        int event_hometrainer_lap_distance = event_Cursor.getInt(event_Cursor.getColumnIndex("event_hometrainer_lap_distance"));
        if (event_hometrainer_lap_distance==0)
            event_hometrainer_lap_distance=1000;

        analyseData.getEvent_MinHeartrate();
        analyseData.getEvent_AvgHeartrate();
        analyseData.getEvent_MaxHeartrate();

        // und nun die tcx Datei schreiben
        SimpleDateFormat dfz = new SimpleDateFormat("yyyyMMdd_HHmmss");
        // The UTC wall-clock fields are reinterpreted in the device zone and then formatted in
        // that same zone, so the filename and activity ID show UTC clock time. The pattern "HH"
        // runs hours from 0 to 23, so 00:05:09 is printed as 000509.
        DateTime dt3 = event_startDate.toDateTime(DateTimeZone.getDefault());

        // Because dt3 is already in the default zone, formatting it there prints the UTC
        // wall-clock fields, giving names of the form tcx_yyyyMMdd_HHmmss.tcx. Two events starting
        // in the same second get the same cache file name.
        String filename = "tcx_" + dfz.format(dt3.toDateTime(DateTimeZone.getDefault()).toDate())+ ".tcx";

        // Stays OTHER unless a check matches. The treadmill check runs last, so a record that
        // reports both bike and treadmill becomes RUNNING.
        Sport exportsport = Sport.OTHER;
        if (data_hometrainer_.isBike_SpeedBike())
            exportsport = Sport.BIKING;

        if (data_hometrainer_.isLaufband())
            exportsport = Sport.RUNNING;

        // Collects the laps in the order they are closed; the activity is written from this list
        // even when it stays empty.
        List<Lap> laps = new ArrayList<Lap>();

        // Holds the trackpoints of the lap that is still open. It is handed to a Lap and replaced
        // whenever a lap closes.
        Track tcxTrack = new Track();


        // Rows are processed in the order the query returns them. Distance, elapsed time and
        // calories are read as running totals, not as per-row increments.
        Cursor tcx_SportData_Cursor = db.getAllDataForEvent_UID_SportData(event_UID);

        // A null cursor or one without rows skips all lap building and leaves laps empty.
        if (tcx_SportData_Cursor!=null) {
            if (tcx_SportData_Cursor.moveToFirst()) {

                // Meter, ab dieser Distanz wird die Runde beendet
                int current_tcx_find_next_rundendistanz = event_hometrainer_lap_distance;

                // Meter, bei diesem Meter hat die aktuelle Runde begonnen
                long current_round_start_distance_in_meter = 0;

                // Watt Summe, für Durchschnitt
                double current_tcx_avgwatt_summe = 0;
                // Watt max
                double current_tcx_maxwatt = 0;

                // Speed Summe, für Durchschnitt
                double current_tcx_avgspeed_summe = 0;
                // Speed max
                double current_tcx_maxspeed = 0;

                // spm (Laufband)
                double current_tcx_avgspm_summe = 0;

                // rpm (bike)
                double current_tcx_avgrpm_summe = 0;

                // ich muss wissen, was die Values waren, bevor ich die Runde beendet habe, weil ich es dann von den
                // Summen des Rundenendes abziehen muss
                float last_round_max_time = 0;
                int last_round_max_calories = 0;

                // Meter, aktuelle Gesamtdistanz
                int current_distance_in_meter_sum = 0;

                // Herzfrequenz der Runde
                int current_round_hr_max = 0;
                int current_round_hr_summe = 0;
                int current_round_hr_anzahl = 0;

                // für das Start- Datum und Zeit der Runde
                LocalDateTime current_lap_start = null;

                // Zeit des vorherigen Eintrags
                int last_sportdata_time = 0;

                // hast Du Daten in der Runde?!
                boolean is_the_round_got_data=false;

                // Number of rows counted in the current lap. It divides the speed, watt and
                // cadence sums and is reset with them when a lap closes.
                int anzahl_sportdata_einträge = 0;

                // Holds the latest cumulative calorie value of the rows, which the lap code turns
                // into a per-lap difference.
                int current_tcx_avg_calories = 0;

                // Elapsed time of the last counted row, declared outside the loop because the
                // trailing lap needs it after the loop ends.
                int timeminute = 0;
                int timesecond = 0;

                // The lap test comes after the trackpoint is added, so the row that reaches the
                // lap distance belongs to the lap it closes.
                do {
                    new RecordMesg();

                    LocalDateTime sportdata_startdateutc_correct_time;
                    try {
                        long milliseconds = tcx_SportData_Cursor.getLong(tcx_SportData_Cursor.getColumnIndex("sportdata_startdateutc"));

                        DateTime dateTime = new DateTime(milliseconds, DateTimeZone.UTC);

                        sportdata_startdateutc_correct_time = dateTime.toLocalDateTime();

                        // The flag is false only before the first row and right after a lap
                        // closed, so this records the start time of the first row of each lap.
                        if (!is_the_round_got_data) {
                            // weil ich mir merken muss, wann die Runde angefangen hat
                            current_lap_start = sportdata_startdateutc_correct_time;
                        }

                    } catch ( Exception e ) {
                        MyLog.error(e.getMessage());
                        sportdata_startdateutc_correct_time = null;
                    }

                    // The sum still holds the previous row's distance. Right after a close it
                    // equals the threshold, so one lap length is added: with 1000 m laps, a close
                    // at 1003 m moves the next threshold to 2003 m.
                    if (current_distance_in_meter_sum==current_tcx_find_next_rundendistanz) {
                        // Meter Distanz für die nächste Runde erhöhen
                        current_tcx_find_next_rundendistanz+=event_hometrainer_lap_distance;
                    }

                    // ################  Aktuelle Gesamtzeit der Trainingseinheit in Sekunden
                    int sportdata_current_time = tcx_SportData_Cursor.getInt(tcx_SportData_Cursor.getColumnIndex("sportdata_timeminute")) * 60
                            + tcx_SportData_Cursor.getInt(tcx_SportData_Cursor.getColumnIndex("sportdata_timesecond"));

                    // wenn es schon eine Zeit gab und nun 0 kommt, wird hier aufgehört
                    if ((last_sportdata_time!=0) && (sportdata_current_time==0)) {
                        // Reached when the elapsed time falls back to 0 after being nonzero; rows
                        // after 125 s, 0 s, and so on are dropped. The open lap is still written
                        // after the loop.
                        MyLog.info("Datenstz mit 0 ");
                        break;
                    }

                    // Counted only after the zero-time check, so the stopping row enters no sum or
                    // average.
                    anzahl_sportdata_einträge++;

                    // Overwritten, not added, because the column already holds the distance
                    // covered since the start.
                    current_distance_in_meter_sum = tcx_SportData_Cursor.getInt(tcx_SportData_Cursor.getColumnIndex("sportdata_distance_in_meter"));

                    timeminute = tcx_SportData_Cursor.getInt(tcx_SportData_Cursor.getColumnIndex("sportdata_timeminute"));
                    timesecond = tcx_SportData_Cursor.getInt(tcx_SportData_Cursor.getColumnIndex("sportdata_timesecond"));

                    // ########### Strokes
                    int sportdata_current_strokes = tcx_SportData_Cursor.getInt(tcx_SportData_Cursor.getColumnIndex("sportdata_strokes"));

                    // ############## Speed für Avg und Max
                    float akt_speed = tcx_SportData_Cursor.getFloat(tcx_SportData_Cursor.getColumnIndex("sportdata_speed"));

                    if (akt_speed>current_tcx_maxspeed)
                        current_tcx_maxspeed = akt_speed;

                    // The speed sum and maximum stay in km/h and are converted to m/s only when a
                    // lap is written.
                    current_tcx_avgspeed_summe+=akt_speed;

// spm
                    int akt_spm = tcx_SportData_Cursor.getInt(tcx_SportData_Cursor.getColumnIndex("sportdata_spm"));
                    current_tcx_avgspm_summe+=akt_spm;

// rpm
                    int akt_rpm = tcx_SportData_Cursor.getInt(tcx_SportData_Cursor.getColumnIndex("sportdata_rpm"));
                    // Both cadence sums are kept for every row; the lap chooses spm or rpm by the
                    // trainer's capabilities.
                    current_tcx_avgrpm_summe+=akt_rpm;

                    // Calories, der letzte Wert ist immer der größte
                    current_tcx_avg_calories = tcx_SportData_Cursor.getInt(tcx_SportData_Cursor.getColumnIndex("sportdata_calory"));

                    // ###################  Watt für Avg und Max
                    int akt_watt = tcx_SportData_Cursor.getInt(tcx_SportData_Cursor.getColumnIndex("sportdata_watt"));

                    if (akt_watt > current_tcx_maxwatt)
                        current_tcx_maxwatt = akt_watt;

                    current_tcx_avgwatt_summe+=akt_watt;

                    // ###################  Herzfrequenz für Avg und Max
                    int akt_hrc = tcx_SportData_Cursor.getInt(tcx_SportData_Cursor.getColumnIndex("sportdata_hrc"));

                    if (akt_hrc > current_round_hr_max)
                        current_round_hr_max = akt_hrc;

                    current_round_hr_summe+=akt_hrc;
                    // Incremented and reset together with anzahl_sportdata_einträge, so both
                    // counters always agree.
                    current_round_hr_anzahl++;

                    // ################  GPS Lat Lng und ele
                    double maps_lat = tcx_SportData_Cursor.getDouble(tcx_SportData_Cursor.getColumnIndex("sportdata_maps_lat"));
                    double maps_lng = tcx_SportData_Cursor.getDouble(tcx_SportData_Cursor.getColumnIndex("sportdata_maps_lng"));
                    double maps_ele = tcx_SportData_Cursor.getDouble(tcx_SportData_Cursor.getColumnIndex("sportdata_maps_ele"));

                    // Trainers without spm get an instant speed in m/s with one decimal in US
                    // format, such as "5.0" for 18.0 km/h, and their trackpoint cadence is taken
                    // from rpm. Trainers with spm get no speed element.
                    String value_instant_speed_tpx_s = "";

                    // Speed
                    if (!data_hometrainer_.hasSPM()) {
                        // km/h in m/sec
                        value_instant_speed_tpx_s = "<ns3:Speed>" +
                                String.format(Locale.US, "%.1f", akt_speed / 3.6f) + "</ns3:Speed>\n";

                        // ohne spm wird die Cadence aus den rpm genommen
                        akt_spm=akt_rpm;
                    }

                    // Narrowed to short for the extension, where it is printed as a plain number
                    // inside the Watts element.
                    short power_watt = (short) akt_watt;


                    // An anonymous class can only capture effectively final locals, and
                    // value_instant_speed_tpx_s is reassigned above, which is why this copy
                    // exists.
                    String finalValue_instant_speed_tpx_s = value_instant_speed_tpx_s;

                    // serialize runs only when the whole database is written after the loop, using
                    // the values captured for this row.
                    TCXExtension extension = new TCXExtension() {
                        @Override
                        public void serialize(Serializer serializer) {
                            StringBuilder sb = new StringBuilder();
                            sb.append("<ns3:TPX>\n");
                            // Speed
                            if (!finalValue_instant_speed_tpx_s.equals("")) {

                                sb.append(finalValue_instant_speed_tpx_s);
                            }

                            // Watts are written only for trainers that report power, although
                            // every row's watt value is read and summed.
                            if (data_hometrainer_.hasWatt()) {
                                sb.append("<ns3:Watts>");
                                sb.append(power_watt);
                                sb.append("</ns3:Watts>\n");
                            }
                            sb.append("</ns3:TPX>");

                            serializer.print(sb.toString());

                        }
                    };

                    // ###########################  Trackpoint

                    Double my_elevation = null;
                    // Both stay null without GPS, so the trackpoint then has no position and no
                    // altitude.
                    Position position = null;

                    // nur wenn gültige GPS Daten vorhanden sind
                    if ((maps_lat !=0) && (maps_lng !=0)) {
                        // A latitude or longitude of exactly 0 counts as no fix.
                        position = new Position(maps_lat,maps_lng);
                        my_elevation = maps_ele;
                    }

                    // Stays null for trainers with neither rpm nor spm, which leaves cadence out
                    // of the trackpoint.
                    Cadence cadence = null;

                    if ((data_hometrainer_.hasRPM()) || (data_hometrainer_.hasSPM())) {
                        cadence = new Cadence(akt_spm);
                    }

                    // Monat von 0-11
                    TCXDate date = TCXDate.tcxDate(sportdata_startdateutc_correct_time.getDayOfMonth(), sportdata_startdateutc_correct_time.getMonthOfYear()-1,sportdata_startdateutc_correct_time.getYear(), sportdata_startdateutc_correct_time.getHourOfDay(), sportdata_startdateutc_correct_time.getMinuteOfHour(), sportdata_startdateutc_correct_time.getSecondOfMinute());

                    // The month passed above is Joda's month from 1 to 12 minus one, so March (3)
                    // becomes 2. The distance is the cumulative meter count, and the heart rate is
                    // read from the row again.
                    Trackpoint trackpoint = new Trackpoint(date, position, my_elevation, Double.valueOf(current_distance_in_meter_sum), new HeartRate(tcx_SportData_Cursor.getInt(tcx_SportData_Cursor.getColumnIndex("sportdata_hrc")) ),
 cadence, null, extension);
                    tcxTrack.add(trackpoint);

                    // ###################################################### speichere die Runde
                    if (current_distance_in_meter_sum >= current_tcx_find_next_rundendistanz) {

                        // Lap duration is the elapsed time now minus the elapsed time at the
                        // previous close; a close at 412 s after one at 300 s gives 112 s.
                        float round_end_time = timeminute * 60 + timesecond;

                        // in letzter Runde waren "50" Zeiteinheiten und in der jetzigen sind es "51 - 50 = 1"
                        float round_duration_Sek = round_end_time - last_round_max_time;

                        long round_end_distance = current_distance_in_meter_sum;

// ***TCX*** Lap
                        int current_tcx_calories_diff_summe=(current_tcx_avg_calories-last_round_max_calories);

                        // The current track goes into this lap and a new one is started, so no
                        // trackpoint appears in two laps.
                        List<Track> tracks = new ArrayList<>();
                        tracks.add(tcxTrack);

                        // die Track für die nächste Runde zurücksetzen
                        tcxTrack =new Track();

                        // The count is at least 1 because the closing row was counted. The ints
                        // are divided before rounding, so 350 over 3 readings gives 116.
                        int current_round_hr_avg = Math.round(current_round_hr_summe / current_round_hr_anzahl);

                        double anzahl = anzahl_sportdata_einträge;

                        // Rounded to the nearest watt: 455 over 3 rows gives 152.
                        int current_tcx_avgwatt = (int) Math.round(current_tcx_avgwatt_summe / anzahl);

                        // Distance of this lap alone: the cumulative distance now minus the
                        // distance at the previous close.
                        long round_distance = round_end_distance - current_round_start_distance_in_meter;

                        // km/h in m/sec
                        double current_tcx_avgspeedx = current_tcx_avgspeed_summe / anzahl / 3.6;

                        int current_tcx_maxwattx = (int) current_tcx_maxwatt;

// *** TCX **** Runden Erstellen

                        TCXExtension laps_extension = new TCXExtension() {
                            // AvgSpeed is appended with full double precision, unlike the
                            // one-decimal trackpoint speed; a speed sum of 60 km/h over 3 rows
                            // becomes 5.555… m/s.
                            @Override
                            public void serialize(Serializer serializer) {
                                StringBuilder sb = new StringBuilder();
                                sb.append("<ns3:LX>\n");

                                sb.append("<ns3:AvgSpeed>");
                                sb.append(current_tcx_avgspeedx);
                                sb.append("</ns3:AvgSpeed>\n");
                                // nur wenn Watt vorhanden ist
                                if (data_hometrainer_.hasWatt()) {
                                    sb.append("<ns3:AvgWatts>");
                                    sb.append(current_tcx_avgwatt);
                                    sb.append("</ns3:AvgWatts>\n");

                                    sb.append("<ns3:MaxWatts>");
                                    sb.append(current_tcx_maxwattx);
                                    sb.append("</ns3:MaxWatts>\n");
                                }

                                sb.append("</ns3:LX>");
                                serializer.print(sb.toString());
                            }
                        };

                        // Cadence
                        Cadence Cadencex = null;
                        // Lap cadence is the truncated mean of spm for trainers with spm,
                        // otherwise of rpm; rpm readings of 80, 81 and 83 give 81.
                        if ((data_hometrainer_.hasRPM()) || (data_hometrainer_.hasSPM())) {
                            double value;
                            if (data_hometrainer_.hasSPM()) {
                                value = current_tcx_avgspm_summe / anzahl;
                            } else {
                                value = current_tcx_avgrpm_summe / anzahl;
                            }
                            Cadencex = new Cadence((int) value);
                        }

// *************** Date **************
                        TCXDate datex = TCXDate.tcxDate(current_lap_start.getDayOfMonth(), current_lap_start.getMonthOfYear()-1,current_lap_start.getYear(), current_lap_start.getHourOfDay(), current_lap_start.getMinuteOfHour(), current_lap_start.getSecondOfMinute());

                        // Maximum speed converted from km/h to m/s: 36 km/h gives 10.0.
                        Double current_tcx_maxspeedx = current_tcx_maxspeed / 3.6;

                        // The calorie value is the cumulative total now minus the total at the
                        // previous close. Every lap is marked active and manually triggered.
                        laps.add(new Lap(datex, round_duration_Sek, round_distance, current_tcx_maxspeedx, current_tcx_calories_diff_summe, new HeartRate(current_round_hr_avg), new HeartRate(current_round_hr_max), Intensity.ACTIVE, Cadencex, TriggerMethod.MANUAL, tracks, null, laps_extension));

                        ////////////////////////////  Laden für die nächste Runde //////////////////////////////////////////

                        last_round_max_time = round_end_time;
                        // The threshold becomes the actual closing distance rather than the old
                        // target. The check at the top of the next pass then adds one lap length,
                        // so overshoot is not carried into the next lap.
                        current_tcx_find_next_rundendistanz = current_distance_in_meter_sum;

                        // Per-lap sums and maxima start again from zero, while the cumulative
                        // time, calories and distance become the baselines of the next lap.
                        current_tcx_maxwatt = 0;
                        current_tcx_avgwatt_summe = 0;
                        current_tcx_avgspeed_summe = 0;
                        current_tcx_maxspeed = 0;

                        // spm
                        current_tcx_avgspm_summe=0;

                        // rpm
                        current_tcx_avgrpm_summe=0;

                        last_round_max_calories = current_tcx_avg_calories;
                        current_round_start_distance_in_meter = round_end_distance;

                        // Marks the new lap as empty, so the next row records its start time and
                        // no trailing lap is written if the loop ends now.
                        is_the_round_got_data = false;

                        current_round_hr_max = 0;
                        anzahl_sportdata_einträge = 0;
                        current_round_hr_summe = 0;
                        current_round_hr_anzahl = 0;

                    } else {
                        // die Runde ist NICHT fertig
                        is_the_round_got_data = true;
                    }

                    // Not reached by the stopping row, because the break leaves the loop before
                    // this line.
                    last_sportdata_time = sportdata_current_time;

                } while  (tcx_SportData_Cursor.moveToNext());

                // die letzte, nicht abgeschlossene Runde auch noch speichern
                if (is_the_round_got_data) {

                    // The trailing lap ends at the last kept row, and its duration adds one second
                    // to that row's elapsed time; a last row at 412 s after a close at 300 s gives
                    // 113 s.
                    float round_duration_Sek = timeminute * 60 + timesecond + 1.0f - last_round_max_time;

                    long round_distance = current_distance_in_meter_sum - current_round_start_distance_in_meter;

                    int current_tcx_calories_diff_summe = current_tcx_avg_calories - last_round_max_calories;

                    List<Track> tracks = new ArrayList<>();
                    tracks.add(tcxTrack);

                    // The flag guarantees at least one counted row since the last close, so these
                    // divisions are never by zero; the int division truncates before rounding, as
                    // in a closed lap.
                    double current_round_hr_avg_value = current_round_hr_summe / current_round_hr_anzahl;
                    int current_round_hr_avg = (int) Math.round(current_round_hr_avg_value);

                    double anzahl = anzahl_sportdata_einträge;

                    int current_tcx_avgwatt = (int) Math.round(current_tcx_avgwatt_summe / anzahl);

                    // km/h in m/sec
                    double current_tcx_avgspeedx = current_tcx_avgspeed_summe / anzahl / 3.6;

                    int current_tcx_maxwattx = (int) current_tcx_maxwatt;

                    // Uses the same extension and cadence rules as a closed lap, applied to the
                    // sums of the trailing lap.
                    TCXExtension laps_extension = new TCXExtension() {
                        @Override
                        public void serialize(Serializer serializer) {
                            StringBuilder sb = new StringBuilder();
                            sb.append("<ns3:LX>\n");

                            sb.append("<ns3:AvgSpeed>");
                            sb.append(current_tcx_avgspeedx);
                            sb.append("</ns3:AvgSpeed>\n");
                            // nur wenn Watt vorhanden ist
                            if (data_hometrainer_.hasWatt()) {
                                sb.append("<ns3:AvgWatts>");
                                sb.append(current_tcx_avgwatt);
                                sb.append("</ns3:AvgWatts>\n");

                                sb.append("<ns3:MaxWatts>");
                                sb.append(current_tcx_maxwattx);
                                sb.append("</ns3:MaxWatts>\n");
                            }

                            sb.append("</ns3:LX>");
                            serializer.print(sb.toString());
                        }
                    };

                    // Cadence
                    Cadence Cadencex = null;
                    if ((data_hometrainer_.hasRPM()) || (data_hometrainer_.hasSPM())) {
                        double value;
                        if (data_hometrainer_.hasSPM()) {
                            value = current_tcx_avgspm_summe / anzahl;
                        } else {
                            value = current_tcx_avgrpm_summe / anzahl;
                        }
                        Cadencex = new Cadence((int) value);
                    }

                    // current_lap_start holds the first row of this lap, because the flag was
                    // false when that row was read.
                    TCXDate datex = TCXDate.tcxDate(current_lap_start.getDayOfMonth(), current_lap_start.getMonthOfYear()-1,current_lap_start.getYear(), current_lap_start.getHourOfDay(), current_lap_start.getMinuteOfHour(), current_lap_start.getSecondOfMinute());

                    Double current_tcx_maxspeedx = current_tcx_maxspeed / 3.6;

                    laps.add(new Lap(datex, round_duration_Sek, round_distance, current_tcx_maxspeedx, current_tcx_calories_diff_summe, new HeartRate(current_round_hr_avg), new HeartRate(current_round_hr_max), Intensity.ACTIVE, Cadencex, TriggerMethod.MANUAL, tracks, null, laps_extension));
                }
            }

            // Only a non-null cursor is closed here; the event cursor and the database follow once
            // all rows are processed.
            tcx_SportData_Cursor.close();
        }

        event_Cursor.close();
        db.closeDatabase();

        // The file is built in the app cache first and copied to its final place only after
        // serialization succeeds.
        File f = new File(context.getCacheDir(), filename);

        // als ID der Aktivität dient das Startdatum des Events
        try {
            // serialize pushes the XML, including every extension built above, into
            // fileSerializer, and save writes it out. An IOException from either step ends the
            // export with its message.
            FileSerializer fileSerializer = new FileSerializer(f);

            // A single activity holds all laps. Its ID is the event start as UTC wall-clock
            // fields, with the month again reduced by one for TCXDate.
            TrainingCenterDatabaseBuilder.trainingCenterDatabase()
                    .withActivities(
                            Activities.activities(
                                    ActivityBuilder.activity(exportsport)
                                            .withID(TCXDate.tcxDate(dt3.getDayOfMonth(), dt3.getMonthOfYear() - 1, dt3.getYear(), dt3.getHourOfDay(), dt3.getMinuteOfHour(), dt3.getSecondOfMinute()))
                                            .withLaps(laps)
                            ))
                    .withAuthor(ApplicationBuilder.application(context.getString(R.string.app_name))
                            .withBuild(BuildBuilder.aBuild().withVersion(VersionBuilder.version().major(0).minor(0)))
                            .withLanguageID("en")
                            .withPartNumber("123-45678-90"))
                    .build()
                    .serialize(fileSerializer);

            fileSerializer.save();
        } catch (IOException ex) {
            ex.printStackTrace();
            if (callback!=null) {
                callback.onError(ex.getLocalizedMessage());
            }
            return null;
        }

// ############  Datei kopieren

        String description = "";

        // The platform may not know the tcx extension, in which case the lookup returns null and
        // the fallback type is used for the copy.
        String mimeTypeAsString = MimeTypeMap.getSingleton().getMimeTypeFromExtension("tcx");

        if (mimeTypeAsString==null) {
            mimeTypeAsString = "text/txt";
        }

        // Copies the cache file by name with the chosen MIME type and passes deleteCache through;
        // the returned name becomes the result's filename.
        String target_filename = FilePermissionAndroid11.copyFromCacheToDirectory(context, filename, mimeTypeAsString, deleteCache);

        MyLog.info("filename: " + target_filename);
        // activityName comes from the field, so it is the value set by the last
        // executeBuildTCXFile call; the description is always empty.
        BuildToFileResult buildToFileResult = new BuildToFileResult();
        buildToFileResult.filename = target_filename;
        buildToFileResult.activityName = activityName;
        buildToFileResult.activityDescription = description;

        return buildToFileResult;
    }
}
