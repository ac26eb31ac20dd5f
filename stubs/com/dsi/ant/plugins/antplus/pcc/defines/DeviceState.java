// Stand-in for the ANT+ plugin library (antpluginlib, not served here): the state of the channel to an ANT+ device.
package com.dsi.ant.plugins.antplus.pcc.defines;

public enum DeviceState {
    /** No connection, or the connection was lost. */
    DEAD(-100),
    /** Connected and receiving data. */
    TRACKING(3),
    /** Channel closed. */
    CLOSED(1),
    /** Looking for the device. */
    SEARCHING(2),
    /** A request to the plugin is running. */
    PROCESSING_REQUEST(300),
    /** A state the plugin does not know. */
    UNRECOGNIZED(-1);

    private final int mValue;

    DeviceState(int value) {
        mValue = value;
    }

    public int getIntValue() { return mValue; }
}
