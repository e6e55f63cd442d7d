package com.branovex.sdk.downloader;

import android.net.Uri;
import android.os.Bundle;

import com.branovex.android.drm.DrmConfiguration;
import com.branovex.android.drm.DrmTodayConfiguration;
import com.branovex.android.drm.DrmType;
import com.branovex.android.player.track.AudioTrack;
import com.branovex.android.player.track.BaseTrack;
import com.branovex.android.player.track.TextTrack;
import com.branovex.android.player.track.VideoQuality;
import com.branovex.android.util.TrackIndices;
import com.google.android.exoplayer2.Format;

import java.io.File;

/**
 * Converts between downloader model objects and DownloadProtos records in both directions. Each pair
 * of mappers must read a value back from the same stored field it was written to, whatever the
 * field names say. Otherwise saved downloads restore with values in the wrong places.
 */
class DownloadMapper {
    /**
     * Reads the stored fields in the pairing toChunkInfo uses: bytesLoaded comes from duration,
     * filePath from checksum and completed from keyFrame. A null record gives a null chunk.
     */
    static DownloadChunk toDownloadChunk(DownloadProtos.ChunkInfo chunk) {
        if (chunk == null) return null;
        // The constructor receives uri, sampleRate, bitDepth, offset, ptsUs, dtsUs and length in
        // that order, the same fields toChunkInfo fills from mediaType, chunkType, sequence,
        // endOffset, position and length.
        DownloadChunk downloadChunk = new DownloadChunk(Uri.parse(chunk.uri), chunk.sampleRate, chunk.bitDepth, chunk.offset, chunk.ptsUs, chunk.dtsUs, chunk.length);
        downloadChunk.bytesLoaded = chunk.duration;
        downloadChunk.filePath = chunk.checksum;
        downloadChunk.index = chunk.index;
        downloadChunk.trackIndex = chunk.trackIndex;
        downloadChunk.completed = chunk.keyFrame;
        return downloadChunk;
    }

    static DownloadProtos.ChunkInfo toChunkInfo(DownloadChunk chunk) {
        if (chunk == null) return null;
        DownloadProtos.ChunkInfo chunkInfo = new DownloadProtos.ChunkInfo();
        chunkInfo.uri = chunk.uri.toString();
        chunkInfo.sampleRate = chunk.mediaType;
        chunkInfo.bitDepth = chunk.chunkType;
        chunkInfo.offset = chunk.sequence;
        chunkInfo.ptsUs = chunk.endOffset;
        chunkInfo.dtsUs = chunk.position;
        chunkInfo.length = chunk.length;
        chunkInfo.duration = chunk.bytesLoaded;
        chunkInfo.checksum = chunk.filePath;
        chunkInfo.index = chunk.index;
        chunkInfo.trackIndex = chunk.trackIndex;
        chunkInfo.keyFrame = chunk.completed;
        return chunkInfo;
    }

