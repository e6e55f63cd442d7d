package com.branovex.android.player;

import android.content.Context;
import android.view.View;

import com.branovex.android.drm.DrmConfiguration;
import com.branovex.android.player.error.PlayerException;

/**
 * A provider creates RendererCapabilities. These report, per track type and DRM configuration,
 * whether renderers can be built, and build them.
 */
public interface RendererCapabilitiesProvider {

	enum TrackType {
		Video,
		Audio,
		Subtitle,
		DtsAudio,
		Other
	}

	interface RendererCapabilities {
		/**
		 * Determines whether this source supports the specified {@link TrackType}.
		 */
		boolean supportsTrackType(TrackType type, DrmConfiguration drmConfig);

		/**
		 * Builds and returns a renderer for a specified {@link TrackType}.
		 */
		com.google.android.exoplayer2.Renderer buildRenderers(Context context, TrackType type, DrmConfiguration drmConfig);

	    /**
	     * Creates a renderer and an optional view attached to it for a specified {@link TrackType}.
	     */
	    RendererBinding createRenderer(TrackType type, OfflineKeyStore playerInstance, DrmConfiguration drmConfig) throws PlayerException;

		/**
		 * PlayReadyRendererCapabilities always returns true here.
		 */
		boolean isDefault();
	}

	/**
	 * Creates the {@link RendererCapabilities} of this provider.
	 */
	RendererCapabilities createCapabilities();

	/**
	 * A Pair between a renderer and a optional view attached to it
	 */
	final class RendererBinding {
		/**
		 * Both fields are final, so a binding cannot be repointed after it is constructed.
		 */
		public final com.google.android.exoplayer2.BaseRenderer renderer;
		public final View view;


		public RendererBinding(com.google.android.exoplayer2.BaseRenderer renderer, View view) {
			this.renderer = renderer;
			this.view = view;
		}
	}
}
