/*
 * Base preference screen that sends the app's dialog preferences to its own picker dialogs and
 * leaves all others to the androidx default.
 */
package com.nordabex.myhomefit.Preferences;

import android.os.Bundle;

import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;

/**
 * Base of the app's preference screens. Subclasses build their screen in onCreatePreferencesFix;
 * the app's own dialog preferences (PseudoDecimalNumberDialogPreference, NumberDialogPreference)
 * open their picker dialogs from here.
 */
public abstract class CustomPreferenceFragment extends PreferenceFragmentCompat {

    /**
     * Shared tag of every picker dialog shown here; looking it up tells whether one is already
     * open.
     */
    private static final String DIALOG_FRAGMENT_TAG = "CustomPreferenceFragment.DIALOG";

    public abstract void onCreatePreferencesFix(@Nullable Bundle savedInstanceState, String rootKey);

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        onCreatePreferencesFix(savedInstanceState, rootKey);
    }

    @Override
    public void onDisplayPreferenceDialog(Preference preference) {
        // Only one picker at a time
        if (getParentFragmentManager().findFragmentByTag(DIALOG_FRAGMENT_TAG) != null) return;

        DialogFragment dialogFragment;
        if (preference instanceof PseudoDecimalNumberDialogPreference) {
            PseudoDecimalNumberDialogPreference pref = (PseudoDecimalNumberDialogPreference) preference;
            dialogFragment = PseudoDecimalNumberPreferenceDialogFragment.newInstance(pref.getKey(),
                    pref.getFaktor(), pref.getMinValue(), pref.getMaxValue(), pref.getUnitText());
        } else if (preference instanceof NumberDialogPreference) {
            // Only the key is passed; the fragment reads range, step and unit from the preference
            // itself.
            dialogFragment = NumberDialogPreference.NumberPreferenceDialogFragment.newInstance(preference.getKey());
        } else {
            super.onDisplayPreferenceDialog(preference);
            return;
        }
        // PreferenceDialogFragmentCompat finds its preference for the key through the target
        // fragment, so getPreference in the dialog depends on this line.
        dialogFragment.setTargetFragment(this, 0);
        dialogFragment.show(getParentFragmentManager(), DIALOG_FRAGMENT_TAG);
    }
}
