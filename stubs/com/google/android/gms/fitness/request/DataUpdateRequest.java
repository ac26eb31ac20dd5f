// Stand-in for Google Fit (play-services-fitness, not served here): a request to replace the stored data of a data set's source in a time window.
package com.google.android.gms.fitness.request;

import com.google.android.gms.fitness.data.DataSet;

import java.util.concurrent.TimeUnit;

/**
 * Unlike Google Fit's builder, which also rejects a request whose time interval was never set,
 * this build() checks only that a data set was given.
 */
public final class DataUpdateRequest {
    private final DataSet mDataSet;
    private final long mStartMillis;
    private final long mEndMillis;

    private DataUpdateRequest(Builder b) {
        mDataSet = b.dataSet;
        mStartMillis = b.startMillis;
        mEndMillis = b.endMillis;
    }

    public DataSet getDataSet() { return mDataSet; }

    public long getStartTime(TimeUnit unit) { return unit.convert(mStartMillis, TimeUnit.MILLISECONDS); }

    public long getEndTime(TimeUnit unit) { return unit.convert(mEndMillis, TimeUnit.MILLISECONDS); }

    @Override
    public String toString() { return "DataUpdateRequest{" + mDataSet + " " + mStartMillis + "-" + mEndMillis + "}"; }

    public static final class Builder {
        private DataSet dataSet;
        private long startMillis;
        private long endMillis;

        public Builder setDataSet(DataSet dataSet) {
            this.dataSet = dataSet;
            return this;
        }

        public Builder setTimeInterval(long start, long end, TimeUnit unit) {
            if (end < start) throw new IllegalArgumentException("Invalid time interval");
            startMillis = unit.toMillis(start);
            endMillis = unit.toMillis(end);
            return this;
        }

        /** Needs a data set. */
        public DataUpdateRequest build() {
            if (dataSet == null) throw new IllegalStateException("Must set the data set");
            return new DataUpdateRequest(this);
        }
    }
}
