/*
 * Uploads a FIT workout file to a Garmin Connect account by driving the web login form and then
 * the JSON endpoints over one OkHttp session. sendFIT is the entry point: it builds a client with
 * a persistent cookie jar, logs in through startLoginSesion, posts the file, polls the upload
 * status until an activity id appears, sets name, note, feel and RPE on that activity, and finally
 * logs out. checkLogin runs the same path with no file, so only login and logout happen. The
 * client and location fields are state shared across one sendFIT run: every request helper needs
 * client built first, and getActivityStatus needs the Location header stored by postFitFile.
 */
package com.nordabex.myhomefit.Export.Upload.Garmin;

import android.content.Context;
import android.os.SystemClock;

import androidx.preference.PreferenceManager;

import com.nordabex.myhomefit.R;
import com.nordabex.myhomefit.Utility.MyLog;
import com.franmontiel.persistentcookiejar.PersistentCookieJar;
import com.franmontiel.persistentcookiejar.cache.SetCookieCache;
import com.franmontiel.persistentcookiejar.persistence.SharedPrefsCookiePersistor;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import okhttp3.Cookie;
import okhttp3.Interceptor;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.logging.HttpLoggingInterceptor;

import org.json.JSONArray;
import org.json.JSONObject;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

public class GarminConnect2 {
    /**
     * Built anew on every sendFIT call; all request helpers read it, so none of them may run
     * before sendFIT has set it.
     */
    private OkHttpClient client;
    /**
     * Location header of the last FIT upload response, or null when the server sent none; the
     * polling loop and getActivityStatus both depend on it.
     */
    private String location;
    private final Context context;
    // Server addresses: settings pref_key_server_garmin / pref_key_server_garmin_sso, by default Garmin's own
    private final String connect;
    private final String sso;
    /**
     * Media type of the PUT bodies that change fields of an uploaded activity.
     */
    public static final MediaType JSON
            = MediaType.get("application/json; charset=utf-8");

    /**
     * Header name sent with value "NT" on every request except the login POST.
     */
    private static final String KEY_NK = "nk";
    /**
     * Also serves as the Referer for page loads and, with "activity/<id>" appended, for every
     * activity request.
     */
    private final String STARTPAGE_URL;
    /**
     * Used twice: a GET fetches the login form and the filled form is POSTed back to the same
     * address.
     */
    private final String SIGNIN_URL;
    private final String LOGOUTPAGE_URL;
    private final String FIT_FILE_UPLOAD_URL;
    private final String ACTIVITY_BASE_URL;

    /**
     * Browser identity sent on every request, login and API alike.
     */
    private static final String USER_AGENT =
            "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/75.0.3770.100 Safari/537.36";
    private static final String KEY_USER_AGENT = "User-Agent";
    private static final String KEY_CONTENT_TYPE = "Content-Type";
    private static final String KEY_UPGRADE_INSECURE_REQUESTS = "upgrade-insecure-requests";
    private static final String KEY_REFERER = "Referer";
    private static final String KEY_CONNECTION = "Connection";
    private static final String KEY_ACCEPT = "Accept";
    private static final String KEY_ACCEPT_LANGUAGE = "Accept-Language";

    /**
     * Both base addresses are read once from the default shared preferences and all endpoint URLs
     * are fixed here, so a changed preference only takes effect for a new instance.
     */
    public GarminConnect2(Context context) {
        this.context = context;
        this.connect = PreferenceManager.getDefaultSharedPreferences(context).getString("pref_key_server_garmin", "https://connect.garmin.com");
        this.sso = PreferenceManager.getDefaultSharedPreferences(context).getString("pref_key_server_garmin_sso", "https://sso.garmin.com");
        STARTPAGE_URL = connect + "/modern/";
        SIGNIN_URL = sso + "/sso/login?service=http%3A%2F%2Fconnect.garmin.com%2Fpost-auth%2Flogin&clientId=GarminConnect&consumeServiceTicket=true&gauthHost=https%3A%2F%2Fsso.garmin.com%2Fsso&rememberMeShown=false&rememberMeChecked=false";
        LOGOUTPAGE_URL = connect + "/modern/auth/logout";
        FIT_FILE_UPLOAD_URL = connect + "/modern/proxy/upload-service/upload";
        ACTIVITY_BASE_URL = connect + "/modern/proxy/activity-service/activity/";
    }

