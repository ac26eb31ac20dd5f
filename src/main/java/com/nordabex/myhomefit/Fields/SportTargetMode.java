/*
 * Target modes keyed by fixed integer ids 0 to 14, so a mode can be stored as a number. fromId
 * scans all values linearly and returns Target_Manuell for any id outside that range.
 */
package com.nordabex.myhomefit.Fields;

public enum SportTargetMode {
    Target_Manuell(0),
    Target_Time(1),
    Target_Distance(2),
    Target_Heartrate(3),
    Target_Calories(4),
    Target_Watt(5),
    Target_Stroke(6),
    Target_RPM(7),
    Target_SPM(8),
    Target_Speed(9),
    Target_Maps(10),
    Target_Ziel(11),
    Target_Ext(12),
    Target_FTP(13),
    Target_Broadcast(14);

    private int mValue;

    SportTargetMode(int value) {
        mValue = value;
    }

    public int id() {
        return mValue;
    }

    public static SportTargetMode fromId(int id) {
        for (SportTargetMode mode : values()) {
            if (mode.mValue == id) return mode;
        }
        return Target_Manuell;
    }

}
