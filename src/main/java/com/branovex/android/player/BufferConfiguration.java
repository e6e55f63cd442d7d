package com.branovex.android.player;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * This class describes the buffer size and the limits the player will try to observe.
 */
public class BufferConfiguration implements Parcelable {
    /**
     * The size of the buffer in bytes.
     */
    public int bufferSizeBytes;

    /**
     * Low buffer mark. Below it the player keeps loading. The default value is 15 seconds.
     */
    public long lowMediaTimeMs;

    /**
     * High buffer mark. Above it the player stops loading. The default value is one minute.
     */
    public long highMediaTimeMs;

    /**
     * Buffered media time needed before playback starts.
     * The default value is 2.5 seconds.
     */
    public long minPlaybackStartMs = 2500;

    /**
     * We have to buffer at least this much so we can rebuffer after underflowing.
     * The default value is 5 seconds.
     */
    public long minRebufferStartMs = 5000;

    /**
     * If this is true the buffered time takes precedence over the buffer size when deciding
     * whether to keep loading data and whether playback can start.
     */
    public boolean prioritizeTimeOverSizeThresholds = true;

    /**
     * The buffer write out segment size. The default value is 64k.
     */
    public int bufferSegmentSize = 64 * 1024;

    /**
     * Only the three sizes are set. The other fields keep their declared defaults.
     */
    public BufferConfiguration(int bufferSizeBytes, long lowMediaTimeMs, long highMediaTimeMs) {
        this.bufferSizeBytes = bufferSizeBytes;
        this.lowMediaTimeMs = lowMediaTimeMs;
        this.highMediaTimeMs = highMediaTimeMs;
    }

    /**
     * Fields must be read in exactly the order writeToParcel writes them (int, long, long, int,
     * long, long, byte). Change both sides together.
     */
    protected BufferConfiguration(Parcel in) {
        bufferSizeBytes = in.readInt();
        lowMediaTimeMs = in.readLong();
        highMediaTimeMs = in.readLong();
        bufferSegmentSize = in.readInt();
        minPlaybackStartMs = in.readLong();
        minRebufferStartMs = in.readLong();
        // The boolean travels as a byte. Any non-zero value reads as true.
        prioritizeTimeOverSizeThresholds = in.readByte() != 0;
    }

    public BufferConfiguration() {
        // Defaults: 16 * 1024 * 1024 = 16,777,216 bytes, low mark 15 s, high mark 60 s.
        this(16 * 1024 * 1024, 15000, 60000);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(bufferSizeBytes);
        dest.writeLong(lowMediaTimeMs);
        dest.writeLong(highMediaTimeMs);
        dest.writeInt(bufferSegmentSize);
        dest.writeLong(minPlaybackStartMs);
        dest.writeLong(minRebufferStartMs);
        dest.writeByte((byte) (prioritizeTimeOverSizeThresholds ? 1 : 0));
    }

    public static final Parcelable.Creator<BufferConfiguration> CREATOR = new Parcelable.Creator<BufferConfiguration>() {
        @Override
        public BufferConfiguration createFromParcel(Parcel in) {
            return new BufferConfiguration(in);
        }

        @Override
        public BufferConfiguration[] newArray(int size) {
            return new BufferConfiguration[size];
        }
    };

    /**
     * A null argument leaves this object unchanged. Only this object's lock is held, not the
     * source's.
     */
    public synchronized void copyFrom(BufferConfiguration bufferConfiguration){
        if(bufferConfiguration != null){
            this.bufferSizeBytes = bufferConfiguration.bufferSizeBytes;
            this.lowMediaTimeMs = bufferConfiguration.lowMediaTimeMs;
            this.highMediaTimeMs = bufferConfiguration.highMediaTimeMs;
            this.bufferSegmentSize = bufferConfiguration.bufferSegmentSize;
            this.minPlaybackStartMs = bufferConfiguration.minPlaybackStartMs;
            this.minRebufferStartMs = bufferConfiguration.minRebufferStartMs;
            this.prioritizeTimeOverSizeThresholds = bufferConfiguration.prioritizeTimeOverSizeThresholds;
        }
    }

    @Override
    public String toString() {
        return "BufferConfiguration " +
                "bufferSizeBytes=" + bufferSizeBytes +
                ", lowMediaTimeMs=" + lowMediaTimeMs +
                ", highMediaTimeMs=" + highMediaTimeMs +
                ", bufferSegmentSize=" + bufferSegmentSize +
                ", minPlaybackStartMs=" + minPlaybackStartMs +
                ", minRebufferStartMs=" + minRebufferStartMs +
                ", prioritizeTimeOverSizeThresholds=" + prioritizeTimeOverSizeThresholds
                ;
    }
}
