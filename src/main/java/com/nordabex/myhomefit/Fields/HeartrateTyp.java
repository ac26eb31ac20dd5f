/*
 * Heart-rate source kinds with stable int ids for storage.
 */
package com.nordabex.myhomefit.Fields;

public enum HeartrateTyp {


    FitnessDevice (0),
    BTLE(1),
    ANT(2);


    private int mValue;

    private HeartrateTyp(int id) {
        this.mValue = id;
    }

    public int id() {
        return mValue;
    }

    public static HeartrateTyp fromId(int id) {
        for (HeartrateTyp type : values()) {
            if (type.mValue == id) {
                return type;
            }
        }
        // Unknown ids such as 5 fall back to FitnessDevice instead of failing.
        return FitnessDevice;
    }
}
