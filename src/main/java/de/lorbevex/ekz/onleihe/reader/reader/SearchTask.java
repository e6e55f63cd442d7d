/*
 * Searches a Readium reader range by range. startSearch rebuilds the list of locations, walks
 * consecutive pairs of them, runs findAllText on each range, turns every hit into a
 * SearchResultItemInfo and publishes the hits batch by batch. The running flag, cleared by
 * clearSearch or openResult, stops the loop after the current native call and drops that range's
 * results. Each native search list is released after its items are read.
 */
package de.lorbevex.ekz.onleihe.reader.reader;

import android.util.Log;

import com.adobe.rmsdk.android.RDMReaderClosedException;

import de.lorbevex.ekz.onleihe.reader.rmsdk.RMSDKWrapperCallbackParam;
import de.lorbevex.ekz.onleihe.reader.rmsdk.Types;

import java.util.ArrayList;

public class SearchTask extends SearchReader<SearchResultItemInfo> {

    boolean running,searching;

    public SearchTask(ReadiumReader parentReader) {
        super(parentReader);

    }

    @Override
    protected void clearSearch() {
        running = false;
    }

    @Override
    protected void startSearch() {

        rebuildLocations();

        running = true;
        searching = true;

        while (running && hasMoreLocations()) {
            if (locationsDirty) {
                // Range i spans locations i and i+1; it is set only when the index has moved since
                // the last search.
                setRange(locations.get(locationIndex), locations.get(locationIndex + 1));
                locationsDirty = false;
            }

            //the search range has been set now make search
            RMSDKWrapperCallbackParam retVal = new RMSDKWrapperCallbackParam();
            int matchCnt;
            long searchResultHandle;
            try {


                matchCnt = reader.findAllText(query, pageRange.getStartLocation(), pageRange.getEndLocation(), Types.SEARCH_FLAGS.SF_WRAP.getNumVal(), retVal);
                searchResultHandle = retVal.longVal;
            } catch (RDMReaderClosedException ex) {
                return;
            }

            // Handles a stop that came in during the native call: the list is released and the
            // method returns without publishing or completing.
            if (running == false) {
                if (reader != null && searchResultHandle != 0) {
                    reader.releaseSearchList(searchResultHandle);
                }
                return;
            }

            if (matchCnt > 0) {
                // collect the results found in this range
                if (searchResultHandle != 0) {
                    int listLength = reader.getSearchListLength(searchResultHandle);

                    ArrayList<PageContent> tempItems = new ArrayList<PageContent>();

                    for (int i = 0; i < listLength; i++) {
                        // Each result's context, match index, match length and page number are
                        // read while the list is still alive, before it is released below.
                        long resulHandle = reader.getSearchResultByIndex(searchResultHandle, i);
                        tempItems.add(new SearchResultItemInfo(resulHandle,
                                reader.getSearchResultContext(resulHandle),
                                reader.getSearchResultMatchIndex(resulHandle),
                                reader.getSearchResultMatchLength(resulHandle),
                                reader.getSearchResultPageNumber(resulHandle)));
                    }

                    publishResults(tempItems);

                    reader.releaseSearchList(searchResultHandle);
                }
            }

            // Advances to the next pair of locations and marks the range to be set again.
            locationIndex++;

            locationsDirty = true;
        }

        searching = false;

        completeSearch();

        if (DEBUG)
            Log.d("de.lorbevex.ekz.onleihe", "Search : completed");

    }

    @Override
    public void openResult(PageContent tInfo) {
        // Opening a result stops the running search first.
        running = false;

        SearchResultItemInfo info = (SearchResultItemInfo) tInfo;
        if (info != null && info.handle != 0) {
            reader.selectSearchResult(info.handle);
        }
    }

    /**
     * Publish results to display
     * @param item results to publish
     */
    void publishResults(ArrayList<PageContent> item) {

        // If the search was stopped in the meantime, the loaded items are cleared instead of
        // adding new ones.
        if(!running) {
            //already stopped, show nothing
            clearLoadedItems();
            return;
        }
        addResults(item);
    }
}
