/*
 * Chooses which ExoPlayer tracks each renderer plays, using settings that callers store in fields
 * between selections. On each selectTracks call it first matches every non-empty track group to
 * the renderer reporting the best format support. It then filters the group's tracks by allow
 * sets, HD rule, viewport size and codec support, and picks one video group, one audio track and
 * one text track. The renderers and selections are packed into a TrackSelectorResult that carries
 * a SelectionInfo. When ExoPlayer activates that result, onSelectionActivated fills in subtitle
 * URLs, DASH thumbnail tracks and descriptors, then hands the SelectionInfo to the listener.
 */
package com.branovex.android.player;

import android.graphics.Point;
import android.net.Uri;
import android.os.Build;
import android.util.Log;
import android.util.Pair;

import com.branovex.android.PlayerSDK;
import com.branovex.android.player.track.AudioTrack;
import com.branovex.android.player.track.BaseTrack;
import com.branovex.android.player.track.TextTrack;
import com.branovex.android.player.track.Thumbnail;
import com.branovex.android.player.track.TrackModel;
import com.branovex.android.player.track.VideoQuality;
import com.branovex.android.player.track.VideoTrack;
import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.Format;
import com.google.android.exoplayer2.RendererCapabilities;
import com.google.android.exoplayer2.RendererConfiguration;
import com.google.android.exoplayer2.metadata.Metadata;
import com.google.android.exoplayer2.source.TrackGroup;
import com.google.android.exoplayer2.source.TrackGroupArray;
import com.google.android.exoplayer2.source.dash.manifest.AdaptationSet;
import com.google.android.exoplayer2.source.dash.manifest.DashManifest;
import com.google.android.exoplayer2.source.dash.manifest.Period;
import com.google.android.exoplayer2.source.dash.manifest.Representation;
import com.google.android.exoplayer2.source.hls.HlsManifest;
import com.google.android.exoplayer2.source.hls.playlist.HlsMasterPlaylist;
import com.google.android.exoplayer2.source.smoothstreaming.manifest.SsManifest;
import com.google.android.exoplayer2.trackselection.FixedTrackSelection;
import com.google.android.exoplayer2.trackselection.ExoTrackSelection;
import com.google.android.exoplayer2.trackselection.TrackSelection;
import com.google.android.exoplayer2.trackselection.TrackSelectionArray;
import com.google.android.exoplayer2.trackselection.TrackSelector;
import com.google.android.exoplayer2.trackselection.TrackSelectorResult;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

/**
 * Every setter only changes fields that the next selectTracks call reads; the selection is rebuilt
 * from scratch each time rather than patched.
 */
public class ExtendedTrackSelector extends TrackSelector {
    private static final String TAG = "ExtendedTrackSelector";

    private final boolean initialized;
    /**
     * Fixed at construction; when false the tunneling bookkeeping in selectTracks is skipped and
     * renderers always get the default configuration.
     */
    private final boolean tunnelingEnabled;
    private ManifestSource manifestSource;
    /**
     * Null means no restriction; when set, a video track passes only if its index within its group
     * is in the set, and the same indices apply to every video group.
     */
    private Set<Integer> blacklistedTracks;
    /**
     * Null means no restriction; otherwise only groups whose index is a key survive, and within
     * such a group only the track indices in the mapped set survive.
     */
    private Map<Integer, Set<Integer>> audioBlacklist;
    /**
     * Same layout as audioBlacklist, but a group missing from the keys can still yield tracks that
     * match subtitleUrls.
     */
    private Map<Integer, Set<Integer>> subtitleBlacklist;
    /**
     * URLs compared against UrlNamePair metadata on text formats; a match lets that track through
     * even when its group is not listed in subtitleBlacklist.
     */
    private Set<String> subtitleUrls;
    /**
     * Renderer positions in the array passed to selectTracks; a listed renderer is never matched
     * to any track group.
     */
    private Set<Integer> rendererBlacklist;
    private String preferredAudioLanguage;
    private String preferredTextLanguage;
    /**
     * Kept in step with preferredVideoGroupIndex by its setter; while true no video selection is
     * built, though video tracks are still listed in the track collection.
     */
    private boolean videoDisabled;
    /**
     * Set only by setPreferredAudioRef(null); while true no audio selection is built. textUnset
     * plays the same role for text.
     */
    private boolean audioUnset;
    private boolean textUnset;
    /**
     * Adaptation set index and track index of the wanted audio track, compared against each
     * candidate's type and group index.
     */
    private TrackIndexPair preferredAudioRef;
    private TrackIndexPair preferredTextRef;
    /**
     * Each override is only ever cleared in this class, so the override branches in the build
     * methods run only if something else sets them.
     */
    private AudioTrack overrideAudioTrack;
    private VideoTrack overrideVideoTrack;
    private TextTrack overrideTextTrack;
    // -2: no preferred group, the best fitting one is selected; -1: video disabled.
    private int preferredVideoGroupIndex = -2;
    private boolean hdAllowed = true;
    /**
     * Default of Integer.MAX_VALUE on both sides acts as an unbounded viewport until setViewport
     * is called.
     */
    private int viewportWidth = Integer.MAX_VALUE;
    private int viewportHeight = Integer.MAX_VALUE;
    /**
     * Compared with 1 in checkCodecSupport to choose the stricter support threshold; any other
     * value uses the looser one.
     */
    private int formatSupportMode = PlayerSDK.FORMAT_SUPPORT_MODE;
    private SelectionListener listener;
    private AdaptiveVideoTrackSelection.Factory trackSelectionFactory;
    /**
     * One-shot value: buildVideoSelection reads it once and then clears it, so it affects only the
     * next video selection.
     */
    private TrackModel forcedTrack;

    public ExtendedTrackSelector() {
        // Default setup with no manifest source, no listener and tunneling off, so thumbnails,
        // subtitle URL resolution and listener callbacks never happen.
        this(new AdaptiveVideoTrackSelection.Factory(), null, null, false);
    }

    public ExtendedTrackSelector(AdaptiveVideoTrackSelection.Factory trackSelectionFactory, ManifestSource manifestSource, SelectionListener listener, boolean tunnelingEnabled) {
        this.initialized = true;
        this.trackSelectionFactory = trackSelectionFactory;
        this.manifestSource = manifestSource;
        this.listener = listener;
        this.tunnelingEnabled = tunnelingEnabled;
    }

    /**
     * Unlike the language and viewport setters this does not call invalidate, so the new set takes
     * effect only when the player next runs selectTracks for its own reasons; the same holds for
     * the two blacklist setters and setSubtitleUrls.
     */
    public void setBlacklistedTracks(int[] tracks) {
        this.blacklistedTracks = toIntegerSet(tracks);
    }

    public void setAudioBlacklist(List<TrackIndexPair> blacklist) {
        this.audioBlacklist = toGroupMap(blacklist);
    }

    public void setSubtitleBlacklist(List<TrackIndexPair> blacklist) {
        this.subtitleBlacklist = toGroupMap(blacklist);
    }

    /**
     * A null list leaves any earlier URL set in place instead of clearing it.
     */
    public void setSubtitleUrls(List<TextTrack> urls) {
        if (urls != null) {
            List<String> strings = new ArrayList<>();
            for (TextTrack textTrack : urls) {
                strings.add(textTrack.getUrl());
            }
            this.subtitleUrls = toSet(strings);
        }
    }

    public void setRendererBlacklist(List<Integer> blacklist) {
        this.rendererBlacklist = toSet(blacklist);
        // TrackSelector.invalidate tells the player that current selections are stale, so
        // selectTracks runs again with the new setting.
        invalidate();
    }

    public void setPreferredAudioLanguage(String preferredAudioLanguage) {
        this.preferredAudioLanguage = preferredAudioLanguage;
        invalidate();
    }

