// Stand-in for TCXZpot (not served here): one recorded point: time and, where given, position, altitude,
// distance, heart rate, cadence, sensor state and an extension.
package com.sweetzpot.tcxzpot;

public class Trackpoint implements TCXSerializable {
    private final TCXDate mTime;
    private final Position mPosition;
    private final Double mAltitude;
    private final Double mDistance;
    private final HeartRate mHeartRate;
    private final Cadence mCadence;
    private final SensorState mSensorState;
    private final TCXExtension mExtension;

    public Trackpoint(TCXDate time, Position position, Double altitudeMeters, Double distanceMeters,
                      HeartRate heartRate, Cadence cadence, SensorState sensorState, TCXExtension extension) {
        mTime = time;
        mPosition = position;
        mAltitude = altitudeMeters;
        mDistance = distanceMeters;
        mHeartRate = heartRate;
        mCadence = cadence;
        mSensorState = sensorState;
        mExtension = extension;
    }

    @Override
    public void serialize(Serializer s) {
        s.print("<Trackpoint>\n");
        s.print("<Time>");
        mTime.serialize(s);
        s.print("</Time>\n");
        if (mPosition != null) mPosition.serialize(s);
        if (mAltitude != null) s.print("<AltitudeMeters>" + mAltitude + "</AltitudeMeters>\n");
        if (mDistance != null) s.print("<DistanceMeters>" + mDistance + "</DistanceMeters>\n");
        if (mHeartRate != null) mHeartRate.serialize(s, "HeartRateBpm");
        if (mCadence != null) mCadence.serialize(s);
        if (mSensorState != null) mSensorState.serialize(s);
        if (mExtension != null) {
            s.print("<Extensions>\n");
            mExtension.serialize(s);
            s.print("\n</Extensions>\n");
        }
        s.print("</Trackpoint>\n");
    }
}
