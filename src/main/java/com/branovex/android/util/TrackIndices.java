package com.branovex.android.util;

/**
 * Packs a track's type index and group index into one int for the download meta-data. A value
 * written before packing existed (no marker bit) unpacks to -1 for both.
 */
public final class TrackIndices {

    private static final int MARKER = 1 << 30;
    private static final int MASK = 0x7FFF;

    private TrackIndices() {
    }

    public static int pack(int typeIndex, int groupIndex) {
        return MARKER | (((groupIndex + 1) & MASK) << 15) | ((typeIndex + 1) & MASK);
    }

    public static int unpackTypeIndex(int flags) {
        return (flags & MARKER) == 0 ? -1 : (flags & MASK) - 1;
    }

    public static int unpackGroupIndex(int flags) {
        return (flags & MARKER) == 0 ? -1 : ((flags >> 15) & MASK) - 1;
    }
}
