/*
 * Robolectric tests of the workout history screens, built on WorkoutFixture data written straight
 * into the event database. Each test starts from MainActivity, which creates the first user, then
 * follows the intents each screen starts: history list, event view, chart view or share screen.
 * Every controller is kept in a list, so tearDown can close it and tests can reach earlier screens
 * by their position. Screen content is checked through texts, which flattens the visible texts of
 * a view tree into one string split by '|', so assertions match runs such as "Distance
 * covered|2095|m|".
 */
package com.nordabex.myhomefit.Activity.Event;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.fragment.app.Fragment;
import androidx.preference.PreferenceManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.nordabex.myhomefit.Activity.EventList.EventListActivity;
import com.nordabex.myhomefit.Activity.MainActivity;
import com.nordabex.myhomefit.Activity.ScreenTestSupport;
import com.nordabex.myhomefit.Activity.ShareActivity;
import com.nordabex.myhomefit.Database.Event.Database_Event;
import com.nordabex.myhomefit.Fields.AktivSettings;
import com.nordabex.myhomefit.Fields.ProgramTyp;
import com.nordabex.myhomefit.Fields.SportDataTyp;
import com.nordabex.myhomefit.Fields.User;
import com.nordabex.myhomefit.R;
import com.nordabex.myhomefit.TestDb;
import com.github.mikephil.charting.charts.CombinedChart;
import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.data.CombinedData;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.internal.ICameraUpdateFactoryDelegate;
import com.google.android.gms.maps.internal.IGoogleMapDelegate;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.material.tabs.TabLayout;
import com.hsalf.smileyrating.SmileyRating;
import com.rtugeek.android.colorseekbar.ColorSeekBar;

import org.joda.time.DateTime;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** The workout history from MainActivity: list, event view with its pages and edits, chart zoom, share image. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w480dp-h3000dp")
public class WorkoutHistoryTest {

    /**
     * The application context both builds intents and reads stored values back from the databases
     * and preferences.
     */
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Kept in start order, e.g. main, list, event; tests index it from the end to reach the list
     * or the newest screen.
     */
    private final List<ActivityController<?>> controllers = new ArrayList<>();

    @After
    public void tearDown() {
        // close takes each activity through the rest of its lifecycle before the shared singleton
        // and the database are reset.
        for (ActivityController<?> controller : controllers)
            controller.close();
        // AktivSettings is a process-wide singleton, so without this the active user and trainer
        // would carry into the next test.
        AktivSettings.getInstance().clearAll();
        TestDb.reset();
    }

    private <T extends Activity> T start(Class<T> cls, Intent intent) {
        // setup runs create, start, resume and the first layout, so views can be found straight
        // away.
        ActivityController<T> controller = Robolectric.buildActivity(cls, intent).setup();
        controllers.add(controller);
        return controller.get();
    }

    private <T extends Activity> T follow(Activity from, Class<T> cls) {
        // getNextStartedActivity takes the oldest intent the screen started; the screen must have
        // started one, and it must be of exactly cls.
        Intent next = shadowOf(from).getNextStartedActivity();
        assertNotNull(next);
        assertEquals(cls.getName(), next.getComponent().getClassName());
        return start(cls, next);
    }

    /** MainActivity creates the first user; its history entry opens the list. */
    private EventListActivity openHistory(MainActivity main) {
        main.findViewById(R.id.main_activity_btn_history).performClick();
        EventListActivity list = follow(main, EventListActivity.class);
        RecyclerView rows = list.findViewById(R.id.eventlist);
        // Polls until the list has its adapter.
        WorkoutFixture.waitFor(() -> rows.getAdapter() != null);
        // the month statistics load one second after the list
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
        // Figures are read only after the statistics page shows its Total Distance label.
        WorkoutFixture.waitFor(() -> texts(list.findViewById(R.id.eventlist_viewpager)).contains("Total Distance"));
        return list;
    }

    private MainActivity main() {
        // Each call builds a fresh MainActivity, which also sets up the active user that user()
        // returns.
        return start(MainActivity.class, new Intent(context, MainActivity.class));
    }

