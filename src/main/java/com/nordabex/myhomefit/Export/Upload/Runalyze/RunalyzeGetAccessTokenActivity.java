/*
 * Supplies the Runalyze-specific parts of the OAuth 2 authorization-code flow to
 * BaseGetAccessTokenActivity. These are the authorization, token and accept-application URLs under
 * the configured server, the form body that exchanges the code, a display name, the cookie host
 * and the upload type. The JSON token reply is handed to RunalyzeHelper.storeJSONData_Token, which
 * stores the encrypted tokens and the expiry for the user id.
 */
package com.nordabex.myhomefit.Export.Upload.Runalyze;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.nordabex.myhomefit.Export.Upload.BaseGetAccessTokenActivity;
import com.nordabex.myhomefit.Export.Upload.UploadType;
import com.nordabex.myhomefit.R;

import okhttp3.FormBody;
import okhttp3.RequestBody;

import org.json.JSONObject;

public class RunalyzeGetAccessTokenActivity extends BaseGetAccessTokenActivity {

  protected static final String RUNALYZE_AUTHORITY = "runalyze.com";
  protected static final String COOCKIE_URL = "www.runalyze.com";

  protected static final String MY_CLIENT_ID = "YOUR_RUNALYZE_CLIENT_ID";
  protected static final String MY_CLIENT_SECRET = "YOUR_RUNALYZE_CLIENT_SECRET";

  /**
   * Starts the activity with request code 1025 and the user id in the "intent_user_id_info" extra,
   * so the caller's onActivityResult sees 1025.
   */
  public static void activityStart(Activity activity, long uid){
    Intent intent = new Intent(activity, RunalyzeGetAccessTokenActivity.class);
    intent.putExtra("intent_user_id_info",uid);
    activity.startActivityForResult(intent, 1025);
  }

  @Override
  protected String getAuthorizationUrl(){
    return RunalyzeHelper.server(this)
      .appendPath("oauth")
      .appendPath("v2")
      .appendPath("auth")
      .appendQueryParameter("response_type", "code")
      .appendQueryParameter("client_id", MY_CLIENT_ID)
      .appendQueryParameter("redirect_uri", MY_REDIRECT_URI)
      .build()
      .toString();
  }

  @Override
  protected RequestBody getAccessUrlEncodedFormEntity(String code)  {
    // In OAuth 2 the redirect_uri sent here must match the one in the authorization URL, or the
    // token endpoint rejects the code.
    return new FormBody.Builder()
      .add("client_id",MY_CLIENT_ID)
      .add("grant_type","authorization_code")
      .add("code", code)
      .add("redirect_uri", MY_REDIRECT_URI)
      .add("client_secret",MY_CLIENT_SECRET)
      .build();
  }

  @Override
  protected String getAccessUrl(String code) {
    return RunalyzeHelper.server(this)
      .appendPath("oauth")
      .appendPath("v2")
      .appendPath("token")
      .build()
      .toString();
  }

  /**
   * Builds the same oauth/v2/token URL as getAccessUrl and RunalyzeHelper.getRefreshUrl.
   */
  protected String getRefreshUrl() {
    return RunalyzeHelper.server(this)
      .appendPath("oauth")
      .appendPath("v2")
      .appendPath("token")
      .build()
      .toString();
  }

  @Override
  protected String getAcceptApplicationUrl() {
    return RunalyzeHelper.server(this)
      .appendPath("oauth")
      .appendPath("v2")
      .appendPath("accept_application")
      .build()
      .toString();
  }

  @Override
  protected String getName() {
    return getString(R.string.universaltext_runalyze);
  }

  @Override
  protected String getCoockieURL(){
    return COOCKIE_URL;
  }

  @Override
  protected UploadType uploadType() {
    return UploadType.RUNALYZE;
  }

  @Override
  protected boolean needUpdateAthleteId() {
    return true;
  }

  @Override
  protected boolean onJsonResponse(Context context, long uid, JSONObject body) {
    return RunalyzeHelper.storeJSONData_Token(context, uid, body);
  }
}
