// Stand-in for Google Mobile Ads (play-services-ads, not served here): the error an ad load reports.
// In this build every load ends with one.
package com.google.android.gms.ads;

public class LoadAdError extends AdError {
    public LoadAdError(int code, String message) {
        super(code, message);
    }
}
