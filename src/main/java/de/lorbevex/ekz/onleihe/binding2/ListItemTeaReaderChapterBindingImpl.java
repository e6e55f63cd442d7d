/*
 * Binds one chapter row of the reader's chapter list from three sources: a ThemeViewModel (card
 * background, primary color), the TeaReader (current chapter and page) and a ChapterItem (name,
 * indent, page number, busy state, click). Setters and observable callbacks only OR bits into
 * mDirtyFlags and request a rebind. executeBindings takes the bits, reads what they select, then
 * adds local bits for busy, current chapter and visibility, and these bits choose the text, colors
 * and visibility written. Bit 0x1000 is the full refresh that invalidateAll sets from the
 * constructor. The current chapter's row uses the theme's primary color, and a busy row shows a
 * loading text.
 */
package de.lorbevex.ekz.onleihe.binding2;

import android.databinding.DataBindingComponent;
import android.databinding.ObservableField;
import android.databinding.ObservableInt;
import android.databinding.ViewDataBinding;
import android.databinding.adapters.TextViewBindingAdapter;
import android.databinding.adapters.ViewBindingAdapter;
import android.graphics.drawable.Drawable;
import android.util.SparseIntArray;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.norveren.care_android_sdk.Care_Chapter;

import de.lorbevex.ekz.onleihe.BR;
import de.lorbevex.ekz.onleihe.R;
import de.lorbevex.ekz.onleihe.listeners.ViewClickListener;
import de.lorbevex.ekz.onleihe.viewmodel.ThemeViewModel;
import de.lorbevex.ekz.onleihe.reader.items.ChapterItem;
import de.lorbevex.ekz.onleihe.reader.items.TeaReader;

