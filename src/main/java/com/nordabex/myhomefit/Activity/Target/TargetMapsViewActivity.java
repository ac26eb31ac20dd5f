/*
 * Shows the target's map in a fragment and lets the user change the map type or recenter the map
 * from the options menu, undoing map-type changes on exit. On creation it records the target's
 * current map type, keeps it across recreation through the saved state, and writes it back into
 * the shared target in exitActivity before finishing. The map fragment is attached on create and
 * on resume only when none with its tag exists, and it is removed on every pause, so it lives only
 * while the screen is in the foreground.
 */
package com.nordabex.myhomefit.Activity.Target;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.FrameLayout;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.nordabex.myhomefit.Activity.BaseActivity;
import com.nordabex.myhomefit.Activity.Tools.DialogListPicker;
import com.nordabex.myhomefit.EventBus.EventBus_Constants;
import com.nordabex.myhomefit.EventBus.EventBus_Event;
import com.nordabex.myhomefit.Fields.Constants;
import com.nordabex.myhomefit.Fields.SportLayout;
import com.nordabex.myhomefit.Fragment.FieldMaps;
import com.nordabex.myhomefit.R;
import com.nordabex.myhomefit.Utility.MyLog;
import com.google.android.gms.ads.LoadAdError;

import org.greenrobot.eventbus.EventBus;

public class TargetMapsViewActivity extends BaseActivity {
    /**
     * Map type to restore on exit; because this value overwrites the target, menu changes last
     * only while the screen is open.
     */
    private int mapTypeSave;
    public static void activityStart(final Activity activity) {
        Intent intent = new Intent(activity, TargetMapsViewActivity.class);
        activity.startActivityForResult(intent, Constants.REQUESTCODE_TARGETMAPSVIEWACTIVITY);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_targetmapsview;
    }
    @Override
    protected int getMyAdViewId() {
        return 0;
    }
    @Override
    protected int getToolbarTitleId() {
        return R.string.targetmapsview_activity;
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
        // A saved value wins over the target's current type, so after recreation the restore point
        // stays the type seen on first entry, not one chosen from the menu since.
        mapTypeSave = savedInstanceState != null
                ? savedInstanceState.getInt("mapTypeSave", zielSportTarget.getMapType())
                : zielSportTarget.getMapType();

        // The fragment manager restores fragments on recreation, so a new map fragment is only
        // added when none is found under the tag.
        if (getSupportFragmentManager().findFragmentByTag("fieldMaps") ==null) {
            MyLog.info("fieldMaps");
            replaceFragmentAndVisible(FieldMaps.newInstance(SportLayout.TARGET), "fieldMaps",R.id.activity_sport_layer_background);
        }
    }
    private void updateUI() {
        MyLog.info("");
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("mapTypeSave", mapTypeSave);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Needed because onPause removes the fragment; without this, a return from the background
        // would show an empty container.
        if (getSupportFragmentManager().findFragmentByTag("fieldMaps") == null) {
            replaceFragmentAndVisible(FieldMaps.newInstance(SportLayout.TARGET), "fieldMaps", R.id.activity_sport_layer_background);
        }
        updateUI();
    }

    @Override
    public void onBackPressed() {
        exitActivity();
    }

    @Override
    protected void onPause() {
        super.onPause();
        MyLog.info("");
        removeFragment("fieldMaps");
    }


    private void replaceFragmentAndVisible(Fragment fragment, String tag, int id){
        FrameLayout frameLayout=(FrameLayout) findViewById(id);
        if (frameLayout != null) {
            frameLayout.setVisibility(View.VISIBLE);
        }
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.replace(id, fragment, tag);
        // commitNow applies the change synchronously, so a following findFragmentByTag for the
        // same tag already sees the result.
        transaction.commitNow();
    }
    private void removeFragment(String tag){
        try {
            MyLog.info("Remove: "+tag);
            Fragment fragment = getSupportFragmentManager().findFragmentByTag(tag);
            if (fragment != null) {
                getSupportFragmentManager().beginTransaction().remove(fragment).commitNow();
            } else {
                MyLog.warn("Not found: "+tag);
            }
        } catch (Exception e){
            MyLog.error(e.getMessage());
        }
    }

    /**
     * Exit the activity.
     */
    private void exitActivity() {
        // Reverts any menu-chosen map type before the activity closes; back and the home button
        // both come through here.
        zielSportTarget.setMapType(mapTypeSave);
        finish();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.activity_targetmapsview, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == android.R.id.home) {
            exitActivity();
            return true;
        } else if (id == R.id.menu_kartentyp) {
            CharSequence[] items = { getString(R.string.universaltext_normal),getString(R.string.universaltext_3d),getString(R.string.universaltext_satellit),getString(R.string.universaltext_terrain),getString(R.string.universaltext_hybrid),getString(R.string.universaltext_streetview),getString(R.string.universaltext_without_maps)};
            // The picker reports the zero-based row, and adding 1 gives the map type, so the third
            // row (satellite, index 2) sets type 3.
            new DialogListPicker(this, test->{
                MyLog.info("MapType: "+test+"1");
                zielSportTarget.setMapType(test+1);
                // Posted after the setter, so any subscriber reading the target's map type sees
                // the new value.
                EventBus.getDefault().post(new EventBus_Event(EventBus_Constants.Event.SPORT_SET_MAP_TYPE));
            }).show(items);
            return true;
        } else if (id == R.id.menu_reset) {
            // Only posts an event; nothing in this activity changes, and the response is up to its
            // subscribers.
            EventBus.getDefault().post(new EventBus_Event(EventBus_Constants.Event.MSG_TO_MAPS_AKT_POS));
            return true;
        }
        return super.onOptionsItemSelected(item);
    }


}
