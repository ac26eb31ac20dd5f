/*
 * Talks to the Runalyze HTTP API on behalf of a stored user. It saves OAuth token replies,
 * refreshes expired access tokens, reads the athlete profile, writes the athlete record and
 * uploads activity files. Every URL starts from server(), which reads the base address from shared
 * preferences. Each authenticated call gets its bearer token from getRefreshedAccessToken. That
 * method either returns the decrypted stored token or posts a refresh grant and saves the reply
 * through storeJSONData_Token. Token expiry is kept as Unix seconds.
 */
package com.nordabex.myhomefit.Export.Upload.Runalyze;

import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;

import androidx.preference.PreferenceManager;

import com.nordabex.myhomefit.Database.Allgemein.Database_Allgemein_User;
import com.nordabex.myhomefit.Fields.User;
import com.nordabex.myhomefit.MyHomeFIT;
import com.nordabex.myhomefit.R;
import com.nordabex.myhomefit.Utility.MyLog;

import java.io.File;
import java.io.IOException;

import okhttp3.FormBody;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.logging.HttpLoggingInterceptor;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.json.JSONException;
import org.json.JSONObject;

public class RunalyzeHelper {

  /**
   * The host used by server() when the preference is unset.
   */
  protected static final String RUNALYZE_API = "runalyze.com";

  protected static final String ERRORS = "errors";
  protected static final String MESSAGE = "message";
  protected static final String USERNAME = "username";
  /**
   * getAthleteProfile treats a reply that contains this key as success.
   */
  protected static final String ID = "Id";

  /**
   * Also given to redactHeader, so the logging interceptors mask the bearer token.
   */
  public static final String AUTHORIZATION = "Authorization";
  public static final String BEARER = "Bearer";

  protected static final String USER_AGENT = "User-Agent";

  protected static final MediaType JSON_UTF8 = MediaType.get("application/json; charset=utf-8");
  protected static final MediaType JSON = MediaType.get("application/json");

  /**
   * Reads every value before touching the database, so a missing or mistyped key throws
   * JSONException, nothing is written, and false is returned. The User passed to
   * updateRunalyzeData_Token carries only the uid, the encrypted tokens and the expiry.
   */
  protected static boolean storeJSONData_Token(Context context, long uid, JSONObject body){
    MyLog.info("string JSON response received");

    try{
      int EXPIRES_IN = body.getInt("expires_in");

      // Current milliseconds become seconds before the cast; e.g. 1,700,000,000,000 ms gives
      // 1,700,000,000 s, and with expires_in 3600 the expiry is 1,700,003,600.
      int EXPIRES_AT = (int) (System.currentTimeMillis() / 1000) + EXPIRES_IN;
      MyLog.info("userUID: " + uid);
      MyLog.info("EXPIRES_IN: " + EXPIRES_IN);
      // The seconds value is widened to long before multiplying by 1000, so the millisecond value
      // does not pass the int range.
      MyLog.info("EXPIRES_AT: " + new DateTime((long)EXPIRES_AT * 1000L, DateTimeZone.getDefault()));


      User user = new User();
      user.setUid(uid);
      user.setRunalyzeAccessTokenAndEncrypt(body.getString("access_token"));
      user.setRunalyzeRefreshTokenAndEncrypt(body.getString("refresh_token"));
      user.setRunalyzeExpiresAt(EXPIRES_AT);

      new Database_Allgemein_User(context).updateRunalyzeData_Token(user);
      return true;

    } catch (JSONException e){
      MyLog.error(e.getMessage());
    }

    return false;
  }

  /**
   * The server address is the setting pref_key_server_runalyze, by default https://runalyze.com.
   */
  protected static Uri.Builder server(Context context) {
    return Uri.parse(PreferenceManager.getDefaultSharedPreferences(context).getString("pref_key_server_runalyze", "https://" + RUNALYZE_API)).buildUpon();
  }

  protected static String getRefreshUrl(Context context) {
    return server(context)
            .appendPath("oauth")
            .appendPath("v2")
            .appendPath("token")
            .build()
            .toString();
  }

  public static RequestBody getRefreshBody_EncodedFormEntity(String refresh_token){
    return new FormBody.Builder()
            .add("client_id", RunalyzeGetAccessTokenActivity.MY_CLIENT_ID)
            .add("grant_type","refresh_token")
            .add("refresh_token", refresh_token)
            .add("client_secret",RunalyzeGetAccessTokenActivity.MY_CLIENT_SECRET)
            .build();
  }

