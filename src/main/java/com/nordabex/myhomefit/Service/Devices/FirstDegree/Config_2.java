package com.nordabex.myhomefit.Service.Devices.FirstDegree;

/**
 * Second form of the config answer of a First Degree rower: four texts, then the id values.
 */
public class Config_2 {
    public String value_01;
    public String value_02;
    public String value_03;
    public String value_04;
    public String value_05;
    public int value_06;
    public int value_07;
    public String value_08;
    public int value_09;
    public int value_10;
    public long value_11;
    public String value_12;

    @Override
    public String toString() {
        return "Config_2{" + value_01 + ", " + value_02 + ", " + value_03 + ", " + value_04
                + ", NoneID=" + value_08 + ", NoneID-Wert=" + value_11 + ", value_12=" + value_12 + "}";
    }
}