    /**
     * Passing a null file skips the whole upload block in sendFIT; login failures arrive as
     * exceptions, since startLoginSesion returns true or throws.
     */
    public boolean checkLogin(String username, String password) throws Exception {
        return sendFIT(username, password, null, null, null,
                null, null);
    }

    /**
     * Returns true after logout; every failure on the way is thrown as an Exception, mostly with a
     * localized message. A workoutFeel or workoutRpe of -1 makes the later PUTs send null for that
     * field.
     */
    public boolean sendFIT(String username, String password, String workoutName, String workoutNote,
                           Integer workoutFeel, Integer workoutRpe, File fileUpload) throws Exception {

        // Load Cookies per SharedPrefs
        MyLog.info("Saved Cookies");
        SharedPrefsCookiePersistor cookiePersistor = new SharedPrefsCookiePersistor(context);
        List<Cookie> cookies = cookiePersistor.loadAll();
        List<Cookie> cookiesDelete = new ArrayList<>();
        // A cookie counts as expired when its expiry time in milliseconds lies before the current
        // time.
        for (Cookie temp :cookies){
            MyLog.info("Saved Cookie: " + temp.name());
            if (temp.expiresAt() < System.currentTimeMillis()){
                MyLog.info("Remove Cookie: " + temp.name());
                cookiesDelete.add(temp);
            }
        }
        // Expired cookies are dropped first, and the clear() call below then empties the store
        // entirely, so each call starts from a login without stored cookies.
        if (!cookiesDelete.isEmpty()) {
            MyLog.info("Perform Remove Cookies");
            cookiePersistor.removeAll(cookiesDelete);
        }
        // Clean Cookies
        cookiePersistor.clear();
        // Create cookie manger
        PersistentCookieJar cookieJar = new PersistentCookieJar(new SetCookieCache(), cookiePersistor);

        // Every log line passes through here with the password text masked wherever it appears,
        // which matters because the login form body is logged with the password field in it.
        HttpLoggingInterceptor logging = new HttpLoggingInterceptor(message -> {
            MyLog.info("HTTP-LOG: " + message.replace(password, "PASSWORDNOTSHOW"));
        });
        // BODY level logs complete request and response bodies, including the fetched HTML pages
        // and JSON replies.
        logging.setLevel(HttpLoggingInterceptor.Level.BODY);
        // Keep session cookies out of the log
        logging.redactHeader("Cookie");
        logging.redactHeader("Set-Cookie");

        // Create HTTP client and enable cookie persistence
        client = new OkHttpClient.Builder()
                .addInterceptor(logging)
                .addNetworkInterceptor(new LoggingInterceptor())
                .cookieJar(cookieJar)
                .build();

        // Login
        if (!startLoginSesion(username, password)) return false;
        // Reaching this line means all three login checks passed.
        MyLog.info("Loged in");

        // Reloaded only to log which cookies the login left in the jar, which writes through the
        // same persistor.
        cookies = cookiePersistor.loadAll();
        for (Cookie temp :cookies){
            MyLog.info("Saved Cookie: " + temp.name());
        }

        if (fileUpload != null) {
            // The existence check only logs; a missing file still goes on to postFitFile.
            if (fileUpload.exists())
                MyLog.info("Fit-File Found: " + fileUpload.getAbsolutePath());

            // Post File
            String postFitFileResponseString = postFitFile(fileUpload);
            // The direct upload reply may already carry the id; 0 means no success entry had an
            // internalId yet.
            long activityId = getActivityIdFromResult(postFitFileResponseString);
            MyLog.info("activityId: " + activityId);
            int count = 0;
            // Polls only when the upload reply had a non-empty Location header. count runs 0,1,2,3
            // on entry, so at most 4 status requests follow, each after 500 ms, about 2 s in total
            // before giving up.
            while ((activityId == 0) && (location != null) && (!location.isEmpty()) && (count <= 3)) {
                // Wait before we check our result again
                SystemClock.sleep(500);
                count++;
                MyLog.info("Starte Versuch " + count);
                String getActivityStatusResponseString = getActivityStatus();
                activityId = getActivityIdFromResult(getActivityStatusResponseString);
            }

            MyLog.info("Beendet nach Versuch: " + count + ": activityId: " + activityId);

            // The fetched activity JSON is only logged; a still-zero id aborts here before any
            // field is changed.
            if (activityId != 0) {
                String activityJSON = getActivityAsJSON(activityId);
                MyLog.info(activityJSON);
            } else {
                throw new Exception(context.getString(R.string.gc_workout_error_post_processing));
            }

            String responseString;
            // The name is sent every time, whereas the note below is skipped when null or empty.
            responseString = postActivityName(activityId, workoutName);
            MyLog.info(responseString);

            if ((workoutNote != null) && (!workoutNote.isEmpty())) {
                responseString = postActivityNote(activityId, workoutNote);
                MyLog.info(responseString);
            }

            // Feel and RPE each go out as their own PUT to the same activity URL.
            responseString = postActivityFeel(activityId, workoutFeel);
            MyLog.info(responseString);

            responseString = postActivityRpe(activityId, workoutRpe);
            MyLog.info(responseString);
        }

        // Logout only runs when nothing above threw, since exceptions leave the method before this
        // line.
        getWebPageContent(LOGOUTPAGE_URL);
        MyLog.info("Fertig");
        return true;
    }

