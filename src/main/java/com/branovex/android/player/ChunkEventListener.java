/*
 * Receives chunk loading events from playback: a chunk loaded with its media time range,
 * optionally with its loading start and end times as well, a chunk started with its video quality,
 * a chunk discarded at a media start time, and bytes loaded per type.
 */
package com.branovex.android.player;

import com.branovex.android.player.track.VideoQuality;
import com.google.android.exoplayer2.Format;

public interface ChunkEventListener {
	void onChunkLoaded(int trackType, long startOfLoadingTime, int formatId, int trackIndex, Format trackFormat, long mediaStartTime,
	                   long mediaEndTime);

	void onChunkLoadedTimed(int trackType, long startOfLoadingTime, int formatId, int trackIndex, Format trackFormat, long mediaStartTime,
	                        long mediaEndTime, long loadingStartTime, long loadingEndTime);

	void onChunkStarted(Format format, int trackType, long timeStamp, VideoQuality videoQuality);

	void onChunkDiscarded(Format format, int trackType, long mediaStartTime);

	void onBytesLoaded(int type, long bytesTransferred);

}
