package com.nordabex.myhomefit.Formater;

import java.text.DecimalFormat;

public class MyValueFormatter_Stunde_Minute_Sekunde_fromSek implements ValueFormatter {
    private DecimalFormat mFormat;

    public MyValueFormatter_Stunde_Minute_Sekunde_fromSek() {
        mFormat = new DecimalFormat("###,###,###,##0");
    }

    @Override
    public String getFormattedValue(float value) {
        // After the steps below, s holds minutes and m holds seconds. Padding comes from the "0"
        // prefix because mFormat has no "00". For 3725 the result is "1:02:05".
        int h = (int) value / 60 / 60;

        // rest
        int m = (int) (value - (h * 60 * 60));
        int s = (m / 60);

        // rest
        m = m - s * 60;

        return mFormat.format(h) + ":" + (s < 10 ? "0" : "") + mFormat.format(s) + ":" + (m < 10 ? "0" : "") + mFormat.format(m);
    }
}
