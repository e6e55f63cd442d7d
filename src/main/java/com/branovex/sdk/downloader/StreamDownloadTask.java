/*
 * Turns a DASH manifest URL into a DownloadInfo. start builds a DownloadInitializer with this
 * object as its listener. createDownload receives the fetched manifest stream, parses it, and runs
 * track selection through ExoPlayer objects. It then builds one TrackDownload per chosen
 * rendition, audio track and text track, and seeds the chunk list with a single chunk for the
 * original URL. onReady and onFailure pass the outcome to the callback given to start; context and
 * mediaSource are set only in start, so createDownload needs start to have run.
 */
package com.branovex.sdk.downloader;

import android.content.Context;
import android.graphics.Point;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;

import com.branovex.android.PlayerSDK;
import com.branovex.android.player.BranovexMpdParser;
import com.branovex.android.player.ExtendedTrackSelector;
import com.branovex.android.player.track.AudioTrack;
import com.branovex.android.player.track.TextTrack;
import com.branovex.android.player.track.VideoQuality;

import java.io.File;
import java.io.IOException;

class StreamDownloadTask extends DownloadRequest implements DownloadInitializer.DownloadListener {
    private final Point videoSize;
    private final boolean trackSelectionEnabled;
    private final int maxBufferSize;
    /**
     * May be null; the short constructor passes null, and it is forwarded unchanged to the
     * initializer.
     */
    private final Looper looper;

    private Context context;
    private DownloadInitializer downloader;
    private String url;
    /**
     * Number of bytes the manifest parser pulled from the stream, recorded in createDownload and
     * passed to DownloadChunk.create.
     */
    private long position;
    private final String downloadId;
    private final String downloadFolder;

    private com.branovex.android.drm.DrmConfiguration drmConfiguration;

    private final boolean mergeVideoTracks;
    /**
     * Always 0 here; used as the period identifier in createLoader.
     */
    private int videoTrackIndex;
    private DownloadCallback listener;
    private com.branovex.android.datasource.HttpRequestProperties mediaSource;

    StreamDownloadTask(Bundle args, boolean trackSelectionEnabled, int maxBufferSize, Point videoSize) {
        this(args, trackSelectionEnabled, maxBufferSize, videoSize, null);
    }

    StreamDownloadTask(Bundle args, boolean trackSelectionEnabled, int maxBufferSize, Point videoSize, Looper looper) {
        super(args);
        url = args.getString("INTENT_URL");
        downloadId = args.getString("INTENT_DOWNLOAD_ID");
        downloadFolder = args.getString("INTENT_DOWNLOAD_FOLDER");
        drmConfiguration = args.getParcelable("INTENT_DRM_CONFIGURATION");
        // Without the flag, the default follows PlayerSDK.hardwareDecodeEnabled; the value drives
        // both parsing and the DownloadInfo.
        mergeVideoTracks = args.getBoolean("INTENT_MERGE_VIDEO_TRACKS", PlayerSDK.hardwareDecodeEnabled);
        this.trackSelectionEnabled = trackSelectionEnabled;
        this.maxBufferSize = maxBufferSize;
        this.videoSize = videoSize;
        this.looper = looper;
        this.videoTrackIndex = 0;
    }


    @Override
    void start(Context context, com.branovex.android.datasource.HttpRequestProperties mediaSource, DownloadCallback listener) {
        applyParams(mediaSource);
        // Fields are filled before downloader.start so the listener callbacks find context,
        // mediaSource and listener already set.
        this.context = context;
        this.mediaSource = mediaSource;
        this.listener = listener;
        // The initializer receives the original args and the looper as well.
        this.downloader = new DownloadInitializer(context, mediaSource, this, args, looper);
        downloader.start(url);
    }

    @Override
    public void onFailure(Exception e) {
        if (listener != null) {
            listener.onError(e);
        }
    }

    @Override
    public void onReady(DownloadInfo download) {
        // Without a callback the result is dropped, and addSubtitles is not run either.
        if (listener != null) {
            addSubtitles(download);
            listener.onComplete(download);
        }
    }

