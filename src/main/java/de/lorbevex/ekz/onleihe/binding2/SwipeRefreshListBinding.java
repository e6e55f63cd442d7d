/*
 * Binds a swipe-to-refresh list screen. The list model's busy flag drives the layout's refreshing
 * state and a progress bar, the layout is hidden while the placeholder state is visible, and a
 * pull to refresh calls the list model's reload. The included placeholder gets the theme model and
 * the list state. Setters and observable callbacks OR bits into mDirtyFlags and request a rebind;
 * executeBindings takes the bits, recomputes only the values whose masks match, writes them, then
 * runs the placeholder's bindings. The color field and the list state are re-registered on each
 * pass that reads them, so they follow the current models.
 */
package de.lorbevex.ekz.onleihe.binding2;

import android.databinding.adapters.Converters;

import android.databinding.DataBindingComponent;
import android.databinding.ObservableInt;
import android.databinding.ViewDataBinding;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.util.SparseIntArray;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import de.lorbevex.ekz.onleihe.BR;
import de.lorbevex.ekz.onleihe.R;
import de.lorbevex.ekz.onleihe.binding.SwipeRefreshBindings;
import de.lorbevex.ekz.onleihe.binding.ViewLayoutBindings;
import de.lorbevex.ekz.onleihe.viewmodel.ThemeViewModel;
import de.lorbevex.ekz.onleihe.accounts.AccountStatisticsViewModel;
import de.lorbevex.ekz.onleihe.placeholder.Placeholder;

/**
 * Dirty bits: 0x1 color value, 0x2 theme model, 0x4 list model, 0x8 list field BR.placeholder or
 * the whole state, 0x10 placeholder, 0x20 list field BR.loading, 0x40 state field BR.visible, 0x80
 * full rebind.
 */
public class SwipeRefreshListBinding extends SwipeListBinding {
    private static final ViewDataBinding.IncludedLayouts sIncludes;
    private static final SparseIntArray sViewsWithIds;
    /**
     * Starts with all bits set until the constructor's invalidateAll replaces it with 0x80. It is
     * guarded by the lock on this object.
     */
    private long mDirtyFlags = -1L;
    
    private final FrameLayout container;
    private final SwipeRefreshLayout swipeRefreshLayout;
    private final ProgressBar progressBar;
    
    /**
     * Created on the first pass that has a list model and reused afterwards, with setValue
     * pointing it at the current model.
     */
    private ReloadListener reloadListener;
    
    static {
        // Slot 0, the container, holds a layout_placeholder whose binding lands in slot 3. Slots 1
        // and 2 are the swipe layout and the progress bar, and the recycler view is found by its
        // id into slot 4.
        sIncludes = new ViewDataBinding.IncludedLayouts(5);
        sIncludes.setIncludes(
            0,
            new String[] {"layout_placeholder"},
            new int[] {3},
            new int[] {R.layout.layout_placeholder});
        sViewsWithIds = new SparseIntArray();
        sViewsWithIds.put(R.id.recyclerView, 4);
    }

    public SwipeRefreshListBinding(DataBindingComponent bindingComponent, View root) {
        this(bindingComponent, root, mapBindings(bindingComponent, root, 5, 
            sIncludes, sViewsWithIds));
    }
    
    private SwipeRefreshListBinding(DataBindingComponent bindingComponent, View root, Object[] bindings) {
        super(bindingComponent, root, 5
            , (DualButtonBinding) bindings[3]
            , (RecyclerView) bindings[4]
            );
        this.container = (FrameLayout) bindings[0];
        this.container.setTag(null);
        this.swipeRefreshLayout = (SwipeRefreshLayout) bindings[1];
        this.swipeRefreshLayout.setTag(null);
        this.progressBar = (ProgressBar) bindings[2];
        this.progressBar.setTag(null);

        setRootTag(root);
        invalidateAll();
    }
    
    @Override
    public void invalidateAll() {
        synchronized(this) {
                // 0x80 is in every write mask in executeBindings, so assigning it alone is enough
                // for a full pass.
                mDirtyFlags = 0x80L;
        }
        placeholder.invalidateAll();
        requestRebind();
    }
    
    @Override
    public boolean hasPendingBindings() {
        synchronized(this) {
            if (mDirtyFlags != 0) {
                return true;
            }
        }
        // Pending work in the included placeholder counts as well, since executeBindings runs it.
        if (placeholder.hasPendingBindings()) {
            return true;
        }
        return false;
    }
    
    /**
     * Id BR.themeVM takes the theme model and id BR.viewModel the list model. Other ids return
     * false, and a value of the wrong type throws ClassCastException.
     */
    @Override
    public boolean setVariable(int variableId, Object variable) {
        boolean variableSet = true;
            if (BR.themeVM == variableId) {
                setStateViewModel((ThemeViewModel) variable);
            }
        
            else if (BR.viewModel == variableId) {
                setSwipeListViewModel((AccountStatisticsViewModel) variable);
            }
        
        else {
            variableSet = false;
        }
            return variableSet;
    }
    
