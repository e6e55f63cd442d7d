/*
 * Turns manifest data into player track objects: video groups, audio tracks and text tracks, built
 * either from one period of a DashManifest or from the stream elements of an SsManifest. Each
 * build method first calls a collect method. That method walks the adaptation sets or stream
 * elements of one track type (1 audio, 2 video, 3 text, as in ExoPlayer's C constants) and keeps
 * the entries that an optional filter selects. The filter reports its picks through a per-set
 * collector listener, so the filter runs once for each matching set. Each resulting entry carries
 * its position inside its set (index) and the set's position (groupIndex), which the build methods
 * copy into the tracks.
 */
package com.branovex.sdk.downloader.tracks;

import android.util.Log;

import com.branovex.android.player.track.AudioTrack;
import com.branovex.android.player.track.TextTrack;
import com.branovex.android.player.track.VideoQuality;
import com.branovex.android.player.track.VideoTrack;
import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.Format;
import com.google.android.exoplayer2.mediacodec.MediaCodecUtil;
import com.google.android.exoplayer2.source.dash.manifest.AdaptationSet;
import com.google.android.exoplayer2.source.dash.manifest.DashManifest;
import com.google.android.exoplayer2.source.dash.manifest.Period;
import com.google.android.exoplayer2.source.dash.manifest.Representation;
import com.google.android.exoplayer2.source.smoothstreaming.manifest.SsManifest;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

/**
 * Helper functions that build video, audio and text tracks from manifests.
 */
class TrackUtils {

    /**
     * Here representationIndex is used as the period index. Entries come out ordered by adaptation
     * set and then by representation, which the video grouping relies on.
     */
    static List<RepresentationEntry> collectHlsRepresentations(DashManifest hlsPlaylist, int representationIndex, int trackType, HlsFilter filter) {
        Period period = hlsPlaylist.getPeriod(representationIndex);
        List<RepresentationEntry> entries = new ArrayList<>();
        for (int i = 0; i < period.adaptationSets.size(); i++) {
            AdaptationSet adaptationSet = period.adaptationSets.get(i);
            if (adaptationSet.type == trackType) {
                // Period index becomes the collector's groupIndex and adaptation index its
                // trackIndex, so the collector only accepts filter callbacks for this exact set.
                HlsSelectionCollector selectionCollector = createHlsFilter(hlsPlaylist, representationIndex, i, filter);
                for (int j = 0; j < adaptationSet.representations.size(); j++) {
                    Representation r = adaptationSet.representations.get(j);
                    // A null collector (no filter, or the filter threw IOException) keeps every
                    // representation. An empty collector keeps none, so a filter that selects
                    // nothing for a set drops that whole set.
                    if (selectionCollector == null || selectionCollector.contains(j)) {
                        entries.add(new RepresentationEntry(j, i, r));
                    } else if (trackType == 2 && r != null && r.format != null) {
                        // 2 is the video track type
                        Format format = r.format;
                        // Integer division truncates: a bitrate of 2,499,999 logs as 2499kbps.
                        Log.i("TrackUtils", "Removed video representation: " + format.width + "x" + format.height + "@" + (format.bitrate / 1000) + "kbps");
                    }
                }
            }
        }
        return entries;
    }

    /**
     * Mirrors collectHlsRepresentations for an SsManifest: each stream element plays the
     * adaptation set's role and its formats array replaces the representation list. Nothing is
     * logged for dropped formats.
     */
    static List<AdaptationEntry> collectDashRepresentations(SsManifest dashManifest, int trackType, DashFilter filter) {
        List<AdaptationEntry> entries = new ArrayList<>();
        for (int i = 0; i < dashManifest.streamElements.length; i++) {
            SsManifest.StreamElement adaptationSet = dashManifest.streamElements[i];
            if (adaptationSet.type == trackType) {
                DashSelectionCollector selectionCollector = createDashFilter(dashManifest, i, filter);
                for (int j = 0; j < adaptationSet.formats.length; j++) {
                    Format format = adaptationSet.formats[j];
                    if (selectionCollector == null || selectionCollector.contains(j)) {
                        entries.add(new AdaptationEntry(j, i, adaptationSet, format));
                    }
                }
            }
        }
        return entries;
    }

