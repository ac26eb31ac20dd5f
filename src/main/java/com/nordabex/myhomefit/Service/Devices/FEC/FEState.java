package com.nordabex.myhomefit.Service.Devices.FEC;

/**
 * FE state of an ANT+ FE-C trainer, bits 4 to 6 of the last byte of data pages 16 and 25.
 */
public enum FEState {
    RESERVED(0, "Reserved"),
    ASLEEP(1, "Asleep (Off)"),
    READY(2, "Ready"),
    IN_USE(3, "In Use"),
    FINISHED(4, "Finished (Paused)");

    private final byte mValue;
    private final String mString;

    FEState(int value, String string) {
        mValue = (byte) value;
        mString = string;
    }

    public String getString() {
        return mString;
    }

    /**
     * The reserved ids 0, 5, 6 and 7 map to RESERVED.
     */
    public static FEState fromId(byte id) {
        for (FEState state : values()) {
            if (state.mValue == id) return state;
        }
        return RESERVED;
    }
}