    public void setPreferredTextLanguage(String preferredTextLanguage) {
        this.preferredTextLanguage = preferredTextLanguage;
        invalidate();
    }

    public void setHdAllowed(boolean allowed) {
        this.hdAllowed = allowed;
        invalidate();
    }

    public void setViewport(int width, int height) {
        this.viewportWidth = width;
        this.viewportHeight = height;
        invalidate();
    }

    public void setFormatSupportMode(int formatSupportMode) {
        this.formatSupportMode = formatSupportMode;
        invalidate();
    }

    public void setPreferredVideoGroupIndex(int preferredVideoGroupIndex) {
        this.preferredVideoGroupIndex = preferredVideoGroupIndex;
        // -1 disables video; -2 restores best-fitness selection; any value of 0 or more names a
        // track group index to use.
        this.videoDisabled = (preferredVideoGroupIndex == -1);
        invalidate();
    }

    public void setPreferredAudioRef(TrackIndexPair audioRef) {
        preferredAudioRef = audioRef;
        // Clearing the override lets the new reference take effect, since an override outranks the
        // reference in buildAudioSelection.
        overrideAudioTrack = null;
        // Passing null therefore turns audio selection off entirely rather than falling back to
        // language or default-flag selection.
        audioUnset = (audioRef == null);
        invalidate();
    }

    public void setPreferredTextRef(TrackIndexPair textRef) {
        preferredTextRef = textRef;
        overrideTextTrack = null;
        textUnset = (textRef == null);
        invalidate();
    }

    /**
     * Returns the renderer with the highest support level for the group's first format, or null
     * when every renderer is skipped, reports level 0 or throws.
     */
    private RendererCapabilities findSupportedRenderer(RendererCapabilities[] renderers, TrackGroup tracks) {
        RendererCapabilities supportedRenderer = null;
        int supportedLevel = 0;

        RendererCapabilities essentialRenderer = null;
        // The loop ends as soon as a renderer reports the fully handled level, so later renderers
        // are not even queried.
        for (int rendererIndex = 0; rendererIndex < renderers.length && essentialRenderer == null; rendererIndex++) {
            boolean disabled = rendererBlacklist != null && rendererBlacklist.contains(rendererIndex);
            if (disabled) {
                continue;
            }

            RendererCapabilities renderer = renderers[rendererIndex];
            try {
                // Only format 0 is checked; the other formats of the group are judged later
                // against whichever renderer wins here.
                int supportLevel = renderer.supportsFormat(tracks.getFormat(0)) & RendererCapabilities.FORMAT_SUPPORT_MASK;
                // The comparison is strict, so when two renderers report the same level the
                // earlier one in the array is kept.
                if (supportLevel > supportedLevel) {
                    supportedLevel = supportLevel;
                    supportedRenderer = renderer;
                }
                // Level 4: the format is fully handled, no need to look further.
                if (supportLevel == C.FORMAT_HANDLED) {
                    essentialRenderer = renderer;
                }
            } catch (ExoPlaybackException e) {
                Log.e(TAG, "Cannot determine format support: " + e.getMessage());
            }
        }

        return supportedRenderer;
    }

    /**
     * Renderer types other than audio, video and text yield null, and groupCandidatesByRenderer
     * then leaves that group out of the result map.
     */
    private TrackGroupCandidate createTrackGroupCandidate(RendererCapabilities renderer, TrackGroup trackGroup, int trackGroupIdx) {
        TrackGroupCandidate candidate = null;
        switch (renderer.getTrackType()) {
            case C.TRACK_TYPE_AUDIO:
                candidate = createAudioCandidate(renderer, trackGroup, trackGroupIdx);
                break;
            case C.TRACK_TYPE_VIDEO:
                candidate = createVideoCandidate(renderer, trackGroup, trackGroupIdx);
                break;
            case C.TRACK_TYPE_TEXT:
                candidate = createTextCandidate(renderer, trackGroup, trackGroupIdx);
                break;
            default:
                Log.w(TAG, "Not supported render type: " + renderer.getTrackType() +
                        ", track group index: " + trackGroupIdx + ", track type: " +
                        trackGroup.getFormat(0).sampleMimeType);
                break;
        }
        return candidate;
    }

    /**
     * With HD disallowed, 1280x720 and 1920x1080 are both restricted while 1024x576 is not; a
     * format with an unknown width or height is never restricted.
     */
    private boolean isHdRestricted(Format format) {
        boolean restricted = false;
        // Apply restriction only if we have a resolution.
        if (format.width > 0 && format.height > 0) {
            restricted = !hdAllowed && (format.width >= 1280 || format.height >= 720);
        } else {
            Log.w(TAG, "Format resolution is unset, resolution filtering will not work, " +
                    "format = " + format.toString());
        }
        return restricted;
    }

    /**
     * Returns a pair: first is true when the track must be dropped, second is the decoder flag
     * later passed to computeFitness.
     */
    private Pair<Boolean, Boolean> checkCodecSupport(String type, Format format, RendererCapabilities renderer) {
        boolean unsupported;
        boolean decoderChanged = true;
        try {
            int capabilities = renderer.supportsFormat(format);
            // Mode 1 requires a fully handled format (4), otherwise level 3 is accepted.
            if (formatSupportMode == 1) {
                unsupported = (capabilities & RendererCapabilities.FORMAT_SUPPORT_MASK) < C.FORMAT_HANDLED;
            } else {
                unsupported = (capabilities & RendererCapabilities.FORMAT_SUPPORT_MASK) < C.FORMAT_EXCEEDS_CAPABILITIES;
            }
            // True when bit 0x8000 is set in the raw capabilities value returned by
            // supportsFormat.
            decoderChanged = (capabilities & 0x8000) == 0x8000;
        } catch (ExoPlaybackException e) {
            Log.w(TAG, formatRemovalMessage(type, format, "Error: " + e.getMessage()));
            // A throwing renderer counts as unsupported, so the track is dropped; the decoder flag
            // keeps its initial true but is then never used.
            unsupported = true;
        }
        return new Pair<>(unsupported, decoderChanged);
    }

    /**
     * A pixel count of -1 means the size is unknown, and such a format never exceeds the limit.
     */
    private boolean exceedsMaxPixels(Format format, int maxPixels) {
        int formatPixels = format.getPixelCount();
        return formatPixels != -1 && formatPixels > maxPixels;
    }

