/*
 * Turns one stored home-trainer workout into a FIT, TCX or CSV file under the export directory on
 * external storage; the caller passes a cursor already positioned on the workout's event row. Each
 * builder first checks that storage is mounted and creates the directory. It then reads the event
 * columns and runs AnalyseSportData.analyseWorkOut for averages and heart-rate extremes. Next it
 * walks the workout's sport data rows from Database_Event and writes them out. The FIT and TCX
 * builders also cut those rows into laps every event_hometrainer_lap_distance meters and add a
 * closing lap for what is left. The caller gets back only the file name; path(context) gives the
 * directory it lives in.
 */
package com.nordabex.myhomefit.Garmin;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.util.Log;
import android.widget.Toast;

import com.nordabex.myhomefit.Analyse.AnalyseSportData;
import com.nordabex.myhomefit.Database.Database_Event;
import com.nordabex.myhomefit.Fields.HomeTrainerTyp;
import com.nordabex.myhomefit.Fields.SportTargetMode;
import com.nordabex.myhomefit.R;
import com.nordabex.myhomefit.Utility.MyLog;
import com.garmin.fit.ActivityMesg;
import com.garmin.fit.DeviceInfoMesg;
import com.garmin.fit.Event;
import com.garmin.fit.FileCreatorMesg;
import com.garmin.fit.FileEncoder;
import com.garmin.fit.FileIdMesg;
import com.garmin.fit.Fit;
import com.garmin.fit.LapMesg;
import com.garmin.fit.Manufacturer;
import com.garmin.fit.RecordMesg;
import com.garmin.fit.SessionMesg;
import com.garmin.fit.Sport;
import com.garmin.fit.SubSport;
import com.sweetzpot.tcxzpot.Activities;
import com.sweetzpot.tcxzpot.Cadence;
import com.sweetzpot.tcxzpot.HeartRate;
import com.sweetzpot.tcxzpot.Intensity;
import com.sweetzpot.tcxzpot.Lap;
import com.sweetzpot.tcxzpot.Serializer;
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
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.LocalDateTime;
import org.joda.time.Seconds;

/**
 * Writes one stored workout as FIT, TCX or one of two CSV layouts into the export directory on
 * external storage. Each builder returns the file name, or null when the workout analysis fails
 * or a CSV file cannot be written.
 */
