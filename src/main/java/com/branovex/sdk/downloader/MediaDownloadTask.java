/*
 * Parses a SmoothStreaming manifest and turns it into a DownloadInfo that holds per-track download
 * handlers and one manifest segment. start() stores the context, request properties and callback,
 * then creates a DownloadInitializer with this object as its listener and hands it the source URL.
 * createDownload builds the track groups of the period, lets ChunkUtils pick renderers and tracks,
 * and gives each quality of the selected video group, each audio track and each text track a
 * TrackDownload. Each handler is sized from its last chunk, or from a bitrate estimate when that
 * fails. onReady and onFailure reach the callback only after start() has supplied one.
 */
package com.branovex.sdk.downloader;

import android.content.Context;
import android.graphics.Point;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;

import com.branovex.android.datasource.HttpRequestProperties;
import com.branovex.android.drm.DrmConfiguration;
import com.branovex.android.player.ExtendedTrackSelector;
import com.branovex.android.player.track.AudioTrack;
import com.branovex.android.player.track.TextTrack;
import com.branovex.android.player.track.TrackModel;
import com.branovex.android.player.track.VideoQuality;
import com.branovex.android.player.track.VideoTrack;

import java.io.File;
import java.io.IOException;

/**
 * Loads a manifest and creates a DownloadInfo object from it.
 */
class MediaDownloadTask extends DownloadRequest implements DownloadInitializer.DownloadListener {
    /**
     * Passed negated to ChunkUtils.createChunkModel and copied into the isLive flag of each video
     * handler.
     */
    private final boolean restricted;
    private final Point maxSize;
    private final int maxWidth;
    /**
     * Null when the four-argument constructor is used; handed unchanged to the
     * DownloadInitializer.
     */
    private final Looper looper;
    private final String downloadFolder;
    private final String downloadId;
    private String url;
    private DownloadInitializer loader;
    private DownloadCallback listener;
    private Context context;
    /**
     * Stream offset reached once the manifest has been parsed; createRequest uses it for the
     * manifest segment.
     */
    private long startPosition;
    /**
     * Never changed after the constructor, so buildSource always reads period 0.
     */
    private int bufferIndex;
    private HttpRequestProperties dataSource;
    private DrmConfiguration drmConfiguration;

    MediaDownloadTask(Bundle bundle, boolean restricted, int maxWidth, Point maxSize) {
        // Delegates with a null looper.
        this(bundle, restricted, maxWidth, maxSize, null);
    }

    MediaDownloadTask(Bundle bundle, boolean restricted, int maxWidth, Point maxSize, Looper looper) {
        super(bundle);
        // A missing key yields null; a null folder makes new File(downloadFolder) in
        // createDownload throw NullPointerException.
        this.url = bundle.getString("INTENT_URL");
        this.downloadId = bundle.getString("INTENT_DOWNLOAD_ID");
        this.downloadFolder = bundle.getString("INTENT_DOWNLOAD_FOLDER");
        this.drmConfiguration = bundle.getParcelable("INTENT_DRM_CONFIGURATION");

        this.restricted = restricted;
        this.maxWidth = maxWidth;
        this.maxSize = maxSize;
        this.looper = looper;
        bufferIndex = 0;
    }

    /**
     * Will start the parsing and download creation of a DownloadInfo object
     */
    @Override
    void start(Context context, HttpRequestProperties datasource, DownloadCallback listener) {
        // The fields are stored before the loader starts because createDownload reads context and
        // dataSource.
        applyParams(datasource);
        this.context = context;
        this.dataSource = datasource;
        this.listener = listener;
        // args comes from DownloadRequest; each start call creates a new initializer and replaces
        // the earlier one.
        this.loader = new DownloadInitializer(context, datasource, this, args, looper);
        loader.start(url);
    }

    @Override
    public void onFailure(Exception throwable) {
        // Before start() the listener is null, so errors are dropped.
        if (listener != null) {
            listener.onError(throwable);
        }
    }

