/*
 * Extends AsyncResult with a ReaderMessage, so a callback can carry a reader status along with the
 * return value and out parameters.
 */
package de.lorbevex.ekz.onleihe.reader.rmsdk.async;

import de.lorbevex.ekz.onleihe.reader.reader.ReaderMessage;
import de.lorbevex.ekz.onleihe.reader.rmsdk.RMSDKWrapperCallbackParam;

public class ReaderAsyncResult extends AsyncResult {
    private ReaderMessage mReaderMsg;

    public ReaderAsyncResult(RMSDKWrapperCallbackParam ret, int tag) {
        super(ret, tag);
    }

    /**
     * The int is an index into ReaderMessage.values(), so it must lie between zero and the
     * constant count minus one, or an ArrayIndexOutOfBoundsException is thrown.
     */
    public void setReaderResultMessage(int value) {
        mReaderMsg = ReaderMessage.values()[value];
    }

    public ReaderMessage getReaderMsg() {
        return mReaderMsg;
    }
}
