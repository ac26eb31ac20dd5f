/*
 * Maps each supported home trainer, meaning a machine kind paired with a communication protocol,
 * to a stable numeric id and to Android resource ids for its display name, picture and protocol
 * label. Many constants share the same three resources, so only the id tells them apart when
 * stored or compared. fromId turns a stored id back into a constant and falls back to Undefined
 * for any id that no constant carries.
 */
package com.nordabex.myhomefit.Fields;

import com.nordabex.myhomefit.R;

public enum HomeTrainerTyp {
    /**
     * Ids run without gaps from 0 to 20; the arguments are id, name text, picture and protocol
     * text, in the constructor's order.
     */
    Undefined(0, R.string.universaltext_undefienitert, R.drawable.pic_fragezeichen, R.string.universaltext_undefienitert),
    RowingMachine_eHealth(1, R.string.universaltext_rudergeraert, R.drawable.pic_rower, R.string.universaltext_protokoll_ehealth),
    CrossTrainer_eHealth(2, R.string.universaltext_crosstrainer, R.drawable.pic_cross_1, R.string.universaltext_protokoll_ehealth),
    Bike_eHealth(3, R.string.universaltext_bike, R.drawable.pic_ergo_1, R.string.universaltext_protokoll_ehealth),
    Laufband_eHealth(4, R.string.universaltext_laufband, R.drawable.pic_treadmill, R.string.universaltext_protokoll_ehealth),
    RowingMachine_FitnessDaten(5, R.string.universaltext_rudergeraert, R.drawable.pic_rower, R.string.universaltext_protokoll_fitnessdata),
    Laufband_FitShow(6, R.string.universaltext_laufband, R.drawable.pic_treadmill, R.string.universaltext_protokoll_fitshow),
    Crosstrainer_iConsole(7, R.string.universaltext_crosstrainer, R.drawable.pic_cross_1, R.string.universaltext_protokoll_iconsole),
    Bike_FitnessDaten(8, R.string.universaltext_bike, R.drawable.pic_ergo_1, R.string.universaltext_protokoll_fitnessdata),
    CrossTrainer_FitnessDaten(9, R.string.universaltext_crosstrainer, R.drawable.pic_cross_1, R.string.universaltext_protokoll_fitnessdata),
    Bike_iConsole(10, R.string.universaltext_bike, R.drawable.pic_ergo_1, R.string.universaltext_protokoll_iconsole),
    Crosstrainer_iConsole_2(11, R.string.universaltext_crosstrainer, R.drawable.pic_cross_1, R.string.universaltext_protokoll_iconsole),
    Bike_iConsole_2(12, R.string.universaltext_bike, R.drawable.pic_ergo_1, R.string.universaltext_protokoll_iconsole),
    SpeedBike_iConsole_2(13, R.string.universaltext_bike, R.drawable.pic_ergo_1, R.string.universaltext_protokoll_iconsole),
    Laufband_iConsole_2(14, R.string.universaltext_laufband, R.drawable.pic_treadmill, R.string.universaltext_protokoll_iconsole),
    Laufband_SmartTreadmill(15, R.string.universaltext_laufband, R.drawable.pic_treadmill, R.string.universaltext_protokoll_smarttreadmill),
    Bike_DelighTech(16, R.string.universaltext_bike, R.drawable.pic_ergo_1, R.string.universaltext_protokoll_delightech),
    Crosstrainer_DelighTech(17, R.string.universaltext_crosstrainer, R.drawable.pic_cross_1, R.string.universaltext_protokoll_delightech),
    Bike_SmartTreadmill(18, R.string.universaltext_bike, R.drawable.pic_ergo_1, R.string.universaltext_protokoll_smarttreadmill),
    Crosstrainer_SmartTreadmill(19, R.string.universaltext_crosstrainer, R.drawable.pic_cross_1, R.string.universaltext_protokoll_smarttreadmill),
    Laufband_FitnessDaten(20, R.string.universaltext_laufband, R.drawable.pic_treadmill, R.string.universaltext_protokoll_fitnessdata),
    /**
     * The simulator uses 99, so ids 21 to 98 match no constant and fromId maps them to Undefined.
     */
    Bike_Simulator(99, R.string.universaltext_bike, R.drawable.pic_ergo_1, R.string.universaltext_protokoll_simulator);

    private int mValue;
    private int mTextResource;
    private int mImageResource;
    private int mProtokollResource;

    HomeTrainerTyp(int value, int textres, int imgres, int protokollres) {
        mValue = value;
        mTextResource = textres;
        mImageResource = imgres;
        mProtokollResource = protokollres;
    }

    /**
     * Each constant has a distinct id, which is what lets fromId(type.id()) return the same
     * constant again.
     */
    public int id() {
        return mValue;
    }

    public int textRes() {
        return mTextResource;
    }

    public int imgRes() {
        return mImageResource;
    }

    public int protokollRes()  {
        return mProtokollResource;
    }

    /**
     * Scans values() in declaration order and returns the first match; for example fromId(99)
     * gives Bike_Simulator, while fromId(21) or fromId(-1) give Undefined, which is the same
     * result as fromId(0).
     */
    public static HomeTrainerTyp fromId(int id) {
        for ( HomeTrainerTyp type : values() ) {
            if ( type.id() == id ) return type;
        }
        return Undefined;
    }

}
