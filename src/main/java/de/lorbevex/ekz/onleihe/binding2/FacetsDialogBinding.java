/*
 * Binds the facets dialog: a root with included dialog buttons, a content frame with an included
 * placeholder, a list and a toolbar. It is driven by a click listener, a theme model and a
 * FacetGroupModel item handler. Setters and change callbacks only OR bits into mDirtyFlags, and
 * executeBindings takes the bits under the lock and recomputes only the values whose mask is hit.
 * From the item handler it reads the title, and through its manager the placeholder state, whose
 * visibility hides the list. The manager and the state are re-registered on each pass so that
 * their field changes come back through onFieldChange.
 */
package de.lorbevex.ekz.onleihe.binding2;

import android.databinding.ViewDataBinding;
import android.util.SparseIntArray;
import android.view.View;

import de.lorbevex.ekz.onleihe.BR;
import de.lorbevex.ekz.onleihe.R;
import de.lorbevex.ekz.onleihe.adapter.EntryAdapter;
import de.lorbevex.ekz.onleihe.listeners.ViewClickListener;
import de.lorbevex.ekz.onleihe.viewmodel.ThemeViewModel;
import de.lorbevex.ekz.onleihe.facets.FacetFilterManager;
import de.lorbevex.ekz.onleihe.facets.FacetGroupModel;
import de.lorbevex.ekz.onleihe.placeholder.Placeholder;

public class FacetsDialogBinding extends AbstractDocumentListBinding implements ViewClickListener.ClickHandler  {

    /**
     * Six slots: the root (slot 0) includes layout_dialog_buttons into slot 4, and the content
     * frame (slot 2) includes layout_placeholder into slot 5. No id map is needed.
     */
    private static final ViewDataBinding.IncludedLayouts sIncludes =
            new ViewDataBinding.IncludedLayouts(6);
    private static final SparseIntArray sViewsWithIds;
    static {
        sIncludes.setIncludes(0, new String[]{"layout_dialog_buttons"},
                new int[]{4}, new int[]{R.layout.layout_dialog_buttons});
        sIncludes.setIncludes(2, new String[]{"layout_placeholder"},
                new int[]{5}, new int[]{R.layout.layout_placeholder});
        sViewsWithIds = null;
    }
    // views
    private final android.widget.RelativeLayout rootLayout;
    private final android.widget.FrameLayout contentFrame;

    public FacetsDialogBinding(android.databinding.DataBindingComponent bindingComponent,
            View root) {
        this(bindingComponent, root, mapBindings(bindingComponent, root, 6, sIncludes, sViewsWithIds));
    }
    private FacetsDialogBinding(android.databinding.DataBindingComponent bindingComponent, View root,
            Object[] bindings) {
        // Six observed local fields, matching cases 0 to 5 in onFieldChange. The included bindings
        // and the list and toolbar views are handed to the base class.
        super(bindingComponent, root, 6
                , (DualButtonBinding) bindings[5]
                , (AbstractPlayerControlsBinding) bindings[4]
                , (android.support.v7.widget.RecyclerView) bindings[3]
                , (android.support.v7.widget.Toolbar) bindings[1]
        );
        this.rootLayout = (android.widget.RelativeLayout) bindings[0];
        this.rootLayout.setTag(null);
        this.contentFrame = (android.widget.FrameLayout) bindings[2];
        this.contentFrame.setTag(null);
        this.recyclerView.setTag(null);
        this.toolbar.setTag(null);
        setRootTag(root);
        // Created before invalidateAll, so the first full pass (bit 0x200) hands a listener to the
        // buttons. Id 1 is the only one used, and onItemClick ignores it.
        navigationClickListener = new ViewClickListener(this, 1);
        invalidateAll();
    }
    @Override
    public void invalidateAll() {
        synchronized(this) {
                // 0x200 is the full-rebind bit and appears in every mask in executeBindings, so
                // everything is recomputed.
                mDirtyFlags = 0x200L;
        }
        // Included bindings keep their own flags, so they are invalidated as well.
        this.toolbarBinding.invalidateAll();
        this.statusBinding.invalidateAll();
        requestRebind();
    }
    @Override
    public boolean hasPendingBindings() {
        synchronized(this) {
            if (mDirtyFlags != 0) {
                return true;
            }
        }
        if (this.toolbarBinding.hasPendingBindings()) {
            return true;
        }
        if (this.statusBinding.hasPendingBindings()) {
            return true;
        }
        return false;
    }
    @Override
    public boolean setVariable(int variableId, Object variable) {
        switch(variableId) {
            // These variable ids must match the ones passed to notifyPropertyChanged in the
            // setters: BR.submitListener, BR.themeVM and BR.viewModel.
            case BR.submitListener :
                setClickListener((View.OnClickListener) variable);
                return true;
            case BR.themeVM :
                setAudioState((ThemeViewModel) variable);
                return true;
            case BR.viewModel :
                setItemHandler((FacetGroupModel) variable);
                return true;
        }
        return false;
    }

