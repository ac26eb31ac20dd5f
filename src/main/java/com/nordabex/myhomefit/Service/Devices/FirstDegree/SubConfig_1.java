package com.nordabex.myhomefit.Service.Devices.FirstDegree;

/**
 * One entry of the level table (Config_3): a byte, a byte and two 16-bit values (LSB first).
 */
public class SubConfig_1 {
    public byte value_01;
    public int value_02;
    public int value_03;
    public int value_04;

    @Override
    public String toString() {
        return "{" + value_01 + ", " + value_02 + ", " + value_03 + ", " + value_04 + "}";
    }
}
