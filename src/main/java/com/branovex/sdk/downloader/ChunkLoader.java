package com.branovex.sdk.downloader;

import android.os.Looper;

import java.util.List;

interface ChunkLoader {
    void startLoading(Looper looper, com.google.android.exoplayer2.j.o.c_2 loadable, com.google.android.exoplayer2.j.o.a_2 loaderCallback);
    /**
     * The handler uses this count to decide whether to defer completion until the loaded chunks
     * report back.
     */
    int count();
    void release();
    boolean isLoading();
    boolean isAvailable();
    void cancelAll();
    List<com.google.android.exoplayer2.j.o.c_2> getChunks();
}
