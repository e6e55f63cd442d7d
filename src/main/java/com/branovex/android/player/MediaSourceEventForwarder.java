/*
 * Translates ExoPlayer media source events into player notifications through the OfflineKeyStore
 * passed at construction. Load started, completed and canceled events, and load errors, reach its
 * PlayerEventDispatcher only when mapTrackType recognises the ExoPlayer track type; the same
 * method also renumbers the type into the player's own track numbering. Downstream format changes
 * go instead to the key store's audio or video format handlers, and a multiplexed format is first
 * reduced to its video codecs. Load errors are wrapped as warning-severity PlayerExceptions around
 * an HttpException.
 */
package com.branovex.android.player;

import android.util.Pair;

import com.branovex.android.datasource.ConnectivityRetryException;
import com.branovex.android.player.error.HttpException;
import com.branovex.android.player.error.PlayerException;
import com.google.android.exoplayer2.Format;
import com.google.android.exoplayer2.source.LoadEventInfo;
import com.google.android.exoplayer2.source.MediaLoadData;

import java.io.IOException;

/**
 * Forwards media source load and format events to the player.
 *
 */
class MediaSourceEventForwarder implements com.google.android.exoplayer2.source.MediaSourceEventListener {

    /**
     * Provides both the event dispatcher and the format-change handlers.
     */
    private final OfflineKeyStore playerContext;

    MediaSourceEventForwarder(OfflineKeyStore playerContext) {
        this.playerContext = playerContext;
    }


    @Override
    public void onLoadStarted(int windowIndex, com.google.android.exoplayer2.source.MediaSource.MediaPeriodId mediaPeriodId,
            LoadEventInfo loadEventInfo, MediaLoadData mediaLoadData) {
        // Only the requested length of this data spec is dispatched, not the number of bytes
        // actually loaded.
        com.google.android.exoplayer2.upstream.DataSpec chunk = loadEventInfo.dataSpec;
        int dataType = mediaLoadData.dataType;
        int trackType = mediaLoadData.trackType;
        Format format = mediaLoadData.trackFormat;
        int formatEvaluatorTrigger = mediaLoadData.trackSelectionReason;
        // Although their names end in Us, these hold MediaLoadData's media times in milliseconds,
        // and that is what the dispatcher receives.
        long trackStartPositionUs = mediaLoadData.mediaStartTimeMs;
        long trackEndPositionUs = mediaLoadData.mediaEndTimeMs;
        // Events for track types other than audio, video and text are dropped.
        Pair<Boolean, Integer> type = mapTrackType(trackType);
        if (type.first) {
            playerContext.getPlayerEventDispatcher().dispatchLoadStarted(type.second, chunk.length, dataType,
                    formatEvaluatorTrigger, format, trackStartPositionUs, trackEndPositionUs);
        }
    }

    @Override
    public void onLoadCompleted(int windowIndex, com.google.android.exoplayer2.source.MediaSource.MediaPeriodId mediaPeriodId,
            LoadEventInfo loadEventInfo, MediaLoadData mediaLoadData) {
        int dataType = mediaLoadData.dataType;
        int trackType = mediaLoadData.trackType;
        Format format = mediaLoadData.trackFormat;
        int formatEvaluatorTrigger = mediaLoadData.trackSelectionReason;
        long trackStartPositionUs = mediaLoadData.mediaStartTimeMs;
        long trackEndPositionUs = mediaLoadData.mediaEndTimeMs;
        // The values sent as load start and end are the event's elapsed realtime and the load's
        // duration, not two timestamps.
        long loadStartTimeMs = loadEventInfo.elapsedRealtimeMs;
        long loadEndTimeMs = loadEventInfo.loadDurationMs;
        long bytesLoaded = loadEventInfo.bytesLoaded;
        Pair<Boolean, Integer> type = mapTrackType(trackType);
        if (type.first) {
            playerContext.getPlayerEventDispatcher().dispatchLoadCompleted(type.second, bytesLoaded, dataType,
                    formatEvaluatorTrigger, format, trackStartPositionUs, trackEndPositionUs, loadStartTimeMs, loadEndTimeMs);
        }
    }

    @Override
    public void onLoadCanceled(int windowIndex, com.google.android.exoplayer2.source.MediaSource.MediaPeriodId mediaPeriodId,
            LoadEventInfo loadEventInfo, MediaLoadData mediaLoadData) {
        int trackType = mediaLoadData.trackType;
        long bytesDownloaded = loadEventInfo.bytesLoaded;
        Pair<Boolean, Integer> type = mapTrackType(trackType);
        if (type.first) {
            // Only the bytes loaded before cancellation are reported.
            playerContext.getPlayerEventDispatcher().dispatchTrackEvent(type.second, bytesDownloaded);
        }
    }

