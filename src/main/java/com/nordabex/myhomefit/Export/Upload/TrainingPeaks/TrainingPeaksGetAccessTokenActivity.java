/*
 * Supplies the TrainingPeaks pieces that BaseGetAccessTokenActivity needs for a sign-in: the
 * authorize address shown first, the token address, the form posted there with the returned code,
 * and how the token answer is stored. The shared form keys, such as RESPONSE_TYPE and CLIENT_ID,
 * and MY_REDIRECT_URI come from the base class. The authorize and token addresses are both built
 * on TrainingPeaksHelper.oauthServer, so changing that server setting moves both together.
 */
package com.nordabex.myhomefit.Export.Upload.TrainingPeaks;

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
 * OAuth login for TrainingPeaks in the WebView of BaseGetAccessTokenActivity. After the token the
 * athlete id is fetched (TrainingPeaksHelper.UpdateAthleteIdFromTrainingPeaksAsyncTask).
 */
public class TrainingPeaksGetAccessTokenActivity extends BaseGetAccessTokenActivity {

  protected static final String TRAININGPEAKS_OAUTH = "oauth.trainingpeaks.com";
  protected static final String COOCKIE_URL = "home.trainingpeaks.com";

  /**
   * Shared with TrainingPeaksHelper, which sends them again when it refreshes the token.
   */
  protected static final String MY_CLIENT_ID = "YOUR_TRAININGPEAKS_CLIENT_ID";
  protected static final String MY_CLIENT_SECRET = "YOUR_TRAININGPEAKS_CLIENT_SECRET";

  /**
   * Request code 1024 identifies this flow in the calling activity's onActivityResult.
   */
  public static void activityStart(Activity activity, long uid){
    Intent intent = new Intent(activity, TrainingPeaksGetAccessTokenActivity.class);
    // The started activity receives the uid under this extra key.
    intent.putExtra("intent_user_id_info",uid);
    activity.startActivityForResult(intent, 1024);
  }

  @Override
  protected String getAuthorizationUrl(){
    // Both scopes go in one space-separated parameter: file:write matches the v3/file upload and
    // athlete:profile the v1/athlete/profile call in TrainingPeaksHelper.
    return TrainingPeaksHelper.oauthServer(this)
      .appendPath("OAuth")
      .appendPath("Authorize")
      .appendQueryParameter(RESPONSE_TYPE, CODE)
      .appendQueryParameter(CLIENT_ID, MY_CLIENT_ID)
      .appendQueryParameter(SCOPE, "file:write athlete:profile")
      .appendQueryParameter(REDIRECT_URI, MY_REDIRECT_URI)
      .build()
      .toString();
  }

  @Override
  protected RequestBody getAccessUrlEncodedFormEntity(String code)  {
    // This is the authorization-code exchange, and under OAuth the redirect URI sent here must
    // equal the one in getAuthorizationUrl.
    return new FormBody.Builder()
      .add(CLIENT_ID, MY_CLIENT_ID)
      .add(GRANT_TYPE, AUTHORIZATION_CODE)
      .add(CODE, code)
      .add(REDIRECT_URI, MY_REDIRECT_URI)
      .add(CLIENT_SECRET, MY_CLIENT_SECRET)
      .build();
  }

  @Override
  protected String getAccessUrl(String code) {
    // The code is sent in the form body, not the URL, so this one token address serves both this
    // exchange and the refresh in getRefreshedAccessToken.
    return TrainingPeaksHelper.getRefreshUrl(this);
  }

  @Override
  protected String getAcceptApplicationUrl() {
    // This is the same address as getAuthorizationUrl, but without its query parameters.
    return TrainingPeaksHelper.oauthServer(this)
      .appendPath("OAuth")
      .appendPath("Authorize")
      .build()
      .toString();
  }

  @Override
  protected String getName() {
    return getString(R.string.universaltext_trainingpeaks);
  }

  @Override
  protected String getCoockieURL(){
    return COOCKIE_URL;
  }

  @Override
  protected UploadType uploadType() {
    return UploadType.TRAININGPEAKS;
  }

  @Override
  protected boolean needUpdateAthleteId() {
    return true;
  }

  @Override
  protected boolean onJsonResponse(Context context, long uid, JSONObject body) {
    // If expires_in, access_token or refresh_token is absent, this returns false.
    return TrainingPeaksHelper.storeJSONData_Token(context, uid, body);
  }
}
