/*
 * Binds a document list item made of a title TextView and two included layouts, a head and a
 * bottom bar. A theme model and a details model are set from outside. The details model's entry
 * holder is looked up on each rebind and observed in its own slot, so a new holder or title
 * reaches the views without the item being set again. Setters and observers only raise dirty bits
 * under the lock. executeBindings consumes those bits, pushes values into both includes and then
 * runs their bindings in the same pass.
 */
package de.lorbevex.ekz.onleihe.binding2;

import android.databinding.DataBindingComponent;
import android.databinding.ViewDataBinding;
import android.databinding.adapters.TextViewBindingAdapter;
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
 * Dirty bits: 0x1 theme, 0x2 bottom bar, 0x4 entry holder, 0x8 documentItem, 0x10 entry holder
 * field BR.title, 0x20 full rebind.
 */
public class DocumentItemBinding extends DocumentItemBaseBinding {
    private static final ViewDataBinding.IncludedLayouts sIncludes;
    private static final SparseIntArray sViewsWithIds;

    static {
        // Tells mapBindings that view 0, the container, holds the head and bottom-bar includes,
        // which go into slots 2 and 3 of the bindings array.
        sIncludes = new ViewDataBinding.IncludedLayouts(4);
        sIncludes.setIncludes(0, new String[] { "include_document_item_head", "include_document_item_bottom_bar" }, new int[] { 2, 3 }, new int[] { R.layout.include_document_item_head, R.layout.include_document_item_bottom_bar });
        sViewsWithIds = null;
    }

    private final LinearLayout container;
    private final DocumentItemBottomBarBinding2 head;
    private long mDirtyFlags = -1;

    public DocumentItemBinding(DataBindingComponent bindingComponent, View root) {
        // mapBindings walks the inflated tree and returns 4 entries in this order: container,
        // title, head include and bottom-bar include.
        this(bindingComponent, root, mapBindings(bindingComponent, root, 4, sIncludes, sViewsWithIds));
    }

    private DocumentItemBinding(DataBindingComponent bindingComponent, View root, Object[] bindings) {
        super(bindingComponent, root, 4, (DocumentItemBottomBarBinding) bindings[3], (TextView) bindings[1]);
        this.head = (DocumentItemBottomBarBinding2) bindings[2];
        // Makes this binding the parent of the head include too, so both includes route their
        // rebind requests through it.
        setContainedBinding(this.head);
        this.container = (LinearLayout) bindings[0];
        // Clears the binding tags that mapBindings read. setRootTag then stores this binding on
        // the root view so it can be looked up later.
        this.container.setTag(null);
        this.title.setTag(null);
        setRootTag(root);
        // Schedules a first full bind, so every block in executeBindings runs once even before any
        // setter is called.
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized (this) {
            // Assigns rather than ORs, because the full-rebind bit alone already selects every
            // block: each mask in executeBindings includes 0x20.
            mDirtyFlags = 0x20;
        }
        head.invalidateAll();
        bottomBar.invalidateAll();
        requestRebind();
    }

    @Override
    public boolean hasPendingBindings() {
        synchronized (this) {
            if (mDirtyFlags != 0) {
                return true;
            }
        }
        if (head.hasPendingBindings()) {
            return true;
        }
        if (bottomBar.hasPendingBindings()) {
            return true;
        }
        return false;
    }

    @Override
    public boolean setVariable(int variableId, Object variable) {
        boolean variableSet = true;

        // Unknown ids return false so the caller knows the variable does not belong to this
        // layout. A null value still counts as set.
        if (BR.themeVM == variableId) {
            setDocument((ThemeViewModel) variable);
        }
        else if (BR.viewModel == variableId) {
            setDocumentItem((DocumentDetailsViewModel) variable);
        }
        else {
            variableSet = false;
        }

        return variableSet;
    }

    @Override
    public void setDocument(ThemeViewModel Document) {
        // Moves the slot-0 observer to the new theme model, so later whole-object changes on it
        // raise 0x1 through onChangeDocument.
        updateRegistration(0, Document);
        super.document = Document;
        synchronized (this) {
            mDirtyFlags |= 1;
        }
        notifyPropertyChanged(BR.themeVM);
        super.requestRebind();
    }

