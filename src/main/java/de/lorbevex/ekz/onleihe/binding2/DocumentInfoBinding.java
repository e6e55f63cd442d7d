/*
 * Binds the document info screen. The info layout receives the document's sections, the click
 * listener and the theme, and it is hidden while the document is busy or its state is visible. Two
 * included bindings receive the theme, the document and the document state. Setters and observed
 * changes set dirty bits. executeBindings takes those bits, derives extra local bits from the busy
 * flag and the state's visibility, and reads only the values whose masks are hit. It then writes
 * each target under its own mask and finally runs both included bindings.
 */
package de.lorbevex.ekz.onleihe.binding2;

import android.databinding.DataBindingComponent;
import android.databinding.ViewDataBinding;
import android.support.v4.widget.NestedScrollView;
import android.util.SparseIntArray;
import android.view.View;
import android.widget.FrameLayout;

import de.lorbevex.ekz.onleihe.BR;
import de.lorbevex.ekz.onleihe.R;
import de.lorbevex.ekz.onleihe.view.DocumentInfoLayout;
import de.lorbevex.ekz.onleihe.viewmodel.DocumentDetailsViewModel;
import de.lorbevex.ekz.onleihe.viewmodel.ThemeViewModel;
import de.lorbevex.ekz.onleihe.placeholder.Placeholder;

import java.util.List;

/**
 * Binds the document info screen: a scroll view, a frame, the info layout and two included
 * layouts. Dirty bits: 0x1 info, 0x2 document, 0x4 document field BR.placeholder or a state change,
 * 0x8 placeholder, 0x10 status, 0x20 and 0x40 document fields BR.loading and BR.sections, 0x80
 * state field BR.visible, 0x100 full rebind.
 */
public class DocumentInfoBinding extends AbstractDocumentInfoBinding {

    private static final ViewDataBinding.IncludedLayouts sIncludes;
    private static final SparseIntArray sViewsWithIds;

    static {
        // There are five mapped entries. Index 1, the frame, includes one layout whose binding
        // lands at index 3. Index 2, the info layout, includes one whose binding lands at index 4.
        sIncludes = new ViewDataBinding.IncludedLayouts(5);
        sIncludes.setIncludes(1, new String[]{"layout_placeholder"}, new int[]{3}, new
                int[]{R.layout.layout_placeholder});
        sIncludes.setIncludes(2, new String[]{"include_document_details_info_status"}, new int[]{4}, new
                int[]{R.layout.include_document_details_info_status});
        sViewsWithIds = null;
    }

    private final NestedScrollView scrollView;
    private final FrameLayout frameLayout;
    private final DualButtonBinding statusBinding;
    private final DocumentInfoLayout infoLayout;
    /**
     * Starts with every bit set until invalidateAll in the constructor sets 0x100.
     */
    private long mDirtyFlags = -1L;

    public DocumentInfoBinding(DataBindingComponent bindingComponent, View root) {
        this(bindingComponent, root, mapBindings(bindingComponent, root, 5, sIncludes, sViewsWithIds));
    }

    private DocumentInfoBinding(DataBindingComponent bindingComponent, View root, Object[] bindings) {
        // Declares four observed slots: 0 theme, 1 document, 2 document state and 3 placeholder
        // binding. bindings[4] is passed up as the placeholder binding.
        super(bindingComponent, root, 4, (PreviewButtonsBinding) bindings[4]);
        this.scrollView = (NestedScrollView) bindings[0];
        this.scrollView.setTag(null);
        this.frameLayout = (FrameLayout) bindings[1];
        this.frameLayout.setTag(null);
        // bindings[3] is the binding of the layout included in the frame.
        this.statusBinding = (DualButtonBinding) bindings[3];
        setContainedBinding(this.statusBinding);
        this.infoLayout = (DocumentInfoLayout) bindings[2];
        this.infoLayout.setTag(null);
        setRootTag(root);
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized (this) {
            // 0x100 is matched by every mask in executeBindings, so everything is rebound.
            mDirtyFlags = 0x100L;
        }
        // Both included bindings are invalidated too, so a full rebind reaches them as well.
        statusBinding.invalidateAll();
        placeholder.invalidateAll();
        requestRebind();
    }

