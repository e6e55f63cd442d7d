/*
 * Describes one search hit: page text, the highlight offset and length within it, page number, and
 * a release hook.
 */
package de.lorbevex.ekz.onleihe.reader.reader;

public interface PageContent
{
    int getHighlightStart();

    int getHighlightLength();

    String getContent();

    int getPageNumber();

    void release();
}
