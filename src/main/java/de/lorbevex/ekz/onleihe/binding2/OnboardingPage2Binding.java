/*
 * Binds a layout without variables. The constructor maps the root constraint container, an image
 * and a scroll view into the base fields, clears the container's tag and requests one initial
 * bind. Since no expression is bound, executeBindings only snapshots and clears the dirty flag.
 * setVariable accepts every id and ignores the value.
 */
package de.lorbevex.ekz.onleihe.binding2;

import android.databinding.DataBindingComponent;
import android.databinding.ViewDataBinding;
import android.support.constraint.ConstraintLayout;
import android.util.SparseIntArray;
import android.view.View;
import android.widget.ImageView;
import android.widget.ScrollView;

import de.lorbevex.ekz.onleihe.R;

public class OnboardingPage2Binding extends OnboardingPage2BaseBinding {

    private static final ViewDataBinding.IncludedLayouts includes = null;

    private static final SparseIntArray viewIds = new SparseIntArray();

    private long dirtyFlags = -1L;

    static {
        // Slot 0, the root container, is not listed and is found by its tag; these ids fill slots
        // 1 and 2.
        viewIds.put(R.id.image_p2, 1);
        viewIds.put(R.id.scrollView, 2);
    }

    public OnboardingPage2Binding(DataBindingComponent bindingComponent, View root) {
        this(bindingComponent, root, mapBindings(bindingComponent, root, 3, includes, viewIds));
    }

    private OnboardingPage2Binding(DataBindingComponent bindingComponent, View root, Object[] bindings) {
        super(bindingComponent, root, 0,
                (ImageView) bindings[1],
                (ConstraintLayout) bindings[0],
                (ScrollView) bindings[2]
        );
        this.container.setTag(null);
        setRootTag(root);
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized (this) {
            // 0x1 marks a pending pass for hasPendingBindings; executeBindings resets it to 0
            // without touching any view.
            dirtyFlags = 0x1;
        }
        requestRebind();
    }

    @Override
    public boolean hasPendingBindings() {
        synchronized (this) {
            if (dirtyFlags != 0) {
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean setVariable(int variableId, Object variable) {
        // Reports success for any id, known or not, and keeps nothing.
        return true;
    }

    @Override
    protected void executeBindings() {
        long dirtyFlags = 0;
        synchronized (this) {
            dirtyFlags = this.dirtyFlags;
            this.dirtyFlags = 0;
        }
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        return false;
    }

}
