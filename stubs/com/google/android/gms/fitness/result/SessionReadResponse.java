// Stand-in for Google Fit (play-services-fitness, not served here): the answer to a session read: the sessions found and the data sets of each.
package com.google.android.gms.fitness.result;

import com.google.android.gms.common.api.Status;
import com.google.android.gms.fitness.data.DataSet;
import com.google.android.gms.fitness.data.Session;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

public final class SessionReadResponse {
    private final Map<Session, List<DataSet>> mData;
    private final Status mStatus;

    public SessionReadResponse(Map<Session, List<DataSet>> data, Status status) {
        mData = data;
        mStatus = status;
    }

    public Status getStatus() { return mStatus; }

    public List<Session> getSessions() { return new ArrayList<>(mData.keySet()); }

    public List<DataSet> getDataSet(Session session) {
        List<DataSet> sets = mData.get(session);
        if (sets == null) throw new IllegalArgumentException("Session not in this response");
        return Collections.unmodifiableList(sets);
    }
}
