/*
 * Process-wide dispatcher that registers a GoogleAnalyticsEventHandler only while tracking is
 * enabled in preferences and a non-empty tracking id resource exists. The flag is stored as a
 * string under "googleAnalyticsEnabled"; setEnabled persists it and adds or removes the handler
 * under one fixed id.
 */
package de.lorbevex.ekz.onleihe.util.prefs;

import android.content.Context;
import android.text.TextUtils;

import de.lorbevex.ekz.onleihe.R;
import de.lorbevex.ekz.onleihe.util.PreferenceStore;

public class GoogleAnalyticsTracker extends EventDispatcher {

    private static GoogleAnalyticsTracker instance;
    private final Context mContext;
    private final PreferenceStore mStorageUtil;

    public static synchronized GoogleAnalyticsTracker getInstance(Context context) {

        if (instance == null) {
            // Holds the application context, so the singleton does not keep an activity alive.
            instance = new GoogleAnalyticsTracker(context.getApplicationContext());
        }
        return instance;
    }

    private GoogleAnalyticsTracker(Context mContext) {

        super();
        this.mContext = mContext;
        mStorageUtil = PreferenceStore.create(mContext);
        String trackingId = this.mContext.getString(R.string.google_analytics_tracking_id);
        if (isEnabled() && !TextUtils.isEmpty(trackingId)) {
            addListener(GoogleAnalyticsEventHandler.TAG,
                        new GoogleAnalyticsEventHandler(mContext, trackingId));
        }
    }

    public boolean isEnabled() {

        // A missing value counts as enabled and is written back as "true"; any stored text other
        // than "true" in any letter case reads as false.
        String enabled = mStorageUtil.getObject("googleAnalyticsEnabled", String.class);
        if (enabled == null) {
            mStorageUtil.putString("googleAnalyticsEnabled", Boolean.TRUE.toString());
            return true;
        }
        return Boolean.valueOf(enabled);
    }

    public void setEnabled(boolean enabled) {

        mStorageUtil.putString("googleAnalyticsEnabled", Boolean.toString(enabled));
        if (enabled) {
            String trackingId = mContext.getString(R.string.google_analytics_tracking_id);
            if (!TextUtils.isEmpty(trackingId)) {
                // Reuses the same listener id, so enabling twice replaces the handler rather than
                // adding a second one.
                addListener(GoogleAnalyticsEventHandler.TAG,
                            new GoogleAnalyticsEventHandler(mContext, trackingId));
            }
        } else {
            // setAppOptOut(true) here pairs with setAppOptOut(false) in the
            // GoogleAnalyticsEventHandler constructor.
            com.google.android.gms.analytics.GoogleAnalytics.getInstance(mContext).setAppOptOut(true);
            removeListener(GoogleAnalyticsEventHandler.TAG);
        }

    }
}