  /**
   * Returns the stored access token while it is unexpired, otherwise refreshes it. Throws on an
   * OAuth "error" reply or on a network or JSON failure. Returns null when the reply has neither
   * access_token nor error.
   */
  public static String getRefreshedAccessToken(Context context, long uid) throws Exception {

    MyLog.info("");

    User user = new Database_Allgemein_User(context).getUIDData_User(uid);

    MyLog.info("Timestamp: " + System.currentTimeMillis() / 1000 + " < " + user.getRunalyzeExpiresAt());

    // The comparison is strict: with an expiry of 1,700,003,600 the stored token is returned at
    // second 1,700,003,599 and refreshed from 1,700,003,600 on.
    if (System.currentTimeMillis() / 1000 < user.getRunalyzeExpiresAt()) {
      //Der ist noch Aktuell
      MyLog.info("get Saved RefreshedAccessToken");
      return user.getRunalyzeAccessTokenAsDecrypt();

    } else {

      MyLog.info("get NEW RefreshedAccessToken");
      // create HttpClient
      HttpLoggingInterceptor logger = new HttpLoggingInterceptor(message -> MyLog.info("HTTP-LOG: " + message));
      // request and response bodies carry tokens and the client secret
      logger.setLevel(HttpLoggingInterceptor.Level.HEADERS);

      OkHttpClient httpClient = new OkHttpClient.Builder()
              .addInterceptor(logger)
              .build();

      String decrypt_refresh_token = user.getRunalyzeRefreshTokenAsDecrypt();
      RequestBody encodedFormEntity = getRefreshBody_EncodedFormEntity(decrypt_refresh_token);

      Request request = new Request.Builder()
              .url(getRefreshUrl(context))
              .post(encodedFormEntity)
              .build();

      try (Response response = httpClient.newCall(request).execute()) {
        int code = response.code();
        MyLog.info("status: " + code);

        // The body is parsed whatever the HTTP status; the JSON keys, not the code, pick the
        // branch.
        String responseBody = response.body().string();
        JSONObject body = new JSONObject(responseBody);

        if (body.has("access_token")) {
          RunalyzeHelper.storeJSONData_Token(context, uid, body);

          // The new token comes from the reply itself, whatever storeJSONData_Token returns.
          return body.getString("access_token");
        } else if (body.has("error")) {
          String error = body.getString("error");

          if (error.equals("invalid_grant")) {
            // An invalid_grant reply means the refresh token was rejected; the message is the
            // localized re-login text after the status, e.g. " 400 - <text>".
            throw new Exception(" " + code + " - " + context.getResources().getString(R.string.export_upload_runalyze_relogin));
          } else {
            throw new Exception(" " + code + " - " + error);
          }
        }

      } catch (IOException | JSONException e) {
        MyLog.error(e.getMessage());
        throw e;
      }
    }
    return null;
  }

  /**
   * Returns the profile JSON when it contains "Id". Returns null on any other reply or on an I/O
   * or JSON failure. Exceptions from the token lookup propagate, since it runs while the request
   * is built, outside the try.
   */
  public static JSONObject getAthleteProfile(Context context,long uid) throws Exception {

    // create HttpClient
    HttpLoggingInterceptor logger = new HttpLoggingInterceptor(message -> MyLog.info( "HTTP-LOG: "+message));
    // BODY level logs full request and response bodies; the next line keeps the Authorization
    // value out of the log.
    logger.setLevel(HttpLoggingInterceptor.Level.BODY);
    logger.redactHeader(AUTHORIZATION);

    OkHttpClient httpClient = new OkHttpClient.Builder()
      .addInterceptor(logger)
      .build();

    Uri.Builder builder = server(context);
    builder
      .appendPath("api")
      .appendPath("v1")
      .appendPath("athlete")
      .appendPath("profile");

    Request request = new Request.Builder()
      .url(builder.build().toString())
      .header("Content-Type", "application/json")
      .header(AUTHORIZATION, BEARER + " " + RunalyzeHelper.getRefreshedAccessToken(context,uid))
      .header("Accept", "application/json")
      .header(USER_AGENT, context.getString(R.string.app_name) + "/" + MyHomeFIT.APP_VERSION)
      .build();

    try (Response response = httpClient.newCall(request).execute()) {
      int code = response.code();
      MyLog.info("status: " + code);

      String responseBody = response.body().string();
      JSONObject body = new JSONObject(responseBody);
      MyLog.info("Body: " + body.toString());

      if (body.has(ID)) {
        MyLog.info("got own athleteId: " + body.getInt(ID));
        return body;
      }
    } catch (JSONException | IOException e) {
      MyLog.error(e.getMessage());
    }

    return null;
  }

  /**
   * Runs a GET on api/v1/athlete/extended in the background, then writes the athlete fields for
   * the user. The callback gets the success flag and the error text on the main thread.
   */
  public static class UpdateAthleteIdFromRunalyzeAsyncTask extends AsyncTask<Void, Void, Boolean> {

    Context context;
    private String error;
    private final onUpdateAthleteId callback;
    private final long userID;

