package com.nordabex.myhomefit.Service.Devices.Pafers;

/**
 * Live values of a Pafers device, filled by FitnessHwApiDevice and FitnessHwApiDeviceSimulator.
 */
public class FitnessHwApiDeviceFeedback {
    /** seconds */
    public short time;
    /** km */
    public double distance;
    /** kcal */
    public short calorie;
    public int pulse;
    /** km/h */
    public double speed;
    public int rpm;
    public short watt;
    public byte incline;
}
