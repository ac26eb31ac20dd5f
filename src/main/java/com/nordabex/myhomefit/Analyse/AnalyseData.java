/*
 * Holds the outcome of one workout analysis so that screens can read it after the work is done.
 * Almost every value sits in a public field that other code writes directly, and a matching getter
 * hands the same value or reference back, so nothing is copied or checked on the way out. Totals
 * and min/avg/max figures come in two sets, a plain one and a "WithoutWC" one, each with boolean
 * flags beside it. Only a few getters compute something: the heart-rate reduction and note come
 * from the start and end readings, and the elevation totals are rounded from floats.
 */
package com.nordabex.myhomefit.Analyse;

import com.nordabex.myhomefit.Activity.Event.EventItem;
import com.nordabex.myhomefit.Fields.AnalyseSession;
import com.nordabex.myhomefit.Fields.DisEle;
import com.nordabex.myhomefit.Fields.Hometrainer;
import com.nordabex.myhomefit.Fields.Program;
import com.nordabex.myhomefit.Fields.ProgramTyp;
import com.nordabex.myhomefit.Fields.SportData;
import com.nordabex.myhomefit.Fields.SportTargetMode;
import com.nordabex.myhomefit.Utility.MyLog;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;

import org.joda.time.DateTime;

/**
 * Ergebnis der Auswertung wird in dieser Klasse gespeichert
 */
public class AnalyseData {

    /**
     * No initializer, so this stays null until the analysis assigns it. getAnalyseDataBlockList
     * returns this very list, so a caller that changes the list changes this object as well.
     */
    public ArrayList<AnalyseSession> activity_Sessions;
    public ArrayList<SportData> activity_SportDatas;
    /**
     * getEvent_UID returns this field; AnalyseViewModel publishes its own copy of the UID
     * separately, taken from the argument of its update call rather than from here.
     */
    public long event_UID;
    public long event_StartDateInMillis;
    public long event_EndDateInMillis;
    public int event_elapsedTime;
    public int event_timeDuration;
    public int event_TargetTime;
    public SportTargetMode event_Mode;
    public int event_Stroke;
    public String event_Notice;
    public int event_Feel;
    public int event_Rpe;
    public int event_DistanceInMeter;
    public int event_TotalAscendInMeter;
    public int event_Calory;
    public Hometrainer event_hometrainer;
    public int event_Hometrainer_Lap_Distance;
    /**
     * Joda DateTime values that carry a time zone, kept beside the plain millisecond fields above;
     * nothing here keeps the two forms in step, so both must be set.
     */
    public DateTime event_startDateWithTimeZone;
    public DateTime event_endDateWithTimeZone;

    public int event_TargetDistanceInMeter;
    public int event_TargetHeartrate;
    public int event_MinWatt;
    public int event_AvgWatt;
    public int event_MaxWatt;
    public int event_MinHeartrate;
    public int event_AvgHeartrate;
    public int event_MaxHeartrate;

    public int event_AvgRpm;
    public int event_MinRpm;
    public int event_MaxRpm;
    public int event_AvgSpm;
    public int event_MinSpm;
    public int event_MaxSpm;

    /**
     * Like the other lists without an initializer, this and analyseDisEles are null until set, and
     * their getters then return null too.
     */
    public ArrayList<LatLng> analyseLatLngs;
    public long event_Maps_ID;
    public String event_Maps_Name;
    public String event_Maps_Notice;
    public int event_Maps_StartDistance;
    public int event_Maps_StopDistance;

    public int event_hrcMessenStart;
    public int event_hrcMessenEnde;

    public float event_AvgSpeed;
    public float event_MinSpeed;
    public float event_MaxSpeed;

    public int event_MaxHulaTime;
    public int event_MaxHulaCount;

    public ArrayList<DisEle> analyseDisEles;
    public int analyseMinEles;
    public int analyseMaxEles;
    public float analyseTotalAscentEles;
    public float analyseTotalDescentEles;

