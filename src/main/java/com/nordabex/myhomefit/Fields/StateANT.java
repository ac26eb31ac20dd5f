/*
 * Connection states with integer ids 0 to 4. fromId converts a stored id back into a state and
 * returns NONE for any id that matches none of them.
 */
package com.nordabex.myhomefit.Fields;

public enum StateANT {
    NONE(0),
    CONNECTING(1),
    PROTOCOL_CONNECTING(2),
    CONNECTED(3),
    ERROR(4);

    private int mValue;

    StateANT(int value) {
        mValue = value;
    }

    public int id() {
        return mValue;
    }

    public static StateANT fromId(int id) {
        for (StateANT state : values()) {
            if (state.mValue == id) return state;
        }
        return NONE;
    }

}
