/*
 * Lists the kinds of sensor reading, each with a numeric id and a name string, and maps an id or a
 * name back to a constant. The ids are not contiguous (0, 1, 2, 5, 20, 30, 40), and both lookups
 * return UNKNOWN when nothing matches.
 */
package com.nordabex.myhomefit.Fields;

public enum SensorType {

    UNKNOWN(0,"UNKNOWN"),
    // ANT
    ANT_PLUS_RR_INTERVAL(            1,"ANT_PLUS_RR_INTERVAL"),
    //
    // BT 001 Moving Bandsensoren
    BT_RR_INTERVAL(                            2,"BT_RR_INTERVAL"),
    BATTERY (                           5,"BATTERY"),

    // BT 020 Temperatur
    BT_TEMP_ENVIRONMENT_WRIST_BODY   (20,"BT_TEMP_ENVIRONMENT_WRIST_BODY"),

    // BT 030 SpO2
    BT_BLOOD_OXYGEN_CL_837   (30,"BT_BLOOD_OXYGEN_CL_837"),

    // BT 040 ECG
    BT_ECG_POLAR              (40,"BT_ECG_POLAR");

    private final int mValue;
    private final String mName;

    SensorType(int value, String name) {
        this.mValue = value;
        this.mName = name;
    }

    public int id() {
        return mValue;
    }

    public String getName() {
        return mName;
    }

    @Override
    public String toString() {
        return "SensorType{" +
                "mValue=" + mValue +
                ", mName='" + mName + '\'' +
                '}';
    }

    /**
     * Scans values() in declaration order. For example, fromId(3) matches no constant and returns
     * UNKNOWN.
     */
    public static SensorType fromId(int id) {
        for (SensorType at : values()) {
            if (at.mValue == id) {
                return at;
            }
        }
        return UNKNOWN;
    }

    /**
     * Compares without regard to case, so "battery" gives BATTERY. A null name matches nothing and
     * gives UNKNOWN.
     */
    public static SensorType fromNameString(String name) {
        for (SensorType at : values()) {
            if (at.mName.equalsIgnoreCase(name)) {
                return at;
            }
        }
        return UNKNOWN;
    }
}
