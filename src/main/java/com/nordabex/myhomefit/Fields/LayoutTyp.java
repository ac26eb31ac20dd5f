/*
 * Four layout constants with ids 0 to 3, and fromId maps an id back by linear scan, returning
 * NORMAL for any id outside that range.
 */
package com.nordabex.myhomefit.Fields;

public enum LayoutTyp {
    NORMAL(0),
    SMALL(1),
    FLOAT(2),
    BIG(3);

    private int mValue;


    LayoutTyp(int id) {
        this.mValue = id;
    }


    public int id() {
        return mValue;
    }


    public static LayoutTyp fromId(int id) {
        LayoutTyp[] values = LayoutTyp.values();
        for (LayoutTyp status : values) {
            if (status.id() == id) {
                return status;
            }
        }
        return LayoutTyp.NORMAL;
    }

}
