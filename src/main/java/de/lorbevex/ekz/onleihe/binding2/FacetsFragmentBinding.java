/*
 * Binds the facets fragment: a title with the total count, a progress bar, the facet list, a
 * toolbar, and included dialog buttons and placeholder. It is fed by two click listeners, an
 * adapter, a theme model and a FacetFilterManager, each through a setter that ORs a bit into
 * mDirtyFlags and requests a rebind. executeBindings takes the bits under the lock and, mask by
 * mask, recomputes the busy state, count text and placeholder state from the manager, then pushes
 * them to the views and included bindings. The manager and its placeholder state are observed as
 * local fields 3 and 4, so changes on their fields come back as narrower bits.
 */
package de.lorbevex.ekz.onleihe.binding2;

import android.databinding.ViewDataBinding;
import android.util.SparseIntArray;
import android.view.View;

import de.lorbevex.ekz.onleihe.BR;
import de.lorbevex.ekz.onleihe.R;
import de.lorbevex.ekz.onleihe.adapter.FacetsBinder;
import de.lorbevex.ekz.onleihe.adapter.FacetsBinder.FacetsAdapter;
import de.lorbevex.ekz.onleihe.listeners.ViewClickListener;
import de.lorbevex.ekz.onleihe.viewmodel.ThemeViewModel;
import de.lorbevex.ekz.onleihe.facets.FacetFilterManager;
import de.lorbevex.ekz.onleihe.placeholder.Placeholder;

public class FacetsFragmentBinding extends FacetsBaseBinding implements ViewClickListener.ClickHandler  {

    /**
     * Eight slots: the root (0) includes layout_dialog_buttons into slot 5, the content frame (3)
     * includes layout_placeholder into slot 6, and tbFacetsRoot is slot 7.
     */
    private static final ViewDataBinding.IncludedLayouts sIncludes =
            new ViewDataBinding.IncludedLayouts(8);
    private static final SparseIntArray sViewsWithIds;
    static {
        sIncludes.setIncludes(0, new String[]{"layout_dialog_buttons"},
                new int[]{5}, new int[]{R.layout.layout_dialog_buttons});
        sIncludes.setIncludes(3, new String[]{"layout_placeholder"},
                new int[]{6}, new int[]{R.layout.layout_placeholder});
        sViewsWithIds = new SparseIntArray();
        sViewsWithIds.put(R.id.tbFacetsRoot, 7);
    }
    // views
    private final android.widget.RelativeLayout rootLayout;
    private final android.widget.TextView titleView;
    private final android.widget.ProgressBar progressBar;
    private final android.widget.FrameLayout contentFrame;

    public FacetsFragmentBinding(android.databinding.DataBindingComponent bindingComponent,
            View root) {
        this(bindingComponent, root, mapBindings(bindingComponent, root, 8, sIncludes, sViewsWithIds));
    }
    private FacetsFragmentBinding(android.databinding.DataBindingComponent bindingComponent, View root,
            Object[] bindings) {
        // Five observed local fields, cases 0 to 4 in onFieldChange. Slot 4 is the facet list and
        // slot 7 becomes the base-class toolbar.
        super(bindingComponent, root, 5
                , (AbstractPlayerControlsBinding) bindings[5]
                , (DualButtonBinding) bindings[6]
                , (android.support.v7.widget.RecyclerView) bindings[4]
                , (android.support.v7.widget.Toolbar) bindings[7]
        );
        this.rootLayout = (android.widget.RelativeLayout) bindings[0];
        this.rootLayout.setTag(null);
        this.titleView = (android.widget.TextView) bindings[1];
        this.titleView.setTag(null);
        this.progressBar = (android.widget.ProgressBar) bindings[2];
        this.progressBar.setTag(null);
        this.contentFrame = (android.widget.FrameLayout) bindings[3];
        this.contentFrame.setTag(null);
        this.facetsList.setTag(null);
        setRootTag(root);
        // Listener for the reset button. onItemClick ignores both the id and the position.
        resetClickListener = new ViewClickListener(this, 1);
        invalidateAll();
    }
    @Override
    public void invalidateAll() {
        synchronized(this) {
                // 0x800 is the full-rebind bit and appears in every mask used in executeBindings.
                mDirtyFlags = 0x800L;
        }
        // Both included bindings keep their own flags, so they are invalidated here too.
        this.dialogButtons.invalidateAll();
        this.placeholder.invalidateAll();
        requestRebind();
    }
    @Override
    public boolean hasPendingBindings() {
        synchronized(this) {
            if (mDirtyFlags != 0) {
                return true;
            }
        }
        if (this.dialogButtons.hasPendingBindings()) {
            return true;
        }
        if (this.placeholder.hasPendingBindings()) {
            return true;
        }
        return false;
    }
    @Override
    public boolean setVariable(int variableId, Object variable) {
        switch(variableId) {
            // BR.cancelListener sets the submit listener, which reaches setNextListener.
            // BR.submitListener sets the navigation listener, which reaches setPreviousListener.
            case BR.cancelListener :
                setSubmitClickListener((View.OnClickListener) variable);
                return true;
            case BR.groupSelectedListener :
                setFacetsAdapter((FacetsAdapter) variable);
                return true;
            case BR.themeVM :
                setAudioState((ThemeViewModel) variable);
                return true;
            case BR.submitListener :
                setNavigationClickListener((View.OnClickListener) variable);
                return true;
            case BR.viewModel :
                setFacetGroup((FacetFilterManager) variable);
                return true;
        }
        return false;
    }

