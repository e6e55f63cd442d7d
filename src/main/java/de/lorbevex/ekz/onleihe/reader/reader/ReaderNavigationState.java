/*
 * Writes the current page position and a bookmark of the navigation start location into a
 * ContentRecord. On restore, it navigates back to the stored position unless that position is -1.
 */
package de.lorbevex.ekz.onleihe.reader.reader;

import de.lorbevex.ekz.onleihe.reader.loan.ContentRecord;

class ReaderNavigationState extends ReaderState
{
    protected ReaderNavigationState(ReaderBase reader)
    {
        super(reader);
    }

    @Override
    public void save(ContentRecord record)
    {
        record.setLastPageRead(readerRef.get().getReaderNavigation().getPagePosition());
        ReaderNavigation ctrl = readerRef.get().getNavigationController();
        Location location = ctrl.getStartLocation();
        record.setLastReadBookmark(location.getBookmark());
    }

    @Override
    public void restore(ContentRecord record)
    {
        // -1 marks that no position is stored; any other value is truncated to an int before
        // navigating, so 12.9 goes to page position 12.
        if (record.getLastPageRead() != -1.0)
        {
            readerRef.get().getReaderNavigation()
                    .navigateToPagePosition((int) record.getLastPageRead());
        }
    }

}
