/*
 * Loads the book's table of contents through AppUtils.runAsync and flattens the chapter tree into
 * one ordered list of ChapterItem rows. Each row is started right away so its page lookup runs in
 * parallel with the others. A title-only placeholder appears when the finished list is empty.
 */
package de.lorbevex.ekz.onleihe.reader.items;

import android.content.Context;

import com.norveren.care_android_sdk.Care_Book;
import com.norveren.care_android_sdk.Care_Chapter;

import de.lorbevex.ekz.onleihe.BR;
import de.lorbevex.ekz.onleihe.R;
import de.lorbevex.ekz.onleihe.placeholder.BasePlaceholder;
import de.lorbevex.ekz.onleihe.util.AppUtils;
import de.lorbevex.ekz.onleihe.viewmodel.LoadingViewModel;

import java.util.ArrayList;
import java.util.List;

public class ChapterList extends LoadingViewModel {

    private final TeaReader reader;
    /**
     * Chapters in depth-first order, with each parent directly before its children.
     */
    private final ArrayList<ChapterItem> mItems = new ArrayList<>();


    ChapterList(Context context, TeaReader controller) {
        super(context);
        this.reader = controller;
    }

    @Override
    public void start() {
        super.start();
        Care_Book book = reader.getBook();
        if(book != null) {
            setLoading(true);
            AppUtils.runAsync(book::getTOC, this::onTocLoaded);
        }
        updatePlaceholder();
    }

    private void onTocLoaded(List<Care_Chapter> chapters) {
        // Cleared first so that a repeated load replaces the rows instead of appending to them.
        mItems.clear();
        addChapters(chapters, 1);
        notifyPropertyChanged(BR.itemCount);
        setLoading(false);
        updatePlaceholder();
    }


    private void addChapters(List<Care_Chapter> chapters, int depth) {
        // Recurses into children with depth one higher. A chapter with two subchapters yields the
        // parent at depth 1, then each subchapter at depth 2 followed by its own children.
        for(Care_Chapter chapter : chapters) {
            ChapterItem item = new ChapterItem(mContext, reader, chapter, depth);
            item.start();
            mItems.add(item);
            addChapters(chapter.children, depth + 1);
        }
    }

    public TeaReader getController() {
        return reader;
    }

    @Override
    protected void setLoading(boolean loading) {
        super.setLoading(loading);
        updatePlaceholder();
    }

    public ArrayList<ChapterItem> getItems() {
        return mItems;
    }

    private void updatePlaceholder() {
        if(mItems.isEmpty() && !isBusy()) {
            CharSequence title = mContext.getText(R.string.tea_chapters_placeholder_title);
            // Drawable id 0 and a null subtitle, so the chapter placeholder consists of a title
            // only.
            setState(new BasePlaceholder(0, title, null, null, null));
        } else {
            resetState();
        }

    }
}
