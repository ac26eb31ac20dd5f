/*
 * Robolectric tests drive the FTP program screens end to end: one checks that the hub starts no
 * screen without an active trainer, the other sets a 240 W FTP and runs the workout service from
 * the hub's own start request. It then walks the catalog and own-program pages, imports a .zwo
 * through two result-returning pickers, adds a plan, and runs the catalog "Ramp" through the
 * target screen into the sport screen. Every EventBus event lands in a shared list that last()
 * searches newest-first, so waits and assertions see the latest state the service posted. tearDown
 * destroys the service, unregisters and resets the shared support state so that tests do not leak
 * into each other.
 */
package com.nordabex.myhomefit.Activity.ProgramList.FTP;

import static com.nordabex.myhomefit.Activity.ScreenTestSupport.activeSimulatorBike;
import static com.nordabex.myhomefit.Activity.ScreenTestSupport.idle;
import static com.nordabex.myhomefit.Activity.ScreenTestSupport.next;
import static com.nordabex.myhomefit.Activity.ScreenTestSupport.startMain;
import static com.nordabex.myhomefit.Activity.ScreenTestSupport.tick;
import static com.nordabex.myhomefit.Activity.ScreenTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.nordabex.myhomefit.Activity.MainActivity;
import com.nordabex.myhomefit.Activity.ScreenTestSupport;
import com.nordabex.myhomefit.Activity.ProgramList.ProgramFolder;
import com.nordabex.myhomefit.Database.Allgemein.Database_Allgemein_User;
import com.nordabex.myhomefit.Database.Event.Database_Event;
import com.nordabex.myhomefit.Database.Fixed.Database_Fixed;
import com.nordabex.myhomefit.Activity.SportActivity;
import com.nordabex.myhomefit.Activity.Target.TargetActivity;
import com.nordabex.myhomefit.EventBus.EventBus_Constants.Event;
import com.nordabex.myhomefit.EventBus.EventBus_Event;
import com.nordabex.myhomefit.Fields.AktivSettings;
import com.nordabex.myhomefit.Fields.SportTarget;
import com.nordabex.myhomefit.Fields.SportTargetMode;
import com.nordabex.myhomefit.Fields.User;
import com.nordabex.myhomefit.R;
import com.nordabex.myhomefit.Service.Service_HomeTrainer;

import eu.davidea.flexibleadapter.FlexibleAdapter;
import eu.davidea.flexibleadapter.items.IExpandable;
import eu.davidea.flexibleadapter.items.IFlexible;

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

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * FTP programs — both pages list them, a .zwo is imported through the picker, one is run.
 */
@RunWith(RobolectricTestRunner.class)
public class ProgramFTPTest {

    /**
     * A copy-on-write list lets last() and waitFor iterate while onEvent appends, even if the
     * posts come from another thread.
     */
    private final List<EventBus_Event> events = new CopyOnWriteArrayList<>();
    /**
     * Held so that tearDown can destroy it; it stays null in the no-trainer test, hence the null
     * check there.
     */
    private ServiceController<Service_HomeTrainer> service;

    @Subscribe
    public void onEvent(EventBus_Event event) {
        // Events arrive only after listImportAndRun registers this object, and every
        // EventBus_Event on the default bus is kept.
        events.add(event);
    }

    @After
    public void tearDown() {
        if (service != null) service.destroy();
        EventBus.getDefault().unregister(this);
        ScreenTestSupport.reset();
    }

    /**
     * Scanning from the end returns the newest event of that kind; null means none was posted yet,
     * which the waitFor conditions test for.
     */
    private EventBus_Event last(Event index) {
        for (int i = events.size() - 1; i >= 0; i--)
            if (events.get(i).index == index) return events.get(i);
        return null;
    }

    /**
     * Pages are taken in fragment-manager order, which the tests treat as pager order: 0 is the
     * catalog, 1 the own programs.
     */
    private static ProgramFTPFragment page(ProgramFTPActivity activity, int position) {
        List<ProgramFTPFragment> pages = new ArrayList<>();
        for (Fragment f : activity.getSupportFragmentManager().getFragments())
            if (f instanceof ProgramFTPFragment) pages.add((ProgramFTPFragment) f);
        return pages.get(position);
    }

    private static FlexibleAdapter<IFlexible> adapter(ProgramFTPFragment fragment) {
        // The fragment's view must already exist, or getView() is null.
        return (FlexibleAdapter<IFlexible>) ((RecyclerView) fragment.getView().findViewById(R.id.recyclerView)).getAdapter();
    }

    /** All program rows of a page, also those inside (collapsed) plans and folders. */
    private static List<ProgramFTPItem> programs(List<? extends IFlexible> items, List<ProgramFTPItem> out) {
        // Recursion reaches sub-items of plans and folders even when collapsed; the contains check
        // stops an expanded folder's children, which also appear at top level, from being counted
        // twice.
        for (IFlexible item : items) {
            if (item instanceof ProgramFTPItem && !out.contains(item)) out.add((ProgramFTPItem) item);
            if (item instanceof IExpandable && ((IExpandable<?, ?>) item).getSubItems() != null)
                programs(((IExpandable<?, ?>) item).getSubItems(), out);
        }
        return out;
    }

