/*
 * Saves a track's point list into the database on an AsyncTask background thread. The same
 * Gpx_Wrapper is handed back to a listener on the main thread, with a status string describing the
 * outcome.
 */
package com.nordabex.myhomefit.BackgroundTask;

import android.content.Context;
import android.os.AsyncTask;

import com.nordabex.myhomefit.Database.Allgemein.Database_Allgemein_Track;
import com.nordabex.myhomefit.Utility.MyLog;

public class WriteGPXtoDB_Background extends AsyncTask<Gpx_Wrapper,Void,Gpx_Wrapper> {

  private OnWriteGPXCompleted    listener;
  private Database_Allgemein_Track database_allgemein_track;

  public WriteGPXtoDB_Background(Context c, OnWriteGPXCompleted listener) {
    this.listener = listener;
    database_allgemein_track = new Database_Allgemein_Track(c);
  }

  @Override
  protected void onPreExecute() {
    super.onPreExecute();
  }

  @Override
  protected Gpx_Wrapper doInBackground(Gpx_Wrapper... params) {

    // Only params[0] is used. Its status starts as "OK" and is overwritten on either failure, so
    // the listener checks status to learn the result.
    params[0].status = "OK";

    long uid = params[0].trackParameter.getUid();
    // A uid of 0 counts as a missing track, and no database write is attempted.
    if (uid == 0) {
      MyLog.error("No Track UID");
      params[0].status = "NO TRACK UID";
    }
    else {

      // The update returns -1 on failure, and that value is turned into an error status.
      long result = database_allgemein_track.updateData_Track_Data(uid, params[0].latLngEles);
      if (result == -1) {
        MyLog.error("Fehler beim schreiben in DB");
        params[0].status = "ERROR WRITE TO DB";
      }
    }

    return params[0];
  }

  @Override
  protected void onPostExecute(Gpx_Wrapper result) {
    MyLog.info("");

    // The listener may be null, in which case the result is dropped.
    if (listener != null) {
      listener.onWriteGPXCompleted(result);
    }
  }

  public interface OnWriteGPXCompleted {
    void onWriteGPXCompleted(Gpx_Wrapper result);
  }
}
