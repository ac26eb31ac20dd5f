/*
 * Serializable holder for a DateTime, four int totals and a list of GeneratedEventWorkoutsData
 * records. The accessors store and return values unchanged and check nothing, and toString prints
 * every field, including each listed record.
 */
package com.nordabex.myhomefit.Fields;

import java.io.Serializable;
import java.util.ArrayList;

import org.joda.time.DateTime;

public class GeneratedEventData implements Serializable {
    private DateTime jahrmonat;
    private int anzahlPmonat;
    private int distancePmonat;
    private int caloryPmonat;
    private int timetoatalPmonat;
    /**
     * The setter keeps the caller's list and the getter returns that same instance, so edits
     * through either reference are seen by both. The field stays null until it is set.
     */
    private ArrayList<GeneratedEventWorkoutsData> workoutsData;

    @Override
    public String toString() {
        // A null DateTime or list prints as "null". A list that has been set prints through
        // ArrayList.toString, which calls each record's own toString.
        return "GeneratedEventData{" +
                "jahrmonat=" + jahrmonat +
                ", anzahlPmonat=" + anzahlPmonat +
                ", distancePmonat=" + distancePmonat +
                ", caloryPmonat=" + caloryPmonat +
                ", timetoatalPmonat=" + timetoatalPmonat +
                ", workoutsData=" + workoutsData +
                '}';
    }

    public DateTime getJahrmonat() {
        return jahrmonat;
    }

    public void setJahrmonat(DateTime jahrmonat) {
        this.jahrmonat = jahrmonat;
    }

    public int getAnzahlPmonat() {
        return anzahlPmonat;
    }

    public void setAnzahlPmonat(int anzahlPmonat) {
        this.anzahlPmonat = anzahlPmonat;
    }

    public int getDistancePmonat() {
        return distancePmonat;
    }

    public void setDistancePmonat(int distancePmonat) {
        this.distancePmonat = distancePmonat;
    }

    public int getCaloryPmonat() {
        return caloryPmonat;
    }

    public void setCaloryPmonat(int caloryPmonat) {
        this.caloryPmonat = caloryPmonat;
    }

    public int getTimetoatalPmonat() {
        return timetoatalPmonat;
    }

    public void setTimetoatalPmonat(int timetoatalPmonat) {
        this.timetoatalPmonat = timetoatalPmonat;
    }

    public ArrayList<GeneratedEventWorkoutsData> getWorkoutsData() {
        return workoutsData;
    }

    public void setWorkoutsData(ArrayList<GeneratedEventWorkoutsData> workoutsData) {
        this.workoutsData = workoutsData;
    }
}
