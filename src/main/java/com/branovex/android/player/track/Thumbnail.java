/*
 * Holds metadata for a thumbnail track: size, rotation, bitrate, duration, tile grid and DASH
 * index data. It is passed between Android components as a Parcelable. writeToParcel and the
 * protected Parcel constructor are a pair that must write and read the same fields in the same
 * order, and CREATOR exposes that constructor to the framework. The DASH
 * MultiSegmentRepresentation in indexInfo is not written, so a copy rebuilt from a Parcel has it
 * set to null.
 */
package com.branovex.android.player.track;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.exoplayer2.Format;

public class Thumbnail implements Parcelable {
    /**
     * Starts as true, unlike the other flags, and goes through the Parcel as a byte.
     */
    private boolean visible = true;
    private boolean pending = false;

    private long startOffset;
    private int width;
    private int height;
    private int rotation;
    private long durationUs;
    private int bitrate;

    private long indexStart;
    private long indexEnd;

    private String url;

    /**
     * Kept only in memory and not included in the parceled state.
     */
    private com.google.android.exoplayer2.source.dash.manifest.Representation.MultiSegmentRepresentation indexInfo;

    private int tileCount;
    private int tileCols;
    private int tileRows;

    private boolean enabled;

    /**
     * Copies only width, height and bitrate from the Format; every other field keeps its default.
     */
    public Thumbnail(Format format) {
        this();
        setWidth(format.width);
        setHeight(format.height);
        setBitrate(format.bitrate);
    }

    public Thumbnail() {

    }

    public void setStartOffset(long startOffset) {
        this.startOffset = startOffset;
    }

    public void setWidth(int width) {

        this.width = width;
    }

    public void setHeight(int height) {
        this.height = height;
    }

    public void setTileCols(int tileCols) {
        this.tileCols = tileCols;
    }

    public void setTileRows(int tileRows) {
        this.tileRows = tileRows;
    }

    public void setRotation(int rotation) {
        this.rotation = rotation;
    }

    public void setDurationUs(long durationUs) {
        this.durationUs = durationUs;
    }

    public void setBitrate(int bitrate) {
        this.bitrate = bitrate;
    }

    public void setIndexInfo(com.google.android.exoplayer2.source.dash.manifest.Representation.MultiSegmentRepresentation indexInfo) {
        this.indexInfo = indexInfo;
    }

    public void setIndexStart(long indexStart) {
        this.indexStart = indexStart;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    @Override
    public int describeContents() {
        // Zero tells Android that the parceled data carries no file descriptors.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The order of these writes is the wire format. Inserting, removing or reordering a write
        // needs the same change in Thumbnail(Parcel), or every later value is read into the wrong
        // field.
        dest.writeLong(this.startOffset);
        dest.writeInt(this.width);
        dest.writeInt(this.height);
        dest.writeInt(this.rotation);
        dest.writeLong(this.durationUs);
        dest.writeInt(this.bitrate);
        dest.writeLong(this.indexStart);
        dest.writeString(this.url);
        dest.writeLong(this.indexEnd);
        dest.writeInt(this.tileCount);
        dest.writeInt(this.tileCols);
        dest.writeInt(this.tileRows);
        // Each flag is written as one byte, 1 for true and 0 for false, and the reader treats any
        // nonzero byte as true.
        dest.writeByte(this.visible ? (byte) 1 : (byte) 0);
        dest.writeByte(this.pending ? (byte) 1 : (byte) 0);
        dest.writeByte(this.enabled ? (byte) 1 : (byte) 0);
    }

    protected Thumbnail(Parcel in) {
        this.startOffset = in.readLong();
        this.width = in.readInt();
        this.height = in.readInt();
        this.rotation = in.readInt();
        this.durationUs = in.readLong();
        this.bitrate = in.readInt();
        this.indexStart = in.readLong();
        this.url = in.readString();
        this.indexEnd = in.readLong();
        this.tileCount = in.readInt();
        this.tileCols = in.readInt();
        this.tileRows = in.readInt();
        this.visible = in.readByte() != 0;
        this.pending = in.readByte() != 0;
        this.enabled = in.readByte() != 0;
    }

    /**
     * Android looks up this static field by name to recreate Thumbnail objects and arrays when
     * unparceling.
     */
    public static final Creator<Thumbnail> CREATOR = new Creator<Thumbnail>() {
        @Override
        public Thumbnail createFromParcel(Parcel source) {
            return new Thumbnail(source);
        }

        @Override
        public Thumbnail[] newArray(int size) {
            return new Thumbnail[size];
        }
    };
}