@SuppressWarnings("CanBeFinal")
public class ExportToFile {
    /**
     * Writes a FIT activity file for the event row under the cursor; postfix goes between the
     * start stamp and the .fit extension. Messages go out in a fixed order: file id, creator,
     * device info, then the records, with each lap message written right after the record that
     * reaches the lap distance, then a closing lap, one session and one activity. encode.close()
     * finishes the file, so it has to stay after the last write. Returns the bare file name, or
     * null when the analysis fails.
     */
    public static String buildFitFile(final Context context, Cursor cursor_event, String postfix) throws StorageNotMountedException {
        // Throws StorageNotMountedException before any database or analysis work is done.
        checkExternalStorage();
        createDirIfNotExists(context);

        final SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
        // Used only for the sport data query below and closed right after that loop.
        Database_Event database_event = new Database_Event(context);

        // FIT timestamps are counted in seconds from this date
        final LocalDateTime c_hometrainerBaseTime = new LocalDateTime(1989, 12, 31, 0, 0, 0, 0);
        // The stored value is epoch milliseconds; wrapping it in a UTC DateTime and taking its
        // local fields gives the UTC clock time. The second counts derived from it are therefore
        // seconds since the FIT base date in UTC.
        LocalDateTime localDateTimeEventStart;
        try {
            localDateTimeEventStart = (new DateTime(cursor_event.getLong(cursor_event.getColumnIndex("event_startdateutc")), DateTimeZone.UTC)).toLocalDateTime();
        } catch (Exception e) {
            MyLog.error(e.getMessage());
            localDateTimeEventStart = null;
        }

        LocalDateTime localDateTimeEventEnd;
        try {
            localDateTimeEventEnd = (new DateTime(cursor_event.getLong(cursor_event.getColumnIndex("event_enddateutc")), DateTimeZone.UTC)).toLocalDateTime();
        } catch (Exception e) {
            MyLog.error(e.getMessage());
            localDateTimeEventEnd = null;
        }

        // _uid ties the event to its sport data rows and is also the key the analysis works on.
        long event_UID = cursor_event.getLong(cursor_event.getColumnIndex("_uid"));
        AnalyseSportData as = new AnalyseSportData(context);
        // The getEvent_* values read below come from this same AnalyseSportData object after this
        // call. On failure a toast is shown and null is returned before the encoder opens any
        // file, though the export directory may already have been created.
        if (!as.analyseWorkOut(event_UID)) {
            Toast.makeText(context, R.string.eventactivity_toast_error_2, Toast.LENGTH_LONG).show();
            return null;
        }
        // Elapsed time is the wall-clock span from start to end, while event_duration is the
        // stored duration; the session writes the first as total elapsed time and the second as
        // timer and moving time. For the FIT second counts, a start exactly one day after the base
        // date gives 86400.
        int event_Elapsedtime_in_seconds = Seconds.secondsBetween(localDateTimeEventStart, localDateTimeEventEnd).getSeconds();
        int event_Duration_in_seconds = cursor_event.getInt(cursor_event.getColumnIndex("event_duration"));
        long event_Start_in_seconds = Seconds.secondsBetween(c_hometrainerBaseTime, localDateTimeEventStart).getSeconds();
        long event_End_in_seconds = Seconds.secondsBetween(c_hometrainerBaseTime, localDateTimeEventEnd).getSeconds();
        // The trainer type decides which columns become cycles or speed and which sport the
        // session gets.
        HomeTrainerTyp hometrainer = HomeTrainerTyp.fromId(cursor_event.getInt(cursor_event.getColumnIndex("event_hometrainer_typ")));
        final SportTargetMode event_Targetmode = SportTargetMode.fromId(cursor_event.getInt(cursor_event.getColumnIndex("event_target_mode")));
        int event_Strokes = cursor_event.getInt(cursor_event.getColumnIndex("event_strokes"));
        final int event_Distance = cursor_event.getInt(cursor_event.getColumnIndex("event_distance_in_meter"));
        int event_AvgSpm = as.getEvent_AvgSpm();
        int event_AvgRpm = as.getEvent_AvgRpm();
        int event_AvgWatt = as.getEvent_AvgWatt();
        int event_Calorie = cursor_event.getInt(cursor_event.getColumnIndex("event_calory"));
        int event_MaxLevel = cursor_event.getInt(cursor_event.getColumnIndex("event_hometrainer_maxlevel"));
        int event_LapDistance = cursor_event.getInt(cursor_event.getColumnIndex("event_hometrainer_lap_distance"));
        // With a lap distance of 0 every record would reach the trigger and close a lap, so 1000
        // meters is used instead.
        if (event_LapDistance == 0) {
            event_LapDistance = 1000;
        }
        int event_MinHeartrate = as.getEvent_MinHeartrate();
        int event_AvgHeartrate = as.getEvent_AvgHeartrate();
        int event_MaxHeartrate = as.getEvent_MaxHeartrate();

        // "HH" counts hours 0 to 23, so a start at 00:15:30 is written as 001530.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd_HHmmss");
        // Joda treats the UTC clock fields as if they were in the device's zone, and the formatter
        // prints them back in that zone. The name therefore shows the UTC start clock: a start at
        // 14:05:09 UTC with postfix "_1" becomes fit_<yyyyMMdd>_140509_1.fit.
        DateTime event_StartDateTime = localDateTimeEventStart.toDateTime(DateTimeZone.forTimeZone(TimeZone.getDefault()));
        String fixFilename = "fit_" + sdf.format(event_StartDateTime.toLocalDateTime().toDate()) + postfix + ".fit";

        // The file is created here, after the analysis check, so a failed analysis leaves no empty
        // FIT file behind.
        FileEncoder encode = new FileEncoder(new java.io.File(path(context), fixFilename), Fit.ProtocolVersion.V2_0);
        FileIdMesg file_id = new FileIdMesg();
        // The file id and device info are both stamped with the event end in FIT seconds; the
        // product, serial and device type values are fixed numbers written as they stand.
        file_id.setTimeCreated(new com.garmin.fit.DateTime(event_End_in_seconds));
        file_id.setManufacturer(Manufacturer.GARMIN);
        file_id.setType(com.garmin.fit.File.ACTIVITY);
        file_id.setProduct(0xFFFE);
        file_id.setSerialNumber(0x3L);
        encode.write(file_id);

        FileCreatorMesg creator = new FileCreatorMesg();
        creator.setSoftwareVersion(0x140);
        encode.write(creator);

        DeviceInfoMesg device = new DeviceInfoMesg();
        device.setTimestamp(new com.garmin.fit.DateTime(event_End_in_seconds));
        device.setManufacturer(Manufacturer.GARMIN);
        device.setProduct(0xFFFE);
        device.setDeviceIndex((short) 0);
        device.setDeviceType((short) 0x15);
        encode.write(device);

        ArrayList<Trackpoint> segment = new ArrayList<>();

        // Lap bookkeeping: the lap_* values hold the totals reached at the end of the previous
        // lap, so a lap's figures are the current record's totals minus these. They start at zero
        // and at the event start time, so the first lap runs from the start of the workout.
        int record_Distance = 0;
        long record_TimestampInSeconds = event_Start_in_seconds;
        long lap_Strokes = 0;
        long lap_Timestamp = event_Start_in_seconds;
        float lap_ElapsedTime = 0;
        long lap_ElapsedDistance = 0;
        int lap_ElapsedCalory = 0; // hold the last calorie information of the last lap

        long record_Strokes = 0;
        long record_Spm = 0, record_Rpm = 0, record_Kmh = 0;
        int record_Calories = 0;
        int record_Hrc = 0;
        int record_Resistance = 0;

        // Stored speed is divided by 10 and then by 3.6, the km/h to m/s factor: a stored 254
        // gives 25.4 km/h and about 7.06 m/s.
        final float speedMessToKMH = 3.6f;
        final float speedDatabaseToRealSpeed = 10.0f;

        // One Date instance is reused for every row's time to avoid allocating a new one per row.
        java.util.Date time = new java.util.Date();
        LocalDateTime recordTime;
        // laptrigger is the distance at which the next lap closes; it starts one lap distance in.
        int laptrigger = event_LapDistance;
        int event_MinutesInt = 0;
        int event_SecondsInt = 0;
        // With no sport data rows the loop is skipped. Only a closing lap of one second with zero
        // totals is written, followed by the session and activity.
        Cursor cursorSportData = database_event.getAllDataForEvent_UID_SportData(event_UID);
        if (cursorSportData != null && cursorSportData.moveToFirst()) {
            do {
                RecordMesg record = new RecordMesg();

                try {
                    // The row time is the stored millisecond value read through
                    // LocalDateTime.fromDateFields, which takes its fields in the device's default
                    // zone. A failed read leaves recordTime null.
                    time.setTime(cursorSportData.getLong(cursorSportData.getColumnIndex("sportdata_startdateutc")));
                    recordTime = LocalDateTime.fromDateFields(time);
                } catch (Exception e) {
                    MyLog.error(e.getMessage());
                    recordTime = null;
                }
                record_TimestampInSeconds = Seconds.secondsBetween(c_hometrainerBaseTime, recordTime).getSeconds();
                // After a lap closes, laptrigger is set to that row's distance, so this equality
                // fires on the next row: the trigger moves one lap distance further and this row's
                // time becomes the new lap start. With a lap distance of 1000 and rows at 400,
                // 800, 1050 and 1400, a lap closes at 1050. At 1400 the trigger becomes 2050 and
                // the lap start becomes the 1400 row's time.
                if (record_Distance == laptrigger) {
                    laptrigger = laptrigger + event_LapDistance;
                    lap_Timestamp = record_TimestampInSeconds;
                }

                int currentDistance = cursorSportData.getInt(cursorSportData.getColumnIndex("sportdata_distance_in_meter"));
                // Minute and second together form the workout clock of the row; the lap times
                // below are computed from it.
                event_MinutesInt = cursorSportData.getInt(cursorSportData.getColumnIndex("sportdata_timeminute"));
                event_SecondsInt = cursorSportData.getInt(cursorSportData.getColumnIndex("sportdata_timesecond"));

                record_Strokes = cursorSportData.getInt(cursorSportData.getColumnIndex("sportdata_strokes"));
                record_Kmh = cursorSportData.getInt(cursorSportData.getColumnIndex("sportdata_speed"));
                record_Spm = cursorSportData.getInt(cursorSportData.getColumnIndex("sportdata_spm"));
                record_Rpm = cursorSportData.getInt(cursorSportData.getColumnIndex("sportdata_rpm"));
                record_Calories = cursorSportData.getInt(cursorSportData.getColumnIndex("sportdata_calory"));
                // record_Distance is overwritten only after the check above, so that check
                // compares against the previous row's distance.
                record_Distance = currentDistance;

                record_Hrc = cursorSportData.getInt(cursorSportData.getColumnIndex("sportdata_hrc"));

                record.setTimestamp(new com.garmin.fit.DateTime(record_TimestampInSeconds));
                // Rowing machines write strokes as cycles and strokes per minute as cadence. Other
                // trainers write converted speed, with the rpm value as cadence.
                if ((hometrainer == HomeTrainerTyp.RowingMachine_eHealth) || (hometrainer == HomeTrainerTyp.RowingMachine_FitnessDaten)) {
                    record.setCycles((short) record_Strokes);
                    record.setCadence((short) record_Spm);
                } else {
                    record.setSpeed(((float) record_Kmh / speedDatabaseToRealSpeed) / speedMessToKMH);
                    record.setCadence((short) record_Rpm);
                }
                record.setCalories(record_Calories);
                record.setDistance((float) record_Distance);
                record.setHeartRate((short) record_Hrc);
                // Power is the stored watt value, unscaled.
                record.setPower(cursorSportData.getInt(cursorSportData.getColumnIndex("sportdata_watt")));
                // Level is scaled toward 254, with the integer division done first: a max level of
                // 16 gives 254/16 = 15, so level 8 is written as 120. A max level of 0 skips the
                // field and so avoids dividing by zero.
                if (event_MaxLevel != 0) {
                    record_Resistance = cursorSportData.getInt(cursorSportData.getColumnIndex("sportdata_level"));
                    record.setResistance((short) ((254 / event_MaxLevel) * record_Resistance));
                }

                // Each record is written before the lap check, so the record that closes a lap
                // comes before its lap message in the file.
                encode.write(record);

                // A lap closes at the first row whose distance reaches the trigger, so a lap can
                // run past the nominal lap distance. Its figures are this row's totals minus the
                // values saved when the previous lap closed.
                if (record_Distance >= laptrigger) {
                    // A lap closing at clock 4:10 after one that closed at 2:00 gets lap_EndTime
                    // 250 and elapsedTime 130 seconds.
                    float lap_EndTime = event_MinutesInt * 60 + event_SecondsInt;
                    float elapsedTime = lap_EndTime - lap_ElapsedTime;
                    long lapStrokes = record_Strokes - lap_Strokes;
                    long lapDistance = record_Distance - lap_ElapsedDistance;
                    int lapCalorie = record_Calories - lap_ElapsedCalory;
                    LapMesg lap = new LapMesg();
                    // The lap is stamped with the closing row's time and starts at lap_Timestamp,
                    // which for the first lap is the event start.
                    lap.setTimestamp(new com.garmin.fit.DateTime(record_TimestampInSeconds));
                    lap.setStartTime(new com.garmin.fit.DateTime(lap_Timestamp));
                    lap.setTotalMovingTime(elapsedTime);
                    lap.setTotalTimerTime(elapsedTime);
                    // Total elapsed time is the workout clock at the lap end, while timer and
                    // moving time get only the lap's own share.
                    lap.setTotalElapsedTime(lap_EndTime);
                    if ((hometrainer == HomeTrainerTyp.RowingMachine_eHealth) || (hometrainer == HomeTrainerTyp.RowingMachine_FitnessDaten)) {
                        lap.setTotalCycles(lapStrokes);
                        // Per-minute average over the lap: 260 strokes in a 130 s lap gives 120.
                        // For other trainers the same formula is applied to the lap distance,
                        // giving meters per minute.
                        lap.setAvgCadence((short) ((lapStrokes / elapsedTime) * 60));
                    } else {
                        lap.setTotalDistance((float) lapDistance);
                        lap.setAvgCadence((short) ((lapDistance / elapsedTime) * 60));
                    }
                    lap.setTotalCalories(lapCalorie);

                    encode.write(lap);

                    // Saving this row's totals as the new baseline and setting laptrigger to this
                    // row's distance lets the equality check at the top of the next pass start the
                    // following lap.
                    lap_ElapsedTime = lap_EndTime;
                    lap_ElapsedDistance = record_Distance;
                    lap_ElapsedCalory = record_Calories;
                    lap_Strokes = record_Strokes;
                    laptrigger = currentDistance;
                }
            } while (cursorSportData.moveToNext());
        }
        // The cursor and database are closed before the closing lap, session and activity, which
        // use only values already held in local variables.
        if (cursorSportData != null) {
            cursorSportData.close();
        }
        database_event.closeDatabase();

        // closing lap with the remaining data after the last completed lap
        LapMesg lap = new LapMesg();
        // The closing lap covers the rows after the last completed lap. Its end clock is the last
        // row's minute and second plus one: with the last row at 10:00 and the previous lap ending
        // at 8:00, the lap lasts 121 s and the total elapsed time is 601 s. If the last row itself
        // closed a lap, this still adds a one-second lap with zero totals.
        float lap_TotalElapsedTime = event_MinutesInt * 60 + event_SecondsInt + 1;
        float lap_ElapsedTimeInt = lap_TotalElapsedTime - lap_ElapsedTime;
        // The baseline variables are overwritten with the closing lap's own amounts, since the
        // baselines are not needed after this.
        lap_Strokes = record_Strokes - lap_Strokes;
        lap_ElapsedDistance = record_Distance - lap_ElapsedDistance;
        int lap_Calorie = record_Calories - lap_ElapsedCalory;
        lap.setTimestamp(new com.garmin.fit.DateTime(record_TimestampInSeconds));
        lap.setStartTime(new com.garmin.fit.DateTime(lap_Timestamp));
        lap.setTotalMovingTime(lap_ElapsedTimeInt);
        lap.setTotalTimerTime(lap_ElapsedTimeInt);
        lap.setTotalElapsedTime(lap_TotalElapsedTime);
        if ((hometrainer == HomeTrainerTyp.RowingMachine_eHealth) || (hometrainer == HomeTrainerTyp.RowingMachine_FitnessDaten)) {
            lap.setTotalCycles(lap_Strokes);
            lap.setAvgCadence((short) ((lap_Strokes / lap_ElapsedTimeInt) * 60));
        } else {
            lap.setTotalDistance((float) lap_ElapsedDistance);
            lap.setAvgCadence((short) ((lap_ElapsedDistance / lap_ElapsedTimeInt) * 60));
        }
        lap.setTotalCalories(lap_Calorie);
        encode.write(lap);

        // The session takes its totals from the event row and its averages and heart-rate extremes
        // from the analysis, not from the records written above.
        SessionMesg session = new SessionMesg();
        session.setTimestamp(new com.garmin.fit.DateTime(event_End_in_seconds));
        session.setStartTime(new com.garmin.fit.DateTime(event_Start_in_seconds));
        session.setTotalDistance((float) event_Distance);
        session.setTotalMovingTime((float) event_Duration_in_seconds);
        session.setTotalTimerTime((float) event_Duration_in_seconds);
        session.setTotalElapsedTime((float) event_Elapsedtime_in_seconds);
        // Rowers get total cycles and average strokes per minute; other trainers get the distance
        // set again and average rpm.
        if ((hometrainer == HomeTrainerTyp.RowingMachine_eHealth) || (hometrainer == HomeTrainerTyp.RowingMachine_FitnessDaten)) {
            session.setTotalCycles((long) event_Strokes);
            session.setAvgCadence((short) event_AvgSpm);
        } else {
            session.setTotalDistance((float) event_Distance);
            session.setAvgCadence((short) event_AvgRpm);
        }
        session.setTotalCalories((int) event_Calorie);
        session.setAvgPower(event_AvgWatt);
        session.setMaxHeartRate((short) event_MaxHeartrate);
        session.setAvgHeartRate((short) event_AvgHeartrate);
        session.setMinHeartRate((short) event_MinHeartrate);

        // Trainer types not named in this switch leave sport and sub sport unset on the session.
        // Undefined is exported as indoor cycling.
        switch (hometrainer) {
            case RowingMachine_eHealth:
            case RowingMachine_FitnessDaten:
                session.setSport(Sport.FITNESS_EQUIPMENT);
                session.setSubSport(SubSport.INDOOR_ROWING);
                break;

            case Bike_eHealth:
            case Bike_FitnessDaten:
            case Bike_iConsole:
            case Bike_iConsole_2:
            case SpeedBike_iConsole_2:
            case Bike_DelighTech:
                session.setSport(Sport.CYCLING);
                session.setSubSport(SubSport.INDOOR_CYCLING);
                break;
            case Crosstrainer_iConsole:
            case Crosstrainer_iConsole_2:
            case CrossTrainer_eHealth:
            case CrossTrainer_FitnessDaten:
                session.setSport(Sport.FITNESS_EQUIPMENT);
                session.setSubSport(SubSport.ELLIPTICAL);
                break;
            case Crosstrainer_DelighTech:
                session.setSport(Sport.FITNESS_EQUIPMENT);
                session.setSubSport(SubSport.ELLIPTICAL);
                break;
            case Laufband_SmartTreadmill:
            case Laufband_FitShow:
            case Laufband_eHealth:
                session.setSport(Sport.RUNNING);
                session.setSubSport(SubSport.TREADMILL);
                break;

            case Undefined:
                session.setSport(Sport.CYCLING);
                session.setSubSport(SubSport.INDOOR_CYCLING);
                break;
        }
        encode.write(session);

        // A single activity refers to the one session and is stamped with the event start. Its
        // local timestamp is the millisecond value of the start DateTime built for the file name.
        com.garmin.fit.ActivityMesg activity = new com.garmin.fit.ActivityMesg();
        activity.setTotalTimerTime((float) event_Duration_in_seconds);
        activity.setTimestamp(new com.garmin.fit.DateTime(event_Start_in_seconds));
        activity.setNumSessions(1);
        activity.setEvent(Event.FITNESS_EQUIPMENT);
        activity.setLocalTimestamp(event_StartDateTime.getMillis());
        encode.write(activity);

        // No message may be written after this; until close runs the file is not complete.
        encode.close();

        return fixFilename;
    }