    @Override
    public void setClickListener(View.OnClickListener clickListener) {
        this.clickListener = clickListener;
        synchronized(this) {
            // Bit 0x40 appears only in mask 0x240, which sets the listener on the buttons and on
            // the toolbar navigation icon.
            mDirtyFlags |= 0x40L;
        }
        notifyPropertyChanged(BR.submitListener);
        super.requestRebind();
    }
    public void setAudioState(ThemeViewModel audioState) {
        // Field 3 now observes the new theme model, so a later change on it returns through
        // onAudioStateChanged as 0x8.
        updateRegistration(3, audioState);
        // Stored in the base-class field info, which is what executeBindings reads.
        this.info = audioState;
        synchronized(this) {
            mDirtyFlags |= 0x8L;
        }
        notifyPropertyChanged(BR.themeVM);
        super.requestRebind();
    }
    @Override
    public void setItemHandler(FacetGroupModel itemHandler) {
        // Field 4 observes the item handler, so a title change on it arrives as BR.title.
        updateRegistration(4, itemHandler);
        this.itemHandler = itemHandler;
        synchronized(this) {
            // 0x10 is in the title, visibility, state and adapter masks, so a new handler redoes
            // all four.
            mDirtyFlags |= 0x10L;
        }
        notifyPropertyChanged(BR.viewModel);
        super.requestRebind();
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        // The case number is the local field id: 0 is the state and 1 the manager (both registered
        // in executeBindings), 3 the theme and 4 the item handler. Cases 2 and 5 cast to the
        // included bindings. Any other id returns false and marks nothing.
        switch (localFieldId) {
            case 0 :
                return onFilterChanged((Placeholder) object, fieldId);
            case 1 :
                return onFacetGroupChanged((FacetFilterManager) object, fieldId);
            case 2 :
                return onDialogButtonsChanged((AbstractPlayerControlsBinding) object, fieldId);
            case 3 :
                return onAudioStateChanged((ThemeViewModel) object, fieldId);
            case 4 :
                return onFacetsItemChanged((FacetGroupModel) object, fieldId);
            case 5 :
                return onPlaceholderChanged((DualButtonBinding) object, fieldId);
        }
        return false;
    }
    private boolean onFilterChanged(Placeholder filter, int fieldId) {
        switch (fieldId) {
            case BR._all: {
                synchronized(this) {
                    mDirtyFlags |= 0x1L;
                }
                return true;
            }
            // Field BR.visible sets 0x80. That bit appears only in the visibility mask 0x293, so
            // only the list visibility is recomputed.
            case BR.visible: {
                synchronized(this) {
                    mDirtyFlags |= 0x80L;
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
                    mDirtyFlags |= 0x2L;
                }
                return true;
            }
            // Field BR.placeholder sets 0x1, which is in both 0x293 and 0x213. The state is read
            // again and pushed to the placeholder.
            case BR.placeholder: {
                synchronized(this) {
                    mDirtyFlags |= 0x1L;
                }
                return true;
            }
        }
        return false;
    }
    private boolean onDialogButtonsChanged(AbstractPlayerControlsBinding dialogButtons, int fieldId) {
        switch (fieldId) {
            case BR._all: {
                synchronized(this) {
                    // 0x4 and 0x20 hit no mask in executeBindings, so they only cause a pass that
                    // runs the included bindings.
                    mDirtyFlags |= 0x4L;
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
                    mDirtyFlags |= 0x8L;
                }
                return true;
            }
        }
        return false;
    }
    private boolean onFacetsItemChanged(FacetGroupModel itemHandler, int fieldId) {
        switch (fieldId) {
            case BR._all: {
                synchronized(this) {
                    mDirtyFlags |= 0x10L;
                }
                return true;
            }
            // Field BR.title sets 0x100. That bit is only in 0x310, so only the toolbar title is
            // refreshed.
            case BR.title: {
                synchronized(this) {
                    mDirtyFlags |= 0x100L;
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
                    mDirtyFlags |= 0x20L;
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
            // Reading and clearing the flags in one locked step keeps any bit set concurrently for
            // the next pass.
            dirtyFlags = mDirtyFlags;
            mDirtyFlags = 0;
        }
        View.OnClickListener clickListener = this.clickListener;
        ThemeViewModel info = this.info;
        FacetGroupModel itemHandler = this.itemHandler;
        // 0 is View.VISIBLE. It changes only when the placeholder state is visible.
        int facetsDialogVisibility = 0;
        java.lang.String itemHandlerTitle;
        Placeholder filter;

        // 0x39b is the union of the title mask 0x310, the visibility mask 0x293 and the theme bit
        // 0x8. With only 0x40 set this block is skipped, and the null title and state are then
        // read by no branch below.
        if ((dirtyFlags & 0x39bL) != 0) {
            // The title is read only when 0x310 is hit. With a null handler the toolbar is given
            // null.
            itemHandlerTitle = (dirtyFlags & 0x310L) != 0 && itemHandler != null ? itemHandler.getTitle() : null;
            // Example: a new item handler sets 0x10. The manager comes from getManager and its
            // state from getState, and a visible state gives 8 (View.GONE) for the list.
            long visibilityDirtyFlags = dirtyFlags & 0x293L;
            if (visibilityDirtyFlags != 0) {
                FacetFilterManager facetGroup = null;
                if (itemHandler != null) {
                    facetGroup = itemHandler.getManager();
                }
                // Re-registering on each pass keeps field 1 on whichever manager the current
                // handler returns, so BR.placeholder on it sets 0x1.
                updateRegistration(1, facetGroup);

                filter = null;
                if (facetGroup != null) {
                    filter = facetGroup.getState();
                }
                // Field 0 follows the current state object, so changes on it reach
                // onFilterChanged.
                updateRegistration(0, filter);

                boolean filterVisible = false;
                if (filter != null) {
                    filterVisible = filter.isVisible();
                }
                if (visibilityDirtyFlags != 0) {
                    dirtyFlags |= filterVisible ? 0x800L : 0x400L;
                }
                // the list is hidden while the placeholder is shown
                if (filterVisible) {
                    facetsDialogVisibility = 8;
                }
            } else {
                filter = null;
            }
        } else {
            itemHandlerTitle = null;
            filter = null;
        }
        // 0x208 means a new theme model or a full rebind, and both included bindings receive it.
        if ((dirtyFlags & 0x208L) != 0) {
            this.statusBinding.setViewModel(info);
            this.toolbarBinding.setTrack(info);
        }
        // 0x213 leaves out 0x80, so a visibility-only change does not push the state to the
        // placeholder again.
        if ((dirtyFlags & 0x213L) != 0) {
            this.statusBinding.setItemModel(filter);
        }
        // The labels and the reset listener never change, so they are set only on a full rebind.
        if ((dirtyFlags & 0x200L) != 0) {
            this.toolbarBinding.setPlayPauseListener(this.navigationClickListener);
            this.toolbarBinding.setArtist(getRoot().getResources().getString(R.string.facets_reset));
            this.toolbarBinding.setTitle(getRoot().getResources().getString(R.string.facets_submit));
        }
        if ((dirtyFlags & 0x240L) != 0) {
            this.toolbarBinding.setPreviousListener(clickListener);
            this.toolbar.setNavigationOnClickListener(clickListener);
        }
        // Same mask as the visibility computation, so facetsDialogVisibility was computed in this
        // pass.
        if ((dirtyFlags & 0x293L) != 0) {
            this.recyclerView.setVisibility(facetsDialogVisibility);
        }
        if ((dirtyFlags & 0x218L) != 0) {
            // The adapter is rebound when the handler or theme changes, but not for title or state
            // changes.
            EntryAdapter.bind(this.recyclerView, itemHandler, info);
        }
        if ((dirtyFlags & 0x310L) != 0) {
            this.toolbar.setTitle(itemHandlerTitle);
        }
        // Included bindings run after the values above are pushed, so they see them in the same
        // pass.
        executeBindingsOn(this.toolbarBinding);
        executeBindingsOn(this.statusBinding);
    }
    // Listener Stub Implementations
    @Override
    public final void onItemClick(int position, View item) {
        // The field is read once. With no item handler, a reset click does nothing.
        FacetGroupModel itemHandler = this.itemHandler;
        if (itemHandler != null) {
            itemHandler.reset();
        }
    }

    /**
     * Created once in the constructor and handed to the buttons on each full rebind.
     */
    private final View.OnClickListener navigationClickListener;
    // dirty flag
    private long mDirtyFlags = 0xffffffffffffffffL;


}
