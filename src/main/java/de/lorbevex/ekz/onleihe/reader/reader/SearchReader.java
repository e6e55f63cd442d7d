/*
 * Runs a text search over a ReaderBase and exposes its results to a list view. find2 resets the
 * search and hands off to the subclass's startSearch. Subclasses then deliver hits through
 * addResult or addResults, which stage them in pendingItems and move them to loadedItems in
 * batches, and they finish with completeSearch. Observers hear about each batch, about completion,
 * and about a start that was refused, while the inner adapter reads loadedItems.
 * createPageLocations, locationsBetween and rebuildLocations build the Location lists used to walk
 * the book, and each list is released when it is replaced.
 */
package de.lorbevex.ekz.onleihe.reader.reader;

import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import de.lorbevex.ekz.onleihe.reader.ReaderMainActivity;

import java.util.ArrayList;
import java.util.Observable;

public abstract class SearchReader<T> extends Observable {

    public static int defaultPageSize = 20;
    public static int maxPageSize = 20;
    protected String query;
    /**
     * Results visible to the adapter, guarded by their own monitor; this class owns them, so every
     * entry is released when cleared.
     */
    private final ArrayList<PageContent> loadedItems = new ArrayList<>();
    /**
     * Results staged until a batch is full; when both locks are needed, this one is always taken
     * before loadedItems.
     */
    private final ArrayList<PageContent> pendingItems = new ArrayList<>();
    /**
     * Locations the subclass walks through; locationIndex is the cursor and locationsDirty flags a
     * freshly set list.
     */
    protected ArrayList<Location> locations;
    protected int locationIndex;
    protected LocationRange emptyRange;
    protected LocationRange pageRange;
    protected boolean locationsDirty;
    protected SearchListAdapter adapter;
    protected ReaderBase reader;
    protected boolean DEBUG = false;
    protected boolean searchStarted = false;
    /**
     * Staged results are flushed at each multiple of this count; with 5, the fifth, tenth and
     * later multiples trigger a flush.
     */
    protected int batchSize = 5;

    public enum SearchEvent {

        SEARCH_RESULT_ADDED, SEARCH_COMPLETED, SEARCH_NOT_STARTED, SEARCH_STOPPED

    };

    /**
     * Construct a SearchReader
     */
    public SearchReader(ReaderBase reader) {
        this.reader = reader;

        pageRange = new LocationRange(0, 0);
        emptyRange = new LocationRange(0, 0);

        adapter = new SearchListAdapter();
    }

    public void setReader(ReaderBase reader) {
        if (this.reader == null || this.reader != reader) {
            this.reader = reader;
        }
    }

    protected abstract void clearSearch();

    protected abstract void startSearch();

    public SearchListAdapter getAdapter() {
        return adapter;
    }

    // Adapter for SearchList
    public class SearchListAdapter extends BaseAdapter {

        @Override
        public Object getItem(int position) {
            return getResult(position);
        }

        @Override
        public int getCount() {
            // Locked because results are appended by whatever thread calls addResult while the
            // list reads the size.
            synchronized (loadedItems) {
                Log.d("de.lorbevex.ekz.onleihe", "[SearchReader] SearchListAdapter has " + loadedItems.size() + " objects.");
                return loadedItems.size();
            }
        }

        public PageContent getResult(int position) {
            return getLoadedItem(position);
        }

        @Override
        public long getItemId(int position) {
            // Positions double as ids, so ids refer to different results after the buffer is
            // reset.
            return position;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            SearchListRowView rowView;

            // Recycled rows are cast directly, so convertView must be a row this adapter created.
            if (convertView == null) {
                rowView = new SearchListRowView(ReaderMainActivity.getContext());
            } else {
                rowView = (SearchListRowView) convertView;
            }

            rowView.setResultItem(getResult(position));

            return rowView;
        }

    }

    /**
     * getLoadedItem yields null for unknown indexes, so an out-of-range click is logged rather
     * than opened.
     */
    public void openItem(int itemIndex) {
        PageContent item = getLoadedItem(itemIndex);
        if(item != null) {
            openResult(item);
        } else {
            Log.e("de.lorbevex.ekz.onleihe","[SearchReader] Item at position " + itemIndex + " was null!");
        }
    }

    abstract protected void openResult(PageContent item);

