package com.branovex.android.player;

import android.content.Context;
import android.net.Uri;
import android.util.Log;

import com.branovex.android.datasource.HttpRequestProperties;
import com.branovex.android.drm.DrmConfiguration;
import com.branovex.android.player.error.PlayerException;
import com.google.android.exoplayer2.RendererCapabilities;

import java.util.ArrayList;
import java.util.List;

/**
 * Handles content type 1, building video, audio and subtitle in that order, like ExtractorPlugin.
 */
final class AdaptivePlugin implements PlayerConfigurator {

    @Override
    public RendererCapabilities[] createRenderers(Context context, DrmConfiguration config) {

        final AdaptiveLoader builder = new AdaptiveLoader();
        List<RendererCapabilities> renderers = new ArrayList<>();
        RendererCapabilities videoSource = builder.buildSource(context, RendererCapabilitiesProvider.TrackType.Video, config);
        if (videoSource != null) {
            renderers.add(videoSource);
        } else {
            Log.w("ExtractorPlayerPlugin", "No renderer capabilities for type " + RendererCapabilitiesProvider.TrackType.Video);
        }

        RendererCapabilities audioSource = builder.buildSource(context, RendererCapabilitiesProvider.TrackType.Audio, config);
        if (audioSource != null) {
            renderers.add(audioSource);
        } else {
            Log.w("ExtractorPlayerPlugin", "No renderer capabilities for type " + RendererCapabilitiesProvider.TrackType.Audio);
        }

        RendererCapabilities subtitleSource = builder.buildSource(context, RendererCapabilitiesProvider.TrackType.Subtitle, config);
        if (subtitleSource != null) {
            renderers.add(subtitleSource);
        } else {
            Log.w("ExtractorPlayerPlugin", "No renderer capabilities for type " + RendererCapabilitiesProvider.TrackType.Subtitle);
        }

        // Null, not an empty array, when none of the three types yields anything.
        return renderers.isEmpty() ? null : renderers.toArray(new RendererCapabilities[renderers.size()]);
    }

    @Override
    public LoaderFactory getLoaderFactory() {
        // No LoaderFactory for this content type; callers must accept null.
        return null;
    }

    @Override
    public ManifestLoader getManifestLoader() {
        // Each call creates a new loader.
        return new AdaptiveLoader();
    }

    @Override
    public boolean isSupported(int contentType, DrmConfiguration config) {
        // Only content type 1 matches; the DRM configuration is ignored.
        return contentType == 1;
    }

    private class AdaptiveLoader extends BasePlayerModelBuilder {

        @Override
        public void loadManifest(String url, OfflineKeyStore protectedDataSources, DrmConfiguration drmConfiguration, ManifestCallback parserCallback) {
            try {

                // The list ends with four entries: video, audio, subtitle, then the extra binding
                // added below.
                List<RendererCapabilitiesProvider.RendererBinding> bindings = new ArrayList<>();
                RendererCapabilitiesProvider.RendererBinding videoBindings = buildRenderer(protectedDataSources,
                        drmConfiguration, RendererCapabilitiesProvider.TrackType.Video);
                bindings.add(videoBindings);

                RendererCapabilitiesProvider.RendererBinding audioBindings = buildRenderer(protectedDataSources,
                        drmConfiguration, RendererCapabilitiesProvider.TrackType.Audio);
                bindings.add(audioBindings);

                RendererCapabilitiesProvider.RendererBinding subtitleBindings = buildRenderer(protectedDataSources,
                        drmConfiguration, RendererCapabilitiesProvider.TrackType.Subtitle);
                bindings.add(subtitleBindings);

                // extra renderer delivering its output on the looper of the player'RendererCapabilities handler
                com.google.android.exoplayer2.metadata.MetadataRenderer videoHandler = new com.google.android.exoplayer2.metadata.MetadataRenderer(
                        new WeakTracksCallback(protectedDataSources),
                        protectedDataSources.getMainHandler().getLooper());

                    // Second argument is null for this binding, unlike the three built by
                    // buildRenderer.
                    bindings.add(new RendererCapabilitiesProvider.RendererBinding(
                            videoHandler,
                            null
                    ));

                // Factories 0 and 1 go to TrackDataSourceProvider; load events reach the
                // controller through MediaSourceEventForwarder.
                com.google.android.exoplayer2.source.hls.HlsMediaSource adaptiveStream = new com.google.android.exoplayer2.source.hls.HlsMediaSource(
                        Uri.parse(url),
                        new TrackDataSourceProvider(
                                protectedDataSources.getDataSourceFactory(0),
                                protectedDataSources.getDataSourceFactory(1)
                        ),
                        com.google.android.exoplayer2.source.hls.HlsExtractorFactory.bhD, 3,
                        protectedDataSources.getMainHandler(),
                        new MediaSourceEventForwarder(protectedDataSources),
                        new com.google.android.exoplayer2.source.hls.playlist.HlsPlaylistParser()
                );

                // Reached only once all four bindings and the stream were built without a
                // PlayerException.
                parserCallback.onManifestParsed(adaptiveStream, bindings);

            } catch (PlayerException e) {
                // A failure skips the callback; the error goes to the controller'RendererCapabilities error handler
                // instead.
                protectedDataSources.getErrorHandler().onError(e);
            }
        }

    }

    /**
     * Type 4 uses the factory from index 0; every other type, including unknown ones, uses the one
     * from index 1.
     */
    private static class TrackDataSourceProvider implements com.google.android.exoplayer2.source.hls.HlsDataSourceFactory {

        private final HttpRequestProperties videoDataSource;
        private final HttpRequestProperties audioDataSource;

        TrackDataSourceProvider(HttpRequestProperties videoDataSource, HttpRequestProperties audioDataSource) {
            this.videoDataSource = videoDataSource;
            this.audioDataSource = audioDataSource;
        }

        @Override
        public com.google.android.exoplayer2.upstream.DataSource fG(int type) {
            if (type == 4) {
                // A new factory is created on every call.
                return videoDataSource.createDataSourceFactory();
            }
            return audioDataSource.createDataSourceFactory();
        }

    }
}
