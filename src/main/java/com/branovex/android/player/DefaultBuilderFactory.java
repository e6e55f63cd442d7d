/*
 * Supplies the builder for clear (non-DRM) audio and video. The factory hands out
 * DefaultTrackBuilder objects, which accept only Audio and Video with a null DRM configuration and
 * report themselves as default. Audio uses MediaCodecAudioRenderer with the shared
 * AudioCapabilitiesHolder capabilities, and video uses ReferenceFrameVideoRenderer. buildRenderers
 * makes renderers with a new DefaultCodecSelector and no handler or listener, while createRenderer
 * wires in the OfflineKeyStore's codec selector, main handler and event dispatcher.
 */
package com.branovex.android.player;

import android.content.Context;
import android.os.Handler;

import com.branovex.android.drm.DrmConfiguration;

/**
 * Default build factory that creates {@link DefaultTrackBuilder} builders for each media type.
 */
public class DefaultBuilderFactory implements RendererCapabilitiesProvider{

    @Override
    public RendererCapabilities createCapabilities() {
        // Each call returns a new builder; it keeps no state.
        return new DefaultTrackBuilder();
    }

    /**
     * Builds audio and video renderers for playback without DRM.
     */
    class DefaultTrackBuilder implements RendererCapabilities {

        @Override
        public boolean supportsTrackType(TrackType type, DrmConfiguration drmConfiguration) {
            // Any non-null DRM configuration rules this builder out, so protected content has to
            // be matched by another builder, such as the Widevine one.
            return (type == TrackType.Audio || type == TrackType.Video) && drmConfiguration == null;
        }

        @Override
        public boolean isDefault() {
            // Being default lets findBuilder prefer it over any non-default builder that also
            // accepts clear audio or video.
            return true;
        }

        @Override
        public com.google.android.exoplayer2.Renderer buildRenderers(Context context,
                TrackType type, DrmConfiguration drmConfiguration) {
            // Support is checked again so that a direct caller gets null rather than a clear
            // renderer for DRM content.
            if(!supportsTrackType(type, drmConfiguration)){
                return null;
            }
            switch (type){
                case Audio:
                    // With a null handler and listener, events from renderers built on this path
                    // are not delivered anywhere.
                    return createAudioRenderer(context, new DefaultCodecSelector(),
                            null, null);
                case Video:
                    return createVideoRenderer(context, new DefaultCodecSelector(),
                            null, null);
            }
            return null;
        }

        @Override
        public RendererBinding createRenderer(TrackType trackType,
                OfflineKeyStore offlineKeyStore, DrmConfiguration drmConfiguration) {
            if(!supportsTrackType(trackType, drmConfiguration)){
                return null;
            }

            switch (trackType){
                case Audio:
                    // Renderer events reach the player dispatcher on the key store's main handler:
                    // audio events through AudioRendererEventForwarder and video events through
                    // VideoSizeListener.
                    return new RendererBinding(createAudioRenderer(offlineKeyStore.getContext(),
                            offlineKeyStore.getCodecSelector(), offlineKeyStore.getMainHandler(),
                            new AudioRendererEventForwarder(offlineKeyStore.getPlayerEventDispatcher())), null);
                case Video:
                    return new RendererBinding(createVideoRenderer(offlineKeyStore.getContext(),
                            offlineKeyStore.getCodecSelector(), offlineKeyStore.getMainHandler(),
                            new VideoSizeListener(offlineKeyStore.getPlayerEventDispatcher())), null);
            }
            return null;
        }

        private com.google.android.exoplayer2.BaseRenderer createAudioRenderer(Context context,
                com.google.android.exoplayer2.mediacodec.MediaCodecSelector mediaCodecSelector, Handler mainHandler,
                com.google.android.exoplayer2.audio.AudioRendererEventListener audioRendererListener){
            // Capabilities come from the process-wide holder; this context only initialises the
            // holder if it does not exist yet.
            return new com.google.android.exoplayer2.audio.MediaCodecAudioRenderer
                    (context, mediaCodecSelector, mainHandler, audioRendererListener,
                            AudioCapabilitiesHolder.getInstance(context).getAudioCapabilities());
        }

        private com.google.android.exoplayer2.BaseRenderer createVideoRenderer(Context context,
                com.google.android.exoplayer2.mediacodec.MediaCodecSelector mediaCodecSelector, Handler mainHandler,
                com.google.android.exoplayer2.video.VideoRendererEventListener videoEventListener){
            return new ReferenceFrameVideoRenderer(
                    context,
                    mediaCodecSelector,
                    5000,
                    null,
                    true,
                    mainHandler,
                    videoEventListener,
                    50);
        }
    }
}
