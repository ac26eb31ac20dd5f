/*
 * Loads one stored workout event and its recorded samples, splits the samples into warm-up,
 * cool-down, pause and sport blocks, and derives per-block and whole-workout statistics.
 * analyseWorkOut drives the whole pass: it copies the event row into fields, calls
 * generateAnalyseDataBlockList to cut the samples into blocks, then generateExtraDataBlock to fill
 * each block's averages and heart-rate range, and finally averages the sport blocks into the event
 * fields. The getters only return those fields, so before analyseWorkOut has run they hold Java
 * defaults.
 */
package com.nordabex.myhomefit.Analyse;

import android.content.Context;
import android.database.Cursor;

import com.nordabex.myhomefit.Database.Database_Event;
import com.nordabex.myhomefit.Fields.AnalyseDataBlock;
import com.nordabex.myhomefit.Fields.HomeTrainerTyp;
import com.nordabex.myhomefit.Fields.SportData;
import com.nordabex.myhomefit.Fields.SportDataTyp;
import com.nordabex.myhomefit.Fields.SportTargetMode;
import com.nordabex.myhomefit.Utility.MyLog;

import java.util.ArrayList;
import java.util.Date;
import java.util.TimeZone;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.LocalDateTime;
import org.joda.time.Seconds;

public class AnalyseSportData {

    private final Context context;
    /**
     * Built by analyseWorkOut; holds one entry per block, in the order the blocks were closed.
     */
    private ArrayList<AnalyseDataBlock> analyseDataBlockList;
    /**
     * Epoch milliseconds read from the event row; keeps its previous value when reading the column
     * throws.
     */
    private long eventStartDateAsLong;
    private long eventEndDateAsLong;
    private int event_timeDuration;
    private int event_elapsedTime;
    private HomeTrainerTyp event_Hometrainer_Typ;
    private SportTargetMode event_Mode;
    private int event_MaxLevel;
    private int event_MaxIncline;
    private int event_Stroke;
    private int event_DistanceInMeter;
    private int event_Hometrainer_Lap_Distance;
    private int event_hrcMessenStart;
    private int event_hrcMessenEnde;
    private int event_Calory;
    private int event_TargetHeartrate;
    private int event_TargetTime;
    private int event_TargetDistanceInMeter;
    /**
     * Minimum, maximum and the averages below are filled only from Sport blocks.
     */
    private int event_MinHeartrate;
    private int event_MaxHeartrate;
    private int event_AvgHeartrate;
    private int event_AvgWatt;

    private int event_AvgSpm;
    private int event_AvgRpm;
    private int event_AvgSpeed;

    private LocalDateTime event_startDateUTC;
    private LocalDateTime event_endDateUTC;
    private DateTime event_startDateWithTimeZone;
    private DateTime event_endDateWithTimeZone;


    public AnalyseSportData(final Context c) {
        this.context = c;
    }