    /**
     * Three checks run in order: an error div in the POST reply raises the account error, then the
     * start page must pass isSignedIn_FormParams, then it must contain both
     * "VIEWER_USERPREFERENCES" and "displayName". Any failure throws, so the method never returns
     * false.
     */
    private boolean startLoginSesion(String username, String password) throws Exception {
        String signeInPage = getWebPageContent(SIGNIN_URL);
        MyLog.warn("signeInPage recived");
        // Hidden fields of the fetched form are copied into the POST, so the form page must be
        // loaded in this same session first.
        MultipartBody requestBody = generateAnmeldeRequest(signeInPage, username, password);
        MyLog.warn("insert Username/Password into Webpage");
        String loginStep_1_Response = postLoginRequest(requestBody);
        // A wrong password does not show in the status code; it is detected only by this error
        // marker in the returned HTML.
        if(loginStep_1_Response.contains("<div id=\"status\" class=\"error\">")){
            MyLog.error("Fehler beim Einloggen");
            throw new Exception(context.getString(R.string.gc_account_error));
        }
        MyLog.warn("Login Step 1 OK");
        // Loading the start page with the cookies from the login POST shows whether the session is
        // valid.
        signeInPage = getWebPageContent(STARTPAGE_URL);
        MyLog.info("Geted Signed in page...");

        if (!isSignedIn_FormParams(signeInPage)) {
            MyLog.error("Nicht eingeloggt");
            throw new Exception(context.getString(R.string.gc_login_check_fail));
        }
        MyLog.warn("Login Step 2 OK: Signed in");
        if (!signeInPage.contains("VIEWER_USERPREFERENCES") || !signeInPage.contains("displayName")){
            MyLog.error("Login check failed");
            throw new Exception(context.getString(R.string.gc_login_check_fail));
        }
        MyLog.warn("Login Step 3 OK: Checked Login");
        return true;
    }

    /**
     * Every input inside the element with id login-form becomes one form part: inputs keep their
     * value attribute, except username, password and rememberme, which are overwritten. Jsoup
     * returns an empty string for a missing name or value, so such inputs are sent with an empty
     * key or value.
     */
    private MultipartBody generateAnmeldeRequest(String htmlString, String username, String password) throws Exception {
        MultipartBody.Builder requestBodyBuilder = new MultipartBody.Builder().setType(MultipartBody.FORM);

        try {
            Document documentLoginPage = Jsoup.parse(htmlString);
            Element loginElement = documentLoginPage.getElementById("login-form");
            Elements elements = loginElement.getElementsByTag("input");
            for(Element temp : elements){
                String key = temp.attr("name");
                String value = temp.attr("value");
                switch (key) {
                    case ("username"):
                        value = username;
                        break;
                    case ("password"):
                        value = password;
                        break;
                    case ("rememberme"):
                        value = "on";
                        break;
                }
                requestBodyBuilder.addFormDataPart(key, value);
            }

        }catch (Exception e){
            MyLog.error("No Login-Form found");
            throw new Exception(context.getString(R.string.gc_login_check_fail));
        }

        return requestBodyBuilder.build();
    }

