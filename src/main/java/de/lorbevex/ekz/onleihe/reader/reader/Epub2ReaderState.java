/*
 * Saves and restores EPUB2 reading state in a ContentRecord: the base class handles page position
 * and bookmark first, then font size and margin are stored and the record is tagged as EPUB2. On
 * restore, the base navigation runs first, then the stored font size and margins are applied to
 * the reader.
 */
package de.lorbevex.ekz.onleihe.reader.reader;

import de.lorbevex.ekz.onleihe.reader.loan.ContentRecord;
import de.lorbevex.ekz.onleihe.reader.rmsdk.Types;

class Epub2ReaderState extends ReaderNavigationState
{
    public Epub2ReaderState(ReaderBase reader)
    {
        super(reader);
    }

    @Override
    public void save(ContentRecord record)
    {
        super.save(record);
        record.setFontSize(mFontSize);
        record.setMarginSize(textSize);
        record.setRecordType(Types.RECORD_TYPE.EPUB2);
    }

    @Override
    public void restore(ContentRecord record)
    {
        super.restore(record);
        readerRef.get().setFontSize(record.getFontSize());
        readerRef.get().setMargins(record.getMarginSize());
    }
}
