/*
 * Unlinks a user from TrainingPeaks locally as an AsyncTask. A progress dialog is shown in
 * onPreExecute. doInBackground then clears the athlete id and name, both tokens and the expiry,
 * and switches off TrainingPeaks upload on the passed User object. onPostExecute hides the dialog
 * and gives that same object to the listener. Nothing is sent to a server or written to the
 * database here, so the listener has to save the user or the link reappears on the next load.
 */
package com.nordabex.myhomefit.Export.Upload.TrainingPeaks;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;

import com.nordabex.myhomefit.Fields.User;
import com.nordabex.myhomefit.R;
import com.nordabex.myhomefit.Utility.MyLog;

/**
 * Clears the TrainingPeaks link on the given User in memory; the caller stores it. The listener receives
 * this same instance.
 */
public class TrainingPeaksDeauthorizationAsyncTask extends AsyncTask<Void, Void, Boolean> {

  private final ProgressDialog progressDialog;
  private final Context mContext;
  private final User mUser;
  /**
   * May be null; both callbacks are skipped when it is.
   */
  private final TrainingPeaksDeauthorizationAsyncTask.TrainingPeaksDeauthorization listener;
  private String error;

  public TrainingPeaksDeauthorizationAsyncTask(Context context, User user, TrainingPeaksDeauthorizationAsyncTask.TrainingPeaksDeauthorization listener){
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
    // The dialog is closed first, so the listener runs with no progress dialog on screen.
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
    mUser.setTrainingPeaksAthleteId(0);
    mUser.setTrainingPeaksAthleteName("");
    mUser.setTrainingPeaksAccessToken("");
    mUser.setTrainingPeaksRefreshToken("");
    // An expiry of 0 marks any token as expired, so a leftover access token cannot be mistaken for
    // a valid one.
    mUser.setTrainingPeaksExpiresAt(0);
    mUser.setTrainingPeaksUpload(false);

    return true;
  }

  /**
   * onFinish receives the cleared User, and onError receives a message text.
   */
  public interface TrainingPeaksDeauthorization {
    void onFinish(User user);
    void onError(String message);
  }
}
