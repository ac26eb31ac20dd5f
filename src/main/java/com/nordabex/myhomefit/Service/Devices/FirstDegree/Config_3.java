package com.nordabex.myhomefit.Service.Devices.FirstDegree;

import java.util.ArrayList;

/**
 * Level table of a First Degree rower: one SubConfig_1 per six-byte entry.
 */
public class Config_3 {
    public ArrayList<SubConfig_1> subConfig_1s = new ArrayList<>();

    @Override
    public String toString() {
        return "Config_3" + subConfig_1s;
    }
}
