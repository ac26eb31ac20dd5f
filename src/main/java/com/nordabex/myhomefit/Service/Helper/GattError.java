/*
 * Turns the integer status codes of Bluetooth GATT callbacks into fixed upper-case texts for log
 * lines. It keeps two tables because the same number reads differently per callback. For example,
 * 0x08 is a connection timeout in parseConnectionError but missing authorization in parse, while
 * 0x85 is GATT ERROR in both.
 */
package com.nordabex.myhomefit.Service.Helper;

/**
 * Texts for the status codes that BluetoothGattCallback hands over (Bluetooth core and Android
 * stack codes), for the log.
 */
public final class GattError {

    /**
     * Only static helpers exist, so the private constructor keeps instances from being made.
     */
    private GattError() {
    }

    /** Status of onConnectionStateChange. */
    public static String parseConnectionError(final int error) {
        // A code without a case, such as 0x02, ends in the default even though parse has a text
        // for it.
        switch (error) {
            case 0x00: return "SUCCESS";
            case 0x01: return "GATT CONN L2C FAILURE";
            case 0x08: return "GATT CONN TIMEOUT";
            case 0x13: return "GATT CONN TERMINATE PEER USER";
            case 0x16: return "GATT CONN TERMINATE LOCAL HOST";
            case 0x22: return "GATT CONN LMP TIMEOUT";
            case 0x3E: return "GATT CONN FAIL ESTABLISH";
            case 0x85: return "GATT ERROR";
            case 0x100: return "GATT CONN CANCEL";
            // Unmatched codes keep their decimal value, e.g. 0x3F gives "UNKNOWN (63)", so the raw
            // number still reaches the log.
            default: return "UNKNOWN (" + error + ")";
        }
    }

    /** Status of a read, write or descriptor operation. */
    public static String parse(final int error) {
        // Uuids.statusString calls this for every status other than success. Codes 0x12 to 0x7F
        // and 0x90 to 0xFC have no case and end in the default.
        switch (error) {
            case 0x00: return "GATT SUCCESS";
            case 0x01: return "GATT INVALID HANDLE";
            case 0x02: return "GATT READ NOT PERMIT";
            case 0x03: return "GATT WRITE NOT PERMIT";
            case 0x04: return "GATT INVALID PDU";
            case 0x05: return "GATT INSUF AUTHENTICATION";
            case 0x06: return "GATT REQ NOT SUPPORTED";
            case 0x07: return "GATT INVALID OFFSET";
            case 0x08: return "GATT INSUF AUTHORIZATION";
            case 0x09: return "GATT PREPARE Q FULL";
            case 0x0A: return "GATT NOT FOUND";
            case 0x0B: return "GATT NOT LONG";
            case 0x0C: return "GATT INSUF KEY SIZE";
            case 0x0D: return "GATT INVALID ATTR LEN";
            case 0x0E: return "GATT ERR UNLIKELY";
            case 0x0F: return "GATT INSUF ENCRYPTION";
            case 0x10: return "GATT UNSUPPORT GRP TYPE";
            case 0x11: return "GATT INSUF RESOURCE";
            case 0x80: return "GATT NO RESOURCES";
            case 0x81: return "GATT INTERNAL ERROR";
            case 0x82: return "GATT WRONG STATE";
            case 0x83: return "GATT DB FULL";
            case 0x84: return "GATT BUSY";
            case 0x85: return "GATT ERROR";
            case 0x86: return "GATT CMD STARTED";
            case 0x87: return "GATT ILLEGAL PARAMETER";
            case 0x88: return "GATT PENDING";
            case 0x89: return "GATT AUTH FAIL";
            case 0x8A: return "GATT MORE";
            case 0x8B: return "GATT INVALID CFG";
            case 0x8C: return "GATT SERVICE STARTED";
            case 0x8D: return "GATT ENCRYPTED NO MITM";
            case 0x8E: return "GATT NOT ENCRYPTED";
            case 0x8F: return "GATT CONGESTED";
            case 0xFD: return "GATT CCCD CFG ERROR";
            case 0xFE: return "GATT PROCEDURE IN PROGRESS";
            case 0xFF: return "GATT VALUE OUT OF RANGE";
            // 0x100, which parseConnectionError names, has no case here and prints as "UNKNOWN
            // (256)".
            case 0x101: return "GATT FAILURE";
            default: return "UNKNOWN (" + error + ")";
        }
    }
}