    @Override
    public boolean hasPendingBindings() {
        synchronized (this) {
            if (mDirtyFlags != 0) {
                return true;
            }
        }
        // Reports pending work if this binding or either included binding has work.
        if (statusBinding.hasPendingBindings()) {
            return true;
        }
        if (placeholder.hasPendingBindings()) {
            return true;
        }
        return false;
    }

    @Override
    public boolean setVariable(int variableId, Object variable) {
        // Accepts three variable ids. Any other id returns false.
        switch (variableId) {
            case BR.themeVM:
                setInfo((de.lorbevex.ekz.onleihe.viewmodel.ThemeViewModel) variable);
                return true;
            case BR.itemClickListener:
                setStatus((de.lorbevex.ekz.onleihe.view.DocumentInfoLayout.OnInfoItemClickListener) variable);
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
        updateRegistration(0, info);
        this.info = info;
        synchronized (this) {
            mDirtyFlags |= 0x1L;
        }
        notifyPropertyChanged(BR.themeVM);
        super.requestRebind();
    }

    @Override
    public void setStatus(DocumentInfoLayout.OnInfoItemClickListener status) {
        // The listener is only stored, not observed. Bit 0x10 lies in 0x153, so the next bind
        // passes it to bindItems.
        this.status = status;
        synchronized (this) {
            mDirtyFlags |= 0x10L;
        }
        notifyPropertyChanged(BR.itemClickListener);
        super.requestRebind();
    }

    @Override
    public void setDocument(DocumentDetailsViewModel document) {
        // Observes the new document in slot 1 in place of the old one.
        updateRegistration(1, document);
        this.document = document;
        synchronized (this) {
            // Bit 0x2 is in every mask except 0x101, so a new document rereads busy, sections and
            // state and sends the document to the placeholder binding.
            mDirtyFlags |= 0x2L;
        }
        notifyPropertyChanged(BR.viewModel);
        super.requestRebind();
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        switch (localFieldId) {
            case 0:
                return onChangeInfo((de.lorbevex.ekz.onleihe.viewmodel.ThemeViewModel) object, fieldId);
            case 1:
                return onChangeDocument((de.lorbevex.ekz.onleihe.viewmodel.DocumentDetailsViewModel) object, fieldId);
            case 2:
                return onChangeSection((Placeholder) object, fieldId);
            case 3:
                return onChangePlaceholder((de.lorbevex.ekz.onleihe.binding2.PreviewButtonsBinding) object, fieldId);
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
     * Each field maps to its own bit, so only the dependent targets update. BR.placeholder sets
     * 0x4, for the state and visibility. BR.loading sets 0x20, for visibility only. BR.sections
     * sets 0x40, for the item list only.
     */
    private boolean onChangeDocument(DocumentDetailsViewModel localDocument, int fieldId) {
        switch (fieldId) {
            case BR._all: {
                synchronized (this) {
                    mDirtyFlags |= 0x2L;
                }
                return true;
            }
            case BR.placeholder: {
                synchronized (this) {
                    mDirtyFlags |= 0x4L;
                }
                return true;
            }
            case BR.loading: {
                synchronized (this) {
                    mDirtyFlags |= 0x20L;
                }
                return true;
            }
            case BR.sections: {
                synchronized (this) {
                    mDirtyFlags |= 0x40L;
                }
                return true;
            }
        }
        return false;
    }

    /**
     * A full change on the observed state sets 0x4, the same bit as the document's BR.placeholder,
     * so both reread the state. BR.visible sets 0x80, which appears only in 0x1a6 and so affects
     * only the layout visibility.
     */
    private boolean onChangeSection(Placeholder section, int fieldId) {
        switch (fieldId) {
            case BR._all: {
                synchronized (this) {
                    mDirtyFlags |= 0x4L;
                }
                return true;
            }
            case BR.visible: {
                synchronized (this) {
                    mDirtyFlags |= 0x80L;
                }
                return true;
            }
        }
        return false;
    }

    private boolean onChangePlaceholder(PreviewButtonsBinding placeholder, int fieldId) {
        switch (fieldId) {
            case BR._all: {
                synchronized (this) {
                    mDirtyFlags |= 0x8L;
                }
                return true;
            }
        }
        return false;
    }

    @Override
    protected void executeBindings() {
        long dirtyFlags = 0;
        boolean documentInBusy = false;
        de.lorbevex.ekz.onleihe.viewmodel.ThemeViewModel info = this.info;
        de.lorbevex.ekz.onleihe.view.DocumentInfoLayout.OnInfoItemClickListener status = this.status;
        List documentSections = null;
        Placeholder placeholder = null;
        DocumentDetailsViewModel document = this.document;
        int visibilityAny = 0;
        boolean sectionVisible = false;

        synchronized (this) {
            // Copies and clears the stored bits under the lock, so a change that arrives mid-bind
            // causes another pass.
            dirtyFlags = mDirtyFlags;
            mDirtyFlags = 0;
        }
        // 0x1f7 covers every stored bit except 0x8.
        if (((dirtyFlags & 0x1f7L) != 0)) {


            // 0x1a6 covers full rebind, visible, loading, state and document, which are all the
            // inputs to the info layout's visibility.
            if (((dirtyFlags & 0x1a6L) != 0)) {

                    if (document != null) {
                        // read document.busy
                        documentInBusy = document.isBusy();
                    }
                // 0x400 (busy) and 0x200 (not busy) exist only in this local copy and select the
                // branches below. They are never stored back.
                if (((dirtyFlags & 0x1a6L) != 0)) {
                    if (documentInBusy) {
                        dirtyFlags |= 0x400L;
                    } else {
                        dirtyFlags |= 0x200L;
                    }
                }
            }
            // 0x153 covers info, document, status, document field BR.sections and full rebind,
            // which are the inputs to bindItems.
            if (((dirtyFlags & 0x153L) != 0)) {

                    if (document != null) {
                        // read document.sections
                        documentSections = document.getSections();
                    }
            }
            // 0x106 covers full rebind, state and document. The state is reread and observed in
            // slot 2. With a null document, null is registered, which stops observing the previous
            // state.
            if (((dirtyFlags & 0x106L) != 0)) {

                if (document != null) {
                    // read document.state
                    placeholder = document.getState();
                }
                updateRegistration(2, placeholder);
            }
        }


            // The state's visible flag is read only when the document is not busy. The state is
            // read and observed here as well, because 0x106 may not be set; a lone BR.loading
            // change is one such case.
            if (((dirtyFlags & 0x200L) != 0)) {


                    if (document != null) {
                        // read document.state
                        placeholder = document.getState();
                    }
                updateRegistration(2, placeholder);


                    if (placeholder != null) {
                        // read placeholder.visible
                        sectionVisible = placeholder.isVisible();
                    }
            }
        // Example: BR.loading alone sets 0x20. If busy is true, 0x400 is added, sectionVisible
        // becomes true and the layout gets 8 (View.GONE). If busy is false and the state is not
        // visible, it gets 0 (View.VISIBLE). The sections and state targets are skipped, because
        // 0x20 is in neither 0x153 nor 0x106.
        if (((dirtyFlags & 0x1a6L) != 0)) {


            // the info layout is hidden while busy or while the placeholder is shown
            if (documentInBusy) {
                sectionVisible = true;
            }
            if (((dirtyFlags & 0x1a6L) != 0)) {
                if (sectionVisible) {
                    dirtyFlags |= 0x1000L;
                } else {
                    dirtyFlags |= 0x800L;
                }
            }
            if (sectionVisible) {
                visibilityAny = 8;
            } else {
                visibilityAny = 0;
            }
        }
            // 0x101 means theme or full rebind, and the theme goes to both included bindings.
            if (((dirtyFlags & 0x101L) != 0)) {

                this.placeholder.setDocumentItem(info);
                statusBinding.setViewModel(info);
            }
            // 0x102 means document or full rebind. A null document is passed on as null.
            if (((dirtyFlags & 0x102L) != 0)) {

                this.placeholder.setDocumentDetails(document);
            }
            if (((dirtyFlags & 0x106L) != 0)) {

                // Passes the state read under the same 0x106 mask above, or null when there is no
                // document.
                statusBinding.setItemModel(placeholder);
            }
            if ((dirtyFlags & 0x1a6L) != 0) {

                // Same mask as the one under which visibilityAny was computed, so the layout
                // always gets the freshly derived value.
                this.infoLayout.setVisibility(visibilityAny);
            }
            if ((dirtyFlags & 0x153L) != 0) {

                    DocumentInfoLayout.bindItems(this.infoLayout, documentSections,
                            status, info);
            }
            // Both included bindings run their pending bindings after receiving this pass's
            // values.
            executeBindingsOn(statusBinding);
            executeBindingsOn(this.placeholder);
    }
}
