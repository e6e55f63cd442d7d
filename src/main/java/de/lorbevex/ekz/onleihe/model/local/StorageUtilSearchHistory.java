package de.lorbevex.ekz.onleihe.model.local;

import android.text.TextUtils;

import de.lorbevex.ekz.onleihe.util.PreferenceStore;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

/**
 * Stores the user's search history. The most recent query comes first, and
 * at most {@link #MAX_ITEM_COUNT} queries are kept.
 */
public class StorageUtilSearchHistory implements SearchHistory {

    /**
     * the key to be used for persisting the search history.
     */
    private static final String PREF_KEY = "searchHistory";
    /**
     * the maximum item count of the search history.
     */
    private static final int MAX_ITEM_COUNT = 20;
    /**
     * the {@link Type} for the search history entries.
     */
    private static final Type STORAGE_TYPE = StringArrayList.class;
    /**
     * the storage utility for persisting the entries.
     */
    private final PreferenceStore mStorageUtil;
    /**
     * the current history entries.
     */
    private List<String> mEntries;

    /**
     * Constructs a new search history and initializes it with data restored
     * from the given {@link PreferenceStore}.
     *
     * @param storageUtil the storage utility to restore and persist the history
     *                    entries.
     */
    public StorageUtilSearchHistory(PreferenceStore storageUtil) {
        this.mStorageUtil = storageUtil;
        // The listener re-reads the entries when the value under PREF_KEY is reported as changed.
        this.mStorageUtil.registerListener(PREF_KEY, key -> updateEntries());
        updateEntries();
    }

    /**
     * updates the internal history entries.
     */
    private void updateEntries() {
        mEntries = (List<String>) mStorageUtil.getObject(PREF_KEY, STORAGE_TYPE);
        if (mEntries == null) {
            mEntries = new ArrayList<>();
        }
    }

    /**
     * normalize entries so that entries differing only in case count as
     * duplicates.
     *
     * @param entry the entry to normalize
     * @return the normalized entry
     */
    private String normalize(String entry) {
        // Uses the default locale's lower-casing; a null entry throws here.
        return entry.toLowerCase();
    }

    /**
     * removes the given {@code entry}. It is compared by using
     * {@link #normalize(String)}.
     *
     * @param entry the entry to remove
     * @return {@code true} if the entry was found and removed; {@code false}
     * otherwise.
     */
    private boolean remove(String entry) {
        final String normalized = normalize(entry);
        // Stops at the first match, which is enough because add removes any duplicate before
        // inserting, so at most one normalized match exists.
        for (int i = 0, n = mEntries.size(); i < n; ++i) {
            final String nextEntry = mEntries.get(i);
            if (TextUtils.equals(normalize(nextEntry), normalized)) {
                mEntries.remove(i);
                return true;
            }
        }
        return false;
    }

    /**
     * adds a new entry to the history of this search history. This method will
     * remove earlier entries with the same normalized value.
     *
     * @param entry the entry to add.
     * @return {@code true} if a the given {@code entry} was already in the
     * search history; {@code false} otherwise.
     */
    @Override
    public boolean add(String entry) {
        // duplicate check
        final boolean duplicate = remove(entry);
        // insert entry at the first place (recently used items rank higher)
        mEntries.add(0, entry);
        // remove superfluous items
        while (mEntries.size() > MAX_ITEM_COUNT) {
            // Drops the oldest entries from the end: with 20 stored and a new query added, the
            // 21st is removed. The stored text keeps its original case.
            mEntries.remove(mEntries.size() - 1);
        }
        // store the entries
        store();
        return duplicate;
    }

    /**
     * clears this search history.
     */
    @Override
    public void clear() {
        mEntries.clear();
        store();
    }

    /**
     * stores this search history.
     */
    private void store() {
        // Stores a copy, so the persisted list does not share the live mEntries.
        mStorageUtil.putList(PREF_KEY, new ArrayList<>(mEntries), false);
    }

    /**
     * returns the current search entries.
     *
     * @return the search history entries.
     */
    @Override
    public List<String> getEntries() {
        // Returns the live list, not a copy; changes made through it are not stored until the next
        // add or clear.
        return mEntries;
    }

    /**
     * the dummy type for deserializing string lists.
     */
    private static class StringArrayList extends ArrayList<String> {
    }
}
