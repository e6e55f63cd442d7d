/*
 * Declares what a player setup provides. It reports whether a type is supported under a DRM
 * configuration and builds the ExoPlayer renderers. It also exposes a manifest loader that reports
 * the parsed MediaSource and renderer bindings through ManifestCallback, plus a factory that turns
 * a manifest URL into a SessionPair.
 */
package com.branovex.android.player;

import android.content.Context;

import com.branovex.android.datasource.HttpRequestProperties;
import com.branovex.android.drm.DrmConfiguration;
import com.branovex.android.drm.SessionPair;
import com.google.android.exoplayer2.Renderer;

import java.util.List;

public interface PlayerConfigurator {
    boolean isSupported(int type, DrmConfiguration drmConfiguratio);

    Renderer[] createRenderers(final Context context, final DrmConfiguration drmConfiguration);

    interface ManifestLoader {
        void loadManifest(String url, OfflineKeyStore controller, DrmConfiguration drmConfiguration, ManifestCallback callback);
    }

    interface LoaderFactory {
        /**
         * Declared to throw any Exception, so callers must handle whatever failure the
         * implementation passes through.
         */
        SessionPair parseManifest(String url, boolean compressed, HttpRequestProperties captions) throws Exception;
    }

    interface ManifestCallback {
        void onManifestParsed(com.google.android.exoplayer2.source.MediaSource manifest, List<RendererCapabilitiesProvider.RendererBinding> bindings);
    }

    ManifestLoader getManifestLoader();

    LoaderFactory getLoaderFactory();

}