    /**
     * Rebuilds a download from the record written by toManifestData. The fourth constructor
     * argument comes from live, which toManifestData fills from isMergeTracks, and the base folder
     * is rebuilt as a File from the absolute path kept in licenseUrl.
     */
    static DownloadInfo toDownloadInfo(DownloadProtos.ManifestData data) {
        if (data == null) return null;
        DownloadInfo downloadInfo = new DownloadInfo(data.id, data.sessionId, new File(data.licenseUrl), data.live);
        downloadInfo.setSelectedIndex(data.bitrate);
        // An empty stored index array is restored as null, so an empty selection does not come
        // back as an empty array.
        downloadInfo.setSelectedVideoTrackIndices(data.keyIndices.length == 0 ? null : data.keyIndices);
        downloadInfo.setSelectedAudioTrackIndices(data.altKeyIndices.length == 0 ? null : data.altKeyIndices);
        // Video tracks are stored as AudioTrackInfo records in audioTracks and audio tracks as
        // TrackInfo records in textTracks, matching the writers toManifestData calls.
        downloadInfo.setVideoTracks(toAudioTracks(data.audioTracks));
        downloadInfo.setAudioTracks(toTextTracks(data.textTracks));
        downloadInfo.setSegments(toChunks(data.chunks));
        // baseUrl holds the local URL; an unset value reads as empty and is restored as null.
        downloadInfo.setLocalPath(data.baseUrl.isEmpty() ? null : data.baseUrl);
        downloadInfo.setRenditions(toVideoQualities(data.videoTracks));
        downloadInfo.setVideoTrackHandlers(toTrackDownloads(data.videoSegments));
        downloadInfo.setAudioTrackHandlers(toTrackDownloads(data.audioSegments));
        downloadInfo.setTextTrackHandlers(toTrackDownloads(data.textSegments));
        // urlInfo is checked before drmInfo, so a plain DrmConfiguration wins if both are set.
        // toManifestData writes only one of them.
        if (data.urlInfo != null) {
            downloadInfo.setDrmConfiguration(toDrmConfiguration(data.urlInfo));
        } else if (data.drmInfo != null) {
            downloadInfo.setDrmConfiguration(toDrmTodayConfiguration(data.drmInfo));
        }
        // contentType is kept in order, and the downloaded byte count is read from totalDuration,
        // which toManifestData fills from getTotalSize().
        downloadInfo.setState(data.state);
        downloadInfo.setContentType(data.order);
        downloadInfo.setDownloadedBytes(data.totalDuration);
        // Request params come from the StringPair array and extra params from the KeyValuePair
        // array; when none were stored the Bundle is null rather than empty.
        downloadInfo.setRequestParams(toBundle(data.attributes));
        downloadInfo.setExtraParams(toBundle(data.pairs));
        return downloadInfo;
    }

    /**
     * Copies each pair into the Bundle as a string, skipping pairs whose key or value is null. A
     * later pair with the same key overwrites the earlier one, and a null or empty array yields
     * null.
     */
    private static Bundle toBundle(DownloadProtos.ManifestData.KeyValuePair[] pairs) {
        if (pairs == null || pairs.length == 0)
            return null;
        Bundle bundle = new Bundle();
        for (DownloadProtos.ManifestData.KeyValuePair pair : pairs) {
            if (pair.key == null || pair.value == null) continue;
            bundle.putString(pair.key, pair.value);
        }
        return bundle;
    }

    /**
     * Same rules as the KeyValuePair overload. Request params and extra params are stored in
     * different record types, so each needs its own overload.
     */
    private static Bundle toBundle(DownloadProtos.ManifestData.StringPair[] attributes) {
        if (attributes == null || attributes.length == 0)
            return null;
        Bundle bundle = new Bundle();
        for (DownloadProtos.ManifestData.StringPair attr : attributes) {
            if (attr.key == null || attr.value == null) continue;
            bundle.putString(attr.key, attr.value);
        }
        return bundle;
    }

    /**
     * Maps each record to an AudioTrack at the same position; a null entry stays null, and a null
     * or empty array yields null.
     */
    static AudioTrack[] toAudioTracks(DownloadProtos.AudioTrackInfo[] audioTracks) {
        if (audioTracks == null) return null;
        if (audioTracks.length == 0) return null;
        AudioTrack[] toAudioTracks = new AudioTrack[audioTracks.length];
        for (int i = 0; i < toAudioTracks.length; i++) {
            toAudioTracks[i] = toAudioTrack(audioTracks[i]);
        }
        return toAudioTracks;
    }

    static TrackDownload toTrackDownload(DownloadProtos.SegmentInfo segment) {
        if (segment == null) return null;
        // flags is unpacked type index first, then group index, matching toSegmentInfo, which
        // packs representationIndex as the type index and trackIdx as the group index. The other
        // arguments come from startTime, type, codec, encrypted, duration, keyFrame, order and
        // size, which toSegmentInfo fills from lastStartUs, type, trackIndex, isLive, startOffset,
        // the finished check, sourceType and size.
        return new TrackDownload(segment.startTime, segment.type, TrackIndices.unpackTypeIndex(segment.flags), TrackIndices.unpackGroupIndex(segment.flags), segment.codec, segment.encrypted, segment.duration, segment.keyFrame, segment.order, segment.size);
    }

