// Stand-in for Google Mobile Ads (play-services-ads, not served here): an ad error (code and message).
package com.google.android.gms.ads;

public class AdError {
    private final int mCode;
    private final String mMessage;

    public AdError(int code, String message) {
        mCode = code;
        mMessage = message;
    }

    public int getCode() { return mCode; }

    public String getMessage() { return mMessage; }

    @Override
    public String toString() {
        return "AdError " + mCode + ": " + mMessage;
    }
}
