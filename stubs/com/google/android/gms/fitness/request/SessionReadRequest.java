// Stand-in for Google Fit (play-services-fitness, not served here): a request to read sessions (by name/id, in a time window) with data of some types.
package com.google.android.gms.fitness.request;

import com.google.android.gms.fitness.data.DataType;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;

public final class SessionReadRequest {
    private final String mSessionName;
    private final String mSessionId;
    private final long mStartMillis;
    private final long mEndMillis;
    private final List<DataType> mDataTypes;

    private SessionReadRequest(Builder b) {
        mSessionName = b.sessionName;
        mSessionId = b.sessionId;
        mStartMillis = b.startMillis;
        mEndMillis = b.endMillis;
        mDataTypes = Collections.unmodifiableList(new ArrayList<>(b.dataTypes));
    }

    public String getSessionName() { return mSessionName; }

    public String getSessionId() { return mSessionId; }

    public List<DataType> getDataTypes() { return mDataTypes; }

    public long getStartTime(TimeUnit unit) { return unit.convert(mStartMillis, TimeUnit.MILLISECONDS); }

    public long getEndTime(TimeUnit unit) { return unit.convert(mEndMillis, TimeUnit.MILLISECONDS); }

    @Override
    public String toString() {
        return "SessionReadRequest{" + mSessionName + " " + mSessionId + " " + mStartMillis + "-" + mEndMillis + " " + mDataTypes + "}";
    }

    public static final class Builder {
        private String sessionName;
        private String sessionId;
        private long startMillis;
        private long endMillis;
        private final List<DataType> dataTypes = new ArrayList<>();

        public Builder read(DataType dataType) {
            if (!dataTypes.contains(dataType)) dataTypes.add(dataType);
            return this;
        }

        public Builder setSessionName(String name) {
            sessionName = name;
            return this;
        }

        public Builder setSessionId(String id) {
            sessionId = id;
            return this;
        }

        public Builder setTimeInterval(long start, long end, TimeUnit unit) {
            if (end < start) throw new IllegalArgumentException("Invalid time interval");
            startMillis = unit.toMillis(start);
            endMillis = unit.toMillis(end);
            return this;
        }

        /** Needs a time window. */
        public SessionReadRequest build() {
            // Only the start is checked here, so a request with no end time passes, whereas Google
            // Fit's builder also requires an end time after the start.
            if (startMillis <= 0) throw new IllegalStateException("Invalid start time");
            return new SessionReadRequest(this);
        }
    }
}