    /**
     * mediaSource must already be set by start; its request properties and default properties are
     * copied into the download's two bundles.
     */
    @Override
    public DownloadInfo createDownload(String baseUrl, DataSourceInputStream inputStream) throws IOException, InterruptedException {
        com.google.android.exoplayer2.source.dash.manifest.DashManifest manifest = new BranovexMpdParser(PlayerSDK.verboseLogging, mergeVideoTracks).parse(Uri.parse(baseUrl), inputStream);
        // Read after parsing so it reflects every byte the parser consumed.
        this.position = inputStream.getPosition();

        DownloadInfo download = new DownloadInfo(downloadId, baseUrl, new File(downloadFolder), mergeVideoTracks);
        download.setRequestParamsMap(mediaSource.getRequestProperties());
        download.setExtraParamsMap(mediaSource.getDefaultRequestProperties());
        download.setDrmConfiguration(drmConfiguration);
        download.setContentType(0);

        com.google.android.exoplayer2.source.dash.DefaultDashChunkSource.Factory format = new com.google.android.exoplayer2.source.dash.DefaultDashChunkSource.Factory(mediaSource);
        com.google.android.exoplayer2.source.TrackGroupArray loader = createLoader(manifest, videoTrackIndex, format);
        // If no renderers or no selection result come back, the download keeps no tracks or
        // handlers and holds just the manifest chunk.
        com.google.android.exoplayer2.Renderer[] renderers = ChunkUtils.createRenderers(context, 0, drmConfiguration);

        if (renderers != null) {
            ExtendedTrackSelector.SelectionInfo result = ChunkUtils.createChunkModel(context, renderers, loader, maxBufferSize, videoSize, !trackSelectionEnabled);
            if (result != null) {
                if (result.selectedVideoGroup != null) {
                    // One handler per quality in the selected group, in the same order as the
                    // rendition list stored below, so videoTrackHandlers[i] matches renditions[i]
                    // as findNextSegment requires.
                    TrackDownload[] videoHandler = new TrackDownload[result.selectedVideoGroup.getQualities().size()];
                    for (int i = 0; i < videoHandler.length; i++) {
                        VideoQuality rendition = result.selectedVideoGroup.getQualities().get(i);
                        videoHandler[i] = new TrackDownload(result.selectedVideoGroup, rendition, 0);
                        videoHandler[i].manifest = manifest;
                        videoHandler[i].isLive = trackSelectionEnabled;
                        // When refreshLastChunk reports false, the size is estimated from the
                        // manifest duration and the rendition bitrate instead.
                        if (!videoHandler[i].refreshLastChunk(mediaSource, manifest.durationMs)) {
                            // Estimate size
                            videoHandler[i].setSizeFromBitrate(manifest.durationMs, rendition.getBitrate());
                        }
                    }
                    download.setRenditionList(result.selectedVideoGroup.getQualities());
                    download.setVideoTrackHandlers(videoHandler);
                }

                //Audio tracks
                TrackDownload[] audioHandler = new TrackDownload[result.trackCollection.getAudioTracks().size()];
                // Audio tracks are stored through setVideoTrackList and their handlers through
                // setAudioTrackHandlers, the arrays that findNextSegment pairs with the selected
                // video track indices.
                for (int i = 0; i < audioHandler.length; i++) {
                    AudioTrack track = result.trackCollection.getAudioTracks().get(i);
                    audioHandler[i] = new TrackDownload(track, 0);
                    audioHandler[i].manifest = manifest;
                    if (!audioHandler[i].refreshLastChunk(mediaSource, manifest.durationMs)) {
                        // Estimate size
                        audioHandler[i].setSizeFromBitrate(manifest.durationMs, track.getBitrate());
                    }
                }
                download.setVideoTrackList(result.trackCollection.getAudioTracks());
                download.setAudioTrackHandlers(audioHandler);

                //Text tracks
                TrackDownload[] textTrackHandler = new TrackDownload[result.trackCollection.getTextTracks().size()];
                // Text tracks go through setAudioTrackList and setTextTrackHandlers; when
                // refreshLastChunk gives no size, they are estimated with a fixed bitrate of 1000.
                for (int i = 0; i < textTrackHandler.length; i++) {
                    TextTrack track = result.trackCollection.getTextTracks().get(i);
                    textTrackHandler[i] = new TrackDownload(track, 0);
                    textTrackHandler[i].manifest = manifest;
                    if (!textTrackHandler[i].refreshLastChunk(mediaSource, manifest.durationMs)) {
                        // Estimate size
                        textTrackHandler[i].setSizeFromBitrate(manifest.durationMs, 1000L);
                    }
                }
                download.setAudioTrackList(result.trackCollection.getTextTracks());
                download.setTextTrackHandlers(textTrackHandler);
            }
        }

        attachSegments(download);

        return download;
    }

    private void attachSegments(DownloadInfo download) throws IOException, InterruptedException {
        // Exactly one chunk is created; setSegments below replaces any earlier list rather than
        // appending.
        DownloadChunk[] chunks = new DownloadChunk[]{createSegment()};
        for (DownloadChunk chunk : chunks) {
            chunk.index = download.nextSegmentIndex();
            chunk.filePath = DownloadChunk.resolveFile(chunk, download.getLocalBaseFolder().getAbsolutePath(), null).getAbsolutePath();
            if (chunk.mediaType == 3) {
                download.setLocalPath(chunk.filePath);
            }
        }
        download.setSegments(chunks);
    }

    private DownloadChunk createSegment() {
        return DownloadChunk.create(url, 3, 4, position);
    }

    /**
     * Builds a DASH media source from the already-parsed manifest and prepares it with a caller
     * that ignores timeline updates. It then creates a period for the given identifier with an
     * allocator of 65,536-byte allocations and start position 0. The period's track groups are
     * returned for track selection.
     */
    private com.google.android.exoplayer2.source.TrackGroupArray createLoader(com.google.android.exoplayer2.source.dash.manifest.DashManifest manifest, int subPeriodIndex, com.google.android.exoplayer2.source.dash.DefaultDashChunkSource.Factory formatEvaluatorFactory) {
        com.google.android.exoplayer2.source.dash.DashMediaSource dashChunkSource = new com.google.android.exoplayer2.source.dash.DashMediaSource.Factory(formatEvaluatorFactory, null).createMediaSource(manifest);
        com.google.android.exoplayer2.source.MediaSource.MediaPeriodId streamSelector = new com.google.android.exoplayer2.source.MediaSource.MediaPeriodId(subPeriodIndex);
        dashChunkSource.prepareSource(new com.google.android.exoplayer2.source.MediaSource.MediaSourceCaller() {
            @Override
            public void onSourceInfoRefreshed(com.google.android.exoplayer2.source.MediaSource chunk, com.google.android.exoplayer2.Timeline timeline) {
                // ignored
            }
        }, null);
        return dashChunkSource.createPeriod(streamSelector, new com.google.android.exoplayer2.upstream.DefaultAllocator(true, 65536), 0).getTrackGroups();
    }

}
