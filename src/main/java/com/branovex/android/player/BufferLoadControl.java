package com.branovex.android.player;

import android.os.Handler;
import android.util.Log;

import com.branovex.util.FormatUtils;
import com.google.android.exoplayer2.LoadControl;

import java.util.concurrent.TimeUnit;

/**
 * Load control that decides whether to keep loading from the buffered media time, the low and
 * high marks and the buffer size given by a {@link BufferConfiguration}.
 *
 * <b>This class is not thread safe.</b>
 */
class BufferLoadControl implements LoadControl {

    /**
     * Receive updates about whether the BufferControl is filling the buffer right now.
     * <b>Calls are posted to the given handler.</b>
     */
    public interface BufferLoadListener {
        /**
         * @param loading                  Whether the buffer is being filled.
         * @param usingSecondaryThreshold  Whether the buffered time is below the low mark.
         * @param bufferFillRatio          Fraction full the buffer is.
         */
        void onLoadingChanged(final boolean loading, final boolean usingSecondaryThreshold,
                              final float bufferFillRatio);
    }

    /**
     * Number of bytes the buffer will fill up to.
     */
    private final int targetBufferBytes;

    /**
     * Allocator for the buffered data.
     */
    private final com.google.android.exoplayer2.upstream.DefaultAllocator allocator;

    /** Limits set at creation time for mediatype durations. */
    private final long lowMediaTimeUs;
    private final long highMediaTimeUs;
    private final long minStartTimeUs;
    private final long minRebufferTimeUs;
    private final boolean prioritizeTimeOverSizeThresholds;

    private boolean loading;

    private final Handler eventHandler;
    private final BufferLoadListener listener;

    private final BufferConfiguration config;

    // task 0 is added while loading and removed otherwise
    private final com.google.android.exoplayer2.util.PriorityTaskManager queuedSegments;

    /**
     * Without a handler and listener, loading changes are not reported.
     */
    BufferLoadControl(BufferConfiguration config) {
        this(config, null, null);
    }

    /**
     *
     * Initialise the controller from the given buffer configuration.
     *
     * @param config   buffer configuration
     * @param eventHandler    OPTIONAL: handler the listener is called on.
     * @param listener    OPTIONAL: listener for on events.
     */

    BufferLoadControl(BufferConfiguration config, Handler eventHandler,
                      BufferLoadListener listener) {
        this.allocator = new com.google.android.exoplayer2.upstream.DefaultAllocator(true, config.bufferSegmentSize);
        this.config = config;
        this.eventHandler = eventHandler;
        this.listener = listener;
        queuedSegments = new com.google.android.exoplayer2.util.PriorityTaskManager();

        this.targetBufferBytes = config.bufferSizeBytes;
        // Milliseconds to microseconds, e.g. the default 15000 ms becomes 15,000,000 µs. Later
        // changes to config do not affect these copies.
        this.lowMediaTimeUs = config.lowMediaTimeMs * 1000;
        this.highMediaTimeUs = config.highMediaTimeMs * 1000;
        this.minStartTimeUs = config.minPlaybackStartMs * 1000;
        this.minRebufferTimeUs = config.minRebufferStartMs * 1000;
        this.prioritizeTimeOverSizeThresholds = config.prioritizeTimeOverSizeThresholds;
    }

    @Override
    public void onPrepared() {
        // Stops loading but keeps the allocator's data. The two callbacks below also reset the
        // allocator.
        resetLoading(false);
    }

    @Override
    public void onTracksSelected(com.google.android.exoplayer2.Renderer[] renderers, com.google.android.exoplayer2.source.TrackGroupArray trackGroups,
                                  com.google.android.exoplayer2.trackselection.ExoTrackSelection[] trackSelections) {
        // Re-applies the byte target to the allocator every time tracks are selected.
        allocator.setTargetBufferSize(targetBufferBytes);
    }

    @Override
    public void onStopped() {
        resetLoading(true);
    }

    @Override
    public void onReleased() {
        resetLoading(true);
    }

    @Override
    public com.google.android.exoplayer2.upstream.DefaultAllocator getAllocator() {
        return allocator;
    }

    @Override
    public long getBackBufferDurationUs() {
        return 0;
    }

    @Override
    public boolean retainBackBufferFromKeyframe() {
        return false;
    }

    int getTargetBufferBytes() {
        return targetBufferBytes;
    }

    public long getLowMediaTimeUs() {
        return lowMediaTimeUs;
    }

    public long getHighMediaTimeUs() {
        return highMediaTimeUs;
    }

