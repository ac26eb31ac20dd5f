package com.nordabex.myhomefit.Activity.User;

import android.os.Bundle;

import androidx.annotation.Nullable;

import com.nordabex.myhomefit.Fields.User;
import com.nordabex.myhomefit.Preferences.CustomPreferenceFragment;
import com.nordabex.myhomefit.R;
import com.nordabex.myhomefit.Utility.MyLog;

/**
 * Strava page of UserActivityMain: connect or disconnect the account and choose the upload after
 * each workout.
 */
public class UserFragment_Export_Strava extends CustomPreferenceFragment {

    @Override
    public void onCreatePreferencesFix(@Nullable Bundle savedInstanceState, String rootKey) {
        MyLog.info("");
        updateUI();
    }

    /** Shows the host's current user again (the host replaces it after a login or logout). */
    public void updateUI() {
        User user = UserFragment_Export.showPage(this, R.xml.preferences_user_export_strava);
        if (user == null) {
            return;
        }
        UserFragment_Export.showAccount(this, "strava", user.getStravaAccessToken() != null && !user.getStravaAccessToken().isEmpty(), user.getStravaAthleteName(),
                () -> UserFragment_Export.host(this).callback_UserFragment_Export_Strava_Connect(),
                () -> UserFragment_Export.host(this).callback_UserFragment_Export_Strava_Disconnect());
    }
}
