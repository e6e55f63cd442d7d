/*
 * Prepares Widevine DRM for audio and video tracks. supportsTrackType accepts a track only when
 * the device supports the Widevine scheme and the DRM configuration names Widevine, and
 * createDrmSessionManager builds the session manager used for playback. It either creates a new
 * manager on every call or reuses one stored in a field, depending on whether the configuration
 * carries an asset id and whether ads are enabled. In the reuse case, call order matters: the
 * first call creates the manager that all later tracks share.
 */
package com.branovex.android.player;

import android.util.Log;

import com.branovex.android.PlayerSDK;
import com.branovex.android.drm.DrmConfiguration;
import com.branovex.android.drm.DrmTodayConfiguration;
import com.branovex.android.drm.DrmType;
import com.branovex.android.drm.DrmUtil;
import com.branovex.android.player.RendererCapabilitiesProvider.TrackType;
import com.branovex.android.player.error.PlayerException;

/**
 * Track builder for Widevine protected audio and video tracks.
 */
class WidevineTrackBuilder extends BaseRendererBuilder {
    /**
     * Reused across calls only in single-session mode; in multi-session mode it is overwritten on
     * every call.
     */
    com.google.android.exoplayer2.drm.DrmSessionManager drmSessionManager;

    @Override
    public boolean supportsTrackType(TrackType type, DrmConfiguration drmConfiguration) {
        if(type != TrackType.Audio && type != TrackType.Video){
            return false;
        }

        if(!DrmUtil.isSchemeSupported(DrmType.Widevine)){
            return false;
        }

        if(drmConfiguration == null){
            return false;
        }

        // Audio is judged by resolvedDrmType and video by drmType, so the two track types can be
        // decided from different fields of the same configuration.
        if(type == TrackType.Audio){
            return drmConfiguration.resolvedDrmType == DrmType.Widevine;
        }else{
            return drmConfiguration.drmType == DrmType.Widevine;
        }
    }

    @Override
    public boolean isDefault() {
        // This builder never competes with the clear default builder, because it requires a
        // non-null configuration and that one requires null.
        return true;
    }

    @Override
    protected com.google.android.exoplayer2.drm.DrmSessionManager createDrmSessionManager(
            OfflineKeyStore offlineKeyStore, DrmConfiguration drmConfiguration, TrackType type)
            throws PlayerException {
        checkMinApiLevel(18);
        try{
            DrmTodayConfiguration drmTodayConfiguration = null;
            if(drmConfiguration != null && drmConfiguration instanceof DrmTodayConfiguration){
                drmTodayConfiguration = (DrmTodayConfiguration) drmConfiguration;
            }
            // Worked cases: a DrmToday configuration with a non-empty asset id gives a single
            // session; one without an asset id, or any other configuration type, gives
            // multi-session, unless ads are enabled, which always forces a single session.
            boolean multiSession = true;
            if(drmTodayConfiguration != null){
                if(drmTodayConfiguration.assetId == null || drmTodayConfiguration.assetId.isEmpty()){
                    Log.w("WidevineTrackBuilder", "Please consider specifying the assetID also for Widevine playback. Only one Key request will be required in that case and you can mix multiple keys (SD/HD) in a representation set.");
                }
                else{
                    // We have an asset id
                    // With this value set we will only use one subsession
                    multiSession = false;
                }
            }
            if(PlayerSDK.adsEnabled){
                Log.i("WidevineTrackBuilder", "Forcing single DRM session");
                multiSession = false;
            }
            // A single-session manager is built once with TrackType.Other and shared by every
            // track type; in multi-session mode a new manager bound to the given type is built on
            // each call.
            if(multiSession || drmSessionManager == null) {
                drmSessionManager = DrmSessionManager.createWidevine(offlineKeyStore,
                        drmConfiguration, multiSession ? type : TrackType.Other);
                if (multiSession) {
                    Log.i("WidevineTrackBuilder", "Using multiple DRM Sessions. One for each track.");
                } else {
                    Log.i("WidevineTrackBuilder", "Using a single DRM Sessions for all tracks.");
                }
            }
            return drmSessionManager;
        }catch (com.google.android.exoplayer2.drm.UnsupportedDrmException e){
            // The unsupported-DRM failure is rethrown as a PlayerException that keeps the original
            // exception as its cause.
            throw new PlayerException(2, 13, null, e);
        }
    }
}
