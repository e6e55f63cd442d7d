/*
 * Keeps the tabbed detail screen in step with a DocumentDetailsViewModel. Setters and observer
 * callbacks OR bits into mDirtyFlags and request a rebind. executeBindings() later takes and
 * clears those bits under the lock and updates only the views whose masks they hit. The details
 * model yields the current entry through getEntryHolder(), which is registered again as observed
 * field 0 on each pass, so title and image changes on that entry arrive through onFieldChange. The
 * previous and next buttons call back into onItemClick with source ids 1 and 2, which step the
 * details model. Its previousResultAvailable and nextResultAvailable fields toggle the buttons'
 * visibility.
 */
package de.lorbevex.ekz.onleihe.binding2;

import android.databinding.ViewDataBinding;
import android.support.design.widget.AppBarLayout;
import android.support.design.widget.CollapsingToolbarLayout;
import android.support.design.widget.CoordinatorLayout;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.Toolbar;
import android.util.SparseIntArray;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;

import de.lorbevex.ekz.onleihe.BR;
import de.lorbevex.ekz.onleihe.R;
import de.lorbevex.ekz.onleihe.binding.ImageResourceBindings;
import de.lorbevex.ekz.onleihe.fragment.details.DocumentDetailsFragment;
import de.lorbevex.ekz.onleihe.listeners.ViewClickListener;
import de.lorbevex.ekz.onleihe.model.ImageResources;
import de.lorbevex.ekz.onleihe.view.OnleiheTabLayout;
import de.lorbevex.ekz.onleihe.viewmodel.DocumentDetailsViewModel;
import de.lorbevex.ekz.onleihe.viewmodel.SearchEntryViewModel;
import de.lorbevex.ekz.onleihe.viewmodel.ThemeViewModel;

/**
 * Binds the tabbed detail screen with previous and next buttons. Bit 0x400 means "rebind
 * everything", and every mask tested in executeBindings() contains it.
 */
