/*
 * Keeps the reader screen's views in step with a ThemeViewModel, a TeaReader, a fragment manager
 * and two click listeners through Android data binding. Setters and observable change callbacks
 * only set bits in dirtyFlags and request a rebind. executeBindings later takes and clears those
 * bits under the lock, reads only the model values the set bits need, derives visibilities,
 * colours and texts, and writes only the views whose masks match. Observed objects sit in five
 * registration slots: theme, included layout, primary colour, reader and placeholder. The included
 * layout is bound last, after it has received its view model and item model.
 */
package de.lorbevex.ekz.onleihe.binding2;

import android.databinding.DataBindingComponent;
import android.databinding.ObservableInt;
import android.databinding.ViewDataBinding;
import android.databinding.adapters.Converters;
import android.databinding.adapters.ImageViewBindingAdapter;
import android.databinding.adapters.TextViewBindingAdapter;
import android.graphics.drawable.Drawable;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.TabItem;
import android.support.v7.widget.Toolbar;
import android.util.SparseIntArray;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.norveren.care_android_sdk.Care_Annotation;

import de.lorbevex.ekz.onleihe.BR;
import de.lorbevex.ekz.onleihe.R;
import de.lorbevex.ekz.onleihe.adapter.reader.ReaderPagerAdapter;
import de.lorbevex.ekz.onleihe.binding.FabBindings;
import de.lorbevex.ekz.onleihe.binding.ImageBindings;
import de.lorbevex.ekz.onleihe.binding.ViewLayoutBindings;
import de.lorbevex.ekz.onleihe.listeners.ViewClickListener;
import de.lorbevex.ekz.onleihe.view.LockableViewPager;
import de.lorbevex.ekz.onleihe.view.OnleiheTabLayout;
import de.lorbevex.ekz.onleihe.viewmodel.ThemeViewModel;
import de.lorbevex.ekz.onleihe.placeholder.Placeholder;
import de.lorbevex.ekz.onleihe.reader.items.TeaReader;

import me.zhanghai.android.materialprogressbar.MaterialProgressBar;

/**
 * Extends the tabbed layout binding, whose constructor receives the shared views; as a
 * ClickHandler it receives the fab's clicks.
 */
public class ReaderTabsBinding extends TabbedMainBinding implements ViewClickListener.ClickHandler {

    private static final ViewDataBinding.IncludedLayouts sIncludes;
    private static final SparseIntArray sViewsWithIds;

    static {
        // Inflates layout_placeholder at the root (index 0) and stores its binding at index 13 of
        // the 22-slot array that mapBindings fills.
        sIncludes = new ViewDataBinding.IncludedLayouts(22);
        sIncludes.setIncludes(
                0,
                new String[]{"layout_placeholder"},
                new int[]{13},
                new int[]{R.layout.layout_placeholder});
        // Views with an id but no binding expression, mapped to array indices 14 to 21 so
        // mapBindings can place them by id rather than by tag.
        sViewsWithIds = new SparseIntArray();
        sViewsWithIds.put(R.id.tabLayout, 14);
        sViewsWithIds.put(R.id.tabOverview, 15);
        sViewsWithIds.put(R.id.tabChapters, 16);
        sViewsWithIds.put(R.id.tabBookmarks, 17);
        sViewsWithIds.put(R.id.tabNotes, 18);
        sViewsWithIds.put(R.id.tabSettings, 19);
        sViewsWithIds.put(R.id.llNoteHeader, 20);
        sViewsWithIds.put(R.id.separator, 21);
    }

    /**
     * Bits 0 to 4 follow the five observed slots, 5 to 7 the listener and fragment manager
     * setters, 8 to 20 single properties of the reader and placeholder, and bit 21 a full
     * invalidation. executeBindings also ORs higher bits into its local copy to record which
     * branch of a derived value was taken. Starting at -1 keeps hasPendingBindings true until the
     * constructor's invalidateAll.
     */
    private long dirtyFlags = -1L;
    /**
     * Cleared together with dirtyFlags; hasPendingBindings also treats a nonzero value as pending
     * work.
     */
    private long dirtyFlagsHigh = -1L;
    // views
    private final MaterialProgressBar progressBar;
    private final ImageView iconImage;
    private final TextView selectTextView;
    /**
     * One listener object for the fab; a click calls onItemClick with callback id 1.
     */
    private final View.OnClickListener fabCallback;

    /**
     * mapBindings walks root and returns a 22-element array indexed as in sIncludes and
     * sViewsWithIds, which the private constructor unpacks.
     */
    public ReaderTabsBinding(DataBindingComponent bindingComponent, View root) {
        this(bindingComponent, root, mapBindings(bindingComponent, root, 22, sIncludes, sViewsWithIds));
    }

