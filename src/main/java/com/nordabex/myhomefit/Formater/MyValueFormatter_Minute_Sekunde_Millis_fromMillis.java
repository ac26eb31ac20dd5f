/*
 * Turns milliseconds into mm:ss.fff, with minutes and seconds padded to two digits and the
 * milliseconds to three.
 */
package com.nordabex.myhomefit.Formater;

import java.text.DecimalFormat;

public class MyValueFormatter_Minute_Sekunde_Millis_fromMillis implements ValueFormatter {
    private DecimalFormat mFormat;

    public MyValueFormatter_Minute_Sekunde_Millis_fromMillis() {
        mFormat = new DecimalFormat("###,###,###,#00");
    }

    @Override
    public String getFormattedValue(float value) {
        // The cast binds before %, so for 75250 millis is 250, then seconds are 75, minutes 1 and
        // the remaining seconds 15, giving 01:15.250.
        int millis = (int) value % 1000;
        int sekunden = (int) (value / 1000);
        int minuten = sekunden / 60;
        sekunden = sekunden % 60;

        return mFormat.format(minuten) + ":" + mFormat.format(sekunden) + "." + new DecimalFormat("000").format(millis);
    }
}
