/*
 * Lists the values that a field can show. Each entry has a name returned by toString, a numeric id
 * used in fragment arguments, and a string resource for its label. fromId maps an id back to its
 * entry by linear search and falls back to UNDEFINIERT when the id is unknown. Ids 0 to 28 cover
 * workout measurements and clock or empty fields, and the BROADCAST_ entries use ids from 100
 * upward.
 */
package com.nordabex.myhomefit.Fragment;

import com.nordabex.myhomefit.R;

public enum FieldValues_Variant {

    /**
     * Id -1 is both fromId's fallback and the id FieldValues reads when its argument is missing.
     */
    UNDEFINIERT("UNDEFINIERT", -1, R.string.universaltext_standard),
    WATT("WATT",0, R.string.universaltext_watt),
    SPM("SPM",1,R.string.universaltext_schlaege_pro_minute),
    RPM("RPM",2, R.string.universaltext_rpm),
    /**
     * Several entries share a label resource, such as RPM and AVGRPM here or the two status
     * entries, so only the id tells them apart.
     */
    AVGRPM("AVGRPM",3, R.string.universaltext_rpm),
    HEARTRATE("HEARTRATE",4, R.string.universaltext_herzfrequenz),
    CALORIE("CALORIE",5, R.string.universaltext_kalorien),
    SPEED("SPEED",6,R.string.universaltext_speed),
    STROKE("STROKE",7, R.string.universaltext_schlaege),
    DISTANCE("DISTANCE",8, R.string.universaltext_distance),
    TIME("TIME",9,R.string.universaltext_zeit),
    TIMEREST("TIMEREST",10,R.string.universaltext_restzeit),
    STEPS("STEPS",11,R.string.universaltext_steps),
    LEVEL("LEVEL",12,R.string.universaltext_level),
    INCLINE("INCLINE",13,R.string.universaltext_incline),
    AVGTIME500("AVGTIME500",14,R.string.universaltext_avgtime500),
    CLOCK("CLOCK",15,R.string.universaltext_uhrzeit),
    EMPTY("EMPTY",16, R.string.field_value_selction_leeres_feld),
    DISTANCEREST("DISTANCEREST",17,R.string.universaltext_restdistance),
    ALTITUDE("ALTITUDE",18,R.string.universaltext_altitude),
    SLOPE("SLOPE",19,R.string.universaltext_slope_grad),
    SLOPE_PERCENT("SLOPE_PERCENT",20,R.string.universaltext_slope_percent),
    PACE("PACE",21,R.string.universaltext_pace),
    GEARS("GEARS",22,R.string.universaltext_gear),
    HRV("HRV",23,R.string.universaltext_hrv),
    SPO2("SPO2",24,R.string.universaltext_spo2),
    TEMP("TEMP",25,R.string.universaltext_temp),
    ECG("ECG",26,R.string.universaltext_ecg),
    EXTFTPREST("EXTFTPREST",27, R.string.universaltext_ziel_abschnitt),
    EXTFTPLOAD("EXTFTPLOAD",28, R.string.universaltext_ziel_belastung),
    BROADCAST_SERVER_STATUS("BROADCAST_SERVER_STATUS",100,R.string.universaltext_status),
    BROADCAST_SERVER_PLAYMODE("BROADCAST_SERVER_PLAYMODE",101,R.string.universaltext_receive),
    BROADCAST_CLIENT_STATUS("BROADCAST_CLIENT_STATUS",102,R.string.universaltext_status),
    BROADCAST_SERVER_GRAD("BROADCAST_SERVER_GRAD",103,R.string.universaltext_slope_grad),
    BROADCAST_SERVER_LEVEL("BROADCAST_SERVER_LEVEL",104,R.string.universaltext_level),
    BROADCAST_SERVER_INCLINE("BROADCAST_SERVER_INCLINE",105,R.string.universaltext_incline),
    BROADCAST_SERVER_SPEED("BROADCAST_SERVER_SPEED",106,R.string.universaltext_speed),
    BROADCAST_SERVER_WATT("BROADCAST_SERVER_WATT",107,R.string.universaltext_watt);


    /**
     * Each stringValue equals its constant's name, so toString returns the same text as name().
     */
    public final String stringValue;
    /**
     * Ids are stored in arguments and must stay unique and stable; with a duplicate id, fromId
     * would always return the entry declared first.
     */
    public final int intValue;
    private final int stringId;

    FieldValues_Variant(String stringValue, int intValue, int stringId) {
        this.stringValue = stringValue;
        this.intValue = intValue;
        this.stringId = stringId;
    }

    /**
     * Example: fromId(12) returns LEVEL, while fromId(50) finds no match and returns UNDEFINIERT.
     */
    public static FieldValues_Variant fromId(int id) {
        for (FieldValues_Variant type : values()) {
            if (type.intValue == id) {
                return type;
            }
        }
        return UNDEFINIERT;
    }

    public int getStringId() { return stringId; }

    @Override
    public String toString(){
        return stringValue;
    }
}
