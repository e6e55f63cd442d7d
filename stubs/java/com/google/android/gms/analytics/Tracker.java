// Stand-in for Google Play services analytics (com.google.android.gms.analytics.Tracker): hits are
// logged, never sent.
package com.google.android.gms.analytics;

import android.util.Log;

import java.util.Map;

public class Tracker {

    private final GoogleAnalytics analytics;
    private final String trackingId;
    private String screenName;

    Tracker(GoogleAnalytics analytics, String trackingId) {
        this.analytics = analytics;
        this.trackingId = trackingId;
    }

    /**
     * This does nothing here; in the library, enabling it reports uncaught exceptions as hits.
     */
    public void enableExceptionReporting(boolean enable) {
    }

    public void setScreenName(String screenName) {
        this.screenName = screenName;
    }

    public void send(Map<String, String> hit) {
        if (!analytics.getAppOptOut()) {
            Log.d("Tracker", trackingId + " " + screenName + " " + hit);
        }
    }
}