    private static void respond(Activity activity, int resultCode, Intent data) {
        // Each call consumes the oldest pending startActivityForResult request, so the responses
        // must follow the order in which the screens launched their pickers.
        Intent request = shadowOf(activity).getNextStartedActivityForResult().intent;
        shadowOf(activity).receiveResult(request, resultCode, data);
        idle();
    }

    /** The FTP programs build their target from the active trainer: without one the hub does not open them. */
    @Test
    public void withoutTrainerTheHubKeepsThemClosed() {
        MainActivity main = startMain().get();
        main.findViewById(R.id.main_activity_btn_ftpprograms).performClick();
        idle();
        // Not only the FTP screen but no activity at all may have been started.
        assertNull(shadowOf(main).getNextStartedActivity());
    }

    @Test
    public void listImportAndRun() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        activeSimulatorBike(context);
        // FTP 240 W in the user profile
        Database_Allgemein_User users = new Database_Allgemein_User(context);
        User profile = users.getAktiv_User();
        profile.setFtp(240);
        // The stored FTP is what the FTP targets are scaled by later, e.g. 0.40 × 240 = 96 W.
        users.updateFTPData_User(profile);
        // the sport screen's help steps were seen before
        for (int i = 1; i <= 4; i++)
            PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("pref_key_help_fieldsportnormal_" + i, true).apply();
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        // Registered before the hub starts, so the connection event posted by the service is not
        // missed.
        EventBus.getDefault().register(this);
        ActivityController<MainActivity> main = startMain();
        // the hub runs the workout service, connected to the active trainer
        Intent command = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        // Robolectric only records started services, so the hub's recorded intent is replayed into
        // a real service controller here.
        service = Robolectric.buildService(Service_HomeTrainer.class, command).create().startCommand(0, 1);
        // Blocks until the service reports the trainer connection.
        waitFor(() -> last(Event.RESULT_SPORT_CONNECTED) != null);
        main.get().findViewById(R.id.main_activity_btn_ftpprograms).performClick();
        // Paused by hand, as the framework would do when the FTP screen comes on top.
        main.pause();
        ActivityController<ProgramFTPActivity> ftpController = next(main.get(), ProgramFTPActivity.class);
        ProgramFTPActivity ftp = ftpController.get();
        List<ProgramFTPItem> catalog = programs(adapter(page(ftp, 0)).getCurrentItems(), new ArrayList<>());
        // the catalog page shows the catalog folders that belong to no plan
        int inFolders = 0;
        Database_Fixed fixedDb = new Database_Fixed(context);
        for (ProgramFolder folder : fixedDb.getList_OnlyFTPProgramFolders(-1))
            try (Cursor cursor = fixedDb.get_ProgramFTP(folder.getFolderID(), false)) {
                inFolders += cursor.getCount();
            }
        // Guards against the next check passing as 0 == 0.
        assertTrue(inFolders > 0);
        assertEquals(inFolders, catalog.size());
        // The own-program page starts empty.
        assertEquals(0, programs(adapter(page(ftp, 1)).getCurrentItems(), new ArrayList<>()).size());