    static TextTrack[] toTextTracks(DownloadProtos.TrackInfo[] textTracks) {
        if (textTracks == null) return null;
        if (textTracks.length == 0) return null;
        TextTrack[] toTextTracks = new TextTrack[textTracks.length];
        for (int i = 0; i < toTextTracks.length; i++) {
            toTextTracks[i] = toTextTrack(textTracks[i]);
        }
        return toTextTracks;
    }

    /**
     * Same position-preserving rule as toAudioTracks: null entries stay null, and a null or empty
     * array yields null.
     */
    static DownloadChunk[] toChunks(DownloadProtos.ChunkInfo[] chunks) {
        if (chunks == null) return null;
        if (chunks.length == 0) return null;
        DownloadChunk[] chunksArray = new DownloadChunk[chunks.length];
        for (int i = 0; i < chunksArray.length; i++) {
            chunksArray[i] = toDownloadChunk(chunks[i]);
        }
        return chunksArray;
    }

    static DownloadProtos.ManifestData toManifestData(DownloadInfo info) {
        if (info == null) return null;
        DownloadProtos.ManifestData manifestData = new DownloadProtos.ManifestData();
        manifestData.id = info.getId();
        manifestData.sessionId = info.getRemoteUrl();
        // getLocalBaseFolder() must be non-null, since its path is read without a check; sessionId
        // carries the remote URL.
        manifestData.licenseUrl = info.getLocalBaseFolder().getAbsolutePath();
        if (info.getLocalUrl() != null)
            manifestData.baseUrl = info.getLocalUrl();
        manifestData.audioTracks = toAudioTrackInfos(info.getVideoTracks());
        manifestData.textTracks = toTextTrackInfos(info.getAudioTracks());
        manifestData.videoTracks = toVideoTrackInfos(info.getRenditions());
        manifestData.videoSegments = toSegmentInfos(info.getVideoTrackHandlers());
        manifestData.audioSegments = toSegmentInfos(info.getAudioTrackHandlers());
        manifestData.textSegments = toSegmentInfos(info.getTextTrackHandlers());
        manifestData.bitrate = info.getSelectedIndex();
        // Index arrays are stored as given; the reader turns an empty array into null.
        manifestData.keyIndices = info.getSelectedVideoTrackIndices();
        manifestData.altKeyIndices = info.getSelectedAudioTrackIndices();
        manifestData.chunks = toChunkInfos(info.getSegments());
        manifestData.state = info.getState();
        manifestData.order = info.getContentType();
        manifestData.totalDuration = info.getTotalSize();
        manifestData.live = info.isMergeTracks();
        // At most one DRM record is written: a DrmTodayConfiguration goes to drmInfo, any other
        // configuration to urlInfo, and no configuration leaves both unset.
        if (info.getDrmConfiguration() != null) {
            if (info.getDrmConfiguration() instanceof DrmTodayConfiguration) {
                manifestData.drmInfo = toDrmInfo((DrmTodayConfiguration) info.getDrmConfiguration());
            } else manifestData.urlInfo = toUrlInfo(info.getDrmConfiguration());
        }
        // Both Bundles must be non-null, since toAttributes and toStringPairs call size() on them
        // without a check.
        manifestData.attributes = toAttributes(info.getRequestParams());
        manifestData.pairs = toStringPairs(info.getExtraParams());
        return manifestData;
    }

    /**
     * Sizes the array by the Bundle's entry count and fills it from index 0. Keys whose value is
     * null or not a String are skipped, leaving the trailing slots null; for example, a Bundle
     * with a mapped to "1" and b mapped to 5 gives a two-slot array holding the pair for a and
     * then null.
     */
    private static DownloadProtos.ManifestData.StringPair[] toAttributes(Bundle extraParams) {
        DownloadProtos.ManifestData.StringPair[] attributes = new DownloadProtos.ManifestData.StringPair[extraParams.size()];
        int index = 0;
        for (String key : extraParams.keySet()) {
            String obj = extraParams.getString(key);
            if (obj != null) {
                DownloadProtos.ManifestData.StringPair attr = new DownloadProtos.ManifestData.StringPair();
                attr.key = key;
                attr.value = obj;
                attributes[index++] = attr;
            }
        }
        return attributes;
    }

