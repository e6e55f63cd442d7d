/*
 * Player configurator for content type 3 that plays single files through ExoPlayer's
 * ProgressiveMediaSource with the default extractors. createRenderers collects the video, audio
 * and subtitle renderers that can be built. getLoaderFactory returns a MediaInfoExtractor.
 * loadManifest builds the three track bindings, creates the source from OfflineKeyStore factory 1
 * and passes both to the callback. Load errors reported by the source become warning-level
 * download PlayerExceptions sent through the store's dispatcher. A PlayerException from
 * buildRenderer is dispatched as is.
 */
package com.branovex.android.player;

import android.content.Context;
import android.net.Uri;
import android.util.Log;

import com.branovex.android.drm.DrmConfiguration;
import com.branovex.android.player.error.PlayerException;
import com.google.android.exoplayer2.Renderer;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

final class ExtractorPlugin implements PlayerConfigurator {

    @Override
    public Renderer[] createRenderers(Context context, DrmConfiguration config) {


        final ExtractorLoader builder = new ExtractorLoader();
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

        // Null, not an empty array, when no track type yielded a renderer.
        return renderers.isEmpty() ? null : renderers.toArray(new Renderer[renderers.size()]);
    }


    @Override
    public LoaderFactory getLoaderFactory() {
        // A new extractor instance per call.
        return new MediaInfoExtractor();
    }

    @Override
    public ManifestLoader getManifestLoader() {
        return new ExtractorLoader();
    }

    @Override
    public boolean isSupported(int contentType, DrmConfiguration config) {
        // Only content type 3 is accepted; the DRM configuration is not consulted.
        return contentType == 3;
    }

    private class ExtractorLoader extends BasePlayerModelBuilder {

        @Override
        public void loadManifest(String url, OfflineKeyStore offlineKeyStore, DrmConfiguration drmConfiguration, ManifestCallback manifestCallback) {
            try {

                // Only the three track bindings are built; no metadata binding is added here.
                List<RendererCapabilitiesProvider.RendererBinding> bindings = new ArrayList<>();
                RendererCapabilitiesProvider.RendererBinding videoBindings = buildRenderer(offlineKeyStore,
                        drmConfiguration, RendererCapabilitiesProvider.TrackType.Video);
                bindings.add(videoBindings);

                RendererCapabilitiesProvider.RendererBinding audioBindings = buildRenderer(offlineKeyStore,
                        drmConfiguration, RendererCapabilitiesProvider.TrackType.Audio);
                bindings.add(audioBindings);

                RendererCapabilitiesProvider.RendererBinding subtitleBindings = buildRenderer(offlineKeyStore,
                        drmConfiguration, RendererCapabilitiesProvider.TrackType.Subtitle);
                bindings.add(subtitleBindings);

                // Only factory 1 feeds the source. The default extractors factory picks a
                // container extractor by inspecting the loaded data.
                com.google.android.exoplayer2.source.ProgressiveMediaSource source = new com.google.android.exoplayer2.source.ProgressiveMediaSource.Factory(
                        offlineKeyStore.createDataSourceFactory(1),
                        new com.google.android.exoplayer2.extractor.DefaultExtractorsFactory())
                        .createMediaSource(com.google.android.exoplayer2.MediaItem.fromUri(Uri.parse(url)));
                // Registering on the main handler makes onLoadError run on that handler's thread.
                source.addEventListener(offlineKeyStore.getMainHandler(), new ExtractorErrorHandler(offlineKeyStore));
                manifestCallback.onManifestParsed(source,
                        bindings);
            } catch (PlayerException e) {
                // onManifestParsed is skipped when a binding fails.
                offlineKeyStore.getPlayerEventDispatcher().dispatchError(e);
            }
        }
    }


    /**
     * Overrides only onLoadError; the other listener callbacks keep the interface's empty
     * defaults.
     */
    private class ExtractorErrorHandler implements com.google.android.exoplayer2.source.MediaSourceEventListener {

        private final OfflineKeyStore offlineKeyStore;

        private ExtractorErrorHandler(OfflineKeyStore offlineKeyStore) {
            this.offlineKeyStore = offlineKeyStore;
        }

        @Override
        public void onLoadError(int windowIndex, com.google.android.exoplayer2.source.MediaSource.MediaPeriodId mediaPeriodId,
                                com.google.android.exoplayer2.source.LoadEventInfo loadEventInfo,
                                com.google.android.exoplayer2.source.MediaLoadData mediaLoadData, IOException e, boolean wasCanceled) {
            // Every load error, canceled or not, becomes a warning; e.getMessage() may be null.
            offlineKeyStore.getPlayerEventDispatcher().dispatchError(new PlayerException(PlayerException.SEVERITY_WARNING, PlayerException.TYPE_DOWNLOAD_ERROR, e.getMessage()));
        }
    }
}