    private static User user() {
        // Reads the active user anew on each call, since MainActivity creates it after the test
        // starts.
        return AktivSettings.getInstance().getAktivUser();
    }

    /** A workout with warm-up, sport and cool-down: an FTP program whose sport part is its FTP test, or a ride on a route. */
    private long fullWorkout(DateTime start, boolean route) {
        // An FTP of 250 equals the 250 W of the sport phase; the FTP page later shows this value.
        user().setFtp(250);
        return WorkoutFixture.write(context, user(), start, ProgramTyp.FTP, "<workout_file><name>Test</name><sportType>bike</sportType><workout>"
                        + "<SteadyState Duration=\"60\" Power=\"0.4\"/><SteadyState Duration=\"300\" Power=\"1\" ftptest=\"1\"/>"
                        + "<SteadyState Duration=\"60\" Power=\"0.4\"/></workout></workout_file>", route,
                new int[]{60, 300, 60},
                new SportDataTyp[]{SportDataTyp.WarmUp, SportDataTyp.Sport, SportDataTyp.CoolDown},
                new int[]{100, 250, 100});
    }

    /** The event view as the history list opens it: a tap on the row. */
    private EventActivity openEvent(EventListActivity list, int position) {
        RecyclerView rows = list.findViewById(R.id.eventlist);
        // findViewByPosition needs the row to be laid out; the tall screen set in @Config keeps
        // the first rows on screen.
        View row = rows.getLayoutManager().findViewByPosition(position);
        float x = row.getLeft() + row.getWidth() / 2f;
        float y = row.getTop() + row.getHeight() / 2f;
        long now = SystemClock.uptimeMillis();
        rows.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        rows.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
        // Half a second of looper time lets the click handling start the event view before follow
        // looks for it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        EventActivity event = follow(list, EventActivity.class);
        // The event view is ready once its pager has an adapter; the pages are the fragments that
        // page reads.
        WorkoutFixture.waitFor(() -> ((ViewPager) event.findViewById(R.id.event_viewpager)).getAdapter() != null);
        return event;
    }

    private static <T extends Fragment> View page(EventActivity event, Class<T> cls) {
        // Scans the fragments the activity's manager holds; the first of the wanted class wins,
        // and a missing page fails the test.
        for (Fragment fragment : event.getSupportFragmentManager().getFragments())
            if (cls.isInstance(fragment))
                return fragment.getView();
        throw new AssertionError("no page " + cls.getSimpleName());
    }

    /** The edit/zoom icon of the list row titled title. */
    private static View icon(View page, String title) {
        RecyclerView rows = page.findViewById(R.id.eventlist);
        // Only rows attached as children are searched, so the row must be laid out; the title is
        // compared as text, whatever kind of CharSequence the TextView holds.
        for (int i = 0; i < rows.getChildCount(); i++) {
            View row = rows.getChildAt(i);
            TextView titel = row.findViewById(R.id.txtEventitem_Titel);
            if (titel != null && title.contentEquals(titel.getText()))
                return row.findViewById(R.id.imgEventitem_Edit);
        }
        throw new AssertionError("no row " + title);
    }

    private static String texts(View view) {
        StringBuilder sb = new StringBuilder();
        collect(view, sb);
        return sb.toString();
    }

    private static void collect(View view, StringBuilder sb) {
        // A hidden or gone view is skipped together with all its children, so text in collapsed
        // parts never shows up.
        if (view.getVisibility() != View.VISIBLE)
            return;
        // Each text is followed by '|', so a row with title, value and unit reads e.g. Distance
        // covered|2095|m|.
        if (view instanceof TextView)
            sb.append(((TextView) view).getText()).append('|');
        // Children are visited in order, depth first, which fixes the order in which the texts are
        // joined.
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                collect(((ViewGroup) view).getChildAt(i), sb);
    }

