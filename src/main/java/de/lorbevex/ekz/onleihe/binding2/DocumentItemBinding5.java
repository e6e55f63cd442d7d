/*
 * Binds a card list item that wraps an included content layout. Its three view-model variables are
 * passed down to the included binding, and the card's elevation is derived from them. Setters and
 * change callbacks only set bits in mDirtyFlags and request a rebind; executeBindings later takes
 * and clears those bits under the same lock and updates just the parts they cover. The included
 * binding is invalidated, checked for pending work and executed together with this one, so the two
 * rebind as a pair.
 */
package de.lorbevex.ekz.onleihe.binding2;

import android.databinding.DataBindingComponent;
import android.databinding.ViewDataBinding;
import android.support.v7.widget.CardView;
import android.util.SparseIntArray;
import android.view.View;

import de.lorbevex.ekz.onleihe.BR;
import de.lorbevex.ekz.onleihe.R;
import de.lorbevex.ekz.onleihe.viewmodel.PositionedView;
import de.lorbevex.ekz.onleihe.viewmodel.SearchEntryViewModel;
import de.lorbevex.ekz.onleihe.viewmodel.SearchView2;
import de.lorbevex.ekz.onleihe.viewmodel.ThemeViewModel;

public class DocumentItemBinding5 extends AltDocumentItemContentBaseBinding {
    /**
     * Slot 0, the root card, includes the content layout, whose binding lands in slot 1 of the
     * mapped bindings array.
     */
    private static final ViewDataBinding.IncludedLayouts sIncludes;
    private static final SparseIntArray sViewsWithIds;

    static {
        sIncludes = new ViewDataBinding.IncludedLayouts(2);
        sIncludes.setIncludes(0,
                new String[]{"list_item_document_item_content"},
                new int[]{1},
                new int[]{R.layout.list_item_document_item_content});
        sViewsWithIds = null;
    }

    /**
     * Dirty bits: 0x1 included binding, 0x2 theme model, 0x4 search entry, 0x8 list model, 0x10
     * the entry's selected property, 0x20 full invalidation. Bits 0x40 to 0x200 are only set on
     * the local copy inside executeBindings. The -1 start value is replaced when the constructor
     * calls invalidateAll.
     */
    private long mDirtyFlags = -1L;
    // views
    private final CardView mboundView0;

    public DocumentItemBinding5(DataBindingComponent bindingComponent, View root) {
        // mapBindings walks the inflated tree and fills a two-slot array: the root card at 0 and
        // the included binding at 1.
        this(bindingComponent, root, mapBindings(bindingComponent, root, 2, sIncludes, sViewsWithIds));
    }

    private DocumentItemBinding5(DataBindingComponent bindingComponent, View root, Object[] bindings) {
        // Four observed local fields, matching ids 0 to 3 in onFieldChange.
        super(bindingComponent, root, 4
                , (DocumentItemBaseBinding2) bindings[1]
        );
        this.mboundView0 = (CardView) bindings[0];
        // Clears the view tag that mapBindings used to find this view.
        this.mboundView0.setTag(null);
        setRootTag(root);
        // Starts with a full rebind so the first pass writes every view.
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized (this) {
            // 0x20 falls inside every mask checked in executeBindings, so the next pass recomputes
            // everything.
            mDirtyFlags = 0x20L;
        }
        // The included layout must refresh too, otherwise its views would keep old values after a
        // full invalidation.
        this.contentBinding.invalidateAll();
        requestRebind();
    }

    @Override
    public boolean hasPendingBindings() {
        synchronized (this) {
            if (mDirtyFlags != 0) {
                return true;
            }
        }
        // Work pending only in the included binding still counts, because executeBindings is what
        // runs it.
        if (contentBinding.hasPendingBindings()) {
            return true;
        }
        return false;
    }

    @Override
    public boolean setVariable(int variableId, Object variable) {
        boolean variableSet = true;
        if (BR.themeVM == variableId) {
            setItem((ThemeViewModel) variable);
        } else if (BR.viewModel == variableId) {
            setDocument((SearchEntryViewModel) variable);
        } else if (BR.listViewModel == variableId) {
            setDetail((SearchView2) variable);
        } else {
            // Unknown ids return false so the caller can tell that this layout does not use that
            // variable.
            variableSet = false;
        }
        return variableSet;
    }

