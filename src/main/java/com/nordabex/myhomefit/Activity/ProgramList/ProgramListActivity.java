/*
 * Shows four pager pages of programs (standard, catalog interval, own interval, routes) and
 * receives their item clicks and fab taps through OnFragmentInteractionListener. A chosen program
 * is written into zielSportTarget with a mode derived from its type and then handed to
 * TargetActivity, while a route first goes through startRoute, which builds a Maps program in a
 * background task. When TargetActivity returns OK, a route is built again with the map settings
 * chosen there, after which SportActivity starts and this list finishes; any other result resets
 * the target. Picked files are imported as routes (.gpx) or as own interval programs, and the
 * pager is rebuilt onto the matching page. The shown page survives pause and recreation through
 * pageAdapter.
 */
package com.nordabex.myhomefit.Activity.ProgramList;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.FrameLayout;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.viewpager.widget.PagerTabStrip;
import androidx.viewpager.widget.ViewPager;

import com.nordabex.myhomefit.Activity.BaseActivity;
import com.nordabex.myhomefit.Activity.Maps.MapsEditorActivity;
import com.nordabex.myhomefit.Activity.ProgramExtEditor.ProgramExtEditorListActivity;
import com.nordabex.myhomefit.Activity.ProgramExtEditor.ProgramExtProgramItem;
import com.nordabex.myhomefit.Activity.ProgramList.Maps.ProgramMapsFragment;
import com.nordabex.myhomefit.Activity.ProgramList.Maps.ProgramMapsItem;
import com.nordabex.myhomefit.BackgroundTask.GenerateSportTarget_Maps_Background;
import com.nordabex.myhomefit.BackgroundTask.Gpx_Wrapper;
import com.nordabex.myhomefit.Database.Allgemein.Database_Allgemein_Track;
import com.nordabex.myhomefit.Fields.ProgramBereichTyp;
import com.nordabex.myhomefit.Fields.ProgramMonitoringTyp;
import com.nordabex.myhomefit.Fields.ProgramTrack;
import com.nordabex.myhomefit.Fields.ProgramZielTyp;
import com.nordabex.myhomefit.Import.ImportGPXFile;
import java.util.ArrayList;
import com.nordabex.myhomefit.Activity.ProgramList.Program.ProgramExtFragment;
import com.nordabex.myhomefit.Activity.ProgramList.Program.ProgramExtItem;
import com.nordabex.myhomefit.Activity.ProgramList.Program.ProgramExtOwnFragment;
import com.nordabex.myhomefit.Activity.ProgramList.Program.ProgramStdFragment;
import com.nordabex.myhomefit.Activity.ProgramList.Program.ProgramStdItem;
import com.nordabex.myhomefit.Activity.SportActivity;
import com.nordabex.myhomefit.Activity.Target.TargetActivity;
import com.nordabex.myhomefit.Database.Allgemein.Database_Allgemein_Program;
import com.nordabex.myhomefit.Database.Fixed.Database_Fixed;
import com.nordabex.myhomefit.Fields.AktivSettings;
import com.nordabex.myhomefit.Fields.Constants;
import com.nordabex.myhomefit.Fields.Program;
import com.nordabex.myhomefit.Fields.ProgramTyp;
import com.nordabex.myhomefit.Fields.SportTargetMode;
import com.nordabex.myhomefit.Import.ImportExtProgramFile;
import com.nordabex.myhomefit.R;
import com.nordabex.myhomefit.Utility.FileUtils;
import com.nordabex.myhomefit.Utility.MyLog;
import com.google.android.gms.ads.LoadAdError;

import eu.davidea.flexibleadapter.items.IFlexible;

/**
 * Program list: standard programs (with the plain targets), interval programs of the catalog and
 * own interval programs on pager pages. A chosen program goes to TargetActivity (108); its OK
 * starts SportActivity.
 */
public class ProgramListActivity extends BaseActivity implements OnFragmentInteractionListener {

