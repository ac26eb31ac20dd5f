// Stand-in for Google Mobile Ads (play-services-ads, not served here): a full-screen ad. There is no ad
// service, so load() always reports a LoadAdError (posted to the main thread, as a network answer would be).
package com.google.android.gms.ads.interstitial;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;

public abstract class InterstitialAd {

    /** Error code of a load that finds no ad. */
    public static final int ERROR_CODE_NO_FILL = 3;

    public static void load(Context context, String adUnitId, AdRequest request, InterstitialAdLoadCallback callback) {
        new Handler(Looper.getMainLooper()).post(() ->
                callback.onAdFailedToLoad(new LoadAdError(ERROR_CODE_NO_FILL, "No ad service in this build")));
    }

    private FullScreenContentCallback mCallback;

    public void setFullScreenContentCallback(FullScreenContentCallback callback) {
        mCallback = callback;
    }

    /** Never reached in this build (no ad is ever loaded); reports that it cannot show. */
    public void show(Activity activity) {
        if (mCallback != null) mCallback.onAdFailedToShowFullScreenContent(new AdError(0, "No ad loaded"));
    }
}
