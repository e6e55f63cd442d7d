package de.lorbevex.ekz.onleihe.reader.rmsdk.async;

import de.lorbevex.ekz.onleihe.reader.reader.ReaderBase;
import de.lorbevex.ekz.onleihe.reader.rmsdk.Types;

public abstract class ReaderCreateCallback implements Callback<Types.RET_CODE> {

    /**
     * Left empty on purpose here; subclasses put their creation logic in handleReaderCreate.
     */
    @Override
    public void handle(final Types.RET_CODE ret_code) {
    }

    /**
     * This method coms with the logic for reader
     * @param code the return code of the creation method of the books reader
     * @param reader the reader object
     * @param id the id of the callee
     */
    public abstract void handleReaderCreate(final Types.RET_CODE code,
                                            final ReaderBase reader,
                                            final String id);
}