    /**
     * AnalyseViewModel copies this flag into its workoutWithoutWC LiveData when an analysis
     * finishes, so it sets the first state of that toggle.
     */
    public boolean event_WithoutWC;
    public int event_DistanceInMeterWithoutWC;
    public int event_elapsedTimeWithoutWC;
    public int event_StrokeWithoutWC;
    /**
     * Each boolean in this block goes with the event_*WithoutWC values next to it; the getters
     * return the numbers whatever the flag says, so callers have to check the flag themselves.
     */
    public boolean StrokeWithoutWC;
    public boolean StepsWithoutWC;
    public int event_AvgStepsWithoutWC;
    public int event_AvgStrokeWithoutWC;
    public int event_MinSpmWithoutWC;
    public int event_AvgSpmWithoutWC;
    public int event_MaxSpmWithoutWC;
    public boolean SpmWithoutWC;
    public int event_MinHeartrateWithoutWC;
    public int event_AvgHeartrateWithoutWC;
    public int event_MaxHeartrateWithoutWC;
    public boolean HrcWithoutWC;
    public float event_AvgSpeedWithoutWC;
    public float event_MinSpeedWithoutWC;
    public float event_MaxSpeedWithoutWC;
    public boolean SpeedWithoutWC;
    public int event_MinWattWithoutWC;
    public int event_AvgWattWithoutWC;
    public int event_MaxWattWithoutWC;
    public boolean WattWithoutWC;
    public int event_MinRpmWithoutWC;
    public int event_AvgRpmWithoutWC;
    public int event_MaxRpmWithoutWC;
    public boolean RpmWithoutWC;
    public int event_CaloryWithoutWC;
    public boolean CaloryWithoutWC;
    public int event_TotalAscendInMeterWithoutWC;
    /**
     * The plain flags in this group are among the few fields with setters; every other value is
     * filled by assigning the public field directly.
     */
    public boolean Stroke;
    public boolean Calory;
    public boolean Watt;
    public boolean Rpm;
    public boolean Speed;
    public boolean Spm;
    public boolean Steps;
    public boolean Hrc;
    public int event_AvgSteps;
    public int event_AvgStroke;

    public String event_Program_Name;
    public ProgramTyp event_Program_Typ;
    public boolean workoutWithoutWC;
    public long sportData_startTimeStamp;
    public long sportData_endTimeStamp;
    /**
     * Starts as an empty list rather than null, so code can add to it without a check; it has no
     * getter and is reached through the public field.
     */
    public ArrayList<EventItem> eventItemArrayList = new ArrayList<>();
    public boolean includeWarmUpCoolDownInSport;
    // Erstellt Listen für alle benötigten Daten
    public ArrayList<String> list_sportData_time = new ArrayList<>();

    /**
     * Each chart dataset is created empty with the object, so these getters do not return null
     * unless someone assigns null to the public field.
     */
    public LineData lineData_sportData_level = new LineData();
    public LineData lineData_sportData_incline = new LineData();
    public LineData lineData_sportData_speed = new LineData();
    public LineData lineData_sportData_spm = new LineData();
    public LineData lineData_sportData_rpm = new LineData();
    public LineData lineData_sportData_hrc = new LineData();
    public LineData lineData_sportData_watt = new LineData();

    /**
     * The FTP results mix types: event_ftp_program_tss is an int with a setter, while the computed
     * np, if and tss values are doubles with getters only.
     */
    public int event_user_ftp;
    public Program event_ftp_program;
    public String event_Program_Notice;
    public int event_ftp_program_tss;
    public double event_ftp_np;
    public double event_ftp_if;
    public double event_ftp_tss;
    public int event_ftp_test_analyse_user_ftp;
    public int event_ftp_test_endtime;
    public int event_ftp_test_starttime;
    public double event_ftp_test_np;
    public double event_ftp_test_if;

