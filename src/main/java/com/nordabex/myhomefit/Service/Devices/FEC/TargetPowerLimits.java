package com.nordabex.myhomefit.Service.Devices.FEC;

/**
 * Target power limits of an ANT+ FE-C trainer, bits 0 and 1 of the last byte of data page 25.
 */
public enum TargetPowerLimits {
    AT_TARGET_POWER(0, "Operating at target power or no target set"),
    SPEED_TOO_LOW(1, "Speed is too low to achieve target power"),
    SPEED_TOO_HIGH(2, "Speed is too high to achieve target power"),
    LIMIT_REACHED(3, "Undetermined (maximum or minimum target power limit reached)");

    private final byte mValue;
    private final String mString;

    TargetPowerLimits(int value, String string) {
        mValue = (byte) value;
        mString = string;
    }

    public String getString() {
        return mString;
    }

    public static TargetPowerLimits fromId(byte id) {
        for (TargetPowerLimits limit : values()) {
            if (limit.mValue == id) return limit;
        }
        return LIMIT_REACHED;
    }
}
