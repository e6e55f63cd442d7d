/*
 * Builds the inputs the downloader needs from the playback stack. createRenderers asks the
 * registered player plugins for a renderer set. createChunkModel reads each given renderer's
 * capabilities and runs a one-off ExtendedTrackSelector over them and a track group array,
 * returning that selector's summary of the selection.
 */
package com.branovex.sdk.downloader;

import android.content.Context;
import android.graphics.Point;
import android.util.Log;

import com.branovex.android.PlayerSDK;
import com.branovex.android.SdkUtils;
import com.branovex.android.drm.DrmConfiguration;
import com.branovex.android.player.ExtendedTrackSelector;
import com.branovex.android.player.PlayerConfigurator;
import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.Renderer;
import com.google.android.exoplayer2.source.TrackGroupArray;
import com.google.android.exoplayer2.util.Util;

class ChunkUtils {

    static ExtendedTrackSelector.SelectionInfo createChunkModel(Context context,
                                                                Renderer[] renderers,
                                                                TrackGroupArray trackGroupArray,
                                                                int formatSupportMode,
                                                                Point viewport,
                                                                boolean hdAllowed) {

        ExtendedTrackSelector trackSelector = new ExtendedTrackSelector();

        // A viewport equal to SdkUtils.zeroSize means none was given. In that case the current
        // display mode size is used, so the selector limits tracks to the real screen.
        if (viewport.equals(SdkUtils.zeroSize)) {
            viewport = Util.getCurrentDisplayModeSize(context);
        }
        trackSelector.setViewport(viewport.x, viewport.y);
        trackSelector.setHdAllowed(hdAllowed);
        trackSelector.setFormatSupportMode(formatSupportMode);

        // Stays null when selection throws ExoPlaybackException, so callers get null rather than
        // an exception on failure.
        ExtendedTrackSelector.SelectionInfo model = null;
        try {
            // The array is parallel to renderers: capabilities[i] always belongs to renderers[i],
            // which is how the selector matches results back to renderers.
            com.google.android.exoplayer2.RendererCapabilities[] capabilities = new com.google.android.exoplayer2.RendererCapabilities[renderers.length];
            for (int i = 0; i < renderers.length; i++) {
                capabilities[i] = renderers[i].getCapabilities();
            }
            // Selection runs against period id 0 and the empty timeline, so only the renderer
            // capabilities and the track groups shape the result.
            model = trackSelector.getSelectionInfo(trackSelector.selectTracks(capabilities, trackGroupArray,
                    new com.google.android.exoplayer2.source.MediaSource.MediaPeriodId(0), com.google.android.exoplayer2.Timeline.EMPTY));
        } catch (ExoPlaybackException e) {
            Log.e("ChunkUtils", "Error creating model: " + e.getMessage());
        }

        return model;

    }

    static Renderer[] createRenderers(Context context,
                                                     int renderersMode,
                                                     DrmConfiguration drmConfiguration) {
        // The first plugin, in the order getPlayerPlugins returns them, that supports both the
        // mode and the DRM configuration supplies the renderers. Null means no plugin matched.
        for (PlayerConfigurator pluginProvider : PlayerSDK.getPlayerPlugins()) {
            if (pluginProvider.isSupported(renderersMode, drmConfiguration)) {
                return pluginProvider.createRenderers(context, drmConfiguration);
            }
        }
        return null;
    }
}
