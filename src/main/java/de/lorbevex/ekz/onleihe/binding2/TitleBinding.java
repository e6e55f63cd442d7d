/*
 * Puts a SectionHeader's title into a single TextView. The header is not observed (the constructor
 * passes 0 slots), so a later change to its title shows only after setTitleItem is called again or
 * the binding is invalidated. Bit 0x1 marks a new header and 0x2 a full invalidation; either one
 * hits the 0x3 mask and rewrites the text.
 */
package de.lorbevex.ekz.onleihe.binding2;

import android.databinding.ViewDataBinding;
import android.databinding.adapters.TextViewBindingAdapter;
import android.util.SparseIntArray;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import de.lorbevex.ekz.onleihe.BR;

public class TitleBinding extends TitleBindingBase {
    
    private static final ViewDataBinding.IncludedLayouts sIncludes = null;
    private static final SparseIntArray sViewsWithIds = null;
    
    
    private long mDirtyFlags = -1L;
    private final LinearLayout rootLayout;
    
    public TitleBinding(android.databinding.DataBindingComponent bindingComponent, View root) {
        // Two views: the root LinearLayout in bindings[0] and the title TextView in bindings[1].
        this(bindingComponent, root, mapBindings(bindingComponent, root, 2, sIncludes, sViewsWithIds));
    }
    
    private TitleBinding(
            android.databinding.DataBindingComponent bindingComponent, View root, Object[] bindings) {
        super(bindingComponent, root, 0
                , (TextView) bindings[1]
        );
        this.rootLayout = (LinearLayout) bindings[0];
        this.rootLayout.setTag(null);
        this.titleView.setTag(null);
        setRootTag(root);
        // rebind dirty flags
        invalidateAll();
    }
    
    @Override
    public void invalidateAll() {
        synchronized (this) {
            // The value 2 falls in the 0x3 mask, so the title is rebound on the next pass.
            mDirtyFlags = 2;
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
        switch (variableId) {
            case BR.viewModel:
                setTitleItem((de.lorbevex.ekz.onleihe.viewmodel.SectionHeader) variable);
                return true;
        }
        return false;
    }
    
    public void setTitleItem(de.lorbevex.ekz.onleihe.viewmodel.SectionHeader TitleItem) {
        // No updateRegistration here: the header is stored but not listened to.
        this.titleItem = TitleItem;
        synchronized (this) {
            mDirtyFlags |= 0x1L;
        }
        notifyPropertyChanged(BR.viewModel);
        super.requestRebind();
    }
    
    @Override
    protected void executeBindings() {
        long dirtyFlags = 0;
        // Flags are read and cleared together under the lock.
        synchronized (this) {
            dirtyFlags = mDirtyFlags;
            mDirtyFlags = 0;
        }
        de.lorbevex.ekz.onleihe.viewmodel.SectionHeader TitleItem = titleItem;
        java.lang.String TitleItemTitle = null;
        
        if ((dirtyFlags & 0x3L) != 0) {
            
            
            // A null header leaves the title null, and null is what gets passed as the text.
            if (TitleItem != null) {
                // read titleItem.title
                TitleItemTitle = TitleItem.title;
            }
        }
        if ((dirtyFlags & 0x3L) != 0) {
            
            TextViewBindingAdapter.setText(this.titleView, TitleItemTitle);
        }
    }
    
    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        // No slots are observed, so field changes are never acted on.
        return false;
    }
}