    /**
     * Request code of the document picker, so onActivityResult can tell a picked file apart from
     * the TargetActivity result.
     */
    private static final int READ_REQUEST_CODE = 1338;
    /**
     * Bundle key for the shown page index across recreation.
     */
    private static final String KEY_PAGEADAPTER = "KEY_PAGEADAPTER";

    private FrameLayout frameFullView;
    private ViewPager vpPager;
    /**
     * Index of the page to show again; -1 means none, so onResume leaves the new adapter on its
     * first page.
     */
    private int pageAdapter;

    public static void activityStart(final Activity activity) {
        MyLog.info("ProgramListActivity");
        final Intent intent = new Intent(activity, ProgramListActivity.class);
        // Started for result under REQUESTCODE_PROGRAMLISTACTIVITY, so the calling screen gets a
        // callback when this list finishes.
        activity.startActivityForResult(intent, Constants.REQUESTCODE_PROGRAMLISTACTIVITY);
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        frameFullView = findViewById(R.id.programlistframeFullView);
        frameFullView.setVisibility(View.GONE);
        pageAdapter = -1;
        if (savedInstanceState != null) {
            // On recreation only the page index is read back; initalizeDaten runs only on a fresh
            // start, so a recreated list does not replace the current target.
            pageAdapter = savedInstanceState.getInt(KEY_PAGEADAPTER);
        } else {
            initalizeDaten();
        }
        final PagerTabStrip strip = findViewById(R.id.programList_pager_header);
        strip.setDrawFullUnderline(true);
        strip.setTabIndicatorColor(getResources().getColor(R.color.colorAccent));
        // The pager gets its adapter in onResume, not here, so every return to this screen reloads
        // the pages.
        vpPager = findViewById(R.id.programList_vpPager);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // A new adapter on every resume rebuilds the pages, so programs changed in the editor show.
        vpPager.setAdapter(new MyPagerAdapter(this, getSupportFragmentManager()));
        // Must follow setAdapter, because a freshly set adapter starts at page 0.
        if (pageAdapter != -1) vpPager.setCurrentItem(pageAdapter);
    }

    @Override
    public void onPause() {
        // Stored before leaving so the next onResume and onSaveInstanceState can put the user back
        // on the same page.
        pageAdapter = vpPager.getCurrentItem();
        super.onPause();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        outState.putInt(KEY_PAGEADAPTER, pageAdapter);
        super.onSaveInstanceState(outState);
    }

    private void initalizeDaten() {
        // A fresh target in time mode; also called when TargetActivity is cancelled, which drops
        // the program chosen before.
        zielSportTarget = TargetActivity.initZielSportTarget(this, SportTargetMode.Target_Time);
    }

    /**
     * The target mode a program runs in: the plain targets of the standard list regulate their
     * value, level programs run over time, interval programs by their own segments.
     */
    public static SportTargetMode getSportTargetMode(ProgramTyp typ) {
        // Two program types can share one mode: Own_Ext_Program gives Target_Ext like Ext_Program,
        // and FTP_OWN gives Target_FTP like FTP. Types not listed fall to Target_Time. A null typ
        // throws NullPointerException at the switch.
        switch (typ) {
            case Watt:
                return SportTargetMode.Target_Watt;
            case Heartrate:
                return SportTargetMode.Target_Heartrate;
            case RPM:
                return SportTargetMode.Target_RPM;
            case SPM:
                return SportTargetMode.Target_SPM;
            case Speed:
                return SportTargetMode.Target_Speed;
            case Ext_Program:
            case Own_Ext_Program:
                return SportTargetMode.Target_Ext;
            case Maps:
                return SportTargetMode.Target_Maps;
            case FTP:
            case FTP_OWN:
                return SportTargetMode.Target_FTP;
            case Std_Program:
            default:
                return SportTargetMode.Target_Time;
        }
    }

    @Override
    public void onFragmentChange(SwipeRefreshLayout swipeRefreshLayout, RecyclerView recyclerView, int what) {
        // Only logs; refresh events from the fragments change nothing here.
        MyLog.info("");
    }

