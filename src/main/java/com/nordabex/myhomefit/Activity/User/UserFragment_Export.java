package com.nordabex.myhomefit.Activity.User;

import android.os.Bundle;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.preference.Preference;

import com.nordabex.myhomefit.Fields.User;
import com.nordabex.myhomefit.Preferences.CustomPreferenceFragment;
import com.nordabex.myhomefit.R;
import com.nordabex.myhomefit.Utility.MyLog;

/**
 * Export page of UserActivityMain: the files written after each workout (CSV, FIT, TCX) and the
 * pages of the upload accounts, each with its state.
 */
public class UserFragment_Export extends CustomPreferenceFragment {

    @Override
    public void onCreatePreferencesFix(@Nullable Bundle savedInstanceState, String rootKey) {
        MyLog.info("");
        updateUI();
    }

    @Override
    public void onResume() {
        super.onResume();
        updateUI();
    }

    /** The host's user is the one it saves; the argument copy is a fallback (for every export page). */
    private static User getUser(Fragment fragment) {
        User user = null;
        if (fragment.getActivity() instanceof UserActivityMain) {
            user = ((UserActivityMain) fragment.getActivity()).getUser_2();
        }
        if (user == null && fragment.getArguments() != null) {
            user = (User) fragment.getArguments().getSerializable("ARG_USER");
        }
        return user;
    }

    static UserFragmentInterface host(Fragment fragment) {
        return (UserFragmentInterface) fragment.requireActivity();
    }

    /** Fills an export page with its preferences on the host's user; that user, or null without one. */
    static User showPage(CustomPreferenceFragment page, int preferencesResId) {
        if (page.getContext() == null) {
            return null;
        }
        User user = getUser(page);
        page.getPreferenceManager().setPreferenceDataStore(new UserDataStore(user));
        page.setPreferencesFromResource(preferencesResId, null);
        return user;
    }

    /**
     * The account entry of an upload page (local_preference_key_user_<service>_account): connect, or
     * disconnect the account it is connected as; the upload after each workout needs the account.
     */
    static void showAccount(CustomPreferenceFragment page, String service, boolean connected, String connectedAs,
                            Runnable connect, Runnable disconnect) {
        Preference account = page.findPreference("local_preference_key_user_" + service + "_account");
        account.setTitle(connected ? R.string.user_export_disconnect : R.string.user_export_connect);
        account.setSummary(connected ? page.getString(R.string.user_export_connected_as, connectedAs) : page.getString(R.string.user_export_not_connected));
        account.setOnPreferenceClickListener(preference -> {
            if (connected) {
                disconnect.run();
            } else {
                connect.run();
            }
            return true;
        });
        page.findPreference("local_preference_key_user_" + service + "_upload").setEnabled(connected);
    }

    /** Shows the host's current user again (the host replaces it after a login or logout). */
    public void updateUI() {
        User user = showPage(this, R.xml.preferences_user_export);
        if (user == null) {
            return;
        }
        host(this).callback_UserFragment_Export_Show();
        summary("local_preference_key_user_export_strava", user.getStravaAccessToken() != null && !user.getStravaAccessToken().isEmpty(), user.isStravaUpload());
        summary("local_preference_key_user_export_trainingpeaks", user.getTrainingPeaksAccessToken() != null && !user.getTrainingPeaksAccessToken().isEmpty(), user.isTrainingPeaksUpload());
        summary("local_preference_key_user_export_runalyze", user.getRunalyzeAccessToken() != null && !user.getRunalyzeAccessToken().isEmpty(), user.isRunalyzeUpload());
        summary("local_preference_key_user_export_garmin", user.getGarminUserName() != null && !user.getGarminUserName().isEmpty(), user.isGarminUpload());
        summary("local_preference_key_user_export_googlefit", user.getGoogleFitEmail() != null && !user.getGoogleFitEmail().isEmpty(), user.isGoogleFitUpload());
    }

    private void summary(String key, boolean connected, boolean upload) {
        Preference preference = findPreference(key);
        preference.setSummary(!connected ? R.string.user_export_not_connected
                : upload ? R.string.user_export_upload : R.string.user_export_connect_only);
    }
}
