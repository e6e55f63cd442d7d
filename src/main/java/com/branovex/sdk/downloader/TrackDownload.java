/*
 * Follows the download of one video quality, audio track or text track and produces the next
 * DownloadChunk to fetch for it. nextChunk loads the manifest on first use, trying the local copy
 * and then the remote URL. It builds the period's track groups and a chunk source for the track's
 * single format, then asks that source for the chunk after nextStartUs. sourceType 0 uses a DASH
 * manifest read by BranovexMpdParser; sourceType 2 uses a SmoothStreaming manifest.
 * refreshLastChunk uses the same chunk source to request the chunk at the end position, derives
 * the track size from it, and then clears the chunk state so downloading starts from 0. reset and
 * onChunkCompleted move the position markers and the pending count, and they share the object's
 * monitor with nextChunk.
 */
package com.branovex.sdk.downloader;

import android.net.Uri;
import android.util.Base64;
import android.util.Log;

import com.branovex.android.PlayerSDK;
import com.branovex.android.datasource.HttpRequestProperties;
import com.branovex.android.player.BranovexMpdParser;
import com.branovex.android.player.track.AudioTrack;
import com.branovex.android.player.track.TextTrack;
import com.branovex.android.player.track.VideoQuality;
import com.branovex.android.player.track.VideoTrack;
import com.branovex.util.IoUtils;
import com.branovex.util.UriUtils;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.LinkedList;

/**
 * A internal handler for tracks and actual downloads.
 * Each track gets a download handler that allows it to
 * determine the last completed chunk and the next chunk to fetch
 */
class TrackDownload {
    /**
     * Set once fetchChunk finds no further chunk; nextChunk then returns null until reset clears
     * it.
     */
    boolean exhausted = false;
    /**
     * SmoothStreaming manifest for sourceType 2; MediaDownloadTask assigns it directly, otherwise
     * loadManifestSource fills it on first use.
     */
    com.google.android.exoplayer2.source.smoothstreaming.manifest.SsManifest manifestSource;
    /**
     * DASH manifest for sourceType 0, filled once by loadManifest and then reused.
     */
    com.google.android.exoplayer2.source.dash.manifest.DashManifest manifest;
    /**
     * Period index; every constructor sets 0.
     */
    int bufferIndex;
    /**
     * Copied into bytesLoaded of chunks that report progress; only the full constructor sets it.
     */
    long startOffset;
    /**
     * Index passed to sourceWrapper.get, and also the adaptation set index (DASH) or stream
     * element index (SmoothStreaming) given to the chunk source.
     */
    int representationIndex;
    /**
     * Format index inside the track group, used for the FixedTrackSelection and copied to each
     * chunk's trackIndex.
     */
    int trackIdx;
    int trackIndex;
    /**
     * Chunks handed out by nextChunk and not yet completed; changed only under this object's
     * monitor, zeroed by reset, never decremented below 0.
     */
    int pendingChunks;
    /**
     * 0 video, 1 audio, 2 text, as set by the three track constructors; fetchChunk maps it to the
     * chunk source's track type.
     */
    int type;
    /**
     * Expected byte size of the track: the end of the last chunk when it can be fetched, otherwise
     * the bitrate estimate, or 0 for a non-positive bitrate.
     */
    long size;
    /**
     * 0 selects the BranovexMpdParser path, 2 the other parser. Any other value builds no source,
     * so nextChunk returns null.
     */
    int sourceType;
    boolean isLive;
    /**
     * Lower of the last two completed chunk sequences; -1 until set, and zeroed by
     * refreshLastChunk.
     */
    volatile long lastStartUs;
    /**
     * Position from which the next chunk is requested; both -1 and 0 make fetchChunk start at 0.
     */
    private volatile long nextStartUs;
    /**
     * Built once and kept across refreshLastChunk, which only drops chunkSource.
     */
    com.google.android.exoplayer2.source.TrackGroupArray sourceWrapper;
    /**
     * Created on the first fetchChunk for the track's single format; refreshLastChunk nulls it so
     * the next fetch rebuilds it.
     */
    private com.google.android.exoplayer2.source.chunk.ChunkSource chunkSource;
    /**
     * Media chunks already returned, trimmed to the newest one before each request.
     */
    LinkedList<com.google.android.exoplayer2.source.chunk.BaseMediaChunk> chunkQueue;
    /**
     * URI of the last chunk returned without an override, used to notice the source handing back
     * the same chunk again.
     */
    private Uri lastUri;

