/*
 * Holds the persistent description of one download: its identity and target folder, the parsed
 * renditions and tracks, which of them are selected, the per-track handlers that produce new
 * chunks, and the list of chunks already known. findNextSegment is the scheduler: it prefers
 * pending chunks from the stored list and only then asks the handlers for new ones, following the
 * current selection. The selection setters sort their index arrays because that lookup
 * binary-searches them. Byte totals come either from an explicitly set count or from summing chunk
 * progress.
 */
package com.branovex.sdk.downloader;

import android.os.Bundle;
import android.util.Log;

import com.branovex.android.PlayerSDK;
import com.branovex.android.datasource.HttpRequestProperties;
import com.branovex.android.drm.DrmConfiguration;
import com.branovex.android.player.track.AudioTrack;
import com.branovex.android.player.track.BaseTrack;
import com.branovex.android.player.track.TextTrack;
import com.branovex.android.player.track.VideoQuality;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

public class DownloadInfo implements Serializable {

    private final String id;
    private final String remoteUrl;
    private final File localBaseFolder;
    private final boolean mergeTracks;

    /**
     * The rendition at position i pairs with videoTrackHandlers[i]; findNextSegment and
     * getSelectedBitrate both index it by selectedIndex.
     */
    private VideoQuality[] renditions;
    private AudioTrack[] videoTracks;
    private TextTrack[] audioTracks;

    private TrackDownload[] videoTrackHandlers;
    private TrackDownload[] audioTrackHandlers;
    private TrackDownload[] textTrackHandlers;

    private int[] selectedVideoTrackIndices;
    private int[] selectedAudioTrackIndices;

    private DownloadChunk[] segments;
    /**
     * Source for nextSegmentIndex; it only grows, so the indices it hands out stay distinct within
     * this object.
     */
    private int segmentCounter;

    /**
     * -1 means no rendition is selected; otherwise it is a position in renditions and in
     * videoTrackHandlers.
     */
    private int selectedIndex = -1;

    private DrmConfiguration drmConfiguration;

    private String localPath;

    private int state = 4;

    private int contentType = -1;

    /**
     * -1 means never set; setDownloadedBytes clamps to zero or more, so once it is set,
     * getTotalSize stops summing chunks.
     */
    private long downloadedBytes = -1;
    /**
     * -1 marks it as stale; each change to the selection or to the chunk list resets it.
     */
    private long cachedTotal = -1;

    /**
     * Final bundles: the setters replace their contents instead of the reference.
     */
    private final Bundle requestParams = new Bundle();
    private final Bundle extraParams = new Bundle();

    public DownloadInfo(String id, String remoteUrl, File localBaseFolder, boolean mergeTracks) {
        this.id = id;
        this.remoteUrl = remoteUrl;
        this.localBaseFolder = localBaseFolder;
        this.mergeTracks = mergeTracks;
    }

    public String getId() {
        return id;
    }

    public String getRemoteUrl() {
        return remoteUrl;
    }


    public File getLocalBaseFolder() {
        return localBaseFolder;
    }

    public boolean isMergeTracks() {
        return mergeTracks;
    }

    public VideoQuality[] getRenditions() {
        return renditions;
    }

    void setRenditionList(List<VideoQuality> renditions) {
        setRenditions(renditions.toArray(new VideoQuality[renditions.size()]));
    }

    void setRenditions(VideoQuality[] renditions) {
        this.renditions = renditions;
    }


    /**
     * Example: with downloadedBytes still -1 and two chunks holding 100 and 250 loaded bytes, the
     * result is 350; with no chunks it is 0.
     */
    public long getTotalSize() {
        if (downloadedBytes >= 0) {
            return downloadedBytes;
        } else {
            if (segments == null) {
                return 0;
            }
            long size = 0;
            for (DownloadChunk segment : segments) {
                size += segment.bytesLoaded;
            }
            return size;
        }
    }

    long getDownloadedBytes() {
        // Hides the -1 never-set marker, so callers always see zero or more.
        if (downloadedBytes <= 0) {
            return 0;
        }
        return downloadedBytes;
    }

    public AudioTrack[] getVideoTracks() {
        return videoTracks;
    }

    void setVideoTrackList(List<AudioTrack> audioTracks) {
        setVideoTracks(audioTracks.toArray(new AudioTrack[audioTracks.size()]));
    }

    void setVideoTracks(AudioTrack[] videoTracks) {
        this.videoTracks = videoTracks;
    }

    public TextTrack[] getAudioTracks() {
        return audioTracks;
    }

    void setAudioTrackList(List<TextTrack> audioTracks) {
        setAudioTracks(audioTracks.toArray(new TextTrack[audioTracks.size()]));
    }