    /**
     * Writes a semicolon-separated file: a header and one line per sport data row, then a summary
     * header and one summary line. Every field, including the last, is followed by a semicolon.
     * The name carries the UTC start clock as in buildFitFile but has no postfix, and FileWriter
     * replaces an existing file of the same name. Returns null when the analysis fails, before any
     * file is opened, or on IOException.
     */
    public static String buildCSV2File(final Context context, Cursor cursor_event) throws StorageNotMountedException {
        checkExternalStorage();
        createDirIfNotExists(context);

        final SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
        Database_Event database_event = new Database_Event(context);

        final LocalDateTime c_hometrainerBaseTime = new LocalDateTime(1989, 12, 31, 0, 0, 0, 0);
        LocalDateTime localDateTimeEventStart;
        try {
            localDateTimeEventStart = (new DateTime(cursor_event.getLong(cursor_event.getColumnIndex("event_startdateutc")), DateTimeZone.UTC)).toLocalDateTime();
        } catch (Exception e) {
            MyLog.error(e.getMessage());
            localDateTimeEventStart = null;
        }

        LocalDateTime localDateTimeEventEnd;
        try {
            localDateTimeEventEnd = (new DateTime(cursor_event.getLong(cursor_event.getColumnIndex("event_enddateutc")), DateTimeZone.UTC)).toLocalDateTime();
        } catch (Exception e) {
            MyLog.error(e.getMessage());
            localDateTimeEventEnd = null;
        }

        // Event and analysis values are read in the same way as in buildFitFile; only those
        // written to the summary line matter here.
        long event_UID = cursor_event.getLong(cursor_event.getColumnIndex("_uid"));
        AnalyseSportData as = new AnalyseSportData(context);
        if (!as.analyseWorkOut(event_UID)) {
            Toast.makeText(context, R.string.eventactivity_toast_error_2, Toast.LENGTH_LONG).show();
            return null;
        }
        int event_Elapsedtime_in_seconds = Seconds.secondsBetween(localDateTimeEventStart, localDateTimeEventEnd).getSeconds();
        int event_Duration_in_seconds = cursor_event.getInt(cursor_event.getColumnIndex("event_duration"));
        HomeTrainerTyp hometrainer = HomeTrainerTyp.fromId(cursor_event.getInt(cursor_event.getColumnIndex("event_hometrainer_typ")));
        final SportTargetMode event_Targetmode = SportTargetMode.fromId(cursor_event.getInt(cursor_event.getColumnIndex("event_target_mode")));
        int event_Strokes = cursor_event.getInt(cursor_event.getColumnIndex("event_strokes"));
        final int event_Distance = cursor_event.getInt(cursor_event.getColumnIndex("event_distance_in_meter"));
        int event_AvgSpm = as.getEvent_AvgSpm();
        int event_AvgWatt = as.getEvent_AvgWatt();
        int event_Calorie = cursor_event.getInt(cursor_event.getColumnIndex("event_calory"));
        int event_MaxLevel = cursor_event.getInt(cursor_event.getColumnIndex("event_hometrainer_maxlevel"));
        int event_LapDistance = cursor_event.getInt(cursor_event.getColumnIndex("event_hometrainer_lap_distance"));
        int event_MinHeartrate = as.getEvent_MinHeartrate();
        int event_AvgHeartrate = as.getEvent_AvgHeartrate();
        int event_MaxHeartrate = as.getEvent_MaxHeartrate();

        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd_HHmmss");
        DateTime event_StartDateTime = localDateTimeEventStart.toDateTime(DateTimeZone.forTimeZone(TimeZone.getDefault()));
        // For example, a start at 07:30:00 UTC gives csv_<yyyyMMdd>_073000.csv.
        String csvFilename = "csv_" + sdf.format(event_StartDateTime.toLocalDateTime().toDate()) + ".csv";
        try {
            FileWriter fw = new FileWriter(new java.io.File(path(context), csvFilename));

            // With no sport data rows, both the column header and the data lines are left out, and
            // only the summary block is written.
            Cursor cursorSportData = database_event.getAllDataForEvent_UID_SportData(event_UID);
            if (cursorSportData != null && cursorSportData.moveToFirst()) {
                StringBuilder text = new StringBuilder();

                text.append("minute");
                text.append(";");
                text.append("second");
                text.append(";");

                // The second and third columns depend on the trainer type, so a file's layout can
                // only be read together with the trainer it came from.
                if ((hometrainer == HomeTrainerTyp.RowingMachine_eHealth) || (hometrainer == HomeTrainerTyp.RowingMachine_FitnessDaten)) {
                    text.append("stroke");
                    text.append(";");
                    text.append("spm");
                    text.append(";");
                } else {
                    text.append("speed");
                    text.append(";");
                    text.append("rpm");
                    text.append(";");
                }
                text.append("calorie");
                text.append(";");
                text.append("distanceInMeter");
                text.append(";");
                text.append("hr");
                text.append(";");
                text.append("watt");
                text.append(";");
                text.append("level");
                text.append(";");
                text.append("\n");
                fw.write(text.toString());

                do {
                    StringBuilder datacache = new StringBuilder();

                    // Each data line repeats the row's workout clock as separate minute and second
                    // fields.
                    int event_MinutesInt = cursorSportData.getInt(cursorSportData.getColumnIndex("sportdata_timeminute"));
                    int event_SecondsInt = cursorSportData.getInt(cursorSportData.getColumnIndex("sportdata_timesecond"));
                    int record_Distance = cursorSportData.getInt(cursorSportData.getColumnIndex("sportdata_distance_in_meter"));
                    long record_Strokes = cursorSportData.getInt(cursorSportData.getColumnIndex("sportdata_strokes"));
                    long record_Kmh = cursorSportData.getInt(cursorSportData.getColumnIndex("sportdata_speed"));
                    long record_Spm = cursorSportData.getInt(cursorSportData.getColumnIndex("sportdata_spm"));
                    long record_Rpm = cursorSportData.getInt(cursorSportData.getColumnIndex("sportdata_rpm"));
                    int record_Calories = cursorSportData.getInt(cursorSportData.getColumnIndex("sportdata_calory"));

                    datacache.append(event_MinutesInt);
                    datacache.append(";");
                    datacache.append(event_SecondsInt);
                    datacache.append(";");

                    if ((hometrainer == HomeTrainerTyp.RowingMachine_eHealth) || (hometrainer == HomeTrainerTyp.RowingMachine_FitnessDaten)) {

                        datacache.append(record_Strokes);
                        datacache.append(";");
                        datacache.append(record_Spm);
                        datacache.append(";");
                    } else {
                        // Speed in m/s as a float: a stored 180 gives 18.0 km/h and 5.0.
                        datacache.append(record_Kmh / 10f / 3.6f);
                        datacache.append(";");
                        datacache.append(record_Rpm);
                        datacache.append(";");
                    }
                    datacache.append(record_Calories);
                    datacache.append(";");
                    datacache.append(record_Distance);
                    datacache.append(";");
                    datacache.append(cursorSportData.getInt(cursorSportData.getColumnIndex("sportdata_hrc")));
                    datacache.append(";");
                    datacache.append(cursorSportData.getInt(cursorSportData.getColumnIndex("sportdata_watt")));
                    datacache.append(";");
                    // Level is written raw, not scaled as in the FIT export.
                    datacache.append(cursorSportData.getInt(cursorSportData.getColumnIndex("sportdata_level")));

                    datacache.append(";");
                    datacache.append("\n");
                    fw.write(datacache.toString());

                } while (cursorSportData.moveToNext());
            }
            if (cursorSportData != null) {
                cursorSportData.close();
            }
            // The database is closed before the summary block, which uses only values already
            // read.
            database_event.closeDatabase();

            // The summary block follows the per-row data in the same file, with its own header
            // line.
            StringBuilder datacache = new StringBuilder();
            datacache.append("startDateUTC");
            datacache.append(";");
            datacache.append("endDateUTC");
            datacache.append(";");
            datacache.append("DistanceInMeter");
            datacache.append(";");
            datacache.append("timeDuration");
            datacache.append(";");
            datacache.append("elapsedTime");
            datacache.append(";");

            if ((hometrainer == HomeTrainerTyp.RowingMachine_eHealth) || (hometrainer == HomeTrainerTyp.RowingMachine_FitnessDaten)) {
                datacache.append("stroke");
                datacache.append(";");
                datacache.append("spm");
                datacache.append(";");
            } else {
                datacache.append("distanceInMeter");
                datacache.append(";");
                datacache.append("rpm");
                datacache.append(";");
            }
            datacache.append("calory");
            datacache.append(";");
            datacache.append("avgWatt");
            datacache.append(";");
            datacache.append("maxHeartrate");
            datacache.append(";");
            datacache.append("avgHeartrate");
            datacache.append(";");
            datacache.append("minHeartrate");
            datacache.append(";");
            datacache.append("\n");
            fw.write(datacache.toString());

            datacache = new StringBuilder();
            // Start and end are printed with LocalDateTime.toString in ISO-8601 form and show UTC
            // clock time.
            datacache.append(localDateTimeEventStart);
            datacache.append(";");
            datacache.append(localDateTimeEventEnd);
            datacache.append(";");
            datacache.append(event_Distance);
            datacache.append(";");
            datacache.append(event_Duration_in_seconds);
            datacache.append(";");
            datacache.append(event_Elapsedtime_in_seconds);
            datacache.append(";");

            if ((hometrainer == HomeTrainerTyp.RowingMachine_eHealth) || (hometrainer == HomeTrainerTyp.RowingMachine_FitnessDaten)) {
                datacache.append(event_Strokes);
                datacache.append(";");
                // Strokes per minute over the stored duration: 1200 strokes in 600 s gives 120.0.
                // Because the divisor is a float, a duration of 0 prints Infinity or NaN instead
                // of throwing.
                datacache.append(event_Strokes / (float) event_Duration_in_seconds * 60f);
                datacache.append(";");
            } else {
                datacache.append(event_Distance);
                datacache.append(";");
                // For other trainers the same formula gives meters per minute: 6000 m in 1200 s
                // gives 300.0.
                datacache.append((event_Distance / (float) event_Duration_in_seconds) * 60f);
                datacache.append(";");
            }
            datacache.append(event_Calorie);
            datacache.append(";");
            datacache.append(event_AvgWatt);
            datacache.append(";");
            datacache.append(event_MaxHeartrate);
            datacache.append(";");
            datacache.append(event_AvgHeartrate);
            datacache.append(";");
            datacache.append(event_MinHeartrate);
            datacache.append(";");
            datacache.append("\n");
            fw.write(datacache.toString());

            fw.close();
        } catch (IOException ioe) {
            MyLog.error(ioe.getMessage());
            return null;
        }

        return csvFilename;
    }

