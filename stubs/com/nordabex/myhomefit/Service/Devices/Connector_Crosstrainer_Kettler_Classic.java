package com.nordabex.myhomefit.Service.Devices;

import android.content.Context;

import com.nordabex.myhomefit.Service.Helper.Connector_Interface;

/**
 * STAND-IN for the Kettler Crosstrainer connector over classic Bluetooth: the project holds no Kettler protocol,
 * so this connector reports that no connection can be made (see Connector_Kettler_StandIn).
 */
public class Connector_Crosstrainer_Kettler_Classic extends Connector_Kettler_StandIn {

    public Connector_Crosstrainer_Kettler_Classic(Context context, Connector_Base_Helper helper, Connector_Interface callback) {
        super(context, helper, callback);
    }
}
