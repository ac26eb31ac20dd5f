/*
 * Dialog preference holding one float, with bounds, a unit label and a faktor that picks how many
 * decimals the summary shows. A faktor of 10, 100 or 1000 gives one, two or three decimals; any
 * other value shows a truncated whole number. Bounds, unit and faktor come from XML attributes and
 * are exposed through getters. setSerializedValue is the single write path: it stores and persists
 * the value, updates dependents and refreshes the summary. The initial-value and state-restore
 * hooks both feed into it.
 */
package com.nordabex.myhomefit.Preferences;

import android.content.Context;
import android.content.res.TypedArray;
import android.os.Parcelable;
import android.util.AttributeSet;

import androidx.preference.DialogPreference;

import com.nordabex.myhomefit.Formater.MyValueFormatter_Decimal_1Komma;
import com.nordabex.myhomefit.Formater.MyValueFormatter_Decimal_2Komma;
import com.nordabex.myhomefit.Formater.MyValueFormatter_Decimal_3Komma;
import com.nordabex.myhomefit.R;

public class PseudoDecimalNumberDialogPreference extends DialogPreference {

    /**
     * Picks the summary's decimal places; the default of 10 means one decimal.
     */
    private Float faktor = 10F;
    private Float minValue = 0F;
    private Float maxValue = 100F;
    private String unitText = "";
    /**
     * Null until the first setSerializedValue; getValue reports 0 in that case.
     */
    private Float value;
    private static final Float DEFAULT_VALUE = 0F;

    public PseudoDecimalNumberDialogPreference(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.pseudoDecimalNumberDialogPreference, 0, 0);

        // Absent attributes keep the field defaults.
        faktor = a.getFloat(R.styleable.pseudoDecimalNumberDialogPreference_faktor,faktor);
        minValue = a.getFloat(R.styleable.pseudoDecimalNumberDialogPreference_minValue, minValue);
        maxValue = a.getFloat(R.styleable.pseudoDecimalNumberDialogPreference_maxValue, maxValue);

        // unitText stays "" when the attribute is missing, so the summary then shows the bare
        // number.
        if(a.getString(R.styleable.pseudoDecimalNumberDialogPreference_unitText) != null)
            unitText = a.getString(R.styleable.pseudoDecimalNumberDialogPreference_unitText);

        a.recycle();
    }
    public PseudoDecimalNumberDialogPreference(Context context, AttributeSet attrs, int defStyleAttr) {
        this(context, attrs, defStyleAttr, 0);
    }
    public PseudoDecimalNumberDialogPreference(Context context, AttributeSet attrs) {
        this(context, attrs, R.attr.dialogPreferenceStyle);
    }
    public PseudoDecimalNumberDialogPreference(Context context) {
        this(context, null);
    }


    //Getters and Setters

    public Float getValue() { return this.value == null?DEFAULT_VALUE:value; }

    public static Float getDefaultValue() { return DEFAULT_VALUE; }

    public Float getFaktor() { return faktor; }

    public Float getMinValue(){ return minValue; }

    public Float getMaxValue(){ return maxValue; }

    public String getUnitText() { return unitText; }

    public void setFaktor(Float faktor) { this.faktor = faktor; }

    public void setMinValue(Float minValue){ this.minValue = minValue; }

    public void setMaxValue(Float maxValue){ this.maxValue = maxValue; }

    // End of getters and setters


    @Override
    public CharSequence getSummary() {
        Float summary = getValue();
        String summaryFormatted;
        // faktor is compared exactly, so only 10, 100 and 1000 choose a decimal formatter; faktor
        // 5 with value 2.7 takes the last branch and shows "2".
        if (this.faktor == 10f){
            MyValueFormatter_Decimal_1Komma dec1 = new MyValueFormatter_Decimal_1Komma();
            summaryFormatted = dec1.getFormattedValue(summary);
        } else if (this.faktor == 100f){
            MyValueFormatter_Decimal_2Komma dec2 = new MyValueFormatter_Decimal_2Komma();
            summaryFormatted = dec2.getFormattedValue(summary);
        } else if (this.faktor == 1000) {
            MyValueFormatter_Decimal_3Komma dec3 = new MyValueFormatter_Decimal_3Komma();
            summaryFormatted = dec3.getFormattedValue(summary);
        }
        else{
            summaryFormatted = String.valueOf((int)(float)summary);
        }
        // The unit is appended with no separator, so any space must be part of unitText.
        return summaryFormatted+ getUnitText();
    }

    public Float getSerializedValue() {
        return getValue();
    }

    public void setSerializedValue(Float value) {
        this.value = value;
        // Dependents are notified only when persisting flips shouldDisableDependents, comparing
        // its result before and after.
        boolean wasBlocking = shouldDisableDependents();
        persistFloat(value);
        boolean isBlocking = shouldDisableDependents();
        if (isBlocking != wasBlocking) {
            notifyDependencyChange(isBlocking);
        }
        setSummary(getSummary());
    }

    @Override
    protected Object onGetDefaultValue(TypedArray a, int index) {
        // The XML default comes in as a string, e.g. "2.5", and is parsed in onSetInitialValue.
        return a.getString(index);
    }

    @Override
    protected void onSetInitialValue(Object defaultValue) {
        // Null arrives when a value is already persisted or no default is declared; both load the
        // persisted float, or 0 if none is stored.
        if (defaultValue == null) {
            setSerializedValue(getPersistedFloat(DEFAULT_VALUE));
        } else if (defaultValue instanceof String) {
            setSerializedValue(Float.valueOf((String) defaultValue));
        } else {
            // Any other default, such as a Float set from code, is cast directly.
            setSerializedValue((Float) defaultValue);
        }
    }

    @Override
    protected Parcelable onSaveInstanceState() {
        final Parcelable superState = super.onSaveInstanceState();
        // A persistent preference is rebuilt from storage, so the value goes into the saved state
        // only when it is not persisted.
        if (isPersistent()) {
            // No need to save instance state
            return superState;
        }
        final SavedState myState = new SavedState(superState);
        // Kept as text, e.g. "2.5", and parsed back with Float.valueOf on restore.
        myState.text = String.valueOf(getValue());
        return myState;
    }

    @Override
    protected void onRestoreInstanceState(Parcelable state) {
        if (state == null || !state.getClass().equals(SavedState.class)) {
            // Didn't save state for us in onSaveInstanceState
            super.onRestoreInstanceState(state);
            return;
        }

        SavedState myState = (SavedState) state;
        super.onRestoreInstanceState(myState.getSuperState());
        // Restoring goes through setSerializedValue, which also refreshes the summary.
        setSerializedValue(Float.valueOf(myState.text));
    }

}
