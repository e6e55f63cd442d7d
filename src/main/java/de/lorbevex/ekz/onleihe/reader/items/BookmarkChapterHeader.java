package de.lorbevex.ekz.onleihe.reader.items;

import android.content.Context;

import com.norveren.care_android_sdk.Care_Chapter;

import de.lorbevex.ekz.onleihe.R;
import de.lorbevex.ekz.onleihe.viewmodel.BaseViewModel;

/**
 * Label row for a chapter group. A null chapter shows the generic unknown-chapter string instead
 * of a name.
 */
public class BookmarkChapterHeader extends BaseViewModel {

    private Care_Chapter chapter;

    BookmarkChapterHeader(Context context, Care_Chapter chapter) {
        super(context);
        this.chapter = chapter;
    }

    public String getLabel() {
        return (this.chapter != null
                ? this.chapter.name
                : mContext.getString(R.string.tea_chapter_unknown));
    }
}
