/*
 * Turns a count of minutes into h:mm, adding a leading zero to minutes below 10, so 125 gives
 * 2:05.
 */
package com.nordabex.myhomefit.Formater;

import java.text.DecimalFormat;

public class MyValueFormatter_Stunde_Minute_fromMin implements ValueFormatter {
    private DecimalFormat mFormat;

    public MyValueFormatter_Stunde_Minute_fromMin() {
        mFormat = new DecimalFormat("###,###,###,##0");
    }

    @Override
    public String getFormattedValue(float value) {
        int h = (int) value / 60;
        // Any fraction of a minute is dropped by the cast.
        int m = (int) ( value - (h * 60));

        return mFormat.format(h) + ":" + (m < 10 ? "0" : "") + mFormat.format(m);
    }

}
