/*
 * Pushes a theme, a TeaReader page source and four listeners into one slider view. Each setter
 * stores its value in the base-class field, sets one dirty bit and requests a rebind. setItem and
 * setPageInfo also register their objects, and executeBindings registers the theme's primaryColor
 * and the page source's bookmark list, so property changes on these four observables set bits too.
 * executeBindings then takes the bits and runs only the reads and slider calls whose mask overlaps
 * them. Bit 0x800 comes only from invalidateAll and selects every block, including the constant
 * loading-text, size and grey-tint setup.
 */
package de.lorbevex.ekz.onleihe.binding2;

import android.databinding.DataBindingComponent;
import android.databinding.InverseBindingListener;
import android.databinding.ObservableInt;
import android.databinding.ViewDataBinding;
import android.util.SparseIntArray;
import android.view.View;
import android.widget.LinearLayout;

import de.lorbevex.ekz.onleihe.BR;
import de.lorbevex.ekz.onleihe.R;
import de.lorbevex.ekz.onleihe.binding.OnleiheReaderFancySliderBindings;
import de.lorbevex.ekz.onleihe.view.OnleiheReaderFancySlider;
import de.lorbevex.ekz.onleihe.viewmodel.ThemeViewModel;
import de.lorbevex.ekz.onleihe.reader.items.BookmarkList;
import de.lorbevex.ekz.onleihe.reader.items.TeaReader;

/**
 * DataBinding for the reader slider
 */
public class ReaderSliderBinding extends AbstractReaderSliderBinding {

    /**
     * With both null, mapBindings collects just the tagged views.
     */
    private static final ViewDataBinding.IncludedLayouts sIncludes = null;
    private static final SparseIntArray sViewsWithIds = null;
    // views
    private final LinearLayout rootLayout;
    // state
    private long dirtyFlags = -1;

    public ReaderSliderBinding(DataBindingComponent bindingComponent, View root) {
        // Two views come back: index 0 is the root LinearLayout and index 1 is the slider, as the
        // private constructor casts them.
        this(bindingComponent, root, mapBindings(bindingComponent, root, 2, sIncludes, sViewsWithIds));
    }

    private ReaderSliderBinding(DataBindingComponent bindingComponent, View root, Object[] bindings) {
        // Four observable slots: 0 for the theme, 1 for the bookmark list, 2 for the theme colour
        // and 3 for the page source, matching the cases in onFieldChange.
        super(bindingComponent, root, 4, (OnleiheReaderFancySlider) bindings[1]);
        slider.setTag(null);
        rootLayout = (LinearLayout) bindings[0];
        rootLayout.setTag(null);
        setRootTag(root);
        // Runs after the tags are cleared and the root tag is set. It replaces the initial -1 with
        // 0x800, so the first pass applies everything, including the constant setup.
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized (this) {
            // 0x800 is part of every mask in executeBindings, so this one bit stands for a full
            // rebind; no setter or observable sets it.
            dirtyFlags = 0x800L;
        }
        requestRebind();
    }

    @Override
    public boolean hasPendingBindings() {
        synchronized (this) {
            // True while any bit from a setter, an observable or invalidateAll has not yet been
            // consumed by executeBindings.
            return dirtyFlags != 0;
        }
    }

    @Override
    public boolean setVariable(int variableId, Object variable) {
        boolean variableSet = true;
        // Variable ids map to dirty bits: BR.bookmarkClickedListener to 0x10,
        // BR.stopTrackingListener to 0x20, BR.themeVM to 0x1, BR.startTrackingListener to 0x40,
        // BR.sliderChangedListener to 0x80, BR.readerVM to 0x8.
        if (BR.bookmarkClickedListener == variableId) {
            setBookmarkClickedListener((OnleiheReaderFancySlider.BookmarkClickedListener) variable);
        } else if (BR.stopTrackingListener == variableId) {
            setPageChangeListener((OnleiheReaderFancySliderBindings.SliderStopTrackingListener) variable);
        } else if (BR.themeVM == variableId) {
            setItem((ThemeViewModel) variable);
        } else if (BR.startTrackingListener == variableId) {
            setPageSelectedListener((OnleiheReaderFancySliderBindings.SliderStartTrackingListener) variable);
        } else if (BR.sliderChangedListener == variableId) {
            setReadingProgressListener((OnleiheReaderFancySliderBindings.SliderProgressListener) variable);
        } else if (BR.readerVM == variableId) {
            setPageInfo((TeaReader) variable);
        } else {
            // An unknown id leaves all state untouched and reports false.
            variableSet = false;
        }
        return variableSet;
    }