    /**
     * Writes a comma-separated file with the summary first and the per-row data after it. The name
     * uses today's date, not the workout start, so a second export on the same day replaces the
     * first. Because the file is opened before the analysis runs, a failed analysis closes and
     * deletes it. Any exception inside the try, not only IOException, gives null.
     */
    public static String buildCsvFile(final Context context, Cursor cursor_event) throws StorageNotMountedException {
        checkExternalStorage();
        createDirIfNotExists(context);
        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");
        String csvFilename = "csv_" + sdf.format(new Date()) + ".csv";
        try {
            FileWriter fw = new FileWriter(new java.io.File(path(context), csvFilename));
            java.util.Date time = new java.util.Date();
            LocalDateTime localDateTimeEventStart;
            try {
                // Times here come from LocalDateTime.fromDateFields, so Recorded At shows the
                // stored instant in the device's default zone. The other builders show UTC clock
                // time instead.
                time.setTime(cursor_event.getLong(cursor_event.getColumnIndex("event_startdateutc")));
                localDateTimeEventStart = LocalDateTime.fromDateFields(time);
            } catch (Exception e) {
                MyLog.error(e.getMessage());
                localDateTimeEventStart = null;
            }

            LocalDateTime localDateTimeEventEnd;
            try {
                time.setTime(cursor_event.getLong(cursor_event.getColumnIndex("event_enddateutc")));
                localDateTimeEventEnd = LocalDateTime.fromDateFields(time);
            } catch (Exception e) {
                MyLog.error(e.getMessage());
                localDateTimeEventEnd = null;
            }
            long event_UID = cursor_event.getLong(cursor_event.getColumnIndex("_uid"));
            AnalyseSportData as = new AnalyseSportData(context);
            if (!as.analyseWorkOut(event_UID)) {
                Toast.makeText(context, R.string.eventactivity_toast_error_2, Toast.LENGTH_LONG).show();
                fw.close();
                // Removes the empty file opened above, so a failed analysis leaves nothing behind.
                new java.io.File(path(context), csvFilename).delete();
                return null;
            }
            // A null start or end from a failed read reaches this call; anything it throws lands
            // in the outer catch and gives null.
            int event_Elapsedtime_in_seconds = Seconds.secondsBetween(localDateTimeEventStart, localDateTimeEventEnd).getSeconds();
            int event_Duration_in_seconds = cursor_event.getInt(cursor_event.getColumnIndex("event_duration"));
            final SportTargetMode event_Targetmode = SportTargetMode.fromId(cursor_event.getInt(cursor_event.getColumnIndex("event_target_mode")));
            int event_Strokes = cursor_event.getInt(cursor_event.getColumnIndex("event_strokes"));
            final int event_Distance = cursor_event.getInt(cursor_event.getColumnIndex("event_distance_in_meter"));
            int event_AvgSpm = as.getEvent_AvgSpm();
            int event_AvgWatt = as.getEvent_AvgWatt();
            int event_Calorie = cursor_event.getInt(cursor_event.getColumnIndex("event_calory"));
            int event_MaxLevel = cursor_event.getInt(cursor_event.getColumnIndex("event_hometrainer_maxlevel"));
            int event_MinHeartrate = as.getEvent_MinHeartrate();
            int event_AvgHeartrate = as.getEvent_AvgHeartrate();
            int event_MaxHeartrate = as.getEvent_MaxHeartrate();

            StringBuilder builder;
            builder = new StringBuilder();
            // The summary always uses Stroke and Spm columns, whatever the trainer type. Spm is
            // strokes per minute over the stored duration: 1200 strokes in 600 s gives 120.0.
            builder.append("Recorded At,Elapsed Time,Duration,Distance in Meter,Stroke,Spm,Calorie,Watt,Max Heartrate,Avg Heartrate,Min Heartrate\n");
            fw.append(builder.toString());

            builder = new StringBuilder();
            builder.append(localDateTimeEventStart.toString() + ",");
            builder.append(event_Elapsedtime_in_seconds + ",");
            builder.append(event_Duration_in_seconds + ",");
            builder.append(event_Distance + ",");
            builder.append(event_Strokes + ",");
            builder.append(event_Strokes / (float) event_Duration_in_seconds * 60f + ",");
            builder.append(event_Calorie + ",");
            builder.append(event_AvgWatt + ",");
            builder.append(event_MaxHeartrate + ",");
            builder.append(event_AvgHeartrate + ",");
            builder.append(event_MinHeartrate + "\n");
            fw.append(builder.toString());

            // The database is opened only after the summary has been written, and closed after the
            // row loop.
            Database_Event database_event = new Database_Event(context);
            Cursor cursorSportData = database_event.getAllDataForEvent_UID_SportData(event_UID);
            if (cursorSportData != null && cursorSportData.moveToFirst()) {
                builder = new StringBuilder();
                builder.append("Recorded At,Minute,Second,Stroke,Spm,Calorie,Distance in Meter,Heartrate,Watt,Level\n");
                fw.append(builder.toString());

                do {
                    builder = new StringBuilder();
                    // localDateTimeEventStart is reused to hold each row's time. If reading it
                    // fails, it becomes null, and the toString below throws into the outer catch,
                    // which returns null.
                    try {
                        time.setTime(cursorSportData.getLong(cursorSportData.getColumnIndex("sportdata_startdateutc")));
                        localDateTimeEventStart = LocalDateTime.fromDateFields(time);
                    } catch (Exception e) {
                        MyLog.error(e.getMessage());
                        localDateTimeEventStart = null;
                    }
                    int event_MinutesInt = cursorSportData.getInt(cursorSportData.getColumnIndex("sportdata_timeminute"));
                    int event_SecondsInt = cursorSportData.getInt(cursorSportData.getColumnIndex("sportdata_timesecond"));
                    int event_Spm = cursorSportData.getInt(cursorSportData.getColumnIndex("sportdata_spm"));
                    int event_Heartrate = cursorSportData.getInt(cursorSportData.getColumnIndex("sportdata_hrc"));
                    int event_Watt = cursorSportData.getInt(cursorSportData.getColumnIndex("sportdata_watt"));
                    int event_DistanceInMeter = cursorSportData.getInt(cursorSportData.getColumnIndex("sportdata_distance_in_meter"));
                    long event_Strokes2 = cursorSportData.getInt(cursorSportData.getColumnIndex("sportdata_strokes"));
                    int event_Calorie2 = cursorSportData.getInt(cursorSportData.getColumnIndex("sportdata_calory"));
                    int event_Level = cursorSportData.getInt(cursorSportData.getColumnIndex("sportdata_level"));

                    builder.append(localDateTimeEventStart.toString() + ",");
                    builder.append(event_MinutesInt + ",");
                    builder.append(event_SecondsInt + ",");
                    builder.append(event_Strokes2 + ",");
                    builder.append(event_Spm + ",");
                    builder.append(event_Calorie2 + ",");
                    builder.append(event_DistanceInMeter + ",");
                    builder.append(event_Heartrate + ",");
                    builder.append(event_Watt + ",");
                    builder.append(event_Level + "\n");
                    fw.append(builder.toString());
                } while (cursorSportData.moveToNext());
            }
            if (cursorSportData != null) {
                cursorSportData.close();
            }
            database_event.closeDatabase();

            // Flushing and then closing writes out everything appended; the file name is returned
            // only after this succeeds.
            fw.flush();
            fw.close();
        } catch (Exception e) {
            Log.e("MyHomeFIT :: ", e.toString());
            return null;
        }

        return csvFilename;
    }

