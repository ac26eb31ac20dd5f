// Stand-in for TCXZpot (not served here): what ended a lap.
package com.sweetzpot.tcxzpot;

public enum TriggerMethod implements TCXSerializable {
    MANUAL("Manual"), DISTANCE("Distance");

    private final String mValue;

    TriggerMethod(String value) {
        mValue = value;
    }

    @Override
    public void serialize(Serializer serializer) {
        serializer.print("<TriggerMethod>" + mValue + "</TriggerMethod>\n");
    }
}
