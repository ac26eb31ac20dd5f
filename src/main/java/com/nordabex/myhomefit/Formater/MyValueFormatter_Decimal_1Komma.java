/*
 * Renders a float with exactly one decimal place and digit grouping, so 1234.56 becomes 1,234.6 in
 * an English locale and NaN prints as 0.0.
 */
package com.nordabex.myhomefit.Formater;

import java.text.DecimalFormat;

public class MyValueFormatter_Decimal_1Komma implements ValueFormatter {
    private DecimalFormat mFormat;

    public MyValueFormatter_Decimal_1Komma() {
        mFormat = new DecimalFormat("###,###,###,##0.0");
    }

    @Override
    public String getFormattedValue(float value) {
        if ( Float.isNaN(value) ) value = 0;

        return mFormat.format(value);
    }
}
