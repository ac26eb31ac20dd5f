/*
 * Collects the result of analysing one session of a given SportDataTyp. It holds overall timing
 * and database position bounds, distance and ascent, min/avg/max statistics per measured value,
 * and totals for calories, strokes, hula time and hula count. Two lists hold the raw SportData
 * samples and the per-lap AnalyseLap summaries. The lists are created once in the constructor and
 * handed out directly, so callers fill them through the getters, while the scalar figures are set
 * one by one.
 */
package com.nordabex.myhomefit.Fields;

import java.util.ArrayList;

public class AnalyseSession {
    /**
     * Set by the constructor and changeable later through setAnalyseTyp; it is the only value the
     * constructor takes.
     */
    private SportDataTyp analyseTyp;
    private long dateTimeInMillis_Start;
    private long dateTimeInMillis_End;
    /**
     * Start and end positions in the database, where AnalyseLap holds positions in the sport data
     * instead.
     */
    private long posInDB_Start;
    private long posInDB_End;
    private int distanceInMeter;
    /**
     * Ascent is summed as whole metres.
     */
    private int totalAscendInMeter;

    private int minWatt;
    private int avgWatt;
    private int maxWatt;

    private int minRpm;
    private int avgRpm;
    private int maxRpm;

    private int minSpm;
    private int avgSpm;
    private int maxSpm;

    /**
     * Speed is again the only float triple.
     */
    private float minSpeed;
    private float avgSpeed;
    private float maxSpeed;

    private int minHeartrate;
    private int avgHeartrate;
    private int maxHeartrate;

    private int calorie;
    private int stroke;
    /**
     * Hula time and count are session totals with no per-lap counterpart in AnalyseLap.
     */
    private int hulaTime;
    private int hulaCount;

    /**
     * Final and never null: the reference cannot be replaced, only its contents changed.
     */
    private final ArrayList<SportData> sportData;
    private final ArrayList<AnalyseLap> lapData;


    /**
     * Creates both lists empty, so getSportData and getLapData return usable lists even before
     * anything is added.
     */
    public AnalyseSession(SportDataTyp analyseTyp) {
        this.analyseTyp = analyseTyp;
        sportData = new ArrayList<>();
        lapData = new ArrayList<>();
    }//End of Constructor

    @Override
    public String toString() {
        // Prints the lap list and the full sample list through their elements' toString, so the
        // text grows with the number of entries; a session with 1000 samples yields 1000 SportData
        // entries in one string.
        return "AnalyseSession{" +
                "analyseTyp=" + analyseTyp +
                ", dateTimeInMillis_Start=" + dateTimeInMillis_Start +
                ", dateTimeInMillis_End=" + dateTimeInMillis_End +
                ", posInDB_Start=" + posInDB_Start +
                ", posInDB_End=" + posInDB_End +
                ", distanceInMeter=" + distanceInMeter +
                ", totalAscendInMeter=" + totalAscendInMeter +
                ", minWatt=" + minWatt +
                ", avgWatt=" + avgWatt +
                ", maxWatt=" + maxWatt +
                ", minRpm=" + minRpm +
                ", avgRpm=" + avgRpm +
                ", maxRpm=" + maxRpm +
                ", minSpm=" + minSpm +
                ", avgSpm=" + avgSpm +
                ", maxSpm=" + maxSpm +
                ", minSpeed=" + minSpeed +
                ", avgSpeed=" + avgSpeed +
                ", maxSpeed=" + maxSpeed +
                ", minHeartrate=" + minHeartrate +
                ", avgHeartrate=" + avgHeartrate +
                ", maxHeartrate=" + maxHeartrate +
                ", calorie=" + calorie +
                ", stroke=" + stroke +
                ", hulaTime=" + hulaTime +
                ", hulaCount=" + hulaCount +
                ", lapData=" + lapData +
                ", sportData=" + sportData +
                '}';
    }

    public long getDateTimeInMillis_Start() {
        return dateTimeInMillis_Start;
    }

    public void setDateTimeInMillis_Start(long dateTimeInMillis_Start) {
        this.dateTimeInMillis_Start = dateTimeInMillis_Start;
    }

    public long getDateTimeInMillis_End() {
        return dateTimeInMillis_End;
    }

    public void setDateTimeInMillis_End(long dateTimeInMillis_End) {
        this.dateTimeInMillis_End = dateTimeInMillis_End;
    }

    public long getPosInDB_Start() {
        return posInDB_Start;
    }

