/*
 * Holds one block of sport data chosen for analysis, together with the figures derived for it:
 * average power, minimum, average and maximum heart rate, average cadence and speed, start and end
 * time in milliseconds, the start and end positions in the database, and the analysis type. No
 * value is computed here; each setter stores what it is given, and the number fields stay 0 until
 * set.
 */
package com.nordabex.myhomefit.Fields;

import java.util.ArrayList;

public class AnalyseDataBlock {
    /**
     * Created empty in the constructor, so getSportData is non-null unless setSportData is given
     * null.
     */
    private ArrayList<SportData> sportData;
    private int avgWatt;
    private int minHeartrate;
    private int avgHeartrate;
    private int maxHeartrate;
    private int avgRpm;
    private int avgSpeed;
    private long timeInMillis_Start;
    private long timeInMillis_End;
    /**
     * The database start and end positions bound the rows the block covers.
     */
    private long posInDB_Start;
    private long posInDB_End;
    private SportDataTyp analyseTyp;

    /**
     * Only the type is set here; every other figure keeps its default 0.
     */
    public AnalyseDataBlock( SportDataTyp analyseTyp) {
        this.analyseTyp = analyseTyp;
        sportData = new ArrayList<>();
    }

    public long getTimeInMillis_Start() {
        return timeInMillis_Start;
    }

    public void setTimeInMillis_Start(long timeInMillis_Start) {
        this.timeInMillis_Start = timeInMillis_Start;
    }

    public long getTimeInMillis_End() {
        return timeInMillis_End;
    }

    public void setTimeInMillis_End(long timeInMillis_End) {
        this.timeInMillis_End = timeInMillis_End;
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
     * Returns the live list, so entries added by a caller change this block.
     */
    public ArrayList<SportData> getSportData() {
        return sportData;
    }

    /**
     * Keeps the given list itself, so later changes by the caller show up here.
     */
    public void setSportData(ArrayList<SportData> sportData) {
        this.sportData = sportData;
    }

    public SportDataTyp getAnalyseTyp() {
        return analyseTyp;
    }

    public void setAnalyseTyp(SportDataTyp analyseTyp) {
        this.analyseTyp = analyseTyp;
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

    public int getAvgRpm() {
        return avgRpm;
    }

    public void setAvgRpm(int avgRpm) {
        this.avgRpm = avgRpm;
    }

    public int getAvgSpeed() {
        return avgSpeed;
    }

    public void setAvgSpeed(int avgSpeed) {
        this.avgSpeed = avgSpeed;
    }
}
