/*
 * Gives the app's memory class in megabytes, read from the ActivityManager of the application
 * context that AbstractApp holds.
 */
package com.kd.lib.droid.tool.wrapper;

import android.app.ActivityManager;
import android.content.Context;

import com.kd.lib.droid.AbstractApp;

public final class ActivityUtil {
    public static int getMemoryClass() {
        return ((ActivityManager) AbstractApp.getContext().getSystemService(Context.ACTIVITY_SERVICE)).getMemoryClass();
    }
}
