/*
 * Serializes download control on one HandlerThread. The request methods only post messages, and
 * handleMessage runs start, pause, delete, progress and scheduling on that thread.
 * startNextDownload picks a download through findNextDownload and configures the shared data
 * source factory. It fetches a DRM license first when keys are missing; otherwise it hands chunks
 * from findNextSegment to the ChunkLoader until none is left or the loader is unavailable. Loader
 * callbacks go to ChunkListener, which updates the store and posts another scheduling pass.
 * remainingChunks and waitingForChunks count chunks still loading after the last one was handed
 * out.
 */
package com.branovex.sdk.downloader;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.util.Log;

import com.branovex.android.datasource.CustomDataSourceFactory;
import com.branovex.android.player.LicenseLoader2;
import com.branovex.android.player.error.PlayerException;
import com.branovex.android.PlayerSDK;
import com.branovex.util.FileUtils;

import java.io.IOException;

class DownloadHandler implements Handler.Callback {

    /**
     * The three callbacks handle a canceled chunk, a completed chunk and a failed chunk, in
     * that order. Each one ends by posting a new scheduling pass.
     */
    private class ChunkListener implements com.google.android.exoplayer2.upstream.Loader.Callback {
        @Override
        public void onLoadCanceled(com.google.android.exoplayer2.upstream.Loader.Loadable loadable, long elapsedRealtimeMs, long loadDurationMs, boolean released) {
            ChunkLoadable chunkLoadable = (ChunkLoadable) loadable;
            if (DownloaderPlugin.DEBUG) {
                Log.i("DownloadHandler", "Chunk download canceled: " + chunkLoadable);
            }
            // The owning TrackDownload gets the chunk back through reset, so it is offered again
            // on a later pass.
            if (chunkLoadable.getChunk().parent != null) {
                chunkLoadable.getChunk().parent.reset(chunkLoadable.getChunk());
            }
            try {
                DownloadInfo download = downloadStore.getDownload(chunkLoadable.getDownloadId());
                if (download != null && download.getState() != 2) {
                    // Set state to paused if download is not in error state
                    downloadStore.setState(chunkLoadable.getDownloadId(), 4);
                }
                // Zeroing the counters means no later completion will mark this download done.
                // cancelActiveChunk also cancels every other chunk still loading.
                waitingForChunks = false;
                remainingChunks = 0;
                cancelActiveChunk();
            } catch (IOException e) {
                Log.e("DownloadHandler", "Error while saving download state: " + e.getMessage(), e);
            }
            scheduleNext();
        }

