/*
 * Wraps Strava's OAuth token and upload HTTP calls for a user id. storeJSONData_Token writes a
 * token answer, from the first login or from a refresh, into the user's database row with the
 * tokens encrypted. getRefreshedAccessToken reads that row and either returns the unexpired access
 * token or posts a refresh_token grant and stores the new answer. postFileToStrava gets a token
 * this way and then posts the FIT file. Requests run synchronously through OkHttp's execute, so
 * callers must be off Android's main thread.
 */
package com.nordabex.myhomefit.Export.Upload.Strava;

import android.content.Context;
import android.net.Uri;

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

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Static calls for the Strava token and upload endpoints. The server address is the setting
 * pref_key_server_strava (default: Strava's own address).
 */
public final class StravaHelper {

  protected static final String STRAVA_SERVER = "https://www.strava.com";

  public static final String AUTHORIZATION = "Authorization";
  public static final String BEARER = "Bearer";

  private StravaHelper() {
  }

  /**
   * Reads pref_key_server_strava on every call, so a changed setting applies to the next request.
   */
  static Uri.Builder server(Context context) {
    return Uri.parse(PreferenceManager.getDefaultSharedPreferences(context)
            .getString("pref_key_server_strava", STRAVA_SERVER)).buildUpon();
  }

  static String getTokenUrl(Context context) {
    return server(context).appendPath("oauth").appendPath("token").build().toString();
  }

  /**
   * Stores tokens, expiry and athlete of an OAuth token answer for uid. A missing key returns
   * false and stores nothing.
   */
  static boolean storeJSONData_Token(Context context, long uid, JSONObject body) {
    MyLog.info("string JSON response received");
    try {
      Database_Allgemein_User db = new Database_Allgemein_User(context);
      User user = db.getUIDData_User(uid);
      user.setUid(uid);
      user.setStravaAccessTokenAndEncrypt(body.getString("access_token"));
      user.setStravaRefreshTokenAndEncrypt(body.getString("refresh_token"));
      // Prefers the absolute expires_at in epoch seconds and otherwise adds expires_in to the
      // current time: at now = 1,700,000,000 and expires_in = 21600 it stores 1,700,021,600. If
      // both fields are missing, getInt throws before the database write.
      user.setStravaExpiresAt(body.has("expires_at") ? body.getInt("expires_at")
              : (int) (System.currentTimeMillis() / 1000) + body.getInt("expires_in"));
      // Without an athlete object, optJSONObject gives null and the stored id and name keep their
      // loaded values.
      JSONObject athlete = body.optJSONObject("athlete");
      if (athlete != null) {
        user.setStravaAthleteId(athlete.optInt("id"));
        // When one name part is missing, trim drops the joining space and a single word remains.
        user.setStravaAthleteName((athlete.optString("firstname") + " " + athlete.optString("lastname")).trim());
      }
      db.updateStravaData_User(user);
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
    // Compares seconds with seconds; an expiry that is now or earlier, including the 0 left by a
    // cleared link, forces a refresh.
    if (System.currentTimeMillis() / 1000 < user.getStravaExpiresAt()) {
      MyLog.info("get Saved RefreshedAccessToken");
      return user.getStravaAccessTokenAsDecrypt();
    }
    MyLog.info("get NEW RefreshedAccessToken");
    RequestBody form = new FormBody.Builder()
            .add("client_id", StravaGetAccessTokenActivity.MY_CLIENT_ID)
            .add("client_secret", StravaGetAccessTokenActivity.MY_CLIENT_SECRET)
            .add("grant_type", "refresh_token")
            .add("refresh_token", user.getStravaRefreshTokenAsDecrypt())
            .build();
    Request request = new Request.Builder().url(getTokenUrl(context)).post(form).build();
    // try-with-resources closes the response; its body can be read only once, here as a string.
    try (Response response = new OkHttpClient().newCall(request).execute()) {
      JSONObject body = new JSONObject(response.body().string());
      if (body.has("access_token")) {
        // Stores the whole answer, replacing the access token, refresh token and expiry in the
        // database before the new token is returned.
        storeJSONData_Token(context, uid, body);
        return body.getString("access_token");
      }
      // A parsed answer without access_token ends in an exception with the HTTP code and the
      // localized hint to log in again.
      throw new Exception(" " + response.code() + " - " + context.getString(R.string.export_upload_strava_relogin));
    } catch (IOException | JSONException e) {
      MyLog.error(e.getMessage());
      // Network and JSON errors are rethrown as a plain Exception that keeps only the original
      // message.
      throw new Exception(e.getMessage());
    }
  }

  /**
   * Uploads the FIT file as a multipart form to api/v3/uploads. Returns the upload id on HTTP
   * 201; any other answer throws with the server's error text.
   */
  public static long postFileToStrava(Context context, long userId, File file, String name, String description, int externalId) throws Exception {
    MyLog.info("Filename: " + file.getName());
    RequestBody postBody = new MultipartBody.Builder()
            .setType(MultipartBody.FORM)
            .addFormDataPart("name", name)
            .addFormDataPart("description", description)
            .addFormDataPart("trainer", "1")
            .addFormDataPart("data_type", "fit")
            .addFormDataPart("external_id", String.valueOf(externalId))
            .addFormDataPart("file", file.getName(), RequestBody.create(file, MediaType.parse("application/octet-stream")))
            .build();

    Request request = new Request.Builder()
            .url(server(context).appendPath("api").appendPath("v3").appendPath("uploads").build().toString())
            .header(AUTHORIZATION, BEARER + " " + getRefreshedAccessToken(context, userId))
            .header("User-Agent", context.getString(R.string.app_name) + "/" + MyHomeFIT.APP_VERSION)
            .post(postBody)
            .build();

    String error;
    try (Response response = new OkHttpClient().newCall(request).execute()) {
      int code = response.code();
      MyLog.info("status: " + code);
      JSONObject body = new JSONObject(response.body().string());
      // Succeeds only with status 201 and an id in the body; 201 with {"id": 123} returns 123.
      if (code == 201 && body.has("id")) {
        return body.getLong("id");
      }
      // Error text, prefixed by the status code, is the error field when it is present and not
      // null, otherwise message, otherwise the localized unknown-error text.
      error = " " + code + " - " + (body.has("error") && !body.isNull("error") ? body.getString("error")
              : body.optString("message", context.getString(R.string.universaltext_unknown_error)));
    } catch (IOException | JSONException e) {
      MyLog.error(e.getMessage());
      error = e.getMessage();
    }
    // Every failure ends here, whether it comes from the server's answer or from an IOException or
    // JSONException.
    throw new Exception(error);
  }
}
