/*
 * Pairs ten constants with ids 0 to 9 and resolves ids back by linear search, returning
 * Undefiniert for unlisted ids such as 10. Ids 0 to 8 carry the same constant names as in
 * ProgramZielTyp, while id 9 differs.
 */
package com.nordabex.myhomefit.Fields;

public enum ProgramMonitoringTyp {
    Undefiniert(0),
    Level_Incline(1),
    RPM(2),
    SPM(3),
    Watt(4),
    HRC(5),
    Speed(6),
    WarmUp(7),
    CoolDown(8),
    Pace(9);

    private int mValue;

    ProgramMonitoringTyp(int value)   {
        this.mValue = value;
    }

    public int id() { return mValue; }

    public static ProgramMonitoringTyp fromId(int val)   {

        for (ProgramMonitoringTyp typ : values())
            if (typ.mValue == val)  return typ;

        return ProgramMonitoringTyp.Undefiniert;
    }
};
