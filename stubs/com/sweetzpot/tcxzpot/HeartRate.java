// Stand-in for TCXZpot (not served here): a heart rate in beats per minute.
package com.sweetzpot.tcxzpot;

public class HeartRate {
    private final int mBpm;

    public HeartRate(int bpm) {
        mBpm = bpm;
    }

    public int getBpm() { return mBpm; }

    /** Writes <tag><Value>bpm</Value></tag>. */
    void serialize(Serializer serializer, String tag) {
        serializer.print("<" + tag + "><Value>" + mBpm + "</Value></" + tag + ">\n");
    }
}
