// Stand-in for the Polar BLE SDK (not served here): thrown for a bad device id or argument.
package com.polar.sdk.api.errors;

public class PolarInvalidArgument extends Exception {
    public PolarInvalidArgument(String message) {
        super(message);
    }
}
