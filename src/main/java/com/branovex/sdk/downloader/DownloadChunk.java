/*
 * Describes one downloadable piece of a track: its URI, media and chunk type, sequence, byte
 * position and length. Volatile progress flags are written by a loader thread and read by the
 * handler thread. Two factories build chunks from a plain URI string or an ExoPlayer Chunk.
 * buildDataSpec turns the current progress into a resume request, and resolveFile maps the URI to
 * a file inside a download folder, rejecting ".." segments. Ordering puts media type 3 first, then
 * a higher chunkType, then a lower position.
 */
package com.branovex.sdk.downloader;

import android.annotation.SuppressLint;
import android.net.Uri;

import com.branovex.util.FileUtils;

import java.io.File;

@SuppressWarnings("SimplifiableIfStatement")
class DownloadChunk implements Comparable {

    /**
     * The argument is cast without a check, so comparing with anything other than a DownloadChunk
     * throws ClassCastException.
     */
    @Override
    @SuppressLint("SwitchIntDef")
    public int compareTo(Object o) {
        DownloadChunk that = (DownloadChunk) o;
        return compareChunks(that);
    }

    final Uri uri;
    final int mediaType;
    final int chunkType;
    long sequence;
    long endOffset;
    final long position;
    long length;

    /**
     * Volatile because ChunkLoadable updates these on a loader thread while DownloadHandler reads
     * them on its handler thread.
     */
    volatile long bytesLoaded;
    volatile boolean started;
    volatile boolean completed;
    volatile boolean finished;
    DownloadChunk(Uri uri,
                  int mediaType,
                  int chunkType,
                  long sequence,
                  long endOffset,
                  long position,
                  long length) {
        this.uri = uri;
        this.mediaType = mediaType;
        this.chunkType = chunkType;
        this.sequence = sequence;
        this.endOffset = endOffset;
        this.position = position;
        this.length = length;
    }

    /**
     * index is the key passed to markChunkDone, filePath is the target file ChunkLoadable writes,
     * and parent receives reset and onChunkCompleted callbacks.
     */
    int index;
    String filePath;
    TrackDownload parent;

    com.google.android.exoplayer2.upstream.DataSpec buildDataSpec() {
        // Length -1 asks for everything from the offset onward. For example, position 0 with
        // bytesLoaded 4096 requests from byte 4096 to the end.
        return new com.google.android.exoplayer2.upstream.DataSpec(uri, position + bytesLoaded, -1L, null);
    }
    /**
     * When true, ChunkLoadable posts incremental progress and advances parent.startOffset. When
     * false, the handler adds the whole bytesLoaded once on completion.
     */
    boolean reportsProgress;

    @SuppressLint("SwitchIntDef")
    public int compareChunks(DownloadChunk that) {
        // Example: media types 3 and 1 give -1, and 1 and 2 give -1. With equal media types,
        // chunkTypes 2 and 1 give that minus this = -1, so the higher chunkType sorts first.
        if (this.mediaType != that.mediaType) {
            if (this.mediaType == 3) {
                // Media type 3 is ordered first
                return -1;
            }
            if (that.mediaType == 3) {
                // that one is ordered first
                return 1;
            }
            return mediaType - that.mediaType;
        }
        int difference = that.chunkType - this.chunkType;
        if (difference != 0) {
            return difference;
        }
        // Explicit comparison instead of subtraction, because the difference of two longs may not
        // fit in an int.
        return position < that.position ? -1 : position == that.position ? 0 : 1;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        DownloadChunk chunk = (DownloadChunk) o;

        if (mediaType != chunk.mediaType) return false;
        if (chunkType != chunk.chunkType) return false;
        if (sequence != chunk.sequence) return false;
        if (endOffset != chunk.endOffset) return false;
        if (position != chunk.position) return false;
        if (length != chunk.length) return false;
        // bytesLoaded takes part in equality and hashing, so two chunks are equal only at the same
        // progress, and the hash code changes as bytes load.
        if (bytesLoaded != chunk.bytesLoaded) return false;
        return uri.equals(chunk.uri);
    }

    @Override
    public int hashCode() {
        int result = uri.hashCode();
        result = 31 * result + mediaType;
        result = 31 * result + chunkType;
        result = 31 * result + (int) (sequence ^ (sequence >>> 32));
        result = 31 * result + (int) (endOffset ^ (endOffset >>> 32));
        result = 31 * result + (int) (position ^ (position >>> 32));
        result = 31 * result + (int) (length ^ (length >>> 32));
        result = 31 * result + (int) (bytesLoaded ^ (bytesLoaded >>> 32));
        return result;
    }

    @Override
    public String toString() {
        return "DownloadChunk{" +
                "uri=" + uri +
                ", position=" + position +
                ", length=" + length +
                ", mediaType=" + mediaType +
                ", chunkType=" + chunkType +
                '}';
    }

    /**
     * Stays -1 unless some other code assigns a track.
     */
    int trackIndex = -1;

    static DownloadChunk create(String uri,
                                int mediaType,
                                int chunkType,
                                long length) {
        // Plain chunks start at byte 0 with sequence and endOffset set to -1.
        return new DownloadChunk(Uri.parse(uri), mediaType, chunkType, -1L, -1L, 0L, length);
    }

    static DownloadChunk fromChunk(int mediaType,
                                   com.google.android.exoplayer2.source.chunk.Chunk chunk) {
        // These -1 defaults stay in place unless the chunk is a MediaChunk. Length is always -1
        // here.
        long chunkIndex = -1;
        long endOffset = -1;
        long startOffset = 0;
        long length = -1;
        if (chunk instanceof com.google.android.exoplayer2.source.chunk.MediaChunk) {
            com.google.android.exoplayer2.source.chunk.MediaChunk dynamicChunk = (com.google.android.exoplayer2.source.chunk.MediaChunk) chunk;
            chunkIndex = dynamicChunk.chunkIndex;
            // endOffset takes the MediaChunk's endTimeUs, a time in microseconds rather than a
            // byte offset.
            endOffset = dynamicChunk.endTimeUs;
        }
        return new DownloadChunk(chunk.dataSpec.uri, mediaType, chunk.type, chunkIndex, endOffset,  startOffset, length);
    }

    /**
     * With a null basePath, only the URI's last path segment is used. Otherwise a matching
     * basePath prefix is stripped: for a path "/v/seg/1.ts" and base "/v/", the file becomes
     * folderPath/seg/1.ts. An empty basePath keeps the full path.
     */
    static File resolveFile(DownloadChunk chunk, String folderPath, String basePath) {
        if (basePath == null) {
            return childFile(folderPath, chunk.uri.getLastPathSegment());
        }
        String uriString = FileUtils.getPath(chunk.uri);
        if (!basePath.isEmpty() && uriString.startsWith(basePath)) {
            uriString = uriString.substring(basePath.length());
        }
        return childFile(folderPath, uriString);
    }

    private static File childFile(String folderPath, String relativePath) {
        // Any ".." segment, as in "a/../b", throws IllegalArgumentException before a File is
        // built, so the result cannot step above folderPath by that route.
        for (String segment : relativePath.split("/")) {
            if ("..".equals(segment)) {
                throw new IllegalArgumentException("Chunk path leaves the download folder: " + relativePath);
            }
        }
        return new File(folderPath, relativePath);
    }
}
