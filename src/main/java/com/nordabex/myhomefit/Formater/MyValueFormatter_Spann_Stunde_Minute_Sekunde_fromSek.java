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
        // After the steps below, s holds minutes and m holds seconds. For 3725: h 1, remainder
        // 125, s 2, m 5, giving "1:02.05".
        int h = (int) value / 60 / 60;

        // rest
        int m = (int) (value - (h * 60 * 60));
        int s = (m / 60);

        // rest
        m = m - s * 60;

        return mFormat_Hour.format(h) + ":" + mFormat.format(s) + "." + mFormat.format(m);
    }
}
