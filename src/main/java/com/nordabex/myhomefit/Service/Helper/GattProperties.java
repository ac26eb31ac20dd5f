/*
 * Names the eight single-bit characteristic property flags and turns a property bitmask into their
 * names.
 */
package com.nordabex.myhomefit.Service.Helper;

public class GattProperties {
    public static final int PROPERTY_BROADCAST      = 0x01;
    public static final int PROPERTY_READ           = 0x02;
    public static final int PROPERTY_WRITE_NO_RESPONSE  = 0x04;
    public static final int PROPERTY_WRITE          = 0x08;
    public static final int PROPERTY_NOTIFY         = 0x10;
    public static final int PROPERTY_INDICATE       = 0x20;
    public static final int PROPERTY_SIGNED_WRITE   = 0x40;
    public static final int PROPERTY_EXTENDED_PROPS = 0x80;

    /**
     * Checks bits from 0x01 upward and joins the names with commas, so 0x12 gives "READ,NOTIFY", 0
     * gives an empty string, and bits above 0x80 are ignored. The tests use literals, not the
     * constants above, so both must change together.
     */
    public static String parse(int bitmask){
        String properties = "";
        if((bitmask&0x01) == 0x01){
            properties += "BROADCAST" + ",";
        }
        if((bitmask&0x02) == 0x02){
            properties += "READ" + ",";
        }
        if((bitmask&0x04) == 0x04){
            properties += "WRITE_NO_RESPONSE" + ",";
        }
        if((bitmask&0x08) == 0x08){
            properties += "WRITE" + ",";
        }
        if((bitmask&0x10) == 0x10){
            properties += "NOTIFY" + ",";
        }
        if((bitmask&0x20) == 0x20){
            properties += "INDICATE" + ",";
        }
        if((bitmask&0x40) == 0x40){
            properties += "SIGNED_WRITE" + ",";
        }
        if((bitmask&0x80) == 0x80){
            properties += "EXTENDED_PROPS" + ",";
        }
        // Drops the trailing comma; the guard avoids calling substring(0, -1) on an empty result.
        if(!properties.isEmpty()){
            properties = properties.substring(0, properties.length() - 1);
        }
        return properties;
    }
}
