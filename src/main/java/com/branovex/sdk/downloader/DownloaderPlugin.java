package com.branovex.sdk.downloader;

import android.util.Log;

import com.branovex.android.Plugin;

/**
 * Downloader Plugin.
 */
public class DownloaderPlugin extends Plugin {

    static DownloadNotification service;
    static boolean registered;
    static int parallelChunks = 10;
    static int threadPriority = 5;
    static int storageLowMode = 1;


    /**
     * Instantiates a new DownloaderPlugin
     *
     * @param notification         The Notification used for showing progress of active downloads.
     * @param parallelChunks       The number of parallel chunk downloads.
     * @param storageLowConfigMode The mode applied when storage runs low.
     */
    public DownloaderPlugin(DownloadNotification notification, int parallelChunks, int storageLowConfigMode) {
        service = notification;
        // Zero or negative values become 1.
        DownloaderPlugin.parallelChunks = Math.max(1, parallelChunks);
        storageLowMode = storageLowConfigMode;
    }

    public static boolean DEBUG;


    private int chunkCount = 5;
    private long maxChunkSize = 500 * 1024 * 1024; // 500Mb


    /**
     * Splits the length into chunkCount parts, multiplies by 100 and caps at maxChunkSize. For
     * example, 10,000 bytes gives 2,000 times 100, which is 200,000; from 26,214,400 bytes up, the
     * 524,288,000-byte cap applies.
     */
    public long computeChunkSize(long contentLength) {

        long chunkSize = contentLength / chunkCount;

        return Math.min(chunkSize * 100, maxChunkSize);
    }


    /**
     * Installs this plugin as the disk-space checker and marks it registered. The log shows
     * storageLowMode 1 as Pause and any other value as Queue.
     */
    @Override
    protected void onRegister() {

        Log.i("DownloaderPlugin", "Plugin registered. Parallel Chunk Downloads: " + parallelChunks
                + ". Priority of download threads: " + threadPriority
                + ". Storage-Low Mode: " + (storageLowMode == 1 ? "Pause" : "Queue"));

        DiskSpaceUtil.diskSpaceChecker = this;
        registered = true;
    }

    @Override
    public String getId() {
        return "plugin_downloader";
    }
}
