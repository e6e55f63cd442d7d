/*
 * Shows the document head: an included item binding fed with the theme and the document, plus a
 * text view holding the entry holder's description, inside a scroll view and a linear layout. The
 * setters register their model, set a dirty bit and request a rebind, and observed changes arrive
 * through onFieldChange and set bits in the same way. executeBindings takes the bits and rereads
 * the entry holder only when needed. It passes values to the included binding under separate
 * masks, then runs that binding's own pending work.
 */
package de.lorbevex.ekz.onleihe.binding2;

import android.databinding.DataBindingComponent;
import android.databinding.ViewDataBinding;
import android.databinding.adapters.TextViewBindingAdapter;
import android.support.v4.widget.NestedScrollView;
import android.util.SparseIntArray;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import de.lorbevex.ekz.onleihe.BR;
import de.lorbevex.ekz.onleihe.R;
import de.lorbevex.ekz.onleihe.viewmodel.DocumentDetailsViewModel;
import de.lorbevex.ekz.onleihe.viewmodel.SearchEntryViewModel;
import de.lorbevex.ekz.onleihe.viewmodel.ThemeViewModel;

/**
 * Binds the document head: the included item layout and a description text. Dirty bits: 0x1 info,
 * 0x2 entry holder replaced, 0x4 document, 0x8 entry holder field BR.description, 0x10 full rebind.
 */
public class DocumentHeadBinding extends AbstractTextBinding {

    private static final ViewDataBinding.IncludedLayouts sIncludes;
    private static final SparseIntArray sViewsWithIds;

    static {
        // There are four mapped entries. Index 1, the linear layout, contains one included layout,
        // and its binding is placed at index 3.
        sIncludes = new ViewDataBinding.IncludedLayouts(4);
        sIncludes.setIncludes(1, new String[]{"include_document_details_head"}, new int[]{3}, new int[]{R.layout.include_document_details_head});
        sViewsWithIds = null;
    }

    private final NestedScrollView scrollView;
    private final LinearLayout linearLayout;
    private final DocumentItemBaseBinding headBinding;
    /**
     * Starts with every bit set until invalidateAll in the constructor sets 0x10.
     */
    private long mDirtyFlags = -1L;

    public DocumentHeadBinding(DataBindingComponent bindingComponent, View root) {
        // The mapped array holds the scroll view at index 0, the linear layout at 1, the text view
        // at 2 and the included head binding at 3.
        this(bindingComponent, root, mapBindings(bindingComponent, root, 4, sIncludes, sViewsWithIds));
    }

    private DocumentHeadBinding(DataBindingComponent bindingComponent, View root, Object[] bindings) {
        // Declares three observed slots: 0 theme, 1 entry holder and 2 document.
        super(bindingComponent, root, 3, (TextView) bindings[2]);
        this.scrollView = (NestedScrollView) bindings[0];
        this.scrollView.setTag(null);
        this.linearLayout = (LinearLayout) bindings[1];
        this.linearLayout.setTag(null);
        this.headBinding = (DocumentItemBaseBinding) bindings[3];
        // Registering the head binding as contained ties it to this binding, which drives its bind
        // through executeBindingsOn.
        setContainedBinding(this.headBinding);
        this.textView.setTag(null);
        setRootTag(root);
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized (this) {
            mDirtyFlags = 0x10L;
        }
        // The included binding is invalidated as well, so a full rebind here also rebinds the
        // head.
        headBinding.invalidateAll();
        requestRebind();
    }

    @Override
    public boolean hasPendingBindings() {
        synchronized (this) {
            if (mDirtyFlags != 0) {
                return true;
            }
        }
        // Reports pending work even when only the included head has work and this binding's own
        // bits are clear.
        if (headBinding.hasPendingBindings()) {
            return true;
        }
        return false;
    }

    @Override
    public boolean setVariable(int variableId, Object variable) {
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
        // Observes the theme in slot 0. Its bit 0x1 selects the headBinding.setDocument call under
        // mask 0x11.
        updateRegistration(0, info);
        this.info = info;
        synchronized (this) {
            mDirtyFlags |= 0x1L;
        }
        notifyPropertyChanged(BR.themeVM);
        super.requestRebind();
    }

    @Override
    public void setDocument(DocumentDetailsViewModel document) {
        // Observes the new document in slot 2, so its changes arrive through onChangeDocument.
        updateRegistration(2, document);
        this.document = document;
        synchronized (this) {
            // Bit 0x4 is matched by masks 0x1e and 0x14, so both the text and the head's document
            // item are refreshed.
            mDirtyFlags |= 0x4L;
        }
        notifyPropertyChanged(BR.viewModel);
        super.requestRebind();
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        // Slot numbers match the updateRegistration calls. Unknown slots return false and cause no
        // rebind.
        switch (localFieldId) {
            case 0:
                return onChangeInfo((de.lorbevex.ekz.onleihe.viewmodel.ThemeViewModel) object, fieldId);
            case 1:
                return onChangeDescription((de.lorbevex.ekz.onleihe.viewmodel.SearchEntryViewModel) object, fieldId);
            case 2:
                return onChangeDocument((de.lorbevex.ekz.onleihe.viewmodel.DocumentDetailsViewModel) object, fieldId);
        }
        return false;
    }

    private boolean onChangeInfo(ThemeViewModel localInfo, int fieldId) {
        switch (fieldId) {
            case BR._all: {
                synchronized (this) {
                    mDirtyFlags |= 0x1L;
                }
                return true;
            }
        }
        return false;
    }

    /**
     * BR._all on the entry holder sets 0x2 and BR.description sets 0x8. Both affect only the text,
     * and other fields are ignored.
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
        de.lorbevex.ekz.onleihe.viewmodel.ThemeViewModel info = this.info;
        de.lorbevex.ekz.onleihe.viewmodel.SearchEntryViewModel documentDescription = null;
        DocumentDetailsViewModel document = this.document;

        // Copies and clears the bits under the lock, so a change that arrives mid-bind triggers
        // another pass.
        synchronized (this) {
            dirtyFlags = mDirtyFlags;
            mDirtyFlags = 0;
        }
        // 0x1e covers entry holder, document, field BR.description and full rebind. A null document
        // or a null entry holder produces null text.
        if (((dirtyFlags & 0x1eL) != 0)) {


            if (document != null) {
                // read document.entryHolder
                documentDescription = document.getEntryHolder();
            }
            // Follows the entry holder read now, so that its field BR.description changes reach
            // onChangeDescription as slot 1.
            updateRegistration(1, documentDescription);


                if (documentDescription != null) {
                    // read document.entryHolder.description
                    documentDescriptionDescription = documentDescription.getDescription();
                }
        }
            // 0x11 means theme or full rebind, and in that case the theme goes to the head's
            // setDocument. A document change alone gives 0x4 & 0x11 = 0, so the theme is not sent
            // again.
            if (((dirtyFlags & 0x11L) != 0)) {

                this.headBinding.setDocument(info);
            }
            // 0x14 means document or full rebind. An entry holder or description change alone (0x2
            // or 0x8) skips this, because only the text depends on those.
            if (((dirtyFlags & 0x14L) != 0)) {

                this.headBinding.setDocumentItem(document);
            }
            // Same mask as the read above, so the text always gets the value just computed.
            if (((dirtyFlags & 0x1eL) != 0)) {

                TextViewBindingAdapter.setText(this.textView, documentDescriptionDescription);
            }
            // Runs the included binding's pending bindings in the same pass, after its setters
            // were called, so it shows the values just passed to it.
            executeBindingsOn(headBinding);
    }
}
