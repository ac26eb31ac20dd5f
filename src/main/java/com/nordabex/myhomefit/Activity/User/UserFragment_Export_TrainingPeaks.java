package com.nordabex.myhomefit.Activity.User;

import android.os.Bundle;

import androidx.annotation.Nullable;
import androidx.preference.Preference;

import com.nordabex.myhomefit.Fields.User;
import com.nordabex.myhomefit.Preferences.CustomPreferenceFragment;
import com.nordabex.myhomefit.R;
import com.nordabex.myhomefit.Utility.MyLog;

/**
 * TrainingPeaks page of UserActivityMain: connect or disconnect the account and choose the upload after
 * each workout.
 */
public class UserFragment_Export_TrainingPeaks extends CustomPreferenceFragment {

    @Override
    public void onCreatePreferencesFix(@Nullable Bundle savedInstanceState, String rootKey) {
        MyLog.info("");
        updateUI();
    }

    /** Shows the host's current user again (the host replaces it after a login or logout). */
    public void updateUI() {
        if (getContext() == null) {
            return;
        }
        User user = UserFragment_Export.getUser(this);
        getPreferenceManager().setPreferenceDataStore(new UserDataStore(user));
        setPreferencesFromResource(R.xml.preferences_user_export_trainingpeaks, null);
        if (user == null) {
            return;
        }
        Preference account = findPreference("local_preference_key_user_trainingpeaks_account");
        boolean connected = user.getTrainingPeaksAccessToken() != null && !user.getTrainingPeaksAccessToken().isEmpty();
        account.setTitle(connected ? R.string.user_export_disconnect : R.string.user_export_connect);
        account.setSummary(connected ? getString(R.string.user_export_connected_as, user.getTrainingPeaksAthleteName()) : getString(R.string.user_export_not_connected));
        account.setOnPreferenceClickListener(preference -> {
            if (connected) {
                UserFragment_Export.host(this).callback_UserFragment_Export_TrainingPeaks_Disconnect();
            } else {
                UserFragment_Export.host(this).callback_UserFragment_Export_TrainingPeaks_Connect();
            }
            return true;
        });
        findPreference("local_preference_key_user_trainingpeaks_upload").setEnabled(connected);
    }
}