    /**
     * Handler for one quality of a video track (type 0): the quality supplies the group and format
     * indices, and both position markers start at -1.
     */
    TrackDownload(VideoTrack videoTrack, VideoQuality videoQuality, int sourceType) {
        lastStartUs = -1;
        nextStartUs = -1;
        exhausted = false;
        this.type = 0;
        representationIndex = videoQuality.getTypeIndex();
        trackIdx = videoQuality.getGroupIndex();
        trackIndex = videoTrack.getTrackIndex();
        this.sourceType = sourceType;
        bufferIndex = 0;
    }

    /**
     * Handler for an audio track (type 1), with both position markers at -1.
     */
    TrackDownload(AudioTrack audioTrack, int sourceType) {
        lastStartUs = -1;
        nextStartUs = -1;
        exhausted = false;
        this.type = 1;
        trackIdx = audioTrack.getGroupIndex();
        representationIndex = audioTrack.getTypeIndex();
        trackIndex = audioTrack.getTrackIndex();
        this.sourceType = sourceType;
        bufferIndex = 0;
    }

    /**
     * Handler for a text track (type 2), with both position markers at -1.
     */
    TrackDownload(TextTrack textTrack, int sourceType) {
        lastStartUs = -1;
        nextStartUs = -1;
        exhausted = false;
        trackIdx = textTrack.getGroupIndex();
        this.type = 2;
        representationIndex = textTrack.getTypeIndex();
        trackIndex = textTrack.getTrackIndex();
        this.sourceType = sourceType;
        bufferIndex = 0;
    }


    /**
     * Restores a handler from saved values: both position markers start at the saved nextStartUs,
     * and the manifests, sources and queue stay null so the first nextChunk rebuilds them.
     */
    TrackDownload(long nextStartUs, int type, int representationIndex, int trackIdx, int trackIndex, boolean isLive, long startOffset, boolean exhausted, int sourceType, long size) {
        this.lastStartUs = nextStartUs;
        this.nextStartUs = nextStartUs;
        this.type = type;
        this.representationIndex = representationIndex;
        this.trackIdx = trackIdx;
        this.trackIndex = trackIndex;
        this.isLive = isLive;
        this.startOffset = startOffset;
        this.exhausted = exhausted;
        this.sourceType = sourceType;
        this.size = size;
        this.bufferIndex = 0;
    }

    /**
     * Returns null when the handler is exhausted, when ChunkHelper.isCancelled reports true, when
     * no source or chunk source can be built, or when there is no further chunk; that last case
     * also marks the handler exhausted.
     */
    DownloadChunk nextChunk(DownloadInfo downloadInfo, HttpRequestProperties httpRequestProperties) throws Exception {
        if (!exhausted) {

            // A sourceType other than 0 or 2 leaves sourceWrapper null, so the call returns null.
            if (sourceWrapper == null) {
                if (sourceType == 0) {
                    com.google.android.exoplayer2.source.dash.DefaultDashChunkSource.Factory chunkSourceFactory = new com.google.android.exoplayer2.source.dash.DefaultDashChunkSource.Factory(httpRequestProperties);
                    // An IOException from the remote fallback in loadManifest propagates to the
                    // caller.
                    sourceWrapper = buildManifestSource(loadManifest(downloadInfo, httpRequestProperties), bufferIndex, chunkSourceFactory);
                    // When ChunkHelper.isCancelled reports true, the manifest goes to
                    // ChunkHelper.releaseManifest, and the check below then makes the call return
                    // null.
                    if (ChunkHelper.isCancelled(this)) {
                        if (manifest != null) {
                            ChunkHelper.releaseManifest(manifest, this);
                        }
                    }
                } else if (sourceType == 2) {
                    com.google.android.exoplayer2.source.smoothstreaming.DefaultSsChunkSource.Factory chunkSourceFactory = new com.google.android.exoplayer2.source.smoothstreaming.DefaultSsChunkSource.Factory(httpRequestProperties);
                    sourceWrapper = buildDashSource(loadManifestSource(downloadInfo, httpRequestProperties), bufferIndex, chunkSourceFactory);
                    if (ChunkHelper.isCancelled(this)) {
                        if (manifestSource != null) {
                            ChunkHelper.releaseManifest(manifestSource, this);
                        }
                    }
                }
            }
            if (sourceWrapper != null) {
                if (!ChunkHelper.isCancelled(this)) {
                    // representationIndex picks the group; the chunk source later narrows it to
                    // format trackIdx.
                    com.google.android.exoplayer2.source.TrackGroup trackGroup = sourceWrapper.get(representationIndex);

                    // -1 means continue after nextStartUs rather than jump to a fixed position.
                    DownloadChunk chunk = fetchChunk(httpRequestProperties, trackGroup, -1);
                    if (chunk != null) {
                        exhausted = false;
                    } else {
                        exhausted = true;
                    }
                    if (chunk != null) {
                        // The file path depends on how the chunk URI relates to the remote
                        // manifest location.
                        chunk.filePath = resolveChunkPath(chunk, downloadInfo);
                        chunk.index = -1;
                        chunk.parent = this;
                        // A negative endOffset keeps the old position; otherwise the next request
                        // starts where this chunk ends, so a chunk ending at 4000000 moves
                        // nextStartUs to 4000000.
                        this.nextStartUs = chunk.endOffset < 0 ? this.nextStartUs : chunk.endOffset;
                        synchronized (this) {
                            pendingChunks++;
                        }
                    }
                    return chunk;
                }
            }
        }
        return null;
    }

