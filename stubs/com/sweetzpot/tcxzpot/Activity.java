// Stand-in for TCXZpot (not served here): one activity: sport, id (its start time) and laps.
package com.sweetzpot.tcxzpot;

import java.util.List;

public class Activity implements TCXSerializable {
    private final Sport mSport;
    private final TCXDate mId;
    private final List<Lap> mLaps;

    public Activity(Sport sport, TCXDate id, List<Lap> laps) {
        mSport = sport;
        mId = id;
        mLaps = laps;
    }

    @Override
    public void serialize(Serializer s) {
        s.print("<Activity Sport=\"" + mSport.getValue() + "\">\n<Id>");
        mId.serialize(s);
        s.print("</Id>\n");
        if (mLaps != null) for (Lap l : mLaps) l.serialize(s);
        s.print("</Activity>\n");
    }
}
