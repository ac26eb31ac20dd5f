/*
 * Static metric–imperial conversions; each pair multiplies by one factor and divides by it to go
 * back, so 10 km gives 6.2137 miles and converts back to 10.
 */
package com.nordabex.myhomefit.Service.Devices.Pafers;

public class UnitUtil {
    public static double km2mile(double km){
        return  km * 0.62137;
    }
    public static double mile2km(double mile){
        return  mile / 0.62137;
    }
    public static double kg2pound(double kg){
        return  kg * 2.20462;
    }
    public static double pound2kg(double pound){
        return  pound / 2.20462;
    }
    public static double cm2inch(double cm){
        return  cm * 0.3937;
    }
    public static double inch2cm(double inch){
        return  inch / 0.3937;
    }
}
