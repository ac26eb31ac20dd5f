/*
 * Lists the training program kinds with stable numeric ids from 0 to 11; fromId scans every
 * constant and returns Manuel for any id that none of them carries.
 */
package com.nordabex.myhomefit.Fields;

public enum ProgrammTyp {
    Manuel (0),
    Standard_eHealth (1),
    Laufband_eHealth (2),
    Heartrate (3),
    Laufband_FitShow (4),
    iConsole (5),
    Watt(6),
    RPM(7),
    SPM(8),
    Speed(9),
    Maps(10),
    Manuel_Ohne_Widerstand(11);

    private int mValue;

    ProgrammTyp(int value) {
        mValue = value;
    }

    public int id() {
        return mValue;
    }

    public static ProgrammTyp fromId(int id) {
        for ( ProgrammTyp type : values() ) {
            if ( type.id() == id ) return type;
        }
        return Manuel;
    }


}