    /**
     * Checks run in a fixed order per track (allow set, HD rule, codec), and the first failing
     * check sets its rejection bit and skips the track, so one dropped track sets exactly one bit.
     */
    private TrackGroupCandidate createVideoCandidate(RendererCapabilities renderer, TrackGroup trackGroup, int trackGroupIdx) {
        List<TrackCandidate> tracks = new ArrayList<>();
        float trackGroupFitness = 0;
        int trackGroupType = 0;

        int minimumPixels = Integer.MAX_VALUE;
        int rejectionFlags = 0;

        for (int i = 0; i < trackGroup.length; i++) {
            Format format = trackGroup.getFormat(i);

            // isBlacklisted is true when the set exists and lacks the index, so a track passes
            // only when its index is listed.
            boolean blacklisted = isBlacklisted(blacklistedTracks, i);
            if (blacklisted) {
                rejectionFlags |= 2;
                Log.i(TAG, formatRemovalMessage(trackTypeName(C.TRACK_TYPE_VIDEO), format, "Track blacklisted"));
                continue;
            }

            boolean hdRestricted = isHdRestricted(format);
            if (hdRestricted) {
                rejectionFlags |= 4;
                Log.i(TAG, formatRemovalMessage(trackTypeName(C.TRACK_TYPE_VIDEO), format, "HD-Representation not permitted"));
                continue;
            }

            Pair<Boolean, Boolean> codecCapabilities = checkCodecSupport(trackTypeName(C.TRACK_TYPE_VIDEO),
                    format, renderer);
            if (codecCapabilities.first) {
                rejectionFlags |= 0x10;
                Log.i(TAG, formatRemovalMessage(trackTypeName(C.TRACK_TYPE_VIDEO), format, "No codec support"));
                continue;
            }

            // Compute the minimum number of pixels we can request in order to not upscale
            // video beyond the viewport resolution.
            if (format.width > 0 && format.height > 0) {
                // The returned point sets per-axis thresholds; tracks at or above those thresholds
                // are the ones that already fill the scaled size.
                Point maxVideoSize = com.branovex.sdk.downloader.tracks.VideoFormatSelector.computeScaledSize(true, viewportWidth, viewportHeight, format.width, format.height);
                int pixels = format.width * format.height;
                // Allow 98% of the max video size with respect to possible rounding errors
                // when computing the maxVideoSize min filter.
                if (format.width >= (int) (maxVideoSize.x * 0.98f) &&
                        format.height >= (int) (maxVideoSize.y * 0.98f) &&
                        pixels < minimumPixels) {
                    minimumPixels = pixels;
                }
            }

            // The classifier's type feeds both the track's fitness and the group type that is
            // folded together across tracks.
            int trackType = PlayerSDK.TRACK_TYPE_CLASSIFIER.classify(format);
            float fitness = computeFitness(format, trackType, codecCapabilities.second);

            TrackCandidate candidate = new TrackCandidate(format, i, trackType, fitness);
            tracks.add(candidate);
            trackGroupType = PlayerSDK.TRACK_TYPE_CLASSIFIER.combine(trackGroupType, trackType);
            // Group fitness is the sum of its tracks' fitness, so with equal per-track scores a
            // group with more usable tracks ranks higher.
            trackGroupFitness += fitness;

        }

        TrackGroupCandidate result = new TrackGroupCandidate(tracks, trackGroupIdx,
                trackGroupType, trackGroupFitness);
        // Stays Integer.MAX_VALUE when no track reaches the thresholds, which later disables the
        // pixel filter for this group.
        result.maxPixels = minimumPixels;
        result.rejectionFlags = rejectionFlags;

        return result;
    }

    /**
     * Every surviving audio track gets score 1 and the group gets fitness 1, so audio choice
     * depends on references, language and flags, never on fitness.
     */
    private TrackGroupCandidate createAudioCandidate(RendererCapabilities
                                                             renderer, TrackGroup trackGroup, int trackGroupIdx) {
        List<TrackCandidate> tracks = new ArrayList<>();
        int rejectionFlags = 0;

        // A group missing from a non-null map is rejected as a whole, and the group keeps an empty
        // track list.
        if (audioBlacklist != null && !audioBlacklist.containsKey(trackGroupIdx)) {
            rejectionFlags |= 2;
            Log.i(TAG, "Audio track group blacklisted with index: " + trackGroupIdx);
        } else {
            for (int i = 0; i < trackGroup.length; i++) {
                Format format = trackGroup.getFormat(i);
                Set<Integer> trackBlacklist = audioBlacklist != null ? audioBlacklist.get(trackGroupIdx) : null;
                // A null set here can only mean no map at all, since the group check above already
                // ensured the key exists when the map is set.
                if (trackBlacklist != null && !trackBlacklist.contains(i)) {
                    rejectionFlags |= 2;
                    Log.i(TAG, formatRemovalMessage(trackTypeName(C.TRACK_TYPE_AUDIO), format, "Track blacklisted"));
                    continue;
                }

                Pair<Boolean, Boolean> codecSupport = checkCodecSupport(trackTypeName(C.TRACK_TYPE_AUDIO),
                        format, renderer);
                if (codecSupport.first) {
                    rejectionFlags |= 0x10;
                    Log.i(TAG, formatRemovalMessage(trackTypeName(C.TRACK_TYPE_AUDIO), format, "No codec support"));
                    continue;
                }

                tracks.add(new TrackCandidate(format, i, 0, 1.f));
            }
        }

        TrackGroupCandidate result = new TrackGroupCandidate(tracks, trackGroupIdx, 0, 1.f);
        result.rejectionFlags = rejectionFlags;
        return result;
    }

    /**
     * A group is read when it passes subtitleBlacklist or when any external URLs are known;
     * otherwise the whole group is rejected.
     */
    private TrackGroupCandidate createTextCandidate(RendererCapabilities
                                                            renderer, TrackGroup trackGroup, int trackGroupIdx) {
        List<TrackCandidate> tracks = new ArrayList<>();
        int rejectionFlags = 0;
        // True when there is no subtitle map or the group index is one of its keys.
        boolean trackSupported = (subtitleBlacklist == null) || subtitleBlacklist.containsKey(trackGroupIdx);
        if (trackSupported || subtitleUrls != null) {
            for (int i = 0; i < trackGroup.length; i++) {
                Format format = trackGroup.getFormat(i);

                boolean isExternal = false;
                // Only the first UrlNamePair entry whose URL is in subtitleUrls matters; scanning
                // stops there.
                if (subtitleUrls != null && format.metadata != null) {
                    for (int j = 0; j < format.metadata.length(); j++) {
                        Metadata.Entry entry = format.metadata.get(j);
                        if (entry instanceof UrlNamePair) {
                            UrlNamePair upEntry = (UrlNamePair) entry;
                            if (subtitleUrls.contains(upEntry.url)) {
                                isExternal = true;
                                break;
                            }
                        }
                    }
                }

                Set<Integer> trackBlacklist = subtitleBlacklist != null ? subtitleBlacklist.get(trackGroupIdx) : null;

                // A track needs either its group allowed or an external URL match, and then its
                // index must be in the group's set when such a set exists; an external track in an
                // unlisted group has no set and so passes.
                if ((isExternal || trackSupported) && (trackBlacklist == null || trackBlacklist.contains(i))) {
                    Pair<Boolean, Boolean> codecSupport = checkCodecSupport(trackTypeName(C.TRACK_TYPE_TEXT),
                            format, renderer);
                    if (codecSupport.first) {
                        rejectionFlags |= 0x10;
                        Log.i(TAG, formatRemovalMessage(trackTypeName(C.TRACK_TYPE_TEXT), format, "No codec support"));
                    } else {
                        tracks.add(new TrackCandidate(format, i, 0, 1.f));
                    }
                } else {
                    rejectionFlags |= 2;
                    Log.i(TAG, formatRemovalMessage(trackTypeName(C.TRACK_TYPE_TEXT), format, "Track blacklisted"));
                }
            }
        } else {
            rejectionFlags |= 2;
            Log.i(TAG, "Subtitle track group blacklisted with index: " + trackGroupIdx);
        }

        TrackGroupCandidate result = new TrackGroupCandidate(tracks, trackGroupIdx, 0, 1.f);
        result.rejectionFlags = rejectionFlags;
        return result;
    }

