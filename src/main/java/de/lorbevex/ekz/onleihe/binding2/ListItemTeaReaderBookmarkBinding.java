/*
 * Binds one bookmark row of the reader's list: a ThemeViewModel supplies the card background, and
 * a BookmarkItem supplies the title, the subtitle, the selection state and the click action.
 * Setters and observable callbacks only OR bits into mDirtyFlags and ask for a rebind.
 * executeBindings later takes and clears those bits, reads only the values they select, and writes
 * them to the views. Bit 0x80 is the full refresh that invalidateAll sets, and the constructor
 * calls invalidateAll. Every mask that guards a view write contains 0x80, so the first pass fills
 * every view.
 */
package de.lorbevex.ekz.onleihe.binding2;

import android.databinding.DataBindingComponent;
import android.databinding.ObservableField;
import android.databinding.ViewDataBinding;
import android.databinding.adapters.TextViewBindingAdapter;
import android.databinding.adapters.ViewBindingAdapter;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.SparseIntArray;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import de.lorbevex.ekz.onleihe.BR;
import de.lorbevex.ekz.onleihe.R;
import de.lorbevex.ekz.onleihe.listeners.ViewClickListener;
import de.lorbevex.ekz.onleihe.viewmodel.ThemeViewModel;
import de.lorbevex.ekz.onleihe.reader.items.BookmarkItem;