    /**
     * This setter and the three other listener setters change only their field and their bit; the
     * slider receives the new listener in executeBindings, not here.
     */
    @Override
    public void setBookmarkClickedListener(OnleiheReaderFancySlider.BookmarkClickedListener bookmarkClickListener) {
        this.bookmarkClickListener = bookmarkClickListener;
        synchronized (this) {
            dirtyFlags |= 0x10L;
        }
        notifyPropertyChanged(BR.bookmarkClickedListener);
        super.requestRebind();
    }

    @Override
    public void setPageChangeListener(OnleiheReaderFancySliderBindings.SliderStopTrackingListener pageChangeListener) {
        // Bit 0x20 lies in the 0x8e0 mask, so setting the stop-tracking listener makes the next
        // pass re-send all three seek-bar listeners together.
        this.pageChangeListener = pageChangeListener;
        synchronized (this) {
            dirtyFlags |= 0x20L;
        }
        notifyPropertyChanged(BR.stopTrackingListener);
        super.requestRebind();
    }

    @Override
    public void setItem(ThemeViewModel theme) {
        // Registering first moves slot 0 to the new theme. Bit 0x1 then makes the next pass
        // re-read primaryColor and re-register slot 2 on the new theme's ObservableInt.
        updateRegistration(0, theme);
        this.item = theme;
        synchronized (this) {
            dirtyFlags |= 0x1L;
        }
        notifyPropertyChanged(BR.themeVM);
        super.requestRebind();
    }

    @Override
    public void setPageSelectedListener(OnleiheReaderFancySliderBindings.SliderStartTrackingListener pageSelectedListener) {
        this.pageSelectedListener = pageSelectedListener;
        synchronized (this) {
            dirtyFlags |= 0x40L;
        }
        notifyPropertyChanged(BR.startTrackingListener);
        super.requestRebind();
    }

    @Override
    public void setReadingProgressListener(OnleiheReaderFancySliderBindings.SliderProgressListener readingProgressListener) {
        this.readingProgressListener = readingProgressListener;
        synchronized (this) {
            dirtyFlags |= 0x80L;
        }
        notifyPropertyChanged(BR.sliderChangedListener);
        super.requestRebind();
    }

    @Override
    public void setPageInfo(TeaReader pageInfo) {
        // Slot 3 follows the new page source, so its property notifications reach
        // onPageInfoChanged. Bit 0x8 alone re-reads the page count, bookmark list, last read page
        // and current page.
        updateRegistration(3, pageInfo);
        this.pageInfo = pageInfo;
        synchronized (this) {
            dirtyFlags |= 0x8L;
        }
        notifyPropertyChanged(BR.readerVM);
        super.requestRebind();
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        // localFieldId is the slot passed to updateRegistration, and each case casts to the type
        // registered there. Returning true marks the bindings dirty, and the base class then
        // rebinds.
        switch (localFieldId) {
            case 0:
                return onItemChanged((ThemeViewModel) object, fieldId);
            case 1:
                return onBookmarkChanged((BookmarkList) object, fieldId);
            case 2:
                return onTintChanged((ObservableInt) object, fieldId);
            case 3:
                return onPageInfoChanged((TeaReader) object, fieldId);
        }
        return false;
    }

    /**
     * Only whole-object changes of the theme count; any other property id returns false and sets
     * no bit.
     */
    private boolean onItemChanged(ThemeViewModel theme, int fieldId) {
        switch (fieldId) {
            case BR._all: {
                synchronized (this) {
                    dirtyFlags |= 0x1L;
                }
                return true;
            }
        }
        return false;
    }

    /**
     * Bit 0x2 re-reads the list from the page source and passes it to the slider again, through
     * the 0x80a blocks.
     */
    private boolean onBookmarkChanged(BookmarkList bookmarkController, int fieldId) {
        switch (fieldId) {
            case BR._all: {
                synchronized (this) {
                    dirtyFlags |= 0x2L;
                }
                return true;
            }
        }
        return false;
    }

