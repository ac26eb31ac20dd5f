package com.nordabex.myhomefit.Fields;

/**
 * Settings for distance-based calculation: startDistance and endDistance bound the range, and
 * distanceBetweenCalc sets the spacing.
 */
public class Setting_Maps {
    private float distanceBetweenCalc;  //Distance between calc
    private int   startDistance;        //Distance to start calculate
    private int   endDistance;          //           to end calculate

    private boolean marker;             //Calculate a marker
    private int     maxLevel;           //Resistance level
    private int     baseLavel;          //Level without incline
    private double  inclineProLevelPositiv; //Incline per Level on positive level
    private double  inclineProLevelNegativ; //Incline per Level on negativ level



}
