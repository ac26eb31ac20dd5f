// Stand-in for TCXZpot (not served here): whether a sensor was there for a trackpoint.
package com.sweetzpot.tcxzpot;

public enum SensorState implements TCXSerializable {
    PRESENT("Present"), ABSENT("Absent");

    private final String mValue;

    SensorState(String value) {
        mValue = value;
    }

    @Override
    public void serialize(Serializer serializer) {
        serializer.print("<SensorState>" + mValue + "</SensorState>\n");
    }
}
