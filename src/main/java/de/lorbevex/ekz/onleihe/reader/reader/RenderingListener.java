package de.lorbevex.ekz.onleihe.reader.reader;

/**
 * Told by ReaderWebView when the web view has rendered its content.
 */
public interface RenderingListener {

    void onUpdate();
}