public class DetailTabsBinding extends TabbedDetailBinding
implements ViewClickListener.ClickHandler {

    private static final ViewDataBinding.IncludedLayouts sIncludes;
    private static final SparseIntArray sViewsWithIds;
    /**
     * Starts with every bit set, so the binding reports pending work until invalidateAll() in the
     * constructor replaces it with 0x400.
     */
    private long mDirtyFlags = -1;

    static {
        sIncludes = null;
        // Views without a binding tag are found by id and put into fixed slots 6 to 8 of the
        // bindings array; the constructor's casts must agree with these slot numbers.
        sViewsWithIds = new SparseIntArray();
        sViewsWithIds.put(R.id.appbarLayout, 6);
        sViewsWithIds.put(R.id.collapsing_toolbar, 7);
        sViewsWithIds.put(R.id.tlDetailTabs, 8);
    }
    // listeners
    private final View.OnClickListener nextClickListener;
    private final View.OnClickListener prevClickListener;
    private final CoordinatorLayout coordinatorLayout;
    // bindings
    private final ImageButton nextButton;
    private final ImageButton prevButton;

    public DetailTabsBinding(android.databinding.DataBindingComponent bindingComponent, View root) {
        // The 9 slots cover indices 0 to 8, which are all read by the constructor's casts.
        this(bindingComponent, root, mapBindings(bindingComponent, root, 9, sIncludes,
                                                sViewsWithIds));
    }

    private DetailTabsBinding(android.databinding.DataBindingComponent bindingComponent, View root,
                              Object[] bindings) {
        // Three observed slots (ids 0 to 2) are reserved, matching the cases handled in
        // onFieldChange.
        super(bindingComponent, root, 3,
              (AppBarLayout) bindings[6],
              (CollapsingToolbarLayout) bindings[7],
              (ImageView) bindings[1],
              (OnleiheTabLayout) bindings[8],
              (Toolbar) bindings[4],
              (ViewPager) bindings[5]);
        // Clears the tag of each view that mapBindings has already located.
        this.coverImage.setTag(null);
        this.coordinatorLayout = (CoordinatorLayout) bindings[0];
        this.coordinatorLayout.setTag(null);
        this.prevButton = (ImageButton) bindings[2];
        this.prevButton.setTag(null);
        this.nextButton = (ImageButton) bindings[3];
        this.nextButton.setTag(null);
        this.toolbar.setTag(null);
        this.viewPager.setTag(null);
        setRootTag(root);
        // Source ids 2 and 1 are the values onItemClick switches on, so swapping them would swap
        // the two buttons' actions.
        this.nextClickListener = new ViewClickListener(this, 2);
        this.prevClickListener = new ViewClickListener(this, 1);
        // Marks everything dirty so the first pass binds every view.
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized (this) {
            // Assigns rather than ORs: finer bits can be dropped because 0x400 alone satisfies
            // every mask.
            mDirtyFlags = 0x400L;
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
        // Returns false for a variable id this layout does not use, so the caller can tell the
        // value was ignored.
        boolean variableSet = true;
        if (BR.themeVM == variableId) {
            setModel((ThemeViewModel) variable);
        } else if (BR.onBackClickListener == variableId) {
            setNavigationClickListener((View.OnClickListener) variable);
        } else if (BR.fragmentManager == variableId) {
            setFragment((android.support.v4.app.FragmentManager) variable);
        } else if (BR.onCoverClickListener == variableId) {
            setCoverClickListener((View.OnClickListener) variable);
        } else if (BR.viewModel == variableId) {
            setDetails((DocumentDetailsViewModel) variable);
        } else {
            variableSet = false;
        }
        return variableSet;
    }

    public void setModel(ThemeViewModel model) {
        this.model = model;
    }

    @Override
    public void setNavigationClickListener(View.OnClickListener navigationClickListener) {
        this.navigationClickListener = navigationClickListener;
        synchronized (this) {
            mDirtyFlags |= 0x8L;
        }
        notifyPropertyChanged(BR.onBackClickListener);
        super.requestRebind();
    }

    @Override
    public void setFragment(android.support.v4.app.FragmentManager fragment) {
        this.fragment = fragment;
        synchronized (this) {
            mDirtyFlags |= 0x10L;
        }
        notifyPropertyChanged(BR.fragmentManager);
        super.requestRebind();
    }

    @Override
    public void setCoverClickListener(View.OnClickListener coverClickListener) {
        this.coverClickListener = coverClickListener;
        synchronized (this) {
            mDirtyFlags |= 0x20L;
        }
        notifyPropertyChanged(BR.onCoverClickListener);
        super.requestRebind();
    }

    @Override
    public void setDetails(DocumentDetailsViewModel details) {
        // Registers the new details object as observed field 2, in place of any earlier one, so
        // its property changes reach onDetailsChange.
        updateRegistration(2, details);
        this.details = details;
        synchronized (this) {
            mDirtyFlags |= 0x4L;
        }
        notifyPropertyChanged(BR.viewModel);
        super.requestRebind();
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        // The slot number here is the first argument that was given to updateRegistration for that
        // object.
        switch (localFieldId) {
            case 0:
                return onItemChange((SearchEntryViewModel) object, fieldId);
            case 1:
                return onModelChange((ThemeViewModel) object, fieldId);
            case 2:
                return onDetailsChange((DocumentDetailsViewModel) object, fieldId);
        }
        return false;
    }

    /**
     * Field BR.title refreshes the cover title (0x40), and field BR.image refreshes the cover
     * images (0x80).
     */
    private boolean onItemChange(SearchEntryViewModel Item, int fieldId) {
        // BR._all sets 0x1, which every entry-related mask (0x4c5, 0x445, 0x485) contains, so both
        // title and images are read again.
        if (fieldId == BR._all) {
            synchronized (this) {
                mDirtyFlags |= 0x1L;
            }
            return true;
        } else if (fieldId == BR.title) {
            synchronized (this) {
                mDirtyFlags |= 0x40L;
            }
            return true;
        } else if (fieldId == BR.image) {
            synchronized (this) {
                mDirtyFlags |= 0x80L;
            }
            return true;
        }
        return false;
    }

    private boolean onModelChange(ThemeViewModel model, int fieldId) {
        if (fieldId == BR._all) {
            synchronized (this) {
                mDirtyFlags |= 0x2L;
            }
            return true;
        }
        return false;
    }

    /**
     * Field BR.previousResultAvailable refreshes the previous button (0x100), and field
     * BR.nextResultAvailable refreshes the next button (0x200).
     */
    private boolean onDetailsChange(DocumentDetailsViewModel details, int fieldId) {
        if (fieldId == BR._all) {
            synchronized (this) {
                mDirtyFlags |= 0x4L;
            }
            return true;
        } else if (fieldId == BR.previousResultAvailable) {
            synchronized (this) {
                mDirtyFlags |= 0x100L;
            }
            return true;
        } else if (fieldId == BR.nextResultAvailable) {
            synchronized (this) {
                mDirtyFlags |= 0x200L;
            }
            return true;
        }
        return false;
    }

    @Override
    protected void executeBindings() {
        long dirtyFlags = 0;
        synchronized (this) {
            // Reading and zeroing inside one lock means a change that arrives during this pass
            // sets fresh bits and triggers another pass instead of being lost.
            dirtyFlags = mDirtyFlags;
            mDirtyFlags = 0;
        }
        View.OnClickListener navigationClickListener = this.navigationClickListener;
        ImageResources ItemHeaderImageResources = null;
        int detailsHasNextVisibleGone = 0;
        SearchEntryViewModel Item = null;
        android.support.v4.app.FragmentManager fragment = this.fragment;
        int detailsHasPreviousVisibleGone = 0;
        View.OnClickListener coverClickListener = this.coverClickListener;
        CharSequence ItemTitle = null;
        DocumentDetailsViewModel details = this.details;
        boolean detailsHasPrevious = false;
        boolean detailsHasNext = false;
        // Skips every model read when only 0x2, 0x8 or 0x20 is dirty.
        if ((dirtyFlags & 0x7d5L) != 0) {
            // 0x504 = 0x400 full | 0x100 details field BR.previousResultAvailable | 0x004 new
            // details. With no details there is no previous entry, so the button is GONE.
            if ((dirtyFlags & 0x504L) != 0) {

                if (details != null) {
                    detailsHasPrevious = details.hasPrevious();
                }
                if ((dirtyFlags & 0x504L) != 0) {
                    if (detailsHasPrevious) {
                        // Bits 0x4000, 0x2000, 0x1000 and 0x800 are set only in this local copy to
                        // record the branch taken; no later mask tests them.
                        dirtyFlags |= 0x4000L;
                    } else {
                        dirtyFlags |= 0x2000L;
                    }
                }

                detailsHasPreviousVisibleGone = detailsHasPrevious ? View.VISIBLE : View.GONE;
            }
            // 0x4c5 = 0x400 full | 0x80 image | 0x40 title | 0x4 new details | 0x1 entry replaced;
            // any of these means the entry is fetched again.
            if ((dirtyFlags & 0x4c5L) != 0) {
                if (details != null) {
                    Item = details.getEntryHolder();
                }
                // Registering on each pass moves observation to whichever entry the details now
                // hold.
                updateRegistration(0, Item);

                // 0x445 leaves out 0x80, so an image change (field BR.image) does not reread the
                // title.
                if ((dirtyFlags & 0x445L) != 0) {
                    if (Item != null) {
                        ItemTitle = Item.getTitle();
                    }
                }
                // 0x485 leaves out 0x40, so a title change (field BR.title) does not reload the
                // images.
                if ((dirtyFlags & 0x485L) != 0) {
                    if (Item != null) {
                        ItemHeaderImageResources = Item.getImageResources();
                    }
                }
            }
            // 0x604 = 0x400 | 0x200 details field BR.nextResultAvailable | 0x004 new details. With
            // no details the next button is GONE.
            if ((dirtyFlags & 0x604L) != 0) {
                if (details != null) {
                    detailsHasNext = details.hasNext();
                }
                if ((dirtyFlags & 0x604L) != 0) {
                    if (detailsHasNext) {
                        dirtyFlags |= 0x1000L;
                    } else {
                        dirtyFlags |= 0x800L;
                    }
                }

                detailsHasNextVisibleGone = detailsHasNext ? View.VISIBLE : View.GONE;
            }
        }
        if ((dirtyFlags & 0x445L) != 0) {
            // The SDK check guards setContentDescription, which exists from API level 4; with no
            // details or no entry, ItemTitle stays null.
            if (getBuildSdkInt() >= 4) {
                this.coverImage.setContentDescription(ItemTitle);
            }
        }
        if ((dirtyFlags & 0x420L) != 0) {
            this.coverImage.setOnClickListener(coverClickListener);
        }
        // With no entry, loadLargestImage is called with null resources plus the placeholder
        // drawable.
        if ((dirtyFlags & 0x485L) != 0) {
            ImageResourceBindings.loadLargestImage(this.coverImage,
                                                   ItemHeaderImageResources,
                                                   getDrawableFromResource(this.coverImage, R.drawable.img_cover_placeholder));
        }
        // The click listeners are fixed objects created in the constructor, so they are attached
        // only on a full rebind.
        if ((dirtyFlags & 0x400L) != 0) {
            this.prevButton.setOnClickListener(this.prevClickListener);
            this.nextButton.setOnClickListener(this.nextClickListener);
        }
        if ((dirtyFlags & 0x504L) != 0) {
            // Example: after setDetails (0x4) with hasPrevious() false,
            // detailsHasPreviousVisibleGone is GONE and the button is hidden.
            this.prevButton.setVisibility(detailsHasPreviousVisibleGone);
        }
        if ((dirtyFlags & 0x604L) != 0) {
            this.nextButton.setVisibility(detailsHasNextVisibleGone);
        }
        // Only a new navigation listener (0x8) or a full rebind touches the toolbar.
        if ((dirtyFlags & 0x408L) != 0) {
            this.toolbar.setNavigationOnClickListener(navigationClickListener);
        }
        // 0x414 = 0x400 | 0x10 new fragment manager | 0x4 new details; the pager adapter is
        // reattached whenever either input is replaced.
        if ((dirtyFlags & 0x414L) != 0) {
            DocumentDetailsFragment.DocumentDetailsPagerAdapter.attach(this.viewPager, details,
                                                                       fragment);
        }
    }

    // Listener Stub Implementations
    @Override
    public final void onItemClick(int sourceId, View callbackArg_0) {
        DocumentDetailsViewModel details;
        boolean detailsIsNull;
        // Source id 1 comes from prevClickListener and 2 from nextClickListener; with no details
        // set, a click does nothing.
        switch (sourceId) {

            case 1: {
                details = this.details;
                detailsIsNull = details != null;
                if (detailsIsNull) {
                    details.showPrevious();
                }
                break;
            }
            case 2: {
                details = this.details;
                detailsIsNull = details != null;
                if (detailsIsNull) {
                    details.showNext();
                }
                break;
            }
        }
    }
}
