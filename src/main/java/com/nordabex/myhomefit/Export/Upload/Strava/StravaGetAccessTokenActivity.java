/*
 * Fills in the Strava-specific hooks of BaseGetAccessTokenActivity for the OAuth
 * authorization-code login. These are the authorization URL with the ACTIVITY_WRITE and READ
 * scopes, the token endpoint and the form body that exchanges the returned code for tokens, the
 * accept-application URL, the cookie host and the display name. The JSON token answer goes to
 * StravaHelper.storeJSONData_Token, which saves the tokens, expiry and athlete for the user id.
 * Every URL is built from StravaHelper.server, so a changed server setting moves the whole login
 * to that address.
 */
package com.nordabex.myhomefit.Export.Upload.Strava;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.nordabex.myhomefit.Export.Upload.BaseGetAccessTokenActivity;
import com.nordabex.myhomefit.Export.Upload.UploadType;
import com.nordabex.myhomefit.R;

import okhttp3.FormBody;
import okhttp3.RequestBody;

import org.json.JSONObject;

/**
 * OAuth login for Strava in the WebView of BaseGetAccessTokenActivity. The token answer carries
 * the athlete too, so no athlete-id step follows.
 */
public class StravaGetAccessTokenActivity extends BaseGetAccessTokenActivity {

  /**
   * Host name only, without a scheme; getCoockieURL returns it.
   */
  protected static final String COOCKIE_URL = "www.strava.com";

  /**
   * Shared with StravaHelper, which sends them again when it refreshes the token.
   */
  protected static final String MY_CLIENT_ID = "YOUR_STRAVA_CLIENT_ID";
  protected static final String MY_CLIENT_SECRET = "YOUR_STRAVA_CLIENT_SECRET";

  /**
   * Request code 1023 identifies this flow in the calling activity's onActivityResult.
   */
  public static void activityStart(Activity activity, long uid){
    Intent intent = new Intent(activity, StravaGetAccessTokenActivity.class);
    // Carries the id of the user whose tokens the login will store, under the extra key
    // intent_user_id_info.
    intent.putExtra("intent_user_id_info",uid);
    activity.startActivityForResult(intent, 1023);
  }

  @Override
  protected String getAuthorizationUrl(){
    // Built on the configurable server address, with response type CODE, approval prompt AUTO and
    // the two scopes joined by a comma.
    return StravaHelper.server(this)
      .appendPath(OAUTH)
      .appendPath(MOBILE)
      .appendPath(AUTHORIZE)
      .appendQueryParameter(CLIENT_ID, MY_CLIENT_ID)
      .appendQueryParameter(REDIRECT_URI, MY_REDIRECT_URI)
      .appendQueryParameter(RESPONSE_TYPE, CODE)
      .appendQueryParameter(APPROVAL_PROMPT, AUTO)
      .appendQueryParameter(SCOPE, ACTIVITY_WRITE + "," + READ)
      .build()
      .toString();
  }

  @Override
  protected RequestBody getAccessUrlEncodedFormEntity(String code)  {
    // Fields of the authorization-code grant: the client credentials, the code from the redirect
    // and the grant type.
    return new FormBody.Builder()
      .add(CLIENT_ID, MY_CLIENT_ID)
      .add(CLIENT_SECRET, MY_CLIENT_SECRET)
      .add(CODE, code)
      .add(GRANT_TYPE, AUTHORIZATION_CODE)
      .build();
  }

  @Override
  protected String getAccessUrl(String code) {
    return StravaHelper.getTokenUrl(this);
  }

  @Override
  protected String getAcceptApplicationUrl() {
    return StravaHelper.server(this)
      .appendPath(OAUTH)
      .appendPath(ACCEPT_APPLICATION)
      .build()
      .toString();
  }

  @Override
  protected String getName() {
    return getString(R.string.universaltext_strava);
  }

  @Override
  protected String getCoockieURL(){
    return COOCKIE_URL;
  }

  @Override
  protected UploadType uploadType() {
    return UploadType.STRAVA;
  }

  @Override
  protected boolean onJsonResponse(Context context, long uid, JSONObject body) {
    return StravaHelper.storeJSONData_Token(context, uid, body);
  }
}