    /**
     * The empty callback ignores timeline updates. The period for bufferIndex is created and its
     * getTrackGroups() result returned, and get(representationIndex) is later called on it.
     */
    private com.google.android.exoplayer2.source.TrackGroupArray buildManifestSource(com.google.android.exoplayer2.source.dash.manifest.DashManifest manifest, int bufferIndex, com.google.android.exoplayer2.source.dash.DefaultDashChunkSource.Factory chunkSourceFactory) {
        com.google.android.exoplayer2.source.dash.DashMediaSource mediaSource = new com.google.android.exoplayer2.source.dash.DashMediaSource.Factory(chunkSourceFactory, null).createMediaSource(manifest);

        com.google.android.exoplayer2.source.MediaSource.MediaSourceCaller sourceCaller = new com.google.android.exoplayer2.source.MediaSource.MediaSourceCaller() {
            @Override
            public void onSourceInfoRefreshed(com.google.android.exoplayer2.source.MediaSource source, com.google.android.exoplayer2.Timeline timeline) {

            }
        };
        mediaSource.prepareSource(sourceCaller, null);

        return mediaSource.createPeriod(new com.google.android.exoplayer2.source.MediaSource.MediaPeriodId(bufferIndex), new com.google.android.exoplayer2.upstream.DefaultAllocator(true, 65536), 0).getTrackGroups();
    }

    /**
     * SmoothStreaming version of buildManifestSource: prepares a media source with an empty
     * callback and no transfer listener, then returns the track groups of period bufferIndex.
     */
    private com.google.android.exoplayer2.source.TrackGroupArray buildDashSource(com.google.android.exoplayer2.source.smoothstreaming.manifest.SsManifest manifest, int bufferIndex, com.google.android.exoplayer2.source.smoothstreaming.SsChunkSource.Factory chunkSourceFactory) {
        com.google.android.exoplayer2.source.smoothstreaming.SsMediaSource mediaSource = new com.google.android.exoplayer2.source.smoothstreaming.SsMediaSource.Factory(chunkSourceFactory, null).createMediaSource(manifest);

        com.google.android.exoplayer2.source.MediaSource.MediaSourceCaller sourceCaller = new com.google.android.exoplayer2.source.MediaSource.MediaSourceCaller() {
            @Override
            public void onSourceInfoRefreshed(com.google.android.exoplayer2.source.MediaSource source, com.google.android.exoplayer2.Timeline timeline) {

            }
        };
        mediaSource.prepareSource(sourceCaller, null);

        return mediaSource.createPeriod(new com.google.android.exoplayer2.source.MediaSource.MediaPeriodId(bufferIndex), new com.google.android.exoplayer2.upstream.DefaultAllocator(true, 65536), 0).getTrackGroups();
    }