        @Override
        public void onLoadCompleted(com.google.android.exoplayer2.upstream.Loader.Loadable loadable, long elapsedRealtimeMs, long loadDurationMs) {
            ChunkLoadable chunkLoadable = (ChunkLoadable) loadable;
            // A loadable whose cancel flag is set goes through the cancel path even when the
            // loader reports completion.
            if (chunkLoadable.isLoadCanceled()) {
                onLoadCanceled(loadable, 0L, 0L, false);
                return;
            }
            if (DownloaderPlugin.DEBUG) {
                Log.i("DownloadHandler", "Chunk download complete: " + chunkLoadable);
            }
            // Picks the same-type chunk with the lowest sequence among the loader's chunks, or the
            // completed chunk itself if none is lower. For example, completing sequence 5 while
            // sequences 3 and 7 are still held selects 3.
            if (chunkLoadable.getChunk().parent != null) {
                DownloadChunk before = chunkLoadable.getChunk();
                for (com.google.android.exoplayer2.upstream.Loader.Loadable chunk : chunkLoader.getChunks()) {
                    DownloadChunk loadableChunk = ((ChunkLoadable) chunk).getChunk();
                    if (before.chunkType == loadableChunk.chunkType && before.sequence > loadableChunk.sequence) {
                        before = loadableChunk;
                    }
                }
                chunkLoadable.getChunk().parent.onChunkCompleted(chunkLoadable.getChunk(), before);
            }
            // Progress-reporting chunks already sent their bytes in steps, and chunks found
            // complete on disk are marked finished, so each byte is added only once.
            if (!chunkLoadable.getChunk().reportsProgress && !chunkLoadable.getChunk().finished) {
                updateProgress(chunkLoadable.getDownloadId(), true, (int) (chunkLoadable.getChunk().bytesLoaded));
            }
            int mgri = chunkLoadable.getChunk().index;
            try {
                // Persists the chunk's index as done. A failure is only logged, and the counting
                // below still runs.
                downloadStore.markChunkDone(chunkLoadable.getDownloadId(), mgri);
            } catch (IOException e) {
                Log.e("DownloadHandler", "Error while saving download state: " + e.getMessage(), e);
            }

            try {
                DownloadInfo download = downloadStore.getDownload(chunkLoadable.getDownloadId());
                if (download != null) {
                    // waitingForChunks is set only when findNextSegment ran out while chunks were
                    // still loading. Each completion counts down, and the one reaching 0 sets
                    // state 3 and sends completed. For example, with 3 chunks queued, the third
                    // completion ends the download.
                    if (waitingForChunks) {
                        remainingChunks--;
                        if (remainingChunks == 0) {
                            waitingForChunks = false;
                            downloadStore.setState(download.getId(), 3);
                            eventListener.sendCompleted(download.getId());
                            activeDownloadId = null;
                        }
                    }
                }
            } catch (IOException e) {
                Log.e("DownloadHandler", "Unable to get download from storage!", e);
            }
            scheduleNext();
        }

        @Override
        public com.google.android.exoplayer2.upstream.Loader.LoadErrorAction onLoadError(com.google.android.exoplayer2.upstream.Loader.Loadable loadable, long elapsedRealtimeMs, long loadDurationMs, IOException error, int errorCount) {
            ChunkLoadable chunkLoadable = (ChunkLoadable) loadable;
            if (chunkLoadable.getChunk().parent != null) {
                chunkLoadable.getChunk().parent.reset(chunkLoadable.getChunk());
            }
            try {
                DownloadInfo download = downloadStore.getDownload(chunkLoadable.getDownloadId());
                waitingForChunks = false;
                remainingChunks = 0;
                // On low disk space the download is persisted instead of being reported as an error
                if (DiskSpaceUtil.isNoSpaceError(error)) {
                    Log.e("DownloadHandler", "Chunk download aborted due to low disk space!");
                    // The download is persisted without switching it to state 2 and without
                    // sendError, so it can continue once space is available.
                    if (download != null) {
                        downloadStore.persist(download);
                    }
                    cancelActiveChunk();
                } else {

                    Log.e("DownloadHandler", "Chunk download error: " + chunkLoadable + ": " + error.getMessage(), error);

                    downloadStore.setState(chunkLoadable.getDownloadId(), 2);
                    cancelActiveChunk();
                    eventListener.sendError(chunkLoadable.getDownloadId(), error);
                }
            } catch (IOException e) {
                Log.e("DownloadHandler", "Error while saving download state: " + e.getMessage(), e);
            }
            scheduleNext();
            // The Loader never retries by itself. A failed download only restarts through a later
            // startDownload, because its state is no longer 0 or 1.
            return com.google.android.exoplayer2.upstream.Loader.DONT_RETRY;
        }
    }

    /**
     * Both outcomes post a scheduling pass. After a success, that pass checks hasDrmKeys again
     * before it loads any chunks.
     */
    private class LicenseListener implements LicenseLoader2.LoaderListener {
        private String downloadId;

        LicenseListener(String downloadId) {
            this.downloadId = downloadId;
        }

