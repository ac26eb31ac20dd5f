// Stand-in for Google Fit (play-services-fitness, not served here): one reading of a data source: a value per field of its data type, at a time or over an interval.
package com.google.android.gms.fitness.data;

import java.util.concurrent.TimeUnit;

public final class DataPoint {
    private final DataSource mSource;
    private final Value[] mValues;
    private long mStartNanos;
    private long mEndNanos;

    DataPoint(DataSource source) {
        mSource = source;
        java.util.List<Field> fields = source.getDataType().getFields();
        mValues = new Value[fields.size()];
        for (int i = 0; i < mValues.length; i++) mValues[i] = new Value(fields.get(i).getFormat());
    }

    public static Builder builder(DataSource source) {
        return new Builder(source);
    }

    public DataSource getDataSource() { return mSource; }

    public DataType getDataType() { return mSource.getDataType(); }

    /** The value of a field of this point's type (IllegalArgumentException for another field). */
    public Value getValue(Field field) {
        return mValues[getDataType().indexOf(field)];
    }

    public DataPoint setTimestamp(long timestamp, TimeUnit unit) {
        mEndNanos = unit.toNanos(timestamp);
        mStartNanos = 0;
        return this;
    }

    public DataPoint setTimeInterval(long start, long end, TimeUnit unit) {
        if (end < start) throw new IllegalArgumentException("end before start");
        mStartNanos = unit.toNanos(start);
        mEndNanos = unit.toNanos(end);
        return this;
    }

    public long getTimestamp(TimeUnit unit) { return unit.convert(mEndNanos, TimeUnit.NANOSECONDS); }

    public long getStartTime(TimeUnit unit) { return unit.convert(mStartNanos, TimeUnit.NANOSECONDS); }

    public long getEndTime(TimeUnit unit) { return unit.convert(mEndNanos, TimeUnit.NANOSECONDS); }

    boolean hasTime() { return mEndNanos > 0; }

    @Override
    public String toString() {
        StringBuilder s = new StringBuilder("DataPoint{" + getDataType().getName());
        for (int i = 0; i < mValues.length; i++) s.append(' ').append(getDataType().getFields().get(i)).append('=').append(mValues[i]);
        return s.append(" @").append(mStartNanos).append('-').append(mEndNanos).append('}').toString();
    }

    public static final class Builder {
        private final DataPoint mPoint;

        private Builder(DataSource source) {
            mPoint = new DataPoint(source);
        }

        public Builder setField(Field field, float value) {
            // This stub sets a float into a field of any format, whereas the library's Value
            // rejects a field that is not in float format.
            mPoint.getValue(field).setFloat(value);
            return this;
        }

        public Builder setField(Field field, int value) {
            // This stub also skips the int format check that the library's Value makes.
            mPoint.getValue(field).setInt(value);
            return this;
        }

        public Builder setActivityField(Field field, String activity) {
            // The library turns the activity name into an int code for its int-format field, but
            // this stub keeps the text.
            mPoint.getValue(field).setActivity(activity);
            return this;
        }

        public Builder setTimestamp(long timestamp, TimeUnit unit) {
            mPoint.setTimestamp(timestamp, unit);
            return this;
        }

        public Builder setTimeInterval(long start, long end, TimeUnit unit) {
            mPoint.setTimeInterval(start, end, unit);
            return this;
        }

        /** Needs a time (timestamp or interval). */
        public DataPoint build() {
            if (!mPoint.hasTime()) throw new IllegalStateException("DataPoint needs a timestamp or time interval");
            return mPoint;
        }
    }
}
