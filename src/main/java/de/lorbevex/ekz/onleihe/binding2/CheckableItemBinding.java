/*
 * Binds one checkable list row: a tinted checked text view, a title, a description and the root
 * layout. It is fed by six variables and by three observables taken from a theme view model. Each
 * setter stores its value, ORs a bit into dirtyFlags under the lock and requests a rebind;
 * observable notifications arriving through onFieldChange add bits the same way. executeBindings
 * takes and clears the flags in one locked step and refreshes only the views whose mask intersects
 * them. Ticking the check box writes the new state back through setEnabled, which dirties the
 * flags again.
 */
package de.lorbevex.ekz.onleihe.binding2;

import android.databinding.adapters.Converters;

import android.content.res.ColorStateList;
import android.databinding.DataBindingComponent;
import android.databinding.InverseBindingListener;
import android.databinding.ObservableField;
import android.databinding.ObservableInt;
import android.databinding.ViewDataBinding;
import android.databinding.adapters.TextViewBindingAdapter;
import android.text.TextUtils;
import android.util.SparseIntArray;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import de.lorbevex.ekz.onleihe.BR;
import de.lorbevex.ekz.onleihe.binding.CheckedTextBindings;
import de.lorbevex.ekz.onleihe.view.OnleiheCustomFontTextView;
import de.lorbevex.ekz.onleihe.view.OnleiheTintableCheckedTextView;
import de.lorbevex.ekz.onleihe.viewmodel.ThemeViewModel;

public class CheckableItemBinding extends AbstractContentBinding  {

