package com.nordabex.myhomefit.Service.Devices.FirstDegree;

import java.util.ArrayList;
import java.util.List;

/**
 * Data answer of a First Degree rower: the message counter, the flag bits as a 24-character bit
 * text and the 16-bit values (level, time, distance, pulse, calories, ..., watt, spm, ...).
 */
public class Data_1 {
    public int counter;
    public String value_01;
    public List<Integer> integerList = new ArrayList<>();

    @Override
    public String toString() {
        return "Data_1{counter=" + counter + ", value_01=" + value_01 + ", values=" + integerList + "}";
    }
}
