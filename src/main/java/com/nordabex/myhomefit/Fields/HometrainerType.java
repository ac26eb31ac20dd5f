/*
 * Catalogue of device types, where each constant pairs a numeric id with a protocol string, a
 * label string resource, a picture drawable and a protocol-name string resource. fromId and
 * fromProtokollString scan values() in declaration order and return Undefined when nothing
 * matches, so a lookup never returns null. Ids run from 0 to 45 and then come in blocks 50–53,
 * 60–63, 70, 80–83 and 96–99, and ids in the gaps resolve to Undefined. Many constants share the
 * same label, picture and protocol resource, so those resources alone do not identify a device.
 */
package com.nordabex.myhomefit.Fields;

import com.nordabex.myhomefit.R;

public enum HometrainerType {
    //Bitte bei neuen Geräten wegen der Übersicht bei den ENUM oben im Bereich erweitern
    Undefined(0, "Undefined", R.string.universaltext_unbekanntes_device, R.drawable.pic_fragezeichen, R.string.universaltext_unbekanntes_device),
    /**
     * The arguments are id, protocol string, label resource, picture drawable and protocol
     * resource. In every entry the protocol string equals the constant's own name.
     */
    RowingMachine_eHealth(1, "RowingMachine_eHealth", R.string.universaltext_rudergeraert, R.drawable.pic_rower, R.string.universaltext_protokoll_ehealth),
    CrossTrainer_eHealth(2, "CrossTrainer_eHealth", R.string.universaltext_crosstrainer, R.drawable.pic_cross_normal, R.string.universaltext_protokoll_ehealth),
    Bike_eHealth(3, "Bike_eHealth", R.string.universaltext_bike, R.drawable.pic_bike_normal, R.string.universaltext_protokoll_ehealth),
    Laufband_eHealth(4, "Laufband_eHealth", R.string.universaltext_laufband, R.drawable.pic_treadmill, R.string.universaltext_protokoll_ehealth),
    RowingMachine_FitnessDaten(5, "RowingMachine_FitnessDaten", R.string.universaltext_rudergeraert, R.drawable.pic_rower, R.string.universaltext_protokoll_fitnessdata),
    Laufband_FitShow(6, "Laufband_FitShow", R.string.universaltext_laufband, R.drawable.pic_treadmill, R.string.universaltext_protokoll_fitshow),
    Crosstrainer_iConsole(7, "Crosstrainer_iConsole", R.string.universaltext_crosstrainer, R.drawable.pic_cross_normal, R.string.universaltext_protokoll_iconsole),
    Bike_FitnessDaten(8, "Bike_FitnessDaten", R.string.universaltext_bike, R.drawable.pic_bike_normal, R.string.universaltext_protokoll_fitnessdata),
    CrossTrainer_FitnessDaten(9, "CrossTrainer_FitnessDaten", R.string.universaltext_crosstrainer, R.drawable.pic_cross_normal, R.string.universaltext_protokoll_fitnessdata),
    Bike_iConsole(10, "Bike_iConsole", R.string.universaltext_bike, R.drawable.pic_bike_normal, R.string.universaltext_protokoll_iconsole),
    Crosstrainer_iConsole_2(11, "Crosstrainer_iConsole_2", R.string.universaltext_crosstrainer, R.drawable.pic_cross_normal, R.string.universaltext_protokoll_iconsole),
    Bike_iConsole_2(12, "Bike_iConsole_2", R.string.universaltext_bike, R.drawable.pic_bike_normal, R.string.universaltext_protokoll_iconsole),
    SpeedBike_iConsole_2(13, "SpeedBike_iConsole_2", R.string.universaltext_bike, R.drawable.pic_bike_normal, R.string.universaltext_protokoll_iconsole),
    Laufband_iConsole_2(14, "Laufband_iConsole_2", R.string.universaltext_laufband, R.drawable.pic_treadmill, R.string.universaltext_protokoll_iconsole),
    Laufband_SmartTreadmill(15, "Laufband_SmartTreadmill", R.string.universaltext_laufband, R.drawable.pic_treadmill, R.string.universaltext_protokoll_smarttreadmill),
    Bike_DelighTech(16, "Bike_DelighTech", R.string.universaltext_bike, R.drawable.pic_bike_normal, R.string.universaltext_protokoll_delightech),
    Crosstrainer_DelighTech(17, "Crosstrainer_DelighTech", R.string.universaltext_crosstrainer, R.drawable.pic_cross_normal, R.string.universaltext_protokoll_delightech),
    Bike_SmartTreadmill(18, "Bike_SmartTreadmill", R.string.universaltext_bike, R.drawable.pic_bike_normal, R.string.universaltext_protokoll_smarttreadmill),
    Crosstrainer_SmartTreadmill(19, "Crosstrainer_SmartTreadmill", R.string.universaltext_crosstrainer, R.drawable.pic_cross_normal, R.string.universaltext_protokoll_smarttreadmill),
    Laufband_FitnessDaten(20, "Laufband_FitnessDaten", R.string.universaltext_laufband, R.drawable.pic_treadmill, R.string.universaltext_protokoll_fitnessdata),
    Bike_FitShow(21, "Bike_FitShow", R.string.universaltext_bike, R.drawable.pic_bike_normal, R.string.universaltext_protokoll_fitshow),
    RowingMachine_DelighTech(22, "RowingMachine_DelighTech", R.string.universaltext_rudergeraert, R.drawable.pic_rower, R.string.universaltext_protokoll_delightech),
    Crosstrainer_Mepanel(23, "Crosstrainer_Mepanel", R.string.universaltext_crosstrainer, R.drawable.pic_cross_normal, R.string.universaltext_protokoll_mepanel),
    /**
     * From here on most rowing entries use the universaltext_rowing label. The earlier rowing
     * entries and RowingMachine_Simulator use universaltext_rudergeraert, so two label resources
     * exist for the same rower picture.
     */
    RowingMachine_iConsole_2(24, "RowingMachine_iConsole_2", R.string.universaltext_rowing, R.drawable.pic_rower, R.string.universaltext_protokoll_iconsole),
    Bike_Pafers(25, "Bike_Pafers", R.string.universaltext_bike, R.drawable.pic_bike_normal, R.string.universaltext_protokoll_pafers),
    Crosstrainer_Pafers(26, "Crosstrainer_Pafers", R.string.universaltext_crosstrainer, R.drawable.pic_cross_normal, R.string.universaltext_protokoll_pafers),
    Laufband_Pafers(27, "Laufband_Pafers", R.string.universaltext_laufband, R.drawable.pic_treadmill, R.string.universaltext_protokoll_pafers),
    Bike_Pafers_Smart(28, "Bike_Pafers_Smart", R.string.universaltext_bike, R.drawable.pic_bike_normal, R.string.universaltext_protokoll_pafers_smart),
    Crosstrainer_Pafers_Smart(29, "Crosstrainer_Pafers_Smart", R.string.universaltext_crosstrainer, R.drawable.pic_cross_normal, R.string.universaltext_protokoll_pafers_smart),
    Laufband_Pafers_Smart(30, "Laufband_Pafers_Smart", R.string.universaltext_laufband, R.drawable.pic_treadmill, R.string.universaltext_protokoll_pafers_smart),
    RowingMachine_FirstDegree(31, "RowingMachine_FirstDegree", R.string.universaltext_rowing, R.drawable.pic_rower, R.string.universaltext_protokoll_first_degree),
    RowingMachine_Skandika(32, "RowingMachine_Skandika", R.string.universaltext_rowing, R.drawable.pic_rower, R.string.universaltext_protokoll_skandika),
    Bike_Skandika(33, "Bike_Skandika", R.string.universaltext_bike, R.drawable.pic_bike_normal, R.string.universaltext_protokoll_skandika),
    Crosstrainer_Skandika(34, "Crosstrainer_Skandika", R.string.universaltext_crosstrainer, R.drawable.pic_cross_normal, R.string.universaltext_protokoll_skandika),
    RowingMachine_FitShow(35, "RowingMachine_FitShow", R.string.universaltext_rowing, R.drawable.pic_rower, R.string.universaltext_protokoll_fitshow),
    Bike_FTMS(36, "Bike_FTMS", R.string.universaltext_bike, R.drawable.pic_bike_normal, R.string.universaltext_protokoll_ftms),
    Crosstrainer_FTMS(37, "Crosstrainer_FTMS", R.string.universaltext_crosstrainer, R.drawable.pic_cross_normal, R.string.universaltext_protokoll_ftms),
    Laufband_FTMS(38, "Laufband_FTMS", R.string.universaltext_laufband, R.drawable.pic_treadmill, R.string.universaltext_protokoll_ftms),
    RowingMachine_FTMS(39, "RowingMachine_FTMS", R.string.universaltext_rowing, R.drawable.pic_rower, R.string.universaltext_protokoll_ftms),
    Crosstrainer_FitShow(40, "Crosstrainer_FitShow", R.string.universaltext_crosstrainer, R.drawable.pic_cross_normal, R.string.universaltext_protokoll_fitshow),
    Bike_CSC(41, "Bike_CSC", R.string.universaltext_bike, R.drawable.pic_bike_normal, R.string.universaltext_protokoll_csc),
    Crosstrainer_CSC(42, "Crosstrainer_CSC", R.string.universaltext_crosstrainer, R.drawable.pic_cross_normal, R.string.universaltext_protokoll_csc),
    /**
     * The universaltext_hulahoop label and the pic_hula_hoop_csc_sensor picture are used by this
     * constant only.
     */
    HulaHoop_CSC(43, "HulaHoop_CSC", R.string.universaltext_hulahoop, R.drawable.pic_hula_hoop_csc_sensor, R.string.universaltext_protokoll_csc),
    Bike_Mepanel(44, "Bike_Mepanel", R.string.universaltext_bike, R.drawable.pic_bike_normal, R.string.universaltext_protokoll_mepanel),

