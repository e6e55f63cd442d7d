/*
 * Groups the qualities of one video track, keeping them sorted by descending bitrate so that each
 * quality's trackIndex equals its list position. Equality adds the duration, MIME type, id and the
 * ordered quality list to the BaseTrack indices.
 */
package com.branovex.android.player.track;

import com.google.android.exoplayer2.util.Util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Contains information about all video qualities that belong to this media track.
 */
public class VideoTrack extends BaseTrack {
    private final List<VideoQuality> qualities = new ArrayList<>();
    private long durationUs;
    private String mimeType;
    private String id;

    public VideoTrack() {
        // Delegates with -1, which setDurationUs stores unchanged as the marker for an unknown
        // duration.
        this(-1);
    }

    public VideoTrack(long durationUs) {
        setDurationUs(durationUs);
    }

    public void addQuality(VideoQuality quality) {
        qualities.add(quality);
        // Keep the qualities sorted by descending bitrate and re-number their track indices.
        Collections.sort(qualities);
        // Sorting can move every entry, so all indices are reassigned, not just the new one.
        // Adding qualities at 1,000,000 and then 3,000,000 leaves the 3,000,000 one at index 0 and
        // the first one at index 1. Collections.sort is stable, so qualities with equal bitrates
        // keep their insertion order.
        for (int i = 0; i < qualities.size(); i++) {
            qualities.get(i).setTrackIndex(i);
        }
    }

    public List<VideoQuality> getQualities() {
        // Read-only view, so additions must go through addQuality to keep the ordering and the
        // indices.
        return Collections.unmodifiableList(qualities);
    }

    public void setDurationUs(long durationUs) {
        this.durationUs = durationUs < 0 ? -1 : durationUs;
    }

    @Override
    public int hashCode() {
        int result = super.hashCode();
        result = 31 * result + Long.valueOf(durationUs).hashCode();
        result = 31 * result + (mimeType != null ? mimeType.hashCode() : 0);
        result = 31 * result + (id != null ? id.hashCode() : 0);
        result = 31 * result + qualities.hashCode();
        return result;
    }

    @Override
    public boolean equals(Object o) {
        if (!super.equals(o)) {
            return false;
        }
        VideoTrack that = (VideoTrack) o;

        if (durationUs != that.durationUs) {
            return false;
        }

        if (!Util.areEqual(mimeType, that.mimeType)) {
            return false;
        }

        if (!Util.areEqual(id, that.id)) {
            return false;
        }

        // Both lists must hold equal qualities at the same positions. Because both are kept
        // sorted, insertion order matters only among qualities with equal bitrates.
        if (!Arrays.equals(qualities.toArray(new VideoQuality[qualities.size()]), that.qualities.toArray(new VideoQuality[that.qualities.size()]))) {
            return false;
        }

        return true;
    }
}