    /**
     * Copies the event row, then builds blocks, then aggregates; returns false if the row is
     * missing or no block list exists. Elapsed time is whole seconds between the start and end
     * date, while event_TargetTime is the stored target minus warm-up and cool-down, e.g. 1800 -
     * 300 - 300 = 1200. The event cursor and database are closed before
     * generateAnalyseDataBlockList opens its own connection.
     */
    public boolean analyseWorkOut(long event_id) {
        Database_Event database_event = new Database_Event(context);


        Cursor cursor_event = database_event.getUIDData_Event(event_id);
        // An empty cursor means no event row for this id; cursor and database are closed before
        // returning false.
        if (!cursor_event.moveToFirst()) {
            MyLog.error("Leeres Event");
            cursor_event.close();
            database_event.closeDatabase();
            return false;
        }

        //Event Start als LocalDateTime UTC
        event_startDateUTC = LocalDateTime.now();
        // If the read throws, the now() value set just before stays, so the elapsed-time
        // calculation still has a date, and eventStartDateAsLong keeps its old value.
        try {
            Date date_event_start = new Date();
            date_event_start.setTime(cursor_event.getLong(cursor_event.getColumnIndex("event_startdateutc")));
            eventStartDateAsLong = date_event_start.getTime();
            event_startDateUTC = LocalDateTime.fromDateFields(date_event_start);
        } catch (Exception e) {
            MyLog.error(e.getMessage());
        }

        //Stop Datum
        event_endDateUTC = LocalDateTime.now();
        // Same fallback as the start date: now() stays if the read throws.
        try {
            Date date_event_end = new Date();
            date_event_end.setTime(cursor_event.getLong(cursor_event.getColumnIndex("event_enddateutc")));
            eventEndDateAsLong = date_event_end.getTime();
            event_endDateUTC = LocalDateTime.fromDateFields(date_event_end);
        } catch (Exception e) {
            MyLog.error(e.getMessage());
        }

        //Zeit des Events
        event_elapsedTime = Seconds.secondsBetween(event_startDateUTC, event_endDateUTC).getSeconds();

        //Reine Sport Zeit als Int
        event_timeDuration = cursor_event.getInt(cursor_event.getColumnIndex("event_duration"));

        //Ziel Zeit als Int
        event_TargetTime = cursor_event.getInt(cursor_event.getColumnIndex("event_target_time"));

        //Warmup zeit abziehen
        event_TargetTime -= cursor_event.getInt(cursor_event.getColumnIndex("event_target_warmup_time"));

        //Cooldown zeit abziehen
        event_TargetTime -= cursor_event.getInt(cursor_event.getColumnIndex("event_target_cooldown_time"));

        //SportTargetMode Speichern
        event_Mode = SportTargetMode.fromId(cursor_event.getInt(cursor_event.getColumnIndex("event_target_mode")));

        //Schlaege
        event_Stroke = cursor_event.getInt(cursor_event.getColumnIndex("event_strokes"));

        event_DistanceInMeter = cursor_event.getInt(cursor_event.getColumnIndex("event_distance_in_meter"));

        event_Calory = cursor_event.getInt(cursor_event.getColumnIndex("event_calory"));

        //Hometrainer Rundendistanz, Standard 1000
        event_Hometrainer_Lap_Distance = cursor_event.getInt(cursor_event.getColumnIndex("event_hometrainer_lap_distance"));
        if (event_Hometrainer_Lap_Distance == 0) {
            event_Hometrainer_Lap_Distance = 1000;
        }

        //Hometrainer Typ
        event_Hometrainer_Typ = HomeTrainerTyp.fromId(cursor_event.getInt(cursor_event.getColumnIndex("event_hometrainer_typ")));


        //Max Level
        event_MaxLevel = cursor_event.getInt(cursor_event.getColumnIndex("event_hometrainer_maxlevel"));

        //Max Inclination
        event_MaxIncline = cursor_event.getInt(cursor_event.getColumnIndex("event_hometrainer_maxincline"));

        //Ziel Distanz
        event_TargetDistanceInMeter = cursor_event.getInt(cursor_event.getColumnIndex("event_target_distance"));

        //hrc
        event_hrcMessenStart = cursor_event.getInt(cursor_event.getColumnIndex("event_hrc_start"));
        event_hrcMessenEnde = cursor_event.getInt(cursor_event.getColumnIndex("event_hrc_stop"));

        //Ziel Puls
        event_TargetHeartrate = cursor_event.getInt(cursor_event.getColumnIndex("event_target_hrc"));
        // All event column reads must happen before this close.
        cursor_event.close();
        database_event.closeDatabase();

        //Datum mit Time Zone
        event_startDateWithTimeZone = event_startDateUTC.toDateTime(DateTimeZone.forTimeZone(TimeZone.getDefault()));
        // Pairs each local date-time with the device's current default zone.
        event_endDateWithTimeZone = event_endDateUTC.toDateTime(DateTimeZone.forTimeZone(TimeZone.getDefault()));

        // Must run before generateExtraDataBlock, which reads this field.
        analyseDataBlockList = generateAnalyseDataBlockList(event_id);

        if (!generateExtraDataBlock()) {
            MyLog.error("Fehler beim gererieren des DatenBlocks");
            return false;
        }

        // 240 stands for no reading yet: only block minimums above 50 and below the current value
        // replace it, so a block whose minimum stayed 240 changes nothing, and with no Sport
        // blocks the event minimum stays 240.
        event_MinHeartrate = 240;
        int anlayseSportDurationinSeconds = 0;
        int anlayseSportDurationinStrokes = 0;
        int anlayseSportCount = 0;
        int anlaysezAvgWatt = 0;
        int anlaysezAvgRpm = 0;
        int anlaysezAvgSpeed = 0;
        int anlaysezAvgHeartrate = 0;
        // Only Sport blocks feed the event statistics; the other types fall through. Each block
        // gets the sample that opened it added, so get(0) and the last index exist; for a Sport
        // block the last entry is the sample that closed it, e.g. all-time seconds 100 and 400
        // give a duration of 300.
        for (AnalyseDataBlock analyseDataBlock : analyseDataBlockList) {
            SportData firstSportData = analyseDataBlock.getSportData().get(0);
            SportData lastSportData = analyseDataBlock.getSportData().get(analyseDataBlock.getSportData().size() - 1);
            int sportDuration = lastSportData.getAllTimeInSecond() - firstSportData.getAllTimeInSecond();
            int sportDurationInStrokes = lastSportData.getStrokes() - firstSportData.getStrokes();
            switch (analyseDataBlock.getAnalyseTyp()) {
                case Sport:
                    anlayseSportCount++;
                    anlaysezAvgWatt += analyseDataBlock.getAvgWatt();
                    if (analyseDataBlock.getMinHeartrate() > 50 && analyseDataBlock.getMinHeartrate() < event_MinHeartrate) {
                        event_MinHeartrate = analyseDataBlock.getMinHeartrate();
                    }
                    if (analyseDataBlock.getMaxHeartrate() > event_MaxHeartrate) {
                        event_MaxHeartrate = analyseDataBlock.getMaxHeartrate();
                    }
                    anlaysezAvgHeartrate += analyseDataBlock.getAvgHeartrate();
                    // Durations and strokes are summed over all Sport blocks, so the stroke rate
                    // below is total strokes over total sport seconds.
                    anlayseSportDurationinSeconds += sportDuration;
                    anlayseSportDurationinStrokes += sportDurationInStrokes;
                    anlaysezAvgRpm += analyseDataBlock.getAvgRpm();
                    anlaysezAvgSpeed += analyseDataBlock.getAvgSpeed();
                    break;

                case Pause:
                    break;
                case CoolDown:
                    break;
                case WarmUp:
                    break;
            }
        }

        //Mittelwert fuer Watt
        if (anlaysezAvgWatt > 0) {
            // Unweighted mean of the per-block averages, truncated by the int cast: Sport blocks
            // averaging 100 W and 151 W give 125 whatever their lengths. Block averages are never
            // negative, so a positive sum means at least one Sport block was counted and the
            // divisor is nonzero.
            event_AvgWatt = (int) ((float) anlaysezAvgWatt / anlayseSportCount);
        }

        //Mittelwert fuer RPM
        if (anlaysezAvgRpm > 0) {
            event_AvgRpm = (int) ((float) anlaysezAvgRpm / anlayseSportCount);
        }

        //Mittelwert fuer Speed
        if (anlaysezAvgSpeed > 0) {
            event_AvgSpeed = (int) ((float) anlaysezAvgSpeed / anlayseSportCount);
        }

        //Mittelwert fuer Puls
        if (anlaysezAvgHeartrate > 0) {
            event_AvgHeartrate = (int) ((float) anlaysezAvgHeartrate / anlayseSportCount);
        }

// Mittelwert Strokes

        if (anlayseSportDurationinStrokes > 0) {
            // Strokes per minute over sport time: 300 strokes in 600 seconds give 300 / 600 * 60 =
            // 30.
            event_AvgSpm = (int) ((((float) anlayseSportDurationinStrokes) / ((float) anlayseSportDurationinSeconds) * 60.0f));
        }
        return true;
    }


