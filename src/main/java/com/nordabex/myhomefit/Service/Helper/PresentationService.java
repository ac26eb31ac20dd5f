/*
 * Keeps one view of its own on a second screen for as long as the service lives. onCreate
 * registers for display events on the main looper and tries at once. An added display triggers
 * another try, which does nothing while a view is up. Removal of the screen in use tears the view
 * down and looks for another. The subclass supplies the theme and builds the view for the chosen
 * display's context. It learns through isPresoAktiv whether a view is shown.
 */
package com.nordabex.myhomefit.Service.Helper;

import android.app.Service;
import android.content.Context;
import android.graphics.PixelFormat;
import android.hardware.display.DisplayManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.view.ContextThemeWrapper;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;

import com.nordabex.myhomefit.Utility.MyLog;
import com.google.firebase.analytics.FirebaseAnalytics;

/**
 * A service that shows its own view on a second (presentation) display while one is connected.
 * The view is built by the subclass when a display appears and dropped when it goes away; every
 * change is reported through isPresoAktiv.
 */
public abstract class PresentationService extends Service implements DisplayManager.DisplayListener {

    /**
     * Created in onCreate, so subclasses can use it from then on.
     */
    protected FirebaseAnalytics mFirebaseAnalytics;

    private DisplayManager displayManager;
    private WindowManager windowManager;
    private View presoView;
    /**
     * -1 means no view is shown; it is set only after addView succeeds and reset in hidePreso.
     */
    private int presoDisplayId = -1;

    protected abstract int getThemeId();

    protected abstract View buildPresoView(Context context, LayoutInflater inflater);

    protected abstract void destroyPresoView(boolean finishing);

    public abstract void isPresoAktiv(boolean presoAktiv);

    @Override
    public void onCreate() {
        super.onCreate();
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);
        displayManager = (DisplayManager) getSystemService(Context.DISPLAY_SERVICE);
        // The listener runs on the main looper, so show and hide never run at the same time as
        // each other.
        displayManager.registerDisplayListener(this, new Handler(Looper.getMainLooper()));
        showPreso();
    }

    @Override
    public void onDestroy() {
        // Unregistering first keeps a late display event from building a new view while the
        // service is torn down.
        displayManager.unregisterDisplayListener(this);
        // true tells the subclass that the service is ending, not just that a screen went away.
        hidePreso(true);
        super.onDestroy();
    }

    @Override
    public void onDisplayAdded(int displayId) {
        showPreso();
    }

    @Override
    public void onDisplayChanged(int displayId) {
    }

    /**
     * Only the display in use matters: removing any other leaves the current view as it is.
     */
    @Override
    public void onDisplayRemoved(int displayId) {
        if (displayId == presoDisplayId) {
            hidePreso(false);
            showPreso();
        }
    }

    /**
     * The first presentation display, else the first display besides the built-in one.
     */
    private Display findDisplay() {
        // A display from the presentation category wins; without one, any display other than the
        // built-in one is used, e.g. a mirrored or virtual screen.
        Display[] displays = displayManager.getDisplays(DisplayManager.DISPLAY_CATEGORY_PRESENTATION);
        if (displays.length > 0) return displays[0];
        for (Display display : displayManager.getDisplays()) {
            if (display.getDisplayId() != Display.DEFAULT_DISPLAY) return display;
        }
        return null;
    }

    private void showPreso() {
        // At most one view exists; this guard makes repeated display-added events harmless.
        if (presoView != null) return;
        Display display = findDisplay();
        if (display == null) {
            MyLog.info("no second display");
            // The subclass also hears false when no screen was found, not only after a view is
            // removed.
            isPresoAktiv(false);
            return;
        }
        // The view is inflated from the second display's context wrapped in the subclass theme, so
        // resources and metrics match that screen.
        Context displayContext = new ContextThemeWrapper(createDisplayContext(display), getThemeId());
        windowManager = (WindowManager) displayContext.getSystemService(Context.WINDOW_SERVICE);
        presoView = buildPresoView(displayContext, LayoutInflater.from(displayContext));
        WindowManager.LayoutParams params = new WindowManager.LayoutParams(
                WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT,
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY : WindowManager.LayoutParams.TYPE_PHONE,
                0, PixelFormat.OPAQUE);
        try {
            windowManager.addView(presoView, params);
        } catch (Exception e) {
            MyLog.error(e.getMessage());
            // On failure the view is discarded and the subclass is told, with finishing false, so
            // it can release what buildPresoView set up.
            presoView = null;
            destroyPresoView(false);
            isPresoAktiv(false);
            return;
        }
        presoDisplayId = display.getDisplayId();
        MyLog.info("presentation on display " + presoDisplayId);
        isPresoAktiv(true);
    }

    private void hidePreso(boolean finishing) {
        if (presoView == null) return;
        // A failed removal is only logged; the state below is reset anyway, so the next showPreso
        // can build a fresh view.
        try {
            windowManager.removeView(presoView);
        } catch (Exception e) {
            MyLog.error(e.getMessage());
        }
        presoView = null;
        presoDisplayId = -1;
        destroyPresoView(finishing);
        isPresoAktiv(false);
    }
}
