/*
 * Holds one level's fitted straight line, watt = gerade_M * rpm + gerade_b, and evaluates it in
 * three ways. It gives either one rounded watt value for a single RPM, or an array of rounded
 * watts for every whole RPM in a range. It can also find the first RPM below 100 at which the line
 * gives positive watts.
 */
package com.nordabex.myhomefit.Activity.JumpMatrix;

import java.io.Serializable;

///////////////////////////////////////////////////////////////////////////////////
/// Klasse, um die Werte für einen Level in eine Formel zu gießen; y=mx+b
///////////////////////////////////////////////////////////////////////////////////

public class JumpMatrixCalculated_ForLevel_X implements Serializable {
    private final float level;
    private final double gerade_M;
    private final double gerade_b;


    public JumpMatrixCalculated_ForLevel_X(float level, double gerade_M, double gerade_b) {
        this.level = level;
        this.gerade_M = gerade_M;
        this.gerade_b = gerade_b;
    }

    @Override
    public String toString() {
        return "JumpMatrixCalculated_ForLevel_X{" +
                "level=" + level +
                ", gerade_M=" + gerade_M +
                ", gerade_b=" + gerade_b +
                '}';
    }

    /**
     * The range is inclusive, so maxRPM must be at least minRPM - 1; otherwise the array size is
     * negative. Example: M=2, b=-10 over 20..22 gives [30, 32, 34].
     */
    public int[] getInterpolatedWattfromRPM(int minRPM, int maxRPM) {
        int values[] = new int[(maxRPM - minRPM) + 1];
        for (int i = 0; i < values.length; i++) {
            values[i] = Math.round((float) (gerade_M * (minRPM + i) + gerade_b));
        }
        return values;
    }


    public int getInterpolatedWattfromRPM(float rpm) {
        return Math.round((float) (gerade_M * rpm + gerade_b));
    }

    /**
     * Scans RPM 0 to 99 for the first whole value whose rounded watt is above 0. It returns 0 both
     * when none is found and when the line is already positive at 0. Example: M=2, b=-10 gives 0
     * watts at RPM 5 and 2 watts at RPM 6, so the result is 6.
     */
    public int getMinRPM() {
        int minRPM = 0;

        for (int i = 0; i < 100; i++) {
            if (Math.round((float) (gerade_M * i + gerade_b)) > 0) {
                minRPM = i;
                break;
            }
        }

        return minRPM;
    }


    public float getLevel() {
        return level;
    }

    public double getGerade_M() {
        return gerade_M;
    }

    public double getGerade_b() {
        return gerade_b;
    }

}