    @Test
    public void history_listsTheWorkoutsWithTheMonthStatistics() {
        MainActivity main = main();
        DateTime now = DateTime.now();
        // Each fixture workout covers (seconds - 1) * 5 m, e.g. (300 - 1) * 5 = 1495 m.
        WorkoutFixture.write(context, user(), now.minusMinutes(20), 300, 150);      // 1495 m
        WorkoutFixture.write(context, user(), now.minusMinutes(10), 200, 150);      //  995 m
        WorkoutFixture.write(context, user(), now.minusMonths(1), 400, 150);        // 1995 m

        EventListActivity list = openHistory(main);
        RecyclerView rows = list.findViewById(R.id.eventlist);
        // All three workouts are listed, whatever their month.
        assertEquals(3, rows.getAdapter().getItemCount());
        // newest first
        assertTrue(texts(rows).startsWith(texts(rows.getChildAt(0))));
        // The newest is the 200 s workout: its 995 m shows, rounded, as 1.00 km.
        assertTrue(texts(rows.getChildAt(0)).contains("1.00|km"));

        // statistics of this month, then of the month before
        ViewPager pager = list.findViewById(R.id.eventlist_viewpager);
        // This month holds 1495 + 995 = 2490 m, shown as 2.5 km.
        assertTrue(texts(pager).contains("2.5 km"));
        list.findViewById(R.id.eventlist_statistik_time_left).performClick();
        // The earlier month holds only the 1995 m workout, shown as 2.0 km; its statistics load
        // anew, hence the poll.
        WorkoutFixture.waitFor(() -> texts(pager).contains("2.0 km"));
        assertTrue(texts(pager).contains("2.0 km"));
        // The header names the month shown, as the year and the full month name.
        assertEquals(now.minusMonths(1).toString("yyyy MMMM"),
                ((TextView) list.findViewById(R.id.eventlist_statistik_time)).getText().toString());
    }

    @Test
    public void history_monthBackBeforeTheStatisticsHaveLoaded() {
        MainActivity main = main();
        main.findViewById(R.id.main_activity_btn_history).performClick();
        EventListActivity list = follow(main, EventListActivity.class);
        // There is no waiting here: the month is switched while the statistics may still be
        // loading, and the header must already name the month before.
        list.findViewById(R.id.eventlist_statistik_time_left).performClick();
        assertEquals(DateTime.now().minusMonths(1).toString("yyyy MMMM"),
                ((TextView) list.findViewById(R.id.eventlist_statistik_time)).getText().toString());
    }