    /**
     * Bit 0x4 repaints only the colour-dependent tints and drawables in the 0x805 block, without
     * re-reading any page values.
     */
    private boolean onTintChanged(ObservableInt primaryColor, int fieldId) {
        switch (fieldId) {
            case BR._all: {
                synchronized (this) {
                    dirtyFlags |= 0x4L;
                }
                return true;
            }
        }
        return false;
    }

    /**
     * Maps property ids to dirty bits: BR._all to 0x8 (all page values), BR.sliderCurrentPage to
     * 0x100 (slider page), BR.sliderLastReadPage to 0x200 (last read page), BR.pageCount to 0x400
     * (page count).
     */
    private boolean onPageInfoChanged(TeaReader pageInfo, int fieldId) {
        // fieldId is the id of the changed property of the page info
        switch (fieldId) {
            // A whole-object change sets the same bit as setPageInfo, so every page-derived value
            // is re-read. For example, BR.pageCount alone sets 0x400, and then only the 0xc08
            // blocks run: getPageCount and setPageCount.
            case BR._all: {
                synchronized (this) {
                    dirtyFlags |= 0x8L;
                }
                return true;
            }
            case BR.sliderCurrentPage: {
                synchronized (this) {
                    dirtyFlags |= 0x100L;
                }
                return true;
            }
            case BR.sliderLastReadPage: {
                synchronized (this) {
                    dirtyFlags |= 0x200L;
                }
                return true;
            }
            case BR.pageCount: {
                synchronized (this) {
                    dirtyFlags |= 0x400L;
                }
                return true;
            }
        }
        return false;
    }