    /**
     * These sensor flags go with the lineData_sensor_* datasets below; they have no setters and
     * are assigned directly.
     */
    public boolean sensor_rr_interval;
    public boolean sensor_ecg;
    public boolean sensor_temp;
    public boolean sensor_blood_oxygen;
    public boolean sensor_battery;

    /**
     * This getter sits above the field it returns. Field initializers run when the object is
     * built, before any method can be called, so the order in the source does not matter.
     */
    public LineData getLineData_sensor_rr_interval() {
        return lineData_sensor_rr_interval;
    }

    public LineData getLineData_sensor_ecg_preview() {
        return lineData_sensor_ecg_preview;
    }

    public LineData getLineData_sensor_ecg() {
        return lineData_sensor_ecg;
    }

    public LineData getLineData_sensor_temp_environment_wrist_body() {
        return lineData_sensor_temp_environment_wrist_body;
    }

    public LineData getLineData_sensor_blood_oxygen() {
        return lineData_sensor_blood_oxygen;
    }

    public LineData lineData_sensor_rr_interval = new LineData();
    public LineData lineData_sensor_ecg_preview = new LineData();
    public LineData lineData_sensor_ecg = new LineData();
    public LineData lineData_sensor_temp_environment_wrist_body = new LineData();
    public LineData lineData_sensor_blood_oxygen = new LineData();

    public ArrayList<Entry> getEntries_sensor_rr_interval() {
        return entries_sensor_rr_interval;
    }

    public ArrayList<Entry> getEntries_sensor_ecg_preview() {
        return entries_sensor_ecg_preview;
    }

    public int getCount_sensor_ecg_preview() {
        return count_sensor_ecg_preview;
    }

    public ArrayList<Entry> getEntries_sensor_ecg() {
        return entries_sensor_ecg;
    }

    public int getCount_sensor_ecg() {
        return count_sensor_ecg;
    }

    /**
     * Unlike the LineData fields, the entry lists start null, and the matching counters start at
     * 0. Callers of getEntries_sensor_* must allow for null until the lists are filled.
     */
    public ArrayList<Entry> entries_sensor_rr_interval = null;
    public ArrayList<Entry> entries_sensor_ecg_preview = null;
    public int count_sensor_ecg_preview = 0;
    public ArrayList<Entry> entries_sensor_ecg = null;
    public int count_sensor_ecg = 0;

    public LineData getLineData_sensor_battery() {
        return lineData_sensor_battery;
    }

    public LineData lineData_sensor_battery = new LineData();

    public ArrayList<AnalyseSession> getAnalyseDataBlockList() {
        return activity_Sessions;
    }

    public long getEvent_StartDateInMillis() {
        return event_StartDateInMillis;
    }