    /**
     * Groups that share a winning renderer end up in that renderer's list in group order, which
     * later drives the group loops in the build methods.
     */
    private Map<RendererCapabilities, List<TrackGroupCandidate>> groupCandidatesByRenderer(RendererCapabilities[] renderers, TrackGroupArray groups) {
        Map<RendererCapabilities, List<TrackGroupCandidate>> result = new HashMap<>();
        for (int i = 0; i < groups.length; i++) {
            TrackGroup group = groups.get(i);
            // A group with no formats is skipped before findSupportedRenderer, which reads format
            // 0.
            if (group.length > 0) {
                RendererCapabilities renderer = findSupportedRenderer(renderers, group);
                if (renderer != null) {
                    TrackGroupCandidate candidate = createTrackGroupCandidate(renderer, group, i);
                    if (candidate != null) {
                        if (!result.containsKey(renderer)) {
                            result.put(renderer, new ArrayList<TrackGroupCandidate>());
                        }
                        result.get(renderer).add(candidate);
                    }
                } else {
                    String type = group.getFormat(0).sampleMimeType;
                    Log.w(TAG, "Unsupported track group with index: " + i + ", type: " + type);
                    if (listener != null) {
                        // The group's sample MIME type decides the reported type, mapped to the
                        // listener numbering by toListenerTrackType.
                        int trackType = com.google.android.exoplayer2.util.MimeTypes.getTrackType(type);
                        listener.onUnsupportedTrackType(toListenerTrackType(trackType));
                    }
                }
            } else {
                Log.w(TAG, "Empty track group with index: " + i);
            }
        }
        return result;
    }

    /**
     * Returns the adaptive selection, or null, together with the OR of all rejection bits seen
     * across the renderer's video groups.
     */
    private Pair<ExoTrackSelection, Integer> buildVideoSelection(SelectionInfo selInfo, List<TrackGroupCandidate> videoCandidates, TrackGroupArray groups) {
        VideoTrack bestTrack = null;
        VideoTrack preferredTrack = null;
        float bestTrackFitness = 0;
        int rejectionFlags = 0;
        for (TrackGroupCandidate trackGroupCandidate : videoCandidates) {
            VideoTrack trackGroup = new VideoTrack();
            trackGroup.setTypeIndex(trackGroupCandidate.trackGroupIndex);
            for (TrackCandidate trackCandidate : trackGroupCandidate.tracks) {
                // Uses the group's own maxPixels from createVideoCandidate, so the size limit is
                // per group, not global.
                if (!exceedsMaxPixels(trackCandidate.format, trackGroupCandidate.maxPixels)) {
                    VideoQuality track = new VideoQuality(trackCandidate.format);
                    track.setTypeIndex(trackGroupCandidate.trackGroupIndex);
                    track.setGroupIndex(trackCandidate.trackIndex);
                    trackGroup.addQuality(track);
                } else {
                    rejectionFlags |= 8;
                    Log.i(TAG, formatRemovalMessage(trackTypeName(C.TRACK_TYPE_VIDEO), trackCandidate.format,
                            "Larger than screen size. Video pixels > Max pixels: %d > %d. Max viewport size W x H: %d x %d",
                            trackCandidate.format.getPixelCount(), trackGroupCandidate.maxPixels, viewportWidth, viewportHeight));
                }
            }
            // Groups left with no qualities are neither listed nor eligible as best or preferred.
            if (trackGroup.getQualities().size() > 0) {
                selInfo.trackCollection.addVideoTrack(trackGroup);
                // Strict comparison keeps the first group on a tie, and a group with fitness 0 or
                // less can never become bestTrack.
                if (bestTrackFitness < trackGroupCandidate.fitness) {
                    bestTrack = trackGroup;
                    bestTrackFitness = trackGroupCandidate.fitness;
                }

                // If the preferred index names a group that was dropped or does not exist,
                // preferredTrack stays null and no video selection is made.
                if (preferredVideoGroupIndex >= 0 && trackGroup.getTypeIndex() == preferredVideoGroupIndex) {
                    preferredTrack = trackGroup;
                }
            }
            rejectionFlags |= trackGroupCandidate.rejectionFlags;
        }

        ExoTrackSelection trackSelection = null;
        if (!videoDisabled) {
            if (overrideVideoTrack != null) {
                selInfo.selectedVideoGroup = overrideVideoTrack;
            }

            // Any value other than -2 uses only the preferred group, with no fallback to the best
            // group.
            if (preferredVideoGroupIndex != -2) {
                selInfo.selectedVideoGroup = preferredTrack;
            } else {
                selInfo.selectedVideoGroup = bestTrack;
            }
            if (selInfo.selectedVideoGroup != null && selInfo.selectedVideoGroup.getQualities().size() > 0) {
                List<VideoQuality> quality = selInfo.selectedVideoGroup.getQualities();
                int[] indices = new int[quality.size()];
                for (int i = 0; i < quality.size(); i++) {
                    indices[i] = quality.get(i).getGroupIndex();
                    // When the forced track matches one of the chosen qualities, it becomes the
                    // collection's selected quality.
                    if (forcedTrack != null && quality.get(i).equals(forcedTrack.getSelectedVideoTrack())) {
                        selInfo.trackCollection.setSelectedVideoTrack(forcedTrack.getSelectedVideoTrack());
                    }
                }
                // Indices are positions inside the underlying TrackGroup, so the adaptive
                // selection may switch only among the qualities that survived filtering.
                trackSelection = trackSelectionFactory.createTrackSelection(groups.get(selInfo.selectedVideoGroup.getTypeIndex()), indices);
            }
        }
        // Cleared even when video is disabled or no group was chosen, so a forced track never
        // carries over to a later call.
        forcedTrack = null;
        return new Pair<ExoTrackSelection, Integer>(trackSelection, rejectionFlags);
    }

    /**
     * Lists every surviving audio track in the collection, then picks one fixed track by priority.
     */
    private Pair<ExoTrackSelection, Integer> buildAudioSelection(SelectionInfo selInfo, List<TrackGroupCandidate> audioCandidates, TrackGroupArray groups) {
        AudioTrack bestTrack = null;
        AudioTrack preferredTrack = null;
        AudioTrack defaultTrack = null;
        int rejectionFlags = 0;
        for (TrackGroupCandidate trackGroupCandidate : audioCandidates) {
            for (TrackCandidate trackCandidate : trackGroupCandidate.tracks) {
                AudioTrack info = new AudioTrack(-1L, trackCandidate.format);
                info.setTypeIndex(trackGroupCandidate.trackGroupIndex);
                info.setGroupIndex(trackCandidate.trackIndex);

                // Matches on both the group index and the track index within it; a reference to a
                // track that was filtered out never matches.
                boolean isPreferred = preferredAudioRef != null &&
                        (preferredAudioRef.adaptationSetIndex == info.getTypeIndex() &&
                                preferredAudioRef.trackIndex == info.getGroupIndex());
                if (isPreferred) {
                    preferredTrack = info;
                }

                // Only the first default-flagged track and the first language match are
                // remembered; later matches are ignored.
                boolean isDefault = (trackCandidate.format.selectionFlags & C.SELECTION_FLAG_DEFAULT) != 0;
                boolean isLanguagePreferred = preferredAudioLanguage != null && preferredAudioLanguage.equals(com.google.android.exoplayer2.util.Util.normalizeLanguageCode(trackCandidate.format.language));
                if (defaultTrack == null && isDefault) {
                    defaultTrack = info;
                }
                if (bestTrack == null && isLanguagePreferred) {
                    bestTrack = info;
                }
                selInfo.trackCollection.addAudioTrack(info);
            }
            rejectionFlags |= trackGroupCandidate.rejectionFlags;
        }

        FixedTrackSelection trackSelection = null;
        // Priority: override, then the explicit reference, then the first preferred-language
        // track, then the first default-flagged track, then the first listed track.
        if (!audioUnset) {
            if (overrideAudioTrack != null) {
                selInfo.selectedAudioTrack = overrideAudioTrack;
            } else if (preferredAudioRef != null) {
                selInfo.selectedAudioTrack = preferredTrack;
            } else if (bestTrack != null) {
                selInfo.selectedAudioTrack = bestTrack;
            } else if (defaultTrack != null) {
                selInfo.selectedAudioTrack = defaultTrack;
            } else if (selInfo.trackCollection.getAudioTracks().size() > 0) {
                selInfo.selectedAudioTrack = selInfo.trackCollection.getAudioTracks().get(0);
            }
            if (selInfo.selectedAudioTrack != null) {
                // Reason SELECTION_REASON_MANUAL is what selectTracks later copies into
                // audioSelectionId.
                trackSelection = new FixedTrackSelection(groups.get(selInfo.selectedAudioTrack.getTypeIndex()),
                        selInfo.selectedAudioTrack.getGroupIndex(), TrackSelection.TYPE_UNSET, C.SELECTION_REASON_MANUAL, null);
            }
        }

        return new Pair<ExoTrackSelection, Integer>(trackSelection, rejectionFlags);
    }