    /**
     * Both branches yield the value the manifest reports for the period, so an unknown duration
     * reaches callers as C.TIME_UNSET.
     */
    static long getDurationUs(DashManifest hlsManifest, int periodIndex) {
        // -9223372036854775807L marks an unset time
        return hlsManifest.getPeriodDurationUs(periodIndex) != C.TIME_UNSET ? hlsManifest.getPeriodDurationUs(periodIndex) : C.TIME_UNSET;
    }

    /**
     * Consecutive entries with the same groupIndex become qualities of one VideoTrack. Since
     * entries are ordered by set, each adaptation set with kept entries yields one track. Example:
     * entries in groups 0,0,1 give two tracks holding 2 and 1 qualities.
     */
    static List<VideoTrack> buildHlsVideoGroups(DashManifest hlsPlaylist, int periodIndex, HlsFilter filter) {
        ArrayList<VideoTrack> tracks = new ArrayList<>();
        List<RepresentationEntry> videoEntries = collectHlsRepresentations(hlsPlaylist, periodIndex, 2, filter);
        // -1 never equals a real set index (those start at 0), so the first entry always opens a
        // track.
        int group = -1;
        for (RepresentationEntry entry : videoEntries) {
            if (group != entry.groupIndex) {
                group = entry.groupIndex;
                VideoTrack videoTrack = new VideoTrack();
                videoTrack.setTypeIndex(entry.groupIndex);
                tracks.add(videoTrack);
            }
            // Because the first entry always adds a track, the last track exists whenever a
            // quality is added.
            if (tracks.size() - 1 >= 0) {
                VideoTrack videoTrack = tracks.get(tracks.size() - 1);
                VideoQuality quality = new VideoQuality(entry.representation.format);
                // The quality remembers the representation's position within its set, not its
                // position in the filtered list.
                quality.setGroupIndex(entry.index);
                videoTrack.addQuality(quality);
            }
        }
        return tracks;
    }

    /**
     * Same grouping as buildHlsVideoGroups, but qualities come straight from the stream element's
     * formats.
     */
    static List<VideoTrack> buildDashVideoGroups(SsManifest dashManifest, DashFilter filter) {
        ArrayList<VideoTrack> tracks = new ArrayList<>();
        List<AdaptationEntry> videoEntries = collectDashRepresentations(dashManifest, 2, filter);
        int group = -1;
        for (AdaptationEntry entry : videoEntries) {
            if (group != entry.groupIndex) {
                group = entry.groupIndex;
                VideoTrack videoTrack = new VideoTrack();
                videoTrack.setTypeIndex(entry.groupIndex);
                tracks.add(videoTrack);
            }
            if (tracks.size() - 1 >= 0) {
                VideoTrack videoTrack = tracks.get(tracks.size() - 1);
                VideoQuality quality = new VideoQuality(entry.format);
                quality.setGroupIndex(entry.index);
                videoTrack.addQuality(quality);
            }
        }
        return tracks;
    }

    /**
     * One AudioTrack per kept representation, all sharing the period duration. trackIndex counts
     * across all sets (0,1,2,...) while typeIndex and groupIndex locate the source representation.
     */
    static List<AudioTrack> buildHlsAudioTracks(DashManifest hlsPlaylist, int periodIndex, HlsFilter filter) {
        ArrayList<AudioTrack> tracks = new ArrayList<>();
        long durationUs = getDurationUs(hlsPlaylist, periodIndex);
        int trackIndex = 0;
        List<RepresentationEntry> entries = collectHlsRepresentations(hlsPlaylist, periodIndex, 1, filter);
        for (RepresentationEntry entry : entries) {
            Format format = entry.representation.format;
            AudioTrack at = new AudioTrack(durationUs, format);
            at.setTrackIndex(trackIndex++);
            at.setTypeIndex(entry.groupIndex);
            at.setGroupIndex(entry.index);
            tracks.add(at);
        }
        return tracks;
    }

