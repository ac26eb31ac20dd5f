/*
 * Lists FTP workout programs on two ViewPager pages, starts a chosen program, and imports ZWO
 * files into the program list. A click stores the program id and what to start, and then either
 * shows an interstitial ad or starts at once; when the ad closes, whatToStartNow continues the
 * same path. Starting fills the shared target from the active hometrainer and the selected
 * program, checks the device connection reported over EventBus, and opens TargetActivity. That
 * activity's result leads either to SportActivity or to a reset of the target. Importing runs
 * through the permission checks, a document picker and ImportZWOFile, whose callbacks tell the
 * current page to refresh.
 */
package com.nordabex.myhomefit.Activity.ProgramList.FTP;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.FrameLayout;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.PagerTabStrip;
import androidx.viewpager.widget.ViewPager;

import com.nordabex.myhomefit.Activity.BaseActivity;
import com.nordabex.myhomefit.Activity.ProgramList.AbstractFragment;
import com.nordabex.myhomefit.Activity.ProgramList.OnFragmentInteractionListener;
import com.nordabex.myhomefit.Activity.SportActivity;
import com.nordabex.myhomefit.Activity.Target.TargetActivity;
import com.nordabex.myhomefit.Database.Allgemein.Database_Allgemein_Equipment;
import com.nordabex.myhomefit.Database.Allgemein.Database_Allgemein_FTP;
import com.nordabex.myhomefit.Database.Fixed.Database_Fixed;
import com.nordabex.myhomefit.EventBus.EventBus_Constants;
import com.nordabex.myhomefit.EventBus.EventBus_Event;
import com.nordabex.myhomefit.Fields.AktivSettings;
import com.nordabex.myhomefit.Fields.Constants;
import com.nordabex.myhomefit.Fields.Hometrainer;
import com.nordabex.myhomefit.Fields.ModusRegelung;
import com.nordabex.myhomefit.Fields.Program;
import com.nordabex.myhomefit.Fields.SportTarget;
import com.nordabex.myhomefit.Fields.SportTargetMode;
import com.nordabex.myhomefit.Fields.StateDevice;
import com.nordabex.myhomefit.Import.ImportZWOFile;
import com.nordabex.myhomefit.R;
import com.nordabex.myhomefit.Utility.FileUtils;
import com.nordabex.myhomefit.Utility.MyLog;
import com.google.android.gms.ads.LoadAdError;

