/*
 * Contract shared by all the formatters here: one float goes in and display text comes out.
 */
package com.nordabex.myhomefit.Formater;

public interface ValueFormatter {
    String getFormattedValue(float value);
}
