package com.nordabex.myhomefit.Export;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;
import androidx.preference.PreferenceManager;

import com.garmin.fit.Decode;
import com.garmin.fit.MesgBroadcaster;
import com.garmin.fit.RecordMesgListener;
import com.nordabex.myhomefit.Activity.Event.EventActivity;
import com.nordabex.myhomefit.Activity.Event.WorkoutFixture;
import com.nordabex.myhomefit.Activity.MainActivity;
import com.nordabex.myhomefit.Activity.NoticeFeelWorkoutActivity;
import com.nordabex.myhomefit.Database.Fixed.Database_Fixed;
import com.nordabex.myhomefit.Fields.Hometrainer;
import com.nordabex.myhomefit.Fields.HometrainerType;
import com.nordabex.myhomefit.Database.Allgemein.Database_Allgemein_User;
import com.nordabex.myhomefit.Export.Upload.Runalyze.RunalyzeGetAccessTokenActivity;
import com.nordabex.myhomefit.Export.Upload.TrainingPeaks.TrainingPeaksGetAccessTokenActivity;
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
import org.w3c.dom.Document;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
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
            ListView items = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
            items.performItemClick(items.getChildAt(which), which, which);
            waitForFile(folder, extensions[which]);
        }

        Document tcx = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(waitForFile(folder, ".tcx"));
        assertEquals(SECONDS, tcx.getElementsByTagName("Trackpoint").getLength());
        assertEquals("Biking", ((org.w3c.dom.Element) tcx.getElementsByTagName("Activity").item(0)).getAttribute("Sport"));
        // the last, open lap averages the steady 75 bpm like the closed ones
        org.w3c.dom.NodeList avgHr = tcx.getElementsByTagName("AverageHeartRateBpm");
        assertEquals("75", avgHr.item(avgHr.getLength() - 1).getTextContent().trim());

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
        // one record per analysed second (the analysis starts its session after the first row)
        assertTrue(records.get() >= SECONDS - 1);
        assertEquals(150, maxPower.get());

        List<String> csv = Files.readAllLines(waitForFile(folder, ".csv").toPath(), StandardCharsets.UTF_8);
        assertTrue(csv.size() > SECONDS);
        assertTrue(csv.get(csv.size() - 1).contains("150"));
        // the summary's rpm column holds the average cadence (80 rpm)
        int rpm = java.util.Arrays.asList(csv.get(csv.size() - 2).split(";")).indexOf("rpm");
        assertEquals("80", csv.get(csv.size() - 1).split(";")[rpm]);
    }

    /** The four upload services (and the sign-in of two) on one local server; refuse=true makes each upload refuse. */
    private final List<RecordedRequest> requests = new CopyOnWriteArrayList<>();
    private volatile boolean refuse;

    private void startServer() throws Exception {
        server = new MockWebServer();
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                requests.add(request);
                String path = request.getPath();
                if (path.startsWith("/api/v3/uploads"))
                    return refuse ? json(401, "{\"message\":\"Authorization Error\",\"errors\":[]}") : json(201, "{\"id\":42,\"error\":null}");
                if (path.equals("/v3/file"))
                    return refuse ? json(401, "{\"Message\":\"invalid token\"}") : json(202, "{}").addHeader("Location", "/v3/file/status/tok1");
                if (path.equals("/v3/file/status/tok1"))
                    return json(200, "{\"Status\":\"Success\",\"WorkoutIds\":[7]}");
                if (path.startsWith("/api/v1/activities/uploads"))
                    return refuse ? json(401, "{\"error\":\"invalid_token\",\"error_description\":\"Token refused\"}") : json(201, "{\"queue_id\":5}");
                if (path.equals("/oauth/token"))
                    return json(200, "{\"access_token\":\"tp-token\",\"refresh_token\":\"tp-refresh\",\"expires_in\":3600}");
                if (path.equals("/oauth/v2/token"))
                    return json(200, "{\"access_token\":\"runalyze-token\",\"refresh_token\":\"runalyze-refresh\",\"expires_in\":3600}");
                if (path.equals("/v1/athlete/profile"))
                    return json(200, "{\"Id\":3,\"FirstName\":\"Ann\"}");
                if (path.startsWith("/sso/login"))
                    return request.getMethod().equals("GET")
                            ? html("<form id=\"login-form\"><input name=\"username\"/><input name=\"password\"/><input name=\"_csrf\" value=\"c1\"/></form>")
                            : html(refuse ? "<div id=\"status\" class=\"error\">wrong</div>" : "ok");
                if (path.equals("/modern/"))
                    return html("<div class=\"signed-in\">VIEWER_USERPREFERENCES displayName</div>");
                if (path.equals("/modern/proxy/upload-service/upload"))
                    return json(201, "{\"detailedImportResult\":{\"successes\":[{\"internalId\":99}],\"failures\":[]}}");
                return json(200, "{}");
            }
        });
        server.start(java.net.InetAddress.getByName("127.0.0.1"), 0);
        String address = server.url("/").toString().replaceAll("/$", "");
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putString("pref_key_server_strava", address)
                .putString("pref_key_server_trainingpeaks", address)
                .putString("pref_key_server_trainingpeaks_oauth", address)
                .putString("pref_key_server_runalyze", address)
                .putString("pref_key_server_garmin", address)
                .putString("pref_key_server_garmin_sso", address)
                .apply();
    }

    /**
     * Connects an account as the user screen does: the sign-in page comes from the local server,
     * which sends the browser back to the redirect address with a code; the screen trades the code
     * for the token and closes with RESULT_OK.
     */
    private void signIn(Class<? extends android.app.Activity> screen, String authorizePath, String tokenPath) {
        ActivityController<? extends android.app.Activity> controller = Robolectric.buildActivity(screen,
                new Intent(context, screen).putExtra("intent_user_id_info", user.getUid())).setup();
        controllers.add(controller);
        android.webkit.WebView web = (android.webkit.WebView) ((android.view.ViewGroup) controller.get().findViewById(android.R.id.content)).getChildAt(0);
        Uri authorize = Uri.parse(shadowOf(web).getLastLoadedUrl());
        assertEquals(server.url(authorizePath).toString(), authorize.buildUpon().clearQuery().build().toString());
        String redirect = authorize.getQueryParameter("redirect_uri") + "?code=c1";
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, redirect));
        WorkoutFixture.waitFor(() -> controller.get().isFinishing());
        assertEquals(android.app.Activity.RESULT_OK, shadowOf(controller.get()).getResultCode());
        assertTrue(request("POST", tokenPath).getBody().readUtf8().contains("code=c1"));
    }

    private static MockResponse json(int code, String body) {
        return new MockResponse().setResponseCode(code).setHeader("Content-Type", "application/json").setBody(body);
    }

    private static MockResponse html(String body) {
        return new MockResponse().setHeader("Content-Type", "text/html").setBody(body);
    }

    private RecordedRequest request(String method, String path) {
        for (RecordedRequest request : requests)
            if (request.getMethod().equals(method) && request.getPath().startsWith(path)) return request;
        throw new AssertionError("no " + method + " " + path + " in " + requests);
    }

    private static boolean carriesFit(byte[] body) {
        return new String(body, StandardCharsets.ISO_8859_1).contains(".FIT");
    }

    /**
     * Strava (analysis with warm-up and cool-down) and the other three (analysis without) are two
     * analysis passes; they are started one after the other here (see Export.startExport on the two passes).
     */
    private void uploadAll(String... finals) {
        new Export(context).startExport(user.getUid(), "garmin-user", "secret", HometrainerFake.Aus, 0, 0, 0,
                false, false, false, false, false, true, false, false, eventUid);
        waitForText(MyHomeFIT.NOTIFICATION_EXPORT_ID_STRAVA, finals);
        new Export(context).startExport(user.getUid(), "garmin-user", "secret", HometrainerFake.Aus, 0, 0, 0,
                false, true, false, false, false, false, true, true, eventUid);
        waitForText(MyHomeFIT.NOTIFICATION_EXPORT_ID_TRAININGPEAKS, finals);
        waitForText(MyHomeFIT.NOTIFICATION_EXPORT_ID_RUNALYZE, finals);
        waitForText(MyHomeFIT.NOTIFICATION_EXPORT_ID_GARMIN, finals);
    }

    @Test
    public void upload_sendsTheFitFileToEachServiceWithItsToken_andReportsARefusal() throws Exception {
        StorageFolder.grant(context);
        startServer();
        long expires = System.currentTimeMillis() / 1000 + 3600;
        Database_Allgemein_User db = new Database_Allgemein_User(context);
        user.setStravaAccessTokenAndEncrypt("strava-token");
        user.setStravaRefreshTokenAndEncrypt("strava-refresh");
        user.setStravaExpiresAt((int) expires);
        db.updateStravaData_User(user);
        // TrainingPeaks and Runalyze are connected through their sign-in screens
        signIn(TrainingPeaksGetAccessTokenActivity.class, "/OAuth/Authorize", "/oauth/token");
        signIn(RunalyzeGetAccessTokenActivity.class, "/oauth/v2/auth", "/oauth/v2/token");
        User stored = db.getUIDData_User(user.getUid());
        assertEquals("tp-token", stored.getTrainingPeaksAccessTokenAsDecrypt());
        assertEquals("runalyze-token", stored.getRunalyzeAccessTokenAsDecrypt());

        uploadAll("Workout uploaded", "Upload to");
        assertEquals("Workout uploaded to Strava.", notificationText(MyHomeFIT.NOTIFICATION_EXPORT_ID_STRAVA));
        assertEquals("Workout uploaded to TrainingPeaks.", notificationText(MyHomeFIT.NOTIFICATION_EXPORT_ID_TRAININGPEAKS));
        assertEquals("Workout uploaded to Runalyze.", notificationText(MyHomeFIT.NOTIFICATION_EXPORT_ID_RUNALYZE));
        assertEquals("Workout uploaded to Garmin Connect.", notificationText(MyHomeFIT.NOTIFICATION_EXPORT_ID_GARMIN));

        RecordedRequest strava = request("POST", "/api/v3/uploads");
        assertEquals("Bearer strava-token", strava.getHeader("Authorization"));
        assertTrue(carriesFit(strava.getBody().readByteArray()));
        RecordedRequest trainingPeaks = request("POST", "/v3/file");
        assertEquals("Bearer tp-token", trainingPeaks.getHeader("Authorization"));
        String data = new org.json.JSONObject(trainingPeaks.getBody().readUtf8()).getString("Data");
        assertTrue(carriesFit(android.util.Base64.decode(data, android.util.Base64.DEFAULT)));
        request("GET", "/v3/file/status/tok1");
        RecordedRequest runalyze = request("POST", "/api/v1/activities/uploads");
        assertEquals("Bearer runalyze-token", runalyze.getHeader("Authorization"));
        assertTrue(carriesFit(runalyze.getBody().readByteArray()));
        assertTrue(request("POST", "/sso/login").getBody().readUtf8().contains("garmin-user"));
        assertTrue(carriesFit(request("POST", "/modern/proxy/upload-service/upload").getBody().readByteArray()));

        // the services refuse: each upload is reported as failed with the server's reason
        refuse = true;
        uploadAll("Upload to");
        assertTrue(notificationText(MyHomeFIT.NOTIFICATION_EXPORT_ID_STRAVA), notificationText(MyHomeFIT.NOTIFICATION_EXPORT_ID_STRAVA).contains("Authorization Error"));
        assertTrue(notificationText(MyHomeFIT.NOTIFICATION_EXPORT_ID_TRAININGPEAKS), notificationText(MyHomeFIT.NOTIFICATION_EXPORT_ID_TRAININGPEAKS).startsWith("Upload to TrainingPeaks failed."));
        assertTrue(notificationText(MyHomeFIT.NOTIFICATION_EXPORT_ID_RUNALYZE), notificationText(MyHomeFIT.NOTIFICATION_EXPORT_ID_RUNALYZE).contains("Token refused"));
        assertTrue(notificationText(MyHomeFIT.NOTIFICATION_EXPORT_ID_GARMIN), notificationText(MyHomeFIT.NOTIFICATION_EXPORT_ID_GARMIN).contains("check user name and password"));
    }

    @Test
    public void autoExport_afterTheWorkout_writesTheFilesTheUserChose() {
        File folder = StorageFolder.grant(context);
        Database_Fixed fixed = new Database_Fixed(context);
        Hometrainer hometrainer = fixed.getData_HomeTrainer_for_ID(fixed.getHomeTrainer_Universal_ID_with_Protocol(HometrainerType.Bike_Simulator));
        AktivSettings.getInstance().setAktivHometrainer(hometrainer);
        user.setAutoExportTCX(true);
        user.setAutoExportCSV(true);
        user.setAutoExportFIT(false);

        // the self-evaluation after the workout closes with OK and starts the user's exports
        ActivityController<NoticeFeelWorkoutActivity> controller = Robolectric.buildActivity(NoticeFeelWorkoutActivity.class,
                new Intent(context, NoticeFeelWorkoutActivity.class).putExtra("intent_event_uid", eventUid)).setup();
        controllers.add(controller);
        controller.get().findViewById(R.id.btn_Ok).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(waitForFile(folder, ".tcx").length() > 0);
        assertTrue(waitForFile(folder, ".csv").length() > 0);
        String[] fit = folder.list((dir, name) -> name.endsWith(".fit"));
        assertEquals(0, fit.length);
    }

    @Test
    public void autoExport_withoutActiveTrainer_writesTheFiles() {
        File folder = StorageFolder.grant(context);
        AktivSettings.getInstance().setAktivHometrainer(null);
        user.setAutoExportTCX(true);

        // with no active trainer the self-evaluation is skipped and the exports start at once
        controllers.add(Robolectric.buildActivity(NoticeFeelWorkoutActivity.class,
                new Intent(context, NoticeFeelWorkoutActivity.class).putExtra("intent_event_uid", eventUid)).setup());
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(waitForFile(folder, ".tcx").length() > 0);
    }
}
