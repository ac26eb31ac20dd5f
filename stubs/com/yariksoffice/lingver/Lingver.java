// Stand-in for Lingver (not served here): keeps the app language chosen in the settings. init, called from
// the Application, applies the stored language at start and to each activity as it is created; setLocale
// stores the language and applies it to the app's resources; setFollowSystemLocale drops it and goes back
// to the system language.
package com.yariksoffice.lingver;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Bundle;

import java.util.Locale;

public class Lingver {
    private static final String PREFS = "lingver_locale";
    private static final String KEY_LANGUAGE = "language";
    private static Lingver sInstance;

    private Lingver() {
    }

    public static synchronized Lingver getInstance() {
        if (sInstance == null) sInstance = new Lingver();
        return sInstance;
    }

    public static Lingver init(Application application) {
        Lingver lingver = getInstance();
        apply(application, lingver.getLocale(application));
        // Only activity creation reapplies the stored locale in this stub, so a running activity
        // keeps its resources until it is recreated. Lingver itself also registers component
        // callbacks that apply the stored locale again when the device configuration changes, such
        // as on rotation or a system language switch.
        application.registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
                apply(activity, lingver.getLocale(activity));
            }

            @Override
            public void onActivityStarted(Activity activity) {
            }

            @Override
            public void onActivityResumed(Activity activity) {
            }

            @Override
            public void onActivityPaused(Activity activity) {
            }

            @Override
            public void onActivityStopped(Activity activity) {
            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
            }

            @Override
            public void onActivityDestroyed(Activity activity) {
            }
        });
        return lingver;
    }

    public void setLocale(Context context, String language) {
        prefs(context).edit().putString(KEY_LANGUAGE, language).apply();
        apply(context, new Locale(language));
    }

    public void setFollowSystemLocale(Context context) {
        prefs(context).edit().remove(KEY_LANGUAGE).apply();
        apply(context, Resources.getSystem().getConfiguration().locale);
    }

    /** The stored language, else the system one. */
    public Locale getLocale(Context context) {
        String language = prefs(context).getString(KEY_LANGUAGE, null);
        return language != null ? new Locale(language) : Resources.getSystem().getConfiguration().locale;
    }

    private static SharedPreferences prefs(Context context) {
        return context.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    @SuppressWarnings("deprecation")
    private static void apply(Context context, Locale locale) {
        Locale.setDefault(locale);
        for (Context c : new Context[]{context, context.getApplicationContext()}) {
            Resources res = c.getResources();
            Configuration config = new Configuration(res.getConfiguration());
            config.setLocale(locale);
            res.updateConfiguration(config, res.getDisplayMetrics());
        }
    }
}