    /**
     * Same priority chain as audio, but each text track also picks up a URL and name from
     * UrlNamePair metadata.
     */
    private Pair<ExoTrackSelection, Integer> buildTextSelection(SelectionInfo selInfo, List<TrackGroupCandidate> textCandidates, TrackGroupArray groups) {
        TextTrack bestTrack = null;
        TextTrack preferredTrack = null;
        TextTrack defaultTrack = null;
        int rejectionFlags = 0;
        for (TrackGroupCandidate trackGroupCandidate : textCandidates) {
            for (TrackCandidate trackCandidate : trackGroupCandidate.tracks) {
                TextTrack info = new TextTrack(trackCandidate.format);
                info.setTypeIndex(trackGroupCandidate.trackGroupIndex);
                info.setGroupIndex(trackCandidate.trackIndex);
                // Only the first UrlNamePair entry is used; null URL or name fields leave the
                // track's existing values untouched.
                if (trackCandidate.format.metadata != null) {
                    for (int j = 0; j < trackCandidate.format.metadata.length(); j++) {
                        Metadata.Entry entry = trackCandidate.format.metadata.get(j);
                        if (entry instanceof UrlNamePair) {
                            UrlNamePair upEntry = (UrlNamePair) entry;
                            if (upEntry.url != null) {
                                info.setUrl(upEntry.url);
                            }
                            if (upEntry.name != null) {
                                info.setName(upEntry.name);
                            }
                            // Marking the track enabled here is what stops onSelectionActivated
                            // from resolving its URL from the manifest.
                            info.setEnabled(true);
                            break;
                        }
                    }
                }
                boolean isPreferred = preferredTextRef != null &&
                        (preferredTextRef.adaptationSetIndex == info.getTypeIndex() &&
                                preferredTextRef.trackIndex == info.getGroupIndex());
                if (isPreferred) {
                    preferredTrack = info;
                }
                boolean isDefault = (trackCandidate.format.selectionFlags & C.SELECTION_FLAG_DEFAULT) != 0;
                boolean isLanguagePreferred = preferredTextLanguage != null && preferredTextLanguage.equals(com.google.android.exoplayer2.util.Util.normalizeLanguageCode(trackCandidate.format.language));
                if (defaultTrack == null && isDefault) {
                    defaultTrack = info;
                }
                if (bestTrack == null && isLanguagePreferred) {
                    bestTrack = info;
                }
                selInfo.trackCollection.addTextTrack(info);
            }
            rejectionFlags |= trackGroupCandidate.rejectionFlags;
        }

        FixedTrackSelection trackSelection = null;
        if (!textUnset) {
            if (overrideTextTrack != null) {
                selInfo.selectedTextTrack = overrideTextTrack;
            } else if (preferredTextRef != null) {
                selInfo.selectedTextTrack = preferredTrack;
            } else if (bestTrack != null) {
                selInfo.selectedTextTrack = bestTrack;
            } else if (defaultTrack != null) {
                selInfo.selectedTextTrack = defaultTrack;
            } else if (selInfo.trackCollection.getTextTracks().size() > 0) {
                selInfo.selectedTextTrack = selInfo.trackCollection.getTextTracks().get(0);
            }
            if (selInfo.selectedTextTrack != null) {
                trackSelection = new FixedTrackSelection(groups.get(selInfo.selectedTextTrack.getTypeIndex()),
                        selInfo.selectedTextTrack.getGroupIndex(), TrackSelection.TYPE_UNSET, C.SELECTION_REASON_MANUAL, null);
            }
        }

        return new Pair<ExoTrackSelection, Integer>(trackSelection, rejectionFlags);
    }

    /**
     * Takes only the first track of the first group; any further groups or tracks are ignored
     * apart from the first group's rejection bits.
     */
    private Pair<ExoTrackSelection, Integer> buildMetadataSelection(SelectionInfo selInfo, List<TrackGroupCandidate> metadataCandidates, TrackGroupArray groups) {
        FixedTrackSelection trackSelection = null;
        int rejectionFlags = 0;
        if (metadataCandidates.size() > 0) {
            TrackGroupCandidate trackGroupCandidate = metadataCandidates.get(0);
            if (trackGroupCandidate.tracks.size() > 0) {
                TrackCandidate trackCandidate = trackGroupCandidate.tracks.get(0);
                trackSelection = new FixedTrackSelection(groups.get(trackGroupCandidate.trackGroupIndex),
                        trackCandidate.trackIndex, TrackSelection.TYPE_UNSET, C.SELECTION_REASON_MANUAL, null);
            }
            rejectionFlags |= trackGroupCandidate.rejectionFlags;
        }
        return new Pair<ExoTrackSelection, Integer>(trackSelection, rejectionFlags);
    }

