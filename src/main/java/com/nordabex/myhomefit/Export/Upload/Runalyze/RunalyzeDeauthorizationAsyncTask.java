/*
 * Clears a user's Runalyze link on a background thread while a progress dialog is shown, then
 * reports to a listener. The constructor builds the dialog. onPreExecute shows it with the
 * sign-out text, doInBackground resets the Runalyze fields of the passed User, and onPostExecute
 * dismisses the dialog and calls onFinish or onError.
 */
package com.nordabex.myhomefit.Export.Upload.Runalyze;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;

import com.nordabex.myhomefit.Fields.User;
import com.nordabex.myhomefit.R;
import com.nordabex.myhomefit.Utility.MyLog;

public class RunalyzeDeauthorizationAsyncTask extends AsyncTask<Void, Void, Boolean> {

  private final ProgressDialog progressDialog;
  private final Context mContext;
  private final User mUser;
  private final RunalyzeDeauthorizationAsyncTask.RunalyzeDeauthorization listener;
  private String error;

  public RunalyzeDeauthorizationAsyncTask(Context context, User user, RunalyzeDeauthorizationAsyncTask.RunalyzeDeauthorization listener){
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
    // The fields are reset on the passed object itself, so the caller's User reference sees the
    // change and onFinish later receives that same instance.
    mUser.setRunalyzeAthleteId(0);
    mUser.setRunalyzeAthleteName("");
    mUser.setRunalyzeAccessToken("");
    mUser.setRunalyzeRefreshToken("");
    mUser.setRunalyzeExpiresAt(0);
    mUser.setRunalyzeUpload(false);

    // With true returned here, onPostExecute takes the onFinish branch.
    return true;
  }

  /**
   * The listener is optional, and each call on it is null-checked; onFinish gets the cleared User,
   * onError gets the message text.
   */
  public interface RunalyzeDeauthorization {
    void onFinish(User user);
    void onError(String message);
  }
}
