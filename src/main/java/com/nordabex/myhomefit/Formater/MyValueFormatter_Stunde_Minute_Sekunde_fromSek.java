/*
 * Turns seconds into h:mm:ss. A single unpadded DecimalFormat serves all three parts, and a
 * leading zero is added by hand to minutes and seconds below 10.
 */
package com.nordabex.myhomefit.Formater;

import java.text.DecimalFormat;

public class MyValueFormatter_Stunde_Minute_Sekunde_fromSek implements ValueFormatter {
    private DecimalFormat mFormat;

    public MyValueFormatter_Stunde_Minute_Sekunde_fromSek() {
        mFormat = new DecimalFormat("###,###,###,##0");
    }

    @Override
    public String getFormattedValue(float value) {
        // Padding comes from the "0" prefix because mFormat has no "00". For 3725 the result is
        // "1:02:05".
        int h = (int) value / 60 / 60;

        // rest
        int sekunden = (int) (value - (h * 60 * 60));
        // Whole hours are subtracted first, so minutes stay in 0 to 59 for non-negative input; the
        // next step keeps only the seconds within the last minute.
        int minuten = (sekunden / 60);

        // rest
        sekunden = sekunden - minuten * 60;

        return mFormat.format(h) + ":" + (minuten < 10 ? "0" : "") + mFormat.format(minuten) + ":" + (sekunden < 10 ? "0" : "") + mFormat.format(sekunden);
    }
}
