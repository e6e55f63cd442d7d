/*
 * Header row in a sectioned list, holding only its title text.
 */
package de.lorbevex.ekz.onleihe.viewmodel;

public class SectionHeader {
    public final String title;

    public SectionHeader(String title) {
        this.title = title;
    }
}
