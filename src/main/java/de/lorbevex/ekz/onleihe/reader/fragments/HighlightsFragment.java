/*
 * Shows only annotation entries by overriding the bookmark filter, and otherwise reuses
 * BookmarksFragment unchanged.
 */
package de.lorbevex.ekz.onleihe.reader.fragments;

import de.lorbevex.ekz.onleihe.reader.ReaderMainActivity;
import de.lorbevex.ekz.onleihe.reader.reader.BookmarkItem;

import java.util.ArrayList;
import java.util.List;

import static de.lorbevex.ekz.onleihe.reader.ResourceIds.StringResources.STRING_HIGHLIGHTS;

public class HighlightsFragment extends BookmarksFragment {

    public HighlightsFragment() {
        // The title comes from the activity's static context because the fragment is not yet
        // attached during construction.
        title = ReaderMainActivity.getContext().getString(STRING_HIGHLIGHTS);
    }

    @Override
    protected List<BookmarkItem> filterBookmarks(List<BookmarkItem> bookmarkItemList) {
        List<BookmarkItem> filteredItems = new ArrayList<>();

        for (BookmarkItem bookmarkItem : bookmarkItemList) {
            if (bookmarkItem.isAnnotation()) {
                filteredItems.add(bookmarkItem);
            }
        }

        return filteredItems;
    }
}
