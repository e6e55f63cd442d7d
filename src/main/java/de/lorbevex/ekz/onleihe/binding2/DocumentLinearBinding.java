/*
 * Binds a layout whose only view is its root linear layout and which accepts a document view
 * model. setDocument stores the model without observing it or requesting a rebind. executeBindings
 * only takes and clears the dirty bits and writes nothing to the view.
 */
package de.lorbevex.ekz.onleihe.binding2;

import android.databinding.DataBindingComponent;
import android.databinding.ViewDataBinding;
import android.util.SparseIntArray;
import android.view.View;
import android.widget.LinearLayout;

import de.lorbevex.ekz.onleihe.BR;
import de.lorbevex.ekz.onleihe.viewmodel.DocumentDetailsViewModel;

/**
 * Binding for a single linear layout. Only variable id BR.viewModel is accepted, and every other id
 * returns false.
 */
public class DocumentLinearBinding extends AbstractDocumentBinding {

    private static final ViewDataBinding.IncludedLayouts sIncludes;
    private static final SparseIntArray sViewsWithIds;

    static {
        sIncludes = null;
        sViewsWithIds = null;
    }

    private final LinearLayout linearLayout;
    /**
     * Starts with every bit set until invalidateAll in the constructor sets 0x2.
     */
    private long mDirtyFlags = -1L;

    public DocumentLinearBinding(DataBindingComponent bindingComponent, View root) {
        // Only one view is mapped: the root linear layout at index 0.
        this(bindingComponent, root, mapBindings(bindingComponent, root, 1, sIncludes, sViewsWithIds));
    }

    private DocumentLinearBinding(DataBindingComponent bindingComponent, View root,
            Object[] bindings) {
        // Declares one observed slot, 0, which onFieldChange treats as the document.
        super(bindingComponent, root, 1);
        this.linearLayout = (LinearLayout) bindings[0];
        this.linearLayout.setTag(null);
        setRootTag(root);
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized (this) {
            // Assigns 0x2 as the full-rebind bit. hasPendingBindings stays true until
            // executeBindings clears it.
            mDirtyFlags = 0x2L;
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
            // Only BR.viewModel is consumed here, and it goes to setDocument.
            case BR.viewModel:
                setDocument((de.lorbevex.ekz.onleihe.viewmodel.DocumentDetailsViewModel) variable);
                return true;
            default:
                return false;
        }
    }

    public void setDocument(DocumentDetailsViewModel document) {
        this.document = document;
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        switch (localFieldId) {
            case 0:
                return onChangeDocument(
                        (de.lorbevex.ekz.onleihe.viewmodel.DocumentDetailsViewModel) object,
                        fieldId);
        }
        return false;
    }

    private boolean onChangeDocument(DocumentDetailsViewModel localDocument, int fieldId) {
        switch (fieldId) {
            // A full change sets 0x1 and returns true, which makes the base class schedule a
            // rebind.
            case BR._all: {
                synchronized (this) {
                    mDirtyFlags |= 0x1L;
                }
                return true;
            }
        }
        return false;
    }

    @Override
    protected void executeBindings() {
        long dirtyFlags = 0;

        synchronized (this) {
            // Clearing the bits here is the only work done, and afterwards hasPendingBindings
            // returns false.
            dirtyFlags = mDirtyFlags;
            mDirtyFlags = 0;
        }
    }
}
