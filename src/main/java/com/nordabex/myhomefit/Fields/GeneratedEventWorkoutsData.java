/*
 * Serializable record of thirteen int measurements plus one DateTime, each with a plain getter and
 * setter, and a toString that lists them all in declaration order. Nothing here derives or
 * cross-checks values, so a caller may store an avg above its max or a negative reading and it is
 * kept as given.
 */
package com.nordabex.myhomefit.Fields;

import java.io.Serializable;

import org.joda.time.DateTime;

public class GeneratedEventWorkoutsData implements Serializable {
    /**
     * Every int field starts at 0, so a record whose setter was never called reads the same as one
     * that holds a measured zero.
     */
    private int sportdata_distance_in_meter_max;
    private int sportdata_calory_max;
    private int sportdata_timetoatal_max;
    /**
     * Speed, watt, rpm, spm and hrc each come as a max/avg pair, while distance, calory and
     * timetoatal have only a max.
     */
    private int sportdata_speed_max;
    private int sportdata_speed_avg;
    private int sportdata_watt_max;
    private int sportdata_watt_avg;
    private int sportdata_rpm_max;
    private int sportdata_rpm_avg;
    private int sportdata_spm_max;
    private int sportdata_spm_avg;
    private int sportdata_hrc_max;
    private int sportdata_hrc_avg;
    /**
     * Null until setSportdata_datum is called, and toString then prints "null" for it.
     */
    private DateTime sportdata_datum;

    @Override
    public String toString() {
        // Concatenates all fourteen fields in declaration order. The leading label is a fixed
        // literal, so it does not follow a rename of the class.
        return "GerneratedEventWorkoutsData{" +
                "sportdata_distance_in_meter_max=" + sportdata_distance_in_meter_max +
                ", sportdata_calory_max=" + sportdata_calory_max +
                ", sportdata_timetoatal_max=" + sportdata_timetoatal_max +
                ", sportdata_speed_max=" + sportdata_speed_max +
                ", sportdata_speed_avg=" + sportdata_speed_avg +
                ", sportdata_watt_max=" + sportdata_watt_max +
                ", sportdata_watt_avg=" + sportdata_watt_avg +
                ", sportdata_rpm_max=" + sportdata_rpm_max +
                ", sportdata_rpm_avg=" + sportdata_rpm_avg +
                ", sportdata_spm_max=" + sportdata_spm_max +
                ", sportdata_spm_avg=" + sportdata_spm_avg +
                ", sportdata_hrc_max=" + sportdata_hrc_max +
                ", sportdata_hrc_avg=" + sportdata_hrc_avg +
                ", sportdata_datum=" + sportdata_datum +
                '}';
    }

    /**
     * Getters return the stored int directly and setters overwrite it, with no conversion,
     * rounding or clamping.
     */
    public int getSportdata_distance_in_meter_max() { return sportdata_distance_in_meter_max; }

    public void setSportdata_distance_in_meter_max(int sportdata_distance_in_meter_max) {
        this.sportdata_distance_in_meter_max = sportdata_distance_in_meter_max;
    }

    public int getSportdata_calory_max() {
        return sportdata_calory_max;
    }

    public void setSportdata_calory_max(int sportdata_calory_max) {
        this.sportdata_calory_max = sportdata_calory_max;
    }

    public int getSportdata_timetoatal_max() {
        return sportdata_timetoatal_max;
    }

    public void setSportdata_timetoatal_max(int sportdata_timetoatal_max) {
        this.sportdata_timetoatal_max = sportdata_timetoatal_max;
    }

    public int getSportdata_speed_max() {
        return sportdata_speed_max;
    }

    /**
     * The max and avg setters are independent, so setting one never updates the other.
     */
    public void setSportdata_speed_max(int sportdata_speed_max) {
        this.sportdata_speed_max = sportdata_speed_max;
    }

    public int getSportdata_speed_avg() {
        return sportdata_speed_avg;
    }

    public void setSportdata_speed_avg(int sportdata_speed_avg) {
        this.sportdata_speed_avg = sportdata_speed_avg;
    }

    public int getSportdata_watt_max() {
        return sportdata_watt_max;
    }

    public void setSportdata_watt_max(int sportdata_watt_max) {
        this.sportdata_watt_max = sportdata_watt_max;
    }

    public int getSportdata_watt_avg() {
        return sportdata_watt_avg;
    }

    public void setSportdata_watt_avg(int sportdata_watt_avg) {
        this.sportdata_watt_avg = sportdata_watt_avg;
    }

    public int getSportdata_rpm_max() {
        return sportdata_rpm_max;
    }

    public void setSportdata_rpm_max(int sportdata_rpm_max) {
        this.sportdata_rpm_max = sportdata_rpm_max;
    }

    public int getSportdata_rpm_avg() {
        return sportdata_rpm_avg;
    }

    public void setSportdata_rpm_avg(int sportdata_rpm_avg) {
        this.sportdata_rpm_avg = sportdata_rpm_avg;
    }

    public int getSportdata_spm_max() {
        return sportdata_spm_max;
    }

    public void setSportdata_spm_max(int sportdata_spm_max) {
        this.sportdata_spm_max = sportdata_spm_max;
    }

    public int getSportdata_spm_avg() {
        return sportdata_spm_avg;
    }

    public void setSportdata_spm_avg(int sportdata_spm_avg) {
        this.sportdata_spm_avg = sportdata_spm_avg;
    }

    public int getSportdata_hrc_max() {
        return sportdata_hrc_max;
    }

    public void setSportdata_hrc_max(int sportdata_hrc_max) {
        this.sportdata_hrc_max = sportdata_hrc_max;
    }

    public int getSportdata_hrc_avg() {
        return sportdata_hrc_avg;
    }

    public void setSportdata_hrc_avg(int sportdata_hrc_avg) {
        this.sportdata_hrc_avg = sportdata_hrc_avg;
    }

    public DateTime getSportdata_datum() {
        return sportdata_datum;
    }

    /**
     * Stores the DateTime reference as given, and null is accepted.
     */
    public void setSportdata_datum(DateTime sportdata_datum) {
        this.sportdata_datum = sportdata_datum;
    }
}
