/*
 * Shows an explanatory screen on top of BaseActivity. Callers open it through the static starter,
 * which launches it for a result under its own request code. The overrides supply only the layout
 * and toolbar title and leave the ad and permission callbacks empty.
 */
package com.nordabex.myhomefit.Activity.Broadcast;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.nordabex.myhomefit.Activity.BaseActivity;
import com.nordabex.myhomefit.Fields.Constants;
import com.nordabex.myhomefit.R;
import com.nordabex.myhomefit.Utility.MyLog;
import com.google.android.gms.ads.LoadAdError;

public class BroadcastExplainActivity extends BaseActivity {

    public static void activityStart(Activity activity) {
        MyLog.info("BroadcastExplainActivity");
        Intent intent = new Intent(activity, BroadcastExplainActivity.class);
        // Launched for a result so the caller can match the return by
        // Constants.REQUESTCODE_BROADCASTEXPLAINACTIVITY in its onActivityResult.
        activity.startActivityForResult(intent, Constants.REQUESTCODE_BROADCASTEXPLAINACTIVITY);
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_broadcast_explain;
    }

    @Override
    protected int getToolbarTitleId() {
        return R.string.universaltext_hinweis_besonderheiten;
    }

    @Override
    protected int getMyAdViewId() {
        // Returns zero for both ad ids, and the ad callbacks below do nothing.
        return 0;
    }

    @Override
    protected int getMyAdViewContainerId() {
        return 0;
    }

    @Override
    protected void onMyAdLoaded() {

    }

    @Override
    protected void onMyAdFailedToLoad(LoadAdError adError) {

    }

    @Override
    protected void onMyAdClosed() {

    }

    @Override
    protected void onPermissionBLEFinished(boolean allSuccess) {

    }

    @Override
    protected void onPermissionFileFinished(boolean allSuccess) {

    }

    @Override
    protected void onPermissionOverlayFinished() {

    }
}
