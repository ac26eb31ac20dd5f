/*
 * Turns seconds into minutes:seconds, with both parts padded to at least two digits; minutes are
 * not capped at 59, so 3725 gives 62:05.
 */
package com.nordabex.myhomefit.Formater;

import java.text.DecimalFormat;

public class MyValueFormatter_Minute_Sekunde_fromSek implements ValueFormatter {
    private DecimalFormat mFormat;

    public MyValueFormatter_Minute_Sekunde_fromSek() {
        mFormat = new DecimalFormat("###,###,###,#00");
    }

    @Override
    public String getFormattedValue(float value) {
        int sekunden = (int) value;
        int minuten = sekunden / 60;
        sekunden = sekunden % 60;

        return mFormat.format(minuten) + ":" + mFormat.format(sekunden);
    }
}
