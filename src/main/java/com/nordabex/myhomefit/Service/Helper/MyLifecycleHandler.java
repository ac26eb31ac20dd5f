package com.nordabex.myhomefit.Service.Helper;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

/**
 * Counts what the user can see of the app: started activities (registered on the Application)
 * and the floating widget (addVisibile/removeVisibile). Service_HomeTrainer stops itself or
 * leaves the app only while nothing is visible.
 */
public class MyLifecycleHandler implements Application.ActivityLifecycleCallbacks {

    private static int visible = 0;

    public static synchronized void addVisibile() {
        visible++;
    }

    public static synchronized void removeVisibile() {
        if (visible > 0) visible--;
    }

    public static synchronized boolean isApplicationVisible() {
        return visible > 0;
    }

    @Override
    public void onActivityStarted(Activity activity) {
        addVisibile();
    }

    @Override
    public void onActivityStopped(Activity activity) {
        removeVisibile();
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    }

    @Override
    public void onActivityResumed(Activity activity) {
    }

    @Override
    public void onActivityPaused(Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
    }
}
