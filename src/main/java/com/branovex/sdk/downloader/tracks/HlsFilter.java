package com.branovex.sdk.downloader.tracks;

import com.google.android.exoplayer2.source.dash.manifest.DashManifest;

import java.io.IOException;

/**
 * Chooses the representations of one period of a DASH manifest that a download keeps; it reports
 * them per adaptation set to the listener.
 */
interface HlsFilter {

    void filter(DashManifest manifest, int periodIndex, ElementListener listener) throws IOException;

    interface ElementListener {
        void onIndicesSelected(DashManifest manifest, int periodIndex, int adaptationSetIndex, int[] indices);

        void onIndexSelected(DashManifest manifest, int periodIndex, int adaptationSetIndex, int index);
    }
}
