/*
 * Turns seconds into hours, minutes and seconds, joined as h:mm.ss with a dot before the seconds;
 * hours are unpadded, minutes and seconds have two digits.
 */
package com.nordabex.myhomefit.Formater;

import java.text.DecimalFormat;

public class MyValueFormatter_Spann_Stunde_Minute_Sekunde_fromSek implements ValueFormatter {
    private DecimalFormat mFormat;
    private DecimalFormat mFormat_Hour;

    public MyValueFormatter_Spann_Stunde_Minute_Sekunde_fromSek() {
        mFormat = new DecimalFormat("###,###,###,#00");
        mFormat_Hour = new DecimalFormat("###,###,###,##0");
    }

    @Override
    public String getFormattedValue(float value) {
        // For 3725: h 1, remainder 125, minuten 2, sekunden 5, giving "1:02.05".
        int h = (int) value / 60 / 60;

        // rest
        int sekunden = (int) (value - (h * 60 * 60));
        // Minutes come from what is left after the whole hours are removed, so they stay below 60
        // for non-negative input.
        int minuten = (sekunden / 60);

        // rest
        sekunden = sekunden - minuten * 60;

        return mFormat_Hour.format(h) + ":" + mFormat.format(minuten) + "." + mFormat.format(sekunden);
    }
}
