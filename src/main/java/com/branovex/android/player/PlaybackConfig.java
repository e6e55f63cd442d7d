/*
 * Parcelable set of playback tuning values: buffer durations, a bandwidth fraction, an optional
 * Format, a preferred track index and flag, and a retry count. All fields are final. Builder holds
 * the defaults and build() passes them to the private constructor. The Parcel constructor reads
 * values in exactly the order writeToParcel writes them, so the two must change together.
 */
package com.branovex.android.player;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.exoplayer2.Format;

public class PlaybackConfig implements Parcelable {


    public final long minBufferUs;
    public final long maxBufferUs;
    public final long bufferForPlaybackUs;
    final long bufferAfterRebufferUs;
    public final float bandwidthFraction;
    final Format streamParams;
    public final int preferredTrackIndex;
    public final boolean preferredTrackFlag;
    public final int retryCount;

    /**
     * Values are stored unchanged, with no unit conversion between these parameters and the
     * fields.
     */
    private PlaybackConfig(long minBufferMs, long maxBufferMs, long bufferForPlaybackMs, long bufferAfterRebufferMs,
                           float bandwidthFraction, Format streamParams,
                           int preferredTrackIndex, boolean preferredTrackFlag, int retryCount) {

        this.minBufferUs = minBufferMs;
        this.maxBufferUs = maxBufferMs;
        this.bufferForPlaybackUs = bufferForPlaybackMs;
        this.bufferAfterRebufferUs = bufferAfterRebufferMs;
        this.bandwidthFraction = bandwidthFraction;
        this.streamParams = streamParams;
        this.preferredTrackIndex = preferredTrackIndex;
        this.preferredTrackFlag = preferredTrackFlag;
        this.retryCount = retryCount;
    }

    /**
     * The boolean travels as an int: 1 reads back as true, and any other value reads back as
     * false.
     */
    PlaybackConfig(Parcel parcel) {
        this(parcel.readLong(), parcel.readLong(), parcel.readLong(), parcel.readLong(),
                parcel.readFloat(), (Format) parcel.readParcelable(PlaybackConfig.class.getClassLoader()),
                parcel.readInt(), parcel.readInt() == 1, parcel.readInt());
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        parcel.writeLong(minBufferUs);
        parcel.writeLong(maxBufferUs);
        parcel.writeLong(bufferForPlaybackUs);
        parcel.writeLong(bufferAfterRebufferUs);
        parcel.writeFloat(bandwidthFraction);
        // streamParams keeps null when the builder never sets it, which is the only case the
        // Builder produces.
        parcel.writeParcelable(streamParams, 0);
        parcel.writeInt(preferredTrackIndex);
        parcel.writeInt(preferredTrackFlag ? 1 : 0);
        parcel.writeInt(retryCount);
    }

    public static final Parcelable.Creator<PlaybackConfig> CREATOR = new Parcelable.Creator<PlaybackConfig>() {
        public PlaybackConfig createFromParcel(Parcel in) {
            return new PlaybackConfig(in);
        }
        public PlaybackConfig[] newArray(int size) {
            return new PlaybackConfig[size];
        }
    };

    public static class Builder {

        //Fields
        private Format streamParams;
        /**
         * Defaults: 800 * 1000 = 800,000; the lines below give 10,000,000 for the maximum and
         * 25,000,000 for both playback thresholds.
         */
        private long minBufferUs = 800 * 1000;
        private long maxBufferUs = 10 * 1000 * 1000;
        private long bufferForPlaybackUs = 25 * 1000 * 1000;
        private long bufferAfterRebufferUs = 25 * 1000 * 1000;
        private float bandwidthFraction = 0.75f;
        /**
         * -1 leaves no preferred track index set.
         */
        private int preferredTrackIndex = -1;
        private boolean preferredTrackFlag = false;
        private int retryCount = 1;

        /**
         * The only setter; every other value keeps its default.
         */
        public Builder setPreferredTrack(int preferredTrackIndex, boolean flag) {
            this.preferredTrackIndex = preferredTrackIndex;
            this.preferredTrackFlag = flag;
            return this;
        }

        public PlaybackConfig build() {

            // Each call creates a new instance, so one builder can produce several configs.
            return new PlaybackConfig(minBufferUs, maxBufferUs, bufferForPlaybackUs, bufferAfterRebufferUs,
                    bandwidthFraction, streamParams, preferredTrackIndex, preferredTrackFlag, retryCount
            );
        }
    }
}
