package com.nordabex.myhomefit.Service.Devices.FirstDegree;

/**
 * First config answer of a First Degree rower (the 286-character form): maker, model, patch,
 * board and software texts, the device type and the id values that follow them.
 */
public class Config_1 {
    public String Hersteller;
    public String DeviceType;
    public String value_01;
    public int value_02;
    public int value_03;
    public String value_04;
    public int value_05;
    public int value_07;
    public long value_08;
    public String value_09;
    public int value_10;
    public String value_11;
    public int value_12;
    public String value_13;
    public String value_14;
    public int value_15;
    public String value_16;
    public String value_17;
    public int value_18;
    public String value_19;
    public String value_20;
    public int value_21;
    public String value_22;
    public String value_23;

    @Override
    public String toString() {
        return "Config_1{Hersteller=" + Hersteller + ", DeviceType=" + DeviceType + ", Modell=" + value_14
                + ", Patch=" + value_17 + ", Board=" + value_20 + ", Software=" + value_23
                + ", NoneID=" + value_04 + ", NoneID-Wert=" + value_08 + ", value_09=" + value_09 + "}";
    }
}
