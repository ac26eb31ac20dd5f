// Stand-in for TCXZpot (not served here): a cadence (revolutions or steps per minute).
package com.sweetzpot.tcxzpot;

public class Cadence implements TCXSerializable {
    private final int mValue;

    public Cadence(int value) {
        mValue = value;
    }

    public int getValue() { return mValue; }

    @Override
    public void serialize(Serializer serializer) {
        serializer.print("<Cadence>" + mValue + "</Cadence>\n");
    }
}