    /**
     * Builds one selection per renderer position, so rendererSelections lines up with the
     * renderers array passed in.
     */
    @Override
    public TrackSelectorResult selectTracks(RendererCapabilities[] renderers, TrackGroupArray groups,
                                            com.google.android.exoplayer2.source.MediaSource.MediaPeriodId periodId,
                                            com.google.android.exoplayer2.Timeline timeline) throws ExoPlaybackException {
        SelectionInfo selInfo = new SelectionInfo();
        ExoTrackSelection[] rendererSelections = new ExoTrackSelection[renderers.length];

        Map<RendererCapabilities, List<TrackGroupCandidate>> trackGroupsCandidates;
        // Computed once up front, so each renderer's build method sees only the groups it won in
        // findSupportedRenderer.
        trackGroupsCandidates = groupCandidatesByRenderer(renderers, groups);

        Pair<ExoTrackSelection, Integer> selection;
        // Starts from the constructor setting and can only be turned off inside the loop.
        boolean enableTunneling = tunnelingEnabled;
        int tunnelingAudioRendererIndex = -1;
        int tunnelingVideoRendererIndex = -1;

        for (int rendererIndex = 0; rendererIndex < renderers.length; rendererIndex++) {
            selection = null;
            RendererCapabilities renderer = renderers[rendererIndex];
            // A renderer that won no groups gets a null selection and is later disabled.
            if (trackGroupsCandidates.containsKey(renderer)) {
                List<TrackGroupCandidate> candidates = trackGroupsCandidates.get(renderer);
                switch (renderer.getTrackType()) {
                    case C.TRACK_TYPE_AUDIO:
                        selection = buildAudioSelection(selInfo, candidates, groups);
                        if (selection.first != null) {
                            // The stored value is the selection's reason code; the fixed
                            // selections built here always report SELECTION_REASON_MANUAL.
                            selInfo.audioSelectionId = selection.first.getSelectionReason();
                        }
                        if (tunnelingEnabled) {
                            // A null selection counts as not supporting tunneling, so an audio
                            // renderer with no chosen track turns tunneling off.
                            if (isTunnelingSupported(selection.first, renderer)) {
                                if (tunnelingAudioRendererIndex != -1) {
                                    // We already found a tunneling audio renderer, therefore we can't enable
                                    // tunneling mode for all renderers.
                                    enableTunneling = false;
                                    break;
                                } else {
                                    tunnelingAudioRendererIndex = rendererIndex;
                                }
                            } else {
                                enableTunneling = false;
                            }
                        }
                        // The collection is shared across renderers, so this reports rejection
                        // only when no audio track at all has been listed so far despite groups
                        // being present.
                        if (listener != null && selInfo.trackCollection.getAudioTracks().size() == 0 && candidates.size() > 0) {
                            listener.onTrackRejected(1, selection.second);
                        }
                        break;
                    case C.TRACK_TYPE_VIDEO:
                        selection = buildVideoSelection(selInfo, candidates, groups);
                        if (selection.first != null) {
                            selInfo.videoSelectionId = selection.first.getSelectionReason();
                        }
                        if (tunnelingEnabled) {
                            if (isTunnelingSupported(selection.first, renderer)) {
                                if (tunnelingVideoRendererIndex != -1) {
                                    // We already found a tunneling video renderer, therefore we can't enable
                                    // tunneling mode for all renderers.
                                    enableTunneling = false;
                                    break;
                                } else {
                                    tunnelingVideoRendererIndex = rendererIndex;
                                }
                            } else {
                                enableTunneling = false;
                            }
                        }
                        if (listener != null && selInfo.trackCollection.getVideoTracks().size() == 0 && candidates.size() > 0) {
                            listener.onTrackRejected(0, selection.second);
                        }
                        break;
                    case C.TRACK_TYPE_TEXT:
                        selection = buildTextSelection(selInfo, candidates, groups);
                        if (selection.first != null) {
                            selInfo.textSelectionId = selection.first.getSelectionReason();
                        }
                        if (listener != null && selInfo.trackCollection.getTextTracks().size() == 0 && candidates.size() > 0) {
                            listener.onTrackRejected(2, selection.second);
                        }
                        break;
                    case C.TRACK_TYPE_METADATA:
                        selection = buildMetadataSelection(selInfo, candidates, groups);
                        break;
                    default:
                        break;
                }
            } else {
                Log.i(TAG, "No tracks found for renderer: " + trackTypeName(renderer.getTrackType()));
            }

            // Nothing is logged for renderers without candidates beyond the earlier line.
            if (selection != null) {
                if (selection.first == null) {
                    Log.d(TAG, "No track selection created for renderer: " + trackTypeName(renderer.getTrackType()));
                } else if (renderer.getTrackType() == C.TRACK_TYPE_TEXT) {
                    Log.w(TAG, "The playback will not be blocked whilst the subtitles are loading");
                }
            }
            // Stored by position so that the configuration loop below can pair each renderer with
            // its selection.
            rendererSelections[rendererIndex] = selection != null ? selection.first : null;
        }

        // Tunneling needs both an audio and a video renderer.
        enableTunneling &= (tunnelingAudioRendererIndex != -1 && tunnelingVideoRendererIndex != -1);

        boolean[] rendererEnabledFlags = new boolean[renderers.length];
        RendererConfiguration[] rendererConfigurations = new RendererConfiguration[renderers.length];
        int tunnelingAudioSessionId = 0;
        // An audio session id is generated only on API 21 or higher; on older devices tunneling is
        // switched off here even if everything else allowed it.
        if (enableTunneling && Build.VERSION.SDK_INT >= 21) {
            tunnelingAudioSessionId = C.generateAudioSessionIdV21(PlayerSDK.getContext());
        } else {
            if (enableTunneling) {
                Log.w(TAG, "Tunneling is only supported on API >= 21!");
            }
            enableTunneling = false;
        }

        if (enableTunneling) {
            Log.i(TAG, "Enabled Tunneling Support");
        }

        // A renderer is enabled exactly when it received a selection; TrackSelectorResult treats a
        // null configuration as a disabled renderer.
        for (int i = 0; i < renderers.length; i++) {
            rendererEnabledFlags[i] = rendererSelections[i] != null;
            if (!rendererEnabledFlags[i]) {
                rendererConfigurations[i] = null;
            } else {
                // Only the one audio and one video renderer recorded in the loop get a tunneling
                // configuration; any other enabled renderer gets the default.
                if (enableTunneling && (i == tunnelingAudioRendererIndex || i == tunnelingVideoRendererIndex)) {
                    Log.d(TAG, "Enable Tunneling for renderer " + i);
                    rendererConfigurations[i] = new RendererConfiguration(true);
                } else {
                    rendererConfigurations[i] = RendererConfiguration.DEFAULT;
                }
            }
        }

        // selInfo travels as the result's info object and comes back to onSelectionActivated when
        // the player applies this result.
        return ValidatedSelection.create(groups, rendererEnabledFlags, rendererSelections, selInfo, rendererConfigurations);
    }

    /**
     * Every format in the selection must report tunneling support; a single failing or throwing
     * format returns false.
     */
    private static boolean isTunnelingSupported(ExoTrackSelection selection, RendererCapabilities renderer) {
        if (selection == null) {
            return false;
        }
        for (int i = 0; i < selection.length(); i++) {
            int trackRendererSupport;
            try {
                trackRendererSupport = renderer.supportsFormat(selection.getFormat(i));
            } catch (ExoPlaybackException e) {
                Log.e(TAG, "Unable to determine tunneling support: " + e.getMessage(), e);
                return false;
            }
            // 0x20: tunneling supported
            if ((trackRendererSupport & RendererCapabilities.TUNNELING_SUPPORT_MASK) != RendererCapabilities.TUNNELING_SUPPORTED) {
                return false;
            }
        }
        return true;
    }

    @Override
    public void onSelectionActivated(Object info) {
        // Info objects of other types, including null, are ignored.
        if (info instanceof SelectionInfo) {
            SelectionInfo selInfo = (SelectionInfo) info;
            for (TextTrack subtitle : selInfo.trackCollection.getTextTracks()) {
                // Only text tracks without UrlNamePair metadata are resolved, and only when a
                // manifest source exists; a null result from resolveTrackUrl overwrites the URL
                // with null.
                if (!subtitle.isEnabled() && manifestSource != null) {
                    subtitle.setUrl(resolveTrackUrl(manifestSource, subtitle.getFormat(),
                            subtitle.getTypeIndex(), subtitle.getGroupIndex()));
                }
            }
            // Runs after URL resolution and before the listener call, so the listener sees the
            // thumbnails and descriptors.
            addManifestTracks(selInfo);
            if (listener != null) {
                listener.onSelectionCreated(selInfo);
            }
        }
    }

    /**
     * Package-private; the value is consumed by the next buildVideoSelection call only.
     */
    void setForcedTrack(TrackModel track) {
        forcedTrack = track;
    }

    /**
     * Returns null when the result came from another selector or carries no SelectionInfo.
     */
    public SelectionInfo getSelectionInfo(TrackSelectorResult builtSelection) {
        return builtSelection.info instanceof SelectionInfo ? (SelectionInfo) builtSelection.info : null;
    }

