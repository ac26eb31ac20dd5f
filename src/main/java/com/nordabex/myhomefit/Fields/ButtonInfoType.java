/*
 * Maps the numeric ids of button info display modes to constants, and back again.
 */
package com.nordabex.myhomefit.Fields;

public enum ButtonInfoType {
    INVISIBLE(0),
    LEVEL_TEXT(1),LEVEL_VALUE(2),
    SPEED_TEXT(3), SPEED_VALUE(4),
    INCLINE_TEXT(5),INCLINE_VALUE(6),
    EMPTY(99); // für Button Dummy

    private int mValue;

    ButtonInfoType(int value) {
        mValue = value;
    }

    public int id() {
        return mValue;
    }

    /**
     * A linear search over the constants; an unknown id such as 7 falls back to INVISIBLE, not to
     * EMPTY.
     */
    public static ButtonInfoType fromId(int value) {
        for (ButtonInfoType type : ButtonInfoType.values()) {
            if (type.mValue == value) {
                return type;
            }
        }
        return INVISIBLE;
    }
}