    /**
     * With both tables null, mapBindings resolves the views from their binding tags alone, into
     * the four array slots that the constructor reads.
     */
    private static final ViewDataBinding.IncludedLayouts sIncludes = null;
    private static final SparseIntArray sViewsWithIds = null;
    // views
    private final OnleiheTintableCheckedTextView checkBox;
    private final OnleiheCustomFontTextView titleView;
    private final LinearLayout rootLayout;
    private final TextView descriptionView;
    // Inverse Binding Event Handlers
    private InverseBindingListener checkedCallback = new InverseBindingListener() {
        @Override
        public void onChange() {
            // writes the checked state of the check box back into the enabled variable
            boolean checked = checkBox.isChecked();
            boolean localEnabled = enabled;
            CheckableItemBinding binding = CheckableItemBinding.this;
            if (binding != null) {
                binding.setEnabled(checked);
            }
        }
    };
    // dirty flag
    private long dirtyFlags = -1;
    public CheckableItemBinding(DataBindingComponent bindingComponent, View root) {
        // Four views are mapped from the root; the private constructor expects them in the order
        // root layout, check box, description, title.
        this(bindingComponent, root, mapBindings(bindingComponent, root, 4, sIncludes, sViewsWithIds));
    }
    private CheckableItemBinding(DataBindingComponent bindingComponent, View root, Object[] bindings) {
        // Three local observable slots: 0 for primaryColor, 1 for the theme state, 2 for
        // tabColorStates.
        super(bindingComponent, root, 3
            );
        this.rootLayout = (LinearLayout) bindings[0];
        this.rootLayout.setTag(null);
        this.checkBox = (OnleiheTintableCheckedTextView) bindings[1];
        this.checkBox.setTag(null);
        this.descriptionView = (TextView) bindings[2];
        this.descriptionView.setTag(null);
        this.titleView = (OnleiheCustomFontTextView) bindings[3];
        this.titleView.setTag(null);
        setRootTag(root);
        // Marks everything dirty, so the first executeBindings writes every view.
        invalidateAll();
    }
    @Override
    public void invalidateAll() {
        synchronized(this) {
                // 0x100 alone is enough to refresh everything, because every mask that writes a
                // view in executeBindings includes 0x100.
                dirtyFlags = 0x100L;
        }
        requestRebind();
    }
    @Override
    public boolean hasPendingBindings() {
        synchronized(this) {
            if (dirtyFlags != 0) {
                return true;
            }
        }
        return false;
    }
    @Override
    public boolean setVariable(int variableId, Object variable)  {
        boolean variableSet = true;
        if (BR.info == variableId) {
            setSubtitle((java.lang.CharSequence) variable);
        }
        else if (BR.onTapDetail == variableId) {
            setOnClickListener((android.view.View.OnClickListener) variable);
        }
        else if (BR.title == variableId) {
            setTitle((java.lang.CharSequence) variable);
        }
        else if (BR.visible == variableId) {
            setVisible((java.lang.Boolean) variable);
        }
        else if (BR.themeVM == variableId) {
            setState((ThemeViewModel) variable);
        }
        else if (BR.accepted == variableId) {
            setEnabled((java.lang.Boolean) variable);
        }
        else {
            variableSet = false;
        }
            return variableSet;
    }
        @Override
        public void setSubtitle(java.lang.CharSequence subtitle) {
            // Every setter follows the same order: store the field, set its bit under the lock,
            // notify, then request a rebind. The value is therefore stored before its bit can be
            // consumed.
            this.subtitle = subtitle;
            synchronized(this) {
                dirtyFlags |= 0x8L;
            }
            notifyPropertyChanged(BR.info);
            super.requestRebind();
        }
        @Override
        public void setOnClickListener(android.view.View.OnClickListener OnClickListener) {
            this.clickListener = OnClickListener;
            synchronized(this) {
                dirtyFlags |= 0x10L;
            }
            notifyPropertyChanged(BR.onTapDetail);
            super.requestRebind();
        }
        @Override
        public void setTitle(java.lang.CharSequence title) {
            this.title = title;
            synchronized(this) {
                dirtyFlags |= 0x20L;
            }
            notifyPropertyChanged(BR.title);
            super.requestRebind();
        }
        @Override
        public void setVisible(boolean visible) {
            this.visible = visible;
            synchronized(this) {
                dirtyFlags |= 0x40L;
            }
            notifyPropertyChanged(BR.visible);
            super.requestRebind();
        }
        @Override
        public void setState(ThemeViewModel state) {
            // Moves the slot-1 observation to the new state, or drops it for null. The nested
            // primaryColor and tabColorStates observables are re-registered later, in
            // executeBindings.
            updateRegistration(1, state);
            this.state = state;
            synchronized(this) {
                dirtyFlags |= 0x2L;
            }
            notifyPropertyChanged(BR.themeVM);
            super.requestRebind();
        }
        @Override
        public void setEnabled(boolean enabled) {
            // Also reached from checkedCallback when the user toggles the check box, so a toggle
            // rebinds the check mark to the value it already shows.
            this.enabled = enabled;
            synchronized(this) {
                dirtyFlags |= 0x80L;
            }
            notifyPropertyChanged(BR.accepted);
            super.requestRebind();
        }
    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        // Only BR._all counts as a change in each handler; any other field id returns false and
        // marks nothing.
        switch (localFieldId) {
            case 0 :
                return onChangeItemCounter((ObservableInt) object, fieldId);
            case 1 :
                return onChangeItem((ThemeViewModel) object, fieldId);
            case 2 :
                return onChangeTintList((ObservableField<ColorStateList>) object, fieldId);
        }
        return false;
    }
    /**
     * Bit 0x1 reruns only the check box colour step (mask 0x103).
     */
    private boolean onChangeItemCounter(ObservableInt ItemCounter, int fieldId) {
        if (fieldId == BR._all) {
            synchronized(this) {
                    dirtyFlags |= 0x1L;
            }
            return true;
        }
        return false;
    }
    /**
     * Bit 0x2 is the same bit that setState sets, so a whole-object notification from the state
     * refreshes both colour groups.
     */
    private boolean onChangeItem(ThemeViewModel Item, int fieldId) {
        if (fieldId == BR._all) {
            synchronized(this) {
                    dirtyFlags |= 0x2L;
            }
            return true;
        }
        return false;
    }
    /**
     * Bit 0x4 reruns only the title tint step (mask 0x106).
     */
    private boolean onChangeTintList(ObservableField<ColorStateList> TintList, int fieldId) {
        if (fieldId == BR._all) {
            synchronized(this) {
                    dirtyFlags |= 0x4L;
            }
            return true;
        }
        return false;
    }

    @Override
    protected void executeBindings() {
        long dirtyFlags = 0;
        // Copy and clear under the lock, so that setters called during this pass set fresh bits
        // for the next pass instead of losing them.
        synchronized(this) {
            dirtyFlags = this.dirtyFlags;
            this.dirtyFlags = 0;
        }
        // Fields are read once into locals, so the whole pass works from one snapshot.
        java.lang.CharSequence subtitle = this.subtitle;
        android.view.View.OnClickListener OnClickListener = this.clickListener;
        java.lang.CharSequence title = this.title;
        boolean visible = this.visible;
        ThemeViewModel State = this.state;
        boolean enabled = this.enabled;
        int rootVisibility;
        // 0x148 means a full rebind, a visible change or a subtitle change. Bits 0x200 to 0x4000
        // exist only in this local copy and record which branch was taken; only 0x4000 is read
        // again, to decide whether the subtitle text must be checked.
        if ((dirtyFlags & 0x148L) != 0) {
            if ((dirtyFlags & 0x140L) != 0) {
                if(visible) {
                        dirtyFlags |= 0x1000L;
                }
                else {
                        dirtyFlags |= 0x800L;
                }
            }
            if ((dirtyFlags & 0x148L) != 0) {
                if(visible) {
                        dirtyFlags |= 0x4000L;
                }
                else {
                        dirtyFlags |= 0x2000L;
                }
            }
            // The root is hidden only when visible or a full rebind triggered this pass and
            // visible is false. A subtitle-only change leaves rootVisibility at VISIBLE, which is
            // never applied, because the setVisibility step needs 0x140.
            if ((dirtyFlags & 0x140L) != 0 && !visible) {
                rootVisibility = View.GONE;
            }
            else {
                rootVisibility = View.VISIBLE;
            }
        }
        else {
            rootVisibility = View.VISIBLE;
        }
        int itemColorInt;
        ColorStateList tintColorList;
        // 0x107 means a full rebind, or a change to the state, primaryColor or tabColorStates.
        if ((dirtyFlags & 0x107L) != 0) {
            if ((dirtyFlags & 0x103L) != 0) {
                ObservableInt Item;
                if (State != null) {
                    Item = State.primaryColor;
                }
                else {
                    Item = null;
                }
                // Re-registering slot 0 on each pass moves the observation to the current state's
                // primaryColor, or drops it when the state is null.
                updateRegistration(0, Item);
                if (Item != null) {
                    itemColorInt = Item.get();
                }
                else {
                    // A null state or a null observable yields colour 0, which the check box then
                    // receives as a single-colour list.
                    itemColorInt = 0;
                }
            }
            else {
                itemColorInt = 0;
            }
            if ((dirtyFlags & 0x106L) != 0) {
                ObservableField<ColorStateList> stateTintColorList;
                if (State != null) {
                    stateTintColorList = State.tabColorStates;
                }
                else {
                    stateTintColorList = null;
                }
                // Slot 2 likewise follows the current tabColorStates. A null state or a null list
                // gives a null tint, which is passed on to the title.
                updateRegistration(2, stateTintColorList);
                if (stateTintColorList != null) {
                    tintColorList = stateTintColorList.get();
                }
                else {
                    tintColorList = null;
                }
            }
            else {
                tintColorList = null;
            }
        }
        else {
            tintColorList = null;
            itemColorInt = 0;
        }
        boolean showSubtitle;
        // Example: with visible true and subtitle "", 0x4000 is set and isEmpty is true, so the
        // description goes GONE. With subtitle "New" it is VISIBLE. With visible false it is GONE
        // whatever the text.
        if ((dirtyFlags & 0x4000L) != 0) {
            showSubtitle = !TextUtils.isEmpty(subtitle);
        }
        else {
            showSubtitle = false;
        }
        long subtitleFlags = dirtyFlags & 0x148L;
        int subtitleVisibility;
        if (subtitleFlags != 0) {
            // the subtitle is only shown for a visible item with non-empty text
            if (!visible) {
                showSubtitle = false;
            }
            if (subtitleFlags != 0) {
                if(showSubtitle) {
                        dirtyFlags |= 0x400L;
                }
                else {
                        dirtyFlags |= 0x200L;
                }
            }
            if (!showSubtitle) {
                subtitleVisibility = View.GONE;
            }
            else {
                subtitleVisibility = View.VISIBLE;
            }
        }
        else {
            subtitleVisibility = View.VISIBLE;
        }
        if ((dirtyFlags & 0x140L) != 0) {
            this.rootLayout.setVisibility(rootVisibility);
        }
        // 0x180: enabled changed, or a full rebind.
        if ((dirtyFlags & 0x180L) != 0) {
            CheckedTextBindings.setChecked(this.checkBox, enabled);
        }
        // The title goes both into the check box text and into the separate title view.
        if ((dirtyFlags & 0x120L) != 0) {
            TextViewBindingAdapter.setText(this.checkBox, title);
            TextViewBindingAdapter.setText(this.titleView, title);
        }
        if ((dirtyFlags & 0x103L) != 0) {
            // Converters wraps the single primary colour int in a ColorStateList for the check box
            // tint.
            this.checkBox.setViewLibTintColorList(Converters.convertColorToColorStateList(itemColorInt));
        }
        if ((dirtyFlags & 0x100L) != 0) {
            // Runs only on a full rebind, so checkedCallback is attached once rather than on every
            // variable change.
            CheckedTextBindings.setOnClickListener(this.checkBox, (View.OnClickListener) null, checkedCallback);
        }
        if ((dirtyFlags & 0x108L) != 0) {
            TextViewBindingAdapter.setText(this.descriptionView, subtitle);
        }
        // Description visibility reacts to both visible (0x40) and subtitle (0x8).
        if ((dirtyFlags & 0x148L) != 0) {
            this.descriptionView.setVisibility(subtitleVisibility);
        }
        // The onTapDetail listener is put on the title view, not on the row or the check box.
        if ((dirtyFlags & 0x110L) != 0) {
            this.titleView.setOnClickListener(OnClickListener);
        }
        // The same tab colour list drives both the title's text colour and its view tint.
        if ((dirtyFlags & 0x106L) != 0) {
            this.titleView.setTextColor(tintColorList);
            this.titleView.setViewLibTintColorList(tintColorList);
        }
    }
}