    private PageContent getLoadedItem(int position) {
        PageContent result = null;
        synchronized (loadedItems) {
            // Out-of-range positions are caught and logged and null is returned, so callers must
            // check for it.
            try {
                result = loadedItems.get(position);
            } catch (IndexOutOfBoundsException e) {
                Log.e("de.lorbevex.ekz.onleihe","[SearchReader] IndexOutOfBoundsException (Tried to get " + position + " of " + loadedItems.size() + ")");
            }
        }
        return result;
    }

    public void find2(String search) {
        // The search only runs once the reader has a loaded document; otherwise no observer is
        // notified and only an error is logged.
        if (reader != null && reader.isLoaded()) {
            query = search;
            Location currentPosition = this.reader.getNavigationController().getStartLocation();

            // An invalid start position notifies observers with SEARCH_NOT_STARTED and leaves
            // previous results untouched.
            if (!currentPosition.isValid()) {
                setChanged();
                notifyObservers(SearchEvent.SEARCH_NOT_STARTED);
            } else {
                // Old results are released before the subclass clears its own state, so the
                // adapter never shows hits from an earlier query.
                resetBuffers();
                clearSearch();

                // The range is collapsed onto the current position, with both handles equal,
                // before the subclass starts.
                setRange(currentPosition, currentPosition);

                searchStarted = true;
                startSearch();
            }
        } else {
            Log.e("de.lorbevex.ekz.onleihe", "SearchReader.find() : Reader not ready yet!!");
        }
    }

    /**
     * Every event, whatever its value, resets the whole search.
     */
    public void onSearchEvent(SearchEvent event) {
        reset();
    }

    /**
     * Clears subclass state, releases all buffered results, zeroes both ranges and releases the
     * location list.
     */
    public void reset() {
        clearSearch();
        resetBuffers();
        setRangeHandles(0, 0);
        setLocations(null);
    }

    /**
     * Release all Locations
     */
    protected void releaseLocations() {
        if (locations != null) {
            // Each location is released before the list is emptied; the list object itself is
            // kept.
            for (Location l : locations) {
                l.release();
            }

            locations.clear();
        }
    }

    /**
     * Set the Locations
     */
    protected void setLocations(ArrayList<Location> locationArray) {

        // Previous locations are released first, so callers must not reuse Location objects from
        // the old list.
        releaseLocations();

        if (locationArray != null) {
            // The list is copied, so the caller may clear its own list afterwards without
            // affecting this one.
            locations = new ArrayList<Location>(locationArray);
        } else {
            locations = null;
        }

        // Walking restarts at the first entry, and the dirty flag tells the subclass the list
        // changed.
        locationIndex = 0;
        locationsDirty = true;

    }

    public void setRange(Location start, Location end) {
        setRangeHandles(start.getHandle(), end.getHandle());
    }

    public void setRangeHandles(long startLocation, long endLocation) {
        pageRange.setStartLocation(startLocation);
        pageRange.setEndLocation(endLocation);
        // Setting any new page range also zeroes emptyRange.
        emptyRange.setStartLocation(0);
        emptyRange.setEndLocation(0);
    }

    /**
     * Returns true if there are more Locations to fill the searchBuffer
     */
    public boolean hasMoreLocations() {
        // True while the cursor is before the last entry; with three locations, indexes 0 and 1
        // return true and 2 returns false. Requires locations to be non-null.
        return (locationIndex < (locations.size() - 1));
    }

    protected void clearPendingItems(boolean release) {
        synchronized (pendingItems) {
            // Pass false when the items have just moved to loadedItems, which then owns them.
            if (release) {
                for (PageContent result : pendingItems) {
                    result.release();
                }
            }

            pendingItems.clear();
        }
    }

    protected void clearLoadedItems() {
        synchronized (loadedItems) {
            for (PageContent result : loadedItems) {
                result.release();
            }
            loadedItems.clear();
        }
    }

    private void resetBuffers() {
        clearPendingItems(true);
        clearLoadedItems();
        Log.d("de.lorbevex.ekz.onleihe","[SearchReader] Reset search buffer");
    }

    private void flushPendingItems() {
        synchronized (loadedItems) {
            // Callers hold the pendingItems lock here, so the lock order is pendingItems then
            // loadedItems; entries move without being released.
            loadedItems.addAll(pendingItems);
        }
        clearPendingItems(false);
    }