    /**
     * Builds the common-ancestor argument for DownloadChunk.resolveFile from the parent of the
     * remote manifest URI and the parent of the chunk URI.
     */
    private String resolveChunkPath(DownloadChunk chunk, DownloadInfo downloadInfo) {
        String baseFolder = downloadInfo.getRemoteUrl();
        Uri baseUri = Uri.parse(baseFolder);
        baseUri = UriUtils.parentUri(baseUri);
        Uri chunkUri = UriUtils.parentUri(chunk.uri);
        Uri commonUri = UriUtils.findCommonAncestor(baseUri, chunkUri);
        String commonAncestor = null;
        // With a common ancestor, its path is used, prefixed by "/" and the host when one exists:
        // host h with path /v gives "/h/v".
        if (null != commonUri) {
            commonAncestor = commonUri.getPath();
            if (commonUri.getHost() != null) {
                commonAncestor = "/" + commonUri.getHost() + commonUri.getPath();
            }
        } else {
            // Without one, two non-null hosts that differ give "" and any other case passes null.
            String host = Uri.parse(baseFolder).getHost();
            if (host != null && chunkUri.getHost() != null && !host.equals(chunkUri.getHost())) {
                // Host names differ, so no common path is used
                commonAncestor = "";
            }
        }

        return DownloadChunk.resolveFile(chunk, downloadInfo.getLocalBaseFolder().getAbsolutePath(), commonAncestor).getAbsolutePath();
    }

