package com.branovex.sdk.downloader;

/**
 * Cancellation of a track download: a download task is canceled by interrupting the thread that
 * builds its chunks. A canceled track drops the manifest it has loaded, so a resumed download
 * loads it again.
 */
final class ChunkHelper {

    private ChunkHelper() {
    }

    static boolean isCancelled(TrackDownload trackDownload) {
        return Thread.currentThread().isInterrupted();
    }

    static void releaseManifest(Object manifest, TrackDownload trackDownload) {
        synchronized (trackDownload) {
            if (trackDownload.manifest == manifest) {
                trackDownload.manifest = null;
            }
            if (trackDownload.manifestSource == manifest) {
                trackDownload.manifestSource = null;
            }
            trackDownload.sourceWrapper = null;
        }
    }
}
