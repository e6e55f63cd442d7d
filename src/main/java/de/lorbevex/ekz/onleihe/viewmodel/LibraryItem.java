/*
 * Holds one library row for a list, with a display title built once at construction. The title
 * puts the city first when it is known, and the separator flag is fixed by the caller.
 */
package de.lorbevex.ekz.onleihe.viewmodel;

import de.lorbevex.ekz.onleihe.model.Address;
import de.lorbevex.ekz.onleihe.model.Library;

public class LibraryItem {
    public final Library library;
    public final String title;
    public final boolean hasSeparator;

    public LibraryItem(Library library, boolean hasSeparator) {
        this.library = library;
        this.title = buildTitle(library);
        this.hasSeparator = hasSeparator;
    }

    /**
     * With title "Central" and city "Bonn" this gives "Bonn (Central)". An empty or null city
     * leaves just the title, and a null title with city "Bonn" gives "Bonn ()".
     */
    private static String buildTitle(Library lib) {
        StringBuilder title = new StringBuilder();
        if (lib.title != null) {
            title.append(lib.title);
        }
        Address address = lib.address;
        if (address != null && address.city != null && !address.city.isEmpty()) {
            title.insert(0, address.city + " (").append(")");
        }
        return title.toString();
    }
}
