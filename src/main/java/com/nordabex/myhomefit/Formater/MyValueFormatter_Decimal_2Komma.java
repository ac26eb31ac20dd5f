/*
 * Renders a float with exactly two decimal places and digit grouping; NaN is first replaced by 0,
 * so it prints as 0.00 and not as the NaN symbol.
 */
package com.nordabex.myhomefit.Formater;

import java.text.DecimalFormat;

public class MyValueFormatter_Decimal_2Komma implements ValueFormatter {
    private DecimalFormat mFormat;

    public MyValueFormatter_Decimal_2Komma() {
        mFormat = new DecimalFormat("###,###,###,##0.00");
    }

    @Override
    public String getFormattedValue(float value) {
        if ( Float.isNaN(value) ) value = 0;

        return mFormat.format(value);
    }
}