    @Override
    public void setSubmitClickListener(View.OnClickListener submitClickListener) {
        this.submitClickListener = submitClickListener;
        synchronized(this) {
            // 0x20 appears only in mask 0x820.
            mDirtyFlags |= 0x20L;
        }
        notifyPropertyChanged(BR.cancelListener);
        super.requestRebind();
    }
    @Override
    public void setFacetsAdapter(FacetsAdapter facetsAdapter) {
        this.facetsAdapter = facetsAdapter;
        synchronized(this) {
            // 0x40 is used only by the list-binding mask 0x84a.
            mDirtyFlags |= 0x40L;
        }
        notifyPropertyChanged(BR.groupSelectedListener);
        super.requestRebind();
    }
    public void setAudioState(ThemeViewModel audioState) {
        // Field 1 follows the new theme model. Any change on it sets 0x2, which rebinds the
        // buttons, the placeholder and the list.
        updateRegistration(1, audioState);
        this.audioState = audioState;
        synchronized(this) {
            mDirtyFlags |= 0x2L;
        }
        notifyPropertyChanged(BR.themeVM);
        super.requestRebind();
    }
    @Override
    public void setNavigationClickListener(View.OnClickListener navigationClickListener) {
        this.navigationClickListener = navigationClickListener;
        synchronized(this) {
            // 0x80 appears only in mask 0x880.
            mDirtyFlags |= 0x80L;
        }
        notifyPropertyChanged(BR.submitListener);
        super.requestRebind();
    }
    @Override
    public void setFacetGroup(FacetFilterManager facetGroup) {
        // Field 3 follows the new manager, so BR.count, BR.loading and BR.placeholder on it set
        // narrower bits than a replacement.
        updateRegistration(3, facetGroup);
        this.facetGroup = facetGroup;
        synchronized(this) {
            // 0x8 is in the busy, count, state and list masks, so a new manager redoes all of
            // them.
            mDirtyFlags |= 0x8L;
        }
        notifyPropertyChanged(BR.viewModel);
        super.requestRebind();
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        // Cases are local field ids: 1 theme, 3 manager, 4 placeholder state. Cases 0 and 2 cast
        // to the included bindings. Any other id or field returns false and marks nothing.
        switch (localFieldId) {
            case 0 :
                return onDialogButtonsChanged((AbstractPlayerControlsBinding) object, fieldId);
            case 1 :
                return onAudioStateChanged((ThemeViewModel) object, fieldId);
            case 2 :
                return onPlaceholderChanged((DualButtonBinding) object, fieldId);
            case 3 :
                return onFacetGroupChanged((FacetFilterManager) object, fieldId);
            case 4 :
                return onFilterChanged((Placeholder) object, fieldId);
        }
        return false;
    }
    private boolean onDialogButtonsChanged(AbstractPlayerControlsBinding dialogButtons, int fieldId) {
        switch (fieldId) {
            case BR._all: {
                synchronized(this) {
                    // 0x1 and 0x4 hit no mask in executeBindings, so they only cause a pass that
                    // runs the included bindings.
                    mDirtyFlags |= 0x1L;
                }
                return true;
            }
        }
        return false;
    }
    private boolean onAudioStateChanged(ThemeViewModel audioState, int fieldId) {
        switch (fieldId) {
            case BR._all: {
                synchronized(this) {
                    mDirtyFlags |= 0x2L;
                }
                return true;
            }
        }
        return false;
    }
    private boolean onPlaceholderChanged(DualButtonBinding placeholder, int fieldId) {
        switch (fieldId) {
            case BR._all: {
                synchronized(this) {
                    mDirtyFlags |= 0x4L;
                }
                return true;
            }
        }
        return false;
    }
    private boolean onFacetGroupChanged(FacetFilterManager facetGroup, int fieldId) {
        switch (fieldId) {
            case BR._all: {
                synchronized(this) {
                    mDirtyFlags |= 0x8L;
                }
                return true;
            }
            // Field BR.count sets 0x100, which only the count-text mask 0x908 contains.
            case BR.count: {
                synchronized(this) {
                    mDirtyFlags |= 0x100L;
                }
                return true;
            }
            // Field BR.loading sets 0x200, which only the busy mask 0xa08 contains.
            case BR.loading: {
                synchronized(this) {
                    mDirtyFlags |= 0x200L;
                }
                return true;
            }
            // Field BR.placeholder sets 0x10, the same bit as a filter replacement. The state is
            // read again and re-registered through mask 0xc18.
            case BR.placeholder: {
                synchronized(this) {
                    mDirtyFlags |= 0x10L;
                }
                return true;
            }
        }
        return false;
    }
    private boolean onFilterChanged(Placeholder filter, int fieldId) {
        switch (fieldId) {
            case BR._all: {
                synchronized(this) {
                    mDirtyFlags |= 0x10L;
                }
                return true;
            }
            // Field BR.visible sets 0x400, which only the filter-visibility mask 0xc18 contains.
            case BR.visible: {
                synchronized(this) {
                    mDirtyFlags |= 0x400L;
                }
                return true;
            }
        }
        return false;
    }

