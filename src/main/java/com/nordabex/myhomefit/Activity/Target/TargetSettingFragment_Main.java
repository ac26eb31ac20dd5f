/*
 * Builds the advanced map settings screen for a target and wires every preference to it through a
 * TargetDataStore, so edits land in that object rather than in shared preferences. The target and
 * trainer come from the saved state if there is one, otherwise from the arguments set by
 * newInstance, and they are put back into the saved state on each save. Incline and
 * distance-calculation categories are hidden for trainers without levels.
 */
package com.nordabex.myhomefit.Activity.Target;

import android.os.Bundle;

import androidx.preference.Preference;
import androidx.preference.PreferenceCategory;

import com.nordabex.myhomefit.Fields.Hometrainer;
import com.nordabex.myhomefit.Fields.SportTarget;
import com.nordabex.myhomefit.Preferences.CustomPreferenceFragment;
import com.nordabex.myhomefit.R;
import com.nordabex.myhomefit.Utility.MyLog;

public class TargetSettingFragment_Main extends CustomPreferenceFragment
        implements  Preference.OnPreferenceChangeListener {

    /**
     * KEY_ names are used in the saved-state bundle and ARG_ names in the arguments bundle; each
     * pair is read back only from its own bundle.
     */
    public static final String KEY_HOMETRAINER = "KEY_HOMETRAINER";
    public static final String ARG_HOMETRAINER= "ARG_HOMETRAINER";
    public static final String KEY_ZIELSPORTTARGET = "KEY_ZIELSPORTTARGET";
    public static final String ARG_ZIELSPORTTARGET = "ARG_ZIELSPORTTARGET";

    private SportTarget sportTarget;
    private Hometrainer hometrainer;

    public static TargetSettingFragment_Main newInstance(SportTarget sportTarget, Hometrainer hometrainer){
        final TargetSettingFragment_Main fragment = new TargetSettingFragment_Main();
        final Bundle arguments = new Bundle();
        arguments.putSerializable(ARG_ZIELSPORTTARGET, sportTarget);
        arguments.putSerializable(ARG_HOMETRAINER, hometrainer);
        fragment.setArguments(arguments);
        return fragment;
    }

    @Override
    public void onCreatePreferencesFix(Bundle bundle, String s) {
        if (bundle != null) {
            sportTarget = (SportTarget) bundle.getSerializable(KEY_ZIELSPORTTARGET);
            hometrainer = (Hometrainer) bundle.getSerializable(KEY_HOMETRAINER);
        }
        else if (getArguments() != null) {
            sportTarget  = (SportTarget) getArguments().getSerializable(ARG_ZIELSPORTTARGET);
            hometrainer  = (Hometrainer) getArguments().getSerializable(ARG_HOMETRAINER);
        }

        MyLog.info(sportTarget.toString());
        // The data store must be set before the XML is inflated, so the preferences load their
        // initial values from the target rather than from shared preferences.
        getPreferenceManager().setPreferenceDataStore(new TargetDataStore(sportTarget));

        setPreferencesFromResource(R.xml.pref_targetmaps_erweitert, s);

        PreferenceCategory pc_slope =findPreference("local_preference_key_maps_inclineprolevel_category");
        PreferenceCategory prefCategory1 =findPreference("local_preference_key_maps_distancebetweencalc_category");

        // Trainers without levels get no incline and distance-calculation settings
        if (hometrainer.hasNoLevel()) {
            getPreferenceScreen().removePreference(pc_slope);
            getPreferenceScreen().removePreference(prefCategory1);
        }

    }

    @Override
    public void onSaveInstanceState(final Bundle outState) {
        outState.putSerializable(KEY_ZIELSPORTTARGET, sportTarget);
        outState.putSerializable(KEY_HOMETRAINER, hometrainer);
        super.onSaveInstanceState(outState);
    }

    @Override
    public boolean onPreferenceChange(final Preference preference, final Object newValue) {
        // Returning true accepts every change as it is.
        return true;
    }


}
