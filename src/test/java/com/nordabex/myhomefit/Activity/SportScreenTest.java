/*
 * Runs the sport screen against a real Service_HomeTrainer under Robolectric, driving it the way
 * the system would. openSportScreen builds MainActivity and feeds the service intent it started
 * into a ServiceController. It then taps the quick workout once the hub is ready, builds
 * SportActivity from the started intent and delivers the screen's command to the same service.
 * Progress is observed only through EventBus events collected by onEvent, with last and lastIndex
 * finding the newest of a kind. waitFor advances simulated time with tick until a condition holds.
 * The tests wait for getAktiv 1 after start, 2 after a pause and 0 after stop.
 */
package com.nordabex.myhomefit.Activity;

import static com.nordabex.myhomefit.Activity.ScreenTestSupport.tick;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.os.Looper;
import android.view.MotionEvent;
import android.content.Context;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.nordabex.myhomefit.Activity.ValueSelect.FieldValueSelectActivity;
import com.nordabex.myhomefit.Database.Allgemein.Database_Allgemein_Equipment;
import com.nordabex.myhomefit.EventBus.EventBus_Constants.Event;
import com.nordabex.myhomefit.EventBus.EventBus_Event;
import com.nordabex.myhomefit.Fields.AktivSettings;
import com.nordabex.myhomefit.Fields.Hometrainer;
import com.nordabex.myhomefit.Fields.HometrainerType;
import com.nordabex.myhomefit.Fields.SportData;
import com.nordabex.myhomefit.Fields.SportLayout;
import com.nordabex.myhomefit.Fields.StateDevice;
import com.nordabex.myhomefit.Fragment.FieldFinish;
import com.nordabex.myhomefit.Fragment.FieldSportBig;
import com.nordabex.myhomefit.Fragment.FieldSportNormal;
import com.nordabex.myhomefit.Fragment.FieldValues_Variant;
import com.nordabex.myhomefit.R;
import com.nordabex.myhomefit.Service.FloatingWidgetService;
import com.nordabex.myhomefit.Service.Service_HomeTrainer;
import com.nordabex.myhomefit.TestDb;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import androidx.test.platform.app.InstrumentationRegistry;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowWindowManagerImpl;
import org.robolectric.shadow.api.Shadow;

import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

/**
 * The sport screen on the bike simulator, started as the quick workout of MainActivity starts it,
 * with Service_HomeTrainer run from the intents the main screen and the sport screen send.
 */
@RunWith(RobolectricTestRunner.class)
public class SportScreenTest {

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Events may be appended while a lookup walks the list; a copy-on-write list lets that happen
     * without a ConcurrentModificationException.
     */
    private final List<EventBus_Event> events = new CopyOnWriteArrayList<>();
    /**
     * Each controller stays null until a test builds it, and tearDown only shuts down those that
     * exist.
     */
    private ActivityController<MainActivity> mainController;
    private ActivityController<SportActivity> sportController;
    private ServiceController<Service_HomeTrainer> serviceController;

    /**
     * Receives every EventBus_Event posted on the default bus while this test is registered, so
     * the tests can follow the service and the screen.
     */
    @Subscribe
    public void onEvent(EventBus_Event event) {
        events.add(event);
    }

    @Before
    public void setUp() {
        // Screens are built in touch mode, as after a finger's tap.
        InstrumentationRegistry.getInstrumentation().setInTouchMode(true);
        // Bluetooth is reported as enabled for the service's connection to the trainer.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        // Paired with unregister in tearDown, so a finished test stops collecting events.
        EventBus.getDefault().register(this);
    }

    @After
    public void tearDown() {
        // The sport screen is still resumed, so it is paused first; the hub was already paused in
        // openSportScreen, so it starts from stop.
        if (sportController != null) sportController.pause().stop().destroy();
        if (mainController != null) mainController.stop().destroy();
        if (serviceController != null) serviceController.destroy();
        EventBus.getDefault().unregister(this);
        AktivSettings.getInstance().clearAll();
        TestDb.reset();
    }

    /** The active user with the bike simulator as active trainer (as the equipment screen leaves it). */
    private Hometrainer activateSimulator() {
        return ScreenTestSupport.activeTrainer(app, HometrainerType.Bike_Simulator);
    }

