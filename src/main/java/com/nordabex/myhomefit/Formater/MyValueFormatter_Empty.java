/*
 * Returns a single space for every input, so any value it formats shows as blank.
 */
package com.nordabex.myhomefit.Formater;

public class MyValueFormatter_Empty implements ValueFormatter {

    @Override
    public String getFormattedValue(float value) {
        return " ";
    }
}
