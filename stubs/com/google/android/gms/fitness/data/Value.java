// Stand-in for Google Fit (play-services-fitness, not served here): the value of one field of a data point (float, int or activity text).
package com.google.android.gms.fitness.data;

public final class Value {
    private final int mFormat;
    private boolean mSet;
    private float mFloat;
    private int mInt;
    private String mString;

    Value(int format) {
        mFormat = format;
    }

    public boolean isSet() { return mSet; }

    public int getFormat() { return mFormat; }

    public void setFloat(float value) {
        mFloat = value;
        mInt = (int) value;
        mSet = true;
    }

    public void setInt(int value) {
        mInt = value;
        mFloat = value;
        mSet = true;
    }

    public void setActivity(String activity) {
        mString = activity;
        mSet = true;
    }

    public float asFloat() { return mFloat; }

    public int asInt() { return mInt; }

    public String asActivity() { return mString; }

    @Override
    public String toString() {
        if (!mSet) return "unset";
        if (mFormat == Field.FORMAT_STRING) return mString;
        return mFormat == Field.FORMAT_INT32 ? String.valueOf(mInt) : String.valueOf(mFloat);
    }
}