    /** The quick-workout entry of MainActivity opens the sport screen. */
    private SportActivity startSportScreen() {
        // The hub is ready once the service reports a connection and has sent sport data;
        // startSportScreen then waits for the reset that starts the new workout.
        openSportScreen(() -> last(Event.RESULT_SPORT_CONNECTED) != null && lastSportData() != null);
        waitFor(() -> last(Event.RESULT_SPORT_RESET_DATA) != null);
        tick(1000);  // the screen's first data
        return sportController.get();
    }

    /** The quick-workout entry of MainActivity, tapped once the hub's service reached hubReady. */
    private void openSportScreen(BooleanSupplier hubReady) {
        mainController = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity main = mainController.get();
        // the main screen starts the service, which connects to the active trainer; run it as the system would
        Intent service = shadowOf(app).getNextStartedService();
        assertNotNull(service);
        assertEquals(Service_HomeTrainer.class.getName(), service.getComponent().getClassName());
        // The first start command uses start id 1, and later commands from the screen use 2 on the
        // same service instance.
        serviceController = Robolectric.buildService(Service_HomeTrainer.class, service).create().startCommand(0, 1);
        waitFor(hubReady);
        main.findViewById(R.id.main_activity_btn_quick_workout).performClick();
        // The hub is paused as the system would pause it when the sport screen comes to the front.
        mainController.pause();
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(SportActivity.class.getName(), intent.getComponent().getClassName());
        sportController = Robolectric.buildActivity(SportActivity.class, intent).setup();
        // the screen's start command reaches the running service: a new workout
        deliverServiceCommand();
    }

    /** Delivers the next command the screen sent to the service. */
    private void deliverServiceCommand() {
        // Every command the screen sends arrives as a started-service intent; it is fed to the
        // running service rather than to a new instance.
        Intent service = shadowOf(app).getNextStartedService();
        assertNotNull(service);
        serviceController.withIntent(service).startCommand(0, 2);
    }

