/*
 * Binds a SearchView2 list model to a swipe-to-refresh result list: the root SwipeRefreshLayout, a
 * RecyclerView filled through ItemListAdapter2, an included filter-bar header and an included
 * placeholder. Setters and onFieldChange OR change bits into mDirtyFlags and request a rebind.
 * executeBindings takes and clears them and reads only the model values the set bits need. It
 * moves listeners onto the nested filter collection and placeholder state as it reads them, and
 * writes each view whose mask matches. Bits up to 0x4000 record changes, 0x4000 being the full
 * refresh; higher bits are set only within executeBindings to carry derived booleans between its
 * steps.
 */
package de.lorbevex.ekz.onleihe.binding2;

import android.databinding.DataBindingComponent;
import android.databinding.ViewDataBinding;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.util.SparseIntArray;
import android.view.View;
import android.widget.LinearLayout;

import de.lorbevex.ekz.onleihe.BR;
import de.lorbevex.ekz.onleihe.R;
import de.lorbevex.ekz.onleihe.adapter.ItemListAdapter2;
import de.lorbevex.ekz.onleihe.binding.SwipeRefreshBindings;
import de.lorbevex.ekz.onleihe.binding.ViewLayoutBindings;
import de.lorbevex.ekz.onleihe.viewmodel.SearchView2;
import de.lorbevex.ekz.onleihe.viewmodel.ThemeViewModel;
import de.lorbevex.ekz.onleihe.audioplayer.AudioPlayerPresenter;
import de.lorbevex.ekz.onleihe.facets.FilterCollection;
import de.lorbevex.ekz.onleihe.placeholder.Placeholder;

public class ResultListBinding extends RefreshListBaseBinding {

    /**
     * Five view slots: 0 the root SwipeRefreshLayout, 1 the LinearLayout holding both includes, 2
     * the recycler, 3 the filter-bar binding and 4 the placeholder binding.
     */
    private static final ViewDataBinding.IncludedLayouts sIncludes;
    private static final SparseIntArray sViewsWithIds;

    static {
        sIncludes = new ViewDataBinding.IncludedLayouts(5);
        sIncludes.setIncludes(1, new String[]{"layout_result_list_filter_bar", "layout_placeholder"}, new int[]{3, 4}, new int[]{R.layout.layout_result_list_filter_bar, R.layout.layout_placeholder});
        sViewsWithIds = null;
    }
    private final LinearLayout mboundView0;
    private RefreshHandler refreshListener;
    /**
     * -1 until the constructor's invalidateAll leaves only the full-refresh bit 0x4000.
     */
    private long mDirtyFlags = -1;

    public ResultListBinding(DataBindingComponent bindingComponent, View root) {
        this(bindingComponent, root, mapBindings(bindingComponent, root, 5, sIncludes, sViewsWithIds));
    }

    private ResultListBinding(DataBindingComponent bindingComponent,
                              View root,
                              Object[] bindings) {
        // Eight observable slots, one per case in onFieldChange; slots 4, 6 and 7 are registered
        // only inside executeBindings from values read off the list model.
        super(bindingComponent, root, 8,
                (ClickableListBinding) bindings[3],
                (DualButtonBinding) bindings[4],
                (RecyclerView) bindings[2],
                (SwipeRefreshLayout) bindings[0]
        );
        this.mboundView0 = (LinearLayout) bindings[1];
        this.mboundView0.setTag(null);
        this.recycler.setTag(null);
        this.refresh.setTag(null);
        setRootTag(root);
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized (this) {
            // 0x4000 is in every view-update mask of executeBindings, so each view is written and
            // each nested model read on a full refresh.
            mDirtyFlags = 0x4000L;
        }
        // The two included bindings are invalidated too, so they also rebind fully.
        this.header.invalidateAll();
        this.placeholder.invalidateAll();
        requestRebind();
    }

    /**
     * Pending if any own bit is set or either included binding still has work.
     */
    @Override
    public boolean hasPendingBindings() {
        synchronized (this) {
            if (mDirtyFlags != 0) {
                return true;
            }
        }
        if (this.header.hasPendingBindings()) {
            return true;
        }
        if (this.placeholder.hasPendingBindings()) {
            return true;
        }
        return false;
    }

