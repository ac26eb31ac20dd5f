/*
 * Pairs each program kind with a numeric id and a name string, and resolves either one back to a
 * constant by linear search. Both lookups fall back to Manuell, so an unknown input cannot be told
 * apart from a real Manuell.
 */
package com.nordabex.myhomefit.Fields;

public enum ProgramTyp {

    Manuell(0,"Manuell"),
    Heartrate(1,"Heartrate"),
    Watt(2, "Watt"),
    RPM(3,"RPM"),
    SPM(4,"SPM"),
    Speed(5,"Speed"),
    Maps(10,"Maps"),
    Std_Program(20,"Std_Program"),
    Ext_Program(30,"Ext_Program"),
    FTP(40,"FTP"),
    FTP_OWN(41, "FTP_OWN"),
    Own_Ext_Program(99,"Own_Ext_Program");


    private final int mValue;
    private final String mName;

    ProgramTyp(int value, String name)   {
        this.mValue = value;
        this.mName = name;
    }

    public int id() { return mValue; }

    public String getName() { return mName; };

    /**
     * Ids are not contiguous, so values such as 6 or 42 map to Manuell.
     */
    public static ProgramTyp fromId(int val)   {

        for (ProgramTyp typ : values())
            if (typ.mValue == val)  return typ;

        return ProgramTyp.Manuell;
    }

    /**
     * Matching ignores case, so "ftp_own" gives FTP_OWN, and a null argument never matches.
     */
    public static ProgramTyp fromNameString(String typString)   {

        for (ProgramTyp typ : values())
            if (typ.mName.equalsIgnoreCase(typString))
                return typ;

        return ProgramTyp.Manuell;
    }

}
