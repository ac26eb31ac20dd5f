/*
 * Formats a float as a whole number with digit grouping; DecimalFormat rounds half-even, so 2.5
 * gives 2 and 3.5 gives 4.
 */
package com.nordabex.myhomefit.Formater;

import java.text.DecimalFormat;

public class MyValueFormatter_Integer implements ValueFormatter {
    private DecimalFormat mFormat;

    public MyValueFormatter_Integer() {
        mFormat = new DecimalFormat("###,###,###,##0");
    }

    @Override
    public String getFormattedValue(float value) {
        return mFormat.format(value);
    }
}
