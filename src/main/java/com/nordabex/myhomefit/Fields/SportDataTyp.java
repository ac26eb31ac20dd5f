/*
 * Names the phase a SportData sample belongs to, using stable integer ids. fromId maps an id back
 * and returns Sport for unknown ids.
 */
package com.nordabex.myhomefit.Fields;

public enum SportDataTyp {
    Sport(0),
    WarmUp(1),
    CoolDown(2),
    Pause(3);

    private final int mValue;
    SportDataTyp(int value) {
        mValue = value;
    }
    public int id() {
        return mValue;
    }
    public static SportDataTyp fromId(int id) {
        for (SportDataTyp type : values()) {
            if (type.mValue == id) return type;
        }
        return Sport;
    }

}
