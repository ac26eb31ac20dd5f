/*
 * Holds one mutable, serializable snapshot of a workout: raw counters as received (the original_
 * fields), running totals derived from them, live readings such as speed, watt and heart rate, a
 * map position, program state and a JSON side store in extData. The long constructor seeds the
 * running totals from the raw counters. addSportData then sums another snapshot's totals into this
 * one, and copyTo writes this state into an existing instance and gives it its own SportTarget
 * copy. Time is split into minutes and seconds, and getAllTimeInSecond and setAllTimeInSecond
 * convert to and from a single count.
 */
package com.nordabex.myhomefit.Fields;

import com.nordabex.myhomefit.Utility.MyLog;

import java.io.Serializable;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Serializable, so every field type, including SportTarget and SportDataTyp, must itself be
 * serializable for an instance to be written out.
 */
public class SportData implements Serializable {
    private long systemTime;
    /**
     * The original_ values keep the counters as first passed in. The long constructor copies them
     * into timeMinute, timeSecond, distanceInMeter, calorie and strokes, and addSportData changes
     * only those copies, so the originals stay as the baseline.
     */
    private int original_timeMinute;
    private int original_timeSecond;
    private int original_distanceInMeter;
    private int original_calorie;
    private int original_strokes;
    /**
     * Elapsed time lives in two fields. Neither addSportData nor setTimeSecond keeps timeSecond
     * below 60, so read the total through getAllTimeInSecond.
     */
    private int timeMinute;
    private int timeSecond;
    private int warmUpTimeInSecond;
    private int coolDownTimInSecond;
    private int distanceInMeter;
    private int calorie;
    private int watt;
    private int hrc;
    private int strokes;
    private float speed;
    private float incline;
    private float level;
    private int rpm;
    private int spm;
    private int aktiv;
    private int programPos;
    private int countdown;
    private int safety;
    private int mapsTyp;
    private double lat;
    private double lng;
    private int ele;
    private long saveEventUID;
    private SportTarget sportTarget;
    private SportDataTyp sportDataTyp;
    private int hint;
    private int anzeigeProgramPos;
    private boolean extProgramStop;
    private int weiterStartCounter;
    private int error_aktiv;
    /**
     * A JSON object in string form, built up by addExtData. The no-arg constructor sets it to an
     * empty string and the long constructor leaves it null; addExtData handles both cases the same
     * way.
     */
    private String extData;
    private boolean FTMSinMPHModus;

    /**
     * Codes for the hint field, numbered 1 to 10. Both constructors leave hint at 0, which matches
     * none of them.
     */
    public static int HINT_STOP_FROM_DEVICE_PRESS_START_ON_DEVICE = 1;
    public static int HINT_PRESS_START_ON_DEVICE = 2;
    public static int HINT_PRESS_STOP_ON_DEVICE = 3;
    public static int HINT_PRESS_STOP = 4;
    public static int HINT_STOPPING = 5;
    public static int HINT_STARTING = 6;
    public static int HINT_WEITERSTART = 7;
    public static int HINT_START_ROWING = 8;
    public static int HINT_PRESS_START_FOR_ALL_DATA = 9;
    public static int HINT_PRESS_START_APP = 10;


    /**
     * Fields not assigned here, such as programPos, anzeigeProgramPos, weiterStartCounter and the
     * boolean flags, keep the Java defaults of 0 or false.
     */
    public SportData() {
        this.systemTime = 0;
        this.original_timeMinute = 0;
        this.original_timeSecond = 0;
        this.original_distanceInMeter = 0;
        this.original_calorie = 0;
        this.original_strokes = 0;
        this.timeMinute = 0;
        this.timeSecond = 0;
        this.warmUpTimeInSecond = 0;
        this.coolDownTimInSecond = 0;
        this.distanceInMeter = 0;
        this.calorie = 0;
        this.watt = 0;
        this.hrc = 0;
        this.strokes = 0;
        this.speed = 0.0f;
        this.incline = 0.0f;
        // level is the one reading that starts at 1.0 rather than 0.
        this.level = 1.0f;
        this.rpm = 0;
        this.spm = 0;
        this.aktiv = 0;
        this.safety = 0;
        this.countdown = 0;
        this.hint = 0;
        this.mapsTyp = 0;
        this.lat = 0;
        this.lng = 0;
        this.ele = 0;
        this.extData = "";
        this.sportDataTyp = SportDataTyp.Sport;
        this.sportTarget = null;
        this.saveEventUID = 0;
        this.error_aktiv = 0;
    }