    /**
     * adapterPosition carries the action of the fragments: 0 starts the program, 1 opens the
     * interval editor.
     */
    @Override
    public void onClick(IFlexible flexible, int adapterPosition) {
        // Standard programs are read from the fixed database by their program id and go straight
        // through startTarget.
        if (flexible instanceof ProgramStdItem) {
            ProgramStdItem item = (ProgramStdItem) flexible;
            MyLog.info("Std: " + item.getProgramID());
            startTarget(new Database_Fixed(this).getUIDData_ProgramSTD(item.getProgramID()));
        } else if (flexible instanceof ProgramExtItem) {
            ProgramExtItem item = (ProgramExtItem) flexible;
            MyLog.info("Ext: " + item.getProgramID() + " action " + adapterPosition);
            // Action 1 opens the editor and returns before any program is loaded; the
            // fixed-database flag tells the editor which store holds the program.
            if (adapterPosition == 1) {
                ProgramExtEditorListActivity.activityStart(this, item.getProgramID(), item.isFixedDatabase());
                return;
            }
            Program program;
            // Catalog programs come from Database_Fixed, own ones from Database_Allgemein_Program;
            // both then pass the same checks in startTarget.
            if (item.isFixedDatabase()) program = new Database_Fixed(this).getUIDData_EXT_Program(item.getProgramID());
            else program = new Database_Allgemein_Program(this).getUIDData_Ext_Program(item.getProgramID());
            startTarget(program);
        }
        else if (flexible instanceof ProgramMapsItem) {
            // a route of the route page
            startRoute(((ProgramMapsItem) flexible).getProgramID(), () -> TargetActivity.activityStart(this));
        }
    }

