/*
 * Pairs eleven constants with fixed ids 0 to 10, which fromId maps back to a constant.
 */
package com.nordabex.myhomefit.Fields;

public enum AnzeigeTyp {
    Time(0), Distance(1), Calorie(2), Stroke(3), RPM(4), SPM(5), Watt(6), HRC(7), Speed(8), WarmUp(9), CoolDown(10);
    private int mValue;

    private AnzeigeTyp(int Value) {
        this.mValue = Value;
    }

    public int id() {
        return mValue;
    }

    /**
     * Scans all constants in order. Unknown ids such as 11 or -1 fall back to Time instead of
     * returning null.
     */
    public static AnzeigeTyp fromId(int i) {
        for (AnzeigeTyp typ : AnzeigeTyp.values()) {
            if (typ.id() == i) return typ;
        }
        return Time;
    }
}//End of enum AnzeigeTyp
