package com.nordabex.myhomefit.Activity.User;

import android.os.Bundle;

import androidx.annotation.Nullable;

import com.nordabex.myhomefit.Fields.User;
import com.nordabex.myhomefit.Preferences.CustomPreferenceFragment;
import com.nordabex.myhomefit.R;
import com.nordabex.myhomefit.Utility.MyLog;

/**
 * Profile page of UserActivityMain: name, birthday, sex, height, weight and FTP. The values are
 * read from and written to the host's user through UserDataStore; the host saves the user when
 * it is left.
 */
public class UserFragment_Main extends CustomPreferenceFragment {

    private static final String ARG_USER = "ARG_USER";

    public UserFragment_Main() {}

    public static UserFragment_Main newInstance(User user) {
        UserFragment_Main fragment = new UserFragment_Main();
        Bundle args = new Bundle();
        args.putSerializable(ARG_USER, user);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreatePreferencesFix(@Nullable Bundle savedInstanceState, String rootKey) {
        MyLog.info("");

        // The host's user is the one it saves, so edits go there; the argument copy is a fallback
        User user = null;
        if (getActivity() instanceof UserActivityMain) {
            user = ((UserActivityMain) getActivity()).getUser_2();
        }
        if (user == null && getArguments() != null) {
            user = (User) getArguments().getSerializable(ARG_USER);
        }

        getPreferenceManager().setPreferenceDataStore(new UserDataStore(user));
        setPreferencesFromResource(R.xml.preferences_user_main, rootKey);
    }
}