        @Override
        public void onError(PlayerException e) {
            Log.e("DownloadHandler", "Error while fetching license: " + e.getMessage(), e);
            try {
                waitingForChunks = false;
                remainingChunks = 0;

                downloadStore.setState(downloadId, 2);
                cancelActiveChunk();
                eventListener.sendError(downloadId, e);
            } catch (IOException e1) {
                Log.e("DownloadHandler", "Error while retrieving download by state: " + e1.getMessage(), e1);
            }
            scheduleNext();
        }

        @Override
        public void onLicenseLoaded() {
            Log.d("DownloadHandler", "License loaded");
            scheduleNext();
        }
    }

    private final com.google.android.exoplayer2.upstream.Loader.Callback chunkListener = new ChunkListener();

    /**
     * Set whenever a pass finds a download. The first pass that then finds none sends
     * sendNoPending and clears it, so later empty passes stay quiet.
     */
    private boolean queueEmptyNotified;

    private final DownloadEventHandler eventListener;
    private final DownloadStorage downloadStore;

    private CustomDataSourceFactory dataSourceFactory;
    private final Handler handler;
    private final HandlerThread handlerThread;
    private final ChunkLoader chunkLoader;
    /**
     * Set in startChunk and cleared on completion, failure or cancel. findNextDownload prefers
     * this download while it is in state 1 or 0.
     */
    private volatile String activeDownloadId;
    /**
     * Number of chunks still loading once findNextSegment has run out. While it is above 0,
     * startNextDownload starts nothing new.
     */
    private int remainingChunks;
    private boolean waitingForChunks;

    DownloadHandler(DownloadStorage downloadStore, DownloadEventHandler eventHandler) {
        Log.d("DownloadHandler", "Created");
        this.downloadStore = downloadStore;
        this.eventListener = eventHandler;
        this.dataSourceFactory = new CustomDataSourceFactory(PlayerSDK.getContext());
        this.handlerThread = new HandlerThread("Download-Handler", 4);
        this.handlerThread.start();
        this.handler = new Handler(handlerThread.getLooper(), this);
        // Pool name, parallel chunk count and thread priority come from DownloaderPlugin's static
        // settings.
        this.chunkLoader = new ThreadPoolChunkLoader("Offline-Downloader", DownloaderPlugin.parallelChunks, DownloaderPlugin.threadPriority);
    }

    void requestStart(String downloadId) {
        Message updateMessage = handler.obtainMessage(MSG_START);
        updateMessage.obj = downloadId;
        updateMessage.sendToTarget();
    }

    void scheduleNext() {
        Message schedulerMessage = handler.obtainMessage(MSG_PLAY_NEXT);
        schedulerMessage.sendToTarget();
    }

    void requestDelete(String downloadId) {
        Message updateMessage = handler.obtainMessage(MSG_DELETE);
        updateMessage.obj = downloadId;
        updateMessage.sendToTarget();
    }

    void requestResume(String downloadId) {
        Message updateMessage = handler.obtainMessage(MSG_RESUME);
        updateMessage.obj = downloadId;
        updateMessage.sendToTarget();
    }

    /**
     * arg1 carries the startNext flag and arg2 the state that pauseDownload writes.
     */
    void requestPause(String downloadId, boolean startNext, int state) {
        Message updateMessage = handler.obtainMessage(MSG_PAUSE);
        updateMessage.obj = downloadId;
        updateMessage.arg1 = startNext ? 1 : 0;
        updateMessage.arg2 = state;
        updateMessage.sendToTarget();
    }

    void stop() {
        Message shutdownMessage = handler.obtainMessage(MSG_SHUTDOWN);
        shutdownMessage.sendToTarget();
    }

    /**
     * Byte counts travel in arg2; arg1 is 1 when the store should persist the update.
     */
    void requestProgress(String downloadId, int bytes, boolean persist) {
        Message updateMessage = handler.obtainMessage(MSG_PROGRESS);
        updateMessage.obj = downloadId;
        updateMessage.arg1 = persist ? 1 : 0;
        updateMessage.arg2 = bytes;
        updateMessage.sendToTarget();
    }

