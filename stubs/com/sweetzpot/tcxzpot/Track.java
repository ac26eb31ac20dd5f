// Stand-in for TCXZpot (not served here): the trackpoints of (part of) a lap, in order.
package com.sweetzpot.tcxzpot;

import java.util.ArrayList;
import java.util.List;

public class Track implements TCXSerializable {
    private final List<Trackpoint> mPoints = new ArrayList<>();

    public Track() {
    }

    public void add(Trackpoint trackpoint) {
        mPoints.add(trackpoint);
    }

    @Override
    public void serialize(Serializer s) {
        s.print("<Track>\n");
        for (Trackpoint p : mPoints) p.serialize(s);
        s.print("</Track>\n");
    }
}
