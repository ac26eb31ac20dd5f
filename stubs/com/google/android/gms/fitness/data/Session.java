// Stand-in for Google Fit (play-services-fitness, not served here): a workout session (name, identifier, description, activity, start and end).
package com.google.android.gms.fitness.data;

import java.util.concurrent.TimeUnit;

public final class Session {
    private final String mName;
    private final String mIdentifier;
    private final String mDescription;
    private final String mActivity;
    private final long mStartMillis;
    private final long mEndMillis;

    private Session(Builder b) {
        mName = b.name;
        mIdentifier = b.identifier;
        mDescription = b.description;
        mActivity = b.activity;
        mStartMillis = b.startMillis;
        mEndMillis = b.endMillis;
    }

    public String getName() { return mName; }

    public String getIdentifier() { return mIdentifier; }

    public String getDescription() { return mDescription; }

    public String getActivity() { return mActivity; }

    public long getStartTime(TimeUnit unit) { return unit.convert(mStartMillis, TimeUnit.MILLISECONDS); }

    public long getEndTime(TimeUnit unit) { return unit.convert(mEndMillis, TimeUnit.MILLISECONDS); }

    @Override
    public String toString() {
        return "Session{" + mIdentifier + " " + mName + " " + mActivity + " " + mStartMillis + "-" + mEndMillis + "}";
    }

    public static final class Builder {
        private String name;
        private String identifier;
        private String description = "";
        private String activity;
        private long startMillis;
        private long endMillis;

        public Builder setName(String name) {
            this.name = name;
            return this;
        }

        public Builder setIdentifier(String identifier) {
            this.identifier = identifier;
            return this;
        }

        public Builder setDescription(String description) {
            this.description = description;
            return this;
        }

        public Builder setActivity(String activity) {
            this.activity = activity;
            return this;
        }

        public Builder setStartTime(long time, TimeUnit unit) {
            startMillis = unit.toMillis(time);
            return this;
        }

        public Builder setEndTime(long time, TimeUnit unit) {
            endMillis = unit.toMillis(time);
            return this;
        }

        /** Needs a start time; an end time, if set, may not lie before it. */
        public Session build() {
            if (startMillis <= 0) throw new IllegalStateException("Start time should be specified");
            // An end time equal to the start time passes this check. Google Fit's builder requires
            // the end to be later than the start.
            if (endMillis != 0 && endMillis < startMillis) throw new IllegalStateException("End time before start time");
            return new Session(this);
        }
    }
}
