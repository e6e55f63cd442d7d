/*
 * Binds an animated cover layout whose root is a relative layout with four id-tagged children: the
 * document image, the context menu and two gradient views. The binding only locates these views
 * and hands them to the parent's fields. It has no variables, so executeBindings just clears the
 * dirty flags and changes no view.
 */
package de.lorbevex.ekz.onleihe.binding2;

import android.databinding.DataBindingComponent;
import android.databinding.ViewDataBinding;
import android.util.SparseIntArray;
import android.view.View;

public class DocumentItemBinding6 extends AnimatedCoverBinding  {
    
    private static final ViewDataBinding.IncludedLayouts sIncludes = null;
    private static final SparseIntArray sViewsWithIds;
    static {
        // Maps each child id to its slot in the bindings array. Slot 0 is the root, so the ids
        // take slots 1 to 4, and mapBindings is asked for 5 slots.
        sViewsWithIds = new SparseIntArray();
            sViewsWithIds.put(de.lorbevex.ekz.onleihe.R.id.ivDocumentImage, 1);
            sViewsWithIds.put(de.lorbevex.ekz.onleihe.R.id.ivContextMenu, 2);
            sViewsWithIds.put(de.lorbevex.ekz.onleihe.R.id.agvDummy1, 3);
            sViewsWithIds.put(de.lorbevex.ekz.onleihe.R.id.agvDummy2, 4);
    }
    
    // views
    private final android.widget.RelativeLayout rootLayout;
    private long dirtyFlags = -1L;

    public DocumentItemBinding6(DataBindingComponent bindingComponent, View root) {
        this(bindingComponent, root, mapBindings(bindingComponent, root, 5, sIncludes, sViewsWithIds));
    }
    private DocumentItemBinding6(DataBindingComponent bindingComponent, View root, Object[] bindings) {
        // The parent's argument order differs from the slot order. The two gradients come from
        // slots 3 and 4, the context menu from slot 2 and the document image from slot 1.
        super(bindingComponent, root, 0
            , (de.lorbevex.ekz.onleihe.view.AnimatedGradientView) bindings[3]
            , (de.lorbevex.ekz.onleihe.view.AnimatedGradientView) bindings[4]
            , (android.widget.ImageView) bindings[2]
            , (android.widget.ImageView) bindings[1]
            );
        this.rootLayout = (android.widget.RelativeLayout) bindings[0];
        this.rootLayout.setTag(null);
        setRootTag(root);
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized(this) {
            // The single bit stands for everything, but executeBindings only clears it, so
            // hasPendingBindings turns false after one pass.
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
            // Stores nothing and reports true for every variable id.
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
    }
}