    /**
     * Does nothing unless the manifest source holds a DashManifest; HLS and Smooth Streaming get
     * no thumbnails or descriptors.
     */
    private void addManifestTracks(SelectionInfo selInfo) {
        if (manifestSource != null && manifestSource.getManifest() instanceof DashManifest) {
            DashManifest dashManifest = (DashManifest) manifestSource.getManifest();
            for (int i = 0; i < dashManifest.getPeriodCount(); i++) {
                Period period = dashManifest.getPeriod(i);
                for (AdaptationSet adaptationSet : period.adaptationSets) {
                    // Only the first representation decides whether the set is treated as a
                    // thumbnail candidate; the adaptation set must have at least one
                    // representation.
                    Representation representation = adaptationSet.representations.get(0);
                    if (com.google.android.exoplayer2.util.MimeTypes.isVideo(representation.format.containerMimeType)) {
                        // We'll call it a thumbnail track.
                        Thumbnail thumbnailTrack = new Thumbnail(representation.format);
                        thumbnailTrack.setEnabled(false);
                        // The period start becomes the start offset, and the period duration in
                        // milliseconds is passed to setIndexStart.
                        thumbnailTrack.setStartOffset(period.startMs);
                        thumbnailTrack.setIndexStart(dashManifest.getPeriodDurationMs(i));
                        if (representation instanceof Representation.MultiSegmentRepresentation) {
                            Representation.MultiSegmentRepresentation dashRepresentation = (Representation.MultiSegmentRepresentation) representation;
                            // setRotation receives the first segment number, narrowed to int.
                            thumbnailTrack.setRotation((int) dashRepresentation.getFirstSegmentNum());
                            long periodDurationUs = dashManifest.getPeriodDurationUs(i);
                            long segmentDurationUs = dashRepresentation.getDurationUs(0, periodDurationUs);
                            // Truncates to whole seconds, so a 2,500,000 microsecond segment
                            // yields 2.
                            thumbnailTrack.setDurationUs(TimeUnit.SECONDS.convert(segmentDurationUs, TimeUnit.MICROSECONDS));
                            thumbnailTrack.setIndexInfo(dashRepresentation);

                            boolean found = false;
                            boolean validNumberFormat = false;
                            for (com.google.android.exoplayer2.source.dash.manifest.Descriptor entry : adaptationSet.essentialProperties) {
                                // The match is on the lower-cased scheme URI ending, so upper-case
                                // variants also match; only the first matching property is read.
                                if (entry.schemeIdUri.toLowerCase().endsWith("thumbnail_tile")) {
                                    found = true;
                                    // A value such as "10x5" gives 10 columns and 5 rows; "10x5x2"
                                    // or a non-numeric part leaves validNumberFormat false.
                                    String[] values = entry.value.split("x");
                                    if (values.length == 2) {
                                        try {
                                            thumbnailTrack.setTileCols(Integer.parseInt(values[0]));
                                            thumbnailTrack.setTileRows(Integer.parseInt(values[1]));
                                            validNumberFormat = true;
                                        } catch (NumberFormatException e) {
                                            // validNumberFormat stays false
                                        }
                                    }
                                    break;
                                }
                            }
                            // Either failure skips to the next adaptation set without adding a
                            // thumbnail, which is also what happens to ordinary video sets lacking
                            // the property.
                            if (!found) {
                                Log.w(TAG, "Could not find a 'thumbnail_tile' EssentialProperty.");
                                continue;
                            } else if (!validNumberFormat) {
                                Log.w(TAG, "Invalid number format in Thumbnails EssentialProperty.");
                                continue;
                            }
                            selInfo.trackCollection.addThumbnail(thumbnailTrack);
                        }
                    }
                }
            }
            // Descriptors come only from the current period; -1 means there is no current period
            // and tracks keep whatever descriptors they had.
            int periodIndex = manifestSource.getPeriodIndex();
            if (periodIndex != -1) {
                Period period = dashManifest.getPeriod(periodIndex);
                applyTrackMetadata(period, selInfo.trackCollection.getVideoTracks());
                applyTrackMetadata(period, selInfo.trackCollection.getAudioTracks());
                applyTrackMetadata(period, selInfo.trackCollection.getTextTracks());
            }
        }
    }


    /**
     * Uses each track's type index as the adaptation set index in the period, so it relies on
     * track group order matching adaptation set order there.
     */
    private void applyTrackMetadata(Period period, List<? extends BaseTrack> tracks) {
        for (BaseTrack track : tracks) {
            int type = track.getTypeIndex();
            // Tracks whose index is past the last adaptation set are left unchanged.
            if (period.adaptationSets.size() > type) {
                AdaptationSet adaptationSet = period.adaptationSets.get(type);
                List<Descriptor> descriptors = new ArrayList<>();
                if (adaptationSet != null) {
                    // 2.14.2's AdaptationSet holds no viewpoint (1), role (4), label (5) or rating
                    // (6) descriptors.
                    addMetadataEntries(descriptors, adaptationSet.supplementalProperties, 0);
                    addMetadataEntries(descriptors, adaptationSet.accessibilityDescriptors, 3);
                    addMetadataEntries(descriptors, adaptationSet.essentialProperties, 2);
                }
                // The list is passed to setDrmSessions as built, and a null adaptation set yields
                // an empty list.
                track.setDrmSessions(descriptors);
            }
        }
    }

    /**
     * Wraps each DASH descriptor into the local Descriptor type, tagging all of them with the
     * given type number; list order follows the source list.
     */
    private void addMetadataEntries(List<Descriptor> descriptors, List<com.google.android.exoplayer2.source.dash.manifest.Descriptor> dashDescriptors, int type) {
        for (com.google.android.exoplayer2.source.dash.manifest.Descriptor dashDescriptor : dashDescriptors) {
            descriptors.add(new Descriptor(type, dashDescriptor.schemeIdUri, dashDescriptor.value, dashDescriptor.id));
        }
    }

    /**
     * Returns null when nothing matches. For HLS every subtitle rendition with an equal format is
     * tried, and the last one that resolves wins.
     */
    private String resolveTrackUrl(ManifestSource manifestSource, Format format,
                                   int type, int group) {
        String result = null;
        Object manifest = manifestSource.getManifest();
        if (manifest instanceof DashManifest) {
            int periodIndex = manifestSource.getPeriodIndex();
            // Negative indices or no current period leave the result null.
            if (periodIndex != -1 && type >= 0 && group >= 0) {
                DashManifest dashManifest = (DashManifest) manifest;
                Period period = dashManifest.getPeriod(periodIndex);
                List<AdaptationSet> adaptationSets = period.adaptationSets;
                if (type < adaptationSets.size()) {
                    AdaptationSet adaptationSet = adaptationSets.get(type);
                    // The group index is used as a representation index within the adaptation set.
                    result = adaptationSet.representations.get(group).baseUrl;
                }
            }
        } else if (manifest instanceof HlsManifest) {
            HlsManifest hlsManifest = (HlsManifest) manifest;
            for (HlsMasterPlaylist.Rendition variant : hlsManifest.masterPlaylist.subtitles) {
                // Matches on full Format equality, not on language or label alone.
                if (variant.format.equals(format)) {
                    try {
                        Uri variantUri = Uri.parse(variant.url.toString());
                        if (variantUri.isAbsolute()) {
                            result = variant.url.toString();
                        } else {
                            // For a base URI "a/b/master.m3u8" and a relative "en.vtt" this gives
                            // "a/b/en.vtt"; a base URI without any slash throws, and the catch
                            // below logs it and keeps the previous result.
                            result = hlsManifest.masterPlaylist.baseUri.substring(0, hlsManifest.masterPlaylist.baseUri.lastIndexOf("/"))
                                    + "/" + variant.url.toString();
                        }
                    } catch (Exception e) {
                        Log.w(TAG, "Error parsing subtitles url: " + e.getMessage());
                    }
                }
            }
        } else if (manifest instanceof SsManifest) {
            SsManifest ssManifest = (SsManifest) manifest;
            if (ssManifest.streamElements != null && type >= 0 && type < ssManifest.streamElements.length) {
                // Builds the request URI for chunk 0 of track group within stream element type.
                result = ssManifest.streamElements[type].buildRequestUri(group, 0).toString();
            }
        }
        return result;
    }