    protected void completeSearch() {
        synchronized (pendingItems) {
            // Flushes any remainder smaller than a full batch, such as the last three of 13 hits
            // when the batch size is 5.
            if (pendingItems.size() > 0) {
                flushPendingItems();
            }

            // setChanged is required before each notifyObservers call, otherwise Observable sends
            // nothing.
            setChanged();
            // Observers run synchronously on this thread while the pendingItems lock is still
            // held.
            notifyObservers(SearchEvent.SEARCH_COMPLETED);
        }
    }

    protected void addResult(PageContent result) {
        synchronized (pendingItems) {
            pendingItems.add(result);

            // Results are flushed and observers notified only when the staged count is an exact
            // multiple of batchSize; after a flush the count is zero again.
            if (pendingItems.size() % batchSize == 0) {
                flushPendingItems();
                setChanged();
                notifyObservers(SearchEvent.SEARCH_RESULT_ADDED);
            }
        }
    }

    protected void addResults(ArrayList<PageContent> results) {
        synchronized (pendingItems) {
            pendingItems.addAll(results);

            // A whole list is added at once, so the count can step past a multiple; with a batch
            // size of 5, adding 3 and then 3 leaves 6 staged, and nothing is flushed until
            // completeSearch.
            if (pendingItems.size() % batchSize == 0) {
                flushPendingItems();
                setChanged();
                notifyObservers(SearchEvent.SEARCH_RESULT_ADDED);
            }
        }
    }

    /**
     * Builds page-position locations in steps of 25, starting after pageRef's position and
     * wrapping round to the start. With 100 pages and a position of 30, the first loop collects 0
     * and 25, the second collects 50, 75 and 100, and the result is 50, 75, 100, 0, 25.
     */
    public ArrayList<Location> createPageLocations(Location pageRef) {
        ArrayList<Location> begin = new ArrayList<Location>();
        ArrayList<Location> end = new ArrayList<Location>();
        int totalPages = reader.getReaderNavigation().getPageCount();
        int relPage = (int) pageRef.getPagePosition();
        int relPosition = 0;
        int page = 0;

        final int pagePosIncrement = 25;

        // Add all locations from 0 to relPage
        while (page < totalPages / pagePosIncrement && relPosition <= relPage) {
            Location page1 = Location.CreateFromPagePosition(relPosition);
            begin.add(page1);
            page++;
            relPosition += pagePosIncrement;
        }

        // Add all locations from relPage to MaxPage
        while (page <= totalPages / 25) {
            Location page1 = Location.CreateFromPagePosition(relPosition);
            end.add(page1);
            page++;
            relPosition += pagePosIncrement;
        }

        // Appending the earlier positions after the later ones makes the walk begin past pageRef
        // and wrap around.
        end.addAll(begin);

        return end;
    }

    /**
     * Create an Array of Locations between Start and End
     *
     * @return The locations
     */
    public ArrayList<Location> locationsBetween(Location start, Location end) {
        ArrayList<Location> startArray = new ArrayList<Location>(createPageLocations(start));

        Location.Comparison cmp = start.compare(end);
        // When start and end compare as SAME, the full list from createPageLocations is returned
        // untrimmed.
        if (cmp != Location.Comparison.SAME) {
            int i = 0;
            int locationCount = startArray.size();
            // Stops at the first location for which end.compare returns DESCEND.
            while (i < locationCount && end.compare(startArray.get(i).getHandle()) != Location.Comparison.DESCEND) {
                i++;
            }

            if (i < locationCount) {
                for (int j = i; j < locationCount; j++) {
                    // Removing at index i repeatedly drops that location and every one after it,
                    // releasing each.
                    startArray.remove(i).release();
                }
            }
        }

        return startArray;
    }

    /**
     * Rebuild the current search locations array
     */
    protected void rebuildLocations() {
        ArrayList<Location> betweenLocations = locationsBetween(pageRange.getStartLocation(), pageRange.getEndLocation());
        ArrayList<Location> tempLocations = new ArrayList<Location>();

        // Copies are added so the list holds its own Locations at both ends, separate from those
        // in pageRange.
        tempLocations.add(pageRange.getStartLocation().createCopy());

        tempLocations.addAll(betweenLocations);
        tempLocations.add(pageRange.getEndLocation().createCopy());

        setLocations(tempLocations);

        // free temporary vectors
        betweenLocations.clear();
        tempLocations.clear();
    }

}
