/*
 * Binds the add-more list item, which is a root frame layout holding a button. The button's click
 * listener is the binding's only variable. Setting the listener marks dirty bit 0x1 and requests a
 * rebind. executeBindings later reads and clears the bits under the lock and passes the listener
 * to the button. invalidateAll marks bit 0x2, so the first pass after construction also sets the
 * listener, even while it is still null.
 */
package de.lorbevex.ekz.onleihe.binding2;

import android.databinding.DataBindingComponent;
import android.databinding.ViewDataBinding;
import android.util.SparseIntArray;
import android.view.View;

import de.lorbevex.ekz.onleihe.BR;

public class AddMoreBinding extends AbstractAddMoreBinding  {
    
    private static final ViewDataBinding.IncludedLayouts sIncludes = null;
    private static final SparseIntArray sViewsWithIds = null;
    
    // views
    private final android.widget.FrameLayout frameLayout;
    /**
     * Dirty bits are 0x1 for a listener change and 0x2 for everything. The field starts at -1,
     * which has all bits set, and the constructor replaces that with 0x2 through invalidateAll.
     */
    private long dirtyFlags = -1L;

    public AddMoreBinding(DataBindingComponent bindingComponent, View root) {
        // mapBindings walks the root view for 2 slots. Slot 0 is the root frame and slot 1 is the
        // button, and no ids or includes are listed.
        this(bindingComponent, root, mapBindings(bindingComponent, root, 2, sIncludes, sViewsWithIds));
    }
    private AddMoreBinding(DataBindingComponent bindingComponent, View root, Object[] bindings) {
        super(bindingComponent, root, 0
            , (de.datagroup.android.view.CustomFontButton) bindings[1]
            );
        this.frameLayout = (android.widget.FrameLayout) bindings[0];
        this.frameLayout.setTag(null);
        this.addMoreButton.setTag(null);
        setRootTag(root);
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized(this) {
            // This plain assignment drops any pending 0x1 bit. That costs nothing, because 0x2
            // alone already passes the 0x3 test in executeBindings.
            dirtyFlags = 0x2L;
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
        boolean variableSet = true;
        // BR.clickListener is the click listener variable. Any other id returns false and changes
        // nothing.
        if (BR.clickListener == variableId) {
            setClickListener((android.view.View.OnClickListener) variable);
        }
        else {
            variableSet = false;
        }
            return variableSet;
    }

    @Override
    public void setClickListener(android.view.View.OnClickListener clickListener) {
        this.clickListener = clickListener;
        synchronized(this) {
            // The flag is set under the same lock that executeBindings uses to read and clear the
            // bits. A listener set during a pass is therefore kept for the next pass.
            dirtyFlags |= 0x1L;
        }
        notifyPropertyChanged(BR.clickListener);
        super.requestRebind();
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        // The local field count is 0, so no observable is registered and every change callback
        // returns false.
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
        android.view.View.OnClickListener clickListener = this.clickListener;
        // 0x3 covers the listener bit and the invalidate-all bit. For example, setClickListener
        // alone leaves 0x1, and 0x1 & 0x3 = 0x1, so the button receives the new listener.
        if ((dirtyFlags & 0x3L) != 0) {
            this.addMoreButton.setOnClickListener(clickListener);
        }
    }
}
