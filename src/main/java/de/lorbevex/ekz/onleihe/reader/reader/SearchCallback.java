/*
 * Defines a callback with one no-argument update notification, onUpdate.
 */
package de.lorbevex.ekz.onleihe.reader.reader;

public interface SearchCallback {

    public void onUpdate();
}
