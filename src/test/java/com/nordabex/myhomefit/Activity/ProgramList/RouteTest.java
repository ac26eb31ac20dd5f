/*
 * Drives the program list on a simulated trainer through route handling. A GPX file generated in
 * the cache is handed to the list as a file-chooser result and named in the title dialog. The test
 * then checks the stored track, builds the elevation chart and level bars with the background
 * generators, and exports and re-imports the route point for point. Another path picks the route,
 * confirms the target screen, runs the workout service directly and follows the posted sport data
 * to see the level follow the slope and the map position move. tearDown destroys a leftover
 * service, unregisters from EventBus and resets the shared settings and databases.
 */
package com.nordabex.myhomefit.Activity.ProgramList;

import static com.nordabex.myhomefit.Activity.ScreenTestSupport.activeSimulatorBike;
import static com.nordabex.myhomefit.Activity.ScreenTestSupport.next;
import static com.nordabex.myhomefit.Activity.ScreenTestSupport.startMain;
import static com.nordabex.myhomefit.Activity.ProgramList.ProgramListTest.adapter;
import static com.nordabex.myhomefit.Activity.ProgramList.ProgramListTest.page;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import com.nordabex.myhomefit.Activity.MainActivity;
import com.nordabex.myhomefit.Activity.ScreenTestSupport;
import com.nordabex.myhomefit.Activity.ProgramList.Maps.ProgramMapsFragment;
import com.nordabex.myhomefit.Activity.ProgramList.Maps.ProgramMapsItem;
import com.nordabex.myhomefit.Activity.SportActivity;
import com.nordabex.myhomefit.Activity.Target.TargetActivity;
import com.nordabex.myhomefit.Activity.Target.TargetMapsViewActivity;
import com.nordabex.myhomefit.BackgroundTask.BarLineData_Wrapper;
import com.nordabex.myhomefit.BackgroundTask.GenerateBarDataChartMaps_Background;
import com.nordabex.myhomefit.BackgroundTask.GenerateLineDataChartMaps_Background;
import com.nordabex.myhomefit.BackgroundTask.NewPos_Calc;
import com.nordabex.myhomefit.BackgroundTask.NewPos_Data;
import com.nordabex.myhomefit.Database.Allgemein.Database_Allgemein_Track;
import com.nordabex.myhomefit.EventBus.EventBus_Constants.Event;
import com.nordabex.myhomefit.EventBus.EventBus_Event;
import com.nordabex.myhomefit.Export.StorageFolder;
import com.nordabex.myhomefit.Fields.AktivSettings;
import com.nordabex.myhomefit.Fields.LatLngEle;
import com.nordabex.myhomefit.Fields.SportData;
import com.nordabex.myhomefit.Fields.SportTarget;
import com.nordabex.myhomefit.Fields.SportTargetMode;
import com.nordabex.myhomefit.R;
import com.nordabex.myhomefit.Fragment.FieldBackgroundImage;
import com.nordabex.myhomefit.Fragment.FieldMaps;
import com.nordabex.myhomefit.Fragment.FieldMapsTarget;
import com.nordabex.myhomefit.Fragment.FieldStreetView;
import com.nordabex.myhomefit.Service.Service_HomeTrainer;
import com.github.mikephil.charting.data.Entry;
import com.google.android.gms.maps.model.LatLng;
import com.google.maps.android.SphericalUtil;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import eu.davidea.flexibleadapter.FlexibleAdapter;

/**
 * Route programs (the route page lists the stored routes; elevation profile), GPX import and
 * export, and a ride on a route on the simulated trainer.
 */
@RunWith(RobolectricTestRunner.class)
public class RouteTest {

    /**
     * The Robolectric application, used for the GPX files, the track database and the service
     * intent.
     */
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Filled by onEvent on whichever thread posts the event while the test thread reads the newest
     * entry, so a copy-on-write list lets both sides work without locking.
     */
    private final List<SportData> sportData = new CopyOnWriteArrayList<>();
    /**
     * Kept in a field so tearDown can destroy the service even when an assertion fails halfway
     * through the ride.
     */
    private ServiceController<Service_HomeTrainer> service;

    /**
     * Only receives events after rideSetsTheLevelFromTheSlope registers this instance; the other
     * tests never register it.
     */
    @Subscribe
    public void onEvent(EventBus_Event event) {
        // Only sport-data events are kept; the last element is the trainer's latest state, which
        // the ride assertions read.
        if (event.index == Event.MSG_SPORTDATA) sportData.add(event.sportData);
    }

