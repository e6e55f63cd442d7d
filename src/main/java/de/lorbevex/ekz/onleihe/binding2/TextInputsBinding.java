/*
 * Binds a ThemeViewModel to two text inputs: its primary color sets both text colors, its search
 * field background goes on the first input, and its text field background on the second. setItem
 * or setVariable stores the model and marks it dirty. Changes from the model or its three
 * observables arrive through onFieldChange, which sets one dirty bit per source. executeBindings
 * then takes and clears the bits under the lock, re-registers the observables it reads and updates
 * only the views whose mask matches.
 */
package de.lorbevex.ekz.onleihe.binding2;

import android.databinding.DataBindingComponent;
import android.databinding.ObservableField;
import android.databinding.ObservableInt;
import android.databinding.ViewDataBinding;
import android.graphics.drawable.Drawable;
import android.support.design.widget.TextInputEditText;
import android.util.SparseIntArray;
import android.view.View;
import android.widget.LinearLayout;

import de.lorbevex.ekz.onleihe.BR;
import de.lorbevex.ekz.onleihe.viewmodel.ThemeViewModel;

public class TextInputsBinding
        extends TextInputBinding {

    private static final ViewDataBinding.IncludedLayouts includedLayouts = null;

    private static final SparseIntArray viewsWithIds = null;

    private final LinearLayout container;

    /**
     * Bits are 0x1 primary color, 0x2 model, 0x4 search field background, 0x8 text field
     * background and 0x10 full invalidate; -1 sets all of them until the constructor's
     * invalidateAll.
     */
    private long dirtyFlags = -1L;

    public TextInputsBinding(final DataBindingComponent bindingComponent, final View root) {
        this(bindingComponent, root,
                mapBindings(bindingComponent, root, 3, includedLayouts, viewsWithIds));
    }

    private TextInputsBinding(final DataBindingComponent bindingComponent, final View root,
                              final Object[] bindings) {
        // Four local field slots match the ids 0 to 3 used by onFieldChange and
        // updateRegistration; bindings[2] is the first input and bindings[1] the second.
        super(bindingComponent, root, 4,
                (TextInputEditText) bindings[2],
                (TextInputEditText) bindings[1]
        );
        this.firstInput.setTag(null);
        this.secondInput.setTag(null);
        this.container = (LinearLayout) bindings[0];
        this.container.setTag(null);
        setRootTag(root);
        // Sets only the full-invalidate bit, which every mask in executeBindings contains, so the
        // first pass applies every view property.
        this.invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized (this) {
            this.dirtyFlags = 0x10L;
        }
        requestRebind();
    }

    @Override
    public boolean hasPendingBindings() {
        synchronized (this) {
            if (this.dirtyFlags != 0) {
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean setVariable(final int variableId, final Object variable) {
        // Only BR.themeVM is accepted; false for any other id tells the caller the variable is not
        // part of this layout.
        switch (variableId) {
            case BR.themeVM:
                setItem((ThemeViewModel) variable);
                return true;
        }
        return false;
    }

    public void setItem(
            final ThemeViewModel Item) {
        // Slot 1 now listens to the new model, dropping the previous one, so its changes reach
        // onChangeItem.
        updateRegistration(1, Item);
        this.item = Item;
        synchronized (this) {
            this.dirtyFlags |= 0x2L;
        }
        notifyPropertyChanged(BR.themeVM);
        super.requestRebind();
    }

    @Override
    protected boolean onFieldChange(final int localFieldId, final Object object,
                                    final int fieldId) {
        // Slot numbers match the updateRegistration calls: 0 color, 1 model, 2 search field
        // background, 3 text field background. Each handler reacts only to BR._all and returns
        // false otherwise, so no rebind is requested.
        switch (localFieldId) {
            case 0:
                return onChangeItemColor(
                        (ObservableInt) object, fieldId);
            case 1:
                return onChangeItem(
                        (ThemeViewModel) object, fieldId);
            case 2:
                return onChangeLeftIcon(
                        (ObservableField) object, fieldId);
            case 3:
                return onChangeRightIcon(
                        (ObservableField) object, fieldId);
        }
        return false;
    }

    private boolean onChangeItemColor(
            final ObservableInt ItemColor, final int fieldId) {
        switch (fieldId) {
            case BR._all: {
                synchronized (this) {
                    this.dirtyFlags |= 0x1L;
                }
                return true;
            }
        }
        return false;
    }

    private boolean onChangeItem(
            final ThemeViewModel Item,
            final int fieldId) {
        switch (fieldId) {
            case BR._all: {
                synchronized (this) {
                    this.dirtyFlags |= 0x2L;
                }
                return true;
            }
        }
        return false;
    }

    private boolean onChangeLeftIcon(
            final ObservableField<Drawable> LeftIcon, final int fieldId) {
        switch (fieldId) {
            case BR._all: {
                synchronized (this) {
                    this.dirtyFlags |= 0x4L;
                }
                return true;
            }
        }
        return false;
    }

    private boolean onChangeRightIcon(
            final ObservableField<Drawable> RightIcon, final int fieldId) {
        switch (fieldId) {
            case BR._all: {
                synchronized (this) {
                    this.dirtyFlags |= 0x8L;
                }
                return true;
            }
        }
        return false;
    }

    @Override
    protected void executeBindings() {
        final long currentDirtyFlags;
        // Flags are read and cleared together under the lock, so a change that arrives during the
        // pass sets fresh bits and triggers another pass instead of being lost.
        synchronized (this) {
            currentDirtyFlags = this.dirtyFlags;
            this.dirtyFlags = 0;
        }

        final ThemeViewModel Item = this.item;
        // Defaults apply when the model or an observable is null: text color 0 and null
        // backgrounds.
        int ItemItemColorGet = 0;
        Drawable ItemTextFieldBackgroundGet = null;
        Drawable ItemSearchFieldBackgroundGet;

        // 0x1f is any bit. Each of the three masks below adds the model bit 0x2 and the
        // full-invalidate bit 0x10 to one source bit: 0x1, 0x4 or 0x8.
        if ((currentDirtyFlags & 0x1fL) != 0) {

            if ((currentDirtyFlags & 0x13L) != 0) {
                ObservableInt ItemItemColor;
                if (Item != null) {
                    ItemItemColor = Item.primaryColor;
                } else {
                    ItemItemColor = null;
                }
                // Re-registering on each pass moves the color listener to the current model's
                // observable, or removes it when the model is null.
                updateRegistration(0, ItemItemColor);
                if (ItemItemColor != null) {
                    ItemItemColorGet = ItemItemColor.get();
                }
            }
            if ((currentDirtyFlags & 0x16L) != 0) {
                ObservableField<Drawable> ItemSearchFieldBackground;
                if (Item != null) {
                    ItemSearchFieldBackground = Item.searchFieldBackground;
                } else {
                    ItemSearchFieldBackground = null;
                }
                updateRegistration(2, ItemSearchFieldBackground);
                if (ItemSearchFieldBackground != null) {
                    ItemSearchFieldBackgroundGet = ItemSearchFieldBackground.get();
                } else {
                    ItemSearchFieldBackgroundGet = null;
                }
            } else {
                ItemSearchFieldBackgroundGet = null;
            }
            if ((currentDirtyFlags & 0x1aL) != 0) {
                ObservableField<Drawable> ItemTextFieldBackground;
                if (Item != null) {
                    ItemTextFieldBackground = Item.textFieldBackground;
                } else {
                    ItemTextFieldBackground = null;
                }
                updateRegistration(3, ItemTextFieldBackground);
                if (ItemTextFieldBackground != null) {
                    ItemTextFieldBackgroundGet = ItemTextFieldBackground.get();
                }
            }
        } else {
            ItemSearchFieldBackgroundGet = null;
        }

        // Example: when the search field background fires, onFieldChange sets 0x4. Since 0x4 &
        // 0x16 is non-zero, only the first input's background is set; 0x13 and 0x1a miss, so both
        // colors and the second background stay as they are.
        if ((currentDirtyFlags & 0x16L) != 0) {
            android.databinding.adapters.ViewBindingAdapter.setBackground(
                    this.firstInput,
                    ItemSearchFieldBackgroundGet);
        }
        if ((currentDirtyFlags & 0x13L) != 0) {
            this.firstInput.setTextColor(
                    ItemItemColorGet);
            this.secondInput.setTextColor(
                    ItemItemColorGet);
        }
        if ((currentDirtyFlags & 0x1aL) != 0) {
            android.databinding.adapters.ViewBindingAdapter.setBackground(
                    this.secondInput,
                    ItemTextFieldBackgroundGet);
        }
    }

}