    @Test
    public void eventView_showsEveryPage_editsNoteAndSelfEvaluation_deletes() {
        MainActivity main = main();
        // The route ride is the older one, so the FTP workout written next is row 0, newest first.
        fullWorkout(DateTime.now().minusMinutes(60), true);
        long uid = fullWorkout(DateTime.now().minusMinutes(30), false);
        EventListActivity list = openHistory(main);
        EventActivity event = openEvent(list, 0);

        TabLayout tabs = event.findViewById(R.id.event_tablayout);
        // An FTP workout without a route gets an FTP page and no route page.
        assertEquals("Summary|Charts|FTP|Laps|", texts(tabs));

        String summary = texts(page(event, EventDetailFragment_Main.class));
        // The totals come from the closing sample at second 419: 419 * 5 = 2095 m in 06:59.
        assertTrue(summary, summary.contains("Distance covered|2095|m|"));
        assertTrue(summary, summary.contains("Duration|06:59|"));
        // the switch leaves warm-up and cool-down out: the sport part only
        View summaryPage = page(event, EventDetailFragment_Main.class);
        // The switch limits the summary to seconds 60 to 359: 359 * 5 - 60 * 5 = 1495 m.
        summaryPage.findViewById(R.id.eventlist_switch).performClick();
        WorkoutFixture.waitFor(() -> texts(summaryPage).contains("Distance covered|1495|m|"));
        assertTrue(texts(summaryPage), texts(summaryPage).contains("Distance covered|1495|m|"));
        // Clicking again goes back to the whole workout before the other pages are read.
        summaryPage.findViewById(R.id.eventlist_switch).performClick();
        // the charts of the measures
        View charts = page(event, EventDetailFragment_Chart.class);
        assertTrue(texts(charts).contains("Watt|"));
        CombinedChart chart = charts.findViewById(R.id.chartEventitem);
        // The chart holds entries built from the stored samples.
        assertTrue(chart.getData().getEntryCount() > 0);
        String ftp = texts(page(event, EventDetailFragment_FTP.class));
        // the test ran from 01:00 to 06:00
        assertTrue(ftp, ftp.contains("Your FTP|250|") && ftp.contains("Duration|05:00|"));
        // 100 m laps at 20 s each; the last lap of the sport part has 95 m in 19 s
        String laps = texts(page(event, EventDetailFragment_Lap.class));
        // With 100 m laps, the lap that ends at second 80 reads 01:20 and 400 m; the last sport
        // lap runs from 1700 m at second 340 to 1795 m at second 359.
        assertTrue(laps, laps.contains("|01:20||400||00:20|") && laps.contains("|05:59||1795||00:19|"));

        // note
        View mainPage = page(event, EventDetailFragment_Main.class);
        // Each editable row has an edit icon; the one on the Note row opens a dialog with a text
        // input.
        icon(mainPage, "Note").performClick();
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((TextView) dialog.findViewById(R.id.editTextDialogUserInput)).setText("Legs felt fresh");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        WorkoutFixture.waitFor(() -> texts(mainPage).contains("Legs felt fresh"));
        // The note must reach the stored event with this uid, not just the screen.
        assertEquals("Legs felt fresh", new Database_Event(context).getNotice_For_UID_Event(uid));

        // self-evaluation
        icon(mainPage, context.getString(R.string.event_activity_eventtext_self_evaluation)).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((SmileyRating) dialog.findViewById(R.id.smilieFeelEventitem)).setRating(SmileyRating.Type.GOOD, false);
        ((ColorSeekBar) dialog.findViewById(R.id.sliderRpeEventitem)).setColorBarPosition(7);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        WorkoutFixture.waitFor(() -> texts(mainPage).contains("7/10"));
        // The test expects GOOD to be stored as a feel of 75, and bar position 7 as an RPE of 70
        // that the page shows as 7/10.
        assertEquals(75, new Database_Event(context).getFeel_For_UID_Event(uid));
        assertEquals(70, new Database_Event(context).getRpe_For_UID_Event(uid));

        // delete
        shadowOf(event).clickMenuItem(R.id.menu_event_delete);
        shadowOf(Looper.getMainLooper()).idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(event.isFinishing());
        // No row is left for the uid; try-with-resources closes the cursor.
        try (Cursor cursor = new Database_Event(context).getUIDData_Event(uid)) {
            assertEquals(0, cursor.getCount());
        }

        // the ride on a route has the route page (the map itself needs Google Play services)
        controllers.get(controllers.size() - 2).pause().resume();
        RecyclerView rows = list.findViewById(R.id.eventlist);
        // Only the route ride remains, so row 0 now opens it.
        WorkoutFixture.waitFor(() -> rows.getAdapter().getItemCount() == 1);
        event = openEvent(list, 0);
        // The route ride's program type is Maps, so it has a route page and no FTP page.
        assertEquals("Summary|Charts|Laps|Route|", texts(event.findViewById(R.id.event_tablayout)));
        String route = texts(page(event, EventDetailFragment_Route.class));
        assertTrue(route, route.contains("Lake loop|") && route.contains("Map|") && route.contains("Elevation profile|"));

        // with a map at hand, drawing and binding again leave the stored track whole; one point draws nothing
        RecyclerView routeRows = page(event, EventDetailFragment_Route.class).findViewById(R.id.eventlist);
        // Looks for a ViewHolder_Maps among the route page's attached rows; the last one found is
        // kept.
        EventAdapter.ViewHolder_Maps maps = null;
        for (int i = 0; i < routeRows.getChildCount(); i++)
            if (routeRows.getChildViewHolder(routeRows.getChildAt(i)) instanceof EventAdapter.ViewHolder_Maps)
                maps = (EventAdapter.ViewHolder_Maps) routeRows.getChildViewHolder(routeRows.getChildAt(i));
        // The map view's tag holds the stored track as a list of LatLng; its size before drawing
        // is the reference.
        ArrayList<LatLng> track = (ArrayList<LatLng>) maps.mapViewEventItem.getTag();
        int points = track.size();
        // Gives CameraUpdateFactory a proxy delegate from standIn before onMapReady runs.
        CameraUpdateFactory.zza((ICameraUpdateFactoryDelegate) standIn(ICameraUpdateFactoryDelegate.class));
        // The map wraps a proxy delegate, so every call made while drawing returns zero, false,
        // null or another proxy.
        maps.onMapReady(new GoogleMap((IGoogleMapDelegate) standIn(IGoogleMapDelegate.class)));
        routeRows.getAdapter().onBindViewHolder(maps, maps.getAdapterPosition());
        // Drawing and the second bind must leave the list in the tag with as many points as
        // before.
        assertEquals(points, track.size());
        // A single-point track; onMapReady is then called with it and must return without
        // throwing.
        maps.mapViewEventItem.setTag(new ArrayList<>(List.of(new LatLng(47, 8))));
        maps.onMapReady(new GoogleMap((IGoogleMapDelegate) standIn(IGoogleMapDelegate.class)));
    }

