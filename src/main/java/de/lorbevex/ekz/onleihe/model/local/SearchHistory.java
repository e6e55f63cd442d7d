/*
 * Contract for a search query history that can be added to, cleared and read.
 */
package de.lorbevex.ekz.onleihe.model.local;

import java.util.List;

public interface SearchHistory {

    public boolean add(String query);

    public void clear();

    public List<String> getEntries();
}
