/*
 * Immutable pair locating a track by its adaptation set index and its index within that set.
 */
package com.branovex.android.player;

public class TrackIndexPair {
	public final int adaptationSetIndex;
	public final int trackIndex;

	public TrackIndexPair(int adaptationSetIndex, int trackIndex) {
		this.adaptationSetIndex = adaptationSetIndex;
		this.trackIndex = trackIndex;
	}
}
