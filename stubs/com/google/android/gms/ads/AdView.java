// Stand-in for Google Mobile Ads (play-services-ads, not served here): a banner view that never shows an ad;
// loadAd() leaves it empty.
package com.google.android.gms.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class AdView extends FrameLayout {
    private boolean mPaused;

    public AdView(Context context) {
        super(context);
    }

    public AdView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public AdView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /** No ad service here: nothing is loaded. */
    public void loadAd(AdRequest request) {
    }

    public void pause() { mPaused = true; }

    public void resume() { mPaused = false; }

    public void destroy() { removeAllViews(); }
}
