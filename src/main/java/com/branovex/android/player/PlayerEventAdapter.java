/*
 * Implements the player event callbacks with empty bodies, so a listener subclass overrides only
 * the events it cares about and the rest are ignored. The class is abstract and keeps no state.
 * Which thread calls these methods, and in what order, is decided by whatever dispatches to the
 * PlayerEventListener.
 */
package com.branovex.android.player;

import com.branovex.android.player.OfflineKeyStore.PlaybackInfo;
import com.branovex.android.player.error.PlayerException;

/**
 * Empty adapter for implementing player event listener. You need only override the methods
 * you are interested in.
 */
public abstract class PlayerEventAdapter implements PlayerEventListener {

    @Override
    public void onStateChanged(PlaybackInfo info) {
    }

    @Override
    public void onPositionChanged(long positionMs) {
    }

    @Override
    public void onDisplayChanged(DisplayInfo displayInfo, boolean allowed) {
    }

    @Override
    public void onSeekCompleted(long currentPositionMs) {
    }

    @Override
    public void onSeekTo(long timeMs) {
    }

    @Override
    public void onVideoSizeChanged(int width, int height, float pixelAspectRatio) {
    }

    @Override
    public void onProgress(long positionMs, long durationMs) {
    }
    @Override
    public void onError(PlayerException error) {
    }

    @Override
    public void onPlaybackEnded() {

    }
}
