/*
 * Callback invoked when a cancelable operation gets cancelled.
 */
package de.lorbevex.ekz.onleihe.util.async;

public interface CancelListener {

    void onCancel();

}
