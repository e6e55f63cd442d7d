package com.branovex.android.player;

import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import com.branovex.android.drm.DrmConfiguration;
import com.branovex.android.player.error.PlayerException;
import com.google.android.exoplayer2.drm.FrameworkMediaCrypto;

/**
 * Builds audio or video renderers. Subclasses decide which track types and DRM configurations are
 * supported and supply the DRM session manager.
 */
abstract class BaseRendererBuilder implements RendererCapabilitiesProvider.RendererCapabilities
{

    @Override
    public abstract boolean supportsTrackType(RendererCapabilitiesProvider.TrackType trackType, DrmConfiguration drmConfig);

    @Override
    public com.google.android.exoplayer2.RendererCapabilities buildRenderers(Context context, RendererCapabilitiesProvider.TrackType trackType, final DrmConfiguration drmConfig)
    {
        // Unsupported combinations, and track types other than Audio and Video, yield null.
        if (!supportsTrackType(trackType, drmConfig))
        {
            return null;
        }
        com.google.android.exoplayer2.drm.DrmSessionManager<FrameworkMediaCrypto> drmSessionManager;
        // no DRM
        drmSessionManager = new NullDrmSessionManager();

        switch (trackType)
        {
            case Audio:
                return createAudioRenderer(context, new DefaultCodecSelector(), drmSessionManager, drmConfig, null, null);
            case Video:
                return createVideoRenderer(context, new DefaultCodecSelector(), drmSessionManager, drmConfig, null, null);
        }
        return null;
    }

    @Override
    public RendererCapabilitiesProvider.RendererBinding createRenderer(RendererCapabilitiesProvider.TrackType trackType, OfflineKeyStore offlineKeyStore, DrmConfiguration drmConfig) throws PlayerException
    {
        if (!supportsTrackType(trackType, drmConfig))
        {
            return null;
        }
        // Created before the track type is checked, so this may throw even when null is returned
        // below.
        final com.google.android.exoplayer2.drm.DrmSessionManager<FrameworkMediaCrypto> drmSessionManager = createDrmSessionManager(offlineKeyStore, drmConfig, trackType);


        switch (trackType)
        {
            case Audio:
                // Events are delivered on the player's handler to its registered listeners.
                Handler eventHandler = offlineKeyStore.getHandler();
                com.google.android.exoplayer2.audio.AudioRendererEventListener eventListener = new AudioRendererEventForwarder(offlineKeyStore.getPlayerListeners());
                return new RendererCapabilitiesProvider.RendererBinding(
                        createAudioRenderer(offlineKeyStore.getContext(), offlineKeyStore.getCodecSelector(), drmSessionManager, drmConfig, eventHandler, eventListener)
                        , null);
            case Video:
                eventHandler = offlineKeyStore.getHandler();
                com.google.android.exoplayer2.video.VideoRendererEventListener videoListener = new VideoSizeListener(offlineKeyStore.getPlayerListeners());
                return new RendererCapabilitiesProvider.RendererBinding(
                        createVideoRenderer(offlineKeyStore.getContext(), offlineKeyStore.getCodecSelector(), drmSessionManager, drmConfig, eventHandler, videoListener)
                        , null);
        }
        return null;
    }

    protected abstract com.google.android.exoplayer2.drm.DrmSessionManager<FrameworkMediaCrypto> createDrmSessionManager(OfflineKeyStore offlineKeyStore, DrmConfiguration drmConfig, RendererCapabilitiesProvider.TrackType trackType) throws PlayerException;

    private com.google.android.exoplayer2.BaseRenderer createAudioRenderer(Context context, com.google.android.exoplayer2.mediacodec.MediaCodecSelector codecSelector, final com.google.android.exoplayer2.drm.DrmSessionManager<FrameworkMediaCrypto> drmSessionManager, DrmConfiguration drmConfig, Handler eventHandler, com.google.android.exoplayer2.audio.AudioRendererEventListener eventListener)
    {
        com.google.android.exoplayer2.BaseRenderer renderer;
        renderer = new com.google.android.exoplayer2.audio.MediaCodecAudioRenderer(codecSelector, drmSessionManager, drmConfig == null || drmConfig.offline,
                eventHandler, eventListener, AudioCapabilitiesHolder.getInstance(context).getAudioCapabilities());
        return renderer;
    }

    private com.google.android.exoplayer2.BaseRenderer createVideoRenderer(Context context, com.google.android.exoplayer2.mediacodec.MediaCodecSelector codecSelector, com.google.android.exoplayer2.drm.DrmSessionManager<FrameworkMediaCrypto> drmSessionManager, DrmConfiguration drmConfig, Handler eventHandler, com.google.android.exoplayer2.video.VideoRendererEventListener eventListener)
    {
        com.google.android.exoplayer2.BaseRenderer renderer;
        renderer = new ReferenceFrameVideoRenderer(context, codecSelector, 5000, drmSessionManager, drmConfig == null || drmConfig.offline, eventHandler, eventListener, 50);
        return renderer;
    }


    void checkMinApiLevel(int minApiLevel) throws PlayerException
    {
        if (Build.VERSION.SDK_INT < minApiLevel)
        {
            throw new PlayerException(2, 12, "Expected Android API " + minApiLevel + " but found " + Build.VERSION.SDK_INT, null);
        }
    }

    /**
     * Ignore Drms
     */
    private class NullDrmSessionManager implements com.google.android.exoplayer2.drm.DrmSessionManager<FrameworkMediaCrypto>
    {
        @Override
        public com.google.android.exoplayer2.drm.DrmSession<FrameworkMediaCrypto> a(Looper playbackLooper, com.google.android.exoplayer2.drm.DrmInitData drmInitData)
        {
            return null;
        }

        @Override
        public void a(com.google.android.exoplayer2.drm.DrmSession<FrameworkMediaCrypto> drmSession)
        {
        }

        @Override
        public boolean a(com.google.android.exoplayer2.drm.DrmInitData drmInitData)
        {
            // we can handle all drms, because in the broadest sense we do not do any.
            return true;
        }
    }
}