    @Override
    protected void executeBindings() {
        long dirtyFlags = 0;
        synchronized(this) {
            // Reading and clearing in one locked step keeps any bit set concurrently for the next
            // pass.
            dirtyFlags = mDirtyFlags;
            mDirtyFlags = 0;
        }
        View.OnClickListener submitClickListener = this.submitClickListener;
        FacetsAdapter facetsAdapter = this.facetsAdapter;
        ThemeViewModel audioState = this.audioState;
        android.view.View.OnClickListener navigationClickListener = this.navigationClickListener;
        FacetFilterManager facetGroup = this.facetGroup;
        int titleVisibility;
        int progressVisibility;
        String facetGroupCountText;
        Placeholder filter;
        int facetsListVisibility;

        // 0xf5a is the union of the busy (0xa08), count (0x908) and state (0xc18) masks plus 0x40
        // and 0x2. With only 0x20 or 0x80 set this block is skipped, and its defaults are read by
        // no branch below.
        if ((dirtyFlags & 0xf5aL) != 0) {
            // Busy is re-read when the facet group is replaced (0x8), its field BR.loading changes
            // (0x200) or on a full rebind (0x800).
            long busyDirtyFlags = dirtyFlags & 0xa08L;
            if (busyDirtyFlags != 0) {
                // A null manager counts as not busy.
                boolean facetGroupBusy = false;
                if (facetGroup != null) {
                    facetGroupBusy = facetGroup.isBusy();
                }
                if (busyDirtyFlags != 0) {
                    if (facetGroupBusy) {
                            dirtyFlags |= 0x2000L;
                            dirtyFlags |= 0x20000L;
                    }
                    else {
                            dirtyFlags |= 0x1000L;
                            dirtyFlags |= 0x10000L;
                    }
                }
                // while busy, the progress bar replaces the total count
                titleVisibility = facetGroupBusy ? 8 : 0;
                progressVisibility = facetGroupBusy ? 0 : 8;
            } else {
                // Placeholders only: the visibility branch below also needs 0xa08, which was not
                // hit here.
                titleVisibility = 0;
                progressVisibility = 0;
            }
            // Example: BR.count sets 0x100, so busy and state are skipped, and a manager whose
            // count is 42 fills facets_total_count_format with 42. A null manager formats 0.
            if ((dirtyFlags & 0x908L) != 0) {
                long facetGroupCount = facetGroup != null ? facetGroup.getCount() : 0L;
                facetGroupCountText = this.titleView.getResources().getString(R.string.facets_total_count_format, Long.valueOf(facetGroupCount));
            } else {
                facetGroupCountText = null;
            }
            // Example: a visible placeholder state gives 8 (View.GONE) for the list, while a null
            // manager or state leaves the list at 0 (View.VISIBLE).
            long filterDirtyFlags = dirtyFlags & 0xc18L;
            if (filterDirtyFlags != 0) {
                filter = facetGroup != null ? facetGroup.getState() : null;
                // Field 4 follows the current state object, so BR.visible on it sets 0x400 and
                // BR._all sets 0x10.
                updateRegistration(4, filter);

                boolean filterVisible = false;
                if (filter != null) {
                    filterVisible = filter.isVisible();
                }
                if (filterDirtyFlags != 0) {
                    dirtyFlags |= filterVisible ? 0x8000L : 0x4000L;
                }
                facetsListVisibility = filterVisible ? 8 : 0;
            } else {
                filter = null;
                facetsListVisibility = 0;
            }
        } else {
            facetGroupCountText = null;
            filter = null;
            titleVisibility = 0;
            progressVisibility = 0;
            facetsListVisibility = 0;
        }
        // The fixed labels and the reset listener are set only on a full rebind.
        if ((dirtyFlags & 0x800L) != 0) {
            this.dialogButtons.setPlayPauseListener(this.resetClickListener);
            this.dialogButtons.setArtist(getRoot().getResources().getString(R.string.facets_reset));
            this.dialogButtons.setAlbum(getRoot().getResources().getString(R.string.cancel));
            this.dialogButtons.setTitle(getRoot().getResources().getString(R.string.facets_submit));
        }
        if ((dirtyFlags & 0x820L) != 0) {
            this.dialogButtons.setNextListener(submitClickListener);
        }
        if ((dirtyFlags & 0x880L) != 0) {
            this.dialogButtons.setPreviousListener(navigationClickListener);
        }
        // The theme model goes to both included bindings.
        if ((dirtyFlags & 0x802L) != 0) {
            this.dialogButtons.setTrack(audioState);
            this.placeholder.setViewModel(audioState);
        }
        // 0x818 leaves out 0x400, so a visibility-only change does not push the state to the
        // placeholder again.
        if ((dirtyFlags & 0x818L) != 0) {
            this.placeholder.setItemModel(filter);
        }
        // Same mask as the count computation, so the text was built in this pass.
        if ((dirtyFlags & 0x908L) != 0) {
            android.databinding.adapters.TextViewBindingAdapter.setText(this.titleView, facetGroupCountText);
        }
        // Same mask as the busy computation, so both visibilities are the ones just derived.
        if ((dirtyFlags & 0xa08L) != 0) {
            this.titleView.setVisibility(titleVisibility);
            this.progressBar.setVisibility(progressVisibility);
        }
        if ((dirtyFlags & 0xc18L) != 0) {
            this.facetsList.setVisibility(facetsListVisibility);
        }
        if ((dirtyFlags & 0x84aL) != 0) {
            // The list is rebound when the manager, theme or adapter changes. Count, loading and
            // state changes alone leave it as it is.
            FacetsBinder.bind(this.facetsList, facetGroup, audioState, facetsAdapter);
        }
        // Included bindings run last, after their variables were set above.
        executeBindingsOn(this.dialogButtons);
        executeBindingsOn(this.placeholder);
    }
    // Listener Stub Implementations
    @Override
    public final void onItemClick(int position, View item) {
        // With no manager set, a reset click does nothing.
        FacetFilterManager facetGroup = this.facetGroup;
        if (facetGroup != null) {
            facetGroup.reset();
        }
    }

    /**
     * Set once in the constructor and handed to the buttons on each full rebind.
     */
    private final View.OnClickListener resetClickListener;
    // dirty flag
    private long mDirtyFlags = 0xffffffffffffffffL;


}