    @Test
    public void eventAdapter_timeChartsShowTheirLeftAxisAsTime() {
        // The adapter is used on its own, without a screen: holders are created with a FrameLayout
        // as parent and bound directly.
        EventAdapter adapter = new EventAdapter();
        ArrayList<EventItem> items = new ArrayList<>();
        items.add(new EventItem(new CombinedData(), 0f, 0f, 1f, false, true));
        // The second item passes two more flags than the first; with them, the same time axis
        // counts in milliseconds.
        items.add(new EventItem(new CombinedData(), 0f, 0f, 1f, false, true, true, false));
        adapter.setData(items);
        ViewGroup parent = new android.widget.FrameLayout(context);
        String[] labels = new String[2];
        for (int i = 0; i < 2; i++) {
            RecyclerView.ViewHolder holder = adapter.onCreateViewHolder(parent, adapter.getItemViewType(i));
            adapter.onBindViewHolder(holder, i);
            // Item 0 formats 125 as 02:05 and item 1 formats 125000 as 02:05.000, so both read 125
            // s.
            labels[i] = ((CombinedChart) holder.itemView.findViewById(R.id.chartEventitem)).getAxisLeft().getFormattedLabel(i == 0 ? 125f : 125000f);
        }
        assertEquals("02:05", labels[0]);
        assertEquals("02:05.000", labels[1]);
    }

