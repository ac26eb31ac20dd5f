/*
 * Layout choices keyed by integer ids. fromId scans the values for a match and falls back to
 * NORMAL when none matches.
 */
package com.nordabex.myhomefit.Fields;

public enum SportLayout {
    NORMAL(0),
    FLOATING(1),
    BIG(2),
    TARGET(3);

    private int mValue;

    SportLayout(int value) {
        mValue = value;
    }

    public int id() {
        return mValue;
    }

    public static SportLayout fromId(int id) {
        for (SportLayout layout : values()) {
            if (layout.mValue == id) return layout;
        }
        return NORMAL;
    }
}
