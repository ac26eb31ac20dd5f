/*
 * Formats a float as a grouped whole number, but returns an empty string for anything below 1.
 */
package com.nordabex.myhomefit.Formater;

import java.text.DecimalFormat;

public class MyValueFormatter_Integer_EmptyZero implements ValueFormatter {
    private DecimalFormat mFormat;

    public MyValueFormatter_Integer_EmptyZero() {
        mFormat = new DecimalFormat("###,###,###,##0");
    }

    @Override
    public String getFormattedValue(float value) {
        // This covers zero, negatives and fractions such as 0.6, which would otherwise round up to
        // 1.
        if ( value < 1 )
            return "";
        return mFormat.format(value);
    }
}
