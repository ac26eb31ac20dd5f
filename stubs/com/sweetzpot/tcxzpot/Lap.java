// Stand-in for TCXZpot (not served here): one lap: start time, totals, heart rate, intensity, cadence,
// trigger, its tracks, notes and extensions.
package com.sweetzpot.tcxzpot;

import java.util.List;

public class Lap implements TCXSerializable {
    private final TCXDate mStartTime;
    private final double mTotalTimeSeconds;
    private final double mDistanceMeters;
    private final Double mMaximumSpeed;
    private final int mCalories;
    private final HeartRate mAverageHeartRate;
    private final HeartRate mMaximumHeartRate;
    private final Intensity mIntensity;
    private final Cadence mCadence;
    private final TriggerMethod mTriggerMethod;
    private final List<Track> mTracks;
    private final String mNotes;
    private final TCXExtension[] mExtensions;

    public Lap(TCXDate startTime, double totalTimeSeconds, double distanceMeters, Double maximumSpeed, int calories,
               HeartRate averageHeartRate, HeartRate maximumHeartRate, Intensity intensity, Cadence cadence,
               TriggerMethod triggerMethod, List<Track> tracks, String notes, TCXExtension... extensions) {
        mStartTime = startTime;
        mTotalTimeSeconds = totalTimeSeconds;
        mDistanceMeters = distanceMeters;
        mMaximumSpeed = maximumSpeed;
        mCalories = calories;
        mAverageHeartRate = averageHeartRate;
        mMaximumHeartRate = maximumHeartRate;
        mIntensity = intensity;
        mCadence = cadence;
        mTriggerMethod = triggerMethod;
        mTracks = tracks;
        mNotes = notes;
        mExtensions = extensions;
    }

    @Override
    public void serialize(Serializer s) {
        s.print("<Lap StartTime=\"");
        mStartTime.serialize(s);
        s.print("\">\n");
        s.print("<TotalTimeSeconds>" + mTotalTimeSeconds + "</TotalTimeSeconds>\n");
        s.print("<DistanceMeters>" + mDistanceMeters + "</DistanceMeters>\n");
        if (mMaximumSpeed != null) s.print("<MaximumSpeed>" + mMaximumSpeed + "</MaximumSpeed>\n");
        s.print("<Calories>" + mCalories + "</Calories>\n");
        if (mAverageHeartRate != null) mAverageHeartRate.serialize(s, "AverageHeartRateBpm");
        if (mMaximumHeartRate != null) mMaximumHeartRate.serialize(s, "MaximumHeartRateBpm");
        mIntensity.serialize(s);
        if (mCadence != null) mCadence.serialize(s);
        mTriggerMethod.serialize(s);
        if (mTracks != null) for (Track t : mTracks) t.serialize(s);
        if (mNotes != null) s.print("<Notes>" + Xml.escape(mNotes) + "</Notes>\n");
        if (mExtensions != null && mExtensions.length > 0) {
            s.print("<Extensions>\n");
            for (TCXExtension e : mExtensions) if (e != null) e.serialize(s);
            s.print("\n</Extensions>\n");
        }
        s.print("</Lap>\n");
    }
}
