/*
 * View model for one table-of-contents row. It resolves the chapter's page number asynchronously
 * and announces it as BR.page. It exposes the chapter's name and an indent that grows with nesting
 * depth. A click moves the reader to the chapter and closes the options panel.
 */
package de.lorbevex.ekz.onleihe.reader.items;

import android.content.Context;

import com.norveren.care_android_sdk.Care_Book;
import com.norveren.care_android_sdk.Care_Chapter;

import de.lorbevex.ekz.onleihe.BR;
import de.lorbevex.ekz.onleihe.R;
import de.lorbevex.ekz.onleihe.util.ReaderPositions;
import de.lorbevex.ekz.onleihe.viewmodel.LoadingViewModel;

public class ChapterItem extends LoadingViewModel {
    private final TeaReader reader;
    private final Care_Chapter chapter;
    private final int depth;
    /**
     * Null until the page lookup reports back, and stays null when there is no book.
     */
    private Integer pageNumber;

    ChapterItem(Context context, TeaReader controller, Care_Chapter chapter, int depth) {
        super(context);
        this.reader = controller;
        this.chapter = chapter;
        this.depth = depth;
    }


    @Override
    public void start() {
        super.start();
        Care_Book book = reader.getBook();
        if(book != null) {
            setLoading(true);
            ReaderPositions.resolvePage(book, chapter.position, this::onPageResolved);
        }
    }

    private void onPageResolved(int pageNumber) {
        this.pageNumber = pageNumber;
        notifyPropertyChanged(BR.page);
        setLoading(false);
    }

    public Care_Chapter getChapter() {
        return this.chapter;
    }

    public String getName() {
        return chapter.name;
    }

    public float getIndent() {
        // One normal margin plus one small margin per level. If margin_normal were 16 px and
        // margin_small 8 px, depth 2 would give 32 px. ChapterList starts top-level chapters at
        // depth 1, so even they get one small step.
        return mContext.getResources().getDimension(R.dimen.margin_normal)
               + depth * mContext.getResources().getDimension(R.dimen.margin_small);
    }

    public Integer getPageNumber() {
        return pageNumber;
    }

    public void onClick() {
        reader.goToPosition(chapter.position);
        reader.setShowingOptions(false);
    }

}