    private static final int MSG_PROGRESS = 0;
    private static final int MSG_START = 1;
    private static final int MSG_DELETE = 2;
    private static final int MSG_RESUME = 3;
    private static final int MSG_PAUSE = 4;
    private static final int MSG_PLAY_NEXT = 5;
    private static final int MSG_SHUTDOWN = 7;

    @Override
    public boolean handleMessage(Message msg) {
        switch (msg.what) {
            case MSG_START:
                startDownload((String) msg.obj);
                break;
            case MSG_PROGRESS:
                updateProgress((String) msg.obj, msg.arg1 > 0, msg.arg2);
                break;
            case MSG_DELETE:
                deleteDownload((String) msg.obj);
                break;
            // Resume runs the same path as start, so it too succeeds only from state 4 or 2.
            case MSG_RESUME:
                startDownload((String) msg.obj);
                break;
            case MSG_PAUSE:
                pauseDownload((String) msg.obj, msg.arg1 == 1, msg.arg2);
                break;
            case MSG_PLAY_NEXT:
                playNext();
                break;
            case MSG_SHUTDOWN:
                onShutdown();
        }
        // Returns true for every message, so unknown codes are consumed silently.
        return true;
    }

    private void onShutdown() {
        // The loader is released before the looper quits. HandlerThread.quit drops any messages
        // still queued, including pending progress.
        chunkLoader.release();
        handlerThread.quit();
    }

    private void startDownload(String downloadId) {
        try {
            DownloadInfo download = downloadStore.getDownload(downloadId);
            if (download == null) {
                Log.w("DownloadHandler", "Download with ID " + downloadId + " not found! Can not start download");
                return;
            }
            // Only downloads in state 4 or 2 may start. They are reset to 0 and announced before a
            // scheduling pass runs directly on this thread.
            if (download.getState() == 4 ||
                    download.getState() == 2) {
                downloadStore.setState(downloadId, 0);
                if (DownloaderPlugin.DEBUG) {
                    Log.i("DownloadHandler", "Queued download " + download.getId());
                }
                eventListener.sendStarted(downloadId);
                startNextDownload();
            } else {
                Log.w("DownloadHandler", "Download " + downloadId + " is in state " + download.getState() + " and can not be started!");
            }
        } catch (Exception exc) {
            Log.e("DownloadHandler", "Error starting download: " + downloadId + ", " + exc.toString());
            eventListener.sendError(downloadId, exc);
        }
    }

    private void deleteDownload(String downloadId) {
        try {
            DownloadInfo download = downloadStore.getDownload(downloadId);
            if (download == null) {
                Log.w("DownloadHandler", "Download with ID " + downloadId + " not found! Can not delete download");
                return;
            }
            // Captured before the cancel below, because cancelAll would stop the loading; if
            // chunks were loading, a new pass starts after the delete.
            boolean wasRunning = hasLoadingChunks();
            if (isActiveDownload(download)) {
                cancelActiveChunk();
            }
            // The folder is removed before the store entry. If deleteFolder throws, the entry
            // stays and sendError is sent.
            FileUtils.deleteFolder(download.getLocalBaseFolder());
            downloadStore.deleteDownload(downloadId);
            eventListener.sendDeleted(downloadId);
            Log.i("DownloadHandler", "Deleted download " + downloadId);
            if (wasRunning) {
                startNextDownload();
            }
        } catch (Exception e) {
            Log.e("DownloadHandler", "Error deleting download: " + downloadId + ", " + e.toString());
            eventListener.sendError(downloadId, e);
        }
    }