    public UpdateAthleteIdFromRunalyzeAsyncTask(Context context, long uid, onUpdateAthleteId callback) {
      this.context = context;
      this.userID = uid;
      this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(Void... arg) {
      HttpLoggingInterceptor logger = new HttpLoggingInterceptor(message -> MyLog.info("HTTP-LOG: "+message));
      logger.setLevel(HttpLoggingInterceptor.Level.BODY);
      logger.redactHeader(AUTHORIZATION);

      OkHttpClient httpClient = new OkHttpClient.Builder()
        .addInterceptor(logger)
        .build();

      Uri.Builder builder = server(context);

      builder
        .appendPath("api")
        .appendPath("v1")
        .appendPath("athlete")
        .appendPath("extended");


      Request request;

      // A failed token lookup ends the task here; its message is kept for the callback.
      try {
        request = new Request.Builder()
          .url(builder.build().toString())
          .header(AUTHORIZATION, BEARER + " " + RunalyzeHelper.getRefreshedAccessToken(context,userID))
          .build();

      } catch (Exception e) {
        error = e.getMessage();
        MyLog.error(e.getMessage());
        return false;
      }

      try (Response response = httpClient.newCall(request).execute()) {
        int code = response.code();
        MyLog.info("status: " + code);

        // the response body is not evaluated; the athlete is stored with placeholder values
        User user = new User();
        user.setUid(userID);

        String athleteName = "Unknown";
        MyLog.info("athleteName:" + athleteName);
        user.setRunalyzeAthleteId(0);
        user.setRunalyzeAthleteName(athleteName);

        // Writes athlete id 0 and the name for this uid through updateRunalyzeData_User.
        new Database_Allgemein_User(context).updateRunalyzeData_User(user);

        return true;

      } catch (IOException e) {
        error = e.getMessage();
        MyLog.error(e.getMessage());
      }

      return false;
    }

    @Override
    protected void onPostExecute(Boolean success) {
      // error stays null on the success path, because only the failure paths assign it.
      if(callback != null) callback.onFinished(success, error);

    }
  }

  public interface onUpdateAthleteId {
    void onFinished(boolean success, String error);
  }

  /**
   * Posts the file as multipart form data with title and note. On HTTP 201 it returns the queue
   * id, or 0 when the reply lacks it. Any other outcome throws an Exception whose message is the
   * text gathered in error.
   */
  public static long postFileToRunalyze(Context context, long userId, File file, String title, String note) throws Exception {

    // This client has no logging interceptor; only the request header names are logged below.
    OkHttpClient httpClient = new OkHttpClient.Builder().build();

    String error = "";

    MyLog.info("Filename: " + file.getName());

    RequestBody postBody = new MultipartBody.Builder()
                       .setType(MultipartBody.FORM)
                       .addFormDataPart("title",title)
                       .addFormDataPart("note",note)
                       .addFormDataPart("file",file.getName(),
                                        RequestBody.create(file,MediaType.parse("multipart/form-data")))
                            .build();

    Uri.Builder builder = server(context);

    builder
      .appendPath("api")
      .appendPath("v1")
      .appendPath("activities")
      .appendPath("uploads");

    Request request = new Request.Builder()
      .url(builder.build().toString())
      .header(AUTHORIZATION, BEARER + " " + RunalyzeHelper.getRefreshedAccessToken(context,userId))
      .post(postBody)
      .build();

    MyLog.info("request: " + request.headers().names());

    try (Response response = httpClient.newCall(request).execute()) {
      int code = response.code();
      MyLog.info("status: " + code);

      String responseBody = response.body().string();
      JSONObject body = new JSONObject(responseBody);
      MyLog.info("Body: " + body.toString());
      long queue_id = 0;
      //body {"queue_id":30100545,"created_ids":[],"duplicate_ids":[]}
      if (code == 201) {
        if(body.has("queue_id")){
          queue_id = body.getLong("queue_id");
        }
        return queue_id;
      } else {
        // Throws JSONException when the reply has no "error" key; the catch below then leaves
        // error as it was set before.
        String type = body.getString("error");

        if (type.equals("invalid_grant")) {
          // invalid_grant gets the localized re-login text after the status code; otherwise the
          // server's error_description is used, falling back to the generic unknown-error text.
          error = " " + code + " - " + context.getResources().getString(R.string.export_upload_runalyze_relogin);
        } else {
          if (body.has("error_description")) {
            error = body.getString("error_description");
          } else {
            error = context.getString(R.string.universaltext_unknown_error);
          }
        }
      }
    } catch (Exception e) {
      MyLog.error(e.getMessage());
    }
    MyLog.info("error: " + error);
    // Every non-201 outcome ends here, carrying whatever message error holds.
    throw new Exception(error);
  }
}
