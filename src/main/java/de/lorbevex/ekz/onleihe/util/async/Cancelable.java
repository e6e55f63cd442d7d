/*
 * Handle that can cancel work and hand out tokens observing it.
 */
package de.lorbevex.ekz.onleihe.util.async;

public interface Cancelable {

    void cancel();

    CancelToken getToken();

}
