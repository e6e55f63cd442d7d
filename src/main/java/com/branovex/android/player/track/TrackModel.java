package com.branovex.android.player.track;

import android.util.Log;

import com.google.android.exoplayer2.Format;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * A representation of the available tracks.
 */
public class TrackModel {
    /**
     * Each list keeps insertion order. The getters return read-only views over these live lists,
     * so later adds show through an earlier view.
     */
    private final List<VideoTrack> videoTracks = new ArrayList<>();
    private final List<AudioTrack> audioTracks = new ArrayList<>();
    private final List<TextTrack> textTracks = new ArrayList<>();
    private final List<Thumbnail> thumbnails = new ArrayList<>();
    /**
     * A single VideoQuality across all video tracks; null means nothing is selected.
     */
    private VideoQuality selectedVideoTrack;

    public TrackModel() {
    }

    /**
     * Add the video track to this {@link TrackModel} and assign an internal track index
     */
    public void addVideoTrack(VideoTrack videoTrack) {
        // The index is the list position at the time of adding, e.g. the third video track added
        // gets 2.
        videoTrack.setTrackIndex(videoTracks.size());
        videoTracks.add(videoTrack);
    }

    /**
     * Add the audio track to this {@link TrackModel} and assign an internal track index
     */
    public void addAudioTrack(AudioTrack audioTrack) {

        // Audio indices count per track type, not over the whole list. With two plain audio tracks
        // and one DTS track already added, a new DTS track gets 1 and a new plain one gets 2.
        int trackIndex = 0;
        for (AudioTrack track : audioTracks) {
            if (track.getTrackType() == audioTrack.getTrackType()) {
                trackIndex++;
            }
        }
        audioTrack.setTrackIndex(trackIndex);
        audioTracks.add(audioTrack);
    }

    /**
     * Add the text track to this {@link TrackModel} and assign an internal track index
     */
    public void addTextTrack(TextTrack textTrack) {
        textTrack.setTrackIndex(textTracks.size());
        textTracks.add(textTrack);
    }

    public void addThumbnail(Thumbnail thumbnail) {
        thumbnails.add(thumbnail);
    }

    public List<Thumbnail> getThumbnails() {
        return Collections.unmodifiableList(thumbnails);
    }

    /**
     * Return all available {@link VideoTrack} objects that belong to this {@link TrackModel}
     *
     * @see #getAudioTracks()
     * @see #getTextTracks()
     */
    public List<VideoTrack> getVideoTracks() {
        return Collections.unmodifiableList(videoTracks);
    }

    /**
     * Return all available {@link AudioTrack} objects that belong to this {@link TrackModel}
     *
     * @see #getVideoTracks()
     * @see #getTextTracks()
     */
    public List<AudioTrack> getAudioTracks() {
        return Collections.unmodifiableList(audioTracks);
    }

    /**
     * Return all available {@link TextTrack} objects that belong to this {@link TrackModel}
     *
     * @see #getVideoTracks()
     * @see #getAudioTracks()
     */
    public List<TextTrack> getTextTracks() {
        return Collections.unmodifiableList(textTracks);
    }

    /**
     * Return all enabled {@link TextTrack} objects that belong to this {@link TrackModel}
     *
     * @see #getTextTracks()
     */
    public List<TextTrack> getEnabledTextTracks() {
        // A snapshot is built, so later setEnabled calls do not change the returned list.
        ArrayList<TextTrack> enabledTracks = new ArrayList<>();
        for (TextTrack textTrack : textTracks) {
            if (textTrack.isEnabled()) {
                enabledTracks.add(textTrack);
            }
        }
        return Collections.unmodifiableList(enabledTracks);
    }

    /**
     * Return the currently selected {@link VideoQuality} object.
     *
     * @return the selected video quality
     */
    public VideoQuality getSelectedVideoTrack() {
        return selectedVideoTrack;
    }

    /**
     * Set the selected {@link VideoQuality} to the quality that matches the given {@link Format},
     * or to {@code null} if no quality matches.
     */
    public VideoQuality selectVideoTrackByFormat(Format format) {
        // The first quality in track and quality order whose fields equal the format wins. When
        // nothing matches, the previous selection is cleared, not kept.
        for (VideoTrack videoTrack : videoTracks) {
            for (VideoQuality quality : videoTrack.getQualities()) {
                if (quality.matchesFormat(format)) {
                    this.selectedVideoTrack = quality;
                    return quality;
                }
            }
        }
        this.selectedVideoTrack = null;
        Log.w("PlayerModel", "Video track change triggered, but no track matches the given format!");
        return null;
    }

    public void setSelectedVideoTrack(VideoQuality selectedVideoTrack) {
        this.selectedVideoTrack = selectedVideoTrack;
    }

    @Override
    public int hashCode() {
        int result = 0;
        // Thumbnails and the selected quality take no part in hashCode or equals.
        result = 31 * result + videoTracks.hashCode();
        result = 31 * result + audioTracks.hashCode();
        result = 31 * result + textTracks.hashCode();
        return result;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        TrackModel that = (TrackModel) o;
        // Lists compare element by element in order, so the same tracks added in another order are
        // unequal.
        if (!Arrays.equals(videoTracks.toArray(new VideoTrack[videoTracks.size()]), that.videoTracks.toArray(new VideoTrack[that.videoTracks.size()]))) {
            return false;
        }
        if (!Arrays.equals(audioTracks.toArray(new AudioTrack[audioTracks.size()]), that.audioTracks.toArray(new AudioTrack[that.audioTracks.size()]))) {
            return false;
        }
        return Arrays.equals(textTracks.toArray(new TextTrack[textTracks.size()]), that.textTracks.toArray(new TextTrack[that.textTracks.size()]));

    }
}