    /**
     * overridePosition -1 continues from nextStartUs. A value of 0 or more forces a request at
     * that position after loading any initialization chunk, and returns a chunk rebuilt with the
     * byte position and length. Returns null when no chunk source exists, when the source offers
     * no chunk, or when a sequential fetch repeats the last URI.
     */
    private DownloadChunk fetchChunk(HttpRequestProperties dataSourceFactory, com.google.android.exoplayer2.source.TrackGroup trackGroup, long overridePosition) throws IOException, InterruptedException {

        // Created once per handler; refreshLastChunk nulls it so the next call rebuilds it.
        if (chunkSource == null) {
            if (sourceType == 0 && manifest != null) {
                // If ChunkHelper.isCancelled reports true, the manifest is released and creation
                // is skipped, leaving chunkSource null so the method returns null.
                if (ChunkHelper.isCancelled(this)) {
                    ChunkHelper.releaseManifest(manifest, this);
                }
                if (!ChunkHelper.isCancelled(this)) {
                    com.google.android.exoplayer2.source.dash.DefaultDashChunkSource.Factory chunkSourceFactory = new com.google.android.exoplayer2.source.dash.DefaultDashChunkSource.Factory(dataSourceFactory);
                    // map the track type to the type used by the chunk source
                    int type = -1;
                    // Maps video 0 to 2, audio 1 to 1 and text 2 to 3, the track type values the
                    // chunk source expects; any other value gives -1.
                    switch (this.type) {
                        case 0:
                            type = 2;
                            break;
                        case 1:
                            type = 1;
                            break;
                        case 2:
                            type = 3;
                            break;
                    }
                    // One adaptation set and a fixed selection of format trackIdx, with a zero
                    // time offset, no extra tracks and null optional handlers.
                    chunkSource = chunkSourceFactory.createDashChunkSource(new com.google.android.exoplayer2.upstream.LoaderErrorThrower.Dummy(), manifest, bufferIndex, new int[]{representationIndex}, new com.google.android.exoplayer2.trackselection.FixedTrackSelection(trackGroup, trackIdx), type, 0L, false, java.util.Collections.<com.google.android.exoplayer2.Format>emptyList(), null, null);
                }
            } else if (sourceType == 2 && manifestSource != null) {
                if (ChunkHelper.isCancelled(this)) {
                    ChunkHelper.releaseManifest(manifestSource, this);
                }
                if (!ChunkHelper.isCancelled(this)) {
                    com.google.android.exoplayer2.source.smoothstreaming.DefaultSsChunkSource.Factory chunkSourceFactory = new com.google.android.exoplayer2.source.smoothstreaming.DefaultSsChunkSource.Factory(dataSourceFactory);
                    // The chunk source of 2.14 reads the key id from the manifest's protection
                    // element itself.
                    chunkSource = chunkSourceFactory.createChunkSource(new com.google.android.exoplayer2.upstream.LoaderErrorThrower.Dummy(), manifestSource, representationIndex, new com.google.android.exoplayer2.trackselection.FixedTrackSelection(trackGroup, trackIdx), null);
                }
            }

        }
        // Reached for a sourceType other than 0 or 2, for a missing manifest, or when creation was
        // skipped.
        if (chunkSource == null) {
            Log.e("TrackDownload", "Cannot create chunk source of type: " + sourceType);
            return null;
        }
        if (chunkQueue == null) {
            chunkQueue = new LinkedList<>();
        } else {
            while (chunkQueue.size() > 1) {
                // keep only the most recent chunk
                chunkQueue.remove(0);
            }
        }
        com.google.android.exoplayer2.source.chunk.ChunkHolder chunkHolder = new com.google.android.exoplayer2.source.chunk.ChunkHolder();
        com.google.android.exoplayer2.source.chunk.MediaChunk previous = chunkQueue.isEmpty() ? null : chunkQueue.getLast();
        // A positive override wins; otherwise nextStartUs is used, with -1 read as 0. An override
        // of exactly 0 therefore starts from nextStartUs, yet the later override branches still
        // run.
        long startUs = overridePosition > 0 ? overridePosition : nextStartUs < 0 ? 0 : nextStartUs;
        // With no previous chunk the end time equals the start, so a first call at 4000000 passes
        // 4000000 for both.
        long lastChunkEndTimeUs = previous == null ? startUs : previous.endTimeUs;
        chunkSource.getNextChunk(startUs, lastChunkEndTimeUs, chunkQueue, chunkHolder);
        com.google.android.exoplayer2.source.chunk.Chunk chunk = chunkHolder.chunk;
        // A null chunk means the source has nothing at this position.
        if (chunk == null) {
            return null;
        }

        // Initialization chunk: load it, then fetch the media chunk at the override position
        if (chunk.type == 2) {
            // Loads the initialization data synchronously and reports it to the source, so that
            // later requests can yield media chunks.
            chunk.load();
            chunkSource.onChunkLoadCompleted(chunk);
            // Without an override the initialization chunk itself is returned, and the next call
            // asks for media.
            if (overridePosition >= 0) {
                // clear first
                chunkHolder.clear();
                com.google.android.exoplayer2.source.chunk.MediaChunk newPrev = chunkQueue.isEmpty() ? null : chunkQueue.getLast();
                long newlastChunkEndTimeUs = newPrev == null ? overridePosition : newPrev.endTimeUs;
                chunkSource.getNextChunk(overridePosition, newlastChunkEndTimeUs, chunkQueue, chunkHolder);
                if (chunkHolder.chunk == null) {
                    return null;
                }
                chunkQueue.add(((com.google.android.exoplayer2.source.chunk.BaseMediaChunk) chunkHolder.chunk));
            }
        } else if (chunk.type == 1) {
            // Media chunks (type 1) are queued so the next request follows them; chunks of other
            // types are returned without being queued.
            chunkQueue.add(((com.google.android.exoplayer2.source.chunk.BaseMediaChunk) chunk));
        }
        // After the override branch this is the media chunk at overridePosition; otherwise it is
        // the chunk fetched above.
        chunk = chunkHolder.chunk;

        Uri startUri = chunk.dataSpec.uri;
        // Repeat detection applies only to sequential fetches, and chunks whose length is 0 or
        // less never count as repeats.
        if (overridePosition < 0) {
            // A repeated chunk URI means the track is exhausted
            if (chunk.dataSpec.length > 0 && lastUri != null && lastUri.equals(startUri)) {
                return null;
            } else {
                lastUri = startUri;
            }
        }
        // type here is the field (0, 1 or 2), because the mapped local type is scoped inside the
        // creation block.
        DownloadChunk request = DownloadChunk.fromChunk(type, chunk);
        request.trackIndex = trackIdx;
        // Only chunks with a positive length report progress, starting from startOffset bytes.
        request.reportsProgress = chunk.dataSpec.length > 0;
        if (request.reportsProgress) {
            request.bytesLoaded = startOffset;
        }
        // refreshLastChunk adds the position and length carried by the rebuilt chunk to get the
        // track size.
        if (overridePosition >= 0) {
            request = new DownloadChunk(request.uri, request.mediaType, request.chunkType, request.sequence,
                    request.endOffset, chunk.dataSpec.position, chunk.dataSpec.length);
        }

        chunkHolder.clear();
        return request;
    }

