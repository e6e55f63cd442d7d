/*
 * Maps video formats to one of three resolution bit flags, 1, 2 and 4, and each flag to a score,
 * then combines or tests flags with bitwise OR and AND so a set of tiers fits in one int.
 */
package com.branovex.android.player;

import android.util.Pair;

import com.google.android.exoplayer2.Format;

/**
 * A {@link TrackSelectionEvaluator} that sorts video formats into resolution tiers
 * and scores each tier.
 */
public class QualityRanker extends TrackSelectionEvaluator {

    private static final Pair<Integer, Float> lowTier = new Pair<Integer, Float>(1, 0.2f);

    private static final Pair<Integer, Float> midTier = new Pair<Integer, Float>(2, 0.5f);

    private static final Pair<Integer, Float> highTier = new Pair<Integer, Float>(4, 1.0f);

    /**
     * Returns the resolution tier flag of a video format, or 0 for other formats.
     */
    @Override
    public int indexOfFormat(Format format) {
        final String type = format.sampleMimeType;
        final int trackType = com.google.android.exoplayer2.util.MimeTypes.getTrackType(type);

        int resolution = 0;
        // Track type 2 is ExoPlayer's video type; all other formats stay 0. High wins if either
        // side exceeds 1920x1080, low needs both below 1280x720, the rest is mid: 2560x1440 gives
        // 4, 854x480 gives 1, 1280x720 and 1920x800 give 2.
        if (trackType == 2) {
            if ((format.width > 1920) || (format.height > 1080)) {
                resolution = highTier.first;
            } else if ((format.width < 1280) && (format.height < 720)) {
                resolution = lowTier.first;
            } else {
                resolution = midTier.first;
            }
        }

        return resolution;
    }

    @Override
    public float getTrackScore(int selectedTrack) {
        if (selectedTrack == lowTier.first) {
            return lowTier.second;
        } else if (selectedTrack == midTier.first) {
            return midTier.second;
        } else if (selectedTrack == highTier.first) {
            return highTier.second;
        }

        // 0 and combined flags such as 3 match no tier and score 1.0, the same as the high tier.
        return 1.0f;
    }

    @Override
    public int countTracks(int supported, int selected) {
        // Combines flags, e.g. 1 | 4 = 5.
        return supported | selected;
    }

    @Override
    public boolean isTrackSupported(int format, int capabilities) {
        // True when any flag is shared: format 4 against capabilities 3 gives 4 & 3 = 0, so false.
        return (format & capabilities) != 0;
    }
}
