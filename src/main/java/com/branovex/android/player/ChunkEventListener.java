package com.branovex.android.player;

import com.branovex.android.player.track.VideoQuality;
import com.google.android.exoplayer2.i_2;

/**
 * Chunk callbacks. onChunkLoadedTimed takes the same arguments as onChunkLoaded plus the loading
 * start and end times.
 */
public interface ChunkEventListener {
	void onChunkLoaded(int trackType, long startOfLoadingTime, int formatId, int trackIndex, i_2 trackFormat, long mediaStartTime,
	                   long mediaEndTime);

	void onChunkLoadedTimed(int trackType, long startOfLoadingTime, int formatId, int trackIndex, i_2 trackFormat, long mediaStartTime,
	                        long mediaEndTime, long loadingStartTime, long loadingEndTime);

	void onChunkStarted(i_2 format, int trackType, long timeStamp, VideoQuality videoQuality);

	void onChunkDiscarded(i_2 format, int trackType, long mediaStartTime);

	void onBytesLoaded(int type, long bytesTransferred);

}
