package com.branovex.analytics;

import com.branovex.android.player.OfflineKeyStore;

/**
 * Receives the playback events an analytics session reports.
 */
public interface AnalyticsListener {

    void startSession(OfflineKeyStore playerController, AnalyticsData data);

    void notifySeek(long positionMs);

    void notifySeekCompleted();

    void notifyPlaybackResumed();

    void onAdPause();

    void stop();
}