    public void setStateViewModel(ThemeViewModel stateViewModel) {
        // Local field 1 tracks the theme model, so a change to it sets 0x2 through
        // onChangeStateViewModel.
        updateRegistration(1, stateViewModel);
        this.stateViewModel = stateViewModel;
        synchronized(this) {
            mDirtyFlags |= 0x2L;
        }
        notifyPropertyChanged(BR.themeVM);
        super.requestRebind();
    }
    @Override
    public void setSwipeListViewModel(AccountStatisticsViewModel swipeListViewModel) {
        // Local field 2 tracks the list model. Its changes for everything, BR.placeholder or
        // BR.loading set 0x4, 0x8 or 0x20.
        updateRegistration(2, swipeListViewModel);
        this.swipeListViewModel = swipeListViewModel;
        synchronized(this) {
            mDirtyFlags |= 0x4L;
        }
        notifyPropertyChanged(BR.viewModel);
        super.requestRebind();
    }
    
    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        // Local ids: 0 color field, 1 theme model, 2 list model, 3 list state, 4 placeholder
        // binding. Any other id returns false.
        switch (localFieldId) {
            case 0 :
                return onChangeStateFlag((ObservableInt) object, fieldId);
            case 1 :
                return onChangeStateViewModel((ThemeViewModel) object, fieldId);
            case 2 :
                return onChangeSwipeListViewModel((AccountStatisticsViewModel) object, fieldId);
            case 3 :
                return onChangeViewState((Placeholder) object, fieldId);
            case 4 :
                return onChangePlaceholder((DualButtonBinding) object, fieldId);
        }
        return false;
    }
    private boolean onChangeStateFlag(ObservableInt primaryColor, int fieldId) {
        if (fieldId == BR._all) {
            synchronized(this) {
                    mDirtyFlags |= 0x1L;
            }
            return true;
        }
        return false;
    }
    private boolean onChangeStateViewModel(ThemeViewModel stateViewModel, int fieldId) {
        if (fieldId == BR._all) {
            synchronized(this) {
                    mDirtyFlags |= 0x2L;
            }
            return true;
        }
        return false;
    }
    private boolean onChangeSwipeListViewModel(AccountStatisticsViewModel swipeListViewModel, int fieldId) {
        if (fieldId == BR._all) {
            synchronized(this) {
                    mDirtyFlags |= 0x4L;
            }
            return true;
        }
        else if (fieldId == BR.placeholder) {
            synchronized(this) {
                    mDirtyFlags |= 0x8L;
            }
            return true;
        }
        else if (fieldId == BR.loading) {
            synchronized(this) {
                    mDirtyFlags |= 0x20L;
            }
            return true;
        }
        return false;
    }
    /**
     * Field BR.visible marks only 0x40. That reaches the list visibility (0xcc) but not the
     * placeholder's item model (0x8c).
     */
    private boolean onChangeViewState(Placeholder viewState, int fieldId) {
        if (fieldId == BR._all) {
            synchronized(this) {
                    mDirtyFlags |= 0x8L;
            }
            return true;
        }
        else if (fieldId == BR.visible) {
            synchronized(this) {
                    mDirtyFlags |= 0x40L;
            }
            return true;
        }
        return false;
    }
    private boolean onChangePlaceholder(DualButtonBinding placeholder, int fieldId) {
        if (fieldId == BR._all) {
            synchronized(this) {
                    mDirtyFlags |= 0x10L;
            }
            return true;
        }
        return false;
    }
    
    /**
     * Flags are taken and cleared under the lock, so a change during this pass triggers another
     * pass. Example: state field BR.visible sets 0x40. 0x40 & 0xcc re-reads the state and fades the
     * list, while 0x40 & 0xa4, 0x84 and 0x8c are all 0, so the refresh state, listener and
     * placeholder item stay untouched.
     */
    @Override
    protected void executeBindings() {
        long dirtyFlags = 0;
        synchronized(this) {
            dirtyFlags = mDirtyFlags;
            mDirtyFlags = 0;
        }
        ThemeViewModel stateViewModel = this.stateViewModel;
        AccountStatisticsViewModel swipeListViewModel = this.swipeListViewModel;
        Placeholder viewState = null;
        int swipeRefreshVisibility = 0;
        int primaryColor;
        // Mask 0x83: a new theme model sets 0x2, so the color field is re-registered as local
        // field 0 and read. Without a theme model the tint color is 0.
        if ((dirtyFlags & 0x83L) != 0) {
            ObservableInt primaryColorField;
            if (stateViewModel != null) {
                primaryColorField = stateViewModel.primaryColor;
            } else {
                primaryColorField = null;
            }
            updateRegistration(0, primaryColorField);
            if (primaryColorField != null) {
                primaryColor = primaryColorField.get();
            } else {
                primaryColor = 0;
            }
        } else {
            primaryColor = 0;
        }
        int progressBarVisibility;
        ReloadListener refreshListener;
        boolean busySwipeListViewModel;
        // 0xec gathers the list bits and full rebind, so a theme-only pass (0x2) skips this block.
        // Each write below uses the mask of its own computation, so the fallbacks assigned here
        // are never written to a view.
        if ((dirtyFlags & 0xecL) != 0) {
            // Busy is re-read when the list model, its BR.loading field or everything changed. A
            // missing list model counts as not busy, giving View.GONE (8) for the bar.
            long busyFlags = dirtyFlags & 0xa4L;
            if (busyFlags != 0) {
                if (swipeListViewModel != null) {
                    busySwipeListViewModel = swipeListViewModel.isBusy();
                } else {
                    busySwipeListViewModel = false;
                }
                if (busyFlags != 0) {
                    dirtyFlags |= busySwipeListViewModel ? 0x800L : 0x400L;
                }
                progressBarVisibility = busySwipeListViewModel ? 0 : 8;
            } else {
                progressBarVisibility = 0;
                busySwipeListViewModel = false;
            }
            // Example: a new list model sets 0x4, and 0x4 & 0x84 is 0x4, so the listener is
            // pointed at the new model. Without a list model the layout receives null.
            if ((dirtyFlags & 0x84L) != 0 && swipeListViewModel != null) {
                ReloadListener listener = this.reloadListener;
                if (listener == null) {
                    listener = new ReloadListener();
                    this.reloadListener = listener;
                }
                refreshListener = listener.setValue(swipeListViewModel);
            } else {
                refreshListener = null;
            }
            // 0xcc re-reads the state when the list model, its BR.placeholder field, the state's
            // visibility or everything changed. It also moves local field 3 to the new state so
            // that its changes keep arriving.
            long stateFlags = dirtyFlags & 0xccL;
            if (stateFlags != 0) {
                if (swipeListViewModel != null) {
                    viewState = swipeListViewModel.getState();
                }
                updateRegistration(3, viewState);
                boolean visible;
                if (viewState != null) {
                    visible = viewState.isVisible();
                } else {
                    // A missing model or state counts as not visible, so swipeRefreshVisibility
                    // stays 0 and the list stays shown.
                    visible = false;
                }
                if (stateFlags != 0) {
                    dirtyFlags |= visible ? 0x200L : 0x100L;
                }
                // the list is hidden while the placeholder is shown
                if (visible) {
                    swipeRefreshVisibility = 8;
                }
            }
        } else {
            refreshListener = null;
            busySwipeListViewModel = false;
            progressBarVisibility = 0;
        }
        if ((dirtyFlags & 0x82L) != 0) {
            this.placeholder.setViewModel(stateViewModel);
        }
        if ((dirtyFlags & 0x8cL) != 0) {
            this.placeholder.setItemModel(viewState);
        }
        // Only a full pass sets the pull distance. It is read from the
        // R.dimen.browse_distance_to_trigger_sync resource in pixels, and the int cast truncates
        // it.
        if ((dirtyFlags & 0x80L) != 0) {
            SwipeRefreshLayout swipeRefreshLayout = this.swipeRefreshLayout;
            swipeRefreshLayout.setDistanceToTriggerSync((int) swipeRefreshLayout.getResources().getDimension(R.dimen.browse_distance_to_trigger_sync));
        }
        if ((dirtyFlags & 0xccL) != 0) {
            ViewLayoutBindings.setVisibilityFaded(this.swipeRefreshLayout, swipeRefreshVisibility);
        }
        if ((dirtyFlags & 0x84L) != 0) {
            this.swipeRefreshLayout.setOnRefreshListener(refreshListener);
        }
        // The refreshing state and the bar visibility both come from the busy value computed under
        // this same mask.
        if ((dirtyFlags & 0xa4L) != 0) {
                SwipeRefreshBindings.setRefreshingState(this.swipeRefreshLayout, busySwipeListViewModel, true);
                ViewLayoutBindings.setVisibilityFaded(this.progressBar, progressBarVisibility);
        }
        if ((dirtyFlags & 0x83L) != 0) {
            if(getBuildSdkInt() >= 21) {
                // tinting an indeterminate progress bar needs API 21
                this.progressBar.setIndeterminateTintList(Converters.convertColorToColorStateList(primaryColor));
            }
        }
        // Runs the placeholder's bindings after its theme and item models were set above.
        executeBindingsOn(placeholder);
    }
    /**
     * Refresh listener handed to the swipe layout. It holds the list model from the latest
     * setValue and forwards each pull to refresh to that model's reload.
     */
    public static class ReloadListener implements SwipeRefreshLayout.OnRefreshListener {
        private AccountStatisticsViewModel listViewModel;
        public ReloadListener setValue(AccountStatisticsViewModel listViewModel) {
            this.listViewModel = listViewModel;
            // Returning null for a null model lets the caller install no listener instead of one
            // without a model.
            return listViewModel == null ? null : this;
        }
        @Override
        public void onRefresh() {
            this.listViewModel.reload();
        }
    }
}