    /**
     * Builds a sample from raw values, writing each original_ counter to its running-total twin as
     * well, so a fresh instance starts with both equal. warmUpTimeInSecond, coolDownTimInSecond,
     * hint, the position fields, programPos and saveEventUID keep Java defaults, and sportTarget
     * and extData stay null. A null sportDataTyp makes toString throw later.
     */
    public SportData(long systemTime, int original_timeMinute, int original_timeSecond, int original_distanceInMeter, int original_calorie, int watt, int hrc, int original_strokes, float speed, float incline, float level, int rpm, int spm, int aktiv,  SportDataTyp sportDataTyp, int safety, int countdown) {
        this.systemTime = systemTime;
        this.original_timeMinute = original_timeMinute;
        this.original_timeSecond = original_timeSecond;
        this.original_distanceInMeter = original_distanceInMeter;
        this.original_calorie = original_calorie;
        this.original_strokes = original_strokes;
        this.timeMinute = original_timeMinute;
        this.timeSecond = original_timeSecond;
        this.distanceInMeter = original_distanceInMeter;
        this.calorie = original_calorie;
        this.watt = watt;
        this.hrc = hrc;
        this.strokes = original_strokes;
        this.speed = speed;
        this.incline = incline;
        this.level = level;
        this.rpm = rpm;
        this.spm = spm;
        this.aktiv = aktiv;
        this.sportDataTyp = sportDataTyp;
        this.safety = safety;
        this.countdown = countdown;
    }

    /**
     * Adds another sample's running totals onto this one and leaves the original_ fields and the
     * live readings untouched. Minutes and seconds are summed separately without carry: 1 min 50 s
     * plus 0 min 20 s gives 1 min 70 s, which getAllTimeInSecond still reads as 130 s. Sums use
     * int arithmetic and wrap on overflow, and a null argument throws NullPointerException.
     */
    public void addSportData(SportData sportData) {
        this.timeMinute = this.timeMinute + sportData.getTimeMinute();
        this.timeSecond = this.timeSecond + sportData.getTimeSecond();
        this.distanceInMeter = this.distanceInMeter + sportData.getDistanceInMeter();
        this.calorie = this.calorie + sportData.getCalorie();
        this.strokes = this.strokes + sportData.getStrokes();
    }

    /**
     * Overwrites the given instance field by field through its setters. The SportTarget is
     * duplicated through its own copyTo, so the two samples do not share it. When this sample has
     * no target, the destination keeps whatever target it already had. extData and extProgramStop
     * are not transferred, so the destination keeps its own values.
     */
    public void copyTo(SportData sportData) {
        sportData.setSystemTime(this.systemTime);
        sportData.setOriginal_timeMinute(this.original_timeMinute);
        sportData.setOriginal_timeSecond(this.original_timeSecond);
        sportData.setOriginal_distanceInMeter(this.original_distanceInMeter);
        sportData.setOriginal_calorie(this.original_calorie);
        sportData.setOriginal_strokes(this.original_strokes);
        sportData.setTimeMinute(this.timeMinute);
        sportData.setTimeSecond(this.timeSecond);
        sportData.setWarmUpTimeInSecond(this.warmUpTimeInSecond);
        sportData.setCoolDownTimInSecond(this.coolDownTimInSecond);
        sportData.setDistanceInMeter(this.distanceInMeter);
        sportData.setCalorie(this.calorie);
        sportData.setWatt(this.watt);
        sportData.setHrc(this.hrc);
        sportData.setStrokes(this.strokes);
        sportData.setSpeed(this.speed);
        sportData.setIncline(this.incline);
        sportData.setLevel(this.level);
        sportData.setRpm(this.rpm);
        sportData.setSpm(this.spm);
        sportData.setAktiv(this.aktiv);
        sportData.setSportDataTyp(this.sportDataTyp);
        sportData.setSafety(this.safety);
        sportData.setCountdown(this.countdown);
        sportData.setHint(this.hint);
        sportData.setMapsTyp(this.mapsTyp);
        sportData.setLat(this.lat);
        sportData.setLng(this.lng);
        sportData.setEle(this.ele);
        sportData.setSaveEventUID(this.saveEventUID);
        sportData.setWeiterStartCounter(this.weiterStartCounter);
        sportData.setError_aktiv(this.error_aktiv);
        sportData.setProgramPos(this.programPos);
        sportData.setAnzeigeProgramPos(this.anzeigeProgramPos);
        if (this.sportTarget != null) {
            SportTarget newTarget = new SportTarget();
            this.sportTarget.copyTo(newTarget);
            sportData.setSportTarget(newTarget);
        }
        sportData.setFTMSinMPHModus(this.FTMSinMPHModus);
        }

