/*
 * Pairs fourteen constants with ids 0 to 13 and name strings, and looks them up by id or by name,
 * returning Undefiniert for anything that does not match.
 */
package com.nordabex.myhomefit.Fields;

public enum ProgramZielTyp {
    Undefiniert(0,"Undefined"),
    Level_Incline(1,"Level_Incline"),
    RPM(2,"RPM"),
    SPM(3,"SPM"),
    Watt(4,"Watt"),
    HRC(5,"HRC"),
    Speed(6,"Speed"),
    WarmUp(7,"WarmUp"),
    CoolDown(8,"CoolDown"),
    FTP_FIX(9,"FTP_FIX"),
    FTP_RAMP(10,"FTP_RAMP"),
    FTP_WARMUP(11,"FTP_WARMUP"),
    FTP_COOLDOWN(12,"FTP_COOLDOWN"),
    FTP_FREE(13,"FTP_FREE");

    private final int mValue;
    private final String mName;

    ProgramZielTyp(int mValue, String name)   {
        this.mValue = mValue;
        this.mName = name;
    }

    public int id() { return mValue; }

    public String getName() { return mName; };

    public static ProgramZielTyp fromId(int val)   {

        for (ProgramZielTyp typ : values())
            if (typ.mValue == val)  return typ;

        return ProgramZielTyp.Undefiniert;
    }

    /**
     * Names are compared ignoring case, so "ftp_ramp" gives FTP_RAMP. The name stored for
     * Undefiniert is "Undefined", and a null argument matches nothing.
     */
    public static ProgramZielTyp fromNameString(String typString)   {

        for (ProgramZielTyp typ : values())
            if (typ.mName.equalsIgnoreCase(typString))
                return typ;

        return ProgramZielTyp.Undefiniert;
    }


};