    /**
     * Runs after every test, in this order: stop the service before the settings it reads are
     * cleared, then unregister, then reset.
     */
    @After
    public void tearDown() {
        // Null unless a ride test stopped early; the ride test nulls it itself after destroying
        // it, so it is not destroyed twice.
        if (service != null) service.destroy();
        // EventBus is process-wide, so a registration left behind would keep delivering later
        // tests' sport data to this instance.
        if (EventBus.getDefault().isRegistered(this)) EventBus.getDefault().unregister(this);
        ScreenTestSupport.reset();
    }

    /** A route of 13 points 10 m apart going east: 40 m flat at 100 m, then 10 % uphill. */
    static File hillGpx(Context context) throws IOException {
        // The header opens one track with one segment; the loop adds the points and the closing
        // tags follow.
        StringBuilder gpx = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
                + "<gpx version=\"1.1\" creator=\"test\" xmlns=\"http://www.topografix.com/GPX/1/1\"><trk><name>Hill</name><desc>up the hill</desc><trkseg>\n");
        // i runs from 0 to 12, giving 13 points.
        for (int i = 0; i <= 12; i++) {
            // Points 0 to 4 stay at 100 m, then each point adds 1 m. For example, point 12 is at
            // 100 + 8 = 108 m, which is the maximum elevation the import test expects.
            double ele = i <= 4 ? 100 : 100 + (i - 4);
            // At latitude 50, a longitude step of 0.00013975° is about 10 m, so the 12 gaps add up
            // to about 120 m. That is the route distance asserted after import and after the ride
            // setup.
            gpx.append("<trkpt lat=\"50.0\" lon=\"").append(8.0 + i * 0.00013975).append("\"><ele>").append(ele).append("</ele></trkpt>\n");
        }
        gpx.append("</trkseg></trk></gpx>\n");
        // The same cache file name is used on every call, so each call overwrites the previous
        // file.
        File file = new File(context.getCacheDir(), "hill.gpx");
        // Try-with-resources closes the writer, so all the text is on disk before the import reads
        // the file.
        try (FileWriter writer = new FileWriter(file)) {
            writer.write(gpx.toString());
        }
        return file;
    }

    /**
     * Polls up to 200 times. Each round advances the main looper by 50 ms and sleeps 20 ms of real
     * time, so background tasks on other threads can finish too. If the condition still fails, the
     * test fails with "condition not reached".
     */
    static void waitFor(BooleanSupplier condition) {
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                // Restores the interrupt flag so the interruption is not lost.
                Thread.currentThread().interrupt();
            }
        }
        assertTrue("condition not reached", condition.getAsBoolean());
    }

    /**
     * Returns null unless the latest dialog is a showing AlertDialog that holds the title field.
     * This lets waitFor skip any other dialog still recorded as the latest.
     */
    private static AlertDialog titleDialog() {
        android.app.Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog instanceof AlertDialog && dialog.isShowing() && dialog.findViewById(R.id.etTitle) != null ? (AlertDialog) dialog : null;
    }

    /** The file chooser of the program list hands back a .gpx file; the title dialog is confirmed. */
    private void importFromList(ProgramListActivity list, File gpx, String title) {
        // Calls onActivityResult directly with request code 1338 and the file URI, as the chooser
        // would return it; the list parses the file and then asks for a title.
        list.onActivityResult(1338, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(gpx)));
        waitFor(() -> titleDialog() != null);
        AlertDialog dialog = titleDialog();
        ((EditText) dialog.findViewById(R.id.etTitle)).setText(title);
        // Confirming with a title stores the route; idling runs the save and the list refresh
        // before the caller reads the route page.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Collects only the route rows of the route page's adapter and skips items of any other type,
     * in adapter order.
     */
    private static List<ProgramMapsItem> routes(ProgramListActivity list) {
        FlexibleAdapter<?> adapter = adapter(page(list, ProgramMapsFragment.class));
        List<ProgramMapsItem> items = new ArrayList<>();
        for (int i = 0; i < adapter.getItemCount(); i++)
            if (adapter.getItem(i) instanceof ProgramMapsItem) items.add((ProgramMapsItem) adapter.getItem(i));
        return items;
    }

    /**
     * Returns the adapter position of the first route row with this title. This position counts
     * non-route items as well, so it is not an index into routes(). An absent title fails the
     * test.
     */
    private static int position(ProgramListActivity list, String title) {
        FlexibleAdapter<?> adapter = adapter(page(list, ProgramMapsFragment.class));
        for (int i = 0; i < adapter.getItemCount(); i++)
            if (adapter.getItem(i) instanceof ProgramMapsItem && title.equals(((ProgramMapsItem) adapter.getItem(i)).getTitle())) return i;
        throw new AssertionError(title + " not listed");
    }

    /**
     * Makes the simulator bike the active user's trainer, opens the main screen, taps the programs
     * button and builds the ProgramListActivity that the tap started.
     */
    private ProgramListActivity openProgramList() {
        activeSimulatorBike(context);
        MainActivity main = startMain().get();
        main.findViewById(R.id.main_activity_btn_programs).performClick();
        return next(main, ProgramListActivity.class).get();
    }

    @Test
    public void importListExportAndReadBack() throws Exception {
        ProgramListActivity list = openProgramList();
        importFromList(list, hillGpx(context), "Hill");

        // the route page lists the stored route
        List<ProgramMapsItem> routes = routes(list);
        // The list was empty before the import, so exactly one route is expected.
        assertEquals(1, routes.size());
        assertEquals("Hill", routes.get(0).getTitle());
        long uid = routes.get(0).getProgramID();
        Database_Allgemein_Track db = new Database_Allgemein_Track(context);
        // All 13 generated points must be stored under the route's uid.
        ArrayList<LatLngEle> points = db.getAll_Track_Data_For_Track_UID(uid);
        assertEquals(13, points.size());
        // About 120 m with a 1 m tolerance, which covers the rounded 10 m steps.
        assertEquals(120, db.getUIDData_Track(uid).getDistance(), 1);
        assertEquals(108, db.getUIDData_Track(uid).getMaxElevation(), 0.01);

        // elevation profile of the route in 40 m steps, rising with the hill; it ends at the route's
        // end, also when the last step is shorter (here 20 m)
        SportTarget target = AktivSettings.getInstance().getZielSportTarget();
        // Set on the shared target before the click, because the route is built from these
        // settings when the item is picked.
        target.setMapDistanceBetweenCalc(40);
        page(list, ProgramMapsFragment.class).onItemClick(null, position(list, "Hill"));
        // The next activity starts only after the program track has been built into the settings'
        // target, so the wait also waits for that build.
        waitFor(() -> shadowOf(list).peekNextStartedActivity() != null);
        // The wrapper is filled by hand from the program track the click built; the entry lists
        // must exist before the generators add to them.
        BarLineData_Wrapper chart = new BarLineData_Wrapper();
        chart.programTracks = AktivSettings.getInstance().getZielSportTarget().getProgram().getProgramDataTrack();
        assertEquals(120, chart.programTracks.get(chart.programTracks.size() - 1).getDistance(), 1);
        chart.entriesLine = new ArrayList<>();
        chart.entriesBar = new ArrayList<>();
        List<BarLineData_Wrapper> done = new ArrayList<>();
        // The generator reports completion through done::add, and waitFor polls until that has
        // happened.
        new GenerateLineDataChartMaps_Background(done::add).execute(chart);
        waitFor(() -> !done.isEmpty());
        List<Entry> profile = chart.entriesLine;
        // The profile starts at the flat 100 m and ends at the top point's 108 m, with a tolerance
        // of 0.5 m.
        assertEquals(100, profile.get(0).getY(), 0.5);
        assertEquals(108, profile.get(profile.size() - 1).getY(), 0.5);
        // the last level bar shows the level of the route's end
        List<BarLineData_Wrapper> bars = new ArrayList<>();
        new GenerateBarDataChartMaps_Background(bars::add).execute(chart);
        waitFor(() -> !bars.isEmpty());
        // The last bar must carry exactly the level of the last program track entry.
        assertEquals(chart.programTracks.get(chart.programTracks.size() - 1).getLevel_incline(), chart.entriesBar.get(chart.entriesBar.size() - 1).getY(), 0.01);

        // share the route as .gpx and read the file back through the import
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        File folder = StorageFolder.grant(context);
        ProgramMapsFragment fragment = page(list, ProgramMapsFragment.class);
        // A long click opens the row's option menu, and list item 2 (the third entry) is the one
        // the export is expected behind.
        fragment.onItemLongClick(position(list, "Hill"));
        AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
        menu.getListView().performItemClick(null, 2, 2);
        // Waits for exactly one non-empty file, so the folder must start empty and the export must
        // be fully written before it is read.
        waitFor(() -> folder.listFiles() != null && folder.listFiles().length == 1 && folder.listFiles()[0].length() > 0);
        File exported = folder.listFiles()[0];
        assertTrue(exported.getName().endsWith(".gpx"));
        // The exported file goes through the same chooser-and-title path as the generated one.
        importFromList(list, exported, "Hill again");
        assertEquals(2, routes(list).size());
        // routes() keeps adapter order, so with exactly two routes, "Hill again" is routes index 1
        // when its adapter position is after "Hill", and 0 otherwise.
        long again = routes(list).get(position(list, "Hill again") - position(list, "Hill") > 0 ? 1 : 0).getProgramID();
        ArrayList<LatLngEle> back = db.getAll_Track_Data_For_Track_UID(again);
        // A tolerance of 1e-6° (about 0.1 m) on the coordinates and 0.01 m on the elevation means
        // the export and re-import must keep every point.
        assertEquals(points.size(), back.size());
        for (int i = 0; i < points.size(); i++) {
            assertEquals(points.get(i).getLatitude(), back.get(i).getLatitude(), 1e-6);
            assertEquals(points.get(i).getLongitude(), back.get(i).getLongitude(), 1e-6);
            assertEquals(points.get(i).getElevation(), back.get(i).getElevation(), 0.01);
        }
        // Closes the helper opened by this test.
        db.closeDatabase();
    }

    @Test
    public void gpxWithoutTrackpointsIsRefusedWithTheReason() throws Exception {
        ProgramListActivity list = openProgramList();
        File gpx = new File(context.getCacheDir(), "empty.gpx");
        // A valid GPX file whose only segment holds no track points.
        java.nio.file.Files.writeString(gpx.toPath(), "<gpx version=\"1.1\" xmlns=\"http://www.topografix.com/GPX/1/1\"><trk><trkseg></trkseg></trk></gpx>");
        list.onActivityResult(1338, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(gpx)));
        // The refusal is reported as a toast, and the test waits until a toast has been shown.
        waitFor(() -> org.robolectric.shadows.ShadowToast.getTextOfLatestToast() != null);
        assertEquals("Error: No Trackpoints in File", org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void rideSetsTheLevelFromTheSlope() throws Exception {
        ProgramListActivity list = openProgramList();
        importFromList(list, hillGpx(context), "Hill");
        // 10 m steps match the 10 m spacing of the generated points.
        AktivSettings.getInstance().getZielSportTarget().setMapDistanceBetweenCalc(10);
        page(list, ProgramMapsFragment.class).onItemClick(null, position(list, "Hill"));
        waitFor(() -> shadowOf(list).peekNextStartedActivity() != null);
        TargetActivity target = next(list, TargetActivity.class).get();
        assertTrue(target.getSupportFragmentManager().findFragmentById(R.id.frameTargetActivity_Maps) instanceof FieldMapsTarget);
        target.findViewById(R.id.btnTargetActivity_MapsView).performClick();
        TargetMapsViewActivity preview = next(target, TargetMapsViewActivity.class).get();
        assertTrue(preview.getSupportFragmentManager().findFragmentByTag("fieldMaps") instanceof FieldMaps);
        preview.onBackPressed();
        target.findViewById(R.id.btnTargetActivity_Ok).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The target screen is not started for a result by Robolectric itself, so its result code
        // and intent are handed back to the list by hand.
        shadowOf(list).receiveResult(new Intent(list, TargetActivity.class), shadowOf(target).getResultCode(), shadowOf(target).getResultIntent());
        // the route is built again with the settings of the target screen, then the workout starts
        waitFor(() -> shadowOf(list).peekNextStartedActivity() != null);
        Intent sport = shadowOf(list).getNextStartedActivity();
        assertEquals(SportActivity.class.getName(), sport.getComponent().getClassName());

        SportTarget run = AktivSettings.getInstance().getZielSportTarget();
        assertEquals(SportTargetMode.Target_Maps, run.getSportTargetMode());
        // The built workout covers the whole 120 m route.
        assertEquals(120, run.getDistanceInMeter(), 1);
        assertNotNull(run.getMapsGpxLatLngEles());

        // Registering before the service starts ensures that no sport-data event is missed.
        EventBus.getDefault().register(this);
        // The service is built directly instead of being taken from the started-service queue.
        service = Robolectric.buildService(Service_HomeTrainer.class, new Intent(context, Service_HomeTrainer.class)).create().startCommand(0, 1);
        EventBus.getDefault().post(new EventBus_Event(Event.SPORT_CONNECT));
        // Each event gets 2 s of looper time so the connect is handled before the start arrives.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        EventBus.getDefault().post(new EventBus_Event(Event.SPORT_START));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        // the first stretch (to 50 m) climbs 2 %, the rest 10 %: base level plus one level per %
        float base = run.getMapsBasisLevelIncline();
        // The newest sample decides, since the list also holds samples sent before the start.
        assertEquals(base + 2, sportData.get(sportData.size() - 1).getLevel(), 0.01f);

        // uphill: the higher level; the map position moves along the route
        LatLng start = run.getMapsGpxLatLngs().get(0);
        // the simulator counts wall-clock time along with the looper clock
        for (int i = 0; i < 60 && sportData.get(sportData.size() - 1).getDistanceInMeter() < 60; i++) {
            Thread.sleep(250);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        }
        assertEquals(base + 10, sportData.get(sportData.size() - 1).getLevel(), 0.01f);
        LatLng position = run.getNewPos_data().getAktPoint_aufStrecke();
        assertNotNull(position);
        // 0.0007° east is about 5 steps of 0.00013975°, so the position must lie more than about
        // 50 m along the route.
        assertTrue(position.longitude > start.longitude + 0.0007);
        service.destroy();
        // Destroyed and nulled here so tearDown does not destroy it again.
        service = null;

        // the sport screen rides on the map; the picked map type swaps map, street view and image
        ActivityController<SportActivity> screen = Robolectric.buildActivity(SportActivity.class, sport).setup();
        assertTrue(background(screen.get()) instanceof FieldMaps);
        // The posts are delivered at once, so each assertion sees the fragment swap without
        // idling.
        EventBus.getDefault().post(new EventBus_Event(Event.SPORT_SET_MAP_TYPE, 6));
        assertTrue(background(screen.get()) instanceof FieldStreetView);
        EventBus.getDefault().post(new EventBus_Event(Event.SPORT_SET_MAP_TYPE, 7));
        assertTrue(background(screen.get()) instanceof FieldBackgroundImage);
        // The screen goes through its full lifecycle, so its EventBus subscriptions do not reach
        // later tests.
        screen.pause().stop().destroy();
    }

    @Test
    public void mapPositionFollowsTheRiddenDistance() {
        // 30 m going east with the start point recorded twice; the second distance lies past the end
        ArrayList<LatLngEle> route = new ArrayList<>();
        // The start point is added once here and again at i = 0 in the loop below. This gives a
        // zero-length segment before the 30 m of real segments.
        route.add(new LatLngEle(50.0, 8.0, 100));
        for (int i = 0; i <= 3; i++) route.add(new LatLngEle(50.0, 8.0 + i * 0.00013975, 100));
        // 15 m falls inside the route and 35 m lies 5 m past its end. The assertion expects a
        // point that far from the start in both cases.
        for (double distance : new double[] {15, 35}) {
            // A fresh data object for each distance, so no result from the previous run carries
            // over.
            NewPos_Data pos = new NewPos_Data();
            pos.setLatLngEles(route);
            pos.setAktuelleDistance(distance);
            List<NewPos_Data> done = new ArrayList<>();
            new NewPos_Calc(done::add).execute(pos);
            waitFor(() -> !done.isEmpty());
            // All points lie on latitude 50 going east, so the straight-line distance from the
            // start equals the distance along the route.
            assertEquals(distance, SphericalUtil.computeDistanceBetween(new LatLng(50.0, 8.0), pos.getAktPoint_aufStrecke()), 0.5);
        }
    }

    /**
     * Whichever fragment currently fills the sport screen's background layer.
     */
    private static Fragment background(SportActivity screen) {
        return screen.getSupportFragmentManager().findFragmentById(R.id.activity_sport_layer_background);
    }
}
