// Stand-in for TCXZpot (not served here): the activities of a TCX document.
package com.sweetzpot.tcxzpot;

import com.sweetzpot.tcxzpot.builders.ActivityBuilder;

import java.util.ArrayList;
import java.util.List;

public class Activities implements TCXSerializable {
    private final List<Activity> mActivities;

    public Activities(List<Activity> activities) {
        mActivities = activities;
    }

    public static Activities activities(ActivityBuilder... builders) {
        List<Activity> list = new ArrayList<>();
        for (ActivityBuilder b : builders) list.add(b.build());
        return new Activities(list);
    }

    @Override
    public void serialize(Serializer s) {
        s.print("<Activities>\n");
        for (Activity a : mActivities) a.serialize(s);
        s.print("</Activities>\n");
    }
}