    @Override
    public void onReady(DownloadInfo downloadInfo) {
        if (listener != null) {
            // Subtitles are attached before onComplete so the callback sees them; with no listener
            // nothing is added.
            addSubtitles(downloadInfo);
            listener.onComplete(downloadInfo);
        }
    }

    @Override
    public DownloadInfo createDownload(String manifestUrl, DataSourceInputStream inputStream) throws IOException, InterruptedException {
        String text = manifestUrl;
        // The manifest URL is both the parser's base URI and the remote URL stored in the
        // DownloadInfo.
        com.google.android.exoplayer2.source.smoothstreaming.manifest.SsManifest manifestSource = new com.google.android.exoplayer2.source.smoothstreaming.manifest.SsManifestParser().parse(Uri.parse(text), inputStream);
        // save the offset of the stream
        startPosition = inputStream.getPosition();
        // create the download info
        DownloadInfo download = new DownloadInfo(downloadId, text, new File(downloadFolder), false);
        // May be null when the bundle carried no DRM configuration.
        download.setDrmConfiguration(drmConfiguration);
        download.setContentType(2);
        // build the track groups
        com.google.android.exoplayer2.source.smoothstreaming.DefaultSsChunkSource.Factory chunkSourceFactory = new com.google.android.exoplayer2.source.smoothstreaming.DefaultSsChunkSource.Factory(dataSource);
        // The track groups come from a chunk source factory that uses the same request properties
        // as the download.
        com.google.android.exoplayer2.source.TrackGroupArray sourceWrapper = buildSource(manifestSource, bufferIndex, chunkSourceFactory);
        // select the video / audio / text
        final com.google.android.exoplayer2.Renderer[] renderers = ChunkUtils.createRenderers(context, 2, drmConfiguration);
        if (renderers != null) {
            // A null SelectionInfo also leaves every handler array unset.
            ExtendedTrackSelector.SelectionInfo selectionInfo = ChunkUtils.createChunkModel(context, renderers, sourceWrapper, maxWidth, maxSize, !this.restricted);
            if (selectionInfo != null) {
                VideoTrack videoTrack = selectionInfo.selectedVideoGroup;
                if (videoTrack != null) {
                    // One handler per quality of the selected group, so a group with 3 qualities
                    // gets 3 independently sized handlers.
                    TrackDownload[] trackHandlers = new TrackDownload[videoTrack.getQualities().size()];
                    for (int i = 0; i < trackHandlers.length; i++) {
                        VideoQuality videoQuality = videoTrack.getQualities().get(i);
                        trackHandlers[i] = new TrackDownload(videoTrack, videoQuality, 2);
                        trackHandlers[i].manifestSource = manifestSource;
                        trackHandlers[i].isLive = this.restricted;
                        // durationUs divided by 1000 is passed as the duration. If the last chunk cannot
                        // be sized, the size is estimated from the bitrate.
                        boolean ok = trackHandlers[i].refreshLastChunk(dataSource, manifestSource.durationUs / 1000L);
                        if (!ok) {
                            // For durationUs 120000000 and a quality bitrate of 800000, the
                            // estimate is 800000 / 8 × 120000 / 1000 = 100000 × 120 = 12000000.
                            trackHandlers[i].setSizeFromBitrate(manifestSource.durationUs / 1000L, videoQuality.getBitrate());
                        }
                    }
                    // The rendition list and the handler array share the same order, so index i of
                    // one matches index i of the other.
                    download.setRenditionList(videoTrack.getQualities());
                    download.setVideoTrackHandlers(trackHandlers);
                }
                // Audio and text handlers are built from trackCollection whether or not a video
                // group was selected.
                TrackModel trackModel = selectionInfo.trackCollection;
                // fill in the audio tracks, text tracks
                TrackDownload[] trackHandlers = new TrackDownload[trackModel.getAudioTracks().size()];
                for (int i = 0; i < trackHandlers.length; i++) {
                    AudioTrack audioTrack = trackModel.getAudioTracks().get(i);
                    trackHandlers[i] = new TrackDownload(audioTrack, 2);
                    trackHandlers[i].manifestSource = manifestSource;
                    // Same sizing path as video: ask for the chunk at the end time, and fall back
                    // to the track's own bitrate.
                    boolean ok = trackHandlers[i].refreshLastChunk(dataSource, manifestSource.durationUs / 1000L);
                    if (!ok) {
                        trackHandlers[i].setSizeFromBitrate(manifestSource.durationUs / 1000L, audioTrack.getBitrate());
                    }
                }
                download.setVideoTrackList(trackModel.getAudioTracks());
                download.setAudioTrackHandlers(trackHandlers);
                trackHandlers = new TrackDownload[trackModel.getTextTracks().size()];
                for (int i = 0; i < trackHandlers.length; i++) {
                    TextTrack textTrack = trackModel.getTextTracks().get(i);
                    trackHandlers[i] = new TrackDownload(textTrack, 2);
                    trackHandlers[i].manifestSource = manifestSource;
                    boolean ok = trackHandlers[i].refreshLastChunk(dataSource, manifestSource.durationUs / 1000L);
                    if (!ok) {
                        // Text tracks have no bitrate here, so 1000 is used; for 120000 ms that
                        // gives 125 × 120 = 15000.
                        trackHandlers[i].setSizeFromBitrate(manifestSource.durationUs / 1000L, 1000L);
                    }
                }
                download.setAudioTrackList(trackModel.getTextTracks());
                download.setTextTrackHandlers(trackHandlers);
            }
        }
        // Runs even when no tracks were chosen, so every DownloadInfo gets the manifest segment.
        setChunks(download);
        return download;
    }

