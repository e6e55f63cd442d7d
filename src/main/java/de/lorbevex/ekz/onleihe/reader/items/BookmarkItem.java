package de.lorbevex.ekz.onleihe.reader.items;

import android.content.Context;

import com.norveren.care_android_sdk.Care_Book;
import com.norveren.care_android_sdk.Care_Bookmark;

import de.lorbevex.ekz.onleihe.BR;
import de.lorbevex.ekz.onleihe.util.ReaderPositions;
import de.lorbevex.ekz.onleihe.viewmodel.LoadingViewModel;

/**
 * One row in the bookmark list. Its page number is resolved asynchronously after start, and the
 * row shows loading until then.
 */
public class BookmarkItem extends LoadingViewModel {

    private final Care_Bookmark bookmark;
    private final TeaReader reader;
    private boolean selected;
    private boolean selectable;
    private Integer pageNumber;

    BookmarkItem(Context context, TeaReader reader, Care_Bookmark bookmark) {
        super(context);
        this.reader = reader;
        this.bookmark = bookmark;
    }


    @Override
    public void start() {
        super.start();
        Care_Book book = reader.getBook();
        if(book != null) {
            setLoading(true);
            // With no book open, no page is resolved, so pageNumber stays null and loading is
            // never set.
            ReaderPositions.resolvePage(book, bookmark.getPosition(), this::onPageResolved, true);
        }
    }

    private void onPageResolved(int pageNumber) {
        this.pageNumber = pageNumber;
        notifyPropertyChanged(BR.page);
        setLoading(false);
    }


    public Care_Bookmark getBookmark() {
        return bookmark;
    }


    public String getLabel() {
        return bookmark.getLabel();
    }

    public Integer getPageNumber() {
        return pageNumber;
    }


    /**
     * Selection changes only while the item is selectable (edit mode). Outside edit mode
     * setSelected does nothing and the click jumps to the bookmark.
     */
    public void onClick() {
        setSelected(!selected);
        if(!selectable) {
            reader.goToPosition(bookmark.getPosition());
            reader.setShowingOptions(false);
        }
    }

    public void setSelectable(boolean selectable) {
        this.selectable = selectable;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        // Notifies only on a real change, so the list's running +1/-1 selected count stays
        // balanced.
        if(this.selectable && this.selected != selected) {
            this.selected = selected;
            notifyPropertyChanged(BR.selected);
        }
    }
}
