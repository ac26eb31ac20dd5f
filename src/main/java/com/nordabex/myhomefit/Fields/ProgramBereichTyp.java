/*
 * Pairs each constant with a numeric id and a display name, and looks constants up again by id or
 * by name through a linear search over values().
 */
package com.nordabex.myhomefit.Fields;

public enum ProgramBereichTyp {
    Undefiniert(0,"Undefined"),
    Time(1,"Time"),
    Distance(2,"Distance"),
    Calorie(3,"Calorie"),
    Stroke(4,"Stroke");

    private final int mValue;
    private final String mName;

    ProgramBereichTyp(int mValue, String name)   {
        this.mValue = mValue;
        this.mName = name;
    }

    public int id() { return mValue; }

    public String getName() { return mName; };

    /**
     * An unlisted id such as 7 falls back to Time, whereas the name lookup falls back to
     * Undefiniert.
     */
    public static ProgramBereichTyp fromId(int val)   {

        for (ProgramBereichTyp typ : values())
            if (typ.mValue == val)  return typ;

        return ProgramBereichTyp.Time;
    }
    public static ProgramBereichTyp fromNameString(String typString)   {

        for (ProgramBereichTyp typ : values())
            if (typ.mName.equalsIgnoreCase(typString))
                return typ;

        return ProgramBereichTyp.Undefiniert;
    }


}

;