    /**
     * Weighted sum of four parts: decoder flag, classifier type fitness, codec family and size
     * relative to 3840x2160.
     */
    private float computeFitness(Format format, int trackType, boolean decoderSupport) {
        float supportFitness = PlayerSDK.TRACK_TYPE_CLASSIFIER.getFitness(trackType);
        int pixels = format.getPixelCount();
        // Pixel count relative to 3840x2160.
        float pixelFitness = pixels != -1 ? pixels * 1.0f / 8.2944E06f : 0f;
        String mimeType = com.google.android.exoplayer2.util.MimeTypes.getMediaMimeType(format.codecs);
        float codecFitness;
        if ("video/avc".equals(mimeType)) {
            codecFitness = decoderSupport ? PlayerSDK.AVC_FITNESS_SUPPORTED : PlayerSDK.AVC_FITNESS_UNSUPPORTED;
        } else if ("video/hevc".equals(mimeType)) {
            codecFitness = decoderSupport ? PlayerSDK.HEVC_FITNESS_SUPPORTED : PlayerSDK.HEVC_FITNESS_UNSUPPORTED;
        } else {
            codecFitness = PlayerSDK.OTHER_CODEC_FITNESS;
        }
        float decoderFitness = decoderSupport ? PlayerSDK.DECODER_FITNESS_SUPPORTED : PlayerSDK.DECODER_FITNESS_UNSUPPORTED;
        // For example, a 1920x1080 track has a pixel part of 2073600 / 8294400 = 0.25, and an
        // unknown size gives 0; codecs other than AVC and HEVC use one fixed value whatever the
        // decoder flag.
        return PlayerSDK.FITNESS_WEIGHT_DECODER * decoderFitness +
               PlayerSDK.FITNESS_WEIGHT_TYPE * supportFitness +
               PlayerSDK.FITNESS_WEIGHT_CODEC * codecFitness +
               PlayerSDK.FITNESS_WEIGHT_PIXELS * pixelFitness;
    }

    /**
     * Null in gives null out, which the filters read as no restriction; duplicate values collapse.
     */
    private Set<Integer> toIntegerSet(int[] array) {
        Set<Integer> result = null;
        if (array != null) {
            result = new HashSet<>();
            for (int a : array) {
                result.add(a);
            }
        }
        return result;
    }

    private <T> Set<T> toSet(List<T> list) {
        Set<T> result = null;
        if (list != null) {
            result = new HashSet<>();
            for (T a : list) {
                result.add(a);
            }
        }
        return result;
    }

    /**
     * Pairs (1,0), (1,2) and (3,0) become {1: {0, 2}, 3: {0}}; null in gives null out, and an
     * empty list gives an empty map that rejects every group.
     */
    private Map<Integer, Set<Integer>> toGroupMap(List<TrackIndexPair> pairs) {
        Map<Integer, Set<Integer>> result = null;
        if (pairs != null) {
            result = new HashMap<>();
            for (TrackIndexPair indexPair : pairs) {
                if (!result.containsKey(indexPair.adaptationSetIndex)) {
                    result.put(indexPair.adaptationSetIndex, new HashSet<Integer>());
                }
                result.get(indexPair.adaptationSetIndex).add(indexPair.trackIndex);
            }
        }
        return result;
    }

    /**
     * True means reject: the set works as a list of allowed indices, and a null set allows every
     * index.
     */
    private boolean isBlacklisted(Set<Integer> blacklist, int index) {
        return blacklist != null && !blacklist.contains(index);
    }

    /**
     * Maps ExoPlayer track types onto the numbering documented in SelectionListener; any other
     * type becomes 3.
     */
    private static int toListenerTrackType(int trackType) {
        switch (trackType) {
            case C.TRACK_TYPE_AUDIO:
                return 1;
            case C.TRACK_TYPE_TEXT:
                return 2;
            case C.TRACK_TYPE_VIDEO:
                return 0;
            default:
                return 3;
        }
    }

    private static String trackTypeName(int trackType) {
        switch (trackType) {
            case C.TRACK_TYPE_AUDIO:
                return "AUDIO";
            case C.TRACK_TYPE_TEXT:
                return "TEXT";
            case C.TRACK_TYPE_VIDEO:
                return "VIDEO";
            case C.TRACK_TYPE_METADATA:
                return "METADATA";
            default:
                return "TYPE = " + trackType;
        }
    }

    /**
     * The message is formatted with its arguments first, then wrapped; bitrate is shown in whole
     * kbps, so an unset bitrate of -1 prints as 0.
     */
    private static String formatRemovalMessage(String type, Format format, String message, Object... args) {
        message = String.format(message, args);
        return String.format(Locale.ENGLISH, "Removed %s representation: %dx%d@%d kbps Framerate: %.2f [%s]",
                type, format.width, format.height, format.bitrate / 1000, format.frameRate, message);
    }

    /**
     * getPeriodIndex returns -1 when there is no current period, which every caller checks before
     * indexing.
     */
    public interface ManifestSource {
        Object getManifest();

        int getPeriodIndex();
    }

    /**
     * onSelectionCreated runs from onSelectionActivated, the other two from selectTracks while the
     * selection is built.
     */
    public interface SelectionListener {
        void onSelectionCreated(SelectionInfo selInfo);

        /**
         * @param trackType 0 video, 1 audio, 2 text
         * @param reason bit mask: 2 blacklisted, 4 HD not permitted, 8 larger than the viewport,
         *               0x10 no codec support
         */
        void onTrackRejected(int trackType, int reason);

        /**
         * @param trackType 0 video, 1 audio, 2 text, 3 other
         */
        void onUnsupportedTrackType(int trackType);
    }

    /**
     * Builds the selection result. 2.14.2's TrackSelectorResult is final; the rule that decides
     * whether a fixed adaptive selection may be kept lives in AdaptiveVideoTrackSelection.equals,
     * which TrackSelectorResult.isEquivalent uses.
     */
    private static class ValidatedSelection {
        /**
         * The group array and enabled flags are not passed on; a renderer counts as enabled only
         * through its non-null configuration.
         */
        static TrackSelectorResult create(TrackGroupArray group, boolean[] rendererEnabledFlags, ExoTrackSelection[] trackSelections, Object info, RendererConfiguration[] rendererConfigurations) {
            return new TrackSelectorResult(rendererConfigurations, trackSelections, info);
        }
    }

    /**
     * One filtered track group together with its surviving tracks, group fitness and the rejection
     * bits gathered while filtering.
     */
    private class TrackGroupCandidate {
        final List<TrackCandidate> tracks;
        final int trackGroupIndex;
        final int groupType;
        /**
         * Only createVideoCandidate lowers this, so audio and text groups are never
         * pixel-filtered.
         */
        int maxPixels = Integer.MAX_VALUE;
        float fitness;
        /**
         * Bit mask using the values documented on SelectionListener.onTrackRejected.
         */
        int rejectionFlags;

        TrackGroupCandidate(List<TrackCandidate> tracks, int trackGroupIndex, int groupType, float fitness) {
            this.tracks = tracks;
            this.trackGroupIndex = trackGroupIndex;
            this.groupType = groupType;
            this.fitness = fitness;
        }
    }

    /**
     * trackIndex is the position inside the original TrackGroup, which is what the ExoPlayer
     * selections need.
     */
    private class TrackCandidate {
        final Format format;
        final int trackIndex;
        final int type;
        final float score;

        TrackCandidate(Format format, int trackIndex, int type, float score) {
            this.format = format;
            this.trackIndex = trackIndex;
            this.type = type;
            this.score = score;
        }
    }

    /**
     * Non-static, so each instance belongs to the selector that created it; a fresh one is made on
     * every selectTracks call.
     */
    public class SelectionInfo {
        public TrackModel trackCollection = new TrackModel();
        public VideoTrack selectedVideoGroup;
        public AudioTrack selectedAudioTrack;
        public TextTrack selectedTextTrack;

        /**
         * Hold the selection reason of the chosen audio, video and text selections, and stay 0
         * when no selection was made.
         */
        int videoSelectionId = 0;
        int audioSelectionId = 0;
        int textSelectionId = 0;
    }
}
