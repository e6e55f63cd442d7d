/*
 * Binds a layout whose single bound view is a ViewPager, held as the inherited tabPager. A page
 * model passed through setVariable or setPageModel is stored in the inherited fixedTabsModel
 * field. executeBindings only takes and clears the dirty flags and writes nothing to the views.
 */
package de.lorbevex.ekz.onleihe.binding2;

import android.databinding.DataBindingComponent;
import android.databinding.ViewDataBinding;
import android.support.v4.view.ViewPager;
import android.util.SparseIntArray;
import android.view.View;

import de.lorbevex.ekz.onleihe.BR;
import de.lorbevex.ekz.onleihe.viewmodel.InfoPageViewModel;

public class PagerBinding extends FixedTabsBinding {
    private static final ViewDataBinding.IncludedLayouts sIncludes = null;
    private static final SparseIntArray sViewsWithIds = null;
    /**
     * Starts with all bits set. The constructor's invalidateAll sets 0x2, and 0x1 is set when
     * local field 0 reports a change.
     */
    private long mDirtyFlags = -1L;
    
    public PagerBinding(DataBindingComponent bindingComponent, View root) {
        // mapBindings returns a one-slot array whose slot 0 is the view pager; no includes or id
        // lookups are declared.
        this(bindingComponent, root, mapBindings(bindingComponent, root, 1, 
            sIncludes, sViewsWithIds));
    }
    
    private PagerBinding(DataBindingComponent bindingComponent, View root, Object[] bindings) {
        super(bindingComponent, root, 1
            , (ViewPager) bindings[0]
            );
        // Clears the tag that mapBindings used to find the pager.
        this.tabPager.setTag(null);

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
    
    @Override
    public boolean setVariable(int variableId, Object variable) {
        boolean variableSet = true;
        // Only BR.viewModel is accepted. Other ids return false, and a value of the wrong type
        // throws ClassCastException.
        if (BR.viewModel == variableId) {
            setPageModel((InfoPageViewModel) variable);
        }
        else {
            variableSet = false;
        }
        return variableSet;
    }
    
    public void setPageModel(InfoPageViewModel pageModel) {
        this.fixedTabsModel = pageModel;
    }
    
    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        switch (localFieldId) {
            case 0 :
                return onChangePageModel((InfoPageViewModel) object, fieldId);
        }
        return false;
    }
    private boolean onChangePageModel(InfoPageViewModel pageModel, int fieldId) {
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
