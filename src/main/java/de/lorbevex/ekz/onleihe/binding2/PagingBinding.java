/*
 * Passes the result model's hasNoResults() to the pager's setPagingEnabled. setResultModel and
 * onFieldChange record changes as bits and request a rebind. executeBindings takes and clears them
 * under the lock and re-reads the model whenever any bit is set.
 */
package de.lorbevex.ekz.onleihe.binding2;

import android.databinding.DataBindingComponent;
import android.databinding.ViewDataBinding;
import android.util.SparseIntArray;
import android.view.View;

import de.lorbevex.ekz.onleihe.BR;
import de.lorbevex.ekz.onleihe.view.OnleiheViewPager;
import de.lorbevex.ekz.onleihe.viewmodel.SearchTabsViewModel;

/**
 * Binds SearchTabsViewModel to the pager's paging switch. Bits: 0x1 means the model was replaced
 * or changed as a whole, 0x2 means field BR.pagingEnabled changed, and 0x4 is the full refresh.
 */
public class PagingBinding extends SearchResultBinding {

    /**
     * No includes and no id-only views: the single view slot is the root pager itself.
     */
    private static final ViewDataBinding.IncludedLayouts sIncludes;
    private static final SparseIntArray sViewsWithIds;

    static {
        sIncludes = null;
        sViewsWithIds = null;
    }
    /**
     * -1 until the constructor's invalidateAll leaves only the full-refresh bit.
     */
    private long mDirtyFlags = -1;

    public PagingBinding(DataBindingComponent bindingComponent, View root) {
        this(bindingComponent, root, mapBindings(bindingComponent, root, 1, sIncludes, sViewsWithIds));
    }

    private PagingBinding(DataBindingComponent bindingComponent,
                          View root,
                          Object[] bindings) {
        // One observable slot, slot 0, on which setResultModel registers the model.
        super(bindingComponent, root, 1,
                (OnleiheViewPager) bindings[0]
        );
        this.pager.setTag(null);
        setRootTag(root);
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized (this) {
            mDirtyFlags = 0x4L;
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
        boolean variableSet = true;
        if (BR.viewModel == variableId) {
            setResultModel((SearchTabsViewModel) variable);
        }
        else {
            variableSet = false;
        }
        return variableSet;
    }

    @Override
    public void setResultModel(SearchTabsViewModel ResultModel) {
        // Moves the slot-0 listener to the new model so its property changes reach onFieldChange.
        updateRegistration(0, ResultModel);
        this.resultModel = ResultModel;
        synchronized (this) {
            mDirtyFlags |= 0x1L;
        }
        notifyPropertyChanged(BR.viewModel);
        super.requestRebind();
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        switch (localFieldId) {
            case 0:
                return onChangeResultModel(
                        (SearchTabsViewModel) object, fieldId
                );
        }
        return false;
    }

    private boolean onChangeResultModel(SearchTabsViewModel ResultModel,
                                        int fieldId) {
        // Fields other than BR._all and BR.pagingEnabled return false and trigger no rebind.
        if (fieldId == BR._all) {
            synchronized (this) {
                mDirtyFlags |= 0x1L;
            }
            return true;
        }
        else if (fieldId == BR.pagingEnabled) {
            synchronized (this) {
                mDirtyFlags |= 0x2L;
            }
            return true;
        }
        return false;
    }

    @Override
    protected void executeBindings() {
        long dirtyFlags = 0;
        // Take-and-clear under the lock: changes during binding set new bits for the next pass.
        synchronized (this) {
            dirtyFlags = mDirtyFlags;
            mDirtyFlags = 0;
        }
        SearchTabsViewModel resultModel = this.resultModel;
        boolean resultModelHasNoResults = false;

        // Any of the three bits re-reads hasNoResults(); a BR.pagingEnabled notice (0x2 & 0x7 =
        // 0x2) therefore re-runs it too. A null model yields false.
        if ((dirtyFlags & 0x7L) != 0) {

                if (resultModel != null) {
                    // read resultModel.hasNoResults()
                    resultModelHasNoResults = resultModel.hasNoResults();
                }
        }
        if ((dirtyFlags & 0x7L) != 0) {

            this.pager.setPagingEnabled(resultModelHasNoResults);
        }
    }
}
