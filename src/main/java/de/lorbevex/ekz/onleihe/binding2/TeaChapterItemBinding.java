/*
 * Binds a search result row of the reader. A ThemeViewModel supplies the card background, and a
 * SearchResultItem supplies the highlighted summary, its page number and a busy state that swaps
 * the page label for a loading text. Setters and property events raise bits in dirtyFlags.
 * executeBindings reads and clears them, derives extra bits for the busy and idle cases, then
 * updates only the affected views. A row click reaches onItemClick through ViewClickListener and
 * is passed to the result's onClick. Bits: 0x1 theme, 0x2 card background field, 0x4 reader, 0x8
 * result, 0x10 text, 0x20 loading, 0x40 page, 0x80 full rebind.
 */
package de.lorbevex.ekz.onleihe.binding2;

import android.databinding.DataBindingComponent;
import android.databinding.ObservableField;
import android.databinding.ViewDataBinding;
import android.databinding.adapters.TextViewBindingAdapter;
import android.databinding.adapters.ViewBindingAdapter;
import android.graphics.drawable.Drawable;
import android.text.Spannable;
import android.util.SparseIntArray;
import android.view.View;
import android.widget.LinearLayout;

import de.lorbevex.ekz.onleihe.BR;
import de.lorbevex.ekz.onleihe.R;
import de.lorbevex.ekz.onleihe.listeners.ViewClickListener;
import de.lorbevex.ekz.onleihe.viewmodel.ThemeViewModel;
import de.lorbevex.ekz.onleihe.reader.items.SearchResultItem;
import de.lorbevex.ekz.onleihe.reader.items.TeaReader;

public class TeaChapterItemBinding extends ListItemTeaReaderSearchBinding implements ViewClickListener.ClickHandler {

    private static final ViewDataBinding.IncludedLayouts sIncludes = null;
    private static final SparseIntArray sViewsWithIds = null;
    // Bits of the bindings that still have to be executed
    private long dirtyFlags = -1L;
    private final LinearLayout containerView;
    private final android.view.View.OnClickListener clickListener;

    public TeaChapterItemBinding(DataBindingComponent bindingComponent, View root) {
        this(bindingComponent, root, mapBindings(bindingComponent, root, 3, sIncludes, sViewsWithIds));
    }

    private TeaChapterItemBinding(DataBindingComponent bindingComponent, View root, Object[] bindings) {
        // Four observer slots are reserved: 0 the theme, 1 its card background field, 2 the reader
        // and 3 the result. Binding slot 2 becomes pageText and slot 1 summaryText.
        super(bindingComponent, root, 4, (android.widget.TextView) bindings[2],
                (android.widget.TextView) bindings[1]);
        this.containerView = (android.widget.LinearLayout) bindings[0];
        this.containerView
                .setTag(null);
        this.pageText
                .setTag(null);
        this.summaryText
                .setTag(null);
        setRootTag(root);
        // One listener with source id 1 is created here and attached to the row on each full
        // rebind.
        clickListener = new ViewClickListener(this, 1);
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized (this) {
            // 0x80 alone is enough for a full bind because each first-level mask in
            // executeBindings includes it.
            dirtyFlags = 0x80;
        }

        requestRebind();
    }

