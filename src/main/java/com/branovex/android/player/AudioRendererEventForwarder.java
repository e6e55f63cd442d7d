/*
 * Serves as the AudioRendererEventListener given to audio renderers and holds the
 * PlayerEventDispatcher it was built with. Each callback implemented here returns without doing
 * anything, so audio renderer events do not reach the dispatcher through this class.
 */
package com.branovex.android.player;

import com.google.android.exoplayer2.Format;

public class AudioRendererEventForwarder implements com.google.android.exoplayer2.audio.AudioRendererEventListener {
    /**
     * Supplied by the track builder from the OfflineKeyStore's dispatcher.
     */
    private final PlayerEventDispatcher listener;

    public AudioRendererEventForwarder(PlayerEventDispatcher listener) {
        this.listener = listener;
    }

    public void onAudioSessionId(int audioSessionId) {

    }

    @Override
    public void onAudioDecoderInitialized(String decoderName, long initializedTimestampMs, long initializationDurationMs) {

    }

    @Override
    public void onAudioEnabled(com.google.android.exoplayer2.decoder.DecoderCounters decoderCounters) {

    }

    @Override
    public void onAudioInputFormatChanged(Format format) {

    }

    @Override
    public void onAudioDisabled(com.google.android.exoplayer2.decoder.DecoderCounters decoderCounters) {

    }

    @Override
    public void onAudioUnderrun(int bufferSizeMs, long elapsedSinceBuffer, long elapsedSinceState) {
    }
}
