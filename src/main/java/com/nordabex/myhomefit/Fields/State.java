/*
 * Connection progress from idle through the Bluetooth link and protocol handshake to connected;
 * fromId returns NONE for any id not listed.
 */
package com.nordabex.myhomefit.Fields;

public enum State {

    NONE(0),                                                    // we're doing nothing
    CONNECTING_BT(1),
    CONNECTING_PROTOCOL(2),
    STATE_CONNECTED(3);

    private int mValue;

    State(int value) {
        mValue = value;
    }

    public int id() {
        return mValue;
    }

    public static State fromId(int id) {
        for ( State type : values() ) {
            if ( type.id() == id ) return type;
        }
        return NONE;
    }

}