    /**
     * Builds a one-line dump with abbreviated keys. Speed is formatted with Locale.US and two
     * decimals, so it prints with a dot whatever the device locale; for example, 7.5 becomes 7.50.
     * Lat, lng, ele, hint, mapsTyp, extData and sportTarget are not included.
     */
    @Override
    public String toString () {
        StringBuilder sportData = new StringBuilder();
        sportData.append("SportData{");
        sportData.append("sT=").append(String.valueOf(this.systemTime));
        sportData.append(", o_tM=").append(String.valueOf(this.original_timeMinute));
        sportData.append(", o_tS=").append(String.valueOf(this.original_timeSecond));
        sportData.append(", o_distanceIM=").append(String.valueOf(this.original_distanceInMeter));
        sportData.append(", o_cal=").append(String.valueOf(this.original_calorie));
        sportData.append(", o_str=").append(String.valueOf(this.original_strokes));
        sportData.append(", tM=").append(String.valueOf(this.timeMinute));
        sportData.append(", tS=").append(String.valueOf(this.timeSecond));
        sportData.append(", distanceIM=").append(String.valueOf(this.distanceInMeter));
        sportData.append(", cal=").append(String.valueOf(this.calorie));
        sportData.append(", str=").append(String.valueOf(this.strokes));
        sportData.append(", w=").append(String.valueOf(this.watt));
        sportData.append(", hrc=").append(String.valueOf(this.hrc));
        sportData.append(", speed=").append(String.format(Locale.US, "%.2f", this.speed));
        sportData.append(", inc=").append(String.valueOf(this.incline));
        sportData.append(", level=").append(String.valueOf(this.level));
        sportData.append(", rpm=").append(String.valueOf(this.rpm));
        sportData.append(", spm=").append(String.valueOf(this.spm));
        sportData.append(", aktiv=").append(String.valueOf(this.aktiv));
        sportData.append(", pPos=").append(String.valueOf(this.programPos));
        sportData.append(", safety=").append(String.valueOf(this.safety));
        sportData.append(", countdown=").append(String.valueOf(this.countdown));
        // sportDataTyp must be non-null here, or toString throws NullPointerException.
        sportData.append(", sTyp=").append(this.sportDataTyp.toString());
        sportData.append(", warmUpTIS=").append(String.valueOf(this.warmUpTimeInSecond));
        sportData.append(", coolDTIS=").append(String.valueOf(this.coolDownTimInSecond));
        sportData.append(", sEventUID=").append(String.valueOf(this.saveEventUID));
        sportData.append(", wSC=").append(String.valueOf(this.weiterStartCounter));
        sportData.append(", errorA=").append(String.valueOf(this.error_aktiv));
        sportData.append(", MPHModus=").append(String.valueOf(this.FTMSinMPHModus));
        sportData.append("}");
        return sportData.toString();
    }

    public long getSystemTime() {
        return systemTime;
    }

    public void setSystemTime(long systemTime) {
        this.systemTime = systemTime;
    }

    public int getOriginal_timeMinute() {
        return original_timeMinute;
    }

