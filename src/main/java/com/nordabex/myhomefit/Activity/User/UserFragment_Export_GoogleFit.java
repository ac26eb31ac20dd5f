package com.nordabex.myhomefit.Activity.User;

import android.os.Bundle;

import androidx.annotation.Nullable;
import androidx.preference.Preference;

import com.nordabex.myhomefit.Fields.User;
import com.nordabex.myhomefit.Preferences.CustomPreferenceFragment;
import com.nordabex.myhomefit.R;
import com.nordabex.myhomefit.Utility.MyLog;

/**
 * Google Fit page of UserActivityMain: sign in or out of the Google account, delete the data sent
 * to Google Fit and choose the upload after each workout.
 */
public class UserFragment_Export_GoogleFit extends CustomPreferenceFragment {

    @Override
    public void onCreatePreferencesFix(@Nullable Bundle savedInstanceState, String rootKey) {
        MyLog.info("");
        updateUI();
    }

    /** Shows the host's current user again (the host replaces it after a login or logout). */
    public void updateUI() {
        User user = UserFragment_Export.showPage(this, R.xml.preferences_user_export_googlefit);
        if (user == null) {
            return;
        }
        String email = user.getGoogleEmailAsDecrypt();
        boolean connected = email != null && !email.isEmpty();
        UserFragment_Export.showAccount(this, "googlefit", connected, email,
                () -> UserFragment_Export.host(this).callback_UserFragment_Export_GoogleFit_Connect(),
                () -> UserFragment_Export.host(this).callback_UserFragment_Export_GoogleFit_Disconnect());
        Preference deleteAll = findPreference("local_preference_key_user_googlefit_delete");
        deleteAll.setEnabled(connected);
        deleteAll.setOnPreferenceClickListener(preference -> {
            UserFragment_Export.host(this).callback_UserFragment_Export_GoogleFit_DeleteAll();
            return true;
        });
    }
}
