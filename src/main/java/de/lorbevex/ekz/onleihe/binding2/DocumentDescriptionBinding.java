/*
 * Shows the description of the document's entry holder in a text view inside a scroll view.
 * Setting the document observes it, marks it dirty and asks for a rebind. executeBindings then
 * reads the entry holder, observes it in slot 1 and writes its description. Changes on the
 * observed document or entry holder arrive through onFieldChange and set dirty bits in the same
 * way. setInfo only stores the theme model, and executeBindings never reads it.
 */
package de.lorbevex.ekz.onleihe.binding2;

import android.databinding.DataBindingComponent;
import android.databinding.ViewDataBinding;
import android.databinding.adapters.TextViewBindingAdapter;
import android.support.v4.widget.NestedScrollView;
import android.util.SparseIntArray;
import android.view.View;
import android.widget.TextView;

import de.lorbevex.ekz.onleihe.BR;
import de.lorbevex.ekz.onleihe.viewmodel.DocumentDetailsViewModel;
import de.lorbevex.ekz.onleihe.viewmodel.SearchEntryViewModel;
import de.lorbevex.ekz.onleihe.viewmodel.ThemeViewModel;

/**
 * Binds only a document's description into the text view. The dirty bits match
 * DocumentHeadBinding: 0x2 entry holder replaced, 0x4 document, 0x8 entry holder field
 * BR.description, 0x10 full rebind.
 */
public class DocumentDescriptionBinding extends AbstractTextBinding {

    private static final ViewDataBinding.IncludedLayouts sIncludes;
    private static final SparseIntArray sViewsWithIds;

    static {
        // There are no included layouts and no views looked up by id, so mapBindings finds the
        // views through their binding tags alone.
        sIncludes = null;
        sViewsWithIds = null;
    }

    private final NestedScrollView scrollView;
    /**
     * Starts with every bit set. The constructor's invalidateAll replaces this with 0x10 before
     * the first bind.
     */
    private long mDirtyFlags = -1L;

    public DocumentDescriptionBinding(DataBindingComponent bindingComponent, View root) {
        // mapBindings returns an array of two. Index 0 is the scroll view and index 1 is the text
        // view.
        this(bindingComponent, root, mapBindings(bindingComponent, root, 2, sIncludes, sViewsWithIds));
    }

    private DocumentDescriptionBinding(DataBindingComponent bindingComponent, View root,
            Object[] bindings) {
        // Declares three observed slots: 0 theme, 1 entry holder and 2 document, matching the
        // cases in onFieldChange.
        super(bindingComponent, root, 3, (TextView) bindings[1]);
        this.scrollView = (NestedScrollView) bindings[0];
        // Clears the binding tags once the views have been mapped.
        this.scrollView.setTag(null);
        this.textView.setTag(null);
        // Stores this binding on the root view so it can be found from that view later.
        setRootTag(root);
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized (this) {
            // Assigns rather than ORs. 0x10 on its own is matched by the 0x1e mask in
            // executeBindings, so everything is rebound.
            mDirtyFlags = 0x10L;
        }
        requestRebind();
    }

