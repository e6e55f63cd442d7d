/*
 * Exposes a drawer screen's DrawerLayout root, toolbar and content frame with no variables and no
 * observed data. The dirty-flag cycle still runs, but executeBindings only clears the pending flag
 * and sets nothing on the views.
 */
package de.lorbevex.ekz.onleihe.binding2;

import android.databinding.ViewDataBinding;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.Toolbar;
import android.util.SparseIntArray;
import android.view.View;
import android.widget.FrameLayout;

import de.lorbevex.ekz.onleihe.R;

public class DrawerBinding extends DrawerBindingBase {
    
    private static final ViewDataBinding.IncludedLayouts sIncludes = null;
    private static final SparseIntArray sViewsWithIds = new SparseIntArray();
    
    static {
        // Views with ids are collected by position: the toolbar goes into bindings[1] and the
        // container into bindings[2], with the root at bindings[0]. This is why mapBindings is
        // told to expect 3 views.
        sViewsWithIds.put(R.id.rmsdk__toolbar, 1);
        sViewsWithIds.put(R.id.rmsdk__view_container, 2);
    }
    
    private long mDirtyFlags = -1L;
    
    public DrawerBinding(android.databinding.DataBindingComponent bindingComponent, View root) {
        this(bindingComponent, root, mapBindings(bindingComponent, root, 3, sIncludes, sViewsWithIds));
    }
    
    private DrawerBinding(
            android.databinding.DataBindingComponent bindingComponent, View root, Object[] bindings) {
        // The 0 means no observation slots, so nothing is watched for changes.
        super(bindingComponent, root, 0
                , (DrawerLayout) bindings[0]
                , (Toolbar) bindings[1]
                , (FrameLayout) bindings[2]
        );
        this.drawerLayout.setTag(null);
        setRootTag(root);
        // rebind dirty flags
        invalidateAll();
    }
    
    @Override
    public void invalidateAll() {
        synchronized (this) {
            // Flag 1 only marks a pass as pending; hasPendingBindings stays true until
            // executeBindings clears it.
            mDirtyFlags = 1;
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
        // Reports every id as handled and keeps nothing of the value.
        return true;
    }
    
    @Override
    protected void executeBindings() {
        long dirtyFlags = 0;
        synchronized (this) {
            dirtyFlags = mDirtyFlags;
            mDirtyFlags = 0;
        }
    }
    
    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        return false;
    }
}
