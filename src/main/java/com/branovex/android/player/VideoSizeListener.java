/*
 * Forwards video size changes from ExoPlayer's video renderer to the PlayerEventDispatcher as
 * width, height and pixel aspect ratio, and does nothing for the other video renderer callbacks it
 * overrides.
 */
package com.branovex.android.player;

import android.view.Surface;

import com.google.android.exoplayer2.Format;

public class VideoSizeListener implements com.google.android.exoplayer2.video.VideoRendererEventListener {
	private final PlayerEventDispatcher sizeListener;

	public VideoSizeListener(PlayerEventDispatcher sizeListener) {
		this.sizeListener = sizeListener;
	}

	@Override
	public void onVideoSizeChanged(com.google.android.exoplayer2.video.VideoSize videoSize) {
		int width = videoSize.width;
		int height = videoSize.height;
		float pixelWidthHeightRatio = videoSize.pixelWidthHeightRatio;
		// The ratio travels next to the raw pixel dimensions, so receivers get the decoded size
		// together with the factor needed for the displayed shape.
		sizeListener.dispatchVideoSize(width, height, pixelWidthHeightRatio);

	}

	@Override
	public void onDroppedFrames(int droppedFrames, long elapsedMs) {

	}

	@Override
	public void onVideoDecoderInitialized(String decoderName, long initializedTimestampMs, long initializationDurationMs) {

	}

	@Override
	public void onVideoEnabled(com.google.android.exoplayer2.decoder.DecoderCounters counters) {

	}

	@Override
	public void onVideoDisabled(com.google.android.exoplayer2.decoder.DecoderCounters counters) {

	}

	@Override
	public void onVideoInputFormatChanged(Format video) {

	}

	@Override
	public void onRenderedFirstFrame(Object surface, long renderTimeMs) {

	}
}
