/*
 * Supplies the player with the pieces it needs for content type 0: a renderer array, a manifest
 * loader and a loader factory for license prefetching. createRenderers and loadManifest both use
 * builder helpers inherited from BasePlayerModelBuilder, asking once per track type in the fixed
 * order video, audio, subtitle. loadManifest builds an ExoPlayer DashMediaSource from data-source
 * factories held by the OfflineKeyStore and hands it, with the renderer bindings, to the caller's
 * ManifestCallback. Failures go to the store's event dispatcher instead of the callback.
 */
package com.branovex.android.player;

import android.content.Context;
import android.net.Uri;
import android.util.Log;

import com.branovex.android.PlayerSDK;
import com.branovex.android.drm.DrmConfiguration;
import com.branovex.android.player.RendererCapabilitiesProvider.RendererBinding;
import com.branovex.android.player.RendererCapabilitiesProvider.TrackType;
import com.branovex.android.player.error.PlayerException;

import java.util.ArrayList;
import java.util.List;

final class DashPlaybackPlugin implements PlayerConfigurator {

    @Override
    public com.google.android.exoplayer2.Renderer[] createRenderers(Context context, DrmConfiguration configuration) {
        // The fetcher instance is used here only for its inherited buildSource; no manifest is
        // loaded on this path.
        final DashManifestFetcher builder = new DashManifestFetcher();
        final List<com.google.android.exoplayer2.Renderer> result = new ArrayList<>();
        // Track types are tried one at a time, so a type without a renderer is logged and skipped
        // rather than failing the whole set; the renderers that are found keep the video, audio,
        // subtitle order.
        com.google.android.exoplayer2.Renderer renderer = builder.buildSource(context, TrackType.Video, configuration);
        if (renderer != null) {
            result.add(renderer);
        } else {
            Log.w("DashPlayerPlugin", "No renderer capabilities for type " + TrackType.Video);
        }

        renderer = builder.buildSource(context, TrackType.Audio, configuration);
        if (renderer != null) {
            result.add(renderer);
        } else {
            Log.w("DashPlayerPlugin", "No renderer capabilities for type " + TrackType.Audio);
        }

        renderer = builder.buildSource(context, TrackType.Subtitle, configuration);
        if (renderer != null) {
            result.add(renderer);
        } else {
            Log.w("DashPlayerPlugin", "No renderer capabilities for type " + TrackType.Subtitle);
        }

        // An empty list yields null rather than a zero-length array, so callers must handle null
        // when no track type produced a renderer.
        com.google.android.exoplayer2.Renderer[] arr = null;
        if (!result.isEmpty()) {
            arr = result.toArray(new com.google.android.exoplayer2.Renderer[result.size()]);
        }

        return arr;
    }

    @Override
    public LoaderFactory getLoaderFactory() {
        // Each call returns a new instance; LicenseLoader2 uses it to read DRM init data from the
        // manifest before playback.
        return new ManifestTrackLoader();
    }

    @Override
    public ManifestLoader getManifestLoader() {
        return new DashManifestFetcher();
    }

    @Override
    public boolean isSupported(int contentType, DrmConfiguration configuration) {
        // The DRM configuration is ignored and only content type 0 is accepted;
        // LicenseLoader2.findPlugin takes the first registered plugin that answers true.
        return contentType == 0;
    }

    private class DashManifestFetcher extends BasePlayerModelBuilder {

        @Override
        public void loadManifest(String uri, OfflineKeyStore infoProvider, DrmConfiguration configuration, ManifestCallback callback) {
            try {
                final List<RendererBinding> renderers = new ArrayList<>();
                // One binding per track type, then the metadata binding below, so a successful
                // call always hands the callback four entries in this order.
                renderers.add(buildRenderer(infoProvider, configuration, TrackType.Video));
                renderers.add(buildRenderer(infoProvider, configuration, TrackType.Audio));
                renderers.add(buildRenderer(infoProvider, configuration, TrackType.Subtitle));

                final WeakTracksCallback tracksCallback = new WeakTracksCallback(infoProvider);
                // The metadata renderer delivers on the store's main-handler looper, so
                // WeakTracksCallback runs on that thread; its binding carries null as second
                // value.
                final com.google.android.exoplayer2.metadata.MetadataRenderer tracksRenderer = new com.google.android.exoplayer2.metadata.MetadataRenderer(
                        tracksCallback, infoProvider.getMainHandler().getLooper());
                renderers.add(new RendererBinding(tracksRenderer, null));

                // -1 means no override; any latency the store reports, including 0, replaces it,
                // and a reported value of exactly -1 behaves like none.
                int totalOffset = -1;
                if (infoProvider.hasLiveEdgeLatency()) {
                    totalOffset = infoProvider.getLiveEdgeLatencyMs();
                }

                final PlaybackState st = infoProvider.getPlaybackState();
                // With no playback state yet, the SDK-wide hardware-decode flag decides the
                // parser's merge setting.
                final boolean mergeVideoTracks = st != null ? st.mergeVideoTracks : PlayerSDK.hardwareDecodeEnabled;
                // Data source factory 1 feeds the media chunks and factory 0 the manifest; the
                // load error policy is given a minimum retry count of 3 per loadable.
                final com.google.android.exoplayer2.source.dash.DashMediaSource.Factory factory = new com.google.android.exoplayer2.source.dash.DashMediaSource.Factory(
                        new com.google.android.exoplayer2.source.dash.DefaultDashChunkSource.Factory(infoProvider.createDataSourceFactory(1)),
                        infoProvider.createDataSourceFactory(0))
                        .setManifestParser(new BranovexMpdParser(PlayerSDK.verboseLogging, mergeVideoTracks))
                        .setLoadErrorHandlingPolicy(new com.google.android.exoplayer2.upstream.DefaultLoadErrorHandlingPolicy(3));
                // -1 leaves the live offset to the manifest.
                if (totalOffset != -1) {
                    factory.setLivePresentationDelayMs(totalOffset, true);
                }
                // 2.14.2 takes the DRM session manager from the media source, not the renderers: those
                // built above registered with the controller, and the last (the audio track's where
                // each track has its own) is used.
                for (com.branovex.android.drm.SessionCallback drmSessionManager : infoProvider.sessionCallbacks) {
                    // With an empty sessionCallbacks list setDrmSessionManager is never called
                    // here.
                    factory.setDrmSessionManager(drmSessionManager);
                }
                final com.google.android.exoplayer2.source.dash.DashMediaSource manifest = factory.createMediaSource(
                        com.google.android.exoplayer2.MediaItem.fromUri(Uri.parse(uri)));
                // Media source events are posted on the main handler and passed on to the store by
                // MediaSourceEventForwarder.
                manifest.addEventListener(infoProvider.getMainHandler(), new MediaSourceEventForwarder(infoProvider));

                // Reached only when every step succeeded; on a PlayerException the callback is
                // never invoked, so callers must also watch the store's error events to learn that
                // loading ended.
                callback.onManifestParsed(manifest, renderers);
            } catch (PlayerException e) {
                infoProvider.getPlayerEventDispatcher().dispatchError(e);
            }
        }
    }
}
