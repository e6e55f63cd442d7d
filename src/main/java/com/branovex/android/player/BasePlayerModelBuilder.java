/*
 * Chooses a renderer builder for a track type and DRM configuration from the capabilities produced
 * by the SDK's registered renderer plugins, then asks that builder for a renderer. The builder
 * list is built on first use and cached for the object's lifetime, so plugins registered after
 * that first use are not seen. buildSource returns null when nothing fits, while buildRenderer
 * reports the same case as a PlayerException.
 */
package com.branovex.android.player;

import android.content.Context;
import android.util.Log;

import com.branovex.android.PlayerSDK;
import com.branovex.android.drm.DrmConfiguration;
import com.branovex.android.player.PlayerConfigurator.ManifestLoader;
import com.branovex.android.player.RendererCapabilitiesProvider.RendererBinding;
import com.branovex.android.player.RendererCapabilitiesProvider.RendererCapabilities;
import com.branovex.android.player.RendererCapabilitiesProvider.TrackType;
import com.branovex.android.player.error.PlayerException;

import java.util.ArrayList;
import java.util.List;

public abstract class BasePlayerModelBuilder implements ManifestLoader {
    /**
     * Null until the first getBuilders call, then holds one capabilities object per plugin.
     */
    private List<RendererCapabilities> builders;

    /**
     * This path never throws for a missing builder: it returns the chosen builder's renderer, or
     * null when no builder supports the type and DRM configuration.
     */
    public com.google.android.exoplayer2.Renderer buildSource(Context context,
                                       TrackType trackType, DrmConfiguration drmConfiguration) {
        RendererCapabilities renderersBuilder = findBuilder(trackType, drmConfiguration);

        if (renderersBuilder != null) {
            return renderersBuilder.buildRenderers(context, trackType, drmConfiguration);
        }
        return null;
    }

    /**
     * A PlayerException from the builder is logged and rethrown. The generic "no builder"
     * PlayerException is thrown when no builder matches or the builder returns null.
     */
    protected RendererBinding buildRenderer(OfflineKeyStore offlineKeyStore,
            final DrmConfiguration drmConfiguration,
            final TrackType trackType) throws PlayerException {
        RendererCapabilities renderersBuilder = findBuilder(trackType, drmConfiguration);

        RendererBinding rendererBinding = null;
        if (renderersBuilder != null) {
            try {
                rendererBinding = renderersBuilder.createRenderer(trackType, offlineKeyStore, drmConfiguration);
            }catch(PlayerException e){
                Log.w("BasePlayerModelBuilder", "Unable to create track renderer for builder " +
                renderersBuilder + " with drm configuration " + drmConfiguration + ": " + e.getMessage(), e);
                throw e;
            }
        }
        // Null here covers two cases: no builder matched, or the matched builder declined by
        // returning null.
        if (rendererBinding == null) {
            throw new PlayerException(PlayerException.SEVERITY_ERROR, PlayerException.TYPE_NO_RENDERER,
                    (drmConfiguration == null ? "No builder to playback type " +
                            trackType + " was found!" : "No builder to playback type " +
                            trackType + " with DRM configuration " + drmConfiguration + " was found!"), null);
        }
        return rendererBinding;
    }

    /**
     * Only builders that support the type are considered, and a default builder wins over a
     * non-default one. Within each kind, the last one in list order wins. For example, with [A
     * non-default, B default, C default] all matching, C is returned; with only non-default
     * matches, the last of them is returned; with no match, the result is null.
     */
    protected RendererCapabilities findBuilder(final TrackType trackType, DrmConfiguration drmConfiguration) {
        RendererCapabilities foundBuilder = null;
        RendererCapabilities nonDefaultFound = null;
        for(RendererCapabilities builder : getBuilders()){
            if(!builder.supportsTrackType(trackType, drmConfiguration)){
                continue;
            }
            if(builder.isDefault()){
                foundBuilder = builder;
            }else{
                nonDefaultFound = builder;
            }
        }
        return foundBuilder == null ? nonDefaultFound : foundBuilder;
    }

    /**
     * Plugin order from PlayerSDK.getRendererPlugins() becomes list order, which decides ties in
     * findBuilder.
     */
    protected List<RendererCapabilities> getBuilders() {
        if (builders == null) {
            builders = new ArrayList<>();
            for(RendererCapabilitiesProvider plugin : PlayerSDK.getRendererPlugins()){
                builders.add(plugin.createCapabilities());
            }
        }
        return builders;
    }
}
