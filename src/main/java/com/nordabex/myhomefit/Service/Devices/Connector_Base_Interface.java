/*
 * Callback that scanForDevice invokes when no device address is set.
 */
package com.nordabex.myhomefit.Service.Devices;

interface Connector_Base_Interface {
    void onScanResultCallback();
}
