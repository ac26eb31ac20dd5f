package com.nordabex.myhomefit.Activity.ProgramList.FTP;

import static com.nordabex.myhomefit.Activity.ProgramList.P6TestSupport.activeSimulatorBike;
import static com.nordabex.myhomefit.Activity.ProgramList.P6TestSupport.idle;
import static com.nordabex.myhomefit.Activity.ProgramList.P6TestSupport.next;
import static com.nordabex.myhomefit.Activity.ProgramList.P6TestSupport.startMain;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.nordabex.myhomefit.Activity.MainActivity;
import com.nordabex.myhomefit.Activity.ProgramList.P6TestSupport;
import com.nordabex.myhomefit.Activity.SportActivity;
import com.nordabex.myhomefit.Activity.Target.TargetActivity;
import com.nordabex.myhomefit.EventBus.EventBus_Constants.Event;
import com.nordabex.myhomefit.EventBus.EventBus_Event;
import com.nordabex.myhomefit.Fields.AktivSettings;
import com.nordabex.myhomefit.Fields.SportTargetMode;
import com.nordabex.myhomefit.R;
import com.nordabex.myhomefit.Service.Service_HomeTrainer;

import eu.davidea.flexibleadapter.FlexibleAdapter;
import eu.davidea.flexibleadapter.items.IExpandable;
import eu.davidea.flexibleadapter.items.IFlexible;

import org.greenrobot.eventbus.EventBus;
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

/**
 * Job: FTP programs — both pages list them, a .zwo is imported through the picker, one is run.
 */
@RunWith(RobolectricTestRunner.class)
public class ProgramFTPTest {

    private ServiceController<Service_HomeTrainer> service;

    @After
    public void tearDown() {
        if (service != null) service.destroy();
        P6TestSupport.tearDown();
    }

    private static ProgramFTPFragment page(ProgramFTPActivity activity, int position) {
        List<ProgramFTPFragment> pages = new ArrayList<>();
        for (Fragment f : activity.getSupportFragmentManager().getFragments())
            if (f instanceof ProgramFTPFragment) pages.add((ProgramFTPFragment) f);
        return pages.get(position);
    }

    private static FlexibleAdapter<IFlexible> adapter(ProgramFTPFragment fragment) {
        return (FlexibleAdapter<IFlexible>) ((RecyclerView) fragment.getView().findViewById(R.id.recyclerView)).getAdapter();
    }

    /** All program rows of a page, also those inside (collapsed) plans and folders. */
    private static List<ProgramFTPItem> programs(List<? extends IFlexible> items, List<ProgramFTPItem> out) {
        for (IFlexible item : items) {
            if (item instanceof ProgramFTPItem && !out.contains(item)) out.add((ProgramFTPItem) item);
            if (item instanceof IExpandable && ((IExpandable<?, ?>) item).getSubItems() != null)
                programs(((IExpandable<?, ?>) item).getSubItems(), out);
        }
        return out;
    }

    private static void respond(Activity activity, int resultCode, Intent data) {
        Intent request = shadowOf(activity).getNextStartedActivityForResult().intent;
        shadowOf(activity).receiveResult(request, resultCode, data);
        idle();
    }

    @Test
    public void listImportAndRun() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        activeSimulatorBike(context);
        ActivityController<MainActivity> main = startMain();
        // the FTP screen starts a program only with a connected trainer
        service = Robolectric.buildService(Service_HomeTrainer.class, new Intent(context, Service_HomeTrainer.class)).create().startCommand(0, 1);
        EventBus.getDefault().post(new EventBus_Event(Event.SPORT_CONNECT));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));

        main.get().findViewById(R.id.main_activity_btn_ftpprograms).performClick();
        ProgramFTPActivity ftp = next(main.get(), ProgramFTPActivity.class).get();
        List<ProgramFTPItem> catalog = programs(adapter(page(ftp, 0)).getCurrentItems(), new ArrayList<>());
        assertEquals(4, catalog.size());
        assertEquals(0, programs(adapter(page(ftp, 1)).getCurrentItems(), new ArrayList<>()).size());

        // import: storage access (once), then the file picker
        File zwo = new File(context.getCacheDir(), "threshold.zwo");
        Files.writeString(zwo.toPath(), "<workout_file><author>Test</author><name>Threshold</name><description>2 x 10 min</description>"
                + "<sportType>bike</sportType><workout><Warmup Duration=\"300\" PowerLow=\"0.4\" PowerHigh=\"0.7\"/>"
                + "<SteadyState Duration=\"600\" Power=\"0.95\"/><Cooldown Duration=\"300\" PowerLow=\"0.6\" PowerHigh=\"0.4\"/></workout></workout_file>");
        page(ftp, 1).getView().findViewById(R.id.fragment_programlist_ftp_fab_button_import).performClick();
        idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        respond(ftp, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://com.android.externalstorage.documents/tree/primary%3AMyHomeFIT")));
        respond(ftp, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(zwo)));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        ftp.getSupportFragmentManager().executePendingTransactions();
        assertEquals(1, programs(adapter(page(ftp, 1)).getCurrentItems(), new ArrayList<>()).size());

        // run a catalog program: FTP target → sport screen
        ProgramFTPFragment fixed = page(ftp, 0);
        fixed.onItemClick(null, adapter(fixed).getGlobalPositionOf(catalog.get(0)));
        idle();
        TargetActivity target = next(ftp, TargetActivity.class).get();
        assertEquals(SportTargetMode.Target_FTP, AktivSettings.getInstance().getZielSportTarget().getSportTargetMode());
        target.findViewById(R.id.btnTargetActivity_Ok).performClick();
        idle();
        shadowOf(ftp).receiveResult(new Intent(ftp, TargetActivity.class), shadowOf(target).getResultCode(), shadowOf(target).getResultIntent());
        assertEquals(SportActivity.class.getName(), shadowOf(ftp).getNextStartedActivity().getComponent().getClassName());
    }
}
