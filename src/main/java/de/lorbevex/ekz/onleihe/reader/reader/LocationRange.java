/*
 * Owns a start and an end Location, each built from a raw handle or from a bookmark string. Every
 * setter releases the Location it replaces. release frees both sides and clears them, after which
 * finalize no longer logs a leak. A range with either side missing or with a zero handle reports
 * itself invalid. copy builds new Location objects from the same handles.
 */
package de.lorbevex.ekz.onleihe.reader.reader;

import android.util.Log;

public class LocationRange
{
    private Location start;
    private Location end;
    
    public LocationRange(Location start, Location end)
    {
        setStartLocation(start);
        setEndLocation(end);
    }

    public LocationRange(long start, long end)
    {
        setStartLocation(start);
        setEndLocation(end);
    }

    public LocationRange(String startBookmark, String endBookmark)
    {
        setStartFromBookmark(startBookmark);
        setEndFromBookmark(endBookmark);
    }
    
    public LocationRange copy()
    {
        return new LocationRange(start, end);
    }

    public Location getStartLocation()
    {
        return start;
    }

    public void setStartLocation(Location location)
    {
        // A null location becomes handle 0, which isValid treats as invalid.
        long handle = 0;
        if (location != null)
            handle = location.getHandle();
        setStartLocation(handle);
    }

    /**
     * Releases the current start location and replaces it.
     */
    public void setStartLocation(long start)
    {
        releaseLocation(this.start);
        this.start = new Location(start);
    }

    public void setStartFromBookmark(String bookmark)
    {
        releaseLocation(this.start);
        this.start = Location.CreateFromBookmarkString(bookmark);
    }

    public Location getEndLocation()
    {
        return end;
    }

    public void setEndLocation(Location location)
    {
        long handle = 0;
        if (location != null)
            handle = location.getHandle();
        setEndLocation(handle);
    }
    
    /**
     * Releases the current end location and replaces it.
     */
    public void setEndLocation(long end)
    {
        releaseLocation(this.end);
        this.end = new Location(end);
    }

    public void setEndFromBookmark(String bookmark)
    {
        releaseLocation(this.end);
        this.end = Location.CreateFromBookmarkString(bookmark);
    }

    /**
     * Only the side whose handle differs is replaced, so an unchanged Location is neither released
     * nor recreated.
     */
    public void updateHandles(long start, long end)
    {
        if (this.start.getHandle() != start)
            setStartLocation(start);
        if (this.end.getHandle() != end)
            setEndLocation(end);
    }

    private static void releaseLocation(Location location)
    {
        // Null and invalid locations are skipped, so release is only called on a Location that
        // still reports itself valid.
        if (location != null && location.isValid())
        {
            location.release();
        }
    }

    /**
     * Swapping exchanges references without releasing anything, so both Locations stay owned by
     * this range.
     */
    public void swap()
    {
        Location tmp = start;
        start = end;
        end = tmp;
    }

    public void release()
    {
        releaseLocation(start);
        releaseLocation(end);
        end = null;
        start = null;
    }

    @Override
    protected void finalize() throws Throwable
    {
        super.finalize();
        // Logs when the object is collected while either side is still set, meaning release was
        // never called.
        if (start != null || end != null)
            Log.e("de.lorbevex.ekz.onleihe", "LocationRange leaks Location!");
    }

    public boolean isValid()
    {
        return start != null && end != null && start.getHandle() != 0 && end.getHandle() != 0;
    }

}
