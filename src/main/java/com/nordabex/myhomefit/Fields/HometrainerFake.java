/*
 * Thirteen selectable modes with ids 0 to 12, each tied to a label string resource. fromId and
 * fromString map a stored id or a shown label back to a constant and fall back to Aus.
 */
package com.nordabex.myhomefit.Fields;

import android.content.Context;

import com.nordabex.myhomefit.R;

public enum HometrainerFake {
    Aus(0, R.string.universaltext_aus),

    Indoor_Running(1, R.string.universaltext_indoor_running),
    Outdoor_Running(2, R.string.universaltext_outdoor_running),
    Indoor_Bike(3, R.string.universaltext_indoor_bike),
    Outdoor_Bike(4, R.string.universaltext_outdoor_bike),
    Indoor_Walking(5, R.string.universaltext_indoor_walking),
    Outdoor_Walking(6, R.string.universaltext_outdoor_walking),
    Indoor_Rowing(7, R.string.universaltext_indoor_rowing),
    Outdoor_Rowing(8, R.string.universaltext_outdoor_rowing),
    Virtual_Running(9, R.string.universaltext_virtual_running),
    Virtual_Bike(10, R.string.universaltext_virtual_bike),
    Virtual_Walking(11, R.string.universaltext_virtual_walking),
    Virtual_Rowing(12, R.string.universaltext_virtual_rowing),
    ;


    private final int mValue;
    private final int mTextResource;


    HometrainerFake(int value, int textId) {
        this.mValue = value;
        this.mTextResource = textId;
    }


    public int id() {
        return mValue;
    }

    public int textRes() {
        return mTextResource;
    }


    /**
     * Linear scan in declaration order. An unknown id such as 13 or -1 returns Aus, the same
     * result as id 0, so a miss cannot be told apart from an explicit Aus.
     */
    public static HometrainerFake fromId(int id) {
        HometrainerFake[] values = HometrainerFake.values();
        for (HometrainerFake status : values) {
            if (status.id() == id) {
                return status;
            }
        }
        return HometrainerFake.Aus;
    }

    /**
     * Resolves each label through ctx in the current locale and compares ignoring case, so a label
     * saved under another language may not match and yields Aus. A null textId never matches and
     * also yields Aus.
     */
    public static HometrainerFake fromString(Context ctx, String textId) {
        HometrainerFake[] values = HometrainerFake.values();
        for (HometrainerFake status : values) {
            if (ctx.getString(status.textRes()).equalsIgnoreCase(textId)) {
                return status;
            }
        }
        return HometrainerFake.Aus;
    }

}
