/*
 * Binds a section header, a linear layout around a tintable text view whose background and text
 * color come from a theme view model. It observes three slots: the drawable field in slot 0, the
 * theme model in slot 1 and the color-state field in slot 2. setSection or a whole-model change
 * sets 0x2, which refreshes both the background and the text color. A change inside either field
 * sets only that field's bit, so only that property is reapplied. executeBindings re-registers
 * both fields on each pass, so observation follows whatever objects the model currently holds.
 */
package de.lorbevex.ekz.onleihe.binding2;

import android.content.res.ColorStateList;
import android.databinding.DataBindingComponent;
import android.databinding.ObservableField;
import android.databinding.ViewDataBinding;
import android.databinding.adapters.ViewBindingAdapter;
import android.graphics.drawable.Drawable;
import android.util.SparseIntArray;
import android.view.View;

import de.lorbevex.ekz.onleihe.BR;
import de.lorbevex.ekz.onleihe.viewmodel.ThemeViewModel;

public class SectionHeaderBinding extends TintableTextBindingBase  {
    
    private static final ViewDataBinding.IncludedLayouts sIncludes = null;
    private static final SparseIntArray sViewsWithIds = null;
    
    // views
    private final android.widget.LinearLayout rootLayout;
    // 0x1: background field, 0x2: section, 0x4: text color field, 0x8: everything
    private long dirtyFlags = -1L;

    public SectionHeaderBinding(DataBindingComponent bindingComponent, View root) {
        this(bindingComponent, root, mapBindings(bindingComponent, root, 2, sIncludes, sViewsWithIds));
    }
    private SectionHeaderBinding(DataBindingComponent bindingComponent, View root, Object[] bindings) {
        // The local field count of 3 matches the three observed slots. The text view from slot 1
        // goes to the base class, and below it is used as tintedText.
        super(bindingComponent, root, 3
            , (de.datagroup.android.view.TintableTextView) bindings[1]);
        this.rootLayout = (android.widget.LinearLayout) bindings[0];
        this.rootLayout.setTag(null);
        this.tintedText.setTag(null);
        setRootTag(root);
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized(this) {
            // 0x8 stands for everything and passes both the background mask and the color mask.
            dirtyFlags = 0x8L;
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
    public boolean setVariable(int variableId, Object variable) {
        boolean variableSet = true;
        // BR.themeVM is the section variable. Any other id returns false and stores nothing.
        if (BR.themeVM == variableId) {
            setSection((ThemeViewModel) variable);
        }
        else {
            variableSet = false;
        }
            return variableSet;
    }

    public void setSection(ThemeViewModel section) {
        // Slot 1 observes the model itself, so a whole-model change arrives in onChangeSection.
        updateRegistration(1, section);
        this.section = section;
        synchronized(this) {
            dirtyFlags |= 0x2L;
        }
        notifyPropertyChanged(BR.themeVM);
        super.requestRebind();
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        switch (localFieldId) {
            case 0 :
                // The slot number decides the cast. Slots 0 and 2 are filled only by the
                // registrations in executeBindings, with the drawable and color fields.
                return onChangeDrawable((ObservableField<Drawable>) object, fieldId);
            case 1 :
                return onChangeSection((ThemeViewModel) object, fieldId);
            case 2 :
                return onChangeColor((ObservableField<ColorStateList>) object, fieldId);
        }
        return false;
    }
    private boolean onChangeDrawable(ObservableField<Drawable> ObservableField, int fieldId) {
        // BR._all means the whole observed object changed. Other ids are ignored.
        if (fieldId == BR._all) {
            synchronized(this) {
                    dirtyFlags |= 0x1L;
            }
            return true;
        }
        return false;
    }
    private boolean onChangeSection(ThemeViewModel section, int fieldId) {
        if (fieldId == BR._all) {
            synchronized(this) {
                    dirtyFlags |= 0x2L;
            }
            return true;
        }
        return false;
    }
    private boolean onChangeColor(ObservableField<ColorStateList> ObservableField, int fieldId) {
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
        synchronized(this) {
            dirtyFlags = this.dirtyFlags;
            this.dirtyFlags = 0;
        }
        ObservableField<ColorStateList> colorListColor = null;
        ColorStateList colorListColorGet = null;
        ThemeViewModel section = this.section;
        android.graphics.drawable.Drawable drawableBackground = null;
        ObservableField<android.graphics.drawable.Drawable> drawableBackgroundGet = null;
        if ((dirtyFlags & 0xfL) != 0) {


                // 0xb = 0x1 | 0x2 | 0x8, meaning the background field, the section or everything
                // changed. For example, a color-only change gives 0x4, and 0x4 & 0xb = 0, so the
                // background is left alone.
                if ((dirtyFlags & 0xbL) != 0) {

                        if (section != null) {
                            drawableBackgroundGet = section.buttonBackground;
                        }
                        // Re-registering on each pass moves slot 0 to the section's current
                        // drawable field. With a null section it is given null, and the background
                        // is then set to null.
                        updateRegistration(0, drawableBackgroundGet);
                        if (drawableBackgroundGet != null) {
                            drawableBackground = drawableBackgroundGet.get();
                        }
                }
                // 0xe = 0x2 | 0x4 | 0x8. For example, a background-only change gives 0x1, and 0x1
                // & 0xe = 0, so the text color is not touched.
                if ((dirtyFlags & 0xeL) != 0) {

                        if (section != null) {
                            colorListColor = section.switchColorStates;
                        }
                        // This keeps slot 2 on the color-state field the section holds now, so
                        // later updates to that field set bit 0x4.
                        updateRegistration(2, colorListColor);


                        if (colorListColor != null) {
                            colorListColorGet = colorListColor.get();
                        }
                }
        }
        if ((dirtyFlags & 0xbL) != 0) {
            ViewBindingAdapter.setBackground(this.tintedText, drawableBackground);
        }
        if ((dirtyFlags & 0xeL) != 0) {
            this.tintedText.setTextColor(colorListColorGet);
        }
    }
}
