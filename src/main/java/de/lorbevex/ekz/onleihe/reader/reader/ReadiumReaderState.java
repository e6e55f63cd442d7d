/*
 * Saves and restores the reading state of a Readium-based reader to and from a content record:
 * font size, margin size and the bookmark of the current start location. Saving happens only once
 * the reader is loaded. Restoring navigates to the saved bookmark unless skipBookmark is set or
 * the bookmark is empty, then applies font size and margins.
 */
package de.lorbevex.ekz.onleihe.reader.reader;

import android.util.Log;

import de.lorbevex.ekz.onleihe.reader.loan.ContentRecord;
import de.lorbevex.ekz.onleihe.reader.rmsdk.Types;

class ReadiumReaderState extends ReaderState {

    /**
     * When set, restore does not navigate to the saved bookmark
     */
    private Boolean skipBookmark= false;

    public ReadiumReaderState(ReadiumReader reader) {
        super(reader);
    }

    @Override
    public void save(ContentRecord record) {

        // The reader reference is weak, so it is checked for null as well as for being loaded
        // before the start location is read.
        if(readerRef.get() != null && readerRef.get().isLoaded()) {
            record.setFontSize(mFontSize);

            record.setMarginSize(textSize);

            record.setLastReadBookmark(readerRef.get().getNavigationController().getStartLocation().getBookmark());
            record.setRecordType(Types.RECORD_TYPE.EPUB3);
        }
        else {
            Log.e("de.lorbevex.ekz.onleihe", "ReadiumReaderState.save() : Reader not ready yet!!");
        }

    }

    @Override
    public void restore(ContentRecord record) {

        String bookmark = record.getLastReadBookmark();

        if(!skipBookmark) {
            //apply only if something has been saved yet
            if (!bookmark.equals("")) {
                readerRef.get().getReaderNavigation().navigateToBookmark(bookmark);
            }
        }
        readerRef.get().setFontSize(record.getFontSize());
        readerRef.get().setMargins(record.getMarginSize());

    }
}
