package com.nordabex.myhomefit.Activity.User;

import android.os.Bundle;

import androidx.annotation.Nullable;
import androidx.preference.Preference;

import com.nordabex.myhomefit.Fields.User;
import com.nordabex.myhomefit.Preferences.CustomPreferenceFragment;
import com.nordabex.myhomefit.R;
import com.nordabex.myhomefit.Utility.MyLog;

/**
 * Garmin Connect page of UserActivityMain: user name, password and the upload after each workout.
 */
public class UserFragment_Export_Garmin extends CustomPreferenceFragment {

    @Override
    public void onCreatePreferencesFix(@Nullable Bundle savedInstanceState, String rootKey) {
        MyLog.info("");
        updateUI();
    }

    /** Shows the host's current user again (the host replaces it after a login or logout). */
    public void updateUI() {
        User user = UserFragment_Export.showPage(this, R.xml.preferences_user_export_garmin);
        if (user == null) {
            return;
        }
        // user name and password are edited through UserDataStore; the host checks the login on leaving
        findPreference("local_preference_key_user_garmin_upload").setEnabled(!user.getGarminUserName().isEmpty());
    }
}