    /** Google's map service as an interface that answers every call with nothing, or with another such stand-in. */
    private static Object standIn(Class<?> type) {
        // The proxy implements only type; the handler answers from the return type of the called
        // method.
        return Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type}, (proxy, method, args) -> {
            Class<?> r = method.getReturnType();
            // Primitive returns get zero or false, since a proxy handler that returns null for a
            // primitive return type throws.
            if (r == boolean.class) return false;
            if (r == int.class) return 0;
            if (r == float.class) return 0f;
            if (r == double.class) return 0d;
            if (r == long.class) return 0L;
            // Interface returns outside android. and java. get a new proxy of that interface, so
            // chained calls keep getting proxies; any other type, void included, gets null.
            if (r.isInterface() && !r.getName().startsWith("android.") && !r.getName().startsWith("java."))
                return standIn(r);
            return null;
        });
    }

    @Test
    public void zoom_opensTheChartViewWithThatMeasure() {
        MainActivity main = main();
        fullWorkout(DateTime.now().minusMinutes(30), false);
        EventActivity event = openEvent(openHistory(main), 0);

        // The edit icon on a chart row works as a zoom: the Watt row opens the chart view on that
        // measure.
        icon(page(event, EventDetailFragment_Chart.class), "Watt").performClick();
        shadowOf(Looper.getMainLooper()).idle();
        EventChartViewActivity chartView = follow(event, EventChartViewActivity.class);
        LineChart chart = chartView.findViewById(R.id.eventchartview_chart);
        // Polls until the chart view has set data with at least one data set.
        WorkoutFixture.waitFor(() -> chart.getData() != null && chart.getData().getDataSetCount() > 0);
        assertEquals(View.VISIBLE, chart.getVisibility());
        assertEquals("Watt", chart.getData().getDataSetByIndex(0).getLabel());
        assertTrue(chart.getData().getDataSetByIndex(0).getEntryCount() > 0);

        // the left measure picked in the view stays when the view is recreated
        shadowOf(chartView).clickMenuItem(R.id.menu_chart_left);
        shadowOf(Looper.getMainLooper()).idle();
        ListView items = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        for (int i = 0; i < items.getCount(); i++)
            if (context.getString(R.string.universaltext_hrc).equals(items.getItemAtPosition(i).toString()))
                items.performItemClick(null, i, i);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("HR", chart.getData().getDataSetByIndex(0).getLabel());
        // recreate on the last controller, the chart view, builds a new activity, which must read
        // the HR choice back.
        LineChart recreated = controllers.get(controllers.size() - 1).recreate().get().findViewById(R.id.eventchartview_chart);
        WorkoutFixture.waitFor(() -> recreated.getData() != null && recreated.getData().getDataSetCount() > 0);
        assertEquals("HR", recreated.getData().getDataSetByIndex(0).getLabel());
    }

    /** Opens the share screen of a stored workout and waits for its composed image. */
    private ShareActivity openShare() {
        MainActivity main = main();
        fullWorkout(DateTime.now().minusMinutes(30), false);
        EventActivity event = openEvent(openHistory(main), 0);

        // Share opens ShareActivity, and the caller polls until its image has a drawable.
        shadowOf(event).clickMenuItem(R.id.menu_event_share);
        ShareActivity share = follow(event, ShareActivity.class);
        AppCompatImageView image = share.findViewById(R.id.shareactivity_image);
        WorkoutFixture.waitFor(() -> image.getDrawable() != null);
        return share;
    }

    @Test
    public void share_composesTheImageAndHandsTheJpegToTheChooser() throws Exception {
        ShareActivity share = openShare();
        AppCompatImageView image = share.findViewById(R.id.shareactivity_image);
        // The composed image is 600 px wide.
        assertEquals(600, image.getDrawable().getIntrinsicWidth());

        share.findViewById(R.id.shareactivity_button).performClick();
        Intent chooser = null;
        // Takes every started intent and keeps the last chooser, passing over any other intents.
        for (Intent next; (next = shadowOf(share).getNextStartedActivity()) != null; )
            if (Intent.ACTION_CHOOSER.equals(next.getAction()))
                chooser = next;
        assertNotNull(chooser);
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        Uri stream = send.getParcelableExtra(Intent.EXTRA_STREAM);
        // The stream's last path segment names the file in the external cache dir.
        try (InputStream in = new FileInputStream(new File(context.getExternalCacheDir(), stream.getLastPathSegment()))) {
            // 0xFF followed by 0xD8 is the JPEG start-of-image marker.
            assertEquals(0xFF, in.read());
            assertEquals(0xD8, in.read());
        }
        // Handing the image on leaves the share screen open.
        assertFalse(share.isFinishing());
    }

    @Test
    public void share_emptyFieldIsStoredAsNoMeasure() {
        ShareActivity share = openShare();

        // Field 2 opens a dialog that lists the measures and Empty.
        share.findViewById(R.id.shareactivity_feld_2).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ScreenTestSupport.clickDialogItem("Empty");
        // The default of 1 applies only when the key is absent, so reading -1 shows that the Empty
        // choice was written as -1.
        assertEquals(-1, PreferenceManager.getDefaultSharedPreferences(context).getInt("preference_key_ui_share_feld_2", 1));
    }
}