        // import: storage access (once), then the file picker
        File zwo = new File(context.getCacheDir(), "threshold.zwo");
        // Three segments, 300 + 600 + 300 s, with power given as fractions of FTP.
        Files.writeString(zwo.toPath(), "<workout_file>\n  <author>Test</author>\n  <name>Threshold</name>\n"
                + "  <description>Ten minutes at threshold.</description>\n  <sportType>bike</sportType>\n  <workout>\n"
                + "    <Warmup Duration=\"300\" PowerLow=\"0.40\" PowerHigh=\"0.70\"/>\n    <SteadyState Duration=\"600\" Power=\"0.95\"/>\n"
                + "    <Cooldown Duration=\"300\" PowerLow=\"0.60\" PowerHigh=\"0.40\"/>\n  </workout>\n</workout_file>\n");
        ((androidx.viewpager.widget.ViewPager) ftp.findViewById(R.id.programList_vpPager)).setCurrentItem(1);
        idle();
        page(ftp, 1).getView().findViewById(R.id.fragment_programlist_ftp_fab_button_import).performClick();
        idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        // The first result answers the storage-access request with a folder tree.
        respond(ftp, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://com.android.externalstorage.documents/tree/primary%3AMyHomeFIT")));
        // the picker is a screen of its own: this one pauses and comes back with the file
        ftpController.pause();
        respond(ftp, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(zwo)));
        // Resuming brings the screen back after the file picker, as the real flow would.
        ftpController.resume();
        idle();
        // the name dialog of the import (a progress dialog may have been shown after it)
        AlertDialog name = null;
        // The dialogs are visited in the order they were shown, so the last one still showing
        // wins.
        for (android.app.Dialog d : ShadowDialog.getShownDialogs())
            if (d instanceof AlertDialog && d.isShowing()) name = (AlertDialog) d;
        name.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        // Pending fragment transactions are flushed so the refreshed list is counted.
        ftp.getSupportFragmentManager().executePendingTransactions();
        assertEquals(1, programs(adapter(page(ftp, 1)).getCurrentItems(), new ArrayList<>()).size());
        // the own row keeps its own name, though its id is also a catalog program's id
        RecyclerView ownRows = page(ftp, 1).getView().findViewById(R.id.recyclerView);
        assertTrue(ScreenTestSupport.findRow(ownRows, R.id.listitem_title, "Threshold") >= 0);
        // a new own plan (first row): dark list text on its light card
        page(ftp, 1).getView().findViewById(R.id.fragment_programlist_ftp_fab_button_add_plan).performClick();
        ScreenTestSupport.clickPositive();
        // A view holder exists only for a bound row, so row 0 is scrolled into view first.
        ownRows.scrollToPosition(0);
        idle();
        android.widget.TextView plan = ownRows.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.title);
        assertEquals(context.getColor(R.color.textColor), plan.getCurrentTextColor());

        // run the catalog Ramp: FTP target → sport screen
        ProgramFTPFragment fixed = page(ftp, 0);
        FlexibleAdapter<IFlexible> rows = adapter(fixed);
        int position = -1;
        // Expanding a folder inserts its children right after it, and getItemCount() is read again
        // each round, so the loop goes on into them and stops at the first "Ramp"; position stays
        // -1 if there is none.
        for (int i = 0; i < rows.getItemCount() && position < 0; i++) {
            if (rows.getItem(i) instanceof ProgramFTPFolder) rows.expand(i);   // open the folder
            if (rows.getItem(i) instanceof ProgramFTPItem && "Ramp".equals(((ProgramFTPItem) rows.getItem(i)).getTitle())) position = i;
        }
        // The click is called directly with no view.
        fixed.onItemClick(null, position);
        idle();
        TargetActivity target = next(ftp, TargetActivity.class).get();
        // Choosing the program already stored an FTP target before the target screen is confirmed.
        assertEquals(SportTargetMode.Target_FTP, AktivSettings.getInstance().getZielSportTarget().getSportTargetMode());
        target.findViewById(R.id.btnTargetActivity_Ok).performClick();
        idle();
        // Robolectric does not pass results between activities, so the target screen's result is
        // fed to the FTP screen by hand.
        shadowOf(ftp).receiveResult(new Intent(ftp, TargetActivity.class), shadowOf(target).getResultCode(), shadowOf(target).getResultIntent());
        ftpController.pause();
        SportActivity sport = next(ftp, SportActivity.class).get();
        // The sport screen's start request goes to the same service instance with start id 2.
        service.withIntent(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()).startCommand(0, 2);
        tick(1000);
        // connected since the hub, but nothing recorded before the start
        try (Cursor recorded = new Database_Event(context).getAllData_Event()) {
            assertEquals(0, recorded.getCount());
        }
        // a new workout: no recovery overlay, a finger on Start reaches the button
        assertFalse(sport.findViewById(R.id.frameFullView).isShown());
        tap(sport, sport.findViewById(R.id.activity_sport_layer_main).findViewById(R.id.fragmentFieldBtnStart));
        // Waits for sport data with the workout marked active.
        waitFor(() -> last(Event.MSG_SPORTDATA).sportData.getAktiv() == 1);
        SportTarget run = last(Event.MSG_SPORTDATA).sportData.getSportTarget();
        assertEquals(SportTargetMode.Target_FTP, run.getSportTargetMode());
        assertEquals("Ramp", run.getProgram().getName());
        // warm-up 40 % → 60 % of 240 W; the simulator rides the target watts
        assertEquals(96f, run.getProgram().getProgramExtItems().get(0).getZielwert1(), 0.01f);
        assertEquals(144f, run.getProgram().getProgramExtItems().get(0).getZielwert2(), 0.01f);
        tick(1000);
        // The 5 W tolerance allows the simulator to sit near, not exactly on, the first segment's
        // start target.
        assertEquals(96f, last(Event.MSG_SPORTDATA).sportData.getWatt(), 5f);
    }

    /** A finger on the middle of the view, through the window (what lies on top gets it). */
    private static void tap(Activity activity, View view) {
        // Window coordinates match what the decor view's dispatch expects.
        int[] at = new int[2];
        view.getLocationInWindow(at);
        float x = at[0] + view.getWidth() / 2f;
        float y = at[1] + view.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        // DOWN and UP at the same point 50 ms apart form a click, not a long press; dispatching
        // from the decor view lets any overlay on top intercept it.
        activity.getWindow().getDecorView().dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        activity.getWindow().getDecorView().dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
        idle();
    }
}
