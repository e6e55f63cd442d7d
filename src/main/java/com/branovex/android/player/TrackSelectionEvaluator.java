/*
 * Abstract track selection queries: a format's index, track counts per adaptation set and type,
 * support checks, and track scores.
 */
package com.branovex.android.player;

import com.google.android.exoplayer2.Format;

public abstract class TrackSelectionEvaluator {
	public abstract int indexOfFormat(Format format);

	public abstract int countTracks(int adaptationSetIndex, int trackType);

	public abstract boolean isTrackSupported(int adaptationSetIndex, int trackIndex);

	public abstract float getTrackScore(int index);
}
