/*
 * Wires up Smooth Streaming playback: a manifest loader builds video, audio and subtitle renderer
 * bindings plus an SsMediaSource and hands them to a callback, while createRenderers builds plain
 * renderers for the same three types. It also supplies the loader that reads DRM data from the
 * manifest and accepts content only when the type is 2.
 */
package com.branovex.android.player;

import android.content.Context;
import android.net.Uri;
import android.util.Log;

import com.branovex.android.drm.DrmConfiguration;
import com.branovex.android.player.RendererCapabilitiesProvider.RendererBinding;
import com.branovex.android.player.RendererCapabilitiesProvider.TrackType;
import com.branovex.android.player.error.PlayerException;

import java.util.ArrayList;
import java.util.List;

class SsRendererFactory implements PlayerConfigurator {

	private class SsManifestLoader extends BasePlayerModelBuilder {
		@Override
		public void loadManifest(String streamUrl, OfflineKeyStore playerInstance, DrmConfiguration drmConfiguration, ManifestCallback manifestCallback) {
			try {
				List<RendererBinding> renderers = new ArrayList<RendererBinding>();
				renderers.add(buildRenderer(playerInstance, drmConfiguration, TrackType.Video));
				renderers.add(buildRenderer(playerInstance, drmConfiguration, TrackType.Audio));
				renderers.add(buildRenderer(playerInstance, drmConfiguration, TrackType.Subtitle));

				// Chunks load through data source factory 1 and the manifest through factory 0;
				// the error policy retries loads at least 3 times and live streams take the
				// player's live edge latency as presentation delay.
				com.google.android.exoplayer2.source.smoothstreaming.SsMediaSource playerModel = new com.google.android.exoplayer2.source.smoothstreaming.SsMediaSource.Factory(
						new com.google.android.exoplayer2.source.smoothstreaming.DefaultSsChunkSource.Factory(playerInstance.createDataSourceFactory(1)),
						playerInstance.createDataSourceFactory(0))
						.setLoadErrorHandlingPolicy(new com.google.android.exoplayer2.upstream.DefaultLoadErrorHandlingPolicy(3))
						.setLivePresentationDelayMs(playerInstance.getLiveEdgeLatencyMs())
						.createMediaSource(com.google.android.exoplayer2.MediaItem.fromUri(Uri.parse(streamUrl)));
				// Media source events reach the player on its main handler.
				playerModel.addEventListener(playerInstance.getMainHandler(), new MediaSourceEventForwarder(playerInstance));

				manifestCallback.onManifestParsed(playerModel, renderers);
			} catch (PlayerException e) {
				playerInstance.getPlayerEventDispatcher().dispatchError(e);
			}
		}
	}

	@Override
	public com.google.android.exoplayer2.Renderer[] createRenderers(Context context, DrmConfiguration drmConfiguration) {
		// Build the video, audio and subtitle renderers.
		SsManifestLoader manifestLoader = new SsManifestLoader();
		ArrayList<com.google.android.exoplayer2.Renderer> builtRenderers = new ArrayList<com.google.android.exoplayer2.Renderer>();

		// A type with no renderer is logged and left out, so the array can hold fewer than three
		// renderers, kept in video, audio, subtitle order.
		com.google.android.exoplayer2.Renderer videoRenderer = manifestLoader.buildSource(context, TrackType.Video, drmConfiguration);
		if (videoRenderer != null) {
			builtRenderers.add(videoRenderer);
		} else {
			Log.w("SsPlayerPlugin", "No renderer capabilities for type " + TrackType.Video);
		}

		com.google.android.exoplayer2.Renderer audioRenderer = manifestLoader.buildSource(context, TrackType.Audio, drmConfiguration);
		if (audioRenderer != null) {
			builtRenderers.add(audioRenderer);
		} else {
			Log.w("SsPlayerPlugin", "No renderer capabilities for type " + TrackType.Audio);
		}

		com.google.android.exoplayer2.Renderer textRenderer = manifestLoader.buildSource(context, TrackType.Subtitle, drmConfiguration);
		if (textRenderer != null) {
			builtRenderers.add(textRenderer);
		} else {
			Log.w("SsPlayerPlugin", "No renderer capabilities for type " + TrackType.Subtitle);
		}

		// Returns null rather than an empty array when no renderer could be built.
		return builtRenderers.isEmpty() ? null
				: builtRenderers.toArray(new com.google.android.exoplayer2.Renderer[builtRenderers.size()]);
	}

	@Override
	public LoaderFactory getLoaderFactory() {
		// Each call returns a new loader, as getManifestLoader does for manifest loaders.
		return new SmoothStreamingDrmLoader();
	}

	@Override
	public ManifestLoader getManifestLoader() {
		return new SsManifestLoader();
	}

	@Override
	public boolean isSupported(int type, DrmConfiguration drmConfiguration) {
		// Support depends only on the type value; the DRM configuration does not affect the
		// answer.
		return type == 2;
	}
}