    private ReaderTabsBinding(DataBindingComponent bindings, View root, Object[] bindingsArray) {
        // The 5 is the number of observable slots, matching the cases of onFieldChange; the shared
        // views are handed to TabbedMainBinding by array index.
        super(bindings, root, 5
                , (FloatingActionButton) bindingsArray[11]
                , (ImageButton) bindingsArray[9]
                , (DualButtonBinding) bindingsArray[13]
                , (LinearLayout) bindingsArray[20]
                , (LinearLayout) bindingsArray[7]
                , (RelativeLayout) bindingsArray[5]
                , (CoordinatorLayout) bindingsArray[0]
                , (FrameLayout) bindingsArray[1]
                , (LockableViewPager) bindingsArray[6], (View) bindingsArray[21]
                , (TabItem) bindingsArray[17], (TabItem) bindingsArray[16]
                , (OnleiheTabLayout) bindingsArray[14], (TabItem) bindingsArray[18]
                , (TabItem) bindingsArray[15], (TabItem) bindingsArray[19]
                , (Toolbar) bindingsArray[2]
                , (TextView) bindingsArray[10]
                , (TextView) bindingsArray[12]);
        // Each view's lookup tag is cleared once the view has been found; the progress bar, icon
        // and select text view at indices 3, 4 and 8 are held only by this class, so they are cast
        // here.
        fab.setTag(null);
        backButton.setTag(null);
        progressBar = (MaterialProgressBar) bindingsArray[3];
        progressBar.setTag(null);
        iconImage = (ImageView) bindingsArray[4];
        iconImage.setTag(null);
        selectTextView = (TextView) bindingsArray[8];
        selectTextView.setTag(null);
        rightContainer.setTag(null);
        tabContainer.setTag(null);
        coordinator.setTag(null);
        contentFrame.setTag(null);
        viewPager.setTag(null);
        toolbar.setTag(null);
        subtitleText.setTag(null);
        titleText.setTag(null);
        // Stores this binding on the root view so it can be looked up from the view later.
        setRootTag(root);
        // bind listeners
        fabCallback = new ViewClickListener(this, 1);
        // invalidate view
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized (this) {
            // Only bit 21 is set, and every mask in executeBindings that writes a view includes
            // it, so the next pass refreshes every view. The included binding is invalidated as
            // well.
            dirtyFlags = 0x200000L;
            dirtyFlagsHigh = 0L;
        }
        toolbarInclude.invalidateAll();
        requestRebind();
    }

    @Override
    public boolean hasPendingBindings() {
        synchronized (this) {
            // Work is pending while either flag word is nonzero or the included layout still has
            // its own pending bindings.
            if (dirtyFlags != 0L || dirtyFlagsHigh != 0L) {
                return true;
            }
        }
        if (toolbarInclude.hasPendingBindings()) {
            return true;
        }
        return false;
    }

    @Override
    public boolean setVariable(int variableId, Object variable) {
        // Routes a variable id to its typed setter; an id this layout does not use changes nothing
        // and returns false.
        boolean variableSet = true;
        if (BR.themeVM == variableId) {
            setViewModel((ThemeViewModel) variable);
        } else if (BR.readerVM == variableId) {
            setTabViewModel((TeaReader) variable);
        } else if (BR.onNoteMenuClickListener == variableId) {
            setFabClickListener((View.OnClickListener) variable);
        } else if (BR.onBackClickListener == variableId) {
            setBackClickListener((View.OnClickListener) variable);
        } else if (BR.fragmentManager == variableId) {
            setFragment((android.support.v4.app.FragmentManager) variable);
        } else {
            variableSet = false;
        }
        return variableSet;
    }

    // variables
    @Override
    public void setViewModel(ThemeViewModel viewModel) {
        // Moving the slot-0 listener to the new theme model means a later notifyChange on it marks
        // bit 0. Bit 0 also makes executeBindings re-read primaryColor and move the slot-2
        // registration to the new model's field.
        updateRegistration(0, viewModel);
        this.viewModel = viewModel;
        synchronized (this) {
            dirtyFlags |= 0x1L;
        }
        notifyPropertyChanged(BR.themeVM);
        super.requestRebind();
    }

    @Override
    public void setTabViewModel(TeaReader tabViewModel) {
        // Slot 3 now follows the new reader. Bit 3 appears in the reader-derived masks, so a new
        // reader refreshes titles, visibilities, note texts and the pager attachment.
        updateRegistration(3, tabViewModel);
        this.tabViewModel = tabViewModel;
        synchronized (this) {
            dirtyFlags |= 0x8L;
        }
        notifyPropertyChanged(BR.readerVM);
        super.requestRebind();
    }

    @Override
    public void setFabClickListener(View.OnClickListener backButtonListener) {
        // Plain listeners are not observed, so only bit 5 is set. In executeBindings this listener
        // is installed on backButton; the fab's own click goes through fabCallback.
        this.fabClickListener = backButtonListener;
        synchronized (this) {
            dirtyFlags |= 0x20L;
        }
        notifyPropertyChanged(BR.onNoteMenuClickListener);
        super.requestRebind();
    }

    @Override
    public void setBackClickListener(View.OnClickListener backClickListener) {
        // Bit 6 makes executeBindings set this as the toolbar's navigation click listener.
        this.backClickListener = backClickListener;
        synchronized (this) {
            dirtyFlags |= 0x40L;
        }
        notifyPropertyChanged(BR.onBackClickListener);
        super.requestRebind();
    }