    public void setItem(final ThemeViewModel imageModel) {
        // Observes the theme model as local field 1, so its property changes arrive through
        // onFieldChange; the next two setters do the same with ids 2 and 3.
        updateRegistration(1, imageModel);
        this.imageModel = imageModel;
            synchronized(this) {
                mDirtyFlags |= 0x2L;
            }
            notifyPropertyChanged(BR.themeVM);
            super.requestRebind();
    }
    public void setDocument(final SearchEntryViewModel item) {
        updateRegistration(2, item);
        this.item = item;
            synchronized(this) {
                mDirtyFlags |= 0x4L;
            }
            notifyPropertyChanged(BR.viewModel);
            super.requestRebind();
    }
    public void setDetail(final SearchView2 bottomBarModel) {
        updateRegistration(3, bottomBarModel);
        this.bottomBarModel = bottomBarModel;
            synchronized(this) {
                mDirtyFlags |= 0x8L;
            }
            notifyPropertyChanged(BR.listViewModel);
            super.requestRebind();
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        // localFieldId is the slot given to updateRegistration: 0 included binding, 1 theme model,
        // 2 search entry, 3 list model. Handlers return true only for properties this layout
        // reacts to, which leads to a rebind.
        switch (localFieldId) {
            case 0 :
                return onChangeContent((DocumentItemBaseBinding2) object, fieldId);
            case 1 :
                return onChangeItem((ThemeViewModel) object, fieldId);
            case 2 :
                return onChangeDocument((SearchEntryViewModel) object, fieldId);
            case 3 :
                return onChangeDetail((SearchView2) object, fieldId);
        }
        return false;
    }
    private boolean onChangeContent(DocumentItemBaseBinding2 ContentBinding, int fieldId) {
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
    private boolean onChangeItem(ThemeViewModel ImageModel, int fieldId) {
        switch (fieldId) {
            case BR._all: {
                synchronized (this) {
                        mDirtyFlags |= 0x2L;
                }
                return true;
            }
        }
        return false;
    }
    private boolean onChangeDocument(SearchEntryViewModel Item, int fieldId) {
        switch (fieldId) {
            case BR._all: {
                synchronized (this) {
                        mDirtyFlags |= 0x4L;
                }
                return true;
            }
            // Only the entry's selected property gets its own bit, since selection alone feeds the
            // elevation.
            case BR.selected: {
                synchronized (this) {
                        mDirtyFlags |= 0x10L;
                }
                return true;
            }
        }
        return false;
    }
    private boolean onChangeDetail(SearchView2 BottomBarModel, int fieldId) {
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
        synchronized(this) {
            // Copying and clearing under the lock means changes made while this pass runs set
            // fresh bits for the next pass instead of being lost.
            dirtyFlags = mDirtyFlags;
            mDirtyFlags = 0;
        }
        final ThemeViewModel imageModel = this.imageModel;
        final SearchEntryViewModel item = this.item;
        final SearchView2 bottomBarModel = this.bottomBarModel;

        // True when the list model is not a PositionedView, which includes null because instanceof
        // is false for null. 0x3c covers entry, list model, selected property and full
        // invalidation.
        final boolean detailNull = ((dirtyFlags & 0x3cL) != 0)
                ? !(bottomBarModel instanceof PositionedView)
                : false;
        // Dirty flag control.
        if ((dirtyFlags & 0x3cL) != 0) {
            if (detailNull) {
                dirtyFlags |= 0x200L /* 512 */;
            } else {
                dirtyFlags |= 0x100L /* 256 */;
            }
        }
        // isSelected is read only on the PositionedView branch (bit 0x100); otherwise selected
        // stays false and detailNull already decides the elevation.
        final boolean selected = ((dirtyFlags & 0x100L) != 0 && item != null)
                ? item.isSelected() : false;

        // Dirty flag control.
        float elevation = 0f;
        if ((dirtyFlags & 0x3cL) != 0) {
            dirtyFlags |= (detailNull || selected) ? 0x80L : 0x40L;
            // Example: a PositionedView list model with an unselected entry gets the unselected
            // elevation, and a null entry counts as unselected. A null list model or one of any
            // other type gets the full card elevation.
            elevation = (detailNull || selected) ? mboundView0.getResources().getDimension(R.dimen.list_item_document_item_card_elevation) : mboundView0.getResources().getDimension(R.dimen.list_item_document_item_card_elevation_unselected);
        }
        // BottomBarModel
        if ((dirtyFlags & 0x28L) != 0) {
            // 0x28 means the list model changed or a full invalidation; the next two blocks use
            // 0x22 for the theme and 0x24 for the entry.
            contentBinding.setBottomBarModel(bottomBarModel);
        }
        // ImageModel
        if ((dirtyFlags & 0x22L) != 0) {
            contentBinding.setImageModel(imageModel);
        }
        // Item
        if ((dirtyFlags & 0x24L) != 0) {
            contentBinding.setItem(item);
        }

        if ((dirtyFlags & 0x3cL) != 0) {
            this.mboundView0.setCardElevation(elevation);
        }
        // Runs the included binding now, after its variables were set above, so it binds with the
        // new values.
        executeBindingsOn(contentBinding);
    }
}
