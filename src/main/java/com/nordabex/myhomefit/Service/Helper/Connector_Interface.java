/*
 * Callbacks for connection lifecycle events, sport data, connection state changes, Connector_Error
 * codes, text messages and RSSI readings; an implementer must provide all eight methods.
 */
package com.nordabex.myhomefit.Service.Helper;

import com.nordabex.myhomefit.Fields.DeviceSettings;
import com.nordabex.myhomefit.Fields.SportData;
import com.nordabex.myhomefit.Fields.StateDevice;

public interface Connector_Interface {
    public void onDisconnected();

    public void onConnected(DeviceSettings AppSettings);

    public void onClosed();

    public void onSportData(SportData SportData);

    public void onConnectionStateChange(StateDevice state);

    public void onError(Connector_Error Errorcode);

    public void onMessage(String message);

    public void onRSSI(int RSSI);
}
