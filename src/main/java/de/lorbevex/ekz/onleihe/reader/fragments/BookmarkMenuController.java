/*
 * Keeps the toolbar bookmark icon in step with the page shown by a ReaderViewFragment and adds or
 * removes bookmarks on that page. Bookmarks live in the reader's ContentRecord, and the reader's
 * bookmark adapter decides which of them fall on the current page. The bookmarked flag records the
 * state last drawn on the icon, and toggleBookmark relies on it to choose between adding and
 * removing. Callers should run refreshBookmark after the page changes so that flag matches the
 * page before the next toggle.
 */
package de.lorbevex.ekz.onleihe.reader.fragments;

import android.app.Activity;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.support.v4.content.res.ResourcesCompat;
import android.support.v4.graphics.drawable.DrawableCompat;
import android.util.Log;
import android.view.MenuItem;

import de.lorbevex.ekz.onleihe.reader.ReaderMainActivity;
import de.lorbevex.ekz.onleihe.reader.ResourceIds;
import de.lorbevex.ekz.onleihe.reader.loan.ContentRecord;
import de.lorbevex.ekz.onleihe.reader.reader.BookmarkItem;
import de.lorbevex.ekz.onleihe.reader.reader.ContentRange;
import de.lorbevex.ekz.onleihe.reader.reader.ReaderBase;
import de.lorbevex.ekz.onleihe.reader.reader.ui.theme.ReadingTheme;
import de.lorbevex.ekz.onleihe.reader.rmsdk.Types;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class BookmarkMenuController {
    /**
     * Held weakly so this controller does not keep the fragment alive; every method that reads it
     * returns early once it has been cleared.
     */
    private WeakReference<ReaderViewFragment> fragmentRef;
    private boolean bookmarked;

    public BookmarkMenuController(ReaderViewFragment viewFragment, ReadingTheme theme) {
        fragmentRef = new WeakReference<ReaderViewFragment>(viewFragment);
        bookmarked = false;
    }

    public void setBookmarkIcon(MenuItem bookmarkMenu, boolean isBookmarked) {
        // A null menu item, a cleared fragment or a detached activity all leave both the icon and
        // the bookmarked flag unchanged.
        if (bookmarkMenu == null) {
            return;
        }
        ReaderViewFragment fragment = fragmentRef.get();
        if (fragment == null) {
            return;
        }
        Activity activity = fragment.getActivity();
        if (activity == null) {
            return;
        }
        Resources resources = activity.getResources();
        // mutate() gives this drawable its own state, so the tint set below does not carry over to
        // other uses of the same icon resource.
        Drawable icon = DrawableCompat.wrap(ResourcesCompat.getDrawable(resources, ResourceIds.DrawableRes.rmsdk__ic_mark, activity.getTheme())).mutate();
        // The unbookmarked state is tinted opaque white and the bookmarked state opaque black.
        if (!isBookmarked) {
            DrawableCompat.setTint(icon, 0xffffffff);
        } else {
            DrawableCompat.setTint(icon, 0xff000000);
        }
        bookmarkMenu.setIcon(icon);
        this.bookmarked = isBookmarked;
    }

    public void refreshBookmark(MenuItem bookmarkMenu) {
        // Reads the activity's current reader rather than the fragment's, and the current page is
        // judged against that reader.
        ReaderBase currentReader = ReaderMainActivity.getCurrentReader();
        if (currentReader == null) {
            Log.e("de.lorbevex.ekz.onleihe", "ReadingViewBookmarkAdapter.refreshBookmark(): Invalid reader.");
            return;
        }
        ContentRecord record = currentReader.getRecord();
        if (record == null) {
            return;
        }


        List<BookmarkItem> bookmarks = record.getBookmarks();


        if (currentReader.getBookmarkAdapter().hasBookmarksOnCurrentPage(bookmarks)) {
            setBookmarkIcon(bookmarkMenu, true);
        } else {
            setBookmarkIcon(bookmarkMenu, false);
        }
    }

    public void toggleBookmark(MenuItem bookmarkMenu) {
        // add and remove do not change the flag, so !bookmarked is the new state: false leads to
        // addBookmark and the icon is then drawn as true.
        if (bookmarked) {
            removeBookmark();
        } else {
            addBookmark();
        }
        setBookmarkIcon(bookmarkMenu, !bookmarked);
    }

    public void addBookmark() {
        ReaderViewFragment fragment = fragmentRef.get();
        if (fragment == null) {
            Log.e("de.lorbevex.ekz.onleihe", "ReadingViewBookmarkAdapter.addBookmark(): Invalid reader view.");
            return;
        }
        ReaderBase reader = fragment.getReader();
        if (reader == null || !reader.isLoaded()) {
            Log.e("de.lorbevex.ekz.onleihe", "ReadingViewBookmarkAdapter.addBookmark(): Reader is not ready yet!!");
            return;
        }
        ContentRecord meta = reader.getRecord();
        List<BookmarkItem> bookmarks = meta.getBookmarks();
        BookmarkItem bookmarkToAdd = reader.getBookmarkAdapter().createBookmarkOnCurrentPage();
        // binarySearch relies on the bookmark list being sorted by BookmarkItem's ordering; a miss
        // returns -(insertion point) - 1, so -3 maps back to index 2 below and the list stays
        // sorted.
        int index = Collections.binarySearch(bookmarks, bookmarkToAdd);

        if (index >= 0 && index < bookmarks.size()) {
            Log.d("de.lorbevex.ekz.onleihe", "ReadingViewBookmarkAdapter.addBookmark(): bookmark already exists. Skipping add.");
        } else {
            meta.insertBookmark(index < 0 ? -index - 1 : index, bookmarkToAdd);
        }
    }

    public void removeBookmark() {
        ReaderViewFragment fragment = fragmentRef.get();
        if (fragment == null || fragment.getReader() == null) {
            Log.e("de.lorbevex.ekz.onleihe", "ReadingViewBookmarkAdapter.removeBookmark(): Invalid reader view.");
            return;
        }
        ReaderBase reader = fragment.getReader();
        ContentRecord meta = reader.getRecord();
        List<BookmarkItem> bookmarks = meta.getBookmarks();
        // Removes every bookmark the adapter reports on the current page, not just one.
        ArrayList<BookmarkItem> bookmarksToRemove = reader.getBookmarkAdapter().getBookmarksOnCurrentPage(bookmarks);
        if (bookmarksToRemove != null && bookmarksToRemove.size() > 0) {
            meta.removeBookmarks(bookmarksToRemove);
        }
    }

    public void updateAnnotationHighlights() {
        ReaderBase currentReader = ReaderMainActivity.getCurrentReader();
        ContentRecord meta = currentReader != null ? currentReader.getRecord() : null;
        if (meta == null) {
            return;
        }
        List<BookmarkItem> bookmarks = meta.getBookmarks();
        List<BookmarkItem> annotationsForCurrentPage = currentReader.getBookmarkAdapter().getAnnotationsInView(bookmarks);
        // Existing annotation highlights are cleared first so that ones from a previously shown
        // page do not remain after the new set is applied.
        currentReader.removeAllHighlights(Types.HIGHLIGHT_TYPE.HT_ANNOTATION);
        Log.d("de.lorbevex.ekz.onleihe", "Found " + annotationsForCurrentPage.size() + " annotations on the current page.");
        ContentRange mContentRanges[] = new ContentRange[annotationsForCurrentPage.size()];
        for (int i = 0; i < annotationsForCurrentPage.size(); i++) {
            BookmarkItem bookmark = annotationsForCurrentPage.get(i);
            ContentRange contentRange = new ContentRange(bookmark.getStartLocation(), bookmark.getEndLocation(), -1);
            mContentRanges[i] = contentRange;
        }
        currentReader.updateCurrentScreenAnnotations(mContentRanges);
        // The ranges are released only after the reader has been handed the whole array.
        for (ContentRange contentRange : mContentRanges) {
            contentRange.release();
        }
    }
}