    @Override
    public boolean setVariable(int variableId, Object variable) {
        // Maps each layout variable id to its setter; an unknown id returns false so the caller
        // knows it was not taken.
        boolean variableSet = true;
        if (BR.themeVM == variableId) {
            setPlayerState((ThemeViewModel) variable);
        }
        else if (BR.audioViewModel == variableId) {
            setFilter(
                    (AudioPlayerPresenter) variable
            );
        }
        else if (BR.viewModel == variableId) {
            setListViewModel((SearchView2) variable);
        }
        else if (BR.showFiltersListener == variableId) {
            setClickHandler((View.OnClickListener) variable);
        }
        else {
            variableSet = false;
        }
        return variableSet;
    }

    public void setPlayerState(ThemeViewModel PlayerState) {
        // Slot 0 listens to the theme model; its bit 0x1 drives the placeholder's model and the
        // adapter attach.
        updateRegistration(0, PlayerState);
        this.viewModel = PlayerState;
        synchronized (this) {
            mDirtyFlags |= 0x1L;
        }
        notifyPropertyChanged(BR.themeVM);
        super.requestRebind();
    }

    public void setFilter(AudioPlayerPresenter Filter) {
        this.adapter = Filter;
    }

    @Override
    public void setListViewModel(SearchView2 ListViewModel) {
        // Slot 5 listens to the list model, whose field notices arrive in onChangeResultListModel.
        updateRegistration(5, ListViewModel);
        this.listViewModel = ListViewModel;
        synchronized (this) {
            mDirtyFlags |= 0x20L;
        }
        notifyPropertyChanged(BR.viewModel);
        super.requestRebind();
    }

    @Override
    public void setClickHandler(View.OnClickListener ClickHandler) {
        // The click listener is not observable, so it gets a dirty bit but no registration.
        this.clickHandler = ClickHandler;
        synchronized (this) {
            mDirtyFlags |= 0x100L;
        }
        notifyPropertyChanged(BR.showFiltersListener);
        super.requestRebind();
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        // localFieldId is the slot given to updateRegistration; returning true means a bit was set
        // and a rebind follows.
        switch (localFieldId) {
            case 0:
                return onChangePlayerState((ThemeViewModel) object,
                        fieldId
                );
            case 1:
                return onChangeFilterBar((ClickableListBinding) object,
                        fieldId
                );
            case 2:
                return onChangePlaceholder(
                        (DualButtonBinding) object, fieldId
                );
            case 3:
                return onChangeTrackItem(
                        (AudioPlayerPresenter) object,
                        fieldId
                );
            case 4:
                return onChangeFilterModel(
                        (FilterCollection) object, fieldId
                );
            case 5:
                return onChangeResultListModel(
                        (SearchView2) object, fieldId
                );
            case 6:
                return onChangeFilterItems(
                        (FilterCollection) object, fieldId
                );
            case 7:
                return onChangePlaceholderModel(
                        (Placeholder) object, fieldId
                );
        }
        return false;
    }

    private boolean onChangePlayerState(ThemeViewModel PlayerState,
                                        int fieldId) {
        if (fieldId == BR._all) {
            synchronized (this) {
                mDirtyFlags |= 0x1L;
            }
            return true;
        }
        return false;
    }

    private boolean onChangeFilterBar(ClickableListBinding FilterBar,
                                      int fieldId) {
        if (fieldId == BR._all) {
            synchronized (this) {
                mDirtyFlags |= 0x2L;
            }
            return true;
        }
        return false;
    }

    private boolean onChangePlaceholder(DualButtonBinding Placeholder,
                                        int fieldId) {
        if (fieldId == BR._all) {
            synchronized (this) {
                mDirtyFlags |= 0x4L;
            }
            return true;
        }
        return false;
    }

    private boolean onChangeTrackItem(AudioPlayerPresenter TrackItem,
                                      int fieldId) {
        if (fieldId == BR._all) {
            synchronized (this) {
                mDirtyFlags |= 0x8L;
            }
            return true;
        }
        return false;
    }