    /**
     * Builds a TCX document with tcxzpot. Every sport data row becomes a trackpoint, and the
     * trackpoints are grouped into laps by the same distance trigger as buildFitFile. The laps are
     * then serialized as one activity. A lap's start time is the time of its first trackpoint. The
     * name carries the UTC start clock with no postfix. Returns null only when the analysis fails.
     */
    public static String buildTCXFile(final Context context, Cursor cursor_event) throws StorageNotMountedException {
        checkExternalStorage();
        createDirIfNotExists(context);

        final SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
        Database_Event database_event = new Database_Event(context);

        final LocalDateTime c_hometrainerBaseTime = new LocalDateTime(1989, 12, 31, 0, 0, 0, 0);
        LocalDateTime localDateTimeEventStart;
        try {
            localDateTimeEventStart = (new DateTime(cursor_event.getLong(cursor_event.getColumnIndex("event_startdateutc")), DateTimeZone.UTC)).toLocalDateTime();
        } catch (Exception e) {
            MyLog.error(e.getMessage());
            localDateTimeEventStart = null;
        }

        LocalDateTime localDateTimeEventEnd;
        try {
            localDateTimeEventEnd = (new DateTime(cursor_event.getLong(cursor_event.getColumnIndex("event_enddateutc")), DateTimeZone.UTC)).toLocalDateTime();
        } catch (Exception e) {
            MyLog.error(e.getMessage());
            localDateTimeEventEnd = null;
        }

        long event_UID = cursor_event.getLong(cursor_event.getColumnIndex("_uid"));
        AnalyseSportData as = new AnalyseSportData(context);
        if (!as.analyseWorkOut(event_UID)) {
            Toast.makeText(context, R.string.eventactivity_toast_error_2, Toast.LENGTH_LONG).show();
            return null;
        }
        // Elapsed time and the FIT-based second counts are computed as in buildFitFile.
        int event_Elapsedtime_in_seconds = Seconds.secondsBetween(localDateTimeEventStart, localDateTimeEventEnd).getSeconds();
        int event_Duration_in_seconds = cursor_event.getInt(cursor_event.getColumnIndex("event_duration"));
        long event_Start_in_seconds = Seconds.secondsBetween(c_hometrainerBaseTime, localDateTimeEventStart).getSeconds();
        long event_End_in_seconds = Seconds.secondsBetween(c_hometrainerBaseTime, localDateTimeEventEnd).getSeconds();
        HomeTrainerTyp hometrainer = HomeTrainerTyp.fromId(cursor_event.getInt(cursor_event.getColumnIndex("event_hometrainer_typ")));
        final SportTargetMode event_Targetmode = SportTargetMode.fromId(cursor_event.getInt(cursor_event.getColumnIndex("event_target_mode")));
        int event_Strokes = cursor_event.getInt(cursor_event.getColumnIndex("event_strokes"));
        final int event_Distance = cursor_event.getInt(cursor_event.getColumnIndex("event_distance_in_meter"));
        int event_AvgSpm = as.getEvent_AvgSpm();
        int event_AvgWatt = as.getEvent_AvgWatt();
        int event_Calorie = cursor_event.getInt(cursor_event.getColumnIndex("event_calory"));
        int event_MaxLevel = cursor_event.getInt(cursor_event.getColumnIndex("event_hometrainer_maxlevel"));
        // A lap distance of 0 is replaced by 1000 for the same reason as in buildFitFile:
        // otherwise every row would close a lap.
        int event_LapDistance = cursor_event.getInt(cursor_event.getColumnIndex("event_hometrainer_lap_distance"));
        if (event_LapDistance == 0) {
            event_LapDistance = 1000;
        }
        int event_MinHeartrate = as.getEvent_MinHeartrate();
        int event_AvgHeartrate = as.getEvent_AvgHeartrate();
        int event_MaxHeartrate = as.getEvent_MaxHeartrate();

        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd_HHmmss");
        // event_StartDateTime holds the UTC clock fields as if in the device zone. It gives both
        // the file name digits and the activity ID fields below.
        DateTime event_StartDateTime = localDateTimeEventStart.toDateTime(DateTimeZone.getDefault());
        String tcxFilename = "tcx_" + sdf.format(event_StartDateTime.toDateTime(DateTimeZone.getDefault()).toDate()) + ".tcx";

        // Rowers, cross trainers and any type not listed below keep OTHER.
        com.sweetzpot.tcxzpot.Sport sport = com.sweetzpot.tcxzpot.Sport.OTHER;

        switch (hometrainer) {
            case Bike_eHealth:
            case Bike_FitnessDaten:
            case Bike_iConsole:
            case Bike_iConsole_2:
            case SpeedBike_iConsole_2:
            case Bike_DelighTech:
            case Bike_SmartTreadmill:
            case Bike_Simulator:
                sport = com.sweetzpot.tcxzpot.Sport.BIKING;
                break;
            case Laufband_SmartTreadmill:
            case Laufband_FitShow:
            case Laufband_eHealth:
            case Laufband_iConsole_2:
            case Laufband_FitnessDaten:
                sport = com.sweetzpot.tcxzpot.Sport.RUNNING;
                break;
        }

        // Finished laps collect here; interval_Track gathers the trackpoints of the lap in
        // progress.
        List<Lap> laps = new ArrayList<>();
        Track interval_Track = new Track();

        float event_MinutesFloat;
        float event_SecondsFloat;

        // record_Distance, record_ElapsedTime and record_ElapsedCalory are the baselines at the
        // end of the previous lap, while recordDistance is the current row's cumulative distance.
        int laptrigger = event_LapDistance;
        int record_Distance = 0; // distance at the end of the last lap
        LocalDateTime record_Timestamp = null; // start time of the current lap
        int recordDistance = 0;
        long record_Strokes = 0;
        float record_ElapsedTime = 0;
        int record_Calories = 0;
        int record_ElapsedCalory = 0;

        // The heart-rate sum, count and maximum and the speed maximum are kept per lap and reset
        // whenever a lap closes.
        int event_HeartrateAverageCount = 0;
        int record_Hrc = 0;
        int instant_HeartrateAverageSum = 0;
        int instant_HeartrateMax = 0;

        // lap_trigger is false until a lap's first row has been seen; while it is false, the row's
        // time is taken as the lap start. After the loop it tells whether rows are left over for a
        // closing lap.
        boolean lap_trigger = false;
        int event_MinutesInt = 0;
        int event_SecondsInt = 0;
        double instant_SpeedMax = 0;

        LocalDateTime recordTimestamp;

        Cursor cursorSportData = database_event.getAllDataForEvent_UID_SportData(event_UID);
        if (cursorSportData != null && cursorSportData.moveToFirst()) {
            do {
                RecordMesg record = new RecordMesg();
                try {
                    java.util.Date time = new java.util.Date();
                    time.setTime(cursorSportData.getLong(cursorSportData.getColumnIndex("sportdata_startdateutc")));
                    recordTimestamp = LocalDateTime.fromDateFields(time);
                    if (!lap_trigger) {
                        record_Timestamp = recordTimestamp;
                    }
                } catch (Exception e) {
                    MyLog.error(e.getMessage());
                    recordTimestamp = null;
                }

                // As in buildFitFile, recordDistance still holds the previous row's distance here,
                // so this fires on the row after a lap closed and moves the trigger one lap
                // distance on.
                if (recordDistance == laptrigger) {
                    laptrigger = laptrigger + event_LapDistance;
                }

                recordDistance = cursorSportData.getInt(cursorSportData.getColumnIndex("sportdata_distance_in_meter"));
                event_MinutesInt = cursorSportData.getInt(cursorSportData.getColumnIndex("sportdata_timeminute"));
                event_SecondsInt = cursorSportData.getInt(cursorSportData.getColumnIndex("sportdata_timesecond"));

                record_Strokes = cursorSportData.getInt(cursorSportData.getColumnIndex("sportdata_strokes"));
                long record_Kmh = cursorSportData.getInt(cursorSportData.getColumnIndex("sportdata_speed"));
                // Keeps the largest stored speed value of the current lap; it becomes the lap's
                // maximum speed.
                if (record_Kmh > instant_SpeedMax) {
                    instant_SpeedMax = record_Kmh;
                }
                long record_Spm = cursorSportData.getInt(cursorSportData.getColumnIndex("sportdata_spm"));
                long record_Rpm = cursorSportData.getInt(cursorSportData.getColumnIndex("sportdata_rpm"));

                record_Calories = cursorSportData.getInt(cursorSportData.getColumnIndex("sportdata_calory"));

                int record_Watt = cursorSportData.getInt(cursorSportData.getColumnIndex("sportdata_watt"));

                record_Hrc = cursorSportData.getInt(cursorSportData.getColumnIndex("sportdata_hrc"));

                if (record_Hrc > instant_HeartrateMax) {
                    instant_HeartrateMax = record_Hrc;
                }
                instant_HeartrateAverageSum += record_Hrc;
                event_HeartrateAverageCount++;

                TCXExtension extension;
                final String speedString;
                // Rowers get no Speed element and send strokes per minute as cadence. Other
                // trainers get speed in m/s with one decimal, formatted with Locale.US so the
                // separator is a point: a stored 254 gives 7.1.
                if ((hometrainer == HomeTrainerTyp.RowingMachine_eHealth) || (hometrainer == HomeTrainerTyp.RowingMachine_FitnessDaten)) {
                    speedString = "";
                    record_Rpm = record_Spm;
                } else {
                    speedString = "<Speed>" + String.format(Locale.US, "%.1f", record_Kmh / 10f / 3.6f) + "</Speed>\n";
                }
                final short finalWatt = (short) record_Watt;
                final String finalspeedString = speedString;
                // The extension writes a TPX block with an optional Speed element and a Watts
                // element. The values are copied into final locals because the anonymous class can
                // only capture final or effectively final variables.
                extension = new TCXExtension() {
                    @Override
                    public void serialize(Serializer serializer) {
                        StringBuilder sb = new StringBuilder();
                        sb.append("<TPX>").append("\n");
                        if (!finalspeedString.equals("")) {
                            sb.append(finalspeedString);
                        }
                        sb.append("<Watts>").append(finalWatt).append("</Watts>").append("\n");
                        sb.append("</TPX>");
                        serializer.print(sb.toString());
                    }
                };

                // If reading the row time failed, recordTimestamp is null and toDate throws here.
                java.util.Date tp = recordTimestamp.toDate();
                TCXDate trackpointTime = new TCXDate(tp);
                Double trackpointdDistance = (double) recordDistance;
                int heartrate = cursorSportData.getInt(cursorSportData.getColumnIndex("sportdata_hrc"));
                HeartRate trackpointHeartrate = new HeartRate(heartrate);
                int cadence = (int) record_Rpm;
                Cadence trackpointcadence = new Cadence(cadence);
                // The trackpoint carries the row's cumulative distance in meters, heart rate and
                // cadence, plus the TPX extension; the remaining slots are left null.
                Trackpoint trackpoint = new Trackpoint(trackpointTime, null, null, trackpointdDistance, trackpointHeartrate, trackpointcadence, null, extension);

                interval_Track.add(trackpoint);

                // Set after the first trackpoint, so the following rows of the same lap no longer
                // move the lap start time.
                lap_trigger = true;

                if (recordDistance >= laptrigger) {
                    Lap new_Lap;
                    // The lap's time is its share of the workout clock: closing at 4:10 after a
                    // lap that ended at 2:00 gives 130 s.
                    float lap_ElapsedTimeInt = event_MinutesInt * 60 + event_SecondsInt;
                    int intervalDistance = recordDistance - record_Distance;
                    float intervalTime = lap_ElapsedTimeInt - record_ElapsedTime;
                    int intervalCalory = record_Calories - record_ElapsedCalory;

                    List<Track> tracks = new ArrayList<>();
                    tracks.add(interval_Track);

                    // The average is the lap sum over the row count, so 1400 over 10 rows gives
                    // 140. The count is at least 1 here because this row has just been counted.
                    int heartrateAverage = Math.round(instant_HeartrateAverageSum / event_HeartrateAverageCount);

                    java.util.Date intervalStart = record_Timestamp.toDate();
                    TCXDate tcxDateIntervalStart = new TCXDate(intervalStart);
                    Double maximumSpeedMeterPerSeconds = instant_SpeedMax;
                    HeartRate averageIntervalHeartrate = new HeartRate(heartrateAverage);
                    HeartRate maximumIntervalHeartrate = new HeartRate(instant_HeartrateMax);
                    Intensity intensity = Intensity.ACTIVE;
                    TriggerMethod triggerMethodDistance = TriggerMethod.DISTANCE;
                    TCXExtension[] extensionsInterval = new TCXExtension[0];

                    // The lap gets its start time, duration, distance, maximum speed, calories,
                    // average and maximum heart rate, ACTIVE intensity and a DISTANCE trigger,
                    // with its single track.
                    new_Lap = new Lap(tcxDateIntervalStart, intervalTime, intervalDistance
                            , maximumSpeedMeterPerSeconds
                            , intervalCalory
                            , averageIntervalHeartrate, maximumIntervalHeartrate
                            , intensity, null, triggerMethodDistance
                            , tracks, null, extensionsInterval);

                    laps.add(new_Lap);

                    // A fresh Track starts the next lap. The maxima, sums and baselines are reset,
                    // and laptrigger is set to this row's distance so the next pass moves it on by
                    // one lap distance.
                    interval_Track = new Track();

                    instant_SpeedMax = 0;

                    lap_trigger = false;

                    laptrigger = recordDistance;
                    record_Distance = recordDistance;
                    record_ElapsedTime = lap_ElapsedTimeInt;
                    event_HeartrateAverageCount = 0;
                    instant_HeartrateMax = 0;
                    instant_HeartrateAverageSum = 0;
                    record_ElapsedCalory = record_Calories;
                }

            } while (cursorSportData.moveToNext());
        }
        if (cursorSportData != null) {
            cursorSportData.close();
        }
        database_event.closeDatabase();

        // closing lap with the remaining trackpoints
        if (lap_trigger) {
            Lap new_Lap;
            event_MinutesFloat = event_MinutesInt * 60;
            event_SecondsFloat = event_SecondsInt;
            record_ElapsedTime = event_MinutesFloat + event_SecondsFloat;

            // Subtracting the baselines turns the cumulative distance and calories into the
            // closing lap's own amounts.
            recordDistance -= record_Distance;
            record_Calories -= record_ElapsedCalory;

            List<Track> tracks = new ArrayList<>();
            tracks.add(interval_Track);

            // Same averaging as for a full lap, over the rows of the closing lap only.
            int heartrateAverage = Math.round(instant_HeartrateAverageSum / event_HeartrateAverageCount);

            java.util.Date intervalStart = record_Timestamp.toDate();
            TCXDate tcxDateIntervalStart = new TCXDate(intervalStart);
            Double maximumSpeedMeterPerSeconds = instant_SpeedMax;
            HeartRate averageIntervalHeartrate = new HeartRate(heartrateAverage);
            HeartRate maximumIntervalHeartrate = new HeartRate(instant_HeartrateMax);
            Intensity intensity = Intensity.ACTIVE;
            TriggerMethod triggerMethodDistance = TriggerMethod.MANUAL;
            TCXExtension[] extensionsInterval = new TCXExtension[0];

            new_Lap = new Lap(tcxDateIntervalStart, record_ElapsedTime, recordDistance
                    , maximumSpeedMeterPerSeconds
                    , record_Calories
                    , averageIntervalHeartrate, maximumIntervalHeartrate
                    , intensity, null, triggerMethodDistance
                    , tracks, null, extensionsInterval);
            laps.add(new_Lap);
        }

        // The document is written to path(context) plus tcxFilename. An IOException while saving
        // is printed, and the name is still returned.
        try {
            String path = path(context);

            File tcxfile = new File(path, tcxFilename);

            FileSerializer fileSerializer = new FileSerializer(tcxfile);
            // One activity holding all laps. The ID is built from the start's day, month, year,
            // hour, minute and second, with the month lowered by one because Joda months run 1 to
            // 12. The author block gives the app name, version 0.0, language en and a fixed part
            // number.
            TrainingCenterDatabaseBuilder.trainingCenterDatabase().withActivities(
                    Activities.activities(ActivityBuilder.activity(sport).withID(TCXDate.tcxDate(event_StartDateTime.getDayOfMonth(), event_StartDateTime.getMonthOfYear() - 1, event_StartDateTime.getYear(), event_StartDateTime.getHourOfDay(), event_StartDateTime.getMinuteOfHour(), event_StartDateTime.getSecondOfMinute()))
                            .withLaps(laps))
            )
                    .withAuthor(ApplicationBuilder.application(context.getString(R.string.app_name))
                                    .withBuild(
                                            BuildBuilder.aBuild().withVersion(
                                                    VersionBuilder.
                                                            version().major(0).minor(0)))
                                    .withLanguageID("en")
                                    .withPartNumber("123-45678-90")
                    )
                    .build().serialize(fileSerializer);

            // save writes what serialize produced into the file; serialize alone does not write
            // the file.
            fileSerializer.save();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return tcxFilename;
    }

    /**
     * Joins the external storage root and the export_dir preference, default /MyHomeFIT, by plain
     * string concatenation, so a stored value needs its leading slash. With a root of
     * /storage/emulated/0 the default gives /storage/emulated/0/MyHomeFIT. Every builder writes
     * into this directory and returns only the name inside it.
     */
    public static String path(Context context) {
        String exportDirKey = "export_dir";
        final SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);

        String exportDirDefaultValue = "/MyHomeFIT";
        String exportDir = settings.getString(exportDirKey, exportDirDefaultValue);
        File externalStorage = Environment.getExternalStorageDirectory();
        return externalStorage.getAbsolutePath() + exportDir;
    }

    /**
     * Only MEDIA_MOUNTED passes. A read-only mount or any other state throws
     * StorageNotMountedException, which every builder passes on to its caller.
     */
    private static void checkExternalStorage() throws StorageNotMountedException {
        boolean mExternalStorageWriteable = false;
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            // We can read and write the media
            mExternalStorageWriteable = true;
        }

        if (!mExternalStorageWriteable) {
            throw new StorageNotMountedException();
        }
    }

    /**
     * mkdirs also creates missing parent directories. A failure is only logged; the builder
     * carries on, and the later file open is where writing then fails.
     */
    private static void createDirIfNotExists(Context context) {
        File fitFolder = new File(path(context));
        if (!fitFolder.exists()) {
            if (!fitFolder.mkdirs()) {
                Log.e("MyHomeFIT :: ", "Problem creating app folder");
            }
        }
    }
}
