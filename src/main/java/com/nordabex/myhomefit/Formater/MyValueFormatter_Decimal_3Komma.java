/*
 * Renders a float with exactly three decimal places and digit grouping, so 2.5 becomes 2.500; NaN
 * is replaced by 0 and prints as 0.000.
 */
package com.nordabex.myhomefit.Formater;

import java.text.DecimalFormat;

public class MyValueFormatter_Decimal_3Komma implements ValueFormatter {
    private DecimalFormat mFormat;

    public MyValueFormatter_Decimal_3Komma() {
        mFormat = new DecimalFormat("###,###,###,##0.000");
    }

    @Override
    public String getFormattedValue(float value) {
        if ( Float.isNaN(value) ) value = 0;

        return mFormat.format(value);
    }
}
