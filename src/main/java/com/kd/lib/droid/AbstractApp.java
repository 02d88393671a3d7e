/*
 * Holds the application context in a static field set by onCreate, so code without a Context can
 * reach it; until then getContext returns null.
 */
package com.kd.lib.droid;

import android.app.Application;
import android.content.Context;

// The app's application class extends this.
public abstract class AbstractApp extends Application {
    private static Context sContext;

    @Override
    public void onCreate() {
        super.onCreate();
        sContext = getApplicationContext();
    }

    public static Context getContext() {
        return sContext;
    }
}