    @Override
    public void onDownstreamFormatChanged(int windowIndex, com.google.android.exoplayer2.source.MediaSource.MediaPeriodId mediaPeriodId,
            MediaLoadData mediaLoadData) {
        int downloadType = mediaLoadData.trackType;
        Format format = mediaLoadData.trackFormat;
        int formatEvaluatorTrigger = mediaLoadData.trackSelectionReason;
        long mediaTimeMs = mediaLoadData.mediaStartTimeMs;
        // This switch uses ExoPlayer's raw numbering (1 audio, 2 video, 0 default), not the mapped
        // numbering, so text and other types cause no format callback here.
        switch (downloadType) {
            case 1:
                playerContext.onAudioFormatChanged(format, formatEvaluatorTrigger, mediaTimeMs);
                break;
            case 2:
                playerContext.onVideoFormatChanged(format, formatEvaluatorTrigger, mediaTimeMs);
                break;
            case 0:
                // A default-type format may be null and is then ignored; otherwise it is treated
                // as video after non-video codecs are removed.
                if(format != null) {
                    playerContext.onVideoFormatChanged(filterSupportedCodecs(format), formatEvaluatorTrigger, mediaTimeMs);
                }
                break;
        }
    }

    @Override
    public void onLoadError(int windowIndex, com.google.android.exoplayer2.source.MediaSource.MediaPeriodId mediaPeriodId,
            LoadEventInfo loadEventInfo, MediaLoadData mediaLoadData, IOException exception, boolean wasCanceled) {
        int trackType = mediaLoadData.trackType;
        if(exception instanceof ConnectivityRetryException){
            // we have already notified about this
            return;
        }
        Pair<Boolean, Integer> type = mapTrackType(trackType);
        if(type.first){
            // The error has warning severity, its message is the track label followed by "
            // download error: ", and the original IOException is kept inside the HttpException.
            // The wasCanceled flag is not consulted.
            HttpException httpException = new HttpException(type.second, exception);
            PlayerException playerException = new PlayerException(PlayerException.SEVERITY_WARNING,
                    PlayerException.TYPE_DOWNLOAD_ERROR, OfflineKeyStore.trackLabel(type.second) + " download error: ",
                    httpException);
            playerContext.getPlayerEventDispatcher().dispatchError(playerException);
        }
    }

    /**
     * Maps ExoPlayer audio 1 to 1, video 2 to 0 and text 3 to 2; any other value gives (false,
     * -1). For example, video load events reach the dispatcher with track type 0. The Boolean
     * decides whether an event is forwarded.
     */
    private Pair<Boolean, Integer> mapTrackType(int exoTrackType){
        boolean isMessageValid = true;
        int trackType = -1;
        switch (exoTrackType){
            case 1:
                trackType = 1;
                break;
            case 2:
                trackType = 0;
                break;
            case 3:
                trackType = 2;
                break;
            default:
                isMessageValid = false;
                break;
        }
        return new Pair<>(isMessageValid, trackType);
    }

    /**
     * Rebuilds a video-only format from a possibly multiplexed one. For example, codecs
     * "avc1.4d401f, mp4a.40.2" become "avc1.4d401f", and the MIME type is derived from what is
     * kept. With null codecs, the codecs and MIME lookup both get null; with no video codec, the
     * codecs string is empty. Only id, bitrate, max input size, size, frame rate, initialization
     * data and DRM init data carry over.
     */
    private Format filterSupportedCodecs(Format originalFormat){
        String supportedCodecs = null;
        if(originalFormat.codecs != null){
            // Splits on commas together with their surrounding spaces; trailing whitespace at the
            // end is matched too and dropped, because split discards trailing empty strings.
            String[] streamCodecs = originalFormat.codecs.split("(\\s*,\\s*)|(\\s*$)");
            StringBuilder otherCodecsBuilder = new StringBuilder();
            for(String codecString : streamCodecs) {
                // keep only the video codecs of a multiplexed stream
                if (com.google.android.exoplayer2.util.MimeTypes.getTrackTypeOfCodec(codecString) == 2) {
                    if(otherCodecsBuilder.length() > 0){
                        otherCodecsBuilder.append(",");
                    }
                    otherCodecsBuilder.append(codecString);
                }
            }
            supportedCodecs = otherCodecsBuilder.toString();
        }
        com.google.android.exoplayer2.Format newFormat = com.google.android.exoplayer2.Format.createVideoSampleFormat(
                originalFormat.id,
                com.google.android.exoplayer2.util.MimeTypes.getVideoMediaMimeType(supportedCodecs),
                supportedCodecs,
                originalFormat.bitrate,
                originalFormat.maxInputSize,
                originalFormat.width,
                originalFormat.height,
                originalFormat.frameRate,
                originalFormat.initializationData,
                originalFormat.drmInitData
        );
        return newFormat;
    }
}
