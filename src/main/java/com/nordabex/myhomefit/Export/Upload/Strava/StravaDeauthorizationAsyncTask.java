/*
 * Unlinks a user from Strava locally as an AsyncTask. onPreExecute shows a progress dialog.
 * doInBackground clears the athlete id and name, both tokens and the expiry, and switches off
 * Strava upload on the User object passed in. onPostExecute hides the dialog and hands that same
 * object to the listener. No network call or database write happens here, so the listener must
 * save the user for the change to last.
 */
package com.nordabex.myhomefit.Export.Upload.Strava;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;

import com.nordabex.myhomefit.Fields.User;
import com.nordabex.myhomefit.R;
import com.nordabex.myhomefit.Utility.MyLog;

/**
 * Clears the Strava link on the given User in memory; the caller stores it. The listener receives
 * this same instance.
 */
public class StravaDeauthorizationAsyncTask extends AsyncTask<Void, Void, Boolean> {

  private final ProgressDialog progressDialog;
  private final Context mContext;
  private final User mUser;
  /**
   * May be null; onPostExecute checks it before each callback.
   */
  private final StravaDeauthorizationAsyncTask.StravaDeauthorization listener;
  private String error;

  public StravaDeauthorizationAsyncTask(Context context, User user, StravaDeauthorizationAsyncTask.StravaDeauthorization listener){
    MyLog.info("");

    progressDialog = new ProgressDialog(context);
    this.mContext = context;
    this.mUser = user;
    this.listener = listener;
  }

  @Override
  protected void onPreExecute() {
    super.onPreExecute();
    progressDialog.setMessage(mContext.getString(R.string.universaltext_abmelden));
    if(!progressDialog.isShowing()) progressDialog.show();
  }

  @Override
  protected void onPostExecute(Boolean result) {
    // The dialog is dismissed before the listener runs.
    if(progressDialog.isShowing()) progressDialog.dismiss();
    if(result) {
      if(listener != null) listener.onFinish(mUser);
    } else {
      if(listener != null) listener.onError(error);
    }
  }

  @Override
  protected Boolean doInBackground(Void... voids) {
    MyLog.info("all right!");
    mUser.setStravaAthleteId(0);
    mUser.setStravaAthleteName("");
    mUser.setStravaAccessToken("");
    mUser.setStravaRefreshToken("");
    // An expiry of 0 lies in the past, so StravaHelper.getRefreshedAccessToken would not return
    // any leftover token as still valid.
    mUser.setStravaExpiresAt(0);
    mUser.setStravaUpload(false);

    return true;
  }

  /**
   * onFinish receives the cleared User, and onError receives a message.
   */
  public interface StravaDeauthorization {
    void onFinish(User user);
    void onError(String message);
  }
}
