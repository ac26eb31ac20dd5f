// Stand-in for Google Direction Library (not served here): one route of a directions answer.
package com.akexorcist.googledirection.model;

import java.util.List;

public class Route {
    private final List<Leg> mLegs;

    public Route(List<Leg> legs) {
        mLegs = legs;
    }

    public List<Leg> getLegList() { return mLegs; }
}