    public void setOriginal_timeMinute(int original_timeMinute) {
        this.original_timeMinute = original_timeMinute;
    }

    public int getOriginal_timeSecond() {
        return original_timeSecond;
    }

    public void setOriginal_timeSecond(int original_timeSecond) {
        this.original_timeSecond = original_timeSecond;
    }

    public int getOriginal_distanceInMeter() {
        return original_distanceInMeter;
    }

    public void setOriginal_distanceInMeter(int original_distanceInMeter) {
        this.original_distanceInMeter = original_distanceInMeter;
    }

    public int getOriginal_calorie() {
        return original_calorie;
    }

    public void setOriginal_calorie(int original_calorie) {
        this.original_calorie = original_calorie;
    }

    public int getOriginal_strokes() {
        return original_strokes;
    }

    public void setOriginal_strokes(int original_strokes) {
        this.original_strokes = original_strokes;
    }

    /**
     * Combines the split time into seconds: 2 min 75 s gives 2*60+75 = 195.
     */
    public int getAllTimeInSecond() {
        return this.timeMinute * 60 + this.timeSecond;
    }

    /**
     * Splits a total back into minutes and seconds and normalizes the seconds: 195 gives 3 min 15
     * s. For negative input, Java's division and remainder both round toward zero, so -75 gives -1
     * min and -15 s.
     */
    public void setAllTimeInSecond(int allTimeInSecond) {
        this.timeMinute = allTimeInSecond / 60;
        this.timeSecond = allTimeInSecond % 60;
    }

    public int getTimeMinute() {
        return timeMinute;
    }

    public void setTimeMinute(int timeMinute) {
        this.timeMinute = timeMinute;
    }

    public int getTimeSecond() {
        return timeSecond;
    }

    public void setTimeSecond(int timeSecond) {
        this.timeSecond = timeSecond;
    }

    public int getDistanceInMeter() {
        return distanceInMeter;
    }

    public void setDistanceInMeter(int distanceInMeter) {
        this.distanceInMeter = distanceInMeter;
    }

    public int getCalorie() {
        return calorie;
    }

    public void setCalorie(int calorie) {
        this.calorie = calorie;
    }

    public int getWatt() {
        return watt;
    }

    public void setWatt(int watt) {
        this.watt = watt;
    }

    public int getHrc() {
        return hrc;
    }

    public void setHrc(int hrc) {
        this.hrc = hrc;
    }

    public int getStrokes() {
        return strokes;
    }

    public void setStrokes(int strokes) {
        this.strokes = strokes;
    }

    public float getSpeed() {
        return speed;
    }

    public void setSpeed(float speed) {
        this.speed = speed;
    }

    public float getIncline() {
        return incline;
    }

    public void setIncline(float incline) {
        this.incline = incline;
    }

    public float getLevel() {
        return level;
    }

    public void setLevel(float level) {
        this.level = level;
    }

    public int getRpm() {
        return rpm;
    }

    public void setRpm(int rpm) {
        this.rpm = rpm;
    }

    public int getSpm() {
        return spm;
    }

    public void setSpm(int spm) {
        this.spm = spm;
    }

    public int getAktiv() {
        return aktiv;
    }

    public void setAktiv(int aktiv) {
        this.aktiv = aktiv;
    }

    public int getProgramPos() {
        return programPos;
    }

    public void setProgramPos(int programPos) {
        this.programPos = programPos;
    }

    public SportTarget getSportTarget() {
        return sportTarget;
    }

    public void setSportTarget(SportTarget sportTarget) {
        this.sportTarget = sportTarget;
    }

    public SportDataTyp getSportDataTyp() {
        return sportDataTyp;
    }

    /**
     * Each of these checks compares against a single phase, so a null sportDataTyp makes all four
     * return false.
     */
    public boolean isPause() {
        return sportDataTyp == SportDataTyp.Pause;
    }

    public boolean isSport() {
        return sportDataTyp == SportDataTyp.Sport;
    }

    public boolean isWarmUp() {
        return sportDataTyp == SportDataTyp.WarmUp;
    }

    public boolean isCoolDown() {
        return sportDataTyp == SportDataTyp.CoolDown;
    }

