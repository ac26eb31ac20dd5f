/*
 * Declares one parameterless scan-result callback hook for this package.
 */
package com.nordabex.myhomefit.Service.SensorBT;

interface Connector_SensorBT_Base_Interface {

    public void onScanResultCallback();
}