    /**
     * Fills each block's average watt, rpm, speed and heart rate and its heart-rate minimum and
     * maximum from its own samples; returns false only when no block list exists.
     */
    private boolean generateExtraDataBlock() {
        if (analyseDataBlockList == null) {
            MyLog.error("Leerer DatenBlock");
            return false;
        }
        int _avgWatt;
        int _avgHrc;
        int _maxHrc;
        int _minHrc;
        int _avgRpm;
        int _avgSpeed;
        for (AnalyseDataBlock analyseDataBlock : analyseDataBlockList) {
            ArrayList<SportData> sportDataArrayList = analyseDataBlock.getSportData();
            _avgWatt = 0;
            _avgHrc = 0;
            // Only readings above 50 may lower the minimum: readings 0, 45, 120, 98 give minimum
            // 98, maximum 120, and average 263 / 4 = 65 after truncation, because zeros still
            // count in the sum and the divisor; readings all at or under 50 leave 240.
            _minHrc = 240;
            _maxHrc = 0;
            _avgRpm = 0;
            _avgSpeed = 0;
            // A block with a null sample list keeps all averages at 0 and the minimum at 240.
            if (sportDataArrayList != null) {
                int sumWatt = 0;
                int sumHrc = 0;
                int sumRpm = 0;
                int sumSpeed = 0;
                for (SportData sportData : sportDataArrayList) {
                    if (sportData.getHrc() > 50 && sportData.getHrc() < _minHrc) {
                        _minHrc = sportData.getHrc();
                    }
                    if (sportData.getHrc() > _maxHrc) {
                        _maxHrc = sportData.getHrc();
                    }
                    sumHrc += sportData.getHrc();
                    sumWatt += sportData.getWatt();
                    sumRpm += sportData.getRpm();
                    sumSpeed += sportData.getSpeed();
                }
                //Mittelwert fuer Puls
                if (sumHrc > 0) {
                    // Divides by the full sample count; the sum > 0 guard leaves the average at 0
                    // when nothing was measured.
                    _avgHrc = (int) ((float) sumHrc / sportDataArrayList.size());
                }

                //Mittelwert fuer Watt
                if (sumWatt > 0) {
                    _avgWatt = (int) ((float) sumWatt / sportDataArrayList.size());
                }

                //Mittelwert Rpm
                if (sumRpm > 0) {
                    _avgRpm = (int) ((float) sumRpm / sportDataArrayList.size());
                }

                //Mittelwert fuer Speed
                if (sumSpeed > 0) {
                    _avgSpeed = (int) ((float) sumSpeed / sportDataArrayList.size());
                }
            }
            // Written back even for a null sample list, so every block gets all six values set.
            analyseDataBlock.setAvgWatt(_avgWatt);
            analyseDataBlock.setAvgRpm(_avgRpm);
            analyseDataBlock.setAvgSpeed(_avgSpeed);
            analyseDataBlock.setMinHeartrate(_minHrc);
            analyseDataBlock.setAvgHeartrate(_avgHrc);
            analyseDataBlock.setMaxHeartrate(_maxHrc);
        }
        return true;
    }

