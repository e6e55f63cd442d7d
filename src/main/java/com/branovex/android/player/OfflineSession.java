package com.branovex.android.player;

import android.os.SystemClock;

/**
 * The offline timer of a player: the time the player spent without a network connection while it
 * waited for one, which the data source suspends and resumes.
 */
public class OfflineSession {

    private long suspendedAtMs = -1;
    private long offlineMs;

    public synchronized void suspendOffline() {
        if (suspendedAtMs < 0) {
            suspendedAtMs = SystemClock.elapsedRealtime();
        }
    }

    public synchronized void resumeOffline() {
        if (suspendedAtMs >= 0) {
            offlineMs += SystemClock.elapsedRealtime() - suspendedAtMs;
            suspendedAtMs = -1;
        }
    }
}
