/*
 * Runs each TrainingPeaks HTTP call as a blocking OkHttp request on a new client, so it has to run
 * off the Android main thread, as the nested AsyncTask does for the profile. Every authorized call
 * first goes through getRefreshedAccessToken. That method reads the user's stored token from
 * Database_Allgemein_User and, once the token has expired, trades the refresh token at the token
 * address and writes the new pair back through storeJSONData_Token. An upload takes two steps:
 * postFileToTrainingPeaks returns a status token, and getFileStatus takes that token to ask
 * whether a workout id exists yet.
 */
package com.nordabex.myhomefit.Export.Upload.TrainingPeaks;

import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;
import android.util.Base64;

import androidx.preference.PreferenceManager;

import com.nordabex.myhomefit.Database.Allgemein.Database_Allgemein_User;
import com.nordabex.myhomefit.Fields.User;
import com.nordabex.myhomefit.MyHomeFIT;
import com.nordabex.myhomefit.R;
import com.nordabex.myhomefit.Utility.MyLog;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import okhttp3.FormBody;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Static calls for the TrainingPeaks token, athlete, upload and upload-status endpoints. The API
 * server address is the setting pref_key_server_trainingpeaks (default: the TrainingPeaks API),
 * the sign-in and token server pref_key_server_trainingpeaks_oauth (default: the TrainingPeaks
 * OAuth server).
 */
public final class TrainingPeaksHelper {

  protected static final String TRAININGPEAKS_API = "https://api.trainingpeaks.com";

  public static final String AUTHORIZATION = "Authorization";
  public static final String BEARER = "Bearer";

  /**
   * This is the content type of the upload body; RequestBody.create encodes the JSON string as
   * UTF-8 to match.
   */
  protected static final MediaType JSON = MediaType.get("application/json; charset=utf-8");

  private TrainingPeaksHelper() {
  }

  /**
   * Each call parses a new builder, so paths appended by one request never carry over to the next.
   */
  static Uri.Builder server(Context context) {
    return Uri.parse(PreferenceManager.getDefaultSharedPreferences(context)
            .getString("pref_key_server_trainingpeaks", TRAININGPEAKS_API)).buildUpon();
  }

  static Uri.Builder oauthServer(Context context) {
    return Uri.parse(PreferenceManager.getDefaultSharedPreferences(context)
            .getString("pref_key_server_trainingpeaks_oauth", "https://" + TrainingPeaksGetAccessTokenActivity.TRAININGPEAKS_OAUTH)).buildUpon();
  }

  static String getRefreshUrl(Context context) {
    // The token address is the sign-in server plus the path segments oauth and token. It serves
    // both the first code exchange and every refresh.
    return oauthServer(context).appendPath("oauth").appendPath("token").build().toString();
  }

  /**
   * Stores the tokens of an OAuth token answer for uid. A missing key returns false and stores
   * nothing.
   */
  static boolean storeJSONData_Token(Context context, long uid, JSONObject body) {
    MyLog.info("string JSON response received");
    try {
      // expires_in is relative seconds, and adding the current epoch seconds gives the absolute
      // expiry: at now 1000 with expires_in 3600, the stored value is 4600.
      int expiresAt = (int) (System.currentTimeMillis() / 1000) + body.getInt("expires_in");
      User user = new User();
      user.setUid(uid);
      user.setTrainingPeaksAccessTokenAndEncrypt(body.getString("access_token"));
      user.setTrainingPeaksRefreshTokenAndEncrypt(body.getString("refresh_token"));
      user.setTrainingPeaksExpiresAt(expiresAt);
      new Database_Allgemein_User(context).updateTrainingPeaksData_Token(user);
      return true;
    } catch (JSONException e) {
      MyLog.error(e.getMessage());
    }
    return false;
  }

  /**
   * Returns the stored access token while it is unexpired, otherwise refreshes it. Throws when
   * the server refuses the refresh.
   */
  public static String getRefreshedAccessToken(Context context, long uid) throws Exception {
    User user = new Database_Allgemein_User(context).getUIDData_User(uid);
    // Both sides are in seconds. Once the current time equals or passes the stored expiry, the
    // refresh path runs.
    if (System.currentTimeMillis() / 1000 < user.getTrainingPeaksExpiresAt()) {
      MyLog.info("get Saved RefreshedAccessToken");
      return user.getTrainingPeaksAccessTokenAsDecrypt();
    }
    MyLog.info("get NEW RefreshedAccessToken");
    // The refresh grant sends the decrypted stored refresh token together with the client id and
    // secret.
    RequestBody form = new FormBody.Builder()
            .add("client_id", TrainingPeaksGetAccessTokenActivity.MY_CLIENT_ID)
            .add("client_secret", TrainingPeaksGetAccessTokenActivity.MY_CLIENT_SECRET)
            .add("grant_type", "refresh_token")
            .add("refresh_token", user.getTrainingPeaksRefreshTokenAsDecrypt())
            .build();
    Request request = new Request.Builder().url(getRefreshUrl(context)).post(form).build();
    // try-with-resources closes the response even when reading or parsing its body throws.
    try (Response response = new OkHttpClient().newCall(request).execute()) {
      JSONObject body = new JSONObject(response.body().string());
      // A refused refresh has no access_token, and the thrown message carries the HTTP code and
      // the re-login text.
      if (body.has("access_token")) {
        // The boolean from storeJSONData_Token is not checked. If the answer lacks refresh_token
        // or expires_in, nothing is stored, but the new access token is still returned.
        storeJSONData_Token(context, uid, body);
        return body.getString("access_token");
      }
      throw new Exception(" " + response.code() + " - " + context.getString(R.string.export_upload_trainingpeaks_relogin));
    } catch (IOException | JSONException e) {
      MyLog.error(e.getMessage());
      // Network and JSON failures are rethrown as a plain Exception with the same message, so
      // every failure here reaches callers as one type.
      throw new Exception(e.getMessage());
    }
  }