    /**
     * Same filling rule as toAttributes, but into KeyValuePair records, which hold the extra
     * params.
     */
    private static DownloadProtos.ManifestData.KeyValuePair[] toStringPairs(Bundle extraParams) {
        DownloadProtos.ManifestData.KeyValuePair[] pairs = new DownloadProtos.ManifestData.KeyValuePair[extraParams.size()];
        int index = 0;
        for (String key : extraParams.keySet()) {
            String obj = extraParams.getString(key);
            if (obj != null) {
                DownloadProtos.ManifestData.KeyValuePair pair = new DownloadProtos.ManifestData.KeyValuePair();
                pair.key = key;
                pair.value = obj;
                pairs[index++] = pair;
            }
        }
        return pairs;
    }

    static DownloadProtos.ChunkInfo[] toChunkInfos(DownloadChunk[] chunks) {
        if (chunks == null) return null;
        if (chunks.length == 0) return null;
        DownloadProtos.ChunkInfo[] chunksArray = new DownloadProtos.ChunkInfo[chunks.length];
        for (int i = 0; i < chunksArray.length; i++) {
            chunksArray[i] = toChunkInfo(chunks[i]);
        }
        return chunksArray;
    }

    /**
     * Each track keeps its position; null entries stay null, and a null or empty array yields
     * null.
     */
    static DownloadProtos.AudioTrackInfo[] toAudioTrackInfos(AudioTrack[] audioTracks) {
        if (audioTracks == null) return null;
        if (audioTracks.length == 0) return null;
        DownloadProtos.AudioTrackInfo[] audioTrackInfos = new DownloadProtos.AudioTrackInfo[audioTracks.length];
        for (int i = 0; i < audioTrackInfos.length; i++) {
            audioTrackInfos[i] = toAudioTrackInfo(audioTracks[i]);
        }
        return audioTrackInfos;
    }

    static DownloadProtos.TrackInfo[] toTextTrackInfos(TextTrack[] textTracks) {
        if (textTracks == null) return null;
        if (textTracks.length == 0) return null;
        DownloadProtos.TrackInfo[] trackInfos = new DownloadProtos.TrackInfo[textTracks.length];
        for (int i = 0; i < trackInfos.length; i++) {
            trackInfos[i] = toTextTrackInfo(textTracks[i]);
        }
        return trackInfos;
    }

    /**
     * Rebuilds the format from stored values: profile carries the bitrate and level the group
     * index, as toVideoTrackInfo writes them. The id is empty, the max input size is -1 and no
     * initialization or DRM data is set, so those do not survive a round trip; empty mime type and
     * codecs become null.
     */
    static VideoQuality toVideoQuality(DownloadProtos.VideoTrackInfo videoTrackInfo) {
        if (videoTrackInfo == null) return null;
        Format format = Format.createVideoSampleFormat("", videoTrackInfo.mimeType.isEmpty() ? null : videoTrackInfo.mimeType, videoTrackInfo.codecName.isEmpty() ? null : videoTrackInfo.codecName, videoTrackInfo.profile, -1, videoTrackInfo.width, videoTrackInfo.height, videoTrackInfo.frameRate, null, null);
        VideoQuality videoQuality = new VideoQuality(format);
        videoQuality.setTrackIndex(videoTrackInfo.trackIndex);
        videoQuality.setGroupIndex(videoTrackInfo.level);
        return videoQuality;
    }

    static DownloadProtos.VideoTrackInfo toVideoTrackInfo(VideoQuality videoQuality) {
        if (videoQuality == null) return null;
        DownloadProtos.VideoTrackInfo videoTrackInfo = new DownloadProtos.VideoTrackInfo();
        videoTrackInfo.profile = videoQuality.getBitrate();
        videoTrackInfo.width = videoQuality.getWidth();
        videoTrackInfo.height = videoQuality.getHeight();
        videoTrackInfo.frameRate = videoQuality.getFrameRate();
        videoTrackInfo.trackIndex = videoQuality.getTrackIndex();
        videoTrackInfo.level = videoQuality.getGroupIndex();
        // Null codecs and mime type are left unset so they read back as empty and map to null in
        // toVideoQuality.
        if (videoQuality.getCodecs() != null)
            videoTrackInfo.codecName = videoQuality.getCodecs();
        if (videoQuality.getMimeType() != null)
            videoTrackInfo.mimeType = videoQuality.getMimeType();
        return videoTrackInfo;
    }

