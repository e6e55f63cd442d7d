/*
 * Downloads one DownloadChunk through an ExoPlayer DataSource into a sibling ".tmp" file, and
 * renames that file to the chunk's target path only after the copy succeeds. load runs on a loader
 * thread. If the final file already exists it skips upstream and marks the chunk done. Otherwise
 * loadChunk copies the data in 4096-byte reads, updates the chunk's volatile counters, posts
 * progress to the DownloadHandler in 512 KiB steps and checks free space every 5 MiB. cancelLoad,
 * called from another thread, sets the volatile canceled flag, closes both streams and deletes the
 * final file. Media type 3 chunks are passed to ContentParser before the rename.
 */
package com.branovex.sdk.downloader;

import android.util.Log;

import com.branovex.android.parser.ContentParser;
import com.branovex.android.player.track.BaseTrack;
import com.branovex.android.player.track.TextTrack;
import com.branovex.util.IoUtils;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.LinkedList;
import java.util.List;

class ChunkLoadable implements
        com.google.android.exoplayer2.upstream.Loader.Loadable {
    /**
     * Static, so mkdirs calls from every instance are serialized on one monitor, even when several
     * loadables create the same folder at once.
     */
    private static final Object LOCK = new Object();
    private final String downloadId;
    private final DownloadChunk chunk;
    private final com.google.android.exoplayer2.upstream.DataSource upstream;
    private final File chunkFile;
    private final DownloadInfo download;
    /**
     * Volatile because cancelLoad runs on a different thread from load. The copy loop reads it
     * twice per buffer, and the handler reads it through isLoadCanceled.
     */
    private volatile boolean canceled;
    private final DownloadHandler handler;
    /**
     * Kept in fields, not locals, so cancelLoad can close them from its own thread while loadChunk
     * is still reading or writing.
     */
    private RandomAccessFile fileOutput;
    private DataSourceInputStream dataSource;

    ChunkLoadable(com.google.android.exoplayer2.upstream.DataSource upstream,
                  DownloadInfo download,
                  DownloadChunk chunk,
                  DownloadHandler handler) {
        this.upstream = upstream;
        this.downloadId = download.getId();
        this.download = download;
        this.chunk = chunk;
        this.chunkFile = new File(chunk.filePath);
        this.handler = handler;
    }

    public DownloadChunk getChunk() {
        return chunk;
    }

    public String getDownloadId() {
        return downloadId;
    }

    @Override
    public void cancelLoad() {
        // The flag is set before the streams are closed, so the read loop and onLoadCompleted both
        // treat the load as canceled even if the close races with a read.
        canceled = true;
        IoUtils.closeQuietly((Closeable) dataSource);
        IoUtils.closeQuietly(fileOutput);
        // Only the final chunk path is deleted here; the ".tmp" file written by loadChunk is left
        // as it is.
        if (chunkFile.exists()) {
            if (!chunkFile.delete()) {
                Log.e("ChunkLoadable", "Cannot delete the chunk upon cancel: " + chunkFile.toString());
            }
        }
    }

    public boolean isLoadCanceled() {
        return canceled;
    }

    @Override
    public void load() throws IOException {
        // The final file only appears through the rename below, after a full copy. Its existence
        // therefore means the chunk is done: bytesLoaded takes the file size, and finished tells
        // the handler not to report these bytes again.
        if (chunkFile.exists()) {
            chunk.bytesLoaded = chunkFile.length();
            chunk.started = false;
            chunk.completed = true;
            chunk.finished = true;
        } else {
            // Writing to "<filePath>.tmp" keeps chunkFile absent until the data is complete, which
            // is what the exists() check above relies on.
            File tmpFile = new File(chunk.filePath + ".tmp");
            try {
                loadChunk(tmpFile);
            } catch (InterruptedException e) {
                // The interrupt status is restored and the exception converted, because
                // Loadable.load may only throw IOException. The loader then sees an
                // InterruptedIOException.
                Thread.currentThread().interrupt();
                throw new java.io.InterruptedIOException("Chunk load canceled");
            }
            // A failed rename becomes an IOException, so the handler's onLoadError marks the
            // download failed.
            if (!tmpFile.renameTo(chunkFile)) {
                throw new IOException("Cannot rename " + tmpFile.getAbsolutePath() + " to " + chunkFile.getAbsolutePath());
            }
        }
    }

    private void loadChunk(File tmpFile) throws IOException, InterruptedException {
        fileOutput = null;
        dataSource = null;
        com.google.android.exoplayer2.upstream.DataSpec chunkDataSpec = null;
        try {
            createParentDirs();

            // The request starts at position + bytesLoaded, so a chunk that already counted bytes
            // asks only for the rest.
            chunkDataSpec  = chunk.buildDataSpec();

            try {
                upstream.open(chunkDataSpec);
            } catch (IOException e) {
                Log.e("ChunkLoadable", "Error while opening " + chunkDataSpec + ": " + e.getMessage());
                throw e;
            }
            dataSource = new DataSourceInputStream(upstream);

            byte[] data = new byte[4096];
            int bytesRead;
            int sinceLastProgress = 0;
            int sinceLastDiskCheck = 0;
            // The temp file is written at the request's absolute offset. For example, position 0
            // with bytesLoaded 8192 seeks to 8192, so earlier bytes in a reused temp file stay in
            // place.
            long startOffset = chunkDataSpec.position;
            fileOutput = new RandomAccessFile(tmpFile , "rw");
            fileOutput.seek(startOffset);
            // The loop ends as soon as read returns 0 or -1. A cancel or an interrupt ends it
            // early with InterruptedException.
            while ((bytesRead = dataSource.read(data)) > 0) {

                // The flag is checked before the write, so no bytes land after a cancel. It is
                // checked again after the counters move, so progress is not posted for a canceled
                // load.
                if (canceled) {
                    throw new InterruptedException();
                }

                fileOutput.write(data, 0, bytesRead);
                sinceLastDiskCheck += bytesRead;
                sinceLastProgress += bytesRead;
                chunk.bytesLoaded += bytesRead;
                // Only progress-reporting chunks advance the owning TrackDownload's startOffset,
                // in step with bytesLoaded.
                if (chunk.reportsProgress && chunk.parent != null) {
                    chunk.parent.startOffset += bytesRead;
                }
                if (canceled) {
                    throw new InterruptedException();
                }

                // Thread.interrupted clears the interrupt status. load sets it again after
                // catching the resulting InterruptedException.
                checkInterrupted();
                // With 4096-byte reads, 128 reads reach 524288 bytes. That posts one persisting
                // progress message, and the counter restarts at 0.
                if (chunk.reportsProgress && sinceLastProgress >= 512 * 1024) {
                    handler.requestProgress(downloadId, sinceLastProgress, true);
                    sinceLastProgress = 0;
                }

                // 5 * 1024 * 1024 bytes is 1280 full reads. A failed check throws the IOException
                // that the handler tests with DiskSpaceUtil.isNoSpaceError.
                if (sinceLastDiskCheck >= 5 * 1024 * 1024) {
                    if (!DiskSpaceUtil.hasEnoughDiskSpace(tmpFile.getParentFile())) {
                        throw new IOException(DiskSpaceUtil.notEnoughSpaceMessage);
                    }
                    sinceLastDiskCheck = 0;
                }
            }
            // completed is set only after the stream is exhausted. The final remainder below is
            // sent with persist false.
            chunk.completed = true;
            if (chunk.reportsProgress && sinceLastProgress > 0 && !canceled) {
                handler.requestProgress(downloadId, sinceLastProgress, false);
            }

            // Chunks of media type 3 are processed with the selected tracks after loading
            if (chunk.mediaType == 3) {
                // Filter built from getSelectedAudioTracks: only TextTrack entries whose isEnabled
                // is false are kept. A null or empty array is passed through unchanged.
                BaseTrack[] textTrackFilter = download.getSelectedAudioTracks();
                if (textTrackFilter != null && textTrackFilter.length > 0) {
                    List<BaseTrack> filteredList = new LinkedList<>();
                    for (BaseTrack baseTrack : textTrackFilter) {
                        if (baseTrack instanceof TextTrack) {
                            TextTrack textTrack = (TextTrack) baseTrack;
                            if (!textTrack.isEnabled()) {
                                filteredList.add(textTrack);
                            }
                        }
                    }
                    textTrackFilter = new BaseTrack[filteredList.size()];
                    filteredList.toArray(textTrackFilter);
                }
                // Parses the ".tmp" file by absolute path, so it runs before load renames the file
                // into place.
                ContentParser.parse(tmpFile.getAbsolutePath(),
                        new int[] {download.getSelectedBitrate() },
                        download.getSelectedVideoTracks(),
                        textTrackFilter,
                        download.getAudioTracks());
            }
        } finally {
            // Runs on success, failure and cancel alike. It clears started so the chunk is no
            // longer marked in flight, then closes both streams.
            chunk.started = false;
            IoUtils.closeQuietly(fileOutput);
            IoUtils.closeQuietly((Closeable) dataSource);
        }
    }

    private void checkInterrupted() throws InterruptedException {
        if (Thread.interrupted()) {
            if (chunk != null) {
                chunk.started = false;
            }
            throw new InterruptedException();
        }
    }

    private void createParentDirs() throws IOException {
        File tempDir = chunkFile.getParentFile();
        synchronized (LOCK) {
            if (!tempDir.exists()) {
                if (!tempDir.mkdirs()) {
                    throw new IOException("Unable to create folder: " + tempDir.getAbsolutePath());
                }
            }
        }
    }

    @Override
    public String toString() {
        // Produces "downloadId::uri", which the handler's debug logs print for queued, canceled,
        // completed and failed chunks.
        return downloadId + "::" + chunk.uri;
    }
}
