/*
 * Binds one header row. The item's title goes into a TextView, and its separator flag decides
 * whether a divider view is shown. setItem ORs in bit 0x1 and invalidateAll sets bit 0x2, and both
 * request a rebind. executeBindings takes and clears the flags under the lock and rewrites both
 * views when either bit is set. The item field it reads is inherited, since this class does not
 * declare one.
 */
package de.lorbevex.ekz.onleihe.binding2;

import android.databinding.DataBindingComponent;
import android.databinding.ViewDataBinding;
import android.util.SparseIntArray;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import de.lorbevex.ekz.onleihe.BR;
import de.lorbevex.ekz.onleihe.viewmodel.LibraryItem;

public class HeaderItemBinding extends FilterStateBinding {

    private static final ViewDataBinding.IncludedLayouts sIncludes = null;
    private static final SparseIntArray sViewsWithIds = null;
    /**
     * Starts as -1 so every bit is set and the first pass writes all views. It is only read or
     * written while holding this object's lock.
     */
    private long dirtyFlags = -1L;
    private final FrameLayout container;
    private final TextView titleView;
    private final View divider;

    public HeaderItemBinding(DataBindingComponent bindingComponent, View view) {
        // mapBindings collects the layout's three tagged views into an array, which the private
        // constructor unpacks by index.
        this(bindingComponent, view, ViewDataBinding.mapBindings(bindingComponent, view, 3, sIncludes, sViewsWithIds));
    }

    private HeaderItemBinding(DataBindingComponent bindingComponent, View view, Object[] bindings) {
        // There are no observable slots, so onFieldChange has nothing to dispatch and always
        // returns false.
        super(bindingComponent, view, 0);
        this.container = (FrameLayout) bindings[0];
        this.container.setTag(null);
        this.titleView = (TextView) bindings[1];
        this.titleView.setTag(null);
        this.divider = (View) bindings[2];
        this.divider.setTag(null);
        this.setRootTag(view);
        // Schedules the first bind so the views reflect the current item.
        this.invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized(this) {
            // This assigns rather than ORs; bit 0x2 alone is enough because every check in
            // executeBindings tests the mask 0x3.
            dirtyFlags = 0x2L;
        }
        this.requestRebind();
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
        // BR.viewModel is the item's variable id and must match the id passed to
        // notifyPropertyChanged in setItem.
        if (BR.viewModel == variableId) {
            setItem((LibraryItem) variable);
        } else {
            variableSet = false;
        }
        return variableSet;
    }

    public void setItem(LibraryItem item) {
        this.item = item;
        synchronized(this) {
            dirtyFlags |= 0x1L;
        }
        notifyPropertyChanged(BR.viewModel);
        super.requestRebind();
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        switch (localFieldId) {
        default:
            return false;
        }
    }

    @Override
    protected void executeBindings() {
        long dirtyFlags = 0;
        synchronized(this) {
            // Snapshotting and clearing under the lock means a setter called during this pass
            // marks bits for the next pass instead of being lost.
            dirtyFlags = this.dirtyFlags;
            this.dirtyFlags = 0;
        }
        java.lang.String itemTitle = null;
        LibraryItem item = this.item;
        boolean itemHasSeparator = false;
        int dividerVisibility = 0;

        if ((dirtyFlags & 0x3L) != 0) {

            // With no item the title stays null and the separator flag false, so the text is
            // cleared and the divider hidden.
            if (item != null) {
                // read item.title
                itemTitle = item.title;
                // read item.hasSeparator
                itemHasSeparator = item.hasSeparator;
            }
            if ((dirtyFlags & 0x3L) != 0) {
                if (itemHasSeparator) {
                    dirtyFlags |= 0x8L;
                } else {
                    dirtyFlags |= 0x4L;
                }
            }


            // read item.hasSeparator ? View.VISIBLE : View.GONE
            dividerVisibility = ((itemHasSeparator)) ? View.VISIBLE : View.GONE;
        }
        // Example: an item titled "News" with hasSeparator true shows "News" and a VISIBLE
        // divider; with hasSeparator false the divider is GONE and takes no space in the layout.
        if ((dirtyFlags & 0x3L) != 0) {

            android.databinding.adapters.TextViewBindingAdapter.setText(this.titleView, itemTitle);
            this.divider.setVisibility(dividerVisibility);
        }
    }
}
