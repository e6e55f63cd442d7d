package de.lorbevex.ekz.onleihe.reader.reader;

/**
 * Message of an asynchronous reader result (ReaderAsyncResult); the native side sends its ordinal.
 * RMSDKReader.handleAsyncResult acts on each of them.
 */
public enum ReaderMessage {
    PAGE_CHANGED,
    PAINTED_SURFACE,
    WORD_SELECTED,
    SELECTION_RANGE_AVAILABLE
}