    /**
     * Cuts the event's samples, in stored order, into blocks using four independent trackers, one
     * per type. A tracker opens a block at the first flagged sample and adds each flagged sample.
     * At the first unflagged sample it records that sample's start time and index as the end, adds
     * it too and appends the block, so neighbouring blocks share their boundary sample. Example
     * with one flag per sample, W W S S P S: WarmUp 0..2, Sport 2..4, Pause 4..5, and the final S
     * opens nothing.
     */
    private ArrayList<AnalyseDataBlock> generateAnalyseDataBlockList(long event_id) {
        //Verbindung zur Datenbank
        Database_Event database_event = new Database_Event(context);

        ArrayList<AnalyseDataBlock> analyseDataBlocks = new ArrayList<AnalyseDataBlock>();

        //Lade Sport Arraylist
        ArrayList<SportData> sportDataArrayList = database_event.getAllSportDataForEvent_UID_SportData(event_id);
        // The samples are loaded in full before the walk, so the connection can close first.
        database_event.closeDatabase();

        AnalyseDataBlock analyseDataBlock_Sport = null;
        AnalyseDataBlock analyseDataBlock_Pause = null;
        AnalyseDataBlock analyseDataBlock_WarmUp = null;
        AnalyseDataBlock analyseDataBlock_CoolDown = null;
        boolean isBlockAnalyse_Pause = false;
        boolean isBlockAnalyse_Sport = false;
        boolean isBlockAnalyse_WarmUp = false;
        boolean isBlockAnalyse_CoolDown = false;
        // An empty sample list skips the loop and every closing check below, giving an empty
        // result.
        for (int actualPos = 0; actualPos < sportDataArrayList.size(); actualPos++) {
            SportData sportData = sportDataArrayList.get(actualPos);
            if (sportData.isWarmUp()) {
                if (!isBlockAnalyse_WarmUp) {
                    analyseDataBlock_WarmUp = new AnalyseDataBlock(SportDataTyp.WarmUp);
                    analyseDataBlock_WarmUp.setTimeInMillis_Start(sportData.getStartDateAsLong());
                    analyseDataBlock_WarmUp.setPosInDB_Start(actualPos);
                    isBlockAnalyse_WarmUp = true;
                }
                try {
                    analyseDataBlock_WarmUp.getSportData().add(sportData);
                } catch (Exception e) {
                    MyLog.error(e.getMessage());
                }
            } else {
                // The first sample without the flag ends the block and is also added as its last
                // entry.
                if (isBlockAnalyse_WarmUp) {
                    analyseDataBlock_WarmUp.setTimeInMillis_End(sportData.getStartDateAsLong());
                    analyseDataBlock_WarmUp.setPosInDB_End(actualPos);
                    try {
                        analyseDataBlock_WarmUp.getSportData().add(sportData);
                    } catch (Exception e) {
                        MyLog.error(e.getMessage());
                    }
                    isBlockAnalyse_WarmUp = false;
                    analyseDataBlocks.add(analyseDataBlock_WarmUp);
                }
            }

            if (sportData.isCoolDown()) {
                if (!isBlockAnalyse_CoolDown) {
                    analyseDataBlock_CoolDown = new AnalyseDataBlock(SportDataTyp.CoolDown);
                    analyseDataBlock_CoolDown.setTimeInMillis_Start(sportData.getStartDateAsLong());
                    analyseDataBlock_CoolDown.setPosInDB_Start(actualPos);
                    isBlockAnalyse_CoolDown = true;
                }
                try {
                    analyseDataBlock_CoolDown.getSportData().add(sportData);
                } catch (Exception e) {
                    MyLog.error(e.getMessage());
                }
            } else {
                // Same open/close pattern as warm-up; each type is tracked separately, so a sample
                // flagged for several types joins a block of each.
                if (isBlockAnalyse_CoolDown) {
                    analyseDataBlock_CoolDown.setTimeInMillis_End(sportData.getStartDateAsLong());
                    analyseDataBlock_CoolDown.setPosInDB_End(actualPos);
                    try {
                        analyseDataBlock_CoolDown.getSportData().add(sportData);
                    } catch (Exception e) {
                        MyLog.error(e.getMessage());
                    }
                    isBlockAnalyse_CoolDown = false;
                    analyseDataBlocks.add(analyseDataBlock_CoolDown);
                }
            }
            
            if (sportData.isPause()) {
                if (!isBlockAnalyse_Pause) {
                    analyseDataBlock_Pause = new AnalyseDataBlock(SportDataTyp.Pause);
                    analyseDataBlock_Pause.setTimeInMillis_Start(sportData.getStartDateAsLong());
                    analyseDataBlock_Pause.setPosInDB_Start(actualPos);
                    isBlockAnalyse_Pause = true;
                }
                try {
                    analyseDataBlock_Pause.getSportData().add(sportData);
                } catch (Exception e) {
                    MyLog.error(e.getMessage());
                }
            } else {
                if (isBlockAnalyse_Pause) {
                    analyseDataBlock_Pause.setTimeInMillis_End(sportData.getStartDateAsLong());
                    analyseDataBlock_Pause.setPosInDB_End(actualPos);
                    try {
                        analyseDataBlock_Pause.getSportData().add(sportData);
                    } catch (Exception e) {
                        MyLog.error(e.getMessage());
                    }
                    isBlockAnalyse_Pause = false;
                    analyseDataBlocks.add(analyseDataBlock_Pause);
                }
            }

            // Unlike the other types, the last index never extends a Sport block: it takes the
            // else branch, which closes an open Sport block with the last sample as its end, while
            // a Sport flag on the last sample alone opens no block.
            if (sportData.isSport() && actualPos < sportDataArrayList.size() - 1) {
                if (!isBlockAnalyse_Sport) {
                    analyseDataBlock_Sport = new AnalyseDataBlock(SportDataTyp.Sport);
                    analyseDataBlock_Sport.setTimeInMillis_Start(sportData.getStartDateAsLong());
                    analyseDataBlock_Sport.setPosInDB_Start(actualPos);
                    isBlockAnalyse_Sport = true;
                }

                try {
                    analyseDataBlock_Sport.getSportData().add(sportData);
                } catch (Exception e) {
                    MyLog.error(e.getMessage());
                }
            } else {
                if (isBlockAnalyse_Sport) {
                    analyseDataBlock_Sport.setTimeInMillis_End(sportData.getStartDateAsLong());
                    analyseDataBlock_Sport.setPosInDB_End(actualPos);
                    try {
                        analyseDataBlock_Sport.getSportData().add(sportData);
                    } catch (Exception e) {
                        MyLog.error(e.getMessage());
                    }
                    isBlockAnalyse_Sport = false;
                    analyseDataBlocks.add(analyseDataBlock_Sport);
                }
            }

        }

        //Schliesse offene Bloecke
        if (isBlockAnalyse_Pause) {
            // Blocks still open after the walk end at the last sample, whose start time and index
            // become the end; that sample was already added inside the loop.
            analyseDataBlock_Pause.setTimeInMillis_End(sportDataArrayList.get(sportDataArrayList.size() - 1).getStartDateAsLong());
            analyseDataBlock_Pause.setPosInDB_End(sportDataArrayList.size() - 1);
            analyseDataBlocks.add(analyseDataBlock_Pause);
        }

        //Schliesse offene Bloecke
        if (isBlockAnalyse_WarmUp) {
            analyseDataBlock_WarmUp.setTimeInMillis_End(sportDataArrayList.get(sportDataArrayList.size() - 1).getStartDateAsLong());
            analyseDataBlock_WarmUp.setPosInDB_End(sportDataArrayList.size() - 1);
            analyseDataBlocks.add(analyseDataBlock_WarmUp);
        }

        //Schliesse offene Bloecke
        if (isBlockAnalyse_CoolDown) {
            analyseDataBlock_CoolDown.setTimeInMillis_End(sportDataArrayList.get(sportDataArrayList.size() - 1).getStartDateAsLong());
            analyseDataBlock_CoolDown.setPosInDB_End(sportDataArrayList.size() - 1);
            analyseDataBlocks.add(analyseDataBlock_CoolDown);
        }

        //Schliesse offene Bloecke
        if (isBlockAnalyse_Sport) {
            analyseDataBlock_Sport.setTimeInMillis_End(sportDataArrayList.get(sportDataArrayList.size() - 1).getStartDateAsLong());
            analyseDataBlock_Sport.setPosInDB_End(sportDataArrayList.size() - 1);
            analyseDataBlocks.add(analyseDataBlock_Sport);
        }

        return analyseDataBlocks;
    }