    /**
     * Stores an audio track's values in the fields toAudioTrack reads: channelMask holds the
     * bitrate, sampleRateHz the duration in microseconds, volume the frame rate, and flags the
     * type and group indices packed together.
     */
    static DownloadProtos.AudioTrackInfo toAudioTrackInfo(AudioTrack audioTrack) {
        if (audioTrack == null) return null;
        DownloadProtos.AudioTrackInfo audioTrackInfo = new DownloadProtos.AudioTrackInfo();
        audioTrackInfo.trackIndex = audioTrack.getTrackIndex();
        audioTrackInfo.channelMask = audioTrack.getBitrate();
        audioTrackInfo.sampleRateHz = audioTrack.getDurationUs();
        audioTrackInfo.audioChannels = audioTrack.getAudioChannels();
        audioTrackInfo.volume = audioTrack.getFrameRate();
        if (audioTrack.getLanguage() != null)
            audioTrackInfo.language = audioTrack.getLanguage();
        if (audioTrack.getCodecs() != null)
            audioTrackInfo.codecName = audioTrack.getCodecs();
        if (audioTrack.getMimeType() != null)
            audioTrackInfo.mimeType = audioTrack.getMimeType();
        if (audioTrack.getName() != null)
            audioTrackInfo.name = audioTrack.getName();
        if (audioTrack.getId() != null)
            audioTrackInfo.id = audioTrack.getId();
        audioTrackInfo.flags = TrackIndices.pack(audioTrack.getTypeIndex(), audioTrack.getGroupIndex());
        return audioTrackInfo;
    }

    static AudioTrack toAudioTrack(DownloadProtos.AudioTrackInfo audioTrackInfo) {
        if (audioTrackInfo == null) return null;
        // The format gets channelMask as its bitrate, -1 as max input size, audioChannels as
        // channel count and volume, cast to int, in the sample-rate position; selection flag 1
        // marks the track as default.
        Format format = Format.createAudioSampleFormat(audioTrackInfo.id, audioTrackInfo.mimeType.isEmpty() ? null : audioTrackInfo.mimeType, audioTrackInfo.codecName.isEmpty() ? null : audioTrackInfo.codecName,
                audioTrackInfo.channelMask, -1, audioTrackInfo.audioChannels, (int) audioTrackInfo.volume, null, null, 1, audioTrackInfo.language.isEmpty() ? null : audioTrackInfo.language);
        // sampleRateHz goes to the AudioTrack constructor; toAudioTrackInfo fills it from
        // getDurationUs().
        AudioTrack audioTrack = new AudioTrack(audioTrackInfo.sampleRateHz, format);
        // name is set as stored, without the empty-to-null step the other strings get.
        audioTrack.setName(audioTrackInfo.name);
        audioTrack.setTrackIndex(audioTrackInfo.trackIndex);
        // Indices go through applyTrackIndices, so records whose flags do not unpack still load
        // with a usable type index.
        applyTrackIndices(audioTrack, audioTrackInfo.flags);
        return audioTrack;
    }

    /**
     * Null strings are left unset so toTextTrack reads them as empty and maps them back to null or
     * skips them.
     */
    static DownloadProtos.TrackInfo toTextTrackInfo(TextTrack textTrack) {
        if (textTrack == null) return null;
        DownloadProtos.TrackInfo trackInfo = new DownloadProtos.TrackInfo();
        trackInfo.trackIndex = textTrack.getTrackIndex();
        if (textTrack.getLanguage() != null)
            trackInfo.language = textTrack.getLanguage();
        if (textTrack.getMimeType() != null)
            trackInfo.mimeType = textTrack.getMimeType();
        if (textTrack.getName() != null)
            trackInfo.name = textTrack.getName();
        if (textTrack.getUrl() != null)
            trackInfo.url = textTrack.getUrl();
        if (textTrack.getId() != null)
            trackInfo.id = textTrack.getId();
        trackInfo.flags = TrackIndices.pack(textTrack.getTypeIndex(), textTrack.getGroupIndex());
        return trackInfo;
    }

