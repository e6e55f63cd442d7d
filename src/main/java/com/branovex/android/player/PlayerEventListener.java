package com.branovex.android.player;

import com.branovex.android.player.error.PlayerException;

/**
 * A callback used to notify clients of events taking place during playback.
 */
public interface PlayerEventListener {

    /**
     * Called when an error occurs.
     *
     * @param playerException a {@link PlayerException} describing the error
     */
    void onError(PlayerException playerException);

    /**
     * allowed tells whether playback may go on the display described by displayInfo.
     */
    void onDisplayChanged(DisplayInfo displayInfo, boolean allowed);

    /**
     * Allows client apps to update their timer widgets
     *
     * @param position is the current playback position
     * @param duration is the total duration of the stream
     */
    void onProgress(long position, long duration);

    void onVideoSizeChanged(int width, int height, float pixelWidthHeightRatio);

    void onSeekTo(long destinationPosition);

    void onPositionChanged(long position);

    void onSeekCompleted(long seekPosition);

    void onPlaybackEnded();

    /**
     * Called with the new state whenever the playback state changes.
     */
    void onStateChanged(OfflineKeyStore.PlaybackInfo state);

    /**
     * The player's track model was replaced (new tracks found, or none after a release).
     */
    default void onTrackModelChanged() {
    }
}
