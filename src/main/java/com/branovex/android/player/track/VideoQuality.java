/*
 * Describes one encoded rendition of a video track, built either from an ExoPlayer Format or from
 * a bare bitrate. Equality and hashing use only bitrate, width, height, frame rate, codecs and
 * MIME type. The track, group and type indices hold position data and are not part of that
 * identity. matchesFormat relies on this by building a fresh quality from a Format and comparing
 * it. The natural ordering sorts by descending bitrate, which VideoTrack uses to order its
 * qualities.
 */
package com.branovex.android.player.track;

import com.google.android.exoplayer2.Format;
import com.google.android.exoplayer2.util.Util;

public class VideoQuality implements Comparable<VideoQuality> {
    /**
     * -1 in the numeric fields means unset; the bitrate-only constructor leaves width, height and
     * frame rate at -1.
     */
    private int bitrate = -1;
    private int width = -1;
    private int height = -1;
    private float frameRate = -1;
    private String codecs;
    private String mimeType;

    /**
     * These mirror the BaseTrack indices but are separate fields, and VideoTrack rewrites
     * trackIndex after each sort.
     */
    private int trackIndex = -1;
    private int groupIndex = -1;
    private int typeIndex = -1;

    public VideoQuality(int bitrate) {
        this.bitrate = bitrate;
    }

    public VideoQuality(Format format) {
        this(format.bitrate);
        setWidth(format.width);
        setHeight(format.height);
        setCodecs(format.codecs);
        setFrameRate(format.frameRate);
        setMimeType(format.sampleMimeType);
    }

    public int getBitrate() {
        return bitrate;
    }

    public int getWidth() {
        return width;
    }

    public void setWidth(int width) {
        this.width = width;
    }

    public int getHeight() {
        return height;
    }

    public void setHeight(int height) {
        this.height = height;
    }

    public float getFrameRate() {
        return frameRate;
    }

    public void setFrameRate(float frameRate) {
        this.frameRate = frameRate;
    }

    public String getCodecs() {
        return codecs;
    }

    public void setCodecs(String codecs) {
        this.codecs = codecs;
    }

    public String getMimeType() {
        return mimeType;
    }

    public void setMimeType(String mimeType) {
        this.mimeType = mimeType;
    }

    public int getTrackIndex() {
        return trackIndex;
    }

    public void setTrackIndex(int trackIndex) {
        this.trackIndex = trackIndex;
    }

    public int getGroupIndex() {
        return groupIndex;
    }

    public void setGroupIndex(int groupIndex) {
        this.groupIndex = groupIndex;
    }

    public int getTypeIndex() {
        return typeIndex;
    }

    public void setTypeIndex(int typeIndex) {
        this.typeIndex = typeIndex;
    }

    public boolean matchesFormat(Format format) {
        // A quality built fresh from the Format has all indices at -1, which does not matter
        // because equals ignores them. The match succeeds only when all six compared fields are
        // identical, including exact float equality of the frame rate.
        return this.equals(new VideoQuality(format));
    }

    @Override
    public int compareTo(VideoQuality other) {
        return compareByBitrate(other);
    }

    public int compareByBitrate(VideoQuality other) {
        // Subtracting this bitrate from the other gives descending order. With this at 2,000,000
        // and other at 5,000,000 the result is 3,000,000, so this sorts after other.
        return other.bitrate - this.bitrate;
    }

    @Override
    public int hashCode() {
        int result = 0;
        result = 31 * result + Integer.valueOf(bitrate).hashCode();
        result = 31 * result + Integer.valueOf(width).hashCode();
        result = 31 * result + Integer.valueOf(height).hashCode();
        result = 31 * result + Float.valueOf(frameRate).hashCode();
        result = 31 * result + (codecs != null ? codecs.hashCode() : 0);
        result = 31 * result + (mimeType != null ? mimeType.hashCode() : 0);
        return result;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        //@formatter:off
        VideoQuality that = (VideoQuality) o;
        return bitrate == that.bitrate
                && width == that.width
                && height == that.height
                && frameRate == that.frameRate
                && Util.areEqual(codecs, that.codecs)
                && Util.areEqual(mimeType, that.mimeType);
        //@formatter:on
    }

    @Override
    public String toString() {
        // List all fields that are used by the equals method and print their values
        StringBuilder sb = new StringBuilder();
        sb.append("VideoTrackQuality {");

        sb.append("bitrate = ");
        sb.append(this.bitrate);

        sb.append("width = ");
        sb.append(this.width);

        sb.append(", height = ");
        sb.append(this.height);

        sb.append(", frameRate = ");
        sb.append(this.frameRate);

        sb.append(", codecs = ");
        sb.append(this.codecs);

        sb.append(", mimeType = ");
        sb.append(this.mimeType);

        sb.append("}");
        return sb.toString();
    }
}