    private boolean onChangeFilterModel(FilterCollection FilterModel,
                                        int fieldId) {
        if (fieldId == BR._all) {
            synchronized (this) {
                mDirtyFlags |= 0x10L;
            }
            return true;
        }
        return false;
    }

    private boolean onChangeResultListModel(SearchView2 ResultListModel,
                                            int fieldId) {
        // Each list-model field gets its own bit so executeBindings re-reads only what depends on
        // it: BR.reloadable 0x200, BR.loading 0x400, BR.filterable 0x800, BR.editMode 0x1000,
        // BR.placeholder 0x80. Any other field returns false.
        if (fieldId == BR._all) {
            synchronized (this) {
                mDirtyFlags |= 0x20L;
            }
            return true;
        }
        else if (fieldId == BR.reloadable) {
            synchronized (this) {
                mDirtyFlags |= 0x200L;
            }
            return true;
        }
        else if (fieldId == BR.loading) {
            synchronized (this) {
                mDirtyFlags |= 0x400L;
            }
            return true;
        }
        else if (fieldId == BR.filterBarViewModel) {
            // Field BR.filterBarViewModel sets 0x10 and 0x40 together. Both slots that hold the
            // filter collection (4 and 6) then re-read getFilterCollection, and the header
            // re-evaluates both its model and its visibility.
            synchronized (this) {
                mDirtyFlags |= 0x50L;
            }
            return true;
        }
        else if (fieldId == BR.filterable) {
            synchronized (this) {
                mDirtyFlags |= 0x800L;
            }
            return true;
        }
        else if (fieldId == BR.editMode) {
            synchronized (this) {
                mDirtyFlags |= 0x1000L;
            }
            return true;
        }
        else if (fieldId == BR.placeholder) {
            synchronized (this) {
                mDirtyFlags |= 0x80L;
            }
            return true;
        }
        return false;
    }

    private boolean onChangeFilterItems(FilterCollection FilterItems,
                                        int fieldId) {
        if (fieldId == BR._all) {
            synchronized (this) {
                mDirtyFlags |= 0x40L;
            }
            return true;
        }
        return false;
    }

    private boolean onChangePlaceholderModel(Placeholder PlaceholderModel,
                                             int fieldId) {
        if (fieldId == BR._all) {
            synchronized (this) {
                mDirtyFlags |= 0x80L;
            }
            return true;
        }
        else if (fieldId == BR.visible) {
            // BR.visible on the placeholder state sets 0x2000, which re-reads isVisible and redoes
            // the recycler's visibility.
            synchronized (this) {
                mDirtyFlags |= 0x2000L;
            }
            return true;
        }
        return false;
    }