    static TextTrack toTextTrack(DownloadProtos.TrackInfo textTrackInfo) {
        if (textTrackInfo == null) return null;
        // Empty id, mime type and language become null, and selection flag 1 is set whatever was
        // stored.
        Format format = new Format.Builder().setId(textTrackInfo.id.isEmpty() ? null : textTrackInfo.id).setSampleMimeType(textTrackInfo.mimeType.isEmpty() ? null : textTrackInfo.mimeType).setSelectionFlags(1).setLanguage(textTrackInfo.language.isEmpty() ? null : textTrackInfo.language).build();
        TextTrack textTrack = new TextTrack(format);
        textTrack.setTrackIndex(textTrackInfo.trackIndex);
        // Empty name and url are skipped, so the track keeps whatever its constructor set for
        // them.
        if (!textTrackInfo.name.isEmpty())
            textTrack.setName(textTrackInfo.name);
        if (!textTrackInfo.url.isEmpty())
            textTrack.setUrl(textTrackInfo.url);
        applyTrackIndices(textTrack, textTrackInfo.flags);
        return textTrack;
    }

    /**
     * Turns packed flags into group and type indices. When both unpack to -1, the whole int is
     * taken as the type index and the group index is set to 0.
     */
    private static void applyTrackIndices(BaseTrack baseTrack, int flags) {
        int groupIndex = TrackIndices.unpackGroupIndex(flags);
        int typeIndex = TrackIndices.unpackTypeIndex(flags);
        // Flags that do not unpack hold a plain type index
        boolean isLegacy = groupIndex == -1 && typeIndex == -1;
        if (isLegacy) {
            baseTrack.setGroupIndex(0);
            baseTrack.setTypeIndex(flags);
        } else {
            baseTrack.setGroupIndex(groupIndex);
            baseTrack.setTypeIndex(typeIndex);
        }
    }

    /**
     * assetId is stored only when non-empty. retryCount holds the drmType ordinal, contentType the
     * user id, enabled the onboard flag, tokenUrl the onboard URI and pageUrl the custom data;
     * toDrmTodayConfiguration reads them back in that pairing.
     */
    private static DownloadProtos.DrmInfo toDrmInfo(DrmTodayConfiguration config) {
        if (config == null) return null;
        DownloadProtos.DrmInfo drmInfo = new DownloadProtos.DrmInfo();
        if (config.assetId != null && !config.assetId.isEmpty())
            drmInfo.assetId = config.assetId;
        drmInfo.url = config.url;
        drmInfo.merchant = config.merchant;
        drmInfo.retryCount = config.drmType.ordinal();
        drmInfo.contentType = config.userId;
        drmInfo.sessionId = config.sessionId;
        drmInfo.enabled = config.onboard;
        if (config.onboardUri != null)
            drmInfo.tokenUrl = config.onboardUri;
        drmInfo.pageUrl = config.customData;
        return drmInfo;
    }

    /**
     * DrmType.values()[retryCount] ties saved data to the enum's declaration order: reordering or
     * removing DrmType constants changes or breaks restored configurations, and an out-of-range
     * ordinal throws ArrayIndexOutOfBoundsException. Empty assetId and tokenUrl become null.
     */
    private static DrmTodayConfiguration toDrmTodayConfiguration(DownloadProtos.DrmInfo drmInfo) {
        if (drmInfo == null) return null;
        DrmTodayConfiguration.Builder builder = new DrmTodayConfiguration.Builder(
                drmInfo.url,
                drmInfo.contentType,
                drmInfo.sessionId,
                drmInfo.merchant,
                drmInfo.assetId != null && !drmInfo.assetId.isEmpty() ? drmInfo.assetId : null, DrmType.values()[drmInfo.retryCount]
        );
        builder.setOnboard(drmInfo.enabled);
        builder.setOnboardUri(drmInfo.tokenUrl != null && !drmInfo.tokenUrl.isEmpty() ? drmInfo.tokenUrl : null);
        builder.setCustomData(drmInfo.pageUrl);
        return builder.build();
    }

