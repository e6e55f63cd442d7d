package de.lorbevex.ekz.onleihe.reader.reader;

import android.content.Context;

import de.lorbevex.ekz.onleihe.reader.reader.ui.TouchablePageView;

/**
 * RMSDK reader for PDF books: fixed layout pages, no font options; its reading state keeps the
 * position (ReaderNavigationState).
 */
public class PdfReader extends RMSDKReader {

    public PdfReader(long handle, Context context, TouchablePageView view) {
        super(handle, context, view);
        setFixedLayout(true);
        this.mReaderState = new ReaderNavigationState(this);
    }

    @Override
    public boolean hasFontOptions() {
        return false;
    }
}
