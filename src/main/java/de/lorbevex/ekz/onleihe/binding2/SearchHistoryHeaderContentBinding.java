/*
 * Binds the history header layout, whose root is a single text view. The layout has no variables
 * and no observed fields. The binding therefore only clears the root's tag and sets the root tag,
 * and running the bindings just clears the dirty flag without changing any view.
 */
package de.lorbevex.ekz.onleihe.binding2;

import android.databinding.DataBindingComponent;
import android.databinding.ViewDataBinding;
import android.util.SparseIntArray;
import android.view.View;

public class SearchHistoryHeaderContentBinding extends SearchHistoryHeaderBinding  {
    
    private static final ViewDataBinding.IncludedLayouts sIncludes = null;
    private static final SparseIntArray sViewsWithIds = null;
    
    // views
    private final android.widget.TextView textView;
    private long dirtyFlags = -1L;

    public SearchHistoryHeaderContentBinding(DataBindingComponent bindingComponent, View root) {
        // There is only one slot to map: slot 0 is the root text view, and no ids or includes are
        // listed.
        this(bindingComponent, root, mapBindings(bindingComponent, root, 1, sIncludes, sViewsWithIds));
    }
    private SearchHistoryHeaderContentBinding(DataBindingComponent bindingComponent, View root, Object[] bindings) {
        super(bindingComponent, root, 0
            );
        this.textView = (android.widget.TextView) bindings[0];
        this.textView.setTag(null);
        setRootTag(root);
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized(this) {
            // Any pending state collapses to this one bit, which the next pass clears.
            dirtyFlags = 0x1L;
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
    public boolean setVariable(int variableId, Object variable) {
            // No variables exist, so every id is reported as set while nothing is stored.
            return true;
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        switch (localFieldId) {
        }
        return false;
    }

    @Override
    protected void executeBindings() {
        long dirtyFlags = 0;
        synchronized(this) {
            // Clearing the flags here is what makes hasPendingBindings return false after a pass.
            dirtyFlags = this.dirtyFlags;
            this.dirtyFlags = 0;
        }
    }
}
