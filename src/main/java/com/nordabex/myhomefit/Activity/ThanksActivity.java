/*
 * Shows a thanks screen whose single text view is built from four HTML raw resources, read with
 * Utils.readTxtfromRAW, parsed into spans and joined in the order head, user, middle, library. The
 * activity is opened through activityStart, and it answers the BaseActivity hooks with no-ops or
 * 0.
 */
package com.nordabex.myhomefit.Activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.text.Spanned;
import android.text.TextUtils;

import androidx.appcompat.widget.AppCompatTextView;

import com.nordabex.myhomefit.Fields.Constants;
import com.nordabex.myhomefit.R;
import com.nordabex.myhomefit.Utility.Utils;
import com.google.android.gms.ads.LoadAdError;

public class ThanksActivity extends BaseActivity {


    public static void activityStart(Activity parentActivity) {
        Intent intent = new Intent(parentActivity, ThanksActivity.class);
        // Started for a result, so the parent receives it under request code 10996.
        parentActivity.startActivityForResult(intent, Constants.REQUESTCODE_THANKSACTIVITY);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        AppCompatTextView tvThanks = findViewById(R.id.txtthanks_text);

        Spanned tvdThanksHead;
        Spanned tvdThanksUser;
        Spanned tvdThanksMiddle;
        Spanned tvdThanksLibrary;
        // From API 24 (N) on, the flagged fromHtml overload is used, while older versions fall
        // back to the single-argument one; both parse in legacy mode.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
             tvdThanksHead = Html.fromHtml(Utils.readTxtfromRAW(this, R.raw.thanks_head), Html.FROM_HTML_MODE_LEGACY);
             tvdThanksUser = Html.fromHtml(Utils.readTxtfromRAW(this, R.raw.thanks_user), Html.FROM_HTML_MODE_LEGACY);
             tvdThanksMiddle = Html.fromHtml(Utils.readTxtfromRAW(this, R.raw.thanks_middle), Html.FROM_HTML_MODE_LEGACY);
             tvdThanksLibrary = Html.fromHtml(Utils.readTxtfromRAW(this, R.raw.thanks_library), Html.FROM_HTML_MODE_LEGACY);

        } else {
             tvdThanksHead = Html.fromHtml(Utils.readTxtfromRAW(this, R.raw.thanks_head));
             tvdThanksUser = Html.fromHtml(Utils.readTxtfromRAW(this, R.raw.thanks_user));
             tvdThanksMiddle = Html.fromHtml(Utils.readTxtfromRAW(this, R.raw.thanks_middle));
             tvdThanksLibrary = Html.fromHtml(Utils.readTxtfromRAW(this, R.raw.thanks_library));
        }
        // TextUtils.concat keeps the spans of each part, so the HTML formatting survives the join.
        tvThanks.setText(TextUtils.concat(tvdThanksHead, tvdThanksUser, tvdThanksMiddle, tvdThanksLibrary));
    }

    /**
     * The permission callbacks are no-ops here.
     */
    @Override
    protected void onPermissionFileFinished(boolean isGranted) {

    }

    @Override
    protected void onPermissionOverlayFinished() {

    }

    @Override
    protected void onPermissionBLEFinished(boolean isGranted) {

    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_thanks;
    }

    @Override
    protected int getToolbarTitleId() {
        return R.string.thanks_activity_title;
    }

    @Override
    protected int getMyAdViewContainerId() {
        // Returns 0 for both ad ids, just as NoticeFeelWorkoutActivity does.
        return 0;
    }

    @Override
    protected void onMyAdLoaded() {

    }

    @Override
    protected void onMyAdClosed() {

    }

    @Override
    protected void onMyAdFailedToLoad(LoadAdError adError) {

    }

    @Override
    protected int getMyAdViewId() {
        return 0;
    }
}
