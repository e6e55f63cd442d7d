/*
 * Binds a layout whose root is a CoordinatorLayout holding one RecyclerView, and exposes that list
 * through the inherited list field. The public constructor maps the two views from the root. The
 * private one casts them, clears the root's tag and queues a first pass. No variables or
 * observables are bound, so the dirty bit only records whether a pass is still pending.
 */
package de.lorbevex.ekz.onleihe.binding2;

import android.databinding.DataBindingComponent;
import android.databinding.ViewDataBinding;
import android.support.design.widget.CoordinatorLayout;
import android.support.v7.widget.RecyclerView;
import android.util.SparseIntArray;
import android.view.View;

import de.lorbevex.ekz.onleihe.R;

public class CoordinatorListBinding
        extends RecyclerViewBinding {

    private static final ViewDataBinding.IncludedLayouts includedLayouts = null;

    /**
     * Index 1 of the mapped views is the view with id recyclerView; index 0 is the root
     * coordinator.
     */
    private static final SparseIntArray viewsWithIds =
            new SparseIntArray();

    static {
        viewsWithIds.put(R.id.recyclerView, 1);
    }

    private final CoordinatorLayout coordinator;

    /**
     * -1 sets every bit until the constructor's invalidateAll replaces it with 0x1.
     */
    private long dirtyFlags = -1L;

    public CoordinatorListBinding(final DataBindingComponent bindingComponent, final View root) {
        this(bindingComponent, root,
                mapBindings(bindingComponent, root, 2, includedLayouts, viewsWithIds));
    }

    private CoordinatorListBinding(final DataBindingComponent bindingComponent, final View root,
                                   final Object[] bindings) {
        super(bindingComponent, root, 0,
                (RecyclerView) bindings[1]
        );
        this.coordinator = (CoordinatorLayout) bindings[0];
        this.coordinator.setTag(null);
        setRootTag(root);
        this.invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized (this) {
            this.dirtyFlags = 0x1L;
        }
        requestRebind();
    }

    @Override
    public boolean hasPendingBindings() {
        synchronized (this) {
            if (this.dirtyFlags != 0) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns true for any id, so a caller never sees a variable as foreign to this layout.
     */
    @Override
    public boolean setVariable(final int variableId, final Object variable) {
        return true;
    }

    @Override
    protected boolean onFieldChange(final int localFieldId, final Object object,
                                    final int fieldId) {
        return false;
    }

    @Override
    protected void executeBindings() {
        final long currentDirtyFlags;
        synchronized (this) {
            currentDirtyFlags = this.dirtyFlags;
            this.dirtyFlags = 0;
        }
    }

}
