/*
 * Maps the numeric ids of button actions to constants, and back again.
 */
package com.nordabex.myhomefit.Fields;

public enum ButtonType {
    START(0),
    STOP(1),
    START_STOP(2),
    EXIT_WINDOW(3),
    LEVEL_UP(4),
    LEVEL_DOWN(5),
    SPEED_UP(6),
    SPEED_DOWN(7),
    INCLINE_UP(8),
    INCLINE_DOWN(9),
    ONLY_TEXTFIELD(10),
    EMPTY(99); // für Button Dummy

    private int mValue;

    ButtonType(int value) {
        mValue = value;
    }

    public int id() {
        return mValue;
    }

    /**
     * A linear search over the constants; an unknown id such as 11 falls back to EMPTY (99), not
     * to START.
     */
    public static ButtonType fromId(int value) {
        for (ButtonType type : ButtonType.values()) {
            if (type.mValue == value) {
                return type;
            }
        }
        return EMPTY;
    }
}