    public void setSportDataTyp(SportDataTyp sportDataTyp) {
        this.sportDataTyp = sportDataTyp;
    }

    public int getWarmUpTimeInSecond() {
        return warmUpTimeInSecond;
    }

    public void setWarmUpTimeInSecond(int warmUpTimeInSecond) {
        this.warmUpTimeInSecond = warmUpTimeInSecond;
    }

    public int getCoolDownTimInSecond() {
        return coolDownTimInSecond;
    }

    public void setCoolDownTimInSecond(int coolDownTimInSecond) {
        this.coolDownTimInSecond = coolDownTimInSecond;
    }

    public int getSafety() {
        return safety;
    }

    public void setSafety(int safety) {
        this.safety = safety;
    }

    public int getCountdown() {
        return countdown;
    }

    public void setCountdown(int countdown) {
        this.countdown = countdown;
    }

    public long getSaveEventUID() {
        return saveEventUID;
    }

    public void setSaveEventUID(long saveEventUID) {
        this.saveEventUID = saveEventUID;
    }

    public int getHint() {
        return hint;
    }

    public void setHint(int hint) {
        this.hint = hint;
    }

    public double getLat() {
        return lat;
    }

    public void setLat(double lat) {
        this.lat = lat;
    }

    public double getLng() {
        return lng;
    }

    public void setLng(double lng) {
        this.lng = lng;
    }

    public int getEle() {
        return ele;
    }

    public void setEle(int ele) {
        this.ele = ele;
    }

    public int getMapsTyp() {
        return mapsTyp;
    }

    public void setMapsTyp(int mapsTyp) {
        this.mapsTyp = mapsTyp;
    }

    public boolean isExtProgramStop() {
        return extProgramStop;
    }

    public void setExtProgramStop(boolean extProgramStop) {
        this.extProgramStop = extProgramStop;
    }

    public int getAnzeigeProgramPos() {
        return anzeigeProgramPos;
    }

    public void setAnzeigeProgramPos(int anzeigeProgramPos) {
        this.anzeigeProgramPos = anzeigeProgramPos;
    }

    public int getWeiterStartCounter() {
        return weiterStartCounter;
    }

    public void setWeiterStartCounter(int weiterStartCounter) {
        this.weiterStartCounter = weiterStartCounter;
    }

    public int getError_aktiv() {
        return error_aktiv;
    }

    public void setError_aktiv(int error_aktiv) {
        this.error_aktiv = error_aktiv;
    }

    public String getExtData() {
        return extData;
    }

    public void setExtData(String extData) {
        this.extData = extData;
    }

    /**
     * Parses the current extData, puts the key with an int value and writes the result back as a
     * string, overwriting any existing value for that key. If extData is not a valid JSON object,
     * the JSONException is logged and extData stays as it was.
     */
    public void addExtData(String key, int value) {
        try {
            // an empty or missing extData starts a new JSON object
            JSONObject json = (this.extData == null || this.extData.isEmpty()) ? new JSONObject() : new JSONObject(this.extData);
            json.put(key, value);
            this.extData = json.toString();
        } catch (JSONException e) {
            MyLog.error(e.getMessage());
        }
    }

    /**
     * Works the same way as the int version, but for a float value. A NaN or infinite value is
     * rejected with a JSONException, which is logged, and extData stays unchanged.
     */
    public void addExtData(String key, float value) {
        try {
            // an empty or missing extData starts a new JSON object
            JSONObject json = (this.extData == null || this.extData.isEmpty()) ? new JSONObject() : new JSONObject(this.extData);
            json.put(key, value);
            this.extData = json.toString();
        } catch (JSONException e) {
            MyLog.error(e.getMessage());
        }
    }

    /**
     * Only a flag carried along: copyTo copies it and toString prints it, but nothing in this
     * class converts units based on it.
     */
    public boolean isFTMSinMPHModus() {
        return FTMSinMPHModus;
    }

    public void setFTMSinMPHModus(boolean FTMSinMPHModus) {
        this.FTMSinMPHModus = FTMSinMPHModus;
    }

}
