/*
 * Lists the kinds of sensor and equipment. Each constant carries an id, a lookup string, name and
 * image resources, nine capability flags, and resource ids for a manufacturer and a website. All
 * values are final and set once when the enum loads, so the getters only read constant data. The
 * lookups by id and by string fall back to Hometrainer, not to Unknown, when nothing matches.
 */
package com.nordabex.myhomefit.Fields;

import com.nordabex.myhomefit.R;

public enum EquipmentType {
    /**
     * The booleans follow the constructor order: HRC, HRV, ECG, speed, RPM, watt, temperature,
     * SpO2, battery. For example CSC_BT sets speed, RPM and battery, and CL_837 sets HRC, HRV,
     * temperature, SpO2 and battery.
     */
    Hometrainer(0,"Hometrainer", R.string.universaltext_hometrainer, R.drawable.pic_fragezeichen,false,false,false,false,false,false,false,false,false,R.string.app_name,R.string.website_myhomefit),
    HR_FitnessDevice(1,"HR_FitnessDevice", R.string.universaltext_hometrainer, R.drawable.icon_red_heart,true,false,false,false,false,false,false,false,true,R.string.app_name,R.string.website_myhomefit),
    HR_BTLE(2,"HR_BTLE", R.string.universaltext_bt_hr, R.drawable.icon_red_heart_bluetooth,true,true,false,false,false,false,false,false,true,R.string.app_name,R.string.website_myhomefit),
    HR_ANT(3,"HR_ANT", R.string.universaltext_ant_hr, R.drawable.icon_red_heart_ant,true,true,false,false,false,false,false,false,false,R.string.app_name,R.string.website_myhomefit),
    CSC_BT(4,"CSC_BT", R.string.universaltext_protokoll_csc, R.drawable.icon_color_csc_bluetooth,false,false,false,true,true,false,false,false,true,R.string.app_name,R.string.website_myhomefit),
    CP_BT(5,"CP_BT", R.string.universaltext_protokoll_cp, R.drawable.icon_color_cp_bluetooth,false,false,false,false,false,true,false,false,true,R.string.app_name,R.string.website_myhomefit),
    CL_837(6,"CL_837", R.string.universaltext_protokoll_cl_837, R.drawable.pic_cl_837,true,true,false,false,false,false,true,true,true,R.string.hersteller_chileaf,R.string.website_chileaf),
    POLAR_H10(7,"POLAR_H10", R.string.universaltext_protokoll_polar_h10, R.drawable.pic_polar_h10,true,true,true,false,false,false,false,false,true,R.string.hersteller_polar,R.string.website_polar),
    POLAR_H9(8,"POLAR_H9", R.string.universaltext_protokoll_polar_h9, R.drawable.pic_polar_h9,true,true,false,false,false,false,false,false,true,R.string.hersteller_polar,R.string.website_polar),
    /**
     * Reached by fromId(-1), since its id matches, or by the string "unknown"; any other failed
     * lookup returns Hometrainer instead.
     */
    Unknown(-1,"Unknown", R.string.universaltext_unbekanntes_device, R.drawable.pic_fragezeichen,false,false,false,false,false,false,false,false,false,R.string.app_name,R.string.website_myhomefit);;

    private final int mValue;
    private final String mEquipmentString;
    private final int mEquipmentNameRes;
    private final int mImageRes;


    private final boolean supportHRC;
    private final boolean supportHRV;
    private final boolean supportECG;
    private final boolean supportSpeed;
    private final boolean supportRPM;//Umdrehungen
    private final boolean supportWatt;
    private final boolean supportTemp;
    private final boolean supportSpO2;
    private final boolean supportBatt;
    /**
     * Android string resource ids for manufacturer and website; the constants with no own
     * manufacturer use app_name and the app website.
     */
    private final int hersteller;
    private final int webSite;
    /**
     * Stores its parameters one to one into final fields; changing the order of the boolean
     * parameters changes the meaning of every row above.
     */
    EquipmentType(int value, String equipString, int name_res, int imageRes,boolean supportHrc,
                  boolean supportHrv, boolean supportECG,
                  boolean supportSpeed,boolean supportRPM,boolean supportWatt,
                  boolean supportTemp,boolean supportSpO2,boolean supportBatt,
                  int hersteller,int webSite) {
        mValue = value;
        mEquipmentString = equipString;
        mEquipmentNameRes = name_res;
        mImageRes = imageRes;

        this.supportHRC = supportHrc;
        this.supportHRV = supportHrv;
        this.supportECG = supportECG;
        this.supportSpeed = supportSpeed;
        this.supportRPM = supportRPM;
        this.supportWatt = supportWatt;
        this.supportTemp = supportTemp;
        this.supportSpO2 = supportSpO2;
        this.supportBatt = supportBatt;
        this.hersteller = hersteller;
        this.webSite= webSite;

    }
    public int id() {
        return mValue;
    }
    public int getEquipmentNameRes() {
        return mEquipmentNameRes;
    }

    public String getEquipmentString() {
        return mEquipmentString;
    }

    /**
     * Linear search; an unmatched id such as 42 returns Hometrainer.
     */
    public static EquipmentType fromId(int value) {
        for (EquipmentType type : EquipmentType.values()) {
            if (type.mValue == value) {
                return type;
            }
        }
        return EquipmentType.Hometrainer;
    }
    /**
     * Compares in lower case on both sides, so "polar_h10" gives POLAR_H10; a null argument throws
     * NullPointerException, and no match returns Hometrainer.
     */
    public static EquipmentType fromEquipmentString(String equipString) {
        for (EquipmentType type : EquipmentType.values()) {
            if (type.mEquipmentString.toLowerCase().equals(equipString.toLowerCase())) {
                return type;
            }
        }
        return EquipmentType.Hometrainer;
    }

    public int getImageRes() {
        return mImageRes;
    }
    /**
     * These getters only return the flags fixed in each constant's row and cannot change at
     * runtime.
     */
    public boolean isSupportHRC() {
        return supportHRC;
    }
    public boolean isSupportHRV() {
        return supportHRV;
    }
    public boolean isSupportECG() {
        return supportECG;
    }
    public boolean isSupportSpeed() {
        return supportSpeed;
    }
    public boolean isSupportRPM() {
        return supportRPM;
    }
    public boolean isSupportWatt() {
        return supportWatt;
    }
    public boolean isSupportTemp() {
        return supportTemp;
    }
    public boolean isSupportSpO2() {
        return supportSpO2;
    }
    public boolean isSupportBatt() {
        return supportBatt;
    }
    public int getHersteller() {
        return hersteller;
    }
    public int getWebSite() {
        return webSite;
    }
}