public class ListItemTeaReaderBookmarkBinding extends TeaReaderBookmarkItemBinding implements
        ViewClickListener.ClickHandler {
    private static final ViewDataBinding.IncludedLayouts sIncludes = null;
    private static final SparseIntArray sViewsWithIds = null;
    /**
     * Root LinearLayout taken from bindings[0]; it receives the card background, the click
     * listener and the activated state.
     */
    private final LinearLayout rootLayout;
    /**
     * Built once in the constructor with this handler and id 1, and attached to the root only in
     * passes where bit 0x80 is set.
     */
    private final View.OnClickListener clickListener;

    // One bit per bound value that has to be re-read on the next executeBindings()
    private long mDirtyFlags = -1L;

    public ListItemTeaReaderBookmarkBinding(DataBindingComponent bindingComponent, View root) {
        // mapBindings collects the layout's 3 views into an array: slot 0 is the root, 1 the title
        // and 2 the subtitle, which the private constructor hands on.
        this(bindingComponent, root, mapBindings(bindingComponent, root, 3, sIncludes, sViewsWithIds));
    }

    private ListItemTeaReaderBookmarkBinding(DataBindingComponent bindingComponent, View root,
                                             Object[] bindings) {
        // localFieldCount 3 reserves the observer slots used by updateRegistration: 0 for the
        // theme, 1 for the cover drawable and 2 for the bookmark.
        super(bindingComponent, root, 3
                , (TextView) bindings[1]
                , (TextView) bindings[2]
        );
        this.rootLayout = (LinearLayout) bindings[0];
        // Clears the view tags that mapBindings used to locate these views.
        this.rootLayout.setTag(null);
        this.mTitleView.setTag(null);
        this.mSubtitleView.setTag(null);
        setRootTag(root);
        this.clickListener = new ViewClickListener(this, 1);
        // Schedules the first pass, which writes every view.
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized (this) {
            // Assigns rather than ORs, overwriting the starting -1; 0x80 alone is enough because
            // every guard mask contains it.
            mDirtyFlags = 0x80L;
        }
        requestRebind();
    }

    @Override
    public boolean hasPendingBindings() {
        synchronized (this) {
            // True while any bit still waits for executeBindings, which resets the field to 0.
            if (mDirtyFlags != 0) {
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean setVariable(int variableId, Object variable) {
        // Routes generic variable ids to the typed setters; any other id returns false.
        switch (variableId) {
            case BR.themeVM:
                setReaderItem((ThemeViewModel) variable);
                return true;
            case BR.viewModel:
                setBookmarkItem((BookmarkItem) variable);
                return true;
        }
        return false;
    }

    public void setReaderItem(ThemeViewModel _info) {
        // Moves observer slot 0 to the new theme, so the theme's later changes reach
        // onFieldChange; then marks bit 0x1 and schedules a rebind.
        updateRegistration(0, _info);
        this.mInfo = _info;
        synchronized (this) {
            mDirtyFlags |= 0x1L;
        }
        notifyPropertyChanged(BR.themeVM);
        super.requestRebind();
    }

    public void setBookmarkItem(BookmarkItem _bookmarkItem) {
        // Moves observer slot 2 to the new bookmark, so its property changes reach
        // onChangeBookmarkItem; then marks bit 0x4.
        updateRegistration(2, _bookmarkItem);
        this.bookmarkItem = _bookmarkItem;
        synchronized (this) {
            mDirtyFlags |= 0x4L;
        }
        notifyPropertyChanged(BR.viewModel);
        super.requestRebind();
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        // Dispatches by observer slot; each slot is registered in this class with only the one
        // type it is cast to here.
        switch (localFieldId) {
            case 0:
                return onChangeReaderItem((ThemeViewModel) object, fieldId);
            case 1:
                return onChangeCover((ObservableField<Drawable>) object, fieldId);
            case 2:
                return onChangeBookmarkItem((BookmarkItem) object, fieldId);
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

    private boolean onChangeCover(ObservableField<Drawable> object, int fieldId) {
        // Slot 1 follows the theme's cardBackground holder, so a new drawable sets 0x2 and the
        // next pass re-reads it without the theme being replaced.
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

    /**
     * BR._all means the whole item changed. Each other id sets the one bit its mask reads: 0x8
     * selection, 0x10 label, 0x20 and 0x40 the busy and subtitle group.
     */
    private boolean onChangeBookmarkItem(BookmarkItem object, int fieldId) {
        switch (fieldId) {
            case BR._all: {
                synchronized (this) {
                    mDirtyFlags |= 0x4L;
                }
                return true;
            }
            case BR.selected: {
                synchronized (this) {
                    mDirtyFlags |= 0x8L;
                }
                return true;
            }
            case BR.excerpt: {
                synchronized (this) {
                    mDirtyFlags |= 0x10L;
                }
                return true;
            }
            case BR.loading: {
                synchronized (this) {
                    mDirtyFlags |= 0x20L;
                }
                return true;
            }
            case BR.page: {
                synchronized (this) {
                    mDirtyFlags |= 0x40L;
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
            // The flags are taken and cleared in one locked step, so a change that arrives during
            // the pass sets bits for the next pass and is not lost.
            dirtyFlags = mDirtyFlags;
            mDirtyFlags = 0L;
        }
        ThemeViewModel readerItem = mInfo;
        BookmarkItem bookmarkItem = this.bookmarkItem;
        Drawable cardBackgroundGet;
        // 0x83 covers a theme change (0x1), a drawable change (0x2) or a full refresh.
        if ((dirtyFlags & 0x83L) != 0L) {
            ObservableField<Drawable> cardBackground;
            if (readerItem != null) {
                // read readerItem.cardBackground
                cardBackground = readerItem.cardBackground;
            } else {
                cardBackground = null;
            }
            // Re-points slot 1 at the current theme's drawable holder; with a null theme the slot
            // is emptied and the background becomes null.
            updateRegistration(1, cardBackground);
            if (cardBackground != null) {
                // read readerItem.cardBackground.get()
                cardBackgroundGet = cardBackground.get();
            } else {
                cardBackgroundGet = null;
            }
        } else {
            cardBackgroundGet = null;
        }
        boolean bookmarkItemIsBusy;
        boolean bookmarkItemIsSelected;
        String bookmarkItemLabel;
        int labelVisibility;
        // 0xfc groups every bookmark bit plus the full refresh; when none is set, the locals keep
        // their defaults and no bookmark view is written.
        if ((dirtyFlags & 0xfcL) != 0L) {
            // 0xe4 means full refresh, bookmark replaced, loading or page changed. The busy result
            // is recorded as bit 0x800 (busy) or 0x400 (not busy), and the subtitle steps below
            // test that bit, not the boolean.
            long busyDirtyFlags = dirtyFlags & 0xe4L;
            if (busyDirtyFlags != 0L) {
                if (bookmarkItem != null) {
                    // read bookmarkItem.isBusy()
                    bookmarkItemIsBusy = bookmarkItem.isBusy();
                } else {
                    bookmarkItemIsBusy = false;
                }
                if (busyDirtyFlags != 0L) {
                    if (bookmarkItemIsBusy) {
                        dirtyFlags |= 0x800L;
                    } else {
                        dirtyFlags |= 0x400L;
                    }
                }
            } else {
                bookmarkItemIsBusy = false;
            }
            // Selection is read under 0x8c (bookmark, selected or full refresh); a null bookmark
            // counts as not selected.
            bookmarkItemIsSelected = (dirtyFlags & 0x8cL) != 0L && bookmarkItem != null ? bookmarkItem.isSelected() : false;
            long labelDirtyFlags = dirtyFlags & 0x94L;
            if (labelDirtyFlags != 0L) {
                if (bookmarkItem != null) {
                    // read bookmarkItem.getLabel()
                    bookmarkItemLabel = bookmarkItem.getLabel();
                } else {
                    bookmarkItemLabel = null;
                }
                // read !TextUtils.isEmpty(bookmarkItem.label)
                boolean hasLabel = !TextUtils.isEmpty(bookmarkItemLabel);
                if (labelDirtyFlags != 0L) {
                    dirtyFlags |= hasLabel ? 0x2000L : 0x1000L;
                }
                labelVisibility = hasLabel ? View.VISIBLE : View.GONE;
            } else {
                labelVisibility = 0;
                bookmarkItemLabel = null;
            }
        } else {
            bookmarkItemIsSelected = false;
            labelVisibility = 0;
            bookmarkItemLabel = null;
            bookmarkItemIsBusy = false;
        }
        // The page number matters only when the bookmark is not busy (bit 0x400).
        long notBusyDirtyFlags = dirtyFlags & 0x400L;
        Integer bookmarkItemPageNumber;
        boolean hasPageNumber;
        if (notBusyDirtyFlags != 0L) {
            if (bookmarkItem != null) {
                // read bookmarkItem.pageNumber
                bookmarkItemPageNumber = bookmarkItem.getPageNumber();
            } else {
                bookmarkItemPageNumber = null;
            }
            // safeUnbox turns a null page into 0, so null, 0 and negative pages choose 0x100 (no
            // page); for example, page 12 gives 12 > 0 and bit 0x200.
            hasPageNumber = ViewDataBinding.safeUnbox(bookmarkItemPageNumber) > 0;
            if (notBusyDirtyFlags != 0L) {
                if (hasPageNumber) {
                    dirtyFlags |= 0x200L;
                } else {
                    dirtyFlags |= 0x100L;
                }
            }
        } else {
            bookmarkItemPageNumber = null;
            hasPageNumber = false;
        }
        // The subtitle is settled in three steps: the page template if 0x200 is set, the no-page
        // string if not busy and without a page, and last the loading string if busy. For example,
        // with page 12 and not busy, the template formatted with 12 survives both later steps;
        // when busy, 0x400 is unset, the text is cleared, and the loading string replaces it.
        String subtitleText = (dirtyFlags & 0x200L) != 0L
                ? mSubtitleView.getResources().getString(R.string.tea_bookmark_page_text, bookmarkItemPageNumber)
                : null;
        if ((dirtyFlags & 0x400L) != 0L) {
            if (!hasPageNumber) {
                subtitleText = mSubtitleView.getResources().getString(R.string.tea_bookmark_no_page);
            }
        } else {
            subtitleText = null;
        }
        long subtitleDirtyFlags = dirtyFlags & 0xe4L;
        if (subtitleDirtyFlags != 0L) {
            if (bookmarkItemIsBusy) {
                subtitleText = mSubtitleView.getResources().getString(R.string.tea_page_loading);
            }
        } else {
            subtitleText = null;
        }
        if ((dirtyFlags & 0x83L) != 0L) {
            ViewBindingAdapter.setBackground(this.rootLayout, cardBackgroundGet);
        }
        if ((dirtyFlags & 0x80L) != 0L) {
            this.rootLayout.setOnClickListener(clickListener);
        }
        // View.setActivated exists only from API 11, so older builds skip the selection state.
        if ((dirtyFlags & 0x8cL) != 0L && getBuildSdkInt() >= 11) {
            this.rootLayout.setActivated(bookmarkItemIsSelected);
        }
        if ((dirtyFlags & 0x94L) != 0L) {
            // Title text and title visibility are written together under 0x94 (label, bookmark or
            // full refresh).
            TextViewBindingAdapter.setText(this.mTitleView, bookmarkItemLabel);
            this.mTitleView.setVisibility(labelVisibility);
        }
        if (subtitleDirtyFlags != 0L) {
            TextViewBindingAdapter.setText(this.mSubtitleView, subtitleText);
        }
    }

    @Override
    public final void onItemClick(int sourceId, View view) {
        // Reads the field once; a click before any bookmark is bound does nothing.
        BookmarkItem bookmarkItem = this.bookmarkItem;
        boolean bookmarkItemNotNull = false;

        bookmarkItemNotNull = (bookmarkItem) != (null);
        if (bookmarkItemNotNull) {
            bookmarkItem.onClick();
        }
    }
}
