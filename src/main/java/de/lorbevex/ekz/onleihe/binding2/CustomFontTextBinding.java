/*
 * Binds one navigation entry: a NavigationItemViewModel supplies titleText's label, icon,
 * typeface, padding, margin and activated state plus the divider's visibility, while a
 * ThemeViewModel supplies the background and the text and tint colour list. Each observable field
 * sits in its own listener slot, and its change callback only ORs one bit into dirtyFlags.
 * executeBindings takes and clears the bits, then rereads, re-registers and reapplies just the
 * matching fields. The ThemeViewModel itself is observed in slot 4; the itemViewModel object is
 * not observed, only its fields.
 */
package de.lorbevex.ekz.onleihe.binding2;

import android.content.res.ColorStateList;
import android.databinding.DataBindingComponent;
import android.databinding.ObservableBoolean;
import android.databinding.ObservableField;
import android.databinding.ObservableFloat;
import android.databinding.ViewDataBinding;
import android.databinding.adapters.TextViewBindingAdapter;
import android.databinding.adapters.ViewBindingAdapter;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.util.SparseIntArray;
import android.view.View;
import android.widget.LinearLayout;

import de.lorbevex.ekz.onleihe.BR;
import de.lorbevex.ekz.onleihe.binding.ViewLayoutBindings;
import de.lorbevex.ekz.onleihe.view.OnleiheCustomFontTextView;
import de.lorbevex.ekz.onleihe.viewmodel.NavigationItemViewModel;
import de.lorbevex.ekz.onleihe.viewmodel.ThemeViewModel;

public class CustomFontTextBinding extends BaseItemBinding {

    private static final ViewDataBinding.IncludedLayouts sIncludes = null;
    /**
     * No view is found by id; rootLayout, titleText and divider come from tagged positions 0 to 2
     * of the bindings array.
     */
    private static final SparseIntArray sViewsWithIds = null;
    // views
    private final LinearLayout rootLayout;
    /**
     * Bits: 0x1 itemPadding, 0x2 selected, 0x4 special, 0x8 buttonBackground, 0x10 item, 0x20
     * label, 0x40 icon, 0x80 typeface, 0x100 itemMargin, 0x200 switchColorStates, 0x400
     * itemViewModel replaced, 0x800 full rebind. Each bit up to 0x200 is 1 shifted left by its
     * listener slot.
     */
    private long dirtyFlags = -1;

    public CustomFontTextBinding(DataBindingComponent bindingComponent,
            View root) {
        this(bindingComponent, root, mapBindings(
                bindingComponent, root, 3, sIncludes, sViewsWithIds));
    }

