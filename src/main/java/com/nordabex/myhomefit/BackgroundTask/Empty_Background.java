/*
 * Minimal AsyncTask whose background step does no work and returns null, and whose completion step
 * on the main thread only logs an empty line.
 */
package com.nordabex.myhomefit.BackgroundTask;

import android.os.AsyncTask;

import com.nordabex.myhomefit.Utility.MyLog;

//Vorlage Hintergrundprozess
public class Empty_Background extends AsyncTask<String, Void, String> {

	private OnEmptyCompleted listener;

	public interface OnEmptyCompleted {
		void onEmptyCompleted(String s);
	}

	public Empty_Background(OnEmptyCompleted listener) {
		this.listener = listener;
	}

	@Override
	protected String doInBackground(String... params) {
		return null;
	}

	@Override
	protected void onPostExecute(String s) {
		MyLog.info("");
	}
}
