package com.branovex.android.player;

import android.view.Surface;

import com.google.android.exoplayer2.Format;

/**
 * Video listener that forwards only size changes. Every other callback is ignored.
 */
public class VideoSizeListener implements com.google.android.exoplayer2.video.VideoRendererEventListener {
	private final PlayerEventDispatcher sizeListener;

	public VideoSizeListener(PlayerEventDispatcher sizeListener) {
		this.sizeListener = sizeListener;
	}

	@Override
	public void c(int width, int height, int unappliedRotationDegrees, float pixelWidthHeightRatio) {
		// unappliedRotationDegrees is dropped; only width, height and pixel ratio reach the
		// dispatcher.
		sizeListener.dispatchVideoSize(width, height, pixelWidthHeightRatio);

	}

	@Override
	public void h(int droppedFrames, long elapsedMs) {

	}

	@Override
	public void b(String decoderName, long initializedTimestampMs, long initializationDurationMs) {

	}

	@Override
	public void c(com.google.android.exoplayer2.decoder.DecoderCounters counters) {

	}

	@Override
	public void d(com.google.android.exoplayer2.decoder.DecoderCounters counters) {

	}

	@Override
	public void i(Format video) {

	}

	@Override
	public void a(Surface surface) {

	}
}
