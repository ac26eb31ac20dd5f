// Stand-in for Google Fit (play-services-fitness, not served here): the data points of one data source.
package com.google.android.gms.fitness.data;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

public final class DataSet {
    private final DataSource mSource;
    private final List<DataPoint> mPoints = new ArrayList<>();

    private DataSet(DataSource source) {
        mSource = source;
    }

    public static DataSet create(DataSource source) {
        if (source == null) throw new NullPointerException("DataSource");
        return new DataSet(source);
    }

    public static Builder builder(DataSource source) {
        return new Builder(create(source));
    }

    /** A new point of this set's source, not yet added. */
    public DataPoint createDataPoint() {
        return new DataPoint(mSource);
    }

    /** Adds a point; it must be of this set's data type. */
    public void add(DataPoint point) {
        // Only the data type is compared here, by reference. Google Fit's DataSet also rejects a
        // point whose timestamps or field values are not valid.
        if (point.getDataType() != mSource.getDataType())
            throw new IllegalArgumentException("DataPoint of " + point.getDataType().getName() + " in a set of " + mSource.getDataType().getName());
        mPoints.add(point);
    }

    public List<DataPoint> getDataPoints() { return Collections.unmodifiableList(mPoints); }

    public DataSource getDataSource() { return mSource; }

    public DataType getDataType() { return mSource.getDataType(); }

    public boolean isEmpty() { return mPoints.isEmpty(); }

    @Override
    public String toString() { return "DataSet{" + mSource + " " + mPoints.size() + " points}"; }

    public static final class Builder {
        private final DataSet mSet;

        private Builder(DataSet set) {
            mSet = set;
        }

        public Builder add(DataPoint point) {
            mSet.add(point);
            return this;
        }

        public Builder addAll(Collection<DataPoint> points) {
            for (DataPoint p : points) mSet.add(p);
            return this;
        }

        public DataSet build() { return mSet; }
    }
}
