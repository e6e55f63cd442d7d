/*
 * Binds a layout whose single bound view is a RecyclerView. The list model passed through
 * setVariable or setListViewModel is stored in the inherited field. executeBindings only takes and
 * clears the dirty flags and writes nothing to the view.
 */
package de.lorbevex.ekz.onleihe.binding2;

import android.databinding.DataBindingComponent;
import android.databinding.ViewDataBinding;
import android.support.v7.widget.RecyclerView;
import android.util.SparseIntArray;
import android.view.View;

import de.lorbevex.ekz.onleihe.BR;
import de.lorbevex.ekz.onleihe.accounts.AccountOverviewViewModel;

public class RecyclerListBinding extends RecyclerBinding {
    private static final ViewDataBinding.IncludedLayouts sIncludes = null;
    private static final SparseIntArray sViewsWithIds = null;
    /**
     * Starts with all bits set. The constructor's invalidateAll replaces this with 0x2, the
     * full-rebind bit, while 0x1 marks a change reported for local field 0.
     */
    private long mDirtyFlags = -1L;
    
    public RecyclerListBinding(DataBindingComponent bindingComponent, View root) {
        // mapBindings returns a one-slot array whose slot 0 is the recycler view, since no
        // includes or id lookups are declared.
        this(bindingComponent, root, mapBindings(bindingComponent, root, 1, 
            sIncludes, sViewsWithIds));
    }
    
    private RecyclerListBinding(DataBindingComponent bindingComponent, View root, Object[] bindings) {
        super(bindingComponent, root, 1
            , (RecyclerView) bindings[0]
            );
        // Clears the tag that mapBindings used to find the recycler view.
        this.recyclerView.setTag(null);

        setRootTag(root);
        invalidateAll();
    }
    
    @Override
    public void invalidateAll() {
        synchronized(this) {
                mDirtyFlags = 0x2L;
        }
        requestRebind();
    }
    
    @Override
    public boolean hasPendingBindings() {
        synchronized(this) {
            if (mDirtyFlags != 0) {
                return true;
            }
        }
        return false;
    }
    
    /**
     * Id BR.viewModel takes the list model. Other ids return false, and a value of the wrong type
     * throws ClassCastException.
     */
    @Override
    public boolean setVariable(int variableId, Object variable) {
        boolean variableSet = true;
        if (BR.viewModel == variableId) {
            setListViewModel((AccountOverviewViewModel) variable);
        }
        else {
            variableSet = false;
        }
        return variableSet;
    }
    
    @Override
    public void setListViewModel(AccountOverviewViewModel listViewModel) {
        this.listViewModel = listViewModel;
    }
    
    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        switch (localFieldId) {
            case 0 :
                return onChangeListViewModel((AccountOverviewViewModel) object, fieldId);
        }
        return false;
    }
    private boolean onChangeListViewModel(AccountOverviewViewModel listViewModel, int fieldId) {
        if (fieldId == BR._all) {
            synchronized(this) {
                    mDirtyFlags |= 0x1L;
            }
            return true;
        }
        return false;
    }
    
    @Override
    protected void executeBindings() {
        long dirtyFlags = 0;
        synchronized(this) {
            dirtyFlags = mDirtyFlags;
            mDirtyFlags = 0;
        }
    }
}
