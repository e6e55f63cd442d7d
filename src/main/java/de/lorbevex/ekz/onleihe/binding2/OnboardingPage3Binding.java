/*
 * Binds a layout with an image, a scroll view and a text view inside a root constraint container,
 * and declares no variables. mapBindings fills four slots that the private constructor casts into
 * the base fields before requesting the first bind. executeBindings only clears the dirty flag, so
 * all view content comes from the layout itself. setVariable returns true for every id.
 */
package de.lorbevex.ekz.onleihe.binding2;

import android.databinding.DataBindingComponent;
import android.databinding.ViewDataBinding;
import android.support.constraint.ConstraintLayout;
import android.util.SparseIntArray;
import android.view.View;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;

import de.lorbevex.ekz.onleihe.R;

public class OnboardingPage3Binding extends OnboardingPage3BaseBinding {

    private static final ViewDataBinding.IncludedLayouts includes = null;

    private static final SparseIntArray viewIds = new SparseIntArray();

    private long dirtyFlags = -1L;

    static {
        // Slots 1 to 3 come from these ids; slot 0, the root container, is located through its
        // tag.
        viewIds.put(R.id.image_p3, 1);
        viewIds.put(R.id.scrollView, 2);
        viewIds.put(R.id.tvText, 3);
    }

    public OnboardingPage3Binding(DataBindingComponent bindingComponent, View root) {
        this(bindingComponent, root, mapBindings(bindingComponent, root, 4, includes, viewIds));
    }

    private OnboardingPage3Binding(DataBindingComponent bindingComponent, View root, Object[] bindings) {
        super(bindingComponent, root, 0,
                (ImageView) bindings[1],
                (ConstraintLayout) bindings[0],
                (ScrollView) bindings[2],
                (TextView) bindings[3]
        );
        this.container.setTag(null);
        setRootTag(root);
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized (this) {
            // The single bit only drives hasPendingBindings; the next executeBindings clears it.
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
        // Any id is reported as set and the value is dropped.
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
