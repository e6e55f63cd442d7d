/*
 * Implements the filter bar list binding. The visible flag shows or hides the recycler view, and
 * the filter collection and click listener are handed together to FilterBarAdapter.bind. Setters,
 * and the filter collection's own change notifications, record bits in dirtyFlags and request a
 * rebind. executeBindings takes and clears those bits and reapplies only the affected view
 * properties.
 */
package de.lorbevex.ekz.onleihe.binding2;

import android.databinding.DataBindingComponent;
import android.databinding.ViewDataBinding;
import android.util.SparseIntArray;
import android.view.View;

import de.lorbevex.ekz.onleihe.BR;
import de.lorbevex.ekz.onleihe.adapter.FilterBarAdapter;
import de.lorbevex.ekz.onleihe.view.ClickableRecyclerView;
import de.lorbevex.ekz.onleihe.facets.FilterCollection;

public class ClickableListBindingImpl extends ClickableListBinding  {

    private static final ViewDataBinding.IncludedLayouts sIncludes = null;
    private static final SparseIntArray sViewsWithIds = null;
    // dirty flag
    private long dirtyFlags = -1;

    public ClickableListBindingImpl(DataBindingComponent bindingComponent, View root) {
        // One view, the recycler view, sits at index 0; the constructor below declares one
        // observable slot, used for the view model.
        this(bindingComponent, root, mapBindings(bindingComponent, root, 1, sIncludes, sViewsWithIds));
    }
    private ClickableListBindingImpl(DataBindingComponent bindingComponent, View root, Object[] bindings) {
        super(bindingComponent, root, 1
            , (ClickableRecyclerView) bindings[0]
            );
        this.recyclerView.setTag(null);
        setRootTag(root);
        invalidateAll();
    }
    @Override
    public void invalidateAll() {
        synchronized(this) {
                // 0x8 is part of every mask used in executeBindings, so this rewrites everything.
                dirtyFlags = 0x8L;
        }
        requestRebind();
    }
    @Override
    public boolean hasPendingBindings() {
        synchronized(this) {
            if (dirtyFlags != 0) {
                return true;
            }
        }
        return false;
    }
    @Override
    public boolean setVariable(int variableId, Object variable)  {
        boolean variableSet = true;
        if (BR.visible == variableId) {
            setVisible((java.lang.Boolean) variable);
        }
        else if (BR.viewModel == variableId) {
            setViewModel((FilterCollection) variable);
        }
        else if (BR.showFiltersListener == variableId) {
            setClickListener((android.view.View.OnClickListener) variable);
        }
        else {
            variableSet = false;
        }
            return variableSet;
    }
        @Override
        public void setVisible(boolean visible) {
            this.visible = visible;
            synchronized(this) {
                dirtyFlags |= 0x2L;
            }
            notifyPropertyChanged(BR.visible);
            super.requestRebind();
        }
        @Override
        public void setViewModel(FilterCollection viewModel) {
            // Observes the view model in slot 0. Its BR._all notifications set 0x1 and rebind
            // the filters.
            updateRegistration(0, viewModel);
            this.viewModel = viewModel;
            synchronized(this) {
                dirtyFlags |= 0x1L;
            }
            notifyPropertyChanged(BR.viewModel);
            super.requestRebind();
        }
        @Override
        public void setClickListener(android.view.View.OnClickListener ClickListener) {
            // A new listener reaches both the recycler view and the adapter, because 0x4 is in
            // both mask 0xc and mask 0xd.
            this.clickListener = ClickListener;
            synchronized(this) {
                dirtyFlags |= 0x4L;
            }
            notifyPropertyChanged(BR.showFiltersListener);
            super.requestRebind();
        }
    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        switch (localFieldId) {
            case 0 :
                return onChangeViewModel((FilterCollection) object, fieldId);
        }
        return false;
    }
    /**
     * Only whole-object notifications count; other property ids from the collection return false
     * and trigger no rebind.
     */
    private boolean onChangeViewModel(FilterCollection ViewModel, int fieldId) {
        if (fieldId == BR._all) {
            synchronized(this) {
                    dirtyFlags |= 0x1L;
            }
            return true;
        }
        return false;
    }

    @Override
    protected void executeBindings() {
        long dirtyFlags = 0;
        // Snapshot and clear under the lock, so bits set by setters during this pass survive for
        // the next one.
        synchronized(this) {
            dirtyFlags = this.dirtyFlags;
            this.dirtyFlags = 0;
        }
        boolean visible = this.visible;
        FilterCollection viewModel = this.viewModel;
        android.view.View.OnClickListener clickListener = this.clickListener;
        // 0xa means visible changed, or a full rebind. With visible false the recycler view is set
        // GONE, otherwise VISIBLE.
        long visibleFlags = dirtyFlags & 0xaL;
        int visibleVisibleGone = View.VISIBLE;
        if (visibleFlags != 0) {
            if (visibleFlags != 0) {
                if(visible) {
                        dirtyFlags |= 0x20L;
                }
                else {
                        dirtyFlags |= 0x10L;
                }
            }
            if (!visible) {
                visibleVisibleGone = View.GONE;
            }
        }
        // 0xd means view model, listener or full rebind. For example, setVisible(false) alone sets
        // 0x2, which matches only mask 0xa, so only setVisibility(GONE) runs and the adapter is
        // left alone.
        long itemsFlags = dirtyFlags & 0xdL;
        // The listener goes on the recycler view here and is also handed to FilterBarAdapter.bind below.
        if ((dirtyFlags & 0xcL) != 0) {
            this.recyclerView.setOnClickListener(clickListener);
        }
        if ((dirtyFlags & 0xaL) != 0) {
            this.recyclerView.setVisibility(visibleVisibleGone);
        }
        if (itemsFlags != 0) {
            // viewModel may still be null here, for example on the first pass before setViewModel
            // is called.
            FilterBarAdapter.bind(this.recyclerView, viewModel, clickListener);
        }
    }
}