    public long getEvent_EndDateInMillis() {
        return event_EndDateInMillis;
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

    public String getEvent_Notice() {
        return event_Notice;
    }

    public int getEvent_Feel() {
        return event_Feel;
    }

    public int getEvent_Rpe() {
        return event_Rpe;
    }

    public int getEvent_DistanceInMeter() {
        return event_DistanceInMeter;
    }

    public int getEvent_Calory() {
        return event_Calory;
    }

    public Hometrainer getEvent_hometrainer() {
        return event_hometrainer;
    }

    public int getEvent_TargetDistanceInMeter() {
        return event_TargetDistanceInMeter;
    }

    public int getEvent_TargetHeartrate() {
        return event_TargetHeartrate;
    }

    public int getEvent_MinWatt() {
        return event_MinWatt;
    }

    public int getEvent_AvgWatt() {
        return event_AvgWatt;
    }

    public int getEvent_MaxWatt() {
        return event_MaxWatt;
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

    public int getEvent_AvgRpm() {
        return event_AvgRpm;
    }

    public int getEvent_MinRpm() {
        return event_MinRpm;
    }

    public int getEvent_MaxRpm() {
        return event_MaxRpm;
    }

    public int getEvent_AvgSpm() {
        return event_AvgSpm;
    }

    public int getEvent_MinSpm() {
        return event_MinSpm;
    }

    public int getEvent_MaxSpm() {
        return event_MaxSpm;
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
     * Start minus end, clamped at zero. Start 120 and end 95 give 25. Start 100 and end 110 would
     * give -10, which becomes 0, so the result is never negative.
     */
    public int getEvent_hrcMessenReduktion() {
        int red = event_hrcMessenStart - event_hrcMessenEnde;
        if (red < 0)
            red = 0;
        return red;
    }

    /**
     * Works out 6 minus ten times the relative drop. Start 150 and end 120 give 6 - (30 × 10 /
     * 150) = 6 - 2 = 4.0. A larger drop lowers the note: start 150 and end 90 give 2.0.
     */
    public float getEvent_hrcMessenFitnessNote() {
        float note = 0;
        try {
            // Because all operands are float, a start of 0 would yield NaN or infinity rather than
            // an exception, so that case is skipped and the note stays 0. Unlike
            // getEvent_hrcMessenReduktion, the result is not clamped. An end above the start
            // pushes it over 6: start 100 and end 110 give 7.0.
            if (event_hrcMessenStart != 0)
                note = 6 - (((float) event_hrcMessenStart - (float) event_hrcMessenEnde) * (float) 10 / (float) event_hrcMessenStart);
        } catch (Exception e) {
            // Only the message is logged, and the method goes on to return note with whatever
            // value it held, which is 0 unless the assignment finished.
            MyLog.error(e.getMessage());
        }
        return note;
    }

    public float getEvent_AvgSpeed() {
        return event_AvgSpeed;
    }

    public float getEvent_MinSpeed() {
        return event_MinSpeed;
    }

    public float getEvent_MaxSpeed() {
        return event_MaxSpeed;
    }

    public int getEvent_MaxHulaTime() {
        return event_MaxHulaTime;
    }

    public int getEvent_MaxHulaCount() {
        return event_MaxHulaCount;
    }

    public boolean isEvent_WithoutWC() {
        return event_WithoutWC;
    }

    public int getEvent_DistanceInMeterWithoutWC() {
        return event_DistanceInMeterWithoutWC;
    }

    public int getEvent_elapsedTimeWithoutWC() {
        return event_elapsedTimeWithoutWC;
    }

    public int getEvent_StrokeWithoutWC() {
        return event_StrokeWithoutWC;
    }

    public boolean isStrokeWithoutWC() {
        return StrokeWithoutWC;
    }

    public boolean isStepsWithoutWC() {
        return StepsWithoutWC;
    }

    public int getEvent_AvgStepsWithoutWC() {
        return event_AvgStepsWithoutWC;
    }

    public int getEvent_AvgStrokeWithoutWC() {
        return event_AvgStrokeWithoutWC;
    }

    public int getEvent_MinSpmWithoutWC() {
        return event_MinSpmWithoutWC;
    }

    public int getEvent_AvgSpmWithoutWC() {
        return event_AvgSpmWithoutWC;
    }

    public int getEvent_MaxSpmWithoutWC() {
        return event_MaxSpmWithoutWC;
    }

    public boolean isSpmWithoutWC() {
        return SpmWithoutWC;
    }

    public int getEvent_MinHeartrateWithoutWC() {
        return event_MinHeartrateWithoutWC;
    }

    public int getEvent_AvgHeartrateWithoutWC() {
        return event_AvgHeartrateWithoutWC;
    }

    public int getEvent_MaxHeartrateWithoutWC() {
        return event_MaxHeartrateWithoutWC;
    }

    public boolean isHrcWithoutWC() {
        return HrcWithoutWC;
    }

    public float getEvent_AvgSpeedWithoutWC() {
        return event_AvgSpeedWithoutWC;
    }

    public float getEvent_MinSpeedWithoutWC() {
        return event_MinSpeedWithoutWC;
    }

    public float getEvent_MaxSpeedWithoutWC() {
        return event_MaxSpeedWithoutWC;
    }

    public boolean isSpeedWithoutWC() {
        return SpeedWithoutWC;
    }

    public int getEvent_MinWattWithoutWC() {
        return event_MinWattWithoutWC;
    }

    public int getEvent_AvgWattWithoutWC() {
        return event_AvgWattWithoutWC;
    }

    public int getEvent_MaxWattWithoutWC() {
        return event_MaxWattWithoutWC;
    }

    public boolean isWattWithoutWC() {
        return WattWithoutWC;
    }

    public int getEvent_MinRpmWithoutWC() {
        return event_MinRpmWithoutWC;
    }

    public int getEvent_AvgRpmWithoutWC() {
        return event_AvgRpmWithoutWC;
    }

    public int getEvent_MaxRpmWithoutWC() {
        return event_MaxRpmWithoutWC;
    }

    public boolean isRpmWithoutWC() {
        return RpmWithoutWC;
    }

    public int getEvent_CaloryWithoutWC() {
        return event_CaloryWithoutWC;
    }

    public boolean isCaloryWithoutWC() {
        return CaloryWithoutWC;
    }

    public ArrayList<LatLng> getAnalyseLatLngs() {
        return analyseLatLngs;
    }

    public long getEvent_Maps_ID() {
        return event_Maps_ID;
    }

    public String getEvent_Maps_Name() {
        return event_Maps_Name;
    }

    public String getEvent_Maps_Notice() {
        return event_Maps_Notice;
    }

    public int getEvent_Maps_StartDistance() {
        return event_Maps_StartDistance;
    }

    public int getEvent_Maps_StopDistance() {
        return event_Maps_StopDistance;
    }

    public ArrayList<DisEle> getAnalyseDisEles() {
        return analyseDisEles;
    }

    public int getAnalyseMinEles() {
        return analyseMinEles;
    }

    public int getAnalyseMaxEles() {
        return analyseMaxEles;
    }

    /**
     * The stored total may be signed, so Math.abs drops the sign before Math.round rounds to the
     * nearest int. -12.6 and 12.6 both give 13, and 12.4 gives 12.
     */
    public int getAnalyseTotalAscentEles() {
        return Math.round(Math.abs(analyseTotalAscentEles));
    }

    /**
     * Same rounding as the ascent getter: a stored -37.5 becomes 37.5 and then 38, because
     * Math.round rounds halves up.
     */
    public int getAnalyseTotalDescentEles() {
        return Math.round(Math.abs(analyseTotalDescentEles));
    }

    /**
     * The pre-computed int ascent of the event, separate from the float elevation totals above; no
     * code here checks that the two agree.
     */
    public int getEvent_TotalAscendInMeter() {
        return event_TotalAscendInMeter;
    }

    public int getEvent_TotalAscendInMeterWithoutWC() {
        return event_TotalAscendInMeterWithoutWC;
    }

    public boolean isStroke() {
        return Stroke;
    }

    public void setStroke(boolean stroke) {
        Stroke = stroke;
    }

    public boolean isCalory() {
        return Calory;
    }

    public void setCalory(boolean calory) {
        Calory = calory;
    }

    public boolean isWatt() {
        return Watt;
    }

    public void setWatt(boolean watt) {
        Watt = watt;
    }

    public boolean isRpm() {
        return Rpm;
    }

    public void setRpm(boolean rpm) {
        Rpm = rpm;
    }

    public boolean isSpeed() {
        return Speed;
    }

    public void setSpeed(boolean speed) {
        Speed = speed;
    }

    public boolean isSpm() {
        return Spm;
    }

    public void setSpm(boolean spm) {
        Spm = spm;
    }

    public boolean isSteps() {
        return Steps;
    }

    public void setSteps(boolean steps) {
        Steps = steps;
    }

    public boolean isHrc() {
        return Hrc;
    }

    public void setHrc(boolean hrc) {
        Hrc = hrc;
    }

    /**
     * The averages for steps and stroke have setters as well as getters, unlike the other
     * averages, which are only assigned through their public fields.
     */
    public int getEvent_AvgSteps() {
        return event_AvgSteps;
    }

    public void setEvent_AvgSteps(int event_AvgSteps) {
        this.event_AvgSteps = event_AvgSteps;
    }

    public int getEvent_AvgStroke() {
        return event_AvgStroke;
    }

    public void setEvent_AvgStroke(int event_AvgStroke) {
        this.event_AvgStroke = event_AvgStroke;
    }

    public long getEvent_UID() {
        return event_UID;
    }

    public String getEvent_Program_Name() {
        return event_Program_Name;
    }

    public ProgramTyp getEvent_Program_Typ() {
        return event_Program_Typ;
    }

    /**
     * Plain long timestamps set by the analysis; nothing here relates them to
     * event_StartDateInMillis or event_EndDateInMillis.
     */
    public long getSportData_startTimeStamp() {
        return sportData_startTimeStamp;
    }

    public long getSportData_endTimeStamp() {
        return sportData_endTimeStamp;
    }

    /**
     * Each sportData getter returns the LineData instance itself, so any dataset a chart adds to
     * it stays on this object.
     */
    public LineData getLineData_sportData_level() {
        return lineData_sportData_level;
    }

    public LineData getLineData_sportData_incline() {
        return lineData_sportData_incline;
    }

    public LineData getLineData_sportData_speed() {
        return lineData_sportData_speed;
    }

    public LineData getLineData_sportData_spm() {
        return lineData_sportData_spm;
    }

    public LineData getLineData_sportData_rpm() {
        return lineData_sportData_rpm;
    }

    public LineData getLineData_sportData_hrc() {
        return lineData_sportData_hrc;
    }

    public LineData getLineData_sportData_watt() {
        return lineData_sportData_watt;
    }

    public int getEvent_user_ftp() {
        return event_user_ftp;
    }

    public Program getEvent_ftp_program() {
        return event_ftp_program;
    }

    public String getEvent_Program_Notice() {
        return event_Program_Notice;
    }

    public int getEvent_ftp_program_tss() {
        return event_ftp_program_tss;
    }

    public void setEvent_ftp_program_tss(int event_ftp_program_tss) {
        this.event_ftp_program_tss = event_ftp_program_tss;
    }

    public double getEvent_ftp_np() {
        return event_ftp_np;
    }

    public double getEvent_ftp_if() {
        return event_ftp_if;
    }

    public double getEvent_ftp_tss() {
        return event_ftp_tss;
    }

    public int getEvent_ftp_test_analyse_user_ftp() {
        return event_ftp_test_analyse_user_ftp;
    }

    public void setEvent_ftp_test_analyse_user_ftp(int event_ftp_test_analyse_user_ftp) {
        this.event_ftp_test_analyse_user_ftp = event_ftp_test_analyse_user_ftp;
    }

    public int getEvent_ftp_test_starttime() {
        return event_ftp_test_starttime;
    }

    public int getEvent_ftp_test_endtime() {
        return event_ftp_test_endtime;
    }

    public double getEvent_ftp_test_np() {
        return event_ftp_test_np;
    }

    public double getEvent_ftp_test_if() {
        return event_ftp_test_if;
    }

    /**
     * These sensor getters report only whether the flag is set; the data to draw comes from the
     * lineData_sensor_* and entries_sensor_* getters.
     */
    public boolean isSensor_rr_interval() {
        return sensor_rr_interval;
    }

    public boolean isSensor_ecg() {
        return sensor_ecg;
    }

    public boolean isSensor_temp() {
        return sensor_temp;
    }

    public boolean isSensor_blood_oxygen() {
        return sensor_blood_oxygen;
    }

    public boolean isSensor_battery() {
        return sensor_battery;
    }
}
