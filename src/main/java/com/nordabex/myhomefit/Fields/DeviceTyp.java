/*
 * Lists the kinds of training device, each with a numeric id, a lookup string, a text resource and
 * an image resource, and resolves ids or strings back to a constant.
 */
package com.nordabex.myhomefit.Fields;

import com.nordabex.myhomefit.R;

public enum DeviceTyp {
    Undefined(0,"Undefined", R.string.universaltext_unbekanntes_device, R.drawable.pic_fragezeichen),
    Rower(1,"Rower",R.string.universaltext_rudergeraert, R.drawable.pic_rower),
    Crosstrainer(2,"Crosstrainer", R.string.universaltext_crosstrainer, R.drawable.pic_cross_normal),
    Bike(3,"Bike", R.string.universaltext_bike, R.drawable.pic_bike_normal),
    Speed_Bike(4,"Speed_Bike", R.string.universaltext_speed_bike, R.drawable.pic_bike_speed),
    Recumbent_Bike(5,"Recumbent_Bike", R.string.universaltext_recumbent_bike,  R.drawable.pic_bike_liege),
    Treadmill(6,"Treadmill", R.string.universaltext_laufband,  R.drawable.pic_treadmill),
    Rollen_Bike(7,"Rollen_Bike", R.string.universaltext_rollentrainer,  R.drawable.pic_bike_rollen),
    Hula_Hoop(8,"Hula_Hoop", R.string.universaltext_hulahoop,  R.drawable.pic_hula_hoop_csc_sensor);;

    private int mValue;
    private String mDeviceString;
    private int mTextResource;
    private int mImageRes;

    /**
     * Binds each constant to its id, its string and its two Android resource ids; all four are
     * fixed once the enum is loaded.
     */
    DeviceTyp(int value, String devicestring,int name_res, int imageRes) {
        mValue = value;
        mDeviceString = devicestring;
        mTextResource = name_res;
        mImageRes = imageRes;
    }

    public int id() {
        return mValue;
    }
    public int textRes() {
        return mTextResource;
    }

    public String getDeviceString() {
        return mDeviceString;
    }

    /**
     * An unknown id such as 9 gives Undefined.
     */
    public static DeviceTyp fromId(int value) {
        for (DeviceTyp type : DeviceTyp.values()) {
            if (type.mValue == value) {
                return type;
            }
        }
        return Undefined;
    }
    /**
     * Compares both sides in lower case, so "bike" and "BIKE" both give Bike; a null argument
     * throws NullPointerException on its toLowerCase call, and no match gives Undefined.
     */
    public static DeviceTyp fromDeviceString(String devicestring) {
        for (DeviceTyp type : DeviceTyp.values()) {
            if (type.mDeviceString.toLowerCase().equals(devicestring.toLowerCase())) {
                return type;
            }
        }
        return DeviceTyp.Undefined;
    }
    public int getImageRes() {
        return mImageRes;
    }
}
