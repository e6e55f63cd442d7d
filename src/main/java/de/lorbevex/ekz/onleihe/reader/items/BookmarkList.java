/*
 * Builds the bookmark panel. It fetches the book's bookmarks through AppUtils.runAsync, wraps each
 * in a BookmarkItem and lays them out as ungrouped items followed by one header and its items per
 * chapter. Adding or removing bookmarks changes the book and then reloads the full list, so mItems
 * is always rebuilt whole. Removals also ask the reader to refresh its bookmark state. In edit
 * mode items become selectable. Their property callbacks keep the selected count and the
 * resolved-page count, and a placeholder covers an empty, idle list.
 */
package de.lorbevex.ekz.onleihe.reader.items;

import android.content.Context;

import com.norveren.care_android_sdk.Care_Book;
import com.norveren.care_android_sdk.Care_Bookmark;
import com.norveren.care_android_sdk.Care_Chapter;
import com.norveren.care_android_sdk.Care_Position;

import de.lorbevex.ekz.onleihe.BR;
import de.lorbevex.ekz.onleihe.R;
import de.lorbevex.ekz.onleihe.binding.WeakPropertyChangedCallback;
import de.lorbevex.ekz.onleihe.placeholder.BasePlaceholder;
import de.lorbevex.ekz.onleihe.util.AppUtils;
import de.lorbevex.ekz.onleihe.viewmodel.LoadingViewModel;
import de.lorbevex.ekz.onleihe.viewmodel.ReservationEmailState;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class BookmarkList extends LoadingViewModel implements ReservationEmailState {

    private final TeaReader reader;
    /**
     * Display rows: BookmarkItem and BookmarkChapterHeader objects in order, replaced on every
     * buildItems.
     */
    private final ArrayList<Object> mItems = new ArrayList<>();
    /**
     * Insertion order of chapters, taken from their first bookmark, decides the order of header
     * groups.
     */
    private final Map<Care_Chapter, List<BookmarkItem>> chapterMap = new LinkedHashMap<>();
    /**
     * Starts true until the first item is created. It goes back to true when the fetched list is
     * empty or every bookmark's page has resolved, announced as BR.pageLoadingFinished.
     */
    private boolean empty = true;
    private boolean editMode;
    private int selectedCount;
    /**
     * Resolved pages of the current build only; buildItems resets it to 0.
     */
    private int loadedCount;

    BookmarkList(Context context, TeaReader reader) {
        super(context);
        this.reader = reader;
    }

    @Override
    public void start() {
        super.start();
        Care_Book book = reader.getBook();
        if(book != null) {
            setLoading(true);
            AppUtils.runAsync(book::getBookmarks, this::onBookmarksLoaded);
        }
        updatePlaceholder();
    }

    private void onBookmarksLoaded(List<Care_Bookmark> bookmarks) {
        buildItems(bookmarks);
        updatePlaceholder();
        // setLoading(false) re-runs updatePlaceholder, so the final state reflects the finished
        // load.
        setLoading(false);
    }


    @Override
    protected void setLoading(boolean loading) {
        // Each change of the loading flag re-checks the placeholder, so it never shows while work
        // is pending.
        super.setLoading(loading);
        updatePlaceholder();
    }

    public TeaReader getController() {
        return reader;
    }


    public ArrayList<Object> getItems() {
        return mItems;
    }

    public ArrayList<BookmarkItem> getBookmarkItems() {
        // Returns a new list on each call holding only bookmark rows, without chapter headers.
        ArrayList<BookmarkItem> items = new ArrayList<>();
        for(Object item : mItems) {
            if(item instanceof BookmarkItem) {
                items.add((BookmarkItem) item);
            }
        }
        return items;
    }

    public boolean isEmpty() {
        return empty;
    }

    private void setEmpty(boolean empty) {
        if(this.empty != empty) {
            this.empty = empty;
            notifyPropertyChanged(BR.pageLoadingFinished);
        }
    }

    public int getItemCount() {
        return mItems.size();
    }

    public void addBookmark(Care_Position position) {
        final Care_Book book = reader.getBook();
        if(book != null) {
            setLoading(true);
            // The bookmark is stored with an empty label at the given position, and then the list
            // is reloaded whole.
            book.addBookmark("", position);
            AppUtils.runAsync(book::getBookmarks, this::onBookmarkAdded);
        }
    }

    private void onBookmarkAdded(List<Care_Bookmark> bookmarks) {
        buildItems(bookmarks);
        updatePlaceholder();
        setLoading(false);
    }

    public void removeBookmarks(List<Care_Bookmark> bookmarks) {
        if(bookmarks != null && !bookmarks.isEmpty()) {
            final Care_Book book = reader.getBook();
            if(book != null) {
                setLoading(true);
                // Each bookmark is removed from the book in turn before one reload; a null or
                // empty argument does nothing.
                for(Care_Bookmark bookmark : bookmarks) {
                    book.removeBookmark(bookmark);
                }
                AppUtils.runAsync(book::getBookmarks, this::onBookmarksRemoved);
            }
        }
    }

    private void onBookmarksRemoved(List<Care_Bookmark> bookmarks) {
        buildItems(bookmarks);
        updatePlaceholder();
        // The reader refreshes its bookmark state only after mItems reflects the removals, and
        // before loading is cleared.
        reader.refreshBookmarkState();
        setLoading(false);
    }

    public void removeAllBookmarks() {
        final Care_Book book = reader.getBook();
        if(book != null) {
            // Fetches all bookmarks and hands them to removeBookmarks. An empty result changes
            // nothing, and loading is only set once the removal starts.
            AppUtils.runAsync(book::getBookmarks, this::removeBookmarks);
        }
    }

    @Override
    public boolean isEditMode() {
        return editMode;
    }

    @Override
    public boolean isEditable() {
        return true;
    }

    private void setEditFlag(boolean edit) {
        if(edit != editMode) {
            editMode = edit;
            notifyPropertyChanged(BR.editMode);
        }
    }

    @Override
    public String getEditMenuTitle() {
        return mContext.getString(R.string.tea_bookmarks_menu_edit);
    }

    @Override
    public String getDeleteNotice() {
        return mContext.getString(R.string.tea_bookmarks_edit_delete_notice);
    }


    @Override
    public boolean enterEditMode() {
        // Headers are skipped; only bookmark rows become selectable. createBookmarkItem covers
        // rows built later while edit mode is on.
        setEditFlag(true);
        for(Object object : mItems) {
            if(object instanceof BookmarkItem) {
                ((BookmarkItem) object).setSelectable(true);
            }
        }
        return true;
    }

    @Override
    public void deleteSelected() {
        if(reader.getBook() != null) {
            final List<Care_Bookmark> toDelete = new ArrayList<>();
            for(Object object : mItems) {
                if(object instanceof BookmarkItem) {
                    BookmarkItem bookmarkItem = (BookmarkItem) object;
                    if(bookmarkItem.isSelected()) {
                        toDelete.add(bookmarkItem.getBookmark());
                    }
                }
            }
            // The count drops to 0 before removeBookmarks reloads the list. If nothing was
            // selected, the book is left unchanged.
            setSelectedCount(0);
            removeBookmarks(toDelete);
        }
    }

    @Override
    public void setEditable(boolean edit) {
        // Items are deselected while still selectable, because setSelected ignores unselectable
        // items. Each deselect also lowers the count through onItemChanged, and setSelectedCount(0) then
        // guarantees zero.
        if(!edit) {
            for(Object object : mItems) {
                if(object instanceof BookmarkItem) {
                    BookmarkItem chapter = (BookmarkItem) object;
                    chapter.setSelected(false);
                    chapter.setSelectable(false);
                }
            }
            setSelectedCount(0);
            setEditFlag(false);
        }
    }

    @Override
    public int getSelectedCount() {
        return selectedCount;
    }

    @Override
    public void setSelectedCount(int selectedCount) {
        if(this.selectedCount != selectedCount) {
            this.selectedCount = selectedCount;
            notifyPropertyChanged(BR.selectedCount);
        }
    }

    private void updatePlaceholder() {
        // Shows the bookmark placeholder with its own drawable only for an empty list with no
        // pending work; otherwise the state is reset.
        if(mItems.isEmpty() && !isBusy()) {
            CharSequence title = mContext.getText(R.string.tea_bookmarks_placeholder_title);
            CharSequence subtitle = mContext.getText(R.string.tea_bookmarks_placeholder_subtitle);
            setState(new BasePlaceholder(R.drawable.ic_reader_placeholder_bookmarks, title, subtitle, null, null));
        } else {
            resetState();
        }
    }


    private void buildItems(List<Care_Bookmark> bookmarks) {
        mItems.clear();
        chapterMap.clear();
        loadedCount = 0;
        // Null or empty input leaves no rows, marks the list empty and announces the count.
        if(bookmarks == null || bookmarks.size() == 0) {
            setEmpty(true);
            notifyPropertyChanged(BR.itemCount);
            return;
        }
        List<BookmarkItem> unassigned = new ArrayList<>();
        for(Care_Bookmark bookmark : bookmarks) {
            BookmarkItem item = createBookmarkItem(bookmark);
            // A bookmark without a position or chapter goes to the ungrouped top section. For
            // example, take A in chapter 1, B without a chapter and C in chapter 1. They become B,
            // header 1, A, C.
            if(bookmark.getPosition() != null
               && bookmark.getPosition().getChapter() != null) {
                if(!chapterMap.containsKey(bookmark.getPosition().getChapter())) {
                    List<BookmarkItem> bookmarkItems = new ArrayList<>();
                    bookmarkItems.add(item);
                    chapterMap.put(bookmark.getPosition().getChapter(), bookmarkItems);
                } else {
                    chapterMap.get(bookmark.getPosition().getChapter()).add(item);
                }
            } else {
                unassigned.add(item);
            }
        }
        mItems.addAll(unassigned);
        for(Care_Chapter chapter : chapterMap.keySet()) {
            mItems.add(new BookmarkChapterHeader(mContext, chapter));
            mItems.addAll(chapterMap.get(chapter));
        }
        notifyPropertyChanged(BR.itemCount);
    }

    private BookmarkItem createBookmarkItem(Care_Bookmark bookmark) {
        // Marks the list non-empty and copies the current edit mode into the item. It then wires
        // the item's property changes to onItemChanged with this list and starts the page lookup.
        setEmpty(false);
        BookmarkItem item = new BookmarkItem(mContext, reader, bookmark);
        if(editMode) {
            item.setSelectable(true);
        }
        item.addOnPropertyChangedCallback(new WeakPropertyChangedCallback<>(this,
                BookmarkList::onItemChanged));
        item.start();
        return item;
    }

    // BR.selected: selection of an item changed, BR.page: page number of an item resolved. An item
    // of an earlier build is not counted; mItems is still empty while buildItems creates the items,
    // whose pages may resolve at once.
    private static void onItemChanged(BookmarkList collection, android.databinding.Observable observable,
            int propertyId) {
        BookmarkItem item = (BookmarkItem) observable;
        if(propertyId == BR.selected) {
            // Each notification moves the count by one. Deselecting one of 3 selected bookmarks
            // leaves 2.
            collection.setSelectedCount(collection.getSelectedCount() + (item.isSelected() ? 1 : -1));
        } else if(propertyId == BR.page
                  && item.getPageNumber() != null
                  && (collection.mItems.isEmpty() || collection.mItems.contains(item))) {
            collection.loadedCount++;
            // Only bookmark rows count toward the total, not headers. With two chapters and five
            // bookmarks, the list is marked empty after the fifth resolved page, not after seven.
            if(collection.loadedCount >= collection.getBookmarkItems().size()) {
                collection.setEmpty(true);
            }
        }
    }

}