public class ListItemTeaReaderChapterBindingImpl extends ListItemTeaReaderChapterBinding implements
        ViewClickListener.ClickHandler {
    private static final ViewDataBinding.IncludedLayouts sIncludes = null;
    private static final SparseIntArray sViewsWithIds = null;
    private final LinearLayout rootLayout;
    /**
     * Built once with this handler and id 1; attached to the root only in passes where 0x1000 is
     * set.
     */
    private final View.OnClickListener clickListener;

    // One bit per bound value that has to be re-read on the next executeBindings()
    private long mDirtyFlags = -1L;

    public ListItemTeaReaderChapterBindingImpl(DataBindingComponent bindingComponent, View root) {
        // Three views are mapped: slot 0 is the root, 1 the title and 2 the page text.
        this(bindingComponent, root, mapBindings(bindingComponent, root, 3, sIncludes, sViewsWithIds));
    }

    private ListItemTeaReaderChapterBindingImpl(DataBindingComponent bindingComponent, View root,
                                                Object[] bindings) {
        // The super call takes the page text before the title, hence bindings[2] then bindings[1].
        // localFieldCount 5 gives observer slots 0 theme, 1 primary color, 2 card background, 3
        // reader and 4 chapter item.
        super(bindingComponent, root, 5
                , (TextView) bindings[2]
                , (TextView) bindings[1]
        );
        this.rootLayout = (LinearLayout) bindings[0];
        this.rootLayout.setTag(null);
        this.pageText.setTag(null);
        this.titleText.setTag(null);
        setRootTag(root);
        this.clickListener = new ViewClickListener(this, 1);
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized (this) {
            // Every mask that guards a view write contains 0x1000, so this one bit redraws the
            // whole row.
            mDirtyFlags = 0x1000L;
        }
        requestRebind();
    }

    @Override
    public boolean hasPendingBindings() {
        synchronized (this) {
            if (mDirtyFlags != 0) {
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean setVariable(int variableId, Object variable) {
        switch (variableId) {
            case BR.themeVM:
                setReaderItem((ThemeViewModel) variable);
                return true;
            case BR.readerVM:
                setChapterViewModel((TeaReader) variable);
                return true;
            case BR.viewModel:
                setChapterItem((ChapterItem) variable);
                return true;
        }
        return false;
    }

    public void setReaderItem(ThemeViewModel _info) {
        updateRegistration(0, _info);
        this.readerItem = _info;
        synchronized (this) {
            mDirtyFlags |= 0x1L;
        }
        notifyPropertyChanged(BR.themeVM);
        super.requestRebind();
    }

    public void setChapterViewModel(TeaReader _chapterViewModel) {
        // Slot 3 observes the reader, so its currentChapter and currentPage changes reach
        // onChangeChapterViewModel and update every row bound to it.
        updateRegistration(3, _chapterViewModel);
        this.chapterViewModel = _chapterViewModel;
        synchronized (this) {
            mDirtyFlags |= 0x8L;
        }
        notifyPropertyChanged(BR.readerVM);
        super.requestRebind();
    }

    public void setChapterItem(ChapterItem _chapterItem) {
        updateRegistration(4, _chapterItem);
        this.chapterItem = _chapterItem;
        synchronized (this) {
            mDirtyFlags |= 0x10L;
        }
        notifyPropertyChanged(BR.viewModel);
        super.requestRebind();
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        // Slots 1 and 2 hold fields of the theme that executeBindings registers, so a color or
        // background change sets 0x2 or 0x4 without the theme being replaced.
        switch (localFieldId) {
            case 0:
                return onChangeReaderItem((ThemeViewModel) object, fieldId);
            case 1:
                return onChangeColor((ObservableInt) object, fieldId);
            case 2:
                return onChangeCover((ObservableField<Drawable>) object, fieldId);
            case 3:
                return onChangeChapterViewModel((TeaReader) object, fieldId);
            case 4:
                return onChangeChapterItem((ChapterItem) object, fieldId);
        }
        return false;
    }

    private boolean onChangeReaderItem(ThemeViewModel object, int fieldId) {
        switch (fieldId) {
            case BR._all: {
                synchronized (this) {
                    mDirtyFlags |= 0x1L;
                }
                return true;
            }
        }
        return false;
    }

    private boolean onChangeColor(ObservableInt object, int fieldId) {
        switch (fieldId) {
            case BR._all: {
                synchronized (this) {
                    mDirtyFlags |= 0x2L;
                }
                return true;
            }
        }
        return false;
    }

    private boolean onChangeCover(ObservableField<Drawable> object, int fieldId) {
        switch (fieldId) {
            case BR._all: {
                synchronized (this) {
                    mDirtyFlags |= 0x4L;
                }
                return true;
            }
        }
        return false;
    }

    /**
     * BR._all marks the whole view model. Id BR.currentChapter sets 0x20, which feeds both the
     * current-chapter colors (0x123b) and the page text (0x1e78); id BR.currentPage sets 0x40,
     * which feeds the page text only.
     */
    private boolean onChangeChapterViewModel(TeaReader object, int fieldId) {
        switch (fieldId) {
            case BR._all: {
                synchronized (this) {
                    mDirtyFlags |= 0x8L;
                }
                return true;
            }
            case BR.currentChapter: {
                synchronized (this) {
                    mDirtyFlags |= 0x20L;
                }
                return true;
            }
            case BR.currentPage: {
                synchronized (this) {
                    mDirtyFlags |= 0x40L;
                }
                return true;
            }
        }
        return false;
    }

    /**
     * Each id sets the bit its masks read: 0x80 indent, 0x100 name, 0x200 current-chapter colors
     * and page text, 0x400 and 0x800 page text and visibility.
     */
    private boolean onChangeChapterItem(ChapterItem object, int fieldId) {
        switch (fieldId) {
            case BR._all: {
                synchronized (this) {
                    mDirtyFlags |= 0x10L;
                }
                return true;
            }
            case BR.paddingStart: {
                synchronized (this) {
                    mDirtyFlags |= 0x80L;
                }
                return true;
            }
            case BR.name: {
                synchronized (this) {
                    mDirtyFlags |= 0x100L;
                }
                return true;
            }
            case BR.careChapter: {
                synchronized (this) {
                    mDirtyFlags |= 0x200L;
                }
                return true;
            }
            case BR.loading: {
                synchronized (this) {
                    mDirtyFlags |= 0x400L;
                }
                return true;
            }
            case BR.page: {
                synchronized (this) {
                    mDirtyFlags |= 0x800L;
                }
                return true;
            }
        }
        return false;
    }

    @Override
    protected void executeBindings() {
        long dirtyFlags;
        synchronized (this) {
            // The flags are taken and cleared under one lock, so changes made during this pass set
            // bits for the next pass.
            dirtyFlags = mDirtyFlags;
            mDirtyFlags = 0L;
        }
        ThemeViewModel readerItem = this.readerItem;
        TeaReader chapterViewModel = this.chapterViewModel;
        ChapterItem chapterItem = this.chapterItem;
        Drawable cardBackgroundGet;
        // 0x1005 covers the theme, its background drawable, or a full refresh.
        if ((dirtyFlags & 0x1005L) != 0L) {
            ObservableField<Drawable> cardBackground;
            if (readerItem != null) {
                // read readerItem.cardBackground
                cardBackground = readerItem.cardBackground;
            } else {
                cardBackground = null;
            }
            // Re-points slot 2 at the current theme's drawable holder; a null theme empties the
            // slot and clears the background.
            updateRegistration(2, cardBackground);
            if (cardBackground != null) {
                // read readerItem.cardBackground.get()
                cardBackgroundGet = cardBackground.get();
            } else {
                cardBackgroundGet = null;
            }
        } else {
            cardBackgroundGet = null;
        }
        Care_Chapter chapterViewModelCurrentChapter;
        // The reader's current chapter is read for the color group 0x123b; a null reader leaves it
        // null.
        if ((dirtyFlags & 0x123bL) != 0L && chapterViewModel != null) {
            // read chapterViewModel.currentChapter
            chapterViewModelCurrentChapter = chapterViewModel.getCurrentChapter();
        } else {
            chapterViewModelCurrentChapter = null;
        }
        boolean chapterItemIsBusy;
        Care_Chapter chapterItemChapter;
        boolean isCurrentChapter;
        float chapterItemIndent;
        String chapterItemName;
        // 0x1ffb is every listener bit except 0x4, so a change to the background alone skips all
        // chapter work.
        if ((dirtyFlags & 0x1ffbL) != 0L) {
            if ((dirtyFlags & 0x1e78L) != 0L) {
                if (chapterItem != null) {
                    // read chapterItem.isBusy()
                    chapterItemIsBusy = chapterItem.isBusy();
                } else {
                    chapterItemIsBusy = false;
                }
                // Busy is recorded twice: 0x40000/0x20000 for the visibility group 0x1c10 and
                // 0x400000/0x200000 for the page-text group 0x1e78; later steps test these bits,
                // not the boolean.
                if ((dirtyFlags & 0x1c10L) != 0L) {
                    if (chapterItemIsBusy) {
                        dirtyFlags |= 0x40000L;
                    } else {
                        dirtyFlags |= 0x20000L;
                    }
                }
                if ((dirtyFlags & 0x1e78L) != 0L) {
                    if (chapterItemIsBusy) {
                        dirtyFlags |= 0x400000L;
                    } else {
                        dirtyFlags |= 0x200000L;
                    }
                }
            } else {
                chapterItemIsBusy = false;
            }
            // The indent is read under 0x1090 (indent, item or full refresh); a null item gives 0.
            if ((dirtyFlags & 0x1090L) != 0L && chapterItem != null) {
                // read chapterItem.getIndent()
                chapterItemIndent = chapterItem.getIndent();
            } else {
                chapterItemIndent = 0.0F;
            }
            if ((dirtyFlags & 0x123bL) != 0L) {
                if (chapterItem != null) {
                    // read chapterItem.chapter
                    chapterItemChapter = chapterItem.getChapter();
                } else {
                    chapterItemChapter = null;
                }
                // read chapterViewModel.currentChapter == chapterItem.chapter
                isCurrentChapter = chapterViewModelCurrentChapter == chapterItemChapter;
                // Only when not busy (0x200000) does the current-chapter result choose the page
                // template: 0x4000 for current, 0x2000 otherwise. The colors always get 0x10000
                // and 0x1000000 for current, or 0x8000 and 0x800000 otherwise.
                if ((dirtyFlags & 0x200000L) != 0L) {
                    if (isCurrentChapter) {
                        dirtyFlags |= 0x4000L;
                    } else {
                        dirtyFlags |= 0x2000L;
                    }
                }
                if ((dirtyFlags & 0x123bL) != 0L) {
                    if (isCurrentChapter) {
                        dirtyFlags |= 0x10000L;
                        dirtyFlags |= 0x1000000L;
                    } else {
                        dirtyFlags |= 0x8000L;
                        dirtyFlags |= 0x800000L;
                    }
                }
            } else {
                chapterItemChapter = null;
                isCurrentChapter = false;
            }
            if ((dirtyFlags & 0x1110L) != 0L && chapterItem != null) {
                // read chapterItem.name
                chapterItemName = chapterItem.getName();
            } else {
                chapterItemName = null;
            }
        } else {
            chapterItemChapter = null;
            chapterItemIsBusy = false;
            isCurrentChapter = false;
            chapterItemIndent = 0.0F;
            chapterItemName = null;
        }
        // The page text can be dirty without the color group, for example after only
        // BR.currentPage (0x40), in which case the current chapter was not read above. When not
        // busy it is read here and compared again below.
        long notBusyDirtyFlags = dirtyFlags & 0x200000L;
        if (notBusyDirtyFlags != 0L && chapterViewModel != null) {
            chapterViewModelCurrentChapter = chapterViewModel.getCurrentChapter();
        }
        Integer chapterItemPageNumber;
        boolean showPageText;
        if ((dirtyFlags & 0x220000L) != 0L) {
            if ((dirtyFlags & 0x20000L) != 0L) {
                if (chapterItem != null) {
                    // read chapterItem.pageNumber
                    chapterItemPageNumber = chapterItem.getPageNumber();
                } else {
                    chapterItemPageNumber = null;
                }
                // A null page unboxes to 0; for example, page 12 makes the page text VISIBLE,
                // while null or 0 makes it GONE unless the row is busy.
                showPageText = ViewDataBinding.safeUnbox(chapterItemPageNumber) > 0;
            } else {
                chapterItemPageNumber = null;
                showPageText = false;
            }
            if (notBusyDirtyFlags != 0L) {
                // Re-derives the current-chapter flag from the freshly read values and sets the
                // same template and color bits as the first comparison.
                isCurrentChapter = chapterViewModelCurrentChapter == (chapterItem != null ? chapterItem.getChapter() : chapterItemChapter);
                if (notBusyDirtyFlags != 0L) {
                    if (isCurrentChapter) {
                        dirtyFlags |= 0x4000L;
                    } else {
                        dirtyFlags |= 0x2000L;
                    }
                }
                if ((dirtyFlags & 0x123bL) != 0L) {
                    if (isCurrentChapter) {
                        dirtyFlags |= 0x10000L;
                        dirtyFlags |= 0x1000000L;
                    } else {
                        dirtyFlags |= 0x8000L;
                        dirtyFlags |= 0x800000L;
                    }
                }
            }
        } else {
            chapterItemPageNumber = null;
            showPageText = false;
        }
        long visibilityDirtyFlags = dirtyFlags & 0x1c10L;
        int pageTextVisibility;
        if (visibilityDirtyFlags != 0L) {
            if (chapterItemIsBusy) {
                // A busy row always shows its page text view, which then carries the loading
                // string.
                showPageText = true;
            }
            if (visibilityDirtyFlags != 0L) {
                dirtyFlags |= showPageText ? 0x100000L : 0x80000L;
            }
            pageTextVisibility = showPageText ? View.VISIBLE : View.GONE;
        } else {
            pageTextVisibility = 0;
        }
        // starts as readerItem.primaryColor and is replaced for chapters other than the current one
        int pageTextColor;
        if ((dirtyFlags & 0x1010000L) != 0L) {
            ObservableInt primaryColor;
            if (readerItem != null) {
                // read readerItem.primaryColor
                primaryColor = readerItem.primaryColor;
            } else {
                primaryColor = null;
            }
            // Slot 1 follows the theme's primaryColor only while the row is current (0x10000 or
            // 0x1000000), so a color change then re-runs this pass.
            updateRegistration(1, primaryColor);
            if (primaryColor != null) {
                // read readerItem.primaryColor.get()
                pageTextColor = primaryColor.get();
            } else {
                pageTextColor = 0;
            }
        } else {
            pageTextColor = 0;
        }
        long currentPageDirtyFlags = dirtyFlags & 0x4000L;
        // The reader's current page is read only for the current chapter when not busy (0x4000);
        // otherwise it is 0.
        int chapterViewModelCurrentPage = currentPageDirtyFlags != 0L && chapterViewModel != null ? chapterViewModel.getCurrentPage() : 0;
        String pageTextString;
        String chapterPageText;
        // Worked case: not busy, page 12, reader on page 15. The current chapter gets the
        // current-page template formatted with 12 and 15; any other chapter gets the page template
        // formatted with 12.
        if ((dirtyFlags & 0x6000L) != 0L) {
            if (chapterItem != null) {
                chapterItemPageNumber = chapterItem.getPageNumber();
            }
            pageTextString = currentPageDirtyFlags != 0L
                    ? pageText.getResources().getString(R.string.tea_chapter_current_page_text, chapterItemPageNumber, Integer.valueOf(chapterViewModelCurrentPage))
                    : null;
            chapterPageText = (dirtyFlags & 0x2000L) != 0L ? pageText.getResources().getString(R.string.tea_chapter_page_text, chapterItemPageNumber) : null;
        } else {
            chapterPageText = null;
            pageTextString = null;
        }
        // When not busy, a chapter that is not current takes the plain page text; when busy, the
        // text is cleared here and the loading string replaces it below.
        if ((dirtyFlags & 0x200000L) != 0L) {
            if (!isCurrentChapter) {
                pageTextString = chapterPageText;
            }
        } else {
            pageTextString = null;
        }
        long colorDirtyFlags = dirtyFlags & 0x123bL;
        int titleTextColor;
        if (colorDirtyFlags != 0L) {
            // Rows that are not current use fixed resource greys for both texts; the current row
            // uses the theme's primary color for both.
            titleTextColor = isCurrentChapter ? pageTextColor : getColorFromResource(titleText, R.color.textColor_darkGrey);
            if (!isCurrentChapter) {
                pageTextColor = getColorFromResource(pageText, R.color.textColor_middleGrey);
            }
        } else {
            pageTextColor = 0;
            titleTextColor = 0;
        }
        long pageTextDirtyFlags = dirtyFlags & 0x1e78L;
        if (pageTextDirtyFlags != 0L) {
            // The loading string overrides any page text while the item is busy.
            if (chapterItemIsBusy) {
                pageTextString = pageText.getResources().getString(R.string.tea_page_loading);
            }
        } else {
            pageTextString = null;
        }
        if ((dirtyFlags & 0x1005L) != 0L) {
            ViewBindingAdapter.setBackground(this.rootLayout, cardBackgroundGet);
        }
        if ((dirtyFlags & 0x1000L) != 0L) {
            this.rootLayout.setOnClickListener(clickListener);
        }
        if ((dirtyFlags & 0x1090L) != 0L) {
            // The chapter item's indent becomes the row's start padding; it is 0 when no item is
            // bound.
            android.databinding.adapters.ViewBindingAdapter.setPaddingStart(this.rootLayout, chapterItemIndent);
        }
        if (pageTextDirtyFlags != 0L) {
            TextViewBindingAdapter.setText(this.pageText, pageTextString);
        }
        if (colorDirtyFlags != 0L) {
            this.pageText.setTextColor(pageTextColor);
            this.titleText.setTextColor(titleTextColor);
        }
        if ((dirtyFlags & 0x1c10L) != 0L) {
            // Visibility is written under 0x1c10 (page, loading, item or full refresh), apart from
            // the text itself.
            this.pageText.setVisibility(pageTextVisibility);
        }
        if ((dirtyFlags & 0x1110L) != 0L) {
            TextViewBindingAdapter.setText(this.titleText, chapterItemName);
        }
    }

    @Override
    public final void onItemClick(int sourceId, View view) {
        // Reads the field once; a click before any chapter item is bound does nothing.
        ChapterItem chapterItem = this.chapterItem;
        boolean chapterItemNotNull = false;

        chapterItemNotNull = (chapterItem) != (null);
        if (chapterItemNotNull) {
            chapterItem.onClick();
        }
    }
}
