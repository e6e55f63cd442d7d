/*
 * Binds a card view that includes the placeholder content layout, whose binding is held as an
 * animated cover binding. The card has no variables of its own. invalidateAll, hasPendingBindings
 * and executeBindings each forward to the included binding, so invalidating or rebinding the card
 * also covers the placeholder.
 */
package de.lorbevex.ekz.onleihe.binding2;

import android.databinding.DataBindingComponent;
import android.databinding.ViewDataBinding;
import android.util.SparseIntArray;
import android.view.View;

public class PlaceholderCardBinding extends BaseCardBinding  {
    
    private static final ViewDataBinding.IncludedLayouts sIncludes;
    private static final SparseIntArray sViewsWithIds;
    static {
        // The included-layout table has 2 slots. The entry for the root, slot 0, places the
        // placeholder content layout into slot 1, which is why mapBindings is asked for 2 slots.
        sIncludes = new ViewDataBinding.IncludedLayouts(2);
            sIncludes.setIncludes(0, new String[]{"list_item_placeholder_content"}, new int[]{1}, new int[]{de.lorbevex.ekz.onleihe.R.layout.list_item_placeholder_content});
        sViewsWithIds = null;
    }
    
    // views
    private final android.support.v7.widget.CardView cardView;
    private final de.lorbevex.ekz.onleihe.binding2.AnimatedCoverBinding placeholder;
    private long dirtyFlags = -1L;

    public PlaceholderCardBinding(DataBindingComponent bindingComponent, View root) {
        this(bindingComponent, root, mapBindings(bindingComponent, root, 2, sIncludes, sViewsWithIds));
    }
    private PlaceholderCardBinding(DataBindingComponent bindingComponent, View root, Object[] bindings) {
        super(bindingComponent, root, 0
            );
        this.placeholder = (de.lorbevex.ekz.onleihe.binding2.AnimatedCoverBinding) bindings[1];
        // The placeholder must be assigned before the invalidateAll call below, because
        // invalidateAll calls into it.
        setContainedBinding(this.placeholder);
        this.cardView = (android.support.v7.widget.CardView) bindings[0];
        this.cardView.setTag(null);
        setRootTag(root);
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized(this) {
            dirtyFlags = 0x1L;
        }
        // Propagates the invalidation so that the included cover is marked for rebinding too.
        this.placeholder.invalidateAll();
        requestRebind();
    }

    @Override
    public boolean hasPendingBindings() {
        synchronized(this) {
            if (dirtyFlags != 0) {
                return true;
            }
        }
        // Work is pending if either the card's own flag or the placeholder's bindings are pending.
        if (this.placeholder.hasPendingBindings()) {
            return true;
        }
        return false;
    }

    @Override
    public boolean setVariable(int variableId, Object variable) {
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
            dirtyFlags = this.dirtyFlags;
            this.dirtyFlags = 0;
        }
        // The card's own flag drives no view update. Only the included binding is executed here.
        executeBindingsOn(this.placeholder);
    }
}
