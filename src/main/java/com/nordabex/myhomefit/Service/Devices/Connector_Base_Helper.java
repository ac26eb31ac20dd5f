/*
 * Serializable bundle of per-connection settings given to connectors: the hometrainer, the user
 * and an optional wheel-diameter override.
 */
package com.nordabex.myhomefit.Service.Devices;

import com.nordabex.myhomefit.Fields.Hometrainer;
import com.nordabex.myhomefit.Fields.User;

import java.io.Serializable;

public class Connector_Base_Helper implements Serializable {
    private Hometrainer hometrainer;
    private User user;

    /**
     * The flag and the millimetre value are set independently. The value stays 0 until it is set,
     * and nothing here checks its range or ties it to the flag.
     */
    private boolean bikeDiameterOverride;
    private int bikeDiameterOverrideInMM;

    //TODO: Bessere Lösung finden!
    private boolean iConsole_Laufband_Alternative;


    public int getBikeDiameterOverrideInMM() {
        return bikeDiameterOverrideInMM;
    }

    public void setBikeDiameterOverrideInMM(int bikeDiameterOverrideInMM) {
        this.bikeDiameterOverrideInMM = bikeDiameterOverrideInMM;
    }

    public boolean isBikeDiameterOverride() {
        return bikeDiameterOverride;
    }

    public void setBikeDiameterOverride(boolean bikeDiameterOverride) {
        this.bikeDiameterOverride = bikeDiameterOverride;
    }




    public User getUser() {
        return user;
    }

    public void setUser(User user) {
        this.user = user;
    }

    public Hometrainer getHometrainer() {
        return hometrainer;
    }

    public void setHometrainer(Hometrainer hometrainer) {
        this.hometrainer = hometrainer;
    }
}