    // routes --------------------------------------------------------------------------------
    /**
     * Turns the stored route into the Maps program of the target, with the target's map settings
     * (base level, incline per level, part of the route) and the trainer's level range, then goes
     * on (TargetActivity, or the workout after it). Program item i is the stretch from track point i to i+1 with the level
     * of that stretch's slope.
     */
    private void startRoute(long trackUid, Runnable then) {
        // Without a user, a trainer or a target no route can be built: a toast is shown and the
        // continuation never runs.
        if (user == null || aktivHometrainer == null || zielSportTarget == null) {
            MyLog.error("user == null || hometrainer == null || zielSportTarget == null");
            showToast(R.string.universaltext_error_ups);
            return;
        }
        Database_Allgemein_Track db = new Database_Allgemein_Track(this);
        Gpx_Wrapper gpxWrapper = new Gpx_Wrapper();
        gpxWrapper.trackParameter = db.getUIDData_Track(trackUid);
        gpxWrapper.latLngEles = db.getAll_Track_Data_For_Track_UID(trackUid);
        // A program item spans two track points, so fewer than two points, or missing track
        // parameters, abort here with a toast.
        if (gpxWrapper.trackParameter == null || gpxWrapper.latLngEles == null || gpxWrapper.latLngEles.size() < 2) {
            showToast(R.string.universaltext_error_ups);
            return;
        }
        // The trainer's level range goes both into the target and into the track parameters handed
        // to the background task.
        zielSportTarget.setMapsMinSteigung(aktivHometrainer.getMinLevel());
        zielSportTarget.setMapsMaxSteigung(aktivHometrainer.getMaxLevel());
        gpxWrapper.trackParameter.setMinLevel(aktivHometrainer.getMinLevel());
        gpxWrapper.trackParameter.setMaxLevel(aktivHometrainer.getMaxLevel());
        // Base level, incline per level, calculation distance and the start and stop distances are
        // copied from the target into the wrapper the background task works on.
        gpxWrapper.trackParameter.setBaseLevel(zielSportTarget.getMapsBasisLevelIncline());
        gpxWrapper.inclineProLevelPositiv = zielSportTarget.getMapInclineProLevelPositiv();
        gpxWrapper.inclineProLevelNegativ = zielSportTarget.getMapInclineProLevelNegativ();
        gpxWrapper.distanceBetweenCalc = zielSportTarget.getMapDistanceBetweenCalc();
        gpxWrapper.startDistance = zielSportTarget.getMapsStartDistance();
        gpxWrapper.stopDistance = zielSportTarget.getMapsStopDistance();
        // The progress bar stays up until the result callback dismisses it, on success and on
        // failure alike.
        showProgressBar(getString(R.string.generatesporttarget_maps_background_startmessage));
        new GenerateSportTarget_Maps_Background(result -> {
            dismissProgressBar();
            // A non-zero errorcode or a missing program ends here; the target keeps whatever
            // program it held before.
            if (result.errorcode != 0 || result.program == null) {
                showToast(R.string.generatesporttarget_maps_background_error_1);
                return;
            }
            Program program = result.program;
            program.setName(result.trackParameter.getName());
            ArrayList<ProgramTrack> tracks = program.getProgramDataTrack();
            ArrayList<ProgramExtProgramItem> items = new ArrayList<>();
            // N track points give N−1 items. For points at distances 0, 120 and 300, item 0 has
            // length 120 and item 1 has length 180, and each takes the level of its end point.
            for (int i = 0; i < tracks.size() - 1; i++) {
                ProgramTrack next = tracks.get(Math.min(i + 1, tracks.size() - 1));
                float level = next.getLevel_incline();
                // The length is the distance difference of the two points, the target type is
                // Level_Incline with the level passed twice, and the index i is the last argument.
                items.add(new ProgramExtProgramItem(ProgramBereichTyp.Undefiniert, (float) (next.getDistance() - tracks.get(i).getDistance()),
                        ProgramZielTyp.Level_Incline, 0, 0, 0, 0, ProgramMonitoringTyp.Undefiniert, 0, ProgramMonitoringTyp.Undefiniert, 0,
                        level, level, 0, i));
            }
            // The items built here replace the program's own item list.
            program.setProgramExtItems(items);
            // Track parameters, points, lat/lngs, bounds and distance from the result are stored
            // in the target together with the program.
            zielSportTarget.setTrackParameter(result.trackParameter);
            zielSportTarget.setMapsGpxLatLngEles(result.latLngEles);
            zielSportTarget.setMapsGpxLatLngs(result.latLngs);
            zielSportTarget.setMapsGpxBounds(result.bounds);
            zielSportTarget.setNewPos_data(null);
            zielSportTarget.setDistanceInMeter(result.resultDistance);
            zielSportTarget.setProgram(program);
            zielSportTarget.setSportTargetMode(SportTargetMode.Target_Maps);
            // a route has no warm-up or cool-down segments
            zielSportTarget.setWarmUp(false);
            zielSportTarget.setCoolDown(false);
            if (zielSportTarget.getMapType() == 0) zielSportTarget.setMapType(1);
            // The target is stored in the AktivSettings instance before the continuation runs, so
            // whatever it starts finds the new program there.
            AktivSettings.getInstance().setZielSportTarget(zielSportTarget);
            // The continuation opens TargetActivity after a list click, or starts the workout
            // after a rebuild in onActivityResult.
            then.run();
        }).execute(gpxWrapper);
    }

    /** .gpx routes are imported onto the route page. */
    private void importGPX(String path, Uri uri) {
        // Progress messages go through onShowProgressbar, where a null message hides the bar.
        new ImportGPXFile(this, new ImportGPXFile.OnImportGPXFile() {
            @Override
            public void onShowProgressBar(String message) {
                onShowProgressbar(message);
            }

            @Override
            public void onSuccess() {
                showToast(R.string.universaltext_erfolgreich);
                // A new adapter reloads all pages so the imported route shows; page 3 is the route
                // page.
                vpPager.setAdapter(new MyPagerAdapter(ProgramListActivity.this, getSupportFragmentManager()));
                vpPager.setCurrentItem(3);
            }

            @Override
            public void onError() {
                // On error only the bar is hidden; no toast is shown from this callback.
                dismissProgressBar();
            }
        }).readGPXFile(path, uri);
    }