    @Override
    protected void executeBindings() {
        long dirtyFlags;
        // Reading and clearing under the lock lets a notification that arrives during the view
        // updates set fresh bits for another pass rather than be wiped.
        synchronized (this) {
            dirtyFlags = this.dirtyFlags;
            this.dirtyFlags = 0;
        }
        // Snapshots of the fields; every block below uses these, so one pass works on one set of
        // values.
        OnleiheReaderFancySlider.BookmarkClickedListener bookmarkClickListener = this.bookmarkClickListener;
        OnleiheReaderFancySliderBindings.SliderStopTrackingListener pageChangeListener = this.pageChangeListener;
        ThemeViewModel item = this.item;
        OnleiheReaderFancySliderBindings.SliderStartTrackingListener pageSelectedListener = this.pageSelectedListener;
        OnleiheReaderFancySliderBindings.SliderProgressListener readingProgressListener = this.readingProgressListener;
        // These defaults of null or 0 are what reach the slider when the theme or page source is
        // null.
        BookmarkList pageInfoBookmarkController = null;
        int pageInfoLastReadPage = 0;
        int primaryColor = 0;
        ObservableInt colorTint = null;
        TeaReader pageInfo = this.pageInfo;
        int pageInfoSliderPage = 0;
        int pageInfoPageCount = 0;

        // 0x805 means the theme was set (0x1), the colour changed (0x4) or a full rebind was
        // requested (0x800).
        if ((dirtyFlags & 0x805L) != 0) {
            if (item != null) {
                // read theme.primaryColor
                colorTint = item.primaryColor;
            }
            // Called even when colorTint is null, so slot 2 tracks whatever colour object the
            // current theme holds and a later set() on it reaches onTintChanged.
            updateRegistration(2, colorTint);
            if (colorTint != null) {
                // read theme.primaryColor.get()
                primaryColor = colorTint.get();
            }
        }
        // 0xc08 means the page source was set (0x8), the page count changed (0x400) or a full
        // rebind was requested.
        if ((dirtyFlags & 0xc08L) != 0) {
            if (pageInfo != null) {
                // read pageInfo.pageCount
                pageInfoPageCount = pageInfo.getPageCount();
            }
        }
        // 0x80a means the page source was set, the bookmark list changed (0x2) or a full rebind
        // was requested. Registering slot 1 here lets a later whole change on the list set bit
        // 0x2.
        if ((dirtyFlags & 0x80aL) != 0) {
            if (pageInfo != null) {
                // read pageInfo.bookmarkController
                pageInfoBookmarkController = pageInfo.getBookmarkController();
            }
            updateRegistration(1, pageInfoBookmarkController);
        }
        // 0xa08 means the page source was set, the last read page changed (0x200) or a full rebind
        // was requested.
        if ((dirtyFlags & 0xa08L) != 0) {
            if (pageInfo != null) {
                // read pageInfo.sliderLastReadPage
                pageInfoLastReadPage = pageInfo.getSliderLastReadPage();
            }
        }
        // 0x908 means the page source was set, the current page changed (0x100) or a full rebind
        // was requested. For example, a BR.sliderCurrentPage notification sets only 0x100, so this
        // read and the setCurrentPage call below are the only work in that pass.
        if ((dirtyFlags & 0x908L) != 0) {
            if (pageInfo != null) {
                // read pageInfo.sliderCurrentPage
                pageInfoSliderPage = pageInfo.getSliderCurrentPage();
            }
        }

        // The write phase reuses each read mask, so a value goes to the slider only in a pass that
        // read it. 0x810 needs no read because the listener is a plain field.
        if ((dirtyFlags & 0x810L) != 0) {
            slider.setBookmarkClickedListener(bookmarkClickListener);
        }
        if ((dirtyFlags & 0x80aL) != 0) {
            OnleiheReaderFancySliderBindings.setBookmarkListViewModel(slider, pageInfoBookmarkController);
        }
        if ((dirtyFlags & 0x908L) != 0) {
            OnleiheReaderFancySliderBindings.setCurrentPage(slider, pageInfoSliderPage);
        }
        if ((dirtyFlags & 0xa08L) != 0) {
            OnleiheReaderFancySliderBindings.setLastReadPage(slider, pageInfoLastReadPage);
        }
        // No setter or observable sets 0x800, so these resource values are applied only when
        // invalidateAll runs, as it does from the constructor.
        if ((dirtyFlags & 0x800L) != 0) {
            // constant appearance of the slider
            slider.setLoadingText(slider.getResources()
                    .getString(R.string.tea_bookmarks_loading));
            slider.setLoadingTextColor(getColorFromResource(slider, R.color
                    .textColor_middleGrey));
            slider.setLoadingTextSize(slider.getResources()
                    .getDimension(R.dimen.text_normal));
            slider.setMarkerBottomMargin(slider.getResources()
                    .getDimension(R.dimen.tea_reader_fancy_slider_marker_bottom_margin));
            slider.setPositionIndicatorHeight(slider.getResources()
                    .getDimension(R.dimen.tea_reader_fancy_slider_position_indicator_height));
            slider.setProgressStrokeWidth(slider.getResources()
                    .getDimension(R.dimen.tea_reader_fancy_slider_stroke_width));
            slider.setProgressTintAfterCurrentPage(getColorFromResource(slider, R
                    .color.textColor_lightGrey1));
            slider.setProgressTintAfterLastReadPage(getColorFromResource(slider, R
                    .color.textColor_lightGrey2));
        }
        if ((dirtyFlags & 0xc08L) != 0) {
            OnleiheReaderFancySliderBindings.setPageCount(slider, pageInfoPageCount);
        }
        // A missing theme or colour sends 0 here. The same colour goes to the progress before the
        // last read page, the thumb and all three marker drawables.
        if ((dirtyFlags & 0x805L) != 0) {
            slider.setProgressTintBeforeLastReadPage(primaryColor);
            slider.setThumbTint(primaryColor);
            OnleiheReaderFancySliderBindings.setBookmarkDrawable(slider, getDrawableFromResource(slider, R.drawable
                    .ic_overview_bookmark_active), primaryColor);
            OnleiheReaderFancySliderBindings.setBookmarkGroupDrawable(slider, getDrawableFromResource(slider, R.drawable
                    .ic_overview_slider_more_bookmarks), primaryColor);
            OnleiheReaderFancySliderBindings.setLastReadPageDrawable(slider, getDrawableFromResource(slider, R.drawable
                    .ic_overview_slider_current), primaryColor);
        }
        // 0x8e0 covers the three seek-bar listener bits (0x20, 0x40, 0x80) and a full rebind. All
        // three listeners go in one call, so changing any one re-sends the other two, and the
        // inverse-binding listener passed is always null.
        if ((dirtyFlags & 0x8e0L) != 0) {
            OnleiheReaderFancySliderBindings.setSeekBarListener(slider, pageSelectedListener, pageChangeListener,
                    readingProgressListener, (InverseBindingListener) null);
        }
    }
}
