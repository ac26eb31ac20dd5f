// Stand-in for Google Fit (play-services-fitness, not served here): a request to store a session with its data sets.
package com.google.android.gms.fitness.request;

import com.google.android.gms.fitness.data.DataSet;
import com.google.android.gms.fitness.data.Session;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class SessionInsertRequest {
    private final Session mSession;
    private final List<DataSet> mDataSets;

    private SessionInsertRequest(Builder b) {
        mSession = b.session;
        mDataSets = Collections.unmodifiableList(new ArrayList<>(b.dataSets));
    }

    public Session getSession() { return mSession; }

    public List<DataSet> getDataSets() { return mDataSets; }

    @Override
    public String toString() { return "SessionInsertRequest{" + mSession + " " + mDataSets + "}"; }

    public static final class Builder {
        private Session session;
        private final List<DataSet> dataSets = new ArrayList<>();

        public Builder setSession(Session session) {
            this.session = session;
            return this;
        }

        public Builder addDataSet(DataSet dataSet) {
            if (dataSet == null) throw new IllegalArgumentException("Must specify a valid data set");
            dataSets.add(dataSet);
            return this;
        }

        /** Needs a session. */
        public SessionInsertRequest build() {
            // Only a missing session is rejected here, while Google Fit's builder also refuses a
            // session that has no end time.
            if (session == null) throw new IllegalStateException("Must specify a valid session");
            return new SessionInsertRequest(this);
        }
    }
}