    /**
     * Puts the program into the active target and opens TargetActivity.
     */
    private void startTarget(Program program) {
        // Same guard as in startRoute: nothing is opened without a user, a trainer and a target.
        if (user == null || aktivHometrainer == null || zielSportTarget == null) {
            MyLog.error("user == null || hometrainer == null || zielSportTarget == null");
            showToast(R.string.universaltext_error_ups);
            return;
        }
        // A program that is null or has a null or empty item list is refused, so TargetActivity is
        // never opened with an empty program.
        if (program == null || program.getProgramExtItems() == null || program.getProgramExtItems().isEmpty()) {
            MyLog.error("program without items");
            showToast(R.string.universaltext_error_ups);
            return;
        }
        MyLog.info("Program: " + program.getName() + " typ " + program.getTyp());
        zielSportTarget.setProgram(program);
        // For example, a Heartrate program runs in Target_Heartrate and a level program in
        // Target_Time.
        zielSportTarget.setSportTargetMode(getSportTargetMode(program.getTyp()));
        AktivSettings.getInstance().setZielSportTarget(zielSportTarget);
        TargetActivity.activityStart(this);
    }

    @Override
    public void onPerformFragmentFabClick(int flat) {
        MyLog.info("flat: " + flat);
        // Only flat 1 opens the file chooser; any other value is only logged.
        if (flat == 1) {
            getFileChooser();
        }
    }

    @Override
    public void onShowProgressbar(String showText) {
        // Null hides the bar; any other text shows it or replaces its message.
        if (showText == null) dismissProgressBar();
        else showProgressBar(showText);
    }

