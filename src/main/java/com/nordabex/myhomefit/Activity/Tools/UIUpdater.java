package com.nordabex.myhomefit.Activity.Tools;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a task repeatedly on the main looper, every UPDATE_INTERVAL milliseconds, until stopped.
 */
public class UIUpdater {
    private Handler mHandler;
    private int UPDATE_INTERVAL = 2000;

    private Runnable mStatusChecker;

    public UIUpdater(final Runnable uiUpdater) {
        mHandler = new Handler(Looper.getMainLooper());
        /* the runnable that will be called with a delay to update the UI */
        mStatusChecker = new Runnable() {
            @Override
            public void run() {
                // runnable updater function should do its work FIRST
                uiUpdater.run();
                // call again
                mHandler.postDelayed(this, UPDATE_INTERVAL);
            }
        };
    }

    public UIUpdater(final Runnable uiUpdater, int update_interval) {
        this(uiUpdater);
        this.UPDATE_INTERVAL = update_interval;
    }

    public synchronized void startUpdates(){
        // The first run happens at once on the calling thread, and later runs happen on the main
        // thread. Each call starts another repost chain.
        mStatusChecker.run();
    }

    public synchronized void stopUpdates(){
        // Removes every pending post of the checker, including ones from repeated starts.
        mHandler.removeCallbacks(mStatusChecker);
    }
}
