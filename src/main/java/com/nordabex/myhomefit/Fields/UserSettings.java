/*
 * Holds a SportTarget and a Setting_Maps reference, with no accessors.
 */
package com.nordabex.myhomefit.Fields;

public class UserSettings {

    private SportTarget sportTarget;
    private Setting_Maps setting_maps;
}
