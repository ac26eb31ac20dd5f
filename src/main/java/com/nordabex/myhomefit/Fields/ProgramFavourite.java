/*
 * Pairs each constant with an int id, -1 for NOTSET and 0 to 5 for the rest. fromId maps a stored
 * id back to its constant and returns NOTSET for any unlisted id, such as 6.
 */
package com.nordabex.myhomefit.Fields;

public enum ProgramFavourite {
    NOTSET(-1),
    ProgramSTD(0),
    ProgramEXT(1),
    ProgramEXTOWN(2),
    ProgramFTP(3),
    ProgramFTPOWN(4),
    ProgramMAPS(5);

    private int mValue;

    ProgramFavourite(int value)   {
        this.mValue = value;
    }

    public int id() { return mValue; }

    public static ProgramFavourite fromId(int val)   {

        for (ProgramFavourite typ : values())
            if (typ.mValue == val)  return typ;

        return ProgramFavourite.NOTSET;
    }
}

;
