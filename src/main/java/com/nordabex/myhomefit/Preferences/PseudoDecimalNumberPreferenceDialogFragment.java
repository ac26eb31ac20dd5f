/*
 * Dialog fragment that edits a PseudoDecimalNumberDialogPreference with a DecimalPicker.
 * newInstance stores the key, faktor, bounds and unit in the arguments. onCreate reads them back
 * and builds the picker with the bounds, a step of 1/faktor and a matching decimal format. It
 * seeds the picker from the preference or from saved state. On a positive close the picker's value
 * is offered to the change listener and, if accepted, written through setSerializedValue.
 */
package com.nordabex.myhomefit.Preferences;

import android.os.Bundle;
import android.view.View;

public class PseudoDecimalNumberPreferenceDialogFragment extends CustomPreferenceDialogFragmentCompat
{
    private static final String ARG_FAKTOR = "faktor";
    private static final String ARG_MIN_VALUE = "min_value";
    private static final String ARG_MAX_VALUE = "max_value";
    private static final String ARG_UNIT_TEXT = "unit_text";
    private static final String SAVE_STATE_VALUE = "save_state_value";

    protected DecimalPicker np;
    protected float faktor;
    protected double minValue;
    protected double maxValue;

    public static PseudoDecimalNumberPreferenceDialogFragment newInstance(
            String key, Float faktor, Float minValue, Float maxValue, String unitText) {
        final PseudoDecimalNumberPreferenceDialogFragment
                fragment = new PseudoDecimalNumberPreferenceDialogFragment();
        final Bundle b = new Bundle(5);
        b.putString("key", key);
        b.putFloat(ARG_FAKTOR, faktor);
        b.putFloat(ARG_MIN_VALUE, minValue);
        b.putFloat(ARG_MAX_VALUE, maxValue);
        b.putString(ARG_UNIT_TEXT, unitText);
        fragment.setArguments(b);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Missing arguments fall back to 10, 0 and 100, the same defaults the preference uses.
        faktor = getArguments().getFloat(ARG_FAKTOR, 10f);
        minValue = getArguments().getFloat(ARG_MIN_VALUE, 0);
        maxValue = getArguments().getFloat(ARG_MAX_VALUE, 100);

        final double value;
        if (savedInstanceState == null) {
            // A new dialog starts from the stored value; a recreated one resumes the value being
            // edited, saved in onSaveInstanceState.
            value = getPseudoDecimalNumberDialogPreference().getSerializedValue();
        } else {
            value = savedInstanceState.getFloat(SAVE_STATE_VALUE);
        }

        np = new DecimalPicker(getActivity());
        np.setRange(minValue, maxValue);
        // Step and format follow faktor; e.g. faktor 100 gives a 0.01 step and "%.2f", so one add
        // press on 1.50 shows "1.51".
        np.setButtonStep(1/faktor);

        if (faktor == 1) {
            np.setFormat("%.0f");
        }
        else if (faktor == 10) {
            np.setFormat("%.1f");
        }
        else if (faktor == 100) {
            np.setFormat("%.2f");
        }
        else if (faktor == 1000) {
            np.setFormat("%.3f");
        }
        else {
            np.setFormat("%.0f");
        }

        // Clamps the starting value into the range and formats it before the dialog is shown.
        np.setNumber(String.valueOf(value), true);
    }

    public void setNumber(String number) { np.setNumber(number); }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putFloat(SAVE_STATE_VALUE, Float.parseFloat(np.getNumber()));
    }

    @Override
    public void onDialogClosed(final boolean positiveResult) {
        if (positiveResult) {
            Float FloatValue = Float.parseFloat(np.getNumber());
            // The change listener can veto, and only an accepted value is stored.
            if (getPseudoDecimalNumberDialogPreference().callChangeListener(FloatValue)) {
                    final PseudoDecimalNumberDialogPreference floatDialogPreference =
                            getPseudoDecimalNumberDialogPreference();
                    floatDialogPreference.setSerializedValue(FloatValue);
            }
        }
    }

    @Override
    View getPickerView() {
        return np;
    }

    private PseudoDecimalNumberDialogPreference getPseudoDecimalNumberDialogPreference()
    {
        return (PseudoDecimalNumberDialogPreference) getPreference();
    }

}