    /**
     * Only status 429 is treated as an error; any other status returns the body for
     * startLoginSesion to inspect.
     */
    private String postLoginRequest(okhttp3.RequestBody body) throws Exception {
        MyLog.info("");
        Request request = new Request.Builder()
                .url(SIGNIN_URL)
                .header(KEY_USER_AGENT, USER_AGENT)
                .header(KEY_ACCEPT, "text/html,application/xhtml+xml,application/xml;q=0.9,image/webp,image/apng,*/*;q=0.8,application/signed-exchange;v=b3")
                .header(KEY_CONNECTION, "keep-alive")
                .header(KEY_REFERER, "https://sso.garmin.com/sso/login?service=http%3A%2F%2Fconnect.garmin.com%2Fpost-auth%2Flogin&clientId=GarminConnect&consumeServiceTicket=false&gauthHost=https%3A%2F%2Fsso.garmin.com%2Fsso&rememberMeShown=true&rememberMeChecked=true")
                .header(KEY_UPGRADE_INSECURE_REQUESTS, "1")
                .header(KEY_CONTENT_TYPE, "application/x-www-form-urlencoded; charset=UTF-8")
                .post(body)
                .build();
        try (Response response = client.newCall(request).execute()) {
            MyLog.info("status: " + response.code() + " message: " + response.message());
            if (response.code() == 429) {
                MyLog.error("Authentication failed due to too many requests (429). Retry later...");
                throw new Exception(context.getResources().getString(R.string.gc_too_many_requests));
            }
            // The body is read inside try-with-resources, before the response is closed.
            return Objects.requireNonNull(response.body()).string();
        }
    }

    /**
     * Plain GET with browser headers; the status code is only logged and the body is returned for
     * any code.
     */
    private String getWebPageContent(String requestString) throws Exception {
        MyLog.info("");
        Request request = new Request.Builder()
                .url(requestString)
                .header(KEY_REFERER, STARTPAGE_URL)
                .header(KEY_USER_AGENT, USER_AGENT)
                .header(KEY_ACCEPT, "text/html,application/xhtml+xml,application/xml;q=0.9,*/*;q=0.8")
                .header(KEY_ACCEPT_LANGUAGE, "en-US,en;q=0.5")
                .header(KEY_NK, "NT")
                .build();

        try (Response response = client.newCall(request).execute()) {
            MyLog.info("status: " + response.code() + " message: " + response.message());
            return Objects.requireNonNull(response.body()).string();
        }
    }

    /**
     * Reads detailedImportResult. When failures is non-empty, the first failure decides: its first
     * message with code 202 raises the duplicate error, any other code raises that message's
     * content, and a failure with no messages raises the unknown-error text plus the whole array.
     * Otherwise the id comes from the successes; 0 means none had internalId.
     */
    private long getActivityIdFromResult(String responseString)
            throws Exception {
        MyLog.info("");
        long activityId = 0;
        JSONObject jsonResult = new JSONObject(responseString).getJSONObject("detailedImportResult");

        JSONArray failuresArray = jsonResult.getJSONArray("failures");
        JSONArray successesArray = jsonResult.getJSONArray("successes");

        if (failuresArray.length() > 0) {
            for (int i = 0; i < failuresArray.length(); i++) {
                JSONObject failure = failuresArray.getJSONObject(i);
                JSONArray messages = failure.getJSONArray("messages");
                if (messages.length() > 0) {
                    for (int j = 0; j < messages.length(); j++) {
                        JSONObject message = messages.getJSONObject(j);
                        // A non-numeric code makes Integer.valueOf throw NumberFormatException
                        // instead of the messages below.
                        int intValue = Integer.valueOf(message.getString("code"));
                        if (intValue == 202) {
                            throw new Exception(context.getString(R.string.gc_workout_dublicate));
                        }
                        // Since messages is non-empty inside this branch, the first message that
                        // is not code 202 always throws here, so later messages are never read.
                        if (messages.length() > 0) {
                            throw new Exception(message.getString("content"));
                        }
                    }
                } else {
                    throw new Exception(context.getString(R.string.universaltext_unknown_error) + ": " + failuresArray);
                }
            }
        } else {
            // Each success with internalId overwrites the previous one, so the last such entry
            // wins.
            for (int i = 0; i < successesArray.length(); i++) {
                JSONObject success = successesArray.getJSONObject(i);
                if (success.has("internalId")) {
                    activityId = success.getLong("internalId");
                }
            }
        }
        return activityId;
    }

