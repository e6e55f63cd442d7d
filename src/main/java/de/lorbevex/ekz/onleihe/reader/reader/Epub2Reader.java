package de.lorbevex.ekz.onleihe.reader.reader;

import android.content.Context;

import de.lorbevex.ekz.onleihe.reader.reader.ui.TouchablePageView;

/**
 * RMSDK reader for reflowable EPUB books. Its reading state keeps the position, font size and
 * margins (Epub2ReaderState).
 */
public class Epub2Reader extends RMSDKReader {

    public Epub2Reader(long handle, Context context, TouchablePageView view) {
        super(handle, context, view);
        this.mReaderState = new Epub2ReaderState(this);
    }
}
