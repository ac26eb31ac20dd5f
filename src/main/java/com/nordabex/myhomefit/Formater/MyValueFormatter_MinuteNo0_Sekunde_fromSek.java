/*
 * Turns a count of seconds into minutes:seconds, with the minutes left unpadded and the seconds
 * padded to two digits.
 */
package com.nordabex.myhomefit.Formater;

import java.text.DecimalFormat;

// Zeige Minuten ohne führende Null an, z.B. "0:15"
public class MyValueFormatter_MinuteNo0_Sekunde_fromSek implements ValueFormatter {
    private DecimalFormat mFormat_Minute;
    private DecimalFormat mFormat;

    public MyValueFormatter_MinuteNo0_Sekunde_fromSek() {
        mFormat = new DecimalFormat("###,###,###,#00");
        mFormat_Minute = new DecimalFormat("###,###,###,##0");
    }

    @Override
    public String getFormattedValue(float value) {
        // The cast drops any fraction, so 75.9 becomes 75, which splits into 1 minute and 15
        // seconds and is shown as 1:15.
        int sekunden = (int) value;
        int minuten = sekunden / 60;
        sekunden = sekunden % 60;

        return mFormat_Minute.format(minuten) + ":" + mFormat.format(sekunden);
    }
}