    /**
     * The file goes out as one multipart part named "file" under its own file name.
     */
    private String postFitFile(File file) throws Exception {
        MyLog.info("file: " + file.getName());
        MultipartBody requestBody = new MultipartBody.Builder()
                .setType(MultipartBody.FORM)
                .addFormDataPart("file", file.getName(),
                        RequestBody.create(file, MediaType.parse("application/octet-stream")))
                .build();

        Request request = new Request.Builder()
                .url(FIT_FILE_UPLOAD_URL)
                .header(KEY_USER_AGENT, USER_AGENT)
                .header(KEY_ACCEPT, "application/json")
                .header(KEY_ACCEPT_LANGUAGE, "en-US,en;q=0.5")
                .header(KEY_CONNECTION, "keep-alive")
                .header(KEY_REFERER, "https://connect.garmin.com/modern/import-data")
                .header(KEY_NK, "NT")
                .post(requestBody)
                .build();

        try (Response response = client.newCall(request).execute()) {
            // Stored before the body is read; a missing header leaves location null, which turns
            // off polling in sendFIT.
            location = response.header("Location");
            MyLog.info("status: " + response.code() + " message: " + response.message());
            return Objects.requireNonNull(response.body()).string();
        }
    }

    private String postActivityNote(long activityId, String note) throws Exception {
        // JSONObject.quote escapes quotes and control characters in the note so the hand-built
        // JSON stays valid.
        String json = "{\"description\":" + JSONObject.quote(note) + ",\"activityId\":" + activityId + "}";
        MyLog.info("JSON: " + json);
        okhttp3.RequestBody body = okhttp3.RequestBody.create(json, JSON);
        Request request = new Request.Builder()
                .url(ACTIVITY_BASE_URL + activityId)
                .header(KEY_USER_AGENT, USER_AGENT)
                .header(KEY_ACCEPT, "application/json")
                .header(KEY_ACCEPT_LANGUAGE, "en-US,en;q=0.5")
                .header(KEY_CONNECTION, "keep-alive")
                .header(KEY_REFERER, STARTPAGE_URL + "activity/" + activityId)
                .header(KEY_NK, "NT")
                .put(body)
                .build();

        try (Response response = client.newCall(request).execute()) {
            MyLog.info("status: " + response.code() + " message: " + response.message());
            return Objects.requireNonNull(response.body()).string();
        }
    }

    private String postActivityName(long activityId, String name) throws Exception {
        // The activity id appears both in the URL and in the body.
        String json = "{\"activityName\":" + JSONObject.quote(name) + ",\"activityId\":" + activityId + "}";
        MyLog.info("JSON: " + json);
        okhttp3.RequestBody body = okhttp3.RequestBody.create(json, JSON);
        Request request = new Request.Builder()
                .url(ACTIVITY_BASE_URL + activityId)
                .header(KEY_USER_AGENT, USER_AGENT)
                .header(KEY_ACCEPT, "application/json")
                .header(KEY_ACCEPT_LANGUAGE, "en-US,en;q=0.5")
                .header(KEY_CONNECTION, "keep-alive")
                .header(KEY_REFERER, STARTPAGE_URL + "activity/" + activityId)
                .header(KEY_NK, "NT")
                .put(body)
                .build();

        try (Response response = client.newCall(request).execute()) {
            MyLog.info("status: " + response.code() + " message: " + response.message());
            return Objects.requireNonNull(response.body()).string();
        }
    }

    private String postActivityFeel(long activityId, Integer feel) throws Exception {
        // The value is always written as a JSON string: feel 50 gives "directWorkoutFeel":"50" and
        // -1 gives "directWorkoutFeel":"null".
        String json = "{\"activityId\":" + activityId + ",\"summaryDTO\":{\"directWorkoutFeel\":\"" + ((feel > -1) ? feel.toString() : "null") + "\"}}";
        MyLog.info("JSON: " + json);
        okhttp3.RequestBody body = okhttp3.RequestBody.create(json, JSON);
        Request request = new Request.Builder()
                .url(ACTIVITY_BASE_URL + activityId)
                .header(KEY_USER_AGENT, USER_AGENT)
                .header(KEY_ACCEPT, "application/json")
                .header(KEY_ACCEPT_LANGUAGE, "en-US,en;q=0.5")
                .header(KEY_CONNECTION, "keep-alive")
                .header(KEY_REFERER, STARTPAGE_URL + "activity/" + activityId)
                .header(KEY_NK, "NT")
                .put(body)
                .build();

        try (Response response = client.newCall(request).execute()) {
            MyLog.info("status: " + response.code() + " message: " + response.message());
            return Objects.requireNonNull(response.body()).string();
        }
    }

