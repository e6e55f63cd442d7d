/*
 * Callback interface through which an AsyncResult is handed to its consumer.
 */
package de.lorbevex.ekz.onleihe.reader.rmsdk.async;

public interface AsyncResultHandler {
    public void handleAsyncResult(AsyncResult result);
}
