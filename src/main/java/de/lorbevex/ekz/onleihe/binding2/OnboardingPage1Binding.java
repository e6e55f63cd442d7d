/*
 * Binds a layout that declares no variables. The constructor maps three views, the root constraint
 * layout, an image and a scroll view, into the ConstraintScrollBinding fields and requests one
 * initial bind. Because nothing is bound, executeBindings only takes and clears the dirty flag.
 * setVariable reports every id as handled without storing anything.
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

public class OnboardingPage1Binding extends ConstraintScrollBinding {

    private static final ViewDataBinding.IncludedLayouts includes = null;
    private static final SparseIntArray viewIds = new SparseIntArray();
    private long dirtyFlags = -1L;

    static {
        // Only the image and scroll view come from ids; slot 0, the root constraint layout, is
        // found through its tag.
        viewIds.put(R.id.image_p1, 1);
        viewIds.put(R.id.scrollView, 2);
    }

    public OnboardingPage1Binding(DataBindingComponent bindingComponent, View root) {
        this(bindingComponent, root, mapBindings(bindingComponent, root, 3, includes, viewIds));
    }

    private OnboardingPage1Binding(DataBindingComponent bindingComponent, View root, Object[] bindings) {
        super(bindingComponent, root, 0,
                (ImageView) bindings[1],
                (ConstraintLayout) bindings[0],
                (ScrollView) bindings[2]
        );
        this.constraintLayout.setTag(null);
        setRootTag(root);
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized (this) {
            // Bit 0x1 only makes hasPendingBindings report true until the next executeBindings
            // clears it.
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
        // Returns true for any id and discards the value, so callers cannot tell an unknown id
        // apart.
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
