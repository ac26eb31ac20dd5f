/*
 * Shows the billing settings screen. The activity only installs SettingsFragment into
 * R.id.settings, and the fragment wires the preference buttons from R.xml.pref_money to purchase
 * flows. Each buy or donation button hands a fixed product id to BillingActivity.activityStart.
 * The subscription button instead asks the host activity to open the store's subscription page.
 * Between onResume and onPause the fragment listens to the default SharedPreferences, and it
 * retitles the remove-ads button whenever the pref_key_remove_ads flag changes, whoever writes it.
 */
package com.nordabex.myhomefit.Activity.Settings;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;

import androidx.annotation.Nullable;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentTransaction;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceManager;

import com.nordabex.myhomefit.Activity.BaseActivity;
import com.nordabex.myhomefit.Activity.Billing.BillingActivity;
import com.nordabex.myhomefit.MyHomeFIT;
import com.nordabex.myhomefit.R;
import com.nordabex.myhomefit.Utility.MyLog;
import com.google.android.gms.ads.LoadAdError;

import java.util.Objects;

/**
 * The ad and permission hooks of BaseActivity are empty here, and both ad view ids return 0
 * instead of a layout id.
 */
public class SettingsActivity_Billing extends BaseActivity {

    /**
     * Starts the screen with request code 1060, and the caller's onActivityResult receives that
     * code when the screen closes.
     */
    public static void activityStart(Activity activity) {
        Intent myIntent = new Intent(activity, SettingsActivity_Billing.class);
        activity.startActivityForResult(myIntent, 1060);
    }

    // ---> Start of Life Cycle
    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // replace, not add, leaves exactly one SettingsFragment in the container. It runs on every
        // onCreate, so after a configuration change it replaces the fragment the system restored.
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.replace(R.id.settings, new SettingsFragment());
        transaction.commit();
    }

    @Override
    protected int getToolbarTitleId() {
        return R.string.settings_billing_activity_title;
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_settings;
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
    protected int getMyAdViewId() {
        return 0;
    }

    @Override
    protected int getMyAdViewContainerId() {
        return 0;
    }

    @Override
    protected void onPermissionFileFinished(boolean permissionOK) {
    }

    @Override
    protected void onPermissionBLEFinished(boolean permission30_OK) {
    }

    @Override
    protected void onPermissionOverlayFinished() {
    }

    // ---> Ende of Life Cycle

    public static class SettingsFragment extends PreferenceFragmentCompat {

        /**
         * Set in onCreatePreferences, and left null when no activity is attached at that point.
         */
        private FragmentActivity context;
        private SharedPreferences sharedPref;
        private Preference button_buy_remove_ads;

        // -------------- Start PreferenceChangeListener -------------------------
        private final SharedPreferences.OnSharedPreferenceChangeListener onSharedPreferenceChangeListener =
                (sharedPreferences, key) -> {
                    // Only the remove-ads flag matters here; every other key written to the same
                    // preferences file is ignored.
                    if (Objects.equals(key, "pref_key_remove_ads")) {
                        updateUI();
                    }
                };
        // -------------- Ende PreferenceChangeListener --------------------------

        @Override
        public void onCreatePreferences(Bundle bundle, String s) {
            // The XML is inflated first so that findPreference below can find the buttons.
            setPreferencesFromResource(R.xml.pref_money, s);

            context = getActivity();
            if (context == null) {
                MyLog.error("Error");
                return;
            }
            sharedPref = PreferenceManager.getDefaultSharedPreferences(context);

            // Buy Remove Ads
            button_buy_remove_ads = findPreference("pref_key_buy_remove_ads");
            // A key missing from the XML closes the host activity and stops the wiring here, so
            // the later buttons never get click listeners.
            if (button_buy_remove_ads == null) {
                MyLog.error("Error");
                context.finish();
                return;
            }
            // Returning true marks the click as handled, so no default preference handling follows
            // it.
            button_buy_remove_ads.setOnPreferenceClickListener(preference -> {
                MyLog.info("Call Buy Remove Ads");
                BillingActivity.activityStart(getActivity(), "com.nordabex.myhomefit.remove_ads_201901091710");
                return true;
            });

            // Buy Spende 1
            Preference button = findPreference("pref_key_buy_spende_1");
            if (button == null) {
                MyLog.error("Error");
                context.finish();
                return;
            }
            button.setOnPreferenceClickListener(preference -> {
                MyLog.info("Call Buy Spende 1");
                BillingActivity.activityStart(getActivity(), "com.nordabex.myhomefit.donation_1_201901091710");
                return true;
            });

            // Buy Spende 2
            button = findPreference("pref_key_buy_spende_2");
            if (button == null) {
                MyLog.error("Error");
                context.finish();
                return;
            }
            button.setOnPreferenceClickListener(preference -> {
                MyLog.info("Call Buy Spende 2");
                BillingActivity.activityStart(getActivity(), "com.nordabex.myhomefit.donation_2_201909011200");
                return true;
            });

            // Buy Spende 3
            button = findPreference("pref_key_buy_spende_3");
            if (button == null) {
                MyLog.error("Error");
                context.finish();
                return;
            }
            button.setOnPreferenceClickListener(preference -> {
                MyLog.info("Call Buy Spende 3");
                BillingActivity.activityStart(getActivity(), "com.nordabex.myhomefit.donation_3_201909011200");
                return true;
            });

            // Buy Abo
            button = findPreference("pref_key_buy_abo");
            if (button == null) {
                MyLog.error("Error");
                context.finish();
                return;
            }
            button.setOnPreferenceClickListener(preference -> {
                // The cast reaches openWebURL_WebSite on the host activity. getActivity returns
                // null once the fragment is detached, hence the check.
                SettingsActivity_Billing myActivity = (SettingsActivity_Billing) getActivity();
                if (myActivity != null) {
                    myActivity.openWebURL_WebSite("https://play.google.com/store/account/subscriptions");
                }
                return true;
            });

        }

        @Override
        public void onResume() {
            super.onResume();
            // Registering here and refreshing at once also picks up a flag change made while this
            // screen was paused and the listener was unregistered.
            sharedPref.registerOnSharedPreferenceChangeListener(onSharedPreferenceChangeListener);
            updateUI();
        }

        @Override
        public void onPause() {
            super.onPause();
            sharedPref.unregisterOnSharedPreferenceChangeListener(onSharedPreferenceChangeListener);
        }

        private void updateUI() {
            // While MyHomeFIT.DEBUG_SHOW_ADS is true, the purchased title never shows. For
            // example, debug false and pref true gives billing_activity_UI_Title_removeAds, and
            // every other combination gives preferences_money_removeads_title. A missing pref
            // counts as false.
            if ((!MyHomeFIT.DEBUG_SHOW_ADS) && sharedPref.getBoolean("pref_key_remove_ads", false)) {
                button_buy_remove_ads.setTitle(getString(R.string.billing_activity_UI_Title_removeAds));
            } else {
                button_buy_remove_ads.setTitle(getString(R.string.preferences_money_removeads_title));
            }
        }

    }

}
