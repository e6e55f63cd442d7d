/*
 * Player configurator for content type 1 that plays HLS streams through ExoPlayer. createRenderers
 * asks an AdaptiveLoader for video, audio and subtitle renderers and keeps those that exist.
 * getManifestLoader hands out a fresh AdaptiveLoader. Its loadManifest builds the three track
 * bindings plus a metadata renderer, creates an HlsMediaSource for the URL and passes the source
 * and bindings to the callback. Segment data comes from the OfflineKeyStore's factories 0 and 1,
 * chosen per data type by TrackDataSourceProvider. A PlayerException during loading goes to the
 * store's event dispatcher instead of the callback.
 */
package com.branovex.android.player;

import android.content.Context;
import android.net.Uri;
import android.util.Log;

import com.branovex.android.datasource.HttpRequestProperties;
import com.branovex.android.drm.DrmConfiguration;
import com.branovex.android.player.error.PlayerException;
import com.google.android.exoplayer2.Renderer;

import java.util.ArrayList;
import java.util.List;

final class AdaptivePlugin implements PlayerConfigurator {

    @Override
    public Renderer[] createRenderers(Context context, DrmConfiguration config) {

        // One loader is reused for all three track types; buildSource comes from
        // BasePlayerModelBuilder.
        final AdaptiveLoader builder = new AdaptiveLoader();
        List<Renderer> renderers = new ArrayList<>();
        Renderer videoSource = builder.buildSource(context, RendererCapabilitiesProvider.TrackType.Video, config);
        if (videoSource != null) {
            renderers.add(videoSource);
        } else {
            Log.w("ExtractorPlayerPlugin", "No renderer capabilities for type " + RendererCapabilitiesProvider.TrackType.Video);
        }

        Renderer audioSource = builder.buildSource(context, RendererCapabilitiesProvider.TrackType.Audio, config);
        if (audioSource != null) {
            renderers.add(audioSource);
        } else {
            Log.w("ExtractorPlayerPlugin", "No renderer capabilities for type " + RendererCapabilitiesProvider.TrackType.Audio);
        }

        Renderer subtitleSource = builder.buildSource(context, RendererCapabilitiesProvider.TrackType.Subtitle, config);
        if (subtitleSource != null) {
            renderers.add(subtitleSource);
        } else {
            Log.w("ExtractorPlayerPlugin", "No renderer capabilities for type " + RendererCapabilitiesProvider.TrackType.Subtitle);
        }

        // Returns null rather than an empty array when no track type produced a renderer.
        return renderers.isEmpty() ? null : renderers.toArray(new Renderer[renderers.size()]);
    }

    @Override
    public LoaderFactory getLoaderFactory() {
        // This plugin supplies no loader factory.
        return null;
    }

    @Override
    public ManifestLoader getManifestLoader() {
        // Each call returns a new loader instance.
        return new AdaptiveLoader();
    }

    @Override
    public boolean isSupported(int contentType, DrmConfiguration config) {
        // Only content type 1 is accepted; the DRM configuration plays no part.
        return contentType == 1;
    }

    private class AdaptiveLoader extends BasePlayerModelBuilder {

        @Override
        public void loadManifest(String url, OfflineKeyStore protectedDataSources, DrmConfiguration drmConfiguration, ManifestCallback parserCallback) {
            try {

                List<RendererCapabilitiesProvider.RendererBinding> bindings = new ArrayList<>();
                // buildRenderer can throw PlayerException, which skips every later step, so
                // onManifestParsed is never called.
                RendererCapabilitiesProvider.RendererBinding videoBindings = buildRenderer(protectedDataSources,
                        drmConfiguration, RendererCapabilitiesProvider.TrackType.Video);
                bindings.add(videoBindings);

                RendererCapabilitiesProvider.RendererBinding audioBindings = buildRenderer(protectedDataSources,
                        drmConfiguration, RendererCapabilitiesProvider.TrackType.Audio);
                bindings.add(audioBindings);

                RendererCapabilitiesProvider.RendererBinding subtitleBindings = buildRenderer(protectedDataSources,
                        drmConfiguration, RendererCapabilitiesProvider.TrackType.Subtitle);
                bindings.add(subtitleBindings);

                // extra renderer delivering its output on the looper of the player's handler
                com.google.android.exoplayer2.metadata.MetadataRenderer videoHandler = new com.google.android.exoplayer2.metadata.MetadataRenderer(
                        new WeakTracksCallback(protectedDataSources),
                        protectedDataSources.getMainHandler().getLooper());

                    // The metadata renderer is bound last, with null as the second argument
                    // instead of a value built by buildRenderer, giving four bindings in the order
                    // video, audio, subtitle, metadata.
                    bindings.add(new RendererCapabilitiesProvider.RendererBinding(
                            videoHandler,
                            null
                    ));

                // DefaultLoadErrorHandlingPolicy(3) sets the minimum retry count for failed loads
                // to 3. The default HLS extractor and playlist parser are used.
                com.google.android.exoplayer2.source.hls.HlsMediaSource adaptiveStream = new com.google.android.exoplayer2.source.hls.HlsMediaSource.Factory(
                        new TrackDataSourceProvider(
                                protectedDataSources.createDataSourceFactory(0),
                                protectedDataSources.createDataSourceFactory(1)
                        ))
                        .setExtractorFactory(com.google.android.exoplayer2.source.hls.HlsExtractorFactory.DEFAULT)
                        .setLoadErrorHandlingPolicy(new com.google.android.exoplayer2.upstream.DefaultLoadErrorHandlingPolicy(3))
                        .setPlaylistParserFactory(new com.google.android.exoplayer2.source.hls.playlist.DefaultHlsPlaylistParserFactory())
                        .createMediaSource(com.google.android.exoplayer2.MediaItem.fromUri(Uri.parse(url)));
                // Source events are delivered on the store's main handler to a
                // MediaSourceEventForwarder.
                adaptiveStream.addEventListener(protectedDataSources.getMainHandler(),
                        new MediaSourceEventForwarder(protectedDataSources));

                parserCallback.onManifestParsed(adaptiveStream, bindings);

            } catch (PlayerException e) {
                // The callback is not invoked on this path.
                protectedDataSources.getPlayerEventDispatcher().dispatchError(e);
            }
        }

    }

    /**
     * Picks one of two request factories per HLS data type for HlsMediaSource.
     */
    private static class TrackDataSourceProvider implements com.google.android.exoplayer2.source.hls.HlsDataSourceFactory {

        private final HttpRequestProperties videoDataSource;
        private final HttpRequestProperties audioDataSource;

        TrackDataSourceProvider(HttpRequestProperties videoDataSource, HttpRequestProperties audioDataSource) {
            this.videoDataSource = videoDataSource;
            this.audioDataSource = audioDataSource;
        }

        @Override
        public com.google.android.exoplayer2.upstream.DataSource createDataSource(int type) {
            // Data type 4 uses the first factory (store factory 0); every other type uses the
            // second (store factory 1), despite the field names.
            if (type == 4) {
                return videoDataSource.createDataSource();
            }
            return audioDataSource.createDataSource();
        }

    }
}
