/*
 * Device connection states with integer ids 0 to 5, where SEARCHING is 5. fromId converts a stored
 * id back and returns NONE for any unmatched id.
 */
package com.nordabex.myhomefit.Fields;

public enum StateDevice {
    NONE(0),
    CONNECTING(1),
    PROTOCOL_CONNECTING(2),
    CONNECTED(3),
    ERROR(4),
    SEARCHING(5);

    private int mValue;

    StateDevice(int value) {
        mValue = value;
    }

    public int id() {
        return mValue;
    }

    public static StateDevice fromId(int id) {
        for (StateDevice state : values()) {
            if (state.mValue == id) return state;
        }
        return NONE;
    }

}
