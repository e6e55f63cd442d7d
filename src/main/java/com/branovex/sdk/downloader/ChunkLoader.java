/*
 * Contract through which DownloadHandler starts ChunkLoadable work on its looper and asks for the
 * queued count, loading state, availability and queued loadables, or cancels them all.
 */
package com.branovex.sdk.downloader;

import android.os.Looper;

import java.util.List;

interface ChunkLoader {
    void startLoading(Looper looper, com.google.android.exoplayer2.upstream.Loader.Loadable loadable, com.google.android.exoplayer2.upstream.Loader.Callback loaderCallback);
    int count();
    void release();
    boolean isLoading();
    boolean isAvailable();
    void cancelAll();
    List<com.google.android.exoplayer2.upstream.Loader.Loadable> getChunks();
}