    public void setPosInDB_Start(long posInDB_Start) {
        this.posInDB_Start = posInDB_Start;
    }

    public long getPosInDB_End() {
        return posInDB_End;
    }

    public void setPosInDB_End(long posInDB_End) {
        this.posInDB_End = posInDB_End;
    }

    /**
     * Returns the live list, not a copy; adding to it changes this session, and there is no setter
     * for the list.
     */
    public ArrayList<SportData> getSportData() {
        return sportData;
    }

    public SportDataTyp getAnalyseTyp() {
        return analyseTyp;
    }

    public void setAnalyseTyp(SportDataTyp analyseTyp) {
        this.analyseTyp = analyseTyp;
    }

    /**
     * The scalar accessors are plain field reads and writes with no check that min <= avg <= max.
     */
    public int getMinWatt() {
        return minWatt;
    }

    public void setMinWatt(int minWatt) {
        this.minWatt = minWatt;
    }

    public int getAvgWatt() {
        return avgWatt;
    }

    public void setAvgWatt(int avgWatt) {
        this.avgWatt = avgWatt;
    }

    public int getMinHeartrate() {
        return minHeartrate;
    }

    public int getMaxWatt() {
        return maxWatt;
    }

    public void setMaxWatt(int maxWatt) {
        this.maxWatt = maxWatt;
    }

    public void setMinHeartrate(int minHeartrate) {
        this.minHeartrate = minHeartrate;
    }

    public int getAvgHeartrate() {
        return avgHeartrate;
    }

    public void setAvgHeartrate(int avgHeartrate) {
        this.avgHeartrate = avgHeartrate;
    }

    public int getMaxHeartrate() {
        return maxHeartrate;
    }

    public void setMaxHeartrate(int maxHeartrate) {
        this.maxHeartrate = maxHeartrate;
    }

    public int getMinSpm() {
        return minSpm;
    }

    public void setMinSpm(int minSpm) {
        this.minSpm = minSpm;
    }

    public int getAvgSpm() {
        return avgSpm;
    }

    public void setAvgSpm(int avgSpm) {
        this.avgSpm = avgSpm;
    }

    public int getMaxSpm() {
        return maxSpm;
    }

    public void setMaxSpm(int maxSpm) {
        this.maxSpm = maxSpm;
    }

    public int getMinRpm() {
        return minRpm;
    }

    public void setMinRpm(int minRpm) {
        this.minRpm = minRpm;
    }

    public int getAvgRpm() {
        return avgRpm;
    }

    public void setAvgRpm(int avgRpm) {
        this.avgRpm = avgRpm;
    }

    public int getMaxRpm() {
        return maxRpm;
    }

    public void setMaxRpm(int maxRpm) {
        this.maxRpm = maxRpm;
    }

    public float getMinSpeed() {
        return minSpeed;
    }

    public void setMinSpeed(float minSpeed) {
        this.minSpeed = minSpeed;
    }

    public float getAvgSpeed() {
        return avgSpeed;
    }

    public void setAvgSpeed(float avgSpeed) {
        this.avgSpeed = avgSpeed;
    }

    public float getMaxSpeed() {
        return maxSpeed;
    }

    public void setMaxSpeed(float maxSpeed) {
        this.maxSpeed = maxSpeed;
    }

    public int getCalorie() {
        return calorie;
    }

    public void setCalorie(int calorie) {
        this.calorie = calorie;
    }

    public int getStroke() {
        return stroke;
    }

    public void setStroke(int stroke) {
        this.stroke = stroke;
    }

    /**
     * Like getSportData, returns the live lap list that callers append AnalyseLap entries to.
     */
    public ArrayList<AnalyseLap> getLapData() {
        return lapData;
    }

    public int getDistanceInMeter() {
        return distanceInMeter;
    }

    public void setDistanceInMeter(int distanceInMeter) {
        this.distanceInMeter = distanceInMeter;
    }

    public int getTotalAscendInMeter() {
        return totalAscendInMeter;
    }

    public void setTotalAscendInMeter(int totalAscendInMeter) {
        this.totalAscendInMeter = totalAscendInMeter;
    }

    /**
     * The hula accessors, like the rest, store and return the value unchanged.
     */
    public int getHulaTime() {
        return hulaTime;
    }

    public void setHulaTime(int hulaTime) {
        this.hulaTime = hulaTime;
    }

    public int getHulaCount() {
        return hulaCount;
    }

    public void setHulaCount(int hulaCount) {
        this.hulaCount = hulaCount;
    }
}//End of class AnalyseSession
