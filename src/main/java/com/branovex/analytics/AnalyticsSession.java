/*
 * Fans out each analytics event to a fixed list of listeners, calling them in list order on the
 * caller's thread. Every method is a plain loop with no error handling, so an exception from one
 * listener propagates and the listeners after it are skipped.
 */
package com.branovex.analytics;

import com.branovex.android.player.OfflineKeyStore;

import java.util.ArrayList;
import java.util.List;

/**
 * Forwards each event to every analytics listener of the player's components.
 */
public class AnalyticsSession implements AnalyticsListener {

    private final List<AnalyticsListener> listeners;

    public AnalyticsSession(List<AnalyticsListener> listeners) {
        // Copies the list, so later additions or removals in the caller's list do not change who
        // receives events; a null list throws here.
        this.listeners = new ArrayList<>(listeners);
    }

    @Override
    public void startSession(OfflineKeyStore playerController, AnalyticsData data) {
        for (AnalyticsListener listener : listeners) {
            // Every listener gets the same controller and data object, so a change one listener
            // makes to data's bundle is seen by the listeners after it.
            listener.startSession(playerController, data);
        }
    }

    @Override
    public void notifySeek(long positionMs) {
        for (AnalyticsListener listener : listeners) {
            listener.notifySeek(positionMs);
        }
    }

    @Override
    public void notifySeekCompleted() {
        for (AnalyticsListener listener : listeners) {
            listener.notifySeekCompleted();
        }
    }

    @Override
    public void notifyPlaybackResumed() {
        for (AnalyticsListener listener : listeners) {
            listener.notifyPlaybackResumed();
        }
    }

    @Override
    public void onAdPause() {
        for (AnalyticsListener listener : listeners) {
            listener.onAdPause();
        }
    }

    @Override
    public void stop() {
        for (AnalyticsListener listener : listeners) {
            listener.stop();
        }
    }
}
