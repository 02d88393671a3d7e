/*
 * Sends hit maps to one tracker, built on first use of the class from AbstractApp's context, which
 * is read only at that moment.
 */
package com.kd.lib.droid;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;

import java.util.Map;

public final class AppTracker {
    // A placeholder: this project has no analytics account.
    public static final String TRACKING_ID = "UA-00000000-0";

    private static final Tracker sTracker = GoogleAnalytics.getInstance(AbstractApp.getContext()).newTracker(TRACKING_ID);

    public static void send(Map<String, String> params) {
        sTracker.send(params);
    }
}