    @Override
    public void setFragment(android.support.v4.app.FragmentManager fragment) {
        // Bit 7 re-runs ReaderPagerAdapter.attach with this manager and the current reader.
        this.fragment = fragment;
        synchronized (this) {
            dirtyFlags |= 0x80L;
        }
        notifyPropertyChanged(BR.fragmentManager);
        super.requestRebind();
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        switch (localFieldId) {
            case 0:
                return onChangeViewModel((ThemeViewModel) object, fieldId);
            case 1:
                return onChangePlaceholderInclude((DualButtonBinding) object, fieldId);
            case 2:
                return onChangePrimaryColor((ObservableInt) object, fieldId);
            case 3:
                return onChangeTabViewModel((TeaReader) object, fieldId);
            case 4:
                return onChangePlaceholder((Placeholder) object, fieldId);
        }
        return false;
    }

    /**
     * @return is any variable Observable was updated or not.
     */
    private boolean onChangeViewModel(ThemeViewModel viewModel, int fieldId) {
        // Only a whole-object notification counts here; the theme's primaryColor field is watched
        // on its own through slot 2.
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
     * @return is any variable Observable was updated or not.
     */
    private boolean onChangePlaceholderInclude(DualButtonBinding toolbarInclude, int fieldId) {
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
     * @return is any variable Observable was updated or not.
     */
    private boolean onChangePrimaryColor(ObservableInt primaryColor, int fieldId) {
        // Slot 2 holds the ObservableInt itself, so its set() reports BR._all and marks bit 2,
        // which the colour and progress bar masks include.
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
     * @return is any variable Observable was updated or not.
     */
    private boolean onChangeTabViewModel(TeaReader tabViewModel, int fieldId) {
        // Each property id marks one bit. BR._all marks the whole object (bit 3), which every mask
        // derived from tabViewModel includes. Id BR.placeholder marks bit 4, the same bit as a new
        // placeholder, so the placeholder is fetched again.
        switch (fieldId) {
            case BR._all: {
                synchronized (this) {
                    dirtyFlags |= 0x8L;
                }
                return true;
            }
            case BR.showingOptions: {
                synchronized (this) {
                    dirtyFlags |= 0x100L;
                }
                return true;
            }
            case BR.epub: {
                synchronized (this) {
                    dirtyFlags |= 0x200L;
                }
                return true;
            }
            case BR.currentSettingsTab: {
                synchronized (this) {
                    dirtyFlags |= 0x400L;
                }
                return true;
            }
            case BR.placeholder: {
                synchronized (this) {
                    dirtyFlags |= 0x10L;
                }
                return true;
            }
            case BR.subtitle: {
                synchronized (this) {
                    dirtyFlags |= 0x800L;
                }
                return true;
            }
            case BR.title: {
                synchronized (this) {
                    dirtyFlags |= 0x1000L;
                }
                return true;
            }
            case BR.loading: {
                synchronized (this) {
                    dirtyFlags |= 0x2000L;
                }
                return true;
            }
            case BR.bookmarkOnCurrentPage: {
                synchronized (this) {
                    dirtyFlags |= 0x4000L;
                }
                return true;
            }
            case BR.showingNote: {
                synchronized (this) {
                    dirtyFlags |= 0x8000L;
                }
                return true;
            }
            case BR.currentNote: {
                synchronized (this) {
                    dirtyFlags |= 0x10000L;
                }
                return true;
            }
            case BR.optionBottomSheetState: {
                synchronized (this) {
                    dirtyFlags |= 0x20000L;
                }
                return true;
            }
            case BR.sliderCurrentPage: {
                synchronized (this) {
                    dirtyFlags |= 0x40000L;
                }
                return true;
            }
            case BR.pageOverlay: {
                synchronized (this) {
                    dirtyFlags |= 0x80000L;
                }
                return true;
            }
        }
        return false;
    }

    /**
     * @return is any variable Observable was updated or not.
     */
    private boolean onChangePlaceholder(Placeholder placeholder, int fieldId) {
        // BR._all means the placeholder object changed as a whole and marks bit 4. BR.visible
        // alone marks bit 20, which the content, settings, note and icon masks include.
        switch (fieldId) {
            case BR._all: {
                synchronized (this) {
                    dirtyFlags |= 0x10L;
                }
                return true;
            }
            case BR.visible: {
                synchronized (this) {
                    dirtyFlags |= 0x100000L;
                }
                return true;
            }
        }
        return false;
    }

    @Override
    protected void executeBindings() {
        long dirtyFlags;
        // The flags are copied and zeroed under the lock, so a change reported while views are
        // being written sets fresh bits and causes another pass instead of being lost.
        synchronized (this) {
            dirtyFlags = this.dirtyFlags;
            this.dirtyFlags = 0L;
            long dirtyFlagsHigh = this.dirtyFlagsHigh;
            this.dirtyFlagsHigh = 0L;
        }
        // Variables are read once into locals so every branch in this pass sees the same objects
        // even if a setter runs meanwhile.
        ThemeViewModel viewModel = this.viewModel;
        TeaReader tabViewModel = this.tabViewModel;
        View.OnClickListener backButtonListener = this.fabClickListener;
        View.OnClickListener backClickListener = this.backClickListener;
        android.support.v4.app.FragmentManager fragment = this.fragment;
        int primaryColor;
        ObservableInt primaryColorField;
        // Bits 0, 2 and 21 stand for a new theme, a colour change or a full refresh. The slot-2
        // registration moves to the current theme's primaryColor field; a missing theme or field
        // yields colour 0.
        if ((0x200005L & dirtyFlags) != 0L) {
            if (viewModel != null) {
                primaryColorField = viewModel.primaryColor;
            } else {
                primaryColorField = null;
            }
            updateRegistration(2, primaryColorField);
            if (primaryColorField != null) {
                primaryColor = primaryColorField.get();
            } else {
                primaryColor = 0;
            }
        } else {
            primaryColorField = null;
            primaryColor = 0;
        }
        // 8 equals View.GONE and 0 equals View.VISIBLE throughout this method.
        int gone = 8;
        Drawable fabDrawable;
        boolean bookmarked;
        boolean settingsVisible;
        boolean epub;
        boolean noteVisible;
        int badgeVisibility;
        String badgeCount;
        boolean placeholderVisible;
        String selectText;
        int loadingVisibility;
        String title;
        String subtitle;
        float settingsHeight;
        int contentVisibility;
        Placeholder placeholder;
        String text;
        // The first read of each reader value happens inside this block; when none of its bits is
        // set, the else branch gives every derived value its default.
        if ((0x3fff9dL & dirtyFlags) != 0L) {
            if ((0x200808L & dirtyFlags) != 0L && tabViewModel != null) {
                subtitle = tabViewModel.getSubtitle();
            } else {
                subtitle = null;
            }
            // titleText shows the slider page and is visible only while the reader reports
            // scrubbing; a null reader counts as not scrubbing, so the badge is GONE.
            long badgeFlags = dirtyFlags & 0x280008L;
            if (badgeFlags != 0L) {
                boolean badgeShown;
                if (tabViewModel != null) {
                    badgeShown = tabViewModel.isScrubbing();
                } else {
                    badgeShown = false;
                }
                if (badgeFlags != 0L) {
                    // Each derived boolean records its outcome in one of a pair of high bits of
                    // the local flags; later blocks test some of these bits to decide whether a
                    // value must be read again there.
                    dirtyFlags |= badgeShown ? 562949953421312L : 281474976710656L;
                }
                if (!badgeShown) {
                    badgeVisibility = 8;
                } else {
                    badgeVisibility = 0;
                }
            } else {
                badgeVisibility = 0;
            }
            // The bookmark state feeds the fab icon, the fab tints and the icon visibility, so it
            // is read if any of those masks match.
            if ((dirtyFlags & 0x30411dL) != 0L) {
                if (tabViewModel != null) {
                    bookmarked = tabViewModel.isBookmarkOnCurrentPage();
                } else {
                    bookmarked = false;
                }
                // Bit 23 is set when bookmarked and bit 26 otherwise; either bit later triggers a
                // fresh read of primaryColor, which the tint needs even when only the bookmark
                // changed.
                if ((dirtyFlags & 0x20400dL) != 0L) {
                    long colorFlags;
                    long colorBit;
                    if (bookmarked) {
                        colorFlags = dirtyFlags | 0x800000L;
                        colorBit = 134217728L;
                    } else {
                        colorFlags = dirtyFlags | 0x400000L;
                        colorBit = 67108864L;
                    }
                    dirtyFlags = colorFlags | colorBit;
                }
                if ((dirtyFlags & 0x204008L) != 0L) {
                    dirtyFlags |= bookmarked ? 36028797018963968L : 18014398509481984L;
                }
                if ((dirtyFlags & 0x304118L) != 0L) {
                    // Bit 59 when bookmarked lets a later block read isShowingOptions even if no
                    // settings bit was set.
                    dirtyFlags |= bookmarked ? 576460752303423488L : 288230376151711744L;
                }
                // The fab shows the active bookmark drawable when the current page is bookmarked
                // and the plain one otherwise.
                if ((dirtyFlags & 0x204008L) != 0L) {
                    FloatingActionButton fabView;
                    int drawableRes;
                    if (bookmarked) {
                        fabView = this.fab;
                        drawableRes = R.drawable.ic_overview_bookmark_active;
                    } else {
                        fabView = this.fab;
                        drawableRes = R.drawable.ic_overview_bookmark;
                    }
                    fabDrawable = getDrawableFromResource(fabView, drawableRes);
                } else {
                    fabDrawable = null;
                }
            } else {
                fabDrawable = null;
                bookmarked = false;
            }
            // A missing reader or no current note leaves both note texts null, which clears the
            // two text views.
            if ((dirtyFlags & 0x210008L) != 0L) {
                Care_Annotation annotation;
                if (tabViewModel != null) {
                    annotation = tabViewModel.getCurrentNote();
                } else {
                    annotation = null;
                }
                if (annotation != null) {
                    selectText = annotation.getSelectText();
                    text = annotation.getText();
                } else {
                    text = null;
                    selectText = null;
                }
            } else {
                text = null;
                selectText = null;
            }
            // isShowingOptions drives settings visibility (bit 25 or 24), the overlay (bit 29 or
            // 28) and the fab (bit 45 or 44); each pair is set only if that consumer's mask
            // matched.
            if ((dirtyFlags & 0x320718L) != 0L) {
                if (tabViewModel != null) {
                    settingsVisible = tabViewModel.isShowingOptions();
                } else {
                    settingsVisible = false;
                }
                if ((dirtyFlags & 0x300118L) != 0L) {
                    dirtyFlags |= settingsVisible ? 33554432L : 16777216L;
                }
                if ((dirtyFlags & 0x200708L) != 0L) {
                    if (settingsVisible) {
                        dirtyFlags |= 0x20000000L;
                    } else {
                        dirtyFlags |= 0x10000000L;
                    }
                }
                if ((dirtyFlags & 0x220108L) != 0L) {
                    dirtyFlags |= settingsVisible ? 35184372088832L : 17592186044416L;
                }
            } else {
                settingsVisible = false;
            }
            // progressBar is shown only while the reader reports busy; a null reader hides it.
            long loadingFlags = dirtyFlags & 0x202008L;
            if (loadingFlags != 0L) {
                boolean loading;
                if (tabViewModel != null) {
                    loading = tabViewModel.isBusy();
                } else {
                    loading = false;
                }
                if (loadingFlags != 0L) {
                    dirtyFlags |= loading ? 9007199254740992L : 4503599627370496L;
                }
                if (!loading) {
                    loadingVisibility = 8;
                } else {
                    loadingVisibility = 0;
                }
            } else {
                loadingVisibility = 0;
            }
            if ((dirtyFlags & 0x201008L) != 0L && tabViewModel != null) {
                title = tabViewModel.getTitle();
            } else {
                title = null;
            }
            // The epub flag picks the settings panel height from one of two dimensions, read
            // through tabContainer's resources. With options showing (bit 29), bit 61 records an
            // epub so the overlay logic reads the current settings tab.
            long epubFlags = dirtyFlags & 0x200208L;
            if (epubFlags != 0L) {
                if (tabViewModel != null) {
                    epub = tabViewModel.isEpub();
                } else {
                    epub = false;
                }
                if (epubFlags != 0L) {
                    dirtyFlags |= epub ? 34359738368L : 17179869184L;
                }
                if ((dirtyFlags & 0x20000000L) != 0L) {
                    dirtyFlags |= epub ? 2305843009213693952L : 1152921504606846976L;
                }
                settingsHeight = epub ? tabContainer.getResources().getDimension(R.dimen.tea_reader_settings_height_epub)
                        : tabContainer.getResources().getDimension(R.dimen.tea_reader_settings_height_pdf);
            } else {
                settingsHeight = 0.0F;
                epub = false;
            }
            // Example: slider page 12 gives badge text "12"; with no reader the text is "0".
            if ((0x240008L & dirtyFlags) != 0L) {
                badgeCount = String.valueOf(tabViewModel != null ? tabViewModel.getSliderCurrentPage() : 0);
            } else {
                badgeCount = null;
            }
            long noteFlags = dirtyFlags & 0x308018L;
            if (noteFlags != 0L) {
                if (tabViewModel != null) {
                    noteVisible = tabViewModel.isShowingNote();
                } else {
                    noteVisible = false;
                }
                if (noteFlags != 0L) {
                    dirtyFlags |= noteVisible ? 2199023255552L : 1099511627776L;
                }
            } else {
                noteVisible = false;
            }
            // The placeholder comes from getState. contentVisibility is its inverse: a visible
            // placeholder sets the content frame to GONE, while a hidden or missing one leaves it
            // VISIBLE.
            long placeholderFlags = dirtyFlags & 0x300018L;
            if (placeholderFlags != 0L) {
                if (tabViewModel != null) {
                    placeholder = tabViewModel.getState();
                } else {
                    placeholder = null;
                }
                // Registering slot 4 on each read keeps the listener on whatever placeholder
                // tabViewModel returns now. Its field BR.visible marks bit 20.
                updateRegistration(4, placeholder);
                if (placeholder != null) {
                    placeholderVisible = placeholder.isVisible();
                } else {
                    placeholderVisible = false;
                }
                if (placeholderFlags != 0L) {
                    dirtyFlags |= placeholderVisible ? 144115188075855872L : 72057594037927936L;
                }
                contentVisibility = placeholderVisible ? 8 : 0;
            } else {
                placeholderVisible = false;
                placeholder = null;
                contentVisibility = 0;
            }
        } else {
            loadingVisibility = 0;
            settingsHeight = 0.0F;
            selectText = null;
            title = null;
            contentVisibility = 0;
            subtitle = null;
            fabDrawable = null;
            bookmarked = false;
            text = null;
            placeholderVisible = false;
            epub = false;
            placeholder = null;
            settingsVisible = false;
            noteVisible = false;
            badgeCount = null;
            badgeVisibility = 0;
        }
        // Bits 23 and 26 mean the tint block ran. The first colour read happens only on a theme
        // change, a colour change or a full refresh, so a bookmark-only change (flags 0x4000)
        // would leave primaryColor at 0; this re-read supplies the real colour.
        if ((dirtyFlags & 0x4800000L) != 0L) {
            if (viewModel != null) {
                primaryColorField = viewModel.primaryColor;
            }
            updateRegistration(2, primaryColorField);
            if (primaryColorField != null) {
                primaryColor = primaryColorField.get();
            }
        }
        int placeholderHidden;
        int settingsHidden;
        // Bit 59 (bookmarked) or bit 41 (note showing) asks for values the main block may have
        // skipped. A bookmark-only change never reaches the isShowingOptions read above, so it is
        // repeated here; settingsHidden becomes 1 when options are not showing.
        if ((dirtyFlags & 0x800020000000000L) != 0L) {
            if ((dirtyFlags & 0x800000000000000L) != 0L) {
                if (tabViewModel != null) {
                    settingsVisible = tabViewModel.isShowingOptions();
                }
                if ((dirtyFlags & 0x300118L) != 0L) {
                    dirtyFlags |= settingsVisible ? 33554432L : 16777216L;
                }
                if ((dirtyFlags & 0x200708L) != 0L) {
                    if (settingsVisible) {
                        dirtyFlags |= 0x20000000L;
                    } else {
                        dirtyFlags |= 0x10000000L;
                    }
                }
                if ((dirtyFlags & 0x220108L) != 0L) {
                    dirtyFlags |= settingsVisible ? 35184372088832L : 17592186044416L;
                }
                if (!settingsVisible) {
                    settingsHidden = 1;
                } else {
                    settingsHidden = 0;
                }
            } else {
                settingsHidden = 0;
            }
            // A showingNote-only change (bit 15) lies outside the placeholder mask, so the
            // placeholder is fetched and registered again here; placeholderHidden is 1 when it is
            // not visible, which the note container needs.
            if ((dirtyFlags & 0x20000000000L) != 0L) {
                if (tabViewModel != null) {
                    placeholder = tabViewModel.getState();
                }
                updateRegistration(4, placeholder);
                if (placeholder != null) {
                    placeholderVisible = placeholder.isVisible();
                }
                if ((dirtyFlags & 0x300018L) != 0L) {
                    dirtyFlags |= placeholderVisible ? 144115188075855872L : 72057594037927936L;
                }
                if (!placeholderVisible) {
                    placeholderHidden = 1;
                } else {
                    placeholderHidden = 0;
                }
            } else {
                placeholderHidden = 0;
            }
        } else {
            placeholderHidden = 0;
            settingsHidden = 0;
        }
        int iconTint;
        int backgroundTint;
        // Bookmarked gives a primary-colour background with a white icon; not bookmarked gives the
        // global background colour with a primary-coloured icon.
        if ((dirtyFlags & 0x20400dL) != 0L) {
            if (bookmarked) {
                backgroundTint = primaryColor;
            } else {
                backgroundTint = getColorFromResource(this.fab, R.color.backgroundColor_global);
            }
            if (bookmarked) {
                iconTint = getColorFromResource(this.fab, android.R.color.white);
            } else {
                iconTint = primaryColor;
            }
        } else {
            iconTint = 0;
            backgroundTint = 0;
        }
        long noteVisibilityFlags = dirtyFlags & 0x308018L;
        int noteVisibility;
        // rightContainer shows only when a note is showing and no placeholder is visible. Example:
        // isShowingNote true with the placeholder hidden gives showNote 1, so VISIBLE; with the
        // placeholder visible it becomes GONE.
        if (noteVisibilityFlags != 0L) {
            int showNote;
            if (noteVisible) {
                showNote = placeholderHidden;
            } else {
                showNote = 0;
            }
            if (noteVisibilityFlags != 0L) {
                dirtyFlags |= showNote != 0 ? 137438953472L : 68719476736L;
            }
            noteVisibility = showNote != 0 ? 0 : 8;
        } else {
            noteVisibility = 0;
        }
        long iconFlags = dirtyFlags & 0x304118L;
        // Narrows settingsHidden to "bookmarked and options not showing", the first half of the
        // icon condition.
        if (iconFlags != 0L) {
            if (!bookmarked) {
                settingsHidden = 0;
            }
            if (iconFlags != 0L) {
                dirtyFlags |= settingsHidden != 0 ? 8589934592L : 4294967296L;
            }
        } else {
            settingsHidden = 0;
        }
        int fabAllowed;
        // Bits 25, 29, 33 and 45 mark consumers of epub, the settings tab and the placeholder that
        // the main block may not have read. Example: with options showing, a
        // currentSettingsTab-only change (flags 0x400) reaches the overlay mask but not the epub
        // mask, so isEpub is read here.
        if ((dirtyFlags & 0x200222000000L) != 0L) {
            if ((dirtyFlags & 0x20000000L) != 0L) {
                if (tabViewModel != null) {
                    epub = tabViewModel.isEpub();
                }
                if ((dirtyFlags & 0x200208L) != 0L) {
                    dirtyFlags |= epub ? 34359738368L : 17179869184L;
                }
                if ((dirtyFlags & 0x20000000L) != 0L) {
                    dirtyFlags |= epub ? 2305843009213693952L : 1152921504606846976L;
                }
            }
            // Bit 45 means options are showing for the fab; the fab is allowed on any settings tab
            // except index 3.
            if ((dirtyFlags & 0x200000000000L) != 0L) {
                int currentTab;
                if (tabViewModel != null) {
                    currentTab = tabViewModel.getCurrentSettingsTab();
                } else {
                    currentTab = 0;
                }
                if (currentTab != 3) {
                    fabAllowed = 1;
                } else {
                    fabAllowed = 0;
                }
            } else {
                fabAllowed = 0;
            }
            // Bit 25 (options showing) or bit 33 (bookmarked with options hidden) needs
            // placeholderHidden for the settings panel or the icon, so the placeholder is read and
            // registered again.
            if ((dirtyFlags & 0x202000000L) != 0L) {
                placeholder = tabViewModel != null ? tabViewModel.getState() : placeholder;
                updateRegistration(4, placeholder);
                if (placeholder != null) {
                    placeholderVisible = placeholder.isVisible();
                }
                if ((dirtyFlags & 0x300018L) != 0L) {
                    dirtyFlags |= placeholderVisible ? 144115188075855872L : 72057594037927936L;
                }
                placeholderHidden = !placeholderVisible ? 1 : 0;
            }
        } else {
            fabAllowed = 0;
        }
        long settingsFlags = dirtyFlags & 0x300118L;
        int settingsVisibility;
        // The settings panel appears only when options are showing and no placeholder is visible.
        if (settingsFlags != 0L) {
            int showSettings;
            if (settingsVisible) {
                showSettings = placeholderHidden;
            } else {
                showSettings = 0;
            }
            if (settingsFlags != 0L) {
                dirtyFlags |= showSettings != 0 ? 140737488355328L : 70368744177664L;
            }
            if (showSettings == 0) {
                settingsVisibility = 8;
            } else {
                settingsVisibility = 0;
            }
        } else {
            settingsVisibility = 0;
        }
        long iconVisibilityFlags = dirtyFlags & 0x304118L;
        int iconVisibility;
        // iconImage is visible only when the page is bookmarked, options are hidden and no
        // placeholder is visible. Example: bookmarked, options hidden and placeholder hidden give
        // settingsHidden 1 and placeholderHidden 1, so VISIBLE; showing options makes
        // settingsHidden 0, which zeroes placeholderHidden and hides the icon.
        if (iconVisibilityFlags != 0L) {
            if (settingsHidden == 0) {
                placeholderHidden = 0;
            }
            if (iconVisibilityFlags != 0L) {
                dirtyFlags |= placeholderHidden != 0 ? Long.MIN_VALUE : 4611686018427387904L;
            }
            if (placeholderHidden == 0) {
                iconVisibility = 8;
            } else {
                iconVisibility = 0;
            }
        } else {
            iconVisibility = 0;
        }
        long fabFlags = dirtyFlags & 0x220108L;
        int fabVisibility;
        // The fab is shown only while options are showing and the settings tab is not index 3;
        // otherwise it gets gone.
        if (fabFlags != 0L) {
            if (!settingsVisible) {
                fabAllowed = 0;
            }
            if (fabFlags != 0L) {
                dirtyFlags |= fabAllowed != 0 ? 8796093022208L : 4398046511104L;
            }
            fabVisibility = fabAllowed != 0 ? 0 : gone;
        } else {
            fabVisibility = 0;
        }
        int settingsPage;
        int epubOverlay;
        // Bit 61 (epub with options showing): the overlay is wanted unless the settings tab is
        // index 4.
        if ((dirtyFlags & 0x2000000000000000L) != 0L) {
            if (tabViewModel != null) {
                settingsPage = tabViewModel.getCurrentSettingsTab();
            } else {
                settingsPage = 0;
            }
            if (settingsPage != 4) {
                epubOverlay = 1;
            } else {
                epubOverlay = 0;
            }
        } else {
            settingsPage = 0;
            epubOverlay = 0;
        }
        long overlayFlags = dirtyFlags & 0x20000000L;
        // Under bit 29 a PDF clears epubOverlay; bit 50 then marks that no epub overlay applies,
        // handing the decision to the PDF rule.
        if (overlayFlags != 0L) {
            if (!epub) {
                epubOverlay = 0;
            }
            if (overlayFlags != 0L) {
                dirtyFlags |= epubOverlay != 0 ? 2251799813685248L : 1125899906842624L;
            }
        } else {
            epubOverlay = 0;
        }
        long pdfFlags = dirtyFlags & 0x4000000000000L;
        int pdf;
        // pdf is 1 only for a non-epub document; bit 39 then lets the tab check below run.
        if (pdfFlags != 0L) {
            if (!epub) {
                pdf = 1;
            } else {
                pdf = 0;
            }
            if (pdfFlags != 0L) {
                dirtyFlags |= pdf != 0 ? 549755813888L : 274877906944L;
            }
        } else {
            pdf = 0;
        }
        int showOverlay;
        // PDF rule: overlay unless the settings tab is index 3, re-reading the tab from the reader
        // when the reader is present.
        if ((dirtyFlags & 0x8000000000L) != 0L
                && (tabViewModel != null ? tabViewModel.getCurrentSettingsTab() : settingsPage) != 3) {
            showOverlay = 1;
        } else {
            showOverlay = 0;
        }
        // The PDF result stands only when bit 50 is set and pdf is 1.
        if ((dirtyFlags & 0x4000000000000L) == 0L || pdf == 0) {
            showOverlay = 0;
        }
        // An epub overlay under bit 29 forces the overlay on; without bit 29 no overlay is shown.
        if ((dirtyFlags & 0x20000000L) != 0L) {
            if (epubOverlay != 0) {
                showOverlay = 1;
            }
        } else {
            showOverlay = 0;
        }
        long overlayColorFlags = dirtyFlags & 0x200708L;
        int overlayColor;
        // Examples with options showing: a PDF on tab 2 gives pdf 1 and a tab other than 3, so the
        // content frame gets the reader_overlay colour; an epub on tab 4 clears epubOverlay while
        // pdf is 0, so the foreground is transparent.
        if (overlayColorFlags != 0L) {
            if (!settingsVisible) {
                showOverlay = 0;
            }
            if (overlayColorFlags != 0L) {
                dirtyFlags |= showOverlay != 0 ? 2147483648L : 1073741824L;
            }
            FrameLayout frameView;
            int colorRes;
            if (showOverlay != 0) {
                frameView = this.contentFrame;
                colorRes = R.color.reader_overlay;
            } else {
                frameView = this.contentFrame;
                colorRes = android.R.color.transparent;
            }
            overlayColor = getColorFromResource(frameView, colorRes);
        } else {
            overlayColor = 0;
        }
        if ((dirtyFlags & 0x200000L) != 0L) {
            // Attached only on a full refresh, since fabCallback never changes after construction.
            this.fab.setOnClickListener(fabCallback);
        }
        if ((dirtyFlags & 0x204008L) != 0L) {
            ImageViewBindingAdapter.setImageDrawable(this.fab, fabDrawable);
        }
        if ((dirtyFlags & 0x20400dL) != 0L) {
            FabBindings.setBackgroundTint(this.fab, backgroundTint);
            FabBindings.setImageTint(this.fab, iconTint);
        }
        if ((dirtyFlags & 0x220108L) != 0L) {
            ViewLayoutBindings.setVisibilityFaded(this.fab, fabVisibility);
        }
        if ((0x200020L & dirtyFlags) != 0L) {
            // The listener given to setFabClickListener goes to backButton.
            backButton.setOnClickListener(backButtonListener);
        }
        if ((0x200001L & dirtyFlags) != 0L) {
            toolbarInclude.setViewModel(viewModel);
        }
        if ((0x200018L & dirtyFlags) != 0L) {
            // The included layout receives the current placeholder whenever the reader or the
            // placeholder object changes.
            toolbarInclude.setItemModel(placeholder);
        }
        if ((0x200005L & dirtyFlags) != 0L) {
            // setIndeterminateTintList exists on ProgressBar from API 21, so older devices keep
            // the default progress colour while the icon is still tinted.
            if (getBuildSdkInt() >= 21) {
                progressBar.setIndeterminateTintList(Converters.convertColorToColorStateList(primaryColor));
            }
            ImageBindings.setImageTint(iconImage, Converters.convertColorToColorStateList(primaryColor));
        }
        if ((0x202008L & dirtyFlags) != 0L) {
            progressBar.setVisibility(loadingVisibility);
        }
        if ((dirtyFlags & 0x304118L) != 0L) {
            ViewLayoutBindings.setVisibilityFaded(iconImage, iconVisibility);
        }
        if ((0x210008L & dirtyFlags) != 0L) {
            TextViewBindingAdapter.setText(selectTextView, selectText);
            TextViewBindingAdapter.setText(subtitleText, text);
        }
        if ((dirtyFlags & 0x308018L) != 0L) {
            ViewLayoutBindings.setVisibilityFaded(rightContainer, noteVisibility);
        }
        if ((0x200208L & dirtyFlags) != 0L) {
            ViewLayoutBindings.setHeight(tabContainer, settingsHeight);
        }
        if ((dirtyFlags & 0x300118L) != 0L) {
            ViewLayoutBindings.setVisibilityFaded(tabContainer, settingsVisibility);
        }
        if ((dirtyFlags & 0x200708L) != 0L) {
            this.contentFrame.setForeground(Converters.convertColorToDrawable(overlayColor));
        }
        if ((dirtyFlags & 0x300018L) != 0L) {
            ViewLayoutBindings.setVisibilityFaded(this.contentFrame, contentVisibility);
        }
        if ((0x200088L & dirtyFlags) != 0L) {
            // Re-attaches the pager when the fragment manager, the reader object or a whole-reader
            // notification changes.
            ReaderPagerAdapter.attach(viewPager, fragment, tabViewModel);
        }
        if ((0x200808L & dirtyFlags) != 0L) {
            toolbar.setSubtitle(subtitle);
        }
        if ((0x201008L & dirtyFlags) != 0L) {
            toolbar.setTitle(title);
        }
        if ((0x200040L & dirtyFlags) != 0L) {
            toolbar.setNavigationOnClickListener(backClickListener);
        }
        if ((0x240008L & dirtyFlags) != 0L) {
            TextViewBindingAdapter.setText(titleText, badgeCount);
        }
        if ((dirtyFlags & 0x280008L) != 0L) {
            ViewLayoutBindings.setVisibilityFaded(titleText, badgeVisibility);
        }
        // Runs the included layout's own pending bindings after it has received its view model and
        // item model above.
        executeBindingsOn(toolbarInclude);
    }

    // fab click callback
    @Override
    public final void onItemClick(int callbackId, View view) {
        // localize variables for thread safety
        TeaReader tabViewModel = this.tabViewModel;
        // Only the fab uses this handler, so callbackId is not checked; with no reader a click
        // does nothing.
        boolean tabViewModelNotNull = tabViewModel != null;
        if (tabViewModelNotNull) {
            tabViewModel.toggleBookmark();
        }
    }
}
