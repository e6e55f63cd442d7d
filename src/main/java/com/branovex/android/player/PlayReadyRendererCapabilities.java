/*
 * Reports which track types PlayReady can protect and creates PlayReady DRM session managers for
 * them.
 */
package com.branovex.android.player;

import com.branovex.android.drm.DrmConfiguration;
import com.branovex.android.drm.DrmType;
import com.branovex.android.drm.DrmUtil;
import com.branovex.android.player.RendererCapabilitiesProvider.TrackType;
import com.branovex.android.player.error.PlayerException;

class PlayReadyRendererCapabilities extends BaseRendererBuilder {

	@Override
	public boolean supportsTrackType(TrackType type, DrmConfiguration drmConfig) {
		if (type != TrackType.Audio && type != TrackType.Video) return false;
		if (!DrmUtil.isSchemeSupported(DrmType.Playready)) return false;
		if (drmConfig == null) return false;

		// Audio checks resolvedDrmType while video checks drmType, so one configuration can pass
		// for one type and fail for the other.
		if (type == TrackType.Audio) {
			return drmConfig.resolvedDrmType == DrmType.Playready;
		}

		return drmConfig.drmType == DrmType.Playready;
	}

	@Override
	protected com.google.android.exoplayer2.drm.DrmSessionManager createDrmSessionManager(OfflineKeyStore offlineKeyStore, DrmConfiguration config, TrackType type) throws PlayerException {
		// Session creation needs API level 18; an unsupported scheme is rethrown as a
		// PlayerException keeping the original as its cause.
		checkMinApiLevel(18);
		try {
			return DrmSessionManager.createPlayReady(offlineKeyStore, config, type);
		} catch (com.google.android.exoplayer2.drm.UnsupportedDrmException e) {
			throw new PlayerException(2, 13, null, e);
		}
	}

	@Override
	public boolean isDefault() {
		return true;
	}
}
