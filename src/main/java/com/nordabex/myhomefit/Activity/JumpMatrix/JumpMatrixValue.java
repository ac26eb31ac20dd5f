/*
 * One device reading for the jump matrix: a level, an RPM and a watt value, plus a countValues
 * number fixed at construction. Level, RPM and watt can be changed afterwards through setters. The
 * activity plots such readings as RPM-to-watt points when their RPM exceeds MIN_RPM.
 */
package com.nordabex.myhomefit.Activity.JumpMatrix;

import java.io.Serializable;

public class JumpMatrixValue implements Serializable {
    /**
     * * Klasse für die Daten aus der Jump Matrix
     */
    private float level;
    private int rpm, watt;
    /**
     * Final and exposed only through its getter, unlike the three mutable measurement fields.
     */
    private final int countValues;

    /**
     * Arguments are ordered count, level, RPM, watt, so the level comes before the two integer
     * readings.
     */
    public JumpMatrixValue(int countValues, float level, int rpm, int watt) {
        this.level = level;
        this.rpm = rpm;
        this.watt = watt;
        this.countValues = countValues; // Merker, um in der Danach die Anzahl der Werte zu Tracken
    }

    public int getCountValues() {
        return countValues;
    }

    @Override
    public String toString() {
        return "JumpMatrixValue{" +
                "level=" + level +
                ", rpm=" + rpm +
                ", watt=" + watt +
                ", countValues=" + countValues +
                '}';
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

    public int getWatt() {
        return watt;
    }

    public void setWatt(int watt) {
        this.watt = watt;
    }
}
