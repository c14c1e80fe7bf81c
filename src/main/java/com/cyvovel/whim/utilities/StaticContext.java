/*
 * Exposes the application context statically once onCreate has run. Also stores boolean flags in a
 * "static" preferences file, separate from AuthManager's user storage. Callers that run before
 * onCreate get a null context.
 */
package com.cyvovel.whim.utilities;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;

public class StaticContext extends Application {

    private static Context context;

    public void onCreate() {
        super.onCreate();
        StaticContext.context = getApplicationContext();
    }

    public static Context getAppContext() {
        return StaticContext.context;
    }

    /**
     * Toggles a boolean flag in the general, non-user settings storage
     */
    public static void writeFlag(String key) {
        Context c = StaticContext.getAppContext();
        SharedPreferences prefs = c.getSharedPreferences("static", Context.MODE_PRIVATE);
        // An unset key reads as false, so the first writeFlag call stores true and each later call
        // flips it.
        boolean res = prefs.getBoolean(key, false);
        prefs.edit().putBoolean(key, !res).apply();
    }

    public static boolean getFlag(String key) {
        Context c = StaticContext.getAppContext();
        SharedPreferences prefs = c.getSharedPreferences("static", Context.MODE_PRIVATE);
        return prefs.getBoolean(key, false);
    }

}