    void setAudioTracks(TextTrack[] audioTracks) {
        this.audioTracks = audioTracks;
    }

    public int getSelectedIndex() {
        return selectedIndex;
    }

    public void setSelectedIndex(int selectedIndex) {
        cachedTotal = -1;
        this.selectedIndex = selectedIndex;
    }

    public int[] getSelectedVideoTrackIndices() {
        return selectedVideoTrackIndices;
    }

    /**
     * Sorts the given array in place, which the caller also sees; findNextSegment's binarySearch
     * needs sorted input.
     */
    public void setSelectedVideoTrackIndices(int[] selectedVideoTrackIndices) {
        this.selectedVideoTrackIndices = selectedVideoTrackIndices;
        cachedTotal = -1;
        if (this.selectedVideoTrackIndices != null) {
            Arrays.sort(this.selectedVideoTrackIndices);
        }
    }

    public int[] getSelectedAudioTrackIndices() {
        return selectedAudioTrackIndices;
    }

    public void setSelectedAudioTrackIndices(int[] selectedAudioTrackIndices) {
        this.selectedAudioTrackIndices = selectedAudioTrackIndices;
        cachedTotal = -1;
        if (this.selectedAudioTrackIndices != null) {
            Arrays.sort(this.selectedAudioTrackIndices);
        }
    }

    public String getLocalUrl() {
        if (localPath != null && !localPath.startsWith("file://")) {
            return "file://" + localPath;
        }
        return localPath;
    }

    void setLocalPath(String localPath) {
        this.localPath = localPath;
    }

    int getContentType() {
        return contentType;
    }

    void setContentType(int contentType) {
        this.contentType = contentType;
    }

    public DrmConfiguration getDrmConfiguration() {
        return drmConfiguration;
    }

    void setDrmConfiguration(DrmConfiguration drmConfiguration) {
        this.drmConfiguration = drmConfiguration;
    }

    DownloadChunk[] getSegments() {
        return segments;
    }

    void setSegments(DownloadChunk[] segments) {
        // Replaces the chunk list outright; the segment counter keeps counting.
        cachedTotal = -1;
        this.segments = segments;
    }

    /**
     * Appends after the existing chunks, so three stored plus two new give five, with the new ones
     * at positions 3 and 4; a null argument changes nothing.
     */
    void addSegments(DownloadChunk[] segments) {
        if (segments != null) {
            if (this.segments == null) {
                setSegments(segments);
            } else {
                DownloadChunk[] newSegments = new DownloadChunk[this.segments.length + segments.length];
                System.arraycopy(this.segments, 0, newSegments, 0, this.segments.length);
                System.arraycopy(segments, 0, newSegments, this.segments.length, segments.length);
                this.segments = newSegments;
            }
            cachedTotal = -1;
        }
    }

    public int getState() {
        return state;
    }

    void setState(int state) {
        this.state = state;
    }

    /**
     * Linear scan for the first handler whose trackIndex field matches; null when the array is
     * null or nothing matches.
     */
    private TrackDownload findTrackHandler(TrackDownload[] handlers, int trackIndex) {
        if (handlers == null) {
            return null;
        }
        for (TrackDownload track : handlers) {
            if (track.trackIndex == trackIndex) {
                return track;
            }
        }
        return null;
    }

    void setDownloadedBytes(long downloadedBytes) {
        this.downloadedBytes = Math.max(0, downloadedBytes);
    }

