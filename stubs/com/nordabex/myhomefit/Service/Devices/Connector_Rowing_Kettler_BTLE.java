package com.nordabex.myhomefit.Service.Devices;

import android.content.Context;

import com.nordabex.myhomefit.Service.Helper.Connector_Interface;

/**
 * STAND-IN for the Kettler Rowing connector over Bluetooth LE: the project holds no Kettler protocol,
 * so this connector reports that no connection can be made (see Connector_Kettler_StandIn).
 */
public class Connector_Rowing_Kettler_BTLE extends Connector_Kettler_StandIn {

    public Connector_Rowing_Kettler_BTLE(Context context, Connector_Base_Helper helper, Connector_Interface callback) {
        super(context, helper, callback);
    }
}
