/*
 * Checked exception signalling that an operation stopped because it was cancelled.
 */
package de.lorbevex.ekz.onleihe.util.async;

public class CancelledException extends Exception {


    public CancelledException(Throwable cause) {
        super(cause);
    }

    public CancelledException() {
        super();
    }
}
