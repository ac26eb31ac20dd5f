// Stand-in for TCXZpot (not served here): a GPS position in degrees.
package com.sweetzpot.tcxzpot;

public class Position implements TCXSerializable {
    private final double mLatitude;
    private final double mLongitude;

    public Position(double latitude, double longitude) {
        mLatitude = latitude;
        mLongitude = longitude;
    }

    @Override
    public void serialize(Serializer serializer) {
        serializer.print("<Position><LatitudeDegrees>" + mLatitude + "</LatitudeDegrees><LongitudeDegrees>"
                + mLongitude + "</LongitudeDegrees></Position>\n");
    }
}