    /**
     * Uses the whole manifest's duration and the stream element's name. The element's language
     * applies only when the format carries none, so a language set on the format wins.
     */
    static List<AudioTrack> buildDashAudioTracks(SsManifest dashManifest, DashFilter filter) {
        ArrayList<AudioTrack> tracks = new ArrayList<>();
        int trackIndex = 0;
        List<AdaptationEntry> audioEntries = collectDashRepresentations(dashManifest, 1, filter);
        for (AdaptationEntry audioEntry : audioEntries) {
            Format format = audioEntry.format;
            AudioTrack at = new AudioTrack(dashManifest.durationUs, format);
            at.setTrackIndex(trackIndex++);
            at.setTypeIndex(audioEntry.groupIndex);
            at.setGroupIndex(audioEntry.index);
            at.setName(audioEntry.adaptationSet.name);
            if (format.language == null) {
                at.setLanguage(audioEntry.adaptationSet.language);
            }
            tracks.add(at);
        }
        return tracks;
    }

    /**
     * Keeps input order. A track whose codec check throws is logged and dropped rather than
     * failing the whole list.
     */
    static List<AudioTrack> filterDecodableAudio(List<AudioTrack> audioTracks) {
        // Verify if audio tracks are supported and remove if necessary.
        ArrayList<AudioTrack> result = new ArrayList<>();
        for (AudioTrack audioTrack : audioTracks) {
            try {
                if (audioTrack.isSupported()) {
                    result.add(audioTrack);
                }
            } catch (MediaCodecUtil.DecoderQueryException e) {
                Log.w("TrackUtils", "Unable ot check codec support for audio track: " + e.getMessage());
            }
        }
        return result;
    }

    /**
     * Text counterpart of buildHlsAudioTracks: sequential trackIndex across sets, no duration, and
     * no name or language fallback.
     */
    static List<TextTrack> buildHlsTextTracks(DashManifest hlsPlaylist, int periodIndex, HlsFilter filter) {
        ArrayList<TextTrack> tracks = new ArrayList<>();
        int trackIndex = 0;
        List<RepresentationEntry> entries = collectHlsRepresentations(hlsPlaylist, periodIndex, 3, filter);
        for (RepresentationEntry entry : entries) {
            Format format = entry.representation.format;
            TextTrack tt = new TextTrack(format);
            tt.setTypeIndex(entry.groupIndex);
            tt.setGroupIndex(entry.index);
            tt.setTrackIndex(trackIndex++);
            tracks.add(tt);
        }
        return tracks;
    }

    /**
     * Like buildHlsTextTracks, but it also takes the name from the stream element and falls back
     * to its language when the format has none.
     */
    static List<TextTrack> buildDashTextTracks(SsManifest dashManifest, DashFilter filter) {
        ArrayList<TextTrack> tracks = new ArrayList<>();
        int trackIndex = 0;
        List<AdaptationEntry> adaptationEntries = collectDashRepresentations(dashManifest, 3, filter);
        for (AdaptationEntry adaptationEntry : adaptationEntries) {
            Format format = adaptationEntry.format;
            TextTrack tt = new TextTrack(format);
            tt.setTypeIndex(adaptationEntry.groupIndex);
            tt.setGroupIndex(adaptationEntry.index);
            tt.setTrackIndex(trackIndex++);
            if (format.language == null) {
                tt.setLanguage(adaptationEntry.adaptationSet.language);
            }
            tt.setName(adaptationEntry.adaptationSet.name);
            tracks.add(tt);
        }
        return tracks;
    }

    /**
     * Returns null, meaning keep everything, both when there is no filter and when filtering fails
     * with IOException. A partially filled collector is discarded on failure.
     */
    static HlsSelectionCollector createHlsFilter(DashManifest hlsManifest, int sourceGroup, int subGroup, HlsFilter hlsFilter) {
        if (hlsFilter == null) {
            return null;
        }
        HlsSelectionCollector selectionCollector = null;
        try {
            selectionCollector = new HlsSelectionCollector(sourceGroup, subGroup);
            // The filter receives only the period index. It may report picks for any set, and the
            // collector discards those outside its own (sourceGroup, subGroup).
            hlsFilter.filter(hlsManifest, sourceGroup, selectionCollector);
        } catch (IOException e) {
            Log.w("TrackUtils", "Error while filtering elements: " + e.getMessage(), e);
            return null;
        }
        return selectionCollector;
    }

