/*
 * Sets up process-wide services when the app starts and holds the app's fixed settings. onCreate
 * applies the saved language, opens the log and prepares AESCrypt. It then registers activity
 * lifecycle tracking, creates the notification channels, starts tracking network state and finally
 * builds the AppContainer. Other classes read the constants directly. appContainer is the single
 * place where the billing repository and the analysis worker are kept.
 */
package com.nordabex.myhomefit;

import android.app.Application;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.Network;
import android.os.Build;

import androidx.annotation.NonNull;
import androidx.preference.PreferenceManager;

import com.nordabex.myhomefit.Activity.Tools.NetworkStateManager;
import com.nordabex.myhomefit.Analyse.AnalyseWorker;
import com.nordabex.myhomefit.Billing.BillingDataSource;
import com.nordabex.myhomefit.Billing.MyHomeFITRepository;
import com.nordabex.myhomefit.Crypto.AESCrypt;
import com.nordabex.myhomefit.Service.Helper.MyLifecycleHandler;
import com.nordabex.myhomefit.Utility.MyLog;
import com.yariksoffice.lingver.Lingver;

/**
 * Application: Versions- und Debug-Konstanten, Notification-Kanäle und der appContainer mit den
 * App-weiten Objekten (Billing-Repository, Analyse).
 */
public class MyHomeFIT extends Application {

    /* Version */
    public static final int APP_VERSION = 220;
    /**
     * Version text, logged together with APP_VERSION at each start.
     */
    public static final String APP_VERSION_STRING = "5.0";

    /* Ende der Version: nach diesem Datum beendet PrivacyActivity die App */
    public static final boolean ENDOFLIFEAKTIV = true;
    public static final String ENDOFLIFEDATE = "2026-06-30";

    /* Debug */
    public static final boolean APPLICATION_IS_DEBUG = false;
    public static final boolean DEBUG_APPLICATION = false;
    public static final boolean DEBUG_HOMETRAINER_DATA = false;
    public static final boolean DEBUG_SHOW_ADS = false;
    public static final boolean DEBUG_HIDE_ADS = false;

    /* Billing (alte anjlab Billing) */
    public static final String MERCHANT_ID = "";

    /* Notification */
    public static final String NOTIFICATION_CHANNEL_ID1_CONNECTION = "myhomefit_channel_connection";
    /**
     * These ids must match the channels registered in createNotificationChannels; on Android 8 and
     * later a notification posted to a channel that was never created is not shown.
     */
    public static final String NOTIFICATION_CHANNEL_ID2_EXPORT = "myhomefit_channel_export";
    public static final String NOTIFICATION_CHANNEL_ID3_EXTERN_DISPLAY = "myhomefit_channel_externdisplay";
    /**
     * Every id here is distinct, so a notification posted with one id replaces only an earlier one
     * with the same id, and the different exports can show side by side.
     */
    public static final int NOTIFICATION_ID = 1001;
    public static final int NOTIFICATION_EXTERNDISPLAY_ID = 1002;
    public static final int NOTIFICATION_EXPORT_ID_CSV = 1101;
    public static final int NOTIFICATION_EXPORT_ID_TCX = 1102;
    public static final int NOTIFICATION_EXPORT_ID_FIT = 1103;
    public static final int NOTIFICATION_EXPORT_ID_GARMIN = 1104;
    public static final int NOTIFICATION_EXPORT_ID_GOOGLEFIT = 1105;
    public static final int NOTIFICATION_EXPORT_ID_STRAVA = 1106;
    public static final int NOTIFICATION_EXPORT_ID_TRAININGPEAKS = 1107;
    public static final int NOTIFICATION_EXPORT_ID_RUNALYZE = 1108;
    public static final int NOTIFICATION_EXPORT_ID_EXTPROGRAM = 1109;
    public static final int NOTIFICATION_EXPORT_ID_MAPSPROGRAM = 1110;

    /* Logfile */
    private static final int LOG_FILE_SIZE = 2 * 1024 * 1024;

    /**
     * Null until onCreate has reached its last line.
     */
    public AppContainer appContainer;