    /**
     * Adds exactly one segment, the request from createRequest. Its index comes from
     * downloadInfo.nextSegmentIndex() and its file path is resolved under the local base folder
     * with no common ancestor. Because createRequest always uses media type 3, that path also
     * becomes the DownloadInfo's local path.
     */
    private void setChunks(DownloadInfo downloadInfo) throws IOException, InterruptedException {
        DownloadChunk[] chunks = new DownloadChunk[]{createRequest()};
        for (DownloadChunk chunk : chunks) {
            chunk.index = downloadInfo.nextSegmentIndex();
            chunk.filePath = DownloadChunk.resolveFile(chunk, downloadInfo.getLocalBaseFolder().getAbsolutePath(), null).getAbsolutePath();
            if (chunk.mediaType == 3) {
                downloadInfo.setLocalPath(chunk.filePath);
            }
        }
        downloadInfo.setSegments(chunks);
    }

    /**
     * The timeline callback is empty; the parsed manifest is given directly. The period for
     * bufferIndex is created and its getTrackGroups() result returned.
     */
    private com.google.android.exoplayer2.source.TrackGroupArray buildSource(com.google.android.exoplayer2.source.smoothstreaming.manifest.SsManifest manifest, int bufferIndex, com.google.android.exoplayer2.source.smoothstreaming.SsChunkSource.Factory chunkSourceFactory) {
        com.google.android.exoplayer2.source.smoothstreaming.SsMediaSource mediaSource = new com.google.android.exoplayer2.source.smoothstreaming.SsMediaSource.Factory(chunkSourceFactory, null).createMediaSource(manifest);

        com.google.android.exoplayer2.source.MediaSource.MediaSourceCaller sourceCaller = new com.google.android.exoplayer2.source.MediaSource.MediaSourceCaller() {
            @Override
            public void onSourceInfoRefreshed(com.google.android.exoplayer2.source.MediaSource source, com.google.android.exoplayer2.Timeline timeline) {

            }
        };
        mediaSource.prepareSource(sourceCaller, null);

        // 65536 is the allocator's segment size; the period starts at position 0 and is not kept
        // once its groups are read.
        return mediaSource.createPeriod(new com.google.android.exoplayer2.source.MediaSource.MediaPeriodId(bufferIndex), new com.google.android.exoplayer2.upstream.DefaultAllocator(true, 65536), 0).getTrackGroups();
    }

    /**
     * Builds the manifest segment request from the source URL with media type 3, chunk type 4 and
     * the offset saved after parsing.
     */
    private DownloadChunk createRequest() {
        return DownloadChunk.create(url, 3, 4, startPosition);
    }

}