    /**
     * Id 45 ends the contiguous run, so fromId(46) through fromId(49) find nothing and return
     * Undefined.
     */
    Laufband_FitShow_V2(45, "Laufband_FitShow_V2", R.string.universaltext_laufband, R.drawable.pic_treadmill, R.string.universaltext_protokoll_fitshow),

    /**
     * The Kettler rowing entries are named Rower_ rather than RowingMachine_, so
     * fromProtokollString finds them only with the Rower_ prefix, and "RowingMachine_Kettler_BTLE"
     * returns Undefined.
     */
    Bike_Kettler_BTLE(50, "Bike_Kettler_BTLE", R.string.universaltext_bike, R.drawable.pic_bike_normal, R.string.universaltext_protokoll_kettler_btle),
    Crosstrainer_Kettler_BTLE(51, "Crosstrainer_Kettler_BTLE", R.string.universaltext_crosstrainer, R.drawable.pic_cross_normal, R.string.universaltext_protokoll_kettler_btle),
    Laufband_Kettler_BTLE(52, "Laufband_Kettler_BTLE", R.string.universaltext_laufband, R.drawable.pic_treadmill, R.string.universaltext_protokoll_kettler_btle),
    Rower_Kettler_BTLE(53, "Rower_Kettler_BTLE", R.string.universaltext_rowing, R.drawable.pic_rower, R.string.universaltext_protokoll_kettler_btle),

