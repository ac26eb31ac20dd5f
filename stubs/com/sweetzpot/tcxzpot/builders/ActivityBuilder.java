// Stand-in for TCXZpot (not served here): collects an activity's sport, id and laps.
package com.sweetzpot.tcxzpot.builders;

import com.sweetzpot.tcxzpot.Activity;
import com.sweetzpot.tcxzpot.Lap;
import com.sweetzpot.tcxzpot.Sport;
import com.sweetzpot.tcxzpot.TCXDate;

import java.util.ArrayList;
import java.util.List;

public class ActivityBuilder {
    private final Sport mSport;
    private TCXDate mId;
    private List<Lap> mLaps = new ArrayList<>();

    private ActivityBuilder(Sport sport) {
        mSport = sport;
    }

    public static ActivityBuilder activity(Sport sport) {
        return new ActivityBuilder(sport);
    }

    public ActivityBuilder withID(TCXDate id) {
        mId = id;
        return this;
    }

    public ActivityBuilder withLaps(List<Lap> laps) {
        mLaps = laps;
        return this;
    }

    /** Needs an id. */
    public Activity build() {
        if (mId == null) throw new IllegalStateException("Activity needs an ID");
        return new Activity(mSport, mId, mLaps);
    }
}