    /**
     * Returns the cached DASH manifest or parses the local copy. If reading the local copy throws
     * IOException (which is logged) or leaves the manifest null, the remote URL is read through a
     * data source from the request properties. Remote errors propagate, and the data source is
     * closed even then.
     */
    private com.google.android.exoplayer2.source.dash.manifest.DashManifest loadManifest(DownloadInfo downloadInfo, HttpRequestProperties dataSourceFactory) throws IOException {
        if (manifest == null) {
            BufferedInputStream is = null;
            try {
                is = new BufferedInputStream(new FileInputStream(new File(Uri.parse(downloadInfo.getLocalUrl()).getPath())));
                BranovexMpdParser parser = new BranovexMpdParser(PlayerSDK.verboseLogging, downloadInfo.isMergeTracks());
                // Using the remote URL as base URI makes relative segment URLs resolve against the
                // original location even though the local copy is read.
                manifest = parser.parse(Uri.parse(downloadInfo.getRemoteUrl()), is);
            } catch (IOException e) {
                Log.e("TrackDownload", "Error reading local manifest");
            } finally {
                IoUtils.closeQuietly(is);
            }
            if (manifest == null) {
                com.google.android.exoplayer2.upstream.DataSource dataSource = dataSourceFactory.createDataSource();
                try {
                    long length = dataSource.open(new com.google.android.exoplayer2.upstream.DataSpec(Uri.parse(downloadInfo.getRemoteUrl())));
                    DataSourceInputStream inputStream = new DataSourceInputStream(dataSource, length);
                    BranovexMpdParser parser = new BranovexMpdParser(PlayerSDK.verboseLogging, downloadInfo.isMergeTracks());
                    manifest = parser.parse(Uri.parse(downloadInfo.getRemoteUrl()), inputStream);
                } finally {
                    dataSource.close();
                }
            }
        }
        return manifest;
    }

    /**
     * Same two-step load as loadManifest, but for a SmoothStreaming manifest parsed with
     * SsManifestParser; a manifest that is already set is returned without reading anything.
     */
    private com.google.android.exoplayer2.source.smoothstreaming.manifest.SsManifest loadManifestSource(DownloadInfo downloadInfo, HttpRequestProperties dataSourceFactory) throws IOException {
        if (manifestSource == null) {
            BufferedInputStream is = null;
            try {
                is = new BufferedInputStream(new FileInputStream(new File(Uri.parse(downloadInfo.getLocalUrl()).getPath())));
                com.google.android.exoplayer2.source.smoothstreaming.manifest.SsManifestParser parser = new com.google.android.exoplayer2.source.smoothstreaming.manifest.SsManifestParser();
                manifestSource = parser.parse(Uri.parse(downloadInfo.getRemoteUrl()), is);
            } catch (IOException e) {
                Log.e("TrackDownload", "Error reading local manifest");
            } finally {
                IoUtils.closeQuietly(is);
            }
            if (manifestSource == null) {
                com.google.android.exoplayer2.upstream.DataSource dataSource = dataSourceFactory.createDataSource();
                try {
                    long length = dataSource.open(new com.google.android.exoplayer2.upstream.DataSpec(Uri.parse(downloadInfo.getRemoteUrl())));
                    DataSourceInputStream inputStream = new DataSourceInputStream(dataSource, length);
                    com.google.android.exoplayer2.source.smoothstreaming.manifest.SsManifestParser parser = new com.google.android.exoplayer2.source.smoothstreaming.manifest.SsManifestParser();
                    manifestSource = parser.parse(Uri.parse(downloadInfo.getRemoteUrl()), inputStream);
                } finally {
                    dataSource.close();
                }
            }
        }
        return manifestSource;
    }

    /**
     * Moves nextStartUs back to request.sequence when that is lower: 40000000 and 30000000 give
     * 30000000, while -1 stays -1, which fetchChunk reads as 0. Clears repeat detection,
     * exhaustion, the pending count and the queue, but keeps chunkSource and the track groups.
     */
    void reset(DownloadChunk request) {
        synchronized (this) {
            nextStartUs = Math.min(nextStartUs, request.sequence);
            lastUri = null;
            exhausted = false;
            pendingChunks = 0;
            if (chunkQueue != null) {
                chunkQueue.clear();
            }
        }
    }

    /**
     * Sets lastStartUs to the lower sequence of the finished chunk and the one before it, and
     * lowers the pending count by one but never below 0; previousChunk must not be null.
     */
    void onChunkCompleted(DownloadChunk chunk, DownloadChunk previousChunk) {
        synchronized (this) {
            lastStartUs = Math.min(chunk.sequence, previousChunk.sequence);
            if (pendingChunks > 0) {
                pendingChunks--;
            }
        }
    }

