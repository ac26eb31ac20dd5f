package com.nordabex.myhomefit.Utility;

import android.content.Context;

import androidx.preference.PreferenceManager;

import java.util.function.Supplier;

/**
 * Guard for the native library "native-lib" that holds the Maps API keys. The library is not part
 * of the sources: where it is missing the classes still load, the key is what the setting
 * pref_key_maps_api_key holds (empty by default), and the Google web services are reached at the
 * address in pref_key_maps_server.
 */
public final class NativeLib {

    public static final String PREF_KEY_MAPS_API_KEY = "pref_key_maps_api_key";
    public static final String PREF_KEY_MAPS_SERVER = "pref_key_maps_server";

    private static boolean loaded;

    private NativeLib() {
    }

    public static void loadLibrary() {
        try {
            System.loadLibrary("native-lib");
            loaded = true;
        } catch (UnsatisfiedLinkError e) {
            MyLog.warn("native-lib: " + e.getMessage());
        }
    }

    /**
     * The key from the native getter when the library is loaded, else the setting.
     */
    public static String mapsApiKey(Context context, Supplier<String> nativeKey) {
        if (loaded) {
            try {
                return nativeKey.get();
            } catch (UnsatisfiedLinkError e) {
                MyLog.warn(e.getMessage());
            }
        }
        return PreferenceManager.getDefaultSharedPreferences(context).getString(PREF_KEY_MAPS_API_KEY, "");
    }

    /**
     * Scheme and host of the Google Maps web services (Directions, Elevation).
     */
    public static String mapsServer(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getString(PREF_KEY_MAPS_SERVER, "https://maps.googleapis.com");
    }
}