    /**
     * secure carries the offline flag, maxRetries the drmType ordinal and timeoutMs the
     * resolvedDrmType ordinal.
     */
    private static DownloadProtos.UrlInfo toUrlInfo(DrmConfiguration drmInfo) {
        if (drmInfo == null) return null;
        DownloadProtos.UrlInfo urlInfo = new DownloadProtos.UrlInfo();
        urlInfo.url = drmInfo.url;
        urlInfo.secure = drmInfo.offline;
        urlInfo.maxRetries = drmInfo.drmType.ordinal();
        urlInfo.timeoutMs = drmInfo.resolvedDrmType.ordinal();
        urlInfo.pageUrl = drmInfo.customData;
        return urlInfo;
    }

    private static DrmConfiguration toDrmConfiguration(DownloadProtos.UrlInfo urlInfo) {
        if (urlInfo == null) return null;
        // Both DRM types are looked up by ordinal, so this depends on DrmType's declaration order
        // in the same way as toDrmTodayConfiguration.
        return new DrmConfiguration(urlInfo.url, urlInfo.secure, DrmType.values()[urlInfo.maxRetries], DrmType.values()[urlInfo.timeoutMs], urlInfo.pageUrl);
    }

    private static VideoQuality[] toVideoQualities(DownloadProtos.VideoTrackInfo[] videoTracks) {
        if (videoTracks == null) return null;
        if (videoTracks.length == 0) return null;
        VideoQuality[] videoQualities = new VideoQuality[videoTracks.length];
        for (int i = 0; i < videoQualities.length; i++) {
            videoQualities[i] = toVideoQuality(videoTracks[i]);
        }
        return videoQualities;
    }

    /**
     * Position-preserving like the other array readers; a null or empty array yields null.
     */
    private static TrackDownload[] toTrackDownloads(DownloadProtos.SegmentInfo[] segments) {
        if (segments == null) return null;
        if (segments.length == 0) return null;
        TrackDownload[] downloads = new TrackDownload[segments.length];
        for (int i = 0; i < downloads.length; i++) {
            downloads[i] = toTrackDownload(segments[i]);
        }
        return downloads;
    }

    private static DownloadProtos.VideoTrackInfo[] toVideoTrackInfos(VideoQuality[] videoTracks) {
        if (videoTracks == null) return null;
        if (videoTracks.length == 0) return null;
        DownloadProtos.VideoTrackInfo[] videoTrackInfos = new DownloadProtos.VideoTrackInfo[videoTracks.length];
        for (int i = 0; i < videoTrackInfos.length; i++) {
            videoTrackInfos[i] = toVideoTrackInfo(videoTracks[i]);
        }
        return videoTrackInfos;
    }

    private static DownloadProtos.SegmentInfo[] toSegmentInfos(TrackDownload[] segments) {
        if (segments == null) return null;
        if (segments.length == 0) return null;
        DownloadProtos.SegmentInfo[] segmentInfos = new DownloadProtos.SegmentInfo[segments.length];
        for (int i = 0; i < segmentInfos.length; i++) {
            segmentInfos[i] = toSegmentInfo(segments[i]);
        }
        return segmentInfos;
    }

    /**
     * keyFrame stores whether the track is finished, meaning exhausted with no pending chunks.
     * encrypted holds isLive, codec the trackIndex, duration the startOffset and order the
     * sourceType, and flags packs representationIndex as the type index with trackIdx as the group
     * index.
     */
    private static DownloadProtos.SegmentInfo toSegmentInfo(TrackDownload download) {
        if (download == null) return null;
        DownloadProtos.SegmentInfo segmentInfo = new DownloadProtos.SegmentInfo();
        segmentInfo.encrypted = download.isLive;
        segmentInfo.keyFrame = download.exhausted && download.pendingChunks == 0;
        segmentInfo.startTime = download.lastStartUs;
        segmentInfo.type = download.type;
        segmentInfo.flags = TrackIndices.pack(download.representationIndex, download.trackIdx);
        segmentInfo.codec = download.trackIndex;
        segmentInfo.duration = download.startOffset;
        segmentInfo.order = download.sourceType;
        segmentInfo.size = download.size;
        return segmentInfo;
    }
}
