package com.branovex.sdk.downloader.tracks;

import com.google.android.exoplayer2.source.smoothstreaming.manifest.SsManifest;

import java.io.IOException;

/**
 * Chooses the formats of a Smooth Streaming manifest that a download keeps; it reports them per
 * stream element to the listener.
 */
interface DashFilter {

    void filter(SsManifest manifest, SelectionListener listener) throws IOException;

    interface SelectionListener {
        void onIndicesSelected(SsManifest manifest, int streamElementIndex, int[] indices);

        void onIndexSelected(SsManifest manifest, int streamElementIndex, int index);
    }
}
