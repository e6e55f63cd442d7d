package de.lorbevex.ekz.onleihe.reader.rmsdk.async;

/**
 * This interface should simulate a simplified version of a callback/delegate as known
 * in other languages
 *
 * @param <E> E is the type of the parameter for the handle method
 */
public interface Callback<E> {
    /**
     * Single-method callback; E fixes the type of the value passed in.
     */
    void handle(E value);
}
