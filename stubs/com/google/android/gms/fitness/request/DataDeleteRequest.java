// Stand-in for Google Fit (play-services-fitness, not served here): a request to delete fitness data and/or sessions in a time window.
package com.google.android.gms.fitness.request;

import com.google.android.gms.fitness.data.Session;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;

public final class DataDeleteRequest {
    private final long mStartMillis;
    private final long mEndMillis;
    private final boolean mDeleteAllData;
    private final boolean mDeleteAllSessions;
    private final List<Session> mSessions;

    private DataDeleteRequest(Builder b) {
        mStartMillis = b.startMillis;
        mEndMillis = b.endMillis;
        mDeleteAllData = b.deleteAllData;
        mDeleteAllSessions = b.deleteAllSessions;
        mSessions = Collections.unmodifiableList(new ArrayList<>(b.sessions));
    }

    public long getStartTime(TimeUnit unit) { return unit.convert(mStartMillis, TimeUnit.MILLISECONDS); }

    public long getEndTime(TimeUnit unit) { return unit.convert(mEndMillis, TimeUnit.MILLISECONDS); }

    public boolean deleteAllData() { return mDeleteAllData; }

    public boolean deleteAllSessions() { return mDeleteAllSessions; }

    public List<Session> getSessions() { return mSessions; }

    @Override
    public String toString() {
        return "DataDeleteRequest{" + mStartMillis + "-" + mEndMillis + (mDeleteAllData ? " allData" : "")
                + (mDeleteAllSessions ? " allSessions" : "") + " sessions=" + mSessions + "}";
    }

    public static final class Builder {
        private long startMillis;
        private long endMillis;
        private boolean deleteAllData;
        private boolean deleteAllSessions;
        private final List<Session> sessions = new ArrayList<>();

        public Builder setTimeInterval(long start, long end, TimeUnit unit) {
            if (start <= 0 || end < start) throw new IllegalArgumentException("Invalid time interval");
            startMillis = unit.toMillis(start);
            endMillis = unit.toMillis(end);
            return this;
        }

        public Builder deleteAllData() {
            deleteAllData = true;
            return this;
        }

        public Builder deleteAllSessions() {
            deleteAllSessions = true;
            return this;
        }

        public Builder addSession(Session session) {
            sessions.add(session);
            return this;
        }

        /** Needs a time window. */
        public DataDeleteRequest build() {
            // This stub checks only the time window, but the library also requires data sources,
            // data types or sessions to delete.
            if (startMillis <= 0) throw new IllegalStateException("Must specify a valid time interval");
            return new DataDeleteRequest(this);
        }
    }
}
