/*
 * Callbacks for the user screen's export actions: connecting and disconnecting each export
 * service, deleting all Google Fit data, and showing exports.
 */
package com.nordabex.myhomefit.Activity.User;

/**
 * Package-private, so only types in this package can implement or call it.
 */
interface UserFragmentInterface {
    void callback_UserFragment_Export_TrainingPeaks_Connect();
    void callback_UserFragment_Export_TrainingPeaks_Disconnect();
    void callback_UserFragment_Export_GoogleFit_Connect();
    void callback_UserFragment_Export_GoogleFit_Disconnect();
    void callback_UserFragment_Export_GoogleFit_DeleteAll();
    void callback_UserFragment_Export_Runalyze_Connect();
    void callback_UserFragment_Export_Runalyze_Disconnect();
    void callback_UserFragment_Export_Show();
    void callback_UserFragment_Export_Strava_Connect();
    void callback_UserFragment_Export_Strava_Disconnect();
}