    /**
     * The CLASSIC block mirrors the BTLE block with ids 10 higher, in the same bike, cross,
     * treadmill, rower order: 50 becomes 60 and 53 becomes 63.
     */
    Bike_Kettler_CLASSIC(60, "Bike_Kettler_CLASSIC", R.string.universaltext_bike, R.drawable.pic_bike_normal, R.string.universaltext_protokoll_kettler_classic),
    Crosstrainer_Kettler_CLASSIC(61, "Crosstrainer_Kettler_CLASSIC", R.string.universaltext_crosstrainer, R.drawable.pic_cross_normal, R.string.universaltext_protokoll_kettler_classic),
    Laufband_Kettler_CLASSIC(62, "Laufband_Kettler_CLASSIC", R.string.universaltext_laufband, R.drawable.pic_treadmill, R.string.universaltext_protokoll_kettler_classic),
    Rower_Kettler_CLASSIC(63, "Rower_Kettler_CLASSIC", R.string.universaltext_rowing, R.drawable.pic_rower, R.string.universaltext_protokoll_kettler_classic),

    /**
     * Lone id 70, outside any contiguous run. Both V2 entries share the fitshow protocol resource
     * with their non-V2 counterparts.
     */
    RowingMachine_FitShow_V2(70, "RowingMachine_FitShow_V2", R.string.universaltext_rowing, R.drawable.pic_rower, R.string.universaltext_protokoll_fitshow),

