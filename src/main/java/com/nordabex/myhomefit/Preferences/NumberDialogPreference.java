/*
 * Holds one integer setting and edits it in a dialog. The preference keeps the range, step and
 * current value, and NumberPreferenceDialogFragment builds a picker whose positions map one to one
 * onto the allowed values. The fragment reads the preference when it is created. It writes back
 * through setValue only after a positive close that the change listener accepts.
 */
package com.nordabex.myhomefit.Preferences;

import android.content.Context;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.NumberPicker;

import androidx.appcompat.widget.AppCompatTextView;
import androidx.preference.DialogPreference;

import com.nordabex.myhomefit.R;

/**
 * Integer preference edited in a NumberPicker dialog over minValue to maxValue in steps of
 * stepSize (androidx form of NumberPickerPreference). The value is stored with persistInt, so a
 * PreferenceDataStore receives it through putInt. Without XML attributes the range is 0 to 100
 * in steps of 1.
 */
public class NumberDialogPreference extends DialogPreference {

    private final int mMinValue;
    private final int mMaxValue;
    private final int mStepSize;
    private final String mUnitText;
    private int mValue;

    public NumberDialogPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.NumberDialogPreference);
        mMaxValue = a.getInt(R.styleable.NumberDialogPreference_maxValue, 100);
        mMinValue = a.getInt(R.styleable.NumberDialogPreference_minValue, 0);
        // Clamped to at least 1, so the divisions by step size in the dialog never divide by zero.
        mStepSize = Math.max(1, a.getInt(R.styleable.NumberDialogPreference_stepSize, 1));
        String unit = a.getString(R.styleable.NumberDialogPreference_unitText);
        mUnitText = unit == null ? "" : unit;
        a.recycle();
    }

    public int getValue() { return mValue; }

    public int getMinValue() { return mMinValue; }

    public int getMaxValue() { return mMaxValue; }

    public int getStepSize() { return mStepSize; }

    public String getUnitText() { return mUnitText; }

    /**
     * Stores the value, writes it to storage when the preference is persistent, and refreshes the
     * summary.
     */
    public void setValue(int value) {
        mValue = value;
        persistInt(value);
        notifyChanged();
    }

    @Override
    public CharSequence getSummary() {
        // Value and unit are joined without a space: 45 with unit "kg" shows as 45kg.
        return mValue + mUnitText;
    }

    @Override
    protected Object onGetDefaultValue(TypedArray a, int index) {
        return a.getInt(index, 0);
    }

    @Override
    protected void onSetInitialValue(Object defaultValue) {
        // A stored value wins; the XML default is used only when nothing is stored yet, and a
        // missing default counts as 0.
        mValue = getPersistedInt(defaultValue == null ? 0 : (Integer) defaultValue);
    }

    /**
     * The picker shows the steps min, min+step, ... up to max; the index maps back to the value.
     */
    public static class NumberPreferenceDialogFragment extends CustomPreferenceDialogFragmentCompat {
        private static final String SAVE_STATE_INDEX = "save_state_index";
        /**
         * Built in onCreate, so the picker exists before onCreateDialogView asks for it through
         * getPickerView.
         */
        private NumberPicker mNumberPicker;
        private LinearLayout mLayout;

        public static NumberPreferenceDialogFragment newInstance(String key) {
            NumberPreferenceDialogFragment fragment = new NumberPreferenceDialogFragment();
            Bundle b = new Bundle(1);
            b.putString(ARG_KEY, key);
            fragment.setArguments(b);
            return fragment;
        }

        private NumberDialogPreference getNumberDialogPreference() {
            return (NumberDialogPreference) getPreference();
        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            NumberDialogPreference pref = getNumberDialogPreference();
            // Number of selectable steps. Min 0, max 100 and step 5 give 100/5+1 = 21 entries, 0
            // to 100; max 10 with step 3 gives 4 entries: 0, 3, 6 and 9.
            int count = (pref.getMaxValue() - pref.getMinValue()) / pref.getStepSize() + 1;
            String[] steps = new String[count];
            for (int i = 0; i < count; i++) {
                steps[i] = String.valueOf(pref.getMinValue() + i * pref.getStepSize());
            }

            mNumberPicker = new NumberPicker(getActivity());
            mNumberPicker.setMinValue(0);
            mNumberPicker.setMaxValue(count - 1);
            mNumberPicker.setDisplayedValues(steps);
            mNumberPicker.setWrapSelectorWheel(false);
            // Position of the current value, truncated by integer division: value 47 with min 0
            // and step 5 gives 9, which shows 45.
            int index = (pref.getValue() - pref.getMinValue()) / pref.getStepSize();
            // After the fragment is recreated, the position the user had picked wins over the
            // stored value.
            if (savedInstanceState != null) index = savedInstanceState.getInt(SAVE_STATE_INDEX, index);
            // Clamped so that a stored value outside the range selects the first or last step.
            mNumberPicker.setValue(Math.max(0, Math.min(count - 1, index)));

            AppCompatTextView unit = new AppCompatTextView(getActivity());
            unit.setText(pref.getUnitText());
            unit.setPadding(4, 0, 0, 0);

            mLayout = new LinearLayout(getActivity());
            mLayout.setGravity(Gravity.CENTER);
            mLayout.setOrientation(LinearLayout.HORIZONTAL);
            mLayout.addView(mNumberPicker);
            mLayout.addView(unit);
        }

        @Override
        public void onSaveInstanceState(Bundle outState) {
            super.onSaveInstanceState(outState);
            outState.putInt(SAVE_STATE_INDEX, mNumberPicker.getValue());
        }

        @Override
        View getPickerView() {
            return mLayout;
        }

        @Override
        public void onDialogClosed(boolean positiveResult) {
            if (positiveResult) {
                NumberDialogPreference pref = getNumberDialogPreference();
                // Maps the position back to a value: position 9 with min 0 and step 5 gives 45.
                int value = pref.getMinValue() + mNumberPicker.getValue() * pref.getStepSize();
                // The change listener can veto the value, and then nothing is stored.
                if (pref.callChangeListener(value)) {
                    pref.setValue(value);
                }
            }
        }
    }
}
