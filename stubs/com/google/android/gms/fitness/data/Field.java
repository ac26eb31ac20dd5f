// Stand-in for Google Fit (play-services-fitness, not served here): a named value field of a fitness data type.
package com.google.android.gms.fitness.data;

public final class Field {
    public static final int FORMAT_INT32 = 1;
    public static final int FORMAT_FLOAT = 2;
    public static final int FORMAT_STRING = 3;

    /**
     * The library gives this field int format and stores each activity as an int code, while this
     * stub keeps it as text.
     */
    public static final Field FIELD_ACTIVITY = new Field("activity", FORMAT_STRING);
    public static final Field FIELD_BPM = new Field("bpm", FORMAT_FLOAT);
    public static final Field FIELD_INTENSITY = new Field("intensity", FORMAT_FLOAT);
    public static final Field FIELD_DURATION = new Field("duration", FORMAT_INT32);
    public static final Field FIELD_SPEED = new Field("speed", FORMAT_FLOAT);
    public static final Field FIELD_RPM = new Field("rpm", FORMAT_FLOAT);
    public static final Field FIELD_WATTS = new Field("watts", FORMAT_FLOAT);
    public static final Field FIELD_DISTANCE = new Field("distance", FORMAT_FLOAT);
    public static final Field FIELD_CALORIES = new Field("calories", FORMAT_FLOAT);
    public static final Field FIELD_AVERAGE = new Field("average", FORMAT_FLOAT);
    public static final Field FIELD_MIN = new Field("min", FORMAT_FLOAT);
    public static final Field FIELD_MAX = new Field("max", FORMAT_FLOAT);
    public static final Field FIELD_LATITUDE = new Field("latitude", FORMAT_FLOAT);
    public static final Field FIELD_LONGITUDE = new Field("longitude", FORMAT_FLOAT);
    public static final Field FIELD_ACCURACY = new Field("accuracy", FORMAT_FLOAT);
    public static final Field FIELD_ALTITUDE = new Field("altitude", FORMAT_FLOAT);

    private final String mName;
    private final int mFormat;

    private Field(String name, int format) {
        mName = name;
        mFormat = format;
    }

    public String getName() { return mName; }

    public int getFormat() { return mFormat; }

    @Override
    public String toString() { return mName; }
}
