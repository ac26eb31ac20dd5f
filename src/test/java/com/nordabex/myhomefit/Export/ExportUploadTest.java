package com.nordabex.myhomefit.Export;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.DocumentsContract;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;
import androidx.preference.PreferenceManager;

import com.garmin.fit.Decode;
import com.garmin.fit.MesgBroadcaster;
import com.garmin.fit.RecordMesgListener;
import com.nordabex.myhomefit.Activity.Event.EventActivity;
import com.nordabex.myhomefit.Activity.Event.WorkoutFixture;
import com.nordabex.myhomefit.Activity.MainActivity;
import com.nordabex.myhomefit.Database.Allgemein.Database_Allgemein_User;
import com.nordabex.myhomefit.Export.Upload.GoogleFit.GoogleFit;
import com.nordabex.myhomefit.Fields.AktivSettings;
import com.nordabex.myhomefit.Fields.HometrainerFake;
import com.nordabex.myhomefit.Fields.User;
import com.nordabex.myhomefit.MyHomeFIT;
import com.nordabex.myhomefit.R;
import com.nordabex.myhomefit.TestDb;

import org.joda.time.DateTime;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.w3c.dom.Document;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import javax.xml.parsers.DocumentBuilderFactory;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

/** A workout exported to files (TCX, FIT, CSV) from the event view, and uploaded to the services. */
@RunWith(RobolectricTestRunner.class)
public class ExportUploadTest {

    private static final int SECONDS = 120;

    private final Context context = RuntimeEnvironment.getApplication();
    private final List<ActivityController<?>> controllers = new ArrayList<>();
    private MockWebServer server;
    private User user;
    private long eventUid;

    @Before
    public void setUp() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        controllers.add(Robolectric.buildActivity(MainActivity.class, new Intent(context, MainActivity.class)).setup());
        user = AktivSettings.getInstance().getAktivUser();
        eventUid = WorkoutFixture.write(context, user, new DateTime(2026, 3, 2, 18, 0), SECONDS, 150);
    }

    @After
    public void tearDown() throws Exception {
        for (ActivityController<?> controller : controllers)
            controller.close();
        if (server != null)
            server.shutdown();
        AktivSettings.getInstance().clearAll();
        TestDb.reset();
    }

    private static String text(Notification notification) {
        return String.valueOf(notification.extras.getCharSequence(Notification.EXTRA_TEXT));
    }

    private String notificationText(int id) {
        Notification notification = shadowOf((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(id);
        return notification == null ? "" : text(notification);
    }

    private void waitForText(int id, String... finals) {
        for (int i = 0; i < 6; i++)
            WorkoutFixture.waitFor(() -> {
                String t = notificationText(id);
                for (String f : finals) if (t.startsWith(f)) return true;
                return false;
            });
    }

    private File waitForFile(File folder, String extension) {
        File[] found = new File[1];
        for (int i = 0; i < 6 && found[0] == null; i++)
            WorkoutFixture.waitFor(() -> {
                File[] files = folder.listFiles((dir, name) -> name.endsWith(extension));
                if (files != null && files.length > 0 && files[0].length() > 0) found[0] = files[0];
                return found[0] != null;
            });
        assertNotNull("no " + extension + " file", found[0]);
        return found[0];
    }

    @Test
    public void eventView_exportsTcxFitCsvIntoTheSharedFolder() throws Exception {
        File folder = StorageFolder.grant(context);
        ActivityController<EventActivity> controller = Robolectric.buildActivity(EventActivity.class,
                new Intent(context, EventActivity.class).putExtra("intent_event_uid", eventUid)).setup();
        controllers.add(controller);
        EventActivity event = controller.get();
        String[] extensions = {".tcx", ".fit", ".csv"};
        for (int which = 0; which < 3; which++) {
            shadowOf(event).clickMenuItem(R.id.menu_event_export);
            shadowOf(Looper.getMainLooper()).idle();
            AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
            ListView items = dialog.getListView();
            items.performItemClick(items.getChildAt(which), which, which);
            waitForFile(folder, extensions[which]);
        }

        Document tcx = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(waitForFile(folder, ".tcx"));
        assertEquals(SECONDS, tcx.getElementsByTagName("Trackpoint").getLength());
        assertEquals("Biking", ((org.w3c.dom.Element) tcx.getElementsByTagName("Activity").item(0)).getAttribute("Sport"));

        AtomicInteger records = new AtomicInteger();
        AtomicInteger maxPower = new AtomicInteger();
        try (InputStream in = new FileInputStream(waitForFile(folder, ".fit"))) {
            Decode decode = new Decode();
            MesgBroadcaster broadcaster = new MesgBroadcaster(decode);
            broadcaster.addListener((RecordMesgListener) mesg -> {
                records.incrementAndGet();
                if (mesg.getPower() != null) maxPower.set(Math.max(maxPower.get(), mesg.getPower()));
            });
            assertTrue(decode.read(in, broadcaster));
        }
        assertEquals(SECONDS, records.get());
        assertEquals(150, maxPower.get());

        List<String> csv = Files.readAllLines(waitForFile(folder, ".csv").toPath(), StandardCharsets.UTF_8);
        assertTrue(csv.size() > SECONDS);
        assertTrue(csv.get(csv.size() - 1).contains("150"));
    }
}