    @Override
    protected void executeBindings() {
        long dirtyFlags = 0;
        // Take-and-clear under the lock: changes that arrive while binding set new bits and get
        // their own pass.
        synchronized (this) {
            dirtyFlags = mDirtyFlags;
            mDirtyFlags = 0;
        }
        ThemeViewModel playerState = this.viewModel;
        SearchView2 listViewModel = this.listViewModel;
        View.OnClickListener clickHandler = this.clickHandler;
        boolean listViewModelBusy;
        RefreshHandler listenerRefreshListener;
        boolean hasFilterCollection;
        FilterCollection listViewModelFilterCollection;
        Placeholder listViewModelState;
        int recyclerVisibility;
        boolean listViewModelFilterVisible;

        // 0x7ef1 holds every bit that feeds a model read; bits 0x2, 0x4, 0x8 or 0x100 alone skip
        // this block and take the defaults of the else branch.
        if ((dirtyFlags & 0x7ef1L) != 0) {
            // read listViewModel.busy
            listViewModelBusy = (dirtyFlags & 0x4420L) != 0 && listViewModel != null ? listViewModel.isBusy() : false;
            if ((dirtyFlags & 0x4020L) != 0 && listViewModel != null) {
                // A single RefreshHandler is created on first use and reused; withModel points it
                // at the current list model.
                RefreshHandler refreshListener = this.refreshListener;
                if (refreshListener == null) {
                    refreshListener = new RefreshHandler();
                    this.refreshListener = refreshListener;
                }
                listenerRefreshListener = refreshListener.withModel(listViewModel);
            } else {
                listenerRefreshListener = null;
            }
            // 0x5830 is full refresh, editMode, filterable, list model or filter collection; only
            // these re-read getFilterCollection for the header's visibility.
            long filterBarFlags = dirtyFlags & 0x5830L;
            if (filterBarFlags != 0) {
                FilterCollection filterModel;
                if (listViewModel != null) {
                    // read listViewModel.filterCollection
                    filterModel = listViewModel.getFilterCollection();
                } else {
                    filterModel = null;
                }
                // Moves the slot-4 listener to the collection just read, so a whole-collection
                // change on it sets 0x10.
                updateRegistration(4, filterModel);
                hasFilterCollection = filterModel != null;
                if (filterBarFlags != 0) {
                    if (hasFilterCollection) {
                        // 0x40000 records that a collection is present and 0x20000 that there is
                        // none; later steps test these bits instead of reading again.
                        dirtyFlags |= 0x40000L;
                    } else {
                        dirtyFlags |= 0x20000L;
                    }
                }
            } else {
                hasFilterCollection = false;
            }
            if ((dirtyFlags & 0x4060L) != 0) {
                if (listViewModel != null) {
                    listViewModelFilterCollection = listViewModel.getFilterCollection();
                } else {
                    listViewModelFilterCollection = null;
                }
                // Slot 6 follows the same collection for the header's model; it is re-read under
                // 0x4060, which includes its own change bit 0x40.
                updateRegistration(6, listViewModelFilterCollection);
            } else {
                listViewModelFilterCollection = null;
            }
            // 0x60a0 is full refresh, placeholder visible, placeholder state or list model; these
            // re-read the state and its visibility.
            long placeholderFlags = dirtyFlags & 0x60a0L;
            if (placeholderFlags != 0) {
                if (listViewModel != null) {
                    // read listViewModel.state
                    listViewModelState = listViewModel.getState();
                } else {
                    listViewModelState = null;
                }
                // Slot 7 listens to the placeholder state so BR.visible on it reaches
                // onChangePlaceholderModel.
                updateRegistration(7, listViewModelState);
                boolean placeholderVisible;
                if (listViewModelState != null) {
                    // read listViewModel.state.visible
                    placeholderVisible = listViewModelState.isVisible();
                } else {
                    placeholderVisible = false;
                }
                if (placeholderFlags != 0) {
                    // 0x10000 records a visible placeholder and 0x8000 a hidden one.
                    dirtyFlags |= placeholderVisible ? 0x10000L : 0x8000L;
                }
                // read listViewModel.state.visible ? View.GONE : View.VISIBLE
                recyclerVisibility = placeholderVisible ? View.GONE : View.VISIBLE;
            } else {
                listViewModelState = null;
                recyclerVisibility = View.VISIBLE;
            }
            // filterVisible is re-read on reloadable (0x200), a list-model change or a full
            // refresh; a null model gives false.
            if ((dirtyFlags & 0x4220L) != 0 && listViewModel != null) {
                // read listViewModel.filterVisible
                listViewModelFilterVisible = listViewModel.isFilterVisible();
            } else {
                listViewModelFilterVisible = false;
            }
        } else {
            listViewModelBusy = false;
            listenerRefreshListener = null;
            hasFilterCollection = false;
            listViewModelFilterCollection = null;
            listViewModelState = null;
            recyclerVisibility = View.VISIBLE;
            listViewModelFilterVisible = false;
        }

        boolean listViewModelSearchBarVisible;
        // isSearchBarVisible is queried only when 0x40000 was set above, that is when a filter
        // collection exists.
        if ((dirtyFlags & 0x40000L) != 0 && listViewModel != null) {
            // read listViewModel.searchBarVisible
            listViewModelSearchBarVisible = listViewModel.isSearchBarVisible();
        } else {
            listViewModelSearchBarVisible = false;
        }
        long headerFlags = dirtyFlags & 0x5830L;
        if (headerFlags != 0) {
            // the search bar only counts when a filter collection is present
            if (!hasFilterCollection) {
                listViewModelSearchBarVisible = false;
            }
            if (headerFlags != 0) {
                if (listViewModelSearchBarVisible) {
                    // 0x100000 marks that the search bar counts as visible. Only in that case is
                    // editMode queried.
                    dirtyFlags |= 0x100000L;
                } else {
                    dirtyFlags |= 0x80000L;
                }
            }
        } else {
            listViewModelSearchBarVisible = false;
        }
        // read listViewModel == null || !listViewModel.editMode
        boolean notEditMode = (dirtyFlags & 0x100000L) != 0 && (listViewModel != null ? !listViewModel.isEditMode() : true);
        long headerVisibleFlags = dirtyFlags & 0x5830L;
        // The header is shown only if there is a filter collection, the search bar is visible, and
        // the list is not in edit mode. With a collection, searchBarVisible = true and editMode =
        // false, the header is visible. If editMode is true, the header is hidden.
        boolean headerVisible = headerVisibleFlags != 0 ? (listViewModelSearchBarVisible ? notEditMode : false) : false;

        if ((dirtyFlags & 0x4100L) != 0) {
            // The header's click listener is rewritten only on 0x100 or a full refresh.
            this.header.setClickListener(clickHandler);
        }
        if ((dirtyFlags & 0x4060L) != 0) {
            this.header.setViewModel(listViewModelFilterCollection);
        }
        // Example: editMode changes (0x1000). 0x1000 & 0x5830 is non-zero, so getFilterCollection
        // is read. With a collection, 0x40000 leads to isSearchBarVisible; if that is true,
        // 0x100000 leads to isEditMode. Only the header's visibility is rewritten.
        if (headerVisibleFlags != 0) {
            this.header.setVisible(headerVisible);
        }
        if ((dirtyFlags & 0x4001L) != 0) {
            // The placeholder gets the theme model on 0x1 or a full refresh.
            this.placeholder.setViewModel(playerState);
        }
        if ((dirtyFlags & 0x40a0L) != 0) {
            this.placeholder.setItemModel(listViewModelState);
        }
        if ((dirtyFlags & 0x60a0L) != 0) {
            ViewLayoutBindings.setVisibilityFaded(this.recycler, recyclerVisibility);
        }
        if ((dirtyFlags & 0x4021L) != 0) {
            // The adapter is attached again when the list model (0x20) or the theme model (0x1)
            // changes.
            ItemListAdapter2.attach(this.recycler, listViewModel, playerState);
        }
        if ((dirtyFlags & 0x4220L) != 0) {
            // The swipe gesture's enabled state follows filterVisible, so it updates on
            // BR.reloadable, a list-model change or a full refresh.
            this.refresh.setEnabled(listViewModelFilterVisible);
        }
        if ((dirtyFlags & 0x4000L) != 0) {
            // Only on a full refresh; the int cast truncates the dimension to whole pixels.
            this.refresh.setDistanceToTriggerSync((int) this.refresh.getResources().getDimension(R.dimen.browse_distance_to_trigger_sync));
        }
        if ((dirtyFlags & 0x4020L) != 0) {
            // Null when there is no list model, since withModel is then skipped, so the layout's
            // listener is cleared.
            this.refresh.setOnRefreshListener(listenerRefreshListener);
        }
        if ((dirtyFlags & 0x4420L) != 0) {
            // The refreshing indicator follows the busy flag, which is field BR.loading (bit 0x400)
            // or any list model change.
            SwipeRefreshBindings.setRefreshingState(this.refresh, listViewModelBusy, true);
        }
        // Included bindings run last, after their variables were set above, so they bind with this
        // pass's values.
        executeBindingsOn(this.header);
        executeBindingsOn(this.placeholder);
    }
    /**
     * Forwards a swipe refresh to the reload() of the list model it was last given.
     */
    public static class RefreshHandler implements SwipeRefreshLayout.OnRefreshListener {
        private SearchView2 resultListModel;

        /**
         * Returns itself with a model and null without one, so a null model yields no listener.
         */
        public RefreshHandler withModel(SearchView2 resultListModel) {
            this.resultListModel = resultListModel;
            return resultListModel == null ? null : this;
        }

        @Override
        public void onRefresh() {
            resultListModel.reload();
        }
    }
}