    /**
     * Truncated floating-point result of bitrate / 8 × duration / 1000: bitrate 128000 and
     * duration 60000 give 16000 × 60 = 960000. A bitrate of 0 or less gives 0.
     */
    void setSizeFromBitrate(long duration, long bitrate) {
        if (bitrate <= 0) {
            this.size = 0;
            return;
        }
        this.size = (long) (((double) (bitrate) / 8D) * ((double) duration / 1000D));
    }

    /**
     * Sizes the track from the chunk at the end position: duration × 1000 is the override
     * position. Returns false when no source can be built, on any exception, or when there is no
     * such chunk or it has no length, and the caller then uses the bitrate estimate.
     */
    boolean refreshLastChunk(HttpRequestProperties datasourceFactory, long duration) {
        try {
            // Unlike nextChunk this never loads a manifest, so with no manifest set, or with
            // another sourceType, it returns false.
            if (sourceWrapper == null) {
                if (sourceType == 0 && manifest != null) {
                    com.google.android.exoplayer2.source.dash.DefaultDashChunkSource.Factory chunkSourceFactory = new com.google.android.exoplayer2.source.dash.DefaultDashChunkSource.Factory(datasourceFactory);
                    sourceWrapper = buildManifestSource(manifest, bufferIndex, chunkSourceFactory);
                    if (ChunkHelper.isCancelled(this)) {
                        ChunkHelper.releaseManifest(manifest, this);
                    }
                } else if (sourceType == 2 && manifestSource != null) {
                    com.google.android.exoplayer2.source.smoothstreaming.DefaultSsChunkSource.Factory chunkSourceFactory = new com.google.android.exoplayer2.source.smoothstreaming.DefaultSsChunkSource.Factory(datasourceFactory);
                    sourceWrapper = buildDashSource(manifestSource, bufferIndex, chunkSourceFactory);
                    if (ChunkHelper.isCancelled(this)) {
                        ChunkHelper.releaseManifest(manifestSource, this);
                    }
                }
            }
            if (sourceWrapper != null) {
                if (!ChunkHelper.isCancelled(this)) {
                    com.google.android.exoplayer2.source.TrackGroup trackGroup = sourceWrapper.get(representationIndex);
                    DownloadChunk chunk;
                    try {
                        chunk = fetchChunk(datasourceFactory, trackGroup, duration * 1000);
                    } finally {
                        // Runs even when fetchChunk throws. The next nextChunk then starts from 0
                        // with a new chunk source, while sourceWrapper is kept.
                        chunkSource = null;
                        lastStartUs = nextStartUs = 0;
                        lastUri = null;
                        if (chunkQueue != null) {
                            chunkQueue.clear();
                        }
                    }
                    if (chunk != null && chunk.length > 0) {
                        // The size is the end byte of that chunk: position 5000000 and length
                        // 200000 give 5200000.
                        this.size = chunk.position + chunk.length;
                        return true;
                    }
                }
            } else {
                // When track groups exist but ChunkHelper.isCancelled reports true, the method
                // falls through to the final false instead.
                return false;
            }
        } catch (Exception e) {
            // Any exception, including one raised while building the source, is logged and turned
            // into false, so the caller falls back to the bitrate estimate.
            Log.e("TrackDownload", "Error while fetching last chunk: " + e.getMessage(), e);
        }
        return false;
    }

    private static byte[] decodeKid(byte[] encodedData) {
        StringBuilder hexData = new StringBuilder();
        for (int i = 0; i < encodedData.length; i += 2) {
            hexData.append((char) encodedData[i]);
        }
        String clearKey = hexData.toString();
        String b64Kid = clearKey.substring(clearKey.indexOf("<KID>") + 5, clearKey.indexOf("</KID>"));

        byte[] kid = Base64.decode(b64Kid, Base64.DEFAULT);

        // Reverse the byte ordering for the mixed-endian format
        swapBytes(kid, 0, 3);
        swapBytes(kid, 1, 2);
        swapBytes(kid, 4, 5);
        swapBytes(kid, 6, 7);
        return kid;
    }

    private static void swapBytes(byte[] bytes, int index1, int index2) {
        byte temp = bytes[index1];
        bytes[index1] = bytes[index2];
        bytes[index2] = temp;
    }
}