    @Override
    public boolean shouldStartPlayback(long bufferedDurationUs, float playbackSpeed, boolean isRebuffering, long targetLiveOffsetUs) {
        // Rebuffering uses the rebuffer threshold, otherwise the start threshold. A threshold of 0
        // or less means ready at once. With the defaults, 2.4 s buffered is not enough to start
        // unless time is not prioritized and the byte target is reached.
        final long minBufferDuration = isRebuffering ? minRebufferTimeUs : minStartTimeUs;
        return minBufferDuration <= 0 || bufferedDurationUs >= minBufferDuration
                || (!prioritizeTimeOverSizeThresholds && allocator.getTotalBytesAllocated() >= targetBufferBytes);
    }

    /**
     * Called to ask if we should keep loading next chunk of data.
     *
     * Listeners are notified when the loading state changes.
     */
    @Override
    public boolean shouldContinueLoading(long playbackPositionUs, long bufferedDurationUs, float playbackSpeed) {
        // Hysteresis: always load below the low mark, never above the high mark, and between the
        // marks only keep loading if already loading. With defaults, 30 s buffered keeps filling
        // if it was filling, but a draining buffer waits until it falls below 15 s.
        int bufferState = getBufferState(bufferedDurationUs);

        boolean targetBufferSizeReached = allocator.getTotalBytesAllocated() >= targetBufferBytes;
        boolean wasLoading = loading;
        if(prioritizeTimeOverSizeThresholds){
            loading = bufferState == 2 || (bufferState == 1 && wasLoading && !targetBufferSizeReached);
        }else{
            // When time is not prioritized the byte target caps loading, but loading is still
            // forced while less than the start threshold is buffered.
            loading = (!targetBufferSizeReached && (bufferState == 2 || (bufferState == 1 && wasLoading)))
                    || (bufferedDurationUs < minStartTimeUs);
        }
        // True only below the low mark. It is reported as usingSecondaryThreshold.
        boolean prioritizeBuffering = bufferState == 2;

        if (wasLoading != loading) {
            // notify the state change pipes
            if(loading){
                // Task 0 is present exactly while loading. resetLoading removes it on the same
                // rule, so adds and removes stay paired.
                queuedSegments.add(0);
            }else{
                queuedSegments.remove(0);
            }
        }
        if (loading != wasLoading) {
            Log.d("LoadControl",
                    String.format("Loading state changed to '%s'. C:%s Low:%s High:%s",
                            loading ? "fill" : "drain",
                            FormatUtils.formatDuration(bufferedDurationUs, TimeUnit.MICROSECONDS),
                            FormatUtils.formatDuration(lowMediaTimeUs, TimeUnit.MICROSECONDS),
                            FormatUtils.formatDuration(highMediaTimeUs, TimeUnit.MICROSECONDS)));
            notifyLoadingChanged(loading, prioritizeBuffering);
        }
        return loading;
    }

    /**
     * Works out the buffer state from the desired buffer durations: 0 above the high mark,
     * 2 below the low mark and 1 in between.
     *
     * @param bufferedDurationUs   Current available buffer play duration.
     */
    private int getBufferState(long bufferedDurationUs) {
        // A value equal to either mark counts as between them (state 1).
        if (bufferedDurationUs > highMediaTimeUs) return 0;
        else if ((bufferedDurationUs < lowMediaTimeUs)) return 2;
        else return 1;
    }

    /**
     * Stops loading and, if requested, resets the allocator.
     */
    private void resetLoading(boolean doSync){
        // Remove only while loading, so a remove always matches an earlier add.
        if(loading){
            queuedSegments.remove(0);
        }
        loading = false;
        if(doSync) {
            allocator.reset();
        }
    }

    private void notifyLoadingChanged(final boolean loading, final boolean usingSecondaryThreshold) {
        if (eventHandler != null && listener != null) {
            final float fractionFull;
            int buffered = allocator.getTotalBytesAllocated();
            // A configured size of zero reports 0 instead of dividing by zero. Example: 8 MiB
            // buffered of 16 MiB gives 0.5.
            if (config.bufferSizeBytes != 0) {
                fractionFull = (float)buffered/((float)config.bufferSizeBytes);
            } else {
                fractionFull = 0;
            }

            // The values are captured before posting, so the listener sees the state at the time
            // of the change, not when the Runnable runs.
            eventHandler.post(new Runnable() {
                @Override
                public void run() {
                    listener.onLoadingChanged(loading, usingSecondaryThreshold, fractionFull);
                }
            });
        }
    }
}