    /**
     * Null until analyseWorkOut has built the blocks.
     */
    public ArrayList<AnalyseDataBlock> getAnalyseDataBlockList() {
        return analyseDataBlockList;
    }

    public long getEventStartDateAsLong() {
        return eventStartDateAsLong;
    }

    public long getEventEndDateAsLong() {
        return eventEndDateAsLong;
    }

    public LocalDateTime getEvent_startDateUTC() {
        return event_startDateUTC;
    }

    public LocalDateTime getEvent_endDateUTC() {
        return event_endDateUTC;
    }

    public int getEvent_elapsedTime() {
        return event_elapsedTime;
    }

    public int getEvent_timeDuration() {
        return event_timeDuration;
    }

    public int getEvent_TargetTime() {
        return event_TargetTime;
    }

    public SportTargetMode getEvent_Mode() {
        return event_Mode;
    }

    public int getEvent_Stroke() {
        return event_Stroke;
    }

    public int getEvent_DistanceInMeter() {
        return event_DistanceInMeter;
    }

    public int getEvent_Calory() {
        return event_Calory;
    }

    public HomeTrainerTyp getEvent_Hometrainer_Typ() {
        return event_Hometrainer_Typ;
    }

    public int getEvent_MaxLevel() {
        return event_MaxLevel;
    }

