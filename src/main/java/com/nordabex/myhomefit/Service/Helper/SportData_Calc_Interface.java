/*
 * Callbacks that receive new level, incline or watt values, or level and incline together.
 */
package com.nordabex.myhomefit.Service.Helper;

public interface SportData_Calc_Interface
{
    void onSetNewLevelIncline (float level, float incline);
    void onSetNewWatt (float watt);
    void onSetNewLevel (float level);
    void onSetNewIncline (float incline);
}