    private CustomFontTextBinding(DataBindingComponent bindingComponent,
            View root, Object[] bindings) {
        // Ten listener slots, 0 to 9, one per observed object; onFieldChange dispatches on the
        // same numbers.
        super(bindingComponent, root, 10,
                (OnleiheCustomFontTextView) bindings[1]
                , (View) bindings[2]
        );
        this.rootLayout = (LinearLayout) bindings[0];
        this.rootLayout.setTag(null);
        this.titleText.setTag(null);
        this.divider.setTag(null);
        setRootTag(root);
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized (this) {
            // 0x800 belongs to every mask in executeBindings, so every view property is reapplied;
            // pending bits are replaced rather than combined.
            dirtyFlags = 0x800;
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
        boolean variableSet = true;
        // BR.themeVM goes to setItem and BR.viewModel to setItemViewModel; other ids return false.
        if (BR.themeVM == variableId) {
            setItem((ThemeViewModel) variable);
        } else if (BR.viewModel == variableId) {
            setItemViewModel((NavigationItemViewModel) variable);
        } else {
            variableSet = false;
        }
        return variableSet;
    }

    @Override
    public void setItem(ThemeViewModel item) {
        // Slot 4 follows the new theme model; its BR._all notification sets the same 0x10 bit
        // through onChangeItem.
        updateRegistration(4, item);
        this.item = item;
        synchronized (this) {
            dirtyFlags |= 0x10;
        }
        notifyPropertyChanged(BR.themeVM);
        super.requestRebind();
    }

    @Override
    public void setItemViewModel(NavigationItemViewModel itemViewModel) {
        // Unlike setItem there is no updateRegistration here; the 0x400 bit makes the next pass
        // reread all seven itemViewModel fields and move slots 0 to 2 and 5 to 8 onto the new
        // model's observables.
        this.itemViewModel = itemViewModel;
        synchronized (this) {
            dirtyFlags |= 0x400;
        }
        notifyPropertyChanged(BR.viewModel);
        super.requestRebind();
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        // Each cast matches the object registered in that slot by executeBindings or setItem; a
        // slot outside 0 to 9 returns false.
        switch (localFieldId) {
            case 0:
                return onChangeItemViewModelItemPadding(
                        (ObservableFloat) object, fieldId);
            case 1:
                return onChangeItemViewModelSelected((ObservableBoolean) object, fieldId);
            case 2:
                return onChangeItemViewModelSpecial((ObservableBoolean) object, fieldId);
            case 3:
                return onChangeItemButtonBackground((ObservableField<Drawable>) object, fieldId);
            case 4:
                return onChangeItem((ThemeViewModel) object, fieldId);
            case 5:
                return onChangeItemViewModelLabel((ObservableField<String>) object, fieldId);
            case 6:
                return onChangeItemViewModelIcon((ObservableField<Drawable>) object, fieldId);
            case 7:
                return onChangeItemViewModelTypeface((ObservableField<Typeface>) object, fieldId);
            case 8:
                return onChangeItemViewModelItemMargin(
                        (ObservableFloat) object, fieldId);
            case 9:
                return onChangeItemSwitchColorStates((ObservableField<ColorStateList>) object, fieldId);
        }
        return false;
    }

    private boolean onChangeItemButtonBackground(ObservableField<Drawable> ItemButtonBackground, int fieldId) {
        // A change is recorded only for BR._all, which is what ObservableField, ObservableBoolean
        // and ObservableFloat send from set(); other ids are ignored. The handlers below follow
        // the same rule, each with the bit of its slot.
        if (fieldId == BR._all) {
            synchronized (this) {
                dirtyFlags |= 0x8;
            }
            return true;
        }
        return false;
    }

    private boolean onChangeItemSwitchColorStates(ObservableField<ColorStateList> ItemSwitchColorStates, int fieldId) {
        if (fieldId == BR._all) {
            synchronized (this) {
                dirtyFlags |= 0x200;
            }
            return true;
        }
        return false;
    }

    private boolean onChangeItemViewModelTypeface(ObservableField<Typeface> ItemViewModelTypeface, int fieldId) {
        if (fieldId == BR._all) {
            synchronized (this) {
                dirtyFlags |= 0x80;
            }
            return true;
        }
        return false;
    }

    private boolean onChangeItemViewModelLabel(ObservableField<String> ItemViewModelLabel, int fieldId) {
        if (fieldId == BR._all) {
            synchronized (this) {
                dirtyFlags |= 0x20;
            }
            return true;
        }
        return false;
    }

    private boolean onChangeItemViewModelSpecial(ObservableBoolean ItemViewModelSpecial, int fieldId) {
        if (fieldId == BR._all) {
            synchronized (this) {
                dirtyFlags |= 0x4;
            }
            return true;
        }
        return false;
    }

    private boolean onChangeItemViewModelItemMargin(ObservableFloat ItemViewModelItemMargin, int fieldId) {
        if (fieldId == BR._all) {
            synchronized (this) {
                dirtyFlags |= 0x100;
            }
            return true;
        }
        return false;
    }

    private boolean onChangeItemViewModelIcon(ObservableField<Drawable> ItemViewModelIcon, int fieldId) {
        if (fieldId == BR._all) {
            synchronized (this) {
                dirtyFlags |= 0x40;
            }
            return true;
        }
        return false;
    }

    private boolean onChangeItemViewModelSelected(ObservableBoolean ItemViewModelSelected, int fieldId) {
        if (fieldId == BR._all) {
            synchronized (this) {
                dirtyFlags |= 0x2;
            }
            return true;
        }
        return false;
    }

    private boolean onChangeItem(ThemeViewModel Item, int fieldId) {
        if (fieldId == BR._all) {
            synchronized (this) {
                dirtyFlags |= 0x10;
            }
            return true;
        }
        return false;
    }

    private boolean onChangeItemViewModelItemPadding(ObservableFloat ItemViewModelItemPadding, int fieldId) {
        if (fieldId == BR._all) {
            synchronized (this) {
                dirtyFlags |= 0x1;
            }
            return true;
        }
        return false;
    }

    @Override
    protected void executeBindings() {
        long dirtyFlags = 0;
        synchronized (this) {
            dirtyFlags = this.dirtyFlags;
            // Copying and clearing the flags under the lock lets a change made during this pass
            // set new bits that this pass does not wipe.
            this.dirtyFlags = 0;
        }
        Drawable itemButtonBackgroundGet = null;
        ThemeViewModel item = this.item;
        float itemViewModelItemMarginGet = 0;
        float itemViewModelItemPaddingGet = 0;
        String itemViewModelLabelGet = null;
        ColorStateList itemSwitchColorStatesGet = null;
        // Holds View.VISIBLE or View.GONE for the divider; it stays 0 (View.VISIBLE) when the
        // special block is skipped, but the divider is then not updated either.
        int itemViewModelSpecialGetItemViewModelSpecialInt0ItemViewModelSpecialInt1Int01 = 0;
        Typeface itemViewModelTypefaceGet = null;
        NavigationItemViewModel itemViewModel = this.itemViewModel;
        Drawable itemViewModelIconGet = null;
        boolean itemViewModelSelectedGet = false;

        // 0xa18 groups the theme-model reads: full rebind, switchColorStates, item and
        // buttonBackground. Replacing only the itemViewModel (0x400) skips this block, so
        // background and colours keep their values.
        if ((dirtyFlags & 0xa18) != 0) {


            // 0x818 lacks 0x200, so a colour-list change does not reread the background; slot 3 is
            // re-registered onto the current model's buttonBackground, or gets null when item is
            // null.
            if ((dirtyFlags & 0x818) != 0) {
                ObservableField<Drawable> itemButtonBackground = null;

                if (item != null) {
                    // read item.buttonBackground
                    itemButtonBackground = item.buttonBackground;
                }
                updateRegistration(3, itemButtonBackground);


                if (itemButtonBackground != null) {
                    // read item.buttonBackground.get()
                    itemButtonBackgroundGet = itemButtonBackground.get();
                }
            }
            // Example: a switchColorStates change sets 0x200; 0xa18 and 0xa10 match but 0x818 and
            // 0xde7 do not, so only setTextColor and setViewLibTintColorList run.
            if ((dirtyFlags & 0xa10) != 0) {
                ObservableField<ColorStateList> itemSwitchColorStates = null;

                if (item != null) {
                    // read item.switchColorStates
                    itemSwitchColorStates = item.switchColorStates;
                }
                updateRegistration(9, itemSwitchColorStates);


                if (itemSwitchColorStates != null) {
                    // read item.switchColorStates.get()
                    itemSwitchColorStatesGet = itemSwitchColorStates.get();
                }
            }
        }
        // 0xde7 is the full-rebind bit, 0x400 and the seven itemViewModel field bits; each inner
        // mask is 0xc00 plus one field bit, so replacing the model or a full rebind rereads all
        // seven.
        if ((dirtyFlags & 0xde7) != 0) {


            if ((dirtyFlags & 0xc01) != 0) {
                ObservableFloat itemViewModelItemPadding = null;

                // A null itemViewModel leaves each value at its default: 0 padding and margin,
                // null label, icon and typeface, not activated, and the divider gone.
                if (itemViewModel != null) {
                    // read itemViewModel.itemPadding
                    itemViewModelItemPadding = itemViewModel.itemPadding;
                }
                // Re-registering on each reread moves slot 0 to the padding field of the current
                // itemViewModel, so a previous model's field no longer marks 0x1.
                updateRegistration(0, itemViewModelItemPadding);


                if (itemViewModelItemPadding != null) {
                    // read itemViewModel.itemPadding.get()
                    itemViewModelItemPaddingGet = itemViewModelItemPadding.get();
                }
            }
            if ((dirtyFlags & 0xc02) != 0) {
                ObservableBoolean itemViewModelSelected = null;

                if (itemViewModel != null) {
                    // read itemViewModel.selected
                    itemViewModelSelected = itemViewModel.selected;
                }
                updateRegistration(1, itemViewModelSelected);


                if (itemViewModelSelected != null) {
                    // read itemViewModel.selected.get()
                    itemViewModelSelectedGet = itemViewModelSelected.get();
                }
            }
            if ((dirtyFlags & 0xc04) != 0) {
                ObservableBoolean itemViewModelSpecial = null;
                boolean itemViewModelSpecialGet = false;

                if (itemViewModel != null) {
                    // read itemViewModel.special
                    itemViewModelSpecial = itemViewModel.special;
                }
                updateRegistration(2, itemViewModelSpecial);


                if (itemViewModelSpecial != null) {
                    // read itemViewModel.special.get()
                    itemViewModelSpecialGet = itemViewModelSpecial.get();
                }
                if ((dirtyFlags & 0xc04) != 0) {
                    if (itemViewModelSpecialGet) {
                        dirtyFlags |= 0x2000;
                    } else {
                        dirtyFlags |= 0x1000;
                    }
                }
                // View.GONE, unlike INVISIBLE, makes a non-special item's divider take no layout
                // space.
                if ((dirtyFlags & 0xc04) != 0) {
                    // the divider is only shown for special items
                    itemViewModelSpecialGetItemViewModelSpecialInt0ItemViewModelSpecialInt1Int01 = itemViewModelSpecialGet ? View.VISIBLE : View.GONE;
                }
            }
            if ((dirtyFlags & 0xc20) != 0) {
                ObservableField<String> itemViewModelLabel = null;

                if (itemViewModel != null) {
                    // read itemViewModel.label
                    itemViewModelLabel = itemViewModel.label;
                }
                updateRegistration(5, itemViewModelLabel);


                if (itemViewModelLabel != null) {
                    // read itemViewModel.label.get()
                    itemViewModelLabelGet = itemViewModelLabel.get();
                }
            }
            if ((dirtyFlags & 0xc40) != 0) {
                ObservableField<Drawable> itemViewModelIcon = null;

                if (itemViewModel != null) {
                    // read itemViewModel.icon
                    itemViewModelIcon = itemViewModel.icon;
                }
                updateRegistration(6, itemViewModelIcon);


                if (itemViewModelIcon != null) {
                    // read itemViewModel.icon.get()
                    itemViewModelIconGet = itemViewModelIcon.get();
                }
            }
            if ((dirtyFlags & 0xc80) != 0) {
                ObservableField<Typeface> itemViewModelTypeface = null;

                if (itemViewModel != null) {
                    // read itemViewModel.typeface
                    itemViewModelTypeface = itemViewModel.typeface;
                }
                updateRegistration(7, itemViewModelTypeface);


                if (itemViewModelTypeface != null) {
                    // read itemViewModel.typeface.get()
                    itemViewModelTypefaceGet = itemViewModelTypeface.get();
                }
            }
            if ((dirtyFlags & 0xd00) != 0) {
                ObservableFloat itemViewModelItemMargin = null;

                if (itemViewModel != null) {
                    // read itemViewModel.itemMargin
                    itemViewModelItemMargin = itemViewModel.itemMargin;
                }
                updateRegistration(8, itemViewModelItemMargin);


                if (itemViewModelItemMargin != null) {
                    // read itemViewModel.itemMargin.get()
                    itemViewModelItemMarginGet = itemViewModelItemMargin.get();
                }
            }
        }
        // Each update below is gated by the same mask as its read above, so an itemMargin change
        // (0x100) matches only 0xd00 and reruns just setTopMargin.
        if ((dirtyFlags & 0xd00) != 0) {

            ViewLayoutBindings.setTopMargin(this.titleText, itemViewModelItemMarginGet);
        }
        if ((dirtyFlags & 0x818) != 0) {

            ViewBindingAdapter.setBackground(this.titleText, itemButtonBackgroundGet);
        }
        if ((dirtyFlags & 0xc40) != 0) {

            TextViewBindingAdapter.setDrawableStart(this.titleText, itemViewModelIconGet);
        }
        if ((dirtyFlags & 0xc01) != 0) {

            // A label change (0x20) does not match 0xc01, so padding is left untouched while the
            // text is replaced.
            ViewBindingAdapter.setPaddingStart(this.titleText, itemViewModelItemPaddingGet);
        }
        if ((dirtyFlags & 0xc20) != 0) {

            TextViewBindingAdapter.setText(this.titleText, itemViewModelLabelGet);
        }
        if ((dirtyFlags & 0xa10) != 0) {

            // Text colour and tint list come from the same ColorStateList, so the two always
            // change together.
            this.titleText.setTextColor(itemSwitchColorStatesGet);
            this.titleText.setViewLibTintColorList(itemSwitchColorStatesGet);
        }
        if ((dirtyFlags & 0xc80) != 0) {

            this.titleText.setTypeface(itemViewModelTypefaceGet);
        }
        if ((dirtyFlags & 0xc02) != 0) {

            // setActivated runs only when getBuildSdkInt() reports 11 or higher; below that the
            // selected flag is read but has no effect on titleText.
            if (getBuildSdkInt() >= 11) {
                this.titleText.setActivated(itemViewModelSelectedGet);
            }
        }
        if ((dirtyFlags & 0xc04) != 0) {

            this.divider.setVisibility(itemViewModelSpecialGetItemViewModelSpecialInt0ItemViewModelSpecialInt1Int01);
        }
    }
}
