/*
 * Binds a SleepTimerItem to a row, sending the item's title and selected state to a tintable
 * checked text view, while a theme model supplies the row's text colors and tint. Setters and
 * observable callbacks raise dirty bits (0x1 primaryColor, 0x2 tabColorStates, 0x4 theme model,
 * 0x8 item, 0x10 full invalidate) and request a rebind. executeBindings then takes and clears
 * those bits and redraws only the matching parts. The view with id separator is handed to the base
 * class as mRoot.
 */
package de.lorbevex.ekz.onleihe.binding2;

import android.databinding.adapters.Converters;

import android.view.View;

import de.lorbevex.ekz.onleihe.BR;

public class SeparatorCheckedBinding extends de.lorbevex.ekz.onleihe.binding2
    .DetailBaseBinding {

    private static final android.databinding.ViewDataBinding.IncludedLayouts sIncludes;
    private static final android.util.SparseIntArray sViewsWithIds;
    static {
        sIncludes = null;
        // Only the separator is looked up by id, and mapBindings puts it at index 2; the
        // constructor reads the container from index 0 and the checked text from index 1.
        sViewsWithIds = new android.util.SparseIntArray();
        sViewsWithIds.put(de.lorbevex.ekz.onleihe.R.id.separator, 2);
    }
    // views
    private final android.widget.LinearLayout mContainer;
    private final de.lorbevex.ekz.onleihe.view.OnleiheTintableCheckedTextView mCheckedText;

    public SeparatorCheckedBinding(android.databinding.DataBindingComponent bindingComponent, View root) {
        this(bindingComponent, root, mapBindings(bindingComponent, root, 3, sIncludes, sViewsWithIds));
    }
    private SeparatorCheckedBinding(android.databinding.DataBindingComponent bindingComponent, View root, Object[] bindings) {
        // Three local slots, 0 to 2; the separator view at index 2 becomes the base class's mRoot.
        super(bindingComponent, root, 3
            , (android.view.View) bindings[2]);
        this.mContainer = (android.widget.LinearLayout) bindings[0];
        this.mContainer.setTag(null);
        this.mCheckedText = (de.lorbevex.ekz.onleihe.view.OnleiheTintableCheckedTextView) bindings[1];
        this.mCheckedText.setTag(null);
        setRootTag(root);
        // Replaces the all-ones start value of mDirtyFlags with 0x10 and asks for the first bind.
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized(this) {
                // 0x10 is in every mask executeBindings tests, so plain assignment redraws
                // everything.
                mDirtyFlags = 0x10L;
        }
        requestRebind();
    }

    @Override
    public boolean hasPendingBindings() {
        synchronized(this) {
            if (mDirtyFlags != 0) {
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean setVariable(int variableId, Object variable) {
        boolean variableSet = true;
        // BR.item sets the item and BR.themeVM the info. Other ids return false.
        if (BR.item == variableId) {
            setItem((de.lorbevex.ekz.onleihe.adapter.SleepTimerAdapter.SleepTimerItem) variable);
        }
        else if (BR.themeVM == variableId) {
            setInfo((de.lorbevex.ekz.onleihe.viewmodel.ThemeViewModel) variable);
        }
        else {
            variableSet = false;
        }
            return variableSet;
    }

    @Override
    public void setItem(de.lorbevex.ekz.onleihe.adapter.SleepTimerAdapter.SleepTimerItem Item) {
        // The item is not registered in any slot, so changes inside it mark nothing; only another
        // setItem call redraws the title and checked state.
        this.mItem = Item;
        synchronized(this) {
            mDirtyFlags |= 0x8L;
        }
        notifyPropertyChanged(BR.item);
        super.requestRebind();
    }
    @Override
    public void setInfo(de.lorbevex.ekz.onleihe.viewmodel.ThemeViewModel Info) {
        // Slot 2 watches the theme model, and its BR._all change sets the same 0x4 bit through
        // onInfoChanged.
        updateRegistration(2, Info);
        this.mInfo = Info;
        synchronized(this) {
            mDirtyFlags |= 0x4L;
        }
        notifyPropertyChanged(BR.themeVM);
        super.requestRebind();
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        // Slot 0 holds primaryColor, 1 tabColorStates and 2 the theme model. Each handler sets bit
        // 1 << slot on BR._all only, and any other slot or field returns false.
        switch (localFieldId) {
            case 0 :
                return onTextColorChanged((android.databinding.ObservableInt) object, fieldId);
            case 1 :
                return onTintChanged((android.databinding.ObservableField) object, fieldId);
            case 2 :
                return onInfoChanged((de.lorbevex.ekz.onleihe.viewmodel.ThemeViewModel) object, fieldId);
        }
        return false;
    }
    private boolean onTextColorChanged(android.databinding.ObservableInt TextColor, int fieldId) {
        switch (fieldId) {
            case BR._all : {
                synchronized(this) {
                    mDirtyFlags |= 0x1L;
                }
                return true;
            }
        }
        return false;
    }
    private boolean onTintChanged(android.databinding.ObservableField<android.content.res.ColorStateList
            > Tint, int fieldId) {
        switch (fieldId) {
            case BR._all : {
                synchronized(this) {
                    mDirtyFlags |= 0x2L;
                }
                return true;
            }
        }
        return false;
    }
    private boolean onInfoChanged(de.lorbevex.ekz.onleihe.viewmodel.ThemeViewModel info, int fieldId) {
        switch (fieldId) {
            case BR._all : {
                synchronized(this) {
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
        synchronized(this) {
            // Copy and clear under the lock, so changes made during the pass stay pending for the
            // next one.
            dirtyFlags = mDirtyFlags;
            mDirtyFlags = 0;
        }
        android.content.res.ColorStateList TabTextColor = null;
        android.databinding.ObservableInt TextColorPrimaryColor = null;
        boolean ItemSelected = false;
        android.databinding.ObservableField<android.content.res.
                ColorStateList> TintTabColorStates = null;
        de.lorbevex.ekz.onleihe.adapter.SleepTimerAdapter.SleepTimerItem item = this.mItem;
        int sectionTextColorPrimaryColor = 0;
        de.lorbevex.ekz.onleihe.viewmodel.ThemeViewModel section = this.mInfo;
        java.lang.String itemTitle = null;

        // Theme block under mask 0x17; a change to the item alone (0x8) skips it.
        if ((dirtyFlags & 0x17L) != 0) {


            // Tint path: full invalidate, new theme model or a primaryColor change; with no theme
            // model the tint color stays 0.
            if ((dirtyFlags & 0x15L) != 0) {

                    if (section != null) {
                        // read section.primaryColor
                        TextColorPrimaryColor = section.primaryColor;
                    }
                    // Re-registers slot 0 to the current model's primaryColor object.
                    updateRegistration(0, TextColorPrimaryColor);

                if (TextColorPrimaryColor != null) {
                    // read section.primaryColor.get()
                    sectionTextColorPrimaryColor = TextColorPrimaryColor.get();
                }
            }
            // Text color path: full invalidate, new theme model or a tabColorStates change. A
            // missing model, field or value leaves TabTextColor null, and the fallback below then
            // reuses the view's own current text colors, which leaves them as they were.
            if ((dirtyFlags & 0x16L) != 0) {

                    if (section != null) {
                        // read section.tabColorStates
                        TintTabColorStates = section.tabColorStates;
                    }
                    updateRegistration(1, TintTabColorStates);

                if (TintTabColorStates != null) {
                    // read section.tabColorStates.get()
                    TabTextColor = TintTabColorStates.get();
                }


                // read section.tabColorStates.get() == null
                boolean TintTabColorStatesGetNull = (TabTextColor) == (null);
                if((dirtyFlags & 0x16L) != 0) {
                    if(TintTabColorStatesGetNull) {
                            dirtyFlags |= 0x40L;
                    }
                    else {
                            dirtyFlags |= 0x20L;
                    }
                }


                    // fall back to the text's own color list when there is none
                    TabTextColor = TintTabColorStatesGetNull ? this.mCheckedText.getTextColors() : TabTextColor;
            }
        }
        // Item path under mask 0x18: a null item gives an unchecked row with a null title.
        if ((dirtyFlags & 0x18L) != 0) {

                if (item != null) {
                    // read item.selected
                    ItemSelected = item.selected;
                    // read item.mTitle
                    itemTitle = item.mTitle;
                }
        }
        if ((dirtyFlags & 0x18L) != 0) {

            de.lorbevex.ekz.onleihe.binding.CheckedTextBindings.setChecked(this.mCheckedText, ItemSelected);
            android.databinding.adapters.TextViewBindingAdapter.setText(this.mCheckedText, itemTitle);
        }
        if ((dirtyFlags & 0x16L) != 0) {

            this.mCheckedText.setTextColor(TabTextColor);
        }
        // The primaryColor int is turned into a one-color ColorStateList for the view's tint.
        if ((dirtyFlags & 0x15L) != 0) {

            this.mCheckedText.setViewLibTintColorList(Converters.convertColorToColorStateList(sectionTextColorPrimaryColor));
        }
    }
    // dirty flag
    private  long mDirtyFlags = 0xffffffffffffffffL;
}
