// Stand-in for TCXZpot (not served here): the intensity of a lap.
package com.sweetzpot.tcxzpot;

public enum Intensity implements TCXSerializable {
    ACTIVE("Active"), RESTING("Resting");

    private final String mValue;

    Intensity(String value) {
        mValue = value;
    }

    @Override
    public void serialize(Serializer serializer) {
        serializer.print("<Intensity>" + mValue + "</Intensity>\n");
    }
}