    private void getFileChooser() {
        // Below Android 11 the file permission is asked for first, and onPermissionFileFinished
        // calls back here after a grant. From Android 11 on, getDirectoryAction handles a missing
        // permission11OK. Only when the matching permission holds is the picker opened.
        if (!permissionFileOK && android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.R) {
            askForFilePermission();
        } else if (!permission11OK && android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.R) {
            getDirectoryAction();
        } else {
            Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
            intent.addCategory(Intent.CATEGORY_OPENABLE);
            // Any file type can be picked; the extension of the resolved path decides later how it
            // is imported.
            intent.setType("*/*");
            startActivityForResult(intent, READ_REQUEST_CODE);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent resultData) {
        super.onActivityResult(requestCode, resultCode, resultData);
        switch (requestCode) {
            case Constants.REQUESTCODE_TARGETACTIVITY:
                // Only RESULT_OK with data goes on to the workout; cancel or missing data resets
                // the target through initalizeDaten.
                if (resultCode == RESULT_OK && resultData != null) {
                    boolean showCountdown = resultData.getBooleanExtra(Constants.INTENT_SHOW_COUNTDOWN, false);
                    boolean sofortStarten = resultData.getBooleanExtra(Constants.INTENT_FINISH, false);
                    // a new workout: the sport screen clears what the service still holds (firstStart)
                    Runnable sport = () -> {
                        SportActivity.activityStart(this, showCountdown, sofortStarten, true);
                        finish();
                    };
                    // a route is built again with the map settings chosen on the target screen
                    if (zielSportTarget.getSportTargetMode() == SportTargetMode.Target_Maps && zielSportTarget.getTrackParameter() != null)
                        startRoute(zielSportTarget.getTrackParameter().getUid(), sport);
                    else
                        sport.run();
                } else {
                    MyLog.info("Abbruch...Loesche alle ZielDaten");
                    initalizeDaten();
                }
                break;
            case READ_REQUEST_CODE:
                // A picker closed without a choice returns silently.
                if (resultData == null || resultData.getData() == null) return;
                Uri uri = resultData.getData();
                // FileUtils turns the content Uri into a path; a null or empty path ends the
                // import without a message.
                String path = new FileUtils(this).getPath(uri);
                MyLog.info("Path: " + path);
                if (path == null || path.isEmpty()) return;
                // The check is case-insensitive: "Tour.GPX" is imported as a route as well.
                if (path.toLowerCase().endsWith(".gpx")) {
                    importGPX(path, uri);
                    return;
                }
                // Every other file is read as an interval program; on success the pager is rebuilt
                // and jumps to page 2, the own programs.
                new ImportExtProgramFile(this, new ImportExtProgramFile.OnImportExtProgramFile() {
                    @Override
                    public void onSuccessReadExtProgramFile() {
                        dismissProgressBar();
                        showToast(R.string.universaltext_erfolgreich);
                        vpPager.setAdapter(new MyPagerAdapter(ProgramListActivity.this, getSupportFragmentManager()));
                        vpPager.setCurrentItem(2);
                    }

                    @Override
                    public void onErrorReadExtProgramFile(String info) {
                        dismissProgressBar();
                        showToast(info);
                    }

                    @Override
                    public void onShowProgressBar(String info) {
                        onShowProgressbar(info);
                    }
                }).readExtProgramFile(path, uri);
                break;
        }
    }

    /**
     * Pages: standard programs, interval programs, own interval programs. The route page of the
     * maps part (ProgramMapsFragment) takes position 3.
     */
    public static class MyPagerAdapter extends FragmentPagerAdapter {

        /**
         * Used only to resolve the page titles.
         */
        private final Context context;

        MyPagerAdapter(final Context context, final FragmentManager fm) {
            super(fm);
            this.context = context;
        }

        @Override
        public int getCount() {
            // Four pages, matching positions 0 to 3 of getItem and getPageTitle.
            return 4;
        }

        @Override
        public Fragment getItem(final int position) {
            switch (position) {
                case 1:
                    return ProgramExtFragment.newInstance(2, 0);
                case 2:
                    return ProgramExtOwnFragment.newInstance(2, 0);
                case 3:
                    return ProgramMapsFragment.newInstance(2);
                case 0:
                // Position 0 and any position outside 1–3 give the standard list.
                default:
                    return ProgramStdFragment.newInstance(2);
            }
        }

        @Override
        public CharSequence getPageTitle(final int position) {
            switch (position) {
                case 1:
                    return context.getString(R.string.programlist_activity_PageTitle_2);
                case 2:
                    return context.getString(R.string.programlist_activity_PageTitle_3);
                case 3:
                    return context.getString(R.string.programlist_activity_PageTitle_4);
                case 0:
                default:
                    return context.getString(R.string.programlist_activity_PageTitle_1);
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Both menus are inflated into the same menu, so the program and the maps entries show
        // together.
        getMenuInflater().inflate(R.menu.activity_program, menu);
        getMenuInflater().inflate(R.menu.activity_program_maps, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // The toolbar home button behaves like the back button.
        if (id == android.R.id.home) {
            onBackPressed();
            return true;
        } else if (id == R.id.menu_maps_editor) {
            MapsEditorActivity.activityStart(this);
            return true;
        } else if (id == R.id.menu_importgpx) {
            // Same chooser as the fragment fab: .gpx files become routes, other files interval
            // programs.
            getFileChooser();
            return true;
        } else if (id == R.id.menu_myhomefit_website_main) {
            openWebURL_MyHomeFIT("http://fitnessapp.example/programme/");
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Layout, toolbar title and ad view ids are handed to BaseActivity through these overrides.
     */
    @Override
    protected int getLayoutId() {
        return R.layout.activity_program;
    }

    @Override
    protected int getToolbarTitleId() {
        return R.string.programlist_activity_title;
    }

    @Override
    protected int getMyAdViewContainerId() {
        return R.id.adsContainer;
    }

    @Override
    protected int getMyAdViewId() {
        return R.id.adView;
    }

    /**
     * The BLE permission, ad and overlay callbacks below have empty bodies in this screen.
     */
    @Override
    protected void onPermissionBLEFinished(boolean ok) {
    }

    @Override
    protected void onPermissionFileFinished(boolean ok) {
        // After a grant the chooser opens at once, so the user does not have to pick the action
        // again.
        if (ok) getFileChooser();
    }

    @Override
    protected void onMyAdLoaded() {
    }

    @Override
    protected void onMyAdFailedToLoad(LoadAdError err) {
    }

    @Override
    protected void onMyAdClosed() {
    }

    @Override
    protected void onPermissionOverlayFinished() {
    }
}