    /**
     * Same contract as createHlsFilter, keyed only by the stream element index. The filter is
     * called with the whole manifest each time.
     */
    private static DashSelectionCollector createDashFilter(SsManifest dashManifest, int adaptationIndex, DashFilter hlsFilter) {
        if (hlsFilter == null) {
            return null;
        }
        DashSelectionCollector selectionCollector = null;
        try {
            selectionCollector = new DashSelectionCollector(adaptationIndex);
            hlsFilter.filter(dashManifest, selectionCollector);
        } catch (IOException e) {
            Log.w("TrackUtils", "Error while filtering elements: " + e.getMessage(), e);
            return null;
        }
        return selectionCollector;
    }


    /**
     * index is the representation's position inside its adaptation set, and groupIndex is the
     * set's position in the period. Both refer to the unfiltered manifest.
     */
    static final class RepresentationEntry {
        final int index;
        final int groupIndex;
        final Representation representation;

        private RepresentationEntry(int index, int groupIndex, Representation representation) {
            this.index = index;
            this.groupIndex = groupIndex;
            this.representation = representation;
        }
    }

    /**
     * Keeps the stream element alongside the format so the builders can read its name and
     * language.
     */
    private static final class AdaptationEntry {
        final int index;
        final int groupIndex;
        final Format format;
        final SsManifest.StreamElement adaptationSet;

        private AdaptationEntry(int index, int groupIndex, SsManifest.StreamElement adaptationSet, Format format) {
            this.index = index;
            this.groupIndex = groupIndex;
            this.format = format;
            this.adaptationSet = adaptationSet;
        }
    }

    /**
     * Gathers the representation indices that a filter selects for one adaptation set of one
     * period.
     */
    private static final class HlsSelectionCollector implements HlsFilter.ElementListener {
        private final int groupIndex;
        private final int trackIndex;
        private final Set<Integer> selectedIndices;

        HlsSelectionCollector(int groupIndex, int trackIndex) {
            this.groupIndex = groupIndex;
            this.trackIndex = trackIndex;
            // A set ignores duplicates, so a filter may report the same index repeatedly without
            // effect.
            this.selectedIndices = new TreeSet<>();
        }

        boolean contains(int index) {
            return selectedIndices.contains(index);
        }

        @Override
        public void onIndicesSelected(DashManifest hlsManifest, int groupIndex, int trackIndex, int[] indices) {
            // Callbacks for other periods or sets are ignored, and an empty indices array adds
            // nothing.
            if (groupIndex == this.groupIndex && trackIndex == this.trackIndex) {
                for (int i : indices) {
                    selectedIndices.add(i);
                }
            }
        }

        @Override
        public void onIndexSelected(DashManifest hlsManifest, int groupIndex, int trackIndex, int index) {
            if (groupIndex == this.groupIndex && trackIndex == this.trackIndex) {
                selectedIndices.add(index);
            }
        }
    }

    /**
     * Gathers the format indices that a filter selects for one stream element, ignoring callbacks
     * for other elements.
     */
    private static class DashSelectionCollector implements DashFilter.SelectionListener {
        private final int adaptationIndex;
        private final Set<Integer> selectedIndices;

        DashSelectionCollector(int adaptationIndex) {
            this.adaptationIndex = adaptationIndex;
            this.selectedIndices = new TreeSet<>();
        }

        boolean contains(int index) {
            return selectedIndices.contains(index);
        }

        @Override
        public void onIndicesSelected(SsManifest dashManifest, int adaptationIndex, int[] indices) {
            if (adaptationIndex == this.adaptationIndex) {
                for (int i : indices) {
                    selectedIndices.add(i);
                }
            }
        }

        @Override
        public void onIndexSelected(SsManifest dashManifest, int adaptationIndex, int index) {
            if (adaptationIndex == this.adaptationIndex) {
                selectedIndices.add(index);
            }
        }
    }

}
