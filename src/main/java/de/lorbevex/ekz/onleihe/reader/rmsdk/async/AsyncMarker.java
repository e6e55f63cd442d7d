package de.lorbevex.ekz.onleihe.reader.rmsdk.async;

/**
 * Marker interface for classes issuing asynchronous operations
 * using callbacks.
 */
public interface AsyncMarker {
}
