/*
 * Two control modes, each with an id, a fixed string and a label resource. fromId and
 * fromDeviceString map stored values back to a mode and default to MANUELL when nothing matches.
 */
package com.nordabex.myhomefit.Fields;

import android.content.Context;

import com.nordabex.myhomefit.R;

public enum ModusRegelung {
    //Bitte wegen der Übersicht bei den ENUM oben im Bereich erweitern
    MANUELL(0, "Manuell", R.string.universaltext_manuell),
    /**
     * AUTO uses id 2, not 1, so fromId(1) finds nothing and returns MANUELL.
     */
    AUTO(2, "Auto", R.string.universaltext_automatic);

    private final int mValue;
    private final String mModusRegulungString;
    private final int mTextResource;


    ModusRegelung(int value, String modusRegulungString, int textId) {
        this.mValue = value;
        this.mModusRegulungString = modusRegulungString;
        this.mTextResource = textId;
    }


    public int id() {
        return mValue;
    }

    public int textRes() {
        return mTextResource;
    }

    /**
     * Resolves the label through ctx, which gives the text in the app's current locale.
     */
    public String getTextStringRes(Context ctx) {
        return ctx.getString(mTextResource);
    }

    public String getModusRegulungString() {
        return mModusRegulungString;
    }


    public static ModusRegelung fromId(int id) {
        ModusRegelung[] values = ModusRegelung.values();
        for (ModusRegelung status : values) {
            if (status.id() == id) {
                return status;
            }
        }
        return ModusRegelung.MANUELL;
    }

    /**
     * Compares ignoring case against "Manuell" or "Auto", so "AUTO" matches, while null or any
     * other string gives MANUELL.
     */
    public static ModusRegelung fromDeviceString(String modusReg) {
        ModusRegelung[] values = ModusRegelung.values();
        for (ModusRegelung status : values) {
            if (status.getModusRegulungString().equalsIgnoreCase(modusReg)) {
                return status;
            }
        }
        return ModusRegelung.MANUELL;
    }
}