    @Override
    public void setDocumentItem(DocumentDetailsViewModel DocumentItem) {
        updateRegistration(3, DocumentItem);
        super.documentItem = DocumentItem;
        synchronized (this) {
            mDirtyFlags |= 8;
        }
        notifyPropertyChanged(BR.viewModel);
        super.requestRebind();
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        switch (localFieldId) {
            case 0:
                return onChangeDocument((ThemeViewModel) object, fieldId);

            case 1:
                return onChangeBottomBar((DocumentItemBottomBarBinding) object, fieldId);

            case 2:
                return onChangeTitleViewModel((SearchEntryViewModel) object, fieldId);

            case 3:
                return onChangeDocumentItem((DocumentDetailsViewModel) object, fieldId);
        }

        return false;
    }

    private boolean onChangeDocument(ThemeViewModel Document, int fieldId) {
        if (fieldId == BR._all) {
            synchronized (this) {
                mDirtyFlags |= 0x1;
            }
            return true;
        }
        return false;
    }

    private boolean onChangeBottomBar(DocumentItemBottomBarBinding DocumentInfoLayoutViewModel, int fieldId) {
        if (fieldId == BR._all) {
            synchronized (this) {
                mDirtyFlags |= 0x2;
            }
            return true;
        }
        return false;
    }

    /**
     * Only two fields matter here: BR._all marks the holder as replaced (0x4), and BR.title marks
     * only its title (0x10). Any other field returns false and triggers no rebind.
     */
    private boolean onChangeTitleViewModel(SearchEntryViewModel ViewModelSearchEntryResultSearchListViewModelEntryHolder, int fieldId) {
        if (fieldId == BR._all) {
            synchronized (this) {
                mDirtyFlags |= 0x4;
            }
            return true;
        }
        else if (fieldId == BR.title) {
            synchronized (this) {
                mDirtyFlags |= 0x10;
            }
            return true;
        }
        return false;
    }

    private boolean onChangeDocumentItem(DocumentDetailsViewModel DocumentItem, int fieldId) {
        if (fieldId == BR._all) {
            synchronized (this) {
                mDirtyFlags |= 0x8;
            }
            return true;
        }
        return false;
    }

    @Override
    protected void executeBindings() {
        long dirtyFlags = 0;

        // The flags are copied and cleared under the lock, so a change arriving while the views
        // are being set raises fresh bits and causes another pass.
        synchronized (this) {
            dirtyFlags = this.mDirtyFlags;
            this.mDirtyFlags = 0;
        }

        CharSequence titleViewModelTitle = null;
        ThemeViewModel document = this.document;
        DocumentDetailsViewModel documentItem = this.documentItem;
        SearchEntryViewModel titleViewModel = null;

            // The entry holder is read again when the item, the holder or field BR.title changes.
            // Registering slot 2 again moves the observer to the current holder.
            if (((dirtyFlags & 0x3cL) != 0)) {

                // With a null item the holder stays null, slot 2 is released, and both the title
                // and the includes receive null.
                if (documentItem != null) {
                    // read documentItem.entryHolder
                    titleViewModel = documentItem.getEntryHolder();
                }
                updateRegistration(2, titleViewModel);


                if (titleViewModel != null) {
                    // read documentItem.entryHolder.title
                    titleViewModelTitle = titleViewModel.getTitle();
                }
            }
        // These constants are applied only on a full rebind, that is, after invalidateAll.
        if ((dirtyFlags & 0x20L) != 0) {

                // api target 1

            this.bottomBar.setPreviewEnabled(true);
            this.head.setSelected(true);
        }
        // With mask 0x21, the theme reaches both includes when it is replaced, changes as a whole,
        // or on a full rebind.
        if ((dirtyFlags & 0x21L) != 0) {
            // api target 1

            this.bottomBar.setDocumentItem(document);
            this.head.setItem(document);
        }
        // Mask 0x2c leaves out 0x10, so a title-only change does not push the unchanged holder
        // into the includes again. Example: BR.title fires and the flags become 0x10; the 0x3c
        // blocks re-read and set the title, and this block is skipped.
        if ((dirtyFlags & 0x2cL) != 0) {
            // api target 1

            this.bottomBar.setItemModel(titleViewModel);
            this.head.setViewModel(titleViewModel);
        }
        if ((dirtyFlags & 0x3cL) != 0) {
            // api target 1

            TextViewBindingAdapter.setText(this.title, titleViewModelTitle);
        }
        // Runs the includes' pending bindings now, after the values above were handed to them, so
        // both show the same state in one pass.
        executeBindingsOn(head);
        executeBindingsOn(bottomBar);
    }
}