  /**
   * Posts the FIT file (Base64 in a JSON body) to v3/file. Returns the status token that the
   * server names in its Location header; any other answer throws with the server's text.
   */
  public static String postFileToTrainingPeaks(Context context, long userId, File file, String title, String comment) throws Exception {
    MyLog.info("Filename: " + file.getName());
    JSONObject json = new JSONObject();
    json.put("UploadClient", context.getString(R.string.app_name));
    json.put("Filename", file.getName());
    // The whole file is read into memory. NO_WRAP keeps the Base64 text free of line breaks inside
    // the JSON string.
    json.put("Data", Base64.encodeToString(Files.readAllBytes(file.toPath()), Base64.NO_WRAP));
    json.put("Title", title);
    json.put("Comment", comment);
    json.put("SetWorkoutPublic", false);

    Request request = new Request.Builder()
            .url(server(context).appendPath("v3").appendPath("file").build().toString())
            .header(AUTHORIZATION, BEARER + " " + getRefreshedAccessToken(context, userId))
            .header("User-Agent", context.getString(R.string.app_name) + "/" + MyHomeFIT.APP_VERSION)
            .post(RequestBody.create(json.toString(), JSON))
            .build();

    try (Response response = new OkHttpClient().newCall(request).execute()) {
      int code = response.code();
      MyLog.info("status: " + code);
      String location = response.header("Location");
      // The answer needs both a 2xx code and a Location header. For a Location ending in
      // /status/abc, the last path segment gives the token abc.
      if (response.isSuccessful() && location != null) {
        return Uri.parse(location).getLastPathSegment();
      }
      // Any other answer throws with the response body text as its message.
      throw new Exception(" " + code + " - " + response.body().string());
    }
  }

  /**
   * Asks for the state of an upload. Returns the workout id once the server has stored it, 0
   * while it is still being processed; a failed upload throws with the server's message.
   */
  public static long getFileStatus(Context context, long userId, String token) throws Exception {
    // The status token from postFileToTrainingPeaks is appended as the last path segment.
    Request request = new Request.Builder()
            .url(server(context).appendPath("v3").appendPath("file").appendPath("status").appendPath(token).build().toString())
            .header(AUTHORIZATION, BEARER + " " + getRefreshedAccessToken(context, userId))
            .build();
    try (Response response = new OkHttpClient().newCall(request).execute()) {
      JSONObject body = new JSONObject(response.body().string());
      MyLog.info("status: " + response.code() + " " + body);
      // optJSONArray yields null when WorkoutIds is absent or not an array. When several ids are
      // listed, only the first is returned.
      JSONArray ids = body.optJSONArray("WorkoutIds");
      if (ids != null && ids.length() > 0) {
        return ids.getLong(0);
      }
      // The check ignores case. A body with no ids and any other status falls through to return 0.
      if ("Error".equalsIgnoreCase(body.optString("Status"))) {
        throw new Exception(body.optString("Message", context.getString(R.string.universaltext_unknown_error)));
      }
    }
    return 0;
  }

  /**
   * Fetches the athlete profile after login and stores the athlete's id and name for the user.
   */
  public static class UpdateAthleteIdFromTrainingPeaksAsyncTask extends AsyncTask<Void, Void, Boolean> {

    /**
     * The context is used in the background for the server setting, the token lookup and the
     * database write.
     */
    private final Context context;
    /**
     * This field stays null unless doInBackground catches an exception.
     */
    private String error;
    private final onUpdateAthleteId callback;
    private final long userID;

    public UpdateAthleteIdFromTrainingPeaksAsyncTask(Context context, long uid, onUpdateAthleteId callback) {
      this.context = context;
      this.userID = uid;
      this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(Void... arg) {
      try {
        Request request = new Request.Builder()
                .url(server(context).appendPath("v1").appendPath("athlete").appendPath("profile").build().toString())
                .header(AUTHORIZATION, BEARER + " " + getRefreshedAccessToken(context, userID))
                .build();
        try (Response response = new OkHttpClient().newCall(request).execute()) {
          JSONObject body = new JSONObject(response.body().string());
          User user = new User();
          user.setUid(userID);
          // getInt throws when Id is missing, so the catch runs and the task reports false.
          user.setTrainingPeaksAthleteId(body.getInt("Id"));
          // optString gives an empty string for a missing name, and trim drops the lone space, so
          // with no LastName only the first name is stored.
          user.setTrainingPeaksAthleteName((body.optString("FirstName") + " " + body.optString("LastName")).trim());
          new Database_Allgemein_User(context).updateTrainingPeaksData_User(user);
          return true;
        }
      } catch (Exception e) {
        // Any failure here ends in false with its message, including a refused token refresh or a
        // body that is not JSON.
        error = e.getMessage();
        MyLog.error(e.getMessage());
      }
      return false;
    }

    @Override
    protected void onPostExecute(Boolean success) {
      // AsyncTask runs this on the main thread. With a null callback, the result is dropped.
      if (callback != null) callback.onFinished(success, error);
    }
  }

  /**
   * error is null whenever success is true, because it is only set in the catch.
   */
  public interface onUpdateAthleteId {
    void onFinished(boolean success, String error);
  }
}