    private void pauseDownload(String downloadId, boolean playNext, int pausedState) {
        try {
            DownloadInfo download = downloadStore.getDownload(downloadId);
            if (download == null) {
                Log.w("DownloadHandler", "Download with ID " + downloadId + " not found! Can not pause download");
                return;
            }
            // Only states 0 and 1 can be paused. pausedState is stored as given, and 4 is logged
            // as paused, any other value as queued.
            if (download.getState() == 0 ||
                    download.getState() == 1) {
                if (isActiveDownload(download)) {
                    cancelActiveChunk();
                }
                downloadStore.setState(downloadId, pausedState);
                eventListener.sendStopped(downloadId);
                Log.i("DownloadHandler", (pausedState == 4 ? "Paused" : "Queued")  + " download " + downloadId);
                if (playNext) {
                    // Find and start next available download
                    startNextDownload();
                } else {
                    // Without a restart, sendNoPending is still sent when no download in state 1
                    // or 0 remains; paused ones are not counted.
                    DownloadInfo nextDownload = findNextDownload(false);
                    if (nextDownload == null) {
                        eventListener.sendNoPending();
                    }
                }
            }
        } catch (Exception e) {
            Log.e("DownloadHandler", "Error pausing download: " + downloadId + ", " + e.toString());
            eventListener.sendError(downloadId, e);
        }
    }

    private void playNext() {
        try {
            startNextDownload();
        } catch (IOException e) {
            Log.e("DownloadHandler", "Error starting next download: " + e.toString());
        }
    }

    private void updateProgress(String downloadId, boolean persist, int downloadedBytes) {
        try {
            DownloadInfo download = downloadStore.getDownload(downloadId);
            // Progress for a download in state 4 or 2 is dropped, so a chunk that finishes after a
            // pause or an error does not add bytes. A store read failure is only logged, and the
            // bytes are still added.
            if (download != null && (download.getState() == 4 || download.getState() == 2)) {
                return;
            }
        } catch (IOException e) {
            Log.e("DownloadHandler", "Unable to access download while checking progress: " + e.getMessage(), e);
        }

        try {
            downloadStore.addProgress(downloadId, persist, downloadedBytes);
        } catch (IOException e) {
            Log.e("DownloadHandler", "Error while storing download state after progress: " + e.getMessage(), e);
        }
        eventListener.sendProgress(downloadId);
    }

    private void startChunk(ChunkLoadable loadable, com.google.android.exoplayer2.upstream.Loader.Callback loadableCallback) {
        // When the loader reports no availability, everything it runs is canceled before this
        // loadable is started.
        if (!chunkLoader.isAvailable()) {
            chunkLoader.cancelAll();
        }
        activeDownloadId = loadable.getDownloadId();
        chunkLoader.startLoading(handlerThread.getLooper(), loadable, loadableCallback);
    }

    private boolean hasLoadingChunks() {
        return this.chunkLoader != null && this.chunkLoader.isLoading();
    }

    private boolean isLoaderRunning() {
        return this.chunkLoader != null && this.chunkLoader.isAvailable();
    }

    private boolean isActiveDownload(DownloadInfo download) {
        return  activeDownloadId != null &&  activeDownloadId.equals(download.getId());
    }

    private void cancelActiveChunk() {
        activeDownloadId = null;
        if (chunkLoader != null && chunkLoader.isLoading()) {
            this.chunkLoader.cancelAll();
        }
    }

