// Stand-in for Google Fit (play-services-fitness, not served here): a kind of fitness data: a name and the fields each point of it holds.
package com.google.android.gms.fitness.data;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public final class DataType {
    /**
     * These names lack the com.google. prefix that the library's data type names carry, e.g.
     * com.google.heart_rate.bpm.
     */
    public static final DataType TYPE_HEART_RATE_BPM = new DataType("heart_rate.bpm", Field.FIELD_BPM);
    public static final DataType TYPE_HEART_POINTS = new DataType("heart_points", Field.FIELD_INTENSITY);
    public static final DataType AGGREGATE_HEART_POINTS = new DataType("heart_points.summary", Field.FIELD_INTENSITY, Field.FIELD_DURATION);
    public static final DataType AGGREGATE_HEART_RATE_SUMMARY = new DataType("heart_rate.summary", Field.FIELD_AVERAGE, Field.FIELD_MAX, Field.FIELD_MIN);
    public static final DataType TYPE_SPEED = new DataType("speed", Field.FIELD_SPEED);
    public static final DataType AGGREGATE_SPEED_SUMMARY = new DataType("speed.summary", Field.FIELD_AVERAGE, Field.FIELD_MAX, Field.FIELD_MIN);
    public static final DataType TYPE_CYCLING_WHEEL_RPM = new DataType("cycling.wheel.rpm", Field.FIELD_RPM);
    public static final DataType TYPE_DISTANCE_DELTA = new DataType("distance.delta", Field.FIELD_DISTANCE);
    public static final DataType AGGREGATE_DISTANCE_DELTA = TYPE_DISTANCE_DELTA;
    public static final DataType AGGREGATE_CALORIES_EXPENDED = new DataType("calories.expended", Field.FIELD_CALORIES);
    public static final DataType TYPE_POWER_SAMPLE = new DataType("power.sample", Field.FIELD_WATTS);
    public static final DataType AGGREGATE_POWER_SUMMARY = new DataType("power.summary", Field.FIELD_AVERAGE, Field.FIELD_MAX, Field.FIELD_MIN);
    public static final DataType TYPE_LOCATION_SAMPLE = new DataType("location.sample", Field.FIELD_LATITUDE, Field.FIELD_LONGITUDE, Field.FIELD_ACCURACY, Field.FIELD_ALTITUDE);
    public static final DataType TYPE_ACTIVITY_SEGMENT = new DataType("activity.segment", Field.FIELD_ACTIVITY);
    public static final DataType AGGREGATE_MOVE_MINUTES = new DataType("active_minutes", Field.FIELD_DURATION);

    private final String mName;
    private final List<Field> mFields;

    private DataType(String name, Field... fields) {
        mName = name;
        mFields = Collections.unmodifiableList(Arrays.asList(fields));
    }

    public String getName() { return mName; }

    public List<Field> getFields() { return mFields; }

    /** Position of the field in this type; IllegalArgumentException if the type has no such field. */
    public int indexOf(Field field) {
        int i = mFields.indexOf(field);
        if (i < 0) throw new IllegalArgumentException(field + " is not a field of " + mName);
        return i;
    }

    @Override
    public String toString() { return "DataType{" + mName + mFields + "}"; }
}
