/*
 * Callback that UpdateDB posts to the main thread when its conversion ends or is skipped.
 */
package com.nordabex.myhomefit.BackgroundTask;

public interface UpdateDBInterface {
  void onFinished();
}
