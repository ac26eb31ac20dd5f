/*
 * Hosts the target settings screens: a TargetSettingFragment_Main built from the base activity's
 * current target and trainer, plus any sub-screen a preference opens. Sub-screens are pushed onto
 * the fragment back stack by onPreferenceStartFragment. Back navigation pops them one at a time
 * before finishing the activity with RESULT_OK and an empty intent. The menu's website item picks
 * its address from the fragment shown in the content container.
 */
package com.nordabex.myhomefit.Activity.Target;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;

import com.nordabex.myhomefit.Activity.BaseActivity;
import com.nordabex.myhomefit.Fields.Constants;
import com.nordabex.myhomefit.R;
import com.nordabex.myhomefit.Utility.MyLog;
import com.google.android.gms.ads.LoadAdError;

public class TargetSettingsActivity extends BaseActivity implements PreferenceFragmentCompat.OnPreferenceStartFragmentCallback {



    public static void activityStart(final Activity activity) {
        Intent intent = new Intent(activity, TargetSettingsActivity.class);
        activity.startActivityForResult(intent, Constants.REQUESTCODE_TARGETSETTINGACTIVITY);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_targetsetting;
    }

    @Override
    protected int getMyAdViewId() {
        return 0;
    }
    @Override
    protected int getToolbarTitleId() {
        return 0;
    }
    @Override
    protected int getMyAdViewContainerId(){
        return 0;
    }
    @Override
    protected void onMyAdLoaded() {
    }
    @Override
    protected void onMyAdClosed() {
    }
    @Override
    protected void onMyAdFailedToLoad(LoadAdError errorCode) {
    }
    @Override
    protected void onPermissionFileFinished(boolean allow) {
    }
    @Override
    protected void onPermissionOverlayFinished() {
    }
    @Override
    protected void onPermissionBLEFinished(boolean allow) {
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        MyLog.info("");
        // On recreation the fragment manager restores the existing fragment, so adding it again
        // would stack a second copy.
        if (savedInstanceState == null) {
            getSupportFragmentManager()
                    .beginTransaction()
                    .replace(R.id.targetsetting_content, TargetSettingFragment_Main.newInstance(zielSportTarget, aktivHometrainer))
                    .commit();
        }
    }

    @Override
    public void onBackPressed() {
        MyLog.info("");
        final FragmentManager fm = getSupportFragmentManager();
        // A count above 0 means a sub-screen opened from a preference is showing, and popping it
        // returns to the previous screen instead of leaving.
        if (fm.getBackStackEntryCount() > 0) {
            MyLog.info("popping backstack");
            fm.popBackStack();
        } else {
            MyLog.info("nothing on backstack, calling super");
            exitActivity();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        MyLog.info("");
        getMenuInflater().inflate(R.menu.activity_targetsetting, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        MyLog.info("");
        int id = item.getItemId();

        if (id == android.R.id.home) {
            // Routed through onBackPressed so the toolbar's up button also pops sub-screens first.
            onBackPressed();
            return true;
        } else if (id == R.id.menu_myhomefit_website_main) {
            final FragmentManager fm = getSupportFragmentManager();
            final Fragment fragment = fm.findFragmentById(R.id.targetsetting_content);
            // Only the main settings fragment gets the FAQ page; any sub-screen, or an empty
            // container, falls back to the site's start page.
            if (fragment instanceof TargetSettingFragment_Main){
                openWebURL_MyHomeFIT("https://fitapp.example/sonstiges-faq/faq-herzfrequenzmessung/");
            } else {
                openWebURL_MyHomeFIT("http://fitapp.example/");
            }
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Exit the activity.
     */
    private void exitActivity() {
        MyLog.info("");
        final Intent data = new Intent();
        // The caller receives RESULT_OK for its request code with no extras.
        setResult(Activity.RESULT_OK, data);
        finish();
    }


    @Override
    public boolean onPreferenceStartFragment(final PreferenceFragmentCompat caller, final Preference pref) {
        final Bundle extras = pref.getExtras();
        // Creates the class named in the preference's fragment attribute through the fragment
        // factory, then hands it the preference's extras as arguments and the calling screen as
        // its target.
        final Fragment fragment = getSupportFragmentManager().getFragmentFactory().instantiate(
                getClassLoader(),
                pref.getFragment());
        fragment.setArguments(extras);
        fragment.setTargetFragment(caller, 0);

        getSupportFragmentManager().beginTransaction()
                .replace(R.id.targetsetting_content, fragment)
                .addToBackStack(null)
                .commit();

        // Returning true tells the preference library the navigation was handled here.
        return true;
    }

}