    private void waitFor(BooleanSupplier condition) {
        // At most 100 ticks of 100 ms, so a condition has 10 seconds of simulated time before the
        // assertion fails.
        for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
            tick(100);
        }
        assertTrue("condition not reached", condition.getAsBoolean());
    }

    private SportData lastSportData() {
        EventBus_Event event = last(Event.MSG_SPORTDATA);
        // Returns null until the first MSG_SPORTDATA event, which hubReady checks before other
        // callers read fields.
        return event == null ? null : event.sportData;
    }

    private int lastIndex(Event index) {
        // Scans from the newest event backwards and gives -1 when none matches, so the order of
        // two kinds can be compared by index.
        for (int i = events.size() - 1; i >= 0; i--)
            if (events.get(i).index == index) return i;
        return -1;
    }

    private EventBus_Event last(Event index) {
        int i = lastIndex(index);
        return i < 0 ? null : events.get(i);
    }

    private static void click(View container) {
        // Every field container holds its button under fieldButton_Einzel, so one id reaches the
        // button of any slot.
        container.findViewById(R.id.fieldButton_Einzel).performClick();
    }

    private static String text(View root, int containerId, int textId) {
        return ((TextView) root.findViewById(containerId).findViewById(textId)).getText().toString();
    }

    /** Time and the first-row values of the normal layout. */
    private static String values(View root) {
        // A snapshot of the time and six value fields as one string, so two moments can be
        // compared with a single assertion.
        StringBuilder sb = new StringBuilder(text(root, R.id.fragmentFieldTime, R.id.fragment_fieldRound_txt));
        for (int id : new int[]{R.id.fragmentFieldRow1_1, R.id.fragmentFieldRow1_2, R.id.fragmentFieldRow1_3,
                R.id.fragmentFieldRow1_4, R.id.fragmentFieldRow2_1, R.id.fragmentFieldRow2_2}) {
            sb.append('|').append(text(root, id, R.id.txtValue));
        }
        return sb.toString();
    }

    @Test
    public void quickWorkoutOnTheSimulatorRunsPausesStopsAndHandsOverTheEvent() {
        Hometrainer hometrainer = activateSimulator();
        SportActivity activity = startSportScreen();
        View root = activity.findViewById(R.id.activity_sport_layer_main);

        // the trainer's start layout
        Fragment sport = activity.getSupportFragmentManager().findFragmentByTag("tag_fieldSport");
        // The fragment class follows the trainer's start size, with BIG giving FieldSportBig and
        // anything else FieldSportNormal.
        assertEquals(hometrainer.getScreenStartSize() == SportLayout.BIG ? FieldSportBig.class : FieldSportNormal.class, sport.getClass());

        // start: the values change with the ticks
        click(root.findViewById(R.id.fragmentFieldBtnStart));
        waitFor(() -> lastSportData().getAktiv() == 1);
        // Two snapshots 1.5 s of simulated time apart must differ while the workout runs.
        tick(1500);
        String first = values(root);
        tick(1500);
        String second = values(root);
        assertNotEquals(first, second);
        assertNotEquals(text(root, R.id.fragmentFieldTime, R.id.fragment_fieldRound_txt), "00:00");

        // level up and down
        float level = lastSportData().getLevel();
        click(root.findViewById(R.id.fragmentFieldBtn_1));
        waitFor(() -> lastSportData().getLevel() > level);
        click(root.findViewById(R.id.fragmentFieldBtn_2));
        waitFor(() -> lastSportData().getLevel() == level);

        // start again pauses, stop ends the workout
        click(root.findViewById(R.id.fragmentFieldBtnStart));
        // A second press on start pauses the workout instead of ending it.
        waitFor(() -> lastSportData().getAktiv() == 2);
        assertEquals(activity.getString(R.string.sport_activity_pause_aktiv), ((TextView) root.findViewById(R.id.txt_sport_status)).getText().toString());
        click(root.findViewById(R.id.fragmentFieldBtnStop));
        long eventUid = recoveryCheckThenFinish(activity);
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals("com.nordabex.myhomefit.Activity.NoticeFeelWorkoutActivity", next.getComponent().getClassName());
        // The next screen receives the same event UID that the service reported on exit.
        assertEquals(eventUid, next.getLongExtra("intent_event_uid", 0));
        assertTrue(activity.isFinishing());
    }

    /**
     * The stopped workout: the heart-rate recovery countdown, cancelled, shows the finish panel,
     * whose button has the service write the event; returns the event's uid.
     */
    private long recoveryCheckThenFinish(SportActivity activity) {
        // Stop first ends the workout and then starts the heart-rate recovery measurement, whose
        // countdown can be cancelled.
        waitFor(() -> lastSportData().getAktiv() == 0);
        waitFor(() -> last(Event.SPORT_HRC_MESSEN_START) != null);
        View foreground = activity.findViewById(R.id.activity_sport_layer_foreground);
        waitFor(() -> foreground.findViewById(R.id.txtCountdown_Abbruch).getVisibility() == View.VISIBLE);
        foreground.findViewById(R.id.txtCountdown_Abbruch).performClick();
        Fragment sport = activity.getSupportFragmentManager().findFragmentByTag("tag_fieldSport");
        // The finish panel is a child fragment of the sport fragment, so it is found through that
        // fragment's child manager.
        waitFor(() -> sport.getChildFragmentManager().findFragmentByTag("tag_fieldFinish") instanceof FieldFinish);
        sport.getChildFragmentManager().findFragmentByTag("tag_fieldFinish").getView().findViewById(R.id.btnFieldFinish).performClick();
        // The finish button's command must reach the service, which writes the event and reports
        // it with RESULT_SPORTACTIVITY_EXIT.
        deliverServiceCommand();
        waitFor(() -> last(Event.RESULT_SPORTACTIVITY_EXIT) != null);
        // The event's UID comes in data_long_1 and must be positive, meaning a stored row.
        long eventUid = last(Event.RESULT_SPORTACTIVITY_EXIT).data_long_1;
        assertTrue(eventUid > 0);
        return eventUid;
    }

    @Test
    public void theFinishPanelOfTheBigScreenStaysWhenTheScreenIsRecreated() {
        Hometrainer hometrainer = activateSimulator();
        hometrainer.setScreenStartSize(SportLayout.BIG);
        // The BIG start size is stored with the trainer before the screen opens, so the screen
        // starts in the big layout.
        new Database_Allgemein_Equipment(app).updateData_HomeTrainer_in_Equipment(hometrainer);
        SportActivity activity = startSportScreen();
        View root = activity.findViewById(R.id.activity_sport_layer_main);
        click(root.findViewById(R.id.fragmentFieldBtnStart));
        waitFor(() -> lastSportData().getAktiv() == 1);
        click(root.findViewById(R.id.fragmentFieldBtnStart));
        waitFor(() -> lastSportData().getAktiv() == 2);
        click(root.findViewById(R.id.fragmentFieldBtnStop));
        waitFor(() -> last(Event.SPORT_HRC_MESSEN_START) != null);
        View foreground = activity.findViewById(R.id.activity_sport_layer_foreground);
        waitFor(() -> foreground.findViewById(R.id.txtCountdown_Abbruch).getVisibility() == View.VISIBLE);
        foreground.findViewById(R.id.txtCountdown_Abbruch).performClick();
        waitFor(() -> activity.getSupportFragmentManager().findFragmentByTag("tag_fieldSport").getChildFragmentManager().findFragmentByTag("tag_fieldFinish") != null);

        // turning the device: the finish panel is still there
        sportController.recreate();
        tick(1000);
        Fragment sport = sportController.get().getSupportFragmentManager().findFragmentByTag("tag_fieldSport");
        assertEquals(FieldSportBig.class, sport.getClass());
        assertTrue(sport.getChildFragmentManager().findFragmentByTag("tag_fieldFinish") instanceof FieldFinish);
    }

    /** A finger's tap: only on a button that shows and is enabled. */
    private static void tap(View container) {
        View button = container.findViewById(R.id.fieldButton_Einzel);
        // Unlike click, a tap also asserts that the button shows and is enabled, as a finger would
        // need it to be.
        assertTrue(button.isShown() && button.isEnabled());
        button.performClick();
    }

    @Test
    public void ftmsBikeRidePausesResumesAndStopsFromTheSportScreen() {
        ScreenTestSupport.activeTrainer(app, HometrainerType.Bike_FTMS);
        // Sets up a bike at the given address for the FTMS trainer to connect to.
        ScreenTestSupport.ftmsBike("00:00:00:00:00:01");
        SportActivity activity = startSportScreen();
        View root = activity.findViewById(R.id.activity_sport_layer_main);
        View start = root.findViewById(R.id.fragmentFieldBtnStart), stop = root.findViewById(R.id.fragmentFieldBtnStop);

        tap(start);
        // Speed above zero shows that the bike is sending data, not just that the state changed.
        waitFor(() -> lastSportData().getAktiv() == 1 && lastSportData().getSpeed() > 0);
        // the stop slot pauses, start resumes
        assertEquals(activity.getString(R.string.universaltext_pause), stop.findViewById(R.id.frameButton_Einzel).getContentDescription());
        tap(stop);
        waitFor(() -> lastSportData().getAktiv() == 2);
        tap(start);
        waitFor(() -> lastSportData().getAktiv() == 1);
        // stop twice: pause, then the end of the ride
        tap(stop);
        waitFor(() -> lastSportData().getAktiv() == 2);
        // A stop press while paused ends the ride and leads into the recovery check and finish
        // panel.
        tap(stop);
        recoveryCheckThenFinish(activity);
    }

    @Test
    public void quickWorkoutWhileTheHubStillConnectsDoesNotConnectAgain() {
        // The Bluetooth permissions are granted so that the hub's connect attempt can begin.
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN);
        ScreenTestSupport.activeTrainer(app, HometrainerType.Bike_FTMS);
        // the bike never answers: the hub's connection stays under way
        openSportScreen(() -> last(Event.RESULT_SPORT_STATE_CHANGE) != null
                && last(Event.RESULT_SPORT_STATE_CHANGE).stateDevice == StateDevice.CONNECTING);
        // the screen's status request is answered with the connection under way: no second connect
        waitFor(() -> events.stream().filter(e -> e.index == Event.SERVICE_HOMETRAINER_STARTED).count() == 2
                && lastIndex(Event.RESULT_SPORT_CONNECT_STATUS) > lastIndex(Event.SERVICE_HOMETRAINER_STARTED));
        // No connect request may follow the second service start; the last SPORT_CONNECT must come
        // before it.
        assertTrue(lastIndex(Event.SPORT_CONNECT) < lastIndex(Event.SERVICE_HOMETRAINER_STARTED));
    }

    @Test
    public void longPressOnAValueFieldChoosesWhatItShows() {
        activateSimulator();
        SportActivity activity = startSportScreen();
        View root = activity.findViewById(R.id.activity_sport_layer_main);

        // long press on the first field of the first row: the value list opens for field 2
        assertTrue(root.findViewById(R.id.fragmentFieldRow1_1).performLongClick());
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(FieldValueSelectActivity.class.getName(), request.intent.getComponent().getClassName());
        // The sport screen is paused while the selection screen is in front.
        sportController.pause();

        // tap the second row of the list (the workout time)
        FieldValueSelectActivity select = Robolectric.buildActivity(FieldValueSelectActivity.class, request.intent).setup().get();
        RecyclerView list = select.findViewById(R.id.list_FieldValue);
        View row = list.getChildAt(1);
        // Touches the centre of the second row, the workout time, so the hit lands inside that
        // row.
        float x = row.getLeft() + row.getWidth() / 2f, y = row.getTop() + row.getHeight() / 2f;
        list.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
        // A down and an up at the same point 50 ms apart make a tap on the row.
        list.dispatchTouchEvent(MotionEvent.obtain(0, 50, MotionEvent.ACTION_UP, x, y, 0));
        // One second of idle time lets the tap be handled and the selection screen finish.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(select.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(select).getResultCode());
        Intent result = shadowOf(select).getResultIntent();
        assertEquals(FieldValues_Variant.TIME.intValue, result.getIntExtra("intent_field_value", -1));

        // back on the sport screen the field shows the time, and the choice is stored
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, result);
        sportController.resume();
        tick(500);
        // The choice is stored both in the in-memory trainer and in the database, which the next
        // assertions check separately.
        assertEquals(FieldValues_Variant.TIME, AktivSettings.getInstance().getAktivHometrainer().getScreenNormalValue().get(2));
        String info = text(root, R.id.fragmentFieldRow1_1, R.id.txtInfoValue);
        assertTrue(info, info.contains(activity.getString(R.string.universaltext_gesamtzeit)));
        Hometrainer stored = new Database_Allgemein_Equipment(app).getData_HomeTrainer_Aktiv_from_Equipment(AktivSettings.getInstance().getAktivUser().getUid());
        assertEquals(FieldValues_Variant.TIME, stored.getScreenNormalValue().get(2));
    }

    @Test
    public void swipeDownOpensTheFloatingWindowWhichLeadsBackToTheSportScreen() {
        activateSimulator();
        SportActivity activity = startSportScreen();
        // Drawing over other apps is allowed, so the swipe can open the floating window.
        ShadowSettings.setCanDrawOverlays(true);

        // swipe the time field down
        View time = activity.findViewById(R.id.activity_sport_layer_main).findViewById(R.id.fragmentFieldTime);
        time.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 0, 0));
        // The finger moves from y 0 to y 2000 in 50 ms, a swipe down.
        time.dispatchTouchEvent(MotionEvent.obtain(0, 50, MotionEvent.ACTION_UP, 10, 2000, 0));
        tick(500);
        assertTrue(activity.isFinishing());
        Intent floating = shadowOf(app).getNextStartedService();
        assertEquals(FloatingWidgetService.class.getName(), floating.getComponent().getClassName());
        // The window is opened for an ongoing workout, not a first start.
        assertFalse(floating.getBooleanExtra("intent_firststart", true));

        // the mini window shows the running data over other apps
        ServiceController<FloatingWidgetService> window = Robolectric.buildService(FloatingWidgetService.class, floating).create().startCommand(0, 1);
        tick(1000);
        View overlay = null;
        // Robolectric's window manager lists the views added to it; the overlay is the one that
        // contains the small sport container.
        for (View view : ((ShadowWindowManagerImpl) Shadow.extract(window.get().getSystemService(Context.WINDOW_SERVICE))).getViews()) {
            if (view.findViewById(R.id.fragment_sport_small_container) != null) overlay = view;
        }
        assertNotNull(overlay);
        // The window must be wider than 100 dp in pixels; with density 2, that means more than 200
        // px.
        assertTrue("readable width", overlay.getWidth() > 100 * overlay.getResources().getDisplayMetrics().density);

        // its exit button returns to the sport screen
        click(overlay.findViewById(R.id.fragmentFieldBtnStop));
        tick(500);
        Intent back = shadowOf(app).getNextStartedActivity();
        assertEquals(SportActivity.class.getName(), back.getComponent().getClassName());
        assertFalse(back.getBooleanExtra("intent_firststart", true));
        // The window service is not tracked by tearDown, so it is destroyed here.
        window.destroy();
    }
}
