/*
 * Carries the preference's text value through saving and restoring instance state, as part of its
 * parcel.
 */
package com.nordabex.myhomefit.Preferences;

import android.os.Parcel;
import android.os.Parcelable;

import androidx.preference.Preference;

/**
 * Instance state of a non-persistent PseudoDecimalNumberDialogPreference: its value as text.
 */
class SavedState extends Preference.BaseSavedState {
    String text;

    /**
     * Reads in the same order that writeToParcel writes: the parent state first, then the text.
     */
    SavedState(Parcel source) {
        super(source);
        text = source.readString();
    }

    SavedState(Parcelable superState) {
        super(superState);
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeString(text);
    }

    /**
     * Android recreates the state from a parcel through this CREATOR.
     */
    public static final Parcelable.Creator<SavedState> CREATOR = new Parcelable.Creator<SavedState>() {
        @Override
        public SavedState createFromParcel(Parcel in) {
            return new SavedState(in);
        }

        @Override
        public SavedState[] newArray(int size) {
            return new SavedState[size];
        }
    };
}
