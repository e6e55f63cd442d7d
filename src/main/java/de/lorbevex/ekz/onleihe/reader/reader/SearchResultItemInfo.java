/*
 * Holds one text-search hit: its snippet, the highlight offset and length, the page number, and a
 * native handle that is freed through RMSDK_API.
 */
package de.lorbevex.ekz.onleihe.reader.reader;

import android.util.Log;

import de.lorbevex.ekz.onleihe.reader.rmsdk.RMSDK_API;

/**
 * The result of a search in the text of an e-book
 */
public class SearchResultItemInfo implements PageContent {

    private boolean handleOpen = true;

    public final String content;
    public final long handle;
    public final int mIndex;
    public final int mLength;
    public final int pageNumber;

    public SearchResultItemInfo(long handle, String content, int mIndex, int mLength, int pageNumber) {
        this.content = content;
        this.handle = handle;
        this.mIndex = mIndex;
        this.mLength = mLength;
        this.pageNumber = pageNumber;
        // A zero handle has nothing to free, so such an item starts out already closed.
        handleOpen = (this.handle != 0);
    }

    @Override
    public String getContent() {
        return content;
    }

    @Override
    public int getHighlightStart() {
        return mIndex;
    }

    @Override
    public int getHighlightLength() {
        return mLength;
    }

    @Override
    public int getPageNumber() {
        return pageNumber;
    }

    @Override
    public void release() {
        // The native result is freed at most once; any later call only logs an error.
        if (this.handle != 0) {
            if(this.handleOpen) {
                RMSDK_API.reader_releaseSearchResult(this.handle);
                this.handleOpen = false;
            } else {
                Log.e("de.lorbevex.ekz.onleihe", "Extra release called on SearchResultItemInfo! Ignoring.");
            }
        }
    }

    @Override
    protected void finalize() throws Throwable {
        super.finalize();
        if(this.handle != 0 && this.handleOpen) {
            Log.e("de.lorbevex.ekz.onleihe","SearchResultItemInfo leaks!");
        }
    }
}
