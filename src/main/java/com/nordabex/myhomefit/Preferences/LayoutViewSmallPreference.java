/*
 * Preference that adds no behavior: binding defers entirely to the base class, so the row's look
 * comes from the layout and attributes it is declared with.
 */
package com.nordabex.myhomefit.Preferences;

import android.content.Context;
import android.util.AttributeSet;

import androidx.preference.Preference;
import androidx.preference.PreferenceViewHolder;

public class LayoutViewSmallPreference extends Preference {

    @Override
    public void onBindViewHolder(PreferenceViewHolder holder) {
        super.onBindViewHolder(holder);



    }

    public LayoutViewSmallPreference(Context context, AttributeSet attrs){
        super(context, attrs);
    }

}