    /**
     * Picks the next chunk to fetch, or null when nothing selected remains. Stored chunks come
     * first, in array order. Then new chunks come from the handlers: the selected rendition's
     * handler, then one handler per selected video track index, then one per selected audio track
     * index, each step returning the first non-null chunk.
     */
    DownloadChunk findNextSegment(HttpRequestProperties requestProperties) throws Exception {
        int videoTrackIndex = getSelectedIndex();
        int[] selectedVideoIndices = getSelectedVideoTrackIndices();
        int[] selectedAudioIndices = getSelectedAudioTrackIndices();

        // Check previous chunks
        for (DownloadChunk segment : segments != null ? segments : new DownloadChunk[0]) {
            // Chunks already running or done are never handed out twice.
            if (segment.completed || segment.started) {
                continue;
            }
            // Media types 3 and 4 are fetched regardless of selection; types 0, 1 and 2 must match
            // the selected rendition or one of the sorted index arrays.
            if (segment.mediaType == 3 || segment.mediaType == 4) {
                return segment;
            }
            // Type 0 chunks match only the single selected rendition index.
            if (segment.mediaType == 0 && segment.trackIndex == videoTrackIndex) {
                return segment;
            }
            if (selectedVideoIndices != null && segment.mediaType == 1
                    && Arrays.binarySearch(selectedVideoIndices, segment.trackIndex) >= 0) {
                return segment;
            }
            if (selectedAudioIndices != null && segment.mediaType == 2
                    && Arrays.binarySearch(selectedAudioIndices, segment.trackIndex) >= 0) {
                return segment;
            }
        }


        // Check new chunks
        if (renditions != null && videoTrackHandlers != null) {
            // videoTrackHandlers is indexed by the rendition position, so it must be at least as
            // long as renditions; an unselected index of -1 skips this step.
            if (videoTrackIndex >= 0 && videoTrackIndex < renditions.length) {
                DownloadChunk result = videoTrackHandlers[videoTrackIndex].nextChunk(this, requestProperties);
                if (result != null) {
                    return result;
                }
            }
        }

        if (selectedVideoIndices != null && audioTrackHandlers != null) {
            // Handlers for these indices come from audioTrackHandlers, matched by each handler's
            // trackIndex rather than by array position; a missing one is logged and skipped.
            for (int trackIndex : selectedVideoIndices) {
                TrackDownload handler = findTrackHandler(audioTrackHandlers, trackIndex);
                if (handler != null) {
                    DownloadChunk result = handler.nextChunk(this, requestProperties);
                    if (result != null) {
                        return result;
                    }
                } else {
                    Log.e("Download", "Unable to find audio track with track index " + trackIndex);
                }
            }
        }

        // Same lookup for the selected audio indices against textTrackHandlers.
        if (selectedAudioIndices != null && textTrackHandlers != null) {
            for (int trackIndex : selectedAudioIndices) {
                TrackDownload handler = findTrackHandler(textTrackHandlers, trackIndex);
                if (handler != null) {
                    DownloadChunk result = handler.nextChunk(this, requestProperties);
                    if (result != null) {
                        return result;
                    }
                } else {
                    Log.e("Download", "Unable to find text track with track index " + trackIndex);
                }
            }
        }

        // Reached once every stored chunk is taken and every relevant handler has returned null.
        return null;
    }

    boolean hasDrmKeys() {
        // Keys count as present only when a DRM configuration with customData exists and the
        // storage handler returns something for that customData.
        if (drmConfiguration == null || drmConfiguration.customData == null || PlayerSDK.storageHandler.load(drmConfiguration.customData) == null) {
            return false;
        }
        return true;
    }

    private BaseTrack findTrack(BaseTrack[] tracks, int trackIndex) {
        BaseTrack audioTrack = null;
        if (tracks != null) {
            // The loop condition stops at the first track whose getTrackIndex matches.
            for (int i = 0; i < tracks.length && audioTrack == null; i++) {
                if (tracks[i].getTrackIndex() == trackIndex) {
                    audioTrack = tracks[i];
                }
            }
        }
        return audioTrack;
    }

    int nextSegmentIndex() {
        // Post-increment: the first call returns 0, the next 1, and so on.
        return segmentCounter++;
    }

    @Override
    public boolean equals(Object o) {
        // Equality covers identity, source, folder, tracks, selection, local path and chunks;
        // state, content type, DRM data, handlers, byte counts and params are ignored. id,
        // remoteUrl and localBaseFolder must be non-null here.
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        DownloadInfo other = (DownloadInfo) o;

        if (selectedIndex != other.selectedIndex) return false;
        if (!id.equals(other.id)) return false;
        if (!remoteUrl.equals(other.remoteUrl)) return false;
        if (!localBaseFolder.equals(other.localBaseFolder)) return false;
        if (!Arrays.equals(videoTracks, other.videoTracks)) return false;
        if (!Arrays.equals(audioTracks, other.audioTracks)) return false;
        if (!Arrays.equals(renditions, other.renditions)) return false;
        if (!Arrays.equals(selectedVideoTrackIndices, other.selectedVideoTrackIndices))
            return false;
        if (!Arrays.equals(selectedAudioTrackIndices, other.selectedAudioTrackIndices))
            return false;
        if (localPath != null ? !localPath.equals(other.localPath) : other.localPath != null)
            return false;
        // Arrays.equals relies on each element's own equals, so chunk equality decides the result.
        return Arrays.equals(segments, other.segments);

    }

