/*
 * Shows the home trainer settings as a preference screen whose layout depends on the trainer type
 * id stored in the default shared preferences, and keeps each entry's summary equal to its current
 * value. onCreate picks one of four XML resources from that id and fills every summary once by
 * walking the preference tree. While the fragment is resumed, a listener refreshes the summary of
 * whichever key changed. The type key therefore has to be written before this fragment is created.
 */
package com.nordabex.myhomefit.Activity.HomeTrainerSetting;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceGroup;
import android.preference.PreferenceManager;
import android.view.View;

import com.nordabex.myhomefit.Fields.HomeTrainerTyp;
import com.nordabex.myhomefit.R;
import com.nordabex.myhomefit.Utility.Utils;

public class HomeTrainerSettingFragment_Main extends PreferenceFragment {
    private SharedPreferences sharedPref;

    @Override
    public void onViewCreated(View view, final Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Paints the list view with the colour that the theme attribute userActivity_Background
        // resolves to.
        int defaultBackgroundColor = Utils.getAttributeColor(view.getContext(), R.attr.userActivity_Background);
        view.setBackgroundColor(defaultBackgroundColor);
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        sharedPref = PreferenceManager.getDefaultSharedPreferences(getActivity());
        // An absent type key reads as id 0. Any type other than the three listed cases falls to
        // the bike layout.
        switch (HomeTrainerTyp.fromId(sharedPref.getInt("local_preference_key_hometrainer_typ",0))) {
            case RowingMachine_eHealth:
                addPreferencesFromResource(R.xml.preferences_hometrainersettingfragment_main_row1);
                break;
            case RowingMachine_FitnessDaten:
                addPreferencesFromResource(R.xml.preferences_hometrainersettingfragment_main_row2);
                break;
            case SpeedBike_iConsole_2:
                addPreferencesFromResource(R.xml.preferences_hometrainersettingfragment_main_speedbike);
                break;
            default:
                addPreferencesFromResource(R.xml.preferences_hometrainersettingfragment_main_bike);
        }

        // The listener reacts only to later changes, so summaries for the values already stored
        // are set here.
        initSummary(getPreferenceScreen());
    }

    @Override
    public void onResume() {
        super.onResume();
        sharedPref.registerOnSharedPreferenceChangeListener(onSharedPreferenceChangeListener);
    }

    @Override
    public void onPause() {
        super.onPause();
        sharedPref.unregisterOnSharedPreferenceChangeListener(onSharedPreferenceChangeListener);
    }

    private SharedPreferences.OnSharedPreferenceChangeListener onSharedPreferenceChangeListener = new SharedPreferences.OnSharedPreferenceChangeListener() {
        @Override
        public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
            // findPreference returns null for keys that are not on this screen, such as keys
            // written by the activity but missing from the chosen XML. instanceof is false for
            // null, so nothing happens for them.
            Preference pref = findPreference(key);
            updatePrefSummary(pref);
        }
    };

    /**
     * Only list and edit-text entries get their value as the summary. Other kinds, such as
     * checkboxes, keep the summary given in XML.
     */
    private void updatePrefSummary(Preference p) {
        if (p instanceof ListPreference) {
            ListPreference listPref = (ListPreference) p;
            p.setSummary(listPref.getEntry());
        }
        if (p instanceof EditTextPreference) {
            EditTextPreference editTextPref = (EditTextPreference) p;
            p.setSummary(editTextPref.getText());
        }
    }

    /**
     * Goes down through groups such as categories and updates only the leaf preferences.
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
}
