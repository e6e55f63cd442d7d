package de.lorbevex.ekz.onleihe.reader.reader;

import de.lorbevex.ekz.onleihe.reader.ReaderMainActivity;
import de.lorbevex.ekz.onleihe.reader.rmsdk.RMSDKWrapperCallbackParam;
import de.lorbevex.ekz.onleihe.reader.rmsdk.RMSDK_API;

/**
 * A counted reference on a native location handle. new Location(handle) and createCopy() take a
 * reference of their own; the CreateFrom* factories take over the reference the native call
 * returned. A locked location (forceLock) ignores release(); only forceRelease() frees it.
 */
public class Location {

    /**
     * Result of compare: ASCEND when this location lies before the other, DESCEND when after,
     * INVALID when either handle is 0. getNumVal gives the sort order (-1, 0, 1; INVALID as 1, the
     * native compare's answer for invalid handles).
     */
    public enum Comparison {
        ASCEND(-1), SAME(0), DESCEND(1), INVALID(1);

        private final int numVal;

        Comparison(int numVal) {
            this.numVal = numVal;
        }

        public int getNumVal() {
            return numVal;
        }
    }

    private long mHandle;
    private boolean mLocked = false;

    public Location(long handle) {
        this.mHandle = handle;
        if (handle != 0)
            RMSDK_API.location_addRef(handle);
    }

    private Location(long handle, boolean adopt) {
        this.mHandle = handle;
    }

    public static Location CreateFromNativeHandle(long handle) {
        return new Location(handle, true);
    }

    public static Location CreateFromPagePosition(double position) {
        return new Location(RMSDK_API.reader_getLocationByPosition(currentReaderHandle(), position), true);
    }

    public static Location CreateFromBookmarkString(String bookmark) {
        return new Location(RMSDK_API.reader_getLocationByBookmark(currentReaderHandle(), bookmark), true);
    }

    private static long currentReaderHandle() {
        ReaderBase reader = ReaderMainActivity.getCurrentReader();
        return reader != null ? reader.getNativeReaderHandle() : 0;
    }

    public long getHandle() {
        return mHandle;
    }

    public boolean isValid() {
        return mHandle != 0;
    }

    public Location createCopy() {
        return new Location(mHandle);
    }

    public Location forceLock() {
        mLocked = true;
        return this;
    }

    public void release() {
        if (!mLocked)
            forceRelease();
    }

    public void forceRelease() {
        if (mHandle != 0)
            RMSDK_API.location_release(mHandle);
        mHandle = 0;
        mLocked = false;
    }

    public double getPagePosition() {
        return RMSDK_API.location_getPagePosition(mHandle);
    }

    public String getBookmark() {
        RMSDKWrapperCallbackParam bookmark = new RMSDKWrapperCallbackParam();
        RMSDK_API.location_getBookmark(mHandle, bookmark);
        return bookmark.getStringVal();
    }

    public Comparison compare(Location other) {
        return compare(other != null ? other.getHandle() : 0);
    }

    public Comparison compare(long otherHandle) {
        if (mHandle == 0 || otherHandle == 0)
            return Comparison.INVALID;
        int result = RMSDK_API.location_compare(mHandle, otherHandle, new RMSDKWrapperCallbackParam());
        return result < 0 ? Comparison.ASCEND : (result == 0 ? Comparison.SAME : Comparison.DESCEND);
    }
}
