/*
 * Offers an integer setting picked in a dialog wheel whose entries run from a minimum to a maximum
 * in fixed steps, all read from XML attributes with defaults of 10, 100 and 10. The stored value
 * is loaded and clamped in onSetInitialValue, turned into a wheel index when the dialog is built,
 * and turned back into a value and persisted when the dialog closes with a positive result.
 * mSelectedValue is the state these steps share with the summary, which shows the value followed
 * by the unit text.
 */
package com.nordabex.myhomefit.Preferences;

import android.app.AlertDialog;
import android.content.Context;
import android.content.res.TypedArray;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.NumberPicker;

import androidx.appcompat.widget.AppCompatTextView;

import com.nordabex.myhomefit.R;

public class NumberPickerPreference extends DialogPreference {
    private NumberPicker mNumberPicker;
    private int mSelectedValue;
    private AppCompatTextView mUnit;

    private final int mMinValue;
    private final int mMaxValue;
    private final int mStepSize;
    private final String mUnitText;
    private final boolean mWrapSelectorWheel;
    private final boolean mSetSummary;

    private static final int MIN_VALUE = 10;
    private static final int MAX_VALUE = 100;
    private static final int STEP_SIZE = 10;
    private static final boolean WRAP_SELECTOR_WHEEL = false;
    private static final boolean SET_SUMMARY = true;

    public NumberPickerPreference(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        // Each absent attribute falls back to the matching constant below; unitText has no
        // fallback and may be null, in which case updateSummary appends nothing.
        TypedArray typedArray = context.obtainStyledAttributes(attributeSet, R.styleable.NumberPickerPreference);
        mUnitText = typedArray.getString(R.styleable.NumberPickerPreference_unitText);
        mMinValue = typedArray.getInt(R.styleable.NumberPickerPreference_minValue, MIN_VALUE);
        mMaxValue = typedArray.getInt(R.styleable.NumberPickerPreference_maxValue, MAX_VALUE);
        mStepSize = typedArray.getInt(R.styleable.NumberPickerPreference_stepSize, STEP_SIZE);
        mSetSummary = typedArray.getBoolean(R.styleable.NumberPickerPreference_setSummary, SET_SUMMARY);
        mWrapSelectorWheel = typedArray.getBoolean(R.styleable.NumberPickerPreference_wrapSelectorWheel, WRAP_SELECTOR_WHEEL);

        typedArray.recycle();
    }

    @Override
    protected void onSetInitialValue(boolean restoreValue, Object defaultValue) {
        // A restored value falls back to 0 when nothing is persisted, and a fresh default comes
        // from onGetDefaultValue; either way it is then clamped to the configured range, so with
        // the defaults a stored 0 becomes 10.
        mSelectedValue = restoreValue ? this.getPersistedInt(0) : (Integer) defaultValue;

        if (mSelectedValue > mMaxValue) {
            mSelectedValue = mMaxValue;
        }
        if (mSelectedValue < mMinValue) {
            mSelectedValue = mMinValue;
        }
        updateSummary();
    }

    @Override
    protected Object onGetDefaultValue(TypedArray a, int index) {
        return a.getInteger(index, 0);
    }

    // A NumberPicker can display only an array of string NumberPicker#setDisplayedValues() hence the array creation
    public String[] getArrayWithSteps(int minValue, int maxValue, int stepSize) {
        // Integer division floors the count, so a range that is not a whole number of steps stops
        // below maxValue: 10 to 95 by 10 gives 9 entries, 10 through 90.
        final int numStepsEntries = ((maxValue - minValue) / stepSize) + 1;
        final String[] stepsArray = new String[numStepsEntries];
        for (int i = 0; i < stepsArray.length; i++) {
            stepsArray[i] = String.valueOf((i * stepSize) + minValue);
        }
        return stepsArray;
    }

    @Override
    protected void onPrepareDialogBuilder(AlertDialog.Builder builder) {
        super.onPrepareDialogBuilder(builder);
        mUnit = new AppCompatTextView(this.getContext());
        mUnit.setText(mUnitText);
        mUnit.setTextSize(12);
        mUnit.setPadding(4, 0, 0, 0);
        mUnit.setLayoutParams(new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT));

        final String[] STEPS_ARRAY = getArrayWithSteps(mMinValue, mMaxValue, mStepSize);

        mNumberPicker = new NumberPicker(this.getContext());
        mNumberPicker.setMinValue(0);
        // Wheel positions are step indices from 0 to the array length minus one, labelled by the
        // array; with the defaults, indices 0 to 9 show 10 to 100.
        mNumberPicker.setMaxValue((mMaxValue - mMinValue) / mStepSize);
        mNumberPicker.setDisplayedValues(STEPS_ARRAY);
        // A value not on a step floors to the step below: 45 with min 10 and step 10 gives index
        // 3, shown as 40. The clamps keep the index inside the array.
        int currentStep = (mSelectedValue - mMinValue) / mStepSize;
        if (currentStep < 0) {
            currentStep = 0;
        }
        if (currentStep >= STEPS_ARRAY.length) {
            currentStep = STEPS_ARRAY.length - 1;
        }
        mNumberPicker.setValue(currentStep);
        mNumberPicker.setWrapSelectorWheel(mWrapSelectorWheel);
        // Blocking descendant focus keeps the wheel's text field from taking focus, so values are
        // chosen by scrolling rather than typing.
        mNumberPicker.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
        mNumberPicker.setLayoutParams(new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT));

        LinearLayout linearLayout = new LinearLayout(this.getContext());
        linearLayout.setLayoutParams(new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.FILL_PARENT,
                LinearLayout.LayoutParams.FILL_PARENT));
        linearLayout.setGravity(Gravity.CENTER);
        linearLayout.setOrientation(LinearLayout.HORIZONTAL);
        linearLayout.addView(mNumberPicker);
        linearLayout.addView(mUnit);
        builder.setView(linearLayout);
    }

    @Override
    protected void onDialogClosed(boolean positiveResult) {
        if (positiveResult && this.shouldPersist()) {
            // The index maps back as min plus index times step, so index 3 gives 10 + 3 * 10 = 40;
            // a cancelled dialog or shouldPersist being false leaves the stored value and summary
            // unchanged.
            mSelectedValue = Integer.valueOf(String.valueOf((mMinValue + (mNumberPicker.getValue() * mStepSize))));
            this.persistInt(mSelectedValue);
            updateSummary();
        }
    }

    private void updateSummary() {
        if (mSetSummary) {
            setSummary(Integer.toString(mSelectedValue) + (mUnitText != null ? mUnitText : ""));
        }
    }
}