import eu.davidea.flexibleadapter.FlexibleAdapter;
import eu.davidea.flexibleadapter.items.AbstractFlexibleItem;
import eu.davidea.flexibleadapter.items.IFlexible;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class ProgramFTPActivity extends BaseActivity implements
        OnFragmentInteractionListener,
        ImportZWOFile.OnImportZWOFile {

    /**
     * Index of the ViewPager page to restore, with -1 meaning none is known. It is written in
     * onPause, saved with the instance state and applied in onResume, so a user on page 1 who
     * rotates the screen comes back to page 1.
     */
    private int pageAdapter;
    public static final int MSG_FROM_FRAGMENT_START_TARGET_FTP_PROGRAM = 1;
    public static final int MSG_FROM_FRAGMENT_START_TARGET_OWN_FTP_PROGRAM = 2;
    public static final int MSG_FROM_FRAGMENT_START_PROGRAM_FTP_IMPORT = 3;

    private static final int READ_REQUEST_CODE = 1337;
    private static final String KEY_PAGEADAPTER = "KEY_PAGEADAPTER";
    private static final String KEY_STARTTYPE = "KEY_STARTTYPE";
    private FrameLayout frameFullView;
    private ViewPager vpPager;
    private FlexibleAdapter<AbstractFlexibleItem> mAdapter;
    private RecyclerView mRecyclerView;
    private SwipeRefreshLayout mSwipeRefreshLayout;
    private MyPagerAdapter adapterViewPager;
    /**
     * Id of the clicked program. It stays valid until the ad flow ends, because startTarget reads
     * it later.
     */
    private long uid_selected;
    /**
     * Holds one of the MSG_FROM_FRAGMENT constants, chosen on click and read when the ad closes or
     * is skipped.
     */
    private int whatToStart;
    private ImportZWOFile importZWOFile;

    public static void activityStart(final AppCompatActivity aktivity) {
        MyLog.info("ProgramFTPActivity");
        final Intent intent = new Intent(aktivity, ProgramFTPActivity.class);
        aktivity.startActivity(intent);
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        frameFullView = findViewById(R.id.programlistframeFullView);
        pageAdapter = -1; // noch keine Page Position bekannt
        // On re-creation only the page index comes back. The target data is built again only on a
        // fresh start or after TargetActivity is cancelled.
        if (savedInstanceState != null) {
            pageAdapter = savedInstanceState.getInt(KEY_PAGEADAPTER);
        } else {
            getIntent();
            initalizeDaten();
        }
        // The activity is both the context and the callback receiver, so import results arrive in
        // onSuccessReadZwoFile or onErrorReadZwoFile.
        importZWOFile = new ImportZWOFile(this, this);
        initalizePageAdapter();
    }

    @Override
    public void onFragmentChange(final SwipeRefreshLayout swipeRefreshLayout, final RecyclerView recyclerView, final int what) {
        MyLog.info("");
        // Fragments report their list here so that the adapter's state can be saved and restored
        // with the activity.
        mRecyclerView = recyclerView;
        // Unchecked cast: the fragment's RecyclerView must use a FlexibleAdapter, or a
        // ClassCastException is thrown here.
        mAdapter = (FlexibleAdapter<AbstractFlexibleItem>) recyclerView.getAdapter();
        mSwipeRefreshLayout = swipeRefreshLayout;
    }

    @Override
    public void onClick(final IFlexible flexible, final int adapterPosition) {
        if (flexible instanceof ProgramFTPItem) {
            final ProgramFTPItem item = (ProgramFTPItem) flexible;

            MyLog.info("Short: " + item.getTitle() + " " + item.getId());
            // Only ProgramFTPItem clicks are handled. Its fixed-database flag decides whether
            // startTarget reads the built-in program table or the user's own FTP table.
            uid_selected = item.getProgramID();
            if (item.isFixedDatabase()) {
                MyLog.info("Fixed Database");
                whatToStart = MSG_FROM_FRAGMENT_START_TARGET_FTP_PROGRAM;
            } else {
                whatToStart = MSG_FROM_FRAGMENT_START_TARGET_OWN_FTP_PROGRAM;
            }

            // The start is deferred: with an ad loaded it happens in onMyAdClosed, and without one
            // it happens immediately.
            showInterstitial();
        }
    }

    @Override
    public void onPerformFragmentFabClick(final int flat) {
        MyLog.info("flat: " + flat);
        // Only flat value 1 opens the ZWO import; all other values are ignored.
        if (flat == 1) {
            MyLog.info("Import ZWO");
            getZWOFileChooser();
        }
    }

    @Override
    public void onShowProgressbar(final String showText) {
        // A null text hides the progress bar, and any other text shows it with that text.
        if (showText == null) dismissProgressBar();
        else showProgressBar(showText);
    }


    @Override
    protected void onPermissionOverlayFinished() {

    }

    @Override
    protected void onPermissionFileFinished(final boolean resultOK) {
        MyLog.info("resultOK: " + resultOK);
        // The chooser is retried only when the file permission was granted, so a denial ends the
        // import without a message.
        if (resultOK) {
            getZWOFileChooser();
        }
    }

    @Override
    protected void onPermissionBLEFinished(boolean resultOK) {

    }

    @Override
    protected void onMyAdClosed() {
        MyLog.info("");
        // Closing the ad resumes whatever the last click stored in whatToStart.
        whatToStartNow();
    }

    @Override
    protected void onMyAdFailedToLoad(final LoadAdError adError) {
        MyLog.error("Errorcode: " + adError);
        // A failed or successfully loaded ad only syncs the overlay with ads_aktiv, so a failed
        // load does not start anything by itself.
        showPleaseWait();
    }

    @Override
    protected void onMyAdLoaded() {
        showPleaseWait();
    }


    @Override
    protected int getLayoutId() {
        return R.layout.activity_program;
    }

    @Override
    protected int getMyAdViewContainerId() {
        return R.id.adsContainer;
    }

    @Override
    protected int getMyAdViewId() {
        return R.id.adView;
    }

    @Override
    protected int getToolbarTitleId() {
        return R.string.programlist_activity_title;
    }

    private void initalizeDaten() {
        MyLog.info("Daten empfangen");

        // Loads the target stored for the active hometrainer in the equipment table, or falls back
        // to an empty SportTarget when none is stored.
        zielSportTarget = new Database_Allgemein_Equipment(this).getData_Target_From_HomeTrainer_In_Equipment(aktivHometrainer);
        if (zielSportTarget == null) {
            MyLog.info("sportTarget == null");
            zielSportTarget = new SportTarget();
        }

        // The power, level and incline limits always come from the current hometrainer, overriding
        // whatever the stored target held.
        zielSportTarget.setMinWatt(aktivHometrainer.getMinWatt());
        zielSportTarget.setMaxWatt(aktivHometrainer.getMaxWatt());
        zielSportTarget.setMinLevel(aktivHometrainer.getMinLevel());
        zielSportTarget.setMaxLevel(aktivHometrainer.getMaxLevel());
        zielSportTarget.setMinIncline(aktivHometrainer.getMinIncline());
        zielSportTarget.setMaxIncline(aktivHometrainer.getMaxIncline());

        // Clears the counters so that no earlier goal carries into a new session.
        zielSportTarget.setCalories(0);
        zielSportTarget.setWatt(0);
        zielSportTarget.setDistanceInMeter(0);
        zielSportTarget.setHrc(0);
        zielSportTarget.setMapType(0);

        // Publishes the target through the AktivSettings singleton and checks it in time-target
        // mode, so other screens see the default setup.
        AktivSettings.getInstance().setZielSportTarget(zielSportTarget);
        AktivSettings.getInstance().checkZielSportTarget(SportTargetMode.Target_Time, zielSportTarget);
    }


    private void initalizePageAdapter() {
        final PagerTabStrip strip = findViewById(R.id.programList_pager_header);
        strip.setDrawFullUnderline(true);
        strip.setTabIndicatorColor(getResources().getColor(R.color.colorAccent));


        vpPager = findViewById(R.id.programList_vpPager);
    }


    @Override
    protected void onResume() {
        super.onResume();
        // Registration is paired with the unregister in onPause, because EventBus rejects a second
        // registration of the same subscriber.
        EventBus.getDefault().register(this);
        showPleaseWait();

        // While ads_aktiv is set, the resume came from the interstitial, and the pager is left as
        // it is. Otherwise the connection status is requested and the pages are rebuilt.
        if (ads_aktiv) {
            MyLog.info("after Interstitial");
        } else {
            MyLog.info("after Ads");

            // The reply arrives in onEvent as RESULT_SPORT_CONNECT_STATUS and updates the state
            // that startTarget checks.
            EventBus.getDefault().post(new EventBus_Event(EventBus_Constants.Event.ALL_DEVICES_GET_CONNECT_STATUS));

            // A new adapter is created on each such resume, and the page saved in pageAdapter is
            // applied only when it is not -1.
            adapterViewPager = new MyPagerAdapter(this, getSupportFragmentManager(), aktivHometrainer);
            vpPager.setAdapter(adapterViewPager);
            if (pageAdapter != -1) vpPager.setCurrentItem(pageAdapter);
        }

    }

    // Called on the main thread when an EventBus_Event is posted
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(EventBus_Event event) {
        // Only the connect-status reply is used, and every other event type is ignored.
        if (event.index == EventBus_Constants.Event.RESULT_SPORT_CONNECT_STATUS) {
            MyLog.info("event: " + event.index.toString());

            mConnectionStateDevice = event.stateDevice;
        }
    }


    @Override
    public void onPause() {
        MyLog.info("");
        // The page is recorded before pausing so that onSaveInstanceState and the next onResume
        // can restore it.
        pageAdapter = vpPager.getCurrentItem();
        super.onPause();

        EventBus.getDefault().unregister(this);
    }

    private void showPleaseWait() {
        // The full-screen overlay covers the list only while an ad is active.
        if (ads_aktiv) {
            MyLog.info("ads_aktiv");
            frameFullView.setVisibility(View.VISIBLE);
        } else {
            MyLog.info("no ads_aktiv");
            frameFullView.setVisibility(View.GONE);
        }
    }

    private void showInterstitial() {
        MyLog.info("");

        // ads_aktiv is set before the ad is shown, so the onResume that follows the ad skips
        // rebuilding the pager.
        if (mInterstitialAd != null) {
            MyLog.info("mInterstitialAd");
            ads_aktiv = true;
            showPleaseWait();
            mInterstitialAd.show(this);
        } else {
            whatToStartNow();
        }
    }

    private void whatToStartNow() {
        // Any other value, such as 0 before any click, starts nothing.
        switch (whatToStart) {
            case MSG_FROM_FRAGMENT_START_TARGET_FTP_PROGRAM:
                startTarget(true);
                break;
            case MSG_FROM_FRAGMENT_START_TARGET_OWN_FTP_PROGRAM:
                startTarget(false);
                break;
            case MSG_FROM_FRAGMENT_START_PROGRAM_FTP_IMPORT:
                getZWOFileChooser();
                break;
        }
    }


    /**
     * Provides exactly two pages; any other position falls back to the page 0 fragment and title.
     */
    public static class MyPagerAdapter extends FragmentPagerAdapter {

        private final Context context;
        private final Hometrainer hometrainer;

        MyPagerAdapter(final Context context, final FragmentManager fm, final Hometrainer hometrainer) {
            super(fm);
            this.context = context;
            this.hometrainer = hometrainer;
        }

        @Override
        public int getCount() {
            return 2;
        }

        // Returns the fragment to display for that page
        @Override
        public Fragment getItem(final int position) {
            // Both pages use ProgramFTPFragment with argument 2, and only the boolean differs:
            // true on page 0, false on page 1.
            switch (position) {
                case 1:
                    return ProgramFTPFragment.newInstance(2, false);
                case 0:
                default:
                    return ProgramFTPFragment.newInstance(2, true);
            }
        }

        // Returns the page title for the top indicator
        @Override
        public CharSequence getPageTitle(final int position) {
            // Page 0 takes its title from the universaltext_ftp string and page 1 from
            // programlist_activity_PageTitle_5.
            switch (position) {
                case 1:
                    return context.getString(R.string.programlist_activity_PageTitle_5);
                case 0:
                default:
                    return context.getString(R.string.universaltext_ftp);
            }
        }
    }


    private void startTarget(final boolean fixedDatabase) {

        // Without a user or hometrainer, the activity shows an error and closes itself.
        if (user == null || aktivHometrainer == null) {
            MyLog.error("user == null || hometrainer == null");
            showToast(R.string.universaltext_error_ups);
            finish();
            return;
        }

        // Starting needs a connected device. When offline, the user gets a toast and stays on the
        // list.
        if (mConnectionStateDevice != StateDevice.CONNECTED) {
            MyLog.info("Offline");
            showToast(R.string.universaltext_offline_mode);
            return;
        }

        Program program;
        // uid_selected is looked up in the built-in database or in the user's FTP database,
        // depending on the clicked item.
        if (fixedDatabase) program = new Database_Fixed(this).getUIDData_FTP_Program(uid_selected);
        else program = new Database_Allgemein_FTP(this).getUIDData_FTP_Program(uid_selected);
        MyLog.info("Program FTP ID: " + uid_selected + " Name: " + program.getName());

        // Watt mode is turned on exactly when the trainer supports watt targets.
        aktivHometrainer.setWattModus(aktivHometrainer.isSupportWattTarget());

        // The limits and counters are reset again, because a target restored after a cancelled run
        // may still hold old values.
        zielSportTarget.setMinWatt(aktivHometrainer.getMinWatt());
        zielSportTarget.setMaxWatt(aktivHometrainer.getMaxWatt());
        zielSportTarget.setMinLevel(aktivHometrainer.getMinLevel());
        zielSportTarget.setMaxLevel(aktivHometrainer.getMaxLevel());
        zielSportTarget.setMinIncline(aktivHometrainer.getMinIncline());
        zielSportTarget.setMaxIncline(aktivHometrainer.getMaxIncline());

        zielSportTarget.setCalories(0);
        zielSportTarget.setWatt(0);
        zielSportTarget.setDistanceInMeter(0);
        zielSportTarget.setHrc(0);
        zielSportTarget.setMapType(0);

        zielSportTarget.setProgram(program);
        zielSportTarget.setSportTargetMode(SportTargetMode.Target_FTP);

        // Trainers without electric level control can only be regulated manually in FTP mode.
        if (!aktivHometrainer.hasLevelElektrisch()) {
            zielSportTarget.setFtp_Modus_Regelung(ModusRegelung.MANUELL);
        }

        if (user != null && zielSportTarget != null && zielSportTarget.getProgram() != null) {

            // A program without extended items cannot be run, so TargetActivity is opened only
            // when they exist.
            if (zielSportTarget.getProgram().getProgramExtItems() == null) {
                MyLog.error("getProgramExtItems == null");
                showToast(R.string.universaltext_error_ups);
            } else {
                TargetActivity.activityStart(this);
            }
        } else {
            MyLog.error("user == null || zielSportTarget == null || zielSportTarget.getProgram() == null");
            showToast(R.string.universaltext_error_ups);
        }


    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        MyLog.info("");
        // The page index is saved here, and the list adapter saves its own state only when a
        // fragment has reported one.
        outState.putInt(KEY_PAGEADAPTER, pageAdapter);
        if (mAdapter != null) mAdapter.onSaveInstanceState(outState);
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        MyLog.info("");
        if (savedInstanceState != null) {
            if (mAdapter != null) mAdapter.onRestoreInstanceState(savedInstanceState);
        }
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.activity_program, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        switch (id) {
            case android.R.id.home:
                onBackPressed();
                return true;
            case R.id.menu_myhomefit_website_main:
                openWebURL_MyHomeFIT("http://fitnessapp.example/programme/");
                return true;
        }
        return super.onOptionsItemSelected(item);
    }


    private void getZWOFileChooser() {
        MyLog.info("");
        // Below Android 11 the legacy file permission is required. From Android 11 on, a different
        // permission flag is checked and getDirectoryAction is called when it is not set. In every
        // other case the picker opens.
        if (!permissionFileOK && android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.R) {
            askForFilePermission();
        } else if (!permission11OK && android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.R) {
            getDirectoryAction();
        } else {
            selectFile();
        }

    }


    private void selectFile() {
        MyLog.info("");
        Intent intent;
        // Uses ACTION_GET_CONTENT before Lollipop and ACTION_OPEN_DOCUMENT after it, limited to
        // openable files of any MIME type, because ZWO files have no fixed type.
        if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.LOLLIPOP)
            intent = new Intent(Intent.ACTION_GET_CONTENT);
        else
            intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);

        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType("*/*");
        startActivityForResult(intent, READ_REQUEST_CODE);
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent resultData) {
        super.onActivityResult(requestCode, resultCode, resultData);

        switch (requestCode) {
            // result of the TargetActivity
            case Constants.REQUESTCODE_TARGETACTIVITY:

                // A confirmed target starts the sport session with the returned countdown and
                // start flags and closes this list. A cancel rebuilds the default target.
                if (resultCode == RESULT_OK) {
                    MyLog.info("TargetActivtiy Typ: " + requestCode);

                    boolean showCountdown = resultData.getBooleanExtra("intent_show_countdown", false);
                    boolean sofortStarten = resultData.getBooleanExtra("intent_finish", false);
                    SportActivity.activityStart(this, showCountdown, sofortStarten, false);
                    finish();
                } else {
                    MyLog.info("Abbruch...Loesche alle ZielDaten");
                    initalizeDaten();
                }
                break;

            case READ_REQUEST_CODE:

                // A cancelled picker delivers null data, and a missing URI or an unresolved path
                // ends the import without a message.
                if (resultData != null) {

                    Uri uri = resultData.getData();
                    if (uri == null) {
                        MyLog.info("Uri==null");
                        return;
                    }

                    MyLog.info("Uri: " + uri.toString());

                    FileUtils fileUtils = new FileUtils(this);
                    // The file path is resolved through FileUtils, and the reader receives both
                    // the path and the URI.
                    String path = fileUtils.getPath(uri);
                    MyLog.info("Path: " + path);

                    if (path == null || path.isEmpty()) return;

                    importZWOFile.readZWOFile(path, uri);
                }
                break;
        }
    }

    @Override
    public void onSuccessReadZwoFile() {
        MyLog.info("");
        // Logs a manual-import analytics event on success.
        showToast(R.string.universaltext_erfolgreich);

        mFirebaseAnalytics.logEvent("FTPImport_Manuell", new Bundle());

        PagerAdapter pageAdapter = vpPager.getAdapter();
        // instantiateItem returns the fragment the pager already holds for the current page, so
        // that page is told to refresh after the import.
        AbstractFragment fragment = (AbstractFragment) pageAdapter.instantiateItem(vpPager, vpPager.getCurrentItem());
        if (fragment != null) fragment.performFabAction();
    }

    @Override
    public void onErrorReadZwoFile(String errorText) {
        MyLog.info("");
        showToast(errorText);

        PagerAdapter pageAdapter = vpPager.getAdapter();
        // On error the message is shown, and the current page is still refreshed in the same way.
        AbstractFragment fragment = (AbstractFragment) pageAdapter.instantiateItem(vpPager, vpPager.getCurrentItem());
        if (fragment != null) fragment.performFabAction();
    }

    @Override
    public void onShowProgressBar(String showText) {
        // Same rule as onShowProgressbar: null hides the progress bar, and text shows it.
        if (showText == null) dismissProgressBar();
        else showProgressBar(showText);
    }
}
