/*
 * A callback pair that signals whether content finished loading or failed.
 */
package de.lorbevex.ekz.onleihe.reader.reader;

public interface TouchEvents
{
    public void onContentReady();
    public void onContentFailed();
}
