/*
 * Builds ExoPlayer audio and video renderers for a track type, but only after the subclass's
 * supportsTrackType accepts that type and DRM configuration. buildRenderers makes bare renderers
 * with a DefaultCodecSelector, a do-nothing DRM session manager and no event wiring.
 * createRenderer takes the context, codec selector, main handler and event dispatcher from an
 * OfflineKeyStore, gets its DRM session manager from the subclass, and wraps the renderer in a
 * RendererBinding. Both paths return null for a rejected type and for any type other than Audio or
 * Video. checkMinApiLevel lets subclasses refuse to run on older Android API levels.
 */
package com.branovex.android.player;

import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import com.branovex.android.drm.DrmConfiguration;
import com.branovex.android.player.error.PlayerException;
import com.google.android.exoplayer2.drm.FrameworkMediaCrypto;

abstract class BaseRendererBuilder implements RendererCapabilitiesProvider.RendererCapabilities
{

    /**
     * Gate that both builder methods check first, so a subclass controls which track types and DRM
     * configurations get any renderer at all.
     */
    @Override
    public abstract boolean supportsTrackType(RendererCapabilitiesProvider.TrackType trackType, DrmConfiguration drmConfig);

    @Override
    public com.google.android.exoplayer2.Renderer buildRenderers(Context context, RendererCapabilitiesProvider.TrackType trackType, final DrmConfiguration drmConfig)
    {
        if (!supportsTrackType(trackType, drmConfig))
        {
            return null;
        }
        com.google.android.exoplayer2.drm.DrmSessionManager drmSessionManager;
        // no DRM
        drmSessionManager = new NullDrmSessionManager();

        switch (trackType)
        {
            case Audio:
                // Null handler and listener mean this renderer reports no events to anyone.
                return createAudioRenderer(context, new DefaultCodecSelector(), drmSessionManager, drmConfig, null, null);
            case Video:
                return createVideoRenderer(context, new DefaultCodecSelector(), drmSessionManager, drmConfig, null, null);
        }
        // Reached for any track type other than Audio or Video.
        return null;
    }

    @Override
    public RendererCapabilitiesProvider.RendererBinding createRenderer(RendererCapabilitiesProvider.TrackType trackType, OfflineKeyStore offlineKeyStore, DrmConfiguration drmConfig) throws PlayerException
    {
        if (!supportsTrackType(trackType, drmConfig))
        {
            return null;
        }
        // Created before the switch, so a PlayerException from the subclass stops the call before
        // any renderer exists, and the manager is built even for types that end in null.
        final com.google.android.exoplayer2.drm.DrmSessionManager drmSessionManager = createDrmSessionManager(offlineKeyStore, drmConfig, trackType);


        switch (trackType)
        {
            case Audio:
                // Audio events are delivered on the OfflineKeyStore's main handler and forwarded
                // to its player event dispatcher.
                Handler eventHandler = offlineKeyStore.getMainHandler();
                com.google.android.exoplayer2.audio.AudioRendererEventListener eventListener = new AudioRendererEventForwarder(offlineKeyStore.getPlayerEventDispatcher());
                return new RendererCapabilitiesProvider.RendererBinding(
                        createAudioRenderer(offlineKeyStore.getContext(), offlineKeyStore.getCodecSelector(), drmSessionManager, drmConfig, eventHandler, eventListener)
                        , null);
            case Video:
                eventHandler = offlineKeyStore.getMainHandler();
                // Video events reach the same dispatcher through VideoSizeListener; the handler
                // variable declared in the Audio case is reused here because switch cases share
                // one scope.
                com.google.android.exoplayer2.video.VideoRendererEventListener videoListener = new VideoSizeListener(offlineKeyStore.getPlayerEventDispatcher());
                return new RendererCapabilitiesProvider.RendererBinding(
                        createVideoRenderer(offlineKeyStore.getContext(), offlineKeyStore.getCodecSelector(), drmSessionManager, drmConfig, eventHandler, videoListener)
                        , null);
        }
        return null;
    }

    protected abstract com.google.android.exoplayer2.drm.DrmSessionManager createDrmSessionManager(OfflineKeyStore offlineKeyStore, DrmConfiguration drmConfig, RendererCapabilitiesProvider.TrackType trackType) throws PlayerException;

    private com.google.android.exoplayer2.BaseRenderer createAudioRenderer(Context context, com.google.android.exoplayer2.mediacodec.MediaCodecSelector codecSelector, final com.google.android.exoplayer2.drm.DrmSessionManager drmSessionManager, DrmConfiguration drmConfig, Handler eventHandler, com.google.android.exoplayer2.audio.AudioRendererEventListener eventListener)
    {
        // In 2.14.2 the DRM session manager belongs to the media source, not to the renderer, and
        // the session decides whether clear samples play before the keys arrive.
        return new com.google.android.exoplayer2.audio.MediaCodecAudioRenderer(context, codecSelector,
                eventHandler, eventListener, AudioCapabilitiesHolder.getInstance(context).getAudioCapabilities());
    }

    private com.google.android.exoplayer2.BaseRenderer createVideoRenderer(Context context, com.google.android.exoplayer2.mediacodec.MediaCodecSelector codecSelector, com.google.android.exoplayer2.drm.DrmSessionManager drmSessionManager, DrmConfiguration drmConfig, Handler eventHandler, com.google.android.exoplayer2.video.VideoRendererEventListener eventListener)
    {
        // The boolean argument is true when there is no DRM configuration or the configuration is
        // marked offline; a null drmConfig gives true.
        return new ReferenceFrameVideoRenderer(context, codecSelector, 5000, drmSessionManager, drmConfig == null || drmConfig.offline, eventHandler, eventListener, 50);
    }


    /**
     * Package-private helper for subclasses; with minApiLevel 21 on a device at API 19 it throws
     * with the message "Expected Android API 21 but found 19".
     */
    void checkMinApiLevel(int minApiLevel) throws PlayerException
    {
        if (Build.VERSION.SDK_INT < minApiLevel)
        {
            throw new PlayerException(PlayerException.SEVERITY_ERROR, PlayerException.TYPE_API_MISPATCH, "Expected Android API " + minApiLevel + " but found " + Build.VERSION.SDK_INT, null);
        }
    }

    /**
     * Ignore Drms
     */
    private class NullDrmSessionManager implements com.google.android.exoplayer2.drm.DrmSessionManager
    {
        /**
         * Hands out no session for any format, whatever looper or dispatcher is passed.
         */
        @Override
        public com.google.android.exoplayer2.drm.DrmSession acquireSession(Looper playbackLooper, com.google.android.exoplayer2.drm.DrmSessionEventListener.EventDispatcher eventDispatcher, com.google.android.exoplayer2.Format format)
        {
            return null;
        }

        @Override
        public Class<? extends com.google.android.exoplayer2.drm.ExoMediaCrypto> getExoMediaCryptoType(com.google.android.exoplayer2.Format format)
        {
            // we can handle all drms, because in the broadest sense we do not do any.
            return null;
        }
    }
}
