/*
 * Adapts the preference framework's storage calls onto one SportTarget, so the map preferences
 * read and write its fields instead of shared preferences. Each typed put method matches the key
 * against a fixed set of map keys and calls the matching setter, and each typed get returns the
 * matching getter. Keys outside those sets are ignored on write and read as 0 or false, whatever
 * default is passed. String, string-set and long calls go to the base class, which returns the
 * default on read and throws UnsupportedOperationException on write.
 */
package com.nordabex.myhomefit.Activity.Target;

import androidx.annotation.Nullable;
import androidx.preference.PreferenceDataStore;

import com.nordabex.myhomefit.Fields.SportTarget;
import com.nordabex.myhomefit.Utility.MyLog;

import java.util.Set;

/**
 * Maps the map preference keys onto the fields of a {@link SportTarget}.
 */
public class TargetDataStore extends PreferenceDataStore {
    /**
     * Held by reference, so every accepted write changes the object the caller passed in at once,
     * with no separate save step.
     */
    private final SportTarget sportTarget;

    public TargetDataStore(SportTarget sportTarget) {
        this.sportTarget = sportTarget;
    }

    @Override
    public void putString(String key, @Nullable String value) {
        super.putString(key, value);
    }
    @Override
    public void putStringSet(String key, @Nullable Set<String> values) {
        super.putStringSet(key, values);
    }
    @Override
    public void putInt(String key, int value) {
        // Writes for keys not listed here fall through without effect and without error.
        switch(key) {
            case("local_preference_key_maps_marker_color"):
                sportTarget.setMapMarker_Color(value);
                break;
            case("local_preference_key_maps_slope_line_width"):
                sportTarget.setMapSlopeLinWidth(value);
                break;
            // The two distance settings arrive as int and are widened to float for storage.
            case("local_preference_key_maps_distancebetweencalc"):
                sportTarget.setMapDistanceBetweenCalc((float)value);
                break;
            case("local_preference_key_maps_distancestreetviearound"):
                sportTarget.setMapDistanceStreetViewAround((float)value);
                break;
        }
    }
    @Override
    public void putLong(String key, long value) {
        super.putLong(key, value);
    }
    @Override
    public void putFloat(String key, float value) {
        switch(key) {
            case("local_preference_key_maps_inclineprolevelpositiv"):
                sportTarget.setMapInclineProLevelPositiv(value);
                MyLog.info("setMapInclineProLevelPositiv" + sportTarget.getMapInclineProLevelPositiv());
                break;
            case("local_preference_key_maps_inclineprolevelnegativ"):
                sportTarget.setMapInclineProLevelNegativ(value);
                break;
        }
    }
    @Override
    public void putBoolean(String key, boolean value) {
        switch(key) {
            case("local_preference_key_maps_marker"):
                sportTarget.setMapMarker(value);
                break;
            case("local_preference_key_maps_slope_line_color_aktiv"):
                sportTarget.setMapSlopeLinColorAktiv(value);
                break;
        }
    }
    @Nullable
    @Override
    public String getString(String key, @Nullable String defValue) {
        return super.getString(key, defValue);
    }
    @Nullable
    @Override
    public Set<String> getStringSet(String key, @Nullable Set<String> defValues) {
        return super.getStringSet(key, defValues);
    }
    @Override
    public int getInt(String key, int defValue) {
        switch(key) {
            case("local_preference_key_maps_marker_color"):
                return sportTarget.getMapMarker_Color();
            case("local_preference_key_maps_slope_line_width"):
                return sportTarget.getMapSlopeLinWidth();
            // The cast drops the fraction: a stored 12.7f is reported as 12, and a preference that
            // writes it back stores 12.0f.
            case("local_preference_key_maps_distancebetweencalc"):
                return (int)sportTarget.getMapDistanceBetweenCalc();
            case("local_preference_key_maps_distancestreetviearound"):
                return (int)sportTarget.getMapDistanceStreetViewAround();
        }
        // Unmapped keys return 0 rather than defValue, so such a preference shows 0 regardless of
        // its XML default.
        return 0;
    }
    @Override
    public long getLong(String key, long defValue) {
        return super.getLong(key, defValue);
    }
    @Override
    public float getFloat(String key, float defValue) {
        switch(key) {
            case("local_preference_key_maps_inclineprolevelpositiv"):
                return sportTarget.getMapInclineProLevelPositiv();
            case("local_preference_key_maps_inclineprolevelnegativ"):
                return sportTarget.getMapInclineProLevelNegativ();
        }
        // As in getInt, unmapped keys read as 0, not defValue.
        return 0;
    }
    @Override
    public boolean getBoolean(String key, boolean defValue) {
        switch(key) {
            case("local_preference_key_maps_marker"):
                return sportTarget.isMapMarker();
            case("local_preference_key_maps_slope_line_color_aktiv"):
                return sportTarget.isMapSlopeLinColorAktiv();
        }
        // Unmapped keys read as false, not defValue.
        return false;
    }
}
