package com.nordabex.myhomefit.Preferences;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import androidx.preference.PreferenceDialogFragmentCompat;

/**
 * Dialog of a preference whose content is a picker view built in code by the subclass.
 */
public abstract class CustomPreferenceDialogFragmentCompat extends PreferenceDialogFragmentCompat {

    abstract View getPickerView();

    @Override
    protected View onCreateDialogView(Context context) {
        View picker = getPickerView();
        // A recreated dialog reuses the picker, so it is taken off its old parent first
        if (picker.getParent() instanceof ViewGroup) {
            ((ViewGroup) picker.getParent()).removeView(picker);
        }
        return picker;
    }
}
