/*
 * Shows the installed app version and the version of the fixed database on an about screen.
 * Callers open it through activityStart, which starts it for a result with its own request code.
 * onCreate reads the package info, builds the version text and then asks a new Database_Fixed for
 * its schema version. The ad view ids are 0 because this screen has no ad. The permission and ad
 * callbacks required by BaseActivity do nothing here.
 */
package com.nordabex.myhomefit.Activity;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;

import androidx.appcompat.widget.AppCompatTextView;

import com.nordabex.myhomefit.Database.Fixed.Database_Fixed;
import com.nordabex.myhomefit.Fields.Constants;
import com.nordabex.myhomefit.R;
import com.nordabex.myhomefit.Utility.MyLog;
import com.nordabex.myhomefit.Utility.Utils;
import com.google.android.gms.ads.LoadAdError;

public class AboutActivity extends BaseActivity {

    /**
     * The request code lets the calling activity recognise this screen's return in
     * onActivityResult, even though this screen never sets a result itself.
     */
    public static void activityStart(Activity currentActivity) {
        Intent intent = new Intent(currentActivity, AboutActivity.class);
        currentActivity.startActivityForResult(intent, Constants.REQUESTCODE_ABOUTACTIVITY);
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        AppCompatTextView versionView = findViewById(R.id.about_activity_versionnummer);

        // Versionsnummer
        PackageInfo packageInfo = new PackageInfo();
        try {
            // If the lookup fails, only the error is logged and packageInfo keeps the freshly
            // constructed empty instance, so the text below is still built from its default
            // fields.
            packageInfo = getPackageManager().getPackageInfo(getPackageName(), PackageManager.GET_META_DATA);
        } catch (PackageManager.NameNotFoundException e) {
            MyLog.error(e.getMessage());
        }

        // Non-release builds get a "debug - " prefix; for example, versionName "1.2" with
        // versionCode 12 shows "1.2 (12)" in a release build and "debug - 1.2 (12)" otherwise.
        String strVersion = (Utils.isRelease() ? "" : "debug - ") + packageInfo.versionName;
        strVersion = strVersion + " (" + packageInfo.versionCode + ")";
        versionView.setText(strVersion);

        // DB Version

        AppCompatTextView dbversionView = findViewById(R.id.about_activity_db_versionnummer);
        Database_Fixed db = new Database_Fixed(this);
        dbversionView.setText(String.valueOf(db.getDBVersion()));
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_about;
    }

    @Override
    protected int getToolbarTitleId() {
        return R.string.about_activity_title;
    }

    @Override
    protected int getMyAdViewId() {
        // Kein Add in dieser Activity
        return 0;
    }

    @Override
    protected int getMyAdViewContainerId() {
        // Kein Add in dieser Activity
        return 0;
    }

    @Override
    protected void onPermissionBLEFinished(boolean hasActivated) {

    }

    @Override
    protected void onPermissionOverlayFinished() {

    }

    @Override
    protected void onPermissionFileFinished(boolean bHasPermission) {

    }

    @Override
    protected void onMyAdLoaded() {

    }

    @Override
    protected void onMyAdFailedToLoad(LoadAdError loadAdError) {

    }

    @Override
    protected void onMyAdClosed() {

    }

}