    private void startNextDownload() throws IOException {
        // Nothing is scheduled while the loader reports itself unavailable; the next ChunkListener
        // or LicenseListener pass tries again.
        if (!isLoaderRunning()) {
            return;
        }

        DownloadInfo download = findNextDownload(false);

        // On low space only sendStorageLow is sent; the download keeps its state and is retried on
        // a later pass.
        if (download != null && !DiskSpaceUtil.hasEnoughDiskSpace(download.getLocalBaseFolder())) {
            eventListener.sendStorageLow(true);
            return;
        }

        if (download == null) {
            if (queueEmptyNotified)  {
                eventListener.sendNoPending();
                Log.i("DownloadHandler", "No more downloads found in queue, stopping service");
                queueEmptyNotified = false;
            }
        } else {
            queueEmptyNotified = true;
            // Chunks from the last hand-out are still loading, so this pass waits for their
            // completions instead of starting more.
            if (remainingChunks > 0) {
                return;
            }

            downloadStore.setState(download.getId(), 1);

            // The factory is shared by all downloads, so one download's request headers are
            // cleared before the next download's bundles are applied.
            dataSourceFactory.clearRequestProperties();
            dataSourceFactory.clearDefaultRequestProperties();
            DownloadRequest.applyBundles(dataSourceFactory, download.getRequestParams(), download.getExtraParams());

            // While DRM keys are missing, no chunks are started; LicenseListener posts the pass
            // that continues.
            if (download.getDrmConfiguration() != null && !download.hasDrmKeys()) {
                Log.d("DownloadHandler", "Fetching license, download id: " + download.getId());
                LicenseLoader2 licenseLoader = new LicenseLoader2.Builder(PlayerSDK.getContext(),
                        download.getRemoteUrl(),
                        download.getDrmConfiguration(),
                        new LicenseListener(download.getId()))
                        .setContentType(download.getContentType())
                        .setSecureDecoding(download.isMergeTracks())
                        .addSource(dataSourceFactory)
                        .build();
                licenseLoader.load();
            } else {
                // Hands out chunks until the loader is unavailable or findNextSegment returns
                // null. With chunks still loading, the countdown begins; otherwise the download
                // completes at once and a pass is posted for the next one.
                while (isLoaderRunning()) {
                    try {
                        DownloadChunk chunk = download.findNextSegment(dataSourceFactory);
                        if (chunk == null) {
                            final int chunksInQueue = chunkLoader.count();
                            if (chunksInQueue > 0) {
                                remainingChunks = chunksInQueue;
                                waitingForChunks = true;
                            } else {
                                downloadStore.setState(download.getId(), 3);
                                eventListener.sendCompleted(download.getId());
                                activeDownloadId = null;
                                scheduleNext();
                            }
                            break;
                        } else {

                            // Marked started before it reaches the loader; ChunkLoadable clears
                            // the flag in its finally block.
                            chunk.started = true;
                            com.google.android.exoplayer2.upstream.DataSource dataSource = dataSourceFactory.createDataSource();
                            ChunkLoadable loadable = new ChunkLoadable(dataSource, download, chunk, DownloadHandler.this);
                            if (DownloaderPlugin.DEBUG) {
                                Log.d("DownloadHandler", "Chunk download queued: " + loadable);
                            }
                            startChunk(loadable, chunkListener);
                        }
                    } catch (Exception e) {
                        Log.e("DownloadHandler", "Error while searching for next dynamic chunk: " + e.getMessage(), e);
                        waitingForChunks = false;
                        remainingChunks = 0;

                        downloadStore.setState(download.getId(), 2);
                        cancelActiveChunk();
                        eventListener.sendError(download.getId(), e);
                        scheduleNext();
                        break;
                    }

                }
            }
        }
    }

    /**
     * Order: the active download if it is in state 1 or 0, then the first download in state 1,
     * then state 0, then state 4 only when includePaused is true. For example, an active download
     * in state 4 is skipped in favour of a download in state 0.
     */
    DownloadInfo findNextDownload(boolean includePaused) throws IOException {
        DownloadInfo next = null;
        if (activeDownloadId != null) {
            next = downloadStore.getDownload(this.activeDownloadId);
            com.google.android.exoplayer2.util.Assertions.checkNotNull(next);
            if (next == null || next.getState() == 1 ||
                    next.getState() == 0) {
                // Continue with active download
            } else {
                next = null;
            }
        }
        if (next == null) {
            next = downloadStore.findByState(1);
        }
        if (next == null) {
            next = downloadStore.findByState(0);
            // Try to resume next download if we did not find a new download
            if (next == null && includePaused) {
                next = downloadStore.findByState(4);
            }
        }
        return next;
    }
}