    private String postActivityRpe(long activityId, Integer rpe) throws Exception {
        // Unlike feel, the value is unquoted: rpe 7 gives "directWorkoutRpe":7 and any negative
        // rpe gives a JSON null.
        String json = "{\"activityId\":" + activityId + ",\"summaryDTO\":{\"directWorkoutRpe\":" + ((rpe > -1) ? rpe.toString() : "null") + "}}";
        MyLog.info("JSON: " + json);
        okhttp3.RequestBody body = okhttp3.RequestBody.create(json, JSON);
        Request request = new Request.Builder()
                .url(ACTIVITY_BASE_URL + activityId)
                .header(KEY_USER_AGENT, USER_AGENT)
                .header(KEY_ACCEPT, "application/json")
                .header(KEY_ACCEPT_LANGUAGE, "en-US,en;q=0.5")
                .header(KEY_CONNECTION, "keep-alive")
                .header(KEY_REFERER, STARTPAGE_URL + "activity/" + activityId)
                .header(KEY_NK, "NT")
                .put(body)
                .build();

        try (Response response = client.newCall(request).execute()) {
            MyLog.info("status: " + response.code() + " message: " + response.message());
            return Objects.requireNonNull(response.body()).string();
        }
    }

    /**
     * GET on the same URL the PUTs target, returning the activity's current state as JSON text.
     */
    private String getActivityAsJSON(long activityId) throws Exception {
        Request request = new Request.Builder()
                .url(ACTIVITY_BASE_URL + activityId)
                .header(KEY_USER_AGENT, USER_AGENT)
                .header(KEY_ACCEPT, "application/json")
                .header(KEY_ACCEPT_LANGUAGE, "en-US,en;q=0.5")
                .header(KEY_CONNECTION, "keep-alive")
                .header(KEY_REFERER, STARTPAGE_URL + "activity/" + activityId)
                .header(KEY_NK, "NT")
                .build();

        try (Response response = client.newCall(request).execute()) {
            MyLog.info("status: " + response.code() + " message: " + response.message());
            return Objects.requireNonNull(response.body()).string();
        }
    }

    private String getActivityStatus() throws Exception {
        // Keeps the Location header from "status/" on and appends it to the activity base URL, so
        // a header ending in ".../status/A/B" yields ACTIVITY_BASE_URL + "status/A/B". Without
        // "status/", indexOf returns -1 and substring throws.
        String requestString = ACTIVITY_BASE_URL + location.substring(location.indexOf("status/"));
        MyLog.info("requestString: " + requestString);
        Request request = new Request.Builder()
                .url(requestString)
                .header(KEY_USER_AGENT, USER_AGENT)
                .header(KEY_ACCEPT, "application/json")
                .header(KEY_ACCEPT_LANGUAGE, "en-US,en;q=0.5")
                .header(KEY_CONNECTION, "keep-alive")
                .header(KEY_REFERER, "https://connect.garmin.com/modern/import-data")
                .header(KEY_NK, "NT")
                .build();

        try (Response response = client.newCall(request).execute()) {
            MyLog.info("status: " + response.code() + " message: " + response.message());
            return Objects.requireNonNull(response.body()).string();
        }
    }

    /**
     * Jsoup's getElementsByClass gives an empty collection, not null, when nothing matches, so
     * this is false only when parsing or the lookup throws; the content test is done by the marker
     * checks in startLoginSesion.
     */
    private boolean isSignedIn_FormParams(String htmlText){
        Elements logined;
        MyLog.info("Extracting form's data...");

        try {
            Document loginPage = Jsoup.parse(htmlText);
            logined = loginPage.getElementsByClass("signed-in");
        } catch (Exception e) {
            MyLog.error(e.getMessage());
            logined = null;
        }
        return logined != null;
    }

    /**
     * Added as a network interceptor, it runs once per network hop, so each redirect during login
     * is logged with its Location header.
     */
    private static class LoggingInterceptor implements Interceptor {
        @Override
        public Response intercept(Interceptor.Chain chain) throws IOException {
            Request request = chain.request();

            // The call must proceed first so that status and headers exist to be logged; the
            // response is returned unchanged.
            Response response = chain.proceed(request);

            MyLog.info("isRedirect=" + response.isRedirect());
            MyLog.info("responseCode=" + response.code());
            MyLog.info("redirectUri=" + response.header("Location"));

            return response;
        }
    }

}