    @Override
    public void onCreate() {
        super.onCreate();
        // Runs before any getString call below, so the channel names are read after the saved
        // language is applied.
        Lingver.init(this);
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this);
        // Das Logfile wird nur mit eingeschaltetem Debug (SettingsActivity_Debug) geschrieben
        MyLog.open(this, MyLog.LOG_LEVEL_ALL, LOG_FILE_SIZE, sharedPref.getBoolean("pref_key_debug", false));
        // Logged after MyLog.open, so the start line can reach the log file.
        MyLog.info("Start " + APP_VERSION_STRING + " (" + APP_VERSION + ")");
        AESCrypt.init(this);
        registerActivityLifecycleCallbacks(new MyLifecycleHandler());
        createNotificationChannels();
        registerNetworkCallback();
        appContainer = new AppContainer(this);
    }

    /**
     * Notification channels exist only from Android 8 (API 26); on older versions nothing is
     * created here.
     */
    private void createNotificationChannels() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O)
            return;
        NotificationManager manager = getSystemService(NotificationManager.class);
        if (manager == null)
            return;
        // The connection and external-display channels use low importance, which makes no sound;
        // the export channel uses the default importance.
        manager.createNotificationChannel(new NotificationChannel(NOTIFICATION_CHANNEL_ID1_CONNECTION,
                getString(R.string.notification_channel_connection), NotificationManager.IMPORTANCE_LOW));
        manager.createNotificationChannel(new NotificationChannel(NOTIFICATION_CHANNEL_ID2_EXPORT,
                getString(R.string.notification_channel_export), NotificationManager.IMPORTANCE_DEFAULT));
        manager.createNotificationChannel(new NotificationChannel(NOTIFICATION_CHANNEL_ID3_EXTERN_DISPLAY,
                getString(R.string.notification_channel_externdisplay), NotificationManager.IMPORTANCE_LOW));
    }

    /**
     * Meldet den Netzwerkstatus an NetworkStateManager (BaseActivity beobachtet ihn).
     */
    private void registerNetworkCallback() {
        // getActiveNetwork needs API 23 and registerDefaultNetworkCallback needs API 24, hence the
        // check for N; below that, NetworkStateManager is never set from here.
        ConnectivityManager connectivityManager = getSystemService(ConnectivityManager.class);
        if (connectivityManager == null || Build.VERSION.SDK_INT < Build.VERSION_CODES.N)
            return;
        // Seeds the state before the callback is registered, so observers see a value even if no
        // network event follows.
        NetworkStateManager.getInstance().setNetworkConnectivityStatus(connectivityManager.getActiveNetwork() != null);
        try {
            // The callback is never unregistered here; an exception while registering is only
            // logged and leaves the seeded value in place.
            connectivityManager.registerDefaultNetworkCallback(new ConnectivityManager.NetworkCallback() {
                @Override
                public void onAvailable(@NonNull Network network) {
                    NetworkStateManager.getInstance().setNetworkConnectivityStatus(true);
                }

                @Override
                public void onLost(@NonNull Network network) {
                    NetworkStateManager.getInstance().setNetworkConnectivityStatus(false);
                }
            });
        } catch (Exception e) {
            MyLog.error(e.getMessage());
        }
    }

    /**
     * Emulator: kein Bluetooth vorhanden, die App läuft trotzdem (Simulatoren).
     */
    public static boolean isEmulator() {
        // The result is true as soon as any one of these Build checks matches.
        return Build.FINGERPRINT.startsWith("generic")
                || Build.FINGERPRINT.startsWith("unknown")
                || Build.MODEL.contains("google_sdk")
                || Build.MODEL.contains("Emulator")
                || Build.MODEL.contains("Android SDK built for")
                || Build.MANUFACTURER.contains("Genymotion")
                || "google_sdk".equals(Build.PRODUCT)
                || Build.PRODUCT.startsWith("sdk")
                || (Build.BRAND.startsWith("generic") && Build.DEVICE.startsWith("generic"));
    }

    /**
     * Objekte, die für die ganze App nur einmal existieren.
     */
    public static class AppContainer {
        /**
         * Created together with the container, which onCreate builds once per process.
         */
        public final AnalyseWorker analyseWorker = new AnalyseWorker();
        public final MyHomeFITRepository myHomeFITRepository;

        AppContainer(Application application) {
            // The billing data source gets the repository's in-app, subscription and auto-consume
            // product lists and is then wrapped by the repository.
            BillingDataSource billingDataSource = new BillingDataSource(application,
                    MyHomeFITRepository.INAPP_SKUS, MyHomeFITRepository.SUBSCRIPTION_SKUS, MyHomeFITRepository.AUTO_CONSUME_SKUS);
            myHomeFITRepository = new MyHomeFITRepository(billingDataSource);
        }
    }
}