    @Override
    public boolean hasPendingBindings() {
        synchronized (this) {
            // Reports pending work whenever any dirty bit is set. This layout has no included
            // bindings to ask.
            if (mDirtyFlags != 0) {
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean setVariable(int variableId, Object variable) {
        // Returns true for the two ids this layout uses. Any other id returns false, so the caller
        // sees that it was not consumed.
        switch (variableId) {
            case BR.themeVM:
                setInfo((de.lorbevex.ekz.onleihe.viewmodel.ThemeViewModel) variable);
                return true;
            case BR.viewModel:
                setDocument((de.lorbevex.ekz.onleihe.viewmodel.DocumentDetailsViewModel) variable);
                return true;
            default:
                return false;
        }
    }

    @Override
    public void setInfo(ThemeViewModel info) {
        // Stores the model only. There is no registration, no dirty bit and no rebind request.
        this.info = info;
    }

    @Override
    public void setDocument(DocumentDetailsViewModel document) {
        // Observes the new document in slot 2 in place of the old one, so its property changes
        // reach onChangeDocument.
        updateRegistration(2, document);
        this.document = document;
        synchronized (this) {
            // Bit 0x4 lies inside the 0x1e mask, so the next executeBindings rereads the entry
            // holder and the text.
            mDirtyFlags |= 0x4L;
        }
        notifyPropertyChanged(BR.viewModel);
        super.requestRebind();
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        // Slot numbers are the ones passed to updateRegistration. An unknown slot returns false,
        // which means no rebind is needed.
        switch (localFieldId) {
            case 0:
                return onChangeInfo((de.lorbevex.ekz.onleihe.viewmodel.ThemeViewModel) object,
                        fieldId);
            case 1:
                return onChangeDescription(
                        (de.lorbevex.ekz.onleihe.viewmodel.SearchEntryViewModel) object, fieldId);
            case 2:
                return onChangeDocument(
                        (de.lorbevex.ekz.onleihe.viewmodel.DocumentDetailsViewModel) object,
                        fieldId);
        }
        return false;
    }

    private boolean onChangeInfo(ThemeViewModel localInfo, int fieldId) {
        switch (fieldId) {
            case BR._all: {
                synchronized (this) {
                    // Bit 0x1 lies outside the 0x1e mask, so a theme change alone leaves the text
                    // untouched.
                    mDirtyFlags |= 0x1L;
                }
                return true;
            }
        }
        return false;
    }

    /**
     * BR._all means the whole entry holder changed (0x2), and BR.description means only its
     * description changed (0x8). Both lead to the same text update. Any other field returns false
     * and is ignored.
     */
    private boolean onChangeDescription(SearchEntryViewModel localDescription, int fieldId) {
        switch (fieldId) {
            case BR._all: {
                synchronized (this) {
                    mDirtyFlags |= 0x2L;
                }
                return true;
            }
            case BR.description: {
                synchronized (this) {
                    mDirtyFlags |= 0x8L;
                }
                return true;
            }
        }
        return false;
    }

    private boolean onChangeDocument(DocumentDetailsViewModel localDocument, int fieldId) {
        switch (fieldId) {
            case BR._all: {
                synchronized (this) {
                    mDirtyFlags |= 0x4L;
                }
                return true;
            }
        }
        return false;
    }

    @Override
    protected void executeBindings() {
        long dirtyFlags = 0;
        java.lang.CharSequence documentDescriptionDescription = null;
        de.lorbevex.ekz.onleihe.viewmodel.SearchEntryViewModel documentDescription = null;
        de.lorbevex.ekz.onleihe.viewmodel.DocumentDetailsViewModel document = this.document;

        // Copies and clears the dirty bits under the lock, so a change that arrives during the
        // bind sets fresh bits for another pass instead of being lost.
        synchronized (this) {
            dirtyFlags = mDirtyFlags;
            mDirtyFlags = 0;
        }
        // Example: a description change alone sets 0x8, and 0x8 & 0x1e = 0x8, so the text is
        // rebound. A lone 0x1 gives 0 and is skipped.
        if (((dirtyFlags & 0x1eL) != 0)) {


            if (document != null) {
                // read document.entryHolder
                documentDescription = document.getEntryHolder();
            }
            // This runs even when documentDescription is null. Registering null stops observing
            // the previous entry holder.
            updateRegistration(1, documentDescription);


                // A null document or a null entry holder leaves the value null, and the text view
                // is set to null.
                if (documentDescription != null) {
                    // read document.entryHolder.description
                    documentDescriptionDescription = documentDescription.getDescription();
                }
        }
            // Uses the same mask as the read above, so the value computed there is always the one
            // written.
            if (((dirtyFlags & 0x1eL) != 0)) {

                TextViewBindingAdapter.setText(this.textView, documentDescriptionDescription);
            }
    }
}