    public int getEvent_MaxIncline() {
        return event_MaxIncline;
    }

    public int getEvent_TargetDistanceInMeter() {
        return event_TargetDistanceInMeter;
    }

    public int getEvent_TargetHeartrate() {
        return event_TargetHeartrate;
    }

    public int getEvent_AvgWatt() {
        return event_AvgWatt;
    }

    public int getEvent_MinHeartrate() {
        return event_MinHeartrate;
    }

    public int getEvent_AvgHeartrate() {
        return event_AvgHeartrate;
    }

    public int getEvent_MaxHeartrate() {
        return event_MaxHeartrate;
    }

    public DateTime getEvent_startDateWithTimeZone() {
        return event_startDateWithTimeZone;
    }

    public DateTime getEvent_endDateWithTimeZone() {
        return event_endDateWithTimeZone;
    }

    public int getEvent_AvgSpm() {
        return event_AvgSpm;
    }

    public int getEvent_AvgRpm() {
        return event_AvgRpm;
    }

    public int getEvent_Hometrainer_Lap_Distance() {
        return event_Hometrainer_Lap_Distance;
    }

    public int getEvent_hrcMessenStart() {
        return event_hrcMessenStart;
    }

    public int getEvent_hrcMessenEnde() {
        return event_hrcMessenEnde;
    }

    /**
     * Heart-rate drop between the start and end measurement, clamped at 0: 150 and 110 give 40,
     * while 100 and 120 give 0.
     */
    public int getEvent_hrcMessenReduktion() {
        int _r = event_hrcMessenStart - event_hrcMessenEnde;
        if (_r < 0) {
            return 0;
        } else {
            return _r;
        }
    }

    public int getEvent_AvgSpeed() {
        return event_AvgSpeed;
    }
}
