// Stand-in for Google Mobile Ads (play-services-ads, not served here): start-up of the ad service; it reports
// completion at once (there is nothing to start).
package com.google.android.gms.ads;

import android.content.Context;

public class MobileAds {

    public interface OnInitializationCompleteListener {
        void onInitializationComplete(InitializationStatus status);
    }

    /** What start-up reports: no ad adapters are there. */
    public static class InitializationStatus {
    }

    private MobileAds() {
    }

    public static void initialize(Context context, OnInitializationCompleteListener listener) {
        if (listener != null) listener.onInitializationComplete(new InitializationStatus());
    }
}
