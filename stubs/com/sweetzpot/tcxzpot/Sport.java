// Stand-in for TCXZpot (not served here): the sport of an activity (TCX Sport attribute).
package com.sweetzpot.tcxzpot;

public enum Sport {
    RUNNING("Running"), BIKING("Biking"), OTHER("Other");

    private final String mValue;

    Sport(String value) {
        mValue = value;
    }

    public String getValue() { return mValue; }
}
