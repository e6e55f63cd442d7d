/*
 * Stand-in for Google Analytics v3 (com.google.analytics.tracking.android.EasyTracker), which no
 * registry serves: the screen starts and stops are sent as hits to the log-only Tracker.
 */
package com.google.analytics.tracking.android;

import android.app.Activity;
import android.content.Context;

import java.util.HashMap;
import java.util.Map;

public class EasyTracker extends Tracker {

    private static EasyTracker instance;

    private EasyTracker() {
        super("EasyTracker");
    }

    public static synchronized EasyTracker getInstance(Context context) {
        if (instance == null) {
            instance = new EasyTracker();
        }
        return instance;
    }

    public void activityStart(Activity activity) {
        send(screen("activityStart", activity));
    }

    public void activityStop(Activity activity) {
        send(screen("activityStop", activity));
    }

    private static Map<String, String> screen(String hit, Activity activity) {
        Map<String, String> params = new HashMap<String, String>();
        params.put("&t", hit);
        params.put("&cd", activity.getClass().getName());
        return params;
    }
}