    @Override
    public int hashCode() {
        // Mixes the same fields that equals compares, so equal objects hash alike.
        int result = id.hashCode();
        result = 31 * result + remoteUrl.hashCode();
        result = 31 * result + localBaseFolder.hashCode();
        result = 31 * result + Arrays.hashCode(videoTracks);
        result = 31 * result + Arrays.hashCode(audioTracks);
        result = 31 * result + Arrays.hashCode(renditions);
        result = 31 * result + Arrays.hashCode(selectedVideoTrackIndices);
        result = 31 * result + Arrays.hashCode(selectedAudioTrackIndices);
        result = 31 * result + selectedIndex;
        result = 31 * result + (localPath != null ? localPath.hashCode() : 0);
        result = 31 * result + Arrays.hashCode(segments);
        return result;
    }

    @Override
    public String toString() {
        return "Download{" +
                "id='" + id + '\'' +
                ", remoteUrl='" + remoteUrl + '\'' +
                ", state=" + state +
                ", localBaseFolder=" + localBaseFolder +
                '}';
    }

    int getSelectedBitrate() {
        // Returns 0 for the default selection of -1, for an index past the end, or when there are
        // no renditions.
        if (renditions != null && renditions.length > selectedIndex && selectedIndex >= 0) {
            return renditions[selectedIndex].getBitrate();
        }
        return 0;
    }

    /**
     * Resolves each sorted selected index to the entry in videoTracks with that track index,
     * dropping unmatched ones; null means no selection, while an empty array means none matched.
     */
    BaseTrack[] getSelectedVideoTracks() {
        if (selectedVideoTrackIndices == null) {
            return null;
        }
        ArrayList<BaseTrack> tracks = new ArrayList<>();
        for (int index : selectedVideoTrackIndices) {
            BaseTrack track = findTrack(videoTracks, index);
            if (track != null) {
                tracks.add(track);
            }
        }
        return tracks.toArray(new BaseTrack[tracks.size()]);
    }

    /**
     * Same resolution over audioTracks.
     */
    BaseTrack[] getSelectedAudioTracks() {
        if (selectedAudioTrackIndices == null) {
            return null;
        }
        ArrayList<BaseTrack> tracks = new ArrayList<>();
        for (int index : selectedAudioTrackIndices) {
            BaseTrack track = findTrack(audioTracks, index);
            if (track != null) {
                tracks.add(track);
            }
        }
        return tracks.toArray(new BaseTrack[tracks.size()]);
    }

    TrackDownload[] getVideoTrackHandlers() {
        return videoTrackHandlers;
    }

    void setVideoTrackHandlers(TrackDownload[] videoTrackHandlers) {
        this.videoTrackHandlers = videoTrackHandlers;
    }

    TrackDownload[] getAudioTrackHandlers() {
        return audioTrackHandlers;
    }

    void setAudioTrackHandlers(TrackDownload[] audioTrackHandlers) {
        this.audioTrackHandlers = audioTrackHandlers;
    }

    void setTextTrackHandlers(TrackDownload[] audioTrackHandlers) {
        this.textTrackHandlers = audioTrackHandlers;
    }

    void setTextTrackHandlerList(List<TrackDownload> textTrackHandlerList) {
        setTextTrackHandlers(textTrackHandlerList.toArray(new TrackDownload[textTrackHandlerList.size()]));
    }

    public TrackDownload[] getTextTrackHandlers() {
        return textTrackHandlers;
    }

    /**
     * Returns the held bundle itself, so changes made by the caller alter this download's params.
     */
    public Bundle getRequestParams() {
        return requestParams;
    }

    void setRequestParamsMap(Map<String, String> requestParams) {
        copyMapToBundle(this.requestParams, requestParams);
    }

    /**
     * Copies the argument's entries into the held bundle; later changes to the argument bundle do
     * not reach it.
     */
    public void setRequestParams(Bundle requestParams) {
        copyBundle(this.requestParams, requestParams);
    }

    public Bundle getExtraParams() {
        return extraParams;
    }

    void setExtraParamsMap(Map<String, String>dataSourceParams) {
        copyMapToBundle(this.extraParams, dataSourceParams);
    }

    public void setExtraParams(Bundle extraParams) {
        copyBundle(this.extraParams, extraParams);
    }

    /**
     * Clears first, so a null or empty source leaves the target empty rather than keeping old
     * entries.
     */
    private static void copyBundle(Bundle target, Bundle source) {
        target.clear();
        if (source != null && source.size() > 0) {
            target.putAll(source);
        }
    }

    /**
     * Like copyBundle, but entries whose key or value is null are skipped.
     */
    private static void copyMapToBundle(Bundle target, Map<String, String> source) {
        target.clear();
        if (source == null || source.size() == 0) {
            return;
        }
        for (Map.Entry<String, String> entry : source.entrySet()) {
            if (entry.getKey() != null && entry.getValue() != null) {
                target.putString(entry.getKey(), entry.getValue());
            }
        }
    }
}