    /**
     * Ids 80 to 83 follow the same bike, cross, treadmill, rowing order as the Kettler blocks.
     */
    Bike_FEC_BTLE(80, "Bike_FEC_BTLE", R.string.universaltext_bike, R.drawable.pic_bike_normal, R.string.universaltext_protokoll_fec_btle),
    Crosstrainer_FEC_BTLE(81, "Crosstrainer_FEC_BTLE", R.string.universaltext_crosstrainer, R.drawable.pic_cross_normal, R.string.universaltext_protokoll_fec_btle),
    Laufband_FEC_BTLE(82, "Laufband_FEC_BTLE", R.string.universaltext_laufband, R.drawable.pic_treadmill, R.string.universaltext_protokoll_fec_btle),
    RowingMachine_FEC_BTLE(83, "RowingMachine_FEC_BTLE", R.string.universaltext_rowing, R.drawable.pic_rower, R.string.universaltext_protokoll_fec_btle),


    /**
     * Ids 96 to 99 close the list. SpeedBike_Simulator is the only entry with the speed_bike label
     * and the pic_bike_speed picture, while SpeedBike_iConsole_2 shows the plain bike label and
     * picture.
     */
    Bike_Simulator(96, "Bike_Simulator", R.string.universaltext_bike, R.drawable.pic_bike_normal, R.string.universaltext_protokoll_simulator),
    RowingMachine_Simulator(97, "RowingMachine_Simulator", R.string.universaltext_rudergeraert, R.drawable.pic_rower, R.string.universaltext_protokoll_simulator),
    SpeedBike_Simulator(98, "SpeedBike_Simulator", R.string.universaltext_speed_bike, R.drawable.pic_bike_speed, R.string.universaltext_protokoll_simulator),
    Laufband_Simulator(99, "Laufband_Simulator", R.string.universaltext_laufband, R.drawable.pic_treadmill, R.string.universaltext_protokoll_simulator);

    /**
     * All five fields are final and set once in the constructor, so each constant's data stays
     * fixed for the life of the process.
     */
    private final int mValue;
    private final String mProtokollString;
    private final int mTextResource;
    private final int mImageResource;
    private final int mProtokollResource;


    /**
     * Argument order must match the entries above. Swapping textId, imageId and protokollId would
     * still compile because all three are int.
     */
    HometrainerType(int value, String protokollString, int textId, int imageId, int protokollId) {
        this.mValue = value;
        this.mProtokollString = protokollString;
        this.mTextResource = textId;
        this.mImageResource = imageId;
        this.mProtokollResource = protokollId;
    }


    /**
     * The numeric id used by fromId. Unlike ordinal() it has gaps: Bike_Kettler_BTLE has id 50 but
     * ordinal 46.
     */
    public int id() {
        return mValue;
    }

    /**
     * Label resource id. Several constants return the same value, for example every Bike_ constant
     * returns universaltext_bike, so the value cannot be mapped back to one constant.
     */
    public int textRes() {
        return mTextResource;
    }

    /**
     * Drawable id for the device picture. Undefined uses pic_fragezeichen.
     */
    public int imgRes() {
        return mImageResource;
    }

    /**
     * Protocol-name resource, shared by every entry of one protocol family, such as the four _FTMS
     * constants.
     */
    public int protokollRes() {
        return mProtokollResource;
    }


    /**
     * Linear scan in declaration order. Unknown or gap ids such as 46, 71 or -1 return Undefined,
     * the same result as id 0, and if two entries ever shared an id the one declared earlier would
     * win.
     */
    public static HometrainerType fromId(int id) {
        HometrainerType[] values = HometrainerType.values();
        for (HometrainerType status : values) {
            if (status.id() == id) {
                return status;
            }
        }
        return HometrainerType.Undefined;
    }

    /**
     * Returns the string that fromProtokollString compares against.
     */
    public String getProtokollString() {
        return mProtokollString;
    }

    /**
     * Matches the protocol string ignoring case, so "bike_ftms" yields Bike_FTMS. A null or
     * unknown string matches nothing and returns Undefined, where valueOf would throw.
     */
    public static HometrainerType fromProtokollString(String s) {
        HometrainerType[] values = HometrainerType.values();
        for (HometrainerType status : values) {
            if (status.getProtokollString().equalsIgnoreCase(s)) {
                return status;
            }
        }
        return HometrainerType.Undefined;
    }
}
