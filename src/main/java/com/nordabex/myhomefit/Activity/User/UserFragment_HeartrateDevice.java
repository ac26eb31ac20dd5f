/*
 * Shows the heart-rate device settings screen and passes device selection to the hosting activity.
 * onCreate loads the preference XML, fills list summaries, and wires the ANT+ and Bluetooth
 * entries to click handlers that call back into the activity through
 * IUserFragment_HeartrateDevice. onResume registers a change listener and calls updateUI, which
 * asks the host to show its part and copies the stored device strings into the two entries'
 * summaries; onPause unregisters the listener.
 */
package com.nordabex.myhomefit.Activity.User;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.MultiSelectListPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceGroup;
import android.preference.PreferenceManager;
import android.view.View;

import com.nordabex.myhomefit.R;
import com.nordabex.myhomefit.Utility.MyLog;
import com.nordabex.myhomefit.Utility.Utils;

public class UserFragment_HeartrateDevice extends PreferenceFragment {

    private SharedPreferences sharedPref;
    private Preference button_heartratedevice_ant;
    private Preference button_heartratedevice_bt;

    /**
     * The host activity must implement this: the click handlers cast getActivity() to it without a
     * check, so any other host throws ClassCastException on the first click.
     */
    public interface IUserFragment_HeartrateDevice {
        void callback_UserFragment_HeartrateDevice_ANT();
        void callback_UserFragment_HeartrateDevice_BT();
        void callback_UserFragment_HeartrateDevice_Show();
    }

    @Override
    public void onViewCreated(View v, Bundle bnd) {
        super.onViewCreated(v, bnd);
        v.setBackgroundColor(Utils.getAttributeColor(v.getContext(), R.attr.userActivity_Background));
    }


    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Set here; updateUI checks it for null because it is public and may be called before
        // onCreate.
        sharedPref = PreferenceManager.getDefaultSharedPreferences(getActivity());

        addPreferencesFromResource(R.xml.preferences_userfragment_heartratedevice);

        // Must follow addPreferencesFromResource, since it walks the screen that call just
        // inflated.
        initSummary(getPreferenceScreen());

        button_heartratedevice_ant = findPreference("local_preference_key_user_heartratedevice_ant");
        button_heartratedevice_ant.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                MyLog.info("Call Heartrate ANT+");
                IUserFragment_HeartrateDevice listener = (IUserFragment_HeartrateDevice) getActivity();
                listener.callback_UserFragment_HeartrateDevice_ANT();
                return true;
            }
        });

        button_heartratedevice_bt = findPreference("local_preference_key_user_heartratedevice_bt");
        button_heartratedevice_bt.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                MyLog.info("Call Heartrate-BT");
                IUserFragment_HeartrateDevice listener = (IUserFragment_HeartrateDevice) getActivity();
                listener.callback_UserFragment_HeartrateDevice_BT();
                return true;
            }
        });

    }

    /**
     * The Show callback is sent whenever an activity is attached, but the summaries are only
     * refreshed once onCreate has set the shared preferences and both entries.
     */
    public void updateUI() {
        IUserFragment_HeartrateDevice listener = (IUserFragment_HeartrateDevice) getActivity();
        if (listener != null) {
            listener.callback_UserFragment_HeartrateDevice_Show();
        }

        if (sharedPref == null) {
            return;
        }

        if (button_heartratedevice_ant == null) {
            return;
        }

        if (button_heartratedevice_bt == null) {
            return;
        }

        // The value stored under the entry's own key becomes its summary; a stored null becomes an
        // empty summary.
        String helpstr = sharedPref.getString("local_preference_key_user_heartratedevice_ant", "");
        if (helpstr == null) {
            helpstr = "";
        }
        button_heartratedevice_ant.setSummary(helpstr);

        helpstr = sharedPref.getString("local_preference_key_user_heartratedevice_bt", "");
        if (helpstr == null) {
            helpstr = "";
        }
        button_heartratedevice_bt.setSummary(helpstr);

    }

    @Override
    public void onResume() {
        super.onResume();

        // Registered only while resumed, so changes made while paused are picked up by the
        // updateUI call below rather than by the listener.
        sharedPref.registerOnSharedPreferenceChangeListener(onSharedPreferenceChangeListener);

        updateUI();
    }

    @Override
    public void onPause() {
        super.onPause();

        sharedPref.unregisterOnSharedPreferenceChangeListener(onSharedPreferenceChangeListener);
    }

    /**
     * Refreshes only the changed entry; findPreference returns null for keys not on this screen,
     * and updatePrefSummary ignores null.
     */
    private SharedPreferences.OnSharedPreferenceChangeListener onSharedPreferenceChangeListener = new SharedPreferences.OnSharedPreferenceChangeListener() {
        @Override
        public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
            updatePrefSummary(findPreference(key));
        }
    };

    /**
     * Depth-first walk: groups recurse into each child, leaves get their summary set.
     */
    private void initSummary(Preference p) {
        if (p instanceof PreferenceGroup) {
            PreferenceGroup pGrp = (PreferenceGroup) p;
            for (int i = 0; i < pGrp.getPreferenceCount(); i++) {
                initSummary(pGrp.getPreference(i));
            }
        } else {
            updatePrefSummary(p);
        }

    }

    /**
     * A ListPreference shows its selected entry label, a MultiSelectListPreference shows its value
     * set's toString such as "[a, b]"; other types and null are left untouched.
     */
    private void updatePrefSummary(Preference p) {
        if (p instanceof ListPreference) {
            ListPreference listPref = (ListPreference) p;
            p.setSummary(listPref.getEntry());
        }

        if (p instanceof MultiSelectListPreference) {
            MultiSelectListPreference multiSelectPref = (MultiSelectListPreference) p;
            p.setSummary(multiSelectPref.getValues().toString());
        }

    }

}