    @Override
    public boolean hasPendingBindings() {
        synchronized (this) {
            if (dirtyFlags != 0) {
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean setVariable(int variableId, Object variable) {
        boolean variableSet = true;
        // Unknown ids return false, so callers can tell the variable is not part of this layout.
        if (BR.themeVM == variableId) {
            setReaderItem((ThemeViewModel) variable);
        } else if (BR.readerVM == variableId) {
            setPageItem((TeaReader) variable);
        } else if (BR.viewModel == variableId) {
            setChapterItem((SearchResultItem) variable);
        } else {
            variableSet = false;
        }
        return variableSet;
    }

    public void setReaderItem(ThemeViewModel ReaderItem) {
        // Observing slot 0 lets a BR._all event on the theme re-read the card background.
        updateRegistration(0, ReaderItem);
        this.readerItem = ReaderItem;
        synchronized (this) {
            dirtyFlags |= 0x1;
        }
        notifyPropertyChanged(BR.themeVM);
        super.requestRebind();
    }

    public void setPageItem(TeaReader PageItem) {
        // Stores the reader without observing it or raising a bit, so this setter alone schedules
        // no rebind.
        this.pageItem = PageItem;
    }

    public void setChapterItem(SearchResultItem ChapterItem) {
        // Observing slot 3 routes the result's text, loading and page events to
        // onChapterItemChanged.
        updateRegistration(3, ChapterItem);
        this.chapterItem = ChapterItem;
        synchronized (this) {
            dirtyFlags |= 0x8;
        }
        notifyPropertyChanged(BR.viewModel);
        super.requestRebind();
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        switch (localFieldId) {
            case 0:
                return onReaderItemChanged((ThemeViewModel) object, fieldId);
            case 3:
                return onChapterItemChanged((SearchResultItem) object, fieldId);
            // Slot 1 is the card background field, which is registered in executeBindings rather
            // than in a setter.
            case 1:
                return onDrawableChanged((ObservableField) object, fieldId);
            case 2:
                return onPageItemChanged((TeaReader) object, fieldId);
        }
        return false;
    }

    private boolean onReaderItemChanged(ThemeViewModel readerItem, int fieldId) {
        if (fieldId == BR._all) {
            synchronized (this) {
                dirtyFlags |= 0x1;
            }
            return true;
        } else {
            return false;
        }
    }

    private boolean onDrawableChanged(ObservableField<Drawable> drawable, int fieldId) {
        if (fieldId == BR._all) {
            synchronized (this) {
                dirtyFlags |= 0x2;
            }
            return true;
        } else {
            return false;
        }
    }

    private boolean onPageItemChanged(TeaReader pageItem, int fieldId) {
        if (fieldId == BR._all) {
            synchronized (this) {
                dirtyFlags |= 0x4;
            }
            return true;
        } else {
            return false;
        }
    }

    private boolean onChapterItemChanged(SearchResultItem chapterItem, int fieldId) {
        // BR._all means the whole result changed. Properties BR.text, BR.loading and BR.page get
        // bits 0x10, 0x20 and 0x40.
        if (fieldId == BR._all) {
            synchronized (this) {
                dirtyFlags |= 0x8;
            }
            return true;
        } else if (fieldId == BR.text) {
            synchronized (this) {
                dirtyFlags |= 0x10;
            }
            return true;
        } else if (fieldId == BR.loading) {
            synchronized (this) {
                dirtyFlags |= 0x20;
            }
            return true;
        } else if (fieldId == BR.page) {
            synchronized (this) {
                dirtyFlags |= 0x40;
            }
            return true;
        }
        return false;
    }

    @Override
    protected void executeBindings() {
        long dirtyFlags;
        synchronized (this) {
            dirtyFlags = this.dirtyFlags;
            this.dirtyFlags = 0;
        }
        ThemeViewModel readerItem = this.readerItem;
        SearchResultItem chapterItem = this.chapterItem;
        String pageTextAndroidStringTeaPageLoading = null;
        Drawable readerItemCardBackgroundJavaLangObject;
        // 0x83 is the theme, its background field and a full rebind.
        if ((dirtyFlags & 0x83L) != 0) {
            ObservableField<Drawable> readerItemCardBackground;
            if (readerItem != null) {
                readerItemCardBackground = readerItem.cardBackground;
            } else {
                readerItemCardBackground = null;
            }
            // Re-registering slot 1 here moves observation to the current theme's field whenever
            // the theme is replaced, so a later drawable change raises 0x2; with no theme, null
            // clears the slot.
            updateRegistration(1, readerItemCardBackground);
            if (readerItemCardBackground != null) {
                readerItemCardBackgroundJavaLangObject = readerItemCardBackground.get();
            } else {
                readerItemCardBackgroundJavaLangObject = null;
            }
        } else {
            readerItemCardBackgroundJavaLangObject = null;
        }
        boolean chapterItemBusy;
        Spannable chapterItemHighlightedText;
        // 0xf8 is every result bit plus a full rebind.
        if ((dirtyFlags & 0xf8L) != 0) {
            // 0xe8 covers the result, properties BR.loading and BR.page, and a full rebind. These
            // bits decide the page label.
            long busyDirtyFlags = dirtyFlags & 0xe8L;
            if (busyDirtyFlags != 0) {
                if (chapterItem != null) {
                    chapterItemBusy = chapterItem.isBusy();
                } else {
                    chapterItemBusy = false;
                }
                // Exactly one pair of derived bits is added: busy gives 0x200 for visibility and
                // 0x2000 for the loading text, while idle gives 0x100 for visibility by page
                // number and 0x1000 for the page text. Example: a BR.loading event on an idle
                // result turns 0x20 into 0x1120.
                if (busyDirtyFlags != 0) {
                    if (chapterItemBusy) {
                        dirtyFlags = dirtyFlags | 0x200L | 0x2000L;
                    } else {
                        dirtyFlags = dirtyFlags | 0x100L | 0x1000L;
                    }
                }
            } else {
                chapterItemBusy = false;
            }
            // 0x98 is the result, property BR.text and a full rebind; a null result clears the
            // summary.
            chapterItemHighlightedText = (dirtyFlags & 0x98L) != 0 && chapterItem != null ? chapterItem.getHighlightedText() : null;
        } else {
            chapterItemHighlightedText = null;
            chapterItemBusy = false;
        }
        boolean pageTextVisible;
        String pageTextAndroidStringTeaChapterPageText;
        // Reached only in the idle case, since 0x1100 holds just the bits added when not busy.
        if ((dirtyFlags & 0x1100L) != 0) {
            Integer chapterItemPageNumber;
            if (chapterItem != null) {
                chapterItemPageNumber = chapterItem.getPageNumber();
            } else {
                chapterItemPageNumber = null;
            }
            // A null page number unboxes to 0, so a missing or zero page hides the label. Example:
            // page 12 gives visible tea_chapter_page_text filled with 12; page 0 gives GONE.
            pageTextVisible = (dirtyFlags & 0x100L) != 0 && ViewDataBinding.safeUnbox(chapterItemPageNumber) > 0;
            pageTextAndroidStringTeaChapterPageText = (dirtyFlags & 0x1000L) != 0
                    ? pageText.getResources().getString(R.string.tea_chapter_page_text, chapterItemPageNumber) : null;
        } else {
            pageTextAndroidStringTeaChapterPageText = null;
            pageTextVisible = false;
        }
        long busyDirtyFlags = dirtyFlags & 0xe8L;
        int pageTextVisibility;
        if (busyDirtyFlags != 0) {
            // Busy forces the label visible and replaces the page text with tea_page_loading,
            // whatever the page number.
            if (chapterItemBusy) {
                pageTextVisible = true;
            }
            pageTextAndroidStringTeaPageLoading = chapterItemBusy
                    ? pageText.getResources().getString(R.string.tea_page_loading) : pageTextAndroidStringTeaChapterPageText;
            if (busyDirtyFlags != 0) {
                dirtyFlags |= pageTextVisible ? 0x800L : 0x400L;
            }
            pageTextVisibility = pageTextVisible ? android.view.View.VISIBLE : android.view.View.GONE;
        } else {
            // This default is never applied, because pageText is only updated under the same 0xe8
            // mask.
            pageTextVisibility = 0;
        }
        if ((dirtyFlags & 0x83L) != 0) {
            ViewBindingAdapter.setBackground(this.containerView, readerItemCardBackgroundJavaLangObject);
        }
        // The click listener is attached only on a full rebind, since it reads chapterItem at
        // click time.
        if ((dirtyFlags & 0x80L) != 0) {
            this.containerView.setOnClickListener(clickListener);
        }
        if ((dirtyFlags & 0xe8L) != 0) {
            TextViewBindingAdapter.setText(this.pageText, pageTextAndroidStringTeaPageLoading);
            this.pageText.setVisibility(pageTextVisibility);
        }
        if ((dirtyFlags & 0x98L) != 0) {
            TextViewBindingAdapter.setText(this.summaryText, chapterItemHighlightedText);
        }
    }

    @Override
    public final void onItemClick(int sourceId, View callbackArg_0) {
        SearchResultItem chapterItem = this.chapterItem;


        boolean chapterItemJavaLangObjectNull = (chapterItem) != (null);


        if (chapterItemJavaLangObjectNull) {

            chapterItem.onClick();
        }
    }
}
