/*
 * Pairs a LocationRange with an integer index, and forwards start and end reads and writes to that
 * range. The owner must call release when done; finalize logs an error for any instance that was
 * never released. After release, every accessor that reaches the range throws
 * NullPointerException.
 */
package de.lorbevex.ekz.onleihe.reader.reader;

import android.util.Log;

public class ContentRange {
    private LocationRange mRange;
    private int mIndex;

    public ContentRange(Location start, Location end, int index) {
        mRange = new LocationRange(start, end);
        mIndex = index;
    }

    public ContentRange(long startCFI, long endCFI, int index){
        mRange = new LocationRange(startCFI, endCFI);
        mIndex = index;
    }

    public ContentRange() {
        // The default range is 0 to 0 with index -1.
        this(0, 0, -1);
    }

    public ContentRange(ContentRange range) {
        // Builds a fresh LocationRange from the source's start and end, so later setter calls on
        // either ContentRange do not replace the other's range object.
        this(range.getStartLocation(), range.getEndLocation(), range.mIndex);
    }

    public Location getStartLocation() {
        return mRange.getStartLocation();
    }

    public Location getEndLocation() {
        return mRange.getEndLocation();
    }

    public int getIndex(){
        return mIndex;
    }

    public void setStartLocation(Location startLocation) {
        mRange.setStartLocation(startLocation);
    }

    public void setStartLocation(long startLocation) {
        mRange.setStartLocation(startLocation);
    }

    public void setEndLocation(Location endLocation) {
        mRange.setEndLocation(endLocation);
    }

    public void setEndLocation(long endLocation) {
        mRange.setEndLocation(endLocation);
    }

    public final LocationRange getLocationRange() {
        // Returns the internal range itself, so changes made through it show up in this
        // ContentRange.
        return mRange;
    }

    public void release(){
        mRange.release();
        // A null range marks the instance as released; finalize relies on this to tell released
        // instances from leaked ones.
        mRange = null;
    }

    @Override
    protected void finalize() throws Throwable {
        super.finalize();
        // Runs only when the garbage collector finalizes the object, so a leak is reported late or
        // not at all.
        if (mRange != null){
            Log.e("de.lorbevex.ekz.onleihe", "ContentRange is leaked!");
        }
    }
}
