/*
 * Binding for a layout whose only bound view is a BottomBarLayout at index 0, with no variables
 * and no observable slots. invalidateAll sets bit 1 and requests a rebind. executeBindings only
 * clears the flags without touching any view, so a rebind changes nothing on screen.
 */
package de.lorbevex.ekz.onleihe.binding2;

import android.databinding.ViewDataBinding;
import android.util.SparseIntArray;
import android.view.View;

import de.lorbevex.ekz.onleihe.view.BottomBarLayout;

public class BottomBarBinding2 extends BaseBinding {

    private static final ViewDataBinding.IncludedLayouts sIncludes = null;
    private static final SparseIntArray sViewsWithIds = null;
    private long mDirtyFlags = -1L;
    private final BottomBarLayout bottomBar;

    public BottomBarBinding2(android.databinding.DataBindingComponent bindingComponent, View view) {
        this(bindingComponent, view, mapBindings(bindingComponent, view, 1, sIncludes, sViewsWithIds));
    }

    private BottomBarBinding2(android.databinding.DataBindingComponent bindingComponent, View view, Object[] objects) {
        // Zero local fields, so onFieldChange is never given a slot and always returns false.
        super(bindingComponent, view, 0);
        this.bottomBar = (BottomBarLayout) objects[0];
        this.bottomBar.setTag(null);
        setRootTag(view);
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized (this) {
            this.mDirtyFlags = 1L;
        }
        super.requestRebind();
    }

    @Override
    public boolean hasPendingBindings() {
        synchronized (this) {
            return mDirtyFlags != 0L;
        }
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        return false;
    }

    @Override
    protected void executeBindings() {
        synchronized (this) {
            long dirtyFlags = this.mDirtyFlags;
            this.mDirtyFlags = 0L;
        }
    }

    @Override
    public boolean setVariable(int variableId, Object variable) {
        // Returns true for every variable id, and nothing is stored.
        return true;
    }
}
