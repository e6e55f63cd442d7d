package com.branovex.android.player;

import com.google.android.exoplayer2.Format;

/**
 * Every callback below is empty, so no audio renderer event reaches the dispatcher.
 */
public class AudioRendererEventForwarder implements com.google.android.exoplayer2.audio.AudioRendererEventListener {
    private final PlayerEventDispatcher listener;

    public AudioRendererEventForwarder(PlayerEventDispatcher listener) {
        this.listener = listener;
    }

    @Override
    public void fw(int audioSessionId) {

    }

    @Override
    public void a(String decoderName, long initializedTimestampMs, long initializationDurationMs) {

    }

    @Override
    public void a(com.google.android.exoplayer2.decoder.DecoderCounters decoderCounters) {

    }

    @Override
    public void a(Format format) {

    }

    @Override
    public void b(com.google.android.exoplayer2.decoder.DecoderCounters decoderCounters) {

    }

    @Override
    public void c(int bufferSizeMs, long elapsedSinceBuffer, long elapsedSinceState) {
    }
}
