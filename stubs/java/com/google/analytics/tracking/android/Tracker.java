/*
 * Stand-in for Google Analytics v3 (com.google.analytics.tracking.android.Tracker), which no
 * registry serves. No analytics service is reached: a sent hit is written to the log only.
 */
package com.google.analytics.tracking.android;

import android.util.Log;

import java.util.Map;

public class Tracker {

    private final String trackingId;

    Tracker(String trackingId) {
        this.trackingId = trackingId;
    }

    public void send(Map<String, String> params) {
        Log.d("GAv3", trackingId + " " + params);
    }
}
